/*
 * Lets the user pick how many prints of one size to order, with every picker row showing that
 * quantity's price, including free prints and strike-through discounts. All input arrives in the
 * arguments bundle: "size", "max", "quantity", and optionally "useQuantityRecord",
 * "discountRatio", "custom_argument", "force4x6Paid" and "isAlertShown". The current choice is
 * written back under "quantity" on every change. onCreateDialog reads the arguments, calls
 * initViews, which builds the labels with buildPriceLabels and wires the picker, and then attaches
 * the buttons. Confirmation goes to the host activity cast to QuantitySelectListener, and taps on
 * the title go to it as a PriceInfoListener. Wallet sizes count packs of four: the picker index is
 * multiplied by 4 when labelled and when reported.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.accessibility.AccessibilityKt;
import com.zalrolix.fpfr.R;

import java.lang.reflect.Method;

public class QuantityPickerDialog extends DialogFragment {

	/**
	 * One label per picker index, so its length is the picker's maximum value plus one.
	 */
	private SpannableString displayedValues[];
	private int pendingValue = -1;

	ImageButton incrementButton;
	ImageButton decrementButton;
	
	private AlertDialog alertDialog;
	
	private String sizeName;
	private int maxQuantity;
	private int quantityRecordLimit; // quantities above this limit are reported as the limit
	
	/**
	 * A value of 1.0 means no discount. Anything below 1 adds a second, discounted price after the
	 * struck-through original.
	 */
	private float discountRatio = 1.0f;
	
	// Saves the OK click listener
	private DialogInterface.OnClickListener addClickListener = null;
	private DialogInterface.OnClickListener cancelClickListener = null;

	/**
	 * The quantity from the arguments when the dialog opened, before any change. It decides
	 * whether the confirm button says add or change.
	 */
	private int originalQuantity = 0;
	
	/**
	 * Storing the value in the arguments bundle rather than in a field lets it survive fragment
	 * recreation, and the confirm label is refreshed to match.
	 */
	private void setQuantity(int quantity) {
		getArguments().putInt("quantity", quantity);
		updateConfirmButton();
	}
	
	private int getQuantity() {
		return getArguments().getInt("quantity");
	}
	
	private int getCustomArgument() {
		return getArguments().getInt("custom_argument", 0);
	}
	
	private int getForce4x6Paid(){
		return getArguments().getInt("force4x6Paid", 0);
	}

	private boolean isAlertShown() {
		return getArguments().getBoolean("isAlertShown", false);
	}
	
	private void createClickListeners() {
		// Saves OK click Listener
		addClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					int quantity = getQuantity();
					// Quantities at or above this threshold need a second confirmation. For
					// wallets the threshold is 40 because the quantity has already been multiplied
					// by 4, so both cases mean ten picker steps.
					int threadHoldForConfirm = 10;
					
					if(ProductController.isWalletType(sizeName)){
						quantity = quantity * 4;
						threadHoldForConfirm = 40;
					}
						
					boolean isAlertShown = isAlertShown();
					final QuantitySelectListener selListener = (QuantitySelectListener) getActivity();
					// For example, 12 ordinary prints trigger the confirmation, while 3 wallet
					// packs give 12 and go straight through. Confirmation is skipped when the
					// arguments mark the alert as already shown.
					if (quantity >= threadHoldForConfirm && !isAlertShown) {
						confirmMultipleCopies(quantity, selListener);
						return;
					}
										
					// The finish is glossy only for sizes in the controller's glossy list, and
					// matte otherwise.
					String finish = ProductController.sharedController().getGlossySizes().contains(sizeName) ? 
									Cart.FINISH_GLOSSY : Cart.FINISH_MATTE;
							
					// The last argument is the quantity capped at quantityRecordLimit. For
					// example, with a limit of 20, a quantity of 25 is recorded as 20.
					if (selListener != null)
						selListener.onSizeSelected(sizeName, quantity, finish, getCustomArgument(), 
								quantity > quantityRecordLimit ? quantityRecordLimit : quantity);
				}catch (Exception e){
					// Any failure, including a host activity that does not implement
					// QuantitySelectListener, is reported and the dialog is still dismissed.
					ErrorReporter.sendExceptionToGA(e);
				}
				
				dialog.dismiss();
			}
		};

		cancelClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();

			}
		};
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Bundle arguments = getArguments();
		
		maxQuantity = arguments.getInt("max");
		
		sizeName = arguments.getString("size");

		// If this key is absent, the limit stays 0, so the recorded quantity passed to
		// onSizeSelected is 0 for any positive quantity.
		if (arguments.containsKey("useQuantityRecord")) {
			quantityRecordLimit = arguments.getInt("useQuantityRecord");
		}
		
		if(arguments.containsKey("discountRatio")){
			discountRatio = arguments.getFloat("discountRatio", 1.0f);
		}
		
		final Activity act = getActivity();
		// Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		// The dialog is created up front so that buttons, title and view can be set on it
		// directly, and so that later listeners can reach its buttons through this field.
		alertDialog = builder.create();

		// Get the layout inflater
		LayoutInflater inflater = act.getLayoutInflater();

		// Inflate the layout for the dialog
		final View picker = inflater.inflate(
				R.layout.selectsize_quantity, null);
		initViews(picker);

		createClickListeners();
		// Set the button listeners
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleUtils.getString(R.string.TXT_PAYMENT_METHOD_ADD), addClickListener);
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleUtils.getString(R.string.TXT_CANCEL), cancelClickListener);

		// when show, set other text color
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// The buttons only exist once the dialog is shown, which is why they are
				// recoloured here and why every lookup checks for null.
				Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (b != null){
					b.setTextColor(ContextCompat.getColor(act, R.color.clr_text_discount));
				}
				b = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				if (b != null) {
					b.setTextColor(ContextCompat.getColor(act, R.color.clr_text_discount));
				}

			}
		});

		/// set the size title
		final ProductController.SizeController sizecont = ProductController.sharedController().getSizeController(sizeName);
		
		View titleView = act.getLayoutInflater().inflate(
				R.layout.selectsize_quantity_cutomtitle, null);
		TextView titleText = (TextView) titleView.findViewById(R.id.view_text_title);
		if (titleText != null) {			
			String title = ProductController.sharedController().getSizeTitle(sizeName);
			// Retro sizes get a dimension suffix whose order depends on whether the locale is the
			// UK.
			if (ProductController.isRetroType(sizeName)){
				if (LocaleUtils.isUK()) {
					title += "(4x3.5)";
				}else{
					title += "(3.5x4)";
				}
			}
			
			titleText.setText(String.format(LocaleUtils.getString(R.string.TXT_QUANTITY_PICKER_TITLE), title));
			// Tapping the title shows the easel or wallet price info through the host, and does
			// nothing for other sizes.
			titleText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (ProductController.isEaselType(sizecont.size)){
						final PriceInfoListener listener = (PriceInfoListener) getActivity();
						if (listener != null)
							listener.showEaselInfo();
					} else if(ProductController.isWalletType(sizecont.size)){

						final PriceInfoListener listener = (PriceInfoListener) getActivity();
						if (listener != null)
							listener.showWalletInfo();
					}
					
				}
			});
		}

		ImageButton buttonInfo = (ImageButton)titleView.findViewById(R.id.button_info);
		if (buttonInfo != null) {
			if (ProductController.isEaselType(sizecont.size) ||
				ProductController.isWalletType(sizecont.size)) {
				// The info button is visible only for easel and wallet sizes, the same ones whose
				// clicks reach the host.
				buttonInfo.setVisibility(View.VISIBLE);
			} else {
				buttonInfo.setVisibility(View.GONE);
			}
			buttonInfo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ProductController.isEaselType(sizecont.size)){
						final PriceInfoListener listener = (PriceInfoListener) getActivity();
						if (listener != null)
							listener.showEaselInfo();
					} else if(ProductController.isWalletType(sizecont.size)){

						final PriceInfoListener listener = (PriceInfoListener) getActivity();
						if (listener != null)
							listener.showWalletInfo();
					}
				}
			});
		}
		
		alertDialog.setCustomTitle(titleView);		
		alertDialog.setView(picker);

		return alertDialog;
	}

	/**
	 * The quantity parameter is used only in the message. The Yes handler reads the quantity from
	 * the arguments again and applies the wallet multiplication a second time itself, then reports
	 * it exactly as the main add button does.
	 */
	private void confirmMultipleCopies(int quantity, final QuantitySelectListener selListener) {
		// Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getString(R.string.DLG_TITLE_MULTIPLE_COPIES));
		builder.setMessage(String.format(getString(R.string.DLG_TEXT_MULTIPLE_COPIES), quantity));
		builder.setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					int quantity = getQuantity();

					if (ProductController.isWalletType(sizeName)) {
						quantity = quantity * 4;
					}

					String finish = ProductController.sharedController().getGlossySizes().contains(sizeName) ? Cart.FINISH_GLOSSY : Cart.FINISH_MATTE;
					if (selListener != null) {
						selListener.onSizeSelected(sizeName, quantity, finish, getCustomArgument(), quantity > quantityRecordLimit ? quantityRecordLimit : quantity);
					}
				} catch (Exception e){
					ErrorReporter.sendExceptionToGA(e);
				}

				dialog.dismiss();

			}
		});
		builder.setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();

			}
		});
		builder.create().show();
	}

	private void buildPriceLabels(){
		// There is one row per selectable value, including zero. For example, a wallet with max 40
		// gives 11 rows, for quantities 0, 4, … 40.
		int count = maxQuantity + 1;
		
		if(ProductController.isWalletType(sizeName)){
			count = maxQuantity / 4 + 1;
		}
		boolean hasDiscount = false;
		
		displayedValues = new SpannableString[count];
		String freeString = getResources().getString(R.string.TXT_FREE);
		float price = 0.0f;
		float totalDiscountedPrice = 0.0f;
		boolean isfree = false;
		
		for (int i = 0; i < count; i++) {
			int qty = i;
			if(ProductController.isWalletType(sizeName)){
				qty = i * 4;
			}
			// Quantities below 10 get two leading spaces so that the numbers line up with the
			// two-digit ones.
			SpannableStringBuilder itemValue = new SpannableStringBuilder(qty < 10 ? "  " + qty : String.valueOf(qty));
			
			float basePrice = Price.getSinglePrice(sizeName);
			int freeNumber = Price.getFreeNumbers(sizeName, 10);
			
			isfree = false;
			// Free prints apply only to the default size, and only while custom_argument + 1 is no
			// more than the account's free count.
			if(sizeName.equals(ProductController.sharedController().getDefaultSize()) && getCustomArgument() + 1 <= AccountManager.getFreeCount()){
				isfree = true;
			}
			
			hasDiscount = false;
			if(discountRatio < 1.0f){
				hasDiscount = true;
			}

			// The padding is shorter when a discount adds a second price, so that the row stays
			// narrower.
			String padingWord = "        ";
			if(hasDiscount){
				padingWord = "    ";
			}
			
			// When force4x6Paid is 1, the default size is priced like any other, even if prints
			// would otherwise be free.
			if(isfree && getForce4x6Paid() != 1){
				
				if(freeNumber > AccountManager.getFreeCount()){
					// This sets freeNumber to the account's free count whenever it exceeds it. For
					// example, 10 with a free count of 3 becomes 3, and then qty 5 costs 2 ×
					// basePrice.
					freeNumber -= freeNumber - AccountManager.getFreeCount();
				}
				
				if(qty > freeNumber){
					price = (qty - freeNumber) * basePrice;
					totalDiscountedPrice = (float) DeviceUtils.mathRound2Scale(price * discountRatio, 2);
				} else {
					totalDiscountedPrice = 0.0f;
					price = 0.0f;
				}

				// Zero shows a bare "0", and any positive quantity that is fully covered by free
				// prints shows the free label instead of a price.
				if(price <= 0){
					if (qty == 0){
						itemValue.clear();
						itemValue.append("0");
					}else{
						itemValue.append("        ").append(freeString);
					}
				}else{
					String freeTag = LocaleUtils.getRegionPrice(price);
					itemValue.append(padingWord).append(freeTag).append(padingWord);

					if(hasDiscount){
						String discountTag = LocaleUtils.getRegionPrice(totalDiscountedPrice);
						itemValue.append(discountTag).append(padingWord);
						// strike through the original price
						int index = itemValue.toString().indexOf(freeTag);
						// The strike-through starts at the first place the original price text
						// occurs and covers its length.
						StrikethroughSpan span = new StrikethroughSpan();
						itemValue.setSpan(span, index, freeTag.length() + index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				}
			}else{
				if (qty == 0){
					itemValue.clear();
					itemValue.append("0");
				}else{
					// Paid rows price every print. The discounted price is the ratio applied and
					// then rounded to two decimals.
					price = qty * basePrice;
					totalDiscountedPrice = (float) DeviceUtils.mathRound2Scale(price * discountRatio, 2);
					String freeTag = LocaleUtils.getRegionPrice(price);
					itemValue.append(padingWord).append(freeTag).append(padingWord);

					if(hasDiscount){
						String discountTag = LocaleUtils.getRegionPrice(totalDiscountedPrice);
						itemValue.append(discountTag).append(padingWord);
						// strike through the original price
						int index = itemValue.toString().indexOf(freeTag);
						StrikethroughSpan span = new StrikethroughSpan();
						itemValue.setSpan(span, index, freeTag.length() + index, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				}
			}
			displayedValues[i] = SpannableString.valueOf(itemValue);
		}
	}
	
	private void initViews(View picker) {

		// This is captured before initViews may replace a zero quantity with 1, so
		// originalQuantity can remain 0.
		originalQuantity = getArguments().getInt("quantity");
		buildPriceLabels();

		incrementButton = (ImageButton) picker.findViewById(R.id.increment);
		decrementButton = (ImageButton) picker.findViewById(R.id.decrement);

		final FPNumberPicker pickerPrice = (FPNumberPicker) picker.findViewById(R.id.picker_price);

		pickerPrice.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		pickerPrice.setMinValue(0);

		// For wallets the picker counts packs, so its top value is max / 4.
		if(ProductController.isWalletType(sizeName)){
			pickerPrice.setMaxValue(maxQuantity / 4);
		}else{
			pickerPrice.setMaxValue(maxQuantity);
		}

		pickerPrice.setLongClickable(false);

		pickerPrice.setDisplayedValues(displayedValues);
		pickerPrice.setOnValueChangedListener(new FPNumberPicker.OnValueChangedListener() {
			
			@Override
			public void onValueChanged(FPNumberPicker picker, int oldVal, int newVal) {

				// Tweak for fail to focus
				picker.requestFocus();
				// The stored quantity is the picker index, which is the pack count for wallets.
				// The multiplication by 4 happens only on confirmation.
				setQuantity(newVal);

				// The spoken announcement and the button description are built only in the
				// accessibility mode.
				if(!AccessibilityKt.isADAMode(picker))return;

				if(newVal < 0 || newVal >= displayedValues.length)return;
				SpannableString priceStr = displayedValues[newVal];

				if(priceStr != null){
					int labelQty = ProductController.isWalletType(sizeName) ? newVal * 4 : newVal;
					// This strips the leading quantity from the label to leave only the price
					// text. For example, "  8    $4.00    " becomes "8    $4.00", then "$4.00"
					// after skipping "8".
					String noPriceText = priceStr.toString().trim().substring(String.valueOf(labelQty).length()).trim();
					String statusMessage = MessageCatalog.getInstance().getMessage(newVal > oldVal?MessageCatalog.quantityIncreasedKey:MessageCatalog.quantityDecreasedKey) + String.valueOf(newVal) + LocaleUtils.getString(R.string.TXT_WILL_COST) + noPriceText;
					AccessibilityKt.sendCustomEvent(picker, statusMessage);
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(String.valueOf(newVal) + LocaleUtils.getString(R.string.TXT_WILL_COST) + noPriceText+ LocaleUtils.getString(R.string.TXT_DOUBLE_TAP_CONFIRM));
				}
			}
		});
		pickerPrice.setLongClickable(false);

		// A dialog opened with quantity 0 starts at 1, while the confirm label still compares
		// against the original 0.
		if (getQuantity() == 0) {
			setQuantity(1);
		}
		
		pickerPrice.setValue(getQuantity());
		incrementButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				invokeChangeValueByOne(v, pickerPrice, true);
			}
		});
		decrementButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				invokeChangeValueByOne(v, pickerPrice, false);				
			}
		});
	}

	private void invokeChangeValueByOne(View button, Object pickerPrice, boolean increment) {
		Method m;
		try {
			// getDeclaredMethod searches only the picker's own runtime class, not its
			// superclasses. Any lookup or invocation failure is swallowed, and the button then
			// does nothing.
			m = pickerPrice.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
			m.setAccessible(true);
			m.invoke(pickerPrice, increment);
		} catch (Throwable e) {
		}
	}

	private String getConfirmButtonText() {
		// Zero gives "remove", a quantity below the opening one gives "change", and anything else
		// gives "add". For example, with an opening value of 3, choosing 2 gives change and
		// choosing 5 gives add.
		String retValue = LocaleUtils.getString(R.string.TXT_PAYMENT_METHOD_ADD);
		int quantity = getQuantity();
		if (quantity == 0) retValue = LocaleUtils.getString(R.string.str_remove);
		else {
			if (quantity < originalQuantity) retValue = LocaleUtils.getString(R.string.change);
		}
		return retValue;
	}
	
	private void updateConfirmButton() {
		if (alertDialog != null &&
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getConfirmButtonText());
		}
		
	}
}
