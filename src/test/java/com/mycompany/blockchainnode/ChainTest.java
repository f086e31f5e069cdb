package com.mycompany.blockchainnode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

public class ChainTest {

    static final int TimeToMine = 1000000;

    @AfterEach
    void reset() {
        Chain.reset();
    }

    @Test
    void keepsForksTunesDifficultyAndForgetsAtReset() {
        long Now = System.currentTimeMillis();
        Block A1 = TestBlocks.mineBlock(TestBlocks.genesisHash(), Now);
        Block A2 = TestBlocks.mineBlock(A1.Hash, Now - 2 * TimeToMine);
        Block B1 = TestBlocks.mineBlock(TestBlocks.genesisHash(), Now - 100L * TimeToMine);
        Block B2 = TestBlocks.mineBlock(B1.Hash, Now);
        Chain.initChain(TestBlocks.genesis(), TimeToMine, 2.0);

        //Parent not known yet: left out
        Chain.add(A2);
        assertFalse(Chain.exists(A2.Hash));
        assertEquals(1, Chain.BlocksCount);

        //100 times too slow: the difficulty falls by 4 at most
        Chain.add(B1);
        assertSame(B1, Chain.getFinalBlock().block);
        assertEquals(0.5, Chain.getFinalBlock().difficulty, 1e-9);

        //The first block to reach a height stays the tip
        Chain.add(A1);
        assertSame(B1, Chain.getFinalBlock().block);

        //A1 came at once: up by 4 at most; A2 took twice TimeToMine: halved
        Chain.add(A2);
        assertSame(A2, Chain.getFinalBlock().block);
        assertEquals(2.0 * 4 / 2, Chain.getFinalBlock().difficulty, 0.02);

        Chain.add(B2);
        assertSame(A2, Chain.getFinalBlock().block);
        assertTrue(Chain.exists(B2.Hash));
        assertEquals(2, Chain.TreeHeight);
        assertEquals(5, Chain.BlocksCount);

        Chain.reset();
        Chain.add(A1);
        assertFalse(Chain.exists(A1.Hash));
        assertEquals(0, Chain.TreeHeight);
        assertEquals(0, Chain.BlocksCount);
    }
}
