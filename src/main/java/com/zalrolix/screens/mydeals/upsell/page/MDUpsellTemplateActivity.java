package com.zalrolix.screens.mydeals.upsell.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.model.SizeF;

import java.util.ArrayList;

import com.alnoro.jallator.workflow.pages.homeAnimator.HomeAnimatorUtils;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.base.UpsellActionListener;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BlanketProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.McBlanketViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicTextEditFragment;
import com.zalrolix.screens.mydeals.upsell.product.journal.page.JournalFragment;
import com.zalrolix.screens.mydeals.upsell.product.journal.page.JournalViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.screens.mydeals.upsell.product.mask.page.MaskFragment;
import com.zalrolix.screens.mydeals.upsell.product.mask.page.MaskViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugShamrockFragment;
import com.zalrolix.screens.mydeals.upsell.product.mug.page.MugViewPagerFragment;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.page.PhotoBundleFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.McDreamyFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.PillowFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.page.PillowViewPagerFragment;

/**
 * The designer screen of a template product: it shows the designer page of the product it is
 * started for (INTENT_PARAM_PRODUCT: mug, mask, pillow, blanket, journal, photo bundle or dynamic),
 * titled with the deal, above an action button that a page shows when it uses it, and
 * switches to the journal's page list, a page's detail or the caption editor as the pages ask.
 * The deal's order ("orderInfo"), shipping method and whether it came from My Deals are kept as
 * the extras give them.
 */
public class MDUpsellTemplateActivity extends AppCompatActivity implements UpsellSession.UpsellListener, UpsellActionListener {
    public static final String EXTRA_PRODUCT = "INTENT_PARAM_PRODUCT";
    public static final String EXTRA_ORDER_INFO = "orderInfo";
    public static final String EXTRA_SHIPPING_METHOD = "ShippingMethod";
    public static final String EXTRA_FROM_MYDEALS = "INTENT_PARAM_FROM_MYDEALS";
    // One id for every instance, so the page restored after a rotation finds its container.
    private static final int CONTAINER_ID = View.generateViewId();

    /**
     * Set once the page's reveal hints were shown.
     */
    public boolean revealsShown = false;

