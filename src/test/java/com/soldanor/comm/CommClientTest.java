/*
 * Tests CommClient against a loopback ServerSocket that each test opens on a free port to act as
 * the server. The connect helper makes the client connect, then accepts the server side into peer,
 * which write uses to send UTF-8 bytes and tests read from directly. The tests cover reconnecting
 * after a failed connect, the bytes of outgoing frames, delivery of incoming frames to listeners,
 * and the end of the reader thread.
 */
package com.soldanor.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class CommClientTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final String      HOST     = LOOPBACK.getHostAddress();
    private ServerSocket server = null;
    private Socket       peer   = null;

    @BeforeEach
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the 5000 ms timeout makes accept fail instead
        // of hanging if the client never connects.
        this.server = new ServerSocket(0, 50, LOOPBACK);
        this.server.setSoTimeout(5000);
    }

    @AfterEach
    public void tearDown() throws Exception {
        if(this.peer != null) {
            this.peer.close();
        }
        this.server.close();
    }

    /**
     * テスト用サーバに接続し、サーバ側のソケットを受け付ける
     */
    private CommClient connect(CommClient client) throws Exception {
        assertEquals(0, client.connect(HOST, this.server.getLocalPort()));
        this.peer = this.server.accept();
        this.peer.setSoTimeout(5000);
        return client;
    }

    /**
     * サーバ側から文字列をUTF-8で書き込む
     */
    private void write(String data) throws Exception {
        OutputStream out = this.peer.getOutputStream();
        out.write(data.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * 接続に失敗すると1を返し、同じクライアントで再び接続できる
     */
    @Test
    public void connectFailsThenConnectsAgain() throws Exception {
        int closedPort;
        try(ServerSocket closed = new ServerSocket(0, 50, LOOPBACK)) {
            // The socket closes as the try ends, so nothing listens on closedPort when the client
            // tries it.
            closedPort = closed.getLocalPort();
        }
        CommClient client = new CommClient();
        assertEquals(1, client.connect(HOST, closedPort));
        connect(client);
    }

    /**
     * コマンドを1フレームとして送る。ヘッダはUTF-8のバイト数で、9999バイトを超えると例外
     */
    @Test
    public void sendCommandWritesFrames() throws Exception {
        CommClient client = connect(new CommClient());
        client.sendCommand("hello");
        client.sendCommand("日本語");
        // Each header is the payload's UTF-8 byte count as four digits: "日本語" is three characters
        // but nine bytes, hence 0009.
        byte[] expected = "0005hello0009日本語".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(expected, this.peer.getInputStream().readNBytes(expected.length));
        // 10000 bytes would need a five-digit header.
        assertThrows(Exception.class, () -> client.sendCommand("x".repeat(10000)));
    }

    /**
     * 受信したフレームを順に、登録した全リスナーへ登録順に通知する。
     * リスナーが例外を投げても、他のリスナーと後続のフレームに影響しない
     */
    @Test
    public void receivedFramesReachEveryListener() throws Exception {
        CommClient client = connect(new CommClient());
        BlockingQueue<String> got = new LinkedBlockingQueue<String>();
        client.registerResponseListener(line -> {
            got.add("1:" + line);
            if(line.equals("hello")) {
                throw new IllegalStateException("listener fails on " + line);
            }
        });
        client.registerResponseListener(line -> got.add("2:" + line));
        client.start();
        String big = "x".repeat(4090);
        // 1回の読み込みは4096バイトまでなので、次のヘッダ"0005"は読み込みをまたぐ
        write("4090" + big + "00");
        write("05hello00000009日本語");
        for(String expected : new String[] {big, "hello", "", "日本語"}) {
            // Listener 1 adds its entry before throwing on "hello", so both entries still arrive
            // for it and for later frames.
            assertEquals("1:" + expected, got.poll(5, TimeUnit.SECONDS));
            assertEquals("2:" + expected, got.poll(5, TimeUnit.SECONDS));
        }
    }

    /**
     * 数字でないヘッダ、4092を超える長さ、サーバの切断で受信スレッドが終わる
     */
    @Test
    public void readerEndsOnBadHeaderOrClose() throws Exception {
        // A null entry means the server closes the connection instead of writing.
        for(String data : new String[] {"abcd", "4093", null}) {
            CommClient client = connect(new CommClient());
            client.start();
            if(data == null) {
                this.peer.close();
            } else {
                write(data);
            }
            client.join(5000);
            assertFalse(client.isAlive(), "ends on " + data);
            // Closes this round's peer, because the next connect call replaces the field.
            this.peer.close();
        }
    }
}
