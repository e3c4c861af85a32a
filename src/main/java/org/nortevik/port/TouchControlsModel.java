/*
 * Lays out on-screen gamepad controls scaled to the shorter screen side, tracks touch pointers by
 * id, and turns the active touches into a State of digital and analog bits, stick axes and a menu
 * flag. resize builds every control at its default spot and then moves it to any saved position,
 * held as fractions of width and height so it survives size changes. down, move and up feed the
 * pointer map, and state reads it. Controls take their actions through a bindings array, whose
 * first four slots also serve the four direction bits.
 */
package org.nortevik.port;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TouchControlsModel {

    /**
     * Results returned by down.
     */
    static final int IGNORED = 0, TRACKED = 1, OPEN_MENU = 2;
    static final int BUTTON = 0, FACE = 1, DPAD = 2, LEFT_STICK = 3, RIGHT_STICK = 4, MENU = 5;
    /**
     * Bit i of a direction mask selects bindings[i], so UP uses slot 0, DOWN slot 1, LEFT slot 2
     * and RIGHT slot 3.
     */
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8;
    /**
     * Order matters: hit tests scan from the end, so a control added later wins where two overlap.
     */
    final List<Control> controls = new ArrayList<>();
    private final Map<Integer, Touch> touches = new LinkedHashMap<>();
    /**
     * Saved centres as fractions of width and height in [0,1], keyed by control id; resize applies
     * them after the default layout.
     */
    private final Map<String, float[]> positions = new LinkedHashMap<>();
    private int[] bindings = ControlBindings.defaults(false);
    private float unit;
    private int width;
    private int height;

    void setBindings(int[] bindings) {
        // Held touches are dropped, so no press carries on under the new mapping.
        clear();
        this.bindings = ControlBindings.sanitize(bindings);
    }

    int action(Control control) {
        int slot = ControlBindings.slot(control.id);
        return slot < 0 ? 0 : bindings[slot];
    }

    String label(Control control) {
        int slot = ControlBindings.slot(control.id);
        // The bound action's label shows only when the slot differs from its default; otherwise
        // the control keeps its built-in label.
        return slot >= 0 && bindings[slot] != ControlBindings.defaults(false)[slot]
                ? ControlBindings.label(bindings[slot]) : control.label;
    }

    void resize(int width, int height) {
        this.width = width;
        this.height = height;
        // Resizing drops all touches and rebuilds the list; with a zero or negative side, no
        // controls exist.
        clear();
        controls.clear();
        unit = Math.min(width, height);
        if (unit <= 0) return;

        // Sizes follow the shorter side; on 1920x1080, unit is 1080, so L1 sits at x 81, L2 at
        // 232.2 and L3 at 383.4, all at y 81.
        float shoulderY = height * .075f, shoulderX = unit * .075f, face = unit * .045f;
        float shoulder = unit * .14f, faceDistance = unit * .125f;
        add("l1", "L1", BUTTON, shoulderX, shoulderY, unit * .055f, unit * .028f, 0, 16, 0);
        add("l2", "L2", BUTTON, shoulderX + shoulder, shoulderY, unit * .055f, unit * .028f, 0, 64, 0);
        add("l3", "L3", BUTTON, shoulderX + shoulder * 2, shoulderY, unit * .055f, unit * .028f, 64, 0, 0);
        add("r3", "R3", BUTTON, width - shoulderX - shoulder * 2, shoulderY, unit * .055f, unit * .028f, 128, 0, 0);
        add("r2", "R2", BUTTON, width - shoulderX - shoulder, shoulderY, unit * .055f, unit * .028f, 0, 128, 0);
        add("r1", "R1", BUTTON, width - shoulderX, shoulderY, unit * .055f, unit * .028f, 0, 32, 0);

        add("dpad", "", DPAD, unit * .20f, height * .38f, unit * .13f, unit * .13f, 0, 0, 0);
        add("left-stick", "", LEFT_STICK, unit * .23f, height * .78f, unit * .13f, unit * .13f, 0, 0, 0);
        add("right-stick", "", RIGHT_STICK, width - unit * .23f, height * .38f, unit * .13f, unit * .13f, 0, 0, 0);

        float faceCenterX = width - unit * .23f, faceCenterY = height * .78f;
        add("a", "A", FACE, faceCenterX, faceCenterY + faceDistance, face, face, 0, 1, 0x53d995);
        add("b", "B", FACE, faceCenterX + faceDistance, faceCenterY, face, face, 0, 2, 0xff5b66);
        add("x", "X", FACE, faceCenterX - faceDistance, faceCenterY, face, face, 0, 4, 0x54b9ff);
        add("y", "Y", FACE, faceCenterX, faceCenterY - faceDistance, face, face, 0, 8, 0xffd54a);
        add("select", "SELECT", BUTTON, width * .5f - unit * .09f, height * .92f, unit * .06f, unit * .027f, 0, 0, 0);
        add("menu", "≡", MENU, width * .5f, height * .92f, unit * .022f, unit * .027f, 0, 0, 0);
        add("start", "START", BUTTON, width * .5f + unit * .09f, height * .92f, unit * .06f, unit * .027f, 16, 0, 0);
        for (Control control : controls) {
            float[] position = positions.get(control.id);
            // Saved positions go through place, so they are clamped to the current screen.
            if (position != null) place(control, position[0] * width, position[1] * height);
        }
    }

    Map<String, float[]> positions() {
        Map<String, float[]> copy = new LinkedHashMap<>();
        // Arrays are cloned, so callers cannot change the stored positions.
        for (Map.Entry<String, float[]> entry : positions.entrySet()) copy.put(entry.getKey(), entry.getValue().clone());
        return copy;
    }

    void setPositions(Map<String, float[]> saved) {
        positions.clear();
        if (saved != null) for (Map.Entry<String, float[]> entry : saved.entrySet()) {
            float[] pos = entry.getValue();
            // Only finite pairs inside [0,1] are kept; others are skipped, and those controls stay
            // at their default spots.
            if (pos != null && pos.length == 2 && Float.isFinite(pos[0]) && Float.isFinite(pos[1])
                    && pos[0] >= 0 && pos[0] <= 1 && pos[1] >= 0 && pos[1] <= 1) positions.put(entry.getKey(), pos.clone());
        }
        // Re-lays out at the current size so the new positions take effect; this also clears
        // touches.
        resize(width, height);
    }

    void moveControl(String id, float x, float y) {
        Control control = control(id);
        place(control, x, y);
        // The stored fraction comes from the clamped centre, not the raw point.
        positions.put(id, new float[] {control.x / width, control.y / height});
    }

    private void place(Control control, float x, float y) {
        // Clamps the centre so the whole control stays on screen with a margin of 0.6% of unit,
        // such as 6.48 pixels when unit is 1080.
        float margin = unit * .006f;
        control.x = Math.max(control.halfWidth + margin, Math.min(width - control.halfWidth - margin, x));
        control.y = Math.max(control.halfHeight + margin, Math.min(height - control.halfHeight - margin, y));
    }

    Control controlAt(float x, float y) {
        return at(x, y, false);
    }

    private void add(String id, String label, int kind, float x, float y, float halfWidth, float halfHeight,
                     int digital, int analog, int color) {
        controls.add(new Control(id, label, kind, x, y, halfWidth, halfHeight, digital, analog, color));
    }

    float unit() {
        return unit;
    }

    Control control(String id) {
        for (Control control : controls) if (control.id.equals(id)) return control;
        throw new IllegalArgumentException("Unknown control " + id);
    }

    private Control at(float x, float y, boolean buttonsOnly) {
        for (int i = controls.size() - 1; i >= 0; i--) {
            Control control = controls.get(i);
            if ((!buttonsOnly || control.kind == BUTTON || control.kind == FACE) && control.contains(x, y)) return control;
        }
        return null;
    }

    int down(int pointer, float x, float y) {
        // A press on a menu control, or on a button bound to the menu action, clears every touch
        // and is not tracked.
        Control control = at(x, y, false);
        if (control == null) return IGNORED;
        if (control.kind == MENU || ((control.kind == BUTTON || control.kind == FACE)
                && action(control) == ControlBindings.MENU)) {
            clear();
            return OPEN_MENU;
        }
        if (control.kind == LEFT_STICK || control.kind == RIGHT_STICK) {
            // Each stick takes one touch; a second finger on the same stick is ignored. The d-pad
            // takes several.
            for (Touch touch : touches.values()) if (touch.origin == control) return IGNORED;
        }
        touches.put(pointer, new Touch(control, x, y));
        return TRACKED;
    }

    void move(int pointer, float x, float y) {
        Touch touch = touches.get(pointer);
        if (touch == null) return;
        touch.x = x;
        touch.y = y;
        // A finger that started on a button slides between buttons: whichever button or face
        // control lies under it becomes pressed, or none off all of them.
        if (touch.origin.kind == BUTTON || touch.origin.kind == FACE) touch.button = at(x, y, true);
    }

    void up(int pointer) {
        touches.remove(pointer);
    }

    void clear() {
        touches.clear();
    }

    boolean pressed(Control control) {
        for (Touch touch : touches.values()) if (touch.button == control) return true;
        return false;
    }

    float[] stick(Control control) {
        for (Touch touch : touches.values()) if (touch.origin == control) {
            // Offset is scaled by the half size with y flipped so up is positive, then clamped to
            // the unit circle; a touch two half widths to the right gives (1, 0).
            float x = (touch.x - control.x) / control.halfWidth;
            float y = (control.y - touch.y) / control.halfHeight;
            float length = (float) Math.sqrt(x * x + y * y);
            if (length > 1) {
                x /= length;
                y /= length;
            }
            return new float[] {x, y};
        }
        return new float[] {0, 0};
    }

    private int directions(Touch touch) {
        // Screen y grows downward, so negative y here means UP. The .18 is a square dead zone on
        // the larger axis.
        float x = (touch.x - touch.origin.x) / touch.origin.halfWidth;
        float y = (touch.y - touch.origin.y) / touch.origin.halfHeight;
        float absX = Math.abs(x), absY = Math.abs(y);
        if (Math.max(absX, absY) < .18f) return 0;
        int directions = 0;
        // A diagonal needs the smaller axis above tan(22.5°) of the larger: x 0.5, y 0.1 gives
        // RIGHT only, while x 0.5, y 0.3 gives RIGHT and DOWN.
        if (absX > absY * .41421357f) directions |= x < 0 ? LEFT : RIGHT;
        if (absY > absX * .41421357f) directions |= y < 0 ? UP : DOWN;
        return directions;
    }

    State state() {
        State state = new State();
        for (Touch touch : touches.values()) {
            if (touch.origin.kind == DPAD) {
                int directions = directions(touch);
                // D-pad direction bits fire the actions in binding slots 0 to 3.
                for (int i = 0; i < 4; i++) if ((directions & (1 << i)) != 0) apply(state, bindings[i]);
            } else if ((touch.origin.kind == BUTTON || touch.origin.kind == FACE) && touch.button != null) {
                // A button touch applies the action of the button now under the finger, not the
                // one first touched.
                apply(state, action(touch.button));
            }
        }
        for (Control control : controls) {
            if (control.kind != LEFT_STICK && control.kind != RIGHT_STICK) continue;
            float[] value = stick(control);
            float magnitude = (float) Math.sqrt(value[0] * value[0] + value[1] * value[1]);
            // Radial dead zone: magnitude up to 0.1 reads zero, and above that the range is
            // rescaled so 0.1 maps to 0 and 1 to 1; magnitude 0.55 scales by 0.45 / 0.495 to 0.5.
            if (magnitude <= .1f) value[0] = value[1] = 0;
            else {
                float scale = (magnitude - .1f) / (magnitude * .9f);
                value[0] *= scale;
                value[1] *= scale;
            }
            if (control.kind == LEFT_STICK) {
                state.lx = value[0];
                state.ly = value[1];
                int controlDirections = stickDirections(value[0], value[1]);
                // Only the left stick also drives the direction bindings; the right stick gives
                // axes alone.
                for (int i = 0; i < 4; i++) if ((controlDirections & 1 << i) != 0) apply(state, bindings[i]);
            } else {
                state.rx = value[0];
                state.ry = value[1];
            }
        }
        // Opposite directions pressed together cancel each other out.
        if ((state.digital & 3) == 3) state.digital &= ~3;
        if ((state.digital & 12) == 12) state.digital &= ~12;
        return state;
    }

    private static int stickDirections(float x, float y) {
        // Stick values point up for positive y, so negative y means down.
        if (x * x + y * y < .09f) return 0;
        int directions = 0;
        float absX = Math.abs(x), absY = Math.abs(y);
        if (absX > absY * .41421357f) directions |= x < 0 ? LEFT : RIGHT;
        if (absY > absX * .41421357f) directions |= y < 0 ? DOWN : UP;
        return directions;
    }

    int pressedDirections() {
        int directions = 0;
        for (Touch touch : touches.values()) if (touch.origin.kind == DPAD) directions |= directions(touch);
        return directions;
    }

    private static void apply(State state, int action) {
        // Several sources are merged by OR, so bits from all held controls combine.
        state.digital |= ControlBindings.digital(action);
        state.analog |= ControlBindings.analog(action);
        // Any source applying the menu action, including a direction binding, raises the menu flag.
        state.menu |= action == ControlBindings.MENU;
    }

    static final class Control {
        final String id, label;
        final int kind, digital, analog, color;
        float x, y;
        final float halfWidth, halfHeight;

        Control(String id, String label, int kind, float x, float y, float halfWidth, float halfHeight,
                int digital, int analog, int color) {
            this.id = id;
            this.label = label;
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.halfWidth = halfWidth;
            this.halfHeight = halfHeight;
            this.digital = digital;
            this.analog = analog;
            this.color = color;
        }

        boolean contains(float px, float py) {
            float dx = px - x, dy = py - y;
            // Buttons and menu hit as rectangles enlarged by 12% across and 25% down; the d-pad
            // hits its exact square; face buttons hit a circle 12% wider than their half width and
            // sticks a circle of their half width.
            if (kind == BUTTON || kind == MENU) return Math.abs(dx) <= halfWidth * 1.12f && Math.abs(dy) <= halfHeight * 1.25f;
            if (kind == DPAD) return Math.abs(dx) <= halfWidth && Math.abs(dy) <= halfHeight;
            float radius = halfWidth * (kind == FACE ? 1.12f : 1);
            return dx * dx + dy * dy <= radius * radius;
        }
    }

    private static final class Touch {
        final Control origin;
        Control button;
        float x, y;

        Touch(Control origin, float x, float y) {
            this.origin = origin;
            // Starts pressed on the touched control; move may change it for buttons.
            button = origin;
            this.x = x;
            this.y = y;
        }
    }

    static final class State {
        int digital, analog;
        boolean menu;
        /**
         * Stick axes run from -1 to 1 with positive y meaning up.
         */
        float lx, ly, rx, ry;
    }
}
