/*
 * Runs one node under a controller: main connects to host args[0] on Constants.ControllerPort and
 * treats each line containing "mine" as one experiment run. A run parses peers, port and mining
 * settings, stores block size and mining time in Constants, connects peers through NetworkLayer,
 * calls mine, reports the chain's height and block count back, then resets Chain and NetworkLayer
 * for the next command. mine builds a fixed genesis block and does proof of work until Chain
 * reaches the requested height, adding each found block to Chain and to the front of
 * NetworkLayer.BlocksToSend.
 */
package com.mycompany.blockchainnode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.util.Random;

public class BlockchainNode {

    public static void main(String[] args) throws Exception {
        Socket S = new Socket(args[0], Constants.ControllerPort);
        BufferedReader Br = new BufferedReader(new InputStreamReader(S.getInputStream()));
        BufferedWriter Bw = new BufferedWriter(new OutputStreamWriter(S.getOutputStream()));
        System.out.println("Connected to controller");
        String line = "";
        // Ends when the controller closes the connection; lines without "mine" are only logged.
        while ((line = Br.readLine()) != null) {
            if (line.contains("mine")) {
                System.out.println("Received mining command : " + line);
                // Tokens are split on single spaces, and tokens 1 to 5 are read by position as
                // key=value with the keys ignored; token 1's value is a comma list of peer hosts,
                // e.g. a value of a,b gives IPs {a, b}.
                String[] Arguments = line.split(" ");

                String[] IPs = null;
                // An empty value leaves split("=") with one element, so IPs stays null and this
                // node dials no peers, only accepting incoming ones.
                if (Arguments[1].split("=").length == 2) {
                    if (Arguments[1].split("=")[1].contains(",")) {
                        IPs = Arguments[1].split("=")[1].split(",");
                    } else {
                        IPs = new String[1];
                        IPs[0] = Arguments[1].split("=")[1];
                    }

                }
                // A missing or non-numeric token throws here and ends main.
                int port = Integer.parseInt(Arguments[2].split("=")[1]);
                int BlockSize = Integer.parseInt(Arguments[3].split("=")[1]);
                int TimeToMine = Integer.parseInt(Arguments[4].split("=")[1]);
                int BlocksToMine = Integer.parseInt(Arguments[5].split("=")[1]);
                // Set before ConnectPeers because Receiver threads size incoming blocks from
                // Constants.BlockSize.
                Constants.BlockSize = BlockSize;
                Constants.TimeToMine = TimeToMine;
                System.out.println("Starting server and connecting to peers");
                NetworkLayer.ConnectPeers(IPs, port);
                System.out.println("TimeToMine:" + TimeToMine + " BlocksToMine:" + BlocksToMine);
                Thread.sleep(2000);
                mine(TimeToMine, BlocksToMine);
                // Report format: local address, then Height= and NoOfNodes= taken from Chain after
                // mine returns.
                String Send = S.getLocalSocketAddress().toString() + " Height=" + Chain.TreeHeight + " NoOfNodes=" + Chain.BlocksCount;
                Bw.write(Send);
                Bw.newLine();
                Bw.flush();
                System.out.println("Sent details to the controller");
                Chain.reset();
                System.out.println("chain was resetted");
                Thread.sleep(2000);
                // Stops the network threads, closes the peer and server sockets and empties the
                // send queue before the next command is read.
                NetworkLayer.reset();
                System.out.println("Network Layer resetted");
            } else {
                System.out.println("Unknown command:" + line);
            }
        }
    }

