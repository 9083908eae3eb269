// Stand-in for the server that CommClient talks to, which can't be had here.
// It listens on loopback on the given port and answers each frame with a frame that holds
// the same payload, until the client closes; it runs until it is stopped.
// Run: java stubs/EchoServer.java PORT
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServer {

    public static void main(String[] args) throws Exception {
        try(ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while(true) {
                Socket socket = server.accept();
                new Thread(() -> echo(socket)).start();
            }
        }
    }

    /**
     * 受信したフレームを同じペイロードのフレームで返す
     * @param socket
     */
    private static void echo(Socket socket) {
        try(socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] hdr = new byte[4];
            while(true) {
                in.readFully(hdr);
                byte[] payload = new byte[Integer.parseInt(new String(hdr, "US-ASCII"))];
                in.readFully(payload);
                out.write(hdr);
                out.write(payload);
                out.flush();
            }
        } catch(EOFException e) {
            // クライアントが接続を閉じた
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
