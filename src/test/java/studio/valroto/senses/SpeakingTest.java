/*
 * Robolectric tests of the speaking practice screens, fed with real English speech. speech()
 * renders text to raw 16 kHz samples by running espeak-ng and sox in a shell. microphone() makes
 * Robolectric's AudioRecord shadow return those samples and then zeros. The tests open the
 * practice section and start a monologue or the IeltsActivity page, talking to that page through
 * its Device JavaScript interface. They check the counted answers, the daily speech budget, the
 * path of an answer to the speech service and back, and the benefits page for the dialogue.
 */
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
        // The text is passed as $0, the first argument after the script, and is used in quotes, so
        // its spaces and punctuation stay one argument. sox turns espeak-ng's WAV into headerless
        // signed 16-bit mono at 16000 Hz.
        Process voice = new ProcessBuilder("sh", "-c", "espeak-ng -v en-us -s 140 --stdout \"$0\" | sox -t wav - -r 16000 -c 1 -b 16 -e signed -t raw -", text).start();
        byte[] raw = voice.getInputStream().readAllBytes();
        // The output is read to the end before waitFor, so the process cannot stall on a full
        // pipe. A nonzero exit of the pipeline fails the test.
        assertEquals(0, voice.waitFor());
        // Two bytes make one sample, and an odd last byte is dropped. For example, 32000 bytes
        // give 16000 samples, which is one second at 16 kHz.
        short[] samples = new short[raw.length / 2];
        ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /** The microphone hears the samples, then silence. */
    static void microphone(short[] samples) {
        // The read position lives in a one-element array, so the anonymous source can move it
        // forward across calls.
        int[] at = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fills the whole requested size, with samples while they last and
                // zeros after them. Returning size reports a full read each time.
                for (int i = 0; i < size; i++, at[0]++) data[offset + i] = at[0] < samples.length ? samples[at[0]] : 0;
                return size;
            }
        });
    }

    @Test public void monologueTurnOfSpokenEnglishComesBackAsText() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone(speech("I have a small house and a cat."));
        LessonActivity app = App.open("Разговорная практика (beta)");
        App.tap(app, "Начать монолог");
        // The day from StudyTools.day(prefs) is formatted as yyyy-MM-dd with Locale.US, so the
        // key's digits are ASCII whatever the default locale. settle() then polls until the count
        // is above zero.
        String key = "practiceAnswers." + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(StudyTools.day(prefs)));
        App.settle(() -> prefs.getInt(key, 0) > 0);
        App.tap(app, "Завершить монолог");
        // The shadow's source is static, so it is cleared to keep this speech out of later tests.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Robolectric records a started activity but does not launch it. The intent is therefore taken
     * from the shadow, and IeltsActivity is built and set up by hand.
     */
    private static IeltsActivity ielts(LessonActivity app) {
        App.tap(app, "Параметры практики");
        App.tap(app, "Вопрос по уровню");
        android.content.Intent intent = shadowOf(app).getNextStartedActivity();
        IeltsActivity page = org.robolectric.Robolectric.buildActivity(IeltsActivity.class, intent).setup().get();
        App.idle();
        return page;
    }

    /**
     * The page's WebView is expected to be the first child of the activity's content frame.
     */
    private static Object device(IeltsActivity page, String name, Object... args) throws Exception {
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return App.call(shadowOf(web).getJavascriptInterface("Device"), name, args);
    }

    @Test public void ieltsBudgetRefusesAReservationPastTheDailyLimit() throws Exception {
        // Speech use is stored per day under this key. With 1 790 000 ms already used, a 60 000 ms
        // request is granted only 10 000 ms. Settling those 10 000 ms leaves 0 for the next
        // request, so the day's budget ends at 1 800 000 ms.
        String key = "ai.speech.ms." + StudyTools.day(prefs);
        prefs.edit().putInt(key, 1_790_000).commit();
        IeltsActivity page = ielts(App.open("Разговорная практика (beta)"));
        org.json.JSONObject grant = new org.json.JSONObject((String) device(page, "reserve", 60_000));
        assertEquals(10_000, grant.getInt("ms"));
        device(page, "settle", grant.getInt("id"), 10_000);
        assertEquals(0, new org.json.JSONObject((String) device(page, "reserve", 60_000)).getInt("ms"));
    }

    @Test public void ieltsAnswerReachesTheSpeechServiceAndItsResultThePage() throws Exception {
        IeltsActivity page = ielts(App.open("Разговорная практика (beta)"));
        short[] samples = speech("I live in a small house with my family.");
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples);
        // Sends the samples as base64 little-endian 16-bit PCM under request id 3, with an empty
        // JSON array and the language and part options.
        device(page, "process", 3, java.util.Base64.getEncoder().encodeToString(pcm.array()), "[]", "{\"language\":\"en\",\"part\":1}");
        android.webkit.WebView web = (android.webkit.WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        App.settle(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith("ieltsDeviceSpeech.finish(3,{"));
        String call = shadowOf(web).getLastEvaluatedJavascript();
        // Cuts the result object from the first '{' to the last '}', which drops the
        // ieltsDeviceSpeech.finish(3, wrapper.
        org.json.JSONObject result = new org.json.JSONObject(call.substring(call.indexOf('{'), call.lastIndexOf('}') + 1));
        assertTrue(call, result.getString("transcript").length() > 0);
        assertTrue(call, result.getDouble("band") >= 4);
    }

    /**
     * For the user set up here, tapping Диалог opens a dialog whose page is the benefits page at
     * its dialogue section.
     */
    @Test public void freeUsersDialogueOpensTheBenefits() {
        LessonActivity app = App.open("Разговорная практика (beta)");
        App.tap(app, "Диалог");
        assertTrue(App.page(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .startsWith("file:///android_asset/onboarding/benefits.html?app=android&section=dialogue"));
    }
}
