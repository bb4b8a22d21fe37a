package jp.co.synonor.comm.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.synonor.comm.ble.logging.Logger2;

/**
 * 体組成計と通信するためのクラスです。
 *
 * Bluetooth のペアリングとデバイスへの接続を担当しています。
 * 各リクエストの結果は{@link TNTBLEPeripheralListener}で通知されます。
 * 処理中に新たなリクエストを行った場合は{@link TNTBLEPeripheralListener#onRequestFailed(TNTBLEPeripheral, int)}で通知されます。
 */
public class TNTBLEPeripheral {
    /**
     * 接続状態を表す定数です。<br>
     * <br>
     * 取得可能な接続状態は以下のとおりです。<br>
     * ・{@link #getState()}
     */
    public static class TNTBLEPeripheralState {
        /** 接続が行われていない状態です。 */
        public static final int DISCONNECTED = 0;
        /** 接続処理中です。 */
        public static final int CONNECTING = 1;
        /** 接続が完了し、実行されている処理がない状態です。新たな処理の開始が可能な状態です。 */
        public static final int CONNECTED = 2;
        /** 通信処理中です。 */
        public static final int COMMUNICATING = 3;
        /** 切断処理中です。 */
        public static final int DISCONNECTING = 4;

        /** コンストラクタ。このクラスはインスタンスを持ちません。 */
        private TNTBLEPeripheralState() {
        }
    }

    /**
     * 本体からの通知を受け取るリスナ。
     * ハンドラが設定されている場合はそのハンドラで呼び出されます。
     */
    public interface TNTBLEPeripheralListener {
        /**
         * {@link TNTBLEPeripheral#retrieveMeasurementCount()}の結果が届いた際に呼び出されます。
         * @param peripheral 要求を行った{@link TNTBLEPeripheral} 。
         * @param count 計測データ数。
         * @param status ステータス番号。
         * @param result 要求結果。
         */
        void onMeasurementCountRetrieved(TNTBLEPeripheral peripheral, int count, int status, int result);

        /**
         * {@link TNTBLEPeripheral#retrieveMeasurementInformation(int)}の結果が届いた際に呼び出されます。
         * @param peripheral 要求を行った{@link TNTBLEPeripheral} 。
         * @param index 計測データの番号。
         * @param info 計測データ。取得できなかった場合は{@code null}。
         * @param status ステータス番号。
         * @param result 要求結果。
         */
        void onMeasurementInformationRetrieved(TNTBLEPeripheral peripheral, int index, TNTMeasurementInformation info, int status, int result);

        /**
         * {@link TNTBLEPeripheral#retrieveUserInformation(int)}の結果が届いた際に呼び出されます。
         * @param peripheral 要求を行った{@link TNTBLEPeripheral} 。
         * @param info 取得したユーザ情報。取得できなかった場合は{@code null}。
         * @param status ステータス番号。
         * @param result 要求結果。
         */
        void onUserInformationRetrieved(TNTBLEPeripheral peripheral, TNTUserInformation info, int status, int result);

        /**
         * {@link TNTBLEPeripheral#saveUserInformation(TNTUserInformation, int)}の結果が届いた際に呼び出されます。
         * @param peripheral 要求を行った{@link TNTBLEPeripheral} 。
         * @param info 保存されたユーザ情報。取得できなかった場合は{@code null}。
         * @param status ステータス番号。
         * @param result 要求結果。
         */
        void onUserInformationSaved(TNTBLEPeripheral peripheral, TNTUserInformation info, int status, int result);

        /**
         * {@link TNTBLEPeripheral#startMeasurement()}で開始した計測が終了した際に呼び出されます。
         * 計測データは{@link TNTBLEPeripheral#retrieveMeasurementInformation(int)}で取得する必要があります。
         * @param peripheral 要求を行った{@link TNTBLEPeripheral} 。
         * @param status ステータス番号。
         * @param result 要求結果。
         */
        void onMeasurementFinished(TNTBLEPeripheral peripheral, int status, int result);

        /**
         * {@link TNTBLEPeripheral#saveUUID(UUID)}の結果が届いた際に呼び出されます。
         * @param peripheral 要求を行った{@link TNTBLEPeripheral} 。
         * @param id 設定されたID。
         * @param status ステータス番号。
         * @param result 要求結果。
         */
        void onUUIDSaved(TNTBLEPeripheral peripheral, int id, int status, int result);

        /**
         * {@link TNTBLEPeripheral#disconnect()}による切断要求の結果が届いた際に呼び出されます。
         * @param peripheral 要求を行った{@link TNTBLEPeripheral} 。
         * @param status ステータス番号。
         * @param result 要求結果。
         */
        void onDisconnectionRequested(TNTBLEPeripheral peripheral, int status, int result);

        /**
         * RSSIの取得結果が届いた際に呼び出されます。
         * @param peripheral 要求を行った{@link TNTBLEPeripheral} 。
         * @param rssi 通知された値。
         */
        void onRssiUpdated(TNTBLEPeripheral peripheral, int rssi);

        /**
         * 処理中のためリクエストを実行できなかった場合に呼び出されます。
         * @param peripheral 実行しようとした{@link TNTBLEPeripheral} 。
         * @param status 失敗要因。
         */
        void onRequestFailed(TNTBLEPeripheral peripheral, int status);
    }

    /**
     * 接続処理の結果を通知するリスナ。
     */
    interface GattEventListener {
        /**
         * デバイスとの接続が確立したことを通知します。
         * @param peripheral 通信で利用できるTNTPeripheral。
         * @param info デバイス情報。
         */
        void onConnected(TNTBLEPeripheral peripheral, TNTDeviceInformation info);

        /**
         * デバイスの接続が失敗したことを通知します。
         * @param status 失敗要因。
         */
        void onFailed(int status);

        /**
         * 接続が切断されたことを通知します。
         * @param peripheral 切断された{@link TNTBLEPeripheral} 。
         * @param result 切断の結果。
         */
        void onDisconnected(TNTBLEPeripheral peripheral, int result);
    }

    /** 現在の状態 */
    private final AtomicInteger state = new AtomicInteger(TNTBLEPeripheralState.DISCONNECTED);
    /** 接続対象のBluetoothデバイス */
    final BluetoothDevice device;
    /** BLEの送受信シーケンス */
    TNTBLEMessageSequence messageSequence;
    /** 通信対象のUUID */
    private UUID savedUuid;
    /** BLE通信の管理クラス */
    private final TNTBLEManager manager;
    /** 通知用リスナ */
    TNTBLEPeripheralListener listener;

    /** RSSI */
    private int rssi;
    /** コンテキスト */
    final Context context;
    /** GATT処理用のハンドラ */
    private Handler handler;
    /** 接続処理の結果を通知するリスナ */
    GattEventListener connectionListener;
    /** デバイス情報 */
    TNTDeviceInformation deviceInformation;
    /** ユーザ情報 */
    private TNTUserInformation userInformation;
    /** リスナの呼び出しに使うハンドラ。{@code null}の場合は直接呼び出す。 */
    private Handler callbackHandler;
    /** 通信ログ */
    CommunicationLog operationLog;

