package com.zalrolix;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.callback.PhotoSelectionListener;
import com.zalrolix.fplib.callback.UpsellListener;
import com.zalrolix.fplib.callback.WorkflowListener;
import com.zalrolix.fplib.FPLibrary;
import com.zalrolix.fplib.FpLibConfig;
import com.zalrolix.fplib.FpLibManager;
import com.zalrolix.fplib.WorkflowListeners;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.repository.AccountRepository;
import com.zalrolix.repository.MyDealsRepository;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.MDLoadingActivity;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellItem;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellProduct;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.UpsellUiState;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig;
import com.zalrolix.screens.upload.UploadController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single entry point for the host app into the deals flow. Almost every call forwards to a
 * singleton manager or repository, and the only state held here is the cart id and token.
 */
public class MyDealsFacade {
    private static volatile MyDealsFacade instance;
    private MyDealsFacade() {
    }
    /**
     * Lazily creates the shared instance on the first call. The second null check inside the lock
     * keeps two threads that both saw null from each building their own instance.
     */
    public static MyDealsFacade getInstance() {
        if (instance == null) {
            synchronized (MyDealsFacade.class) {
                if (instance == null) {
                    instance = new MyDealsFacade();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before any method that reads AppConfig.getApplication(), such as registerListeners
     * and setWorkflowListener. The config is initialized before the country is set on it. Returns
     * this so calls can be chained.
     */
    public MyDealsFacade initialize(BaseApplication application, AppName appSettings, Country initialCountry) {
        AppConfig.init(application, appSettings);
        AppConfig.setCountry(initialCountry);
        com.zalrolix.imageloader.ImageLoader.getInstance().setContext(application);
        return this;
    }

    public static boolean isPhotoBookUpsellType(String name) {
        return MyDealsUpsellManager.getInstance().isPhotoBook(name);
    }

    public static boolean isPhotoBookGifUpsellType(String name) {
        return MyDealsUpsellManager.getInstance().isPhotoBookGif(name);
    }

    public static boolean isPhotoTileUpsellType(String name) {
        return MyDealsUpsellManager.getInstance().isPhotoTile(name);
    }

    public static boolean isPhotoTileGifUpsellType(String name) {
        return MyDealsUpsellManager.getInstance().matchesUpsell(name, ProductType.PHOTOTILES_GIF);
    }

    public static boolean isComboPbPtPCAUpsellType(String name) {
        return MyDealsUpsellManager.getInstance().isComboPbPtPca(name);
    }

    public static boolean isINKUpsellType(String name) {
        return MyDealsUpsellManager.getInstance().isInk(name);
    }

    public static boolean isFCUpsellType(String name) {
        return MyDealsUpsellManager.getInstance().isFc(name);
    }

    public static boolean isInkStampUpsellType(String name) {
        return MyDealsUpsellManager.getInstance().isInkStamp(name);
    }

    public static boolean isGiftPCAType(String name) {
        return MyDealsUpsellManager.getInstance().isGiftPca(name);
    }

    public void registerListeners(WorkflowListeners.SelectPhotoListener selectPhotoListener, WorkflowListeners.FaceResultListener faceResultListener) {
        // The face detector gets the application context rather than an activity's, and it is set
        // up before the listeners that receive its results are registered.
        FaceDetector.getInstance().init(AppConfig.getApplication().getApplicationContext());
        FpLibManager.getInstance().setSelectPhotoListener(selectPhotoListener);
        FpLibManager.getInstance().setFaceResultListener(faceResultListener);
    }

    public void setDealListener(WorkflowListeners.DealListener dealListener) {
        FpLibManager.getInstance().setDealListener(dealListener);
    }

    public void setFaceListener(WorkflowListeners.FaceListener faceListener) {
        FpLibManager.getInstance().setFaceListener(faceListener);
    }

    public void setPhotoListener(WorkflowListeners.PhotoListener photoListener) {
        FpLibManager.getInstance().setPhotoListener(photoListener);
    }

    public void setWorkflowListener(WorkflowListener workflowListener) {
        FpLibManager.getInstance().setFlowListener(AppConfig.getApplication(), workflowListener);
    }

    public void setUpsellListener(UpsellListener upsellListener) {
        FpLibManager.getInstance().setUpsellListener(upsellListener);
    }

    public void setPhotoSelectionListener(PhotoSelectionListener photoSelectionListener) {
        FpLibManager.getInstance().setPhotoSelectionListener(photoSelectionListener);
    }

    public void loginUser(String userId, String fullName, String firstName, String email, String jwtToken) {
        //login status available to fplib
        FpLibConfig.setHasLogin(  !TextUtils.isEmpty(userId) );
        AccountRepository.getInstance().setUserInfo(userId, fullName, firstName, email, jwtToken);
    }

    public void setMyDealsStatusListener(MyDealsStatus.StatusListener statusListener) {
        MyDealsStatus.setMyDealsStatusListener(statusListener);
    }

    public boolean isReadyForDeals() {
        // Deals are ready only when the account data and the SKU map are both loaded. Either one
        // alone returns false.
        return AccountRepository.getInstance().isReady() && PreferencesRepository.getInstance().isSKuMapReady();
    }

    public boolean hasActiveUpsell() {
        return UpsellSession.getInstance().isUpsellPending();
    }

    /**
     * Maps the current flow type to a tracking label. The deeplink check runs last, so it wins if
     * both checks match. If neither matches, the result is an empty string, not null.
     */
    public String getUpsellSource() {
        UpsellSource source = UpsellSession.getInstance().getFlowType();
        String result = "";
        result = UpsellSource.isFromDrawer(source) ? "drawer" : result;
        result = UpsellSource.isFromDeeplink(source) ? "pcu_deeplink" : result;
        return result;
    }

    public String getAutoLoginHash2() {
        return AccountRepository.getInstance().getAutoLoginHash();
    }

    public final void storeUpsellJson(JSONObject upsellAddendumObject) {
        UpsellSession.getInstance().loadDealsFromJson(upsellAddendumObject);
    }

    public final boolean hasUpsellItems() {
        // A null list and an empty list both count as having no upsell items.
        return UpsellSession.getInstance().getUpsellOrders() != null && !UpsellSession.getInstance().getUpsellOrders().isEmpty();
    }

    public void openLoadingScreen(Activity activity, MyDealsStatus.StatusListener listener, String cartGuid) {
        // The listener is set statically on the loading screen before it starts, so it is in place
        // when that activity reads it. The extras always mark the entry as coming from the drawer.
        MDLoadingActivity.setMyDealsStatusListener(listener);
        Intent intent = new Intent(activity, MDLoadingActivity.class);
        intent.putExtra("PARAM_FROM", UpsellSource.DEALS_FROM_DRAWER);
        intent.putExtra("PARAM_NORMAL_CART_ID", cartGuid);
        activity.startActivity(intent);
    }

    public void openUpsell(Activity activity) {
        // Upsell mode is entered before the screen opens, here and in the other open methods.
        UpsellSession.getInstance().enterUpsellMode();
        UpsellSession.getInstance().openMyDealsFromDrawer(activity);
    }

    public final void openUpsellWithReset(Activity context) {
        UpsellSession.getInstance().enterUpsellMode();
        UpsellSession.getInstance().openMyDealsNormal(context);
    }

    /**
     * The current order is recorded as purchased, and the deals prompt is flagged, before the cart
     * state is cleared.
     */
    public final void openMyDealsList(Activity context) {
        UpsellSession.getInstance().addPurchasedOrder(UpsellSession.getInstance().getCurrentOrder());
        UpsellSession.getInstance().setShowDealsPrompt(true);
        UpsellSession.getInstance().clearCartState();

        Intent intent = new Intent(context, MyDealsListActivity.class);
        // Hides the back control on the list screen.
        intent.putExtra("show_back_", false);
        // If a list screen is already in the back stack, it is brought forward and the activities
        // above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        context.overridePendingTransition(
                MyDealsResources.MyDealsAnimIds.enter, MyDealsResources.MyDealsAnimIds.exit);
    }

    /**
     * Despite the name, this adds the given item to the purchased orders rather than registering a
     * listener.
     */
    public void setUpsellListener(final MyDealsUpsellManager.UpsellItem upsellOrderData) {
        UpsellSession.getInstance().addPurchasedOrder(upsellOrderData);
    }

    //loading screen - show upsell directly
    public void openUpsellWithData(Activity activity, JSONObject upsellJson) {
        UpsellSession.getInstance().enterUpsellMode();
        UpsellSession.getInstance().startUpsell(activity, upsellJson);
    }

    /**
     * Cart id and token are held only in memory and stay null until setCartIds is called.
     */
    private String cartId = null;
    private String cartToken = null;
    private boolean enabled = true;
    public void setCartIds(String cartId, String cartToken) {
        this.cartId = cartId;
        this.cartToken = cartToken;
    }

    public String getCartId() {
        return cartId;
    }

    /**
     * Changes the cart id only; the token stays.
     */
    public void setCartId(String cartId) {
        this.cartId = cartId;
    }

    /**
     * The order the deals are offered for; null forgets it.
     */
    public void setOrderId(String orderId) {
        UpsellSession.getInstance().setUpsellOrderId(orderId);
    }

    /**
     * The app's cart was split: the deals follow the new cart.
     */
    public void setSplitCartId(String cartId) {
        this.cartId = cartId;
        UpsellSession.getInstance().setSplitOrder(true);
    }

    public void resetSplitState() {
        UpsellSession.getInstance().setSplitOrder(false);
    }

    public String getCartVersion() {
        return MDCart.CART_VERSION;
    }

    /**
     * Whether the deal screens send their Amplitude events.
     */
    public boolean isAmplitudeEnabled() {
        return enabled;
    }

    /**
     * The photo library runs with this configuration from now on.
     */
    public void applyConfig(FpLibConfig config) {
        FPLibrary.getInstance().setConfig(config);
    }

    public String getCartToken() {
        return cartToken;
    }

    /**
     * Parses the addendum on every call with no caching, so hasUpsell and isGiftBoxInCart each
     * parse it again.
     */
    public UpsellItem findUpsell(JSONObject upsellAddendumObject) {
        return UpsellSession.getInstance().parseUpsellOrder(upsellAddendumObject);
    }

    public void addUpsell(JSONObject upsell) {
        UpsellItem upsellObject = findUpsell(upsell);
        // The parsed item is added to MyDealsUpsellManager, not to UpsellSession that
        // parsed it.
        MyDealsUpsellManager.getInstance().addUpsellItem(upsellObject);
    }

    public boolean hasUpsell(JSONObject upsellAddendumObject) {
        UpsellItem upsell = findUpsell(upsellAddendumObject);
        if (upsell!=null) return true;
        return false;
    }

    /**
     * Only the first product of the parsed upsell is checked. No upsell, or a null or empty
     * product list, returns false.
     */
    public boolean isGiftBoxInCart(JSONObject upsellAddendumObject) {
        UpsellItem upsell = findUpsell(upsellAddendumObject);
        if (upsell!=null) {
            if (upsell.getProducts()!=null && upsell.getProducts().size()>0) {
                UpsellProduct upsellProduct = upsell.getProducts().get(0);
                return isGiftBoxUpsellType(upsellProduct.getTypeName());
            }
        }
        return false;
    }

    /**
     * @return jsonarray<jsonobject> of details for each purchased upsell order
     */
    public JSONArray getUpsellJsonArray() {
        // Produces one entry per purchased order, in list order. With no purchases the array is
        // empty.
        ArrayList<UpsellItem> upsells = UpsellSession.getInstance().getPurchasedOrders();
        JSONArray jarr = new JSONArray();
        for (UpsellItem item : upsells) {
            jarr.put(item.getDetails().toJson());
        }
        return jarr;
    }

    public void selectUpsell(String shippingMethod) {
        UpsellSession.getInstance().setShippingMethod(shippingMethod);
    }

    public void setUpsellOption(String optionCode) {
        UpsellSession.getInstance().setUpsellOrderId(optionCode);
    }

    public static void cachePreLoadList() {
        BaseTemplateManager.getInstance().preLoad();
    }

    public String getCartKey() {
        return MDCart.CART_VERSION;
    }

    public String getCartJsonString() {
        return MDCart.getInstance().getCartGuid();
    }

    public JSONObject getCartJsonObject() {
        // Picks the cart JSON for the last product type shown in the upsell.
        org.json.simple.JSONObject simpleJSObject = MDCart.getInstance().buildCartJson(UpsellSession.getInstance().getLastProductType());
        if (simpleJSObject != null) {
            try {
                // The json-simple object is converted to an org.json object by serializing it to
                // text and parsing that text again.
                return new JSONObject(simpleJSObject.toJSONString());
            } catch (JSONException e) {
                // A parse failure is only logged, and the method then returns null, just as it
                // does when there is no cart JSON.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Each item uses its full JSON form. An empty cart gives an empty list.
     */
    public List<JSONObject> getCartItemJsons() {
        List<MDCart.MDCartItem> items = MDCart.getInstance().getItems();
        List<JSONObject> jsonCartItems = new ArrayList<JSONObject>();
        for (MDCart.MDCartItem item : items) {
            jsonCartItems.add(item.toJsonFull());
        }
        return jsonCartItems;
    }

    /**
     * Plain input record for replaceCartItems. Price and discount default to -1, and source, face
     * and faces default to null. They are copied onto the cart item as they are.
     */
    public static class CartItemData {
        public String name;
        public String sku;
        public int width;
        public int height;
        public String productType;
        public Source source = null;
        public WDFace face = null;
        public double price = -1;
        public double discount = -1;
        public List<WDFace> faces = null;
    }

    public JSONObject getUpsellTypeJson() {
        return MyDealsRepository.getInstance().getUpsellTypeJsonObject();
    }

    public void resetUpsell() {
        UpsellSession.getInstance().finishUpsellListener();
    }

    public void clearBcInfo() {
        MyDealsRepository.getInstance().clearMyDealsBCInfo();
    }

    public void clearCart() {
        MDCart.getInstance().clearCartCache();
    }

    public boolean replaceCartItems(ArrayList<CartItemData> cartItems) {
        // A null or empty list returns false and leaves the pending items untouched.
        if (cartItems==null || cartItems.isEmpty()) return false;
        // Pending items are cleared before adding, so the given list replaces them instead of
        // adding to them.
        MDCart.getInstance().clearPendingItems();
        for (CartItemData item : cartItems) {
            MDCart.MDCartItem cartItem = new MDCart.MDCartItem();
            cartItem.setItemId(item.name);
            cartItem.setSku(item.sku);
            cartItem.setImageSize(item.width, item.height, false);
            // Product type and photo source travel in the item's upload info rather than on the
            // item itself.
            MDCart.UploadInfo uploadInfo = new MDCart.UploadInfo();
            uploadInfo.productType = item.productType;
            uploadInfo.setSource(item.source);
            cartItem.setUploadInfo(uploadInfo);
            cartItem.setFace(item.face);
            cartItem.setPrice(item.price);
            cartItem.setDiscount(item.discount);
            cartItem.setFaces(item.faces);
            MDCart.getInstance().addCartItemToList(cartItem);
        }
        return true;
    }

    public void removeCartItem(String itemId) {
        MDCart.getInstance().removeCartItem(MDCart.getInstance().findItemById(itemId));
    }

    public void resetSession() {
        // The status listener is detached first, so the teardown below reports nothing to it.
        MyDealsStatus.setMyDealsStatusListener(null);
        MDCart.getInstance().clearCart();
        // Calls clearCartCache, which is a separate step from the clearCart just above.
        getInstance().clearCart();
        UpsellSession.getInstance().clearUpsellData();
        UpsellSession.getInstance().resetFlowType();
        UpsellSession.getInstance().leaveUpsellMode();
        // Upload state is cleared last, after the cart and upsell data have been dropped.
        UploadController.sharedInstance().clear();
    }

    public void setUpsellActive(boolean active) {
        // Being active here means the split-order flag is set.
        UpsellSession.getInstance().setSplitOrder(active);
    }

    public boolean hasPendingUpsell() {
        return UpsellSession.getInstance().hasPendingUpsell();
    }

    public ProductType getUpsellDetail() {
        return UpsellSession.getInstance().getProductType();
    }

    public ArrayList<UpsellItem> getUpsellList() {
        return UpsellSession.getInstance().getUpsellOrders();
    }

    public void setCartUpdated(boolean updated) {
        // This flag drives the deals prompt, which openMyDealsList also sets to true.
        UpsellSession.getInstance().setShowDealsPrompt(updated);
    }

    public void setUpsellRequired(boolean required) {
        // Sets the flag that controls the PCU prompt.
        UpsellSession.getInstance().setShowPcuPrompt(required);
    }

    public boolean hasUpsellToken() {
        // A token counts as present when the upsell manager holds a non-empty currency code.
        return !TextUtils.isEmpty(UpsellSession.getInstance().getCurrencyCode());
    }

    public boolean setUpsellDetail(ProductType productType) {
        // Returns whether the given product type has a shipping upgrade. Nothing is stored.
        return UpsellSession.getInstance().hasShippingUpgrade(productType);
    }

    public UpsellItem getUpsellItem() {
        return UpsellSession.getInstance().getCurrentOrder();
    }

    public boolean hasCartItem(String cartId) {
        // Returns whatever saveReferredCart reports for this id. clearCartItems resets that saved
        // state.
        return MDCart.getInstance().saveReferredCart(cartId);
    }

    public void clearCartItems() {
        MDCart.getInstance().resetReferredCartSaved();
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a FRAME type upsell
     */
    public static boolean isFrameUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isFrame(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is an EASEL type upsell
     */
    public static boolean isEaselUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isEasel(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a GIFT_BOX type upsell
     */
    public static boolean isGiftBoxUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isGiftBox(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a CANVAS type upsell
     */
    public static boolean isCanvasUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isCanvas(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a TSHIRT type upsell
     */
    public static boolean isTShirtUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isTShirt(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a PILLOW type upsell
     */
    public static boolean isPillowUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isPillow(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a PLATE type upsell
     */
    public static boolean isPlateUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isPlate(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a WALL_FRAME type upsell
     */
    public static boolean isWallFrameUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isWallFrame(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a POSTER type upsell
     */
    public static boolean isPosterUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isPoster(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a TOTE type upsell
     */
    public static boolean isToteUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isTote(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a MUG type upsell
     */
    public static boolean isMugUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isMug(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is an ACRYLIC type upsell
     */
    public static boolean isAcrylicUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isAcrylic(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is an ORNAMENT type upsell
     */
    public static boolean isOrnamentUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isOrnament(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a WOODEN_HEART type upsell
     */
    public static boolean isWoodenHeartType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isWoodenHeart(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a PHOTO_BUNDLE type upsell
     */
    public static boolean isPhotoBundleType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isPhotoBundle(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a JOURNAL type upsell
     */
    public static boolean isJournalUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isJournal(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a GROCERY type upsell
     */
    public static boolean isGroceryUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isGrocery(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a PUZZLE type upsell
     */
    public static boolean isPuzzleUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isPuzzle(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a MAGNET type upsell
     */
    public static boolean isMagnetUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isMagnet(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a BLANKET type upsell
     */
    public static boolean isBlanketUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isBlanket(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a MASK type upsell
     */
    public static boolean isMaskUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isMask(upsellType);
    }

    /**
     * @param upsellType upsell product type name
     * @return True if it is a DYNAMIC type upsell
     */
    public static boolean isDynamicUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isDynamic(upsellType);
    }

    public static boolean isPopSocketUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isPopSocket(upsellType);
    }

    public static boolean isFreeTileUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().isFreeTile(upsellType);
    }

    public static boolean isHolidayCardUpsellType(String upsellType) {
        return MyDealsUpsellManager.getInstance().matchesUpsell(upsellType, ProductType.HOLIDAY_CARD);
    }

    /**
     * Returns the name of the upsell.
     *
     * @param upsellProductType The upsell product type name
     * @return Returns the name of the upsell product
     */
    public String getUpsellName(String upsellProductType) {
        return MyDealsUpsellManager.getInstance().getUpsellName(upsellProductType);
    }

    /**
     * @return Returns the ProductType object for the given upsell product type name
     */
    public ProductType getUpsellDetailFor(String upsellProductType) {
        return MyDealsUpsellManager.getInstance().getUpsellDetailFor(upsellProductType);
    }

    /**
     * Checks whether the given upsell type matches the product type.
     */
    public boolean matchesUpsell(String upsellType, ProductType productType) {
        return MyDealsUpsellManager.getInstance().matchesUpsell(upsellType, productType);
    }

    /**
     * True while the my-deals screens run inside an upsell flow rather than on their own.
     */
    public boolean isUpsellFlow() {
        return UpsellSession.getInstance().isInUpsellMode();
    }

    /**
     * True in upsell mode or while an upsell waits.
     */
    public boolean isActive() {
        return UpsellSession.getInstance().isSessionActive();
    }

    public void setInProgress(boolean inProgress) {
        UpsellSession.getInstance().setInUpsellMode(inProgress);
    }

    public boolean isDealsEnabled() {
        return UpsellSession.getInstance().isUpsellEnabled();
    }

    public ArrayList<UpsellItem> getOrders() {
        return UpsellSession.getInstance().getUpsellOrders();
    }

    /**
     * True when the deals are split into several orders.
     */
    public boolean isMultiOrder() {
        return UpsellSession.getInstance().isSplitOrder();
    }

    /**
     * Drops the deal and purchased orders once the order is bought.
     */
    public void clearAfterPurchase() {
        UpsellSession.getInstance().clearUpsellData();
    }

    /**
     * The deal bought in this flow: the order the upsell screens show.
     */
    public UpsellItem getDealInfo() {
        return UpsellSession.getInstance().getCurrentOrder();
    }

    /**
     * The upsell orders bought after the PCU, one entry each.
     */
    public JSONArray getPcuOrder() {
        return getUpsellJsonArray();
    }

    /**
     * A deal offered after the order ("post_upsell", when it parses), which the app's own upsell
     * page sells.
     */
    public boolean isPostPcuUpsell(JSONObject upsellJson) {
        return upsellJson != null && UpsellSession.getInstance().parseUpsellOrder(upsellJson) != null;
    }

    /**
     * The deals follow the refreshed cart: those no longer valid for it are dropped.
     */
    public void refreshDeals(Activity activity) {
        UpsellSession.getInstance().removeInvalidUpsellOrders();
    }

    /**
     * Whether a deal of this product type is on offer.
     */
    public boolean supportsUpsell(ProductType productType) {
        if (productType == null) return false;
        final ArrayList<UpsellItem> orders = UpsellSession.getInstance().getUpsellOrders();
        if (orders == null) return false;
        for (UpsellItem item : orders) {
            if (item != null && item.getProductType() == productType) return true;
        }
        return false;
    }

    private String welcomeTitle;
    private String welcomeMessage;
    private boolean orderPlaced;
    private boolean completed;

    public void setWelcomeMessage(String title, String message) {
        this.welcomeTitle = title;
        this.welcomeMessage = message;
    }

    public void setOrderPlaced(boolean orderPlaced) {
        this.orderPlaced = orderPlaced;
    }

    /**
     * Marks the set of split orders as bought.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * A converted upsell joins the order already paid, so its page has no checkout step.
     */
    public void setConvertUpsell(boolean convertUpsell) {
        UpsellSession.getInstance().setUiState(convertUpsell ? UpsellUiState.UIFinalizeHidden : UpsellUiState.UINormal);
    }

    public void setDealSource(final UpsellSource source) {
        UpsellSession.getInstance().setFlowType(source);
    }

    public UpsellSource getDealSource() {
        return UpsellSession.getInstance().getFlowType();
    }

    //*****
    //dynamic upsell
    //*****
    public boolean isAddAnotherPoVisible() {
        // With no dynamic config loaded, the button is hidden.
        if (DynamicProductManager.getInstance().getCurrentConfig() == null) return false;
        // check if add another order is visible
        final UpsellScreenConfig templateConfig = DynamicProductManager.getInstance().getTemplateSlot("designer");
        if (templateConfig==null) return false;
        final UpsellScreenConfig.UpsellElementStyle addAnotherOrderStyle = templateConfig.screensByName.get("add_another_po");
        // The button needs the designer slot's style to be shown and the current order's product
        // to have a non-empty image URL.
        final UpsellProduct product = UpsellSession.getInstance().getCurrentOrder().getProduct();
        if (addAnotherOrderStyle!=null && addAnotherOrderStyle.show && product!=null && !TextUtils.isEmpty(product.getImageUrl()) ) return true;
        return false;
    }

    public boolean isAddAnotherCartVisible() {
        // Uses the shopping_cart slot. It shows only when that slot exists and its style is marked
        // as shown. No product check applies here.
        if (DynamicProductManager.getInstance().getCurrentConfig() == null) return false;
        final UpsellScreenConfig templateConfig = DynamicProductManager.getInstance().getTemplateSlot("shopping_cart");
        if (templateConfig==null) return false;
        final UpsellScreenConfig.UpsellElementStyle addAnotherOrderStyle = templateConfig.screensByName.get("add_another_shopping_cart");
        if (addAnotherOrderStyle!=null && addAnotherOrderStyle.show) return true;
        return false;
    }

    public boolean isQtyPickerVisible() {
        // Same rule as isAddAnotherCartVisible, but for the quantity picker style in the
        // shopping_cart slot.
        if (DynamicProductManager.getInstance().getCurrentConfig() == null) return false;
        final UpsellScreenConfig templateConfig = DynamicProductManager.getInstance().getTemplateSlot("shopping_cart");
        if (templateConfig==null) return false;
        final UpsellScreenConfig.UpsellElementStyle qtyPickerStyle = templateConfig.screensByName.get("qty_picker_shopping_cart");
        if (qtyPickerStyle!=null && qtyPickerStyle.show) return true;
        return false;
    }
}
