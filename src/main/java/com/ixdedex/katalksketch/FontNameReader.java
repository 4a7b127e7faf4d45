/*
 * Extracts the family, subfamily, unique ID and full-name strings from the name table of a
 * TrueType or OpenType font file. readNames opens the file into the shared file field, which the
 * private readers then read big-endian from, so those readers only work during a readNames call.
 * It checks the 4-byte tag against three accepted values and walks the table directory. When it
 * reaches the name table, it loads that table into a byte array and decodes records with name IDs
 * 1 to 4, using a charset chosen from each record's platform and encoding IDs. The result is null
 * unless a family name was decoded.
 */
package com.ixdedex.katalksketch;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

class FontNameReader {

    public static class FontNames {
        public String family;
        public String subfamily = "";
        public String uniqueId = "";
        public String fullName = "";
    }

    private RandomAccessFile file = null;

    private int readUnsignedByte() throws IOException {
        return file.read() & 0xff;
    }

    /**
     * Big-endian 16-bit value from a byte array; bytes 0x01 0x02 at pos give 258.
     */
    private int readUnsignedShortAt(byte[] arr, int pos) {
        return ((arr[pos] & 0xff) << 8) | (arr[pos + 1] & 0xff);
    }

    private void readFully(byte[] b) throws IOException {
        if (file.read(b) != b.length) {
            throw new IOException();
        }
    }

    private int readUnsignedShort() throws IOException {
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    /**
     * A value with the top bit set comes out negative, which is why the table offset is checked
     * for being below zero.
     */
    private int readInt() throws IOException {
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) |
                readUnsignedByte();
    }

    /**
     * Charset.forName throws on an illegal, unsupported or null name, so true means only that the
     * lookup succeeded.
     */
    public boolean isCharsetSupported(String charsetName) {
        boolean supported = false;
        try {
            supported = Charset.forName(charsetName) != null;
        } catch (IllegalCharsetNameException exc) {
            supported = false;
        } catch (UnsupportedCharsetException exc) {
            supported = false;
        } catch (Exception exc) {
            supported = false;
        }
        return supported;
    }

    public FontNames readNames(String name) {
        long tag;
        int i;
        int j;
        FontNames ret = null;
        // collects the names; returned only once a family name is found
        FontNames found = new FontNames();

        try {
            file = new RandomAccessFile(name, "r");

            tag = readInt();
            if (tag != 0x74727565 && // Macintosh TrueType
                    tag != 0x00010000 && // Windows TrueType
                    tag != 0x4F54544F) // OpenType
            {
                // The finally block still runs here, so the file is closed on this early return
                // too.
                return null;
            }

            int numTables = readUnsignedShort();
            // Skips the three remaining offset-table fields, leaving the file pointer at the first
            // 16-byte directory entry (tag, checksum, offset, length).
            readUnsignedShort();
            readUnsignedShort();
            readUnsignedShort();

            for (j = 0; j < numTables; j++) {
                tag = readInt();
                // checksum
                readInt();

                int offset = readInt();
                int length = readInt();

                // Read table "name"
                if (tag == 0x6E616D65) {
                    // The table needs at least its 6 header bytes and must end inside the file;
                    // with a length of 1000, offset 900 and length 200, 200 > 100 throws, and
                    // readNames returns null.
                    if (offset < 0 || length < 6 || length > file.length() - offset) {
                        throw new IOException();
                    }
                    byte names[] = new byte[length];

                    file.seek(offset);
                    readFully(names);

                    // Bytes 2-3 of the table hold the record count, and bytes 4-5 hold where
                    // string storage begins.
                    int n_names = readUnsignedShortAt(names, 2);

                    int itemStartArea = 6;
                    int nameListStartAreaOffset = readUnsignedShortAt(names, 4);
                    for (i = 0; i < n_names; i++) {
                        // Records are 12 bytes each and start after the 6-byte header, so record 2
                        // begins at byte 30.
                        int idx_offset = i * 12 + itemStartArea;
                        // Stops when the count claims more records than the table holds, so reads
                        // stay inside the array.
                        if (idx_offset + 12 > names.length) {
                            break;
                        }

                        int platform_id = readUnsignedShortAt(names, idx_offset);
                        int encoding_id = readUnsignedShortAt(names, idx_offset + 2);
                        // language id
                        readUnsignedShortAt(names, idx_offset + 4);
                        int name_id = readUnsignedShortAt(names, idx_offset + 6);
                        int str_len = readUnsignedShortAt(names, idx_offset + 8);
                        // String offsets are relative to the storage area, so adding its start
                        // gives a position within the loaded table.
                        int str_off = readUnsignedShortAt(names, idx_offset + 10) + nameListStartAreaOffset;

                        if (name_id <= 4) {
                            String charsetName = null;
                            if (platform_id == 1 /*Macintosh*/) {
                                // Mac Roman falls back to UTF-8 when the runtime lacks it, while
                                // Korean records are left without a charset, and so skipped, when
                                // euc-kr is unavailable.
                                if (encoding_id == 0) {
                                    // Roman
                                    charsetName = isCharsetSupported("x-MacRoman") ? "x-MacRoman" : "utf-8";
                                } else if (encoding_id == 3) {
                                    // Korean
                                    if (isCharsetSupported("euc-kr")) {
                                        charsetName = "euc-kr";
                                    }
                                }
                            } else if (platform_id /*Windows*/ == 3) {
                                // On Windows only encoding 1 gets a charset, so records with other
                                // encodings are skipped.
                                if (encoding_id == 1) {
                                    // Unicode
                                    charsetName = "utf-16";
                                }
                            } else if (platform_id == 0) {
                                // Unicode
                                charsetName = "utf-16";
                            }

                            // Records with no chosen charset, or whose string would run past the
                            // table, are skipped.
                            if (charsetName != null && str_off >= 0 && str_off + str_len <= names.length) {
                                // Java decodes UTF-16 without a byte-order mark as big-endian; an
                                // unknown charset name throws an IOException subclass, which ends
                                // the whole read with null.
                                String decoded = new String(names, str_off, str_len, charsetName);
                                if (name_id == 1) {
                                    found.family = decoded;
                                    // Only a family name makes the result non-null; the other
                                    // three fields keep their empty defaults if absent.
                                    ret = found;
                                } else if (name_id == 2) {
                                    found.subfamily = decoded;
                                } else if (name_id == 3) {
                                    found.uniqueId = decoded;
                                } else if (name_id == 4) {
                                    found.fullName = decoded;
                                }
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException exc) {
            // Any failure returns null, even if some names had already been decoded.
            ret = null;
        } catch (IOException exc) {
            ret = null;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException exc) {
                    // nothing to do
                }
            }
        }

        return ret;
    }

}
