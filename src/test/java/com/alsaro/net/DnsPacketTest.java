/*
 * Checks DnsPacket's ones'-complement checksum on even and odd lengths, that a built packet keeps
 * its type byte, checksums to zero and gets a new identifier on each toBytes call, and that an
 * oversized payload is refused.
 */
package com.alsaro.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class DnsPacketTest {

    @Test
    public void checksumIsOnesComplementOfBigEndianWords() {
        // The words 0x0800 and 0x0000 sum to 0x0800, whose complement is 0xF7FF.
        assertEquals((short) 0xF7FF, DnsPacket.Companion.checksum(new byte[]{8, 0, 0, 0}, 4));
        // an odd final byte counts as a high byte: 0x0102 + 0x0300 = 0x0402
        assertEquals((short) ~0x0402, DnsPacket.Companion.checksum(new byte[]{1, 2, 3}, 3));
    }

    @Test
    public void packetCarriesTypeChecksumAndFreshIds() {
        DnsPacket packet = new DnsPacket((byte) 8, new byte[]{'h', 'i'});
        ByteBuffer first = packet.toBytes();
        byte[] bytes = new byte[first.remaining()];
        first.get(bytes);
        // Two payload bytes after eight header bytes.
        assertEquals(10, bytes.length);
        assertEquals(8, bytes[0]);
        // a packet with a correct checksum sums to zero
        assertEquals(0, DnsPacket.Companion.checksum(bytes, bytes.length));
        short id1 = (short) (((bytes[4] & 0xff) << 8) | (bytes[5] & 0xff));
        // A second toBytes call on the same packet must stamp a different identifier at offset 4.
        short id2 = packet.toBytes().getShort(4);
        assertNotEquals(id1, id2);
    }

    @Test(expected = IllegalArgumentException.class)
    public void oversizedPayloadIsRefused() {
        new DnsPacket((byte) 8, new byte[65508]);
    }
}
