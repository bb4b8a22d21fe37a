package jp.co.welrirel.android.rb.addressbook;

/**
 * Stand-in for the data holders of the phone maker's address book library: only the owner's
 * profile that the app reads and writes.
 */
public class AddressBookVariable {
    public static class OwnerProfileData {
        private int birthday_year;
        private int birthday_month;
        private int birthday_day;
        private String sex;

        public int getBirthday_year() {
            return birthday_year;
        }

        public void setBirthday_year(int year) {
            birthday_year = year;
        }

        public int getBirthday_month() {
            return birthday_month;
        }

        public void setBirthday_month(int month) {
            birthday_month = month;
        }

        public int getBirthday_day() {
            return birthday_day;
        }

        public void setBirthday_day(int day) {
            birthday_day = day;
        }

        public String getSex() {
            return sex;
        }
    }
}
