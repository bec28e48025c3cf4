package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Talks to net-snmp's snmpd, started on udp:127.0.0.1:161 for these tests. */
class SnmpAgentTest
{
    static final int[] SYS = { 1, 3, 6, 1, 2, 1, 1 };
    static final String DESCR = "valtarex test agent";
    static final String NAME = "testhost";

    @TempDir
    static Path dir;
    static Process agent;
    static SnmpPeer peer;

    @BeforeAll
    static void startAgent() throws Exception
    {
        File snmpd = new File("/usr/sbin/snmpd");
        assertTrue(snmpd.canExecute(), "snmpd is not installed (apt-get install snmpd)");
        Path conf = Files.writeString(dir.resolve("snmpd.conf"), "rocommunity public 127.0.0.1\n"
                + "rwcommunity private 127.0.0.1\nsysDescr " + DESCR + "\nsysName " + NAME + "\n");
        ProcessBuilder pb = new ProcessBuilder(snmpd.getPath(), "-f", "-Lo", "-C", "-c", conf.toString(),
                "udp:127.0.0.1:161").redirectErrorStream(true).redirectOutput(dir.resolve("snmpd.log").toFile());
        pb.environment().put("SNMP_PERSISTENT_DIR", dir.toString());
        pb.environment().put("MIBS", "");
        agent = pb.start();
        ThreadSnmpService.startup();
        peer = new SnmpPeer(InetAddress.getByName("127.0.0.1"));
        peer.setCommunity("public");
        peer.setWriteCommunity("private");
        peer.setTimeout(500);
        for (int i = 0; i < 20 && SnmpHelper.get(list(oid(1, 0), new AsnNull()), peer).getErrorStatus() != 0; i++)
        {
            assertTrue(agent.isAlive(), () -> "snmpd ended: " + log());
        }
        assertEquals(0, SnmpHelper.get(list(oid(1, 0), new AsnNull()), peer).getErrorStatus(), SnmpAgentTest::log);
        assertTrue(agent.isAlive(), () -> "another agent holds the port: " + log());
    }

    @AfterAll
    static void stopAgent() throws Exception
    {
        ThreadSnmpService.shutdown();
        if (agent != null)
        {
            agent.destroy();
            if (!agent.waitFor(5, TimeUnit.SECONDS))
            {
                agent.destroyForcibly();
            }
        }
    }

    static String log()
    {
        try
        {
            return Files.readString(dir.resolve("snmpd.log"));
        }
        catch (Exception e)
        {
            return e.toString();
        }
    }

    static AsnObjectIdentifier oid(int... tail)
    {
        int[] arcs = new int[SYS.length + tail.length];
        System.arraycopy(SYS, 0, arcs, 0, SYS.length);
        System.arraycopy(tail, 0, arcs, SYS.length, tail.length);
        return new AsnObjectIdentifier(arcs);
    }

    static VarBindList list(AsnObjectIdentifier oid, AsnObject value)
    {
        VarBindList list = new VarBindList();
        list.addVarBind(new VarBind(oid, value));
        return list;
    }

    static String text(VarBindList list, int index) throws Exception
    {
        return new String(((AsnOctetString) list.varbindAt(index).getAsnObject()).getOctetStringValue());
    }

    @Test
    void getTwoObjectsInOneRequest() throws Exception
    {
        VarBindList vbl = list(oid(1, 0), new AsnNull());
        vbl.addVarBind(new VarBind(oid(5, 0), new AsnNull()));
        SnmpRequest request = new SnmpRequest(vbl, peer.getAddress(), "public", 0xA0, 2000, 1);

        assertTrue(ThreadSnmpService.getInstance().request(request));
        assertEquals(0, request.getErrorStatus());
        assertEquals(2, request.getVarBindList().size());
        assertEquals(oid(1, 0).getStringValue(), request.getVarBindList().varbindAt(0).getOidName().getStringValue());
        assertEquals(DESCR, text(request.getVarBindList(), 0));
        assertEquals(NAME, text(request.getVarBindList(), 1));
    }

    @Test
    void getNextThroughMibAccess() throws Exception
    {
        SnmpResponse response = new SnmpMibAccess(peer).getNext(list(oid(), new AsnNull()));

        assertEquals(0, response.getErrorStatus());
        assertEquals(oid(1, 0).getStringValue(), response.getVarBindList().varbindAt(0).getOidName().getStringValue());
        assertEquals(DESCR, text(response.getVarBindList(), 0));
    }

    @Test
    void setWithWriteCommunityThenGet() throws Exception
    {
        String location = "rack " + System.nanoTime();
        SnmpMibAccess access = new SnmpMibAccess(peer);

        assertEquals(0, access.set(list(oid(6, 0), new AsnOctetString(location))).getErrorStatus());
        SnmpResponse response = access.get(list(oid(6, 0), new AsnNull()));
        assertEquals(0, response.getErrorStatus());
        assertEquals(location, text(response.getVarBindList(), 0));
    }

    @Test
    void setWithReadCommunityIsRefused() throws Exception
    {
        SnmpPeer reader = new SnmpPeer(peer.getAddress());
        reader.setCommunity("public");
        reader.setTimeout(1000);

        SnmpResponse response = SnmpHelper.set(list(oid(6, 0), new AsnOctetString("nowhere")), reader);
        assertEquals(2, response.getErrorStatus());
        assertEquals(1, response.getErrorIndex());
    }

    @Test
    void noAgentEndsWithStatus100AfterRetries() throws Exception
    {
        try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress("127.0.0.2", 161)))
        {
            // nothing listens on 127.0.0.2:161
        }
        SnmpRequest request = new SnmpRequest(list(oid(1, 0), new AsnNull()), InetAddress.getByName("127.0.0.2"),
                "public", 0xA0, 300, 2);
        long start = System.nanoTime();

        assertFalse(ThreadSnmpService.getInstance().request(request));
        long millis = (System.nanoTime() - start) / 1000000;
        assertEquals(100, request.getErrorStatus());
        assertTrue(millis >= 850 && millis < 5000, "took " + millis + " ms");
    }
}
