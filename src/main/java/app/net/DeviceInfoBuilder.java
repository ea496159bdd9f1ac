/*
 * Gathers device facts into numbered categories of numbered entries, then renders them as a
 * device-info XML document. It also fills Device capability and information records for
 * enrollment. buildXml drives the XML path: addDeviceInfo first rebuilds category 1000 through
 * addBaseInfo, adds screen, reachability and system-property entries, and touches category 1400.
 * addFeatureInfo then may add category 100, and the whole map is serialized. The categories map is
 * static and shared by every call and thread, so categories 100 and 1400 keep their entries
 * between calls until clearCategories runs. Tool ids go through the same unsigned conversion and
 * computeFeatures bitmask on both the XML and capability paths.
 */
package app.net;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import com.lannotia.enrollment.devinfo.Device;
import com.att.rs.R;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.support.AppUtils;
import app.support.DeviceInfo;
import app.support.ScreenUtils;
import app.support.StringUtils;
import enrollment.EnrollmentManager;
import features.FeatureFlags;
import locale.LocaleUtils;
import logging.Logger;
import telephony.PhoneNumberStore;
import tool.service.ToolServiceIntents;

public class DeviceInfoBuilder {

    /**
     * Keys are category ids and become the XML element ids. ConcurrentHashMap iteration order is
     * unspecified, so categories can appear in any order in the output.
     */
    private static ConcurrentHashMap<Integer, Category> categories = new ConcurrentHashMap<>();

    /**
     * Stores a new Category under 1000, replacing the old object, so entries added to category
     * 1000 by an earlier call are dropped on every rebuild.
     */
    private static void addBaseInfo() {

        Category category = new Category();
        category.categoryId = 1000;

        // Values are escaped when put, because buildXml inserts stored values verbatim.
        category.info.put(1004, StringUtils.escapeHtml(Build.MANUFACTURER));
        category.info.put(1008, "Android");
        category.info.put(1001, StringUtils.escapeHtml(Build.MODEL));
        category.info.put(1005, StringUtils.escapeHtml(Build.VERSION.RELEASE));
        category.info.put(1007, StringUtils.escapeHtml(AppUtils.getFirmwareVersion()));
        categories.put(category.categoryId, category);
    }

    /**
     * Joins supported tool ids with commas in set iteration order, for example "1,32774". The
     * join, the mode name and the feature bitmask are stored in category 100 only when at least
     * one id exists. With no tools, category 100 is left as it was.
     */
    private static void addFeatureInfo(Context context) {
        Set<Short> toolIds = ToolServiceIntents.getSupportedToolIds();
        int[] toolIdList = new int[toolIds.size()];
        String toolIdListStr = "";

        int i = 0;
        for (Short toolId : toolIds) {
            if (!toolIdListStr.isEmpty()) {
                toolIdListStr = toolIdListStr.concat(",");
            }
            // & 0xffff reads the short as unsigned, so a stored short of -32762 becomes 32774,
            // matching the ids computeFeatures compares against.
            toolIdList[i++] = toolId.shortValue() & 0xffff;
            toolIdListStr = toolIdListStr.concat(String.valueOf(toolId.shortValue() & 0xffff));
        }

        if (StringUtils.isNotEmpty(toolIdListStr)) {
            // putIfAbsent followed by get reuses an existing category 100, so its entries are
            // overwritten in place rather than rebuilt.
            categories.putIfAbsent(100, new Category());
            Category category = categories.get(100);
            category.info.put(101, toolIdListStr);
            category.info.put(102, EnrollmentManager.getInstance(context).getModeName());
            category.info.put(103, String.valueOf(computeFeatures(toolIdList)));
            categories.put(100, category);
        }
    }

    /**
     * This is the only way to drop categories 100 and 1400 between calls, because buildXml never
     * clears the map.
     */
    public static void clearCategories() {
        categories.clear();
    }

