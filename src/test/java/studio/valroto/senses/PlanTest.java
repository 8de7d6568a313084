/*
 * Robolectric tests for the daily plan held in the activity's private `dailyWork` field, in
 * time-based and standard modes. `setUp` sets a ten-minute time plan with an average of five new
 * words and at most one rule. In adaptive mode, the JavaScript the plan sends to its WebView is
 * run by the real `workload-plan.js` under node. The result is fed back through the shadow's
 * evaluate callback. `plan` reads the quotas back by reflection.
 */
package studio.valroto.senses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlanTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lesson", 0);

    @Before public void setUp() {
        App.accepted();
        prefs.edit().putBoolean("selectionDone", true).putString("planMode", "time").putInt("planMinutes", 10)
                .putInt("averageNew", 5).putInt("maxRules", 1).commit();
    }

    private static JSONObject plan(LessonActivity app) throws ReflectiveOperationException {
        // The plan is read for the current time, so quotas are those for today.
        return ((LessonPlan) App.field(app, "dailyWork")).current(System.currentTimeMillis());
    }

    /** Plays the WebView's part: runs the call LessonPlan evaluates through node with the real script. */
    private static String run(String call) throws Exception {
        String script = Files.readString(new File("src/main/assets/workload-plan.js").toPath());
        // `window` is aliased to node's global object before the script runs; the call's result is
        // serialized with `JSON.stringify` and written to stdout.
        Process node = new ProcessBuilder("node", "-e", "global.window = global;\n" + script
                + "\nprocess.stdout.write(JSON.stringify(" + call + "));").start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        node.getInputStream().transferTo(out);
        // A non-zero node exit fails the test before any output is used.
        assertEquals(0, node.waitFor());
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test public void adaptivePlanTakesTheScriptsQuotas() throws Exception {
        LessonActivity app = App.start();
        // Until the script answers, the start screen shows the placeholder text instead of the
        // lesson button.
        assertTrue(App.texts(App.content(app)).contains("Подбираем план на сегодня…"));
        WebView engine = (WebView) App.field(App.field(app, "dailyWork"), "engine");
        // Finishing the page load makes the plan evaluate its call; the captured JavaScript is
        // then run under node and its output handed back as the callback value.
        shadowOf(engine).getWebViewClient().onPageFinished(engine, "file:///android_asset/");
        shadowOf(engine).getLastEvaluatedJavascriptCallback()
                .onReceiveValue(run(shadowOf(engine).getLastEvaluatedJavascript()));
        App.idle();
        // Ten minutes hold thirteen first answers; the day's average of five caps them at one rule
        // and four words.
        assertEquals(4, plan(app).getInt("wordQuota"));
        assertEquals(1, plan(app).getInt("ruleQuota"));
        assertTrue(App.texts(App.content(app)).contains("Начать урок"));
    }

    @Test public void standardModeTakesItsFixedQuotas() throws Exception {
        prefs.edit().putString("reviewMode", "standard").putInt("standardNew", 3).putInt("standardRules", 1).commit();
        LessonActivity app = App.start();
        // `standardNew` 3 yields a word quota of 2 here, while the rule quota follows
        // `standardRules` 1.
        assertEquals(2, plan(app).getInt("wordQuota"));
        assertEquals(1, plan(app).getInt("ruleQuota"));
    }
}
