/*
 * Runs the design page for one dynamic upsell item. It inflates the page, styles it from a
 * "designer" screen config or an optional "designer_reveals" one, builds a PCUView for the item's
 * template layout, and wires up the add-to-order button, the "no thanks" link, the quantity picker
 * and photo selection. The item lives in DynamicItemRepository under itemKey, which must be set
 * before the view is created; selectSize can later move it to another key. Laying out the PCU view
 * waits on bannerLoaded: every banner outcome sets it and calls refreshBanner, which posts
 * layoutPcuView until the container has a measured size. A DynamicPageViewModel holds quantity,
 * photo and bundle state, and observers push that state into the label and the button;
 * add-to-order checks photos and captions, then saves the item and rebuilds the session's list of
 * designed items.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.image.ImageUtils;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.AppStrings;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDPhoto;
import com.zalrolix.fplib.tools.ViewSnapshotUtil;
import com.zalrolix.fplib.workflow.edit.PhotoEditActivity;
import com.zalrolix.fplib.workflow.edit.PhotoEditHelperBase;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoConstants;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellOffer;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPageBuilder;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls.AddAnotherHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls.DynamicControlsManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicPhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.SlotLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption2;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleOptions;
import com.zalrolix.slazzer.SlazzerHelper;
import com.zalrolix.ui.ViewDrawablesKt;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.SizeAndCountPickerDialog;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Most binding methods read activeTemplate rather than a fixed config. It starts as the designer
 * config, may become the reveals config in onCreateView, and goes back only through
 * switchToDesignerTemplate, which re-runs the binders.
 */
public class DynamicFragment extends MDBaseDesignFragment implements UpsellSession.UpsellListener {

    private static final String TAG = "DynamicFragment";

    /**
     * Rebuilt on every layoutPcuView pass, and the previous instance is removed from pcuContainer.
     * It is null until the first pass with a measured container, which openPhotoSelector checks
     * before doing anything.
     */
    public volatile PCUView pcuView;
    /**
     * Applied to each new pcuView at the end of layoutPcuView. selectSize sets both to its
     * positive scale argument, or back to 1.0 otherwise, so a scale of 0.8 draws the design at 80%
     * on the next layout pass.
     */
    private double scaleX = 1.0;
    private double scaleY = 1.0;
    /**
     * Set by addToCart and onUpsellFinished. The next onResume or onHiddenChanged(false) runs
     * resetDesignState once and clears it again.
     */
    private boolean isResumeRefresh = false;
    /**
     * Decided once in onCreateView (a reveals config exists and the activity has not shown reveals
     * yet) and cleared only by switchToDesignerTemplate. While it is true, add-to-order opens the
     * photo selector instead of adding to the order, and the button stays enabled.
     */
    private boolean showReveals = false;
    public MDUpsellTemplateActivity upsellActivity;

    private AppCompatButton addToOrderButton;
    private ImageView bannerImage;
    private LinearLayout qtyPickerLayout;
    private LinearLayout bottomLayout;
    protected RelativeLayout bannerContainer;
    private String itemKey;
    /**
     * Set when a reveals config exists but the activity already showed reveals. The next
     * layoutPcuView opens the photo selector once and clears it, so that page starts in photo
     * selection without the overlay.
     */
    private boolean isRevealView = false;

    /**
     * Both configs are read from DynamicProductManager when the fragment is constructed.
     * revealsTemplate may be null, and each use of it checks for that first.
     */
    public UpsellScreenConfig designerTemplate = DynamicProductManager.getInstance().getTemplateSlot("designer");
    public UpsellScreenConfig revealsTemplate = DynamicProductManager.getInstance().getTemplateSlot("designer_reveals");
    public UpsellScreenConfig activeTemplate = designerTemplate;
    public DynamicPageViewModel viewModel;
    /**
     * Gate for refreshBanner, so the PCU layout starts only after the banner has been placed or
     * skipped. Each banner path sets it to true: banner hidden, cached JSON, fetched JSON (success
     * or failure), loaded image, empty URL, and onBannerHidden.
     */
    private boolean bannerLoaded = false;

    public UpsellScreenConfig getDesignerTemplate() {
        return designerTemplate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to MDUpsellTemplateActivity; any other host throws
        // ClassCastException here. The methods below reach that activity for reveals state,
        // caption editing, navigation and resources.
        upsellActivity = (MDUpsellTemplateActivity)getActivity();
    }

    @Override
    public void onDestroy() {
        // Hides the shared DynamicControlsManager control before teardown; onResume and
        // onHiddenChanged show it again for this fragment.
        DynamicControlsManager.INSTANCE.hideCurrentControl();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the item on pause, as onHiddenChanged does when the page is hidden, so edits
        // survive leaving the page.
        DynamicItemRepository.getInstance().persist(itemKey);
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        cachedBitmap = null;
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the photo and quantity state that drives the add-to-order button, then
        // rebinds the quantity picker from the stored item so a quantity changed elsewhere shows
        // up.
        refreshControls(pcuView);
        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);
        bindQuantityPicker(item);

        DynamicControlsManager.INSTANCE.showCurrentControl(this);

        // A save or finished upsell since the last visit sets this flag; resetting here runs once
        // per such event.
        if (isResumeRefresh) {
            resetDesignState();
            isResumeRefresh = false;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // When shown, this page publishes its own template, theme and SKU back to the shared
        // DynamicProductManager, rebuilds the socks overlay and re-lays out through refreshBanner;
        // when hidden, it persists the item. Any exception is printed and swallowed, so a missing
        // item leaves the page partly refreshed.
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {
                refreshControls(pcuView);

                if (isResumeRefresh) {
                    resetDesignState();
                    isResumeRefresh = false;
                }

                DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);

                // UTD-format configs look up the product by the item's SKU key. Otherwise the
                // first product of the session page is used, as onCreateView does.
                if (DynamicProductManager.getInstance().getCurrentConfig().templateIsUtdFormat) {
                    upsellProduct = MyDealsUpsellManager.getInstance().getProduct(item.getSkuKey());
                } else {
                    upsellProduct = UpsellSession.getInstance().getPage().getProducts().get(0);
                }

                DynamicProductManager.getInstance().setSelectedTemplate(itemKey);
                DynamicProductManager.getInstance().setCurrentThemeId(item.getBackgroundId());
                DynamicProductManager.getInstance().setSelectedUpsellId(upsellProduct.getSku());

                // The overlay is rebuilt hidden; sizeSocksOverlay shows it only after the new PCU
                // view reports load complete.
                buildSocksOverlay();

                refreshBanner();

                DynamicControlsManager.INSTANCE.showCurrentControl(this);
            } else {
                DynamicItemRepository.getInstance().persist(itemKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // When the base class reports invalid data, no view is returned and none of the view
        // fields below are bound.
        if (!hasValidData()) {
            return null;
        }

        viewModel = new ViewModelProvider(this).get(DynamicPageViewModel.class);
        rootView = inflater.inflate(R.layout.mydeal_view_dynamic_template, container, false);

        // Background precedence: the reveals config's "page_bg" when it is shown and has a color,
        // then the designer's "page_bg" under the same test, then white. The reveals color wins
        // even when showReveals is false because reveals were already shown;
        // switchToDesignerTemplate later applies only the designer color.
        UpsellScreenConfig.UpsellElementStyle mainBg = revealsTemplate != null ? revealsTemplate.screensByName.get("page_bg") : null;
        String bgColorHex = (mainBg != null && mainBg.show && !TextUtils.isEmpty(mainBg.color))
                ? mainBg.color
                : (designerTemplate.screensByName.get("page_bg") != null
                && designerTemplate.screensByName.get("page_bg").show
                && !TextUtils.isEmpty(designerTemplate.screensByName.get("page_bg").color))
                ? designerTemplate.screensByName.get("page_bg").color
                : null;
        if (!TextUtils.isEmpty(bgColorHex)) {
            rootView.setBackgroundColor(DeviceUtils.colorWithHexString(bgColorHex));
        } else {
            rootView.setBackgroundColor(Color.WHITE);
        }

        revealsContainer = (FrameLayout) rootView.findViewById(R.id.vw_overlay);
        qtyPickerLayout = (LinearLayout) rootView.findViewById(R.id.qty_picker_layout);
        quantityLabel = (TextView) rootView.findViewById(R.id.quantity_label);
        linkText = (TextView) rootView.findViewById(R.id.txt_link);
        pcuContainer = (RelativeLayout) rootView.findViewById(R.id.pcu_view);
        addToOrderButton = (AppCompatButton) rootView.findViewById(R.id.btn_addToOrder);
        bottomLayout = (LinearLayout) rootView.findViewById(R.id.titleLayout);
        bannerContainer = (RelativeLayout) rootView.findViewById(R.id.banner_container);
        bannerImage = (ImageView) rootView.findViewById(R.id.iv_banner);

        // The item must already exist under itemKey: its background id seeds the current theme
        // just below.
        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);

        // Always the first session product here, unlike onHiddenChanged, which looks up by SKU for
        // UTD-format configs.
        upsellProduct = UpsellSession.getInstance().getPage().getProducts().get(0);

        DynamicProductManager.getInstance().setSelectedTemplate(itemKey);
        DynamicProductManager.getInstance().setCurrentThemeId(item.getBackgroundId());
        DynamicProductManager.getInstance().setSelectedUpsellId(upsellProduct.getSku());

        // The two flags are exclusive. With a reveals config and revealsShown false, showReveals
        // is true; with revealsShown true, isRevealView is true; without a reveals config, both
        // are false.
        isRevealView = revealsTemplate != null && upsellActivity.revealsShown;
        showReveals = revealsTemplate != null && !upsellActivity.revealsShown;

        if (showReveals) {
            activeTemplate = revealsTemplate;
        }

        if (activeTemplate != null) {
            // A shown banner loads asynchronously and sets bannerLoaded later. A hidden banner
            // lets the gated PCU layout start at once.
            if (activeTemplate.banner.show) {
                loadBanner();
            } else {
                bannerImage.setVisibility(View.GONE);
                bannerLoaded = true;
                refreshBanner();
            }

            bindAddToOrderButton();
            bindLinkText();

            // During reveals the bottom bar is INVISIBLE rather than GONE, so it keeps its space
            // and the PCU container's measured size does not change when switchToDesignerTemplate
            // makes it visible.
            if (showReveals) {
                bottomLayout.setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bottomLayout.getLayoutParams();
                lp.bottomMargin = DeviceUtils.dp2px(4);
                bottomLayout.setLayoutParams(lp);
            }

            // Controls are applied from the designer config even while reveals show;
            // switchToDesignerTemplate applies them again from activeTemplate.
            DynamicControlsManager.INSTANCE.applyControl(this, designerTemplate, bottomLayout, null);
        }

        bindQuantityPicker(item);

        // The quantity picker is also hidden while reveals show, keeping its space for the same
        // reason as the bottom bar.
        if (showReveals && qtyPickerLayout.getVisibility() == View.VISIBLE) {
            qtyPickerLayout.setVisibility(View.INVISIBLE);
        }

        buildSocksOverlay();

        return rootView;
    }

