/*
 * Runs keyphrase voice recognition through the platform SoundTrigger API as a process-wide
 * singleton. init attaches the first listed module, reads a sound model from the app assets,
 * checks it through SoundModelQuery, loads it and builds a recognition config. startRecognition
 * and stopRecognition then drive the loaded model, and detach unloads it and clears the state so
 * that init can run again. Module events pass from an internal SoundTrigger listener to the
 * caller's StatusListener, wrapped in small event classes.
 */
package jp.co.welrirel.android.systemwrapper;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.soundtrigger.SoundTrigger;
import android.hardware.soundtrigger.SoundTriggerModule;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;

import com.qualcomm.listen.ListenTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;

public class SVAManager {
    private static final String TAG = "SVAManager";
    private Context mContext;

    /**
     * Caller's listener; while it is null, module events are dropped.
     */
    private StatusListener mListener;
    /**
     * Set by init, which releases it on every error return after the attach.
     */
    private SoundTriggerModule mTriggerModule = null;


    /**
     * Keeps startRecognition from starting twice; cleared by stopRecognition and by detach.
     */
    private boolean mIsStarted = false;
    private static SVAManager mSelf;

    /**
     * Result codes from init and startRecognition: success is 0 and every error code is negative.
     */
    public static final int RET_SUCCESS = 0;
    public static final int RET_ERROR_UNKNOWN = -999;
    public static final int RET_ERROR_NO_SVA_MODULE = -1;
    public static final int RET_ERROR_SVA_SOUNDMODEL_COLLISION = -2;
    public static final int RET_ERROR_INVALID_SOUNDMODEL = -3;
    public static final int RET_ERROR_USING_OK_GOOGLE = -4;
    public static final int RET_ERROR_ALREADY_INITIALIZED = -5;
    public static final int RET_ERROR_SOUNDMODE_GENERATE = -6;

    /**
     * Filled by loadSoundModel in init, and only index 0 is read afterwards; together with
     * mRecognitionConfig it marks the manager as initialized.
     */
    private int[] mSoundModelHandles = null;
    private SoundTrigger.RecognitionConfig mRecognitionConfig = null;

    /**
     * Passed as the coarse confidence level of the single keyphrase extra built in init.
     */
    private static final int COARSE_CONFIDENCE_LEVEL = 65;

    // Receives events from the SoundTriggerModule
    private SoundTrigger.StatusListener mStatusListener = new SoundTrigger.StatusListener() {
        @Override
        public void onRecognition(SoundTrigger.RecognitionEvent event) {
            DebugLog.logDebug(TAG, "onRecognition event:" + event.toString());
            if (mListener != null) {
                mListener.onRecognition(new StatusListener.RecognitionEventWrapper(event));
            }
        }

        public void onSoundModelUpdate(SoundTrigger.SoundModelEvent event) {
            if (mListener != null) {
                mListener.onSoundModelUpdate(new StatusListener.SoundModelEventWrapper(event));
            }
        }

        public void onServiceStateChange(int state) {
            if (mListener != null) {
                mListener.onServiceStateChange(state);
            }
        }

        @Override
        public void onServiceDied() {
            if (mListener != null) {
                mListener.onServiceDied();
            }
        }

        @Override
        public void onResourcesAvailable() {
        }
    };

    /**
     * Receives module events through the wrapper classes below, which expose only the recognition
     * status.
     */
    public interface StatusListener {
        class RecognitionEventWrapper {
            private SoundTrigger.RecognitionEvent mEvent;

            public static final int RECOGNITION_STATUS_SUCCESS = 0;
            public static final int RECOGNITION_STATUS_ABORT = 1;
            public static final int RECOGNITION_STATUS_FAILURE = 2;

            RecognitionEventWrapper(SoundTrigger.RecognitionEvent event) {
                mEvent = event;
            }

            /**
             * A null event reads as failure; otherwise the platform status field is returned
             * unchanged.
             */
            public int getStatus() {
                if (mEvent == null) {
                    return RECOGNITION_STATUS_FAILURE;
                }
                return mEvent.status;
            }

        }

        /**
         * Holds the model event with package access and offers no accessors.
         */
        class SoundModelEventWrapper {
            SoundTrigger.SoundModelEvent mEvent;

            SoundModelEventWrapper(SoundTrigger.SoundModelEvent event) {
                mEvent = event;
            }

        }

        void onRecognition(RecognitionEventWrapper event);
        void onSoundModelUpdate(SoundModelEventWrapper event);
        void onServiceStateChange(int state);
        void onServiceDied();
    }

    private SVAManager(Context c) {
        mContext = c;
    }

