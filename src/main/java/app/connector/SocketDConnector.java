/*
 * Links a Java process to a local-socket server with messages framed as a CommonHeader plus an
 * optional deflated body. connectServer opens the socket, announces this connector's ID in a
 * connect header and handles the first reply on the calling thread. It then starts a thread that
 * loops receiveHeader and receiveData to dispatch each later message. Sends from any thread go
 * through sendData, which serializes its writes under one lock, while the listener is swapped and
 * invoked under another. closeConnection unregisters the listener, shuts the socket down, joins
 * the receive thread and clears socket and streams so that connectServer can run again.
 */
package app.connector;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 *
 * socket_dとjavaプロセス間の通信を行う
 *
 */
public class SocketDConnector {
    private static final String mTag = "ValvoRio_SocketDConnector";
    public static int TYPE_CONNECT = 1;
    public static int TYPE_DATA = 2;
    public static int TYPE_ERROR = 3;
    public static int TYPE_NO_LISTENER = 4;
    /**
     * Ping and pong take the top two int values, away from the small type codes. A received ping
     * is answered by receiveData itself and never reaches the listener.
     */
    public static int TYPE_PING = Integer.MAX_VALUE - 1;
    public static int TYPE_PONG = Integer.MAX_VALUE;

    public static int ERROR_ID_NOT_DEFINED = -1;
    public static int ERROR_SEND = -2;
    public static int ERROR_RECEIVE = -3;

    /**
     * Returned when the peer sends TYPE_ERROR with a negative extend. Unlike the other negative
     * codes, it does not stop the receive thread.
     */
    public static int ERROR_RECEIVE_MESSAGE = -7;

    private LocalSocket socket = null;
    /**
     * The constructor makes this 128 bytes with the last byte forced to zero. It is sent as
     * senderId in every header, and sendData hands this same array to each header.
     */
    private byte[] id = new byte[128];

    /**
     * Guards both the listener field and the whole dispatch in receiveData, so setting or clearing
     * the listener waits for a running onReceive to return.
     */
    private final Object listenerLock = new Object();
    private ReceiveListener listener;
    /**
     * Held across writing a header and its body, so messages from concurrent senders, such as the
     * receive thread's pong and an app thread, never interleave on the stream.
     */
    private final Object sendLock = new Object();

    private OutputStream outputStream = null;

    private DataInputStream inputStream = null;

    private ReceiveDataThread receiveThread = null;

    /**
     * Set by closeConnection; it only changes the log text when a read hits end of stream.
     */
    private boolean closing = false;

    // TODO: オプションでどうにか
    private boolean debug = false;

    // コンストラクタ
    public SocketDConnector(String id) {
        if (null == id) {
            Log.e("ValvoRio_SocketDConnector", "[ERROR]id is NULL!!");
            throw new IllegalArgumentException();
        }

        // getBytes uses the platform default charset, so the 128-byte limit counts encoded bytes,
        // not characters.
        byte[] idByte = id.getBytes();
        int length = idByte.length;
        if(debug) Log.d(mTag, "idByte length is " + length);
        // An overlong ID is only logged, and the loop below still truncates it.
        if (length > 128) {
            Log.e(mTag, "resize your ID");
        } else if (length == 128 && idByte[127] != 0) {
            Log.e(mTag, "resize your ID");
        }
        // Example: "abc" fills bytes 0-2 and zeroes the rest. A 200-byte ID keeps bytes 0-126, and
        // index 127 is always 0.
        for (int i = 0; i < 128; i++) {
            if (i == 127) {
                this.id[i] = 0;
            } else if (i < idByte.length) {
                this.id[i] = idByte[i];
            } else {
                this.id[i] = 0;
            }
        }
    }

    //   static member method

    // id_Byteの"\0"が無くても大丈夫にするためのメソッド
    static public String extractId(CommonHeader header) {
        // Returns the sender ID up to its first zero byte, or null if none of the 128 bytes is
        // zero.
        for (int i = 0; i < header.senderId.length; i++){
            if(header.senderId[i] == '\0'){
                return new String(header.senderId, 0, i);
            }
        }
        return null;
    }

    //   member method

    // ソケットの受信専用Thread
    private class ReceiveDataThread extends Thread {
        /**
         * Volatile so that a stop requested by closeConnection on another thread is seen by the
         * loop.
         */
        private volatile boolean stopped = false;

        private void requestStop() {
            stopped = true;
        }

