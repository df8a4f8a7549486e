/*
 * Runs the journal upsell screen: a two-page ViewPager whose pages each hold a JournalView for the
 * current JournalItem, plus two small tab previews, a count row and a continue button.
 * onCreateView resolves the template, picks the product from the upsell session's current order,
 * then creates or reloads the JournalItem through JournalManager and binds it to the pager pages.
 * layoutUpsellTemplate, a hook from the base class, sizes and fills each page's container.
 * Continue runs addToCart, which asks for confirmation when the current item already has a cart
 * item and otherwise calls proceed. proceed drops any pending item, writes the count into the
 * cart, then goes to the cart or offers to add another product.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.page;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.AppStrings;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoConstants;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalCaption;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.template.JournalTemplate;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalView;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.SizeAndCountPickerDialog;
import com.zalrolix.views.UpsellDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Registered as the session's upsell listener after an item is added, so onUpsellFinished can mark
 * that item as pending, and serves as the add-another dialog's callback.
 */
public class JournalFragment extends MDBaseDesignFragment implements UpsellSession.UpsellListener, UpsellDialog.OnAddAnotherListener {
    private static final String TAG = "JournalFragment";

    private JournalTemplate template;
    private String templateId;

    private RelativeLayout leftTab;
    private RelativeLayout rightTab;

    private LinearLayout leftTabBackground;
    private LinearLayout rightTabBackground;

    private ViewGroup leftPreviewContainer;
    private ViewGroup rightPreviewContainer;
    private JournalView leftPreview;
    private JournalView rightPreview;

    private LinearLayout countRow;
    private TextView countText;
    private TextView countUnitText;
    private TextView subtitleText;
    private AppCompatButton continueButton;
    private TextView leftLinkText;
    private TextView rightLinkText;
    /**
     * Canvas size from the first layoutUpsellTemplate call with a non-zero height; later calls
     * with the same width reuse the cached height so both pages are laid out at one height.
     */
    private int cachedHeight = 0;
    private int cachedWidth = 0;

    /**
     * Add-another dialog created in proceed and dismissed in addAnother.
     */
    private UpsellDialog promptDialog;
    /**
     * Item marked by onUpsellFinished; discardPending takes its cart items back out of the cart
     * before the next add.
     */
    private JournalItem pendingItem;

    private List<MyDealsUpsellManager.UpsellProduct> templateList;
    private boolean itemAdded = false;  // 添加项目到购物车的标记

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // findViews must run before loadTemplates, because loadTemplates may write countText.
        rootView = inflater.inflate(MyDealsResources.LayoutRes.fragment_journal, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        findViews();

        // templateId may already have been set through setTemplateId; only when it wasn't is it
        // read from the "templateId" argument and its JournalTemplate looked up.
        if (templateId == null && getArguments() != null) {
            templateId = getArguments().getString("templateId");
            template = (JournalTemplate) BaseTemplateManager.getInstance().getTemplate(templateId);
        }

        Logger.i(TAG, "onCreateView mTemplateId " + templateId);

        // Retrieve template list and current product from UpsellSession
        loadTemplates();

        // Setup button labels based on flow type
        updateContinueLabel();

        // Setup ViewPager for page navigation
        setupPager();

        // loadTemplates must have set productInfo first, because a newly created item takes its
        // product id from it.
        JournalItem item = loadOrCreateItem();
        updateCountView(item);
        updatePages(item);
        // Setup page tab listeners and load previews

        setupListeners();


        // The continue button runs the same path as the overridden addToCart.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCart();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks on each resume whether the current item has a cart item, since that state can
        // change while another screen is on top.
        updateButtons();
    }

    private void updatePages(JournalItem item) {
        // 更新所有 JournalView 的数据绑定
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            // Each pager child is expected to hold photo_container with a JournalView as its first
            // child; any other structure fails the casts. Only pages that already exist as
            // children are rebound.
            ViewGroup pageView = (ViewGroup) viewPager.getChildAt(i);

            ViewGroup pagerContent = ((RelativeLayout)pageView.findViewById(MyDealsResources.IdRes.photo_container));
            JournalView journalView = (JournalView)pagerContent.getChildAt(0);
            journalView.bindTemplate(templateId, item);
        }

