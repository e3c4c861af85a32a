/*
 * Checks that IsoSource.attach accepts only an image served by content URI whose file set, sizes
 * and contents all match, and that IsoSource.open later refuses the image once it changes on disk.
 * Variant images are built through TestDisc from StandInDisc.files() with one change each. The
 * helpers assert only on the start of the error message, and a failed attach must leave no disc
 * selected.
 */
package org.nortevik.port;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortevik.port.stubs.StandInDisc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class IsoSourceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * startsWith lets the file name that follows some messages vary; the last check proves a
     * refused attach records nothing.
     */
    private void attachRefused(Uri uri, String message) {
        try { IsoSource.attach(context, uri, null); fail("attached"); }
        catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().startsWith(message)); }
        assertFalse(IsoSource.selected(context));
    }

    private void openRefused(String message) {
        try { IsoSource.open(context).close(); fail("opened"); }
        catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().startsWith(message)); }
    }

    @Test public void attachRefusesZipOtherFilesWrongSizesAndHashes() throws Exception {
        File zip = new File(TestDisc.FOLDER, "archive.zip");
        TestDisc.FOLDER.mkdirs();
        // Six bytes opening with the ZIP local-header signature are enough for the ZIP refusal.
        try (FileOutputStream out = new FileOutputStream(zip)) { out.write(new byte[] {'P', 'K', 3, 4, 0, 0}); }
        attachRefused(TestDisc.serve(zip), "ZIP не поддерживается");
        // The same file as a file: URI is refused with a request to use the system picker instead.
        attachRefused(Uri.fromFile(zip), "Выберите ISO через системный выбор файлов");

        Map<String, byte[]> missing = StandInDisc.files();
        missing.remove("data05.bin");
        attachRefused(TestDisc.variant("missing.iso", missing), "В ISO не хватает файлов");
        Map<String, byte[]> extra = StandInDisc.files();
        extra.put("extra.bin", new byte[10]);
        attachRefused(TestDisc.variant("extra.iso", extra), "ISO не соответствует");
        Map<String, byte[]> resized = StandInDisc.files();
        resized.put("data03.bin", new byte[5]);
        attachRefused(TestDisc.variant("resized.iso", resized), "ISO не соответствует");
        Map<String, byte[]> changed = StandInDisc.files();
        // Flipping one bit keeps every size, so only the content check can catch it, and its
        // message names data07.bin.
        changed.get("data07.bin")[100] ^= 1;
        attachRefused(TestDisc.variant("changed.iso", changed), "ISO повреждён или отличается от DOA3 USA: data07.bin");
    }

    @Test public void reopenRefusesAChangedLengthDirectoryOrExecutable() throws Exception {
        Map<String, byte[]> files = StandInDisc.files();
        Uri uri = TestDisc.variant("reopen.iso", files);
        File image = new File(TestDisc.FOLDER, "reopen.iso");
        // attach records the snapshot that open later compares the image against.
        IsoSource.Snapshot snapshot = IsoSource.attach(context, uri, null);
        assertEquals(24, snapshot.names.length);
        try (IsoSource.Opened opened = IsoSource.open(context)) {
            assertEquals(image.length(), opened.snapshot.length);
        }
        // Growing the image by one 2048-byte sector must fail the reopen on length.
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) { file.setLength(file.length() + 2048); }
        openRefused("ISO изменён");

        Map<String, byte[]> reordered = new LinkedHashMap<>();
        reordered.put("data01.bin", files.remove("data01.bin"));
        reordered.putAll(files);
        // Rewriting with data01.bin moved first changes the directory, which reopen must refuse.
        StandInDisc.write(image, reordered, 0);
        openRefused("Каталог ISO изменён");

        // Attaching again records the reordered layout, so the next refusal can only come from the
        // edited default.xbe.
        IsoSource.Snapshot again = IsoSource.attach(context, uri, null);
        long xbe = again.offsets[java.util.Arrays.asList(again.names).indexOf("default.xbe")];
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) { file.seek(xbe + 10); file.write(file.read() ^ 1); }
        openRefused("Неверная версия XBE в ISO");
    }
}
