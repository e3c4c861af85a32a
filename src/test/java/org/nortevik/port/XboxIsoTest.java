/*
 * Checks XboxIso.index, which locates the partition in an image and maps each path to an entry's
 * offset and size, against images written by StandInDisc.write at a chosen base. Each refusal test
 * builds a valid image, patches a few bytes or truncates it, and asserts the start of the
 * IOException message. files() numbers contents from 1 with sizes from 3000 up.
 */
package org.nortevik.port;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.nortevik.port.stubs.StandInDisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class XboxIsoTest {
    /** The root directory's first entry, 33 sectors into the partition. */
    private static final long ROOT = 33 * 2048;
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static Map<String, byte[]> files(String... names) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Sizes 3000, 3001 and so on, so each file spans two 2048-byte sectors.
        for (int i = 0; i < names.length; i++) files.put(names[i], StandInDisc.content(i + 1, 3000 + i));
        return files;
    }

    private File image(Map<String, byte[]> files, long base) throws IOException {
        File image = folder.newFile();
        StandInDisc.write(image, files, base);
        return image;
    }

    private static Map<String, XboxIso.Entry> index(File image) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(image, "r"); FileChannel channel = file.getChannel()) {
            return new XboxIso(channel).index();
        }
    }

    private static void patch(File image, long at, byte... bytes) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) { file.seek(at); file.write(bytes); }
    }

    private static void refused(File image, String message) {
        try { index(image); fail("accepted"); }
        catch (IOException e) { assertTrue(e.getMessage(), e.getMessage().startsWith(message)); }
    }

    @Test public void findsThePartitionAtAKnownOffsetOrByScanning() throws IOException {
        Map<String, XboxIso.Entry> atStart = index(image(files("default.xbe", "b.bin"), 0));
        assertEquals(2, atStart.size());
        // With base 0, default.xbe starts at sector 34, right after ROOT's sector 33.
        assertEquals(34 * 2048, atStart.get("default.xbe").offset);
        assertEquals(3000, atStart.get("default.xbe").size);
        // A base of 3 MiB plus six sectors, 3,158,016 bytes, is the case the test name calls
        // scanning; b.bin lands 36 sectors in, after default.xbe's two.
        long base = 3 * 1024 * 1024 + 6 * 2048;
        Map<String, XboxIso.Entry> scanned = index(image(files("default.xbe", "b.bin"), base));
        assertEquals(base + 36 * 2048, scanned.get("b.bin").offset);
        // An empty file holds no partition to find.
        refused(folder.newFile(), "Не найден раздел Xbox");
    }

    @Test public void refusesBadDirectoryRangesAndTruncatedImages() throws IOException {
        File small = image(files("default.xbe"), 0);
        patch(small, 65536 + 24, (byte) 10, (byte) 0);
        refused(small, "Повреждён каталог ISO");
        File beyond = image(files("default.xbe"), 0);
        // This root-entry patch must be refused with the same truncation message as the shortened
        // image below.
        patch(beyond, ROOT + 8, (byte) 0, (byte) 0, (byte) 0, (byte) 1);
        refused(beyond, "ISO обрезан");
        File truncated = image(files("default.xbe", "b.bin"), 0);
        // Cutting 4096 bytes off the end must also read as truncated.
        try (RandomAccessFile file = new RandomAccessFile(truncated, "rw")) { file.setLength(file.length() - 4096); }
        refused(truncated, "ISO обрезан");
    }

    @Test public void refusesLoopsBadNamesAndDuplicates() throws IOException {
        File loop = image(files("default.xbe", "b.bin"), 0);
        // The test name calls this patch a loop; it must be refused as a damaged file tree.
        patch(loop, ROOT + 28, (byte) 7, (byte) 0);
        refused(loop, "Повреждённое дерево файлов ISO");
        refused(image(files("default.xbe", "a:b"), 0), "Недопустимый путь в ISO");
        // B.BIN next to b.bin counts as a repeat, so duplicate paths are found regardless of case.
        refused(image(files("default.xbe", "B.BIN", "b.bin"), 0), "Недопустимый или повторный путь в ISO");
        File unnamed = image(files("default.xbe"), 0);
        // Zeroing one byte of the root entry must fail as a damaged file name.
        patch(unnamed, ROOT + 13, (byte) 0);
        refused(unnamed, "Повреждено имя файла ISO");
    }
}
