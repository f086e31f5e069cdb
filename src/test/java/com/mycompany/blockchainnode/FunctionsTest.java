/*
 * Checks the Functions helpers: unsigned big-endian comparison and stretching to 32 bytes,
 * readBytes over a stream that hands out one byte per read, and parsing of a block mined by
 * TestBlocks, with each field taken from its offset.
 */
package com.mycompany.blockchainnode;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

public class FunctionsTest {

    @Test
    void numbersAreUnsignedBigEndianOf32Bytes() {
        // 0x80 is -128 as a signed byte, but read unsigned it is 128, above 127.
        assertTrue(Functions.compare(new byte[]{(byte) 0x80}, new byte[]{0x7f}) > 0);
        // {1,0} is 256, above the 255 of {0xff}.
        assertTrue(Functions.compare(new byte[]{1, 0}, new byte[]{(byte) 0xff}) > 0);
        assertEquals(0, Functions.compare(new byte[]{0, 9}, new byte[]{9}));

        byte[] Short = Functions.stretchTo32Bytes(new byte[]{1, 2});
        assertEquals(32, Short.length);
        // 1 * 256 + 2 gives 258.
        assertEquals(new BigInteger("258"), new BigInteger(1, Short));
        //2^255 has a sign byte in front: it is dropped
        BigInteger Big = new BigInteger("2").pow(255);
        assertEquals(33, Big.toByteArray().length);
        assertEquals(Big, new BigInteger(1, Functions.stretchTo32Bytes(Big.toByteArray())));
    }

    @Test
    void readBytesWaitsForShortReadsAndFailsAtTheEnd() throws IOException {
        InputStream OneByteAtATime = new FilterInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5})) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read returns at most one byte, so readNBytes has to loop to fill the
                // request.
                return super.read(b, off, Math.min(1, len));
            }
        };
        assertArrayEquals(new byte[]{1, 2, 3}, Functions.readBytes(OneByteAtATime, 3));
        // Only 2 bytes remain, so readNBytes returns 2 and readBytes throws EOFException.
        assertThrows(IOException.class, () -> Functions.readBytes(OneByteAtATime, 3));
    }

    @Test
    void parsesTheWireBlock() {
        byte[] PrevHash = Functions.getHash(new byte[]{42});
        long TimeStamp = 1234567890123L;
        // 86 bytes of fields followed by 42 zero bytes of padding, 128 in all.
        byte[] Raw = TestBlocks.mine(PrevHash, TimeStamp, 128);
        Block Parsed = Functions.RawBlocktoObject(Raw);
        // The hash covers nonce through data, bytes 32 to 86, and not the padding.
        assertArrayEquals(Functions.getHash(Arrays.copyOfRange(Raw, 32, 86)), Parsed.Hash);
        assertArrayEquals(Arrays.copyOfRange(Raw, 32, 36), Parsed.Nonce);
        assertArrayEquals(PrevHash, Parsed.PrevHash);
        assertEquals(TimeStamp, Parsed.TimeStamp);
        assertArrayEquals(Arrays.copyOfRange(Raw, 76, 86), Parsed.data);
    }
}
