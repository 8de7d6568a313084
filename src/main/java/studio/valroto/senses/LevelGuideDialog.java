/*
 * Shows the level guide asset page in a rounded dialog, mounting LevelGuide with the course data,
 * the selected level and the dictionary, where null selects the grammar sources. Every navigation
 * is intercepted: the close URL dismisses the dialog, URLs listed in the course's source groups
 * open in an external app, and all other URLs are ignored. Dismissing the dialog detaches and
 * destroys the WebView.
 */
package studio.valroto.senses;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shows the level guide page in a dialog and opens only the source links it lists. */
final class LevelGuideDialog {
  private static final String PAGE = "file:///android_asset/level-guide.html";

  static void show(LessonActivity host, GrammarCourse course, int selectedLevel,
      JSONObject dictionary) {
    Dialog dialog = new Dialog(host);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    String title = dictionary == null ? "Уровни грамматики" : "Уровни словаря";
    dialog.setTitle(title);
    WebView view = new WebView(host);
    view.getSettings().setJavaScriptEnabled(true);
    view.getSettings().setAllowFileAccess(false);
    view.getSettings().setAllowContentAccess(false);
    view.getSettings().setBlockNetworkLoads(true);
    Set<String> sourceUrls = new HashSet<>();
    // Each source entry is an array whose element at index 1 is the URL allowed to open.
    for (String group : dictionary == null ? new String[] {"grammar"}
        : new String[] {"frequency", "native"}) {
      JSONArray sources = course.data.optJSONObject("sources").optJSONArray(group);
      for (int i = 0; i < sources.length(); i++)
        sourceUrls.add(sources.optJSONArray(i).optString(1));
    }
    String startUrl = PAGE + "?theme=" + (host.colors.dark ? "dark" : "light");
    view.setWebViewClient(new WebViewClient() {
      // Always returns true, so the WebView itself never navigates away from the guide.
      private boolean navigate(String url) {
        if ("foxcue:close".equals(url)) dialog.dismiss();
        else if (sourceUrls.contains(url)) try {
          host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
          // When no app can open the link, its URL is shown in a toast.
          Toast.makeText(host, url, Toast.LENGTH_LONG).show();
        }
        return true;
      }
      // Both overloads route through navigate, covering older and newer WebView callback forms.
      @Override public boolean shouldOverrideUrlLoading(WebView device, String url) { return navigate(url); }
      @Override public boolean shouldOverrideUrlLoading(WebView device, WebResourceRequest request) {
        return navigate(request.getUrl().toString());
      }
      @Override public void onPageFinished(WebView page, String url) {
        host.language.pageReady(page, url);
        // pageReady runs for every finished page, but the guide is mounted only for the start URL.
        if (!startUrl.equals(url)) return;
        // The course data and dictionary are inserted as JSON literals, so a null dictionary
        // becomes a script null; the close callback navigates to the close URL, which navigate
        // turns into dismiss.
        page.evaluateJavascript("document.title=" + JSONObject.quote(title)
            + ";LevelGuide.mount(document.getElementById('guide'),"
            + course.data + "," + selectedLevel + ",()=>{location.href='foxcue:close'},"
            + dictionary + ")", null);
      }
    });
    float density = host.getResources().getDisplayMetrics().density;
    GradientDrawable surface = new GradientDrawable();
    surface.setColor(host.colors.canvas);
    surface.setCornerRadius(22 * density);
    view.setBackground(surface);
    view.setClipToOutline(true);
    dialog.setContentView(view);
    Window window = dialog.getWindow();
    window.setBackgroundDrawable(surface);
    int hostWidth = host.getWindow().getDecorView().getWidth();
    int hostHeight = host.getWindow().getDecorView().getHeight();
    int maxHeight = dictionary == null ? 485 : 515;
    // Width is min(440 dp, 94% of the host), height min(485 or 515 dp, 86% of the host); at
    // density 2 and a 1080-pixel host, the width is min(880, 1015) = 880.
    window.setLayout(Math.min((int) (440 * density), (int) (hostWidth * .94f)),
        Math.min((int) (maxHeight * density), (int) (hostHeight * .86f)));
    // Detaching before destroy keeps the destroyed WebView out of any view tree.
    dialog.setOnDismissListener(item -> {
      if (view.getParent() instanceof ViewGroup)
        ((ViewGroup) view.getParent()).removeView(view);
      view.destroy();
    });
    view.loadUrl(startUrl);
    dialog.show();
    host.language.watch(dialog.getWindow().getDecorView());
  }
}
