/*
 * Input method whose keyboard is one dictation button above a row of punctuation and editing keys.
 * Dictated text comes back through callbacks and is committed to the current input connection,
 * while the status line and button label are updated to match.
 */
package com.zentator.munajatkotha;

import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KothaIme extends InputMethodService {
  Dictation dict; Button mic; TextView status;
  @Override public View onCreateInputView(){
    LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF17112B); root.setPadding(24,20,24,24);
    status=new TextView(this); status.setText("🎙️ Munajat Kotha — মাইকে চাপ দিয়ে বলুন"); status.setTextColor(0xFFFFFFFF); status.setTextSize(17); root.addView(status);
    mic=new Button(this); mic.setText("🎙️ বলুন"); mic.setTextSize(22); mic.setBackgroundColor(0xFF7C3AED); mic.setTextColor(0xFFFFFFFF); LinearLayout.LayoutParams mlp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,170); mlp.topMargin=16; mic.setLayoutParams(mlp); root.addView(mic);
    // Each key pairs a label with an action: DEL removes one character before the cursor, ENTER
    // runs the editor's default action, SWITCH returns to the previous keyboard, and any other
    // value is committed as literal text.
    LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); String[][] keys={{",",","},{"।","।"},{"স্পেস"," "},{"⌫","DEL"},{"⏎","ENTER"},{"🌐 কিবোর্ড","SWITCH"}}; for(String[] k:keys){ Button b=new Button(this); b.setText(k[0]); b.setTextSize(16); b.setLayoutParams(new LinearLayout.LayoutParams(0,130,1)); b.setOnClickListener(v->{InputConnection ic=getCurrentInputConnection(); if(ic==null) return; if(k[1].equals("DEL")) ic.deleteSurroundingText(1,0); else if(k[1].equals("ENTER")) sendDefaultEditorAction(true); else if(k[1].equals("SWITCH")) switchToPreviousInputMethod(); else ic.commitText(k[1],1);}); row.addView(b);} root.addView(row);
    // Every dictated piece is committed with a trailing space. Only a final result resets the mic
    // label and, when the auto_send preference is on, triggers the editor action. The button label
    // is picked from the state before toggling, so it shows the next state.
    dict=new Dictation(this,new Dictation.Cb(){ public void text(String s,boolean fin){ InputConnection ic=getCurrentInputConnection(); if(ic!=null) ic.commitText(s+" ",1); status.setText("✅ "+s); if(fin){mic.setText("🎙️ বলুন"); if(Prefs.p(KothaIme.this).getBoolean("auto_send",false)) sendDefaultEditorAction(true);} } public void status(String s){status.setText(s);} public void error(String s){status.setText(s); mic.setText("🎙️ বলুন");}}); mic.setOnClickListener(v->{mic.setText(dict.isRecording()?"🎙️ বলুন":"⏹️ থামুন"); dict.toggle();}); return root; }
  /**
   * The dictation object exists only after the input view has been created, hence the null check.
   */
  @Override public void onDestroy(){ if(dict!=null) dict.release(); super.onDestroy(); }
}
