/*
 * Marks subscriber-only buttons with a lock badge and opens a full-screen dialog showing a bundled
 * benefits page, whose only ways out are two app URLs.
 */
package studio.valroto.senses;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

final class SubscriptionGuide {
    static void markSubscriberFeature(LessonActivity activity, Button button) {
        Drawable lock = activity.getDrawable(R.drawable.ic_account_lock).mutate();
        lock.setTint(activity.colors.accent);
        // A rounded warm background with the tinted lock inset 3 dp; explicit 20 dp bounds are
        // needed because compound drawables are drawn at the bounds they are given.
        LayerDrawable badge = new LayerDrawable(new Drawable[]{activity.bg(activity.colors.warm, 10), lock});
        int inset = activity.dp(3); badge.setLayerInset(1, inset, inset, inset, inset);
        badge.setBounds(0, 0, activity.dp(20), activity.dp(20));
        button.setCompoundDrawablePadding(activity.dp(6));
        button.setCompoundDrawablesRelative(null, null, badge, null);
        button.setContentDescription(activity.language.display(button.getText() + " · Доступно с подпиской"));
    }

    static void open(LessonActivity host, String section) {
        Dialog dialog = new Dialog(host, host.colors.dark ? R.style.FoxThemeDark : R.style.FoxTheme);
        dialog.setOwnerActivity(host); dialog.setTitle("Что даёт подписка?");
        WebView page = new WebView(host); page.setBackgroundColor(host.colors.canvas);
        // Network loads are blocked; the page comes from the app's assets.
        WebSettings settings = page.getSettings(); settings.setJavaScriptEnabled(true); settings.setBlockNetworkLoads(true);
        settings.setAllowContentAccess(false); settings.setMediaPlaybackRequiresUserGesture(false);
        page.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) { host.language.pageReady(view, url); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean plans = "foxcue://benefits/plans".equals(url);
                // The plans URL dismisses the dialog and then opens plans, while close only
                // dismisses. isShowing stops a repeat tap from acting twice, and every other URL
                // is swallowed.
                if (plans || "foxcue://benefits/close".equals(url)) view.post(() -> { if (dialog.isShowing()) { dialog.dismiss(); if (plans) host.openSubscriptionPlans(); } });
                return true;
            }
        });
        dialog.setContentView(page);
        // Dismissal pauses the page, detaches it and destroys it, so the WebView dies with the
        // dialog.
        dialog.setOnDismissListener(closed -> { page.onPause(); if (page.getParent() instanceof ViewGroup) ((ViewGroup) page.getParent()).removeView(page); page.destroy(); });
        // The layout is set after show so the dialog fills the whole window.
        dialog.show(); FoxPalette.fitSystemBars(dialog.getWindow()); dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        page.loadUrl("file:///android_asset/onboarding/benefits.html?app=android&section=" + section
                + "&theme=" + (host.colors.dark ? "dark" : "light"));
    }
}