        // 根据当前页面更新滑动指示器样式
        int currentItem = viewPager.getCurrentItem();
        // Same highlight rule as onPageSelected; a position other than 0 or 1 leaves both tab
        // backgrounds as they are.
        switch (currentItem) {
            case 0:
                // 第一页：左侧指示器显示
                leftTabBackground.setBackgroundResource(MyDealsResources.DrawableRes.tab_selected_background);
                rightTabBackground.setBackground(null);
                break;
            case 1:
                leftTabBackground.setBackground(null);
                rightTabBackground.setBackgroundResource(MyDealsResources.DrawableRes.tab_selected_background);
                break;
        }
    }

    private void loadTemplates() {
        // The order's first product is the default; an empty product list throws here.
        templateList = UpsellSession.getInstance().getCurrentOrder().getProducts();
        productInfo = templateList.get(0);

        String upsellSource = UpsellSession.getInstance ().getUpsellSource();
        // When entering from My Deals with a journal already in the cart, the first journal cart
        // item becomes the session's cart item. The first journal SKU held by currentItem then
        // replaces the upsell source, so the loop below selects that product.
        if (fromMyDeals && MDCart.getInstance ().getItemsByCategory (ProductType.JOURNAL) != null && MDCart.getInstance ().getItemsByCategory (ProductType.JOURNAL).size () > 0) {
            UpsellSession.getInstance ().setCartItem (MDCart.getInstance ().getItemsByCategory (ProductType.JOURNAL).get (0));
            List<String> skuList = currentItem.getKeysForCategory (ProductType.JOURNAL);
            upsellSource = skuList.get (0);
            countText.setText ("" + currentItem.getSelectedCount (upsellSource));
            itemAdded = true;
            onCartUpdated ();
            onDraftCleared ();
        }

        for (MyDealsUpsellManager.UpsellProduct product : templateList) {
            // A match needs a non-empty source equal to the product id; if several products match,
            // the last one wins.
            if (upsellSource != null && !upsellSource.isEmpty() && upsellSource.equals(product.getId())) {
                productInfo = product;
            }
        }
    }

    private void updateCountView(JournalItem item) {
        // The deeplink flow hides the count row. Otherwise the row shows the item's count, with
        // the plural unit only above 1. For example, a count of 0 shows "1" with the singular
        // unit, a count of 3 shows "3" with the plural, and no item shows "1".
        UpsellSource flowType = UpsellSession.getInstance ().getFlowType ();
        if (flowType == UpsellSource.PCU_FROM_DEEPLINK) {
            countRow.setVisibility (View.GONE);
        } else {
            countRow.setVisibility (View.VISIBLE);

            if (item != null) {
                countUnitText.setText ((item.getCount ()) > 1 ? MyDealsResources.MyDealsStringIds.count_unit_plural : MyDealsResources.MyDealsStringIds.count_unit_single);
                countText.setText (String.valueOf (item.getCount () == 0 ? 1 : item.getCount ()));
            } else {
                countUnitText.setText (MyDealsResources.MyDealsStringIds.count_unit_single);
                countText.setText (String.valueOf (1));
            }
            countRow.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    // Opens the picker in "count" mode, seeded with the number now shown. Its
                    // result is written to both the text and the item, so addItemToCart, which
                    // reads countText, sees the new quantity.
                    SizeAndCountPickerDialog dialog = new SizeAndCountPickerDialog();
                    SizeAndCountPickerDialog.OnResultListener onResultListener = new SizeAndCountPickerDialog.OnResultListener () {
                        @Override
                        public void onResult(int quantity, String sizeCode) {

                            countText.setText ("" + quantity);
                            if (quantity > 1) {
                                countUnitText.setText (MyDealsResources.MyDealsStringIds.count_unit_plural);
                            } else {
                                countUnitText.setText (MyDealsResources.MyDealsStringIds.count_unit_single);
                            }

                            item.setCount (quantity);
                        }
                    };
                    dialog.setOnResultListener (onResultListener);

                    Bundle bundle = new Bundle();
                    // countText only ever receives numbers from this class, so parseInt succeeds
                    // here.
                    bundle.putInt ("count", Integer.parseInt (countText.getText ().toString ()));
                    bundle.putString ("type", "count");
                    dialog.setArguments(bundle);
                    dialog.setTitle (getString (MyDealsResources.MyDealsStringIds.count_picker_title));

                    FragmentManager fm = getChildFragmentManager();
                    dialog.show(fm, "SizeAndCountPickerDialog");
                }
            });

        }
    }

    private void findViews() {
        // Binds every view field from the inflated layout, including the pager held by the base
        // class; all later setup depends on these being non-null.
        leftTab = rootView.findViewById(MyDealsResources.IdRes.left_tab);
        rightTab = rootView.findViewById(MyDealsResources.IdRes.right_tab);
        leftTabBackground = rootView.findViewById(MyDealsResources.IdRes.left_tab_background);
        rightTabBackground = rootView.findViewById(MyDealsResources.IdRes.right_tab_background);
        leftPreviewContainer = rootView.findViewById(MyDealsResources.IdRes.left_preview_container);
        rightPreviewContainer = rootView.findViewById(MyDealsResources.IdRes.right_preview_container);
        countRow = rootView.findViewById(MyDealsResources.IdRes.count_row);
        viewPager = rootView.findViewById(MyDealsResources.IdRes.view_pager);
        countText = rootView.findViewById(MyDealsResources.IdRes.count_text);
        countUnitText = rootView.findViewById(MyDealsResources.IdRes.count_unit_text);
        subtitleText = rootView.findViewById(MyDealsResources.IdRes.subtitle_text);
        continueButton = (AppCompatButton) rootView.findViewById(MyDealsResources.IdRes.continue_button);
        leftLinkText = rootView.findViewById(MyDealsResources.IdRes.left_link_text);
        rightLinkText = rootView.findViewById(MyDealsResources.IdRes.right_link_text);
    }

    private void updateContinueLabel() {
        UpsellSource flowType = UpsellSession.getInstance ().getFlowType ();
        // Flows that came from a deeplink or the drawer get their own continue label; every other
        // flow gets the default one.
        if (UpsellSource.isFromDeeplink (flowType) || UpsellSource.isFromDrawer (flowType)) {
            continueButton.setText (AppStrings.getString (MyDealsResources.MyDealsStringIds.continue_from_deeplink));
        } else {
            continueButton.setText (AppStrings.getString (MyDealsResources.MyDealsStringIds.continue_default));
        }
    }

    private JournalItem loadOrCreateItem() {
        // Items are keyed by templateId. An existing item restores its first cart item as both
        // currentItem and the session cart item, so continuing edits that cart entry instead of
        // adding a new one.
        JournalItem item = JournalManager.getInstance().getItemByUid(templateId);
        if (item == null) {
            item = new JournalItem(templateId);
            item.setProductId(productInfo.getId());
        } else {
            currentItem = item.getCartItemAt (0);
            UpsellSession.getInstance ().setCartItem (item.getCartItemAt (0));
        }

        // From here on, every getCurrentItem call in this class returns this item until addAnother
        // clears it.
        JournalManager.getInstance().updateCurrentItem(item);
        return item;
    }

    protected void setupPager() {
        // Create and attach adapter for template images
        pagerAdapter = new MDBaseUpsellFragment.TemplatePagerAdapter(this, templateId);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setBackgroundColor(0xFF0000);
        viewPager.setBackgroundResource(MyDealsResources.DrawableRes.pager_background);
        // The transformer is applied with reversed drawing order.
        viewPager.setPageTransformer(true, new SlidePageTransformer()); // 自定义切换动画

        // 延迟 10ms 后跳转到第一页
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (viewPager != null) {
                    viewPager.setCurrentItem(0);
                }
            }
        }, 10L);
        viewPager.addOnPageChangeListener (new ViewPager.OnPageChangeListener () {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Highlights the tab for the chosen page, then refreshes that page's photo.
                switch (position) {
                    case 0:
                        leftTabBackground.setBackgroundResource (MyDealsResources.DrawableRes.tab_selected_background);
                        rightTabBackground.setBackground (null);
                        break;
                    case 1:
                        leftTabBackground.setBackground (null);
                        rightTabBackground.setBackgroundResource (MyDealsResources.DrawableRes.tab_selected_background);
                        break;
                }
                resetPageView (position);
            }
        });
        // Every pager scroll, including swipes and tab taps, runs for 500 ms.
        setScrollDuration(viewPager, 500);
    }

    /**
     * Finds the JournalView whose tag, set to its page index in layoutUpsellTemplate, parses to
     * pos, refreshes its photo and stops at the first match. A missing structure or a non-numeric
     * tag throws; the exception is printed and ignored.
     */
    public void resetPageView(int pos) {
        try {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                ViewGroup pageView = (ViewGroup) viewPager.getChildAt(i);
                ViewGroup pagerContent = ((RelativeLayout)pageView.findViewById(MyDealsResources.IdRes.photo_container));
                JournalView journalView = (JournalView)pagerContent.getChildAt(0);
                if(journalView.getTag() != null && Integer.parseInt(journalView.getTag().toString()) == pos)
                {
                    journalView.refreshPhoto(false,null);
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void setupListeners() {
        // Create left preview and setup tab click listeners
        leftPreviewContainer.post(new Runnable() {
            @Override
            public void run() {
                leftPreview = createPreview(leftPreviewContainer, 0);
            }
        });
        // Paint.setFlags replaces every flag with underline alone, so anti-aliasing has to be
        // switched back on afterwards.
        leftLinkText.getPaint().setFlags (Paint.UNDERLINE_TEXT_FLAG);
        leftLinkText.getPaint().setAntiAlias(true);

        rightPreviewContainer.post(new Runnable() {
            @Override
            public void run() {
                rightPreview = createPreview(rightPreviewContainer, 1);
            }
        });
        rightLinkText.getPaint ().setFlags (Paint.UNDERLINE_TEXT_FLAG);
        rightLinkText.getPaint ().setAntiAlias (true);

        // Tabs only move the pager; the tab highlight follows from onPageSelected.
        leftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });

        rightTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
    }

    @Override
    public Bitmap captureViewBitmap(View view, HashMap<View, Integer> badgeMap)
    {
        // The passed view and badge map are ignored: the adapter's first page is captured with no
        // badges. The cast holds because setupPager installs a TemplatePagerAdapter.
        MDBaseUpsellFragment.TemplatePagerAdapter templatePagerAdapter = (MDBaseUpsellFragment.TemplatePagerAdapter)this.pagerAdapter;

        return super.captureViewBitmap(templatePagerAdapter.getFirstPageView (), null);
    }

    private JournalView createPreview(ViewGroup container, int page) {
        // The preview template is built from the current order's template data with a fixed size
        // description; its width, height and bounds drive all the sizing below.
        UpsellTemplate tpl = UpsellTemplate.createUpsellTemplate(null, UpsellSizeDescriptions.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105),
                UpsellSession.getInstance().getCurrentOrder().getTemplateData());
        FrameLayout pageView = (FrameLayout) container.findViewById(MyDealsResources.IdRes.page_view);
        // The spinner is found by position as the container's second child, not by id.
        ProgressBar spinner = (ProgressBar) container.getChildAt(1);
        ImageView selectImageView = container.findViewById(MyDealsResources.IdRes.page_image);
        RelativeLayout photoContainer = container.findViewById(MyDealsResources.IdRes.photo_container);
        // The page stays hidden, with the spinner showing, until the background bitmap arrives.
        pageView.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.VISIBLE);
        selectImageView.getLayoutParams().width = pageView.getWidth();
        selectImageView.getLayoutParams().height = pageView.getHeight();
        // Show the background page image
        selectImageView.setImageBitmap(null);
        selectImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final String uri = pageImageUri(page);
        // The URI is stored as a tag so that a late callback for an earlier request, whose URI no
        // longer matches the tag, is ignored.
        selectImageView.setTag(uri);
        ImageLoader.getInstance ().loadImage (uri, new ImageSize (tpl.width, tpl.height), new ImageLoader.ImageLoadListener () {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                if (bitmap != null && uri.equals (selectImageView.getTag ().toString ())) {
                    pageView.setVisibility (View.VISIBLE);
                    spinner.setVisibility (View.GONE);
                    selectImageView.setImageBitmap (bitmap);
                }
            }
        });

        // The photo area is the template bounds widened by fixed amounts on each side, more at the
        // bottom than at the top.
        RectF padding = new RectF(tpl.bounds);
        padding.left -= 6;
        padding.top -= 2;
        padding.right += 6;
        padding.bottom += 12;

        RectF imageRect = new RectF (padding);

        // The right page mirrors the area horizontally. For example, with a template width of 1000
        // and a widened area from 40 to 900, page 1 gets left = 1000 - 900 = 100 and right = 100 +
        // 860 = 960.
        if (page == 1) {
            padding.left = (float)tpl.width - imageRect.right ;
            padding.right = padding.left + imageRect.width ();
        }

        // 计算等比缩放系数和居中偏移
        // 算出屏幕容器能容纳下这张图的最大缩放比例（Scale）
        float scale = DeviceUtils.getScaleForFitCenter(container.getWidth(), container.getHeight(), tpl.width, tpl.height);

        // 算出缩放后，图片在容器中浮现的总宽度和高度
        float scaledWidth = tpl.width * scale;
        float scaledHeight = tpl.height * scale;

        // 算出缩放后，图片左侧和顶部需要空出多少像素，以实现居中对齐
        float offsetX = (container.getWidth() - scaledWidth) / 2f;
        float offsetY = (container.getHeight() - scaledHeight) / 2f;

        // Example: container 1080 x 1500, template 2000 x 1500 and a scale of 0.5 give a scaled
        // size of 1000 x 750, offsetX 40 and offsetY 375. A widened area 860 wide becomes 430 px;
        // the +0.5 rounds the size to the nearest pixel, while the margins below are truncated.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (padding.width() * scale + 0.5f),
                (int) (padding.height() * scale + 0.5f)
        );
        params.leftMargin = (int) (padding.left * scale + offsetX);
        params.topMargin = (int) (padding.top * scale + offsetY);
        params.gravity = Gravity.LEFT | Gravity.TOP;

        photoContainer.setLayoutParams(params);

        JournalView previewView = null;
        // Without a template no preview is made and null is returned. The preview is disabled, so
        // the small tab copy takes no input; the last option is the page index.
        if (template != null) {
            JournalItem item = JournalManager.getInstance().getCurrentItem();
            JournalViewFactory factory = JournalViewFactory.getInstance();
            JournalView.ViewOptions options = new JournalView.ViewOptions(false, false, true, false, false, page == 0 ? 0 : 1);
            previewView = factory.create(getActivity(), item, template, params.width, params.height, options, null);
            previewView.setEnabled(false);
            photoContainer.removeAllViews();
            photoContainer.addView(previewView);
        }
        return previewView;
    }

    private void updateButtons() {
        // The count row and continue button are enabled only when a current item exists and has a
        // cart item at index 0.
        JournalItem journalItem = JournalManager.getInstance().getCurrentItem();
        boolean hasSize = journalItem != null && JournalManager.getInstance().getCurrentItem().getCartItemAt(0) != null;
        countText.setEnabled(hasSize);
        countUnitText.setEnabled(hasSize);
        countRow.setEnabled(hasSize);
        continueButton.setEnabled(hasSize);
    }

    private String pageImageUri(int page) {
        return "drawable://" + (page == 0 ? MyDealsResources.DrawableRes.journal_left_page : MyDealsResources.DrawableRes.journal_right_page);
    }

    /**
     * Stores the id and its template, then removes this fragment from the activity's manager.
     * commitAllowingStateLoss lets the removal run even after state is saved, in which case it can
     * be lost on restore. An attached activity is required.
     */
    public void setTemplateId(String id) {
        templateId = id;
        template = (JournalTemplate) BaseTemplateManager.getInstance().getTemplate(id);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(this).commitAllowingStateLoss();
    }

    /**
     * Given to the photo picker; after a page finishes loading, the left tab preview is redrawn so
     * it shows the new photo. Nothing happens if that preview has not been created yet.
     */
    JournalView.JournalLoadCallback pageListener = new JournalView.JournalLoadCallback() {
        @Override
        public void onLoadStarted(JournalView journalView) {

        }

        @Override
        public void onLoadComplete(JournalView journalView) {
            if (leftPreview != null) {
                leftPreview.refresh();
            }
        }

        @Override
        public void onLoadFailed(JournalView journalView) {

        }
    };

    /**
     * Modify scroll duration of view pager
     *
     * @param viewPager targeting view pager
     */
    private void setScrollDuration(ViewPager viewPager, int duration) {
        // Swaps ViewPager's private scroller through reflection. If the field is absent or
        // inaccessible, the error is printed and the default scroller stays. The duration is set
        // after installation, which is enough because it is read only when a scroll starts.
        Field mScroller = null;
        try {
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(viewPager.getContext(), new AccelerateInterpolator());
            mScroller.set(viewPager, scroller);
            scroller.setDuration(duration);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * A Scroller that ignores the duration the caller asks for and always uses the stored one; for
     * example, a 600 ms request from ViewPager runs for 500 ms. The stored value is 0 until
     * setDuration is called.
     */
    public class FixedDurationScroller extends Scroller {

        private int duration;

        public FixedDurationScroller(Context context, Interpolator
                interpolator) {
            super(context, interpolator);
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }

    }


    /**
     * Called after cart changes in loadTemplates, addItemToCart and discardPending; it has no body
     * in this class.
     */
    public void onCartUpdated() {

    }

    /**
     * Called after the draft is cleared on the same paths as onCartUpdated; it has no body in this
     * class.
     */
    public void onDraftCleared() {
    }

    // -------------------------------------- CONTINUE ---------------------------------------------


    private void showConfirmDialog() {
        // Ask for confirmation when the current item is already in the cart
        try {
            // The positive button continues with proceed. The negative button asks the activity to
            // reopen this template at the page now shown. Any exception during building or showing
            // is printed and the dialog is skipped.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(MyDealsResources.MyDealsStringIds.confirm_message)
                    .setPositiveButton(MyDealsResources.MyDealsStringIds.confirm_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            proceed();
                        }
                    }).setNegativeButton(MyDealsResources.MyDealsStringIds.confirm_negative, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            ((MDUpsellTemplateActivity)getActivity()).reopenPage(templateId, viewPager.getCurrentItem());
                            dialogInterface.dismiss();
                        }
                    }).create();
            // Buttons are tinted from the show listener because AlertDialog.getButton returns null
            // before the dialog has been created and shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface dialogInterface) {
                    tintDialogButtons (dialog, dialogInterface);
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void tintDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        // Apply the button text color
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setTextColor(getResources().getColor(MyDealsResources.ColorRes.dialog_button_text));
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negative.setTextColor(getResources().getColor(MyDealsResources.ColorRes.dialog_button_text));
    }

    // Next button is clicked
    @Override
    public boolean addToCart() {
        // Returns false when confirmation is needed, in which case proceed runs later if the user
        // agrees, and true when proceed has already run. A current item is assumed to exist.
        if (JournalManager.getInstance().getCurrentItem().hasCartItem(0)) {
            showConfirmDialog();
            return false;
        } else {
            proceed();
            return true;
        }
    }

    /**
     * Reads the quantity from countText. With a positive quantity and a product, it writes the
     * count to the cart item and journal, records the local cart id and adds both to their lists.
     * Returns false only when there is no current journal item; a zero quantity still returns true
     * without adding anything.
     */
    public boolean addItemToCart() {
        MDCart.MDCartItem item = currentItem;

        MyDealsUpsellManager.UpsellProduct product = productInfo;
        // user can change the count in journal
        int qty = Integer.parseInt(countText.getText().toString());

        if (qty > 0 && product != null) {
            JournalItem journal = JournalManager.getInstance().getCurrentItem();
            if (journal == null) {
                return false;
            }
            JournalCaption caption = journal.getCaption ();

            if(caption != null) {
                // An unlocked caption with empty text gets the template's default caption; if
                // reading it throws JSONException, the caption stays empty.
                if (!caption.isLocked() && caption != null && TextUtils.isEmpty(caption.getText()) && template != null) {
                    try {
                        caption.setText(template.getDefinition().defaultCaption);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Auto-rotation for the saved count comes from the journal's size.
            item.setCountAndSave(product.getId(), qty, journal.getSize().isAutoRotate());
            journal.setCount(qty);
            journal.setSizeCode(product.getSizeCode());

            saveCartPreview();

            journal.setLocalCartItemId(UpsellSession.getInstance().getLocalCartItemId());

            MDCart.getInstance().addCartItemToList(item);
            JournalManager.getInstance().addJournalItem(journal);

            // Cleared and refilled so the session's ids match the journal list exactly: two
            // journal items give exactly two ids, with none left over from earlier adds.
            UpsellSession.getInstance ().getCartItemIds ().clear ();

            for (JournalItem journalItem : JournalManager.getInstance().getJournalItems()) {
                UpsellSession.getInstance ().getCartItemIds ().add (journalItem.getCartItemId ());
            }
            itemAdded = true;
            onCartUpdated ();
        }

        onDraftCleared();

        // Registering here lets onUpsellFinished mark this item as pending.
        UpsellSession.getInstance().setUpsellListener(this);

        return true;
    }


    private void proceed() {
        // A pending item from an earlier round is taken out of the cart before the new one is
        // added. proceed stops when addItemToCart reports failure.
        discardPending();
        if (!addItemToCart()) {
            return;
        }

        // A product with no description goes on to the cart without offering to add another.
        if (TextUtils.isEmpty(productInfo.getDescription())) {
            ((MDUpsellTemplateActivity) getActivity()).continueToCart();
            return;
        }

        // This fragment receives the dialog's answer through addAnother.
        promptDialog = new UpsellDialog(getActivity(), this);
        promptDialog.show();
    }



    /**
     * Does nothing without a pending item. Otherwise it takes each of that item's cart items out
     * of the cart and strips this product's size data from it. The item is discarded unless it is
     * the current one, which is still being edited. Any exception is printed and the remaining
     * steps, including clearing pendingItem, are skipped.
     */
    public void discardPending() {
        try {
            if (pendingItem == null) {
                return;
            }

            if (pendingItem.getCartItems() != null && pendingItem.getCartItems().size() > 0) {
                for (MDCart.MDCartItem cartItem : pendingItem.getCartItems()) {
                    MDCart.getInstance().removeCartItem(cartItem);

                    cartItem.removeSizeData(productInfo.getId());
                }

                if (pendingItem != JournalManager.getInstance().getCurrentItem()) {
                    pendingItem.discard();
                }
                JournalManager.getInstance().getJournalItems().remove(pendingItem);
            }

            onCartUpdated();
            onDraftCleared();

            // Unregistered so a later onUpsellFinished does not mark an item until the next add
            // registers again.
            UpsellSession.getInstance().setUpsellListener(null);
            pendingItem = null;
            JournalManager.getInstance().setSuppressed(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills one pager page: it fixes the canvas height, loads the page background, sizes the photo
     * area and binds a new JournalView tagged with the page index. Tapping a page without photos
     * opens the single-photo picker; tapping one with photos reopens the template at the current
     * page.
     */
    @Override
    public void layoutUpsellTemplate(ViewGroup container, final UpsellTemplate template, int frameMarginDP, int dpScale, final int page) {
        int canvasHeight = container.getHeight();
        int canvasWidth = container.getWidth();
        // Example: a first call at 1080 x 1600 caches both values, and a later call at 1080 x 1400
        // uses 1600. A call at width 720 keeps its own height and does not re-cache, because both
        // cached values are already non-zero.
        if (cachedHeight > 0 && cachedWidth == canvasWidth) {
            canvasHeight = cachedHeight;
        }
        if (cachedHeight == 0 || cachedWidth == 0) {
            cachedHeight = canvasHeight;
            cachedWidth = canvasWidth;
        }
        final FrameLayout pageView = container.findViewById(MyDealsResources.IdRes.page_view);
        final ProgressBar spinner = (ProgressBar) container.getChildAt(1);
            final ImageView selectImageView = container.findViewById (MyDealsResources.IdRes.page_image);
            RelativeLayout photoContainer = container.findViewById (MyDealsResources.IdRes.photo_container);
            pageView.setVisibility (View.INVISIBLE);
            // Setting the page height to the shared canvas height keeps both pages the same size.
            pageView.getLayoutParams ().height = canvasHeight;
            spinner.setVisibility (View.VISIBLE);
            selectImageView.setImageBitmap (null);
            selectImageView.setScaleType (ImageView.ScaleType.FIT_CENTER);
            final String uri = pageImageUri (page);
            selectImageView.setTag (uri);
            ImageLoader.getInstance ().loadImage (uri, new ImageSize (template.width, template.height), new ImageLoader.ImageLoadListener () {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap bitmap) {
                    if (bitmap != null && uri.equals (selectImageView.getTag ().toString ())) {
                        pageView.setVisibility (View.VISIBLE);
                        spinner.setVisibility (View.GONE);
                        selectImageView.setImageBitmap (bitmap);

                    }
                }
            });

        FrameLayout.LayoutParams params = computeLayoutParams(canvasWidth, canvasHeight, template, photoContainer, page);

        if (this.template != null) {
            JournalItem item = JournalManager.getInstance ().getCurrentItem ();

            // The options differ between the left page (0) and the right page (1); the last
            // argument is the page index.
            JournalView.ViewOptions options = new JournalView.ViewOptions (true, page == 0, true, page == 0, page == 0, page == 0 ? 0 : 1);
            JournalView preview = new JournalView (getActivity ());
            preview.setItemClickListener (new View.OnClickListener () {
                @Override
                public void onClick(View view) {
                    if (!preview.hasPhotoItems ()) {
                        showPhotoPickerForGroup (getActivity (), SelectPhotoConstants.SelectMode.MODE_SINGLECHOICE, container, preview, templateId, "", pageListener);
                    } else {
                        ((MDUpsellTemplateActivity)getActivity()).reopenPage(templateId, viewPager.getCurrentItem());
                    }
                }
            });

            preview.setEnabled (true);
            // The tag is the page index that resetPageView matches against.
            preview.setTag (page);
            // A photo change on either page redraws the left tab preview.
            preview.setPhotoChangedListener (new JournalView.OnPhotoChangedListener () {
                @Override
                public void onPhotoChanged(View view) {
                    if (leftPreview != null) {
                        leftPreview.refreshPhoto(false,null);
                    }
                }
            });
            photoContainer.removeAllViews ();
            photoContainer.addView (preview);
            JournalView.JournalRefreshCallback cb = null;
            // Only page 0 gets a load callback; once it loads, both touch and image clicks open
            // the picker, and the page view's touches are routed to its image view.
            if (page == 0) {
                cb = new JournalView.JournalRefreshCallback () {
                    @Override
                    public void onLoadStarted(JournalView journalView) {

                    }

                    @Override
                    public void onLoadComplete(final JournalView journalView) {
                        journalView.setTouchClickListener (new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showPhotoPickerForGroup(getActivity(), SelectPhotoConstants.SelectMode.MODE_SINGLECHOICE, container, journalView, templateId, "", pageListener);
                            }
                        });
                        journalView.setImageClickListener (new ImageTouchView.TouchClickListener() {
                            @Override
                            public void onClick(View view) {
                                showPhotoPickerForGroup(getActivity(),SelectPhotoConstants.SelectMode.MODE_SINGLECHOICE, container, journalView, templateId, "", pageListener);
                            }
                        });
                        setTouchDelegateFor (pageView, journalView.getImageTouchView());
                    }

                    @Override
                    public void onLoadFailed(JournalView journalView) {

                    }
                };
            }
            // The view is bound at the photo area size computed above, with no callback for page
            // 1.
            preview.bind(getActivity(), item, this.template, params.width, params.height, options, cb);
        }

    }

    /**
     * Scales the template bounds into the canvas and positions them with the centering offsets;
     * page 1 shifts its bounds left by a fixed amount in template units. For example, bounds from
     * 100 to 900 become 76 to 876, and with a scale of 0.5, a canvas 1080 wide and a template 2000
     * wide, offsetX is 40 and leftMargin is 38 + 40 = 78. Offsets, sizes and margins are all
     * truncated.
     */
    private FrameLayout.LayoutParams computeLayoutParams (int canvasWidth, int canvasHeight, UpsellTemplate template, RelativeLayout frameContainer, int page) {
        RectF padding = new RectF(template.bounds);
        if (page == 1) {
            padding.left = template.bounds.left - 24;
            padding.right = template.bounds.right - 24;
        }

        float scale = DeviceUtils.getScaleForFitCenter(canvasWidth, canvasHeight, template.width, template.height);
        int offsetX = (int) ((canvasWidth - template.width * scale) / 2.f);
        int offsetY = (int) ((canvasHeight - template.height * scale) / 2.f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (padding.width() * scale + 0.f),
                (int) (padding.height() * scale + 0.f));
        params.leftMargin = (int) ((padding.left - 0.f) * scale) + offsetX;
        params.topMargin = (int) (padding.top * scale) + offsetY;
        params.gravity = Gravity.LEFT | Gravity.TOP;

        frameContainer.setLayoutParams(params);
        // The resulting size is stored in DataCache under these keys for other readers.
        DataCache.instance().putInt("journal_base_width", params.width);
        DataCache.instance().putInt("journal_base_height", params.height);


        return params;
    }



    /**
     * Has no effect for journals.
     */
    @Override
    public void applyUpsellImage(MyDealsUpsellManager.UpsellProduct product, Bitmap bitmap, ViewGroup container, ViewGroup.LayoutParams layoutParams, ImageTouchView imageTouchView, boolean needStatistics) {

    }

    /**
     * Has no effect here; only onUpsellFinished reacts to the session.
     */
    @Override
    public void onUpsellResult(boolean result) {

    }

    @Override
    public void onUpsellFinished() {
        // The item just added becomes pending, and JournalManager stays suppressed while one
        // exists; the next proceed removes it through discardPending.
        pendingItem = JournalManager.getInstance().getCurrentItem();
        JournalManager.getInstance().setSuppressed(pendingItem != null);

    }

    @Override
    public void addAnother(boolean addAnother) {
        // Yes clears the current item, template, id and uid map, then stores a capture of the
        // whole pager (the base capture, not this class's first-page override) as the cart preview
        // before starting a new product. No goes to the cart. Both answers are tracked.
        promptDialog.dismiss();
        if (addAnother) {
            McMenuTracking.trackMcMenuBuyMorePOAddAnotherClick ("");
            JournalManager.getInstance().setCurrentItem(null);
            template = null;
            templateId = null;
            JournalManager.getInstance ().getItemsByUid ().clear ();
            MDCart.getInstance ().setPreviewBitmap (super.captureViewBitmap(viewPager, null));
            ((MDUpsellTemplateActivity) getActivity()).startNewProduct();
        } else {
            McMenuTracking.trackMcMenuBuyMorePONoThanksClick ("");
            ((MDUpsellTemplateActivity) getActivity()).continueToCart();
        }
    }

    /**
     * transformPage applies the base transform, then the fade, then visibility, so later steps
     * overwrite alpha and translation set earlier. The net effect is that each page stays in place
     * while pages crossfade: at position 0.3 the alpha is 0.7 and the page is visible, and at -1
     * the alpha is 0 and the page is invisible.
     */
    public static class SlidePageTransformer implements ViewPager.PageTransformer
    {
        protected boolean isFadeEnabled()
        {
            return true; // 默认启用淡入淡出效果
        }

        // 子类可覆盖以固定位置
        protected boolean isPositionFixed()
        {
            return false; // 默认不固定位置，子类可以覆盖
        }
        protected void applyFade(View page, float position)
        {
            // Moving by -width times position cancels the pager's own horizontal offset, so pages
            // stack in place instead of sliding.
            page.setTranslationX(page.getWidth() * -position);

            // 使透明度变化为 1 - |position| 曲线
            if (position <= -1.0F || position >= 1.0F)
            {
                page.setAlpha(0.0F);
            }
            else if (position == 0.0F)
            {
                page.setAlpha(1.0F);
            }
            else
            {
                page.setAlpha(1.0F - Math.abs(position));
            }

        }

        @Override
        public void transformPage(View view, float position)
        {
            applyBaseTransform(view, position);
            applyFade(view, position);
            applyVisibility(view, position);
        }

        /**
         * Resets rotation, scale, pivot and vertical translation so nothing carries over between
         * calls. With fade on, alpha is 0 or 1 and every page passed in is disabled; with fade
         * off, pages are enabled and opaque.
         */
        protected void applyBaseTransform(View view, float position)
        {
            float width = view.getWidth();

            view.setRotationX(0);
            view.setRotationY(0);
            view.setRotation(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setPivotX(0);
            view.setPivotY(0);
            view.setTranslationY(0);
            view.setTranslationX(isPositionFixed() ? 0f : -width * position);

            // 添加淡入淡出逻辑
            if (isFadeEnabled())
            {
                if (position <= -1.0F || position >= 1.0F)
                {
                    view.setAlpha(0.0F);
                }
                else
                {
                    view.setAlpha(1.0F);
                }

                view.setEnabled(false);
            }
            else
            {
                view.setEnabled(true);
                view.setAlpha(1.0F);
            }
        }

        /**
         * 在动画期间调整View可见性。
         */
        protected void applyVisibility(View view, float position)
        {
            // The 0.99 limit hides a page just before it reaches ±1. At 0.995 the alpha would
            // still be 0.005, but the page is already invisible.
            if (position > -0.99f && position < 0.99f)
            {
                view.setVisibility(View.VISIBLE);
            }
            else
            {
                view.setVisibility(View.INVISIBLE);
            }
        }

    }
}
