/*
 * Reads files out of an Xbox disc image through a positional FileChannel. index() calls volume()
 * to find the media descriptor, which sets base, the partition's offset in the image. It then
 * walks every directory tree breadth-first into a path-to-Entry map. open() streams one Entry,
 * whose offset already includes base. Every read is checked against the channel size taken at
 * construction, and catalogue walking caps depth, record count and total bytes so that malformed
 * images end in IOException.
 */
package org.nortevik.port;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Минимальная безопасная обёртка для чтения файлов из Xbox ISO. */
final class XboxIso {
    private static final int SECTOR = 2048;
    private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
    /**
     * Caps the fallback sector scan at the first 512 MiB of the image.
     */
    private static final long SCAN_LIMIT = 512L * 1024 * 1024;
    private final FileChannel channel;
    private final long length;
    /**
     * Zero until volume() finds the descriptor; directory sectors are relative to it.
     */
    private long base;

    XboxIso(FileChannel channel) throws IOException {
        this.channel = channel;
        // Both size() and position(0) throw on channels that cannot seek, and that failure is
        // rewrapped with a user-facing message.
        try { length = channel.size(); channel.position(0); }
        catch (IOException error) {
            throw new IOException("ISO требует произвольного чтения. Скопируйте образ во внутреннюю память и выберите его снова.", error);
        }
    }

    private void checkRange(long offset, long size) throws IOException {
        // Comparing size with length - offset avoids overflow of offset + size; with length 100
        // and offset 90, a size of 20 fails because 20 > 10.
        if (offset < 0 || size < 0 || offset > length || size > length - offset)
            throw new IOException("ISO обрезан или содержит неверные границы файлов");
    }

