// Stand-in for the MindTerm SSH2 classes (com.mindbright.*) that SSHHelper and
// HelperSSH2TransportEventAdapter call, over Apache MINA SSHD (org.apache.sshd:sshd-core).
package com.mindbright.ssh2;

public final class SSH2 {

    private SSH2() {
    }

    /** "name major.minor extra", the package version a client announces. */
    public static String getPackageVersion(String name, int major, int minor, String extra) {
        return name + " " + major + "." + minor + " " + extra;
    }
}
