/*
 * Keeps one process-wide link to an external gadget-control service over Android Messenger IPC.
 * The first getInstance call starts and binds the service. When binding completes, the service
 * Messenger is stored and a message with what 0 is sent whose replyTo carries the local reply
 * Messenger. Each reply that arrives is handed to every registered GadgetMessageListener, and
 * sendMessage drops messages while no service Messenger is held.
 */
package app.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GadgetViewerConnection {
  public interface GadgetMessageListener {
    public void onMessage(Message msg);
  }

  /**
   * Created lazily; only the Context given to the first getInstance call is used to start and bind
   * the service, and later contexts are ignored.
   */
  private static GadgetViewerConnection instance;

  private Messenger serviceMessenger;
  private Messenger replyMessenger;

  /**
   * Listeners that receive each reply; being a HashSet, adding the same listener twice registers
   * it once.
   */
  private Set listeners = new HashSet();

  /** ガジェット制御Serviceとの接続/切断時のコールバック。 */
  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // ガジェット制御Serviceに接続された際の処理
      serviceMessenger = new Messenger(service);
      replyMessenger = new Messenger(replyHandler);

      // 接続直後にIDが0番のメッセージを送信し、返信先を通知する
      Message msg = Message.obtain(null, 0);
      msg.replyTo = replyMessenger;
      sendMessage(msg);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // ガジェット制御Serviceから切断された際の処理
      serviceMessenger = null;
      replyMessenger = null;
    }
  };

  /**
   * The handler binds to the Looper of the thread that constructs this object, so replies are
   * dispatched on that thread.
   */
  private Handler replyHandler = new ReplyHandler();

  private GadgetViewerConnection(Context context) {
    // ガジェット制御Serviceを起動する。
    Intent loadIntent = new Intent(
        "jp.co.welrirel.android.emopa.overlayservice.gadgetviewer.GadgetViewerService");
    loadIntent.setPackage("jp.co.welrirel.android.emopa.overlayservice");
    context.startService(loadIntent);

    // ガジェット制御Serviceとの接続処理を行なう。
    context.bindService(loadIntent, serviceConnection, 0);
  }

  public static GadgetViewerConnection getInstance(Context context) {
    if (instance == null)
      instance = new GadgetViewerConnection(context);
    return instance;
  }

  private class ReplyHandler extends Handler {
    public ReplyHandler() {
      super(Looper.myLooper());
    }

    @Override
    public void handleMessage(Message msg) {
      Iterator it = listeners.iterator();
      while (it.hasNext()) {
        ((GadgetMessageListener) it.next()).onMessage(msg);
      }
      super.handleMessage(msg);
    }
  }

  public void addListener(GadgetMessageListener listener) {
    listeners.add(listener);
  }

  public void removeListener(GadgetMessageListener listener) {
    listeners.remove(listener);
  }

  /**
   * A message sent while disconnected is neither sent nor queued, and a RemoteException is printed
   * and swallowed, so callers get no failure signal.
   */
  public void sendMessage(Message msg) {
    if (serviceMessenger != null) {
      try {
        serviceMessenger.send(msg);
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

}
