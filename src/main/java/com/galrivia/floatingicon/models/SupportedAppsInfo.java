/*
 * Keeps a catalogue of Android package names for which the floating icon has settings. IM maps a
 * package name to a color resource and a slot position. ImWithIcon maps a package name to activity
 * class names and to mutable portrait and landscape icon positions. Each enum has a presence check
 * that ignores its DEFAULT entry, and a lookup that falls back to DEFAULT for unknown names. Both
 * lookups write the unknown name into the one shared DEFAULT constant, so DEFAULT's name is
 * whatever unknown package was most recently looked up through that enum, for every caller.
 */
package com.galrivia.floatingicon.models;

import android.graphics.Point;

import com.galrivia.floatingicon.R;

import org.apache.commons.lang3.StringUtils;

public class SupportedAppsInfo {

    /**
     * Sentinel stored in position for entries built with the one-argument IM constructor, meaning
     * they have no assigned slot; explicit slots start at 0.
     */
    private static final int UNDEFINED_POSITION = -1;

    /**
     * Default horizontal icon positions for the different icon variants; ImWithIcon seeds its
     * points with a literal 120, equal to the first of these, rather than referring to it.
     */
    public static final int DEFAULT_OCHAT_FLOATING_ICON_X_POSITION = 120;
    public static final int DEFAULT_OCHAT_ANIMATED_FLOATING_ICON_X_POSITION = 200;
    public static final int DEFAULT_OCHAT_BASIC_FLOATING_ICON_X_POSITION = 160;
    public static final int DEFAULT_EMOJIDOM_FLOATING_ICON_X_POSITION = 80;

    /**
     * Lookup table keyed by package name. Only the first five entries get an explicit slot, and
     * two of them share slot 3, so position does not identify an entry.
     */
    public static enum IM {

        WHATSAPP("com.whatsapp", R.color.im_default, 0),
        FB_MESSENGER("com.facebook.orca", R.color.im_default, 1),
        HANGOUTS("com.google.android.talk", R.color.im_default, 2),
        MESSENGER("com.android.mms", R.color.im_default, 3),
        MESSENGER_MARSHMALLOW("com.google.android.apps.messaging", R.color.im_default, 3),

        /**
         * Entries from here on use the one-argument constructor, so they get the default color and
         * position UNDEFINED_POSITION (-1).
         */
        WHATSAPP_GB("com.gbwhatsapp"),
        VIBER("com.viber.voip"),
        SKYPE("com.skype.raider"),
        KIK("kik.android"),
        LINE("jp.naver.line.android"),
        CONTACTS_GINGERBREAD("com.android.contacts"),
        WECHAT("com.tencent.mm"),
        VKONTAKTE("com.vkontakte.android"),
        KAKAO("com.kakao.talk"),
        GOSMS("com.jb.gosms"),
        IMO("com.imo.android.imoim"),
        CHOMP_SMS("com.p1.chompsms"),
        BBM("com.bbm"),
        TEXT_PLUS("com.gogii.textplus"),
        TEXT_PLUS_ROW("com.gogii.textplusrow"),
        TELEGRAM("org.telegram.messenger"),
        HANDCENT_SMS("com.handcent.nextsms"),
        HANDCENT_NEXT_SMS("com.handcent.app.nextsms"),
        BETWEEN("kr.co.vcnc.android.couple"),
        THREEMA("ch.threema.app"),
        ICQ("com.icq.mobile.client"),
        TEXTRA("com.textra"),
        NEXT_PLUS("me.nextplus.smsfreetext.phonecalls"),
        ALLO("com.google.android.apps.fireball"),
        SNAPCHAT("com.snapchat.android"),
        MOOD("com.calea.echo"),
        INSTAGRAM("com.instagram.android"),
        VERIZON_MESSAGES("com.verizon.messaging.vzmsgs"),
        ZALO("com.zing.zalo"),
        SIGNAL("org.thoughtcrime.securesms"),
        XMS("com.ebuddy.android.xms"),
        YAHOO_MESSENGER("com.yahoo.mobile.client.android.im"),
        ODNOKLASSNIKI("ru.ok.android"),
        GROUP_ME("com.groupme.android"),
        HIKE_MESSENGER("com.bsb.hike"),

