/*
 * Shows the launcher page from app assets in a WebView with file, content and network access
 * turned off, and exposes a JavaScript bridge the page uses to read state, save settings, open the
 * controls screen, start the game and pick a disc image. The native side keeps the status fields
 * and pushes a full JSON snapshot into the page after it loads and after each change. Background
 * threads check whether the selected ISO opens (on resume) or attach a newly picked one with
 * progress updates, then apply results on the UI thread. A generation counter discards stale check
 * results. If creating or configuring the WebView throws, a plain view layout with a button to
 * LauncherActivity is shown instead.
 */
package org.nortevik.port;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/** WebView-based launcher screen; falls back to plain views when the WebView cannot be created. */
public final class BeachLauncherActivity extends Activity {
    /**
     * Only a finished load of exactly this URL sets pageLoaded, so no other load can start state
     * pushes.
     */
    private static final String PAGE = "file:///android_asset/launcher/index.html";

    /**
     * Incremented by each refresh, each import start and onDestroy; a check thread applies its
     * result only if the value still equals the one it took, so an older check finishing late
     * cannot overwrite newer state.
     */
    private final AtomicInteger refreshGeneration = new AtomicInteger();
    private SharedPreferences preferences;
    private WebView web;
    /**
     * Guards pushState, back handling and gamepad keys so nothing calls into the page before it
     * exists.
     */
    private boolean pageLoaded;
    private boolean destroyed;
    /**
     * The volatile fields are read by bridge methods off the UI thread; ready reflects whether the
     * ISO opened on the last check, and play does nothing while it is false.
     */
    private volatile boolean ready;
    /**
     * True from a successful picker persist until the attach thread posts its result; meanwhile
     * saving, playing, new imports, the controls screen, refresh and back are all refused.
     */
    private volatile boolean importing;
    /**
     * Values written in this class are "checking", "ready", "missing", "error" and "busy".
     */
    private volatile String statusKind = "checking";
    private volatile String message = "";
    /**
     * -1 means no progress to show; during an import it runs from 0 to 100.
     */
    private volatile int progress = -1;
    /**
     * Orientation requested before an import, restored when the import finishes.
     */
    private int importOrientation;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferences = getSharedPreferences("controls", Context.MODE_PRIVATE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(Color.rgb(32, 7, 8));
        immersive();
        // Any RuntimeException while creating or setting up the WebView switches to the plain
        // fallback screen.
        try {
            web = new WebView(this);
            web.setBackgroundColor(Color.rgb(32, 7, 8));
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setBlockNetworkLoads(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSupportZoom(false);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            // Bridge methods are called on a WebView thread, so anything touching views or
            // starting activities is posted with runOnUiThread.
            web.addJavascriptInterface(new LauncherBridge(), "AndroidLauncher");
            web.setWebViewClient(new WebViewClient() {
                // Returning true from both overloads cancels every navigation the page attempts;
                // the String overload serves older platform versions.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
                @Override public void onPageFinished(WebView view, String url) {
                    if (PAGE.equals(url)) {
                        pageLoaded = true;
                        // Delivers the first snapshot; earlier pushState calls return early
                        // because pageLoaded was still false.
                        pushState();
                    }
                }
            });
            setContentView(web);
            web.loadUrl(PAGE);
        } catch (RuntimeException ignored) {
            showFallback();
        }
    }

    private void showFallback() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels, e.g. density 2.0 gives (int)(24 * 2.0) = 48.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this); title.setText("Dead or Alive 3"); title.setTextSize(24); root.addView(title);
        TextView body = new TextView(this); body.setText(text("Обновите Android System WebView для нового оформления. Все настройки доступны в стандартном меню.", "Update Android System WebView for the new interface. All settings are available in the standard menu.")); root.addView(body);
        Button legacy = new Button(this);
        legacy.setText(text("Открыть стандартное меню", "Open standard menu"));
        legacy.setOnClickListener(v -> startActivity(new Intent(this, LauncherActivity.class)));
        root.addView(legacy);
        setContentView(root);
    }

    private final class LauncherBridge {
        @JavascriptInterface public String getState() { return state().toString(); }

        @JavascriptInterface
        public boolean saveSettings(String json) {
            // A missing key or wrong type below throws from getString, getInt or getBoolean and
            // ends in the catch, returning false, so nothing is written unless all five fields
            // parse.
            if (importing || json == null || json.length() > 2048) return false;
            try {
                JSONObject object = new JSONObject(json);
                String aspect = object.getString("displayAspect");
                String language = object.getString("language");
                int resolution = object.getInt("resolution");
                int controls = object.getInt("touchControls");
                boolean swapButtons = object.getBoolean("swapButtons");
                // Validation runs before any write, so a bad value leaves all stored settings
                // unchanged.
                if (!BeachSettings.valid(aspect, language, resolution, controls)) return false;
                // commit() writes synchronously, so the page receives whether storage succeeded,
                // and the new state is pushed only on success.
                boolean saved = preferences.edit()
                        .putString("displayAspect", aspect)
                        .putString("language", language)
                        .putInt("resolution", resolution)
                        .putInt("touchControls", controls)
                        .putBoolean("swapButtons", swapButtons)
                        .commit();
                if (saved) runOnUiThread(BeachLauncherActivity.this::pushState);
                return saved;
            } catch (Exception ignored) {
                return false;
            }
        }

        @JavascriptInterface public void openControls() {
            runOnUiThread(() -> {
                // importing is read when the posted task runs, not when the page called.
                if (!importing) startActivity(new Intent(BeachLauncherActivity.this, ControlMappingActivity.class));
            });
        }

        @JavascriptInterface public void play() {
            runOnUiThread(() -> {
                if (importing || !ready) return;
                try {
                    startActivity(new Intent(BeachLauncherActivity.this, GameActivity.class));
                } catch (RuntimeException exception) {
                    fail(text("Не удалось запустить игру: ", "Could not start the game: ") + exception.getMessage());
                }
            });
        }

        @JavascriptInterface public void importDisc() {
            runOnUiThread(() -> {
                if (importing) return;
                // Request code 1 is the one onActivityResult accepts.
                Intent intent = IsoPicker.intent();
                try { startActivityForResult(intent, 1); }
                catch (ActivityNotFoundException exception) {
                    fail(text("Не найден системный выбор файлов. Включите приложение «Файлы».", "System file picker unavailable. Enable the Files application."));
                }
            });
        }
    }

    /**
     * A JSONException from put leaves the fields added so far and returns the partial object.
     */
    private JSONObject state() {
        JSONObject object = new JSONObject();
        try {
            object.put("language", english() ? "en" : "ru");
            object.put("displayAspect", LauncherActivity.savedAspect(preferences));
            // Stored values are clamped to 0..2, so 5 is reported as 2 and -1 as 0.
            object.put("resolution", Math.max(0, Math.min(2, preferences.getInt("resolution", 0))));
            object.put("touchControls", Math.max(0, Math.min(2, preferences.getInt("touchControls", 0))));
            object.put("swapButtons", preferences.getBoolean("swapButtons", false));
            object.put("ready", ready);
            object.put("busy", importing);
            object.put("statusKind", statusKind);
            object.put("message", message);
            object.put("progress", progress);
        } catch (Exception ignored) {}
        return object;
    }

    private void pushState() {
        if (destroyed || !pageLoaded || web == null) return;
        // JSONObject.toString() yields a literal that is also valid JavaScript, passed straight in
        // as the argument; the && guard skips the call if the page defines no receiver.
        web.evaluateJavascript("window.receiveNativeState&&window.receiveNativeState(" + state() + ");", null);
    }

    private void fail(String value) { message = value; statusKind = "error"; pushState(); }
    /**
     * Russian is assumed when no language is stored.
     */
    private boolean english() { return "en".equals(preferences.getString("language", "ru")); }
    private String text(String ru, String en) { return english() ? en : ru; }

    private void immersive() {
        // Reapplied on focus gain and on resume, so the bars are hidden again after the system
        // shows them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) immersive(); }
    /**
     * Refresh is skipped during an import, whose own thread posts the final state.
     */
    @Override protected void onResume() { super.onResume(); immersive(); if (preferences != null && !importing) refresh(); }

    private void refresh() {
        int generation = refreshGeneration.incrementAndGet();
        new Thread(() -> {
            // Runs on a new thread. Not selected leaves ok false and failure empty, giving
            // "missing"; an open that throws "x" gives "error" with message "ISO unavailable: x";
            // a successful open gives "ready".
            boolean attached = IsoSource.selected(this);
            boolean ok = false;
            String failure = "";
            if (attached) {
                try { IsoSource.Opened opened = IsoSource.open(this); ok = true; if (opened != null) opened.close(); }
                catch (Exception exception) { failure = text("ISO недоступен: ", "ISO unavailable: ") + exception.getMessage(); }
            }
            boolean finalOk = ok; String finalFailure = failure;
            runOnUiThread(() -> {
                // Dropped if the activity is gone, an import started, or a newer refresh or import
                // bumped the generation.
                if (destroyed || importing || generation != refreshGeneration.get()) return;
                ready = finalOk;
                statusKind = ready ? "ready" : (finalFailure.isEmpty() ? "missing" : "error");
                message = finalFailure;
                progress = -1;
                pushState();
            });
        }, "doaxbv-launcher-check").start();
    }

    @Override public void onBackPressed() {
        // Back is refused while an import runs.
        if (importing) { Toast.makeText(this, text("Дождитесь завершения проверки ISO", "Wait for ISO verification to finish"), Toast.LENGTH_SHORT).show(); return; }
        // The page's return arrives as JSON text; only "true" keeps the activity open, so a
        // missing handleBack (result "null") or false finishes it.
        if (pageLoaded && web != null) web.evaluateJavascript("window.handleBack&&window.handleBack()", value -> { if (!"true".equals(value)) finish(); });
        else super.onBackPressed();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (pageLoaded && web != null) {
            // B acts as back; A and Start trigger the page's gamepad selection once per press, and
            // key repeats are still consumed.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_B) { onBackPressed(); return true; }
            if (keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_START) {
                if (event.getRepeatCount() == 0) web.evaluateJavascript("window.activateGamepadSelection&&window.activateGamepadSelection()", null);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onDestroy() {
        destroyed = true;
        // Invalidates any pending refresh result.
        refreshGeneration.incrementAndGet();
        pageLoaded = false;
        if (web != null) {
            // Removed before destroy, so the bridge is no longer exposed to the page.
            web.removeJavascriptInterface("AndroidLauncher");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arriving during an import are ignored.
        if (requestCode != 1 || resultCode != Activity.RESULT_OK || data == null || importing) return;
        Uri source = data.getData();
        if (source == null) return;
        // The selection is persisted before the import state is set, so a failure only reports the
        // exception message.
        try { IsoPicker.persist(this, data); }
        catch (Exception exception) { fail(exception.getMessage()); return; }
        importing = true;
        // Cancels the result of any refresh still running.
        refreshGeneration.incrementAndGet();
        progress = 0;
        statusKind = "busy";
        message = text("Проверка ISO без копирования файлов…", "Checking ISO without copying files…");
        pushState();
        importOrientation = getRequestedOrientation();
        // The orientation is locked and the screen kept on until the thread's result is applied.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Thread(() -> {
            boolean ok;
            String outcome;
            try {
                IsoPicker.requireGameStopped(this);
                IsoSource.attach(this, source, (copied, total) -> runOnUiThread(() -> {
                    // Integer percent, capped at 100: 300 MiB copied of 600 MiB gives 50 and
                    // "Verified 300 / 600 MiB", both sizes floored by whole-MiB division.
                    progress = (int) Math.min(100L, copied * 100L / total);
                    message = text("Проверено ", "Verified ") + (copied / MiB) + " / " + (total / MiB)
                            + text(" МБ · Файлы не копируются", " MiB · No files copied");
                    pushState();
                }));
                ok = true;
                outcome = text("ISO подключён · Чтение напрямую", "ISO connected · Direct reading");
            } catch (Exception exception) {
                ok = false;
                outcome = text("Не удалось подключить ISO: ", "Could not connect ISO: ") + exception.getMessage();
            }
            // Readiness only depends on whether the ISO can be opened; close failures are ignored.
            boolean readable = true;
            // ready comes from this fresh open, not from whether attach succeeded, so statusKind
            // "error" can coexist with ready true.
            try {
                IsoSource.Opened opened = IsoSource.open(this);
                if (opened != null) {
                    try { opened.close(); } catch (Exception ignored) {}
                }
            }
            catch (Exception exception) { readable = false; }
            boolean finalReadable = readable; boolean finalOk = ok; String finalOutcome = outcome;
            runOnUiThread(() -> {
                importing = false;
                ready = finalReadable;
                progress = -1;
                statusKind = finalOk ? "ready" : "error";
                message = finalOutcome;
                // The status fields are reset regardless; the window flag, orientation and page
                // push are skipped once destroyed.
                if (!destroyed) { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); setRequestedOrientation(importOrientation); pushState(); }
            });
        }, "doa3-iso-verify").start();
    }

    /**
     * Bytes per mebibyte, for the progress text.
     */
    private static final long MiB = 1024L * 1024L;
}
