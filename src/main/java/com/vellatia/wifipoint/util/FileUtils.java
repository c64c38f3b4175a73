/*
 * Reads a whole file into a string, and closes streams without letting a close error escape.
 */
package com.vellatia.wifipoint.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    /** The file's text, or null when it cannot be read. NUL bytes read as spaces. */
    public static String readFile(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Copies in 1024-byte chunks until read reports no more bytes, so the file may be any
            // length.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Decodes only after all bytes are collected, so a character split across two chunks
            // still decodes as UTF-8.
            return out.toString("UTF-8").replace('\0', ' ');
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path, including a failed open where in is still null, which
            // closeQuietly skips.
            closeQuietly(in);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
