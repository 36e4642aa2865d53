package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The ORB's trace, written through java.util.logging to the logger "com.ibm.CORBA".
 */
public class Trc
    {

    public static final Level FINE = Level.FINE;

    private static final Logger logger = Logger.getLogger("com.ibm.CORBA");

    public static boolean enabled()
    {
        return logger.isLoggable(FINE);
    }

    /**
     * The last two pieces are the class name and the probe; the ones before them make the message.
     */
    public static void info(Level level, String... text)
    {
        StringBuilder message = new StringBuilder();

        for (int i = 0; i < text.length - 2; i++)
            message.append(text[i]);

        logger.logp(level, text[text.length - 2], text[text.length - 1], message.toString());
    }

    public static String str(long value)
    {
        return Long.toString(value);
    }

    // Logged at WARNING, so that a first failure is captured even when tracing is off.
    public static void ffdc(Throwable t, String className, String probe)
    {
        logger.logp(Level.WARNING, className, probe, t.toString(), t);
    }
}
