/*
 * Looks up an advertisement for the current device and character package at the current time. When
 * one with a non-zero type is found, it shows the display content as an image view and prepares a
 * view intent for the advertisement's URL. onResume does the lookup and stores the result, so
 * getSubtitle and getIntent report what the most recent resume found.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.advertisement;

import app.db.AdvertisementDao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.AdvertisementContent;
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;

import app.format.RemoteViewsProvider;

public class AdvertisementGadget extends SupporterGadget {
    private AdvertisementContent content;
    private Intent intent;
    /**
     * Read once per instance from the system property ro.product.device and passed to each lookup.
     */
    private String deviceName = SystemPropertyReader.getString("ro.product.device");

    public AdvertisementGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        String property = CharacterRepositoryProvider.getInstance(getContext()).getCurrentPackage();
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        // The lookup key is the device name, the current package and the current time in
        // milliseconds. The result replaces the stored content even when it is null, and
        // getSubtitle then returns an empty string.
        AdvertisementContent content = AdvertisementDao.getAdvertisement(getContext(), deviceName, property, timeInMillis);
        this.content = content;
        if (content == null) {
            return;
        }
        // A type of 0 stops here, before any intent or view is built.
        if (content.getType() == 0) {
            return;
        }
        Intent weldStart = new Intent(Intent.ACTION_VIEW, Uri.parse(this.content.getUrl()));
        weldStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.intent = weldStart;
        updateViews(RemoteViewsProvider.createImage(getContext(), null, this.content.getDisplayContent(), false));
    }

    @Override
    public String getSubtitle() {
        String displayContent = null;
        if (this.content != null) {
            displayContent = this.content.getDisplayContent();
        }
        return displayContent != null ? displayContent : "";
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "Advertisement";
    }

    @Override
    public String getGroup() {
        return getContext().getString(R.string.gadget_group_name_cm);
    }
}
