/*
 * Test helper: starts the app the way Android starts the manifest's launcher activity, waits for
 * the catalog thread and the launch scene, and reads or pictures what is on screen.
 */
package studio.valroto.senses;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

final class App {
    private App() {}

    static ActivityController<LessonActivity> controller;
    private static Process services;

    /**
     * Starts the stand-ins from stubs/ once for this JVM, each in its own process on this machine,
     * and waits until the practice service answers.
     */
    static void services() throws IOException, InterruptedException {
        if (services != null) return;
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        services = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", classPath,
                "studio.valroto.senses.stubs.PracticeService", "8789", "target/stand-ins/stand-ins.p12").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(services::destroy));
        for (int attempt = 0; attempt < 100; attempt++) {
            try (java.net.Socket http = new java.net.Socket("127.0.0.1", 8789);
                 java.net.Socket https = new java.net.Socket("127.0.0.1", 443);
                 java.net.Socket speech = new java.net.Socket("127.0.0.2", 443)) { return; }
            catch (IOException notYet) { Thread.sleep(100); }
        }
        throw new IOException("The practice service stand-in did not start");
    }

    /** Launches the launcher activity from a fresh intent and lets its start-up finish. */
    static LessonActivity start() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(LessonActivity.class, launch);
        LessonActivity activity = controller.setup().get();
        settle(() -> !(content(activity) instanceof LaunchView));
        return activity;
    }

    /** Waits for the activity to start its next instance, then starts that one as Android would. */
    static LessonActivity next(LessonActivity activity) {
        settle(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The finished instance goes away, as Android destroys it, so its windows close.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(LessonActivity.class, intent);
        LessonActivity next = controller.setup().get();
        settle(() -> !(content(next) instanceof LaunchView));
        return next;
    }

    /** Types into the field with this hint or description in the topmost window that has it. */
    static void type(String field, String value) {
        List<View> windows = android.view.inspector.WindowInspector.getGlobalWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i), found = root.isShown() ? find(root, field, false) : null;
            // Or the field that a label with this text names.
            View label = found == null && root.isShown() ? find(root, field, true) : null;
            if (label instanceof TextView && ((TextView) label).getLabelFor() != View.NO_ID)
                found = root.findViewById(((TextView) label).getLabelFor());
            if (found != null) { ((TextView) found).setText(value); return; }
        }
        throw new AssertionError("No field " + field);
    }

    /** Recreates the activity as a configuration change does and lets it settle. */
    static LessonActivity recreate() {
        LessonActivity activity = controller.recreate().get();
        settle(() -> !(content(activity) instanceof LaunchView));
        return activity;
    }

    static View content(LessonActivity activity) {
        ViewGroup root = activity.findViewById(android.R.id.content);
        return root.getChildCount() == 0 ? null : root.getChildAt(0);
    }

    /**
     * Runs the main looper in 100 ms steps, letting background threads and the stand-ins work,
     * until done holds, for at most a minute.
     */
    static void settle(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        throw new AssertionError("The app did not settle");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); }

    /** The visible texts under a view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Every view under view that matches. */
    static void collect(View view, java.util.function.Predicate<View> match, List<View> found) {
        if (match.test(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), match, found);
    }

    /** The page a WebView on screen last loaded, or null when none shows. */
    static String page(View view) {
        if (view instanceof WebView && view.getVisibility() == View.VISIBLE)
            return shadowOf((WebView) view).getLastLoadedUrl();
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                String url = page(((ViewGroup) view).getChildAt(i));
                if (url != null) return url;
            }
        return null;
    }

    /**
     * Draws the window into a PNG; needs @GraphicsMode(NATIVE). A WebView draws nothing under
     * Robolectric, so the page it loaded is pictured by headless Chromium, where the machine has
     * it, and laid into the WebView's place.
     */
    static void png(LessonActivity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        String url = page(root);
        if (url != null && new File("/usr/bin/chromium").exists()) {
            View web = find(root, url);
            // Robolectric's WebView measures as empty, so the page takes its parent's box.
            if (web.getWidth() == 0) web = (View) web.getParent();
            int[] at = new int[2];
            web.getLocationInWindow(at);
            File shot = File.createTempFile("page", ".png");
            java.nio.file.Path profile = java.nio.file.Files.createTempDirectory("chromium");
            File copy = bridged((WebView) find(root, url), url);
            String address = "file://" + copy.getAbsolutePath() + (url.contains("?") ? url.substring(url.indexOf('?')) : "");
            try {
                new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu",
                        "--no-first-run", "--disable-background-networking", "--disable-component-update",
                        "--disable-sync", "--hide-scrollbars", "--user-data-dir=" + profile, "--screenshot=" + shot,
                        "--window-size=" + web.getWidth() + "," + web.getHeight(), address)
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
                        .waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) { throw new IOException(e); } finally { copy.delete(); }
            Bitmap picture = android.graphics.BitmapFactory.decodeFile(shot.getPath());
            if (picture != null) canvas.drawBitmap(picture, at[0], at[1], null);
            shot.delete();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A copy of the page beside it, led by a script that stands in for the page's bridges: their
     * methods without arguments answer what the app's objects answer now, the others do nothing.
     * The last script that the app ran on the page runs again at its end.
     */
    private static File bridged(WebView web, String url) throws IOException {
        String path = url.replace("file:///android_asset/", "src/main/assets/")
                .replaceFirst("^https://[a-z-]+\\.foxcue\\.invalid/", "src/main/assets/");
        if (path.contains("?")) path = path.substring(0, path.indexOf('?'));
        if (path.contains("#")) path = path.substring(0, path.indexOf('#'));
        File page = new File(path);
        StringBuilder shim = new StringBuilder("<script>");
        try {
            java.lang.reflect.Field field = org.robolectric.shadows.ShadowWebView.class.getDeclaredField("javascriptInterfaces");
            field.setAccessible(true);
            for (java.util.Map.Entry<?, ?> bridge : ((java.util.Map<?, ?>) field.get(shadowOf(web))).entrySet()) {
                shim.append("window.").append(bridge.getKey()).append("={");
                for (java.lang.reflect.Method method : bridge.getValue().getClass().getMethods()) {
                    if (!method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) continue;
                    method.setAccessible(true);
                    Object answer = method.getParameterCount() == 0 ? method.invoke(bridge.getValue()) : null;
                    shim.append(method.getName()).append(":function(){return ")
                            .append(answer == null ? "undefined" : org.json.JSONObject.quote(answer.toString())).append(";},");
                }
                shim.append("};");
            }
        } catch (ReflectiveOperationException e) { throw new IOException(e); }
        File copy = new File(page.getParentFile(), ".shot-" + page.getName());
        java.nio.file.Files.writeString(copy.toPath(), java.nio.file.Files.readString(page.toPath())
                .replaceFirst("<head>", "<head>" + java.util.regex.Matcher.quoteReplacement(shim.append("</script>").toString()))
                .replaceFirst("</body>", java.util.regex.Matcher.quoteReplacement("<script>"
                        + java.util.Objects.toString(shadowOf(web).getLastEvaluatedJavascript(), "") + "</script></body>")));
        return copy;
    }

    static View find(View view, String url) {
        if (view instanceof WebView && url.equals(shadowOf((WebView) view).getLastLoadedUrl())) return view;
        if (view instanceof ViewGroup)
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), url);
                if (found != null) return found;
            }
        return null;
    }

    /** The first view under root whose text or content description is label. */
    static View find(View view, CharSequence label, boolean byText) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (byText && view instanceof TextView && (label.toString().equals(((TextView) view).getText().toString())
                || ((TextView) view).getText().toString().startsWith(label + "\n"))
                || label.equals(view.getContentDescription())
                || !byText && view instanceof TextView && label.equals(((TextView) view).getHint())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label, byText);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Taps the view labelled label in the topmost window that shows one: a popup, dialog or the
     * activity. A label that is itself clickable wins over one inside a clickable row.
     */
    static void tap(LessonActivity activity, String label) {
        View target = null;
        List<View> windows = android.view.inspector.WindowInspector.getGlobalWindowViews();
        for (int i = windows.size() - 1; i >= 0 && target == null; i--) {
            if (!windows.get(i).isShown()) continue;
            List<View> found = new ArrayList<>();
            all(windows.get(i), label, found);
            for (View view : found) if (view.isClickable()) { target = view; break; }
            if (target == null && !found.isEmpty()) target = found.get(0);
        }
        if (target == null) throw new AssertionError("Nothing labelled " + label + " in " + texts(activity.getWindow().getDecorView()));
        // A tap lands on the nearest clickable view that holds the label.
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    private static void all(View view, String label, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        View match = find(view, label, true);
        if (match == view) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), label, found);
    }

    /** Starts the app and opens a screen from the drawer. */
    static LessonActivity open(String screen) {
        LessonActivity activity = start();
        tap(activity, "Открыть меню");
        tap(activity, screen);
        return activity;
    }

    /** Calls a page bridge's method by name, as the page's script would. */
    static Object call(Object bridge, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method method : bridge.getClass().getMethods())
            if (method.getName().equals(name)) { method.setAccessible(true); return method.invoke(bridge, args); }
        throw new AssertionError(name);
    }

    /** A private field of the app's own objects. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Marks privacy as accepted, so a start goes on to the first screen behind it. */
    static void accepted() {
        RuntimeEnvironment.getApplication().getSharedPreferences("welcome", 0).edit().putBoolean("complete", true).commit();
    }

    /** Calls a page's link the way its WebViewClient would see a tap on it. */
    static void follow(WebView web, String url) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle();
    }
}
