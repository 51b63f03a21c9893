/*
 * Reads and writes emoji rows through ORMLite for favorite handling: one method stores a changed
 * favorite state, the other loads all favorites sorted by a comparator. Each method takes the
 * shared DatabaseHelper from OpenHelperManager and releases it after its query, keeping the
 * helper's reference count balanced. SQL errors are only logged, so callers get no exception and,
 * for queries, an empty or partial list.
 */
package com.galrivia.emojidom.models;

import android.support.annotation.NonNull;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.utils.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class DaoHelper {

    public static final String TAG = DaoHelper.class.getSimpleName();
    private static Logger sLogger = LogUtils.getLogger(TAG);

    DaoHelper() {
    }

    /**
     * OpenHelperManager counts references to the helper, so each call here must be matched by one
     * releaseDbHelper call.
     */
    private DatabaseHelper getDbHelper() {
        return OpenHelperManager.getHelper(MyApplication.getInstance(), DatabaseHelper.class);
    }

    private void releaseDbHelper() {
        OpenHelperManager.releaseHelper();
    }

    /**
     * Writes only the favorite flag and its date for the row with this emoji's id; when it becomes
     * a favorite, the "new" flag is also cleared, while un-favoriting leaves "new" unchanged.
     */
    void updateEmojiFavoriteState(Emoji emoji) {
        Dao<Emoji, Integer> dao = getDbHelper().getEmojiDao();
        UpdateBuilder<Emoji, Integer> updateBuilder = dao.updateBuilder();

        try {
            updateBuilder.updateColumnValue("favorite", emoji.isFavorite());
            updateBuilder.updateColumnValue("become_favorite_date", emoji.getBecomeFavoriteDate());
            if (emoji.isFavorite()) {
                updateBuilder.updateColumnValue("new", false);
            }
            updateBuilder.where().idEq(emoji.getId());
            dao.update(updateBuilder.prepare());

        } catch (SQLException e) {
            logException(e);
        }

        // Runs after the catch too, so the helper is released even when the update fails.
        releaseDbHelper();
    }

    @NonNull
    List<Emoji> getFavoriteEmojis() {
        long time = System.currentTimeMillis();
        List<Emoji> emojis = new ArrayList<>();

        Dao<Emoji, Integer> dao = getDbHelper().getEmojiDao();

        try {
            // Only these columns are loaded, so the other fields of the returned Emoji objects
            // keep their default values.
            QueryBuilder<Emoji, Integer> queryBuilder = dao.queryBuilder()
                    .selectColumns("id")
                    .selectColumns("server_id")
                    .selectColumns("file_path")
                    .selectColumns("category")
                    .selectColumns("become_favorite_date")
                    .selectColumns("name");


            Where<Emoji, Integer> where = queryBuilder.where();
            where.eq("favorite", true);

            emojis.addAll(dao.query(queryBuilder.prepare()));
        } catch (SQLException e) {
            logException(e);
        }

        releaseDbHelper();

        // Sorting happens in memory after the query, because the query sets no ORDER BY.
        Collections.sort(emojis, Emoji.SORT_COMPARATOR_EMOJI_FAVORITE_DATE);
        sLogger.debug("Querying favorite emojis took {} ms", System.currentTimeMillis() - time);

        return emojis;
    }

    private void logException(SQLException e) {
        sLogger.error("", e);
    }
}
