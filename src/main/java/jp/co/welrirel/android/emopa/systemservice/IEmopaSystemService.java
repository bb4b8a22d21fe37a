/*
 * Declares the 52 calls of a system-service binder interface and provides both client-side ends.
 * Stub is the abstract Binder base that tags itself with DESCRIPTOR, and the private Proxy turns
 * each call into one binder transaction. asInterface chooses between them: callers in the same
 * process get the Stub object itself, and all others get a Proxy. Every Proxy method follows one
 * order: obtain a request and a reply Parcel, write the interface token and then the arguments in
 * declared order, and transact synchronously under the method's code. It then lets readException
 * rethrow any reported failure, reads the result, and recycles both parcels in finally. A Proxy's
 * only state is the remote binder.
 */
package jp.co.welrirel.android.emopa.systemservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * インタフェース.
 * 端末のシステムサービス(EmopaSystemService)のバインダインタフェースです.
 * The service runs on the maker's phones only; the app reaches it through Stub.asInterface on the
 * binder that ServiceManager hands out under "EmopaSystemService". Out parameters are filled from
 * the reply with readFromParcel.
 */
public interface IEmopaSystemService extends IInterface {
    /**
     * デスクリプタ.
     */
    public static final String DESCRIPTOR = "jp.co.welrirel.android.emopa.systemservice.IEmopaSystemService";

    /**
     * Transaction code FIRST_CALL_TRANSACTION + 0, that is 1; no arguments go out, and the reply
     * int comes back unchanged.
     */
    int getApiVersion() throws RemoteException;

    /**
     * Code 2; tag, flags and timeout are written in that order, the timeout as a long, and a
     * nonzero reply int means true.
     */
    boolean acquireWakelock(String tag, int flags, long timeout) throws RemoteException;

    /**
     * Code 3; only the tag is sent, and any nonzero reply int is read as true.
     */
    boolean isHeld(String tag) throws RemoteException;

    /**
     * Code 4; sends the tag alone and decodes the reply int as a boolean, the same way as isHeld.
     */
    boolean releaseWakelock(String tag) throws RemoteException;

    /**
     * Code 5; two strings go out in the order uri, path, and nothing is read back beyond the
     * exception header.
     */
    void copyFileToSD(String uri, String path) throws RemoteException;

    /**
     * Code 6; takes no arguments and returns the reply int without any mapping.
     */
    int getDisneyWelcomeSheetSetting() throws RemoteException;

    /**
     * Code 7; the key is the only argument, and the reply int is returned as is.
     */
    int getDocomoPhoneMotionSetting(String key) throws RemoteException;

    /**
     * Code 8; key and then defaultValue are written, so the default reaches the service and the
     * proxy itself never substitutes it.
     */
    int getIntOnSettingsEXWrappar(String key, int defaultValue) throws RemoteException;

    /**
     * Code 9; the reply string is returned as read, which is null when the service wrote a null
     * string.
     */
    String getStringOnSettingsEXWrappar(String key) throws RemoteException;

    /**
     * Code 10; same wire layout as the string getter above it: one key out, one string back.
     */
    String getUriForOnSettingsEXWrappar(String key) throws RemoteException;

    /**
     * Code 11; mirrors the int settings getter, writing key then def and returning the reply int.
     */
    int getIntOnSystemPropertiesWrapper(String key, int def) throws RemoteException;

    /**
     * Code 12; one key out, one string back, with no default involved.
     */
    String getOnSystemPropertiesWrapper(String key) throws RemoteException;

    /**
     * Code 13; takes nothing and returns the reply string.
     */
    String getPathOnDurableFile() throws RemoteException;

    /**
     * Code 14; no arguments, and the reply int is returned unchanged.
     */
    int getVeilViewStatus() throws RemoteException;

    /**
     * Code 15; despite the is prefix, the reply int is passed through as an int rather than folded
     * to a boolean, so callers see every value the service sends.
     */
    int isShowingAndNotOccluded() throws RemoteException;

    /**
     * Code 16; name and then value are written, and the reply int becomes a boolean by comparison
     * with zero.
     */
    boolean settingsSecurePutInt(String name, int value) throws RemoteException;

