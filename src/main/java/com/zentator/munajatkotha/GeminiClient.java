/*
 * Calls the Gemini generateContent REST endpoint. transcribe sends an audio file as base64 inline
 * data together with the dictation prompt. cleanText sends a raw transcript appended to the same
 * prompt. Both go through post, which tries a fixed list of models in order, returns the first
 * candidate's first text part and moves to the next model on any error, throwing the last one if
 * all fail.
 */
package com.zentator.munajatkotha;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeminiClient {

    static String post(String key, JSONObject body) throws Exception {
        // মডেলগুলো ক্রমে চেষ্টা করা হয়; একটা ব্যর্থ হলে পরেরটা
        String[] models = {"gemini-2.5-flash", "gemini-2.0-flash", "gemini-1.5-flash"};
        Exception last = null;
        for (String m : models) {
            try {
                URL u = new URL(System.getProperty("munajat.gemini_url", "https://generativelanguage.googleapis.com/v1beta/models/")
                    + m + ":generateContent?key=" + URLEncoder.encode(key, "UTF-8"));
                HttpURLConnection c = (HttpURLConnection) u.openConnection();
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // These limits apply to each model attempt, so a full failure can take up to three
                // rounds of them.
                c.setConnectTimeout(20000); c.setReadTimeout(90000);
                try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                int code = c.getResponseCode();
                // The error stream is read for codes 400 and above so the server's message can go
                // into the exception.
                String resp;
                try (InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                    resp = new String(readAll(is), StandardCharsets.UTF_8);
                } finally { c.disconnect(); }
                // Only the first 300 characters of the error body are kept in the message.
                if (code >= 400) throw new IOException("Gemini HTTP " + code + ": " + resp.substring(0, Math.min(300, resp.length())));
                JSONObject j = new JSONObject(resp);
                // A missing field throws a JSON exception, which is caught below, so the next
                // model is tried.
                return j.getJSONArray("candidates").getJSONObject(0)
                        .getJSONObject("content").getJSONArray("parts")
                        .getJSONObject(0).getString("text").trim();
            } catch (Exception e) { last = e; }
        }
        // The list is non-empty and each iteration either returns or sets last, so last is
        // non-null here.
        throw last;
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = is.read(buf)) > 0) b.write(buf, 0, n);
        return b.toByteArray();
    }

    // ── ক্লাউডে শোনা (অডিও → লেখা) ──
    public static String transcribe(String key, File audio, String target) throws Exception {
        byte[] raw = Files.readAllBytes(audio.toPath());
        // NO_WRAP keeps the base64 on one line for the JSON string.
        String b64 = Base64.encodeToString(raw, Base64.NO_WRAP);
        JSONObject body = new JSONObject()
            .put("contents", new JSONArray().put(
                new JSONObject().put("parts", new JSONArray()
                    .put(new JSONObject().put("text", Cleanup.prompt(target)))
                    .put(new JSONObject().put("inline_data", new JSONObject()
                        .put("mime_type", "audio/mp4").put("data", b64))))));
        return post(key, body);
    }

    // ── শব্দ-ধরা ফলাফল সাফ করুন (অন্য ইঞ্জিনে শোনা লেখা) ──
    public static String cleanText(String key, String raw, String target) throws Exception {
        JSONObject body = new JSONObject()
            .put("contents", new JSONArray().put(
                new JSONObject().put("parts", new JSONArray()
                    .put(new JSONObject().put("text", Cleanup.prompt(target) + "\n\nRaw transcript:\n" + raw)))));
        return post(key, body);
    }
}
