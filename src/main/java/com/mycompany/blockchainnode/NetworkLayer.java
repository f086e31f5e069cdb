/*
 * Connects this node to its peers over TCP and floods mined or received blocks to them.
 * ConnectPeers starts a Server thread for incoming peers, dials each given IP on the same port,
 * then starts Send, which drains BlocksToSend through one SendData per peer, and Receive, which
 * starts one Receiver per stream. A peer is one index shared by InputStreams, OutputStreams,
 * Sockets, SynReading and canWrite. A transfer is byte 6, reply 7, the 32-byte hash, reply 1 or 5,
 * and on 5 the block body. reset stops the loops through the Reset flag and clears the shared
 * state.
 */
package com.mycompany.blockchainnode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkLayer {

    /**
     * Appended only under the Sockets lock, together with the matching output stream and socket,
     * so index i names the same peer in all three lists.
     */
    static ArrayList<InputStream> InputStreams = new ArrayList();

    static ArrayList<OutputStream> OutputStreams = new ArrayList();

    /**
     * Raw blocks, hash first and BlockSize/8 bytes long, waiting to go to every peer; the miner,
     * the Receiver threads and Send all touch it, hence a concurrent deque.
     */
    static Deque<byte[]> BlocksToSend = new LinkedBlockingDeque<>();

    static ArrayList<Socket> Sockets = new ArrayList<>();
    /**
     * SynReading[i] is true while this node's Receiver is mid-transfer with peer i, which holds
     * off SendData on that socket; canWrite[i] is raised by Receiver when peer i answers 7 and
     * cleared by SendData when its exchange ends.
     */
    static boolean SynReading[] = new boolean[Constants.MaxConnections];
    static boolean canWrite[] = new boolean[Constants.MaxConnections];

    /**
     * Checked by the Send, Receive and Receiver loops; true only while reset runs.
     */
    static boolean Reset = false;
    static ServerSocket SS;

//Function to establish the connections
    static void ConnectPeers(String[] IPs, int Port) throws InterruptedException {
        new Server(Port);
        // Gives the Server thread a second to open its listening socket before dialling out.
        Thread.sleep(1000);
        ConnectasClient(IPs, Port);
        // Send reads the peer lists afresh for each block, and Receive keeps polling them, so
        // peers accepted later are included.
        new Send();
        new Receive();

    }

    //Resets the network layer 
    public static void reset() throws Exception {
        Reset = true;
        //Close all the sockets
        for (int i = 0; i < Sockets.size(); i++) {
            // Closing each socket ends blocked reads in Receiver and SendData, so those threads
            // leave through their -1 or exception paths.
            Sockets.get(i).close();
        }
        // Wait for the threads to finish their job
        Thread.sleep(1000);
        //Clear data structures and setup for next experiment run
        InputStreams.clear();
        OutputStreams.clear();
        Sockets.clear();
        BlocksToSend.clear();
        Arrays.fill(canWrite, false);
        Arrays.fill(SynReading, false);
        // Reset returns to false only after the one-second wait and the clearing, so the loops
        // stopped above have had time to see it.
        Reset = false;
        // A Server thread still blocked in accept throws when SS closes, logs it and ends; the
        // next ConnectPeers opens a new ServerSocket.
        SS.close();
    }

    /**
     * Accepts peers until MaxConnections output streams are registered, a count that includes
     * connections made by ConnectasClient.
     */
    private static class Server extends Thread {

        int Port;

        Server(int Port) {
            this.Port = Port;
            this.start();
        }

        @Override
        public void run() {
            try {
                SS = new ServerSocket(Port);
                while (OutputStreams.size() < Constants.MaxConnections) {
                    Socket S = SS.accept();
                    synchronized (Sockets) {
                        InputStreams.add(S.getInputStream());
                        OutputStreams.add(S.getOutputStream());
                        Sockets.add(S);
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private static void ConnectasClient(String[] IPs, int Port) {
        // A peer that can't be reached is logged and skipped, and the remaining IPs are still
        // tried.
        if (IPs != null) {
            for (int i = 0; i < IPs.length; i++) {
                try {

                    Socket S = new Socket(IPs[i], Port);
                    synchronized (Sockets) {
                        InputStreams.add(S.getInputStream());
                        OutputStreams.add(S.getOutputStream());
                        Sockets.add(S);
                    }
                } catch (IOException ex) {
                    Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }
    }

    /**
     * Broadcasts one queued block at a time: one SendData thread per peer, then joins them all, so
     * a block finishes with every peer before the next is taken.
     */
    private static class Send extends Thread {

        public Send() {

            this.start();
        }

        @Override
        public void run() {

            while (!Reset) {
                if (BlocksToSend.size() > 0) {
                    System.out.println("New block and transmitting to " + OutputStreams.size() + "nodes");
                    byte[] toSend = BlocksToSend.remove();
                    ArrayList<Thread> Threads = new ArrayList();
                    // Holding the Sockets lock keeps a peer being added from leaving the lists at
                    // different lengths during the loop.
                    synchronized (Sockets) {
                        for (int i = 0; i < OutputStreams.size(); i++) {
                            Thread t = new SendData(OutputStreams.get(i), InputStreams.get(i), toSend, i);
                            Threads.add(t);
                        }
                    }
                    for (int i = 0; i < Threads.size(); i++) {
                        try {
                            Threads.get(i).join();
                        } catch (InterruptedException ex) {
                            Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            }
        }

        /**
         * Runs the sending side of one transfer with peer Id. It waits while SynReading[Id] shows
         * an incoming transfer, writes 6, then relies on this node's Receiver for Id to read the
         * peer's 7 and raise canWrite[Id]; while canWrite is set that Receiver reads nothing, so
         * the one-byte reply read here reaches SendData.
         */
        private static class SendData extends Thread {

            OutputStream OS;
            byte[] data;
            int Id;
            InputStream IS;

            public SendData(OutputStream OS, InputStream IS, byte[] data, int Id) {
                this.OS = OS;
                this.data = data;
                this.Id = Id;
                this.IS = IS;
                this.start();
            }

            @Override
            public void run() {

                try {
                    System.out.println("Sending data to " + Sockets.get(Id).getRemoteSocketAddress().toString());
                    while (true) {

                        if (!SynReading[Id]) {
                            //Send 6
                            OS.write(Constants.canYouReceiveBlock);
                            //wait for ack
                            while (!canWrite[Id]) {
                                Thread.sleep(10);
                            }
                            //Send 1st 32 bytes which is hash of the block
                            OS.write(data, 0, 32);
                            System.out.println("Written hash to " + Sockets.get(Id).getRemoteSocketAddress().toString());
                            //Read the peer's response
                            int Code = IS.read();
                            // 1 means the peer already has this hash, so only the 32 hash bytes
                            // were sent.
                            if (Code == Constants.HashExist) {
                                System.out.println("Hash exists in the " + Sockets.get(Id).getRemoteSocketAddress().toString());
                            } else if (Code == Constants.HashDontExist) {

                                // The peer reads exactly BlockSize/8 - 32 body bytes, which
                                // matches data.length - 32 for blocks padded to BlockSize/8.
                                OS.write(data, 32, data.length - 32);
                            } else {
                                System.out.println("Unknown response code:" + Code);
                            }
                            // Clearing canWrite releases the Receiver spinning on it, so it
                            // resumes reading commands from this peer.
                            canWrite[Id] = false;
                            return;

                        }

                        Thread.sleep(10);

                    }

                } catch (Exception ex) {
                    Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }
    }

    /**
     * i keeps its value across passes, so each stream index gets exactly one Receiver, including
     * peers added after startup.
     */
    private static class Receive extends Thread {

        public Receive() {
            this.start();
        }

        @Override
        public void run() {
            //Also start a receiver for each peer that connects later, until reset
            int i = 0;
            while (!Reset) {
                synchronized (Sockets) {
                    for (; i < InputStreams.size(); i++) {
                        new Receiver(InputStreams.get(i), OutputStreams.get(i), i);

                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Handles every byte the peer at index Id sends first: 6 starts an incoming transfer, 7
     * answers this node's own SendData, and any other value is skipped.
     */
    private static class Receiver extends Thread {

        InputStream IS;
        OutputStream OS;
        int Id;

        public Receiver(InputStream IS, OutputStream OS, int Id) {
            this.IS = IS;
            this.OS = OS;
            this.Id = Id;
            this.start();
        }

        @Override
        public void run() {

            while (!Reset) {
                try {
                    //Wait for the ready to receive and send back "iCanReceive"
                    int k = IS.read();
                    //The peer has closed the connection
                    if (k == -1) {
                        return;
                    }
                    // SynReading[Id] keeps the local SendData for Id from writing its own 6 on
                    // this socket while this exchange runs.
                    if (k == Constants.canYouReceiveBlock) {
                        SynReading[Id] = true;
                        OS.write(Constants.iCanReceiveBlock);
                        //Read the next 32 bytes as it is Hash of a Block.
                        byte[] Hash = Functions.readBytes(IS, 32);

                        //Check the hash's existence
                        if (Chain.exists(Hash)) {
                            System.out.println("Received Hash from " + Sockets.get(Id).getRemoteSocketAddress().toString());
                            // A known hash gets 1, so a forwarded block arriving back at a node
                            // that has it stops spreading here.
                            OS.write(Constants.HashExist);
                        } else {
                            OS.write(Constants.HashDontExist);
                            // Body length comes from Constants.BlockSize set by the mine command;
                            // e.g. 8192 bits gives 1024 - 32 = 992 bytes.
                            byte[] pBlock = Functions.readBytes(IS, Constants.BlockSize / 8 - 32);

                            System.out.println("Received Block from " + Sockets.get(Id).getRemoteSocketAddress().toString());
                            byte[] fBlock = Functions.concat(Hash, pBlock);
                            Chain.add(Functions.RawBlocktoObject(fBlock));
                            // Forwarded at the tail, behind the miner's own blocks, to every peer
                            // including the sender, which answers 1.
                            BlocksToSend.add(fBlock);
                            System.out.println("Added block to the queue and chain from " + Sockets.get(Id).getRemoteSocketAddress().toString());
                        }
                        SynReading[Id] = false;
                    }

                    if (k == Constants.iCanReceiveBlock) {
                        // This loop reads nothing until SendData clears canWrite after reading the
                        // peer's 1 or 5 reply.
                        canWrite[Id] = true;
                        while (canWrite[Id]) {
                            Thread.sleep(10);
                        }
                    }

                } catch (Exception ex) {
                    // Also reached when reset closes the socket.
                    Logger.getLogger(NetworkLayer.class.getName()).log(Level.SEVERE, null, ex);
                    //The stream is closed or broken: this peer is done
                    return;
                }
            }
        }
    }

}
