/*
 * Locates views built in code by walking the view tree, reads private fields by reflection, and
 * steps the main looper until a condition holds while background threads run.
 */
package org.nortevik.port;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Finds the views that the screens build in code, and reads their private state. */
final class TestViews {
    /**
     * Depth-first with the root before its children, so list indexes follow tree order, which
     * tests rely on.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static <T extends View> List<T> all(Activity activity, Class<T> type) {
        return all(activity.getWindow().getDecorView(), type);
    }

    static <T extends TextView> T withText(Activity activity, Class<T> type, String text) {
        // contentEquals compares characters, so styled and plain texts match alike.
        for (T view : all(activity, type)) if (text.contentEquals(view.getText())) return view;
        throw new AssertionError("no view shows " + text);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Runs the main looper's tasks until the condition holds, while background threads work. */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) return;
            // One task at a time, so that no passing state is missed.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(5));
            } else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        throw new AssertionError("condition not reached");
    }
}
