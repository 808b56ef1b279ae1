/*
 * Stand-in for the Bluetooth music player, for Robolectric tests. It sits at the far end of the
 * RFCOMM socket Robolectric hands out (ShadowBluetoothDevice gives every caller the same static
 * BluetoothSocket), reads the app's GAIA frames from the socket's output pipe and answers through
 * its input pipe, from its own thread. Everything it answers comes from its card folder (see
 * CardModel) and its properties: serial, firmware, btVersion, battery1, battery2, chargeable,
 * charging, cardFlag, capacityKb, freeKb, minDelayMs, volume.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PlayerDevice {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int PACKAGE_DATA = 128;

    private final BluetoothDevice device;
    private final File card;
    private final Properties props;
    private final Thread thread;
    private final ConcurrentLinkedQueue<byte[]> outbox = new ConcurrentLinkedQueue<>();
    private final List<Integer> codes = new ArrayList<>();
    private volatile boolean running = true;
    private volatile Link link;
    private volatile boolean busy;

    // what the app set
    private volatile Integer autoPowerOff;   // minutes, 0 after "off"
    private volatile Integer wirelessDelay;  // ms

    // playback, touched only by the player's thread
    private CardModel.Entry track;
    private int position;        // seconds when the clock was last started or stopped
    private long startedAt;      // SystemClock.uptimeMillis() then
    private volatile boolean playing;

    /** One attachment to Robolectric's static socket. */
    private static class Link {
        final BluetoothSocket socket;
        final PipedInputStream sink;     // what the app writes
        final PipedOutputStream feeder;  // what the app reads
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        boolean wasConnected;
        volatile boolean ended;

        Link(BluetoothDevice device) throws IOException {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            sink = shadowOf(socket).getOutputStreamSink();
            feeder = shadowOf(socket).getInputStreamFeeder();
        }
    }

    public PlayerDevice(BluetoothDevice device, File card, Properties props) throws IOException {
        this.device = device;
        this.card = card;
        this.props = props;
        link = new Link(device);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "player stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Changes a property at run time, e.g. set("charging", "true"). */
    public void set(String key, String value) {
        props.setProperty(key, value);
    }

    /**
     * A fresh link on a fresh static socket, for an app that closed the old one and connects
     * again. Clears Robolectric's static socket (ShadowBluetoothDevice.reset()).
     */
    public void relink() throws IOException {
        Link old = link;
        ShadowBluetoothDevice.reset();
        link = new Link(device);
        old.ended = true;
        try {
            old.feeder.close();
        } catch (IOException e) {
            // gone already
        }
    }

    /** Every connect on the current link fails with an IOException until relink(). */
    public void failConnect() throws IOException {
        link.socket.close();
        shadowOf(link.socket).setConnectException(new IOException("player does not answer"));
    }

    public void sendNext() {
        outbox.add(frame(0x27));
    }

    public void sendPrevious() {
        outbox.add(frame(0x26));
    }

    public void sendPlayError() {
        outbox.add(frame(0x10));
    }

    public void sendNoCard() {
        outbox.add(frame(0x03));
    }

    /** The volume changed on the player itself. */
    public void sendVolume(int volume) {
        set("volume", Integer.toString(volume));
        outbox.add(frame(0x24, volume));
    }

    /** Command codes received so far, in order; the Bluetooth-version request as 0x7002. */
    public List<Integer> codes() {
        synchronized (codes) {
            return new ArrayList<>(codes);
        }
    }

    public Integer autoPowerOff() {
        return autoPowerOff;
    }

    public Integer wirelessDelay() {
        return wirelessDelay;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * True when nothing is on its way over the link: nothing unread by the player, nothing being
     * answered or waiting to be sent, nothing the app has not read yet.
     */
    public boolean idle() throws IOException {
        Link l = link;
        if (busy || !outbox.isEmpty())
            return false;
        return l.ended || (l.sink.available() == 0 && l.socket.getInputStream().available() == 0);
    }

    public void stop() {
        running = false;
        thread.interrupt();
        try {
            thread.join(2000);
            link.feeder.close();
        } catch (InterruptedException | IOException e) {
            // ending anyway
        }
    }

    private void loop() {
        while (running) {
            Link l = link;
            try {
                if (!l.ended)
                    poll(l);
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                // a pipe error is the end of the link
                l.ended = true;
                busy = false;
            }
        }
    }

    private void poll(Link l) throws IOException {
        boolean connected = l.socket.isConnected();
        if (connected)
            l.wasConnected = true;
        int count = l.sink.available();
        busy = count > 0 || !outbox.isEmpty();
        if (count > 0) {
            byte[] bytes = new byte[count];
            count = l.sink.read(bytes, 0, count);
            l.received.write(bytes, 0, count);
            byte[] buf = l.received.toByteArray();
            int pos = 0;
            while (true) {
                while (pos < buf.length && buf[pos] != (byte) 0xFF)
                    pos++;
                if (buf.length - pos < 4 || buf.length - pos < 8 + (buf[pos + 3] & 0xFF))
                    break;
                int total = 8 + (buf[pos + 3] & 0xFF);
                byte[] f = new byte[total];
                System.arraycopy(buf, pos, f, 0, total);
                pos += total;
                try {
                    handle(l, f);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            l.received.reset();
            l.received.write(buf, pos, buf.length - pos);
        }
        byte[] f;
        while ((f = outbox.poll()) != null)
            send(l, f);
        busy = false;
        if (!connected && l.wasConnected)
            l.ended = true;
    }

    private void handle(Link l, byte[] f) throws IOException {
        int command = ((f[6] & 0xFF) << 8) | (f[7] & 0xFF);
        if (command == 0x7002) {
            record(command);
            String version = props.getProperty("btVersion");
            byte[] reply = new byte[15];
            System.arraycopy(new byte[]{(byte) 0xff, 0x01, 0x00, 0x07, 0x00, 0x0a, (byte) 0xf0, 0x02, 0x00}, 0, reply, 0, 9);
            System.arraycopy(version.getBytes("US-ASCII"), 0, reply, 9, 6);
            send(l, reply);
            return;
        }
        if (command != 0x0001 || f.length < 10)
            return;
        int code = f[9] & 0xFF;
        int arg = f.length > 10 ? f[10] & 0xFF : 0;
        record(code);
        switch (code) {
            case 32: // serial number
                send(l, frame(0x09, props.getProperty("serial").getBytes("US-ASCII")));
                break;
            case 8: // firmware version
                send(l, frame(0x15, props.getProperty("firmware").getBytes("US-ASCII")));
                break;
            case 38: { // card flag
                String flag = props.getProperty("cardFlag");
                byte[] data = new byte[8];
                for (int i = 0; i < 8; i++)
                    data[i] = (byte) Integer.parseInt(flag.substring(2 * i, 2 * i + 2), 16);
                send(l, frame(0x56, data));
                break;
            }
            case 39: { // card sizes
                long capacity = Long.parseLong(props.getProperty("capacityKb"));
                long free = Long.parseLong(props.getProperty("freeKb"));
                long first = capacity, second = free;
                if (zeroFlag()) {
                    // the app multiplies by the KB per cluster (Device.FAT64BytePSsec 8,
                    // FAT64SePClus 9: 256 * 512 / 1024 = 128), the free count once more by 8
                    int clusterKb = (1 << 8) * (1 << 9) / 1024;
                    first = free / (clusterKb * 8);
                    second = capacity / clusterKb;
                }
                send(l, frame(0x58, le32(first), le32(second)));
                break;
            }
            case 35: { // battery
                int b1 = Integer.parseInt(props.getProperty("battery1"));
                int b2 = Integer.parseInt(props.getProperty("battery2"));
                send(l, frame(0x55, new byte[]{
                        (byte) (Boolean.parseBoolean(props.getProperty("chargeable")) ? 1 : 0),
                        (byte) (Boolean.parseBoolean(props.getProperty("charging")) ? 1 : 0),
                        (byte) (b1 >> 8), (byte) b1,
                        (byte) (b2 >> 24), (byte) (b2 >> 16), (byte) (b2 >> 8), (byte) b2}));
                break;
            }
            case 24: // volume
                set("volume", Integer.toString(arg));
                send(l, frame(0x24, arg));
                break;
            case 1: { // play
                CardModel.Entry e = model().find(be32(f, 14), be32(f, 18));
                if (e == null) {
                    send(l, frame(0x10));
                    break;
                }
                track = e;
                position = be32(f, 30);
                startedAt = SystemClock.uptimeMillis();
                playing = true;
                send(l, frame(0x0F));
                send(l, songFrame(0x14, e.number("seconds")));
                send(l, songFrame(0x12, e.number("rate")));
                send(l, songFrame(0x13, e.number("bitrate")));
                send(l, songFrame(0x23, e.number("bits")));
                break;
            }
            case 2: // pause
                position = elapsed();
                playing = false;
                send(l, frame(0x11));
                break;
            case 3: // resume
                if (track == null) {
                    track = model().find(be32(f, 14), be32(f, 18));
                    position = 0;
                }
                if (track != null && !playing) {
                    startedAt = SystemClock.uptimeMillis();
                    playing = true;
                }
                send(l, frame(track != null ? 0x0F : 0x10));
                break;
            case 4: // seek
                position = be32(f, 30);
                startedAt = SystemClock.uptimeMillis();
                break;
            case 15: // play position
                if (track != null)
                    send(l, songFrame(0x25, elapsed()));
                break;
            case 7: // total time
                send(l, songFrame(0x14, track != null ? track.number("seconds") : 0));
                break;
            case 14: // stop
                track = null;
                playing = false;
                break;
            case 9: // auto power-off after arg minutes
                autoPowerOff = arg;
                break;
            case 16: // auto power-off off
                autoPowerOff = 0;
                break;
            case 34: // wireless delay
                wirelessDelay = arg;
                break;
            case 40: // wireless update
                sendDatabase(l);
                send(l, frame(0x05, 0));
                break;
            case 17: { // database file onto the card
                String name = zeroFlag() ? "IXVONIA.DAT" : "IXVONIA0.DAT";
                try {
                    Files.write(new File(card, name).toPath(), model().dataFile());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                send(l, frame(0x05, 0));
                break;
            }
            case 42: { // speed test
                boolean lossy = arg < minDelay();
                for (int i = 0; i < 20; i++) {
                    for (int j = 0; j < 32; j++) {
                        if (lossy && (i * 32 + j) % 8 == 7)
                            continue;
                        byte[] data = new byte[2 + PACKAGE_DATA];
                        data[0] = (byte) i;
                        data[1] = (byte) j;
                        for (int k = 2; k < data.length; k++)
                            data[k] = (byte) (i * 32 + j + k);
                        send(l, frame(0x57, data));
                    }
                }
                send(l, frame(0x59));
                break;
            }
        }
    }

    /**
     * The header, then each record in packages of equal data size, at least 3 per record, so a
     * package lost in the middle shows, each package after the delay set by command 34. Too short
     * a delay loses package 1 of every other record.
     */
    private void sendDatabase(Link l) throws IOException {
        CardModel model = model();
        byte[] header = model.header();
        int headerPackages = CardModel.HEADER_SIZE / PACKAGE_DATA;
        for (int k = 0; k < headerPackages; k++) {
            byte[] data = new byte[2 + PACKAGE_DATA];
            data[0] = (byte) headerPackages;
            data[1] = (byte) k;
            System.arraycopy(header, k * PACKAGE_DATA, data, 2, PACKAGE_DATA);
            pace();
            send(l, frame(0x57, data));
        }
        boolean lossy = wirelessDelay != null && wirelessDelay < minDelay();
        for (int r = 0; r < model.records.size(); r++) {
            CardModel.Entry e = model.records.get(r);
            byte[] record = CardModel.wireRecord(e);
            int count = Math.max(3, (record.length + PACKAGE_DATA - 1) / PACKAGE_DATA);
            int size = (record.length + count - 1) / count;
            for (int k = 0; k < count; k++) {
                if (lossy && r % 2 == 1 && k == 1)
                    continue;
                byte[] data = new byte[2 + size];
                data[0] = (byte) ((e.track ? 0x80 : 0x00) | count);
                data[1] = (byte) k;
                System.arraycopy(record, k * size, data, 2, Math.max(0, Math.min(size, record.length - k * size)));
                pace();
                send(l, frame(0x57, data));
            }
        }
    }

    private void pace() {
        try {
            Thread.sleep(wirelessDelay == null ? 0 : wirelessDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The card as it is now (re-read at each use, so changes to the folder show). */
    private CardModel model() {
        try {
            return CardModel.read(card);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Seconds into the playing track by the player's clock, stopping at the track's end. */
    private int elapsed() {
        if (track == null)
            return 0;
        long now = position + (playing ? (SystemClock.uptimeMillis() - startedAt) / 1000 : 0);
        return (int) Math.min(now, track.number("seconds"));
    }

    /** Song-value answer: [0x00][code][0x00] + record No, clus, index, 8 zero bytes, value. */
    private byte[] songFrame(int code, int value) {
        CardModel.Entry e = track;
        byte[] data = new byte[25];
        if (e != null) {
            putBe32(data, 1, e.no);
            putBe32(data, 5, e.clu);
            putBe32(data, 9, e.ind);
        }
        putBe32(data, 21, value);
        return frame(code, data);
    }

    private boolean zeroFlag() {
        return props.getProperty("cardFlag").matches("0+");
    }

    private int minDelay() {
        return Integer.parseInt(props.getProperty("minDelayMs"));
    }

    private void record(int code) {
        synchronized (codes) {
            codes.add(code);
        }
    }

    /** Writes a frame to the app while the link is up. */
    private static void send(Link l, byte[] f) throws IOException {
        if (!l.socket.isConnected())
            return;
        l.feeder.write(f);
        l.feeder.flush();
    }

    /** Player frame: command 0x8001, payload [0x00][code][data...]. */
    private static byte[] frame(int code, byte[]... parts) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] part : parts)
            data.write(part, 0, part.length);
        byte[] payload = data.toByteArray();
        byte[] f = new byte[10 + payload.length];
        f[0] = (byte) 0xFF;
        f[1] = 0x01;
        f[2] = 0x00;
        f[3] = (byte) (2 + payload.length);
        f[4] = 0x00;
        f[5] = 0x0A;
        f[6] = (byte) 0x80;
        f[7] = 0x01;
        f[8] = 0x00;
        f[9] = (byte) code;
        System.arraycopy(payload, 0, f, 10, payload.length);
        return f;
    }

    private static byte[] frame(int code, int value) {
        return frame(code, new byte[]{(byte) value});
    }

    private static byte[] le32(long v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static int be32(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void putBe32(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
