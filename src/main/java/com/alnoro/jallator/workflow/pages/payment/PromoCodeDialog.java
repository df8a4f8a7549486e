/*
 * Dialog that either applies a promo code to the shared Cart or removes the one already applied.
 * The hasPromoCode argument picks the mode: remove mode hides the input and shows the current code
 * in the label, and apply mode shows the input with a hint. submitPromoCode runs from the main
 * button or the keyboard Send action, writes the code to Cart, calls the listener with
 * onLoadingChanged(false) and dismisses the dialog.
 */
package com.alnoro.jallator.workflow.pages.payment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.zalrolix.fpfr.R;

public class PromoCodeDialog extends DialogFragment {
	/**
	 * Optional; each call on it is null-checked.
	 */
	public PaymentResultListener listener = null;
	protected EditText promoCodeInput;
	protected OrderSummary orderSummary;
	protected TextView promoCodeLabel;
	protected boolean hasPromoCode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try
		{
			// A missing argument bundle is only reported; hasPromoCode then stays false and the
			// dialog opens in apply mode.
			orderSummary = (OrderSummary) getArguments().getSerializable("OrderSummary");
			hasPromoCode = getArguments().getBoolean("hasPromoCode");
		}
		catch(Exception e)
		{
			ErrorReporter.sendExceptionToGA(e);
		}
		
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Dialog_NoActionBar);
		// Starts the host activity's window with the soft keyboard hidden.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_promo_code, container, false);
		promoCodeLabel = (TextView) view.findViewById(R.id.editText1);
		promoCodeInput = (EditText) view.findViewById(R.id.text_promo_code);
		// In remove mode the input is disabled as well as hidden below, so only the button can
		// act.
		promoCodeInput.setEnabled(!hasPromoCode);
		promoCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEND) {
		        	submitPromoCode();
		            return true;
		        }
		        return false;
		    }
		});		
		if(hasPromoCode)
		{
			promoCodeLabel.setText(getString(R.string.TXT_REMOVECODE, Cart.getInstance().getPromoCode()));
			promoCodeInput.setVisibility(View.GONE);
		}
		else
		{
			// Shows the invite code hint when the account has neither a referral invite code nor a
			// previous order number, and the usual promo hint otherwise.
			promoCodeLabel.setText((TextUtils.isEmpty(AccountManager.getRefInviteCode()) && TextUtils.isEmpty(AccountManager.getLastOrderNo())) ? getString(R.string.DLG_TXT_PROMO_INVITE_CODE) : getString(R.string.promo_code_hint));
			promoCodeInput.setVisibility(View.VISIBLE);
		}
		AppCompatButton button = (AppCompatButton) view.findViewById(R.id.btnEnterPromoCode);
		if (button != null) {
			if(!hasPromoCode)
			{
				button.setText(R.string.apply);
			}
			else
			{
				button.setText(R.string.str_remove);
			}
				
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitPromoCode();
				}
			});
		}
		button = (AppCompatButton) view.findViewById(R.id.btnCancel);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		return view;
	}

	/**
	 * Removes the code in remove mode; in apply mode it stores the trimmed input, and blank input
	 * changes nothing, but the dialog is dismissed in both cases.
	 */
	public void submitPromoCode() {
		if(hasPromoCode)
		{
			// remove promocode
			Cart.getInstance().setPromoCode("");
			if(listener != null)
				listener.onLoadingChanged(false);
		}
		else
		{
			String promoCode = promoCodeInput.getEditableText().toString().trim();
			if (!promoCode.isEmpty()) {
				Cart.getInstance().setPromoCode(promoCode);
				InputMethodManager imm = (InputMethodManager) PurpleRainApp.getLastInstance().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(promoCodeInput.getWindowToken(), 0);
				if(listener != null)
					listener.onLoadingChanged(false);
			}
		}
		// A failure to dismiss is only printed.
		try {
			this.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
