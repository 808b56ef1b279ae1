/*
 * Stand-in for the PC tool's HTTP server, for tests: it makes the database file of a card folder
 * (the same CardModel code the player stand-in uses) and serves it on 127.0.0.1.
 * GET /info -> '\uFEFF' + {"path": "<file url>", "hash": "<MD5 of the file, lower-case hex>"}
 * GET /file -> the file, with Content-Length.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PcToolServer {
    private final HttpServer server;
    private final ExecutorService executor;
    private final byte[] data;
    private volatile boolean corrupt;
    private final CountDownLatch infoGate = new CountDownLatch(1);
    private volatile boolean infoHeld;
    private volatile boolean infoAnswered;

    public PcToolServer(File card) throws IOException {
        data = CardModel.read(card).dataFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/info", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (infoHeld)
                        infoGate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                infoAnswered = true;
                String info = "\uFEFF{\"path\": \"" + base() + "/file\", \"hash\": \"" + md5(data) + "\"}";
                answer(exchange, info.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/file", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = data.clone();
                if (corrupt)
                    body[body.length / 2] ^= 0x01;
                answer(exchange, body);
            }
        });
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "pc tool stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public String infoUrl() {
        return base() + "/info";
    }

    /** The database file it serves (undamaged). */
    public byte[] data() {
        return data.clone();
    }

    /** When on, one byte of the served file is flipped; /info still gives the real file's hash. */
    public void setCorruptTransfer(boolean corrupt) {
        this.corrupt = corrupt;
    }

    /** /info answers only after releaseInfo(), or after 5 s. */
    public void holdInfo() {
        infoHeld = true;
    }

    public void releaseInfo() {
        infoGate.countDown();
    }

    public boolean infoAnswered() {
        return infoAnswered;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
                hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
