package jp.co.welrirel.android.rb.addressbook;

import android.content.Context;

import jp.co.welrirel.android.rb.addressbook.AddressBookVariable.OwnerProfileData;

/**
 * Stand-in for the address book service of the phone maker's library, which this device does not
 * have. It keeps the owner's profile (birthday and sex) in memory for the life of the process; a
 * birthday year of 0 means no birthday has been entered.
 */
public class AddressBookManager {
    private static AddressBookManager service;

    private final OwnerProfileData ownerProfileData = new OwnerProfileData();

    public static synchronized AddressBookManager getService(Context context) {
        if (service == null) {
            service = new AddressBookManager();
        }
        return service;
    }

    public OwnerProfileData getOwnerProfileData() {
        return ownerProfileData;
    }
}
