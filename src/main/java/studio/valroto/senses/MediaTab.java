/*
 * Shows a bundled HTML page in a WebView and gives it a MediaHost bridge holding the user's words,
 * stored preferences, saved library, theme and motion setting. Network loads are blocked and every
 * navigation is intercepted; links to a few https hosts open in an outside app. attach refreshes
 * the bridge data and adds the view to the layout, then loads the page once or asks it to refresh.
 * refreshFrame reveals the view only after a visual-state callback confirms the refreshed frame is
 * on screen. frameRequest, bumped by attach and detach, makes late callbacks from an earlier
 * attach harmless.
 */
package studio.valroto.senses;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MediaTab {
    private static final String KEY = "media.preferences";
    private static final String LIBRARY = "media.library.v1";

    /**
     * Bridge object for the page; JavascriptInterface methods run on a WebView background thread,
     * which is why data is volatile.
     */
    private static final class Profile {
        private volatile String data;
        private final SharedPreferences prefs;
        Profile(SharedPreferences prefs) { this.prefs = prefs; }
        /**
         * Builds the snapshot the page reads; corrupt stored JSON falls back to an empty object or
         * array instead of failing.
         */
        void update(JSONArray words, String theme, String motion) {
            JSONObject preferences; JSONArray library;
            try { preferences = new JSONObject(prefs.getString(KEY, "{}")); }
            catch (JSONException e) { preferences = new JSONObject(); }
            try { library = new JSONArray(prefs.getString(LIBRARY, "[]")); }
            catch (JSONException e) { library = new JSONArray(); }
            try { data = new JSONObject().put("words", words).put("preferences", preferences)
                    .put("library", library).put("theme", theme).put("motion", motion).toString(); }
            catch (JSONException e) { throw new IllegalStateException(e); }
        }
        /**
         * The latest snapshot; null until update has run.
         */
        @JavascriptInterface public String profile() { return data; }
        @JavascriptInterface public boolean saveLibrary(String json) {
            // Rejects null, text over 4 << 20 = 4,194,304 characters and anything that is not a
            // JSON array. commit writes synchronously, so the page learns whether the save worked.
            if (json == null || json.length() > (4 << 20)) return false;
            try { new JSONArray(json); return prefs.edit().putString(LIBRARY, json).commit(); }
            catch (JSONException e) { return false; }
        }
        @JavascriptInterface public void save(String json) {
            if (json == null || json.length() > 2048) return;
            // Capped at 2048 characters and stored as a re-serialized parsed object; apply is
            // asynchronous, and invalid input is silently dropped.
            try { prefs.edit().putString(KEY, new JSONObject(json).toString()).apply(); }
            catch (JSONException ignored) { }
        }
    }

    private final WebView web;
    private final Profile profile;
    /**
     * loaded: loadUrl has been issued; ready: onPageFinished has run.
     */
    private boolean loaded, ready;
    /**
     * Bumped on every attach and detach; callbacks carrying an older value are ignored.
     */
    private int frameRequest;
    /**
     * The theme last asked for and the theme last shown on screen.
     */
    private String requestedTheme, paintedTheme;

    MediaTab(LessonActivity host, SharedPreferences prefs) {
        web = new WebView(host);
        web.setBackgroundColor(host.colors.canvas);
        web.getSettings().setJavaScriptEnabled(true);
        // The page gets no file, content or network access.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setBlockNetworkLoads(true);
        profile = new Profile(prefs);
        web.addJavascriptInterface(profile, "MediaHost");
        // Hidden until a refreshed frame has been painted.
        web.setAlpha(0f);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                host.language.pageReady(view, url);
                ready = true;
                refreshFrame();
            }
            // Opens allowed https links outside; every navigation is kept out of the WebView
            private boolean external(String rawUrl) {
                Uri uri = Uri.parse(rawUrl);
                // Hosts are matched exactly, so subdomains not in the list are not opened.
                if ("https".equals(uri.getScheme()) && Arrays.asList("www.imdb.com", "standardebooks.org",
                        "www.tvmaze.com", "en.wikipedia.org", "doc.wikimedia.org",
                        "creativecommons.org").contains(uri.getHost())) {
                    try { host.startActivity(new Intent(
                            Intent.ACTION_VIEW, uri)); }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(host, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show();
                    }
                }
                // Always true, so the WebView itself never navigates, even to an allowed host.
                return true;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return external(url);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return external(request.getUrl().toString());
            }
        });
    }

    void attach(LinearLayout root, JSONArray words, FoxPalette palette) {
        String theme = palette.dark ? "dark" : "light";
        String motion = FoxFeedback.motion(root.getContext()) ? "on" : "off";
        profile.update(words, theme, motion);
        // A theme change hides the view until it repaints; with the same theme it stays visible.
        requestedTheme = theme; frameRequest++;
        if (!theme.equals(paintedTheme)) web.setAlpha(0f);
        web.setBackgroundColor(palette.canvas);
        // Full width; zero height with weight 1 takes the space left in the layout.
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        web.onResume();
        // A loaded page is asked to refresh. Otherwise the page is loaded once, with motion in the
        // query and theme in the fragment; while it is loading, onPageFinished does the refresh.
        if (ready) refreshFrame();
        else if (!loaded) {
            loaded = true;
            web.loadUrl("file:///android_asset/recommendations/native.html?motion=" + motion
                    + "#" + theme);
        }
    }
    private void refreshFrame() {
        // Nothing to show while detached.
        if (web.getParent() == null) return;
        int request = frameRequest; String theme = requestedTheme;
        // The script yields true only when the page defines refreshMedia and it has been called.
        web.evaluateJavascript("typeof refreshMedia==='function' && (refreshMedia(),true)", done -> {
            // Stops if another attach or detach happened, the view is detached or already shown,
            // or the page had no refresh function.
            if (request != frameRequest || web.getParent() == null || web.getAlpha() == 1f
                    || !"true".equals(done)) return;
            // Show the page only once the refreshed frame has been painted
            web.postVisualStateCallback(request, new WebView.VisualStateCallback() {
                @Override public void onComplete(long frame) {
                    if (frame == frameRequest && web.getParent() != null) {
                        paintedTheme = theme;
                        web.setAlpha(1f);
                    }
                }
            });
        });
    }
    void detach() {
        // Bumping frameRequest here keeps an in-flight refresh from revealing a detached view.
        if (web.getParent() instanceof LinearLayout) {
            frameRequest++;
            web.onPause();
            ((LinearLayout) web.getParent()).removeView(web);
        }
    }
    void close() {
        detach();
        // The bridge is removed before destroy; the WebView cannot be used afterwards.
        web.removeJavascriptInterface("MediaHost");
        web.destroy();
    }
}
