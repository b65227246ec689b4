/*
 * Builds every screen in code by replacing the content view: sign-in, home with a HomeCard, the
 * server list, split tunnelling and settings. Network and storage work goes through background(),
 * which runs on app.io and posts results or error text back with runOnUiThread; a revoked session
 * returns to sign-in. The selected field is reloaded from the per-protocol "selected_<protocol>"
 * setting after sign-in, list loads and protocol switches. Connecting fetches the server's
 * configuration, stores it in the vault and starts AwgVpnService or VlessVpnService. While the
 * activity is resumed, a one-second ticker copies TunnelState onto the card.
 */
package com.torsatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The app's one activity. Its screens are built in code: sign-in, home with the connect card,
 * servers, split tunnelling and settings. Network work runs on app.io, and results come back to
 * the main thread.
 */
public final class MainActivity extends Activity {
    /**
     * These colours are ARGB, with 0xFF as the alpha byte.
     */
    static final int MUTED = 0xFF8B96A8, MINT = 0xFF2FD49A, ORANGE = 0xFFF2A23A;
    /** Set with the theme in onCreate, so text stays readable on either background. */
    static int TEXT = 0xFF17202E;
    private static final int VPN_REQUEST = 1;
    /**
     * Static so that the static themed() can read it. It holds the mode read in the last onCreate.
     */
    private static boolean night;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms. onResume starts it and onPause removes it, so nothing updates
     * while the activity is hidden.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { tick(); handler.postDelayed(this, 1000); }
    };
    private PaloyanApp app;
    private ServerPreferences preferences;
    private HomeCard card;
    private TextView message;
    /**
     * The server-row column of the servers screen. It is set by openServers, and renderServers
     * draws into it.
     */
    private LinearLayout list;
    /**
     * Null when no server of the current protocol is chosen or the stored choice is no longer in
     * the list.
     */
    JSONObject selected;

    /**
     * Like Runnable, but it may throw checked exceptions, which background and named catch.
     */
    interface Job { void run() throws Exception; }

    /**
     * Returns dark when night mode was detected and light otherwise.
     */
    static int themed(int dark, int light) { return night ? dark : light; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Night mode must be known before TEXT is set, because themed reads night.
        night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        TEXT = themed(0xFFE9EEF6, 0xFF17202E);
        app = (PaloyanApp) getApplication();
        preferences = new ServerPreferences(app.settings);
        selected = stored(protocol());
        // A stored refresh token counts as signed in.
        if (app.vault.get("refresh_token").isEmpty()) showSignIn(""); else showHome();
    }

    @Override protected void onResume() { super.onResume(); handler.post(ticker); }
    @Override protected void onPause() { handler.removeCallbacks(ticker); super.onPause(); }

    /** Once a second: the state the services wrote is read back and shown on the card. */
    private void tick() {
        // card is null on every screen except home, because screen() clears it and only showHome
        // sets it.
        if (card == null) return;
        TunnelState.refresh(this);
        card.update(TunnelState.value, !app.vault.get("refresh_token").isEmpty());
    }

    /**
     * Converts dp to whole pixels. For example, dp(20) at density 2.0 gives 40.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * A 1-pixel-wide blank view used as vertical spacing.
     */
    void space(LinearLayout layout, int height) { layout.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height))); }

    TextView text(String value, float size, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        if (bold) text.setTypeface(Typeface.DEFAULT_BOLD);
        return text;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private EditText field(String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        field.setTextColor(TEXT);
        field.setHintTextColor(MUTED);
        return field;
    }

    /** Starts a new screen: a scrolling column with the title and the message line under it. */
    private LinearLayout screen(String title) {
        // Clearing card stops tick from updating a card that is no longer shown.
        card = null;
        LinearLayout body = column();
        body.setPadding(dp(20), dp(16), dp(20), dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(themed(0xFF0B1422, 0xFFF3F4EF));
        scroll.addView(body);
        setContentView(scroll);
        body.addView(text(title, 20, TEXT, true));
        // Each screen gets a fresh message line, and show writes to the newest one.
        message = text("", 13, themed(ORANGE, 0xFFA65300), false);
        message.setTag("message");
        body.addView(message);
        return body;
    }

    /**
     * A null text shows the generic "Ошибка".
     */
    private void show(String text) { if (message != null) message.setText(text == null ? "Ошибка" : text); }

    /**
     * Runs job on app.io. A failure shows its message; a revoked session is cleared (with the
     * device id when the device was revoked) and sign-in shows.
     */
    private void background(Job job) {
        // The job runs off the main thread, so any view change in it must go through
        // runOnUiThread.
        app.io.execute(() -> {
            try { job.run(); } catch (Exception failure) {
                if (ApiClient.isRevoked(failure)) {
                    // String.valueOf turns a null message into "null", so contains never throws.
                    // The flag is true only when the message mentions "device revoked".
                    app.api.clearSession(String.valueOf(failure.getMessage()).contains("device revoked"));
                    // selected is cleared so that the next sign-in reloads it from settings.
                    runOnUiThread(() -> { selected = null; showSignIn("Сессия завершена. Войдите снова"); });
                } else runOnUiThread(() -> show(failure.getMessage()));
            }
        });
    }

    private void showSignIn(String notice) {
        LinearLayout body = screen("Вход в TorsaTec");
        EditText email = field("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field("Пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(email);
        body.addView(password);
        body.addView(button("Войти", () -> {
            // The e-mail is trimmed but the password is kept exactly as typed.
            String address = email.getText().toString().trim(), secret = password.getText().toString();
            show("Входим…");
            background(() -> {
                app.api.login(address, secret);
                // After sign-in the selection is reloaded for the current protocol before home is
                // built.
                runOnUiThread(() -> { selected = stored(protocol()); showHome(); });
            });
        }));
        // The notice is shown after screen() has created the new message line.
        show(notice);
    }

    private void showHome() {
        LinearLayout body = screen("TorsaTec");
        card = new HomeCard(this, selected, true, this::toggle, this::openConnections, this::openServers, this::measurePing);
        card.setProtocol(protocol());
        body.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, dp(260)));
        body.addView(button("Сервер: " + preferences.name(selected), this::openServers));
        body.addView(button("Измерить задержку", this::measurePing));
        body.addView(button("Раздельное туннелирование", this::openConnections));
        body.addView(button("Настройки", this::openSettings));
    }

    /**
     * When nothing is stored, the protocol defaults to "awg".
     */
    private String protocol() { return app.settings.getString("protocol", "awg"); }

    /** The servers of one protocol from the list kept in the vault. */
    private List<JSONObject> servers(String protocol) {
        List<JSONObject> result = new ArrayList<>();
        try {
            // An empty vault entry reads as an empty array.
            JSONArray all = new JSONArray(app.vault.get("servers").isEmpty() ? "[]" : app.vault.get("servers"));
            for (int index = 0; index < all.length(); index++)
                if (VlessProfile.isVless(all.getJSONObject(index)) == protocol.equals("vless")) result.add(all.getJSONObject(index));
        } catch (Exception unreadable) { /* no list to show */ }
        return result;
    }

    private JSONObject stored(String protocol) {
        String id = app.settings.getString("selected_" + protocol, "");
        // Servers are matched by ServerOrder.id. If the stored id is no longer in the list, the
        // result is null.
        for (JSONObject item : servers(protocol)) if (ServerOrder.id(item).equals(id)) return item;
        return null;
    }

    private void measurePing() {
        // The current selection is captured so that a later change does not alter which server is
        // probed.
        JSONObject server = selected;
        if (server == null) { show("Выберите сервер"); return; }
        show("Измеряем задержку…");
        app.io.execute(() -> {
            long ping = LatencyProbe.measure(this, server, true);
            runOnUiThread(() -> {
                // card is null if the user left the home screen before the probe finished.
                if (card != null) card.setLatency(ping);
                // A negative result means the server did not answer.
                show(ping >= 0 ? "Задержка: " + ping + " мс" : "Сервер не ответил");
            });
        });
    }

    private void openServers() {
        LinearLayout body = screen("Серверы");
        LinearLayout protocols = row();
        protocols.addView(button("AmneziaWG", () -> setProtocol("awg")));
        protocols.addView(button("VLESS", () -> setProtocol("vless")));
        body.addView(protocols);
        // list must be assigned before renderServers draws into it.
        list = column();
        body.addView(list);
        body.addView(button("Обновить список", this::load));
        body.addView(button("Назад", this::showHome));
        // The stored list is drawn at once, and load then refreshes it from the API.
        renderServers();
        load();
    }

    private void load() {
        show("Загружаем доступы…");
        background(() -> {
            JSONArray servers = app.api.servers();
            // The list is stored as JSON text, and the latency cache is cleared so that servers
            // are probed again.
            app.vault.put("servers", servers.toString());
            LatencyProbe.invalidate();
            // The selection is resolved again because the chosen server may have left the list.
            runOnUiThread(() -> { selected = stored(protocol()); show(""); renderServers(); });
        });
    }

    private void setProtocol(String protocol) {
        // apply updates the in-memory value at once, so the protocol() and stored calls that
        // follow already see the new protocol.
        app.settings.edit().putString("protocol", protocol).apply();
        selected = stored(protocol);
        renderServers();
    }

    private void sort(String mode) {
        preferences.setSortMode(protocol(), mode);
        renderServers();
    }

    private void renderServers() {
        String protocol = protocol(), mode = preferences.sortMode(protocol);
        List<JSONObject> items = ServerOrder.sorted(servers(protocol), protocol, mode, preferences.manualOrder(protocol), preferences::name);
        // The whole list is rebuilt on every call: sort buttons, label and rows.
        list.removeAllViews();
        // Date order is offered for AmneziaWG keys only, as sortMode allows it.
        LinearLayout sorting = row();
        sorting.addView(button("По алфавиту", () -> sort("alphabet")));
        if (protocol.equals("awg")) sorting.addView(button("По дате", () -> sort("date")));
        sorting.addView(button("Вручную", () -> sort("manual")));
        list.addView(sorting);
        // Any mode other than "date" or "manual" is labelled as alphabetical.
        list.addView(text((protocol.equals("vless") ? "VLESS" : "AmneziaWG") + " · " + switch (mode) {
            case "date" -> "по дате";
            case "manual" -> "вручную";
            default -> "по алфавиту";
        }, 13, MUTED, false));
        if (items.isEmpty()) list.addView(text("Нет доступов", 15, MUTED, false));
        for (int index = 0; index < items.size(); index++) {
            JSONObject item = items.get(index);
            LinearLayout row = row();
            String code = ServerPresentation.countryCode(item);
            // A flag is drawn when CountryFlagView supports the code; otherwise the code itself is
            // shown as text.
            if (CountryFlagView.supported(code)) row.addView(new CountryFlagView(this, code), new LinearLayout.LayoutParams(dp(32), dp(24)));
            else row.addView(text(code, 12, MUTED, true), new LinearLayout.LayoutParams(dp(32), WRAP_CONTENT));
            // The selected server, compared by id, is drawn in bold.
            TextView name = text(preferences.name(item), 15, TEXT, selected != null && ServerOrder.id(item).equals(ServerOrder.id(selected)));
            name.setOnClickListener(view -> select(item));
            row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView latency = text("…", 12, MUTED, false);
            row.addView(latency);
            if (mode.equals("manual")) {
                // The index is copied to an effectively final local so the arrow lambdas can
                // capture it.
                int position = index;
                row.addView(button("↑", () -> move(items, position, -1)), new LinearLayout.LayoutParams(dp(44), WRAP_CONTENT));
                row.addView(button("↓", () -> move(items, position, 1)), new LinearLayout.LayoutParams(dp(44), WRAP_CONTENT));
            }
            row.addView(button("Имя", () -> rename(item)));
            list.addView(row);
            // Each row starts its own probe on app.io and writes the result into its own latency
            // label.
            app.io.execute(() -> {
                long ping = LatencyProbe.measure(this, item, false);
                runOnUiThread(() -> latency.setText(HomeCard.latency(ping)));
            });
        }
    }

    private void move(List<JSONObject> items, int index, int step) {
        // Moving the first item up or the last item down does nothing.
        if (index + step < 0 || index + step >= items.size()) return;
        // The saved manual order is merged with the current items, and the item is then moved next
        // to its neighbour. The last argument tells whether the step is downward.
        List<String> order = ServerOrder.merge(preferences.manualOrder(protocol()), items);
        ServerOrder.move(order, ServerOrder.id(items.get(index)), ServerOrder.id(items.get(index + step)), step > 0);
        preferences.saveManualOrder(protocol(), order);
        renderServers();
    }

    private void rename(JSONObject item) {
        EditText input = field("Название", InputType.TYPE_CLASS_TEXT);
        input.setText(preferences.name(item));
        // Save and reset run through named, so a rejected name shows its error instead of closing
        // silently.
        new AlertDialog.Builder(this).setTitle("Название сервера").setView(input)
                .setPositiveButton("Сохранить", (dialog, which) -> named(() -> preferences.rename(item, input.getText().toString())))
                .setNeutralButton("Сбросить", (dialog, which) -> named(() -> preferences.resetName(item)))
                .setNegativeButton("Отмена", null).show();
    }

    private void named(Job change) {
        // On success the list is redrawn to show the new name. A failure only sets the message
        // line.
        try { change.run(); renderServers(); } catch (Exception failure) { show(failure.getMessage()); }
    }

    private void select(JSONObject item) {
        // The choice is stored per protocol, so each protocol keeps its own selection.
        app.settings.edit().putString("selected_" + protocol(), ServerOrder.id(item)).apply();
        selected = item;
        showHome();
    }

    private void toggle() {
        // When a tunnel is active, DISCONNECT goes to the service that published the state.
        // "vless" picks VLESS; anything else picks AmneziaWG.
        if (TunnelState.value.active()) {
            boolean vless = "vless".equals(TunnelState.protocol);
            startService(new Intent(this, vless ? VlessVpnService.class : AwgVpnService.class)
                    .setAction(vless ? VlessVpnService.DISCONNECT : AwgVpnService.DISCONNECT));
            return;
        }
        // With no server chosen, the button opens the server list instead.
        if (selected == null) { openServers(); return; }
        Intent permission = VpnService.prepare(this);
        // A non-null intent means the user must grant VPN consent first, and onActivityResult
        // continues from there.
        if (permission != null) startActivityForResult(permission, VPN_REQUEST);
        else connect();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // If consent is declined, nothing happens.
        if (request == VPN_REQUEST && result == RESULT_OK) connect();
    }

    /** Fetches the selected server's configuration, checks it and starts its protocol's service. */
    private void connect() {
        // selected is captured so that the background job uses the server chosen when connect was
        // called.
        JSONObject server = selected;
        show("Получаем настройки…");
        background(() -> {
            String configuration = app.api.configuration(server);
            if (VlessProfile.isVless(server)) {
                // Any check that throws ends in background's handler, so no service is started.
                VlessProfile.requireActive(server);
                VlessProfile.validateSource(configuration);
                app.vault.setTunnel(configuration);
                startForegroundService(vless(VlessVpnService.CONNECT));
            } else {
                // AwgVpnService.start reads the configuration from this vault key.
                app.vault.put("configuration", configuration);
                // startForegroundService obliges the service to call startForeground, which its
                // onStartCommand does.
                startForegroundService(new Intent(this, AwgVpnService.class).setAction(AwgVpnService.CONNECT));
            }
            // Clears the status line once the service has been asked to start.
            runOnUiThread(() -> show(""));
        });
    }

    private Intent vless(String action) {
        // VlessVpnService gets the name and split settings as extras, while AwgVpnService reads
        // the split settings from app.settings in its own start.
        return new Intent(this, VlessVpnService.class).setAction(action)
                .putExtra(VlessVpnService.EXTRA_NAME, "TorsaTec · " + preferences.name(selected))
                .putExtra(VlessVpnService.EXTRA_SPLIT, app.settings.getBoolean("split_enabled", false))
                .putExtra(VlessVpnService.EXTRA_BYPASS, "bypass".equals(app.settings.getString("split_mode", "only")))
                .putExtra(VlessVpnService.EXTRA_ENTRIES, app.settings.getString("split_entries", ""));
    }

    private void openConnections() {
        LinearLayout body = screen("Раздельное туннелирование");
        CheckBox enabled = new CheckBox(this);
        enabled.setText("Включить");
        enabled.setTextColor(TEXT);
        enabled.setChecked(app.settings.getBoolean("split_enabled", false));
        RadioGroup mode = new RadioGroup(this);
        RadioButton only = new RadioButton(this), bypass = new RadioButton(this);
        only.setText("Только через VPN: указанные адреса");
        bypass.setText("Все, кроме указанных адресов");
        only.setTextColor(TEXT);
        bypass.setTextColor(TEXT);
        mode.addView(only);
        mode.addView(bypass);
        // A stored mode other than "bypass", or none, selects "only".
        mode.check("bypass".equals(app.settings.getString("split_mode", "only")) ? bypass.getId() : only.getId());
        EditText entries = field("Адреса, сети и домены через запятую", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        entries.setText(app.settings.getString("split_entries", ""));
        body.addView(enabled);
        body.addView(mode);
        body.addView(entries);
        body.addView(button("Сохранить", () -> {
            // All three split-tunnel settings are written in one edit. The entries are trimmed.
            app.settings.edit().putBoolean("split_enabled", enabled.isChecked())
                    .putString("split_mode", bypass.isChecked() ? "bypass" : "only")
                    .putString("split_entries", entries.getText().toString().trim()).apply();
            // Only an active VLESS tunnel is told to reconnect. An AmneziaWG tunnel reads these
            // settings only in start.
            if (TunnelState.value.active() && "vless".equals(TunnelState.protocol)) startForegroundService(vless(VlessVpnService.RECONNECT));
            show("Сохранено");
        }));
        body.addView(button("Назад", this::showHome));
    }

    private void openSettings() {
        LinearLayout body = screen("Настройки");
        body.addView(text("Шлюз: " + app.api.gateway(), 14, TEXT, false));
        body.addView(text("Xray: " + XrayEngine.version(), 14, TEXT, false));
        body.addView(text("Версия приложения: " + BuildConfig.VERSION_NAME, 14, TEXT, false));
        body.addView(button("Проверить обновления", this::update));
        // Logout runs in the background, and on success the selection is cleared and sign-in
        // shown.
        body.addView(button("Выйти из аккаунта", () -> background(() -> {
            app.api.logout();
            runOnUiThread(() -> { selected = null; showSignIn(""); });
        })));
        body.addView(button("Назад", this::showHome));
    }

    private void update() {
        show("Проверяем обновления…");
        background(() -> {
            JSONObject manifest = Updater.check(app.api);
            // A null manifest means no newer version is offered.
            if (manifest == null) { runOnUiThread(() -> show("Установлена последняя версия")); return; }
            runOnUiThread(() -> show("Скачиваем версию " + manifest.optString("version_name")));
            // The download runs on app.io, and install is called back on the main thread.
            File apk = Updater.download(this, app.api, manifest);
            runOnUiThread(() -> { show("Обновление скачано"); Updater.install(this, apk); });
        });
    }
}
