/*
 * Opens a title-less dialog holding a WebView that shows a local HTML page, passing theme, word,
 * IPA text and volume as query parameters. Every navigation request becomes a possible close
 * request, Back is first offered to the page's own script, and dismissal tears the WebView down.
 * The host supplies the colours and a language helper that is told about finished pages and, after
 * show, given the dialog's decor view.
 */
package studio.valroto.senses;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the bundled IPA reference page in a dialog over the lesson.
 */
final class IpaDialog {
    static void show(LessonActivity host, String word, String ipa, int volume) {
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WebView view = new WebView(host);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setBlockNetworkLoads(true);
        view.getSettings().setAllowContentAccess(false);
        view.getSettings().setAllowFileAccess(false);
        view.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView page, String url) {
                host.language.pageReady(page, url);
            }

            private boolean navigate(String url) {
                // The page uses foxcue:close only to ask the owner for dismissal;
                // no document-supplied URL is ever loaded by the application.
                if ("foxcue:close".equals(url)) dialog.dismiss();
                return true;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView page, String url) { return navigate(url); }
            @Override public boolean shouldOverrideUrlLoading(WebView page, WebResourceRequest request) { return navigate(request.getUrl().toString()); }
        });

        float dp = host.getResources().getDisplayMetrics().density;
        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(host.colors.canvas);
        sheet.setCornerRadius(19f * dp);
        view.setBackground(sheet);
        // One rounded drawable backs both the view and the window; clipping to its outline keeps
        // page content inside the corners.
        view.setClipToOutline(true);
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(sheet);
        // Size the dialog from the host window, capped at 530 x 720 dp.
        int hostWidth = host.getWindow().getDecorView().getWidth();
        int hostHeight = host.getWindow().getDecorView().getHeight();
        // At density 2 on a 1000 x 2000 px host: width is min(1060, 940) = 940 px and height is
        // min(1440, 1640) = 1440 px.
        int width = Math.min((int) (530f * dp), (int) (hostWidth * 0.94f));
        int height = Math.min((int) (720f * dp), (int) (hostHeight * 0.82f));
        window.setLayout(width, height);
        dialog.setTitle("Справочник IPA");
        // Back first goes back inside the guide page; if the page does not
        // handle it, the dialog closes.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            // Both Back events are consumed so the dialog's default handling never closes it; only
            // the up event asks the page. The result arrives as a JSON string, so anything but
            // true, including a page with no guide object, dismisses.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                view.evaluateJavascript("typeof guide!=='undefined' && guide.back()",
                        result -> { if (!"true".equals(result)) dialog.dismiss(); });
            }
            return true;
        });

        dialog.setOnDismissListener(ignored -> {
            // The WebView is detached from its parent before destroy so it is not destroyed while
            // still in a view hierarchy.
            if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            view.destroy();
        });
        // Uri.Builder encodes each parameter, so word and IPA text with spaces or symbols reach
        // the page intact.
        view.loadUrl(Uri.parse("file:///android_asset/ipa-guide.html").buildUpon()
                .appendQueryParameter("theme", host.colors.dark ? "dark" : "light")
                .appendQueryParameter("word", word)
                .appendQueryParameter("ipa", ipa)
                .appendQueryParameter("volume", Integer.toString(volume))
                .build().toString());
        dialog.show();
        host.language.watch(dialog.getWindow().getDecorView());
    }
}
