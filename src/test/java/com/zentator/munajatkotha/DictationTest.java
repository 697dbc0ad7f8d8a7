/*
 * Tests Dictation's cloud path, its retained segment files, GeminiClient's model fallback and
 * Cleanup against a GeminiStub HTTP server on loopback. Each callback is logged as a tagged string
 * in got, so a test can assert the exact order of calls. Segment files hold UTF-8 text rather than
 * audio. The stub decodes inline data as UTF-8 and echoes it, so each transcript is simply the
 * file's contents. setUp points the app at the stub through a system property and stores a key and
 * an unexpired licence in Prefs before any Dictation is built.
 */
package com.zentator.munajatkotha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import stubs.GeminiStub;

@RunWith(RobolectricTestRunner.class)
public class DictationTest {
    /**
     * Replaced inside geminiFallsBackToTheNextModelAndReportsTheLastError, so tearDown always
     * stops whichever server is current.
     */
    HttpServer gemini;
    Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Holds callbacks in arrival order as "status:", "text:" or "error:" plus the message; a final
     * text gets a trailing "!", for example "text:দ্বিতীয় অংশ!".
     */
    List<String> got = new ArrayList<>();
    Dictation.Cb cb = new Dictation.Cb() {
        public void status(String m) { got.add("status:" + m); }
        public void text(String t, boolean fin) { got.add("text:" + t + (fin ? "!" : "")); }
        public void error(String m) { got.add("error:" + m); }
    };

    @Before public void setUp() throws Exception {
        // Listing gemini-2.5-flash as unavailable makes the stub answer 404 for it, so every cloud
        // call in these tests only succeeds by falling back to a later model.
        gemini = GeminiStub.start(0, "test-key", "gemini-2.5-flash");
        System.setProperty("munajat.gemini_url", GeminiStub.url(gemini));
        // A key plus an expiry one hour ahead give a licence that is still valid while the test
        // runs.
        Prefs.p(ctx).edit().putString("gemini_key", "test-key")
                .putLong("licence_expires_ms", System.currentTimeMillis() + 3600_000).apply();
    }

    @After public void tearDown() { gemini.stop(0); }

    /**
     * Writes into filesDir/retained, the folder that retryRetained and retainedCount read; names
     * follow the seg_<n>_<m>.m4a pattern used throughout.
     */
    File segment(String name, String text) throws Exception {
        File dir = new File(ctx.getFilesDir(), "retained"); dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test public void cloudSegmentsAreTranscribedInOrderAndDeleted() throws Exception {
        Dictation d = new Dictation(ctx, cb);
        File a = segment("seg_1_0.m4a", "প্রথম অংশ"), b = segment("seg_2_1.m4a", "দ্বিতীয় অংশ");
        // Two segments go through process in order, and only the second is flagged as last. Its
        // text arrives final, followed by the closing status, and each file is deleted once its
        // text has been delivered.
        d.stopped = true;
        d.process(a, false); d.process(b, true);
        MainActivityTest.waitFor(() -> got.contains("status:\u2705 \u09a4\u09c8\u09b0\u09bf"));
        assertEquals(Arrays.asList("text:প্রথম অংশ", "text:দ্বিতীয় অংশ!", "status:\u2705 \u09a4\u09c8\u09b0\u09bf"), got);
        assertFalse(a.exists()); assertFalse(b.exists());
    }

    @Test public void tinySegmentIsNotSent() throws Exception {
        Dictation d = new Dictation(ctx, cb);
        // Sets the size limit for finishSegment: a 2000-byte file returns null (too small to
        // send), and 2001 bytes returns the segment itself.
        d.cur = segment("seg_1_0.m4a", "x".repeat(2000));
        assertNull(d.finishSegment());
        d.cur = segment("seg_1_1.m4a", "x".repeat(2001));
        assertEquals(d.cur, d.finishSegment());
    }

    @Test public void retryButtonResendsRetainedRecordingsIntoTheResultBox() throws Exception {
        // The files are written in reverse name order, yet the result must read "এক দুই", so retry
        // sends them in name order, seg_100_0 before seg_200_1.
        segment("seg_200_1.m4a", "দুই"); segment("seg_100_0.m4a", "এক");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(m.retainedTv.getText().toString().contains("2"));
        Button retry = null;
        // Finds the retry button among the root's direct children by the symbol its label starts
        // with.
        for (int i = 0; i < m.root.getChildCount(); i++)
            if (m.root.getChildAt(i) instanceof Button && ((Button) m.root.getChildAt(i)).getText().toString().startsWith("\ud83d\udd01"))
                retry = (Button) m.root.getChildAt(i);
        retry.performClick();
        MainActivityTest.waitFor(() -> m.dictStatus.getText().toString().equals("\u2705 \u09a4\u09c8\u09b0\u09bf"));
        assertEquals("এক দুই", m.result.getText().toString());
        // The count drops from 2 to 0 because each retained file is deleted after it is
        // transcribed.
        assertTrue(m.retainedTv.getText().toString().contains("0"));
    }

    @Test public void retrySkipsQueuedAndRecordingSegments() throws Exception {
        Dictation d = new Dictation(ctx, cb);
        CountDownLatch hold = new CountDownLatch(1);
        // A task blocked on the latch is submitted first, so the seg_1_0 job that process queues
        // cannot run until hold is released.
        d.pool.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        d.process(segment("seg_1_0.m4a", "এক"), false);
        // cur and rec imitate a segment still being recorded. retryRetained must skip it, and must
        // also skip the queued seg_1_0, sending only seg_0_0.
        d.cur = segment("seg_2_1.m4a", "দুই"); d.rec = new MediaRecorder();
        segment("seg_0_0.m4a", "শূন্য");
        d.retryRetained();
        hold.countDown();
        MainActivityTest.waitFor(() -> got.contains("status:\u2705 \u09a4\u09c8\u09b0\u09bf"));
        // The first callback is left out. After it come the queued job's text, then seg_0_0 as the
        // final text, then the closing status: the skipped segments are never sent twice.
        assertEquals(Arrays.asList("text:এক", "text:শূন্য!", "status:\u2705 \u09a4\u09c8\u09b0\u09bf"), got.subList(1, got.size()));
    }

    @Test public void failingSegmentStaysRetainedAndReportsTheError() throws Exception {
        // With the wrong key, the stub answers 404 for the unavailable model and 400 for the
        // others. The reported error carries the 400, so a failed segment reports the last error
        // seen.
        Prefs.p(ctx).edit().putString("gemini_key", "wrong-key").apply();
        File a = segment("seg_1_0.m4a", "এক");
        Dictation d = new Dictation(ctx, cb);
        d.retryRetained();
        MainActivityTest.waitFor(() -> got.size() >= 3);
        assertTrue(got.get(1), got.get(1).startsWith("error:") && got.get(1).contains("Gemini HTTP 400"));
        assertTrue(a.exists());
        // A segment that failed stays on disk and still counts as retained.
        assertEquals(1, d.retainedCount());
    }

    @Test public void geminiFallsBackToTheNextModelAndReportsTheLastError() throws Exception {
        // The stub answers with the trimmed part after "Raw transcript:", so a successful clean
        // call returns its input unchanged even after falling back past gemini-2.5-flash.
        assertEquals("আমি আসছি", GeminiClient.cleanText("test-key", "আমি আসছি", "বাংলা"));
        gemini.stop(0);
        gemini = GeminiStub.start(0, "test-key", "gemini-2.5-flash", "gemini-2.0-flash", "gemini-1.5-flash");
        System.setProperty("munajat.gemini_url", GeminiStub.url(gemini));
        // Every model now answers 404. The message must name gemini-1.5-flash, showing that
        // GeminiClient tries that model last and rethrows the final failure.
        try { GeminiClient.cleanText("test-key", "x", "English"); fail(); }
        catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Gemini HTTP 404: ") && e.getMessage().contains("gemini-1.5-flash is not found"));
        }
    }

