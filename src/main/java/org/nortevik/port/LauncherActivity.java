/*
 * Builds the launcher screen in code, showing game options loaded from the "controls" preferences
 * and saving them back before leaving the screen or changing language. Choosing an ISO persists
 * access to it, then verifies it on a background thread; during that time the importing flag keeps
 * play, import and language disabled. refresh decides whether the game can start by trying to open
 * the ISO source, and play and status are updated from that result.
 */
package org.nortevik.port;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

public class LauncherActivity extends Activity {
    /**
     * importing is true from the start of ISO verification until the worker posts its result back
     * to the UI thread. english is read only in onCreate, so labels change only after the activity
     * is recreated.
     */
    private SharedPreferences preferences; private Spinner language, resolution, displayAspect, touchControls; private CheckBox swapButtons; private TextView status; private Button play, importButton; private volatile boolean importing; private boolean english;
    /**
     * Builds a path under the app's files directory; no file or directory is created here.
     */
    File disc() { return new File(getFilesDir(), "disc"); }
    private String text(String ru, String en) { return english ? en : ru; }

    /**
     * Only the three known strings are accepted. Anything else, including a missing value, falls
     * back to the older boolean keys. Example: a saved "21:9" with display43 true but
     * aspectCorrected false gives "source".
     */
    static String savedAspect(SharedPreferences preferences) {
        String saved = preferences.getString("displayAspect", null);
        if ("4:3".equals(saved) || "16:9".equals(saved) || "source".equals(saved)) return saved;
        // Fall back to the older aspect preference keys.
        return preferences.getBoolean("aspectCorrected", false) && preferences.getBoolean("display43", false) ? "4:3" : "source";
    }

