/*
 * Lays out a page's photo slots inside a container ViewGroup, maps slot names to their image
 * views, and routes gestures from an EasyTouchDetector to the photo view under the finger. Two
 * slot lists are kept in step by index: the live list given to the constructor, and
 * photoSlotsCache, filled by saveSlotsToCache. On a touch down, checkHandleDown finds which slot
 * edges lie near the finger, and dragHandle moves those edges in the cache only; on release,
 * validSlotData trims overlaps and commitSlots copies the cache back and notifies the listener.
 * init must run after construction, and the cache must be filled (enterEditMode or a long press
 * with slot editing on) before border drags can start.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.touch.EventTransformer;
import com.zalrolix.fplib.mode.WDPhoto;
import com.zalrolix.fplib.tools.PreferenceHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicPhotoSlot;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.WDImageTouchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the EasyTouchDetector callbacks. All touch state lives in instance fields, except
 * handleMarginX and handleMarginY, which are static and so shared by every PageView.
 */
public class PageView implements EasyTouchDetector.OnEasyTouchListener {
    private static final String TAG = "e";

    /**
     * Edge flags for the slot whose border is shown. showBorder creates them lazily and resets
     * them when the bordered slot changes, then updateHandleFlags sets them from nearby slot
     * edges.
     */
    protected SlotHandles.EdgeFlags snapFlags;
    protected SnapFlags settings;

    /**
     * Holds three flags that start false; only snapX can be read. init copies snapX into
     * showHandles, so a fresh instance leaves showHandles false.
     */
    public static class SnapFlags {
        private boolean snapX = false;
        private boolean snapY = false;
        private boolean snapWidth = false;

        public boolean isSnapX() {
            return snapX;
        }
    }

    /**
     * When touchEnabled is false, onEasyTouch still returns true, so events are consumed and not
     * passed on. The tap, long-press and swipe handlers return early instead.
     */
    protected boolean touchEnabled = true;
    protected boolean swipeEnabled = false;
    protected boolean singleTapEnabled = true;
    protected boolean doubleTapEnabled = true;
    protected boolean longTapEnabled = true;
    protected boolean photoEditEnabled = true;
    /**
     * While this is true, setGestureListenerEnabled refuses to change photoEditEnabled.
     * setForbidAllTouch is the only method that writes it.
     */
    protected boolean forbidAllTouch = false;

    /**
     * Keyed by slot name with the exact-match HashMap lookup, while the comparisons between slots
     * elsewhere ignore case. The entry under the empty name is raised above the others by
     * bringEmptyViewToFront.
     */
    protected HashMap<String, ImageView> photoSlotViews = new HashMap<>();
    /**
     * Views that setSlotViewsVisible shows or hides by slot name. A border grab hides them when
     * showHandles is true.
     */
    protected HashMap<String, ImageView> hiddenSlotViews = new HashMap<>();

    protected boolean showHandles = false;
    protected boolean allowRefresh = false;
    protected boolean showTextBorder = false;

    /**
     * Created by the first refreshSlots that sees at least one slot, and sized to the page in
     * pixels. Until then setBorderVisible and the other border helpers do nothing.
     */
    protected SlotBorderView borderView;

    /**
     * Must be true for checkHandleDown to report a grabbed border and for a long press to start a
     * photo swap. enterEditMode is the public way to turn it on.
     */
    protected boolean slotEditEnabled = false;
    protected boolean swapOnTap = false;

    /**
     * Default sizes converted from dip to pixels. applySize replaces all three with values scaled
     * by the page width.
     */
    public float cornerRadius = DeviceUtils.dipToPixels(AppConfig.getApplication(), 5f);
    public float borderWidth = DeviceUtils.dipToPixels(AppConfig.getApplication(), 1.5f);
    public float handleSize = DeviceUtils.dipToPixels(AppConfig.getApplication(), 2.5f);

    private ViewGroup container;
    private Size pageSize;
    /**
     * The live slot list. commitSlots, checkHandleDown, updateNeighbors and dragHandle pair it
     * with photoSlotsCache by index, so both must hold the same slots in the same order.
     */
    private List<DynamicPhotoSlot> photoSlots;

    /**
     * Working copy of the slots. dragHandle writes new geometry here while a drag is in progress,
     * and the live slots change only when commitSlots runs.
     */
    protected ArrayList<DynamicPhotoSlot> photoSlotsCache = new ArrayList<>();
    /**
     * Single receiver of slot changes, called at the end of commitSlots.
     */
    protected OnSlotsChangedListener listener;

    public ViewGroup getContainer() {
        return container;
    }

    /**
     * Reads the context from the container, so the container must not be null.
     */
    private Context getContext() {
        return container.getContext();
    }

    public List<DynamicPhotoSlot> getPhotoSlots() {
        return photoSlots;
    }

    /**
     * Only stores references; nothing is sized or bound until init runs.
     */
    public PageView(ViewGroup container, List<DynamicPhotoSlot> photoSlots, Size pageSize) {
        this.container = container;
        this.pageSize = pageSize;
        this.photoSlots = photoSlots;
    }

    /**
     * applySize has to come first because refreshViews sizes the new border view from pageWidth
     * and pageHeight; run in the other order, the border view would get zero size.
     */
    public void init() {
        applySize(pageSize.getWidth(), pageSize.getHeight());

        settings = new SnapFlags();
        if (settings != null) {
            showHandles = settings.isSnapX();
            // Reads a stored preference with key "ShowTextBorder", defaulting to false when it is
            // absent.
            showTextBorder = PreferenceHelper.instance().getBoolean("ShowTextBorder", false);
        }
        refreshViews(false);
    }

    /**
     * Page size in pixels. Slot x, y, width and height are fractions of these, so pixel = fraction
     * × page dimension.
     */
    protected int pageWidth;
    protected int pageHeight;

    /**
     * Each size is its dip value in pixels, divided by 839 and multiplied by the page width. For
     * example, if 5 dip is 10 px and pageWidth is 1678, cornerRadius becomes 10 / 839 × 1678 = 20.
     */
    protected void applySize(int pageWidth, int pageHeight) {
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        cornerRadius = DeviceUtils.dipToPixels(AppConfig.getApplication(), 5) / 839f * this.pageWidth;
        borderWidth = DeviceUtils.dipToPixels(AppConfig.getApplication(), 1.5f) / 839f * this.pageWidth;
        handleSize = DeviceUtils.dipToPixels(AppConfig.getApplication(), 2.5f) / 839f * this.pageWidth;
    }

    /**
     * Registering a second view under the same name replaces the first. Views must be registered
     * before refreshSlots so that they get their tag and slot.
     */
    public void putPhotoSlotView(String name, ImageView imageView) {
        photoSlotViews.put(name, imageView);
    }

    protected void refreshViews(boolean animate) {
        refreshSlots(animate, false);
    }

    /**
     * Binds each registered view to its slot and stores the slot name as the view's tag.
     * getSelectedPhotoSlot, onSingleTap and isHandleDownValid later read that tag back as a
     * String. Every registered view whose name is in the list must be a WDImageTouchView, or the
     * cast fails.
     */
    protected void refreshSlots(boolean animate, boolean newBorder) {
        List<DynamicPhotoSlot> tempSlots = getPhotoSlots();
        if (tempSlots != null) {

            ImageView imageView = null;
            for (DynamicPhotoSlot photoSlot : tempSlots) {
                imageView = photoSlotViews.get(photoSlot.name);
                if (imageView != null) {
                    imageView.setTag(photoSlot.name);
                    ((WDImageTouchView) imageView).setPhotoSlot(photoSlot);
                }
            }
        }

        // The border view is attached only when there is at least one slot. It spans the whole
        // page so that it can draw the outline of any slot in page coordinates.
        if (tempSlots != null && tempSlots.size() > 0) {
            if (borderView == null) {
                borderView = new SlotBorderView(getContext());
                borderView.setPageSize(this.pageWidth, this.pageHeight);
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(this.pageWidth, this.pageHeight);
                getContainer().addView(borderView, p);
            } else {
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(this.pageWidth, this.pageHeight);
                getContainer().addView(borderView, p);
            }

        }
        // Runs after the border view is added, so the view under the empty name ends up above the
        // border.
        bringEmptyViewToFront();

        getContainer().invalidate();
    }

