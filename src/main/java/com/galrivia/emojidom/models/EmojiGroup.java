/*
 * Maps one group row of the ORMLite table "groups" and also reads JSON through Gson's
 * @SerializedName keys, so some fields come from the server, some from the database and some exist
 * only at runtime. Emojis reach mEmojis from the constructor, setEmojis, Gson, initEmojis, or
 * prepareEmojisList, which copies the eagerly loaded foreign collection and sorts it by position.
 * group() then cuts the visible emojis into rows of COLUMNS_AMOUNT, adding a plus tile for
 * unpurchased groups, so it must run after the list is filled. dropNewMark clears the new-image
 * mark, its till date and each emoji's new flag together.
 */
package com.galrivia.emojidom.models;

import android.content.Context;
import android.content.res.Resources;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.consts.Constants.SmileysCategory;
import com.galrivia.emojidom.consts.Constants.SmileysType;
import com.galrivia.emojidom.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;

@DatabaseTable(tableName = "groups")
public class EmojiGroup {
    public static final String TABLE_NAME = "groups";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String LABEL_RESOURCE_ID = "label_resource_id";
    public static final String ICON_RESOURCE_ID = "icon_resource_id";
    public static final String GROUP_ICON_RESOURCE_ID = "group_icon_resource_id";
    public static final String POSITION = "position";
    public static final String POSITION_IN_SHOP = "position_in_shop";
    public static final String TYPE = "type";
    public static final String CATEGORY = "category";
    public static final String HD_STICKERS_LOADED = "hd_tickets_loaded";
    public static final String EMOJIS_AMOUNT = "emojis_amount";
    public static final String PRICE = "price";
    public static final String SKU = "sku";
    public static final String SERVER_ID = "server_id";
    public static final String PURCHASED = "purchased";
    public static final String PURCHASE_DATE = "purchase_date";
    public static final String MARKED_AS_NEW_TILL_DATE = "marked_as_new_till_date";
    public static final String NEW_SMILEYS_ADDING_DATE = "new_smileys_adding_date";
    public static final String PARENT_GROUP_ID = "related_group_id";
    public static final String LABEL_TRANSLAT = "label_translations";;
    public static final String EXPANDED = "expanded";
    /**
     * Row width used by group() and addPlusIcon.
     */
    public static final int COLUMNS_AMOUNT=5;


    /**
     * Orders by position ascending; on a tie PREMIUM groups come before any other category, and
     * two PREMIUM groups fall back to purchase date reversed, latest purchase first. Example: both
     * at position 2, A premium bought earlier, B premium bought later, so B sorts first; a FREE
     * group at the same position goes after both.
     */
    public static final Comparator<EmojiGroup> SORT_COMPARATOR_POSITION = (emojiGroup, t1) -> {

        // different positions decide the order
        int i = emojiGroup.getPosition() - t1.getPosition();
        if (i != 0) {
            return i;
        }

        // if same position

        SmileysCategory c1 = emojiGroup.getCategory();
        SmileysCategory c2 = t1.getCategory();

        if (SmileysCategory.PREMIUM == c1 && SmileysCategory.PREMIUM == c2) {
            // Both purchase dates must be non-null here, because SORT_COMPARATOR_PURCHASE_DATE
            // calls compareTo on them.
            return -EmojiGroup.SORT_COMPARATOR_PURCHASE_DATE.compare(emojiGroup, t1);
        } else if (SmileysCategory.PREMIUM == c1) {
            return -1;
        } else if (SmileysCategory.PREMIUM == c2) {
            return 1;
        } else {
            return 0;
        }

    };

    public static final Comparator<EmojiGroup> SORT_COMPARATOR_PURCHASE_DATE = (emojiGroup, t1) -> {
        Date date = emojiGroup.getPurchaseDate();
        Date date1 = t1.getPurchaseDate();
        return date.compareTo(date1);
    };
    /**
     * Ascending shop position, kept separate from the main list position.
     */
    public static final Comparator<EmojiGroup> SORT_COMPARATOR_POSITION_IN_SHOP = (emojiGroup, t1) -> {
        int position = emojiGroup.getPositionInShop();
        int position1 = t1.getPositionInShop();
        return position - position1;
    };

