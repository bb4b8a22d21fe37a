/*
 * Holds one recipe card's fields and carries them between Android components as a Parcelable. The
 * Context constructor turns the given image name into a full local path once, using ImageStore and
 * ContentsImage. The Parcel constructor and writeToParcel then move that already resolved path
 * along with the other fields, so the receiving side needs no Context. Both must handle the eight
 * values in the same order.
 */
package jp.co.welrirel.android.environment.db.data;

import app.db.ImageStore;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import jp.co.welrirel.android.environment.db.contact.ContentsImage;

/**
 * おうちレシピデータ<br>
 */
public class KitchenCardData implements Parcelable {
    private String mCategory;
    private String mCookingTime;
    private long mCreatedAt;
    private long mExpire;
    private long mId;
    private String mIntentUrl;
    private String mMenu;
    /**
     * Full path of the local image, or null when no local file name was found for the given name.
     */
    private String mImagePath;


    /**
     * コンストラクタ<br>
     *
     * @param context
     *            コンテキスト
     * @param id
     *            ID
     * @param category
     *            カテゴリ
     * @param createdAt
     *            生成日時
     * @param expire
     *            有効期限
     * @param menu
     *            メニュー
     * @param cookingTime
     *            調理時間
     * @param intentUrl
     *            インテントURL
     * @param imagePath
     *             画像ファイル名
     */
    public KitchenCardData(
    		Context context,
    		long id, 
    		String category,
    		long createdAt, 
            long expire, 
            String menu, 
            String cookingTime,
            String intentUrl,
            String imagePath) {
        mId = id;
        mCategory = category;
        mCreatedAt = createdAt;
        mExpire = expire;
        mMenu = menu;
        mCookingTime = cookingTime;
        mIntentUrl = intentUrl;
        
        // Looks up the stored file name under the "appliance" category. A null result means there
        // is no local image, and mImagePath stays null. Otherwise the background directory path is
        // prefixed by plain concatenation with no separator added, so the directory path must end
        // with one or the local name must start with one.
        String localPath = ImageStore.getImageFileNameByCategory(context, imagePath, "appliance");
        String imageFullPath = null;
        if (localPath != null) {
            imageFullPath = ContentsImage.getBackgroundDirPath(context) + localPath;
        } else {
            imageFullPath = null;
        }
        mImagePath  = imageFullPath;
    }

    /**
     * Parcelable生成用クリエータ
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public KitchenCardData createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which reads the fields in the order
            // writeToParcel wrote them.
            return new KitchenCardData(in);
        }

        @Override
        public KitchenCardData[] newArray(int size) {
            return new KitchenCardData[size];
        }
    };

    /**
     * コンストラクタ
     *
     * @param in
     *            Parcel
     */
    protected KitchenCardData(Parcel in) {
        // Reads in exactly the order writeToParcel writes: id, category, createdAt, expire, menu,
        // cookingTime, intentUrl, imagePath. Swapping two reads of the same type would silently
        // mix values, and a type mismatch would misalign every read after it.
        mId = in.readLong();
        mCategory = in.readString();
        mCreatedAt = in.readLong();
        mExpire = in.readLong();
        mMenu = in.readString();
        mCookingTime = in.readString();
        mIntentUrl = in.readString();
        // The image path arrives already resolved, so no ImageStore lookup is repeated here.
        mImagePath = in.readString();
    }

    /**
     * 内容記述<br>
     *
     * @return 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * カテゴリを取得<br>
     *
     * @return mCategory
     */
    public String getCategory() {
        return mCategory;
    }

    /**
     * 調理時間を取得<br>
     *
     * @return mCookingTime
     */
    public String getCookingTime() {
        return mCookingTime;
    }

    /**
     * 生成日時を取得<br>
     *
     * @return mCreatedAt
     */
    public long getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * 有効期限取得
     *
     * @return mExpire
     */
    public long getExpire() {
        return mExpire;
    }

    /**
     * IDを取得<br>
     *
     * @return mId
     */
    public long getId() {
        return mId;
    }

    /**
     * 画像パス取得
     *
     * @return 画像パス
     */
    public String getImagePath() {
        return mImagePath;
    }

    /**
     * インテントURL取得
     *
     * @return インテントURL
     */
    public String getIntentUrl() {
        return mIntentUrl;
    }

    /**
     * メニューを取得<br>
     *
     * @return mMenu
     */
    public String getMenu() {
        return mMenu;
    }

    /**
     * 書き込み<br>
     *
     * @param dest
     *            格納先
     * @param flags
     *            フラグ
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract with the Parcel constructor. A new field must be added
        // at the same position in both.
        dest.writeLong(mId);
        dest.writeString(mCategory);
        dest.writeLong(mCreatedAt);
        dest.writeLong(mExpire);
        dest.writeString(mMenu);
        dest.writeString(mCookingTime);
        dest.writeString(mIntentUrl);
        dest.writeString(mImagePath);
    }
}
