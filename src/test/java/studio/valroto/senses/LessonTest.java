/*
 * Robolectric tests that drive a lesson through the `App` helpers and check what grading writes to
 * the "lesson" preferences, the history and the ledger. They also cover undo, card audio, the IPA
 * guide, word statistics and the finished-lesson screen. `setUp` runs before each test and fixes
 * standard review mode with two new words and no rules. The `lesson` and `answer` helpers start
 * the activity and rate the current card. Date-keyed counters are read back through the `day`
 * string, so tests and app must agree on the day boundary.
 */
package studio.valroto.senses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {
    /**
     * Same preference file the activity writes; tests read counters and schedule keys from it
     * directly.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lesson", 0);
    /**
     * Counter keys end in this date, built from `ReviewLimits.dayStart` with the same argument the
     * app is expected to use, and formatted with `Locale.US` so the digits match the stored keys.
     */
    private final String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(ReviewLimits.dayStart(System.currentTimeMillis(), 240).getTime());

    @Before public void setUp() {
        App.accepted();
        // `standardNew` 2 means two cards, "the" then "be", which is why two answers finish the
        // lesson in the last test.
        prefs.edit().putBoolean("selectionDone", true).putString("reviewMode", "standard")
                .putInt("standardNew", 2).putInt("standardRules", 0).commit();
    }

    private LessonActivity lesson() {
        LessonActivity app = App.start();
        App.tap(app, "Начать урок");
        return app;
    }

    /**
     * Rating buttons appear only after the translation is revealed, so the reveal tap must come
     * first.
     */
    private void answer(LessonActivity app, String rating) {
        App.tap(app, "Показать перевод");
        App.tap(app, rating);
    }

    @Test public void gradedCardGetsItsScheduleHistoryAndCountersAndALapseCountsAsAgain() {
        LessonActivity app = lesson();
        answer(app, "Хорошо");
        // "Хорошо" is rating 2, so the stored phase must equal a fresh card's phase after
        // `answer(2, 0, 0)`, and `rating.2.<day>` counts it.
        assertEquals(CardSchedule.UNSEEN.answer(2, 0, 0).phase, prefs.getInt("phase.word.the", -1));
        assertTrue(prefs.getLong("due.word.the", 0) > System.currentTimeMillis());
        assertEquals(1, prefs.getInt("recall." + day, 0));
        assertEquals(1, prefs.getInt("rating.2." + day, 0));
        // One answer leaves exactly one comma-separated ledger entry.
        assertEquals(1, prefs.getString("reviewLedger", "").split(",").length);
        WordHistory.Summary summary = new WordHistory(app, prefs, "").summary(0, Long.MAX_VALUE);
        assertEquals(1, summary.answers);
        try (Cursor rows = new WordHistory(app, prefs, "").forWord("the")) {
            rows.moveToFirst();
            // Column 2 of the per-word history row holds the phase, matching the preference value.
            assertEquals(prefs.getInt("phase.word.the", -1), rows.getInt(2));
        }

        // "Плохо" counts under rating 0 and also increments the `again` counter for the day.
        answer(app, "Плохо");
        assertEquals(1, prefs.getInt("again." + day, 0));
        assertEquals(1, prefs.getInt("rating.0." + day, 0));
    }

    @Test public void undoRestoresTheCardCountersAndIntroduction() {
        LessonActivity app = lesson();
        answer(app, "Хорошо");
        // After the first answer, "be" has flag 1; undo must set it back to 0 along with every
        // counter and history row.
        assertEquals(1, app.flag("be"));
        App.tap(app, "Отменить последний ответ");
        assertFalse(prefs.contains("phase.word.the"));
        assertFalse(prefs.contains("recall." + day));
        assertEquals("", prefs.getString("reviewLedger", ""));
        assertEquals(0, app.flag("be"));
        assertEquals(0, new WordHistory(app, prefs, "").summary(0, Long.MAX_VALUE).answers);
        assertTrue(App.texts(App.content(app)).contains("the"));
    }

    @Test public void cardPlaysItsRecordingAndItsIpaOpensTheGuide() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every fake recording reports a 600 ms duration with no preparation delay, so playback
        // can start at once; the listener collects each player the app creates.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        LessonActivity app = lesson();
        App.tap(app, "Прослушать слово the");
        // Only the most recently created player is checked, since it is the one the tap started.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());

        App.tap(app, "Справочник IPA · the [ðə]");
        // Only the URL prefix is compared; the IPA value after `ipa=` is not checked.
        assertTrue(App.page(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .startsWith("file:///android_asset/ipa-guide.html?theme=light&word=the&ipa="));
    }

    @Test public void wordMenuOpensTheWordsStatistics() {
        // Clearing both "lesson" and "welcome" makes start show the privacy page, and following
        // its done link leads to the word-placement view.
        prefs.edit().clear().commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("welcome", 0).edit().clear().commit();
        LessonActivity app = App.start();
        App.follow((WebView) App.content(app), "foxcue://privacy/done");
        WordPlacement placement = (WordPlacement) App.content(app);
        // Saving a result that marks "have" unknown gives the word menu a word to act on.
        placement.post("save", "{\"stage\":\"result\",\"items\":[{\"word\":\"have\",\"status\":\"unknown\"}]}");
        placement.post("wordMenu", "\"have\"");
        App.idle();
        App.tap(app, "Мотивационная статистика");
        List<String> shown = App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Употреблений в корпусе", "12000", "97%")));
        // All non-digits are stripped, so any grouping separator in the total still matches
        // 1200000.
        assertTrue(shown.stream().anyMatch(text -> text.startsWith("=") && text.replaceAll("\\D", "").equals("1200000")));
    }

    @Test public void finishedLessonShowsTheDaysCounts() {
        LessonActivity app = lesson();
        answer(app, "Отлично");
        answer(app, "Отлично");
        List<String> shown = App.texts(App.content(app));
        assertTrue(shown.toString(), shown.contains("Урок завершён!"));
        // Non-breaking spaces are replaced before matching so the count text can be compared with
        // an ordinary space.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.replace('\u00a0', ' ').contains("Ответов · 2")));
    }
}
