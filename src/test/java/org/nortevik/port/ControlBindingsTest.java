/*
 * Plain JUnit checks of the static tables in ControlBindings and of BeachSettings.valid. They
 * cover the default bindings per mode, per-slot repair of stored arrays, button labels, and the
 * digital and analog bit values that a binding code maps to.
 */
package org.nortevik.port;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ControlBindingsTest {
    @Test public void defaultsPutTheMenuOnSelectAndSwapFacePairs() {
        int[] plain = ControlBindings.defaults(false);
        assertEquals(ControlBindings.MENU, plain[ControlBindings.slot("select")]);
        assertEquals(9, plain[ControlBindings.slot("a")]);
        int[] swapped = ControlBindings.defaults(true);
        // With swapping on, slots 8 to 11 hold 10, 9, 12, 11. "menu" is not a slot name, so slot()
        // gives -1.
        assertArrayEquals(new int[] {10, 9, 12, 11}, java.util.Arrays.copyOfRange(swapped, 8, 12));
        assertEquals(-1, ControlBindings.slot("menu"));
    }

    @Test public void sanitizeKeepsValidCodesAndRestoresEachInvalidSlot() {
        // A null array, or one of the wrong length such as 15, is replaced by the whole plain
        // table.
        assertArrayEquals(ControlBindings.defaults(false), ControlBindings.sanitize(null));
        assertArrayEquals(ControlBindings.defaults(false), ControlBindings.sanitize(new int[15]));
        int[] values = ControlBindings.defaults(true);
        // Codes 0 and 17 are kept as valid, while 18 and -1 are replaced by that slot's default,
        // here 3 and 4. Untouched slots keep their swapped values, such as 10 in slot 8.
        values[0] = 0; values[1] = 17; values[2] = 18; values[3] = -1;
        int[] result = ControlBindings.sanitize(values);
        assertEquals(0, result[0]);
        assertEquals(17, result[1]);
        assertEquals(3, result[2]);
        assertEquals(4, result[3]);
        assertEquals(10, result[8]);
    }

    @Test public void labelsAndBits() {
        assertEquals("A", ControlBindings.label(9));
        assertEquals("≡", ControlBindings.label(ControlBindings.MENU));
        assertEquals("—", ControlBindings.label(18));
        // Code 5 sets only digital bit 16, codes 12 and 16 set analog 8 and 128, and codes 17 and
        // 0 set no bit at all.
        assertEquals(16, ControlBindings.digital(5));
        assertEquals(0, ControlBindings.analog(5));
        assertEquals(8, ControlBindings.analog(12));
        assertEquals(128, ControlBindings.analog(16));
        assertEquals(0, ControlBindings.digital(17) | ControlBindings.analog(17) | ControlBindings.digital(0));
    }

    @Test public void settingsAcceptOnlyTheListedValues() {
        assertTrue(BeachSettings.valid("16:9", "en", 2, 2));
        // Resolution and the last argument accept only 0 to 2; an unlisted aspect or language, or
        // a null aspect, is refused.
        assertTrue(BeachSettings.valid("source", "ru", 0, 0));
        assertFalse(BeachSettings.valid("21:9", "en", 0, 0));
        assertFalse(BeachSettings.valid("4:3", "de", 0, 0));
        assertFalse(BeachSettings.valid("4:3", "en", 3, 0));
        assertFalse(BeachSettings.valid("4:3", "en", -1, 0));
        assertFalse(BeachSettings.valid("4:3", "en", 0, 3));
        assertFalse(BeachSettings.valid(null, "en", 0, 0));
    }
}
