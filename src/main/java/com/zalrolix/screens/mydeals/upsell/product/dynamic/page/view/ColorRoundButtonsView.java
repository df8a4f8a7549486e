/*
 * Builds a centered grid of round color swatch buttons, each with an optional price label under
 * it, from a caller-filled ButtonOptions. populate throws away all earlier children and the stored
 * button list, then builds a vertical container with two equal-weight horizontal rows and fills
 * them in the map's insertion order: six swatches fit in the first row and any more go to the
 * second. Each button carries its color code as its tag and shares the caller's click listener, so
 * one listener can tell which color was tapped. getColorRoundButtons hands out the list built by
 * the latest populate call.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.WDCircleColorButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ColorRoundButtonsView extends LinearLayout {

    // View
    protected LinearLayout rootLayout, firstRow, secondRow;
    // Model
    protected List<WDCircleColorButton> colorButtons = new ArrayList<>();

    public ColorRoundButtonsView(Context context) {
        super(context);
    }
    public ColorRoundButtonsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
    public ColorRoundButtonsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void populate(@NonNull Context context, @NonNull ButtonOptions options) {
        // Clearing both the list and the children first makes populate repeatable; otherwise a
        // second call would append a second copy of every swatch.
        colorButtons.clear();
        this.removeAllViews();

        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        firstRow = new LinearLayout(context);
        firstRow.setGravity(Gravity.CENTER);
        firstRow.setOrientation(LinearLayout.HORIZONTAL);
        secondRow = new LinearLayout(context);
        secondRow.setGravity(Gravity.CENTER);
        secondRow.setOrientation(LinearLayout.HORIZONTAL);

        // Both rows get height 0 with weight 1, so they split the container's height equally while
        // both are visible.
        rootLayout.addView(firstRow, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));
        rootLayout.addView(secondRow, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1));

        this.addView(rootLayout, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The empty rows are already attached before this early return, so the structure is the
        // same on every call and only visibility differs.
        if (options.colors == null || options.colors.isEmpty()) {
            this.setVisibility(GONE);
            return;
        }
        this.setVisibility(VISIBLE);
        this.rootLayout.setVisibility(VISIBLE);
        // The second row stays hidden unless a seventh swatch arrives.
        this.secondRow.setVisibility(GONE);
        for (Map.Entry<String, String> entry : options.colors.entrySet()) {
            String code = entry.getKey();
            String price = entry.getValue();

            LinearLayout item = new LinearLayout(context);
            item.setGravity(Gravity.CENTER);
            // Six columns share the screen width less 100dp. Example: a 1080px screen at density 3
            // gives (1080 - 300) / 6 = 130px per item. The cast needs the context to be a
            // FragmentActivity; any other context throws ClassCastException.
            int lParamsWidth = (DeviceUtils.getScreenWidth((FragmentActivity) context) - DeviceUtils.dp2px(100)) / 6;
            LinearLayout.LayoutParams lParamsItem, lParamsImageView;
            // Tablets get a fixed 60dp swatch, PHONE_1x2 devices a swatch as wide as the column,
            // and other devices 90% of the column, so 130px becomes 117px.
            if(DeviceUtils.isPossibleTabletDevice(AppConfig.getApplication()))
            {
                int height = DeviceUtils.dp2px(60);
                lParamsItem = new LinearLayout.LayoutParams(
                        lParamsWidth,
                        LayoutParams.WRAP_CONTENT);
                lParamsImageView = new LinearLayout.LayoutParams(height, height);
            }else if(DeviceUtils.checkDeviceType(AppConfig.getApplication()) == DeviceUtils.DeviceType.PHONE_1x2)
            {
                lParamsItem = new LinearLayout.LayoutParams(
                        lParamsWidth,
                        LayoutParams.WRAP_CONTENT);
                lParamsImageView = new LinearLayout.LayoutParams(
                        lParamsWidth,
                        lParamsWidth);
            }else {
                lParamsItem = new LinearLayout.LayoutParams(
                        lParamsWidth,
                        LayoutParams.WRAP_CONTENT);
                int imageWidth = (int) (lParamsWidth*0.9f);
                lParamsImageView = new LinearLayout.LayoutParams(
                        imageWidth,
                        imageWidth);

            }

            item.setOrientation(LinearLayout.VERTICAL);
            // The item and its button both carry the color code as a tag.
            item.setTag(code);
            TextView priceTV = null;
            // createPriceText parses the price as an int, so a non-empty price must be a whole
            // number or NumberFormatException is thrown.
            if (!TextUtils.isEmpty(price)) {
                priceTV = createPriceText(context, price);
            }

            // The map key is read as a hex color string for the swatch's fill.
            WDCircleColorButton button = new WDCircleColorButton(getContext(),
                    DeviceUtils.colorWithHexString(code));
            button.setTag(code);
            button.setOnClickListener(options.clickListener);
            colorButtons.add(button);

            item.addView(button, lParamsImageView);
            if (priceTV != null) {
                item.addView(priceTV);
            }
            // The check runs after the add, so swatches 1 to 6 go to the first row and the 7th
            // onward to the second, which has no limit.
            if (colorButtons.size() < 7) {
                firstRow.addView(item, lParamsItem);
            } else {
                secondRow.setVisibility(VISIBLE);
                secondRow.addView(item, lParamsItem);
            }
            // Map keys are unique, so at most one button is marked selected.
            if (TextUtils.equals(code, options.selectedColor)) {
                button.setSelected(true);
            }
        }

        // With one color or none there is nothing to choose, so the rows are hidden while this
        // view stays visible and the button list is kept.
        if (colorButtons.size() <= 1) {
            rootLayout.setVisibility(GONE);
        }
    }

    /**
     * Uses the view's own context, which must therefore be a FragmentActivity.
     */
    public void populate(@NonNull ButtonOptions options) { populate(getContext(), options); }

    /**
     * Keys are color codes and values price strings; the LinkedHashMap keeps insertion order,
     * which is the display order.
     */
    public static class ButtonOptions {
        // Assigned by user
        public @NonNull LinkedHashMap<String, String> colors = new LinkedHashMap<>();
        public @NonNull String selectedColor = "";
        public View.OnClickListener clickListener;
    }

    /**
     * Makes a single-line label that auto-sizes uniformly from 8sp to 18sp in 1sp steps. It starts
     * INVISIBLE, so it holds its space under the swatch without drawing.
     */
    private TextView createPriceText(Context context,  String price)
    {
        TextView view = new AppCompatTextView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams
                .MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        view.setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(view,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view,
                8, 18, 1,
                TypedValue.COMPLEX_UNIT_SP);
        view.setGravity(Gravity.CENTER);
        view.setVisibility(View.INVISIBLE);
        view.setLayoutParams(params);
        // A zero price depends on the flow type, a negative one shows blank, and a positive one
        // shows "+" before the regional price, so "5" becomes "+" followed by RegionUtils' text
        // for 5.
        int val = Integer.parseInt(price);
        if (val == 0) {
            // The zero-price text is shown in every flow except NORMAL_DEALS and
            // DEALS_FROM_DRAWER, where the label stays blank.
            if (UpsellSession.getInstance().getFlowType() != UpsellSource.NORMAL_DEALS
                    && UpsellSession.getInstance().getFlowType() != UpsellSource.DEALS_FROM_DRAWER) {
                view.setText(R.string.zero_price_text);
                view.setTextColor(ContextCompat.getColor(context, R.color.price_text));
            } else {
                view.setText("");
            }
        } else if (val < 0) {
            view.setText("");
        } else {
            view.setText("+" + RegionUtils.getRegionPrice(val));
            view.setTextColor(ContextCompat.getColor(context, R.color.price_text));
        }
        return view;
    }

    /**
     * Returns the field itself, so callers see the buttons from the most recent populate.
     */
    public List<WDCircleColorButton> getColorRoundButtons() {
        return this.colorButtons;
    }

}
