/*
 * Turns a stored dynamic item and its template layout into the per-slot positions and image data a
 * PCUView draws, then builds that view. buildLayoutMap finds the item, its layout and backdrop,
 * fits the upsell template into the view size, and fills a map keyed by fixed names (overlay,
 * overlay_layout, sample, mask_layer, background, foreground), by element id and by photo slot
 * name. createView sets a view up from such a map in one of two ways, chosen by the current
 * template type. The shared instance carries a pending edit slot name from setSlotName to the next
 * createView.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicPhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.SlotLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateBackdrop;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateElement;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption2;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Reached through getInstance, which creates the instance lazily on first call; the constructor is
 * protected, so subclasses can also be made.
 */
public class DynamicPageBuilder {
    private static final String TAG = "b";

    private static DynamicPageBuilder instance = null;

    private String slotName;

    protected DynamicPageBuilder() { }

    public static DynamicPageBuilder getInstance() {
        if (instance == null) {
            instance = new DynamicPageBuilder();
        }

        return instance;
    }

    // Slot to open for editing in the next view built by createView; cleared once used
    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    /**
     * Returns null when itemId is empty or no item is stored under it. For DynamicTemplateV2 and
     * UTDTemplate it marks the flags animated and passes the template's z-order and the layout's
     * element names to setup. Any other type gets setupSimple with animation off. The caller's
     * complexViewFlags object is changed in place.
     */
    public PCUView createView(Context context, String itemId, HashMap<String, PCUView.SlotData> complexLayoutData, ArrayList<String> photoSlotNames, ArrayList<String> textSlotNames, PCUView.ViewFlags complexViewFlags, PCUView.ViewListener viewListener) {
        if (TextUtils.isEmpty(itemId)) {
            Logger.e(TAG, "template id == null!");
            return null;
        }

        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemId);
        if (item == null) {
            return null;
        }

        // Looked up before the type switch, but only the animated branch uses it, calling
        // getZOrder on it.
        DynamicTemplate productTemplate = DynamicProductManager.getInstance().getTemplate(item.getTemplateId());

        PCUView pcuView = new PCUView(context);
        // The pending name goes to this view and is then cleared, so it affects one view only; a
        // later call without another setSlotName passes null.
        pcuView.setEditSlotName(slotName);
        slotName = null;

        pcuView.setItem(item);

        switch (DynamicProductManager.getInstance().getCurrentTemplateType()) {
            case DynamicTemplateV2:
            case UTDTemplate:
                complexViewFlags.isAnimated = true;
                pcuView.setup(context, complexLayoutData, productTemplate.getZOrder(), getElementNames(item.getTemplateId(), item.getLayoutId()), photoSlotNames, textSlotNames, complexViewFlags, viewListener);
                break;

            default:
                complexViewFlags.isAnimated = false;
                pcuView.setupSimple(context, complexLayoutData, photoSlotNames, textSlotNames, complexViewFlags, viewListener);
        }

