/*
 * Robolectric tests of three drawer sections: the media library bridge, the ambience sound
 * controls and the interface language switch. setUp applies App.accepted() and stores
 * selectionDone before each test. Each test then opens a section by its drawer label through
 * App.open. It acts through a page's JavaScript interface or by tapping views, and checks the
 * "lesson" preferences and what the screen shows.
 */
package studio.valroto.senses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundMediaLanguageTest {
    /**
     * Robolectric's application context reads the same "lesson" file the activity writes, so this
     * field sees the app's saved values.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lesson", 0);

    @Before public void setUp() {
        App.accepted();
        prefs.edit().putBoolean("selectionDone", true).commit();
    }

    /**
     * Saves a library through the MediaHost bridge, leaves the section for Statistics and comes
     * back. It then calls profile() on the same bridge object, and the saved entry's id must come
     * back in its library array.
     */
    @Test public void savedMediaLibraryComesBackThroughTheProfile() throws Exception {
        LessonActivity app = App.open("Сериалы, фильмы и книги");
        View root = app.getWindow().getDecorView();
        Object host = shadowOf((WebView) App.find(root, App.page(root))).getJavascriptInterface("MediaHost");
        assertEquals(true, App.call(host, "saveLibrary", "[{\"id\":\"friends\",\"title\":\"Friends\"}]"));
        App.tap(app, "Открыть меню");
        App.tap(app, "Статистика");
        App.tap(app, "Открыть меню");
        App.tap(app, "Сериалы, фильмы и книги");
        JSONObject profile = new JSONObject((String) App.call(host, "profile"));
        assertEquals("friends", profile.getJSONArray("library").getJSONObject(0).getString("id"));
    }

    @Test public void ambienceSwitchAndLevelAreStoredAndReachThePlayer() {
        List<MediaPlayer> players = new ArrayList<>();
        // Robolectric's MediaPlayer shadow needs media info for each data source. Here every
        // source reports a 4000 ms duration, and each created player is recorded so the test can
        // inspect it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        LessonActivity app = App.open("Звук");
        App.tap(app, Ambience.LABELS[1]);
        assertTrue(prefs.getBoolean("ambient.rain", false));
        List<View> sliders = new ArrayList<>();
        App.collect(App.content(app), view -> view instanceof SeekBar, sliders);
        // Takes the rain slider to be the third SeekBar from the end of the collected views, so
        // this depends on the order of sliders in the view tree.
        SeekBar rain = (SeekBar) sliders.get(sliders.size() - 3);
        rain.setProgress(50);
        // setProgress alone reports fromUser as false, so the listener is called directly with
        // true, as a drag would do.
        shadowOf(rain).getOnSeekBarChangeListener().onProgressChanged(rain, 50, true);
        App.idle();
        assertEquals(50, prefs.getInt("ambient.level.rain", 0));
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        // The expected volume is 0.35 times the level as a fraction: level 50 gives 0.35 × 0.5 =
        // 0.175.
        assertEquals(0.35f * 0.5f, shadowOf(player).getLeftVolume(), 0.001f);
    }

    /**
     * Opens the drawer, looks up the item by the Russian label passed in, and returns its text as
     * shown. If the view has a TransformationMethod, the text is run through it. The dialog is
     * dismissed and idled, so the next call opens a fresh one.
     */
    private static String shown(LessonActivity app, String label) {
        App.tap(app, "Открыть меню");
        TextView item = (TextView) App.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label, true);
        String text = item.getTransformationMethod() == null ? item.getText().toString()
                : item.getTransformationMethod().getTransformation(item.getText(), item).toString();
        ShadowDialog.getLatestDialog().dismiss();
        App.idle();
        return text;
    }

    @Test public void drawerLabelsFollowTheInterfaceLanguage() {
        LessonActivity app = App.open("Повторения");
        App.tap(app, "Английский");
        assertEquals("en", prefs.getString("interfaceLanguage", ""));
        assertEquals("Statistics", shown(app, "Статистика"));
        assertEquals("Speaking practice (beta)", shown(app, "Разговорная практика (beta)"));

        // Taps the last view reading "Адаптивный". After that the lesson item is still expected in
        // Russian, and it reads "Lesson" only once the "lesson" flag is set to 2.
        List<View> adaptive = new ArrayList<>();
        App.collect(App.content(app), view -> view instanceof TextView && "Адаптивный".equals(((TextView) view).getText().toString()), adaptive);
        adaptive.get(adaptive.size() - 1).performClick();
        assertEquals("Урок", shown(app, "Урок"));
        app.setFlag("lesson", 2);
        App.idle();
        assertEquals("Lesson", shown(app, "Урок"));

        // Switching back to Russian brings back the Russian lesson label, even with that flag
        // still set.
        App.tap(app, "Русский");
        assertEquals("Урок", shown(app, "Урок"));
    }
}
