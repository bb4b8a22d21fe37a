/*
 * Holds one eagerly created instance carrying home country and nickname strings in memory only;
 * both start null and are read and written through plain accessors.
 */
package app.home;

public class AppPreferenceHolder {
    private static AppPreferenceHolder sInstance = new AppPreferenceHolder();
    private String mHomeCountry;
    private String mNickname;

    private AppPreferenceHolder() {
    }

    public static synchronized AppPreferenceHolder getInstance() {
        return sInstance;
    }

    public String getHomeCountry() {
        return mHomeCountry;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setHomeCountry(String homeCountry) {
        mHomeCountry = homeCountry;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }
}
