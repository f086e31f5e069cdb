/*
 * Holds one block's previous hash, own hash, timestamp, payload and nonce; the constructor copies
 * both hash arrays but stores the payload and nonce arrays by reference.
 */
package com.mycompany.blockchainnode;

import java.util.Arrays;

public class Block {
byte[] PrevHash;
byte[] Hash;
long TimeStamp;
byte[] data;
byte[] Nonce;

    public Block(byte[] PrevHash, byte[] Hash, long TimeStamp, byte[] data ,byte[] Nonce) {
        this.PrevHash = PrevHash.clone();
        this.Hash = Hash.clone();
        this.TimeStamp = TimeStamp;
        this.data = data;
        this.Nonce = Nonce;
    }

    @Override
    public String toString() {
        return "PrevHash:"+Arrays.toString(PrevHash)+"Hash:"+Arrays.toString(Hash)+"Timestamp:"+TimeStamp;
    }
    
}
