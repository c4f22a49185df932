/*
 * Reads and writes booleans, ints, strings and longs in one private SharedPreferences file named
 * by ParamKeys.loginIsAutoKey. Every writer uses commit, which stores the value synchronously on
 * the calling thread before returning.
 */
package com.fenterex;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {

    public static  void putBoolean(Context context,String key,boolean value){
        SharedPreferences.Editor editor = context.getSharedPreferences(ParamKeys.loginIsAutoKey,Context.MODE_PRIVATE).edit();
        editor.putBoolean(key,value);
        editor.commit();
    }

    public static  boolean getBoolean(Context context,String key,boolean b){
        // Reading a key stored under another type makes SharedPreferences throw
        // ClassCastException.
        return context.getSharedPreferences(ParamKeys.loginIsAutoKey,Context.MODE_PRIVATE).getBoolean(key,b);
    }

    public static void putInt(Context context,String key,int value){
        SharedPreferences.Editor editor = context.getSharedPreferences(ParamKeys.loginIsAutoKey,Context.MODE_PRIVATE).edit();
        editor.putInt(key,value);
        editor.commit();
    }

    public static  int getInt(Context context,String key){
        // getInt and getLong default to 0, so a stored 0 cannot be told apart from a missing key;
        // the boolean and string getters take their defaults from the caller.
        return context.getSharedPreferences(ParamKeys.loginIsAutoKey,Context.MODE_PRIVATE).getInt(key,0);
    }

    public static void  putString(Context context,String key , String value){
        SharedPreferences.Editor editor = context.getSharedPreferences(ParamKeys.loginIsAutoKey,Context.MODE_PRIVATE).edit();
        editor.putString(key,value);
        editor.commit();
    }

    public static  String getString (Context context,String key ,String def){
        return context.getSharedPreferences(ParamKeys.loginIsAutoKey,Context.MODE_PRIVATE).getString(key,def);
    }

    public static void putLong(Context context,String key,long value){
        SharedPreferences.Editor editor = context.getSharedPreferences(ParamKeys.loginIsAutoKey,Context.MODE_PRIVATE).edit();
        editor.putLong(key,value);
        editor.commit();
    }

    public static long getLong(Context context,String key){
        return context.getSharedPreferences(ParamKeys.loginIsAutoKey,Context.MODE_PRIVATE).getLong(key,0L);
    }
}
