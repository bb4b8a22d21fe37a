package error;

import io.socket.client.IO;

import java.net.URISyntaxException;

/** Makes a SocketClient over the served io.socket client, with its connection options. */
public final class SocketIoFactory {

    private SocketIoFactory() {
    }

    /** The served client's options (query, forceNew, ...). */
    public static class Options extends IO.Options {
    }

    public static SocketClient socket(String url, Options options) throws URISyntaxException {
        return new SocketClient(IO.socket(url, options));
    }
}
