/*
 * Runs the designer screen for a multi-print photo bundle. It lays out a slot template in a
 * container once the banner has settled, lets the user pick one photo for the first slot, copies
 * that photo and its edits to the other slots, and turns the design into per-size cart data. Every
 * layout build is deferred with a main-thread post followed by a container post, and each build
 * throws away the previous bundle view. State is shared through bundleData, the repository item
 * for the default template, the BackgroundManager singleton and the current cart item. fillSlots,
 * applyBackgroundToSlots and addToCart read the template that buildPhotoBundleView sets, so a
 * build must run before them.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.analytics.AnalyticsManager;
import com.alnoro.wrenda.commonlibrary.data.DataCache;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.AppStrings;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDPhoto;
import com.zalrolix.fplib.tools.PreferenceHelper;
import com.zalrolix.fplib.workflow.edit.PhotoEditActivity;
import com.zalrolix.fplib.workflow.edit.PhotoEditHelperBase;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoConstants;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.imageloader.ImageLoadListener;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.screens.mydeals.upsell.base.UpsellActionListener;
import com.zalrolix.screens.mydeals.upsell.mc.McActivityManager;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.BackgroundManager;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.PhotoBundleHelper;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItem;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleOptions;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundlePhoto;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleRepository;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleLayoutParams;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleSource;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleTemplateRegistry;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleTemplateSlot;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.view.PhotoBundlePhotoView;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.view.PhotoBundleView;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.slazzer.SlazzerWorkflow;
import com.zalrolix.ui.ActivityTracker;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.SizeAndCountPickerDialog;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 *   Designer screen of the school photos bundle upsell.
 */

public class PhotoBundleFragment extends MDBaseDesignFragment implements UpsellSession.UpsellListener {
  
  protected RelativeLayout bannerContainer;
  
  private RelativeLayout backgroundLayout;
  private LinearLayout firstOptionLayout;
  private LinearLayout secondOptionLayout;
  private RelativeLayout editLayout;
  private FrameLayout photoContainer;
  private TextView headerText;
  private RelativeLayout countLayout;
  private TextView countText;
  private TextView subtitleText;
  private TextView newLabel;
  private TextView promptText;
  private Button submitButton;
  private ImageView bannerImage;
  private ImageView actionButton;
  /**
   * Null until the container has been measured and the first build has run; each build replaces it
   * with a new view.
   */
  private PhotoBundleView photoBundleView;
  /**
   * Created at most once per fragment instance. Later builds clear the container, and because this
   * field is then non-null the gif is not added back.
   */
  private GifImageView guideGifView;
  
  /**
   * Products of the current session order. Index 0 is the default when neither the cart nor the
   * session names a known product.
   */
  private List<MyDealsUpsellManager.UpsellProduct> productList;
  /**
   * Set by each buildPhotoBundleView from the registry. bigPrintPlaced treats a null value as "not
   * placed".
   */
  private PhotoBundleSource template;
  
  /**
   * Chooses the finish written by addToCart: true gives the matte finish and false gives glossy.
   * Selecting a new photo clicks the first option, which sets this to true.
   */
  private boolean firstOptionSelected = false;
  /**
   * Id of the background last applied. onBackgroundChanged compares against it to skip repeated
   * selections, and addToCart stores it for every size.
   */
  private String selectedBackgroundId;
  /**
   * Built lazily on the first background click. It is reset to null after each photo selection, so
   * the next click builds a fresh sheet.
   */
  private SelectBackgroundSheetFragment backgroundSheet;
  
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  
  /**
   * While true the design controls stay disabled, and refreshEnabledState leaves them alone.
   */
  private boolean inCart = false;
  /**
   * Set by onUpsellFinished and consumed in onResume, which reopens the cart item for editing when
   * the screen comes back.
   */
  private boolean pendingSave = false;
  /**
   * True when the last background change went from none to some background, or from some
   * background to none. Such a change needs the photo redrawn rather than only the slot
   * backgrounds repainted.
   */
  private boolean backgroundCleared = false;
  
  /**
   * Copies per size. It starts at 1, is changed only by the count picker, and is written for every
   * size in addToCart.
   */
  private int count = 1;
  /**
   * Starts as portrait. fillSlots switches it to match the aspect of the photo in the first slot.
   */
  private PhotoBundleSource.PhotoBundleSourceType orientation = PhotoBundleSource.PhotoBundleSourceType.Portrait;
  
  /**
   * Working state of the design: the picked photo, album and face result, the cutout photo that
   * replaces it, the edit infos, the last clicked slot and whether a background is applied.
   */
  private final PhotoBundleOptions bundleData = new PhotoBundleOptions();
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // Re-evaluates the controls, because a cart item may have been created while another screen
    // was on top.
    refreshEnabledState();
    
