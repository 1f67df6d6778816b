/*
 * Defines key constants and maps raw device key codes to internal key values.
 */
import javax.microedition.lcdui.Canvas;

public class KeyCodes
{

    public static final int KEY_NUM0 = 0;
    public static final int KEY_NUM1 = 1;
    public static final int KEY_NUM2 = 2;
    public static final int KEY_NUM3 = 3;
    public static final int KEY_NUM4 = 4;
    public static final int KEY_NUM5 = 5;
    public static final int KEY_NUM6 = 6;
    public static final int KEY_NUM7 = 7;
    public static final int KEY_NUM8 = 8;
    public static final int KEY_NUM9 = 9;

    /**
     * The FLAG constants are single bits, so they can be combined into one mask.
     */
    public static final int FLAG_16 = 16;
    public static final int FLAG_1024 = 1024;
    public static final int FLAG_2048 = 2048;
    /**
     * These are bits 28, 29 and 30.
     */
    public static final int FLAG_268435456 = 268435456;
    public static final int FLAG_536870912 = 536870912;
    public static final int FLAG_1073741824 = 1073741824;

    /**
     * The sign bit, 1 << 31, is returned for key -2.
     */
    public static final int FLAG_MIN_INT = -2147483648;

    /**
     * Bit 24 is returned for both -5 and -6.
     */
    public static final int FLAG_16777216 = 16777216;
    public static final int KEY_SOFT_NEG7 = -7;
    public static final int FLAG_1048576 = 1048576;
    public static final int FLAG_2097152 = 2097152;
    public static final int KEY_SOFT_NEG5 = -5;
    public static final int KEY_SOFT_NEG6 = -6;
    /**
     * Has the same value as KEY_SOFT_NEG7.
     */
    public static final int KEY_SOFT_NEG7_ALT = -7;

    public static final int KEY_NEG1 = -1;
    public static final int KEY_NEG2 = -2;
    public static final int KEY_NEG3 = -3;
    public static final int KEY_NEG4 = -4;

    /**
     * The character codes for '1' to '9', '0', '*' and '#'.
     */
    public static final int KEY_CODE_49 = 49;
    public static final int KEY_CODE_50 = 50;
    public static final int KEY_CODE_51 = 51;
    public static final int KEY_CODE_52 = 52;
    public static final int KEY_CODE_53 = 53;
    public static final int KEY_CODE_54 = 54;
    public static final int KEY_CODE_55 = 55;
    public static final int KEY_CODE_56 = 56;
    public static final int KEY_CODE_57 = 57;
    public static final int KEY_CODE_48 = 48;
    public static final int KEY_CODE_42 = 42;
    public static final int KEY_CODE_35 = 35;

    public KeyCodes() {
    }

    // map a raw device key code to the internal key value
    public static int toInternalKey(Canvas c, int keyCode) {
        // Digit keys '1' to '9' map to 1 to 9, while '0' maps to 16, because 0 is what unmapped
        // codes return. Codes -1 to -4 each map to one high bit, and -7 passes through as -7. For
        // example, 53 ('5') returns 5, and -3 returns bit 28.
        switch (keyCode) {
        case -7: return -7;
        case -6:
        case -5: return 16777216;
        case -4: return 536870912;
        case -3: return 268435456;
        case -2: return Integer.MIN_VALUE;
        case -1: return 1073741824;
        case 35: return 1024;
        case 42: return 2048;
        case 48: return 16;
        case 49: return 1;
        case 50: return 2;
        case 51: return 3;
        case 52: return 4;
        case 53: return 5;
        case 54: return 6;
        case 55: return 7;
        case 56: return 8;
        case 57: return 9;
        default: return 0;
        }
    }
}
