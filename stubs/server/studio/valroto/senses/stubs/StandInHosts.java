/*
 * Stand-in for the https hosts the app names (see README), served on 127.0.0.1:443 with the
 * stand-ins' own certificate; jdk.net.hosts.file points the names at this machine. The picture
 * library (pictures.example/v1/<title>.zip) is a generator no package serves, so a plain stand-in
 * packs three placeholder WebP pictures, one solid colour each, made from the title. The spelling
 * arena (spelling-arena.example/api/<action>) keeps its matches in SpellingMatches. The speech
 * host has an address of its own, 127.0.0.2, where SpeechService answers.
 */
package studio.valroto.senses.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class StandInHosts {
    private StandInHosts() {}

    static void start(String keystore, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { keys.load(in, "stand-in".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInHosts::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        SpeechService.start(tls, "127.0.0.2", port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        byte[] body;
        int status = 200;
        if (host.equals("pictures.example") && path.startsWith("/v1/") && path.endsWith(".zip")) {
            body = pack(URLDecoder.decode(path.substring(4, path.length() - 4), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
        } else if (host.equals("spelling-arena.example") && path.startsWith("/api/")) {
            String key = String.valueOf(exchange.getRequestHeaders().getFirst("X-Arena-Key"));
            try {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                org.json.JSONObject reply = PracticeService.spelling.act(path.substring(5), "arena-" + key,
                        "Гость " + key.substring(0, Math.min(4, key.length())), new org.json.JSONObject(text.isEmpty() ? "{}" : text));
                if (reply == null) status = 404;
                body = (reply == null ? "{}" : reply.toString()).getBytes(StandardCharsets.UTF_8);
            } catch (org.json.JSONException invalid) {
                status = 400;
                body = "{}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            status = 404;
            body = "{\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** normal.webp, playful.webp and gentle.webp, stored uncompressed as the app requires. */
    static byte[] pack(String title) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        int hue = Math.floorMod(title.hashCode(), 360);
        String[] modes = {"normal", "playful", "gentle"};
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int index = 0; index < modes.length; index++) {
                java.awt.Color colour = java.awt.Color.getHSBColor(((hue + index * 120) % 360) / 360f, 0.55f, 0.9f);
                byte[] image = solidWebp(96, 96, 0xFF000000 | colour.getRGB());
                ZipEntry entry = new ZipEntry(modes[index] + ".webp");
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(image.length);
                CRC32 crc = new CRC32();
                crc.update(image);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(image);
                out.closeEntry();
            }
        }
        return zip.toByteArray();
    }

    /**
     * A lossless WebP of one colour: no transforms, no colour cache, and five prefix codes that
     * each hold a single symbol, so every pixel takes no bits.
     */
    static byte[] solidWebp(int width, int height, int argb) {
        Bits bits = new Bits();
        bits.put(0x2f, 8).put(width - 1, 14).put(height - 1, 14).put(0, 1).put(0, 3);
        bits.put(0, 1).put(0, 1).put(0, 1);
        for (int shift : new int[]{8, 16, 0, 24}) bits.put(1, 1).put(0, 1).put(1, 1).put((argb >>> shift) & 0xff, 8);
        bits.put(1, 1).put(0, 1).put(0, 1).put(0, 1);
        byte[] data = bits.bytes();
        int padded = data.length + (data.length & 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        little(out, 4 + 8 + padded);
        out.writeBytes("WEBPVP8L".getBytes(StandardCharsets.US_ASCII));
        little(out, data.length);
        out.writeBytes(data);
        if ((data.length & 1) == 1) out.write(0);
        return out.toByteArray();
    }

    private static void little(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) out.write(value >>> (8 * i));
    }

    /** Bits written least significant first, as VP8L reads them. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, used;

        Bits put(int value, int count) {
            for (int i = 0; i < count; i++) {
                current |= ((value >>> i) & 1) << used;
                if (++used == 8) { out.write(current); current = used = 0; }
            }
            return this;
        }

        byte[] bytes() {
            if (used > 0) { out.write(current); current = used = 0; }
            return out.toByteArray();
        }
    }
}
