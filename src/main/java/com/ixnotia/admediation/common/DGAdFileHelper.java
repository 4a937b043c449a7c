/*
 * Reads and writes whole files as UTF-8 strings, by path for files under the app's files directory
 * and by name for bundled assets. Failures turn into null or false; file errors are recorded
 * through DGAdSetting, but a missing asset is not.
 */
package com.ixnotia.admediation.common;

import android.content.Context;

import com.ixnotia.admediation.DGAdSetting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Cache files in the app's files dir, and bundled assets, as UTF-8 text.
 */
public class DGAdFileHelper {

    public static String getFilePath(Context context, String name) {
        // Only builds the path; no file is created.
        return new File(context.getFilesDir(), name).getPath();
    }

    public static boolean isFileExists(String path) {
        // False for a directory as well as for a missing path.
        return new File(path).isFile();
    }

    /**
     * The file's text, or null when it cannot be read.
     */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return readAll(in);
        } catch (IOException e) {
            DGAdSetting.recordException(e);
            return null;
        }
    }

    public static boolean writeFile(String path, String data) {
        // Replaces any earlier content of the file.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            DGAdSetting.recordException(e);
            return false;
        }
    }

    /**
     * The asset's text, or null when the asset is missing.
     */
    public static String readAssetFileData(Context context, String asset) {
        try (InputStream in = context.getAssets().open(asset)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read blocks until it gets at least one byte and returns -1 at end of stream, so with
        // this non-empty buffer the loop stops only at the end.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        // Decoded once at the end, so a multi-byte character split between two 8192-byte reads
        // still comes out whole.
        return out.toString("UTF-8");
    }
}
