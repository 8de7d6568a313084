/*
 * Robolectric tests for the frequency dictionary and rule list, reached through `App.open`.
 * `setUp` marks both word and rule selection done, so the lists open directly. The `find` helper
 * locates the screen's `ListView`, `rows` reads its adapter items, and `search` types into the
 * search field. Tests cover the lesson flag, long-press marking, search, state kept across
 * recreation and rule readers.
 */
package studio.valroto.senses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    @Before public void setUp() {
        App.accepted();
        RuntimeEnvironment.getApplication().getSharedPreferences("lesson", 0).edit().putBoolean("selectionDone", true)
                .putBoolean("ruleSelectionDone", true).commit();
    }

    /**
     * Depth-first search that returns the first `ListView` under `view`, or null when none exists.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Items are read straight from the adapter, so the result reflects the current filter rather
     * than only the rows on screen.
     */
    private static List<Object> rows(LessonActivity app) {
        ListAdapter adapter = find(App.content(app)).getAdapter();
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(adapter.getItem(i));
        return out;
    }

    /**
     * When the field is not yet shown, tapping "Поиск" opens it; the field is then looked up again
     * before the text is set.
     */
    private static void search(LessonActivity app, String query) {
        View field = App.find(App.content(app), "Найти слово или перевод", false);
        if (field == null) App.tap(app, "Поиск");
        ((EditText) App.find(App.content(app), "Найти слово или перевод", false)).setText(query);
        App.idle();
    }

    @Test public void flagSetInTheListIsStoredAndReadBack() {
        LessonActivity app = App.open("Частотный словарь");
        // Adding stores flag 1 under `flag.the`; after recreation the button's label switches to
        // the removal text.
        App.tap(app, "Добавить в уроки · the");
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("lesson", 0).getInt("flag.the", 0));
        app = App.recreate();
        assertNotNull(App.find(App.content(app), "Убрать из уроков · the", false));
    }

    @Test public void markingKnownThroughARankStopsAtTheFreeLimit() {
        LessonActivity app = App.open("Частотный словарь");
        ListView list = find(App.content(app));
        // Index 24 is the row long-pressed first; confirming its dialog still leaves "the" at flag
        // 0.
        list.getAdapter().getView(24, null, list).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(0, app.flag("the"));
        // Confirming on index 4 sets "the" and "of" to 2 while "to" stays 0.
        list.getAdapter().getView(4, null, list).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(2, app.flag("the"));
        assertEquals(2, app.flag("of"));
        assertEquals(0, app.flag("to"));
    }

    @Test public void searchFindsAWordByItsGlossAndByALatinLayoutQuery() {
        LessonActivity app = App.open("Частотный словарь");
        // A Russian gloss finds "cat", and a query typed in Latin letters finds "house".
        search(app, "кошка");
        assertEquals(List.of("cat"), rows(app));
        search(app, "ljv");
        assertEquals(List.of("house"), rows(app));
    }

    @Test public void listOptionsSurviveRecreation() {
        LessonActivity app = App.open("Частотный словарь");
        // The query typed before recreation is still applied afterwards, so only "water" remains.
        search(app, "вод");
        app = App.recreate();
        assertEquals(List.of("water"), rows(app));
    }

    @Test public void ruleOpensItsReaderAndAPaidOnlyRuleStaysShut() {
        LessonActivity app = App.open("Список правил");
        // The "Present Simple" dialog must not show that rule's text, while the "Артикль the"
        // reader shows its example sentence.
        App.tap(app, "Present Simple");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertFalse(App.texts(shown.getWindow().getDecorView()).contains("Present Simple"));
        App.tap(app, "Артикль the");
        assertTrue(App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("the cat on the mat"));
    }
}