    /**
     * A candidate is accepted when Functions.compare(Difficulty, hash) is not negative. The target
     * is recomputed whenever the difficulty on Chain's last node changes, and the current attempt
     * stops early when another node's block raises Chain.TreeHeight.
     */
    public static void mine(int TimeToMine, int BlocksToMine) {
        // Base target 2^235, matching CurrentDifficulty 1.0; stretchTo32Bytes gives it the 32-byte
        // width used when comparing against hashes.
        BigInteger BaseDifficultyValue = new BigInteger("2").pow(235);
        double CurrentDifficulty = 1.0;
        byte[] Difficulty = BaseDifficultyValue.toByteArray();
        Difficulty = Functions.stretchTo32Bytes(Difficulty);
        byte[] PrevHash = new byte[32];
        byte[] Hash = new byte[32];
        // Genesis hashes are fixed bytes, so every node starts from the same genesis hash and
        // peers' blocks can link to it.
        PrevHash[31] = 0;
        Hash[31] = 55;

        Block Genesis = new Block(PrevHash, Hash, System.currentTimeMillis(), null, null);
        // Integer division happens before widening: 2500 ms gives 2.0, and anything under 1000
        // gives 0.0.
        double GuessedDifficulty = (TimeToMine / 1000);
        Chain.initChain(Genesis, TimeToMine, GuessedDifficulty);
        System.out.println("Intialised the chain with guessed difficulty:" + GuessedDifficulty);
        while (Chain.TreeHeight < BlocksToMine) {
            int tempHeight = Chain.TreeHeight;

            Chain.Tree LastNode = Chain.getFinalBlock();

            Block LastBlock = LastNode.block;
            double tempDifficulty = LastNode.difficulty;
            System.out.println("temp Difficulty:" + tempDifficulty);
            if (tempDifficulty != CurrentDifficulty) {

                CurrentDifficulty = tempDifficulty;

                //Target = base target / difficulty, scaled by 10000 to keep four decimals
                BigInteger DifficultyValue = BaseDifficultyValue.multiply(new BigInteger("10000"));
                // Example: difficulty 2.5 gives divisor 25000, so the target becomes 2^235 / 2.5;
                // a difficulty below 0.0001 makes the divisor 0 and divide throws
                // ArithmeticException.
                DifficultyValue = DifficultyValue.divide((new BigInteger((int) (CurrentDifficulty * 10000) + "")));

                Difficulty = Functions.stretchTo32Bytes(DifficultyValue.toByteArray());
            }
            byte[] Nonce = new byte[4];
            byte[] PrevHash1 = LastBlock.Hash.clone();
            long startTime = System.currentTimeMillis();
            byte[] Timestamp = Functions.longToBytes(startTime);
            byte[] data = new byte[10];
            new Random().nextBytes(data);
            // Candidate layout: 4 nonce bytes, previous hash, timestamp bytes, then 10 random data
            // bytes; only the nonce bytes change in the loop below.
            byte[] NewBlock = Functions.concat(Functions.concat(Nonce, PrevHash1), Functions.concat(Timestamp, data));
            // After about 2^31 nonces without a hit the loop ends at the same height, and the
            // outer loop retries with fresh random data.
            for (int i = 0; i < Integer.MAX_VALUE; i++) {

                //Stop when another node's block has extended the chain
                if (tempHeight != Chain.TreeHeight) {
                    break;

                }

                //Write the nonce into the first 4 bytes
                NewBlock[0] = (byte) (i >> 24);
                NewBlock[1] = (byte) (i >> 16);
                NewBlock[2] = (byte) (i >> 8);
                NewBlock[3] = (byte) i;
                byte[] res = Functions.getHash(NewBlock);
                if (Functions.compare(Difficulty, res) < 0) {
                    continue;
                } else {

                    // The stored timestamp is the start of this attempt, the same value that was
                    // hashed in the candidate.
                    Chain.add(new Block(PrevHash1, res, startTime, data, toByteArray(i)));
                    // Broadcast form puts the 32-byte hash first, which SendData sends and
                    // Receiver reads before the rest, then random padding up to BlockSize/8 bytes;
                    // e.g. BlockSize 8192 gives 1024 bytes, and a BlockSize/8 smaller than the
                    // content throws NegativeArraySizeException.
                    NewBlock = Functions.concat(res, NewBlock);
                    byte[] Append = new byte[Constants.BlockSize / 8 - NewBlock.length];
                    new Random().nextBytes(Append);
                    NewBlock = Functions.concat(NewBlock, Append);
                    // addFirst puts this node's own block ahead of blocks waiting to be forwarded.
                    NetworkLayer.BlocksToSend.addFirst(NewBlock);

                    System.out.println("Mined a block adding it to the broadcast queque:" + NewBlock.length * 8);
                    System.out.println("");
                    break;
                }
            }
            System.out.println("Mined " + Chain.TreeHeight + " block, time taken=" + (System.currentTimeMillis() - startTime));
        }
        System.out.println("Printing tree:::::::::::::::::::::");
        Chain.printTree();

    }

    /**
     * Big-endian, in the same order as the nonce bytes written into the candidate; e.g. 258 gives
     * {0, 0, 1, 2}.
     */
    public static byte[] toByteArray(int value) {
        return new byte[]{
            (byte) (value >> 24),
            (byte) (value >> 16),
            (byte) (value >> 8),
            (byte) value};
    }

}
