/*
 * Hosts the upsell designer for a single product type. It reads the product, order and payment
 * details from the launching intent, initialises that product's helper, and switches between a
 * template list, a blanket item page, a designer page and an edit page inside one container. The
 * designer reports back through the callbacks: onUpsellResult enables the continue button, and
 * onUpsellFinished opens the deal's cart. A repeating timer refuses the offer once its deadline
 * passes. It is cancelled when a payment response arrives, when the designer finishes, and when
 * the activity is destroyed. Back steps out page by page, and on the list page it may ask to
 * cancel, refuse the offer or leave, depending on the upsell's source and the restore state.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.home.HomeState;
import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.MDBaseFragment;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketItemFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.mc.McNotebookSkuProvider;
import com.zalrolix.screens.mydeals.upsell.product.journal.page.JournalFragment;
import com.zalrolix.screens.mydeals.upsell.product.journal.page.JournalViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskRepository;
import com.zalrolix.screens.mydeals.upsell.product.mask.page.MaskFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.page.MaskViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugShamrockFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugTextEditFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.McDreamyFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.PillowFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.PillowTextEditFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.PillowViewPagerFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Activity for show upsell screen as template
 */
public class FPUpsellTemplateActivity extends BaseUpsellPaymentActivity implements UpsellManager.UpsellCallback, UpsellManager.UpsellRefreshListener, UpsellSession.UpsellListener {

    // Template id
    private String templateId;

    /**
     * Payment method from the "PayMethod" extra. It stays null when the extra is absent or an
     * earlier step of the intent parsing threw.
     */
    private CheckoutFactory.PaymentMethod paymentMethod3;

    /**
     * Container that every page fragment is added to. It is also the view handed to the keyboard
     * hider on back.
     */
    private View layoutFragment;
    /**
     * Continue button. It is hidden when the list or designer page is shown, enabled or disabled
     * by onUpsellResult, and it continues only when the designer's canContinue agrees.
     */
    private Button saveButton;

    /**
     * Designer page. It is created on the first showUpsellFragment and then reused, with only its
     * template id reset on later calls.
     */
    private MDBaseUpsellFragment upsellFragment;
    /**
     * Template list page, created once per activity from orderType. It also receives the loading
     * state from onLoadingChanged.
     */
    private MDBaseFragment mainFragment;
    /**
     * Intermediate page between the list and the designer, used only for BLANKET.
     */
    private MDBaseFragment itemFragment;
    /**
     * Checked on back: a mug or pillow text editor handles back itself, and any other edit page
     * returns to the designer for the current template.
     */
    private MDBaseFragment editFragment;

    /**
     * Optional "post_upsell" object of the order JSON. It is null when that key is missing.
     */
    private JSONObject postUpsellInfo;

    /**
     * The order the upsell goes with, from the "orderInfo" extra; its id is the base's
     * originalOrderId, which the cart and payment pages are handed.
     */
    private JSONObject orderJson;

    /**
     * One Timer serves the whole activity. A cancelled java.util.Timer rejects new schedules, so
     * any cancel ends the timeout for the rest of this activity's life.
     */
    private Timer timeoutTimer = new Timer();
    /**
     * Deadline in epoch milliseconds, 0 until set. A value saved under "TimeOutTimeStamp" takes
     * precedence over computing a fresh deadline.
     */
    private long timeoutTimestamp = 0;


