/*
 * Fetches the my-deals payload from the server and caches two of its sections in DataCache. Each
 * request sends the fixed type-to-variant map from getUpsellTypeJsonObject. On success, the
 * "mydeals" and "mydeals_bc_v2" objects are stored as text under separate keys, the mydeals part
 * goes to UpsellSession, and only then is the optional callback told. The load methods parse the
 * cached text back and return null when it is absent or does not parse; the clear methods remove
 * it.
 */
package com.zalrolix.repository;

import android.util.Log;

import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDealsRepository {
    /**
     * Keys of the map sent with every my-deals request. Each maps to a fixed variant string in
     * getUpsellTypeJsonObject.
     */
    private static final String kABTypeJournalPrice = "journal_price";
    private static final String kABTypeGroceryPrice = "grocery_price";
    private static final String kABTypePuzzlePrice = "puzzle_price";
    private static final String kABTypeMagnetPrice = "magnet_price";
    private static final String kABTypeBlanketPrice = "blanket_price";
    private static final String kABTypeTilePrice = "tile_price";
    private static final String kABTypePouch = "pouch_price";
    private static final String kABTypeFrameSize = "frame_size";
    private static final String kABTypeFramePrice = "frame_price";
    private static final String kABTypeFrameColors = "frame_colors";
    private static final String kABTypeFrameUIStyle = "frame_ui_style";
    private static final String kABTypeEaselUIStyle = "easel_ui_style";
    private static final String kABTypeEaselPrice = "easel_price";
    private static final String kABTypeGiftBoxPrice = "giftbox_price";
    private static final String kABTypeGiftBoxShoppingCartPrice = "giftbox_shoppingcart";
    private static final String kABTypeHolidayCardPrice = "holidaycard_price";
    private static final String kABTypeHolidayCardUI = "holidaycard_ui";
    private static final String kABTypeCanvasShipping = "canvas_ship";
    private static final String kABTypePhotoBookPCU = "photobook_pcu";
    private static final String kABTypeTShirtPrice = "tshirt_price";
    private static final String kABTypePillowPrice = "pillow_price";
    private static final String kABTypePlatePrice = "plate_price";
    private static final String kABTypeMugPrice = "mug_price";
    private static final String kABTypeAcrylicPrice = "acrylic_price";
    private static final String kABTypeOrnamentPrice = "ornament_price";
    private static final String kABTypeTotePrice = "tote_price";
    private static final String kABTypeWoodenHeartPrice = "woodenheart_price";
    private static final String kABTypePosterPrice = "poster_price";
    private static final String kABTypeSelfInkStampPrice = "stamp_price";
    private static final String kABTypeWallFramePrice = "wallframe_price";
    private static final String kABTypePhotoTiles = "phototiles_pca";
    private static final String kABTypeInkCards = "inkcards_pca";
    private static final String kABTypeCombo = "combo_pb_pt_pca";
    private static final String kABTypeGift = "gift_pca";
    private static final String kABTypeFC = "fc_pca";

    private static final String kABSchoolPhotoPrice = "photobundle_price";


    private static MyDealsRepository instance;

    private MyDealsRepository() {
    }

    public static MyDealsRepository getInstance() {
        if (instance == null) {
            synchronized (MyDealsRepository.class) {
                if (instance == null) {
                    instance = new MyDealsRepository();
                }
            }
        }

        return instance;
    }

    public void getMyDealsListFromService() {
        // Runs without a callback; the response is still cached and passed to UpsellSession.
        getMyDealsListFromService(null);
    }

    public void getMyDealsListFromService(final ApiCallback<JSONObject> callback) {
        // The map is sent as its JSON text.
        RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class).getMyDealsList(getUpsellTypeJsonObject().toString()), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject mydealsJsonObject = response.optJSONObject("mydeals");
                    JSONObject mydealsBcJsonObject = response.optJSONObject("mydeals_bc_v2");

                    // Both keys are written on every successful response, each with the section's
                    // JSON text or with null when that section is missing.
                    DataCache.instance().putString("MyDealsFromDrawerInfo_json", mydealsJsonObject == null ? null : mydealsJsonObject.toString());
                    DataCache.instance().putString("MyDealsBCInfo_json", mydealsBcJsonObject != null ? mydealsBcJsonObject.toString() : null);

                    // Receives null when the response has no "mydeals" object.
                    UpsellSession.getInstance().loadPhotoThumbnail(mydealsJsonObject);

                    // The callback runs after both caches are written, so it can read them through
                    // the load methods.
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure("");
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String msg) {
                Log.e("getMyDeals onFailure", msg);
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    public JSONObject loadMyDealsFromDrawerInfo() {
        try {
            // A missing key returns "", and new JSONObject("") throws, so this method returns null
            // when nothing is cached.
            String jsonString = DataCache.instance().getString("MyDealsFromDrawerInfo_json", "");
            return new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearMyDealsFromDrawerInfo() {
        DataCache.instance().remove("MyDealsFromDrawerInfo_json");
    }

    public JSONObject loadMyDealsBCInfo() {
        try {
            String jsonString = DataCache.instance().getString("MyDealsBCInfo_json", "");
            return new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clearMyDealsBCInfo() {
        DataCache.instance().remove("MyDealsBCInfo_json");
    }

    /**
     * Builds a new map on each call with a fixed variant for each of the 36 keys. If a put throws,
     * the error is printed and the map is returned as built so far.
     */
    public JSONObject getUpsellTypeJsonObject() {
        JSONObject mydealsTypeObject = new JSONObject();

        try {
            mydealsTypeObject.put(kABTypeFrameSize, "FrameSize5x7");
            mydealsTypeObject.put(kABTypeFramePrice, "FramePriceB");
            mydealsTypeObject.put(kABTypeEaselPrice, "EaselPriceB");
            mydealsTypeObject.put(kABTypeGiftBoxPrice, "GiftBoxPriceB");
            mydealsTypeObject.put(kABTypeGiftBoxShoppingCartPrice, "GiftBoxShoppingCartShown");
            mydealsTypeObject.put(kABTypeFrameColors, "FrameColorsMulti");
            mydealsTypeObject.put(kABTypeFrameUIStyle, "FrameUIFinalizeShown");
            mydealsTypeObject.put(kABTypeEaselUIStyle, "EaselUIFinalizeShown");
            mydealsTypeObject.put(kABTypeHolidayCardPrice, "HolidayCardPriceA");
            mydealsTypeObject.put(kABTypeSelfInkStampPrice, "StampPriceA");
            mydealsTypeObject.put(kABTypeHolidayCardUI, "HolidayCardUIFinalizeShown");
            mydealsTypeObject.put(kABTypeCanvasShipping, "CanvasShipFree");
            mydealsTypeObject.put(kABTypePhotoBookPCU, "PhotoBookPCUBaseline");
            mydealsTypeObject.put(kABTypeTShirtPrice, "TShirtPriceA");
            mydealsTypeObject.put(kABTypePillowPrice, "PillowPriceA");
            mydealsTypeObject.put(kABTypePlatePrice, "PlatePriceA");
            mydealsTypeObject.put(kABTypeWallFramePrice, "WallframePriceA");
            mydealsTypeObject.put(kABTypePosterPrice, "PosterPriceA");
            mydealsTypeObject.put(kABTypeTotePrice, "TotePriceA");
            mydealsTypeObject.put(kABTypeMugPrice, "MugPriceA");
            mydealsTypeObject.put(kABTypeAcrylicPrice, "AcrylicPriceA");
            mydealsTypeObject.put(kABTypeOrnamentPrice, "OrnamentPriceA");
            mydealsTypeObject.put(kABTypeJournalPrice, "JournalPriceA");
            mydealsTypeObject.put(kABTypeGroceryPrice, "GroceryPriceA");
            mydealsTypeObject.put(kABTypePuzzlePrice, "PuzzlePriceA");
            mydealsTypeObject.put(kABTypeMagnetPrice, "MagnetPriceA");
            mydealsTypeObject.put(kABTypeBlanketPrice, "BlanketPriceA");
            mydealsTypeObject.put(kABTypeTilePrice, "TilePriceA");
            mydealsTypeObject.put(kABTypeWoodenHeartPrice, "WoodenheartPriceA");
            mydealsTypeObject.put(kABTypePhotoTiles, "DefaultPhotoTilesPCUA");
            mydealsTypeObject.put(kABTypeCombo, "DefaultComboPbPtPCUA");
            mydealsTypeObject.put(kABTypeInkCards, "DefaultInkCardsPCUA");
            mydealsTypeObject.put(kABTypeGift, "DefaultGiftPCUA");
            mydealsTypeObject.put(kABTypeFC, "FCPCUA");
            mydealsTypeObject.put(kABTypePouch, "PouchPriceA");
            mydealsTypeObject.put(kABSchoolPhotoPrice, "PhotoBundlePriceA");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mydealsTypeObject;
    }

}
