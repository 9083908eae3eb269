/*
 * Connects a TCP client, sends strings as frames and reads frames back on its own thread, handing
 * each decoded payload to the registered listeners. Each frame is a four-digit ASCII decimal
 * header giving the payload's UTF-8 byte length, followed by the payload. Call connect first,
 * since sendCommand and run use the streams it opens. run then reads chunks into bufRecv and moves
 * them byte by byte through a header/data/delivered state machine into bufFrameIn, which holds the
 * current frame.
 */
package com.soldanor.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

public class CommClient extends Thread {

    private static final int BUF_SIZE_SEND    = 4096;
    /**
     * Sets the read chunk size and the size of both arrays, and caps the payload at 4092 bytes so
     * that header plus payload always fit in bufFrameIn.
     */
    private static final int BUF_SIZE_RECV    = 4096;
    private static final int RECV_STATE_HEADER       = 1;
    private static final int RECV_STATE_DATA         = 2;
    private static final int RECV_STATE_FRAME_RECVD  = 3;
    /**
     * The header is four decimal digits, so a 12-byte payload is preceded by "0012".
     */
    private static final int BUF_HDR_SIZE            = 4;
    private Socket            socket      = null;
    private InetSocketAddress addr        = null;
    private DataInputStream   distream    = null;
    private DataOutputStream  dostream    = null;
    private byte[] bufRecv   = null;
    /**
     * Header bytes sit at index 0-3 and the payload starts at index 4, written through run's
     * frameIndex.
     */
    private byte[] bufFrameIn      = null;
    /**
     * 受信データの通知先
     */
    private Vector<ResponseListener> responseListeners = new Vector<ResponseListener>();
    
	public CommClient() {
        try {
            this.socket = new Socket();
            this.bufRecv   = new byte[BUF_SIZE_RECV];
            this.bufFrameIn      = new byte[BUF_SIZE_RECV];
        } catch(Exception e) {
            e.printStackTrace();
            this.socket     = null;
            this.bufRecv    = null;
            this.bufFrameIn = null;
        }
	}
	
	/**
	 * 指定したホスト、ポートに接続する
	 * @param host
	 * @param port
	 * @return 0 成功、1 エラー
	 */
    public int connect(String host, int port) {
    	int ret = 0;
        try {
            if(this.socket == null) {
                this.socket = new Socket();
            }
            this.addr = new InetSocketAddress(host, port);
            this.socket.connect(this.addr);
            this.distream = new DataInputStream(this.socket.getInputStream());
            this.dostream = new DataOutputStream(this.socket.getOutputStream());
            // These buffer sizes are applied only after the connection is made, as hints to the
            // socket.
            this.socket.setSendBufferSize(BUF_SIZE_SEND);
            this.socket.setReceiveBufferSize(BUF_SIZE_RECV);
        } catch(Exception e) {
            // Clearing socket makes the next connect call build a fresh Socket instead of reusing
            // this one.
            this.socket   = null;
            this.addr     = null;
            this.distream = null;
            this.dostream = null;
            ret = 1;
        }
        return ret;
    }

    
    /**
     * スレッドの本体。
     * 受け取ったデータを解析し、受信通知先へデータを送信する。
     */
	@Override
	public void run() {
		boolean isActive              = true;
		int numReadBytes              = 0;
		int indexBuffToHandle         = 0;
		int bytesLeftBuffToHandle     = 0;
		int frameLength               = 0;
		int frameIndex                = 0;
		int indexReceivedBytes        = 0;
		// These locals persist across reads, so a header or payload split over several reads is
		// resumed where it stopped.
		int state = RECV_STATE_HEADER;
		// 読み込みごとにループ
		while(isActive) {
		    try {
		        indexBuffToHandle = 0;
		        // Blocks until at least one byte arrives, then returns 1 to 4096, or -1 at end of
		        // stream.
		        numReadBytes = this.distream.read(this.bufRecv, 0, BUF_SIZE_RECV);
	            if(numReadBytes > 0) {
	                // 受信バッファを処理し終えるとループを抜ける
	                bytesLeftBuffToHandle = numReadBytes;
	                // The FRAME_RECVD test keeps the loop going when a frame's last byte was also
	                // the chunk's last byte, so that frame is delivered before the next blocking
	                // read.
	                while((bytesLeftBuffToHandle > 0) ||
	                      (state == RECV_STATE_FRAME_RECVD)) {
	                 
	                    switch(state) {
	                    case RECV_STATE_HEADER:
                            // 1バイトずつ処理するためループ
                            while(bytesLeftBuffToHandle > 0) {
                                bytesLeftBuffToHandle--;
                                this.bufFrameIn[frameIndex++] = 
                                    this.bufRecv[indexBuffToHandle++];
                                // frameIndex stays at 4 after the header, so the payload lands
                                // right behind it.
                                if(frameIndex == BUF_HDR_SIZE) {
                                    frameLength   = parseFrameLength(this.bufFrameIn);
                                    // A header of "0000" skips the data state, and an empty string
                                    // is delivered.
                                    state = (frameLength == 0) ? RECV_STATE_FRAME_RECVD : RECV_STATE_DATA;
                                    break;
                                }
                            }	                     
	                    	break;
	                    case RECV_STATE_DATA:
                            // 1バイトずつ処理するためループ
                            while(bytesLeftBuffToHandle > 0) {
                                bytesLeftBuffToHandle--;
                                this.bufFrameIn[frameIndex++] = 
                                    this.bufRecv[indexBuffToHandle++];
                                indexReceivedBytes++;
                                // With header "0005", the fifth payload byte ends the frame, and
                                // any bytes left in the chunk begin the next header.
                                if(indexReceivedBytes == frameLength) {
                                    state = RECV_STATE_FRAME_RECVD;
                                    break;
                                }
                            }	                     
	                    	break;
	                    case RECV_STATE_FRAME_RECVD:
	                        // 上位に受信文字列を送信
	                        sendLineToResponseListeners(new String(this.bufFrameIn, BUF_HDR_SIZE, frameLength, "UTF-8"));
	                        frameIndex = 0;
	                        indexReceivedBytes = 0;
	                        state = RECV_STATE_HEADER;
	                        break;
	                    default:
                            break;
	                    }
	                }
	            } else if(numReadBytes < 0) {
	                // 接続が閉じられた
	                isActive = false;
	            }
		    } catch(IOException e) {
		        // Stream failures and bad headers from parseFrameLength both arrive here, ending
		        // the loop and closing the socket.
		        isActive = false;
		    } catch(Exception e) {
		        e.printStackTrace();
		    }
		}

		// 受信を終えたらソケットとストリームを閉じる
		try {
		    // Closing the socket also closes the streams taken from it.
		    this.socket.close();
		} catch(IOException e) {
		    e.printStackTrace();
		}
	}

