/*
 * Runs a local-socket server that serves one client at a time. run() binds a LocalServerSocket at
 * address, accepts a client and reads its bytes, handing single command bytes and length-prefixed
 * 'c' packets to a SocketListener. As a RecordThread.AudioDataListener it writes audio and status
 * back to that same client from the caller's thread. clientSocket is therefore shared by the
 * reader, the writers and terminate(), and lock guards every point where it is taken and cleared.
 * terminate() closes the client and makes a dummy connection to wake accept(); run() then closes
 * the server and returns.
 */
package jp.co.welrirel.android.recapp;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;

import app.device2.Logger2;

public class LocalSocketThread extends Thread implements RecordThread.AudioDataListener {

    private final String tag = "LocalSocketServerThread";
    private String address;
    private String connectName;
    private SocketListener listener;
    private LocalServerSocket serverSocket = null;
    /**
     * The one connected client, or null when there is none. run() sets it after accept(), and
     * run(), terminate() and closeClientSocket() each take and clear it under lock, so only one of
     * them ever closes a given socket.
     */
    private LocalSocket clientSocket = null;
    private Object lock = new Object();
    /**
     * Set by terminate(), by a failed accept() or by a failed bind; run() checks it after each
     * accept and before the next one, so the loop ends once the current client is gone.
     */
    private boolean stopped = false;

    public LocalSocketThread(String address, String connectName, SocketListener callback) {
        this.address = address;
        this.connectName = connectName;
        this.listener = callback;
    }

    @Override
    public void onAudioData(byte[] buffer, int len, int mode) {
        // Mode 1 is sent as channel 100 and mode 2 as channel 101, so each mode arrives with its
        // own channel byte.
        sendPacket((char)(mode + 99), buffer, len);
    }

    @Override
    public void onStatus(byte value) {
        sendByte(value);
    }

