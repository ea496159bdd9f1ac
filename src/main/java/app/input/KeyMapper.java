/*
 * Translates incoming virtual key codes into output key codes and into characters. toAndroidKey
 * holds a fixed table and sets the static shiftPressed flag for the entries that need it.
 * mapKeyCode first consults a KeyMappings object cached under key.mappings and falls back to that
 * table. ModifierState tracks shift, caps lock and num lock and turns a key code into a char. All
 * fields are static, so every caller shares them, and shiftPressed reflects only the latest
 * toAndroidKey call.
 */
package app.input;

import logging.Logger;
import app.support.ConfigCache;

public class KeyMapper {
    /**
     * Set by toAndroidKey: cleared at the start of each call, then set to true when the matched
     * entry carries a shift.
     */
    public static boolean shiftPressed;
    public static int modifierFlags;
    /**
     * Returned by toAndroidKey for codes missing from its table; mapKeyCode also treats it as
     * meaning no configured mapping.
     */
    public static int noKey = -1;
    /**
     * Returned for code -62 only, so that code can be told apart from one that simply has no
     * entry.
     */
    public static int unmappedKey = -2;
    /**
     * One modifier state shared by every user of this class.
     */
    public static ModifierState modifierState = new ModifierState();

    /**
     * All three flags start off. Shift is set and cleared explicitly, while caps lock and num lock
     * flip on each toggle call.
     */
    public  static class ModifierState {
        private boolean shift;
        private boolean capsLock;
        private boolean numLock;
        public ModifierState() {
            this.shift    = false;
            this.capsLock = false;
            this.numLock  = false;
        }

        /**
         * Resolves a code in ordered steps: letters, then codes below 48, then unshifted codes up
         * to 95, the digit row, the keypad, and punctuation. Anything left over yields char 0.
         */
        public char toChar(int key) {
            // Codes 65 to 90 are letters, and shift and caps lock cancel each other out. Example:
            // 65 with both on gives 'a', with either one alone gives 'A', and with neither gives
            // 'a'.
            if( key >= 65 && key <= 90 ) {
                char ch = (char) key;
                if( shift ) {
                    return capsLock ? Character.toLowerCase(ch) : ch;
                } else {
                    return capsLock ? ch : Character.toLowerCase(ch);
                }
            }

            // Codes below 48 pass through as their own char whatever the modifiers; for example,
            // 32 gives a space.
            if(key < 48)
                return (char) key;

            // Without shift, codes 58 to 95 (the letters are already handled) are cast straight to
            // char. With shift they match no case below and so return 0.
            if( key > 57 && key < 96 && !shift ) {
                return (char) key;
            }

            // Digit row: each code gives its digit, or a symbol when shift is on; for example, 50
            // gives '2', or '@' with shift.
            switch( key ) {
                case 48:
                    return shift ? ')' : '0';
                case 49:
                    return shift ? '!' : '1';
                case 50:
                    return shift ? '@' : '2';
                case 51:
                    return shift ? '#' : '3';
                case 52:
                    return shift ? '$' : '4';
                case 53:
                    return shift ? '%' : '5';
                case 54:
                    return shift ? '^' : '6';
                case 55:
                    return shift ? '&' : '7';
                case 56:
                    return shift ? '*' : '8';
                case 57:
                    return shift ? '(' : '9';
            }

            // numeric keypad, only while num lock is on
            switch(key) {
                // With num lock off these keys return char 0, the same as an unknown code. Code
                // 108 has no case and falls through to 0.
                case 96:
                    return numLock ? '0' : 0;
                case 97:
                    return numLock ? '1' : 0;
                case 98:
                    return numLock ? '2' : 0;
                case 99:
                    return numLock ? '3' : 0;
                case 100:
                    return numLock ? '4' : 0;
                case 101:
                    return numLock ? '5' : 0;
                case 102:
                    return numLock ? '6' : 0;
                case 103:
                    return numLock ? '7' : 0;
                case 104:
                    return numLock ? '8' : 0;
                case 105:
                    return numLock ? '9' : 0;
                case 106:
                    return numLock ? '*' : 0;
                case 107:
                    return numLock ? '+' : 0;
                case 109:
                    return numLock ? '-' : 0;
                case 110:
                    return numLock ? '.' : 0;
                case 111:
                    return numLock ? '/' : 0;
                default:
                    break;
            }

            switch(key) {
                // Codes 186 to 222 give punctuation, each with a shifted form; for example, 186
                // gives ';', or ':' with shift. Codes 193 to 218 match nothing.
                case 186:
                    return shift ? ':' : ';';
                case 187:
                    return shift ? '+' : '=';
                case 188:
                    return shift ? '<' : ',';
                case 189:
                    return shift ? '_' : '-';
                case 190:
                    return shift ? '>' : '.';
                case 191:
                    return shift ? '?' : '/';
                case 192:
                    return shift ? '~' : '`';
                case 219:
                    return shift ? '{' : '[';
                case 220:
                    return shift ? '|' : '\\';
                case 221:
                    return shift ? '}' : ']';
                case 222:
                    return shift? '"' : '\'';
            }
            // Reached by any code with no case above, such as 108, 112 to 185, or 193 to 218.
            return 0;
        }