    /**
     * On R and earlier the platform's attachModule is called directly. Later releases look up
     * attachModuleAsMiddleman by reflection and pass two Identity objects, one holding the current
     * op package name as originator and one holding the current binder caller's pid and uid. Any
     * reflection failure, or a result that is not a SoundTriggerModule, returns null, which init
     * reports as RET_ERROR_NO_SVA_MODULE.
     */
    private static SoundTriggerModule adaptiveAttachModule(int moduleId, SoundTrigger.StatusListener listener, Handler handler) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            return SoundTrigger.attachModule(moduleId, listener, handler);
        } else {
            try {
                Class<?> clazz = Class.forName("android.media.permission.Identity");
                // These five types must match the method's signature in order, or getMethod throws
                // NoSuchMethodException and null is returned.
                Class<?> parameterTypes[] = new Class<?>[5];
                Object orginator = clazz.getConstructor().newInstance();
                Field packageName = clazz.getField("packageName");
                packageName.set(orginator, ActivityThread.currentOpPackageName());

                Object identity = clazz.getConstructor().newInstance();
                Field pid = clazz.getField("pid");
                Field uid = clazz.getField("uid");
                // Outside an incoming binder call these return this process's own pid and uid.
                pid.set(identity, Binder.getCallingPid());
                uid.set(identity, Binder.getCallingUid());

                parameterTypes[0] = int.class;
                parameterTypes[1] = SoundTrigger.StatusListener.class;
                parameterTypes[2] = Handler.class;
                parameterTypes[3] = clazz;
                parameterTypes[4] = clazz;

                Method method = SoundTrigger.class.getMethod("attachModuleAsMiddleman", parameterTypes);
                Object[] args = new Object[5];
                args[0] = moduleId;
                args[1] = listener;
                args[2] = handler;
                args[3] = orginator;
                args[4] = identity;

                Object result = method.invoke(null, args);
                if (result instanceof SoundTriggerModule) {
                    return (SoundTriggerModule) result;
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchFieldException  e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Creates the single instance lazily with the first context given; contexts passed in later
     * calls are ignored.
     */
    public static SVAManager getInstance(Context c) {
        if (null == mSelf) {
            mSelf = new SVAManager(c);
        }
        return mSelf;
    }

    private boolean isInitialized() {
        // mSoundModelHandles is assigned before loading, so a failed load leaves it set while the
        // config stays null, and the manager still reads as not initialized.
        return null != mSoundModelHandles && null != mRecognitionConfig;
    }

    /**
     * Used on init's error paths after the attach; nulling the field lets a later init attach
     * afresh.
     */
    private void releaseTriggerModule() {
        if (null != mTriggerModule) {
            mTriggerModule.detach();
            mTriggerModule = null;
        }
    }

    /**
     * Unloads model 0 and detaches the module only when initialized; in every case it then clears
     * the started flag, the handles and the config, so init may run again.
     */
    public synchronized void detach() {
        if (isInitialized()) {
            if (null != mTriggerModule) {
                mTriggerModule.unloadSoundModel(mSoundModelHandles[0]);
                mTriggerModule.detach();
            }
        }

        mIsStarted = false;
        mSoundModelHandles = null;
        mRecognitionConfig = null;
    }
    /**
     * Returns RET_SUCCESS or one negative code, and releases the module on each error return that
     * follows the attach. The steps run under the instance lock in this order: list modules,
     * attach the first, read the asset, query the model, build the keyphrase, load, then build the
     * config.
     */
    public int init() {
        synchronized (this) {
            if (isInitialized()) {
                return RET_ERROR_ALREADY_INITIALIZED;
            }

            ArrayList<SoundTrigger.ModuleProperties> soundModuleProperties = new ArrayList<SoundTrigger.ModuleProperties>();
            // listModules fills the list, and only its first entry is used below.
            SoundTrigger.listModules(soundModuleProperties);
            if (soundModuleProperties.size() < 1) {
                DebugLog.logError(TAG, "MSG_REGISTER_CLIENT: no available modules.");
                return RET_ERROR_NO_SVA_MODULE;
            }
            UUID moduleUuid = PrefValueType.getModuleUuid(soundModuleProperties.get(0));
            if (null == moduleUuid) {
                return RET_ERROR_NO_SVA_MODULE;
            }
            int moduleId = PrefValueType.getModuleId(soundModuleProperties.get(0));
            DebugLog.logVerbose(TAG, "MSG_REGISTER_CLIENT: attach module id = " + moduleId);
            DebugLog.logVerbose(TAG, "MSG_REGISTER_CLIENT: attach module UUID = " + moduleUuid);
            DebugLog.logVerbose(TAG, "MSG_REGISTER_CLIENT: attach module UUID most sig long = "
                        + moduleUuid.getMostSignificantBits());
            DebugLog.logVerbose(TAG, "MSG_REGISTER_CLIENT: attach module UUID least sig long = "
                        + moduleUuid.getLeastSignificantBits());

            mTriggerModule = adaptiveAttachModule(moduleId, mStatusListener, null);
            if (null == mTriggerModule) {
                return RET_ERROR_NO_SVA_MODULE;
            }

            final String UIM_FILE = "tormevan_tuned_helloemopa.uim";
            ByteBuffer soundModels = null;
            // An IOException leaves soundModels null, and querySoundModel returns null for a null
            // buffer, so init ends with RET_ERROR_INVALID_SOUNDMODEL.
            try {
                InputStream is;
                is = mContext.getAssets().open(UIM_FILE);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[128 * 1024];
                while ((nRead = is.read(data)) != -1) {
                    byteArrayOutputStream.write(data, 0, nRead);
                }
                is.close();
                soundModels = ByteBuffer.wrap(byteArrayOutputStream.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The query returns null unless the library check passes and the service reports API 9
            // or more, so on other devices init stops here.
            ListenTypes.SoundModelInfo models = SoundModelQuery.querySoundModel(mContext, soundModels);
            if (null == models) {
                releaseTriggerModule();
                return RET_ERROR_INVALID_SOUNDMODEL;
            }
            // The result is cast to the SVA subtype; the phrase of its first keyword is only
            // logged, not used.
            ListenTypes.SVASoundModelInfo sva = (ListenTypes.SVASoundModelInfo)models;
            DebugLog.logDebug(TAG, "keyphrase:" + sva.e[0].keywordPhrase);
            SoundTrigger.Keyphrase[] keyphrases = new SoundTrigger.Keyphrase[1];
            // The keyphrase gets id 0 and a fixed locale and text rather than the phrase read from
            // the model; the extra below uses the same id 0.
            final SoundTrigger.Keyphrase keyphrase = PrefValueType.createKeyphrase(0, 1, "en_US", "OK Google", new int[0]);
            if (null == keyphrase) {
                releaseTriggerModule();
                return RET_ERROR_SOUNDMODE_GENERATE;
            }
            keyphrases[0] = keyphrase;
            SoundTrigger.KeyphraseRecognitionExtra[] Keyphrase_Extras = new SoundTrigger.KeyphraseRecognitionExtra[1];
            SoundTrigger.ConfidenceLevel[] confidenceLevels = new SoundTrigger.ConfidenceLevel[0];
            // One extra for keyphrase id 0, with the coarse level and an empty array of per-user
            // levels, matching the single keyphrase.
            Keyphrase_Extras[0] = new SoundTrigger.KeyphraseRecognitionExtra(0, 1, COARSE_CONFIDENCE_LEVEL, confidenceLevels);
            // The query read the buffer through array(), which leaves its position unchanged, and
            // rewind sets the position to 0, so remaining() spans the whole model.
            soundModels.rewind();
            byte[] rawSoundModels;
            rawSoundModels = new byte[soundModels.remaining()];
            soundModels.get(rawSoundModels);
            // The model UUID is all zeros, and the vendor UUID is the module's UUID, read again
            // from the first module.
            SoundTrigger.KeyphraseSoundModel model = new SoundTrigger.KeyphraseSoundModel(new UUID(0, 0), PrefValueType.getModuleUuid(soundModuleProperties.get(0)), rawSoundModels, keyphrases);
            // loadSoundModel writes the new model handle into this array, and later calls read
            // only index 0.
            mSoundModelHandles = new int[20];

            int result = mTriggerModule.loadSoundModel(model, mSoundModelHandles);
            DebugLog.logDebug(TAG, "loadSoundModel ret:" + result);
            if (SoundTrigger.STATUS_OK != result) {
                releaseTriggerModule();
                // -38 maps to the collision code, and every other non-OK status maps to the
                // remaining error code.
                if (-38 == result) {
                    return RET_ERROR_SVA_SOUNDMODEL_COLLISION;
                } else {
                    return RET_ERROR_USING_OK_GOOGLE;
                }
            }

            // The config is built last, so the manager counts as initialized only after a
            // successful load; neither capture nor multiple triggers are requested.
            mRecognitionConfig = new SoundTrigger.RecognitionConfig(false, false, Keyphrase_Extras, null);
        }

        return RET_SUCCESS;
    }

    /**
     * May be called before or after init; passing null stops forwarding.
     */
    public void setListener(StatusListener listener) {
        mListener = listener;
    }

    /**
     * Returns RET_SUCCESS at once when already started. Otherwise it starts model 0 with the
     * stored config, and both a non-OK platform status and a call before a successful init give
     * RET_ERROR_UNKNOWN.
     */
    public synchronized int startRecognition() {
        int status = RET_SUCCESS;
        if (mIsStarted) {
            return status;
        }

       if (isInitialized()) {
            status = mTriggerModule.startRecognition(mSoundModelHandles[0], mRecognitionConfig);
            DebugLog.logDebug(TAG, "startRecognition ret:" + status);
            if (status == SoundTrigger.STATUS_OK) {
                status = RET_SUCCESS;
                mIsStarted = true;
            } else {
                status = RET_ERROR_UNKNOWN;
            }
        } else {
            status = RET_ERROR_UNKNOWN;
        }

        return status;
    }

    public synchronized void stopRecognition() {
        // Stops model 0 only when started and initialized, but clears the started flag in every
        // case, even when nothing was running.
        if (mIsStarted && isInitialized()) {
            if (null != mTriggerModule) {
                mTriggerModule.stopRecognition(mSoundModelHandles[0]);
            }
        }
        mIsStarted = false;
    }
}
