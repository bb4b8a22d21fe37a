/*
 * Runs a thread that binds a named local server socket, serves one client at a time, and turns
 * framed commands from that client into onCommand calls on the registered listener, while sendInt
 * writes 4-byte values back to the same client. Each frame is a marker byte 99, a little-endian
 * command code, a little-endian length and that many bytes of text, which become an ActionArgs.
 * The current client lives in clientSocket and is swapped under lock, so run, terminate, sendInt
 * and closeClientSocket each close or use a socket they took out themselves. terminate sets
 * stopped, closes the client and makes a throwaway connection to the server name so a blocked
 * accept returns and run can close the server socket.
 */
package app.localsocket;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;

import util.ActionArgs;
import app.device2.Logger2;

public class LocalSocketServer extends Thread {

  private static final String TAG = "LocalSocketServerThread2";
  /**
   * Name bound by run; terminate also connects to it to wake a blocked accept.
   */
  private String socketName;
  /**
   * Optional name connected to and closed before each accept; null skips this step.
   */
  private String pingName;
  private LocalServerSocket serverSocket = null;
  /**
   * Client currently being served, or null when none is connected; read and cleared under lock.
   */
  private LocalSocket clientSocket = null;
  private Object lock = new Object();
  private CommandListener commandListener;
  /**
   * Set by terminate or by run on bind/accept failure; run checks it before and right after each
   * accept.
   */
  private boolean stopped = false;
  
  public interface CommandListener extends EventListener {
    public void onCommand(int cmdCode, ActionArgs args);
  }
  
  public LocalSocketServer(String socketName, String pingName) {
    super("ValvoRio_LocalSocketServerThread2");
    this.socketName = socketName;
    this.pingName = pingName;
    this.commandListener = null; 
  }
  
  public void clearCommandListener() {
    this.commandListener = null;
  }
  
