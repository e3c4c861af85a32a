/*
 * Builds a full-screen settings screen for a paused game entirely in code. Each option control
 * writes its value to the "controls" preferences at once through save, which reports the result in
 * the footer status line. Spinner rows share one listener pattern guarded by the building flag, so
 * setting up the views does not count as a user edit. Choosing a language rebuilds the whole
 * layout in that language. The resume button, the back key and gamepad B all pack the stored
 * values into a result intent and finish; the positions button does the same but marks the result
 * for layout editing.
 */
package org.nortevik.port;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

public final class GameSettingsActivity extends Activity {
    /**
     * Receives the chosen spinner position, so choice can wire up a row without knowing what that
     * row stores.
     */
    private interface Selection { void changed(int value); }

    private SharedPreferences preferences;
    /**
     * True while build creates views; spinner listeners check it so selection events fired during
     * setup are not saved.
     */
    private boolean building;
    /**
     * Read again from the stored language on every build; text() uses it to pick the Russian or
     * English string.
     */
    private boolean english;
    /**
     * Footer label that save rewrites; it stays null until the first build creates it, which save
     * checks.
     */
    private TextView status;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        preferences = getSharedPreferences("controls", MODE_PRIVATE);
        // A resolution is copied into the stored one only on a fresh start (state null) and only
        // in 0..2, matching the three resolution entries; on recreation the stored, possibly
        // edited value is kept, and a missing extra (-1) or 5 changes nothing.
        int active = getIntent().getIntExtra("activeResolution", -1);
        if (state == null && active >= 0 && active <= 2) preferences.edit().putInt("resolution", active).commit();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        build();
    }

    /**
     * Converts density-independent units to pixels with rounding, e.g. 24 at density 2.0 gives 48.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private String text(String ru, String en) { return english ? en : ru; }
    /**
     * Each call makes a new rounded, bordered drawable, so views never share one background
     * instance.
     */
    private GradientDrawable bg(int fill) {
        GradientDrawable value = new GradientDrawable(); value.setColor(fill); value.setCornerRadius(dp(10));
        value.setStroke(dp(1), 0xFF805146); return value;
    }
    private TextView label(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view;
    }
    private Button button(String value) {
        Button view = new Button(this); view.setText(value); view.setAllCaps(false);
        view.setTextColor(0xFFFFDDBD); view.setBackground(bg(0xFF42252D)); return view;
    }

    /**
     * Creates the whole view tree from scratch and replaces the content view, so it can run again
     * after a language change; building stays true until after setContentView.
     */
    private void build() {
        building = true;
        english = "en".equals(preferences.getString("language", "ru"));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(18), dp(24), dp(16)); root.setBackgroundColor(0xFF211018);
        TextView title = label(text("Настройки во время игры", "In-game settings"), 25, 0xFFFFFFFF); title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        TextView hint = label(text("Игра на паузе. Изменения применятся при возвращении в бой.",
                "Game paused. Changes apply when you return to gameplay."), 13, 0xFFD0ABA0);
        hint.setPadding(0, dp(10), 0, dp(14)); root.addView(hint);
        ScrollView scroll = new ScrollView(this); LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list);
        // Zero height with weight 1 lets the scrolling list fill the space left between the hint
        // and the footer.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The spinner index is stored directly as the resolution value 0..2.
        choice(list, text("Внутреннее разрешение", "Internal resolution"), new String[] {"1× · 720 × 480", "2× · 1440 × 960", "3× · 2160 × 1440"},
                preferences.getInt("resolution", 0), value -> save(preferences.edit().putInt("resolution", value)));
        String savedAspect = LauncherActivity.savedAspect(preferences);
        // Any stored aspect other than "16:9" or "4:3" shows as original proportions, index 0.
        int aspectIndex = "16:9".equals(savedAspect) ? 2 : "4:3".equals(savedAspect) ? 1 : 0;
        // The chosen index maps back to a stored string in the same order: 0 "source", 1 "4:3", 2
        // "16:9".
        choice(list, text("Формат изображения", "Aspect ratio"), new String[] {
                text("Исходные пропорции", "Original proportions"), "4:3", "16:9"
        }, aspectIndex, value -> save(preferences.edit().putString("displayAspect",
                new String[] {"source", "4:3", "16:9"}[value])));
        // Stores the index 0..2 as touchControls: 0 auto, 1 show, 2 hide.
        choice(list, text("Экранные кнопки", "Touch controls"), new String[] {
                text("Авто — скрывать с геймпадом", "Auto — hide with gamepad"),
                text("Показывать", "Show"), text("Скрывать", "Hide")
        }, preferences.getInt("touchControls", 0), value -> save(preferences.edit().putInt("touchControls", value)));
        CheckBox swap = new CheckBox(this); swap.setText(text("Поменять A/B и X/Y на геймпаде", "Swap gamepad A/B and X/Y"));
        swap.setTextColor(0xFFFFF0E5); swap.setChecked(preferences.getBoolean("swapButtons", false));
        list.addView(swap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        // The listener is attached after setChecked, so the initial state is not saved as a
        // change.
        swap.setOnCheckedChangeListener((view, checked) -> save(preferences.edit().putBoolean("swapButtons", checked)));
        // Rebuilds only when the commit succeeds, so the screen redraws in the new language and
        // status is recreated.
        choice(list, text("Язык приложения", "App language"), new String[] {"Русский", "English"},
                english ? 1 : 0, value -> { if (save(preferences.edit().putString("language", value == 1 ? "en" : "ru"))) build(); });
        // Opens the mapping screen on top without finishing this one, passing the inGame extra.
        addButton(list, text("Назначение кнопок экрана и геймпада", "Touch and gamepad button assignments"),
                () -> startActivity(new Intent(this, ControlMappingActivity.class).putExtra("inGame", true)));
        // Finishes with editLayout true so the caller can open position editing.
        addButton(list, text("Расположение экранных элементов", "Touch control positions"), () -> returnToGame(true));

        LinearLayout footer = new LinearLayout(this); footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(0, dp(12), 0, 0);
        status = label(text("Настройки сохраняются автоматически", "Settings save automatically"), 12, 0xFFD0ABA0);
        footer.addView(status, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button resume = button(text("Продолжить игру", "Resume game"));
        resume.setTextColor(0xFF4B1D14); resume.setBackground(bg(0xFFFFC294));
        footer.addView(resume, new LinearLayout.LayoutParams(dp(200), dp(48)));
        resume.setOnClickListener(view -> returnToGame(false));
        root.addView(footer);
        // Hides the system bars again after the content is set, then clears building so later
        // changes are saved.
        setContentView(root); immersive(); building = false;
    }

    /**
     * Puts a label and a spinner side by side, each taking half the row. The preselected index is
     * clamped into range, so 5 with three values shows index 2 and -1 shows 0.
     */
    private void choice(LinearLayout parent, String name, String[] values, int selected, Selection action) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(4), dp(8), dp(4)); row.setBackgroundColor(0xFF2C1820);
        TextView view = label(name, 15, 0xFFFFF0E5);
        row.addView(view, new LinearLayout.LayoutParams(0, dp(56), 1)); view.setGravity(Gravity.CENTER_VERTICAL);
        Spinner spinner = new Spinner(this); spinner.setContentDescription(name);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter); spinner.setSelection(Math.max(0, Math.min(values.length - 1, selected)));
        row.addView(spinner, new LinearLayout.LayoutParams(0, dp(56), 1));
        parent.addView(row);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each row keeps its own last position, starting at selected, so picking the current
            // item again does nothing.
            int last = selected;
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignore callbacks fired while the layout is being built and repeated selections.
                if (!building && position != last) { last = position; action.changed(position); }
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Adds a full-width, 52dp-high button with a 10dp gap above it.
     */
    private void addButton(LinearLayout parent, String name, Runnable action) {
        Button view = button(name); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52)); layout.topMargin = dp(10);
        parent.addView(view, layout); view.setOnClickListener(value -> action.run());
    }

    /**
     * Commits synchronously, so returnToGame reads the new value back, and returns whether the
     * write succeeded.
     */
    private boolean save(SharedPreferences.Editor editor) {
        boolean ok = editor.commit();
        if (status != null) status.setText(ok ? text("Сохранено · Применится при возвращении", "Saved · Applies on return")
                : text("Ошибка сохранения", "Save failed"));
        return ok;
    }

    /**
     * Reads every value back from preferences rather than from the views, so the result holds only
     * what was saved; bindings are loaded with false for touchBindings and true for padBindings.
     */
    private void returnToGame(boolean editLayout) {
        setResult(RESULT_OK, new Intent()
                .putExtra("resolution", preferences.getInt("resolution", 0))
                .putExtra("aspect", LauncherActivity.savedAspect(preferences))
                .putExtra("language", preferences.getString("language", "ru"))
                .putExtra("touchControls", preferences.getInt("touchControls", 0))
                .putExtra("touchBindings", ControlPreferences.load(preferences, false))
                .putExtra("padBindings", ControlPreferences.load(preferences, true))
                .putExtra("editLayout", editLayout));
        finish();
    }
    /**
     * Back returns the same result as the resume button instead of just closing.
     */
    @Override public void onBackPressed() { returnToGame(false); }
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    /**
     * Reapplies the immersive flags each time the window regains focus, since the bars can come
     * back while focus is away.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused); if (focused) immersive();
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Gamepad B closes the screen, gamepad A acts as the D-pad center to activate the focused view.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
            // B is consumed on both down and up but acts only on up, so one press closes the
            // screen once.
            if (event.getAction() == KeyEvent.ACTION_UP) onBackPressed(); return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
            // Keeps the timing, action, repeat count and device data and changes only the key
            // code, so down and up stay paired and the focused view is clicked.
            KeyEvent center = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
                    KeyEvent.KEYCODE_DPAD_CENTER, event.getRepeatCount(), event.getMetaState(),
                    event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource());
            return super.dispatchKeyEvent(center);
        }
        return super.dispatchKeyEvent(event);
    }
}
