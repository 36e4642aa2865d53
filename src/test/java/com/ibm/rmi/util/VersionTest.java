/*
 * Tests the ORB's Version class against the running JDK and against JDK levels supplied through
 * java.version. Most cases call Version directly. Cases that need another java.version go through
 * load, which sets the property, initializes a fresh copy of Version in an isolated class loader,
 * restores the property, and reaches that copy by reflection. Tests that swap System.out or the
 * com.ibm.CORBA logger's handler and level put them back in finally blocks, so later tests see the
 * original state.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class VersionTest
    {

    /**
     * Read once for the class; its feature, interim and update numbers are what Version is
     * expected to report for the running JDK.
     */
    private static final Runtime.Version JDK = Runtime.version();

    @Test
    public void mainPrintsTheVersionLine()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();

        // The autoflushing PrintStream makes sure everything main writes is in the buffer before
        // it is read, and restoring System.out in finally keeps a failing main from leaving later
        // output captured.
        System.setOut(new PrintStream(printed, true));
        try
        {
            Version.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }

        assertEquals(Version.PROJECT_NAME + " build orb727-20151118.00 version 1727.0",
                     printed.toString().trim());
    }

    @Test
    public void comparesWithTheRunningJdk()
    {
        // Brackets the running JDK by one update on each side: for 17.0.5, (17,0,6) is above it
        // and (17,0,5) equals it, so it is lower only than the first; an update of 0 gives -1,
        // which the JDK still exceeds.
        int f = JDK.feature(), i = JDK.interim(), u = JDK.update();

        assertTrue(Version.sdkVersionLowerThan(f, i, u + 1));
        assertFalse(Version.sdkVersionLowerThan(f, i, u));
        assertTrue(Version.sdkVersionHigherThan(f, i, u - 1));
        assertFalse(Version.sdkVersionHigherThan(f, i, u));
    }

    @Test
    public void checkVersionsAcceptsTheRunningJdk()
    {
        Version.checkVersions();
    }

    @Test
    public void logVersionsTracesOnlyAtFine()
    {
        // The logger that Trc writes to.
        Logger logger = Logger.getLogger("com.ibm.CORBA");
        Level level = logger.getLevel();
        final List<String> messages = new ArrayList<String>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record)
            {
                messages.add(record.getMessage());
            }

            public void flush()
            {
            }

            public void close()
            {
            }
        };

        // The handler stays at FINE, so in the INFO pass below only the logger's own level decides
        // whether records get through.
        handler.setLevel(Level.FINE);
        logger.addHandler(handler);
        try
        {
            logger.setLevel(Level.FINE);
            Version.logVersions();
            assertTrue(messages.contains(Version.FULL));
            assertTrue(messages.contains(Version.CFW_VERSION));
            assertTrue(messages.contains("SDK major=" + JDK.feature() + ", minor=" + JDK.interim() +
                                         ", revision=" + JDK.update() + ", release=0"));

            messages.clear();
            // At INFO the logger drops FINE records, so nothing may reach the handler.
            logger.setLevel(Level.INFO);
            Version.logVersions();
            assertEquals(0, messages.size());
        }
        finally
        {
            logger.removeHandler(handler);
            // The saved level may be null, which returns the logger to inheriting its parent's
            // level.
            logger.setLevel(level);
        }
    }

    @Test
    public void comparesAnOlderJdkWithoutItsRelease() throws Exception
    {
        // For 1.8.0_151 the copy compares as (1,8,0), with the _151 release taking no part:
        // (1,8,1) is above it, (1,8,0) equals it and (1,7,9) is below it.
        Method lower = load("1.8.0_151").getMethod("sdkVersionLowerThan", int.class, int.class, int.class);
        // Looked up through the loaded copy's class, because Version.class here is a different
        // class.
        Method higher = lower.getDeclaringClass().getMethod("sdkVersionHigherThan", int.class, int.class, int.class);

        // invoke boxes the boolean result, so it is compared with boxed true and false.
        assertEquals(true, lower.invoke(null, 1, 8, 1));
        assertEquals(false, lower.invoke(null, 1, 8, 0));
        assertEquals(true, higher.invoke(null, 1, 7, 9));
    }

    @Test
    public void checkVersionsRefusesAJdkOlderThan14() throws Exception
    {
        try
        {
            // 1.3.1 is below the 1.4 level that the test expects checkVersions to require, and
            // reflection wraps whatever checkVersions throws in InvocationTargetException.
            load("1.3.1").getMethod("checkVersions").invoke(null);
            fail("checkVersions accepted JDK 1.3.1");
        }
        catch (InvocationTargetException e)
        {
            // Version's own loader holds another copy of the CORBA classes, so read them by name.
            Throwable refusal = e.getCause();
            Object completed = refusal.getClass().getField("completed").get(refusal);

            assertEquals(INITIALIZE.class.getName(), refusal.getClass().getName());
            assertEquals(1229124869, refusal.getClass().getField("minor").getInt(refusal));
            assertEquals(CompletionStatus._COMPLETED_NO, completed.getClass().getMethod("value").invoke(completed));
        }
    }

    @Test
    public void anUnreadableJavaVersionStopsVersionLoading() throws Exception
    {
        try
        {
            // Loading runs Version's static setup, and the JVM reports an exception raised there
            // as ExceptionInInitializerError.
            load("abc");
            fail("Version loaded with java.version 'abc'");
        }
        catch (ExceptionInInitializerError e)
        {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }

    // java.version is read once, when Version loads, so each case loads it afresh in its own loader.
    private static Class<?> load(String javaVersion) throws Exception
    {
        String saved = System.getProperty("java.version");
        List<URL> path = new ArrayList<URL>();

        // Rebuilds the test class path as URLs, so that the new loader can find Version and the
        // classes it uses on its own.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            path.add(new File(entry).toURI().toURL());

        System.setProperty("java.version", javaVersion);
        try
        {
            // A null parent leaves only the bootstrap loader above the new one, so Version is
            // loaded and initialized again while the changed java.version is in place, not reused
            // from the application loader.
            return Class.forName(Version.class.getName(), true,
                                 new URLClassLoader(path.toArray(new URL[0]), null));
        }
        finally
        {
            System.setProperty("java.version", saved);
        }
    }
}