    /**
     * Nothing happens without a mask helper or a slot. With refresh true, the method only computes
     * layout parameters. With refresh false, it logs the old metas and sizes, then rebuilds the
     * mask helper for the slot's new pixel size.
     */
    protected void refreshImageTouchView(final WDImageTouchView imageView, DynamicPhotoSlot slot, boolean refresh) {
        if (imageView.getMaskHelper() == null) {
            return;
        }

        if (slot == null) {
            return;
        }

        // Pixel frame for the slot, with the 1-pixel rounding correction from buildLayoutParams.
        FrameLayout.LayoutParams rel_lp = buildLayoutParams(slot);

        if (!refresh) {
            Log.i(TAG, "doRefreshImageTouchView: " + slot.name + ".getOriginMeta=" + imageView.getMaskHelper().getImageMeta());
            Log.i(TAG, "doRefreshImageTouchView: " + slot.name + ".getCurrentMeta=" + imageView.getMaskHelper().getMeta());
            Log.i(TAG, "doRefreshImageTouchView: " + slot.name + ".getRelativeMeta=" + imageView.getMaskHelper().getRelativeMeta());

            // Both the image's layout parameters and its parent's must be
            // FrameLayout.LayoutParams, or these casts throw.
            FrameLayout.LayoutParams imageParam = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            FrameLayout.LayoutParams parentParams = (FrameLayout.LayoutParams) ((ViewGroup) imageView.getParent()).getLayoutParams();
            Log.i(TAG, "doRefreshImageTouchView: " + slot.name + ".imageLayoutParams =" + imageParam.width + "," + imageParam.height + "," + imageParam.leftMargin + "," + imageParam.topMargin);
            Log.i(TAG, "doRefreshImageTouchView: " + slot.name + ".parentLayoutParams =" + parentParams.width + "," + parentParams.height + "," + parentParams.leftMargin + "," + parentParams.topMargin);
            Log.i(TAG, "doRefreshImageTouchView: " + slot.name + ".updatedLayoutParam   =" + rel_lp.width + "," + rel_lp.height + "," + rel_lp.leftMargin + "," + rel_lp.topMargin);

            applyMaskHelper(imageView, rel_lp);
        }

    }

    /**
     * Builds a new helper whose view and frame sizes equal the new slot size and whose image size
     * matches the current bitmap. It keeps the old helper's relative meta when there is one, or
     * resets it otherwise, then calls updateCurrentMeta before installing the helper on the view.
     */
    protected void applyMaskHelper(WDImageTouchView imageView, FrameLayout.LayoutParams rel_lp) { //如果是后台拖动Slot边框，调用到这里

        MDPhotoEditHelper newMaskHelper = new MDPhotoEditHelper();
        newMaskHelper.setMargin(new RectF(0, 0, 0, 0));

        newMaskHelper.setViewSize(new SizeF(rel_lp.width, rel_lp.height));
        newMaskHelper.setFrameSize(new SizeF(rel_lp.width, rel_lp.height));
        MDPhotoEditHelper photoHelper = imageView.getMaskHelper();
        // The drawable must be a BitmapDrawable; any other drawable fails this cast, and a null
        // drawable throws before the bitmap is read.
        Bitmap tempImage = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        MDPhotoEditHelper.ImageDimensions imageDimensions = new MDPhotoEditHelper.ImageDimensions(tempImage.getWidth(),
                tempImage.getHeight());
        newMaskHelper.setImageDimensions(imageDimensions);
        newMaskHelper.setImageSize(new SizeF(tempImage.getWidth(), tempImage.getHeight()));
        if (photoHelper != null && photoHelper.getRelativeMeta() != null) {
            newMaskHelper.setRelativeMeta(photoHelper.getRelativeMeta());
        } else {
            newMaskHelper.resetRelativeMeta();
        }
        newMaskHelper.updateCurrentMeta();
        imageView.setInitialMaskHelper_AlwaysApplyFilter(newMaskHelper);
    }

    /**
     * Finds the cache entry with the view's slot name, ignoring case, and refreshes from the cache
     * geometry. During a drag the view therefore follows the edited size, not the live one. If no
     * entry matches, nothing is done.
     */
    protected void refreshImageTouchViewByCache(WDImageTouchView imageView, boolean refresh) {
        DynamicPhotoSlot slot = imageView.getPhotoSlot();
        if (slot == null) {
            Log.e(TAG, "refreshImageTouchViewByCache--->photoSlot==null!");
            return;
        }
        for (int i = 0; i < photoSlotsCache.size(); i++) {
            DynamicPhotoSlot s = photoSlotsCache.get(i);
            if (s.name.equalsIgnoreCase(slot.name)) {
                refreshImageTouchView(imageView, s, refresh);
                // Stops at the first match, so only one cache entry per name is ever used.
                break;
            }
        }
    }

    /**
     * Raises the view registered under the empty name, if any, above its siblings in the
     * container.
     */
    protected void bringEmptyViewToFront() {
        if (photoSlotViews != null && photoSlotViews.get("") != null) {
            photoSlotViews.get("").bringToFront();
        }
    }

    /**
     * When touch is forbidden, photo editing is turned off and the container's touch listener is
     * removed. When it is allowed again, photo editing is turned back on and each image's touch
     * state is reset. In both cases every WDImageTouchView gets
     * setParentForceInterceptTouchEvent(true).
     */
    public void setForbidAllTouch(boolean forbidAllTouch) {
        // Assigned before the branches because setGestureListenerEnabled reads it. If it were
        // still true, that call in the else branch would refuse to re-enable photo editing.
        this.forbidAllTouch = forbidAllTouch;
        if (forbidAllTouch) {
            photoEditEnabled = false;
            getContainer().setOnTouchListener(null);
            if (photoSlotViews != null) {
                for (ImageView imageView : photoSlotViews.values()) {
                    if (imageView instanceof WDImageTouchView) {
                        ((WDImageTouchView) imageView).setParentForceInterceptTouchEvent(true);
                    }
                }
            }
        } else {
            photoEditEnabled = true;

            setGestureListenerEnabled(true);

            if (photoSlotViews != null) {
                for (ImageView imageView : photoSlotViews.values()) {
                    if (imageView instanceof WDImageTouchView) {
                        WDImageTouchView imageTouchView = (WDImageTouchView) imageView;
                        imageTouchView.setParentForceInterceptTouchEvent(true);
                        imageTouchView.resetTouchState();
                    }
                }
            }
        }
    }

