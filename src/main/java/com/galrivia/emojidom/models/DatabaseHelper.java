/*
 * ORMLite SQLite helper for the emoji database: on first install it creates tables for Emoji,
 * EmojiGroup and EmojiGroupAdditionalInfo, and on upgrade it applies a chain of version-gated raw
 * SQL migrations chosen by the stored old version. Migration steps run either one at a time
 * through executeStatement, which logs failures and continues, or together in one transaction
 * through executeStatements. The version 11 step reads group purchase state through raw cursors,
 * links groups via related_group_id and saves the purchased emoji ids to preferences. DAOs are
 * created lazily, cached, and cleared by close().
 */
package com.galrivia.emojidom.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.preferences.Preference;
import com.galrivia.emojidom.utils.GoogleAnalyticsHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "emojidom.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when the stored version is below this value; for example, a
     * database at version 9 runs the blocks for versions under 10, 11 and 12, then the
     * additional-info table check.
     */
    private static final int DATABASE_VERSION = 12;
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    private final Logger mLogger = LogUtils.getLogger(TAG);

    /**
     * Cached after the first successful getDao call; reset to null in close() so a reopened helper
     * fetches it again.
     */
    private Dao<Emoji, Integer> mEmojiDao = null;
    private Dao<EmojiGroup, Integer> mGroupDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {
        long startTime = System.currentTimeMillis();

        mLogger.debug("onCreate");

        // Tables are created in this order; if one throws, the error is logged and the tables
        // after it are not created in this run.
        try {
            mLogger.debug("create table for Emoji class");
            TableUtils.createTable(cs, Emoji.class);

            mLogger.debug("create table for EmojiGroup class");
            TableUtils.createTable(cs, EmojiGroup.class);

            mLogger.debug("create table for EmojiGroupAdditionalInfo class");
            TableUtils.createTable(cs, EmojiGroupAdditionalInfo.class);
        } catch (SQLException e) {
            mLogger.error("Unable to create databases", e);
        }

        long timeElapsed = System.currentTimeMillis() - startTime;
        mLogger.debug("Creating SQL database took {} ms", timeElapsed);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource cs, int oldVersion, int newVersion) {
//        ATTENTION, IMPORTANT INFORMATION
//        When the database structure or data are changed you have to increase the "DATABASE_VERSION"!!!!

        mLogger.debug("-->| onUpgrade");
        mLogger.debug("Database is upgraded from version {} to version {}", oldVersion, newVersion);

        // This block runs before the version 5 block below, so a database older than 5 first gets
        // the new columns and then has rows deleted.
        if (oldVersion < 6) {
            // Each ALTER goes through executeStatement separately, so if one column already exists
            // its failure is logged and the remaining columns are still added.
            String stringQuery = "ALTER TABLE `groups` ADD COLUMN %1$s STRING;";
            executeStatement(sqLiteDatabase, String.format(stringQuery, "label_translations"));
            stringQuery = "ALTER TABLE `groups` ADD COLUMN %1$s INTEGER;";
            executeStatement(sqLiteDatabase, String.format(stringQuery, "position_in_shop"));
            stringQuery = "ALTER TABLE `groups` ADD COLUMN %1$s INTEGER;";
            executeStatement(sqLiteDatabase, String.format(stringQuery, "hd_tickets_loaded"));
            stringQuery = "ALTER TABLE `emojis` ADD COLUMN %1$s BOOLEAN;";
            executeStatement(sqLiteDatabase, String.format(stringQuery, "hd_ticket_loaded"));
            stringQuery = "ALTER TABLE `emojis` ADD COLUMN %1$s STRING;";
            executeStatement(sqLiteDatabase, String.format(stringQuery, "hd_ticket_file_path"));
        }

        // Both deletes run in one transaction: emojis first, while their groups still exist for
        // the subquery to find, then the groups themselves.
        if (oldVersion < 5) {
            List<String> queryList = new ArrayList<>();

            String deleteAsianEmojisQuery = "DELETE FROM `emojis` WHERE `group_id` IN (" +
                    "SELECT `id` FROM groups WHERE (type = 'BLACK' OR type = 'ASIAN') AND category = 'FREE' " +
                    "AND `name` != 'happiness'" +
                    ");";

            String deleteAsianGroupQuery = "DELETE FROM `groups` WHERE `id` IN (" +
                    "SELECT `id` FROM groups WHERE (type = 'BLACK' OR type = 'ASIAN') AND category = 'FREE' " +
                    "AND `name` != 'happiness'" +
                    ");";

            queryList.add(deleteAsianEmojisQuery);
            queryList.add(deleteAsianGroupQuery);

            executeStatements(sqLiteDatabase, queryList);
        }

        if (oldVersion < 6) {
            List<String> queryList = new ArrayList<>();

            // Rename and emoji delete run together in one transaction, so either both apply or
            // neither does.
            String updateTetrisGroandNameQuery = "UPDATE groups SET name = 'halloween', sku = 'halloween' " +
                    "WHERE server_id = 84;";

            // Within that group, rows whose name differs from their server_id are removed; rows
            // where the two match are kept.
            String deleteTetrisEmojisQuery = "DELETE FROM emojis WHERE (group_id = (" +
                    "SELECT `id` FROM groups WHERE server_id = 84" +
                    ") AND name != server_id);";

            queryList.add(updateTetrisGroandNameQuery);
            queryList.add(deleteTetrisEmojisQuery);

            executeStatements(sqLiteDatabase, queryList);
        }

        if (oldVersion < 7) {
            String stringQuery = "ALTER TABLE `groups` ADD COLUMN %1$s INTEGER;";
            executeStatement(sqLiteDatabase, String.format(stringQuery, "related_group_id"));
        }

        if (oldVersion < 8) {
            String stringQuery = "ALTER TABLE groups ADD COLUMN %1$s DATE;";
            executeStatement(sqLiteDatabase, String.format(stringQuery, "marked_as_new_till_date"));

            // Marks emojis as purchased and new wherever their group is purchased but the emoji is
            // not, which aligns emoji state with group state.
            String updateQuery = "UPDATE emojis SET purchased = 1, new = 1 WHERE (group_id IN (" +
                    "SELECT id FROM groups WHERE purchased = 1" +
                    ") AND purchased = 0);";
            executeStatement(sqLiteDatabase, updateQuery);
        }

        if (oldVersion < 9) {
            // The default of 0 gives existing rows a false value instead of NULL.
            String stringQuery = "ALTER TABLE emojis ADD COLUMN %1$s BOOLEAN default 0;";
            executeStatement(sqLiteDatabase, String.format(stringQuery, "hided_by_user"));
        }

        if (oldVersion < 10) {
            String stringQuery = "ALTER TABLE groups_add_data ADD COLUMN %1$s STRING;";
            executeStatement(sqLiteDatabase, String.format(stringQuery, "sliced_grid_path"));
        }

        if (oldVersion < 11) {
            // Results from both groups are merged into one list; a group that is missing or
            // already fully purchased adds nothing.
            List<Integer> purchasedSmileyIds = new ArrayList<>();
            purchasedSmileyIds.addAll(prepareGroup(sqLiteDatabase, 1, "happiness"));
            purchasedSmileyIds.addAll(prepareGroup(sqLiteDatabase, 100, "home"));

            Preference.savePurchasedEarlierSmileyIds(purchasedSmileyIds);
        }

        if (oldVersion < 12) {
            String stringQuery = "ALTER TABLE %1$s ADD COLUMN %2$s DATE;";
            executeStatement(sqLiteDatabase, String.format(stringQuery,
                    "groups", "new_smileys_adding_date"));
        }

        /**
         * The instruction below are needed for all updates to create the tables that were added in the new versions of
         * the app and the old versions does not have.
         */
        createTableAdditionalInfo(cs);

        mLogger.debug("DB upgrade finished");
        mLogger.debug("<-- onUpgrade");
    }

    /**
     * Returns an empty list when the group is fully purchased or absent; otherwise it sets the
     * group's related_group_id and returns the ids of its purchased emojis.
     */
    private List<Integer> prepareGroup(SQLiteDatabase sqLiteDatabase,
                                       int parentGroupServerId, String parentGroupName) {

        mLogger.debug("--> prepareGroup(serverId = {})", parentGroupServerId);
        mLogger.debug("Try to apply parent group changes; serverId = {}, parentGroupName = {}",
                parentGroupServerId, parentGroupName);

        List<Integer> purchasedSmileyIds = new ArrayList<>();

        try {
            boolean isGroupPurchased = isPurchased(sqLiteDatabase, parentGroupServerId);
            mLogger.debug("The group {} purchased fully", isGroupPurchased ? "was" : "was not");

            if (!isGroupPurchased) {
                updateParentRelationship(sqLiteDatabase, parentGroupServerId, parentGroupName);

                purchasedSmileyIds = queryPurchasedSmileyIds(sqLiteDatabase, parentGroupServerId, parentGroupName);
            }
        } catch (NoStoredGroupException e) {
            mLogger.debug("There is no group with serverId = {} stored in the database", parentGroupServerId);
            int groupsAmount = fetchAllGroupsAmount(sqLiteDatabase);
            mLogger.debug("Total groups stored in the DB amount is {}", groupsAmount);
            trackGroupAbsenceIssue(parentGroupServerId, groupsAmount);
        }

        mLogger.debug("<-- prepareGroup()");

        return purchasedSmileyIds;
    }

    /**
     * Returns 0 when the cursor has no row.
     */
    private int fetchAllGroupsAmount(SQLiteDatabase sqLiteDatabase) {
        String query = "SELECT COUNT (*) FROM groups;";

        Cursor c = sqLiteDatabase.rawQuery(query, null);
        int amount = 0;

        if (c.moveToFirst()) {
            amount = c.getInt(0);
        }

        c.close();

        return amount;
    }

    /**
     * The subquery selects the id of a free, common group with the given name; if none matches,
     * related_group_id is set to NULL.
     */
    private void updateParentRelationship(SQLiteDatabase sqLiteDatabase, int parentGroupServerId, String parentGroupName) {
        String groupIdQuery = "SELECT id FROM groups WHERE name = '" + parentGroupName +
                "' AND type = 'COMMON' AND category = 'FREE'";

        String updateQuery = "UPDATE groups SET related_group_id = " +
                "(" + groupIdQuery + ") WHERE server_id = " + parentGroupServerId + ";";

        Utils.logDebug(TAG, "Executing statement: " + updateQuery);
        // Unlike executeStatement, this call has no catch, so a failure here propagates out of
        // prepareGroup and onUpgrade.
        sqLiteDatabase.execSQL(updateQuery);

        mLogger.debug("Parent group changes were applied");
    }

    private List<Integer> queryPurchasedSmileyIds(SQLiteDatabase sqLiteDatabase,
                                                  int parentGroupServerId, String parentGroupName) {

        List<Integer> smileyIds = new ArrayList<>();

        String groupIdQuery = "SELECT id FROM groups WHERE server_id = " + parentGroupServerId;

        String query = "SELECT id FROM emojis WHERE group_id = (" + groupIdQuery + ") AND purchased = 1;";

        Cursor c = sqLiteDatabase.rawQuery(query, null);
        // On an empty result moveToFirst returns false and isAfterLast is true, so the loop is
        // skipped and an empty list is returned.
        c.moveToFirst();

        while (!c.isAfterLast()) {
            int smileyId = c.getInt(0);
            mLogger.debug("Purchased smiley id {}", smileyId);
            smileyIds.add(smileyId);
            c.moveToNext();
        }

        c.close();

        return smileyIds;
    }

    /**
     * Only the first matching row is read; a stored value of 1 means purchased, anything else
     * means not purchased.
     */
    private boolean isPurchased(SQLiteDatabase sqLiteDatabase, int serverId) throws NoStoredGroupException {
        String query = "SELECT purchased FROM groups WHERE server_id = ?;";

        Cursor c = sqLiteDatabase.rawQuery(query, new String[]{String.valueOf(serverId)});
        boolean isPurchased;

        if (c.moveToFirst()) {
            isPurchased = c.getInt(0) == 1;
        } else {
            // The cursor is closed before throwing, since the close below is not reached on this
            // path.
            c.close();
            throw new NoStoredGroupException();
        }

        c.close();

        return isPurchased;
    }

    private void trackGroupAbsenceIssue(int serverId, int amount) {
        // Only server ids 1 and 100 send an event, with the group count as its value; any other id
        // sends nothing.
        if (serverId == 1) {
            GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG,
                    Constants.AnalyticEvents.Action.SPECIAL_CASES,
                    "No Naughty pack (server_ID = 1) exist in the DB (issue #498)",
                    amount);
        } else if (serverId == 100) {
            GoogleAnalyticsHelper.trackEvent(Constants.AnalyticEvents.Category.DEBUG,
                    Constants.AnalyticEvents.Action.SPECIAL_CASES,
                    "No Family pack (server_ID = 100) exist in the DB (issue #498)",
                    amount);
        }
    }

    /**
     * Exceptions are logged and swallowed, so one failed migration statement does not stop the
     * ones after it.
     */
    private void executeStatement(SQLiteDatabase sqLiteDatabase, String statement) {
        try {
            Utils.logDebug(TAG, "Executing statement: " + statement);
            sqLiteDatabase.execSQL(statement);
        } catch (Exception e) {
            mLogger.error("Unable to execute statement", e);
        }
    }

    /**
     * If any statement throws, setTransactionSuccessful is skipped and endTransaction rolls back
     * all of them; on success all are committed.
     */
    private void executeStatements(SQLiteDatabase sqLiteDatabase, List<String> listOfQueries) {
        try {
            sqLiteDatabase.beginTransaction();

            for (String nextStatement : listOfQueries) {
                Utils.logDebug(TAG, "Executing statement: " + nextStatement);
                sqLiteDatabase.execSQL(nextStatement);
            }

            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            mLogger.error("Unable to execute statement", e);
        } finally {
            // Runs on both paths, so every beginTransaction is matched by an endTransaction.
            sqLiteDatabase.endTransaction();
        }
    }


    /**
     * It is needed to update old databases by the new table structure.
     *
     * @param cs connection source
     */
    private void createTableAdditionalInfo(ConnectionSource cs) {
        try {
            TableUtils.createTableIfNotExists(cs, EmojiGroupAdditionalInfo.class);
        } catch (SQLException e) {
            mLogger.error("Unable to create database", e);
        }
    }

    /**
     * Returns null if getDao throws, and the next call tries again because the field stays null.
     */
    public Dao<Emoji, Integer> getEmojiDao() {
        if (mEmojiDao == null) {
            try {
                mEmojiDao = getDao(Emoji.class);
            } catch (SQLException e) {
                mLogger.error("", e);
            }
        }
        return mEmojiDao;
    }

    /**
     * Same lazy caching as getEmojiDao, including a null result and a retry on failure.
     */
    public Dao<EmojiGroup, Integer> getGroupDao() {
        if (mGroupDao == null) {
            try {
                mGroupDao = getDao(EmojiGroup.class);
            } catch (SQLException e) {
                mLogger.error("", e);
            }
        }
        return mGroupDao;
    }

    @Override
    public void close() {
        // The parent connection is closed first, then both caches are cleared so stale DAOs are
        // not handed out after a reopen.
        super.close();
        mEmojiDao = null;
        mGroupDao = null;
    }

    /**
     * Thrown by isPurchased when no group row matches, and caught in prepareGroup.
     */
    private static class NoStoredGroupException extends Exception { }

}
