/*
 * Stand-in for SDL3's Android activity (org.libsdl.app.SDLActivity), which is not served by any
 * registry. It holds only the members GameActivity uses and does SDL's part of them: it loads the
 * libraries, gives the activity a layout, runs the engine's SDL_main on its own thread once the
 * activity is resumed, pauses and resumes that thread with the activity, hands gamepad keys to
 * the native side and finishes the activity when SDL_main returns. Its native half is
 * stubs/native/SDL3.c.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Loads the libraries in onCreate, starts SDL_main on one thread at the first onResume, pauses and
 * resumes it with the activity, and quits and joins it in onDestroy.
 */
public class SDLActivity extends Activity {
    /** Set when a library of getLibraries() could not be loaded; nothing is started then. */
    protected static boolean mBrokenLibraries;
    protected static RelativeLayout mLayout;
    private static Thread mainThread;

    /** The libraries to load, in order; the last one holds SDL_main. */
    protected String[] getLibraries() { return new String[] {"SDL3", "main"}; }

    protected String[] getArguments() { return new String[0]; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        try {
            for (String library : getLibraries()) System.loadLibrary(library);
        } catch (UnsatisfiedLinkError | SecurityException e) {
            mBrokenLibraries = true;
            // A failed load only stops setup here; SDL's own activity also shows an error dialog
            // and finishes.
            return;
        }
        // Left empty here, where SDL adds its SDLSurface.
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
    }

    @Override protected void onResume() {
        super.onResume();
        if (mBrokenLibraries || isFinishing()) return;
        if (mainThread != null) { resumeNativeThread(); return; }
        String[] libraries = getLibraries();
        String library = System.mapLibraryName(libraries[libraries.length - 1]);
        String[] arguments = getArguments();
        nativeReset();
        mainThread = new Thread(() -> {
            nativeRunMain(library, "SDL_main", arguments);
            runOnUiThread(() -> { if (!isFinishing()) finish(); });
        }, "SDLThread");
        mainThread.start();
    }

    @Override protected void onPause() {
        if (!mBrokenLibraries) pauseNativeThread();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (mainThread != null) {
            nativeQuit();
            try { mainThread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            mainThread = null;
        }
        super.onDestroy();
    }

    public static void pauseNativeThread() { nativePause(); }

    public static void resumeNativeThread() { nativeResume(); }

    /** Gamepad buttons and D-pad keys go to the engine, as SDL's controller manager does. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (!mBrokenLibraries && (KeyEvent.isGamepadButton(code)
                || (code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_RIGHT))) {
            if (event.getRepeatCount() == 0) nativeKey(code, event.getAction() == KeyEvent.ACTION_DOWN);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static native int nativeRunMain(String library, String function, String[] arguments);
    private static native void nativeReset();
    private static native void nativePause();
    private static native void nativeResume();
    private static native void nativeQuit();
    private static native void nativeKey(int keyCode, boolean down);
}
