/*
 * Builds and sends the app's server requests: user registration, user info, coin purchases, in-app
 * purchase sync, coin rewards and unlocks, packs data and HD sticker archives. Each response
 * becomes a model or a CustomResponse. Most calls check registration and read the access token
 * from Utils, then assemble headers with RequestProperties. They pass URL, headers, expected
 * status codes and body to HttpHelperBase and get back a ServerResponseDecoderWrapper whose status
 * code picks the branch. Expected codes are parsed by JsonHelper or unzipped by FileHelper, while
 * 401 clears the stored token through Utils. Most methods catch NoFreeInternalMemoryException and
 * return null or an empty CustomResponse; buyPack, buyEmojis and loadHdStickers(String) let it
 * reach the caller.
 */
package com.galrivia.emojidom.utils.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.galrivia.emojidom.consts.Constants;
import com.galrivia.emojidom.models.Emoji;
import com.galrivia.emojidom.models.EmojiGroup;
import com.galrivia.emojidom.models.SyncIabPurchaseRequest;
import com.galrivia.emojidom.models.SyncIabPurchaseResponse;
import com.galrivia.emojidom.models.UserRegistrationResponse;
import com.galrivia.emojidom.models.structs.UserInfoStruct;
import com.galrivia.emojidom.utils.FabricAnalyticsHelper;
import com.galrivia.emojidom.utils.FileHelper;
import com.galrivia.emojidom.utils.FileHelper.NoFreeInternalMemoryException;
import com.galrivia.emojidom.utils.JsonHelper;
import com.galrivia.emojidom.utils.LogUtils;
import com.galrivia.emojidom.utils.PacksJsonConverter;
import com.galrivia.emojidom.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class HttpHelper {

  public static final String TAG = HttpHelper.class.getSimpleName();
  private static Logger sLogger = LogUtils.getLogger(TAG);
  /**
   * Prefix only for the HD sticker URLs; account endpoints such as URL_BUY are appended to
   * Constants.ACCOUNTS_URL instead.
   */
  public static final String URL_BASE_SECURE = "https://content.example/api";
  private static final String URL_BUY = "/emojidom/content/buy";
  public static final String URL_BUY_IAB = "/emojidom/iap";
  /**
   * The %s placeholder takes the language passed to getUrlForPacksDataRequest.
   */
  public static final String URL_PACKS_DATA = Constants.PACKS_DATA_HOST + "/packs-bucket/data/packs-v1/data-%s.json.gz";
  public static final String URL_PACKS_DATA_TEST = "https://storage.googleapis.com/packs-bucket/data/packs-v1-testing/data-%s.json.gz";
  /**
   * Used for FREE groups: %1$s is the group type name and %2$s the group name.
   */
  public static final String URL_LOAD_FREE_PACK_HD = "/packs/hd/%1$s/%2$s.zip";
  public static final String URL_LOAD_PREMIUM_PACK_HD = "/packs/hd/%1$s.zip";
  /**
   * %1$s is the group server ID and %2$s a plus-joined list of emoji server IDs built by
   * prepareUrlForHdStickers.
   */
  public static final String URL_LOAD_PREMIUM_EMOJIS_HD = "/packs/hd/%1$s.zip?ids=%2$s";
  public static final String URL_REGISTER_USER = "/emojidom/users";
  public static final String URL_REWARD_COINS = "/emojidom/reward";
  public static final String URL_UNLOCK_COINS = "/emojidom/coins/unlock";
  public static final String URL_USER_INFO = "/emojidom/users/info";
  public static final String USER_AGENT_HEADER_NAME = "User-Agent";
  public static final String USER_AGENT_HEADER_VALUE = "emojidom v6.3";

  /**
   * Media types written into Accept and Content-Type headers; the last constant puts two types in
   * one header value.
   */
  public enum CustomContentType {

    APPLICATION_JSON("application/json"),
    APPLICATION_ZIP("application/zip"),
    IMAGE_PNG("image/png"),
    APPLICATION_ZIP_AND_IMAGE_PNG("application/zip, image/png");

    public final String type;


    CustomContentType(String type) {
      this.type = type;
    }
  }

  /**
   * Fluent collector of header name/value pairs handed to HttpHelperBase. Each setter returns this
   * so calls can chain, and setting a header twice keeps the later value because the map replaces
   * it.
   */
  public static class RequestProperties {

    Map<String, String> requestProperties = new HashMap<>();


    public RequestProperties setAcceptHeader(CustomContentType customContentType) {
      requestProperties.put("Accept", customContentType.type);
      return this;
    }


    /**
     * A null or empty tag adds no If-None-Match header, so the request stays unconditional.
     */
    public RequestProperties setIfNonMatchHeader(String eTagString) {
      if (StringUtils.isNotEmpty(eTagString)) {
        requestProperties.put("If-None-Match", eTagString);
      }
      return this;
    }


    /**
     * Adds the header without an emptiness check; every caller in this class verifies the token
     * before building headers.
     */
    public RequestProperties setAuthorizationHeader(String accessToken) {
      requestProperties.put("Authorization", "Bearer " + accessToken);
      return this;
    }


    public RequestProperties setGcmRegistrationHeader(String registrationId) {
      if (StringUtils.isNotEmpty(registrationId)) {
        requestProperties.put("GCM-Registration", registrationId);
      }
      return this;
    }


    public RequestProperties setContentTypeHeader(CustomContentType customContentType) {
      requestProperties.put("Content-Type", customContentType.type);
      return this;
    }


    public RequestProperties setPreferRespondAsync() {
      requestProperties.put("Prefer", "respond-async");
      return this;
    }


    public RequestProperties setUseLzma() {
      requestProperties.put("Cookie", "user=lzma");
      return this;
    }


    /**
     * Returns the backing map itself, so later setter calls are visible through it.
     */
    public Map<String, String> getProperties() {
      return requestProperties;
    }
  }

  /**
   * Returns null when the token is null or empty, or when storage runs out. Status 200 and 201
   * both count as success, and only 201 marks the user as new and sends the analytics event. On
   * 401 the token is cleared. If retryIfNotAuthorised is true, one more attempt uses whatever
   * Utils.getAccessToken() now returns, with false passed so the recursion stops after that single
   * retry.
   */
  @Nullable
  public static UserRegistrationResponse registerUser(@Nullable final String accessToken,
      @Nullable final String gcmId, boolean retryIfNotAuthorised) {

    sLogger.debug("registerUser(), retryIfNotAuthorised = " + retryIfNotAuthorised);

    if (StringUtils.isEmpty(accessToken)) {
      sLogger.debug("registerUser: access token is null");
      return null;
    }

    final String jsonBody = JsonHelper.prepareUserRegistrationJson(gcmId);

    final RequestProperties requestProperties = new RequestProperties()
        .setContentTypeHeader(CustomContentType.APPLICATION_JSON)
        .setAuthorizationHeader(accessToken);

    // The same list is passed to HttpHelperBase and later checked with contains to decide success.
    final List<Integer> expectedStatusCodes = Arrays.asList(201, 200);

    ServerResponseDecoderWrapper serverResp;
    try {
      serverResp = HttpHelperBase
          .performPostRequest(Constants.ACCOUNTS_URL + HttpHelper.URL_REGISTER_USER,
              requestProperties, expectedStatusCodes, jsonBody);

    } catch (NoFreeInternalMemoryException e) {
      sLogger.warn("", e);
      return null;
    }

    UserRegistrationResponse response = new UserRegistrationResponse();
    final int statusCode = serverResp.getStatusCode();

    if (expectedStatusCodes.contains(statusCode)) {

      response.setSuccess(true);
      response.setUserInfoStruct(
          JsonHelper.convertToUserInfoStruct(serverResp.getResponseBodyString()));

      // 201 is the only status that marks the user as newly created; 200 means the account already
      // existed.
      if (201 == statusCode) {

        response.setUserNew(true);

        // send new user registration info to Fabric
        FabricAnalyticsHelper.sendNewUserInfoFabricEvent();

        sLogger.debug("" + "The user was " + "created on the server");

      } else {
        sLogger.debug("The user was " + "created on the server earlier");
      }

    } else if (HttpsURLConnection.HTTP_UNAUTHORIZED == statusCode) {

      // The token is cleared before the retry, so the retry reads whatever Utils now holds rather
      // than the rejected value.
      Utils.clearAccessToken(accessToken);

      if (retryIfNotAuthorised) {

        sLogger.debug("NotAuthorised status was return, " + "retry registration");

        // The retry's response replaces the first one entirely, including its success flag.
        response = registerUser(Utils.getAccessToken(), gcmId, false);

      }
    }

    return response;
  }

  /**
   * Returns null when registration is missing, there is no token, storage is full, or the status
   * is anything but 200; a 401 also clears the token.
   */
  @Nullable
  public static UserInfoStruct getUserInfo() {

    if (!Utils.checkUserRegistration()) {
      return null;
    }

    String accessToken = Utils.getAccessToken();
    if (accessToken == null) {
      return null;
    }

    UserInfoStruct response = null;

    final RequestProperties requestProperties = new RequestProperties()
        .setAuthorizationHeader(accessToken);

    final List<Integer> expectedStatusCodes = Arrays.asList(HttpsURLConnection.HTTP_OK);

    ServerResponseDecoderWrapper serverResp;
    try {
      serverResp = HttpHelperBase
          .performGetRequest(Constants.ACCOUNTS_URL + HttpHelper.URL_USER_INFO,
              requestProperties, expectedStatusCodes, null);
    } catch (NoFreeInternalMemoryException e) {
      sLogger.warn("", e);
      return null;
    }

    final int statusCode = serverResp.getStatusCode();

    if (HttpsURLConnection.HTTP_OK == statusCode) {

      response = JsonHelper.convertToUserInfoStruct(serverResp.getResponseBodyString());

    } else if (HttpsURLConnection.HTTP_UNAUTHORIZED == statusCode) {

      Utils.clearAccessToken(accessToken);

    }

    return response;
  }

  /**
   * Encodes the pack ID and expected price with JsonHelper and shares the request path with
   * buyEmojis through buyForCoins.
   */
  public static CustomResponse buyPack(final int packServerId, final int expectedPrice)
      throws NoFreeInternalMemoryException {

    sLogger.debug("buyPack() called");

    final String json = JsonHelper.prepareJsonForBuyingPackForCoins(packServerId, expectedPrice);

    return buyForCoins(json);
  }

  public static CustomResponse buyEmojis(final int[] emojiServerIds, final int expectedPrice)
      throws NoFreeInternalMemoryException {

    sLogger.debug("buyEmojis() called");

    final String json = JsonHelper.prepareJsonForBuyingMediaForCoins(emojiServerIds, expectedPrice);

    return buyForCoins(json);
  }

  /**
   * Returns null for a failed registration check, a missing token, a null purchase, a storage
   * error or any non-200 status. Otherwise it returns the server's parsed answer to the PUT of the
   * purchase's signature and original JSON.
   */
  @Nullable
  public static SyncIabPurchaseResponse syncIabPurchase(Purchase purchase) {

    sLogger.debug("Send IAP purchases info to the server");

    if (!Utils.checkUserRegistration()) {
      return null;
    }

    String accessToken = Utils.getAccessToken();
    if (accessToken == null) {
      return null;
    }

    SyncIabPurchaseResponse response = null;

    // Checked after the token lookup, so a null purchase with no token returns at the earlier
    // check.
    if (purchase == null) {
      return null;
    }

    String requestData = JsonHelper
        .convertToJson(new SyncIabPurchaseRequest(purchase.getSignature(), purchase.getOriginalJson()));

    final RequestProperties requestProperties = new RequestProperties()
        .setAcceptHeader(CustomContentType.APPLICATION_JSON).setAuthorizationHeader(accessToken)
        .setContentTypeHeader(CustomContentType.APPLICATION_JSON);

    List<Integer> expectedStatusCodes = new ArrayList<>();
    expectedStatusCodes.add(HttpsURLConnection.HTTP_OK);

    ServerResponseDecoderWrapper serverResp;
    try {
      serverResp = HttpHelperBase
          .performPutRequest(Constants.ACCOUNTS_URL + HttpHelper.URL_BUY_IAB, requestProperties,
              expectedStatusCodes, requestData);
    } catch (NoFreeInternalMemoryException e) {
      sLogger.warn("", e);
      return null;
    }

    final int statusCode = serverResp.getStatusCode();

    if (HttpsURLConnection.HTTP_OK == statusCode) {

      response = JsonHelper.convertToSyncIabPurchaseResponse(serverResp.getResponseBodyString());

    } else if (HttpsURLConnection.HTTP_UNAUTHORIZED == statusCode) {

      Utils.clearAccessToken(accessToken);

    }

    return response;
  }

  /**
   * PUTs the prepared JSON to the buy endpoint. NoFreeInternalMemoryException from HttpHelperBase
   * is not caught here and propagates through buyPack and buyEmojis.
   */
  private static CustomResponse buyForCoins(final String json)
      throws NoFreeInternalMemoryException {

    sLogger.debug("buyForCoins() called with: " + "body = [" + json + "]");

    CustomResponse customResponse = new CustomResponse();

    // Early failures return RESULT_FAILED with status code 0, so callers can tell them from server
    // answers.
    if (!Utils.checkUserRegistration()) {
      customResponse.setResultStatus(CustomResponse.RESULT_FAILED);
      return customResponse;
    }

    String accessToken = Utils.getAccessToken();
    if (accessToken == null) {
      customResponse.setResultStatus(CustomResponse.RESULT_FAILED);
      return customResponse;
    }

    final RequestProperties requestProperties = new RequestProperties()
        .setAcceptHeader(CustomContentType.APPLICATION_JSON).setAuthorizationHeader(accessToken)
        .setContentTypeHeader(CustomContentType.APPLICATION_JSON);

    // 412 counts as an expected answer, so its body is still parsed as user info and mapped to
    // RESULT_NOT_ENOUGH_COINS.
    final List<Integer> expectedStatusCodes = Arrays
        .asList(HttpsURLConnection.HTTP_OK, HttpsURLConnection.HTTP_PRECON_FAILED);

    ServerResponseDecoderWrapper serverResp = HttpHelperBase
        .performPutRequest(Constants.ACCOUNTS_URL + URL_BUY, requestProperties,
            expectedStatusCodes, json);

    final int statusCode = serverResp.getStatusCode();
    // Recorded before branching. For example, a 500 answer yields status 500, a null result status
    // and no user info, and a 401 additionally clears the token.
    customResponse.setStatusCode(statusCode);

    if (expectedStatusCodes.contains(statusCode)) {

      customResponse.setUserInfoStruct(
          JsonHelper.convertToUserInfoStruct(serverResp.getResponseBodyString()));

      customResponse.setResultStatus(parseBuyForCoinsStatusCode(statusCode));

    } else if (HttpsURLConnection.HTTP_UNAUTHORIZED == statusCode) {

      Utils.clearAccessToken(accessToken);

    }

    return customResponse;
  }

  /**
   * Never returns null: on early exit or a storage error the CustomResponse has status 0 and no
   * payload. The PUT has no body and carries only the token and Accept header.
   */
  @NonNull
  public static CustomResponse unlockCoins() {

    sLogger.debug("Try to unlock coins");

    CustomResponse customResponse = new CustomResponse();

    if (!Utils.checkUserRegistration()) {
      return customResponse;
    }

    final String accessToken = Utils.getAccessToken();
    if (accessToken == null) {
      return customResponse;
    }

    final RequestProperties requestProperties = new RequestProperties()
        .setAuthorizationHeader(accessToken).setAcceptHeader(CustomContentType.APPLICATION_JSON);

    final List<Integer> expectedStatusCodes = Arrays.asList(HttpsURLConnection.HTTP_OK);

    ServerResponseDecoderWrapper serverResp;
    try {
      serverResp = HttpHelperBase
          .performPutRequest(Constants.ACCOUNTS_URL + HttpHelper.URL_UNLOCK_COINS,
              requestProperties, expectedStatusCodes, null);

    } catch (NoFreeInternalMemoryException e) {
      sLogger.warn("", e);
      return customResponse;
    }

    final int statusCode = serverResp.getStatusCode();
    customResponse.setStatusCode(statusCode);

    if (HttpsURLConnection.HTTP_OK == statusCode) {

      // Same parser as rewardCoins, so both endpoints fill the same UnlockCoinsResponse field.
      customResponse.setUnlockCoinsResponse(
          JsonHelper.convertToUnlockCoinsResponse(serverResp.getResponseBodyString()));

    } else if (HttpsURLConnection.HTTP_UNAUTHORIZED == statusCode) {

      Utils.clearAccessToken(accessToken);

    }

    return customResponse;
  }

  /**
   * Public entry that allows one retry.
   */
  public static CustomResponse rewardCoins(final int coins, final String rewardType) {
    return rewardCoins(coins, rewardType, true);
  }


  /**
   * If request fails, do one retry.
   */
  private static CustomResponse rewardCoins(final int coins, final String rewardType,
      boolean retryIfFailed) {

    sLogger.debug("rewardCoins() called with: coins = [" + coins + "], rewardType = [" + rewardType
        + "], retryIfFailed = [" + retryIfFailed + "]");

    CustomResponse customResponse = new CustomResponse();

    if (!Utils.checkUserRegistration()) {
      return customResponse;
    }

    final String accessToken = Utils.getAccessToken();
    if (accessToken == null) {
      return customResponse;
    }

    final RequestProperties requestProperties = new RequestProperties()
        .setAuthorizationHeader(accessToken).setAcceptHeader(CustomContentType.APPLICATION_JSON);

    final List<Integer> expectedStatusCodes = Arrays.asList(HttpsURLConnection.HTTP_OK);

    ServerResponseDecoderWrapper serverResp;

    final String rewardedMediaJson = JsonHelper.prepareJsonForCoinsReward(coins, rewardType);

    sLogger.debug("Rewarded data is: " + rewardedMediaJson);

    try {
      serverResp = HttpHelperBase
          .performPutRequest(Constants.ACCOUNTS_URL + HttpHelper.URL_REWARD_COINS,
              requestProperties, expectedStatusCodes, rewardedMediaJson);
    } catch (NoFreeInternalMemoryException e) {
      sLogger.warn("", e);
      return customResponse;
    }

    final int statusCode = serverResp.getStatusCode();
    customResponse.setStatusCode(statusCode);

    if (HttpsURLConnection.HTTP_OK == statusCode) {

      customResponse.setUnlockCoinsResponse(
          JsonHelper.convertToUnlockCoinsResponse(serverResp.getResponseBodyString()));

    } else if (HttpsURLConnection.HTTP_UNAUTHORIZED == statusCode) {

      Utils.clearAccessToken(accessToken);

    }

    // Any non-200 result, including a 401 that just cleared the token, triggers exactly one more
    // call with retryIfFailed false, and the retry's response replaces this one. For example, a
    // first 500 followed by a 200 returns status 200 with the parsed payload. Early returns above
    // never reach this retry.
    if (HttpsURLConnection.HTTP_OK != statusCode && retryIfFailed) {

      sLogger.debug("Request failed, let's retry");

      customResponse = rewardCoins(coins, rewardType, false);
    }

    return customResponse;
  }

  /**
   * Unauthenticated GET: no registration check and no Authorization header, only an Accept header
   * for a zip. Storage errors return a CustomResponse with status 0.
   */
  public static CustomResponse getPacksData(final String language) {

    sLogger.debug("getPacksData() called with: language = [" + language + "]");

    final CustomResponse customResponse = new CustomResponse();

    final String url = getUrlForPacksDataRequest(language);

    final List<Integer> expectedStatusCodes = Arrays.asList(HttpsURLConnection.HTTP_OK);

    ServerResponseDecoderWrapper serverResp;

    try {
      final RequestProperties requestProperties = new RequestProperties()
          .setAcceptHeader(CustomContentType.APPLICATION_ZIP);

      serverResp = HttpHelperBase
          .performGetRequest(url, requestProperties, expectedStatusCodes, null);

    } catch (NoFreeInternalMemoryException e) {
      sLogger.warn("", e);
      return customResponse;
    }

    final int statusCode = serverResp.getStatusCode();
    customResponse.setStatusCode(statusCode);

    if (HttpsURLConnection.HTTP_OK == statusCode) {

      // The body string from the wrapper goes straight to PacksJsonConverter; any parse result,
      // including null, is stored as returned.
      final String unZipped = serverResp.getResponseBodyString();
      customResponse.setPacksDataStruct(new PacksJsonConverter().jsonToPacksDataStruct(unZipped));

    } else {

      // Non-200 answers leave the packs data null; the body is only logged when the wrapper has
      // one.
      final String errorMessage = serverResp.getResponseBodyString();
      if (errorMessage != null) {

        sLogger.debug(errorMessage);

      }

    }

    return customResponse;
  }

  /**
   * For language "en" the path ends in "data-en.json.gz"; Locale.US keeps formatting independent
   * of the device locale.
   */
  private static String getUrlForPacksDataRequest(final String language) {

    return String.format(Locale.US, URL_PACKS_DATA, language);
  }

  /**
   * Downloads the whole group's archive; a storage error is logged and null is returned.
   */
  public static Map<String, String> loadHdStickers(EmojiGroup emojiGroup) {

    final String urlForHdStickersList = prepareUrlForHdStickers(emojiGroup);
    Map<String, String> loadedStickers = null;

    try {
      loadedStickers = loadHdStickers(urlForHdStickersList);

    } catch (NoFreeInternalMemoryException e) {
      sLogger.error("NoFreeInternalMemoryException: ", e);
    }

    return loadedStickers;
  }

  /**
   * Downloads only the listed emojis of a premium group. Server IDs of 1 or less return null
   * before any request.
   */
  public static Map<String, String> loadHdStickers(EmojiGroup premiumEmojiGroup,
      List<Emoji> emojisForLoad) {

    final int groupServerId = premiumEmojiGroup.getServerId();

    if (groupServerId <= 1) {
      sLogger.warn("Must be premium group which exists on the server and has ID!");
      return null;
    }

    // A mismatch is only logged; the request still includes every listed emoji under the given
    // group ID.
    for (Emoji emoji : emojisForLoad) {
      if (groupServerId != emoji.getGroup().getServerId()) {
        sLogger.warn("Emojis must belong to one group!");
        sLogger.warn("Emoji {} not a part of group which server ID is {}", emoji.getName(),
            groupServerId);
      }
    }

    final String urlForHdStickers = prepareUrlForHdStickers(groupServerId, emojisForLoad);

    Map<String, String> loadedStickers = null;

    try {
      loadedStickers = loadHdStickers(urlForHdStickers);

    } catch (NoFreeInternalMemoryException e) {
      sLogger.error("NoFreeInternalMemoryException: ", e);
    }

    return loadedStickers;
  }

  /**
   * Returns null on a failed registration check, a missing token or a non-200 status, with 401
   * also clearing the token. On 200 the downloaded file at the wrapper's path is unzipped by
   * FileHelper into "/images_hd", and its result map is returned.
   */
  @Nullable
  public static Map<String, String> loadHdStickers(String url)
      throws NoFreeInternalMemoryException {

    if (!Utils.checkUserRegistration()) {
      return null;
    }

    final String accessToken = Utils.getAccessToken();
    if (accessToken == null) {
      return null;
    }

    Map<String, String> loadedStickers = null;

    final RequestProperties requestProperties = new RequestProperties()
        .setAcceptHeader(CustomContentType.APPLICATION_ZIP).setAuthorizationHeader(accessToken);

    final List<Integer> expectedStatusCodes = Arrays.asList(HttpsURLConnection.HTTP_OK);

    ServerResponseDecoderWrapper serverResp = HttpHelperBase
        .performGetRequest(url, requestProperties, expectedStatusCodes, null);

    final int statusCode = serverResp.getStatusCode();

    if (expectedStatusCodes.contains(statusCode)) {

      loadedStickers = FileHelper
          .unzip(serverResp.getPathToFile(), "/images_hd");

      // Runs only after a successful unzip call, so the downloaded archive is not left on storage;
      // on other statuses no file is deleted here.
      FileHelper.deleteFile(serverResp.getPathToFile());

    } else if (HttpsURLConnection.HTTP_UNAUTHORIZED == statusCode) {

      Utils.clearAccessToken(accessToken);

    }

    return loadedStickers;
  }

  /**
   * For FREE with type name "t" and name "n" the result is the base plus "/packs/hd/t/n.zip". For
   * PREMIUM with server ID 42 it is the base plus "/packs/hd/42.zip". Any other category returns
   * the bare base URL.
   */
  private static String prepareUrlForHdStickers(EmojiGroup emojiGroup) {

    String url = URL_BASE_SECURE;
    if (Constants.SmileysCategory.FREE == emojiGroup.getCategory()) {

      url += URL_LOAD_FREE_PACK_HD;

      url = String.format(Locale.US, url, emojiGroup.getType().typeName, emojiGroup.getName());

    } else if (Constants.SmileysCategory.PREMIUM == emojiGroup.getCategory()) {

      url += URL_LOAD_PREMIUM_PACK_HD;

      url = String.format(Locale.US, url, emojiGroup.getServerId());
    }

    return url;
  }

  /**
   * A null list yields an empty string. For group 42 with emoji IDs 5 and 7 the builder holds
   * "5+7+", the trailing plus is stripped, and the URL ends in "/packs/hd/42.zip?ids=5+7". An
   * empty list gives an empty ids value.
   */
  private static String prepareUrlForHdStickers(int groupServerId, List<Emoji> stickers) {

    String url = "";
    if (stickers == null) {
      return url;
    }

    StringBuilder builder = new StringBuilder();
    for (Emoji emoji : stickers) {
      builder.append(emoji.getServerID()).append("+");
    }

    String stickerIdsString = builder.toString();
    stickerIdsString = stickerIdsString.replaceAll("\\+$", "");
    url = URL_BASE_SECURE + URL_LOAD_PREMIUM_EMOJIS_HD;
    url = String.format(Locale.US, url, groupServerId, stickerIdsString);

    return url;
  }

  /**
   * Maps 200 to RESULT_OK, 412 to RESULT_NOT_ENOUGH_COINS and any other code to RESULT_FAILED.
   */
  private static String parseBuyForCoinsStatusCode(int statusCode) {

    String result;

    switch (statusCode) {

      case HttpsURLConnection.HTTP_OK:
        result = CustomResponse.RESULT_OK;
        break;

      case HttpsURLConnection.HTTP_PRECON_FAILED:
        result = CustomResponse.RESULT_NOT_ENOUGH_COINS;
        break;

      default:
        result = CustomResponse.RESULT_FAILED;
    }

    return result;
  }
}
