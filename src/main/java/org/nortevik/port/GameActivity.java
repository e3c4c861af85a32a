/*
 * Runs the game inside an SDL activity: it builds launch arguments from the saved "controls"
 * preferences, mounts the disc image through native code, then lays a touch pad view and an FPS
 * label over the game surface. Touch, key and gamepad input are forwarded to native calls, and key
 * events can open an in-game menu or drive the layout editor. The flags activityResumed and
 * settingsOpen, the gameMenu field and the pad's editing state all gate resumeIfReady, so the
 * native thread resumes only when the activity is resumed and no menu, settings screen or editor
 * is active. A single main-thread Handler runs the FPS poll, the menu-request poll and the wait
 * before the layout editor opens after settings.
 */
package org.nortevik.port;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    private TouchControlsView pad;
    private boolean english;
    /**
     * Read by refreshControls: 0 shows touch controls only when no gamepad or joystick is
     * attached, 1 shows them always, and any other value (2 after clamping) hides them.
     */
    private int touchMode;
    /**
     * Index that is clamped to 0..2 when it comes from a settings result (the value read in
     * onCreate is not clamped); native code receives the index plus one.
     */
    private int resolution;
    /**
     * Indexed by physicalSlot; an entry equal to ControlBindings.MENU makes that hardware button
     * open the game menu instead of reaching the game.
     */
    private int[] gamepadBindings;
    private boolean activityResumed;
    private boolean settingsOpen;
    /**
     * Set from a settings result and consumed by the next onResume, which starts the frame wait
     * before the layout editor opens.
     */
    private boolean editAfterSettings;
    private InputManager inputManager;
    private TextView fpsView;
    /**
     * Presented-frame count taken in onResume; the editor opens once the native count moves past
     * it.
     */
    private long editorStartFrame;
    /**
     * Non-null only while the menu dialog exists; the dismiss listener clears it.
     */
    private AlertDialog gameMenu;

    @Override protected String[] getLibraries() { return new String[]{"SDL3", "main"}; }

    /**
     * Example: a stored resolution of 5 clamps to 2 and becomes "--android-resolution=3"; a
     * missing or non-"en" language gives "ru".
     */
    @Override protected String[] getArguments() {
        SharedPreferences preferences = getSharedPreferences("controls", MODE_PRIVATE);
        // The executable path lies inside the directory that onCreate mounts the image onto.
        ArrayList<String> args = new ArrayList<>(Arrays.asList("--xbe", new File(getFilesDir(), "iso-disc/default.xbe").getAbsolutePath(), "--vsync"));
        args.add("--android-display=" + LauncherActivity.savedAspect(preferences));
        args.add("--android-language=" + ("en".equals(preferences.getString("language", "ru")) ? "en" : "ru"));
        int saved = Math.max(0, Math.min(2, preferences.getInt("resolution", 0)));
        args.add("--android-resolution=" + (saved + 1));
        return args.toArray(new String[0]);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With broken libraries setup stops here, leaving pad null; later code checks for that,
        // and onResume skips the menu poll.
        if (mBrokenLibraries) return;
        // The opened source is closed when this block ends, after nativeMountIso has returned.
        try (IsoSource.Opened iso = IsoSource.open(this)) {
            IsoSource.Snapshot snap = iso.snapshot;
            // A false result becomes an IOException so that both failure paths share the
            // toast-and-finish handling below.
            if (!nativeMountIso(iso.descriptor.getFd(), new File(getFilesDir(), "iso-disc").getAbsolutePath(),
                snap.names, snap.offsets, snap.sizes)) throw new IOException("Не удалось открыть ISO для игры");
        } catch (Exception e) {
            Toast.makeText(this, "ISO: " + e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Touch input is passed to native code unchanged; starting an edit pauses the native
        // thread and hides the FPS label, while ending it resumes only if every other gate in
        // resumeIfReady allows it.
        pad = new TouchControlsView(this, new TouchControlsView.Listener() {
            public void input(int digital, int analog, float lx, float ly, float rx, float ry) {
                nativePad(digital, analog, lx, ly, rx, ry);
            }
            public void reset() { nativePadReset(); }
            public void menu() { showGameMenu(); }
            public void settings() { openSettings(); }
            public void editing(boolean active) {
                if (active) pauseNativeThread();
                else resumeIfReady();
                if (fpsView != null) fpsView.setVisibility(active ? View.GONE : View.VISIBLE);
            }
        });
        SharedPreferences prefs = getSharedPreferences("controls", MODE_PRIVATE);
        english = "en".equals(prefs.getString("language", "ru"));
        touchMode = prefs.getInt("touchControls", 0);
        resolution = prefs.getInt("resolution", 0);
        // The true flag loads the set pushed to native code for hardware pads; the false flag
        // loads the set held by the touch view.
        gamepadBindings = ControlPreferences.load(prefs, true);
        nativeSetGamepadBindings(gamepadBindings);
        pad.setBindings(ControlPreferences.load(prefs, false));
        mLayout.addView(pad, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        inputManager = (InputManager)getSystemService(INPUT_SERVICE);
        // Registered with a null handler and removed again in onDestroy.
        if (inputManager != null) inputManager.registerInputDeviceListener(deviceListener, null);
        request60Hz();
        // Must come after pad exists, because refreshControls returns early while pad is null.
        refreshControls();
        // This is 6 dp in pixels; for example, density 2.0 gives 12 px.
        int padding = (int)(6f * getResources().getDisplayMetrics().density);
        fpsView = new TextView(this);
        fpsView.setTextColor(0xffffffff);
        fpsView.setTextSize(12);
        fpsView.setShadowLayer(2, 1, 1, 0xff000000);
        fpsView.setPadding(padding, padding, padding, padding);
        fpsView.setBackgroundColor(0x66000000);
        fpsView.setFocusable(false);
        fpsView.setText("-- FPS");
        RelativeLayout.LayoutParams fps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        fps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        fps.addRule(RelativeLayout.CENTER_HORIZONTAL);
        fps.setMargins(padding, padding, padding, padding);
        mLayout.addView(fpsView, fps);
        // The FPS loop reposts itself every 500 ms until onDestroy removes it and nulls fpsView.
        fpsHandler.post(fpsUpdate);
    }

    /**
     * Checks every 16 ms until the native frame count differs from editorStartFrame, so the editor
     * opens only after a new frame is shown; if paused, or if settings or the menu is open, it
     * stops without reposting.
     */
    private final Runnable editorAfterSettings = new Runnable() {
        @Override public void run() {
            if (!activityResumed || settingsOpen || gameMenu != null || pad == null) return;
            if (nativePresentedFrames() != editorStartFrame) pad.beginEditing();
            else fpsHandler.postDelayed(this, 16);
        }
    };

    /**
     * Reposts itself whatever the result, so onPause and onDestroy have to remove it explicitly.
     */
    private final Runnable menuUpdate = new Runnable() { @Override public void run() {
        if (nativeConsumeMenuRequest()) showGameMenu();
        fpsHandler.postDelayed(this, 32);
    }};

    @Override protected void onResume() {
        super.onResume();
        activityResumed = true;
        refreshControls();
        if (editAfterSettings && pad != null) {
            editAfterSettings = false;
            editorStartFrame = nativePresentedFrames();
            fpsHandler.postDelayed(editorAfterSettings, 16);
        }
        // Removing the callback before posting keeps a single copy of the loop running across
        // repeated resumes.
        if (!mBrokenLibraries) { fpsHandler.removeCallbacks(menuUpdate); fpsHandler.post(menuUpdate); }
    }

    @Override protected void onDestroy() {
        fpsHandler.removeCallbacks(menuUpdate);
        fpsHandler.removeCallbacks(fpsUpdate);
        fpsView = null;
        if (inputManager != null) inputManager.unregisterInputDeviceListener(deviceListener);
        boolean finish = isFinishing();
        super.onDestroy();
        // terminate the whole process once the game is closed
        if (finish) android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ask for the display mode closest to 60 Hz at the panel's current resolution
    private void request60Hz() {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode current = display.getMode();
        Display.Mode best = null;
        // Only modes within 2 Hz of 60 can win. Example: if a panel offers only 90 and 120 Hz,
        // best stays null and only preferredRefreshRate is set.
        float bestDelta = 2f;
        for (Display.Mode mode : display.getSupportedModes()) {
            float delta = Math.abs(mode.getRefreshRate() - 60f);
            // Modes that would change the physical resolution are skipped.
            if (mode.getPhysicalWidth() == current.getPhysicalWidth()
                && mode.getPhysicalHeight() == current.getPhysicalHeight() && delta < bestDelta) {
                best = mode; bestDelta = delta;
            }
        }
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.preferredRefreshRate = 60f;
        if (best != null) attrs.preferredDisplayModeId = best.getModeId();
        getWindow().setAttributes(attrs);
    }

    private void refreshControls() {
        if (pad == null) return;
        boolean external = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null) continue;
            int sources = device.getSources();
            // The full mask is compared because SOURCE_GAMEPAD and SOURCE_JOYSTICK include class
            // bits shared with other devices; a nonzero test would also match devices such as
            // keyboards.
            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) { external = true; break; }
        }
        // Example: with touchMode 0 and a pad attached, visible is false; with touchMode 1 it is
        // true either way.
        boolean visible = touchMode == 1 || (touchMode == 0 && !external);
        pad.setControlsVisible(visible);
    }

    private final InputManager.InputDeviceListener deviceListener = new InputManager.InputDeviceListener() {
        public void onInputDeviceAdded(int id) { refreshControls(); }
        public void onInputDeviceRemoved(int id) { refreshControls(); }
        public void onInputDeviceChanged(int id) { refreshControls(); }
    };

    /**
     * Stops both polls, then cancels any layout edit and clears the pad before the base class
     * pauses.
     */
    @Override protected void onPause() {
        activityResumed = false;
        fpsHandler.removeCallbacks(menuUpdate);
        fpsHandler.removeCallbacks(editorAfterSettings);
        if (pad != null) { pad.cancelEditing(); pad.clear(); }
        super.onPause();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // While editing, Back or Select cancels and Start saves, acting only on the first
        // key-down; the matching key-up and repeats are still consumed, and other mapped pad
        // buttons are swallowed so they don't reach the game.
        if (pad != null && pad.isEditing()) {
            int code = event.getKeyCode();
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_BUTTON_SELECT) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) pad.cancelEditing();
                return true;
            }
            if (code == KeyEvent.KEYCODE_BUTTON_START) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) pad.saveEditing();
                return true;
            }
            if (physicalSlot(code) >= 0) return true;
        }
        // back, or a pad button bound to the menu action, opens the game menu
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) showGameMenu();
            return true;
        }
        // Keys that are not mapped give -1 and fall through to SDL's handling.
        int slot = physicalSlot(event.getKeyCode());
        if (slot >= 0 && gamepadBindings != null && gamepadBindings[slot] == ControlBindings.MENU) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) showGameMenu();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Maps 16 hardware keys to slots 0..15 in a fixed order, so gamepadBindings is read at
     * positions up to 15.
     */
    private static int physicalSlot(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP: return 0;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 1;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 2;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 3;
            case KeyEvent.KEYCODE_BUTTON_START: return 4;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 5;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 6;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return 7;
            case KeyEvent.KEYCODE_BUTTON_A: return 8;
            case KeyEvent.KEYCODE_BUTTON_B: return 9;
            case KeyEvent.KEYCODE_BUTTON_X: return 10;
            case KeyEvent.KEYCODE_BUTTON_Y: return 11;
            case KeyEvent.KEYCODE_BUTTON_L1: return 12;
            case KeyEvent.KEYCODE_BUTTON_R1: return 13;
            case KeyEvent.KEYCODE_BUTTON_L2: return 14;
            case KeyEvent.KEYCODE_BUTTON_R2: return 15;
        }
        return -1;
    }

    @Override public void onBackPressed() {
        // Follows the same rule as the Back key in dispatchKeyEvent.
        if (pad != null && pad.isEditing()) pad.cancelEditing();
        else showGameMenu();
    }

    private void resumeIfReady() {
        if (activityResumed && !settingsOpen && gameMenu == null && (pad == null || !pad.isEditing()))
            resumeNativeThread();
    }

    /**
     * Ignored while finishing, with broken libraries, or when settings are already open; the
     * settings screen opens with the native thread paused.
     */
    private void openSettings() {
        if (isFinishing() || mBrokenLibraries || settingsOpen) return;
        if (pad != null) { pad.cancelEditing(); pad.clear(); }
        settingsOpen = true;
        pauseNativeThread();
        // 731 is the request code that onActivityResult matches.
        try { startActivityForResult(new Intent(this, GameSettingsActivity.class)
            .putExtra("activeResolution", resolution), 731); }
        catch (RuntimeException e) {
            // If the launch throws, the flag is reset and resumption goes through the usual gate.
            settingsOpen = false; resumeIfReady();
            Toast.makeText(this, english ? "Could not open settings" : "Не удалось открыть настройки", Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 731) return;
        // Cleared even when the result is canceled, so the menu and later settings requests work
        // again.
        settingsOpen = false;
        if (resultCode == RESULT_OK && data != null && pad != null) {
            resolution = Math.max(0, Math.min(2, data.getIntExtra("resolution", resolution)));
            String aspect = data.getStringExtra("aspect");
            // "16:9" maps to 2, "4:3" to 1, and anything else, including null, to 0; resolution
            // index 1 is sent as 2.
            nativeDisplaySettings(resolution + 1, "16:9".equals(aspect) ? 2 : "4:3".equals(aspect) ? 1 : 0);
            // A missing language extra gives Russian, because equals on null is false.
            english = "en".equals(data.getStringExtra("language"));
            pad.setLanguage(english);
            touchMode = Math.max(0, Math.min(2, data.getIntExtra("touchControls", touchMode)));
            gamepadBindings = ControlBindings.sanitize(data.getIntArrayExtra("padBindings"));
            nativeSetGamepadBindings(gamepadBindings);
            pad.setBindings(ControlBindings.sanitize(data.getIntArrayExtra("touchBindings")));
            refreshControls();
            // The platform calls onActivityResult before onResume, so onResume sees this flag on
            // return from settings.
            editAfterSettings = data.getBooleanExtra("editLayout", false);
        }
    }

    private void showGameMenu() {
        // The menu is not opened while finishing, with broken libraries, when it is already
        // showing or while settings are open.
        if (isFinishing() || mBrokenLibraries || gameMenu != null || settingsOpen) return;
        if (pad != null) { pad.cancelEditing(); pad.clear(); }
        pauseNativeThread();
        gameMenu = new AlertDialog.Builder(this)
            .setTitle(english ? "Game" : "Игра")
            .setItems(english ? new String[]{"Resume game", "Settings", "Touch control positions", "Return to app menu"}
                : new String[]{"Продолжить игру", "Настройки", "Расположение экранных элементов", "Выйти в меню приложения"}, (dialog, which) -> {
                // Item 0 does nothing here: the dialog is dismissed after this callback, and the
                // dismiss listener resumes the game. Settings and editing set their own paused
                // state first, so that resume stays blocked.
                if (which == 1) openSettings();
                else if (which == 2 && pad != null) pad.beginEditing();
                else if (which == 3) { if (pad != null) pad.clear(); nativeRequestExit(); }
            }).create();
        // A dismissal by any route clears gameMenu and retries the resume gate.
        gameMenu.setOnDismissListener(dialog -> { gameMenu = null; resumeIfReady(); });
        gameMenu.show();
    }

    /**
     * Runs on the main looper and is shared by the FPS, menu and editor runnables.
     */
    private final Handler fpsHandler = new Handler(Looper.getMainLooper());
    private final Runnable fpsUpdate = new Runnable() { @Override public void run() {
        if (fpsView == null) return;
        float fps = nativeGetFps();
        // A non-positive rate shows the placeholder text.
        fpsView.setText(fps > 0f ? String.format(Locale.US, "%.0f FPS", fps) : "-- FPS");
        int failedResolution = nativeConsumeDisplayFailure();
        // Zero means no failure. Example: a value of 2 gives (2 & 3) - 1 = 1, which is passed as
        // activeResolution the next time settings open.
        if (failedResolution != 0) {
            // a resolution change failed; the low bits carry the resolution still in use
            resolution = (failedResolution & 3) - 1;
            Toast.makeText(GameActivity.this, english
                ? "Could not change resolution. Previous resolution retained."
                : "Не удалось изменить разрешение. Сохранено прежнее разрешение.",
                Toast.LENGTH_LONG).show();
        }
        fpsHandler.postDelayed(this, 500);
    }};

    private static native boolean nativeMountIso(int fd, String directory, String[] names, long[] offsets, long[] sizes);
    private static native void nativePad(int digital, int analog, float lx, float ly, float rx, float ry);
    private static native void nativePadReset();
    private static native void nativeSetGamepadBindings(int[] bindings);
    private static native float nativeGetFps();
    private static native void nativeRequestExit();
    private static native boolean nativeConsumeMenuRequest();
    /**
     * Compared by editorAfterSettings against the count stored in onResume.
     */
    private static native long nativePresentedFrames();
    private static native int nativeConsumeDisplayFailure();
    private static native void nativeDisplaySettings(int resolution, int aspect);
}
