/*
 * Runs the node in-process against a controller socket on Constants.ControllerPort. The test sends
 * a status line the node must get past, then two mine commands with no peers on the same
 * connection, and checks each report line. After the connection closes, the node's main must
 * return.
 */
package com.mycompany.blockchainnode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.*;

//The test is the controller: an unknown line, then two runs on one connection
public class BlockchainNodeTest {

    @Test
    void minesAndReportsRunAfterRun() throws Exception {
        try (ServerSocket Controller = new ServerSocket(Constants.ControllerPort)) {
            Thread Node = new Thread(() -> {
                try {
                    BlockchainNode.main(new String[]{"localhost"});
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            Node.start();
            try (Socket S = Controller.accept()) {
                BufferedReader Br = new BufferedReader(new InputStreamReader(S.getInputStream()));
                PrintWriter Pw = new PrintWriter(S.getOutputStream(), true);
                Pw.println("status");
                for (int Run = 0; Run < 2; Run++) {
                    Pw.println("mine IPs= port=13000 BlockSize=1024 TimeToMine=1000 BlocksToMine=2");
                    String Report = Br.readLine();
                    // NoOfNodes=3 is the genesis block plus the two mined blocks; the second run
                    // must report the same, so the chain starts afresh for each run.
                    assertTrue(Report.endsWith(" Height=2 NoOfNodes=3"), Report);
                }
            }
            // Leaving the inner try closes the controller connection; the node thread must then
            // end within 10 seconds.
            Node.join(10000);
            assertFalse(Node.isAlive());
        }
    }
}
