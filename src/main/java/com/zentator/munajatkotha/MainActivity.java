/*
 * Builds the whole settings and test screen in code as one vertical list inside a scroll view, and
 * stores each choice in the shared preferences returned by Prefs.p as soon as it changes. Licence
 * actions go through Licence with a callback that rewrites the status line on the main thread, and
 * refreshLicence then shows the current state from the stored expiry time. The remaining buttons
 * open system settings or start and stop FloatingService. A Dictation instance drives the in-app
 * test: its callbacks append recognised text to the result box and update the count of retained
 * recordings.
 */
package com.zentator.munajatkotha;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Main screen: licence, Gemini key, writing language, floating button,
 * keyboard setup and an in-app dictation test.
 */
public class MainActivity extends Activity {

    /**
     * Created in onCreate after the result views exist, and used by the speak and retry buttons
     * and by refreshRetained; it stays null until that point.
     */
    Dictation dict;
    TextView dictStatus;
    /**
     * Written by refreshLicence and by the licence callbacks, so it must be assigned before
     * refreshLicence is first called.
     */
    TextView licStatus;
    /**
     * Collects all recognised text from the in-app test; each new piece is appended rather than
     * replacing what is there.
     */
    EditText result;
    /**
     * Vertical container that every section is added to in order, so the order of addView calls
     * below is the on-screen order.
     */
    LinearLayout root;

    // ── Helpers ──────────────────────────────────────────────────────────────

