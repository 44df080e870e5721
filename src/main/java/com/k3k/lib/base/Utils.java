/*
 * Static external-storage and file helpers that report failure as null or false rather than
 * throwing; writeFile creates its target directory before writing.
 */
package com.k3k.lib.base;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class Utils {
    public static String getExternalStorageDirectory() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Null, not a path, when storage is unmounted, so callers must check before joining
            // paths onto it.
            return null;
        }

        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean createDirectory(String directory) {
        File file = new File(directory);
        // True also when the directory already exists; false if mkdirs fails or the path is an
        // existing plain file.
        return file.isDirectory() || file.mkdirs();
    }

    public static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeFile(String directory, String fileName, byte[] data) {
        if (!createDirectory(directory)) {
            return false;
        }

        try (FileOutputStream stream = new FileOutputStream(new File(directory, fileName))) {
            stream.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
