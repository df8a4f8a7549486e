/*
 * Turns a live-banner text that contains the ⓘ marker into a tappable, recoloured tail that opens
 * a notice page in a web dialog. decorateText gets the banner's TextView, its text and a hex
 * colour string. It wraps the text in a SpannableStringBuilder, lays one ClickableSpan and one
 * ForegroundColorSpan over the same range, and sets the result on the view. A tap builds a
 * WebPromoDialog whose getUrl picks the page from the region and app settings that are read when
 * that method runs.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.view;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.MaskMcProductHelper;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.WebPromoDialog;

public class MaskLiveBannerView extends LiveBannerView {
    public MaskLiveBannerView(Context context) {
        super(context);
    }

    public MaskLiveBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskLiveBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void decorateText(final TextView textView, String text, String differencePriceTextColor) {
        // Only text carrying the marker is changed. This override does not call the superclass, so
        // for any other text the TextView is left exactly as it was.
        if(text.contains("ⓘ")) {
            // The two added spaces count toward strEnd, so both spans reach past the marker
            // itself.
            SpannableStringBuilder txtSpan = new SpannableStringBuilder(text + "  "); //Add space to avoid cut the last character
            // A transparent highlight stops LinkMovementMethod from painting a coloured box behind
            // the span while it is pressed; onClick sets it again.
            textView.setHighlightColor(getResources().getColor(android.R.color.transparent));
            ClickableSpan clickableTxt = new ClickableSpan()
            {
                @Override
                public void onClick(View v) {
                    textView.setHighlightColor(getResources().getColor(android.R.color.transparent));

                    // The cast requires the view to be hosted in an Activity context; any other
                    // Context type throws ClassCastException here.
                    WebPromoDialog dialog = new WebPromoDialog(((Activity)(getContext())), false) {
                        @Override
                        protected String getUrl() {
                            // Region is checked first, then the app identity from AppConfig. A
                            // region branch with no matching app falls through to the app checks
                            // below, and then to the default page. Every returned address goes
                            // through appendAdditionalParams.
                            if(RegionUtils.isUS()) {
                                if(AppConfig.getAppName() == AppName.PhotoBooks) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticePBUSMydeal.html");
                                } else if(AppConfig.getAppName() == AppName.PhotoTitles) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticePTUSMydeal.html");
                                }
                            } else if(RegionUtils.isFR()) {
                                if(AppConfig.getAppName() == AppName.PhotoBooks) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticePBFRMydeal.html");
                                } else if(AppConfig.getAppName() == AppName.PhotoTitles) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticePTFRMydeal.html");
                                } else if(AppConfig.getAppName() == AppName.JallaTor) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticeFPFRMydeal.html");
                                }

                            } else if(RegionUtils.isIT()) {
                                if(AppConfig.getAppName() == AppName.PhotoTitles) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticePTITMydeal.html");
                                } else if(AppConfig.getAppName() == AppName.PhotoBooks) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticePBITMydeal.html");
                                } else if(AppConfig.getAppName() == AppName.JallaTor) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticeFPITMydeal.html");
                                }

                            } else if(RegionUtils.isIT()) {
                                if(AppConfig.getAppName() == AppName.PhotoTitles) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticePTITMydeal.html");
                                } else if(AppConfig.getAppName() == AppName.PhotoBooks) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticePBITMydeal.html");
                                } else if(AppConfig.getAppName() == AppName.JallaTor) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticeFPITMydeal.html");
                                }

                            } else {
                                // Outside the listed regions, this app chooses between two pages
                                // using MaskMcProductHelper.useGeneralMaskNotice().
                                if(AppConfig.getAppName() == AppName.JallaTor) {
                                    if(MaskMcProductHelper.getInstance().useGeneralMaskNotice()) {
                                        return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticeEu.html");
                                    } else {
                                        return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticeEuMydeal.html");
                                    }

                                } else if(AppConfig.getAppName() == AppName.PhotoBooks) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticePBUKMydeal.html");
                                } else if(AppConfig.getAppName() == AppName.PhotoTitles) {
                                    return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticePTUKMydeal.html");
                                }
                            }

                            // Reached only when no region branch returned, so these apps get the
                            // same page whatever the region.
                            if(AppConfig.getAppName() == AppName.InkCards) {
                                return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticeINKMydeal.html");
                            } else if(AppConfig.getAppName() == AppName.FPCards) {
                                return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticeFCUKMydeal.html");
                            }

                            // Fallback for any combination of region and app not matched above.
                            return PreferencesRepository.getInstance().appendAdditionalParams("https://www.company.example/in-app/maskNoticeUs.html");
                        }
                    };

                    // Being cancelable lets the back key dismiss the dialog.
                    dialog.setCancelable(true);
                    dialog.show();
                }
                // Replaces the default link styling without calling super, so neither the
                // underline nor the theme link colour is applied; the ForegroundColorSpan below
                // supplies the colour.
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            };
            // Without this movement method, the TextView does not route taps to the ClickableSpan.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // The span starts two characters before the marker, so the marker must sit at index 2
            // or later; a smaller index gives a negative start, which setSpan rejects. Example: in
            // "Save $5 ⓘ" the marker is at 8, so the span runs from 6 to 11 (9 characters plus the
            // two spaces) and covers "5 ⓘ  ".
            int strPosition = text.indexOf("ⓘ") - 2;
            int strEnd = txtSpan.length();
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
            txtSpan.setSpan(clickableTxt, strPosition, strEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The colour string is converted to an int colour and painted over the same range as
            // the click target.
            int color = DeviceUtils.colorWithHexString(differencePriceTextColor);
            ForegroundColorSpan foregroundColorStatus = new ForegroundColorSpan(color);
            txtSpan.setSpan(foregroundColorStatus, strPosition, strEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            textView.setText(txtSpan);
        }
    }
}
