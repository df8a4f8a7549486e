/*
 * Builds a layered Android preview page from a map of SlotData keyed by slot id and by fixed keys
 * such as "overlay", "sample", "overlay_layout", "mask_layer", "background" and "foreground".
 * setup lays distorted slot layers inside a content layer and calls loadOverlay, whose callback
 * fills those layers with PNG, photo and caption views in z-order. setupSimple instead builds
 * fixed background, photo, foreground, text and mask layers and calls loadLayers. In both paths
 * the loading view is at the bottom, the content layer in the middle and the overlay image on top,
 * and the ViewListener hears load start, completion and failure, slot and text clicks, and photo
 * edits. setItem has to run first for captions, caption colors and the template z-order, because
 * those read item, template and templateInfo.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.fplib.tools.ViewSnapshotUtil;
import com.zalrolix.imageloader.DisplayOptions;
import com.zalrolix.imageloader.FailReason;
import com.zalrolix.imageloader.ImageDisplayer;
import com.zalrolix.imageloader.ImageLoadListener;
import com.zalrolix.imageloader.ImageLoadRequest;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.core.ViewScaleType;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateBackdrop;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateLayout;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption2;
import com.zalrolix.slazzer.SlazzerHelper;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.TextTouchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PCUView extends FrameLayout {
    private static final String TAG = "PCUView";
    /**
     * Receives each color that refreshCaptionColors assigns; stays null until
     * setRefreshCaptionColorCallBack is called.
     */
    private CaptionColorListener captionColorListener;

    /**
     * Called once per non-null caption view on each refresh, so a page with three captions
     * produces three calls per refresh, in caption order.
     */
    public interface CaptionColorListener{
        void onCaptionColorChanged(int color);
    }

    /**
     * onLoadStart comes before the first image load. onLoadComplete comes at a different point in
     * each path (see onOverlayLoaded and onLayersLoaded). onSlotClick and onPhotoEdited are only
     * wired for photo slots that are ungrouped or are group masters.
     */
    public interface ViewListener {
        void onLoadStart(PCUView view);
        void onLoadComplete(PCUView view);
        void onLoadFailed(PCUView view);
        void onPhotoEdited(PCUView view,String slotId, MDPhotoEditHelper editHelper);
        void onSlotClick(PCUView view, String slotId);
        void onTextClick(PCUView view, String slotId);
    }

    /**
     * The code here reads only isLocked, which shows the content without waiting for the mask
     * image, and isEditable, which gates caption editing; the whole object is also handed to every
     * PCUPhotoView.setup.
     */
    public static class ViewFlags {
        boolean isBlank;
        boolean isLocked;
        boolean isMasked;
        boolean isEditable;
        public boolean isAnimated = false;

        public ViewFlags(boolean isBlank, boolean isLock, boolean isMasked, boolean isEditable) {
            this.isBlank = isBlank;
            isLocked = isLock;
            this.isMasked = isMasked;
            this.isEditable = isEditable;
        }

        public ViewFlags(){
            this(false, false, false, false);
        }
    }

    /**
     * Mutable geometry and content for one slot, shared by reference: setup keeps the caller's
     * map, so the caller and this view edit the same objects. Photo, PNG and text coordinates are
     * relative to the "sample" box, and width, height, left and top become layout params in
     * pixels.
     */
    public static class SlotData {
        public String imagePath;
        public String imageKey;
        public MDPhotoEditHelper.MDImageMeta imageMeta;
        /**
         * Decode size handed to ImageLoader for overlay, PNG and setImageUri loads; the (int)
         * casts truncate, so a size of 0.9 by 0.9 requests 0 by 0.
         */
        public PointF size = new PointF();
        public int dpi = 120;
        public int width, height;
        public int left, top;
        /**
         * Eight floats passed to DistortFrameLayout.setDistortion together with a page-sized rect
         * when no per-rect corner map is used.
         */
        public float[] cornerPoints = new float[8];
        /**
         * Per-rect corner arrays read from the "overlay_layout" entry. In setup each key becomes
         * one slot layer, so these keys must equal the keys of slotMap, or getSlotLayer cannot
         * find the layer a slot was assigned to.
         */
        public LinkedHashMap<RectF, float[]> cornerMap = new LinkedHashMap<RectF, float[]>();
        /**
         * Maps a rect, relative to the sample box, to the slot ids drawn inside it. An empty or
         * null map makes setup put every z-order id into one sample-sized layer.
         */
        public LinkedHashMap<RectF, ArrayList<String>> slotMap = new LinkedHashMap<RectF, ArrayList<String>>();
        @Deprecated
        public RectF bounds = new RectF();
        public String tagSuffix;
        // Set by the dynamic page builder for each photo slot (and the overlay layout).
        public MDPhotoEditHelper.MDImageMeta editInfo;
        public boolean snapshotVisible;
        public String slotName;
        public int iconSize, warningSize;
        public String warningText;
        public int warningTextColor;
        public int backgroundColor;
        public int backgroundResId;
        public boolean usePageBackground;
        public String layoutStyle;
        public int addImageIconSize = -1;
        /**
         * Starts empty, which mapData treats as unset, so merging a default SlotData never clears
         * an existing text value.
         */
        public String textValue = "";
        public String extraKey;
        public float rotation;
        public String label;
        public boolean visible = true;
        public int imageResId;
        public boolean transparentBackground = false;
        /**
         * A non-empty groupId equal to another photo slot's id makes this slot a follower of that
         * slot: edits and updatePhoto copies flow from the named slot to every follower whose
         * groupMaster is false.
         */
        public String groupId;
        public String note;
        public boolean snapshotEnabled;
        /**
         * Stays false until a cut-out has been applied. While it is false, a loaded photo in the
         * setup path that has snapshotEnabled and an image path is sent through SlazzerHelper each
         * time its load completes.
         */
        public boolean slazzerDone = false;
        /**
         * Read only from the "overlay_layout" entry: when true, an edit to any photo slot in the
         * setup path pushes the edited image meta to every photo slot, the edited one included.
         */
        public boolean overlayMode;
        public boolean groupMaster;    // indicate the slot is the master in group
        public int addImageTextColor = Integer.MIN_VALUE;
        public int addImageIconRes = Integer.MIN_VALUE;
        public int warningIconSize = -1;
        public int gravity = Gravity.CENTER;
        public int offsetX = 0;
        public int offsetY = 0;
        public int customBackgroundColor = Integer.MIN_VALUE;
        public int decodeWidth = 0;
        public int decodeHeight = 0;

        public SlotData() {
        }

        public SlotData(String path, String key) {
            imagePath = path;
            imageKey = key;
        }

        public SlotData(String path, String key, PointF size) {
            imagePath = path;
            imageKey = key;
            this.size = size;
        }

        /**
         * Merges only the fields of data that look set into slotData, in place. Empty strings, 0,
         * -1 for addImageIconSize, null and empty bounds count as unset, so this can never reset a field
         * to zero or empty. For example, data.left = 0 keeps the old left. visible, transparentBackground, dpi,
         * snapshotEnabled, slazzerDone, overlayMode, groupMaster and the layout hints are never
         * merged.
         */
        public static SlotData mapData(SlotData slotData, SlotData data) {
            if (!TextUtils.isEmpty(data.imagePath) && !TextUtils.equals(slotData.imagePath, data.imagePath))
                slotData.imagePath = data.imagePath;
            if (data.imageResId != 0 && slotData.imageResId != data.imageResId)
                slotData.imageResId = data.imageResId;
            if (!TextUtils.isEmpty(data.extraKey) && !TextUtils.equals(slotData.extraKey, data.extraKey))
                slotData.extraKey = data.extraKey;
            // A changed imageKey also takes data's imageMeta, even a null one. The next check adds
            // only a non-null meta, so a new key that comes with a null meta leaves slotData with
            // no meta.
            if (!TextUtils.isEmpty(data.imageKey) && !TextUtils.equals(slotData.imageKey, data.imageKey)) {
                slotData.imageKey = data.imageKey;
                slotData.imageMeta = data.imageMeta;
            }
            if (data.imageMeta != null && slotData.imageMeta != data.imageMeta)
                slotData.imageMeta = data.imageMeta;
            // The size is replaced only when both axes are positive and differ from the current x
            // and y. The PointF object is then shared with data, not copied.
            if (data.size != null && !data.size.equals(slotData.size.x, slotData.size.y) && data.size.x > 0 && data.size.y > 0) {
                slotData.size = data.size;
            }
            if (data.width != 0 && slotData.width != data.width) {
                slotData.width = data.width;
            }
            if (data.height != 0 && slotData.height != data.height) {
                slotData.height = data.height;
            }
            if (data.left != 0 && slotData.left != data.left) {
                slotData.left = data.left;
            }
            if (data.top != 0 && slotData.top != data.top) {
                slotData.top = data.top;
            }
            // A default SlotData gets a fresh eight-float array, so cornerPoints is replaced
            // whenever the two arrays are distinct objects, even if data's array was never filled.
            // Arrays and bounds are taken by reference.
            if (data.cornerPoints != null && slotData.cornerPoints != data.cornerPoints)
                slotData.cornerPoints = data.cornerPoints;
            if (!data.bounds.isEmpty() && slotData.bounds != data.bounds)
                slotData.bounds = data.bounds;
            if (!TextUtils.isEmpty(data.tagSuffix) && !TextUtils.equals(slotData.tagSuffix, data.tagSuffix))
                slotData.tagSuffix = data.tagSuffix;
            if (data.addImageIconSize != -1 && slotData.addImageIconSize != data.addImageIconSize)
                slotData.addImageIconSize = data.addImageIconSize;
            if (!TextUtils.isEmpty(data.textValue) && !TextUtils.equals(slotData.textValue, data.textValue))
                slotData.textValue = data.textValue;
            if (data.addImageIconSize != -1 && slotData.addImageIconSize != data.addImageIconSize)
                slotData.addImageIconSize = data.addImageIconSize;
            if (data.rotation != 0 && slotData.rotation != data.rotation)
                slotData.rotation = data.rotation;
            if (!TextUtils.isEmpty(data.label) && !TextUtils.equals(slotData.label, data.label))
                slotData.label = data.label;
            if (!TextUtils.isEmpty(data.groupId) && !TextUtils.equals(slotData.groupId, data.groupId))
                slotData.groupId = data.groupId;
            if (!TextUtils.isEmpty(data.note) && !TextUtils.equals(slotData.note, data.note))
                slotData.note = data.note;
            return slotData;
        }
    }

    protected FrameLayout contentLayer;
    @Deprecated
    protected DistortFrameLayout maskLayer;
    @Deprecated
    protected DistortFrameLayout backgroundLayer;
    @Deprecated
    protected DistortFrameLayout photoLayer;
    @Deprecated
    protected DistortFrameLayout foregroundLayer;
    @Deprecated
    protected DistortFrameLayout textLayer;
    @Deprecated
    protected DistortFrameLayout sampleLayer;
    protected ImageView maskImageView;
    @Deprecated
    protected ImageView backgroundView;
    @Deprecated
    protected ImageView foregroundView;
    protected FrameLayout loadingView;
    protected ImageView overlayImage;

    /**
     * The three option sets differ only in scale type (EXACTLY or NONE) and EXIF handling. Each
     * caches in memory and on disk and resets the target view before loading; the mask loads in
     * both paths use exactOptions.
     */
    protected final DisplayOptions exactOptions = new DisplayOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExif(true).resetViewBeforeLoading(true).
            scaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new ImageDisplayer()).build();
    protected final DisplayOptions noneOptions = new DisplayOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExif(true).resetViewBeforeLoading(true).
            scaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new ImageDisplayer()).build();
    protected final DisplayOptions noExifOptions = new DisplayOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExif(false).resetViewBeforeLoading(true).
            scaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new ImageDisplayer()).build();

    // Data
    protected Context context;
    /**
     * May be null; every callback site checks it first.
     */
    protected ViewListener listener;
    /**
     * Starts false, so dispatchTouchEvent drops every touch until setTouchEnabled(true) is called.
     */
    protected boolean touchEnabled = false;
    protected boolean editable = false;

    /**
     * Slot layers of the setup path, keyed by rect. RectF compares by value, so a rect from
     * slotRectIds with the same edges finds its layer in getSlotLayer.
     */
    protected HashMap<RectF, DistortFrameLayout> slotLayers = new HashMap<RectF, DistortFrameLayout>();
    /**
     * View caches keyed by slot id. setup and setupSimple reset each listed id to null so the next
     * load builds fresh views, and later passes reuse the cached views. captionViews is a
     * LinkedHashMap so refreshCaptionColors walks captions in text-slot order.
     */
    protected HashMap<String, ImageTouchView> pngViews = new HashMap<String, ImageTouchView>();
    protected HashMap<String, PCUPhotoView> photoViews = new HashMap<String, PCUPhotoView>();
    protected LinkedHashMap<String, PCUTextView> captionViews = new LinkedHashMap<String, PCUTextView>();
    /**
     * Drawing order for the setup path: ids are added to their layer in list order, so a later id
     * draws above an earlier one in the same layer.
     */
    protected ArrayList<String> zorders = new ArrayList<String>();
    protected ArrayList<String> pngSlotIds = new ArrayList<String>();
    protected ArrayList<String> photoSlotIds = new ArrayList<String>();
    protected ArrayList<String> textSlotIds = new ArrayList<String>();
    /**
     * Assignment of slot ids to rects, read by getSlotRect. In the single-layer case it holds one
     * sample-sized rect that lists a copy of every z-order id.
     */
    protected HashMap<RectF, ArrayList<String>> slotRectIds = new HashMap<RectF, ArrayList<String>>();
    protected Map<String, SlotData> slotData = new HashMap<>();
    protected ViewFlags flags = new ViewFlags();
    //resource in which item data in
    private DynamicItem item;
    //resource in which template data in
    private DynamicTemplate template;
    private TemplateLayout templateInfo;

    private boolean interceptTouch = false;
    /**
     * Fetched lazily the first time a caption asks to vibrate.
     */
    private Vibrator vibrator;

    private PCUTouchHelper touchHelper = new PCUTouchHelper();

    /**
     * The constructors only build the FrameLayout; nothing appears until setup or setupSimple
     * runs.
     */
    public PCUView(Context context) {
        super(context);
    }

    public PCUView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PCUView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Keeps the arguments by reference and rebuilds the view tree for the layered path. It needs
     * "sample" and "overlay" entries. "overlay_layout" is optional, and when present it sets the
     * content layer's box and builds the slot layers. The slot layers go into the content layer
     * first and the mask image view last, so the mask draws above every slot. The method ends with
     * loadOverlay, and the slot views are created only in that load's callback.
     */
    public void setup(Context context, HashMap<String, SlotData> mapData, ArrayList<String> zOrders, ArrayList<String> pngSlots,
            ArrayList<String> photoSlots, ArrayList<String> textSlots, ViewFlags flags, ViewListener listener) {
        this.context = context;
        this.slotData = mapData;
        this.zorders = zOrders;
        this.pngSlotIds = pngSlots;
        this.photoSlotIds = photoSlots;
        this.textSlotIds = textSlots;
        this.listener = listener;
        this.flags = flags;
        // For UTD templates the z-order comes from the templateInfo extras instead of zOrders;
        // this branch needs setItem to have run first.
        if (templateInfo != null && template.getVersion() == DynamicTemplateManager.TemplateKind.UTDTemplate) {
            this.zorders = templateInfo.getExtras();
        }

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        overlayImage = new ImageView(this.context);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        loadingView = (FrameLayout) LayoutInflater.from(this.context).inflate(MyDealsResources.LayoutRes.loading_layout, null);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        loadingParams.gravity = Gravity.CENTER;

        contentLayer = new FrameLayout(this.context);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        SlotData slotData = getData("overlay_layout");
        if (slotData != null) {
            contentParams.topMargin = slotData.top;
            contentParams.leftMargin = slotData.left;
            contentParams.width = slotData.width;
            contentParams.height = slotData.height;

            // Rect maps and the sample layer are rebuilt on every call, so rects from an earlier
            // layout do not linger.
            slotLayers.clear();
            slotRectIds.clear();
            sampleLayer = null;
            // Without a slot map, one sample-sized layer holds every slot, and each z-order id is
            // mapped to the rect (0, 0, sample width, sample height).
            if (slotData.slotMap == null || slotData.slotMap.isEmpty()) {
                sampleLayer = new DistortFrameLayout(this.context);
                SlotData sampleData = getData("sample");
                FrameLayout.LayoutParams sampleParams = new FrameLayout.LayoutParams(sampleData.width, sampleData.height);
                sampleParams.leftMargin = sampleData.left;
                sampleParams.topMargin = sampleData.top;
                sampleLayer.setBackgroundResource(MyDealsResources.ColorRes.layer_background);
                // A non-empty cornerMap distorts the single layer as a whole; otherwise the eight
                // cornerPoints are mapped over the sample-sized rect.
                if (slotData.cornerMap != null && slotData.cornerMap.size() > 0) {
                    sampleLayer.setDistortion(slotData.cornerMap);
                } else {
                    sampleLayer.setDistortion(slotData.cornerPoints, new RectF(0, 0, sampleData.width, sampleData.height));
                }
                contentLayer.addView(sampleLayer, sampleParams);
                slotLayers.put(new RectF(0, 0, sampleData.width, sampleData.height), sampleLayer);
                slotRectIds.put(new RectF(0, 0, sampleData.width, sampleData.height), new ArrayList<String>(zorders));
            } else {
                // Multi-layer case: one layer per cornerMap key, each distorted by its own corner
                // array over its own size.
                slotRectIds.putAll(slotData.slotMap);
                for (HashMap.Entry<RectF, float[]> entry : slotData.cornerMap.entrySet()) {
                    SlotData sampleData = getData("sample");
                    DistortFrameLayout layer = new DistortFrameLayout(this.context);
                    FrameLayout.LayoutParams slotParams = new FrameLayout.LayoutParams((int) entry.getKey().width(), (int) entry.getKey().height());
                    // Each layer sits at the sample origin plus its rect origin. A sample left of
                    // 40 and a rect left of 100 give a left margin of 140; children are then
                    // shifted back by 100 in applyLayoutParamsOffset.
                    slotParams.leftMargin = Math.round(sampleData.left + entry.getKey().left);
                    slotParams.topMargin = Math.round(sampleData.top + entry.getKey().top);

                    layer.setBackgroundResource(MyDealsResources.ColorRes.layer_background);
                    layer.setDistortion(entry.getValue(), new RectF(0, 0, slotParams.width, slotParams.height));
                    contentLayer.addView(layer, slotParams);
                    // Keyed by a copy of the rect, so later changes to the cornerMap key do not
                    // move this entry.
                    slotLayers.put(new RectF(entry.getKey()), layer);
                }
            }
        }

        // The "sample" image is shown in this view, which is placed over the sample box and added
        // after the slot layers so it draws on top of them.
        maskImageView = new ImageView(this.context);
        SlotData maskData = getData("sample");
        FrameLayout.LayoutParams maskParams = new FrameLayout.LayoutParams(maskData.width, maskData.height);
        maskParams.leftMargin = maskData.left;
        maskParams.topMargin = maskData.top;
        contentLayer.addView(maskImageView, maskParams);

        // Drops any children from an earlier call, then stacks loading view, content and overlay;
        // the overlay image, added last, draws above everything.
        removeAllViews();
        addView(loadingView, loadingParams);
        addView(contentLayer, contentParams);
        addView(overlayImage, overlayParams);
        // Each listed id is seeded with null so that onOverlayLoaded creates a new view for it
        // instead of reusing a view from an earlier setup.
        pngViews.clear();
        for (String slot : this.pngSlotIds) {
            pngViews.put(slot, null);
        }
        photoViews.clear();
        for (String slot : this.photoSlotIds) {
            photoViews.put(slot, null);
        }
        captionViews.clear();
        for (String slot : this.textSlotIds) {
            captionViews.put(slot, null);
        }
        loadOverlay();
    }

    /**
     * Builds the fixed-layer path. Each layer is distorted by the "overlay_layout" cornerPoints
     * over the "mask_layer" size, so both entries are required here. zorders and pngSlotIds keep
     * their earlier values. The method ends with loadLayers.
     */
    public void setupSimple(Context context, HashMap<String, SlotData> mapData, ArrayList<String> photoSlots, ArrayList<String> textSlots,
            ViewFlags flags, ViewListener listener) {
        this.context = context;
        this.slotData = mapData;
        this.photoSlotIds = photoSlots;
        this.textSlotIds = textSlots;
        this.listener = listener;
        this.flags = flags;

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        overlayImage = new ImageView(this.context);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        loadingView = (FrameLayout) LayoutInflater.from(this.context).inflate(MyDealsResources.LayoutRes.loading_layout, null);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        loadingParams.gravity = Gravity.CENTER;

        contentLayer = new FrameLayout(this.context);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        SlotData slotData = getData("overlay_layout");
        if (slotData != null) {
            contentParams.topMargin = slotData.top;
            contentParams.leftMargin = slotData.left;
            contentParams.width = slotData.width;
            contentParams.height = slotData.height;
        }
       /* background/photo/foreground/text */

        // mask
        maskLayer = new DistortFrameLayout(this.context);
        FrameLayout.LayoutParams maskLayerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        maskLayer.setBackgroundResource(MyDealsResources.ColorRes.layer_background);
        maskLayer.setDistortion(getData("overlay_layout").cornerPoints, new RectF(0, 0, getData("mask_layer").width,getData("mask_layer").height));
        maskImageView = new ImageView(this.context);
        FrameLayout.LayoutParams maskImageViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        maskLayer.addView(maskImageView,maskImageViewParams);

        // background
        backgroundLayer = new DistortFrameLayout(this.context);
        FrameLayout.LayoutParams backgroundLayerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundLayer.setBackgroundResource(MyDealsResources.ColorRes.layer_background);
        backgroundLayer.setDistortion(getData("overlay_layout").cornerPoints, new RectF(0, 0, getData("mask_layer").width,getData("mask_layer").height));
        backgroundView = new ImageView(this.context);
        FrameLayout.LayoutParams backgroundViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundLayer.addView(backgroundView,backgroundViewParams);

        // foreground
        foregroundLayer = new DistortFrameLayout(this.context);
        FrameLayout.LayoutParams foregroundLayerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        foregroundLayer.setBackgroundResource(MyDealsResources.ColorRes.layer_background);
        foregroundLayer.setDistortion(getData("overlay_layout").cornerPoints, new RectF(0, 0, getData("mask_layer").width,getData("mask_layer").height));
        foregroundView = new ImageView(this.context);
        FrameLayout.LayoutParams foregroundViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        foregroundLayer.addView(foregroundView,foregroundViewParams);

        // photo
        photoLayer = new DistortFrameLayout(this.context);
        FrameLayout.LayoutParams photoLayerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        photoLayer.setBackgroundResource(MyDealsResources.ColorRes.layer_background);
        photoLayer.setDistortion(getData("overlay_layout").cornerPoints, new RectF(0, 0, getData("mask_layer").width,getData("mask_layer").height));

        // text

        textLayer = new DistortFrameLayout(this.context);
        FrameLayout.LayoutParams textLayerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        textLayer.setBackgroundResource(MyDealsResources.ColorRes.layer_background);
        textLayer.setDistortion(getData("overlay_layout").cornerPoints, new RectF(0, 0, getData("mask_layer").width,getData("mask_layer").height));

       // The order of addView sets drawing order: background first, then photos, foreground and
       // text, with the mask layer added last and drawn on top.
       contentLayer.addView(backgroundLayer, backgroundLayerParams);
       contentLayer.addView(photoLayer, photoLayerParams);
       contentLayer.addView(foregroundLayer, foregroundLayerParams);
       contentLayer.addView(textLayer, textLayerParams);
       contentLayer.addView(maskLayer, maskLayerParams);


        removeAllViews();
        addView(loadingView, loadingParams);
        addView(contentLayer, contentParams);
        addView(overlayImage, overlayParams);


        // Ids are seeded with null so that onLayersLoaded creates fresh photo views for them.
        photoViews.clear();
        for (String slot : this.photoSlotIds) {
            photoViews.put(slot, null);
        }
        captionViews.clear();
        for (String slot : this.textSlotIds) {
            captionViews.put(slot, null);
        }
        loadLayers();
    }

    /**
     * Returns null for an unknown key; several callers dereference the result without checking.
     */
    public SlotData getData(String key) {
        return slotData.get(key);
    }

    /**
     * The tag set first is then replaced by applyLayoutParams with imagePath plus tagSuffix; Java
     * string concatenation turns a null tagSuffix into the text "null".
     */
    protected void applyImage(ImageView imageView, SlotData data, Bitmap bitmap) {
        imageView.setTag(data.imagePath);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        applyLayoutParams(imageView, data);
    }

    /**
     * Puts the bitmap in imageView but sizes and tags contentView, the layer that holds it. The
     * layer takes the slot's box and the image fits inside it with FIT_CENTER.
     */
    protected void applyImageView(View contentView, ImageView imageView, SlotData data, Bitmap bitmap) {
        imageView.setTag(data.imagePath);
        imageView.setImageBitmap(bitmap);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        applyLayoutParams(contentView, data);
    }

    /**
     * Reuses the view's existing params, which must be FrameLayout.LayoutParams or the cast
     * throws, and overwrites only size and margins, so any gravity already set is kept.
     */
    protected void applyLayoutParams(View view, SlotData data) {
        view.setTag(data.imagePath + data.tagSuffix);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(data.width, data.height);
        }
        params.width = data.width;
        params.height = data.height;
        params.leftMargin = data.left;
        params.topMargin = data.top;
        view.setLayoutParams(params);
    }

    /**
     * Turns page coordinates into coordinates inside a slot layer. With data.left 300 and a layer
     * rect starting at 200, the margin becomes 100; Math.round handles the float rect edges.
     */
    protected void applyLayoutParamsOffset(View view, SlotData data, RectF offset) {
        view.setTag(data.imagePath + data.tagSuffix);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(data.width, data.height);
        }
        params.width = data.width;
        params.height = data.height;
        params.leftMargin = Math.round(data.left - offset.left);
        params.topMargin = Math.round(data.top - offset.top);
        view.setLayoutParams(params);
    }

    /**
     * Shows the loading view and hides the content before the overlay load starts. The rest of the
     * setup path runs in onOverlayLoaded when that load reports back. An "overlay" entry is
     * required.
     */
    protected void loadOverlay() {
        if (listener != null)
            listener.onLoadStart(this);
        setLoadingVisible(true);
        final SlotData overlayData = getData("overlay");
        contentLayer.setVisibility(View.INVISIBLE);
        ImageLoader.getInstance().loadImage(overlayData.imagePath, new ImageSize((int)  overlayData.size.x, (int)  overlayData.size.y), (uri, view, loadedBitmap) -> onOverlayLoaded(
                overlayData, uri, view, loadedBitmap));
    }

    /**
     * Applies the overlay bitmap, decides whether the content may show yet, then rebuilds every
     * slot layer in z-order. The content shows at once when hasPhotoContent is true or the page is
     * locked. Otherwise it waits for the "sample" image, which is loaded into maskImageView, and
     * shows the content when that load completes or fails.
     */
    private void onOverlayLoaded(SlotData overlayData, String imageUri, View view, Bitmap loadedBitmap) {
        applyImage(overlayImage, overlayData, loadedBitmap);

        SlotData sampleData = getData("sample");
        if (hasPhotoContent() || flags.isLocked) {
            setLoadingVisible(false);
            contentLayer.setVisibility(View.VISIBLE);
        } else {
            // Needs to load mask image first
            // contents shouldn't be shown before mask load finished
            contentLayer.setVisibility(View.INVISIBLE);
            // With no sample image there is nothing to wait for, so the mask view is removed from
            // layout and the content is shown.
            if (sampleData == null || TextUtils.isEmpty(sampleData.imagePath)) {
                setLoadingVisible(false);
                maskImageView.setVisibility(View.GONE);
                contentLayer.setVisibility(View.VISIBLE);
            } else {
                loadImage(sampleData.imagePath, new ImageSize(sampleData.width, sampleData.height), exactOptions, new ImageLoadListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                        contentLayer.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        if (listener != null)
                            listener.onLoadFailed(PCUView.this);
                        setLoadingVisible(false);
                        maskImageView.setVisibility(GONE);
                        contentLayer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                        super.onLoadingComplete(imageUri, view, loadedBitmap);
                        setLoadingVisible(false);
                        maskImageView.setVisibility(VISIBLE);
                        maskImageView.setImageBitmap(loadedBitmap);
                        contentLayer.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        // Children are detached first because cached views are added again below, and Android
        // throws when a view that still has a parent is added.
        if (slotLayers != null && !slotLayers.isEmpty()) {
            for (HashMap.Entry<RectF, DistortFrameLayout> entry : slotLayers.entrySet()) {
                entry.getValue().removeAllViews();
            }
        }
        // Ids that appear in none of the PNG, photo or text lists are skipped.
        for (int i = 0; i < zorders.size(); i++) {
            final String slotId = zorders.get(i);
            if (pngSlotIds.contains(slotId)) {
                SlotData pngData = getData(slotId);
                ImageTouchView pngView = pngViews.get(slotId);
                // Create new view
                if (pngView == null) {

                    pngView = new ImageTouchView(context);
                    if (pngData != null) {
                        final ImageTouchView targetView = pngView;
                        ImageLoader.getInstance().loadImage(pngData.imagePath,
                                new ImageSize((int)  pngData.size.x, (int)  pngData.size.y), (pngUri, pngV, pngBitmap) -> {
                                    applyPngImage(targetView, pngData, pngUri, pngV, pngBitmap);
                                });
                    }
                    applyLayoutParamsOffset(pngView, pngData, getSlotRect(slotId));
                    pngViews.put(slotId, pngView);
                }
                // The slot must be listed in slotRectIds under a rect that has a layer; otherwise
                // getSlotLayer returns null and requireNonNull throws.
                DistortFrameLayout slotLayer = getSlotLayer(getSlotRect(slotId));
                Objects.requireNonNull(slotLayer).addView(pngView);
            } else if (photoSlotIds.contains(slotId)) {
                SlotData photoData = getData(slotId);
                PCUPhotoView photoView = photoViews.get(slotId);
                // Create new view
                if (photoView == null) {
                    photoView = new PCUPhotoView(context);
                    if (photoData != null) {
                        // The sample data is passed along with the slot's own data, so the photo
                        // view also knows the page box.
                        photoView.setup(context, photoData, sampleData, flags, new PCUPhotoView.PhotoLoadCallback() {
                            @Override
                            public void onLoadCompleted(PCUPhotoView view) {
                                try {
                                    // The caption color refresh is queued with post instead of
                                    // running inside this callback; any exception while queuing is
                                    // printed and ignored.
                                    post(this::refreshColors);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ImageTouchView overlayView = view.getImageTouchView();
                                SlotData slotData = getData(slotId);
                                // Only ungrouped slots and group masters that have no snapshot are
                                // reset to fit their bounds; followers keep the transform bound to
                                // them through bindViewParams.
                                if (touchEnabled && !slotData.snapshotEnabled && (TextUtils.isEmpty(slotData.groupId) || slotData.groupMaster)) {
                                    overlayView.resetTransform();
                                    overlayView.setFitToBounds(true);
                                }
                                // Only ungrouped slots and group masters get click and edit
                                // listeners. Followers stay passive and change only through
                                // onPhotoEdit or updatePhoto.
                                if (TextUtils.isEmpty(slotData.groupId) || slotData.groupMaster) {
                                    overlayView.setOnClickListener(v -> onPhotoClick(slotId, v));
                                    overlayView.setImageOnClickListener(v -> onPhotoImageClick(slotId, v));
                                    if (view.overlayView != null) {
                                        view.overlayView.setOnClickListener(v -> onOverlayClick(slotId, v));
                                    }
                                    view.setPhotoChangedListener((v, helper) -> onPhotoEdit(slotId, v, helper));
                                    // The cut-out runs only for a slot that has snapshotEnabled
                                    // and an image, and only while slazzerDone is false.
                                    if (photoData.snapshotEnabled && !TextUtils.isEmpty(photoData.imagePath) && !photoData.slazzerDone) {
                                        Bitmap snapshot = ViewSnapshotUtil.getSnapshotOfView(view.getImageTouchView());
                                        if (snapshot != null && view.overlayView != null) {
                                            // The overlay view is shown and the base image hidden
                                            // before the cut-out arrives; applySlazzerResult later
                                            // draws the cut-out into that overlay view.
                                            view.overlayView.setVisibility(VISIBLE);
                                            view.getImageTouchView().setVisibility(INVISIBLE);
                                            SlazzerHelper.getSlazzerBitmapAsync(snapshot, (sourceBitmap, cutoutBitmap) -> {
                                                applySlazzerResult(view, sourceBitmap, cutoutBitmap);
                                            });
                                        }
                                    }
                                }
                            }

                            private void refreshColors(){
                                refreshCaptionColors();
                            }

                            private void onPhotoClick(String slotId, View v) {
                                if (listener != null)
                                    listener.onSlotClick(PCUView.this, slotId);
                            }

                            private void onPhotoImageClick(String slotId, View v) {
                                if (listener != null)
                                    listener.onSlotClick(PCUView.this, slotId);
                            }

                            private void onOverlayClick(String slotId, View v) {
                                if (listener != null)
                                    listener.onSlotClick(PCUView.this, slotId);
                            }

                            // Pushes the edited meta to followers and, in overlay mode, to every
                            // photo slot. For example, with master "p1" and follower "p2" whose
                            // groupId is "p1", editing p1 gives p2 the new meta and rebinds it
                            // without restoring its position. The listener is told once, for the
                            // edited slot.
                            private void onPhotoEdit(String slotId, PCUPhotoView v, MDPhotoEditHelper helper) {
                                SlotData overlayData = getData("overlay_layout");
                                for (String id : photoSlotIds) {
                                    SlotData data = slotData.get(id);
                                    if (!TextUtils.isEmpty(data.groupId) && TextUtils.equals(slotId, data.groupId) && !data.groupMaster) {
                                        data.imageMeta = helper.getImageMeta();
                                        PCUPhotoView pView = photoViews.get(id);
                                        if (pView != null) {
                                            pView.bindViewParams(data, false, null);
                                        }
                                    }
                                    if (overlayData != null && overlayData.overlayMode) {
                                        data.imageMeta = helper.getImageMeta();
                                        PCUPhotoView pView = photoViews.get(id);
                                        if (pView != null) {
                                            pView.bindViewParams(data, false, null);
                                        }
                                    }
                                }
                                if (listener != null)
                                    listener.onPhotoEdited(PCUView.this, slotId, helper);
                            }

                            private void applySlazzerResult(PCUPhotoView view, Bitmap sourceBitmap, Bitmap cutoutBitmap) {
                                view.applyPhoto(view.overlayView, cutoutBitmap, view.getViewParams());
                            }

                            @Override
                            public void onLoadStarted(PCUPhotoView view) {
                            }

                            @Override
                            public void onLoadFailed(PCUPhotoView view) {
                            }
                        });
                    }
                    photoViews.put(slotId, photoView);
                }
                applyLayoutParamsOffset(photoView, photoData, getSlotRect(slotId));
                // Pivot (0, 0) makes the rotation in degrees turn the view around its top-left
                // corner, which is the point set by left and top.
                photoView.setPivotX(0);
                photoView.setPivotY(0);
                photoView.setRotation(photoData.rotation);
                DistortFrameLayout slotLayer = getSlotLayer(getSlotRect(slotId));
                Objects.requireNonNull(slotLayer).addView(photoView);
                if (shouldUseHelper()) {
                    touchHelper.attachPhoto(photoView, slotId);
                }
            } else if (textSlotIds.contains(slotId)) {
                int sampleWidth = Math.round(sampleData.width);
                int sampleHeight = Math.round(sampleData.height);
                // Each caption is sized to the whole sample box and placed inside the layer that
                // holds its slot.
                addCaption(getSlotLayer(getSlotRect(slotId)), slotId, sampleWidth, sampleHeight);
                PCUTextView textView = captionViews.get(slotId);
                // addCaption adds nothing when templateInfo, item or either caption is missing, so
                // the entry stays null and the slot is skipped.
                if (textView == null) continue;
                MarginLayoutParams textParams = (MarginLayoutParams) textView.getLayoutParams();
                // The page-sized caption is shifted back by the layer's rect origin so it lines up
                // with the page; a layer starting at 200 gives a margin of -200.
                textParams.leftMargin = -(int) Objects.requireNonNull(getSlotRect(slotId)).left;
                textParams = (MarginLayoutParams) textView.getLayoutParams();
                textParams.topMargin = -(int) Objects.requireNonNull(getSlotRect(slotId)).top;
            }
        }
        if (shouldUseHelper()) {
            touchHelper.attachOverlay(this, getSlotLayer(new RectF(0, 0, sampleData.width, sampleData.height)), template.getName(),
                    new Size(sampleData.width, sampleData.height));
            Objects.requireNonNull(getSlotLayer(new RectF(0, 0, sampleData.width, sampleData.height))).setNeedInterceptTouchEvent(true);
        }
        // Done
        if (listener != null)
            listener.onLoadComplete(this);
    }

    /**
     * Only the bitmap matters here; the uri and source view from the loader are ignored.
     */
    private void applyPngImage(ImageTouchView pngView, SlotData pngData, String uri, View v, Bitmap loadedBitmap) {
        applyImage(pngView, pngData, loadedBitmap);
    }

    /**
     * Same start as loadOverlay, for the setupSimple path; onLayersLoaded continues once the
     * overlay load reports back.
     */
    protected void loadLayers() {
        if (listener != null)
            listener.onLoadStart(this);
        setLoadingVisible(true);

        // overlay
        final SlotData overlayData = getData("overlay");
        contentLayer.setVisibility(View.INVISIBLE);
        ImageLoader.getInstance().loadImage(overlayData.imagePath, new ImageSize((int)  overlayData.size.x, (int)  overlayData.size.y), (uri, view, loadedBitmap) -> onLayersLoaded(
                overlayData, uri, view, loadedBitmap));
    }

    /**
     * Applies the overlay, loads the mask, background and foreground, then fills the photo and
     * text layers. Of the three images only the mask gates visibility of the content.
     */
    private void onLayersLoaded(SlotData overlayData, String imageUri, View view, Bitmap loadedBitmap) {
        applyImage(overlayImage, overlayData, loadedBitmap);

        // mask
        String maskKey = null;
        // With a photo present or a locked page, the "mask_layer" image is used and the content
        // shows at once. Otherwise the "sample" image is used and the content stays hidden until
        // it loads.
        if (hasPhotoContent() || flags.isLocked) {
            contentLayer.setVisibility(View.VISIBLE);
            maskKey = "mask_layer";
        } else {
            contentLayer.setVisibility(View.INVISIBLE);
            maskKey = "sample";
        }
        final SlotData maskData = getData(maskKey);
        if (maskData == null || TextUtils.isEmpty(maskData.imagePath)) {
            setLoadingVisible(false);
            contentLayer.setVisibility(View.VISIBLE);
        } else {
            // On success the bitmap goes into maskImageView, and maskLayer is resized to the mask
            // entry's box.
            loadImage(maskData.imagePath, new ImageSize(maskData.width, maskData.height), exactOptions, new ImageLoadListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    contentLayer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason reason) {
                    // A failed mask is reported and the content is still revealed.
                    super.onLoadingFailed(imageUri, view, reason);
                    if (listener != null)
                        listener.onLoadFailed(PCUView.this);
                    setLoadingVisible(false);
                    contentLayer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                    super.onLoadingComplete(imageUri, view, loadedBitmap);
                    setLoadingVisible(false);
                    applyImageView(maskLayer, maskImageView, maskData, loadedBitmap);
                    contentLayer.setVisibility(View.VISIBLE);
                }
            });
        }

        // background
        SlotData bgData = getData("background");
        // A missing background removes its view from layout. A found one is decoded at the overlay
        // size, not at its own size, then sized by applyImageView.
        if (bgData == null || TextUtils.isEmpty(bgData.imagePath)) {
            backgroundView.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().loadImage(bgData.imagePath,
                    new ImageSize((int)  overlayData.size.x, (int)  overlayData.size.y), (backgroundUri, v, bgBitmap) -> {
                        onBackgroundLoaded(bgData, backgroundUri, v, bgBitmap);
                    });
        }

        // foreground
        SlotData fgData = getData("foreground");
        if (fgData == null || TextUtils.isEmpty(fgData.imagePath)) {
            foregroundView.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().loadImage(fgData.imagePath,
                    new ImageSize((int)  overlayData.size.x, (int)  overlayData.size.y), (foregroundUri, v, fgBitmap) -> {
                        onForegroundLoaded(fgData, foregroundUri, v, fgBitmap);
                    });
        }

        // photos
        SlotData sampleData = getData("sample");
        // Both layers take the sample box, so photo coordinates, which are relative to that box,
        // need no offset in applyLayoutParams below.
        applyLayoutParams(photoLayer, sampleData);
        applyLayoutParams(textLayer, sampleData);

        if (!isPhotoSlotsEmpty()) {
            photoLayer.setVisibility(View.VISIBLE);
            photoLayer.removeAllViews();
            // Tracks finished slots for this call only; a slot that completes twice is counted
            // once.
            final Set<String> loadedSlots = new HashSet<>();
            for (int i = 0; i < photoSlotIds.size(); i++) {
                final String slotId = photoSlotIds.get(i);
                final SlotData photoData = getData(slotId);
                PCUPhotoView photoView = photoViews.get(slotId);
                // Create new view
                if (photoView == null) {
                    photoView = new PCUPhotoView(context);
                    if (photoData != null) {
                        photoView.setup(context, photoData, sampleData, flags, new PCUPhotoView.PhotoLoadCallback() {
                            @Override
                            public void onLoadStarted(PCUPhotoView view) {
                            }

                            @Override
                            public void onLoadCompleted(PCUPhotoView view) {
                                try {
                                    post(this::refreshColors);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ImageTouchView overlayView = view.getImageTouchView();
                                SlotData slotData = getData(slotId);
                                // Same fit-to-bounds rule as the setup path; this path has no
                                // cut-out step.
                                if (touchEnabled && !slotData.snapshotEnabled && (TextUtils.isEmpty(slotData.groupId) || slotData.groupMaster)) {
                                    overlayView.resetTransform();
                                    overlayView.setFitToBounds(true);
                                }
                                // Group masters and ungrouped slots get listeners; both clicks
                                // report onSlotClick for this slot id.
                                if (TextUtils.isEmpty(slotData.groupId) || slotData.groupMaster) {
                                    overlayView.setOnClickListener(v -> onPhotoImageClick(slotId, v));
                                    overlayView.setImageOnClickListener(v -> onOverlayClick(slotId, v));
                                    view.setPhotoChangedListener((v, helper) -> onPhotoEdit(slotId, v, helper));
                                }
                                // onLoadComplete fires once every photo slot has finished,
                                // whatever the order. A slot with no data never finishes, so
                                // this path then never sends it.
                                loadedSlots.add(slotId);
                                if (loadedSlots.size() == photoSlotIds.size()) {
                                    if (listener != null)
                                        listener.onLoadComplete(PCUView.this);
                                }
                            }

                            private void refreshColors(){
                                refreshCaptionColors();
                            }

                            // Like the setup path, but there is no overlay-mode broadcast here;
                            // only followers of the edited slot receive its meta.
                            private void onPhotoEdit(String slotId, PCUPhotoView v, MDPhotoEditHelper helper) {
                                for (String id : photoSlotIds) {
                                    SlotData data = slotData.get(id);
                                    if (!TextUtils.isEmpty(data.groupId) && TextUtils.equals(slotId, data.groupId) && !data.groupMaster) {
                                        data.imageMeta = helper.getImageMeta();
                                        PCUPhotoView pView = photoViews.get(id);
                                        if (pView != null) {
                                            pView.bindViewParams(data, false, null);
                                        }
                                    }
                                }
                                if (listener != null)
                                    listener.onPhotoEdited(PCUView.this, slotId, helper);
                            }

                            private void onPhotoImageClick(String slotId, View v) {
                                if (listener != null)
                                    listener.onSlotClick(PCUView.this, slotId);
                            }

                            private void onOverlayClick(String slotId, View v) {
                                if (listener != null)
                                    listener.onSlotClick(PCUView.this, slotId);
                            }

                            @Override
                            public void onLoadFailed(PCUPhotoView view) {
                            }
                        });
                    }
                    photoViews.put(slotId, photoView);
                }
                // The photo is positioned directly in page coordinates because photoLayer already
                // starts at the sample origin.
                applyLayoutParams(photoView, photoData);
                photoView.setPivotX(0);
                photoView.setPivotY(0);
                photoView.setRotation(photoData.rotation);
                photoLayer.addView(photoView);
                if (shouldUseHelper()) {
                    touchHelper.attachPhoto(photoView, slotId);
                }
            }
            if (shouldUseHelper() && template != null) {
                SlotData maskSlot = getData("mask_layer");
                touchHelper.attachOverlay(this, photoLayer, template.getName(), new Size(maskSlot.width, maskSlot.height));
                photoLayer.setNeedInterceptTouchEvent(true);
            }
        } else {
            photoLayer.setVisibility(View.INVISIBLE);
        }
        // Captions are added in textSlotIds order, each sized to the sample box, so later captions
        // draw above earlier ones.
        if (textSlotIds != null && textSlotIds.size()>0){
            textLayer.setVisibility(VISIBLE);
            textLayer.removeAllViews();
            for (int i = 0; i < textSlotIds.size(); i++) {
                String slotId = textSlotIds.get(i);
                addCaption(textLayer, slotId, sampleData.width, sampleData.height);
            }
        }else {
            textLayer.setVisibility(INVISIBLE);
        }
        // With no photo slots no photo sends it, so it goes once the captions are in.
        if (isPhotoSlotsEmpty() && listener != null)
            listener.onLoadComplete(this);

    }

    /**
     * Reveals the background view only once its bitmap arrives; the view and layer exist only
     * after setupSimple.
     */
    private void onBackgroundLoaded(SlotData bgData, String backgroundUri, View view, Bitmap loadedBitmap) {
        backgroundView.setVisibility(View.VISIBLE);
        applyImageView(backgroundLayer, backgroundView, bgData, loadedBitmap);
    }

    private void onForegroundLoaded(SlotData fgData, String foregroundUri, View view, Bitmap loadedBitmap) {
        foregroundView.setVisibility(View.VISIBLE);
        applyImageView(foregroundLayer, foregroundView, fgData, loadedBitmap);
    }

    /**
     * Looks in photoViews, not pngViews, and returns the photo view's overlayView, the same result
     * as getTouchView. Views for PNG slots are reached through getPngViewMap.
     */
    public ImageTouchView getPngView(String slotId) {
        if (null == photoViews) {
            return null;
        }

        PCUPhotoView photoView = photoViews.get(slotId);
        if (null == photoView)
            return null;

        return photoView.overlayView;
    }

    public PCUPhotoView getPhotoView(String slotId) {
        if (null == photoViews) {
            return null;
        }
        return photoViews.get(slotId);
    }

    /**
     * Does nothing and returns null when the map is empty. An unknown key stores data itself. A
     * known key merges data into the stored object with mapData and returns that object.
     */
    public SlotData putData(String key, SlotData data) {
        if (slotData.isEmpty())
            return null;
        SlotData slotData = this.slotData.get(key);
        if (slotData == null) {
            this.slotData.put(key, data);
            return data;
        } else {
            slotData = SlotData.mapData(slotData, data);
            this.slotData.put(key, slotData);
            return slotData;
        }
    }

    /**
     * Only a changed path is stored; an empty path is stored but loads nothing, so the old bitmap
     * stays on screen.
     */
    public void setImageUri(String slotId, String filePath) {
        if (slotData.isEmpty())
            return;
        SlotData sData = getData(slotId);
        if (sData == null)
            return;
        if (TextUtils.equals(sData.imagePath, filePath))
            return;

        sData.imagePath = filePath;
        if (!TextUtils.isEmpty(sData.imagePath)) {
            ImageLoader.getInstance().loadImage(sData.imagePath, new ImageSize((int)  sData.size.x, (int)  sData.size.y), (uri, view, loadedBitmap) -> {
                applyPngBitmap(slotId, uri, view, loadedBitmap);
            });
        }
    }

    /**
     * The bitmap goes only to an existing PNG view; a slot whose view is still null keeps no
     * bitmap from this load.
     */
    private void applyPngBitmap(String slotId, String uri, View v, Bitmap loadedBitmap) {
        if (getPngViewMap() != null) {
            if (getPngViewMap().get(slotId) != null) {
                getPngViewMap().get(slotId).setImageBitmap(loadedBitmap);
            }
        }
    }

    /**
     * Uses views built by setupSimple. An empty path hides the foreground. A new path is decoded
     * at the "overlay" size and shown when the load reports back.
     */
    public void setForegroundUri(String filePath) {
        if (slotData.isEmpty())
            return;
        SlotData foregroundData = getData("foreground");
        if (foregroundData != null) {
            if (TextUtils.equals(foregroundData.imagePath, filePath))
                return;
            foregroundData.imagePath = filePath;
            if (!TextUtils.isEmpty(foregroundData.imagePath)) {
                ImageLoader.getInstance().loadImage(foregroundData.imagePath,
                        new ImageSize((int) getData("overlay").size.x, (int) getData("overlay").size.y), (uri, view, loadedBitmap) -> {
                            applyForegroundBitmap(foregroundData, uri, view, loadedBitmap);
                        });
            } else {
                foregroundView.setVisibility(View.GONE);
            }
        }
    }

    private void applyForegroundBitmap(SlotData foregroundData, String uri, View v, Bitmap loadedBitmap) {
        foregroundView.setVisibility(View.VISIBLE);
        applyImageView(foregroundLayer, foregroundView, foregroundData, loadedBitmap);
    }

    /**
     * Rebinds the master's view, then copies path, key, meta and slazzerDone to each follower of
     * slotId and rebinds it with the same restorePos and callback. Unknown slot ids are ignored.
     */
    public void updatePhoto(String slotId, SlotData data, boolean restorePos, PCUPhotoView.PhotoLoadCallback callback) {
        PCUPhotoView photoView = photoViews.get(slotId);
        if (photoView == null)
            return;

        photoView.bindViewParams(data, restorePos, callback);
        for (String id : photoSlotIds) {
            SlotData sData = slotData.get(id);
            if (!TextUtils.isEmpty(sData.groupId) && TextUtils.equals(slotId, sData.groupId) && !sData.groupMaster) {
                sData.imagePath = data.imagePath;
                sData.imageKey = data.imageKey;
                // Each follower gets its own MDImageMeta object built from the master's, not a
                // reference to the same one.
                sData.imageMeta = data.imageMeta != null ? new MDPhotoEditHelper.MDImageMeta(data.imageMeta) : data.imageMeta;
                sData.slazzerDone = data.slazzerDone;
                PCUPhotoView pView = photoViews.get(id);
                if (pView != null) {
                    pView.bindViewParams(sData, restorePos, callback);
                }
            }
        }
    }

    /**
     * Resolves template and templateInfo from the item's template and layout ids. setup's UTD
     * z-order, addCaption and the caption color methods read these fields.
     */
    @Deprecated
    public void setItem(DynamicItem item) {
        this.item = item;
        this.template = DynamicProductManager.getInstance().getTemplate(item.getTemplateId());
        this.templateInfo = DynamicProductManager.getInstance().findTemplateSlot(item.getTemplateId(), item.getLayoutId());
    }

    /**
     * Stored and passed to every caption built later through PCUTextView.bind.
     */
    public void setEditSlotName(String name) {
        this.slotName = name;
    }

    String slotName = null;

    /**
     * Builds one caption view when both the item caption and the template's mask caption exist for
     * slotName, adds it to group at the default size and records it in captionViews. With no match
     * it returns without adding anything.
     */
    private void addCaption(final ViewGroup group, final String slotName, int defaultWidth, int defaultHeight) {
        if (templateInfo == null || group == null) return;

        DynamicCaption caption = item.getCaptionById(slotName);
        MaskCaption2 builderCaption = templateInfo.findMaskLayer(slotName);
        if (caption == null || builderCaption == null) return;

        PCUTextView textView = new PCUTextView(getContext());
        textView.width = defaultWidth;
        textView.height = defaultHeight;
        // Editing needs both the template caption's flag and the page's isEditable.
        textView.editable = builderCaption.editable && flags.isEditable;
        textView.setFonts(DynamicProductManager.getInstance().getBaseTemplateItems(template));
        textView.bind(caption, builderCaption, this.slotName);
        textView.setTouchListeners(new TextTouchView.OnTextClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the caption's current text as the second argument to onTextClick.
                if (listener != null)
                    listener.onTextClick(PCUView.this, caption.getText());
            }

            @Override
            public void onLongClick(View v) {

            }
        }, new TextTouchView.OnTextVibrateListener() {
            @Override
            public void onVibrate() {
                // The vibrator is looked up once and reused; each vibrate call lasts 50 ms.
                if (vibrator == null) {
                    vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                }
                vibrator.vibrate(50);
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(defaultWidth, defaultHeight);
        group.addView(textView, params);
        captionViews.put(slotName, textView);
    }

    public void setRefreshCaptionColorCallBack(CaptionColorListener listener){
        captionColorListener = listener;
    }

    /**
     * Recomputes every caption's color from the rendered page and reports each color to
     * captionColorListener. It returns early without templateInfo or captions, and any exception
     * is printed and ignored.
     */
    public void refreshCaptionColors() {
        try {
            if (templateInfo == null) {
                return;
            }
            if (captionViews.size() <= 0) {
                return;
            }
            for (PCUTextView tv : captionViews.values()) {
                if (tv != null) {
                    int color = chooseCaptionColor(tv.getDynamicCaption());
                    tv.setCaptionColor(color);
                    if(captionColorListener!=null){
                        captionColorListener.onCaptionColorChanged(color);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * An explicit caption color wins. Otherwise the color sampled behind the caption is kept if it
     * is in the template palette. A sampled color that is neither black nor white falls back to
     * the first palette color that is neither. Example: sampled red, palette white, black, blue
     * gives blue.
     */
    public int chooseCaptionColor(DynamicCaption caption) {
        String textColor = caption.getColor();
        TemplateBackdrop theme = templateInfo.findTheme(item.getBackgroundId());

        if (!TextUtils.isEmpty(textColor)) {
            return DeviceUtils.colorWithHexString(textColor);
        }

        int color = sampleTextColor(caption);
        int[] colors = DynamicProductManager.getInstance().getTextColors(template);
        for (int i = 0; i < colors.length; i++) {
            if (color == colors[i])
                return color;
        }
        if (color != Color.BLACK && color != Color.WHITE) {
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] != Color.BLACK && colors[i] != Color.WHITE) {
                    // found a right color
                    return colors[i];
                }
            }
        } else {
            // For a sampled black or white, a theme color for the item's backdrop wins, and
            // otherwise the first palette color is used.
            if (theme != null && !TextUtils.isEmpty(theme.color)) {
                return DeviceUtils.colorWithHexString(theme.color);
            }
            return colors[0];
        }
        // Reached only when the sampled color is neither black nor white and the palette has no
        // color other than black and white.
        return Color.WHITE;
    }

    /**
     * Snapshots photoLayer, else sampleLayer, else contentLayer, and asks DeviceUtils for a
     * readable color over the caption's box. Example: on contentLayer with a 600x400 sample at
     * (50, 80), relative x 0.1, y 0.5, width 0.5, height 0.25 give (60, 200, 360, 300), offset to
     * (110, 280, 410, 380).
     */
    private int sampleTextColor(DynamicCaption caption) {

        View layer = photoLayer != null ? photoLayer : sampleLayer != null ? sampleLayer : contentLayer;
        Bitmap bitmap = photoLayer != null ? ViewSnapshotUtil.getSnapshotOfView(layer) : ViewSnapshotUtil.getSnapshotOfView(layer);
        Rect captionRect = new Rect();
        int width = layer.getMeasuredWidth();
        int height = layer.getMeasuredHeight();
        // In the content layer the page is the sample box, where setup placed the slot layers.
        SlotData page = layer == contentLayer ? getData("sample") : null;
        if (page != null) {
            width = page.width;
            height = page.height;
        }
        captionRect.set((int) (width * caption.getRelativeX()),
                (int) (height * caption.getRelativeY()),
                (int) (width * (caption.getRelativeX() + caption.getRelativeWidth())),
                (int) (height * (caption.getRelativeY() + caption.getRelativeHeight())));
        if (page != null)
            captionRect.offset(page.left, page.top);
        return DeviceUtils.getTextColorOnImage(bitmap, captionRect);
    }

    /**
     * With touch disabled no child sees any event, and returning false also reports the gesture as
     * unhandled by this view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!touchEnabled)
            return false;
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptTouch;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * True when there are no photo slots at all or when any photo slot has a non-empty image path.
     * Only when every photo slot is empty does the page wait for the mask image.
     */
    public boolean hasPhotoContent() {
        if (isPhotoSlotsEmpty()) {
            return true;
        } else {
            for (String id : photoSlotIds) {
                SlotData photoData = slotData.get(id);
                if (photoData != null && !TextUtils.isEmpty(photoData.imagePath))
                    return true;
            }
        }
        return false;
    }

    public boolean isPhotoSlotsEmpty() {
        return photoSlotIds.isEmpty();
    }

    /**
     * An empty uri is logged and dropped without calling the listener, so none of its callbacks
     * run. Requests a CROP fit at targetSize through the imageloader package's own ImageLoader,
     * not the common one used elsewhere here.
     */
    protected void loadImage(String uri, ImageSize targetSize, DisplayOptions options, ImageLoadingListener listener) {
        if (TextUtils.isEmpty(uri)) {
            Logger.e(TAG, "doLoadImage--->uri==null!");
            return;
        }

        ImageLoadRequest request = new ImageLoadRequest(targetSize, ViewScaleType.CROP);
        com.zalrolix.imageloader.ImageLoader.getInstance().displayImage(uri, request, options, listener);
    }

    /**
     * Needs loadingView, so it works only after setup or setupSimple.
     */
    public void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setInterceptTouchEvent(boolean intercept) {
        interceptTouch = intercept;
    }

    public List<String> getZorders() {
        return zorders;
    }

    public HashMap<String, ImageTouchView> getPngViewMap() {
        return pngViews;
    }

    /**
     * The cut-out layer of a photo slot (its overlay touch view); null for any other slot.
     */
    public ImageTouchView getTouchView(String slotId) {
        PCUPhotoView photoView = photoViews.get(slotId);
        return photoView != null ? photoView.overlayView : null;
    }

    public HashMap<String, PCUPhotoView> getPhotoViewMap() {
        return photoViews;
    }

    public HashMap<String, PCUTextView> getCaptionMap() {
        return captionViews;
    }

    public ArrayList<String> getPhotoSlotIds() {
        return photoSlotIds;
    }

    /**
     * Returns the first rect whose id list contains subSlot, or an empty rect when none does.
     * HashMap iteration order is unspecified, so which rect wins is not fixed when an id appears
     * in several lists.
     */
    private RectF getSlotRect(String subSlot) {
        if (slotRectIds == null && slotRectIds.isEmpty()) {
            return new RectF();
        }

        for (HashMap.Entry<RectF, ArrayList<String>> entry : slotRectIds.entrySet()) {
            for (String slot : entry.getValue()) {
                if (TextUtils.equals(slot, subSlot)) {
                    return entry.getKey();
                }
            }
        }

        return new RectF();
    }

    /**
     * Finds the layer by RectF value equality; an empty rect or one with no layer yields null.
     */
    private DistortFrameLayout getSlotLayer(RectF slotRect) {
        for (HashMap.Entry<RectF, DistortFrameLayout> entry : slotLayers.entrySet()) {
            if (entry.getKey().equals(slotRect)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Gates each touchHelper attachment in both load paths.
     */
    private boolean shouldUseHelper() {
        return false;
    }
}