    /** Bluetoothの接続状態 */
    enum ConnectionState {
        /** サービスの取得前。 */
        IDLE,
        /** サービスの取得中。 */
        DISCOVERING,
        /** 通知の設定が完了し、接続シーケンスを開始した状態。 */
        DISCOVERED,
        /** 接続処理の中止が要求された状態。 */
        ABORTED
    }
    /** 接続処理の進行状態 */
    volatile ConnectionState connectionState = ConnectionState.IDLE;

    /** リクエスト情報 */
    TNTBLEMessage currentMessage;
    /** レスポンスデータ */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(20);
    /** 送信するメッセージ */
    private byte[] pendingData;

    /** 送信パケットの番号 1パケット = 16byte */
    private int chunkIndex;
    /** 送信パケットの個数 */
    private int chunkCount;

    /** レスポンスパケットの番号 */
    private int packetIndex;
    /** レスポンスパケットの個数 */
    private int packetCount;

    /** ハンドラに登録済みのタスク */
    final ArrayList pendingTasks = new ArrayList();
    /** GATTから通知された接続状態 */
    int gatt = 0;
    /** 接続中のGATT */
    volatile BluetoothGatt bluetoothGatt;
    /** 書き込み用キャラクタリスティック */
    BluetoothGattCharacteristic writer;
    /** 読み取り用キャラクタリスティック */
    BluetoothGattCharacteristic reader;
    /** 通知設定用ディスクリプタ */
    BluetoothGattDescriptor configDescriptor;
    /** GATTからのレスポンスコード */
    private int status = 0;

    /** 接続開始時刻 */
    private volatile long connectStartTime;

    /**
     * onServicesDiscovered uses only a service whose UUID equals this one; it then looks up both
     * characteristics with UUIDs taken from the manager's settings.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("273e5100-6b90-4779-83b8-b8bf1dadac35");
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** GATTからの通知を受け取るコールバック */
    final BluetoothGattCallback gattCallback = new PeripheralGattCallback(this);

    /** メッセージシーケンスで利用するリスナ */
    private final TNTBLEMessageSequence.TNTBLEMessageSequenceListener sequenceListener = new PeripheralSequenceListener(this);

    /** システムペアリングの状態を受け取るレシーバ */
    private BroadcastReceiver bondReceiver;

    /** 機器の種類 */
    private final int deviceType;

    /** コンストラクタ */
    TNTBLEPeripheral(Context context, TNTBLEManager manager, Handler handler, BluetoothDevice device, int deviceType, CommunicationLog operationLog) {
        // A peripheral is bound to exactly one device, and connect, getAddress and the bond
        // handling all dereference it without checking again.
        if (device == null) {
            throw new IllegalArgumentException("device is null.");
        }
        this.context = context;
        this.manager = manager;
        // onConnectionStateChange may later set this handler to null, after which no task can be
        // posted; that is why each use below checks it first.
        this.handler = handler;
        this.device = device;
        this.deviceType = deviceType;
        this.operationLog = operationLog;
    }

    /**
     * 機器の種類を取得する。
     * @return 機器の種類。
     */
    final int getDeviceType() {
        return deviceType;
    }

    /** 通信ログを送信し、ログをリセットする。 */
    final void sendOperationLog() {
        // The log is sent before it is cleared, so the reset must stay second or an empty log
        // would be sent.
        TNTInsightClient.sendErrorLog(context, operationLog);
        operationLog.reset();
    }