    /**
     * Code 17; the flag travels as an int, 1 for true and 0 for false.
     */
    void setDebugLogEnable(boolean enable) throws RemoteException;

    /**
     * Code 18; encodes its flag as 1 or 0, like setDebugLogEnable.
     */
    void setTouchPanelDoubleTapDetectionEnable(boolean enable) throws RemoteException;

    /**
     * Code 19; the byte array goes out whole, and the result is null unless the reply carries a
     * nonzero presence flag.
     */
    SVASoundModelInfoWrapper ListenSoundModel_query(byte[] soundModel) throws RemoteException;

    /**
     * Code 20; the listener is sent as its binder object, or as a null binder when listener is
     * null.
     */
    void registerOnSilentRingerListener(EmopaInCallListenerWrapper listener) throws RemoteException;

    /**
     * Code 21; the request carries only the interface token.
     */
    void unregisterOnSilentRingerListener() throws RemoteException;

    /**
     * Code 22; writes minTime, then minDistance as a float, then the listener binder and hash, in
     * that order.
     */
    void requestSkyhookLocationUpdates(int minTime, float minDistance, SkyhookLocationListenerWrapper listener, int hash) throws RemoteException;

    /**
     * Code 23; the hash int is its only argument.
     */
    void removeSkyhookUpdates(int hash) throws RemoteException;

    /**
     * Code 24; takes no arguments, and nothing is read from the reply beyond the exception header.
     */
    void newKeyHookManagerWrapper() throws RemoteException;

    /**
     * Code 25; two string lists and then the listener binder are written.
     */
    void setKeyHookManagerOnKeyHookManagerWrapper(List<String> actions, List<String> keyCodes, KeyHookListenerWrapper listener) throws RemoteException;

    /**
     * Code 26; sends the listener's binder, or null.
     */
    void unsetKeyHookManagerOnKeyHookManagerWrapper(KeyHookListenerWrapper listener) throws RemoteException;

    /**
     * Code 27; same layout as code 25, with the hash int appended after the binder.
     */
    void setOnKeyHookListener(List<String> actions, List<String> keyCodes, KeyHookListenerWrapper listener, int hash) throws RemoteException;

    /**
     * Code 28; only the hash int is sent.
     */
    void unsetOnKeyHookListener(int hash) throws RemoteException;

    /**
     * Code 29; no arguments and no result.
     */
    void newGripSensorManagerWrapper() throws RemoteException;

    /**
     * Code 30; passes the listener as a binder.
     */
    void registerGripSensorOnGripSensorManagerWrapper(GripSensorListenerWrapper listener) throws RemoteException;

    /**
     * Code 31; same single-binder layout as the register call before it.
     */
    void unregisterGripSensorOnGripSensorManagerWrapper(GripSensorListenerWrapper listener) throws RemoteException;

    /**
     * Code 32; the listener binder is the only argument.
     */
    void newVellaNixManagerWrapper(VellaNixListenerWrapper listener) throws RemoteException;

    /**
     * Code 33; declared without throws RemoteException, so its proxy reports binder failures as
     * unchecked exceptions; cbHash, sensorType and the two microsecond longs are sent.
     */
    int registerVellaNixListenerOnVellaNixManagerWrapper(String cbHash, int sensorType, long samplingPeriodUs, long maxReportLatencyUs);

    /**
     * Code 34; unchecked like code 33; sends cbHash and sensorType and returns the reply int.
     */
    int unregisterVellaNixListenerOnVellaNixManagerWrapper(String cbHash, int sensorType);

    /**
     * Code 35; unchecked; the param is written behind a 1 or 0 presence flag.
     */
    void setVellaNixParamOnVellaNixManagerWrapper(VellaNixParam param);

    /**
     * Code 36; same presence-flag layout as code 35, but this one keeps the checked
     * RemoteException.
     */
    void setVellaNixParamEXOnVellaNixManagerWrapper(StatusBuffer param) throws RemoteException;

    /**
     * Code 37; unchecked; settings is an out parameter filled in place, and nothing is returned.
     */
    void getVellaNixInfoOnVellaNixManagerWrapper(int sensorType, SensorSettings settings);

