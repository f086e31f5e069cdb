/*
 * Static byte helpers for the block code: fixed-width big-endian numbers, SHA-256 hashing,
 * unsigned comparison of hashes against targets, exact reads from a peer's stream, and parsing a
 * wire block into a Block. stretchTo32Bytes brings BigInteger byte arrays to the 32-byte form that
 * compare and the hashes use. The class keeps no state.
 */
package com.mycompany.blockchainnode;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Functions {

    //Big-endian number as exactly 32 bytes: zeros on the left, extra leading bytes dropped
    public static byte[] stretchTo32Bytes(byte[] Number) {
        byte[] Result = new byte[32];
        int Length = Math.min(Number.length, 32);
        // Copies the last Length bytes to the right end: {1,2} lands at indexes 30 and 31 and
        // reads as 258, and a 33-byte input loses its index 0.
        System.arraycopy(Number, Number.length - Length, Result, 32 - Length, Length);
        return Result;
    }

    public static byte[] longToBytes(long Value) {
        return ByteBuffer.allocate(8).putLong(Value).array();
    }

    public static byte[] concat(byte[] A, byte[] B) {
        byte[] Result = Arrays.copyOf(A, A.length + B.length);
        System.arraycopy(B, 0, Result, A.length, B.length);
        return Result;
    }

    public static byte[] getHash(byte[] Data) {
        try {
            // A new digest is made for each call, so calls from different threads share no digest
            // state.
            return MessageDigest.getInstance("SHA-256").digest(Data);
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must support SHA-256, so this is not expected to run.
            throw new IllegalStateException(ex);
        }
    }

    //Compares the two as unsigned big-endian numbers
    public static int compare(byte[] A, byte[] B) {
        // Signum 1 makes a leading 0x80 byte positive, and leading zero bytes do not change the
        // value, so {0,9} equals {9}.
        return new BigInteger(1, A).compareTo(new BigInteger(1, B));
    }

    //Reads exactly Length bytes, however the peer splits them
    public static byte[] readBytes(InputStream IS, int Length) throws IOException {
        // readNBytes blocks until Length bytes arrive and returns fewer only when the stream ends.
        byte[] Result = IS.readNBytes(Length);
        if (Result.length < Length) {
            throw new EOFException("Stream ended after " + Result.length + " of " + Length + " bytes");
        }
        return Result;
    }

    //Wire block: hash[0,32) nonce[32,36) prevHash[36,68) timestamp[68,76) data[76,86) padding
    public static Block RawBlocktoObject(byte[] Raw) {
        // The Block constructor takes prevHash, hash, timestamp, data, then nonce; bytes past 86
        // are padding and are not read.
        return new Block(Arrays.copyOfRange(Raw, 36, 68), Arrays.copyOfRange(Raw, 0, 32),
                ByteBuffer.wrap(Raw, 68, 8).getLong(), Arrays.copyOfRange(Raw, 76, 86), Arrays.copyOfRange(Raw, 32, 36));
    }
}
