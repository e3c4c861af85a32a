/*
 * Launches whichever activity the package manager resolves for the launcher intent, as the system
 * would, and prints each state the page receives. The page is a WebView whose load does not run
 * here, so start fires onPageFinished itself; follow then runs main-looper tasks and parses each
 * receiveNativeState call from the last evaluated script. With the disc property set, start
 * answers the picker with that image and follows again from the previous state.
 */
package org.nortevik.port;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does and prints each state the launcher pushes to its page. With
 * -Ddisc=IMAGE it also plays the document picker, answering importDisc with that image.
 * Not part of the test run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        System.out.println("launcher: " + launcher.activityInfo.name);
        @SuppressWarnings("unchecked") Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        // The WebView is taken to be the content view's first child.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageFinished(web, "file:///android_asset/launcher/index.html");
        String disc = System.getProperty("disc", "");
        String state = follow(page, null);
        if (!disc.isEmpty()) {
            File image = new File(disc).getAbsoluteFile();
            Uri uri = TestDisc.serve(image);
            Object bridge = page.getJavascriptInterface("AndroidLauncher");
            // importDisc is called by reflection, as the page would call it, and must start the
            // picker.
            bridge.getClass().getMethod("importDisc").invoke(bridge);
            // Idling runs the tasks that start the picker before it is read back.
            shadowOf(Looper.getMainLooper()).idle();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(uri));
            // Passing the earlier state means the disc run prints only states that differ from it.
            follow(page, state);
        }
    }

    /** Prints every new state until one is neither checking nor busy. */
    private static String follow(ShadowWebView page, String last) throws InterruptedException {
        // Two minutes allows a full image check before giving up.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; ) {
            // One task at a time, so that no pushed state is passed over.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            String script = page.getLastEvaluatedJavascript();
            // Repeated scripts and scripts without the call are skipped, so each state prints
            // once.
            if (script == null || script.equals(last) || !script.contains("receiveNativeState(")) continue;
            last = script;
            // Skips the 19 characters of "receiveNativeState(" and drops the script's last two
            // characters, leaving the argument text.
            String state = script.substring(script.indexOf("receiveNativeState(") + 19, script.length() - 2);
            System.out.println("state: " + state);
            if (!state.contains("\"busy\":true") && !state.contains("\"statusKind\":\"checking\"")) return last;
        }
        throw new IllegalStateException("the launcher's check did not end");
    }
}
