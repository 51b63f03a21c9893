/*
 * Formats messages as priority letter, tag and text, for example "D/tag: text", and passes them to
 * Crashlytics.log unless the logger is disabled. The debug, warn and error overloads fill "{}"
 * placeholders from left to right. The fixed-argument overloads drop the whole call when any
 * argument is null. The throwable overloads record only the exception class.
 */
package com.galrivia.emojidom.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.regex.Matcher;

public class CrashlyticsLogger {
    private final String mTag;
    /**
     * When true, messages are still formatted but are not sent.
     */
    private boolean mDisabled = false;
    public CrashlyticsLogger(String tag){
        mTag = tag;
    }

    public void setDisabled(boolean disabled){
        mDisabled = disabled;
    }

    /**
     * Replaces the first "{}" with value.toString(); quoteReplacement keeps a dollar sign or
     * backslash in the value literal. For example, "took {} ms" with 42 gives "took 42 ms". If
     * anything throws, the message comes back unchanged.
     */
    private String insertValue(String message, Object value){
        try {
            return message.replaceFirst("\\{\\}", Matcher.quoteReplacement(value.toString()));
        } catch (Exception e) {
            return message;
        }
    }

    /**
     * For example, Log.DEBUG with tag "Foo" and message "bar" gives "D/Foo: bar".
     */
    private String prepareLog(int priority, String tag, String message){
        return priorityToString(priority) + "/" + tag + ": " + message;
    }

    private void doLog(int priority, String log){
        String message = prepareLog(priority, mTag, log);
        if(!mDisabled)
            Crashlytics.log(message);
        return;
    }


    public void debug(String msg) {
        if(msg == null) return;
        doLog(Log.DEBUG, msg);
    }

    public void debug(String format, Object arg
    ) {
        if(format == null || arg == null) return;
        doLog(Log.DEBUG, insertValue(format, arg));
    }

    public void debug(String format, Object arg1, Object arg2){
        if(format == null || arg1 == null || arg2 == null) return;
        doLog(Log.DEBUG, insertValue(insertValue(format, arg1), arg2));
    }

    /**
     * Null entries are skipped without using up a placeholder, so "{} and {}" with (null, 5)
     * becomes "5 and {}". Placeholders beyond the last argument stay as written.
     */
    public void debug(String format, Object... argArray){
        if(format == null || argArray == null) return;

        for(Object arg : argArray)
            if(arg != null)  format = insertValue(format, arg);

        doLog(Log.DEBUG, format);
    }


    public void warn(String msg) {
        if(msg == null) return;
        doLog(Log.WARN, msg);
    }

    public void warn(String format, Object arg){
        if(format == null || arg == null) return;
        doLog(Log.WARN, insertValue(format, arg));
    }

    public void warn(String format, Object... argArray){
        if(format == null || argArray == null) return;

        for(Object arg : argArray)
            if(arg != null)  format = insertValue(format, arg);

        doLog(Log.WARN, format);
    }


    public void warn(String format,  Object arg1, Object arg2){
        if(format == null || arg1 == null || arg2 == null) return;
        doLog(Log.WARN, insertValue(insertValue(format, arg1), arg2));
    }

    public void warn(String msg, Throwable t){
        if(msg == null || t == null) return;
        // Only the class is logged, not the exception's message or stack trace; Class.toString
        // turns "boom" into "boom: class java.io.IOException".
        String logMessage = msg + ": " + t.getClass();
        doLog(Log.WARN, logMessage );
    }

    public void error(String msg) {
        if(msg == null) return;
        doLog(Log.ERROR, msg);

    }


    public void error(String msg, Throwable t) {
        if(msg == null || t == null) return;
        String logMessage = msg + ": " + t.getClass();
        doLog(Log.ERROR, logMessage);
    }

    /**
     * Maps an android.util.Log priority to the one-letter prefix used by prepareLog.
     */
    private String priorityToString(int priority) {
        String levelStr;
        switch(priority) {
            case Log.VERBOSE:
                levelStr = "V";
                break;
            case Log.DEBUG:
                levelStr = "D";
                break;
            case Log.INFO:
                levelStr = "I";
                break;
            case Log.WARN:
                levelStr = "W";
                break;
            case Log.ERROR:
                levelStr = "E";
                break;
            default:
                levelStr = "W"; // send non-existing level to warning
        }
        return levelStr;
    }


}
