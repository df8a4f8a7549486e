/*
 * A FrameLayout that shows the terms-and-privacy declaration. Construction reads a style attribute
 * to choose which layout to inflate, then sets the declaration text with underlined, tinted,
 * clickable spans. Once the text has a measured width, a one-shot layout listener overlays an info
 * icon that opens a privacy message dialog. The same listener adds two transparent buttons placed
 * over the terms and privacy phrases. Each tap on a span or button opens its web page through
 * NavigationUtils, and only when the context is an Activity.
 */
package com.alnoro.jallator.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.info.UrlConfig;
import com.alnoro.jallator.main.ResourceIds;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;

public class PrivacyAndTermsView extends FrameLayout {
    /**
     * Set for attribute values 1, 2 and 3; any other value leaves it null. For 2 it is the same
     * view as termsText.
     */
    private CompoundButton acceptSwitch;
    /**
     * The declaration text view; the overlays are positioned from its layout and bounds.
     */
    private TextView termsText;

    public PrivacyAndTermsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context, attrs);
    }

    public PrivacyAndTermsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context, attrs);
    }

    private void setupViews(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Reads index 0 of the styleable array; when the attribute is absent, termsType stays 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.Styleable.privacyAndTermsAttrs, 0, 0);
        int termsType = 0;
        if (a.hasValue(0)) {
            termsType = a.getInt(0, 0);
        }
        // Recycled right after the single read, since the TypedArray is not used again.
        a.recycle();
        // 1 selects the switch layout, 2 the checkbox layout whose text view doubles as the
        // toggle, 3 the DE switch layout. Any other value, 0 included, selects the checkbox layout
        // without a toggle.
        if (termsType == 1) {
            inflater.inflate(R.layout.switch_privacy_and_terms, this);
            this.termsText = (TextView) findViewById(R.id.chkAcceptPolicy);
            this.acceptSwitch = (CompoundButton) findViewById(R.id.switch_accept_policy);
        } else if (termsType == 2) {
            inflater.inflate(R.layout.checkbox_privacy_and_terms, this);
            this.termsText = (TextView) findViewById(R.id.chkAcceptPolicy);
            this.acceptSwitch = (CompoundButton) this.termsText;
        } else if (termsType != 3) {
            inflater.inflate(R.layout.checkbox_privacy_and_terms, this);
            this.termsText = (TextView) findViewById(R.id.chkAcceptPolicy);
        } else {
            inflater.inflate(R.layout.switch_privacy_and_terms_de, this);
            this.termsText = (TextView) findViewById(R.id.chkAcceptPolicy);
            this.acceptSwitch = (CompoundButton) findViewById(R.id.switch_accept_policy);
        }
        this.termsText.setText(getTermsClickableSpan());
        // Overlay positions depend on the text's laid-out lines, which exist only after layout, so
        // the overlays are built in a layout listener.
        this.termsText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before measurement the width is 0; returning here keeps the listener registered
                // for the next pass.
                if (PrivacyAndTermsView.this.termsText.getWidth() <= 0) {
                    return;
                }
                if (PrivacyAndTermsView.this.getContext() == null) {
                    Logger.e("PrivacyAndTermsCheckbox", "onGlobalLayout: context is null");
                    return;
                }
                Rect lineBounds = new Rect();
                // Bounds of the second line (index 1): its height sets the icon size, and its
                // right edge sets the icon position.
                PrivacyAndTermsView.this.termsText.getLineBounds(1, lineBounds);
                ImageView infoImage = new ImageView(PrivacyAndTermsView.this.getContext());
                infoImage.setImageResource(R.drawable.info);
                int inf_img_vertical_padding = lineBounds.height();
                Layout textLayout = PrivacyAndTermsView.this.termsText.getLayout();
                // Twice the advance of the first character. For a first character 10px wide the
                // padding is 20.
                int inf_img_horizontal_padding = ((int) (textLayout.getPrimaryHorizontal(1) - textLayout.getPrimaryHorizontal(0))) * 2;
                // For a 40px line with the padding above, the box is 32 + 40 = 72 wide and 32 + 80
                // = 112 high, since the vertical padding equals the line height.
                int inf_img_width = (int) (lineBounds.height() * 0.8f + inf_img_horizontal_padding * 2);
                int inf_img_height = (int) (lineBounds.height() * 0.8f + inf_img_vertical_padding * 2);
                // With a 40px line this is 8 + 40 = 48, so the top margin below is 48 - 40 = 8.
                float inf_img_y = lineBounds.height() * 0.2f + lineBounds.height();
                // DE and AT place the icon relative to a doubled line height
                int inf_img_y2;
                if (LocaleUtils.isDE() || LocaleUtils.isAT()) {
                    // With a 40px line and 40px vertical padding this gives 16 + 80 - 40 = 56,
                    // against 8 for other locales.
                    inf_img_y2 = (int) (lineBounds.height() * 2 * 0.2f + lineBounds.height() * 2 - inf_img_vertical_padding);
                } else {
                    inf_img_y2 = (int) (inf_img_y - inf_img_vertical_padding);
                }
                // The line's right edge in parent coordinates, minus 0.8 line height plus one
                // horizontal padding. With the numbers above, the 72px box starts 52px left of
                // that edge and extends 20px past it.
                int inf_img_x = (int) ((lineBounds.right + PrivacyAndTermsView.this.termsText.getLeft()) - (lineBounds.height() * 0.8f + inf_img_horizontal_padding));
                LayoutParams layoutParams = new LayoutParams(inf_img_width, inf_img_height);
                // The margins are offsets from the top-left corner.
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams.leftMargin = inf_img_x;
                layoutParams.topMargin = inf_img_y2;
                // Padding shrinks the drawn icon to 0.8 of the line height (72 - 2×20 = 32 for a
                // 40px line), while the whole box stays tappable.
                infoImage.setPadding(inf_img_horizontal_padding, inf_img_vertical_padding, inf_img_horizontal_padding, inf_img_vertical_padding);
                PrivacyAndTermsView.this.addView(infoImage, layoutParams);
                infoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PrivacyAndTermsView.this.getContext() == null) {
                            Logger.e("PrivacyAndTermsCheckbox", "onClick: context is null");
                            return;
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyAndTermsView.this.getContext());
                        builder.setTitle(R.string.TXT_EMAIL);
                        builder.setMessage(R.string.TXT_PRIVACY_MSG);
                        builder.setPositiveButton(R.string.TXT_DISMISS, new DialogInterface.OnClickListener() {
                            @Override // android.content.DialogInterface.OnClickListener
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                });
                PrivacyAndTermsView.this.addClickableRegion(lineBounds, LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_TERMS), LocaleUtils.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE), PrivacyAndTermsView.this.termsText, PrivacyAndTermsView.this);
                PrivacyAndTermsView.this.addClickableRegion(lineBounds, LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY), LocaleUtils.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE), PrivacyAndTermsView.this.termsText, PrivacyAndTermsView.this);
                // Removed only after a successful pass, so the icon and buttons are added once;
                // the early returns above leave the listener in place.
                PrivacyAndTermsView.this.termsText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Finds clickText inside textToCheck and turns its character offsets into x positions on the
     * laid-out text, shifted into parent coordinates by the view's left edge and compound left
     * padding. For a view at left 16 with padding 8 and a phrase from x 100 to 180, the button is
     * 80 wide at left 124.
     */
    private void addClickableRegion(Rect lineBounds, final String clickText, String textToCheck, TextView textView, ViewGroup parent) {
        Layout layout = textView.getLayout();
        int startpos = textToCheck.indexOf(clickText);
        int endpos = startpos + clickText.length();
        double startxpos = layout.getPrimaryHorizontal(startpos);
        double endxpos = layout.getPrimaryHorizontal(endpos);
        // lineBounds is changed in place, so the caller sees the new left and right.
        lineBounds.left = (int) (textView.getLeft() + startxpos + textView.getCompoundPaddingLeft());
        lineBounds.right = (int) (lineBounds.left + endxpos - startxpos);
        Button button = new Button(getContext());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the web view needs an Activity; taps with any other context are ignored.
                if (PrivacyAndTermsView.this.getContext() != null && (PrivacyAndTermsView.this.getContext() instanceof Activity)) {
                    // The tapped phrase is matched against the same localized strings to pick the
                    // page; US terms use a different title string.
                    if (LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).equals(clickText)) {
                        if (LocaleUtils.isUS()) {
                            NavigationUtils.StartCommonWebViewActivity((Activity) PrivacyAndTermsView.this.getContext(), UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TERMS_SETTING));
                        } else {
                            NavigationUtils.StartCommonWebViewActivity((Activity) PrivacyAndTermsView.this.getContext(), UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TAB_TERMS));
                        }
                    } else if (LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).equals(clickText)) {
                        NavigationUtils.StartCommonWebViewActivity((Activity) PrivacyAndTermsView.this.getContext(), UrlConfig.urlForStaticPage("privacy_policy.php"), LocaleUtils.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }
        });
        // Transparent, so the underlined text underneath stays visible.
        button.setBackgroundResource(R.color.transparent);
        // Two lines tall, and the top margin below moves it up half a line. With top 40 and line
        // height 40, the button spans 20 to 100.
        LayoutParams layoutParams = new LayoutParams((int) (endxpos - startxpos), lineBounds.height() * 2);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.leftMargin = lineBounds.left;
        layoutParams.topMargin = (int) (lineBounds.top - lineBounds.height() / 2.0f);
        parent.addView(button, layoutParams);
    }

    /**
     * Builds the declaration with the terms and privacy phrases underlined, clickable and tinted.
     * Text inserted at a span's edges stays outside it.
     */
    private SpannableString getTermsClickableSpan() {
        String msg = LocaleUtils.getString(R.string.TXT_TERMS_AND_PRIVACY_DECLARE);
        SpannableString htmlComposite = new SpannableString(msg);
        try {
            // Offsets come from indexOf on the localized message, so each phrase must appear in
            // the declaration exactly as its own string.
            int termsStartPos = msg.indexOf(LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_TERMS));
            int termsEndPos = LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_TERMS).length() + termsStartPos;
            htmlComposite.setSpan(new UnderlineSpan(), termsStartPos, termsEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            htmlComposite.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    // Opening the web view needs an Activity; other contexts ignore the click.
                    if (PrivacyAndTermsView.this.getContext() != null && (PrivacyAndTermsView.this.getContext() instanceof Activity)) {
                        if (LocaleUtils.isUS()) {
                            NavigationUtils.StartCommonWebViewActivity((Activity) PrivacyAndTermsView.this.getContext(), UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TERMS_SETTING));
                        } else {
                            NavigationUtils.StartCommonWebViewActivity((Activity) PrivacyAndTermsView.this.getContext(), UrlConfig.urlForStaticPage("terms.php"), LocaleUtils.getString(R.string.TXT_TAB_TERMS));
                        }
                    }
                }
            }, termsStartPos, termsEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The same fixed tint is applied to both phrases, over the same ranges as their
            // underline and click spans.
            htmlComposite.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), termsStartPos, termsEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int privacyStartPos = msg.indexOf(LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY));
            int privacyEndPos = LocaleUtils.getString(R.string.TXT_CREATE_ACCOUNT_PRIVACY).length() + privacyStartPos;
            htmlComposite.setSpan(new UnderlineSpan(), privacyStartPos, privacyEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            htmlComposite.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    if (PrivacyAndTermsView.this.getContext() != null && (PrivacyAndTermsView.this.getContext() instanceof Activity)) {
                        NavigationUtils.StartCommonWebViewActivity((Activity) PrivacyAndTermsView.this.getContext(), UrlConfig.urlForStaticPage("privacy_policy.php"), LocaleUtils.getString(R.string.TXT_TAB_PRIVACY));
                    }
                }
            }, privacyStartPos, privacyEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            htmlComposite.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), privacyStartPos, privacyEndPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            // A phrase missing from the message makes setSpan throw; the text is still returned,
            // with whatever spans were set before the failure.
            e.printStackTrace();
        }
        return htmlComposite;
    }
}
