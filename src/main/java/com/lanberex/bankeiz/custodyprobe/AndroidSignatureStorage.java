/*
 * Persists one byte record per namespace in an AtomicFile under the app's no-backup directory and
 * reads it back. The file name is the unpadded URL-safe Base64 of the SHA-256 of the namespace, so
 * any namespace string maps to a fixed-length name with no path separators. retain writes, syncs
 * and commits the record, then re-reads it and fails unless the stored bytes match.
 */
package com.lanberex.bankeiz.custodyprobe;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/** App-private atomic storage for one native record, kept out of backups. */
final class AndroidSignatureStorage implements OneUseSignatureJournal.Storage {

    private final AtomicFile file;

    AndroidSignatureStorage(Context context, String namespace) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                namespace.getBytes(StandardCharsets.UTF_8)
        );
        // A 32-byte digest gives a 43-character name that contains no '/' or '+'.
        String name = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        file = new AtomicFile(new File(
                context.getNoBackupFilesDir(),
                "receiz-native-signature-v1/" + name
        ));
    }

    @Override
    public byte[] read() throws IOException {
        try {
            return file.readFully();
        } catch (FileNotFoundException missing) {
            // No record yet yields null; if the base file exists but still could not be opened,
            // the error propagates instead of being treated as empty.
            if (file.getBaseFile().exists()) {
                throw missing;
            }
            return null;
        }
    }

    @Override
    public void retain(byte[] value) throws IOException {
        FileOutputStream out = file.startWrite();
        try {
            out.write(value);
            // Syncing the descriptor pushes the bytes to storage before the write is committed.
            out.getFD().sync();
        } catch (IOException error) {
            // failWrite discards the partial write, so the previously committed record, if any,
            // remains in place.
            file.failWrite(out);
            throw error;
        }
        file.finishWrite(out);
        // The read-back check turns a mismatch, including a null read, into an IOException.
        if (!Arrays.equals(value, read())) {
            throw new IOException("The native signature record could not be retained.");
        }
    }
}