    @Test public void phoneRecognizerPreviewsCleansAndReportsErrors() {
        // An empty key makes start report an error straight away instead of recording.
        Prefs.p(ctx).edit().putString("gemini_key", "").apply();
        Dictation d = new Dictation(ctx, cb);
        d.start();
        assertTrue(got.get(0).startsWith("error:\u26a0\ufe0f Gemini"));
        // Registers a component for the RecognitionService interface so the on-device recognizer
        // is found; after that, start records with it instead of failing.
        ComponentName svc = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(svc);
        shadowOf(ctx.getPackageManager()).addIntentFilterForService(svc, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        got.clear();
        d.start();
        assertTrue(d.isRecording());
        ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("bn-BD", sr.getLastRecognizerIntent().getStringExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE));
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("আমি")));
        // A partial result appears only as a status preview, "…আমি", never as text.
        sr.triggerOnPartialResults(partial);
        Bundle done = new Bundle();
        done.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("উম আমি ভালো আছি")));
        // The final result passes through Cleanup: the filler "উম" is dropped, "।" is added, it is
        // delivered as final, and recording stops.
        sr.triggerOnResults(done);
        assertFalse(d.isRecording());
        d.start();
        // ERROR_NO_MATCH is 7 in the platform's constants, and the reported error includes that
        // code in parentheses.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("status:…আমি", got.get(1));
        assertEquals("text:আমি ভালো আছি।!", got.get(2));
        assertTrue(got.get(4), got.get(4).contains("(\u0995\u09cb\u09a1 7)"));
    }

    @Test public void cleanupDropsFillersTidiesPunctuationAndEndsTheSentence() {
        // Cleanup trims, collapses runs of spaces, drops repeated fillers, removes the space
        // before punctuation, merges duplicate commas and ends an unterminated sentence. "ok."
        // already ends, so it is left alone; null and blank input give "".
        assertEquals("আমি ভালো আছি।", Cleanup.clean("  উম উম আমি   ভালো আছি "));
        assertEquals("hi, there?", Cleanup.clean("uh hi , , there ?"));
        assertEquals("ok.", Cleanup.clean("ok."));
        assertEquals("", Cleanup.clean(null));
        assertEquals("", Cleanup.clean("   "));
    }
}