    /**
     * Code 38; checked form of the out-parameter pattern of code 37: param is filled from the
     * reply when the flag is set.
     */
    void getVellaNixParamOnVellaNixManagerWrapper(int paramType, VellaNixParam param) throws RemoteException;

    /**
     * Code 39; first call of the second manager group; sends the listener binder.
     */
    void newVellaNixManager2Wrapper(VellaNixListenerWrapper listener) throws RemoteException;

    /**
     * Code 40; no arguments, and the reply int is folded to a boolean.
     */
    boolean isVellaNixSupportedOnVellaNixManager2Wrapper() throws RemoteException;

    /**
     * Code 41; unchecked, with the same argument order as code 33.
     */
    int registerVellaNixListenerOnVellaNixManager2Wrapper(String cbHash, int sensorType, long samplingPeriodUs, long maxReportLatencyUs);

    /**
     * Code 42; unchecked, with the same layout as code 34.
     */
    int unregisterVellaNixListenerOnVellaNixManager2Wrapper(String cbHash, int sensorType);

    /**
     * Code 43; unchecked, with the same presence-flag layout as code 35.
     */
    void setVellaNixParamOnVellaNixManager2Wrapper(VellaNixParam param);

    /**
     * Code 44; checked, with the same layout as code 36.
     */
    void setVellaNixParamEXOnVellaNixManager2Wrapper(StatusBuffer param) throws RemoteException;

    /**
     * Code 45; unchecked out-parameter call like code 37.
     */
    void getVellaNixInfoOnVellaNixManager2Wrapper(int sensorType, SensorSettings settings);

    /**
     * Code 46; checked out-parameter call like code 38.
     */
    void getVellaNixParamOnVellaNixManager2Wrapper(int paramType, VellaNixParam param) throws RemoteException;

    /**
     * Code 47; it sits after the second manager group, but its code comes from its constant, not
     * its place here, so reordering declarations changes nothing on the wire while renumbering
     * constants does.
     */
    boolean isVellaNixSupportedOnVellaNixManagerWrapper() throws RemoteException;

    /**
     * Code 48; the type int goes out and the reply string comes back.
     */
    String getCharOnSecFileManager(int type) throws RemoteException;

    /**
     * Code 49; streamType and then type are sent, and a nonzero reply int means true.
     */
    boolean isStreamActiveOnAudioSystemWrapper(int streamType, int type) throws RemoteException;

    /**
     * Code 50; red, green and blue are sent as three ints in that order.
     */
    void setLEDWithRGB(int red, int green, int blue) throws RemoteException;

    /**
     * Code 51; no arguments, and the boolean is decoded from the reply int.
     */
    boolean isLockScreenDisabled() throws RemoteException;

    /**
     * Code 52, the last; a new call needs a new constant at FIRST_CALL_TRANSACTION + 52, so that
     * no existing code shifts.
     */
    boolean isOwnerInfoEnabled() throws RemoteException;

    /**
     * スタブ.
     * サービス側が実装する内部クラスです.
     */
    public static abstract class Stub extends Binder implements IEmopaSystemService {

