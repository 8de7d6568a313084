/*
 * Replacement for the speech service at BuildConfig.SPEECH_ORIGIN (speech.example, pointed at
 * 127.0.0.2 by the hosts file), served over TLS on port 443. /transcribe and /speak take the app's
 * multipart upload (learnerLanguage, practice, history, audio) and hand the audio to Debian's
 * pocketsphinx with its US English model for a real transcript; the partner's reply in /speak is
 * the work of a language model that no package serves, so a plain stand-in builds it from the
 * transcript, and so is the IELTS band for an answer that carries its part. /live-captions is a WebSocket that takes 16 kHz s16le PCM and an "end" text frame
 * and answers {"text"} partials and a {"done":true,"text"} final. Russian speech gets the
 * unavailable answers the app handles.
 */
package studio.valroto.senses.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accepts TLS connections on a daemon thread and serves each one on a pooled thread, which reads
 * one HTTP request by hand, answers it and closes. The audio part of a multipart body is reduced
 * to raw samples by pcm, written to a temporary WAV file and transcribed by running
 * pocketsphinx_continuous; /speak adds a reply built from the transcript, and a part field in
 * learnerLanguage adds a band score. A WebSocket upgrade on /live-captions instead collects binary
 * frames, sends a partial transcript after each further 96000 bytes and a final one on an end text
 * frame.
 */
final class SpeechService {
    private static final ExecutorService connections = Executors.newCachedThreadPool();

    private SpeechService() {}

