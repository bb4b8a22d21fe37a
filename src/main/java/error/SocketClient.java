package error;

import app.eventbus.EventBus;

import io.socket.client.Socket;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The socket.io connection that SocketIOConnection talks through, handed on to the served
 * io.socket client: listeners registered here hear the server's events of that name, and emit
 * sends an event to the server.
 */
public class SocketClient extends EventBus {

    private final Socket socket;
    /** Event names whose server events are already passed on to this bus. */
    private final Set<String> bridged = ConcurrentHashMap.newKeySet();

    SocketClient(Socket socket) {
        this.socket = socket;
    }

    @Override
    public EventBus register(String eventName, Listener listener) {
        if (bridged.add(eventName)) {
            socket.on(eventName, args -> trigger(eventName, args));
        }
        return super.register(eventName, listener);
    }

    @Override
    public EventBus clearAll() {
        socket.off();
        bridged.clear();
        return super.clearAll();
    }

    public void connect() {
        socket.connect();
    }

    public boolean connected() {
        return socket.connected();
    }

    public void emit(String eventName, Object... args) {
        socket.emit(eventName, args);
    }

    public void disconnect() {
        socket.disconnect();
    }
}
