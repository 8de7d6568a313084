/*
 * Speaks text through a hidden one-pixel WebView page and reports progress back through Events.
 * play stores the text, volume and ticket as pending; the first call builds the WebView and loads
 * the page, and the page-finished callback marks it ready and calls say, which passes the pending
 * text to the page script. Once the page is ready, later calls speak at once. The page reports
 * back through the Playback bridge, and each report reaches Events on the UI thread only while its
 * ticket still matches, so stop (which sets the ticket to -1) and newer plays silence stale
 * reports.
 */
package studio.valroto.senses;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONObject;

final class PartnerVoice {
    interface Events {
        void started(int ticket, String text, double millis);
        void chunkDone(int ticket, String text);
        void ended(int ticket, boolean ok);
    }

    private final LessonActivity host;
    private final Events events;
    private WebView web;
    private CompanionSpeech neural;
    private boolean ready;
    private boolean held;
    /**
     * Ticket of the current utterance; callbacks that carry any other value are dropped.
     */
    private int ticket;
    private float volume;
    /**
     * Text waiting for say. It is cleared once sent, so each play is spoken at most once, and a
     * play made before the page is ready replaces any text still waiting.
     */
    private String pending = "";

    PartnerVoice(LessonActivity host, Events events) {
        this.host = host;
        this.events = events;
    }

    void play(String text, float volumeValue, int token) {
        volume = volumeValue;
        ticket = token;
        pending = text;
        if (web == null) {
            web = new WebView(host);
            web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            web.setAlpha(0);
            web.setFocusable(false);
            web.setClickable(false);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setMediaPlaybackRequiresUserGesture(false);
            web.getSettings().setBlockNetworkLoads(true);
            web.getSettings().setAllowContentAccess(false);
            neural = new CompanionSpeech(web);
            web.addJavascriptInterface(neural, "CompanionAudio");
            web.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void start(int token, String text, double millis) {
                    // JavascriptInterface methods run off the main thread, so each callback is
                    // posted to the UI thread and compares tickets there, where ticket is written.
                    host.runOnUiThread(() -> {
                        if (ticket == token) events.started(token, text, millis);
                    });
                }

                @JavascriptInterface
                public void part(int token, String text) {
                    host.runOnUiThread(() -> {
                        if (ticket == token) events.chunkDone(token, text);
                    });
                }

                @JavascriptInterface
                public void end(int token, boolean ok) {
                    host.runOnUiThread(() -> {
                        if (ticket == token) events.ended(token, ok);
                    });
                }
            }, "Playback");
            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Ignores a late page-finished callback from a WebView that close has already
                    // replaced.
                    if (view == web) {
                        ready = true;
                        say();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true stops the hidden page from navigating anywhere.
                    return true;
                }
            });
            ((FrameLayout) host.findViewById(android.R.id.content)).addView(web,
                new FrameLayout.LayoutParams(1, 1));
            web.loadUrl("file:///android_asset/assistant-voice.html");
            return;
        }
        if (ready) say();
    }

    private void say() {
        if (web == null || pending.isEmpty()) return;
        String text = pending;
        pending = "";
        int token = ticket;
        // With ticket 7, text hi and volume 0.8, this runs RimaVoice.sequence("hi",0.8,...) with
        // its three callbacks bound to ticket 7, then reapplies the current hold so that a hold
        // set before the page loaded still takes effect.
        web.evaluateJavascript(
            "RimaVoice.sequence(" + JSONObject.quote(text) + "," + volume
                + ",(s,ms)=>Playback.start(" + token + ",s,ms),s=>Playback.part(" + token
                + ",s),ok=>Playback.end(" + token + ",ok));"
                + "RimaVoice.hold(" + held + ")", null);
    }

    void hold(boolean value) {
        held = value;
        // Before the page is ready only the flag is kept, and say sends it along with the next
        // utterance.
        if (web != null && ready) web.evaluateJavascript("RimaVoice.hold(" + value + ")", null);
    }

    void stop() {
        held = false;
        ticket = -1;
        pending = "";
        if (web != null && ready) web.evaluateJavascript("RimaVoice.stop()", null);
    }

    /**
     * Removes and destroys the WebView and its bridges; a later play builds a fresh WebView and
     * loads the page again.
     */
    void close() {
        stop();
        if (web != null) {
            if (web.getParent() instanceof ViewGroup) {
                ((ViewGroup) web.getParent()).removeView(web);
            }
            neural.close();
            neural = null;
            web.removeJavascriptInterface("CompanionAudio");
            web.removeJavascriptInterface("Playback");
            web.destroy();
            web = null;
            ready = false;
        }
    }
}
