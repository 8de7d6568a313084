/*
 * Builds a WebView that shows the bundled review-stats.html page inside a lesson page. The page
 * reads the stat string through the ReviewHost bridge and reports its content height back through
 * the same bridge. Navigation away from the first page is refused, and network, file and content
 * access are turned off. A pulse runnable is scheduled for endTime. When the view leaves the
 * window, the pulse is cancelled, and if the view does not come back, the bridge is removed and
 * the WebView destroyed.
 */
package studio.valroto.senses;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

// Статистика повторений: офлайн-страница review-stats.html в WebView
// без сети и доступа к файлам.
final class ReviewStatsView {
    static void add(LessonActivity host, LinearLayout page, String stat,
            long endTime, Runnable pulse) {
        WebView view = new WebView(host);
        view.setBackgroundColor(host.colors.canvas);
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setBlockNetworkLoads(true);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false);
        // Both shouldOverrideUrlLoading overloads return true, so any link or redirect the page
        // starts is swallowed and the view keeps the page it first loaded; the String overload
        // covers platforms that still call the older method.
        view.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView web, String url) {
                host.language.pageReady(web, url);
            }

            @Override public boolean shouldOverrideUrlLoading(WebView web, String url) {
                return true;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView web,
                    WebResourceRequest request) {
                return true;
            }
        });
        view.addJavascriptInterface(new Object() {
            @JavascriptInterface public String snapshot() {
                // Always returns the stat string captured when add was called; the page can call
                // this repeatedly and gets the same value.
                return stat;
            }

            // Страница сообщает высоту содержимого, перевод в dp - на нативной стороне.
            @JavascriptInterface public void resize(int height) {
                // Heights outside 1..5000 are ignored, so a zero, negative or runaway value from
                // the page cannot collapse or blow up the view.
                if (height < 1 || height > 5000) {
                    return;
                }
                // JavascriptInterface methods are called off the UI thread, so the layout change
                // is posted back to it.
                host.runOnUiThread(() -> {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    // When the height in pixels is unchanged, setLayoutParams is skipped, which
                    // avoids a needless relayout on every report.
                    if (params != null && params.height != host.dp(height)) {
                        params.height = host.dp(height);
                        view.setLayoutParams(params);
                    }
                });
            }
        }, "ReviewHost");
        // Starts at 660 dp tall until the page reports its real height through resize.
        page.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, host.dp(660));
        // The delay never drops below 1 ms: if endTime was 100 ms ago, max(1, -100) gives 1 and
        // the pulse runs almost at once.
        view.postDelayed(pulse,
                Math.max(1, endTime - System.currentTimeMillis()));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attached) {
            }

            @Override public void onViewDetachedFromWindow(View detached) {
                view.removeCallbacks(pulse);
                // Уничтожаем WebView, только если она так и не вернулась в окно.
                host.getWindow().getDecorView().post(() -> {
                    if (view.isAttachedToWindow()) {
                        return;
                    }
                    view.removeJavascriptInterface("ReviewHost");
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    view.destroy();
                });
            }
        });
        // Motion preference goes in the query and theme in the fragment: motion off with dark
        // colors loads review-stats.html?motion=off#dark.
        view.loadUrl("file:///android_asset/review-stats.html?motion=" +
                (FoxFeedback.motion(host) ? "on" : "off") + "#" +
                (host.colors.dark ? "dark" : "light"));
    }
}
