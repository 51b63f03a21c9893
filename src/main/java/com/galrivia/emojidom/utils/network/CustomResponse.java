/*
 * Carries the outcome of one call made by HttpHelper. It holds a result status string, the HTTP
 * status code, and whichever parsed payload that call fills in: user info, coin unlock data or
 * packs data. Fields a call does not set stay null, or 0 for the status code.
 */
package com.galrivia.emojidom.utils.network;

import com.galrivia.emojidom.models.UnlockCoinsResponse;
import com.galrivia.emojidom.models.structs.PacksDataStruct;
import com.galrivia.emojidom.models.structs.UserInfoStruct;

public class CustomResponse {

  /**
   * Values for mResultStatus. parseBuyForCoinsStatusCode produces RESULT_OK,
   * RESULT_NOT_ENOUGH_COINS or RESULT_FAILED.
   */
  public static final String RESULT_OK = "ok";
  public static final String RESULT_FAILED = "failed";
  public static final String RESULT_ALREADY_OWNED = "already_owned";
  public static final String RESULT_PRICE_CHANGED = "price_changed";
  public static final String RESULT_NOT_ENOUGH_COINS = "not_enough_coins";

  /**
   * Set only by buyForCoins in HttpHelper; unlockCoins, rewardCoins and getPacksData leave it
   * null.
   */
  private String mResultStatus;
  /**
   * Stays 0 when a call returns before any request is sent, for example when the registration
   * check or token lookup fails first.
   */
  private int mStatusCode;

  private UserInfoStruct mUserInfoStruct;
  private UnlockCoinsResponse mUnlockCoinsResponse;
  private PacksDataStruct mPacksDataStruct;


  public String getResultStatus() {
    return mResultStatus;
  }


  public void setResultStatus(String resultStatus) {
    mResultStatus = resultStatus;
  }


  public int getStatusCode() {
    return mStatusCode;
  }


  public void setStatusCode(int statusCode) {
    mStatusCode = statusCode;
  }


  public UserInfoStruct getUserInfoStruct() {
    return mUserInfoStruct;
  }


  public void setUserInfoStruct(UserInfoStruct userInfoStruct) {
    mUserInfoStruct = userInfoStruct;
  }


  public void setUnlockCoinsResponse(UnlockCoinsResponse unlockCoinsResponse) {
    this.mUnlockCoinsResponse = unlockCoinsResponse;
  }


  public UnlockCoinsResponse getUnlockCoinsResponse() {
    return mUnlockCoinsResponse;
  }


  public void setPacksDataStruct(PacksDataStruct packsDataStruct) {
    this.mPacksDataStruct = packsDataStruct;
  }


  public PacksDataStruct getPacksDataStruct() {
    return mPacksDataStruct;
  }
}