        /**
         * Each code is FIRST_CALL_TRANSACTION, which is 1, plus the call's index in the interface,
         * so the codes run from 1 to 52 without gaps; the receiving side dispatches on these
         * numbers, so changing one offset misroutes that call.
         */
        static final int TRANSACTION_getApiVersion = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_acquireWakelock = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isHeld = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_releaseWakelock = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_copyFileToSD = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getDisneyWelcomeSheetSetting = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getDocomoPhoneMotionSetting = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getIntOnSettingsEXWrappar = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getStringOnSettingsEXWrappar = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getUriForOnSettingsEXWrappar = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getIntOnSystemPropertiesWrapper = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getOnSystemPropertiesWrapper = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getPathOnDurableFile = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getVeilViewStatus = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_isShowingAndNotOccluded = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_settingsSecurePutInt = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_setDebugLogEnable = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_setTouchPanelDoubleTapDetectionEnable = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_ListenSoundModel_query = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_registerOnSilentRingerListener = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_unregisterOnSilentRingerListener = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_requestSkyhookLocationUpdates = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_removeSkyhookUpdates = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_newKeyHookManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_setKeyHookManagerOnKeyHookManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_unsetKeyHookManagerOnKeyHookManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setOnKeyHookListener = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_unsetOnKeyHookListener = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_newGripSensorManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_registerGripSensorOnGripSensorManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_unregisterGripSensorOnGripSensorManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_newVellaNixManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_registerVellaNixListenerOnVellaNixManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_unregisterVellaNixListenerOnVellaNixManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_setVellaNixParamOnVellaNixManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_setVellaNixParamEXOnVellaNixManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_getVellaNixInfoOnVellaNixManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_getVellaNixParamOnVellaNixManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 37;
        static final int TRANSACTION_newVellaNixManager2Wrapper = IBinder.FIRST_CALL_TRANSACTION + 38;
        static final int TRANSACTION_isVellaNixSupportedOnVellaNixManager2Wrapper = IBinder.FIRST_CALL_TRANSACTION + 39;
        static final int TRANSACTION_registerVellaNixListenerOnVellaNixManager2Wrapper = IBinder.FIRST_CALL_TRANSACTION + 40;
        static final int TRANSACTION_unregisterVellaNixListenerOnVellaNixManager2Wrapper = IBinder.FIRST_CALL_TRANSACTION + 41;
        static final int TRANSACTION_setVellaNixParamOnVellaNixManager2Wrapper = IBinder.FIRST_CALL_TRANSACTION + 42;
        static final int TRANSACTION_setVellaNixParamEXOnVellaNixManager2Wrapper = IBinder.FIRST_CALL_TRANSACTION + 43;
        static final int TRANSACTION_getVellaNixInfoOnVellaNixManager2Wrapper = IBinder.FIRST_CALL_TRANSACTION + 44;
        static final int TRANSACTION_getVellaNixParamOnVellaNixManager2Wrapper = IBinder.FIRST_CALL_TRANSACTION + 45;
        static final int TRANSACTION_isVellaNixSupportedOnVellaNixManagerWrapper = IBinder.FIRST_CALL_TRANSACTION + 46;
        static final int TRANSACTION_getCharOnSecFileManager = IBinder.FIRST_CALL_TRANSACTION + 47;
        static final int TRANSACTION_isStreamActiveOnAudioSystemWrapper = IBinder.FIRST_CALL_TRANSACTION + 48;
        static final int TRANSACTION_setLEDWithRGB = IBinder.FIRST_CALL_TRANSACTION + 49;
        static final int TRANSACTION_isLockScreenDisabled = IBinder.FIRST_CALL_TRANSACTION + 50;
        static final int TRANSACTION_isOwnerInfoEnabled = IBinder.FIRST_CALL_TRANSACTION + 51;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns the
            // object itself, which is how asInterface detects an in-process service.
            this.attachInterface(Stub.this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the local object when the service lives in this process;
         * otherwise a proxy that sends each call over the binder.
         */
        public static IEmopaSystemService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface yields the attached object only for a local Binder whose
            // descriptor matches; for a binder from another process it returns null.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // The instanceof test also fails for a null result, which sends such binders on to the
            // proxy branch.
            if (local instanceof IEmopaSystemService) {
                return (IEmopaSystemService) local;
            }
            // A fresh Proxy is built on each call and none is cached; it holds nothing but the
            // binder.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so it hands out itself, whereas a Proxy returns the
            // remote binder.
            return Stub.this;
        }

