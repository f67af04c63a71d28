/*
 * Schedules, cancels and persists alarms for a React Native module. Alarms live as a JSON object
 * string in the static ZMQInstance.alarms, keyed by token, each entry holding title, body,
 * position, timestamp and type. store_alarms writes that string to AppPreferences under "alarms",
 * and restore_alarms loads it back. addAlarm gives each alarm the smallest free position and uses
 * it as the PendingIntent request code. delAlarm and resetAlarms rebuild a matching intent from
 * the stored fields to find and cancel it. All methods parse ZMQInstance.alarms, so it must hold
 * valid JSON first, as restore_alarms provides.
 */
package com.fenririx.backgroundMode;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.fenririx.backgroundMode.mainlibre.AlarmeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alarme extends ReactContextBaseJavaModule {
    /**
     * Assigned only just before a cancel in delAlarm or resetAlarms; addAlarm uses its own local
     * instance.
     */
    private AlarmManager alarmManager;

    public long timestamp_generator(Integer secounds, Integer minutes, Integer hours, Integer days) {
        // Sums the offsets in seconds with int arithmetic, then converts to milliseconds. For
        // example, (30, 1, 0, 0) gives 90 s, so the result is now + 90000. The arguments are
        // unboxed, so none may be null.
        return System.currentTimeMillis() + ((secounds + 60 * minutes + 60 * 60 * hours + 60 * 60 * 24 * days) * 1000L);
    }

    public void addAlarm(Context context, String title, String msg, String token, String alarmType, long dateAlarm) {
        List<Integer> positionList = new ArrayList<>(); // Positions déjà utilisées

        try {

            // From API 31, without exact-alarm permission, this opens a settings screen and returns
            // without storing or scheduling anything; earlier releases have no such permission. The
            // new-task flag allows starting an activity from a non-activity context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, Manifest.permission.SCHEDULE_EXACT_ALARM)
                    != PackageManager.PERMISSION_GRANTED) {
                
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Ajouter le flag FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent);
            
                return;
            }
            JSONObject jsonAlarms = new JSONObject(ZMQInstance.alarms);
            // names() returns null for an empty object, so the loop runs only when entries exist.
            if (jsonAlarms.length() > 0) {

                JSONArray keys = jsonAlarms.names ();
                for (int i = 0; i < keys.length (); ++i) {
                    String key = keys.getString (i); // Here's your key
                    JSONObject alarm = jsonAlarms.getJSONObject (key); // Here's your value

                    // Positions are collected before any cancel below, so a replaced alarm's old
                    // position still counts as taken.
                    if (alarm.has("position")) positionList.add(alarm.getInt("position"));

                    if (token.equalsIgnoreCase(key)) {
                        // delAlarm matches on the map key and edits ZMQInstance.alarms. The local
                        // jsonAlarms copy is overwritten later through put on the same token.
                        delAlarm(context, token);
                    }
                }
            }

            // Use the first free position, or the next one after the used ones
            Collections.sort(positionList);
            Integer position = -1;
            // Finds the first index whose sorted value differs from it. For example, [0,1,3] gives
            // 2, while [0,1,2] has no gap and falls through to 3; an empty list gives 0.
            for(int i = 0, ln = positionList.size(); i < ln; i++) {
                if (! positionList.get(i).equals(i)) {
                    position = i;
                    break;
                }
            }
            if (position == -1) position = positionList.size();

            JSONObject alarm = new JSONObject();
            alarm.put("title", title);
            alarm.put("body", msg);
            alarm.put("position", position);
            alarm.put("timestamp", dateAlarm);
            alarm.put("type", alarmType);

            // Replaces any entry stored under exactly this token.
            jsonAlarms.put(token, alarm);

            store_alarms(jsonAlarms, context);

            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("title", title);
            intent.putExtra("body", msg);
            intent.putExtra("position", position);
            intent.putExtra("token", token);
            intent.putExtra("timestamp", dateAlarm);
            intent.putExtra("type", alarmType);

            // The position is the request code. Since extras are not compared when PendingIntents
            // are matched, getAlarm can later find this one from the position and receiver class
            // alone.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, position, 
                        intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // API 23+ uses setExactAndAllowWhileIdle so the alarm can fire in idle mode; API 19–22
            // uses setExact; older devices use set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                aManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dateAlarm, alarmIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    aManager.setExact(AlarmManager.RTC_WAKEUP, dateAlarm, alarmIntent);
                } else {
                    aManager.set(AlarmManager.RTC_WAKEUP, dateAlarm, alarmIntent);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Recreates an intent that matches the scheduled one. FLAG_NO_CREATE keeps this a pure lookup
     * that never creates a new PendingIntent.
     */
    private PendingIntent getAlarm(Context context, String title, String msg, Integer position, String token, String alarmType, Integer myTimeStamp) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("body", msg);
        intent.putExtra("token", token);
        intent.putExtra("position", position);
        intent.putExtra("timestamp", myTimeStamp);
        intent.putExtra("type", alarmType);

        // Returns null when no matching alarm exists
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, position,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        return alarmIntent;
    }

    public void delAlarm(Context context, String token) {

        try {
            JSONObject jsonAlarms = new JSONObject(ZMQInstance.alarms);

            if (jsonAlarms.length() > 0) {

                JSONArray keys = jsonAlarms.names ();
                for (int i = 0; i < keys.length (); ++i) {
                    String key = keys.getString (i); // Here's your key
                    JSONObject alarm = jsonAlarms.getJSONObject (key); // Here's your value

                    // The key is compared case-insensitively. type is also read below, so an entry
                    // without it throws, and the catch leaves everything unchanged.
                    if (
                        token.equalsIgnoreCase(key) &&
                        alarm.has("title") && 
                        alarm.has("body") && 
                        alarm.has("position") && 
                        alarm.has("timestamp")) {
                        PendingIntent pending = getAlarm(
                            context, 
                            alarm.getString("title"), 
                            alarm.getString("body"), 
                            alarm.getInt("position"), 
                            key,
                            alarm.getString("type"),
                            alarm.getInt("timestamp")
                        );
                        // The entry is removed and persisted only when a live PendingIntent
                        // exists; otherwise it stays stored. Only the first match is handled.
                        if (pending != null) {
                            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(pending);
                            jsonAlarms.remove(key);
                            store_alarms(jsonAlarms, context);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            
        }

    }

    /**
     * Updates the shared static copy first and then persists the same string, so memory and
     * storage stay in step. The "alarms" key is the same one AlarmReceiver and restore_alarms
     * read.
     */
    public void store_alarms(JSONObject alarms, Context context) {
        try {
            AppPreferences preferences = new AppPreferences(context); 
            ZMQInstance.alarms = alarms.toString();
            preferences.put("alarms", ZMQInstance.alarms);
        } catch (Exception e) {
            e.printStackTrace();
        }                
    }

    public void restore_alarms() {
        try {
            ReactApplicationContext context = getReactApplicationContext();
            AppPreferences preferences = new AppPreferences(context); 
            // The "{}" default lets a fresh install start with an empty alarm map.
            String alarms =  preferences.getString("alarms", "{}");
            WritableMap alarmsP = Arguments.createMap();
            alarmsP.putString("alarms", alarms);
            // Exposes the raw JSON string to initProps, wrapped in a map under "alarms".
            ZMQInstance.initProps.put("alarms", alarmsP);
            ZMQInstance.alarms = alarms;
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    public void resetAlarms(Context context, String alarmType) {
        try {
            JSONObject jsonAlarms = new JSONObject(ZMQInstance.alarms);
            if (jsonAlarms.length() > 0) {

                JSONArray keys = jsonAlarms.names ();
                for (int i = 0; i < keys.length (); ++i) {
                    String key = keys.getString (i); // Here's your key
                    JSONObject alarm = jsonAlarms.getJSONObject (key); // Here's your value
                    
                    // Only alarms whose type is the Reminder_ble key or an empty string
                    // (case-insensitive) are cancelled; other types are left scheduled.
                    if (
                        alarm.has("title") && 
                        alarm.has("body") && 
                        alarm.has("position") && 
                        alarm.has("timestamp") && 
                        alarm.has("type") && 
                        (
                            alarm.getString("type").equalsIgnoreCase(AlarmeType.Reminder_ble.getKey()) ||
                            alarm.getString("type").equalsIgnoreCase("")
                        )) {
                        PendingIntent pending = getAlarm(
                            context, 
                            alarm.getString("title"), 
                            alarm.getString("body"), 
                            alarm.getInt("position"), 
                            key,
                            alarm.getString("type"),
                            alarm.getInt("timestamp")
                        );
                        // Entries without a live PendingIntent are kept in the map.
                        if (pending != null) {
                            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(pending);
                            jsonAlarms.remove(key);
                            
                        }
                    }
                }
                // Persisted once after the loop, and only when the map was non-empty.
                store_alarms(jsonAlarms, context);
            }
        } catch (Exception e) {
            
        }
    }

    @Override
    public String getName() {
        // The name under which React Native exposes this module to JavaScript.
        return "ReactNativeNBackgroundMode";
    }

}
