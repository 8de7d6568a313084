package studio.valroto.senses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final String email = "fox" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";

    @Before public void setUp() throws Exception {
        App.services();
        App.accepted();
        RuntimeEnvironment.getApplication().getSharedPreferences("lesson", 0).edit().putBoolean("selectionDone", true).commit();
    }

    private LessonActivity signUp(LessonActivity app) {
        App.tap(app, "Создать аккаунт");
        App.type("Например, FoxLearner", "Лис_42");
        App.type("name@example.com", email);
        App.type("Пароль", "secret-fox");
        App.tap(app, "Создать аккаунт");
        return App.next(app);
    }

    /** Signs in from the first setup that a signed-out guest starts in. */
    private LessonActivity signIn(LessonActivity app) {
        return App.next(attempt(form(app), "secret-fox"));
    }

    /** Opens the sign-in form from the first setup. */
    private static LessonActivity form(LessonActivity app) {
        ((WordPlacement) App.content(app)).post("account", "");
        App.idle();
        return app;
    }

    private LessonActivity attempt(LessonActivity app, String password) {
        App.type("name@example.com", email);
        App.type("Пароль", password);
        App.tap(app, "Войти");
        return app;
    }

    private static void until(LessonActivity app, String text) {
        App.settle(() -> android.view.inspector.WindowInspector.getGlobalWindowViews().stream()
                .anyMatch(window -> App.texts(window).contains(text)));
    }

    @Test public void signUpSignInAndNicknameChangeShowOnProfile() {
        LessonActivity app = signUp(App.open("Профиль"));
        assertTrue(App.texts(App.content(app)).containsAll(java.util.List.of("Лис_42", email)));
        App.tap(app, "Выйти");
        app = form(App.next(app));
        until(attempt(app, "not-my-password"), "Неверная почта или пароль.");
        app = App.next(attempt(app, "secret-fox"));
        App.tap(app, "Изменить никнейм");
        App.type("Никнейм", "Лис_43");
        App.tap(app, "Сохранить");
        // The typed field holds the nickname too, so the wait is for the saved one on the profile.
        LessonActivity saved = app;
        App.settle(() -> App.texts(App.content(saved)).contains("Лис_43"));
        assertTrue(App.texts(App.content(app)).contains(email));
    }

    @Test public void wrongPasswordShowsTheServicesMessage() {
        LessonActivity app = signUp(App.open("Профиль"));
        App.tap(app, "Изменить пароль");
        App.type("Текущий пароль", "not-my-password");
        App.type("Новый пароль", "another-secret");
        App.type("Повторите новый пароль", "another-secret");
        App.tap(app, "Сохранить");
        until(app, "Неверный текущий пароль.");
    }

    @Test public void syncedProgressLandsOnAFreshDeviceOfTheSameAccount() {
        LessonActivity app = signUp(App.open("Профиль"));
        app.setFlag("have", 1);
        app.markKnownThrough(3);
        App.tap(app, "Синхронизировать прогресс");
        app = App.next(app);
        assertTrue(App.texts(App.content(app)).contains("Аккаунт синхронизации · " + email));

        Context context = RuntimeEnvironment.getApplication();
        for (String name : new java.io.File(context.getApplicationInfo().dataDir, "shared_prefs").list())
            context.deleteSharedPreferences(name.replace(".xml", ""));
        for (String database : context.databaseList()) context.deleteDatabase(database);
        App.accepted();
        app = signIn(App.start());
        ((WordPlacement) App.content(app)).post("finish", "{\"skip\":true}");
        App.idle();
        App.tap(app, "Продолжить");
        assertEquals(0, app.flag("have"));
        App.tap(app, "Открыть меню");
        App.tap(app, "Профиль");
        App.tap(app, "Синхронизировать прогресс");
        app = App.next(app);
        assertEquals(1, app.flag("have"));
        assertEquals(2, app.flag("and"));
    }

    @Test public void checkoutLeavesTheAccountUnpaid() {
        LessonActivity app = signUp(App.open("Профиль"));
        until(app, "Оплатить через СБП");
        App.tap(app, "Оплатить через СБП");
        until(app, "Проверить оплату");
        assertFalse(new FoxAccount(app).paid());
        assertFalse(app.paidAccount());
    }

    @Test public void resetWipesProgressAndReturnsToFirstSetup() {
        LessonActivity app = App.open("Профиль");
        app.setFlag("have", 1);
        App.tap(app, "Сбросить профиль");
        App.tap(app, "Сбросить профиль");
        app = App.next(app);
        assertEquals(0, app.flag("have"));
        assertTrue(App.content(app) instanceof WordPlacement);
    }
}
