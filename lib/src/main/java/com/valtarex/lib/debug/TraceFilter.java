package com.valtarex.lib.debug;

/**
 * The context and message filters of Trace; exclusive filters drop what they match,
 * inclusive ones keep only what they match.
 */
class TraceFilter
{
    private boolean enabled;
    private boolean exclusive;
    private String contextFilter = "";
    private String messageFilter = "";

    void enableFilter(boolean enable, boolean isExclusive)
    {
        enabled = enable;
        exclusive = isExclusive;
    }

    void setContextFilter(String s) { contextFilter = s; }

    void setMessageFilter(String s) { messageFilter = s; }

    boolean isEnabled() { return enabled; }

    boolean isFilterExclusive() { return exclusive; }

    String getContextFilter() { return contextFilter; }

    String getMessageFilter() { return messageFilter; }
}