    /**
     * 接続処理の結果を通知するリスナを設定する。
     * @param connectionListener リスナ。
     */
    final void setConnectionListener(GattEventListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * 本体からの通知を受け取るリスナを設定する。
     * @param listener リスナオブジェクト。
     */
    public void setTNTBLEPeripheralListener(TNTBLEPeripheralListener listener) {
        // With a null handler, notifyResponse and onRssiRead call the listener synchronously on
        // whichever thread delivered the event.
        setTNTBLEPeripheralListener(listener, null);
    }

    /**
     * 本体からの通知を受け取るリスナを設定する
     * @param listener リスナオブジェクト。
     * @param callbackHandler リスナを呼び出すハンドラ。{@code null}の場合は直接呼び出す。
     */
    public void setTNTBLEPeripheralListener(TNTBLEPeripheralListener listener, Handler callbackHandler) {
        // Both fields are read on each notification, so a change applies to the next result.
        // onRequestFailed is always called directly, whatever callbackHandler is set.
        this.listener = listener;
        this.callbackHandler = callbackHandler;
    }

    /**
     * 状態を設定する。
     * @param state 設定する状態。
     */
    private synchronized void setState(int state) {
        // The compare-and-set transitions in connect, sendRequest and enqueueMessage act on the
        // same AtomicInteger without taking this monitor.
        this.state.set(state);
    }

    /**
     * リクエストの失敗を通知する。
     * @param errorStatus 失敗時のエラー情報。
     */
    private void notifyRequestFailed(int errorStatus) {
        // Reached when the compare-and-set in sendRequest throws; the listener runs on the thread
        // that made the request.
        if (listener != null) {
            listener.onRequestFailed(this, 6);
        }
    }

    // 以下は別クラスのタスクやコールバックから呼び出すためのメソッド

    static TNTBLEMessageSequence clearMessageSequence(TNTBLEPeripheral peripheral, TNTBLEMessageSequence sequence) {
        // Detaches the sequence, so the next complete response goes to notifyResponse instead of a
        // sequence; the return value is always null.
        peripheral.messageSequence = null;
        return null;
    }

    /**
     * Lets a sequence or task outside this class put the peripheral back in CONNECTED, the only
     * state in which sendRequest accepts a new request.
     */
    static void markConnected(TNTBLEPeripheral peripheral, int state) {
        peripheral.setState(TNTBLEPeripheralState.CONNECTED);
    }

    /**
     * Each bridge here forwards to one synchronized method, so GATT events for this peripheral are
     * handled one at a time on its monitor.
     */
    static void dispatchRssiRead(TNTBLEPeripheral peripheral, BluetoothGatt gatt, int rssi, int status) {
        peripheral.onRssiRead(gatt, rssi);
    }

    /**
     * Lets tasks end a connection attempt: the state becomes DISCONNECTED, the sequence is dropped
     * and GattEventListener.onFailed receives the code.
     */
    static void dispatchFailure(TNTBLEPeripheral peripheral, int status) {
        peripheral.notifyFailure(status);
    }

    static void dispatchConnectionStateChange(TNTBLEPeripheral peripheral, BluetoothGatt gatt, int status, int newState) {
        peripheral.onConnectionStateChange(gatt, status, newState);
    }

    static void dispatchCharacteristicChanged(TNTBLEPeripheral peripheral, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        peripheral.onCharacteristicChanged(gatt, characteristic);
    }

    static void dispatchCharacteristicWrite(TNTBLEPeripheral peripheral, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
            int status) {
        peripheral.onCharacteristicWritten(gatt, characteristic, status);
    }

    /**
     * Descriptor-read results go to enableNotifications, which either writes the enable value or
     * starts the sync sequence.
     */
    static void dispatchDescriptorRead(TNTBLEPeripheral peripheral, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        peripheral.enableNotifications(gatt, descriptor, status);
    }

    /**
     * Called by the BluetoothStateReceiver registered in connect; only the intent is needed
     * because the peripheral keeps its own context.
     */
    static void dispatchBondStateChanged(TNTBLEPeripheral peripheral, Context context, Intent intent) {
        peripheral.onBondStateChanged(intent);
    }

    /**
     * サービスの取得結果を処理する。
     * 取得に失敗した場合は時間をおいて再試行する。
     * @param g Bluetooth GATT。
     * @param status サービス取得結果。
     */
    final synchronized void onServicesDiscovered(final BluetoothGatt g, int status) {
        // Without a GATT object discovery cannot continue, so the attempt ends with failure code 5
        // and state DISCONNECTED.
        if (g == null) {
            notifyFailure(5);
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Tasks still pending are removed first, so a stale task cannot run alongside the
            // retry.
            clearPendingTasks();
            // cancelConnection sets ABORTED while discovery is running; in that case a failed
            // discovery ends the attempt instead of being retried.
            if (connectionState == ConnectionState.ABORTED) {
                Logger2.log("connection has been unrecoverable state. reset Bluetooth.");
                notifyFailure(5);
            } else if (handler != null) {
                // 時間をおいてサービスの取得を再試行する
                DiscoverServicesTask discoverServicesTask = new DiscoverServicesTask(this, g);
                // The retry is tracked so clearPendingTasks, close or disconnect can withdraw it
                // before the 5000 ms delay ends; with no handler nothing is retried.
                pendingTasks.add(discoverServicesTask);
                handler.postDelayed(discoverServicesTask, 5000);
            }
            return;
        }
        // Closes the current log entry as successful before the characteristics entry is opened.
        operationLog.endEntry("success", true);
        BluetoothGattService service = null;
        List<BluetoothGattService> services = g.getServices();
        if (services != null) {
            services.size();
            // The loop keeps the last service whose UUID matches. If that service came from a GATT
            // object other than the stored one, that object replaces bluetoothGatt, so later
            // writes and disconnects use it.
            for (BluetoothGattService s : services) {
                s.getType();
                Objects.toString(s.getUuid());
                if (SERVICE_UUID.equals(s.getUuid())) {
                    service = s;
                    if (bluetoothGatt != g) {
                        bluetoothGatt = g;
                        Logger2.log("GATT unmatch.");
                    }
                }
            }
        }
        operationLog.startEntry("getCharacteristics", System.currentTimeMillis());
        // writer and reader are assigned only when a matching service and a stored GATT exist. The
        // write side uses the secondary UUID and the read side the primary UUID from the manager's
        // pattern.
        if (bluetoothGatt != null && service != null) {
            BleUuidPattern settings = manager.getSettings();
            writer = service.getCharacteristic(settings.secondaryUuid);
            reader = service.getCharacteristic(settings.primaryUuid);
        }
        // Without both characteristics no message can be sent or received, so the attempt fails
        // with code 5.
        if (writer == null || reader == null) {
            notifyFailure(5);
            return;
        }
        reader.getProperties();
        writer.getProperties();
        operationLog.endEntry("success", true);
        // Any pending discovery retry is cleared before notification setup is posted as the next
        // step.
        clearPendingTasks();
        if (handler != null) {
            EnableNotificationTask enableNotificationTask = new EnableNotificationTask(this);
            pendingTasks.add(enableNotificationTask);
            handler.post(enableNotificationTask);
        }
    }

    /**
     * TNTBLEMessageに定義された命令を16byteごとのパケットに分割して送信を開始する。
     * @param request 実行する命令。
     */
    private synchronized void writeMessage(TNTBLEMessage request) {
        // The caller has already moved the state to COMMUNICATING through sendRequest or
        // enqueueMessage.
        if (request != null) {
            currentMessage = request;
            // A packetCount of -1 means the response size is not yet known; the first notification
            // packet supplies it in onCharacteristicChanged.
            packetIndex = 0;
            packetCount = -1;
            // Clearing the buffer drops bytes left over from an unfinished earlier response, so
            // the buffer only ever holds packets of this request.
            responseBuffer.reset();

            pendingData = currentMessage.toBytes();
            chunkIndex = 0;
            // Rounds up to whole 16-byte chunks: 40 bytes gives (40 + 15) / 16 = 3 chunks of 16,
            // 16 and 8 bytes. An empty message gives 0 chunks, so nothing is sent.
            chunkCount = (pendingData.length + 15) / 16;
            for (byte b : pendingData) {
                String.format("%02X ", b);
            }
            // Only the first chunk is sent here; onCharacteristicWritten sends each later chunk
            // once the previous write completes.
            if (hasPendingPackets()) {
                sendNextPacket();
                // The request bytes are logged as a packet, and its status and response are filled
                // in when the complete response arrives.
                LogPacket packet = new LogPacket(System.currentTimeMillis(), request.type);
                packet.setRequest(pendingData);
                operationLog.addPacket(packet);
            }
        } else {
            // A null request sends nothing and makes the peripheral available for the next request
            // again.
            state.set(TNTBLEPeripheralState.CONNECTED);
        }
    }

    /**
     * 通知設定用ディスクリプタの書き込み結果を処理する。
     * @param g Bluetooth GATT。
     * @param descriptor 書き込んだディスクリプタ。
     * @param status GATTからの結果。
     */
    final synchronized void onDescriptorWritten(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        // The status is kept so onConnectionStateChange can tell a clean disconnect from one that
        // followed a failed GATT operation.
        this.status = status;
        // A null argument is handled like a failed request: the state returns to CONNECTED and the
        // listener receives result 0 for currentMessage.
        if (g == null || descriptor == null) {
            setState(TNTBLEPeripheralState.CONNECTED);
            notifyResponse(currentMessage, null, 0);
            return;
        }
        Objects.toString(descriptor.getUuid());
        // After a successful write, a ReadDescriptorRetryTask is posted without delay as the next
        // step of notification setup.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            clearPendingTasks();
            if (handler != null) {
                ReadDescriptorRetryTask readDescriptorRetryTask = new ReadDescriptorRetryTask(this);
                pendingTasks.add(readDescriptorRetryTask);
                handler.post(readDescriptorRetryTask);
            }
        } else if (status == 5 || status == 133 || status == 0x81) {
            // 時間をおいて再試行する
            clearPendingTasks();
            // Codes 5, 133 and 0x81 are treated as retryable, and a ReadDescriptorCheckedTask runs
            // 10000 ms later; any other failure ends the attempt with code 5.
            if (handler != null) {
                ReadDescriptorCheckedTask readDescriptorCheckedTask = new ReadDescriptorCheckedTask(this);
                pendingTasks.add(readDescriptorCheckedTask);
                handler.postDelayed(readDescriptorCheckedTask, 10000);
            }
        } else {
            notifyFailure(5);
        }
    }

    /**
     * 接続済みの状態であることを確認してリクエストを送信する。
     * @param request 要求。
     */
    private void sendRequest(TNTBLEMessage request) {
        // Only CONNECTED accepts a request. Of two concurrent callers, exactly one wins the
        // compare-and-set; the other gets the exception, which the public methods turn into
        // onRequestFailed.
        if (!state.compareAndSet(TNTBLEPeripheralState.CONNECTED, TNTBLEPeripheralState.COMMUNICATING)) {
            throw new IllegalStateException("peripheral is busy.");
        }
        writeMessage(request);
    }

