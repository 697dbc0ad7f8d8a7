/*
 * Static helpers over one private preferences file: a device ID created once and then reused, the
 * licence expiry check, and the language names offered.
 */
package com.zentator.munajatkotha;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Prefs {
  public static SharedPreferences p(Context c){return c.getSharedPreferences("munajat_kotha",Context.MODE_PRIVATE);} 
  /**
   * The first call generates a random UUID and saves it asynchronously; later calls return the
   * saved value.
   */
  public static String deviceId(Context c){SharedPreferences s=p(c);String id=s.getString("device_id",""); if(id.isEmpty()){id=UUID.randomUUID().toString();s.edit().putString("device_id",id).apply();}return id;}
  /**
   * Valid only while the stored expiry in milliseconds is still in the future; with no stored
   * value the default 0 makes it invalid.
   */
  public static boolean licenceValid(Context c){SharedPreferences s=p(c); return s.getLong("licence_expires_ms",0L)>System.currentTimeMillis();}
  public static String[] LANGS={"বাংলা","English","العربية (Arabic)","हिन्दी (Hindi)","اردو (Urdu)","中文 (Chinese)","Español (Spanish)","Bahasa Melayu (Malay)","Français (French)","Deutsch (German)","Português (Portuguese)","Русский (Russian)","日本語 (Japanese)","한국어 (Korean)","Türkçe (Turkish)","Italiano (Italian)","Nederlands (Dutch)","Bahasa Indonesia","Tiếng Việt (Vietnamese)","ไทย (Thai)","தமிழ் (Tamil)","తెలుగు (Telugu)","ಕನ್ನಡ (Kannada)","മലയാളം (Malayalam)","ਪੰਜਾਬੀ (Punjabi)","සිංහල (Sinhala)"};
}
