/*
 * Holds one emoji group's prices, grid image URL and local paths, emoji id list and caching
 * metadata, mapped to both an ORMLite table and Gson JSON. Fields with @DatabaseField are stored
 * as columns. Fields with @Expose/@SerializedName are read from JSON. The name, the emoji ids and
 * the server id exist only in JSON, and the three boolean flags only in memory. A stored instance
 * is refreshed from a freshly parsed one by calling checkUrl() and then update(). update() leaves
 * the local id, group link, name and sliced grid path untouched.
 */
package com.galrivia.emojidom.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Additional info about an emoji group
 */
@DatabaseTable(tableName = "groups_add_data")
public class EmojiGroupAdditionalInfo {

    /**
     * Constants without the GSON_ prefix are column names and those with it are JSON keys.
     */
    public static final String PACK_PRICE = "pack_price";
    public static final String SINGLE_EMOJI_PRICE = "emoji_price";
    public static final String GRID_URL = "grid_url";
    public static final String CACHING_DATE = "caching_date";
    public static final String GSON_GRID_URL = "grid";
    public static final String GSON_PRICE = "price";
    public static final String GSON_EMOJI_PRICE = "imageprice";
    public static final String GSON_NAME = "name";
    public static final String GSON_EMOJIS = "images";
    /**
     * Used twice: as the column name of the generated mId and as the JSON key of mServerId.
     */
    public static final String ID = "id";
    public static final String GROUP_ID = "group_id";
    public static final String ENTITY_TAG = "entity_tag";
    public static final String GRID_PATH = "grid_path";
    public static final String SLICED_GRID_PATH = "sliced_grid_path";
    /**
     * Local row id generated by the database, separate from the server id in mServerId.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    private int mId;
    @DatabaseField(columnName = SINGLE_EMOJI_PRICE)
    @Expose
    @SerializedName(GSON_EMOJI_PRICE)
    private int mEmojiPrice;
    @DatabaseField(columnName = PACK_PRICE)
    @Expose
    @SerializedName(GSON_PRICE)
    private int mPackPrice;
    /**<p>A group name</p>
     *
     */
    @Expose
    @SerializedName(GSON_NAME)
    private String mName;
    @Expose
    @SerializedName(GSON_GRID_URL)
    @DatabaseField(columnName = GRID_URL)
    private String mGridUrl;
    // Path where the image grid file is stored
    @DatabaseField(columnName = GRID_PATH)
    private String mGridPath;
    @DatabaseField(columnName = SLICED_GRID_PATH)
    private String mSlicedGridPath;
    /**
     * Not persisted, so an instance loaded from the database keeps null here and getEmojisAmount()
     * reports 0 for it.
     */
    @Expose
    @SerializedName(GSON_EMOJIS)
    private int[] mEmojiIds;
    /**
     * Stored in the caching_date column; the value is whatever the caller passes to setExpiry() or
     * what update() copies.
     */
    @DatabaseField(columnName = CACHING_DATE)
    private long mExpiry;
    @DatabaseField(columnName = ENTITY_TAG)
    private String mEntityTag;
    /**
     * Foreign key that cannot be null, so setGroup() must be called before the row is written.
     */
    @DatabaseField(columnName = GROUP_ID, canBeNull = false, foreign = true)
    private EmojiGroup mGroup;
    /**
     * Stays -1 until JSON supplies an id; it has no column, so it is not kept across database
     * loads.
     */
    @Expose
    @SerializedName(ID)
    private int mServerId = -1;
    /**
     * None of these three flags is persisted; they describe the latest refresh only.
     */
    private boolean mModified; //  Whether the group has been modified
    private boolean mNewEmojisExist;
    private boolean mGridUrlChanged = false;

    public int getEmojiPrice() {
        return mEmojiPrice;
    }

    public int getPackPrice() {
        return mPackPrice;
    }
    public long getExpiry() {
        return mExpiry;
    }

    public void setExpiry(long expiry) {
        mExpiry = expiry;
    }

    public EmojiGroup getGroup() {
        return mGroup;
    }

    public void setGroup(EmojiGroup group) {
        mGroup = group;
    }
    public int getId() {
        return mId;
    }

    public String getGridPath() {
        return mGridPath;
    }

    public void setGridPath(String gridPath) {
        this.mGridPath = gridPath;
    }

    public String getSlicedGridPath() {
        return mSlicedGridPath;
    }

    public void setSlicedGridPath(String slicedGridPath) {
        this.mSlicedGridPath = slicedGridPath;
    }

    public String getGridUrl() {
        return mGridUrl;
    }
    public int[] getEmojiIds() {
        return mEmojiIds;
    }

    public int getServerId() {
        return mServerId;
    }

    public String getEntityTag() {
        return mEntityTag;
    }

    public void setEntityTag(String entityTag) {
        mEntityTag = entityTag;
    }

    public boolean isModified() {
        return mModified;
    }

    public void setModified(boolean modified) {
        mModified = modified;
    }
    /**
     * Copies the incoming values over this instance and flags new emojis only when the incoming
     * list is non-empty and its length differs. For example, 10 stored ids and 12 incoming set the
     * flag, while 0 incoming ids always clear it. A copy loaded from the database has no ids, so
     * any positive incoming count sets the flag.
     */
    public void update(EmojiGroupAdditionalInfo data) {
        int dataEmojisAmount = data.getEmojisAmount();
        mNewEmojisExist = false; // Reset value
        if (dataEmojisAmount > 0) {
            mNewEmojisExist = getEmojisAmount() != dataEmojisAmount;
        }
        mEmojiPrice = data.getEmojiPrice();
        mPackPrice = data.getPackPrice();
        mGridUrl = data.getGridUrl();
        mExpiry = data.getExpiry();
        mServerId = data.getServerId();
        // Assigns the same array reference, so both instances share one array afterwards.
        mEmojiIds = data.getEmojiIds();
        mEntityTag = data.getEntityTag();
        mGridPath = data.getGridPath();
        mModified = data.isModified();
    }
    public void setEmojiPrice(int price) {
        mEmojiPrice = price;
    }

    public void setPackPrice(int price) {
        mPackPrice = price;
    }

    public String getName() {
        return mName;
    }

    /**
     * Null-safe count: a missing id array counts as 0.
     */
    public int getEmojisAmount() {
        return mEmojiIds == null ? 0 : mEmojiIds.length;
    }
    /**
     * Only sets the flag; the only code here that lowers it again is checkUrl().
     */
    public void setGridUrlChanged() {
        mGridUrlChanged = true;
    }

    public boolean isGridUrlChanged() {
        return mGridUrlChanged;
    }

    /**
     * Must run before update(), which overwrites mGridUrl and would make both URLs equal. It
     * throws NullPointerException if this instance has no URL yet. A null incoming URL counts as a
     * change.
     */
    public void checkUrl(EmojiGroupAdditionalInfo data) {
        mGridUrlChanged = !mGridUrl.equals(data.getGridUrl());
    }

    public boolean isNewEmojisExist() {
        return mNewEmojisExist;
    }

    public void setNewEmojisExist() {
        mNewEmojisExist = true;
    }
}
