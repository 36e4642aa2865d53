package com.ibm.rmi.util;

public class PartnerVersionUtil
    {

    /**
     * 0x1727: the first two hexadecimal digits are the ORB level (1.7).
     */
    public static final short ORB_MAJOR = 0x1727;
    public static final short ORB_MINOR = 0;

    public static short getORB_MAJOR()
    {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR()
    {
        return ORB_MINOR;
    }

    public static boolean isORB14OrGreater(short major, short minor)
    {
        return major >= 0x1400;
    }
}
