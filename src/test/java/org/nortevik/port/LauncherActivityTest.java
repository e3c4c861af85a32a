/*
 * Checks LauncherActivity, the Russian-language menu that saves options into the "controls"
 * preferences, switches language and gates Play on a checked disc. Tests find widgets with
 * TestViews, answer the document picker through Robolectric's ShadowActivity, and drive background
 * checks with TestViews.until. The disc test picks TestDisc.good(), the StandInDisc image served
 * as a content URI.
 */
package org.nortevik.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("controls", Context.MODE_PRIVATE);

    @Test public void optionsAreSavedBeforeOpeningTheControlsScreen() {
        Activity menu = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        List<Spinner> spinners = TestViews.all(menu, Spinner.class);
        // Spinner order differs from the settings screen: 0 is the aspect, 1 the language, 2 the
        // touch controls, 3 the resolution.
        spinners.get(0).setSelection(2);
        spinners.get(2).setSelection(2);
        spinners.get(3).setSelection(1);
        TestViews.all(menu, CheckBox.class).get(0).setChecked(true);
        // The asserts follow the click with no waiting, so every option must already be stored
        // when the controls screen starts.
        TestViews.withText(menu, Button.class, "Назначение кнопок").performClick();
        assertEquals("16:9", preferences.getString("displayAspect", null));
        assertEquals(2, preferences.getInt("touchControls", -1));
        assertEquals(1, preferences.getInt("resolution", -1));
        assertTrue(preferences.getBoolean("swapButtons", false));
        assertEquals(ControlMappingActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void languageChangeSavesAndRecreatesInThatLanguage() throws Exception {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        TestViews.all(controller.get(), Spinner.class).get(1).setSelection(1);
        TestViews.until(() -> "en".equals(preferences.getString("language", null)));
        // Idling the main looper runs what remains of the rebuild before the English texts are
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TestViews.withText(controller.get(), Button.class, "Play");
        TestViews.withText(controller.get(), TextView.class, "App language");
    }

    @Test public void playIsEnabledOnlyOnceAPickedDiscChecksOut() throws Exception {
        Activity menu = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Button play = TestViews.withText(menu, Button.class, "Играть");
        assertFalse(play.isEnabled());
        TestViews.withText(menu, Button.class, "Выбрать ISO · Читать напрямую").performClick();
        ShadowActivity shadow = shadowOf(menu);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        TextView status = TestViews.field(menu, "status");
        List<String> shown = new ArrayList<>();
        // The watcher records every text status shows, because the progress line is replaced
        // before until would see it.
        status.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(android.text.Editable s) { shown.add(s.toString()); }
        });
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TestDisc.good()));
        // Play stays off right after the result because the check has not finished yet.
        assertFalse(play.isEnabled());
        TestViews.until(() -> "ISO подключён · Чтение напрямую".contentEquals(status.getText()));
        // shown is the failure message, listing every status text seen.
        assertTrue(shown.toString(), shown.contains("Проверено 32 / 34 MiB"));
        assertTrue(play.isEnabled());
        play.performClick();
        // Only once enabled does Play start GameActivity.
        assertEquals(GameActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
