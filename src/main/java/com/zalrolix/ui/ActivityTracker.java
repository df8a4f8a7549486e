/*
 * Builds and sends analytics events for the deals flow: the deals screen, the designer, address
 * selection, order summary and checkout. Each public method picks an event name and a property
 * object. Most use buildBaseProperties, which reads the source, SKU code and product name from the
 * current upsell session at call time. sendEvent drops every event unless the deals facade reports
 * analytics as enabled. A single lazily created instance is reached through getInstance.
 */
package com.zalrolix.ui;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellItem;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTracker {

  /**
   * Holder idiom: the JVM initializes INSTANCE on the first getInstance call, which gives lazy,
   * thread-safe creation without locking.
   */
  private static class InstanceHolder {
    private static final ActivityTracker INSTANCE = new ActivityTracker();
  }

  public static ActivityTracker getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public void trackScreenDisplayed() {
    Map params = new HashMap();
    params.put("Source", getSource());
    sendEvent("MyDeals.Screen.Displayed", new JSONObject(params));
  }

  /**
   * Takes the SKU and name from the caller instead of the session's current item.
   */
  public void trackSelection(String skuCode, String productName){
    Map params = new HashMap();
    params.put("Source", getSource());
    params.put("SkuCode", skuCode);
    params.put("ProductName", productName);
    sendEvent("MyDeals.Screen.Item.Tapped", new JSONObject(params));
  }
  public void trackPhotoSelectOpen() {
    sendEvent("MyDeals.Designer.AddPhoto.Tapped", buildBaseProperties());
  }

  public void trackPhotoSelected() {
    sendEvent("MyDeals.Designer.AddPhoto.PhotoSelected", buildBaseProperties());
  }

  public void trackEditPhoto() {
    sendEvent("MyDeals.Designer.EditPhoto.Displayed", buildBaseProperties());
  }

  public void trackEditReturn() {
    sendEvent("MyDeals.Designer.EditPhoto.Closed", buildBaseProperties());
  }

  public void trackBackgroundClick() {
    sendEvent("MyDeals.Designer.ChooseBackground.Displayed", buildBaseProperties());
  }

  public void onDialogDismissed() {
    sendEvent("MyDeals.Designer.ChooseBackground.Closed", buildBaseProperties());
  }

  public void trackSubmit() {
    sendEvent("MyDeals.Designer.AddToMyOrder.Tapped", buildBaseProperties());
  }

  public void markAddressBookOpened() {
    sendEvent("MyDeals.AddressSelection.Displayed", buildBaseProperties());
  }

  public void markAddressChosen() {
    sendEvent("MyDeals.AddressSelection.NextButton", buildBaseProperties());
  }

  public void trackOrderSummaryDisplayed() {
    sendEvent("MyDeals.OrderSummary.Displayed", buildBaseProperties());
  }

  public void trackOrderSummaryClosed() {
    sendEvent("MyDeals.OrderSummary.Closed", buildBaseProperties());
  }

  public void trackPaymentScreen() {
    sendEvent("MyDeals.Checkout.Displayed", buildBaseProperties());
  }

  /**
   * Maps the payment code to a display name, e.g. "CREDIT_CARD" becomes "CreditCard". Any code not
   * listed is sent as an empty string.
   */
  public void trackPaymentMethod(String paymentMethod) {
    JSONObject props = buildBaseProperties();
    try {
      String payment = "";
      if(paymentMethod.equals("CREDIT_CARD")){
        payment = "CreditCard";
      }else if(paymentMethod.equals("PAYPAL")){
        payment = "PayPal";
      }else if(paymentMethod.equals("GOOGLE_PAY")){
        payment = "GooglePay";
      }else if(paymentMethod.equals("SAMSUNG_PAY")){
        payment = "SamsungPay";
      }
      props.put("paymentMethod", payment);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    sendEvent("MyDeals.Checkout.Submitted", props);
  }

  /**
   * Read fresh on every call, so the properties reflect whichever item the session holds when the
   * event fires.
   */
  private JSONObject buildBaseProperties() {
    Map params = new HashMap();
    params.put("Source", getSource());
    params.put("SkuCode", getSkuCode());
    params.put("ProductName", getProductName());
    return new JSONObject(params);
  }

  /**
   * When analytics is off, the event is dropped, not queued, and nothing is logged.
   */
  private static void sendEvent(String event, JSONObject properties) {
    if (MyDealsFacade.getInstance().isAmplitudeEnabled()) {
      Logger.i("MDAmplitudeEventHelper", "event= " + event + "  properties=" + properties);
      AmplitudeTracker.sendAmplitudeEvent(event, properties);
    }
  }

  /**
   * Empty string when there is no current item or product. Otherwise it uses the product's name,
   * and when that is empty it uses the current item's detail name.
   */
  private String getProductName() {
    UpsellItem model = UpsellSession.getInstance().getCurrentItem();
    if (model == null) {
      return "";
    }
    UpsellProduct product = model.getProduct();
    if (product == null) {
      return "";
    }
    return !TextUtils.isEmpty(product.getProductName()) ? product.getProductName() : UpsellSession.getInstance().getCurrentItem().getDetail().getName();
  }

  /**
   * Empty string when there is no current item or product; otherwise the product's SKU code as
   * stored.
   */
  private String getSkuCode() {
    UpsellItem model = UpsellSession.getInstance().getCurrentItem();
    if (model == null) {
      return "";
    }
    UpsellProduct product = model.getProduct();
    if (product == null) {
      return "";
    }
    return product.getSkuCode();
  }

  /**
   * A valid marketing activity's own non-empty source wins; otherwise the source is derived from
   * the deal source. Example: with no valid activity and POST_PCU_BEFORE_CHECKOUT it gives
   * "mydeals_bc", and any other normal source gives "mydeals_ac".
   */
  private static String getSource() {
    String source = null;

    // The activity's source counts only when the manager reports the activity valid for the
    // session's info.
    if (McActivityManager.getInstance().isActivityValid(UpsellSession.getInstance().getMcInfo(), McActivityManager.getInstance().getActivityInfo())) {
      McActivityModel model = McActivityManager.getInstance().getActivityModel(null);
      if (model != null) {
        source = model.getSource();
      }
    }
    if (!TextUtils.isEmpty(source)) {
      return source;
    }

    UpsellSource upsellSource = MyDealsFacade.getInstance().getDealSource();
    if (UpsellSource.isFromDrawer(upsellSource)) {
      source = "drawer";
    } else if (UpsellSource.isFromDeeplink(upsellSource)) {
      source = "pcu_deeplink";
    } else if (UpsellSource.isNormal(upsellSource)) {
      if (UpsellSource.POST_PCU_BEFORE_CHECKOUT == upsellSource) {
        source = "mydeals_bc";
      } else {
        source = "mydeals_ac";
      }
    }
    // Null when no branch matched, i.e. a deal source that is neither drawer, deeplink nor normal.
    return source;
  }
}
