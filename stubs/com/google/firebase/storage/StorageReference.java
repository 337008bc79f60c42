// Stand-in for Cloud Storage: an object path; bytes and content type are kept in memory, and a copy of
// the bytes is written under the JVM's temp dir so that download URLs serve them.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StorageReference {
    private static final Map<String, Stored> OBJECTS = new ConcurrentHashMap<>();
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "storage-stand-in");
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    // Joins the paths; empty segments are dropped.
    public StorageReference child(String childPath) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : childPath.split("/")) {
            if (part.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(part);
        }
        return new StorageReference(joined.toString());
    }

    // Without a leading slash; "" for the root.
    public String getPath() {
        return path;
    }

    public Task<StorageMetadata> putBytes(byte[] bytes, StorageMetadata metadata) {
        StorageMetadata stored = new StorageMetadata(metadata == null ? null : metadata.getContentType());
        try {
            File copy = new File(ROOT, path);
            copy.getParentFile().mkdirs();
            Files.write(copy.toPath(), bytes);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        OBJECTS.put(path, new Stored(bytes.clone(), stored));
        return Tasks.forResult(stored);
    }

    public Task<byte[]> getBytes(long maxSize) {
        Stored object = OBJECTS.get(path);
        if (object == null) return missing();
        if (object.bytes.length > maxSize) {
            return Tasks.forException(new IllegalStateException("Object " + path + " is larger than " + maxSize + " bytes"));
        }
        return Tasks.forResult(object.bytes.clone());
    }

    public Task<StorageMetadata> getMetadata() {
        Stored object = OBJECTS.get(path);
        return object == null ? missing() : Tasks.forResult(object.metadata);
    }

    // A file: URL of the copy that putBytes wrote.
    public Task<Uri> getDownloadUrl() {
        if (!OBJECTS.containsKey(path)) return missing();
        return Tasks.forResult(Uri.fromFile(new File(ROOT, path)));
    }

    private <T> Task<T> missing() {
        return Tasks.forException(new IllegalStateException("Object does not exist at " + path));
    }

    private static final class Stored {
        final byte[] bytes;
        final StorageMetadata metadata;

        Stored(byte[] bytes, StorageMetadata metadata) {
            this.bytes = bytes;
            this.metadata = metadata;
        }
    }
}
