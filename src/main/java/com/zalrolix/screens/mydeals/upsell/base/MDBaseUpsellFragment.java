/*
 * Shared base for the upsell product pages: it builds pager pages whose template layout waits
 * until the page is posted or laid out, opens the photo picker in several variants, and routes
 * each pick through the cart into a product view. Picks become cart items through addPhotoToCart
 * or the session's putCartItem. applyPhotoToProduct, loadSelectedImage or loadCropImage then place
 * them, and subclasses draw through layoutUpsellTemplate and applyUpsellImage. currentItem,
 * selectedPhoto and imageMeta are instance state that these paths overwrite, while the session
 * singleton holds the deal and the cart item. onAttach needs a host implementing UpsellListener,
 * and onCreate must run before the adapters and image loads.
 */
package com.zalrolix.screens.mydeals.upsell.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.convert.NumberUtils;
import com.alnoro.wrenda.commonlibrary.tools.image.ImageUtils;
import com.zalrolix.MyDealsFacade;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.AppStrings;
import com.zalrolix.fplib.FpLibManager;
import com.zalrolix.fplib.FpLibResources;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoConstants;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.imageloader.DisplayOptions;
import com.zalrolix.imageloader.FailReason;
import com.zalrolix.imageloader.ImageDisplayer;
import com.zalrolix.imageloader.ImageLoadListener;
import com.zalrolix.imageloader.ImageLoadRequest;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.core.ViewScaleType;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.MDBaseFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.ExtendedTouchDelegate;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracking;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.product.CanvasFragment;
import com.zalrolix.screens.mydeals.upsell.product.EaselFragment;
import com.zalrolix.screens.mydeals.upsell.product.GiftBoxFragment;
import com.zalrolix.screens.mydeals.upsell.product.GroceryFragment;
import com.zalrolix.screens.mydeals.upsell.product.MagnetFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.BaseDesignBlanketFragment;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketCartModel;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketPriceCatalog;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketPriceInfo;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyProductManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyCartModel;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.BaseDesignDeluxeFragment;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.OrnamentFragment;
import com.zalrolix.screens.mydeals.upsell.product.PhotoFrameFragment;
import com.zalrolix.screens.mydeals.upsell.product.PlateFragment;
import com.zalrolix.screens.mydeals.upsell.product.PosterFragment;
import com.zalrolix.screens.mydeals.upsell.product.PuzzleFragment;
import com.zalrolix.screens.mydeals.upsell.product.TShirtFragment;
import com.zalrolix.screens.mydeals.upsell.product.TileFragment;
import com.zalrolix.screens.mydeals.upsell.product.ToteFragment;
import com.zalrolix.screens.mydeals.upsell.product.WallFrameFragment;
import com.zalrolix.screens.mydeals.upsell.product.WoodenHeartFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicSizeFragment;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicPhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalPhoto;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalView;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskRepository;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.McMaskView;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugUpsellModel;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugView;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItem;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundlePhoto;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleRepository;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.page.PhotoBundleFragment;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCache;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowPhoto;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowView;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketRepository;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.page.PopSocketFragment;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketPriceInfo;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.upload.UploadController;
import com.zalrolix.slazzer.SlazzerManager;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.MyTextView;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for Upsell Fragment.
 */

public abstract class MDBaseUpsellFragment extends MDBaseFragment {
    /**
     * The print size the upsell pages keep a photo's crop under.
     */
    public static final String SIZE_KEY = "5x7";
    //===================================== Class Properties ======================================

    public static class SizeImageHolder {
        /**
         * Holds the views of one page of TemplatePagerAdapter; slotKey comes from the constructor,
         * and the view fields stay null until createView runs.
         */
        public String slotKey;
        public View rootView;
        public ProgressBar progressBar;
        public RelativeLayout overlayLayout;
        public ImageView imageView;
        public FrameLayout frameLayout;

        public SizeImageHolder(String key) {
            this.slotKey = key;
        }

        /**
         * Inflates the page once per holder, looks up its child views again on every call and
         * schedules the template layout. fragment must be an MDBaseUpsellFragment, since it is
         * cast to one, and the session must have a current deal, which is read while the template
         * is built.
         */
        public View createView(Fragment fragment, ViewGroup container, int position) {
            // A holder that already has a root view keeps it; only its tag and child lookups are
            // redone, so calling createView twice on one holder does not inflate a second copy.
            if (this.rootView == null) {
                this.rootView = LayoutInflater.from(fragment.getActivity()).inflate(MyDealsResources.LayoutRes.upsell_size_image_page, container, false);
            }
            // Both holder types tag their page root with the same prefix plus the page position,
            // e.g. the second page becomes select_size_image_container1.
            this.rootView.setTag("select_size_image_container" + position);
            this.frameLayout = ((FrameLayout) this.rootView.findViewById(MyDealsResources.IdRes.product_frame));
            this.progressBar = ((ProgressBar) this.rootView.findViewById(MyDealsResources.IdRes.loading_progress));
            this.imageView = ((ImageView) this.rootView.findViewById(MyDealsResources.IdRes.product_image));
            this.overlayLayout = (RelativeLayout) this.rootView.findViewById(MyDealsResources.IdRes.overlay_layout);

            // The cast throws ClassCastException when the hosting fragment is not an
            // MDBaseUpsellFragment; the template below reads the host's currentItem at this
            // moment, not later.
            MDBaseUpsellFragment parent = (MDBaseUpsellFragment) fragment;
            // The size description follows the shape of the host's current item: square gives
            // "1*1", landscape "2*1", anything else "1*2", and the float pair matches, e.g.
            // landscape passes 2.0F then 1.0F. With no current item the description is null; the
            // product type always comes from the session's current deal.
            final UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null, (null != parent.currentItem) ? (parent
                    .currentItem.isSquare()) ? UpsellSizeDescriptions.createSizeDescription("1*1", 1, 1, 1, 1.0F, 1.0F, 105)
                    : ((parent.currentItem.isLandscape()) ? UpsellSizeDescriptions.createSizeDescription("2*1", 2, 2, 1, 2.0F, 1.0F, 105)
                            : UpsellSizeDescriptions.createSizeDescription("1*2", 2, 1, 2, 1.0F, 2.0F, 105)) : null,
                    UpsellSession.getInstance().getCurrentDeal().getProductType());
            final MDBaseUpsellFragment owner = parent;
            // The layout is posted rather than run now, so it executes on the UI thread after the
            // inflated page has been added; frameMargin and dpScale are read from the host when
            // the Runnable runs, not when it is posted.
            this.rootView.post(new Runnable() {
                @Override
                public void run() {
                    owner.layoutUpsellTemplate((ViewGroup) rootView, template, owner.frameMargin, owner.dpScale, position);
                }
            });

