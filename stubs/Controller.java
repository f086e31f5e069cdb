// Stand-in for the experiment controller, a server that commands other machines: not rebuilt, it only lets nodes run.
// java stubs/Controller.java NODES RUNS port=P BlockSize=B TimeToMine=T BlocksToMine=K
// Waits on port 12121 for NODES nodes; each run tells node i to dial node i+1 (the last dials none),
// prints every report line, and waits 5 s after the last one while the nodes reset.
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

public class Controller {

    public static void main(String[] args) throws Exception {
        int Nodes = Integer.parseInt(args[0]);
        int Runs = Integer.parseInt(args[1]);
        String Settings = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        ArrayList<Socket> Sockets = new ArrayList<>();
        ArrayList<BufferedReader> Readers = new ArrayList<>();
        try (ServerSocket SS = new ServerSocket(12121)) {
            System.out.println("Waiting for " + Nodes + " nodes on port 12121");
            while (Sockets.size() < Nodes) {
                Socket S = SS.accept();
                Sockets.add(S);
                Readers.add(new BufferedReader(new InputStreamReader(S.getInputStream())));
                System.out.println("Node " + Sockets.size() + " connected from " + S.getInetAddress().getHostAddress());
            }
        }
        for (int Run = 1; Run <= Runs; Run++) {
            System.out.println("Run " + Run);
            ArrayList<Thread> Reports = new ArrayList<>();
            for (int i = 0; i < Nodes; i++) {
                BufferedReader Br = Readers.get(i);
                Thread T = new Thread(() -> {
                    try {
                        System.out.println("Report: " + Br.readLine());
                    } catch (Exception ex) {
                        System.out.println("Report lost: " + ex);
                    }
                });
                T.start();
                Reports.add(T);
                String Peer = i + 1 < Nodes ? Sockets.get(i + 1).getInetAddress().getHostAddress() : "";
                String Command = "mine IPs=" + Peer + " " + Settings;
                new PrintWriter(Sockets.get(i).getOutputStream(), true).println(Command);
                System.out.println("Sent to node " + (i + 1) + ": " + Command);
            }
            for (Thread T : Reports) {
                T.join();
            }
            Thread.sleep(5000);
        }
        for (Socket S : Sockets) {
            S.close();
        }
    }
}
