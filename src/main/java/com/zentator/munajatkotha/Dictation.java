/*
 * Runs one dictation session in one of two modes chosen at start. With a stored Gemini key, it
 * records the mic into roughly ten-second AAC files and queues each on a single background thread
 * for cloud transcription, reporting text per segment. Without a key, it uses the phone's speech
 * recognizer with live previews and the offline cleanup. Status, text and errors reach the caller
 * through Cb. Files that fail to transcribe stay on disk for a later retry.
 */
package com.zentator.munajatkotha;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

// ডিকটেশন: Gemini কি থাকলে segment-ভিত্তিক রেকর্ডিং + ক্লাউড STT, না থাকলে ফোনের নিজস্ব SpeechRecognizer
public class Dictation {

    // ── callbacks ──
    public interface Cb {
        void status(String msg);
        /**
         * In cloud mode whole is one segment's text; in recognizer mode it is the cleaned full
         * result. isFinal marks the session's last result.
         */
        void text(String whole, boolean isFinal);
        void error(String msg);
    }

    final Context ctx;
    final Cb cb;
    final Handler main = new Handler(Looper.getMainLooper());

    /**
     * True while either mode is listening; the floating button reads it through isRecording.
     */
    boolean recording = false;
    MediaRecorder rec;
    File cur;
    /**
     * Goes into each file name after the timestamp and is reset on every start.
     */
    int seg = 0;
    /**
     * A single thread transcribes segments one at a time in submission order, so text callbacks
     * follow recording order.
     */
    final ExecutorService pool = Executors.newSingleThreadExecutor();
    final List<File> retained = new ArrayList<>();
    /**
     * Files handed to the worker and not yet done, so retryRetained does not send them again.
     */
    final Set<File> queued = ConcurrentHashMap.newKeySet();
    /**
     * Incremented on the main thread in process and decremented on the worker when a segment is
     * done, whether it succeeded or failed.
     */
    final AtomicInteger pending = new AtomicInteger();            // কতটা segment এখনো প্রক্রিয়া চলছে
    /**
     * Tells the worker that no more segments will be queued, so the ready status can be shown once
     * pending reaches zero.
     */
    boolean stopped = false;

    String key() { return Prefs.p(ctx).getString("gemini_key", "").trim(); }
    String lang() { return Prefs.p(ctx).getString("writing_lang", "বাংলা"); }

    public Dictation(Context c, Cb callback) { ctx = c; cb = callback; }

    public boolean isRecording() { return recording; }

    public void toggle() { if (recording) stop(); else start(); }

    public void start() {
        if (!Prefs.licenceValid(ctx)) {
            cb.error("🔐 আগে Munajat Kotha অ্যাপে ট্রায়াল/লাইসেন্স চালু করুন");
            return;
        }
        // The recognizer path leaves recording, stopped and seg to startRecognizer and its
        // listener.
        if (key().isEmpty()) { startRecognizer(); return; }   // ফোনের নিজস্ব STT (বিনামূল্যে)
        recording = true;
        stopped = false;
        seg = 0;
        cb.status("🔴 শুনছি… থামাতে আবার চাপুন");
        startSegment();
    }

    // ── প্রতি ১০ সেকেন্ডে একটা নতুন segment ফাইলে রেকর্ড করে ──
    void startSegment() {
        try {
            File dir = new File(ctx.getFilesDir(), "retained"); dir.mkdirs();
            cur = new File(dir, "seg_" + System.currentTimeMillis() + "_" + (seg++) + ".m4a");
            rec = new MediaRecorder();
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setAudioSamplingRate(16000);
            rec.setAudioEncodingBitRate(64000);
            rec.setOutputFile(cur.getAbsolutePath());
            rec.prepare(); rec.start();
            // Each segment schedules its own rollover on the main thread, forming a chain that
            // ends when recording is cleared.
            main.postDelayed(this::rollSegment, 10000);
        } catch (Exception e) {
            // No rollover has been posted at this point, so the chain ends and the session stops.
            recording = false;
            if (rec != null) { rec.release(); rec = null; }
            cb.error("🎙️ মাইক চালু হয়নি: " + e.getMessage());
        }
    }

    void rollSegment() {
        // stop may already have run after this was posted; the check makes the stale callback do
        // nothing.
        if (!recording) return;
        File done = finishSegment();
        if (done != null) process(done, false);
        if (recording) startSegment();
    }

    /**
     * Files of 2000 bytes or less return null and are not sent. rec is nulled so stop can tell
     * recording mode from recognizer mode.
     */
    File finishSegment() {
        try { if (rec != null) { try { rec.stop(); } finally { rec.release(); rec = null; } } }
        catch (Exception ignored) {}
        // খুব ছোট ফাইল (প্রায় ফাঁকা) বাদ
        return (cur != null && cur.length() > 2000) ? cur : null;
    }

