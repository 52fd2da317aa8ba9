/*
 * Pulls the AndroidManifest.xml entry from an APK zip, reads it whole into a little-endian buffer,
 * and walks its chunks to rebuild elements and attributes as text. readStrings fills the string
 * table that every later chunk indexes. Namespace chunks map each namespace URI to its prefix, and
 * value turns each attribute's typed value into text. Any exception along the way is logged and
 * gives a null result.
 */
package com.mivaria.operate.initialize.xml;

import com.mivaria.operate.support.AlLog;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an APK's AndroidManifest.xml, stored in Android's binary XML format, back as XML text.
 */
public class AndroidManifestParserHelper {
    private static final int RES_XML_TYPE = 0x0003;
    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_XML_START_NAMESPACE_TYPE = 0x0100;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;

    /**
     * The manifest as XML text, each attribute value in double quotes; null when it can't be read.
     */
    public static String readManifest(String apkPath) {
        try (ZipFile zip = new ZipFile(apkPath)) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            if (entry == null) {
                return null;
            }
            // The entry's declared size sets the buffer length. readFully throws if the stream
            // ends early, and that lands in the catch below.
            byte[] bytes = new byte[(int) entry.getSize()];
            try (InputStream in = zip.getInputStream(entry)) {
                new DataInputStream(in).readFully(bytes);
            }
            // The binary XML format stores every number little-endian.
            return decode(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN));
        } catch (Exception e) {
            AlLog.e(e, "readManifest: %s", e.getMessage());
            return null;
        }
    }

    // The file is one XML chunk whose 8-byte header is followed by the string pool, the resource
    // map and the nodes, each a chunk of its own: type, header size, size, then its fields.
    private static String decode(ByteBuffer buf) {
        // The file must start with the XML chunk type; otherwise it is not binary XML and null is
        // returned.
        if (buf.getShort(0) != RES_XML_TYPE) {
            return null;
        }
        // Nodes index into this table, so the string pool must come before them. An index into the
        // empty table throws, and readManifest then returns null.
        String[] strings = new String[0];
        Map<String, String> prefixes = new HashMap<>();
        StringBuilder xml = new StringBuilder();
        // pos starts at 8, right after the outer XML chunk's header, and each chunk's size at
        // offset 4 moves it to the next chunk.
        for (int pos = 8; pos < buf.limit(); pos += buf.getInt(pos + 4)) {
            int type = buf.getShort(pos) & 0xffff;
            if (type == RES_STRING_POOL_TYPE) {
                strings = readStrings(buf, pos);
            } else if (type == RES_XML_START_NAMESPACE_TYPE) {
                // A namespace chunk holds the prefix index at 16 and the URI index at 20. The map
                // runs from URI to prefix, since attributes name their namespace by URI.
                prefixes.put(strings[buf.getInt(pos + 20)], strings[buf.getInt(pos + 16)]);
            } else if (type == RES_XML_START_ELEMENT_TYPE) {
                // After its 16-byte header, an element chunk holds the namespace at 16 and the
                // name at 20, then the attribute start, size and count as 16-bit values at 24, 26
                // and 28. The attribute start counts from offset 16.
                xml.append('<').append(strings[buf.getInt(pos + 20)]);
                int attrs = pos + 16 + (buf.getShort(pos + 24) & 0xffff);
                for (int i = 0; i < (buf.getShort(pos + 28) & 0xffff); i++) {
                    // Attributes are fixed-size records set attribute size apart: with start 20
                    // and size 20, the second one begins at pos + 16 + 20 + 20 = pos + 56.
                    int a = attrs + i * (buf.getShort(pos + 26) & 0xffff);
                    xml.append(' ');
                    // -1 means no namespace, so the name is written bare. Otherwise the URI's
                    // prefix goes before it, as in android:name.
                    if (buf.getInt(a) != -1) {
                        xml.append(prefixes.get(strings[buf.getInt(a)])).append(':');
                    }
                    // & is replaced first so the entities added after it are not escaped again:
                    // a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
                    String value = value(buf, a, strings).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
                    xml.append(strings[buf.getInt(a + 4)]).append("=\"").append(value).append('"');
                }
                // Every element is opened with > even when it is empty; its end chunk later writes
                // the closing tag.
                xml.append(">\n");
            } else if (type == RES_XML_END_ELEMENT_TYPE) {
                xml.append("</").append(strings[buf.getInt(pos + 20)]).append(">\n");
            }
        }
        return xml.toString();
    }

    // An attribute: namespace, name, raw value (a string index or -1), then its typed value's
    // size, a zero byte, data type and data.
    private static String value(ByteBuffer buf, int a, String[] strings) {
        // The raw string wins when present. Otherwise the data type decides: 0x03 is a string
        // index, 0x12 a boolean, 0x01 a resource reference printed as @0x and eight hex digits,
        // 0x11 an int in hex, and any other type prints data in decimal.
        int raw = buf.getInt(a + 8);
        int type = buf.get(a + 15) & 0xff;
        int data = buf.getInt(a + 16);
        if (raw != -1) {
            return strings[raw];
        } else if (type == 0x03) {
            return strings[data];
        } else if (type == 0x12) {
            return data != 0 ? "true" : "false";
        } else if (type == 0x01) {
            return String.format("@0x%08x", data);
        } else if (type == 0x11) {
            return "0x" + Integer.toHexString(data);
        }
        return String.valueOf(data);
    }

    // Each string starts with its length (one or two units), in UTF-8 after its UTF-16 length
    // when the pool's flags say so, else in UTF-16.
    private static String[] readStrings(ByteBuffer buf, int pos) {
        // The pool header holds the string count at 8, the flags at 16 and the strings' start at
        // 20. The offset table follows the header, whose size is at 2.
        String[] strings = new String[buf.getInt(pos + 8)];
        // Flag bit 0x100 marks the strings as UTF-8.
        boolean utf8 = (buf.getInt(pos + 16) & 0x100) != 0;
        int offsets = pos + (buf.getShort(pos + 2) & 0xffff);
        for (int i = 0; i < strings.length; i++) {
            int s = pos + buf.getInt(pos + 20) + buf.getInt(offsets + i * 4);
            if (utf8) {
                // Skips the UTF-16 length, which is one byte, or two when its high bit is set, to
                // reach the UTF-8 byte length.
                s += (buf.get(s) & 0x80) != 0 ? 2 : 1;
                int len = buf.get(s) & 0xff;
                // A set high bit makes the length two bytes: 0x81 0x05 gives (0x01 << 8) | 0x05 =
                // 261, and s moves to the second byte so the text starts at s + 1.
                if ((len & 0x80) != 0) {
                    len = (len & 0x7f) << 8 | buf.get(++s) & 0xff;
                }
                strings[i] = new String(buf.array(), s + 1, len, StandardCharsets.UTF_8);
            } else {
                // UTF-16 lengths count 16-bit units, taking one unit or two when the high bit is
                // set, and the text takes len * 2 bytes after them.
                int len = buf.getShort(s) & 0xffff;
                if ((len & 0x8000) != 0) {
                    len = (len & 0x7fff) << 16 | buf.getShort(s += 2) & 0xffff;
                }
                strings[i] = new String(buf.array(), s + 2, len * 2, StandardCharsets.UTF_16LE);
            }
        }
        return strings;
    }
}