        public boolean isShiftOn() {
            return shift;
        }
        public void enableShift() {
            this.shift = true;
        }
        public void disableShift() {
            this.shift = false;
        }
        public void toggleCapsLock() {
            this.capsLock = !this.capsLock;
        }
        public void toggleNumLock() {
            this.numLock = !this.numLock;
        }
    }


    /**
     * Looks virtualKey up in a fixed switch table. Entries that carry a shift set shiftPressed
     * before they return. Unknown codes give noKey, and -62 gives unmappedKey.
     */
    public static int toAndroidKey(int virtualKey) {
        Logger.logVerbose("keyCode from Application is " , virtualKey);
        // Cleared first so that a value left by an earlier call never carries over to an entry
        // without a shift.
        shiftPressed = false;
            switch(virtualKey) {
                case 2:
                    return 19;
                case 3:
                    return 20;
                case 4:
                    return 21;
                case 5:
                    return 22;
                case 6:
                    return 66;
                case 7:
                    return 3;
                case 8:
                    return 4;
                case 9:
                    return 5;
                case 10:
                    return 6;
                case 13:
                    return 66;
                case 32:
                    return 62;
                // Several codes from 33 to 64 share a result with another code and differ only in
                // shiftPressed; for example, 33 and 49 both give 8, and only 33 sets the flag.
                case 33:
                    shiftPressed = true;
                    return 8;
                case 34:
                    shiftPressed = true;
                    return 75;
                case 35:
                    return 18;
                case 36:
                    shiftPressed = true;
                    return 11;
                case 37:
                    shiftPressed = true;
                    return 12;
                case 38:
                    shiftPressed = true;
                    return 14;
                case 39:
                    return 75;
                case 40:
                    shiftPressed = true;
                    return 16;
                case 41:
                    shiftPressed = true;
                    return 7;
                case 42:
                    return 17;
                case 43:
                    shiftPressed = true;
                    return 81;
                case 44:
                    return 55;
                case 45:
                    return 69;
                case 46:
                    return 56;
                case 47:
                    return 76;
                case 48:
                    return 7;
                case 49:
                    return 8;
                case 50:
                    return 9;
                case 51:
                    return 10;
                case 52:
                    return 11;
                case 53:
                    return 12;
                case 54:
                    return 13;
                case 55:
                    return 14;
                case 56:
                    return 15;
                case 57:
                    return 16;
                case 58:
                    shiftPressed = true;
                    return 74;
                case 59:
                    return 74;
                case 60:
                    shiftPressed = true;
                    return 55;
                case 61:
                    return 70;
                case 62:
                    shiftPressed = true;
                    return 56;
                case 63:
                    shiftPressed = true;
                    return 76;
                case 64:
                    return 77;
                // 65 to 90 map in order onto 29 to 54, and each one sets shiftPressed.
                case 65:
                    shiftPressed = true;
                    return 29;
                case 66:
                    shiftPressed = true;
                    return 30;
                case 67:
                    shiftPressed = true;
                    return 31;
                case 68:
                    shiftPressed = true;
                    return 32;
                case 69:
                    shiftPressed = true;
                    return 33;
                case 70:
                    shiftPressed = true;
                    return 34;
                case 71:
                    shiftPressed = true;
                    return 35;
                case 72:
                    shiftPressed = true;
                    return 36;
                case 73:
                    shiftPressed = true;
                    return 37;
                case 74:
                    shiftPressed = true;
                    return 38;
                case 75:
                    shiftPressed = true;
                    return 39;
                case 76:
                    shiftPressed = true;
                    return 40;
                case 77:
                    shiftPressed = true;
                    return 41;
                case 78:
                    shiftPressed = true;
                    return 42;
                case 79:
                    shiftPressed = true;
                    return 43;
                case 80:
                    shiftPressed = true;
                    return 44;
                case 81:
                    shiftPressed = true;
                    return 45;
                case 82:
                    shiftPressed = true;
                    return 46;
                case 83:
                    shiftPressed = true;
                    return 47;
                case 84:
                    shiftPressed = true;
                    return 48;
                case 85:
                    shiftPressed = true;
                    return 49;
                case 86:
                    shiftPressed = true;
                    return 50;
                case 87:
                    shiftPressed = true;
                    return 51;
                case 88:
                    shiftPressed = true;
                    return 52;
                case 89:
                    shiftPressed = true;
                    return 53;
                case 90:
                    shiftPressed = true;
                    return 54;
                // 91 to 93 and 96 pair with 123 to 126: 91 and 123 give 71, 92 and 124 give 73, 93
                // and 125 give 72, and 96 and 126 give 68. Only the higher code in each pair sets
                // shiftPressed.
                case 91:
                    return 71;
                case 92:
                    return 73;
                case 93:
                    return 72;
                case 94:
                    shiftPressed = true;
                    return 13;
                case 95:
                    shiftPressed = true;
                    return 69;
                case 96:
                    return 68;
                // 97 to 122 give the same results, 29 to 54, as 65 to 90, but without
                // shiftPressed.
                case 97:
                    return 29;
                case 98:
                    return 30;
                case 99:
                    return 31;
                case 100:
                    return 32;
                case 101:
                    return 33;
                case 102:
                    return 34;
                case 103:
                    return 35;
                case 104:
                    return 36;
                case 105:
                    return 37;
                case 106:
                    return 38;
                case 107:
                    return 39;
                case 108:
                    return 40;
                case 109:
                    return 41;
                case 110:
                    return 42;
                case 111:
                    return 43;
                case 112:
                    return 44;
                case 113:
                    return 45;
                case 114:
                    return 46;
                case 115:
                    return 47;
                case 116:
                    return 48;
                case 117:
                    return 49;
                case 118:
                    return 50;
                case 119:
                    return 51;
                case 120:
                    return 52;
                case 121:
                    return 53;
                case 122:
                    return 54;
                case 123:
                    shiftPressed = true;
                    return 71;
                case 124:
                    shiftPressed = true;
                    return 73;
                case 125:
                    shiftPressed = true;
                    return 72;
                case 126:
                    shiftPressed = true;
                    return 68;
                // 143 and -113 both give 84.
                case 143:
                    return 84;
                case -127:
                    return 67;
                case -113:
                    return 84;
                case -107:
                    return 24;
                case -106:
                    return 25;
                case -105:
                    return 26;
                case -104:
                    return 27;
                case -103:
                    return 187;
                // -62 alone returns unmappedKey instead of a key code.
                case -62:
                    return unmappedKey;
                // Code 0 maps to 82 rather than to noKey.
                case 0:
                    return 82;
            }
        // Any code without a case, for example 1, 11 or 127, returns noKey and leaves shiftPressed
        // false.
        return noKey;
    }

