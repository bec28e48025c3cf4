/*
 * Checks that MessageField's typed factories store values its typed getters read back, and that a
 * getter given too few bytes returns null instead of throwing.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MessageFieldTest
{
    @Test
    void valuesRoundTrip() throws Exception
    {
        MessageField s = MessageField.createMessageFieldShort(5, -300);
        assertEquals(5, s.getFieldId());
        // The short factory stores exactly two bytes, so -300 must come back as the same signed
        // 16-bit value.
        assertEquals(2, s.getFieldData().length);
        assertEquals(Short.valueOf((short)-300), s.getShort());
        assertEquals(Long.valueOf(0x0102030405060708L), MessageField.createMessageFieldLong(1, 0x0102030405060708L).getLong());
        assertEquals(Byte.valueOf((byte)0xAB), MessageField.createMessageFieldByte(1, 0xAB).getByte());
    }

    @Test
    void tooShortFieldGivesNull()
    {
        assertNull(new MessageField(1, new byte[1]).getShort());
        assertNull(new MessageField(1, new byte[7]).getLong());
        assertNull(new MessageField(1, new byte[0]).getByte());
    }
}
