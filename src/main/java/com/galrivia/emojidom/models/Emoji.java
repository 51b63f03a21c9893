/*
 * Maps one emoji row of the ORMLite table "emojis", with string constants naming each column for
 * the @DatabaseField annotations. The recently-used, favorite and purchased flags each carry a
 * timestamp that their setters stamp with the current time, and the static comparators order
 * emojis by those timestamps or by position. Each row points through a required foreign key at an
 * EmojiGroup, whose eager collection, sorting and row building consume these objects, and the
 * plus-icon factory supplies the extra tile that EmojiGroup appends.
 */
package com.galrivia.emojidom.models;

import android.graphics.Bitmap;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.consts.Constants.SmileysCategory;

import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = "emojis")
public class Emoji {
    public static final String TYPED = "typed";
    public static final String CATEGORY = "category";
    public static final String NEW = "new";
    public static final String RECENTLY_USED = "recently_used";
    public static final String FAVORITE = "favorite";
    public static final String POSITION = "position";
    public static final String TYPED_POSITION = "typed_position";
    public static final String NAME = "name";
    public static final String ID = "id";
    public static final String GROUP_ID = "group_id";
    public static final String DRAWABLE_RESOURCE_ID = "drawable_resource_id";
    public static final String HD_STICKERS_LOADED = "hd_ticket_loaded";
    public static final String SERVER_ID = "server_id";
    public static final String PURCHASED = "purchased";
    public static final String PURCHASE_DATE = "purchase_date";
    public static final String FILE_PATH = "file_path";
    public static final String HD_STICKER_FILE_PATH = "hd_ticket_file_path";
    public static final String CREATION_DATE = "creation_date";
    public static final String PRICE = "price";
    public static final String USED_DATE = "used_date ";
    public static final String BECOME_FAVORITE_DATE = "become_favorite_date";
    public static final String HIDED_BY_USER = "hided_by_user";

    /**
     * Ascending by purchase date, oldest first; a null purchase date on either side throws
     * NullPointerException from compareTo.
     */
    static final Comparator<Emoji> SORT_COMPARATOR_EMOJI_PURCHASE_DATE = (emoji, t1) -> {
        Date date = emoji.getPurchaseDate();
        Date date1 = t1.getPurchaseDate();
        return date.compareTo(date1);
    };
    /**
     * Arguments are reversed, so the most recently used emoji sorts first; both used dates must be
     * set, which setRecentlyUsed does by stamping the current time.
     */
    public static final Comparator<Emoji> SORT_COMPARATOR_EMOJI_USED_DATE = (emoji, t1) -> {
        Date date = emoji.getUsedDate();
        Date date1 = t1.getUsedDate();
        return date1.compareTo(date);
    };
    /**
     * Reversed like the used-date comparator, newest favorite first; emojis that never went
     * through setFavorite or setBecomeFavoriteDate have no date and must not be compared here.
     */
    public static final Comparator<Emoji> SORT_COMPARATOR_EMOJI_FAVORITE_DATE = (emoji, t1) -> {
        Date date = emoji.getBecomeFavoriteDate();
        Date date1 = t1.getBecomeFavoriteDate();
        return date1.compareTo(date);
    };

    /**
     * Ascending by position via subtraction: positions 3 and 7 give -4, so 3 comes first.
     * EmojiGroup.prepareEmojisList sorts loaded emojis with this.
     */
    public static final Comparator<Emoji> SORT_COMPARATOR_EMOJI_POSITION = (emoji, t1) -> {
        int position = emoji.getPosition();
        int position1 = t1.getPosition();
        return position - position1;
    };

    /**
     * Boxed so an unsaved emoji can hold null until ORMLite assigns the generated key on insert;
     * getId maps that null to -1.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    private Integer mId;


    /**
     * Stored as text, though the accessors take and return int.
     */
    @DatabaseField(columnName = SERVER_ID)
    private String mServerID;

    @DatabaseField(columnName = DRAWABLE_RESOURCE_ID)
    private int mDrawableId;

    @DatabaseField(columnName = FILE_PATH)
    private String mFilePath;

    @DatabaseField(columnName = USED_DATE)
    private Date mUsedDate;

    @DatabaseField(columnName = PURCHASED)
    private boolean mPurchased;
    /**
     * Decoded image kept in memory only; it has no column and is not persisted.
     */
    private Bitmap mImage;
    /**
     * Saved as the enum constant's name, so renaming a SmileysCategory constant no longer matches
     * stored rows.
     */
    @DatabaseField(columnName = CATEGORY, dataType = DataType.ENUM_STRING)
    private SmileysCategory mCategory;
    @DatabaseField(columnName = NAME)
    private String mName;
    @DatabaseField(columnName = PURCHASE_DATE)
    private Date mPurchaseDate;
    @DatabaseField(columnName = CREATION_DATE)
    private Date mCreationDate;
    @DatabaseField(columnName = PRICE)
    private int mPrice;
    @DatabaseField(columnName = HD_STICKERS_LOADED)
    private boolean mHdTicketLoaded;
    @DatabaseField(columnName = RECENTLY_USED)
    private boolean mRecentlyUsed;
    @DatabaseField(columnName = BECOME_FAVORITE_DATE)
    private Date mBecomeFavoriteDate;

