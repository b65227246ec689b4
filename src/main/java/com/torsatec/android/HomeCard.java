/*
 * Builds a clickable circular connection control: a Power view paints the glowing disc, rings and
 * status label, and a fixed 144dp column on top holds a glyph, a transparent title, an elapsed
 * timer, the server address and a protocol and latency line. update maps a TunnelState snapshot to
 * a title, an accent colour and the timer text, and pushes them into both layers; the constructor
 * calls it once with TunnelState.value. setProtocol and setLatency share protocolLabel and
 * latencyLabel, which detail joins into the last line. A click anywhere on the card runs the
 * toggle callback.
 */
package com.torsatec.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class HomeCard extends FrameLayout {
    private final MainActivity activity;
    private final GlyphView symbol;
    private final Power power;
    private final TextView timerText;
    private final TextView addressText;
    private final TextView detailText;
    /**
     * Both start empty, so the detail line stays blank until setProtocol is called.
     */
    private String protocolLabel = "", latencyLabel = "";
    final TextView statusTitle;

    static final class Power extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean active, pending;
        private int accent = MainActivity.MUTED;
        private String label = "ПОДКЛЮЧИТЬСЯ";
        /**
         * A software layer is used so the shadow set with setShadowLayer in onDraw is drawn under
         * the circle, which hardware-accelerated drawing may not render.
         */
        Power(MainActivity activity) { super(activity); setLayerType(LAYER_TYPE_SOFTWARE, null); }
        /**
         * invalidate schedules a redraw, so each new state shows up on the next frame.
         */
        void setState(boolean active, boolean pending, int accent, String label) {
            this.active = active; this.pending = pending; this.accent = accent; this.label = label; invalidate();
        }
        float d(float v) { return v * getResources().getDisplayMetrics().density; }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // r is half the shorter side less 4dp; the rings use r minus 4, 14 and 17dp and the
            // disc r minus 19dp, so the disc only has a positive radius when the view is more than
            // about 46dp across.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - d(4f);
            paint.setStyle(Paint.Style.FILL);
            // The glow is transparent inside 64% of r, peaks at 83% and fades out by the edge; its
            // alpha is 45 while active or pending and 12 when idle.
            paint.setShader(new RadialGradient(cx, cy, r,
                    new int[] {Color.TRANSPARENT, withAlpha(accent, active || pending ? 45 : 12), Color.TRANSPARENT},
                    new float[] {.64f, .83f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r, paint); paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(d(1f)); paint.setColor(withAlpha(accent, 170));
            c.drawCircle(cx, cy, r - d(4f), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(cx, cy - r, cx, cy + r,
                    new int[] {MainActivity.themed(0xFF14243B, 0xFFFFFFFF), MainActivity.themed(0xFF0C1628, 0xFFF1F2EB)},
                    null, Shader.TileMode.CLAMP));
            // The shadow falls 5dp below the disc with a 16dp blur and is cleared right after, so
            // the rings and the label are drawn without it.
            paint.setShadowLayer(d(16f), 0, d(5f), MainActivity.themed(0xAA000000, 0x32466651));
            c.drawCircle(cx, cy, r - d(19f), paint); paint.clearShadowLayer(); paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(d(active ? 1.8f : 1f));
            paint.setColor(withAlpha(accent, 205)); c.drawCircle(cx, cy, r - d(14f), paint);
            paint.setStrokeWidth(d(.7f)); paint.setColor(withAlpha(accent, 70)); c.drawCircle(cx, cy, r - d(17f), paint);
            paint.setStyle(Paint.Style.FILL); paint.setShader(null); paint.setColor(accent);
            paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            // Labels over 17 characters get the smaller size; none of the titles set in update is
            // that long, the longest being "ПРОВЕРЯЕМ СВЯЗЬ" at 15 characters.
            paint.setTextSize(d(label.length() > 17 ? 8.5f : 10.5f));
            c.drawText(label, cx, cy + d(9f), paint);
        }
        /**
         * Keeps the RGB channels of the colour and replaces only its alpha.
         */
        private static int withAlpha(int color, int alpha) {
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }
    }

    HomeCard(MainActivity activity, JSONObject selected, boolean authenticated, Runnable toggle,
             Runnable openConnections, Runnable openServers, Runnable measurePing) {
        super(activity); this.activity = activity;
        // Children may draw outside their bounds, so the glow and shadow around the centred
        // content are not cut off.
        setClipChildren(false); setClipToPadding(false);
        power = new Power(activity);
        addView(power, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout center = activity.column();
        center.setGravity(Gravity.CENTER);
        center.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(10));
        symbol = new GlyphView(activity, "power", MainActivity.MUTED);
        center.addView(symbol, new LinearLayout.LayoutParams(activity.dp(34), activity.dp(34)));
        activity.space(center, 8);
        statusTitle = activity.text("ПОДКЛЮЧИТЬСЯ", 10.5f, MainActivity.MUTED, true);
        statusTitle.setTag("connection-title");
        statusTitle.setGravity(Gravity.CENTER);
        statusTitle.setSingleLine();
        // The title is fully transparent, so the visible status text is the label drawn by Power;
        // update still sets its text and colour.
        statusTitle.setAlpha(0f);
        center.addView(statusTitle, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(18)));
        timerText = activity.text("00:00:00", 13f, MainActivity.TEXT, false);
        timerText.setTag("connection-timer");
        timerText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams timerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        timerParams.topMargin = activity.dp(5);
        center.addView(timerText, timerParams);
        addressText = activity.text("", 8.5f, MainActivity.MUTED, false);
        addressText.setGravity(Gravity.CENTER);
        addressText.setSingleLine();
        LinearLayout.LayoutParams addressParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        addressParams.topMargin = activity.dp(3);
        center.addView(addressText, addressParams);
        detailText = activity.text("", 8.5f, MainActivity.MUTED, false);
        detailText.setTag("connection-detail");
        detailText.setGravity(Gravity.CENTER);
        detailText.setSingleLine();
        center.addView(detailText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The column is fixed at 144dp and centred over the disc, whatever size the card itself
        // takes.
        addView(center, new LayoutParams(activity.dp(144), activity.dp(144), Gravity.CENTER));
        setOnClickListener(v -> toggle.run()); setFocusable(true); setClickable(true);
        // The first state comes from the shared TunnelState.value snapshot rather than from a
        // constructor argument.
        update(TunnelState.value, authenticated);
    }

    void update(TunnelState.Snapshot state, boolean authenticated) {
        boolean connected = state.phase() == TunnelState.Phase.CONNECTED;
        // busy covers an active tunnel that has not reached CONNECTED, such as while connecting;
        // connected picks MINT, busy ORANGE and everything else MUTED.
        boolean busy = state.active() && !connected;
        int accent = connected ? MainActivity.MINT : busy ? MainActivity.ORANGE : MainActivity.MUTED;
        String title = switch (state.phase()) {
            case CONNECTED -> "ПОДКЛЮЧЕНО";
            case CONNECTING, RECONNECTING -> "ПРОВЕРЯЕМ СВЯЗЬ";
            case ERROR -> "НЕТ СОЕДИНЕНИЯ";
            default -> "ПОДКЛЮЧИТЬСЯ";
        };
        statusTitle.setText(title);
        statusTitle.setTextColor(accent); symbol.color(accent);
        power.setState(connected, busy, accent, title);
        // The timer counts only while the state is active and otherwise resets to zero.
        timerText.setText(state.active() ? elapsed(state.since()) : "00:00:00");
        String serverAddress = ServerPresentation.value(activity.selected, "server_ip");
        // The address is read from activity.selected on each update and is shown only once
        // connected.
        addressText.setText(connected ? serverAddress : "");
        // The lowercased title becomes the card's spoken description.
        setContentDescription(title.toLowerCase(Locale.ROOT));
    }

    private static String elapsed(long since) {
        long now = SystemClock.elapsedRealtime();
        // s is whole seconds on the elapsedRealtime clock; a start of zero or below, or one later
        // than now, gives 0. For 3725 seconds the result is "01:02:05", and hours keep growing
        // past 99 instead of wrapping.
        long s = since <= 0 || since > now ? 0 : (now - since) / 1000;
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
    /** A negative ping is shown as no answer. */
    static String latency(long ping) { return ping >= 0 ? ping + " мс" : "нет ответа"; }
    /**
     * Replaces only the latency part and rebuilds the detail line right away.
     */
    void setLatency(long ping) { latencyLabel = latency(ping); detail(); }
    /** A new protocol clears the latency, which belonged to the previous server. */
    void setProtocol(String value) { protocolLabel = value.equals("vless") ? "VLESS" : "AmneziaWG"; latencyLabel = ""; detail(); }
    /**
     * Joins the protocol and the latency, for example "VLESS · 42 мс"; with no latency the
     * protocol shows alone. setProtocol shows any value other than "vless" as AmneziaWG.
     */
    private void detail() { detailText.setText(latencyLabel.isEmpty() ? protocolLabel : protocolLabel + " · " + latencyLabel); }
}
