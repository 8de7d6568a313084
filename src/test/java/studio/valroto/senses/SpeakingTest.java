package studio.valroto.senses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SpeakingTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lesson", 0);

    @Before public void setUp() throws Exception {
        App.services();
        App.accepted();
        prefs.edit().putBoolean("selectionDone", true).commit();
    }

    /** English speech made with espeak-ng, as 16 kHz 16-bit samples. */
    static short[] speech(String text) throws Exception {
        Process voice = new ProcessBuilder("sh", "-c", "espeak-ng -v en-us -s 140 --stdout \"$0\" | sox -t wav - -r 16000 -c 1 -b 16 -e signed -t raw -", text).start();
        byte[] raw = voice.getInputStream().readAllBytes();
        assertEquals(0, voice.waitFor());
        short[] samples = new short[raw.length / 2];
        ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /** The microphone hears the samples, then silence. */
    static void microphone(short[] samples) {
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, at[0]++) data[offset + i] = at[0] < samples.length ? samples[at[0]] : 0;
                return size;
            }
        });
    }

    private static LessonActivity speaking() {
        LessonActivity app = App.start();
        App.tap(app, "Открыть меню");
        App.tap(app, "Разговорная практика (beta)");
        return app;
    }

    @Test public void monologueTurnOfSpokenEnglishComesBackAsText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone(speech("I have a small house and a cat."));
        LessonActivity app = speaking();
        App.tap(app, "Начать монолог");
        String key = "practiceAnswers." + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(StudyTools.day(prefs)));
        App.settle(() -> prefs.getInt(key, 0) > 0);
        App.tap(app, "Завершить монолог");
        ShadowAudioRecord.clearSource();
    }

    @Test public void freeUsersDialogueOpensTheBenefits() {
        LessonActivity app = speaking();
        App.tap(app, "Диалог");
        assertTrue(App.page(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .startsWith("file:///android_asset/onboarding/benefits.html?app=android&section=dialogue"));
    }
}
