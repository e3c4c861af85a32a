/*
 * Draws a translucent on-screen gamepad, turns touches into input for a listener, and lets the
 * user drag controls to new places and save the layout. TouchControlsModel holds the control
 * geometry, the pressed state and the bindings; this view feeds it pointer events and paints from
 * it. In normal mode, each touch event updates the model and send() passes the combined digital,
 * analog and stick values to the Listener. In edit mode, touches move controls instead, and the
 * game is told to pause through editing(true). The layout is saved as fractions by
 * TouchLayoutStore.
 */
package org.nortevik.port;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Owns the edit-mode state and the on-screen edit and settings buttons. The model owns the control
 * positions and input state.
 */
final class TouchControlsView extends View {
  /**
   * Callbacks for the host. reset() is called whenever held input is dropped, so the host can
   * release any keys it was sending.
   */
  interface Listener { void input(int digital, int analog, float lx, float ly, float rx, float ry); void menu(); void settings(); void editing(boolean active); void reset(); }
  private final Listener listener; private final TouchControlsModel model = new TouchControlsModel(); private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF rect = new RectF(); private final Path dpadArm = new Path(); private final SharedPreferences layoutPreferences;
  private boolean english; private float stroke; private CornerPathEffect corners; private static final int ACTIVE = 0xe6ffffff; private static final int OUTLINE = 0x78ffffff;
  /**
   * dragPointer is -1 and dragged is null whenever no control is being dragged. beforeEdit is the
   * position snapshot that cancelling restores.
   */
  private final RectF editButton = new RectF(); private final RectF settingsButton = new RectF(); private final RectF toolbar = new RectF(); private boolean controlsVisible = true; private boolean editing; private Map<String, float[]> beforeEdit; private int dragPointer = -1; private String dragged; private float dragOffsetX; private float dragOffsetY;

