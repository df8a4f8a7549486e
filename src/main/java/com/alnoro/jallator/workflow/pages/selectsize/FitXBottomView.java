/*
 * Positions a bitmap inside this image view with a hand-built matrix rather than a stock scale
 * type, so that a chosen band of the bitmap lines up just under the toolbar. Both setImageBitmap
 * and onSizeChanged lead into resetMatrix, which reads the view size, the device type and several
 * dimension resources, then builds a scale-then-translate matrix. Because getWidth and getHeight
 * are zero until layout, onSizeChanged runs the computation again once the laid-out size is known.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;

/**
 * A view that scales its bitmap to fit the view and offsets it vertically below the toolbar.
 */
public class FitXBottomView extends AppCompatImageView {
	
	private int placeholderIndex = -1;
	
	public FitXBottomView(Context context) {
		super(context);
	}
		
	public FitXBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	public FitXBottomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		resetMatrix();
	}
	
	/**
	 * Works in three coordinate spaces: the target canvas measured in resource dimensions, raw
	 * bitmap pixels, and view pixels. initialScale converts bitmap pixels to canvas units, and
	 * finalScale converts bitmap pixels to view pixels. It assumes the drawable is a
	 * BitmapDrawable, which setImageBitmap guarantees and onSizeChanged checks before calling.
	 */
	private void resetMatrix(){
		int vWidth = getWidth();
		int vHeight = getHeight();
		
		BitmapDrawable bgDrawable = (BitmapDrawable)getDrawable();
		Bitmap origBitmap = bgDrawable.getBitmap();
		
		// A pad of the 3x4 type uses the "_pad" width, height and margin resources, the other
		// checked type uses the "_s8" ones, and any other device keeps the defaults.
		boolean isPad3x4 = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4;
		boolean isPhone2x1 = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2;
		
		int targetBGWidthID = R.dimen.tutorial_bg_width;
		if (isPad3x4){
			targetBGWidthID = R.dimen.tutorial_bg_width_pad;
		}else{
			if (isPhone2x1){
				targetBGWidthID = R.dimen.tutorial_bg_width_s8;
			}
		}
		float targetBGWidth = getResources().getDimension(targetBGWidthID);
		
		if (origBitmap != null){
			int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
			int titleDecHeight =  JsonUtils.dipToPixels(50);
			int statusBarHeight = JsonUtils.getStatusHeight(getContext());

			// initial scale is to make the target canvas same size with bg width 
			float initialScale = targetBGWidth/origBitmap.getWidth();
			
			// targetHeight is the canvas height to display vertically
			int targetHeightID = R.dimen.tutorial_content_height;
			if (isPad3x4){
				targetHeightID = R.dimen.tutorial_content_height_pad;
			}else if(isPhone2x1) {
                targetHeightID = R.dimen.tutorial_content_height_s8;
            }
			// Converts the content height from canvas units into bitmap pixels. For example, a
			// 1000 px bitmap with a 500 canvas width gives initialScale 0.5, so a 600 content
			// height becomes 1200 bitmap px. In a 1080x1920 view with 375 px of bars, finalScale =
			// min(1080/1000, 1545/1200) = 1.08.
			float targetHeight = getResources().getDimension(targetHeightID)/initialScale;
			
			// final scale is like fit_center
			float finalScale = Math.min(vWidth/(float)origBitmap.getWidth(), (vHeight - actionBarHeight - titleDecHeight - statusBarHeight)/targetHeight);
			
			int titleMarginTopID = R.dimen.tutorial_title_top_margin;
			if (isPad3x4){
				titleMarginTopID = R.dimen.tutorial_title_top_margin_pad;
			}else if(isPhone2x1) {
                titleMarginTopID = R.dimen.tutorial_title_top_margin_s8;
            }
			
			float scrollYOnTitleBottom;
			// Only on Lollipop and later is the status bar height added to the vertical offset, on
			// top of the action bar height.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				scrollYOnTitleBottom = getResources().getDimensionPixelSize(titleMarginTopID) * finalScale / initialScale;
				actionBarHeight = actionBarHeight + statusBarHeight;
			}else {
				scrollYOnTitleBottom = getResources().getDimensionPixelSize(titleMarginTopID) * finalScale / initialScale - 0;
			}
			// A negative scrollY shifts the bitmap up so that the point at the title's top margin,
			// converted into view pixels, sits exactly at actionBarHeight. scrollX centres the
			// scaled width horizontally.
			float scrollY = -(scrollYOnTitleBottom - actionBarHeight); 
			float scrollX = (vWidth - origBitmap.getWidth()*finalScale)/2f;
			Matrix m = new Matrix();
			// The scale is applied before the translation, so scrollX and scrollY are in view
			// pixels and are not themselves scaled.
			m.postScale(finalScale, finalScale);
			Logger.d("FitXBottomView", "resetMatrix: scroll Y = "+scrollY);
			m.postTranslate(scrollX, scrollY);
			setScaleType(ImageView.ScaleType.MATRIX);
			setImageMatrix(m);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// recompute only when the size actually changed and a bitmap is shown
		if (oldw == w && oldh == h){
			return;
		}
    	if (this.getDrawable() == null){
    		return;
    	}
    	// resetMatrix casts the drawable to BitmapDrawable, so any other drawable type is left
    	// with its current matrix.
    	if (!(this.getDrawable() instanceof BitmapDrawable)){
    		return;
    	}
    	
    	resetMatrix();
	}
}
