/*
 * Builds the ORB's version strings and reads the running JDK's version when the class loads, then
 * offers version comparisons and an ORB/JDK compatibility check. The static initializers run in
 * textual order: first BUILD, FULL and CFW_VERSION, then PARTNER_VERSION and MAIN, then
 * sdkFullVersion, and last sdkVersion, which is split into four numbers. The comparison methods
 * look only at major, minor and revision. The release number is only logged. checkVersions uses
 * these comparisons to reject a mismatched ORB/JDK pair with a CORBA INITIALIZE exception.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version
    {

    private static final String CLASS = Version.class.getName();

    public static final String PROJECT_NAME = "IBM Java ORB";

    public static final String BUILD = getBuildId();

    public static final String FULL = PROJECT_NAME + " build " + BUILD;
    public static final String CFW_VERSION = "IBM CFW level " +
                                             com.ibm.ws.channel.framework.Version.versionString;

    public static final String PARTNER_VERSION;
    public static final String MAIN;
    private static final String sdkFullVersion;
    private static final String sdkVersion;
    private static final int sdkMajor;
    private static final int sdkMinor;
    private static final int sdkRev;
    private static final long sdkRel;

    static
    {
        // The major number is printed in hex and the minor in decimal, so a major of 0x1727 with
        // minor 2 gives "1727.2".
        PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + "." + getVersionMinor();
        MAIN = FULL + " version " + PARTNER_VERSION;
    }

    static
    {
        // The property is read inside doPrivileged so the read uses this class's permissions
        // rather than its callers'. Line breaks are rewritten to Utility.LINE_SEP, and a missing
        // property stays null.
        sdkFullVersion = AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            public String run()
            {
                String version = System.getProperty("java.fullversion");

                if (version != null)
                    version =
                        version.replaceAll("\r?\n", Utility.LINE_SEP);

                return version;
            }
        });
    }

    static
    {
        sdkVersion = AccessController.doPrivileged(new PrivilegedAction<String>()
        {
            public String run()
            {
                return System.getProperty("java.version");
            }
        });

        // If the value cannot be parsed, the IllegalStateException escapes this static
        // initializer, and the class then fails to initialize.
        long[] comp = parseSDKVersion(sdkVersion);

        sdkMajor = (int)comp[0];
        sdkMinor = (int)comp[1];
        sdkRev = (int)comp[2];
        sdkRel = comp[3];
    }

    private static long[] parseSDKVersion(String sdkVersion)
    {
        // Up to four runs of digits are taken, split by any run of non-digits, and trailing text
        // is ignored. For example, "1.8.0_151" gives 1,8,0,151, "11" gives 11,0,0,0, and
        // "1.8.0-ea" gives 1,8,0,0. A run of digits too long for parseInt throws
        // NumberFormatException.
        Matcher m =
            Pattern.compile("(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*").matcher(sdkVersion);

        if (!m.matches())
            throw new IllegalStateException("Unable to parse java.version: '" +
                                            sdkVersion +
                                            "' - expected format: " +
                                            "'major[.minor[.revision[.release]]]'");

        return new long[] {
            Integer.parseInt(m.group(1)),
            (m.group(2) == null) ? 0 : Integer.parseInt(m.group(2)),
            (m.group(3) == null) ? 0 : Integer.parseInt(m.group(3)),
            (m.group(4) == null) ? 0 : Long.parseLong(m.group(4))
        };
    }

    // Shortens the build level for release builds of this ORB major version
    private static String getBuildId()
    {
        String build = "orb727-20151118.00";

        // User-level development builds are left unchanged. Other builds of major 0x1727 are
        // reduced to a prefix plus a date suffix.
        if (!build.startsWith("orbdev-userlvl")
            && PartnerVersionUtil.ORB_MAJOR == 0x1727)
        {
            if (build.startsWith("orb727ifx"))
            {
                // substring(10) drops the 9-character prefix "orb727ifx" and the one character
                // that follows it.
                return "orb727ifx-" +
                    build.substring(10, build.length());
            }

            // Keeps the last 11 characters, the length of "20151118.00", so the current value
            // comes back unchanged.
            return "orb727-" +
                build.substring(
                                build.length() - 11,
                                build.length());
        }

        return build;
    }

    public static String asString()
    {
        return FULL;
    }

    public static String getBuildLevel()
    {
        return BUILD;
    }

    public static short getVersionMajor()
    {
        return PartnerVersionUtil.getORB_MAJOR();
    }

    public static short getVersionMinor()
    {
        return PartnerVersionUtil.getORB_MINOR();
    }

    public static boolean sdkVersionLowerThan(int major, int minor, int rev)
    {
        // The numbers are compared in order: major, then minor, then revision. Equal versions make
        // both this method and sdkVersionHigherThan return false.
        return (sdkMajor < major) ||
               (sdkMajor == major && (sdkMinor < minor ||
                                      (sdkMinor == minor && sdkRev < rev)));
    }

    public static boolean sdkVersionHigherThan(int major, int minor, int rev)
    {
        return (sdkMajor > major) ||
               (sdkMajor == major && (sdkMinor > minor ||
                                      (sdkMinor == minor && sdkRev > rev)));
    }

    public static void logVersions()
    {
        if (Trc.enabled())
            Trc.info(Trc.FINE, FULL, CLASS, "logVersions:200");

        if (Trc.enabled())
            Trc.info(Trc.FINE, CFW_VERSION, CLASS, "logVersions:203");

        if (Trc.enabled())
            Trc.info(Trc.FINE, sdkFullVersion, CLASS, "logVersions:206");

        if (Trc.enabled())
            Trc.info(Trc.FINE, "SDK major=", Trc.str(sdkMajor), ", minor=",
                     Trc.str(sdkMinor), ", revision=",
                     Trc.str(sdkRev), ", release=",
                     Trc.str(sdkRel),
                     CLASS, "logVersions:211");
    }

    public static void checkVersions()
    {
        short orbMajorVersion = getVersionMajor();
        short orbMinorVersion = getVersionMinor();

        try
        {
            String message =
                "Cannot use ORB '" + Version.BUILD + "' with JDK '" +
                sdkVersion + "'";

            // An ORB at 1.4 or later needs a JDK of at least 1.4.0, and an older ORB needs a JDK
            // below it. For example, an older ORB on JDK 1.8.0 fails, because
            // sdkVersionLowerThan(1,4,0) is false.
            if (PartnerVersionUtil.isORB14OrGreater(orbMajorVersion,
                                                    orbMinorVersion))
            {
                if (sdkVersionLowerThan(1, 4, 0))
                {
                    System.err.println(message);

                    throw new IllegalStateException(message);
                }
            }
            else
            {
                if (!sdkVersionLowerThan(1, 4, 0))
                {
                    System.err.println(message);

                    throw new IllegalStateException(message);
                }
            }
        }
        catch (IllegalStateException iex)
        {
            // The IllegalStateException is thrown and caught in this same method. It is recorded
            // through ffdc and then rethrown as INITIALIZE with COMPLETED_NO, so callers see only
            // the CORBA exception.
            Trc.ffdc(iex, CLASS, "checkVersions:241");

            throw new INITIALIZE(iex.toString(),
                                 1229124869,
                                 CompletionStatus.COMPLETED_NO);
        }
    }

    public static void main(String[] args)
    {
        System.out.println(MAIN);
    }
}
