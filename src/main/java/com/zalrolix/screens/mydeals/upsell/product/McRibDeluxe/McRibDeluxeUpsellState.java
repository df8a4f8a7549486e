/*
 * Holds, as one shared instance, the SKU lists and selection state of the McRib deluxe upsell. A
 * load from a delimited string or from a JSON "products" array resets the shape flags, looks each
 * key up through MyDealsUpsellManager and files the results under THIN or THICK. The flags then
 * feed the is*Active gates, which also require a valid deeplink flow and parameter. The dialog
 * builders read the map to produce DialogItem rows whose prices are computed relative to the
 * session's current SKU. reset clears everything, while clearProductEntry drops only the chosen
 * product, image metadata and selection.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.text.TextUtils;

import com.google.android.gms.common.util.CollectionUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.Thickness;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityModel;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicUpsellState;
import com.zalrolix.views.dialog.DialogItem;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton holding the SKU and selection state of the McRib deluxe upsell.
 */
public class McRibDeluxeUpsellState {

    private static final String logTag = "a";

    /**
     * Created lazily by getInstance; every caller shares the same map and flags, so a load or
     * reset made by one caller is seen by all of them.
     */
    private static McRibDeluxeUpsellState instance;

    /**
     * Keyed by thickness: a string load can fill THIN and THICK, while a JSON load fills only
     * THICK. Loads clear this map in place instead of replacing it, so a reference returned by
     * getSkuMap or by a load reflects later loads too.
     */
    private HashMap<Thickness, ArrayList<MyDealsUpsellManager.UpsellProduct>> skuMap = new HashMap<>();
    /**
     * Shape flags written by the two loads and cleared by reset; they are read only through
     * isDeluxeFlowActive and the three gates built on it.
     */
    private boolean hasSkus = false;
    private boolean isSingleSku = false;
    private boolean hasPipeSkus = false;
    private boolean hasSemicolonGroups = false;

    private MDImageMeta imageMeta = new MDImageMeta();

    private UpsellProduct selectedSku;

    private boolean mcEnabled = false;

    private McRibDeluxeParam param = null;

    private boolean deluxeSelected = false;

    /**
     * Created once and never replaced; clear only empties its fields, so getProductCount never
     * sees a null entry.
     */
    private ProductEntry productEntry = new ProductEntry();

    public static McRibDeluxeUpsellState getInstance() {
        if( instance == null ) {
            instance = new McRibDeluxeUpsellState();
        }
        return instance;
    }

    private McRibDeluxeUpsellState() {

    }

    /**
     * False when McActivityManager has no McRib deluxe model. This flag switches pricing between
     * print price and single price and turns on the free and discount labels.
     */
    public boolean hasFreeDeluxeCanvas() {
        McActivityModel mcModel = McActivityManager.getMcRibDeluxeModel();
        if( mcModel != null ) {
            return mcModel.isHasFreeDeluxeCanvas();
        }
        return false;
    }

    public boolean isDeluxeSelected() {
        return deluxeSelected;
    }

    public void setDeluxeSelected( boolean deluxeSelected ) {
        this.deluxeSelected = deluxeSelected;
    }

