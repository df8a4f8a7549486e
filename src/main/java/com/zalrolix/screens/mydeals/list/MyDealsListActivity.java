/*
 * Shows the deals offered for the current upsell session and opens the product screen for the deal
 * the user picks. onCreate reads the deal list and flow flags from the UpsellSession singleton,
 * wires MyDealsAdapter into a RecyclerView, and may show an intro dialog, a web promo, or open a
 * deal named in the launch intent. Each row loads a photo (from the pending cart or the session's
 * single photo), fits it into a product template through a photo edit helper, and stores the
 * result in a render cache keyed by product key so later binds can redraw without reloading.
 * Scrolling records which deals became visible, and onStop reports them in one analytics event; a
 * tap is reported to the tracking API, ActivityTracker and analytics.
 */
package com.zalrolix.screens.mydeals.list;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager;
import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager.EventScreen;
import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager.EventType;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.convert.NumberUtils;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.PhotoTemplate;
import com.zalrolix.common.BackgroundTask;
import com.zalrolix.common.CommonMenu;
import com.zalrolix.common.ImageLoader.ImageLoadListener;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.imageloader.DisplayOptions;
import com.zalrolix.imageloader.ImageDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.repository.AccountRepository;
import com.zalrolix.screens.mydeals.DefaultPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellItem;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellOrderType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampCardCache;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.page.MDFullScreenImageActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.pca.GifDownloader;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDAnimationGifPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDFCPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDGiftPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDGiftPCAReactiveActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDInkPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookGifPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoTileGifPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.TilesPCUActivity;
import com.zalrolix.screens.upload.UploadController;
import com.zalrolix.ui.ActivityTracker;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.VisibilityWatchableProgressBar;
import com.zalrolix.views.WebPromoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MyDealsListActivity extends MDBaseUpsellActivity {
    public static final String TAG = "MyDealsListActivity";

    private MyDealsAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private Dialog dialog;
    private GifImageView dialogGif;
    private GifImageView headerGif;
    private ProgressDialog progressDialog;
    private ArrayList<UpsellItem> deals = null;
    private DisplayOptions imageOptions;
    private int templateWidth, templateHeight;
    /**
     * Field initializers run when the activity object is built, before onCreate, so cartItems,
     * source and the four flags below hold the session state of that moment. Later session changes
     * are not seen, except that onRestart re-reads the deals prompt into headerShown.
     */
    private List<MDCart.MDCartItem> cartItems = MDCart.getInstance().getPendingItems();
    private UpsellSource source = UpsellSession.getInstance().getFlowType();
    /**
     * Deals that have appeared on screen, keyed by item key and holding the first-seen time.
     * LinkedHashMap keeps insertion order, so sendViewedItems reports items in the order they
     * first became visible.
     */
    private final LinkedHashMap<String, ViewedItem> viewedItems = new LinkedHashMap<>();
    ImageLoader imageLoader = ImageLoader.getInstance();
    private boolean showIntro = UpsellSession.getInstance().shouldShowPcuPrompt();
    /**
     * headerShown or hasBanner decides whether adapter position 0 is a header row;
     * getItemViewType, getItemCount, onCreateViewHolder and toDataPosition all use this same test,
     * so they must change together.
     */
    private boolean hasBanner = UpsellSession.getInstance().isUpsellVisible();
    private boolean headerShown = UpsellSession.getInstance().shouldShowDealsPrompt();
    /**
     * compactLayout is true when the session is not in holiday theme; it switches text and button
     * colours, the intro dialog art and the header layout between the two styles.
     */
    private boolean compactLayout = !UpsellSession.getInstance().isHolidayTheme();

    /**
     * One deal's first visibility: the item, its key and the wall-clock time in milliseconds when
     * recordVisibleItems first saw it. Later sightings of the same key do not update it.
     */
    private static class ViewedItem {

        private UpsellItem item = null;
        private String key = null;
        private long viewedAt = 0;

        public ViewedItem(UpsellItem item, String key, long viewedAt) {
            this.item = item;
            this.key = key;
            this.viewedAt = viewedAt;
        }
    }

    /**
     * Sets the title, resets per-visit session state, builds the list and the optional dialogs. If
     * the session has no deals it opens the main launcher and finishes before any view is wired,
     * so the rest of onCreate can index deals freely.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydeals_list);

        // The personalised title needs both deals readiness and a non-empty account name; either
        // missing gives the plain title.
        if (!MyDealsFacade.getInstance().isReadyForDeals() || TextUtils.isEmpty(AccountRepository.getInstance().getAccount().name)) {
            setTitle(R.string.mydeals_title);
        } else {
            // Names ending in s or S drop the s after the apostrophe in the format string. For
            // example, with a format containing "%s's", the name "James" gives "James'" rather
            // than "James's"; "Anna" keeps "Anna's".
            if (AccountRepository.getInstance().getAccount().name.endsWith("s")
                    || AccountRepository.getInstance().getAccount().name.endsWith("S")) {
                setTitle(String.format(getString(R.string.mydeals_title_with_name).replace("'s", "'"), AccountRepository.getInstance().getAccount().name));
            } else {
                setTitle(String.format(getString(R.string.mydeals_title_with_name), AccountRepository.getInstance().getAccount().name));
            }
        }
        // Resets the MC activity manager and the session's cart state and drops orders the session
        // rejects before the list is read, so the adapter only sees orders that survived
        // removeInvalidUpsellOrders.
        McActivityManager.getInstance().reset();
        UpsellSession.getInstance().clearCartState();
        UpsellSession.getInstance().removeInvalidUpsellOrders();
        // The adapter holds this same list object, so click positions and recordVisibleItems index
        // into it after toDataPosition removes the header offset.
        deals = UpsellSession.getInstance().getUpsellOrders();


        if (deals == null || deals.size() == 0) {
            DeviceUtils.launchMainLauncherActivity(this);
            finish();
            return;
        }

        layoutManager = new LinearLayoutManager(this);
        adapter = new MyDealsAdapter(this, deals);
        recyclerView = (RecyclerView) findViewById(R.id.md_mydeals_list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The adapter already converts the layout position to a data index with toDataPosition
        // before calling this, so position indexes deals directly.
        adapter.setItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                UpsellItem orderInfo = (UpsellItem) deals.get(position);

                openDeal(orderInfo);
            }
        });
        // Starts a fresh record for this visit. RecyclerView also calls onScrolled with zero
        // deltas when a layout changes the visible range, so rows visible without any scrolling
        // are recorded too.
        viewedItems.clear();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                recordVisibleItems();
            }
        });

        // When the PCU prompt is due, the intro dialog takes the place of the header: the
        // session's deals prompt is switched off and headerShown cleared, so the list has no
        // header row unless hasBanner is set.
        if (showIntro) {
            UpsellSession.getInstance().setShowDealsPrompt(false);
            headerShown = false;
            showIntroDialog();
        }

        // Display options for the library ImageLoader, used by bindPhotoTiles: placeholder while
        // loading, failure image, memory and disk caching, EXIF orientation, and RGB_565 decoding,
        // which stores two bytes per pixel instead of four by dropping alpha.
        imageOptions = new DisplayOptions.Builder()
                .showImageOnLoading(R.drawable.md_placeholder)
                .showImageOnFail(R.drawable.md_image_failed)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new ImageDisplayer())
                .scaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();

        // inJustDecodeBounds makes the decode fill only the size and density fields without
        // allocating pixels. The width and height are then scaled from the resource density to the
        // target density; for example outWidth 1000 with inDensity 320 and inTargetDensity 480
        // gives templateWidth 1500, the value the row preview matrix divides by.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.product_frame_card5x7_mask, options);
        templateWidth = (int) (options.outWidth * 1.0f * options.inTargetDensity / options.inDensity);
        templateHeight = (int) (options.outHeight * 1.0f * options.inTargetDensity / options.inDensity);

        // Reports the list itself being shown, with tag "mydeals" and no item key, before any deal
        // is chosen.
        postMyDealChoice("mydeals", null);
        ActivityTracker.getInstance().trackScreenDisplayed();
        UpsellSession.getInstance().enterUpsellMode();

        // The session's shipping method value, when non-empty, is the URL loaded by a one-off
        // WebPromoDialog. Clearing it after show() keeps the promo from appearing again on the
        // next onCreate.
        if (!TextUtils.isEmpty(UpsellSession.getInstance().getShippingMethod())) {
            final String shippingMethod = UpsellSession.getInstance().getShippingMethod();
            WebPromoDialog dialog = new WebPromoDialog(this, false) {

                @Override
                protected String getUrl() {
                    return shippingMethod;
                }
            };
            dialog.show();
            UpsellSession.getInstance().setShippingMethod(null);
        }
        UpsellSession.getInstance().setInUpsellMode(true);

        // A non-empty "ui" extra names a deal identifier; the first deal whose identifier matches
        // ignoring case is opened at once, after all list setup above has run.
        String push = getIntent().getStringExtra("ui");

        if (!TextUtils.isEmpty(push)) {
            for (UpsellItem item : deals) {
                if (push.equalsIgnoreCase(item.getIdentifier())) {
                    openDeal(item);
                    break;
                }
            }
        }
    }

    /**
     * Stores the chosen order in the session, reports the choice, then launches the screen for its
     * product type. The order must hold at least one product: the first one supplies the item key,
     * template key and dialog flag. Analytics ItemClick is sent at the end for every type,
     * including GIFT_VIDEO and the asynchronous DYNAMIC path.
     */
    private void openDeal(UpsellItem orderInfo) {
        UpsellSession.getInstance().setShowPcuPrompt(false);
        final UpsellProduct orderItem = (UpsellProduct) orderInfo.getProducts().get(0);
        String itemKey = orderItem.getItemKey();
        String source = orderInfo.getSourceTag();

        // Without a source tag the item key serves as the source; only when both are null does the
        // session receive the order without a source.
        if (source == null || TextUtils.isEmpty(source)) {
            source = itemKey;
        }
        ProductType type = orderInfo.getProductType();

        if (source != null) {
            UpsellSession.getInstance().setProductAndOrderWithSource(type, orderInfo, source);
        } else {
            UpsellSession.getInstance().setProductAndOrder(type, orderInfo);
        }
        // The tracking tag is the product type value, except for DYNAMIC deals, where the template
        // key tells which dynamic product was chosen.
        String tag = orderInfo.getProductType().getValue();
        if (orderInfo.getProductType() == ProductType.DYNAMIC) {
            tag = orderItem.getTemplateKey();
        }
        // Copies the order's photo URL and image name onto its first product when they are
        // non-empty; empty values leave the product's own fields unchanged.
        if (!TextUtils.isEmpty(orderInfo.getPhotoUrl())) {
            orderItem.setPhotoUrl(orderInfo.getPhotoUrl());
        }
        if (!TextUtils.isEmpty(orderInfo.getImageName())) {
            orderItem.setImageName(orderInfo.getImageName());
        }
        // ActivityTracker and the tracking API both get the selection before any screen starts.
        ActivityTracker.getInstance().trackSelection(itemKey, tag);
        postMyDealChoice(tag, itemKey);
        if (type == ProductType.PHOTOBOOK) {
            Intent t1 = new Intent(MyDealsListActivity.this, PhotoBookPCUActivity.class);
            t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            t1.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(t1);
        } else if (type == ProductType.INK) {
            Intent t1 = new Intent(MyDealsListActivity.this, MDInkPCAActivity.class);
            t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            t1.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(t1);
        } else if (type == ProductType.FC) {
            Intent t1 = new Intent(MyDealsListActivity.this, MDFCPCAActivity.class);
            t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            t1.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(t1);
        } else if (type == ProductType.GIFT) {
            Intent t1 = new Intent(MyDealsListActivity.this, MDGiftPCAActivity.class);
            t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            // GIFT and GIFT_GIF pass a boolean that is true only when the product's show-dialog
            // flag is exactly the string "1"; null or any other text gives false.
            t1.putExtra("INTENT_PARAM_SHOW_DIALOG", "1".equals(orderItem.getShowDialogFlag()));
            t1.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(t1);
        } else if (type == ProductType.GIFT_GIF) {
            Intent t1 = new Intent(MyDealsListActivity.this, MDGiftPCAReactiveActivity.class);
            t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            t1.putExtra("INTENT_PARAM_SHOW_DIALOG", "1".equals(orderItem.getShowDialogFlag()));
            t1.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(t1);
        } else if (type == ProductType.GIFT_VIDEO) {
            // GIFT_VIDEO starts no activity here; the product is handed to GifDownloader.
            GifDownloader.getInstance().downloadGif(this, orderItem);
        } else if (type == ProductType.PHOTOTILE) {
            Intent t1 = new Intent(MyDealsListActivity.this, TilesPCUActivity.class);
            t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            t1.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(t1);
        } else if (type == ProductType.ANIMATION_GIF) {
            Intent t1 = new Intent(MyDealsListActivity.this, MDAnimationGifPCAActivity.class);
            t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            t1.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(t1);
        } else if (type == ProductType.PHOTOBOOK_GIF) {
            Intent t1 = new Intent(MyDealsListActivity.this, PhotoBookGifPCUActivity.class);
            t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            t1.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(t1);
        } else if (type == ProductType.PHOTOTILES_GIF) {
            Intent t1 = new Intent(MyDealsListActivity.this, PhotoTileGifPCUActivity.class);
            t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            t1.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(t1);
        } else if (type == ProductType.HOLIDAY_CARD) {
            // Holiday cards record in the card cache whether the flow came from the drawer. The
            // source defaults to the list and switches to drawer only when the session flow says
            // so.
            MyDealsSource source44 = MyDealsSource.mydeals;
            if (UpsellSource.isFromDrawer(UpsellSession.getInstance().getFlowType())) {
                source44 = MyDealsSource.drawer;
            }
            MDCardCacheManager.getInstance().setHolidaySource(source44);
            // Once the PCU has been shown, the card screen opens directly with screen 0 turned
            // off; otherwise the full-screen image screen opens at screen 0 with CHECKOUT, or
            // LEFT_DRAWER for drawer flows, as its source.
            if (MDCardCacheManager.getInstance().hasPCUShown()) {
                Intent t1 = new Intent(MyDealsListActivity.this, MDHolidayCardActivity.class);
                t1.putExtra("INTENT_PARAM_FROM", UpsellSource.CHECKOUT);
                t1.putExtra("INTENT_PARAM_HAS_SCREEN_0", false);
                t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                t1.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(t1);
            } else {
                UpsellSource entry = UpsellSource.CHECKOUT;
                if (UpsellSource.isFromDrawer(UpsellSession.getInstance().getFlowType())) {
                    entry = UpsellSource.LEFT_DRAWER;
                }
                Intent t1 = new Intent(MyDealsListActivity.this, MDFullScreenImageActivity.class);
                t1.putExtra("INTENT_PARAM_FROM", entry);
                t1.putExtra("INTENT_PARAM_SRCEEN", 0);
                t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                t1.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(t1);
            }
        } else if (type == ProductType.STAMP) {
            // Stamps record the list-or-drawer source in InkStampCardCache, and this branch always
            // passes CHECKOUT as INTENT_PARAM_FROM.
            MyDealsSource source44 = MyDealsSource.mydeals;
            if (UpsellSource.isFromDrawer(UpsellSession.getInstance().getFlowType())) {
                source44 = MyDealsSource.drawer;
            }
            InkStampCardCache.getInstance().setSource(source44);
            Intent t1 = new Intent(MyDealsListActivity.this, MDSelfInkStampActivity.class);
            t1.putExtra("INTENT_PARAM_FROM", UpsellSource.CHECKOUT);
            t1.putExtra("INTENT_PARAM_HAS_SCREEN_0", false);
            t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
            t1.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(t1);
        } else {
            Intent t1 = null;

            // MASK, MUG, JOURNAL, PILLOW, BLANKET and PHOTOBUNDLE open the template screen,
            // DYNAMIC chooses by the product's full-screen flag, and any other type opens
            // MDUpsellActivity. The shared block after the switch adds the extras and starts t1.
            switch (type) {
                case MASK:
                case MUG:
                case JOURNAL:
                case PILLOW:
                case BLANKET:
                case PHOTOBUNDLE:
                    t1 = new Intent(MyDealsListActivity.this, MDUpsellTemplateActivity.class);
                    break;
                case DYNAMIC:
                    // When the dynamic config says its template comes from the API, the launch
                    // waits for the fetch: t1 stays null so the shared launch below is skipped, a
                    // progress dialog shows, and onTemplateReady reloads templates, starts the
                    // screen and hides progress. A null config or a local template launches at
                    // once.
                    final DynamicProductManager.ProductConfig config = (DynamicProductManager.ProductConfig) DynamicProductManager.getInstance().getProductConfigs().get(orderItem.getTemplateKey());
                    if (config != null && config.templateIsFromApi) {
                        showProgress();
                        // On failure the progress dialog hides and the adapter's loading flag is
                        // cleared, so rows accept taps again; onFinish does nothing.
                        DynamicTemplateManager.fetchDynamicTemplateIfNeed(this, config, orderItem, new ApiCallback() {

                            @Override
                            public void onSuccess(Object data) {
                                onTemplateReady((JSONObject) data);
                            }

                            public void onTemplateReady(JSONObject result) {
                                DynamicProductManager.getInstance().loadTemplates();

                                Intent t1;

                                if (orderItem.isFullScreen()) {
                                    t1 = new Intent(MyDealsListActivity.this, MDFullScreenImageActivity.class);
                                    t1.putExtra("INTENT_PARAM_SRCEEN", 24);
                                } else {
                                    t1 = new Intent(MyDealsListActivity.this, MDUpsellTemplateActivity.class);
                                }
                                t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                                t1.addCategory(Intent.CATEGORY_DEFAULT);
                                MyDealsListActivity.this.startActivity(t1);
                                hideProgress();
                            }

                            @Override
                            public void onFailure(String szMsg) {
                                hideProgress();
                                adapter.setLoading(false);
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                    } else {
                        if (orderItem.isFullScreen()) {
                            t1 = new Intent(MyDealsListActivity.this, MDFullScreenImageActivity.class);
                            t1.putExtra("INTENT_PARAM_SRCEEN", 24);
                        } else {
                            t1 = new Intent(MyDealsListActivity.this, MDUpsellTemplateActivity.class);
                        }
                    }
                    break;
                default:
                    t1 = new Intent(MyDealsListActivity.this, MDUpsellActivity.class);
                    break;
            }

            if (t1 != null) {
                t1.putExtra("INTENT_PARAM_FROM_MYDEALS", true);
                t1.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(t1);
            }
        }
        trackItemEvent(EventType.ItemClick, orderInfo.getProductType().getValue(), itemKey);
    }

    /**
     * True only when the session flow came from the drawer or a deeplink and the order type is
     * NEW_ORDER. It sets the toolbar inset and up arrow in onResume and decides whether back
     * declines the deals.
     */
    private boolean isNewOrderFlow() {
        return (UpsellSource.isFromDrawer(UpsellSession.getInstance().getFlowType())
                || UpsellSource.isFromDeeplink(UpsellSession.getInstance().getFlowType()))
                && UpsellSession.getInstance().getOrderType() == UpsellOrderType.NEW_ORDER;
    }

    /**
     * One ProgressDialog is created lazily and reused for every later showProgress call; its
     * message is read from application resources.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setTitle(null);
        progressDialog.setMessage(AppConfig.getApplication().getResources().getString(R.string.mydeals_loading));
        progressDialog.show();
    }

    /**
     * Dismisses only a dialog that exists and is showing, so the success and failure callbacks can
     * both call it.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the intro dialog at 3.7/5 (74%) of screen width with a 1025:1452 width-to-height
     * shape, and places its parts with PhotoTemplate rects scaled by the same ratio. Example:
     * screen width 1080 gives width 799, ratio 0.7797 and height 1132.
     */
    private void showIntroDialog() {
        View dialogView = LayoutInflater.from(MyDealsListActivity.this).inflate(R.layout.dialog_mydeals, null, false);
        float ratio = (DeviceUtils.getScreenWidth(this) / 5.0f * 3.7f) / 1025.0f;
        int dialogHeight = (int) (1452.0f * ratio);
        ViewGroup.LayoutParams dialogLayoutParams = new ViewGroup.LayoutParams((int) (DeviceUtils.getScreenWidth(this) / 5.0f * 3.7f), dialogHeight);

        dialog = new Dialog(this, R.style.MyDealsDialog);
        dialog.setContentView(dialogView, dialogLayoutParams);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.md_dialog_background);
        dialogGif = (GifImageView) dialog.findViewById(R.id.md_mydeals_dialog_gif);
        dialogGif.setImageResource(R.drawable.md_mydeals_intro_gif);

        ImageView dealImage = (ImageView) dialog.findViewById(R.id.md_mydeals_dialog_image);
        LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) dealImage.getLayoutParams();
        // The deal image takes defaultRect scaled by ratio, using the rect's top as its top
        // margin; with ratio 0.7797, a rect 400 wide becomes 311 px.
        imageLayoutParams.width = (int) (PhotoTemplate.defaultRect.width() * ratio);
        imageLayoutParams.height = (int) (PhotoTemplate.defaultRect.height() * ratio);
        imageLayoutParams.topMargin = (int) (PhotoTemplate.defaultRect.top * ratio);

        TextView text = (TextView) dialog.findViewById(R.id.md_mydeals_header_greeting);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) text.getLayoutParams();
        layoutParams.topMargin = DeviceUtils.dipToPixels(this, compactLayout ? 0.0f : 10.0f);
        layoutParams.leftMargin = DeviceUtils.dipToPixels(this, 5.0f);
        layoutParams.rightMargin = DeviceUtils.dipToPixels(this, 5.0f);
        layoutParams.width = dialogLayoutParams.width - DeviceUtils.dipToPixels(this, 10.0f);
        // The greeting's height is the gap between the bottom of defaultRect and the top of
        // wideRect, scaled by ratio, and its width is the dialog width less 10dp of side margins.
        layoutParams.height = (int) ((PhotoTemplate.wideRect.top - PhotoTemplate.defaultRect.top - PhotoTemplate.defaultRect.height()) * ratio);
        text.setLayoutParams(layoutParams);

        // The greeting is personalised only when the account is ready and its name is non-empty.
        if (!AccountRepository.getInstance().isReady() || TextUtils.isEmpty(AccountRepository.getInstance().getAccount().name)) {
            text.setText(getString(R.string.mydeals_dialog_greeting));
        } else {
            text.setText(String.format(getString(R.string.mydeals_dialog_greeting_with_name), AccountRepository.getInstance().getAccount().name));
        }

        ImageView footer = (ImageView) dialog.findViewById(R.id.md_mydeals_dialog_footer);
        imageLayoutParams = (LinearLayout.LayoutParams) footer.getLayoutParams();
        imageLayoutParams.width = (int) (PhotoTemplate.wideRect.width() * ratio);
        imageLayoutParams.height = (int) (PhotoTemplate.wideRect.height() * ratio);

        Button button = (Button) dialog.findViewById(R.id.md_mydeals_dialog_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        TextView noThxLink = (TextView) dialog.findViewById(R.id.md_mydeals_nothanks);
        if (!compactLayout) {
            noThxLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        noThxLink.getPaint().setAntiAlias(true);
        noThxLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onNoThanks();
            }
        });

        // The compact style shows the static deal image and footer and hides the GIF; the other
        // style shows only the GIF. INVISIBLE keeps the hidden views' space, so the dialog height
        // stays the same in both styles.
        dialogGif.setVisibility(compactLayout ? View.INVISIBLE : View.VISIBLE);
        dealImage.setVisibility(compactLayout ? View.VISIBLE : View.INVISIBLE);
        footer.setVisibility(compactLayout ? View.VISIBLE : View.INVISIBLE);
        text.setTextColor(ContextCompat.getColor(AppConfig.getApplication().getApplicationContext(), compactLayout ? R.color.md_mydeals_compact_text : R.color.md_mydeals_text));
        ViewCompat.setBackgroundTintList(button, compactLayout ? ContextCompat.getColorStateList(this, R.color.md_mydeals_compact_button) : ContextCompat.getColorStateList(this, R.color.md_mydeals_button));
        // Back presses and outside touches don't close the dialog; the button, the no-thanks link,
        // onNoThanks and onDestroy do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        if (!isFinishing()) {
            dialog.show();
        }
        // After show() the window is given the same width and height as the content, and the decor
        // view's padding is cleared so the content fills the window edge to edge.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (DeviceUtils.getScreenWidth(this) / 5.0f * 3.7f);
        lp.height = dialogHeight;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CommonMenu.CommonMenuCreation(menu, R.string.mydeals_no_thanks, -1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No thanks runs the decline path. Home goes back only for deals or deeplink flows, and
        // onBackPressed in turn acts only in the new-order flow.
        if (item.getItemId() == R.id.md_mydeals_menu_nothanks) {
            onNoThanks();
        } else if (item.getItemId() == android.R.id.home) {
            if (UpsellSource.isDeals(UpsellSession.getInstance().getFlowType())
                    || UpsellSource.isFromDeeplink(UpsellSession.getInstance().getFlowType())) {
                onBackPressed();
            }
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The deals prompt can change while another screen is on top; re-reading it here and
        // rebinding adds or removes the header row to match.
        if (headerShown != UpsellSession.getInstance().shouldShowDealsPrompt()) {
            headerShown = UpsellSession.getInstance().shouldShowDealsPrompt();
            adapter.notifyDataSetChanged();
        }
        if (!showIntro && dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from a product screen clears the loading flag set by a row click, so rows
        // accept taps again, and rebinds every row.
        if (adapter != null) {
            adapter.setLoading(false);
            adapter.notifyDataSetChanged();
        }
        // The toolbar's start inset is -16dp in the new-order flow and 16dp otherwise; the up
        // arrow is shown only in the new-order flow.
        getToolbar().setContentInsetsRelative(DeviceUtils.dipToPixels(this,
                isNewOrderFlow() ? -16.0f : 16.0f), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isNewOrderFlow());
        }

        UpsellSession.getInstance().setShowPcuPrompt(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dialog GIF runs only between onStart and onStop; the header GIF is stopped in onStop
        // as well.
        if (dialogGif != null && dialogGif.getDrawable() instanceof GifDrawable) {
            ((GifDrawable) dialogGif.getDrawable()).start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (dialogGif != null && dialogGif.getDrawable() instanceof GifDrawable) {
            ((GifDrawable) dialogGif.getDrawable()).stop();
        }
        if (headerGif != null && headerGif.getDrawable() instanceof GifDrawable) {
            ((GifDrawable) headerGif.getDrawable()).stop();
        }
        // Viewed items are sent on each stop, including when another screen opens over the list.
        sendViewedItems();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a shown dialog from outliving the activity window; adapter and
        // imageLoader are dropped afterwards.
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        adapter = null;
        imageLoader = null;
    }

    @Override
    public void onBackPressed() {
        if (isNewOrderFlow()) {
            onNoThanks();
        }
    }

    /**
     * Decline path shared by the dialog link, the menu item, the header link and back: closes the
     * intro dialog if present, cancels all uploads through UploadController, then leaves the rest
     * of the decline to MyDealsStatus.
     */
    private void onNoThanks() {
        if (dialog != null) {
            dialog.cancel();
        }
        // Cancel any uploads
        UploadController.sharedController().cancelUploads();

        MyDealsStatus.myDealsNoThanks(this);

        if (!UpsellSource.isFromDrawer(UpsellSession.getInstance().getFlowType())) {
            UpsellSource.isFromDeeplink(UpsellSession.getInstance().getFlowType());
        }
    }

    /**
     * Maps the session flow to "drawer", "pcu_deeplink" or "mydeals" and posts tag, item key, flow
     * and order id. Nothing waits on the result; success and failure only write a debug log line.
     */
    public static void postMyDealChoice(String tag, String itemKey) {
        UpsellSource source = UpsellSession.getInstance().getFlowType();
        String flow = "mydeals";

        if (UpsellSource.isFromDrawer(source)) {
            flow = "drawer";
        } else if (UpsellSource.isFromDeeplink(source)) {
            flow = "pcu_deeplink";
        }
        RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class).trackingMyDealsListChoice(
                tag, itemKey, flow, UpsellSession.getInstance().getOrderId()), new ApiCallback() {

            @Override
            public void onSuccess(Object data) {
                onTracked((JSONObject) data);
            }

            public void onTracked(JSONObject result) {
                Log.d("MyDeals Tracking", "SUCCESS");
            }

            @Override
            public void onFailure(String szMsg) {
                Log.d("MyDeals Tracking", "FAILED" + szMsg);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Row click callback; position is an index into the deal list, already adjusted for the header
     * row.
     */
    public interface OnItemClickListener {

        void onItemClick(View view, int position);
    }

    /**
     * Binds an optional header at position 0 followed by one row per deal. Rows render
     * asynchronously: image callbacks compare the holder's tag with their product key before
     * touching views, because RecyclerView may have rebound the holder to another deal by then.
     * Finished renders are stored in templateCache so a later bind of the same product skips
     * loading.
     */
    public static class MyDealsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private MyDealsListActivity activity;
        /**
         * For the normal source this becomes the activity's cart list; for drawer or deeplink it
         * holds one new cart item per session photo URL, in the same order as faceKeys.
         */
        private List<MDCart.MDCartItem> cartItems = new ArrayList<>();
        /**
         * Photo keys parallel to cartItems: cart previews for the normal source, session photo
         * URLs for drawer and deeplink. bindDynamicPreview picks photos from it.
         */
        private List<String> faceKeys = new ArrayList<>();
        private OnItemClickListener itemClickListener;
        private Context context;
        private ArrayList<UpsellItem> deals;
        /**
         * Render cache from the session's object cache, keyed by product key with CachedRender
         * values; it is not cleared by this adapter.
         */
        private androidx.collection.LruCache<String, Object> templateCache = UpsellSession.getInstance().getObjectCache();
        /**
         * Set by a row click and checked before handling the next one, so a second tap is ignored
         * until setLoading(false) from onResume or a failed template fetch.
         */
        private boolean loading = false;

        /**
         * Holds what a row needs to redraw without reloading. Photo rows fill template, layout
         * params, edit helper, photo bitmap, bounds and offsets; preview-only rows fill matrix
         * with bitmap or bitmapCopy. restoreCachedState picks fields by product type, so any field
         * may be null.
         */
        public static class CachedRender {

            public PhotoTemplate template;
            public FrameLayout.LayoutParams layoutParams;
            public Bitmap bitmap;
            public RectF bounds;
            public float[] offsets;
            public MDPhotoEditHelper editHelper;
            public Matrix matrix;
            public Bitmap bitmapCopy;

            public CachedRender() {
            }

            public CachedRender(PhotoTemplate template, FrameLayout.LayoutParams layoutParams) {
                this.template = template;
                this.layoutParams = layoutParams;
            }

            public CachedRender(PhotoTemplate template, FrameLayout.LayoutParams layoutParams, MDPhotoEditHelper editHelper, Bitmap bitmap, RectF bounds, float[] offsets) {
                this.template = template;
                this.layoutParams = layoutParams;
                this.editHelper = editHelper;
                this.bitmap = bitmap;
                this.bounds = bounds;
                this.offsets = offsets;
            }
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        /**
         * The context is cast to MyDealsListActivity, so the adapter can only be built by that
         * activity. Face results are prepared in the constructor so detection can start before the
         * first bind.
         */
        public MyDealsAdapter(Context context, ArrayList<UpsellItem> deals) {
            this.context = context;
            this.activity = (MyDealsListActivity) context;
            this.deals = deals;

            loadFaceResults();
        }

        public void setItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Header only at view type 0 and only when header or banner is on; getItemViewType
            // returns 0 under the same test, so type 0 always gets a HeaderViewHolder.
            if (viewType == 0 && (activity.headerShown || activity.hasBanner)) {
                View contentView = LayoutInflater.from(context).inflate(R.layout.item_mydeals_header, parent, false);
                HeaderViewHolder itemView = new HeaderViewHolder(contentView);

                return itemView;
            } else {
                View contentView = LayoutInflater.from(context).inflate(R.layout.item_mydeals_deal, parent, false);
                ItemViewHolder itemView = new ItemViewHolder(contentView);

                return itemView;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0 && (activity.headerShown || activity.hasBanner)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rviewHolder, int position) {
            // Header rows go to bindHeader; deal rows choose a photo source, then draw from the
            // cache, load a template render, or lay out photo tiles, and finally set fonts and
            // texts.
            int viewType = getItemViewType(position);

            if (viewType == 0) {
                HeaderViewHolder itemViewHolder = (HeaderViewHolder) rviewHolder;

                bindHeader(itemViewHolder);
            } else {
                final ItemViewHolder holder = (ItemViewHolder) rviewHolder;

                // The click listener reads the holder's layout position when the click happens,
                // not when the row was bound, so it stays correct if rows move.
                if (itemClickListener != null) {
                    holder.rootView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (loading) {
                                return;
                            }
                            setLoading(true);
                            itemClickListener.onItemClick(v, activity.toDataPosition(holder.getLayoutPosition()));
                        }
                    });
                }
                // Data index for this row; with a header, layout position 3 maps to deals[2].
                final UpsellItem upsellItem = deals.get(activity.toDataPosition(holder.getLayoutPosition()));
                final UpsellProduct product = ((UpsellProduct) upsellItem.getProducts().get(0));
                final String productKey = product.getItemKey();
                String photoUrl;
                String name;
                MDCart.MDCartItem cartItem;

                // The photo source depends on the flow key: normal takes a cart photo, drawer and
                // deeplink take the session's single photo, and any other key leaves photo, name
                // and cart item null.
                switch (activity.source.getKey()) {
                    case "normal":
                        if (activity.cartItems != null && !activity.cartItems.isEmpty()) {
                            // Pick the cart photo whose orientation suits the product.
                            cartItem = activity.cartItems.get(0);
                            // The fallback is the first cart item. Each candidate is tested
                            // against the product's orientation needs; the first match wins and
                            // ends the loop. If none matches, the fallback stays.
                            for (MDCart.MDCartItem candidate : activity.cartItems) {
                                if (MyDealsUpsellManager.getInstance().isNonSquareProduct(productKey)
                                        || MyDealsUpsellManager.getInstance().isNonSquareTemplate(productKey)) {
                                    if (candidate.isSquare()) {
                                        continue;
                                    }
                                } else if (MyDealsUpsellManager.getInstance().isLandscapeMetaProduct(productKey)) {
                                    // Landscape-meta products want a landscape photo with 4x6
                                    // meta. A non-matching candidate is skipped, but it replaces
                                    // the fallback when the fallback is not portrait and the
                                    // candidate is portrait with 4x6 meta.
                                    if (!candidate.isLandscape() || candidate.getMergedImageMeta("4x6") == null) {
                                        try {
                                            if (!cartItem.isPortrait() && candidate.isPortrait()
                                                    && candidate.getMergedImageMeta("4x6") != null) {
                                                cartItem = candidate;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        continue;
                                    }
                                } else if (MyDealsUpsellManager.getInstance().isPortraitProduct(productKey)
                                        || MyDealsUpsellManager.getInstance().isPortraitTemplate(productKey)
                                        || MyDealsUpsellManager.getInstance().isPortraitLayout(productKey)) {
                                    if (!candidate.isPortrait()) {
                                        continue;
                                    }
                                } else if (!MyDealsUpsellManager.getInstance().isRegionOrientedProduct(productKey)
                                        || (RegionUtils.isUK() ? !candidate.isLandscape() : !candidate.isPortrait())) {
                                    continue;
                                }

                                cartItem = candidate;
                                break;
                            }
                            // Cart photos are loaded by preview URL with no cache name.
                            photoUrl = cartItem.getPreview();
                            name = null;
                            break;
                        }
                        // An empty cart falls through to the single-photo path.
                    case "drawer":
                    case "deeplink":
                        // An empty cart item stands in for the photo's edit state; name is the
                        // session's thumbnail cache key for the photo URL.
                        cartItem = new MDCart.MDCartItem();
                        photoUrl = UpsellSession.getInstance().getPhotoUrl();
                        name = UpsellSession.getInstance().buildThumbnailCacheKey(photoUrl);
                        boolean isExists = false;

                        // The cache is checked as a PNG at the cache path for the name. If it is
                        // missing, a 1000x1000 load starts into a throwaway ImageView and photoUrl
                        // is cleared, so this bind draws the template-only preview instead of
                        // waiting.
                        if (!TextUtils.isEmpty(name)) {
                            String filePath = com.zalrolix.common.ImageLoader.getInstance().getCachePath(name) + ".png";
                            File cacheFile = new File(filePath);

                            isExists = cacheFile.exists();
                        }
                        if (!isExists) {
                            com.zalrolix.common.ImageLoader.getInstance().displayImage(photoUrl, name, new ImageSize(1000, 1000), new ImageView(activity), -1, null);
                            photoUrl = null;
                        }
                        break;
                    default:
                        photoUrl = null;
                        name = null;
                        cartItem = null;
                        break;
                }

                // Scales the preview so templateWidth fits the cell width. With cellSize 490.9 and
                // templateWidth 1500 the scale is 0.327.
                final float viewScale = holder.cellSize / (float) activity.templateWidth;
                Matrix imageMatrix = new Matrix();
                imageMatrix.postScale(viewScale, viewScale);

                holder.previewImage.setScaleType(ImageView.ScaleType.MATRIX);
                holder.previewImage.setImageMatrix(imageMatrix);
                // The badge tag is the UpsellItem itself; badge callbacks compare it by identity
                // to drop results for a holder rebound to another deal.
                holder.cornerImage.setTag(upsellItem);
                // Keys that are or start with "phototiles_pca" use the four tile views; every
                // other product uses the single photo view.
                if (!productKey.equals("phototiles_pca") && !productKey.startsWith("phototiles_pca")) {
                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.photoTile1.setVisibility(View.GONE);
                    holder.photoTile2.setVisibility(View.GONE);
                    holder.photoTile3.setVisibility(View.GONE);
                    holder.photoTile4.setVisibility(View.GONE);

                    // Process corner image.
                    bindCornerImage(holder, upsellItem);

                    // A cached render skips loading. The photo frame is emptied first, so extra
                    // photo views added by bindDynamicPreview in an earlier bind don't remain.
                    CachedRender cachedRender = (CachedRender) templateCache.get(productKey);

                    if (cachedRender != null) {
                        holder.photoFrame.removeAllViews();
                        restoreCachedState(holder, productKey, cartItem, cachedRender);
                    } else {
                        // halt is true only when no template resolves; the bind then ends before
                        // fonts, title, subtitle, price and detail are set.
                        boolean halt = bindTemplateItem(holder, upsellItem, product, productKey, photoUrl, name, cartItem);

                        if (halt) {
                            return;
                        }
                    }
                } else {
                    bindPhotoTiles(holder, upsellItem, product, productKey);
                }

                // Typefaces are created from the app's assets during each bind of a deal row.
                Typeface boldFont = Typeface.createFromAsset(AppConfig.getApplication().getAssets(), "fonts/Montserrat-Bold.ttf");
                Typeface normalFont = Typeface.createFromAsset(AppConfig.getApplication().getAssets(), "fonts/Montserrat-Regular.ttf");

                holder.titleText.setTypeface(boldFont);
                holder.subtitleText.setTypeface(normalFont);
                holder.priceText.setTypeface(normalFont);
                holder.detailText.setTypeface(normalFont);

                // T-shirt titles are narrowed to 110dp on screens narrower than 600dp.
                if (productKey.startsWith("tshirt_") && DeviceUtils.getScreenWidth((FragmentActivity) context)
                        < DeviceUtils.dipToPixels(AppConfig.getApplication(), 600.0f)) {
                    LinearLayout.LayoutParams tshirtTitleParam = (LinearLayout.LayoutParams) holder.titleText.getLayoutParams();
                    tshirtTitleParam.width = DeviceUtils.dipToPixels(AppConfig.getApplication(), 110.0f);
                }
                holder.titleText.setText(upsellItem.getTitle());
                holder.titleText.setTextColor(ContextCompat.getColor(AppConfig.getApplication().getApplicationContext(), activity.compactLayout ? R.color.md_mydeals_compact_text : R.color.md_mydeals_text));
                holder.subtitleText.setText(upsellItem.getSubtitle());
                holder.priceText.setText(upsellItem.getPriceText());
                holder.detailText.setText(upsellItem.getDetailText());
            }
        }

        /**
         * Fills cartItems and faceKeys by flow key. Any other key leaves both lists empty.
         */
        private void loadFaceResults() {
            switch (activity.source.getKey()) {
                case "normal":
                    // For the normal source, cartItems is the activity's list itself, and faceKeys
                    // gets each cart item's preview in the same order.
                    cartItems.clear();
                    cartItems = activity.cartItems;
                    if (cartItems != null) {
                        for (MDCart.MDCartItem item : activity.cartItems) {
                            faceKeys.add(item.getPreview());
                        }
                    }
                    break;
                case "drawer":
                case "deeplink":
                    // faceKeys becomes the session's multiPhotoUrls list, and one empty cart item
                    // is added per URL. A face result already in the session map is reused;
                    // otherwise FaceDetector runs on a BackgroundTask that writes the result to
                    // both the cart item and the session map.
                    faceKeys = UpsellSession.getInstance().multiPhotoUrls;
                    cartItems.clear();
                    if (faceKeys != null && faceKeys.size() > 0) {
                        for (int index1 = 0; index1 < faceKeys.size(); index1++) {
                            final String photoUrl = faceKeys.get(index1);
                            final MDCart.MDCartItem cartItem = new MDCart.MDCartItem();

                            cartItems.add(cartItem);
                            // Detection finishes after the constructor returns, so early binds may
                            // see cart items without a face result.
                            WDFaceResult faceResult = UpsellSession.getInstance().faceResultsByUrl.get(photoUrl);
                            if (faceResult == null) {
                                try {
                                    new BackgroundTask() {

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                        }

                                        @Override
                                        protected void doInBackground() {
                                            FaceDetector fd = FaceDetector.getInstance();

                                            if (fd != null) {
                                                WDFaceResult result = fd.detectFaces(photoUrl);
                                                cartItem.setFaceResult(result);
                                                UpsellSession.getInstance().faceResultsByUrl.put(photoUrl, result);
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute() {
                                        }
                                    }.start(photoUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                cartItem.setFaceResult(faceResult);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Returns true when no template resolves and the caller must stop. Dynamic templates with
         * photo slots go to bindDynamicPreview; a photo URL loads the photo and fits it into the
         * template; otherwise a template-only preview is shown.
         */
        private boolean bindTemplateItem(final ItemViewHolder holder, final UpsellItem upsellItem, final UpsellProduct product, final String productKey, String photoUrl, final String name, final MDCart.MDCartItem cartItem) {
            // Resets the row and tags both views with the product key before any async work, so
            // callbacks from an earlier bind of this holder see a different tag and return.
            holder.loadingBar.setVisibility(View.VISIBLE);
            holder.photoView.setImageBitmap(null);
            holder.previewImage.setImageBitmap(null);
            holder.previewImage.setTag(productKey);
            holder.photoView.setTag(productKey);
            holder.photoFrame.removeAllViews();
            // A dynamic template whose JSON lists photos is composed from several session photos,
            // and the single-photo path is skipped.
            if (upsellItem.getProductType() == ProductType.DYNAMIC) {
                DynamicLayoutGroup jsonTemplate = upsellItem.getTemplate();
                final PhotoTemplate template = PhotoTemplate.createTemplate(null, 0, 0, jsonTemplate);

                if (jsonTemplate.getPhotos() != null && jsonTemplate.getPhotos().size() > 0) {
                    bindDynamicPreview(holder, template, productKey, upsellItem, product);
                    return false;
                }
            }
            if (photoUrl != null && !TextUtils.isEmpty(photoUrl)) {
                // The photo is loaded at 1000x1000 into a throwaway ImageView; only the bitmap
                // passed to the callback is used.
                com.zalrolix.common.ImageLoader.getInstance().displayImage(photoUrl, name, new ImageSize(1000, 1000), new ImageView(activity), -1, new ImageLoadListener() {

                    @Override
                    public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                        CustomPhotoView photoView = holder.photoView;

                        // Dropped when loading failed or the holder now shows another product.
                        if (loadedImage == null || !productKey.equals(photoView.getTag())) {
                            return;
                        }

                        try {
                            // For drawer and deeplink rows whose cart item has no face, one face
                            // result is detected from the loaded photo and kept in the session,
                            // then reused by every later row.
                            if (!cartItem.hasFace() && !TextUtils.equals(activity.source.getKey(), "normal")) {
                                if (UpsellSession.getInstance().getFaceResult() == null) {
                                    UpsellSession.getInstance().setFaceResult(FaceDetector.getInstance().detectFace(loadedImage));
                                }
                                cartItem.setFaceResult(UpsellSession.getInstance().getFaceResult());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The template comes from the product key, replaced by the item's dynamic
                        // template when the type is DYNAMIC and that template is non-null.
                        PhotoTemplate template = PhotoTemplate.createTemplate(loadedImage, 0, 0, productKey);

                        if (upsellItem.getProductType() == ProductType.DYNAMIC) {
                            PhotoTemplate dynamicTemplate = PhotoTemplate.createTemplate(loadedImage, 0, 0, upsellItem.getTemplate());
                            if (dynamicTemplate != null) {
                                template = dynamicTemplate;
                            }
                        }

                        // Template units are scaled to cell pixels; the offset grows the frame and
                        // shifts it up-left by half, keeping it centred. Example: cellSize 490.9,
                        // template width 1500 (ratio 0.3273), frameRect left 200, top 100,
                        // 600x800, offset (60, 0) give width 216, height 261, leftMargin 55,
                        // topMargin 32.
                        final float cellToTemplateRatio = holder.cellSize / template.width;
                        PointF offset = computeOffset(template, product);
                        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                        layoutParams.width = (int) ((template.frameRect.width() + offset.x) * cellToTemplateRatio);
                        layoutParams.height = (int) ((template.frameRect.height() + offset.y) * cellToTemplateRatio);
                        layoutParams.leftMargin = (int) ((template.frameRect.left - offset.x / 2.0f) * cellToTemplateRatio);
                        layoutParams.topMargin = (int) ((template.frameRect.top - offset.y / 2.0f) * cellToTemplateRatio);

                        photoView.setLayoutParams(layoutParams);

                        // The template's offsets are scaled by the same ratio so they match the
                        // frame's pixel size.
                        float[] offsets = new float[template.offsets.length];

                        for (int index = 0; index < template.offsets.length; index++) {
                            offsets[index] = template.offsets[index] * cellToTemplateRatio;
                        }

                        float frameWidth = layoutParams.width;
                        float frameHeight = layoutParams.height;

                        holder.loadingBar.setVisibility(View.GONE);
                        holder.photoView.setVisibility(View.VISIBLE);
                        holder.previewImage.setVisibility(View.VISIBLE);
                        holder.previewImage.setImageResource(template.nameResId);
                        // Because this test comes first, any type value starting with "gift" lands
                        // here before the GIFTBOX test below. With a preview URL the row waits on
                        // a 1500x500 preview; without one it shows the title art.
                        if (template.productType.getValue().startsWith("holidaycard")
                                || template.productType.getValue().startsWith("gift")) {
                            if (!TextUtils.isEmpty(upsellItem.getPreviewUrl())) {
                                holder.loadingBar.setVisibility(View.VISIBLE);
                                holder.photoView.setVisibility(View.INVISIBLE);
                                holder.previewImage.setVisibility(View.INVISIBLE);
                                final PhotoTemplate finalTemplate = template;

                                com.zalrolix.common.ImageLoader.getInstance().displayImage(upsellItem.getPreviewUrl(), new ImageSize(1500, 500), new ImageView(activity), template.nameResId, new ImageLoadListener() {

                                    @Override
                                    public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                                        // The spinner hides and the preview shows before the tag
                                        // test, so a failed or stale load still ends the loading
                                        // state.
                                        holder.loadingBar.setVisibility(View.GONE);
                                        holder.previewImage.setVisibility(View.VISIBLE);
                                        if (loadedImage == null || !productKey.equals(holder.previewImage.getTag())) {
                                            return;
                                        }

                                        Matrix imageMatrix = new Matrix();
                                        // x and y are scaled on their own so the preview fills the
                                        // square cell: a 1500x500 preview in a 490.9 cell gets
                                        // 0.327 by 0.982.
                                        imageMatrix.postScale(holder.cellSize / loadedImage.getWidth(), holder.cellSize / loadedImage.getHeight());

                                        holder.previewImage.setImageMatrix(imageMatrix);
                                        holder.previewImage.setImageBitmap(loadedImage);

                                        CachedRender cachedRender = new CachedRender(finalTemplate, layoutParams);

                                        templateCache.remove(productKey);
                                        templateCache.put(productKey, cachedRender);
                                        cachedRender.matrix = imageMatrix;
                                        cachedRender.bitmap = loadedImage;
                                    }
                                });
                            } else {
                                holder.previewImage.setImageResource(template.titleResId);
                            }
                        } else if (template.productType.getValue().startsWith("photobook")) {
                            // Photobook helpers take the product's size parsed from its width and
                            // height strings, plus the frame's pixel size.
                            MDPhotoEditHelper photoEditHelper = cartItem.createEditHelper(product.getProductId(),
                                    new SizeF(NumberUtils.stringToFloat(product.getWidthString()), NumberUtils.stringToFloat(product.getHeightString())), new SizeF(frameWidth, frameHeight),
                                    new MDPhotoEditHelper.ImageDimensions(loadedImage.getWidth(), loadedImage.getHeight()), false);

                            photoView.setEditHelper(photoEditHelper, loadedImage, new RectF(0f, 0f, frameWidth, frameHeight), offsets,
                                    CustomPhotoView.PhotoViewMode.FRAME_MODE);
                            CachedRender cachedRender = new CachedRender(template, layoutParams, photoEditHelper, loadedImage, new RectF(0f, 0f, frameWidth, frameHeight), offsets);
                            templateCache.put(productKey, cachedRender);
                        } else if (template.productType.getValue().startsWith(ProductType.GIFTBOX.getValue())) {
                            // Gift boxes use a 4x6 helper; a portrait cart item swaps the frame
                            // size, and merged "4x6" meta is applied when present.
                            MDPhotoEditHelper photoEditHelper = new DefaultPhotoEditHelper(product.getProductId(), 4.0f, 6.0f,
                                    cartItem.isPortrait() ? new SizeF(frameHeight, frameWidth) : new SizeF(frameWidth, frameHeight), new RectF(0f, 0f, 0f, 0f),
                                    new MDPhotoEditHelper.ImageDimensions(loadedImage.getWidth(), loadedImage.getHeight()));
                            MDPhotoEditHelper.MDImageMeta meta = cartItem.getMergedImageMeta("4x6");

                            if (meta != null) {
                                photoEditHelper.applyMeta(meta);
                                photoEditHelper.refresh();
                            }
                            photoView.setEditHelper(photoEditHelper, loadedImage, new RectF(0f, 0f, frameWidth, frameHeight), offsets, CustomPhotoView.PhotoViewMode.FRAME_MODE);
                            // Rotates -90 degrees about the origin, then moves down by
                            // frameHeight, so a point (x, y) maps to (y, frameHeight - x); with
                            // the helper's swapped size, the rotated photo lands inside the frame.
                            if (cartItem.isPortrait()) {
                                MDPhotoEditHelper.MDImageMeta originalMeta = new MDPhotoEditHelper.MDImageMeta(photoEditHelper.getEditData());
                                Matrix original = new Matrix(photoEditHelper.computeMatrix(originalMeta));
                                original.postRotate((float) Math.toDegrees(-Math.PI / 2), 0f, 0f);
                                original.postTranslate(0f, frameHeight);

                                photoView.setImageMatrix(original);
                            }

                            CachedRender cachedRender = new CachedRender(template, layoutParams, photoEditHelper, loadedImage, new RectF(0f, 0f, frameWidth, frameHeight), offsets);
                            templateCache.put(productKey, cachedRender);
                        } else if (template.productType.getValue().startsWith(ProductType.DYNAMIC.getValue())) {
                            bindDynamicPhoto(loadedImage, photoView, template, layoutParams, offsets, frameWidth, frameHeight, holder, productKey, upsellItem, cartItem, product);
                        } else {
                            MDPhotoEditHelper photoEditHelper;

                            // Frames use a default helper sized by the product's width and height,
                            // then apply merged meta stored under SIZE_KEY; any exception there
                            // leaves the unedited helper.
                            if (template.productType.getValue().startsWith(ProductType.FRAME.getValue())) {
                                photoEditHelper = new DefaultPhotoEditHelper(product.getProductId(), NumberUtils.stringToFloat(product.getWidthString()),
                                        NumberUtils.stringToFloat(product.getHeightString()),
                                        new SizeF(frameWidth, frameHeight), new RectF(0f, 0f, 0f, 0f),
                                        new MDPhotoEditHelper.ImageDimensions(loadedImage.getWidth(), loadedImage.getHeight()));

                                try {
                                    MDPhotoEditHelper.MDImageMeta data = cartItem.getMergedImageMeta(MDBaseUpsellFragment.SIZE_KEY);

                                    if (data != null) {
                                        photoEditHelper.applyMeta(data);
                                        photoEditHelper.refresh();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (template.productType.getValue().startsWith("canvas")
                                    || template.productType.getValue().startsWith(ProductType.EASEL.getValue())
                                    || template.productType.getValue().startsWith(ProductType.TOTE.getValue())
                                    || template.productType.getValue().startsWith(ProductType.PILLOW.getValue())
                                    || template.productType.getValue().startsWith(ProductType.PLATE.getValue())
                                    || template.productType.getValue().startsWith(ProductType.GROCERY.getValue())
                                    || template.productType.getValue().startsWith(ProductType.TSHIRT.getValue())) {
                                // Canvas, easel, tote, pillow, plate, grocery and T-shirt products
                                // use the cart item's helper with the product's physical size.
                                photoEditHelper = cartItem.createEditHelper(product.getProductId(),
                                        new SizeF(NumberUtils.stringToFloat(product.getWidthString()), NumberUtils.stringToFloat(product.getHeightString())),
                                        new SizeF(frameWidth, frameHeight),
                                        new MDPhotoEditHelper.ImageDimensions(loadedImage.getWidth(), loadedImage.getHeight()), false);
                            } else if (template.productType.getValue().startsWith(ProductType.JOURNAL.getValue())
                                    || template.productType.getValue().startsWith(ProductType.ORNAMENT.getValue())
                                    || template.productType.getValue().startsWith(ProductType.WOODENHEART.getValue())
                                    || template.productType.getValue().startsWith(ProductType.MUG.getValue())
                                    || template.productType.getValue().startsWith(ProductType.MAGNET.getValue())) {
                                // Journal, ornament, wooden heart, mug and magnet use the frame's
                                // pixel size for both sizes.
                                photoEditHelper = cartItem.createEditHelper(product.getProductId(), new SizeF(frameWidth, frameHeight), new SizeF(frameWidth, frameHeight),
                                        new MDPhotoEditHelper.ImageDimensions(loadedImage.getWidth(), loadedImage.getHeight()), false);
                            } else {
                                // Every other type uses the overload that takes the product width
                                // and height as separate floats.
                                photoEditHelper = cartItem.createEditHelper(product.getProductId(), NumberUtils.stringToFloat(product.getWidthString()),
                                        NumberUtils.stringToFloat(product.getHeightString()),
                                        new SizeF(frameWidth, frameHeight),
                                        new MDPhotoEditHelper.ImageDimensions(loadedImage.getWidth(), loadedImage.getHeight()), false);
                            }

                            photoView.setEditHelper(photoEditHelper, loadedImage, new RectF(0f, 0f, frameWidth, frameHeight), offsets,
                                    CustomPhotoView.PhotoViewMode.FRAME_MODE);
                            CachedRender cachedRender = new CachedRender(template, layoutParams, photoEditHelper, loadedImage, new RectF(0f, 0f, frameWidth, frameHeight), offsets);
                            templateCache.put(productKey, cachedRender);
                        }
                    }
                });
            } else {
                // Without a photo the row shows template art only; a null template gets the
                // default preview and returns true so the caller stops.
                final PhotoTemplate template = resolveTemplate(productKey, upsellItem);

                if (template == null) {
                    holder.previewImage.setImageResource(R.drawable.md_mydeals_default_preview);
                    holder.loadingBar.setVisibility(View.GONE);
                    return true;
                }
                if (template.productType.getValue().startsWith("holidaycard")
                        || template.productType.getValue().startsWith("gift")) {
                    if (TextUtils.isEmpty(upsellItem.getPreviewUrl())) {
                        holder.loadingBar.setVisibility(View.GONE);
                        holder.photoView.setVisibility(View.VISIBLE);
                        holder.previewImage.setVisibility(View.VISIBLE);
                        holder.previewImage.setImageResource(template.titleResId);
                    } else {
                        // The preview loads straight into previewImage with a loading placeholder
                        // and is cached without layout params, so restoreCachedState shows only
                        // the bitmap.
                        com.zalrolix.common.ImageLoader.getInstance().displayImage(upsellItem.getPreviewUrl(), new ImageSize(1500, 500), holder.previewImage, R.drawable.md_mydeals_loading_preview, new ImageLoadListener() {

                            @Override
                            public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                                if (loadedImage == null || !productKey.equals(holder.previewImage.getTag())) {
                                    return;
                                }
                                holder.photoView.setVisibility(View.VISIBLE);
                                holder.loadingBar.setVisibility(View.GONE);
                                holder.previewImage.setVisibility(View.VISIBLE);

                                Matrix imageMatrix = new Matrix();
                                imageMatrix.postScale(holder.cellSize / loadedImage.getWidth(), holder.cellSize / loadedImage.getHeight());

                                holder.previewImage.setImageMatrix(imageMatrix);
                                holder.previewImage.setImageBitmap(loadedImage);

                                CachedRender render = new CachedRender(template, null);

                                render.matrix = imageMatrix;
                                render.bitmap = loadedImage;

                                templateCache.remove(productKey);
                                templateCache.put(productKey, render);
                            }
                        });
                    }
                } else if (template.productType.getValue().startsWith(ProductType.DYNAMIC.getValue())) {
                    bindPreviewImage(holder, productKey, template);
                } else {
                    if (template.titleResId > 0) {
                        holder.previewImage.setImageResource(template.titleResId);
                    } else {
                        holder.previewImage.setImageResource(R.drawable.md_mydeals_default_preview);
                    }
                    holder.loadingBar.setVisibility(View.GONE);
                }
            }
            return false;
        }

        /**
         * Loads the dynamic frame art (template.imageName) at 800x800 while the row shows its
         * spinner. On success, and if the item's template has slots, the photo is placed with a
         * helper and the render is cached; a failed load falls back to the label preview.
         */
        private void bindDynamicPhoto(final Bitmap loadedImage, final CustomPhotoView photoView, final PhotoTemplate template, final FrameLayout.LayoutParams layoutParams, final float[] offsets,
                                      final float frameWidth, final float frameHeight, final ItemViewHolder holder, final String productKey,
                                      final UpsellItem upsellItem, final MDCart.MDCartItem cartItem, final UpsellProduct product) {
            holder.loadingBar.setVisibility(View.VISIBLE);
            holder.photoView.setVisibility(View.GONE);
            holder.previewImage.setVisibility(View.GONE);

            com.zalrolix.common.ImageLoader.getInstance().displayImage(template.imageName, new ImageSize(800, 800), holder.previewImage, template.titleResId, new ImageLoadListener() {

                @Override
                public void onLoadingCompleted(String imageUrl, View view, Bitmap frameImage) {
                    holder.loadingBar.setVisibility(View.GONE);
                    holder.photoView.setVisibility(View.VISIBLE);
                    holder.previewImage.setVisibility(View.VISIBLE);
                    // Only a loaded frame for the product still bound to this holder is drawn.
                    if (frameImage != null && productKey.equals(holder.previewImage.getTag())) {
                        Matrix imageMatrix = new Matrix();
                        imageMatrix.postScale(holder.cellSize / frameImage.getWidth(), holder.cellSize / frameImage.getHeight());

                        holder.previewImage.setImageMatrix(imageMatrix);
                        holder.previewImage.setImageBitmap(frameImage);
                        DynamicLayoutGroup dealTemplate = upsellItem.getTemplate();
                        if (dealTemplate != null && dealTemplate.getSlots() != null && !dealTemplate.getSlots().isEmpty()) {
                            MDPhotoEditHelper photoEditHelper;

                            // Two-slot templates size the helper by the product's physical size;
                            // any other slot count uses the frame's pixel size for both.
                            if (upsellItem.getTemplate().getSlots().size() == 2) {
                                photoEditHelper = cartItem.createEditHelper(product.getProductId(),
                                        NumberUtils.stringToFloat(product.getWidthString()), NumberUtils.stringToFloat(product.getHeightString()),
                                        new SizeF(frameWidth, frameHeight),
                                        new MDPhotoEditHelper.ImageDimensions(loadedImage.getWidth(), loadedImage.getHeight()), false);
                            } else {
                                photoEditHelper = cartItem.createEditHelper(product.getProductId(), new SizeF(frameWidth, frameHeight), new SizeF(frameWidth, frameHeight),
                                        new MDPhotoEditHelper.ImageDimensions(loadedImage.getWidth(), loadedImage.getHeight()), false);
                            }
                            photoView.setEditHelper(photoEditHelper, loadedImage, new RectF(0f, 0f, frameWidth, frameHeight), offsets,
                                    CustomPhotoView.PhotoViewMode.FRAME_MODE);
                            CachedRender cachedRender = new CachedRender(template, layoutParams, photoEditHelper, loadedImage, new RectF(0f, 0f, frameWidth, frameHeight), offsets);
                            cachedRender.matrix = imageMatrix;
                            // The frame bitmap is stored as a mutable copy in bitmapCopy, which
                            // restoreCachedState shows for DYNAMIC rows. An item with no slots
                            // caches nothing, so the next bind loads again.
                            cachedRender.bitmapCopy = frameImage.copy(frameImage.getConfig(), true);
                            templateCache.remove(productKey);
                            templateCache.put(productKey, cachedRender);
                        }
                        return;
                    }
                    // This is reached when the frame failed to load or the holder now shows
                    // another key. For a failed load the row then falls back to the label preview.
                    if (!productKey.equals(holder.previewImage.getTag())) {
                        return;
                    }
                    holder.photoView.setImageDrawable(null);
                    bindPreviewImage(holder, productKey, template);
                }
            });
        }

        /**
         * Shows the label art first. If there are fewer photo keys than template photos, the row
         * keeps only the label. Otherwise one CustomPhotoView per photo slot is added to
         * photoFrame and each photo loads on its own; once every slot has loaded, the frame art is
         * drawn over them. Nothing is cached.
         */
        private void bindDynamicPreview(final ItemViewHolder holder, final PhotoTemplate template, final String productKey, final UpsellItem upsellItem, final UpsellProduct product) {
            final DynamicLayoutGroup dealTemplate = upsellItem.getTemplate();
            final List<String> photoUrls = faceKeys;

            com.zalrolix.common.ImageLoader.getInstance().displayImage(template.label, new ImageSize(800, 800), holder.previewImage, template.titleResId, new ImageLoadListener() {

                @Override
                public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                    holder.loadingBar.setVisibility(View.GONE);
                    holder.photoView.setVisibility(View.GONE);
                    holder.previewImage.setVisibility(View.VISIBLE);
                    if (loadedImage == null || !productKey.equals(holder.previewImage.getTag())) {
                        return;
                    }

                    Matrix imageMatrix = new Matrix();
                    imageMatrix.postScale(holder.cellSize / loadedImage.getWidth(), holder.cellSize / loadedImage.getHeight());

                    holder.previewImage.setImageMatrix(imageMatrix);
                    holder.previewImage.setImageBitmap(loadedImage);
                }
            });
            // faceKeys is the same list as photoUrls; the row needs at least one photo per
            // template slot.
            if (faceKeys.size() < dealTemplate.getPhotos().size()) {
                return;
            }

            // Starts loading the frame art early, with no listener, so it is under way before the
            // photos finish.
            ImageLoader.getInstance().loadImage(template.imageName, null);

            final List<CustomPhotoView> photoViews = new ArrayList<>();
            // A one-element array serves as a counter that the anonymous callbacks can change.
            final int[] finishCount = { 0 };

            for (int index1 = 0; index1 < dealTemplate.getPhotos().size(); index1++) {
                photoViews.add(new CustomPhotoView(activity));
                holder.photoFrame.addView(photoViews.get(index1));

                MDCart.MDCartItem cartItem = CollectionsKt.getOrNull(cartItems, index1);

                if (cartItem == null) {
                    cartItem = new MDCart.MDCartItem();
                }

                // After the early return above, photoUrls has at least as many entries as slots,
                // so both branches give index1 and slot n shows URL n.
                int index2 = photoUrls.size() > dealTemplate.getPhotos().size() ? index1 : index1 % photoUrls.size();

                final int photoIndex = index1;
                final MDCart.MDCartItem finalCartItem = cartItem;

                com.zalrolix.common.ImageLoader.getInstance().displayImage(photoUrls.get(index2), new ImageSize(800, 800), photoViews.get(photoIndex), 0, new ImageLoadListener() {

                    @Override
                    public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                        CustomPhotoView photoView = (CustomPhotoView) view;

                        if (loadedImage == null) {
                            return;
                        }

                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                        // A slot with no matching template element is left unlaid and does not
                        // count toward finishCount.
                        DynamicLayoutGroup.Element element = CollectionsKt.getOrNull(template.elements, photoIndex);
                        if (element == null) {
                            return;
                        }
                        // A cart item without a face takes the result cached in the session for
                        // this URL, when there is one.
                        if (!finalCartItem.hasFace()) {
                            WDFaceResult faceResult = UpsellSession.getInstance().faceResultsByUrl.get(imageUrl);

                            if (faceResult != null) {
                                finalCartItem.setFaceResult(faceResult);
                            }
                        }
                        // element.ratio scales template units to the cell. Example: cellSize
                        // 490.9, ratio 1000, element 100,50 to 600,550 give 245x245 with margins
                        // 49 and 24.
                        float cellToTemplateRatio = holder.cellSize / element.ratio;

                        layoutParams.width = (int) ((element.right - element.left) * cellToTemplateRatio);
                        layoutParams.height = (int) ((element.bottom - element.top) * cellToTemplateRatio);
                        layoutParams.leftMargin = (int) (element.left * cellToTemplateRatio);
                        layoutParams.topMargin = (int) (element.top * cellToTemplateRatio);

                        photoView.setLayoutParams(layoutParams);

                        float[] offsets = new float[element.offsets.length];

                        for (int index = 0; index < element.offsets.length; index++) {
                            offsets[index] = element.offsets[index] * cellToTemplateRatio;
                        }

                        float frameWidth = layoutParams.width;
                        float frameHeight = layoutParams.height;

                        holder.loadingBar.setVisibility(View.GONE);
                        photoView.setVisibility(View.VISIBLE);
                        holder.previewImage.setVisibility(View.VISIBLE);
                        if (template.productType.getValue().startsWith(ProductType.DYNAMIC.getValue())) {
                            MDPhotoEditHelper photoEditHelper = finalCartItem.createEditHelper(product.getProductId(),
                                    new SizeF(frameWidth, frameHeight), new SizeF(frameWidth, frameHeight),
                                    new MDPhotoEditHelper.ImageDimensions(loadedImage.getWidth(), loadedImage.getHeight()), false);

                            photoView.setEditHelper(photoEditHelper, loadedImage, new RectF(0f, 0f, frameWidth, frameHeight), offsets,
                                    CustomPhotoView.PhotoViewMode.FRAME_MODE);
                            photoView.invalidate();
                            // The frame art is redrawn only when the counter reaches the slot
                            // count; a slot whose load fails or lacks an element keeps it below
                            // that, and the frame is not drawn again.
                            finishCount[0]++;
                            if (finishCount[0] == dealTemplate.getPhotos().size()) {
                                com.zalrolix.common.ImageLoader.getInstance().displayImage(template.imageName, new ImageSize(800, 800), holder.previewImage, template.titleResId, new ImageLoadListener() {

                                    @Override
                                    public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                                        holder.loadingBar.setVisibility(View.GONE);
                                        holder.photoView.setVisibility(View.GONE);
                                        holder.previewImage.setVisibility(View.VISIBLE);
                                        if (loadedImage == null || !productKey.equals(holder.previewImage.getTag())) {
                                            return;
                                        }

                                        Matrix imageMatrix = new Matrix();
                                        imageMatrix.postScale(holder.cellSize / loadedImage.getWidth(), holder.cellSize / loadedImage.getHeight());

                                        holder.previewImage.setImageMatrix(imageMatrix);
                                        holder.previewImage.setImageBitmap(loadedImage);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }

        /**
         * With no label the title art, or the default preview, is shown at once. With a label,
         * both views hide while it loads at 800x800, and the result is scaled to the cell and
         * cached with an immutable copy of the bitmap.
         */
        private void bindPreviewImage(final ItemViewHolder holder, final String productKey, final PhotoTemplate template) {
            if (TextUtils.isEmpty(template.label)) {
                if (template.titleResId > 0) {
                    holder.previewImage.setImageResource(template.titleResId);
                } else {
                    holder.previewImage.setImageResource(R.drawable.md_mydeals_default_preview);
                }
                holder.loadingBar.setVisibility(View.GONE);
            } else {
                holder.photoView.setVisibility(View.GONE);
                holder.previewImage.setVisibility(View.GONE);

                com.zalrolix.common.ImageLoader.getInstance().displayImage(template.label, new ImageSize(800, 800), holder.previewImage, template.titleResId, new ImageLoadListener() {

                    @Override
                    public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                        holder.loadingBar.setVisibility(View.GONE);
                        holder.photoView.setVisibility(View.VISIBLE);
                        holder.previewImage.setVisibility(View.VISIBLE);
                        if (loadedImage == null || !productKey.equals(holder.previewImage.getTag())) {
                            return;
                        }

                        Matrix imageMatrix = new Matrix();
                        imageMatrix.postScale(holder.cellSize / loadedImage.getWidth(), holder.cellSize / loadedImage.getHeight());

                        holder.previewImage.setImageMatrix(imageMatrix);
                        holder.previewImage.setImageBitmap(loadedImage);

                        CachedRender render = new CachedRender(template, null);

                        render.matrix = imageMatrix;
                        // copy(config, false) gives an immutable copy kept in bitmapCopy for
                        // restoreCachedState.
                        render.bitmapCopy = loadedImage.copy(loadedImage.getConfig(), false);

                        templateCache.remove(productKey);
                        templateCache.put(productKey, render);
                    }
                });
            }
        }

        /**
         * Lays out tile index from template.photoRects and photoOffsets scaled by the ratio, and
         * attaches a helper sized by the product's physical size and the tile's pixel size. The
         * tile's existing layout params are changed in place.
         */
        private void layoutPhotoTile(Bitmap loadedImage, final float cellToTemplateRatio, int index, PhotoTemplate template,
                                     final MDCart.MDCartItem cartItem, final UpsellProduct product, CustomPhotoView... photoTiles) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) photoTiles[index].getLayoutParams();

            // Example: ratio 0.3273 and a rect at 100,200 sized 300x300 give margins 32 and 65 and
            // a 98x98 tile.
            layoutParams.leftMargin = (int) (template.photoRects[index].left * cellToTemplateRatio);
            layoutParams.topMargin = (int) (template.photoRects[index].top * cellToTemplateRatio);
            layoutParams.width = (int) (template.photoRects[index].width() * cellToTemplateRatio);
            layoutParams.height = (int) (template.photoRects[index].height() * cellToTemplateRatio);
            photoTiles[index].setLayoutParams(layoutParams);

            MDPhotoEditHelper photoEditHelper = cartItem.createEditHelper(product.getProductId(), new SizeF(NumberUtils.stringToFloat(product.getWidthString()),
                    NumberUtils.stringToFloat(product.getHeightString())), new SizeF(layoutParams.width,
                    layoutParams.height), new MDPhotoEditHelper.ImageDimensions(loadedImage.getWidth(), loadedImage.getHeight()), false);
            float[] offsets = new float[template.photoOffsets[index].length];

            for (int index1 = 0; index1 < template.photoOffsets[index].length; index1++) {
                offsets[index1] = template.photoOffsets[index][index1] * cellToTemplateRatio;
            }
            photoTiles[index].setEditHelper(photoEditHelper, loadedImage, new RectF(0f, 0f, layoutParams.width, layoutParams.height), offsets,
                    CustomPhotoView.PhotoViewMode.FRAME_MODE);
            photoTiles[index].invalidate();
        }

        /**
         * Redraws a row from the cache with no loading. Template art is set first, then fields are
         * read by product type; each branch checks its own fields for null before use.
         */
        private void restoreCachedState(ItemViewHolder holder, String productKey, MDCart.MDCartItem cartItem, CachedRender cachedRender) {
            CustomPhotoView photoView = holder.photoView;
            PhotoTemplate template = cachedRender.template;
            FrameLayout.LayoutParams layoutParams = cachedRender.layoutParams;
            Matrix imageMatrix = cachedRender.matrix;
            Bitmap loadedImage = cachedRender.bitmap;
            Bitmap templateImage = cachedRender.bitmapCopy;
            MDPhotoEditHelper photoEditHelper = cachedRender.editHelper;
            RectF bounds = cachedRender.bounds;
            float[] offsets = cachedRender.offsets;
            // The template's name art goes into the preview before any branch, so rows without a
            // cached bitmap still show art.
            DeviceUtils.setImageResource(AppConfig.getApplication(), holder.previewImage, template.nameResId);

            // Gift boxes need both layout params and helper; portrait cart items get the same -90
            // degree turn and shift as at first bind, using the cached layout height.
            if (template.productType.getValue().startsWith(ProductType.GIFTBOX.getValue())) {
                if (layoutParams != null && photoEditHelper != null) {
                    photoView.setLayoutParams(layoutParams);
                    photoView.setEditHelper(photoEditHelper, loadedImage, bounds, offsets, CustomPhotoView.PhotoViewMode.FRAME_MODE);
                    if (cartItem.isPortrait()) {
                        MDPhotoEditHelper.MDImageMeta originalMeta = new MDPhotoEditHelper.MDImageMeta(photoEditHelper.getEditData());
                        Matrix original = new Matrix(photoEditHelper.computeMatrix(originalMeta));

                        original.postRotate((float) Math.toDegrees(-Math.PI / 2), 0f, 0f);
                        original.postTranslate(0f, layoutParams.height);
                        photoView.setImageMatrix(original);
                    }
                }
            } else if (template.productType.getValue().startsWith("holidaycard")
                    || template.productType.getValue().startsWith("gift")) {
                // Holiday and gift rows show the cached preview bitmap and hide the photo view;
                // without a bitmap and matrix they show the title art.
                if (loadedImage != null && imageMatrix != null) {
                    holder.previewImage.setImageBitmap(loadedImage);
                    holder.previewImage.setImageMatrix(imageMatrix);
                    holder.photoView.setVisibility(View.GONE);
                } else {
                    holder.previewImage.setImageResource(template.titleResId);
                }
            } else if (template.productType.getValue().startsWith(ProductType.DYNAMIC.getValue())) {
                if (templateImage != null && imageMatrix != null) {
                    holder.previewImage.setImageBitmap(templateImage);
                    holder.previewImage.setImageMatrix(imageMatrix);
                } else {
                    holder.previewImage.setImageResource(template.titleResId);
                }
                if (layoutParams != null && loadedImage != null) {
                    photoView.setLayoutParams(layoutParams);
                    photoView.setEditHelper(photoEditHelper, loadedImage, bounds, offsets, CustomPhotoView.PhotoViewMode.FRAME_MODE);
                } else {
                    photoView.setImageDrawable(null);
                }
            } else {
                // Other rows show the cached photo when both layout params and photo exist, and
                // clear the photo view otherwise.
                if (layoutParams != null && loadedImage != null) {
                    photoView.setLayoutParams(layoutParams);
                    photoView.setEditHelper(photoEditHelper, loadedImage, bounds, offsets, CustomPhotoView.PhotoViewMode.FRAME_MODE);
                } else {
                    photoView.setImageDrawable(null);
                }
            }
            // The spinner hides and both views are re-tagged with the product key, so later
            // callbacks for this product still match this holder.
            holder.loadingBar.setVisibility(View.GONE);
            holder.previewImage.setVisibility(View.VISIBLE);
            holder.previewImage.setTag(productKey);
            holder.photoView.setTag(productKey);
        }

        /**
         * Keeps the badge hidden until its image loads. It is shown at once only if the spinner is
         * already hidden; after that, the loading bar's visibility listener shows the badge when
         * the spinner hides and hides it when the spinner shows.
         */
        private void bindCornerImage(final ItemViewHolder holder, final UpsellItem upsellItem) {
            if (!upsellItem.hasBadge() || TextUtils.isEmpty(upsellItem.getBadgeUrl())) {
                holder.loadingBar.setVisibilityChangeListener(null);
                holder.cornerImage.setVisibility(View.GONE);
            } else {
                // Hide corner image by default.
                holder.cornerImage.setVisibility(View.GONE);
                com.zalrolix.common.ImageLoader.getInstance().loadImage(upsellItem.getBadgeUrl(), new ImageSize(512, 512), new ImageLoadListener() {

                    @Override
                    public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                        // The tag must still be this exact UpsellItem; a holder rebound to another
                        // deal drops the result.
                        if (holder.cornerImage.getTag() != upsellItem) {
                            return;
                        }
                        if (loadedImage != null) {
                            int width = loadedImage.getWidth();
                            int height = loadedImage.getHeight();
                            // Corner image takes 30% of the cell width
                            int cellWidth = (int) (holder.cellSize * 0.3f);
                            // The badge is 30% of the cell width with height kept to the image's
                            // aspect. Example: cell 490.9 and a 200x100 badge give 147x73.
                            float ratio = (float) height / width;

                            holder.cornerImage.setImageBitmap(loadedImage);

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cellWidth, (int) (cellWidth * ratio));

                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            holder.cornerImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            holder.cornerImage.setLayoutParams(layoutParams);
                            // If the spinner is still visible, the listener set below shows the
                            // badge once the spinner hides.
                            if (holder.loadingBar.getVisibility() != View.VISIBLE) {
                                holder.cornerImage.setVisibility(View.VISIBLE);
                            }
                            // Items without a badge get a null listener in the branch above, so an
                            // earlier deal's listener on this holder does not remain.
                            if (upsellItem.hasBadge() && !TextUtils.isEmpty(upsellItem.getBadgeUrl())) {
                                holder.loadingBar.setVisibilityChangeListener(new VisibilityWatchableProgressBar.VisibilityChangeListener() {

                                    @Override
                                    public void onVisibilityChanged(View changedView, int visibility) {
                                        if (visibility != View.VISIBLE) {
                                            holder.cornerImage.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.cornerImage.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        } else {
                            holder.cornerImage.setImageBitmap(null);
                        }
                    }
                });
            }
        }

        /**
         * Lays out up to four tiles of cart photos over the tiles template. Only the normal source
         * supplies photos; drawer and deeplink rows, or a cart with no previews, show the title
         * art or default tiles art instead.
         */
        private void bindPhotoTiles(final ItemViewHolder holder, final UpsellItem upsellItem, final UpsellProduct product, final String productKey) {
            final PhotoTemplate template = PhotoTemplate.createTemplate(null, 0, 0, productKey);
            DeviceUtils.setImageResource(AppConfig.getApplication(), holder.previewImage, template.nameResId);

            // PHOTO_TILE templates use four tiles, others three; the fourth tile is made visible
            // only for PHOTO_TILE.
            final int maxTiles = template.productType == PhotoTemplate.ProductType.PHOTO_TILE ? 4 : 3;

            holder.photoView.setVisibility(View.GONE);
            holder.photoTile1.setVisibility(View.VISIBLE);
            holder.photoTile2.setVisibility(View.VISIBLE);
            holder.photoTile3.setVisibility(View.VISIBLE);
            if (template.productType == PhotoTemplate.ProductType.PHOTO_TILE) {
                holder.photoTile4.setVisibility(View.VISIBLE);
            }

            final List<String> photoKeys = new ArrayList<>();
            final List<MDCart.MDCartItem> tileItems = new ArrayList<>();

            // Cart items with an empty preview are left out of photoKeys but still added to
            // tileItems.
            if (TextUtils.equals(activity.source.getKey(), "normal")) {
                if (activity.cartItems != null && activity.cartItems.size() > 0) {
                    for (MDCart.MDCartItem item : activity.cartItems) {
                        if (!TextUtils.isEmpty(item.getPreview())) {
                            photoKeys.add(item.getPreview());
                        }
                        tileItems.add(item);
                    }
                }
            } else {
                photoKeys.clear();
            }

            if (photoKeys.size() > 0) {
                final CustomPhotoView[] photoTiles = {
                        holder.photoTile1,
                        holder.photoTile2,
                        holder.photoTile3,
                        holder.photoTile4
                };

                // Each photo loads at 512x512 with the adapter's display options; the loop stops
                // at the photo count or the tile limit, whichever comes first.
                for (int index1 = 0; index1 < photoKeys.size() && index1 < maxTiles; index1++) {
                    final int index = index1;
                    final MDCart.MDCartItem tileItem = tileItems.get(index1);

                    com.zalrolix.common.ImageLoader.getInstance().loadImage(photoKeys.get(index),
                            new ImageSize(512, 512),
                            activity.imageOptions, null,
                            new ImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The ratio is computed when the load completes, so it uses the
                            // holder's cell size at that time.
                            final float cellToTemplateRatio = holder.cellSize / template.width;

                            layoutPhotoTile(loadedImage, cellToTemplateRatio, index, template, tileItem, product, photoTiles);
                            // When the last photo loads and there are fewer than four, the
                            // remaining tiles up to index 3 reuse that photo and cart item.
                            // Example: two photos give tiles 0 and 1 their own photos, and tiles 2
                            // and 3 both show photo 1.
                            if (index == photoKeys.size() - 1 && photoKeys.size() < 4) {
                                for (int index1 = index + 1; index1 < 4; index1++) {
                                    layoutPhotoTile(loadedImage, cellToTemplateRatio, index1, template, tileItem, product, photoTiles);
                                }
                            }
                        }
                    });
                }
            } else {
                if (template.titleResId > 0) {
                    holder.previewImage.setImageResource(template.titleResId);
                } else {
                    holder.previewImage.setImageResource(R.drawable.md_mydeals_default_tiles);
                }
                holder.loadingBar.setVisibility(View.GONE);
            }

            // Badge handling here works the same as in bindCornerImage, including the tag check
            // and the loading-bar listener.
            if (!upsellItem.hasBadge() || TextUtils.isEmpty(upsellItem.getBadgeUrl())) {
                holder.loadingBar.setVisibilityChangeListener(null);
                holder.cornerImage.setVisibility(View.GONE);
            } else {
                // Hide corner image by default.
                holder.cornerImage.setVisibility(View.GONE);
                com.zalrolix.common.ImageLoader.getInstance().loadImage(upsellItem.getBadgeUrl(), new ImageSize(512, 512), new ImageLoadListener() {

                    @Override
                    public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                        if (holder.cornerImage.getTag() != upsellItem) {
                            return;
                        }
                        if (loadedImage != null) {
                            int width = loadedImage.getWidth();
                            int height = loadedImage.getHeight();
                            // Corner image takes 30% of the cell width
                            int cellWidth = (int) (holder.cellSize * 0.3f);
                            float ratio = (float) height / width;

                            holder.cornerImage.setImageBitmap(loadedImage);

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cellWidth, (int) (cellWidth * ratio));

                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            holder.cornerImage.setScaleType(ImageView.ScaleType.FIT_XY);
                            holder.cornerImage.setLayoutParams(layoutParams);

                            if (holder.loadingBar.getVisibility() != View.VISIBLE) {
                                holder.cornerImage.setVisibility(View.VISIBLE);
                            }
                            if (upsellItem.hasBadge() && !TextUtils.isEmpty(upsellItem.getBadgeUrl())) {
                                holder.loadingBar.setVisibilityChangeListener(new VisibilityWatchableProgressBar.VisibilityChangeListener() {

                                    @Override
                                    public void onVisibilityChanged(View changedView, int visibility) {
                                        if (visibility != View.VISIBLE) {
                                            holder.cornerImage.setVisibility(View.VISIBLE);
                                        } else {
                                            holder.cornerImage.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        } else {
                            holder.cornerImage.setImageBitmap(null);
                        }
                    }
                });
            }
        }

        /**
         * Sizes the header from PhotoTemplate.panoramaRect times the header scale, sets the
         * greeting and no-thanks link, then shows either the banner (hasBanner) or the GIF or
         * compact artwork.
         */
        private void bindHeader(final HeaderViewHolder headerViewHolder) {
            // Init height
            LinearLayout.LayoutParams greetingParams = (LinearLayout.LayoutParams) headerViewHolder.greetingContainer.getLayoutParams();

            // cellSize here is a scale factor, so panoramaRect values are multiplied straight into
            // pixels.
            greetingParams.height = (int) (PhotoTemplate.panoramaRect.top * headerViewHolder.cellSize);
            headerViewHolder.greetingContainer.setLayoutParams(greetingParams);

            // The greeting appears only when the account is ready and has a non-empty name;
            // otherwise it stays INVISIBLE and keeps its space.
            if (AccountRepository.getInstance().isReady() && !TextUtils.isEmpty(AccountRepository.getInstance().getAccount().name)) {
                headerViewHolder.greetingText.setVisibility(View.VISIBLE);
                headerViewHolder.greetingText.setText(String.format(activity.getString(R.string.mydeals_header_greeting_with_name),
                            AccountRepository.getInstance().getAccount().name));
            } else {
                headerViewHolder.greetingText.setVisibility(View.INVISIBLE);
            }

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerViewHolder.headerImage.getLayoutParams();

            layoutParams.width = (int) (PhotoTemplate.panoramaRect.width() * headerViewHolder.cellSize);
            layoutParams.height = (int) (PhotoTemplate.panoramaRect.height() * headerViewHolder.cellSize);
            headerViewHolder.headerImage.setLayoutParams(layoutParams);
            headerViewHolder.actionLink.getPaint().setAntiAlias(true);
            headerViewHolder.actionLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.onNoThanks();
                }
            });
            // With a banner, the banner layout starts at zero height and the other header parts
            // are hidden until the banner image arrives.
            if (activity.hasBanner) {
                final ViewGroup.LayoutParams bannerParams = headerViewHolder.bannerView.getLayoutParams();

                bannerParams.height = 0;
                headerViewHolder.bannerView.setLayoutParams(bannerParams);
                headerViewHolder.bannerContainer.setVisibility(View.GONE);
                headerViewHolder.headerGif.setVisibility(View.GONE);
                headerViewHolder.contentView.setVisibility(View.GONE);

                // The banner image is loaded from the address returned by the session's
                // getCurrencyCode value.
                com.zalrolix.common.ImageLoader.getInstance().displayImage(UpsellSession.getInstance().getCurrencyCode(), headerViewHolder.bannerImage, new ImageLoadListener() {

                    @Override
                    public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            int screenWidth = DeviceUtils.getScreenWidth(activity);

                            ViewGroup.LayoutParams contentParams = headerViewHolder.contentView.getLayoutParams();

                            // The content area is set to 6/11 of the screen plus one pixel, and
                            // the banner takes full width with height kept to the image's aspect.
                            // Example: screen 1080 with a 1080x360 image gives content width 590
                            // and banner height 360. A failed load keeps the banner at zero
                            // height.
                            contentParams.width = (int) (screenWidth * 6.0f / 11.0f) + 1;
                            headerViewHolder.contentView.setLayoutParams(contentParams);
                            bannerParams.width = screenWidth;
                            bannerParams.height = (int) (bannerParams.width * ((float) loadedImage.getHeight() / loadedImage.getWidth()));
                            headerViewHolder.bannerView.setLayoutParams(bannerParams);

                            headerViewHolder.bannerImage.setImageBitmap(loadedImage);
                            headerViewHolder.bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        } else {
                            bannerParams.height = 0;
                            headerViewHolder.bannerView.setLayoutParams(bannerParams);
                        }
                    }
                });
            } else {
                headerViewHolder.bannerImage.setVisibility(View.GONE);
                headerViewHolder.contentView.setVisibility(View.VISIBLE);
                // The compact header is shorter: row height is the header scale times 732 times
                // 0.5 on tablets or 0.65 otherwise. Example: scale 0.6707 on a phone gives 319 px.
                if (activity.compactLayout) {
                    RecyclerView.LayoutParams headParams = (RecyclerView.LayoutParams) headerViewHolder.rootView.getLayoutParams();
                    float scale;

                    if (DeviceUtils.isPossibleTabletDevice(AppConfig.getApplication())) {
                        scale = 0.5f;
                    } else {
                        scale = 0.65f;
                    }
                    headParams.height = (int) Math.rint(headerViewHolder.cellSize * 732.0f * scale);
                    headerViewHolder.headerGif.setVisibility(View.GONE);
                    greetingParams.height = (int) (DeviceUtils.dipToPixels(activity, 30.0f) * headerViewHolder.cellSize);
                    headerViewHolder.bannerContainer.setVisibility(View.VISIBLE);
                    headerViewHolder.headerImage.setVisibility(View.VISIBLE);
                    headerViewHolder.greetingText.setVisibility(View.GONE);
                    headerViewHolder.greetingContainer.setVisibility(View.VISIBLE);
                    headerViewHolder.actionLink.setVisibility(View.VISIBLE);
                    headerViewHolder.greetingText.setTextColor(ContextCompat.getColor(AppConfig.getApplication().getApplicationContext(), R.color.md_mydeals_compact_text));
                } else {
                    headerViewHolder.headerGif.setVisibility(View.VISIBLE);
                    headerViewHolder.headerImage.setVisibility(View.INVISIBLE);
                    headerViewHolder.greetingText.setTextColor(ContextCompat.getColor(AppConfig.getApplication(), R.color.md_mydeals_text));
                    headerViewHolder.headerGif.setImageResource(R.drawable.md_mydeals_header_gif);
                }
            }
        }

        /**
         * Returns the template for the product key, or the item's dynamic template when the item
         * is DYNAMIC and that template is non-null. It can return null, which bindTemplateItem
         * treats as a dead row.
         */
        private PhotoTemplate resolveTemplate(final String productKey, UpsellItem upsellItem) {
            PhotoTemplate template = PhotoTemplate.createTemplate(null, 2, 1, productKey);

            if (upsellItem != null && upsellItem.getProductType() == ProductType.DYNAMIC) {
                PhotoTemplate dynamicTemplate = PhotoTemplate.createTemplate(null, 2, 1, upsellItem.getTemplate());

                if (dynamicTemplate != null) {
                    template = dynamicTemplate;
                }
            }
            return template;
        }

        /**
         * Offset in template units that widens the photo frame. The product's offset ratios are
         * doubled, since the caller moves the frame back by half on each side.
         */
        private PointF computeOffset(PhotoTemplate template, UpsellProduct orderItem) {
            final float widthRatio = (float) orderItem.getWidthRatio();
            final float heightRatio = (float) orderItem.getHeightRatio();
            // Example: frame width 600, width ratio 0.5, offset X 0.05 gives 600 / 0.5 * 0.1 =
            // 120.
            final float xOffsetRatio = (float) (orderItem.getOffsetX() * 2.0);
            final float yOffsetRatio = (float) (orderItem.getOffsetY() * 2.0);
            float xOffset;

            // A zero ratio means no offset on that axis instead of a division by zero.
            if (widthRatio == 0) {
                xOffset = 0;
            } else {
                xOffset = template.frameRect.width() / widthRatio * xOffsetRatio;
            }
            float yOffset;

            if (heightRatio == 0) {
                yOffset = 0;
            } else {
                yOffset = template.frameRect.height() / heightRatio * yOffsetRatio;
            }
            // NaN results, from NaN inputs, become 0 so the layout params stay finite.
            if (Float.isNaN(xOffset)) {
                xOffset = 0;
            }

            if (Float.isNaN(yOffset)) {
                yOffset = 0;
            }

            return new PointF(xOffset, yOffset);
        }

        @Override
        public int getItemCount() {
            // One more item than deals when the header row is present; must agree with
            // getItemViewType and toDataPosition.
            return (!activity.headerShown && !activity.hasBanner) ? deals.size() : deals.size() + 1;
        }

        /**
         * Header cell; cellSize is a scale factor: 5/11 of the screen width divided by 732.
         * Example: screen 1080 gives 0.6707 and a header height of 491 px.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {

            public View rootView;
            public float cellSize;
            public LinearLayout greetingContainer;
            public LinearLayout bannerContainer;
            public ImageView headerImage;
            public GifImageView headerGif;
            public TextView greetingText;
            public TextView actionLink;
            public ImageView bannerImage;
            public ViewGroup bannerView;
            public View contentView;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                // Scale of the 732px high header artwork to the screen.
                cellSize = DeviceUtils.getScreenWidth((FragmentActivity) context) / 11.0f * 5.0f / 732.0f;
                // The header's RecyclerView layout params are edited in place before any child is
                // looked up.
                params.height = (int) Math.rint(cellSize * 732.0f);

                headerImage = (ImageView) itemView.findViewById(R.id.md_mydeals_header_bg);
                greetingText = (TextView) itemView.findViewById(R.id.md_mydeals_header_greeting);
                greetingContainer = (LinearLayout) itemView.findViewById(R.id.md_mydeals_greeting_container);
                actionLink = (TextView) itemView.findViewById(R.id.md_mydeals_nothanks);
                headerGif = (GifImageView) itemView.findViewById(R.id.md_mydeals_dialog_gif);
                // The activity keeps the header GIF of the most recently created header holder so
                // onStop can stop it.
                activity.headerGif = headerGif;
                bannerContainer = (LinearLayout) itemView.findViewById(R.id.md_mydeals_banner_container);
                bannerView = (ViewGroup) itemView.findViewById(R.id.md_mydeals_banner_layout);
                contentView = itemView.findViewById(R.id.md_mydeals_detail_view);
                bannerImage = (ImageView) itemView.findViewById(R.id.md_mydeals_banner_image);
            }
        }

        /**
         * Deal row; cellSize is 5/11 of the screen width in pixels and serves as both the row
         * height and the square preview size. Example: screen 1080 gives 490.9 and a 490 px row.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public ImageView previewImage;
            public CustomPhotoView photoView;
            public CustomPhotoView photoTile1;
            public CustomPhotoView photoTile2;
            public CustomPhotoView photoTile3;
            public CustomPhotoView photoTile4;
            public ImageView cornerImage;
            public TextView titleText;
            public TextView subtitleText;
            public TextView priceText;
            public TextView detailText;
            public ImageView badgeImage;
            public View rootView;
            public float cellSize;
            public VisibilityWatchableProgressBar loadingBar;
            public FrameLayout photoFrame;

            public ItemViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;

                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();

                // Every bind divides by this value, so it is fixed when the holder is created.
                cellSize = DeviceUtils.getScreenWidth((FragmentActivity) context) / 11.0f * 5.0f;
                layoutParams.height = (int) cellSize;

                previewImage = (ImageView) itemView.findViewById(R.id.md_mydeals_photo_preview);
                photoView = (CustomPhotoView) itemView.findViewById(R.id.md_mydeals_photo_view);
                photoTile1 = (CustomPhotoView) itemView.findViewById(R.id.md_mydeals_tile1);
                photoTile2 = (CustomPhotoView) itemView.findViewById(R.id.md_mydeals_tile2);
                photoTile3 = (CustomPhotoView) itemView.findViewById(R.id.md_mydeals_tile3);
                photoTile4 = (CustomPhotoView) itemView.findViewById(R.id.md_mydeals_tile4);
                cornerImage = (ImageView) itemView.findViewById(R.id.md_mydeals_corner_image);
                titleText = (TextView) itemView.findViewById(R.id.md_mydeals_item_title);
                subtitleText = (TextView) itemView.findViewById(R.id.md_mydeals_item_subtitle);
                priceText = (TextView) itemView.findViewById(R.id.md_mydeals_item_price);
                detailText = (TextView) itemView.findViewById(R.id.md_mydeals_item_detail);
                badgeImage = (ImageView) itemView.findViewById(R.id.md_mydeals_tile_badge);
                loadingBar = (VisibilityWatchableProgressBar) itemView.findViewById(R.id.md_mydeals_item_loading);
                photoFrame = (FrameLayout) itemView.findViewById(R.id.md_mydeals_photo_frame);
            }
        }
    }

    /**
     * Converts an adapter position to a deal index by removing the header row. Example: with a
     * header, position 3 gives 2 and position 0 gives -1.
     */
    public int toDataPosition(int count) {
        return headerShown || hasBanner ? count - 1 : count;
    }

    /**
     * Records each newly visible deal row once, with the time it was first seen. Returns early
     * before layoutManager exists.
     */
    private void recordVisibleItems() {
        if (layoutManager == null) {
            return;
        }

        // Both are -1 when nothing is visible; that position passes as type 1, maps to -1 or -2,
        // and is then dropped by the bounds check below.
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();

        for (int index = first; index <= last; index++) {
            if (adapter.getItemViewType(index) == 1) {
                int dataIndex = toDataPosition(index);

                // The bounds check also drops the index that the header row would map to.
                if (deals != null && deals.size() > 0 && dataIndex >= 0 && dataIndex < deals.size()) {
                    UpsellItem item = deals.get(dataIndex);
                    String key = ((UpsellProduct) item.getProducts().get(0)).getItemKey();
                    ViewedItem existedItem = viewedItems.get(key);

                    // Only the first sighting of a key is stored, so viewedAt is the first time
                    // the row appeared.
                    if (existedItem == null) {
                        ViewedItem viewedItem = new ViewedItem(item, key, System.currentTimeMillis());

                        viewedItems.put(key, viewedItem);
                    }
                }
            }
        }
    }

    /**
     * Builds one ItemView event holding every recorded item with its product type, key and
     * first-seen time, plus flow and order id.
     */
    private void sendViewedItems() {
        // Uses the source field read when the activity was constructed, while trackItemEvent reads
        // the session's current flow.
        String flow = UpsellSource.isFromDrawer(source) ? "mydeals_drawer" : "mydeals_after_pcu";
        JSONArray items = new JSONArray();

        for (Map.Entry<String, ViewedItem> entry : viewedItems.entrySet()) {
            JSONObject itemJson = AnalyticsManager.getInstance().buildItemJson(null, null, entry.getValue().item.getProductType().getValue(), entry.getKey(), entry.getValue().viewedAt);

            items.put(itemJson);
        }
        JSONObject params = new JSONObject();

        try {
            params.put("source", flow);
            params.put("orig_order", UpsellSession.getInstance().getOrderId());
            params.put("items", items);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException while filling params is printed, and the event is still sent with the
        // keys added so far.
        AnalyticsManager.getInstance().trackEvent(EventType.ItemView, EventScreen.My_Deals, params.toString(), null);
    }

    /**
     * Sends one analytics event for a single item, tagged "mydeals_drawer" for drawer flows and
     * "mydeals_after_pcu" otherwise, with the current order id.
     */
    public void trackItemEvent(EventType eventType, String tag, String itemKey) {
        String flow = UpsellSource.isFromDrawer(UpsellSession.getInstance().getFlowType()) ? "mydeals_drawer" : "mydeals_after_pcu";
        String params = AnalyticsManager.getInstance().buildParams(flow, UpsellSession.getInstance().getOrderId(), tag, itemKey);

        AnalyticsManager.getInstance().trackEvent(eventType, EventScreen.My_Deals, params, null);
    }
}