    private void read(long offset, byte[] data, int size) throws IOException {
        checkRange(offset, size);
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, size);
        while (buffer.hasRemaining()) {
            // The positional read leaves the channel position untouched, and offset +
            // buffer.position() resumes after a short read. A result of -1 or 0 aborts instead of
            // looping forever.
            int read = channel.read(buffer, offset + buffer.position());
            if (read <= 0) throw new EOFException("Не удалось прочитать ISO полностью");
        }
    }

    /**
     * A sector counts only if the magic appears both at its start and in its last 20 bytes, at
     * offset + 2028.
     */
    private static boolean descriptor(byte[] sector, int offset) {
        for (int i = 0; i < MAGIC.length; i++)
            if (sector[offset + i] != MAGIC[i] || sector[offset + SECTOR - MAGIC.length + i] != MAGIC[i]) return false;
        return true;
    }

    private byte[] volume() throws IOException {
        byte[] sector = new byte[SECTOR];
        // These candidate bases are probed before the linear scan; the descriptor is expected
        // 65536 bytes past each.
        long[] fastPositions = {0, 405798912L, 265879552L};
        for (long position : fastPositions) {
            // Candidates whose descriptor sector would fall past the end of the image are skipped.
            if (65536L + position + SECTOR > length) continue;
            read(65536L + position, sector, SECTOR);
            if (descriptor(sector, 0)) { base = position; return sector; }
        }
        byte[] window = new byte[1024 * 1024];
        long max = Math.min(length, SCAN_LIMIT);
        for (long offset = 65536L; offset + SECTOR <= max; offset += window.length) {
            // Rounds the chunk down to whole sectors; with 300000 bytes left, 146 sectors (299008
            // bytes) are read.
            int size = (int) (Math.min(window.length, max - offset) / SECTOR * SECTOR);
            read(offset, window, size);
            for (int pos = 0; pos < size; pos += SECTOR)
                if (descriptor(window, pos)) {
                    base = offset + pos - 65536L;
                    // Returns a one-sector array, like the fast path, rather than the whole 1 MiB
                    // window.
                    return Arrays.copyOfRange(window, pos, pos + SECTOR);
                }
        }
        throw new IOException("Не найден раздел Xbox. Выберите ISO оригинальной USA-версии игры.");
    }

    private static int readUint16(byte[] data, int offset) { return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8); }
    /**
     * Both helpers decode little-endian values.
     */
    private static long readUint32(byte[] data, int offset) { return (readUint16(data, offset) & 0xffffL) | ((long) readUint16(data, offset + 2) << 16); }

    Map<String, Entry> index() throws IOException {
        byte[] root = volume();
        Deque<Directory> work = new ArrayDeque<>();
        // The descriptor holds the root directory's sector at byte 20 and its size at byte 24.
        work.add(new Directory(readUint32(root, 20), readUint32(root, 24), "", 0));
        Set<Long> seenDirectories = new HashSet<>();
        Set<String> seenEntries = new HashSet<>();
        Map<String, Entry> entries = new LinkedHashMap<>();
        int records = 0;
        long catalogBytes = 0;
        while (!work.isEmpty()) {
            Directory directory = work.removeFirst();
            // The catalogue byte total grows only if the earlier tests pass, because of
            // short-circuiting. seenDirectories rejects a sector reached twice, which breaks
            // cycles.
            if (directory.depth > 32 || directory.size < 14L || directory.size > 4L * 1024 * 1024
                    || !seenDirectories.add(directory.sector)
                    || (catalogBytes += directory.size) > 16L * 1024 * 1024) throw new IOException("Повреждён каталог ISO");
            int directorySize = (int) directory.size;
            byte[] data = new byte[directorySize];
            read(base + directory.sector * (long) SECTOR, data, directorySize);
            Deque<Integer> stack = new ArrayDeque<>();
            Set<Integer> visited = new HashSet<>();
            stack.add(0);
            while (!stack.isEmpty()) {
                int node = stack.removeLast();
                // node is a byte offset of a record with a 14-byte header: left link, right link,
                // sector, size, attribute byte, name length, then the name. visited stops loops
                // inside one tree, and records counts across all directories.
                if (node < 0 || node > directorySize - 14 || !visited.add(node) || ++records > 20000)
                    throw new IOException("Повреждённое дерево файлов ISO");
                int nameLength = data[node + 13] & 0xff;
                if (nameLength == 0 || nameLength > directorySize - node - 14) throw new IOException("Повреждено имя файла ISO");
                for (int i = 0; i < nameLength; i++) {
                    int ch = data[node + 14 + i] & 0xff;
                    if (ch < 32 || ch > 126 || ch == '/' || ch == '\\' || ch == ':') throw new IOException("Недопустимый путь в ISO");
                }
                String name = new String(data, node + 14, nameLength, StandardCharsets.US_ASCII);
                String path = directory.prefix + name;
                // Duplicates are compared case-insensitively, so "A.xbe" and "a.xbe" in one
                // directory are rejected.
                if (name.equals(".") || name.equals("..") || path.length() > 1024 || !seenEntries.add(path.toLowerCase(Locale.ROOT)))
                    throw new IOException("Недопустимый или повторный путь в ISO");
                long sector = readUint32(data, node + 4);
                long size = readUint32(data, node + 8);
                checkRange(base + sector * SECTOR, size);
                // Attribute bit 0x10 marks a subdirectory; empty ones are not queued.
                if ((data[node + 12] & 0x10) != 0) {
                    if (size != 0) work.add(new Directory(sector, size, path + "/", directory.depth + 1));
                } else entries.put(path, new Entry(base + sector * SECTOR, size));
                int left = readUint16(data, node), right = readUint16(data, node + 2);
                // Links count 4-byte units, so a link of 3 means byte 12. Taking from the stack's
                // end makes the walk depth-first.
                if (left != 0) stack.add(left * 4);
                if (right != 0) stack.add(right * 4);
            }
        }
        return entries;
    }

    InputStream open(Entry entry) throws IOException {
        checkRange(entry.offset, entry.size);
        return new InputStream() {
            private long position;
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }
            @Override public int read(byte[] output, int offset, int count) throws IOException {
                if (offset < 0 || count < 0 || offset > output.length - count) throw new IndexOutOfBoundsException();
                if (count == 0) return 0;
                // -1 is returned once position reaches the entry size, including at once for empty
                // files.
                if (position == entry.size) return -1;
                // Clamping keeps each read inside the extent even if the caller asks for more.
                count = (int) Math.min(count, entry.size - position);
                int read = channel.read(ByteBuffer.wrap(output, offset, count), entry.offset + position);
                if (read <= 0) throw new EOFException("ISO обрезан при чтении игровых файлов");
                position += read;
                return read;
            }
        };
    }

    /**
     * offset is absolute in the image, base already added, so open() needs no volume state.
     */
    static final class Entry { final long offset, size; Entry(long offset, long size) { this.offset = offset; this.size = size; } }
    private static final class Directory {
        final long sector, size;
        final String prefix;
        final int depth;
        Directory(long sector, long size, String prefix, int depth) { this.sector = sector; this.size = size; this.prefix = prefix; this.depth = depth; }
    }
}
