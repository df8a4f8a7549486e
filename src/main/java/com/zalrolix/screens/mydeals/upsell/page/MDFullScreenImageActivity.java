package com.zalrolix.screens.mydeals.upsell.page;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.common.ImageLoader;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.repository.PreferencesRepository;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.config.HolidayCardConfig;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;

/**
 * The welcome page of an upsell (INTENT_PARAM_SRCEEN): its continue button opens the product's
 * page with the extras this page was started with (order, shipping method, product...), then this
 * page closes. Screen 0 is the holiday card's, titled with its name and showing its picture above
 * the button: it is marked as shown and opens the card editor for the place given as INTENT_PARAM_FROM. The pillow (3), mug (10), journal (13) and dynamic
 * (24) screens open the template designer, the other products their sized upsell page.
 */
public class MDFullScreenImageActivity extends AppCompatActivity {
    private int screenType;
    private boolean fromMyDeals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenType = getIntent().getIntExtra("INTENT_PARAM_SRCEEN", -1);
        fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
        if (screenType == 0) {
            setTitle(PreferencesRepository.getNameForHCPCU());
            MDCardCacheManager.getInstance().setPCUShown(true);
            MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 4);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (screenType == 0) {
            // The offer's picture (the app's own screen art without the server's), above Continue.
            ImageView picture = new ImageView(this);
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            root.addView(picture, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            DisplayMetrics screen = getResources().getDisplayMetrics();
            ImageLoader.getInstance().loadImage(HolidayCardConfig.getPcu_infoImageUrl(),
                    new ImageSize(screen.widthPixels, screen.heightPixels), picture, com.zalrolix.fpfr.R.drawable.hcpcu_screen0, null);
        }
        Button continueButton = new Button(this);
        continueButton.setText(com.zalrolix.mydeaslib.MyDealsResources.MyDealsStringIds.continue_default);
        continueButton.setOnClickListener(v -> {
            Intent intent;
            if (screenType == 0) {
                intent = new Intent(this, MDHolidayCardActivity.class);
                Object from = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
                intent.putExtra("INTENT_PARAM_FROM", from != null ? (UpsellSource) from : UpsellSource.CHECKOUT);
                intent.putExtra("INTENT_PARAM_HAS_SCREEN_0", true);
            } else if (screenType == 3 || screenType == 10 || screenType == 13 || screenType == 24) {
                intent = new Intent(this, MDUpsellTemplateActivity.class);
            } else {
                intent = new Intent(this, MDUpsellActivity.class);
            }
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            intent.putExtra("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            finish();
        });
        root.addView(continueButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public int getScreenType() {
        return screenType;
    }

    public boolean isFromMyDeals() {
        return fromMyDeals;
    }
}
