/*
 * Builds a full-screen, code-only settings screen where each of sixteen binding slots gets an
 * action picked from a spinner, for either the touch set or the gamepad set. The two tab buttons
 * call select, which reloads that set through ControlPreferences.load and rebuilds every row. Each
 * spinner change is written at once through ControlPreferences.save. The reset button clears the
 * set on show through ControlPreferences.reset. The gamepad flag records which set is on show,
 * drives both save and reset, and survives recreation through the saved instance state.
 */
package org.nortevik.port;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/** Small full-screen remapping screen for touch and gamepad bindings. */
public final class ControlMappingActivity extends Activity {
    private SharedPreferences preferences;
    private Button touchTab;
    private Button padTab;
    private TextView hint;
    private TextView status;
    private LinearLayout rows;
    /**
     * True while the gamepad set is on show; select and onCreate set it, and it chooses the key
     * set that reset clears.
     */
    private boolean gamepad;
    /**
     * Read once in onCreate, so a language change made elsewhere shows only when the screen is
     * recreated.
     */
    private boolean english;

    /**
     * Converts density-independent units to whole pixels; at density 2.0, dp(10) gives 20 and
     * dp(1.25) rounds 2.5 up to 3.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private String text(String ru, String en) { return english ? en : ru; }

    private TextView label(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size); view.setTextColor(color); return view;
    }

    private GradientDrawable background(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill); shape.setCornerRadius(dp(10)); shape.setStroke(dp(1), stroke); return shape;
    }

    private Button button(String value) {
        Button button = new Button(this);
        button.setText(value); button.setAllCaps(false); button.setTextColor(0xffffddbd);
        button.setBackground(background(0xff42252d, 0xff805146)); return button;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferences = getSharedPreferences("controls", MODE_PRIVATE);
        // A missing value or any value other than exactly "en" selects the Russian strings.
        english = "en".equals(preferences.getString("language", "ru"));
        // A fresh launch always opens the touch tab; a recreated screen reopens the tab saved in
        // onSaveInstanceState.
        gamepad = saved != null && saved.getBoolean("gamepad");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The same flags are applied again in onWindowFocusChanged each time focus returns.
        immersive();

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xff211018); root.setPadding(dp(24), dp(18), dp(24), dp(16));
        TextView title = label(text("Назначение кнопок", "Button assignments"), 25, 0xffffffff);
        title.setTypeface(null, android.graphics.Typeface.BOLD); root.addView(title);
        TextView intro = label(text("Выберите кнопку и действие Xbox для неё. Изменения сохраняются сразу.", "Choose the Xbox action for each button. Changes are saved automatically."), 13, 0xffd0aba0);
        intro.setPadding(0, dp(8), 0, dp(16)); root.addView(intro);

        LinearLayout tabs = new LinearLayout(this);
        touchTab = button(text("Экранные кнопки", "Touch controls")); padTab = button(text("Геймпад", "Gamepad"));
        tabs.addView(touchTab, weighted()); tabs.addView(padTab, weighted()); root.addView(tabs);
        touchTab.setOnClickListener(view -> select(false)); padTab.setOnClickListener(view -> select(true));

        hint = label("", 12, 0xffd0aba0); hint.setPadding(0, dp(12), 0, dp(10)); root.addView(hint);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false);
        rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows);
        // Zero height with weight 1 lets the list take only the space left between the tabs and
        // the action bar, so the bottom buttons stay on screen however many rows there are.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(0, dp(12), 0, 0);
        Button reset = button(text("Сбросить раскладку", "Reset layout"));
        actions.addView(reset, weighted());
        status = label(text("Сохранено", "Saved"), 12, 0xffffd0ae);
        status.setGravity(Gravity.CENTER); actions.addView(status,
                new LinearLayout.LayoutParams(0, dp(48), 1));
        Button done = button(text("Готово", "Done"));
        done.setTextColor(0xff4b1d14); done.setBackground(background(0xffffc294, 0xffffdbb3));
        actions.addView(done, weighted()); root.addView(actions);

        // Only the set on show is cleared. On success select rebuilds the rows so the spinners
        // show defaults again; on failure the rows keep their old values and the status reports
        // the error.
        reset.setOnClickListener(view -> { boolean ok = ControlPreferences.reset(preferences, gamepad); saved(ok); if (ok) select(gamepad); });
        done.setOnClickListener(view -> finish());
        // select runs last because it uses the tabs, hint and rows created above.
        setContentView(root); select(gamepad);
    }

    /**
     * Returns a new params object on each call, so every view gets its own; zero width with weight
     * 1 splits a bar evenly, so three items each take a third.
     */
    private LinearLayout.LayoutParams weighted() {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, dp(48), 1);
        params.setMargins(dp(4), 0, dp(4), 0); return params;
    }
    private void saved(boolean ok) { status.setText(ok ? text("Сохранено", "Saved") : text("Ошибка сохранения", "Save failed")); }

    /**
     * Switches the visible set and rebuilds all rows from storage, so it also serves to refresh
     * the screen after a reset.
     */
    private void select(boolean pad) {
        gamepad = pad; touchTab.setSelected(!pad); padTab.setSelected(pad);
        // The tab on show gets the lighter fill; both tabs share the same stroke.
        touchTab.setBackground(background(pad ? 0xff42252d : 0xff75422f, 0xffbf805b));
        padTab.setBackground(background(pad ? 0xff75422f : 0xff42252d, 0xffbf805b));
        hint.setText(pad
                ? text("A/B/X/Y — позиции кнопок по стандарту Xbox. Индивидуальные назначения имеют приоритет над перестановкой A/B и X/Y. Применяются при следующем запуске игры.", "A/B/X/Y follow Xbox button positions. Individual assignments override A/B and X/Y swapping. Applied the next time the game starts.")
                : text("Подписи экранных кнопок показывают назначенные действия. Кнопка ≡ всегда открывает меню игры. Применяются при следующем запуске игры.", "Touch labels show assigned actions. The ≡ button always opens the game menu. Applied the next time the game starts."));
        // The replace calls only take effect while their search strings match the closing sentence
        // of the hint texts above word for word, so editing one means editing both.
        if (getIntent().getBooleanExtra("inGame", false))
            hint.setText(hint.getText().toString().replace("Применяются при следующем запуске игры.", "Применятся при возвращении в бой.").replace("Applied the next time the game starts.", "Applies when you return to gameplay."));
        // Dropping the old rows discards their spinners and listeners before new ones are built
        // for the chosen set.
        rows.removeAllViews();
        // Indexed by slot number; each value is an action number that is also a position in the
        // actions array below.
        int[] active = ControlPreferences.load(preferences, pad);
        // slots is indexed by slot number. In actions, the position picked is stored as the action
        // number, so reordering that array changes what every stored number means.
        String[] slots = english ? new String[] { "D-pad ↑", "D-pad ↓", "D-pad ←", "D-pad →", "Start", "Select", "L3 · stick click", "R3 · stick click", "A · bottom", "B · right", "X · left", "Y · top", "L1", "R1", "L2", "R2" } : new String[] { "Крестовина ↑", "Крестовина ↓", "Крестовина ←", "Крестовина →", "Start", "Select", "L3 · нажатие стика", "R3 · нажатие стика", "A · снизу", "B · справа", "X · слева", "Y · сверху", "L1", "R1", "L2", "R2" };
        String[] actions = english ? new String[] { "Disabled", "D-pad ↑", "D-pad ↓", "D-pad ←", "D-pad →", "Start · pause", "Back", "Left stick click", "Right stick click", "A", "B", "X", "Y", "Black", "White", "Left trigger (LT)", "Right trigger (RT)", "App menu ≡" } : new String[] { "Не назначено", "Крестовина ↑", "Крестовина ↓", "Крестовина ←", "Крестовина →", "Start · пауза", "Back", "Нажатие левого стика", "Нажатие правого стика", "A", "B", "X", "Y", "Black", "White", "Левый триггер (LT)", "Правый триггер (RT)", "Меню приложения ≡" };
        // Maps display row to slot: rows 0–3 show slots 8–11 (A, B, X, Y), rows 4–7 show slots
        // 12–15 (L1 to R2), rows 8–11 show Start, Select, L3 and R3, and rows 12–15 show the
        // D-pad.
        int[] physical = { 8, 9, 10, 11, 12, 13, 14, 15, 4, 5, 6, 7, 0, 1, 2, 3 };
        for (int row = 0; row < physical.length; row++) {
            final int slot = physical[row];
            final int initial = active[slot];
            LinearLayout line = new LinearLayout(this);
            line.setGravity(Gravity.CENTER_VERTICAL); line.setPadding(dp(12), dp(4), dp(8), dp(4));
            // The stripe alternates by slot number; since each group of four slots is consecutive,
            // neighbouring rows still differ.
            line.setBackgroundColor(slot % 2 == 0 ? 0xff2c1820 : 0xff24121a);
            TextView name = label(slots[slot], 15, 0xfffff0e5);
            line.addView(name, new LinearLayout.LayoutParams(0, dp(52), 1));
            name.setGravity(Gravity.CENTER_VERTICAL);
            Spinner spinner = new Spinner(this); spinner.setContentDescription(slots[slot]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, actions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The first selection callback after layout reports this same position, and the pos ==
            // previous check skips it, so building rows writes nothing.
            spinner.setAdapter(adapter); spinner.setSelection(initial);
            line.addView(spinner, new LinearLayout.LayoutParams(0, dp(52), 1));
            rows.addView(line);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Holds the last position stored successfully, which a failed save restores.
                int previous = initial;
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos == previous) return;
                    if (ControlPreferences.save(preferences, pad, slot, pos)) {
                        previous = pos; saved(true);
                    } else {
                        // Reverting fires onItemSelected again with the old position, and that
                        // call returns early instead of saving.
                        saved(false); spinner.setSelection(previous);
                    }
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    /**
     * B acts as back on key-up only, but both down and up are consumed so B never reaches a view.
     * A is re-sent as DPAD_CENTER with all other event fields kept, so the focused button or
     * spinner activates.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) {
            if (event.getAction() == KeyEvent.ACTION_UP) onBackPressed(); return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
            return super.dispatchKeyEvent(new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource()));
        }
        return super.dispatchKeyEvent(event);
    }
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immersive(); }
    @Override protected void onSaveInstanceState(Bundle out) { out.putBoolean("gamepad", gamepad); super.onSaveInstanceState(out); }
}
