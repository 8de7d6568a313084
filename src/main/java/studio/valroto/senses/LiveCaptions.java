/*
 * Streams PCM audio over an OkHttp WebSocket to a caption service, passing partial text to onText
 * and a final transcript to the callback given to finish. start opens a session only when
 * PracticeApi.cloudSpeech() allows it and no failure happened in the last 30 s. Socket callbacks
 * arrive on OkHttp threads and are posted to the main looper. Every failure path (no open within
 * 1.4 s, an overfull send queue, an "unavailable" or unparsable message, a remote close or error)
 * goes through unavailable, which sets the backoff and ends the session once through finishWith.
 */
package studio.valroto.senses;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

final class LiveCaptions extends WebSocketListener {
    interface Transcript { void accept(String transcript); }

    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * 16000 * 2 * 3 / 2 = 48,000 bytes of unsent data allowed in the socket queue.
     */
    private static final int MAX_QUEUE = 16000 * 2 * 3 / 2;
    /**
     * Shared by all sessions, written on the main thread and read in start from any thread.
     */
    private static volatile long retryAt;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Transcript onText;
    private WebSocket socket;
    private Transcript onFinish;
    private boolean ended;
    /**
     * Volatile because OkHttp callback threads read and write them.
     */
    private volatile boolean opened, closed;

    private LiveCaptions(boolean monologue, boolean english, Transcript onText) {
        this.onText = onText;
        String url = BuildConfig.SPEECH_ORIGIN + "/live-captions?mode=" + (monologue ? "monologue" : "dialogue")
                + "&lang=" + (english ? "en" : "ru");
        socket = CLIENT.newWebSocket(new Request.Builder().url(url).build(), this);
        // Watchdog: a socket that has not opened within 1400 ms counts as unavailable. finishWith
        // removes it along with every other pending callback.
        main.postDelayed(() -> { if (!opened && !closed) unavailable(); }, 1400);
    }

    static LiveCaptions start(boolean monologue, boolean english, Transcript onText) {
        // Returns null when cloud speech is off or the backoff is still running, so callers must
        // check.
        return PracticeApi.cloudSpeech() && SystemClock.elapsedRealtime() >= retryAt
                ? new LiveCaptions(monologue, english, onText) : null;
    }

    boolean available() { return !closed; }

    synchronized void audio(byte[] pcm) {
        if (closed || ended) return;
        // Once the queued bytes would exceed MAX_QUEUE, or send refuses, the session is dropped on
        // the main thread.
        if (socket.queueSize() + pcm.length > MAX_QUEUE || !socket.send(ByteString.of(pcm))) {
            main.post(this::unavailable);
        }
    }

    /**
     * The callback is always answered: at once with "" when already ended or closed, otherwise by
     * the final "done" text or by "" after 1200 ms.
     */
    synchronized void finish(Transcript transcript) {
        if (closed || ended) {
            transcript.accept("");
            return;
        }
        ended = true;
        onFinish = transcript;
        if (!socket.send("end")) {
            unavailable();
            return;
        }
        main.postDelayed(() -> finishWith(""), 1200);
    }

    @Override public void onOpen(WebSocket socket, Response response) { opened = true; }

    @Override public void onMessage(WebSocket socket, String message) {
        main.post(() -> {
            if (closed) return;
            try {
                JSONObject result = new JSONObject(message);
                // The service can opt out by message, which also starts the backoff.
                if (result.optBoolean("unavailable")) {
                    unavailable();
                    return;
                }
                String transcript = result.optString("text");
                // A "done" message supplies the final transcript; other non-empty texts are
                // partials.
                if (result.optBoolean("done")) finishWith(transcript);
                else if (!transcript.isEmpty()) onText.accept(transcript);
            } catch (JSONException ignored) {
                unavailable();
            }
        });
    }

    @Override public void onClosing(WebSocket socket, int code, String reason) {
        // Answers a server-initiated close with the normal close code 1000.
        socket.close(1000, null);
        // A close that this side did not start counts as a failure.
        main.post(() -> { if (!closed) unavailable(); });
    }
    @Override public void onFailure(WebSocket socket, Throwable error, Response response) {
        main.post(() -> { if (!closed) unavailable(); });
    }

    private void unavailable() {
        // Backoff of 30,000 ms, checked in start.
        retryAt = SystemClock.elapsedRealtime() + 30000;
        finishWith("");
    }

    /**
     * Runs once: it clears all posted main-thread tasks, drops the connection at once and then
     * hands the transcript over.
     */
    private synchronized void finishWith(String transcript) {
        if (closed) return;
        closed = true;
        main.removeCallbacksAndMessages(null);
        socket.cancel();
        // onFinish is taken and cleared so the finish callback can run only once.
        Transcript finish = onFinish;
        onFinish = null;
        if (finish != null) finish.accept(transcript);
    }

    /**
     * Ends the session without starting a backoff; a pending finish callback gets "".
     */
    void close() { finishWith(""); }
}
