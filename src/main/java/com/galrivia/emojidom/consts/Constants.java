/*
 * Holds the app's shared static values and small lookup enums in one class. Plain constants cover
 * sentinels, server hosts, pack and product ids, sticker sizes and analytics messages. The enums
 * pair each constant with data and offer linear lookups that fall back to a default instead of
 * failing: IM by package name, NagScreens by count, SmileysType by name and MediaDesirableSize by
 * type. CoinsPack.findBySku is the exception and returns null. The server hosts are fixed once
 * when the class loads. CoinsPack holds mutable price state: price must be filled in before
 * initializePriceRelatedData, and the 200-coins pack must be initialized first, because the other
 * packs measure their saving against it.
 */
package com.galrivia.emojidom.consts;

import android.net.Uri;
import android.support.annotation.DimenRes;

import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.R;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.utils.LogUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class Constants {

    /**
     * The logger is named after this class and is shared by the nested enums, which log through it
     * when parsing prices and looking up media sizes.
     */
    public static final String TAG = Constants.class.getSimpleName();
    public static final Logger sLogger = LogUtils.getLogger(TAG);

    /**
     * Most sentinels here are -1, but the undefined group id is 0 and the undefined group name is
     * the empty string. Compare against these constants rather than assuming -1.
     */
    public static final int UNDEFINED_ID = -1;
    public static final int UNDEFINED_POSITION = -1;
    public static final int UNDEFINED_GROUP_ID = 0;
    public static final int UNDEFINED_BUCKET = -1;
    public static final String UNDEFINED_GROUP_NAME = "";
    /**
     * CoinsPack.formatPrice returns this when no digits survive its clean-up of a price string.
     */
    public static final int UNDEFINED_PRICE = -1;
    public static final int UNDEFINED_COINS_AMOUNT = -1;

    public static final String FB_URL = "https://www.facebook.com/example-app-page";
    public static final String TWITTER_URL = "https://twitter.com/example_app_page";
    public static final String GOOGLE_PLUS_URL = "https://plus.google.com/000000000000000000000";

    public static final String MAIL_TO = "hello@company.example";

    public static final int EMOJIS_AMOUNT = 4000;

    public static final String EMOJIMAKER_PACKAGE_NAME = "com.galrivia.emojidommaker";
    /**
     * Both parts are compile-time constants, so the link is joined at compile time, with
     * EMOJIMAKER_PACKAGE_NAME as the id query parameter.
     */
    public static final String EMOJIMAKER_URL =
            "https://play.google.com/store/apps/details?id=" + EMOJIMAKER_PACKAGE_NAME;

    public static final String OCHAT_PACKAGE_NAME = "com.galrivia.ochat";

    public static final String OCHAT_ADULT_PACKAGE_NAME = "com.galrivia.ochatadult";
    /**
     * Built once at class load with Uri.parse from the content scheme, an authority made of the
     * adult package name plus .AdultContentProvider, and the path adult.
     */
    public static final Uri ADULT_CONTENT_URI =
            Uri.parse("content://" + Constants.OCHAT_ADULT_PACKAGE_NAME + ".AdultContentProvider/adult");
    public static final String FRESHDESK_FAQ_URL = "https://helpdesk.example/support/solutions/folders/103897";
    //
    // Adult content
    //
    public static final int ADULT_CONTENT_ENABLED_IN_PLUGIN_VALUE = 1;
    public static final String SHOW_ADULT_ROW_NAME = "showAdult";
    public static final String EMOJIDOM_GIF_PACKAGE_NAME = "com.galrivia.ochatanimated";
    public static final int MIN_EMOJIDOM_VERSION_WHICH_HAS_ADULT_PLUGIN_SUPPORT = 113;
    // adult pack IDs from the server
    public static final int[] ADULT_GROUP_SERVER_IDS = new int[] {
            1,
            2,
            3,
            58,
            76
    };

    public static final String EMOJIDOM_URL = "https://play.google.com/store/apps/details?id=com.galrivia.emojidom";

    public static final String AD_MOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    //
    // Parameters related to invite friends using Firebase
    //
    public static final Uri CUSTOM_IMAGE_FOR_APP_INVITES_URL =
            Uri.parse("https://storage.googleapis.com/example-bucket/Invite/invitefriends_600.png");
    public static final int REFERRAL_COINS_BONUS_AMOUNT = 30;
    // default number of coins a new user gets
    public static final int DEFAULT_COINS_AMOUNT = 30;
    // number of days of the Blue Dot visibility interval
    public static final int BLUE_DOT_VISIBILITY_INTERVAL_DAYS = 7;
    //
    // End: Firebase
    //

    //
    // Emojimaker: the type name, which defines emojimaker media among others
    //
    public static final int EMOJI_OWN_ID = -10;
    /**
     * EMOJI_OWN_ID just above is -10, which keeps it distinct from the -1 of UNDEFINED_ID.
     */
    public static final String EMOJI_MAKER = "emojimaker";
    //
    // End: Emojimaker
    //

    //
    // No-Ads purchase
    //
    public static final String ACTION_MANAGE_OVERLAY_PERMISSION = "android.settings.action.MANAGE_OVERLAY_PERMISSION";
    public static final String NO_ADS_SKU = "no_ads2";
    public static final int NO_ADS_REQUEST_CODE = 2300;
    //
    // End: No-Ads
    //

    public static final String SQUARE = "square";
    public static final String WIDE = "wide";

    //
    // Recently used
    //
    public static final String RECENTLY_USED = "recently_used";
    public static final String FAVORITES = "favorites";
    public static final int FREQUENTLY_USED_PACK_ID = 157;
    public static final int RECENTLY_USED_MEDIA_LIMIT = 200;
    //
    // End: Recently used
    //

    //
    // Media
    //
    public static final String GOOGLE_MARKET_PACKAGE_NAME = "com.google.market";
    public static final String GOOGLE_PLAY_STORE_PACKAGE_NAME = "com.android.vending";

    /**
     * This holds a dimension resource id, not a pixel count; resolve it through Resources, as
     * MediaDesirableSize.getDesirableSize does for the same dimension.
     */
    @DimenRes
    public static final int EMOJI_DESIREABLE_SIZE = R.dimen.smiley_width;

    //
    // End: Media
    //

    //
    // Google account
    //
    public static final String GOOGLE_ACCOUNT_ID_REGEX_PATTERN = "^1\\d{20}$";
    //
    // End: Google account
    //

    // Coins packs
    //
    public static final int RESULT_COINS_200 = 2001;
    public static final int RESULT_COINS_600 = 2002;
    public static final int RESULT_COINS_1500 = 2003;
    public static final int RESULT_COINS_4000 = 2004;
    public static final int RESULT_COINS_10000 = 2005;

    public static final String SNAPCHAT_CLASS_NAME = "com.snapchat.android.LandingPageActivity";

    // default cooldown for referred users in milliseconds (two days)
    public static final long DEFAULT_REFERRED_TIME_COOLDOWN = 1000*60*60*24*2;

    // server addresses; the system property emojidom.server (e.g. http://127.0.0.1:8080) points them all at another host
    public static final String SERVER = System.getProperty("emojidom.server");
    /**
     * SERVER is read from the system properties once, when the class loads. When it is set,
     * ACCOUNTS_URL, PACKS_DATA_HOST and the private HOST all take its value, and setting the
     * property later does not change them.
     */
    public static final String ACCOUNTS_URL = SERVER != null ? SERVER : "https://accounts.example";
    public static final String PACKS_DATA_HOST = SERVER != null ? SERVER : "https://storage.googleapis.com";

    // file hosting base urls
    private static final String HOST = SERVER != null ? SERVER : "http://203.0.113.10";
    private static final String APP_FOLDER = "dkey124";
    public static final String DEFAULT_MEDIA_ZIP_BASE_URL =
            HOST + "/content/" + APP_FOLDER + "/emojidom/defaultMediaZips";
    public static final String GIFTED_MEDIA_ZIPS_BASE_URL =
            HOST + "/content/" + APP_FOLDER + "/emojidom/giftedMediaZips";

    public static final String PACK_ZIPS_BASE_URL =
            HOST + "/content/" + APP_FOLDER + "/emojidom/emojiPackZips";
    public static final String PACK_ICONS_ZIP_BASE_URL =
            HOST + "/content/" + APP_FOLDER + "/emojidom/packIconZips";

    /** dimension of the background in pixels for square image*/
    public static final int HD_STICKER_BACKGROUND_WIDTH_SQUARE = 384;
    /** dimension of the background in pixels for square image*/
    public static final int HD_STICKER_BACKGROUND_HEIGHT_SQUARE = 384;
    
    /** dimension of the background in pixels for wide image*/
    public static final int HD_STICKER_BACKGROUND_WIDTH_WIDE = 652;
    /** dimension of the background in pixels for wide image */
    public static final int HD_STICKER_BACKGROUND_HEIGHT_WIDE = 384;

    /** resized image dimension in pixels */
    public static final int HD_STICKER_WIDTH = 384;
    /**
     * The resized sticker size equals the square background size. It is 268 pixels narrower than
     * the wide background, since 652 minus 384 is 268.
     */
    public static final int HD_STICKER_HEIGHT = 384;

    /**
     * This is a color resource id, not an ARGB value; IM.bkgColor starts from it unless an entry
     * passes its own color.
     */
    public static final int DEFAULT_BACKGROUND_COLOR = R.color.im_default;

    /** Number of launches after which the premium showcase is shown. */
    public static final int LAUNCH_AMOUNT_TO_SHOW_PREMIUM_SHOWCASE = 3;

    // ---- emoji packs related stuff
    public static final String MY_SINGLES = "my_singles";

    public static final String SENDER_ID = "000000000000";

    /**
     * Arrays.asList gives a fixed-size list: elements can be replaced, but add or remove throws
     * UnsupportedOperationException. The list ends with NO_ADS_SKU, so the no-ads product sits
     * among the pack SKUs.
     */
    public static final List<String> IAB_SKUS = Arrays.asList(
            "twizzy",
            "naughty_black2",
            "nationalities2",
            "mothers",
            "grumpy_cat",
            "hongkong",
            "panda",
            "holidays2",
            "naughty_asian2",
            "girly",
            "valentine",
            "space",
            "zombies",
            "magic",
            "stpatricks",
            "manga_friends",
            "easter",
            "zoo",
            "football",
            "naughty_white2",
            "herb",
            "gay",
            "manga_warriors",
            "manga",
            "summer",
            NO_ADS_SKU
    );

    /**
     * In order to not to repeat the same String Resource strings in Analytics events, use this
     * plain class to store events messages
     */
    public static class AnalyticEvents {
        /**
         * These messages are format strings. The LESS and MORE variants take one %d, so
         * String.format(EVENT_TOKEN_OBTAINING_TIME_SEC_LESS, 3) gives Token obtaining took less
         * than 3 seconds.
         */
        public static final String EVENT_TOKEN_OBTAINING_TIME_SEC_LESS =
                "Token obtaining took less than %d seconds";
        public static final String EVENT_TOKEN_OBTAINING_TIME_SEC_MORE =
                "Token obtaining took more than %d seconds";
        /**
         * The BETWEEN variants use indexed placeholders that take two ints in order; formatting
         * with 2 and 5 gives Token obtaining took 2 - 5 seconds.
         */
        public static final String EVENT_TOKEN_OBTAINING_TIME_SEC_BETWEEN =
                "Token obtaining took %1$d - %2$d seconds";
        public static final String EVENT_TOKEN_OBTAINING_ABORTED_SEC =
                "Token obtaining took more than %d seconds and was cancelled";
        // SIC!
        public static final String EVENT_AD_LOADING_TOOK_SEC_LESS =
                "Ad loading took less then %d seconds";
        public static final String EVENT_AD_LOADING_TOOK_SEC_MORE =
                "Ad loading took more then %d seconds";
        public static final String EVENT_AD_LOADING_TOOK_SEC_BETWEEN =
                "Ad loading took %1$d - %2$d seconds";
        public static final String EVENT_INTERSTITIAL_AD_LOADED_AND_SHOWN =
                "Full-screen ad was loaded and shown";
        public static final String EVENT_INTERSTITIAL_AD_NOT_LOADED =
                "Full-screen ad was not loaded for the time when it's needed to be shown";

        public static final String EVENT_DATA_PREPARATION_TIME_SEC_LESS =
                "Data preparation took less then %d seconds";
        public static final String EVENT_DATA_PREPARATION_TIME_SEC_MORE =
                "Data preparation took more then %d seconds";
        public static final String EVENT_DATA_PREPARATION_TIME_SEC_BETWEEN =
                "Data preparation took %1$d - %2$d seconds";

        public static final String EVENT_IAB_SETUP_TIME_SEC_LESS =
                "Binding with IAB service took less then %d seconds";
        public static final String EVENT_IAB_SETUP_TIME_SEC_MORE =
                "Binding with IAB service took more then %d seconds";
        public static final String EVENT_IAB_SETUP_TIME_SEC_BETWEEN =
                "Binding with IAB service took %1$d - %2$d seconds";

        public static final String EVENT_DATA_PREPARATION_TIME_UPDATE_SEC_LESS =
                "Data preparation during update took less then %d seconds";
        public static final String EVENT_DATA_PREPARATION_TIME_UPDATE_SEC_MORE =
                "Data preparation during update took more then %d seconds";
        public static final String EVENT_DATA_PREPARATION_TIME_UPDATE_SEC_BETWEEN =
                "Data preparation during update took %1$d - %2$d seconds";

        public static final String EVENT_USAGE_STATS_ISSUE_APP_OPS_MANAGER =
                "AppOpsManager considers obtaining usage stats being allowed, UsageStatsManager returns empty list";
        public static final String EVENT_USAGE_STATS_ISSUE_USAGE_STATS_MANAGER =
                "AppOpsManager considers obtaining usage stats being disallowed, UsageStatsManager returns not empty list";

        public static final String EVENT_CLEAR_ACCESS_TOKEN_REQUEST =
                "Attempt to clear the access token due to 401 response from the server";

        public static final String EVENT_NO_FAMILY_PACK_STORED_IN_DB =
                "No Family pack (server_ID = 100) exist in the DB (issue #498)";
        public static final String EVENT_NO_NAUGTY_PACK_STORED_IN_DB =
                "No Naughty pack (server_ID = 1) exist in the DB (issue #498)";
        public static final String EVENT_STRING_RESOURCE_NOT_FOUND =
                "String resource not found";

        public static final String STARTUP_ACTIVITY_DESTROYED_BY_SYSTEM =
                "Startup activity was killed by Android";
        public static final String STARTUP_ACTIVITY_DESTROYED_BY_SYSTEM_AD_WAS_SHOWN =
                "Startup activity was killed by Android when fullscreen ad was shown";

        public enum Category {
            UI("UI"), // SIC! the English string representation of a category name
            DEBUG("Debug");

            /**
             * This public field holds the display text and is separate from Enum.name().
             * DEBUG.name is Debug, while DEBUG.name() returns DEBUG.
             */
            public String name;

            Category(String name) {
                this.name = name;
            }
        }

        /**
         * A class to abstract event type
         */
        public enum Action {
            TAB_SELECTED("Tab selected"),
            SHOP_OPENED("Shop opened"),
            APP_LAUNCHED("App launched"),
            TIME_TRACKING("Time tracking"),
            TIME_TRACKING_AD_LOADING("Time tracking of full-screen ad loading"),
            TIME_TRACKING_GPS_AVAILABILITY_CHECK("Time tracking of checking GPS availability"),
            TIME_TRACKING_TOKEN_OBTAINING("Time tracking of token obtaining"),
            TIME_TRACKING_IAB_SERVICE_BINDING("Time tracking of binding with IAB service"),
            TIME_TRACKING_DATA_PREPARATION("Time tracking of data preparation"),
            TIME_TRACKING_DATA_PREPARATION_DURING_UPDATE(
                    "Time tracking for data preparation during update"),
            SPECIAL_CASES("Special cases"),
            FULLSCREEN_ADS_IN_IM_FLOW("Full-screen ads in IM flow");

            /**
             * As in Category, this field holds the display text, Tab selected for TAB_SELECTED,
             * while name() returns TAB_SELECTED.
             */
            public String name;

            Action(String name) {
                this.name = name;
            }
        }
    }

    /**
     * Maps an app's package name to the sticker background it gets: width, height and color
     * resource, plus a shareDirectly flag. getByPackageName scans the entries in declaration
     * order.
     */
    public enum IM {
        /**
         * Only the two entries that pass a color argument get a color of their own; every other
         * entry keeps DEFAULT_BACKGROUND_COLOR.
         */
        WHATSAPP("com.whatsapp", WIDE, R.color.im_whatsapp),
        WHATSAPP_GB("com.gbwhatsapp", WIDE, R.color.im_whatsapp),
        FB("com.facebook.orca", WIDE),
        TELEGRAM("org.telegram.messenger", WIDE),
        HANGOUTS("com.google.android.talk", WIDE),
        LINE("jp.naver.line.android", WIDE),
        KIK("kik.android", WIDE),
        YAHOO_MESSENGER("com.yahoo.mobile.client.android.im", WIDE),
        IMO("com.imo.android.imoim", WIDE),
        THREEMA("ch.threema.app", WIDE),
        ALLO("com.google.android.apps.fireball", WIDE),
        GOSMS("com.jb.gosms", WIDE),
        CHOMP_SMS("com.p1.chompsms", WIDE),
        VERIZON_MESSAGES("com.verizon.messaging.vzmsgs", WIDE),
        BBM("com.bbm", WIDE),
        GROUP_ME("com.groupme.android", WIDE),
        ZALO("com.zing.zalo", WIDE),
        INSTAGRAM("com.instagram.android", WIDE),
        KAKAO("com.kakao.talk", WIDE),
        ICQ("com.icq.mobile.client", WIDE),
        TEXT_PLUS("com.gogii.textplus", WIDE),
        TEXT_PLUS_ROW("com.gogii.textplusrow", WIDE),
        TUENTI("com.tuenti.messenger", WIDE),
        HIKE_MESSENGER("com.bsb.hike", WIDE),
        SNAPCHAT("com.snapchat.android", WIDE),
        WECHAT("com.tencent.mm", SQUARE),
        MESSENGER_MARSHMALLOW("com.google.android.apps.messaging", SQUARE),
        NEXT_PLUS("me.nextplus.smsfreetext.phonecalls", SQUARE),
        HANDCENT_SMS("com.handcent.nextsms", SQUARE),
        HANDCENT_NEXT_SMS("com.handcent.app.nextsms", SQUARE),
        TEXTRA("com.textra", SQUARE),
        VKONTAKTE("com.vkontakte.android", SQUARE),
        GG("pl.gadugadu", SQUARE),
        SIGNAL("org.thoughtcrime.securesms", SQUARE),
        VIBER("com.viber.voip", SQUARE),
        SKYPE("com.skype.raider", SQUARE),
        MESSANGER("com.android.mms", SQUARE),
        CUBIE("com.liquable.nemo", SQUARE),
        BETWEEN("kr.co.vcnc.android.couple", SQUARE),
        XMS("com.ebuddy.android.xms", SQUARE),
        ODNOKLASSNIKI("ru.ok.android", SQUARE),
        MAILRU("ru.mail", SQUARE),
        GO_CHAT("com.spartancoders.gtok", SQUARE),
        CONTACTS_GINGERBREAD("com.android.contacts", SQUARE),
        MOOD("com.calea.echo", SQUARE),
        SAMSUNG_MESSAGES("com.samsung.android.messaging", SQUARE),
        KATE_MOBILE("com.perm.kate_new_6", SQUARE),
        PLUS_MESSENGER("org.telegram.plus", SQUARE),
        //
        // Fallback values for targets without a package name of their own
        //
        DEFAULT("", SQUARE),
        /**
         * DEFAULT and DEFAULT_WIDE_BKG both have an empty package name. getByPackageName returns
         * DEFAULT early for empty input, so a lookup never yields DEFAULT_WIDE_BKG; it can only be
         * picked directly.
         */
        DEFAULT_WIDE_BKG("", WIDE)
        ;

        /**
         * Width and height are in pixels, set by initDimensions or by the int constructor. They
         * are not final, and each enum constant is a single shared instance.
         */
        public int bkgWidth;
        public int bkgHeight;
        /**
         * The field initializer runs before the body of the two-argument constructor. The
         * three-argument constructor delegates to that one and then overwrites the default.
         */
        public int bkgColor = DEFAULT_BACKGROUND_COLOR;
        public final String packageName;
        /**
         * Starts false; none of the constructors here sets it.
         */
        public boolean shareDirectly;

        /**
         * Takes explicit pixel sizes instead of a SQUARE or WIDE name; bkgColor keeps its default.
         */
        IM(String packageName, int bkgWidth, int bkgHeight) {
            this.packageName = packageName;
            this.bkgWidth = bkgWidth;
            this.bkgHeight = bkgHeight;
        }

        IM(String packageName, String size) {
            this.packageName = packageName;
            initDimensions(size);
        }

        IM(String packageName, String size, int bkgColor) {
            this(packageName, size);
            this.bkgColor = bkgColor;
        }

        /**
         * SQUARE gives 384 by 384 and WIDE gives 652 by 384. An unknown or null size string
         * matches neither equals check, so it falls into the last branch and is treated as square.
         */
        private void initDimensions(String size) {
            if (SQUARE.equals(size)) {
                bkgWidth = HD_STICKER_BACKGROUND_WIDTH_SQUARE;
                bkgHeight = HD_STICKER_BACKGROUND_HEIGHT_SQUARE;
            } else if (WIDE.equals(size)){
                bkgWidth = HD_STICKER_BACKGROUND_WIDTH_WIDE;
                bkgHeight = HD_STICKER_BACKGROUND_HEIGHT_WIDE;
            } else {
                bkgWidth = HD_STICKER_BACKGROUND_WIDTH_SQUARE;
                bkgHeight = HD_STICKER_BACKGROUND_HEIGHT_SQUARE;
            }
        }

        /**
         * Matches package names exactly and is case-sensitive. A package listed here returns its
         * entry; an unknown package returns DEFAULT, which has a square 384 by 384 background.
         */
        public static IM getByPackageName(String packageName) {
            // Null and empty input both return DEFAULT here, which also keeps the loop from
            // calling equals on null.
            if (StringUtils.isEmpty(packageName))
                return DEFAULT;
            for (IM im : IM.values()) {
                if (packageName.equals(im.packageName)) {
                    return im;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * Nag screen
     */
    public enum NagScreens {
        FIRST(6, R.string.nag_screen_first_body),
        SECOND(16, R.string.nag_screen_second_body),
        THIRD(29, R.string.nag_screen_third_body),
        FOURTH(49, R.string.nag_screen_fourth_body),
        /**
         * FIFTH's count of 25 lies between SECOND and THIRD, and FIFTH is also the fallback for
         * any count that matches no entry.
         */
        FIFTH(25, R.string.nag_screen_fifth_body);

        /**
         * findByCount matches on count; messageResId is a string resource id for the body text.
         */
        public int count;
        public int messageResId;

        NagScreens(int count, int messageResId) {
            this.count = count;
            this.messageResId = messageResId;
        }

        /**
         * Finds the nag screen whose count equals the given sharedPrefs count, FIFTH if none does.
         *
         * @param sharedPrefsCount
         * @return the matching nag screen
         */
        public static NagScreens findByCount(int sharedPrefsCount) {
            // Scans in declaration order. The counts 6, 16, 29, 49 and 25 are distinct, so at most
            // one entry matches: findByCount(29) returns THIRD, and findByCount(7) falls through
            // to FIFTH.
            for (NagScreens ns : NagScreens.values()) {
                if (ns.count == sharedPrefsCount) {
                    return ns;
                }
            }
            return FIFTH;
        }
    }

    public enum PurchaseType {
        PACK,
        IMAGE,
        NO_ADS
    }

    /**
     * Coins packs
     */
    public enum CoinsPack {
        /**
         * Each pack carries its SKU, coin count, icon drawable, request code and tracking label.
         * At first, price is empty, savingPercents is -1 and currencyAmount is 0.
         */
        _200("200_coins", 200, R.drawable.coins_200, RESULT_COINS_200,
                "Coins pack: 200 coins"),
        _600("600_coins", 600, R.drawable.coins_600, RESULT_COINS_600,
                "Coins pack: 600 coins"),
        _1500("1500_coins", 1500, R.drawable.coins_1500, RESULT_COINS_1500,
                "Coins pack: 1500 coins"),
        _4000("4000_coins", 4000, R.drawable.coins_4000, RESULT_COINS_4000,
                "Coins pack: 4000 coins"),
        _10000("10000_coins", 10000, R.drawable.coins_10000, RESULT_COINS_10000,
                "Coins pack: 10000 coins")
        ;

        public static final int UNDEFINED_CURRENCY_AMOUNT = -1;
        public static final int UNDEFINED_SAVING_PERCENT = -1;

        public String sku;
        public int coinsAmount;
        public int drawableId;
        public int requestCode;
        /**
         * A price string that may include a currency sign; initializePriceRelatedData reads it.
         */
        public String price;
        /**
         * The numeric price parsed by formatPrice. It stays 0 until initializePriceRelatedData
         * runs, and becomes -1 when price is empty.
         */
        public float currencyAmount;
        public int savingPercents;
        public final String nameForTracking;

        CoinsPack(String sku, int coinsAmount, int drawableId, int requestCode,
                  String nameForTracking) {
            this.sku = sku;
            this.coinsAmount = coinsAmount;
            this.drawableId = drawableId;
            this.requestCode = requestCode;
            this.price = StringUtils.EMPTY;
            this.savingPercents = UNDEFINED_SAVING_PERCENT;
            this.nameForTracking = nameForTracking;
        }

        /**
         * Matches the SKU exactly, so 600_coins gives _600. An unknown or null SKU returns null,
         * so callers must check the result.
         */
        public static CoinsPack findBySku(String sku) {
            for (CoinsPack coinsPack : CoinsPack.values()) {
                if (coinsPack.sku.equals(sku)) {
                    return coinsPack;
                }
            }
            return null;
        }

        /**
         * Derives the currency amount from the price and the saving comparing to the 200-coins
         * pack.
         */
        public void initializePriceRelatedData() {
            // An empty or null price sets both derived values to -1 and skips the saving
            // calculation.
            if (StringUtils.isEmpty(price)) {
                currencyAmount = UNDEFINED_CURRENCY_AMOUNT;
                savingPercents = UNDEFINED_SAVING_PERCENT;
                return;
            }

            // Precondition: _200 must already hold its currencyAmount, so run this on _200 before
            // the other packs. For _200 itself, the saving comes out at 0.
            currencyAmount = formatPrice(price);
            // calculate saving % comparing to the 200-coins pack
            final float priceForSameAmountOfCoins =
                    _200.currencyAmount / ((float) _200.coinsAmount)
                            * ((float) this.coinsAmount);
            // Worked example: with _200 at 1.99 and _600 at 4.99, the same 600 coins would cost
            // 1.99 / 200 * 600 = 5.97 at the 200-coin rate. The saving is (5.97 - 4.99) / 5.97,
            // about 0.164, which is stored as 16.
            final float saving =
                    (priceForSameAmountOfCoins - currencyAmount) / priceForSameAmountOfCoins;
            // Math.round rounds half up, so a saving of 0.165 becomes 17.
            this.savingPercents = Math.round(saving * 100);
        }


        /**
         * Returns price of current element without currency sign.
         * Unfortunately it's very hard to regexp all currencies, so I try to go from another
         * direction - I remove everything except [.,0123456789] characters, remove: start/end
         * dots and multiple dots;
         *
         * @param priceWithCurrencySign
         * @return price without currency sign
         */
        private float formatPrice(String priceWithCurrencySign) {
            // Null returns -1, the same value as UNDEFINED_PRICE.
            if (priceWithCurrencySign == null) {
                sLogger.debug("formatPrice(): price is null");
                return -1;
            }
            sLogger.debug("formatPrice(): Price is: " + priceWithCurrencySign);
            // Traces: 1.234,56 € whitelists to 1.234,56. The comma stays, since only two digits
            // follow it, and becomes a dot, giving 1.234.56. Dropping every dot but the last gives
            // 1234.56. For $1,234.56, the comma is a thousands separator and goes, giving 1234.56.
            // For Rs. 1,299.00, only the leading dot is stripped, giving 1299.00.
            String formattedPrice = priceWithCurrencySign
                    .replaceAll("[^\\.,0123456789]", "") // whitelist the price amount symbols
                    .replaceAll(",(?=\\d{3}(\\D|$))", "") // comma as the thousands separator
                    .replace(",", ".") // comma as the decimal separator
                    .replaceFirst("(^\\.|\\.$)", "") // removes dots from start and end
                    .replaceAll("[.](?=.*[.])", ""); // removes all dots prior to a last one
            sLogger.debug("formatPrice(): returned " + formattedPrice);
            // An input such as a bare dot passes the whitelist and loses its dot at the edge step,
            // leaving an empty string. Returning UNDEFINED_PRICE here avoids the
            // NumberFormatException that parseFloat throws on an empty string.
            if (formattedPrice.isEmpty()) {
                sLogger.debug("formatPrice(): price is empty after handling");
                return UNDEFINED_PRICE;
            }
            // Float.parseFloat accepts a trailing dot, so a leftover such as 5. parses as 5.0.
            return Float.parseFloat(formattedPrice);
        }
    }

    /**
     * Font file names, located in the assets folder
     */
    public enum TextTypeFaces {
        APPLEBERRY("appleberry_with_cyrillic"),
        ROBOTO_BLACK("roboto_black"),
        ROBOTO_BOLD_CONDENSED("roboto_bold_condensed"),
        ROBOTO_REGULAR("roboto_regular"),
        ROBOTO_CONDENSED("roboto_condensed"),
        ROBOTO_MEDIUM("roboto_medium");

        public String fileName;

        TextTypeFaces(String fileName) {
            this.fileName = fileName;
        }
    }

    // -------------
    // Here belong enums for media stuff. It has to be centralized in order to not to have
    // same definitions in different places.
    // -------------

    /**
     * Contains possible media desirable sizes
     *
     * <p/>
     * 1.0 - mdpi (Medium density screens)
     * 1.5 - hdpi (High density screens)
     * 2.0 - xhdpi (Extra-high density screens)
     * 3.0 - xxhdpi (Extra-extra-high density screens)
     * 4.0 - xxxhdpi (Extra-extra-extra-high density uses; e.g., for app icon)
     */
    public enum MediaDesirableSize {
        /**
         * Both types point at the same dimension resource, so getDesirableSize returns the same
         * pixel size for either one.
         */
        EMOJI_DESIRABLE_SIZE("e", R.dimen.smiley_width),
        IMAGE_DESIRABLE_SIZE("i", R.dimen.smiley_width);

        // media type key
        public final String type;
        @DimenRes public final int dimenResId;

        MediaDesirableSize(String type, @DimenRes int dimenResId) {
            this.type = type;
            this.dimenResId = dimenResId;
        }

        /**
         * Resolves the dimension to whole pixels with getDimensionPixelSize, so the result depends
         * on screen density; a 40dp dimension on a 2.0 density screen gives 80.
         */
        public static int getDesirableSize(String mediaType) {
            int dimenResId = getDesirableDimenResId(mediaType);
            MyApplication myApplication = MyApplication.getInstance();
            // Returns -1 while no application instance is available, so callers must handle a
            // negative size.
            if (myApplication == null) {
                return -1;
            }
            return myApplication.getResources().getDimensionPixelSize(dimenResId);
        }

        /**
         * Unknown or null types fall back to the emoji dimension after a warning. Null input does
         * not throw, because equals is called on the stored type.
         */
        private static int getDesirableDimenResId(String mediaType) {
            for (MediaDesirableSize mdt : MediaDesirableSize.values()) {
                if (mdt.type.equals(mediaType)) {
                    return mdt.dimenResId;
                }
            }
            sLogger.warn("MediaDesirableSize", "There is no such type: " + mediaType);
            return MediaDesirableSize.EMOJI_DESIRABLE_SIZE.dimenResId;
        }
    }

    /**
     * Media types and extensions that applications supports (e.g. in the switch cases)
     */
    public enum SupportedMediaType {
        EMOJI("e", "png"),
        PACK_ICON("p", "png");

        public final String prefix;
        public final String extension;

        SupportedMediaType(String prefix, String extension) {
            this.prefix = prefix;
            this.extension = extension;
        }

        /**
         * The check is case-sensitive, and (e, png) and (p, png) are the only supported pairs. So
         * (e, PNG), (x, png) and null arguments all return false.
         */
        public static boolean isSupported(String mediaPrefix, String extension) {
            for (SupportedMediaType smt : SupportedMediaType.values()) {
                if ((smt.prefix.equals(mediaPrefix)) &&
                        (smt.extension.equals(extension))) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Passes the struct's mType as the prefix and ext as the extension; a null struct throws
         * NullPointerException.
         */
        public static boolean isSupported(PacksDataStruct.MediaStruct mediaStruct) {
            return isSupported(mediaStruct.mType, mediaStruct.ext);
        }
    }

    /**
     * Represents the type of media in the related pack - whether it's typical eye-emoji, black,
     * or asian smileys or something else for future. It helps to identify e.g. with what font to
     * display media title, or the background color for the media
     */
    public enum SmileysType {
        /**
         * typeName holds lowercase text, and COMMON's is white rather than common.
         */
        COMMON("white"),
        BLACK("black"),
        ASIAN("asian"),
        EMOJI("emoji");

        public String typeName;
        SmileysType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * Matches Enum.name(), the upper-case constant name, not typeName. findByName(BLACK) gives
         * BLACK, while black, unknown names and null all fall back to COMMON.
         */
        public static SmileysType findByName(String name) {
            for (SmileysType type : SmileysType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return COMMON;
        }
    }

    /**
     * Represents one of the smiley subsection categories; by type of the pack means smiley's image
     * source, if smileys are typical images, were gifted by developers, or made by emojimaker
     */
    public enum SmileysCategory {
        REGULAR_MEDIA,
        EMOJIMAKER_MEDIA,
        PHOTO_MEDIA,
        FREE, // emojidom
        PREMIUM // emojidom
    }

}