    private ProductType productType;
    private String orderInfo;
    private String shippingMethod;
    private boolean fromMyDeals;
    private FrameLayout container;
    private Button actionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        productType = (ProductType) intent.getSerializableExtra(EXTRA_PRODUCT);
        if (productType == null) {
            productType = UpsellSession.getInstance().getProductType();
        }
        orderInfo = intent.getStringExtra(EXTRA_ORDER_INFO);
        shippingMethod = intent.getStringExtra(EXTRA_SHIPPING_METHOD);
        fromMyDeals = intent.getBooleanExtra(EXTRA_FROM_MYDEALS, false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        actionButton = new Button(this);
        actionButton.setVisibility(View.GONE);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(actionButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        if (UpsellSession.getInstance().getCurrentOrder() != null
                && !TextUtils.isEmpty(UpsellSession.getInstance().getCurrentOrder().getTitle())) {
            setTitle(UpsellSession.getInstance().getCurrentOrder().getTitle());
        }

        // The campaign product's sizes, which its designer and cart pick from, are set up before
        // the designer is built, as the upsell template screen does.
        if (productType == ProductType.BLANKET) {
            BlanketProductManager.getInstance().init();
        } else if (productType == ProductType.PILLOW) {
            DreamyProductManager.getInstance().init();
        } else if (productType == ProductType.MASK) {
            MaskMcProductHelper.getInstance().init();
        }

        if (savedInstanceState == null) {
            UpsellSession.getInstance().enterUpsellMode();
            showFragment(createMainFragment(), false);
        }
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    public boolean isFromMyDeals() {
        return fromMyDeals;
    }

    public Button getActionButton() {
        return actionButton;
    }

    private Fragment createMainFragment() {
        if (productType == ProductType.JOURNAL) {
            return new JournalViewPagerFragment();
        } else if (productType == ProductType.PHOTOBUNDLE) {
            return new PhotoBundleFragment();
        } else if (productType == ProductType.MUG) {
            return new MugViewPagerFragment();
        } else if (productType == ProductType.MASK) {
            return new MaskViewPagerFragment();
        } else if (productType == ProductType.PILLOW) {
            return new PillowViewPagerFragment();
        } else if (productType == ProductType.BLANKET) {
            return new McBlanketViewPagerFragment();
        }
        return dynamicPage();
    }

    /**
     * The dynamic designer opens on the product's first template, with an item made from it under
     * the template's key (the key the page and its size switch look items up by).
     */
    private DynamicFragment dynamicPage() {
        DynamicFragment fragment = new DynamicFragment();
        ArrayList<String> templateIds = DynamicProductManager.getInstance().getTemplateIds();
        if (!templateIds.isEmpty()) {
            String key = templateIds.get(0);
            if (DynamicItemRepository.getInstance().getItem(key) == null) {
                DynamicItemRepository.getInstance().put(key, new DynamicItem(key, ""));
            }
            fragment.setItemKey(key);
        }
        return fragment;
    }

    /**
     * Opens the designer of the product on a template picked from its template list, as the
     * upsell template screen's showUpsellFragment does; back returns to the list.
     */
    public void showUpsellFragment(String template) {
        Fragment fragment;
        if (productType == ProductType.MUG) {
            fragment = HomeAnimatorUtils.isShamrock() ? new MugShamrockFragment() : new MugFragment();
        } else if (productType == ProductType.MASK) {
            fragment = new MaskFragment();
        } else if (productType == ProductType.PILLOW) {
            fragment = DreamyProductManager.getInstance().isActive() ? new McDreamyFragment() : new PillowFragment();
        } else if (productType == ProductType.BLANKET) {
            fragment = new McBlanketFragment();
        } else {
            return;
        }
        Bundle args = new Bundle();
        args.putString("templateId", template);
        fragment.setArguments(args);
        showFragment(fragment, true);
    }

    /**
     * Shows a page; the action button stays hidden unless the page uses it (the caption editor's
     * done button).
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        actionButton.setVisibility(View.GONE);
        Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
        args.putBoolean(EXTRA_FROM_MYDEALS, fromMyDeals);
        fragment.setArguments(args);
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment)
                    .addToBackStack(null).commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment)
                    .commitAllowingStateLoss();
        }
    }

    private Fragment journalPage(String templateId) {
        JournalFragment fragment = new JournalFragment();
        Bundle args = new Bundle();
        args.putString("templateId", templateId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCurrentPageKey(String pageKey) {
        BaseTemplateManager.getInstance().setCurrentPageKey(pageKey);
    }

    /**
     * Opens the journal page of that template.
     */
    public void showPageDetail(String templateId) {
        showFragment(journalPage(templateId), true);
    }

    /**
     * Shows the page of that template again, in place of the page shown.
     */
    public void reopenPage(String templateId, int position) {
        getSupportFragmentManager().popBackStackImmediate();
        setCurrentPageKey(templateId);
        showFragment(journalPage(templateId), true);
    }

    public void startNewJournal() {
        setCurrentPageKey(null);
        showFragment(new JournalViewPagerFragment(), false);
    }

    public void continueJournal() {
        showPageDetail(BaseTemplateManager.getInstance().getCurrentPageKey());
    }

    /**
     * Starts a further item of the same product.
     */
    public void startNewProduct() {
        getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFragment(createMainFragment(), false);
    }

    /**
     * Shows the designer page of that item: the page the caption editor was opened from, when it
     * is that item's, else a new one (a new page in place of the one shown went away while its
     * layout was still pending, which then threw).
     */
    public void showItemPreview(String itemId) {
        if (getSupportFragmentManager().popBackStackImmediate()) {
            Fragment shown = getSupportFragmentManager().findFragmentById(container.getId());
            if (shown instanceof DynamicFragment && TextUtils.equals(((DynamicFragment) shown).getItemKey(), itemId)) {
                actionButton.setVisibility(View.GONE);
                return;
            }
        }
        DynamicFragment fragment = new DynamicFragment();
        fragment.setItemKey(itemId);
        showFragment(fragment, false);
    }

    /**
     * Opens the caption editor on a caption of that item.
     */
    public void editCaption(String itemId, int index, String captionId) {
        DynamicTextEditFragment fragment = new DynamicTextEditFragment();
        fragment.setItemId(itemId);
        fragment.setFocusedCaptionId(captionId);
        showFragment(fragment, true);
    }

    /**
     * A design was saved: the action button goes on.
     */
    public void onItemSaved() {
        actionButton.setEnabled(true);
    }

    public void openCtaPage(String url) {
        if (!TextUtils.isEmpty(url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * Ends the upsell with the designs bought: checkout goes on with them.
     */
    public void continueToCart() {
        MyDealsStatus.myDealsCheckOut(true);
        finishUpsell();
    }

    /**
     * Ends the upsell without a purchase and goes on to checkout.
     */
    public void skipToCheckout() {
        MyDealsStatus.myDealsCheckOut(false);
        finishUpsell();
    }

    public void skipUpsell() {
        MyDealsStatus.myDealsNoThanks(this);
        finishUpsell();
    }

    /**
     * The page tells whether the design may go on: the action button follows.
     */
    @Override
    public void onUpsellResult(boolean success) {
        actionButton.setEnabled(success);
    }

    @Override
    public void onUpsellFinished() {
    }

    /**
     * The designer pages keep their own size; this screen has no size, reset or loading step.
     */
    @Override
    public void onSizeChanged(SizeF selectedSizeInch) {
    }

    @Override
    public void onUpsellReset() {
    }

    @Override
    public void onUpsellLoaded() {
    }

    @Override
    public void submitUpsell() {
        continueToCart();
    }

    @Override
    public void showCancelDialog() {
        skipUpsell();
    }

    /**
     * A page's items are in the cart (the photo bundle's submit): checkout goes on with them.
     */
    @Override
    public void onContinue() {
        continueToCart();
    }

    public void finishUpsell() {
        UpsellSession.getInstance().finishUpsellListener();
        setResult(RESULT_OK);
        finish();
    }
}
