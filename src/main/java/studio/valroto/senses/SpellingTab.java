/*
 * Runs the spelling game inside one WebView that is built once and then moved between
 * LessonActivity screens. Every page request goes through an interceptor, which serves a fixed set
 * of bundled assets from a made-up https origin and answers everything else with 404. The page's
 * script reaches the app only through the Host bridge, which reads and writes profile preferences,
 * builds word-audio paths and starts network calls whose answers come back through spellReply.
 * attach and detach rebind the view and its MutableContextWrapper to the current owner, and close
 * ends the page and then destroys the WebView.
 */
package studio.valroto.senses;

import android.app.Activity;
import android.content.MutableContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class SpellingTab {
    private final FoxAccount account;
    private final WordVoice wordVoice;
    private final SharedPreferences profile;
    private final String vocabulary;
    /**
     * Passed to the page as the max query parameter.
     */
    final int maxRank;
    /**
     * The WebView is created with this wrapper, so attach can point it at the current activity and
     * detach can point it at the application context.
     */
    private final MutableContextWrapper context;
    private final WebView web;
    private final AssetManager assets;
    /**
     * Theme last pushed to the page; attach compares against it so the page is only restyled when
     * the palette really changed.
     */
    private boolean dark;
    /**
     * Set once by close; after that js() does nothing and late async replies are dropped.
     */
    private boolean closed;
    /**
     * Null while detached; bridge callbacks and onPageFinished check it before touching the
     * activity.
     */
    private LessonActivity activity;
    private Runnable openProfile;

    SpellingTab(Activity attached, int maxRank, FoxAccount account, FoxPalette palette, SharedPreferences profile, String vocabulary, WordVoice wordVoice) {
        this.account = account; boolean signedIn = account.signedIn(); this.wordVoice = wordVoice; this.profile = profile; this.vocabulary = vocabulary;
        this.maxRank = maxRank; dark = palette.dark;
        context = new MutableContextWrapper(attached); assets = attached.getApplicationContext().getAssets(); web = new WebView(context);
        web.setBackgroundColor(palette.canvas);
        WebSettings settings = web.getSettings();
        // File and content access are off because every resource arrives through
        // shouldInterceptRequest; autoplay lets the page start intro and word audio without a tap.
        settings.setJavaScriptEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMediaPlaybackRequiresUserGesture(false);
        // Bridge methods run on a WebView background thread, which is why the UI work in Host is
        // posted to the view.
        web.addJavascriptInterface(new Host(), "SpellHost");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                if (activity != null) activity.language.pageReady(view, url);
                // Pushes the current theme after each load, because dark may have changed since
                // the URL's dark flag was built.
                applyTheme();
            }
            // Serves only the whitelisted bundled assets; everything else gets a 404.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl(); String path = url.getPath();
                // For example /word-audio/mix/00042.mp3 matches and opens asset
                // word-audio/mix/00042.mp3 once the leading slash is dropped; an IOException falls
                // through to the 404 below.
                if ("https".equals(url.getScheme()) && "spelling.foxcue.invalid".equals(url.getHost()) && path != null && path.matches("/(motion\\.css|spelling/(native\\.html|game\\.css|(theatre|players|microphone)\\.png|(internet|native|game|solo|rules|deck|speakers|word-policy)\\.js|intro-(?:[A-K]-)?[0-9]\\.mp3)|word-audio/(mix|mark)/[0-9]{5}\\.mp3|Montserrat-(Regular|SemiBold)\\.ttf)")) {
                    // Anything that matched and is not mp3, png, html, css or ttf ends in .js;
                    // text and script get UTF-8, binary types a null encoding.
                    String mime = path.endsWith(".mp3") ? "audio/mpeg" : path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html" : path.endsWith(".css") ? "text/css" : path.endsWith(".ttf") ? "font/ttf" : "application/javascript";
                    try { return new WebResourceResponse(mime, (mime.startsWith("text") || mime.contains("javascript")) ? "UTF-8" : null, assets.open(path.substring(1))); }
                    catch (IOException ignored) {}
                }
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", null, new ByteArrayInputStream(new byte[0]));
            }
            // Cancels every navigation the page attempts, so the WebView stays on the bundled
            // page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
        });
        web.loadUrl("https://spelling.foxcue.invalid/spelling/native.html?max=" + maxRank + "&signed=" + signedIn + "&dark=" + dark + "&motion=" + (FoxFeedback.motion(attached) ? "on" : "off"));
    }

    void attach(LessonActivity owner, LinearLayout content, FoxPalette palette, Runnable profileOpener) {
        // The view is first removed from any old parent, because a view may have only one parent;
        // height 0 with weight 1 makes it fill the remaining vertical space.
        activity = owner; openProfile = profileOpener; context.setBaseContext(owner); removeView(); content.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));
        // If loading already finished before this owner arrived, onPageFinished will not fire
        // again, so the new owner's language helper is told here.
        if (web.getProgress() == 100) owner.language.pageReady(web, web.getUrl());
        web.setBackgroundColor(palette.canvas);
        if (dark != palette.dark) { dark = palette.dark; applyTheme(); }
    }
    private void removeView() { if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web); }
    void detach() { removeView(); activity = null; openProfile = null; context.setBaseContext(context.getApplicationContext()); }
    private void applyTheme() { js("document.documentElement.dataset.theme='" + (dark ? "dark" : "light") + "'"); }
    private void js(String code) { if (!closed) web.evaluateJavascript(code, null); }
    void pause() { js("window.spellPage&&spellPage.suspend()"); }
    void resume() { js("window.spellPage&&spellPage.resume()"); }
    /**
     * Returns early on a second call. detach runs at once, while the bridge removal and destroy
     * wait for the page's close handler to report back.
     */
    void close() { if (closed) return; closed = true; web.evaluateJavascript("window.spellPage&&spellPage.close()", v -> { web.removeJavascriptInterface("SpellHost"); web.destroy(); }); detach(); }

    private class Host {
        @JavascriptInterface public String nickname() { return account.signedIn() ? account.nickname() : null; }
        /**
         * synchronized so two calls cannot each create a key. Two UUIDs without dashes give 64 hex
         * characters, the same shape cacheArenaKey accepts; commit writes before the key is
         * returned.
         */
        @JavascriptInterface public synchronized String arenaKey() { String key = profile.getString("internetArenaKey", ""); if (key.isEmpty()) { key = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", ""); profile.edit().putString("internetArenaKey", key).commit(); } return key; }
        @JavascriptInterface public String linkedArenaKey() { return profile.getString("linkedArenaKey", ""); }
        /**
         * Anything other than exactly 64 lowercase hex characters is ignored without a reply.
         */
        @JavascriptInterface public void cacheArenaKey(String key) { if (key != null && key.matches("[0-9a-f]{64}")) profile.edit().putString("linkedArenaKey", key).apply(); }
        /**
         * playerId 42 becomes 00042.mp3; the "../" prefix climbs out of the page's /spelling/
         * folder to the origin root.
         */
        @JavascriptInterface public String wordAudio(int playerId) { return "../" + wordVoice.asset(String.format(Locale.ROOT, "%05d.mp3", playerId)); }
        @JavascriptInterface public String wordVoiceMode() { return wordVoice.isMark() ? "mark" : "mix"; }
        /**
         * 100 when the profile has never stored a volume.
         */
        @JavascriptInterface public int voiceVolume() { return profile.getInt("voiceVolume", 100); }
        @JavascriptInterface public void practiceCompleted() { StudyStreak.practiceAnswer(profile); }
        /**
         * Posted to the UI thread and dropped if the tab has been closed or detached meanwhile.
         */
        @JavascriptInterface public void resultSound(boolean won) { web.post(() -> { if (!closed && activity != null) activity.spellingResult(won); }); }
        @JavascriptInterface public String vocabulary() { return vocabulary; }
        /**
         * Returns "[]" for a level that has never been saved.
         */
        @JavascriptInterface public String scores(String level) { return profile.getString("spelling.best." + level, "[]"); }

        @JavascriptInterface public boolean saveScores(String level, String value) {
            // For example custom-12-340-75 passes; values longer than 1024 characters are refused,
            // and the commit result tells the page whether the write stuck.
            if (!level.matches("known|[ABC][12]|Native|custom-[0-9]{1,5}-[0-9]{1,5}-[0-9]{2,3}") || value.length() > 1024) return false;
            return profile.edit().putString("spelling.best." + level, value).commit();
        }

        @JavascriptInterface public void call(int callId, String action, String payload) {
            // A rejected action or an oversized payload gets no spellReply at all.
            if (!action.matches("join|state|leave|answer|audio|invite|identity") || payload.length() > 800) return;
            PracticeApi.async(() -> PracticeApi.json("spelling/" + action, new JSONObject(payload)), (response, error) -> {
                // The reply passes the callId, the response JSON or null, and a quoted error
                // string that is empty on success.
                if (!closed) js("spellReply(" + callId + "," + (response == null ? "null" : response.toString()) + "," + JSONObject.quote(error == null ? "" : error) + ")");
            });
        }

        @JavascriptInterface public void publicCall(int callId, String page, String payload, String key) {
            // Missing arguments or a payload over 1200 characters are dropped without a reply.
            if (payload == null || payload.length() > 1200 || key == null || page == null) return;
            PracticeApi.async(() -> PracticeApi.arena(page, new JSONObject(payload), key), (response, error) -> {
                // Whatever the error was, the page only ever sees this fixed message, or an empty
                // string on success.
                if (!closed) js("spellReply(" + callId + "," + (response == null ? "null" : response.toString()) + "," + JSONObject.quote(error == null ? "" : "Нет связи с интернет-ареной. Попробуйте ещё раз.") + ")");
            });
        }

        @JavascriptInterface public void login() {
            // openProfile is null while detached, so a tap arriving then does nothing.
            web.post(() -> { if (!closed && openProfile != null) openProfile.run(); });
        }
    }
}