            return this.rootView;
        }
    }

    /**
     * Static adapter that makes one or two template pages per product type. Its host must be an
     * MDBaseUpsellFragment, and the product type is copied from it in the constructor, so the
     * adapter should be built after onCreate has set productType.
     */
    public static class TemplatePagerAdapter extends PagerAdapter {
        private String slotKey;
        private View firstPageView;
        private View selectedView;
        private Fragment host;
        private ProductType productType;

        public TemplatePagerAdapter(Fragment host, String key) {
            super();
            this.host = host;
            // Snapshot: a later change to the host's productType does not alter getCount of an
            // existing adapter.
            this.productType = ((MDBaseUpsellFragment) host).productType;
            slotKey = key;
        }

        @Override
        public int getCount() {
            // PILLOW, MUG and JOURNAL get two pages; every other type, and a null type, gets one.
            if (productType != null) {
                switch (productType) {
                    case PILLOW:
                    case MUG:
                    case JOURNAL:
                        return 2;
                    default:
                        return 1;
                }
            }

            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Every call makes a fresh holder, so a page removed by destroyItem is inflated again
            // when the pager returns to it.
            SizeImageHolder holder = new SizeImageHolder(slotKey);
            View root = holder.createView(host, container, position);
            // Only page 0 is recorded; if the pager destroys and recreates that page,
            // firstPageView is replaced by the new root.
            if (position == 0) {
                firstPageView = root;
            }
            // Adding at index 0 puts each new page beneath the pages already in the container; the
            // returned root is also the key object that isViewFromObject compares.
            container.addView(root, 0);
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager reports the page it shows here; getCurrentPageView returns null until it
            // has done so at least once.
            this.selectedView = (View) object;
        }

        public View getFirstPageView() {
            return this.firstPageView;
        }

        public View getCurrentPageView() {
            return this.selectedView;
        }
    }

    /**
     * pager adapter for multi-pages view.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        /**
         * Inner adapter: it reads the outer fragment's productType on every call, so a type set
         * after construction is still seen. items holds slot keys for FRAME pages and gives the
         * page count for types not listed in getCount.
         */
        private LayoutInflater inflater;
        private List<String> items;
        private View currentView;

        public ImagePagerAdapter(List<String> items) {
            super();
            this.items = items;
            // The inflater is built from the application context, not from the hosting activity.
            this.inflater = LayoutInflater.from(AppConfig.getApplication().getApplicationContext());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageSlotHolder holder = null;
            // FRAME pages take their slot key from items at the same position; every other type,
            // and a null type, uses an empty key.
            if (productType != null) {
                switch (productType) {
                    case FRAME:
                        if (position >= 0 && position < items.size()) {
                            String slotKey = items.get(position);
                            holder = new ImageSlotHolder(slotKey);
                        }
                        break;
                    default:
                        holder = new ImageSlotHolder("");
                        break;
                }
            } else {
                holder = new ImageSlotHolder("");
            }

            View view = holder.createSlotView(inflater, container, position);

            // Each page is added beneath existing children and returned as its own key object,
            // matching isViewFromObject.
            container.addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Seventeen listed types show one page and PILLOW two; every other type, FRAME and a
            // null type included, shows one page per entry in items, or none when items is null.
            if (productType == ProductType.TSHIRT ||
                    productType == ProductType.PLATE ||
                    productType == ProductType.WALLFRAME ||
                    productType == ProductType.CANVAS_SHIP ||
                    productType == ProductType.EASEL ||
                    productType == ProductType.POSTER ||
                    productType == ProductType.ACRYLIC ||
                    productType == ProductType.ORNAMENT ||
                    productType == ProductType.PUZZLE ||
                    productType == ProductType.GROCERY ||
                    productType == ProductType.MAGNET ||
                    productType == ProductType.BLANKET ||
                    productType == ProductType.TOTE ||
                    productType == ProductType.TILE ||
                    productType == ProductType.POPSOCKET ||
                    productType == ProductType.WOODENHEART ||
                    productType == ProductType.PHOTOBUNDLE) {
                return 1;
            } else if (productType == ProductType.PILLOW) {
                return 2;
            } else {
                return items != null ? items.size() : 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Parcelable saveState() {
            // Returning null gives the pager no adapter state to save, and restoreState below
            // ignores what it is given.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The base call runs first, then the shown page is kept in currentView.
            super.setPrimaryItem(container, position, object);
            this.currentView = (View) object;
        }
    }

    /**
     * class that controls the viewpager level layout.
     */
    class ImageSlotHolder {
        /**
         * Holds one ImagePagerAdapter page. As an inner class it reads the fragment's productType,
         * currentItem, productInfo, frameMargin and dpScale when its layout listener fires, not
         * when the holder is made.
         */
        String slotKey;
        ViewGroup container;
        ViewGroup editorFrame;
        ViewGroup controlsGroup;
        ImageTouchView imageView;
        ProgressBar loadingBar;

        public ImageSlotHolder(String key) {
            this.slotKey = key;
        }

        /**
         * Inflates the page when the holder has no container yet, hides its controls, and defers
         * the template layout to the first global layout pass, when the container has been
         * measured. It also wires the low-resolution icon to a dialog. Any exception during this
         * wiring is logged and the container is still returned.
         */
        public View createSlotView(LayoutInflater layoutInflater, ViewGroup parent, final int position) {
            if (this.container == null) {
                this.container = (ViewGroup) layoutInflater.inflate(MyDealsResources.LayoutRes.upsell_image_page, parent, false);
            }

            this.container.setTag("select_size_image_container" + position);
            this.editorFrame = (ViewGroup) this.container.findViewById(MyDealsResources.IdRes.editor_frame);
            this.imageView = (ImageTouchView) this.container.findViewById(MyDealsResources.IdRes.touch_image_view);
            this.loadingBar = ((ProgressBar) this.container.findViewById(MyDealsResources.IdRes.loading_progress));
            this.controlsGroup = (ViewGroup) this.container.findViewById(MyDealsResources.IdRes.controls_layout);

            try {
                // Controls start invisible; nothing in this method makes them visible again.
                this.controlsGroup.setVisibility(View.INVISIBLE);
                this.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        if (container == null) {
                            return;
                        }
                        ViewTreeObserver observer = container.getViewTreeObserver();
                        // The listener removes itself first, so the template is laid out once per
                        // page even though global layout passes repeat.
                        observer.removeOnGlobalLayoutListener(this);
                        try {
                            String curOrderId = MDBaseUpsellFragment.sessionKey;
                            // Only the twenty listed types get a template here; FRAME, MUG,
                            // JOURNAL and the remaining types leave the page as inflated. A null
                            // productType makes the switch throw, which the catch below logs.
                            switch (productType) {
                                case TSHIRT:
                                case WALLFRAME:
                                case POSTER:
                                case CANVAS_SHIP:
                                case PHOTOBUNDLE:
                                case MAGNET:
                                case PILLOW:
                                case TOTE:
                                case EASEL:
                                case PLATE:
                                case ACRYLIC:
                                case GROCERY:
                                case PUZZLE:
                                case BLANKET:
                                case MASK:
                                case POPSOCKET:
                                case DYNAMIC:
                                case ORNAMENT:
                                case WOODENHEART:
                                case TILE:
                                    // Same shape rule as SizeImageHolder: a square current item
                                    // gives "1*1", landscape "2*1", otherwise "1*2", and null with
                                    // no current item.
                                    final UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null, (null != currentItem) ? (currentItem
                                            .isSquare()) ? UpsellSizeDescriptions.createSizeDescription("1*1", 1, 1, 1, 1.0F, 1.0F, 105)
                                            : ((currentItem.isLandscape()) ? UpsellSizeDescriptions.createSizeDescription("2*1", 2, 2, 1, 2.0F, 1.0F, 105)
                                            : UpsellSizeDescriptions.createSizeDescription("1*2", 2, 1, 2, 1.0F, 2.0F, 105)) : null,
                                            UpsellSession.getInstance().getCurrentDeal().getProductType());

                                    final int frameMargin2 = frameMargin;
                                    final int dpScale2 = dpScale;
                                    // Layout runs synchronously inside the layout pass, with the
                                    // margin and scale the fragment holds at that moment; the
                                    // template hint is hidden afterwards.
                                    layoutUpsellTemplate(container, template, frameMargin2, dpScale2, position);
                                    container.findViewById(MyDealsResources.IdRes.template_hint).setVisibility(View.GONE);
                                    // Only with product info: the editor frame's background is
                                    // cleared and, except for TSHIRT, the photo container and then
                                    // the placeholder are raised, leaving the placeholder on top.
                                    if (productInfo != null) {
                                        editorFrame.setBackgroundColor(0);
                                        if (productType != ProductType.TSHIRT) {
                                            editorFrame.bringChildToFront(container.findViewById(MyDealsResources.IdRes.photo_container));
                                            editorFrame.bringChildToFront(container.findViewById(MyDealsResources.IdRes.placeholder_image));
                                        }

                                        // PLATE keeps its photo container invisible here;
                                        // loadCropImage makes it visible once an image has loaded.
                                        container
                                                .findViewById(MyDealsResources.IdRes.photo_container)
                                                .setVisibility((productType == ProductType.PLATE) ? View.INVISIBLE : View.VISIBLE);
                                        DeviceUtils.setImageResource(AppConfig.getApplication(),
                                                (ImageView) container.findViewById(MyDealsResources.IdRes.placeholder_image), MyDealsResources.DrawableRes.photo_placeholder);

                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Tapping the low-resolution icon explains the warning and offers to replace or
                // keep the photo.
                this.container.findViewById(MyDealsResources.IdRes.low_res_warning_icon).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                                String title = getActivity().getResources().getString(MyDealsResources.MyDealsStringIds.low_resolution_title);
                                String message = getActivity().getResources().getString(MyDealsResources.MyDealsStringIds.low_resolution_message);

                                // Replace runs onNegativeClick, which replays the image's tap;
                                // keep only dismisses the dialog.
                                adb.setTitle(title).setMessage(message)
                                        .setNegativeButton(MyDealsResources.MyDealsStringIds.replace_photo, (dialog, which) -> onNegativeClick(dialog, which))
                                        .setPositiveButton(MyDealsResources.MyDealsStringIds.keep_photo,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                AlertDialog tip = adb.create();
                                tip.show();
                                // Button colours are set after show, since AlertDialog.getButton
                                // returns null until the dialog has been shown.
                                tip.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                                        getResources().getColor(MyDealsResources.ColorRes.dialog_button_text));
                                tip.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                        getResources().getColor(MyDealsResources.ColorRes.dialog_button_text));
                            }

                            // Dismissal failures are logged and do not stop the replay. The tap
                            // listener is the one setupImageTouchView installs, which clears the
                            // selected size and opens the single-choice picker; with no listener
                            // set, replace only closes the dialog.
                            private void onNegativeClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (imageView != null && imageView.getImageOnClickListener() != null) {
                                    imageView.getImageOnClickListener().onClick(imageView);
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return this.container;
        }
    }

    //======================================== Properties =========================================

    protected ViewPager viewPager;
    /**
     * Subclasses assign it; releaseResources drops the reference.
     */
    protected PagerAdapter pagerAdapter;

    /**
     * Margin in pixels, set in onCreate from the session's last product type: for TSHIRT,
     * WALLFRAME and POSTER it is 10 dp on a PHONE_1x2 device and 0 elsewhere, for FRAME 32 times
     * the density, e.g. 64 px at density 2.0, otherwise 0. It stays 0 when the session has no last
     * product type.
     */
    protected int frameMargin;
    /**
     * Density truncated to an int in onCreate, e.g. 2.625 gives 2 and 1.5 gives 1; it is passed to
     * layoutUpsellTemplate together with frameMargin.
     */
    protected int dpScale;

    protected View rootView;
    protected LinearLayout[] layouts;
    protected ImageView bannerImage;
    protected ProductType productType;
    protected MyDealsUpsellManager.UpsellProduct productInfo;

    protected final boolean enabledFlag = true;
    /**
     * The ratios are quotients of these sizes: ratioA and ratioD equal 339/429, the B width over
     * the A width, and ratioB and ratioC equal 476/564, the B height over the A height. The C and
     * D pairs repeat the A and B values.
     */
    protected final float widthA = 429f;
    protected final float heightA = 564f;
    protected final float widthB = 339f;
    protected final float heightB = 476f;
    protected final float ratioA = 0.7902098f;
    protected final float ratioB = 0.8439716f;
    protected final float heightC = 564f;
    protected final float widthC = 429f;
    protected final float heightD = 476f;
    protected final float widthD = 339f;
    protected final float ratioC = 0.8439716f;
    protected final float ratioD = 0.7902098f;

    /**
     * Set in onAttach by casting the host context; a host that does not implement UpsellListener
     * makes attach throw ClassCastException.
     */
    protected UpsellSession.UpsellListener callbacks;

    /**
     * Static, so every instance shares one value: it is read from the session when the class loads
     * and refreshed by each onCreate. ImageSlotHolder reads it during layout.
     */
    public static String sessionKey = UpsellSession.getInstance().getCurrentOrderId();
    /**
     * displayOptions and imageSize are built in onCreate, the size as a square of the screen
     * width; both are passed as they stand to every image load, so loads need onCreate to have
     * run.
     */
    DisplayOptions displayOptions;
    ImageSize imageSize;
    /**
     * Size of the photo last chosen through setSelectedPhoto or placePhoto; its shape picks the
     * layout when a size is switched.
     */
    protected ImageSize imageMeta;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Index into cartItems for the navigation buttons; setCurrentPosition clamps values at or past
     * the end to the last index.
     */
    protected int currentPosition = 0;

    /**
     * Starts empty; getCartItems returns this same list, so callers that change it change the
     * fragment's list.
     */
    protected List<MDCart.MDCartItem> cartItems = new ArrayList<MDCart.MDCartItem>();
    /**
     * Taken from the session's cart item when the fragment is constructed, then replaced by
     * applyPhotoToProduct, loadSelectedImage and loadCropImage; canContinue and both page holders
     * read it.
     */
    public MDCart.MDCartItem currentItem = UpsellSession.getInstance().getCartItem();
    protected boolean fromMyDeals = false;
    /**
     * Null until a subclass assigns a cache; clearBitmapCache empties it and sets it back to null.
     */
    protected LruCache<String, Bitmap> bitmapCache = null;

    /**
     * Created on the first showLoadingDialog and dropped by dismissLoadingDialog, so each show
     * after a dismiss builds a new dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * The last photo a picker callback or setter received; applyPhotoToProduct reads its width,
     * height and isApplyAll.
     */
    private Photo selectedPhoto;
    /**
     * Filled from a string array resource on first use and kept for the fragment's life.
     */
    private String[] loadingMessages;
    /**
     * Per-view flags saved while a capture hides edit borders and caption backgrounds, read back
     * when they are restored; cleared at the start of each capture.
     */
    private HashMap<View, Boolean> viewBackgroundStates = new HashMap<>();

    //======================================== Abstract ===========================================

    public abstract void layoutUpsellTemplate(ViewGroup layoutContainer, UpsellTemplate template, int frameMarginDP, int dpScale, int position);

    /**
     * Called by loadSelectedImage and loadCropImage once the picked image's bitmap has loaded,
     * with the first product of the current deal and the container and layout params those callers
     * were given.
     */
    public abstract void applyUpsellImage(MyDealsUpsellManager.UpsellProduct product, Bitmap bitmap, ViewGroup container,
                                          ViewGroup.LayoutParams containerLayoutParams, ImageTouchView imageContainer, boolean needStatistics);

    //====================================== Instance Function ====================================

    /**
     * use to override the provided defaults for child fragment.
     */
    protected int getPhotoDpi() {
        // Pixels needed per unit of print size in isImageTooSmall: at 120 a "5x7" size needs 600
        // by 840 pixels at scale 1.
        return 120;
    }

    /**
     * Returns the live list rather than a copy; onCreate calls it once.
     */
    protected List<MDCart.MDCartItem> getCartItems() {
        return cartItems;
    }

    public abstract boolean isOverlayEnabled();

    /**
     * The page may go on once it has a photo to work with and is not waiting for the server.
     */
    public boolean canContinue() {
        return currentItem != null && !isLoading();
    }

    /**
     * Hook run by the change listener from setupImageTouchView each time the touch image changes,
     * before the low-resolution warning is updated; empty here.
     */
    public void onPhotoChanged(View relativeView) {
    }

    /**
     * Hook run after the single-choice pickers in showPhotoPicker and showPhotoPickerForImage
     * start loading the picked image; empty here.
     */
    public void onSelectionComplete() {
    }

    /**
     * Renders targetView into a square bitmap on white. Edit borders, caption backgrounds and
     * low-resolution badges are hidden during the capture and restored afterwards. When viewVisibilities
     * has entries, its keys are hidden instead of the badges. Returns null when the view yields no
     * drawing cache.
     */
    public Bitmap captureViewBitmap(View targetView, HashMap<View, Integer> viewVisibilities) {
        Bitmap bitmap = null;

        // Cleared so flags saved by an earlier capture cannot be restored onto this one.
        viewBackgroundStates.clear();
        // Edit borders and caption backgrounds are removed first, so they are absent from the
        // drawing cache.
        setEditModeForChildren(targetView, false);
        boolean hasToggledChildren = false;
        // With no map the low-resolution badges are hidden, and hasToggledChildren records whether
        // any was visible, so they are shown again only then.
        if (viewVisibilities == null || viewVisibilities.isEmpty()) {
            hasToggledChildren = toggleChildBadges(targetView, false);
        } else {
            for (View view : viewVisibilities.keySet()) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
        // buildDrawingCache(true) asks for an autoscaled cache; getDrawingCache may still return
        // null, e.g. for a view with zero size, and then no bitmap is made and null is returned.
        targetView.setDrawingCacheEnabled(true);
        targetView.buildDrawingCache(true);
        Bitmap cache = targetView.getDrawingCache();
        if (cache != null) {
            Bitmap originCropBitmap = Bitmap.createBitmap(cache);
            // Every product type except MAGNET is trimmed to its non-transparent area before the
            // white square is built.
            if (productType != ProductType.MAGNET) {
                originCropBitmap = cutTransparentArea(originCropBitmap);
            }
            targetView.setDrawingCacheEnabled(false);
            Paint bitmapEnlargePaint = new Paint();
            bitmapEnlargePaint.setColor(Color.WHITE);
            // The trimmed image is centred on a white square whose side is its longer edge: a
            // 300x200 image gives a 300x300 square with the image drawn at (0, 50).
            bitmap = Bitmap.createBitmap(
                    Math.max(originCropBitmap.getWidth(), originCropBitmap.getHeight()),
                    Math.max(originCropBitmap.getWidth(), originCropBitmap.getHeight()),
                    originCropBitmap.getConfig());

            Canvas canvas = new Canvas(bitmap);
            canvas.drawRect(0, 0, Math.max(originCropBitmap.getWidth(), originCropBitmap.getHeight()),
                    Math.max(originCropBitmap.getWidth(), originCropBitmap.getHeight()), bitmapEnlargePaint);
            canvas.drawBitmap(originCropBitmap, (Math.max(originCropBitmap.getWidth(), originCropBitmap.getHeight()) - originCropBitmap.getWidth()) / 2f,
                    (Math.max(originCropBitmap.getWidth(), originCropBitmap.getHeight()) - originCropBitmap.getHeight()) / 2f, null);
            // Some types then lose a border: the padding is a fraction of the side, half taken
            // from each edge. For CANVAS_SHIP on a 400 px square the padding is 100, so the crop
            // starts at (50, 50) and is 300x300; PHOTOBUNDLE uses 6%, MAGNET 3% and PILLOW 15%.
            // Other types keep the full square.
            switch (productType) {
                case CANVAS_SHIP:
                    int padding = (int) (bitmap.getWidth() * 0.25f);
                    bitmap = Bitmap.createBitmap(bitmap, (int) (padding / 2f), (int) (padding / 2f), bitmap.getWidth() - padding, bitmap.getHeight() - padding);
                    break;
                case PHOTOBUNDLE:
                    padding = (int) (bitmap.getWidth() * 0.06f);
                    bitmap = Bitmap.createBitmap(bitmap, (int) (padding / 2f), (int) (padding / 2f), bitmap.getWidth() - padding, bitmap.getHeight() - padding);
                    break;
                case MAGNET:
                    padding = (int) (bitmap.getWidth() * 0.03f);
                    bitmap = Bitmap.createBitmap(bitmap, (int) (padding / 2f), (int) (padding / 2f), bitmap.getWidth() - padding, bitmap.getHeight() - padding);
                    break;
                case PILLOW:
                    padding = (int) (bitmap.getWidth() * 0.15f);
                    bitmap = Bitmap.createBitmap(bitmap, (int) (padding / 2f), (int) (padding / 2f), bitmap.getWidth() - padding, bitmap.getHeight() - padding);
                    break;
                default:
                    break;
            }
        }


        // Restoring runs whether or not a bitmap was made, using the flags saved above.
        setEditModeForChildren(targetView, true);
        if (viewVisibilities == null || viewVisibilities.isEmpty()) {
            if (hasToggledChildren) {
                toggleChildBadges(targetView, true);
            }
        } else {
            for (View view : viewVisibilities.keySet()) {
                // Only keys mapped to VISIBLE are shown again; the others stay GONE.
                if (view != null && viewVisibilities.get(view) == View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
        return bitmap;
    }

    /*
     * Starting from the horizontal center, scan columns outwards in steps of two pixels to find
     * the non-transparent bounds, then crop the bitmap to them.
     */
    public static Bitmap cutTransparentArea(Bitmap bitmap) {
        try {
            // right defaults to the last column, which is used when no fully transparent column is
            // found right of centre.
            int right = bitmap.getWidth() - 1;
            int column = bitmap.getWidth() / 2;
            int cropTop = 0;
            int top = 0;
            // Each column is scanned top-down in steps of two rows, and a pixel value of 0, fully
            // transparent black, counts as empty. A column whose sampled rows are all empty ends
            // the scan and becomes right; otherwise its first content row may lower top.
            for (; column < bitmap.getWidth(); column += 2) {
                int row = 0;
                while (row < bitmap.getHeight()) {
                    if (bitmap.getPixel(column, row) == 0) {
                        row += 2;
                        continue;
                    }
                    // top starts at 0, so Math.min alone could never move it; the first content
                    // row found therefore seeds it.
                    if (top == 0) {
                        top = row;
                    }
                    top = Math.min(top, row);
                    break;
                }
                // Stepping by two from row 0 leaves row at the height or one past it only when no
                // content was met, so this test marks an empty column.
                if (row >= bitmap.getHeight() - 1) {
                    right = column;
                    break;
                }
            }

            // The left scan mirrors the right one from the column just left of centre, stopping at
            // the first empty column or clamping to 0 when it passes the edge.
            int left = bitmap.getWidth() / 2 - 1;
            while (true) {
                if (left < 0) {
                    left = 0;
                    break;
                }
                int row = 0;
                while (row < bitmap.getHeight()) {
                    if (bitmap.getPixel(left, row) == 0) {
                        row += 2;
                        continue;
                    }
                    if (top == 0) {
                        top = row;
                    }
                    top = Math.min(top, row);
                    break;
                }
                if (row >= bitmap.getHeight() - 1) {
                    break;
                }
                left -= 2;
            }

            // bottom is the lowest content row across every column from left to right, searched
            // upward and not above top.
            int bottom = 0;
            for (int i = left; i <= right; i++) {
                for (int j = bitmap.getHeight() - 1; j >= top; j--) {
                    if (bitmap.getPixel(i, j) != 0) {
                        bottom = Math.max(bottom, j);
                        break;
                    }
                }
            }
            // Worked example: a 400x300 bitmap with content in columns 120 to 279 and rows 50 to
            // 249 gives right 280, left 119, top 50 and bottom 249, so the crop starts at (119,
            // 50) and is 161 by 199.
            int cropLeft = (int) Math.max(left, 0.0F);
            int clampedTop = (int) Math.max(top, 0.0F);
            int width = Math.min(right - left, bitmap.getWidth() - cropLeft);
            int height = Math.min(bottom - top, bitmap.getHeight() - clampedTop);
            // These two checks fall back to the full width from column 0, or the full height from
            // row 0, when the crop would run past the bitmap.
            if (cropLeft + width > bitmap.getWidth()) {
                width = bitmap.getWidth();
                cropLeft = 0;
            }
            if (clampedTop + height > bitmap.getHeight()) {
                height = bitmap.getHeight();
            } else {
                cropTop = clampedTop;
            }
            return Bitmap.createBitmap(bitmap, cropLeft, cropTop, width, height);
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Walks the whole tree under view. Going into a capture (editMode false) it records and clears
     * each edit view's border flag and each caption wrapper's background; coming out it restores
     * them from viewBackgroundStates. An edit view with no record gets its border back, and a
     * wrapper with no record gets the caption background.
     */
    private View setEditModeForChildren(View view, boolean editMode) {
        MyTextView editView = null;
        View child = null;
        int childCount = 0;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                child = viewGroup.getChildAt(i);
                Object tag = child.getTag();
                // Children tagged "editText" are cast to MyTextView, so that tag must only be set
                // on MyTextView instances.
                if (tag != null && String.valueOf(child.getTag()).equals("editText")) {
                    editView = (MyTextView) child;
                    if (!editMode) {
                        viewBackgroundStates.put(child, editView.isBorderValidate());
                        editView.setBorderValidate(false);
                    } else {
                        editView.setBorderValidate(viewBackgroundStates.get(child) != null ? viewBackgroundStates.get(child) : true);
                    }
                }
                // Caption wrappers are matched by content description; only whether they had a
                // background is kept, so restoring sets the caption drawable rather than the
                // original background object.
                if (child.getContentDescription() != null && String.valueOf(child.getContentDescription()).equals("m_captionWraperView")) {
                    if (!editMode) {
                        viewBackgroundStates.put(child, child.getBackground() != null ? true : false);
                        child.setBackgroundResource(0);
                    } else {
                        if (viewBackgroundStates.get(child) != null) {
                            if (viewBackgroundStates.get(child))
                                child.setBackgroundResource(MyDealsResources.DrawableRes.caption_wrapper_background);
                            else
                                child.setBackgroundResource(0);
                        } else
                            child.setBackgroundResource(MyDealsResources.DrawableRes.caption_wrapper_background);
                    }
                }
                // Recursion covers grandchildren; only this level's last edit view is returned,
                // and the capture here ignores the return value.
                setEditModeForChildren(child, editMode);
            }
        }
        return editView;
    }

    /**
     * Looks for the badge inside each direct child's subtree, the child itself included, but not
     * on view. Hiding affects only VISIBLE badges and returns true when at least one was hidden;
     * showing turns every GONE badge found VISIBLE and returns false.
     */
    private boolean toggleChildBadges(View view, boolean showBadges) {
        boolean found = false;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                View badge = child.findViewById(MyDealsResources.IdRes.low_res_warning_icon);
                if (badge != null) {
                    if (!showBadges && badge.getVisibility() == View.VISIBLE) {
                        badge.setVisibility(View.GONE);
                        found = true;
                    } else {
                        if (showBadges && badge.getVisibility() == View.GONE) {
                            badge.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Both buttons are reset to visible, then hidden at the ends: with three items, position 0
     * hides previous and position 2 hides next, and a single item hides both.
     */
    protected void updateNavButtons() {
        ImageButton rightButton = (ImageButton) rootView.findViewById(MyDealsResources.IdRes.next_button);
        ImageButton leftButton = (ImageButton) rootView.findViewById(MyDealsResources.IdRes.previous_button);

        rightButton.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.VISIBLE);

        int size = cartItems.size();
        if (currentPosition == size - 1) {
            rightButton.setVisibility(View.INVISIBLE);
        }
        if (currentPosition == 0) {
            leftButton.setVisibility(View.INVISIBLE);
        }
    }

    protected void moveToPrevious() {
        // Only the pager page changes here; currentPosition keeps whatever value it holds after
        // setCurrentItem returns, and the buttons are updated from that value.
        if (currentPosition > 0) {
            viewPager.setCurrentItem(currentPosition - 1);
        }
        updateNavButtons();
    }

    protected void moveToNext() {
        int size = cartItems.size();
        if (currentPosition < size - 1) {
            viewPager.setCurrentItem(currentPosition + 1);
        }
        updateNavButtons();
    }

    /**
     * Positions at or past the end clamp to the last index, e.g. 9 with five items gives 4;
     * smaller values are stored as given.
     */
    protected void setCurrentPosition(int pos) {
        try {
            if (pos >= cartItems.size()) {
                currentPosition = cartItems.size() - 1;
            } else {
                currentPosition = pos;
            }
        } catch (Exception ex) {
            currentPosition = 0;
        }
    }

    /**
     * Open photo picker for 'select photo' page.
     *
     * @param activity
     * @param selectMode
     * @param holder
     */
    protected void showPhotoPicker(Activity activity, SelectPhotoConstants.SelectMode selectMode, final MagnetFragment.PhotoHolder holder) {
        // Opens the picker for one MagnetFragment.PhotoHolder. Upload state is reset, and picks
        // are stored under holder.itemId in the session rather than as the session's single cart
        // item.
        UploadController.sharedInstance().reset();
        // The single-product flag is set only when the current deal is a TSHIRT, and the picker
        // runs standalone when the facade is not in the upsell flow.
        boolean singleProduct = (UpsellSession.getInstance().getCurrentDeal().getProductType() == ProductType.TSHIRT);

        boolean isStandalone = !MyDealsFacade.getInstance().isUpsellFlow();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);

        // The sixth argument is true here, in the position where showPhotoPickerForImage passes
        // its isOrderProduct flag.
        SelectPhotoConstants.show(activity, selectMode, null, isStandalone, singleProduct, true, new SelectPhotoConstants.SelectPhotoCallback() {
            @Override
            public SelectPhotoConstants.SelectResult checkPhoto(Photo photo) {
                SelectPhotoConstants.SelectResult result = checkPhotoSelectable(photo, "");
                return result;
            }

            @Override
            public void onPhotoSelected(String source, Photo photo, Album album, WDFaceResult faceResult) {
                selectedPhoto = photo;

                MDCart.MDCartItem photoItem;
                // Local photos are added with their path as both full and low-resolution path, and
                // are neither named nor queued for upload.
                if (photo.from == Source.Local) {
                    photoItem = MDCart.getInstance().addPhotoCartItem(photo.path, null, photo.path, photo, false);
                    photoItem.setSelected(true);
                    UpsellSession.getInstance().putCartItem(holder.itemId, photoItem);

                } else {
                    // Remote sources choose the add call: one source has its own add method,
                    // Dropbox sources pass no fallback path, and the rest pass pathFallBack.
                    if (photo.from == Source.JallaTor) {
                        photoItem = MDCart.getInstance().addJallaTorCartItem(photo.path, null, photo.lowResPath, photo, false);
                    } else {
                        if (photo.from == Source.Dropbox | photo.from == Source.DropboxListAll) {
                            photoItem = MDCart.getInstance().addPhotoCartItem(photo.path, null, photo.lowResPath, photo, false);
                        } else {
                            photoItem = MDCart.getInstance().addPhotoCartItem(photo.path, photo.pathFallBack, photo.lowResPath, photo, false);
                        }
                    }
                    // Remote items get the picker's source name, the photo name and id, then are
                    // queued for upload by item id before being stored under the holder.
                    photoItem.setSourceName(source);
                    photoItem.setName(photo.name);
                    photoItem.setPhotoId(photo.id, true);
                    photoItem.setSelected(true);
                    String photoItemId = photoItem.getItemId();
                    UploadController.sharedController().enqueue(photoItemId);

                    UpsellSession.getInstance().putCartItem(holder.itemId, photoItem);
                }

                // Face data is saved and copied to the cart only when the picker reported faces
                // and a face detector exists; the holder's item then also keeps the raw result.
                if (null != faceResult) {
                    if (FpLibManager.getInstance().getFaceDetector() != null) {
                        FpLibManager.getInstance().getFaceDetector().saveFacesDataToPhotoItem(faceResult, selectedPhoto);
                        MDBaseUpsellFragment.this.applyFaceData(faceResult, selectedPhoto, photoItem);
                        UpsellSession.getInstance().getCartItemById(holder.itemId).setFaceResult(faceResult);
                    }
                }
            }

            @Override
            public SelectPhotoConstants.SelectResult getDefaultResult() {
                return SelectPhotoConstants.SelectResult.CAN_SELECT;
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onPhotoDeselected(Photo photo) {

            }

            @Override
            public void onSelectFinished(Context context) {
                // The picker listener is removed first; if no item was stored for the holder, the
                // pick ends here.
                SelectPhotoConstants.removeSelectPhotoPickerListener();

                MDCart.MDCartItem item = UpsellSession.getInstance().getCartItemById(holder.itemId);
                if (item == null)
                    return;

                // With the deluxe flow active, its stored image meta is cleared before the new
                // photo loads.
                if (McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive()) {
                    McRibDeluxeUpsellState.getInstance().setImageMeta(null);
                }

                // Loading and the completion hook run only while the fragment is attached, with
                // needStatistics set to true.
                if (getActivity() != null) {
                    loadSelectedImage(holder, true);

                    onSelectionComplete();
                }
            }

            @Override
            public void onPickerOpened(Activity activity) {

            }

            @Override
            public ArrayList<String> getExcludedPhotoIds() {
                // Only MAGNET deals exclude photos: the ids of all session cart items, skipping
                // null items and empty ids and keeping each id once. Other types return null.
                switch (UpsellSession.getInstance().getCurrentDeal().getProductType()) {
                    case MAGNET:
                        ArrayList<String> excludePhotoIds = new ArrayList<String>();
                        List<MDCart.MDCartItem> cartItems = UpsellSession.getInstance().getCartItems();
                        for (MDCart.MDCartItem item : cartItems) {
                            if (item == null)
                                continue;
                            String itemPhotoId = item.getPhotoId();
                            if (!TextUtils.isEmpty(itemPhotoId) && !excludePhotoIds.contains(itemPhotoId)) {
                                excludePhotoIds.add(itemPhotoId);
                            }
                        }
                        return excludePhotoIds;
                    default:
                        return null;
                }
            }

            @Override
            public boolean shouldSkipPreview() {
                return false;
            }

            @Override
            public void onFragmentCreated(Fragment fragment) {
                // The created picker fragment is cast to SelectPhotoMainFragment and refreshed; a
                // null fragment is ignored.
                if (fragment == null) {
                    return;
                }
                SelectPhotoMainFragment frag = (SelectPhotoMainFragment) fragment;
                frag.refresh();
            }

            @Override
            public void onSourceSelected(Activity activity, Source from) {

            }

            @Override
            public String getConfirmButtonText(SelectPhotoConstants.SelectMode selectMode, int selectLimit) {
                return "";
            }
        });
    }

    /**
     * Single-choice picker for one touch image. Each pick goes through addPhotoToCart, which makes
     * it the session's cart item, and when the picker finishes that item is loaded into imageView
     * by loadCropImage.
     */
    protected void showPhotoPickerForImage(Activity activity, SelectPhotoConstants.SelectMode selectMode,
            final ViewGroup container, final ImageTouchView imageView, final ViewGroup.LayoutParams layoutParams) {
        UploadController.sharedInstance().reset();
        boolean singleProduct = (UpsellSession.getInstance().getCurrentDeal().getProductType() == ProductType.TSHIRT);
        // isOrderProduct is false only for PHOTOBUNDLE deals.
        boolean isOrderProduct = (UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.PHOTOBUNDLE);
        // Passed to loadCropImage as needStatistics, so loads from this picker are always counted.
        final boolean isSelectComplete = true;

        boolean isStandalone = !MyDealsFacade.getInstance().isUpsellFlow();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        SelectPhotoConstants.show(activity, selectMode, null, isStandalone, singleProduct, isOrderProduct, new SelectPhotoConstants.SelectPhotoCallback() {
            @Override
            public SelectPhotoConstants.SelectResult checkPhoto(Photo photo) {
                SelectPhotoConstants.SelectResult result = checkPhotoSelectable(photo, "");
                return result;
            }

            @Override
            public void onPhotoSelected(String source, Photo photo, Album album, WDFaceResult faceResult) {
                selectedPhoto = photo;
                // add photo to cart
                addPhotoToCart(source, photo, faceResult);
            }

            @Override
            public SelectPhotoConstants.SelectResult getDefaultResult() {
                return SelectPhotoConstants.SelectResult.CAN_SELECT;
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onPhotoDeselected(Photo photo) {

            }

            @Override
            public void onSelectFinished(Context context) {
                SelectPhotoConstants.removeSelectPhotoPickerListener();

                // Reads the session's single cart item, which addPhotoToCart set; nothing is
                // loaded when there is none.
                MDCart.MDCartItem item = UpsellSession.getInstance().getCartItem();
                if (item == null)
                    return;

                if (McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive()) {
                    McRibDeluxeUpsellState.getInstance().setImageMeta(null);
                }

                if (MDBaseUpsellFragment.this.getActivity() != null) {
                    // The progress bar is looked up in the container by id; the layout params are
                    // the ones the caller passed in.
                    loadCropImage(container, imageView, (ProgressBar) container.findViewById(MyDealsResources.IdRes.crop_progress), layoutParams, isSelectComplete);

                    onSelectionComplete();
                }
            }

            @Override
            public void onPickerOpened(Activity activity) {

            }

            @Override
            public ArrayList<String> getExcludedPhotoIds() {
                return null;
            }

            @Override
            public boolean shouldSkipPreview() {
                return false;
            }

            @Override
            public void onFragmentCreated(Fragment fragment) {
                if (fragment == null) {
                    return;
                }
                SelectPhotoMainFragment frag = (SelectPhotoMainFragment) fragment;
                frag.refresh();
            }

            @Override
            public void onSourceSelected(Activity activity, Source from) {

            }

            @Override
            public String getConfirmButtonText(SelectPhotoConstants.SelectMode selectMode, int selectLimit) {
                return "";
            }
        });
    }

    /**
     * Picker for dynamic, blanket and bundle designers. key names the product item, photoId the
     * slot, and holder may implement the DynamicFragment or PhotoBundleFragment listener. With
     * isPhotoSlot each pick goes through runSlazzerWorkflow, otherwise it is added to the cart
     * directly. When the picker finishes, applyPhotoToProduct places the session's cart item into
     * frame.
     */
    protected void showPhotoPickerForDynamic(Activity activity, SelectPhotoConstants.SelectMode selectMode, boolean isPhotoSlot, final FrameLayout frame, final String key, final String photoId, final Object holder) {
        UploadController.sharedInstance().reset();
        boolean singleProduct = (UpsellSession.getInstance().getCurrentDeal().getProductType() == ProductType.TSHIRT);
        boolean isStandalone = !MyDealsFacade.getInstance().isUpsellFlow();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        SelectPhotoConstants.show(activity, selectMode, null, isStandalone, singleProduct, true, new SelectPhotoConstants.SelectPhotoCallback() {
            @Override
            public SelectPhotoConstants.SelectResult checkPhoto(Photo photo) {
                SelectPhotoConstants.SelectResult result = checkPhotoSelectable(photo, key);
                return result;
            }

            @Override
            public void onPhotoSelected(String source, Photo photo, Album album, WDFaceResult faceResult) {
                selectedPhoto = photo;

                // The DynamicFragment listener hears of every pick, before any cart work.
                if (holder instanceof DynamicFragment.PhotoSelectionListener) {
                    DynamicFragment.PhotoSelectionListener photoSelectionListener = (DynamicFragment.PhotoSelectionListener) holder;
                    photoSelectionListener.onPhotoSelected(selectedPhoto, album, faceResult, photoId);
                }

                // isSlotAll is false here, so a successful SlazzerManager result is added to the
                // cart but not placed by the workflow itself.
                if (isPhotoSlot) {
                    runSlazzerWorkflow(photo, faceResult, frame, key, photoId, false, holder);
                } else {

                    addPhotoToCart(source, photo, faceResult);

                    // Bundle listeners hear only of picks that skip the workflow, after the photo
                    // is already in the cart.
                    if (holder instanceof PhotoBundleFragment.PhotoSelectListener) {
                        PhotoBundleFragment.PhotoSelectListener photoSelectListener = (PhotoBundleFragment.PhotoSelectListener) holder;
                        photoSelectListener.onPhotoSelected(selectedPhoto, album, faceResult, photoId);
                    }
                }
            }

            @Override
            public SelectPhotoConstants.SelectResult getDefaultResult() {
                return SelectPhotoConstants.SelectResult.CAN_SELECT;
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onPhotoDeselected(Photo photo) {

            }

            @Override
            public void onSelectFinished(Context context) {
                SelectPhotoConstants.removeSelectPhotoPickerListener();

                // Places whatever the session's cart item is at this moment; applyPhotoToProduct
                // does nothing if that item is already currentItem.
                applyPhotoToProduct(frame, key, photoId, holder);

            }

            @Override
            public void onPickerOpened(Activity activity) {

            }

            @Override
            public ArrayList<String> getExcludedPhotoIds() {
                switch (UpsellSession.getInstance().getCurrentDeal().getProductType()) {
                    // DYNAMIC excludes photos only when the select_photo template slot shows its
                    // preview_selected_photo screen; the ids come from the cart items behind the
                    // photos of the item for key, each kept once.
                    case DYNAMIC:
                        DynamicProductManager dynamicProductManager = DynamicProductManager.getInstance();
                        UpsellScreenConfig screen = dynamicProductManager.getTemplateSlot("select_photo");
                        if (screen == null || screen.screensByName.get("preview_selected_photo") == null || !screen.screensByName.get("preview_selected_photo").show) {
                            return null;
                        }
                        ArrayList<String> excludePhotoIds = new ArrayList<String>();
                        List<MDCart.MDCartItem> dynamicItems = new ArrayList<MDCart.MDCartItem>();
                        DynamicItem item = DynamicItemRepository.getInstance().getItem(key);
                        for (DynamicPhoto photo : item.getPhotos()) {
                            if (null != MDCart.getInstance().findItemById(photo.getCartItemId())) {
                                dynamicItems.add(MDCart.getInstance().findItemById(photo.getCartItemId()));
                            }
                        }
                        for (MDCart.MDCartItem dynamicItem : dynamicItems) {
                            if (dynamicItem == null)
                                continue;
                            String itemPhotoId = dynamicItem.getPhotoId();
                            if (!TextUtils.isEmpty(itemPhotoId) && !excludePhotoIds.contains(itemPhotoId)) {
                                excludePhotoIds.add(itemPhotoId);
                            }
                        }
                        return excludePhotoIds;
                    // BLANKET excludes the photo ids behind the photos already on the blanket item
                    // for key, each kept once; other types exclude nothing.
                    case BLANKET:
                        ArrayList<String> excludeFacePhotoIds = new ArrayList<String>();
                        List<MDCart.MDCartItem> facePhotoFaceItems = new ArrayList<MDCart.MDCartItem>();
                        BlanketItem facePhotoItem = BlanketCartModel.getInstance().getItem(key);
                        for (BlanketPhoto photo : facePhotoItem.getPhotos()) {
                            if (null != MDCart.getInstance().findItemById(photo.getCartItemId())) {
                                facePhotoFaceItems.add(MDCart.getInstance().findItemById(photo.getCartItemId()));
                            }
                        }
                        for (MDCart.MDCartItem faceItem : facePhotoFaceItems) {
                            if (faceItem == null)
                                continue;
                            String facePhotoId = faceItem.getPhotoId();
                            if (!TextUtils.isEmpty(facePhotoId) && !excludeFacePhotoIds.contains(facePhotoId)) {
                                excludeFacePhotoIds.add(facePhotoId);
                            }
                        }
                        return excludeFacePhotoIds;
                    default:
                        break;
                }
                return null;
            }

            @Override
            public boolean shouldSkipPreview() {
                return false;
            }

            @Override
            public void onFragmentCreated(Fragment fragment) {
                if (fragment == null) {
                    return;
                }
                SelectPhotoMainFragment frag = (SelectPhotoMainFragment) fragment;
                frag.refresh();
            }

            @Override
            public void onSourceSelected(Activity activity, Source from) {

            }

            @Override
            public String getConfirmButtonText(SelectPhotoConstants.SelectMode selectMode, int selectLimit) {
                // Photo slots in either single-choice mode get the slot confirm label; every other
                // case returns an empty label.
                if (isPhotoSlot && (selectMode == SelectPhotoConstants.SelectMode.MODE_SINGLECHOICE ||
                        selectMode == SelectPhotoConstants.SelectMode.MODE_SINGLECHOICE_NODUPLICATE)) {
                    return AppStrings.getString(FpLibResources.StringRes.slot_photo_confirm);
                }
                return "";
            }
        });

    }

    /**
     * Shows the loading dialog and runs SlazzerManager on photo, then adds the result to the cart
     * under source "slazzer". For DYNAMIC deals the slot for photoId in the item's current layout
     * sets the target size and padding. Whether the result is placed depends on success and
     * isSlotAll; failures are tracked, and on a DynamicFragment state 3 offers the slot for retry.
     */
    protected void runSlazzerWorkflow(Photo photo, WDFaceResult faceResult, final FrameLayout frame, final String key, final String photoId, final boolean isSlotAll, final Object holder) {
        showLoadingDialog();
        DynamicPhotoSlot slot = null;
        if (UpsellSession.getInstance().getCurrentDeal().getProductType() == ProductType.DYNAMIC) {
            DynamicItem dynamicItem = DynamicItemRepository.getInstance().getItem(key);
            TemplateLayout templateLayout = DynamicProductManager.getInstance().findTemplateSlot(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
            slot = templateLayout.findSlot(photoId);
        }

        // getTargetSize gives null unless there is a slot and the photo is local.
        Size targetSizePixel = this.getTargetSize(photo, slot);

        final SlazzerManager.SlazzerRequest raParam = new SlazzerManager.SlazzerRequest(photo, targetSizePixel, 80);
        if (slot != null) {
            if (!slot.noPadding) {
                // Padding is a tenth of the photo's shorter side, capped at 40: 300x200 gives 20
                // and 3000x2000 gives 40. Slots flagged noPadding, and non-dynamic deals, leave
                // the padding unset here.
                raParam.padding = Math.min((int) (Math.min(photo.width, photo.height) * 0.1), 40);
            }
        }

        SlazzerManager.startSlazzerWorkFlow(raParam, new SlazzerManager.SlazzerCallback() {

            @Override
            public void onComplete(boolean success, String path) {
                // Both callbacks dismiss the dialog before doing anything else.
                dismissLoadingDialog();
                if (!success) {
                    trackSlazzerCall("dynamic_designer", raParam.trackingData);
                }

                // Without a result path nothing is added or placed, even after a tracked failure.
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                // A bounds-only decode reads the result's dimensions without loading pixels; if it
                // yields none, the copy keeps the original photo's size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);

                Photo resultPhoto = Photo.copyPhoto(photo);
                if (options.outWidth > 0 && options.outHeight > 0) {
                    resultPhoto.width = options.outWidth;
                    resultPhoto.height = options.outHeight;
                }

                // The copy becomes a local file photo whose id is its wrapped path, with
                // orientation tag 1 and isSlazzer set.
                resultPhoto.path = ImageScheme.ImageSource.FILE.wrap(path);
                resultPhoto.from = Source.Local;
                resultPhoto.id = resultPhoto.path;
                resultPhoto.tag_orientation = 1;
                resultPhoto.isSlazzer = true;
                addPhotoToCart("slazzer", resultPhoto, faceResult);
                // Success with isSlotAll places the result, success without it does not place it
                // here, and a failure that still returned a path places what was added.
                if (success) {
                    if (isSlotAll) {
                        applyPhotoToProduct(frame, key, photoId, holder);
                    }
                } else {
                    applyPhotoToProduct(frame, key, photoId, holder);
                }

            }

            @Override
            public void onStateChanged(int state) {
                dismissLoadingDialog();
                // Only state 3 is handled, and only when this fragment is a DynamicFragment: the
                // call is tracked and retryPhotoSlot runs on the main thread for photoId.
                if (state == 3) {
                    if (MDBaseUpsellFragment.this instanceof DynamicFragment) {
                        trackSlazzerCall("dynamic_designer", raParam.trackingData);
                        AppConfig.getApplication().postOnMain(new Runnable() {

                            @Override
                            public void run() {
                                showSlotRetry(photoId);

                            }
                        });
                    }
                }
            }

            private void showSlotRetry(String slotId) {
                ((DynamicFragment) MDBaseUpsellFragment.this).retryPhotoSlot(slotId);
            }

            @Override
            public void onProgress(int progress, int total) {

            }
        });

    }

    /**
     * Places photo in the bundle slot of the dynamic item for key with background removal, as a
     * pick on that slot does; isSlotAll as in runSlazzerWorkflow. The edit info of the removed
     * background is not kept: the cut-out starts from the default transform.
     */
    protected void placePhoto(Photo photo, WDFaceResult faceResult, PCUView pcuView, String key,
                              MDPhotoEditHelper.MDImageMeta editInfo, boolean isSlotAll, Object holder) {
        // imageMeta takes the photo's size before the workflow starts, and the slot comes from
        // findBundleSlotId, which gives null for a layout with no slots.
        selectedPhoto = photo;
        imageMeta = new ImageSize(photo.width, photo.height);
        runSlazzerWorkflow(photo, faceResult, pcuView, key, findBundleSlotId(key), isSlotAll, holder);
    }

    /**
     * Makes photo the selected photo and the session's cart item, under source.
     */
    protected void setSelectedPhoto(String source, Photo photo, WDFaceResult faceResult) {
        // Records the photo and its size and adds it to the cart; nothing is placed into a view
        // here.
        selectedPhoto = photo;
        imageMeta = new ImageSize(photo.width, photo.height);
        addPhotoToCart(source, photo, faceResult);
    }

    /**
     * Puts the session's cart item back in the bundle slot of the dynamic item for key, with its
     * saved edit info when there is one.
     */
    protected void restoreSlot(PCUView pcuView, String key, MDPhotoEditHelper.MDImageMeta editInfo, Object holder) {
        // applyPhotoToProduct runs first so the slot's data exists before editInfo replaces its
        // imageMeta; if the session's cart item is already currentItem nothing is placed again,
        // and only existing slot data receives editInfo.
        String slotId = findBundleSlotId(key);
        applyPhotoToProduct(pcuView, key, slotId, holder);
        PCUView.SlotData data = pcuView.getData(slotId);
        if (data != null && editInfo != null) {
            data.imageMeta = editInfo;
        }
    }

    /**
     * The slot of the item's layout that takes the photo bundle, else its first slot.
     */
    private String findBundleSlotId(String key) {
        // Looks up the item's template layout on each call and returns the first slot with
        // includeBundle, e.g. slots a and b with only b flagged give b, and with none flagged give
        // a; an empty layout gives null.
        DynamicItem item = DynamicItemRepository.getInstance().getItem(key);
        TemplateLayout layout = DynamicProductManager.getInstance().findTemplateSlot(item.getTemplateId(), item.getLayoutId());
        for (DynamicPhotoSlot slot : layout.getSlots()) {
            if (slot.includeBundle) {
                return slot.name;
            }
        }
        return layout.getSlots().isEmpty() ? null : layout.getSlots().get(0).name;
    }

    /**
     * Picker for group slots: each pick is added to the cart, and when the picker finishes the
     * session's cart item is placed into frame by applyPhotoToProduct.
     */
    protected void showPhotoPickerForGroup(Activity activity, SelectPhotoConstants.SelectMode selectMode, final ViewGroup container,
            final FrameLayout frame, final String key, final String photoId, final Object holder) {
        UploadController.sharedInstance().reset();
        boolean singleProduct = (UpsellSession.getInstance().getCurrentDeal().getProductType() == ProductType.TSHIRT);
        boolean isStandalone = !MyDealsFacade.getInstance().isUpsellFlow();
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        SelectPhotoConstants
                .show(activity, selectMode, null, isStandalone, singleProduct, true, new SelectPhotoConstants.SelectPhotoCallback() {

                    @Override
                    public SelectPhotoConstants.SelectResult checkPhoto(Photo photo) {
                        SelectPhotoConstants.SelectResult result = checkPhotoSelectable(photo, key);
                        return result;
                    }

                    @Override
                    public void onPhotoSelected(String source, Photo photo, Album album, WDFaceResult faceResult) {
                        selectedPhoto = photo;
                        addPhotoToCart(source, photo, faceResult);
                    }

                    @Override
                    public SelectPhotoConstants.SelectResult getDefaultResult() {
                        return SelectPhotoConstants.SelectResult.CAN_SELECT;
                    }

                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public void onPhotoDeselected(Photo photo) {

                    }

                    @Override
                    public void onSelectFinished(Context context) {
                        SelectPhotoConstants.removeSelectPhotoPickerListener();

                        applyPhotoToProduct(frame, key, photoId, holder);

                    }

                    @Override
                    public ArrayList<String> getExcludedPhotoIds() {
                        // Only BLANKET excludes photos, the ids behind the blanket item's current
                        // photos, each kept once.
                        switch (UpsellSession.getInstance().getCurrentDeal().getProductType()) {
                            case BLANKET:
                                ArrayList<String> excludeFacePhotoIds = new ArrayList<String>();
                                List<MDCart.MDCartItem> facePhotoFaceItems = new ArrayList<MDCart.MDCartItem>();
                                BlanketItem facePhotoItem = BlanketCartModel.getInstance().getItem(key);
                                for (BlanketPhoto photo : facePhotoItem.getPhotos()) {
                                    if (null != MDCart.getInstance().findItemById(photo.getCartItemId())) {
                                        facePhotoFaceItems.add(MDCart.getInstance().findItemById(photo.getCartItemId()));
                                    }
                                }
                                for (MDCart.MDCartItem item : facePhotoFaceItems) {
                                    if (item == null)
                                        continue;
                                    String facePhotoId = item.getPhotoId();
                                    if (!TextUtils.isEmpty(facePhotoId) && !excludeFacePhotoIds.contains(facePhotoId)) {
                                        excludeFacePhotoIds.add(facePhotoId);
                                    }
                                }
                                return excludeFacePhotoIds;
                            default:
                                return null;
                        }
                    }

                    @Override
                    public boolean shouldSkipPreview() {
                        return false;
                    }

                    @Override
                    public void onPickerOpened(Activity activity) {

                    }

                    @Override
                    public void onFragmentCreated(Fragment fragment) {
                        if (fragment == null) {
                            return;
                        }
                        SelectPhotoMainFragment frag = (SelectPhotoMainFragment) fragment;
                        frag.refresh();
                    }

                    @Override
                    public void onSourceSelected(Activity activity, Source from) {

                    }

                    @Override
                    public String getConfirmButtonText(SelectPhotoConstants.SelectMode selectMode, int selectLimit) {
                        return "";
                    }

                });
    }

    /**
     * Builds the picker's verdict for a photo: too large gives a blocking dialog, an apply-all
     * slot on the dynamic item for key gives a warning, and anything else can be selected with a
     * product-specific description. Dialog texts are empty while the fragment is not added.
     */
    private SelectPhotoConstants.SelectResult checkPhotoSelectable(Photo photoItem, String key) {
        SelectPhotoConstants.SelectResult result;

        // A missing size counts as 0 bytes, so a photo of unknown size never hits the limit.
        double photoSize = 0;
        if (!TextUtils.isEmpty(photoItem.size)) {
            photoSize = NumberUtils.stringToDouble(photoItem.size);
        }
        // file size > 50M
        if (photoSize > 50 * 1024 * 1024) {
            // The limit is 52,428,800 bytes: a size string of "60000000" is refused with the
            // too-large dialog.
            result = SelectPhotoConstants.SelectResult.CANNOT_SELECT_DIALOG;
            String message = (isAdded() ? getString(MyDealsResources.MyDealsStringIds.file_too_large_message) : "");
            String title = (isAdded() ? getString(MyDealsResources.MyDealsStringIds.file_too_large_title) : "");
            result.setDialogMessage(title, message);
            return result;
        } else {

            DynamicProductManager dynamicProductManager = DynamicProductManager.getInstance();
            UpsellScreenConfig screen = dynamicProductManager.getTemplateSlot("select_photo");
            DynamicItem item = DynamicItemRepository.getInstance().getItem(key);
            // The warning needs the item for key to have an apply-all slot and the select_photo
            // config to show its apply_all_photo_slot_dialog screen; its text comes from that
            // screen.
            if (item != null && item.hasApplyAllSlot() && (screen != null) && (screen.screensByName.get("apply_all_photo_slot_dialog")) != null
                    && screen.screensByName.get("apply_all_photo_slot_dialog").show) {
                String message = (isAdded() ? screen.screensByName.get("apply_all_photo_slot_dialog").text : "");
                result = SelectPhotoConstants.SelectResult.WARNING;
                result.setDialogMessage("", message);
                return result;
            } else {
                String desc = getString(MyDealsResources.MyDealsStringIds.select_photo_description);
                // The description depends on the session's last product type: PILLOW and BLANKET
                // have their own text, DYNAMIC fills in the config's singular product name or an
                // empty string, and the rest use the general text.
                switch (UpsellSession.getInstance().getLastProductType()) {
                    case PILLOW:
                        desc = getString(MyDealsResources.MyDealsStringIds.select_pillow_photo_description);
                        break;
                    case BLANKET:
                        desc = getString(MyDealsResources.MyDealsStringIds.select_blanket_photo_description);
                        break;
                    case DYNAMIC:
                        DynamicProductManager.ProductConfig config = DynamicProductManager.getInstance().getCurrentConfig();
                        desc = AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.select_dynamic_photo_description, (config != null) ? config.productNameSingular : "");
                        break;
                    default:
                        break;
                }
                String description = (isAdded() ? desc : "");
                String title = (isAdded() ? getString(MyDealsResources.MyDealsStringIds.select_photo_title) : "");
                result = SelectPhotoConstants.SelectResult.CAN_SELECT;
                result.setDialogMessage(title, description);
                return result;
            }
        }
    }

    /**
     * Pixel target for the SlazzerManager result: product size times the slot's fraction times 200
     * times 3. For a product "8" by "10" and a slot of 0.5 by 1.0 this is 2400 by 6000. Null for
     * no slot, a non-local photo or a deal with no products.
     */
    public Size getTargetSize(Photo photo, DynamicPhotoSlot slot) {
        if (null == slot || photo.from != Source.Local) {
            return null;
        }
        MyDealsUpsellManager.UpsellProduct product = null;
        if (UpsellSession.getInstance().getCurrentDeal().getProducts() != null && UpsellSession.getInstance().getCurrentDeal().getProducts().size() > 0) {
            product = (MyDealsUpsellManager.UpsellProduct) UpsellSession.getInstance().getCurrentDeal().getProducts().get(0);
        }

        if (null != product) {
            float productWidth = NumberUtils.stringToFloat(product.getWidth());
            float productHeight = NumberUtils.stringToFloat(product.getHeight());

            float slotWidth = productWidth * slot.width;
            float slotHeight = productHeight * slot.height;
            int photoDPI = 200;
            // use 3 times dpi
            float factor = 3;
            return new Size((int) (slotWidth * photoDPI * factor), (int) (slotHeight * photoDPI * factor));
        }
        return null;
    }

    /**
     * add photo to cart and apply its face data
     *
     * @param key
     * @param selectedPhoto
     * @param faceResult
     * @return
     */
    protected MDCart.MDCartItem addPhotoToCart(String key, Photo selectedPhoto, WDFaceResult faceResult) {
        // Adds the photo to MDCart by its source, then makes the item selected and the session's
        // cart item, and applies face data. key is the source name stored on remote items. Local
        // items are neither named nor queued for upload; remote ones are queued by item id.
        MDCart.MDCartItem photoItem;
        if (selectedPhoto.from == Source.Local) {
            photoItem = MDCart.getInstance().addPhotoCartItem(selectedPhoto.path, null, selectedPhoto.path, selectedPhoto, false);
        } else {
            if (selectedPhoto.from == Source.JallaTor) {
                photoItem = MDCart.getInstance().addJallaTorCartItem(selectedPhoto.path, null, selectedPhoto.lowResPath, selectedPhoto, false);
            } else {
                // Dropbox sources use no fallback path; other remote sources pass pathFallBack.
                if (selectedPhoto.from == Source.Dropbox | selectedPhoto.from == Source.DropboxListAll) {
                    photoItem = MDCart.getInstance().addPhotoCartItem(selectedPhoto.path, null, selectedPhoto.lowResPath, selectedPhoto, false);
                } else {
                    photoItem = MDCart.getInstance().addPhotoCartItem(selectedPhoto.path, selectedPhoto.pathFallBack, selectedPhoto.lowResPath, selectedPhoto,
                            false);
                }
            }
            photoItem.setSourceName(key);
            photoItem.setName(selectedPhoto.name);
            photoItem.setPhotoId(selectedPhoto.id, true);
            String photoItemId = photoItem.getItemId();
            UploadController.sharedController().enqueue(photoItemId);
        }

        // Blanket deals turn on auto-rotate for every added item.
        if (UpsellSession.getInstance().getCurrentDeal().getProductType() == ProductType.BLANKET) {
            photoItem.setAutoRotate(true);
        }
        photoItem.setSelected(true);
        UpsellSession.getInstance().setCartItem(photoItem);
        // Face data needs both a result and a face detector; it is stored on the photo and then
        // copied to the cart item.
        if (null != faceResult) {
            if (FpLibManager.getInstance().getFaceDetector() != null) {
                FpLibManager.getInstance().getFaceDetector().saveFacesDataToPhotoItem(faceResult, selectedPhoto);
                this.applyFaceData(faceResult, selectedPhoto, photoItem);
            }
        }
        return photoItem;
    }

    /**
     * used to apply photo to designer.
     *
     * @param frame
     * @param key
     * @param photoId
     * @param holder
     */
    protected void applyPhotoToProduct(FrameLayout frame, String key, String photoId, Object holder) {
        // Places the session's cart item into the product view frame for the deal type; key names
        // the product item and photoId the slot. Without a session item, or when that item is
        // already currentItem, nothing happens; otherwise currentItem is replaced even when the
        // fragment is detached. Each case casts frame and holder to the types its product uses.
        MDCart.MDCartItem item = UpsellSession.getInstance().getCartItem();
        if (item == null) {
            return;
        }
        // Comparing by item id makes picking the photo already shown a no-op.
        if (null != currentItem) {
            if (TextUtils.equals(currentItem.getItemId(), item.getItemId())) {
                return;
            }
        }
        currentItem = item;
        // The deluxe image meta is cleared whenever a new item is taken, before any view work.
        if (McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive()) {
            McRibDeluxeUpsellState.getInstance().setImageMeta(null);
        }
        // View work and tracking run only while attached; currentItem has already changed either
        // way.
        if (getActivity() != null) {
            McMenuTracking.ampTrackMcMenuPhotoAdded();
            // cases are ProductType constants
            ProductType dealType = UpsellSession.getInstance().getCurrentDeal().getProductType();
            switch (dealType) {
                // Blanket: records the photo and cart item on the blanket item for key, then
                // places it with a span from the price slot, half the product size times the slot
                // ratios. Width "8", height "10" and ratios 0.5 and 0.25 give a span of (2.0,
                // 1.25).
                case BLANKET: {
                    PCUView pcuView = (PCUView) frame;
                    BlanketItem photoItem = BlanketCartModel.getInstance().getItem(key);
                    MyDealsUpsellManager.UpsellProduct product = photoItem.getProduct();
                    // Width and height must be whole-number strings here, as they are parsed as
                    // integers for the catalog lookup.
                    int widthInt = Integer.parseInt(product.getWidth());
                    int heightInt = Integer.parseInt(product.getHeight());
                    BlanketPhoto facePhoto = new BlanketPhoto();
                    facePhoto.setCartItemId(currentItem.getItemId());
                    facePhoto.setSlotId(photoId);
                    photoItem.addPhoto(facePhoto);
                    photoItem.addCartItem(currentItem);
                    BlanketPriceInfo info = BlanketPriceCatalog.getInstance().getTemplate(key, widthInt, heightInt).getSlot(photoId);
                    float halfWidth = Float.parseFloat(product.getWidth()) / 2.0F;
                    float halfHeight = Float.parseFloat(product.getHeight()) / 2.0F;
                    float xOffset = halfWidth * info.xRatio;
                    float yOffset = halfHeight * info.yRatio;
                    PointF spanUnit = new PointF(xOffset, yOffset);
                    pcuView.updatePhoto(photoId, pcuView.putData(photoId, new PCUView.SlotData(currentItem.getPreview(), currentItem.getItemId(), spanUnit)),
                            true, (PCUPhotoView.PhotoLoadCallback) holder);
                }
                break;
                // Journal: the current journal item takes the photo, keyed by cart item id, and
                // the view refreshes through the holder's callback.
                case JOURNAL: {
                    // apply photo
                    JournalView journalView = (JournalView) frame;
                    JournalItem photoItem = JournalManager.getInstance().getCurrentItem();
                    photoItem.setLocalCartItemId(currentItem.getItemId());
                    JournalPhoto facePhoto = new JournalPhoto();
                    facePhoto.setPhotoId(currentItem.getItemId());
                    photoItem.addPhoto(facePhoto);
                    photoItem.addCartItem(currentItem);
                    journalView.refreshPhoto(true, (JournalView.JournalLoadCallback) holder);
                }
                break;
                case PHOTOBUNDLE: {
                    // Bundle: the fixed default template item is cleared so it holds only this
                    // photo, sized from selectedPhoto; a holder that is a PhotoLoadCallback is
                    // told the load completed, with null.
                    PhotoBundleItem bundleItem = PhotoBundleRepository.getInstance().getItem("default_template_id");
                    bundleItem.clear();
                    PhotoBundlePhoto photo = new PhotoBundlePhoto();
                    photo.setCartItemId(currentItem.getItemId());
                    photo.setSlotName(photoId);
                    photo.setWidth(selectedPhoto.width);
                    photo.setHeight(selectedPhoto.height);
                    bundleItem.addPhoto(photo);
                    bundleItem.setCartItem(currentItem);
                    if (holder instanceof PCUPhotoView.PhotoLoadCallback) {
                        PCUPhotoView.PhotoLoadCallback callback = (PCUPhotoView.PhotoLoadCallback) holder;
                        callback.onLoadCompleted(null);
                    }
                }
                break;
                // Mug and pillow: the item for key takes a new photo and the cart item, then the
                // view refreshes through the holder's callback. Pillow items come from
                // DreamyCartModel while that manager is active, else from PillowCache.
                case MUG: {
                    MugView mugView = (MugView) frame;
                    MugItem photoItem = MugUpsellModel.getInstance().getItem(key);
                    MugPhoto facePhoto = new MugPhoto();
                    facePhoto.setCartItemId(currentItem.getItemId());
                    photoItem.addPhoto(facePhoto);
                    photoItem.addCartItem(currentItem);
                    mugView.refresh(true, (MugView.LoadCallback) holder);
                }
                break;
                case PILLOW: {
                    PillowView pillowView = (PillowView) frame;
                    PillowItem photoItem;
                    if (DreamyProductManager.getInstance().isActive()) {
                        photoItem = DreamyCartModel.getInstance().getItem(key);
                    } else {
                        photoItem = PillowCache.getInstance().getItem(key);
                    }
                    PillowPhoto facePhoto = new PillowPhoto();
                    facePhoto.setCartItemId(currentItem.getItemId());
                    photoItem.addPhoto(facePhoto);
                    photoItem.addCartItem(currentItem);
                    pillowView.refresh(true, (PillowView.LoadCallback) holder);
                }
                break;
                // Mask: the repository's current item takes the photo on photoId and is saved, and
                // the view is bound again with its own mask type and template.
                case MASK: {
                    McMaskView mcMaskView = (McMaskView) frame;
                    MaskItem maskItem = MaskRepository.getInstance().getCurrentItem();
                    MaskPhoto facePhoto = new MaskPhoto();
                    facePhoto.setCartItemId(currentItem.getItemId());
                    facePhoto.setSlotId(photoId);
                    maskItem.addPhoto(facePhoto);
                    maskItem.addCartItem(currentItem);
                    maskItem.setCartItemId(currentItem.getItemId());
                    MaskRepository.getInstance().saveItem(maskItem);
                    mcMaskView.bind(mcMaskView.getMaskType(), maskItem, mcMaskView.getMaskTemplate());
                }
                break;
                // POPSOCKET: same span rule as the blanket, with the slot from
                // PopSocketTemplateManager for key; width and height are parsed only as floats.
                case POPSOCKET: {
                    PCUView pcuView = (PCUView) frame;
                    PopSocketItem popItem = PopSocketRepository.getInstance().getItem(key);
                    MyDealsUpsellManager.UpsellProduct product = popItem.getProduct();
                    PopSocketPhoto photo = new PopSocketPhoto();
                    photo.setCartItemId(currentItem.getItemId());
                    photo.setSlotId(photoId);
                    popItem.addPhoto(photo);
                    popItem.addCartItem(currentItem);
                    PopSocketPriceInfo info = PopSocketTemplateManager.getInstance().getTemplate(key).getSlot(photoId);
                    float halfWidth = Float.parseFloat(product.getWidth()) / 2.0F;
                    float halfHeight = Float.parseFloat(product.getHeight()) / 2.0F;
                    float xOffset = halfWidth * info.xRatio;
                    float yOffset = halfHeight * info.yRatio;
                    PointF spanUnit = new PointF(xOffset, yOffset);
                    pcuView.updatePhoto(photoId, pcuView.putData(photoId, new PCUView.SlotData(currentItem.getPreview(), currentItem.getItemId(), spanUnit)),
                            true, (PCUPhotoView.PhotoLoadCallback) holder);
                }
                break;
                // Dynamic: on a DynamicFragment the designer template is shown first, then the
                // photo is set on photoId and the cart item added. One of three layout paths
                // follows, and last the apply-all state is set.
                case DYNAMIC: {
                    boolean isDynamicFragment = (this instanceof DynamicFragment);
                    if (isDynamicFragment) {
                        ((DynamicFragment) this).switchToDesignerTemplate();
                    }

                    PCUView pcuView = (PCUView) frame;
                    DynamicItem dynamicItem = DynamicItemRepository.getInstance().getItem(key);
                    DynamicPhoto dynamicPhoto = new DynamicPhoto();
                    dynamicPhoto.setCartItemId(currentItem.getItemId());
                    dynamicPhoto.setSlotId(photoId);
                    dynamicItem.setPhoto(dynamicPhoto);
                    dynamicItem.addCartItem(currentItem);
                    DynamicProductManager dynamicProductManager = DynamicProductManager.getInstance();
                    DynamicTemplate template = dynamicProductManager.getTemplate(key);
                    UpsellScreenConfig screen = dynamicProductManager.getTemplateSlot("designer");

                    DynamicProductManager.ProductConfig config = dynamicProductManager.getCurrentConfig();
                    // Shape path, taken when the designer shows a rotate button and the template
                    // has exactly two layouts, or when the template has shape layouts: the layout
                    // is chosen by the session item's shape, absolute or not per the config, and
                    // its overlay copied.
                    if ((screen.screensByName.containsKey("rotate_button") && screen.screensByName.get("rotate_button").show && template.getLayouts()
                            .size() == 2)
                            || template.hasShapeLayouts()) {
                        TemplateLayout layout = null;
                        if (config.useAbsoluteShape) {
                            layout = template.findLayoutForShape(ImageUtils.getImageAbsoluteShape(item.getImageWidth(), item.getImageHeight()));
                        } else {
                            layout = template.findLayoutForShape(ImageUtils.getImageShape(item.getImageWidth(), item.getImageHeight()));
                        }
                        dynamicItem.setLayoutId(layout.getLayoutId());

                        if (null != layout.getOverlay()) {
                            dynamicItem.setOverlayId(layout.getOverlay());
                        }
                        if (isDynamicFragment) {
                            ((DynamicFragment) this).refreshBanner();
                        }
                    } else {
                        // Rotate path: the same shape lookup without the absolute option; each
                        // group slot gets a photo if it lacks one, and takes the current cart item
                        // unless its photo already points at one of the item's cart items.
                        if (config != null && config.isRotateImgLayout) {
                            // if need rotate
                            TemplateLayout layout = template.findLayoutForShape(ImageUtils.getImageShape(item.getImageWidth(), item.getImageHeight()));
                            if (null != layout) {
                                dynamicItem.setLayoutId(layout.getLayoutId());
                                if (null != layout.getOverlay()) {
                                    dynamicItem.setOverlayId(layout.getOverlay());
                                }
                                // append photos for group
                                for (DynamicPhotoSlot slot : layout.getSlots()) {
                                    if (slot.isGroup) {
                                        DynamicPhoto photo = dynamicItem.getPhotoById(slot.name);
                                        if (photo == null) {
                                            photo = new DynamicPhoto();
                                            dynamicItem.setPhoto(photo);
                                        }
                                        boolean isExist = false;
                                        for (MDCart.MDCartItem item1 : dynamicItem.getCartItems()) {
                                            if (TextUtils.equals(photo.cartItemId, item1.getItemId())) {
                                                isExist = true;
                                                break;
                                            }
                                        }
                                        if (!isExist) {
                                            photo.setCartItemId(currentItem.getItemId());
                                            photo.setSlotId(slot.name);
                                        }
                                    }
                                }
                            }
                            if (isDynamicFragment) {
                                ((DynamicFragment) this).refreshBanner();
                            }
                        } else {
                            // Default path: the picked slot's view is updated, then every group
                            // slot, or every slot when the photo is apply-all, takes the current
                            // cart item under the same rule and has its view updated too.
                            TemplateLayout findTemplate = null;
                            findTemplate = dynamicProductManager.findTemplateSlot(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());

                            PCUView.SlotData slotData = new PCUView.SlotData(currentItem.getPreview(), currentItem.getItemId());
                            pcuView.updatePhoto(photoId, pcuView.putData(photoId, slotData), true, (PCUPhotoView.PhotoLoadCallback) holder);
                            for (DynamicPhotoSlot slot : findTemplate.getSlots()) {
                                if (!(slot.isGroup || selectedPhoto.isApplyAll)) {
                                    // if not group and not set apply all
                                    continue;
                                }
                                // append photos for group
                                DynamicPhoto photo = dynamicItem.getPhotoById(slot.name);
                                // always update photo if apply all
                                if (photo == null || selectedPhoto.isApplyAll) {
                                    photo = new DynamicPhoto();
                                    photo.setSlotId(slot.name);
                                    dynamicItem.setPhoto(photo);
                                }
                                boolean isExist = false;
                                for (MDCart.MDCartItem item1 : dynamicItem.getCartItems()) {
                                    if (TextUtils.equals(photo.cartItemId, item1.getItemId())) {
                                        isExist = true;
                                        break;
                                    }
                                }
                                if (!isExist) {
                                    photo.setCartItemId(currentItem.getItemId());
                                    photo.setSlotId(slot.name);
                                    pcuView.updatePhoto(slot.name, pcuView.putData(slot.name, slotData), true, null);
                                }
                            }
                        }
                    }

                    // Apply-all leaves only the current item in the cart list, flags the item and
                    // turns overlay mode on for the "overlay_layout" slot data; otherwise both are
                    // turned off.
                    if (selectedPhoto.isApplyAll) {
                        dynamicItem.getCartItems().clear();
                        dynamicItem.getCartItems().add(currentItem);
                        dynamicItem.setApplyAll(true);
                        pcuView.getData("overlay_layout").overlayMode = true;
                        // reset as orig
                        selectedPhoto.isApplyAll = false;
                        break;
                    }
                    dynamicItem.setApplyAll(false);
                    pcuView.getData("overlay_layout").overlayMode = false;
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a non-cancellable progress dialog with a random message from the loading_messages
     * array, e.g. one of four messages when the array holds four. Errors are logged and no dialog
     * shows.
     */
    protected void showLoadingDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }
            if (loadingMessages == null) {
                Resources resources = AppConfig.getApplication().getResources();
                loadingMessages = resources.getStringArray(MyDealsResources.ArrayRes.loading_messages);
            }
            if (loadingMessages != null && loadingMessages.length > 0) {
                SecureRandom random = new SecureRandom();
                int index;
                index = random.nextInt(loadingMessages.length);
                progressDialog.setMessage(loadingMessages[index]);
            }

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only a showing dialog is dismissed and dropped; one that is not showing is kept for the next
     * show.
     */
    public void dismissLoadingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Loads the holder's cart item into its photo view, unless the view's tag already equals the
     * item id, in which case it is only enabled. On completion currentItem is read from the
     * session again, the bitmap goes to applyUpsellImage, and the low-resolution warning follows
     * isImageTooSmall with the view's mask meta.
     */
    protected void loadSelectedImage(final MagnetFragment.PhotoHolder holder, final boolean needStatistics) {
        MDCart.MDCartItem item = UpsellSession.getInstance().getCartItemById(holder.itemId);
        currentItem = item;
        if (holder.photoView.getTag() != null && holder.photoView.getTag().equals(currentItem.getItemId())) {
            holder.photoView.setEnabled(true);
        } else if (null != currentItem) {
            // The load is sized by imageSize and scaled the way the photo view scales.
            ImageLoadRequest imageLoadRequest = new ImageLoadRequest(imageSize, ViewScaleType.fromImageView(holder.photoView));
            this.imageLoader.loadImage(item.getPreview(), imageLoadRequest, this.displayOptions, new ImageLoadListener() {

                @Override
                public void onLoadingStarted(String imageUrl, View view) {
                    // At start, a view already showing this item is enabled; otherwise it is
                    // hidden behind the progress bar.
                    if (holder.photoView.getTag() != null && holder.photoView.getTag().equals(currentItem.getItemId())) {
                        holder.photoView.setEnabled(true);
                    } else {
                        holder.photoView.setVisibility(View.GONE);
                        if (holder.progressBar != null) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onLoadingFailed(String imageUrl, View view, FailReason failReason) {
                    // A failed load keeps the view hidden and the progress bar showing.
                    holder.photoView.setVisibility(View.GONE);
                    if (holder.progressBar != null) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUrl, View view, Bitmap loadedImage) {
                    if (holder.progressBar != null) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                    holder.photoView.setImageBitmap(loadedImage);
                    holder.photoView.setVisibility(View.VISIBLE);

                    // The first product of the current deal is passed to applyUpsellImage.
                    MyDealsUpsellManager.UpsellProduct product = (MyDealsUpsellManager.UpsellProduct) UpsellSession.getInstance().getCurrentDeal().getProducts().get(0);
                    currentItem = UpsellSession.getInstance().getCartItemById(holder.itemId);
                    MDBaseUpsellFragment.this.applyUpsellImage(product, loadedImage, holder.container, holder.layoutParams, holder.photoView, needStatistics);

                    // PNG previews show in normal mode, all others in frame mode.
                    CustomPhotoView.PhotoViewMode mode = DeviceUtils.isPNG(imageUrl) ? CustomPhotoView.PhotoViewMode.NORMAL_MODE : CustomPhotoView.PhotoViewMode.FRAME_MODE;
                    holder.photoView.setCustomPhotoViewMode(mode);

                    MDPhotoEditHelper.MDImageMeta meta = null;
                    if (holder.photoView.getMaskHelper() != null) {
                        meta = holder.photoView.getMaskHelper().getImageMeta();
                    }

                    boolean tooSmall = isImageTooSmall(UpsellSession.getInstance().getCurrentDeal().getImageSize(), currentItem, meta);
                    // The warning is GONE when the size is enough, so it takes no space.
                    holder.warningView.setVisibility(tooSmall ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Crop-mode counterpart of loadSelectedImage for the session's single cart item, used after
     * showPhotoPickerForImage. On completion it swaps the placeholder for the photo, stretches the
     * view to its parent, calls applyUpsellImage, hides the choose-photo layout and shows or hides
     * the warning group.
     */
    protected void loadCropImage(final ViewGroup container, final ImageTouchView view, final ProgressBar progressBar,
            final ViewGroup.LayoutParams layoutParams, final boolean needStatistics) {
        MDCart.MDCartItem item = UpsellSession.getInstance().getCartItem();
        currentItem = item;
        if (view.getTag() != null && view.getTag().equals(currentItem.getItemId())) {
            view.setEnabled(true);
        } else if (null != currentItem) {
            ImageLoadRequest imageLoadRequest = new ImageLoadRequest(imageSize, ViewScaleType.CROP);
            this.imageLoader.loadImage(item.getPreview(), imageLoadRequest, this.displayOptions, new ImageLoadListener() {

                @Override
                public void onLoadingStarted(String imageUrl, View loadView) {
                    if (view.getTag() != null && view.getTag().equals(currentItem.getItemId())) {
                        view.setEnabled(true);
                    } else {
                        view.setVisibility(View.GONE);
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                }

                @Override
                public void onLoadingFailed(String imageUrl, View loadView, FailReason failReason) {
                    view.setVisibility(View.GONE);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUrl, View loadView, Bitmap loadedImage) {
                    try {
                        // Missing container views are logged and the rest of the completion still
                        // runs.
                        container.findViewById(MyDealsResources.IdRes.photo_container).setVisibility(View.VISIBLE);
                        container.findViewById(MyDealsResources.IdRes.placeholder_image).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    // The image view's parent must be a LinearLayout, since its params and its
                    // parent are both cast to that type.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    view.setImageBitmap(loadedImage);
                    view.setVisibility(View.VISIBLE);
                    view.setLayoutParams(params);

                    MyDealsUpsellManager.UpsellProduct product = (MyDealsUpsellManager.UpsellProduct) UpsellSession.getInstance().getCurrentDeal().getProducts().get(0);
                    MDBaseUpsellFragment.this.applyUpsellImage(product, loadedImage, container, layoutParams, view, needStatistics);

                    CustomPhotoView.PhotoViewMode mode = DeviceUtils.isPNG(imageUrl) ? CustomPhotoView.PhotoViewMode.NORMAL_MODE : CustomPhotoView.PhotoViewMode.FRAME_MODE;
                    view.setCustomPhotoViewMode(mode);

                    LinearLayout llyt = (LinearLayout) view.getParent();
                    llyt.setBackgroundColor(0);
                    llyt.setGravity(Gravity.CENTER_HORIZONTAL);
                    // hide choose photo
                    llyt.findViewById(MyDealsResources.IdRes.choose_photo_layout).setVisibility(View.GONE);

                    MDPhotoEditHelper.MDImageMeta meta = null;
                    if (view.getMaskHelper() != null) {
                        meta = view.getMaskHelper().getImageMeta();
                    }

                    boolean tooSmall = isImageTooSmall(UpsellSession.getInstance().getCurrentDeal().getImageSize(), currentItem, meta);

                    // Warning placement: on a BaseDesignDeluxeFragment the group sits 10 dp inside
                    // the photo frame's left margin and 10 dp above its bottom edge; on a
                    // ToteFragment it takes the photo frame's size and margins.
                    ViewGroup warningGroup = (ViewGroup) container.findViewById(MyDealsResources.IdRes.low_res_warning_layout);
                    if (warningGroup != null) {
                        if (MDBaseUpsellFragment.this instanceof BaseDesignDeluxeFragment) {
                            FrameLayout frameLayout = (FrameLayout) container.findViewById(MyDealsResources.IdRes.editor_frame);
                            LinearLayout linearLayout = (LinearLayout) container.findViewById(MyDealsResources.IdRes.photo_frame_layout);
                            FrameLayout.LayoutParams linearLayoutParams = (FrameLayout.LayoutParams) linearLayout.getLayoutParams();
                            FrameLayout.LayoutParams viewParams = (FrameLayout.LayoutParams) warningGroup.getLayoutParams();
                            viewParams.leftMargin = linearLayoutParams.leftMargin + DeviceUtils.dipToPixels(getContext(), 10);
                            // The bottom margin is half the editor frame's spare height plus 10
                            // dp: a 1000 px frame, an 800 px photo frame and density 2 give 100 +
                            // 20 = 120 px.
                            viewParams.bottomMargin = (frameLayout.getHeight() - linearLayoutParams.height) / 2 + DeviceUtils
                                    .dipToPixels(getContext(), 10);
                            warningGroup.setLayoutParams(viewParams);
                        } else if (MDBaseUpsellFragment.this instanceof ToteFragment) {
                            copyLayoutParams(warningGroup, container);
                        }
                        warningGroup.findViewById(MyDealsResources.IdRes.low_res_warning_icon).setBackground(
                                ContextCompat.getDrawable(getActivity(),
                                        MyDealsResources.DrawableRes.low_res_warning_background));
                        // INVISIBLE rather than GONE keeps the group's space; it is raised above
                        // its siblings either way.
                        warningGroup.setVisibility(tooSmall ? View.VISIBLE : View.INVISIBLE);
                        warningGroup.bringToFront();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * Gives warningView new FrameLayout params with the photo frame's width, height and four
     * margins; other fields of the original params, such as gravity, are not copied.
     */
    protected void copyLayoutParams(ViewGroup warningView, ViewGroup container) {
        LinearLayout linearLayout_ = (LinearLayout) container.findViewById(MyDealsResources.IdRes.photo_frame_layout);
        FrameLayout.LayoutParams orignParams = (FrameLayout.LayoutParams) linearLayout_.getLayoutParams();
        FrameLayout.LayoutParams warningParams = new FrameLayout.LayoutParams(orignParams.width, orignParams.height);
        warningParams.setMargins(orignParams.leftMargin, orignParams.topMargin, orignParams.rightMargin, orignParams.bottomMargin);
        warningView.setLayoutParams(warningParams);
    }

    /**
     * Turns on touch editing. With an edit helper, the view switches to matrix scaling and starts
     * from that helper. A tap clears the selected size of an MDUpsellActivity host and opens the
     * single-choice picker.
     */
    public void setupImageTouchView(final ImageTouchView imageView, MDPhotoEditHelper editHelper,
            final ViewGroup container, final ViewGroup.LayoutParams layoutParams) {
        imageView.setEnabled(true);
        if (editHelper != null) {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setInitialMaskHelper(editHelper);
        }
        imageView.resetTouchState();
        imageView.setTouchEnabled(true);
        imageView.setImageOnClickListener(new ImageTouchView.TouchClickListener() {

            @Override
            public void onClick(View view) {
                SizeF defaultSize = null;
                // The size is cleared only when the host is an MDUpsellActivity; the picker opens
                // for any host.
                if (getActivity() instanceof MDUpsellActivity) {
                    ((MDUpsellActivity) getActivity()).setSelectedSize(defaultSize);
                }
                showPhotoPickerForImage(getActivity(), SelectPhotoConstants.SelectMode.MODE_SINGLECHOICE, container, imageView, layoutParams);
            }
        });
        imageView.setImageChangeListener(new ImageTouchView.ImageChangeListener() {

            @Override
            public void imageChanged(View view) {
                onPhotoChanged(view);

                // Each change checks the print size again with the view's current mask meta, so a
                // larger scale raises the pixels needed.
                boolean tooSmall = isImageTooSmall(UpsellSession.getInstance().getCurrentDeal().getImageSize(), currentItem, ((ImageTouchView) view).getMaskHelper().getImageMeta());
                ViewGroup warningView = (ViewGroup) container.findViewById(MyDealsResources.IdRes.low_res_warning_layout);
                if (null != warningView) {
                    // The icon background is set only on API 16 and up; the group's visibility is
                    // set on every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        warningView.findViewById(MyDealsResources.IdRes.low_res_warning_icon).setBackground(
                                ContextCompat.getDrawable(getActivity(), MyDealsResources.DrawableRes.low_res_warning_background));
                    }
                    warningView.setVisibility(tooSmall ? View.VISIBLE : View.INVISIBLE);
                    warningView.bringToFront();
                }
            }
        });
    }

    /**
     * Decides whether the item has too few pixels for imageSize, a print size such as "8x10" with
     * an optional prefix ending in an underscore. Dropbox sources, local HEIC or HEIF files, an
     * empty size, unknown dimensions and any parse error all count as large enough. The need is
     * each side times getPhotoDpi times the meta's scale.
     */
    protected boolean isImageTooSmall(String imageSize, MDCart.MDCartItem item, MDPhotoEditHelper.MDImageMeta meta) {
        try {
            if (item.getUploadInfo().source == Source.Dropbox || item.getUploadInfo().source == Source.DropboxListAll) {
                return false;
            }
            if (item.getUploadInfo().source == Source.Local && !TextUtils.isEmpty(item.getUri())) {
                String lowerPath = item.getUri().toLowerCase();
                if (lowerPath.endsWith("heic") || lowerPath.endsWith("heif")) {
                    return false;
                }
            }

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    && (TextUtils.isEmpty(imageSize))) {
                return false;
            }

            MDPhotoEditHelper.MDImageMeta imgMeta = null;
            // Meta from the caller wins; otherwise the item's stored meta for this size is used,
            // and with neither the scale is 1 and no rotation is assumed.
            if (meta != null) {
                imgMeta = meta;
            } else {
                imgMeta = item.getImageMeta(imageSize);
            }
            boolean isPortrait = false;
            float scale = 1.0f;
            if (imgMeta != null) {
                // Any rotation of 0.01 or more marks the image as turned; the scale multiplies the
                // need.
                isPortrait = (Math.abs(imgMeta.rotation - 0F) < 0.01f) ? false : true;
                scale = imgMeta.scale;
            }
            int imgW = item.getImageWidth();
            int imgH = item.getImageHeight();
            if (imgW == 0 || imgH == 0) {
                return false;
            }
            if (imgW < 1 || imgH < 1) {
                return false;
            }
            int imgN = Math.min(imgW, imgH);
            int imgM = Math.max(imgW, imgH);

            // Only the part after the first underscore is kept, e.g. "A_8x10" becomes "8x10".
            if (imageSize.contains("_")) {
                imageSize = imageSize.substring(imageSize.indexOf("_") + 1);
            }
            double productW = Double.valueOf(imageSize.substring(0, imageSize.indexOf("x")));
            double productH = Double.valueOf(imageSize.substring(imageSize.indexOf("x") + 1, imageSize.length()));
            // At scale 1 with the default 120, "8x10" needs 960 by 1200 pixels; at scale 1.5 it
            // needs 1440 by 1800.
            int needN = (int) (productW * this.getPhotoDpi() * (scale));
            int needM = (int) (productH * this.getPhotoDpi() * (scale));
            if (((item.getImageWidth() == item.getImageHeight()) && (Math.abs(scale - 1) < 0.01))) {
                // A square photo at scale about 1 has only its side compared, against the width
                // need; e.g. 900x900 for "8x10" counts as too small. With a rotation the shorter
                // side is compared against the height need; otherwise both sides are checked.
                if (imgN < needN) {
                    return true;
                }
            } else if (isPortrait) {
                // Turned images: 1100x1600 against "8x10" is flagged, 1100 being under 1200.
                if (imgN < needM) {
                    return true;
                }
            } else if (imgN < needN || imgM < needM) {
                // Otherwise both sides count: 1000x1300 passes, and 900x1300 is flagged, 900 being
                // under 960.
                return true;
            }
            return false;
        } catch (Exception e) {
            // A size without an x, such as "8by10", fails the substring and ends here as not too
            // small.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Empties and drops the cache; a subclass must assign a new one before using it again.
     */
    public void clearBitmapCache() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
            bitmapCache = null;
        }
    }

    /**
     * Captures the product preview and stores it on the cart, then adds the local photo to the
     * cart. Four AppName values skip everything and two more skip only the local-photo step.
     */
    public void saveCartPreview() {

        if (AppConfig.getAppName() != AppName.JallaTor &&
                AppConfig.getAppName() != AppName.PhotoBooks &&
                AppConfig.getAppName() != AppName.PhotoTitles &&
                AppConfig.getAppName() != AppName.EasyTitle) {
            Bitmap captureBitmap;
            // Dynamic, dynamic-size and PopSocketFragment pages capture designer_preview, all
            // others product_preview, with badges hidden; getView must be non-null, so this needs
            // the fragment's view to exist.
            if (this instanceof DynamicFragment || this instanceof DynamicSizeFragment || this instanceof PopSocketFragment) {
                captureBitmap = captureViewBitmap(getView().findViewById(MyDealsResources.IdRes.designer_preview), null);
            } else {
                captureBitmap = captureViewBitmap(getView().findViewById(MyDealsResources.IdRes.product_preview), null);
            }

            MDCart.getInstance().setPreviewBitmap(captureBitmap);

            if (AppConfig.getAppName() != AppName.InkCards && AppConfig.getAppName() != AppName.FPCards) {
                UpsellSession.getInstance().addLocalPhotoToCart();
            }
        }
    }

    /**
     * Copies the face centre, face list and main face onto the cart item found by the item's id; a
     * null result or item changes nothing.
     */
    private void applyFaceData(WDFaceResult result, Photo photo, MDCart.MDCartItem item) {
        if (result == null || item == null) {
            return;
        }

        String photoId = item.getItemId();
        PointF facesCenter = result.getFacesCenter();
        List<WDFace> faces = result.getFaces();
        WDFace mainFace = result.getMainFace();

        MDCart.MDCartItem cartItem = MDCart.getInstance().findItemById(photoId);
        if (null != cartItem) {
            cartItem.setFaceX(facesCenter.x);
            cartItem.setFaceY(facesCenter.y);
            cartItem.setFaces(faces);
            cartItem.setFace(mainFace);
        }

    }

    /**
     * Adds the session's tracking source and order id when set, plus product name and SKU when
     * productInfo exists, then sends a slazzer_call event with name and the JSON text. eventExtras
     * must be non-null, and it is changed in place.
     */
    public void trackSlazzerCall(String name, JSONObject eventExtras) {
        try {
            if (!TextUtils.isEmpty(UpsellSession.getInstance().getTrackingSource())) {
                eventExtras.put("source", UpsellSession.getInstance().getTrackingSource());
            }
            if (!TextUtils.isEmpty(UpsellSession.getInstance().getOrderId())) {
                eventExtras.put("orig_order", UpsellSession.getInstance().getOrderId());
            }
            if (productInfo != null) {
                if (UpsellSession.getInstance().getCurrentDeal().getProductType() == ProductType.PHOTOBUNDLE) {
                    // PHOTOBUNDLE deals report a fixed product name instead of the one from
                    // productInfo.
                    eventExtras.put("product_name", "school_photos");
                } else {
                    eventExtras.put("product_name", productInfo.getProductName());
                }

                eventExtras.put("sku_code", productInfo.getSkuCode());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsManager.getInstance().trackEvent("slazzer_call", name, eventExtras.toString(), null);
    }

    /**
     * Tracks a failed background removal, naming the request by its key.
     */
    public void trackSlazzerFailed(String name, String slazzerKey) {
        // A failed put is logged and the event is still sent, without the key.
        JSONObject eventExtras = new JSONObject();
        try {
            eventExtras.put("slazzer_key", slazzerKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackSlazzerCall(name, eventExtras);
    }

    //===================================== Lifecycle Function ====================================

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        callbacks = (UpsellSession.UpsellListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the deal type and order id from the session, then derives the margins, display
        // options and request size from the display. A failure reading the session is logged and
        // leaves productType null.
        super.onCreate(savedInstanceState);

        try {
            productType = UpsellSession.getInstance().getCurrentDeal().getProductType();
            sessionKey = UpsellSession.getInstance().getCurrentOrderId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle args = this.getArguments();
        if (args != null) {
            // The flag defaults to false when the arguments lack it or there are none.
            fromMyDeals = args.getBoolean("INTENT_PARAM_FROM_MYDEALS", false);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // frameMargin follows the session's last product type, not the deal type read above.
        if (UpsellSession.getInstance().getLastProductType() != null) {
            switch (UpsellSession.getInstance().getLastProductType()) {
                case TSHIRT:
                case WALLFRAME:
                case POSTER:
                    frameMargin = DeviceUtils.dipToPixels(getContext(),
                            DeviceUtils.checkDeviceType(AppConfig.getApplication()) == DeviceUtils.DeviceType.PHONE_1x2 ? 10 : 0);
                    break;
                case FRAME:
                    frameMargin = (int) (32 * metrics.density);
                    break;
                default:
                    frameMargin = (int) (0 * metrics.density);
                    break;
            }
        }
        dpScale = (int) (1 * metrics.density);

        // Images decode as RGB_565, two bytes per pixel with no alpha, subsampled by powers of
        // two, cached in memory and on disk, with EXIF data considered.
        DisplayOptions.Builder optionsBuilder = new DisplayOptions.Builder()
                .setLoadingImage(MyDealsResources.DrawableRes.image_loading)
                .setErrorImage(MyDealsResources.DrawableRes.image_load_failed)
                .setResetBeforeLoading(true)
                .setCacheInMemory(true)
                .setCacheOnDisk(true)
                .setConsiderExif(true)
                .setBitmapConfig(Bitmap.Config.RGB_565)
                .setDisplayer(new ImageDisplayer());
        optionsBuilder.setScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        displayOptions = optionsBuilder.build();

        DisplayMetrics metricsReq = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metricsReq);
        // The request size is a square of the screen width: a 1080 px wide screen gives 1080x1080.
        int minSize = metricsReq.widthPixels;
        imageSize = new ImageSize(minSize, minSize);

        getCartItems();
    }

    @Override
    protected void releaseResources() {
        // Drops the adapter reference and the bitmap cache.
        pagerAdapter = null;
        clearBitmapCache();
    }

    protected boolean isProductLoaded() {
        // With no current deal the activity is finished, the main launcher is started and false is
        // returned; launch errors are logged.
        boolean loaded = (null != UpsellSession.getInstance().getCurrentDeal());

        if (!loaded) {
            if (getActivity() != null) {
                try {
                    getActivity().finish();
                    DeviceUtils.launchMainLauncherActivity(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return loaded;
    }

    protected boolean isCurrentProductMatching() {
        // Each listed fragment class must match its deal type, e.g. a TileFragment needs TILE,
        // while CanvasFragment and BaseDesignDeluxeFragment both need CANVAS_SHIP. Classes not
        // listed always match, and a missing deal or type never does.
        if (UpsellSession.getInstance().getCurrentDeal() != null && UpsellSession.getInstance().getCurrentDeal().getProductType() != null) {
            // safeguard to avoid NUll crash.
            if (this instanceof TShirtFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.TSHIRT) {
                return false;
            } else if (this instanceof ToteFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.TOTE) {
                return false;
            } else if (this instanceof WallFrameFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.WALLFRAME) {
                return false;
            } else if (this instanceof PosterFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.POSTER) {
                return false;
            } else if (this instanceof GiftBoxFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.GIFTBOX) {
                return false;
            } else if ((this instanceof CanvasFragment || this instanceof BaseDesignDeluxeFragment) &&
                    UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.CANVAS_SHIP) {
                return false;
            } else if (this instanceof EaselFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.EASEL) {
                return false;
            } else if (this instanceof PhotoFrameFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.FRAME) {
                return false;
            } else if (this instanceof PlateFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.PLATE) {
                return false;
            } else if (this instanceof OrnamentFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.ORNAMENT) {
                return false;
            } else if (this instanceof GroceryFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.GROCERY) {
                return false;
            } else if (this instanceof PuzzleFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.PUZZLE) {
                return false;
            } else if (this instanceof MagnetFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.MAGNET) {
                return false;
            } else if (this instanceof TileFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.TILE) {
                return false;
            } else if (this instanceof BaseDesignBlanketFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.BLANKET) {
                return false;
            } else if (this instanceof WoodenHeartFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.WOODENHEART) {
                return false;
            } else if (this instanceof PopSocketFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.POPSOCKET) {
                return false;
            } else if (this instanceof PhotoBundleFragment && UpsellSession.getInstance().getCurrentDeal().getProductType() != ProductType.PHOTOBUNDLE) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static void initBannerTopMargin(MyDealsUpsellManager.UpsellItem item, final ImageView bannerView) {
        // Only the top margin changes, and only when the banner has margin params.
        if (item.hasBannerTopMargin()) {
            ViewGroup.LayoutParams params = bannerView.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
                marginLayoutParams.setMargins(marginLayoutParams.leftMargin, item.getBannerTopMargin(), marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
                bannerView.setLayoutParams(params);
            }
        }
    }

    /**
     * Posted so the hit rectangle is read after layout; delegate's hit rect and delegateView build
     * an ExtendedTouchDelegate that is set on delegate. Nothing happens if either view is null.
     */
    protected void setTouchDelegateFor(final View delegate, final View delegateView) {
        if (delegateView != null && delegate != null) {
            delegate.post(new Runnable() {
                @Override
                public void run() {
                    Rect delegateArea = new Rect();
                    delegate.getHitRect(delegateArea);
                    delegate.setTouchDelegate(new ExtendedTouchDelegate(delegateArea, delegateView));
                }
            });
        }
    }
}
