/*
 * Builds the layout data a PhotoBundleView needs to draw a photo bundle template, and creates that
 * view. The data is a fit-centered wrapper, stored under "overlay", "overlay_layout" and
 * "mask_layer", plus one SlotData per template slot, placed by ratios of the mask size. createView
 * takes the map from buildPhotoMap, the slot order from getPhotoIds and the list from
 * getEmptyPhotoIds, and passes them with the flags and listener to the view's setup. A slot's
 * photo comes from the repository item "default_template_id" and the current UpsellSession cart
 * item; a slot without edit info falls back to an image from the options. A static flag records
 * whether a gif was shown.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.MDCart;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleSource;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleTemplateSlot;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItem;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleOptions;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundlePhoto;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleRepository;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.view.PhotoBundleView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoBundleHelper {
    private final static String TAG = "b";
    private static PhotoBundleHelper instance;
    protected PhotoBundleHelper(){
    }

    /**
     * Lazily creates the single shared instance on the first call and returns that same object
     * afterwards.
     */
    public static PhotoBundleHelper getInstance(){
        if ( instance == null  ) {
            instance = new PhotoBundleHelper();
        }
        return instance;
    }

    public PhotoBundleView createView(Context context, HashMap<String, PCUView.SlotData> photoDataMap, ArrayList<String> photoSlotIds, ArrayList<String> emptyPhotoIds, PCUView.ViewFlags flags, PCUView.ViewListener listener) {
        PhotoBundleView view = new PhotoBundleView(context);
        view.setup(context, photoDataMap, photoSlotIds, emptyPhotoIds, flags, listener);
        return view;
    }

    public HashMap<String, PCUView.SlotData> buildPhotoMap(PhotoBundleSource source, PhotoBundleSource.PhotoBundleSourceType type, String overlayPath, int templateResId, int width, int height, UpsellTemplate selectedTemplate, PhotoBundleOptions options) {
        // Returns null instead of an empty map when there is no source or selected template, so
        // callers must handle null.
        if (source == null || selectedTemplate == null) {
            return null;
        }
        // The photo assignments always come from the item stored under this fixed key; if the
        // repository has none, the whole build returns null.
        PhotoBundleItem item = PhotoBundleRepository.getInstance().getItem("default_template_id");
        if(item==null){
            return null;
        }

        HashMap<String, PCUView.SlotData> result = new HashMap<>();
        // build wrapper view
        float wrapper_scale = DeviceUtils.getScaleForFitCenter(width, height, selectedTemplate.width, selectedTemplate.height);
        // Centers the scaled template in the view: with a 1000x800 view, a 1600x1200 template and
        // scale 0.5, the template covers 800x600 and both offsets are (1000-800)/2 = 100 and
        // (800-600)/2 = 100.
        int wrapper_offsetX = (int) ((width - selectedTemplate.width * wrapper_scale) / 2);
        int wrapper_offsetY = (int) ((height - selectedTemplate.height * wrapper_scale) / 2);

        PCUView.SlotData overlay = new PCUView.SlotData();
        overlay.width = (int) (selectedTemplate.width * wrapper_scale);
        overlay.height = (int) (selectedTemplate.height * wrapper_scale);
        overlay.left = wrapper_offsetX;
        overlay.top = wrapper_offsetY;
        overlay.imagePath = overlayPath;
        overlay.imageResId = templateResId;
        result.put("overlay", overlay);

        PCUView.SlotData overlay_layout = new PCUView.SlotData();
        overlay_layout.width = (int) (selectedTemplate.width * wrapper_scale);
        overlay_layout.height = (int) (selectedTemplate.height * wrapper_scale);
        overlay_layout.left = wrapper_offsetX;
        overlay_layout.top = wrapper_offsetY;

        result.put("overlay_layout", overlay_layout);

        PCUView.SlotData overlay_mask = new PCUView.SlotData();
        overlay_mask.width = (int) (selectedTemplate.width * wrapper_scale);
        overlay_mask.height = (int) (selectedTemplate.height * wrapper_scale);
        // Unlike the two wrapper entries, the mask sits at 0,0, and the slot positions below are
        // computed from the mask size alone, without the wrapper offsets.
        overlay_mask.left = 0;
        overlay_mask.top = 0;
        result.put("mask_layer", overlay_mask);

        // First pass over all slots finds the largest rounded-up slot width and height. Every slot
        // then carries these as decodeWidth and decodeHeight. With a mask 800 wide, ratios 0.3 and 0.333
        // give 240 and 267, so max_pad is 267.
        int max_pad = 0;
        int max_height = 0;
        for(PhotoBundleTemplateSlot slot : source.getSlots(type)){
            int pad = (int) Math.ceil(overlay_mask.width*slot.widthRatio);
            int h = (int) Math.ceil(overlay_mask.height*slot.heightRatio);
            if(max_pad<pad){
                max_pad = pad;
            }
            if(max_height<h){
                max_height = h;
            }
        }

        int index = 0;
        for (PhotoBundleTemplateSlot slot : source.getSlots(type)) {
            String key = slot.slotName;
            PCUView.SlotData data = new PCUView.SlotData();

            // Takes the first photo whose slot name matches; every matched slot gets the same cart
            // preview path and item id, and only the edit info differs per photo.
            for (PhotoBundlePhoto photo : item.getPhotos()) {
                if (key.equals(photo.getSlotName())) {

                    MDCart.MDCartItem cartItem = UpsellSession.getInstance().getCartItem();
                    if (cartItem != null) {
                        data.imagePath = cartItem.getPreview();
                        data.imageKey = cartItem.getItemId();
                    }
                    data.imageMeta = photo.getEditInfo();
                    break;
                }
            }

            data.decodeWidth = max_pad;
            data.decodeHeight = max_height;

            // Width and height are rounded up while left and top are truncated: with a mask 801
            // wide, offsetX 0.25 gives left 200.
            data.width = (int) Math.ceil(overlay_mask.width * slot.widthRatio);
            data.height = (int) Math.ceil(overlay_mask.height * slot.heightRatio);
            data.left = (int) (slot.offsetX * overlay_mask.width);
            data.top = (int) (slot.offsetY * overlay_mask.height);
            data.cornerPoints = new float[slot.cornerRatios.length];
            for (int i = 0; i < slot.cornerRatios.length; i++) {
                // Corner points and bounds are multiplied by wrapper_scale rather than the mask
                // size, so they are treated as template-space coordinates mapped into the scaled
                // wrapper.
                data.cornerPoints[i] = slot.cornerRatios[i] * wrapper_scale;
            }
            data.bounds = new RectF(slot.bounds.left * wrapper_scale, slot.bounds.top * wrapper_scale, slot.bounds.right*wrapper_scale, slot.bounds.bottom*wrapper_scale);
            data.size = new PointF(slot.pointX, slot.pointY);
            data.addImageIconSize = DeviceUtils.dipToPixels(com.alnoro.wrenda.commonlibrary.data.AppConfig.getApplication(),40);
            data.textValue = com.alnoro.wrenda.commonlibrary.data.AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.photo_slot_text);
            data.warningIconSize = DeviceUtils.dipToPixels(com.alnoro.wrenda.commonlibrary.data.AppConfig.getApplication(),54);
            data.addImageTextColor = ContextCompat.getColor(com.alnoro.wrenda.commonlibrary.data.AppConfig.getApplication(),MyDealsResources.ColorRes.photo_slot_color);
            // Only the first slot in source order starts visible.
            data.visible = (index == 0);
            data.transparentBackground = true;

            data.tagSuffix = slot.slotName;

            // Slots with no edit info get highlightImage when highlighting is on, otherwise
            // defaultImage; options must not be null because it is read here and on the next
            // lines.
            if (data.imageMeta == null && options.useHighlight) {
                data.imageMeta = options.highlightImage;
            } else if (data.imageMeta == null) {
                data.imageMeta = options.defaultImage;
            }
            data.snapshotEnabled = options.useHighlight;
            data.backgroundColor = Color.parseColor("#EEEEEE");
            // Slots with the same name overwrite the earlier entry in the map.
            result.put(key, data);
            index ++;
        }
        return result;
    }

    /**
     * Returns slot names in the order the source yields them, keeping duplicates, or null when
     * there is no source.
     */
    public ArrayList<String> getPhotoIds(PhotoBundleSource source, PhotoBundleSource.PhotoBundleSourceType type) {
        if (source == null) {
            return null;
        }
        ArrayList<String> result = new ArrayList<>();
        for(PhotoBundleTemplateSlot slot : source.getSlots(type)){
            result.add(slot.slotName);
        }
        return result;
    }

    public ArrayList<String> getEmptyPhotoIds(PhotoBundleSource source, PhotoBundleSource.PhotoBundleSourceType type) {
        // Always returns a new empty list, whatever the arguments.
        return new ArrayList<>();
    }

    /**
     * Process-wide flag kept only in memory, so it starts false again in each new process.
     */
    private static boolean gifShown = false;
    public static boolean hasShowGif() {
        return gifShown;
    }

    public static void setHasShowGif(boolean shown) {
        gifShown = shown;
    }

}
