package jp.co.welrirel.android.rb.addressbook;

import android.content.Context;

/**
 * Stand-in for the address book service of the maker's phones, which keeps the owner's profile
 * (birthday, sex) that app.model.UserProfile reads and writes. Here the one owner profile lives in
 * the process: what is set on it is read back until the process ends.
 */
public class AddressBookManager {
    private static AddressBookManager service;

    private final AddressBookVariable.OwnerProfileData ownerProfile = new AddressBookVariable.OwnerProfileData();

    public static synchronized AddressBookManager getService(Context context) {
        if (service == null) {
            service = new AddressBookManager();
        }
        return service;
    }

    public AddressBookVariable.OwnerProfileData getOwnerProfileData() {
        return ownerProfile;
    }
}
