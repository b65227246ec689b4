/*
 * Follows the server list from the API to the screen: which servers and addresses an account
 * receives and when the catalog is refused, the server screen's protocol tabs, selection, latency
 * check, sort modes, manual moves and renaming, and LatencyProbe against an open and a closed
 * port. shown() keeps only known server names from the screen's texts, in screen order, so the
 * list assertions read row order. field() joins one key across the servers array for compact
 * comparisons.
 */
package com.torsatec.android;

import static com.torsatec.android.AccountTest.EMAIL;
import static com.torsatec.android.AccountTest.PASSWORD;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServersTest extends Harness {
    /**
     * Alphabetical order, which is also the order the server screen shows first.
     */
    static final List<String> AWG = List.of("Германия 1", "Россия → Латвия", "Финляндия");

    static List<String> shown(MainActivity activity, List<String> names) {
        List<String> rows = new ArrayList<>();
        for (String text : texts(activity)) if (names.contains(text)) rows.add(text);
        return rows;
    }

    static String field(JSONArray servers, String key) {
        List<String> values = new ArrayList<>();
        for (int index = 0; index < servers.length(); index++) values.add(servers.optJSONObject(index).optString(key));
        return String.join(",", values);
    }

    @Test public void accessListKeepsKeysAndActiveSubscriptionsWithTheirAddresses() throws Exception {
        app.api.login(EMAIL, PASSWORD);
        JSONArray servers = app.api.servers();
        // AmneziaWG entries carry no server code, while VLESS entries do; each entry has its own
        // server_ip.
        assertEquals("amneziawg,amneziawg,amneziawg,vless,vless,vless", field(servers, "protocol"));
        assertEquals(",,,nl-1,se-1,pl-1", field(servers, "server"));
        assertEquals("127.0.0.1,127.0.0.2,127.0.0.3,127.0.0.1,127.0.0.2,127.0.0.5", field(servers, "server_ip"));
        // This changes the backend's shared data, so the finally block sets schema_version back to
        // 1 for later tests.
        JSONObject catalog = backend.data.getJSONArray("accounts").getJSONObject(0).getJSONObject("catalog");
        catalog.put("schema_version", 2);
        try { app.api.servers(); fail(); } catch (IOException refused) {
            assertEquals("Обновите приложение для загрузки доступов с сайта", refused.getMessage());
        } finally { catalog.put("schema_version", 1); }
        // A second account without the catalog still gets its servers, checked by their ids.
        app.api.login("legacy@torsatec.test", "legacy-password");
        assertEquals("101,102", field(app.api.servers(), "id"));
    }

    @Test public void screenListsTheChosenProtocolAndSelectsAndPings() throws Exception {
        // Network capabilities are set first because the latency probe needs a network with
        // internet.
        internet();
        MainActivity activity = signIn(EMAIL, PASSWORD);
        click(activity, "Сервер:");
        assertEquals(AWG, shown(activity, AWG));
        // At least one row shows the no-answer label, because its server does not answer the
        // probe.
        assertTrue(texts(activity).contains("нет ответа"));
        click(activity, "VLESS");
        // The VLESS tab lists only the account's three VLESS servers, sorted, while the vault
        // keeps all six entries.
        assertEquals(List.of("Нидерланды", "Польша", "Швеция"), shown(activity, List.of("Нидерланды", "Швеция", "Польша", "США")));
        assertEquals(6, new JSONArray(app.vault.get("servers")).length());
        click(activity, "Нидерланды");
        // The measured delay appears in three places: the status message, the row's "VLESS · …"
        // line and, once the server is chosen, its name on the server button.
        click(activity, "Измерить задержку");
        assertTrue(message(activity), message(activity).matches("Задержка: [0-9]+ мс"));
        assertTrue(find(activity, "VLESS · ").getText().toString().endsWith(" мс"));
        assertEquals("Сервер: Нидерланды", find(activity, "Сервер:").getText().toString());
    }

    @Test public void sortModesOrderAndManualMovesAreKept() throws Exception {
        MainActivity activity = signIn(EMAIL, PASSWORD);
        click(activity, "Сервер:");
        // Date order differs from name order, which shows the sort mode is applied.
        click(activity, "По дате");
        assertEquals(List.of("Россия → Латвия", "Германия 1", "Финляндия"), shown(activity, AWG));
        click(activity, "Вручную");
        assertEquals(AWG, shown(activity, AWG));
        // The third "↑" button belongs to the third row, Финляндия, and moves it above Россия →
        // Латвия.
        views(activity.getWindow().getDecorView()).stream().filter(view -> view.getText().toString().equals("↑")).toList().get(2).performClick();
        drain();
        assertEquals(List.of("Германия 1", "Финляндия", "Россия → Латвия"), shown(activity, AWG));
        // A fresh activity shows the same manual order, so it is stored rather than kept in the
        // view.
        activity = launch();
        click(activity, "Сервер:");
        assertEquals(List.of("Германия 1", "Финляндия", "Россия → Латвия"), shown(activity, AWG));
        click(activity, "По алфавиту");
        assertEquals(AWG, shown(activity, AWG));
    }

    /**
     * Blank names and names over 40 characters are refused with one message; the neutral button
     * clears the custom name and brings back the server's own.
     */
    @Test public void renameRefusesABadNameAndResetRestoresTheServersOwn() throws Exception {
        MainActivity activity = signIn(EMAIL, PASSWORD);
        click(activity, "Сервер:");
        rename(activity, "   ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Введите название до 40 символов без переносов строк", message(activity));
        rename(activity, "x".repeat(41), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Введите название до 40 символов без переносов строк", message(activity));
        rename(activity, "Офис", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Офис", "Россия → Латвия", "Финляндия"), shown(activity, List.of("Офис", "Россия → Латвия", "Финляндия")));
        rename(activity, "", DialogInterface.BUTTON_NEUTRAL);
        assertEquals(AWG, shown(activity, AWG));
    }

    /** Renames the first row through its dialog. */
    void rename(MainActivity activity, String name, int button) throws Exception {
        // find returns the first match in layout order, so this opens the first row's dialog.
        find(activity, "Имя").performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) views(dialog.getWindow().getDecorView()).stream().filter(view -> view instanceof EditText).findFirst().get()).setText(name);
        dialog.getButton(button).performClick();
        drain();
    }

    @Test public void latencyMeasuresAListeningPortAndNoAnswerForAClosedOne() throws Exception {
        internet();
        app.api.login(EMAIL, PASSWORD);
        JSONArray servers = app.api.servers();
        // The first server's address answers, so a delay of at least 1 ms is returned; the second
        // gets no answer and -1.
        assertTrue(LatencyProbe.measure(app, servers.getJSONObject(0), true) >= 1);
        assertEquals(-1, LatencyProbe.measure(app, servers.getJSONObject(1), true));
    }
}
