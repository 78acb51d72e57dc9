/*
 * Replacement for Walle's channel reader (not served by a registry): it reads the channel that was
 * written into the installed APK's signing block (scheme v2), as a JSON value under the ID
 * 0x71777777, and gives null when there is none.
 */
package com.meituan.android.walle;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class WalleChannelReader {

    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    private static final String SIGNING_BLOCK_MAGIC = "APK Sig Block 42";

    private WalleChannelReader() {
    }

    public static String getChannel(Context context) {
        try {
            String json = readChannelValue(new File(context.getApplicationInfo().sourceDir));
            return json == null ? null : new JSONObject(json).optString("channel", null);
        } catch (Exception e) {
            return null;
        }
    }

    private static String readChannelValue(File apk) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long length = file.length();
            // The end of central directory record is 22 bytes followed by a comment of at most
            // 65535 bytes, whose length it gives.
            for (long eocd = length - EOCD_SIZE; eocd >= 0 && eocd >= length - EOCD_SIZE - 0xffff; eocd--) {
                file.seek(eocd);
                if (readInt(file) != EOCD_SIGNATURE) continue;
                file.seek(eocd + 20);
                if (eocd + EOCD_SIZE + readShort(file) != length) continue;
                file.seek(eocd + 16);
                return readSigningBlockValue(file, Integer.toUnsignedLong(readInt(file)));
            }
        }
        return null;
    }

    /**
     * The signing block ends right before the central directory with its size and magic; its
     * ID-value pairs each start with an 8-byte length that covers the 4-byte ID and the value.
     */
    private static String readSigningBlockValue(RandomAccessFile file, long centralDirOffset) throws IOException {
        long pairsEnd = centralDirOffset - 24;
        if (pairsEnd < 8) return null;
        file.seek(pairsEnd);
        long blockSize = readLong(file);
        byte[] magic = new byte[16];
        file.readFully(magic);
        if (!SIGNING_BLOCK_MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))) return null;
        long position = centralDirOffset - blockSize;
        while (position >= 0 && position + 12 <= pairsEnd) {
            file.seek(position);
            long pairLength = readLong(file);
            if (pairLength < 4 || position + 8 + pairLength > pairsEnd) return null;
            if (readInt(file) == CHANNEL_BLOCK_ID) {
                byte[] value = new byte[(int) (pairLength - 4)];
                file.readFully(value);
                return new String(value, StandardCharsets.UTF_8);
            }
            position += 8 + pairLength;
        }
        return null;
    }

    private static int readShort(RandomAccessFile file) throws IOException {
        return Short.toUnsignedInt(Short.reverseBytes(file.readShort()));
    }

    private static int readInt(RandomAccessFile file) throws IOException {
        return Integer.reverseBytes(file.readInt());
    }

    private static long readLong(RandomAccessFile file) throws IOException {
        return Long.reverseBytes(file.readLong());
    }
}