    /**
     * Refreshes the categories, then writes one category element per stored entry, each holding
     * one info element per key/value pair. For example, category 1400 with 1411=abc becomes
     * <category id="1400"><info id="1411">abc</info></category>.
     */
    public static String buildXml(Context context, String uid) {
        addDeviceInfo(context, uid);

        String result = "";
        for (Map.Entry<Integer, Category> categoryEntry : categories.entrySet()) {
            Category category = categoryEntry.getValue();
            if (category != null) {
                String catInfo = "";
                for (Map.Entry<Integer, String> info : category.info.entrySet()) {
                    catInfo = catInfo.concat(String.format("<info id=\"%d\">%s</info>", info.getKey(), info.getValue()));
                }
                result = result.concat(String.format("<category id=\"%d\">%s</category>", categoryEntry.getKey(), catInfo));
            }
        }

        String devInfo = String.format(
                "<device-info version=\"1.0\" xmlns=\"http://vendor.example/XMLSchema/device/DeviceInfo10\">" +
                        "<device-info-block type=\"0\">%s</device-info-block>" +
                        "</device-info>",
                result);
        // %d formatting follows the default locale, so Arabic locales can yield Arabic-Indic
        // digits in ids. Any tag containing "ar-", such as ar-EG, gets them mapped back to ASCII.
        if (LocaleUtils.getLocaleTag().contains("ar-")) {
            devInfo = toWesternDigits(devInfo);
        }

        Logger.debug("Enrollment Dev Info:", devInfo);

        return devInfo;
    }


    /**
     * Reads current sources directly and never touches the shared categories map.
     */
    public static Device.Capabilities getCapabilities(Context context) {
        Device.Capabilities capabilities = new Device.Capabilities();
        Set<Short> toolIds = ToolServiceIntents.getSupportedToolIds();

        capabilities.supportedTools.tools = new int[toolIds.size()];
        int i = 0;

        for (Short toolId : toolIds) {
            capabilities.supportedTools.tools[i++] = toolId.shortValue() & 0xffff;
        }

        capabilities.features = computeFeatures(capabilities.supportedTools.tools);

        String localPhoneNumber = PhoneNumberStore.getInstance(context).getPhoneNumber();
        int dataSmsPort = context.getResources().getInteger(R.integer.data_sms_port);
        Bundle reachabilityDetails = AppUtils.getInstance(context).
                buildReachabilityBundle(dataSmsPort, localPhoneNumber);

        // Both keys must be present. Only the info string is copied here, whereas the XML path
        // also records the int.
        if (reachabilityDetails.containsKey("reachability") && reachabilityDetails.containsKey("reachabilityInfo")) {
            capabilities.supportedReachability = reachabilityDetails.getString("reachabilityInfo");
        }

        // Lists exactly one auth mode: the current enrollment mode.
        capabilities.supportedAuthModes.authModes = new int[]{EnrollmentManager.getMode(context)};

        return capabilities;
    }

    /**
     * firmwareVersion holds the API level as text, for example SDK_INT 33 gives "33".
     * currentOperatingMode is always 0.
     */
    public static Device.Information getDeviceInformation(Context context) {
        Device.Information information = new Device.Information();
        information.appVersion = AppUtils.getInstance(context).getVersionName();
        information.os = "Android";
        information.manufacturer = Build.MANUFACTURER;
        information.model = Build.MODEL;
        information.oSVersion = Build.VERSION.RELEASE;
        information.firmwareVersion = Build.VERSION.SDK_INT + "";
        information.currentOperatingMode = 0;

        return information;
    }

    /**
     * ORs flag bits in for each recognised tool id. Other ids add nothing, and an empty list gives
     * 0. For example, {32774, 32775} yields the FM bit | the RS bit. Repeated ids change nothing,
     * because OR is idempotent.
     */
    private static int computeFeatures(int[] toolIdList) {

        int finalFeaturesSupported = 0;
        for (int toolId : toolIdList) {
            if (toolId == 32774) {
                finalFeaturesSupported |= FeatureFlags.FM.getBit();
            }
            if (toolId == 32769) {
                finalFeaturesSupported |= FeatureFlags.WB.getBit() |
                        FeatureFlags.AS.getBit() |
                        FeatureFlags.RC.getBit() |
                        FeatureFlags.XRC.getBit() |
                        FeatureFlags.RV.getBit() |
                        FeatureFlags.RV.getBit();
            }
            if (toolId == 32775) {
                finalFeaturesSupported |= FeatureFlags.RS.getBit();
            }
        }
        return finalFeaturesSupported;
    }