    @SerializedName("serverId")
    @DatabaseField(columnName = SERVER_ID)
    private int mServerId;
    @SerializedName("name")
    @DatabaseField(columnName = NAME)
    private String mName;
    @SerializedName("labelResourceId")
    @DatabaseField(columnName = LABEL_RESOURCE_ID)
    private int mLabelResourceId;
    @SerializedName("iconResourceId")
    @DatabaseField(columnName = ICON_RESOURCE_ID)
    private int mIconResourceId;
    @SerializedName("groupIconResourceId")
    @DatabaseField(columnName = GROUP_ICON_RESOURCE_ID)
    private int mGroupIconResourceId;
    @SerializedName("position")
    @DatabaseField(columnName = POSITION)
    private int mPosition;
    @DatabaseField(columnName = POSITION_IN_SHOP)
    private int mPositionInShop;
    @SerializedName("type")
    @DatabaseField(columnName = TYPE, dataType = DataType.ENUM_STRING)
    private SmileysType mType;
    /**
     * Runtime-only flag with no column; it defaults to false and is boxed, so setParent(null)
     * makes isParent return null.
     */
    private Boolean mIsParent = false;
    @SerializedName("category")
    @DatabaseField(columnName = CATEGORY, dataType = DataType.ENUM_STRING)
    private SmileysCategory mCategory;
    @SerializedName("emojisAmount")
    @DatabaseField(columnName = EMOJIS_AMOUNT)
    private int mEmojisAmount;
    @DatabaseField(columnName = PRICE)
    private int mPrice;
    @DatabaseField(columnName = SKU)
    private String mSku;
    /**
     * Working list the rest of the class reads; not a column. It starts empty but may be replaced
     * by a caller's list, and prepareEmojisList then mutates whichever list is held.
     */
    @SerializedName("emojis")
    private List<Emoji> mEmojis = new ArrayList<>();
    /**
     * ORMLite fills this eagerly with the emoji rows whose group_id points at this group; it is
     * not read until prepareEmojisList copies it into mEmojis.
     */
    @ForeignCollectionField(eager = true)
    private Collection<Emoji> emojiDB;