    /**
     * The button starts disabled. refreshControls enables it while reveals show, or once the item
     * has a photo and a quantity. Its tint is built from the CTA color and dark gray only when a
     * CTA color is set.
     */
    private void bindAddToOrderButton() {
        if (activeTemplate.ctaButton.show) {
            addToOrderButton.setVisibility(View.VISIBLE);
            addToOrderButton.setText(activeTemplate.ctaButton.text);

            if (!TextUtils.isEmpty(activeTemplate.ctaButton.color)) {
                ViewCompat.setBackgroundTintList(addToOrderButton, ViewDrawablesKt.createColorStateList(DeviceUtils.colorWithHexString(activeTemplate.ctaButton.color), upsellActivity.getResources().getColor(R.color.dark_gray)));
            }

            addToOrderButton.setEnabled(false);
            addToOrderButton.setOnClickListener(view -> onAddToOrderClicked(view));
        } else {
            addToOrderButton.setVisibility(View.GONE);
        }
    }

    /**
     * In reveals mode a click opens the selector for the first free slot and logs only the
     * select-photo event. Otherwise the item must pass both checks; with no CTA URL the
     * add-another flow runs, else addToCart must succeed before the CTA page opens. The
     * add-to-order event is logged whether or not the checks pass.
     */
    private void onAddToOrderClicked(View view) {

        if (showReveals) {
            openPhotoSelector(null);

            if (McActivityManager.getInstance().isDeeplinkWithFrom(UpsellSession.getInstance().getFlowType())) {
                HashMap<String, Object> properties = new HashMap();

                properties.put("screen_id", "dynamic_designer");
                properties.put("activity_name", McActivityManager.getInstance().getActivityName());
                AnalyticsManager.getInstance().logEvent("click_select_photo_mcproduct", properties, null);
            }

            return;
        }

        // checkMinimumQuantity shows its own dialog when it fails, so caption warnings are checked
        // only once the photos are complete, and at most one dialog appears per click.
        if (checkMinimumQuantity() && !checkCaptionWarnings()) {
            if (TextUtils.isEmpty(DynamicProductManager.getInstance().getCurrentConfig().ctaButtonUrl)) {
                AddAnotherHelper.INSTANCE.handleAddAnother(this);
            } else {
                if (addToCart()) {
                    upsellActivity.openCtaPage(getItemKey());
                }
            }
        }

        if (McActivityManager.getInstance().isDeeplinkWithFrom(UpsellSession.getInstance().getFlowType())) {
            HashMap<String, Object> properties = new HashMap();
            properties.put("screen_id", "dynamic_designer");
            properties.put("activity_name", McActivityManager.getInstance().getActivityName());
            AnalyticsManager.getInstance().logEvent("click_add_to_order_mcproduct", properties, null);
        }
    }

    private void bindLinkText() {
        if (activeTemplate.noThanks.show) {
            linkText.setVisibility(View.VISIBLE);
            linkText.setTextColor(DeviceUtils.colorWithHexString(activeTemplate.noThanks.color));
            linkText.setText(activeTemplate.noThanks.text);
            linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            // Paint.setFlags replaces every flag, which drops anti-aliasing, so it is switched
            // back on after the underline flag is set.
            linkText.getPaint().setAntiAlias(true);

            linkText.setOnClickListener(view -> onBottomButtonClicked(view));
        } else {
            linkText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Order of outcomes: a session cart item or any repository item continues to the cart;
     * otherwise a bundle product skips to checkout; otherwise the upsell is skipped.
     */
    private void onBottomButtonClicked(View view) {
        if (upsellActivity == null) {
            return;
        }

        if (UpsellSession.getInstance().getCartItem() != null || DynamicItemRepository.getInstance().getItems().size() > 0) {
            upsellActivity.continueToCart();
        } else if (upsellProduct != null && upsellProduct.isBundle()) {
            upsellActivity.skipToCheckout();
        } else {
            upsellActivity.skipUpsell();
        }
    }

    /**
     * Seeds the quantity from the item's count for its SKU key, or for the product SKU when the
     * key is empty. With the qty/price picker off, 0 becomes 1; with it on, 0 stays, and a null
     * item gives 1. The picker is shown and observed only when the active config has a shown
     * "qty_picker" entry.
     */
    private void bindQuantityPicker(final DynamicItem item) {
        int qty;
        DynamicProductManager.ProductConfig config = DynamicProductManager.getInstance().getCurrentConfig();

        if (item != null) {
            qty = item.getQuantity(TextUtils.isEmpty(item.getSkuKey()) ? upsellProduct.getSku() : item.getSkuKey());
            if(!config.qtyPricePickerShow) {
                qty = qty != 0 ? qty : 1;
            }
            viewModel.getQuantity().setValue(qty);
        } else {
            viewModel.getQuantity().setValue(1);
        }

        if (activeTemplate != null && activeTemplate.screensByName.containsKey("qty_picker")) {
            qtyPickerLayout.setVisibility(Objects.requireNonNull(activeTemplate.screensByName.get("qty_picker")).show ? View.VISIBLE : View.GONE);

            UpsellScreenConfig.UpsellElementStyle pickerStyle = activeTemplate.screensByName.get("qty_picker");
            if (pickerStyle.show) {
                qtyPickerView = qtyPickerLayout;
                observeQuantityState(config, pickerStyle);
            }
        }

        // qtyPickerView can also come from setQuantityPickerView, so the click listener goes on
        // whichever view was set last.
        if (qtyPickerView != null) {
            qtyPickerView.setOnClickListener(view -> showQuantityPicker(item, view));
        }
    }

    /**
     * The dialog starts at the current LiveData quantity; its result goes to applyQuantityChange.
     */
    private void showQuantityPicker(final DynamicItem item, final View view) {
        SizeAndCountPickerDialog dialog = new SizeAndCountPickerDialog();

        dialog.setOnResultListener((count, size) -> applyQuantityChange(item, count, size));

        Bundle bundle = new Bundle();
        bundle.putInt("count", Integer.parseInt(viewModel.getQuantity().getValue().toString()));
        bundle.putString("type", "count");
        dialog.setArguments(bundle);
        dialog.setTitle(AppConfig.getApplication().getString(R.string.md_i18n_quantity));
        dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
    }

    /**
     * postValue updates the label asynchronously. An item with a SKU key stores the count under
     * that key; otherwise the count goes under the product SKU.
     */
    private void applyQuantityChange(final DynamicItem item, final int result, final String sizeStr) {
        viewModel.getQuantity().postValue(Integer.valueOf(result));

        if (!TextUtils.isEmpty(item.getSkuKey())) {
            item.setQuantity(result);
        } else {
            item.setQuantity(upsellProduct.getSku(), result);
        }
    }

    /**
     * qtyEnabled, posted by refreshControls, greys out or restores the label and enables or
     * disables the picker row. Quantity names in the picker style override the config's product
     * names when they are non-empty.
     */
    private void observeQuantityState(final DynamicProductManager.ProductConfig config, final UpsellScreenConfig.UpsellElementStyle style) {
        viewModel.getQtyEnabled().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(Object value) {
                applyEnabled((Boolean)value);
            }

            public void applyEnabled(Boolean enabled) {
                DynamicFragment.this.quantityLabel.setEnabled(enabled);
                DynamicFragment.this.quantityLabel.setTextColor(enabled ? DynamicFragment.this.upsellActivity.getResources().getColor(R.color.tab_normal_color) : DynamicFragment.this.upsellActivity.getResources().getColor(R.color.gray_999));
                DynamicFragment.this.qtyPickerLayout.setEnabled(enabled);
            }
        });
        final String nameForMultiple = TextUtils.isEmpty(style.qtyNamePlural) ? config.productNamePlural : style.qtyNamePlural;
        final String nameForSingle = TextUtils.isEmpty(style.qtyNameSingular) ? config.productNameSingular : style.qtyNameSingular;

        viewModel.getQuantity().observe(getViewLifecycleOwner(), used -> updateQuantityLabel(config, nameForMultiple, nameForSingle, used));
    }