  /**
   * The language setting defaults to "ru", so English is chosen only when the stored value is
   * exactly "en". Saved positions are loaded before the first layout pass.
   */
  TouchControlsView(Context context, Listener listener) { super(context); this.listener = listener; setFocusable(false); layoutPreferences = context.getSharedPreferences("touch-layout", Context.MODE_PRIVATE); SharedPreferences settings = context.getSharedPreferences("controls", Context.MODE_PRIVATE); english = "en".equals(settings.getString("language", "ru")); model.setPositions(TouchLayoutStore.load(layoutPreferences));
    setContentDescription("Touch gamepad: D-pad, two sticks, A B X Y, L1 L2 L3, R1 R2 R3, Select and Start");
    paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); }
  /**
   * Releases every pressed control in the model and tells the listener to reset, so no key stays
   * held.
   */
  void clear() { model.clear(); listener.reset(); invalidate(); }
  void setBindings(int[] actions) { model.setBindings(actions); listener.reset(); invalidate(); }
  void setLanguage(boolean value) { english = value; invalidate(); }
  /**
   * Hiding the controls also clears them, so a button held at that moment is released.
   */
  void setControlsVisible(boolean value) { controlsVisible = value; if (!value) clear(); invalidate(); }
  boolean isEditing() { return editing; }
  void cancelEditing() { if (editing) finishEditing(false); }
  void saveEditing() { if (editing) finishEditing(true); }
  /**
   * Takes the position snapshot and drops all held input before edit mode starts, so nothing stays
   * pressed while the game is paused.
   */
  void beginEditing() { if (editing) return; beforeEdit = model.positions(); dragPointer = -1; dragged = null; clear(); editing = true; listener.editing(true); invalidate(); }
  private void finishEditing(boolean keep) {
    // If saving fails, a toast is shown and the method returns early, so the view stays in edit
    // mode with the moved positions.
    if (keep && !TouchLayoutStore.save(layoutPreferences, model.positions())) { Toast.makeText(getContext(), english ? "Could not save layout" : "Не удалось сохранить расположение", Toast.LENGTH_SHORT).show(); return; }
    // Positions are restored before clear() and editing(false), so the host resumes with the old
    // layout already in place.
    if (!keep) model.setPositions(beforeEdit); dragPointer = -1; dragged = null; editing = false; clear(); listener.editing(false); invalidate();
  }
  /**
   * Editing is cancelled before the resize, so a half-finished drag is not kept at the new size.
   * Stroke width scales with unit but never goes below 1.5 px; for example, unit 1000 gives stroke
   * 2.2 and a corner radius of 5.
   */
  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width, height, oldWidth, oldHeight); cancelEditing(); model.resize(width, height); listener.reset(); float unit = model.unit(); stroke = Math.max(1.5f, unit * 0.0022f); corners = new CornerPathEffect(unit * 0.005f);
    // Builds one arm of the D-pad, pointing up from the centre: 0.13 unit long and 0.54 arm wide,
    // with a point just short of the centre. dpad() draws it four times, rotated.
    float arm = unit * 0.13f; dpadArm.reset(); dpadArm.moveTo(-arm * 0.27f, -arm); dpadArm.lineTo(arm * 0.27f, -arm); dpadArm.lineTo(arm * 0.27f, -arm * 0.32f); dpadArm.lineTo(0, -arm * 0.065f); dpadArm.lineTo(-arm * 0.27f, -arm * 0.32f); dpadArm.close();
    // Button size is at least 40 px; for unit 1000 it is 52. The edit button sits just right of
    // the horizontal centre, and the settings button follows after a 0.012 unit gap.
    float button = Math.max(40f, unit * 0.052f); float x = width * 0.5f + unit * 0.11f; float y = unit * 0.012f; editButton.set(x - button * 0.5f, y, x + button * 0.5f, y + button); settingsButton.set(editButton.right + unit * 0.012f, editButton.top, editButton.right + unit * 0.012f + button, editButton.bottom);
    // The toolbar is centred, starts at 14% of the height and is 0.065 unit tall. It is 0.85 unit
    // wide but narrows on screens smaller than that plus a 0.04 unit margin on each side.
    float toolbarWidth = Math.min(width - unit * 0.08f, unit * 0.85f); toolbar.set((width - toolbarWidth) * 0.5f, height * 0.14f, (width + toolbarWidth) * 0.5f, height * 0.14f + unit * 0.065f); }
  @Override protected void onDetachedFromWindow() { cancelEditing(); clear(); super.onDetachedFromWindow(); }

  /**
   * When the model reports a menu press, input is cleared and the menu is opened instead of
   * sending input.
   */
  private void send() { TouchControlsModel.State state = model.state(); if (state.menu) { clear(); listener.menu(); return; } listener.input(state.digital, state.analog, state.lx, state.ly, state.rx, state.ry); invalidate(); }
  /**
   * While editing, every event goes to editTouch. The edit and settings buttons are tested only on
   * the first finger's ACTION_DOWN, so they still work when the controls are hidden.
   */
  @Override public boolean onTouchEvent(MotionEvent event) { int action = event.getActionMasked(); int index = event.getActionIndex();
    if (editing) return editTouch(event); if (action == MotionEvent.ACTION_DOWN && editButton.contains(event.getX(), event.getY())) { beginEditing(); return true; }
    if (action == MotionEvent.ACTION_DOWN && settingsButton.contains(event.getX(), event.getY())) { clear(); listener.settings(); return true; }
    // When hidden, the view returns false so the touch is not consumed.
    if (!controlsVisible) return false;
    if (action == MotionEvent.ACTION_CANCEL) { clear(); return true; }
    // A press that opens the menu returns right away, skipping send() for this event.
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) { int result = model.down(event.getPointerId(index), event.getX(index), event.getY(index)); if (result == TouchControlsModel.OPEN_MENU) { listener.reset(); invalidate(); listener.menu(); return true; } }
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) model.up(event.getPointerId(index));
    // Every pointer's current position is passed to the model on each event, including down and up
    // events, before the state is sent.
    for (int i = 0; i < event.getPointerCount(); i++) model.move(event.getPointerId(i), event.getX(i), event.getY(i));
    send(); return true; }

  /**
   * Every event is consumed while editing, so touches never reach the game.
   */
  private boolean editTouch(MotionEvent event) { int action = event.getActionMasked(); int index = event.getActionIndex();
    // A cancelled gesture ends the drag but keeps wherever the control was left.
    if (action == MotionEvent.ACTION_CANCEL) { dragPointer = -1; dragged = null; invalidate(); return true; }
    if (action == MotionEvent.ACTION_DOWN) { float x = event.getX(); float y = event.getY();
      // toolbar is split into thirds: save, reset, cancel
      if (toolbar.contains(x, y)) { int button = (int) ((x - toolbar.left) / (toolbar.width() / 3f)); if (button == 0) finishEditing(true); else if (button == 1) { model.setPositions(new LinkedHashMap<String, float[]>()); dragPointer = -1; dragged = null; invalidate(); } else finishEditing(false); return true; }
      // The offset keeps the grabbed point under the finger, so the control does not jump so that
      // its centre sits under the touch.
      TouchControlsModel.Control control = model.controlAt(x, y); if (control != null) { dragged = control.id; dragPointer = event.getPointerId(0); dragOffsetX = control.x - x; dragOffsetY = control.y - y; invalidate(); } }
    // findPointerIndex returns -1 once the dragging pointer is gone, and the move is then skipped.
    if (action == MotionEvent.ACTION_MOVE && dragged != null) { int pointer = event.findPointerIndex(dragPointer); if (pointer >= 0) { model.moveControl(dragged, event.getX(pointer) + dragOffsetX, event.getY(pointer) + dragOffsetY); invalidate(); } }
    // Only lifting the dragging pointer ends the drag; other fingers have no effect.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) { if (event.getPointerId(index) == dragPointer) { dragPointer = -1; dragged = null; invalidate(); } }
    return true; }
  /**
   * Resets the path effect each time, so any corner effect must be set after calling this.
   */
  private void style(int color, Paint.Style style, float width) { paint.setColor(color); paint.setStyle(style); paint.setStrokeWidth(width); paint.setPathEffect(null); }
  /**
   * Centres the text vertically: ascent is negative, so ascent -30 and descent 8 move the baseline
   * down 11 px.
   */
  private void label(Canvas canvas, String text, float x, float y, float size, int color) { style(color, Paint.Style.FILL, stroke); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(size); canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) * 0.5f, paint); }
  /**
   * Text size is the smaller of the height limit and a per-character width limit; for halfHeight
   * 40, halfWidth 60 and "Start", that is min(37.6, 36) = 36. Math.max avoids dividing by zero on
   * an empty label.
   */
  private void button(Canvas canvas, TouchControlsModel.Control control) { boolean active = model.pressed(control); int color = active ? ACTIVE : OUTLINE; rect.set(control.x - control.halfWidth, control.y - control.halfHeight, control.x + control.halfWidth, control.y + control.halfHeight); float radius = model.unit() * 0.012f; if (active) { style(0x25ffffff, Paint.Style.FILL, stroke); canvas.drawRoundRect(rect, radius, radius, paint); } style(color, Paint.Style.STROKE, stroke); canvas.drawRoundRect(rect, radius, radius, paint); String text = model.label(control); label(canvas, text, control.x, control.y, Math.min(control.halfHeight * 0.94f, control.halfWidth * 3f / Math.max(1, text.length())), active ? ACTIVE : 0xa8ffffff); }
  /**
   * The accent colour is the bound action's colour, falling back to 0xcccccc. Alpha is OR'ed in:
   * fully opaque when pressed, 0xd0 otherwise. So 0x33aa55 becomes 0xff33aa55 when pressed.
   */
  private void face(Canvas canvas, TouchControlsModel.Control control) { boolean active = model.pressed(control); int accent = ControlBindings.color(model.action(control), 0xcccccc); int color = accent | (active ? 0xff000000 : 0xd0000000); if (active) { style(0x28000000 | accent, Paint.Style.FILL, stroke); canvas.drawCircle(control.x, control.y, control.halfWidth, paint); } style(color, Paint.Style.STROKE, stroke * 1.55f); canvas.drawCircle(control.x, control.y, control.halfWidth, paint); String text = model.label(control); label(canvas, text, control.x, control.y, Math.min(control.halfWidth * 1.05f, control.halfWidth * 2.6f / Math.max(1, text.length())), color); }
  /**
   * The knob moves up to 0.6 of the half size, and y is negated so a positive stick value draws
   * upward; a value of (1, 0) with halfWidth 100 puts the knob 60 px right.
   */
  private void stick(Canvas canvas, TouchControlsModel.Control control) { boolean active = model.pressed(control); float[] value = model.stick(control); style(active ? 0xa8ffffff : OUTLINE, Paint.Style.STROKE, stroke * 1.15f); canvas.drawCircle(control.x, control.y, control.halfWidth, paint); float knobX = control.x + value[0] * control.halfWidth * 0.6f; float knobY = control.y - value[1] * control.halfHeight * 0.6f; float radius = control.halfWidth * 0.39f; if (active) { style(0x1cffffff, Paint.Style.FILL, stroke); canvas.drawCircle(knobX, knobY, radius, paint); } style(active ? ACTIVE : OUTLINE, Paint.Style.STROKE, stroke); canvas.drawCircle(knobX, knobY, radius, paint); }
  /**
   * The mask order matches the rotation: the arm starts pointing up, and each 90° canvas rotation
   * turns it clockwise to right, down and left. The corner effect is set after style() because
   * style() clears it.
   */
  private void dpad(Canvas canvas, TouchControlsModel.Control control, int pressed) { int[] masks = {TouchControlsModel.UP, TouchControlsModel.RIGHT, TouchControlsModel.DOWN, TouchControlsModel.LEFT}; canvas.save(); canvas.translate(control.x, control.y); for (int i = 0; i < 4; i++) { boolean active = (masks[i] & pressed) != 0; if (active) { style(0x25ffffff, Paint.Style.FILL, stroke); paint.setPathEffect(corners); canvas.drawPath(dpadArm, paint); } style(active ? ACTIVE : OUTLINE, Paint.Style.STROKE, stroke); paint.setPathEffect(corners); canvas.drawPath(dpadArm, paint); canvas.rotate(90); } paint.setPathEffect(null); canvas.restore(); }
  /**
   * The edit icon is a diagonal stroke with two short strokes at its lower-left end. The settings
   * button uses the gear glyph as its label.
   */
  private void editButton(Canvas canvas) { style(0x55000000, Paint.Style.FILL, stroke); canvas.drawRoundRect(editButton, 9, 9, paint); style(0x99ffffff, Paint.Style.STROKE, stroke); canvas.drawRoundRect(editButton, 9, 9, paint); float x = editButton.centerX(); float y = editButton.centerY(); float size = editButton.width() * 0.21f; canvas.drawLine(x - size, y + size, x + size, y - size, paint); canvas.drawLine(x - size, y + size, x - size * 0.9f, y + size * 0.4f, paint); canvas.drawLine(x - size, y + size, x - size * 0.4f, y + size * 0.9f, paint); style(0x55000000, Paint.Style.FILL, stroke); canvas.drawRoundRect(settingsButton, 9, 9, paint); style(0x99ffffff, Paint.Style.STROKE, stroke); canvas.drawRoundRect(settingsButton, 9, 9, paint); label(canvas, "⚙", settingsButton.centerX(), settingsButton.centerY(), settingsButton.width() * 0.64f, 0xbfffffff); }
  /**
   * With the controls hidden and not editing, only the edit and settings buttons are drawn. Edit
   * mode dims the whole view first.
   */
  @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); model.state(); if (!controlsVisible && !editing) { editButton(canvas); return; } if (editing) { style(0x55000000, Paint.Style.FILL, stroke); canvas.drawRect(0, 0, getWidth(), getHeight(), paint); }
    for (TouchControlsModel.Control control : model.controls) { switch (control.kind) { case TouchControlsModel.FACE: face(canvas, control); break; case TouchControlsModel.DPAD: dpad(canvas, control, model.pressedDirections()); break; case TouchControlsModel.LEFT_STICK: case TouchControlsModel.RIGHT_STICK: stick(canvas, control); break; default: button(canvas, control); break; }
      // In edit mode, each control gets an outline 5 px outside its bounds, drawn brighter for the
      // control being dragged.
      if (editing) { style(control.id.equals(dragged) ? 0xffffc294 : 0x55ffc294, Paint.Style.STROKE, stroke); canvas.drawRoundRect(control.x - control.halfWidth - 5, control.y - control.halfHeight - 5, control.x + control.halfWidth + 5, control.y + control.halfHeight + 5, 8, 8, paint); } }
    // Labels are centred in each third at (0.5 + i) / 3 of the width, and seams are drawn at 1/3
    // and 2/3 so they match the hit test in editTouch. A pause hint is drawn below the toolbar.
    if (!editing) editButton(canvas); if (editing) { style(0xf0211018, Paint.Style.FILL, stroke); canvas.drawRoundRect(toolbar, 12, 12, paint); style(0xddffc294, Paint.Style.STROKE, stroke); canvas.drawRoundRect(toolbar, 12, 12, paint); String[] items = english ? new String[] { "Save", "Reset", "Cancel" } : new String[] { "Сохранить", "Сбросить", "Отмена" }; for (int i = 0; i < 3; i++) { label(canvas, items[i], toolbar.left + toolbar.width() * (0.5f + i) / 3f, toolbar.centerY(), model.unit() * 0.022f, 0xffffddbd); if (i > 0) { style(0x55ffc294, Paint.Style.STROKE, stroke); float seam = toolbar.left + toolbar.width() * i / 3f; canvas.drawLine(seam, toolbar.top + 10, seam, toolbar.bottom - 10, paint); } } label(canvas, english ? "Drag controls · Game paused" : "Перетащите элементы · Игра на паузе", getWidth() * 0.5f, toolbar.bottom + model.unit() * 0.03f, model.unit() * 0.02f, 0xffffddbd); } }
}
