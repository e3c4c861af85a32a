/*
 * Imports a game disc image into a "disc" folder only when its files match an expected table of
 * sizes and SHA-256 digests. installIso indexes the ISO through XboxIso and matches entry names to
 * expected names without regard to case. It rejects unknown, duplicate or wrongly sized entries,
 * then streams the files in disc-offset order. replace feeds them through a Writer that checks and
 * syncs each file into "disc.importing". It then swaps that folder in, parking the old copy as
 * "disc.previous" until the swap succeeds.
 */
package org.nortevik.port;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Полученные из ISO данные принимаются только при совпадении состава и SHA-256
 * с ожидаемым списком игровых файлов.
 */
final class DiscImporter {
    private static final String DISC = "disc", PREVIOUS = "disc.previous", STAGING = "disc.importing";
    /**
     * MIN_SAVE is 64 MiB (64 << 20) of headroom added to the free-space check; DOMAIN_SIZE is 8
     * GiB, the cap on both the summed expected sizes and the bytes actually written.
     */
    private static final long MIN_SAVE = 64L << 20, DOMAIN_SIZE = 8L << 30;

    final static class Expected {
        final long size;
        final String sha256;

        Expected(long size, String sha256) {
            this.size = size;
            this.sha256 = sha256;
        }
    }

    interface Progress {
        void bytes(long total);
    }

    private interface Extraction {
        void extract(Writer writer) throws Exception;
    }

    private final static class Writer {
        private final File staging;
        private final Map<String, Expected> expected;
        private final Progress progress;
        private final String prefix;
        /**
         * One 1 MiB buffer is reused for every file, so a Writer serves a single extraction at a
         * time.
         */
        private final byte[] buffer = new byte[1 << 20];
        /**
         * found lets file reject a repeated name and lets replace confirm that every expected name
         * arrived.
         */
        private final Set<String> found = new HashSet<>();
        private long total, lastProgress;

        Writer(File staging, Map<String, Expected> expected, Progress progress) throws IOException {
            this.staging = staging;
            this.expected = expected;
            this.progress = progress;
            // The trailing separator stops a sibling such as "disc.importing2" from passing the
            // startsWith test in destination.
            prefix = staging.getCanonicalPath() + File.separator;
        }

        File destination(String n) throws IOException {
            File f = new File(staging, n);
            // Absolute names, names with a colon and names whose canonical path leaves staging,
            // such as "../x", are all refused.
            if (n.startsWith("/") || n.contains(":") || !f.getCanonicalPath().startsWith(prefix))
                throw new IOException("Недопустимый путь в игровых файлах");
            return f;
        }

        void file(String n, InputStream in) throws Exception {
            File f = destination(n);
            Expected e = expected.get(n);
            if (e == null || !found.add(n)) throw new IOException("Файлы не соответствуют официальной USA");
            if (!f.getParentFile().isDirectory() && !f.getParentFile().mkdirs()) throw new IOException("Не удалось создать папку");
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long size = 0;
            try (FileOutputStream out = new FileOutputStream(f)) {
                for (int read; (read = in.read(buffer)) != -1; ) {
                    if (read == 0) throw new IOException("Не удалось прочитать игровые файлы");
                    size += read;
                    total += read;
                    // Checked before writing, so an oversized stream fails at the first read past
                    // its expected size rather than after filling the disk.
                    if (size > e.size || total > DOMAIN_SIZE) throw new IOException("Неверный размер игровых файлов");
                    md.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                    // Progress is reported each time at least 32 MiB more has been written across
                    // all files.
                    if (total - lastProgress >= (32 << 20)) {
                        progress.bytes(total);
                        lastProgress = total;
                    }
                }
                // Synced before close so the contents are on disk before replace renames the
                // folder.
                out.getFD().sync();
            }
            // The loop only catches overshoot; a short file, or one with a matching size but a
            // different digest, fails here.
            if (size != e.size || !hex(md.digest()).equals(e.sha256)) throw new IOException("Файл повреждён или отличается от официальной USA: " + n);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Masking with 255 maps each signed byte to 0..255, giving two lowercase hex digits per
        // byte, the same form as the expected digests.
        for (byte n : b) s.append(String.format(Locale.ROOT, "%02x", n & 255));
        return s.toString();
    }

    static String hash(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            for (byte[] b = new byte[1 << 20];;) { int n = in.read(b); if (n == -1) return hex(md.digest()); md.update(b, 0, n); }
        }
    }

