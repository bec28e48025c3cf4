/*
 * Exercises the Adsap2 request and reply messages: their command ids, validity rules, reply
 * matching and byte layout. It then sends each request through a default request handler and
 * checks the connection pool's bookkeeping. Messages are built either through the create factories
 * or directly from Vectors of raw MessageFields made by fields. The last test flips the static
 * breakAfterFirst flag and edits the pool's shared key maps, and its finally block restores both
 * so that other tests start from the same state.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import sun.misc.Unsafe;

class Adsap2MessageTest
{
    // a self-signed test certificate (CN=t)
    private static final String CERT = "MIIBLzCB16ADAgECAghPxYvI6hvLwDAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwF0MCAXDTI2MTIxNzE4MDczOVoYDzIxMjYxMTIzMTgwNzM5WjAMMQowCAYDVQQDEwF0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEfwM1i5TgQJFUTvlMH3S1sfB3R6Plby2xbHEkxYGMao4hVpYy6JxvW+gF/Bh06RPaeUd3Pwz44f/KRI+poBvA+qMhMB8wHQYDVR0OBBYEFBEyyASso0KXY2SOsfw+a7h1671rMAoGCCqGSM49BAMCA0cAMEQCID/4PvGwFPaSt7U+ybHPiao3EXgFYt41zL2KOTjOs49HAiA6oNp7QoOcBlK4G+wgQVpiOkzNw+YExRIWAPTDb6YtDA==";

    /**
     * Parses the Base64 DER constant into a new X509Certificate on each call.
     */
    private static X509Certificate cert() throws Exception
    {
        return (X509Certificate)CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERT)));
    }

    /**
     * Each id gets a short field of value 1; for example, fields(1, 2) serialises as 1, 0, 2, 0, 1
     * and 2, 0, 2, 0, 1.
     */
    private static Vector fields(int... ids) throws Exception
    {
        Vector v = new Vector();
        for (int id : ids)
        {
            v.add(MessageField.createMessageFieldShort(id, 1));
        }
        return v;
    }

    /**
     * A request must accept a reply to its own command and reject both a reply to another command
     * and null.
     */
    private static void assertReplies(Adsap2Message request, Adsap2Message good, Adsap2Message bad)
    {
        assertTrue(request.isReplyValid(good));
        assertFalse(request.isReplyValid(bad));
        assertFalse(request.isReplyValid(null));
    }

    @Test
    void repliesCarryTheirStatus() throws Exception
    {
        // Reply command ids run 129 to 132, and statuses are kept as given, including 256, 300 and
        // negative values.
        Adsap2StatusReply[] replies = {
            Adsap2StatusReply.createSetCertificatesReply(256), Adsap2StatusReply.createClearCertificatesReply(7),
            Adsap2PreauthorizeReply.createPreauthorizeReply(300), Adsap2AuthorizeReply.createAuthorizeReply(-2) };
        int[] commands = { 129, 130, 131, 132 };
        int[] statuses = { 256, 7, 300, -2 };
        for (int i = 0; i < replies.length; i++)
        {
            assertEquals(commands[i], replies[i].getCommandId());
            assertEquals(statuses[i], replies[i].getStatus());
            assertTrue(replies[i].isValid());
        }
        // Missing fields or a missing status field make a reply invalid, and reading its status
        // then throws.
        assertFalse(new Adsap2StatusReply(129, null).isValid());
        assertFalse(new Adsap2AuthorizeReply(fields(2)).isValid());
        assertThrows(ExceptionRequestFailed.class, () -> new Adsap2PreauthorizeReply(null).getStatus());
    }

    @Test
    void setCertificatesRequestNeedsAllThreeFields() throws Exception
    {
        // created from raw fields: createMessageFieldPrivateKey checks the key format against hidden strings
        Adsap2SetCertificatesRequest request = new Adsap2SetCertificatesRequest(fields(1, 2, 3));
        assertEquals(1, request.getCommandId());
        assertTrue(request.isValid());
        // Leaving out any one of fields 1, 2 or 3 makes the request invalid.
        assertFalse(new Adsap2SetCertificatesRequest(fields(1, 2)).isValid());
        assertFalse(new Adsap2SetCertificatesRequest(fields(2, 3)).isValid());
        // Matching goes by command, so a clear reply is rejected even though it carries the same
        // status 256.
        assertReplies(request, Adsap2StatusReply.createSetCertificatesReply(256),
            Adsap2StatusReply.createClearCertificatesReply(256));
        // A null third argument makes the factory throw rather than build an invalid request.
        assertThrows(ExceptionRequestFailed.class,
            () -> Adsap2SetCertificatesRequest.createSetCertificatesRequest(cert(), cert(), null));
    }

    @Test
    void clearAndPreauthorizeRequests() throws Exception
    {
        Adsap2ClearCertificatesRequest clear = Adsap2ClearCertificatesRequest.createClearCertificatesRequest();
        assertTrue(clear.isValid());
        // A clear request is valid only with no fields at all.
        assertFalse(new Adsap2ClearCertificatesRequest(fields(1)).isValid());
        assertReplies(clear, Adsap2StatusReply.createClearCertificatesReply(256),
            Adsap2StatusReply.createSetCertificatesReply(256));

        Adsap2PreauthorizeRequest preauth = Adsap2PreauthorizeRequest.createPreauthorizeRequest(cert());
        assertEquals(3, preauth.getCommandId());
        assertTrue(preauth.isValid());
        // Field 2 on its own is not enough for a preauthorize request.
        assertFalse(new Adsap2PreauthorizeRequest(fields(2)).isValid());
        assertReplies(preauth, Adsap2PreauthorizeReply.createPreauthorizeReply(256),
            Adsap2AuthorizeReply.createAuthorizeReply(256));
    }

    @Test
    void authorizeRequestForms() throws Exception
    {
        Adsap2AuthorizeRequest request = Adsap2AuthorizeRequest.createAuthorizeRequest(cert());
        assertEquals(4, request.getCommandId());
        assertTrue(request.isValid());
        assertReplies(request, Adsap2AuthorizeReply.createAuthorizeReply(256),
            Adsap2PreauthorizeReply.createPreauthorizeReply(256));
        // A null certificate makes the factory throw.
        assertThrows(ExceptionRequestFailed.class,
            () -> Adsap2AuthorizeRequest.createAuthorizeRequest((X509Certificate)null));

        // the id forms, from raw fields (their UTF fields need the hidden charset): id 2, signature 4,
        // vContainer 5 or public key 3, feature key count 6, feature keys from 7
        Vector v = fields(2, 4, 5);
        // A count of 2 requires feature keys in fields 7 and 8.
        v.add(MessageField.createMessageFieldShort(6, 2));
        v.add(new MessageField(7, new byte[1]));
        // With only key 7 present, the request falls one key short of the count.
        assertFalse(new Adsap2AuthorizeRequest(v).isValid());
        v.add(new MessageField(8, new byte[1]));
        assertTrue(new Adsap2AuthorizeRequest(v).isValid());
        assertEquals(2, new Adsap2AuthorizeRequest(v).getFieldDataShort(6));
        // Index 2 is field 5, so the request now lacks both field 5 and field 3.
        v.remove(2);
        assertFalse(new Adsap2AuthorizeRequest(v).isValid());
        // Field 3 takes the place of field 5 and makes the request valid again.
        v.add(MessageField.createMessageFieldShort(3, 0));
        assertTrue(new Adsap2AuthorizeRequest(v).isValid());
        // Without the count field 6, fields 2, 4 and 5 alone are invalid.
        assertFalse(new Adsap2AuthorizeRequest(fields(2, 4, 5)).isValid());
    }

    @Test
    void toByteArrayLayout() throws Exception
    {
        X509Certificate cert = cert();
        byte[] data = cert.getEncoded();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        // Expected layout: a byte 1, the command id, an int body length, then each field as an id
        // byte, a short length and its data, followed by 0xFF and a closing 13.
        out.writeByte(1);
        out.writeByte(4);
        // The length counts the field header, the data and the 0xFF; for a 300-byte certificate it
        // is 1 + 2 + 300 + 1 = 304.
        out.writeInt(1 + 2 + data.length + 1);
        out.writeByte(1);
        out.writeShort(data.length);
        out.write(data);
        out.writeByte(0xFF);
        out.writeByte(13);
        assertArrayEquals(expected.toByteArray(), Adsap2AuthorizeRequest.createAuthorizeRequest(cert).toByteArray());
        // With no fields the length is 0 and no 0xFF is written.
        assertArrayEquals(new byte[] { 1, 2, 0, 0, 0, 0, 13 },
            Adsap2ClearCertificatesRequest.createClearCertificatesRequest().toByteArray());
    }

    @Test
    void handlerAnswersEachRequest() throws Exception
    {
        // An anonymous subclass with no overrides, so only the handler's default behaviour is
        // tested.
        AbstractAdsap2RequestHandler handler = new AbstractAdsap2RequestHandler() {};
        Adsap2Message[] requests = { new Adsap2SetCertificatesRequest(fields(1, 2, 3)),
            Adsap2ClearCertificatesRequest.createClearCertificatesRequest(),
            Adsap2PreauthorizeRequest.createPreauthorizeRequest(cert()),
            Adsap2AuthorizeRequest.createAuthorizeRequest(cert()) };
        for (Adsap2Message request : requests)
        {
            Adsap2StatusReply reply = (Adsap2StatusReply)handler.handleRequest("127.0.0.1", request);
            // The reply id is 128 plus the request id; for example, authorize 4 gives 132.
            assertEquals(128 + request.getCommandId(), reply.getCommandId());
            assertEquals(256, reply.getStatus());
            assertTrue(request.isReplyValid(reply));
        }
        // An invalid request and a null request throw ExceptionRequestFailed, while the unknown
        // command 9 throws ExceptionNotSupported.
        assertThrows(ExceptionRequestFailed.class,
            () -> handler.handleRequest("127.0.0.1", new Adsap2PreauthorizeRequest(null)));
        assertThrows(ExceptionRequestFailed.class, () -> handler.handleRequest("127.0.0.1", null));
        assertThrows(ExceptionNotSupported.class, () -> handler.handleRequest("127.0.0.1", new Adsap2Message(9, null)));
    }

    @Test
    void poolGivesTheSlotBackWhenNoSessionCanBeMade() throws Exception
    {
        // Adsap2Client parses its timeout from a hidden (empty) property default, so createSession fails here
        Adsap2ConnectionPool pool = Adsap2ConnectionPool.getInstance();
        // The key carries only an address.
        Adsap2Key key = new Adsap2Key("127.0.0.1", null, null, null);
        assertThrows(Exception.class, () -> pool.borrowObject(key));
        // A failed borrow must leave no active count and no entry in the active key map.
        assertEquals(0, pool.getNumActive(key));
        assertTrue(Adsap2ConnectionPool.getActiveKeys().isEmpty());
    }

    @Test
    void breakAfterFirstLosesNoFieldAndNoSession() throws Exception
    {
        // a bare client, only a key here: the constructor parses a hidden (empty) timeout default
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // allocateInstance creates each client without running its constructor, so the clients
        // exist only to serve as map keys.
        Adsap2Client a = (Adsap2Client)((Unsafe)f.get(null)).allocateInstance(Adsap2Client.class);
        Adsap2Client b = (Adsap2Client)((Unsafe)f.get(null)).allocateInstance(Adsap2Client.class);
        HashMap active = Adsap2ConnectionPool.getActiveKeys();
        // A static flag, so it is reset in finally to keep it from leaking into other tests.
        Adsap2Message.breakAfterFirst = true;
        try
        {
            // The body length is 11: two fields of five bytes each, plus the 0xFF.
            assertArrayEquals(new byte[] { 1, 2, 0, 0, 0, 11, 1, 0, 2, 0, 1, 2, 0, 2, 0, 1, (byte)0xFF, 13 },
                new Adsap2Message(2, fields(1, 2)).toByteArray());

            // Entries are added under the map's own lock, and both clients share one address so
            // that clearByAddress has to handle two matches.
            synchronized (active)
            {
                active.put(a, new Adsap2Key("127.0.0.1", null, null, null));
                active.put(b, new Adsap2Key("127.0.0.1", null, null, null));
            }
            Adsap2ConnectionPool.clearByAddress("127.0.0.1");
            // Both clients must move to the cleared keys, not just the first one found.
            assertTrue(Adsap2ConnectionPool.getClearedKeys().containsKey(a));
            assertTrue(Adsap2ConnectionPool.getClearedKeys().containsKey(b));
        }
        finally
        {
            Adsap2Message.breakAfterFirst = false;
            synchronized (active)
            {
                // Both clients are removed from both maps; the pool test checks that the active
                // keys are empty and would otherwise fail.
                active.keySet().removeAll(List.of(a, b));
                Adsap2ConnectionPool.getClearedKeys().keySet().removeAll(List.of(a, b));
            }
        }
    }
}
