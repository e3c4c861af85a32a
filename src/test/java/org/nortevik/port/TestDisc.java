/*
 * Writes disc images under target/test-discs and serves them through DocumentStore, so the code
 * under test receives content URIs as from the document picker. good() writes its image once per
 * JVM, while variant rewrites its image on every call.
 */
package org.nortevik.port;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.nortevik.port.stubs.DocumentStore;
import org.nortevik.port.stubs.StandInDisc;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The stand-in disc, written once a run, served by the stand-in document provider. */
final class TestDisc {
    /**
     * Made absolute, so it resolves against the build's working directory.
     */
    static final File FOLDER = new File("target/test-discs").getAbsoluteFile();
    /**
     * Guards the one-time write; good() is synchronized so two callers cannot both write.
     */
    private static boolean written;

    /** The stand-in disc's image, served as a content: URI. */
    static synchronized Uri good() throws IOException {
        File image = new File(FOLDER, "standin.iso");
        if (!written) { FOLDER.mkdirs(); StandInDisc.write(image); written = true; }
        return serve(image);
    }

    /** An image of the given files, served as a content: URI. */
    static Uri variant(String name, Map<String, byte[]> files) throws IOException {
        File image = new File(FOLDER, name);
        FOLDER.mkdirs();
        StandInDisc.write(image, files, 0);
        return serve(image);
    }

    static Uri serve(File image) {
        // Each call resets DocumentStore.folder and registers the provider again before building
        // the URI.
        DocumentStore.folder = image.getParentFile();
        Robolectric.setupContentProvider(DocumentStore.class, DocumentStore.AUTHORITY);
        return DocumentStore.uri(image);
    }

    /** Picks and checks the stand-in disc as the launcher does. */
    static void attach() throws Exception {
        IsoSource.attach(RuntimeEnvironment.getApplication(), good(), null);
    }
}