    static void recover(File files) throws IOException {
        File target = new File(files, DISC), old = new File(files, PREVIOUS);
        // Acts only when "disc" is missing but "disc.previous" exists, the state left if replace
        // stops between its two renames.
        if (!target.exists() && old.exists() && !old.renameTo(target)) throw new IOException("Не удалось восстановить прежние игровые файлы");
    }

    static void installIso(File files, FileChannel channel, Map<String, Expected> expected, Progress progress) throws Exception {
        XboxIso iso = new XboxIso(channel);
        Map<String, XboxIso.Entry> entries = iso.index();
        Map<String, String> names = new HashMap<>();
        for (String n : expected.keySet()) names.put(n.toLowerCase(Locale.ROOT), n);
        Map<String, XboxIso.Entry> chosen = new LinkedHashMap<>();
        for (Map.Entry<String, XboxIso.Entry> e : entries.entrySet()) {
            String n = names.get(e.getKey().toLowerCase(Locale.ROOT));
            // A non-null result from put means two ISO names fold to the same expected name.
            if (n == null || chosen.put(n, e.getValue()) != null) throw new IOException("ISO не соответствует официальной USA-версии этой сборки");
            if (e.getValue().size != expected.get(n).size) throw new IOException("Неверный размер файла ISO: " + n);
        }
        if (!chosen.keySet().equals(expected.keySet())) throw new IOException("В ISO не хватает игровых файлов");
        List<String> ordered = new ArrayList<>(chosen.keySet());
        // Sorting by offset makes reads move forward through the image.
        Collections.sort(ordered, (a, b) -> Long.compare(chosen.get(a).offset, chosen.get(b).offset));
        replace(files, expected, progress, w -> {
            for (String n : ordered) try (InputStream raw = iso.open(chosen.get(n))) { w.file(n, raw); }
        });
    }

    private static void replace(File files, Map<String, Expected> expected, Progress progress, Extraction extraction) throws Exception {
        // Undoing an interrupted swap first ensures the staging cleanup and the later renames
        // start from a known layout.
        recover(files);
        File target = new File(files, DISC), staging = new File(files, STAGING), old = new File(files, PREVIOUS);
        remove(staging);
        if (!expected.containsKey("default.xbe")) throw new IOException("Отсутствует описание версии игры");
        long needed = MIN_SAVE;
        for (Expected e : expected.values()) {
            // Checking each size against the remaining budget keeps needed from overflowing; it
            // never exceeds DOMAIN_SIZE.
            if (e.size < 0 || e.size > DOMAIN_SIZE - needed) throw new IOException("Неверное описание игровых файлов");
            needed += e.size;
        }
        // The shortfall is rounded up to whole MiB; for example, 64 MiB plus one byte is reported
        // as 65.
        if (files.getUsableSpace() < needed) throw new IOException("Недостаточно свободного места: требуется ещё " + (needed + (1 << 20) - 1) / (1 << 20) + " МБ");
        if (!staging.mkdirs()) throw new IOException("Нет доступа к папке игры");
        boolean moved = false;
        try {
            Writer writer = new Writer(staging, expected, progress);
            extraction.extract(writer);
            if (!writer.found.equals(expected.keySet())) throw new IOException("Не хватает игровых файлов");
            try (FileOutputStream stamp = new FileOutputStream(new File(staging, ".verified-usa"))) { stamp.write(expected.get("default.xbe").sha256.getBytes("UTF-8")); stamp.getFD().sync(); }
            remove(old);
            // The old copy is removed first so the name "disc.previous" is free for this rename.
            if (target.exists() && !target.renameTo(old)) throw new IOException("Не удалось подготовить замену игровых файлов");
            if (!staging.renameTo(target)) { recover(files); throw new IOException("Не удалось завершить импорт; прежняя игра восстановлена"); }
            // moved is set before the cleanup, so the finally block never deletes the installed
            // folder; a leftover "disc.previous" is cleared by the next replace.
            moved = true; try { remove(old); } catch (IOException ignored) {}
            progress.bytes(writer.total);
        } finally { if (!moved) remove(staging); }
    }

    private static void remove(File f) throws IOException {
        if (f.isDirectory()) { File[] kids = f.listFiles(); if (kids == null) throw new IOException("Не удалось прочитать временную папку"); for (File kid : kids) remove(kid); }
        // Children are deleted depth-first before their folder; a path that does not exist is a
        // no-op.
        if (f.exists() && !f.delete()) throw new IOException("Не удалось удалить временный файл");
    }
}
