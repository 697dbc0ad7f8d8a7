/*
 * Tests the accessibility service's text insertion and auto-send, the floating button service and
 * the voice keyboard, all under Robolectric shadows. Node trees are built by hand from
 * AccessibilityNodeInfo, and the actions performed on them are read back from their shadows.
 * Dictation output is injected by calling dict.cb directly, so no audio or network is involved.
 * The voice keyboard gets an input connection that records committed text and editor actions.
 */
package com.zentator.munajatkotha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    Context ctx = RuntimeEnvironment.getApplication();

    /**
     * KothaAccessibility.instance is static; floatingButtonFollowsPrefsTogglesTypesAndDrags sets
     * it, and without this reset later tests would see that service.
     */
    @After public void tearDown() { KothaAccessibility.instance = null; }

    /**
     * Stores a key and an unexpired licence, which the record buttons need before they start.
     */
    void licensedWithKey() {
        Prefs.p(ctx).edit().putString("gemini_key", "k")
                .putLong("licence_expires_ms", System.currentTimeMillis() + 3600_000).apply();
    }

    static AccessibilityNodeInfo node(String text, boolean editable, boolean clickable) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        // Editable nodes are also marked focused, so insert can find its target among the
        // children.
        n.setText(text); n.setEditable(editable); n.setFocused(editable); n.setClickable(clickable);
        return n;
    }

    static ShadowAccessibilityNodeInfo shadow(AccessibilityNodeInfo n) { return Shadow.extract(n); }

    static String setText(AccessibilityNodeInfo n) {
        // Reads the text argument of the first action performed on the node, which is expected to
        // be the set-text call.
        Bundle args = shadow(n).getPerformedActionsWithArgs().get(0).second;
        return args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
    }

    String clip() {
        return ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    KothaAccessibility accessibility(AccessibilityNodeInfo... children) {
        KothaAccessibility a = Robolectric.buildService(KothaAccessibility.class).create().get();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (AccessibilityNodeInfo c : children) shadow(root).addChild(c);
        // The root is sealed before it becomes the active window's root, as a node handed out by
        // the system would be.
        root.setSealed(true);
        shadowOf(a).setRootInActiveWindow(root);
        return a;
    }

    @Test public void accessibilityInsertAppendsOrPastesAndNeedsAField() {
        AccessibilityNodeInfo field = node("আমি", true, false);
        // The first, non-editable child is skipped. The field's existing text is kept and the new
        // text appended after a space: "আমি" plus "ভালো" gives "আমি ভালো".
        assertTrue(accessibility(node("x", false, false), field).insert("ভালো"));
        assertEquals("আমি ভালো", setText(field));

        // When a field's text equals its hint, it counts as empty, so the hint is replaced, not
        // appended to.
        AccessibilityNodeInfo hinted = node("নাম", true, false); hinted.setHintText("নাম");
        accessibility(hinted).insert("রহিম");
        assertEquals("রহিম", setText(hinted));

        AccessibilityNodeInfo stubborn = node("", true, false);
        // The listener makes set-text fail while other actions succeed. insert then copies the
        // text to the clipboard and pastes, so paste is the second performed action, and insert
        // still returns true.
        shadow(stubborn).setOnPerformActionListener((action, args) -> action != AccessibilityNodeInfo.ACTION_SET_TEXT);
        assertTrue(accessibility(stubborn).insert("পেস্ট"));
        assertEquals(AccessibilityNodeInfo.ACTION_PASTE, (int) shadow(stubborn).getPerformedActions().get(1));
        assertEquals("পেস্ট", clip());

        // With no editable node, insert returns false.
        assertFalse(accessibility(node("x", false, true)).insert("y"));
    }

    @Test public void autoSendClicksASendButtonOnly() {
        // The send control is matched by its content description even with no text, and the
        // clickable "Cancel" is passed over.
        AccessibilityNodeInfo send = node("", false, true); send.setContentDescription("Send message");
        assertTrue(accessibility(node("Cancel", false, true), send).autoSend());
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) shadow(send).getPerformedActions().get(0));
        assertTrue(accessibility(node("পাঠাও", false, true)).autoSend());
        // A send-like label on a node that is not clickable is not used, and "Cancel" is not a
        // send button, so nothing is clicked.
        assertFalse(accessibility(node("পাঠান", false, false), node("Cancel", false, true)).autoSend());
    }

    @Test public void floatingButtonFollowsPrefsTogglesTypesAndDrags() {
        licensedWithKey();
        // The prefs are written before create, and the assertions show they are applied on create:
        // 50 dp becomes pixels through density, and the left side gives x = 16.
        Prefs.p(ctx).edit().putInt("btn_size", 50).putInt("btn_color", 0xFFDC2626).putBoolean("btn_right", false)
                .putBoolean("auto_send", true).apply();
        ServiceController<FloatingService> c = Robolectric.buildService(FloatingService.class).create();
        FloatingService s = c.get();
        ShadowWindowManagerImpl wm = Shadow.extract(s.wm);
        assertTrue(wm.getViews().contains(s.btn));
        assertEquals((int) (50 * ctx.getResources().getDisplayMetrics().density), s.lp.width);
        assertEquals(16, s.lp.x);
        assertEquals(0xFFDC2626, ((GradientDrawable) s.btn.getBackground()).getColor().getDefaultColor());

        s.btn.performClick();
        assertTrue(s.dict.isRecording()); assertEquals("⏹️", s.btn.getText().toString());
        s.btn.performClick();
        assertFalse(s.dict.isRecording()); assertEquals("🎙️", s.btn.getText().toString());

        // With no accessibility instance, text is copied to the clipboard and a toast is shown
        // instead of being inserted.
        s.dict.cb.text("কপি", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("কপি", clip());
        assertNotNull(ShadowToast.getTextOfLatestToast());

        AccessibilityNodeInfo field = node("", true, false), send = node("Send", false, true);
        KothaAccessibility.instance = accessibility(field, send);
        // With an instance, a final text is set into the focused field. auto_send then clicks Send
        // after a delay: nothing has happened at 500 ms, and the click has happened by 600 ms.
        s.dict.cb.text("বসাও", true);
        assertEquals("বসাও", setText(field));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadow(send).getPerformedActions().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) shadow(send).getPerformedActions().get(0));

        // A long press retries retained recordings; with none present it only shows the toast
        // asserted below.
        s.btn.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("রাখা রেকর্ডিং নেই", ShadowToast.getTextOfLatestToast());

        // A 30 by 40 drag moves the button by the same amount: x goes from 16 to 46 and y lands on
        // 460. Releasing after a drag does not count as a click, so recording stays off.
        s.btn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        s.btn.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 140, 0));
        s.btn.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 130, 140, 0));
        assertEquals(46, s.lp.x); assertEquals(460, s.lp.y);
        assertFalse(s.dict.isRecording());

        // Recording is started before destroy to check that destroy removes the button, stops
        // recording and shuts down the worker pool.
        s.btn.performClick();
        c.destroy();
        assertFalse(wm.getViews().contains(s.btn));
        assertFalse(s.dict.isRecording()); assertTrue(s.dict.pool.isShutdown());
    }

    @Test public void voiceKeyboardKeysMicAndAutoSend() throws Exception {
        KothaIme ime = Robolectric.buildService(KothaIme.class).create().get();
        ViewGroup root = (ViewGroup) ime.onCreateInputView();
        StringBuilder typed = new StringBuilder(); List<Integer> actions = new ArrayList<>();
        // A wrapper with no target that only records what it receives; deleting b characters cuts
        // them from the end of typed.
        InputConnection ic = new InputConnectionWrapper(null, false) {
            @Override public boolean commitText(CharSequence t, int p) { typed.append(t); return true; }
            @Override public boolean deleteSurroundingText(int b, int a) { typed.setLength(typed.length() - b); return true; }
            @Override public boolean performEditorAction(int a) { actions.add(a); return true; }
        };
        // The send action in imeOptions is what the enter key should perform. Both objects are
        // written into InputMethodService's private fields so the keyboard uses them as its
        // current connection and editor.
        EditorInfo ei = new EditorInfo(); ei.imeOptions = EditorInfo.IME_ACTION_SEND;
        set(ime, "mStartedInputConnection", ic); set(ime, "mInputEditorInfo", ei);

        ViewGroup row = (ViewGroup) root.getChildAt(2);
        // Space then delete cancel each other out, leaving only the comma and the dari.
        for (int i = 0; i < 4; i++) row.getChildAt(i).performClick();   // comma, dari, space, delete
        assertEquals(",।", typed.toString());
        row.getChildAt(4).performClick();                               // enter
        assertEquals(List.of(EditorInfo.IME_ACTION_SEND), actions);
        row.getChildAt(5).performClick();                               // switch keyboard

        Prefs.p(ctx).edit().putBoolean("auto_send", true).apply();
        // A final text is committed with a trailing space, and auto_send performs the editor
        // action a second time.
        ime.dict.cb.text("আমি", true);
        assertEquals(",।আমি ", typed.toString());
        assertEquals(2, actions.size());

        licensedWithKey();
        ime.mic.performClick();
        assertTrue(ime.dict.isRecording()); assertEquals("⏹️ থামুন", ime.mic.getText().toString());
        ime.mic.performClick();
        assertFalse(ime.dict.isRecording());
    }

    static void set(Object o, String name, Object v) throws Exception {
        // getDeclaredField is called on InputMethodService itself, because it does not see fields
        // declared in a superclass.
        Field f = android.inputmethodservice.InputMethodService.class.getDeclaredField(name);
        f.setAccessible(true); f.set(o, v);
    }
}