        /**
         * Client-side half of the interface: every method copies its arguments into a Parcel and
         * blocks on one transact call to the remote binder.
         */
        private static class Proxy implements IEmopaSystemService {
            /**
             * The only field, fixed at construction, and the target of every transact below.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder lets callers pass this proxy's binder on or compare
                // it with another one.
                return remote;
            }

            /**
             * Template for every call below; the remaining methods differ only in code, arguments
             * and reply decoding.
             */
            @Override
            public int getApiVersion() throws RemoteException {
                // Parcels come from a shared pool, and each must be recycled exactly once, which
                // the finally block does even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Declared outside the try because it is returned after the finally block has
                // recycled the reply.
                int result;
                try {
                    // Written first so the receiving side can check DESCRIPTOR and refuse a call
                    // meant for another interface.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous: the thread waits until the service has
                    // written the reply.
                    remote.transact(Stub.TRANSACTION_getApiVersion, data, reply, 0);
                    // Must come before any result is read: it consumes the exception header the
                    // service wrote and rethrows a reported exception here, and without it that
                    // header would be read as the result.
                    reply.readException();
                    // Reads the int that the service wrote after the exception header.
                    result = reply.readInt();
                } finally {
                    // Neither parcel may be touched after recycling, which is why the result was
                    // copied out first.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * A timeout of 5000 is written as an eight-byte long, so the reader must use readLong;
             * writes and reads on the two sides must match one for one.
             */
            @Override
            public boolean acquireWakelock(String tag, int flags, long timeout) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tag);
                    data.writeInt(flags);
                    data.writeLong(timeout);
                    remote.transact(Stub.TRANSACTION_acquireWakelock, data, reply, 0);
                    reply.readException();
                    // Booleans travel as ints: 1, 2 or any other nonzero value gives true, and 0
                    // gives false.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Same request and reply steps as acquireWakelock, with the tag as the sole argument;
             * a null tag is written as a null string rather than rejected.
             */
            @Override
            public boolean isHeld(String tag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tag);
                    remote.transact(Stub.TRANSACTION_isHeld, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Its reply is decoded exactly as in isHeld, so a service int of 0 gives false and 1
             * gives true.
             */
            @Override
            public boolean releaseWakelock(String tag) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tag);
                    remote.transact(Stub.TRANSACTION_releaseWakelock, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Void calls still wait for and check the reply, so a failure the service reports
             * surfaces here as an exception.
             */
            @Override
            public void copyFileToSD(String uri, String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(uri);
                    data.writeString(path);
                    remote.transact(Stub.TRANSACTION_copyFileToSD, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The request holds only the token, and the reply's int is handed back untouched.
             */
            @Override
            public int getDisneyWelcomeSheetSetting() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getDisneyWelcomeSheetSetting, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * The key string follows the token; nothing is validated before sending.
             */
            @Override
            public int getDocomoPhoneMotionSetting(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    remote.transact(Stub.TRANSACTION_getDocomoPhoneMotionSetting, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * defaultValue is only forwarded; whether it is used is decided on the service side.
             */
            @Override
            public int getIntOnSettingsEXWrappar(String key, int defaultValue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeInt(defaultValue);
                    remote.transact(Stub.TRANSACTION_getIntOnSettingsEXWrappar, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getStringOnSettingsEXWrappar(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    remote.transact(Stub.TRANSACTION_getStringOnSettingsEXWrappar, data, reply, 0);
                    reply.readException();
                    // readString gives null when a null string was written, so a null from the
                    // service reaches the caller as null.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Identical wire steps to getStringOnSettingsEXWrappar; only the transaction code
             * differs, so the two calls are told apart by code alone.
             */
            @Override
            public String getUriForOnSettingsEXWrappar(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    remote.transact(Stub.TRANSACTION_getUriForOnSettingsEXWrappar, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * def is forwarded, not applied here; the returned int is whatever the service wrote.
             */
            @Override
            public int getIntOnSystemPropertiesWrapper(String key, int def) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeInt(def);
                    remote.transact(Stub.TRANSACTION_getIntOnSystemPropertiesWrapper, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Key out, string back; a null reply string is returned as null.
             */
            @Override
            public String getOnSystemPropertiesWrapper(String key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    remote.transact(Stub.TRANSACTION_getOnSystemPropertiesWrapper, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Sends only the token and returns the reply string.
             */
            @Override
            public String getPathOnDurableFile() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getPathOnDurableFile, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Plain int getter: token out, int back.
             */
            @Override
            public int getVeilViewStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getVeilViewStatus, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int isShowingAndNotOccluded() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isShowingAndNotOccluded, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * name and value go out in that order, and the result is true only for a nonzero
             * reply.
             */
            @Override
            public boolean settingsSecurePutInt(String name, int value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeInt(value);
                    remote.transact(Stub.TRANSACTION_settingsSecurePutInt, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void setDebugLogEnable(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // true becomes 1 and false becomes 0.
                    data.writeInt(enable ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_setDebugLogEnable, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The boolean argument is encoded as 1 or 0, as in setDebugLogEnable.
             */
            @Override
            public void setTouchPanelDoubleTapDetectionEnable(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enable ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_setTouchPanelDoubleTapDetectionEnable, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The reply carries an optional parcelable rather than a primitive, so the result may
             * be null.
             */
            @Override
            public SVASoundModelInfoWrapper ListenSoundModel_query(byte[] soundModel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                SVASoundModelInfoWrapper result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray also records the length, and a null array is written as a
                    // length of -1.
                    data.writeByteArray(soundModel);
                    remote.transact(Stub.TRANSACTION_ListenSoundModel_query, data, reply, 0);
                    reply.readException();
                    // The service prefixes the object with an int: 0 means no object and yields
                    // null, and any other value means the parcelable follows and CREATOR rebuilds
                    // it from the reply.
                    result = reply.readInt() != 0 ? SVASoundModelInfoWrapper.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void registerOnSilentRingerListener(EmopaInCallListenerWrapper listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the listener's binder crosses the process boundary; the listener object
                    // itself stays in this process.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_registerOnSilentRingerListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Carries nothing but the token, so this call is identified by its code alone.
             */
            @Override
            public void unregisterOnSilentRingerListener() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_unregisterOnSilentRingerListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Four values in a fixed order, int, float, binder, int; changing that order breaks
             * the pairing with the reader.
             */
            @Override
            public void requestSkyhookLocationUpdates(int minTime, float minDistance, SkyhookLocationListenerWrapper listener, int hash) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(minTime);
                    data.writeFloat(minDistance);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    data.writeInt(hash);
                    remote.transact(Stub.TRANSACTION_requestSkyhookLocationUpdates, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * hash is the lone int argument.
             */
            @Override
            public void removeSkyhookUpdates(int hash) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(hash);
                    remote.transact(Stub.TRANSACTION_removeSkyhookUpdates, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * No arguments or result, but the reply is still read for a reported exception.
             */
            @Override
            public void newKeyHookManagerWrapper() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_newKeyHookManagerWrapper, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Two string lists and a binder, written in declared order.
             */
            @Override
            public void setKeyHookManagerOnKeyHookManagerWrapper(List<String> actions, List<String> keyCodes, KeyHookListenerWrapper listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Each list is written as its size followed by its strings, and a null list is
                    // written as a size of -1.
                    data.writeStringList(actions);
                    data.writeStringList(keyCodes);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_setKeyHookManagerOnKeyHookManagerWrapper, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * A null listener goes out as a null binder instead of failing here.
             */
            @Override
            public void unsetKeyHookManagerOnKeyHookManagerWrapper(KeyHookListenerWrapper listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_unsetKeyHookManagerOnKeyHookManagerWrapper, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same layout as setKeyHookManagerOnKeyHookManagerWrapper plus a trailing hash int.
             */
            @Override
            public void setOnKeyHookListener(List<String> actions, List<String> keyCodes, KeyHookListenerWrapper listener, int hash) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringList(actions);
                    data.writeStringList(keyCodes);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    data.writeInt(hash);
                    remote.transact(Stub.TRANSACTION_setOnKeyHookListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends only hash.
             */
            @Override
            public void unsetOnKeyHookListener(int hash) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(hash);
                    remote.transact(Stub.TRANSACTION_unsetOnKeyHookListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Token-only request.
             */
            @Override
            public void newGripSensorManagerWrapper() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_newGripSensorManagerWrapper, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Binder-only request.
             */
            @Override
            public void registerGripSensorOnGripSensorManagerWrapper(GripSensorListenerWrapper listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_registerGripSensorOnGripSensorManagerWrapper, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same layout as the grip register call; code 31 is what tells them apart.
             */
            @Override
            public void unregisterGripSensorOnGripSensorManagerWrapper(GripSensorListenerWrapper listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_unregisterGripSensorOnGripSensorManagerWrapper, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The listener's binder is the sole argument.
             */
            @Override
            public void newVellaNixManagerWrapper(VellaNixListenerWrapper listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_newVellaNixManagerWrapper, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Has no throws clause, so a RemoteException from transact or readException is caught
             * below and turned into an unchecked exception by rethrowFromSystemServer.
             */
            @Override
            public int registerVellaNixListenerOnVellaNixManagerWrapper(String cbHash, int sensorType, long samplingPeriodUs, long maxReportLatencyUs) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // Stays unassigned on the catch path, which compiles because that path always ends
                // in a throw.
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cbHash);
                    data.writeInt(sensorType);
                    data.writeLong(samplingPeriodUs);
                    data.writeLong(maxReportLatencyUs);
                    remote.transact(Stub.TRANSACTION_registerVellaNixListenerOnVellaNixManagerWrapper, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } catch (RemoteException e) {
                    // the wrappers call these without a catch, as the platform's managers do
                    throw e.rethrowFromSystemServer();
                } finally {
                    // finally still runs after the catch has thrown, so the parcels are recycled
                    // on that path as well.
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Unchecked like the register call; cbHash and then sensorType are sent, and the reply
             * int is returned.
             */
            @Override
            public int unregisterVellaNixListenerOnVellaNixManagerWrapper(String cbHash, int sensorType) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cbHash);
                    data.writeInt(sensorType);
                    remote.transact(Stub.TRANSACTION_unregisterVellaNixListenerOnVellaNixManagerWrapper, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } catch (RemoteException e) {
                    // the wrappers call these without a catch, as the platform's managers do
                    throw e.rethrowFromSystemServer();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Unchecked call carrying an optional parcelable.
             */
            @Override
            public void setVellaNixParamOnVellaNixManagerWrapper(VellaNixParam param) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A 1 before the object marks it present, and a lone 0 marks null, so the
                    // reader must check the flag first.
                    if (param != null) {
                        data.writeInt(1);
                        // Flags 0 ask for an ordinary write of the parameter's fields straight
                        // after the presence flag.
                        param.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_setVellaNixParamOnVellaNixManagerWrapper, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // the wrappers call these without a catch, as the platform's managers do
                    throw e.rethrowFromSystemServer();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same flag-then-object layout as the VellaNixParam setter, but here RemoteException
             * propagates checked.
             */
            @Override
            public void setVellaNixParamEXOnVellaNixManagerWrapper(StatusBuffer param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (param != null) {
                        data.writeInt(1);
                        param.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_setVellaNixParamEXOnVellaNixManagerWrapper, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Unchecked, and returns nothing; the result lands in settings.
             */
            @Override
            public void getVellaNixInfoOnVellaNixManagerWrapper(int sensorType, SensorSettings settings) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sensorType);
                    remote.transact(Stub.TRANSACTION_getVellaNixInfoOnVellaNixManagerWrapper, data, reply, 0);
                    reply.readException();
                    // settings is updated in place from the reply only when the service flags an
                    // object; otherwise it is left as the caller passed it.
                    if (reply.readInt() != 0) {
                        settings.readFromParcel(reply);
                    }
                } catch (RemoteException e) {
                    // the wrappers call these without a catch, as the platform's managers do
                    throw e.rethrowFromSystemServer();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Checked form of the out-parameter pattern.
             */
            @Override
            public void getVellaNixParamOnVellaNixManagerWrapper(int paramType, VellaNixParam param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(paramType);
                    remote.transact(Stub.TRANSACTION_getVellaNixParamOnVellaNixManagerWrapper, data, reply, 0);
                    reply.readException();
                    // param is overwritten from the reply only when the flag is nonzero; with 0 it
                    // keeps the caller's values.
                    if (reply.readInt() != 0) {
                        param.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends the listener binder for the second manager.
             */
            @Override
            public void newVellaNixManager2Wrapper(VellaNixListenerWrapper listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_newVellaNixManager2Wrapper, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * No arguments, and a nonzero reply int is true.
             */
            @Override
            public boolean isVellaNixSupportedOnVellaNixManager2Wrapper() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isVellaNixSupportedOnVellaNixManager2Wrapper, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Same four values in the same order as the first manager's register call, under code
             * 41.
             */
            @Override
            public int registerVellaNixListenerOnVellaNixManager2Wrapper(String cbHash, int sensorType, long samplingPeriodUs, long maxReportLatencyUs) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cbHash);
                    data.writeInt(sensorType);
                    data.writeLong(samplingPeriodUs);
                    data.writeLong(maxReportLatencyUs);
                    remote.transact(Stub.TRANSACTION_registerVellaNixListenerOnVellaNixManager2Wrapper, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } catch (RemoteException e) {
                    // the wrappers call these without a catch, as the platform's managers do
                    throw e.rethrowFromSystemServer();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Unchecked twin of the first manager's unregister call.
             */
            @Override
            public int unregisterVellaNixListenerOnVellaNixManager2Wrapper(String cbHash, int sensorType) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cbHash);
                    data.writeInt(sensorType);
                    remote.transact(Stub.TRANSACTION_unregisterVellaNixListenerOnVellaNixManager2Wrapper, data, reply, 0);
                    reply.readException();
                    result = reply.readInt();
                } catch (RemoteException e) {
                    // the wrappers call these without a catch, as the platform's managers do
                    throw e.rethrowFromSystemServer();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Flag-and-object layout repeated for the second manager, unchecked.
             */
            @Override
            public void setVellaNixParamOnVellaNixManager2Wrapper(VellaNixParam param) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (param != null) {
                        data.writeInt(1);
                        param.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_setVellaNixParamOnVellaNixManager2Wrapper, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    // the wrappers call these without a catch, as the platform's managers do
                    throw e.rethrowFromSystemServer();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Checked, with a presence flag and then the object.
             */
            @Override
            public void setVellaNixParamEXOnVellaNixManager2Wrapper(StatusBuffer param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (param != null) {
                        data.writeInt(1);
                        param.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_setVellaNixParamEXOnVellaNixManager2Wrapper, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The out parameter is filled only when the reply flags an object.
             */
            @Override
            public void getVellaNixInfoOnVellaNixManager2Wrapper(int sensorType, SensorSettings settings) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(sensorType);
                    remote.transact(Stub.TRANSACTION_getVellaNixInfoOnVellaNixManager2Wrapper, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        settings.readFromParcel(reply);
                    }
                } catch (RemoteException e) {
                    // the wrappers call these without a catch, as the platform's managers do
                    throw e.rethrowFromSystemServer();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Checked out-parameter call for the second manager.
             */
            @Override
            public void getVellaNixParamOnVellaNixManager2Wrapper(int paramType, VellaNixParam param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(paramType);
                    remote.transact(Stub.TRANSACTION_getVellaNixParamOnVellaNixManager2Wrapper, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        param.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Token out, boolean back, under code 47 even though it belongs to the first manager
             * by name.
             */
            @Override
            public boolean isVellaNixSupportedOnVellaNixManagerWrapper() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isVellaNixSupportedOnVellaNixManagerWrapper, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * The type int goes out and a string comes back.
             */
            @Override
            public String getCharOnSecFileManager(int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(type);
                    remote.transact(Stub.TRANSACTION_getCharOnSecFileManager, data, reply, 0);
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * streamType is written before type; swapping the two would still compile but change
             * their meaning on the wire.
             */
            @Override
            public boolean isStreamActiveOnAudioSystemWrapper(int streamType, int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(streamType);
                    data.writeInt(type);
                    remote.transact(Stub.TRANSACTION_isStreamActiveOnAudioSystemWrapper, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Three ints in red, green, blue order; nothing is returned.
             */
            @Override
            public void setLEDWithRGB(int red, int green, int blue) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(red);
                    data.writeInt(green);
                    data.writeInt(blue);
                    remote.transact(Stub.TRANSACTION_setLEDWithRGB, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Token only, and a nonzero reply means true.
             */
            @Override
            public boolean isLockScreenDisabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isLockScreenDisabled, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * The last call, with the same shape as isLockScreenDisabled under the final code.
             */
            @Override
            public boolean isOwnerInfoEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isOwnerInfoEnabled, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }
    }
}
