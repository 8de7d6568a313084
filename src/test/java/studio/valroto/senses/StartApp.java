/*
 * The app's start command (see README): launches LessonActivity under Robolectric as Android
 * launches the manifest's launcher activity, prints the texts of the screen it reaches and leaves
 * a picture of it in target/screen.png. The stand-ins from stubs/ that the app calls are started
 * first. Not part of the test suite: run it by name.
 */
package studio.valroto.senses;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        App.services();
        LessonActivity app = App.start();
        File picture = new File("target/screen.png");
        App.png(app, picture);
        System.out.println("Page: " + App.page(app.getWindow().getDecorView()));
        for (String text : App.texts(app.getWindow().getDecorView())) System.out.println("Text: " + text);
        System.out.println("Picture: " + picture.getAbsolutePath());
    }
}
