/*
 * Shows one order's detail screen. It reads the order JSON and the selected item from the
 * launching intent, picks the shipment for that item's attempt, and builds a status board, a cover
 * thumbnail, two stacks of action rows and a promotional springboard. Button rows go through two
 * inner listeners, which either open other screens via OrderNavigator or call performOptionAction;
 * that method refetches order history and then chooses between the preview, reorder and reprint
 * paths. Shared fields such as order, shipment, albumId and the readiness flags are filled in
 * onCreate and may be overwritten by that refetch, so later clicks see the refreshed values.
 * Invoice rows fetch a link, download the file on a worker thread, and then either save it to the
 * gallery or hand it to an email intent.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.NavigationTracker;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.NetworkUtils;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.view.SpringBoardItemView;
import com.alnoro.jallator.workflow.pages.home.view.SpringBoardLinkBinder;
import com.alnoro.jallator.workflow.pages.reviewphoto.ReviewPhotoActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.FileDownloadUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.alnoro.wrenda.commonlibrary.view.address.AddressCellView;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.imageloader.FailReason;
import com.zalrolix.imageloader.ImageLoadListener;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageSize;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives reorder photos through onPhotosLoaded, which fills the matching cart items and
 * then continues into goToShippingAddress.
 */
public class MyOrderDetailActivity extends FBYActivity implements ReorderPhotoLoader.PhotosLoadListener {
    private static final String TAG = "MyOrderDetailActivity";

    /**
     * Static, so it is shared by all instances. setupCoverImage overwrites it with 40% of the
     * screen width before each cover load, so the starting value of 500 only matters before that
     * call.
     */
    private static int thumbnailWidth = 500;

    /**
     * Copied from the order in onCreate. isPrintableReady, isAlbumReady and isReprinted are also
     * refreshed from the order history response in performOptionAction, and they steer the
     * preview, reorder, reprint, edit-shipping and cancel branches.
     */
    private boolean canCancel = false;
    private boolean canChangeAddress = false;
    private boolean isIpsDone = false;
    private boolean isPrintableReady = false;
    private boolean isAlbumReady = false;
    private boolean isReprinted = false;

    private String orderName;
    private String deliveredDate;
    private String shippingAddressId;
    private String orderId;
    private String albumId;
    /**
     * Filled from order.dateOrdered. onResume shows it, truncated, as the header title, and the
     * order summary screen receives it under bookName.
     */
    private String bookName;
    private String coverImageUrl;
    /**
     * Raw reprints JSON from the order. The reprint path treats null or the literal text "[]" as
     * having no reprint options.
     */
    private String reprintsJson;

    private LinearLayout coverContainer;
    private LinearLayout primaryButtonsContainer;
    private LinearLayout secondaryButtonsContainer;

    private FrameLayout onlineCoverContainer;
    private TextView previewTextView;
    private ProgressBar coverLoadingBar;

    private ImageView coverImageView;

    private Context hostContext;

    private boolean isLandscape;

    private ProgressDialog progressDialog;

    /**
     * Each entry is a string resource id that also serves as the click option id. The -1 slot
     * matches neither edit-shipping nor track, so onCreate turns it into the non-clickable
     * shipping address row. The other two entries become buttons, and each is skipped when its
     * condition fails.
     */
    private int[] primaryButtonLabels = new int[] {
            -1,
            R.string.TXT_EDIT_SHIPPING,
            R.string.TXT_TRACK_MY_ORDER
    };

    /**
     * A row's position in this array is its action id in OrderActionClickListener: 0 cancel, 1
     * late/reprint, 2 contact, 3 order summary, 4 preview, 5 send to friends, 6 reorder prints.
     * onCreate filters rows by index, so reordering this array changes which rule and which action
     * each label gets.
     */
    private int[] secondaryButtonLabels = new int[] {
            R.string.TXT_CANCEL_MY_ORDER,
            R.string.TXT_MYORDER_LATE,
            R.string.CONTACT_US_PHOTO_BOOK_PROBLEM,
            R.string.TXT_VIEW_INVOICE,
            R.string.TXT_PREVIEW,
            R.string.TXT_SEND_TO_FRIENDS,
            R.string.TXT_REORDER_PRINTS
    };

    private LinearLayout bookInfoContainer;
    private LinearLayout bookCoverContainer;

    private LinearLayout springBoardContainer;
    private long timestamp = 0;
    /**
     * Both start as empty objects, so the screen can still be built when no order extra is given.
     * onCreate replaces them, and performOptionAction may replace order again after a refetch.
     */
    private OrderDetails order = new OrderDetails();
    private OrderDetails.Shipment shipment = new OrderDetails.Shipment();
    private ViewGroup photobookLinkContainer;
    private SpringBoardItemView photobookSpringBoardItem;
    private ViewGroup phototileLinkContainer;
    private SpringBoardItemView phototileSpringBoardItem;
    private ViewGroup freeCardLinkContainer;
    private SpringBoardItemView freeCardSpringBoardItem;
    private ViewGroup inkLinkContainer;
    private SpringBoardItemView inkSpringBoardItem;
    private ViewGroup giftLinkContainer;
    private SpringBoardItemView giftSpringBoardItem;
    private AddressCellView addressCell;

    /**
     * Read from the launching intent. A productTypeId of 5 enables the preview link, the cover tap
     * and the preview action. selectedItemId picks the item whose state and title are used.
     */
    private int productTypeId;
    private String selectedItemId;
    private int selectedAttempt;

    /**
     * Set when a reorder is started from this screen. onBackPressed consumes it once to tag the
     * cart source and navigate back through the app.
     */
    private boolean reprintPending = false;

    /**
     * The last option passed to performOptionAction. goToShippingAddress reads it to decide
     * between opening the cart (1) and the address list (3).
     */
    private int pendingAction = -1;

    /**
     * View tags that mark the track row and the address row, so the background pass in onCreate
     * can give those rows their own bottom and shipping backgrounds.
     */
    private String trackTag = "track_tag";
    private String shippingTag = "shipping_tag";

    @Override
    public void onPhotosLoaded(HashMap<String, Photo> photos) {

        if (photos != null && photos.size() > 0) {
            Logger.e(TAG, "OnSuccessGetPhotos--->error! photos==null!");
            List<Cart.CartItem> values = Cart.getInstance().getItems();
            ArrayList<Photo> photoArray = new ArrayList<Photo>(photos.values());
            for (int index = 0; index < values.size(); index++) {
                Cart.CartItem item = values.get(index);
                Photo photo = photos.get(item.getItemId());

                // An item with no photo under its own id borrows one by position, clamped to the
                // last photo. With 3 photos and 5 cart items, items at index 3 and 4 both take
                // photoArray.get(2). The map is non-empty here, so the clamp never goes below 0.
                if (photo == null) {
                    photo = photoArray.get(index <= photoArray.size() - 1 ? index : photoArray.size() - 1);
                }

                if (photo != null) {
                    item.setUri(photo.path, item.getItemId());
                    item.setPreview(photo.lowResPath);
                    item.setImageSize(photo.width, photo.height);
                }
            }
        }

        OrderNavigator.getInstance().dismissProgress();

        goToShippingAddress();
    }