    public void stop() {
        // ফোনের নিজস্ব STT চলছিল → সেটাকে থামাও (onResults নিজেই সামলাবে)
        if (sr != null && rec == null) { sr.stopListening(); return; }
        // Clearing recording first makes any rollover that is already posted return without
        // starting another segment.
        recording = false;
        stopped = true;
        cb.status("⏳ লেখা তৈরি হচ্ছে…");
        File last = finishSegment();
        // Only this call passes isLast as true, so only the final segment can be reported as
        // final.
        if (last != null) process(last, true);
        else if (pending.get() == 0) cb.status("কিছু শোনা যায়নি");
    }

    void process(File audio, boolean isLast) {
        pending.incrementAndGet();
        queued.add(audio);
        pool.execute(() -> {
            try {
                String t = GeminiClient.transcribe(key(), audio, lang());
                if (t == null || t.isEmpty()) throw new Exception("খালি ফলাফল");
                // The file is deleted only after a non-empty transcript, so failed segments stay
                // in the retained directory.
                audio.delete();
                // The last segment runs after all earlier ones on the single thread, so pending is
                // 1 or already 0 when this lambda runs. Either way isFinal is true.
                main.post(() -> cb.text(t, isLast && (pending.get() <= 1)));
            } catch (Exception e) {
                // ব্যর্থ segment ফোনেই রাখা থাকে, পরে retryRetained দিয়ে আবার চেষ্টা করা যায়
                retained.add(audio);
                main.post(() -> cb.error("⚠️ লেখা তৈরি হয়নি (" + e.getMessage() + ") — রেকর্ডিং রাখা আছে, অ্যাপে গিয়ে আবার চেষ্টা করুন"));
            } finally {
                // Once stopped, the worker that brings pending to zero posts the ready status.
                // This also happens after an error posted just before it.
                queued.remove(audio);
                int left = pending.decrementAndGet();
                if (stopped && left == 0) main.post(() -> cb.status("✅ তৈরি"));
            }
        });
    }

    // ── Retained Recording: জমে থাকা রেকর্ডিং আবার প্রসেস করুন ──
    public void retryRetained() {
        // Lists every .m4a left in the retained directory, including files from earlier sessions,
        // except those still queued and the segment being recorded.
        File[] files = new File(ctx.getFilesDir(), "retained").listFiles((d, n) -> n.endsWith(".m4a")
                && !queued.contains(new File(d, n)) && !(rec != null && new File(d, n).equals(cur)));
        if (files == null || files.length == 0) { cb.status("রাখা রেকর্ডিং নেই"); return; }
        // Names begin with a millisecond timestamp, so sorting by path replays the files in
        // recording order.
        Arrays.sort(files);
        // Setting stopped makes the ready status appear when the last retry finishes. Only the
        // last file is sent with isLast.
        stopped = true;
        cb.status("⏳ রাখা রেকর্ডিং থেকে লেখা তৈরি হচ্ছে…");
        for (int i = 0; i < files.length; i++) process(files[i], i == files.length - 1);
    }

    /**
     * Ends a running session and frees the recognizer and the worker thread when the owner is
     * destroyed. Segments already queued are still transcribed.
     */
    public void release() {
        if (recording) stop();
        if (sr != null) { sr.destroy(); sr = null; }
        pool.shutdown();
    }

    public int retainedCount() {
        File[] f = new File(ctx.getFilesDir(), "retained").listFiles((d, n) -> n.endsWith(".m4a"));
        return f == null ? 0 : f.length;
    }

    /**
     * Non-null once recognizer mode has started; stop checks it together with a null rec to choose
     * which mode to halt.
     */
    SpeechRecognizer sr;

    // ── Gemini কি না থাকলে ফোনের বিল্ট-ইন SpeechRecognizer (bn-BD) ──
    void startRecognizer() {
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            cb.error("⚠️ Gemini কি বসান (অ্যাপের সেটিংসে) — ফোনের ভয়েস সার্ভিস পাওয়া যাচ্ছে না");
            return;
        }
        recording = true;
        cb.status("🔴 শুনছি (ফোনের ভয়েস)…");
        if (sr != null) sr.destroy();
        sr = SpeechRecognizer.createSpeechRecognizer(ctx);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The recognizer language is fixed here and does not follow the writing_lang preference.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "bn-BD");
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

        sr.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle p) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float rms) {}
            @Override public void onBufferReceived(byte[] b) {}
            @Override public void onEndOfSpeech() {}

            @Override public void onPartialResults(Bundle results) {
                ArrayList<String> m = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (m != null && !m.isEmpty()) cb.status("…" + m.get(0));   // live preview
            }

            @Override public void onResults(Bundle results) {
                // stop in this mode only asks the recognizer to finish, so recording is cleared
                // here when results arrive.
                recording = false;
                ArrayList<String> m = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (m != null && !m.isEmpty()) {
                    // বিল্ট-ইন engine-এর লেখায় নিজস্ব অফলাইন clean() পাস
                    cb.text(Cleanup.clean(m.get(0)), true);   // isFinal=true — এখানে segment নেই
                } else cb.error("কিছু শোনা যায়নি");
            }

            @Override public void onError(int error) {
                recording = false;
                cb.error("⚠️ শোনা যায়নি (কোড " + error + ") — আবার চেষ্টা করুন");
            }

            @Override public void onEvent(int eventType, Bundle params) {}
        });

        sr.startListening(intent);
    }
}
