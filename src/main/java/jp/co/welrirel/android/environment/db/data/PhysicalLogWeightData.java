/*
 * Holds one weight and body-fat log entry as fixed values, with two enums that turn stored integer
 * codes into named values and back. The no-argument constructor marks every field as unset: -1 for
 * the numbers, NoSetting and Unknown for the enums, and 0 for the date.
 */
package jp.co.welrirel.android.environment.db.data;

public class PhysicalLogWeightData {
	private int mWeight;
	private int mWeightTimezone;
	private int mTargetWeight;
	private TargetDirection mTargetDirection;
	private float mBodyfat;
	private int mBodyfatTimezone;
	private InputPath mInputPath;
	private long mDate;

	public enum InputPath {
		Unknown(-1), Empty(0), PedometerSetting(1), PedometerApp(2), EmopaInitiation(11), EmopaWeightScale(12);
		private int mIndex;

		private InputPath(int index) {
			mIndex = index;
		}

		/**
		 * Scans values() in declaration order and returns the first constant whose code matches. A
		 * code not in the list, such as 3, maps to Unknown, so toInteger on the result gives -1
		 * rather than 3.
		 */
		public static InputPath fromInteger(int value) {
			for (InputPath v : values()) {
				if (v.toInteger() == value) {
					return v;
				}
			}
			return Unknown;
		}

		public int toInteger() {
			return mIndex;
		}
	}

	public enum TargetDirection {
		Down(0), Up(1), NoSetting(2);
		private int mIndex;

		private TargetDirection(int index) {
			mIndex = index;
		}

		/**
		 * Any code other than 0 or 1 maps to NoSetting. For example, 7 comes back as NoSetting and
		 * is written back as 2.
		 */
		public static TargetDirection fromInteger(int value) {
			for (TargetDirection v : values()) {
				if (v.toInteger() == value) {
					return v;
				}
			}
			return NoSetting;
		}

		public int toInteger() {
			return mIndex;
		}
	}

	public PhysicalLogWeightData() {
		mWeight = -1;
		mWeightTimezone = -1;
		mTargetWeight = -1;
		mTargetDirection = TargetDirection.NoSetting;
		mBodyfat = -1;
		mBodyfatTimezone = -1;
		mInputPath = InputPath.Unknown;
		mDate = 0;
	}

	public PhysicalLogWeightData(int weight, int weight_timezone, int target_weight, TargetDirection target_direction, float bodyfat, int bodyfat_timezone, InputPath input_path, long timestamp) {
		mWeight = weight;
		mWeightTimezone = weight_timezone;
		mTargetWeight = target_weight;
		mTargetDirection = target_direction;
		mBodyfat = bodyfat;
		mBodyfatTimezone = bodyfat_timezone;
		mInputPath = input_path;
		mDate = timestamp;
	}

	public float getBodyfat() {
		return mBodyfat;
	}

	public int getBodyfatTimezone() {
		return mBodyfatTimezone;
	}

	public long getDate() {
		return mDate;
	}

	public InputPath getInputPath() {
		return mInputPath;
	}

	public TargetDirection getTargetDirection() {
		return mTargetDirection;
	}

	public int getTargetWeight() {
		return mTargetWeight;
	}

	public int getWeight() {
		return mWeight;
	}

	public int getWeightTimezone() {
		return mWeightTimezone;
	}
}