    /**
     * Order matters: addBaseInfo replaces category 1000 first, so the putIfAbsent/get pair below
     * finds that new object and these entries join the base ones.
     */
    private static void addDeviceInfo(Context context, String uid) {
        addBaseInfo();

        int rotation = ScreenUtils.getRotation(context);

        categories.putIfAbsent(1000, new Category());
        Category category = categories.get(1000);

        category.info.put(1017, StringUtils.escapeHtml(uid));
        category.info.put(1021, StringUtils.escapeHtml(DeviceInfo.getInfo1021(context)));
        category.info.put(1023, StringUtils.escapeHtml(DeviceInfo.getInfo1023(context)));
        category.info.put(1025, StringUtils.escapeHtml(Locale.getDefault().getLanguage()));
        // Rotations 0 and 180 write x first, while 90 and 270 swap the order. For example, a size
        // (1920,1080) at ROTATION_90 is written "1080x1920".
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            category.info.put(1002, StringUtils.escapeHtml(ScreenUtils.getScreenSize(context).x + "x" + ScreenUtils.getScreenSize(context).y));
        } else {
            category.info.put(1002, StringUtils.escapeHtml(ScreenUtils.getScreenSize(context).y + "x" + ScreenUtils.getScreenSize(context).x));
        }
        category.info.put(1028, StringUtils.escapeHtml(AppUtils.getInstance(context).getVersionName()));

        String localPhoneNumber = PhoneNumberStore.getInstance(context).getPhoneNumber();
        int dataSmsPort = context.getResources().getInteger(R.integer.data_sms_port);
        Bundle reachabilityDetails = AppUtils.getInstance(context).
                buildReachabilityBundle(dataSmsPort, localPhoneNumber);

        // Reachability entries need both keys. 1047 stores the int as decimal text.
        if (reachabilityDetails.containsKey("reachability") && reachabilityDetails.containsKey("reachabilityInfo")) {
            category.info.put(1047, String.valueOf(reachabilityDetails.getInt("reachability")));
            category.info.put(1048, reachabilityDetails.getString("reachabilityInfo"));
        }
        String partnumber = AppUtils.getInstance(context).getSystemProperty("ro.config.device.partnumber");
        // A property read as "Not Available", in any letter case, is omitted instead of being sent
        // as text. The same rule applies to the three properties below.
        if (!partnumber.equalsIgnoreCase("Not Available")) {
            category.info.put(1052, StringUtils.escapeHtml(partnumber));
        }
        String formfactor = AppUtils.getInstance(context).getSystemProperty("ro.config.device.formfactor");
        if (!formfactor.equalsIgnoreCase("Not Available")) {
            category.info.put(1053, StringUtils.escapeHtml(formfactor));
        }
        String keyboard = AppUtils.getInstance(context).getSystemProperty("ro.config.device.keyboard");
        if (!keyboard.equalsIgnoreCase("Not Available")) {
            category.info.put(1054, StringUtils.escapeHtml(keyboard));
        }
        String hardwareModel = AppUtils.getInstance(context).getSystemProperty("ro.hardware.model");
        if (!hardwareModel.equalsIgnoreCase("Not Available")) {
            category.info.put(1055, StringUtils.escapeHtml(hardwareModel));
        }
        categories.put(1000, category);

        // Category 1400 is reused across calls, so 1411 is overwritten, but other entries stay
        // until clearCategories.
        categories.putIfAbsent(1400, new Category());
        Category cat1400 = categories.get(1400);
        cat1400.info.put(1411, StringUtils.escapeHtml(DeviceInfo.getInfo1411(context)));
        categories.put(1400, cat1400);

        // Runs last and may add category 100 to the same shared map.
        addFeatureInfo(context);
    }

    // Replaces Arabic-Indic digits with ASCII digits
    private static String toWesternDigits(String input) {
        // Null input returns null. Each single-digit pattern matches literally, so, for example,
        // an Arabic-Indic one becomes "1".
        return (input != null) ? input.replaceAll("١", "1")
                .replaceAll("٢", "2")
                .replaceAll("٣", "3")
                .replaceAll("٤", "4")
                .replaceAll("٥", "5")
                .replaceAll("٦", "6")
                .replaceAll("٧", "7")
                .replaceAll("٨", "8")
                .replaceAll("٩", "9")
                .replaceAll("٠", "0") : null;
    }

    /**
     * buildXml uses the map key, not categoryId, as the element id. categoryId is only set for
     * category 1000.
     */
    public static class Category {
        int categoryId;
        public ConcurrentHashMap<Integer, String> info = new ConcurrentHashMap<>();

        @Override
        public String toString() {


            StringBuilder builder = new StringBuilder();

            for (Map.Entry<Integer, String> entry : info.entrySet()) {
                // Emits key:value; pairs, for example "1008:Android;", in the map's unspecified
                // iteration order.
                builder.append(entry.getKey() + ":" + entry.getValue() + ";");
            }


            return builder.toString();
        }
    }
}
