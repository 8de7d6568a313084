/*
 * Robolectric tests for the statistics screen and theme switch, reached through the "Открыть меню"
 * menu. `setUp` puts the app in standard mode with three new words and no rules. One test seeds
 * yesterday's answers and checks the year totals. Another calls the review charts' `ReviewHost`
 * bridge directly. The last switches to the dark theme and checks the stored flag and the redrawn
 * colour.
 */
package studio.valroto.senses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lesson", 0);

    @Before public void setUp() {
        App.accepted();
        prefs.edit().putBoolean("selectionDone", true).putString("reviewMode", "standard")
                .putInt("standardNew", 3).putInt("standardRules", 0).commit();
    }

    @Test public void calendarShowsTheAnsweredDaysAndTheYearTotal() {
        // Seeding uses the same day-start call as the app, so yesterday's key lands on the
        // previous counted day.
        Calendar yesterday = ReviewLimits.dayStart(System.currentTimeMillis(), 240);
        int year = yesterday.get(Calendar.YEAR);
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // When today is the first day of the year, yesterday belongs to the previous year and must
        // not enter the year totals.
        boolean sameYear = yesterday.get(Calendar.YEAR) == year;
        // Three answers for yesterday plus one today give 2 active days and 4 answers in the same
        // year, else 1 and 1.
        prefs.edit().putInt("recall." + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(yesterday.getTime()), 3).commit();
        LessonActivity app = App.start();
        App.tap(app, "Начать урок");
        App.tap(app, "Показать перевод");
        App.tap(app, "Хорошо");
        App.tap(app, "Открыть меню");
        App.tap(app, "Статистика");
        String totals = "Активных дней: " + (sameYear ? 2 : 1) + "   ·   Ответов за год: " + (sameYear ? 4 : 1);
        assertTrue(App.texts(App.content(app)).toString(), App.texts(App.content(app)).contains(totals));
    }

    @Test public void reviewChartsGetTheDaysPlan() throws Exception {
        LessonActivity app = App.start();
        App.tap(app, "Открыть меню");
        App.tap(app, "Статистика");
        View charts = App.content(app).findViewWithTag("review-charts");
        WebView page = (WebView) ((ViewGroup) charts).getChildAt(0);
        Object bridge = shadowOf(page).getJavascriptInterface("ReviewHost");
        // `snapshot` is called through reflection on the registered bridge object and returns a
        // JSON string.
        java.lang.reflect.Method snapshot = bridge.getClass().getMethod("snapshot");
        snapshot.setAccessible(true);
        JSONObject stat = new JSONObject((String) snapshot.invoke(bridge));
        // The plan's word quota matches `standardNew` 3 from `setUp`, and the snapshot carries 14
        // days.
        assertEquals(3, stat.getJSONObject("plan").getInt("wordQuota"));
        assertEquals(14, stat.getJSONArray("days").length());
    }

    @Test public void themeSwitchStoresDarkAndRedrawsInTheDarkPalette() {
        LessonActivity app = App.start();
        App.tap(app, "Открыть меню");
        App.tap(app, "Тёмная тема");
        assertTrue(app.getSharedPreferences("appearance", 0).getBoolean("dark", false));
        assertTrue(app.colors.dark);
        // The content background must be exactly the dark palette's canvas colour, showing the
        // view was redrawn.
        assertEquals(new FoxPalette(true).canvas, ((ColorDrawable) App.content(app).getBackground()).getColor());
    }
}