    /**
     * 所有オブジェクトを終了させる。
     */
    final synchronized void close() {
        // The receiver exists only while pairing started by connect is in progress; unregistering
        // it stops further bond events from reaching this peripheral.
        if (bondReceiver != null) {
            context.unregisterReceiver(bondReceiver);
        }
        clearPendingTasks();
        if (messageSequence != null) {
            messageSequence.cancel();
        }
        // If the state is already DISCONNECTED but a GATT object remains, a disconnect event is
        // fed to gattCallback so the usual teardown closes it. Otherwise the connection is
        // cancelled according to how far it has progressed.
        if (state.get() == TNTBLEPeripheralState.DISCONNECTED) {
            if (bluetoothGatt != null) {
                gattCallback.onConnectionStateChange(bluetoothGatt, 0, BluetoothProfile.STATE_DISCONNECTED);
            }
        } else {
            // キャンセル要求
            cancelConnection();
        }
        // The log is cleared whichever branch ran.
        operationLog.reset();
    }

    /**
     * 接続処理を中止し、切断する。
     */
    private void cancelConnection() {
        // Repeated calls while DISCONNECTING do nothing, so the disconnect for an attempt is
        // issued once.
        if (state.get() != TNTBLEPeripheralState.DISCONNECTING) {
            setState(TNTBLEPeripheralState.DISCONNECTING);
            switch (connectionState) {
                // In IDLE no discovery has started, so the GATT is disconnected and a disconnect
                // event is delivered at once rather than waiting for the stack.
                case IDLE:
                    if (bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                        gattCallback.onConnectionStateChange(bluetoothGatt, 0, BluetoothProfile.STATE_DISCONNECTED);
                    }
                    break;
                // In DISCOVERING the attempt is only marked; onServicesDiscovered and
                // enableNotifications check ABORTED and stop at their next step.
                case DISCOVERING:
                    connectionState = ConnectionState.ABORTED;
                    break;
                // In DISCOVERED the sync sequence is running on a live link, so a real disconnect
                // is requested and its state-change callback completes the teardown.
                case DISCOVERED:
                    bluetoothGatt.disconnect();
                    break;
                case ABORTED:
                    break;
                default:
                    Logger2.log("unexpected state: " + connectionState);
                    break;
            }
        }
    }

    /** 接続の失敗を通知する。 */
    private synchronized void notifyFailure(int status) {
        setState(TNTBLEPeripheralState.DISCONNECTED);
        messageSequence = null;
        if (connectionListener != null) {
            connectionListener.onFailed(status);
        }
    }

    /** 登録済みのタスクを取り消す。 */
    private synchronized void clearPendingTasks() {
        // Each task is removed from the handler queue before the list is emptied. Without a
        // handler the list is still cleared, so no stale task is kept.
        if (handler != null) {
            Iterator iterator = pendingTasks.iterator();
            while (iterator.hasNext()) {
                Runnable runnable = (Runnable) iterator.next();
                handler.removeCallbacks(runnable);
            }
        }
        pendingTasks.clear();
    }

    /** 指定時間後に接続を行う。 */
    private synchronized void scheduleReconnect(long delay) {
        // Every pending task is replaced by one ConnectRunnable. connect uses a delay of 0 for a
        // bonded device, and onConnectionStateChange uses 10000 ms after an early drop.
        if (handler != null) {
            clearPendingTasks();
            ConnectRunnable connectRunnable = new ConnectRunnable(this);
            pendingTasks.add(connectRunnable);
            handler.postDelayed(connectRunnable, delay);
        }
    }

    /**
     * RSSIの読み取り結果を処理する。
     * @param g Bluetooth GATT。
     * @param rssi 受信信号強度。
     */
    private synchronized void onRssiRead(BluetoothGatt g, int rssi) {
        if (g != null) {
            // Closes the log entry opened by readRssi and records which callback delivered the
            // value.
            operationLog.getCurrentEntry().setCallbackName("onRssiUpdated");
            operationLog.endEntry("success", true);
            // The value is stored before anyone is notified, so getRssi returns it even without a
            // listener; RssiUpdateTask receives only this peripheral, not the value.
            this.rssi = rssi;
            if (listener != null) {
                if (callbackHandler != null) {
                    callbackHandler.post(new RssiUpdateTask(this));
                } else {
                    listener.onRssiUpdated(this, rssi);
                }
            }
        } else {
            // A null GATT is handled like the other null-argument callbacks: CONNECTED, then
            // result 0 for currentMessage.
            setState(TNTBLEPeripheralState.CONNECTED);
            notifyResponse(currentMessage, null, 0);
        }
    }

