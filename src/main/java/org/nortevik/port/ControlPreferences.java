/*
 * Stores one action number per slot under keys that keep the touch and gamepad sets apart. load
 * starts from ControlBindings defaults and overlays stored values that pass ControlBindings.valid.
 * save and reset write synchronously through commit and report whether the write succeeded.
 */
package org.nortevik.port;

import android.content.SharedPreferences;

/** Persists control choices and resolves the active touch/gamepad layout. */
final class ControlPreferences {
    static String key(boolean gamepad, int slot) {
        return "binding_" + (gamepad ? "pad_" : "touch_") + ControlBindings.SLOTS[slot];
    }

    static int[] load(SharedPreferences preferences, boolean gamepad) {
        // The swap setting only changes the gamepad defaults; any stored individual value still
        // overrides it.
        boolean swapped = gamepad && preferences.getBoolean("swapButtons", false);
        int[] bindings = ControlBindings.defaults(swapped);
        for (int slot = 0; slot < bindings.length; slot++) {
            try {
                int saved = preferences.getInt(key(gamepad, slot), bindings[slot]);
                if (ControlBindings.valid(saved)) bindings[slot] = saved;
            } catch (ClassCastException ignored) {
            }
        }
        return bindings;
    }

    static boolean save(SharedPreferences preferences, boolean gamepad, int slot, int action) {
        if (slot < 0 || slot >= ControlBindings.SLOTS.length
                || !ControlBindings.valid(action)) return false;
        return preferences.edit().putInt(key(gamepad, slot), action).commit();
    }

    static boolean reset(SharedPreferences preferences, boolean gamepad) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int slot = 0; slot < ControlBindings.SLOTS.length; slot++) {
            editor.remove(key(gamepad, slot));
        }
        // Once the keys are removed, load falls back to the defaults.
        return editor.commit();
    }
}
