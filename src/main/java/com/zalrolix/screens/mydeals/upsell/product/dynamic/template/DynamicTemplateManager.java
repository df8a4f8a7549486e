/*
 * Loads upsell product template configuration into a process-wide singleton that holds per-product
 * maps of templates, overlay slot layouts, screen configs, fonts, text colors, raw JSON and
 * carousel ids. parseConfig is the main entry point: it first has DynamicProductManager load the
 * product configs from "dynamic_pcu", then walks each product, choosing a parsing path by its
 * TemplateKind and filling the maps from named entries in "templates". Templates not yet in memory
 * are fetched through fetchDynamicTemplateIfNeed. It downloads and unpacks a zip of JSON files on
 * an io thread, parses them into the same maps and reports to the callback on the main thread.
 * Font face and mask picture URLs found while parsing are queued on AssetDownloader.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.JsonSupport;
import com.alnoro.wrenda.commonlibrary.tools.zip.ZipUtils;
import com.zalrolix.common.AssetDownloader;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.BaseTemplateFonts;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.BaseTemplateItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption2;
import com.zalrolix.screens.upload.model.UploadKeys;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class DynamicTemplateManager {
    /**
     * Maps the template type string from product configs to a kind; each constant carries the
     * lowercase code that fromString matches against.
     */
    public static enum TemplateKind {
        DynamicTemplateV1("dynamic_v1"),
        DynamicTemplateV2("dynamic_v2"),
        UTDTemplate("utd"),
        FGTemplate("gift");

        private final String code;

        TemplateKind(String code) {
            this.code = code;
        }

        /**
         * Returns the first constant, in declaration order, whose code equals the input ignoring
         * case or is a case-sensitive prefix of it; for example "dynamic_v2_beta" gives
         * DynamicTemplateV2 and "utd2" gives UTDTemplate. A null or unmatched string gives null,
         * and parseConfig treats that as a product with no template.
         */
        public static TemplateKind fromString(String dynamicType) {
            if (dynamicType != null) {
                for (TemplateKind templateKind : TemplateKind.values()) {
                    if (dynamicType.equalsIgnoreCase(templateKind.code) || dynamicType.startsWith(templateKind.code)) {
                        return templateKind;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Lazily created by getInstance; the maps below live for the process and are shared by every
     * caller.
     */
    private static DynamicTemplateManager instance = null;
    /**
     * Each map below is keyed by product id, and the inner maps by template, slot or screen name.
     * itemsByProductId holds the parsed dynamic templates, and fetchDynamicTemplateIfNeed checks
     * it to decide whether a download is needed.
     */
    private HashMap<String, HashMap<String, DynamicTemplate>> itemsByProductId = new HashMap<>();
    private HashMap<String, HashMap<String, DynamicTemplate>> extraItemsByProductId = new HashMap<>();
    /**
     * Overlay slot layouts built by parseCells, one SlotLayout per object-valued key of the
     * overlay template.
     */
    private HashMap<String, HashMap<String, SlotLayout>> cellsByProductId = new HashMap<>();
    private HashMap<String, HashMap<String, UpsellScreenConfig>> screensByProductId = new HashMap<>();
    /**
     * Font items per product: downloaded style fonts sorted by their sort value, or the fixed
     * bundled list for gift templates.
     */
    private HashMap<String, ArrayList<BaseTemplateItem>> fontsByProductId = new HashMap<>();
    /**
     * Text colors converted from the hex strings of the product's textColor array, kept in array
     * order.
     */
    private HashMap<String, int[]> colorsByProductId = new HashMap<>();
    /**
     * Unlike the other maps, parseConfig never clears this one; it only adds an empty inner map
     * for products that lack one, so entries stored by callers survive a reload.
     */
    private HashMap<String, HashMap<String, JSONObject>> jsonByProductId = new HashMap<>();
    /**
     * Ordered subproduct ids for the carousel: taken from "subproduct_ids_carousel" for gift
     * templates, or weight-sorted ids after a V1/V2 fetch.
     */
    private HashMap<String, ArrayList<String>> carouselIdsByProductId = new HashMap<>();
    /**
     * The last "templates" object accepted by parseConfig; it stays null until a load succeeds.
     */
    private JSONObject templatesJson = null;

    public static DynamicTemplateManager getInstance() {
        if (instance == null) {
            instance = new DynamicTemplateManager();
        }

        return instance;
    }

    private DynamicTemplateManager() {

    }

    /**
     * The getters return the live maps, not copies, so a caller that modifies them changes the
     * shared state.
     */
    public HashMap<String, HashMap<String, DynamicTemplate>> getItemsByProductId() {
        return this.itemsByProductId;
    }

    public HashMap<String, HashMap<String, SlotLayout>> getCellsByProductId() {
        return this.cellsByProductId;
    }

    public HashMap<String, HashMap<String, DynamicTemplate>> getExtraItemsByProductId() {
        return this.extraItemsByProductId;
    }

    public HashMap<String, HashMap<String, UpsellScreenConfig>> getScreensByProductId() {
        return this.screensByProductId;
    }

    public HashMap<String, HashMap<String, JSONObject>> getJsonByProductId() {
        return this.jsonByProductId;
    }

    public HashMap<String, ArrayList<BaseTemplateItem>> getFontsByProductId() {
        return this.fontsByProductId;
    }

    public HashMap<String, int[]> getColorsByProductId() {
        return this.colorsByProductId;
    }

    public HashMap<String, ArrayList<String>> getCarouselIdsByProductId() {
        return carouselIdsByProductId;
    }

    public JSONObject getTemplatesJson() {
        return templatesJson;
    }

    /**
     * Sorts in place in ascending order of getSort(), so a font with sort 1 comes before one with
     * sort 3; a null or empty list is left alone.
     */
    private void sortItemsByOrder(List<BaseTemplateItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        Collections.sort(items, new Comparator<BaseTemplateItem>() {
            @Override
            public int compare(BaseTemplateItem o1, BaseTemplateItem o2) {
                return compareByIndex(o1, o2);
            }

            public int compareByIndex(BaseTemplateItem o1, BaseTemplateItem o2) {
                return o1.getSort() - o2.getSort();
            }
        });
    }

    /**
     * Rebuilds the per-product maps from a config holding both "templates" and "dynamic_pcu". Each
     * product config names entries inside "templates" (template, overlay, font, textColor), and
     * this method resolves those names to parsed objects.
     */
    public void parseConfig(JSONObject json) {
        JSONObject templates = json.optJSONObject("templates");
        JSONObject dynamicPcu = json.optJSONObject("dynamic_pcu");

        // Both sections are required; if either is missing, nothing is cleared and the previous
        // templates stay in use.
        if (templates == null || dynamicPcu == null) {
            return;
        }
        DynamicProductManager productManager = DynamicProductManager.getInstance();
        // The maps are reset only after the product configs load, so a failed load keeps the
        // previous data.
        if (productManager.loadProductConfigs(dynamicPcu)) {
            templatesJson = templates;
            HashMap<String, ProductConfig> productConfigs = productManager.getProductConfigs();
            itemsByProductId.clear();
            extraItemsByProductId.clear();
            cellsByProductId.clear();
            screensByProductId.clear();
            fontsByProductId.clear();
            colorsByProductId.clear();
            carouselIdsByProductId.clear();

            // Each product is handled on its own; a named entry that is missing simply leaves that
            // product out of the matching map.
            for (Map.Entry<String, ProductConfig> entry : productConfigs.entrySet()) {
                ProductConfig value = entry.getValue();
                // A product whose type string matched no TemplateKind gets no templates, screens,
                // fonts or colors.
                if (value.templateType == null) {
                    continue;
                }

                switch (value.templateType) {
                    // Gift templates need the product object from MyDealsUpsellManager because
                    // DynamicTemplateParser.parseFromFGTemplate receives it; this branch also
                    // fills the carousel ids and a bundled font list.
                    case FGTemplate:
                        UpsellProduct upsellProduct = MyDealsUpsellManager.getInstance().getProduct(entry.getKey());
                        parseFGTemplate(templates, entry.getKey(), upsellProduct, value);
                        break;
                    case UTDTemplate:
                        // UTD products get only their overlay cells here; their templates arrive
                        // through fetchDynamicTemplateIfNeed.
                        JSONObject utdJson = templates.optJSONObject(value.overlay);
                        if (utdJson != null) {
                            parseCells(utdJson, entry.getKey());
                        }
                        break;
                    default:
                        // V1 and V2 products parse the inline template named by templateName when
                        // it is present; otherwise itemsByProductId has no entry for them, and a
                        // later fetch downloads it.
                        JSONObject typTemplate = templates.optJSONObject(value.templateName);
                        if (typTemplate != null) {
                            parseDynamicTemplate(typTemplate, entry.getKey(), value.templateType);
                        }

                        JSONObject ovlTemplate = templates.optJSONObject(value.overlay);
                        if (ovlTemplate != null) {
                            parseCells(ovlTemplate, entry.getKey());
                        }
                        break;
                }

                // value.ui is a JSON string parsed per product; malformed text is logged, and the
                // product then gets no screens entry.
                try {
                    parseScreens(new JSONObject(value.ui), entry.getKey());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Fonts come from the "style" object of the named font entry; for a gift product
                // this replaces the bundled list set by parseFGTemplate whenever the style has at
                // least one key.
                JSONObject fontTemplate = templates.optJSONObject(value.font);
                if (fontTemplate != null) {
                    JSONObject style = fontTemplate.optJSONObject("style");
                    if (style != null) {
                        JSONArray fontKeys = style.names();
                        if (fontKeys != null && fontKeys.length() > 0) {
                            ArrayList<BaseTemplateItem> items = new ArrayList<>();
                            for (int i = 0; i < fontKeys.length(); ++i) {
                                // Each font is built in its own try block, so one bad entry is
                                // skipped without dropping the rest.
                                try {
                                    JSONObject font = style.optJSONObject(fontKeys.get(i).toString());
                                    if (font != null) {
                                        BaseTemplateItem fontItem = new BaseTemplateItem.BaseTemplateItemBuilder()
                                                .setDisplayName(font.optString("name"))
                                                .setName(font.optString("name"))
                                                .setFace(font.optString("face"))
                                                .setFaceUrlSmall(font.optString("face_url_s"))
                                                .setTextTracking(font.optInt("text_tracking", 0))
                                                .setFaceUrl(font.optString("face_url"))
                                                .setSort(font.optInt("sort"))
                                                .setTextScale((float)font.optDouble("text_scale_android", 1.0))
                                                .setTextTopOffset((float)font.optDouble("text_top_offset_android", 0.0))
                                                .setEditFontSize(font.optInt("edit_font_size_android"))
                                                .setTextSpacing((float)font.optDouble("text_spacing_android", 0.0))
                                                .setLineSpacing((float)font.optDouble("line_spacing_android", 0.0))
                                                .setTextPaddingScale((float)font.optDouble("text_padding_scale_android", 0.0))
                                                .setCharRanges(font.optString("char_ranges"))
                                                .build();

                                        items.add(fontItem);

                                        // Only face_url is queued for download, and only when the
                                        // item reports that its file is not yet on disk.
                                        if (!fontItem.isDownloaded()) {
                                            AssetDownloader.getInstance().download(fontItem.getFaceUrl());
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The items were collected in JSON name order, which is undefined, so
                            // sorting by the sort value gives a predictable display order.
                            sortItemsByOrder(items);
                            fontsByProductId.put(entry.getKey(), items);
                        }
                    }
                }

                // Each element is a hex string converted with DeviceUtils.colorWithHexString; an
                // absent or empty array stores nothing.
                JSONArray colors = templates.optJSONArray(value.textColor);
                if (colors != null && colors.length() > 0) {
                    int[] colorValues = new int[colors.length()];
                    for (int i = 0, len = colors.length(); i < len; ++i) {
                        colorValues[i] = DeviceUtils.colorWithHexString(colors.optString(i));
                    }
                    colorsByProductId.put(entry.getKey(), colorValues);
                }

                // Keeps any raw JSON already held for the product and only seeds an empty map for
                // a new product.
                if (!jsonByProductId.containsKey(entry.getKey())) {
                    jsonByProductId.put(entry.getKey(), new HashMap<String, JSONObject>());
                }
            }
        }
    }

    /**
     * Fills the gift-template maps for one product: the parsed items via DynamicTemplateParser,
     * carousel ids, overlay cells and a fixed font list. templateJson is the whole "templates"
     * object, and config names the entries to read from it.
     */
    public void parseFGTemplate(JSONObject templateJson, String productId, UpsellProduct product, ProductConfig config) {
        if (templateJson == null) {
            return;
        }

        JSONObject templates = templateJson.optJSONObject(config.templateName);
        if (templates != null) {
            DynamicTemplateParser.parseFromFGTemplate(templates, productId, product);

            // Ids keep their array order, and optString turns a non-string element into its text
            // form; an absent or empty array stores nothing.
            JSONArray carouselSubproductIds = templates.optJSONArray("subproduct_ids_carousel");
            if (carouselSubproductIds != null && carouselSubproductIds.length() > 0) {
                ArrayList<String> fgIds = new ArrayList<>();
                for (int i = 0, len = carouselSubproductIds.length(); i < len; ++i) {
                    fgIds.add(carouselSubproductIds.optString(i));
                }

                carouselIdsByProductId.put(productId, fgIds);
            }
        }

        JSONObject ovlTemplate = templateJson.optJSONObject(config.overlay);
        if (ovlTemplate != null) {
            parseCells(ovlTemplate, productId);
        }

        // Gift templates use nine fonts with fixed names and "fonts/" file paths instead of
        // downloaded faces; Sen appears twice, once Bold and once Regular.
        ArrayList<BaseTemplateItem> fonts = new ArrayList<>();
        // One try covers all nine fonts, so an exception from createWDFontObject keeps the fonts
        // already added and skips the rest; the list is stored either way.
        try {
            fonts.add(
                    BaseTemplateFonts.createWDFontObject(
                            "Alata",
                            "Alata",
                            "Alata-Regular",
                            "fonts/Alata-Regular.ttf",
                            "Alata-Regular.ttf")
            );

            fonts.add(
                    BaseTemplateFonts.createWDFontObject(
                            "CantataOne",
                            "CantataOne",
                            "CantataOne-Regular",
                            "fonts/CantataOne-Regular.ttf",
                            "CantataOne-Regular.ttf")
            );

            fonts.add(
                    BaseTemplateFonts.createWDFontObject(
                            "GreatVibes",
                            "GreatVibes",
                            "GreatVibes-Regular",
                            "fonts/GreatVibes-Regular.ttf",
                            "GreatVibes-Regular.ttf")
            );

            fonts.add(
                    BaseTemplateFonts.createWDFontObject(
                            "IbarraRealNova",
                            "IbarraRealNova",
                            "IbarraRealNova-SemiBold",
                            "fonts/IbarraRealNova-SemiBold.ttf",
                            "IbarraRealNova-SemiBold.ttf")

            );

            fonts.add(
                    BaseTemplateFonts.createWDFontObject(
                            "PlayfairDisplay",
                            "PlayfairDisplay",
                            "PlayfairDisplay-Bold",
                            "fonts/PlayfairDisplay-Bold.ttf",
                            "PlayfairDisplay-Bold.ttf")
            );

            fonts.add(
                    BaseTemplateFonts.createWDFontObject(
                            "Kalam",
                            "Kalam",
                            "Kalam-Bold",
                            "fonts/Kalam-Bold.ttf",
                            "Kalam-Bold.ttf")
            );

            fonts.add(
                    BaseTemplateFonts.createWDFontObject(
                            "Rufina",
                            "Rufina",
                            "Rufina-Regular",
                            "fonts/Rufina-Regular.ttf",
                            "Rufina-Regular.ttf")
            );

            fonts.add(
                    BaseTemplateFonts.createWDFontObject(
                            "Sen",
                            "Sen",
                            "Sen-Bold",
                            "fonts/Sen-Bold.ttf",
                            "Sen-Bold.ttf")
            );

            fonts.add(
                    BaseTemplateFonts.createWDFontObject(
                            "Sen",
                            "Sen",
                            "Sen-Regular",
                            "fonts/Sen-Regular.ttf",
                            "Sen-Regular.ttf")
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        fontsByProductId.put(productId, fonts);
    }

    /**
     * Builds one DynamicTemplate per top-level key of json and names it after the key. parseConfig
     * calls it with an inline template, and fetchDynamicTemplateIfNeed calls it on an io thread
     * with the id-keyed JSON read from a downloaded package.
     */
    public void parseDynamicTemplate(JSONObject json, String productId, TemplateKind templateKind) {
        HashMap<String, DynamicTemplate> items = new HashMap<>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Keys whose value is JSON null are skipped, so they produce no template.
            if (json.isNull(key)) {
                continue;
            }

            JSONObject object = json.optJSONObject(key);
            DynamicTemplate item = new DynamicTemplate(object, templateKind);
            item.setName(key);
            items.put(key, item);

            // download picture
            for (TemplateLayout layout : item.getLayouts()) {
                ArrayList<MaskCaption2> layers = layout.getMaskLayers();

                // async download images
                for (MaskCaption2 maskLayer : layers) {
                    AssetDownloader downloader = AssetDownloader.getInstance();
                    String pictureUrl = maskLayer.pictureUrl;
                    downloader.download(pictureUrl);
                }
            }
        }

        // The product's map is replaced rather than merged, so templates from an earlier parse for
        // this product are dropped.
        itemsByProductId.put(productId, items);
    }

    /**
     * Stores a SlotLayout for each key whose value is an object and ignores other values. An empty
     * object gives names() null and stores an empty map, so the product still gets an entry.
     */
    private void parseCells(JSONObject json, String productId) {
        JSONArray keys = json.names();
        HashMap<String, SlotLayout> items = new HashMap<>();
        for (int i = 0; keys != null && i < keys.length(); ++i) {
            String key = keys.optString(i);
            JSONObject config = json.optJSONObject(key);
            if (config != null) {
                items.put(key, SlotLayout.fromJson(config));
            }
        }

        cellsByProductId.put(productId, items);
    }

    /**
     * Only these nine screen names are read. Other keys in the ui object are ignored, and a name
     * whose value is not an object is skipped. The product always gets a map, which may be empty.
     */
    private void parseScreens(JSONObject json, String productId) {
        HashMap<String, UpsellScreenConfig> items = new HashMap<>();
        if (json.has("welcome") && json.optJSONObject("welcome") != null) {
            items.put("welcome", new UpsellScreenConfig(json.optJSONObject("welcome")));
        }

        if (json.has("select_template") && json.optJSONObject("select_template") != null) {
            items.put("select_template", new UpsellScreenConfig(json.optJSONObject("select_template")));
        }

        if (json.has("designer") && json.optJSONObject("designer") != null) {
            items.put("designer", new UpsellScreenConfig(json.optJSONObject("designer")));
        }

        if (json.has("select_photo") && json.optJSONObject("select_photo") != null) {
            items.put("select_photo", new UpsellScreenConfig(json.optJSONObject("select_photo")));
        }

        if (json.has("designer_reveals") && json.optJSONObject("designer_reveals") != null) {
            items.put("designer_reveals", new UpsellScreenConfig(json.optJSONObject("designer_reveals")));
        }

        if (json.has("edit_text") && json.optJSONObject("edit_text") != null) {
            items.put("edit_text", new UpsellScreenConfig(json.optJSONObject("edit_text")));
        }

        if (json.has("select_size") && json.optJSONObject("select_size") != null) {
            items.put("select_size", new UpsellScreenConfig(json.optJSONObject("select_size")));
        }

        if (json.has("shopping_cart") && json.optJSONObject("shopping_cart") != null) {
            items.put("shopping_cart", new UpsellScreenConfig(json.optJSONObject("shopping_cart")));
        }

        if (json.has("order_summary") && json.optJSONObject("order_summary") != null) {
            items.put("order_summary", new UpsellScreenConfig(json.optJSONObject("order_summary")));
        }

        screensByProductId.put(productId, items);
    }

    /**
     * Resolves each entry name against outDir with getCanonicalPath and rejects the archive if any
     * result lies outside it; for example, an entry "../x.json" resolves to the parent of outDir
     * and throws. Comparing against basePrefix with the separator appended stops a sibling such as
     * "abc2" from passing as a child of "abc". The zip is closed before throwing.
     */
    private static void checkZipEntries(ZipFile zipFile, File outDir) throws IOException {
        String basePath = outDir.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String entryPath = new File(outDir, entry.getName()).getCanonicalPath();
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                zipFile.close();
                throw new IOException("Invalid zip entry: " + entry.getName());
            }
        }
    }

    /**
     * Makes sure the product's dynamic templates are in memory. If itemsByProductId already has a
     * non-empty map, callback.onSuccess is called at once on the calling thread with {success:
     * true}, so callback must be non-null in that case. Otherwise the package is fetched, cached
     * under PCUTemplates and parsed into the singleton maps on an io thread. The callback then
     * gets onNext(null) and onComplete on the main thread, or onError.
     */
    public static void fetchDynamicTemplateIfNeed(Context context, ProductConfig config, final UpsellProduct product, final ApiCallback<JSONObject> callback) {
        DynamicTemplateManager templateManager = DynamicTemplateManager.getInstance();
        HashMap<String, DynamicTemplate> loadedTemplates = templateManager.getItemsByProductId().get(product.getProductId());
        // An empty map counts as not loaded and triggers a fetch, just like a missing one.
        if (loadedTemplates != null && loadedTemplates.size() > 0) {
            // already loaded
            JSONObject json = new JSONObject();
            try {
                json.put(UploadKeys.SUCCESS, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onSuccess(json);
        } else {
            // not loaded yet, fetch from server
            FPApiStores fpApiStores = RetrofitHelper.getService(FPApiStores.class);
            // The request names the template by config.templateName; the whole flatMap body runs
            // on the io scheduler because it does blocking network and file work.
            fpApiStores.getPCUTemplates(config.templateName)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<JSONObject, ObservableSource<JSONObject>>() {
                    @Override
                    public ObservableSource<JSONObject> apply(final JSONObject rtn) throws Exception {
                        // need to download pcu, zip, and then extract the json

                        boolean downloadSuccess = JsonSupport.optBoolean(rtn, UploadKeys.SUCCESS, false);

                        // Without a success flag or a package URL nothing is parsed, and the
                        // response passes through unchanged to onNext.
                        if (downloadSuccess) {
                            final String pcuPackage = rtn.optString("package");
                            if (!TextUtils.isEmpty(pcuPackage)) {
                                // Takes the last path segment up to and including ".zip"; for a
                                // package ending in "/packs/abc.zip" this gives zipFile "abc.zip"
                                // and dir "abc", so the files unpack into PCUTemplates/abc.
                                String zipFile = pcuPackage.substring(pcuPackage.lastIndexOf("/") + 1, pcuPackage.lastIndexOf(".zip") + 4);
                                String dir = zipFile.replace(".zip", "");
                                // The cache root is PCUTemplates under the app's internal files
                                // directory, and mkdirs creates any missing parents.
                                File pcuDir = new File(context.getFilesDir().getAbsolutePath() + "/PCUTemplates/");
                                File outDir = new File(pcuDir, dir);
                                if (!outDir.exists()) {
                                    outDir.mkdirs();
                                }

                                // Accepts only names ending in ".json"; the filter is used both to
                                // test the cache and to list the files to parse.
                                FilenameFilter jsonFilter = new FilenameFilter() {
                                    @Override
                                    public boolean accept(File folder, String name) {
                                        boolean hasJson = false;
                                        if (!TextUtils.isEmpty(name) && name.endsWith(".json")) {
                                            hasJson = true;
                                        }
                                        return hasJson;
                                    }
                                };

                                // check json files exist
                                String[] children = outDir.list(jsonFilter);
                                // Any .json file already in outDir counts as a complete cache and
                                // skips the download; only an empty or missing listing starts a
                                // fresh fetch.
                                if (children == null || children.length <= 0) {
                                    // need download zip file and extract
                                    File file = new File(pcuDir, zipFile);
                                    // A zip left over from an earlier attempt is removed, so the
                                    // new download writes a fresh file.
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    // download
                                    Call<ResponseBody> call = RetrofitHelper.getService(ApiStores.class).downloadFileSync(rtn.optString("package"));
                                    // The download runs synchronously with execute(), since this
                                    // code is already off the main thread. The body is streamed to
                                    // the zip file, and the sink and body are closed in finally
                                    // blocks even if writing fails.
                                    if (call != null) {
                                        Response<ResponseBody> response = call.execute();
                                        ResponseBody responseBody = response.body();
                                        if (responseBody != null) {
                                            try {
                                                BufferedSource source = responseBody.source();
                                                BufferedSink sink = Okio.buffer(Okio.sink(new FileOutputStream(file)));
                                                try {
                                                    sink.writeAll(source);
                                                    sink.flush();
                                                } finally {
                                                    sink.close();
                                                }
                                            } finally {
                                                responseBody.close();
                                            }
                                        }
                                    }

                                    // If the body was null, no file exists and opening it throws;
                                    // any exception thrown here propagates out of apply and
                                    // reaches onError.
                                    ZipFile zFile = new ZipFile(file);
                                    // Entries are checked before anything is extracted, so an
                                    // archive with an entry outside outDir writes nothing.
                                    checkZipEntries(zFile, outDir);
                                    ZipUtils.unZipFileToDir(zFile, outDir.getAbsolutePath());

                                    // Only the unpacked JSON is kept; the zip is deleted after
                                    // extraction.
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                                // parse json again
                                children = outDir.list(jsonFilter);

                                // Builds one object keyed by each file's "id" field. Files with
                                // invalid JSON are logged and skipped, and when two files share an
                                // id, only the one read last is kept.
                                JSONObject json = new JSONObject();
                                if (children != null && children.length > 0) {
                                    for (String filename : children) {
                                        // Each file is read fully into a string, and its stream is
                                        // closed in finally before parsing starts.
                                        InputStream in = new FileInputStream(new File(outDir, filename));
                                        String jsn;
                                        try {
                                            jsn = IOUtils.toString(in);
                                        } finally {
                                            in.close();
                                        }
                                        try {
                                            JSONObject each = new JSONObject(jsn);
                                            json.put(each.optString("id"), each);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // The kind comes from DynamicProductManager's current template
                                // type, not from config, so the parsing path follows whichever
                                // type that manager reports at this moment.
                                DynamicTemplateManager.TemplateKind templateType = DynamicProductManager.getInstance().getCurrentTemplateType();
                                // UTD templates are parsed by DynamicTemplateParser with the
                                // package's "cdn" base and its "weight" object.
                                if (templateType == DynamicTemplateManager.TemplateKind.UTDTemplate) {
                                    DynamicTemplateParser.parseFromUTDTemplate(json, product.getProductId(), rtn.optString("cdn"), rtn.optJSONObject("weight"));
                                } else if (templateType == DynamicTemplateManager.TemplateKind.DynamicTemplateV1 || templateType == DynamicTemplateManager.TemplateKind.DynamicTemplateV2) {
                                    // V1/V2 templates go through parseDynamicTemplate, which also
                                    // queues their mask pictures.
                                    DynamicTemplateManager.getInstance().parseDynamicTemplate(json, product.getProductId(), templateType);

                                    // sort ids
                                    final JSONObject weight = rtn.optJSONObject("weight");

                                    List<String> ids = new ArrayList<>();
                                    if (weight != null) {
                                        Iterator<String> keys = weight.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            ids.add(key);
                                        }

                                        // Sorts ascending by weight, and on equal weights by
                                        // numeric id; for weights {"12":5, "3":5, "7":1} the order
                                        // is "7", "3", "12". Ids missing from weight count as 0,
                                        // and a tie between ids that are not integers returns 0,
                                        // leaving their order to the stable sort.
                                        Collections.sort(ids, new Comparator<String>() {
                                            @Override
                                            public int compare(String lhs, String rhs) {
                                                return compareByWeight(lhs, rhs);
                                            }

                                            public int compareByWeight(String lhs, String rhs) {
                                                int weightLeft = weight.optInt(lhs, 0);
                                                int weightRight = weight.optInt(rhs, 0);

                                                int rtn = weightLeft - weightRight;
                                                if (rtn == 0) {
                                                    try {
                                                        // if same weight, then compare the values
                                                        int lValue = Integer.parseInt(lhs);
                                                        int rValue = Integer.parseInt(rhs);
                                                        rtn = lValue - rValue;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                return rtn;
                                            }
                                        });
                                    }

                                    // save to the config
                                    DynamicTemplateManager.getInstance().getCarouselIdsByProductId().put(product.getProductId(), (ArrayList<String>) ids);
                                } else if (templateType == DynamicTemplateManager.TemplateKind.FGTemplate) {
                                    // do nothing
                                }
                            }
                        }

                        // The original server response is emitted whatever happened above; the
                        // parsed data lives in the singleton maps, not in this value.
                        return Observable.just(rtn);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    // The response is not passed on: handleResult calls callback.onNext with null,
                    // so callers read the results from the manager's maps.
                    @Override
                    public void onNext(JSONObject rtn) {
                        handleResult(rtn);
                    }

                    // Errors from the request, download, unzip or file reading arrive here on the
                    // main thread.
                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }

                    // Observable.just emits one value, so onComplete follows the single onNext.
                    @Override
                    public void onComplete() {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }

                    public void handleResult(JSONObject pcuJson) {
                        if (callback != null) {
                            callback.onNext(null);
                        }
                    }
                });
        }
    }
}