    /**
     * Builds "<quantity string> <n> <name>", using the singular name for n <= 1 (so 0 is singular)
     * and no name when config is null. For example, 3 with plural name "mugs" gives "<quantity
     * string> 3 mugs". The tag keeps the current value.
     */
    private void updateQuantityLabel(final DynamicProductManager.ProductConfig config, final String multipleName, final String singleName, final Integer used) {
        final String quantityPrefix = AppStrings.getString(R.string.md_i18n_quantity);
        quantityLabel.setText(quantityPrefix + " " + used + " " + (config != null ? (used <= 1 ? singleName : multipleName) : ""));
        quantityLabel.setTag(viewModel.getQuantity().getValue());
    }

    /**
     * Builds the design view. It skips unmeasured sizes, adds the reveals overlay, sizes the
     * container, picks the item's layout (or the template default), picks a slot layout, copies it
     * into an UpsellTemplate, builds the view map and a new PCUView. Any exit after removeAllViews
     * leaves the container empty.
     */
    private void layoutPcuView(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }

        // This runs on every layout pass but adds the overlay image only once while reveals are
        // showing. revealsContainer is emptied only by switchToDesignerTemplate.
        addRevealsOverlay();

        pcuContainer.getLayoutParams().width = width;
        pcuContainer.getLayoutParams().height = height;
        // Clears the previous PCU view, so each call rebuilds from scratch rather than updating in
        // place.
        pcuContainer.removeAllViews();

        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);
        DynamicTemplate template = DynamicProductManager.getInstance().getTemplate(itemKey);
        TemplateLayout templateLayout = DynamicProductManager.getInstance().findTemplateSlot(item.getTemplateId(), item.getLayoutId());

        if (template == null) {
            return;
        }

        if (templateLayout == null) {
            templateLayout = template.findLayout(template.getDefaultLayoutId());
        }

        if (templateLayout == null) {
            return;
        }

        int templateWidth = template.getWidth();
        int templateHeight = template.getHeight();

        SlotLayout layout = null;

        // A layout with an overlay id uses that slot layout; without one, the slot layout is
        // matched by the template's width and height.
        if (!TextUtils.isEmpty(templateLayout.getOverlay())) {
            layout = DynamicProductManager.getInstance().getSlotLayout(templateLayout.getOverlay(), template);
        } else {
            layout = DynamicProductManager.getInstance().getSlotLayoutForSize(templateWidth, templateHeight, template);
        }

        final String layoutId;

        if (layout != null) {
            layoutId = layout.id;
        } else {
            return;
        }

        // The slot layout is repackaged as an UpsellTemplate for DynamicPageBuilder; its elements
        // go into a new list, a shallow copy.
        UpsellTemplate utdTemplate = new UpsellTemplate();

        utdTemplate.width = (int) layout.width;
        utdTemplate.height = (int) layout.height;
        utdTemplate.frame = new RectF(layout.left, layout.top, layout.right, layout.bottom);
        utdTemplate.background = layout.background;
        utdTemplate.elements = new ArrayList(layout.elements);

        // Keys are slot names. onLoadComplete below reads the "overlay_layout" entry to size the
        // socks overlay.
        final HashMap viewsByKey = DynamicPageBuilder.getInstance().buildLayoutMap(itemKey, layoutId, width, height, utdTemplate);
        ArrayList<String> photoSlotIds = DynamicPageBuilder.getInstance().getPhotoSlotNames(item.getTemplateId(), item.getLayoutId());
        ArrayList<String> maskIds = DynamicPageBuilder.getInstance().getMaskNames(item.getTemplateId(), item.getLayoutId());

        // Parsed as null || (!a && !b): the caption overlay shows unless the designer config
        // defines either space-warning screen, and always shows when there is no designer config.
        boolean showOverlayForCaption = designerTemplate == null
                || !designerTemplate.screensByName.containsKey("warning_space_edit")
                && !designerTemplate.screensByName.containsKey("warning_space_edit_qty");

        final PCUView.ViewFlags flags = new PCUView.ViewFlags(true, true, showOverlayForCaption, true);

        PCUView.ViewListener listener = new PCUView.ViewListener() {
            @Override
            public void onLoadComplete(PCUView view) {
                refreshControls(view);
                // The socks overlay takes the width of the "overlay_layout" slot and wraps its
                // content in height. It only becomes visible here, after the PCU view reports
                // ready.
                sizeSocksOverlay(((PCUView.SlotData)viewsByKey.get("overlay_layout")).width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            @Override
            public void onLoadStart(PCUView view) {
                // Each load start makes the new view editable and touchable.
                view.setEditable(true);
                view.setEnabled(true);
                view.setTouchEnabled(true);
            }

            @Override
            public void onLoadFailed(PCUView view) {
            }

            @Override
            public void onSlotClick(PCUView view, String slotId) {
                DynamicFragment.this.openPhotoSelector(slotId);
            }

            @Override
            public void onTextClick(PCUView view, String slotId) {
                if (!TextUtils.isEmpty(slotId)) {
                    DynamicFragment.this.upsellActivity.editCaption(DynamicFragment.this.getItemKey(), 0, slotId);
                }
            }

            @Override
            public void onPhotoEdited(PCUView view, String slotId, MDPhotoEditHelper editHelper) {
                // Uses the item looked up when this view was built. The edit flag follows the
                // helper. For each slot whose overlay touch view is visible, the photo view's own
                // touch view is hidden, so only the overlay takes gestures.
                DynamicPhoto dynamicPhoto = item.getPhotoById(slotId);

                if (dynamicPhoto != null) {
                    dynamicPhoto.setEdited(editHelper.isEdited());
                }

                for (String photoSlotId : pcuView.getPhotoSlotIds()) {
                    PCUPhotoView photoView = pcuView.getPhotoView(photoSlotId);
                    ImageTouchView touchView = pcuView.getTouchView(photoSlotId);
                    if (photoView != null && touchView != null && touchView.getVisibility() == View.VISIBLE) {
                        photoView.getImageTouchView().setVisibility(View.INVISIBLE);
                    }
                }

                DynamicControlsManager.INSTANCE.showCurrentControl(DynamicFragment.this);
            }
        };
        pcuView = DynamicPageBuilder.getInstance().createView(getActivity(), itemKey, viewsByKey, photoSlotIds, maskIds, flags, listener);
        pcuContainer.addView(pcuView);

        // Opens the selector after the view is in place: once when reveals were already shown, and
        // on each pass while reveals show and DynamicUpsellState is active.
        if (isRevealView || (showReveals && DynamicUpsellState.getInstance().isActive())) {
            isRevealView = false;
            openPhotoSelector(null);
        }

        // Scale is applied last so the new view takes the value selectSize last set.
        pcuView.setScaleX((float)scaleX);
        pcuView.setScaleY((float)scaleY);
    }

    /**
     * Uses the session banner URL unless the active config has its own. URLs not ending in
     * jpg/jpeg/png are JSON banners: cached JSON is used when present, otherwise it is fetched.
     * Image URLs load into bannerImage. Each branch ends by setting bannerLoaded and calling
     * refreshBanner.
     */
    public void loadBanner() {
        initBannerTopMargin(UpsellSession.getInstance().getPage(), bannerImage);

        String bannerUrl = UpsellSession.getInstance().getPage().getBannerUrl();

        if (activeTemplate != null) {
            if (!TextUtils.isEmpty(activeTemplate.banner.bannerUrl)) {
                bannerUrl = activeTemplate.banner.bannerUrl;
            }
        }

        if (!TextUtils.isEmpty(bannerUrl)) {
            // endsWith is case-sensitive, so an upper-case "PNG" suffix takes the JSON path.
            if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {
                JSONObject respJson;

                // use the cached banner json when available
                if(DynamicUpsellState.getInstance().isActive()){
                    // The URL variant and cache key follow the upsell state. Active strips
                    // "_designer" and uses "normal". Enabled maps "banner_designer" to
                    // "banner_free" and uses "free". Otherwise "_designer" is stripped unless the
                    // URL contains "giftblanket", with "normal".
                    bannerUrl = bannerUrl.replace("_designer", "");
                    respJson = (JSONObject) DynamicProductManager.getInstance().getBannerJsons().get("normal");
                } else if (DynamicUpsellState.getInstance().isEnabled()) {
                    bannerUrl = bannerUrl.replace("_designer", "_free");
                    respJson = (JSONObject) DynamicProductManager.getInstance().getBannerJsons().get("free");
                } else {
                    if (!bannerUrl.contains("giftblanket")) {
                        bannerUrl = bannerUrl.replace("_designer", "");
                    }
                    respJson = (JSONObject) DynamicProductManager.getInstance().getBannerJsons().get("normal");
                }

                // Cached JSON goes to LiveBannerView as-is; a fetched response is unwrapped to its
                // "value" object below.
                if (respJson != null) {
                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    LiveBannerView banner = new LiveBannerView(getContext());
                    bannerImage.setVisibility(View.GONE);
                    banner.setBannerData(respJson);
                    banner.setLayoutParams(params);
                    bannerContainer.removeAllViews();
                    bannerContainer.addView(banner);

                    bannerLoaded = true;
                    refreshBanner();
                } else {
                    RetrofitHelper.request(RetrofitHelper.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiCallback() {

                        @Override
                        public void onSuccess(Object data) {
                            showBanner((JSONObject) data);
                        }

                        @Override
                        public void onFailure(String msg) {
                            // A failed fetch still releases the gate, so the page lays out without
                            // a banner.
                            bannerLoaded = true;
                            refreshBanner();
                        }

                        @Override
                        public void onFinish() {
                        }

                        public void showBanner(JSONObject bannerJson) {
                            // A detached fragment, a null response or a missing "value" adds no
                            // banner and leaves bannerImage as it was, but the gate is still
                            // released.
                            if (getContext() != null) {
                                final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);

                                LiveBannerView banner = new LiveBannerView(getContext());
                                if (bannerJson != null) {
                                    JSONObject value = bannerJson.optJSONObject("value");
                                    if (value != null) {
                                        bannerImage.setVisibility(View.GONE);
                                        banner.setBannerData(value);
                                        banner.setLayoutParams(params);
                                        bannerContainer.removeAllViews();
                                        bannerContainer.addView(banner);
                                    }
                                }
                            }

                            bannerLoaded = true;
                            refreshBanner();
                        }
                    });
                }
            } else {
                ImageLoader.getInstance().displayImage(bannerUrl, bannerImage, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
                        if (bitmap != null) {
                            layoutParams.width = DeviceUtils.getScreenWidth(DynamicFragment.this.getActivity());
                            // Full screen width, with height kept to the bitmap's aspect ratio in
                            // integer math: width 1080 and a 750x300 bitmap give 1080*300/750 =
                            // 432.
                            layoutParams.height = DeviceUtils.getScreenWidth(DynamicFragment.this.getActivity()) * bitmap.getHeight() / bitmap.getWidth();
                        }
                        view.setLayoutParams(layoutParams);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);

                        bannerLoaded = true;
                        refreshBanner();
                    }
                });
            }
        } else {
            bannerLoaded = true;
            refreshBanner();
        }
    }

    /**
     * Runs only when the active config has a shown "socks_overlay_desc". It fills the overlay row
     * with two equal-weight columns, each a bold title over a description, and leaves the row
     * invisible until sizeSocksOverlay.
     */
    private void buildSocksOverlay() {
        if (activeTemplate == null) {
            return;
        }

        UpsellScreenConfig.UpsellElementStyle descStyle = activeTemplate.screensByName.get("socks_overlay_desc");

        if (descStyle == null || !descStyle.show) {
            return;
        }

        LinearLayout overlayLayout = (LinearLayout) rootView.findViewById(R.id.pcuSocksOverlay);
        // Clearing first makes repeated calls from onHiddenChanged and selectSize rebuild the row
        // rather than append to it.
        overlayLayout.removeAllViews();
        overlayLayout.setGravity(Gravity.CENTER);

        LinearLayout leftTxtLayout = new LinearLayout(getContext());
        leftTxtLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout mdTxtLayout = new LinearLayout(getContext());
        mdTxtLayout.setOrientation(LinearLayout.VERTICAL);
        mdTxtLayout.setGravity(Gravity.CENTER);
        TextView mdTxtTitle = new TextView(getContext());
        mdTxtTitle.setText(R.string.md_socks_overlay_left_title);
        mdTxtTitle.setTypeface(null, Typeface.BOLD);
        mdTxtTitle.setGravity(Gravity.CENTER);
        TextView mdTxtDesc = new TextView(getContext());
        mdTxtDesc.setTextSize(12);
        mdTxtDesc.setText(R.string.md_socks_overlay_desc);
        mdTxtDesc.setGravity(Gravity.CENTER);
        // INVISIBLE keeps the left description's height, so both columns measure the same and
        // their centered titles line up.
        mdTxtDesc.setVisibility(View.INVISIBLE);
        mdTxtLayout.addView(mdTxtTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mdTxtLayout.addView(mdTxtDesc, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout conTxtLayout = new LinearLayout(getContext());
        conTxtLayout.setOrientation(LinearLayout.VERTICAL);
        conTxtLayout.setGravity(Gravity.CENTER);
        TextView conTxtTitle = new TextView(getContext());
        conTxtTitle.setText(R.string.md_socks_overlay_right_title);
        conTxtTitle.setTypeface(null, Typeface.BOLD);
        conTxtTitle.setGravity(Gravity.CENTER);
        TextView conTxtDesc = new TextView(getContext());
        conTxtDesc.setTextSize(12);
        conTxtDesc.setText(R.string.md_socks_overlay_desc);
        conTxtDesc.setGravity(Gravity.CENTER);
        conTxtLayout.addView(conTxtTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        conTxtLayout.addView(conTxtDesc, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        leftTxtLayout.addView(mdTxtLayout, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        leftTxtLayout.addView(conTxtLayout, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout.LayoutParams txtPm = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        txtPm.gravity = Gravity.CENTER;
        overlayLayout.addView(leftTxtLayout, txtPm);
        overlayLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Applies the same config check as buildSocksOverlay, then gives the overlay the slot width
     * passed from onLoadComplete and wrap-content height, and shows it.
     */
    private void sizeSocksOverlay(int width, int height) {
        if (activeTemplate == null) {
            return;
        }

        UpsellScreenConfig.UpsellElementStyle descStyle = activeTemplate.screensByName.get("socks_overlay_desc");

        if (descStyle == null || !descStyle.show) {
            return;
        }

        LinearLayout overlayLayout = (LinearLayout) rootView.findViewById(R.id.pcuSocksOverlay);
        overlayLayout.getLayoutParams().width = width;
        overlayLayout.getLayoutParams().height = height;
        ((LinearLayout.LayoutParams) overlayLayout.getLayoutParams()).gravity = Gravity.CENTER;
        overlayLayout.requestLayout();
        overlayLayout.invalidate();
        overlayLayout.setVisibility(View.VISIBLE);

    }

    @Override
    protected void trackScreenView() {
        McMenuTracking.ampTrackMcMenuDesignView();
        McMenuTracking.trackMcMenuDesignView("design_dynamic");

        String extendProperties = AnalyticsManager.getInstance().buildExtendProperties(UpsellSession.getInstance().getFlowName(), UpsellSession.getInstance().getTrackingSource(), upsellProduct != null ? upsellProduct.getName() : null, upsellProduct != null ? upsellProduct.getSku() : null);
        AnalyticsManager.getInstance().trackAction(AnalyticsManager.EventType.EnterScreen.value, "dynamic_designer", extendProperties, null);
    }

    /**
     * The controls show no banner: the page is laid out without waiting for one.
     */
    public void onBannerHidden() {
        bannerImage.setVisibility(View.GONE);
        bannerLoaded = true;
        refreshBanner();
    }

    /**
     * Before the gate opens, calls are dropped with a log line, not queued, so every banner path
     * must call again. new Handler() binds to the calling thread's looper; the second post, on
     * pcuContainer, runs after the container's pending layout, when getWidth and getHeight are
     * set.
     */
    public void refreshBanner() {
        if (!bannerLoaded) {
            Logger.e("banner", " banner not ready yet ");
            return;
        }

        Handler handler = new Handler();
        handler.post(DynamicFragment.this::postLayoutPcu);
    }

    private void postLayoutPcu() {
        pcuContainer.post(DynamicFragment.this::layoutPcuFromContainer);
    }

    private void layoutPcuFromContainer() {
        layoutPcuView(pcuContainer.getWidth(), pcuContainer.getHeight());
    }

    /**
     * Has-photo means the item holds at least one photo, and drives qtyEnabled and hasPhoto. The
     * quantity counts if the LiveData value is above 0, or if the item holds a positive count
     * under another offer's SKU. The button is enabled while reveals show, or when both hold.
     */
    private void refreshControls(View view) {
        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);
        boolean hasPhoto = item != null && item.getPhotos() != null && !item.getPhotos().isEmpty();
        viewModel.getQtyEnabled().postValue(Boolean.valueOf(hasPhoto));
        viewModel.getHasPhoto().postValue(Boolean.valueOf(hasPhoto));

        boolean hasQty = viewModel.getQuantity().getValue() > 0;

        // another size of the same design may already have a quantity
        if (hasPhoto && !hasQty && upsellProduct.getOffers() != null && upsellProduct.getOffers().size() > 0) {
            for (UpsellOffer upsell : upsellProduct.getOffers()) {
                if (upsell != null && !TextUtils.equals(item.getSkuKey(), upsell.getSku())) {
                    if (item.getQuantity(upsell.getSku()) > 0) {
                        hasQty = true;
                        break;
                    }
                }
            }
        }

        hasQty = hasPhoto && hasQty;
        addToOrderButton.setEnabled(showReveals || hasQty);
        addToOrderButton.setTextColor(upsellActivity.getResources().getColor((showReveals || hasQty) ? R.color.white : R.color.gray_999));
    }

    /**
     * A filled item passes. Otherwise it fails, and when the layout has slots a dialog asks for
     * slots minus photos more photos: 4 slots and 1 photo gives "3". A single missing photo uses
     * the singular message.
     */
    private boolean checkMinimumQuantity() {
        final DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);

        if (item != null && item.isFilled()) {
            return true;
        }

        if (item == null) {
            return false;
        }

        TemplateLayout layout = DynamicProductManager.getInstance().findTemplateSlot(item.getTemplateId(), item.getLayoutId());

        if (layout == null) {
            return false;
        }

        DynamicProductManager.ProductConfig config = DynamicProductManager.getInstance().getCurrentConfig();
        List photoSlots = layout.getSlots();

        if (photoSlots != null && !photoSlots.isEmpty()) {
            int count = photoSlots.size() - item.getPhotos().size();

            if (count == 1) {
                showErrorDialog(
                        AppConfig.getApplication().getString(R.string.md_add_one_more_photo,
                                config != null ? config.productNameSingular.toLowerCase() : ""), config);
            } else {
                showErrorDialog(
                        String.format(
                                AppConfig.getApplication().getString(R.string.md_add_more_photos),
                                count, config != null ? config.productNameSingular.toLowerCase() : ""), config);
            }
        }

        return false;
    }

    /**
     * Shows one dialog for the first mask caption that has required text and a matching, unfilled
     * DynamicCaption, then returns true. Captions without required text or without a
     * DynamicCaption are skipped. If building the dialog throws, the loop moves on to the next
     * caption.
     */
    private boolean checkCaptionWarnings() {
        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);
        TemplateLayout layout = DynamicProductManager.getInstance().findTemplateSlot(item.getTemplateId(), item.getLayoutId());
        DynamicProductManager.ProductConfig config = DynamicProductManager.getInstance().getCurrentConfig();

        if (layout != null && layout.getMaskLayers() != null && layout.getMaskLayers().size() > 0) {
            List<MaskCaption2> captions = layout.getMaskLayers();

            for (final MaskCaption2 caption : captions) {
                // The double negation equals TextUtils.isEmpty, so only captions with required
                // text are checked.
                if (!!TextUtils.isEmpty(caption.requiredText)) {
                    continue;
                }

                DynamicCaption dynamicCaption = item.getCaptionById(caption.id);

                if (dynamicCaption != null && !dynamicCaption.isFilled()) {
                    try {
                        final String productName = (config != null ? config.productNameSingular : "");
                        final String dialogMsg = String.format(getString(R.string.md_caption_empty_warning), productName);
                        AlertDialog alertDialog = new AlertDialog.Builder(upsellActivity)
                                .setMessage(dialogMsg)
                                .setNegativeButton(R.string.md_edit, (dialogInterface, which) -> onCaptionDialogNegative(caption, dialogInterface, which))
                                .create();

                        alertDialog.setOnShowListener(dialogInterface -> styleCaptionDialogButton(config, alertDialog, dialogInterface));

                        alertDialog.show();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens the caption editor for the blocking caption, at index 0, then closes the warning.
     */
    private void onCaptionDialogNegative(final MaskCaption2 caption, DialogInterface dialogInterface, int which) {
        upsellActivity.editCaption(getItemKey(), 0, caption.id);
        dialogInterface.dismiss();
    }

    /**
     * Styling runs in the show listener, once the dialog's buttons exist. The CTA color is used
     * only when the config asks for it and a color is set; otherwise a fixed blue.
     */
    private void styleCaptionDialogButton(final DynamicProductManager.ProductConfig config, AlertDialog alertDialog, DialogInterface dialogInterface) {
        if (config != null && config.useButtonColor && !TextUtils.isEmpty(activeTemplate.ctaButton.color)) {
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    DeviceUtils.colorWithHexString(activeTemplate.ctaButton.color));
        } else {
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    getResources().getColor(R.color.blue_007aff));
        }
    }

    /**
     * Must be set before onCreateView, since the view build reads the item under this key;
     * selectSize changes it later.
     */
    public void setItemKey(String key) {
        itemKey = key;
    }

    public String getItemKey() {
        return itemKey;
    }

    /**
     * Does nothing and returns false unless the item is filled. Otherwise it stamps the selected
     * SKU, template, quantity and group id, saves the item, and with slazzerPhotoUpgrade prunes
     * linked size items. It then rebuilds the session's designed items from every repository item
     * with a template id, and notifies the activity.
     */
    @Override
    public boolean addToCart() {
        int used = viewModel.getQuantity().getValue();
        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);
        boolean isValid = item != null && item.isFilled();

        if (isValid) {
            item.setSkuKey(DynamicProductManager.getInstance().getSelectedUpsellId());
            item.setTemplate(DynamicProductManager.getInstance().getSelectedTemplate(), item.getLayoutId());
            item.setQuantity(used);
            onItemConfirmed();
            item.setGroupId(UpsellSession.getInstance().getGroupId());

            DynamicItemRepository.getInstance().save(item);

            if (DynamicProductManager.getInstance().getCurrentConfig().slazzerPhotoUpgrade) {
                clearLinkedItems();
            }

            // Rebuilt from scratch on each save, so the session list always mirrors the
            // repository, not just this item.
            UpsellSession.getInstance().getDesignedItems().clear();
            for (Map.Entry<String, DynamicItem> entry : DynamicItemRepository.getInstance().getItems().entrySet()) {
                DynamicItem valueItem = entry.getValue();
                if (valueItem != null && !TextUtils.isEmpty(valueItem.getTemplateId())) {
                    UpsellSession.getInstance().getDesignedItems().add(valueItem.toJson());
                }
            }

            upsellActivity.onItemSaved();
            isResumeRefresh = true;
        }

        return isValid;
    }

    /**
     * For each offer, the linked template key is the cover URL plus "--" plus the size: cover "c1"
     * and size "M" give "c1--M". Linked items under other keys are saved when they hold a positive
     * count for that offer's SKU, and removed otherwise. The current item is never touched.
     */
    private void clearLinkedItems() {
        // keep linked size variants that have a quantity, drop the others
        if (upsellProduct.getOffers() == null || upsellProduct.getOffers().size() <= 0) {
            return;
        }

        DynamicTemplate template = DynamicProductManager.getInstance().getTemplate(itemKey);
        HashMap linkedTemplateMap = DynamicProductManager.getInstance().getSecondaryTemplates();

        if (linkedTemplateMap != null && linkedTemplateMap.size() > 0 && template != null) {
            for (UpsellOffer upsell : upsellProduct.getOffers()) {
                String linkedTemplateId = template.getCoverUrl() + "--" + upsell.getSize();
                DynamicTemplate linkedTemplate = (DynamicTemplate) linkedTemplateMap.get(linkedTemplateId);

                if (linkedTemplate != null && !TextUtils.equals(itemKey, linkedTemplate.getName())) {
                    DynamicItem item = DynamicItemRepository.getInstance().getItem(linkedTemplate.getName());

                    if (item != null) {
                        if (item.getQuantity(upsell.getSku()) > 0) {
                            DynamicItemRepository.getInstance().save(item);
                        } else {
                            DynamicItemRepository.getInstance().remove(item);
                        }
                    }
                }
            }
        }
    }

    public void clearBannerState() {

    }

    public void clearLayoutState() {

    }

    @Override
    public void layoutUpsellTemplate(ViewGroup layoutContainer, UpsellTemplate template, int frameMarginDP, int dpScale, int position) {
    }

    @Override
    public void applyUpsellImage(MyDealsUpsellManager.UpsellProduct product, Bitmap bitmap, ViewGroup container, ViewGroup.LayoutParams containerLayoutParams, ImageTouchView imageContainer, boolean needStatistics) {
    }

    /**
     * Runs after addToCart or onUpsellFinished, on the next resume or unhide, and detaches this
     * fragment as the session's upsell listener.
     */
    public void resetDesignState() {
        clearLayoutState();
        clearBannerState();
        UpsellSession.getInstance().setUpsellListener(null);
    }

    @Override
    public void onUpsellResult(boolean success) {

    }

    /**
     * One OK button that only dismisses. Any exception while building or showing the dialog is
     * printed and swallowed.
     */
    private void showErrorDialog(String message, final DynamicProductManager.ProductConfig config) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.md_ok, DynamicFragment::dismissDialog).create();
            alertDialog.setOnShowListener(dialogInterface -> styleErrorDialogButton(config, alertDialog, dialogInterface));
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    private void styleErrorDialogButton(final DynamicProductManager.ProductConfig config, AlertDialog alertDialog, DialogInterface dialogInterface) {
        int color = config != null && config.useButtonColor && !TextUtils.isEmpty(this.activeTemplate.ctaButton.color)
                ? DeviceUtils.colorWithHexString(activeTemplate.ctaButton.color)
                : getResources().getColor(R.color.blue_007aff);

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
    }

    /**
     * Adds a selection callback to the photo load callbacks. openPhotoSelector uses it to refresh
     * controls when a photo loads and to record the chosen photo.
     */
    public interface PhotoSelectionListener extends PCUPhotoView.PhotoLoadCallback {
        void onPhotoSelected(Photo photo, Album album, WDFaceResult wdFaceResult, String editInfo);
    }

    /**
     * Does nothing until pcuView exists. An explicit slot is looked up by name; with none, the
     * first slot with an empty sourceSlot is used. If no slot is found, nothing opens. The
     * add_photo action is tracked after the picker is launched.
     */
    public void openPhotoSelector(final String preSlot) {
        if (pcuView == null) {
            return;
        }
        String slot;
        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);
        DynamicTemplate template = DynamicProductManager.getInstance().getTemplate(itemKey);
        TemplateLayout templateLayout = DynamicProductManager.getInstance().findTemplateSlot(item.getTemplateId(), item.getLayoutId());
        DynamicPhotoSlot photoSlot = null;

        if (template == null || templateLayout == null) {
            return;
        }

        if (preSlot == null) {
            if (templateLayout.getSlots() == null) {
                slot = preSlot;
            } else {
                // without a requested slot, take the first slot that has no source slot
                Iterator<DynamicPhotoSlot> it = templateLayout.getSlots().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        photoSlot = null;
                        slot = preSlot;
                        break;
                    }
                    photoSlot = it.next();
                    if (TextUtils.isEmpty(photoSlot.sourceSlot)) {
                        slot = photoSlot.name;
                        break;
                    }
                }
            }
        } else {
            photoSlot = templateLayout.findSlot(preSlot);
            slot = preSlot;
        }

        if (photoSlot == null) {
            return;
        }

        boolean isIncludeBundle = viewModel.getIncludeBundle().getValue();

        // The ViewModel's include-bundle choice is used only when notStartSlazzer is set;
        // otherwise the slot's own includeBundle decides.
        if (!DynamicProductManager.getInstance().getCurrentConfig().notStartSlazzer) {
            isIncludeBundle = photoSlot.includeBundle;
        }

        showPhotoPickerForDynamic(getActivity(), SelectPhotoConstants.SelectMode.MODE_SINGLECHOICE_NODUPLICATE, isIncludeBundle, pcuView, itemKey, slot, new DynamicFragment.PhotoSelectionListener() {
            @Override
            public void onLoadCompleted(PCUPhotoView pcuPhotoView) {
                refreshControls(pcuPhotoView);
            }

            @Override
            public void onLoadStarted(PCUPhotoView pcuPhotoView) {

            }

            @Override
            public void onLoadFailed(PCUPhotoView pcuPhotoView) {

            }

            @Override
            public void onPhotoSelected(Photo photo, Album album, WDFaceResult wdFaceResult, String editInfo) {
                // A new pick clears the processed photo, face and edit info, so applyPhotoBundle
                // starts from this photo alone.
                DynamicFragment.this.photoBundle.album = album;
                DynamicFragment.this.photoBundle.faceResult = wdFaceResult;
                DynamicFragment.this.photoBundle.photo = photo;
                DynamicFragment.this.photoBundle.sourcePhoto = null;
                DynamicFragment.this.photoBundle.processedPhoto = null;
                DynamicFragment.this.photoBundle.processedFace = null;
                DynamicFragment.this.photoBundle.isProcessed = false;
                DynamicFragment.this.photoBundle.editInfo = null;
            }
        });
        String extendProperties = AnalyticsManager.getInstance().buildExtendProperties(UpsellSession.getInstance().getFlowName(), UpsellSession.getInstance().getTrackingSource(), upsellProduct != null ? upsellProduct.getName() : null, upsellProduct != null ? upsellProduct.getSku() : null);
        AnalyticsManager.getInstance().trackAction("add_photo", "dynamic_designer", extendProperties, null);
    }

    private void addRevealsOverlay() {
        if (activeTemplate == null) {
            return;
        }

        UpsellScreenConfig.UpsellElementStyle revealsStyle = activeTemplate.screensByName.get("reveals_view");

        // Added only when the active config shows "reveals_view", reveals are showing and the
        // container is still empty; the empty check keeps repeated layout passes from stacking
        // images.
        if (revealsStyle == null || !revealsStyle.show || !showReveals || revealsContainer.getChildCount() > 0) {
            return;
        }

        ImageView animationView = new ImageView(getContext());
        animationView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        animationView.setClickable(true);

        try {
            // The reveals "page_bg" color, when shown and set, otherwise the window background
            // color. An exception here is printed and the view keeps no background.
            String bgColorHex = (revealsTemplate != null && revealsTemplate.screensByName.get("page_bg") != null
                    && revealsTemplate.screensByName.get("page_bg").show
                    && !TextUtils.isEmpty(revealsTemplate.screensByName.get("page_bg").color))
                    ? revealsTemplate.screensByName.get("page_bg").color
                    : null;
            if (!TextUtils.isEmpty(bgColorHex)) {
                animationView.setBackgroundColor(DeviceUtils.colorWithHexString(bgColorHex));
            } else {
                animationView.setBackgroundColor(getResources().getColor(R.color.window_background_color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        revealsContainer.setVisibility(View.VISIBLE);
        revealsContainer.addView(animationView, params);

        animationView.setImageResource(R.drawable.photo_select_sample);

        animationView.setOnClickListener(view -> onGifClicked(view));

        // The welcome event is logged each time the overlay is added, for deeplink flows only.
        if (McActivityManager.getInstance().isDeeplinkWithFrom(UpsellSession.getInstance().getFlowType())) {
            HashMap<String, Object> properties = new HashMap();
            properties.put("activity_name", McActivityManager.getInstance().getActivityName());
            AnalyticsManager.getInstance().logEvent("welcome_mcproduct", properties, null);
        }
    }

    private void onGifClicked(View view) {
        // Tapping the sample image does what add-to-order does during reveals: opens the selector
        // for the first free slot.
        openPhotoSelector(null);

        if (McActivityManager.getInstance().isDeeplinkWithFrom(UpsellSession.getInstance().getFlowType())) {
            HashMap<String, Object> properties = new HashMap();
            properties.put("screen_id", "dynamic_designer");
            properties.put("activity_name", McActivityManager.getInstance().getActivityName());
            AnalyticsManager.getInstance().logEvent("click_gif_mcproduct", properties, null);
        }
    }

    public void switchToDesignerTemplate() {
        // The preview event is logged before the early return, so it fires even when the page
        // already shows the designer config.
        if (revealsTemplate != null && McActivityManager.getInstance().isDeeplinkWithFrom(UpsellSession.getInstance().getFlowType())) {
            trackSlazzerPreview();
        }

        // Already on the designer config with reveals off means nothing to switch.
        if (!showReveals && activeTemplate == designerTemplate) {
            return;
        }

        showReveals = false;
        activeTemplate = designerTemplate;

        revealsContainer.removeAllViews();
        revealsContainer.setVisibility(View.GONE);

        // Unlike onCreateView, only the designer "page_bg" is considered here, falling back to
        // white.
        UpsellScreenConfig.UpsellElementStyle mainBg = designerTemplate.screensByName.get("page_bg");
        if (mainBg != null && mainBg.show && !TextUtils.isEmpty(mainBg.color)) {
            rootView.setBackgroundColor(DeviceUtils.colorWithHexString(mainBg.color));
        } else {
            rootView.setBackgroundColor(Color.WHITE);
        }

        // The binders re-read activeTemplate, so the button, link, bottom bar, controls and
        // quantity picker now follow the designer config. The PCU view is not rebuilt here.
        if (activeTemplate != null) {
            bindAddToOrderButton();
            bindLinkText();
            bottomLayout.setVisibility(View.VISIBLE);
            DynamicControlsManager.INSTANCE.applyControl(this, activeTemplate, bottomLayout, null);
            DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);
            bindQuantityPicker(item);
        }
    }

    /**
     * Edits only the layout's first slot, and only when that slot holds a DynamicPhoto and the
     * session has a cart item; otherwise nothing opens. The result comes back to onActivityResult
     * under request code 1001.
     */
    public void editSlotPhoto() {
        if (McActivityManager.getInstance().isDeeplinkWithFrom(UpsellSession.getInstance().getFlowType())) {
            HashMap<String, Object> properties = new HashMap();
            properties.put("screen_id", "dynamic_designer");
            properties.put("activity_name", McActivityManager.getInstance().getActivityName());
            AnalyticsManager.getInstance().logEvent("click_edit_mcproduct", properties, null);
        }

        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);
        DynamicTemplate template = DynamicProductManager.getInstance().getTemplate(itemKey);
        TemplateLayout layout = DynamicProductManager.getInstance().findTemplateSlot(item.getTemplateId(), item.getLayoutId());

        if (template == null || layout == null) {
            return;
        }

        DynamicPhotoSlot photoSlot = layout.getFirstSlot();

        if (photoSlot == null) {
            return;
        }

        PCUPhotoView slotView = pcuView.getPhotoView(photoSlot.name);
        PCUView.SlotData data = slotView.getViewParams();
        DynamicPhoto slotPhoto = item.getPhotoById(photoSlot.name);
        MDCart.MDCartItem cartItem = UpsellSession.getInstance().getCartItem();
        if (slotPhoto != null && cartItem != null) {
            WDPhoto wdPhoto = buildWDPhoto(photoSlot.name, cartItem, slotPhoto);
            Intent intent = new Intent(getActivity(), PhotoEditActivity.class);
            intent.putExtra("hostview_id", slotView.getId());
            intent.putExtra("imageview_width", data.width);
            intent.putExtra("imageview_height", data.height);
            intent.putExtra("photo", wdPhoto);
            intent.putExtra("slot_name", photoSlot.name);
            intent.putExtra("bleeding", new RectF(0.0f, 0.0f, 0.0f, 0.0f));
            intent.putExtra("showDoneMenu", true);
            intent.putExtra("combineType", data.note);
            intent.putExtra("showRotate", false);
            intent.putExtra("showFilter", true);
            intent.putExtra("notReplacePhotoByEdit", true);

            // The tutorial flag defaults to true and is cleared on first use, so the tutorial is
            // requested once per DataCache store.
            if (DataCache.instance().getBoolean("show_photo_edit_tutorial", true)) {
                intent.putExtra("showEditTutorial", true);
                DataCache.instance().putBoolean("show_photo_edit_tutorial", false);
            }

            startActivityForResult(intent, 1001);
        }
    }

    private void trackSlazzerPreview() {
        HashMap<String, Object> properties = new HashMap();
        properties.put("screen_id", "dynamic_designer");
        properties.put("activity_name", McActivityManager.getInstance().getActivityName());
        AnalyticsManager.getInstance().logEvent("slazzer_preview_mcproduct", properties, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful 1001 result with extras is handled. A replace request reopens the
        // selector for that slot. Otherwise the overlay touch views are hidden, the edit is
        // applied to the slot, and background removal runs once the photo reloads.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            Bundle result = data.getExtras();
            if (result != null) {
                String slotName = result.getString("slot_name");
                boolean onReplacePhoto = result.getBoolean("onReplacePhoto");

                if (onReplacePhoto) {
                    openPhotoSelector(slotName);
                    return;
                }

                PCUPhotoView photoView = pcuView.getPhotoView(slotName);
                PCUView.SlotData slotData = photoView.getViewParams();

                if (slotData == null) {
                    return;
                }

                for (String photoSlotId: pcuView.getPhotoSlotIds()) {
                    ImageTouchView touchView = pcuView.getTouchView(photoSlotId);
                    if (touchView != null && touchView.getVisibility() == View.VISIBLE) {
                        touchView.setVisibility(View.INVISIBLE);
                    }
                }

                PhotoEditHelperBase.ImageMeta imageMeta = (PhotoEditHelperBase.ImageMeta)result.getParcelable("photoeditinfo");
                // Resets the slot's slazzerDone flag before the edited photo reloads, since
                // applyBackgroundRemoval runs again in the load callback.
                slotData.slazzerDone = false;

                DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);

                if (item != null) {
                    DynamicPhoto photo = item.getPhotoById(slotName);
                    if (photo != null) {
                        // The photo is marked edited only when its slot has snapshots enabled.
                        if (slotData.snapshotEnabled) {
                            photo.setEdited(true);
                        }
                    }
                }

                slotData.imageMeta = MDPhotoEditHelper.convertEditInfo(imageMeta);
                pcuView.updatePhoto(slotName, slotData, true, new PCUPhotoView.PhotoLoadCallback() {
                    @Override
                    public void onLoadCompleted(PCUPhotoView pcuPhotoView) {
                        applyBackgroundRemoval(pcuPhotoView);
                    }

                    @Override
                    public void onLoadStarted(PCUPhotoView pcuPhotoView) {

                    }

                    @Override
                    public void onLoadFailed(PCUPhotoView pcuPhotoView) {

                    }
                });
            }
        }
    }

    /**
     * Snapshots the photo's image touch view; no snapshot means no change. The overlay touch view
     * is shown and the photo's own view hidden before the async call, and the callback places the
     * cut-out into the overlay touch view.
     */
    public void applyBackgroundRemoval(PCUPhotoView photoView) {
        Bitmap bitmap = ViewSnapshotUtil.getSnapshotOfView(photoView.getImageTouchView());

        if (bitmap != null) {
            final ImageTouchView touchView = pcuView.getTouchView(photoView.getSlotName());

            if (touchView == null) {
                return;
            }

            touchView.setVisibility(View.VISIBLE);
            photoView.getImageTouchView().setVisibility(View.INVISIBLE);
            SlazzerHelper.getSlazzerBitmapAsync(bitmap, (sourceBitmap, cutoutBitmap) -> applyCutout(photoView, touchView, sourceBitmap, cutoutBitmap));
        }
    }

    /**
     * Only the cut-out bitmap from the callback is applied to the slot.
     */
    private static void applyCutout(final PCUPhotoView photoView, final ImageTouchView touchView, Bitmap sourceBitmap, Bitmap cutoutBitmap) {
        photoView.applyPhoto(touchView, cutoutBitmap, photoView.getViewParams());
    }

    private View qtyPickerView;
    private RelativeLayout pcuContainer;
    private TextView quantityLabel;
    private TextView linkText;
    private FrameLayout revealsContainer;

    /**
     * The slot name becomes the photo id. Size, preview, faces and face center come from the
     * session cart item; edit info comes from the slot photo's stored edit meta when present.
     */
    private WDPhoto buildWDPhoto(String slotName, MDCart.MDCartItem item, DynamicPhoto photo) {
        WDPhoto wdPhoto = new WDPhoto();
        wdPhoto.id = slotName;
        wdPhoto.itemId = item.getItemId();
        wdPhoto.setSelectSize(item.getLastSelectSize());
        wdPhoto.setPreview(item.getPreview());
        wdPhoto.setFaces(item.getFaces());
        wdPhoto.setFace(item.getFace());
        wdPhoto.setFaceCenter(new PointF((float)item.getFaceX(), (float)item.getFaceY()));

        if (photo != null) {
            wdPhoto.editInfo = MDPhotoEditHelper.convertEditInfo(photo.getEditMeta());
        }

        return wdPhoto;
    }

    /**
     * Only a positive button is set: confirming reopens the selector for the same slot, while
     * dismissing keeps the photo.
     */
    public void retryPhotoSlot(final String slotName) {
        AlertDialog alertDialog = new AlertDialog.Builder(upsellActivity)
                .setTitle(R.string.md_replace_photo_title)
                .setMessage(R.string.md_replace_photo_message)
                .setPositiveButton(R.string.md_replace, (dialogInterface, which) -> onReplaceConfirmed(slotName, dialogInterface, which))
                .create();

        alertDialog.setOnShowListener(dialogInterface -> styleReplaceDialogButton(alertDialog, dialogInterface));

        alertDialog.show();
    }

    private void onReplaceConfirmed(String slotName, DialogInterface dialogInterface, int which) {
        openPhotoSelector(slotName);
        dialogInterface.dismiss();
    }

    private void styleReplaceDialogButton(AlertDialog alertDialog, DialogInterface dialogInterface) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blue_007aff));
    }

    /**
     * Switches the item to the linked template for the new size, under key cover URL + "--" +
     * size. It stops early when there are no linked templates, no match, or the match is the
     * current key. The layout keeps its id if the new template has it, else follows the image
     * shape, else the default. Then the item is stored under the new key, the product and
     * selections follow the new SKU, and the page re-lays out.
     */
    public void selectSize(String sizeVal, double scale, String sizeSku) {
        DynamicTemplate template = DynamicProductManager.getInstance().getTemplate(itemKey);
        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);
        DynamicItem oldItem = null;

        if (DynamicProductManager.getInstance().getCurrentConfig().slazzerPhotoUpgrade) {
            oldItem = item;
        }

        HashMap linkedTemplateMap = DynamicProductManager.getInstance().getSecondaryTemplates();

        if (linkedTemplateMap != null && linkedTemplateMap.size() > 0 && template != null) {
            String linkedTemplateId = template.getCoverUrl() + "--" + sizeVal;
            DynamicTemplate linkedTemplate = (DynamicTemplate) linkedTemplateMap.get(linkedTemplateId);

            if (linkedTemplate != null && !TextUtils.equals(itemKey, linkedTemplate.getName())) {
                // itemKey changes here, before the layout lookup; the item variable still holds
                // the object from the old key.
                itemKey = linkedTemplate.getName();
            } else {
                return;
            }

            TemplateLayout layout = linkedTemplate.findLayout(item.getLayoutId());

            if (layout == null) {
                // imageMeta comes from the base class; shape matching is tried only when it is
                // known and the template has shape layouts.
                if (imageMeta != null && linkedTemplate.hasShapeLayouts()) {
                    layout = linkedTemplate.findLayoutForShape(ImageUtils.getImageShape(imageMeta.getWidth(), imageMeta.getHeight()));
                }

                if (layout == null) {
                    layout = linkedTemplate.findLayout(linkedTemplate.getDefaultLayoutId());
                }
            }

            // With slazzerPhotoUpgrade, the old item's content is copied into the item stored
            // under the new key. Otherwise the same item object is re-keyed: it leaves its old key
            // (the cart takes every key's item).
            if (DynamicProductManager.getInstance().getCurrentConfig().slazzerPhotoUpgrade && oldItem != null) {
                item = DynamicItemRepository.getInstance().getItem(itemKey);
                item.copyFrom(oldItem);
            } else {
                DynamicItemRepository.getInstance().remove(item);
            }

            item.setTemplate(itemKey, layout.getLayoutId());
            DynamicItemRepository.getInstance().put(itemKey, item);
            item.setSkuKey(sizeSku);
            upsellProduct = MyDealsUpsellManager.getInstance().getProduct(sizeSku);
            DynamicProductManager.getInstance().setSelectedTemplate(itemKey);
            DynamicProductManager.getInstance().setCurrentThemeId(item.getBackgroundId());
            DynamicProductManager.getInstance().setSelectedUpsellId(upsellProduct.getSku());

            buildSocksOverlay();

            // A positive scale, such as 0.75, draws the next PCU view at that size; 0 or below
            // resets to full size.
            if (scale > 0.0) {
                scaleX = scale;
                scaleY = scale;
            } else {
                scaleY = 1.0f;
                scaleX = 1.0f;
            }

            refreshBanner();
            showSizePicker(item);
        }
    }

    /**
     * The size arguments are ignored; this only reopens the quantity dialog for the current item.
     */
    public void onSizeSelected(String sizeVal, double scale, String sizeSku) {
        final DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);
        showSizePicker(item);
    }

    /**
     * Runs only when the config shows the qty/price picker. The count is read for the item's SKU
     * key, or the product SKU when that is empty. minValue 0 allows choosing zero, and the price
     * comes from the offer whose SKU matches; with no match, no price is passed.
     */
    private void showSizePicker(final DynamicItem item) {
        DynamicProductManager.ProductConfig config = DynamicProductManager.getInstance().getCurrentConfig();

        if (!config.qtyPricePickerShow) {
            return;
        }

        final String sku = TextUtils.isEmpty(item.getSkuKey()) ? upsellProduct.getSku() : item.getSkuKey();
        int quantity = item.getQuantity(sku);

        viewModel.getQuantity().setValue(quantity);
        SizeAndCountPickerDialog dialog = new SizeAndCountPickerDialog();
        dialog.setOnResultListener((count, size) -> onQuantityPicked(item, count, size));
        Bundle arg = new Bundle();
        arg.putInt("count", quantity);
        arg.putInt("minValue", 0);
        arg.putString("type", "count");

        if (upsellProduct.getOffers() != null && upsellProduct.getOffers().size() > 0) {
            for (UpsellOffer upsell : upsellProduct.getOffers()) {
                if (upsell != null) {
                    if (TextUtils.equals(upsell.getSku(), sku)) {
                        arg.putDouble("price", upsell.getPrice());
                        break;
                    }
                }
            }
        }

        dialog.setArguments(arg);
        dialog.setTitle(AppConfig.getApplication().getString(R.string.md_i18n_quantity));
        dialog.show(getFragmentManager(), "SizeAndCountPickerDialog");

    }

    private void onQuantityPicked(DynamicItem item, int result, String sizeStr) {
        // setValue, unlike postValue, updates the LiveData at once, so refreshControls below sees
        // the new count when it enables or disables the button.
        viewModel.getQuantity().setValue(result);

        if (!TextUtils.isEmpty(item.getSkuKey())) {
            item.setQuantity(result);
        } else {
            item.setQuantity(upsellProduct.getSku(), result);
        }

        DynamicControlsManager.INSTANCE.showCurrentControl(this);
        refreshControls(pcuView);
    }

    /**
     * Looks up the item's layout id again in the current template. On a match it stores the layout
     * id and the layout's default background, re-lays out and returns the id. Otherwise it returns
     * null and changes nothing.
     */
    public String applyTemplateId() {
        DynamicTemplate template = DynamicProductManager.getInstance().getTemplate(itemKey);
        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);
        TemplateLayout layout = template.findLayout(item.getLayoutId());

        if (layout != null) {
            item.setLayoutId(layout.getLayoutId());

            if (layout.getDefaultTheme() != null) {
                item.setBackgroundId(layout.getDefaultTheme().backgroundId);
            }

            refreshBanner();
        } else {
            return null;
        }

        return layout.getLayoutId();
    }

    /**
     * The bundle choice is posted to the ViewModel. Selecting places the recorded photo with
     * bundle on; deselecting reselects it by album name and restores the slot. Both rely on
     * onPhotoSelected having filled photoBundle first.
     */
    public void applyPhotoBundle(boolean isSelect) {
        viewModel.getIncludeBundle().postValue(Boolean.valueOf(isSelect));

        if (isSelect) {
            placePhoto(photoBundle.photo, photoBundle.faceResult, pcuView, itemKey, photoBundle.editInfo, true, null);
        } else {
            setSelectedPhoto(photoBundle.album.name, photoBundle.photo, photoBundle.faceResult);
            restoreSlot(pcuView, itemKey, photoBundle.editInfo, null);
        }
    }

    private final PhotoBundleOptions photoBundle = new PhotoBundleOptions();
    private Bitmap cachedBitmap;

    @Override
    public void onUpsellFinished() {
        isResumeRefresh = true;
    }

    public MyDealsUpsellManager.UpsellProduct getSelectedProduct() {
        return upsellProduct;
    }

    public void setQuantityPickerView(View view) {
        qtyPickerView = view;
    }

    /**
     * Gives "<n> <name>", singular only for exactly 1, so 0 gives "0 <plural name>"
     * (updateQuantityLabel uses the singular for 0). It returns null when there is no item or
     * config.
     */
    public String getQuantityLabel(String sku) {
        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemKey);

        if (item == null) {
            return null;
        }

        DynamicProductManager.ProductConfig config = DynamicProductManager.getInstance().getCurrentConfig();

        if (config == null) {
            return null;
        }

        int qty = item.getQuantity(sku);

        if (qty == 1) {
            return qty + " " + config.productNameSingular;
        } else {
            return qty + " " + config.productNamePlural;
        }
    }
}
