/*
 * Converts between JSON text and the app's model objects. Gson reads server responses and lookup
 * tables and writes request bodies, while org.json parses the library-license list and a
 * name-to-integer map. Every method is static and makes its own Gson per call, so only the logger
 * is shared. Failure handling differs by method: some readers log and return null,
 * parseLibrariesJson returns what it has parsed so far, and the two table parsers and
 * parseGroupLinks let exceptions reach the caller.
 */
package com.galrivia.emojidom.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.galrivia.emojidom.MyApplication;
import com.galrivia.emojidom.models.BuyForCoinsRequest;
import com.galrivia.emojidom.models.Library;
import com.galrivia.emojidom.models.RewardCoinsRequest;
import com.galrivia.emojidom.models.SyncIabPurchaseResponse;
import com.galrivia.emojidom.models.UnlockCoinsResponse;
import com.galrivia.emojidom.models.UserRegistrationRequest;
import com.galrivia.emojidom.models.structs.EmojidomMediaIdToOchatMediaIdStruct;
import com.galrivia.emojidom.models.structs.MediaNamesToIdsStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class JsonHelper {
	/**
	 * Logger obtained through LogUtils and tagged with the simple class name.
	 */
	private static Logger sLogger = LogUtils.getLogger(JsonHelper.class.getSimpleName());
	public static final String TAG = JsonHelper.class.getSimpleName();

	public static final String JSON_LICENSE = "license";
	public static final String JSON_NAME = "lib_name";
	public static final String JSON_LINK = "license_link";
	public static final String JSON_URL = "url";
	public static final String JSON_SEPARATE_VIEW = "is_separate";
	public static final String JSON_FILE = "license_file";
	public static final String ID = "id";

	public static final String FILE_PATH = "json_data/";


	/**
	 * Converts response to {@link SyncIabPurchaseResponse} model
	 */
	@Nullable
	public static SyncIabPurchaseResponse convertToSyncIabPurchaseResponse(String responseBody) {
		if (responseBody == null) {
			return null;
		}
		SyncIabPurchaseResponse response = null;
		try {
			final Gson gson = new Gson();
			// Malformed JSON is logged with the body and leaves response null, so callers see the
			// same result as for null input.
			response = gson.fromJson(responseBody, SyncIabPurchaseResponse.class);
		}catch (JsonSyntaxException e) {
			sLogger.warn("convertToSyncIabPurchaseResponse: failed to parse sync IAB purhase " +
					"response " + responseBody, e);
		}

		return response;
	}


	@Nullable
	public static UserInfoStruct convertToUserInfoStruct(String responseBody) {
		if (responseBody == null) {
			return null;
		}
		UserInfoStruct userInfo = null;
		final Gson gson = new Gson();
		try {
			userInfo = gson.fromJson(responseBody, UserInfoStruct.class);
		} catch (JsonSyntaxException e) {
			sLogger.warn("convertToUserInfoStruct: failed to parse user info strust Json " + responseBody, e);
		}

		// Fields missing from the JSON keep their default, so null arrays are replaced with empty
		// ones and callers can iterate packs and images without null checks.
		if (userInfo != null) {
			if (userInfo.packs == null) {
				userInfo.packs = new int[0];
			}
			if (userInfo.images == null) {
				userInfo.images = new int[0];
			}
		}

		return userInfo;
	}
	@Nullable
	public static String prepareUserRegistrationJson(String googleAuthToken) {
		final UserRegistrationRequest userRegsitration = new UserRegistrationRequest(googleAuthToken);
		final Gson gson = new Gson();
		// Gson serializes the request object's fields, so the JSON keys follow
		// UserRegistrationRequest.
		return gson.toJson(userRegsitration);
	}

	@NonNull
	public static List<Library> parseLibrariesJson(final String json) {
		List<Library> libraries = new ArrayList<>();

		// Null or empty input gives an empty list, never null.
		if (json == null || StringUtils.isEmpty(json)) {
			return libraries;
		}

		try {
			JSONArray jArray = new JSONArray(json);
			final int size = jArray.length();
			// Libraries are added in the same order as the array entries.
			for (int i = 0; i < size; i++) {
				libraries.add(parseLibraryJsonObject(jArray.optJSONObject(i)));
			}
		} catch (JSONException e) {
			sLogger.debug("Failed to parse library json: {} - {}", e.getMessage(), json);
		}

		return libraries;
	}


	public static String prepareJsonForBuyingPackForCoins(int packId, int cost) {
		final Gson gson = new Gson();
		BuyForCoinsRequest.Pack packRequest = new BuyForCoinsRequest.Pack(packId, cost);
		final String json = gson.toJson(packRequest);
		return json;
	}

	public static String prepareJsonForBuyingMediaForCoins(int[] mediaIds, int cost) {
		final Gson gson = new Gson();
		BuyForCoinsRequest.Media mediaRequest = new BuyForCoinsRequest.Media(mediaIds, cost);
		final String json = gson.toJson(mediaRequest);
		return json;
	}

	public static String prepareJsonForCoinsReward(int quantity, String token) {
		final Gson gson = new Gson();
		RewardCoinsRequest rewardRequest = new RewardCoinsRequest(quantity, token);
		final String json = gson.toJson(rewardRequest);
		return json;
	}

    @Nullable
    public static MediaNamesToIdsStruct[] parseMediaNamesToMediaIdsMap(String json) {
        if (json == null || StringUtils.isEmpty(json)) {
            return null;
        }
        final long start = System.currentTimeMillis();

        // The anonymous TypeToken subclass carries the array element type that Gson needs to build
        // MediaNamesToIdsStruct[].
        Type type = new TypeToken<MediaNamesToIdsStruct[]>() {
        }.getType();

		// JsonSyntaxException is not caught here and reaches the caller.
		MediaNamesToIdsStruct[] mediaNamesToIdsStructs = (new Gson().fromJson(json, type));
        sLogger.debug("parseMediaNamesToMediaIdsMap: took {} ms", System.currentTimeMillis() - start);

        return mediaNamesToIdsStructs;
    }

	@Nullable
	public static EmojidomMediaIdToOchatMediaIdStruct[] parseEmojidomMediaIdsToOchatMediaIdsMap(
			String json) {
		// StringUtils.isEmpty covers both null and "".
		if (StringUtils.isEmpty(json)) {
			return null;
		}
		final long start = System.currentTimeMillis();
		Type type = new TypeToken<EmojidomMediaIdToOchatMediaIdStruct[]>() {
		}.getType();

		EmojidomMediaIdToOchatMediaIdStruct[] emojidomMediaIdToOchatMediaIdStructs = new Gson().fromJson(json, type);
		sLogger.debug("parseEmojidomMediaIdsToOchatMediaIdsMap: took {} ms",
				System.currentTimeMillis() - start);

		return emojidomMediaIdToOchatMediaIdStructs;
	}



	public static String readJsonFromAsset(String fileName) throws IOException {
		// Builds a new AssetsHelper on the application instance for each call, so the application
		// must already exist.
		return new AssetsHelper(MyApplication.getInstance()).readJsonFromAsset(fileName);
	}

	@NonNull
	public static Map<String, Integer> parseGroupLinks(String json) throws JSONException {
		Map<String, Integer> groupLinks = new HashMap<>();
		// Malformed text throws JSONException to the caller, and getInt throws if a value cannot
		// be read as an int. For example, {"a":3,"b":5} gives a→3 and b→5, with HashMap iteration
		// order unrelated to the JSON.
		JSONObject jObject = new JSONObject(json);
		Iterator<String> names = jObject.keys();
		while (names.hasNext()) {
			String name = names.next();
			groupLinks.put(name, jObject.getInt(name));
		}
		return groupLinks;
	}

	@NonNull
	private static Library parseLibraryJsonObject(JSONObject jObject) {
		Library library = new Library();

		library.setName(jObject.optString(JsonHelper.JSON_NAME));
		library.setUrl(jObject.optString(JsonHelper.JSON_URL));

		// optBoolean defaults to false, so an entry without the flag takes the else branch.
		// optString returns "" for missing keys, so no setter receives null.
		library.setShowSeparateWindow(jObject.optBoolean(JsonHelper.JSON_SEPARATE_VIEW));
		// Both branches set the license text. A separate window reads license_file, and otherwise
		// license_link becomes the additional URL.
		if (library.isShowSeparateWindow()) {
			library.setLicenseFile(jObject.optString(JsonHelper.JSON_FILE));
			library.setLicenseText(jObject.optString(JsonHelper.JSON_LICENSE));
		} else {
			library.setAdditionalUrl(jObject.optString(JsonHelper.JSON_LINK));
			library.setLicenseText(jObject.optString(JsonHelper.JSON_LICENSE));
		}

		return library;
	}

	@Nullable
	public static UnlockCoinsResponse convertToUnlockCoinsResponse(String responseBody) {
		// Null or empty bodies skip parsing and return null.
		if (StringUtils.isNotEmpty(responseBody)) {
			try {
				final Gson gson = new Gson();
				UnlockCoinsResponse result = gson.fromJson(responseBody, UnlockCoinsResponse.class);
				return result;
			} catch (JsonSyntaxException e) {
				// A parse failure is logged at debug without the exception and falls through to
				// null.
				sLogger.debug("Failed to convert {} to UnlockCoinsResponse", responseBody);
			}
		}
		return null;
	}

	@NonNull
	public static String convertToJson(Object obj) {
        // Null input yields "" rather than Gson's "null" text.
        if (obj == null) {
            return "";
        }
		final Gson gson = new Gson();
        try {
            return gson.toJson(obj);
        } catch (Exception e) {
            sLogger.warn("Failed to convert {} to Json, {}", obj, e.getMessage());
            return "";
        }
    }
}