    /**
     * Configured mappings take precedence. The built-in table is used when they return 0 for this
     * key, or when there is no key.mappings object.
     */
    public static int mapKeyCode(int virtualKey, boolean repeatedKey) {
        Logger.logDebug("KEY VKCODE Received:"+virtualKey);
        // Starts at noKey, so the table is used when no key.mappings object is cached.
        int retval = noKey;
        // The default lookup serves only as an existence check; the object is then fetched again
        // and cast to KeyMappings.
        if(ConfigCache.getObjectOrDefault("key.mappings",null) != null)
            retval = ((KeyMappings) ConfigCache.getObject("key.mappings")).getKeycode(virtualKey);

        Logger.logDebug("KEY actual CODE Received:"+retval);
        if(retval == 0 || retval == noKey) {
            retval = toAndroidKey(virtualKey);
        }
        // Even a configured mapping is replaced for virtual key 7 when it gives 27; the table's
        // value for 7, which is 3, is used instead.
        if (virtualKey == 7 && retval == 27){
            retval = toAndroidKey(virtualKey);
        }
        // For a repeated press of virtual key 8, a configured 67 is replaced by the table's value
        // for 8, which is 4.
        if (repeatedKey && virtualKey == 8 && retval == 67) {
            retval = toAndroidKey(virtualKey);
        }
        // shiftPressed is updated only on paths that call toAndroidKey. When a configured code is
        // returned, the flag keeps its earlier value.
        return retval;
    }
}
