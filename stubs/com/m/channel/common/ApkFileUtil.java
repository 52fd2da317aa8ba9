package com.m.channel.common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the channel tooling's APK file helper: tells whether an APK carries an APK Signing
 * Block, which a v2 or later signature puts just before the zip's central directory.
 */
public class ApkFileUtil {
    private static final String SIG_BLOCK_MAGIC = "APK Sig Block 42";
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;

    public static boolean isValidApk(File apk) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            // The end of central directory record ends the file, after a comment of up to 64 KB.
            int tail = (int) Math.min(file.length(), EOCD_SIZE + 0xffff);
            ByteBuffer buf = ByteBuffer.allocate(tail).order(ByteOrder.LITTLE_ENDIAN);
            file.seek(file.length() - tail);
            file.readFully(buf.array());
            for (int i = tail - EOCD_SIZE; i >= 0; i--) {
                if (buf.getInt(i) == EOCD_SIGNATURE) {
                    long centralDir = buf.getInt(i + 16) & 0xffffffffL;
                    if (centralDir < SIG_BLOCK_MAGIC.length()) {
                        return false;
                    }
                    byte[] magic = new byte[SIG_BLOCK_MAGIC.length()];
                    file.seek(centralDir - magic.length);
                    file.readFully(magic);
                    return SIG_BLOCK_MAGIC.equals(new String(magic, StandardCharsets.US_ASCII));
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
