/*
 * Robolectric tests for the sentence editor opened from a revealed card, and for the sentence
 * check, picture generation, library pictures and sketches it offers. `setUp` also calls
 * `App.services()` before the usual acceptance and standard-mode preferences. `paid` marks the
 * account as subscribed, and `editor` opens the editor with a typed sentence. Results are read
 * from the "lesson" preferences under keys for "the", the first card.
 */
package studio.valroto.senses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SentenceTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lesson", 0);

    @Before public void setUp() throws Exception {
        App.services();
        App.accepted();
        prefs.edit().putBoolean("selectionDone", true).putString("reviewMode", "standard")
                .putInt("standardNew", 2).putInt("standardRules", 0).commit();
    }

    /** Test code alone sets the account to paid: a subscription that runs till tomorrow. */
    private static void paid() {
        // `paidUntil` is now plus 86,400,000 ms, that is 24 hours.
        RuntimeEnvironment.getApplication().getSharedPreferences("foxcue.account", 0).edit()
                .putLong("paidUntil", System.currentTimeMillis() + 86_400_000L).commit();
    }

    /**
     * Types into the editor's field without saving; each test decides how the dialog ends.
     */
    private static LessonActivity editor(String sentence) {
        LessonActivity app = App.start();
        App.tap(app, "Начать урок");
        App.tap(app, "Показать перевод");
        App.tap(app, "Добавить предложение");
        App.type("Ваш пример на английском…", sentence);
        return app;
    }

    private static List<String> windowTexts() {
        return App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test public void sentenceIsSavedAndShownOnTheCard() {
        LessonActivity app = editor("The cat sleeps.");
        // Dismissing the dialog is enough to store the typed sentence.
        ShadowDialog.getLatestDialog().dismiss();
        App.idle();
        assertEquals("The cat sleeps.", prefs.getString("sentence.word.the", ""));
        assertNotNull(App.find(App.content(app), "Редактировать предложение · The cat sleeps.", false));
    }

    @Test public void paidCheckFindsTheSlipAndCorrectsIt() {
        paid();
        LessonActivity app = editor("I have a apple.");
        App.tap(app, "Разобрать с ИИ");
        // `settle` waits until the corrected-sentence dialog shows its apply button, since the
        // check finishes asynchronously.
        App.settle(() -> windowTexts().contains("Применить исправление"));
        assertTrue(windowTexts().toString(), windowTexts().contains("a → an"));
        App.tap(app, "Применить исправление");
        // Applying writes the corrected sentence over the stored one.
        assertEquals("I have an apple.", prefs.getString("sentence.word.the", ""));
    }

    @Test public void freeCheckOpensTheBenefits() {
        LessonActivity app = editor("I have a apple.");
        App.tap(app, "Разобрать с ИИ");
        // Without `paid`, the same tap opens the benefits page at the sentence section instead of
        // running a check.
        assertTrue(App.page(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .startsWith("file:///android_asset/onboarding/benefits.html?app=android&section=sentence"));
    }

    @Test public void pictureFromTheSentenceIsDrawnAndOffered() {
        paid();
        LessonActivity app = editor("The cat sleeps on the book.");
        App.tap(app, "Создать картинку");
        // The test passes once the picture chooser prompt appears.
        App.settle(() -> windowTexts().contains("Выберите картинку для карточки."));
    }

    @Test public void libraryPictureAndSketchBecomeTheCardsPicture() throws Exception {
        LessonActivity app = editor("The cat sleeps.");
        App.tap(app, "Картинка");
        App.tap(app, "Обычная");
        // Waits for the library choice to be stored; the stored name must end in ".webp".
        App.settle(() -> prefs.contains("picture.choice.word.the"));
        assertTrue(prefs.getString("picture.choice.word.the", "").endsWith(".webp"));

        // "be" has no picture in the offline pack, so its pack is downloaded from the picture library.
        assertEquals(3, LibraryPack.unpack(LibraryPack.download("be")).length);

        App.tap(app, "Картинка");
        App.tap(app, "Нарисовать самостоятельно");
        android.webkit.WebView pad = (android.webkit.WebView) App.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "file:///android_asset/sketch-pad.html");
        Object sketch = org.robolectric.Shadows.shadowOf(pad).getJavascriptInterface("SketchHost");
        // An 8×8 bitmap compressed to PNG and sent as a base64 data URL stands in for what the
        // sketch page would pass to `save`.
        android.graphics.Bitmap drawing = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        drawing.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        java.lang.reflect.Method save = sketch.getClass().getMethod("save", String.class);
        save.setAccessible(true);
        assertEquals(true, save.invoke(sketch, "data:image/png;base64," + android.util.Base64.encodeToString(png.toByteArray(), 0)));
        App.idle();
        // A saved sketch is named by 64 lowercase hex characters, then "-draw-", ending in ".png".
        assertTrue(prefs.getString("picture.choice.word.the", "").matches("[0-9a-f]{64}-draw-.*\\.png"));
    }
}
