/*
 * Foreground service that draws a round, draggable mic button over other apps. A tap toggles
 * Dictation, and a long press retries retained recordings. Each text result is typed into the
 * active field through the accessibility service when possible, otherwise copied to the clipboard.
 * A final inserted result can trigger auto-send after a delay. Size, color, side and auto-send
 * come from preferences.
 */
package com.zentator.munajatkotha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

// ── কথা ── ভাসমান বোতাম: অন্য অ্যাপের উপরে ভেসে থাকে।
// চাপ দিলে রেকর্ড → শেষ হলে লেখাটা সক্রিয় অ্যাপে বসে যায় (না পারলে ক্লিপবোর্ডে)।
public class FloatingService extends Service {

    WindowManager wm;
    Button btn;
    Dictation dict;
    /**
     * Shared by the overlay setup and the drag handler, which moves the button by editing x and y
     * in place.
     */
    WindowManager.LayoutParams lp;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Foreground service নোটিফিকেশন
        NotificationChannel ch = new NotificationChannel("kotha","Munajat Kotha", NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        Notification n = new Notification.Builder(this,"kotha")
            .setContentTitle("Munajat Kotha চালু আছে")
            .setContentText("ভাসমান বোতামে চাপ দিয়ে বলুন")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now).build();
        // Uses the channel created just above, which must exist before the notification is posted.
        startForeground(7, n);

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int dp = Prefs.p(this).getInt("btn_size", 64);
        btn = new Button(this);
        btn.setText("🎙️");
        // The icon text scales with the button at one third of btn_size.
        btn.setTextSize(dp/3f);
        btn.setTextColor(Color.WHITE);
        GradientDrawable c = new GradientDrawable();
        c.setShape(GradientDrawable.OVAL);
        c.setColor(Prefs.p(this).getInt("btn_color", 0xFF7C3AED));
        btn.setBackground(c);
        btn.setPadding(0,0,0,0);
        // btn_size is in dp; at density 2.0 the default 64 becomes a 128-pixel square window.
        int sz = (int)(dp * getResources().getDisplayMetrics().density);

        lp = new WindowManager.LayoutParams(
            sz, sz,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        boolean right = Prefs.p(this).getBoolean("btn_right", true);
        // Right-side placement leaves a 16-pixel margin; on a 1080-pixel-wide screen with sz 128,
        // x is 936.
        lp.x = right ? getResources().getDisplayMetrics().widthPixels - sz - 16 : 16;
        lp.y = 420;

        dict = new Dictation(this, new Dictation.Cb() {
            public void status(String m) { toast(m); }
            // An error ends the session, so the mic icon is restored.
            public void error(String m) { toast(m); btn.setText("🎙️"); }
            public void text(String whole, boolean isFinal) {
                boolean inserted = false;
                // চালু থাকা অ্যাপে সরাসরি টাইপ করে দাও (ক্লিক/ট্যাপ করার দরকার নেই)
                if (KothaAccessibility.instance != null)
                    inserted = KothaAccessibility.instance.insert(whole);
                if (!inserted) {
                    // fallback: ক্লিপবোর্ডে — ইউজার যেকোনো অ্যাপে পেস্ট করতে পারে
                    ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Munajat Kotha", whole));
                    toast("📋 লেখা কপি হয়েছে — যেখানে চান পেস্ট করুন (সরাসরি বসাতে অ্যাক্সেসিবিলিটি চালু করুন)");
                }
                // In segment mode each non-final result is inserted or copied as it arrives; only
                // the final one resets the icon and may trigger auto-send.
                if (isFinal) {
                    btn.setText("🎙️");
                    // লেখা বসানো হয়ে থাকলে ও auto_send চালু থাকলে একটু পরে অটো-পাঠানো
                    if (inserted) {
                        if (Prefs.p(FloatingService.this).getBoolean("auto_send", false))
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (KothaAccessibility.instance != null)
                                    KothaAccessibility.instance.autoSend();
                            }, 600);
                    }
                }
            }
        });

        btn.setOnClickListener(v -> {
            // The label is chosen from the state before toggling: a running session shows the mic
            // again, an idle one shows stop.
            btn.setText(dict.isRecording() ? "🎙️" : "⏹️");
            dict.toggle();
        });
        btn.setOnLongClickListener(v -> { dict.retryRetained(); return true; });   // ধরে রাখলে Retained Recording পাঠাবে

        // ── ড্র্যাগ — যেখানে চান সরান, টানলে ক্লিক হিসেবে ধরবে না ──
        final int[] st = new int[4]; final boolean[] moved = new boolean[1];
        // st holds the window's starting x and y and the raw touch point; moved becomes true once
        // the total travel exceeds 12 pixels.
        btn.setOnTouchListener((v, e) -> {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    st[0]=lp.x; st[1]=lp.y; st[2]=(int)e.getRawX(); st[3]=(int)e.getRawY();
                    // Returning false lets the button's own click and long-click detection see the
                    // press.
                    moved[0]=false; return false;
                case MotionEvent.ACTION_MOVE:
                    int dx = (int)e.getRawX()-st[2], dy = (int)e.getRawY()-st[3];
                    if (Math.abs(dx)+Math.abs(dy)>12) { moved[0]=true; v.cancelLongPress(); }
                    lp.x = st[0]+dx; lp.y = st[1]+dy;
                    // Once moved is true, returning it consumes the event, so a drag ends without
                    // a click.
                    wm.updateViewLayout(btn, lp); return moved[0];
                case MotionEvent.ACTION_UP: return moved[0];
            }
            return false;
        });

        wm.addView(btn, lp);
    }

    void toast(final String m) {
        // Posting to the main looper lets this be called from any thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, m, Toast.LENGTH_LONG).show());
    }

    @Override public void onDestroy() {
        // Removes the overlay so the button does not outlive the service.
        if (btn != null) wm.removeView(btn);
        // Stops a running session so the mic and worker thread do not outlive the service.
        if (dict != null) dict.release();
        super.onDestroy();
    }
}
