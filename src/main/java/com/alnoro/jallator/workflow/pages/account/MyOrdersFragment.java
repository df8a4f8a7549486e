/*
 * Shows the signed-in account's order history as an expandable list: each order is a group and its
 * items are the children, with a sticky header that shows the order at the top. onCreateView
 * builds the list and starts a paged load through JallaTorApi; each response is merged into
 * orderList, which the adapter reads directly, and refreshOrderList then redraws. The fromWhere
 * and selectOrderState arguments change three things: which phases are requested, which orders
 * stay in the list, and where a tap on an item leads. A tap can lead to the detail screen, a
 * browser, or one of the cancel, address or reprint paths run by OrderNavigator.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.OrderNavigator;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.StickyListViewHeader;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrdersFragment extends FBYBaseFragment implements StickyListViewHeader.OnHeaderUpdateListener {
    public static final String TAG = "MyOrdersFragment";
    /**
     * Holds the open loading dialog. It is set to null once the dialog is dismissed, so
     * dismissProgressDialog only acts when a dialog is actually showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the raw "orders" array from the most recent successful response only; earlier pages
     * live on only in orderList.
     */
    private JSONArray orders;
    private StickyListViewHeader purchasedList;
    private TextView orderIdView;
    private TextView orderDateView;
    private OrderClickListener childClickListener;
    private OrdersAdapter adapter;
    private View footerView;
    /**
     * This is the same list instance the OrdersAdapter reads, so it is changed in place with add,
     * clear and addAll rather than being replaced.
     */
    private ArrayList<OrderDetails> orderList = new ArrayList<>();
    private LiveText bannerView;
    private String fromWhere, selectOrderState;
    /**
     * Paging cursor: the id of the last order in orderList after each merge, sent by the "load
     * more" button so the server continues from there.
     */
    private String lastOrderId;

    /**
     * The notification text is stored only when it is non-null, because showNotificationDialog
     * uses the key's presence to decide whether to show a dialog. The other two keys are always
     * stored, even with null values.
     */
    public static MyOrdersFragment newInstance(String notificationString, String fromWhere, String selectOrderState) {
        MyOrdersFragment fragment = new MyOrdersFragment();

        Bundle args = new Bundle();
        if (notificationString != null) {
            args.putString("notification_info", notificationString);
        }
        args.putString("from_where", fromWhere);
        args.putString("select_order_state", selectOrderState);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Does nothing unless the arguments carry a notification. When they do, it shows the text in a
     * dialog with a single OK button and then records in PreferenceStore that such a dialog has
     * been shown.
     */
    private void showNotificationDialog(Bundle args) {
        if (args == null || !args.containsKey("notification_info")) {
            return;
        }

        String message = args.getString("notification_info");
        Logger.i("GCMIntentService", "processNotification: " + message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.DLG_TITLE_REMOTE_NOTIFICATION)
                .setMessage(message)
                .setPositiveButton(R.string.TXT_OK, null);
        builder.show();

        // Set flag
        PreferenceStore.instance().putBoolean("hasShownNotificationDialog", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Both values stay null when the fragment was created without arguments. A null fromWhere
        // later acts like "from_my_orders" when an item is tapped.
        fromWhere = args != null && args.containsKey("from_where") ? args.getString("from_where") : null;
        selectOrderState = args != null && args.containsKey("select_order_state") ? args.getString("select_order_state") : null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_myorders_list, container, false);

        // The sticky header's two text views are kept in fields so that updateHeader can rewrite
        // them while the list scrolls.
        View headerView = rootView.findViewById(R.id.stickyHeaderView);
        orderIdView = headerView.findViewById(R.id.order_id);
        orderDateView = headerView.findViewById(R.id.order_date);

        purchasedList = rootView.findViewById(R.id.purchased_list);
        // The listener is set before the header view, so the list can call back into updateHeader
        // as soon as it starts tracking scroll.
        purchasedList.headerUpdateListener = this;
        purchasedList.setStickyHeaderView(headerView);
        // The footer holds the "load more" button. It is added before setAdapter, which ListView
        // required on older platform versions, and is removed once the server reports that no
        // orders are left.
        footerView = inflater.inflate(R.layout.fragment_myorders_list_foot_view, purchasedList, false);
        purchasedList.addFooterView(footerView);

        // Button for loading more orders
        Button loadMoreButton = rootView.findViewById(R.id.btn_learn_more_orders);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);

                // Continues from the last order already shown, instead of the empty cursor used
                // for the first page.
                loadOrders(lastOrderId);
            }
        });

        // The adapter receives the list view as well as the data, so that its notifyDataSetChanged
        // can expand every group after each refresh.
        adapter = new OrdersAdapter(getContext(), orderList, purchasedList);
        purchasedList.setAdapter(adapter);

        // The listener copies fromWhere and selectOrderState, so it must be created after onCreate
        // has read them from the arguments.
        childClickListener = new OrderClickListener(getContext(), getActivity(), this, fromWhere, selectOrderState);

        // Button for creating photobook
        Button createBookButton = rootView.findViewById(R.id.button_create_book);
        createBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeBaseFragment.startSelectPhoto(getActivity());
            }
        });

        purchasedList.setEmptyView(rootView.findViewById(R.id.layout_empty));
        purchasedList.setOnChildClickListener(childClickListener);

        bannerView = rootView.findViewById(R.id.myOrderTitleBanner);

        // The home menu item is offered only when the screen is opened from "my orders";
        // onCreateOptionsMenu checks the same value.
        if (!TextUtils.isEmpty(fromWhere) && "from_my_orders".equals(fromWhere)) {
            setHasOptionsMenu(true);
        }

        // Loading Data From Server
        showProgressDialog(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);
        // An empty cursor asks for the first page. The progress dialog shown just above is closed
        // by refreshOrderList, or by the error paths in loadOrders.
        loadOrders("");

        // Show notification dialog
        showNotificationDialog(getArguments());

        return rootView;
    }

    @Override
    protected void release() {
        adapter = null;
        childClickListener = null;
        orderList.clear();
    }

    private void loadOrders(String lastOrderId) {
        // Sets which order phases the server should return. All four are requested by default, but
        // "Dormant" is left out when coming from contact us or when the state is "reprint". For
        // example, from_contact_us with "cancel" requests only Not Late, Late and Very Late.
        ArrayList<String> phaseList = new ArrayList<>();
        phaseList.add("Not Late");
        phaseList.add("Late");
        phaseList.add("Very Late");
        if (!"from_contact_us".equals(fromWhere) && !"reprint".equals(selectOrderState)) {
            phaseList.add("Dormant");
        }

        JallaTorApi.getsInstance().getOrderHistory(AccountManager.getEmail(), lastOrderId, phaseList, new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // The list is recreated only if it is null. Normally it already exists and new
                    // pages are appended to it.
                    if (orderList == null) {
                        orderList = new ArrayList<>();
                    }
                    orders = json.optJSONArray("orders");
                    for (int i = 0; i < orders.length(); i++) {
                        OrderDetails order = (OrderDetails) OrderDetails.convertObject((JSONObject)orders.get(i), "order");
                        // The response timestamp "ts" is multiplied by 1000 and stamped on every
                        // order in the page, so 1700 becomes 1700000. A missing "ts" gives 0.
                        order.lastUpdated = json.optLong("ts") * 1000;
                        boolean exit = false;
                        // Removes duplicates by order id, ignoring case. An order whose id is
                        // already in the list, for example "AB12" against "ab12", is skipped, so
                        // pages that overlap do not show the same order twice.
                        for (OrderDetails one : orderList) {
                            if (one.orderId.compareToIgnoreCase(order.orderId) == 0) {
                                exit = true;
                                break;
                            }
                        }
                        if (!exit) {
                            orderList.add(order);
                        }
                    }

                    // The cursor is updated only when the list is non-empty. On an empty result it
                    // keeps its previous value.
                    if (orderList.size() - 1 >= 0) {
                        MyOrdersFragment.this.lastOrderId = orderList.get(orderList.size() - 1).orderId;
                    }

                    // optInt returns 0 when the key is missing, so a response without "totalLeft"
                    // also removes the "load more" footer.
                    int totalLeft = json.optInt("totalLeft");
                    if (totalLeft <= 0)   {
                        // No more data to be fetched

                        if (footerView != null) {
                            purchasedList.removeFooterView(footerView);
                        }
                    }

                    refreshOrderList();
                }
                catch (Exception e) {
                    e.printStackTrace();

                    dismissProgressDialog();
                }
            }

            @Override
            public void onError(JSONObject errorResponse) {
                dismissProgressDialog();

                Activity activity = getActivity();
                // Falls back to the application context when the fragment is no longer attached,
                // so the error toast can still be shown.
                ToastMaker.makeText(activity == null ? PurpleRainApp.getLastInstance() : activity, errorResponse.optString(NetworkRequests.MESSAGE_KEY), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Applies the contact-us filter, redraws the list, closes the progress dialog and points the
     * sticky header at the first order. The filter only narrows orderList in place, so a
     * filtered-out order stays gone for later pages as well.
     */
    private void refreshOrderList() {
        ArrayList<OrderDetails> sortedList = new ArrayList<>();

        // Only the contact-us flow filters. Each of its three states keeps orders that have at
        // least one shipment and pass an OrderNavigator check. Any other non-null state leaves
        // sortedList empty, so the list ends up cleared.
        if ("from_contact_us".equals(fromWhere)) {
            switch (selectOrderState) {
                case "reprint":
                    for (OrderDetails one : orderList) {
                        if (one.shipments.size() > 0 &&
                            !OrderNavigator.getInstance().hasDormantShipment(one)) {
                            sortedList.add(one);
                        }
                    }
                    break;
                case "cancel":
                    for (OrderDetails one : orderList) {
                        if (one.shipments.size() > 0 &&
                            OrderNavigator.getInstance().isActionRequired(one, null, null)) {
                            sortedList.add(one);
                        }
                    }
                    break;
                case "shippingaddress":
                    for (OrderDetails one : orderList) {
                        if (one.shipments.size() > 0 && OrderNavigator.getInstance().isOrderInProduction(one)) {
                            sortedList.add(one);
                        }
                    }
                    break;
            }
            orderList.clear();
            orderList.addAll(sortedList);
        }

        // The adapter's override also expands every group after the base notification, so items
        // are always visible under their order.
        adapter.notifyDataSetChanged();

        purchasedList.setListsData(adapter);

        dismissProgressDialog();
        // Resets the sticky header to the first group once the data has changed.
        updateHeader(0);
    }

    private void showProgressDialog(int titleResId, int messageResId) {
        // Does nothing when the fragment is detached. A resource id of -1 means no title or no
        // message.
        if (getContext() == null) return;
        String title, message;
        title = titleResId == -1 ? null : LocaleUtils.getString(titleResId);
        message = messageResId == -1 ? null : LocaleUtils.getString(messageResId);

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setCanceledOnTouchOutside(false);
        }

        progressDialog = ProgressDialog.show(getContext(), title, message);

        // Hides the empty view while loading, so the "no orders" layout does not flash before the
        // data arrives.
        purchasedList.getEmptyView().setVisibility(View.GONE);
    }

    private void dismissProgressDialog() {
        // Skips dismissal while the activity is finishing. In that case progressDialog stays set
        // and the empty view keeps its loading-state visibility.
        if (getActivity() != null && getActivity().isFinishing()) return;
        if (progressDialog != null) {
            try
            {
                // dismiss is wrapped in try/catch so that a window that has already gone away does
                // not crash the callback.
                progressDialog.dismiss();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            progressDialog = null;

            // The empty view is shown again only when no orders are left after loading, for
            // example after a contact-us filter removes every order.
            purchasedList.getEmptyView().setVisibility(orderList.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Copies the order at firstVisibleItem into the sticky header. The index is used directly as a
     * group index into orderList; an empty list has no order there. The text is set only when the
     * id or the date differs.
     */
    @Override
    public void updateHeader(final int firstVisibleItem) {
        OrderDetails order = firstVisibleItem < orderList.size() ? orderList.get(firstVisibleItem) : null;
        if (order == null) return;
        if (orderIdView.getText().equals(order.orderId)
            && orderDateView.getText().equals(order.dateOrdered)) {
            return;
        }

        orderIdView.setText(order.orderId);
        orderDateView.setText(order.dateOrdered);
    }

    static class GroupViewHolder {
        TextView orderIdView;
        TextView orderDateView;
    }

    static class ChildViewHolder {
        ProgressBar loadingBar;
        TextView geneInfoView;
        TextView shippingDateView;
        TextView arriveDateView;
        View divider;
    }

    /**
     * Exposes orderList as groups and each order's items as children. Ids are plain positions and
     * are declared stable, and groups and children both use the view holder pattern to reuse
     * inflated rows.
     */
    private static class OrdersAdapter extends BaseExpandableListAdapter {
        private Context context;
        private ArrayList<OrderDetails> orders;
        private ExpandableListView listView;

        public OrdersAdapter(Context context, ArrayList<OrderDetails> orders, ExpandableListView listView) {
            this.context = context;
            this.orders = orders;
            this.listView = listView;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildItem(groupPosition, childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupItem(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getGroupCount() {
            return orders.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns the item count of the order at this position; an order whose item list is
            // empty has a header and no rows.
            return orders.get(groupPosition).items.size();
        }

        public OrderDetails getGroupItem(int groupPosition) {
            return orders.get(groupPosition);
        }

        public OrderDetails.Item getChildItem(int groupPosition, int childPosition) {
            return orders.get(groupPosition).items.get(childPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Setup view holder pattern
            GroupViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_myorders_list_item_header, parent, false);
                viewHolder = new GroupViewHolder();
                viewHolder.orderIdView = convertView.findViewById(R.id.order_id);
                viewHolder.orderDateView = convertView.findViewById(R.id.order_date);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupViewHolder) convertView.getTag();
            }

            OrderDetails order = getGroupItem(groupPosition);
            viewHolder.orderIdView.setText(order.orderId);
            viewHolder.orderDateView.setText(order.dateOrdered);

            // An empty click listener takes the tap on the group row, so it never reaches the
            // list's own group click handling. Together with notifyDataSetChanged expanding every
            // group, this keeps groups from collapsing.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In case group clicked, ignore
                }
            });

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Setup view holder pattern
            ChildViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_myorders_list_item, parent, false);
                viewHolder = new ChildViewHolder();
                viewHolder.loadingBar = convertView.findViewById(R.id.loading);
                viewHolder.geneInfoView = convertView.findViewById(R.id.purchased_info_gene);
                viewHolder.shippingDateView = convertView.findViewById(R.id.purchased_info_shipping_date);
                viewHolder.arriveDateView = convertView.findViewById(R.id.purchased_info_arrive_date);
                viewHolder.divider = convertView.findViewById(R.id.slidming_menu_div);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChildViewHolder) convertView.getTag();
            }

            OrderDetails.Item item = getChildItem(groupPosition, childPosition);
            // Only the first space in the title is doubled, so "Photo Book A5" is shown as "Photo
            // Book A5".
            viewHolder.geneInfoView.setText(item.title.replaceFirst(" ", "  "));

            if (getGroupItem(groupPosition).shipments.size() > 0) {
                // Picks the shipment for this item from product type, attempt and state. PAD_3x4
                // devices show the primary status and date, and all other devices show the
                // secondary ones.
                OrderDetails.Shipment ship = OrderDetails.getShipforAttempt(item.productTypeId, item.attempt, item.state, getGroupItem(groupPosition).shipments);
                viewHolder.shippingDateView.setVisibility(View.VISIBLE);
                viewHolder.shippingDateView.setText(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? ship.status.primaryStatus : ship.status.secondaryStatus);
                // The arrival date row is removed (GONE) only when both dates are null. When the
                // order has no shipments, both rows are made INVISIBLE instead, which keeps their
                // space in the layout.
                if (ship.status.primaryDate == null && ship.status.secondaryDate == null) {
                    viewHolder.arriveDateView.setVisibility(View.GONE);
                } else {
                    viewHolder.arriveDateView.setVisibility(View.VISIBLE);
                    viewHolder.arriveDateView.setText(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? ship.status.primaryDate : ship.status.secondaryDate);
                }
            } else {
                viewHolder.arriveDateView.setVisibility(View.INVISIBLE);
                viewHolder.shippingDateView.setVisibility(View.INVISIBLE);
            }

            // Hides the divider under the last child only. For example, with three items,
            // childPosition 2 gets GONE and positions 0 and 1 get VISIBLE.
            viewHolder.divider.setVisibility(getChildrenCount(groupPosition) - 1 == childPosition ? View.GONE : View.VISIBLE);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Expands every group after each data change. Without this, new groups would show
         * collapsed, with their items hidden.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            if (orders.size() > 0) {
                for (int i = 0; i < orders.size(); i++) {
                    listView.expandGroup(i);
                }
            }

        }
    }

    /**
     * Decides what a tap on an item does. It always records the tapped order in OrderNavigator
     * first. Holiday-card orders go to the browser; otherwise the action depends on fromWhere and
     * selectOrderState, with the contact-us branch further split by the order's state.
     */
    private class OrderClickListener implements ExpandableListView.OnChildClickListener {
        private String fromWhere;
        private String selectOrderState; // For contact us sub-category
        private Context context;
        private Activity activity;
        private Fragment fragment;

        public OrderClickListener(Context context, Activity activity, Fragment fragment, String fromWhere, String selectOrderState) {
            this.context = context;
            this.activity = activity;
            this.fragment = fragment;
            this.fromWhere = fromWhere;
            this.selectOrderState = selectOrderState;
        }

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Any exception here is printed and the click is still reported as handled, so a
            // broken order never falls through to the list's default handling.
            try
            {
                OrderDetails order = (OrderDetails)parent.getExpandableListAdapter()
                        .getGroup(groupPosition);
                // Returning false here, only for a missing order, leaves the click unhandled.
                if (order == null) {
                    Logger.e(TAG, "onClick: order info = null");
                    return false;
                }

                OrderNavigator.getInstance().setSelectedOrder(order);

                // A paFlag of 1 opens order.url in an external viewer and skips all item-level
                // handling.
                if (order.paFlag == 1)   {
                    // For Holiday Card, open in browser
                    TrackerHelper.sendView(getActivity(), "Holiday Card OrderHistory");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(order.url));
                    startActivity(intent);
                    return true;
                }

                OrderDetails.Item item = order.items.get(childPosition);
                // A null fromWhere is treated like "from_my_orders" and opens the detail screen
                // for the tapped item.
                if (fromWhere == null || "from_my_orders".equals(fromWhere)) {
                    //Prepare data for details page

                    Intent intent = new Intent(getActivity(), MyOrderDetailActivity.class);
                    Bundle b = new Bundle();
                    // Product type 5 with secondary type 2 is sent as their product with the sign
                    // flipped, 5 * -2 = -10. Every other item sends its plain productTypeId.
                    if (item.productTypeId == 5 && item.productTypeId2 == 2) {
                        b.putInt("selected_product_type_id",
                                item.productTypeId * -item.productTypeId2);
                    }
                    else {
                        b.putInt("selected_product_type_id", item.productTypeId);
                    }
                    b.putInt("selected_attempt", item.attempt);
                    b.putString("selected_item_id", item.itemId);
                    // The whole raw order JSON is passed, so the detail screen can rebuild the
                    // order without another request.
                    b.putString("selected_order", order.rawJson);
                    intent.putExtras(b);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                } else if ("from_contact_us".equals(fromWhere)) {
                    switch (selectOrderState) {
                        // Cancel flow. A reprinted order can never be cancelled. For an order
                        // without a designated product, only auto_sending and printing get the
                        // "cannot cancel" dialog; other states get the contact dialog.
                        case "cancel":
                            // Check if any attempt and any item has been reprinted
                            if (order.isReprinted) {
                                OrderNavigator.getInstance().showCannotCancelDialog(activity, order.orderId);
                                return true;
                            }

                            if (!order.isDesignatedProduct) {
                                if (order.orderState == OrderDetails.OrderState.auto_sending ||
                                        order.orderState == OrderDetails.OrderState.printing) {
                                    OrderNavigator.getInstance().showCannotCancelDialog(activity, order.orderId);
                                } else {
                                    OrderNavigator.getInstance().showCannotCancelContactDialog(activity, order.orderId);
                                }
                                return true;
                            } else {
                                // For designated products, auto_sending can always be cancelled
                                // and printing only with a designated vendor. Shipped orders get
                                // the contact dialog, and every other state goes to feedback.
                                switch (order.orderState)
                                {
                                    case auto_sending:
                                        OrderNavigator.getInstance().confirmCancelOrder(activity, order.orderId);
                                        break;

                                    case printing:
                                        if (order.isDesignatedVendor) {
                                            OrderNavigator.getInstance().confirmCancelOrder(activity, order.orderId);
                                        } else {
                                            OrderNavigator.getInstance().showCannotCancelDialog(activity, order.orderId);
                                        }
                                        break;

                                    case shipped:
                                        OrderNavigator.getInstance().showCannotCancelContactDialog(activity, order.orderId);
                                        break;

                                    default:
                                        OrderNavigator.getInstance().openFeedback(activity, order.orderId);
                                        break;
                                }
                            }
                            break;

                        // Address change flow. A reprinted order, an order that cannot change
                        // address, or one without a designated product goes straight to feedback;
                        // only the states below can reach the address chooser.
                        case "shippingaddress":
                            // Check if any attempt and any item has been reprinted
                            if (order.isReprinted) {
                                OrderNavigator.getInstance().openFeedback(activity, order.orderId);
                                return true;
                            }
                            if (!order.canChangeAddress) {
                                OrderNavigator.getInstance().openFeedback(activity, order.orderId);
                                return true;
                            }
                            if (!order.isDesignatedProduct) {
                                OrderNavigator.getInstance().openFeedback(activity, order.orderId);
                                return true;
                            }

                            // auto_sending always opens the address chooser with the order's
                            // current address, and printing does so only with a designated vendor.
                            // All other states fall back to feedback.
                            switch (order.orderState) {
                                case auto_sending:
                                    OrderNavigator.getInstance().chooseShippingAddress(activity, order.orderId, order.addressId);
                                    break;
                                case printing:
                                    if (order.isDesignatedVendor) {
                                        OrderNavigator.getInstance().chooseShippingAddress(activity, order.orderId, order.addressId);
                                    } else {
                                        OrderNavigator.getInstance().openFeedback(activity, order.orderId);
                                    }
                                    break;
                                default:
                                    OrderNavigator.getInstance().openFeedback(activity, order.orderId);
                                    break;
                            }
                            break;

                        case "reprint":
                            // The matching shipment supplies the delivered date and the reprint
                            // rules. Order states not listed below do nothing on tap.
                            OrderDetails.Shipment ship = OrderDetails.getShipforAttempt(item.productTypeId, item.attempt, item.state, order.shipments);
                            switch (order.orderState) {
                                case cancelled:
                                    OrderNavigator.getInstance().openFeedbackWithTag(activity, order.orderId, false, "WISMO");
                                    break;

                                case printing:
                                case auto_sending:
                                    OrderNavigator.getInstance().showCannotReprintDialog(activity, LocaleUtils.getString(R.string.DLG_TITLE_PRINTING), String.format(LocaleUtils.getString(R.string.DLG_MSG_PRINTING), ship.deliveredDate));
                                    break;

                                case shipped:
                                    // When the shipment cannot be reprinted, the dialog depends on
                                    // the ship state. A non-empty warning title or message from
                                    // the shipment replaces the built-in text: not-late uses a
                                    // formatted string with the delivered date, and late uses the
                                    // shipment's own reason.
                                    if (!ship.canReprint) {
                                        switch (ship.status.shipState) {
                                            case shipped_not_late:
                                                OrderNavigator.getInstance().showCannotReprintDialog(activity, TextUtils.isEmpty(ship.reprintWarningTitle) ? LocaleUtils.getString(R.string.DLG_TITLE_REPRINT) : ship.reprintWarningTitle, TextUtils.isEmpty(ship.reprintWarningMessage) ? String.format(LocaleUtils.getString(R.string.DLG_MSG_REPRINT_NOT_LATE), ship.deliveredDate) : ship.reprintWarningMessage);
                                                break;
                                            case shipped_late:
                                                OrderNavigator.getInstance().showCannotReprintDialog(activity, TextUtils.isEmpty(ship.reprintWarningTitle) ? LocaleUtils.getString(R.string.DLG_TITLE_REPRINT_2) : ship.reprintWarningTitle, TextUtils.isEmpty(ship.reprintWarningMessage) ? ship.canNotReprintReason : ship.reprintWarningMessage);
                                                break;
                                            default:
                                                OrderNavigator.getInstance().openFeedbackWithTag(activity, order.orderId, false, "WISMO");
                                                break;
                                        }
                                    } else {
                                        // Check if exist any reprinted item
                                        if (order.isReprinted || AccountManager.getRemainReprintCount() <=0) {
                                            OrderNavigator.getInstance().openFeedbackQuestion(activity, order.orderId, false);
                                        } else {
                                            // Checks in order: no reprint options ("[]" or null)
                                            // goes to WISMO feedback; a product that is not
                                            // designated goes to the question flow; a single
                                            // option goes to address review with that option; and
                                            // two or more options open the item picker.
                                            if (order.reprintsJson == null || order.reprintsJson.equals("[]")) {
                                                OrderNavigator.getInstance().openFeedbackWithTag(activity, order.orderId, false, "WISMO");
                                            } else if (!order.isDesignatedProduct) {
                                                OrderNavigator.getInstance().openFeedbackQuestion(activity, order.orderId, false);
                                            } else if (order.reprints.size() == 1) {
                                                OrderNavigator.getInstance().reviewAddress(activity, order.orderId, order.addressId, new String[]{order.reprints.get(0).optionId});
                                            } else {
                                                // Move to Item Picker Activity
                                                Bundle pickerBundle = new Bundle();
                                                pickerBundle.putString("selected_order", order.rawJson);
                                                Intent intent = new Intent(activity, ItemPickerActivity.class);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.putExtras(pickerBundle);
                                                activity.startActivity(intent);
                                                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                            }
                                        }
                                    }
                                    break;
                            }
                            break;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return true;
        }
    }

    @Override
    public void onResume() {
        // The banner is reloaded on every resume, so a change to the stored banner JSON shows up
        // when the user returns to this screen.
        super.onResume();
        // Load banner
        loadBanner();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear items first
        menu.clear();

        // The check matches the one in onCreateView, so the menu is only filled on the screen that
        // enabled it.
        if (!TextUtils.isEmpty(fromWhere) && "from_my_orders".equals(fromWhere)) {
            // Navigate home
            menu.add(0, R.string.navigate_home, 0, LocaleUtils.getString(R.string.navigate_home))
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item's id is the string resource id used when it was added in
        // onCreateOptionsMenu. The click is reported as handled even when the host is not a
        // StartActivity.
        if (item.getItemId() == R.string.navigate_home) {
            if (getActivity() != null && getActivity() instanceof StartActivity) {
                ((StartActivity)getActivity()).refreshHome();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the banner JSON stored under "banners_on_order_page" and shows its "emergency_banner"
     * entry. When nothing is stored or the JSON cannot be parsed, the banner is hidden. It returns
     * early when called before onCreateView has found the view.
     */
    public void loadBanner() {
        if (bannerView == null) return;
        String bannerString = PreferenceStore.instance().getString("banners_on_order_page", null);
        if (bannerString != null) {
            try {
                JSONObject json = new JSONObject(bannerString);
                bannerView.setBanner(json, "emergency_banner");
                bannerView.setVisibility(View.VISIBLE);
                return;
            }  catch (JSONException e) {
                e.printStackTrace();
            }
        }
        bannerView.setVisibility(View.GONE);
    }
}
