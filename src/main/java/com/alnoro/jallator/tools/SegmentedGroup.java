/*
 * A RadioGroup that draws its buttons as one joined segmented control. After inflation, and
 * whenever the tint changes, applyStyles gives the first, middle and last children their own
 * checked and unchecked backgrounds by orientation. It also pulls each child except the last back
 * by one stroke width, so that neighbouring borders overlap into a single line. styleButton sets
 * tinted text colors and a state-list background on each child. Children must be Buttons, and
 * their background drawables must be GradientDrawables.
 */
package com.alnoro.jallator.tools;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.core.content.res.ResourcesCompat;

import com.zalrolix.fpfr.R;

public class SegmentedGroup extends RadioGroup {

	private int tintColor;
	private int checkedTextColor = Color.WHITE;
	private Resources resources;
	/**
	 * One dp converted to pixels, e.g. 3 px on a screen with density 3.0; used for both the border
	 * width and the overlap.
	 */
	private int strokeWidth;

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = getResources();
		// Default tint; setTintColor replaces it and restyles the buttons.
		tintColor = resources.getColor(R.color.primary_color);
		
		// convert values to px
		strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
																	1, 
																	resources.getDisplayMetrics()
																	);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Children declared in XML exist only after inflation finishes, so styling runs here
		// instead of in the constructor.
		applyStyles();
	}
	
	public void setTintColor(int tintColor)
	{
		this.tintColor = tintColor;
		applyStyles();
	}
	
	public void applyStyles()
	{
		int childCount = super.getChildCount();

		// Two or more children get first, middle and last shapes; a single child gets its own pair
		// below; an empty group is left alone.
		if (childCount > 1)
		{
			View v = getChildAt(0);
			RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) v.getLayoutParams();
			// Only width, height and weight are copied, so any margins or gravity the child had
			// are replaced.
			RadioGroup.LayoutParams lpNew = new RadioGroup.LayoutParams(params.width, params.height, params.weight);

		    if(getOrientation() == HORIZONTAL)
		    {
		    	// A negative end margin of strokeWidth, e.g. -3 px, slides the next button over
		    	// this one's border so the two borders draw as one.
		    	lpNew.setMargins(0, 0, -strokeWidth, 0);
		    }
		    else
		    {
		    	lpNew.setMargins(0, 0, 0, -strokeWidth);
		    }
		    
		    v.setLayoutParams (lpNew);
		    
		    if(getOrientation() == HORIZONTAL)
		    {
		    	styleButton(getChildAt(0), R.drawable.radio_checked_left, R.drawable.radio_unchecked_left);
		    }
		    else
		    {
		    	styleButton(getChildAt(0), R.drawable.radio_checked_top, R.drawable.radio_unchecked_top);
		    }
		    
			// Covers interior children 1 through childCount - 2; with exactly two children the
			// loop does not run.
			for (int i = 1; i < childCount - 1; i++)
			{
				if(getOrientation() == HORIZONTAL)
				{
					styleButton(getChildAt(i), R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle);
				}
				else
				{
					styleButton(getChildAt(i), R.drawable.radio_checked_middle, R.drawable.radio_unchecked_middle_vertical);
				}
				
				v = getChildAt(i);
				params = (RadioGroup.LayoutParams) v.getLayoutParams();
			    lpNew = new RadioGroup.LayoutParams(params.width, params.height, params.weight);
			    
			    if(getOrientation() == HORIZONTAL)
			    {
			    	lpNew.setMargins(0, 0, -strokeWidth, 0);
			    }
			    else
			    {
			    	lpNew.setMargins(0, 0, 0, -strokeWidth);
			    }
			    
			    v.setLayoutParams (lpNew);
			}

		    if(getOrientation() == HORIZONTAL)
		    {
		    	// The last child keeps its own layout params, so nothing overlaps past the group's
		    	// end.
		    	styleButton(getChildAt(childCount - 1), R.drawable.radio_checked_right, R.drawable.radio_unchecked_right);
		    }
		    else
		    {
		    	styleButton(getChildAt(childCount - 1), R.drawable.radio_checked_bottom, R.drawable.radio_unchecked_bottom);
		    }


		}
		else if(childCount == 1)
		{
			styleButton(getChildAt(0), R.drawable.radio_checked_default, R.drawable.radio_unchecked_default);
		}
	}
	
	private void styleButton(View v, int checkedBackground, int uncheckedBackground)
	{
		// The first matching state wins, so a pressed button is grey whether checked or not.
		// Unpressed buttons get the tint when unchecked and white when checked.
		ColorStateList sl = new ColorStateList(new int[][] 
				{
					new int[] {android.R.attr.state_pressed},
					new int[] { -android.R.attr.state_pressed, -android.R.attr.state_checked},
					new int[] { -android.R.attr.state_pressed,  android.R.attr.state_checked}
				}, 
		                                              
				new int[] {
					Color.GRAY,
					tintColor,
					checkedTextColor
				});
		
		
		Button btt = (Button)v;
		btt.setTextColor(sl);
		
		// mutate keeps the color changes below from altering the drawable shared with other users
		// of the same resource.
		Drawable checked = ResourcesCompat.getDrawable(resources, checkedBackground, null).mutate();
		Drawable unchecked = ResourcesCompat.getDrawable(resources, uncheckedBackground, null).mutate();
		
		((GradientDrawable)checked).setColor(tintColor);
		((GradientDrawable)unchecked).setStroke(strokeWidth, tintColor);

		StateListDrawable states = new StateListDrawable();
		// Unchecked is added first; the two state sets exclude each other, so either order gives
		// the same result.
		states.addState(new int[] {-android.R.attr.state_checked}, unchecked);
		states.addState(new int[] {android.R.attr.state_checked}, checked);
		v.setBackground(states);
	}
}
