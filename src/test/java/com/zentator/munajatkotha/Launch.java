/*
 * Runs MainActivity against loopback licence and Gemini stubs and dumps its view tree to standard
 * output. The dump is depth-first: containers are entered, and each leaf prints one line in a
 * format chosen by its widget type.
 */
package com.zentator.munajatkotha;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.GeminiStub;
import stubs.LicenceStub;

/**
 * The start command: `mvn -q test -Dtest=Launch`. Starts the licence and Gemini stand-ins on
 * loopback, points the app at them, launches MainActivity from the manifest through Robolectric
 * (create, start, resume) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        // Port 0 lets the OS pick a free port; url() reads back the bound port. This Gemini stub
        // lists no unavailable models.
        HttpServer licence = LicenceStub.start(0), gemini = GeminiStub.start(0, "test-key");
        System.setProperty("munajat.licence_url", LicenceStub.url(licence));
        // Both properties are set before the activity is built, so any lookup during create, start
        // or resume already sees the stub addresses.
        System.setProperty("munajat.gemini_url", GeminiStub.url(gemini));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(a.getWindow().getDecorView().findViewById(android.R.id.content));
        licence.stop(0); gemini.stop(0);
    }

    static void print(View v) {
        // A Spinner is a ViewGroup but is treated as a leaf, so its selected item prints instead
        // of its item views. CheckBox is tested before Button because it is a Button subclass, and
        // EditText and Button both come before TextView for the same reason.
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        } else if (v instanceof CheckBox) {
            System.out.println((((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) v).getText());
        } else if (v instanceof EditText) {
            EditText e = (EditText) v;
            // An empty field prints its hint in parentheses, for example "(hint)".
            System.out.println("[field] " + (e.getText().length() > 0 ? e.getText() : "(" + e.getHint() + ")"));
        } else if (v instanceof android.widget.Button) {
            System.out.println("[button] " + ((TextView) v).getText());
        } else if (v instanceof TextView) {
            System.out.println(((TextView) v).getText());
        } else if (v instanceof Spinner) {
            System.out.println("[choice] " + ((Spinner) v).getSelectedItem());
        } else if (v instanceof SeekBar) {
            // A slider prints as progress/max. A view that matches none of these branches prints
            // nothing.
            System.out.println("[slider] " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax());
        }
    }
}
