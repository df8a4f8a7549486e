/*
 * Shows a banner above a horizontally scrolling, looping carousel of journal page templates, and
 * sends taps and button presses to the hosting upsell activity. onCreateView first fills pageKeys
 * from the template manager, sorted by sort index, and then loads the banner. With a current
 * order, the pager is built when the banner image finishes loading, when the live-banner request
 * finishes, or at once if there is no banner URL. The adapter shares the pageKeys list and reports
 * a huge item count, reducing each position modulo the page count, while JournalSnapHelper limits
 * a fling to one page from currentPosition, which the scroll listener refreshes whenever scrolling
 * settles. Each page first shows a placeholder image and then a journal view fitted to the
 * template bounds.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.page;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsStatus;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.MDBaseTemplateFragment;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellSizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.BaseTemplateManager;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.journal.template.JournalTemplate;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalManager;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalView;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalViewFactory;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.MaskLiveBannerView;
import com.zalrolix.views.ItemClickSupport2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Horizontally scrolling, endlessly looping pager of journal pages.
 */

public class JournalViewPagerFragment extends MDBaseTemplateFragment {
    private static final String TAG = "JournalViewPagerFragment";

    private JournalPagerAdapter adapter;
    private LinearLayoutManager layoutManager;
    private LinearSnapHelper snapHelper;
    /**
     * Adapter position of the centered page, set only when scrolling becomes idle;
     * JournalSnapHelper picks fling targets relative to it.
     */
    private int currentPosition;
    /**
     * Posts the delayed snap attachment and reveal; releaseResources sets it to null and
     * setupPager creates a new one if so.
     */
    private Handler handler = new Handler();
    private ProgressDialog progressDialog;
    /**
     * Drawn underlined; a tap acts only while its text equals the journal link string.
     */
    private TextView linkText;

    protected View rootView;
    protected FrameLayout bannerContainer;
    protected ImageView bannerImage;
    protected RecyclerView recyclerView;
    private AppCompatButton actionButton;

