/*
 * Checks GameSettingsActivity under Robolectric through the "controls" preferences it saves and
 * the result intent it leaves. Each test launches it with an activeResolution extra, works its
 * spinners and buttons found by TestViews, and waits with TestViews.until where saving or
 * rebuilding runs as main-looper tasks. Together the tests pin instant saving, a language rebuild,
 * the values every exit returns, and seeding the resolution only on first creation.
 */
package org.nortevik.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameSettingsActivityTest {
    /**
     * The file the screen saves into; the asserts read stored choices here rather than through its
     * views.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("controls", Context.MODE_PRIVATE);

    private static Intent launch(int activeResolution) {
        return new Intent(RuntimeEnvironment.getApplication(), GameSettingsActivity.class)
                .putExtra("activeResolution", activeResolution);
    }

    @Test public void choicesSaveAtOnceAndLanguageRebuildsTheScreen() throws Exception {
        // Reading 1 right after setup shows the extra itself was saved, before any spinner was
        // touched.
        Activity screen = Robolectric.buildActivity(GameSettingsActivity.class, launch(1)).setup().get();
        assertEquals(1, preferences.getInt("resolution", 0));
        // Spinners are addressed by tree order: index 1 is the aspect, index 3 the language.
        Spinner aspect = (Spinner) TestViews.all(screen, Spinner.class).get(1);
        aspect.setSelection(2);
        TestViews.until(() -> "16:9".equals(preferences.getString("displayAspect", null)));
        TestViews.withText(screen, TextView.class, "Сохранено · Применится при возвращении");
        TestViews.all(screen, Spinner.class).get(3).setSelection(1);
        // Picking English must both save the language and rebuild the screen, so the next lookups
        // need the English texts.
        TestViews.until(() -> "en".equals(preferences.getString("language", null)));
        TestViews.withText(screen, TextView.class, "In-game settings");
        TestViews.withText(screen, Button.class, "Resume game");
    }

    @Test public void resumeBackAndPositionsReturnEveryValue() throws Exception {
        preferences.edit().putString("language", "en").putInt("touchControls", 2)
                .putInt(ControlPreferences.key(true, 0), 6).commit();
        Activity screen = Robolectric.buildActivity(GameSettingsActivity.class, launch(2)).setup().get();
        TestViews.withText(screen, Button.class, "Resume game").performClick();
        ShadowActivity shadow = shadowOf(screen);
        Intent result = shadow.getResultIntent();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(2, result.getIntExtra("resolution", -1));
        // No aspect was ever saved, so the result reports "source" for the unset value.
        assertEquals("source", result.getStringExtra("aspect"));
        assertEquals("en", result.getStringExtra("language"));
        assertEquals(2, result.getIntExtra("touchControls", -1));
        // Only pad slot 0 was saved, as 6; no touch slots were, so touchBindings equals
        // ControlBindings.defaults(false).
        assertEquals(6, result.getIntArrayExtra("padBindings")[0]);
        assertArrayEquals(ControlBindings.defaults(false), result.getIntArrayExtra("touchBindings"));
        assertFalse(result.getBooleanExtra("editLayout", true));

        Activity back = Robolectric.buildActivity(GameSettingsActivity.class, launch(2)).setup().get();
        // Back must finish with the same full result intent, not just close the screen.
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(2, shadowOf(back).getResultIntent().getIntExtra("resolution", -1));

        Activity positions = Robolectric.buildActivity(GameSettingsActivity.class, launch(2)).setup().get();
        TestViews.withText(positions, Button.class, "Touch control positions").performClick();
        assertTrue(shadowOf(positions).getResultIntent().getBooleanExtra("editLayout", false));

        Activity assignments = Robolectric.buildActivity(GameSettingsActivity.class, launch(2)).setup().get();
        TestViews.withText(assignments, Button.class, "Touch and gamepad button assignments").performClick();
        // The assignments button starts an activity flagged inGame instead of finishing.
        assertTrue(shadowOf(assignments).getNextStartedActivity().getBooleanExtra("inGame", false));
    }

    @Test public void activeResolutionSeedsOnlyTheFirstCreation() throws Exception {
        ActivityController<GameSettingsActivity> controller = Robolectric.buildActivity(GameSettingsActivity.class, launch(2)).setup();
        assertEquals(2, preferences.getInt("resolution", 0));
        TestViews.all(controller.get(), Spinner.class).get(0).setSelection(0);
        TestViews.until(() -> preferences.getInt("resolution", -1) == 0);
        // The launch intent still says 2 after recreate, yet the saved 0 stays in both the
        // preferences and the spinner.
        controller.recreate();
        assertEquals(0, preferences.getInt("resolution", -1));
        assertEquals(0, TestViews.all(controller.get(), Spinner.class).get(0).getSelectedItemPosition());
    }
}
