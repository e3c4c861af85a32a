/*
 * Robolectric tests of ControlPreferences over the shared "controls" file. key() names a mode and
 * slot, and load() starts from the mode's defaults and overlays each valid saved slot. save()
 * checks ranges before writing, and reset() removes one mode's keys.
 */
package org.nortevik.port;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlPreferencesTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("controls", Context.MODE_PRIVATE);

    @Test public void swapChangesOnlyGamepadDefaultsAndSavedSlotsWin() {
        // swapButtons selects the swapped gamepad defaults, e.g. 10 and 12 in slots 8 and 10,
        // while the saved 16 in slot 9 wins. Touch defaults ignore the flag.
        preferences.edit().putBoolean("swapButtons", true).putInt(ControlPreferences.key(true, 9), 16).commit();
        int[] pad = ControlPreferences.load(preferences, true);
        assertEquals(10, pad[8]);
        assertEquals(16, pad[9]);
        assertEquals(12, pad[10]);
        assertArrayEquals(ControlBindings.defaults(false), ControlPreferences.load(preferences, false));
    }

    @Test public void wrongTypedOrInvalidValuesFallBackPerSlot() {
        // A string where an int is expected falls back to that slot's default, 1, and so does the
        // out-of-range 99, giving 2. A saved 0 is kept as a real binding.
        preferences.edit().putString(ControlPreferences.key(false, 0), "7")
                .putInt(ControlPreferences.key(false, 1), 99)
                .putInt(ControlPreferences.key(false, 2), 0).commit();
        int[] touch = ControlPreferences.load(preferences, false);
        assertEquals(1, touch[0]);
        assertEquals(2, touch[1]);
        assertEquals(0, touch[2]);
    }

    @Test public void saveRefusesSlotsAndActionsOutOfRange() {
        // Slots run from 0 to 15 and actions from 0 to 17. Slot 15 of the pad mode is stored as
        // binding_pad_r2.
        assertFalse(ControlPreferences.save(preferences, true, -1, 1));
        assertFalse(ControlPreferences.save(preferences, true, 16, 1));
        assertFalse(ControlPreferences.save(preferences, true, 0, 18));
        assertFalse(ControlPreferences.save(preferences, true, 0, -1));
        assertTrue(ControlPreferences.save(preferences, true, 15, 17));
        assertEquals(17, preferences.getInt("binding_pad_r2", 0));
    }

    @Test public void resetClearsOnlyItsOwnMode() {
        ControlPreferences.save(preferences, true, 0, 5);
        ControlPreferences.save(preferences, false, 0, 6);
        preferences.edit().putBoolean("swapButtons", true).commit();
        // Reset reports true and clears only the gamepad keys, while the touch binding and
        // swapButtons stay.
        assertTrue(ControlPreferences.reset(preferences, true));
        assertFalse(preferences.contains(ControlPreferences.key(true, 0)));
        assertEquals(6, preferences.getInt(ControlPreferences.key(false, 0), 0));
        assertTrue(preferences.getBoolean("swapButtons", false));
    }
}
