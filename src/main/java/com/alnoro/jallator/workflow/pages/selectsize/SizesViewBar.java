/*
 * A horizontally scrolling bar of product size tabs, one per size-type key returned by
 * ProductController, with left and right arrow buttons and transparent one-pixel separators
 * between tabs. The constructor picks how many tabs fit on one screen and the text sizes, then
 * builds every tab through createSizeView in index order. Arrow clicks step through the tabs, with
 * easel tabs counted as two slots, and updateArrows enables or disables the arrows. Tab clicks and
 * settled scrolls go to the SizeBarListener, and updateQuantities fills each tab's quantity line
 * from a cart item. The sale icon is placed in absolute pixels from the running offsets gathered
 * while the tabs are built.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.wrenda.commonlibrary.tools.FontManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpfr.R;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class SizesViewBar extends FrameLayout {
	/**
	 * Static, so this setting is shared by every bar. When true, the arrows move curItemIndex one
	 * tab at a time (skipping past easels) and easel and wallet tabs get wider layouts; when
	 * false, the arrows snap to the separator nearest one tab width away.
	 */
	public static boolean useSingleStep = true;
	public LinearLayout sizesBarLayout;
    public int sizeItemWidth;
    public int sizeItemHeight;
    /**
     * 1 when the constructor's type flag is true, else 0; it is also the focus index the bar
     * starts with.
     */
    public int startFlag;
    public int focusItemIndex;
    protected LayoutInflater inflater;
    protected Context context;
    protected ImageButton leftArrow;
    protected ImageButton rightArrow;
    public FixedHorizontalScrollView scrollView;
    protected int leftIndex = 0;
    protected int rightIndex = 0;
    public List<String> sizeTypeKeys = null;
    protected List<String> sizeTypeNames = null;
    protected LinearLayout leftLayout;
    protected LinearLayout centerLayout;
    protected LinearLayout rightLayout;
    protected Rect leftRect;
    protected Rect centerRect;
    protected Rect rightRect;
    /**
     * Tab root views, in the same order as sizeTypeKeys; each carries its SizeTabHolder as its
     * tag.
     */
    public View[] sizeViews;
    /**
     * One more entry than sizeViews: index 0 is the leading separator, and index i + 1 follows tab
     * i.
     */
    public ImageView[] separatorViews;
    private ImageView saleIcon;
    private FrameLayout sizesContainer;

    /**
     * itemOffsets[i] is the pixel x of tab i's right edge, counting every separator before it;
     * createSizeView fills it in index order.
     */
    private int[] itemOffsets;
    /**
     * Running sum of separator widths and tab widths, kept across createSizeView calls, so tabs
     * must be built once each, in order.
     */
    private int runningOffset = 0;
    private int separatorWidth = 0;
    private int separatorHeight = 0;
    /**
     * Float, so the tab width division below keeps its fraction until the final int cast, and the
     * loops that compare against it accept fractional values.
     */
    protected float itemsPerScreen = 4;
    protected int titleTextSize = 18;
    protected int qtyTextSize = 12;
    Typeface titleTypeface = null;
    Typeface qtyTypeface = null;
    protected SizeBarListener listener = null;
    protected DisplayMetrics displayMetrics;
    /**
     * Index of the tab that single-step arrow scrolling is aligned to.
     */
    protected int curItemIndex = 0;
    /**
     * Highest useful curItemIndex: the first tab of the final screenful, computed once after all
     * tabs exist.
     */
    protected int lastScreenFirstIndex = 0;
    protected double screenDensityScale;
    protected boolean largeScreen;
    protected float fontScale;
    /**
     * Set true when an arrow starts a smooth scroll; the scroll view's end-of-scroll callback
     * clears it.
     */
    public boolean scrolling = false;
    /**
     * Reused as the target that getSystemFontScale copies the system configuration into.
     */
    protected Configuration fontConfiguration = new Configuration();

    public SizesViewBar(Context context) {
        super(context);
    }

    public SizesViewBar(Context context, SizeBarListener listener, boolean type) {
        super(context);
        this.context = context;

        // Instances of these two types skip all the setup below, so every field built after this
        // point stays null or at its default for them.
        if(this instanceof SizesViewBarNew || this instanceof SizesViewBarC){
            return;
        }

        this.startFlag = type ? 1 : 0;
        this.focusItemIndex = this.startFlag;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.selectsize_sizesbar, this, true);

        // Shared fonts from SizeBarFonts are preferred; FontManager loads the bundled Roboto files
        // otherwise.
        if (SizeBarFonts.medium != null){
            titleTypeface = SizeBarFonts.medium;
        }else{
            titleTypeface = FontManager.getInstance().getTypeface(R.raw.roboto_medium, true);
        }

        if (SizeBarFonts.medium != null){
            qtyTypeface = SizeBarFonts.regular;
        }else{
            qtyTypeface = FontManager.getInstance().getTypeface(R.raw.roboto_regular, true);
        }

        this.listener = listener;

        // Keys and names are read as two lists with matching indexes: name i is the display text
        // for key i.
        this.sizeTypeKeys = ProductController.sharedController().getSizeTypeKeys(type);
        this.sizeTypeNames = ProductController.sharedController().getSizeTypeNames(type);

        leftArrow = (ImageButton) findViewById(R.id.leftArrow);
        leftArrow.setContentDescription(MessageCatalog.getInstance().getMessage(R.id.leftArrow));
        leftArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLeftArrow();
            }
        });
        rightArrow = (ImageButton) findViewById(R.id.rightArrow);
        rightArrow.setContentDescription(MessageCatalog.getInstance().getMessage(R.id.rightArrow));
        rightArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRightArrow();
            }
        });

        scrollView = (FixedHorizontalScrollView) findViewById(R.id.s_layout);
        // Two callbacks: the two-argument one reports the settled scroll offset to the listener,
        // and the no-argument one only clears the scrolling flag.
        scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnEndScrollListener() {
            @Override
            public void onEndScroll(FixedHorizontalScrollView v, int scrollLeft) {
                if (SizesViewBar.this.listener != null) {
                    SizesViewBar.this.listener.onScrollSettled(SizesViewBar.this, scrollLeft);
                }
            }

            @Override
            public void onEndScroll() {
                scrolling = false;
            }
        });

        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        largeScreen = PurpleRainApp.getLastInstance().isTablet();
        screenDensityScale = PurpleRainApp.getLastInstance().getScreenSize();
        // The left arrow starts enabled only when the type flag is true.
        setArrowEnabled(leftArrow, type);

        if (DeviceUtils.isLowResolutionDevice(context)){
            itemsPerScreen = 3;
        }

        // Example: with a scale of 3 on a 320-pixel-wide display the title is 16; with a scale of
        // 5 it is 19. The font-scale and tablet steps below then subtract further from this value.
        if (screenDensityScale < 4) {
            titleTextSize = 18;
            if (displayMetrics.widthPixels <= 320) {
                titleTextSize -= 2;
            }
        } else {
            titleTextSize = 19;
        }

        // At a font scale of 1.15 the second branch does not match, so the third one subtracts 2.
        // The same steps are applied again to the quantity text in createSizeView.
        fontScale = getSystemFontScale();
        if(fontScale>=1.3f){
            titleTextSize -= 4;
        }else if(fontScale>=1.2f){
            titleTextSize -= 3;
        }else if(fontScale>=1.1f){
            titleTextSize -= 2;
        }

        // Tablets fit more tabs per screen as the scale grows, and each of these branches shrinks
        // the title by 2; a scale of 6 does so only on displays wider than 720 pixels.
        if (largeScreen) {
            if (screenDensityScale >= 9) {
                itemsPerScreen = 8;
                titleTextSize -= 2;
            } else if (screenDensityScale >= 8) {
                itemsPerScreen = 7;
                titleTextSize -= 2;
            } else if (screenDensityScale >= 7) {
                itemsPerScreen = 6;
                titleTextSize -= 2;
            } else if (screenDensityScale >= 6) {
                if (displayMetrics.widthPixels > 720) {
                    itemsPerScreen = 5;
                    titleTextSize -= 2;
                }
            }
        }

        // With no more tabs than fit on one screen there is nothing to scroll to, so the right
        // arrow starts disabled.
        if (sizeTypeKeys.size() <= itemsPerScreen) {
            setArrowEnabled(rightArrow, false);
        }

        // The screen width minus two 26dp arrow areas and itemsPerScreen + 1 separators, shared by
        // the tabs. Example: at 1080 pixels, density 3 and 4 per screen: 1080 - 78*2 - 3*5 = 909,
        // and 909 / 4 = 227.25, so the width is 227.
        sizeItemWidth = (int) ((displayMetrics.widthPixels - (int) (displayMetrics.density * 26.0f) * 2
                - (int)(1 * displayMetrics.density + 0.5) * (itemsPerScreen + 1)) / itemsPerScreen);
        sizeItemHeight = (int) (50.0f * displayMetrics.density);
        sizeViews = new View[sizeTypeKeys.size()];

        sizesBarLayout = findViewById(R.id.sizesBar_layout);
        sizesContainer = findViewById(R.id.container_size_bar);

        // 1dp rounded to the nearest pixel, the same value used for the separators in the width
        // formula above.
        separatorWidth = (int) (1 * displayMetrics.density + 0.5);
        separatorHeight = (int) (30.0f * displayMetrics.density);

        // Sized for the leading separator plus one after each tab, so the loop below can write
        // index i + 1.
        separatorViews = new ImageView[sizeTypeKeys.size() + 1];

        separatorViews[0] = new ImageView(context);
        separatorViews[0].setBackgroundColor(Color.argb(0, 255, 255, 255));
        separatorViews[0].setLayoutParams(new LinearLayout.LayoutParams(separatorWidth, separatorHeight));
        sizesBarLayout.addView(separatorViews[0]);

        itemOffsets = new int[sizeTypeKeys.size()];

        // Views are added to the bar as separator, tab 0, separator, tab 1, and so on, ending with
        // a separator; createSizeView must run in this order because it reads itemOffsets[i - 1].
        for (int i = 0; i < sizeTypeKeys.size(); i++) {
            sizeViews[i] = createSizeView(i);
            sizesBarLayout.addView(sizeViews[i]);
            separatorViews[i + 1] = new ImageView(context);
            separatorViews[i + 1].setBackgroundColor(Color.argb(0, 255, 255, 255));
            separatorViews[i + 1].setLayoutParams(new LinearLayout.LayoutParams(separatorWidth, separatorHeight));
            sizesBarLayout.addView(separatorViews[i + 1]);
        }

        // Needs sizeViews and sizeTypeKeys fully built, so it runs after the loop.
        lastScreenFirstIndex = getlastScreenFirstItemIndex();

    }

    /**
     * Single-step mode: curItemIndex is first clamped to the last screen's first tab, then moved
     * back one, and moved back once more when findEaselIndexInScreen finds an easel above index 0
     * within a screenful from the new position. Example: curItemIndex 3 with an easel at 4 moves
     * to 2, finds the easel, and ends at 1.
     */
    protected void onClickLeftArrow() {
        if (!useSingleStep) {
            // Target is one tab width to the left; the loop snaps to the first separator within
            // half a tab width of it and updates the arrows with that separator's index.
            int scrollx = scrollView.getScrollX() - sizeItemWidth;
            for (int i = 0; i < separatorViews.length; i++) {
                if (Math.abs(scrollx - separatorViews[i].getLeft()) <= sizeItemWidth / 2) {
                    scrollView.smoothScrollTo(separatorViews[i].getLeft(), 0);
                    updateArrows(i);
                    break;
                }
            }
        } else {
            // The arrows can leave curItemIndex beyond the last screen's first tab; clamping here
            // makes the first left click take effect visibly.
            if (curItemIndex > lastScreenFirstIndex) {
                curItemIndex = lastScreenFirstIndex;
            }
            // Already at the first tab: no scroll and no arrow change.
            if (curItemIndex <= 0) {
                return;
            }
            curItemIndex -= 1;
            int leftItem = findEaselIndexInScreen(curItemIndex);

            if (leftItem > 0){
                if (curItemIndex > 0) {
                    curItemIndex -= 1;
                }
            }else if(leftItem == -2){
                Logger.e("test","onClickLeftArrow--->error!");
            }

            // Set before the smooth scroll starts; the scroll view's end callback clears it.
            scrolling = true;
            scrollView.smoothScrollTo(sizeViews[curItemIndex].getLeft(), 0);
            updateArrows(curItemIndex);
        }
    }

    /**
     * Single-step mode moves forward one tab, and one more when an easel lies within a screenful
     * from the new index. It stops at the last tab, and on -2 (the scan ran off the end before
     * finding an easel) it returns without scrolling or updating the arrows.
     */
    protected void onClickRightArrow() {
        if (!useSingleStep) {
            int scrollx = scrollView.getScrollX() + sizeItemWidth;
            for (int i = 0; i < separatorViews.length; i++) {
                if (Math.abs(scrollx - separatorViews[i].getLeft()) <= sizeItemWidth / 2) {
                    scrollView.smoothScrollTo(separatorViews[i].getLeft(), 0);
                    updateArrows(i);
                    break;
                }
            }
        } else {
            // At the last tab there is no further tab to move to.
            if (curItemIndex >= sizeViews.length - 1) {
                return;
            }

            curItemIndex += 1;
            int rightItem = findEaselIndexInScreen(curItemIndex);
            if (rightItem > 0) {
                // The second step is skipped if it would pass the last tab; in that case the
                // method returns after the first increment without scrolling.
                if (curItemIndex >= sizeViews.length - 1) {
                    return;
                }
                curItemIndex += 1;
            }else if(rightItem == -2){
                Logger.e("test","onClickRightArrow--->error!");
                return;
            }
            scrolling = true;
            scrollView.smoothScrollTo(sizeViews[curItemIndex].getLeft(), 0);

            updateArrows(curItemIndex);
        }
    }

    /**
     * The jump runs 100 ms later on a Handler bound to the calling thread's looper, so it uses the
     * tab positions as they stand when it runs rather than when it was requested. It uses
     * scrollTo, which jumps without animating and does not set the scrolling flag.
     */
    protected void scrollToItem(final int index) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setcurItemIndex(index);
                scrollView.scrollTo(sizeViews[index].getLeft(), 0);
                updateArrows(index);
            }
        };

        Handler handler = new Handler();
        handler.postDelayed(runnable, 100);

    }

    /**
     * A disabled button is also dimmed to about half opacity, so its state shows even though the
     * image stays.
     */
    protected void setArrowEnabled(ImageButton btn, Boolean enabled) {
        if (enabled) {
            btn.setImageAlpha(255);
            btn.setEnabled(true);
        } else {
            btn.setImageAlpha(125);
            btn.setEnabled(false);
        }
    }

    /**
     * Builds one tab for sizeTypeKeys[index]: it sets the widths and text, records the tab's
     * right-edge offset, wires touch and click handling, and binds the sale icon for 8x10 and
     * retro tabs. It reads itemOffsets[index - 1] and adds to runningOffset, so tabs must be built
     * in index order.
     */
    protected View createSizeView(int index) {
        View mainView;
        mainView = inflater.inflate(R.layout.size_tab_item, null, true);
        SizeTabHolder holder = new SizeTabHolder();
        holder.position = index;
        holder.root = (ViewGroup) mainView.findViewById(R.id.root_size_tab_item);
        holder.layoutText = (LinearLayout) mainView.findViewById(R.id.layout_text);
        holder.sizeText = (SizeTextView) mainView.findViewById(R.id.text_size);
        holder.qtyText = (TextView) mainView.findViewById(R.id.text_qty);

        holder.sizeText.setSingleLine();
        holder.sizeText.setTextSize(titleTextSize);
        // Local copy, so the field keeps its base size and the font-scale reduction is worked out
        // the same way for every tab.
        int qtyTextSize = this.qtyTextSize;
        if(fontScale>=1.3f){
            qtyTextSize -= 4;
        }else if(fontScale>=1.2f){
            qtyTextSize -= 3;
        }else if(fontScale>=1.1f){
            qtyTextSize -= 2;
        }
        holder.qtyText.setTextSize(qtyTextSize);

        if (titleTypeface != null){
            holder.sizeText.setTypeface(titleTypeface);
        }

        if (qtyTypeface != null){
            holder.qtyText.setTypeface(qtyTypeface);
        }

        String sizeType = sizeTypeKeys.get(index);
        String displayedSizeName = sizeTypeNames.get(index);
        int width = sizeItemWidth;
        LinearLayout.LayoutParams layoutParams = null;

        // Only in single-step mode do easel and wallet tabs get their own widths; otherwise they
        // fall through to the standard width in the else branch.
        if (sizeType != null &&
                ((ProductController.isEaselType(sizeType)) || ProductController.isWalletType(sizeType)) && useSingleStep) {
            if (ProductController.isEaselType(sizeType)) {
                holder.isEasel = true;
                // Example: a 227-pixel standard tab gives an easel width of (int) 340.5 = 340; a
                // wallet tab in the FR locale gives (int) 306.45 = 306, and elsewhere it keeps
                // 227.
                width = (int) (sizeItemWidth * 1.5);
            } else if (ProductController.isWalletType(sizeType)) {
                holder.isWallet = true;
                if(LocaleUtils.isFR()){
                    width = (int) (sizeItemWidth * 1.35);
                }
            }

            holder.sizeText.setWidth(width);
            holder.sizeText.setHeight(sizeItemHeight);
            holder.qtyText.setWidth(width);
            holder.qtyText.setHeight(sizeItemHeight);

            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, sizeItemHeight);
            params.width = width;
            holder.root.setLayoutParams(params);

            if (screenDensityScale < 4) {
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                textParams.leftMargin = 0;
                textParams.rightMargin = 0;
                holder.layoutText.setLayoutParams(textParams);
            } else {
                if(LocaleUtils.isDE() || LocaleUtils.isAT()){
                    holder.root.setPadding((int) (3.0f * displayMetrics.density), 0, (int) (3.0f * displayMetrics.density), 0);
                }else {
                    if (LocaleUtils.isDE())
                    {
                        holder.root.setPadding((int) (5.0f * displayMetrics.density), 0, (int) (5.0f * displayMetrics.density), 0);
                    }
                }
            }

            layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            // Top margin in raw pixels, chosen by density bucket rather than scaled from dp.
            if(displayMetrics.densityDpi>=480){
                layoutParams.topMargin = 7;
            }else if(displayMetrics.densityDpi>=360){
                layoutParams.topMargin = 5;
            }else if(displayMetrics.densityDpi>=240){
                layoutParams.topMargin = 2;
            }else{
                layoutParams.topMargin = 0;
            }
            layoutParams.leftMargin = (int) (10f * displayMetrics.density);
        }else{
            holder.isEasel = false;
            holder.sizeText.setWidth(sizeItemWidth);
            holder.sizeText.setHeight(sizeItemHeight);
            holder.qtyText.setWidth(sizeItemWidth);
            holder.qtyText.setHeight(sizeItemHeight);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(sizeItemWidth, sizeItemHeight);
            params.width = sizeItemWidth;
            holder.root.setLayoutParams(params);
            layoutParams = new LinearLayout.LayoutParams(sizeItemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 10;
            holder.layoutText.setLayoutParams(layoutParams);
        }

        // A fresh params object that takes only the width chosen above, with the tab height; it
        // replaces whatever was set on layoutText earlier. Its width is also used for the offsets
        // and the sale-icon position.
        layoutParams = new LinearLayout.LayoutParams(layoutParams.width, sizeItemHeight);
        holder.layoutText.setLayoutParams(layoutParams);

        mainView.setTag(holder);
        // The text view's tag holds the size-type key, while the root's tag holds the holder.
        holder.sizeText.setTag(sizeType);

        String sizeTypeMainKey = sizeType;

        // For easel sizes a non-empty displayName from the size info comes first; otherwise the
        // label is built from the dimensions and the localized mini-name string.
        if (ProductController.isEaselType(sizeTypeMainKey) == true) {
            if (sizeTypeMainKey.equalsIgnoreCase("easel_8x10") == true){
                ProductController.SizeController leatherData = ProductController.sharedController().getSizeInfo(sizeTypeMainKey);
                if (leatherData != null && TextUtils.isEmpty(leatherData.displayName) == false) {
                    holder.sizeText.setText(leatherData.displayName);
                } else {
                    String sizeName = "8\u00D710 " + LocaleUtils.getString(R.string.TXT_EASEL_SIZE_MINI_NAME);
                    holder.sizeText.setText(sizeName);
                }
            }

            else if (sizeTypeMainKey.equalsIgnoreCase("easel_5x5") == true){
                ProductController.SizeController leatherData = ProductController.sharedController().getSizeInfo(sizeTypeMainKey);
                if (leatherData != null && TextUtils.isEmpty(leatherData.displayName) == false){
                    holder.sizeText.setText(leatherData.displayName);
                }
                else{
                    String sizeName = "5\u00D75 " + LocaleUtils.getString(R.string.TXT_EASEL_SIZE_MINI_NAME);
                    holder.sizeText.setText(sizeName);
                }
            }else{
                ProductController.SizeController leatherData = ProductController.sharedController().getSizeInfo(sizeTypeMainKey);

                if (leatherData != null && TextUtils.isEmpty(leatherData.displayName) == false){
                    holder.sizeText.setText(leatherData.displayName);
                }
                else{
                    String sizeName = "5\u00D77 " + LocaleUtils.getString(R.string.TXT_EASEL_SIZE_MINI_NAME);
                    holder.sizeText.setText(sizeName);
                }
            }
        }
        else if (ProductController.isWalletType(sizeTypeMainKey)) {
            holder.sizeText.setText(LocaleUtils.getString(R.string.TXT_SIZETYPE_WALLET));
        }
        else if (ProductController.isRetroType(sizeTypeMainKey)) {
            holder.sizeText.setText(LocaleUtils.getString(R.string.TXT_SIZETYPE_RETRO));
        }else {
            // Other sizes use their display name, with each space replaced by the single character
            // that UnicodeToString builds from the given hex code.
            String sizeNameNew = displayedSizeName;
            sizeNameNew = sizeNameNew.replace(" ", SizesViewBar.UnicodeToString("2009"));
            holder.sizeText.setText(sizeNameNew);
        }

        /* set gravity */
        holder.sizeText.setGravity(Gravity.CENTER);

        /* horizontal offset of this item in the bar */
        int offset = 0;
        // The tab's left x is the previous tab's right edge plus one separator. Example with
        // 3-pixel separators and 227-pixel tabs: tab 0 starts at 3 and ends at 230, and tab 1
        // starts at 233 and ends at 460.
        if (holder.position > 0){
            offset = itemOffsets[holder.position - 1];
        }
        offset += separatorWidth;

        // runningOffset moves past the separator before this tab, and then past the tab itself
        // below, so it matches itemOffsets after each call.
        runningOffset += separatorWidth;

        /* 8x10 show the sale icon */
        if (SelectSizeActivity.isShow8x10Sale() && ProductController.isSize8x10(sizeType)){
            bindSaleIconListener(false, holder.sizeText, layoutParams, offset);
        }

        itemOffsets[index] = runningOffset + layoutParams.width;
        runningOffset += layoutParams.width;

        holder.sizeText.setText(new SpannableString(holder.sizeText.getText()));

        // The touch handler returns false, so the event is not consumed and the click listener on
        // the next line still fires.
        mainView.setOnTouchListener((v, event) -> onItemTouch(v, event));

        mainView.setOnClickListener(v -> onItemClick(v));

        /* retro style show the sale icon */
        if (ProductController.isRetroType(sizeTypeMainKey) && getContext() instanceof SelectSizeActivity
                && ((SelectSizeActivity) getContext()).isShowRetroSale()){
            bindSaleIconListener(true, holder.sizeText, layoutParams, offset);
        }

        return mainView;
    }

    /**
     * Recolours the touched tab for the current action; returning false leaves click handling to
     * the view.
     */
    private boolean onItemTouch(View v, MotionEvent event){
        SizeTabHolder holder = (SizeTabHolder) v.getTag();
        int vindex = holder.position;
        setItemTextColorByTouch(vindex, event);
        return false;
    }

    /**
     * Reports the tab's size-type key, found from the holder's position, to the listener if one is
     * set.
     */
    private void onItemClick(View v){
        SizeTabHolder holder = (SizeTabHolder) v.getTag();
        int vindex = holder.position;
        if (this.listener != null) {
            String selectedType = this.sizeTypeKeys.get(vindex);
            this.listener.onSizeClick(selectedType);
        }
    }

    /**
     * Binds the icon placement to text size changes; the layout params and offset are captured
     * from the moment the tab was built.
     */
    private void bindSaleIconListener(boolean isRetroStyle, SizeTextView textView, LinearLayout.LayoutParams layoutParams, int offset) {
        textView.setTextSizeChangeListener((oldSize, newSize) ->
                showSaleIcon(isRetroStyle, textView, layoutParams, offset, oldSize, newSize));
    }

    /**
     * Only one sale icon exists per bar: any earlier one is detached and a new 8dp icon is
     * positioned over the given tab in the container, in absolute pixels.
     */
    private void showSaleIcon(boolean isRetroStyle, SizeTextView textView, LinearLayout.LayoutParams layoutParams,
                              int offset, float oldSize, float newSize) {
        if (isRetroStyle){
            // Checked again at callback time, since the activity's retro-sale flag may have
            // changed since the tab was built.
            if (!(getContext() instanceof SelectSizeActivity) || !((SelectSizeActivity) getContext()).isShowRetroSale()){
                return;
            }
        }

        if (saleIcon != null && saleIcon.getParent() != null) {
            ((ViewGroup) saleIcon.getParent()).removeView(saleIcon);
        }
        saleIcon = new ImageView(getContext());
        saleIcon.setImageResource(R.drawable.icon_sale);
        if (isRetroStyle){
            saleIcon.setColorFilter(getResources().getColor(R.color.color_ff0054));
        }
        FrameLayout.LayoutParams lpSale = new FrameLayout.LayoutParams(
                DeviceUtils.dp2px(8),
                DeviceUtils.dp2px(8));
        // Centres the 8dp icon vertically within the top 60% of the tab height, then moves it down
        // by the text view's top padding.
        lpSale.topMargin = (int) (((sizeItemHeight * 0.6f) - DeviceUtils.dp2px(8)) / 2.0f) + textView.getPaddingTop();

        Rect widthRoot = new Rect();
        textView.getPaint().getTextBounds("" + textView.getText(), 0, textView.getText().length(), widthRoot);

        Rect widthWrap = new Rect();
        // Inserting a space after the first character and measuring again gives, from the width
        // difference, an approximate width of one space in this paint.
        StringBuilder sb = new StringBuilder("" + textView.getText());
        if (sb.length() >= 1) {
            sb.insert(1, " ");
        }
        textView.getPaint().getTextBounds(sb.toString(), 0, sb.toString().length(), widthWrap);

        // calculate left margin
        int leftMargin = (int) ((layoutParams.width - widthRoot.width()) / 2f
                - (widthWrap.width() - widthRoot.width())
                - DeviceUtils.dp2px(8));
        
        // Left margin = half the free space beside the text, minus one space width, minus the icon
        // width, plus the tab's offset in the bar. Example: tab 227, text 100, space 8, icon 24 →
        // (int)(63.5 - 8 - 24) = 31, plus offset 3 = 34.
        lpSale.leftMargin = leftMargin + offset;
        lpSale.gravity = Gravity.TOP | Gravity.LEFT;

        saleIcon.setLayoutParams(lpSale);
        saleIcon.setVisibility(View.VISIBLE);

        // The add is posted to the container's queue; by the time it runs a newer call may have
        // replaced saleIcon, and then this icon is not added.
        final ImageView icon = saleIcon;
        sizesContainer.post(new Runnable() {
            @Override
            public void run() {
                if (icon == saleIcon) {
                    sizesContainer.addView(icon, lpSale);
                }
            }
        });
    }

    /**
     * Only hides the current icon; it stays attached to the container.
     */
    public void hideSaleIcon(){
        if (saleIcon != null){
            saleIcon.setVisibility(GONE);
        }
    }

    /**
     * True when any size-type key is a retro type; false when the key list was never loaded.
     */
    public boolean hasRetroType(){
        if (sizeTypeKeys == null){
            return false;
        }

        for (String styleType : sizeTypeKeys){
            if (ProductController.isRetroType(styleType)){
                return true;
            }
        }
        return false;
    }

    /**
     * DOWN and MOVE get the pressed colour; any other action (such as UP or CANCEL) restores white
     * for the focused tab or the normal colour for the rest.
     */
    protected void setItemTextColorByTouch(int index, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            ((SizeTabHolder) sizeViews[index].getTag()).sizeText.setTextColor(-10758442);
            ((SizeTabHolder) sizeViews[index].getTag()).qtyText.setTextColor(-10758442);
        } else if (focusItemIndex == index) {
            ((SizeTabHolder) sizeViews[index].getTag()).sizeText.setTextColor(Color.WHITE);
            ((SizeTabHolder) sizeViews[index].getTag()).qtyText.setTextColor(Color.WHITE);
        } else {
            /* reset */
            ((SizeTabHolder) sizeViews[index].getTag()).sizeText.setTextColor(-4194305);
            ((SizeTabHolder) sizeViews[index].getTag()).qtyText.setTextColor(-4194305);
        }
    }

    public void setcurItemIndex(int selected) {
        curItemIndex = selected;
    }

    public int getcurItemIndex() {
        return curItemIndex;
    }

    /**
     * Returns the first tab whose left edge is at or right of the scroll position, or 0 when none
     * is.
     */
    public int getFirstVisibleIndex(){
        for (int i = 0; i < sizeViews.length; i++) {
            if (sizeViews[i] != null && scrollView != null &&
                    sizeViews[i].getLeft() - scrollView.getScrollX() >= 0) {
                return i;
            }
        }

        return 0;
    }

    public int getfocusItemIndex() {
        return focusItemIndex;
    }

    /**
     * Colours the chosen tab white and all others in the normal colour; focusItemIndex changes
     * only when index matches a tab, so an out-of-range index unfocuses every tab and keeps the
     * old index.
     */
    public void setSizeViewFocus(int index) {
        for (int i = 0; i < sizeViews.length; i++) {
            if (i == index) {
                ((SizeTabHolder) sizeViews[i].getTag()).sizeText.setTextColor(Color.WHITE);
                ((SizeTabHolder) sizeViews[i].getTag()).qtyText.setTextColor(Color.WHITE);
                focusItemIndex = i;
            } else {
                ((SizeTabHolder) sizeViews[i].getTag()).sizeText.setTextColor(-4194305);
                ((SizeTabHolder) sizeViews[i].getTag()).qtyText.setTextColor(-4194305);
            }
        }
    }

    /**
     * In single-step mode the state comes mostly from curItemIndex, and the argument is compared
     * only with lastScreenFirstIndex; a first tab always wins over the last-screen case. In
     * multi-step mode the argument is a separator index compared with the tab count.
     */
    public void updateArrows(int index) {
        boolean showLeftArrow = false;
        boolean showRightArrow = false;
        if (useSingleStep) {
            if (curItemIndex == 0) {
                showLeftArrow = false;
                showRightArrow = true;
            } else if (curItemIndex == sizeViews.length - 1 || lastScreenFirstIndex == index) {
                showLeftArrow = true;
                showRightArrow = false;
            } else if (curItemIndex > 0 && curItemIndex < sizeViews.length - 1) {
                showLeftArrow = true;
                showRightArrow = true;
            } else {
                return;
            }

            setArrowEnabled(leftArrow, showLeftArrow);
            setArrowEnabled(rightArrow, showRightArrow);
        } else {
            // Example with 4 per screen and 10 tabs: index 0 disables the left arrow, index 6 or
            // more disables the right arrow, and indexes 1 to 5 enable both.
            if (itemsPerScreen == sizeTypeKeys.size()) {
                showLeftArrow = false;
                showRightArrow = false;
            } else if (index == 0) {
                showLeftArrow = false;
                showRightArrow = true;
            } else if (index >= sizeTypeKeys.size() - itemsPerScreen) {
                showLeftArrow = true;
                showRightArrow = false;
            } else {
                showLeftArrow = true;
                showRightArrow = true;
            }

            setArrowEnabled(leftArrow, showLeftArrow);
            setArrowEnabled(rightArrow, showRightArrow);
        }
    }

    protected void onScrollChanged(int scrollOffset) {

    }

    protected void setType(int curState) {
    }

    public void updateQuantities(Cart.CartItem cartItem) {
        updateQuantitiesWithScroll(cartItem, true);
    }

    /**
     * For each tab: if scrolling is requested and the key matches the cart item's last selected
     * size (ignoring case), a delayed jump is scheduled; then the quantity text and its spoken
     * description are refreshed. A null cart item sets both to null.
     */
    public void updateQuantitiesWithScroll(Cart.CartItem cartItem, boolean scroll) {
        for (int i = 0; i < sizeTypeKeys.size(); i++) {
            if (scroll) {
                if (cartItem != null) {
                    if (cartItem.getLastSelectSize() != null && cartItem.getLastSelectSize().compareToIgnoreCase(sizeTypeKeys.get(i)) == 0){
                        scrollToItem(i);
                    }
                }
            }
            // getQuantityText and getQuantityDescription are protected and can be overridden to
            // change the text without changing this loop.
            String txtString = getQuantityText(cartItem, sizeTypeKeys.get(i));
            SizeTabHolder holderNew = (SizeTabHolder) sizeViews[i].getTag();
            holderNew.qtyText.setText(txtString);

            txtString = getQuantityDescription(cartItem, sizeTypeKeys.get(i));
            holderNew.qtyText.setContentDescription(txtString);
        }
    }

    /**
     * Returns the localized quantity label followed by the cart's count for this type, or null
     * with no cart item.
     */
    protected String getQuantityText(Cart.CartItem cartItem, String type) {
        if (cartItem == null)
            return null;

        int quantity = cartItem.getCount(type);

        int total = quantity + 0;

        return LocaleUtils.getString(R.string.TXT_QTY) + " " + total;
    }

    /**
     * Like getQuantityText, but for accessibility: it appends the selected marker when this type's
     * tab is the focused one. A type not in the key list is treated as index 0.
     */
    protected String getQuantityDescription(Cart.CartItem cartItem, String type) {
        if(cartItem == null)
            return null;
        int quantity = cartItem.getCount(type);

        int total = quantity + 0;
        int selectedIndex = 0;
        for (int j = 0; j < this.sizeTypeKeys.size(); j++) {
            if (this.sizeTypeKeys.get(j).equalsIgnoreCase(type)) {
                selectedIndex = j;
                break;
            }
        }
        String selected = selectedIndex == this.getfocusItemIndex() ? LocaleUtils.getString(R.string.TXT_SELECTED) : "";
        return LocaleUtils.getString(R.string.TXT_QUANTITY) + " " + total + LocaleUtils.getString(R.string.TXT_BUTTON_COMMA) + selected;
    }

    /**
     * Callbacks from the bar to its owner: onSizeClick gets the clicked tab's size-type key, and
     * onScrollSettled gets the scroll offset once a scroll ends.
     */
    public interface SizeBarListener {
        void onSizeClick(String position);

        void onScrollSettled(SizesViewBar sizesBar, int offset);

        void onRangeChanged(int leftIndex, int rightIndex);
    }

    /**
     * Stored as each tab root's tag; position is the tab's index in sizeTypeKeys and sizeViews.
     */
    public static class SizeTabHolder {
        int position;
        boolean isEasel = false;
        boolean isWallet = false;
        ViewGroup root;
        LinearLayout layoutText;
        SizeTextView sizeText;
        TextView qtyText;
    }

    public View[] getSizeViews() {
        return sizeViews;
    }

    public void resetScroll() {
        if (scrollView != null) {
            scrollView.reset();
        }
    }

    public ImageButton getLeftArrow() {
        return leftArrow;
    }

    public ImageButton getRightArrow() {
        return rightArrow;
    }

    /* converts groups of four hex digits into characters */
    public static String UnicodeToString(String str) {
        // Reads the input in groups of four hex digits, turning each group into one char; leftover
        // digits after the last full group are dropped, and empty input returns null. An 8-digit
        // input gives two characters, and a 6-digit input gives one.
        String result = null;
        String strValue = null;
        for (int i = 0; i < str.length(); i++) {
            if (strValue == null) {
                strValue = String.valueOf(str.charAt(i));
            } else {
                strValue += str.charAt(i);
            }
            if (i % 4 == 3) {
                if (strValue != null) {
                    if (result == null) {
                        result = String.valueOf((char) Integer.valueOf(strValue, 16)
                                .intValue());
                    } else {
                        result += String.valueOf((char) Integer.valueOf(strValue, 16)
                                .intValue());
                    }
                }
                strValue = null;
            }
        }
        return result;
    }

    /* reads the system font scale through reflection */
    protected float getSystemFontScale(){
        // Reads the system font scale through reflection on the activity manager; any reflection
        // failure is printed and the default 1.0 is returned.
        float fontScale = 1.0f;
        try {
            Class<?> clazz = Class.forName("android.app.ActivityManagerNative");
            try {
                Object mIActivityManager = clazz.getMethod("getDefault").invoke(clazz);
                clazz = mIActivityManager.getClass();
                Configuration configuration = (Configuration) clazz.getMethod("getConfiguration").invoke(mIActivityManager);
                // The reflected Configuration is copied into the reused fontConfiguration field,
                // and the scale is read from that copy.
                fontConfiguration.updateFrom(configuration);
                fontScale = fontConfiguration.fontScale;
            } catch (IllegalArgumentException | SecurityException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return fontScale;
    }

    /**
     * Scans up to itemsPerScreen keys starting at itemIndex and returns the index of the first
     * easel. It returns -1 when a full screenful has no easel, and -2 when the list ends before an
     * easel is found or a screenful is scanned.
     */
    public int findEaselIndexInScreen(int itemIndex) {
        int easelIndex = -1;

        for (int i = 0; i < itemsPerScreen; i++) {
            if (itemIndex + i >= sizeTypeKeys.size()) {
                Logger.e("test", "IsBigItemInScreen--->error!");
                easelIndex = -2;
                break;
            }
            String curItemSizeTypeMainKey = sizeTypeKeys.get(itemIndex + i);
            if (curItemSizeTypeMainKey != null && ProductController.isEaselType(curItemSizeTypeMainKey)) {
                easelIndex = itemIndex + i;
                break;
            }
        }
        return easelIndex;
    }

    /**
     * Counts slots from index onward, with an easel counting as two, over at most itemsPerScreen
     * tabs; once the count passes itemsPerScreen it returns index + 2 if it overshot by two, else
     * index + 1, and -1 if the tabs fit. Example with 4 per screen: an easel, two standard tabs
     * and an easel give 2, 3, 4, 6, so it returns index + 2.
     */
    public int findLastEaselIndexInScreen(int index) {
        int easelIndex = -1;
        int count = 0;
        for (int i = index; i < sizeViews.length ; i++) {
            if (i - index > itemsPerScreen-1){
                break;
            }

            String curItemSizeTypeMainKey = sizeTypeKeys.get(i);
            if (curItemSizeTypeMainKey != null && ProductController.isEaselType(curItemSizeTypeMainKey))
            {
                count += 2;
            }else {
                count += 1;
            }

            if (count > itemsPerScreen){
                if(count == itemsPerScreen+2){
                    easelIndex = index + 2;
                }else{
                    easelIndex = index + 1;
                }
                break;
            }
        }
        return easelIndex;
    }

    /**
     * Bounds- and null-checked easel test; invalid input is logged and treated as not an easel.
     */
    public boolean isEaselItem(int index) {
        if (index < 0 || index >= sizeTypeKeys.size()) {
            Logger.e("test", "IsEaselItem--->error! index is wrong");
            return false;
        }
        String curItemSizeTypeMainKey = sizeTypeKeys.get(index);
        if(curItemSizeTypeMainKey == null){
            Logger.e("test", "IsEaselItem--->error! sizetypeMainKey==null");
            return false;
        }

        return ProductController.isEaselType(curItemSizeTypeMainKey);
    }

    /**
     * Returns the float count computed in the constructor, such as 3 on low-resolution devices or
     * 8 on the largest tablets.
     */
    public float getsizeCountInOneScreen(){
        return itemsPerScreen;
    }

    // first item index of the last screen
    public int getlastScreenFirstItemIndex() {
        // Walks back from the last tab, counting easels as two slots, until a screen is filled: an
        // exact fill returns that tab, and an overfill returns the tab after it. Example with 4
        // per screen and keys a, easel, b, c, d: counts 1, 2, 3, then 5, so it returns 2. If all
        // tabs fit, it returns 0.
        int index = 0;
        int count = 0;
        String curItemSizeTypeMainKey = null;
        for(int i = sizeViews.length -1; i >=0 ; i--){
            curItemSizeTypeMainKey = sizeTypeKeys.get(i);
            if (curItemSizeTypeMainKey != null && ProductController.isEaselType(curItemSizeTypeMainKey))
            {
                count += 2;
            }else {
                count += 1;
            }

            if(count == itemsPerScreen){
                index = i;
                break;
            }else if(count > itemsPerScreen){
                index = i+1;
                break;
            }
        }
        return index;
    }


    /**
     * Returns the index of the first easel tab, or -1 when there is none.
     */
    public int getFirstEaselIndex(){
        int index = -1;
        for(int i = 0; i< sizeViews.length; i++){
            String curItemSizeTypeMainKey = sizeTypeKeys.get(i);
            if (curItemSizeTypeMainKey != null && ProductController.isEaselType(curItemSizeTypeMainKey))
            {
                index = i;
                break;
            }
        }
        return index;
    }
}