    // ';' separates groups (first group THIN, the others THICK), '|' separates the SKUs of a group
    public HashMap<Thickness, ArrayList<UpsellProduct>> loadSkusFromString( final String productsString ) {
        // Both precondition failures return null and leave the previous map and flags untouched,
        // because the clearing below happens only after these checks.
        if( !MyDealsUpsellManager.getInstance().isSkuMapReady() ) {
            Logger.e( logTag, "getAllSkuInfos--->isSkuMapReady failed!" );
            return null;
        }

        if( TextUtils.isEmpty( productsString ) ) {
            Logger.e( logTag, "getAllSkuInfos--->productsString failed!" );
            return null;
        }

        String[] products = productsString.split( "\\;" );
        if( products == null ) {
            Logger.e( logTag, "getAllSkuInfos--->products failed!" );
            return null;
        }

        // Example traces: "A;B" sets hasSemicolonGroups and gives THIN=[A], THICK=[B]; "A|B" sets
        // hasPipeSkus and puts both into THIN, since there is only group 0; "A" sets isSingleSku.
        // A string holding both separators sets neither group flag. With three or more groups
        // every later group is put under THICK, so THICK ends up holding the last group's list.
        skuMap.clear();
        hasSkus = false;
        isSingleSku = false;
        hasPipeSkus = false;
        hasSemicolonGroups = false;
        if( products.length >= 1 ) {
            hasSkus = true;
        }
        if( productsString.contains( ";" ) && !productsString.contains( "|" ) ) {
            hasSemicolonGroups = true;
        } else  if( !productsString.contains( ";" ) && productsString.contains( "|" ) ){
            hasPipeSkus = true;
        }
        for( int i = 0; i < products.length; i++ ) {
            String product = products[i];
            String[] keys = product.split( "\\|" );
            if( keys == null ) {
                Logger.e( logTag, "getAllSkuInfos--->keys failed!" );
                continue;
            }

            if( keys.length >= 1 ) {
                hasSkus = true;
            }
            if( products.length == 1 && keys.length == 1 ) {
                isSingleSku = true;
            }

            ArrayList<UpsellProduct> skus = new ArrayList<>();
            for( String key : keys ) {
                // Keys the manager cannot resolve are skipped with a log; a group whose keys all
                // fail still gets an entry, as an empty list.
                UpsellProduct sku = MyDealsUpsellManager.getInstance().getSkuInfo( key );
                if( sku == null ) {
                    Logger.e( logTag, "getAllSkuInfos--->skuInfo failed!" );
                    continue;
                }
                // Tags each product with its group's thickness so that SkuOrderComparator can
                // order findSkus results.
                sku.setThickness( i == 0 ? Thickness.THIN : Thickness.THICK );
                skus.add( sku );
            }
            skuMap.put( i == 0 ? Thickness.THIN : Thickness.THICK, skus  );
        }
        return skuMap;
    }

    public HashMap<Thickness, ArrayList<UpsellProduct>> loadSkusFromJson( final JSONObject productsJson ) {
        if( !MyDealsUpsellManager.getInstance().isSkuMapReady() ) {
            Logger.e( logTag, "getAllSkuInfos--->isSkuMapReady failed!" );
            return null;
        }

        if( productsJson == null ) {
            Logger.e( logTag, "getAllSkuInfos--->productsString failed!" );
            return null;
        }

        skuMap.clear();
        hasSkus = false;
        isSingleSku = false;
        hasPipeSkus = false;
        hasSemicolonGroups = false;

        // A missing "products" array is treated as empty: the THICK entry becomes an empty list
        // and hasSkus stays false, so isDeluxeFlowActive reports false.
        JSONArray jsonArray = productsJson.optJSONArray( "products" );
        if( jsonArray == null ) {
            Logger.e( logTag, "getAllSkuInfos--->products failed!" );
            jsonArray = new JSONArray();
        }
        if( jsonArray.length() >= 1 ) {
            hasSkus = true;
            // JSON SKUs count as a pipe-style list, so isPipeSkuActive is the gate that applies to
            // them.
            hasPipeSkus = true;
        }
        ArrayList<UpsellProduct> skus = new ArrayList<>();
        for( int j = 0; j < jsonArray.length(); j++ ) {
            UpsellProduct sku = MyDealsUpsellManager.getInstance().getSkuInfo( jsonArray.optString( j ) );
            if( sku == null ) {
                Logger.e( logTag, "getAllSkuInfos--->skuInfo failed!" );
                continue;
            }
            sku.setThickness( Thickness.THICK );
            skus.add( sku );
        }
        skuMap.put( Thickness.THICK, skus  );

        return skuMap;
    }

    public HashMap<Thickness, ArrayList<UpsellProduct>> getSkuMap() {
        return skuMap;
    }

