/*
 * Drives the launcher activity under Robolectric through the WebView it shows. open() builds and
 * resumes the activity, fires the page client's onPageFinished itself, then polls until the pushed
 * status leaves "checking". Native state reaches the page as a receiveNativeState(...) script,
 * which state() cuts back out of the last evaluated JavaScript. bridge() calls the
 * "AndroidLauncher" interface by reflection, as page script would. The launcher, web and page
 * fields are set per test by open(), so each test calls it before using them, except the last,
 * which builds its own activity.
 */
package org.nortevik.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeachLauncherActivityTest {
    private static final String PAGE = "file:///android_asset/launcher/index.html";
    /**
     * The same "controls" preferences file the activity writes, read directly to check what
     * saveSettings persisted.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("controls", Context.MODE_PRIVATE);
    private org.robolectric.android.controller.ActivityController<BeachLauncherActivity> controller;
    private Activity launcher;
    private WebView web;
    private ShadowWebView page;

    /** Opens the launcher, lets its page finish loading and waits for its first check. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(BeachLauncherActivity.class).setup();
        launcher = controller.get();
        // setup() takes the activity through create, start and resume, and the WebView is expected
        // as the first child of the content frame.
        web = (WebView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        page = shadowOf(web);
        // The asset page is not loaded here, so the finished-load callback is fired by hand with
        // the page's address.
        page.getWebViewClient().onPageFinished(web, PAGE);
        TestViews.until(() -> !"checking".equals(state().optString("statusKind")));
    }

    private JSONObject state() {
        String script = page.getLastEvaluatedJavascript();
        // Keeps only the argument of the last receiveNativeState call, from the '(' after that
        // name to two characters before the end, so "receiveNativeState({\"ready\":true});" yields
        // {"ready":true}. A null or different script, such as a handleBack call, fails here and
        // gives an empty object, so optString and optInt callers keep polling instead of throwing.
        try {
            return new JSONObject(script.substring(script.indexOf('(', script.indexOf("receiveNativeState(")) + 1, script.length() - 2));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Takes the first declared method with this name, whatever its parameter types, so an
     * overloaded name would pick whichever reflection lists first. The result is returned
     * unchanged, which lets saveSettings be compared with true.
     */
    private Object bridge(String name, Object... arguments) throws Exception {
        Object bridge = page.getJavascriptInterface("AndroidLauncher");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) { method.setAccessible(true); return method.invoke(bridge, arguments); }
        }
        throw new NoSuchMethodException(name);
    }

    private String started() {
        // Consumes the next started intent, so each call sees a new launch, and null means nothing
        // was started since the last check.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test public void startShowsMissingThenReadyForAnAttachedDisc() throws Exception {
        open();
        assertEquals("missing", state().getString("statusKind"));
        assertFalse(state().getBoolean("ready"));
        // Attaching alone does not update the screen; the pause and resume make the activity check
        // again.
        TestDisc.attach();
        controller.pause().resume();
        TestViews.until(() -> "ready".equals(state().optString("statusKind")));
        assertTrue(state().getBoolean("ready"));
    }

    @Test public void startShowsTheErrorOfADiscThatNoLongerOpens() throws Exception {
        TestDisc.attach();
        // Renaming the image away while the disc stays attached makes it fail to open. The finally
        // block puts it back even if open() throws, because TestDisc.FOLDER is shared with the
        // other tests.
        new java.io.File(TestDisc.FOLDER, "standin.iso").renameTo(new java.io.File(TestDisc.FOLDER, "moved.iso"));
        try {
            open();
        } finally {
            new java.io.File(TestDisc.FOLDER, "moved.iso").renameTo(new java.io.File(TestDisc.FOLDER, "standin.iso"));
        }
        assertEquals("error", state().getString("statusKind"));
        assertTrue(state().getString("message").startsWith("ISO недоступен: "));
    }

    @Test public void pickingChecksTheDiscWithProgressAndRefusesBackMeanwhile() throws Exception {
        open();
        // Set before the import so the end of the test can show that the check leaves the
        // requested orientation alone.
        launcher.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        bridge("importDisc");
        ShadowActivity shadow = shadowOf(launcher);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Cleared so that started() later reports only what openControls launches, not the picker.
        shadow.clearNextStartedActivities();
        Uri disc = TestDisc.good();
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(disc)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // Right after the picker result the check is running, with progress 0 and the screen kept
        // on. Settings, back and the controls screen are all refused until it ends.
        assertEquals("busy", state().getString("statusKind"));
        assertEquals(0, state().getInt("progress"));
        assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(bridge("saveSettings", "{\"displayAspect\":\"4:3\",\"language\":\"en\",\"resolution\":1,\"touchControls\":1,\"swapButtons\":true}").equals(true));
        launcher.onBackPressed();
        assertFalse(launcher.isFinishing());
        assertEquals("Дождитесь завершения проверки ISO", ShadowToast.getTextOfLatestToast());
        bridge("openControls");
        assertNull(started());
        // 32 of 34 MB checked gives 32 / 34 ≈ 0.94, shown as progress 94.
        TestViews.until(() -> state().optInt("progress") == 94);
        assertEquals("Проверено 32 / 34 МБ · Файлы не копируются", state().getString("message"));
        TestViews.until(() -> !state().optBoolean("busy"));
        assertEquals("ready", state().getString("statusKind"));
        assertTrue(state().getBoolean("ready"));
        // After the check the picked document's read permission is persisted and keep-screen-on is
        // cleared. The orientation set earlier is unchanged.
        assertEquals(disc, launcher.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(0, launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, launcher.getRequestedOrientation());
    }

    @Test public void saveSettingsStoresValidValuesAndRefusesTheRest() throws Exception {
        open();
        assertEquals(true, bridge("saveSettings", "{\"displayAspect\":\"16:9\",\"language\":\"en\",\"resolution\":2,\"touchControls\":1,\"swapButtons\":true}"));
        JSONObject state = state();
        assertEquals("16:9", state.getString("displayAspect"));
        assertEquals("en", state.getString("language"));
        assertEquals(2, state.getInt("resolution"));
        assertEquals(1, state.getInt("touchControls"));
        assertTrue(state.getBoolean("swapButtons"));
        // The refused inputs, in order: an unlisted aspect, resolution 3, a missing swapButtons, a
        // body padded with 2048 extra characters, and text that is not JSON.
        for (String bad : new String[] {
                "{\"displayAspect\":\"21:9\",\"language\":\"ru\",\"resolution\":0,\"touchControls\":0,\"swapButtons\":false}",
                "{\"displayAspect\":\"4:3\",\"language\":\"ru\",\"resolution\":3,\"touchControls\":0,\"swapButtons\":false}",
                "{\"displayAspect\":\"4:3\",\"language\":\"ru\",\"resolution\":0,\"touchControls\":0}",
                "{\"displayAspect\":\"4:3\",\"language\":\"ru\",\"resolution\":0,\"touchControls\":0,\"swapButtons\":false,\"pad\":\"" + "x".repeat(2048) + "\"}",
                "not json"}) {
            // The input itself is the assertion message, so a failure names the input that was
            // accepted.
            assertEquals(bad, false, bridge("saveSettings", bad));
        }
        // The preferences still hold the first saved values, so the refused calls wrote nothing.
        assertEquals("16:9", preferences.getString("displayAspect", null));
        assertEquals(2, preferences.getInt("resolution", -1));
    }

    @Test public void playAndControlsOpenTheirScreens() throws Exception {
        open();
        // Without an attached disc, play starts nothing, while the controls screen opens
        // regardless.
        bridge("play");
        assertNull(started());
        bridge("openControls");
        assertEquals(ControlMappingActivity.class.getName(), started());
        TestDisc.attach();
        controller.pause().resume();
        TestViews.until(() -> state().optBoolean("ready"));
        bridge("play");
        assertEquals(GameActivity.class.getName(), started());
    }

    @Test public void backAsksThePageFirstAndGamepadKeysReachIt() throws Exception {
        open();
        // Back is first offered to the page, and the JavaScript result decides: "true" means the
        // page handled it and the activity stays open.
        launcher.onBackPressed();
        assertEquals("window.handleBack&&window.handleBack()", page.getLastEvaluatedJavascript());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(launcher.isFinishing());
        // Gamepad A activates the page's selection, while B and a repeated Start both go through
        // the same back handler.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals("window.activateGamepadSelection&&window.activateGamepadSelection()", page.getLastEvaluatedJavascript());
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertEquals("window.handleBack&&window.handleBack()", page.getLastEvaluatedJavascript());
        launcher.dispatchKeyEvent(KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START), 0, 1));
        assertEquals("window.handleBack&&window.handleBack()", page.getLastEvaluatedJavascript());
        // Answering "false" to the pending back call lets the activity finish.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(launcher.isFinishing());
    }

    /** A WebView that cannot be created, as on a phone without Android System WebView. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        /**
         * Throwing here makes the activity's WebView setup fail when it sets the background
         * colour.
         */
        @Implementation protected void setBackgroundColor(int color) { throw new IllegalStateException("no WebView"); }
    }

    /**
     * The shadow applies only to this test, which then clicks the plain screen's button that opens
     * LauncherActivity.
     */
    @Config(shadows = MissingWebView.class)
    @Test public void withoutWebViewAPlainScreenLeadsToTheStandardMenu() {
        Activity fallback = Robolectric.buildActivity(BeachLauncherActivity.class).setup().get();
        TestViews.withText(fallback, Button.class, "Открыть стандартное меню").performClick();
        assertEquals(LauncherActivity.class.getName(), shadowOf(fallback).getNextStartedActivity().getComponent().getClassName());
    }
}
