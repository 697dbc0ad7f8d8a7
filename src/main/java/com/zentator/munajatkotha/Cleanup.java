/*
 * Builds the instruction text sent with audio or raw transcripts to Gemini, and offers an offline
 * pass that strips filler words, tidies spacing before punctuation and ends the text with a
 * sentence mark.
 */
package com.zentator.munajatkotha;

public class Cleanup {

    // Gemini-র জন্য নির্দেশনা; target হলো যে ভাষায় চূড়ান্ত লেখা চাই
    public static String prompt(String target) {
        return "You are a dictation engine. Transcribe the speech "
            +"(mostly Bangla, possibly mixed Bangla/English) and write "
            +"the final text in " + target + ". "
            +"Rules: add correct punctuation yourself (dari/comma/question mark); "
            +"remove filler words and hesitations; "
            +"if the speaker corrects themselves mid-sentence keep ONLY the final corrected version; "
            +"keep names, numbers and meaning exact; do not add explanations, quotes or extra words. "
            +"Output ONLY the final written text.";
    }

    // ফোনের বিল্ট-ইন ভয়েসের লেখা থেকে ফিলার শব্দ বাদ দিয়ে দাঁড়ি/কমা ঠিক করা (অফলাইন)
    public static String clean(String text) {
        if (text == null) return "";
        // Collapsing whitespace to single spaces lets the filler pattern rely on one separator
        // between words.
        String t = text.trim().replaceAll("\\s+", " ");
        for (int i = 0; i < 3; i++)   // repeat → "উম উম" one pass এ পুরো যায় না, তাই 3 pass
            t = t.replaceAll("(?i)(^|\\s)(উম+|আম+|মানে|ইয়ে|এই যে|আসলে আসলে|um+|uh+|erm+)(\\s|,|$)", " ");
        // Example: "hi , , there" becomes "hi,, there", then "hi , there", then "hi, there".
        t = t.trim().replaceAll("\\s+([,।.!?])", "$1").replaceAll(",+", " ,").replace(" ,", ",");
        // Empty text stays empty, so null or blank input returns "".
        if (!t.isEmpty() && !t.matches(".*[।.!?]$")) t += "।";
        return t.trim();
    }
}
