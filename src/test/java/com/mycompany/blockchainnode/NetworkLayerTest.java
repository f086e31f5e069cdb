package com.mycompany.blockchainnode;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

//The test is the node's one peer, speaking the byte protocol over loopback
public class NetworkLayerTest {

    static final int Port = 13001;

    @Test
    void exchangesBlocksWithAPeer() throws Exception {
        Constants.BlockSize = 1024;
        Thread Connect = new Thread(() -> {
            try {
                NetworkLayer.ConnectPeers(null, Port);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        });
        Connect.start();
        Socket Peer = null;
        while (Peer == null) {
            try {
                Peer = new Socket("localhost", Port);
            } catch (ConnectException ex) {
                Thread.sleep(20);
            }
        }
        Connect.join();
        try {
            InputStream IS = Peer.getInputStream();
            OutputStream OS = Peer.getOutputStream();

            //A block the node mines comes out whole: real, padded to BlockSize
            BlockchainNode.mine(1000, 1);
            byte[] Mined = takeOffer(IS, OS, Constants.HashDontExist);
            assertEquals(1024 / 8, Mined.length);
            assertArrayEquals(Chain.getFinalBlock().block.Hash, Arrays.copyOf(Mined, 32));
            assertArrayEquals(Functions.getHash(Arrays.copyOfRange(Mined, 32, 86)), Arrays.copyOf(Mined, 32));
            assertTrue(Functions.compare(TestBlocks.Target, Arrays.copyOf(Mined, 32)) >= 0);

            //A known hash is answered 1
            assertEquals(Constants.HashExist, offer(IS, OS, Mined));

            //A miner that cannot find a block in time mines on the peer's blocks and stops at the height asked
            Thread Miner = new Thread(() -> BlockchainNode.mine(10000000, 2));
            Miner.start();
            while (Chain.TreeHeight != 0) {
                Thread.sleep(10);
            }
            byte[] Parent = TestBlocks.genesisHash();
            for (int i = 0; i < 2; i++) {
                byte[] Block = TestBlocks.mine(Parent, System.currentTimeMillis(), 1024 / 8);
                Parent = Arrays.copyOf(Block, 32);
                assertEquals(Constants.HashDontExist, offer(IS, OS, Block));
                //Added to the chain and relayed on
                assertArrayEquals(Parent, takeOffer(IS, OS, Constants.HashExist));
                assertTrue(Chain.exists(Parent));
            }
            Miner.join(5000);
            assertFalse(Miner.isAlive());
            assertEquals(2, Chain.TreeHeight);
        } finally {
            //Reset while the peer is still there: every receiver must stop
            NetworkLayer.reset();
            Chain.reset();
            Peer.close();
        }
        assertEquals(0, receivers());
    }

    @Test
    void readsLatePeersUntilTheyLeave() throws Exception {
        Constants.BlockSize = 1024;
        Chain.initChain(TestBlocks.genesis(), 1000, 1);
        byte[] Known = Functions.concat(TestBlocks.genesisHash(), new byte[1024 / 8 - 32]);
        NetworkLayer.ConnectPeers(null, Port + 1);
        Socket Waiting = new Socket("localhost", Port + 1);
        try {
            //The node offers a block to a peer that answers 7 and then nothing
            NetworkLayer.BlocksToSend.add(Known);
            Waiting.setSoTimeout(3000);
            assertEquals(Constants.canYouReceiveBlock, Waiting.getInputStream().read());
            Waiting.getOutputStream().write(Constants.iCanReceiveBlock);
            Functions.readBytes(Waiting.getInputStream(), 32);
            //A peer that connects later is read too, until it leaves
            try (Socket Left = new Socket("localhost", Port + 1)) {
                Left.setSoTimeout(3000);
                assertEquals(Constants.HashExist, offer(Left.getInputStream(), Left.getOutputStream(), Known));
            }
            assertEquals(1, receivers());
        } finally {
            //Reset while the node still waits for the first peer's answer
            NetworkLayer.reset();
            Chain.reset();
            Waiting.close();
        }
        assertEquals(0, receivers());
    }

    @Test
    void backupLayerDialsTheGivenPeerAndReadsLatePeers() throws Exception {
        Constants.BlockSize = 1024;
        Chain.initChain(TestBlocks.genesis(), 1000, 1);
        //The node dials its own server: the address and port given are used
        NetworkLayer_Backup.ConnectPeers(new String[]{"localhost"}, Port + 2);
        Thread.sleep(100);
        assertEquals(2, NetworkLayer_Backup.InputStreams.size());
        byte[] Block = TestBlocks.mine(TestBlocks.genesisHash(), System.currentTimeMillis(), 1024 / 8);
        try (Socket Left = new Socket("localhost", Port + 2); Socket Peer = new Socket("localhost", Port + 2)) {
            //A late peer is read; it leaves in the middle of a block
            Left.setSoTimeout(3000);
            Left.getOutputStream().write(Block, 0, 32);
            assertEquals(Constants.HashDontExist, Left.getInputStream().read());
            Left.close();
            Thread.sleep(200);
            //The next peer's block is still taken
            Peer.setSoTimeout(3000);
            Peer.getOutputStream().write(Block, 0, 32);
            assertEquals(Constants.HashDontExist, Peer.getInputStream().read());
            Peer.getOutputStream().write(Block, 32, Block.length - 32);
            Thread.sleep(500);
            assertTrue(Chain.exists(Arrays.copyOf(Block, 32)));
        } finally {
            for (InputStream IS : NetworkLayer_Backup.InputStreams) {
                IS.close();
            }
            NetworkLayer_Backup.SS.close();
            Chain.reset();
        }
    }

    //Receivers still running a moment after their peer or the reset has closed the stream
    static long receivers() throws InterruptedException {
        Thread.sleep(200);
        return Thread.getAllStackTraces().keySet().stream().filter(T -> T.getClass().getSimpleName().equals("Receiver")).count();
    }

    //Offers a block as a peer does and returns the node's answer
    static int offer(InputStream IS, OutputStream OS, byte[] Block) throws Exception {
        OS.write(Constants.canYouReceiveBlock);
        assertEquals(Constants.iCanReceiveBlock, IS.read());
        OS.write(Block, 0, 32);
        int Code = IS.read();
        if (Code == Constants.HashDontExist) {
            OS.write(Block, 32, Block.length - 32);
        }
        return Code;
    }

    //Takes the node's offer, answers Code, and returns the hash, or the whole block when asked for
    static byte[] takeOffer(InputStream IS, OutputStream OS, int Code) throws Exception {
        assertEquals(Constants.canYouReceiveBlock, IS.read());
        OS.write(Constants.iCanReceiveBlock);
        byte[] Hash = Functions.readBytes(IS, 32);
        OS.write(Code);
        return Code == Constants.HashDontExist ? Functions.concat(Hash, Functions.readBytes(IS, Constants.BlockSize / 8 - 32)) : Hash;
    }
}
