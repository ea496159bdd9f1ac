/*
 * Gson-serializable payloads for the device's capabilities and information. Each serialize call
 * writes the object's fields as JSON under their Java field names.
 */
package com.lannotia.enrollment.devinfo;

import com.google.gson.Gson;

/** What the device reports of itself in a session: its capabilities and its information. */
public final class Device {

    private Device() {
    }

    public static class Capabilities {

        /**
         * Non-null defaults make Gson write empty arrays and an empty string instead of omitting
         * these fields; features is 0 unless set.
         */
        public SupportedTools supportedTools = new SupportedTools();
        public int features;
        public String supportedReachability = "";
        public SupportedAuthModes supportedAuthModes = new SupportedAuthModes();

        public String serialize() {
            return new Gson().toJson(this);
        }
    }

    public static class SupportedTools {
        public int[] tools = new int[0];
    }

    public static class SupportedAuthModes {
        public int[] authModes = new int[0];
    }

    public static class Information {

        /**
         * These fields start null, and by default Gson leaves null fields out of the JSON.
         */
        public String appVersion;
        public String os;
        public String manufacturer;
        public String model;
        public String oSVersion;
        public String firmwareVersion;
        public int currentOperatingMode;

        public String serialize() {
            return new Gson().toJson(this);
        }
    }
}
