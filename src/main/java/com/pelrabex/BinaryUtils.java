/*
 * Converts short and int arrays into big-endian byte arrays and wraps byte data as entries of an
 * in-memory ZIP archive, returned as a byte array. Each single-entry zip method flattens its input
 * with the matching converter, declares the entry's uncompressed size, writes the bytes, closes
 * the entry and then closes the stream before reading the buffer. The list-based methods do the
 * same for each element into one archive. They take instances of the two inner holder classes,
 * which are non-static and so need an enclosing BinaryUtils instance.
 */
package com.pelrabex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BinaryUtils {

    /**
     * Each short becomes two bytes, high byte first, so the output is exactly twice as long;
     * 0x1234 gives 0x12,0x34, and -2 gives 0xff,0xfe because the sign-extended shift is masked to
     * 8 bits.
     */
    static byte [] shortarr2bytearr(short [] in) {
        byte[] out = new byte[2 * in.length];
        for (int i = 0; i < in.length; i++) {
            out[i * 2 + 0] = (byte) ((in[i] >> 8) & 0xff);
            out[i * 2 + 1] = (byte) (in[i] & 0xff);
        }
        return out;
    }

    static byte [] bytearr2zipbytearr(String entryName, byte [] in) throws IOException {
        ByteArrayOutputStream out_raw_binary = new ByteArrayOutputStream();
        ZipOutputStream out_zip = new ZipOutputStream(out_raw_binary);
        ZipEntry ze = new ZipEntry(entryName);
        // The declared size must equal the number of bytes written to the entry; ZipOutputStream
        // checks it when the entry is closed and throws a ZipException on a mismatch.
        ze.setSize((long) in.length);

        out_zip.putNextEntry(ze);
        out_zip.write(in);
        out_zip.closeEntry();
        // Closing the zip stream writes the central directory, and the buffer is read only after
        // that, so the returned bytes form a complete archive.
        out_zip.close();
        return (out_raw_binary.toByteArray());
    }


    /**
     * Same archive layout as bytearr2zipbytearr, with the entry holding the bytes from
     * shortarr2bytearr, so n shorts yield an uncompressed entry of 2n bytes.
     */
    static byte [] shortarr2zipbytearr(String entryName, short [] in) throws IOException {

        byte [] in_bytes = shortarr2bytearr(in);

        ByteArrayOutputStream out_raw_binary = new ByteArrayOutputStream();
        ZipOutputStream out_zip = new ZipOutputStream(out_raw_binary);
        ZipEntry ze = new ZipEntry(entryName);
        ze.setSize((long) in_bytes.length);

        out_zip.putNextEntry(ze);
        out_zip.write(in_bytes);
        out_zip.closeEntry();
        out_zip.close();
        return (out_raw_binary.toByteArray());
    }

    /**
     * Gives the same archive as shortarr2zipbytearr for the same name and array; the input is
     * already short values, so no float conversion happens here.
     */
    static byte[] normalizedFloatList2short2zipbytearr(String entryName, short[] inshort) throws IOException {

        byte [] in_bytes = shortarr2bytearr(inshort);

        ByteArrayOutputStream out_raw_binary = new ByteArrayOutputStream();
        ZipOutputStream out_zip = new ZipOutputStream(out_raw_binary);
        ZipEntry ze = new ZipEntry(entryName);
        ze.setSize((long) in_bytes.length);

        out_zip.putNextEntry(ze);
        out_zip.write(in_bytes);
        out_zip.closeEntry();
        out_zip.close();
        return (out_raw_binary.toByteArray());
    }


    /**
     * Only the low 16 bits of each int are kept, high byte first; 70000 (0x11170) is written as
     * 0x11,0x70, so values outside the short range lose their upper bits.
     */
    static byte [] int2shortarr2bytearr(int [] in) {
        byte[] out = new byte[2 * in.length];
        for (int i = 0; i < in.length; i++) {
            out[i * 2 + 0] = (byte) ((in[i] >> 8) & 0xff);
            out[i * 2 + 1] = (byte) ((in[i]) & 0xff);
        }
        return out;
    }

    /**
     * Formats each byte as two lowercase hex digits, treating it as unsigned, so -1 becomes ff and
     * 10 becomes 0a.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) result.append(String.format("%02x", b));
        return result.toString();
    }

    /**
     * Four bytes per int, most significant first; 0x01020304 becomes 0x01,0x02,0x03,0x04, and -1
     * becomes four 0xff bytes.
     */
    static byte [] intarr2bytearr(int [] in) {
        byte[] out = new byte[4 * in.length];
        for (int i = 0; i < in.length; i++) {
            out[i * 4 + 0] = (byte) ((in[i] >> 24) & 0xff);
            out[i * 4 + 1] = (byte) ((in[i] >> 16) & 0xff);
            out[i * 4 + 2] = (byte) ((in[i] >> 8) & 0xff);
            out[i * 4 + 3] = (byte) ((in[i] & (0xff)));
        }
        return out;
    }


    /**
     * The entry length is 4n bytes for n ints, and the same size check on closeEntry applies.
     */
    static byte [] intarr2zipbytearr(String entryName, int [] in) throws IOException {

        byte [] in_bytes = intarr2bytearr(in);

        ByteArrayOutputStream out_raw_binary = new ByteArrayOutputStream();
        ZipOutputStream out_zip = new ZipOutputStream(out_raw_binary);
        ZipEntry ze = new ZipEntry(entryName);
        ze.setSize((long) in_bytes.length);

        out_zip.putNextEntry(ze);
        out_zip.write(in_bytes);
        out_zip.closeEntry();
        out_zip.close();
        return (out_raw_binary.toByteArray());
    }


    /**
     * Pairs an entry name with the shorts to store under it; being a non-static inner class, it is
     * created through a BinaryUtils instance.
     */
    class EntryShortdata {
        String entryName;
        short [] in;
    }

    class EntryBytedata {
        String entryName;
        byte [] in;
    }

    /**
     * Writes one entry per list element, in list order, into a single archive, each sized at twice
     * its short count; entry names must be distinct, since ZipOutputStream rejects a duplicate
     * name with a ZipException.
     */
    byte [] shortarrays2zipbytearr(List<EntryShortdata> shortarray_entries) throws IOException {
        ZipOutputStream out_zip;
        ZipEntry ze;
        ByteArrayOutputStream out_raw_binary = new ByteArrayOutputStream();
        out_zip = new ZipOutputStream(out_raw_binary);
        byte [] in_bytes;
        for(int i=0;i<shortarray_entries.size();i++) {
            in_bytes = shortarr2bytearr(shortarray_entries.get(i).in);
            ze = new ZipEntry(shortarray_entries.get(i).entryName);
            ze.setSize((long) in_bytes.length);
            out_zip.putNextEntry(ze);
            out_zip.write(in_bytes);
            out_zip.closeEntry();
        }
        out_zip.close();
        return (out_raw_binary.toByteArray());
    }

    /**
     * Works like shortarrays2zipbytearr but stores each byte array as given, so each entry's size
     * equals its array length.
     */
    byte [] bytearrays2zipbytearr(List<EntryBytedata> bytearray_entries) throws IOException {
        ZipOutputStream out_zip;
        ZipEntry ze;
        ByteArrayOutputStream out_raw_binary = new ByteArrayOutputStream();
        out_zip = new ZipOutputStream(out_raw_binary);
        byte [] in_bytes;
        for(int i=0;i<bytearray_entries.size();i++) {
            in_bytes = bytearray_entries.get(i).in;
            ze = new ZipEntry(bytearray_entries.get(i).entryName);
            ze.setSize((long) in_bytes.length);
            out_zip.putNextEntry(ze);
            out_zip.write(in_bytes);
            out_zip.closeEntry();
        }
        out_zip.close();
        return (out_raw_binary.toByteArray());
    }
}
