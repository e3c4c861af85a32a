/*
 * Robolectric tests of GameActivity with its engine running, watched through log lines under the
 * "SDL" tag and through static native methods called by reflection. start() tears down any earlier
 * screen, attaches the disc, clears the log, builds a new activity and waits for the "engine:
 * start" line, so every test calls it before using game or pad. engine() and running() drive the
 * main looper while they wait, and at() and corner() compute where to touch. close() destroys
 * every built controller after each test.
 */
package org.nortevik.port;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("controls", Context.MODE_PRIVATE);
    /**
     * Holds every controller built, so close() can tear down each screen; start() empties it only
     * after closing them.
     */
    private final List<ActivityController<GameActivity>> games = new ArrayList<>();
    private GameActivity game;
    private TouchControlsView pad;

    /** Closes any game screen, opens one on the picked stand-in disc and waits for its engine. */
    private String start() throws Exception {
        close();
        games.clear();
        TestDisc.attach();
        // Reset so that engine() cannot match lines logged by an earlier screen.
        ShadowLog.reset();
        games.add(Robolectric.buildActivity(GameActivity.class).setup());
        game = games.get(games.size() - 1).get();
        // The touch overlay is the first TouchControlsView among the activity's views.
        pad = TestViews.all(game, TouchControlsView.class).get(0);
        return engine("engine: start");
    }

    @After public void close() {
        for (ActivityController<GameActivity> controller : games) controller.pause().stop().destroy();
    }

    /** Runs the main looper until the engine logs a line with this start, and returns the newest one. */
    private static String engine(String prefix) throws InterruptedException {
        // Polls for up to 10 seconds, idling the main looper on each pass so that work posted to
        // it runs. It scans newest first, so the latest matching line is returned.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> items = new ArrayList<>(ShadowLog.getLogsForTag("SDL"));
            for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).msg.startsWith(prefix)) return items.get(i).msg;
        }
        throw new AssertionError("the engine never logged " + prefix + ": " + ShadowLog.getLogsForTag("SDL"));
    }

    /**
     * Static methods only: invoke gets a null receiver, and the first method with the name is used
     * regardless of its parameters.
     */
    private static Object natively(String name, Object... arguments) throws Exception {
        for (Method method : GameActivity.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) { method.setAccessible(true); return method.invoke(null, arguments); }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Samples the presented-frame counter twice, 120 ms apart; an unchanged count means the engine
     * is paused.
     */
    private static boolean running() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        long frames = (long) natively("nativePresentedFrames");
        Thread.sleep(120);
        return (long) natively("nativePresentedFrames") != frames;
    }

    private float[] at(String id) {
        // A fresh model, loaded from the "touch-layout" preferences and sized like the overlay,
        // gives each control's centre as saved, independent of the view's own state.
        TouchControlsModel model = new TouchControlsModel();
        model.setPositions(TouchLayoutStore.load(game.getSharedPreferences("touch-layout", Context.MODE_PRIVATE)));
        model.resize(pad.getWidth(), pad.getHeight());
        TouchControlsModel.Control control = model.control(id);
        return new float[] {control.x, control.y};
    }

    private boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private boolean tap(float x, float y) {
        // The non-short-circuit | sends the up event even when the down event was not consumed,
        // and reports whether either was.
        return touch(MotionEvent.ACTION_DOWN, x, y) | touch(MotionEvent.ACTION_UP, x, y);
    }

    /** The centre of the pencil (0) or gear (1) button that TouchControlsView draws. */
    private float[] corner(int which) {
        // For a 1000 × 600 overlay, unit is 600 and button is max(40, 31.2) = 40. So the pencil
        // sits at x 500 + 66 = 566, the gear at 566 + 40 + 7.2 = 613.2, and both at y 7.2 + 20 =
        // 27.2.
        float unit = Math.min(pad.getWidth(), pad.getHeight()), button = Math.max(40f, unit * 0.052f);
        return new float[] {pad.getWidth() * 0.5f + unit * 0.11f + which * (button + unit * 0.012f), unit * 0.012f + button / 2};
    }

    private void key(int code) {
        // Idled first so that anything posted by earlier steps runs before the key arrives.
        shadowOf(Looper.getMainLooper()).idle();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * The FPS label is the first TextView among the activity's views.
     */
    private TextView fps() { return TestViews.all(game, TextView.class).get(0); }

    private static AlertDialog menu() {
        // A dismissed dialog stays the latest one, so it counts only while it is showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test public void startMountsTheDiscAndPassesTheSettings() throws Exception {
        // The saved resolution 2 appears in the engine's start line as resolution=3.
        preferences.edit().putString("language", "en").putString("displayAspect", "16:9").putInt("resolution", 2).commit();
        Display display = RuntimeEnvironment.getApplication().getSystemService(android.view.WindowManager.class).getDefaultDisplay();
        Display.Mode current = display.getMode();
        int width = current.getPhysicalWidth(), height = current.getPhysicalHeight();
        // Offered a 90 Hz mode, a 59.94 Hz mode of the same size and a 60 Hz mode of double size,
        // the window must ask for mode 2 with a 60 Hz refresh rate.
        ShadowDisplayManager.setSupportedModes(display.getDisplayId(), new Display.Mode(1, width, height, 90f),
                new Display.Mode(2, width, height, 59.94f), new Display.Mode(3, width * 2, height * 2, 60f));
        String line = start();
        assertTrue(line, line.matches("engine: start xbe=.*/files/iso-disc/default.xbe vsync=1 display=16:9 language=en resolution=3"));
        assertEquals("engine: gamepad bindings 1,2,3,4,5,17,7,8,9,10,11,12,13,14,15,16", engine("engine: gamepad bindings"));
        // The mount line must report 24 files and end in ok. The frame counter must also move and
        // the FPS label show a rate.
        assertTrue(engine("engine: mount").endsWith("with 24 files: ok"));
        assertEquals(2, game.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(60f, game.getWindow().getAttributes().preferredRefreshRate, 0f);
        assertTrue(running());
        assertTrue(fps().getText().toString().endsWith(" FPS"));
    }

    @Test public void aDiscThatNoLongerOpensClosesTheScreen() {
        // Built without TestDisc.attach(), the screen finishes at once with an "ISO: " toast and
        // never adds the touch overlay.
        GameActivity closed = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(closed.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ISO: "));
        assertTrue(TestViews.all(closed, TouchControlsView.class).isEmpty());
    }

    @Test public void touchesReachTheEngineWithTheTouchBindings() throws Exception {
        // Touch A is bound to code 12, so pressing it logs analog=8, the value
        // ControlBindings.analog(12) gives. Sliding onto B switches to B's bit 2, and lifting
        // clears both.
        ControlPreferences.save(preferences, false, ControlBindings.slot("a"), 12);
        start();
        float[] a = at("a"), b = at("b");
        assertTrue(touch(MotionEvent.ACTION_DOWN, a[0], a[1]));
        assertEquals("engine: touch digital=0 analog=8 left=0.00,0.00 right=0.00,0.00", engine("engine: touch"));
        touch(MotionEvent.ACTION_MOVE, b[0], b[1]);
        assertEquals("engine: touch digital=0 analog=2 left=0.00,0.00 right=0.00,0.00", engine("engine: touch"));
        touch(MotionEvent.ACTION_UP, b[0], b[1]);
        assertEquals("engine: touch digital=0 analog=0 left=0.00,0.00 right=0.00,0.00", engine("engine: touch"));
        // The menu control opens the game menu dialog, and the gear corner opens
        // GameSettingsActivity for a result.
        float[] menu = at("menu");
        tap(menu[0], menu[1]);
        assertTrue(menu() != null);
        menu().dismiss();
        float[] gear = corner(1);
        tap(gear[0], gear[1]);
        Intent settings = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(GameSettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test public void aConnectedGamepadHidesTheOverlayInAutoMode() throws Exception {
        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        // With a gamepad connected and no touchControls saved, the overlay is hidden and touches
        // are not consumed. Saving touchControls 1 keeps it shown.
        shadowOf(input).addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        start();
        float[] a = at("a");
        assertFalse(touch(MotionEvent.ACTION_DOWN, a[0], a[1]));
        preferences.edit().putInt("touchControls", 1).commit();
        start();
        assertTrue(touch(MotionEvent.ACTION_DOWN, a[0], a[1]));
    }

    @Test public void layoutEditingPausesAndKeepsSavedPositionsForTheNextScreen() throws Exception {
        start();
        float[] pencil = corner(0), a = at("a");
        // The pencil enters layout editing, which pauses the engine and hides the FPS label.
        tap(pencil[0], pencil[1]);
        assertTrue(pad.isEditing());
        assertFalse(running());
        assertEquals(View.GONE, fps().getVisibility());
        touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
        // Dragging A far off-screen and confirming with Start saves a position kept inside the
        // overlay, above and to the left of where it was.
        touch(MotionEvent.ACTION_MOVE, -500, -500);
        key(KeyEvent.KEYCODE_BUTTON_START);
        assertFalse(pad.isEditing());
        assertTrue(running());
        float[] moved = at("a");
        assertTrue(moved[0] > 0 && moved[0] < a[0] && moved[1] > 0 && moved[1] < a[1]);

        tap(pencil[0], pencil[1]);
        touch(MotionEvent.ACTION_DOWN, moved[0], moved[1]);
        // A second drag ended with Back is discarded, leaving the saved position.
        touch(MotionEvent.ACTION_MOVE, 5000, 5000);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(pad.isEditing());
        assertEquals(moved[0], at("a")[0], 0.01f);

        // A new screen loads the saved layout, so touching the moved spot presses A again
        // (analog=1).
        start();
        assertTrue(touch(MotionEvent.ACTION_DOWN, moved[0], moved[1]));
        assertEquals("engine: touch digital=0 analog=1 left=0.00,0.00 right=0.00,0.00", engine("engine: touch"));
    }

    @Test public void gamepadKeysOpenTheMenuOrReachTheEngine() throws Exception {
        start();
        key(KeyEvent.KEYCODE_BUTTON_A);
        // Pressing logs analog=1 and releasing logs analog=0, so the press is the second-to-last
        // SDL line.
        assertEquals("engine: gamepad digital=0 analog=1", ShadowLog.getLogsForTag("SDL").get(ShadowLog.getLogsForTag("SDL").size() - 2).msg);
        assertEquals("engine: gamepad digital=0 analog=0", engine("engine: gamepad digital"));
        // Select opens the game menu, and so does Back.
        key(KeyEvent.KEYCODE_BUTTON_SELECT);
        assertTrue(menu() != null);
        menu().dismiss();
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(menu() != null);
    }

    @Test public void theGameMenuPausesTheEngineAndReturnsToTheApp() throws Exception {
        start();
        key(KeyEvent.KEYCODE_BACK);
        // The frame counter stops while the menu shows. Item 0 resumes, item 2 starts layout
        // editing, item 1 opens settings and item 3 ends the game.
        assertFalse(running());
        shadowOf(menu()).clickOnItem(0);
        assertTrue(running());
        key(KeyEvent.KEYCODE_BACK);
        shadowOf(menu()).clickOnItem(2);
        assertTrue(pad.isEditing());
        pad.cancelEditing();
        key(KeyEvent.KEYCODE_BACK);
        shadowOf(menu()).clickOnItem(1);
        assertEquals(GameSettingsActivity.class.getName(), shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The result is delivered between pause and resume, the order it has when an activity
        // returns from another.
        games.get(0).pause();
        shadowOf(game).receiveResult(new Intent(game, GameSettingsActivity.class), android.app.Activity.RESULT_CANCELED, null);
        games.get(0).resume();
        key(KeyEvent.KEYCODE_BACK);
        shadowOf(menu()).clickOnItem(3);
        // Quitting logs the engine's end and finishes the screen, and after destroy the process is
        // killed.
        assertTrue(engine("engine: end").startsWith("engine: end after"));
        TestViews.until(game::isFinishing);
        games.remove(0).pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test public void settingsComeBackAppliedAndCanOpenTheEditor() throws Exception {
        start();
        float[] gear = corner(1);
        tap(gear[0], gear[1]);
        Intent settings = shadowOf(game).getNextStartedActivityForResult().intent;
        // The settings intent carries activeResolution 0 here, as no resolution change has been
        // applied on this screen.
        assertEquals(0, settings.getIntExtra("activeResolution", -1));
        int[] pad = ControlBindings.defaults(true), touch = ControlBindings.defaults(false);
        touch[ControlBindings.slot("a")] = 16;
        games.get(0).pause();
        // The returned extras are resolution 2, aspect 4:3, English, touchControls 2, the swapped
        // pad table, touch A on 16, and a request to open the editor.
        shadowOf(game).receiveResult(settings, android.app.Activity.RESULT_OK, new Intent().putExtra("resolution", 2)
                .putExtra("aspect", "4:3").putExtra("language", "en").putExtra("touchControls", 2)
                .putExtra("padBindings", pad).putExtra("touchBindings", touch).putExtra("editLayout", true));
        games.get(0).resume();
        // Resolution 2 again reaches the engine as 3, and 4:3 as aspect=1. The pad table arrives
        // with slots 8 to 11 swapped.
        assertEquals("engine: display resolution=3 aspect=1", engine("engine: display"));
        assertEquals("engine: gamepad bindings 1,2,3,4,5,17,7,8,10,9,12,11,13,14,15,16", engine("engine: gamepad bindings"));
        TestViews.until(this.pad::isEditing);
        this.pad.cancelEditing();
        float[] a = at("a");
        // touchControls 2 hides the overlay even without a gamepad, so the touch is not consumed.
        assertFalse(touch(MotionEvent.ACTION_DOWN, a[0], a[1]));
    }

    @Test public void theFpsLabelShowsTheRateAndAFailedResolutionIsKept() throws Exception {
        start();
        // Real time lets the engine present frames, and then virtual looper time lets the label
        // update. The rate must have two digits, 10 to 99.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView fps = fps();
        assertTrue(fps.getText().toString(), fps.getText().toString().matches("[1-9][0-9] FPS"));
        // Resolution 2 is accepted and 7 is not, so a toast reports the failure and the next
        // settings intent still shows active resolution 1.
        natively("nativeDisplaySettings", 2, 1);
        natively("nativeDisplaySettings", 7, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Не удалось изменить разрешение. Сохранено прежнее разрешение.", ShadowToast.getTextOfLatestToast());
        float[] gear = corner(1);
        tap(gear[0], gear[1]);
        assertEquals(1, shadowOf(game).getNextStartedActivityForResult().intent.getIntExtra("activeResolution", -1));
    }
}
