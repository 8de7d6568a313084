/*
 * Robolectric tests of the setup that follows the word placement check, and of the review settings
 * screen. placed() starts the app, follows the privacy page's done link and posts two placement
 * messages, which leaves the daily plan screen on show. The tests tap views by their visible text
 * through App and then read the "lesson" SharedPreferences to see what was saved. They cover
 * saving the default plan, refusing bad limits, resuming a paused word check after the activity is
 * recreated, and saving review mode and day start from settings.
 */
package studio.valroto.senses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * Returns an activity that has finished placement. The done link replaces the page with a
     * WordPlacement view, which the cast relies on. The "save" message stores a result stage with
     * one known and one unknown word, and "finish" reports the end of placement. App.idle() then
     * runs the queued main-looper work, so callers see the daily plan screen.
     */
    private static LessonActivity placed() {
        LessonActivity app = App.start();
        App.follow((WebView) App.content(app), "foxcue://privacy/done");
        WordPlacement placement = (WordPlacement) App.content(app);
        placement.post("save", "{\"stage\":\"result\",\"items\":[{\"word\":\"to\",\"status\":\"known\",\"size\":4,"
                + "\"study\":false},{\"word\":\"have\",\"status\":\"unknown\",\"size\":4,\"study\":true}]}");
        placement.post("finish", "{\"through\":4,\"estimate\":5,\"unknown\":[\"have\",\"you\"],"
                + "\"seen\":[\"to\"],\"study\":[\"have\"],\"skip\":false}");
        App.idle();
        return app;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. Both the app and the tests use this preference file.
     */
    private static SharedPreferences prefs(LessonActivity app) { return app.getSharedPreferences("lesson", 0); }

    @Test public void placementFinishLeadsToDailyPlanWhichSavesTheChosenFlags() {
        LessonActivity app = placed();
        assertTrue(App.texts(App.content(app)).contains("Дневной план"));
        assertTrue(prefs(app).getBoolean("dailyPlanPending", false));

        // Accepting the plan is expected to set these flags: 2 for "the", "a" and the seen "to"; 1
        // for "have", which the finish message lists under study; and 0 for "you", which is listed
        // only as unknown.
        App.tap(app, "Продолжить");
        assertEquals(2, app.flag("the"));
        assertEquals(2, app.flag("a"));
        assertEquals(2, app.flag("to"));
        assertEquals(1, app.flag("have"));
        assertEquals(0, app.flag("you"));
        // Saving removes the pending key instead of setting it to false. It stores "greedy" and 30
        // minutes, the plan's defaults.
        assertFalse(prefs(app).contains("dailyPlanPending"));
        assertEquals("greedy", prefs(app).getString("reviewMode", ""));
        assertEquals(30, prefs(app).getInt("planMinutes", 0));
        assertFalse(App.texts(App.content(app)).contains("Дневной план"));
    }

    /**
     * Checks two refusals. A non-numeric new-word count in the standard mode puts an error on the
     * field. A zero minutes value from the adaptive page makes the app call the page's refuse
     * function. In both cases reviewMode stays unset.
     */
    @Test public void badLimitIsRefusedAndNothingIsSaved() throws Exception {
        LessonActivity app = placed();
        App.tap(app, "Обычный");
        EditText fixedNew = (EditText) App.find(App.content(app), "Новых слов в день", false);
        fixedNew.setText("много");
        App.tap(app, "Продолжить");
        assertNotNull(fixedNew.getError());
        assertTrue(prefs(app).getBoolean("dailyPlanPending", false));
        assertFalse(prefs(app).contains("reviewMode"));
        // The refused text is still kept as a draft under setupPlan.fixedNew, apart from the saved
        // plan.
        assertEquals("много", prefs(app).getString("setupPlan.fixedNew", ""));

        App.tap(app, "Адаптивный");
        WebView entry = (WebView) App.find(App.content(app), "file:///android_asset/plan-entry.html?theme=light");
        // Sends the minutes to the PlanEntry bridge as the string "0". idle() runs the posted
        // main-thread work before the tap.
        App.call(shadowOf(entry).getJavascriptInterface("PlanEntry"), "changed", "{\"planMinutes\":\"0\"}");
        App.idle();
        App.tap(app, "Продолжить");
        assertTrue(shadowOf(entry).getLastEvaluatedJavascript().startsWith("refuse(\"planMinutes\","));
        assertFalse(prefs(app).contains("reviewMode"));
    }

    /**
     * Marks "the" in the word check, pauses, and rebuilds the activity. The resumed check must
     * still show the mark as "Не знаю", and Готово must then lead on to the daily plan.
     */
    @Test public void pausedWordCheckKeepsItsMarksAndGoesOnToTheDailyPlan() {
        App.accepted();
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("lesson", 0).edit()
                .putBoolean("wordGuideSeen", true).commit();
        LessonActivity app = App.start();
        App.tap(app, "Не отмечено · the");
        App.tap(app, "Пауза");
        app = App.recreate();
        App.tap(app, "Продолжить проверку слов");
        assertNotNull(App.find(App.content(app), "Не знаю · the", false));
        App.tap(app, "Готово");
        assertTrue(App.texts(App.content(app)).contains("Дневной план"));
    }

    @Test public void settingsSaveReviewModeAndDayStart() {
        App.accepted();
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("lesson", 0).edit().putBoolean("selectionDone", true).commit();
        LessonActivity app = App.start();
        App.tap(app, "Открыть меню");
        App.tap(app, "Повторения");
        App.tap(app, "Обычный");
        ((EditText) App.find(App.content(app), "Новых слов в день", false)).setText("5");
        // The day-start button shows 04:00 and opens a TimePickerDialog. Picking 7:30 and
        // confirming is expected to store 7 × 60 + 30 = 450 as resetMinute.
        App.tap(app, "04:00");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.tap(app, "Сохранить");
        assertEquals("standard", prefs(app).getString("reviewMode", ""));
        assertEquals(5, prefs(app).getInt("standardNew", 0));
        assertEquals(450, prefs(app).getInt("resetMinute", 0));
    }
}
