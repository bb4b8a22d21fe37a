/*
 * Publishes place flags built from the HomesDao records for home, office and a speakable place.
 * Each flag reports either whether the record exists or whether the device is near or inside that
 * place.
 */
package app.collector;

import android.content.Context;

import app.db.HomesDao;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

public class PlaceCollector extends AbstractDataCollector {

    private final Context context;

    PlaceCollector(Context context) {
        this.context = context;

        addVariable(ValueType.Boolean, "InHome");
        addVariable(ValueType.Boolean, "InOffice");
        addVariable(ValueType.Boolean, "InSpeakablePlace");

        addVariable(ValueType.Boolean, "IsHomeSetting");
        addVariable(ValueType.Boolean, "IsOfficeSetting");
    }

    /**
     * InHome is three-valued: null when no home record exists, otherwise the proximity result.
     */
    private void updateInHome() {
        Boolean hasHome = HomesDao.getHomeRecord(context) != null;
        if (hasHome) {
            putBoolean("InHome", HomesDao.isNearHomeWithFlag(context));
        } else {
            putBoolean("InHome", null);
        }
    }


    /**
     * As with InHome, null means no office record. Otherwise the result comes from
     * isOfficeInOutEnabled.
     */
    private void updateInOffice() {
        Boolean hasOffice = HomesDao.getOfficeRecord(context) != null;
        if (hasOffice) {
            putBoolean("InOffice", HomesDao.isOfficeInOutEnabled(context));
        } else {
            putBoolean("InOffice", null);
        }
    }

    /**
     * Unlike InHome and InOffice, a missing record gives false here, not null.
     */
    private void updateInSpeakablePlace() {
        Boolean onPlace = false;

        Boolean hasSpeakablePlace = HomesDao.getSpeakablePlaceRecord(context) != null;
        if (hasSpeakablePlace) {
            onPlace = HomesDao.isNearSpeakablePlace(context);
        }
        putBoolean("InSpeakablePlace", onPlace);
    }

    /**
     * A home record counts as set only once it is confirmed, while an office counts as soon as a
     * record exists.
     */
    private void updateIsHomeSetting() {
        Boolean isSetting = false;
        LandmarkHomeData home = HomesDao.getHomeRecord(context);
        if (home != null && home.isConfirmed()) {
            isSetting = true;
        }
        putBoolean("IsHomeSetting", isSetting);
    }

    private void updateIsOfficeSetting() {
        Boolean isSetting = false;
        LandmarkData office = HomesDao.getOfficeRecord(context);
        if (office != null) {
            isSetting = true;
        }
        putBoolean("IsOfficeSetting", isSetting);
    }


    /**
     * Each name triggers only its own update; unknown names publish nothing.
     */
    @Override
    void loadVariable(String name, String... option) {
        if (name.equals("InHome")) {
            updateInHome();
        } else if (name.equals("InOffice")) {
            updateInOffice();
        } else if (name.equals("InSpeakablePlace")) {
            updateInSpeakablePlace();
        } else if (name.equals("IsHomeSetting")) {
            updateIsHomeSetting();
        } else if (name.equals("IsOfficeSetting")) {
            updateIsOfficeSetting();
        }
    }
}
