/*
 * Dialog for choosing an expiry month and year, with the year limited to the current year and the
 * twelve after it. The chosen year and month live in the fragment's arguments Bundle rather than
 * in fields, so the pickers' change listeners write there and the Set button reads from there. Set
 * rejects a month earlier than the current one in the current year and shows a toast; otherwise it
 * passes year and month (1 to 12) to the listener. Both wheels and the custom title are built in
 * onCreateDialog before the view is attached.
 */
package com.alnoro.jallator.workflow.pages.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.fpfr.R;

import java.util.Calendar;

public class YearMonthPickerDialog extends DialogFragment
	{
	public DatePickerListener listener = null;
	/**
	 * Current calendar year; it is both the lowest year on offer and the year in which past months
	 * are rejected.
	 */
	private int startYear;
	/**
	 * Zero-based month from Calendar, so January is 0.
	 */
	private int currentMonth;
	private AlertDialog dialog;
	private int selectedYear;
	private NumberPicker yearPicker;
	private NumberPicker monthPicker;
	/**
	 * Labels for the month wheel, whose values run 1 to 12, so index 0 shows "01" for value 1.
	 */
	private String[] monthLabels = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10",
					"11", "12" };

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
		{
		// The caller must supply "year". A missing "month" starts the month wheel at 01.
		selectedYear = getArguments().getInt("year");

		final Calendar today = Calendar.getInstance();
		startYear = today.get(Calendar.YEAR);
		currentMonth = today.get(Calendar.MONTH);

		final Activity activity = getActivity();
		final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.year_month_datepicker, null);

		setupYearPicker(view);
		setupMonthPicker(view);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleUtils.getString(R.string.TXT_SET), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int which)
						{
						try
							{
							int y = getSelectedYear();
							int m = getSelectedMonth();
							// Converts the zero-based current month to the wheel's 1 to 12 scale;
							// in March currentMonth is 2, so months 1 and 2 of the current year
							// are rejected and month 3 is allowed.
							if (m < currentMonth + 1 && y == startYear)
								{
								ToastMaker.makeText(NavigationUtils.getCurrentContext(),
												LocaleUtils.getString(R.string.DLG_TEXT_EXPIRATION_DATE_INVALID_2),
												Toast.LENGTH_SHORT).show();
								// Returning here skips both the listener call and the explicit
								// dismiss.
								return;
								}
							if (listener != null)
								listener.onDateSet(y, m);
							}
						catch (Exception e)
							{
							ErrorReporter.sendExceptionToGA(e);
							}

						di.dismiss();
						}
				});

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleUtils.getString(R.string.TXT_CANCEL), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int which)
						{
						di.cancel();
						}
				});

		// Recolors both buttons once they exist, since getButton returns them only after the
		// dialog is shown.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
			{

				@Override
				public void onShow(DialogInterface dialog)
					{
					Button mButtonPos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (mButtonPos != null)
						mButtonPos.setTextColor(ContextCompat.getColor(activity,
								R.color.clr_text_discount));
					Button mButtonNeg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
					if (mButtonNeg != null)
						mButtonNeg.setTextColor(ContextCompat.getColor(activity,
								R.color.clr_text_discount));
					}
			});

		// Stored before setupTitle, which sets the custom title on this field.
		dialog = alertDialog;
		setupTitle();
		alertDialog.setView(view);
		return alertDialog;
		}

	/**
	 * Inflates a new custom title with a fixed expiry text and the info button hidden; any failure
	 * is only printed.
	 */
	private void setupTitle()
		{
		View titleRoot;
		try
			{
			titleRoot = View.inflate(getActivity(), R.layout.selectsize_quantity_cutomtitle, null);
			TextView textView = (TextView) titleRoot.findViewById(R.id.view_text_title);
			if (textView != null)
				textView.setText(R.string.TXT_EXPIRATION_DATE);
			ImageButton button = (ImageButton) titleRoot.findViewById(R.id.button_info);
			if (button != null)
				button.setVisibility(View.GONE);

			dialog.setCustomTitle(titleRoot);
			}
		catch (Exception e)
			{
			e.printStackTrace();
			}
		}

	private void setupYearPicker(View view)
		{
		// Thirteen labels, one for each value from startYear to startYear + 12, matching the range
		// set on the picker below.
		String[] yearLabels = { "" + startYear, "" + (startYear + 1), "" + (startYear + 2),
						"" + (startYear + 3), "" + (startYear + 4), "" + (startYear + 5),
						"" + (startYear + 6), "" + (startYear + 7), "" + (startYear + 8),
						"" + (startYear + 9), "" + (startYear + 10), "" + (startYear + 11),
						"" + (startYear + 12) };

		yearPicker = (NumberPicker) view.findViewById(R.id.year_datepicker);
		yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		JsonUtils.setDividerColor(yearPicker, getActivity());
		yearPicker.setMinValue(startYear);
		yearPicker.setMaxValue(startYear + 12);
		yearPicker.setDisplayedValues(yearLabels);
		yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
			{
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal)
					{
					// Each change saves the new value into the arguments and rebuilds the title.
					picker.requestFocus();
					setSelectedYear(newVal);
					setupTitle();
					}
			});
		yearPicker.setValue(getSelectedYear());
		}

	private void setupMonthPicker(View view)
		{
		monthPicker = (NumberPicker) view.findViewById(R.id.month_datepicker);
		monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		JsonUtils.setDividerColor(monthPicker, getActivity());
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setDisplayedValues(monthLabels);
		monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
			{
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal)
					{
					picker.requestFocus();

					setSelectedMonth(newVal);
					setupTitle();
					}
			});
		monthPicker.setValue(getSelectedMonth());
		// Writes back the value the wheel settled on, so the arguments hold a month from 1 to 12
		// even when "month" was absent and read as 0.
		setSelectedMonth(monthPicker.getValue());
		}

	private void setSelectedYear(int y)
		{
		// The arguments Bundle is the only store for the selection, so reads and writes go through
		// these four accessors.
		getArguments().putInt("year", y);
		}

	private int getSelectedYear()
		{
		return getArguments().getInt("year");
		}

	private void setSelectedMonth(int m)
		{
		getArguments().putInt("month", m);
		}

	private int getSelectedMonth()
		{
		return getArguments().getInt("month");
		}

	}
