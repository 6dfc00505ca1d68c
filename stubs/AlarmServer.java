/*
 * Stand-in for the alarm server that ClientThread connects to (start settings' server and port).
 * Run: java stubs/AlarmServer.java PORT
 * It prints each line a client sends and echoes it back, so the client's keep-alive sees an
 * answer, and sends each line typed on its standard input to every connected client: device
 * records such as {IMEI,code,...,OKO-PRO}.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AlarmServer {

    private static final List<PrintWriter> clients = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Alarm server on port " + port);
        Thread console = new Thread(AlarmServer::sendTyped);
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void sendTyped() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                for (PrintWriter client : clients) send(client, line);
            }
        } catch (IOException e) {
            System.out.println("console closed: " + e);
        }
    }

    private static void serve(Socket socket) {
        System.out.println("connected: " + socket.getRemoteSocketAddress());
        PrintWriter out = null;
        try (socket) {
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            clients.add(out);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("< " + line);
                send(out, line);
            }
        } catch (IOException e) {
            System.out.println("connection error: " + e);
        } finally {
            clients.remove(out);
            System.out.println("closed: " + socket.getRemoteSocketAddress());
        }
    }

    private static void send(PrintWriter client, String line) {
        synchronized (client) {
            client.print(line + "\r\n");
            client.flush();
        }
    }
}
