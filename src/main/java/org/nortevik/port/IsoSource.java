/*
 * Checks that a user-picked disc image matches a bundled identity table, and remembers it so it
 * can be reopened later. attach accepts only a content URI. It indexes the image and requires
 * exactly the 24 files listed in the identity asset, with matching sizes. It then hashes each file
 * with SHA-256, reports progress, and atomically writes the URI, the image length and the file
 * table to a JSON file in app storage. open reads that JSON back, reopens the URI and rejects the
 * image if its length, directory or default.xbe hash has changed; the caller must close the
 * returned Opened.
 */
package org.nortevik.port;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class IsoSource {
    interface Progress { void bytes(long done, long total); }

    /**
     * names, offsets and sizes are parallel arrays read by the same index; length is the whole
     * image size in bytes.
     */
    static final class Snapshot {
        final Uri uri;
        final long length;
        final String[] names;
        final long[] offsets;
        final long[] sizes;
        Snapshot(Uri uri, long length, String[] names, long[] offsets, long[] sizes) {
            this.uri = uri;
            this.length = length;
            this.names = names;
            this.offsets = offsets;
            this.sizes = sizes;
        }
    }

    /**
     * Owns the descriptor until close; the snapshot is plain data and stays usable afterwards.
     */
    static final class Opened implements AutoCloseable {
        final ParcelFileDescriptor descriptor;
        final Snapshot snapshot;

        Opened(ParcelFileDescriptor descriptor, Snapshot snapshot) {
            this.descriptor = descriptor;
            this.snapshot = snapshot;
        }

        @Override
        public void close() throws IOException {
            descriptor.close();
        }
    }

    private static final String FILE = "iso-source.json";
    /**
     * Progress is reported at most once per 32 MiB step of the bytes hashed.
     */
    private static final long VERIFY_STEP = 32L * 1024L * 1024L;

    private static AtomicFile store(Context context) {
        return new AtomicFile(new File(context.getFilesDir(), FILE));
    }

    /**
     * Reads to end of stream and fails as soon as the total would pass limit; with a 64 KiB limit,
     * the chunk that takes the total past 65536 bytes throws. An empty stream yields an empty
     * array.
     */
    private static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (out.size() + read > limit) {
                throw new IOException("Слишком большое описание ISO");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Maps lowercase root file names to objects holding "size" and "sha256"; the asset is capped
     * at 64 KiB.
     */
    private static JSONObject identity(Context context) throws Exception {
        try (InputStream in = context.getAssets().open("disc-identity.json")) {
            return new JSONObject(new String(readAll(in, 64 * 1024),
                    StandardCharsets.UTF_8));
        }
    }

    /**
     * Only checks that the stored description exists; its contents are checked later by open.
     */
    static boolean selected(Context context) {
        return store(context).getBaseFile().isFile();
    }

    private static Map<String, XboxIso.Entry> entries(FileChannel channel,
                                                     JSONObject identity)
            throws Exception {
        ByteBuffer magic = ByteBuffer.allocate(4);
        // A positional read fills up to 4 bytes and leaves the count in position, so an image
        // shorter than 2 bytes skips the ZIP check.
        channel.read(magic, 0);
        // A "PK" header means a ZIP archive rather than a disc image.
        if (magic.position() >= 2 && magic.array()[0] == 'P' && magic.array()[1] == 'K') {
            throw new IOException("ZIP не поддерживается. Выберите ISO DOA3 USA.");
        }
        Map<String, XboxIso.Entry> indexed = new XboxIso(channel).index();
        // A TreeMap keeps names sorted, and the saved file table follows that order.
        Map<String, XboxIso.Entry> exact = new TreeMap<>();
        for (Map.Entry<String, XboxIso.Entry> item : indexed.entrySet()) {
            String name = item.getKey().toLowerCase(Locale.ROOT);
            // Each indexed name must be listed in identity, sit at the root, be unique after
            // lowercasing and have the listed size; any miss rejects the whole image.
            if (!identity.has(name) || name.contains("/") ||
                    exact.put(name, item.getValue()) != null ||
                    item.getValue().size != identity.getJSONObject(name).getLong("size")) {
                throw new IOException("ISO не соответствует DOA3 USA этой сборки");
            }
        }
        // Together with the per-name checks, this means identity must list exactly 24 names and
        // every one must be present.
        if (exact.size() != identity.length() || exact.size() != 24) {
            throw new IOException("В ISO не хватает файлов DOA3 USA");
        }
        return exact;
    }

    /**
     * hashed[0] is a running count shared across calls, so progress spans all files; total is the
     * grand total passed through to the callback.
     */
    private static String digest(XboxIso iso, XboxIso.Entry entry, byte[] buffer,
                                 Progress progress, long[] hashed, long total)
            throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long done = 0;
        // Counted from the last 32 MiB mark of the shared total, so files smaller than a step
        // still move the progress on.
        long announced = hashed[0] - hashed[0] % VERIFY_STEP;
        try (InputStream input = iso.open(entry)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                // A zero-length read is treated as a failure instead of looping on it.
                if (read == 0) {
                    throw new IOException("Не удалось прочитать ISO");
                }
                digest.update(buffer, 0, read);
                done += read;
                hashed[0] += read;
                if (progress != null && hashed[0] - announced >= VERIFY_STEP) {
                    progress.bytes(hashed[0], total);
                    announced = hashed[0];
                }
            }
        }
        // A stream that ends early leaves done below the indexed size.
        if (done != entry.size) {
            throw new IOException("ISO обрезан");
        }
        StringBuilder hex = new StringBuilder();
        // Gives 64 lowercase hex characters, the same form as the identity "sha256" values.
        for (byte value : digest.digest()) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    static Snapshot attach(Context context, Uri uri, Progress progress)
            throws Exception {
        // Only URIs from the system picker are accepted, so the same URI can be reopened later
        // through the content resolver.
        if (!"content".equals(uri.getScheme())) {
            throw new IOException("Выберите ISO через системный выбор файлов");
        }
        JSONObject identity = identity(context);
        ParcelFileDescriptor descriptor =
                context.getContentResolver().openFileDescriptor(uri, "r");
        if (descriptor == null) {
            throw new IOException("Нет доступа к ISO");
        }
        Snapshot snapshot;
        // AutoCloseInputStream closes the descriptor when this block ends, so attach keeps no open
        // handle.
        try (FileInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
            FileChannel channel = input.getChannel();
            Map<String, XboxIso.Entry> indexed = entries(channel, identity);
            XboxIso iso = new XboxIso(channel);
            long total = 0;
            for (XboxIso.Entry entry : indexed.values()) {
                total += entry.size;
            }
            // A one-element array lets digest advance a counter shared across all files.
            long[] done = new long[] {0};
            // One 4 MiB buffer is reused for every file.
            byte[] buffer = new byte[4 * 1024 * 1024];
            // Hash files in on-disc order to keep reads sequential.
            List<String> order = new ArrayList<>(indexed.keySet());
            order.sort((a, b) -> Long.compare(indexed.get(a).offset, indexed.get(b).offset));
            for (String name : order) {
                if (!digest(iso, indexed.get(name), buffer, progress, done, total)
                        .equals(identity.getJSONObject(name).getString("sha256"))) {
                    throw new IOException("ISO повреждён или отличается от DOA3 USA: " + name);
                }
            }
            // Names come out in sorted key order, not disc order; offsets and sizes are filled in
            // at the same index.
            String[] names = indexed.keySet().toArray(new String[0]);
            long[] offsets = new long[names.length];
            long[] sizes = new long[names.length];
            for (int index = 0; index < names.length; index++) {
                offsets[index] = indexed.get(names[index]).offset;
                sizes[index] = indexed.get(names[index]).size;
            }
            snapshot = new Snapshot(uri, channel.size(), names, offsets,
                    sizes);
            // Step reports can leave the last partial step unreported, so completion is reported
            // explicitly.
            if (progress != null) {
                progress.bytes(total, total);
            }
        }
        // open rejects any version other than 1.
        JSONObject value = new JSONObject().put("version", 1)
                .put("uri", uri.toString()).put("length", snapshot.length);
        JSONArray files = new JSONArray();
        for (int index = 0; index < snapshot.names.length; index++) {
            files.put(new JSONObject().put("name", snapshot.names[index])
                    .put("offset", snapshot.offsets[index])
                    .put("size", snapshot.sizes[index]));
        }
        value.put("files", files);
        AtomicFile file = store(context);
        FileOutputStream output = null;
        // startWrite and finishWrite replace the file atomically; on failure, failWrite discards
        // the partial write before the exception is rethrown.
        try {
            output = file.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
            return snapshot;
        } catch (Exception e) {
            if (output != null) {
                file.failWrite(output);
            }
            throw e;
        }
    }

    /**
     * Needs a description written by attach; openRead throws if none exists.
     */
    static Opened open(Context context) throws Exception {
        JSONObject value;
        try (InputStream input = store(context).openRead()) {
            value = new JSONObject(new String(readAll(input, 64 * 1024),
                    StandardCharsets.UTF_8));
        }
        if (value.getInt("version") != 1) {
            throw new IOException("Выберите ISO заново");
        }
        // The stored URI is checked again, because the JSON on disk could hold any value.
        Uri uri = Uri.parse(value.getString("uri"));
        if (!"content".equals(uri.getScheme())) {
            throw new IOException("Недопустимый источник ISO");
        }
        ParcelFileDescriptor descriptor =
                context.getContentResolver().openFileDescriptor(uri, "r");
        if (descriptor == null) {
            throw new IOException("ISO недоступен. Выберите его заново.");
        }
        // The descriptor is handed to the caller only on success.
        boolean transferred = false;
        try {
            JSONObject identity = identity(context);
            Snapshot snapshot;
            try (FileInputStream input =
                         new ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(descriptor.getFileDescriptor()))) {
                FileChannel channel = input.getChannel();
                long length = channel.size();
                // A different length means the image was replaced or changed since attach.
                if (length != value.getLong("length")) {
                    throw new IOException("ISO изменён. Выберите его заново.");
                }
                Map<String, XboxIso.Entry> indexed = entries(channel, identity);
                JSONArray files = value.getJSONArray("files");
                if (files.length() != indexed.size()) {
                    throw new IOException("Повреждено описание ISO");
                }
                String[] names = new String[files.length()];
                long[] offsets = new long[names.length];
                long[] sizes = new long[names.length];
                Set<String> seen = new HashSet<>();
                // Each stored entry must match the current index by name, offset and size, and the
                // seen set rejects repeats; with the equal counts above, the two sets are
                // identical.
                for (int index = 0; index < names.length; index++) {
                    JSONObject file = files.getJSONObject(index);
                    String name = file.getString("name");
                    XboxIso.Entry entry = indexed.get(name);
                    if (entry == null || !seen.add(name) ||
                            entry.offset != file.getLong("offset") ||
                            entry.size != file.getLong("size")) {
                        throw new IOException("Каталог ISO изменён. Выберите его заново.");
                    }
                    names[index] = name;
                    offsets[index] = entry.offset;
                    sizes[index] = entry.size;
                }
                XboxIso iso = new XboxIso(channel);
                // Only default.xbe is hashed again, with a 1 MiB buffer and no progress; total is
                // 0 because no callback reads it.
                if (!digest(iso, indexed.get("default.xbe"),
                        new byte[1024 * 1024], null, new long[] {0}, 0)
                        .equals(identity.getJSONObject("default.xbe").getString("sha256"))) {
                    throw new IOException("Неверная версия XBE в ISO");
                }
                snapshot = new Snapshot(uri, length, names, offsets,
                        sizes);
            }
            Opened opened = new Opened(descriptor, snapshot);
            transferred = true;
            return opened;
        } finally {
            // Any exception or failed check before the hand-off closes the descriptor here.
            if (!transferred) {
                descriptor.close();
            }
        }
    }
}