  /**
   * Writes the int as 4 bytes, lowest first, e.g. 0x12345678 goes out as 78 56 34 12; does nothing
   * when no client is connected, and write errors are printed and dropped.
   */
  public void sendInt(int message) {
    LocalSocket socket;
    // Take a local copy under lock, so a concurrent terminate clearing the field cannot null the
    // socket mid-write.
    synchronized (lock) { socket = this.clientSocket; }
    if (socket != null) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      bytes.write(message & 0xFF);
      bytes.write((0xFF00 & message) >> 8);
      bytes.write((0xFF0000 & message) >> 16);
      bytes.write((0xFF000000 & message) >> 24);
      
      try {
        bytes.writeTo(socket.getOutputStream());  
        socket.getOutputStream().flush();
      } catch (IOException e) {
        e.printStackTrace();
      }  
    }
  }
  
  /**
   * コマンド受信用リスナを登録する. 
   * @param listener コマンド受信用リスナ
   */
  public void setCommandListener(CommandListener listener) {
    this.commandListener = listener;
  }
  
  public void terminate() {
    Logger2.debug("LocalSocketServerThread2", "teminate()");
    stopped = true;
    
    LocalSocket socket = null;
    // Swap the field to null before closing, so the run loop sees no client and no other path
    // closes the same socket again.
    synchronized (lock) {
      socket = clientSocket;
      clientSocket = null;
    }
    
    if (socket != null) {
      Logger2.debug("LocalSocketServerThread2", "mLocalSocket.close() : start");

      try { socket.close(); } catch(IOException e){ e.printStackTrace(); }
      
      Logger2.debug("LocalSocketServerThread2", "mLocalSocket.close() : done");
    }
    
    // serverSocket is set only once run has bound it, so calling terminate before that skips the
    // wake-up connection.
    if (serverSocket != null) {
      try {
        // 待受状態の poll を確実に終了させるためにダミーの接続／切断を行う. 
        LocalSocket connectSocket = new LocalSocket();
        connectSocket.connect(new LocalSocketAddress(socketName));
        connectSocket.close();
        
      } catch(IOException e){
        e.printStackTrace();    
      }
    }
  }
  
  /**
   * 通信ループ. 
   */
  @Override
  public void run() {
    Logger2.debug(TAG, "run() : start");
    
    // サーバーソケットを準備. 
    try {
      // A bind failure marks the server stopped and ends the thread without entering the accept
      // loop.
      serverSocket = new LocalServerSocket(socketName);
      
    } catch (IOException e) {
      Logger2.error(TAG, "server socket listen & bind error : " + e.getMessage());
      stopped = true;
      return;
    }
    
    while(!stopped) {

      // ping 先のソケット名が指定されている場合は, 接続を試みてすぐに閉じます. 
      if (pingName != null) {
        // Failures to reach the ping name are ignored; the socket is closed in every case.
        LocalSocket dummySocket = null;
        try {
          dummySocket = new LocalSocket();
          dummySocket.connect(new LocalSocketAddress(pingName));
        
        } catch(IOException e){
          ;
          
        } finally { 
          if (dummySocket != null) { try { dummySocket.close(); } catch(IOException e){} } 
        }
      }
      
      LocalSocket localSocket = null;
      
      // 接続待ち受けています. 
      try {
        // Blocks until a client connects, including terminate's throwaway connection.
        localSocket = serverSocket.accept();
      
      } catch (IOException e) {
        Logger2.error(TAG, "server socket accept error : " + e.getMessage());
        stopped = true;
        break;
      }
      
      if (localSocket != null) {
        synchronized (lock) {
          clientSocket = localSocket;
        }
      }
      
      // サーバーソケットを過ぎた場合で, 既に停止フラグが立っている場合は処理ループに入らない. 
      if (stopped) {
        // The client accepted here is terminate's throwaway connection, so it is closed rather
        // than served.
        closeClientSocket();
        break;
      }
      
      try {
        // 接続された場合, 電文受信を行います. 
        Logger2.debug(TAG, "mLocalSocket loop");
        // Reads frames until the peer closes or a frame is cut short; with no listener set, every
        // byte is read and discarded.
        while (true) {
          int cdDt = clientSocket.getInputStream().read();
          if (cdDt == -1) {
            break;
          
          } else if (commandListener != null) {
            // コマンド読み込み&処理待ち. 
            if (cdDt == 99) {
              byte[] byteBuffer = new byte[4];
              
              // コマンドコードを読み取ります. 
              if (!readFully(clientSocket.getInputStream(), byteBuffer, 4)) {
                break;
              }
              // Little-endian decode: bytes 02 01 00 00 give 0x0102 = 258.
              int cmdCode = (byteBuffer[0] & 0xFF)
                      + ((byteBuffer[1] & 0xFF) << 8)
                      + ((byteBuffer[2] & 0xFF) << 16)
                      + ((byteBuffer[3] & 0xFF) << 24);

              // データ長を読み取ります. 
              if (!readFully(clientSocket.getInputStream(), byteBuffer, 4)) {
                break;
              }
              int dataLen = (byteBuffer[0] & 0xFF)
                      + ((byteBuffer[1] & 0xFF) << 8)
                      + ((byteBuffer[2] & 0xFF) << 16)
                      + ((byteBuffer[3] & 0xFF) << 24);
              
              // データを読み取ります. 
              if (dataLen < 0) {
                // A length with its top bit set decodes as negative and drops the connection.
                break;
              }
              ByteArrayOutputStream received = new ByteArrayOutputStream();
              // The buffer is capped at 8192 bytes so a large declared length does not allocate it
              // all up front; a zero length gives an empty chunk, skips the loop and yields args
              // from an empty string.
              byte[] chunk = new byte[Math.min(dataLen, 8192)];
              int remaining = dataLen;
              boolean endOfStream = false;
              while (remaining > 0) {
                int readLen = clientSocket.getInputStream().read(chunk, 0, Math.min(remaining, chunk.length));
                if (readLen == -1) {
                  endOfStream = true;
                  break;
                }
                received.write(chunk, 0, readLen);
                remaining -= readLen;
              }
              // A payload cut short by end of stream is not delivered, and the client is dropped.
              if (endOfStream) {
                break;
              }
              byteBuffer = received.toByteArray();
              
              // The payload is decoded with the platform default charset.
              ActionArgs args = new ActionArgs(new String(byteBuffer));
              Logger2.debug(TAG, "command received : " + cmdCode + " / " + new String(byteBuffer));
              
              // コマンドに登録されてたアブリからの処理を呼び出し. 
              try {
                // Any Throwable from the listener is logged and swallowed, so one failing command
                // keeps the connection open.
                this.commandListener.onCommand(cmdCode, args);
  
              } catch (Throwable e) {
                Logger2.error(TAG, "LocalSocketThread(in APP) catch NullPointerException... retry");
                e.printStackTrace();
              } 
            }
          }
        }

        Logger2.debug(TAG, "mLocalSocket loop exited");
        
        // The peer closed or a frame was incomplete; take the client out under lock before closing
        // it.
        LocalSocket socket = null;
        synchronized (lock) {
            socket = clientSocket;
            clientSocket = null;
        }
        
        // ループを抜けた場合, クライアントが切断されたと考えます. 
        if (socket != null) {
          socket.close();
        }
        
      } catch (IOException e) {
        // On a read or close error, drop the client and go back to accept the next one.
        Logger2.error(TAG, "LocalSocketThread(in TTS) catch IOException... restart");
        closeClientSocket();
      
      } catch (NullPointerException e) {
        // A null clientSocket, as after terminate cleared it mid-read, lands here; the outer loop
        // then rechecks stopped.
        Logger2.error(TAG, "LocalSocketThread(in TTS) catch NullPointerException... restart");
      }
    }
    
    try {
      Logger2.debug(TAG, "mLocalServerSocket.close() : start");
      // Reached after terminate, an accept error or a stop seen after accept; close errors are
      // ignored.
      serverSocket.close();
      serverSocket = null;
      Logger2.debug(TAG, "mLocalServerSocket.close() : stop");

    } catch(IOException e){
      ;
    }
    
    Logger2.debug(TAG, "run() : done");
  }

  /**
   * Loops because one read may return fewer bytes than asked; returns false if the stream ends
   * before len bytes, leaving the bytes read so far in buf.
   */
  private static boolean readFully(InputStream in, byte[] buf, int len) throws IOException {
    int off = 0;
    while (off < len) {
      int n = in.read(buf, off, len - off);
      if (n == -1) {
        return false;
      }
      off += n;
    }
    return true;
  }

  /**
   * Takes the client out under lock so it is closed once, and logs instead of throwing.
   */
  private void closeClientSocket() {
    LocalSocket socket;
    synchronized (lock) {
      socket = clientSocket;
      clientSocket = null;
    }
    if (socket != null) {
      try { socket.close(); } catch (IOException e) { e.printStackTrace(); }
    }
  }

}