    /**
     * on create.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is resized to sit above the soft keyboard instead of being covered by it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Puts the base checkout in upsell mode. onOrderPlaced sets this again after an order is
        // placed.
        checkoutMode = CheckoutFactory.CheckoutType.UPSELL;

        if (!restored) {

            // Steps stop at the first exception, which is only printed. orderType is read first
            // and survives a missing or malformed "orderInfo", while paymentMethod3 and
            // orderSummary are then left unset.
            try {
                // The product type chooses the helper, fragments and titles below. When the extra
                // is absent, orderType keeps the value the base already holds.
                Serializable serializable = getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT");
                if (serializable != null) {
                    orderType = (ProductType) serializable;
                }

                String orderinfo = getIntent().getStringExtra("orderInfo");
                orderJson = new JSONObject(orderinfo);
                // getString throws when "orderID" is missing, which skips postUpsellInfo, the
                // payment method and the summary.
                originalOrderId = orderJson.getJSONObject("orderInfo").getString("orderID");
                postUpsellInfo = orderJson.optJSONObject("post_upsell");

                paymentMethod3 = (CheckoutFactory.PaymentMethod) getIntent().getSerializableExtra("PayMethod");

                if (getIntent().hasExtra("OrderSummary")) {
                    orderSummary = (OrderSummary) getIntent().getSerializableExtra("OrderSummary");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Also covers a restored start, or a failed parse that left the id empty, by taking the
        // manager's current order id.
        if (TextUtils.isEmpty(originalOrderId)) {
            originalOrderId = UpsellManager.getInstance().getOrderId();
        }

        // Reports that the design page was opened. The reply is only logged, and errors are
        // ignored.
        JallaTorApi.getsInstance().trackMugs("design_page", new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Logger.d("urlTrackMugs", (json != null ? json.toString() : ""));
            }

            @Override
            public void onError(JSONObject error) {

            }
        });

        setContentView(R.layout.fp_activity_upsell_template);
        // Titled with the deal on offer, as the deals' own template page is.
        if (UpsellSession.getInstance().getCurrentOrder() != null
                && !TextUtils.isEmpty(UpsellSession.getInstance().getCurrentOrder().getTitle())) {
            setTitle(UpsellSession.getInstance().getCurrentOrder().getTitle());
        }

        layoutFragment = findViewById(R.id.layout_fragment);

        saveButton = findViewById(R.id.editor_save_button);
        saveButton.setText(R.string.TXT_BUTTON_CONTINUE);
        // A tap without a designer page, or one whose designer refuses canContinue, does nothing.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (upsellFragment != null && upsellFragment.canContinue()) {
                    continueUpsell();
                }
            }
        });

        // Sets up the helper for blanket, pillow or mask, or fetches journal SKU info, before the
        // first page is shown. MUG and other types need nothing here.
        if (orderType == ProductType.BLANKET) {
            BlanketProductManager.getInstance().init();
        } else if (orderType == ProductType.PILLOW) {
            DreamyProductManager.getInstance().init();
        } else if (orderType == ProductType.MASK) {
            MaskMcProductHelper.getInstance().init();
        } else if (orderType == ProductType.JOURNAL){
            McNotebookSkuProvider.getInstance().getAllSkuInfos();
        }

        showMainFragment();

        // The home state is marked as checkout-clicked unless the upsell came from a deeplink.
        if(!UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource())){
            HomeState.setCheckoutClicked(true);
        }

        if (savedInstanceState != null) {
            Logger.d("UpsellActivity", "onCreate--->savedInstanceState != null");

            if (savedInstanceState.containsKey("TimeOutTimeStamp")) {
                timeoutTimestamp = savedInstanceState.getLong("TimeOutTimeStamp");
            }
        }

        // Runs on every creation, whether restored or not.
        UpsellManager.getInstance().markPendingUpsell();

        if (!restored) {
            // Types other than the five designer products show the manager's confirmation dialog
            // instead. onCreate runs on the UI thread, so runOnUiThread runs it immediately.
            if (orderType != ProductType.MUG && orderType != ProductType.PILLOW
                    && orderType != ProductType.JOURNAL && orderType != ProductType.MASK
                    && orderType != ProductType.BLANKET) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        UpsellManager.showConfirmationDlg(FPUpsellTemplateActivity.this);
                    }
                });
            }

            Logger.d("==================", "product:" + orderType.toString());
            // The timeout is armed only on a fresh start, and only when the manager holds an offer
            // for this product.
            if (UpsellManager.getInstance().hasUpsellFor(orderType)) {

                if (timeoutTimestamp == 0) {
                    // the upsell times out 18 minutes after it is first shown
                    timeoutTimestamp = System.currentTimeMillis() + 1080000L;
                }
                // First run is at the deadline, or at once if the deadline has passed, then every
                // 30 s until cancelled. Each run calls refuseUpsell on the timer thread. Example:
                // deadline 1 000 000 with now at 1 000 500 gives new Date(), so the first refusal
                // is immediate.
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Logger.d("==================", "refuseUpsell:");
                        refuseUpsell();
                    }
                }, timeoutTimestamp < System.currentTimeMillis() ? new Date() : new Date(timeoutTimestamp), 30 * 1000);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base handles the result first, then the designer page gets it too.
        super.onActivityResult(requestCode, resultCode, data);

        if (upsellFragment != null) {
            upsellFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * go on order placed.
     */
    @Override
    protected void onOrderPlaced(JSONObject responseJson) {
        // Fills orderSummary from the placed-order response. It then re-enters upsell checkout
        // with the manager's new order id and requests a fresh payment token.
        OrderSummary.convertResponseToOrderInfo(responseJson, orderSummary);

        checkoutMode = CheckoutFactory.CheckoutType.UPSELL;
        refreshOrderInfo();
        refreshPayment();
    }


