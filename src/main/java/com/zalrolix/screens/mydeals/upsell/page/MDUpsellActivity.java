/*
 * Shows one product designer inside a single full-screen container, chosen by product type: the
 * INTENT_PARAM_PRODUCT extra, or the shared UpsellSession's product when that extra is missing.
 * The order, shipping method and My Deals flag are read once from the extras and exposed through
 * getters. The designer is added only on first creation; after a rotation the fragment manager
 * puts the restored one back into the same container id. The designer calls back through
 * onUpsellResult and onUpsellFinished.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.product.CanvasFragment;
import com.zalrolix.screens.mydeals.upsell.product.EaselFragment;
import com.zalrolix.screens.mydeals.upsell.product.GiftBoxFragment;
import com.zalrolix.screens.mydeals.upsell.product.GroceryFragment;
import com.zalrolix.screens.mydeals.upsell.product.MagnetFragment;
import com.zalrolix.screens.mydeals.upsell.product.OrnamentFragment;
import com.zalrolix.screens.mydeals.upsell.product.PhotoFrameFragment;
import com.zalrolix.screens.mydeals.upsell.product.PlateFragment;
import com.zalrolix.screens.mydeals.upsell.product.PosterFragment;
import com.zalrolix.screens.mydeals.upsell.product.PuzzleFragment;
import com.zalrolix.screens.mydeals.upsell.product.TShirtFragment;
import com.zalrolix.screens.mydeals.upsell.product.TileFragment;
import com.zalrolix.screens.mydeals.upsell.product.ToteFragment;
import com.zalrolix.screens.mydeals.upsell.product.WallFrameFragment;
import com.zalrolix.screens.mydeals.upsell.product.WoodenHeartFragment;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.page.PopSocketFragment;

/**
 * The upsell screen of a sized product: it shows the designer of the product it is started for
 * (INTENT_PARAM_PRODUCT) and holds the deal's order and shipping method and the size the page
 * picks. It is the listener its designer reports to.
 */
public class MDUpsellActivity extends AppCompatActivity implements UpsellSession.UpsellListener {
    // One id for every instance, so the page restored after a rotation finds its container.
    private static final int CONTAINER_ID = View.generateViewId();
    private ProductType productType;
    private String orderInfo;
    private String shippingMethod;
    private boolean fromMyDeals;
    /**
     * Stays null until setSelectedSize is called; nothing in this class sets it.
     */
    private SizeF selectedSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The extra wins over the session. If both are null, designerFor returns null and the page
        // stays an empty container.
        productType = (ProductType) intent.getSerializableExtra("INTENT_PARAM_PRODUCT");
        if (productType == null) {
            productType = UpsellSession.getInstance().getProductType();
        }
        // A missing extra leaves this null. These keys match the ones the full-screen welcome page
        // forwards with putExtras.
        orderInfo = intent.getStringExtra("orderInfo");
        shippingMethod = intent.getStringExtra("ShippingMethod");
        fromMyDeals = intent.getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
        FrameLayout container = new FrameLayout(this);
        // The id must be on the container before the transaction below, because replace looks the
        // container up by this id.
        container.setId(CONTAINER_ID);
        setContentView(container);
        // The title changes only when the session has an order with a non-empty title; otherwise
        // the activity keeps its default title.
        if (UpsellSession.getInstance().getCurrentOrder() != null
                && !TextUtils.isEmpty(UpsellSession.getInstance().getCurrentOrder().getTitle())) {
            setTitle(UpsellSession.getInstance().getCurrentOrder().getTitle());
        }
        // A designer is built on every onCreate but used only on first creation, so after
        // recreation this instance is simply dropped.
        Fragment designer = designerFor(productType);
        // On recreation the saved state brings back the earlier designer, and adding another would
        // stack a second one over it.
        if (savedInstanceState == null && designer != null) {
            Bundle args = new Bundle();
            args.putBoolean("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
            designer.setArguments(args);
            // Unlike commit(), this doesn't throw when the activity's state has already been
            // saved.
            getSupportFragmentManager().beginTransaction().replace(container.getId(), designer).commitAllowingStateLoss();
        }
    }

    /**
     * The designer of the product, the one MDBaseUpsellFragment matches to it; null for a product
     * with none.
     */
    public static Fragment designerFor(ProductType productType) {
        // A null product gives no designer, which also spares the switch from unboxing null.
        if (productType == null) {
            return null;
        }
        switch (productType) {
            case TSHIRT: return new TShirtFragment();
            case TOTE: return new ToteFragment();
            case WALLFRAME: return new WallFrameFragment();
            case POSTER: return new PosterFragment();
            case GIFTBOX: return new GiftBoxFragment();
            case CANVAS_SHIP: return new CanvasFragment();
            case EASEL: return new EaselFragment();
            case FRAME: return new PhotoFrameFragment();
            case PLATE: return new PlateFragment();
            case ORNAMENT: return new OrnamentFragment();
            case GROCERY: return new GroceryFragment();
            case PUZZLE: return new PuzzleFragment();
            case MAGNET: return new MagnetFragment();
            case TILE: return new TileFragment();
            case WOODENHEART: return new WoodenHeartFragment();
            case POPSOCKET: return new PopSocketFragment();
            // Any other product, for example the template products such as MUG that
            // MDUpsellTemplateActivity designs, gets no designer here.
            default: return null;
        }
    }

    /**
     * The designer tells whether its design may go on; this page has no step of its own to enable.
     */
    @Override
    public void onUpsellResult(boolean success) {
    }

    /**
     * The upsell ended: the page closes.
     */
    @Override
    public void onUpsellFinished() {
        finish();
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    public boolean isFromMyDeals() {
        return fromMyDeals;
    }

    public SizeF getSelectedSize() {
        return selectedSize;
    }

    public void setSelectedSize(SizeF size) {
        this.selectedSize = size;
    }
}
