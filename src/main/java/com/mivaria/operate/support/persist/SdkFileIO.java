/*
 * Small file helpers: read a UTF-8 file as text, join path parts with slashes, and create a
 * directory tree when it is absent.
 */
package com.mivaria.operate.support.persist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SdkFileIO {

    /**
     * The file's text, or "" when it can't be read.
     */
    public static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file gives the same "" as an empty one, so callers cannot
            // tell them apart.
            return "";
        }
    }

    public static String join(String... parts) {
        // Parts are joined as given: ("a","b") gives a/b, and ("a/","b") gives a//b.
        return String.join("/", parts);
    }

    public static void mkdirsIfNeed(File dir) throws IOException {
        // An existing directory is left alone. A path taken by a file, or one that cannot be
        // created, throws.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
    }
}
