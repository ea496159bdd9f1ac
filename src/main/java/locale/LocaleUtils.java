package locale;

import java.util.Locale;

/** The default locale as a language tag, for example "en-US". */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    public static String getLocaleTag() {
        return Locale.getDefault().toLanguageTag();
    }
}