    /**
     * Routes by login and address state. A signed-in user with saved addresses goes to the cart
     * (pendingAction 1) or to the address list (3); any other action does nothing. A signed-in
     * user without an address gets the address list. A signed-out user is sent to sign-in with
     * ShippingAddressActivity as the forward page. Exceptions are reported, not thrown.
     */
    private void goToShippingAddress() {
        try {
            Bundle p = new Bundle();
            if(AccountManager.hasLogin()){
                if(AccountManager.hasAddress()){
                    switch (pendingAction) {
                        case 1:
                            // Looks up the order's address in the manager and sets it on the cart
                            // before opening it, so the cart starts with the address this order
                            // used.
                            ShippingAddress address = ShippingAddressManager.getInstance().getAddress(order.addressId);
                            Cart.getInstance().setShippingAddress(address);
                            Intent i = new Intent();
                            i.setClass(this, ShoppingCartActivity.class);
                            startActivity(i);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                            break;
                        case 3:
                            AccountManager.getAddressBook().openAddressList(this);
                            break;
                        default:
                            break;
                    }

                }else{
                    AccountManager.getAddressBook().openAddressList(this);
                }
            }else{
                p.putInt("SelectPage", 1);
                Intent i = new Intent(this, SigninActivity.class);

                i.putExtra("ForwardPage", "ShippingAddressActivity");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    /**
     * First of two requests: it asks for the pdf form of the invoice. Only a response carrying
     * invoice_link moves on to downloadPdfFromUrl, and the progress dialog stays up until the
     * email intent is built. A response without the link, or a failed call, closes the dialog.
     */
    private void downloadInvoicePdf() {
        showProgress(null, LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));

        // onSuccess casts the result to JSONObject, so this call is expected to deliver parsed
        // JSON. A JSONException from reading the link is only printed.
        RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class).getInvoice(orderId, "pdf"), new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                handleResponse((JSONObject) data);
            }

            public void handleResponse(JSONObject result){
                try {
                    if (result.has("invoice_link")) {
                        final String url = result.getString("invoice_link");
                        downloadPdfFromUrl(url);
                    } else {
                        hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String err) {
                hideProgress();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Same two-step flow as the pdf variant, but it requests jpg and ends in a gallery save and a
     * toast instead of an email.
     */
    private void downloadInvoiceJpg() {
        showProgress(null, LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));

        RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class).getInvoice(orderId, "jpg"), new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                handleResponse((JSONObject) data);
            }

            public void handleResponse(JSONObject result){
                try {
                    if (result.has("invoice_link")) {
                        final String url = result.getString("invoice_link");
                        saveImageFromUrl(url);
                    } else {
                        hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String err) {
                hideProgress();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Fetches the image bytes, then writes them to disk on a new thread as orderId.jpg. The file
     * goes to the gallery only when the lookup by that name finds it.
     */
    private void saveImageFromUrl(String url) {
        RetrofitHelper.request(RetrofitHelper.getService(ApiStores.class).downloadFileWithDynamicUrlSync(url), new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                handleBody((ResponseBody) data);
            }

            public void handleBody(ResponseBody body) {

                // Both the disk write and the gallery insert run on this new thread. Only the
                // toast step is posted back to the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        String fileName = buildInvoiceFileName("jpg");
                        FileDownloadUtils.writeResponseBodyToDisk(url, body, fileName);

                        final File file = FileDownloadUtils.getFileByName(fileName);
                        if (file != null) {
                            saveImageToGallery(fileName, file);
                        }

                    }
                }.start();

            }

            @Override
            public void onFailure(String err) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Runs on the download thread. It inserts the file into the media store, broadcasts a media
     * scan for the file's uri, and posts showSavedToAlbum to the UI thread. Any exception is only
     * printed.
     */
    private void saveImageToGallery(String fileName, File file) {
        try {
            MediaStore.Images.Media.insertImage(MyOrderDetailActivity.this.getContentResolver(), file.getAbsolutePath(), fileName, null);
            Uri uri = Uri.fromFile(file);
            MyOrderDetailActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            MyOrderDetailActivity.this.runOnUiThread(() -> showSavedToAlbum());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the invoice progress dialog and shows the saved-to-album toast. It runs on the UI
     * thread because saveImageToGallery posts it there.
     */
    private void showSavedToAlbum() {
        hideProgress();
        Toast.makeText(this, LocaleUtils.getString(R.string.SAVED_TO_ALBUM), Toast.LENGTH_SHORT).show();
    }

    /**
     * Downloads the pdf and, on a new thread, writes it as orderId.pdf before sharing it. Nothing
     * is shared when the written file cannot be found by name.
     */
    private void downloadPdfFromUrl(String url) {
        RetrofitHelper.request(RetrofitHelper.getService(ApiStores.class).downloadFileWithDynamicUrlSync(url), new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                handleBody((ResponseBody) data);
            }

            public void handleBody(ResponseBody body) {

                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        String fileName = buildInvoiceFileName("pdf");

                        FileDownloadUtils.writeResponseBodyToDisk(url, body, fileName);

                        File file = FileDownloadUtils.getFileByName(fileName);
                        if (file != null) {
                            shareInvoiceByEmail(file);
                        }
                    }
                }.start();
            }

            @Override
            public void onFailure(String err) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Names the saved invoice after the order: orderId A12 with ext pdf gives A12.pdf, so repeated
     * downloads of the same order and format produce the same name.
     */
    private String buildInvoiceFileName(String extName) {
        return orderId + "." + extName;
    }

    /**
     * Closes the progress dialog, turns the file into a content uri through the app's FileProvider
     * authority, and sends it as the EXTRA_STREAM of an ACTION_SEND intent. The subject is the
     * invoice label plus the order id.
     */
    private void shareInvoiceByEmail(File file) {
        hideProgress();
        Uri uri = FileProvider.getUriForFile(this, "com.zalrolix.fpfr.jallaTorProvider", file);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, LocaleUtils.getString(R.string.INVOICE)+ " - " + orderId);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(emailIntent);
    }

    /**
     * Shown by openReviewPhoto when there is no album id. It is not cancelable, so only OK closes
     * it.
     */
    private void showReviewPhotoDialog() {
        (new AlertDialog.Builder(this))
                .setTitle(R.string.Review_Photo_Dialog_Title)
                .setMessage(R.string.Review_Photo_Dialog_Message)
                .setCancelable(false)
                .setPositiveButton(R.string.TXT_OK, null)
                .create().show();
    }

    /**
     * Builds one entry per tracking number, using the list index as the menu item id and a 1-based
     * number in the label. Three numbers give items 0 to 2, labelled 1 to 3.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.TXT_TRACK_MY_ORDER);
        for (int i = 0; i < shipment.trackingNos.size(); i++) {
            String value = LocaleUtils.getString(R.string.TXT_TRACK_PACKAGE);
            menu.add(Menu.NONE, i, Menu.NONE, value + " " + String.valueOf(i + 1));
        }
    }

    /**
     * Maps the menu item id straight back to a tracking number index. This works because
     * onCreateContextMenu used that index as the id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String trackingNumber = shipment.trackingNos.get(item.getItemId());
        OrderNavigator.getInstance().openTrackShipment(this, trackingNumber, orderId);
        return true;
    }

    /**
     * Builds the whole screen once. It parses the extras into order and shipment, copies order
     * fields, builds the primary and secondary rows, styles their backgrounds by position, fills
     * the status board, and then sets up the springboard and the cover. The button filters read
     * shipment and order, so the extras must be parsed first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfservice_order_detail);

        //setup ActionBar
        try {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                setTitle(R.string.ORDER_NUMBER);
            }
        } catch (Exception ex) {

        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            productTypeId = bundle.getInt("selected_product_type_id");
            selectedItemId = bundle.getString("selected_item_id");
            selectedAttempt = bundle.getInt("selected_attempt");

            // The order arrives as a JSON string under selected_order. A JSONException is printed
            // and leaves the empty default order in place.
            String rawJson = bundle.getString("selected_order");
            if (!TextUtils.isEmpty(rawJson)) {
                try {
                    JSONObject orderJson = new JSONObject(rawJson);
                    order = (OrderDetails) OrderDetails.convertObject(orderJson, "order");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (order != null) {
                //Order has been loaded
                OrderDetails.Item selectedItem = findSelectedItem();
                // Without a matching item, the ship state falls back to 16. The shipment is then
                // chosen from the order's shipments by product type, attempt number and this
                // state.
                int shipState = selectedItem != null ? selectedItem.state : 16;

                shipment = OrderDetails.getShipforAttempt(productTypeId, selectedAttempt, shipState, order.shipments);

                // orderName and orderId both take the order id. orderName is used for the title,
                // for reorder and as the review screen's order_id; orderId is used for navigation,
                // invoices and feedback.
                orderName = order.orderId;
                setTitle(orderName);
                bookName = order.dateOrdered;
                orderId = order.orderId;
                coverImageUrl = order.previewUrl;
                shippingAddressId = order.addressId;
                canCancel = order.canCancel;
                canChangeAddress = order.canChangeAddress;
                isIpsDone = order.isIpsDone;
                albumId = order.albumId;
                isPrintableReady = order.isPrintableReady;
                isAlbumReady = order.isAlbumReady;
                isReprinted = order.isReprinted;
                reprintsJson = order.reprintsJson;

                // deliveredDate is used later in the not-late reprint
                // message.
                deliveredDate = shipment.deliveredDate;
            }
        }

        // Kept as the context for the progress dialog and for the network alert in
        // openReviewPhoto.
        hostContext = this;

        primaryButtonsContainer = (LinearLayout) findViewById(R.id.container_btns);
        coverContainer = (LinearLayout) findViewById(R.id.container_cover);
        bookInfoContainer = (LinearLayout) findViewById(R.id.bookinfo);
        bookCoverContainer = (LinearLayout) findViewById(R.id.bookcover);
        coverLoadingBar = (ProgressBar) findViewById(R.id.loading);
        onlineCoverContainer = (FrameLayout) findViewById(R.id.bookcoveronline);

        //setup Preview
        previewTextView = (TextView) findViewById(R.id.tv_preview);
        // The preview link only acts, and is only visible, for product type 5 with an album id.
        // Otherwise it is INVISIBLE, which still keeps its space in the layout.
        if (previewTextView != null) {
            previewTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (productTypeId == 5 && !TextUtils.isEmpty(albumId)) {
                        performOptionAction(0);
                    }
                }
            });

            previewTextView.setVisibility((productTypeId == 5 && !TextUtils.isEmpty(albumId)) ? View.VISIBLE : View.INVISIBLE);
        }

        LayoutInflater inflater = LayoutInflater.from(this);

        //Make buttons
        for (int i = 0; i < primaryButtonLabels.length; i++) {
            //Don't show Track button if there is no tracking number
            if (primaryButtonLabels[i] == R.string.TXT_TRACK_MY_ORDER && (shipment.trackingNos.size() == 0 || shipment.status.shipState == OrderDetails.ShipState.shipped_dormant)) {
                continue;
            }

            // Edit shipping is offered only while the navigator reports the order as in
            // production.
            if (primaryButtonLabels[i] == R.string.TXT_EDIT_SHIPPING && !OrderNavigator.getInstance().isOrderInProduction(order)) {
                continue;
            }

            // Only the -1 slot reaches this branch. It builds the address row, which gets no click
            // listener.
            if (primaryButtonLabels[i] != R.string.TXT_TRACK_MY_ORDER && primaryButtonLabels[i] != R.string.TXT_EDIT_SHIPPING) {
                //Shipping
                LinearLayout oneBtn = (LinearLayout) inflater.inflate(R.layout.change_shipping_address_item, primaryButtonsContainer, false);
                oneBtn.setTag(shippingTag);
                if (oneBtn.findViewById(R.id.contactUsQuestionIcon) != null) {
                    oneBtn.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);
                }
                TextView txt = (TextView) oneBtn.findViewById(R.id.contactUsQuestionText);
                txt.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));

                // addressCell must be assigned before showShippingAddress is called, because that
                // method does nothing while the cell is null.
                addressCell = (AddressCellView) oneBtn.findViewById(R.id.address_cell);
                showShippingAddress(shippingAddressId);

                // The title is hidden a few lines below, so only the address cell's margins affect
                // the visible layout of this row.
                LinearLayout.LayoutParams paramTitle = (LinearLayout.LayoutParams) txt.getLayoutParams();
                paramTitle.leftMargin = JsonUtils.dipToPixels(15);
                paramTitle.topMargin = JsonUtils.dipToPixels(10);
                txt.setLayoutParams(paramTitle);

                LinearLayout.LayoutParams paramAddress = (LinearLayout.LayoutParams) addressCell.getLayoutParams();
                paramAddress.leftMargin = JsonUtils.dipToPixels(4);
                paramAddress.bottomMargin = JsonUtils.dipToPixels(10);
                paramAddress.topMargin = JsonUtils.dipToPixels(10);
                addressCell.setLayoutParams(paramAddress);

                oneBtn.findViewById(R.id.contactUsQuestionArrow).setVisibility(View.GONE);

                txt.setVisibility(View.GONE);
                primaryButtonsContainer.addView(oneBtn);

            } else {
                // Track and edit-shipping rows share one layout and one listener class. The
                // listener receives the label's resource id as its option id.
                LinearLayout oneBtn = (LinearLayout) inflater.inflate(R.layout.photobook_contact_us_item, primaryButtonsContainer, false);
                if (oneBtn.findViewById(R.id.contactUsQuestionIcon) != null) {
                    oneBtn.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);
                }
                TextView txt = (TextView) oneBtn.findViewById(R.id.contactUsQuestionText);
                txt.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
                LinearLayout.LayoutParams paramTitle = (LinearLayout.LayoutParams) txt.getLayoutParams();
                paramTitle.leftMargin = JsonUtils.dipToPixels(15);

                oneBtn.setOnClickListener(new OrderOptionClickListener(primaryButtonLabels[i]));
                txt.setText(primaryButtonLabels[i]);

                ImageView arrow = (ImageView) oneBtn.findViewById(R.id.contactUsQuestionArrow);

                if (primaryButtonLabels[i] == R.string.TXT_TRACK_MY_ORDER) {
                    // Customized for track my order
                    txt.setTextColor(getResources().getColor(R.color.clrWhite));
                    txt.setTypeface(null, Typeface.BOLD);

                    Drawable arrowWhite = ResourcesCompat.getDrawable(getResources(), R.drawable.arrow_right, null);
                    DrawableCompat.setTint(arrowWhite, Color.WHITE);
                    arrow.setImageDrawable(arrowWhite);

                    // The track tag lets the background pass below give this row the green bottom
                    // when it ends the stack.
                    oneBtn.setTag(trackTag);
                }
                primaryButtonsContainer.addView(oneBtn);
            }

        }

        // Backgrounds depend on the row count. No rows hides the container, one row gets a
        // standalone background, and more rows get a top and a bottom cap. Example with address,
        // edit and track rows: the address row first gets the gray top and then the shipping
        // override replaces it, the middle row keeps its layout default, and track, being last,
        // gets the green bottom.
        if (primaryButtonsContainer.getChildCount() == 0) {
            primaryButtonsContainer.setVisibility(View.GONE);
        } else if (primaryButtonsContainer.getChildCount() == 1) {
            // no need to show button container
            primaryButtonsContainer.setBackgroundResource(0);
            primaryButtonsContainer.getChildAt(0).setBackgroundResource(R.drawable.order_detail_holo_light);
        } else {
            for (int i = 0; i < primaryButtonsContainer.getChildCount(); i++) {
                if (i == 0) {
                    primaryButtonsContainer.getChildAt(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                } else if (i == primaryButtonsContainer.getChildCount() - 1) {

                    Object tag = primaryButtonsContainer.getChildAt(primaryButtonsContainer.getChildCount() - 1).getTag();
                    if (trackTag.equals(tag)) {
                        primaryButtonsContainer.getChildAt(primaryButtonsContainer.getChildCount() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_green_bottom);
                    } else {

                        primaryButtonsContainer.getChildAt(primaryButtonsContainer.getChildCount() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                    }
                }

                Object itemTag = primaryButtonsContainer.getChildAt(i).getTag();
                if (itemTag != null && itemTag.toString().equals(shippingTag)) {
                    // Customized for shipping background
                    if (i == 0 && primaryButtonsContainer.getChildCount() != 1) {
                        primaryButtonsContainer.getChildAt(i).setBackgroundResource(R.drawable.btn_order_detail_holo_light);
                    } else if (i == primaryButtonsContainer.getChildCount() - 1) {
                        primaryButtonsContainer.getChildAt(i).setBackgroundResource(R.drawable.btn_order_detail_holo_light_bottom);
                    } else {
                        primaryButtonsContainer.getChildAt(i).setBackgroundResource(R.color.clrWhite);
                    }
                }
            }

        }

        secondaryButtonsContainer = (LinearLayout) findViewById(R.id.container_btns2);
        //Make buttons
        for (int i = 0; i < secondaryButtonLabels.length; i++) {
            // Each index has its own rule. 0 (cancel) needs the navigator to report action
            // required; 1 (late) needs a shipped order whose shipment is not dormant; 2 (contact)
            // needs a shipped order; 3 (summary) always shows; 4 needs an editable order; 5 and 6
            // need the order to be marked.
            if (i == 0 && !OrderNavigator.getInstance().isActionRequired(order, findSelectedItem(), shipment)) {
                continue;
            }

            if (i == 1 && (order.orderState != OrderDetails.OrderState.shipped || shipment.status.shipState == OrderDetails.ShipState.shipped_dormant)) {
                //Cannot be Late if it is not shipped
                continue;
            }

            if (i == 2 && order.orderState != OrderDetails.OrderState.shipped) {
                continue;
            }

            if (i != 3) {
                if (i == 4 && !OrderNavigator.getInstance().canEditOrder(order, productTypeId)) {
                    continue;
                }

                if (i == 5 && !OrderNavigator.getInstance().isMarked(order, productTypeId)) {
                    continue;
                }

                if (i == 6 && !OrderNavigator.getInstance().isMarked(order, productTypeId)) {
                    continue;
                }

                if (i == 7 && !OrderNavigator.getInstance().isActionRequired(order, findSelectedItem(), shipment)) {
                    continue;
                }

                if (i == 8 && !OrderNavigator.getInstance().isActionRequired(order, findSelectedItem(), shipment)) {
                    continue;
                }
            }

            LinearLayout oneBtn = (LinearLayout) inflater.inflate(R.layout.photobook_contact_us_item, secondaryButtonsContainer, false);
            if (oneBtn.findViewById(R.id.contactUsQuestionIcon) != null) {
                oneBtn.findViewById(R.id.contactUsQuestionIcon).setVisibility(View.GONE);
            }
            TextView txt = (TextView) oneBtn.findViewById(R.id.contactUsQuestionText);
            txt.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
            LinearLayout.LayoutParams paramTitle = (LinearLayout.LayoutParams) txt.getLayoutParams();
            paramTitle.leftMargin = JsonUtils.dipToPixels(15);

            // The listener gets the array index, not the label, so each row's action follows its
            // position in secondaryButtonLabels.
            oneBtn.setOnClickListener(new OrderActionClickListener(i));
            txt.setText(secondaryButtonLabels[i]);
            // Only a very late shipment keeps the original late label. Any other ship state that
            // reaches here shows the contact-us-late text instead.
            if (i == 1 && shipment.status.shipState != OrderDetails.ShipState.shipped_very_late) {
                //Change Contact us Later text
                txt.setText(LocaleUtils.getString(R.string.CONTACT_US_ORDER_LATE));
            }
            secondaryButtonsContainer.addView(oneBtn);
        }

        // A single row becomes a rounded rectangle. With several rows, only the first and last get
        // caps and the middle rows keep the layout default. An empty stack passes through the loop
        // zero times and stays visible.
        if (secondaryButtonsContainer.getChildCount() == 1) {
            secondaryButtonsContainer.getChildAt(0).setBackgroundResource(R.drawable.bg_round_rectangle);
        } else {
            for (int i = 0; i < secondaryButtonsContainer.getChildCount(); i++) {
                if (i == 0) {
                    secondaryButtonsContainer.getChildAt(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                } else if (i == secondaryButtonsContainer.getChildCount() - 1) {
                    secondaryButtonsContainer.getChildAt(secondaryButtonsContainer.getChildCount() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                }
            }
        }

        //Display Status on Status Board
        final TextView txtStatus = (TextView) findViewById(R.id.tv_shipping_time_lbl);
        final TextView txtStatus2 = (TextView) findViewById(R.id.tv_arrive_time_lbl);
        // The status board shows the shipment's primary status, and shows the date line only when
        // primaryDate is non-null; an empty string still shows the line.
        OrderDetails.ShipStatus status = shipment.status;

        txtStatus.setText(status.primaryStatus);
        if (status.primaryDate == null) {
            txtStatus2.setVisibility(View.GONE);
        } else {
            txtStatus2.setVisibility(View.VISIBLE);
            txtStatus2.setText(status.primaryDate);
        }

        // These come last because setupCoverImage calls resizeLayouts, which reads both button
        // containers looked up above.
        setupSpringBoard();
        setupCoverImage();
    }

    @Override
    protected void onResume() {
        String eventID = "MyBook-HistoryItem";
        TrackerHelper.sendTaplyticsView(this, eventID);

        final TextView txtTile = (TextView) findViewById(R.id.bookinfo_name);
        if (txtTile != null) {

            if (bookName != null && !bookName.isEmpty()) {
                txtTile.setVisibility(View.VISIBLE);
                if (bookName.length() > 25) {
                    txtTile.setText(String.format("%s...", bookName.substring(0, 25)));
                } else {
                    txtTile.setText(bookName);
                }
                txtTile.forceLayout();
                txtTile.postInvalidate();

            } else {
                txtTile.setVisibility(View.GONE);
            }
        }

        final TextView txtPages = (TextView) findViewById(R.id.bookinfo_pages);
        if (txtPages != null) {
            txtPages.setVisibility(View.VISIBLE);
            // getPageCountText can return null, which setText shows as empty text.
            txtPages.setText(getPageCountText());
        }

        final LinearLayout bookInfo = (LinearLayout) findViewById(R.id.bookinfo);
        bookInfo.forceLayout();
        bookInfo.postInvalidate();

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        //Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;

        } else {
            NavigationUtils.CommangMenuOperation(hostContext, this, 0, item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (reprintPending) {
            reprintPending = false;
            NavigationTracker.getInstance().setCartSource(
                    Cart.getInstance().getCartId(), NavigationTracker.ReorderReason.REASON_REORDER);
            PurpleRainApp.getLastInstance().navigateBack(PurpleRainApp.NavigationTarget.Default);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.d(TAG, "onConfigurationChanged--->Landscape!");
            isLandscape = true;
        } else {
            Logger.d(TAG, "onConfigurationChanged--->portrait!");
            isLandscape = false;
        }
    }

    //Generic helper
    private String getPageCountText() {
        // Returns the selected item's title. It returns null when the order is null or when no
        // item id matches selectedItemId. equals is called on each item's id, so item ids must be
        // non-null.
        if (order != null) {
            for (OrderDetails.Item item : order.items) {
                if (item.itemId.equals(selectedItemId)) {
                    return item.title;
                }
            }
        }

        return null;
    }

    /**
     * Linear search by selectedItemId. A null selectedItemId matches nothing, so the result is
     * null.
     */
    private OrderDetails.Item findSelectedItem() {
        if (order != null) {
            for (OrderDetails.Item item : order.items) {
                if (item.itemId.equals(selectedItemId)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Looks up the address by id in the account's address book and binds it in self-service mode;
     * a failed bind hides the cell. Nothing changes when either the cell or the address is
     * missing, and any exception is only printed.
     */
    private void showShippingAddress(final String uid) {
        try {
            //-- get the address object
            ShippingAddress address = AccountManager.getAddressBook().getAddress(uid);

            if (addressCell != null && address != null) {
                addressCell.setCellMode(AddressCellView.AddressCellMode.CELL_SELFSERVICE);

                if (!addressCell.bindAddress(address)) {
                    addressCell.setVisibility(View.GONE);
                } else {
                    addressCell.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs option 0 (preview), 1 or 3 (reorder), or 2 (reprint). Preview and reorder first try a
     * fast path from the current flags. Otherwise a progress dialog is shown, the order history is
     * refetched, the matching order's flags and details replace the stored ones, and the same
     * option is decided again on the fresh data. pendingAction keeps the option for
     * goToShippingAddress.
     */
    private void performOptionAction(final int optionId) {
        pendingAction = optionId;

        switch (pendingAction) {
            case 0:
                // Preview skips the refetch only when the printable-ready flag is set and an album
                // id is present.
                if (isPrintableReady && !(albumId == null || albumId.isEmpty())) {
                    openReviewPhoto();
                    return;
                }
                showProgress(LocaleUtils.getString(R.string.TXT_GETTING_BOOK_DETAILS), LocaleUtils.getString((R.string.TXT_GETTING_HISTORY_MSG)));
                break;

            case 1:
            case 3:
                // With the album ready, the reorder starts at once and reprintPending marks it for
                // onBackPressed.
                if (isAlbumReady) {
                    reprintPending = true;
                    OrderNavigator.getInstance().reorder(this, orderName, albumId);
                    return;
                }
                showProgress("", LocaleUtils.getString(R.string.DLG_TEXT_REORDER));
                break;

            case 2:
                // Reprint has no fast path and always waits for the refetch.
                showProgress(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY), LocaleUtils.getString((R.string.TXT_GETTING_HISTORY_MSG)));
                break;
        }

        // Fetches the order history for the signed-in email with an empty second argument. The
        // progress dialog is closed first on success and also on error.
        JallaTorApi.getsInstance().getOrderHistory(AccountManager.getEmail(), "", null, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jObj) {
                try {
                    hideProgress();

                    //-- parse the order details data
                    JSONArray orderList = jObj.optJSONArray("orders");
                    // Matches ids case-insensitively, and only the first match updates the fields.
                    // With no match, the flags and order keep their old values and the option is
                    // still decided on them.
                    for (int i = 0; i < orderList.length(); i++) {
                        JSONObject orderItem = (JSONObject) orderList.get(i);
                        final String orderID = orderItem.optString("id");
                        if (orderId != null && orderId.equalsIgnoreCase(orderID)) {
                            isPrintableReady = orderItem.optBoolean("is_printable_ready");
                            isAlbumReady = orderItem.optBoolean("is_album_ready");
                            isReprinted = orderItem.optBoolean("is_reprinted");
                            // A JSON null album_id is stored as an empty string, so the empty
                            // checks on albumId treat it as missing.
                            albumId = orderItem.isNull("album_id") ? "" : orderItem.optString("album_id", "");

                            //Update details
                            order = (OrderDetails) OrderDetails.convertObject(orderItem, "order");

                            if (order != null) {
                                OrderNavigator.getInstance().setSelectedOrder(order);
                            }

                            // If convertObject returns null, reading reprintsJson here throws. The
                            // catch below then prints the error and closes the dialog without
                            // deciding the option.
                            reprintsJson = order.reprintsJson;
                            break;
                        }
                    }

                    switch (optionId) {
                        case 0:
                            //Preview
                            if (isPrintableReady) {
                                openReviewPhoto();
                            } else {
                                new AlertDialog.Builder(MyOrderDetailActivity.this)
                                        .setMessage(R.string.DLG_MSG_PREVIEW_NOT_READY)
                                        .setTitle(R.string.DLG_TITLE_PREVIEW_NOT_READY)
                                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).create().show();
                            }

                            break;

                        case 1:
                        case 3:
                            //Re-order
                            if (isAlbumReady) {
                                // Once the album is ready, the reorder starts and is flagged for
                                // onBackPressed. Otherwise an OK-only dialog with the
                                // generate-reorder title and message is shown.
                                reprintPending = true;
                                OrderNavigator.getInstance().reorder(MyOrderDetailActivity.this, orderName, albumId);

                            } else {
                                new AlertDialog.Builder(MyOrderDetailActivity.this)
                                        .setTitle(R.string.DLG_TITLE_GENERATE_REORDER)
                                        .setMessage(R.string.DLG_MSG_GENERATE_REORDER)
                                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create().show();
                            }
                            break;

                        case 2:
                            //Reprint Photo
                            if (shipment.canReprint) {
                                // For a reprintable shipment, each of these cases goes to the
                                // feedback screen instead: already reprinted, no remaining reprint
                                // count, no reprint options (null or "[]"), or not a designated
                                // product. Only a designated product with options continues. One
                                // option goes straight to address review with that option id;
                                // several open the picker with the raw order JSON.
                                if (isReprinted || AccountManager.getRemainReprintCount() <= 0) {
                                    OrderNavigator.getInstance().openFeedbackQuestion(MyOrderDetailActivity.this, orderId, false);
                                    return;
                                }

                                if (reprintsJson == null || reprintsJson.equals("[]")) {
                                    OrderNavigator.getInstance().openFeedbackQuestion(MyOrderDetailActivity.this, orderId, false);
                                    return;
                                }

                                if (!order.isDesignatedProduct) {
                                    OrderNavigator.getInstance().openFeedbackQuestion(MyOrderDetailActivity.this, orderId, false);
                                } else {
                                    if (order.reprints.size() == 1) {
                                        //Review Address directly
                                        OrderNavigator.getInstance().reviewAddress(MyOrderDetailActivity.this, order.orderId, order.addressId, new String[]{order.reprints.get(0).optionId});
                                    } else {
                                        //Go to reprint selection screen
                                        Bundle p = new Bundle();
                                        p.putString("selected_order", order.rawJson);

                                        Intent i = new Intent(MyOrderDetailActivity.this, ItemPickerActivity.class);
                                        i.addCategory(Intent.CATEGORY_DEFAULT);
                                        i.putExtras(p);

                                        startActivity(i);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                    }
                                }

                            } else {
                                // For a shipment that is not reprintable, late and not-late
                                // shipments get a cannot-reprint dialog. Its title and message
                                // come from the shipment when set, otherwise from local strings,
                                // and the not-late message formats in deliveredDate. Any other
                                // state opens feedback tagged WISMO.
                                switch (shipment.status.shipState) {
                                    case shipped_late:
                                        //Show Popup
                                        OrderNavigator.getInstance().showCannotReprintDialog(
                                                MyOrderDetailActivity.this,
                                                TextUtils.isEmpty(shipment.reprintWarningTitle) ? LocaleUtils.getString(R.string.DLG_TITLE_REPRINT_2) : shipment.reprintWarningTitle,
                                                TextUtils.isEmpty(shipment.reprintWarningMessage) ? shipment.canNotReprintReason : shipment.reprintWarningMessage
                                        );
                                        break;

                                    case shipped_not_late:
                                        //Show Popup
                                        OrderNavigator.getInstance().showCannotReprintDialog(
                                                MyOrderDetailActivity.this,
                                                TextUtils.isEmpty(shipment.reprintWarningTitle) ? LocaleUtils.getString(R.string.DLG_TITLE_REPRINT) : shipment.reprintWarningTitle,
                                                TextUtils.isEmpty(shipment.reprintWarningMessage) ? String.format(LocaleUtils.getString(R.string.DLG_MSG_REPRINT_NOT_LATE), deliveredDate) : shipment.reprintWarningMessage
                                        );
                                        break;

                                    default:

                                        OrderNavigator.getInstance().openFeedbackWithTag(MyOrderDetailActivity.this, orderId, false, "WISMO");
                                }
                            }
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgress();
                }

            }

            @Override
            public void onError(JSONObject err) {
                Logger.d(TAG, NetworkRequests.MESSAGE_KEY);
                hideProgress();
            }
        });
    }

    /**
     * Creates the dialog once, bound to hostContext and not closed by touches outside, then reuses
     * it by changing its title and message. A null title leaves no title text. Failures are
     * reported, not thrown.
     */
    public void showProgress(final String title, final String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(hostContext);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();

        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
        }
    }

    /**
     * Does not dismiss while the activity is finishing. If no dialog has been created yet, it does
     * nothing.
     */
    public void hideProgress() {
        try {
            if (isFinishing()) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

        } catch (Exception ex) {
            ErrorReporter.error(ex.toString());
        }
    }

    /**
     * Sizes the cover thumbnail to 40% of the current screen width (1080 px wide gives 432),
     * resizes the containers, creates a fresh ImageView in the online cover container and loads
     * the cover URL into it. The static book cover is hidden whenever a URL exists, and the print
     * cover container is hidden in every case.
     */
    private void setupCoverImage() {
        DisplayMetrics metrics = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        // Landscape here means width greater than height; a square screen counts as portrait.
        isLandscape = (metrics.widthPixels > metrics.heightPixels);
        thumbnailWidth = (int) ((metrics.widthPixels) * 0.4f);
        resizeLayouts(thumbnailWidth);

        if (coverImageUrl != null) {
            bookCoverContainer.setVisibility(View.GONE);
        }

        // Looked up again with the same id that onCreate already read.
        coverLoadingBar = (ProgressBar) findViewById(R.id.loading);
        coverImageView = new ImageView(this);
        coverImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // clearCoverViews runs before the new view is added, so its removal cannot affect the new
        // ImageView.
        if (onlineCoverContainer != null) {
            clearCoverViews();
        }
        if (previewTextView != null) {
            previewTextView.setVisibility(productTypeId == 5 && !TextUtils.isEmpty(albumId) ? View.VISIBLE : View.INVISIBLE);
        }

        if (onlineCoverContainer != null) {
            // The cover shows at the size it is loaded at (the thumbnail's), centred.
            onlineCoverContainer.addView(coverImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        }

        // Only product type 5 makes the cover a tap target for preview.
        if (productTypeId == 5) {
            coverImageView.setClickable(true);
            coverImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performOptionAction(0);
                }
            });
        }

        if (coverLoadingBar != null) {
            // A one-shot layout listener. After the first layout it centres the bar at wrap size
            // in its FrameLayout, then removes itself so later layouts do not repeat the change.
            coverLoadingBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (coverLoadingBar != null) {
                        FrameLayout.LayoutParams barParams = (FrameLayout.LayoutParams) coverLoadingBar.getLayoutParams();
                        barParams.gravity = Gravity.CENTER;
                        barParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        barParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        coverLoadingBar.setLayoutParams(barParams);
                    }
                    coverLoadingBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        if (onlineCoverContainer != null) {
            onlineCoverContainer.setVisibility(View.VISIBLE);
        }

        // The cover view stays hidden until the bitmap arrives, so the load is given the
        // thumbnail's size (a hidden view has none to wait for). A failed load hides only the bar,
        // so no cover is shown.
        if (coverImageUrl != null) {
            coverImageView.setVisibility(View.GONE);
            coverImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageScheme.ImageSource imgSource = ImageScheme.ImageSource.ofUri(coverImageUrl);
            imgSource = ImageScheme.ImageSource.FILE;

            // The square ImageSize, thumbnailWidth on each side, is the target size passed to the
            // loader. On start the bar appears and any old bitmap is cleared; on completion the
            // bar hides and the view becomes visible.
            ImageLoader.getInstance().displayImage(coverImageUrl, coverImageView, new ImageSize(thumbnailWidth, thumbnailWidth), PurpleRainApp.getThumbnailDisplayOptions(), new ImageLoadListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    coverLoadingBar.setVisibility(View.VISIBLE);
                    ((ImageView)view).setImageBitmap(null);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    coverLoadingBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    coverLoadingBar.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            });

        } else {
            // Without a URL there is nothing to load, so the bar is hidden and the cover view
            // stays in place but empty.
            coverLoadingBar.setVisibility(View.GONE);
        }

        findViewById(R.id.printCovercontainer).setVisibility(View.GONE);
    }

    private void clearCoverViews() {
        // Removes only the first child that is a ViewGroup and then stops, so plain views such as
        // ImageViews are kept. Stopping right after removeView also means no index shift can skip
        // a child.
        for (int i = 0; i < onlineCoverContainer.getChildCount(); i++) {
            if (onlineCoverContainer.getChildAt(i) instanceof ViewGroup) {
                onlineCoverContainer.removeView(onlineCoverContainer.getChildAt(i));
                break;
            }
        }
    }

    /**
     * Sets the cover container to the full screen width and both button stacks to the screen width
     * minus dipToPixels(20); with a 60 px margin, 1080 px gives 1020. The cast requires
     * coverContainer's parent to supply FrameLayout params. coverWidth is not read.
     */
    private void resizeLayouts(int coverWidth) {
        int screenWidth = DeviceUtils.getDisplayMetrics(this).widthPixels;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)coverContainer.getLayoutParams();
        params.width = screenWidth;
        coverContainer.setLayoutParams(params);

        ViewGroup.LayoutParams layoutParams = primaryButtonsContainer.getLayoutParams();
        layoutParams.width = screenWidth - JsonUtils.dipToPixels(20);
        primaryButtonsContainer.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams secondaryParams = secondaryButtonsContainer.getLayoutParams();
        secondaryParams.width = screenWidth - JsonUtils.dipToPixels(20);
        secondaryButtonsContainer.setLayoutParams(secondaryParams);
    }

    private void openReviewPhoto() {
        // Does nothing when the network check fails, since that helper shows its own alert. With
        // an album id it opens ReviewPhotoActivity with album_id and with order_id set to
        // orderName; otherwise it shows the review-photo dialog.
        if (!NetworkUtils.checkNetworkAvailableAndAlert(hostContext)) {
            return;
        }

        if(albumId != null && !albumId.isEmpty()){
            Intent i = new Intent(this, ReviewPhotoActivity.class);

            i.putExtra("album_id", albumId);
            i.putExtra("order_id", orderName);
            startActivity(i);

        }else{
            showReviewPhotoDialog();
        }
    }

    private void setupSpringBoard() {
        // Finds the five springboard items, titles each from PreferenceStore with a localized
        // default, and wires one click handler to all of them. Each link view decides
        // availability. Available items are kept in a fixed order (pb, pt, fc, ink, fg) for
        // background capping and for the view-tracking payload. All five links are bound whether
        // available or not.
        springBoardContainer = (LinearLayout) findViewById(R.id.container_sb);

        photobookLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_photobook_link_container);
        phototileLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_phototile_link_container);
        freeCardLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_freeprint_card_link_container);
        giftLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_gift_link_container);
        inkLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_freeprint_ink_link_container);

        // One lambda serves all five items; onSpringBoardClick tells them apart by view id.
        View.OnClickListener listener = v -> onSpringBoardClick(v);
        int paddingLeft = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance().getApplicationContext(), 10.0f);

        photobookSpringBoardItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_pb);
        photobookSpringBoardItem.setAppName(PreferenceStore.instance().getString(Price.SPRINGBOARD_PB_TITLE, LocaleUtils.getString(R.string.TXT_GET_FREE_PHOTOBOOK)));
        photobookSpringBoardItem.setOnClickListener(listener);
        photobookSpringBoardItem.setIconPadding(paddingLeft, 0,0,0);

        phototileSpringBoardItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_pt);
        phototileSpringBoardItem.setOnClickListener(listener);
        phototileSpringBoardItem.setAppName(PreferenceStore.instance().getString(Price.SPRINGBOARD_PT_TITLE, LocaleUtils.getString(R.string.TXT_GET_FREE_PHOTOTILE)));
        phototileSpringBoardItem.setIconPadding(paddingLeft, 0,0,0);

        freeCardSpringBoardItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_fc);
        freeCardSpringBoardItem.setOnClickListener(listener);
        freeCardSpringBoardItem.setAppName(PreferenceStore.instance().getString(Price.SPRINGBOARD_FC_TITLE, LocaleUtils.getString(R.string.TXT_GET_FREE_PHOTOCARD)));
        freeCardSpringBoardItem.setIconPadding(paddingLeft, 0,0,0);

        giftSpringBoardItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_gift);
        giftSpringBoardItem.setOnClickListener(listener);
        giftSpringBoardItem.setAppName(PreferenceStore.instance().getString(Price.SPRINGBOARD_GIFT_TITLE, LocaleUtils.getString(R.string.TXT_GET_FREE_GIFT)));
        giftSpringBoardItem.setIconPadding(paddingLeft, 0,0,0);

        inkSpringBoardItem = (SpringBoardItemView) findViewById(R.id.SpringBoardItemView_ink);
        inkSpringBoardItem.setOnClickListener(listener);
        inkSpringBoardItem.setAppName(PreferenceStore.instance().getString(Price.SPRINGBOARD_INK_TITLE, LocaleUtils.getString(R.string.TXT_GET_FREE_INK)));
        inkSpringBoardItem.setIconPadding(paddingLeft, 0,0,0);

        ArrayList<SpringBoardItemView> visibleBoardApps = new ArrayList<>();
        JSONObject jsonData = new JSONObject();
        ArrayList<String> appCodes = new ArrayList<>();
        // Each link view is built on its container with a null second argument and reports
        // isAvailable. The same instances are bound at the end of this method.
        PBLinkView pbLink = new PBLinkView(photobookLinkContainer, null);
        if (pbLink.isAvailable()){
            visibleBoardApps.add(photobookSpringBoardItem);
            appCodes.add("pb");
        }

        PTLinkView ptLink = new PTLinkView(phototileLinkContainer, null);
        if (ptLink.isAvailable()){
            visibleBoardApps.add(phototileSpringBoardItem);
            appCodes.add("pt");
        }

        FcLinkSpringboardView fcLink = new FcLinkSpringboardView(freeCardLinkContainer, null);
        if (fcLink.isAvailable()){
            visibleBoardApps.add(freeCardSpringBoardItem);
            appCodes.add("fc");
        }

        InkLinkSpringboardView inkLink = new InkLinkSpringboardView(inkLinkContainer, null);
        if (inkLink.isAvailable()){
            visibleBoardApps.add(inkSpringBoardItem);
            appCodes.add("ink");
        }

        GiftSpringboardItem giftLink = new GiftSpringboardItem(giftLinkContainer, null);
        if (giftLink.isAvailable()){
            visibleBoardApps.add(giftSpringBoardItem);
            appCodes.add("fg");
        }

        // A payload such as {"app":["pb","ink"]} is sent only when at least one item is available.
        // With none, the whole springboard is hidden and no view event is sent.
        if (appCodes.size() > 0){
            try {
                JSONArray appArray = new JSONArray(appCodes);
                jsonData.put("app", appArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
            JallaTorApi.getsInstance().trackMarketCollectParams("view_my_order_springboard", jsonData.toString(), null, null);
        }else{
            springBoardContainer.setVisibility(View.GONE);
        }

        // Two or more items get a top and a bottom cap; a single item gets only the top cap.
        if (visibleBoardApps.size() > 1) {
            visibleBoardApps.get(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
            visibleBoardApps.get(visibleBoardApps.size() - 1).setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
        } else if (visibleBoardApps.size() == 1) {
            visibleBoardApps.get(0).setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
        }

        SpringBoardLinkBinder.create(pbLink).bind();
        SpringBoardLinkBinder.create(ptLink).bind();
        SpringBoardLinkBinder.create(inkLink).bind();
        SpringBoardLinkBinder.create(fcLink).bind();
        SpringBoardLinkBinder.create(giftLink).bind();
    }

    private void onSpringBoardClick(View v) {
        // Sends a click event with the item's app code, then opens its link in a browser as a new
        // task when the link is non-empty. An unknown id sends nothing and gets an empty link, so
        // nothing opens. A failed launch is only printed.
        String url = getSpringBoardLink(v.getId());
        JSONObject jsonParams = new JSONObject();

        switch (v.getId()) {
            case R.id.SpringBoardItemView_fc:
                // Track Photo Card link
                try {
                    jsonParams.put("app", "fc");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JallaTorApi.getsInstance().trackMarketCollectParams("click_my_order_springboard", jsonParams.toString(), null, null);

                break;

            case R.id.SpringBoardItemView_gift:
                // Track Gift link
                try {
                    jsonParams.put("app", "fg");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JallaTorApi.getsInstance().trackMarketCollectParams("click_my_order_springboard", jsonParams.toString(), null, null);
                break;

            case R.id.SpringBoardItemView_ink:
                // Track free ink link
                try {
                    jsonParams.put("app", "ink");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JallaTorApi.getsInstance().trackMarketCollectParams("click_my_order_springboard", jsonParams.toString(), null, null);
                break;

            case R.id.SpringBoardItemView_pb:
                // Track Photobook link
                try {
                    jsonParams.put("app", "pb");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JallaTorApi.getsInstance().trackMarketCollectParams("click_my_order_springboard", jsonParams.toString(), null, null);
                break;

            case R.id.SpringBoardItemView_pt:
                // Track Phototile link
                try {
                    jsonParams.put("app", "pt");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JallaTorApi.getsInstance().trackMarketCollectParams("click_my_order_springboard", jsonParams.toString(), null, null);

                break;
            default:
                break;
        }

        if (!TextUtils.isEmpty(url)) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(browserIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String getSpringBoardLink(int viewID) {
        // Maps each springboard view id to its link from Price. Any other id yields "", which
        // onSpringBoardClick treats as no link.
        switch (viewID) {
            case R.id.SpringBoardItemView_fc:
                return Price.getFCLinkInMyOrder();

            case R.id.SpringBoardItemView_gift:
                return Price.getGiftLinkInMyOrder();

            case R.id.SpringBoardItemView_ink:
                return Price.getInkLinkInMyOrder();

            case R.id.SpringBoardItemView_pb:
                return Price.getPBLinkInMyOrder();

            case R.id.SpringBoardItemView_pt:
                return Price.getPTLinkInMyOrder();
        }
        return "";
    }

    /**
     * Click handler for primary rows. optionId is the row's string resource id, so the switch
     * compares against label ids.
     */
    public class OrderOptionClickListener implements View.OnClickListener {
        private int optionId = 0;

        public OrderOptionClickListener(final int id) {
            optionId = id;
        }

        @Override
        public void onClick(final View v) {
            Logger.d(TAG, "onClick: " + optionId);

            switch (optionId) {
                // Edit shipping acts only for an order that is not reprinted, can change address
                // and is a designated product. In that case auto_sending opens address choice,
                // printing does so only with a designated vendor, and every other state opens
                // feedback. The early exits above also open feedback for the order.
                case R.string.TXT_EDIT_SHIPPING:
                    if (isReprinted) {
                        OrderNavigator.getInstance().openFeedback(MyOrderDetailActivity.this, orderId);
                        return;

                    } else {
                        if (!order.canChangeAddress) {
                            OrderNavigator.getInstance().openFeedback(MyOrderDetailActivity.this, orderId);
                            return;

                        } else {
                            if (!order.isDesignatedProduct) {
                                OrderNavigator.getInstance().openFeedback(MyOrderDetailActivity.this, orderId);
                                return;

                            } else {
                                switch (order.orderState) {
                                    case auto_sending:
                                        OrderNavigator.getInstance().chooseShippingAddress(MyOrderDetailActivity.this, orderId, shippingAddressId);
                                        break;

                                    case printing:
                                        if (order.isDesignatedVendor) {
                                            OrderNavigator.getInstance().chooseShippingAddress(MyOrderDetailActivity.this, orderId, shippingAddressId);
                                        } else {
                                            OrderNavigator.getInstance().openFeedback(MyOrderDetailActivity.this, orderId);
                                        }
                                        break;

                                    case shipped:
                                    case on_hold:
                                    default:
                                        OrderNavigator.getInstance().openFeedback(MyOrderDetailActivity.this, orderId);
                                        break;
                                }
                            }
                        }
                    }

                    break;

                case R.string.TXT_TRACK_MY_ORDER:
                    // One tracking number opens tracking directly. Several numbers register the
                    // row for a context menu and show it so the user picks a package. No tracking
                    // numbers does nothing.
                    if (shipment.trackingNos.size() == 1) {
                        OrderNavigator.getInstance().openTrackShipment(MyOrderDetailActivity.this, shipment.trackingNos.get(0), orderId);

                    } else if (shipment.trackingNos.size() > 1) {
                        MyOrderDetailActivity.this.registerForContextMenu(v);
                        v.showContextMenu();
                    }
                    break;

                default:
                    break;
            }

            // Reached after track and after the edit-shipping paths that do not return; the three
            // early returns above skip it.
            MyOrderDetailActivity.this.unregisterForContextMenu(v);
        }
    }

    /**
     * Click handler for secondary rows. actionId is the row's index in secondaryButtonLabels, not
     * a resource id.
     */
    public class OrderActionClickListener implements View.OnClickListener {
        private int actionId = 0;

        public OrderActionClickListener(final int index) {
            actionId = index;
        }

        @Override
        public void onClick(final View v) {
            Logger.d(TAG, "onClick: " + actionId);

            switch (actionId) {
                case 0: //Cancel
                    // Cancel decision: reprinted orders get the cannot-cancel dialog.
                    // Non-designated products get cannot-cancel while in auto_sending or printing,
                    // and the contact variant otherwise. Designated products get the cancel
                    // confirmation in auto_sending or on_hold, or in printing with a designated
                    // vendor; they get the contact variant once shipped and open feedback in any
                    // other state.
                    if (isReprinted) {
                        OrderNavigator.getInstance().showCannotCancelDialog(MyOrderDetailActivity.this, orderId);

                    } else {
                        if (!order.isDesignatedProduct) {
                            if (order.orderState == OrderDetails.OrderState.auto_sending || order.orderState == OrderDetails.OrderState.printing) {
                                OrderNavigator.getInstance().showCannotCancelDialog(MyOrderDetailActivity.this, orderId);

                            } else {
                                OrderNavigator.getInstance().showCannotCancelContactDialog(MyOrderDetailActivity.this, orderId);
                            }

                        } else {
                            switch (order.orderState) {
                                case auto_sending:
                                case on_hold:
                                    OrderNavigator.getInstance().confirmCancelOrder(MyOrderDetailActivity.this, orderId);
                                    break;

                                case printing:
                                    if (order.isDesignatedVendor) {
                                        //Pop up can cancel
                                        OrderNavigator.getInstance().confirmCancelOrder(MyOrderDetailActivity.this, orderId);

                                    } else {
                                        OrderNavigator.getInstance().showCannotCancelDialog(MyOrderDetailActivity.this, orderId);
                                    }
                                    break;

                                case shipped:
                                    OrderNavigator.getInstance().showCannotCancelContactDialog(MyOrderDetailActivity.this, orderId);
                                    break;

                                default:
                                    OrderNavigator.getInstance().openFeedback(MyOrderDetailActivity.this, orderId);
                                    break;
                            }
                        }
                    }

                    break;

                case 1: //Reprint
                    // The late row runs the reprint option, which refetches the order before
                    // deciding.
                    performOptionAction(2);
                    break;

                case 2: //Contact us
                    // Opens the feedback question screen preset to high priority, subject Order
                    // Problem and type Other.
                    Intent forwardIntent = new Intent(MyOrderDetailActivity.this, FeedbackQuestionActivity.class);
                    forwardIntent.putExtra("title", LocaleUtils.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
                    forwardIntent.putExtra("priority", "High");
                    forwardIntent.putExtra("subject", "Order Problem");
                    forwardIntent.putExtra("type", "Other");
                    forwardIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(forwardIntent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);

                    break;

                case 3: //Order Summary
                    // The invoice-labelled row opens the order summary with the self-service and
                    // hidden-track flags set.
                    Intent orderSummaryIntent = new Intent(MyOrderDetailActivity.this, OrderSummaryActivity.class);
                    orderSummaryIntent.putExtra("orderId", orderId);
                    orderSummaryIntent.putExtra("bookName", bookName);
                    orderSummaryIntent.putExtra("fromSelfService", true);
                    orderSummaryIntent.putExtra("HIDE_TRACK_BTN", true);
                    startActivity(orderSummaryIntent);
                    break;

                case 4: //Preview
                    // Only product type 5 acts on preview; other types ignore the tap.
                    if (productTypeId == 5) {
                        performOptionAction(0);
                    }
                    break;

                case 5: //Send to Friend
                    // Send to friends runs option 3, the reorder path. If reorder photos later
                    // load, pendingAction 3 makes goToShippingAddress open the address list.
                    performOptionAction(3);
                    break;

                case 6: //Reorder Prints

                    // Reorder prints runs option 1. If reorder photos later load, pendingAction 1
                    // makes goToShippingAddress open the cart with the order's address.
                    performOptionAction(1);
                    break;

                case 7: //Save invoice image to album
                    // Without write storage permission, this click only requests write and read
                    // storage with request code 1 and downloads nothing. With permission, the jpg
                    // invoice is fetched and saved to the gallery.
                    if (!PermissionHelper.getInstance().hasPermission(MyOrderDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionHelper.getInstance().requestPermissions(MyOrderDetailActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1, true);
                    } else {
                        downloadInvoiceJpg();
                    }
                    break;

                case 8: //Email invoice pdf
                    // Same permission gate as the jpg case, with request code 2. With permission,
                    // the pdf invoice is fetched and shared by email.
                    if (!PermissionHelper.getInstance().hasPermission(MyOrderDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionHelper.getInstance().requestPermissions(MyOrderDetailActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2, true);
                    } else {
                        downloadInvoicePdf();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
