// Stand-in for the MindTerm SSH2 classes (com.mindbright.*) that SSHHelper and
// HelperSSH2TransportEventAdapter call, over Apache MINA SSHD (org.apache.sshd:sshd-core).
package com.mindbright.ssh2;

/** Events of an SSH2Transport; this adapter accepts every host key. */
public class SSH2TransportEventAdapter {

    /** Called during the key exchange with the server's host key; false refuses the host. */
    public boolean kexAuthenticateHost(SSH2Transport transport, SSH2Signature signature) {
        return true;
    }
}
