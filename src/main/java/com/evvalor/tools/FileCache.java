/*
 * Maps URLs to file names in one cache folder and stores bitmaps there. The folder is basePath
 * when external storage is mounted and the app's internal cache folder otherwise, and it is
 * created if absent. getFile and store build the same path from makeFilename, so getFile names the
 * file that store wrote.
 */
package com.evvalor.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

public class FileCache {

    private File cacheDir;

    public FileCache(Context context, String basePath) {
        //Find the dir to save cached images
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheDir = new File(basePath);
        else
            cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File getFile(String url) {
        String filename = makeFilename(url);
        return new File(cacheDir, filename);
    }

    public void store(String url, Bitmap bitmap) {
        String filename = makeFilename(url);
        Pictures.storeBitmap(bitmap, cacheDir.getAbsolutePath() + "/" + filename);
    }

    public static String makeFilename(String url) {
        String name = url.replace("http", "").replace(".", "_").replace("%", "_").replace("/", "_").replace(":", "_");
        return encryptFilename(name);
    }

    public static String encryptFilename(String in) {
        boolean first = true;
        String out = "";

        for (int i = 0; i < in.length(); i++) {
            Character c = in.charAt(i);
            // Once a dot falls in the last four characters, that dot and everything after it are
            // copied unchanged, keeping an extension readable before the .pdf and .jpg swaps.
            if (Character.valueOf('.').equals(c))
                if (i > (in.length() - 5))
                    first = false;
            out += (first ? encryptChar(c) : c);
        }
        out = out.replace(".pdf", ".dat").replace(".jpg", ".dtt");
        return out;
    }

    private static Character encryptChar(Character c) {
        // Only b to x and B to X move up one letter; a, y, z, A, Y, Z and all other characters
        // stay as they are.
        if (c.compareTo('a') > 0 && c.compareTo('y') < 0)
            return (char) (c + 1);
        if (c.compareTo('A') > 0 && c.compareTo('Y') < 0)
            return (char) (c + 1);
        return (c);
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        // Only deletes the top-level entries. A non-empty subdirectory is not removed. A missing
        // or unreadable folder has nothing to delete.
        if (files == null) return;
        for (File f : files) {
            f.delete();
        }
    }

}
