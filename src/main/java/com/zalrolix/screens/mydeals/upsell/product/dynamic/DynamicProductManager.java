/*
 * Holds one product's dynamic upsell template state in a single shared instance. setProductId
 * resets the per-product state, then copies that product's templates, secondary templates, slot
 * layouts, screen configs, fonts, colours, template JSON and carousel order out of
 * DynamicTemplateManager, and prepares the item repository. Product configs parsed by
 * loadProductConfigs are stored separately by product id, and getCurrentConfig reads the one for
 * the current id, so config-dependent calls such as updateMinSlotRatio do nothing until configs
 * are loaded. Slot, font and text-colour lookups answer UTD templates from the template's own data
 * and other templates from the product-wide copies.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.JsonSupport;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellOffer;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.BaseTemplateItem;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicPhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemRepository;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicTemplateManager.TemplateKind;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.SlotLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicProductManager {

    /**
     * Created on the first getInstance call and never replaced afterwards, so every caller shares
     * the same state.
     */
    private static DynamicProductManager instance;

    private String productId;
    private String selectedTemplate;
    private String selectedUpsellId;
    private String trackingTag;
    private String fromSource;
    /**
     * Configs keyed by product id; reset leaves this map alone, and loadProductConfigs replaces
     * its whole contents.
     */
    private HashMap<String, ProductConfig> productConfigs = new HashMap<>();
    /**
     * Template id to template for the current product, as a shallow copy of the manager's map, so
     * clearing it in reset leaves the manager's map alone.
     */
    private HashMap<String, DynamicTemplate> templates = new HashMap<>();
    /**
     * getTemplateIds reads this map with keys of the form coverUrl + "--" + selected offer title.
     */
    private HashMap<String, DynamicTemplate> secondaryTemplates = new HashMap<>();
    private HashMap<String, SlotLayout> slotLayouts = new HashMap<>();
    private HashMap<String, UpsellScreenConfig> templateSlots = new HashMap<>();
    private ArrayList<BaseTemplateItem> baseTemplateItems = new ArrayList<>();
    /**
     * May point at the manager's own array, because loadTemplates assigns it without copying.
     */
    private int[] textColors = {};
    /**
     * Outlives reset; setProductId empties it only when it receives an id different from the
     * current one.
     */
    private HashMap<String, JSONObject> templateJson = new HashMap<>();
    private ArrayList<String> templateOrder = new ArrayList<>();
    /**
     * Every loadTemplates call sets this back to false, and only setReady can set it to true.
     */
    private boolean isReady = false;
    /**
     * setBusy keeps this flag and DynamicUpsellState's enabled flag equal.
     */
    private boolean isBusy = false;
    private String currentThemeId;
    private HashMap<String, Object> bannerJsons = new HashMap<>();

    public static DynamicProductManager getInstance() {
        if (instance == null) {
            instance = new DynamicProductManager();
        }
        return instance;
    }

    private DynamicProductManager() {

    }

    /**
     * Each source is replaced only when the manager has a non-null entry for this product.
     * Otherwise the field keeps its value, which after reset is an empty collection. The maps and
     * lists are shallow-copied, while the colours and JSON are shared by reference.
     */
    public void loadTemplates() {

        // With no product id there is nothing to look up, so the state left by reset stands.
        if (TextUtils.isEmpty(productId)) {
            return;
        }

        // Template
        if (DynamicTemplateManager.getInstance().getItemsByProductId().get(productId) != null) {
            templates = new HashMap<>(DynamicTemplateManager.getInstance().getItemsByProductId().get(productId));
        }
        if (DynamicTemplateManager.getInstance().getExtraItemsByProductId().get(productId) != null) {
            // Secondary templates
            secondaryTemplates = new HashMap<>(DynamicTemplateManager.getInstance().getExtraItemsByProductId().get(productId));
        }

        if (DynamicTemplateManager.getInstance().getCellsByProductId().get(productId) != null) {
            slotLayouts = new HashMap<>(DynamicTemplateManager.getInstance().getCellsByProductId().get(productId));
        }

        if (DynamicTemplateManager.getInstance().getScreensByProductId().get(productId) != null) {
            templateSlots = new HashMap<>(DynamicTemplateManager.getInstance().getScreensByProductId().get(productId));
        }

        // Text overlay
        if (DynamicTemplateManager.getInstance().getFontsByProductId().get(productId) != null) {
            baseTemplateItems = new ArrayList<>(DynamicTemplateManager.getInstance().getFontsByProductId().get(productId));
        }

        if (DynamicTemplateManager.getInstance().getColorsByProductId().get(productId) != null) {
            textColors = DynamicTemplateManager.getInstance().getColorsByProductId().get(productId);
        }

        if (DynamicTemplateManager.getInstance().getJsonByProductId().get(productId) != null) {
            // Held by reference, like textColors.
            templateJson = DynamicTemplateManager.getInstance().getJsonByProductId().get(productId);
        }

        ArrayList<String> order = DynamicTemplateManager.getInstance().getCarouselIdsByProductId().get(productId);
        if (order != null) {
            templateOrder = new ArrayList<>(order);
        }

        // Create dynamic products repository if not exists
        if (!DynamicItemRepository.getInstance().hasProduct(productId)) {
            HashMap<String, DynamicItem> items = new HashMap<String, DynamicItem>();
            DynamicItemRepository.getInstance().putItems(productId, items);
        }
        DynamicItemRepository.getInstance().clearItems(productId);
        // Items are looked up in the repository's current product, which is this one from now on.
        DynamicItemRepository.getInstance().setProductId(productId);


        // The slot-ratio update must run after slotLayouts has been reloaded, because it reads
        // that map.
        setReady(false);
        updateMinSlotRatio();

    }

    public String getProductId() {
        return productId;
    }

    /**
     * An empty id is ignored completely, with no reset. Otherwise the template JSON is cleared
     * when the id changes, reset blanks every field, and the templates are reloaded. For example,
     * calling setProductId("a") while "a" is current keeps templateJson but reloads everything
     * else.
     */
    public void setProductId(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return;
        }

        // Clear template json map only when the product id is changed
        if (!TextUtils.equals(productId, this.productId)) {
            // This comparison has to happen before reset, because reset sets productId to "".
            clearTemplateJson();
        }

        reset();
        this.productId = productId;
        loadTemplates();
    }

    public void clearTemplateJson() {
        templateJson = new HashMap<>();
    }

    /**
     * templateJson and productConfigs are left as they are.
     */
    public void reset() {
        productId = "";
        templates.clear();
        secondaryTemplates.clear();
        slotLayouts.clear();
        templateSlots.clear();
        baseTemplateItems.clear();
        // The field gets a new empty array instead of the old one being modified, so a manager
        // array it may point at is left untouched.
        textColors = new int[]{};
        templateOrder.clear();
        selectedTemplate = "";
        selectedUpsellId = "";
        trackingTag = "";
        isReady = false;
        fromSource = "";
        // This also calls DynamicUpsellState.setEnabled(false).
        setBusy(false);
    }

    /**
     * The result is ordered by ascending sort order. For UTD templates it holds one id per cover
     * URL, with the secondary template for the selected offer used where one exists. Returns an
     * empty list when there are no templates.
     */
    public ArrayList<String> getTemplateIds() {
        ArrayList<String> ids = new ArrayList<>();

        Map<String, DynamicTemplate> templateItemsMap = getTemplates();
        if (templateItemsMap.size() > 0) {
            ArrayList<Map.Entry<String, DynamicTemplate>> pendingSort = new ArrayList<>(templateItemsMap.entrySet());

            // The kind is read from the first entry in hash-map order, before sorting, and the
            // whole list is handled as that kind.
            boolean isUTDTemplate = pendingSort.get(0).getValue().getVersion() == TemplateKind.UTDTemplate;
            if (isUTDTemplate) {
                MyDealsUpsellManager.UpsellProduct product = UpsellSession.getInstance().getCurrentOrder().getProduct();
                String selectedUpsellId = null;
                // The offer title used is the first offer whose code equals the product's code. It
                // stays null when there is no product, no offers or no match.
                if (product != null && product.getOffers().size() > 0) {
                    UpsellOffer matchedOffer = CollectionsKt.firstOrNull(product.getOffers(), item -> isOfferForProduct(product, item));
                    selectedUpsellId = matchedOffer != null ? matchedOffer.getTitle() : null;
                }
                ArrayList<String> coverIds = new ArrayList<>();
                // Collections.sort is stable, so templates with equal sort order keep their
                // hash-map order.
                Collections.sort(pendingSort, (t1, t2) -> compareGroupedTemplates(t1, t2));

                // One id per group, preferring the secondary template keyed by group and selected offer
                HashMap<String, DynamicTemplate> mergedTemplatesMap = getSecondaryTemplates();
                for (Map.Entry<String, DynamicTemplate> entry : pendingSort) {
                    DynamicTemplate entryTemplate = entry.getValue();
                    String entryKey = entry.getKey();
                    // A template with no cover URL is never grouped and is listed under its own
                    // key.
                    if (TextUtils.isEmpty(entryTemplate.getCoverUrl())) {
                        ids.add(entryKey);
                    } else if (!coverIds.contains(entry.getValue().getCoverUrl())) {
                        // For example, cover "c1" and offer "Large" produce the lookup key
                        // "c1--Large".
                        DynamicTemplate template = mergedTemplatesMap.get(entryTemplate.getCoverUrl() + "--" + selectedUpsellId);
                        // Without a selected offer or a matching secondary template, the sorted
                        // entry itself is used.
                        if (TextUtils.isEmpty(selectedUpsellId) || template == null) {
                            template = entry.getValue();
                        }
                        coverIds.add(template.getCoverUrl());
                        // The id added is the chosen template's name, not the map key, so it names
                        // the secondary template when one was found.
                        ids.add(template.getName());
                    }
                }
            } else {
                // Non-UTD templates are all listed by key in ascending sort order, without any
                // grouping.
                Collections.sort(pendingSort, (t1, t2) -> compareTemplates(t1, t2));
                for (Map.Entry<String, DynamicTemplate> entry : pendingSort) {
                    ids.add(entry.getKey());
                }
            }
        }

        return ids;
    }

    private static Boolean isOfferForProduct(MyDealsUpsellManager.UpsellProduct product, UpsellOffer item) {
        return product.getCode().equals(item.getCode());
    }

    /**
     * Both comparators order entries by ascending sort order and nothing else.
     */
    private static int compareGroupedTemplates(Map.Entry<String, DynamicTemplate> t1, Map.Entry<String, DynamicTemplate> t2) {
        int p1 = t1.getValue().getSortOrder();
        int p2 = t2.getValue().getSortOrder();
        return p1 - p2;
    }

    private static int compareTemplates(Map.Entry<String, DynamicTemplate> t1, Map.Entry<String, DynamicTemplate> t2) {
        int p1 = t1.getValue().getSortOrder();
        int p2 = t2.getValue().getSortOrder();
        return p1 - p2;
    }

    /**
     * When the selected template is UTD and shares a non-empty cover URL with key's template, this
     * returns the selected key, so any member of the selected group maps to the selection. It
     * returns key unchanged when either id is unknown or the covers differ.
     */
    public String resolveTemplateKey(String key) {
        String selectedKey = DynamicProductManager.getInstance().getSelectedTemplate();
        DynamicTemplate selectedTemplate = DynamicProductManager.getInstance().getTemplate(selectedKey);
        DynamicTemplate entryTemplate = DynamicProductManager.getInstance().getTemplate(key);
        if (selectedTemplate != null && entryTemplate != null && selectedTemplate.getVersion() == TemplateKind.UTDTemplate &&
                !TextUtils.isEmpty(selectedTemplate.getCoverUrl()) &&
                TextUtils.equals(selectedTemplate.getCoverUrl(), entryTemplate.getCoverUrl())) {
            key = selectedKey;
        }
        return key;
    }

    public HashMap<String, DynamicTemplate> getTemplates() {
        return templates;
    }

    public HashMap<String, DynamicTemplate> getSecondaryTemplates() {
        return secondaryTemplates;
    }

    /**
     * Counts distinct cover URLs among non-null templates, compared with equals, so templates with
     * the same cover value count as one group. Returns 0 when there are no templates.
     */
    public int countUniqueGroups() {
        List<String> groups = new ArrayList<>();
        if (templates != null && templates.size() > 0) {
            for (Map.Entry<String, DynamicTemplate> entry : templates.entrySet()) {
                DynamicTemplate template = entry.getValue();
                if (template != null && !groups.contains(template.getCoverUrl())) {
                    groups.add(template.getCoverUrl());
                }
            }
            return groups.size();
        }

        return groups.size();
    }

    public DynamicTemplate getTemplate(String templateId) {
        return templates != null ? templates.get(templateId) : null;
    }

    public HashMap<String, JSONObject> getTemplateJson() {
        return templateJson;
    }

    /**
     * Scans the template's layouts in list order and returns the first one whose layout id
     * matches. Returns null for an unknown template or when no layout matches.
     */
    public TemplateLayout findTemplateSlot(String templateId, String layoutId) {
        DynamicTemplate targetTemplate = getTemplate(templateId);
        if (targetTemplate == null) {
            return null;
        }
        for (TemplateLayout item : targetTemplate.getLayouts()) {
            if (TextUtils.equals(layoutId, item.getLayoutId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * A UTD template answers from its own slots, and every other case reads the product-wide map,
     * including a null template.
     */
    public SlotLayout getSlotLayout(String key, DynamicTemplate template) {
        if (template != null && template.getVersion() == TemplateKind.UTDTemplate) {
           return template.getSlotByKey(key);
        }

        return slotLayouts != null ? slotLayouts.get(key) : null;
    }

    /**
     * When width is at most height the portrait slot is chosen, so a 1080x1080 image gets
     * "portrait" and 1920x1080 gets "landscape".
     */
    public SlotLayout getSlotLayoutForSize(int width, int height, DynamicTemplate template) {
        // Returns null early only when there is no product-wide map and the template is not UTD.
        if (slotLayouts == null && (template == null || template.getVersion() != TemplateKind.UTDTemplate)) {
            return null;
        }

        return width <= height ? getSlotLayout("portrait", template) : getSlotLayout("landscape", template);
    }

    public HashMap<String, UpsellScreenConfig> getTemplateSlots() {
        return templateSlots;
    }

    public UpsellScreenConfig getTemplateSlot(String key) {
        return templateSlots != null ? templateSlots.get(key) : null;
    }


    /**
     * UTD templates supply their own fonts. Others share the product-wide list.
     */
    public ArrayList<BaseTemplateItem> getBaseTemplateItems(DynamicTemplate template) {
        if (template != null && template.getVersion() == TemplateKind.UTDTemplate) {
            return template.getFonts();
        }

        return baseTemplateItems;
    }

    /**
     * Returns the first font in the template's list whose id equals fontId, or null.
     */
    public BaseTemplateItem findBaseTemplateItem(String fontId, DynamicTemplate template) {
        ArrayList<BaseTemplateItem> items = getBaseTemplateItems(template);
        for (BaseTemplateItem item : items) {
            if (TextUtils.equals(item.getId(), fontId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * A null or empty list falls back to the product-wide fonts before the search.
     */
    public BaseTemplateItem findBaseTemplateItemIn(String fontId, ArrayList<BaseTemplateItem> items) {
        if (items == null || items.isEmpty()) {
            items = baseTemplateItems;
        }
        for (BaseTemplateItem item : items) {
            if (TextUtils.equals(item.getId(), fontId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * UTD templates supply their own text colours. Others use the product-wide array.
     */
    public int[] getTextColors(DynamicTemplate template) {
        if (template != null && template.getVersion() == TemplateKind.UTDTemplate) {
            return template.getTextColors();
        }

        return textColors;
    }

    public ArrayList<String> getTemplateOrder() {
        return templateOrder;
    }

    public String getSelectedTemplate() {
        return selectedTemplate;
    }

    public void setSelectedTemplate(String selectedTemplate) {
        this.selectedTemplate = selectedTemplate;
    }

    public String getSelectedUpsellId() {
        return selectedUpsellId;
    }

    public void setSelectedUpsellId(String upsellId) {
        selectedUpsellId = upsellId;

        // During the deluxe flow, the product found for this id is also handed to
        // DynamicUpsellState.
        if (McRibDeluxeUpsellState.getInstance().isDeluxeFlowActive()) {
            MyDealsUpsellManager.UpsellProduct product = MyDealsUpsellManager.getInstance().findProduct(upsellId);
            DynamicUpsellState.getInstance().notifyMcRibDeluxe(product);
        }
    }

    public void setTrackingTag(String value) {
        trackingTag = value;
    }

    public boolean isReady() {
        return isReady;
    }

    public void setReady(boolean ready) {
        isReady = ready;
    }

    /**
     * Sets the current config's minSlotRatio to the smallest width/height ratio among the
     * product-wide slot layouts. It runs only while the stored value is not positive, so a
     * computed ratio is kept. For example, layouts 3:4 and 16:9 give 0.75 and about 1.78, so the
     * minimum is 0.75. UTD template slots are not included.
     */
    public void updateMinSlotRatio() {
        final ProductConfig config = getCurrentConfig();
        if (config == null) {
            return;
        }
        if (config.minSlotRatio > 0) {
            return;
        }
        float min = 0;
        if (slotLayouts != null && !slotLayouts.isEmpty()) {
            for (SlotLayout layout : slotLayouts.values()) {
                float ratio = layout.widthRatio / layout.heightRatio;
                // min starts at 0, so the first ratio seeds it and later ratios can only lower it.
                if (min <= 0) {
                    min = ratio;
                }
                if (ratio < min) {
                    min = ratio;
                }
            }
            // With no slot layouts the config keeps its old value.
            config.minSlotRatio = min;
        }
    }


    /**
     * Each top-level key becomes a product id mapped to a ProductConfig built from its object
     * value. The old configs are cleared first. Any exception stops the loop and returns false,
     * keeping the configs parsed so far. A JSON object with no keys leaves the map empty.
     */
    public synchronized boolean loadProductConfigs(JSONObject json) {
        if (productConfigs==null) {
            productConfigs = new HashMap<>();
        }
        productConfigs.clear();
        try {
            JSONArray arr = json.names();
            for (int i=0; i<arr.length(); i++) {
                ProductConfig ele = new ProductConfig(json.optJSONObject(arr.optString(i)));
                productConfigs.put(arr.optString(i), ele);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setFromSource(String source) {
        fromSource = source;
    }

    /**
     * Returns "" when there is no config for the current product. Otherwise it returns the
     * product's singular name and the entry source as a JSON string.
     */
    public String buildAnalyticsJson() {
        if (getCurrentConfig() == null) {
            return "";
        }
        JSONObject json = new JSONObject();
        try {
            json.put("dynamic_product_name", this.getCurrentConfig().productNameSingular);
            // With no source set, the session's flow type is used and stored, so later calls reuse
            // it until reset or setFromSource.
            if (TextUtils.isEmpty(fromSource)) {
                fromSource = UpsellSession.getInstance().getFlowType().toString();
            }
            json.put("from", fromSource);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public synchronized HashMap<String, ProductConfig> getProductConfigs() {
        // This is a shallow copy, so callers cannot change the map, but they share the
        // ProductConfig objects.
        return new HashMap<>(productConfigs);
    }

    public synchronized ProductConfig getCurrentConfig() {
        return productConfigs.get(productId);
    }

    /**
     * Requires a config for the current product id to be loaded, because the config is
     * dereferenced directly.
     */
    public synchronized TemplateKind getCurrentTemplateType() {
        return productConfigs.get(productId).templateType;
    }

    /**
     * The checks run in order. A last product type that is not dynamic gives true. A single
     * template gives false. A UTD-format config whose templates all share one cover gives false. A
     * missing "select_template" screen config gives false. For example, four UTD templates all
     * with cover c1 give false.
     */
    public boolean shouldShowTemplateSelector() {
        // Check template selection screen show condition
        if (!(UpsellSession.getInstance().getLastProductType() == ProductType.DYNAMIC)) {
            return true;
        }
        if (getInstance().getTemplates().size() == 1) {
            return false;
        }

        if (getInstance().getCurrentConfig() != null && getInstance().getCurrentConfig().templateIsUtdFormat &&
                getInstance().countUniqueGroups() == 1) {
            return false;
        }

        if (getInstance().getTemplateSlot("select_template") == null) {
            return false;
        }
        return true;
    }

    /**
     * Whether the current product's items store a product's mapped SKU key instead of its own.
     */
    public boolean isSkuMappingEnabled() {
        ProductConfig config = getCurrentConfig();
        return config != null && config.skuMapping;
    }

    public void setCurrentThemeId(String themeId) {
        this.currentThemeId = themeId;
    }

    /** Live banner descriptions already fetched, by kind ("normal", "free"). */
    public HashMap<String, Object> getBannerJsons() {
        return bannerJsons;
    }

    /**
     * The photo slots of the selected item's layout in this template that still want a photo;
     * a fixed preset image that cannot be replaced needs none.
     */
    public List<DynamicPhotoSlot> getUnfilledSlots(DynamicTemplate template) {
        // The item is looked up in the repository by the selected template id. Returns an empty
        // list when the template, the item or the item's layout is missing.
        List<DynamicPhotoSlot> unfilled = new ArrayList<>();
        DynamicItem item = DynamicItemRepository.getInstance().getItem(selectedTemplate);
        TemplateLayout layout = (template == null || item == null) ? null : template.findLayout(item.getLayoutId());
        if (layout == null) {
            return unfilled;
        }
        for (DynamicPhotoSlot slot : layout.getSlots()) {
            DynamicPhoto photo = item.getPhotoById(slot.name);
            // A slot counts as unfilled unless it has a preset image and is not replaceable, and
            // only when it has no photo or its photo has an empty cart item id. For example, a
            // replaceable preset slot whose photo has no cart item id is listed.
            if (!(!TextUtils.isEmpty(slot.presetImage) && !slot.replaceable)
                    && (photo == null || TextUtils.isEmpty(photo.cartItemId))) {
                unfilled.add(slot);
            }
        }
        return unfilled;
    }

    public boolean isBusy() {
        return isBusy;
    }

    /**
     * The busy flag is pushed on to DynamicUpsellState as its enabled state.
     */
    public void setBusy(boolean busy) {
        isBusy = busy;
        DynamicUpsellState.getInstance().setEnabled(isBusy);
    }

    /**
     * One product's settings read from its JSON object, with defaults for missing keys.
     * minSlotRatio is not read from JSON and is filled in later by updateMinSlotRatio.
     */
    public static class ProductConfig {
        public String productNameSingular;
        public String productNamePlural;
        public TemplateKind templateType;
        public String ui = null;
        public String font = null;
        public String textColor;
        public String ctaButtonUrl;
        @Deprecated
        public int legacySelectTemplateSpace = Integer.MIN_VALUE;
        public String templateName;
        public String overlay;
        public boolean cartIsPbFormat;
        public int ppi = 120;
        public String fgUploadPackageUrl;
        public float fgBlurRatio = 1;
        public boolean isFgStyle;
        public float overlayBlankMargin;
        public boolean isRotateImgLayout;
        public boolean useAbsoluteShape;
        public float minSlotRatio;
        public boolean templateIsUtdFormat = false;
        public boolean templateIsFromApi = false;
        /**
         * Integer.MIN_VALUE stands for no colour. The constructor replaces it only when
         * default_photo_slot_color is non-empty.
         */
        public int defaultSlotColor = Integer.MIN_VALUE;
        public boolean isWarnLeftBottom = false;
        public boolean qtyPricePickerShow = false;
        public boolean slazzerPhotoUpgrade = false;
        public boolean notStartSlazzer = false;
        public String sizeItemBorderColor = null;
        public boolean skuMapping = false;
        public boolean useButtonColor = false;

        /**
         * optString returns "" for a missing key, so string fields such as ui, font and
         * sizeItemBorderColor end up as "" rather than their null initial values.
         */
        public ProductConfig(JSONObject config) {
            productNameSingular = config.optString("product_name_singular");
            productNamePlural = config.optString("product_name_plural");
            templateName = config.optString("template");
            // A missing template_type is parsed as "dynamic_v1".
            templateType = DynamicTemplateManager.TemplateKind.fromString(config.optString("template_type", "dynamic_v1"));
            overlay = config.optString("overlay");
            ui = config.optString("ui");
            font = config.optString("font");
            textColor = config.optString("text_color");
            // Integer.MIN_VALUE is stored when select_template_space is absent.
            legacySelectTemplateSpace = config.optInt("select_template_space", Integer.MIN_VALUE);
            ctaButtonUrl = config.optString("cta_button_url");
            fgUploadPackageUrl = config.optString("fg_upload_package_url");
            cartIsPbFormat = JsonSupport.Companion.optBoolean(config, "cart_is_pb_format", false);
            // A missing ppi keeps the same default of 120 as the field's initial value.
            ppi = config.optInt("ppi", 120);
            fgBlurRatio = (float)config.optDouble("fg_blur_ratio", 1.f);
            isFgStyle = JsonSupport.Companion.optBoolean(config, "is_fg_style", false);
            overlayBlankMargin = (float)config.optDouble("overlay_blank_margin", 0.f);
            isRotateImgLayout = JsonSupport.Companion.optBoolean(config, "is_rotate_img_layout", false);
            useAbsoluteShape = JsonSupport.Companion.optBoolean(config, "use_absolute_shape", false);
            templateIsUtdFormat = JsonSupport.Companion.optBoolean(config, "template_is_utd_format", false);
            templateIsFromApi = JsonSupport.Companion.optBoolean(config, "template_is_get_from_api", false);
            qtyPricePickerShow = JsonSupport.Companion.optBoolean(config, "qty_price_picker_show", false);
            isWarnLeftBottom = JsonSupport.Companion.optBoolean(config, "is_warn_left_bottom", false);

            String slotColor = config.optString("default_photo_slot_color");
            if (!TextUtils.isEmpty(slotColor)) {
                // DeviceUtils converts the hex string into the int colour stored here.
                defaultSlotColor = DeviceUtils.colorWithHexString(slotColor);
            }
            slazzerPhotoUpgrade = JsonSupport.Companion.optBoolean(config, "slazzer_photo_upgrade", false);
            notStartSlazzer = JsonSupport.Companion.optBoolean(config, "not_start_slazzer", false);

            sizeItemBorderColor = config.optString("size_item_border_color");
            skuMapping = JsonSupport.Companion.optBoolean(config, "sku_mapping", false);
            useButtonColor = JsonSupport.Companion.optBoolean(config, "use_button_color", false);
        }
    }
}
