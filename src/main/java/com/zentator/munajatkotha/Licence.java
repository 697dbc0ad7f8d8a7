/*
 * Sends licence requests as JSON POSTs on a new thread and, on an active reply, stores an expiry
 * time that Prefs.licenceValid later compares with the clock. The callback runs on that background
 * thread and gets a success flag plus a message, including for network or parse failures.
 */
package com.zentator.munajatkotha;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Licence {
  static final String API="https://license-server.example/api.php";
  public interface Cb { void done(boolean ok,String msg); }
  static void call(Context ctx, JSONObject body, Cb cb){
    new Thread(()->{try{
      // The munajat.licence_url system property overrides the built-in address; connecting may
      // take up to 15 seconds and reading up to 30 seconds.
      HttpURLConnection c=(HttpURLConnection)new URL(System.getProperty("munajat.licence_url",API)).openConnection(); c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type","application/json"); c.setConnectTimeout(15000); c.setReadTimeout(30000);
      try(OutputStream os=c.getOutputStream()){ os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      InputStream in=c.getInputStream(); String s=new String(GeminiClient.readAll(in),StandardCharsets.UTF_8); JSONObject j=new JSONObject(s);
      // The server gives expiry in seconds, so 1700000000 becomes 1700000000000 ms. A missing,
      // zero or past expiry is replaced with now plus 604800000 ms, which is seven days.
      if(j.optBoolean("active",false)){ long exp=j.optLong("expires_utc",0)*1000L; if(exp<=System.currentTimeMillis()) exp=System.currentTimeMillis()+7L*24*3600*1000; Prefs.p(ctx).edit().putLong("licence_expires_ms",exp).apply(); cb.done(true, j.optBoolean("trial",false)?"🎁 ফ্রি ট্রায়াল চালু হয়েছে":"✅ লাইসেন্স চালু হয়েছে"); }
      else cb.done(false, j.optString("message","লাইসেন্স যাচাই হয়নি"));
    }catch(Exception e){ cb.done(false,"⚠️ লাইসেন্স সার্ভারে সংযোগ হয়নি: "+e.getMessage()); }}).start(); }
  /**
   * Builds the request before any network use; an empty mobile number makes the email the
   * username.
   */
  public static void startTrial(Context ctx,String name,String mobile,String email,Cb cb){ try{ call(ctx,new JSONObject().put("action","start_trial").put("app_id","YOUR_APP_ID").put("name",name).put("username",mobile.isEmpty()?email:mobile).put("mobile",mobile).put("email",email).put("device_id",Prefs.deviceId(ctx)),cb);}catch(Exception e){cb.done(false,e.getMessage());}}
  /**
   * The key is trimmed and upper-cased, so " abc-1 " is sent as "ABC-1".
   */
  public static void validateKey(Context ctx,String key,String username,Cb cb){ try{ call(ctx,new JSONObject().put("action","validate_key").put("app_id","YOUR_APP_ID").put("licence_key",key.trim().toUpperCase()).put("username",username).put("device_id",Prefs.deviceId(ctx)),cb);}catch(Exception e){cb.done(false,e.getMessage());}}
}
