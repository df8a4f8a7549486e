/*
 * A spinner that shows a single entry, either a localized expiration-date placeholder or the
 * chosen month and year. When tapped it opens a YearMonthPickerDialog in place of a dropdown. The
 * dialog reports back through onDateSet, which rebuilds the one-item adapter, stores the year and
 * month in PreferenceStore under credit_expiration_year and credit_expiration_month, and notifies
 * changeListener. performClick reads those same keys to seed the dialog, so an earlier choice is
 * shown again, and reset writes -1 to both. Each row is an EditText with a down arrow and a touch
 * listener that reopens the dialog.
 */
package com.alnoro.jallator.payment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.workflow.pages.payment.DateChangeListener;
import com.alnoro.jallator.workflow.pages.payment.DatePickerListener;
import com.alnoro.jallator.workflow.pages.payment.YearMonthPickerDialog;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SpinnerDatePicker extends AppCompatSpinner implements DatePickerListener {
    /**
     * Set to this by both constructors and used by every routine that swaps the adapter.
     */
    protected Spinner spinner = null;
    protected ArrayAdapter<String> adapter;
    /**
     * Holds one entry at most, because each update clears the list before adding.
     */
    protected List<String> items = new ArrayList<>();
    /**
     * Stays -1 until performClick reads it from preferences or onDateSet sets it; month runs 1 to
     * 12.
     */
    public int expirationYear = -1;
    public int expirationMonth = -1;
    public String selectedDate;
    private Context context;
    private Drawable arrowDrawable;
    /**
     * Optional; when null, date changes are only stored, not reported.
     */
    public DateChangeListener changeListener = null;
    /**
     * Text size in pixels; any value that is not positive keeps the size from the row layout.
     */
    private float textSize = -1f;

    public SpinnerDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        spinner = this;
        init();
    }


    public SpinnerDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        spinner = this;
        init();
    }
    /**
     * Shows the given text as the only entry and records it as selectedDate. It leaves the
     * preferences, the expiration fields and changeListener untouched.
     */
    public void setSpinnerDate(String date){
        items.clear();
        items.add(date);
        updateAdapter(items.toArray(new String[items.size()]));
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getCount()-1);
        selectedDate=date;
    }

    /**
     * Called from both constructors; the view starts with the placeholder entry selected.
     */
    protected void init() {

        items.add(LocaleUtils.getString(R.string.TXT_EXPIRATION_DATE));
        updateAdapter(items.toArray(new String[items.size()]));
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getCount()-1);
        // Bounds are set to the intrinsic size because setCompoundDrawables draws nothing for a
        // drawable without bounds. The rows use this drawable only when drawn, so loading it after
        // the adapter is set is enough.
        arrowDrawable = ResourcesCompat.getDrawable(PurpleRainApp.getLastInstance().getResources(), R.drawable.arrow_down, null);
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
    }

    @Override
    public boolean performClick(){
        try {
            Calendar calendar = Calendar.getInstance();
            expirationYear = PreferenceStore.instance().getInt("credit_expiration_year", -1);
            expirationMonth = PreferenceStore.instance().getInt("credit_expiration_month", -1);
            int chosenYear = expirationYear;
            int chosenMonth = expirationMonth;
            // A month below 0 or above 12, including the -1 default, becomes the current month.
            // Calendar.MONTH counts from 0, hence the +1.
            if (chosenMonth < 0 || chosenMonth > 12) {
                chosenMonth = calendar.get(Calendar.MONTH)+1;
            }
            // A stored year in the past, or the -1 default, is raised to the current year.
            if (chosenYear < calendar.get(Calendar.YEAR)) {
                chosenYear = calendar.get(Calendar.YEAR);
            }

            YearMonthPickerDialog pd = new YearMonthPickerDialog();
            Bundle args = new Bundle();
            args.putInt("year", chosenYear);
            args.putInt("month", chosenMonth);
            pd.listener = this;
            pd.setArguments(args);
            // The context must be a FragmentActivity; any other context throws here, and the catch
            // below only prints the error.
            pd.show(((FragmentActivity)context).getSupportFragmentManager(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dropdown from the superclass never opens, because super.performClick is not called.
        return false;
    }

    /**
     * Called by the dialog with a month from 1 to 12.
     */
    @Override
    public void onDateSet(int year, int monthOfYear) {
        if (spinner != null) {
            String expDate = "";
            // Months below 10 get a leading zero, so month 3 is shown as 03 followed by a slash
            // and the year.
            if (monthOfYear < 10) {
                expDate = String.format("0%d/%d", monthOfYear, year);
            } else {
                expDate = String.format("%d/%d", monthOfYear, year);
            }
            expirationYear = year;
            expirationMonth = monthOfYear;
            ErrorReporter.log(expDate);
            items.clear();
            items.add(expDate);
            updateAdapter(items.toArray(new String[items.size()]));
            spinner.setAdapter(adapter);
            spinner.setSelection(adapter.getCount()-1);

        }
        // selectedDate has no zero padding (month 3 gives 3/ and the year). It is set even when
        // spinner is null.
        selectedDate= String.format("%s/%s", monthOfYear, year);
        // Persisting the choice lets the next performClick open the dialog on this month and year.
        PreferenceStore.instance().putInt("credit_expiration_year", year);
        PreferenceStore.instance().putInt("credit_expiration_month", monthOfYear);

        if (changeListener != null) {
            changeListener.onDateChanged(year, monthOfYear);
        }
    }


    public void setTextSize(float textSize) {
        this.textSize = textSize;
        // Rebinding the rows makes getView apply the new size.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reset the credit expiration date
     */
    public void reset() {
        // Also clears the stored preferences. It does not change expirationYear, expirationMonth
        // or notify changeListener.
        items.clear();
        items.add(LocaleUtils.getString(R.string.TXT_EXPIRATION_DATE));
        updateAdapter(items.toArray(new String[items.size()]));
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getCount()-1);
        selectedDate="";
        PreferenceStore.instance().putInt("credit_expiration_year", -1);
        PreferenceStore.instance().putInt("credit_expiration_month", -1);
    }

    /**
     * Builds a fresh adapter on each call; callers must then pass it to setAdapter for it to take
     * effect.
     */
    private void updateAdapter(String[] items){
        adapter = new ArrayAdapter<String>(
                getContext(), R.layout.sp_item_edit_text, items){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                EditText edit = null;
                // Requires the root of sp_item_edit_text to be an EditText.
                edit = (EditText) super.getView(position, convertView, parent);
                edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                if (textSize > 0) {
                    edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                // The placeholder is recognized by comparing the first item with the localized
                // text, so it is drawn in hint grey and a date in primary black.
                if (position == 0 && TextUtils.equals(adapter.getItem(0),LocaleUtils.getString(R.string.TXT_EXPIRATION_DATE))) {
                    edit.setTextColor(ContextCompat.getColor(getContext(), R.color.text_hint_color_grey));
                } else {
                    edit.setTextColor(ContextCompat.getColor(getContext(), R.color.text_colors_primary_black));
                }
                // Touching the EditText would not reach the spinner's click handling, so ACTION_UP
                // calls performClick directly. Returning false lets the EditText still process the
                // event.
                edit.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Logger.d("SpinnerDatePicker clicked","onTouch: ");
                            performClick();
                        }
                        return false;
                    }
                });

                edit.setCompoundDrawables(null, null, arrowDrawable, null);
                return edit;
            }

        };
    }
}