    TextView tv(String s, int sp, boolean bold) {
        // Makes a white label with the given size in sp, bold on request; the top padding of 14
        // and bottom of 6 space the sections apart.
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(Color.WHITE);
        if (bold) t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, 14, 0, 6);
        return t;
    }

    /**
     * Makes a full-width button with a 12 px top margin; width matches the parent so the buttons
     * stack as one column in root.
     */
    Button btn(String text, int color) {
        Button b = new Button(this);
        b.setText(text); b.setTextSize(18); b.setBackgroundColor(color); b.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = 12; b.setLayoutParams(p);
        return b;
    }

    /**
     * Makes a white text field; with secure set, the input type masks the characters, which the
     * Gemini key field uses.
     */
    EditText et(String hint, boolean secure) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setTextSize(18); e.setTextColor(Color.WHITE);
        e.setHintTextColor(0xFF9CA3AF);
        if (secure) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return e;
    }

    // ── onCreate ─────────────────────────────────────────────────────────────

    @Override protected void onCreate(Bundle b) {
        // Builds the views in a fixed order because some steps read fields set earlier, such as
        // refreshLicence needing licStatus and refreshRetained needing dict.
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF120E24);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(36, 36, 36, 60);
        // The scroll view holds the single root layout, so the long list of settings can scroll as
        // one column.
        scroll.addView(root);
        setContentView(scroll);

        // ── Header ───────────────────────────────────────────────────────────
        root.addView(tv("\ud83c\udf99\ufe0f Munajat Kotha \u2014 \u09ad\u09af\u09bc\u09c7\u09b8 \u0995\u09bf\u09ac\u09cb\u09b0\u09cd\u09a1",
                26, true));
        root.addView(tv("\u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3 v1.0 \u00b7 \u09e7\u09ee \u09a1\u09bf\u09b8\u09c7\u09ae\u09cd\u09ac\u09b0 \u09e8\u09e6\u09e8\u09ec",
                16, false));
        root.addView(tv("\u099f\u09be\u0987\u09aa \u09a8\u09af\u09bc, \u09ac\u09b2\u09c1\u09a8 \u2014 \u09aa\u09b0\u09bf\u09b7\u09cd\u0995\u09be\u09b0 \u09b2\u09c7\u0996\u09be \u09ac\u09b8\u09c7 \u09af\u09be\u09ac\u09c7 \u09af\u09c7\u0995\u09cb\u09a8\u09cb \u0985\u09cd\u09af\u09be\u09aa\u09c7\u0964 \u09a6\u09be\u0981\u09a1\u09bc\u09bf-\u0995\u09ae\u09be \u09a8\u09bf\u099c\u09c7 \u09a8\u09bf\u099c\u09c7, \u09ad\u09c1\u09b2 \u09ac\u09b2\u09b2\u09c7 \u09b6\u09c1\u09a7\u09b0\u09c7 \u09a8\u09c7\u09af\u09bc, \u09ac\u09be\u0982\u09b2\u09be\u09af\u09bc \u09ac\u09b2\u09c7 \u09e8\u09e6+ \u09ad\u09be\u09b7\u09be\u09af\u09bc \u09b2\u09c7\u0996\u09be \u09af\u09be\u09af\u09bc\u0964",
                17, false));

        // ── Licence status ────────────────────────────────────────────────────
        licStatus = tv("", 17, true);
        root.addView(licStatus);
        // Runs only after licStatus is assigned just above; calling it earlier would dereference a
        // null view.
        refreshLicence();

        // ── Licence section ───────────────────────────────────────────────────
        root.addView(tv("\ud83d\udd10 \u099f\u09cd\u09b0\u09be\u09af\u09bc\u09be\u09b2 / \u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8", 20, true));

        EditText nm = et("\u0986\u09aa\u09a8\u09be\u09b0 \u09a8\u09be\u09ae", false);
        EditText mb = et("\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u09a8\u09ae\u09cd\u09ac\u09b0 (01\u2026)", false);
        EditText em = et("\u0987\u09ae\u09c7\u0987\u09b2", false);
        // Prefills the three fields from earlier saves, with empty text when nothing was stored
        // yet.
        nm.setText(Prefs.p(this).getString("name", ""));
        mb.setText(Prefs.p(this).getString("mobile", ""));
        em.setText(Prefs.p(this).getString("email", ""));
        root.addView(nm); root.addView(mb); root.addView(em);

        Button trial = btn("\ud83c\udf81 \u09e8 \u09a6\u09bf\u09a8\u09c7\u09b0 \u09ab\u09cd\u09b0\u09bf \u099f\u09cd\u09b0\u09be\u09af\u09bc\u09be\u09b2 \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09c1\u09a8", 0xFF16A34A);
        trial.setOnClickListener(v -> {
            // Saves the typed details before the licence request starts, so they persist even if
            // the request fails.
            saveUser(nm, mb, em);
            licStatus.setText("\u23f3 \u099f\u09cd\u09b0\u09be\u09af\u09bc\u09be\u09b2 \u099a\u09be\u09b2\u09c1 \u09b9\u099a\u09cd\u099b\u09c7\u2026");
            // The callback may come from any thread, so it is routed through runOnUiThread before
            // touching licStatus; refreshLicence then overwrites the message only if a valid
            // expiry is now stored.
            Licence.startTrial(this, nm.getText().toString(),
                    mb.getText().toString(), em.getText().toString(),
                    (ok, msg) -> runOnUiThread(() -> { licStatus.setText(msg); if (Prefs.licenceValid(this)) refreshLicence(); }));
        });
        root.addView(trial);

        EditText key = et("\u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8 \u0995\u09bf (XXXX-XXXX-XXXX-XXXX)", false);
        root.addView(key);
        Button chk = btn("\ud83d\udd11 \u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8 \u0995\u09bf \u09a6\u09bf\u09af\u09bc\u09c7 \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09c1\u09a8", 0xFF7C3AED);
        chk.setOnClickListener(v -> {
            saveUser(nm, mb, em);
            licStatus.setText("\u23f3 \u09af\u09be\u099a\u09be\u0987 \u09b9\u099a\u09cd\u099b\u09c7\u2026");
            // When the mobile field is empty the email text is sent in its place, so with mobile
            // "" and email "a@b" validateKey receives "a@b".
            String mobile = mb.getText().toString().isEmpty()
                    ? em.getText().toString() : mb.getText().toString();
            Licence.validateKey(this, key.getText().toString(), mobile,
                    (ok, msg) -> runOnUiThread(() -> { licStatus.setText(msg); if (Prefs.licenceValid(this)) refreshLicence(); }));
        });
        root.addView(chk);
        root.addView(tv("\u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8 \u0995\u09bf\u09a8\u09a4\u09c7: store.example", 15, false));

        // ── Gemini key ────────────────────────────────────────────────────────
        root.addView(tv("\ud83e\udd16 \u09ab\u09cd\u09b0\u09bf Gemini \u0995\u09bf (\u09a8\u09bf\u099c\u09c7\u09b0)", 20, true));
        root.addView(tv("\u09e7) aistudio.google.com \u0996\u09c1\u09b2\u09c1\u09a8 (Gmail \u09a6\u09bf\u09af\u09bc\u09c7 \u09b2\u0997\u0987\u09a8)\n" +
                "\u09e8) \"Get API key\" \u2192 \"Create API key\" \u099a\u09be\u09aa\u09c1\u09a8\n" +
                "\u09e9) \u0995\u09bf\u099f\u09be \u0995\u09aa\u09bf \u0995\u09b0\u09c7 \u09a8\u09bf\u099a\u09c7 \u09ac\u09b8\u09bf\u09af\u09bc\u09c7 \u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8\n" +
                "\u09ab\u09cd\u09b0\u09bf \u0995\u09bf\u09a4\u09c7\u0987 \u09b8\u09cd\u09ac\u09be\u09ad\u09be\u09ac\u09bf\u0995 \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0 \u099a\u09b2\u09ac\u09c7, \u099f\u09be\u0995\u09be \u09b2\u09be\u0997\u09ac\u09c7 \u09a8\u09be\u0964 \u0995\u09bf \u09b6\u09c1\u09a7\u09c1 \u098f\u0987 \u09ab\u09cb\u09a8\u09c7\u0987 \u09a5\u09be\u0995\u09c7\u0964 \u0995\u09bf \u09a8\u09be \u09a5\u09be\u0995\u09b2\u09c7 \u09ab\u09cb\u09a8\u09c7\u09b0 \u09a8\u09bf\u099c\u09c7\u09b0 \u09ad\u09af\u09bc\u09c7\u09b8 \u09b8\u09be\u09b0\u09cd\u09ad\u09bf\u09b8\u09c7 \u09ac\u09be\u0982\u09b2\u09be \u09b2\u09c7\u0996\u09be \u09b9\u09ac\u09c7 (\u0985\u09a8\u09cd\u09af \u09ad\u09be\u09b7\u09be/\u09b6\u09c1\u09a6\u09cd\u09a7\u0995\u09b0\u09a3 \u09b9\u09ac\u09c7 \u09a8\u09be)\u0964",
                16, false));
        EditText gem = et("Gemini API key \u09ac\u09b8\u09be\u09a8", true);
        gem.setText(Prefs.p(this).getString("gemini_key", ""));
        root.addView(gem);
        Button savek = btn("\ud83d\udcbe Gemini \u0995\u09bf \u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8", 0xFF2563EB);
        savek.setOnClickListener(v -> {
            // The key is trimmed before saving, so spaces or a newline picked up while pasting are
            // not stored with it.
            Prefs.p(this).edit().putString("gemini_key", gem.getText().toString().trim()).apply();
            Toast.makeText(this, "\u2705 \u09b8\u09c7\u09ad \u09b9\u09af\u09bc\u09c7\u099b\u09c7", Toast.LENGTH_LONG).show();
        });
        root.addView(savek);
        Button gsite = btn("\ud83c\udf10 aistudio.google.com \u0996\u09c1\u09b2\u09c1\u09a8", 0xFF374151);
        gsite.setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://aistudio.google.com/apikey"))));
        root.addView(gsite);

        // ── Writing language ──────────────────────────────────────────────────
        root.addView(tv("\ud83c\udf0d \u0995\u09cb\u09a8 \u09ad\u09be\u09b7\u09be\u09af\u09bc \u09b2\u09bf\u0996\u09ac\u09c7", 20, true));
        Spinner sp = new Spinner(this);
        // The spinner entries and the stored value share the Prefs.LANGS array, so the saved
        // position always maps back to one of its strings.
        sp.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Prefs.LANGS));
        // indexOf returns -1 when the stored language is not in LANGS, and Math.max turns that
        // into position 0.
        sp.setSelection(Math.max(0, Arrays.asList(Prefs.LANGS)
                .indexOf(Prefs.p(this).getString("writing_lang", "\u09ac\u09be\u0982\u09b2\u09be"))));
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                // Stores the language string, not its index, so reordering LANGS does not change
                // an earlier choice.
                Prefs.p(MainActivity.this).edit().putString("writing_lang", Prefs.LANGS[i]).apply();
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        root.addView(sp);

        // ── Auto-send ────────────────────────────────────────────────────────
        CheckBox auto = new CheckBox(this);
        auto.setText("\u2709\ufe0f \u09b2\u09c7\u0996\u09be \u09b6\u09c7\u09b7 \u09b9\u09b2\u09c7 \u09a8\u09bf\u099c\u09c7 \u09a8\u09bf\u099c\u09c7 \u09aa\u09be\u09a0\u09bf\u09af\u09bc\u09c7 \u09a6\u09be\u0993 (\u0985\u099f\u09cb-\u09b8\u09c7\u09a8\u09cd\u09a1)");
        auto.setTextColor(Color.WHITE); auto.setTextSize(17);
        // Unchecked unless the user turned it on before; each toggle writes the preference at
        // once.
        auto.setChecked(Prefs.p(this).getBoolean("auto_send", false));
        auto.setOnCheckedChangeListener((cb, ch) ->
                Prefs.p(this).edit().putBoolean("auto_send", ch).apply());
        root.addView(auto);

        // ── Button look ──────────────────────────────────────────────────────
        root.addView(tv("\ud83c\udf88 \u09ad\u09be\u09b8\u09ae\u09be\u09a8 \u09ac\u09cb\u09a4\u09be\u09ae", 20, true));
        root.addView(tv("\u09ac\u09cb\u09a4\u09be\u09ae\u09c7\u09b0 \u09b0\u0982 \u09ac\u09be\u099b\u09c1\u09a8:", 16, false));
        LinearLayout cols = new LinearLayout(this);
        // Colours and names are parallel arrays, so index i of cs pairs with index i of cn; both
        // must keep the same length.
        int[] cs = {0xFF7C3AED, 0xFF16A34A, 0xFF2563EB, 0xFFDC2626, 0xFFF59E0B, 0xFFDB2777};
        String[] cn = {"\u09ac\u09c7\u0997\u09c1\u09a8\u09bf", "\u09b8\u09ac\u09c1\u099c", "\u09a8\u09c0\u09b2",
                "\u09b2\u09be\u09b2", "\u09b9\u09b2\u09c1\u09a6", "\u0997\u09cb\u09b2\u09be\u09aa\u09bf"};
        for (int i = 0; i < cs.length; i++) {
            Button c = new Button(this);
            c.setText(cn[i]); c.setBackgroundColor(cs[i]); c.setTextColor(Color.WHITE);
            // Copied into a final local so each button's listener keeps its own colour rather than
            // the loop variable.
            final int color = cs[i];
            c.setOnClickListener(v -> {
                // Only the preference is written here; no view that already exists is changed by
                // this tap.
                Prefs.p(this).edit().putInt("btn_color", color).apply();
                Toast.makeText(this, "\u09b0\u0982 \u09b8\u09c7\u09ad \u09b9\u09af\u09bc\u09c7\u099b\u09c7 \u2014 \u09ac\u09cb\u09a4\u09be\u09ae \u0986\u09ac\u09be\u09b0 \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09b2\u09c7 \u09a6\u09c7\u0996\u09be \u09af\u09be\u09ac\u09c7",
                        Toast.LENGTH_LONG).show();
            });
            cols.addView(c);
        }
        root.addView(cols);

        root.addView(tv("\u09ac\u09cb\u09a4\u09be\u09ae\u09c7\u09b0 \u0986\u0995\u09be\u09b0:", 16, false));
        // The bar runs from 0 to 48 and is offset by 40, so sizes span 40 to 88; the default 64
        // puts the thumb at 24.
        SeekBar sz = new SeekBar(this); sz.setMax(48); sz.setProgress(Prefs.p(this).getInt("btn_size", 64) - 40);
        sz.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Adds the 40 offset back, so progress 24 stores 64; every move writes at once,
                // even mid-drag.
                Prefs.p(MainActivity.this).edit().putInt("btn_size", 40 + p).apply(); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(sz);

        CheckBox right = new CheckBox(this);
        right.setText("\u09ac\u09cb\u09a4\u09be\u09ae \u09a1\u09be\u09a8 \u09a6\u09bf\u0995\u09c7 \u09a5\u09be\u0995\u09ac\u09c7 (\u099f\u09c7\u09a8\u09c7 \u09af\u09c7\u0995\u09cb\u09a8\u09cb \u099c\u09be\u09af\u09bc\u0997\u09be\u09af\u09bc \u09a8\u09c7\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc)");
        right.setTextColor(Color.WHITE); right.setTextSize(17);
        right.setChecked(Prefs.p(this).getBoolean("btn_right", true)); // default ON
        right.setOnCheckedChangeListener((cb, ch) ->
                Prefs.p(this).edit().putBoolean("btn_right", ch).apply());
        root.addView(right);

        // ── Permissions & service ─────────────────────────────────────────────
        Button perm = btn("\ud83c\udf99\ufe0f \u09ae\u09be\u0987\u0995\u09c7\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a6\u09bf\u09a8", 0xFF374151);
        // Both permissions are asked in one request; the result is not read anywhere in this
        // class.
        perm.setOnClickListener(v ->
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS}, 1));
        root.addView(perm);

        Button ov = btn("\ud83c\udf88 \u0985\u09a8\u09cd\u09af \u0985\u09cd\u09af\u09be\u09aa\u09c7\u09b0 \u0989\u09aa\u09b0\u09c7 \u09ac\u09cb\u09a4\u09be\u09ae \u09a6\u09c7\u0996\u09be\u09a8\u09cb\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf", 0xFF374151);
        // The package: URI makes the settings page open on this app's own overlay entry.
        ov.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()))));
        root.addView(ov);

        Button acc = btn("\u267f \u09b8\u09b0\u09be\u09b8\u09b0\u09bf \u09b2\u09c7\u0996\u09be \u09ac\u09b8\u09be\u09a4\u09c7 \u0985\u09cd\u09af\u09be\u0995\u09cd\u09b8\u09c7\u09b8\u09bf\u09ac\u09bf\u09b2\u09bf\u099f\u09bf \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09c1\u09a8", 0xFF374151);
        acc.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        root.addView(acc);
        root.addView(tv("\u0985\u09cd\u09af\u09be\u0995\u09cd\u09b8\u09c7\u09b8\u09bf\u09ac\u09bf\u09b2\u09bf\u099f\u09bf \u09a4\u09be\u09b2\u09bf\u0995\u09be\u09af\u09bc \"Munajat Kotha\" \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09b2\u09c7 \u09b2\u09c7\u0996\u09be \u09b8\u09b0\u09be\u09b8\u09b0\u09bf \u09af\u09c7\u0995\u09cb\u09a8\u09cb \u0985\u09cd\u09af\u09be\u09aa\u09c7\u09b0 \u0998\u09b0\u09c7 \u09ac\u09b8\u09ac\u09c7\u0964 \u09a8\u09be \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09b2\u09c7 \u09b2\u09c7\u0996\u09be \u0995\u09aa\u09bf \u09b9\u09ac\u09c7, \u09aa\u09c7\u09b8\u09cd\u099f \u0995\u09b0\u09a4\u09c7 \u09b9\u09ac\u09c7\u0964", 15, false));

        Button start = btn("\u25b6\ufe0f \u09ad\u09be\u09b8\u09ae\u09be\u09a8 \u09ac\u09cb\u09a4\u09be\u09ae \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09c1\u09a8", 0xFF16A34A);
        start.setOnClickListener(v -> {
            // Without overlay permission the tap only shows a message and returns, so the service
            // is not started.
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, "\u0986\u0997\u09c7 \u0989\u09aa\u09b0\u09c7\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf\u099f\u09be \u09a6\u09bf\u09a8", Toast.LENGTH_LONG).show(); return;
            }
            // Started as a foreground service, which Android expects to call startForeground soon
            // after it starts.
            startForegroundService(new Intent(this, FloatingService.class));
            Toast.makeText(this, "\ud83c\udf88 \u09ad\u09be\u09b8\u09ae\u09be\u09a8 \u09ac\u09cb\u09a4\u09be\u09ae \u099a\u09be\u09b2\u09c1 \u2014 \u09af\u09c7\u0995\u09cb\u09a8\u09cb \u0985\u09cd\u09af\u09be\u09aa\u09c7 \u0997\u09bf\u09af\u09bc\u09c7 \u099a\u09be\u09aa \u09a6\u09bf\u09a8",
                    Toast.LENGTH_LONG).show();
        });
        root.addView(start);

        Button stop = btn("\u23f9\ufe0f \u09ad\u09be\u09b8\u09ae\u09be\u09a8 \u09ac\u09cb\u09a4\u09be\u09ae \u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09c1\u09a8", 0xFF991B1B);
        // Stops the service whether or not it is running; nothing is shown to the user.
        stop.setOnClickListener(v -> stopService(new Intent(this, FloatingService.class)));
        root.addView(stop);

        // ── Keyboard setup ────────────────────────────────────────────────────
        root.addView(tv("\u2328\ufe0f \u09ad\u09af\u09bc\u09c7\u09b8 \u0995\u09bf\u09ac\u09cb\u09b0\u09cd\u09a1", 20, true));
        Button kb1 = btn("\u2328\ufe0f \u0995\u09bf\u09ac\u09cb\u09b0\u09cd\u09a1 \u09a4\u09be\u09b2\u09bf\u0995\u09be\u09af\u09bc Munajat Kotha \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09c1\u09a8", 0xFF374151);
        kb1.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
        root.addView(kb1);
        Button kb2 = btn("\ud83d\udd00 \u098f\u0996\u09a8 Munajat Kotha \u0995\u09bf\u09ac\u09cb\u09b0\u09cd\u09a1 \u09ac\u09be\u099b\u09c1\u09a8", 0xFF374151);
        // Opens the system keyboard picker, where this keyboard appears only after it is enabled
        // through the button above.
        kb2.setOnClickListener(v -> ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .showInputMethodPicker());
        root.addView(kb2);

        // ── In-app dictation ──────────────────────────────────────────────────
        root.addView(tv("\ud83e\uddea \u098f\u0996\u09be\u09a8\u09c7 \u09aa\u09b0\u09c0\u0995\u09cd\u09b7\u09be \u0995\u09b0\u09c1\u09a8", 20, true));
        dictStatus = tv("\u09ae\u09be\u0987\u0995\u09c7 \u099a\u09be\u09aa \u09a6\u09bf\u09af\u09bc\u09c7 \u09ac\u09be\u0982\u09b2\u09be\u09af\u09bc \u09ac\u09b2\u09c1\u09a8", 16, false);
        root.addView(dictStatus);
        result = et("\u09b2\u09c7\u0996\u09be \u098f\u0996\u09be\u09a8\u09c7 \u0986\u09b8\u09ac\u09c7\u2026", false);
        result.setMinLines(3);
        root.addView(result);

        // Dictation may report from a worker thread, so every callback posts its view update
        // through runOnUiThread.
        dict = new Dictation(this, new Dictation.Cb() {
            @Override public void status(String s) { runOnUiThread(() -> dictStatus.setText(s)); }
            @Override public void text(String t, boolean fin) {
                runOnUiThread(() -> {
                    String cur = result.getText().toString();
                    // Pieces are joined with one space, so existing "ab" and a new "cd" give "ab
                    // cd"; the first piece goes in without a leading space.
                    result.setText(cur.isEmpty() ? t : cur + " " + t);
                    refreshRetained();
                });
            }
            @Override public void error(String s) {
                runOnUiThread(() -> { dictStatus.setText(s); refreshRetained(); });
            }
        });
        Button speak = btn("\ud83c\udf99\ufe0f \u09ac\u09b2\u09c1\u09a8 / \u09a5\u09be\u09ae\u09c1\u09a8", 0xFF7C3AED);
        speak.setOnClickListener(v -> {
            // Without microphone permission the tap only asks for it and returns; a later tap is
            // needed to start recording.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                return;
            }
            // The same button starts and stops recording, with Dictation tracking which state it
            // is in.
            dict.toggle();
        });
        root.addView(speak);

        // Retained recordings area
        retainedTv = tv("", 16, false);
        root.addView(retainedTv);
        // Safe to call here because dict was created above, and retainedTv has just been assigned.
        refreshRetained();
        Button retryBtn = btn("\ud83d\udd01 \u09b0\u09be\u0996\u09be \u09b0\u09c7\u0995\u09b0\u09cd\u09a1\u09bf\u0982 \u09a5\u09c7\u0995\u09c7 \u0986\u09ac\u09be\u09b0 \u09b2\u09c7\u0996\u09be \u09ac\u09be\u09a8\u09be\u09a8", 0xFF2563EB);
        // Results of the retry arrive through the same callbacks as live dictation, so the text
        // box and count update the same way.
        retryBtn.setOnClickListener(v -> dict.retryRetained());
        root.addView(retryBtn);
        root.addView(tv("\u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0: \u09e7) \u09ad\u09be\u09b8\u09ae\u09be\u09a8 \u09ac\u09cb\u09a4\u09be\u09ae \u09ac\u09be \u0995\u09bf\u09ac\u09cb\u09b0\u09cd\u09a1\u09c7\u09b0 \u09ae\u09be\u0987\u0995\u09c7 \u099a\u09be\u09aa\u09c1\u09a8 \u09e8) \u09ac\u09be\u0982\u09b2\u09be\u09af\u09bc \u09ac\u09b2\u09c1\u09a8 " +
                "(\u09b2\u09ae\u09cd\u09ac\u09be \u0995\u09a5\u09be \u0985\u0982\u09b6\u09c7 \u0985\u0982\u09b6\u09c7 \u09b2\u09c7\u0996\u09be \u09b9\u09a4\u09c7 \u09a5\u09be\u0995\u09ac\u09c7) \u09e9) \u0986\u09ac\u09be\u09b0 \u099a\u09be\u09aa \u09a6\u09bf\u09af\u09bc\u09c7 \u09a5\u09be\u09ae\u09c1\u09a8\u0964 " +
                "\u09a8\u09c7\u099f \u09b8\u09ae\u09b8\u09cd\u09af\u09be\u09af\u09bc \u09b2\u09c7\u0996\u09be \u09a8\u09be \u09b9\u09b2\u09c7 \u09b0\u09c7\u0995\u09b0\u09cd\u09a1\u09bf\u0982 \u09a5\u09c7\u0995\u09c7 \u09af\u09be\u09af\u09bc \u2014 \u0989\u09aa\u09b0\u09c7\u09b0 \u09ac\u09cb\u09a4\u09be\u09ae\u09c7 \u0986\u09ac\u09be\u09b0 " +
                "\u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09c1\u09a8\u0964\n\nExample Labs \u00b7 store.example", 15, false));
    }

    /**
     * Stays null until onCreate assigns it, which is why refreshRetained checks it before use.
     */
    TextView retainedTv;

    /**
     * Writes all three fields in one edit and applies it without waiting, so the later licence
     * call does not block on storage.
     */
    void saveUser(EditText nm, EditText mb, EditText em) {
        Prefs.p(this).edit().putString("name", nm.getText().toString())
                .putString("mobile", mb.getText().toString())
                .putString("email", em.getText().toString()).apply();
    }

    void refreshRetained() {
        // Skips the update while the label does not exist yet; once it exists it needs dict to be
        // set as well.
        if (retainedTv != null) {
            retainedTv.setText("\ud83d\udcbe \u09b0\u09be\u0996\u09be \u09b0\u09c7\u0995\u09b0\u09cd\u09a1\u09bf\u0982: " + dict.retainedCount() + "\u099f\u09bf");
        }
    }

    void refreshLicence() {
        // Zero is the default when no licence or trial has been stored, which always counts as
        // expired below.
        long exp = Prefs.p(this).getLong("licence_expires_ms", 0);
        // An expiry equal to the current time counts as expired; only a strictly later time shows
        // the active message.
        if (exp > System.currentTimeMillis()) {
            // Two-digit day and month, then a four-digit year; the English locale keeps the digits
            // in Western form in the Bengali sentence.
            String d = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date(exp));
            licStatus.setText("\u2705 \u099f\u09cd\u09b0\u09be\u09af\u09bc\u09be\u09b2/\u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8 \u099a\u09be\u09b2\u09c1 \u0986\u099b\u09c7 \u2014 \u09ae\u09c7\u09af\u09bc\u09be\u09a6 " + d + " \u09aa\u09b0\u09cd\u09af\u09a8\u09cd\u09a4");
        } else {
            licStatus.setText("\ud83d\udd10 \u099f\u09cd\u09b0\u09be\u09af\u09bc\u09be\u09b2 \u09ac\u09be \u09b2\u09be\u0987\u09b8\u09c7\u09a8\u09cd\u09b8 \u099a\u09be\u09b2\u09c1 \u0995\u09b0\u09c1\u09a8 (\u09a8\u09bf\u099a\u09c7)");
        }
    }

    /**
     * Refreshes both labels whenever the screen returns, so changes made while the user was away
     * show up, such as in settings or the floating button.
     */
    @Override protected void onResume() { super.onResume(); refreshLicence(); refreshRetained(); }

    // Stops a running test dictation so the mic and worker thread do not outlive the screen.
    @Override protected void onDestroy() { if (dict != null) dict.release(); super.onDestroy(); }
}
