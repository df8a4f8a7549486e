/*
 * Builds a horizontally scrolling bar of size tabs, one per size key from ProductController, with
 * a thin divider before the first tab and after each tab, and tracks which tab has focus. The
 * constructor sets the title text size and how many tabs fit on one screen from the screen
 * diagonal, the tablet flag and the system font scale. It then derives the tab width, builds every
 * tab with createSizeView, and finally computes lastScreenFirstIndex. Tab clicks pass the tab's
 * size key to the listener, and settled scrolls are forwarded to listener.onScrollSettled.
 * updateQuantitiesWithScroll writes a quantity label on each tab and can schedule a delayed scroll
 * to the cart item's last selected size.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.wrenda.commonlibrary.tools.FontManager;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;

import java.lang.reflect.InvocationTargetException;

public class SizesViewBarD extends SizesViewBar {
    /**
     * getSystemFontScale copies the system configuration into this instance and then reads
     * fontScale from it.
     */
    protected Configuration configuration = new Configuration();
    
    @SuppressWarnings("deprecation")
	public SizesViewBarD(Context context, SizeBarListener listener, boolean isCouponCode) {
        super(context);
        // This is the default for phones. Only tablets with a diagonal of 6 or more replace it, in
        // the block further down.
        itemsPerScreen = 4.5f;
        this.context = context;
        // Coupon mode starts focus at index 1 rather than 0, and it also selects the coupon key
        // and name lists below.
        if(isCouponCode)
            this.startFlag = 1;
        else
            this.startFlag = 0;
        this.focusItemIndex = this.startFlag;

        inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.selectsize_sizesbar_d, this, true);
        
        int font_medium = R.raw.roboto_medium;
        int font_regular = R.raw.roboto_regular;
        // Shared SizeBarFonts typefaces are used when they are set. Otherwise each typeface is
        // loaded by FontManager from a raw font resource.
        if (SizeBarFonts.medium != null) {
        	titleTypeface = SizeBarFonts.medium;
        }
        else {
        	titleTypeface = FontManager.getInstance().getTypeface(font_medium, true);
        }
        if (SizeBarFonts.regular != null) {
        	qtyTypeface = SizeBarFonts.regular;
        }
        else {
        	qtyTypeface = FontManager.getInstance().getTypeface(font_regular, true);
        }

        this.listener = listener;
        sizeTypeKeys = ProductController.sharedController().getSizeKeys(isCouponCode);
        sizeTypeNames = ProductController.sharedController().getSizeNames(isCouponCode);
        scrollView = (FixedHorizontalScrollView) findViewById(R.id.s_layout);
        // The callback that carries a position is forwarded only when a listener is set. The
        // no-argument callback clears the scrolling flag whether or not a listener exists.
        scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnEndScrollListener() {
            @Override
            public void onEndScroll(FixedHorizontalScrollView scrollView, int currentScroll) {
                if (SizesViewBarD.this.listener != null) {
                	Logger.d("test", "onEndScroll");
                    SizesViewBarD.this.listener.onScrollSettled(SizesViewBarD.this, currentScroll);
                }
            }
			@Override
			public void onEndScroll() {
				scrolling = false;
			}
        });
        
        
        displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        
        largeScreen = PurpleRainApp.getLastInstance().isTablet();
        // screenDensityScale receives screenDiagonal(). Every threshold below compares against that value.
        screenDensityScale = PurpleRainApp.getLastInstance().screenDiagonal();
        // Worked example: a diagonal of 3.7 on a 320 px wide display gives 18 − 2 = 16. A font
        // scale of 1.15 then brings it to 14.
        if (screenDensityScale < 4)
        {

        	titleTextSize = 18;
        	if(displayMetrics.widthPixels <= 320)
                titleTextSize = titleTextSize - 2;
        }
        else
        {
        	titleTextSize = 19;
        }
        
        fontScale = getSystemFontScale();
        
        // The highest threshold is checked first, so only one reduction ever applies: −4, −3 or
        // −2. A scale below 1.1 leaves the size unchanged.
        if (fontScale >= 1.3f)
        {
            titleTextSize -= 4;
        }
        else if (fontScale >= 1.2f)
        {
            titleTextSize -= 3;
        }
        else if (fontScale >= 1.1f)
        {
            titleTextSize -= 2;
        }
        
        // Worked example: a tablet with a diagonal of 8.5 shows 7 tabs and loses 2 more from the
        // title size. Between 6 and 7 the values change only when the display is wider than 720
        // px. Below 6, a tablet keeps 4.5 tabs.
        if (largeScreen) {
	        if (screenDensityScale >= 9f)
	        {
	        	itemsPerScreen = 8f;
	        	titleTextSize = titleTextSize - 2;
	        }
	        else if (screenDensityScale >= 8f)
	        {
	        	itemsPerScreen = 7f;
	        	titleTextSize = titleTextSize - 2;
	        }
	        else if (screenDensityScale >= 7f)
	        {
	        	itemsPerScreen = 6f;
	        	titleTextSize = titleTextSize - 2;
	        }
	        else if (screenDensityScale >= 6f)
	        {
		        if (displayMetrics.widthPixels > 720) {
		        	itemsPerScreen = 5f;
		        	titleTextSize = titleTextSize - 2;
                }
	        }
        }
        
		// Tab width leaves room for (itemsPerScreen + 1) one-dp dividers and then splits the
		// rest evenly. For example, 1080 px wide, density 3 and 4.5 tabs: the divider is 3 px,
		// (1080 − 3 × 5.5) / 4.5 = 236 px. The fractional count leaves part of a tab showing at
		// the right edge.
		sizeItemWidth = (int)((displayMetrics.widthPixels - (int)(1f * displayMetrics.density + 0.5) * (itemsPerScreen + 1f))/itemsPerScreen);
        // Tab height is 56 dp, for example 168 px at density 3.
        sizeItemHeight = (int)(56f * displayMetrics.density);
        
        // sizeViews matches sizeTypeKeys index for index. separatorViews has one extra slot, so a divider
        // sits before the first tab and after each tab.
        sizeViews = new View[sizeTypeKeys.size()];

        sizesBarLayout = (LinearLayout)findViewById(R.id.sizesBar_layout);
        
        separatorViews = new ImageView[sizeTypeKeys.size() + 1];
    	separatorViews[0] = new ImageView(context);
    	// The leading divider is 1 dp wide, rounded to the nearest pixel, and 38 dp tall. Later
    	// dividers get their width from JsonUtils.dipToPixels(1).
    	LinearLayout.LayoutParams lpEasel = new LinearLayout.LayoutParams((int) (1 * displayMetrics.density + 0.5), (int) (38 * displayMetrics.density));
    	separatorViews[0].setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.circle_avitar_icon_back));
        separatorViews[0].setLayoutParams(lpEasel);
    	sizesBarLayout.addView(separatorViews[0]);
    	
    	// With inJustDecodeBounds set, decodeResource fills only outWidth and outHeight and
    	// decodes no pixels.
    	BitmapFactory.Options sizeOp = new BitmapFactory.Options();
    	sizeOp.inJustDecodeBounds = true;  
        BitmapFactory.decodeResource(context.getResources(), R.drawable.divider, sizeOp);
        int divideWidth = sizeOp.outWidth;
        // Each pass adds a tab and then its divider. The bar's children therefore run divider,
        // tab, divider, …, and separatorViews[i + 1] always follows sizeViews[i].
        for (int i = 0; i < sizeTypeKeys.size(); i++) {
        	sizeViews[i] = createSizeView(i);
        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)sizeViews[i].getLayoutParams();
        		lpEasel.setMargins(0, 0, 0, 0);
        		sizesBarLayout.addView(sizeViews[i], lp);
             	
        		separatorViews[i + 1] = new ImageView(context);
        		separatorViews[i + 1].setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.circle_avitar_icon_back));
    			separatorViews[i + 1].setLayoutParams(new LinearLayout.LayoutParams(JsonUtils.dipToPixels(1), (int) (38 * displayMetrics.density)));
    			sizesBarLayout.addView(separatorViews[i + 1]);
        }
        // This must run after every tab exists, since it walks sizeViews from the end.
        lastScreenFirstIndex = getlastScreenFirstItemIndex();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
    }
    
    
    @Override
    protected void setItemTextColorByTouch(int pos, MotionEvent ev) {
    	
    }
    
    @Override
    protected void scrollToItem(final int index) {
    	// getLeft and the scroll are read 100 ms after the call, when the runnable runs. The
    	// Handler is bound to the looper of the thread that calls scrollToItem.
    	Runnable runnableItem = new Runnable(){
        	public void run(){
        		setcurItemIndex(index);
        		scrollView.scrollTo(sizeViews[index].getLeft(), 0);
        		updateArrows(index);
            }   
       };
       Handler handler = new Handler();
       handler.postDelayed(runnableItem,100);
    }

    @Override
    protected void onScrollChanged(int pos) {
       
    }

    @Override
    protected void setType(int type) {
    	
    }

    @Override
    protected View createSizeView(int position) {

        // Inflating with a null parent attaches no layout params, which is why the root's size is
        // set explicitly in both branches below.
        View layout = inflater.inflate(R.layout. size_tab_item_d, null, true);
        SizeTabHolder holder = new SizeTabHolder();
        holder.position = position;

        holder.root = (ViewGroup) layout.findViewById(R.id.root_size_tab_item);
        holder.layoutText = (LinearLayout) layout.findViewById(R.id.layout_text);
        holder.sizeText = (SizeTextView) layout.findViewById(R.id.text_size);
        holder.qtyText = (TextView) layout.findViewById(R.id.text_qty);
        
        holder.sizeText.setSingleLine();
        holder.sizeText.setTextSize((float)(titleTextSize));
        
        // The quantity text shrinks in the same steps as the title. For example, a qtyTextSize of
        // 14 at font scale 1.25 gives 11.
        int qtySize = qtyTextSize;
        if (fontScale >= 1.3f) 
        {
        	qtySize = qtyTextSize - 4;
        }
        else if (fontScale >= 1.2f) 
        {
        	qtySize = qtyTextSize - 3;
        }
        else if (fontScale >= 1.1f) 
        {
        	qtySize = qtyTextSize - 2;
        }
        holder.qtyText.setTextSize(qtySize);
        // A null typeface leaves the font that came from inflation.
        if (titleTypeface != null) {
            holder.sizeText.setTypeface(titleTypeface);
        }
        if (qtyTypeface != null) {
            holder.qtyText.setTypeface(qtyTypeface);
        }

        String key = sizeTypeKeys.get(position);
        
        // Decoration applies only when useSingleStep is set. Both branches give the tab the
        // same sizeItemWidth × sizeItemHeight.
        if (key != null && 
        		(ProductController.isEaselType(key) || ProductController.isWalletType(key)) &&
            	useSingleStep) {

        	// Only one flag is set, and easel takes priority when a key counts as both easel and
        	// wallet.
        	if (ProductController.isEaselType(key))
        	{
            	holder.isEasel = true;
            }
            else if(ProductController.isWalletType(key))
            {
            	holder.isWallet = true;
            }
        	
    		holder.sizeText.setWidth(sizeItemWidth);
    		holder.sizeText.setHeight(sizeItemHeight);
    		holder.qtyText.setWidth(sizeItemWidth);
    		holder.qtyText.setHeight(sizeItemHeight);
    		LinearLayout.LayoutParams lpParent = new LinearLayout.LayoutParams(sizeItemWidth, sizeItemHeight);
    		lpParent.width = sizeItemWidth;
    		holder.root.setLayoutParams(lpParent);
    		
        	// On screens under 4 the text block becomes wrap-content with no side margins. On
        	// larger screens it keeps its inflated params.
        	if(screenDensityScale < 4){
        		LinearLayout.LayoutParams lpa = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        		lpa.leftMargin = 0;
        		lpa.rightMargin = 0;
        		holder.layoutText.setLayoutParams(lpa);
        	}else{
				if (LocaleUtils.isFR() || LocaleUtils.isDE() || LocaleUtils.isAT()) {
				}
				else if (LocaleUtils.isDE()) {
				}
        	}
        	
        	// These text margins are computed but not applied to the layout
        	LinearLayout.LayoutParams texlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			if(displayMetrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH)
			{
				texlp.topMargin = 7;
			}
			else if(displayMetrics.densityDpi >= DisplayMetrics.DENSITY_360)
			{
				texlp.topMargin = 5;
			}
			else if(displayMetrics.densityDpi >= DisplayMetrics.DENSITY_HIGH)
			{
				texlp.topMargin = 2;
			}
			else {
				texlp.topMargin = 0;
			}
			texlp.leftMargin = (int)(10f * displayMetrics.density);
        }
        else {
        	
        	// This branch resets only isEasel, so isWallet keeps the SizeTabHolder default.
        	holder.isEasel = false;
    		holder.sizeText.setWidth(sizeItemWidth);
    		holder.sizeText.setHeight(sizeItemHeight);
    		holder.qtyText.setWidth(sizeItemWidth);
    		holder.qtyText.setHeight(sizeItemHeight);
    		LinearLayout.LayoutParams lpParent = new LinearLayout.LayoutParams(sizeItemWidth, sizeItemHeight);
			lpParent.width = sizeItemWidth;
    		holder.root.setLayoutParams(lpParent);
			LinearLayout.LayoutParams texlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			texlp.leftMargin = (int)(0f);
			texlp.rightMargin = (int)(0f);
        	holder.layoutText.setLayoutParams(texlp);
        }
        
        // The listeners and setSizeViewFocus read the holder back from this tag. Its position is
        // the index into sizeTypeKeys and sizeViews.
        layout.setTag(holder);

        String sizetype = sizeTypeKeys.get(position);
        String sizename = sizeTypeNames.get(position);
        
        // Easel and wallet tabs show fixed localized strings and ignore sizeTypeNames. Every other
        // tab shows its name with each space replaced by the character that UnicodeToString builds
        // from "2009".
        if(ProductController.isEaselType(sizetype))
		{
			if (LocaleUtils.isFR() || LocaleUtils.isDE() || LocaleUtils.isAT() || LocaleUtils.isIT()) {
			}else if (LocaleUtils.isES()) {
			}
			holder.sizeText.setText(LocaleUtils.getString(com.zalrolix.fpfr.R.string.TXT_EASEL_SIZE_MINI_NAME));
		}
        else if(ProductController.isWalletType(sizetype))
        {
        	holder.sizeText.setText(LocaleUtils.getString(com.zalrolix.fpfr.R.string.TXT_SIZETYPE_WALLET));
        }
        else
        {
            String sizenameTmp = sizename.replace(" ", UnicodeToString("2009"));
        	holder.sizeText.setText(sizenameTmp);
        }
        
        holder.sizeText.setGravity(Gravity.CENTER);

        // Returning false lets the event go on to the click listener below.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SizeTabHolder holder = ((SizeTabHolder) v.getTag());
                setItemTextColorByTouch(holder.position, event);
                return false;
            }
        });

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                // The listener receives the size key for the tapped tab, not its index.
                if(listener != null)
                {
                	SizeTabHolder holder = (SizeTabHolder) v.getTag();
                	listener.onSizeClick(sizeTypeKeys.get(holder.position));
                }
            }
        });

        return layout;
    }
    
    /**
     * An index outside the tabs leaves every tab in the normal style and focusItemIndex unchanged.
     */
    @Override
    public void setSizeViewFocus(int index)
    {
    	// Every call restyles all tabs. The matching tab gets the highlight color and bold text on
    	// both labels, and every other tab gets the normal color and normal weight.
    	for(int i = 0 ;i < sizeViews.length; i++)
    	{
    		if(i==index)
    		{
            	((SizeTabHolder) sizeViews[i].getTag()).sizeText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.photo_size_bar_highlight));
            	((SizeTabHolder) sizeViews[i].getTag()).sizeText.setTypeface(titleTypeface,Typeface.BOLD);
            	
            	((SizeTabHolder) sizeViews[i].getTag()).qtyText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.photo_size_bar_highlight));
            	((SizeTabHolder) sizeViews[i].getTag()).qtyText.setTypeface(qtyTypeface,Typeface.BOLD);
            	focusItemIndex = i;
    		}
    		else
    		{
            	((SizeTabHolder) sizeViews[i].getTag()).sizeText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.photo_size_bar_text));
            	((SizeTabHolder) sizeViews[i].getTag()).sizeText.setTypeface(titleTypeface,Typeface.NORMAL);
            	
            	((SizeTabHolder) sizeViews[i].getTag()).qtyText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.photo_size_bar_text));
            	((SizeTabHolder) sizeViews[i].getTag()).qtyText.setTypeface(qtyTypeface,Typeface.NORMAL);
    		}
    	}
        
    }
    
    
    @Override
    public void updateQuantities(Cart.CartItem item)
    {
    	// Always passes needScroll as true, so a matching last-selected size still triggers a
    	// scroll.
    	updateQuantitiesWithScroll(item, true);
    }
       

    @Override
    public void updateQuantitiesWithScroll(Cart.CartItem item, boolean needScroll)
    {
    	// Each matching key posts its own delayed scroll, and keys are compared without regard to
    	// case. A null item skips the scroll and, through getQuantityText, sets each label to
    	// null.
    	for(int i=0 ;i<sizeTypeKeys.size();i++)
    	{
    		if(needScroll)
    		{
    			if(item != null && item.getLastSelectSize() != null && 
    					(item.getLastSelectSize().compareToIgnoreCase(sizeTypeKeys.get(i)) == 0))
    			{
    				scrollToItem(i);
    			}
    		}
    		
    		String str = getQuantityText(item, sizeTypeKeys.get(i));
    		
        	((SizeTabHolder) sizeViews[i].getTag()).qtyText.setText(str);
    	}
    }

    @Override
    protected String getQuantityText(Cart.CartItem item, String key)
    {
    	if (item == null) {
    		return null;
    	}
    	// Worked example: a count of 3 gives the TXT_QTY string followed by " 3".
    	int count = 0 + item.getCount(key);
    	return LocaleUtils.getString(com.zalrolix.fpfr.R.string.TXT_QTY) + " " + count;
    }
    
    
    
    @Override
    public int findEaselIndexInScreen(int curScreenFirstIndex)
    {
    	// With 4.5 per screen, i runs from 0 to 4, so five tabs are checked. The method returns -2
    	// if the window runs past the last key before an easel is found, and -1 if the whole
    	// window has none. For example, start 2 with 6 keys checks 2 to 5 and then hits index 6,
    	// returning -2.
    	for(int i = 0; i < itemsPerScreen; i++)
    	{
    		int index = curScreenFirstIndex + i;
    		if (index >= sizeTypeKeys.size()) {
    			Logger.e("test", "IsBigItemInScreen--->error!");
    			return -2;
    		}
    		String key = sizeTypeKeys.get(index);
    		if (key != null && ProductController.isEaselType(key)) {
    			return index;
    		}
    	}
    	return -1;
    }
    
    /**
     * Easel and wallet tabs weigh 2 and others weigh 1. The walk covers at most itemsPerScreen
     * tabs from the first one. Once the weight passes itemsPerScreen, it returns first + 2 if
     * the weight overshot by exactly 2, or first + 1 otherwise. With 4.5 the weight is always
     * whole, so only first + 1 can come back.
     */
    @Override
    public int findLastEaselIndexInScreen(int curScreenFirstIndex) {
    	int count = 0;
		for (int i = curScreenFirstIndex; i < sizeViews.length; ++i) {
			// With 4.5 the walk stops before offset 4, so tabs at offsets 0 to 3 are weighed.
			if (i - curScreenFirstIndex > itemsPerScreen - 1f) {
				return -1;
			}
			String key = sizeTypeKeys.get(i);
			if (key != null && (ProductController.isEaselType(key) || ProductController.isWalletType(key))) {
    			count += 2;
    		}
    		else {
    			count += 1;
    		}
			// Worked example: from index 0, the keys normal, normal, easel, normal give weights 1,
			// 2, 4 and 5. Since 5 > 4.5, the method returns 1.
			if (count > itemsPerScreen) {
				if (count == itemsPerScreen + 2f) {
					return curScreenFirstIndex + 2;
				}
				return curScreenFirstIndex + 1;
			}
		}
		return -1;
    }
    
    @Override
    public boolean isEaselItem(int index) {
    	// An out-of-range index or a null key is logged and reported as not an easel.
    	if (index < 0 || index >= sizeTypeKeys.size()) {
    		Logger.e("test", "IsEaselItem--->error! index is wrong");
    		return false;
    	}
    	String sizetypeMainKey = sizeTypeKeys.get(index);
    	if (sizetypeMainKey == null) {
    		Logger.e("test", "IsEaselItem--->error! sizetypeMainKey==null");
    		return false;
    	}
    	
    	return ProductController.isEaselType(sizetypeMainKey);
    }
 
    
    @Override
    public float getsizeCountInOneScreen() {
    	// This can be fractional, 4.5 by default.
    	return itemsPerScreen;
    	
    }
    
    @Override
    public void setcurItemIndex(int item)
    {
    	// This is also set by the delayed runnable in scrollToItem.
    	curItemIndex = item;
    }
    
    @Override
    public int getcurItemIndex()
    {
    	return curItemIndex;
    }
    
    
    @Override
    public int getFirstVisibleIndex() 
    {
    	// Returns the first tab whose left edge is at or right of the current scroll offset. It
    	// falls back to 0 when no tab qualifies or the views are missing.
    	for(int i=0;i<sizeViews.length;i++)
    	{
    		if(sizeViews[i]!=null && scrollView!=null && (sizeViews[i].getLeft() - scrollView.getScrollX()) >=0)
    		{
    			return i;
    		}
    	
    	}
    	return 0;
    }
    
    
    @Override
    public int getfocusItemIndex()
    {
    	return focusItemIndex;
    }
    
 
    @Override
    public int getlastScreenFirstItemIndex() 
    {
    	// Walks backward from the last tab, weighing easels as 2 and others as 1. An exact fill
    	// returns that index, and an overshoot returns the next one. For example, 6 plain tabs at
    	// 4.5 reach 5 at index 1 and return 2. With 7 per screen and 10 plain tabs, the count
    	// reaches exactly 7 at index 3, which is returned. If all tabs fit, the result stays 0.
    	int count = 0;
    	int res = 0;
        for (int i=sizeViews.length-1; i>=0; i--) {
        	String key = sizeTypeKeys.get(i);
    		if (key != null && ProductController.isEaselType(key)) {
    			count += 2;
    		}
    		else {
    			count += 1;
    		}
    		if ((float)count == itemsPerScreen) {
    			res = i;
    			break;
    		}
        	if ((float)count > itemsPerScreen) {
        		res = i + 1;
    			break;
    		}
        }
        return res;
    }

    
    
    @Override
    public int getFirstEaselIndex()
    {
    	for(int i = 0; i < sizeViews.length; i++)
    	{
    		String key = sizeTypeKeys.get(i);
    		if (key != null && ProductController.isEaselType(key)) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    
    // Turns each group of four hex digits into one character
    public static String UnicodeToString(String str) {  
        // Characters are gathered four at a time, and each group is parsed as hex into one char.
        // For example, "00410042" becomes "AB". A trailing group shorter than four is dropped, and
        // an empty input returns null.
        String result = null;
        String tmp = null;
        for (int i=0;i<str.length();i++)
        {
        	if (tmp == null)
        	{
        		tmp = String.valueOf(str.charAt(i));
        	}
        	else
        		tmp += str.charAt(i);
        	
        	if (i % 4 == 3)
        	{
        		if (tmp != null)
        		{
        			if (result == null)
        				result = String.valueOf((char)Integer.valueOf(tmp, 16).intValue());
        			else
        				result += String.valueOf((char)Integer.valueOf(tmp, 16).intValue());
        		}
        		tmp = null;
        	}

        }
        return result;
    }
      

    @Override
    //if the system is not support "Configuration.fontScale" , return 1.0f
    protected float getSystemFontScale()
    {
        // Reads the system configuration by reflection. Any of the six caught exceptions prints a
        // stack trace and leaves the 1.0 default; other runtime exceptions propagate.
        float fFontScale = 1.0f;
        Class<?> activityManagerNative;
        try {
            activityManagerNative = Class.forName("android.app.ActivityManagerNative");
            Object am = activityManagerNative.getMethod("getDefault").invoke(activityManagerNative);

            Configuration config = (Configuration) am.getClass().getMethod("getConfiguration").invoke(am);
            configuration.updateFrom(config);
            fFontScale = configuration.fontScale;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return fFontScale;
        
    }
    
    
    @Override
    public View[] getSizeViews() {
    	return sizeViews;
    }
    
    @Override
    public void resetScroll() {
    	// Does nothing when the scroll view is absent.
    	if (scrollView != null) {
    		scrollView.reset();
    	}
    }
    
    @Override
    public void updateArrows(int curItemIndex) {
    	
    }
    
    @Override
    public ImageButton getLeftArrow() {
    	// Returns the inherited field. Nothing in this class assigns either arrow.
    	return leftArrow;
    }

    @Override
    public ImageButton getRightArrow() {
    	return rightArrow;
    }
}
