/*
 * Runs blocking requests to the practice service, the speech host and the arena on background
 * pools, and delivers each outcome to the main thread. Callers wrap a blocking request in async or
 * pictureAsync, which runs it on one of two three-thread pools and posts either the result or a
 * user-facing error message back to the main thread. Most requests go through post, which picks
 * the base URL, adds plan and bearer headers, caps response size through copy, and turns non-2xx
 * replies into IOExceptions. Emulator detection sends traffic to the host machine and enables
 * local fallbacks for arena calls and word pictures.
 */
package studio.valroto.senses;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PracticeApi {
    interface Task<T> { T run() throws Exception; }
    /**
     * Receives either (result, null) on success or (null, message) on failure, always on the main
     * thread; a task that returns null also yields (null, null).
     */
    interface Done<T> { void finish(T value, String error); }
    private static final ExecutorService workers = Executors.newFixedThreadPool(3);
    /**
     * Picture loads get their own pool, so up to three slow image downloads never take the threads
     * used by async.
     */
    private static final ExecutorService pictureWorkers = Executors.newFixedThreadPool(3);
    private static final Handler main = new Handler(Looper.getMainLooper());
    static final String EXPIRED = "Срок входа истёк. Войдите в аккаунт ещё раз.";
    /**
     * Volatile so a token written on the main thread is seen by worker threads; post reads it once
     * per request, and an empty value means no Authorization header is sent.
     */
    static volatile String sessionToken = "";

    static <T> void async(Task<T> work, Done<T> done) {
        asyncOn(workers, work, done);
    }

    static <T> void pictureAsync(Task<T> work, Done<T> done) {
        asyncOn(pictureWorkers, work, done);
    }

    private static <T> void asyncOn(ExecutorService workerPool, Task<T> work, Done<T> done) {
        workerPool.execute(() -> {
            try {
                T result = work.run();
                main.post(() -> done.finish(result, null));
            } catch (Exception error) {
                // Network-level failures map to one fixed connection message; any other exception
                // shows its own localized message, such as the session-expired text or the server
                // message built in post.
                String message = error instanceof ConnectException ||
                    error instanceof SocketTimeoutException ||
                    error instanceof UnknownHostException
                    ? "Нет связи с сервисом RimaFox. Проверьте соединение и повторите попытку."
                    : error.getLocalizedMessage();
                // Exceptions without a message still produce a non-null error, so Done can tell
                // failure from success by the error argument.
                main.post(() -> done.finish(null, message == null ? "Не удалось получить ответ." : message));
            }
        });
    }

    static JSONObject json(String path, JSONObject body) throws Exception {
        // Spelling endpoints use a 2.5 s connect and 11 s read timeout instead of the 6 s and 180
        // s defaults, so these calls fail fast.
        if (path.startsWith("spelling/")) {
            return post(path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8),
                true, 2500, 11000);
        }
        return post(path, "application/json", body.toString().getBytes(StandardCharsets.UTF_8), true);
    }

    /**
     * The file stream stays open until the request has been built and sent, then
     * try-with-resources closes it.
     */
    static JSONObject speech(File audio, JSONArray turns, boolean paid) throws Exception {
        try (InputStream input = new FileInputStream(audio)) {
            return speech(input, turns, paid, false, false);
        }
    }

    static JSONObject speech(InputStream input, JSONArray turns, boolean paid,
                             boolean ielts, boolean transcriptOnly) throws Exception {
        return speech(input, turns, paid, ielts, transcriptOnly, null);
    }

    static JSONObject speech(InputStream input, JSONArray turns, boolean paid,
                             boolean ielts, boolean transcriptOnly,
                             JSONObject learnerLanguage) throws Exception {
        return speech(input, turns, paid, ielts, transcriptOnly, learnerLanguage, false);
    }

    /**
     * Builds the whole multipart body in memory, in this part order: optional learnerLanguage,
     * optional practice mode, history, then the raw audio.
     */
    static JSONObject speech(InputStream input, JSONArray turns, boolean paid,
                             boolean ielts, boolean transcriptOnly,
                             JSONObject learnerLanguage,
                             boolean monologue) throws Exception {
        // A random UUID in the boundary makes it very unlikely that the audio bytes contain the
        // delimiter.
        String boundary = "fox" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (learnerLanguage != null) {
            body.write(("--" + boundary + "\r\n" +
                "Content-Disposition: form-data; name=\"learnerLanguage\"\r\n\r\n" +
                learnerLanguage + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // When both flags are set, monologue wins over ielts.
        if (ielts || monologue) {
            body.write(("--" + boundary + "\r\n" +
                "Content-Disposition: form-data; name=\"practice\"\r\n\r\n" +
                (monologue ? "monologue" : "ielts") + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"history\"\r\n\r\n" + turns +
            "\r\n--" + boundary + "\r\n" +
            "Content-Disposition: form-data; name=\"audio\"; filename=\"voice\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // Audio is capped at 4 MiB; a longer stream throws IOException before any connection is
        // opened.
        copy(input, body, 4 * 1024 * 1024);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String path = transcriptOnly ? "transcribe" : "speak";
        return post(path, "multipart/form-data; boundary=" + boundary, body.toByteArray(), paid);
    }

    /**
     * Counts bytes before writing, so the chunk that pushes the total past the limit is never
     * written. With limit 32768, a stream of exactly 32768 bytes passes, and one more byte throws.
     */
    static void copy(InputStream input, OutputStream output, int limit) throws IOException {
        byte[] buffer = new byte[8192]; int total = 0; int length;
        while ((length = input.read(buffer)) != -1) {
            total += length; if (total > limit) throw new IOException("Ответ слишком большой.");
            output.write(buffer, 0, length);
        }
    }

    private static boolean emulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("ranchu")
            || Build.HARDWARE.contains("goldfish");
    }

    // The emulator reaches the host machine through 10.0.2.2.
    private static String serviceBase() {
        return "http://" + (emulator() ? "10.0.2.2" : "127.0.0.1") + ":8789/";
    }

    /**
     * Rejects any action outside the fixed list, and any key that is not exactly 64 lowercase hex
     * characters, before anything is sent.
     */
    static JSONObject arena(String action, JSONObject body, String key) throws Exception {
        if (!action.matches("state|join|audio|leave|answer") || !key.matches("[a-f0-9]{64}"))
            throw new IOException("Некорректный запрос к арене.");
        // On an emulator, first tries the local service with key and body wrapped in one envelope;
        // any IO or JSON failure falls through to the remote arena.
        if (emulator()) {
            try {
                JSONObject envelope = new JSONObject().put("key", key).put("data", body);
                return post("spelling/public/" + action, "application/json",
                    envelope.toString().getBytes(StandardCharsets.UTF_8), false, 1800, 9500);
            } catch (IOException | JSONException ignored) {}
        }
        // The remote call sends the key as a header, follows no redirects, accepts only status 200
        // and caps the reply at 32 KiB.
        HttpURLConnection connection = (HttpURLConnection) new URL(
            "https://spelling-arena.example/api/" + action).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000); connection.setReadTimeout(8000);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Arena-Key", key);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200)
                throw new IOException("Нет ответа от интернет-арены. Попробуйте ещё раз.");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                copy(input, output, 32768);
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }

    static byte[] libraryPicture(File file, String word, String name) throws Exception {
        try {
            // Outside an emulator, a failure from the library pack is rethrown; on an emulator the
            // preview service is tried instead.
            return LibraryPack.get(file, word, name, LibraryPack::download);
        } catch (Exception fallback) {
            if (!emulator()) throw fallback;
        }
        // The word is URI-encoded but the name is inserted as given.
        String path = "preview/word-pictures/" + Uri.encode(word) + "/" + name + ".webp";
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceBase() + path).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2500); connection.setReadTimeout(6000);
            // A non-200 status, or a content type other than exactly image/webp, yields null
            // instead of an exception; a body over 1 MiB still throws.
            if (connection.getResponseCode() != 200 ||
                !"image/webp".equals(connection.getContentType())) return null;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                copy(input, output, 1024 * 1024); return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    private static JSONObject post(String path, String type, byte[] body, boolean paid)
        throws Exception {
        return post(path, type, body, paid, 6000, 180000);
    }

    private static JSONObject post(String path, String type, byte[] body, boolean paid,
                                   int connectMillis, int responseMillis) throws Exception {
        // True only for speak and transcribe while cloudSpeech holds; those requests then go to
        // the speech host and never carry the bearer token.
        boolean edge = cloudSpeech() && (path.equals("speak") || path.equals("transcribe"));
        String base = edge ? BuildConfig.SPEECH_ORIGIN + "/" : serviceBase();
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectMillis); connection.setReadTimeout(responseMillis);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            connection.setRequestProperty("X-FoxCue-Plan", paid ? "paid" : "free");
            connection.setRequestProperty("X-FoxCue-Client", "bearer");
            String token = sessionToken;
            if (!edge && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Fixed-length streaming sends a Content-Length header matching the prepared byte
            // array.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // The error stream may be null, in which case the response text stays empty.
            try (InputStream input = ok ? connection.getInputStream() : connection.getErrorStream()) {
                // Successful replies may be up to 16 MiB, error bodies only 16 KiB.
                if (input != null) copy(input, response, ok ? 16 * 1024 * 1024 : 16 * 1024);
            }
            String text = response.toString("UTF-8");
            // A 404 with a non-JSON body yields the default message that contains 404. A JSON body
            // with code session_expired throws EXPIRED; the JSONException catch does not catch
            // that IOException. Otherwise the message field is used, then the error field, then
            // the default.
            if (!ok) {
                String message = "Сервис RimaFox вернул ошибку " + status + ".";
                try {
                    JSONObject error = new JSONObject(text);
                    if ("session_expired".equals(error.optString("code"))) {
                        throw new IOException(EXPIRED);
                    }
                    message = error.optString("message", error.optString("error", message));
                } catch (JSONException ignored) {}
                throw new IOException(message);
            }
            // A success body that is not a JSON object throws JSONException to the caller.
            return new JSONObject(text);
        } finally { connection.disconnect(); }
    }

    /**
     * Returns true, so speak and transcribe always use the remote speech host.
     */
    static boolean cloudSpeech() {
        return true;
    }
}
