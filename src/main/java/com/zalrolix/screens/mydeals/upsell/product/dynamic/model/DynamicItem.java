/*
 * Models one customised product built on a dynamic template layout. It holds the chosen template,
 * layout, background and colour, one photo per slot, captions, template field picks, cart items,
 * upsells and per-key quantities. An item is built from template defaults, from saved JSON
 * (fromJson pairs with toJson), or from a parcel. copyItem and copyFrom deep-copy photos and
 * captions but share cart items and upsells. Template and layout data come from
 * DynamicProductManager by templateId and layoutId. The readiness checks compare the item's photos
 * against that layout's slots.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicPhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateBackdrop;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateElement;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateLayout;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicItem implements Parcelable {
    public static final Creator<DynamicItem> CREATOR = new Creator<DynamicItem>() {
        @Override
        public DynamicItem createFromParcel(Parcel source) {
            return new DynamicItem(source);
        }

        @Override
        public DynamicItem[] newArray(int size) {
            return new DynamicItem[size];
        }
    };

    private ArrayList<DynamicUpsell> upsells = new ArrayList<>();
    /**
     * Maps a template element id to the name of the colour candidate chosen for it.
     */
    private HashMap<String, String> fieldValues = new HashMap<>();
    private boolean enabled = true;
    private ArrayList<MDCartItem> cartItems = new ArrayList<>();
    private ArrayList<DynamicPhoto> photos = new ArrayList<>();
    private ArrayList<DynamicCaption> captions = new ArrayList<>();
    /**
     * Quantities keyed either by a colour value or, through setQuantity(int), by skuKey.
     */
    private HashMap<String, Integer> quantities = new HashMap<>();
    /**
     * Filled only by fromJson and the copy methods; the constructors and the parcel leave it
     * empty.
     */
    private List<DynamicPhotoSlot> photoSlots = new ArrayList<>();
    private String tag;
    private boolean locked = false;

    private String skuKey;
    private String itemId;
    private String templateId;
    private String color; // Selected color
    private String layoutId;
    private String backgroundId;
    private String overlayId;
    private String groupId;
    private boolean applyAll;

    /**
     * Starts an item with no template: ids are "", while colour, overlay and group stay null.
     */
    public DynamicItem() {
        itemId = getItemIDByTime();
        templateId = "";
        skuKey = "";
        layoutId = "";
        backgroundId = "";
        upsells.clear();
        fieldValues.clear();
    }

    /**
     * Seeds the item from template defaults. The layout is the template's default layout and the
     * background is the first backdrop flagged default. Captions come from the layout's mask
     * layers. Each element with candidates gets the first default candidate, else its first
     * candidate; e.g. candidates [red, blue(default)] give blue.
     */
    public DynamicItem(String templateId, String skuKey) {
        itemId = getItemIDByTime();
        this.templateId = templateId;
        this.skuKey = skuKey;
        DynamicTemplate template = DynamicProductManager.getInstance().getTemplate(templateId);
        if (template != null) {
            layoutId = template.getDefaultLayoutId();
        }
        // Runs even when the template lookup failed, in which case layoutId is still null.
        TemplateLayout tl = DynamicProductManager.getInstance().findTemplateSlot(templateId, layoutId);
        if (tl != null) {
            List<TemplateBackdrop> backdrops = tl.getThemes();
            // If no backdrop is flagged default, backgroundId stays null.
            for (TemplateBackdrop tb: backdrops) {
                if (tb.isDefault) {
                    backgroundId = tb.backgroundId;
                    break;
                }
            }

            ArrayList<MaskCaption2> mcs = tl.getMaskLayers();
            if (mcs != null && mcs.size() > 0) {
                for (MaskCaption2 mc : mcs) {
                    DynamicCaption dc = new DynamicCaption(mc, template);
                    setCaption(dc);
                }
            }

            List<TemplateElement> fields = tl.getElements();
            for (TemplateElement te : fields) {
                if (te.candidates != null && !te.candidates.isEmpty()) {
                    // The first candidate is stored first so an element has a value even when none
                    // is flagged default.
                    fieldValues.put(te.id, te.candidates.get(0).name);
                    for (TemplateElement.ColorCandidate cc : te.candidates) {
                        if (cc.isDefault) {
                            fieldValues.put(te.id, cc.name);
                            break;
                        }
                    }
                }
            }
        }
        upsells.clear();
    }

    public static String getItemIDByTime() {
        return HashUtils.getStringHash(System.currentTimeMillis() + "");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Cart items, photo slots, tag,
     * overlay id, apply-all and enabled are not in the parcel, so they keep their field defaults.
     */
    protected DynamicItem(Parcel in) {
        templateId = in.readString();
        itemId = in.readString();
        skuKey = in.readString();
        layoutId = in.readString();
        backgroundId = in.readString();
        color = in.readString();
        photos = new ArrayList<>();
        in.readTypedList(photos, DynamicPhoto.CREATOR);

        captions = new ArrayList<>();
        in.readTypedList(captions, DynamicCaption.CREATOR);
        upsells = new ArrayList<>();
        in.readTypedList(upsells, DynamicUpsell.CREATOR);

        fieldValues = new HashMap<>();
        in.readMap(fieldValues, String.class.getClassLoader());

        // Quantities arrive as a count followed by that many key and int pairs.
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
            String key = in.readString();
            int value = in.readInt();
            quantities.put(key, value);
        }
        groupId = in.readString();
    }

    /**
     * Missing template, sku_key, layout_id, background_id and group_id become null, while missing
     * color and uid become "". Each list or map is replaced only when its key is present, so
     * absent keys keep existing contents.
     */
    public void fromJson(JSONObject jsonObject) {
        templateId = jsonObject.optString("template", null);
        color = jsonObject.optString("color");
        itemId = jsonObject.optString("uid");
        skuKey = jsonObject.optString("sku_key", null);
        layoutId = jsonObject.optString("layout_id", null);
        backgroundId = jsonObject.optString("background_id", null);
        groupId = jsonObject.optString("group_id", null);
        JSONArray photoJsonArray = jsonObject.optJSONArray("photos");
        if (photoJsonArray != null) {
            photos.clear();
            for (int i = 0; i < photoJsonArray.length(); ++i) {
                JSONObject jsonP = photoJsonArray.optJSONObject(i);
                if (jsonP != null) {
                    DynamicPhoto dp = new DynamicPhoto(jsonP);
                    dp.setDynamicItem(this);
                    photos.add(dp);
                }
            }
        }

        JSONArray photoSlotArray = jsonObject.optJSONArray("photo_slots");
        if (photoSlotArray != null) {
            photoSlots.clear();
            for (int i = 0; i < photoSlotArray.length(); ++i) {
                JSONObject jsonP = photoSlotArray.optJSONObject(i);
                if (jsonP != null) {
                    DynamicPhotoSlot dp = new DynamicPhotoSlot(jsonP);
                    // Slots without a name are dropped.
                    if (!TextUtils.isEmpty(dp.name)) {
                        // Ignore dirty data
                        photoSlots.add(dp);
                    }
                }
            }
        }

        JSONArray jsonCaptions = jsonObject.optJSONArray("texts");
        if (jsonCaptions != null) {
            captions.clear();
            for (int i = 0; i < jsonCaptions.length(); ++i) {
                JSONObject jsonC = jsonCaptions.optJSONObject(i);
                if (jsonC != null) {
                    DynamicCaption dc = new DynamicCaption(jsonC);
                    dc.setDynamicItem(this);
                    captions.add(dc);
                }
            }
        }

        JSONArray cartItemArray = jsonObject.optJSONArray("cartitems");
        if (cartItemArray != null) {
            cartItems.clear();
            for (int i = 0; i < cartItemArray.length(); i++) {
                JSONObject jsonP = cartItemArray.optJSONObject(i);
                if (jsonP != null) {
                    MDCartItem cartItem = new MDCartItem(jsonP);
                    cartItems.add(cartItem);
                }
            }
        }

        JSONObject quantitiesJsonObject = jsonObject.optJSONObject("quantities");
        if (quantitiesJsonObject != null) {
            quantities.clear();
            Iterator<String> keys = quantitiesJsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A non-numeric quantity reads as 0.
                int quantity = quantitiesJsonObject.optInt(key);
                quantities.put(key, quantity);
            }
        }
    }

    /**
     * Writes the keys fromJson reads, so the output can be loaded back. On any exception, the
     * object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value leaves the key out, so null ids are omitted and
            // read back as null by fromJson.
            json.put("template", templateId);
            json.put("uid", itemId);
            json.put("color", color);
            json.put("sku_key", skuKey);
            json.put("layout_id", layoutId);
            json.put("background_id", backgroundId);
            json.put("group_id", groupId);

            JSONArray photoArray = new JSONArray();
            for (DynamicPhoto dp : photos) {
                photoArray.put(dp.toJson());
            }
            json.put("photos", photoArray);

            JSONArray photoSlotArray = new JSONArray();
            for (DynamicPhotoSlot dp : photoSlots) {
                JSONObject jsonP = dp.toJson();
                if (jsonP != null) {// Ignore dirty data
                    photoSlotArray.put(jsonP);
                }
            }
            json.put("photo_slots", photoSlotArray);

            JSONArray captionsArray = new JSONArray();
            for (DynamicCaption dc : captions) {
                captionsArray.put(dc.toJson());
            }
            json.put("texts", captionsArray);

            JSONArray cartArray = new JSONArray();
            for (MDCartItem ci : cartItems) {
                JSONObject cartItemObject = ci.toJsonFull();
                cartArray.put(cartItemObject);
            }
            json.put("cartitems", cartArray);

            JSONObject jsonQuantities = new JSONObject();
            if (quantities != null) {
                for (Map.Entry<String, Integer> qt : quantities.entrySet()) {
                    jsonQuantities.put(qt.getKey(), qt.getValue());
                }
                json.put("quantities", jsonQuantities);
            }

            return json;
        } catch (Exception e) {
            e.printStackTrace();
            return json;
        }
    }

    /**
     * Copies scalar fields with a parcel round trip, then rebuilds every list the parcel copied or
     * skipped. Photos and captions are copied and attached through setPhoto and setCaption, so the
     * copy owns them and onChanged runs on it. Photo slots, cart items and upsells are added by
     * reference, so both items share those objects.
     */
    public DynamicItem copyItem() {
        DynamicItem copy = DeviceUtils.copy(this, CREATOR);

        // Deep copy
        copy.getPhotos().clear();
        ArrayList<DynamicPhoto> photos = getPhotos();
        if (photos != null) {
            for (int i = 0; i < photos.size(); i++) {
                // setPhoto also marks the photo's cart entry as in use in the shared cart.
                copy.setPhoto(photos.get(i).copy());
            }
        }

        copy.getPhotoSlots().clear();
        List<DynamicPhotoSlot> photoSlots = getPhotoSlots();
        for (DynamicPhotoSlot dps : photoSlots) {
            copy.getPhotoSlots().add(dps);
        }


        // Deep copy
        copy.getCaptionList().clear();
        ArrayList<DynamicCaption> captions = getCaptionList();
        if (captions != null) {
            for (int i = 0; i < captions.size(); i++) {
                copy.setCaption(captions.get(i).copyCaption());
            }
        }

        copy.getCartItems().clear();
        ArrayList<MDCartItem> cartItems = getCartItems();
        if (cartItems != null) {
            for (int i = 0; i < cartItems.size(); i++) {
                copy.addCartItem(cartItems.get(i));
            }
        }

        copy.getUpsells().clear();
        ArrayList<DynamicUpsell> upsells = getUpsells();
        if (upsells != null) {
            for (int i = 0; i < upsells.size(); i++) {
                copy.addUpsell(upsells.get(i));
            }
        }

        copy.getFieldValues().clear();
        HashMap<String, String> fieldValues = getFieldValues();
        if (fieldValues != null) {
            for (Map.Entry<String, String> field : fieldValues.entrySet()) {
                copy.putFieldValue(field.getKey(), field.getValue());
            }
        }

        // The tag is not parcelled, so it is only carried over here.
        copy.setColor(getColor());
        copy.setQuantities(getQuantities());
        copy.setTag(getTag());
        return copy;

    }

    /**
     * Overwrites this item's template, layout, colour, quantities, tag and lists with the
     * source's. skuKey, background, group and photo slots are left as they were.
     */
    public void copyFrom(DynamicItem src) {
        // Runs first because setTemplate clears the colour, which the next line then restores; any
        // captions it seeds are replaced below.
        setTemplate(src.getTemplateId(), src.getLayoutId());
        setColor(src.getColor());
        setQuantities(src.getQuantities());
        setTag(src.getTag());

        photos.clear();
        ArrayList<DynamicPhoto> srcPhotos = src.getPhotos();
        if (srcPhotos != null) {
            for (int i = 0; i < srcPhotos.size(); i++) {
                DynamicPhoto photo = srcPhotos.get(i).copy();
                photos.add(photo);
            }
        }

        captions.clear();
        ArrayList<DynamicCaption> srcCaptions = src.getCaptionList();
        if (srcCaptions != null) {
            for (int i = 0; i < srcCaptions.size(); i++) {
                DynamicCaption caption = srcCaptions.get(i).copyCaption();
                captions.add(caption);
            }
        }

        cartItems.clear();
        ArrayList<MDCartItem> srcCartItems = src.getCartItems();
        if (srcCartItems != null) {
            cartItems.addAll(srcCartItems);
        }

        upsells.clear();
        ArrayList<DynamicUpsell> srcUpsells = src.getUpsells();
        if (srcUpsells != null) {
            upsells.addAll(srcUpsells);
        }

        fieldValues.clear();
        HashMap<String, String> srcFieldValues = src.getFieldValues();
        if (srcFieldValues != null) {
            fieldValues.putAll(srcFieldValues);
        }
    }

    private DynamicTemplate findTemplate() {
        return DynamicProductManager.getInstance().getTemplate(templateId);
    }

    public TemplateLayout getTemplate() {
        return DynamicProductManager.getInstance().findTemplateSlot(templateId, layoutId);
    }

    public String getTemplateId() {
        return templateId;
    }

    /**
     * Changes the template and layout. Captions are seeded from the new layout's mask layers only
     * while the item has none, so existing captions survive a layout change. The colour is always
     * reset to "".
     */
    public void setTemplate(String templateId, String layoutId) {
        this.templateId = templateId;
        this.layoutId = layoutId;
        TemplateLayout tl = getTemplate();

        if (captions.size() <= 0) {
            if (tl != null) {

                ArrayList<MaskCaption2> mcs = tl.getMaskLayers();
                if (mcs != null && mcs.size() > 0) {
                    for (MaskCaption2 mc : mcs) {
                        DynamicCaption dc = new DynamicCaption(mc, findTemplate());
                        setCaption(dc);
                    }
                }
            }
        }
        setColor("");
    }

    public ArrayList<DynamicUpsell> getUpsells() {
        return upsells;
    }

    public void addUpsell(DynamicUpsell upsell) {
        upsells.add(upsell);
    }

    public void clearUpsells() {
        upsells.clear();
    }

    public ArrayList<DynamicCaption> getCaptions() {
        return captions;
    }

    public ArrayList<DynamicPhoto> getPhotos() {
        return photos;
    }

    /**
     * Matches on the photo's cart item id, not its slot, and removes every photo that matches.
     */
    public void removePhoto(String usedPhotoId) {
        Iterator<DynamicPhoto> iterator = photos.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(usedPhotoId, iterator.next().cartItemId)) {
                iterator.remove();
            }
        }
    }

    public void removeCartItem(String cartItemId) {
        Iterator<MDCartItem> iterator = cartItems.iterator();
        while (iterator.hasNext()) {
            if (TextUtils.equals(cartItemId, iterator.next().getItemId())) {
                iterator.remove();
            }
        }
    }

    /**
     * Finds the photo in the given slot and then its cart item by id, ignoring case. It returns
     * null when that photo has no cart item id, even if a later photo shares the slot.
     */
    public MDCartItem getCartItemForPhoto(String clientId) {
        if (photos != null && !photos.isEmpty()) {
            for (DynamicPhoto photoItem : photos) {
                if (clientId.equals(photoItem.slotId)) {
                    String cartItemId = photoItem.cartItemId;
                    return cartItemId == null ? null : findCartItem(cartItemId);
                }
            }
        }
        return null;
    }

    private MDCartItem findCartItem(String cartItemId) {
        if (cartItems != null && !cartItems.isEmpty()) {
            for (MDCartItem cartItem : cartItems) {
                if (cartItemId.equalsIgnoreCase(cartItem.getItemId())) {
                    return cartItem;
                }
            }
        }
        return null;
    }

    public DynamicPhoto getPhotoById(String id) {
        if (photos != null && !photos.isEmpty()) {
            for (DynamicPhoto photoItem : photos) {
                if (TextUtils.equals(id, photoItem.slotId)) {
                    return photoItem;
                }
            }
        }
        return null;
    }

    public ArrayList<DynamicCaption> getCaptionList() {
        return captions;
    }

    public String getItemId() {
        return itemId;
    }

    public DynamicCaption getFirstCaption() {
        if (captions != null && captions.size() > 0) {
            return captions.get(0);
        }
        return null;
    }

    public DynamicCaption getCaptionById(String id) {
        if (captions != null && captions.size() > 0) {
            for (DynamicCaption caption : captions) {
                if (TextUtils.equals(id, caption.getId())) {
                    return caption;
                }
            }
        }
        return null;
    }

    /**
     * Null while the deals manager has not loaded or when it knows no product for skuKey.
     */
    public MyDealsUpsellManager.UpsellProduct getProductInfo() {
        MyDealsUpsellManager dealsManager = MyDealsUpsellManager.getInstance();
        if (!dealsManager.isLoaded()) {
            return null;
        }
        MyDealsUpsellManager.UpsellProduct product = MyDealsUpsellManager.getInstance().getProduct(skuKey);
        if (product == null) {
            return null;
        }
        return product;
    }

    /**
     * Returns 0 for an empty colour or one with no stored quantity.
     */
    public int getQuantity(String colorValue) {
        if (!TextUtils.isEmpty(colorValue) && quantities != null && quantities.containsKey(colorValue)) {
            return quantities.get(colorValue);
        }
        // Default quantity is 0
        return 0;
    }

    public void setQuantity(String colorValue, int quantity) {
        if (!TextUtils.isEmpty(colorValue) && quantities != null) {
            quantities.put(colorValue, quantity);
        }
    }

    public void setQuantity(int quantity) {
        if (!TextUtils.isEmpty(skuKey) && quantities != null) {
            quantities.put(skuKey, quantity);
        }
    }

    public HashMap<String, Integer> getQuantities() {
        return quantities;
    }

    /**
     * Copies entries into the existing map rather than adopting the argument; a null argument
     * leaves quantities unchanged.
     */
    public void setQuantities(HashMap<String, Integer> newQuantities) {
        if (newQuantities == null) {
            return;
        }
        quantities.clear();
        for (Map.Entry<String, Integer> quantity : newQuantities.entrySet()) {
            quantities.put(quantity.getKey(), quantity.getValue());
        }
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public ArrayList<MDCartItem> getCartItems() {
        return cartItems;
    }

    public void addCartItem(MDCartItem cartItem) {
        cartItems.add(cartItem);
    }

    /**
     * Replaces any photo in the same slot, so a slot holds one photo; the new photo goes to the
     * end of the list.
     */
    public void setPhoto(DynamicPhoto photo) {
        DynamicPhoto pre = getPhotoById(photo.slotId);
        if (pre != null) {
            photos.remove(pre);
        }
        photos.add(photo);
        photo.setDynamicItem(this);
        onChanged();

        // Mark the photo's item in the cart
        String photoId = photo.getPhotoId();
        if (!TextUtils.isEmpty(photoId)) {
            MDCartItem cartItem = MDCart.getInstance().findItemById(photoId);
            if (cartItem != null) {
                cartItem.setInUse(true);
            }
        }
    }

    /**
     * Adds to the shared cart each of this item's cart items with a non-empty id the cart does not
     * already hold.
     */
    public void syncCartItems() {
        if (cartItems != null && !cartItems.isEmpty()) {
            for (MDCartItem cartItem : cartItems) {
                String cartItemId = cartItem.getItemId();
                if (!TextUtils.isEmpty(cartItemId)) {
                    if (MDCart.getInstance().findItemById(cartItemId) == null) {
                        MDCart.getInstance().addCartItemToList(cartItem);
                    }
                }
            }
        }
    }

    // Hook for subclasses, called after a photo or caption is set
    protected void onChanged() {
    }

    /**
     * Replaces the first caption with the same id; the new one is appended, so list order changes
     * on replacement.
     */
    public void setCaption(DynamicCaption caption) {
        if (captions != null) {
            if (captions.size() > 0) {
                for (DynamicCaption c : captions) {
                    if (TextUtils.equals(caption.getId(), c.getId())) {
                        captions.remove(c);
                        break;
                    }
                }
            }
            captions.add(caption);
        }
        caption.setDynamicItem(this);
        onChanged();
    }

    /**
     * A position at or past the layout's mask-layer count, or a missing layout, counts as valid.
     * Otherwise the caption at that list position is checked against the mask layer that has its
     * id.
     */
    public boolean isCaptionValid(int index) {
        TemplateLayout tl = getTemplate();
        if (tl == null) {
            return true;
        }
        ArrayList<MaskCaption2> maskCaptions = tl.getMaskLayers();
        if (maskCaptions.size() <= index) {
            return true;
        }

        DynamicCaption oldCaption = getCaptions().get(index);
        String oldCaptionId = oldCaption.getId();
        MaskCaption2 mask = tl.findMaskLayer(oldCaptionId);
        if (oldCaption.isBlank() || (TextUtils.isEmpty(oldCaption.getText()) && TextUtils.isEmpty(mask.defaultText))) {
            // A blank caption, or an empty one whose mask has no default text, is not valid.
            return false;
        } else {
            return true;
        }
    }

    public String getSkuKey() {
        return skuKey;
    }

    public void setSkuKey(String skuKey) {
        // When mapping is on and the product for the given key is known, its mapped key, if
        // any, is stored instead.
        if (DynamicProductManager.getInstance().isSkuMappingEnabled()) {
            MyDealsUpsellManager.UpsellProduct product = MyDealsUpsellManager.getInstance().getProduct(skuKey);
            if (product != null && !TextUtils.isEmpty(product.getMappedSkuKey())) {
                skuKey = product.getMappedSkuKey();
            }
        }
        this.skuKey = skuKey;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public String getBackgroundId() {
        return backgroundId;
    }

    public void setBackgroundId(String backgroundId) {
        this.backgroundId = backgroundId;
    }

    public void setOverlayId(String overlayId) {
        this.overlayId = overlayId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /** Set while one photo fills every slot of the item. */
    public void setApplyAll(boolean applyAll) {
        this.applyAll = applyAll;
    }

    public boolean hasApplyAllSlot() {
        return applyAll;
    }

    public HashMap<String, String> getFieldValues() {
        return fieldValues;
    }

    public void putFieldValue(String fieldId, String value) {
        fieldValues.put(fieldId, value);
    }

    public String getFieldValue(String fieldId) {
        return fieldValues.get(fieldId);
    }

    /**
     * Needs the layout; a layout without slots is always ready. Otherwise any one photo suffices,
     * whatever slot it fills.
     */
    public boolean isReady() {
        TemplateLayout tl = getTemplate();
        if (tl == null) {
            return false;
        }

        if (!tl.hasSlots()) {
            // no photo needed
            return true;
        }
        return photos != null && photos.size() > 0;
    }

    /**
     * Needs every layout slot to have a photo with a cart item id, except slots with a preset
     * image that cannot be replaced. E.g. slots A (fixed preset) and B (photo without cart id)
     * give false.
     */
    public boolean isFilled() {
        if (TextUtils.isEmpty(templateId)) {
            return false;
        }
        List<DynamicPhotoSlot> slots = getTemplate().getSlots();
        for (DynamicPhotoSlot slot : slots) {
            DynamicPhoto photo = getPhotoById(slot.name);
            if (!TextUtils.isEmpty(slot.presetImage) && !slot.replaceable) {
                // Slot with a fixed preset image needs no photo
                continue;
            } else if (photo == null || TextUtils.isEmpty(photo.cartItemId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns -1 without a template id. Preset slots are counted only when they also hold a photo
     * with a cart item id.
     */
    public int countFilledPhotos() {
        if (TextUtils.isEmpty(templateId)) {
            return -1;
        }
        List<DynamicPhotoSlot> slots = getTemplate().getSlots();
        int count = 0;
        for (DynamicPhotoSlot slot : slots) {
            DynamicPhoto photo = getPhotoById(slot.name);
            if (photo != null && !TextUtils.isEmpty(photo.cartItemId)) {
                count++;
            }
        }
        return count;
    }

    public List<DynamicPhotoSlot> getPhotoSlots() {
        return photoSlots;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the parcel constructor's reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(templateId);
        dest.writeString(itemId);
        dest.writeString(skuKey);
        dest.writeString(layoutId);
        dest.writeString(backgroundId);
        dest.writeString(color);
        dest.writeTypedList(photos);
        dest.writeTypedList(captions);
        dest.writeTypedList(upsells);
        dest.writeMap(fieldValues);
        // Quantities go out as a count, then key and int pairs, because the parcel constructor
        // reads them back that way.
        dest.writeInt(quantities.size());
        for (Map.Entry<String, Integer> qte : quantities.entrySet()) {
            dest.writeString(qte.getKey());
            dest.writeInt(qte.getValue());
        }
        dest.writeString(groupId);
    }
}
