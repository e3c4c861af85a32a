/*
 * Robolectric tests of the controls screen. It shows one row per binding slot and writes each
 * choice straight to the shared "controls" preferences under binding_touch_ and binding_pad_ keys.
 * Its private views are read through TestViews.field by field name. Labels are English when
 * language "en" is saved and Russian in the tests that save none. Tabs switch between touch and
 * gamepad bindings, and reset and recreation act on the selected tab.
 */
package org.nortevik.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ControlMappingActivityTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("controls", Context.MODE_PRIVATE);

    @Test public void rowsSaveAtOnceAndResetClearsOnlyThisTab() throws Exception {
        preferences.edit().putString("language", "en").commit();
        ControlMappingActivity screen = Robolectric.buildActivity(ControlMappingActivity.class).setup().get();
        LinearLayout rows = TestViews.field(screen, "rows");
        // Sixteen rows, one per slot, running from the A button to D-pad right.
        assertEquals(16, rows.getChildCount());
        assertEquals("A · bottom", ((TextView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).getText());
        assertEquals("D-pad →", ((TextView) ((LinearLayout) rows.getChildAt(15)).getChildAt(0)).getText());
        Spinner a = (Spinner) ((LinearLayout) rows.getChildAt(0)).getChildAt(1);
        // The spinner position is the binding code itself, so A starts at its default 9, and
        // picking item 17 stores 17.
        assertEquals(9, a.getSelectedItemPosition());
        a.setSelection(17);
        // The save is awaited by polling, and then the status line confirms it.
        TestViews.until(() -> preferences.getInt("binding_touch_a", 0) == 17);
        assertEquals("Saved", TestViews.<TextView>field(screen, "status").getText());

        TestViews.withText(screen, Button.class, "Gamepad").performClick();
        // A pad binding is saved directly while the Gamepad tab is open. Reset must remove it but
        // leave the touch binding set above.
        ControlPreferences.save(preferences, true, 0, 5);
        TestViews.withText(screen, Button.class, "Reset layout").performClick();
        assertFalse(preferences.contains("binding_pad_up"));
        assertEquals(17, preferences.getInt("binding_touch_a", 0));
    }

    @Test public void tabSurvivesRecreationAndGameWordingShows() throws Exception {
        // The inGame extra switches the hint to wording about changes applying on return to the
        // game.
        ActivityController<ControlMappingActivity> controller = Robolectric.buildActivity(ControlMappingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ControlMappingActivity.class).putExtra("inGame", true)).setup();
        TestViews.withText(controller.get(), Button.class, "Геймпад").performClick();
        // recreate() rebuilds the activity, and the Gamepad tab chosen before must still be
        // selected afterwards.
        controller.recreate();
        ControlMappingActivity screen = controller.get();
        assertTrue(TestViews.<Button>field(screen, "padTab").isSelected());
        String hint = TestViews.<TextView>field(screen, "hint").getText().toString();
        assertTrue(hint, hint.endsWith("Применятся при возвращении в бой."));
    }

    @Test public void gamepadBClosesAndAActivatesTheFocusedButton() throws Exception {
        Activity screen = Robolectric.buildActivity(ControlMappingActivity.class).setup().get();
        // B acts on release, so the down event alone leaves the screen open.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertFalse(screen.isFinishing());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B));
        assertTrue(screen.isFinishing());

        Activity other = Robolectric.buildActivity(ControlMappingActivity.class).setup().get();
        Button done = TestViews.withText(other, Button.class, "Готово");
        // Made focusable in touch mode so that requestFocus succeeds. A then clicks the focused
        // Done button, which closes the screen.
        done.setFocusableInTouchMode(true);
        done.requestFocus();
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(other.isFinishing());
    }
}
