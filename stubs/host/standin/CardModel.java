/*
 * Part of the host stand-ins: a card folder read as the player's media database, shared by the
 * stand-in for the Bluetooth player (PlayerDevice) and the stand-in for the PC tool's server
 * (PcToolServer), so the 0x57 records, the IXVONIA0.DAT file and the served file all agree.
 *
 * Card folder: folders are folders, each other file is one track holding key=value lines
 * (title, artist, album, genre, year, seconds, rate, bits, bitrate, optional start and end).
 * Records in depth-first name order, a folder's record before its contents. The root record has
 * CLU 0; every other record has CLU = its parent's subcluc and IND = its place in the parent.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CardModel {
    static final int HEADER_SIZE = 0x200;
    static final int FOLDER_RECORD_SIZE = 0x200;
    static final int TRACK_RECORD_SIZE = 1024;

    static final class Entry {
        boolean track;
        int no;        // MDDIR number among folders / MDBNO number among tracks
        int clu;
        int ind;
        int subcluc;   // folders only
        String name;
        final Map<String, String> tags = new HashMap<>();

        String tag(String key) {
            String value = tags.get(key);
            return value == null ? "" : value;
        }

        int number(String key) {
            String value = tag(key);
            return value.isEmpty() ? 0 : Integer.parseInt(value);
        }
    }

    final List<Entry> records = new ArrayList<>();
    private int folders;
    private int tracks;

    static CardModel read(File card) throws IOException {
        CardModel model = new CardModel();
        model.walk(card, model.folder(card.getName(), 0, 0));
        return model;
    }

    /** The track with this CLU and IND, or null. */
    Entry find(int clu, int ind) {
        for (Entry e : records) {
            if (e.track && e.clu == clu && e.ind == ind)
                return e;
        }
        return null;
    }

    private Entry folder(String name, int clu, int ind) {
        Entry e = new Entry();
        e.name = name;
        e.no = folders++;
        e.clu = clu;
        e.ind = ind;
        e.subcluc = 2 + e.no;
        records.add(e);
        return e;
    }

    private void walk(File dir, Entry parent) throws IOException {
        File[] children = dir.listFiles();
        if (children == null)
            throw new IOException("No card folder: " + dir);
        Arrays.sort(children, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        int ind = 0;
        for (File child : children) {
            String upper = child.getName().toUpperCase();
            // hidden files and the data files the player writes are not tracks
            if (upper.startsWith(".") || (upper.startsWith("IXVONIA") && upper.endsWith(".DAT")))
                continue;
            if (child.isDirectory()) {
                walk(child, folder(child.getName(), parent.subcluc, ind));
            } else {
                Entry e = new Entry();
                e.track = true;
                e.name = child.getName();
                e.no = tracks++;
                e.clu = parent.subcluc;
                e.ind = ind;
                for (String line : Files.readAllLines(child.toPath(), StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    if (eq > 0)
                        e.tags.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                records.add(e);
            }
            ind++;
        }
    }

    byte[] header() {
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        ascii(b, "IXVONIA MDB");
        b.position(0x10);
        ascii(b, "DIR=");
        b.putInt(folders);
        ascii(b, "FIL=");
        b.putInt(tracks);
        return b.array();
    }

    /** The whole data file: header, then one record per folder and track. */
    byte[] dataFile() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header(), 0, HEADER_SIZE);
        for (Entry e : records) {
            byte[] record = fileRecord(e);
            out.write(record, 0, record.length);
        }
        return out.toByteArray();
    }

    /** A record as the data file holds it. */
    static byte[] fileRecord(Entry e) {
        ByteBuffer b;
        if (!e.track) {
            b = ByteBuffer.allocate(FOLDER_RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            ascii(b, "MDDIR=");
            b.putShort((short) e.no);
            ascii(b, "CLU=");
            b.putInt(e.clu);
            ascii(b, "IND=");
            b.putInt(e.ind);
            ascii(b, "NAM=");
            field(b, text(e.name, 126), 127);
            ascii(b, "pg=");
            b.putShort((short) 0);
            ascii(b, "subcluc=");
            b.putInt(e.subcluc);
            b.position(0x1FD);
            ascii(b, "end");
        } else {
            b = ByteBuffer.allocate(TRACK_RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            ascii(b, "MDBNO=");
            b.putShort((short) e.no);
            ascii(b, "CLU=");
            b.putInt(e.clu);
            ascii(b, "IND=");
            b.putInt(e.ind);
            ascii(b, "NAM=");
            field(b, text(e.name, 254), 256);
            ascii(b, "MTR=");
            field(b, new byte[0], 8);
            ascii(b, "NTR=");
            field(b, new byte[0], 8);
            ascii(b, "YEA=");
            field(b, text(e.tag("year"), 80), 80);
            ascii(b, "TIT=");
            field(b, text(e.tag("title"), 128), 128);
            ascii(b, "SIN=");
            field(b, text(e.tag("artist"), 128), 128);
            ascii(b, "ALB=");
            field(b, text(e.tag("album"), 128), 128);
            ascii(b, "GEN=");
            field(b, text(e.tag("genre"), 128), 128);
            ascii(b, "ST=");
            b.put(digits(e.tag("start")));
            ascii(b, "ET=");
            b.put(digits(e.tag("end")));
            b.put(new byte[]{(byte) 0xc5, (byte) 0x3f, (byte) 0xea, (byte) 0xa2, (byte) 0xf7});
            ascii(b, "pg=");
            b.putShort((short) 0);
            while (b.hasRemaining())
                b.put((byte) 0x55);
        }
        return b.array();
    }

    /**
     * A record as the 0x57 packages carry it: 2 leading bytes (its length), then the values, each
     * text with a length byte before it.
     */
    static byte[] wireRecord(Entry e) {
        ByteBuffer b = ByteBuffer.allocate(TRACK_RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.position(2);
        b.putShort((short) e.no);
        b.putInt(e.clu);
        b.putInt(e.ind);
        if (!e.track) {
            counted(b, text(e.name, 126));
            b.putShort((short) 0);
            b.putInt(e.subcluc);
        } else {
            counted(b, text(e.name, 254));
            b.put(new byte[16]); // MTR, NTR
            counted(b, text(e.tag("year"), 80));
            counted(b, text(e.tag("title"), 128));
            counted(b, text(e.tag("artist"), 128));
            counted(b, text(e.tag("album"), 128));
            counted(b, text(e.tag("genre"), 128));
            b.put(digits(e.tag("start")));
            b.put(digits(e.tag("end")));
            b.putShort((short) 0);
        }
        int length = b.position();
        b.putShort(0, (short) length);
        return Arrays.copyOf(b.array(), length);
    }

    private static void ascii(ByteBuffer b, String s) {
        b.put(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void field(ByteBuffer b, byte[] value, int size) {
        b.put(value);
        b.position(b.position() + size - value.length);
    }

    private static void counted(ByteBuffer b, byte[] value) {
        b.put((byte) value.length);
        b.put(value);
    }

    /** UTF-16LE bytes of s, cut to at most max bytes. */
    private static byte[] text(String s, int max) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_16LE);
        return bytes.length <= max ? bytes : Arrays.copyOf(bytes, max & ~1);
    }

    /** 8 bytes: the ASCII digits of a seconds value, NUL padded; all NUL when there is none. */
    private static byte[] digits(String seconds) {
        return Arrays.copyOf(seconds.getBytes(StandardCharsets.US_ASCII), 8);
    }
}
