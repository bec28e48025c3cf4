// Stand-in for the MindTerm SSH2 classes (com.mindbright.*) that SSHHelper and
// HelperSSH2TransportEventAdapter call, over Apache MINA SSHD (org.apache.sshd:sshd-core).
package com.mindbright.ssh2;

import java.util.Properties;

/** The preferences of a transport; MINA SSHD's defaults are used for the algorithms. */
public class SSH2Preferences {

    private final Properties properties;

    public SSH2Preferences(Properties properties) {
        this.properties = properties;
    }
}
