/*
 * Checks TouchControlsModel's hit testing, per-pointer tracking and the controller state it
 * builds, plus how TouchLayoutStore keeps control positions. The model is sized 1000 by 500 for
 * each test, and touches are placed from a control's centre x and y, scaled by its halfWidth or
 * halfHeight. Each test reads model.state() after down or move to see the bits and axes produced.
 */
package org.nortevik.port;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TouchControlsModelTest {
    private final TouchControlsModel model = new TouchControlsModel();
    { model.resize(1000, 500); }

    private TouchControlsModel.Control control(String id) { return model.control(id); }

    private int down(int pointer, String id, float dx, float dy) {
        return model.down(pointer, control(id).x + dx, control(id).y + dy);
    }

    @Test public void buttonsHitBeyondTheirOutlineAndSlideBetweenButtons() {
        TouchControlsModel.Control a = control("a");
        // The screen centre lies on no control, so the touch is not tracked.
        assertEquals(TouchControlsModel.IGNORED, model.down(0, 500, 250));
        // Ten percent beyond the half-width still hits, and pressing a sets analog to 1.
        assertEquals(TouchControlsModel.TRACKED, down(0, "a", a.halfWidth * 1.1f, 0));
        assertEquals(1, model.state().analog);
        // The same pointer slides onto b, which becomes pressed and sets analog 2.
        model.move(0, control("b").x, control("b").y);
        assertTrue(model.pressed(control("b")));
        assertEquals(2, model.state().analog);
        model.move(0, 500, 250);
        assertEquals(0, model.state().analog);
        // Sliding onto the dpad with a pointer that began on a button sets no digital bits.
        model.move(0, control("dpad").x, control("dpad").y);
        assertEquals(0, model.state().digital);
    }

    @Test public void dpadSectorsDeadzoneAndOppositeDirections() {
        float half = control("dpad").halfWidth;
        // Ten percent out lies inside the dpad deadzone, so digital stays 0.
        down(0, "dpad", half * .1f, half * .1f);
        assertEquals(0, model.state().digital);
        model.move(0, control("dpad").x + half * .8f, control("dpad").y);
        assertEquals(8, model.state().digital);
        // A diagonal of 0.6 both ways sets two sectors, 1 with 8, where straight right alone gave
        // 8.
        model.move(0, control("dpad").x + half * .6f, control("dpad").y - half * .6f);
        assertEquals(1 | 8, model.state().digital);
        model.move(0, control("dpad").x, control("dpad").y - half * .8f);
        // A second pointer pushes the left stick down while the first holds the dpad up; the
        // asserts pin digital at 0 and ly negative.
        down(1, "left-stick", 0, control("left-stick").halfHeight * .9f);
        assertEquals(0, model.state().digital);
        assertTrue(model.state().ly < 0);
    }

    @Test public void sticksHaveADeadzoneAScaleAndOneTouchEach() {
        float half = control("right-stick").halfWidth;
        down(0, "right-stick", half * .05f, 0);
        assertEquals(0f, model.state().rx, 0f);
        // A stick takes one touch, so a second pointer on it is ignored while pointer 0 holds it
        // inside the deadzone.
        assertEquals(TouchControlsModel.IGNORED, down(1, "right-stick", half * .5f, 0));
        model.move(0, control("right-stick").x + half * .55f, control("right-stick").y);
        // At 55 percent of the half-width rx reads 0.5, so the output is rescaled rather than the
        // raw fraction.
        assertEquals(.5f, model.state().rx, 1e-4f);
        // Three half-widths up clamps ry to 1, and the left stick's lx stays 0.
        model.move(0, control("right-stick").x, control("right-stick").y - half * 3);
        assertEquals(1f, model.state().ry, 1e-4f);
        assertEquals(0f, model.state().lx, 0f);
    }

    @Test public void theMenuButtonAndMenuBindingsOpenTheMenu() {
        assertEquals(TouchControlsModel.OPEN_MENU, down(0, "menu", 0, 0));
        assertEquals(TouchControlsModel.OPEN_MENU, down(0, "select", 0, 0));
        int[] bindings = ControlBindings.defaults(false);
        // Binding up to MENU and a to 16 relabels a as RT while b keeps B; pressing the dpad up
        // then raises state().menu.
        bindings[ControlBindings.slot("up")] = ControlBindings.MENU;
        bindings[ControlBindings.slot("a")] = 16;
        model.setBindings(bindings);
        assertEquals("RT", model.label(control("a")));
        assertEquals("B", model.label(control("b")));
        down(0, "dpad", 0, -control("dpad").halfHeight * .8f);
        assertTrue(model.state().menu);
    }

    @Test public void positionsAreClampedFractionsThatSurviveAResize() {
        TouchControlsModel.Control a = control("a");
        model.moveControl("a", -100, 250);
        // Dragging a to x -100 clamps it to its half-width plus 0.6 percent of the 500 height, a
        // 3-unit margin; y 250 of 500 is kept as 0.5.
        float left = a.halfWidth + 500 * .006f;
        assertEquals(left, a.x, 1e-3f);
        assertArrayEquals(new float[] {left / 1000, .5f}, model.positions().get("a"), 1e-6f);
        // Doubling the size doubles x and y, because positions are kept as fractions.
        model.resize(2000, 1000);
        assertEquals(left * 2, control("a").x, 1e-2f);
        assertEquals(500, control("a").y, 1e-2f);
        Map<String, float[]> saved = new HashMap<>();
        saved.put("b", new float[] {1.5f, .5f});
        saved.put("x", new float[] {.5f});
        // An x of 1.5 and a one-value array are both rejected, and setPositions replaces
        // everything, so a's position is gone too.
        model.setPositions(saved);
        assertTrue(model.positions().isEmpty());
    }

    @Test public void layoutStoreKeepsOnlyValidPositionsOfKnownControls() {
        SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("touch-layout", Context.MODE_PRIVATE);
        // Only a loads: b's x is above 1, x_x is a string, and stale names no known control.
        store.edit().putFloat("a_x", .2f).putFloat("a_y", .3f).putFloat("b_x", 1.2f).putFloat("b_y", .3f)
                .putString("x_x", ".1").putFloat("x_y", .1f).putFloat("stale_x", .5f).commit();
        Map<String, float[]> loaded = TouchLayoutStore.load(store);
        assertEquals(1, loaded.size());
        assertArrayEquals(new float[] {.2f, .3f}, loaded.get("a"), 0f);
        Map<String, float[]> positions = new HashMap<>();
        positions.put("y", new float[] {.4f, .6f});
        positions.put("b", new float[] {Float.NaN, .5f});
        positions.put("stale", new float[] {.5f, .5f});
        // y is saved, b is dropped for NaN and stale for being unknown; the old a keys are
        // cleared, leaving the two y keys.
        assertTrue(TouchLayoutStore.save(store, positions));
        assertEquals(2, store.getAll().size());
        assertEquals(.6f, store.getFloat("y_y", 0), 0f);
        assertFalse(store.contains("a_x"));
    }
}