        GOOGLE_PHOTOS("com.google.android.apps.photos"),
        TWITTER("com.twitter.android"),
        FACEBOOK("com.facebook.katana"),
        GG("pl.gadugadu"),
        KATE_MOBILE("com.perm.kate_new_6"),
        DROPBOX("com.dropbox.android"),
        SAMSUNG_MESSAGES("com.samsung.android.messaging"),
        PLUS_MESSENGER("org.telegram.plus"),
        TUENTI("com.tuenti.messenger"),

        /**
         * Fallback entry built through IM(), so its package name starts as the empty string until
         * getByPackageName overwrites it.
         */
        DEFAULT();

        /**
         * Not final because getByPackageName reassigns it on DEFAULT.
         */
        public String packageName;
        /**
         * Color resource id; every entry in this enum ends up with R.color.im_default, whether it
         * is passed explicitly or supplied by the one-argument constructor.
         */
        public final int color_2;
        public final int position;

        /**
         * Chains to the three-argument constructor, so every entry without a slot shares one color
         * and the -1 position.
         */
        IM(String name) {
            this(name, R.color.im_default, UNDEFINED_POSITION);
        }

        IM() {
            this("");
        }

        /**
         * Every constructor ends here; color_2 and position are final, so only packageName can
         * change after the constant exists.
         */
        IM(String name, int color2, int position) {
            this.packageName = name;
            this.color_2 = color2;
            this.position = position;
        }

        /**
         * Linear scan over all constants. DEFAULT is skipped, so a name it picked up from an
         * earlier fallback never counts as supported. Because equals is called on the entry's
         * name, a null argument simply yields false. Example: getByPackageName("x.y") for an
         * unlisted name returns DEFAULT renamed to "x.y", yet a following has("x.y") still returns
         * false.
         */
        public static boolean has(final String toCheckPackageName) {
            final boolean exist;
            final IM[] values = IM.values();
            {
                boolean actualExist = false;

                for (IM im : values) {
                    if (im != DEFAULT && im.packageName.equals(toCheckPackageName)) {
                        actualExist = true;
                        break;
                    }
                }
                exist = actualExist;
            }
            return exist;
        }

        /**
         * Returns the first constant, in declaration order, whose name equals the argument, and
         * that order includes DEFAULT. Null or empty input returns DEFAULT without changing its
         * name, so it keeps whatever name an earlier unknown lookup gave it.
         */
        public static IM getByPackageName(String toCheckPackageName) {
            if (StringUtils.isEmpty(toCheckPackageName)) {
                return DEFAULT;
            }
            // Because DEFAULT is part of this scan, asking again for the same unknown package
            // returns DEFAULT through this match rather than through the fallback below.
            for (IM im : values()) {
                if (toCheckPackageName.equals(im.packageName)) {
                    return im;
                }
            }
            // Unknown packages fall back to DEFAULT, which takes on the requested package name
            DEFAULT.packageName = toCheckPackageName;
            return DEFAULT;
        }
    }

    /**
     * Per-package list of activity class names plus portrait and landscape icon positions. Entries
     * are matched by package name only, and two entries list the same activity name, so an
     * activity name alone does not pick out one entry.
     */
    @SuppressWarnings("unused")
    public enum ImWithIcon {