    @Override
    public void onPaymentResponseWithType(JSONObject paymentData, String paymentType) {
        super.onPaymentResponseWithType(paymentData, paymentType);

        // Any payment response stops the automatic refusal.
        timeoutTimer.cancel();
        Logger.d("==================", "timer.cancel");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After cancel, no further refusal runs once the activity is gone.
        timeoutTimer.cancel();
        Logger.d("==================", "timer.cancel");
    }

    /**
     * on backPressed.
     */
    @Override
    public void onBackPressed() {
        // The keyboard is hidden before any page changes, so it does not stay open over the new
        // page.
        JsonUtils.hideSoftKeyboard(this, layoutFragment);

        // Back checks pages in this order: designer, item page, edit page, list. The first visible
        // one handles back and returns.
        if (upsellFragment != null && upsellFragment.isVisible()) {
            // From the designer, a blanket goes back to its item page for the same template, and
            // any other type goes to the list.
            switch (orderType) {
                case BLANKET:
                    showItemFragment(getTemplateId());
                    break;
                default:
                    showMainFragment();
                    break;
            }
            return;
        }

        if (itemFragment != null && itemFragment.isVisible()) {
            showMainFragment();
            return;
        }

        if (editFragment != null && editFragment.isVisible()) {
            if (editFragment instanceof MugTextEditFragment) {
                ((MugTextEditFragment) editFragment).handleBack();
            } else if (editFragment instanceof PillowTextEditFragment) {
                ((PillowTextEditFragment) editFragment).handleBack();
            } else {
                showUpsellFragment(getTemplateId());
            }
            return;
        }

        if (mainFragment != null && mainFragment.isVisible()) {
            // From a deeplink with a "from" value, a shamrock, blanket or dreamy campaign asks to
            // cancel when the manager holds a cart item and refuses otherwise. A mask campaign
            // refuses only when there is no cart item, no stored masks and no edits. Any other
            // deeplink case leaves the page as it is.
            if (UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource())) {
                if (DeepLinkManager.sharedController().hasFromValue() && (HomeAnimatorUtils.isShamrock() || HomeAnimatorUtils.isMcBlanket() || HomeAnimatorUtils.isMcDreamy())) {
                    if(UpsellManager.getInstance().getCartItem() != null){
                        confirmCancelUpsell();
                    }else{
                        refuseUpsell();
                    }
                }
                if(DeepLinkManager.sharedController().hasFromValue() && HomeAnimatorUtils.isMcMask()){
                    if((UpsellManager.getInstance().getCartItem() == null) && MaskRepository.getInstance().getCount() <= 0 && !MaskRepository.getInstance().hasEdits()){
                        refuseUpsell();
                    }else{
                        confirmCancelUpsell();
                    }

                }
            } else {
                // Restored and not from a deeplink: while the manager still holds an offer, back
                // does nothing. Otherwise a chosen design or cart items for this product ask to
                // cancel, and an empty state leaves the activity.
                if (restored) {
                    if (!UpsellManager.getInstance().hasUpsellFor(orderType)) {
                        if (upsellFragment != null && upsellFragment.currentItem != null) {
                            confirmCancelUpsell();
                        } else {
                            // Starts empty so a null orderType counts as having no cart items.
                            List<Cart.CartItem> cartItems = new ArrayList<>();
                            if (orderType != null) {
                                cartItems = Cart.getInstance().getItemsFor(orderType);
                            }
                            if (cartItems != null && cartItems.size() != 0) {
                                confirmCancelUpsell();
                            } else {
                                // Each flag pairs a campaign with its own product type, so a
                                // deeplinked campaign clears and refuses only its own product's
                                // upsells.
                                boolean deeplinkWithFrom = DeepLinkManager.sharedController().hasFromValue() && UpsellManager.getInstance().getUpsellSource().getName() == "deeplink";
                                boolean shamrockMug = HomeAnimatorUtils.isShamrock() && ProductType.MUG == orderType;
                                boolean mcBlanket = HomeAnimatorUtils.isMcBlanket() && ProductType.BLANKET == orderType;
                                boolean mcMask = HomeAnimatorUtils.isMcMask() && ProductType.MASK == orderType;
                                boolean mcDreamy = HomeAnimatorUtils.isMcDreamy() && ProductType.PILLOW == orderType;
                                if (deeplinkWithFrom && (shamrockMug || mcBlanket || mcDreamy || mcMask)) {
                                    if(orderType != null){
                                        Cart.getInstance().clearUpsellsFor(orderType);
                                    }
                                    refuseUpsell();
                                }
                                // Also runs after a refusal, so the activity is left in both
                                // branches.
                                super.onBackPressed();
                            }
                        }
                    }
                } else {
                    // Back from the template list of an upsell asks whether to cancel the offer.
                    confirmCancelUpsell();
                }
            }
            return;
        }

