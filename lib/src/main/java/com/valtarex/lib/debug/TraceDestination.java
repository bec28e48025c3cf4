package com.valtarex.lib.debug;

/**
 * Where Trace writes its messages: console and/or file.
 */
class TraceDestination
{
    private boolean console;
    private boolean file;

    void enableConsoleOutput(boolean enable)
    {
        console = enable;
    }

    void enableFileOutput(boolean enable, boolean append)
    {
        // the append mode is applied by Trace when it opens the file
        file = enable;
    }

    boolean isConsoleOutputEnabled()
    {
        return console;
    }

    boolean isFileOutputEnabled()
    {
        return file;
    }

    boolean isEnabled()
    {
        return console || file;
    }
}
