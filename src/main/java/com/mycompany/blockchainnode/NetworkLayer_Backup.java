/*
 * Connects to peers and floods blocks like NetworkLayer, but with a shorter exchange: the sender
 * writes the 32-byte hash at once, reads a one-byte reply, and sends the body only on 5.
 * ConnectPeers starts a Server thread, dials each IP after two seconds, then starts Send and
 * Receive. Send starts a SendData thread per peer for each queued block without waiting; Receive
 * starts one ReceiveData per stream, and the Receiving flag lets only one of them read a block
 * body at a time. Send and Receive loop forever, and a ReceiveData ends only on an exception.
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkLayer_Backup {
    static ServerSocket SS;
    static ArrayList<InputStream> InputStreams = new ArrayList();
    static ArrayList<OutputStream> OutputStreams = new ArrayList();
    static Deque<byte[]> BlocksToSend = new LinkedBlockingDeque<>();
    /**
     * Shared by all ReceiveData threads: compareAndSet(false, true) takes it and set(false) gives
     * it back.
     */
    static AtomicBoolean Receiving = new AtomicBoolean(false);
    public static void ConnectPeers(String[] IPs, int Port) throws InterruptedException {      
        new Server(Port);
        Thread.sleep(2000);
        // IPs is null when the command named no peers; then the node only accepts incoming
        // connections.
        if(IPs!=null){
            for(int i=0;i<IPs.length;i++){
                try {
                    Socket S = new Socket(IPs[i], Port);
                    System.out.println("connected to "+S.getRemoteSocketAddress().toString());
                    // The InputStreams lock guards both lists so their indices stay paired.
                    synchronized(InputStreams){
                        InputStreams.add(S.getInputStream());
                        OutputStreams.add(S.getOutputStream());
                    }
                } catch (IOException ex) {
                    Logger.getLogger(NetworkLayer_Backup.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        new Send();
        new Receive();
        
    }
    private static class Server extends Thread{
        int Port;
        Server(int Port){
            this.Port = Port;
            this.start();
        }
        @Override
        public void run() {
            try {
                SS = new ServerSocket(Port);
                // Stops accepting once MaxConnections output streams exist, counting peers this
                // node dialled.
                while(NetworkLayer_Backup.OutputStreams.size()<Constants.MaxConnections){
                    Socket S = SS.accept();
                    System.out.println(S.getRemoteSocketAddress().toString()+" connected");
                    InputStream IS = S.getInputStream();
                    OutputStream OS = S.getOutputStream();
                    synchronized(NetworkLayer_Backup.InputStreams){
                        NetworkLayer_Backup.InputStreams.add(IS);
                        NetworkLayer_Backup.OutputStreams.add(OS);
                    }
                }
            } catch (Exception ex) {
                Logger.getLogger(NetworkLayer_Backup.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    private static class Send extends Thread {
        Send(){
            this.start();
        }
        @Override
        public void run() { 
            while(true){
                // Takes one block per pass; with the queue empty it polls every 50 ms.
                if(NetworkLayer_Backup.BlocksToSend.size()>0){
                    System.out.println("New block found in the queque");
                    byte[] send = NetworkLayer_Backup.BlocksToSend.remove();
                    // Logs the first 33 bytes; copyOfRange pads with zeros if the block is
                    // shorter.
                    System.out.println(Arrays.toString(Arrays.copyOfRange(send, 0, 33)));
                    synchronized(NetworkLayer_Backup.InputStreams){
                        for(int i=0;i<NetworkLayer_Backup.OutputStreams.size();i++){
                            OutputStream tempOS = NetworkLayer_Backup.OutputStreams.get(i);
                            InputStream tempIS = NetworkLayer_Backup.InputStreams.get(i);
                            // The SendData threads are started and not joined, so the loop goes
                            // straight on to the next block.
                            new SendData(tempIS, tempOS,send);
                        }
                    }
                }else{
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(NetworkLayer_Backup.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
          
    }
    /**
     * One attempt to send a block to one peer: hash, a one-byte reply, then the body only if that
     * reply is 5.
     */
    private static class SendData extends Thread{
         InputStream IS;
         OutputStream OS;
         byte[] Send;
        public SendData(InputStream IS,OutputStream OS,byte[] Send){
            this.IS = IS;
            this.OS = OS;
            this.Send = Send;
            this.start();
        }        
        @Override
        public void run() {
            try {
                OS.write(Send, 0, 32);
                System.out.println(Arrays.toString(Arrays.copyOfRange(Send, 0, 33)));
                // read returns -1 at end of stream, which falls into the logged-response branch.
                int b  = IS.read();
                if(b==Constants.HashDontExist){
                    OS.write(Send,32,Send.length-32);
                    System.out.println("Sent a block to the neighbour");
                }else{
                    System.out.println("receieved response:"+b);
                }
            } catch (IOException ex) {
                Logger.getLogger(NetworkLayer_Backup.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    
    }
    
    private static class Receive extends Thread{
        Receive(){
            this.start();
        } 
        @Override
        public void run() {
            //Also start a receiver for each peer that connects later
            int i=0;
            while(true){
                synchronized(NetworkLayer_Backup.InputStreams){
                    // Resumes from the last index handled, so every 50 ms only newly added streams
                    // get a ReceiveData.
                    for(;i<NetworkLayer_Backup.OutputStreams.size();i++){
                        OutputStream tempOS = NetworkLayer_Backup.OutputStreams.get(i);
                        InputStream tempIS = NetworkLayer_Backup.InputStreams.get(i);
                        new ReceiveData(tempIS, tempOS);
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    Logger.getLogger(NetworkLayer_Backup.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
    }
    
    /**
     * Reads hashes from one peer in a loop: a known hash gets 2 and the loop continues, an unknown
     * one gets 5, then the body is read, added to Chain and queued for forwarding.
     */
    private static class ReceiveData extends Thread{
        InputStream IS;
        OutputStream OS;
        public ReceiveData(InputStream IS,OutputStream OS){
            this.IS = IS;
            this.OS = OS;
            this.start();
        }
        public void run() {
            try {
                while(true)
                {
                    byte[] Hash = Functions.readBytes(IS, 32);
                    System.out.println("Received Hash and printing tree chain");
                    // Prints the whole tree for every hash received.
                    Chain.printTree();
                    System.err.println(Arrays.toString(Hash));
                    // A read shorter than 32 bytes is logged and skipped, and the loop reads the
                    // next hash.
                    if(Hash.length!= 32){
                        System.out.println("error in reading hash");
                        continue;        
                    }
                                  
                    if(Chain.exists(Hash)){
                       // 2 differs from Constants.HashExist, but SendData only checks for 5, so
                       // any other byte means the body isn't sent.
                       OS.write(2);
                       System.out.println("Hash alread exist, written 2 to the client");
                       continue;
                   }else{
                       OS.write(Constants.HashDontExist);
                       System.out.println("written 5");
                    }
                    //Only one receiver reads a block body at a time
                    while(true)
                    {
                        // Spins every 10 ms until it takes the flag, so body reads from different
                        // peers never overlap.
                        if(NetworkLayer_Backup.Receiving.compareAndSet(false, true)){
                            try{
                                System.out.println("Receiving the block:"+ (Constants.BlockSize/8-32));
                                byte[] b = Functions.readBytes(IS, (Constants.BlockSize/8-32));
                                byte[] tempRawBlock = Functions.concat(Hash, b);
                                Chain.add(Functions.RawBlocktoObject(tempRawBlock));                    
                                // Forwarded to every peer, including the one it came from, which
                                // answers 2.
                                NetworkLayer_Backup.BlocksToSend.add(tempRawBlock);
                                System.out.println("Received block and forwarding");
                            }finally{
                                // Runs even when readBytes or Chain.add throws, so a failed read
                                // doesn't lock the other receivers out; the exception still ends
                                // this thread.
                                NetworkLayer_Backup.Receiving.set(false);
                            }
                            break;
                        }
                        Thread.sleep(10);
                    }
                }
            } catch (IOException ex) {
                // Any IO error, such as the peer closing the stream, ends this receiver for good.
                Logger.getLogger(NetworkLayer_Backup.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(NetworkLayer_Backup.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
}
