/*
 * Collects bank account details for an ELV payment and submits them through the checkout
 * processor. onCreate reads the order, product type, original order id, checkout type and policy
 * flag from the intent extras. setupViews binds the six fields and, when prices are ready and
 * saved ELV details pass validation, marks the form as prefilled. The first onResume copies those
 * saved details into the fields and then attaches input types, clear icons and watchers; the first
 * edit on a prefilled form wipes every field. The pay button disables itself, validateAndSubmit
 * checks the input, submitElvPayment hands it to the PaymentProcessor, and the listener callbacks
 * re-enable the button.
 */
package com.alnoro.jallator.workflow.pages.payment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.payment.checkout.PaymentProcessor;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Observable;

import org.json.JSONObject;

public class ELVInformationActivity extends BasePaymentActivity {
	static public String KEY_ACCOUNT_HOLDER_NAME = "elv_account_holder_name";
	static public String KEY_BANK_ACCOUNT_NUMBER = "elv_bank_account_number";
	static public String KEY_BANK_NAME = "elv_bank_name";
	static public String KEY_BANK_LOCATION_ID = "elv_bank_location_id";
	static public String KEY_BANK_LOCATION = "elv_bank_location";
	static public String ELV_INFORMATION_TAG = "ELVINFORMATION";
	/**
	 * Holds the details that are submitted; setupViews fills it from saved data and
	 * validateAndSubmit overwrites it from the fields.
	 */
	private ElvFormData paymentFormData = new ElvFormData();
	private EditText accountHolderNameField = null;
	private EditText accountNumberField = null;
	private EditText accountNumberConfirmField = null;
	private EditText bankNameField = null;
	private EditText bankLocationIdField = null;
	private EditText bankLocationField = null;
	/**
	 * Guards clearFields so it does its work once per activity instance.
	 */
	private boolean formCleared = false;
	/**
	 * True while the fields still show saved account details; the first text change clears them
	 * all and resets this flag.
	 */
	private boolean prefilled = false;
	private boolean policyAccepted = false;
	/**
	 * Set on the first onResume so the fields are filled and their listeners attached once, not
	 * again on each later resume.
	 */
	private boolean fieldsReady = false;
	/**
	 * Shared by every field; each setupField call reloads it, so it ends up as the drawable from
	 * the last call.
	 */
	private Drawable clearIcon;
	/**
	 * Fixed method passed to processPaymentResult for every payment response.
	 */
	private CheckoutFactory.PaymentMethod elvPaymentMethod = CheckoutFactory.PaymentMethod.ELV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elv_details);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		bundle.setClassLoader(this.getClass().getClassLoader());
		if (intent != null) {
			Serializable object = bundle.getSerializable("OrderSummary");
			if(object != null)
			{
				orderSummary = (OrderSummary)object;
			}
			policyAccepted = bundle.getBoolean("policy_accepted", false);
			Serializable productObject = bundle.getSerializable("INTENT_PARAM_PRODUCT");
			if (productObject != null) {
				orderType = (ProductType) productObject;
			}
			originalOrderId = bundle.getString("INTENT_PARAM_ORDER_ID");
			Serializable checkoutWayObject = bundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
			if (checkoutWayObject != null) {
				checkoutMode = (CheckoutFactory.CheckoutType) checkoutWayObject;
			}
		}
		setupViews();
	}
	
	private void setupViews() {
		NavigationUtils.CommonSetActionbarIcon(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.title_activity_elv);
		accountHolderNameField = (EditText)findViewById(R.id.elv_account_holder_name);
		accountNumberField = (EditText)findViewById(R.id.elv_bank_account_number);
		accountNumberConfirmField = (EditText)findViewById(R.id.elv_bank_account_number2);
		bankNameField = (EditText)findViewById(R.id.elv_bank_name);
		bankLocationIdField = (EditText)findViewById(R.id.elv_bank_location_id);
		bankLocationField = (EditText)findViewById(R.id.elv_bank_location);
		RelativeLayout btnPay = (RelativeLayout)findViewById(R.id.btnCreditCardPay);
		if(btnPay != null)
		{
			btnPay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button stays disabled until a validation failure, a submit exception or
					// a processor callback enables it again.
					findViewById(R.id.btnCreditCardPay).setEnabled(false);
					validateAndSubmit();
				}
			});
		}
		// validate returns 0 on success and a string resource id otherwise, so prefilled is true
		// only when the saved record passes.
		prefilled = false;
		if(Price.isReady())
		{
			HashMap<String, String> elvAccounts = AccountManager.getELVInforamtions();
			if(elvAccounts != null)
			{
				if(paymentFormData == null) {
					paymentFormData = new ElvFormData();
				}
				paymentFormData.accountHolderName = elvAccounts.get("accountHolderName");
				paymentFormData.accountNumber = elvAccounts.get("accountNumber");
				paymentFormData.bankName = elvAccounts.get("bankName");
				paymentFormData.bankLocationId = elvAccounts.get("bankLocationId");
				paymentFormData.bankLocation = elvAccounts.get("bankLocation");
				// The saved "recharge_agreement_id" value is carried as bankCountry into
				// submitElvPayment. clearFields empties it once the user starts typing their own
				// details.
				paymentFormData.bankCountry = elvAccounts.get("recharge_agreement_id");
				prefilled = (paymentFormData.validate(true) == 0);
				if(prefilled)
				{
					// While prefilled, the location id field accepts up to 40 characters;
					// clearFields tightens it to 8 once the user starts typing.
					InputFilter[] filterArray = new InputFilter[1];
					filterArray[0] = new InputFilter.LengthFilter(40);
					bankLocationIdField.setFilters(filterArray);
				}
			}
		}
		
	}
	
	/**
	 * Sets the field's input type and wires a right-side clear icon that is shown only while the
	 * field holds text.
	 */
	private void setupField(final EditText field, int fieldInputType) {
		field.setInputType(fieldInputType);
		clearIcon = ResourcesCompat.getDrawable(getResources(), android.R.drawable.presence_offline, null);
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		field.setCompoundDrawables(null, null, null, null);
		field.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 is the right-hand compound drawable; with no icon shown the touch is
				// left to normal handling.
				if (field.getCompoundDrawables()[2] == null) {
					return false;
				}
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// Handle cross button clicking
				if (event.getX() > field.getWidth() - field.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
					field.setText("");
					field.setCompoundDrawables(null, null, null, null);
				}
				// Returning false lets the EditText still handle the touch, for example to place
				// the cursor.
				return false;
			}

		});
		field.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any change on a prefilled form, including one from the clear icon, empties all
				// fields and drops the saved bank country value.
				if(prefilled) {
					clearFields();
					prefilled = false;
				}
				boolean isEmpty = field.getText().toString().equals("");
				field.setCompoundDrawables(null, null, isEmpty ? null : clearIcon, null);
			}
		});
	}

	@Override
	protected void onResume() {
		try {
			if(!fieldsReady) {
			fieldsReady = true;
			// Text is set here, before setupField attaches the watchers below; in the other order
			// each setText would fire afterTextChanged and clearFields would wipe the saved data.
			if(prefilled) {
				if(paymentFormData.accountHolderName != null && !paymentFormData.accountHolderName.isEmpty() && accountHolderNameField != null)
					accountHolderNameField.setText(paymentFormData.accountHolderName);
				if(paymentFormData.accountNumber != null && !paymentFormData.accountNumber.isEmpty() && accountNumberField != null)
					accountNumberField.setText(paymentFormData.accountNumber);
				if(paymentFormData.accountNumber != null && !paymentFormData.accountNumber.isEmpty() && accountNumberConfirmField != null)
					accountNumberConfirmField.setText(paymentFormData.accountNumber);
				if(paymentFormData.bankName != null && !paymentFormData.bankName.isEmpty() && bankNameField != null)
					bankNameField.setText(paymentFormData.bankName);
				if(paymentFormData.bankLocationId != null && !paymentFormData.bankLocationId.isEmpty() && bankLocationIdField != null)
					bankLocationIdField.setText(paymentFormData.bankLocationId);
				if(paymentFormData.bankLocation != null && !paymentFormData.bankLocation.isEmpty() && bankLocationField != null)
					bankLocationField.setText(paymentFormData.bankLocation);
			}
			// set the input type and the clear icon of each field
			if(accountHolderNameField != null)
				setupField(accountHolderNameField, InputType.TYPE_CLASS_TEXT);
			if(accountNumberField != null)
				setupField(accountNumberField, InputType.TYPE_CLASS_NUMBER);
			if(accountNumberConfirmField != null)
				setupField(accountNumberConfirmField, InputType.TYPE_CLASS_NUMBER);
			if(bankNameField != null)
				setupField(bankNameField, InputType.TYPE_CLASS_TEXT);
			if(bankLocationIdField != null)
				setupField(bankLocationIdField, InputType.TYPE_CLASS_NUMBER);
			if(bankLocationField != null)
				setupField(bankLocationField, InputType.TYPE_CLASS_TEXT);
			}
		}
		catch(Exception e) {
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Hides the keyboard for whichever view holds focus before the activity loses the
		// foreground.
		DeviceUtils.hideSoftKeyboard(this, this.getCurrentFocus());
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		// Every menu item is reported as handled; only Home acts, by going back.
		return true;
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Every configuration change sets the requested orientation back to portrait; failures
            // are only reported.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (final Exception e) {
            ErrorReporter.error(e.toString());
        }
    }
	
	/**
	 * Copies the field text into paymentFormData, validates it, and submits only when validation
	 * passes and both account number entries match.
	 */
	private boolean validateAndSubmit() {
		try
		{
			if(paymentFormData == null) {
				paymentFormData = new ElvFormData();
			}
			if(accountHolderNameField != null)
				paymentFormData.accountHolderName = accountHolderNameField.getEditableText().toString();
			if(accountNumberField != null)
				paymentFormData.accountNumber = accountNumberField.getEditableText().toString();
			if(accountNumberConfirmField != null)
				paymentFormData.accountNumberCheck = accountNumberConfirmField.getEditableText().toString();
			if(bankNameField != null)
				paymentFormData.bankName = bankNameField.getEditableText().toString();
			if(bankLocationIdField != null)
				paymentFormData.bankLocationId = bankLocationIdField.getEditableText().toString();
			if(bankLocationField != null)
				paymentFormData.bankLocation = bankLocationField.getEditableText().toString();
			
			// prefilled is passed through, so a form still holding saved data is checked the same
			// way setupViews checked it.
			int resId = paymentFormData.validate(prefilled);
			if(resId != 0)
			{
				// Moves focus to the field named by the error message before the message is shown.
				if(resId == R.string.elv_bankAccountNumber_invalid)
					accountNumberField.requestFocus();
				else if(resId == R.string.elv_accountHolderName_invalid)
					accountHolderNameField.requestFocus();
				else if(resId == R.string.elv_bankName_invalid)
					bankNameField.requestFocus();
				else if(resId == R.string.elv_bankLocationId_invalid || resId == R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR)
					bankLocationIdField.requestFocus();
				else if(resId == R.string.elv_bankLocation_invalid)
					bankLocationField.requestFocus();
				else if(resId == R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID)
					accountNumberConfirmField.requestFocus();
				ToastMaker.makeText(this, this.getResources().getString(resId), Toast.LENGTH_LONG).show();
				// The click handler disabled the button, so each failure path enables it again for
				// a retry.
				findViewById(R.id.btnCreditCardPay).setEnabled(true);
				return false;
			}
			else
			{
				// check match of bank account and repeat bank account
				if(accountNumberField != null && accountNumberConfirmField != null && accountNumberField.getEditableText().toString().compareToIgnoreCase(accountNumberConfirmField.getEditableText().toString()) != 0)			
				{
					accountNumberConfirmField.requestFocus();
					ToastMaker.makeText(this, this.getResources().getString(R.string.DLG_TEXT_Bank_Account_Number_NOT_MATCH), Toast.LENGTH_LONG).show();
					findViewById(R.id.btnCreditCardPay).setEnabled(true);
					return false;
				}
			}
			submitElvPayment();
		}
		catch(Exception e)
		{
			ErrorReporter.sendExceptionToGA(e);
		}		
		
		return false;
	}
	
	/**
	 * Shows a non-cancelable progress dialog and passes the form values, the original order id,
	 * upsell mode, the policy flag and the product type to the processor chosen by checkoutMode.
	 */
	private void submitElvPayment() {
		try
		{
			// add for loading progress
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(ELVInformationActivity.this);
			}
			progressDialog.setTitle(R.string.TXT_ELV_CONNECTING);
			progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			testCard = false;
			PaymentProcessor cf = CheckoutFactory.getCheckoutFactory(checkoutMode);
			// bankCountry holds the saved agreement id from setupViews, or an empty string after
			// clearFields.
			cf.submitElvPayment(this, paymentFormData.accountHolderName, paymentFormData.accountNumber, 
				paymentFormData.bankLocation, paymentFormData.bankLocationId, paymentFormData.bankName, paymentFormData.bankCountry, 
				originalOrderId, UpsellManager.getInstance().isInUpsellMode(), policyAccepted, orderType);
		}
		catch(Exception e)
		{
			ErrorReporter.sendExceptionToGA(e);
			// The progress dialog is left as it is here; only the pay button is enabled again.
			findViewById(R.id.btnCreditCardPay).setEnabled(true);
		}
		
	}
	
	@Override
	public void showNotificationDialog() {
		// showNotificationDialog, onStepBack and onStepNext each only enable the pay button so the
		// user can submit again.
		findViewById(R.id.btnCreditCardPay).setEnabled(true);
	}

	@Override
	public void onStepBack() {
		findViewById(R.id.btnCreditCardPay).setEnabled(true);
	}

	@Override
	public void onStepNext() {
		findViewById(R.id.btnCreditCardPay).setEnabled(true);
	}

	@Override
	public void onPaymentResponse(JSONObject object, CheckoutFactory.PaymentMethod paymentMethod) {
	}

	@Override
	public void onPaymentResponseWithType(JSONObject object, String type) {
		// The result is always processed as "ELV" with elvPaymentMethod, which is fixed to ELV.
		// type is not used.
		this.processPaymentResult(object, "ELV", elvPaymentMethod);
	}

	@Override
	public void onRedirectResponse(JSONObject object) {
		
	}

	@Override
	public void onObservableUpdate(Observable observable, Object data) {
		try
		{
			// Keeps the pay button enabled only while a network connection is available.
			if(!JsonUtils.isNetworkAvailable(this)) {
				findViewById(R.id.btnCreditCardPay).setEnabled(false);
			}
			else {
				findViewById(R.id.btnCreditCardPay).setEnabled(true);
			}
		}
		catch(Exception e)
		{
			ErrorReporter.sendExceptionToGA(e);
		}
	}

	private void clearFields() {
		if(!formCleared) {
			// Set before the setText calls because each one fires the field watchers while
			// prefilled is still true, which calls this method again; the flag stops that repeat.
			formCleared = true;
			accountHolderNameField.setText("");
			accountNumberField.setText("");
			accountNumberConfirmField.setText("");
			bankNameField.setText("");
			bankLocationIdField.setText("");
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(8);
			bankLocationIdField.setFilters(filterArray);
			bankLocationField.setText("");
			if(paymentFormData != null) {
				paymentFormData.bankCountry = "";
			}
		}
	}

	@Override
	public void onCheckoutComplete() {
		// After a completed or skipped order, the next submit uses the NORMAL checkout processor.
		checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
	}

	@Override
	public void onOrderSkipped() {
		checkoutMode = CheckoutFactory.CheckoutType.NORMAL;
	}
}
