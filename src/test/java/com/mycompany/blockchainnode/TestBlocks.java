package com.mycompany.blockchainnode;

import java.math.BigInteger;

//Real blocks for the tests: the hash is the SHA-256 of the block's bytes and lies under the base target
class TestBlocks {

    static final byte[] Target = Functions.stretchTo32Bytes(new BigInteger("2").pow(235).toByteArray());

    static byte[] genesisHash() {
        byte[] Hash = new byte[32];
        Hash[31] = 55;
        return Hash;
    }

    static Block genesis() {
        return new Block(new byte[32], genesisHash(), System.currentTimeMillis(), null, null);
    }

    //The wire block: hash, nonce, prevHash, timestamp, data, then zeros up to Size bytes
    static byte[] mine(byte[] PrevHash, long TimeStamp, int Size) {
        byte[] Body = Functions.concat(Functions.concat(new byte[4], PrevHash), Functions.concat(Functions.longToBytes(TimeStamp), new byte[10]));
        for (int i = 0;; i++) {
            System.arraycopy(BlockchainNode.toByteArray(i), 0, Body, 0, 4);
            byte[] Hash = Functions.getHash(Body);
            if (Functions.compare(Target, Hash) >= 0) {
                return Functions.concat(Functions.concat(Hash, Body), new byte[Size - 86]);
            }
        }
    }

    static Block mineBlock(byte[] PrevHash, long TimeStamp) {
        return Functions.RawBlocktoObject(mine(PrevHash, TimeStamp, 86));
    }
}