        @Override
        public void run() {
            Log.e(mTag, "ReceiveDataThread: thread start!");
            int status = 0;
            while(!stopped) {
                if (null != socket) {
                    // Each pass blocks until one whole message is read and dispatched. Status 0,
                    // which includes a closed channel or a failed inflate, keeps looping;
                    // ERROR_RECEIVE ends the thread.
                    status = receiveHeader();
                    if (status < 0 && status != ERROR_RECEIVE_MESSAGE) {
                        stopped = true; // 受信エラーを検出したら、このスレッドは終了
                    }
                }
            }
            if(debug) Log.i(mTag, "ReceiveDataThread: thread end");
        }
    }

    /**
     * ヘッダ部の取得
     */
    private int receiveHeader() {
        byte[] headerBuffer = new byte[CommonHeader.getHeaderSize()];
        return receiveData(headerBuffer);
    }

    /**
     * データの取得
     */
    private int receiveData(byte[] headerArray) {
        if(debug) Log.d(mTag, "receiveData start");
        if (null == socket) {
            Log.e(mTag, "[ERROR]receive():socket is null");
            return ERROR_RECEIVE;
        }
        try {
            if (null == this.inputStream) {
                this.inputStream = new DataInputStream(socket.getInputStream());
            }
            // readFully blocks until all 272 bytes arrive. End of stream part-way throws
            // EOFException, which ends the receive loop through ERROR_RECEIVE.
            inputStream.readFully(headerArray);
        } catch (EOFException e) {
            if (closing) Log.e(mTag, "receiveData: socket closed");
            else Log.e(mTag, "receiveData: DataInputStream catch EOF");
            return ERROR_RECEIVE;
        } catch (ClosedChannelException e) {
            Log.e(mTag, "InputStream is closed");
            return 0;
        } catch (IOException e) {
            Log.e(mTag, "[ERROR]receiveData: in header reveive, occur other IOException");
            e.printStackTrace();
            return ERROR_RECEIVE;
        }

        CommonHeader header = CommonHeader.deserialize(headerArray);
        if(null == header){
            Log.e(mTag, "[ERROR]receiveData: header is null");
            return ERROR_RECEIVE;
        }
        // Rejects negative sizes before they reach the array allocations below. compressedSize -1
        // means uncompressed, and 0 or more is a deflated length.
        if (header.size < 0 || header.compressedSize < -1) {
            Log.e(mTag, "[ERROR]receiveData: invalid size in header");
            return ERROR_RECEIVE;
        }
        byte[] dataArray = new byte[header.size];
        if (header.compressedSize != -1) {
            byte[] compressedDataArray = new byte[header.compressedSize];
            try {
                // Reads exactly compressedSize bytes before inflating into the size-byte
                // dataArray, so the stream stays aligned with the next header.
                inputStream.readFully(compressedDataArray);
                Inflater decompresser = new Inflater();
                decompresser.setInput(compressedDataArray, 0, header.compressedSize);
                // TODO: 圧縮データを取り出し。戻り値は必要か？
                decompresser.inflate(dataArray);
                decompresser.end();
            } catch (EOFException e) {
                if (closing) Log.e(mTag, "receiveData: socket closed");
                else Log.e(mTag, "receiveData: DataInputStream catch EOF");
                return ERROR_RECEIVE;
            } catch (ClosedChannelException e) {
                Log.e(mTag, "InputStream is closed");
                return 0;
            } catch (UnsupportedEncodingException e) {
                // Decompression failures return 0. The compressed bytes were already consumed, so
                // the thread can keep receiving from an aligned stream.
                Log.e(mTag, "failed to decompress 1");
                return 0;
            } catch (DataFormatException e) {
                Log.e(mTag, "failed to decompress 2");
                return 0;
            } catch (IOException e) {
                Log.e(mTag, "[ERROR]receiveData: in data reveive, occur other IOException");
                e.printStackTrace();
                return ERROR_RECEIVE;
            }
        } else {
            try {
                inputStream.readFully(dataArray);
            } catch (EOFException e) {
                if (closing) Log.e(mTag, "receiveData: socket closed");
                else Log.e(mTag, "receiveData: DataInputStream catch EOF");
                return ERROR_RECEIVE;
            } catch (ClosedChannelException e) {
                Log.e(mTag, "InputStream is closed");
                return 0;
            } catch (IOException e) {
                Log.e(mTag, "[ERROR]receiveData: in data reveive, occur other IOException");
                e.printStackTrace();
                return ERROR_RECEIVE;
            }
        }

        // Error messages are only logged as text and never reach the listener.
        if (header.type == TYPE_ERROR) {
            Log.e(mTag, new String(dataArray));
            if(header.extend < 0) {
                Log.e(mTag, "[ERROR]receive error message");
                return ERROR_RECEIVE_MESSAGE;
            }
            return 0;
        }

        synchronized (listenerLock) {
            if (header.type == TYPE_PING) {
                // The pong is addressed to the ping's sender and sent from the receiving thread
                // while listenerLock is held.
                sendText(extractId(header), TYPE_PONG, 0, "[PONG]");
            } else if (null == listener) {
                if(debug) Log.i(mTag, "receiveData: ReceiveListener is null");
                // An incoming TYPE_NO_LISTENER is not answered, so two connectors without
                // listeners do not bounce replies back and forth endlessly.
                if(header.type != TYPE_NO_LISTENER)
                    sendText(extractId(header), TYPE_NO_LISTENER, -1, "listener is null\0");
            } else {
                // The return value is ignored. The listener runs with listenerLock held, on the
                // receive thread, or on the connectServer caller for the first reply.
                listener.onReceive(header, dataArray);
            }
        }

        return 0;
    }

