// Stand-in for the channel framework's Version, outside code that no registry serves: it holds
// only the level that the ORB's Version reads.
package com.ibm.ws.channel.framework;

public class Version
    {

    public static final String versionString = "stand-in";
}