    /**
     * Template keys in ascending sort-index order; JournalPagerAdapter holds this same list, so a
     * page index from either side selects the same key.
     */
    protected ArrayList<String> pageKeys = new ArrayList<String>();

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // update the banner image/text changes
            try {
                // False refreshes only the banner, so no second adapter, scroll listener,
                // decoration or click listener is added to the list.
                loadBanner(false);

                View centerView = snapHelper.findSnapView(layoutManager);
                JournalViewHolder vh = (JournalViewHolder) recyclerView.findContainingViewHolder(centerView);
                // No snap view means no containing holder, so there is nothing to rebind.
                if (vh == null) {
                    return;
                }
                // Rebinding reloads the placeholder and rebuilds the JournalView for that page.
                adapter.notifyItemChanged(vh.getLayoutPosition());

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(MyDealsResources.LayoutRes.fragment_journal_view_pager, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        bannerContainer = (FrameLayout) rootView.findViewById(MyDealsResources.IdRes.banner_container);
        bannerImage = (ImageView) rootView.findViewById(MyDealsResources.IdRes.banner_image);

        recyclerView = (RecyclerView) rootView.findViewById(MyDealsResources.IdRes.journal_recycler_view);
        actionButton = (AppCompatButton) rootView.findViewById(MyDealsResources.IdRes.action_button);
        linkText = (TextView) rootView.findViewById(MyDealsResources.IdRes.link_text);
        progressDialog = new ProgressDialog(getActivity());

        // Must run before loadBanner, because with an empty banner URL setupPager runs
        // synchronously and builds the adapter from pageKeys.
        loadPageKeys();
        loadBanner(true);

        // setFlags replaces all paint flags with the underline flag alone, so anti-aliasing is
        // switched back on right after.
        linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        linkText.getPaint().setAntiAlias(true);
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text other than the journal link string makes the tap do nothing.
                if (getString(MyDealsResources.MyDealsStringIds.journal_link_text).equals(linkText.getText().toString())) {
                    handleJournalAction();
                }
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Locate the center item:
                    View centerView = snapHelper.findSnapView(layoutManager);
                    RecyclerView.ViewHolder vh = recyclerView.findContainingViewHolder(centerView);
                    // The layout position is reduced modulo the page count, e.g. 3 pages and
                    // position 15001 give index 1; a missing snap view or a host that is not
                    // MDUpsellTemplateActivity throws, and the exception is caught and printed.
                    int pos = adapter.getPageIndex(vh);
                    ((MDUpsellTemplateActivity) getActivity()).setCurrentPageKey(pageKeys.get(pos));
                    ((MDUpsellTemplateActivity) getActivity()).showPageDetail(pageKeys.get(pos));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }


    /**
     * With journals already in the cart the user must confirm first; otherwise an existing session
     * cart item or active journal is continued, and only when neither exists is a new journal
     * started.
     */
    public void handleJournalAction() {
        if (JournalManager.getInstance().getCartJournalCount() > 0) { // need show the confirm dialog
            showConfirmDialog();

        } else {
            if (UpsellSession.getInstance().getCartItem() != null || JournalManager.getInstance().hasActiveItem()) {
                ((MDUpsellTemplateActivity) getActivity()).continueJournal();

            } else {
                ((MDUpsellTemplateActivity) getActivity()).startNewJournal();

            }
        }
    }

    /**
     * Offers three choices: positive empties the journal cart items and journal state and starts
     * anew, negative only closes, and neutral goes to checkout.
     */
    public void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(MyDealsResources.MyDealsStringIds.journal_confirm_title);
        builder.setMessage(MyDealsResources.MyDealsStringIds.journal_confirm_message);

        builder.setPositiveButton(MyDealsResources.MyDealsStringIds.journal_confirm_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cart entries are removed before clearJournal and startNewJournal, so the new
                // journal starts with no journal left in the cart or the manager.
                MDCart.getInstance().removeItemsByCategory(ProductType.JOURNAL);
                JournalManager.getInstance().clearJournal(); // remove all old journals
                ((MDUpsellTemplateActivity) getActivity()).startNewJournal();

            }
        });

        builder.setNegativeButton(MyDealsResources.MyDealsStringIds.journal_confirm_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(MyDealsResources.MyDealsStringIds.journal_confirm_checkout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyDealsStatus.myDealsCheckOut(true);
            }
        });


        // Create the dialog and tint its buttons once it is shown
        final AlertDialog dialog = builder.create();
        // The buttons are tinted from the show listener because AlertDialog has no buttons before
        // it is shown.
        dialog.setOnShowListener((dialogInterface) -> {
            tintDialogButtons(dialog, dialogInterface);
        });
        dialog.show();
    }

    /**
     * Gives all three buttons the same color; getButton returns them only after show, hence the
     * call from the show listener.
     */
    private void tintDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(MyDealsResources.ColorRes.dialog_button_color));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(MyDealsResources.ColorRes.dialog_button_color));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getResources().getColor(MyDealsResources.ColorRes.dialog_button_color));
    }


    /**
     * Clears and refills pageKeys in ascending getSortIndex order, e.g. sort indices a=2, b=0, c=1
     * give [b, c, a]; an empty template map leaves the list empty, so the adapter then has no
     * items.
     */
    private void loadPageKeys() {
        pageKeys.clear();

        HashMap<String, JournalTemplate> templates = BaseTemplateManager.getInstance().getTemplates();
        if (templates.size() > 0) {
            List<Map.Entry<String, JournalTemplate>> list = new ArrayList<Map.Entry<String, JournalTemplate>>(templates.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, JournalTemplate>>() {
                @Override
                public int compare(
                        Map.Entry<String, JournalTemplate> t1,
                        Map.Entry<String, JournalTemplate> t2) {
                    // A negative result puts t1 first; equal indices keep the entry-set iteration
                    // order because Collections.sort is stable.
                    return t1.getValue().getSortIndex() - t2.getValue().getSortIndex();
                }
            });
            for (Map.Entry<String, JournalTemplate> entry : list) {
                pageKeys.add(entry.getKey());
            }
        }
    }

    /**
     * Takes the banner URL from the current order, adjusts it for the deep-link flow, then shows a
     * static image or fetches live-banner JSON; with setupAfterLoad true, each completion path
     * builds the pager. A null current order returns before anything, pager setup included.
     */
    private void loadBanner(boolean setupAfterLoad) {
        MyDealsUpsellManager.UpsellItem orderItem = UpsellSession.getInstance().getCurrentOrder();
        if (orderItem == null) {
            return;
        }
        MDBaseUpsellFragment.initBannerTopMargin(orderItem, bannerImage);
        String bannerUrl = UpsellSession.getInstance().getCurrentOrder().getBannerUrl();
        final UpsellSource upsellFrom = UpsellSession.getInstance().getFlowType();
        Logger.i(TAG, "upsellFrom  " + upsellFrom);
        // In the deep-link flow "_designer" is dropped when journals are not suppressed and the
        // cart holds some, else replaced by "_free", e.g. "banner_designer.png" becomes
        // "banner.png" or "banner_free.png".
        if (upsellFrom == UpsellSource.PCU_FROM_DEEPLINK) {
            if (!JournalManager.getInstance().isSuppressed() && JournalManager.getInstance().getCartJournalCount() > 0) {
                bannerUrl = bannerUrl.replace("_designer", "");
            } else {
                bannerUrl = bannerUrl.replace("_designer", "_free");
            }
        }
        Logger.i(TAG, "bannerUrl  " + bannerUrl);
        if (!TextUtils.isEmpty(bannerUrl)) {
            // Only these extensions are loaded as an image; any other URL is requested as
            // live-banner JSON.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageLoader.getInstance().displayImage(bannerUrl, bannerImage, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        // The banner spans the screen width with height keeping the bitmap's
                        // aspect ratio, e.g. screen 1080 and a 750x300 image give 1080*300/750 =
                        // 432; multiplying before dividing truncates only once.
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            lp.width = DeviceUtils.getScreenWidth(getActivity());
                            lp.height = lp.width * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(lp);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);

                        // The pager is built once the banner is in place (at once without one).
                        if (setupAfterLoad) {
                            setupPager();
                        }
                    }
                });

            } else { // check the live banner
                // Final copy so the callback can use the adjusted URL as its cache key.
                final String url = bannerUrl;
                RetrofitHelper.request(RetrofitHelper.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        onBannerJson((JSONObject) data);
                    }

                    @Override
                    public void onFailure(String error) {

                    }

                    @Override
                    public void onFinish() {
                        if (setupAfterLoad) {
                            setupPager();
                        }
                    }

                    public void onBannerJson(JSONObject data) {
                        // A null context means the fragment is no longer attached, so no view is
                        // built.
                        if (getContext() == null || data == null) {
                            return;
                        }
                        // Only the "value" object of the response is cached and shown.
                        JSONObject liveJson = data.optJSONObject("value");
                        if (liveJson != null) {
                            // cache the live banner json, then show it
                            DataCache.instance().put(url.hashCode() + "", liveJson.toString());
                            showLiveBanner(liveJson);
                        }

                    }
                });
            }
        } else if (setupAfterLoad) {
            setupPager();
        }
    }

    /**
     * The live banner replaces every child of bannerContainer and hides the static banner image;
     * it matches the container width and wraps its height.
     */
    private void showLiveBanner(JSONObject json) {
        MaskLiveBannerView lbView = new MaskLiveBannerView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerImage.setVisibility(View.GONE);
        lbView.setBannerData(json);
        lbView.setLayoutParams(params);
        bannerContainer.removeAllViews();
        bannerContainer.addView(lbView);
    }

    /**
     * Builds the adapter, layout manager, starting position, snap helper, spacing and tap
     * handling; reached through loadBanner(true), so once per view creation.
     */
    private void setupPager() {
        adapter = new JournalPagerAdapter(this, pageKeys);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        String currentPageKey = BaseTemplateManager.getInstance().getCurrentPageKey();
        // Two or more pages start at pageKeys.size() * 5000 plus the current key's index, leaving
        // room to scroll both ways while modulo still lands on that key, e.g. 3 pages and index 2
        // give 15002, and 15002 % 3 = 2; a single page stays at position 0.
        if (pageKeys.size() > 1) {
            if (pageKeys.contains(currentPageKey)) {
                recyclerView.scrollToPosition(pageKeys.size() * 5000 + pageKeys.indexOf(currentPageKey));
            } else {
                recyclerView.scrollToPosition(pageKeys.size() * 5000);
            }
        }
        // Kept invisible until the snap helper is attached and the delayed reveal runs.
        recyclerView.setVisibility(View.INVISIBLE);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Refreshed only at rest, so during a fling currentPosition still holds the page
                // the fling started from.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View centerView = snapHelper.findSnapView(layoutManager);
                    currentPosition = recyclerView.getChildAdapterPosition(centerView);
                }
            }
        });

        snapHelper = new JournalSnapHelper();
        if (handler == null) {
            handler = new Handler();
        }
        // snapHelper.attachToRecyclerView(recyclerView) runs 100 ms after setup, and the list is shown 200 ms after
        // that. Both runnables check for nulls because releaseResources may clear these fields
        // before they fire.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (snapHelper != null) {
                    snapHelper.attachToRecyclerView(recyclerView);
                }
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }

            }
        }, 100);

        ItemSpacingDecoration itemDecoration = new ItemSpacingDecoration(
                DeviceUtils.checkDeviceType(AppConfig.getApplication()) == DeviceUtils.DeviceType.PHONE_1x2 ? -10 : -20);
        recyclerView.addItemDecoration(itemDecoration);

        // open the tapped page, centering it first if needed
        ItemClickSupport2.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport2.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Adapter position modulo the page count; -1 when there are no keys.
                final int pageIndex = getWrappedPosition(position);
                if (pageIndex < 0) {
                    return;
                }
                // A non-zero distance means a side page was tapped; it is scrolled to the center
                // first, and its detail opens 200 ms later.
                int[] snapDistance = snapHelper.calculateDistanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(position));
                if (snapDistance[0] != 0 || snapDistance[1] != 0) {
                    recyclerView.smoothScrollBy(snapDistance[0], snapDistance[1]);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MDUpsellTemplateActivity) getActivity()).setCurrentPageKey(pageKeys.get(pageIndex));
                            ((MDUpsellTemplateActivity) getActivity()).showPageDetail(pageKeys.get(pageIndex));
                        }
                    }, 200);
                } else {
                    ((MDUpsellTemplateActivity) getActivity()).setCurrentPageKey(pageKeys.get(pageIndex));
                    ((MDUpsellTemplateActivity) getActivity()).showPageDetail(pageKeys.get(pageIndex));
                }
            }
        });


    }

    /**
     * Same mapping as getPageIndex, but from an adapter position instead of a holder.
     */
    private int getWrappedPosition(int position) {
        if (pageKeys == null || pageKeys.size() == 0) {
            return -1;
        }
        return position % pageKeys.size();
    }

    private String getPlaceholderUri() {
        return "drawable://" + MyDealsResources.DrawableRes.journal_page_placeholder;
    }

    /**
     * Drops the pager objects and handler; the delayed runnables in setupPager check snapHelper
     * and handler for null before using them. System.gc only requests a collection.
     */
    @Override
    protected void releaseResources() {
        adapter = null;
        layoutManager = null;
        snapHelper = null;
        handler = null;

        System.gc();
    }

    /**
     * Rebinds every visible page whenever page visibility changes; nothing happens before
     * setupPager has built the adapter.
     */
    @Override
    public void onPageVisibilityChanged(boolean isVisible) {
        super.onPageVisibilityChanged(isVisible);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Replaces LinearSnapHelper's target choice so a fling moves exactly one page from the last
     * settled position, and centers the target view.
     */
    public class JournalSnapHelper extends LinearSnapHelper {
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            // An empty list has nothing to snap to.
            if (layoutManager.getItemCount() == 0) {
                return RecyclerView.NO_POSITION;
            }

            // The child with the smallest decorated start, i.e. the first one on screen, is taken
            // as the base position.
            View snapView = null;
            if (layoutManager.canScrollVertically()) {
                snapView = findClosestChild(layoutManager, getVerticalHelper(layoutManager));
            } else if (layoutManager.canScrollHorizontally()) {
                snapView = findClosestChild(layoutManager, getHorizontalHelper(layoutManager));
            }

            if (snapView == null) {
                return RecyclerView.NO_POSITION;
            }

            // Get the current snap pos
            int snapPos = layoutManager.getPosition(snapView);
            if (snapPos == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }


            final boolean forwardDirection;
            if (layoutManager.canScrollHorizontally()) {
                forwardDirection = velocityX > 0;
            } else {
                forwardDirection = velocityY > 0;
            }
            if (forwardDirection) {
                // A forward fling moves the base to the last attached child, e.g. first child at
                // 15001 with 3 children gives 15003.
                snapPos += layoutManager.getChildCount() - 1;
            }

            // move at most one page away from the current position
            if (forwardDirection) {
                // Both branches give currentPosition + 1 here and currentPosition - 1 below, so
                // velocity only picks the direction; zero velocity counts as backward.
                return currentPosition - snapPos == -1 ? snapPos : currentPosition + 1;
            } else {
                return currentPosition - snapPos == 1 ? snapPos : currentPosition - 1;
            }
        }

        /**
         * Linear scan for the smallest decorated start, first child winning ties; null when
         * nothing is attached.
         */
        private View findClosestChild(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
            int childCount = layoutManager.getChildCount();
            if (childCount == 0) {
                return null;
            }

            View closestChild = null;
            int closestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < childCount; i++) {
                final View child = layoutManager.getChildAt(i);
                final int distance = helper.getDecoratedStart(child);
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closestChild = child;
                }
            }
            return closestChild;
        }


        /**
         * Per axis the distance that centers targetView, and 0 on an axis the layout manager
         * cannot scroll.
         */
        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
            int[] out = new int[2];
            if (layoutManager.canScrollHorizontally()) {
                out[0] = distanceToCenter(layoutManager, targetView, getHorizontalHelper(layoutManager));
            } else {
                out[0] = 0;
            }

            if (layoutManager.canScrollVertically()) {
                out[1] = distanceToCenter(layoutManager, targetView, getVerticalHelper(layoutManager));
            } else {
                out[1] = 0;
            }
            return out;
        }


        /**
         * Child center minus container center, e.g. start 100 and width 800 give center 500; with
         * no padding and total space 1080 the container center is 540, so the result is -40 and
         * scrolling by it centers the child.
         */
        private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
            final int childCenter = helper.getDecoratedStart(targetView)
                    + (helper.getDecoratedMeasurement(targetView) / 2);
            final int containerCenter;
            if (layoutManager.getClipToPadding()) {
                containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
            } else {
                // Without clipping to padding, the center is half of the end coordinate.
                containerCenter = helper.getEnd() / 2;
            }
            return childCenter - containerCenter;
        }


        /**
         * Created lazily on first use and then kept for every later layout manager passed in.
         */
        private OrientationHelper verticalHelper;

        private OrientationHelper horizontalHelper;

        private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
            if (verticalHelper == null) {
                verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            return verticalHelper;
        }

        private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
            if (horizontalHelper == null) {
                horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            }
            return horizontalHelper;
        }
    }


    /**
     * Converts the dp margin to pixels once and applies it to both sides of every item, so
     * adjacent pages are separated by twice it; -10 dp lets neighbours overlap by 20 dp.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        int margin;

        public ItemSpacingDecoration(int margin) {
            this.margin = DeviceUtils.dipToPixels(getActivity(), margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = margin;
            outRect.left = margin;
        }

    }


    /**
     * Presents pageKeys as an endless sequence, positions modulo the page count giving the page;
     * each bind shows a placeholder and then a journal view for that page.
     */
    protected class JournalPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Fragment fragment;
        private ArrayList<String> pageKeys;


        public JournalPagerAdapter(Fragment fragment, ArrayList<String> pageKeys) {
            this.fragment = fragment;
            this.pageKeys = pageKeys;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(fragment.getActivity());
            View itemView = inflater.inflate(MyDealsResources.LayoutRes.item_journal_page, parent, false);
            return new JournalViewHolder(itemView, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // nothing to bind without page keys
            if (getPageIndex(holder) < 0) {
                return;
            }

            final JournalViewHolder vh = (JournalViewHolder) holder;
            // Height is refreshed from the list on every bind, while thumbWidth keeps the value
            // fixed when the holder was created.
            vh.thumbHeight = recyclerView.getHeight();

            // tag the frame with its page key
            vh.imageFrame.setTag(pageKeys.get(getPageIndex(vh)));

            // A recycled holder still shows the previous page, so the spinner returns and the old
            // bitmap is cleared before loading.
            vh.loadingBar.setVisibility(View.VISIBLE);
            vh.thumbnail.setImageBitmap(null);
            vh.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The journal view is built only once the placeholder bitmap arrives; a null bitmap
            // leaves the spinner showing and no journal view.
            ImageLoader.getInstance()
                    .loadImage(getPlaceholderUri(), new ImageSize(1725, 2405), new ImageLoader.ImageLoadListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                vh.loadingBar.setVisibility(View.GONE);
                                vh.thumbnail.setImageBitmap(loadedImage);
                                loadJournalView(vh);
                            }
                        }
                    });
        }


        /**
         * With zero or one page the real count is used and nothing loops; two or more report
         * Integer.MAX_VALUE positions.
         */
        @Override
        public int getItemCount() {
            // fewer than two pages do not loop
            return pageKeys.size() < 2 ? pageKeys.size() : Integer.MAX_VALUE;
        }

        /**
         * Layout position modulo the page count, e.g. 4 pages and position 20003 give 3; -1 when
         * the list is empty.
         */
        public int getPageIndex(RecyclerView.ViewHolder vh) {
            if (!pageKeys.isEmpty()) {
                return vh.getLayoutPosition() % pageKeys.size();
            } else {
                return -1;
            }
        }


        /**
         * Fits the container to the template bounds, builds a JournalView from the template and
         * the journal item with its uid, and replaces the container's contents; a null layout or
         * detached fragment builds nothing, and exceptions are caught and printed.
         */
        private void loadJournalView(JournalViewHolder vh) {
            FrameLayout.LayoutParams lps = computeThumbnailLayout(vh);
            if (lps == null) {
                return;
            }
            try {
                JournalTemplate template = (JournalTemplate) BaseTemplateManager.getInstance().getTemplate(pageKeys.get(getPageIndex(vh)));
                if (template != null && fragment.getActivity() != null) {
                    JournalItem item = JournalManager.getInstance().getItemByUid(template.getUid());
                    JournalView journalView = JournalViewFactory.getInstance()
                            .create(fragment.getActivity(), item, template, lps.width, lps.height, new JournalView.ViewOptions(false, false, false, false, false, 0), null);
                    vh.journalContainer.removeAllViews();
                    vh.journalContainer.addView(journalView);
                    vh.journalView = journalView;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Fits the template into the thumbnail box, centering it with the offsets, then places the
         * container over the template bounds at that scale. E.g. thumb 900x1000, template
         * 1600x2000 and scale 0.5 give offsetX 50; bounds left 100 and width 1200 give leftMargin
         * 100 and width 600.
         */
        private FrameLayout.LayoutParams computeThumbnailLayout(JournalViewHolder vh) {
            UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null, UpsellSizeDescriptions.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105), UpsellSession.getInstance().getCurrentOrder().getTemplateData());
            // Null here or for the bounds below makes loadJournalView skip the page.
            if (template == null) {
                return null;
            }
            float scale = DeviceUtils.getScaleForFitCenter(vh.thumbWidth, vh.thumbHeight, template.templateWidth, template.templateHeight);
            float offsetX = (vh.thumbWidth - template.templateWidth * scale) / 2;
            float offsetY = (vh.thumbHeight - template.templateHeight * scale) / 2;

            if (template.templateBounds == null) {
                return null;
            }

            int targetWidth = (int) ((0 + template.templateBounds.width()) * scale);
            int targetHeight = (int) ((0 + template.templateBounds.height()) * scale);

            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                    targetWidth, targetHeight);
            lps.leftMargin = (int) ((0 + template.templateBounds.left) * scale + offsetX);
            lps.topMargin = (int) ((0 + template.templateBounds.top) * scale + offsetY);
            lps.gravity = Gravity.LEFT | Gravity.TOP;
            // The same params placing the container are returned so the caller can size the
            // JournalView.
            vh.journalContainer.setLayoutParams(lps);

            return lps;
        }
    }

    /**
     * Sizes each page when the holder is created: a square of the list height, narrowed to at most
     * 80% of the screen width.
     */
    private static class JournalViewHolder extends RecyclerView.ViewHolder {
        public View itemRoot;
        public FrameLayout imageFrame;
        public ProgressBar loadingBar;
        public ImageView thumbnail;
        public RelativeLayout journalContainer;
        public int offset;

        public int thumbWidth;
        public int thumbHeight;
        public JournalView journalView;

        JournalViewHolder(View itemView, ViewGroup parent) {
            super(itemView);

            itemRoot = itemView;
            imageFrame = (FrameLayout) itemView.findViewById(MyDealsResources.IdRes.image_frame);
            loadingBar = (ProgressBar) itemView.findViewById(MyDealsResources.IdRes.loading_bar);
            thumbnail = (ImageView) itemView.findViewById(MyDealsResources.IdRes.thumbnail);
            journalContainer = (RelativeLayout) itemView.findViewById(MyDealsResources.IdRes.journal_container);

            // E.g. parent height 1200 and screen width 1080 give maxWidth 864, so thumbWidth
            // becomes 864.
            thumbWidth = parent.getHeight(); // width starts out equal to the parent height
            thumbHeight = parent.getHeight();

            // make sure the width not exceed some percent
            int maxWidth = (int) ((float) DeviceUtils.getScreenWidth((FragmentActivity) parent.getContext()) / 5 * 4); // only 80% screen width
            if (thumbWidth > maxWidth) {
                thumbWidth = maxWidth;
            }

            // With offset 0 there is no left padding and the item is exactly thumbWidth wide.
            offset = 0;
            itemView.getLayoutParams().width = thumbWidth + offset;
            itemView.setPadding(offset, 0, 0, 0);

            // The image frame takes the same width as the item.
            imageFrame.getLayoutParams().width = thumbWidth;
        }
    }
}