    /**
     * The spinner gets zero width and weight 1, so it fills whatever space the label leaves in the
     * row.
     */
    private void addChoice(LinearLayout layout, String label, Spinner spinner) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this); title.setText(label); title.setTextSize(16); row.addView(title);
        row.addView(spinner, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); layout.addView(row);
    }

    /**
     * Spinner positions are stored as they are. The values order must match the aspect spinner
     * entries, and reordering the resolution or touch entries would change what stored ints mean.
     * commit writes synchronously and returns false on failure, which callers use to block
     * navigation.
     */
    private boolean saveOptions() {
        String[] values = {"source", "4:3", "16:9"};
        return preferences.edit().putString("displayAspect", values[displayAspect.getSelectedItemPosition()])
                .putString("language", language.getSelectedItemPosition() == 1 ? "en" : "ru")
                .putInt("resolution", resolution.getSelectedItemPosition())
                .putBoolean("swapButtons", swapButtons.isChecked())
                .putInt("touchControls", touchControls.getSelectedItemPosition())
                .commit();
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        preferences = getSharedPreferences("controls", MODE_PRIVATE);
        // Any stored value other than "en" selects Russian.
        english = "en".equals(preferences.getString("language", "ru"));
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        // 20 density-independent pixels converted to pixels; at density 2.0 the padding is 40 px.
        int pad = (int) (20 * getResources().getDisplayMetrics().density); layout.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this); title.setText("Dead or Alive 3"); title.setTextSize(26); layout.addView(title);
        status = new TextView(this); status.setPadding(0, pad, 0, pad); layout.addView(status);

        displayAspect = new Spinner(this);
        displayAspect.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{
                text("Исходные пропорции", "Original proportions"), "4:3", "16:9"}));
        // Inverse of the values array in saveOptions: "4:3" is index 1, "16:9" is index 2, and
        // anything else is 0.
        String aspect = savedAspect(preferences); displayAspect.setSelection("4:3".equals(aspect) ? 1 : "16:9".equals(aspect) ? 2 : 0);
        addChoice(layout, text("Формат", "Aspect ratio"), displayAspect);

        language = new Spinner(this); language.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Русский", "English"}));
        language.setSelection(english ? 1 : 0); addChoice(layout, text("Язык приложения", "App language"), language);

        swapButtons = new CheckBox(this); swapButtons.setText(text("Поменять A/B и X/Y на геймпаде", "Swap A/B and X/Y on the gamepad")); swapButtons.setChecked(preferences.getBoolean("swapButtons", false)); layout.addView(swapButtons);
        TextView touchTitle = new TextView(this); touchTitle.setText(text("Экранные кнопки", "Touch controls")); layout.addView(touchTitle);
        // The stored position is used directly, so it must lie within the three entries.
        touchControls = new Spinner(this); touchControls.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{text("Авто — скрывать при подключённом геймпаде", "Auto — hide when a gamepad is connected"), text("Показывать", "Show"), text("Скрывать", "Hide")})); touchControls.setSelection(preferences.getInt("touchControls", 0)); layout.addView(touchControls);

        TextView resTitle = new TextView(this); resTitle.setText(text("Внутреннее разрешение", "Internal resolution")); layout.addView(resTitle);
        resolution = new Spinner(this); resolution.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"1× — 720 × 480", text("2× — 1440 × 960", "2× — 1440 × 960"), "3× — 2160 × 1440"})); resolution.setSelection(preferences.getInt("resolution", 0)); layout.addView(resolution);

        Button map = new Button(this); map.setText(text("Назначение кнопок", "Button assignments")); layout.addView(map);
        // Options are saved first so the mapping screen reads current values. If the save fails,
        // nothing happens and no message is shown.
        map.setOnClickListener(v -> { if (saveOptions()) startActivity(new Intent(this, ControlMappingActivity.class)); });
        play = new Button(this); play.setText(text("Играть", "Play")); layout.addView(play); play.setOnClickListener(v -> { if (saveOptions()) startActivity(new Intent(this, GameActivity.class)); else status.setText(text("Не удалось сохранить настройки.", "Could not save settings.")); });
        // Request code 1 is the only one onActivityResult handles.
        importButton = new Button(this); importButton.setText(text("Выбрать ISO · Читать напрямую", "Select ISO · Read directly")); layout.addView(importButton); importButton.setOnClickListener(v -> startActivityForResult(IsoPicker.intent(), 1));
        TextView info = new TextView(this); info.setText(text("Формат и язык применяются при запуске игры.\nL1 — Black, R1 — White, L2/R2 — триггеры Xbox.\nЕсли буквы кнопок не совпадают, включите перестановку A/B и X/Y.\nСохранения хранятся в приложении.\nВыберите ISO DOA3 USA. Образ читается напрямую и должен оставаться на устройстве.", "Aspect ratio and language apply when the game starts.\nL1 — Black, R1 — White, L2/R2 — Xbox triggers.\nIf the button labels differ, enable A/B and X/Y swapping.\nSaves are stored in the application.\nSelect your DOA3 USA ISO. It is read directly and must remain available.")); layout.addView(info);
        // refresh needs play and status to exist, so it runs after the whole layout is built.
        ScrollView scroll = new ScrollView(this); scroll.addView(layout); setContentView(scroll); refresh(); play.requestFocus();
        // Spinners report their initial selection once laid out. Comparing with the stored
        // language stops that report from recreating the activity endlessly; only a real change
        // that saves successfully triggers recreate.
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String current = position == 1 ? "en" : "ru";
                if (!current.equals(preferences.getString("language", "ru")) && saveOptions()) recreate();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
    /**
     * Skipped during verification so progress text is not overwritten and play stays disabled.
     */
    @Override protected void onResume() { super.onResume(); if (status != null && !importing) refresh(); }
    private void refresh() {
        // Ready whenever opening the source does not throw.
        boolean ready=false; try { IsoSource.Opened opened=IsoSource.open(this); ready=true; if(opened!=null) opened.close(); } catch(Exception ignored) {}
        play.setEnabled(ready&&!importing); status.setText(ready?text("ISO подключён. Чтение напрямую.", "ISO connected. Reading directly."):text("Выберите ISO DOA3 USA. Сохранения хранятся отдельно.", "Select a DOA3 USA ISO. Saves are stored separately."));
    }
    /**
     * Runs only for request 1 with an OK result and data, and only when no verification is already
     * running. If persist throws, its message is shown and no thread starts. Progress arrives on
     * the worker thread and is posted to the UI in whole MiB; for example, 5,242,880 bytes shows
     * as 5. The final post clears importing before calling refresh, then replaces refresh's status
     * text with the result message.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if(request==1&&result==RESULT_OK&&data!=null&&!importing){ final Uri uri=data.getData(); if(uri==null)return; try{IsoPicker.persist(this,data);}catch(Exception e){status.setText(e.getMessage());return;} importing=true; play.setEnabled(false); importButton.setEnabled(false); language.setEnabled(false); status.setText(text("Проверка ISO без копирования…", "Checking ISO without copying…")); new Thread(()->{String message; try{IsoPicker.requireGameStopped(this); IsoSource.attach(this,uri,(done,total)->runOnUiThread(()->status.setText(text("Проверено ", "Verified ")+(done/1048576)+" / "+(total/1048576)+" MiB"))); message=text("ISO подключён · Чтение напрямую", "ISO connected · Direct reading");}catch(Exception e){message=text("Не удалось подключить ISO: ", "Could not connect ISO: ")+e.getMessage();} final String finalMessage=message; runOnUiThread(()->{importing=false; importButton.setEnabled(true); language.setEnabled(true); refresh(); status.setText(finalMessage);});},"doa3-iso-verify").start(); }}
}
