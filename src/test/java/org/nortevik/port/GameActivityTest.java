package org.nortevik.port;

import android.os.Looper;

import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test public void startsTheEngineWithTheSettings() throws Exception {
        TestDisc.attach();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        waitFor(line -> line.startsWith("engine: start"));
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) System.out.println("LOG " + item.msg);
        game.pause().stop().destroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) System.out.println("LOG2 " + item.msg);
    }

    static String waitFor(Predicate<String> wanted) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("SDL");
            for (ShadowLog.LogItem item : items) if (wanted.test(item.msg)) return item.msg;
        }
        throw new AssertionError("engine never logged the line: " + ShadowLog.getLogsForTag("SDL"));
    }
}
