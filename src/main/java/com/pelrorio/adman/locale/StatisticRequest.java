/*
 * Builds a statistics hit from the player's state and issues it as an asynchronous GET. send puts
 * placement, variant, ad and user ids into a map when present, adding platform and SDK version. It
 * joins the map as key=value pairs separated by '&', Base64-encodes and URL-encodes that string,
 * and passes the finished URL to getAsync with the shared callback. parse returns null for every
 * response, so the reply body is never read.
 */
package com.pelrorio.adman.locale;

import android.os.Build;
import android.util.Base64;

import com.pelrorio.adman.AdPlayer;
import com.pelrorio.adman.AdRequest;
import com.pelrorio.adman.UserId;
import com.pelrorio.http.HttpRequest;
import com.pelrorio.http.Listener;
import com.pelrorio.vast.model.InlineAd;

import okhttp3.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StatisticRequest
  extends HttpRequest
{
  /**
   * One callback shared by every request; onSuccess ignores its result.
   */
  protected static final Listener<Void> callback = new Listener()
  {
    @Override
    public final void onSuccess(Object paramAnonymousObject) {}
    
    @Override
    public final void onError(Throwable paramAnonymousThrowable)
    {
      new StringBuilder("fail: ").append(paramAnonymousThrowable.getMessage());
    }
  };
  
  public StatisticRequest() {}
  
  /**
   * Returns null whatever the response holds, matching the Listener<Void> callback.
   */
  @Override
  protected final Object parse(Response response)
  {
    return null;
  }
  
  /**
   * Precondition: getAdRequest and getUserId must return non-null, since their fields are read
   * without checks; path goes into the URL as given, without encoding.
   */
  public final void send(AdPlayer paramAdPlayer, String path)
  {
    StringBuilder localStringBuilder = new StringBuilder();
    HashMap<String, String> localHashMap = new HashMap<>();
    AdRequest localAdRequest = paramAdPlayer.getAdRequest();
    if (localAdRequest.placementId != null) {
      localHashMap.put("site_id", localAdRequest.placementId.toString());
    }
    if (localAdRequest.variantId != null) {
      localHashMap.put("player_id", localAdRequest.variantId.toString());
    }
    // Without a current ad, the first fetched ad is used. With neither, or an ad without an id,
    // ad_id is omitted.
    InlineAd localInlineAd = paramAdPlayer.getCurrentAd();
    if (localInlineAd == null)
    {
      List<InlineAd> localList = paramAdPlayer.getInlineAds();
      if ((localList != null) && (localList.size() > 0)) {
        localInlineAd = localList.get(0);
      }
    }
    if ((localInlineAd != null) && (localInlineAd.id != null)) {
      localHashMap.put("ad_id", localInlineAd.id);
    }
    UserId localUserId = paramAdPlayer.getUserId();
    if (localUserId.advertisingId != null) {
      localHashMap.put("advertising_id", localUserId.advertisingId);
    }
    if (localUserId.androidId != null) {
      localHashMap.put("android_id", localUserId.androidId);
    }
    if (localUserId.deviceId != null) {
      localHashMap.put("device_id", localUserId.deviceId);
    }
    // These three keys are always present, so the joined string is never empty.
    localHashMap.put("platform", "android");
    localHashMap.put("platform.version", Build.VERSION.RELEASE);
    localHashMap.put("sdk.version", paramAdPlayer.getVersion());
    // HashMap iteration order is unspecified, so the order of pairs in the encoded string can
    // differ; for site_id=7 and platform=android it may read "site_id=7&platform=android&" before
    // the last '&' is cut.
    for (Map.Entry<String, String> localEntry : localHashMap.entrySet())
    {
      localStringBuilder.append(localEntry.getKey());
      localStringBuilder.append("=");
      localStringBuilder.append(localEntry.getValue());
      localStringBuilder.append("&");
    }
    // Drops the trailing '&': "platform=android&" becomes "platform=android".
    if (localStringBuilder.length() > 0) {
      localStringBuilder.deleteCharAt(localStringBuilder.length() - 1);
    }
    // Base64.DEFAULT wraps output at 76 characters and appends a newline. The URL encoding below
    // escapes those characters.
    String base64 = Base64.encodeToString(localStringBuilder.toString().getBytes(), Base64.DEFAULT);
    try
    {
      String encoded = URLEncoder.encode(base64, "utf-8");
      // Builds a URL of the form statsUrl + "/live/fetched?v=<encoded>" for a SUCCESS event; the
      // system property adman.server, when set, replaces statsUrl.
      getAsync(System.getProperty("adman.server", paramAdPlayer.getAdRequest().region.statsUrl) + "/live/" + path + "?v=" + encoded, callback);
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException)
    {
      // No request is made; the encoding failure goes to the shared callback's onError.
      callback.onError(localUnsupportedEncodingException);
    }
  }
}
