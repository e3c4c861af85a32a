/*
 * Holds the code assigned to each of the 16 named input slots, with default layouts, repair of
 * stored arrays, display labels, face-button colors and conversion to digital or analog bit masks.
 */
package org.nortevik.port;

/**
 * Button bindings: each slot holds a control code (0 = disabled).
 * Codes 1-8 map to digital bits, 9-16 to analog bits.
 */
final class ControlBindings {
    static final int DISABLED = 0;
    /** Menu code; maps to neither digital nor analog bits. */
    static final int MENU = 17;

    static final String[] SLOTS = {
            "up", "down", "left", "right",
            "start", "select", "l3", "r3",
            "a", "b", "x", "y",
            "l1", "r1", "l2", "r2"
    };

    private static final int[] DEFAULT = {
            1,  2,  3,  4,
            5, MENU, 7,  8,
            9, 10, 11, 12,
            13, 14, 15, 16
    };

    /**
     * COUNT is 18, so valid codes are 0 through 17, MENU included.
     */
    static boolean valid(int code) { return code >= 0 && code < COUNT; }

    /**
     * Exact-match lookup of a slot index; unknown names give -1.
     */
    static int slot(String name) {
        for (int index = 0; index < SLOTS.length; index++) {
            if (SLOTS[index].equals(name)) return index;
        }
        return -1;
    }

    /**
     * Defaults put MENU on the select slot. Swapping exchanges slots a/b and x/y: a gets 10 (B), b
     * gets 9, x gets 12, y gets 11.
     */
    static int[] defaults(boolean swapAbXy) {
        int[] bindings = DEFAULT.clone();
        if (swapAbXy) { bindings[8] = 10; bindings[9] = 9; bindings[10] = 12; bindings[11] = 11; }
        return bindings;
    }

    /**
     * A null or wrong-length array gives the unswapped defaults; otherwise each invalid entry
     * keeps that slot's default, e.g. 99 in slot 0 leaves 1 there.
     */
    static int[] sanitize(int[] values) {
        int[] result = defaults(false);
        if (values == null || values.length != SLOTS.length) return result;
        for (int index = 0; index < result.length; index++) {
            if (valid(values[index])) result[index] = values[index];
        }
        return result;
    }

    static String label(int code) {
        // Indexed by code: 18 names for codes 0 to 17, and any invalid code shows the disabled
        // dash.
        final String[] names = {"—", "↑", "↓", "←", "→", "START", "BACK", "L3", "R3",
                "A", "B", "X", "Y", "BLACK", "WHITE", "LT", "RT", "≡"};
        return names[valid(code) ? code : DISABLED];
    }

    /**
     * Code 3 gives 1 << 2 = 4 and code 12 gives analog 1 << 3 = 8; MENU and DISABLED give 0 from
     * both.
     */
    static int digital(int code) { return code >= 1 && code <= 8 ? 1 << (code - 1) : 0; }
    static int analog(int code) { return code >= 9 && code <= 16 ? 1 << (code - 9) : 0; }

    static int color(int code, int base) {
        // Codes 9 to 12 return fixed 0xRRGGBB values without alpha; every other code returns base.
        switch (code) {
            case 9: return 0x53d995;
            case 10: return 0xff5b66;
            case 11: return 0x54b9ff;
            case 12: return 0xffd54a;
            default: return base;
        }
    }

    static final int COUNT = 18;
}
