/*
 * Drives MainActivity through Robolectric with a LicenceStub on loopback and checks what each
 * control stores in Prefs, starts, or shows. open() rebuilds the activity and re-flattens its view
 * tree into views. Tests then find widgets by type and position through all(), or by label text
 * through button(). Reopening checks that stored values come back. Background licence calls are
 * awaited with waitFor, which also drains the main looper so posted UI updates are applied.
 */
package com.zentator.munajatkotha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;


import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.LicenceStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    HttpServer licence;
    ActivityController<MainActivity> ctl;
    MainActivity a;
    /**
     * A pre-order flattening of a.root. Widget indexes used below (field(4), Button 10 to 15)
     * depend on this order, so adding or moving a control shifts them.
     */
    List<View> views = new ArrayList<>();

    @Before public void setUp() throws Exception {
        licence = LicenceStub.start(0);
        System.setProperty("munajat.licence_url", LicenceStub.url(licence));
        open();
    }

    @After public void tearDown() { licence.stop(0); }

    /**
     * Runs the full create, start and resume lifecycle on a new instance and clears the old views
     * first, so the lists never mix two activities.
     */
    void open() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
        views.clear();
        collect(a.root);
    }

    void collect(View v) {
        views.add(v);
        // Spinner children are adapter item views, not part of the form, so they are not
        // collected.
        if (v instanceof ViewGroup && !(v instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i));
    }

    <T extends View> List<T> all(Class<T> c) {
        List<T> r = new ArrayList<>();
        // CheckBox extends Button, so asking for Buttons excludes checkboxes; the 19 buttons
        // counted below therefore leave out the 2 checkboxes.
        for (View v : views) if (c.isInstance(v) && (c != Button.class || !(v instanceof CheckBox))) r.add(c.cast(v));
        return r;
    }

    Button button(String part) {
        // Returns the first button in tree order whose label contains part, so a shorter part can
        // match an earlier, unrelated button.
        for (Button b : all(Button.class)) if (b.getText().toString().contains(part)) return b;
        throw new AssertionError("no button " + part);
    }

    /**
     * The tests use 0 as name, 1 as mobile, 2 as email, 3 as licence key and 4 as Gemini key.
     */
    EditText field(int i) { return all(EditText.class).get(i); }

    static void waitFor(Supplier<Boolean> done) throws InterruptedException {
        // Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper each round so
        // results posted from worker threads reach the views; it then asserts once more so a
        // timeout fails.
        for (int i = 0; i < 200 && !done.get(); i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue("timed out", done.get());
    }

    String prompt() { return a.licStatus.getText().toString(); }

    @Test public void screenOpensWithEverySectionAndThePrompt() {
        assertEquals(6, all(EditText.class).size());
        // These counts pin the whole layout; a control added or removed must be matched here.
        assertEquals(19, all(Button.class).size());
        assertEquals(2, all(CheckBox.class).size());
        assertEquals(1, all(Spinner.class).size());
        assertEquals(1, all(SeekBar.class).size());
        assertTrue(prompt().startsWith("\ud83d\udd10"));
        assertTrue(a.retainedTv.getText().toString().contains("0"));
    }

    @Test public void geminiKeyIsStoredTrimmedShownAgainAndAiStudioOpens() {
        // Leading spaces and the trailing newline are stripped before saving; reopening shows the
        // stored value back in the same field.
        field(4).setText("  abc-123 \n");
        button("Gemini").performClick();
        assertEquals("abc-123", Prefs.p(a).getString("gemini_key", null));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        open();
        assertEquals("abc-123", field(4).getText().toString());
        button("aistudio").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://aistudio.google.com/apikey", i.getDataString());
    }

    @Test public void writingLanguageIsStored() {
        // Spinner callbacks arrive through the looper, so it must be idled before the stored
        // language can be read.
        all(Spinner.class).get(0).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("English", Prefs.p(a).getString("writing_lang", null));
    }

    @Test public void buttonLookAndAutoSendAreStored() {
        button("\u09b2\u09be\u09b2").performClick();            // the red colour button
        all(SeekBar.class).get(0).setProgress(10);
        all(CheckBox.class).get(0).performClick();              // auto-send
        all(CheckBox.class).get(1).performClick();              // right side, on by default
        assertEquals(0xFFDC2626, Prefs.p(a).getInt("btn_color", 0));
        // Progress 10 is stored as 50, so the slider value is mapped to a size before saving
        // rather than stored raw.
        assertEquals(50, Prefs.p(a).getInt("btn_size", 0));
        assertTrue(Prefs.p(a).getBoolean("auto_send", false));
        // The side option starts on, so one click stores false.
        assertFalse(Prefs.p(a).getBoolean("btn_right", true));
    }

    @Test public void permissionAndSettingsButtons() {
        all(Button.class).get(10).performClick();
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // Both permissions are requested together in one request.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, asked);
        all(Button.class).get(11).performClick();
        Intent ov = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ov.getAction());
        // The overlay settings screen is opened for this app's own package URI.
        assertEquals("package:com.zentator.munajatkotha", ov.getDataString());
        all(Button.class).get(12).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        all(Button.class).get(15).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void floatingButtonNeedsOverlayPermissionThenStartsAndStops() {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Without overlay permission, the start button starts no service and only shows a toast.
        all(Button.class).get(13).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        all(Button.class).get(13).performClick();
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        all(Button.class).get(14).performClick();
        assertEquals(FloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void freeTrialSavesTheUserAndShowsTheRefusal() throws Exception {
        // The fields are saved before the server replies. LicenceStub always refuses and echoes
        // the action and username, and for a trial the username is the mobile number.
        field(0).setText("Rahim"); field(1).setText("01711000000"); field(2).setText("r@x.bd");
        button("\ud83c\udf81").performClick();
        assertEquals("01711000000", Prefs.p(a).getString("mobile", null));
        assertEquals("Rahim", Prefs.p(a).getString("name", null));
        assertEquals("r@x.bd", Prefs.p(a).getString("email", null));
        waitFor(() -> prompt().startsWith("refused"));
        assertEquals("refused start_trial for 01711000000", prompt());
        assertFalse(Prefs.licenceValid(a));
    }

    @Test public void licenceKeyIsSentTrimmedUpperCasedWithTheEmailAsUsername() throws Exception {
        // The key is trimmed and upper-cased ("  abcd-efgh " becomes "ABCD-EFGH"), and the email
        // is sent as the username.
        field(2).setText("r@x.bd"); field(3).setText("  abcd-efgh ");
        button("\ud83d\udd11").performClick();
        waitFor(() -> prompt().startsWith("refused"));
        assertEquals("refused validate_key for r@x.bd (key ABCD-EFGH)", prompt());
    }

    @Test public void noServerShowsTheConnectMessage() throws Exception {
        // With the stub stopped, the request fails to connect, and the prompt switches to the
        // warning-prefixed message.
        licence.stop(0);
        button("\ud83d\udd11").performClick();
        waitFor(() -> prompt().startsWith("\u26a0\ufe0f"));
    }

    @Test public void statusLineFollowsTheStoredExpiryAndDictationStaysLocked() {
        shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Record permission is granted so that only the missing licence can block dictation; the
        // status then shows the same leading symbol as the locked licence prompt.
        button("\ud83c\udf99\ufe0f \u09ac\u09b2\u09c1\u09a8").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.dictStatus.getText().toString().startsWith("\ud83d\udd10"));
        String locked = prompt();
        // Month 0 is January, so this is 31 January 2099. The status line is only refreshed on
        // resume, hence the pause and resume before it is read as dd/MM/yyyy.
        long exp = new java.util.GregorianCalendar(2099, 0, 31).getTimeInMillis();
        Prefs.p(a).edit().putLong("licence_expires_ms", exp).apply();
        ctl.pause().resume();
        assertNotEquals(locked, prompt());
        assertTrue(prompt().contains("31/01/2099"));
    }
}