        FB_MESSENGER("com.facebook.orca", new String[]{
                "com.facebook.orca.creation.CreateThreadActivity",
                "com.facebook.messenger.neue.MainActivity",
                "com.facebook.orca.threadlist.FrameworkBasedThreadListActivity",
                "com.facebook.orca.threadview.ThreadViewActivity",
                "com.facebook.orca.auth.StartScreenActivity"
        }),
        WECHAT("com.tencent.mm", new String[]{
                "com.tencent.mm.ui.LauncherUI",
                "com.tencent.mm.ui.chatting.ChattingUI"
        }),
        LINE("jp.naver.line.android", new String[]{
                "jp.naver.line.android.activity.chathistory.ChatHistoryActivity"
        }),
        WHATSAPP("com.whatsapp", new String[]{
                "com.whatsapp.Conversation"
        }),
        VIBER("com.viber.voip", new String[]{
                "com.viber.voip.messages.ui.ConversationActivity"
        }),
        HANGOUTS("com.google.android.talk", new String[]{
                "com.google.android.apps.babel.phone.BabelHomeActivity",
                "com.google.android.talk.SigningInActivity",
                "com.google.android.apps.hangouts.phone.ConversationActivity"
        }),
        KAKAO("com.kakao.talk", new String[]{
                "com.kakao.talk.activity.chat.ChatRoomActivity"
        }),
        SKYPE("com.skype.raider", new String[]{
                "com.skype.android.app.chat.ChatActivity"
        }),
        KIK("kik.android", new String[]{
                "kik.android.chat.fragment.KikFragmentActivity",
                "kik.android.chat.activity.ChatActivity"
        }),
        GOSMS("com.jb.gosms", new String[]{
                "com.jb.gosms.ui.ComposeMessageActivity"
        }),
        IMO("com.imo.android.imoim", new String[]{
                "com.imo.android.imoim.activities.IMActivity"
        }),
        MESSENGER("com.android.mms", new String[]{
                "com.android.mms.ui.ComposeMessageActivity",
                "com.android.mms.ui.ConversationComposer"
        }),
        /**
         * Empty activity list: the package is known but no activity names are recorded for it, as
         * with two other entries below.
         */
        MESSENGER_MARSHMALLOW("com.google.android.apps.messaging", new String[]{
        }),
        CHOMP_SMS("com.p1.chompsms", new String[]{
                "com.p1.chompsms.activities.Conversation"
        }),
        BBM("com.bbm", new String[]{
                "com.bbm.ui.activities.GroupConversationActivity",
                "com.bbm.ui.activities.ConversationActivity"
        }),
        TEXT_PLUS("com.gogii.textplus", new String[]{
                "com.gogii.textplus.view.compose.ComposeActivity",
                "com.gogii.textplus.view.convo.ConvoPostsActivity"
        }),
        TEXT_PLUS_ROW("com.gogii.textplusrow", new String[]{
                "com.gogii.textplusrow.view.compose.ComposeActivity",
                "com.gogii.textplusrow.view.convo.ConvoPostsActivity"
        }),
        TELEGRAM("org.telegram.messenger", new String[]{
                "org.telegram.ui.LaunchActivity"
        }),
        HANDCENT_SMS("com.handcent.nextsms", new String[]{
                "com.handcent.sms.ui.ComposeMessageActivity"
        }),
        HANDCENT_NEXT_SMS("com.handcent.app.nextsms", new String[]{
                "com.handcent.sms.ui.bs"
        }),
        BETWEEN("kr.co.vcnc.android.couple", new String[]{
                "kr.co.vcnc.android.couple.feature.chat.TalkChatActivity"
        }),
        THREEMA("ch.threema.app", new String[]{
                "ch.threema.app.activities.ComposeMessageActivity"
        }),
        ICQ("com.icq.mobile.client", new String[]{
                "ru.mail.instantmessanger.flat.chat.IcqFlatChatActivity"
        }),
        TEXTRA("com.textra", new String[]{
                "com.mplus.lib.ui.convo.ConvoActivity",
                "com.mplus.lib.ui.newmessage.NewMessageActivity"
        }),
        ALLO("com.google.android.apps.fireball", new String[]{
                "com.google.android.apps.fireball.ui.conversation.ConversationActivity"
        }),
        NEXT_PLUS("me.nextplus.smsfreetext.phonecalls", new String[]{
                "com.nextplus.android.activity.ComposeActivity",
                "com.nextplus.android.activity.ConversationActivity"
        }),
        SNAPCHAT("com.snapchat.android", new String[]{
                "com.snapchat.android.LandingPageActivity"
        }),
        MOOD("com.calea.echo", new String[]{
                "com.calea.echo.MainActivity",
        }),
        INSTAGRAM("com.instagram.android", new String[]{
                "com.instagram.android.activity.MainTabActivity",
                "com.instagram.android.creation.activity.MediaCaptureActivity"
        }),
        VKONTAKTE("com.vkontakte.android", new String[]{
                "com.vkontakte.android.FragmentWrapperActivity",
                "com.vkontakte.android.MainActivity"
        }),
        VERIZON_MESSAGES("com.verizon.messaging.vzmsgs", new String[]{
                "com.rocketmobile.asimov.ConversationListActivity",
                "com.verizon.mms.ui.ComposeMessageActivity"
        }),
        ZALO("com.zing.zalo", new String[]{
                "com.zing.zalo.ui.ZaloLauncherActivity"
        }),
        SIGNAL("org.thoughtcrime.securesms", new String[]{
                "org.thoughtcrime.securesms.ConversationListActivity",
                "org.thoughtcrime.securesms.ConversationActivity"
        }),
        XMS("com.ebuddy.android.xms", new String[]{
                "com.ebuddy.android.xms.ui.HomeActivity",
                "com.ebuddy.android.xms.ui.ChatActivity"
        }),
        YAHOO_MESSENGER("com.yahoo.mobile.client.android.im", new String[]{
                "com.yahoo.iris.sdk.conversation.ConversationActivity",
                "com.yahoo.iris.sdk.grouplist.GroupListActivity"
        }),
        ODNOKLASSNIKI("ru.ok.android", new String[]{
                "ru.ok.android.ui.activity.main.OdklActivity",
                "ru.ok.android.ui.messaging.activity.MessagesActivity"
        }),
        GROUP_ME("com.groupme.android", new String[]{
                "com.groupme.android.HomeActivity",
                "com.groupme.android.chat.ChatActivity"
        }),
        HIKE_MESSENGER("com.bsb.hike", new String[]{
                "com.bsb.hike.chatthread.ChatThreadActivity",
                "com.bsb.hike.ui.HomeActivity"
        }),
        GG("pl.gadugadu", new String[]{
                "pl.gadugadu.roulette.RouletteActivity",
                "pl.gadugadu.chats.app.ChatActivity"
        }),
        KATE_MOBILE("com.perm.kate_new_6", new String[]{
                "com.perm.kate.MainActivity",
                "com.perm.kate.MessageThreadActivity"
        }),
        SAMSUNG_MESSAGES("com.samsung.android.messaging", new String[]{
        }),
        PLUS_MESSENGER("org.telegram.plus", new String[]{
                "org.telegram.ui.LaunchActivity"
        }),
        WHATSAPP_GB("com.gbwhatsapp", new String[]{
                "com.gbwhatsapp.Conversation"
        }),
        TUENTI("com.tuenti.messenger", new String[]{
                "com.tuenti.messenger.ui.activity.MainActivity",
                "com.tuenti.messenger.telcoprofile.view.TelcoProfileActivity",
                "com.tuenti.messenger.conversations.conversationscreen.ui.view.ChatActivity"
        }),
        /**
         * Fallback entry; findImByPackageName replaces its placeholder package name whenever an
         * unknown package is requested.
         */
        DEFAULT("com.default", new String[]{
        });

