/*
 * Text helpers for HTML escaping and a null-safe emptiness check.
 */
package app.support;

public class StringUtils {

    protected static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     *Escape unwanted characters with html code equivalent
     */
    public static String escapeHtml(String text) {
        String sRet = text;
        try {
            if (text != null && text.length() > 0) {
                // & is replaced first so the entities added below stay intact, but it is left
                // alone when the text contains "&#x00B0;"; e.g. a<b & c gives a&lt;b &amp; c. Null
                // or empty text returns "Not Available".
                if (text.indexOf("&#x00B0;") == -1)
                    sRet = text.replaceAll("&",
                            "&amp;");
                else
                    sRet = text;
                sRet = sRet.replaceAll("<", "&lt;");
                sRet = sRet.replaceAll(">", "&gt;");
                sRet = sRet.replaceAll("\"", "&quot;");
            } else
                sRet = "Not Available";
        } catch (Exception ee) {
        }
        return sRet;
    }

    public static boolean isNotEmpty(String string) {
        return string != null && !string.isEmpty();
    }
}
