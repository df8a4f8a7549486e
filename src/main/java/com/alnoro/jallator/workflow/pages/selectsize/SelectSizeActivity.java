package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.workflow.pages.edit.EditorActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartQuantityListener;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.fpfr.R;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.repository.FPABTestRepository;

import java.util.List;

/**
 * Print sizes and quantities for the cart's photos, one photo at a time. A size tab opens
 * QuantityPickerDialog, whose choice is stored on the cart item. Continue warns through
 * LowResolutionAlertDialog when a photo is too small for a size it has prints of, then through
 * NoQuantityAlertDialog when a photo has no print selected (review it, or check out the others),
 * else goes on like checkUpsell: to the upload progress while the cart is not ready, else to the
 * shopping cart, through sign-in first for a visitor. A tap on the photo opens it in EditorActivity, at its first size with prints.
 */
public class SelectSizeActivity extends FBYActivity implements QuantitySelectListener, PriceInfoListener,
        SizesViewBar.SizeBarListener, CartQuantityListener {
    private static final int REQUEST_EDIT = 1;

    private int itemIndex = 0;
    private TextView photoInfoView;
    private ImageView photoView;
    private TextView countsView;

    /**
     * The 8x10 sale shows while the select-sizes sale experiment is active, not a baseline, has a
     * promo code and has not ended.
     */
    public static boolean isShow8x10Sale() {
        FPABTestRepository.ABTestModel model = FPABTestRepository.getABTestModel(FPABTestRepository.kABSale8x10);
        return model != null && !FPABTestRepository.isVariationBaseline(FPABTestRepository.kABSale8x10)
                && model.is8x10SaleValid();
    }

    /**
     * No retro sale runs from this screen.
     */
    public boolean isShowRetroSale() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_size);
        photoInfoView = findViewById(R.id.selectsize_photo_info);
        countsView = findViewById(R.id.selectsize_counts);
        photoView = findViewById(R.id.selectsize_photo);
        photoView.setOnClickListener(v -> openEditor());
        ImageLoader.getInstance().setContext(getApplicationContext());
        ((FrameLayout) findViewById(R.id.selectsize_bar_container)).addView(new SizesViewBar(this, this, false));
        findViewById(R.id.selectsize_previous).setOnClickListener(v -> showItem(itemIndex - 1));
        findViewById(R.id.selectsize_next).setOnClickListener(v -> showItem(itemIndex + 1));
        findViewById(R.id.selectsize_continue).setOnClickListener(v -> onNextClicked());
        showItem(0);
    }

    private List<Cart.CartItem> items() {
        return Cart.getInstance().getActiveItems();
    }

    private void showItem(int index) {
        List<Cart.CartItem> items = items();
        if (items.isEmpty()) {
            photoInfoView.setText("");
            countsView.setText("");
            return;
        }
        itemIndex = Math.max(0, Math.min(index, items.size() - 1));
        photoInfoView.setText(getString(R.string.selectsize_photo_of, itemIndex + 1, items.size()));
        StringBuilder counts = new StringBuilder();
        Cart.CartItem item = items.get(itemIndex);
        for (String size : item.getSizes()) {
            int count = item.getCount(size);
            if (count > 0) {
                if (counts.length() > 0) {
                    counts.append('\n');
                }
                counts.append(ProductController.sharedController().getSizeController(size).displayName)
                        .append(": ").append(count);
            }
        }
        countsView.setText(counts);
        ImageLoader.getInstance().displayImage(item.getPreview(), photoView);
    }

    private void openEditor() {
        List<Cart.CartItem> items = items();
        if (items.isEmpty()) {
            return;
        }
        Cart.CartItem item = items.get(itemIndex);
        String size = ProductController.sharedController().getDefaultSize();
        for (String sizeName : item.getSizes()) {
            if (item.getCount(sizeName) > 0) {
                size = sizeName;
                break;
            }
        }
        // The editor's listeners are cleared when it pauses: set for each launch.
        EditorActivity.setQuantityListener(this);
        EditorActivity.setItemNewSizeListener(this);
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("item", itemIndex);
        intent.putExtra("itemID", item.getItemId());
        intent.putExtra("size", size);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT) {
            showItem(itemIndex);
        }
    }

    /**
     * A size the editor added to the photo, as a pick of that size.
     */
    @Override
    public void onSizeAdded(String sizeName, int count, String finish, int itemIndex, int quantityRecord) {
        onSizeSelected(sizeName, count, finish, itemIndex, quantityRecord);
    }

    private boolean hasPhotoWithoutPrints() {
        for (Cart.CartItem item : items()) {
            if (item.getTotalCount(false) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a photo has prints of a size it is too small for: its short and long sides need
     * the size's width and height in inches times the size's dpi.
     */
    private boolean hasLowResolutionPhoto() {
        for (Cart.CartItem item : items()) {
            int shortSide = Math.min(item.getWidth(), item.getHeight());
            int longSide = Math.max(item.getWidth(), item.getHeight());
            if (shortSide < 1) {
                continue;
            }
            for (String size : item.getSizes()) {
                ProductController.SizeController controller = ProductController.sharedController().getSizeController(size);
                if (item.getCount(size) > 0 && controller != null && (shortSide < controller.width * controller.dpi
                        || longSide < controller.height * controller.dpi)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void onNextClicked() {
        if (hasLowResolutionPhoto()) {
            LowResolutionAlertDialog dialog = new LowResolutionAlertDialog();
            dialog.activity = this;
            dialog.show(getSupportFragmentManager(), "LowResolutionAlertDialog");
            return;
        }
        onContinueClicked();
    }

    public void onContinueClicked() {
        if (hasPhotoWithoutPrints()) {
            NoQuantityAlertDialog dialog = new NoQuantityAlertDialog();
            dialog.activity = this;
            dialog.show(getSupportFragmentManager(), "NoQuantityAlertDialog");
            return;
        }
        checkUpsell();
    }

    public void checkUpsell() {
        if (Cart.getInstance().isUpsellReady()) {
            FBYUploadingProgressActivity.openCartOrSignin(this);
            return;
        }
        startActivity(new Intent(this, FBYUploadingProgressActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Shows the first photo that has no print of any size.
     */
    public void goToFirstEmptyItem() {
        List<Cart.CartItem> items = items();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getTotalCount(false) == 0) {
                showItem(i);
                return;
            }
        }
    }

    /**
     * Shows the first photo without a size chosen; as goToFirstEmptyItem.
     */
    public void selectFirstUnsized() {
        goToFirstEmptyItem();
    }

    @Override
    public void onSizeClick(String sizeKey) {
        List<Cart.CartItem> items = items();
        if (items.isEmpty()) {
            return;
        }
        Cart.CartItem item = items.get(itemIndex);
        QuantityPickerDialog dialog = new QuantityPickerDialog();
        Bundle args = new Bundle();
        args.putString("size", sizeKey);
        args.putInt("max", 100);
        args.putInt("quantity", item.getCount(sizeKey));
        args.putInt("custom_argument", itemIndex);
        args.putInt("useQuantityRecord", 100);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "QuantityPickerDialog");
    }

    @Override
    public void onSizeSelected(String sizeName, int quantity, String finish, int itemIndex, int quantityRecord) {
        List<Cart.CartItem> items = items();
        if (itemIndex < 0 || itemIndex >= items.size()) {
            return;
        }
        Cart.CartItem item = items.get(itemIndex);
        item.setSizeCount(sizeName, quantity);
        item.setFinish(sizeName, finish);
        item.setUseQuantity(quantityRecord);
        showItem(itemIndex);
    }

    @Override
    public void onScrollSettled(SizesViewBar sizesBar, int offset) {
    }

    @Override
    public void onRangeChanged(int leftIndex, int rightIndex) {
    }

    @Override
    public void showEaselInfo() {
        showInfo(R.string.selectsize_easel_info);
    }

    @Override
    public void showWalletInfo() {
        showInfo(R.string.selectsize_wallet_info);
    }

    private void showInfo(int messageId) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(R.string.TXT_OK, null)
                .show();
    }
}
