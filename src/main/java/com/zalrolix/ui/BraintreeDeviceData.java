/*
 * Collects payment device data through the Braintree SDK and keeps the returned string as a
 * correlation id for callers to read. requestDeviceDataAtLaunch fetches a client token once until
 * cleared, builds a BraintreeFragment from it and starts collection. The response callback stores
 * the id and sets dataReturned. waitDeviceData lets a caller defer its flow, without blocking the
 * thread, until the data arrives or ten seconds pass. All state is static and shared, and
 * clearBrainTreeCorrelationId resets it so a new request can run.
 */
package com.zalrolix.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.repository.AccountRepository;

import org.json.JSONObject;

public class BraintreeDeviceData {
  /**
   * False until setEnableCollectDeviceData turns it on. While false, collection is skipped,
   * waiting completes at once and the id reads as "collect_data_off".
   */
  private static boolean deviceDataEnabled ;

  public interface DeviceDataCallback{
    void onComplete();
  }

  /**
   * Set before the token request starts, so repeated launch calls do not issue another request;
   * only clearBrainTreeCorrelationId resets it.
   */
  private static boolean requested;
  private static String correlationId;
  /**
   * Volatile so a write from the collection callback is visible to the polling runnable on the
   * main thread, whichever thread the callback runs on.
   */
  private static volatile boolean dataReturned;

  public static void getDeviceDataCustom(BraintreeFragment fragment) {
    if (null == fragment || !deviceDataEnabled) {
      return;
    }
      // Reset before each collection so waitDeviceData waits for this response rather than an
      // earlier one.
      dataReturned = false;
      DataCollector.collectDeviceData(
          fragment,
          "YOUR_MERCHANT_ID",
          new BraintreeResponseListener<String>() {
              @Override
              public void onResponse(String deviceData) {
                handleDeviceData(deviceData);
              }

              public void handleDeviceData(String deviceData){
                dataReturned = true;
                Logger.i("BrainTreeDeviceDataUtil","dataHasReturn ");
                setBrainTreeCorrelationId(deviceData);
              }
            });
  }
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static void requestDeviceDataAtLaunch(AppCompatActivity activity){
        if (null == activity) {
            // With no activity given, it falls back to the last activity the base class tracks.
            activity = BaseActivity.getLastPossibleActivity();
        }
    // When it returns here, requested stays false, so a later call can still try.
    if (null == activity || requested || !AccountRepository.getInstance().hasLogin()) {
      return;
    }
      requested = true;
    final AppCompatActivity appActivity = activity;
      RetrofitHelper.request(
              RetrofitHelper.getService(FPApiStores.class).getBtToken(),
              new ApiCallback() {
                @Override
                public void onSuccess(Object o) {
                  handleToken((JSONObject) o);
                }

                public void handleToken(JSONObject data){
                   String token = null;
                  if(null != data){
                    token = data.optString("token");
                  }
                  // A response with no token field gives an empty optString and ends here.
                  // requested stays true, so no retry happens until cleared.
                  if (TextUtils.isEmpty(token)) {
                    return;
                  }
                  BraintreeFragment fragment;
                  // Any exception from building the fragment or starting collection is printed,
                  // and device data is then not collected.
                  try {
                    fragment = BraintreeFragment.newInstance(appActivity, token);
                    getDeviceDataCustom(fragment);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
                @Override
                public void onFailure(String error) {
                  Logger.d("BrainTreeDeviceDataUtil", " error " + error);
                }
                @Override
                public void onFinish() {
                }
              });
  }

  /**
   * Returns the stored id, "time_out" when enabled but no id has arrived yet, or
   * "collect_data_off" when disabled.
   */
  public static String getBrainTreeCorrelationId() {
      String deviceData;
      if (deviceDataEnabled) {
        if (TextUtils.isEmpty(correlationId)) {
          deviceData = "time_out";
        } else {
          deviceData = correlationId;
        }
      } else {
        deviceData = "collect_data_off";
      }
      Logger.i("BrainTreeDeviceDataUtil","deviceData "+deviceData);
      return deviceData;
  }

  public static void waitDeviceData(final DeviceDataCallback callback){
    // Completes synchronously on the caller's thread when collection is disabled or the data is
    // already in.
    if(!deviceDataEnabled || dataReturned){
      callback.onComplete();
      return;
    }
    // Polls on the main looper about once a second. Example: if data arrives at 2.5 s, the checks
    // at 0, 1 and 2 s repost and the check at 3 s completes.
    final long startTime = System.currentTimeMillis();
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // After 10000 ms without data the callback still runs, so callers can then get "time_out"
        // from getBrainTreeCorrelationId.
        if(!dataReturned && (System.currentTimeMillis() - startTime < 10000)){
          Logger.i("BrainTreeDeviceDataUtil","postDelayed ");
          mainHandler.postDelayed(this,1000);
        }else{
          Logger.i("BrainTreeDeviceDataUtil","deviceDataCallBack onComplete ");
          mainHandler.removeCallbacks(this);
          callback.onComplete();
        }
      }
    });
  }
  public static void setBrainTreeCorrelationId(String id) {
      correlationId = id;
  }

  /**
   * Resets the shared state so the next requestDeviceDataAtLaunch fetches a new token and collects
   * again.
   */
  public static void clearBrainTreeCorrelationId(){
      correlationId = null;
      requested = false;
    dataReturned =false;
  }

  public static void setEnableCollectDeviceData(boolean collect){
      deviceDataEnabled = collect;
      if(!collect){
          // Disabling also empties the id; getBrainTreeCorrelationId reports "collect_data_off"
          // while disabled.
          correlationId = "";
      }
  }

}