    public void closeConnection() {
        if(debug) Log.d(mTag, "closeConnection() start");
        // Clearing the listener first stops callbacks for messages read during shutdown.
        unregisterReceiveListener();
        closing = true;

        if (null != this.socket) {
            try {
                // Shutting input down lets a receive thread blocked in readFully see end of
                // stream, so the join below can finish.
                this.socket.shutdownOutput();
                this.socket.shutdownInput();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (this.receiveThread != null) {
            this.receiveThread.requestStop();
            try {
                // The join is skipped when this is called from the receive thread itself, as when
                // a send made from a listener fails, because a thread joining itself would wait
                // forever.
                if (Thread.currentThread() != this.receiveThread) this.receiveThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (null != socket) {
            try {
                socket.close();
                if (debug) Log.d(mTag, "mSocket closed");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Nulling socket and the streams lets a later connectServer pass its already-connected
            // check and wrap a new input stream.
            socket = null;
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            inputStream = null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            outputStream = null;
        }
    }

    // socket_dへ接続
    public int connectServer() {
        // Returns -1 while a socket is still held, so closeConnection must run first.
        if (null != socket) {
            Log.e(mTag, "[ERROR] Already connected");
            return -1;
        }
        CommonHeader header = new CommonHeader();
        // The connect header carries only this ID and TYPE_CONNECT. Its size and extend are 0 and
        // compressedSize stays -1, so no body follows.
        header.senderId = this.id;
        if(debug) Log.d(mTag, "connectServer() start");
        if (header.senderId.length == 0) {
            Log.e(mTag, "[ERROR]not define ID");
            return ERROR_ID_NOT_DEFINED;
        }

        socket = new LocalSocket();
        try {
            // The single-argument constructor places this name in Android's abstract namespace.
            LocalSocketAddress address = new LocalSocketAddress("COMMON_SOCK");
            socket.connect(address);
            this.outputStream = socket.getOutputStream();

            // まずはサーバ側に自分の名前を通知する
            header.type = TYPE_CONNECT;
            outputStream.write(CommonHeader.serialize(header));
        } catch (UnknownHostException e) {
            Log.e(mTag, "[ERROR]connectServer:UnknownHostException");
            e.printStackTrace();
            closeConnection();
            return ERROR_SEND;
        } catch (IOException e) {
            Log.e(mTag, "[ERROR]connectServer:IOException");
            closeConnection();
            return ERROR_SEND;
        }

        // まずはコネクションが成功するかを確認する
        int status = receiveHeader();
        if (status < 0) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
            outputStream = null;
        }

        this.receiveThread = new ReceiveDataThread();
        this.receiveThread.start();

        return status;
    }

    // 受信リスナのセット
    public void setReceiveListener(ReceiveListener listener) {
        // Only the first listener is kept. Later calls are logged and ignored until
        // unregisterReceiveListener clears it.
        synchronized (listenerLock) {
            if (this.listener != null) {
                Log.e(mTag, "already set listener");
                return;
            }
            this.listener = listener;
        }
    }

    public int sendEmpty(String tagetName, int dataType, int extend) {
        return sendBytes(tagetName, dataType, extend, "".getBytes());
    }

    public int sendText(String tagetName, int dataType, int extend, String text) {
        return sendBytes(tagetName, dataType, extend, text.getBytes());
    }

    public int sendBytes(String targetName, int dataType, int extend, byte[] data) {
        return sendData(targetName, dataType, extend, data, data.length);
    }

    public int sendData(String targetName, int dataType, int extend,
                        byte[] dataArray, int data_length) {
        if(debug) Log.d(mTag, "sendData:" + targetName + " dataType:" + dataType + " data_length:" + data_length);
        // Read once into a local, so the null check and the writes below use the same stream even
        // if closeConnection clears the field meanwhile.
        OutputStream out = outputStream;
        if (null == out) {
            Log.e(mTag, "[ERROR]sendData error");
            // Sending without a connection tears down whatever state remains and returns
            // ERROR_SEND.
            closeConnection();
            return ERROR_SEND;
        }
        CommonHeader header = new CommonHeader();
        header.senderId = this.id;
        byte[] targetNameArray = targetName.getBytes();
        // The name is copied and zero-padded. A name of 128 bytes or more is cut to 128 with no
        // terminating zero.
        for (int i = 0; i < 128; i++) {
            if (i < targetNameArray.length) {
                header.targetId[i] = targetNameArray[i];
            } else {
                header.targetId[i] = 0;
            }
        }
        // size always carries the uncompressed length, which the receiver uses to allocate its
        // buffer before inflating.
        header.size = data_length;
        header.type = dataType;
        header.extend = extend;

        // 4KBを超えるならデータを圧縮する
        if (data_length > 4 * 1024) {
            boolean compressSuccess = false;
            byte[] compressedDataArray = new byte[data_length];
            int compressedSize = 0;
            // Up to five attempts, each with a fresh Deflater. If the output buffer, which starts
            // at data_length, fills before deflate finishes, its size doubles. Example: a
            // 5000-byte incompressible body may not fit in 5000 bytes, so the next try uses 10000.
            for (int i = 0; i < 5; i++) {
                compressSuccess = true;
                Deflater compresser = new Deflater(Deflater.BEST_SPEED);
                compresser.setInput(dataArray, 0, data_length);
                compresser.finish();
                compressedSize = compresser.deflate(compressedDataArray);
                boolean finished = compresser.finished();
                compresser.end();
                if (!finished) {
                    compressedDataArray = new byte[compressedDataArray.length * 2];
                    compressSuccess = false;
                    continue;
                }
                // A zero result counts as a failure, and the loop retries with the same buffer
                // size.
                if (compressedSize > 0) {
                    break;
                } else {
                    // TODO: 圧縮データを取り出し。戻り値は必要か？
                    // TODO: エラーログは必要か
                    Log.e(mTag, "[ERROR]sendData:0 byte compressed");
                    compressSuccess = false;
                }
            }
            if (!compressSuccess) {
                Log.e(mTag, "[ERROR]sendData:compress failed");
                closeConnection();
                return ERROR_SEND;
            }
            // Example: 5000 bytes deflated to 1200 send size 5000, compressedSize 1200 and 272 +
            // 1200 bytes in all.
            header.compressedSize = compressedSize;

            try {
                synchronized (sendLock) {
                    out.write(CommonHeader.serialize(header));
                    out.write(compressedDataArray, 0, header.compressedSize);
                    out.flush();
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(mTag, "[ERROR]sendData:UnsupportedEncodingException");
                e.printStackTrace();
                closeConnection();
                return ERROR_SEND;
            } catch (IOException e) {
                Log.e(mTag, "[ERROR]sendData:IOException");
                e.printStackTrace();
                closeConnection();
                return ERROR_SEND;
            }
        } else {
            // -1 tells the receiver to read size raw bytes instead of inflating.
            header.compressedSize = -1;
            try {
                synchronized (sendLock) {
                    out.write(CommonHeader.serialize(header));
                    out.write(dataArray, 0, data_length);
                    out.flush();
                }
            } catch (IOException e) {
                Log.e(mTag, "[ERROR]sendData:IOException");
                e.printStackTrace();
                closeConnection();
                return ERROR_SEND;
            }
        }
        return 0;
    }

    public int sendMessage(String tagetName, int dataType, String text) {
        return sendBytes(tagetName, dataType, 0, text.getBytes());
    }

    public void unregisterReceiveListener() {
        if(debug) Log.d(mTag, "unregisterReceiveListener() start");
        synchronized (listenerLock) {
            if (listener != null) {
                listener = null;
            }
        }
    }
}