    /**
     * Writes one raw byte to the current client with no framing; with no client connected the byte
     * is dropped, and write errors are only printed.
     */
    public void sendByte(byte value) {
        // Copied to a local so that a concurrent terminate() clearing the field cannot change the
        // socket between the null check and the write.
        LocalSocket sock = this.clientSocket;
        if (sock != null) {
            try {
                sock.getOutputStream().write(value);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    // Packet layout: one channel byte, a little-endian 32-bit length, then the data
    public void sendPacket(char channel, byte[] buffer, int len) {
        // The whole packet is built in memory first, so it reaches the socket in a single writeTo
        // call.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(channel);
        // Length bytes are written low byte first: len 300 (0x12C) gives 44, 1, 0, 0. buffer must
        // hold at least len bytes.
        out.write(len & 255);
        out.write((len & 65280) >> 8);
        out.write((16711680 & len) >> 16);
        out.write((-16777216 & len) >> 24);
        out.write(buffer, 0, len);
        LocalSocket sock = this.clientSocket;
        // With no client the packet is silently discarded; on an I/O error the error is printed
        // and the packet is lost.
        if (sock != null) {
            try {
                out.writeTo(sock.getOutputStream());
                this.clientSocket.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Can be called from any thread; it does not wait for run() to finish.
     */
    public void terminate() {
        Logger2.debug(this.tag, "teminate()");
        // Set before anything is closed, so that run(), woken by the close or by the dummy
        // connection below, sees it and leaves its loop instead of accepting again.
        this.stopped = true;
        LocalSocket sock = null;
        synchronized (this.lock) {
            sock = this.clientSocket;
            this.clientSocket = null;
        }
        // Closing the client makes a blocked read in run() fail or return end of stream.
        if (sock != null) {
            Logger2.debug(this.tag, "mLocalSocket.close() : start");
            try {
                sock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logger2.debug(this.tag, "mLocalSocket.close() : done");
        }
        if (this.serverSocket != null) {
            // Connect once so that a blocking accept() returns
            try {
                // This targets the address run() bound to; run() then sees stopped, closes the
                // accepted dummy socket and breaks.
                LocalSocket tmp = new LocalSocket();
                tmp.connect(new LocalSocketAddress(this.address));
                tmp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        LocalSocket sock;
        int cmd;
        Logger2.debug(this.tag, "run() : start");
        // A connection to connectName is opened and closed at once; a failure there is ignored and
        // the server is started regardless.
        if (this.connectName != null) {
            sock = null;
            try {
                sock = new LocalSocket();
                sock.connect(new LocalSocketAddress(this.connectName));
                if (sock != null) {
                    try {
                        sock.close();
                    } catch (IOException closeError) {
                    }
                }
            } catch (IOException e) {
                if (sock != null) {
                    try {
                        sock.close();
                    } catch (IOException closeError) {
                    }
                }
            } catch (Throwable th) {
                if (sock != null) {
                    try {
                        sock.close();
                    } catch (IOException closeError) {
                    }
                }
                throw th;
            }
        }
        try {
            // If binding fails, the outer catch ends the thread without a server, and terminate()
            // then finds serverSocket null and skips its dummy connection.
            this.serverSocket = new LocalServerSocket(this.address);
            while (!this.stopped) {
                LocalSocket sock2 = null;
                try {
                    sock2 = this.serverSocket.accept();
                } catch (IOException e) {
                    // An accept failure also ends the loop once the current pass is done.
                    this.stopped = true;
                }
                if (sock2 != null) {
                    synchronized (this.lock) {
                        this.clientSocket = sock2;
                    }
                }
                // Covers terminate() during accept(): the socket just accepted is its dummy
                // connection and is closed here.
                if (this.stopped) {
                    closeClientSocket();
                    break;
                }
                try {
                    Logger2.debug(this.tag, "mLocalSocket loop");
                    // Reads commands until end of stream. Only one client is served at a time,
                    // because the next accept() waits until this loop ends.
                    while (true) {
                        cmd = this.clientSocket.getInputStream().read();
                        if (cmd == -1) {
                            break;
                        }
                        SocketListener callback = this.listener;
                        // With no listener, every byte is read and dropped one at a time,
                        // including a 'c' and the header and data after it.
                        if (callback == null) {
                            continue;
                        }
                        if (cmd != 'c') {
                            callback.onByte(cmd);
                        } else {
                            // 'c' is followed by a little-endian 32-bit length and the data
                            byte[] dataInput = readPayload(this.clientSocket.getInputStream(), 4);
                            if (dataInput == null) {
                                break;
                            }
                            // Little-endian assembly: bytes 44, 1, 0, 0 give 44 + (1 << 8) = 300.
                            int countWanted = ((dataInput[2] & 255) << 16) + (dataInput[0] & 255) + ((dataInput[1] & 255) << 8) + ((dataInput[3] & 255) << 24);
                            // A length whose top byte has its high bit set is negative here and
                            // ends the connection. A stream that ends inside the header or the
                            // data ends it the same way.
                            if (countWanted < 0) {
                                break;
                            }
                            byte[] buffer = readPayload(this.clientSocket.getInputStream(), countWanted);
                            if (buffer == null) {
                                break;
                            } else {
                                this.listener.onPacket(buffer);
                            }
                        }
                    }
                    Logger2.debug(this.tag, "mLocalSocket loop exited");
                    // Taken under lock so that this code and terminate() never both close the same
                    // socket.
                    synchronized (this.lock) {
                        sock = this.clientSocket;
                        this.clientSocket = null;
                    }
                    if (sock != null) {
                        sock.close();
                    }
                } catch (IOException e) {
                    // On a read error the client is dropped, and the outer loop accepts the next
                    // client unless stopped is set.
                    Logger2.error(this.tag, "LocalSocketThread(in Rec) catch IOException... restart");
                    closeClientSocket();
                } catch (NullPointerException e) {
                    // terminate() may clear clientSocket while this loop runs, so the read above
                    // throws a NullPointerException; the outer loop then checks stopped again.
                    Logger2.error(this.tag, "LocalSocketThread(in Rec) catch NullPointerException... restart");
                }
            }
            try {
                Logger2.debug(this.tag, "mLocalServerSocket.close() : start");
                this.serverSocket.close();
                this.serverSocket = null;
                Logger2.debug(this.tag, "mLocalServerSocket.close() : stop");
            } catch (IOException e) {
            } catch (NullPointerException e) {
            }
            Logger2.debug(this.tag, "run() : done");
        } catch (IOException e) {
            // Reached when the LocalServerSocket cannot be created.
            this.stopped = true;
        }
    }

    /**
     * Takes the client under lock and closes it outside the lock; does nothing if another path has
     * already taken it.
     */
    private void closeClientSocket() {
        LocalSocket sock;
        synchronized (this.lock) {
            sock = this.clientSocket;
            this.clientSocket = null;
        }
        if (sock != null) {
            try {
                sock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns exactly length bytes, read in chunks of at most 8192, or null if the stream ends
     * first; a length of 0 yields an empty array.
     */
    private static byte[] readPayload(InputStream in, int length) throws IOException {
        byte[] chunk = new byte[8192];
        // The initial capacity is capped, so a large length from a header does not allocate up
        // front; the buffer grows only as data actually arrives.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n == -1) {
                return null;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * onByte gets each received byte other than 'c' as a value from 0 to 255, and onPacket gets
     * the data of each 'c' packet; both are called on the server thread.
     */
    public interface SocketListener extends EventListener {
        void onByte(int value);

        void onPacket(byte[] data);
    }
}
