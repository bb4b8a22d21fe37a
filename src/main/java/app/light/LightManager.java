/*
 * Drives the device attention light through the platform hardware service. The constructor accepts
 * only the locales "jp" and "en", fetches the service, and loads every color and mode description
 * it offers. It wraps each description in LightColorInfo or LightModeInfo and indexes them by id
 * and by group. turnAttentionOn turns ids into hardware values and passes them to
 * setAttentionLightEx, while turnAttentionOff passes zeros; both send the same Binder token,
 * created once per instance.
 */
package app.light;

import android.os.Binder;
import android.os.IBinder;
import android.os.IHardwareService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.android.hw.IF.LightColorIFInfo;
import jp.co.welrirel.android.hw.IF.LightModeIFInfo;

public class LightManager {
    private final String language;
    /**
     * Created once and passed with every on and off call, so all calls from one manager carry the
     * same token.
     */
    private final IBinder binder;

    private final ArrayList colorInfos;
    /**
     * Maps each group number to the first color listed in that group; a color in several groups
     * appears under each of them.
     */
    private final HashMap colorsByGroup;
    private final HashMap colorsById;

    private final ArrayList modeInfos;
    private final HashMap modesByGroup;
    private final HashMap modesById;

    private final IHardwareService hw;

    public LightManager(String locale) {
        this.language = locale;
        // Any other locale, including null, skips everything below and throws
        // IllegalArgumentException after logging.
        if ("jp".equals(locale) || "en".equals(locale)) {
            this.hw = IHardwareService.Stub.asInterface(ServiceManager.getService("hardware"));
            this.binder = new Binder();
            this.colorInfos = new ArrayList();
            this.colorsById = new HashMap();
            this.colorsByGroup = new HashMap();
            this.modeInfos = new ArrayList();
            this.modesById = new HashMap();
            this.modesByGroup = new HashMap();
            // A missing hardware service ends construction with IllegalStateException.
            if (this.hw != null) {
                try {
                    List<LightColorIFInfo> colorInfoList = this.hw.getColorAllinfoList();
                    if (colorInfoList == null) {
                        Log.e("LightManager", "Failed to LightManager: LightColorIFInfo null.");
                        // This exception is not a RemoteException, so it escapes the catch below
                        // and the constructor fails.
                        throw new IllegalStateException();
                    }
                    for (int i = 0; i < colorInfoList.size(); i++) {
                        LightColorIFInfo colorInfo = colorInfoList.get(i);
                        this.colorInfos.add(new LightColorInfo(colorInfo.getId(), colorInfo.getName_jp(), colorInfo.getName_en(), colorInfo.getValue(), colorInfo.getGroup()));
                    }
                } catch (RemoteException e) {
                    // A remote failure is only printed; construction goes on with the colors added
                    // before it, possibly none, and turnAttentionOn then rejects every color id.
                    e.printStackTrace();
                }
                for (int i2 = 0; i2 < this.colorInfos.size(); i2++) {
                    LightColorInfo colorInfo2 = (LightColorInfo) this.colorInfos.get(i2);
                    colorInfo2.setManager(this);
                    // The first entry with a given id wins; later duplicates stay in colorInfos
                    // but cannot be reached by id.
                    if (this.colorsById.get(Integer.valueOf(colorInfo2.getId())) == null) {
                        this.colorsById.put(Integer.valueOf(colorInfo2.getId()), colorInfo2);
                    }
                    // Example: color A in groups {1, 2} and color B in {2, 5} give 1 to A, 2 to A
                    // and 5 to B.
                    for (int j = 0; j < colorInfo2.getGroup().length; j++) {
                        if (this.colorsByGroup.get(Integer.valueOf(colorInfo2.getGroup()[j])) == null) {
                            this.colorsByGroup.put(Integer.valueOf(colorInfo2.getGroup()[j]), colorInfo2);
                        }
                    }
                }
                try {
                    // Modes load the same way as colors, with the same failure handling.
                    List<LightModeIFInfo> modeInfoList = this.hw.getModeAllinfoList();
                    if (modeInfoList == null) {
                        Log.e("LightManager", "Failed to LightManager: LightModeIFInfo null.");
                        throw new IllegalStateException();
                    }
                    for (int i3 = 0; i3 < modeInfoList.size(); i3++) {
                        LightModeIFInfo modeInfo = modeInfoList.get(i3);
                        this.modeInfos.add(new LightModeInfo(modeInfo.getId(), modeInfo.getName_jp(), modeInfo.getName_en(), modeInfo.getValue(), modeInfo.getVisible(), modeInfo.getOneShot(), modeInfo.getGroup()));
                    }
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
                for (int i4 = 0; i4 < this.modeInfos.size(); i4++) {
                    LightModeInfo modeInfo2 = (LightModeInfo) this.modeInfos.get(i4);
                    modeInfo2.setManager(this);
                    // Modes are indexed like colors: the first entry per id and per group wins.
                    if (this.modesById.get(Integer.valueOf(modeInfo2.getId())) == null) {
                        this.modesById.put(Integer.valueOf(modeInfo2.getId()), modeInfo2);
                    }
                    for (int j2 = 0; j2 < modeInfo2.getGroup().length; j2++) {
                        if (this.modesByGroup.get(Integer.valueOf(modeInfo2.getGroup()[j2])) == null) {
                            this.modesByGroup.put(Integer.valueOf(modeInfo2.getGroup()[j2]), modeInfo2);
                        }
                    }
                }
                return;
            }
            Log.e("LightManager", "Failed to LightManager: no Hardware service.");
            throw new IllegalStateException();
        }

        Log.e("LightManager", "Failed to LightManager: language invalid. lang = " + locale);
        throw new IllegalArgumentException();
    }

    /**
     * Validates both ids before touching the hardware: a negative or unknown id throws
     * IllegalArgumentException and a missing service throws IllegalStateException; only after
     * these checks is the pair of color and mode values sent.
     */
    public void turnAttentionOn(int colorId, int modeId)
    {
        if (this.hw == null) {
            Log.e("LightManager", "Failed to AttentionON: no Hardware service.");
            throw new IllegalStateException();
        }

        if (this.colorsById == null)
        {
            Log.e("LightManager", "Failed to AttentionON: mId_to_LightColorInfo null");
            throw new IllegalStateException();
        }

        if (colorId < 0)
        {
            Log.e("LightManager", "Failed to AttentionON: LightColor_id invalid. LightColor_id = " + colorId);
            throw new IllegalArgumentException();
        }

        // colorId autoboxes to Integer, matching the Integer keys stored by the constructor.
        LightColorInfo lightColorInfo = (LightColorInfo) this.colorsById.get(colorId);
        if (lightColorInfo == null)
        {
            Log.e("LightManager", "Failed to AttentionON: LightColor_id invalid. LightColor_id = " + colorId);
            throw new IllegalArgumentException();
        }

        if (this.modesById == null)
        {
            Log.e("LightManager", "Failed to AttentionON: mId_to_LightModeInfo null");
            throw new IllegalStateException();
        }

        if (modeId < 0)
        {
            Log.e("LightManager", "Failed to AttentionON: LightMode_id invalid. LightMode_id = " + modeId);
            throw new IllegalArgumentException();
        }

        LightModeInfo lightModeInfo = (LightModeInfo) this.modesById.get(modeId);
        if (lightModeInfo == null)
        {
            Log.e("LightManager", "Failed to AttentionON: LightMode_id invalid. LightMode_id = " + modeId);
            throw new IllegalArgumentException();
        }

        try
        {
            // Sends the looked-up values, not the ids; the two trailing arguments are zero here
            // and in turnAttentionOff. A remote failure is logged and not rethrown.
            this.hw.setAttentionLightEx(lightColorInfo.getValue(), lightModeInfo.getValue(), 0, 0, this.binder);
        }
        catch (RemoteException e)
        {
            Log.e("LightManager", "Failed to AttentionON", e);
        }
    }

    public void turnAttentionOff()
    {
        if (this.hw == null) {
            Log.e("LightManager", "Failed to AttentionOFF: no Hardware service.");
            throw new IllegalStateException();
        }

        try
        {
            // Sends zero for color and mode with the same token used by turnAttentionOn; remote
            // failures are only logged.
            this.hw.setAttentionLightEx(0, 0, 0, 0, this.binder);
        }
        catch (RemoteException e)
        {
            Log.e("LightManager", "Failed to AttentionOFF", e);
        }
    }
}
