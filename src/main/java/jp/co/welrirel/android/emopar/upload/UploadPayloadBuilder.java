/*
 * Assembles the JSON bodies for uploads. Each public builder starts with emopa_id from
 * ValbeLor.getValbeLor. All but buildLocationPayload also add upload_time and an accept_upload
 * code from getAcceptUploadState, and that code decides whether the rest is filled in. Device
 * details come next. addReaderData then runs a fixed list of UploadDataSource classes and puts
 * each non-null result under that reader's key. The three reader arrays decide which sections each
 * kind of payload carries.
 */
package jp.co.welrirel.android.emopar.upload;

import app.advertising.AdvertisingId;
import app.advertising.BuildInfo;
import app.consent.ConsentPreferenceManager;
import app.device.VoiceUtility;
import app.download2.ValbeLor;
import app.settings.PreferenceStore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UploadPayloadBuilder {
    
    /**
     * The sections of the full timed payload. Every class here must implement UploadDataSource and
     * have an accessible no-argument constructor, because addReaderData creates it with
     * newInstance and casts it.
     */
    private static final Class readers [] = new Class [] {
            LocationDBReader.class,
            VehicleDBReader.class,
            HomeDBReader.class,
            PreferenceDBReader.class,
            HabitDBReader.class, 
            GadgetHistoryDBReader.class,
            DayTypeResultDBReader.class,
            ActivityHistoryDBReader.class, 
            CareListTodoDBReader.class, 
            FaceDetectHistoryDBReader.class,
            ViewNewsKeywordDBReader.class, 
            RailLineDBReader.class,
            RescueCountTargetDBReader.class,
            CocoroIdUploadReader.class,
            BackupRestoreHistoryUploadReader.class,
            FentaFenDBReader.class,
            PlannerHistoryDBReader.class,
            AlleLiaHistoryDBReader.class,
            ErrorHistoryDBReader.class,
            HomeWidgetHistoryDbReader.class,
            VoiceRecogHistoryDBReader.class,
            VisitEventDBReader.class,
            BrisaLorDBReader.class,
            WidgetDBReader.class,
            HotVectorDBReader.class
    };
    
    /**
     * The sections of buildLocationPayload, which runs them without any consent check.
     */
    private static final Class locationReaders [] = new Class [] {
            LocationForVisitDBReader.class,
            HomeDBReader.class, 
            VehicleDBReader.class
    };

    /**
     * The sections of buildConsentPayload: the location set plus BackupRestoreHistoryUploadReader.
     */
    private static final Class consentReaders [] = new Class [] {
            LocationForVisitDBReader.class,
            HomeDBReader.class, 
            VehicleDBReader.class,
            BackupRestoreHistoryUploadReader.class
    };

    // 同意可否を確認し,同意不可の場合はアップロード対象外とする
    private static int getAcceptUploadState(Context context) {
    	// Returns 3 when re-consent is needed, and this is checked first, so it wins even when the
    	// user is fully agreed. Returns 4 when agreed but the feature is off, and 1 or 5 when
    	// agreed and enabled, depending on preference_emolog_partner_display. Returns 2 when the
    	// user has not yet agreed.
    	ConsentPreferenceManager cpManager = ConsentPreferenceManager.getInstance(context);

        // 再同意状態の場合、アップロード対象外
        if (cpManager.needsReconsent("EmoLogView")) {
            return 3;
        }
    	// 同意確認が済んでいる場合
        if (cpManager.isFullyAgreedFor("EmoLogView")) {
            // emoparの情報を読み込んで off の場合はアップロードしない
            PreferenceStore prefStore = new PreferenceStore(context);
            if (prefStore.isEmoparEnabled() == false) {
                return 4;
            } else {
                // The default of false yields 1 when this preference was never set.
                boolean emolog2 = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("preference_emolog_partner_display", false);
                if (emolog2 == false) {
                    return 1;
                } else {
                    return 5;
                }
            }
        }

        // 同意確認が済んでいない場合
        return 2;
    }

    /**
     * Builds a header-only payload. The token is only checked for null and is never written into
     * the payload.
     */
    public static JSONObject buildBasicPayload(
            Context context,
            long uploadTime,
            String token) {
        JSONObject payload = new JSONObject();

        if (token == null) {
            return null;
        }
        try {
            payload.put("emopa_id", ValbeLor.getValbeLor(context));
            payload.put("upload_time", uploadTime);

            // 同意可否を取得する
            int acceptUploadState = getAcceptUploadState(context);
            // The code is stored before the check below, but for states 2 and 3 the partly filled
            // object is discarded and null is returned.
            payload.put("accept_upload", acceptUploadState);

            // 再同意状態または同意確認未了の場合、アップロード対象外
            if ((3 == acceptUploadState) || (2 == acceptUploadState)) {
                return null;
            }

            // デバイス情報
            try {
                // A missing package entry drops only app_version; the other device fields are
                // still added.
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                payload.put("app_version", pi.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            payload.put("model", Build.MODEL);
            payload.put("rom_version", BuildInfo.getBuildCode());
            payload.put("valvorio_version", VoiceUtility.readValvoRio(context));
            
        } catch (JSONException e) {
            // A JSONException stops filling at that point, but the partial payload is still
            // returned, not null.
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Does the same as buildBasicPayload, then adds the consentReaders sections with a start of 0,
     * so those readers cover everything up to uploadTime.
     */
    public static JSONObject buildConsentPayload(
            Context context,
            long uploadTime,
            String token) {
        JSONObject payload = new JSONObject();

        if (token == null) {
            return null;
        }
        try {
            payload.put("emopa_id", ValbeLor.getValbeLor(context));
            payload.put("upload_time", uploadTime);

            // 同意可否を取得する
            int acceptUploadState = getAcceptUploadState(context);
            payload.put("accept_upload", acceptUploadState);

            // 再同意状態または同意確認未了の場合、アップロード対象外
            if ((3 == acceptUploadState) || (2 == acceptUploadState)) {
                return null;
            }

            // デバイス情報
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                payload.put("app_version", pi.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            payload.put("model", Build.MODEL);
            payload.put("rom_version", BuildInfo.getBuildCode());
            payload.put("valvorio_version", VoiceUtility.readValvoRio(context));

            addReaderData(context, 0, uploadTime, payload, consentReaders);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Builds the full payload for the period after recordedAt. Only state 3 returns null; states 2
     * and 4 return just emopa_id, upload_time and accept_upload, so the consent state is still
     * sent.
     */
    public static JSONObject buildTimedPayload(
            Context context, 
            long recordedAt, 
            long uploadTime,
            String token){
        JSONObject payload = new JSONObject();

        if (token == null) {
            return null;
        }
        try {
            payload.put("emopa_id", ValbeLor.getValbeLor(context));
            payload.put("upload_time", uploadTime);

            // 同意可否を取得する
            int acceptUploadState = getAcceptUploadState(context);
            payload.put("accept_upload", acceptUploadState);

            // 再同意状態の場合、アップロード対象外
            if (3 == acceptUploadState) {
                return null;
            }
            // Device details and sections are added only for states 1 and 5, and only when
            // recordedAt is before uploadTime: recordedAt equal to uploadTime gives the
            // header-only payload.
            if ( ((1 == acceptUploadState) 
                    || (5 == acceptUploadState))
                    && recordedAt < uploadTime ) {
                // Advertising Id が取得できているなら設定する
                String adid = AdvertisingId.getAdvertisingId(context);
                // These three results mean there is no usable advertising id, so advertise_id is
                // left out for them.
                if ( ! Arrays.asList("off", "error", "disapproval")
                         .contains(adid) )
                {
                    payload.put("advertise_id", adid);
                }
                // デバイス情報
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                    payload.put("app_version", pi.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                payload.put("model", Build.MODEL);
                payload.put("rom_version", BuildInfo.getBuildCode());
                payload.put("valvorio_version", VoiceUtility.readValvoRio(context));

                // recordedAt and uploadTime become the start and limit that every reader receives.
                addReaderData(context, recordedAt, uploadTime, payload, readers);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * No token or consent check happens here; the only early null is a missing id.
     */
    public static JSONObject buildLocationPayload(
            Context context, 
            long recordedAt, 
            long uploadTime) {
        JSONObject payload = new JSONObject();
        try {
            String valbeLor = ValbeLor.getValbeLor(context);
            if (valbeLor == null) {
                return null;
            }
            payload.put("emopa_id", valbeLor);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even if the put above threw, in which case the payload lacks emopa_id.
        addReaderData(context, recordedAt, uploadTime, payload, locationReaders);
        return payload;
    }
    
    private static void addReaderData(
            Context context, 
            long recordedAt, 
            long uploadTime, 
            JSONObject payload, 
            Class readers [])
    {
        // Readers run in array order. A failure to create a reader, or a JSONException from it, is
        // printed and the loop moves on to the next one; any other exception propagates to the
        // builder's caller.
        for ( Class r: readers ) {
            try {
                UploadDataSource c = (UploadDataSource)r.newInstance();
                String key = c.getKey();
                Object data = c.collectData(context, recordedAt, uploadTime);
                // A null result leaves the key out entirely, while a reader that returns an empty
                // array still adds its key.
                if ( data != null ) {
                    payload.put(key, data);
                }
                
            } catch (InstantiationException | IllegalAccessException
                    | JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
