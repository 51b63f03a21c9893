/*
 * An slf4j Logger that hands every call to a wrapped Logger and also sends copies of some unmarked
 * calls to a CrashlyticsLogger, so those lines reach crash reports. The mirrored calls are debug
 * with a message or one, two or many arguments; warn with those forms or a throwable; and error
 * with a plain message or a throwable. Trace, info, every Marker overload, debug with a throwable
 * and error with format arguments go only to the wrapped logger. The isXxxEnabled checks ask only
 * the wrapped logger, and the mirrored copies are sent whatever those levels are.
 */
package com.galrivia.emojidom.utils;

import org.slf4j.Logger;
import org.slf4j.Marker;

public class EmojidomLogger implements Logger{

    /**
     * Primary sink; the logger name and all level checks come from it.
     */
    private final Logger mLogger;
    /**
     * Receives the mirrored copies and applies its own null filtering and placeholder filling, so
     * its text can differ from the primary output.
     */
    private final CrashlyticsLogger mCrashlyticsLogger;

    public EmojidomLogger(Logger logger, CrashlyticsLogger crashlyticsLogger){
        mLogger = logger;
        mCrashlyticsLogger = crashlyticsLogger;
    }

    @Override
    public String getName() {
        return mLogger.getName();
    }

    @Override
    public boolean isTraceEnabled() {
        return  mLogger.isTraceEnabled();
    }

    /**
     * Trace calls of every form go only to the wrapped logger.
     */
    @Override
    public void trace(String msg) {
        mLogger.trace(msg);
    }

    @Override
    public void trace(String format, Object arg) {
        mLogger.trace(format, arg);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        mLogger.trace(format, arg1, arg2);
    }

    @Override
    public void trace(String format, Object... argArray) {
        mLogger.trace(format, argArray);
    }

    @Override
    public void trace(String msg, Throwable t) {
        mLogger.trace(msg, t);
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return mLogger.isTraceEnabled(marker);
    }

    @Override
    public void trace(Marker marker, String msg) {
        mLogger.trace(marker, msg);
    }

    @Override
    public void trace(Marker marker, String format, Object arg) {
        mLogger.trace(marker, format, arg);
    }

    @Override
    public void trace(Marker marker, String format, Object arg1, Object arg2) {
        mLogger.trace(marker, format, arg1, arg2);
    }

    @Override
    public void trace(Marker marker, String format, Object... argArray) {
        mLogger.trace(marker, format, argArray);
    }

    @Override
    public void trace(Marker marker, String msg, Throwable t) {
        mLogger.trace(marker, msg, t);
    }

    @Override
    public boolean isDebugEnabled() {
        return mLogger.isDebugEnabled();
    }

    @Override
    public void debug(String msg) {
        mLogger.debug(msg);
        // The copy is sent unconditionally, so Crashlytics gets the line even when debug is
        // disabled in the wrapped logger.
        mCrashlyticsLogger.debug(msg);
    }

    @Override
    public void debug(String format, Object arg
    ) {
        mLogger.debug(format, arg);
        // With a null arg, the wrapped logger still logs the line but CrashlyticsLogger drops its
        // copy.
        mCrashlyticsLogger.debug(format, arg);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        mLogger.debug(format, arg1, arg2);
        mCrashlyticsLogger.debug(format, arg1, arg2);
    }

    @Override
    public void debug(String format, Object... argArray) {
        mLogger.debug(format, argArray);
        // argArray is passed on as the varargs array itself, so both sinks see the same elements.
        mCrashlyticsLogger.debug(format, argArray);
    }

    /**
     * Not mirrored: the throwable appears only in the wrapped logger's output.
     */
    @Override
    public void debug(String msg, Throwable t) {
        mLogger.debug(msg, t);
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return mLogger.isDebugEnabled(marker);
    }

    /**
     * Marker overloads are never mirrored to Crashlytics, whatever the level.
     */
    @Override
    public void debug(Marker marker, String msg) {
        mLogger.debug(marker, msg);
    }

    @Override
    public void debug(Marker marker, String format, Object arg) {
        mLogger.debug(marker, format, arg);
    }

    @Override
    public void debug(Marker marker, String format, Object arg1, Object arg2) {
        mLogger.debug(marker, format, arg1, arg2);
    }

    @Override
    public void debug(Marker marker, String format, Object... argArray) {
        mLogger.debug(marker, format, argArray);
    }

    @Override
    public void debug(Marker marker, String msg, Throwable t) {
        mLogger.debug(marker, msg, t);
    }

