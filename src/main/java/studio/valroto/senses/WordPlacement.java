/*
 * The first-setup word placement: a bundled page that runs a short ranked self-test over the word
 * list and ends in a result. The page gets the words, their translations and the saved draft from
 * the PlacementHost bridge and reports back only through PlacementHost.post(type, payload), which
 * hands each event to the host's placementEvent on the UI thread. Network loads are blocked and no
 * navigation leaves the page.
 */
package studio.valroto.senses;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WordPlacement extends WebView {
    private final LessonActivity host;
    private final String setup;

    WordPlacement(LessonActivity host, List<String> words, List<String> translations, String draft) {
        super(host);
        this.host = host;
        JSONArray visible = new JSONArray(), glosses = new JSONArray();
        // Words hidden by the word policy are left out of the test.
        for (int i = 0; i < words.size(); i++) {
            if (!host.visibleWord(words.get(i))) continue;
            visible.put(words.get(i));
            glosses.put(translations.get(i));
        }
        try {
            setup = new JSONObject().put("words", visible).put("translations", glosses)
                    .put("draft", draft == null ? JSONObject.NULL : draft).toString();
        } catch (JSONException e) { throw new IllegalStateException(e); }
        setBackgroundColor(host.colors.canvas);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowContentAccess(false);
        getSettings().setBlockNetworkLoads(true);
        addJavascriptInterface(this, "PlacementHost");
        setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
            @Override public void onPageFinished(WebView view, String url) { host.language.pageReady(view, url); }
        });
        loadUrl("file:///android_asset/onboarding/placement.html?app=android&theme="
                + (host.colors.dark ? "dark" : "light"));
    }

    /** {"words":[…],"translations":[…],"draft":<saved draft text or null>} */
    @JavascriptInterface public String setup() { return setup; }

    /** Called from the page's thread; the event is handled on the UI thread. */
    @JavascriptInterface public void post(String type, String payload) {
        host.runOnUiThread(() -> host.placementEvent(this, type, payload));
    }
}