    /**
     * Hit-tests the view with id fr inside each PCUPhotoView's warning layout. Adding the child,
     * layout and warning offsets turns parent-relative positions into container coordinates. For
     * example, offsets of 100, 10 and 5 give vx = 115; with width 40, x from 115 to 155 inclusive
     * hits.
     */
    public Pair<Boolean, View> findWarningAt(int x, int y) {
        View warning = null;
        boolean result = false;
        int childCount = getContainer().getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getContainer().getChildAt(i);
            if (childView instanceof PCUPhotoView) {
                LinearLayout warningLayout = ((PCUPhotoView) childView).getWarningView();
                warning = warningLayout.findViewById(com.zalrolix.mydeaslib.R.id.fr);
                if (warningLayout != null && warning != null) {
                    float vx = childView.getX() + warningLayout.getX() + warning.getX();
                    float vy = childView.getY() + warningLayout.getY() + warning.getY();
                    float vw = warning.getWidth();
                    float vh = warning.getHeight();
                    if (x >= vx && x <= (vx + vw)) {
                        if (y >= vy && y <= (vy + vh)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        // The second element is the last warning view examined, even when nothing was hit, so
        // callers must check first before using second.
        return new Pair<>(result, warning);
    }

    /**
     * Uses getX and getY, which include translation, and counts points on the edges as inside. It
     * returns true as soon as any TextView child contains the point.
     */
    public boolean isTextViewAt(int x, int y) {
        boolean result = false;
        int childCount = getContainer().getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getContainer().getChildAt(i);
            float vx = childView.getX();
            float vy = childView.getY();
            float vw = childView.getWidth();
            float vh = childView.getHeight();
            if (x >= vx && x <= (vx + vw)) {
                if (y >= vy && y <= (vy + vh)) {
                    if (childView instanceof TextView) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same inclusive bounds test as isTextViewAt, but it only matches PCUPhotoView children.
     */
    public boolean isPhotoViewAt(int x, int y) {
        boolean result = false;
        int childCount = getContainer().getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getContainer().getChildAt(i);
            float vx = childView.getX();
            float vy = childView.getY();
            float vw = childView.getWidth();
            float vh = childView.getHeight();
            if (x >= vx && x <= (vx + vw)) {
                if (y >= vy && y <= (vy + vh)) {
                    if (childView instanceof PCUPhotoView) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each child's bounds are widened by 20 px on every side. The lowest child index wins where
     * padded areas overlap: with slots at x 0..300 and 300..600, a touch at x = 310 lies in the
     * first slot's padded range (-20..320) and selects it. Only PCUPhotoView children can match;
     * it returns null when none does.
     */
    public WDImageTouchView findImageTouchViewAt(int x, int y) {
        WDImageTouchView imageTouchView = null;
        float padding = 20;
        int childCount = getContainer().getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = getContainer().getChildAt(i);
            float vx = childView.getX();
            float vy = childView.getY();
            float vw = childView.getWidth();
            float vh = childView.getHeight();
            RectF rect = new RectF(vx - padding, vy - padding, vx + vw + padding, vy + vh + padding);
            // RectF.contains includes the left and top edges but not the right and bottom ones,
            // and is false for an empty rectangle.
            if (rect.contains(x, y)) {
                if (childView instanceof PCUPhotoView) {
                    imageTouchView = (WDImageTouchView) ((PCUPhotoView) childView).getImageTouchView();
                    break;
                }
            }
        }
        return imageTouchView;
    }

    /**
     * Runs the onAfterRefresh hook only when handles are shown.
     */
    public void checkHandles() {
        if (showHandles) {
            onAfterRefresh();
        }
    }

    /**
     * Set by onLongPress when slot editing is on and the selected view has a photo. ACTION_UP and
     * ACTION_CANCEL clear it.
     */
    protected boolean isSwapPhoto = false;
    public boolean isSwapPhoto() {
        return isSwapPhoto;
    }

    /**
     * The image that gesture events go to. ACTION_DOWN, taps, long presses, swap ends and
     * ensureSelectedView all reassign it.
     */
    WDImageTouchView selectedView = null;

    /**
     * With nothing selected, it picks the view of the first cache slot, or of the first live slot
     * when the cache is empty. Otherwise it looks up the view registered under the selected
     * photo's slot name and switches to it when that view holds a different photo.
     */
    public WDImageTouchView ensureSelectedView() {
        if (selectedView == null) {

            if (photoSlotsCache.size() > 0) {
                selectedView = (WDImageTouchView) getImageViewBySlot(photoSlotsCache.get(0));
            } else {
                List<DynamicPhotoSlot> slots = getPhotoSlots();
                if (slots != null && slots.size() > 0) {
                    selectedView = (WDImageTouchView) getImageViewBySlot(slots.get(0));
                }
            }

        } else {
            try {
                DynamicPhoto photo = selectedView.getPhoto();
                WDImageTouchView refView = (WDImageTouchView) getImageViewByName(photo.getSlotName());
                if (!photo.equals(refView.getPhoto())) {
                    selectedView = refView;
                }
            } catch (Exception e) {
                // Any failure in the lookup, such as a missing photo or view, is printed and the
                // current selection is kept.
                e.printStackTrace();
            }
        }
        return selectedView;
    }

    /**
     * Changes only photoEditEnabled, which gates forwarding events to the selected image. It is
     * ignored while forbidAllTouch is true.
     */
    public void setGestureListenerEnabled(boolean enabled) {
        if (forbidAllTouch) {
            Log.e(TAG, "addGestureListener failed, because forbidAllTouch is true ");
            return;
        }
        photoEditEnabled = enabled;
    }

    /**
     * Container coordinates of the last ACTION_DOWN. dragHandle measures the drag distance from
     * this point.
     */
    protected int downX, downY;

    /**
     * Assumes the image's direct parent is a PCUPhotoView; any other parent makes this cast throw.
     */
    private PCUPhotoView getPhotoViewParent(ImageTouchView view) {
        return (PCUPhotoView) view.getParent();
    }

    /**
     * On ACTION_DOWN the image under the finger is selected. A border grab takes the move and up
     * events; otherwise they go to the image in its own coordinates. ACTION_MOVE and ACTION_UP
     * also handle a swap that a long press started. Every path returns true, so the detector
     * always treats the event as consumed.
     */
    @Override
    public boolean onEasyTouch(View view, MotionEvent event) {
        Log.d("test touch", " onEasyTouch " + event);
        if (!touchEnabled) {
            return true;
        }
        if (event == null) {
            Log.e(TAG, "onEasyTouch: event == null");
            return true;
        }
        System.out.println("PageView - onEasyTouch--->>> count = "
                + event.getPointerCount());
        // Masking removes the pointer index, so secondary pointer down and up events reach the
        // default branch.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                selectedView = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                if (selectedView == null) {
                    System.out.println("onTouchEvent--->>>1 m_gesture_imageView = null, photoEditEnable = "
                            + photoEditEnabled);
                } else {
                    // handleDragged is set just before it is tested, so the border check runs on
                    // every down that hits an image.
                    handleDragged = true;
                    setBorderVisible(true);
                    if (handleDragged) {
                        // Computed once, on the first down, from this page's height. Both margins
                        // use pageHeight × 0.19 because the margin rect is zero: a page 1000 px
                        // high gives 190 px for both. dragHandle uses them as the smallest width
                        // or height it will leave a slot.
                        if (handleMarginX <= 0 || handleMarginY <= 0) {

                            RectF handleMargin = new RectF(0, 0, 0, 0);
                            handleMarginX = (int) (handleMargin.left + pageHeight
                                    * 0.19f);
                            handleMarginY = (int) (handleMargin.top + pageHeight
                                    * 0.19f);
                        }
                        isDragHandle = false;
                        // Only a one-finger touch can grab a border; a multi-touch down leaves
                        // isDragHandle false.
                        if (event.getPointerCount() == 1) {
                            isDragHandle = checkHandleDown(downX, downY);
                        }
                        selectedView = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                        // After a border grab the event is not forwarded, so the image does not
                        // pan while its border moves.
                        if (isDragHandle) {
                            Log.d(TAG, "onEasyTouch--->ACTION_DOWN: isDragHandle!");
                            if (showHandles) {
                                setSlotViewsVisible(false);
                            }
                            return true;
                        }
                    }
                    // The view is redrawn only when the touch lands on a slot other than the
                    // bordered one and slot editing is on.
                    if (!isHandleDownValid()) {
                        if (isSlotEditEnabled()) {
                            getContainer().invalidate();
                        }
                    }
                    // The touch state is reset first so that the image starts a new gesture from
                    // this down. The event is then mapped into the coordinates of the image's
                    // photo view.
                    if (photoEditEnabled) {
                        selectedView.setTouchEnabled(photoEditEnabled);
                        selectedView.resetTouchState();
                        selectedView.dispatchTouchEvent(transformEvent(event));
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) event.getX();
                int moveY = (int) event.getY();
                if (selectedView == null) {
                    System.out.println("onTouchEvent--->>>3 m_gesture_imageView = null, photoEditEnable = "
                            + photoEditEnabled);
                } else {
                    // While swapping, the first move records a start point. Once the finger has
                    // moved 5 px on either axis, the dragged image is hidden. Example: start
                    // (100,100) and a move to (103,105) gives dy = 5, so the image is hidden.
                    if (isSwapPhoto() && canSwap()
                            && event.getPointerCount() == 1) {
                        if (swapStartX == -1) {
                            swapStartX = moveX;
                        }
                        if (swapStartY == -1) {
                            swapStartY = moveY;
                        }
                        if (Math.abs(moveX - swapStartX) >= 5 || Math.abs(moveY - swapStartY) >= 5) {
                            selectedView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        handleDragged = true;
                        Log.d("doDynamicChangelayout", isDragHandle + "--" + handleDragged + "--" + event.getPointerCount() + "--" + selectedView.isGestureInProgress());
                        // Border dragging needs a grab at down, a single pointer and no gesture in
                        // progress inside the image. Any other move is forwarded for pan or zoom.
                        if (isDragHandle && handleDragged && event.getPointerCount() == 1 && !selectedView.isGestureInProgress()) {
                            dragHandle(moveX, moveY);
                        } else {
                            if (photoEditEnabled) {
                                selectedView.dispatchTouchEvent(transformEvent(event));
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (selectedView == null) {
                    System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = "
                            + photoEditEnabled);
                } else {
                    // The drop target is found before the swap state is cleared. The dragged image
                    // is made visible again, selection moves to the target (null if the drop point
                    // has no image), and the border is redrawn for the new selection.
                    if (isSwapPhoto && canSwap()) {
                        WDImageTouchView targetView = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                        swapStartX = -1;
                        swapStartY = -1;
                        if (showHandles) {
                            onAfterRefresh();
                        }
                        if (photoEditEnabled) {
                            checkHandles();
                        } else
                            System.out.println("onTouchEvent--->>>2 m_gesture_imageView = null, photoEditEnable = "
                                    + photoEditEnabled);
                        Log.d(TAG, "onEasyTouch--->ACTION_UP: isSwapPhoto!");
                        isSwapPhoto = false;
                        selectedView.setVisibility(View.VISIBLE);
                        selectedView = targetView;
                        this.getContainer().invalidate();
                        setBorderVisible(true);
                    } else if (isDragHandle && handleDragged) {
                        // validSlotData trims overlaps in the cache before commitSlots copies it
                        // to the live slots and notifies the listener. Reversing the order would
                        // commit overlapping geometry.
                        Log.d(TAG, "onEasyTouch--->ACTION_UP: isDragHandle!");
                        isDragHandle = false;
                        validSlotData();
                        commitSlots();
                        if (showHandles) {
                            onAfterRefresh();
                        }

                    } else {
                        if (photoEditEnabled) {
                            selectedView.dispatchTouchEvent(transformEvent(event));
                            checkHandles();
                        }
                    }
                }
                break;
            // A cancel ends any border drag. A pending swap is undone by showing the image again,
            // without changing the selection, and the cancel is still forwarded so the image can
            // end its gesture.
            case MotionEvent.ACTION_CANCEL:
                System.out.println("WDPageView - onEasyTouch--->>>ACTION_CANCEL count = "
                        + event.getPointerCount());
                isDragHandle = false;
                if (selectedView == null) {
                    System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = "
                            + photoEditEnabled);
                } else {
                    if (isSwapPhoto && canSwap()) {
                        swapStartX = -1;
                        swapStartY = -1;
                        isSwapPhoto = false;
                        selectedView.setVisibility(View.VISIBLE);
                        this.getContainer().invalidate();
                    }

                    if (photoEditEnabled) {
                        selectedView.dispatchTouchEvent(transformEvent(event));
                    }

                }
                break;
            default:
                // other actions (e.g. extra pointers) go straight to the selected image
                if (selectedView == null) {
                    // If the down missed every image, a later event such as a second pointer can
                    // still pick the image under it.
                    selectedView = findImageTouchViewAt((int) event.getX(), (int) event.getY());
                }
                if (selectedView != null && photoEditEnabled) {
                    selectedView.setTouchEnabled(photoEditEnabled);
                    selectedView.dispatchTouchEvent(transformEvent(event));
                    return true;
                }
                System.out.println("onTouchEvent--->>>m_gesture_imageView = null, photoEditEnable = "
                        + photoEditEnabled);
                break;
        }
        return true;
    }

    /**
     * When swapOnTap is set and hasPhotoNamed matches the tapped slot, it only snapshots the slots
     * to the cache and redraws. Otherwise onTapAt decides what the tap does.
     */
    @Override
    public void onSingleTap(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        Log.d("test touch", "onSigleTap-" + x + "-" + y);
        if (!singleTapEnabled) {
            Log.e(TAG, "onSingleTap--->return, singleTapEnable = "
                    + singleTapEnabled);
            return;
        }
        if (!touchEnabled) {
            Log.e(TAG, "onSingleTap--->return, touchEnable = " + touchEnabled);
            return;
        }
        selectedView = findImageTouchViewAt(x, y);
        if (selectedView == null) {
            System.out.println("Error!!! WDPageView.onSingleTap--->>>m_gesture_imageView==null");
            return;
        }
        // The tag holds the slot name that refreshSlots set, so it must be a String.
        String slotName = (String) selectedView.getTag();
        if (swapOnTap && hasPhotoNamed(slotName)) {
            saveSlotsToCache();
            getContainer().invalidate();
        } else {
            //refresh if the touch points are on text view or green-warning-lock views
            onTapAt(x, y);
        }
    }

    /**
     * A hit on a warning view takes priority and clicks it; any other tap goes to onHandleClick.
     */
    protected void onTapAt(int x, int y) {
        boolean isTextView = isTextViewAt(x, y);
        Pair<Boolean, View> warning = findWarningAt(x, y);
        if (warning.first) {
            warning.second.performClick();
        } else {
            boolean isPhotoView = isPhotoViewAt(x, y);
            onHandleClick(selectedView, isTextView, isPhotoView);
        }
    }

    /**
     * A double tap only changes the selection to the image under the point.
     */
    @Override
    public void onDoubleTap(int x, int y) {
        Log.d("test touch", " onDoubleTouch " + x + "--" + y);
        if (!doubleTapEnabled) {
            Log.e(TAG, "onDoubleTap--->return, doubleTapEnable = "
                    + doubleTapEnabled);
            return;
        }
        if (!touchEnabled) {
            Log.e(TAG, "onDoubleTap--->return, touchEnable = " + touchEnabled);
            return;
        }
        selectedView = findImageTouchViewAt(x, y);
    }

    /**
     * Shows the border and starts the image's long press. With slot editing on, it first snapshots
     * the slots into the cache, because both swapping and border dragging read the cache. A swap
     * starts only when canSwap allows it, no border is grabbed, no gesture is in progress and the
     * view holds a photo.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        Log.d("test touch", " onLongPress_S " + x + "--" + y);
        if (!longTapEnabled) {
            Log.d(TAG, "onLongPress_S--->return, longTapEnable = "
                    + longTapEnabled);
            Log.e(TAG, "onLongPress_S--->return, longTapEnable = "
                    + longTapEnabled);
            return;
        }
        if (!touchEnabled) {
            Log.e(TAG, "onLongPress_S--->return, touchEnable = " + touchEnabled);
            return;
        }
        selectedView = findImageTouchViewAt(x, y);
        setBorderVisible(true);
        if (selectedView != null) {
            selectedView.startLongPress();
            if (slotEditEnabled) {
                saveSlotsToCache();//保存Slot位置，用于交换图片
                getContainer().invalidate();
                if (canSwap() && !isDragHandle && !selectedView.isGestureInProgress()) {
                    // start swap
                    if (selectedView != null && selectedView.getPhoto() != null) {
                        isSwapPhoto = true;
                    } else {
                        Log.e(TAG, "WDPageView.onLongPress_S--->m_gesture_imageView==null");
                    }
                }
            }
        } else {
            System.out.println("Error!!! WDPageView.onLongPress_S--->>>m_gesture_imageView==null");
        }
    }

    /**
     * A long press reported from the left is handled exactly like onLongPress.
     */
    @Override
    public void onLongPressLeft(MotionEvent e) {
        Log.d("test touch", " onLongPress_L " + (int) e.getX() + "--"
                + (int) e.getY());
        Log.d(TAG, "onLongPress_L--->longTapEnable = " + longTapEnabled);
        onLongPress(e);
    }

    /**
     * Clears the selected image's touch state after the long press ends.
     */
    @Override
    public void onLongPressUp(MotionEvent e) {
        Log.d("test touch", " onLongPressUp " + e);
        if (selectedView != null) {
            selectedView.resetTouchState();
        }
    }

    /**
     * The value -1 means no swap move has been recorded yet; ACTION_UP and ACTION_CANCEL set it
     * back to -1.
     */
    protected int swapStartX = -1;
    protected int swapStartY = -1;

    /**
     * Checks the swipe and touch flags and logs; it takes no other action.
     */
    @Override
    public void onPageLeftSwipe() {
        if (!swipeEnabled) {
            Log.e(TAG, "onPageLeftSwipe--->return, swipeEnable = "
                    + swipeEnabled);
            return;
        }
        if (!touchEnabled) {
            Log.e(TAG, "onPageLeftSwipe--->return, touchEnable = " + touchEnabled);
            return;
        }
    }

    /**
     * Checks the same flags as onPageLeftSwipe; when touch is disabled it logs and then falls
     * through to the end of the method.
     */
    @Override
    public void onPageRightSwipe() {//全局滑动
        if (!swipeEnabled) {
            Log.e(TAG, "onPageRightSwipe--->return, swipeEnable = " + swipeEnabled);
            return;
        }
        if (!touchEnabled) {
            Log.e(TAG, "onPageRightSwipe--->return, touchEnable = "+ touchEnabled);
        }
    }

    /**
     * Name of the slot whose border is shown. showBorder sets it, and onHandleClick and
     * isHandleDownValid compare against it.
     */
    protected String selectedSlotName;

    /**
     * A tap on the image whose border is already showing clicks that image. Any other tap first
     * moves the border to the selected image, and clicks it at once only when its photo view has
     * no image. A null view does nothing, and the result is always true.
     */
    public boolean onHandleClick(View view, boolean isTextView, boolean isPhotoView) {
        ImageTouchView clickImageView = (ImageTouchView) view;
        if (clickImageView != null) {

            ImageView selectedImageView = null;
            if (!TextUtils.isEmpty(selectedSlotName)) {
                selectedImageView = photoSlotViews.get(selectedSlotName);
            }
            if (selectedView == selectedImageView && isBorderVisible()) {
                clickImageView.performClick();
            } else {
                setBorderVisible(true);
                if (!getPhotoViewParent(selectedView).hasImage()) {
                    clickImageView.performClick();
                }
            }
        }
        return true;
    }

    /**
     * A null name returns false at once; otherwise names are compared with compareToIgnoreCase.
     */
    public boolean hasPhotoNamed(String name) {
        if (name == null)
            return false;
        List<WDPhoto> wdPhotos = new ArrayList<>();
        WDPhoto photo;
        for (int i = 0; i < wdPhotos.size(); ++i) {
            photo = wdPhotos.get(i);
            if (photo.getSlotName() != null && photo.getSlotName().compareToIgnoreCase(name) == 0)
                return true;
        }
        return false;
    }

    public boolean isSlotEditEnabled() {
        return slotEditEnabled;
    }

    /**
     * Protected; enterEditMode is the public route that turns slot editing on.
     */
    protected void setSlotEditEnabled(boolean enabled) {
        slotEditEnabled = enabled;
    }

    public void setSwapOnTap(boolean swapOnTap) {
        this.swapOnTap = swapOnTap;
    }

    /**
     * Returns the first live slot whose name matches, ignoring case. An empty or null name, or a
     * null list, gives null.
     */
    public DynamicPhotoSlot getPhotoSlotByName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Log.e(TAG, "getPhotoSlotBySlotName--->slotName==null!");
            return null;
        }
        DynamicPhotoSlot slot = null;
        List<DynamicPhotoSlot> slots = getPhotoSlots();
        if (slots != null) {
            for (DynamicPhotoSlot s : slots) {
                if (s.name.equalsIgnoreCase(slotName)) {
                    slot = s;
                    break;
                }
            }
        }
        return slot;
    }

    /**
     * If nothing is selected it tries ensureSelectedView first, and returns null if that also
     * finds nothing. The slot is then matched to the view's String tag, ignoring case, in the live
     * list.
     */
    public DynamicPhotoSlot getSelectedPhotoSlot() {
        if (selectedView == null) {
            selectedView = ensureSelectedView();
            Log.e(TAG, "getSelectedPhotoSlot--->slot==null!");
            if (selectedView == null)
                return null;
        }
        DynamicPhotoSlot slot = null;
        String slotName = (String) selectedView.getTag();
        List<DynamicPhotoSlot> slots = getPhotoSlots();
        if (slots != null && !slots.isEmpty()) {
            for (DynamicPhotoSlot s : slots) {
                if (s.name.equalsIgnoreCase(slotName)) {
                    slot = s;
                    break;
                }
            }
        }

        return slot;
    }

    /**
     * Works like getSelectedPhotoSlot but searches the cache, so during a drag it returns the
     * edited geometry. An empty cache gives null.
     */
    public DynamicPhotoSlot findSelectedSlotInCache() {
        if (selectedView == null) {
            selectedView = ensureSelectedView();
            Log.e(TAG, "getSelectedPhotoSlot--->slot==null!");
        }
        DynamicPhotoSlot slot = null;
        String slotName = (String) selectedView.getTag();
        for (DynamicPhotoSlot s : photoSlotsCache) {
            if (s.name.equalsIgnoreCase(slotName)) {
                slot = s;
                break;
            }
        }
        return slot;
    }

    /**
     * Exact, case-sensitive lookup by slot.name; a null slot gives null.
     */
    public ImageView getImageViewBySlot(DynamicPhotoSlot slot) {
        if (slot == null) {
            Log.e(TAG, "getImageViewByPhotoSlot--->slot==null!");
            return null;
        }
        if (photoSlotViews == null) {
            Log.e(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
            return null;
        }
        return photoSlotViews.get(slot.name);
    }

    /**
     * Exact lookup by name; an empty or null name gives null without touching the map.
     */
    public ImageView getImageViewByName(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Log.e(TAG, "getImageViewByPhotoSlotName--->slotName==null!");
            return null;
        }
        if (photoSlotViews == null) {
            Log.e(TAG, "getImageViewByPhotoSlot--->photoSlotViews==null!");
            return null;
        }
        return photoSlotViews.get(slotName);
    }

    /**
     * Counts as visible only when the border view exists and is VISIBLE; GONE and INVISIBLE both
     * count as hidden.
     */
    private boolean isBorderVisible() {
        return (borderView != null && borderView.getVisibility() == View.VISIBLE);
    }

    public void setBorderVisible(boolean visible) {
        if (borderView != null) {
            if (visible) {
                showBorder();
            } else {
                hideBorder();
            }
        }
    }

    /**
     * Prefers the cache slot, so the outline follows an edge while it is being dragged, and falls
     * back to the live slot. During a swap, a live slot named by savedSlotName takes over.
     */
    private void showBorder() {
        DynamicPhotoSlot slot = findSelectedSlotInCache();
        if (slot == null) {
            slot = getSelectedPhotoSlot();
        }
        if (isSwapPhoto()) {
            if (savedSlotName != null && getPhotoSlotByName(savedSlotName) != null) {
                slot = getPhotoSlotByName(savedSlotName);
            }
        }
        if (snapFlags == null) {
            snapFlags = new SlotHandles.EdgeFlags();
        }
        // Flags are reset only when the bordered slot changes. updateHandleFlags only ever sets
        // flags, so without this reset the flags from the previous slot would carry over.
        if (slot != null && (TextUtils.isEmpty(selectedSlotName) || !selectedSlotName.equalsIgnoreCase(slot.name))) {
            snapFlags.reset();
            selectedSlotName = slot.name;
        }
        updateHandleFlags(slot, snapFlags);
        if (borderView != null) {
            borderView.setVisibility(View.VISIBLE);
            borderView.showSlot(slot, pageWidth, pageHeight, snapFlags);
        }
    }


    /**
     * GONE also takes the border out of layout, and isBorderVisible then reports false.
     */
    private void hideBorder() {
        if (borderView != null) {
            borderView.setVisibility(View.GONE);
        }
    }

    /**
     * For each other slot, an edge flag is set when this slot's edge lies within 30 of the facing
     * edge: left against the other's right, top against its bottom, right against its left, bottom
     * against its top. Flags already true are skipped and never cleared here.
     */
    protected void updateHandleFlags(DynamicPhotoSlot slot, SlotHandles.EdgeFlags edgeFlags) {
        if (slot == null) {
            Log.e(TAG, "checkHandle--->slot==null!");
            return;
        }
        if (edgeFlags == null) {
            Log.e(TAG, "checkHandle--->param==null!");
            return;
        }
        // A page width below 100 is multiplied by 100, so the fixed 30 threshold still means
        // something for small pages.
        int checkWidth = pageWidth;
        if (checkWidth < 100) {
            checkWidth = checkWidth * 100;
        }
        int checkHeight = pageHeight;
        if (checkHeight < 100) {
            checkHeight = checkHeight * 100;
        }
        List<DynamicPhotoSlot> tempSlots = getPhotoSlots();
        float distance = 30;
        for (DynamicPhotoSlot s : tempSlots) {
            if (slot.name.equalsIgnoreCase(s.name)) {
                continue;
            }
            // Example: with pageWidth 1000, this slot's left edge at 0.5 × 1000 = 500 and another
            // slot spanning 0.2 + 0.29 = 0.49, that slot's right edge is at 490. The gap is 10,
            // which is within 30, so snapLeft is set.
            if (!edgeFlags.snapLeft) {
                float x = checkWidth * slot.x;
                float width = checkWidth * s.width;
                float x2 = checkWidth * s.x;
                float tempD = Math.abs(x - (x2 + width));
                if (tempD <= distance) {
                    edgeFlags.snapLeft = true;
                }
            }
            if (!edgeFlags.snapTop) {
                float y = checkHeight * slot.y;
                float height = checkHeight * s.height;
                float y2 = checkHeight * s.y;
                float tempD = Math.abs(y - (y2 + height));
                if (tempD <= distance) {
                    edgeFlags.snapTop = true;
                }
            }
            if (!edgeFlags.snapRight) {
                float x = checkWidth * slot.x;
                float x2 = checkWidth * slot.width;
                float x3 = checkWidth * s.x;
                float tempD = Math.abs(x + x2 - x3);
                if (tempD <= distance) {
                    edgeFlags.snapRight = true;
                }
            }
            if (!edgeFlags.snapBottom) {
                float y = checkHeight * slot.y;
                float y2 = checkHeight * slot.height;
                float y3 = checkHeight * s.y;
                float tempD = Math.abs(y + y2 - y3);
                if (tempD <= distance) {
                    edgeFlags.snapBottom = true;
                }
            }
        }
    }

    protected String savedSlotName = null;
    protected boolean isDragHandle = false;
    protected boolean handleDragged = false;

    DynamicPhotoSlot currentSlot = null;

    /**
     * Returns false only when both the selected view and the bordered slot's view exist and their
     * tags differ, ignoring case. With no bordered slot the lookup returns null and the result is
     * true.
     */
    protected boolean isHandleDownValid() {
        ImageView imageView = getImageViewByName(selectedSlotName);
        if (selectedView != null && imageView != null) {
            if (!((String) selectedView.getTag()).equalsIgnoreCase((String) imageView.getTag())) {
                Log.e(TAG, "isClickDownOnHandle--->different slot!");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the touch at (x, y) grabs a border of the selected slot (拖动边框)
     * and marks the neighbouring slots whose edges move with it.
     */
    protected synchronized boolean checkHandleDown(int x, int y) {
        // A vertical band 80 px wide around the touch grabs any selected-slot edge whose pixel x
        // falls inside it; a horizontal band does the same for the top and bottom edges. The flags
        // then spread to other slots whose edges line up, and the result is true if any edge of
        // the selected slot was grabbed.
        if (!slotEditEnabled) {
            return false;
        }
        // With an empty cache nothing can be dragged, which is why enterEditMode or a long press
        // must fill it first.
        if (photoSlotsCache == null || photoSlotsCache.size() <= 0) {
            Log.e(TAG, "isClickDownOnHandle--->m_photoSlotsCache==null!");
            return false;
        }
        boolean ret = false;
        isHandleDownValid();
        currentSlot = getSelectedPhotoSlot();

        RectF margin = new RectF(0, 0, 0, 0);
        int offset = 40;
        Rect rect1 = new Rect(x - offset, 0, x + offset, pageHeight);
        // The margins are zero, so a touch within 40 px of the page's left or right side grabs no
        // vertical edge. The page's outer borders therefore never move.
        if (Math.abs((float) x - margin.left * pageWidth) <= offset
                || Math.abs((float) x - (pageWidth - margin.right * pageWidth)) <= offset) {
            currentSlot.handleLeft = false;
            currentSlot.handleRight = false;
        } else {
            // Rect.contains includes the left edge and excludes the right. Example: touch x = 500
            // gives the band 460..540; a slot whose left edge is at 0.48 × 1000 = 480 gets
            // handleLeft.
            currentSlot.handleLeft = rect1.contains((int) (currentSlot.x * pageWidth), 1);
            currentSlot.handleRight = rect1.contains((int) (currentSlot.x * pageWidth + currentSlot.width * pageWidth), 1);
        }

        Rect rect2 = new Rect(0, y - offset, pageWidth, y + offset);
        if (Math.abs((float) y - margin.top * pageHeight) <= offset
                || Math.abs((float) y - (pageHeight - margin.bottom * pageHeight)) <= offset) {
            currentSlot.handleTop = false;
            currentSlot.handleBottom = false;
        } else {
            currentSlot.handleTop = rect2.contains(1, (int) (currentSlot.y * pageHeight));
            currentSlot.handleBottom = rect2.contains(1, (int) (currentSlot.y * pageHeight + currentSlot.height * pageHeight));
        }

        List<DynamicPhotoSlot> tempSlots = getPhotoSlots();
        DynamicPhotoSlot photoSlot, cacheSlot;
        for (int i = 0; tempSlots != null && i < tempSlots.size(); i++) {
            photoSlot = tempSlots.get(i);
            // Live and cache slots are paired by index, so the two lists must match in length and
            // order.
            cacheSlot = photoSlotsCache.get(i);
            if (currentSlot.name.equalsIgnoreCase(photoSlot.name)) {
                // The grabbed slot's flags are written into both lists. Every other slot first has
                // its handles cleared, so flags from an earlier grab cannot survive.
                photoSlot.copyFrom(currentSlot);
                cacheSlot.copyFrom(currentSlot);
            } else {
                photoSlot.clearHandles();
                if (currentSlot.handleLeft || currentSlot.handleRight) {
                    float offsetParam = 30;
                    // Moving the left edge also moves a slot whose right edge is within 30 px of
                    // it, because that slot sits just to the left. Moving the right edge also
                    // moves slots whose right edge lines up with it, because those are stacked
                    // alongside.
                    if (currentSlot.handleLeft) {
                        photoSlot.handleRight = Math.abs(currentSlot.x * pageWidth
                                - (photoSlot.x * pageWidth + photoSlot.width * pageWidth)) <= offsetParam;
                    }
                    if (currentSlot.handleRight && !photoSlot.handleRight) {
                        photoSlot.handleRight = Math.abs(currentSlot.x * pageWidth
                                + currentSlot.width * pageWidth
                                - (photoSlot.x * pageWidth + photoSlot.width * pageWidth)) <= offsetParam;
                    }
                    // The cache copy must get the same flag because updateNeighbors reads flags
                    // from the cache.
                    cacheSlot.handleRight = photoSlot.handleRight;

                    // Slots whose left edge is within 30 px of the moving right edge, or that
                    // share the moving left edge, follow with their own left edge.
                    if (currentSlot.handleRight) {
                        photoSlot.handleLeft = Math.abs(currentSlot.x * pageWidth + currentSlot.width * pageWidth - photoSlot.x
                                * pageWidth) <= offsetParam;
                    }
                    if (currentSlot.handleLeft && !photoSlot.handleLeft) {
                        photoSlot.handleLeft = Math.abs(currentSlot.x * pageWidth - photoSlot.x * pageWidth) <= offsetParam;
                    }
                    cacheSlot.handleLeft = photoSlot.handleLeft;
                }
                // The vertical case mirrors the horizontal one: neighbours above get handleBottom
                // and neighbours below get handleTop.
                if (currentSlot.handleTop || currentSlot.handleBottom) {
                    float offsetParam = 30;
                    if (currentSlot.handleTop) {
                        photoSlot.handleBottom = Math.abs(currentSlot.y * pageHeight
                                - (photoSlot.y * pageHeight + photoSlot.height * pageHeight)) <= offsetParam;
                    }
                    if (currentSlot.handleBottom && !photoSlot.handleBottom) {
                        photoSlot.handleBottom = Math.abs(currentSlot.y * pageHeight + currentSlot.height * pageHeight
                                - (photoSlot.y * pageHeight + photoSlot.height * pageHeight)) <= offsetParam;
                    }
                    cacheSlot.handleBottom = photoSlot.handleBottom;

                    if (currentSlot.handleBottom) {
                        photoSlot.handleTop = Math.abs(currentSlot.y * pageHeight + currentSlot.height * pageHeight
                                - photoSlot.y * pageHeight) <= offsetParam;
                    }
                    if (currentSlot.handleTop && !photoSlot.handleTop) {
                        photoSlot.handleTop = Math.abs(currentSlot.y * pageHeight - photoSlot.y * pageHeight) <= offsetParam;
                    }
                    cacheSlot.handleTop = photoSlot.handleTop;
                }
            }
        }
        updateNeighbors();
        if (currentSlot.handleLeft || currentSlot.handleRight || currentSlot.handleTop || currentSlot.handleBottom) {
            ret = true;
        }
        return ret;
    }

    /**
     * The nearest slots around the grabbed border. updateNeighbors sets them on each grab, and
     * dragHandle uses them to limit how far a border may move.
     */
    DynamicPhotoSlot leftNeighbor = null, topNeighbor = null, rightNeighbor = null, bottomNeighbor = null;

    /**
     * Among cache slots whose right edge moves, it keeps the one with the largest x; for example,
     * of x 0.1 and 0.3 it keeps 0.3. It keeps the largest y for moving bottom edges, and the
     * smallest width or height for moving left or top edges. The grabbed slot's own flags are in
     * the cache too, so it can be one of these neighbours.
     */
    protected synchronized void updateNeighbors() {
        leftNeighbor = null;
        topNeighbor = null;
        rightNeighbor = null;
        bottomNeighbor = null;
        List<DynamicPhotoSlot> tempSlots = getPhotoSlots();
        DynamicPhotoSlot photoSlot, cacheSlot;
        for (int i = 0; i < photoSlotsCache.size(); i++) {
            photoSlot = tempSlots.get(i);
            cacheSlot = photoSlotsCache.get(i);
            if (cacheSlot.handleRight) {
                if (leftNeighbor != null) {
                    if (leftNeighbor.x < photoSlot.x) {
                        leftNeighbor = photoSlot;
                    }
                } else {
                    leftNeighbor = photoSlot;
                }
            }
            if (cacheSlot.handleBottom) {
                if (topNeighbor != null) {
                    if (topNeighbor.y < photoSlot.y) {
                        topNeighbor = photoSlot;
                    }
                } else {
                    topNeighbor = photoSlot;
                }
            }
            if (cacheSlot.handleLeft) {
                if (rightNeighbor != null) {
                    if (rightNeighbor.width > photoSlot.width) {
                        rightNeighbor = photoSlot;
                    }
                } else {
                    rightNeighbor = photoSlot;
                }
            }
            if (cacheSlot.handleTop) {
                if (bottomNeighbor != null) {
                    if (bottomNeighbor.height > photoSlot.height) {
                        bottomNeighbor = photoSlot;
                    }
                } else {
                    bottomNeighbor = photoSlot;
                }
            }
        }
    }

    /**
     * Moves the grabbed slot borders by the drag distance (后台拖动, 两个Handle控制四个边);
     * the results are written into the slot cache.
     */
    protected synchronized void dragHandle(int p_x, int p_y) {
        // A null currentSlot means no border was grabbed at down, so the move is ignored.
        if (currentSlot == null) {
            Log.e(TAG, "doDynamicChangelayout--->m_currentSlot==null!");
            return;
        }
        if (photoSlotsCache == null || photoSlotsCache.size() <= 0) {
            Log.e(TAG, "doDynamicChangelayout--->m_photoSlotsCache==null!");
            return;
        }
        // The distance is measured from the down point, not from the last move. Each call
        // therefore rebuilds the frames from the unchanged live slots plus the total drag.
        int new_x = p_x - downX;
        int new_y = p_y - downY;
        Log.d(TAG, "doDynamicChangelayout--->new_x = " + new_x
                + ", new_y = " + new_y);
        List<DynamicPhotoSlot> tempSlots = getPhotoSlots();
        int canXOffset, canYOffset;
        canXOffset = handleMarginX;
        canYOffset = handleMarginY;
        for (int i = 0; tempSlots != null && i < tempSlots.size(); i++) {
            DynamicPhotoSlot photoSlot = tempSlots.get(i);
            if (!photoSlot.handleLeft) {
                if (photoSlot.handleRight) {

                } else {

                }
            }
            if (!photoSlot.handleTop) {
                if (photoSlot.handleBottom) {

                } else {

                }
            }
        }

        Log.d(TAG, "doDynamicChangelayout--->p_x = " + p_x + ", p_y = " + p_y);

        for (int i = 0; i < tempSlots.size(); i++) {
            DynamicPhotoSlot photoSlot = tempSlots.get(i);
            DynamicPhotoSlot cacheSlot = photoSlotsCache.get(i);

            ImageView imageView = getImageViewBySlot(photoSlot);
            if (imageView == null) {
                Log.e(TAG, "doDynamicChangelayout--->imageView = null! slot = " + photoSlot.name);
                continue;
            }
            // Slots with no grabbed edge keep their frame and are skipped.
            if (!photoSlot.handleLeft && !photoSlot.handleTop && !photoSlot.handleRight && !photoSlot.handleBottom) {
                Log.d(TAG, "doDynamicChangelayout--->no need to move! slot = " + photoSlot.name);
                continue;
            }
            // The starting frame is the live slot in pixels, anchored at the top left so that the
            // margins act as x and y.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DeviceUtils.mathRound2Int(photoSlot.width * pageWidth),
                    DeviceUtils.mathRound2Int(photoSlot.height * pageHeight));
            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.leftMargin = DeviceUtils.mathRound2Int(photoSlot.x * pageWidth);
            params.topMargin = DeviceUtils.mathRound2Int(photoSlot.y * pageHeight);
            if (photoSlot.handleLeft) {// 左拖
                Log.d(TAG, "doDynamicChangelayout--->isHandleOnLeft: name = " + photoSlot.name);
                // Clamping keeps at least canXOffset pixels in every affected slot. Example: width
                // 0.3 × 1000 = 300, a margin of 190 and a drag of +150 would leave 150, so new_x
                // becomes 300 − 190 = 110 and the width ends at 190.
                if (new_x >= 0) {
                    if (photoSlot.width * pageWidth - Math.abs(new_x) < canXOffset) {
                        new_x = (int) (photoSlot.width * pageWidth - canXOffset);
                    }
                    if (rightNeighbor != null && photoSlot.width > rightNeighbor.width && rightNeighbor.width * pageWidth
                            - Math.abs(new_x) < canXOffset) {
                        new_x = (int) (rightNeighbor.width * pageWidth - canXOffset);
                    }
                } else {
                    if (leftNeighbor != null
                            && leftNeighbor.width * pageWidth - Math.abs(new_x) < canXOffset) {
                        // Dragging left is limited by the left neighbour's width, so that
                        // neighbour is not shrunk below the margin either.
                        new_x = ((int) (leftNeighbor.width * pageWidth - canXOffset)) * -1;
                    }
                }
                // A left-edge move shifts the origin and changes the width by the same amount, so
                // the right edge stays fixed.
                params.leftMargin += new_x;
                params.width -= new_x;
            }
            if (photoSlot.handleRight) {// 右拖
                Log.d(TAG, "doDynamicChangelayout--->isHandleOnRight: name = " + photoSlot.name);
                if (new_x >= 0) {
                    if (rightNeighbor != null
                            && rightNeighbor.width * pageWidth - Math.abs(new_x) < canXOffset) {
                        new_x = ((int) (rightNeighbor.width * pageWidth - canXOffset));
                    }
                } else {
                    if (photoSlot.width * pageWidth - Math.abs(new_x) < canXOffset) {
                        new_x = ((int) (photoSlot.width * pageWidth - canXOffset)) * -1;
                    }
                    if (leftNeighbor != null && photoSlot.width > leftNeighbor.width && leftNeighbor.width * pageWidth
                            - Math.abs(new_x) < canXOffset) {
                        new_x = ((int) (leftNeighbor.width * pageWidth - canXOffset)) * -1;
                    }
                }
                // A right-edge move changes only the width; the clamps mirror those of the left
                // edge.
                params.width += new_x;
            }
            if (photoSlot.handleTop) {// 上拖
                Log.d(TAG, "doDynamicChangelayout--->isHandleOnTop: name = " + photoSlot.name);
                if (new_y >= 0) {
                    if (photoSlot.height * pageHeight - Math.abs(new_y) < canYOffset) {
                        new_y = (int) (photoSlot.height * pageHeight - canYOffset);
                    }
                    if (bottomNeighbor != null && photoSlot.height > bottomNeighbor.height
                            && bottomNeighbor.height * pageHeight - Math.abs(new_y) < canYOffset) {
                        new_y = (int) (bottomNeighbor.height * pageHeight - canYOffset);
                    }
                } else {
                    if (topNeighbor != null
                            && topNeighbor.height * pageHeight - Math.abs(new_y) < canYOffset) {
                        new_y = ((int) (topNeighbor.height * pageHeight - canYOffset)) * -1;
                    }
                }
                // Top-edge moves shift the origin and shrink the height by the same amount, with
                // the same clamps as the left edge.
                params.topMargin += new_y;
                params.height -= new_y;
            }
            if (photoSlot.handleBottom) {// 下拖
                Log.d(TAG, "doDynamicChangelayout--->isHandleOnBottom: name = " + photoSlot.name);
                if (new_y >= 0) {
                    if (bottomNeighbor != null
                            && bottomNeighbor.height * pageHeight - Math.abs(new_y) < canYOffset) {
                        new_y = (int) (bottomNeighbor.height * pageHeight - canYOffset);
                    }
                } else {
                    if (photoSlot.height * pageHeight - Math.abs(new_y) < canYOffset) {
                        new_y = ((int) (photoSlot.height * pageHeight - canYOffset)) * -1;
                    }
                    if (topNeighbor != null && photoSlot.height > topNeighbor.height && topNeighbor.height * pageHeight
                            - Math.abs(new_y) < canYOffset) {
                        new_y = ((int) (topNeighbor.height * pageHeight - canYOffset)) * -1;
                    }
                }
                // Bottom-edge moves change only the height.
                params.height += new_y;
            }

            // The new frame is stored back as fractions in the cache; for example, a margin of 190
            // on a 1000 px page becomes 0.19. new_x and new_y keep any clamp for the later slots
            // in the loop, so edges that move together stay aligned.
            cacheSlot.x = ((float) params.leftMargin) / pageWidth;
            cacheSlot.y = ((float) params.topMargin) / pageHeight;
            cacheSlot.width = ((float) params.width) / pageWidth;
            cacheSlot.height = ((float) params.height) / pageHeight;
            getContainer().invalidate();
            if (imageView.getParent() instanceof PCUPhotoView) {
                ((PCUPhotoView) imageView.getParent()).showOverlay(params);
            }

            // The image refreshes from the cache entry written just above, so its mask is rebuilt
            // for the new size.
            refreshImageTouchViewByCache((WDImageTouchView) imageView, false);

            setBorderVisible(true);
        }
    }

    /**
     * Static, so the first page to receive a touch sets these for every PageView, even pages of a
     * different height.
     */
    protected static int handleMarginX;
    protected static int handleMarginY;

    /**
     * Checks each pair of cache slots once, with i < j, and shrinks only the earlier one when they
     * overlap. It is called at the end of a drag, before commitSlots.
     */
    protected synchronized void validSlotData() {
        for (int i = 0; i < photoSlotsCache.size(); i++) {
            DynamicPhotoSlot tempSlot = photoSlotsCache.get(i);
            RectF rect1 = new RectF(tempSlot.x * pageWidth, tempSlot.y
                    * pageHeight, tempSlot.x * pageWidth + tempSlot.width
                    * pageWidth, tempSlot.y * pageHeight + tempSlot.height
                    * pageHeight);
            for (int j = i + 1; j < photoSlotsCache.size(); j++) {
                DynamicPhotoSlot s = photoSlotsCache.get(j);
                RectF rect2 = new RectF(s.x * pageWidth, s.y * pageHeight, s.x
                        * pageWidth + s.width * pageWidth,
                        s.y * pageHeight + s.height * pageHeight);
                // RectF.intersects needs a real overlap; edges that only touch do not count.
                if (RectF.intersects(rect1, rect2)) {
                    if (rect1.bottom > rect2.top && rect1.bottom < rect2.bottom) {
                        Log.e(TAG, "validSlotData - vertical");
                        // The earlier slot's bottom is moved to sit 1% of the page width above the
                        // later slot's top. Example with a 1000 × 1000 page: bottom 520, top 500,
                        // so the height drops by (20 + 10) / 1000 = 0.03 and the bottom ends at
                        // 490.
                        tempSlot.height -= (rect1.bottom - rect2.top + pageWidth
                                * 0.01f)
                                / pageHeight;
                    }
                    if (rect1.right > rect2.left && rect1.right < rect2.right) {
                        Log.e(TAG, "validSlotData - horizontal");
                        tempSlot.width -= (rect1.right - rect2.left + pageWidth
                                * 0.01f)
                                / pageWidth;
                    }
                }
            }
            // A negative width is replaced by the gap to a slot on the same row (y within 0.01) to
            // its right. After the first assignment, only a smaller positive gap replaces it, so
            // the nearest such slot wins.
            if (tempSlot.width < 0) {
                for (int j = 0; j < photoSlotsCache.size(); j++) {
                    DynamicPhotoSlot s = photoSlotsCache.get(j);
                    if (tempSlot.name.equalsIgnoreCase(s.name)) {
                        continue;
                    }
                    if (Math.abs(tempSlot.y - s.y) <= 0.01f
                            && tempSlot.x < s.x) {
                        float distance = s.x - 0.01f - tempSlot.x;
                        if (distance < tempSlot.width && tempSlot.width > 0
                                || tempSlot.width < 0) {
                            tempSlot.width = distance;
                        }
                    }
                }
            }
            // Heights that went negative are repaired the same way, using slots in the same column
            // (x within 0.01) below this one.
            if (tempSlot.height < 0) {
                for (int j = 0; j < photoSlotsCache.size(); j++) {
                    DynamicPhotoSlot s = photoSlotsCache.get(j);
                    if (tempSlot.name.equalsIgnoreCase(s.name)) {
                        continue;
                    }
                    if (Math.abs(tempSlot.x - s.x) <= 0.01f
                            && tempSlot.y < s.y) {
                        float distance = s.y - 0.01f - tempSlot.y;
                        if (distance < tempSlot.height && tempSlot.height > 0
                                || tempSlot.height < 0) {
                            tempSlot.height = distance;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies each cache entry into the live slot at the same index, so the live list must be at
     * least as long as the cache. The listener receives the cache list object itself, which the
     * next saveSlotsToCache clears and refills.
     */
    public synchronized void commitSlots() {
        for (int i = 0; i < photoSlotsCache.size(); i++) {
            DynamicPhotoSlot tempSlot = photoSlotsCache.get(i);

            DynamicPhotoSlot s = getPhotoSlots().get(i);
            s.copyFrom(tempSlot);
        }
        if (listener != null) {
            listener.onSlotsChanged(photoSlotsCache);
        }
    }

    /**
     * Clears the cache, then builds a new DynamicPhotoSlot from each live slot, in the same order,
     * so indexes match photoSlots. A null live list leaves the cache empty.
     */
    protected void saveSlotsToCache() {
        if (photoSlotsCache.size() > 0) {
            photoSlotsCache.clear();
        }
        List<DynamicPhotoSlot> tempSlots = getPhotoSlots();
        if (tempSlots == null) {
            Log.e(TAG, "savePhotoSlotReal2Cache--->photoSlots == null");
            return;
        }

        for (DynamicPhotoSlot photoSlot : tempSlots) {
            DynamicPhotoSlot newSlot = new DynamicPhotoSlot(photoSlot);
            photoSlotsCache.add(newSlot);
        }
    }

    /**
     * Walks the cache by name, so nothing changes while the cache is empty. Hidden views use GONE,
     * which also removes them from layout.
     */
    protected void setSlotViewsVisible(boolean visible) {
        ImageView imageView;
        for (int i = 0; i < photoSlotsCache.size(); i++) {
            DynamicPhotoSlot s = photoSlotsCache.get(i);
            imageView = hiddenSlotViews.get(s.name);
            if (imageView != null) {
                imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Turns on slot editing and swapOnTap and makes sure something is selected. The cache is
     * filled only when a selection exists; otherwise it stays as it was, and an empty cache keeps
     * border grabs from working.
     */
    public void enterEditMode() {
        setSlotEditEnabled(true);
        setSwapOnTap(true);
        if (selectedView == null) {
            selectedView = ensureSelectedView();
        }
        if (selectedView != null) {
            saveSlotsToCache();
            getContainer().invalidate();
        }
    }

    /**
     * Rounds left and width separately, then adds 1 px to the width when the two rounding losses
     * add up to at least half a pixel, so the right edge does not fall short. Example: if 100.4
     * rounds to 100 and 200.3 rounds to 200, the losses sum to 0.7, so the width becomes 201.
     */
    protected FrameLayout.LayoutParams buildLayoutParams(DynamicPhotoSlot slot) {
        int width = DeviceUtils.mathRound2Int(slot.width * pageWidth);
        int left = DeviceUtils.mathRound2Int(slot.x * pageWidth);
        if (slot.width * pageWidth - width + (slot.x * pageWidth - left) >= 0.5f) {
            width += 1;
        }
        // The height gets the same correction, using the top edge.
        int height = DeviceUtils.mathRound2Int(slot.height * pageHeight);
        int top = DeviceUtils.mathRound2Int(slot.y * pageHeight);
        if (slot.height * pageHeight - height + (slot.y * pageHeight - top) >= 0.5f) {
            height += 1;
        }
        FrameLayout.LayoutParams rel_lp = new FrameLayout.LayoutParams(width, height);
        rel_lp.leftMargin = left;
        rel_lp.topMargin = top;
        return rel_lp;
    }

    /**
     * Maps a container event into the coordinates of the selected image's PCUPhotoView, so
     * selectedView must be set before this is called.
     */
    MotionEvent transformEvent(MotionEvent e) {
        return EventTransformer.transformEventForChildren(e, container, getPhotoViewParent(selectedView));
    }

    /**
     * Keeps one listener; a later call replaces the earlier one.
     */
    public void setListener(OnSlotsChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Empty hook. It runs after a swap or a border drag when showHandles is true, and from
     * checkHandles.
     */
    protected void onAfterRefresh() {
    }

    /**
     * Always allows swaps here; a subclass can override it to block them.
     */
    public boolean canSwap() {
        return true;
    }
}