        // No tracked page is visible, so the default back applies.
        super.onBackPressed();
    }

    /**
     * override to handle ActionBar icon click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The up arrow behaves like back. The super call still runs afterwards.
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Template last opened in the designer. It is null until showUpsellFragment runs, and back
     * from edit or blanket pages uses it.
     */
    public String getTemplateId() {
        return templateId;
    }

    private void showFragment(Fragment fragment) {
        // A null page is ignored, which covers product types without a list, item or designer
        // page.
        if (fragment == null) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Runs earlier commits first, so getFragments and isAdded see their results.
        fragmentManager.executePendingTransactions();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        final int animInId = R.anim.fade_in;
        final int animOutId = R.anim.fade_out;
        transaction.setCustomAnimations(animInId, animOutId, animInId, animOutId);

        // Every added page is hidden and the target is shown or added. Hidden pages keep their
        // state for the next switch.
        try {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment f : fragments) {
                    if (f != null) {
                        transaction.hide(f);
                    }
                }
            }

            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                transaction.add(R.id.layout_fragment, fragment);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // If building the show/hide transaction fails, the target replaces whatever is in the
            // container.
            transaction.replace(R.id.layout_fragment, fragment);
        }

        // A commit after state has been saved throws IllegalStateException. That is printed, and
        // the switch does not happen.
        try {
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void showMainFragment() {
        Toolbar toolbar = getToolbar();
        // The list page uses a 16 dp start inset. The item and designer pages use -16 dp.
        toolbar.setContentInsetsRelative(JsonUtils.dipToPixels(16), 0);

        if (getSupportActionBar() != null) {
            // The up arrow is shown only for MASK, or for a deeplinked shamrock, blanket or dreamy
            // campaign with a "from" value. Otherwise the list is the first page.
            getSupportActionBar().setDisplayHomeAsUpEnabled(
                    ((UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource()) && DeepLinkManager.sharedController().hasFromValue() && (HomeAnimatorUtils.isShamrock() || HomeAnimatorUtils.isMcBlanket() || HomeAnimatorUtils.isMcDreamy())) || (orderType == ProductType.MASK))
            );
        }

        saveButton.setVisibility(View.INVISIBLE);
        // The list page's class is chosen once by product type. The default branch only sets a
        // title, and showFragment ignores a null list page.
        switch (orderType) {
            case BLANKET:
                if (mainFragment == null) {
                    mainFragment = new McBlanketViewPagerFragment();
                }
                setViewText(R.id.editor_bar_title, R.string.TXT_MAKE_BLANKET);
                break;
            case PILLOW:
                if (mainFragment == null) {
                    mainFragment = new PillowViewPagerFragment();
                }
                setViewText(R.id.editor_bar_title, R.string.TXT_MAKE_MY_PILLOW);
                break;
            case JOURNAL:
                if (mainFragment == null) {
                    mainFragment = new JournalViewPagerFragment();
                }
                setViewText(R.id.editor_bar_title, R.string.TXT_MAKE_MY_JOURNAL);
                break;
            case MASK:
                if (mainFragment == null) {
                    mainFragment = new MaskViewPagerFragment();
                }
                setViewText(R.id.editor_bar_title, R.string.TXT_CHOOSE_MY_DESIGN);
                break;
            case MUG:
                if (mainFragment == null) {
                    mainFragment = new MugViewPagerFragment();
                }
                setViewText(R.id.editor_bar_title, R.string.TXT_CHOOSE_YOUR_DESIGN);
                break;
            default:
                setViewText(R.id.editor_bar_title, R.string.TXT_CHOOSE_YOUR_DESIGN);
                break;
        }

        showFragment(mainFragment);
    }

    /**
     * Only BLANKET has an item page. For other types itemFragment stays as it is and may be null,
     * which showFragment ignores.
     */
    public void showItemFragment(String template) {
        Toolbar toolbar = getToolbar();
        toolbar.setContentInsetsRelative(JsonUtils.dipToPixels(-16), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        switch (orderType) {
            case BLANKET:
                setViewText(R.id.editor_bar_title, R.string.TXT_MAKE_BLANKET);
                if (itemFragment == null) {
                    itemFragment = new McBlanketItemFragment();
                }
                ((McBlanketItemFragment) itemFragment).setTemplateId(template);
                break;

            default:
                break;
        }
        showFragment(itemFragment);
    }

    public void showUpsellFragment(String template) {
        // Stored before the page switch, so back from an edit or blanket page can reopen this
        // template.
        templateId = template;
        Toolbar toolbar = getToolbar();
        toolbar.setContentInsetsRelative(JsonUtils.dipToPixels(-16), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        saveButton.setVisibility(View.INVISIBLE);
        // The designer's class is fixed when it is first created. Later calls only reset its
        // template, even if the campaign or helper state has changed since.
        switch (orderType) {
            case BLANKET:
                setViewText(R.id.editor_bar_title, R.string.TXT_MAKE_BLANKET);
                if (upsellFragment == null) {
                    upsellFragment = new McBlanketFragment();
                }
                ((McBlanketFragment) upsellFragment).setTemplateId(template);
                break;
            case MUG:
                // The shamrock designer needs a deeplink source, a "from" value and the shamrock
                // campaign. Otherwise the template's mug style picks the title: style 3 gets its
                // own title, and anything else, including an unknown template, gets the style 2
                // title.
                boolean isShamrock = UpsellSource.isFromDeeplink(UpsellManager.getInstance().getUpsellSource()) && DeepLinkManager.sharedController().hasFromValue() && HomeAnimatorUtils.isShamrock();
                if (isShamrock) {
                    setViewText(R.id.editor_bar_title, R.string.TXT_MAKE_MY_MUG);
                } else {
                    MugTemplate mugTemplate = Price.getMugTemplate(template);
                    if (mugTemplate != null && mugTemplate.isMugStyle3()) {
                        setViewText(R.id.editor_bar_title, R.string.TXT_MAKE_MY_MUG_3);
                    } else {
                        setViewText(R.id.editor_bar_title, R.string.TXT_MAKE_MY_MUG_2);
                    }
                }

                if (upsellFragment == null) {
                    if (isShamrock) {
                        upsellFragment = new MugShamrockFragment();
                    } else {
                        upsellFragment = new MugFragment();
                    }
                }

                ((MugFragment) upsellFragment).setTemplateId(template);
                break;
            case PILLOW:
                setViewText(R.id.editor_bar_title, R.string.TXT_MAKE_MY_PILLOW);
                if (upsellFragment == null) {
                    // The dreamy designer is used while its product manager is active, otherwise
                    // the plain pillow designer.
                    upsellFragment = (DreamyProductManager.getInstance().isActive()) ? new McDreamyFragment() : new PillowFragment();
                }

                if (upsellFragment instanceof McDreamyFragment) {
                    ((McDreamyFragment) upsellFragment).setTemplateId(template);
                } else {
                    ((PillowFragment) upsellFragment).setTemplateId(template);
                }
                break;
            case JOURNAL:
                setViewText(R.id.editor_bar_title, R.string.TXT_MAKE_MY_JOURNAL);
                if (upsellFragment == null) {
                    // Journal and mask pages receive the template as a "templateId" argument when
                    // created, and through the setter on later calls.
                    Bundle args = new Bundle();
                    args.putString("templateId", template);
                    upsellFragment = new JournalFragment();
                    upsellFragment.setArguments(args);

                } else {
                    ((JournalFragment) upsellFragment).setTemplateId(template);
                }
                break;
            case MASK:
                setViewText(R.id.editor_bar_title, R.string.TXT_PERSONALIZE_MASK);
                if (upsellFragment == null) {
                    Bundle args = new Bundle();
                    args.putString("templateId", template);
                    upsellFragment = new MaskFragment();
                    upsellFragment.setArguments(args);
                } else {
                    ((MaskFragment) upsellFragment).setTemplateId(template);
                }
                break;
            default:
                break;
        }

        showFragment(upsellFragment);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * The designer tells whether its design may go on: the continue button follows.
     */
    @Override
    public void onUpsellResult(boolean isEnabled) {
        // Only the enabled state changes here. Visibility is left as the page switch set it.
        saveButton.setEnabled(isEnabled);
    }

    /**
     * The designer put the design in the deal's cart (which the deal's cart page sends): the deal
     * is taken, in upsell mode as the deals' own pages enter it, the offer no longer times out, and
     * that page opens.
     */
    @Override
    public void onUpsellFinished() {
        UpsellSession.getInstance().enterUpsellMode();
        timeoutTimer.cancel();
        openUpsellCart();
    }

    public void continueUpsell() {
        // The base checkout receives the timeout timer along with the request.
        continueCheckout(timeoutTimer);
    }

    public void refuseUpsell() {
        // Records a "no_thanks" event, then lets the base end the flow, handing it the timer. The
        // timeout task also calls this, so it can run on the timer thread.
        JallaTorApi.getsInstance().trackMugs("no_thanks", new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                Logger.d("urlTrackMugs", (json != null ? json.toString() : ""));
            }

            @Override
            public void onError(JSONObject error) {

            }
        });

        finishUpsellFlow(timeoutTimer);
    }

    public void confirmCancelUpsell() {
        // A failure while building or showing the dialog is printed and otherwise ignored.
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.TXT_ARE_YOU_SURE)
                    .setMessage(R.string.DLG_TEXT_CANCEL_UPSELL)
                    .setPositiveButton(R.string.TXT_YES,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Yes removes this product's upsells from the cart before
                                    // refusing. For a mask it also removes the mask cart items and
                                    // clears the repository.
                                    if(orderType != null){
                                        Cart.getInstance().clearUpsellsFor(orderType);
                                    }
                                    if(ProductType.MASK == orderType){
                                        Cart.getInstance().removeItemsFor(ProductType.MASK);
                                        MaskRepository.getInstance().clear();
                                    }
                                    refuseUpsell();
                                    if (ProductType.MASK == orderType) {
                                        MaskRepository.getInstance().getItems().clear();
                                    }
                                }
                            }
                    )
                    .setNegativeButton(R.string.TXT_NO,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // No only closes the dialog, and the page stays as it is.
                                    dialog.dismiss();
                                }
                            }
                    )
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        super.onLoadingChanged(isLoading);

        // The list page shows the same loading state as the activity.
        if (mainFragment != null) {
            mainFragment.setLoading(isLoading);
        }
    }

    private void setViewText(int viewId, int textId) {
        TextView view = findViewById(viewId);
        // A view id that is not in the current layout is skipped.
        if (view != null) {
            view.setText(textId);
        }
    }

    /**
     * After an order was placed the upsell goes on with the order id the manager now holds.
     */
    private void refreshOrderInfo() {
        originalOrderId = UpsellManager.getInstance().getOrderId();
    }

    /**
     * A new payment needs a fresh Braintree token.
     */
    private void refreshPayment() {
        loadBraintreeToken();
    }
}
