/*
 * Writes text into whichever editable field has focus and can press a Send control in the
 * foreground window. The connected service publishes itself in a static field so other code can
 * call it. Both insert and autoSend walk the active window's node tree and return false when there
 * is no window or no match.
 */
package com.zentator.munajatkotha;

import android.accessibilityservice.AccessibilityService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

/** Inserts dictated text into the focused editable field and can click a Send button for Auto Send. */
public class KothaAccessibility extends AccessibilityService {
  public static KothaAccessibility instance;

  @Override protected void onServiceConnected(){ instance=this; }
  /**
   * Clears the static reference only while it still points to this object, so a newer connected
   * instance is not wiped out.
   */
  @Override public void onDestroy(){ if(instance==this) instance=null; super.onDestroy(); }
  @Override public void onAccessibilityEvent(AccessibilityEvent event){ }
  @Override public void onInterrupt(){ }

  /**
   * Prefers the node holding input focus; if there is none or it is not editable, a depth-first
   * search returns the first node that is both editable and focused.
   */
  AccessibilityNodeInfo focused(){
    AccessibilityNodeInfo root=getRootInActiveWindow(); if(root==null) return null;
    AccessibilityNodeInfo f=root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
    if(f!=null && f.isEditable()) return f;
    return findEditable(root);
  }
  AccessibilityNodeInfo findEditable(AccessibilityNodeInfo n){
    if(n==null) return null;
    if(n.isEditable() && n.isFocused()) return n;
    for(int i=0;i<n.getChildCount();i++){ AccessibilityNodeInfo r=findEditable(n.getChild(i)); if(r!=null) return r; }
    return null;
  }

  public boolean insert(String text){
      AccessibilityNodeInfo t=focused(); if(t==null) return false;
      CharSequence cs=t.getText(); String cur=cs==null?"":cs.toString();
      // A field whose reported text equals its hint is treated as empty, so the hint is not kept
      // as content.
      CharSequence hint=t.getHintText(); if(hint!=null && cur.equals(hint.toString())) cur="";
      // Adds a separator only when needed: "hello" plus "world" becomes "hello world", while
      // "hello " plus "world" stays "hello world".
      if(!cur.isEmpty() && !cur.endsWith(" ") && !cur.endsWith("\n")) text=" "+text;
      Bundle b=new Bundle(); b.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,cur+text);
      // SET_TEXT replaces the whole field with old text plus new text; if the field refuses, the
      // new text alone, with any leading space, is pasted from the clipboard instead.
      if(t.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT,b)) return true;
      ClipboardManager cm=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE); cm.setPrimaryClip(ClipData.newPlainText("Munajat Kotha",text));
      return t.performAction(AccessibilityNodeInfo.ACTION_PASTE);
  }

  /** Optional Auto Send: finds a Send button in the active window and clicks it. */
  public boolean autoSend(){
    AccessibilityNodeInfo root=getRootInActiveWindow(); if(root==null) return false;
    return clickSend(root);
  }
  boolean clickSend(AccessibilityNodeInfo n){
    if(n==null) return false;
    CharSequence d=n.getContentDescription(); CharSequence txt=n.getText();
    String all=((d==null?"":d.toString())+" "+(txt==null?"":txt.toString())).toLowerCase();
    // The match is a case-insensitive substring test over description and text, so the first
    // clickable node in depth-first order whose label contains "send" or either Bengali word is
    // clicked.
    if(n.isClickable() && (all.contains("send") || all.contains("পাঠান") || all.contains("পাঠাও"))) return n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    for(int i=0;i<n.getChildCount();i++) if(clickSend(n.getChild(i))) return true;
    return false;
  }
}