    // The upsell flow finished while this screen was hidden, so the saved bundle is reopened: its
    // product data is removed and the controls are enabled again.
    if (pendingSave) {
      prepareCartItem();
      pendingSave = false;
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    rootView = inflater.inflate(R.layout.md_fragment_school_photos, null);
    rootView.setBackgroundColor(Color.WHITE);
    
    // If the data check fails, the host activity is finished and the bare root view is returned
    // with no controls wired.
    if (!hasValidData()) {
      if (getActivity() != null) {
        getActivity().finish();
      }
      return rootView;
    }
    
    backgroundLayout = rootView.findViewById(R.id.photo_background_layout);
    firstOptionLayout = rootView.findViewById(R.id.photo_first_option);
    secondOptionLayout = rootView.findViewById(R.id.photo_second_option);
    editLayout = rootView.findViewById(R.id.photo_edit_layout);
    photoContainer = rootView.findViewById(R.id.photo_container);
    bannerContainer = rootView.findViewById(R.id.rl_banner_container);
    viewPager = rootView.findViewById(R.id.view_pager);
    countLayout = rootView.findViewById(R.id.photo_count_layout);
    countText = rootView.findViewById(R.id.photo_count_size);
    subtitleText = rootView.findViewById(R.id.photo_custom_intro);
    newLabel = rootView.findViewById(R.id.photo_new_text);
    promptText = rootView.findViewById(R.id.edit_prompt);
    submitButton = rootView.findViewById(R.id.md_submit);
    headerText = rootView.findViewById(R.id.photo_add_to_bundle);
    bannerImage = rootView.findViewById(R.id.md_banner_holder);
    actionButton = rootView.findViewById(R.id.tab_icon);
    
    // loadBanner also starts the first bundle build once the banner has its final size, because
    // the build needs the photo container's measured width and height.
    loadBanner();
    
    productList = UpsellSession.getInstance().getCurrentOrder().getProducts();
    
    // default option
    currentProduct = productList.get(0);
    
    String initialProduct;
    
    // A bundle item already in the cart is restored only when the screen was opened from the cart
    // and the category list is non-empty.
    boolean hasCartItem = fromCart && MDCart.getInstance().getItemsByCategory(ProductType.PHOTOBUNDLE) != null
                          && MDCart.getInstance().getItemsByCategory(ProductType.PHOTOBUNDLE).size() > 0;
    if (hasCartItem) {
      
      MDCart.MDCartItem item = MDCart.getInstance().getItemsByCategory(ProductType.PHOTOBUNDLE).get(0);
      UpsellSession.getInstance().setCartItem(item);
      currentCartItem = item;
      
      // The first key the cart item holds for the bundle category names the product to preselect.
      initialProduct = currentCartItem.getKeysForCategory(ProductType.PHOTOBUNDLE).get(0);
      
      // A restored cart item starts in the locked state, so the design can't be changed until it
      // is reopened.
      inCart = true;
      
      refreshCartControls();
      
      updateCartCount();
    } else {
      // Without a cart item, the product id comes from where the upsell was started.
      initialProduct = UpsellSession.getInstance().getUpsellSource();
    }
    
    // A null or empty id keeps the first product. If several products match, the last one wins,
    // and with no match the default stays.
    for (MyDealsUpsellManager.UpsellProduct product : productList) {
      if (initialProduct != null && !TextUtils.isEmpty(initialProduct)) {
        if (initialProduct.equals(product.getProductId())) {
          currentProduct = product;
        }
      }
    }
    
    // The label is the title resource followed by the count with no separator; with count 3 it
    // reads as the title immediately followed by "3".
    countText.setText(String.format(Locale.getDefault(), "%s%d",
        getString(R.string.photo_number_design_title),
        count));
    
    countLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The picker opens preset to the current count in "count" mode. Its result overwrites the
        // field and the label, and nothing else is recomputed until addToCart.
        SizeAndCountPickerDialog dialog = new SizeAndCountPickerDialog();
        dialog.setOnResultListener(new SizeAndCountPickerDialog.OnResultListener() {
          @Override
          public void onResult(int selected, String type) {
            count = selected;
            countText.setText(String.format(Locale.getDefault(), "%s%d",
                getString(R.string.photo_number_design_title),
                count));
          }
        });
        Bundle dialogBundle = new Bundle();
        dialogBundle.putInt("count", count);
        dialogBundle.putString("type", "count");
        dialog.setArguments(dialogBundle);
        
        dialog.setTitle(AppStrings.getString(R.string.photo_dialog_title));
        dialog.show(getChildFragmentManager(), "SizeAndCountPickerDialog");
      }
    });
    
    // The two finish options behave like radio buttons: selecting one gives it the selected
    // background and gives the other the plain one.
    firstOptionLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        firstOptionSelected = true;
        firstOptionLayout.setBackgroundResource(R.drawable.md_photo_option_select_pic);
        secondOptionLayout.setBackgroundResource(R.drawable.md_photo_option_logo_bg);
      }
    });
    
    secondOptionLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        firstOptionSelected = false;
        firstOptionLayout.setBackgroundResource(R.drawable.md_photo_option_logo_bg);
        secondOptionLayout.setBackgroundResource(R.drawable.md_photo_option_select_pic);
      }
    });
    
    editLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openPhotoEditor();
      }
    });
    
    backgroundLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The "new" flag is stored before updateNewBadge runs, so the badge disappears on this
        // same tap.
        PreferenceHelper.instance()
                      .putBoolean("school_photos_has_show_new", true);
        
        updateNewBadge();
        // The sheet is reused across taps until a new photo is selected.
        if (backgroundSheet == null) {
          createBackgroundSheet();
        }
        
        BackgroundManager.getInstance().setBackgroundColor(null);
        backgroundSheet.show(getChildFragmentManager(), "fragment_select_background");
        ActivityTracker.getInstance()
                       .trackBackgroundClick();
      }
    });
    
    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A non-null cart item makes this a remove action, otherwise an add action. A host that
        // does not implement UpsellActionListener gets neither.
        if (currentCartItem != null) {
          if (getActivity() instanceof UpsellActionListener) {
            ((UpsellActionListener) getActivity()).onRemoveItem();
            
          }
        } else {
          if (getActivity() instanceof UpsellActionListener) {
            ((UpsellActionListener) getActivity()).onAddItem();
          }
        }
      }
    });
    
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityTracker.getInstance()
                       .trackSubmit();
        // The cart data is written before the host is told to continue, so the host sees the saved
        // sizes.
        addToCart();
        if (getActivity() instanceof UpsellActionListener) {
          ((UpsellActionListener) getActivity()).onContinue();
        }
      }
    });
    
    // Starts with no background id in the shared manager, matching selectedBackgroundId, which is
    // also null here.
    BackgroundManager.getInstance().setBackgroundId(null);
    
    // Sets the initial badge, subtitle and prompt layout from the stored "new" flag.
    updateNewBadge();
    return rootView;
  }
  
  private void createBackgroundSheet() {
    backgroundSheet = SelectBackgroundSheetFragment.newInstance();
    // The sheet calls back on every selection, and onBackgroundChanged filters out repeats.
    backgroundSheet.setColorSelectedCallBack(() -> onBackgroundChanged());
  }
  
  /**
   * Reacts to a background picked in the sheet. A switch between two backgrounds only repaints the
   * slots, while adding or removing a background redraws the photo.
   */
  private void onBackgroundChanged() {
    
    MyDealsUpsellManager.UpsellProduct.BackgroundInfo info = BackgroundManager.getInstance().getBackgroundInfo();
    // Re-selecting the current background does nothing. TextUtils.equals counts two nulls as
    // equal, but treats null and "" as different.
    if (TextUtils.equals(info.backgroundId, selectedBackgroundId)) {
      return;
    }
    updateNewBadge();
    // Examples: null to "A" gives true, "A" to "B" gives false, and "A" to "" gives true.
    backgroundCleared = TextUtils.isEmpty(info.backgroundId) || TextUtils.isEmpty(selectedBackgroundId);
    
    selectedBackgroundId = info.backgroundId;
    bundleData.hasBackground = !TextUtils.isEmpty(selectedBackgroundId);
    
    // When a background appears or disappears, the design is redrawn at once if a cutout already
    // exists or the background was removed. Otherwise the original photo is sent through the
    // cutout workflow first, and its result calls refreshDesign.
    if (backgroundCleared) {
      if (bundleData.replacedPhoto != null || TextUtils.isEmpty(selectedBackgroundId)) {
        refreshDesign();
      } else {
        processPhotoForBundle(bundleData.photo);
      }
    } else {
      applyBackgroundToSlots();
    }
  }
  
  /**
   * Switches between two states. Before the user has opened the background sheet, the "new" label
   * shows and the subtitle is hidden. Afterwards, the label is gone and the subtitle shows the
   * chosen background's title if there is one.
   */
  private void updateNewBadge() {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) promptText.getLayoutParams();
    if (PreferenceHelper.instance().getBoolean("school_photos_has_show_new", false)) {
      
      newLabel.setVisibility(View.GONE);
      // Without the label, the prompt no longer sits below it.
      params.removeRule(RelativeLayout.BELOW);
      
      MyDealsUpsellManager.UpsellProduct.BackgroundInfo info = BackgroundManager.getInstance().getBackgroundInfo();
      
      if (info != null && !TextUtils.isEmpty(info.backgroundId)) {
        subtitleText.setText(info.title);
        subtitleText.setTextColor(getResources().getColor(R.color.lib_theme_color));
        subtitleText.setTypeface(Typeface.DEFAULT);
        params.removeRule(RelativeLayout.CENTER_VERTICAL);
        subtitleText.setVisibility(View.VISIBLE);
      } else {
        // With no background chosen, the prompt is centred vertically in place of the hidden
        // subtitle.
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        subtitleText.setVisibility(View.GONE);
      }
    } else {
      newLabel.setVisibility(View.VISIBLE);
      params.removeRule(RelativeLayout.CENTER_VERTICAL);
      subtitleText.setVisibility(View.GONE);
    }
  }
  
  private void setControlsEnabled(boolean enabled) {
    // Disabled controls are drawn at half opacity as well as made unclickable.
    countLayout.setAlpha(enabled ? 1.0f : 0.5f);
    backgroundLayout.setAlpha(enabled ? 1.0f : 0.5f);
    secondOptionLayout.setAlpha(enabled ? 1.0f : 0.5f);
    firstOptionLayout.setAlpha(enabled ? 1.0f : 0.5f);
    editLayout.setAlpha(enabled ? 1.0f : 0.5f);
    
    countLayout.setEnabled(enabled);
    backgroundLayout.setEnabled(enabled);
    secondOptionLayout.setEnabled(enabled);
    firstOptionLayout.setEnabled(enabled);
    editLayout.setEnabled(enabled);
    // Submit needs both enabled controls and a placed big print, so a freshly picked photo can't
    // be submitted before its placement is reported.
    submitButton.setEnabled(enabled && bigPrintPlaced());
  }
  
  /**
   * The big print has reported its placement, which the other prints follow and the cart stores
   * for each size: until then the bundle can't be submitted.
   */
  private boolean bigPrintPlaced() {
    // Missing item, template, photo or edit info all count as not placed.
    PhotoBundleItem item = PhotoBundleRepository.getInstance().getItem("default_template_id");
    PhotoBundlePhoto photo = item == null || template == null ? null : item.getPhoto(template.getSlot("8x10"));
    return photo != null && photo.getEditInfo() != null;
  }
  
  /**
   * Reopens the cart item, then rebuilds the slot data from the original photo when there is no
   * background, or from the cutout when there is one.
   */
  private void refreshDesign() {
    MyDealsUpsellManager.UpsellProduct.BackgroundInfo info = BackgroundManager.getInstance().getBackgroundInfo();
    prepareCartItem();
    if (TextUtils.isEmpty(info.backgroundId)) {
      setupPhotoItem(bundleData.photo);
    } else {
      setupPhotoItem(bundleData.replacedPhoto);
    }
    
    // Passing true forces a full view rebuild even when the orientation stays the same, so the new
    // preview is loaded.
    fillSlots(true);
  }
  
  /**
   * Resets the default template item to hold only the photo for the selected slot. addPhotoToCart
   * runs first, and the session's cart item is then read back as currentCartItem.
   */
  private void setupPhotoItem(Photo photo) {
    addPhotoToCart(bundleData.album.name, photo, bundleData.faceResult);
    
    currentCartItem = UpsellSession.getInstance().getCartItem();
    
    PhotoBundleItem item = PhotoBundleRepository.getInstance().getItem("default_template_id");
    // Drops every slot photo of the previous design. fillSlots adds the entries for the other
    // slots again.
    item.clear();
    
    PhotoBundlePhoto itemPhoto = new PhotoBundlePhoto();
    itemPhoto.setCartItemId(currentCartItem.getItemId());
    itemPhoto.setSlotName(bundleData.selectedSlot);
    item.addPhoto(itemPhoto);
    item.setCartItem(currentCartItem);
    
    // fillSlots reads these sizes from the first slot's photo to choose portrait or landscape.
    itemPhoto.setWidth(photo.width);
    itemPhoto.setHeight(photo.height);
  }
  
  /**
   * Paints the slot backgrounds in one of three ways: a solid colour for every slot, no drawable
   * when no background id is set, or a per-size image loaded from the background's URL map.
   */
  private void applyBackgroundToSlots() {
    MyDealsUpsellManager.UpsellProduct.BackgroundInfo info = BackgroundManager.getInstance().getBackgroundInfo();
    // Nothing to paint before a background is known or before any cart item exists.
    if (info == null || currentCartItem == null) {
      return;
    }
    
    HashMap<String, PCUPhotoView> viewMap = photoBundleView.getPhotoViewMap();
    
    // 纯色背景
    if (!TextUtils.isEmpty(info.color)) {
      // A solid colour takes precedence over a background id. The colour string is passed straight
      // to Color.parseColor.
      for (PCUPhotoView pcuView : viewMap.values()) {
        ((PhotoBundlePhotoView) pcuView).setCustomDrawable(new ColorDrawable(Color.parseColor(info.color)));
      }
    }
    // 自定义背景
    else {
      
      if (TextUtils.isEmpty(info.backgroundId)) {
        
        for (PCUPhotoView pcuView : viewMap.values()) {
          ((PhotoBundlePhotoView) pcuView).setCustomDrawable(null);
        }
      } else {
        
        // Each slot is cleared first, so it shows no background until its own image has loaded.
        for (PCUPhotoView photoView : viewMap.values()) {
          ((PhotoBundlePhotoView) photoView).setCustomDrawable(null);
          PhotoBundleTemplateSlot slot = findSlotTemplate(photoView.getSlotName());
          if (slot == null) {
            continue;
          }
          
          // Without a URL map, every slot stays cleared.
          if (info.urlsBySize == null) {
            continue;
          }
          
          // The slot dimensions are truncated to ints to form the key; a slot of 8.0 by 10.0 gives
          // "8x10".
          String sizeKey = (int) slot.width + "x" + (int) slot.height;
          
          String url = info.urlsBySize.get(sizeKey);
          Logger.i("PhotoBundleFragment", sizeKey + "  url " + url);
          // Loading is asynchronous, so the drawable is set on whichever view this slot had when
          // the load was started.
          ImageLoader.getInstance().loadImage(url, new ImageLoadListener() {
            @Override
            public void onLoadingComplete(String url, View view, Bitmap bitmap) {
              super.onLoadingComplete(url, view, bitmap);
              ((PhotoBundlePhotoView) photoView).setCustomDrawable(new BitmapDrawable(getResources(), bitmap));
            }
          });
        }
      }
    }
  }
  
  /**
   * Linear search by name among the slots for the current orientation; returns null when no slot
   * has that name.
   */
  private PhotoBundleTemplateSlot findSlotTemplate(String name) {
    ArrayList<PhotoBundleTemplateSlot> templates = template.getSlots(getOrientation());
    for (int i = 0; i < templates.size(); i++) {
      
      PhotoBundleTemplateSlot slot = templates.get(i);
      if (slot.slotName.equals(name)) {
        return slot;
      }
    }
    return null;
  }
  
  /**
   * Outside the cart, the controls unlock as soon as a cart item exists.
   */
  private void refreshEnabledState() {
    if (!inCart) {
      setControlsEnabled(currentCartItem != null);
    }
  }
  
  /**
   * Every path ends in a deferred buildPhotoBundleView. A plain image URL is shown and scaled, any
   * other URL is fetched as a live banner whether that succeeds or fails, and an empty URL
   * triggers the build directly.
   */
  private void loadBanner() {
    initBannerTopMargin(UpsellSession.getInstance().getCurrentOrder(), bannerImage);
    String bannerUrl = UpsellSession.getInstance().getCurrentOrder().getBannerUrl();
    Logger.i("PhotoBundleFragment", "bannerUrl = " + bannerUrl);
    if (!TextUtils.isEmpty(bannerUrl)) {
      
      // String.endsWith is case-sensitive, so a URL ending in "PNG" is fetched as a live banner
      // instead.
      if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
        com.zalrolix.common.ImageLoader.getInstance().displayImage(bannerUrl, bannerImage,
            (url, view, loadedImage) -> scaleBanner(url, view, loadedImage));
      } else {
        // anything that is not a plain image is loaded as a live banner definition
        RetrofitHelper.request(RetrofitHelper.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiCallback<JSONObject>() {
          @Override
          public void onSuccess(JSONObject object) {
            showLiveBanner(object);
          }
          
          // The static banner is hidden and the live view is added only when a context exists and
          // the response carries a "value" object. The relayout is posted in every case.
          public void showLiveBanner(JSONObject object) {
            
            if (getContext() != null) {
              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                  RelativeLayout.LayoutParams.WRAP_CONTENT);
              LiveBannerView liveBannerView = new LiveBannerView(getContext());
              if (object != null) {
                JSONObject value = object.optJSONObject("value");
                if (object != null && value != null) {
                  bannerImage.setVisibility(View.GONE);
                  liveBannerView.setBannerData(value);
                  liveBannerView.setLayoutParams(params);
                  RelativeLayout bannerContainer = rootView.findViewById(R.id.rl_banner_container);
                  bannerContainer.addView(liveBannerView);
                }
              }
            }
            // The handler post followed by a container post delays reading the container size
            // until the banner change has had a chance to be laid out.
            mainHandler.post(() -> onSuccessRelayout());
          }
          
          private void onSuccessRelayout() {
            photoContainer.post(() -> buildFromContainerNow());
          }
          
          private void buildFromContainerNow() {
            buildPhotoBundleView(photoContainer.getWidth(), photoContainer.getHeight());
          }
          
          private void onFailureRelayout() {
            photoContainer.post(() -> buildFromContainer());
          }
          
          private void buildFromContainer() {
            buildPhotoBundleView(photoContainer.getWidth(), photoContainer.getHeight());
          }
          
          // On failure the bundle is still built, so the designer appears without a banner.
          @Override
          public void onFailure(String msg) {
            mainHandler.post(() -> onFailureRelayout());
          }
          
          @Override
          public void onFinish() {
          }
        });
      }
    } else {
      mainHandler.post(()->relayoutPhotoBundle());
    }
  }
  
  /**
   * Stretches the banner to screen width and keeps its aspect ratio. With a 1080 px screen and a
   * 600x200 image, the height is 1080*200/600 = 360. The multiplication runs before the integer
   * division, so precision is kept.
   */
  private void scaleBanner(String url, View view, Bitmap loadedImage) {
    RelativeLayout.LayoutParams theBannerImageLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
    if (loadedImage != null) {
      theBannerImageLayoutParams.width = DeviceUtils.getScreenWidth(getActivity());
      theBannerImageLayoutParams.height = DeviceUtils.getScreenWidth(getActivity()) *
                                          loadedImage.getHeight() / loadedImage.getWidth();
    }
    
    // A null image keeps the existing size but still sets FIT_XY and triggers the rebuild.
    view.setLayoutParams(theBannerImageLayoutParams);
    ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
    mainHandler.post(()->rebuildPhotoBundle());
  }
  
  /**
   * Same two-step deferral as the banner callbacks, so the container's measured size is read after
   * layout.
   */
  private void rebuildPhotoBundle() {
    photoContainer.post(()->rebuildNow());
  }
  
  private void rebuildNow() {
    buildPhotoBundleView(photoContainer.getWidth(), photoContainer.getHeight());
  }
  
  /**
   * Used when there is no banner URL, so the initial layout alone sizes the container.
   */
  private void relayoutPhotoBundle() {
    photoContainer.post(()->relayoutNow());
  }
  
  private void relayoutNow() {
    buildPhotoBundleView(photoContainer.getWidth(), photoContainer.getHeight());
  }
  
  /**
   * Builds a fresh bundle view for the default template inside a container of the given size,
   * wires its slot callbacks and repaints the backgrounds.
   */
  private void buildPhotoBundleView(int contentWidth, int contentHeight) {
    // An unmeasured container returns before anything is removed, so the previous bundle view
    // stays.
    if (contentWidth <= 0 || contentHeight <= 0) {
      return;
    }
    
    // This also removes the guide gif, and showGuideGif does not add it back.
    photoContainer.removeAllViews();
    
    // use default template
    String templateId = "default_template_id";
    PhotoBundleItem item = PhotoBundleRepository.getInstance().getItem(templateId);
    // get template definition
    template = PhotoBundleTemplateRegistry.getInstance().getTemplate(templateId);
    
    // With no template or item the container stays empty, because its children were removed above.
    if (template == null || item == null) {
      return;
    }
    
    PhotoBundleLayoutParams layoutParams = new PhotoBundleLayoutParams();
    // The frame drawable follows the orientation that fillSlots last chose.
    layoutParams.templateResId = getOrientation().isPortrait() ? R.drawable.md_photo_bundle_portrait : R.drawable.md_photo_bundle_landscape;
    layoutParams.left = 0;
    layoutParams.top = 0;
    layoutParams.right = template.getWidth();
    layoutParams.bottom = template.getHeight();
    
    int templateResId = layoutParams.templateResId;
    
    // Upsell template
    UpsellTemplate theTemplate = new UpsellTemplate();
    theTemplate.width = template.getWidth();
    theTemplate.height = template.getHeight();
    theTemplate.bounds = new RectF(layoutParams.left, layoutParams.top, layoutParams.right, layoutParams.bottom);
    theTemplate.cropPoints = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    // The slot map is sized against the container, so builds with different container sizes give
    // different slot rectangles.
    HashMap<String, PCUView.SlotData> photoMap = PhotoBundleHelper
        .getInstance()
        .buildPhotoMap(template, getOrientation(), null, templateResId,
            contentWidth, contentHeight,
            theTemplate,bundleData);
    ArrayList<String> photoIds = PhotoBundleHelper.getInstance().getPhotoIds(template, getOrientation());
    ArrayList<String> textIds = PhotoBundleHelper.getInstance().getEmptyPhotoIds(template, getOrientation());
    
    // ViewFlags
    PCUView.ViewFlags viewFlags = new PCUView.ViewFlags(true, true, true, false);
    photoBundleView = PhotoBundleHelper
        .getInstance()
        .createView(getActivity(), photoMap,
            photoIds,
            textIds,
            viewFlags,
            new PCUView.ViewListener() {
              @Override
              public void onLoadStart(PCUView view) {
                // Each loaded view is made editable and touchable.
                view.setEditable(true);
                view.setEnabled(true);
                view.setTouchEnabled(true);
                
                Logger.i("PhotoBundleFragment", "mPCUView  onLoadingStarted");
              }
              
              @Override
              public void onLoadFailed(PCUView view) {
                Logger.i("PhotoBundleFragment", "mPCUView  onLoadingFailed");
              }
              
              @Override
              public void onLoadComplete(PCUView view) {
                Logger.i("PhotoBundleFragment", "mPCUView  onLoadingComplete");
                
                // The controls can unlock once the view has loaded.
                refreshEnabledState();
              }
              
              @Override
              public void onTextClick(PCUView view, String slotName) {
              
              }
              
              @Override
              public void onSlotClick(PCUView view, String slotName) {
                // The clicked slot is remembered for setupPhotoItem, openPhotoEditor and the
                // cutout error dialog.
                bundleData.selectedSlot = slotName;
                showPhotoPickerForDynamic(getActivity(), SelectPhotoConstants
                    .SelectMode.MODE_SINGLECHOICE, false, photoBundleView,
                    null, slotName, photoSelectListener);
                
                String screenName = AnalyticsManager.getInstance()
                                                    .buildLabel(UpsellSession.getInstance().getTrackingSource(),
                                                        UpsellSession.getInstance().getOrderId(),
                                                        "school_photos",
                                                        currentProduct != null ? currentProduct.getProductId() : null);
                AnalyticsManager.getInstance()
                                .trackEvent("add_photo",
                                    "school_photos_designer", screenName,
                                    null);
  
                ActivityTracker.getInstance()
                               .trackPhotoSelectOpen();
                
              }
              
              // Stores the new edit on the edited slot's photo, then pushes it to every other
              // slot. A slot takes the main edit only if it has none yet. Each follower is
              // reloaded hidden with the main edit, and once loaded it records the edit its own
              // view computed for its dimensions.
              @Override
              public void onPhotoEdited(PCUView view, String slotName, MDPhotoEditHelper editHelper) {
                
                PhotoBundlePhoto photo = item.getPhoto(slotName);
                if (photo == null) {
                  return;
                }
                photo.setEditInfo(editHelper.getEditInfo());
                
                ArrayList<PhotoBundleTemplateSlot> slots = template.getSlots(getOrientation());
                if (slots == null) {
                  return;
                }
                
                MDCart.MDCartItem cartItem = UpsellSession.getInstance().getCartItem();
                if (cartItem == null) {
                  return;
                }
                
                // the other slots follow the edit of the main photo
                for (int i = 1; i < slots.size(); i++) {
                  PhotoBundleTemplateSlot slot = slots.get(i);
  
                  PhotoBundlePhoto bundlePhoto = item.getPhoto(slot.slotName);
                  if (bundlePhoto != null && bundlePhoto.getEditInfo() == null) {
                    bundlePhoto.setEditInfo(photo.getEditInfo());
                  }
                  
                  PointF dimen = new PointF(slot.width, slot.height);
                  PCUView.SlotData data = new PCUView.SlotData(UpsellSession.getInstance().getCartItem().getPreview(),
                      UpsellSession.getInstance().getCartItem().getItemId(), dimen);
                  data.imageMeta = photo.getEditInfo();
                  Logger.i("PhotoBundleEditInfo", "mainPhoto  EditInfo  " + photo.getEditInfo().toString());
  
                  // With no bundle view the slot keeps the copied edit info, but nothing is
                  // reloaded for it.
                  if(photoBundleView==null){
                    continue;
                  }
                  PCUView.SlotData photoData = photoBundleView.putData(slot.slotName, data);
                  photoData.visible = false;
                  photoData.transparentBackground = true;
                  // Snapshots are taken only when a background is applied.
                  photoData.snapshotEnabled = bundleData.hasBackground;
                
                  photoBundleView.updatePhoto(slot.slotName, photoData, true, new PCUPhotoView.PhotoLoadCallback() {
                    @Override
                    public void onLoadStarted(PCUPhotoView view) {
                    
                    }
  
                    @Override
                    public void onLoadFailed(PCUPhotoView view) {
                    
                    }
  
                    @Override
                    public void onLoadCompleted(PCUPhotoView view) {
                      // The follower's edit info is replaced with the one its view derived from
                      // the main edit for its own size.
                      if(bundlePhoto != null) {
                        bundlePhoto.setEditInfo(view.getImageTouchView().getMaskHelper().getEditInfo());
                        Logger.i("PhotoBundleEditInfo", dimen.toString() + "new EditInfo  " + bundlePhoto.getEditInfo().toString());
                      }
                    }
                  });
                }
                // The big print may now have edit info, which can enable submit.
                refreshEnabledState();
              }
            });
    
    photoContainer.addView(photoBundleView);
    showGuideGif();
    // New slot views start with no background drawable, so the current background is applied again
    // after every build.
    applyBackgroundToSlots();
  }
  
  /**
   * Shown once, gated by PhotoBundleHelper's flag. It plays a single loop and hides when the
   * animation ends or when tapped.
   */
  private void showGuideGif() {
    if (guideGifView == null && !PhotoBundleHelper.hasShowGif()) {
      
      guideGifView = new GifImageView(getActivity());
      
      try {
        GifDrawable gifFromAssets = new GifDrawable(getActivity().getAssets(), "design_photo_bundle.gif");
        gifFromAssets.setLoopCount(1);
        guideGifView.setImageDrawable(gifFromAssets);
        
        gifFromAssets.addAnimationListener(new AnimationListener() {
          @Override
          public void onAnimationCompleted(int loopNumber) {
            guideGifView.setVisibility(View.GONE);
          }
        });
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      guideGifView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          guideGifView.setVisibility(View.GONE);
        }
      });
      guideGifView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // A square as wide as the container, centred over the slots.
      FrameLayout.LayoutParams gifLayoutParams = new FrameLayout.LayoutParams(photoContainer.getWidth(), photoContainer.getWidth());
      gifLayoutParams.gravity = Gravity.CENTER;
      photoContainer.addView(guideGifView, gifLayoutParams);
      
      PhotoBundleHelper.setHasShowGif(true);
    }
  }
  
  @Override
  protected List<MDCart.MDCartItem> getCartItems() {
    // Returns every cart item, not only bundle items, and caches the list in the inherited field.
    cartItems = MDCart.getInstance().getItems();
    return cartItems;
  }
  
  @Override
  public Bitmap captureViewBitmap(View backgroundView, HashMap<View, Integer> warningViews) {
    HashMap<String, PCUPhotoView> pcuPhotoViewHashMap = photoBundleView.getPhotoViewMap();
    HashMap<View, Integer> slotWarningViews = new HashMap<>();
    
    for (PCUPhotoView pcuPhotoView : pcuPhotoViewHashMap.values()) {
      
      slotWarningViews.put(pcuPhotoView.getWarningView(), pcuPhotoView.getWarningView().getVisibility());
    }
    
    return super.captureViewBitmap(photoBundleView, slotWarningViews);
  }
  
  /**
   * Writes the bundle into the cart item. The big print's edit info and the count are set at
   * product level, then each size key in the product's slot map gets the count, that slot's edit
   * info, the finish and the background id. It expects a template, a cart item and a photo for
   * every size.
   */
  @Override
  public boolean addToCart() {
    MDCart.MDCartItem cartItem = currentCartItem;
    MyDealsUpsellManager.UpsellProduct product = currentProduct;
    PhotoBundleItem item = PhotoBundleRepository.getInstance().getItem("default_template_id");
    
    PhotoBundlePhoto firstPhoto = item.getPhoto(template.getSlot("8x10"));
    cartItem.setCountWithMeta(product.getProductId(), count, firstPhoto.getEditInfo());
    
    for (String sizeKey : product.getSlotMap().keySet()) {
      PhotoBundlePhoto photo = item.getPhoto(template.getSlot(sizeKey));
      // count
      cartItem.setCountAndSave(sizeKey, count, true);
      cartItem.setExifMeta(sizeKey, photo.getEditInfo());
      // firstOptionSelected true gives the matte finish; false gives glossy.
      String finish = firstOptionSelected ? MDCart.MATTE_FINISH : MDCart.GLOSSY_FINISH;
      cartItem.setFinish(sizeKey, finish);
      // set background id
      cartItem.setBackgroundId(sizeKey, selectedBackgroundId);
      
      String lastSizeProductKey = cartItem.getSizeCode();
      cartItem.removeSizeData(sizeKey);
      cartItem.removeSizeData(lastSizeProductKey);
    }
    
    // Locks the design and registers for the session's completion callback, which sets
    // pendingSave.
    inCart = true;
    
    refreshCartControls();
    
    if (inCart) {
      updateCartCount();
    }
    UpsellSession.getInstance().setUpsellListener(this);
    return true;
  }
  
  /**
   * Reverses the locking done by addToCart. Product-level data keyed by the product id is removed,
   * the controls unlock and the session listener is cleared.
   */
  public void prepareCartItem() {
    
    if (currentCartItem == null) {
      // Falls back to the session's cart item when none has been set yet.
      currentCartItem = UpsellSession.getInstance().getCartItem();
    }
    
    MDCart.MDCartItem cartItem = currentCartItem;
    
    MyDealsUpsellManager.UpsellProduct product = currentProduct;
    if (product != null) {
      cartItem.removeSizeData(product.getProductId());
    }
    
    inCart = false;
    
    refreshCartControls();
    
    updateCartCount();
    UpsellSession.getInstance().setUpsellListener(null);
  }
  
  /**
   * Sums the selected counts over all products. For example, counts 2 and 0 give 2, so the
   * indicator shows items; a null cart item gives 0.
   */
  public void updateCartCount() {
    int count = 0;
    MDCart.MDCartItem receipt = currentCartItem;
    if (receipt != null) {
      for (MyDealsUpsellManager.UpsellProduct product : productList) {
        count += receipt.getSelectedCount(product.getProductId());
      }
    }
    
    if (count > 0) {
      cartIndicator.setHasItems(true);
    } else {
      cartIndicator.setHasItems(false);
    }
  }
  
  /**
   * The design is editable only while the bundle is not in the cart.
   */
  public void refreshCartControls() {
    if (!inCart) {
      setControlsEnabled(true);
    } else {
      setControlsEnabled(false);
    }
  }
  
  @Override
  public void onUpsellFinished() {
    // The actual reopening waits for onResume, when the views are available again.
    pendingSave = true;
  }
  
  public PhotoBundleSource.PhotoBundleSourceType getOrientation() {
    return orientation;
  }
  
  public void setOrientation(PhotoBundleSource.PhotoBundleSourceType orientation) {
    this.orientation = orientation;
  }
  
  /**
   * Registers the picked photo with the background manager: local photos use their full path,
   * others their low-resolution path. The resulting id becomes selectedBackgroundId, so
   * onBackgroundChanged won't treat it as a new background.
   */
  private void onPhotoPicked(Photo photo) {
    String photoString = photo.from == Source.Local? photo.path:photo.lowResPath;
    BackgroundManager.getInstance().setBackgroundPath(currentProduct, photoString);
    selectedBackgroundId = BackgroundManager.getInstance().getBackgroundInfo().backgroundId;
    
    updateNewBadge();
  }
  
  /**
   * Chooses the orientation from the first slot's photo, then adds a photo entry for each follower
   * slot and loads the preview into every slot, showing only the first. If the orientation
   * changed, or doRefresh is true, the view is rebuilt instead of reapplying the background.
   */
  private void fillSlots(boolean doRefresh) {
    PhotoBundleItem item = PhotoBundleRepository.getInstance().getItem("default_template_id");
    PhotoBundleSource.PhotoBundleSourceType orientation = getOrientation();
    ArrayList<PhotoBundleTemplateSlot> slots = template.getSlots(orientation);
    
    if (slots == null) {
      return;
    }
    
    PhotoBundleTemplateSlot firstSlot = slots.get(0);
    PhotoBundlePhoto currentPhoto = item.getPhoto(firstSlot.slotName);
    // A 3000x2000 photo gives landscape unless it counts as almost square; a 2000x2000 or
    // 2000x3000 photo gives portrait.
    PhotoBundleSource.PhotoBundleSourceType targetOrientation =
        currentPhoto.getWidth() > currentPhoto.getHeight() && !MDPhotoEditHelper.isAlmostSquareBitmap(currentPhoto.getWidth(), currentPhoto.getHeight()) ?
        PhotoBundleSource.PhotoBundleSourceType.Landscape :
        PhotoBundleSource.PhotoBundleSourceType.Portrait;
    
    boolean flipped = orientation != targetOrientation;
    if (flipped) {
      setOrientation(targetOrientation);
      // After a flip, the slots are read for the new orientation, so the follower entries match
      // the layout that the rebuild will create.
      slots = template.getSlots(targetOrientation);
    }
    
    for (int i = 0; i < slots.size(); i++) {
      
      PhotoBundleTemplateSlot slot = slots.get(i);
      // Index 0 is skipped because setupPhotoItem has already added the main photo.
      if (i > 0) {
        PhotoBundlePhoto photo = new PhotoBundlePhoto();
        photo.setCartItemId(UpsellSession.getInstance().getCartItem().getItemId());
        photo.setSlotName(slot.slotName);
        item.addPhoto(photo);
      }
      
      // After a flip, no slot data is pushed, because the old view is about to be replaced.
      if (!flipped) {
        PointF dimen = new PointF((int) slot.width, (int) slot.height);
        PCUView.SlotData data = new PCUView.SlotData(UpsellSession.getInstance().getCartItem().getPreview(),
            UpsellSession.getInstance().getCartItem().getItemId(), dimen);
        
        PCUView.SlotData photoData = photoBundleView.putData(slot.slotName, data);
        photoData.visible = i == 0;
        photoData.transparentBackground = true;
        photoData.snapshotEnabled = bundleData.hasBackground;
        photoBundleView.updatePhoto(slot.slotName, photoData, true, null);
        
      }
    }
    
    // a changed orientation needs the whole view to be built again
    if (flipped || doRefresh) {
      mainHandler.post(() -> refreshPhotoBundle());
    } else {
      applyBackgroundToSlots();
    }
  }
  
  private void refreshPhotoBundle() {
    // Same deferral as the other rebuilds, so the new orientation is laid out with measured sizes.
    photoContainer.post(()->refreshNow());
  }
  
  private void refreshNow() {
    buildPhotoBundleView(photoContainer.getWidth(), photoContainer.getHeight());
  }
  
  /**
   * The OK button only dismisses the dialog. The button's colour is set in the show listener
   * because AlertDialog buttons exist only after show.
   */
  public void showErrorDialog(String failedType) {
    AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.photo_bundle_label)
        .setMessage(R.string.slazzer_process_failed)
        .setPositiveButton(R.string.alert_ok,
            PhotoBundleFragment::dismissDialog)
        .create();
    dialog.setOnShowListener(
        dialogInterface -> colorPositiveButton(dialog, dialogInterface));
    dialog.show();
  }
  
  private static void dismissDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
  }
  
  private void colorPositiveButton(AlertDialog dialog, DialogInterface dialogInterface) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_button_text_color));
  }
  
  /**
   * Runs the cutout workflow on a photo while a loading dialog shows. On success, the cutout
   * becomes bundleData.replacedPhoto and the design is redrawn. On failure, the original photo is
   * put back as the background source and the sheet's colours are repopulated.
   */
  protected void processPhotoForBundle(Photo photo) {
    showLoadingDialog();
    Size maxSize = new Size(2400, 2400);
    SlazzerWorkflow.SlazzerRequest slazzerRequest = new SlazzerWorkflow.SlazzerRequest(photo, maxSize, 80, 0.8f);
    SlazzerWorkflow.startSlazzerWorkFlow(slazzerRequest, new SlazzerWorkflow.SlazzerCallback() {
      @Override
      public void onSlazzerFailed(int errorType) {
        onPhotoPicked(bundleData.photo);
        backgroundSheet.populateColors();
        dismissLoadingDialog();
        // The error dialog and failure tracking appear only for error type 3; other failure types
        // close the dialog silently.
        if (errorType == 3) {
          trackSlazzerFailed("school_photos_designer", slazzerRequest.slazzerKey);
          showErrorDialog(bundleData.selectedSlot);
        }
      }
  
      @Override
      public void onSlazzerProgress(int progress, int total) {
      }
  
      @Override
      public void onSlazzerResult(boolean bSuccess, String imagePath) {
        dismissLoadingDialog();
        if (!bSuccess) {
          trackSlazzerFailed("school_photos_designer", slazzerRequest.slazzerKey);
        }
        // With no output path the design is left as it was, and the loading dialog is already
        // closed.
        if (TextUtils.isEmpty(imagePath)) {
          return;
        }
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, which gives the cutout's size without loading its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        
        Photo cutoutPhoto = Photo.copyPhoto(photo);
  
        // If the file can't be decoded, the copied photo keeps the original's width and height.
        if (options.outWidth > 0 && options.outHeight > 0) {
          cutoutPhoto.width = options.outWidth;
          cutoutPhoto.height = options.outHeight;
        }
        cutoutPhoto.path = ImageScheme.ImageSource.FILE.wrap(imagePath);
        cutoutPhoto.from = Source.Local;
        // The wrapped file path doubles as the id, so each cutout file is its own photo.
        cutoutPhoto.id = cutoutPhoto.path;
        cutoutPhoto.tag_orientation = 1;
        bundleData.replacedPhoto = cutoutPhoto;
        
        // The background id is set at this point, so refreshDesign uses this cutout as the slot
        // photo.
        refreshDesign();
      }
    });
  }
  
  /**
   * Opens the editor for the big print's photo and cart data, hosted on the selected slot's view
   * and sized from that view's parameters. The result comes back to onActivityResult under request
   * code 1001.
   */
  public void openPhotoEditor() {
    // The extra analytics event is sent only for deeplink flows.
    if (McActivityManager.getInstance().isDeeplinkWithFrom(UpsellSession.getInstance().getFlowType())) {
      HashMap<String, Object> eventParamsMap = new HashMap<>();
      eventParamsMap.put("screen_id", "school_photos_designer");
      eventParamsMap.put("activity_name", McActivityManager.getInstance().getActivityName());
      AnalyticsManager.getInstance().trackEvent("click_edit_mcproduct", eventParamsMap, null);
    }
  
    ActivityTracker.getInstance()
                   .trackEditPhoto();
  
    PCUPhotoView selectedView = photoBundleView.getPhotoView(bundleData.selectedSlot);
    PCUView.SlotData viewParams = selectedView.getViewParams();
    
    PhotoBundlePhoto firstPhoto = PhotoBundleRepository.getInstance().getItem("default_template_id").getPhoto(template.getSlot("8x10"));
    
    MDCart.MDCartItem cartItem = UpsellSession.getInstance().getCartItem();
    
    // build WDPhoto from data
    WDPhoto photo = buildWdPhoto(firstPhoto.getSlotName(), cartItem, firstPhoto);
    
    Intent intent = new Intent(getActivity(), PhotoEditActivity.class);
    intent.putExtra("hostview_id", selectedView.getId());
    intent.putExtra("imageview_width", viewParams.width);
    intent.putExtra("imageview_height", viewParams.height);
    intent.putExtra("photo", photo);
    intent.putExtra("slot_name", firstPhoto.getSlotName());
    intent.putExtra("bleeding", new RectF(0, 0, 0, 0));
    intent.putExtra("showDoneMenu", true);
    intent.putExtra("combineType", viewParams.note);
    intent.putExtra("showRotate", false);
    intent.putExtra("notReplacePhotoByEdit", true);
    // The tutorial flag is cleared as soon as it is used, so the tutorial is requested only once.
    if (DataCache.instance().getBoolean("show_photo_edit_tutorial", true)) {
      intent.putExtra("showEditTutorial", true);
      DataCache.instance().putBoolean("show_photo_edit_tutorial", false);
    }
    startActivityForResult(intent, 1001);
  }
  
  /**
   * Fills an editor photo from the cart item's size, preview and face data, adding the bundle
   * photo's edit info when a photo is given.
   */
  private WDPhoto buildWdPhoto(
      String slotName,
      MDCart.MDCartItem cartItem,
      PhotoBundlePhoto photo
  ) {
    WDPhoto photoByBuild = new WDPhoto();
    
    // 1. build WDPhoto from cart item
    photoByBuild.slotName = slotName;
    photoByBuild.itemId = cartItem.getItemId();
    photoByBuild.setSelectSize(cartItem.getLastSelectSize());
    photoByBuild.setPreview(cartItem.getPreview());
    photoByBuild.setFaces(cartItem.getFaces());
    photoByBuild.setFace(cartItem.getFace());
    photoByBuild.setFaceCenter(new PointF(
        (float) cartItem.getFaceX(),
        (float) cartItem.getFaceY()
    ));
    
    // 2. fill edit info from bundle photo
    if (photo != null) {
      photoByBuild.editInfo = MDPhotoEditHelper.convertEditInfo(photo.getEditInfo());
    }
    
    return photoByBuild;
  }

    /**
     * Handles only successful results for request 1001 that carry data. A replace request reopens
     * the picker for the slot; otherwise the returned edit is applied to that slot.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      ActivityTracker.getInstance()
                     .trackEditReturn();
      if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
        Bundle bundle = data.getExtras();
        if (bundle != null) {
          String slotName = bundle.getString("slot_name");
          if (bundle.getBoolean("onReplacePhoto")) {
            
            showPhotoPickerForDynamic(getActivity(), SelectPhotoConstants
                .SelectMode.MODE_SINGLECHOICE, false, photoBundleView,
                null, slotName, photoSelectListener);
          } else {
            PCUView.SlotData viewParams = photoBundleView.getPhotoView(slotName).getViewParams();
            if (viewParams == null) {
              return;
            }
            
            // Hides any visible warning overlays before the edited photo is reloaded.
            for (String id : photoBundleView.getPhotoSlotIds()) {
              ImageTouchView warning = photoBundleView.getPngView(id);
              if (warning != null && warning.getVisibility() == View.VISIBLE) {
                warning.setVisibility(View.INVISIBLE);
              }
            }
            
            PhotoEditHelperBase.ImageMeta meta = bundle.getParcelable("photoeditinfo");
            // The returned edit is stored as the background edit when a background is applied, and
            // as the plain edit otherwise.
            viewParams.slazzerDone = false;
            viewParams.imageMeta = MDPhotoEditHelper.convertEditInfo(meta);
            if (bundleData.hasBackground) {
              bundleData.backgroundEditInfo = viewParams.imageMeta;
            } else {
              bundleData.editInfo = viewParams.imageMeta;
            }
            
            photoBundleView.updatePhoto(slotName, viewParams, true, new PCUPhotoView.PhotoLoadCallback() {
              @Override
              public void onLoadStarted(PCUPhotoView view) {
              
              }
              
              @Override
              public void onLoadFailed(PCUPhotoView view) {
              
              }
              
              @Override
              public void onLoadCompleted(PCUPhotoView view) {
              
              }
            });
          }
        }
      }
    }
  
  /**
   * Shared by the slot picker and the editor's replace path. Selection resets the design state,
   * and the slot's load completion fills the follower slots.
   */
  private final PhotoSelectListener photoSelectListener = new PhotoSelectListener() {
    @Override
    public void onPhotoSelected(Photo photo, Album album, WDFaceResult faceResult, String selectedSlot) {
      // A new photo starts over with no cutout, no saved edits and no background.
      bundleData.album = album;
      bundleData.faceResult = faceResult;
      bundleData.photo = photo;
      bundleData.replacedPhoto = null;
      bundleData.editInfo = null;
      bundleData.backgroundEditInfo = null;
      bundleData.hasBackground = false;
      onPhotoPicked(photo);
      // Clicking the first option resets the finish to it for every new photo.
      firstOptionLayout.performClick();
      // The next background click builds a fresh sheet for the new photo.
      backgroundSheet = null;
      ActivityTracker.getInstance()
                     .trackPhotoSelected();
    }
    
    @Override
    public void onLoadCompleted(PCUPhotoView view) {
      // Passing false rebuilds the view only when the new photo flips the orientation.
      fillSlots(false);
      refreshEnabledState();
    }
    
    @Override
    public void onLoadStarted(PCUPhotoView view) {
    
    }
    
    @Override
    public void onLoadFailed(PCUPhotoView view) {
    
    }
  };
  
  @Override
  protected void trackScreenView() {
    // The screen label combines the tracking source, order id, "school_photos" and the current
    // product id, or null when no product is set.
    String screenName = AnalyticsManager.getInstance()
                                        .buildLabel(UpsellSession.getInstance().getTrackingSource(),
                                            UpsellSession.getInstance().getOrderId(),
                                            "school_photos",
                                            currentProduct != null ? currentProduct.getProductId() : null);
    AnalyticsManager.getInstance()
                    .trackEvent(AnalyticsManager.EventType.EnterScreen.value, "school_photos_designer", screenName,
                        null);
    
  }
  
  @Override
  public void applyUpsellImage(MyDealsUpsellManager.UpsellProduct upsellProduct, Bitmap bitmap, ViewGroup viewGroup, ViewGroup.LayoutParams containerLayoutParams, ImageTouchView imageTouchView, boolean needStatistics) {

  }
  
  /**
   * Left empty: completion reaches this screen through onUpsellFinished instead.
   */
  @Override
  public void onUpsellResult(boolean success) {

  }
  
  @Override
  public void layoutUpsellTemplate(ViewGroup layoutContainer, UpsellTemplate template, int frameMarginDP, int dpScale, int position) {

  }
  
  /**
   * Extends the slot load callback, so a single object receives both the picked photo and the
   * slot's load events.
   */
  public interface PhotoSelectListener extends PCUPhotoView.PhotoLoadCallback {
    void onPhotoSelected(Photo photo, Album album, WDFaceResult faceResult, String selectedSlot);
  }

}