    /**
     * 接続状態の変化を処理する。
     * @param gatt Bluetooth GATT。
     * @param status 状態情報。
     * @param newState Bluetooth接続状態。
     */
    private synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A null GATT is reported as a failed request with result 0, and no connection state is
        // recorded.
        if (gatt == null) {
            setState(TNTBLEPeripheralState.CONNECTED);
            notifyResponse(currentMessage, null, 0);
            return;
        }
        // Keeps the latest profile state reported by the stack.
        this.gatt = newState;
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The field is cleared before close is called, so a reader of the volatile field does
            // not pick up a GATT object that is being closed.
            if (bluetoothGatt != null) {
                BluetoothGatt g = bluetoothGatt;
                bluetoothGatt = null;
                g.close();
            }
            // Pending tasks mean a step of the connection attempt was still scheduled; this flag
            // and the time since connect decide between retrying and giving up.
            boolean hadPendingTasks = !pendingTasks.isEmpty();
            long elapsed = System.currentTimeMillis() - connectStartTime;
            clearPendingTasks();
            // Unless a reconnect follows, the handler is dropped, so no further task is posted for
            // this connection, and scheduleReconnect and readRssi do nothing.
            if (status == BluetoothGatt.GATT_SUCCESS || !hadPendingTasks || elapsed >= 10000) {
                handler = null;
            }
            connectionState = ConnectionState.IDLE;
            // A retry happens only for an unsuccessful status while a step was pending. A drop
            // 3000 ms after connect schedules a ConnectRunnable 10000 ms later and keeps the
            // handler; a drop after 12000 ms reports onDisconnected with GATT_SUCCESS instead.
            if (status != BluetoothGatt.GATT_SUCCESS && hadPendingTasks) {
                if (elapsed < 10000) {
                    scheduleReconnect(10000);
                } else {
                    operationLog.setStatusText("disconnected (failed to retry connection). status: " + status);
                    setState(TNTBLEPeripheralState.DISCONNECTED);
                    if (connectionListener != null) {
                        connectionListener.onDisconnected(this, BluetoothGatt.GATT_SUCCESS);
                    }
                }
            } else {
                // A successful status, or a drop with nothing pending, ends the connection with no
                // retry.
                setState(TNTBLEPeripheralState.DISCONNECTED);
                if (connectionListener != null) {
                    // 正常な切断の場合は-1を通知する
                    int marker;
                    // -1 is reported only when both this event and the last descriptor or
                    // characteristic status were GATT_SUCCESS; otherwise 0 is reported and the
                    // status goes into the log.
                    if (status == BluetoothGatt.GATT_SUCCESS && this.status == BluetoothGatt.GATT_SUCCESS) {
                        marker = -1;
                    } else {
                        operationLog.setStatusText("disconnected. status: " + status);
                        marker = BluetoothGatt.GATT_SUCCESS;
                    }
                    connectionListener.onDisconnected(this, marker);
                }
            }
        } else if (newState == BluetoothProfile.STATE_CONNECTED) {
            // On connection, any retry is cleared and discovery is posted as its own handler task
            // rather than run inside this callback.
            operationLog.endEntry("success", true);
            clearPendingTasks();
            // サービスの取得に進む
            if (handler != null) {
                handler.post(new ServiceDiscoveryTask(this, gatt));
            }
        }
    }

    /**
     * レスポンスパケットの受信を処理する。
     * ヘッダ部分からパケットの番号と個数を読み取り、最後のパケットを受信したらレスポンスを解析する。
     * @param g Bluetooth GATT。
     * @param characteristic 値が変化したキャラクタリスティック。
     */
    private synchronized void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        // A null argument fails currentMessage with result 0 and returns the state to CONNECTED.
        if (g == null || characteristic == null) {
            setState(TNTBLEPeripheralState.CONNECTED);
            notifyResponse(currentMessage, null, 0);
            return;
        }
        state.get();
        // A notification outside COMMUNICATING has no request to belong to, so it is dropped with
        // only a log note.
        if (state.get() != TNTBLEPeripheralState.COMMUNICATING) {
            Logger2.log("characteristic changed on unexpected state");
            operationLog.setStatusText("characteristic changed on unexpected state");
            return;
        }
        byte[] data = characteristic.getValue();
        if (data != null) {
            // Four bytes or fewer means no payload after the header; the state returns to
            // CONNECTED without a listener call.
            if (data.length > 4) {
                // The first three header bytes hold two 12-bit numbers, the packet index and the
                // last packet index. For example, bytes 00 10 01 05 give index (0 << 4) + 1 = 1,
                // last index (0 << 8) + 1 = 1 and 5 payload bytes.
                int index = ((data[0] & 0xFF) << 4) + ((data[1] & 0xF0) >> 4);
                int count = ((data[1] & 0x0F) << 8) + (data[2] & 0xFF);
                int length = data[3] & 0xFF;
                // A length byte larger than the bytes actually received marks the packet as
                // malformed, and the request fails with result 1.
                if (length > data.length - 4) {
                    Logger2.log("invalid packet length.");
                    operationLog.setStatusText("invalid packet length");
                    setState(TNTBLEPeripheralState.CONNECTED);
                    notifyResponse(currentMessage, null, 1);
                    return;
                }
                // The first packet sets the expected last index, and every later packet must
                // report the same value.
                if (packetCount == -1) {
                    packetCount = count;
                }
                if (packetCount == count) {
                    // Packets must arrive in order from 0. A gap or a repeat fails the request
                    // with result 1; packets are never reordered.
                    if (packetIndex == index) {
                        responseBuffer.write(data, 4, length);
                        // count is the last index, not a total, so the response is complete at
                        // index >= packetCount; a one-packet response has index 0 and count 0.
                        if (index >= packetCount) {
                            // レスポンス受信完了
                            byte[] response = responseBuffer.toByteArray();
                            for (byte b : response) {
                                String.format("%02X ", b);
                            }
                            // A null parse is logged as a checksum error and reported as result 2;
                            // resultCode -1 means success.
                            TNTBLEResponse resp = TNTBLEResponse.parse(response);
                            int resultCode = -1;
                            if (resp == null) {
                                operationLog.setStatusText("checksum error: " + Logger2.formatBytes(response, false));
                                resultCode = 2;
                            }
                            // Fills the packet logged in writeMessage with the response type and
                            // payload.
                            LogPacket correspondingPacket = operationLog.getLastPacket();
                            if (correspondingPacket != null && resp != null) {
                                correspondingPacket.setStatus(resp.type);
                                correspondingPacket.setResponse(resp.payload);
                            }
                            TNTBLEMessageSequence sequence = messageSequence;
                            // For a sequence of type 0 the state returns to CONNECTING, which
                            // enqueueMessage requires for its next message. Otherwise it becomes
                            // CONNECTED, which sendRequest requires.
                            if (sequence != null && sequence.getSequenceType() == 0) {
                                setState(TNTBLEPeripheralState.CONNECTING);
                            } else {
                                setState(TNTBLEPeripheralState.CONNECTED);
                            }
                            // The state is set before delivery, so the sequence or listener can
                            // send the next message from inside this callback.
                            if (sequence != null) {
                                sequence.onMessageResponse(currentMessage, resp, resultCode);
                            } else {
                                notifyResponse(currentMessage, resp, resultCode);
                            }
                        } else {
                            // An intermediate packet only advances the index expected next.
                            ++packetIndex;
                        }
                    } else {
                        Logger2.log("packets may be lost");
                        operationLog.setStatusText("packets may be lost");
                        setState(TNTBLEPeripheralState.CONNECTED);
                        notifyResponse(currentMessage, null, 1);
                    }
                } else {
                    Logger2.log("number of packets unmatch.");
                    operationLog.setStatusText("number of packets unmatch");
                    setState(TNTBLEPeripheralState.CONNECTED);
                    notifyResponse(currentMessage, null, 1);
                }
            } else {
                Logger2.log("too small packet.");
                operationLog.setStatusText("too small packet");
                setState(TNTBLEPeripheralState.CONNECTED);
            }
        }
    }

    /**
     * パケットの書き込み結果を処理し、次のパケットがあれば送信する。
     * @param g Bluetooth GATT。
     * @param characteristic 書き込んだキャラクタリスティック。
     * @param status 送信結果のステータス。
     */
    private synchronized void onCharacteristicWritten(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        // Kept for the clean-disconnect test in onConnectionStateChange.
        this.status = status;
        if (g == null || characteristic == null) {
            setState(TNTBLEPeripheralState.CONNECTED);
            notifyResponse(currentMessage, null, 0);
            return;
        }
        // A write completion means the current chunk has gone out, so the next one is framed.
        // After the last chunk nothing more is written, and the response arrives as notifications.
        ++chunkIndex;
        if (hasPendingPackets()) {
            sendNextPacket();
        }
    }

    /**
     * 通知設定用ディスクリプタの読み取り結果を処理する。
     * 通知が無効の場合はENABLE_NOTIFICATION_VALUEを書き込み、有効の場合は接続シーケンスを開始する。
     * @param g Bluetooth GATT。
     * @param descriptor 読み取ったディスクリプタ。
     * @param status 読み取り結果のステータス。
     */
    private synchronized void enableNotifications(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        // The read status is kept for the same clean-disconnect test as write results.
        this.status = status;
        if (g == null || descriptor == null) {
            setState(TNTBLEPeripheralState.CONNECTED);
            notifyResponse(currentMessage, null, 0);
            return;
        }
        Objects.toString(descriptor.getUuid());
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The two-byte descriptor value decides the path: both bytes zero means notifications
            // must still be enabled, and anything else lets the connection proceed.
            byte[] value = descriptor.getValue();
            if (value != null) {
                String.format("  value: %02x %02x", value[0], value[1]);
                if (value[0] == 0 && value[1] == 0) {
                    // The local value becomes ENABLE_NOTIFICATION_VALUE, and a WriteDescriptorTask
                    // carries it to the device; its result returns through onDescriptorWritten.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    clearPendingTasks();
                    if (handler != null) {
                        WriteDescriptorTask writeDescriptorTask = new WriteDescriptorTask(this, descriptor);
                        pendingTasks.add(writeDescriptorTask);
                        handler.post(writeDescriptorTask);
                    }
                } else {
                    // An abort requested during setup takes effect here: the link is disconnected
                    // instead of starting the sequence.
                    if (connectionState == ConnectionState.ABORTED) {
                        Logger2.log("connection sequence has been aborted");
                        bluetoothGatt.disconnect();
                        return;
                    }
                    // From DISCOVERED on, cancelConnection disconnects directly. The sequence gets
                    // savedUuid and reports back through sequenceListener.
                    connectionState = ConnectionState.DISCOVERED;
                    TNTSyncSequence message = new TNTSyncSequence(savedUuid, this, sequenceListener);
                    message.setEventRecorder(operationLog);
                    messageSequence = message;
                    // If start throws IllegalStateException, the attempt ends with code 6 instead
                    // of 5.
                    try {
                        message.start();
                    } catch (IllegalStateException e) {
                        notifyFailure(6);
                    }
                }
            } else {
                // A successful read that carries no value ends the attempt with code 5.
                Logger2.log("  no value");
                notifyFailure(5);
            }
        } else if (status == 5 || status == 133 || status == 0x81) {
            // 時間をおいて再試行する
            clearPendingTasks();
            // The same three retryable codes as in onDescriptorWritten schedule a
            // ReadDescriptorTask after 10000 ms.
            if (handler != null) {
                ReadDescriptorTask readDescriptorTask = new ReadDescriptorTask(this);
                pendingTasks.add(readDescriptorTask);
                handler.postDelayed(readDescriptorTask, 10000);
            }
        } else {
            notifyFailure(5);
        }
    }

    /**
     * ペアリング状態の変化を処理する。
     * ペアリングが完了したらGATTに接続し、ペアリングに失敗した場合は接続の失敗を通知する。
     */
    private synchronized void onBondStateChanged(Intent intent) {
        // Ignores intents other than bond-state changes.
        if (intent == null || !intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            return;
        }
        // A missing extra is read as BOND_NONE.
        final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
        if (state == BluetoothDevice.BOND_BONDED) {
            operationLog.endEntry("success", true);
            BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only this device's address is accepted here. The receiver is removed, and a GATT
            // connection with autoConnect false is opened unless one already exists.
            if (remoteDevice != null && device.getAddress().equals(remoteDevice.getAddress())) {
                context.unregisterReceiver(bondReceiver);
                bondReceiver = null;
                if (bluetoothGatt == null) {
                    device.getName();
                    device.getAddress();
                    bluetoothGatt = device.connectGatt(context, false, gattCallback);
                    Objects.toString(bluetoothGatt);
                    // Opens the log entry that the STATE_CONNECTED branch of
                    // onConnectionStateChange closes as successful.
                    operationLog.startEntry("connectGatt", System.currentTimeMillis());
                }
            }
        } else {
            int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
            // Only a drop from BONDING to NONE counts as failed pairing, ending the attempt with
            // code 5; other transitions are left alone.
            if (prevState == BluetoothDevice.BOND_BONDING && state == BluetoothDevice.BOND_NONE) {
                context.unregisterReceiver(bondReceiver);
                bondReceiver = null;
                notifyFailure(5);
            }
        }
    }

    /** 次の送信パケットがあるか。 */
    private boolean hasPendingPackets() {
        // True while chunks remain; only onCharacteristicWritten advances chunkIndex.
        return pendingData != null && chunkIndex < chunkCount;
    }

    /**
     * 次の送信パケットを送る。
     * 先頭4byteはパケット番号、最後のパケット番号、データ長のヘッダ。
     */
    private void sendNextPacket() {
        if (!hasPendingPackets()) {
            return;
        }
        // Every chunk but the last is 16 bytes, and the last one carries the remainder, for
        // example 40 - (2 << 4) = 8.
        int length = 16;
        if (chunkIndex + 1 >= chunkCount) {
            length = pendingData.length - (chunkIndex << 4);
        }
        byte[] currentPacket = new byte[length + 4];
        // Byte 0 holds the index's upper bits, byte 1 its low nibble plus the top nibble of the
        // last index, byte 2 the last index's low byte, and byte 3 the length. Chunk 2 of 3 with 8
        // bytes gives 00 20 02 08, which onCharacteristicChanged decodes with the same layout.
        currentPacket[0] = (byte) (chunkIndex >> 4);
        currentPacket[1] = (byte) ((chunkIndex & 0xF) << 4 | ((chunkCount - 1) >> 8) & 0xF);
        currentPacket[2] = (byte) (chunkCount - 1);
        currentPacket[3] = (byte) length;
        // chunkIndex << 4 is the chunk's byte offset, 16 times its index.
        System.arraycopy(pendingData, chunkIndex << 4, currentPacket, 4, length);
        // Only this chunk's write task stays pending, so a cancel removes at most one queued
        // write.
        clearPendingTasks();
        if (handler != null) {
            WriteCharacteristicTask task = new WriteCharacteristicTask(this, currentPacket);
            pendingTasks.add(task);
            handler.post(task);
        }
    }

    /**
     * デバイスへの接続を開始する。ペアリングされていない場合はペアリングを行う。
     * @param savedUuid 通信対象のUUID。
     */
    final void connect(UUID savedUuid) {
        // savedUuid is later passed to TNTSyncSequence once notifications are confirmed.
        this.savedUuid = savedUuid;
        // Only a DISCONNECTED peripheral can connect. Any other state throws to the caller instead
        // of going to onRequestFailed.
        if (!state.compareAndSet(TNTBLEPeripheralState.DISCONNECTED, TNTBLEPeripheralState.CONNECTING)) {
            throw new IllegalStateException();
        }

        // Marks the start of the 10000 ms window that onConnectionStateChange measures when
        // deciding whether to reconnect.
        connectStartTime = System.currentTimeMillis();
        // An unbonded device is paired first, and onBondStateChanged opens the GATT connection;
        // for a bonded device a ConnectRunnable is posted with no delay.
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            IntentFilter receiverFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bondReceiver = new BluetoothStateReceiver(this);
            context.registerReceiver(bondReceiver, receiverFilter);
            // If createBond refuses to start, the attempt fails with code 5 and the receiver is
            // removed again.
            if (!device.createBond()) {
                operationLog.startEntry("createBond", System.currentTimeMillis());
                notifyFailure(5);
                context.unregisterReceiver(bondReceiver);
                bondReceiver = null;
            }
        } else {
            scheduleReconnect(0);
        }
    }

    /**
     * 接続処理中のリクエストを送信する。
     * @param request 送信するTNTBLEMessageリクエスト。
     */
    final void enqueueMessage(TNTBLEMessage request) {
        // Works like sendRequest but starts from CONNECTING, the state onCharacteristicChanged
        // restores between messages of a type-0 sequence.
        if (!state.compareAndSet(TNTBLEPeripheralState.CONNECTING, TNTBLEPeripheralState.COMMUNICATING)) {
            throw new IllegalStateException("peripheral is busy.");
        }
        writeMessage(request);
    }

    /**
     * リクエストの結果をリスナに通知する。
     * @param request 命令。
     * @param response レスポンス。
     * @param result 要求結果。
     */
    private void notifyResponse(TNTBLEMessage request, TNTBLEResponse response, int result) {
        // Without a listener nothing is logged or delivered for this response.
        if (listener == null) {
            return;
        }
        // status is taken from the response and stays 0 when there is none.
        int status = 0;
        if (response != null) {
            status = response.status;
        }
        String resultString;
        boolean completed;
        // -1 means success. Any other code is turned into text through TNTBLEError, and the log
        // entry is closed as not completed.
        if (result == -1) {
            completed = true;
            resultString = "success";
        } else {
            completed = false;
            resultString = String.format("failed(" + TNTBLEError.getMessage(result) + ")");
        }
        // The branch follows the request type, and in every case the expected response type is the
        // request type plus 32768 (12288 + 32768 = 45056). A response of another type is logged
        // and the method returns without a callback. A null request maps to -1 and falls into
        // default.
        switch (request != null ? request.type : -1) {
            case 2:
                if (response != null && response.type != 32770) {
                    Logger2.log("unexpected response");
                    return;
                }
                operationLog.getCurrentEntry().setCallbackName("onUUIDSaved");
                operationLog.endEntry(resultString, completed);
                if (callbackHandler != null) {
                    // The saved id is the first payload byte read unsigned, 0 to 255; 0 is
                    // reported when there is no response.
                    callbackHandler.post(new NotifyUuidSavedTask(this, response != null ? (response.payload[0] & 0xFF) : 0, status, result));
                } else {
                    listener.onUUIDSaved(this, response != null ? (response.payload[0] & 0xFF) : 0, status, result);
                }
                break;
            case 12288:
                if (response != null && response.type != 45056) {
                    Logger2.log("unexpected response");
                    return;
                }
                operationLog.getCurrentEntry().setCallbackName("onMeasurementCountRetrieved");
                operationLog.endEntry(resultString, completed);
                if (callbackHandler != null) {
                    // The count is the first payload byte read unsigned; 0 is reported without a
                    // response.
                    callbackHandler.post(new MeasurementCountTask(this, response != null ? (response.payload[0] & 0xFF) : 0, status, result));
                } else {
                    listener.onMeasurementCountRetrieved(this, response != null ? (response.payload[0] & 0xFF) : 0, status, result);
                }
                break;
            case 12304:
                if (response != null && response.type != 45072) {
                    Logger2.log("unexpected response");
                    return;
                }
                operationLog.getCurrentEntry().setCallbackName("onMeasurementInformationRetrieved");
                operationLog.endEntry(resultString, completed);
                int measIndex = 0;
                TNTMeasurementInformation measInfo = null;
                if (response != null) {
                    // The first payload byte is the record index, and the remaining bytes are the
                    // measurement passed to MeasurementData.
                    measIndex = response.payload[0] & 0xFF;
                    byte[] data = Arrays.copyOfRange(response.payload, 1, response.payload.length);
                    // ユーザ情報がある場合は本体とユーザの単位を組み合わせる
                    int unit = deviceInformation.lowestUnitFlag();
                    if (userInformation != null) {
                        // ANDing keeps only the unit bits set for both device and user, for
                        // example 6 & 3 = 2; without cached user information the device's lowest
                        // unit flag is used.
                        unit = deviceInformation.getUnit() & userInformation.getUnit();
                    }
                    Logger2.formatBytes(data, false);
                    measInfo = MeasurementData.parse(unit, data);
                }

                // Insight data is sent only when the manager enables it and parsing produced a
                // result; a fresh random UUID is used when the log has no session UUID.
                if (manager.isInsightLogEnable() && measInfo != null) {
                    // ログ送信
                    UUID userResponseUuid = operationLog != null ? operationLog.getSessionUuid() : null;
                    if (userResponseUuid == null) {
                        userResponseUuid = UUID.randomUUID();
                        Logger2.log("userResponseUUID is null");
                    }
                    new InfoSentListener(this);
                    TNTInsightClient.sendInsight(context, savedUuid, userResponseUuid, deviceInformation, userInformation, measInfo);
                }
                if (callbackHandler != null) {
                    callbackHandler.post(new MeasurementInformationTask(this, measIndex, measInfo, status, result));
                } else {
                    listener.onMeasurementInformationRetrieved(this, measIndex, measInfo, status, result);
                }
                break;
            case 4096:
                if (response != null && response.type != 36864) {
                    Logger2.log("unexpected response");
                    return;
                }
                operationLog.getCurrentEntry().setCallbackName("onUserInformationRetrieved");
                operationLog.endEntry(resultString, completed);
                TNTUserInformation userInfo = null;
                if (response != null) {
                    userInfo = TNTUserInformation.parse(response.payload);
                }
                // The parsed user, or null, replaces the cache that measurement parsing and the
                // save path read.
                userInformation = userInfo;
                if (callbackHandler != null) {
                    callbackHandler.post(new NotifyUserInformationRetrievedTask(this, userInfo, status, result));
                } else {
                    listener.onUserInformationRetrieved(this, userInfo, status, result);
                }
                break;
            case 4098:
                if (response != null && response.type != 36866) {
                    Logger2.log("unexpected response");
                    return;
                }
                operationLog.getCurrentEntry().setCallbackName("onUserInformationSaved");
                operationLog.endEntry(resultString, completed);
                TNTUserInformation savedUserInfo = null;
                if (response != null) {
                    savedUserInfo = TNTUserInformation.parse(response.payload);
                    // When the saved record's pulse setting is 2, the cached user's setting is
                    // copied into it, so both the reported and the cached record keep the earlier
                    // value.
                    if (savedUserInfo != null && savedUserInfo.getEpPulseSetting() == 2) {
                        if (userInformation != null) {
                            savedUserInfo.setEpPulseSetting(userInformation.getEpPulseSetting());
                        }
                    }
                }
                // The cache is replaced only by a parsed record; otherwise it keeps what
                // saveUserInformation stored.
                if (savedUserInfo != null) {
                    if (userInformation != null) {
                        savedUserInfo.getDate().after(userInformation.getDate());
                    }
                    userInformation = savedUserInfo;
                }
                if (callbackHandler != null) {
                    callbackHandler.post(new NotifyUserInformationSavedTask(this, savedUserInfo, status, result));
                } else {
                    listener.onUserInformationSaved(this, savedUserInfo, status, result);
                }
                break;
            case 8208:
                if (response != null && response.type != 40976) {
                    Logger2.log("unexpected response");
                    return;
                }
                operationLog.getCurrentEntry().setCallbackName("onMeasurementFinished");
                operationLog.endEntry(resultString, completed);
                if (callbackHandler != null) {
                    callbackHandler.post(new MeasurementFinishedTask(this, status, result));
                } else {
                    listener.onMeasurementFinished(this, status, result);
                }
                break;
            case 1:
                // A mismatched response skips only the callback and the log entry; the disconnect
                // below still runs.
                if (response != null && response.type != 32769) {
                    Logger2.log("unexpected response");
                } else {
                    operationLog.getCurrentEntry().setCallbackName("onDisconnectionRequested");
                    operationLog.endEntry(resultString, completed);
                    if (callbackHandler != null) {
                        callbackHandler.post(new NotifyDisconnectionRequestedTask(this, status, result));
                    } else {
                        listener.onDisconnectionRequested(this, status, result);
                    }
                }
                // The link is closed after any disconnect response, and the resulting state change
                // goes through onConnectionStateChange.
                bluetoothGatt.disconnect();
                break;
            default:
                // Other request types produce no callback.
                break;
        }
    }

    /**
     * 計測を開始する。
     * 処理中の場合は{@link TNTBLEPeripheralListener#onRequestFailed(TNTBLEPeripheral, int)}で通知する。
     */
    public void startMeasurement() {
        // Each public request opens a log entry, then tries to claim the CONNECTED state; on
        // failure the listener gets onRequestFailed and nothing is sent.
        operationLog.startEntry("startMeasurement", System.currentTimeMillis());
        TNTBLEMessage message = TNTBLEMessage.createMeasure();
        try {
            sendRequest(message);
        } catch (IllegalStateException e) {
            notifyRequestFailed(6);
        }
    }

    /**
     * ユーザ情報を取得する。
     * 処理中の場合は{@link TNTBLEPeripheralListener#onRequestFailed(TNTBLEPeripheral, int)}で通知する。
     * @param index ユーザ番号。
     */
    public void retrieveUserInformation(int index) {
        operationLog.startEntry("retrieveUserInformation", System.currentTimeMillis());
        TNTBLEMessage message = TNTBLEMessage.createRetrieveUserInfo(index);
        try {
            sendRequest(message);
            // The cache is cleared only after the request was accepted, and the response fills it
            // again.
            userInformation = null;
        } catch (IllegalStateException e) {
            notifyRequestFailed(6);
        }
    }

    /**
     * 利用者のUUIDを保存する。
     * 処理中の場合は{@link TNTBLEPeripheralListener#onRequestFailed(TNTBLEPeripheral, int)}で通知する。
     * @param id 保存するUUID。
     */
    public void saveUUID(UUID id) {
        // The UUID goes to the log and to savedUuid before sending, even if the request is then
        // rejected.
        operationLog.setUserResponseUuid(id);
        operationLog.startEntry("saveUUID", System.currentTimeMillis());
        this.savedUuid = id;
        TNTBLEMessage message = TNTBLEMessage.createSaveUuid(id);
        try {
            sendRequest(message);
        } catch (IllegalStateException e) {
            notifyRequestFailed(6);
        }
    }

    /**
     * 本体のユーザ情報を保存する。
     * 結果は{@link TNTBLEPeripheralListener#onUserInformationSaved(TNTBLEPeripheral, TNTUserInformation, int, int)}で通知される。
     * 処理中の場合は{@link TNTBLEPeripheralListener#onRequestFailed(TNTBLEPeripheral, int)}で通知する。
     *
     * @param scaleInformation 保存するユーザ情報。
     * @param index ユーザ番号。
     */
    public void saveUserInformation(TNTUserInformation scaleInformation, int index) {
        operationLog.startEntry("saveUserInformation", System.currentTimeMillis());
        // The cache is set before sending and stays even if the request is rejected;
        // onUserInformationSaved later replaces it with the parsed record.
        userInformation = scaleInformation;
        // Besides the user record, the message is built from the index, the device type and the
        // device information.
        TNTBLEMessage message = TNTBLEMessage.createExchangeUserInfo(index, scaleInformation, deviceType, deviceInformation);
        try {
            sendRequest(message);
        } catch (IllegalStateException e) {
            notifyRequestFailed(6);
        }
    }

    /**
     * 計測データ数を取得する。
     * 処理中の場合は{@link TNTBLEPeripheralListener#onRequestFailed(TNTBLEPeripheral, int)}で通知する。
     */
    public void retrieveMeasurementCount() {
        operationLog.startEntry("retrieveMeasurementCount", System.currentTimeMillis());
        TNTBLEMessage message = TNTBLEMessage.createRetrieveMeasurementCount();
        try {
            sendRequest(message);
        } catch (IllegalStateException e) {
            notifyRequestFailed(6);
        }
    }

    /**
     * 計測データを取得する。
     * 処理中の場合は{@link TNTBLEPeripheralListener#onRequestFailed(TNTBLEPeripheral, int)}で通知する。
     * @param index 取得する計測データ番号。
     */
    public void retrieveMeasurementInformation(int index) {
        operationLog.startEntry("retrieveMeasurementInformation", System.currentTimeMillis());
        TNTBLEMessage message = TNTBLEMessage.createRetrieveMeasurementInfo(index);
        try {
            sendRequest(message);
        } catch (IllegalStateException e) {
            notifyRequestFailed(6);
        }
    }

    /**
     * Bluetoothを切断する。
     * 接続済みの場合は切断要求を送信し、接続処理中の場合は接続処理を中止する。
     */
    public synchronized void disconnect() {
        // CONNECTED sends a disconnect message, and its response makes notifyResponse disconnect
        // the GATT. In COMMUNICATING the compare-and-set in sendRequest fails, so onRequestFailed
        // is reported. CONNECTING aborts setup, and DISCONNECTED or DISCONNECTING does nothing.
        switch (state.get()) {
            case TNTBLEPeripheralState.CONNECTED:
            case TNTBLEPeripheralState.COMMUNICATING:
                operationLog.startEntry("disconnect", System.currentTimeMillis());
                TNTBLEMessage message = TNTBLEMessage.createDisconnect();
                try {
                    sendRequest(message);
                } catch (IllegalStateException e) {
                    notifyRequestFailed(6);
                }
                break;
            case TNTBLEPeripheralState.CONNECTING:
                operationLog.startEntry("disconnect", System.currentTimeMillis());
                // Pending connect, discovery or descriptor tasks are dropped before the attempt is
                // cancelled according to connectionState.
                clearPendingTasks();
                cancelConnection();
                break;
            case TNTBLEPeripheralState.DISCONNECTED:
            case TNTBLEPeripheralState.DISCONNECTING:
                break;
            default:
                Logger2.log("unexpected connection state: " + state.get());
                break;
        }
    }

    /**
     * デバイスのアドレスを取得する。
     * @return Bluetoothアドレス。
     */
    public String getAddress() {
        return device.getAddress();
    }

    /**
     * デバイスの名前を取得する。
     * デバイス情報がある場合はその型番を返す。
     * @return 機器の名前。
     */
    public String getName() {
        // Once deviceInformation is set, its model name takes priority over the system alias of
        // the device.
        if (deviceInformation != null) {
            return deviceInformation.getModelName();
        }
        return BtUtil.getDeviceAlias(device);
    }

    /**
     * 通信ログの文字列を取得する。
     * @return ログの文字列。
     */
    public String getOperationLog() {
        // Builds a string from the current log without sending or resetting it.
        return TNTInsightClient.buildErrorLogJson(context, operationLog);
    }

    /**
     * 最後に取得したRSSIを取得する。
     * @return 電波受信強度。
     */
    public int getRssi() {
        // The last value stored by onRssiRead, or 0 if none has been read.
        return rssi;
    }

    /**
     * TNTPeripheralの状態を取得する。
     * 接続状態は{@link TNTBLEPeripheralState}で定義される。
     * @return TNTBLEPeripheralState
     */
    public int getState() {
        return state.get();
    }

    /** 電波強度の読み取りを要求する。 */
    public void readRssi() {
        // When idle, pending tasks are cleared first; otherwise the read is queued behind them.
        // Without a handler, as after a final disconnect, nothing is read and no log entry is
        // opened.
        if (state.get() == TNTBLEPeripheralState.CONNECTED) {
            clearPendingTasks();
        }
        if (handler != null) {
            operationLog.startEntry("readRSSI", System.currentTimeMillis());
            RssiReadTask task = new RssiReadTask(this);
            pendingTasks.add(task);
            handler.post(task);
        }
    }
}
