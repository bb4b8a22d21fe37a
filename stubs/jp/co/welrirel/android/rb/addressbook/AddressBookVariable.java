package jp.co.welrirel.android.rb.addressbook;

/**
 * Stand-in for the data holders of the maker's address book service (see AddressBookManager):
 * the owner's profile as plain fields; a year of 0 is no birthday, months are one-based.
 */
public class AddressBookVariable {
    public static class OwnerProfileData {
        private int birthdayYear;
        private int birthdayMonth;
        private int birthdayDay;
        private String sex;

        public int getBirthday_year() {
            return birthdayYear;
        }

        public void setBirthday_year(int year) {
            this.birthdayYear = year;
        }

        public int getBirthday_month() {
            return birthdayMonth;
        }

        public void setBirthday_month(int month) {
            this.birthdayMonth = month;
        }

        public int getBirthday_day() {
            return birthdayDay;
        }

        public void setBirthday_day(int day) {
            this.birthdayDay = day;
        }

        public String getSex() {
            return sex;
        }
    }
}
