/*
 * Checks a fresh install's start. The word catalogue is loaded and the privacy page appears. Its
 * dark theme link stores the dark appearance and switches the activity's colors. Its done link
 * marks the welcome as complete and replaces the page with the word placement view.
 */
package studio.valroto.senses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void freshInstallLoadsCatalogAndShowsPrivacyThenFirstSetup() {
        LessonActivity app = App.start();
        assertEquals(43, app.wordRows.size());
        assertTrue(App.page(App.content(app)).startsWith("file:///android_asset/onboarding/privacy.html?app=android&theme="));

        App.follow((WebView) App.content(app), "foxcue://privacy/theme/dark");
        assertTrue(app.getSharedPreferences("appearance", 0).getBoolean("dark", false));
        assertTrue(app.colors.dark);

        App.follow((WebView) App.content(app), "foxcue://privacy/done");
        assertTrue(app.getSharedPreferences("welcome", 0).getBoolean("complete", false));
        assertTrue(App.content(app) instanceof WordPlacement);
    }
}
