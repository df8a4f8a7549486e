/*
 * Shows a blocking progress dialog while it waits for prices and upsell data, then sends the user
 * to a deals list, an order summary or a product design screen. onCreate reads the source and an
 * optional JSON upsell object from the intent, then reaches launchUpsell in one of three ways:
 * directly on a new thread, after a price request, or from a polling Timer. launchUpsell clears
 * stale orders, installs listeners on shared singletons and branches on the source. Deals go
 * through checkLastCartOrder and gotoMyDealsList, while PCU items either open a product activity
 * directly or pass through handleProductDeeplink, startProductFlow and launchDesignPage. Failed
 * loads show a retry dialog whose integer code selects which step to repeat, and the activity
 * finishes once it has handed off to the next screen.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.NetworkCallbacks;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.UploadScheduler;
import com.alnoro.jallator.workflow.pages.account.OrderSummaryActivity;
import com.alnoro.jallator.workflow.pages.home.HomeState;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.fpfr.R;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.repository.MyDealsRepository;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.base.UpsellCloseCallback;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.page.MDFullScreenImageActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketParam;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketCartModel;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyParam;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyCartModel;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeParam;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.mc.McNotebookParam;
import com.zalrolix.screens.mydeals.upsell.product.journal.mc.McNotebookSkuProvider;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.McMaskParam;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCartModel;
import com.zalrolix.screens.mydeals.upsell.product.mug.McShamRockParam;
import com.zalrolix.screens.mydeals.upsell.product.mug.MugManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugUpsellModel;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDComboPbPtPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookGifPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoTileGifPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.TilesPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCache;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.mc.McPopSocketManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.mc.McPopSocketParam;
import com.zalrolix.MyDealsStatus;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back presses are ignored and the progress dialog cannot be cancelled by the user, so leaving
 * this screen depends on the routing methods calling finish() or on the retry dialog's later
 * button.
 */
public class LoadingActivity extends FBYActivity {
    /**
     * Shown at the start of onCreate and cancelled in onPause; nothing else in this class
     * dismisses it.
     */
    private ProgressDialog loadingDialog;
    /**
     * Holds one retry dialog at a time: showRetryDialog dismisses a still-visible previous dialog
     * before building a new one, so repeated failures do not stack dialogs.
     */
    private AlertDialog errorDialog = null;
    /**
     * Where the flow was entered from. A null value makes onCreate finish at once. The value is
     * copied into UpsellSession and UpsellManager in checkLastCartOrder, in startProductFlow and
     * in the generic PCU branch of launchUpsell.
     */
    private UpsellSource upsellSource;
    /**
     * Parsed from the PARAM_UPSELL_OBJ string and left null when that string is empty or not valid
     * JSON. onCreate finishes PCU sources that lack it, so PCU paths such as the dynamic branch of
     * launchDesignPage read it without a null check.
     */
    private JSONObject upsellObject = null;
    /**
     * Optional UI variant name, forwarded unchanged to MyDealsListActivity as the ui extra when it
     * is not empty.
     */
    private String uiName;
    /**
     * Set only by scheduleReadyCheck, so that onDestroy can cancel a poll that is still running
     * when the activity goes away.
     */
    private Timer readyTimer;

    /**
     * Order matters: the dialog is shown before any early finish, and the extras are parsed before
     * the source checks. Exactly one of three paths then continues. If both prices and upsell data
     * are ready, launchUpsell starts on a new thread. If prices are missing, a price request is
     * sent. If prices are ready but upsell data is not, polling starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.TXT_LOADING));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // setup data
        Bundle extDataBundle = getIntent().getBundleExtra("jumpParam");
        // Parameters come either wrapped in a jumpParam bundle or as top-level intent extras. Both
        // use the same three keys, and the bundle takes precedence when present.
        String upsellObjectString;
        if(extDataBundle == null) {
            this.upsellSource = (UpsellSource)getIntent().getSerializableExtra("PARAM_FROM");
            upsellObjectString = getIntent().getStringExtra("PARAM_UPSELL_OBJ");
            uiName = getIntent().getStringExtra("ui");
        } else {
            this.upsellSource = (UpsellSource)extDataBundle.getSerializable("PARAM_FROM");
            upsellObjectString = extDataBundle.getString("PARAM_UPSELL_OBJ");
            uiName = extDataBundle.getString("ui");
        }

        // A missing or empty string leaves upsellObject null without attempting to parse it.
        if(!TextUtils.isEmpty(upsellObjectString)) {
            try {
                upsellObject = new JSONObject(upsellObjectString);
            } catch (JSONException e) {
                // malformed upsell object is treated as missing
            }
        }

        // Without a source there is nothing to route, so the activity closes before touching any
        // shared state. A PCU source also needs the parsed JSON, because findUpsell and the
        // dynamic flow read it.
        if(upsellSource == null) {
            finish();
            return;
        }
        else if(UpsellSource.isPCU(upsellSource) && upsellObject == null) {
            finish();
            return;
        }

        // Clears any shipping method left over from an earlier upsell session before the new flow
        // begins.
        UpsellSession.getInstance().setShippingMethod(null);
        // Example: with prices ready and upsell data loaded, launchUpsell runs at once on a fresh
        // thread. With prices ready but data still loading, the last branch polls instead.
        if(Price.isReady() && MyDealsUpsellManager.getInstance().isDataLoaded()) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    launchUpsell();
                }
            }.start();
        } else if(Price.isReady() == false) {
            // The price callback checks both conditions again, so upsell data that is still
            // loading is then handled by the polling path.
            loadPriceThenProceed();
        } else if(MyDealsUpsellManager.getInstance().isDataLoaded() == false) {
            scheduleReadyCheck();
        }
    }

    /**
     * Leaving the foreground drops the network listener and the account receiver, so they cannot
     * fire while the screen is paused. The loading dialog is cancelled as well.
     */
    @Override
    protected void onPause() {
        super.onPause();

        releaseCallbacks();

        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }

