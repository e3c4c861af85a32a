/*
 * Plain JUnit tests of DiscImporter against an image that StandInDisc writes into a temporary
 * folder. expected() lists every file that StandInDisc.files() returns, with its size and
 * lowercase hex SHA-256, and tests alter one entry of that map to force a failed check.
 * installIso() reads the image through a FileChannel, reports byte counts to a callback and places
 * the verified set in files/disc. The tests check that neither disc.importing nor disc.previous
 * remains, and recover() turns a leftover disc.previous back into disc.
 */
package org.nortevik.port;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.nortevik.port.stubs.StandInDisc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DiscImporterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static final Map<String, byte[]> FILES = StandInDisc.files();

    private static Map<String, DiscImporter.Expected> expected() throws Exception {
        Map<String, DiscImporter.Expected> expected = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> file : FILES.entrySet()) {
            StringBuilder hex = new StringBuilder();
            // Masking with 255 turns the signed byte into 0..255 so that %02x gives two digits;
            // for example, byte -1 becomes "ff".
            for (byte b : MessageDigest.getInstance("SHA-256").digest(file.getValue())) hex.append(String.format("%02x", b & 255));
            expected.put(file.getKey(), new DiscImporter.Expected(file.getValue().length, hex.toString()));
        }
        return expected;
    }

    private void install(File files, Map<String, DiscImporter.Expected> expected, List<Long> progress) throws Exception {
        File image = new File(folder.getRoot(), "disc.iso");
        // Written once per test and then reused, so the loop in the hash and size test reads the
        // same image twice.
        if (!image.exists()) StandInDisc.write(image);
        try (RandomAccessFile file = new RandomAccessFile(image, "r"); FileChannel channel = file.getChannel()) {
            // progress::add records every byte count the importer reports, in order.
            DiscImporter.installIso(files, channel, expected, progress::add);
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test public void installReplacesThePreviousSetWithTheVerifiedFiles() throws Exception {
        File files = folder.newFolder("files");
        write(new File(files, "disc/old.bin"), "old");
        List<Long> progress = new ArrayList<>();
        install(files, expected(), progress);
        File disc = new File(files, "disc");
        assertArrayEquals(FILES.get("default.xbe"), Files.readAllBytes(new File(disc, "default.xbe").toPath()));
        // The 25 entries include the .verified-usa marker, which holds the hash expected for
        // default.xbe. The old file and disc.previous are gone after the swap.
        assertEquals(25, disc.list().length);
        assertEquals(expected().get("default.xbe").sha256, new String(Files.readAllBytes(new File(disc, ".verified-usa").toPath())));
        assertFalse(new File(disc, "old.bin").exists());
        assertFalse(new File(files, "disc.previous").exists());
        // The first report is already at least 32 MiB (32L << 20 = 33,554,432 bytes), and the last
        // equals the summed size of all files.
        assertTrue(progress.size() > 1 && progress.get(0) >= 32L << 20);
        assertEquals(FILES.values().stream().mapToLong(b -> b.length).sum(), (long) progress.get(progress.size() - 1));
    }

    @Test public void aWrongSizeOrHashKeepsThePreviousSet() throws Exception {
        File files = folder.newFolder("files");
        write(new File(files, "disc/old.bin"), "old");
        Map<String, DiscImporter.Expected> hash = expected();
        // One map keeps data04.bin's size but gives it data00.bin's hash, and the other keeps its
        // hash with size 1. Either must fail with a message naming data04.bin and leave the
        // previous folder untouched.
        hash.put("data04.bin", new DiscImporter.Expected(hash.get("data04.bin").size, hash.get("data00.bin").sha256));
        Map<String, DiscImporter.Expected> size = expected();
        size.put("data04.bin", new DiscImporter.Expected(1, hash.get("data04.bin").sha256));
        for (Map<String, DiscImporter.Expected> wrong : List.of(hash, size)) {
            try { install(files, wrong, new ArrayList<>()); fail("installed"); }
            catch (IOException e) { assertTrue(e.getMessage(), e.getMessage().contains("data04.bin")); }
            assertEquals("[old.bin]", java.util.Arrays.toString(new File(files, "disc").list()));
            assertFalse(new File(files, "disc.importing").exists());
        }
    }

    @Test public void refusesWithoutSpaceAndRecoversAnInterruptedReplacement() throws Exception {
        // A target folder that does not exist is refused with the free-space message.
        try { install(new File(folder.getRoot(), "absent"), expected(), new ArrayList<>()); fail("installed"); }
        catch (IOException e) { assertTrue(e.getMessage(), e.getMessage().startsWith("Недостаточно свободного места")); }
        File files = folder.newFolder("files");
        // A disc.previous with no disc beside it simulates an interrupted replacement, and
        // recover() moves it back into place.
        write(new File(files, "disc.previous/old.bin"), "old");
        DiscImporter.recover(files);
        assertTrue(new File(files, "disc/old.bin").isFile());
        assertFalse(new File(files, "disc.previous").exists());
    }
}