    @DatabaseField(columnName = FAVORITE)
    private boolean mFavorite;
    @DatabaseField(columnName = POSITION)
    private int mPosition;
    @DatabaseField(columnName = NEW)
    private boolean mNew;

    @DatabaseField(columnName = HIDED_BY_USER)
    private boolean mHidedByUser;
    /**
     * Foreign key to the owning group with canBeNull false, so a group must be set before the row
     * is saved; EmojiGroup's eager foreign collection is filled through this column.
     */
    @DatabaseField(columnName = GROUP_ID, foreign = true, canBeNull = false)
    private EmojiGroup mGroup;

    @DatabaseField(columnName = HD_STICKER_FILE_PATH)
    private String mHdTicketFilePath;

    public Emoji() {
    }

    /**
     * Leaves server id, file path and group unset; a group must be assigned before persisting.
     */
    public Emoji(String name, int drawableId, int position, SmileysCategory category) {
        mPosition = position;
        mCategory = category;
        mName = name;
        mDrawableId = drawableId;

    }

    public int getId() {
        return (mId != null) ? mId : -1;
    }

    public void setId(Integer id) {
        mId = id;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int drawablePosition) {
        mPosition = drawablePosition;
    }

    public boolean isRecentlyUsed() {
        return mRecentlyUsed;
    }

    public void setRecentlyUsed(boolean recentlyUsed) {
        mRecentlyUsed = recentlyUsed;
        // Stamps now whether the flag is being set or cleared, so clearing also moves the emoji in
        // SORT_COMPARATOR_EMOJI_USED_DATE.
        mUsedDate = new Date();
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
        // As in setRecentlyUsed, the date is refreshed on both set and clear.
        mBecomeFavoriteDate = new Date();
    }


    public SmileysCategory getCategory() {
        return mCategory;
    }

    public void setCategory(SmileysCategory category) {
        mCategory = category;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getDrawableId() {
        return mDrawableId;
    }

    public void setDrawableId(int drawableId) {
        mDrawableId = drawableId;
    }

    public int getServerID() {
        // Parses the stored text; a null or non-numeric server id throws NumberFormatException, so
        // call only after setServerID or a load with that column filled.
        return Integer.valueOf(mServerID);
    }

    public void setServerID(int mServerID) {
        this.mServerID = String.valueOf(mServerID);
    }


    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    public void setPurchased() {
        // One-way: sets the flag and the purchase date together, which keeps
        // SORT_COMPARATOR_EMOJI_PURCHASE_DATE usable for purchased emojis; it takes no argument to
        // undo the purchase.
        mPurchaseDate = new Date();
        mPurchased = true;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    public void setPurchaseDate(Date purchaseDate) {
        mPurchaseDate = purchaseDate;
    }

    public EmojiGroup getGroup() {
        return mGroup;
    }

    public void setGroup(EmojiGroup mGroup) {
        this.mGroup = mGroup;
    }

    public Date getUsedDate() {
        return mUsedDate;
    }

    public Date getBecomeFavoriteDate() {
        return mBecomeFavoriteDate;
    }

    public void setBecomeFavoriteDate(Date becomeFavoriteDate) {
        mBecomeFavoriteDate = becomeFavoriteDate;
    }

    public void setUsedDate(Date usedDate) {
        this.mUsedDate = usedDate;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public void setImage(Bitmap image) {
        mImage = image;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(Date creationDate) {
        mCreationDate = creationDate;
    }

    public int getPrice() {
        return mPrice;
    }

    public void setPrice(int price) {
        mPrice = price;
    }

    public boolean isHdStickerLoaded() {
        return mHdTicketLoaded;
    }

    public void setHdStickerLoaded(boolean mHdTicketLoaded) {
        this.mHdTicketLoaded = mHdTicketLoaded;
    }


    public boolean isImageExistsInResources() {
        // Only a FREE emoji with a null or empty file path is drawn from mDrawableId; every other
        // category, and a FREE one with a file path, reports false. mCategory must not be null or
        // the switch throws.
        switch (mCategory) {
            case FREE:
                return StringUtils.isEmpty(mFilePath);
            case PREMIUM:
                return false;
            case PHOTO_MEDIA:
                return false;
            case EMOJIMAKER_MEDIA:
                return false;
            default:
                return false;
        }
    }

    public boolean isNew() {
        return mNew;
    }

    public void setIsNew(boolean mNew) {
        this.mNew = mNew;
    }

    /**
     * Returns a boxed Boolean; EmojiGroup.group unboxes it to skip hidden emojis.
     */
    public Boolean isHided() {
        return mHidedByUser;
    }

    public void setHided(boolean mHided) {
        this.mHidedByUser = mHided;
    }

    public static Emoji getEmojiForPlusIcon(){
        // Unsaved FREE emoji with empty name, position 0 and no file path, so
        // isImageExistsInResources is true and it draws the plus drawable; EmojiGroup.addPlusIcon
        // appends it as the last tile.
        return new Emoji("",R.drawable.icon_plus,0,SmileysCategory.FREE);
    }
}