        /**
         * Public and mutable: findImByPackageName overwrites it on DEFAULT, and callers can move
         * an entry's icon by changing its Point objects in place.
         */
        public String packageName;
        public Point posPortrait;
        public Point posLandscape;
        /**
         * The constructor stores the array it is given as is, without copying it.
         */
        public String[] activities;

        /**
         * Creates two separate Points for each constant, both starting at x 120, y 0, so changing
         * one orientation or one entry leaves the others untouched.
         */
        ImWithIcon(String p, String[] a) {
            packageName = p;
            activities = a;
            posPortrait = new Point(120, 0);
            posLandscape = new Point(120, 0);
        }

        /**
         * Unlike IM.getByPackageName, null or empty input returns null here rather than DEFAULT,
         * so callers must handle null; any other unknown name returns DEFAULT. The scan includes
         * DEFAULT, so "com.default" matches it only until the first unknown lookup renames it,
         * after which the renamed value matches instead.
         */
        public static ImWithIcon findImByPackageName(String packageName) {
            if (packageName == null || packageName.isEmpty()) {
                return null;
            }
            for (ImWithIcon val : values()) {
                if (packageName.equals(val.packageName)) {
                    return val;
                }
            }
            // Unknown packages fall back to DEFAULT, which takes on the requested package name
            DEFAULT.packageName = packageName;
            return DEFAULT;
        }

        /**
         * Presence check like IM.has, except that null or empty input is rejected up front.
         * DEFAULT is excluded, so neither its placeholder "com.default" nor any name it took on
         * during a fallback counts as present.
         */
        public static boolean isImWithPackageNamePresent(String s) {
            if (s == null || s.isEmpty()) {
                return false;
            }
            boolean result = false;
            for (ImWithIcon val : values()) {
                if (val != DEFAULT && s.equals(val.packageName)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

    }
}