    /**
     * Called from onPause and from startProductFlow. The latter call stops a pending network-ready
     * listener or account receiver from starting the product flow a second time once it has begun.
     */
    private void releaseCallbacks() {
        NetworkCallbacks.getInstance().setListener(null);
        if(accountInfoReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(accountInfoReceiver);
        }
    }

    /**
     * Stops the readiness poll so its Timer thread cannot call launchUpsell after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if(readyTimer != null) {
            readyTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Overridden without calling super, so a back press never closes this screen while it is
     * loading.
     */
    @Override
    public void onBackPressed() {
        // BackPress is disabled.
    }


    /**
     * Asks for a price refresh and continues the same way on success or error.
     * checkReadyAndProceed then uses Price.isReady() to decide whether the refresh actually
     * worked.
     */
    private void loadPriceThenProceed() {
        Price.requestUpdate(new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                checkReadyAndProceed();
            }

            @Override
            public void onError(JSONObject data) {
                checkReadyAndProceed();
            }
        });
    }

    /**
     * Runs after each price request. Example: the request fails and Price is still not ready, so
     * retry dialog code 0 appears, and its retry button calls loadPriceThenProceed again. If
     * prices are ready but upsell data is not, polling starts instead.
     */
    private void checkReadyAndProceed() {
        if(Price.isReady() && MyDealsUpsellManager.getInstance().isDataLoaded()) {
            launchUpsell();
        } else if(Price.isReady() == false) {
            showRetryDialog(0, null, null, null);
        } else if(MyDealsUpsellManager.getInstance().isDataLoaded() == false) {
            scheduleReadyCheck();
        }
    }

    /**
     * Polls MyDealsUpsellManager for loaded data with its own Timer, stored in readyTimer so that
     * onDestroy can stop it.
     */
    private void scheduleReadyCheck() {
        final Timer timer = new Timer();
        readyTimer = timer;
        // The first check comes after 100 ms and then one every 500 ms. Example: data that
        // finishes loading at 800 ms is noticed at the 1100 ms tick. There is no cap on the number
        // of checks, so polling goes on until the data loads or the Timer is cancelled.
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if(MyDealsUpsellManager.getInstance().isDataLoaded() == true) {
                            // timer.cancel() stops this task and the Timer so launchUpsell runs
                            // only once. It runs on the Timer's own thread.
                            timer.cancel();
                            launchUpsell();
                        }
                    }
                },
                100,
                500);
    }

    /**
     * Can run off the main thread: onCreate starts it on a new Thread, and scheduleReadyCheck
     * calls it from the Timer thread. It finishes this activity at the end unless a branch returns
     * early to wait for an asynchronous load.
     */
    private void launchUpsell() {
        // Clear my order in order history
        clearUnfinishedOrder();

        // The order listener gets the current upsell detail, normal checkout and credit card
        // payment before any of the screens below is started.
        UpsellManager.getInstance().setOrderListener(new UpsellParams(MyDealsFacade.getInstance().getUpsellDetail(),
                CheckoutFactory.CheckoutType.NORMAL,
                CheckoutFactory.PaymentMethod.CREDIT_CARD,
                null));

        // remove temp cart
        MyDealsFacade.getInstance().removeCartItem(Cart.getInstance().getCartId());

        // The status listener refers to this activity. Closing MyDeals finishes it, both checkout
        // callbacks hand off to the app-side MyDealsUpsellManager, and opening a product forwards
        // to gotoFPUpsell with this activity as the context.
        MyDealsFacade.getInstance().setMyDealsStatusListener(new MyDealsStatus.StatusListener() {
            @Override
            public void onMyDealsClosed(boolean back) {
                finish();
            }

            @Override
            public void onCheckout(FragmentActivity activity) {
                com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager.getInstance().completeUpsellOrder(activity, (com.zalrolix.MyDealsStatus.CompletionType) null);
            }

            @Override
            public void onCheckout(boolean saveCurrentOrder) {
                com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager.getInstance().proceedAfterCheckout(LoadingActivity.this, saveCurrentOrder);
            }

            @Override
            public void onOpenProduct(ProductType productType, MyDealsSource deals, boolean clearHistory, UpsellSource options) {
                com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager.gotoFPUpsell(LoadingActivity.this, productType, deals, clearHistory, options);
            }
        });

        // A source that is neither deals nor PCU skips both branches and reaches finish() below.
        if(UpsellSource.isDeals(upsellSource)) {
            // Get my deals list
            if(MyDealsRepository.getInstance().loadMyDealsFromDrawerInfo() == null) {
                // Returns early so this activity stays open while the list loads. The list
                // callback continues with checkLastCartOrder, and the finish happens later in that
                // chain.
                loadMyDealsList();
                return;
            } else {
                // With deals data already cached, the last-order check starts here, and finish()
                // below runs right after this call returns.
                checkLastCartOrder();
            }
        } else if(UpsellSource.isPCU(upsellSource)) {
            // load upsell item from local
            MyDealsUpsellManager.UpsellItem item = MyDealsUpsellManager.getInstance().findUpsell(upsellObject);
            // A null item means the JSON matched no known upsell. In that case only an error is
            // logged, and the activity then finishes.
            if(item != null) {
                MyDealsUpsellManager.getInstance().setCurrentUpsell(item);
                // The item is stored as the current upsell, and its product type, the item and its
                // source URL are passed to UpsellManager before any product screen opens.
                UpsellManager.getInstance().startUpsellWithUrl(item.getProductType(), item, item.getSourceUrl());

                ProductType _prodType = item.getProductType();
                // Each of the five photo product types opens its own activity with the same two
                // intent settings, then falls through to finish().
                if(_prodType == ProductType.PHOTOBOOK) {
                    Intent intent = new Intent(this, PhotoBookPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                } else if(_prodType == ProductType.PHOTOTILE) {
                    Intent intent = new Intent(this, TilesPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                } else if(_prodType == ProductType.PHOTOBOOK_GIF) {
                    Intent intent = new Intent(this, PhotoBookGifPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                } else if(_prodType == ProductType.PHOTOTILES_GIF) {
                    Intent intent = new Intent(this, PhotoTileGifPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                } else if(_prodType == ProductType.COMBO_PB_PT_PCA) {
                    Intent intent = new Intent(this, MDComboPbPtPCAActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                } else if(_prodType == ProductType.BLANKET
                        || _prodType == ProductType.MUG
                        || _prodType == ProductType.MASK
                        || _prodType == ProductType.JOURNAL
                        || _prodType == ProductType.POPSOCKET
                        || _prodType == ProductType.PILLOW
                        || _prodType == ProductType.DYNAMIC
                        || _prodType == ProductType.MAGNET){
                    // handleProductDeeplink returns false when it started an asynchronous wait:
                    // network data for mugs, or a template download for dynamic products.
                    // Returning here keeps this activity open so the callback can start the flow
                    // and finish it.
                    boolean needsShowRecommend = !handleProductDeeplink(_prodType, item);
                    if(needsShowRecommend) return;

                } else if (_prodType != null){
                    // Any other non-null type opens the generic MDUpsellActivity.
                    UpsellManager.getInstance().setUpsellSource(upsellSource);
                    // hasBirthDay is true only when deep link info exists and its birthday flag is
                    // set.
                    boolean hasBirthDay = !(DeepLinkManager.sharedController().getDeepLinkInfo() == null ||
                            DeepLinkManager.sharedController().getDeepLinkInfo().birthday == false);
                    UpsellSession.getInstance().setFlowTypeWithFlag(upsellSource, hasBirthDay);
                    Intent intent = new Intent(this, MDUpsellActivity.class);
                    intent.putExtra("INTENT_PARAM_DEEPLINK_PRODUCTS", DeepLinkManager.sharedController().getProducts());
                    intent.putExtra("INTENT_PARAM_PRODUCT", _prodType);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);

                    // Canvas shipping also gets a parameter object. It is built from four named
                    // activity checks, the current model's free-deluxe flag (false when there is
                    // no model) and whether the deep link names a sender. The close listener is
                    // attached only in that sender case.
                    if (_prodType == ProductType.CANVAS_SHIP) {
                        McActivityModel model = McActivityManager.getMcRibDeluxeModel();
                        McRibDeluxeUpsellState.getInstance().setParam(new McRibDeluxeParam(
                                McActivityManager.getInstance().matchesActivity("mcrib_exp_1902"),
                                McActivityManager.getInstance().matchesActivity("mcrib_new_1902"),
                                McActivityManager.getInstance().matchesActivity("deluxe_exp_1904"),
                                McActivityManager.getInstance().matchesActivity("deluxe_new_1904"),
                                model != null ? model.isHasFreeDeluxeCanvas() : false,
                                DeepLinkManager.sharedController().hasFromUser()));
                        if (DeepLinkManager.sharedController().hasFromUser()) {
                            intent.putExtra("INTENT_PARAM_MC_LISTENER", new UpsellCloseListener());
                        }
                    }
                    intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                } else {
                    Logger.e("Mug Issue", "_product == null");
                }
            } else {
                Logger.e("Mug Issue", "productInfo == null");
            }
        }

        // Reached by every path that did not return early, including the deals path after
        // checkLastCartOrder returns and sources that matched neither branch.
        finish();
    }

    /**
     * Returns true when startProductFlow was called right away and false when the flow was
     * deferred to a callback.
     */
    private boolean handleProductDeeplink(final ProductType productType, MyDealsUpsellManager.UpsellItem upsellItem) {
        // Logged-in users with a promo code first get an open-time tracking call; its callbacks
        // only log.
        if(AccountManager.hasLogin()
                && !TextUtils.isEmpty(DeepLinkManager.sharedController().getPromoCode())) {
           JallaTorApi.getsInstance().trackDeeplinkOpenTime(DeepLinkManager.sharedController().getPromoCode(), new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    Logger.d("trackingDeeplinkOpentime-onSuccess", data != null ? data.toString() : "");
                }

                @Override
                public void onError(JSONObject data) {
                    Logger.d("trackingDeeplinkOpentime-onFailed", data != null ? data.toString() : "");
                }
            });
        }
        // Mugs need NetworkCallbacks data. When it is not ready, a listener is installed and a
        // load is started, and this method returns false.
        if(ProductType.MUG == productType) {
            if(NetworkCallbacks.getInstance().isReady() == false) {
                NetworkCallbacks.getInstance().setListener(new NetworkCallbacks.Listener() {
                    @Override
                    public void onUpdate(String _msg) {
                    }

                    @Override
                    public void onReady() {
                        // onReady checks isReady() again and shows retry code 1 if it is still
                        // false. That code's retry button calls load() again while this same
                        // listener is still installed.
                        if (NetworkCallbacks.getInstance().isReady() == true) {
                            startProductFlow(productType);
                            NetworkCallbacks.getInstance().setListener(null);
                        } else {
                            showRetryDialog(1, null, null, null);
                        }
                    }

                    @Override
                    public void onFailure(String _err) {
                        showRetryDialog(1, null, null, null);
                    }
                });
                NetworkCallbacks.getInstance().load();
                return false;
            } else {
                // Network data is already available, so the mug flow starts synchronously and the
                // method returns true.
                startProductFlow(productType);
            }
        } else if(ProductType.DYNAMIC == productType) {
            // Only the first product of the item selects the dynamic config. An item with a null
            // or empty product list gets no config and goes straight to startProductFlow.
            List<MyDealsUpsellManager.UpsellProduct> dynamicProducts = upsellItem.getProducts();
            MyDealsUpsellManager.UpsellProduct dynamicProduct = null;
            DynamicProductManager.ProductConfig config = null;
            if(dynamicProducts != null && upsellItem.getProducts().size() > 0) {
                dynamicProduct = upsellItem.getProducts().get(0);
                config = DynamicProductManager.getInstance().getProductConfigs().get(dynamicProduct.getProductKey());
            }
            // Configs whose template comes from the API are fetched first. fetchDynamicTemplate
            // calls startProductFlow once the templates have loaded.
            if(config != null && config.templateIsFromApi) {
                // force to load template at start
                fetchDynamicTemplate(productType, config, dynamicProduct);
                return false;
            } else {
                startProductFlow(productType);
            }
        } else {
            // Every other handled type, such as blanket, mask, journal, pop socket, pillow or
            // magnet, starts its flow immediately.
            startProductFlow(productType);
        }
        return true;
    }

    /**
     * On success the templates are loaded into DynamicProductManager before the product flow
     * starts. On failure, retry code 4 keeps the config and product so that the retry button
     * repeats this exact fetch.
     */
    private void fetchDynamicTemplate(final ProductType productType, final DynamicProductManager.ProductConfig config, final MyDealsUpsellManager.UpsellProduct dynamicProduct) {
        DynamicTemplateManager.fetchDynamicTemplateIfNeed(this, config, dynamicProduct, new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                onTemplateLoaded((JSONObject) data);
            }

            void onTemplateLoaded(JSONObject data) {
                DynamicProductManager.getInstance().loadTemplates();
                startProductFlow(productType);
            }

            @Override
            public void onFailure(String errorMsg) {
                showRetryDialog(4, null, config, dynamicProduct);
            }

            @Override
            public void onFinish() {

            }
        });

    }

    // Clear the unfinished order.
    private void clearUnfinishedOrder() {
        // Only logged-in users have an order history to clear. Example: one visible order exists,
        // so a reorder is tracked, the app navigates back to its default target, and the orders
        // are cleared.
        if(AccountManager.hasLogin() == true) {
            Cart.getInstance().loadOrderList();
            LinkedList<Cart.OrderEntry> myOrders = Cart.getInstance().getVisibleOrders();
            if (myOrders != null && myOrders.size() > 0) {
                NavigationTracker.getInstance().trackReorder(Cart.getInstance().getCartId(),
                        NavigationTracker.ReorderReason.REASON_FP_UPSELL_CLEAR_UNFINISHED_ORDER);

                ((PurpleRainApp) getApplication()).navigateBack(PurpleRainApp.NavigationTarget.Default);
                // When an upsell order is pending, an order entry is added with a callback that
                // ignores its results, and upsell mode is left before the orders are cleared.
                // Otherwise the orders are cleared directly.
                if (!UpsellManager.getInstance().hasPendingUpsellOrder()) {
                    Cart.getInstance().clearOrders();
                } else {
                    UpsellManager.UpsellCallback callback = new UpsellManager.UpsellCallback() {
                        @Override
                        public void onResult(JSONObject data) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    };
                    UpsellManager.getInstance().addOrderEntry(callback);
                    UpsellManager.getInstance().leaveUpsellMode();
                    Cart.getInstance().clearOrders();
                }
            }
        }

    }

    /**
     * Fetches the deals list from the service. Success continues with checkLastCartOrder; failure
     * shows retry code 2, whose retry button calls this method again.
     */
    private void loadMyDealsList() {
        MyDealsRepository.getInstance().getMyDealsListFromService(new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                onMyDealsLoaded((JSONObject) data);
            }

            void onMyDealsLoaded(JSONObject responseBody) {
                checkLastCartOrder();
            }

            @Override
            public void onFailure(String errorMsg) {
                // failure network show message
                showRetryDialog(2, null, null, null);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Resets the cart state in the session, records the source in both UpsellSession and
     * UpsellManager, and starts the upload timer before deciding where to go.
     */
    private void checkLastCartOrder() {
        UpsellSession.getInstance().clearCartState();
        UpsellSession.getInstance().setUpsellSource(upsellSource);
        UpsellManager.getInstance().setUpsellSource(upsellSource);
        UploadScheduler.sharedInstance().startTimer();
        // The server is asked only when a stored last cart id exists and equals the current cart
        // id. Example: stored A with current A calls checkOrder, while stored A with current B, or
        // no stored id, goes straight to the deals list.
        if(TextUtils.isEmpty(HomeState.getLastCartId()) == false &&
                HomeState.getLastCartId().equals(Cart.getInstance().getCartId())) {
            JallaTorApi.getsInstance().checkOrder(Cart.getInstance().getCartId(), new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // A non-empty orderID means the last cart was already ordered. Its cart is
                    // reset and recreated, the stored id is removed, and the order summary is
                    // shown instead of the deals list.
                    String orderId = data.optString("orderID");
                    if (TextUtils.isEmpty(orderId) == false) {
                        Cart mugCart = Cart.CartRegistry.findCartByCardId(HomeState.getLastCartId());
                        if (mugCart != null) {
                            NavigationTracker.getInstance().trackReorder(Cart.getInstance().getCartId(),
                                    NavigationTracker.ReorderReason.REASON_FP_MUG_PURCHASED);

                            mugCart.resetCart();
                            mugCart.createNewCart();
                        }

                        HomeState.removeLastCartId();

                        // go to order summary page
                        Intent intent = new Intent(LoadingActivity.this, OrderSummaryActivity.class);
                        intent.putExtra("orderId", orderId);
                        LoadingActivity.this.startActivity(intent);
                        LoadingActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        finish();
                    } else {
                        // An empty orderID is reported, and the stored id is removed so the next
                        // visit skips this server check.
                        ErrorReporter.sendExceptionToGA("order id is null from server!");
                        HomeState.removeLastCartId();
                        gotoMyDealsList();
                    }
                }

                @Override
                public void onError(JSONObject data) {
                    // A network error keeps the stored id, so the same check runs again on the
                    // next visit while the ids still match.
                    gotoMyDealsList();
                }
            });

        } else {
            gotoMyDealsList();
        }
    }

    /**
     * Finishes in every case, so when there are no upsell items the screen simply closes without
     * opening the list.
     */
    private void gotoMyDealsList() {
        // Start MyDeals Screen
        if(MyDealsFacade.getInstance().hasUpsellItems()) {
            // Opening from the drawer clears the stored mydeals_notice flag and sends a local
            // refresh_holiday_card_status broadcast.
            if(UpsellSource.isFromDrawer(upsellSource) == true) {
                PreferenceStore.instance().putBoolean("mydeals_notice", false);
                Intent intent = new Intent();
                intent.setAction("refresh_holiday_card_status");
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
            }
            // remove pcu deeplink from normal workflow
            UpsellManager.removePCUDeeplinkFromNormalWorkflow();
            // The ui extra is added only when a name was passed in, so the list screen sees no ui
            // extra otherwise.
            Intent intent = new Intent(this, MyDealsListActivity.class);
            if(!TextUtils.isEmpty(uiName)) {
                intent.putExtra("ui", uiName);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        finish();
    }

    // show retry message callback for user to retry
    private void showRetryDialog(final int code,
                                 String info,
                                 final DynamicProductManager.ProductConfig config,
                                 final MyDealsUpsellManager.UpsellProduct dynamicProduct) {
        // All of this is wrapped in a catch of Throwable, so any failure while building or showing
        // the dialog is swallowed and no dialog appears.
        try
        {
            // A null or empty message is replaced by a network error text when no network is
            // available, and by a server error text otherwise.
            if(TextUtils.isEmpty(info) == true) {
                if (JsonUtils.isNetworkAvailable(PurpleRainApp.getLastInstance()) == false) {
                    info = LocaleUtils.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                } else {
                    info = LocaleUtils.getString(R.string.DLG_TEXT_JALLATOR_SERVER_ERROR);
                }
            }
            // A still-visible earlier dialog is dismissed first, so only the newest failure is
            // shown.
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }

            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);

            dlgBuilder.setTitle(R.string.strGetPriceErrorTitle)
                    .setMessage(info)
                    .setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The tracked action ends with the code, so quitting after a deals
                            // list failure sends "exit at showRetryMessage2".
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", "exit at showRetryMessage" + code,
                                    "loading page", 1L);
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Each code maps to the step that failed: 0 is the price request, 1
                            // the network data for mugs, 2 the deals list, 3 the account refresh
                            // and 4 the dynamic template. Any other code makes the retry button do
                            // nothing beyond closing the dialog.
                            if(code == 0) {
                                loadPriceThenProceed();
                            } else if(code == 1) {
                                NetworkCallbacks.getInstance().load();
                            } else if(code == 2) {
                                loadMyDealsList();
                            } else if(code == 3) {
                                // Code 3 registers accountInfoReceiver for refresh_remain_count
                                // before requesting the account update, so the receiver is in
                                // place when the result broadcast arrives. releaseCallbacks
                                // unregisters it.
                                LocalBroadcastManager.getInstance(LoadingActivity.this).registerReceiver(accountInfoReceiver, new IntentFilter("refresh_remain_count"));
                                AccountManager.requestUpdate();
                            } else if(code == 4) {
                                //dynamic mask retry
                                fetchDynamicTemplate(ProductType.DYNAMIC, config, dynamicProduct);
                            }
                        }
                    });

            // The created dialog gets the same message text again after being built.
            errorDialog = dlgBuilder.create();
            errorDialog.setMessage(info);
            errorDialog.show();
        } catch(Throwable e) {

        }
    }

    /**
     * Handles the account refresh result. Success resumes the product flow for UpsellManager's
     * last product type through handleProductDeeplink, and failure shows retry code 3 again.
     */
    private final BroadcastReceiver accountInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getBooleanExtra("isGetAccountInfoSuccessfully", false)) {
                ProductType lastProd = UpsellManager.getInstance().getLastProductType();
                MyDealsUpsellManager.UpsellItem upsellItem;
                // A null last product type means nothing is resumed and the screen stays as it is.
                if(lastProd != null) {
                    upsellItem = MyDealsFacade.getInstance().getUpsellItem();
                    boolean needsShowRecommend = !handleProductDeeplink(lastProd, upsellItem);
                    if(needsShowRecommend) return;
                }
            } else {
                showRetryDialog(3, null, null, null);
            }
        }
    };

    /**
     * Starts a product flow once its data is ready. Pending callbacks are dropped first, then the
     * source and flow type are set. The method then checks whether the last cart was already
     * ordered, the same way checkLastCartOrder does, before opening the design page.
     */
    private void startProductFlow(ProductType productType) {
        releaseCallbacks();
        UpsellManager.getInstance().setUpsellSource(upsellSource);
        boolean hasBirthDay = !(DeepLinkManager.sharedController().getDeepLinkInfo() == null ||
                DeepLinkManager.sharedController().getDeepLinkInfo().birthday == false);
        UpsellSession.getInstance().setFlowTypeWithFlag(upsellSource, hasBirthDay);

        // Uses the same matching rule as checkLastCartOrder: a server call only when the stored
        // last cart id equals the current cart id.
        if(TextUtils.isEmpty(HomeState.getLastCartId()) == false &&
                HomeState.getLastCartId().equals(Cart.getInstance().getCartId())) {
            JallaTorApi.getsInstance().checkOrder(Cart.getInstance().getCartId(), new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    String orderId = data.optString("orderID");
                    if (TextUtils.isEmpty(orderId) == false) {
                        // A completed order clears the cached state of each listed product model,
                        // so the order summary replaces the design page.
                        MugUpsellModel.getInstance().reset();
                        PillowCache.getInstance().reset();
                        JournalManager.getInstance().clearJournal();
                        BlanketCartModel.getInstance().clear();
                        MaskCartModel.getInstance().clear();
                        JournalManager.getInstance().clearJournal();
                        DreamyCartModel.getInstance().clear();
                        DynamicItemRepository.getInstance().clear();
                        // A PCU source that came from a deep link or the drawer also consumes the
                        // stored magnet upsell data.
                        if((UpsellManager.getInstance().getUpsellSource() != null &&
                                UpsellManager.getInstance().getUpsellSource() == UpsellSource.PCU_FROM_DEEPLINK) ||
                                UpsellManager.getInstance().getUpsellSource() == UpsellSource.PCU_FROM_DRAWER) {
                            UpsellManager.getInstance().consumeUpsellData(ProductType.MAGNET);
                        }
                        // The purchased cart is reset and recreated only if the registry still
                        // knows it under the stored id.
                        Cart mugCart = Cart.CartRegistry.findCartByCardId(HomeState.getLastCartId());
                        if (mugCart != null) {
                            NavigationTracker.getInstance().trackReorder(Cart.getInstance().getCartId(),
                                    NavigationTracker.ReorderReason.REASON_FP_MUG_PURCHASED);

                            mugCart.resetCart();
                            mugCart.createNewCart();
                        }

                        HomeState.removeLastCartId();

                        // go to order summary page
                        Intent intent = new Intent(LoadingActivity.this, OrderSummaryActivity.class);
                        intent.putExtra("orderId", orderId);
                        LoadingActivity.this.startActivity(intent);
                        LoadingActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        finish();
                    } else {
                        ErrorReporter.sendExceptionToGA("order id is null from server!");
                        HomeState.removeLastCartId();
                        launchDesignPage(productType);
                    }
                }

                @Override
                public void onError(JSONObject data) {
                    // Errors fall back to the design page without removing the stored cart id.
                    launchDesignPage(productType);
                }
            });

        } else {
            launchDesignPage(productType);
        }
    }

    /**
     * Picks the screen for each product type. For mug, blanket, mask, journal, pop socket and
     * pillow, the campaign branch is taken only when that product's HomeAnimatorUtils check and
     * isMcCampaignLink() are both true. That branch fills the product's parameter holder and
     * attaches UpsellCloseListener.
     */
    private void launchDesignPage(ProductType productType) {
        // A null type starts nothing, and finish() runs after every branch.
        if(ProductType.MUG == productType) {
            // Start design page Screen
            if(HomeAnimatorUtils.isShamrock()
                    && DeepLinkManager.sharedController().isMcCampaignLink()) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", "go to design page", "loading page", 1l);

                Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                intent.putExtra("INTENT_PARAM_MC_LISTENER", new UpsellCloseListener());
                // The shamrock model depends on whether the user is a returning user, and
                // UpsellManager's mug limit is passed into the parameter.
                McActivityModel model = McActivityManager.getShamrockModel(AccountManager.isReturningUser());
                MugManager.getInstance().setParam(new McShamRockParam(
                        McActivityManager.getInstance().matchesActivity("shamrock_exp_1903"),
                        McActivityManager.getInstance().matchesActivity("shamrock_new_1903"),
                        true, model,
                        UpsellManager.getInstance().getMugLimit(ProductType.MUG)));
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mug cup", "go to design page", "loading page", 1l);

                Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }
        } else  if(ProductType.CANVAS_SHIP == productType) {
            // Canvas shipping always uses MDUpsellActivity. When the deep link names a sender, it
            // also passes the deep link products and the close listener.
            if(DeepLinkManager.sharedController().hasFromUser()) {
                Intent intent = new Intent(this, MDUpsellActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);
                intent.putExtra("INTENT_PARAM_DEEPLINK_PRODUCTS", DeepLinkManager.sharedController().getProducts());
                intent.putExtra("INTENT_PARAM_MC_LISTENER", new UpsellCloseListener());
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MDUpsellActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }
        } else if(ProductType.MAGNET == productType) {
            // Magnets have no campaign variant and open MDUpsellActivity directly.
            Intent intent = new Intent(this, MDUpsellActivity.class);
            intent.putExtra("INTENT_PARAM_PRODUCT", productType);
            intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
        } else if(ProductType.BLANKET == productType) {
            if(HomeAnimatorUtils.isMcBlanket()
                    && DeepLinkManager.sharedController().isMcCampaignLink()) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Blanket", "go to design page", "loading page", 1l);
                Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);
                // The blanket parameter passes the model's free flag in two positions, and both
                // are false when no model exists.
                McActivityModel model = McActivityManager.getMcBlanketModel();
                BlanketProductManager.getInstance().setParam(new McBlanketParam(McActivityManager.getInstance().matchesActivity("mcblanket_1907"),
                        McActivityManager.getInstance().matchesActivity("mcblanket_new_1907"),
                        DeepLinkManager.sharedController().hasFromPartner(),
                        model != null ? model.isHasFree() : false,
                        model != null ? model.isHasFree() : false,
                        DeepLinkManager.sharedController().getProducts()));
                intent.putExtra("INTENT_PARAM_MC_LISTENER", new UpsellCloseListener());
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Blanket", "go to design page", "loading page", 1l);
                Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }
        } else if(ProductType.MASK == productType) {
            if(HomeAnimatorUtils.isMcMask()
                    && DeepLinkManager.sharedController().isMcCampaignLink()) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mask", "go to design page", "loading page", 1l);
                Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                // get exact model from mc mask
                McActivityModel model = McActivityManager.getInstance().getActivityModel("mcmask_2006");
                // Falls back to the mcmask_2107 model when no mcmask_2006 model is found. The
                // match flag passed on is true if either activity matches.
                if (model == null) {
                    model = McActivityManager.getInstance().getActivityModel("mcmask_2107");
                }
                MaskMcProductHelper.getInstance().setParam(new McMaskParam(McActivityManager.getInstance().matchesActivity("mcmask_2006") || McActivityManager.getInstance().matchesActivity("mcmask_2107"),
                        model != null ? model.isHasFree() : false,
                        DeepLinkManager.sharedController().hasFromOrigin(),
                        DeepLinkManager.sharedController().getProducts()));
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);
                intent.putExtra("INTENT_PARAM_MC_LISTENER", new UpsellCloseListener());
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Mask", "go to design page", "loading page", 1l);
                Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }
        } else if(ProductType.JOURNAL == productType) {
            if(HomeAnimatorUtils.isMcNotebook()
                    && DeepLinkManager.sharedController().isMcCampaignLink()) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Notebook", "go to design page", "loading page", 1l);

                Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                // The notebook parameter uses the mcnotebook_2105 model's free flag, which is
                // false when that model is missing.
                McActivityModel model = McActivityManager.getInstance().getActivityModel("mcnotebook_2105");
                McNotebookSkuProvider.getInstance().setParam(new McNotebookParam(
                        McActivityManager.getInstance().matchesActivity("mcnotebook_2105"),
                        model != null ? model.isHasFree() : false,
                        DeepLinkManager.sharedController().hasFromCampaign(),
                        DeepLinkManager.sharedController().getProducts()));
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);
                intent.putExtra("INTENT_PARAM_MC_LISTENER", new UpsellCloseListener());
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Notebook", "go to design page", "loading page", 1l);

                Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }
        } else if(ProductType.POPSOCKET == productType) {
            if(HomeAnimatorUtils.isMcPopSocket()
                    && DeepLinkManager.sharedController().isMcCampaignLink()) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PopSocket", "go to design page", "loading page", 1l);
                Intent intent = new Intent(this, MDUpsellActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                McActivityModel model = McActivityManager.getInstance().getActivityModel("mcpopsocket_2006");
                McPopSocketManager.getInstance().setParam(
                        new McPopSocketParam(!McActivityManager.getInstance().matchesActivity("mcpopsocket_2006"),
                                model != null ? model.isHasFree() : false,
                                DeepLinkManager.sharedController().isFromSender(),
                                DeepLinkManager.sharedController().getProducts()));
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);
                intent.putExtra("INTENT_PARAM_MC_LISTENER", new UpsellCloseListener());
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PopSocket", "go to design page", "loading page", 1l);
                // The pop socket campaign branch opens MDUpsellActivity, while this non-campaign
                // branch uses FPUpsellTemplateActivity.
                Intent intent = new Intent(this, FPUpsellTemplateActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }
        } else if(ProductType.PILLOW == productType) {
            if(HomeAnimatorUtils.isMcDreamy()
                    && DeepLinkManager.sharedController().isMcCampaignLink()) {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Pillow", "go to design page", "loading page", 1l);

                Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                // The pillow parameter combines three named activity checks with the A/B test
                // model's free flag and the deep link's tag flag.
                McActivityModel model = McActivityManager.getMcDreamyABTestModel();
                DreamyProductManager.getInstance().setParam(new McDreamyParam(
                        McActivityManager.getInstance().matchesActivity("mcdreamy_1909"),
                        McActivityManager.getInstance().matchesActivity("mcdreamy_new_1909"),
                        McActivityManager.getInstance().matchesActivity("mcdreamy_1911"),
                        model != null ? model.isHasFree() : false,
                        DeepLinkManager.sharedController().hasFromTag(),
                        DeepLinkManager.sharedController().getProducts()));
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);
                intent.putExtra("INTENT_PARAM_MC_LISTENER", new UpsellCloseListener());
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Pillow", "go to design page", "loading page", 1l);

                Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }
        } else if(ProductType.DYNAMIC == productType) {
            // PCU dynamic products read upsellObject, which onCreate guarantees is non-null for
            // PCU sources. Other sources open the template screen with the standard extras only.
            if(UpsellSource.isPCU(upsellSource)) {
                // start pcu flow
                Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
                // The full-screen image screen replaces the template screen only when the first
                // product of UpsellManager's current upsell is marked as a full-screen image.
                MyDealsUpsellManager.UpsellItem upsellItem = UpsellManager.getInstance().getCurrentUpsell();
                if(upsellItem != null && upsellItem.getProducts() != null && upsellItem.getProducts().size() > 0 &&
                        upsellItem.getProducts().get(0).isFullscreenImage()) {
                    intent = new Intent(this, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 24);
                }
                // A dynamic canvas campaign reuses the canvas parameter setup and sets the dynamic
                // active flag from the free deluxe canvas state. Both branches then record the
                // "from" field of upsellObject and load SKUs from it.
                if(McRibDeluxeUpsellState.isDynamicMcCanvas() == true) {
                    McActivityModel model = McActivityManager.getMcRibDeluxeModel();
                    McRibDeluxeUpsellState.getInstance().setParam(new McRibDeluxeParam(
                            McActivityManager.getInstance().matchesActivity("mcrib_exp_1902"),
                            McActivityManager.getInstance().matchesActivity("mcrib_new_1902"),
                            McActivityManager.getInstance().matchesActivity("deluxe_exp_1904"),
                            McActivityManager.getInstance().matchesActivity("deluxe_new_1904"),
                            model != null ? model.isHasFreeDeluxeCanvas() : false,
                            DeepLinkManager.sharedController().hasFromUser()));
                    if (DeepLinkManager.sharedController().hasFromUser()) {
                        intent.putExtra("INTENT_PARAM_MC_LISTENER", new UpsellCloseListener());
                    }
                    DynamicUpsellState.getInstance().setActive(McRibDeluxeUpsellState.getInstance().hasFreeDeluxeCanvas());
                    DynamicProductManager.getInstance().setFromSource(upsellObject.optString("from"));
                    McRibDeluxeUpsellState.getInstance().loadSkusFromJson(upsellObject);
                } else {
                    // A null name asks getActivityModel for the current model. The active flag
                    // changes only when a model is returned.
                    if (McActivityManager.getInstance().getActivityModel(null) != null)
                        DynamicUpsellState.getInstance().setActive(McActivityManager.getInstance().getActivityModel(null).isHasFree());
                    DynamicProductManager.getInstance().setFromSource(upsellObject.optString("from"));
                    McRibDeluxeUpsellState.getInstance().loadSkusFromJson(upsellObject);
                }

                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);
                intent.putExtra("INTENT_PARAM_DEEPLINK_PRODUCTS", DeepLinkManager.sharedController().getProducts());

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MDUpsellTemplateActivity.class);
                intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                intent.putExtra("INTENT_PARAM_PRODUCT", productType);

                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }
        } else if(productType != null) {
            // Remaining non-null types open MDUpsellActivity and also pass the deep link products.
            Intent intent = new Intent(this, MDUpsellActivity.class);
            intent.putExtra("PayMethod", CheckoutFactory.PaymentMethod.CREDIT_CARD);
            intent.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            intent.putExtra("INTENT_PARAM_PRODUCT", productType);
            intent.putExtra("INTENT_PARAM_DEEPLINK_PRODUCTS", DeepLinkManager.sharedController().getProducts());

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
        }

        // Runs after every branch, including a null product type, so this screen never stays
        // behind the design page.
        finish();
    }

    /**
     * Static and Serializable so it can be passed as an intent extra. A static nested class holds
     * no reference to the activity, and this one has no fields, so it works only through
     * singletons when called.
     */
    private final static class UpsellCloseListener implements UpsellCloseCallback, Serializable {
        @Override
        public void onUpsellClosed() {
            // Each block runs only for the matching last product type. Mask, pop socket and canvas
            // flows with an active campaign state are reset and also return to the start page,
            // while blanket and pillow are reset without navigating.
            if(ProductType.MUG == UpsellManager.getInstance().getLastProductType()) {
                // Deep link state and attribution are cleared only when the stored upsell data for
                // that product is the current deep link.
                if(DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.MUG))) {
                    DeepLinkManager.sharedController().clearAll();
                    DeepLinkManager.sharedController().clearAttribution();
                }
            }
            if(ProductType.MAGNET == UpsellManager.getInstance().getLastProductType()) {
                if(DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.MAGNET))) {
                    DeepLinkManager.sharedController().clearAll();
                    DeepLinkManager.sharedController().clearAttribution();
                }
            }
            if(ProductType.BLANKET == UpsellManager.getInstance().getLastProductType()) {
                if(BlanketProductManager.getInstance().hasParam()) {
                    BlanketProductManager.getInstance().reset();
                }
                if(DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.BLANKET))) {
                    DeepLinkManager.sharedController().clearAll();
                    DeepLinkManager.sharedController().clearAttribution();
                }
            }
            if(ProductType.MASK == UpsellManager.getInstance().getLastProductType()) {
                if(MaskMcProductHelper.getInstance().hasParam()) {
                    MaskMcProductHelper.getInstance().reset();
                    gotoStartPage();
                }
                if(DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.MASK))) {
                    DeepLinkManager.sharedController().clearAll();
                    DeepLinkManager.sharedController().clearAttribution();
                }
            }
            if(ProductType.POPSOCKET == UpsellManager.getInstance().getLastProductType()) {
                if(McPopSocketManager.getInstance().hasParam()) {
                    McPopSocketManager.getInstance().reset();
                    gotoStartPage();
                }
                if(DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.POPSOCKET))) {
                    DeepLinkManager.sharedController().clearAll();
                    DeepLinkManager.sharedController().clearAttribution();
                }
            }
            if(ProductType.PILLOW == UpsellManager.getInstance().getLastProductType()) {
                if(DreamyProductManager.getInstance().hasParam()) {
                    DreamyProductManager.getInstance().reset();
                }
                if(DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.PILLOW))) {
                    DeepLinkManager.sharedController().clearAll();
                    DeepLinkManager.sharedController().clearAttribution();
                }
            }
            if(ProductType.CANVAS_SHIP == UpsellManager.getInstance().getLastProductType()) {
                if(McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive()) {
                    McRibDeluxeUpsellState.getInstance().reset();
                    gotoStartPage();
                }
                if (DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.CANVAS_SHIP))) {
                    DeepLinkManager.sharedController().clearAll();
                    DeepLinkManager.sharedController().clearAttribution();
                }
            }
            if(ProductType.DYNAMIC == UpsellManager.getInstance().getLastProductType()) {
                if(DeepLinkManager.sharedController().isCurrentDeepLink(UpsellManager.getInstance().loadUpsellData(ProductType.DYNAMIC))) {
                    DeepLinkManager.sharedController().clearAll();
                    DeepLinkManager.sharedController().clearAttribution();
                }
            }
            // Upsell mode is left in every case, after any product-specific cleanup.
            UpsellManager.getInstance().leaveUpsellMode();
        }
    }

    /**
     * Static because the serializable close listener calls it without an activity. It uses
     * getLastPossibleActivity and does nothing when that returns null.
     */
    private static void gotoStartPage() {
        Activity activity = getLastPossibleActivity();
        if(activity != null) {

            Intent intent = new Intent(activity, StartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // CLEAR_TOP closes the activities above an existing StartActivity in the task instead
            // of stacking another one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("INTENT_PARAM_JUMP_TO_SELECT_PHOTO", false);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);

        }

    }
}