	/**
	 * ヘッダからフレーム長を取得する
	 * @param buf
	 * @return フレーム長
	 */
	private static int parseFrameLength(byte[] buf) throws IOException {
	    int length;
	    try {
	        // The four header bytes are decoded with the platform default charset before parsing.
	        length = Integer.parseInt(new String(buf, 0, BUF_HDR_SIZE));
	    } catch(NumberFormatException e) {
	        throw new IOException("invalid frame header");
	    }
	    // Rejects negative values and any payload larger than the 4092 bytes left in bufFrameIn
	    // after the header.
	    if(length < 0 || length > BUF_SIZE_RECV - BUF_HDR_SIZE) {
	        throw new IOException("invalid frame length: " + length);
	    }
	    return length;
	}

	/**
	 * コマンドを発行する
	 * @param formattedStr
	 */
    public void sendCommand(String formattedStr) throws Exception {
        byte[] bufSend = null;
        String temp = null;

        try {
            bufSend = formattedStr.getBytes("UTF-8");
            temp = Integer.toString(bufSend.length);
            // For "abc" the length is 3, so "000" is prefixed and the header is "0003". A length
            // of five or more digits gives a negative end index, and substring throws.
            temp = "0000".substring(0, BUF_HDR_SIZE - temp.length()) + temp;
            temp = temp + formattedStr;
            // The header counts UTF-8 bytes, so "é" is sent as "0002" followed by its two bytes.
            bufSend = temp.getBytes("UTF-8");
            this.dostream.write(bufSend, 0, bufSend.length);
            this.dostream.flush();
            bufSend = null;
            temp = null;
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    
    /**
     * 受信文字列を通知するリスナーを登録する。
     * @param listener
     */
    public void registerResponseListener(ResponseListener listener) {
        // Vector.add is synchronized, and a listener added twice is notified twice per line.
        this.responseListeners.add(listener);
    }
    
    /**
     * 受信文字列を通知する。
     * @param line
     */
    private void sendLineToResponseListeners(String line) {
        // Listeners run on this reader thread in registration order, so a slow listener delays
        // further reading. An exception from one listener is printed here, so the rest still get
        // the line and the reader keeps its place in the stream.
        for(int i = 0; i < this.responseListeners.size(); i++) {
            try {
            	this.responseListeners.elementAt(i).doResponseAction(line);
            } catch(RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