    static void start(SSLContext tls, String address, int port) throws IOException {
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(address));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    connections.execute(() -> serve(client));
                } catch (IOException stopped) { return; }
            }
        }, "speech-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) if (b != '\r') out.write(b);
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    private static void serve(Socket client) {
        try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header; !(header = line(in)).isEmpty(); ) {
                int colon = header.indexOf(':');
                if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            String path = request.length > 1 ? request[1] : "/";
            if (path.startsWith("/live-captions") && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                captions(in, out, headers.get("sec-websocket-key"), !path.contains("lang=ru"));
                return;
            }
            byte[] body = new DataInputStreamReader(in).read(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            int status = 200;
            JSONObject reply;
            try {
                Map<String, byte[]> parts = multipart(body, headers.getOrDefault("content-type", ""));
                JSONObject language = parts.containsKey("learnerLanguage")
                        ? new JSONObject(new String(parts.get("learnerLanguage"), StandardCharsets.UTF_8)) : new JSONObject();
                if ("ru".equals(language.optString("language"))) {
                    status = 503;
                    reply = new JSONObject().put("message", "Распознавание русской речи сейчас недоступно.");
                } else if (path.equals("/transcribe") || path.equals("/speak")) {
                    String transcript = transcribe(pcm(parts.getOrDefault("audio", new byte[0])));
                    reply = new JSONObject().put("transcript", transcript);
                    if (path.equals("/speak")) reply.put("reply", answer(transcript)).put("emotion", transcript.isEmpty() ? "thinking" : "happy");
                    if (language.has("part")) reply.put("band", band(transcript));
                } else {
                    status = 404;
                    reply = new JSONObject().put("message", "Not found");
                }
            } catch (JSONException invalid) {
                status = 400;
                reply = PracticeService.message("Некорректный запрос.");
            }
            byte[] json = reply.toString().getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + status + " OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                    + json.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(json);
        } catch (IOException | RuntimeException dropped) {
            // The client went away; nothing to answer.
        }
    }

    /** Reads exactly a number of bytes. */
    private static final class DataInputStreamReader {
        private final DataInputStream in;
        DataInputStreamReader(InputStream in) { this.in = new DataInputStream(in); }
        byte[] read(int length) throws IOException { byte[] body = new byte[length]; in.readFully(body); return body; }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The named parts of a multipart/form-data body. */
    static Map<String, byte[]> multipart(byte[] body, String type) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = type.indexOf("boundary=");
        if (at < 0) return parts;
        byte[] boundary = ("--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(body, boundary, 0); start >= 0; ) {
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersStart);
            if (headersEnd < 0 || next < 0) break;
            String head = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int name = head.indexOf("name=\"");
            if (name >= 0) {
                String key = head.substring(name + 6, head.indexOf('"', name + 6));
                parts.put(key, java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    /** 16 kHz s16le samples, from a WAV file or as they came. */
    static byte[] pcm(byte[] audio) {
        if (audio.length < 44 || audio[0] != 'R' || audio[1] != 'I' || audio[2] != 'F' || audio[3] != 'F') return audio;
        ByteBuffer wav = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        for (int at = 12; at + 8 <= audio.length; at += 8 + wav.getInt(at + 4))
            if (wav.getInt(at) == 0x61746164) return java.util.Arrays.copyOfRange(audio, at + 8, Math.min(audio.length, at + 8 + wav.getInt(at + 4)));
        return new byte[0];
    }

    /** Writes the samples as a WAV file and returns what pocketsphinx heard, in lower case. */
    static String transcribe(byte[] pcm) throws IOException {
        if (pcm.length < 3200) return "";
        File wav = File.createTempFile("speech", ".wav");
        try {
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.putInt(0x46464952).putInt(36 + pcm.length).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                    .putShort((short) 16).putInt(0x61746164).putInt(pcm.length);
            try (OutputStream out = Files.newOutputStream(wav.toPath())) { out.write(header.array()); out.write(pcm); }
            Process recognizer = new ProcessBuilder("pocketsphinx_continuous", "-infile", wav.getPath(), "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(recognizer.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            recognizer.waitFor();
            return text.trim().replaceAll("\\s+", " ");
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            wav.delete();
        }
    }

    /**
     * A plain stand-in for the IELTS examiner's band (a language model's work): longer answers
     * with more different words score higher, from 4 to 9 in half bands.
     */
    static double band(String transcript) {
        String[] words = transcript.isEmpty() ? new String[0] : transcript.split(" ");
        long distinct = java.util.Arrays.stream(words).distinct().count();
        return Math.min(9, Math.round((4 + distinct / 10.0 + words.length / 40.0) * 2) / 2.0);
    }

    /** The partner's plain stand-in reply, made from what the learner said. */
    static String answer(String transcript) {
        if (transcript.isEmpty()) return "Sorry, I did not catch that. Could you say it again?";
        return "You said: \"" + transcript + "\". Tell me more about it.";
    }

    private static void captions(InputStream in, OutputStream out, String key, boolean english) throws IOException {
        try {
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IOException(e); }
        if (!english) { text(out, "{\"unavailable\":true}"); return; }
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        DataInputStream frames = new DataInputStream(in);
        int reported = 0;
        while (true) {
            int first = frames.readUnsignedByte(), second = frames.readUnsignedByte();
            long length = second & 0x7f;
            if (length == 126) length = frames.readUnsignedShort(); else if (length == 127) length = frames.readLong();
            byte[] mask = new byte[4];
            if ((second & 0x80) != 0) frames.readFully(mask);
            byte[] payload = new byte[(int) length];
            frames.readFully(payload);
            for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
            int opcode = first & 0x0f;
            if (opcode == 8) return;
            if (opcode == 2) {
                audio.write(payload);
                // A partial about every three seconds of speech.
                if (audio.size() - reported >= 96000) {
                    reported = audio.size();
                    text(out, new JSONObject(Map.of("text", transcribe(audio.toByteArray()))).toString());
                }
            } else if (opcode == 1 && "end".equals(new String(payload, StandardCharsets.UTF_8))) {
                try {
                    text(out, new JSONObject().put("done", true).put("text", transcribe(audio.toByteArray())).toString());
                } catch (JSONException e) { throw new IOException(e); }
                return;
            }
        }
    }

    private static void text(OutputStream out, String message) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        out.write(0x81);
        if (data.length < 126) out.write(data.length);
        else { out.write(126); out.write(data.length >>> 8); out.write(data.length & 0xff); }
        out.write(data);
        out.flush();
    }
}
