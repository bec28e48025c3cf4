/*
 * Holds the switches for the date, time, thread and context fields that go in front of each trace
 * message, plus the context width. Every switch starts false and the width starts at 0 until a
 * setter changes it; the setters do no range checks.
 */
package com.valtarex.lib.debug;

/**
 * The fields Trace puts in front of each message.
 */
class TraceFormat
{
    private boolean date;
    private boolean time;
    private boolean thread;
    private boolean context;
    private int contextWidth;

    void enableDate(boolean enable) { date = enable; }

    void enableTime(boolean enable) { time = enable; }

    void enableThread(boolean enable) { thread = enable; }

    void enableContext(boolean enable) { context = enable; }

    void setContextWidth(int width) { contextWidth = width; }

    boolean isDateEnabled() { return date; }

    boolean isTimeEnabled() { return time; }

    boolean isThreadEnabled() { return thread; }

    boolean isContextEnabled() { return context; }

    int getContextWidth() { return contextWidth; }
}
