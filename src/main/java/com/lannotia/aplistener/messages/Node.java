/*
 * String constants for the node names a GET query can ask for, and for the data type each node
 * answers with. The participants node has no data type here.
 */
package com.lannotia.aplistener.messages;

/** The nodes a GET query can name, and the data type each answers with. */
public final class Node {

    /**
     * Private constructors keep these constant holders from being instantiated.
     */
    private Node() {
    }

    public static final class Name {
        public static final String Assist_Device_Capabilities = "Assist.Device.Capabilities";
        public static final String Assist_Device_Information = "Assist.Device.Information";
        public static final String Assist_Session_Collaboration_Participants = "Assist.Session.Collaboration.Participants";

        private Name() {
        }
    }

    /**
     * The keys match the Name constants; each value drops the "Assist." prefix of its name.
     */
    public static final class DataType {
        public static final String Assist_Device_Capabilities = "Device.Capabilities";
        public static final String Assist_Device_Information = "Device.Information";

        private DataType() {
        }
    }
}