        return pcuView;
    }

    /**
     * Returns null when the item or its layout is missing. Boxes are in view pixels:
     * overlay_layout is the scaled template moved to the centering margins, while the other boxes
     * use the scaled frame without that offset. Element and photo slots take their x, y, w, h as
     * fractions of the sample box. A key used twice keeps only the last entry, so an element id or
     * slot name equal to a fixed key or to another id replaces it.
     */
    public HashMap<String, PCUView.SlotData> buildLayoutMap(String itemId, String overlayImagePath, int viewWidth, int viewHeight, UpsellTemplate upsellTemplate) {
        DynamicItem item = DynamicItemRepository.getInstance().getItem(itemId);
        if (item == null) {
            return null;
        }

        DynamicProductManager.ProductConfig productConfig = DynamicProductManager.getInstance().getCurrentConfig();

        HashMap<String, PCUView.SlotData> slotDataMap = new HashMap<>();

        TemplateLayout layout = DynamicProductManager.getInstance().findTemplateSlot(item.getTemplateId(), item.getLayoutId());
        if (layout == null) {
            return null;
        }
        // May be null when the layout has no theme for the item's background id; background and
        // foreground then get no image path.
        TemplateBackdrop backdrop = layout.findTheme(item.getBackgroundId());
        // Used only for its page_bg style on photo slots below; a null result skips that step.
        UpsellScreenConfig screenConfig = DynamicProductManager.getInstance().getTemplateSlot("designer");

        float factor = 0.08571429f; // 3 / 35
        // With blur extents, the sample, mask, background and foreground boxes grow by this share
        // of the frame on each axis, half on each side. For example, a 350 x 700 frame gains 30 x
        // 60, and its left and top move back by 15 and 30 before scaling.
        float blurExtentsW = 0;
        if (layout.hasBlurExtents()) {
            blurExtentsW = upsellTemplate.frame.width() * factor;
        }

        float blurExtentsH = 0;
        if (layout.hasBlurExtents()) {
            blurExtentsH = upsellTemplate.frame.height() * factor;
        }

        // Setup our slots based on the template we received
        RectF tfs = new RectF(upsellTemplate.frame);

        // Scale from template units to view pixels; cW and cH become the left and top margins that
        // center the scaled template. For example, a 1000 x 800 view, a 500 x 500 template and a
        // scale of 1.6 give margins (1000 - 800) / 2 = 100 and 0.
        float upscale = DeviceUtils.getScaleForFitCenter(viewWidth, viewHeight, upsellTemplate.width, upsellTemplate.height);
        int cW = viewWidth;
        int cH = viewHeight;
        cW = (int) ((cW - (upsellTemplate.width * upscale)) / 2f);
        cH = (int) ((cH - (upsellTemplate.height * upscale)) / 2f);

        // overlay image data
        PCUView.SlotData overlayImageSlotData = new PCUView.SlotData();
        // The overlay image gets -1 for width and height at 0,0 and keeps its size in unscaled
        // template units, unlike the pixel boxes built below.
        overlayImageSlotData.width = -1;
        overlayImageSlotData.height = -1;
        overlayImageSlotData.left = 0;
        overlayImageSlotData.top = 0;
        overlayImageSlotData.imagePath = overlayImagePath;
        overlayImageSlotData.size = new PointF(upsellTemplate.width, upsellTemplate.height);
        slotDataMap.put("overlay", overlayImageSlotData);

        // overlay layout data
        PCUView.SlotData overlayLayoutSlotData = new PCUView.SlotData();
        overlayLayoutSlotData.width = (int) (upsellTemplate.width * upscale);
        overlayLayoutSlotData.height = (int) (upsellTemplate.height * upscale);
        overlayLayoutSlotData.left = cW;
        overlayLayoutSlotData.top = cH;

        // Radii are scaled one by one; the array length follows the template's own array.
        overlayLayoutSlotData.cornerPoints = new float[upsellTemplate.cornerRadii.length];
        for (int i = 0; i < upsellTemplate.cornerRadii.length; i++) {
            overlayLayoutSlotData.cornerPoints[i] = upsellTemplate.cornerRadii[i] * upscale;
        }

        overlayLayoutSlotData.cornerMap = new LinkedHashMap<>();
        overlayLayoutSlotData.slotMap = new LinkedHashMap<>();

        // Only TemplateShape elements are used; other kinds are skipped. Each shape's scaled
        // bounds map to its scaled radii, and shapes with slot names also map a copy of the bounds
        // to a copy of the names. The linked maps keep template order. RectF compares by value, so
        // shapes with equal bounds share one entry and the later shape wins.
        for (Object o : upsellTemplate.elements) {
            if (o instanceof SlotLayout.TemplateShape) {
                SlotLayout.TemplateShape ts = (SlotLayout.TemplateShape) o;
                RectF tpBounds = new RectF(
                        ts.bounds.left * upscale,
                        ts.bounds.top * upscale,
                        ts.bounds.right * upscale,
                        ts.bounds.bottom * upscale);

                // Entries that ts.cornerRadii does not supply stay 0.
                float[] cRadius = new float[8];
                for (int i = 0; i < ts.cornerRadii.length; i++) {
                    cRadius[i] = ts.cornerRadii[i] * upscale;
                }

                overlayLayoutSlotData.cornerMap.put(tpBounds, cRadius);

                if (ts.slotNames != null && !ts.slotNames.isEmpty()) {
                    overlayLayoutSlotData.slotMap.put(new RectF(tpBounds), new ArrayList<>(ts.slotNames));
                }
            }
        }

        // Carries the item's raw layout id.
        overlayLayoutSlotData.layoutStyle = item.getLayoutId();

        slotDataMap.put("overlay_layout", overlayLayoutSlotData);

        PCUView.SlotData sampleImageSlotData = new PCUView.SlotData();
        // The scaled frame widened by the blur extents. Its width and height are the reference
        // that element and photo fractions multiply below.
        sampleImageSlotData.width = (int) ((tfs.width() + blurExtentsW) * upscale);
        sampleImageSlotData.height = (int) ((tfs.height() + blurExtentsH) * upscale);
        sampleImageSlotData.left = (int) ((tfs.left - (blurExtentsW / 2f)) * upscale);
        sampleImageSlotData.top = (int) ((tfs.top - (blurExtentsH / 2f)) * upscale);
        sampleImageSlotData.imagePath = layout.getThumbnail();
        slotDataMap.put("sample", sampleImageSlotData);

        // mask_layer, background and foreground copy the sample box exactly; only the image path
        // differs.
        PCUView.SlotData sampleImageMaskSlotData = new PCUView.SlotData();
        sampleImageMaskSlotData.width = (int) ((tfs.width() + blurExtentsW) * upscale);
        sampleImageMaskSlotData.height = (int) ((tfs.height() + blurExtentsH) * upscale);
        sampleImageMaskSlotData.left = (int) ((tfs.left - (blurExtentsW / 2f)) * upscale);
        sampleImageMaskSlotData.top = (int) ((tfs.top - (blurExtentsH / 2f)) * upscale);
        sampleImageMaskSlotData.imagePath = layout.getMaskLayer();
        slotDataMap.put("mask_layer", sampleImageMaskSlotData);

        PCUView.SlotData bgImageSlotData = new PCUView.SlotData();
        bgImageSlotData.width = (int) ((tfs.width() + blurExtentsW) * upscale);
        bgImageSlotData.height = (int) ((tfs.height() + blurExtentsH) * upscale);
        bgImageSlotData.left = (int) ((tfs.left - (blurExtentsW / 2f)) * upscale);
        bgImageSlotData.top = (int) ((tfs.top - (blurExtentsH / 2f)) * upscale);
        if (backdrop != null) {
            bgImageSlotData.imagePath = backdrop.background;
        }
        slotDataMap.put("background", bgImageSlotData);

        PCUView.SlotData fgImageSlotData = new PCUView.SlotData();
        fgImageSlotData.width = (int) ((tfs.width() + blurExtentsW) * upscale);
        fgImageSlotData.height = (int) ((tfs.height() + blurExtentsH) * upscale);
        fgImageSlotData.left = (int) ((tfs.left - (blurExtentsW / 2f)) * upscale);
        fgImageSlotData.top = (int) ((tfs.top - (blurExtentsH / 2f)) * upscale);
        if (backdrop != null) {
            fgImageSlotData.imagePath = backdrop.foreground;
        }
        slotDataMap.put("foreground", fgImageSlotData);

        // Each element becomes a box at fractions of the sample box, with width and height rounded
        // up and left and top truncated. For example, a 400 px sample with x 0.25 and w 0.5 gives
        // left 100 and width 200.
        for (TemplateElement te : layout.getElements()) {
            PCUView.SlotData elementImageSlotData = new PCUView.SlotData();
            elementImageSlotData.width = (int) Math.ceil(sampleImageSlotData.width * te.w);
            elementImageSlotData.height = (int) Math.ceil(sampleImageSlotData.height * te.h);
            elementImageSlotData.left = (int) (te.x * sampleImageSlotData.width);
            elementImageSlotData.top = (int) (te.y * sampleImageSlotData.height);

            // Default image: the element's own URL, or the first candidate's URL when that is
            // empty.
            if (TextUtils.isEmpty(te.imageUrl)) {
                elementImageSlotData.imagePath = te.candidates.get(0).imageUrl;
            } else {
                elementImageSlotData.imagePath = te.imageUrl;
            }

            // If the item stores a value under the element id, the candidate with that exact name
            // replaces the default. When no name matches, the default stays.
            if (item.getFieldValue(te.id) != null) {
                for (TemplateElement.ColorCandidate cc : te.candidates) {
                    if (TextUtils.equals(cc.name, item.getFieldValue(te.id))) {
                        elementImageSlotData.imagePath = cc.imageUrl;
                        break;
                    }
                }
            }

            slotDataMap.put(te.id, elementImageSlotData);
        }

        for (DynamicPhotoSlot dps : layout.getSlots()) {
            // Non-master members of a group look up photos and cart items by the group id, so they
            // show the master's photo. Masters and ungrouped slots use their own name.
            String photoSlotKey = (!TextUtils.isEmpty(dps.groupId) && !dps.groupMaster) ? dps.groupId : dps.name;

            PCUView.SlotData photoImageSlotData = new PCUView.SlotData();
            // Enabled only when the slot allows snapshots and does not block them.
            photoImageSlotData.snapshotEnabled = dps.snapshotAllowed && !dps.snapshotBlocked;

            // Only the first photo whose slot name equals the key is used. A cart item for that
            // key supplies the preview image and edit info. Without one, imagePath stays empty,
            // but imageMeta is still taken from the photo.
            for (DynamicPhoto dp : item.getPhotos()) {
                if (TextUtils.equals(photoSlotKey, dp.getSlotName())) {
                    MDCart.MDCartItem cartItem = item.getCartItemForPhoto(photoSlotKey);
                    if (cartItem != null) {
                        photoImageSlotData.imagePath = cartItem.getPreview();
                        photoImageSlotData.editInfo = cartItem.getImageMeta(item.getSkuKey());
                    }

                    photoImageSlotData.imageMeta = dp.getEditMeta();

                    // A photo marked snapshot-disabled hides the snapshot; otherwise visibility
                    // follows snapshotEnabled.
                    if (dp.isSnapshotDisabled()) {
                        photoImageSlotData.snapshotVisible = false;
                    } else {
                        photoImageSlotData.snapshotVisible = photoImageSlotData.snapshotEnabled;
                    }

                    break;
                }
            }

            // An item slot with the same name overrides only the layout slot's position and size.
            // Rotation, corners, label and the rest still come from the layout slot.
            DynamicPhotoSlot customSlot = CollectionsKt.firstOrNull(item.getPhotoSlots(), new Function1<DynamicPhotoSlot, Boolean>() {
                @Override
                public Boolean invoke(DynamicPhotoSlot target) {
                    return dps.name.equals(target.name);
                }
            });

            if (customSlot != null) {
                photoImageSlotData.width = (int) Math.ceil(sampleImageSlotData.width * customSlot.width);
                photoImageSlotData.height = (int) Math.ceil(sampleImageSlotData.height * customSlot.height);
                photoImageSlotData.left = (int) (customSlot.x * sampleImageSlotData.width);
                photoImageSlotData.top = (int) (customSlot.y * sampleImageSlotData.height);
            } else {
                photoImageSlotData.width = (int) Math.ceil(sampleImageSlotData.width * dps.width);
                photoImageSlotData.height = (int) Math.ceil(sampleImageSlotData.height * dps.height);
                photoImageSlotData.left = (int) (dps.x * sampleImageSlotData.width);
                photoImageSlotData.top = (int) (dps.y * sampleImageSlotData.height);
            }

            photoImageSlotData.cornerPoints = new float[dps.cornerRadii.length];

            photoImageSlotData.slotName = dps.name;
            photoImageSlotData.rotation = dps.slotRotate;
            photoImageSlotData.label = dps.label;
            photoImageSlotData.groupId = dps.groupId;
            photoImageSlotData.groupMaster = dps.groupMaster;
            photoImageSlotData.note = dps.note;

            // With no image (no matching photo or no cart item), visibility falls back to
            // snapshotEnabled, replacing a hidden state set by the photo loop.
            if (TextUtils.isEmpty(photoImageSlotData.imagePath)) {
                photoImageSlotData.snapshotVisible = photoImageSlotData.snapshotEnabled;
            }

            for (int i = 0; i < dps.cornerRadii.length; i++) {
                photoImageSlotData.cornerPoints[i] = dps.cornerRadii[i] * upscale;
            }

            // Config ppi sets dpi. A slot with its own physical size then overrides it with 1 and
            // uses that size times fgBlurRatio.
            if (productConfig != null && productConfig.ppi > 0) {
                photoImageSlotData.dpi = productConfig.ppi;
            }

            if (productConfig != null && dps.sizeWidth > 0 && dps.sizeHeight > 0) {
                photoImageSlotData.dpi = 1;
                photoImageSlotData.size = new PointF(dps.sizeWidth * productConfig.fgBlurRatio, dps.sizeHeight * productConfig.fgBlurRatio);
            } else {
                // Otherwise the product's size strings are parsed and matched to the frame: the
                // larger side goes to width for a landscape frame, and to height otherwise, a
                // square counting as portrait. The sides are then scaled by the slot fractions; a
                // 20 x 30 product in a landscape frame with a 0.5 x 1 slot gives 15 x 20. Without
                // a product, size stays unset.
                UpsellProduct product = MyDealsUpsellManager.getInstance().getProduct(item.getSkuKey());

                if (product != null) {
                    float cmWidth;
                    float cmHeight;
                    if (upsellTemplate.frame.width() > upsellTemplate.frame.height()) {
                        cmWidth = Math.max(Float.parseFloat(product.getSizeWidth()), Float.parseFloat(product.getSizeHeight()));
                        cmHeight = Math.min(Float.parseFloat(product.getSizeWidth()), Float.parseFloat(product.getSizeHeight()));
                    } else {
                        cmWidth = Math.min(Float.parseFloat(product.getSizeWidth()), Float.parseFloat(product.getSizeHeight()));
                        cmHeight = Math.max(Float.parseFloat(product.getSizeWidth()), Float.parseFloat(product.getSizeHeight()));
                    }

                    cmWidth *= dps.width;
                    cmHeight *= dps.height;

                    // The ratio is applied only when a config exists and the ratio is not exactly
                    // 1.0.
                    if (productConfig != null && Float.compare(productConfig.fgBlurRatio, 1.0f) != 0) {
                        photoImageSlotData.size = new PointF(cmWidth * productConfig.fgBlurRatio, cmHeight
                                * productConfig.fgBlurRatio);
                    } else {
                        photoImageSlotData.size = new PointF(cmWidth, cmHeight);
                    }
                }
            }

            // 60 dp on PAD_3x4 devices and 40 dp elsewhere, converted to pixels.
            photoImageSlotData.iconSize = DeviceUtils.dp2px(
                    DeviceUtils.checkDeviceType(AppConfig.getApplication()) == DeviceUtils.DeviceType.PAD_3x4 ? 60f : 40f);
            photoImageSlotData.warningSize = DeviceUtils.dp2px(50f);

            // The warning sits at bottom-left only when the config asks for it, and is centered
            // otherwise, including when there is no config.
            if (productConfig != null && productConfig.isWarnLeftBottom) {
                photoImageSlotData.gravity = Gravity.LEFT | Gravity.BOTTOM;
            } else {
                photoImageSlotData.gravity = Gravity.CENTER;
            }

            photoImageSlotData.warningText = AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.slot_warning);
            photoImageSlotData.warningTextColor = ContextCompat.getColor(AppConfig.getApplication(), MyDealsResources.ColorRes.slot_warning_text);
            // Integer.MIN_VALUE in defaultSlotColor means no configured color, so the default
            // color resource is used.
            if (productConfig != null && productConfig.defaultSlotColor != Integer.MIN_VALUE) {
                photoImageSlotData.backgroundColor = productConfig.defaultSlotColor;
            } else {
                photoImageSlotData.backgroundColor = ContextCompat.getColor(AppConfig.getApplication(), MyDealsResources.ColorRes.slot_default_background);
            }

            if (productConfig != null && productConfig.isFgStyle) {
                photoImageSlotData.backgroundResId = MyDealsResources.DrawableRes.slot_fg_background;
            }

            // When the designer screen shows page_bg with a color, slots that have an image switch
            // to the page background color, replacing the color chosen above. Empty slots keep
            // that color.
            if (screenConfig != null) {
                UpsellScreenConfig.UpsellElementStyle pageBg = screenConfig.screensByName.get("page_bg");
                if (pageBg != null && pageBg.show) {
                    if (!TextUtils.isEmpty(pageBg.color) && !TextUtils.isEmpty(photoImageSlotData.imagePath)) {
                        photoImageSlotData.usePageBackground = true;
                        photoImageSlotData.backgroundColor = ContextCompat.getColor(AppConfig.getApplication(), MyDealsResources.ColorRes.slot_page_background);
                    }
                }
            }

            slotDataMap.put(dps.name, photoImageSlotData);
        }

        return slotDataMap;
    }

    /**
     * Element ids of the matched layout in layout order, or null when no layout matches.
     * createView passes this list to the animated setup.
     */
    public ArrayList<String> getElementNames(String templateId, String layoutId) {
        // Get our editable elements
        TemplateLayout layout = DynamicProductManager.getInstance().findTemplateSlot(templateId, layoutId);
        if (layout == null) {
            return null;
        }

        ArrayList<String> elementNames = new ArrayList<>();
        for (TemplateElement te : layout.getElements()) {
            elementNames.add(te.id);
        }
        return elementNames;
    }

    /**
     * Every layout slot name in layout order, grouped members included under their own names, or
     * null when no layout matches.
     */
    public ArrayList<String> getPhotoSlotNames(String templateId, String layoutId) {
        // Get our editable photos
        TemplateLayout layout = DynamicProductManager.getInstance().findTemplateSlot(templateId, layoutId);
        if (layout == null) {
            return null;
        }

        ArrayList<String> photoSlotNames = new ArrayList<>();
        for (DynamicPhotoSlot dps : layout.getSlots()) {
            photoSlotNames.add(dps.name);
        }
        return photoSlotNames;
    }

    /**
     * Mask layer ids of the matched layout. The list is created before the lookup, but null is
     * returned when no layout matches.
     */
    public ArrayList<String> getMaskNames(String templateId, String layoutId) {
        ArrayList<String> maskNames = new ArrayList<>();

        // Get the mask names from the current template
        TemplateLayout layout = DynamicProductManager.getInstance().findTemplateSlot(templateId, layoutId);
        if (layout == null) {
            return null;
        }

        for (MaskCaption2 mc : layout.getMaskLayers()) {
            maskNames.add(mc.id);
        }
        return maskNames;
    }


}