    /**
     * Requires a list under the given thickness and non-null ids. Matching ignores case on both
     * product and variant id, and the first match wins.
     */
    public UpsellProduct findSku( String productId, String variantId, Thickness thickness ) {
        for( UpsellProduct item: skuMap.get( thickness ) ) {
            if( productId.equalsIgnoreCase( item.getProductId() ) && variantId.equalsIgnoreCase( item.getVariantId() ) ) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns null when nothing is loaded, but an empty list when nothing matches. Matches from
     * all thicknesses are gathered and sorted by thickness ordinal; Collections.sort is stable, so
     * items of one thickness keep their list order.
     */
    public ArrayList<UpsellProduct> findSkus( String productId, String variantId ) {
        if( skuMap.isEmpty() ) {
            return null;
        }
        ArrayList<UpsellProduct> upsellProducts = new ArrayList<>();
        for( Map.Entry<Thickness, ArrayList<UpsellProduct>> entry : skuMap.entrySet() ) {
            Thickness thickness = entry.getKey();
            ArrayList<UpsellProduct> upsellProductsTmp = entry.getValue();
            for( UpsellProduct item: upsellProductsTmp ) {
                if( productId.equalsIgnoreCase( item.getProductId() ) && variantId.equalsIgnoreCase( item.getVariantId() ) ) {
                    upsellProducts.add( item );
                }
            }
        }
        Collections.sort( upsellProducts, new SkuOrderComparator() );
        return upsellProducts;
    }

    public ArrayList<UpsellProduct> getSkus( Thickness thickness ) {
        if( skuMap.isEmpty() ) {
            return null;
        }
        return skuMap.get( thickness );
    }

    /**
     * Requires a selected SKU. Thicknesses are visited in enum order; the first one with no list
     * or a null first entry stops the loop, so later thicknesses get no row. A thickness lacking
     * the selected product and variant is only skipped.
     */
    public List<DialogItem> buildSummaryItems() {
        String variantId = getSelectedSku().getVariantId();
        String productId = getSelectedSku().getProductId();

        List<Thickness> thicknessList = new ArrayList<>( Arrays.asList( Thickness.values() ) );
        ArrayList<DialogItem> items = new ArrayList<>( thicknessList.size() );

        for( Thickness thickness : thicknessList ) {
            List<UpsellProduct> upsellProducts = getSkuMap().get( thickness );
            if( CollectionUtils.isEmpty( upsellProducts ) || upsellProducts.get( 0 ) == null ) {
                break;
            }
            // The quantity label of the group's first SKU, not of the matched one, is passed as
            // the subtitle argument below, and the price as the title, because addDialogItem takes
            // title before subtitle.
            String title = formatQuantity( upsellProducts.get( 0 ) );
            UpsellProduct sku = findSku( productId, variantId, thickness );
            if( sku == null ) {
                continue;
            }
            String price = formatPrice( sku );

            addDialogItem( items,sku, price, title, thickness == Thickness.THICK ?
                    MyDealsResources.DrawableRes.ic_thick : MyDealsResources.DrawableRes.ic_thin );
        }
        return items;
    }

    /**
     * Returns null for a thickness with no list. Each row's title is its price and its subtitle is
     * its size; only the icon depends on position, and rows from the third on share one icon.
     */
    public List<DialogItem> buildItems( Thickness thickness ) {
        ArrayList<UpsellProduct> skus = skuMap.get( thickness );
        if( skus == null ) {
            return null;
        }
        ArrayList<DialogItem> items = new ArrayList<>();
        for( int i = 0; i < skus.size(); i++ ) {
            UpsellProduct sku = skus.get( i );
            int icon;
            String title;
            if( i == 0 ) {
                icon = MyDealsResources.DrawableRes.ic_size_first;
                title = formatPrice( sku );
            } else if( i == 1 ) {
                icon = MyDealsResources.DrawableRes.ic_size_second;
                title = formatPrice( sku );
            } else {
                icon = MyDealsResources.DrawableRes.ic_size_other;
                title = formatPrice( sku );
            }

            String subtitle = formatSize( sku );

            addDialogItem( items, sku, title, subtitle, icon );
        }
        return items;
    }

    /**
     * For width 30 and height 40, UK yields height first ("40×30" then the unit); FR yields
     * "30×40", a space, then the unit; other regions yield "30×40" directly followed by the unit.
     */
    public String formatSize( UpsellProduct sku) {
        if( RegionUtils.isUK() ) {
            return TextUtils.concat( sku.getHeight(), "×", sku.getWidth(),
                AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.size_unit ) )
                .toString();
        } else if( RegionUtils.isFR() ) {
            return TextUtils.concat( sku.getWidth(), "×", sku.getHeight(), " ",
                    AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.size_unit ) )
                    .toString();
        }
        return TextUtils.concat( sku.getWidth(), "×", sku.getHeight(),
            AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.size_unit ) )
            .toString();
    }

    public String formatQuantity( UpsellProduct sku) {
        return TextUtils.concat( sku.getMeasurement(),
                AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.size_unit ) )
                .toString();
    }

    private boolean isDeluxeCanvasFree() {
        return hasFreeDeluxeCanvas();
    }

    /**
     * With a free deluxe canvas the price comes from getPrintPrice for a count of 1, otherwise
     * from getSinglePrice; both read PreferencesRepository by SKU string.
     */
    public float getProductPrice( String sku ) {
        return isDeluxeCanvasFree() ? PreferencesRepository.getInstance().getPrintPrice( sku, 1 ) : PreferencesRepository.getInstance().getSinglePrice( sku );
    }

    /**
     * Prices are relative to the SKU currently held in UpsellSession: its price is the baseline
     * each row is compared against.
     */
    public String formatPrice( UpsellProduct sku ) {
        return formatPriceLabel( sku, getProductPrice( UpsellSession.getInstance().getCurrentSku() ) );
    }

    private String formatPriceLabel( UpsellProduct sku, float price ) {
        float singlePrice = getProductPrice( sku.getSku() );
        String text = null;
        // With a free canvas, a row priced like the current SKU shows the free label and any other
        // row shows its difference. Without one, the row shows its own full price and the baseline
        // is unused.
        if( hasFreeDeluxeCanvas() ) {
            if( Float.compare(price, singlePrice ) == 0 ) {
                text = AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.free );
            } else {
                text = formatDiscountLabel( sku, price );
            }
        } else {
            text = RegionUtils.getRegionPrice_EffectiveInteger( singlePrice );
        }
        return text;
    }

    private String formatDiscountLabel( UpsellProduct sku, float price ) {
        String priceHytpen;
        // A non-positive own price shows the free label without computing a difference.
        if( getProductPrice( sku.getSku() ) <= 0 ) {
            priceHytpen = AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.free );
        } else {
            String discount = formatDiscount( price, sku );
            if( AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.free ).equalsIgnoreCase( discount ) ) {
                priceHytpen = discount;
            } else {
                priceHytpen = TextUtils.concat(discount).toString();
            }
        }
        return priceHytpen;
    }

    public String formatDiscount( float price, UpsellProduct sku ) {
        float singlePrice = getProductPrice( sku.getSku() );
        // The subtraction runs on BigDecimals built from the floats' decimal strings, so a
        // difference such as 25.9 minus 15.3 comes out as 10.6 rather than possibly carrying
        // binary float residue.
        BigDecimal priceB = new BigDecimal( String.valueOf( price ) );
        BigDecimal singlePriceB = new BigDecimal( String.valueOf( singlePrice ) );

        // The difference is taken when a free canvas applies or the prices differ; with no free
        // canvas and equal prices, the row's full price is shown. Example: row 25.0 against
        // baseline 15.0 gives 10.0, while row 15.0 against baseline 20.0 gives -5.0 and so the
        // free label.
        if( hasFreeDeluxeCanvas() || Float.compare(price, singlePrice ) != 0 ) {
            singlePrice = singlePriceB.subtract( priceB ).floatValue();
        }
        if( singlePrice <= 0 ) {
            return AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.free );
        }

        return RegionUtils.getRegionPrice_EffectiveInteger( singlePrice );
    }

    /**
     * The item's name is always the SKU's measurement, independent of title and subtitle, and the
     * product is attached so callers can get the SKU back from the item.
     */
    public void addDialogItem( List<DialogItem> items, UpsellProduct sku, String title, String subtitle, int icon ) {
        DialogItem item = new DialogItem();
        item.setName( sku.getMeasurement() );
        item.setSubtitle( subtitle );
        item.setTitle( title );
        item.setProduct( sku );
        item.setIcon( icon );
        items.add( item );
    }

    /**
     * Active only when the flow came from a deeplink, a parameter is set and valid,
     * McActivityManager reports McRib deluxe, and the last load found at least one SKU key.
     */
    public boolean isDeluxeFlowActive() {
        boolean isActive = false;
        if( UpsellSource.isFromDeeplink( UpsellSession.getInstance().getFlowType() ) && param != null && param.isValid() && McActivityManager.isMcRibDeluxe() ) {
            isActive = true;
        }
        return hasSkus && isActive;
    }

    public boolean isSingleSkuActive() {
        return isDeluxeFlowActive() && isSingleSku;
    }

    public boolean isPipeSkuActive() {
        return isDeluxeFlowActive() && hasPipeSkus;
    }

    public boolean isSemicolonGroupActive() {
        return isDeluxeFlowActive() && hasSemicolonGroups;
    }

    public void setImageMeta(MDImageMeta imageMeta ) {
        this.imageMeta = imageMeta;
    }

    public MDImageMeta getImageMeta() {
        return imageMeta;
    }

    public UpsellProduct getSelectedSku() {
        return selectedSku;
    }

    public void setSelectedSku( UpsellProduct selectedSku ) {
        this.selectedSku = selectedSku;
    }

    /**
     * An empty SKU or a quantity of zero or less is ignored, and the previous entry is kept.
     */
    public void setProduct( String sku, int quantity ) {
        if( !TextUtils.isEmpty( sku ) && quantity > 0 ) {
            productEntry.setSku( sku );
            productEntry.setCount( quantity );
        }
    }

    /**
     * Case-insensitive match against the single stored entry; any other SKU, or an empty one,
     * counts as 0.
     */
    public int getProductCount( String sku ) {
        int count = 0;
        if( !TextUtils.isEmpty( sku ) && productEntry != null && sku.equalsIgnoreCase( productEntry.getSku() ) ) {
            count =  productEntry.getCount();
        }
        return count;
    }

    public boolean isMcEnabled() {
        return mcEnabled;
    }

    /**
     * The flag is mirrored into DynamicUpsellState, and turning it off also clears the
     * McActivityManager referrer.
     */
    public void setMcEnabled( boolean mcEnabled ) {
        this.mcEnabled = mcEnabled;

        DynamicUpsellState.getInstance().setEnabled( this.mcEnabled );

        if( !mcEnabled ) {
            McActivityManager.getInstance().setReferrer( null );
        }
    }

    /**
     * Clears all state including the map and param, so isDeluxeFlowActive stays false until a new
     * param is set and a new load runs. Image metadata becomes null here, not a fresh MDImageMeta.
     */
    public void reset() {
        hasSkus = false;
        isSingleSku = false;
        hasPipeSkus = false;
        hasSemicolonGroups = false;
        mcEnabled = false;
        deluxeSelected = false;

        DynamicUpsellState.getInstance().setEnabled( mcEnabled );

        skuMap.clear();
        productEntry.clear();
        setImageMeta( null );
        setSelectedSku( null );
        param = null;
    }

    /**
     * Unlike reset, this keeps the loaded SKU map, shape flags, param and mc flag, dropping only
     * the chosen product, image metadata and selection.
     */
    public void clearProductEntry() {
        productEntry.clear();
        setImageMeta( null );
        setSelectedSku( null );
    }

    public McRibDeluxeParam getParam() {
        return param;
    }

    public void setParam( McRibDeluxeParam param ) {
        this.param = param;
    }

    /**
     * Static and independent of the instance's state. It returns true only when the SKU map is
     * ready and the first product of the current order has type "canvas", and it requires the
     * order to hold at least one product.
     */
    public static boolean isDynamicMcCanvas() {
        if( !MyDealsUpsellManager.getInstance().isSkuMapReady() ) {
            Logger.e( logTag, "getAllSkuInfos--->isSkuMapReady failed!" );
            return false;
        }
        if( TextUtils.equals( UpsellSession.getInstance().getCurrentOrder().getProducts().get( 0 ).getProductType(), "canvas" ) ) {
            return true;
        }
        return false;
    }

    public class ProductEntry {
        private String sku;
        private int count;

        public String getSku() {
            return sku;
        }

        public void setSku( String sku ) {
            this.sku = sku;
        }

        public int getCount() {
            return count;
        }

        public void setCount( int count ) {
            this.count = count;
        }

        public void clear() {
            sku = "";
            count = 0;
        }
    }

    /**
     * Raw Comparator that casts to UpsellProduct and orders by thickness ordinal, so every
     * compared product needs a thickness set, as both loads do.
     */
    public class SkuOrderComparator implements Comparator {
        @Override
        public int compare( Object o1, Object o2 ) {
            UpsellProduct upsellProduct1 = (UpsellProduct) o1;
            UpsellProduct upsellProduct2 = (UpsellProduct) o2;
            return upsellProduct1.getThickness().ordinal() - upsellProduct2.getThickness().ordinal();
        }
    }
}
