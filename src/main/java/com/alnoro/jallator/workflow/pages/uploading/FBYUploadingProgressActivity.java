/*
 * Shows the upload progress of cart items and, once uploads are done, moves the user on to the
 * cart, an upsell page or sign-in. onCreate picks the mode: a "jumpParam" extra selects UPSELL,
 * which limits the list to one product's items; otherwise NORMAL shows the whole cart plus My
 * Deals items. onResume registers a storage receiver and starts a 300 ms poll timer, and onPause
 * and onStop cancel that timer. Each tick either navigates away when work is complete or rebuilds
 * the display list on the main thread. The adapter draws pending items, then one separator row,
 * then completed items, with Retry or Delete buttons on failed rows.
 */
package com.alnoro.jallator.workflow.pages.uploading;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.UpsellRouter;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.UploadScheduler;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.HomeFragment;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.FPUpsellActivity;
import com.alnoro.jallator.workflow.pages.upsell.FPUpsellTemplateActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.mydeals.MyDealsUpsellManager;
import com.zalrolix.imageloader.FailReason;
import com.zalrolix.imageloader.ImageLoadListener;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FBYUploadingProgressActivity extends  FBYActivity
{
    /**
     * Created only when the list view is found; the poll timer and the delete handler call
     * notifyDataSetChanged on it after rebuilding cartItems.
     */
    private UploadListAdapter adapter;
    /**
     * A new Timer is made on each resume and is cancelled and nulled in onPause and onStop; the
     * timer's own task also cancels it once completion is detected.
     */
    private Timer pollTimer;
    /**
     * Display list built by buildItemList and replaced as a whole on each rebuild: pending items,
     * one empty placeholder item, then completed items.
     */
    List<Cart.CartItem> cartItems ;
    private ListView uploadListView;
    private LayoutInflater inflater;
    /**
     * May be null if the layout lacks the view or setup failed, so every use checks for null
     * first.
     */
    private TextView sdStatusText;
	private BroadcastReceiver mountReceiver;
	private IntentFilter mountIntentFilter;
    /**
     * Built on the thread that creates the activity (the main thread), so runnables posted from
     * the Timer's background thread run on the UI thread.
     */
    private Handler        uiHandler = new Handler();
    /**
     * Static, so all instances of this activity share one mode, and each onCreate overwrites it.
     */
    private static LaunchMode launchMode = LaunchMode.NORMAL;
    /**
     * Set only in UPSELL mode; it filters the list and decides when uploads count as complete.
     */
    private ProductType upsellProduct = null;
    /**
     * Never null after onCreate, because it is either the jumpParam bundle or an empty bundle, so
     * the getSerializable calls on it yield null for absent keys.
     */
    private Bundle launchParams;

    /**
     * NORMAL covers the whole cart plus My Deals items; UPSELL covers only the items of
     * upsellProduct.
     */
    public enum  LaunchMode {
        NORMAL,
        UPSELL
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The presence of a "jumpParam" bundle alone selects UPSELL; if it lacks
        // "INTENT_PARAM_PRODUCT", upsellProduct stays null.
        launchParams = this.getIntent().getBundleExtra("jumpParam");
        if (launchParams != null) {
            launchMode = LaunchMode.UPSELL;
            upsellProduct = (ProductType) launchParams.getSerializable("INTENT_PARAM_PRODUCT");
        } else {
            launchMode = LaunchMode.NORMAL;
            launchParams = new Bundle();
        }

        // Setup failures are reported and the activity keeps running, possibly with adapter,
        // uploadListView or sdStatusText left null.
        try
        {
            setContentView(R.layout.fp_upload_progress_activity);
            NavigationUtils.CommonSetActionbarIcon(this);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.activity_uploading);

            // Setup UI
            inflater = LayoutInflater.from(this);
            sdStatusText = (TextView) findViewById(R.id.text_sd_unmounted);

            // buildItemList runs before the adapter is set, so the first getCount already sees the
            // filled list.
            uploadListView = (ListView) findViewById(R.id.listView_upload);
            if (uploadListView != null) {
                buildItemList();
                adapter = new UploadListAdapter(this);
                uploadListView.setAdapter(adapter);
            }
        }
        catch (Exception ex)
        {
        	ErrorReporter.sendExceptionToGA(ex);
        }
		
		// Add SD card listener
		mountReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
                // The intent's action is ignored and the storage state is read again, so mounted,
                // unmounted and unmountable broadcasts all lead to the same check that onResume
                // makes.
                try {
                    if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
                        if (sdStatusText != null) {
                            sdStatusText.setText(R.string.str_waiting_uploading);
                            sdStatusText.setTextColor(Color.BLACK);
                        }
                    } else {
                        if (sdStatusText != null) {
                            sdStatusText.setText(R.string.str_sd_card_unmounted);
                            sdStatusText.setTextColor(Color.RED);
                        }
                    }
                } catch (Exception ignored) {
                }
			}
		};
		// Registered in onResume and unregistered in onPause, so the label only follows storage
		// changes while the screen is in the foreground.
		mountIntentFilter = new IntentFilter();
		mountIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mountIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mountIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		// Media broadcasts carry a file: data URI, and a filter with no data scheme would not
		// match them.
		mountIntentFilter.addDataScheme("file");
		
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    /**
     * The upsell listener is notified before the default back handling finishes the activity; the
     * action bar home button also goes through here.
     */
    @Override
    public void onBackPressed() {
        UpsellManager.getInstance().notifyUpsellListener();
        super.onBackPressed();
    }

    /**
     * Called on every onResume. It uses a non-daemon Timer (false) whose task first runs after 300
     * ms and then every 300 ms, about three checks per second, and then starts UploadScheduler's
     * own timer.
     */
    private void startRefreshTimer()
    {
        pollTimer = new Timer(false);
        TimerTask refreshTimerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                try {
                    // UPSELL mode is complete when isCompletedFor(upsellProduct) holds, and NORMAL
                    // when isUpsellReady holds. Either way the timer stops itself, navigation is
                    // posted to the main thread, and the return skips the list refresh for this
                    // tick.
                    if (launchMode == LaunchMode.UPSELL) {
                        if (Cart.getInstance().isCompletedFor(upsellProduct)) {
                            try {
                                // Cancelling from inside a task lets the current run finish but
                                // schedules no further runs.
                                pollTimer.cancel();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            try {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // openUpsellOrSignin finishes this activity itself.
                                            openUpsellOrSignin();
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                            return;
                        }
                    } else if (Cart.getInstance().isUpsellReady()) {
                        try {
                            pollTimer.cancel();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        try {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The launch source name picks the route: "deeplink" and
                                        // "drawer" go through the upsell path, and any other name
                                        // goes through the cart path.
                                        String strFrom = UpsellManager.getInstance().getLaunchSource().getName();
                                        switch (strFrom) {
                                            case "deeplink":
                                            case "drawer":
                                                openUpsellOrSignin();
                                                break;
                                            default:
                                                openCartOrSignin(FBYUploadingProgressActivity.this);
                                                // The activity finishes, so going back from the next
                                                // page does not return to this progress screen.
                                                finish();
                                        }
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        return;
                    }

                    // While work is unfinished, each tick rebuilds the list on the main thread, so
                    // cartItems never changes while the adapter is reading it there.
                    try {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    buildItemList();
                                    adapter.notifyDataSetChanged();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                } catch (Exception ex) {
                	ErrorReporter.sendExceptionToGA(ex);
                }
            }
        };
        // A delay and period of 300 ms give about three refreshes per second until the timer is
        // cancelled.
        pollTimer.schedule(refreshTimerTask, 300, 300);
        UploadScheduler.sharedInstance().startTimer();
    }

    /** The cart when signed in, else sign-in first, forwarded to the cart (the size page goes this way too). */
    public static void openCartOrSignin(Activity activity) {
        try {
            // Signed-in users open the cart directly, sliding in from the right. Others open
            // sign-in with ForwardPage naming the cart, sliding in from the left.
            if (AccountManager.hasLogin()) {
                Intent intent = new Intent();
                intent.setClass(activity, ShoppingCartActivity.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else {
                Bundle b = new Bundle();
                b.putInt("SelectPage", 1);
                // Sign In
                Intent intent = new Intent(activity, SigninActivity.class);
                // The package prefix is dropped, e.g.
                // "com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity"
                // becomes "workflow.pages.shoppingcart.ShoppingCartActivity".
                intent.putExtra("ForwardPage", ShoppingCartActivity.class.getName().replace("com.alnoro.jallator.", ""));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            }
        } catch (Exception ex) {
            // Failures are reported and swallowed, so a caller's following finish() still runs.
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    /**
     * If signed in, opens the activity chosen by UpsellRouter with four extras copied from
     * launchParams; otherwise opens sign-in forwarded to the upsell cart page. Either branch then
     * finishes this screen, unless an exception is thrown first.
     */
    private void openUpsellOrSignin() {
        try {
            if (AccountManager.hasLogin()) {
                // The extras are copied from launchParams, which holds the jumpParam bundle, or is
                // empty when the activity was started without one.
                Intent intent = new Intent(this, UpsellRouter.getTargetUpsellActivity());
                intent.putExtra("INTENT_PARAM_PRODUCT", launchParams.getSerializable("INTENT_PARAM_PRODUCT"));
                intent.putExtra("INTENT_PARAM_ORDER_ID", launchParams.getSerializable("INTENT_PARAM_ORDER_ID"));
                intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", launchParams.getSerializable("INTENT_PARAM_CHECKOUT_WAY"));
                intent.putExtra("PayMethod", launchParams.getSerializable("PayMethod"));
                startActivity(intent);
            } else {
                Bundle b = new Bundle();
                b.putInt("SelectPage", 1);
                // Sign In
                Intent intent = new Intent(this, SigninActivity.class);
                // The package prefix is trimmed the same way as in openCartOrSignin.
                intent.putExtra("ForwardPage", UpsellShoppingCartActivity.class.getName().replace("com.alnoro.jallator.", ""));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
            }
            // Finishing after starting the next page means going back from that page skips this
            // progress screen.
            finish();
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    /**
     * CLEAR_TOP drops any activities above an existing instance of the target.
     */
    private void openUpsellPage() {
        // The target comes from the current upsell's product type in UpsellManager, not from
        // upsellProduct. The six extras are copied from launchParams, and any missing key is
        // passed as null.
        Intent intent = new Intent(this, upsellPageFor(UpsellManager.getInstance().getCurrentUpsell().getProductType()));
        intent.putExtra("orderInfo", launchParams.getSerializable("orderInfo"));
        intent.putExtra("OrderSummary", launchParams.getSerializable("OrderSummary"));
        intent.putExtra("ShippingMethod", launchParams.getSerializable("ShippingMethod"));
        intent.putExtra("INTENT_PARAM_FROM_MYDEALS", launchParams.getSerializable("INTENT_PARAM_FROM_MYDEALS"));
        intent.putExtra("PayMethod", launchParams.getSerializable("PayMethod"));
        intent.putExtra("INTENT_PARAM_PRODUCT", launchParams.getSerializable("INTENT_PARAM_PRODUCT"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The upsell page of a product: pillow, mug, journal, mask and blanket use the template upsell
     * page, and every other product uses FPUpsellActivity.
     */
    public static Class<?> upsellPageFor(ProductType productType) {
        // For example, MUG maps to FPUpsellTemplateActivity, while any product not listed falls to
        // the default and maps to FPUpsellActivity.
        switch (productType) {
            case PILLOW:
                return FPUpsellTemplateActivity.class;
            case MUG:
            case JOURNAL:
            case MASK:
            case BLANKET:
                return FPUpsellTemplateActivity.class;
            default:
                return FPUpsellActivity.class;
        }
    }

    /**
     * Items are split by validateSync and keep their source order within each group. For example,
     * source [A done, B pending, C done] becomes [B, placeholder, A, C].
     */
    private void buildItemList() {
        List<Cart.CartItem> completed = new ArrayList<>();
        List<Cart.CartItem> pending = new ArrayList<>();
        List<Cart.CartItem> source = new ArrayList<>();
        if (launchMode == LaunchMode.UPSELL) {
            // UPSELL uses the list returned for upsellProduct, while NORMAL merges cart items and
            // My Deals items into a new list.
            source = Cart.getInstance().getItemsFor(upsellProduct);
        } else {
            source.addAll(Cart.getInstance().getItems());
            source.addAll(MyDealsUpsellManager.getInstance().getCartItemsFromJson());
        }
        for (Cart.CartItem item : source) {
            Cart.ItemSyncInfo info = item.getSyncInfo();
            if (info.validateSync(item)) {
                completed.add(item);
            } else {
                pending.add(item);
            }
        }
        // Build the display list
        List<Cart.CartItem> list = new ArrayList<>();
        list.addAll(pending);
        // The placeholder is added even when both groups are empty, so the list always has at
        // least one row; getView treats a row with an empty URI as this separator.
        list.add(new Cart.CartItem());	// Add a place holder to separate non-completed and completed group
        list.addAll(completed);
        // Assigned only once fully built, so readers never see a half-filled list.
        cartItems = list;
    }

    @Override
    protected void onResume() {
        TrackerHelper.sendTaplyticsView(this, "UploadingProgress");
        // The "removed" default means a failed state lookup falls through to the unmounted
        // message.
        String strStatus = "removed";
        try
        {
            strStatus = Environment.getExternalStorageState();
        }
        catch (Exception exSd) { }
        if (strStatus != null && strStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            if (sdStatusText != null) {
				sdStatusText.setText(R.string.str_waiting_uploading);
				sdStatusText.setTextColor(Color.BLACK);
            }
        } else {
            if (sdStatusText != null) {
				sdStatusText.setText(R.string.str_sd_card_unmounted);
				sdStatusText.setTextColor(Color.RED);
            }
        }

		// Registered before the timer starts; this pairs with unregisterReceiver in onPause.
		registerReceiver(mountReceiver, mountIntentFilter);

        startRefreshTimer();
        // super.onResume runs last, after the label, the receiver and the timer are set up.
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        try
        {
            // After onPause has run, the timer is already null, so this check skips the second
            // cancel.
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        }
        catch (Exception e) { }
    }

    @Override
    protected void onPause()
    {
        super.onPause();


        try
        {
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        }
        catch (Exception e) { }

		// Must stay paired with the registration in onResume, which runs before each onPause.
		unregisterReceiver(mountReceiver);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // True is returned for every item, so items other than home are consumed without any
        // action.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return true;
    }

    /**
     * Rows map one to one onto cartItems, with the position as the id; areAllItemsEnabled
     * returning false makes ListView ask isEnabled for each row.
     */
    class UploadListAdapter extends BaseAdapter
    {
		/**
		 * Nothing is stored here; rows use the activity's inflater and cartItems.
		 */
		public UploadListAdapter(Context context)
        {
		}

		/**
		 * Only rows with a non-empty item URI are enabled, so the separator row is never
		 * selectable. If the lookup throws, the row is treated as enabled.
		 */
		@Override
		public boolean isEnabled(int position) {
            try {
                Cart.CartItem item = (Cart.CartItem) getItem(position);
                String thumbUrl = item.getUri();
                if (thumbUrl != null && thumbUrl.length() > 0) {
                    return true;
                }
            } catch (Exception ex) {
                return true;
            }
            return false;
		}
		
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try {
                // One row layout serves both the separator and item rows, so each branch sets the
                // visibility of the views it uses.
                final Cart.CartItem item = (Cart.CartItem) getItem(position);
                final Cart.ItemSyncInfo info = item.getSyncInfo();
                // Uses the preview (thumbnail) URI when it is present and non-empty, and otherwise the full
                // item URI.
                String thumbUrl = (item.getPreview() != null && !item.getPreview().isEmpty()) ? item.getPreview() : item.getUri();
                final String uri = item.getUri();
                final String remoteUrl = item.getUri();
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.fp_upload_progress_list_item_uploading, parent, false);
                }

                // Placeholder row: shows the splitter only if some item has completed
                if (remoteUrl.length() < 1) {
                    convertView.findViewById(R.id.main_layout).setVisibility(View.GONE);
                    convertView.findViewById(R.id.btn_retry_delete).setVisibility(View.GONE);
                    boolean hasItem = false;
                    for (int i = 0; i < cartItems.size(); i++) {
                        if (cartItems.get(i) != null && cartItems.get(i).getSyncInfo() != null) {
                            if (cartItems.get(i).getSyncInfo().validateSync(cartItems.get(i))) {
                                hasItem = true;
                                break;
                            }
                        }
                    }
                    if (hasItem) {
                        convertView.findViewById(R.id.segment_spliter).setVisibility(View.VISIBLE);
                    }
                    return convertView;
                }
                // Item rows reset the splitter and button to hidden, because convertView may be a
                // recycled separator or failed row.
                convertView.findViewById(R.id.segment_spliter).setVisibility(View.GONE);
                View mainLayout = convertView.findViewById(R.id.main_layout);
                mainLayout.setVisibility(View.VISIBLE);
                final AppCompatButton btn = (AppCompatButton) convertView.findViewById(R.id.btn_retry_delete);
                btn.setVisibility(View.GONE);

                TextView labelTextView = (TextView) mainLayout.findViewById(R.id.upload_list_item_completed);
                // A completed item shows the completed label. Progress below 0.01 shows the
                // waiting label. Otherwise the bar shows progress times 100, truncated, so 0.456
                // gives 45.
                if (info.validateSync(item)) {
                    mainLayout.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
                    labelTextView.setText(R.string.str_upload_completed);
                    labelTextView.setVisibility(View.VISIBLE);
                } else {
                    float progress = info.uploadProgress;
                    if (progress < .01f) {
                        mainLayout.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);
                        labelTextView.setText(R.string.str_waiting_to_upload);
                        labelTextView.setVisibility(View.VISIBLE);
                    } else {
                        mainLayout.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.VISIBLE);
                        labelTextView.setVisibility(View.GONE);

                        ProgressBar progressBar = (ProgressBar) mainLayout.findViewById(R.id.upload_list_item_progressbar);
                        int prog = (int) (progress * 100);
                        progressBar.setProgress(prog);
                    }
                    // Check error and update the button
                    btn.setTag(item);
                    // State 2 with inProgress means a retry is running, so the button stays
                    // hidden. Any state above 1 otherwise shows the failed label: state 2 gets
                    // Retry with the default tint, and higher states get Delete with the red tint.
                    // States 1 and below show no button.
                    if (info.state == 2 && info.inProgress) {
                        // NOT show as the upload is retrying
                        btn.setVisibility(View.GONE);
                    } else {
                        if (info.state > 1) {
                            btn.setVisibility(View.VISIBLE);
                            if (info.state == 2) {
                                mainLayout.findViewById(R.id.upload_list_item_progressbar).setVisibility(View.GONE);

                                labelTextView.setText(R.string.TXT_UPLOADING_STATUS_FAILED);
                                labelTextView.setVisibility(View.VISIBLE);
                                ViewCompat.setBackgroundTintList(btn, ContextCompat.getColorStateList(FBYUploadingProgressActivity.this, R.color.btn_default_holo_light_color ));
                                btn.setText(R.string.strRetry);
                            } else {
                                labelTextView.setText(R.string.TXT_UPLOADING_STATUS_FAILED);
                                labelTextView.setVisibility(View.VISIBLE);
                                ViewCompat.setBackgroundTintList(btn, ContextCompat.getColorStateList(FBYUploadingProgressActivity.this, R.color.btn_default_holo_red_light_color ));
                                btn.setText(R.string.strDelete);
                            }
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The button hides at once so it cannot be tapped twice before
                                    // the next refresh.
                                    view.setVisibility(View.GONE);
                                    Cart.CartItem tappedItem = (Cart.CartItem) view.getTag();
                                    Cart.ItemSyncInfo info = tappedItem.getSyncInfo();
                                    // Setting inProgress makes the next render hide the button,
                                    // through the state 2 and inProgress rule.
                                    if (info.state == 2) {
                                        // Retry
                                        info.inProgress = true;  // Ask the uploader to retry
                                    } else {
                                        // Remove it from cart
                                        Cart.getInstance().removeItem(tappedItem);
                                        // After the list is rebuilt: in NORMAL mode an empty cart
                                        // sends the user to photo selection and finishes this
                                        // screen; in UPSELL mode, no items left for the current
                                        // upsell product returns to the upsell page. Errors here
                                        // are dropped silently.
                                        try {
                                            buildItemList();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                            if (Cart.getInstance().getItems().size() <= 0 && launchMode == LaunchMode.NORMAL) {
                                                // After delete the last item, get exit to home page
                                                HomeFragment.startSelectPhoto_FP_FromHistory(FBYUploadingProgressActivity.this);
                                                FBYUploadingProgressActivity.this.finish();
                                            }
                                            if (Cart.getInstance().getItemsFor(UpsellManager.getInstance().getCurrentUpsell().getProductType()).size() <= 0 && launchMode == LaunchMode.UPSELL) {
                                                // After delete the last item, go back to the upsell page
                                                openUpsellPage();
                                            }
                                        } catch (Throwable th) {
                                        }
                                    }
                                }
                            });
                        } else {
                            btn.setVisibility(View.GONE);
                        }
                    }
                }

                // The thumbnail stays hidden and the loading spinner shows until loading completes
                // or fails, and either outcome reveals the image view.
                ImageView thumbLayout = (ImageView) mainLayout.findViewById(R.id.upload_list_item_thumbnail);
                if (thumbLayout != null) {
                    thumbLayout.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumbLayout.setVisibility(View.GONE);
                    final ProgressBar loadingBar = (ProgressBar) convertView.findViewById(R.id.loading);

                    ImageLoader.getInstance().displayImage(
                            thumbUrl, thumbLayout, PurpleRainApp.getThumbnailDisplayOptions(),
                            new ImageLoadListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    // The bitmap is cleared at start so a recycled row does not
                                    // show the previous item's picture while loading.
                                    loadingBar.setVisibility(View.VISIBLE);
                                    ((ImageView) view).setImageBitmap(null);
                                }
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    loadingBar.setVisibility(View.GONE);
                                    view.setVisibility(View.VISIBLE);
                                }
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    loadingBar.setVisibility(View.GONE);
                                    view.setVisibility(View.VISIBLE);
                                    Cart.CartItem foundItem = Cart.getInstance().findItemByUri(uri);
                                    if (foundItem != null) {
                                        foundItem.getSyncInfo();
                                    }
                                }
                            });
                }

                return convertView;
            } catch (Exception e) {
                // After the error is reported the method returns null.
                ErrorReporter.sendExceptionToGA(e);
            }
            return null;
        }
		
        @Override
        public int getCount()
        {
            // Returns 0 before the first build, when cartItems is still null.
            return (cartItems != null ? cartItems.size() : 0);
        }

        @Override
        public Object getItem(int position)
        {
            // There is no bounds check here; isEnabled treats an exception from this lookup as an
            // enabled row.
            return cartItems.get(position);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
    }
}
