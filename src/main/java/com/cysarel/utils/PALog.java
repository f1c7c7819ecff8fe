/*
 * Debug logging switch decided once at class load, by whether the file "zplay.debugable" exists in
 * the external storage root. Every method forwards to android.util.Log only when that flag is set.
 */
package com.cysarel.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class PALog {

    public static final boolean debugable ;
    static{
        File file = new File(Environment.getExternalStorageDirectory(), "zplay.debugable");
        debugable = file.exists();
    }

    public static void d(String tag, String msg) {
        if(debugable) {
            // Only this overload adds the "pa=> " tag prefix. The "" + msg turns a null message
            // into the text "null".
            Log.d("pa=> " + tag, "" + msg);
        }
    }

    public static void d(String tag, String msg, Exception e) {
        if(debugable) {
            Log.d(tag,msg,e);
        }
    }

    public static void e(String tag, String msg) {
        if(debugable) {
            Log.e(tag,msg);
        }
    }

    public static void e(String tag, String msg, Exception e) {
        if(debugable) {
            Log.e(tag,msg,e);
        }
    }

    public static void i(String tag, String msg) {
        if(debugable) {
            Log.i(tag,msg);
        }
    }
}