    /**
     * Null until group() runs; rebuilt from scratch on each call.
     */
    private List<List<Emoji>> mGroupedEmojis; // grouped by five emojis per row
    @DatabaseField(columnName = HD_STICKERS_LOADED)
    private boolean mHdTicketsLoaded;
    @DatabaseField(columnName = PURCHASED)
    private boolean mPurchased;
    @DatabaseField(columnName = PURCHASE_DATE)
    private Date mPurchaseDate;
    @DatabaseField(columnName = MARKED_AS_NEW_TILL_DATE)
    private Date mMarkedAsNewTillDate;
    @DatabaseField(columnName = NEW_SMILEYS_ADDING_DATE)
    private Date mNewSmileysAddingDate;
    /**
     * 0 means no parent, as hasParent checks.
     */
    @DatabaseField(columnName = PARENT_GROUP_ID)
    private int mParentGroupId;
    /**
     * Filled only from JSON; there is no column for it.
     */
    @SerializedName("parentGroupName")
    private String mParentGroupName;
    /**
     * This flag and mHdTicketsAreLoading, mHasNewImages and mLoadHdStickers have no column, so
     * they reset to defaults when the group is reloaded from the database.
     */
    private Boolean mHasAdditionalEmojis = false;
    private boolean mHdTicketsAreLoading;
    /**
     * Primary key assigned by ORMLite on insert; 0 until then, unlike Emoji.getId which reports
     * -1.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    private int mId;
    private boolean mHasNewImages;
    private boolean mLoadHdStickers;
    private Logger mLogger;

    public EmojiGroup() {
    }

    public EmojiGroup(String name, int labelResourceId, int groupIconResourceId, int position, SmileysType type, List<Emoji> emojis, SmileysCategory category) {
        mName = name;
        mLabelResourceId = labelResourceId;
        mGroupIconResourceId = groupIconResourceId;
        mPosition = position;
        mType = type;
        mCategory = category;
        mEmojis = emojis;
    }

    /**
     * Replaces mEmojis with unsaved PREMIUM emojis, one per server id in list order, each named by
     * its id, with drawable -1 and positions 0, 1, 2 and so on. Example: [17, 42] gives emoji "17"
     * at position 0 and "42" at position 1.
     */
    public void initEmojis(List<Integer> serversIds){
        List<Emoji> newEmojiList = new ArrayList<Emoji>();
        int length = serversIds.size();
        int position = 0;
        for(int i=0;i<length;++i){
            int v = serversIds.get(i);
            String name = String.valueOf(v);
            Emoji emoji = new Emoji(name, -1,position, SmileysCategory.PREMIUM);
            emoji.setServerID(v);
            newEmojiList.add(emoji);
            ++position;
        }
        mEmojis = newEmojiList;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getServerId() {
        return mServerId;
    }

    public void setServerId(int serverId) {
        mServerId = serverId;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getLabelResourceId() {
        return mLabelResourceId;
    }

    public void setLabelResourceId(int labelResourceId) {
        mLabelResourceId = labelResourceId;
    }

    public int getIconResourceId() {
        return mIconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        mIconResourceId = iconResourceId;
    }


    public int getGroupIconResourceId() {
        return mGroupIconResourceId;
    }

    public void setGroupIconResourceId(int groupIconResourceId) {
        mGroupIconResourceId = groupIconResourceId;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPositionInShop() {
        return mPositionInShop;
    }

    public void setPositionInShop(int positionInShop) {
        mPositionInShop = positionInShop;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean mExpanded) {
        this.mExpanded = mExpanded;
    }

    /**
     * Persisted, unlike the other display-state flags.
     */
    @DatabaseField(columnName = EXPANDED)
    private boolean mExpanded;


    public SmileysType getType() {
        return mType;
    }

    public void setType(SmileysType type) {
        mType = type;
    }

    public SmileysCategory getCategory() {
        return mCategory;
    }

    public void setCategory(SmileysCategory categoty) {
        mCategory = categoty;
    }


    public List<Emoji> getEmojis() {
        return mEmojis;
    }

    public void setEmojis(List<Emoji> emojis) {
        mEmojis = emojis;
    }

    public int getPrice() {
        return mPrice;
    }

    public void setPrice(int price) {
        mPrice = price;
    }

    public boolean wereHdStickersLoaded() {
        return mHdTicketsLoaded;
    }

    public void setHdStickersLoaded(boolean hdTicketsLoaded) {
        mHdTicketsLoaded = hdTicketsLoaded;
    }

    public boolean shouldLoadHdStickers() {
        return mLoadHdStickers;
    }

    public void setLoadHdTickets(boolean loadHdStickers) {
        mLoadHdStickers = loadHdStickers;
    }

    public List<List<Emoji>> getGroupedEmojis() {
        return mGroupedEmojis;
    }

    public void setGroupedEmojis(List<List<Emoji>> groupedEmojis) {
        mGroupedEmojis = groupedEmojis;
    }

    public int getEmojisAmount() {
        return mEmojisAmount;
    }

    public void setEmojisAmount(int emojisAmount) {
        mEmojisAmount = emojisAmount;
    }

    public boolean isPurchased() {
        return mPurchased;
    }

    public Date getPurchaseDate() {
        return mPurchaseDate;
    }

    public void setPurchaseDate(Date purchaseDate) {
        mPurchaseDate = purchaseDate;
    }

    /**
     * FREE groups and the my_singles group take their label from a string resource, re-read on
     * every call and written into mLabel, overwriting any stored translation; other groups return
     * the persisted label_translations value as is. A missing resource logs a warning and yields
     * an empty label.
     */
    public String getLabel(Context context) {
        if(Constants.SmileysCategory.FREE == mCategory || "my_singles".equals(mName)) {
            try {
                mLabel = context.getString(mLabelResourceId);
            } catch (Resources.NotFoundException exception) {
                getLogger().warn("String resource {} not found for group {}", mLabelResourceId, mName);
                mLabel = "";
            }
        }

        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    @DatabaseField(columnName = LABEL_TRANSLAT)
    private String mLabel;

    /**
     * Acts only when ORMLite loaded the foreign collection; otherwise mEmojis is left untouched.
     * It clears and refills the held list in place, so call it before group(), which reads mEmojis
     * in this order.
     */
    public void prepareEmojisList() {
        if(emojiDB != null) {
            mEmojis.clear();
            mEmojis.addAll(emojiDB);
            Collections.sort(mEmojis,Emoji.SORT_COMPARATOR_EMOJI_POSITION);
        }
    }

    public String getParentGroupName() {
        return mParentGroupName;
    }

    public int getParentGroupId() {
        return mParentGroupId;
    }

    public void setParentGroupId(int parentId) {
        mParentGroupId = parentId;
    }

    public Boolean isParent() {
        return mIsParent;
    }

    public void setParent( Boolean parent) {
        mIsParent = parent;
    }

    public boolean areHdTicketsLoading() {
        return mHdTicketsAreLoading;
    }

    public void setHdStickersAreLoading(boolean loadingInProgress) {
        mHdTicketsAreLoading = loadingInProgress ;
    }

    public Boolean hasAdditionalEmojis() {
        return mHasAdditionalEmojis;
    }

    public void setHasAdditionalEmojis(Boolean hasAdditionalEmojis) {
        mHasAdditionalEmojis = hasAdditionalEmojis;
    }

    /**
     * Walks mEmojis in order, adding visible emojis to the current row; counter counts only
     * visible ones, and a new row opens at the start of the iteration after the fifth. Example: 12
     * visible emojis give rows of 5, 5 and 2, and for an unpurchased group the plus tile makes the
     * last row 3. With 10 visible the rows are 5 and 5 and the plus tile gets a row of its own.
     */
    public void group() {
        mGroupedEmojis = new ArrayList<>();
        int size = mEmojis.size();
        int counter = 0;
        List<Emoji> emojis = new ArrayList<>();
        // The list always starts with one row, even for no emojis, so addPlusIcon always has a
        // last row to read.
        mGroupedEmojis.add(emojis);
        for (int i = 0; i < size; i++) {
            // Because this check runs before the hidden test, a full row followed only by hidden
            // emojis leaves an empty trailing row, which the plus tile then fills if the group is
            // unpurchased.
            if(counter % COLUMNS_AMOUNT == 0&& counter != 0){
                counter = 0;
                emojis = new ArrayList<>();
                mGroupedEmojis.add(emojis);
            }
            Emoji emoji = mEmojis.get(i);
            if(!emoji.isHided()) {
                emojis.add(emoji);
                counter++;
            }
        }
        if (!mPurchased) addPlusIcon(mGroupedEmojis);
    }

    private void addPlusIcon(List<List<Emoji>> groupedEmojis){
        Emoji emoji= Emoji.getEmojiForPlusIcon();
        List<Emoji> lastGroup = groupedEmojis.get(groupedEmojis.size()-1);

        // Fills the last row if it holds fewer than COLUMNS_AMOUNT entries, otherwise opens a
        // one-element row.
        if(lastGroup.size()<COLUMNS_AMOUNT) {
            lastGroup.add(emoji);
        }else{
            lastGroup = new ArrayList<>(1);
            lastGroup.add(emoji);
            groupedEmojis.add(lastGroup);
        }
    }
    public boolean hasParent() {
        return mParentGroupId != 0;
    }

    public boolean isMySingles() {
        return "my_singles".equals(mName);
    }

    public boolean isEmojimaker() {
        // Unlike isMySingles, this calls equals on mName, so it throws NullPointerException when
        // the name is null.
        return mName.equals("emojimaker");
    }

    /**
     * Counts over mEmojis, so the result depends on which source last filled that list.
     */
    public int getPurchasedEmojisAmount() {
        int counter = 0;
        for (Emoji emoji : mEmojis) {
            if (emoji.isPurchased()) {
                ++counter;
            }
        }
        return counter;
    }


    /**
     * Sets date of marking new smileys as {@code isNew}
     * @return false if such date has already set
     * */
    public boolean setMarkedAsNewTillDate(Date date) {
        // The first date wins; only dropNewMark sets it back to null so a later call can take a
        // new date.
        if(this.mMarkedAsNewTillDate != null) {
            return false;
        }else {
            this.mMarkedAsNewTillDate = date;
            return true;
        }
    }

    public Date getMarkedAsNewTillDate() {
        return mMarkedAsNewTillDate;
    }

    public Date getNewSmileysAddingDate() {
        return mNewSmileysAddingDate;
    }

    /**
     * Returns {@code true} if group contains new images and {@code false} if it does not
     * */
    public boolean hasNewImages() {
        return mHasNewImages;
    }

    public void setHasNewImages(boolean hasNewImages) {
        mHasNewImages = hasNewImages;
    }

    /**
     * Resets the group "new images" mark and the "new" flag of each of its emojis
     *
     * @see #setHasNewImages(boolean)
     * */
    public void dropNewMark(){
        mHasNewImages = false;
        // Clearing the till date along with the mark lets setMarkedAsNewTillDate accept a new
        // date.
        mMarkedAsNewTillDate = null;
        if(mEmojis != null) {
            for (Emoji emoji : mEmojis) {
                emoji.setIsNew(false);
            }
        }
    }

    /**
     * Created on first use and cached; the field has no column.
     */
    public Logger getLogger(){
        if(mLogger == null) {
            mLogger = LogUtils.getLogger(EmojiGroup.class.getSimpleName());
        }
        return mLogger;
    }
}
