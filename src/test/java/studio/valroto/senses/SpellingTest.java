/*
 * Robolectric tests of the spelling game page and its SpellHost JavaScript interface. page() finds
 * the WebView that shows the current page, and call() calls SpellHost methods on it as the page's
 * script would. The tests check score storage per level, practice counting and its result sound,
 * and that the WebView client serves a recording for each of the first 20 deck words. They also
 * check that login while signed out opens the profile, and that online calls reach an HTTP service
 * on local port 8789 and come back to the page through spellReply.
 */
package studio.valroto.senses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpellingTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lesson", 0);

    @Before public void setUp() throws Exception {
        App.services();
        App.accepted();
        prefs.edit().putBoolean("selectionDone", true).commit();
    }

    private static WebView page(LessonActivity app) {
        View root = app.getWindow().getDecorView();
        return (WebView) App.find(root, App.page(root));
    }

    private static Object call(LessonActivity app, String name, Object... args) throws Exception {
        return App.call(shadowOf(page(app)).getJavascriptInterface("SpellHost"), name, args);
    }

    @Test public void roundScoresAreKeptPerLevelAndAFinishedRoundCountsAsPractice() throws Exception {
        LessonActivity app = App.open("Спеллинг");
        // The page's query carries max=20 and signed=false, since no account is signed in yet.
        assertTrue(App.page(app.getWindow().getDecorView()).startsWith("https://spelling.foxcue.invalid/spelling/native.html?max=20&signed=false"));
        // Scores are kept per level, so saving for A1 leaves A2 as an empty array.
        assertEquals(true, call(app, "saveScores", "A1", "[4,2]"));
        assertEquals("[4,2]", call(app, "scores", "A1"));
        assertEquals("[]", call(app, "scores", "A2"));

        call(app, "practiceCompleted");
        // App.field reads the activity's feedback field and then that object's pool.
        SoundPool pool = (SoundPool) App.field(App.field(app, "feedback"), "pool");
        // The device has loaded the sample by the time the page asks for it.
        shadowOf(pool).notifyResourceLoaded(R.raw.fx_good, true);
        // With fx_good marked loaded, resultSound(true) must play it, and practiceCompleted must
        // count one answer under today's yyyy-MM-dd key.
        call(app, "resultSound", true);
        App.idle();
        assertEquals(1, StudyStreak.answers(prefs, new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                .format(new java.util.Date(StudyTools.day(prefs)))));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.fx_good));
    }

    @Test public void everyWordTheFreeGameAsksHasItsRecording() throws Exception {
        LessonActivity app = App.open("Спеллинг");
        // Reads ranks from deck.js entries shaped like ["word", rank, …]. The group captures the
        // digits after the first quoted string.
        java.util.regex.Matcher entry = java.util.regex.Pattern.compile("\\[\"[^\"]+\", ([0-9]+),")
                .matcher(new String(app.getAssets().open("spelling/deck.js").readAllBytes(), StandardCharsets.UTF_8));
        // Stops after 20 entries, the same count as the page's max, or sooner if the deck has
        // fewer matches.
        for (int rank = 1; rank <= 20 && entry.find(); rank++) {
            // wordAudio returns a path relative to the spelling folder. normalize() below resolves
            // any ./ or ../ segments before the client sees the URL.
            String address = "https://spelling.foxcue.invalid/spelling/" + call(app, "wordAudio", Integer.parseInt(entry.group(1)));
            WebResourceRequest request = new WebResourceRequest() {
                @Override public Uri getUrl() { return Uri.parse(java.net.URI.create(address).normalize().toString()); }
                @Override public boolean isForMainFrame() { return false; }
                @Override public boolean isRedirect() { return false; }
                @Override public boolean hasGesture() { return false; }
                @Override public String getMethod() { return "GET"; }
                @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
            };
            // The client must return a response whose status is not 404. A null response would
            // throw here and fail the test as well.
            assertNotEquals(address, 404, shadowOf(page(app)).getWebViewClient().shouldInterceptRequest(page(app), request).getStatusCode());
        }
    }

    @Test public void signedOutLoginOpensTheProfile() throws Exception {
        LessonActivity app = App.open("Спеллинг");
        call(app, "login");
        App.idle();
        assertTrue(App.texts(App.content(app)).contains("Профиль"));
    }

    /**
     * Registers a new account on the local service, using a random six-character suffix in the
     * email so that runs do not clash. The reply is stored through FoxAccount, and selectionDone
     * is written to the account's scoped file, lesson.<scope>.
     */
    @Test public void onlineCallReachesTheStandInAndItsReplyThePage() throws Exception {
        HttpURLConnection register = (HttpURLConnection) new URL("http://127.0.0.1:8789/auth/register").openConnection();
        register.setDoOutput(true);
        try (OutputStream out = register.getOutputStream()) {
            out.write(("{\"email\":\"speller" + UUID.randomUUID().toString().substring(0, 6)
                    + "@example.com\",\"password\":\"spell-well\",\"nickname\":\"Speller\"}").getBytes(StandardCharsets.UTF_8));
        }
        FoxAccount account = new FoxAccount(RuntimeEnvironment.getApplication());
        account.accept(new JSONObject(new String(register.getInputStream().readAllBytes(), StandardCharsets.UTF_8)), false);
        RuntimeEnvironment.getApplication().getSharedPreferences("lesson." + account.scope(), 0).edit()
                .putBoolean("selectionDone", true).commit();
        LessonActivity app = App.open("Спеллинг");
        // Sends a join under request id 7. The reply is expected as spellReply(7,{…},""), and its
        // level and ranks must echo the request.
        call(app, "call", 7, "join", "{\"level\":\"A1\",\"ranks\":[1,2,3]}");
        App.settle(() -> String.valueOf(shadowOf(page(app)).getLastEvaluatedJavascript()).startsWith("spellReply(7,{"));
        // Strips the spellReply(7, prefix and the trailing ,"") to leave the JSON object.
        JSONObject match = new JSONObject(shadowOf(page(app)).getLastEvaluatedJavascript().replaceFirst("^spellReply\\(7,", "")
                .replaceFirst(",\"\"\\)$", ""));
        assertEquals("A1", match.getString("level"));
        assertEquals("[1,2,3]", match.getJSONArray("ranks").toString());

        // publicCall also takes the key from arenaKey(). Here the test waits only for a reply with
        // id 8 to arrive.
        call(app, "publicCall", 8, "join", "{\"level\":\"A1\",\"ranks\":[4]}", call(app, "arenaKey"));
        App.settle(() -> String.valueOf(shadowOf(page(app)).getLastEvaluatedJavascript()).startsWith("spellReply(8,{"));
    }
}
