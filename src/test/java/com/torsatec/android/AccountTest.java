/*
 * Signs in, refreshes tokens and signs out end to end, through the app's own screens and ApiClient
 * against the backend Harness starts, and checks the vault's refresh_token after each step. home()
 * tells the home screen from the sign-in screen by whether a view tagged connection-title exists.
 * The refresh test changes the backend's access lifetime and sets it back to 300 in a finally
 * block.
 */
package com.torsatec.android;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends Harness {
    static final String EMAIL = "demo@torsatec.test", PASSWORD = "demo-password";

    /**
     * True only on the home screen, where the connection card's title view carries this tag.
     */
    static boolean home(MainActivity activity) {
        return activity.getWindow().getDecorView().findViewWithTag("connection-title") != null;
    }

    /**
     * The second launch goes straight home, so the session kept in the vault outlives the
     * activity.
     */
    @Test public void startsOnSignInThenHomeOnceSignedIn() throws Exception {
        assertFalse(home(launch()));
        assertTrue(home(signIn(EMAIL, PASSWORD)));
        assertFalse(app.vault.get("refresh_token").isEmpty());
        assertTrue(home(launch()));
    }

    @Test public void failedSignInShowsTheServersMessage() throws Exception {
        assertEquals("Неверный e-mail или пароль", message(signIn(EMAIL, "wrong")));
        assertEquals("Проверьте заполненные поля", message(signIn("", PASSWORD)));
        assertEquals("", app.vault.get("refresh_token"));
    }

    /**
     * With a one-second access lifetime and a 1.5 s sleep, the access token has expired, so send()
     * must refresh, which rotates the refresh token, and then repeat the call, which answers
     * schema_version 1.
     */
    @Test public void expiredAccessIsRefreshedAndTheCallRepeated() throws Exception {
        backend.data.put("access_ttl_seconds", 1);
        try {
            app.api.login(EMAIL, PASSWORD);
            String first = app.vault.get("refresh_token");
            Thread.sleep(1500);
            assertEquals(1, ((JSONObject) app.api.send("GET", "access-catalog", null, true)).getInt("schema_version"));
            assertNotEquals(first, app.vault.get("refresh_token"));
        } finally {
            backend.data.put("access_ttl_seconds", 300);
        }
    }

    /**
     * Rotates the token, puts the used one back and builds a fresh ApiClient on the vault, so the
     * next call presents an already-spent refresh token and the app must end the session.
     */
    @Test public void reusedRefreshTokenEndsTheSession() throws Exception {
        MainActivity activity = signIn(EMAIL, PASSWORD);
        String old = app.vault.get("refresh_token");
        app.api.refresh();
        app.vault.put("refresh_token", old);
        app.api = new ApiClient(app.vault);
        click(activity, "Сервер:");
        assertEquals("Сессия завершена. Войдите снова", message(activity));
        find(activity, "Войти");
        assertEquals("", app.vault.get("refresh_token"));
    }

    /**
     * After sign-out, putting the old token back and refreshing must fail with 401, which proves
     * the server revoked it and the vault was not only wiped locally.
     */
    @Test public void signOutRevokesOnTheServerAndClearsTheVault() throws Exception {
        MainActivity activity = signIn(EMAIL, PASSWORD);
        String token = app.vault.get("refresh_token");
        click(activity, "Настройки");
        click(activity, "Выйти из аккаунта");
        find(activity, "Войти");
        assertEquals("", app.vault.get("refresh_token"));
        app.vault.put("refresh_token", token);
        try { app.api.refresh(); fail(); } catch (ApiClient.ApiException revoked) { assertEquals(401, revoked.status); }
    }
}
