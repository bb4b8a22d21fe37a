/*
 * Plays the native side of the recorder service's local-socket protocol in a Robolectric test.
 * Three shadows carry this out: ShadowLocalSocketImpl replaces the platform's local sockets with
 * Unix domain sockets in a temporary folder. ShadowLocalSocket marks accepted sockets as
 * connected, and ShadowAudioParameters adds the ';' that Robolectric's AudioManager needs. The
 * test connects, writes a text packet and two command bytes, and expects the reply byte 72. It
 * also expects a broadcast carrying the text's value.
 */
package jp.co.welrirel.android.recapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The native peer (played by the test) connects to the recorder's local socket, sends a text
 * packet and command bytes, and gets the service's reply byte and broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecAppServiceTest.ShadowLocalSocketImpl.class, RecAppServiceTest.ShadowLocalSocket.class,
        RecAppServiceTest.ShadowAudioParameters.class})
public class RecAppServiceTest {

    @Test
    public void answersTheNativePeer() throws Exception {
        // create() alone makes the service open its socket; no start command is sent.
        ServiceController<RecAppService> service = Robolectric.buildService(RecAppService.class).create();
        LocalSocket peer = new LocalSocket();
        // The service may not have bound "ANDROIDREC" yet when create returns. connect fails until
        // the socket file exists, so the loop retries up to 100 times, 20 ms apart (about 2 s). If
        // every try fails, the writes below throw instead.
        for (int i = 0; i < 100; i++) {
            try {
                peer.connect(new LocalSocketAddress("ANDROIDREC"));
                break;
            } catch (IOException e) {
                Thread.sleep(20);
            }
        }
        OutputStream out = peer.getOutputStream();
        byte[] text = "send_recog_time_1200".getBytes("UTF-8");
        // The header is the byte 'c' followed by four bytes, the first holding the text length and
        // the rest 0. "send_recog_time_1200" is 20 bytes long, so the header is 'c', 20, 0, 0, 0.
        out.write(new byte[]{'c', (byte) text.length, 0, 0, 0});
        out.write(text);
        out.write(40); // no such command: ignored
        out.write(2); // stop, while nothing records: answered 72
        // Blocks until the service writes a byte; the stop command must be the one answered.
        assertEquals(72, peer.getInputStream().read());

        boolean predicted = false;
        // Scans every broadcast the application has sent so far, because the test doesn't rely on
        // the order in which they were sent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            predicted |= "1200".equals(intent.getStringExtra("send_recog_time"));
        }
        assertTrue(predicted);
        // Closes the peer before destroying the service, so the service's read side sees the end
        // of the stream.
        peer.close();
        service.destroy();
    }

    /** Robolectric has no local sockets: Unix domain sockets of this machine stand for them. */
    @Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
    public static class ShadowLocalSocketImpl {
        /**
         * One folder per JVM process, named by its pid, so test runs happening at the same time
         * don't share socket files.
         */
        private static final File DIR = new File(System.getProperty("java.io.tmpdir"),
                "localsockets-" + ProcessHandle.current().pid());
        /**
         * Set by bind on the listening side. On a connected or accepted socket it stays null and
         * only channel is used.
         */
        private ServerSocketChannel server;
        private SocketChannel channel;

        /**
         * Maps a socket name to a file in DIR; for example, "ANDROIDREC" becomes
         * <tmpdir>/localsockets-<pid>/ANDROIDREC. mkdirs runs on every call, so the first bind or
         * connect creates the folder.
         */
        private static UnixDomainSocketAddress address(LocalSocketAddress name) {
            DIR.mkdirs();
            return UnixDomainSocketAddress.of(new File(DIR, name.getName()).toPath());
        }

        /**
         * Nothing to create yet, because the channels are opened later, in bind or connect.
         */
        @Implementation
        protected void create(int type) {
        }

        @Implementation
        protected void bind(LocalSocketAddress name) throws IOException {
            // Binding to a path whose file already exists fails, so a socket file left by an
            // earlier bind in this process is removed first.
            Files.deleteIfExists(address(name).getPath());
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            server.bind(address(name));
        }

        /**
         * A ServerSocketChannel already listens once it is bound, so the backlog needs no call.
         */
        @Implementation
        protected void listen(int backlog) {
        }

        @Implementation
        protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
            // socket is the platform's impl object for the accepted connection. Its shadow
            // receives the channel, so later reads and writes on that socket go through it.
            // server.accept() blocks until a peer connects.
            ShadowLocalSocketImpl accepted = Shadow.extract(socket);
            accepted.channel = server.accept();
        }

        @Implementation
        protected void connect(LocalSocketAddress name, int timeout) throws IOException {
            // The timeout is ignored. Opening fails while no socket file exists, and the test's
            // retry loop relies on that.
            channel = SocketChannel.open(address(name));
        }

        @Implementation
        protected InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    // A read of 0 or -1 bytes reports the end of the stream. Masking with 255
                    // turns a byte such as (byte) 200 back into 200 rather than -56.
                    return read(one, 0, 1) <= 0 ? -1 : one[0] & 255;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // A request for zero bytes returns 0 without touching the channel; otherwise
                    // channel.read returns -1 at the end of the stream.
                    return len == 0 ? 0 : channel.read(ByteBuffer.wrap(b, off, len));
                }
            };
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // channel.write may write only part of the buffer, so the loop writes until
                    // nothing remains.
                    ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                    while (buffer.hasRemaining()) {
                        channel.write(buffer);
                    }
                }
            };
        }

        @Implementation
        protected void close() throws IOException {
            // A listening socket holds only server and a connected one only channel, so each is
            // closed only when set.
            if (server != null) {
                server.close();
            }
            if (channel != null) {
                channel.close();
            }
        }
    }

    /** An accepted socket is connected without asking the platform for its peer. */
    @Implements(LocalSocket.class)
    public static class ShadowLocalSocket {
        @org.robolectric.annotation.RealObject
        private LocalSocket realSocket;

        /**
         * Sets the three flags through reflection instead of asking the platform, so LocalSocket's
         * stream getters accept a socket made by accept.
         */
        @Implementation
        protected void checkConnected() {
            ReflectionHelpers.setField(realSocket, "isConnected", true);
            ReflectionHelpers.setField(realSocket, "isBound", true);
            ReflectionHelpers.setField(realSocket, "implCreated", true);
        }
    }

    /** Android takes one "key=value" without the ';' that Robolectric's shadow insists on. */
    @Implements(AudioManager.class)
    public static class ShadowAudioParameters extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            // For example, "a=b" becomes "a=b;", and "a=b;" is passed unchanged.
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }
}