    @Override
    public boolean isInfoEnabled() {
        return mLogger.isInfoEnabled();
    }

    /**
     * Info calls of every form reach only the wrapped logger.
     */
    @Override
    public void info(String msg) {
        mLogger.info(msg);
    }

    @Override
    public void info(String format, Object arg) {
        mLogger.info(format, arg);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        mLogger.info(format, arg1, arg2);
    }

    @Override
    public void info(String format, Object... argArray) {
        mLogger.info(format, argArray);
    }

    @Override
    public void info(String msg, Throwable t) {
        mLogger.info(msg, t);
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return mLogger.isInfoEnabled(marker);
    }

    @Override
    public void info(Marker marker, String msg) {
        mLogger.info(marker, msg);
    }

    @Override
    public void info(Marker marker, String format, Object arg) {
        mLogger.info(marker, format, arg);
    }

    @Override
    public void info(Marker marker, String format, Object arg1, Object arg2) {
        mLogger.info(marker, format, arg1, arg2);
    }

    @Override
    public void info(Marker marker, String format, Object... argArray) {
        mLogger.info(marker, format, argArray);
    }

    @Override
    public void info(Marker marker, String msg, Throwable t) {
        mLogger.info(marker, msg, t);
    }

    @Override
    public boolean isWarnEnabled() {
        return mLogger.isWarnEnabled();
    }

    @Override
    public void warn( String msg) {
        mLogger.warn(msg);
        mCrashlyticsLogger.warn(msg);
    }

    @Override
    public void warn(String format, Object arg) {
        mLogger.warn(format, arg);
        mCrashlyticsLogger.warn(format, arg);
    }
    @Override
    public void warn(String format, Object... argArray) {
        mLogger.warn(format, argArray);
        // Unlike the wrapped logger, CrashlyticsLogger skips null elements here, which shifts
        // later values into earlier placeholders.
        mCrashlyticsLogger.warn(format, argArray);
    }

    @Override
    public void warn( String format, Object arg1, Object arg2) {
        mLogger.warn(format, arg1, arg2);
        mCrashlyticsLogger.warn(format, arg1, arg2);
    }

    @Override
    public void warn( String msg, Throwable t) {
        mLogger.warn(msg, t);
        // The wrapped logger gets the full throwable, while the Crashlytics copy keeps only the
        // message and the exception class.
        mCrashlyticsLogger.warn(msg, t);
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return mLogger.isWarnEnabled(marker);
    }

    @Override
    public void warn(Marker marker, String msg) {
        mLogger.warn(marker, msg);
    }

    @Override
    public void warn(Marker marker, String format, Object arg) {
        mLogger.warn(marker, format, arg);
    }

    @Override
    public void warn(Marker marker, String format, Object arg1, Object arg2) {
        mLogger.warn(marker, format, arg1, arg2);
    }

    @Override
    public void warn(Marker marker, String format, Object... argArray) {
        mLogger.warn(marker, format, argArray);
    }

    @Override
    public void warn(Marker marker, String msg, Throwable t) {
        mLogger.warn(marker, msg, t);
    }

    @Override
    public boolean isErrorEnabled() {
        return mLogger.isErrorEnabled();
    }

    @Override
    public void error(String msg) {
        mLogger.error(msg);
        // A null msg is passed to the wrapped logger, but CrashlyticsLogger ignores it.
        mCrashlyticsLogger.error(msg);
    }

    @Override
    public void error(String format, Object arg) {
        // Formatted error overloads are not mirrored, unlike the plain-message and throwable ones.
        mLogger.error(format, arg);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        mLogger.error(format, arg1, arg2);
    }

    @Override
    public void error(String format, Object... argArray) {
        mLogger.error(format, argArray);
    }

    @Override
    public void error(String msg, Throwable t) {
        mLogger.error(msg, t);
        mCrashlyticsLogger.error(msg, t);
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return mLogger.isErrorEnabled(marker);
    }

    @Override
    public void error(Marker marker, String msg) {
        mLogger.error(marker, msg);
    }

    @Override
    public void error(Marker marker, String format, Object arg) {
        mLogger.error(marker, format, arg);
    }

    @Override
    public void error(Marker marker, String format, Object arg1, Object arg2) {
        mLogger.error(marker, format, arg1, arg2);
    }

    @Override
    public void error(Marker marker, String format, Object... argArray) {
        mLogger.error(marker, format, argArray);
    }

    @Override
    public void error(Marker marker, String msg, Throwable t) {
        mLogger.error(marker, msg, t);
    }
}
