/*
 * Runs the sign-up screen: it builds a form for first name, last name, email, password and an
 * optional invite code, strips emoji from every field and shows a password-rule tip panel whose
 * labels turn valid or error colored as the user types. A tap on the create button, the keyboard's
 * done action on the invite field, or onSubmit all go through attemptSignUp, then validateInputs,
 * then checkNameAndSignUp (a server bad-word check for US, UK and IE regions), then
 * checkEmailSuggestion (a misspelled-domain dialog), and finally doCreateAccount. The submitting
 * flag, progressDialog and handler are shared by that chain, and handleCreateResult, posted
 * through the handler, closes it. The login link reaches the activity only after setActivity has
 * stored it.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.DialogLauncherKt;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.jallator.InputFilters.AngleBracketFilter;
import com.alnoro.jallator.InputFilters.FieldType;
import com.alnoro.jallator.InputFilters.LengthLimitFilter;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.tracking.AnalyticsEventBuilder;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.PushTokenUploader;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.utilities.networking.MergeApiClient;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.model.Registration;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.AppsFlyerTracker;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.FacebookTracker;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.accessibility.AccessibilityKt;
import com.zalrolix.fpfr.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SubmitListener so that an outside submit request runs the same sign-up chain as the
 * create button.
 */
public class CreateAccountFragment extends FBYBaseFragment implements SubmitListener {
	/**
	 * Stays null until setActivity runs, so until then the login link and its accessibility click
	 * handler do nothing; the weak reference lets the activity be collected while the fragment
	 * still exists.
	 */
	private WeakReference<SigninActivity> activityRef;
	/**
	 * Created and shown in doCreateAccount, dismissed and cleared in handleCreateResult and
	 * onDestroyView; onResume puts an unshown dialog here when it is null.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * All five fields are bound in onCreateView; the invite field is the only one checked for null
	 * later.
	 */
	private EditText firstNameEdit, lastNameEdit, emailEdit, passwordEdit, inviteCodeEdit = null;
	private CheckBox showPasswordCheck;
	/**
	 * Set true only when doCreateAccount starts the request and reset in the finally block of
	 * handleCreateResult; attemptSignUp returns at once while it is true.
	 */
	private boolean submitting = false;
	private FrameLayout buttonContainer;
	/**
	 * Created lazily by doCreateAccount on the thread that calls it, and handleCreateResult posts
	 * through it, so doCreateAccount must have run before any result arrives.
	 */
	private android.os.Handler handler;
	private View rootView;
	private TextView passwordTipMessage;
	private ScrollView scrollView;
	private LinearLayout passwordTipContainer;
	private TextView signUpDescription, loginInfoView;
	private TextView termsAndPrivacyView;
	/**
	 * Holds one label per displayed rule only, so its indexes can differ from passwordRules;
	 * tipIndexOf converts between the two.
	 */
	private List<TextView> passwordTipViews = new ArrayList<>();
	/**
	 * Filled by loadPasswordRules from the server requirement array, in that array's order.
	 */
	private List<PasswordRule> passwordRules = new ArrayList<>();
	private Button createAccountButton;
	/**
	 * Both colors are read from the application instance when the fragment is constructed, so that
	 * instance must already exist.
	 */
	private int errorColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.password_tip_txt_red);
	private int validColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.password_tip_txt);
	/**
	 * Timer and task are non-null only between startPasswordTipTimer and cancelPasswordTipTimer.
	 */
	private Timer passwordTipTimer;
	private PasswordTipTimerTask passwordTipTask = null;
	private FrameLayout termsContainer;
	/**
	 * Maps a correct domain to a comma-separated list of misspellings of it, for the country read
	 * in the constructor.
	 */
	private Map<String, String> illegalDomains;
	/**
	 * The iteration order of this list decides which correction wins in checkEmailSuggestion when
	 * one misspelling is listed under two domains.
	 */
	private List<String> correctDomains;
	private LinearLayout informationContainer;

	/**
	 * Read from the first-name field before any field is marked invalid, so EmojiStripWatcher can
	 * restore the normal hint color after a red hint.
	 */
	private int defaultHintColor;

	/**
	 * One entry of the password requirement: a regex, a label and whether the password may not
	 * miss it.
	 */
	private class PasswordRule {
		private String rule;
		private String title;
		private boolean required;

		public String getRule() {
			return rule;
		}

		public String getTitle() {
			return title;
		}

		public boolean isRequired() {
			return required;
		}

		/**
		 * A rule titled Length in any letter case is still checked but gets no label; for rules
		 * Length, Upper, Digit only two labels are built.
		 */
		public boolean isDisplayed() {
			return !"Length".equalsIgnoreCase(title);
		}

		public PasswordRule(String rule, String title, boolean required) {
			this.rule = rule;
			this.title = title;
			this.required = required;
		}
	}

	/**
	 * Casts the argument to SigninActivity, so any other activity type throws ClassCastException
	 * here.
	 */
	public void setActivity(Activity activity) {
		this.activityRef = new WeakReference<SigninActivity>((SigninActivity) activity);
	}

	/**
	 * Domain tables are fetched once for the country current at construction and are not reloaded
	 * later.
	 */
	public CreateAccountFragment() {
		this.illegalDomains = DeviceUtils.getIllegalDomains(LocaleUtils.getCountry());
		this.correctDomains = DeviceUtils.getCorrectDomains(LocaleUtils.getCountry());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, since the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_createaccount_a, container, false);
		createAccountButton = rootView.findViewById(R.id.btnCreateAccount);
		buttonContainer = rootView.findViewById(R.id.button_container);
		informationContainer = rootView.findViewById(R.id.createaccount_information);
		firstNameEdit = rootView.findViewById(R.id.edtFirstname);
		lastNameEdit = rootView.findViewById(R.id.edtLastname);
		// Captured before the filters and watchers are attached, while the hint still has its
		// layout color.
		defaultHintColor = firstNameEdit.getCurrentHintTextColor();

		// The angle-bracket filter runs before the length filter, which gets a limit of 31 and the
		// last-name field as well.
		firstNameEdit.setFilters(new InputFilter[] { new AngleBracketFilter(),
				new LengthLimitFilter(31, getContext(), FieldType.FIRST_NAME, lastNameEdit) });
		firstNameEdit.addTextChangedListener(new EmojiStripWatcher(firstNameEdit));

		// The click handler covers taps on a field that already has focus, where the focus
		// listener below does not fire again.
		firstNameEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The field's top is relative to informationContainer, so the container's top is
				// added to get a position inside the scroll content.
				scrollToView(rootView, informationContainer.getTop() + firstNameEdit.getTop());
			}
		});

		firstNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					scrollToView(rootView, informationContainer.getTop() + firstNameEdit.getTop());
				}
			}
		});

		// Mirrors the first-name filters with the same limit of 31, passing the first-name field
		// as the other field.
		lastNameEdit.setFilters(new InputFilter[] { new AngleBracketFilter(),
				new LengthLimitFilter(31, getContext(), FieldType.FIRST_NAME, firstNameEdit) });
		lastNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					scrollToView(rootView, informationContainer.getTop() + lastNameEdit.getTop());
				}
			}
		});
		lastNameEdit.addTextChangedListener(new EmojiStripWatcher(lastNameEdit));

		if (lastNameEdit != null) {
			// Returning true for the next action consumes it, so focus goes to the email field by
			// this explicit request.
			lastNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						emailEdit.requestFocus();

						return true;
					}

					return false;
				}
			});
		}

		emailEdit = rootView.findViewById(R.id.edtEmail);
		emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The email field is placed directly in the scroll content, so its own top is
					// used without an added container offset.
					scrollToView(rootView, emailEdit.getTop());
				}
			}
		});
		emailEdit.addTextChangedListener(new EmojiStripWatcher(emailEdit));

		if (emailEdit != null) {
			// Moves focus from email to password on the keyboard's next action, consuming the
			// action the same way as the last-name field.
			emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						passwordEdit.requestFocus();

						return true;
					}

					return false;
				}
			});
		}

		scrollView = rootView.findViewById(R.id.viewparent);
		passwordTipContainer = rootView.findViewById(R.id.passwordtipcontainer);
		// Positions the tip panel just above the button container once it has been measured; the
		// listener stays registered until the height is above zero and an activity is attached.
		passwordTipContainer.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (passwordTipContainer.getMeasuredHeight() > 0 && buttonContainer != null
								&& getActivity() != null) {
							// The panel width is the screen width capped at 600 dp; at density 2 a
							// 1440 px screen gives 1200 px, while at density 3 the cap is 1800 px
							// and the full 1440 px is kept.
							int width = DeviceUtils.getScreenWidth(getActivity());

							if (width >= DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 600)) {
								width = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 600);
							}

							// The overlap scales with the panel height: 334 px gives 80 px and 167
							// px gives 40 px.
							int toplineMarginOffset = (int) (passwordTipContainer.getMeasuredHeight() / 334f * 80);
							FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) passwordTipContainer
									.getLayoutParams();
							// With the button container at 900 px and a panel 334 px tall, the top
							// margin is 900 - 334 + 80 = 646, so the panel's bottom 80 px lie over
							// the button container.
							params.topMargin = buttonContainer.getTop() - passwordTipContainer.getMeasuredHeight()
									+ toplineMarginOffset;
							params.width = width;
							passwordTipContainer.setLayoutParams(params);
							// Removed after the first successful placement so later layout passes
							// do not move the panel again.
							passwordTipContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
		passwordEdit = rootView.findViewById(R.id.edtPassword);
		passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Regaining focus re-evaluates the current text so colors and the tip timer match
				// it; any exception is dropped.
				if (hasFocus) {
					try {
						checkPasswordRules(passwordEdit.getEditableText().toString());
					} catch (Exception e) {
					}
				} else {
					// Losing focus hides the panel and cancels a pending timer, which would
					// otherwise show the panel again a second later.
					passwordTipContainer.setVisibility(View.INVISIBLE);
					cancelPasswordTipTimer();
				}
			}
		});

		// The emoji watcher is added before passwordWatcher, so the rule check also runs on the
		// text left after emoji are removed.
		passwordEdit.addTextChangedListener(new EmojiStripWatcher(passwordEdit));

		// Switching to a password input type makes TextView use a monospace font, so each
		// input-type change below is followed by a typeface reset.
		passwordEdit.setTypeface(emailEdit.getTypeface());
		passwordEdit.addTextChangedListener(passwordWatcher);

		inviteCodeEdit = rootView.findViewById(R.id.edtInviteCode);
		inviteCodeEdit.addTextChangedListener(new EmojiStripWatcher(inviteCodeEdit));
		inviteCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The done action on the invite field starts the full sign-up chain.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					attemptSignUp();

					return true;
				}

				return false;
			}
		});

		showPasswordCheck = rootView.findViewById(R.id.chkShowPassword);

		if (showPasswordCheck != null) {
			showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					// The visible-password variation is combined with the password variation to
					// show plain characters; unchecking drops the visible variation to mask them.
					if (isChecked) {
						if (passwordEdit != null) {
							passwordEdit.setInputType(
									InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
							passwordEdit.setTypeface(Typeface.DEFAULT);
						}
					} else {
						if (passwordEdit != null) {
							passwordEdit.setInputType(
									InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							passwordEdit.setTypeface(Typeface.DEFAULT);
						}
					}

					if (passwordEdit != null) {
						// Setting the same text again redraws it under the new input type, and
						// setText moves the cursor to the start, so it is put back at the end.
						passwordEdit.setText(passwordEdit.getEditableText().toString());
						passwordEdit.setSelection(passwordEdit.getEditableText().length());
					}
				}
			});

			// The preference defaults to true; setChecked fires the listener above only if the box
			// was not already checked, and the input type is applied directly as well.
			boolean isShowPassword = PreferenceStore.instance().getBoolean("create_account_page_show_password", true);

			if (isShowPassword) {
				showPasswordCheck.setChecked(true);

				if (passwordEdit != null) {
					passwordEdit.setInputType(
							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordEdit.setTypeface(Typeface.DEFAULT);
				}
			} else {
				if (passwordEdit != null) {
					passwordEdit.setInputType(
							InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordEdit.setTypeface(Typeface.DEFAULT);
				}
			}
		}

		if (inviteCodeEdit != null) {
			// The invite field is shown only when no deep-link invite code is stored; otherwise
			// its frame is hidden, because doCreateAccount sends the deep-link code instead of
			// typed text.
			inviteCodeEdit.setBackground(null);

			if (TextUtils.isEmpty(DeepLinkManager.sharedController().getInviteCode())) {
				inviteCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							scrollToView(rootView, inviteCodeEdit.getTop() + buttonContainer.getTop());
						}
					}
				});

				inviteCodeEdit.setVisibility(View.VISIBLE);

				ImageView helpButton = rootView.findViewById(R.id.iv_invite_question);
				// The help icon's accessibility text is looked up in MessageCatalog by the icon's
				// view id.
				helpButton.setContentDescription(MessageCatalog.getInstance().getMessage(R.id.iv_invite_question));
				helpButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext());
						dlgAlert.setTitle(R.string.str_invite_code_help_title)
								.setMessage(R.string.str_invite_code_help_msg)
								.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						dlgAlert.create().show();
					}
				});
			} else {
				if (rootView.findViewById(R.id.InviteCodeFrame) != null) {
					rootView.findViewById(R.id.InviteCodeFrame).setVisibility(View.GONE);
				}

				inviteCodeEdit.setVisibility(View.GONE);
			}
		}

		rootView.findViewById(R.id.btnHaveAccount).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches to page 1 through getActivity with a cast, unlike the login link, which
				// goes through activityRef.
				SigninActivity activity = (SigninActivity) getActivity();
				activity.onPageChanged(1);
			}
		});

		rootView.findViewById(R.id.btnCreateAccount).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same marketCollect event is also sent once when the view is created, so a
				// tap sends it again.
				JallaTorApi.getsInstance().marketCollect("enter_screen", "sign_up", null);
				AmplitudeTracker.accountSignUpScreenSignUpButtonTapped();

				CreateAccountFragment.this.attemptSignUp();
			}
		});

		ThirdPartSignView mThirdPartSignView = rootView.findViewById(R.id.mThirdPartSignView);
		// Fills the third-party sign-in view with the data held by AccountHelper.
		mThirdPartSignView.bindThirdPartInfo(AccountHelper.INSTANCE.getThirdPartInfo());
		passwordTipMessage = rootView.findViewById(R.id.passwordtipmessage);
		// The requirement message starts in the error color and only turns valid when
		// checkPasswordRules passes.
		passwordTipMessage.setTextColor(errorColor);

		// Rules, labels and the keyboard listener are set up only here, so they appear only in a
		// view created after Price is ready; otherwise an update is requested with no callback.
		if (Price.isReady()) {
			loadPasswordRules();
			buildPasswordTips(passwordTipContainer);
			resetTipColors();
			setupKeyboardListener();
		} else {
			Price.requestUpdate(null);
		}

		JallaTorApi.getsInstance().marketCollect("enter_screen", "sign_up", null);

		final LinearLayout tipParent = rootView.findViewById(R.id.passwordtipparent);
		// Runs once; when no labels were built, the panel is sized to two 18 sp lines plus the
		// overlap instead of its measured content.
		passwordTipMessage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				passwordTipMessage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				if (tipParent.getChildCount() <= 0) {
					int toplineMarginOffset = (int) (passwordTipContainer.getMeasuredHeight() / 334f * 80);
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) passwordTipContainer.getLayoutParams();
					// At 3 px per sp, 18 sp is 54 px, so the two-line height is 108; with a
					// measured height of 334 the overlap is 80, giving a height of 188 and a top
					// margin 108 px above the button container.
					int translateY = DeviceUtils.sp2px(PurpleRainApp.getLastInstance(), 18) * 2;
					params.height = translateY + toplineMarginOffset;
					params.topMargin = buttonContainer.getTop() - params.height + toplineMarginOffset;
					passwordTipContainer.setLayoutParams(params);
				}
			}
		});

		termsAndPrivacyView = rootView.findViewById(R.id.tvTermsAndPrivacy);
		signUpDescription = rootView.findViewById(R.id.txtSignUpDescription);
		termsContainer = rootView.findViewById(R.id.containerTermsAndPrivacy);

		// The terms text carries clickable spans, and a link movement method is needed for taps to
		// reach them.
		termsAndPrivacyView.setText(createTermsAndPrivacyText());
		termsAndPrivacyView.setMovementMethod(LinkMovementMethod.getInstance());

		// Only US and UK locales get the info icon and the transparent link buttons laid over the
		// text; other locales rely on the spans alone.
		if (LocaleUtils.isUS() || LocaleUtils.isUK()) {
			termsAndPrivacyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// A width of zero means the text is not laid out yet, so the listener stays
					// for a later pass.
					if (termsAndPrivacyView.getWidth() <= 0)
						return;

					if (getContext() == null) {
						Logger.e("CreateAccountFragment", "onGlobalLayout: context is null");
						return;
					}

					termsAndPrivacyView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					Rect bounds = new Rect();
					// The icon and link buttons are placed relative to the bounds of the text's
					// second line.
					termsAndPrivacyView.getLineBounds(1, bounds);
					ImageView imgView = new ImageView(getContext());
					imgView.setScaleType(ImageView.ScaleType.FIT_START);
					imgView.setImageResource(R.drawable.info);

					int baseLineHeight = bounds.height();
					Layout layout = termsAndPrivacyView.getLayout();
					// The horizontal positions of offsets 0 and 1 give the width of the first
					// character; at 0 and 12 px, startPadding is 12 and paddingBorder 24.
					float start = layout.getPrimaryHorizontal(0);
					float end = layout.getPrimaryHorizontal(1);
					int startPadding = (int) (end - start);
					int paddingBorder = startPadding * 2;
					// With a line height of 40 and paddingBorder 24, the icon box is 32 + 48 = 80
					// px wide and 32 + 80 = 112 px high, and the layout height below is doubled to
					// 224.
					int imgWidth = (int) (bounds.height() * 0.8f + paddingBorder * 2);
					int imgHeight = (int) (bounds.height() * 0.8f + baseLineHeight * 2);
					float baseLineTop = bounds.height() + bounds.height() * 0.2f;
					int imgTop;

					// For a line height of 40, the DE and AT branch gives 16 + 80 - 40 = 56 px,
					// while the other branch gives 48 - 40 = 8 px.
					if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
						imgTop = (int) (baseLineHeight * 2 * 0.2f + baseLineHeight * 2 - baseLineHeight);
					} else {
						imgTop = (int) (baseLineTop - baseLineHeight);
					}

					// The icon ends at the second line's right edge; with right 600, view left 16,
					// line height 40 and paddingBorder 24, the left margin is 616 - 56 = 560.
					int imgLeft = (int) (bounds.right + termsAndPrivacyView.getLeft() - (bounds.height() * 0.8f + paddingBorder));

					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imgWidth, imgHeight * 2);
					layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
					layoutParams.leftMargin = imgLeft;
					layoutParams.topMargin = imgTop;

					// The padding widens the tap area around the drawable without changing the
					// drawn size.
					imgView.setPadding(paddingBorder, baseLineHeight, paddingBorder, baseLineHeight);
					termsContainer.addView(imgView, layoutParams);
					imgView.setContentDescription(MessageCatalog.getInstance().getMessage(MessageCatalog.emailNotificationKey));
					imgView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (getContext() == null) {
								Logger.e("CreateAccountFragment", "onClick: context is null");
								return;
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setTitle(R.string.TXT_EMAIL)
									.setMessage(R.string.TXT_PRIVACY_MSG)
									.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
							builder.create().show();
						}
					});

					// This must run after the info icon is placed. addLinkButton overwrites
					// bounds.left and bounds.right, and imgLeft reads bounds.right.
					addLinkButton(bounds, LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_TERMS),
							LocaleUtils.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE),
							termsAndPrivacyView, termsContainer);

					// Reuses the same bounds; addLinkButton writes only left and right, so the top
					// and height from the second line still hold for this call.
					addLinkButton(bounds, LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY),
							LocaleUtils.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE),
							termsAndPrivacyView, termsContainer);
				}
			});
		}

		loginInfoView = rootView.findViewById(R.id.createAccountLoginInfo);

		if (loginInfoView != null) {
			loginInfoView.setText(createLoginInfoText());

			// When isADAMode reports true for the view, a click anywhere on the login text does
			// the same as its clickable span.
			if (AccessibilityKt.isADAMode(loginInfoView)) {
				loginInfoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Does nothing when setActivity has not run or the activity has been
						// collected.
						if (activityRef != null && activityRef.get() != null) {
							activityRef.get().selectPage(1);
							AmplitudeTracker.accountSignUpScreenLogInButtonTapped();
						}
					}
				});
			}

			loginInfoView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		return rootView;
	}

	/**
	 * Marks the login phrase inside the full text as a colored, non-underlined link; if the phrase
	 * is missing, indexOf gives -1, setSpan throws, and the plain text is returned.
	 */
	private SpannableString createLoginInfoText() {
		String fullText = LocaleUtils.getString(R.string.create_account_login_info);
		SpannableString spannableString = new SpannableString(fullText);

		try {
			String targetText = LocaleUtils.getString(R.string.create_account_login);
			int start = fullText.indexOf(targetText);
			int end = start + LocaleUtils.getString(R.string.create_account_login).length();

			ClickableSpan loginSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (activityRef != null && activityRef.get() != null) {
						activityRef.get().selectPage(1);
						AmplitudeTracker.accountSignUpScreenLogInButtonTapped();
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					// Turns off the default link underline; the color comes from the separate
					// ForegroundColorSpan.
					ds.setUnderlineText(false);
				}
			};

			spannableString.setSpan(loginSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2cc0be")), start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception ignored) {
		}

		return spannableString;
	}

	/**
	 * Marks the terms and privacy phrases as underlined, colored links; if a phrase is missing,
	 * setSpan throws and any span set before it remains while those after it are skipped.
	 */
	private SpannableString createTermsAndPrivacyText() {
		String declareText = LocaleUtils.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
		SpannableString spannableString = new SpannableString(declareText);

		try {
			int termsStart = declareText.indexOf(LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));
			int termsEnd = termsStart + LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length();

			spannableString.setSpan(new UnderlineSpan(), termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			ClickableSpan termsSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (getActivity() == null)
						return;

					// Both branches open the same terms page; only the window title differs
					// between US and other locales.
					if (LocaleUtils.isUS()) {
						NavigationUtils.StartCommonWebViewActivity(getActivity(),
								UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TERMS_SETTING));
					} else {
						NavigationUtils.StartCommonWebViewActivity(getActivity(),
								UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TAB_TERMS));
					}
				}
			};

			spannableString.setSpan(termsSpan, termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), termsStart, termsEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			int privacyStart = declareText.indexOf(LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
			int privacyEnd = privacyStart + LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length();

			spannableString.setSpan(new UnderlineSpan(), privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			ClickableSpan privacySpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (getActivity() == null)
						return;

					NavigationUtils.StartCommonWebViewActivity(getActivity(),
							UrlConfig.urlForStaticPage("privacy_policy.php"),
							LocaleUtils.getString(R.string.TXT_TAB_PRIVACY));
				}
			};

			spannableString.setSpan(privacySpan, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), privacyStart,
					privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return spannableString;
	}

	/**
	 * Lays a transparent button over targetText at the line held in bounds, so it can be tapped
	 * apart from the span; bounds.left and bounds.right are overwritten with the phrase's
	 * horizontal extent.
	 */
	private void addLinkButton(Rect bounds, final String targetText, final String declareText, TextView textView, ViewGroup parent) {
		Layout layout = textView.getLayout();
		int start = declareText.indexOf(targetText);
		int end = start + targetText.length();
		// Horizontal offsets come from the text layout, so the view's left and its compound left
		// padding are added to get a position in the parent.
		double x1 = layout.getPrimaryHorizontal(start), x2 = layout.getPrimaryHorizontal(end);
		bounds.left = (int) (textView.getLeft() + x1 + textView.getCompoundPaddingLeft());
		bounds.right = (int) (bounds.left + x2 - x1);

		Button option = new Button(getContext());
		option.setContentDescription(targetText);
		option.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() == null)
					return;

				// The action is chosen by comparing targetText with the localized terms and
				// privacy strings; text matching neither gives a button that does nothing.
				if (LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(targetText)) {
					if (LocaleUtils.isUS()) {
						NavigationUtils.StartCommonWebViewActivity(getActivity(),
								UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TERMS_SETTING));
					} else {
						NavigationUtils.StartCommonWebViewActivity(getActivity(),
								UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TAB_TERMS));
					}
				} else if (LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(targetText)) {
					NavigationUtils.StartCommonWebViewActivity(getActivity(),
							UrlConfig.urlForStaticPage("privacy_policy.php"),
							LocaleUtils.getString(R.string.TXT_TAB_PRIVACY));
				}
			}
		});
		option.setBackgroundResource(R.color.transparent);

		// The button is the phrase's width and two lines tall; with a line top of 40 and height 40
		// its top margin is 20, covering half a line above and below.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (x2 - x1), bounds.height() * 2);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.leftMargin = bounds.left;
		layoutParams.topMargin = (int) (bounds.top - bounds.height() / 2f);
		parent.addView(option, layoutParams);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (inviteCodeEdit != null) {
			inviteCodeEdit.setInputType(
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}

	/**
	 * Scrolls toward targetTop but no further than the point where the create button's bottom sits
	 * at the bottom of the visible window, so the button stays in view above the keyboard.
	 */
	private void scrollToView(View rootView, int targetTop) {
		if (scrollView == null)
			return;

		Rect rect = new Rect();
		scrollView.getWindowVisibleDisplayFrame(rect);
		int[] location = new int[2];
		rootView.getLocationOnScreen(location);
		int offset = targetTop;
		// With the button bottom at 120 inside a container at 900, a visible frame bottom of 700
		// and the root at screen y 100, the limit is 1020 - 600 = 420, so a target of 700 scrolls
		// to 420.
		offset = Math.min(offset, createAccountButton.getBottom() + buttonContainer.getTop() - (rect.bottom - location[1]));
		scrollView.smoothScrollTo(0, offset);
	}

	/**
	 * Called by passwordWatcher; converts the text once and applies the same evaluation as the
	 * String overload below.
	 */
	private void checkPasswordRules(Editable newPass) {
		int validCount = 0;
		boolean allPass = true;

		if (TextUtils.isEmpty(newPass)) {
			resetTipColors();

			return;
		}

		if (passwordRules != null && passwordRules.size() > 0) {
			String curPass = newPass.toString();
			// States are gathered first and colors applied in a second loop; rules without a label
			// map to -1 and are skipped by setTipState.
			boolean[] ruleStates = new boolean[passwordRules.size()];

			for (int idx = 0; idx < passwordRules.size(); idx++) {
				if (curPass.matches(passwordRules.get(idx).getRule())) {
					ruleStates[idx] = true;
				} else {
					ruleStates[idx] = false;

					if (passwordRules.get(idx).isRequired())
						allPass = false;
				}
			}

			for (int idx = 0; idx < ruleStates.length; idx++) {
				if (ruleStates[idx]) {
					validCount++;
					setTipState(tipIndexOf(idx), true);
				} else {
					setTipState(tipIndexOf(idx), false);
				}
			}
		} else {
			resetTipColors();
		}

		// With a minimum of 3 and one required rule among four, three matches including the
		// required one pass, while three matches that miss it fail.
		if (validCount >= Price.passwordRequirementMin && allPass) {
			setAllTipStates(true);
			passwordTipMessage.setTextColor(validColor);
			// A pass cancels any pending timer, so the panel is not shown again for a valid
			// password.
			cancelPasswordTipTimer();
		} else {
			passwordTipMessage.setTextColor(errorColor);
			// Cancelling first makes every failing edit restart the one-second delay, because
			// startPasswordTipTimer does nothing while a timer exists.
			cancelPasswordTipTimer();
			startPasswordTipTimer();
		}
	}

	/**
	 * Each rule is a regex matched against the whole password. The password passes when at least
	 * Price.passwordRequirementMin rules match and no required rule fails. With no rules
	 * loaded, that needs a minimum of 0 or less. On a pass every tip turns the valid color,
	 * optional misses included. On a fail the tip timer restarts. An empty password only resets
	 * the colors.
	 */
	private void checkPasswordRules(String newPass) {
		int validCount = 0;
		boolean allPass = true;

		if (TextUtils.isEmpty(newPass)) {
			resetTipColors();

			return;
		}

		if (passwordRules != null && passwordRules.size() > 0) {
			boolean[] ruleStates = new boolean[passwordRules.size()];

			for (int idx = 0; idx < passwordRules.size(); idx++) {
				if (newPass.matches(passwordRules.get(idx).getRule())) {
					ruleStates[idx] = true;
				} else {
					ruleStates[idx] = false;

					if (passwordRules.get(idx).isRequired())
						allPass = false;
				}
			}

			// Label colors follow rule order; rules without a label map to -1 and leave no mark.
			for (int idx = 0; idx < ruleStates.length; idx++) {
				if (ruleStates[idx]) {
					validCount++;
					setTipState(tipIndexOf(idx), true);
				} else {
					setTipState(tipIndexOf(idx), false);
				}
			}
		} else {
			resetTipColors();
		}

		if (validCount >= Price.passwordRequirementMin && allPass) {
			setAllTipStates(true);
			passwordTipMessage.setTextColor(validColor);
			cancelPasswordTipTimer();
		} else {
			passwordTipMessage.setTextColor(errorColor);
			// The cancel is needed before the start, since startPasswordTipTimer returns without
			// scheduling while an older timer is still set.
			cancelPasswordTipTimer();
			startPasswordTipTimer();
		}
	}

	/**
	 * Each start creates a new Timer with its own background thread and a one-shot task firing
	 * after 1000 ms.
	 */
	private void startPasswordTipTimer() {
		if (passwordTipTimer == null) {
			passwordTipTimer = new Timer();
			passwordTipTask = new PasswordTipTimerTask();
			passwordTipTimer.schedule(passwordTipTask, 1 * 1000);
		}
	}

	/**
	 * Both references are cleared because a cancelled java.util.Timer cannot schedule again; the
	 * next start must build a new one.
	 */
	private void cancelPasswordTipTimer() {
		if (passwordTipTask != null) {
			passwordTipTask.cancel();
			passwordTipTask = null;
		}

		if (passwordTipTimer != null) {
			passwordTipTimer.cancel();
			passwordTipTimer = null;
		}
	}

	/**
	 * Runs on the timer's thread and moves its work to the UI thread; nothing happens once the
	 * fragment is detached and getActivity returns null, and exceptions are dropped.
	 */
	class PasswordTipTimerTask extends java.util.TimerTask {
		public void run() {
			try {
				if (CreateAccountFragment.this != null && CreateAccountFragment.this.getActivity() != null) {
					CreateAccountFragment.this.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							try {
								ErrorReporter.log("PasswrodUpdateTimertask run");

								if (Price.isReady()) {
									// An empty rule list keeps the panel hidden; otherwise it is
									// shown and the password field is scrolled into view with it.
									if (passwordRules == null || passwordRules.isEmpty())
										passwordTipContainer.setVisibility(View.INVISIBLE);
									else
										passwordTipContainer.setVisibility(View.VISIBLE);

									scrollToView(rootView, passwordEdit.getTop() + buttonContainer.getTop());
								} else {
									// Price not ready yet
									passwordTipContainer.setVisibility(View.INVISIBLE);
								}
							} catch (Exception ignored) {
							}
						}
					});
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Requires an attached activity, since getActivity is used without a check to reach the UI
	 * thread.
	 */
	private void hidePasswordTip() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					passwordTipContainer.setVisibility(View.INVISIBLE);
				} catch (Exception ignored) {
				}
			}
		});
	}

	/**
	 * Treats a visible window frame shorter than the root view by more than 100 px as an open
	 * keyboard; a 2000 px root with a 1200 px frame gives 800.
	 */
	private void setupKeyboardListener() {
		// Setup a listener to detect keyboard visibility
		if (scrollView != null) {
			// The listener is never removed, so every layout pass with the keyboard open posts
			// another scroll.
			scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Check if keyboard is shown
					Rect r = new Rect();
					scrollView.getWindowVisibleDisplayFrame(r);
					int screenHeight = scrollView.getRootView().getHeight();
					int keypadHeight = screenHeight - (r.bottom - r.top);

					if (keypadHeight > 100) { // Keyboard is visible
						// Posted so the scroll runs after the current layout pass has finished.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								// Keyboard appeared - reposition for the focused element
								if (passwordTipContainer.getVisibility() == View.VISIBLE) {
									if (getView() == null) {
										Logger.e("CreateAccountFragment", "on keyboard shown, focused view = null");

										// Without a fragment view, the scroll view is moved
										// directly to just below the email field.
										scrollView.scrollTo(0, emailEdit.getTop() + emailEdit.getHeight());
									} else {
										scrollToView(getView(), passwordEdit.getTop() + buttonContainer.getTop());
									}
								} else {
									View focusedView = getView();

									if (focusedView == null
											|| getActivity() == null
											|| getActivity().getCurrentFocus() == null) {
										Logger.e("CreateAccountFragment", "on keyboard shown, focused view = null");
									} else {
										focusedView = getActivity().getCurrentFocus();

										// Each field gets the same target offset its focus
										// listener uses; focus on any other view gives no scroll.
										switch (focusedView.getId()) {
											case R.id.edtFirstname:
												scrollToView(getView(),
														informationContainer.getTop() + firstNameEdit.getTop());

												break;

											case R.id.edtLastname:
												scrollToView(getView(),
														informationContainer.getTop() + lastNameEdit.getTop());

												break;

											case R.id.edtInviteCode:
											case R.id.edtPassword:
												scrollToView(getView(),
														focusedView.getTop() + buttonContainer.getTop());

												break;

											case R.id.edtEmail:
												scrollToView(getView(), focusedView.getTop());

												break;
										}
									}
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Maps a rule index to its tip label index, or -1 when the rule has no label.
	 */
	private int tipIndexOf(int ruleIdx) {
		// With rules Length, Upper, Digit, index 0 returns -1, index 1 returns 0 and index 2
		// returns 1, counting only displayed rules before the given index.
		PasswordRule rule = passwordRules.get(ruleIdx);

		if (rule == null || !rule.isDisplayed())
			return -1;

		int tipIdx = 0;

		for (int i = 0; i < ruleIdx; i++) {
			PasswordRule prev = passwordRules.get(i);

			if (prev != null && prev.isDisplayed())
				tipIdx++;
		}

		return tipIdx;
	}

	/**
	 * Indexes below zero or past the label list are ignored, which is how rules without a label
	 * are skipped.
	 */
	private void setTipState(int idx, boolean enable) {
		if (idx >= 0 && passwordTipViews.size() > idx) {
			TextView textView = passwordTipViews.get(idx);

			if (enable) {
				textView.setTextColor(validColor);
			} else {
				textView.setTextColor(errorColor);
			}
		}
	}

	/**
	 * With no labels built, nothing changes, including the requirement message color.
	 */
	private void resetTipColors() {
		if (passwordTipViews.size() > 0) {
			passwordTipMessage.setTextColor(errorColor);

			for (TextView view : passwordTipViews) {
				view.setTextColor(errorColor);
			}
		}
	}

	/**
	 * Used on a pass to color every label valid, including labels of optional rules that did not
	 * match.
	 */
	private void setAllTipStates(boolean enable) {
		int length = passwordTipViews.size();

		for (int idx = 0; idx < length; idx++) {
			setTipState(idx, enable);
		}
	}

	/**
	 * The method to load password requirement rules.
	 */
	private void loadPasswordRules() {
		// Earlier rules are dropped so a reload does not duplicate them; a null requirement array
		// leaves the list empty.
		if (passwordRules.size() > 0)
			passwordRules.clear();

		JSONArray reqArray = Price.getPasswordRequirement();

		if (reqArray == null)
			return;

		JSONObject obj;
		String rule;
		String title;
		boolean required;
		int length = reqArray.length();

		for (int idx = 0; idx < length; idx++) {
			// Each entry must be a JSON object; missing keys become empty strings, and required is
			// true only for the value YES in any letter case.
			obj = reqArray.optJSONObject(idx);
			rule = obj.optString("rule");
			title = obj.optString("title");
			required = "YES".equalsIgnoreCase(obj.optString("required"));
			passwordRules.add(new PasswordRule(rule, title, required));
		}
	}

	/**
	 * Creates a {@link android.widget.TextView} with a divider for each displayed password rule.
	 */
	private void buildPasswordTips(LinearLayout layout) {
		// Returns before setting the requirement message when there are no rules, so the message
		// keeps its layout text.
		if (layout == null || passwordRules.size() <= 0) {
			return;
		}

		if (passwordTipMessage != null)
			passwordTipMessage.setText(Price.getPasswordRequirementErrMsg());

		LinearLayout parent = (LinearLayout) layout.findViewById(R.id.passwordtipparent);

		if (parent == null)
			return;

		// Labels and child views are cleared so a rebuild does not append to the old ones.
		if (passwordTipViews.size() > 0)
			passwordTipViews.clear();

		parent.removeAllViews();

		// Check whether to show the password requirements.
		if (passwordRules.isEmpty()) {
			parent.setVisibility(View.GONE);
		} else {
			for (int idx = 0; idx < passwordRules.size(); idx++) {
				PasswordRule tip = passwordRules.get(idx);

				if (tip == null || !tip.isDisplayed())
					continue;

				// Init text
				AutofitTextView textView = new AutofitTextView(getContext());
				textView.setTextSize(11);
				textView.setText(tip.getTitle());
				textView.setGravity(Gravity.CENTER);
				textView.setMaxLines(1);

				// Init layout params
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				layoutParams.weight = 1;

				// Margins are chosen by the rule index, not the label index; if rule 0 has no
				// label, the first label built gets margins on both sides.
				if (idx == 0)
					layoutParams.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
				else if (idx == passwordRules.size() - 1)
					layoutParams.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
				else {
					layoutParams.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
					layoutParams.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
				}

				passwordTipViews.add(textView);
				parent.addView(textView, layoutParams);

				// Init divider
				View divider = new View(getContext());
				LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(DeviceUtils
						.dipToPixels(PurpleRainApp.getLastInstance(), .8f), DeviceUtils.sp2px(
						PurpleRainApp.getLastInstance(), 12));
				dividerParams.gravity = Gravity.CENTER_VERTICAL;
				divider.setBackgroundResource(R.drawable.black_vertical_divider);
				parent.addView(divider, dividerParams);
			}

			// Remove the trailing divider when there is more than 1 item.
			if (parent.getChildCount() > 1)
				parent.removeViewAt(parent.getChildCount() - 1);

			// Last item in the list
			if (passwordTipViews != null && !passwordTipViews.isEmpty()) {
				// The last label loses its right margin so the row ends flush.
				TextView view = passwordTipViews.get(passwordTipViews.size() - 1);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
				params.rightMargin = 0;
				view.setLayoutParams(params);
			}

			if (parent.getChildCount() <= 0)
				parent.setVisibility(View.GONE);
			else
				parent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * For US, UK and IE regions, the names are sent to the bad-word check first; a request
	 * failure, a false result or clean names all continue to checkEmailSuggestion, and other
	 * regions skip the check.
	 */
	protected void checkNameAndSignUp(final String firstName, final String lastName) {
		if (RegionUtils.isUS() || RegionUtils.isUK() || RegionUtils.isIE()) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("first_name", firstName);
				jsonObject.put("last_name", lastName);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ApiCallback callback = new ApiCallback() {
				@Override
				public void onSuccess(Object data) {
					// The success data is cast to a JSONObject, so the request must deliver one.
					handleBadWordsResult((JSONObject) data);
				}

				@Override
				public void onFailure(String error) {
					checkEmailSuggestion();
				}

				@Override
				public void onFinish() {
				}

				public void handleBadWordsResult(JSONObject result) {
					if (result != null && result.optBoolean("result", false)) {
						JSONObject wordsObject = result.optJSONObject("badwords");

						if (wordsObject != null) {
							JSONArray firstNameBadWords = wordsObject.optJSONArray("first_name");
							JSONArray lastNameBadWords = wordsObject.optJSONArray("last_name");
							boolean isFirstNameValid = true;

							// A non-empty bad-word list for a name clears that field and marks its
							// hint; if either name was flagged, the invalid-name dialog is shown
							// instead of continuing.
							if (firstNameBadWords != null && firstNameBadWords.length() > 0) {
								markFirstNameInvalid();
								isFirstNameValid = false;
							}

							boolean isLastNameValid = true;

							if (lastNameBadWords != null && lastNameBadWords.length() > 0) {
								markLastNameInvalid();
								isLastNameValid = false;
							}

							if (isFirstNameValid && isLastNameValid) {
								checkEmailSuggestion();
							} else {
								showInvalidAddressDialog(getContext());
							}
						}
					} else {
						checkEmailSuggestion();
					}
				}
			};

			RetrofitHelper.request(RetrofitHelper.getService(FPApiStores.class)
					.checkBadWords(jsonObject, 1), callback);
		} else {
			checkEmailSuggestion();
		}
	}

	/**
	 * The text is cleared before coloring because clearing fires EmojiStripWatcher, which restores
	 * the default hint color; coloring afterwards holds until the user types again.
	 */
	protected void markFirstNameInvalid() {
		firstNameEdit.setText("");
		firstNameEdit.setHintTextColor(getResources().getColor(R.color.clrRed));
		// Wraps the current hint in bold markup; EmojiStripWatcher later re-parses the hint as
		// plain text, which drops the bold on the next change.
		firstNameEdit.setHint(Html.fromHtml("<b>" + firstNameEdit.getHint() + "</b>"));
	}

	protected void markLastNameInvalid() {
		lastNameEdit.setText("");
		lastNameEdit.setHintTextColor(getResources().getColor(R.color.clrRed));
		lastNameEdit.setHint(Html.fromHtml("<b>" + lastNameEdit.getHint() + "</b>"));
	}

	/**
	 * When the email check toggle is on, the part after the first @ is compared, ignoring case and
	 * without trimming, with each misspelling listed for each correct domain, in correctDomains
	 * order.
	 */
	protected void checkEmailSuggestion() {
		if (Price.getToggleEmailCheck()) {
			boolean findIt = false;
			String currentEmail = emailEdit.getText().toString();
			String suggestion = null;

			search:
			for (String correctDomain : correctDomains) {
				String illegalDomainListValue = illegalDomains.get(correctDomain);
				String[] illegalList = null;

				if (illegalDomainListValue != null) {
					illegalList = illegalDomainListValue.split(",");
				}

				if (illegalList != null && illegalList.length > 0) {
					for (String item : illegalList) {
						// Needs an @ that is not the last character; an address ending in @ never
						// gets a suggestion.
						if (currentEmail.contains("@") && currentEmail.indexOf("@") < currentEmail.length() - 1) {
							String domain = currentEmail.substring(currentEmail.indexOf("@") + 1);

							if (domain.equalsIgnoreCase(item)) {
								suggestion = currentEmail.replace(currentEmail.substring(currentEmail.indexOf("@") + 1), correctDomain);
								findIt = true;
								break search;
							}
						}
					}
				}
			}

			if (findIt) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				// The pattern is a Java literal for a backslash followed by n, so those two
				// characters are removed from the title text.
				builder.setTitle(LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL).replace("\\n", ""));
				final String finalSuggestion = suggestion;
				builder.setNegativeButton(String
						.format(LocaleUtils.getString(R.string.TXT_USE_SUGGEST_EMAIL), finalSuggestion),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								emailEdit.setText(finalSuggestion);
								doCreateAccount();
							}
						}
				)
						.setPositiveButton(R.string.TXT_EDIT_EMAIL, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});

				String message = LocaleUtils.getString(R.string.TXT_YOU_ENTER) + "\n" + currentEmail + "\n\n";
				message += LocaleUtils.getString(R.string.TXT_DID_YOU_MEAN) + "\n" + suggestion;
				builder.setMessage(message);
				AlertDialog dialog = builder.create();
				dialog.show();
				// The dialog's buttons exist only after show, so their all-caps style is changed
				// afterwards to keep the address readable.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setAllCaps(false);
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
						.setAllCaps(false);
			} else {
				doCreateAccount();
			}
		} else {
			doCreateAccount();
		}
	}

	/**
	 * Needs a non-null context; it is given getContext from the bad-word callback.
	 */
	protected void showInvalidAddressDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.TXT_INVALID_NAME);
		String alertMessage = context.getString(R.string.TXT_ADDRESS_INVALID);
		builder.setPositiveButton(R.string.TXT_OK, null);
		builder.setMessage(alertMessage);
		builder.create()
				.show();
	}

	/**
	 * Collects one message per problem into a single required-fields dialog and returns false if
	 * any was found; an exception is reported and also returns false.
	 */
	public boolean validateInputs() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS);
		String errorMessage = "";
		builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		try {
			String firstName = firstNameEdit.getText()
					.toString();
			String lastName = lastNameEdit.getText()
					.toString();
			String email = emailEdit.getText()
					.toString()
					.trim();
			passwordEdit.getText()
					.toString();

			// An empty name and a whitespace-only name add different messages; a name of two
			// spaces gets the invalid text, not the required one.
			if (firstName.isEmpty()) {
				errorMessage += LocaleUtils.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN);
			} else if (firstName.trim()
					.isEmpty()) {
				errorMessage += LocaleUtils.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN_INVA);
			}

			if (lastName.isEmpty()) {
				errorMessage += LocaleUtils.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN);
			} else if (lastName.trim()
					.isEmpty()) {
				errorMessage += LocaleUtils.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN_INVA);
			}

			// Polish locales validate the trimmed email with their own pattern; other locales pass
			// null.
			String pattern = LocaleUtils.isPL() ? DeviceUtils.PL_EMAIL_PATTERN : null;

			if (!DeviceUtils.isValidEmailPattern(email, pattern)) {
				errorMessage += LocaleUtils.getString(R.string.DLG_TEXT_UNABLE_SIGN_IN_EMAIL);
			}

			if (!errorMessage.isEmpty()) {
				builder.setMessage(errorMessage);
				AlertDialog dialog = builder.create();
				dialog.show();

				return false;
			}
		} catch (Exception ex) {
			ErrorReporter.sendExceptionToGA(ex);

			if (!errorMessage.isEmpty()) {
				builder.setMessage(errorMessage);
				builder.create()
						.show();
			}

			return false;
		}

		return true;
	}

	/**
	 * Runs validation, then the name check, then the email suggestion, with account creation only
	 * at the end; submitting becomes true only when that request starts.
	 */
	public void attemptSignUp() {
		if (submitting)
			return;

		if (!validateInputs()) {
			submitting = false;

			return;
		}

		checkNameAndSignUp(firstNameEdit.getText().toString(), lastNameEdit.getText().toString());
	}

	private void doCreateAccount() {
		// Set before the activity check, so the flag is raised as soon as creation begins.
		submitting = true;
		Activity activity = getActivity();

		if (null == activity)
			return;

		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(R.string.freeprint_login);
		progressDialog.setMessage(LocaleUtils.getString(R.string.TXT_GETTING_HISTORY_MSG));
		progressDialog.show();

		String firstName = firstNameEdit.getEditableText().toString();
		String lastName = lastNameEdit.getEditableText().toString();
		String email = emailEdit.getEditableText().toString().trim();
		String password = passwordEdit.getEditableText().toString();

		// A stored deep-link code takes precedence and is sent with its invite URL; otherwise the
		// typed code is sent with an empty URL, or an empty code when the field is missing.
		String inviteCode = DeepLinkManager.sharedController().getInviteCode();
		boolean hasInviteCode = !TextUtils.isEmpty(inviteCode);
		String inviteUrl = "";

		if (!hasInviteCode) {
			if (inviteCodeEdit != null) {
				inviteCode = inviteCodeEdit.getEditableText().toString();
			} else {
				inviteCode = "";
			}
		} else {
			inviteUrl = DeepLinkManager.sharedController().getInviteUrl();
		}

		// Created here on the calling thread, which is the UI thread for every caller in this
		// class.
		if (null == handler) {
			handler = new android.os.Handler();
		}

		AmplitudeTracker.accountSignUpSignUpRequested();
		// Both outcomes go to handleCreateResult, which decides success from AccountManager's
		// login state rather than from which callback fired.
		AccountManager.tryCreateAccount(email, password, firstName, lastName, inviteCode, inviteUrl, new AccountManager.AccountCallback() {
			@Override
			public void onSuccess(JSONObject result) {
				AmplitudeTracker.accountSignUpSignUpReceivedSuccessful();
				AnalyticsEventBuilder.getInstance().onAccountCreated();

				handleCreateResult(result);
			}

			@Override
			public void onFailure(JSONObject failReasonJson) {
				AmplitudeTracker.accountSignUpSignUpReceivedFailure();

				handleCreateResult(failReasonJson);
			}
		});
	}

	private void handleCreateResult(final JSONObject result) {
		// Posted so dialogs, toasts and navigation run on the handler's thread whatever thread the
		// callback used.
		handler.post(new Runnable() {
			public void run() {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					// Success is read from AccountManager.hasLogin, so a login state set by the
					// request decides the branch.
					if (AccountManager.hasLogin()) {
						try {
							// clear invite info
							DeepLinkManager.sharedController()
									.clearInvite();

							PushTokenUploader.uploadPushTokenDirectly(getActivity());

							FacebookTracker.trackRegistration(Registration.Method.Manual);
							AppsFlyerTracker.trackRegistration(Registration.Method.Manual);
						} catch (Exception e) {
						}

						try {
							// Hides the keyboard for every field, since any of them may have
							// opened it.
							InputMethodManager input = (InputMethodManager) PurpleRainApp
									.getLastInstance()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							input.hideSoftInputFromWindow(firstNameEdit.getWindowToken(), 0);
							input.hideSoftInputFromWindow(lastNameEdit.getWindowToken(), 0);
							input.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
							input.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);

							if (inviteCodeEdit != null) {
								input.hideSoftInputFromWindow(inviteCodeEdit.getWindowToken(), 0);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						Logger.s("Action", "Create Account");

						try {
							// Requests merged data for the register, ab and activity types after
							// the account exists.
							List<String> types = new ArrayList<String>();
							types.add("register");
							types.add("ab");
							types.add("activity");
							MergeApiClient.getInstance().fetchMergedData(true, false,
									types, null);

							String firstName = AccountManager.getAccountFirstName();

							// Greets with the first name when AccountManager has one, or the
							// welcome text followed by two tildes when it is null.
							if (firstName != null)
								ToastMaker.makeText(getActivity(),
										LocaleUtils.getString(R.string.TXT_WELCOME) + " "
												+ firstName +
												" !", Toast.LENGTH_SHORT).show();
							else
								ToastMaker.makeText(getActivity(),
										LocaleUtils.getString(R.string.TXT_WELCOME) +
												"~~", Toast.LENGTH_SHORT).show();

							AccountManager.clearLocalInstanceInfo();

							// When the result carries a referral invite code with both a title and
							// a message, a dialog activity is shown and this activity finishes;
							// otherwise the normal post-login jump runs.
							if (null != result && !TextUtils.isEmpty(result.optString("ref_invite_code"))) {
								String title = result.optString("invite_code_title");
								String message = result.optString("invite_code_message");

								if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message)) {
									((SigninActivity) getActivity()).jumpAfterLogin();
								} else {
									showDialogAndFinish(title, message);
								}
							} else {
								((SigninActivity) getActivity()).jumpAfterLogin();
							}
						} catch (Exception ex) {
							ErrorReporter.sendExceptionToGA(ex);
						}

						return;
					} else {
						// Fail to login
						try {
							JSONObject failLoginJson = AccountManager.getFailLoginJson();

							if (failLoginJson != null) {
								// Error 16 shows the log-in prompt, error 30 the account-exists
								// dialog, and any other code an error dialog with the server title
								// when it is non-empty.
								if (failLoginJson.optInt("error") == 16) {
									showLoginPrompt(failLoginJson);
								} else if (failLoginJson.optInt("error") == 30) {
									showAccountExistsDialog(failLoginJson);
								} else {
									try {
										String title = getResources().getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT);

										if (failLoginJson.has("title") && !TextUtils.isEmpty(failLoginJson.optString("title"))) {
											title = failLoginJson.optString("title");
										}

										String message = failLoginJson.optString(NetworkRequests.MESSAGE_KEY);
										showErrorDialog(title, message);
									} catch (IllegalStateException e) {
										ErrorReporter.error(e.toString());
									}
								}
							} else {
								// With no failure JSON, a dialog appears only when AccountManager
								// has a non-empty fail reason; otherwise nothing is shown.
								if (!TextUtils.isEmpty(AccountManager.getFailReason())) {
									showErrorDialog(getResources().getString(R.string.DLG_TITLE_UNABLE_CREATE_ACCOUNT),
											AccountManager.getFailReason());
								}
							}
						} catch (IllegalStateException e) {
							// getResources throws IllegalStateException once the fragment is
							// detached, which is caught and reported here.
							ErrorReporter.error(e.toString());
						}
					}
				} finally {
					// Runs on every path through the posted block, so another sign-up attempt is
					// allowed afterwards.
					submitting = false;
				}
			}
		});
	}

	/**
	 * Uses getActivity as the dialog context, so the fragment must still be attached.
	 */
	private void showErrorDialog(String title, String errorMessage) {
		AlertDialog dlgProfile = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(errorMessage)
				.setPositiveButton(getResources().getString(R.string.TXT_OK), null)
				.create();
		dlgProfile.show();
	}

	/**
	 * Starts the dialog activity before finishing the current one; any exception is printed and
	 * the activity stays open.
	 */
	private void showDialogAndFinish(String title, String message) {
		try {
			DialogLauncherKt.startDialogActivity(getActivity(), title, message);
			getActivity().finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The log-in button switches to page 1 with the trimmed email carried over.
	 */
	private void showLoginPrompt(JSONObject failLoginJson) {
		if (getActivity() != null) {
			AlertDialog dlgProfile = new AlertDialog.Builder(getActivity())
					.setTitle(failLoginJson.optString("title"))
					.setMessage(failLoginJson.optString(NetworkRequests.MESSAGE_KEY))
					.setPositiveButton(LocaleUtils.getString(R.string.str_log_in),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									FragmentActivity activity = getActivity();

									if (activity != null) {
										SigninActivity ac = (SigninActivity) activity;

										if (null != ac) {
											ac.showPageWithEmail(1,
													emailEdit.getText().toString().trim());
										}
									}
								}
							}
					)
					.setNegativeButton(getResources().getString(R.string.TXT_CANCEL), null)
					.create();
			dlgProfile.show();
		}
	}

	/**
	 * isNull is true for a missing key as well as a JSON null, so either falls back to the
	 * localized title or message.
	 */
	private void showAccountExistsDialog(JSONObject failLoginJson) {
		if (getActivity() != null) {
			AlertDialog.Builder dlgProfile = new AlertDialog.Builder(getActivity());
			String title;

			if (failLoginJson.isNull("title")) {
				title = LocaleUtils.getString(R.string.TXT_ACCOUNT_EXISTS);
			} else {
				title = failLoginJson.optString("title");
			}

			String message;

			if (failLoginJson.isNull(NetworkRequests.MESSAGE_KEY)) {
				message = LocaleUtils.getString(R.string.TXT_FACEBOOK_EXIST);
			} else {
				message = failLoginJson.optString(NetworkRequests.MESSAGE_KEY);
			}

			dlgProfile.setTitle(title)
					.setMessage(message)
					.setPositiveButton(LocaleUtils.getString(R.string.TXT_FACEBOOK_LOGIN),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									((SigninActivity) getActivity()).startFacebookSignIn();
								}
							}
					)
					.setNegativeButton(getResources().getString(R.string.TXT_LOGIN_MANUALLY),
							new DialogInterface.OnClickListener() {
								// The manual option opens the login page with the entered email,
								// as the log-in prompt does.
								public void onClick(DialogInterface dialog,
													int which) {
									FragmentActivity activity = getActivity();

									if (activity != null) {
										SigninActivity ac = (SigninActivity) activity;

										if (null != ac) {
											ac.showPageWithEmail(1,
													emailEdit.getText().toString().trim());
										}
									}
								}
							}
					)
					.create()
					.show();
		}
	}

	@Override
	public void onSubmit() {
		attemptSignUp();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		// Puts an unshown dialog in place when none exists; doCreateAccount replaces it with a new
		// one before showing.
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(getActivity());
		}

		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// A dialog still showing is dismissed before the view goes, since its window is tied to
		// the activity; an unshown dialog is kept.
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		super.onDestroyView();
	}

	/**
	 * Evaluates the rules for non-empty text; for empty text it cancels the timer before hiding
	 * the panel, so a pending task cannot show it again.
	 */
	private TextWatcher passwordWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (!TextUtils.isEmpty(editable.toString())) {
				checkPasswordRules(editable);
			} else {
				cancelPasswordTipTimer();
				hidePasswordTip();
				resetTipColors();
			}
		}
	};

	@Override
	protected void release() {
	}

	/**
	 * Shared by every field: each change restores the normal hint color and removes emoji,
	 * rewriting the text when any were found.
	 */
	class EmojiStripWatcher implements TextWatcher {
		EditText editText;

		public EmojiStripWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onTextChanged(CharSequence cs, int start, int before, int count) {
			editText.setHintTextColor(defaultHintColor);
			// Re-parses the hint from its plain string, which drops the bold markup added when a
			// name was marked invalid.
			editText.setHint(Html.fromHtml(String.valueOf(editText.getHint())));
			String emojiStripped = JsonUtils.removeEmoji(cs.toString());
			int diffCharLength = cs.toString()
					.length() - emojiStripped.length();

			if (!emojiStripped.equals(cs.toString())) {
				// The watcher removes itself before setText and re-adds itself after, because
				// setText would otherwise call it again.
				editText.removeTextChangedListener(this);
				editText.setText(emojiStripped);
				// The cursor goes to the end of the inserted text minus the removed characters:
				// typing a two-char emoji after ab gives start 2, count 2, diff 2 and cursor 2;
				// positions past the end are capped at the text length.
				int newStart = (start + count) - diffCharLength;
				editText.setSelection(newStart >= emojiStripped.length() ?
						emojiStripped.length() : newStart);
				editText.addTextChangedListener(this);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	}
}
