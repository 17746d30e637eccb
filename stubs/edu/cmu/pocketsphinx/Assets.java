// Stand-in for PocketSphinx's Assets (the library is served by no registry here): only what
// PocketSphinxPlugin calls.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the app's assets under sync/ into the app's external files folder, where the recognizer
 * reads its files.
 */
public class Assets {

    private static final String SYNC_DIR = "sync";

    private final AssetManager assetManager;
    private final File externalDir;

    public Assets(Context context) {
        assetManager = context.getAssets();
        externalDir = context.getExternalFilesDir(null);
    }

    /**
     * sync/a/b lands in <external files folder>/a/b. Returns that folder.
     */
    public File syncAssets() throws IOException {
        // The library's Assets constructor already throws IOException when there is no external
        // files folder; this stub checks only here, when syncing.
        if (externalDir == null)
            throw new IOException("no external files folder");
        copy(SYNC_DIR, externalDir);
        return externalDir;
    }

    // An asset path that lists children is a folder, anything else a file
    private void copy(String path, File dest) throws IOException {
        String[] names = assetManager.list(path);
        if (names != null && names.length > 0) {
            for (String name : names) {
                copy(path + "/" + name, new File(dest, name));
            }
            return;
        }
        dest.getParentFile().mkdirs();
        InputStream in = assetManager.open(path);
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
