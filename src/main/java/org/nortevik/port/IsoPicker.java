/*
 * Helps choose a disc image through the system document picker and keep read access to it: intent
 * builds the picker request, persist takes lasting read permission on the returned URI, and
 * requireGameStopped refuses while a process named after the package plus ":game" runs. Failures
 * surface as IOException with a user-facing Russian message.
 */
package org.nortevik.port;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.List;

final class IsoPicker {
    static Intent intent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                        "application/x-iso9660-image", "application/x-iso-image",
                        "application/x-cd-image", "application/octet-stream"})
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /**
     * A SecurityException, raised when the grant cannot be persisted, becomes IOException so
     * callers handle a single failure type.
     */
    static void persist(Context context, Intent result) throws IOException {
        try {
            context.getContentResolver().takePersistableUriPermission(
                    result.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            throw new IOException("Нет постоянного доступа к ISO. Выберите образ во внутренней "
                    + "памяти или на SD-карте.", e);
        }
    }

    /**
     * A null process list counts as the game not running.
     */
    static void requireGameStopped(Context context) throws IOException {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if ((context.getPackageName() + ":game").equals(process.processName)) {
                    throw new IOException("Сначала выйдите из игры через Select");
                }
            }
        }
    }
}
