/*
 * Builds folders inside the GBAEmulator folder on external storage: save and keymappings. Each
 * getter calls mkdirs on every call, which does nothing when the folder already exists.
 */
package storage;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage. Each is made when missing; the calls take no Context,
 * since profile files are named in constructors and static calls.
 */
public class StorageUtil {

    /**
     * The name of the key mappings folder; an earlier copy of the app's folder holds it too.
     */
    public static final String KEY_MAPPINGS_DIR_NAME = "keymappings";

    private static File getAppDirectory() {
        return makeDirectory(new File(Environment.getExternalStorageDirectory(), "GBAEmulator"));
    }

    /**
     * Battery saves; also the folder that sync keeps in step with the remote folder.
     */
    public static File getSaveDirectory() {
        return makeDirectory(new File(getAppDirectory(), "save"));
    }

    public static File getKeyMappingsDir() {
        return makeDirectory(new File(getAppDirectory(), KEY_MAPPINGS_DIR_NAME));
    }

    private static File makeDirectory(File dir) {
        // mkdirs also creates missing parents, so getSaveDirectory works on a fresh install.
        dir.mkdirs();
        return dir;
    }
}
