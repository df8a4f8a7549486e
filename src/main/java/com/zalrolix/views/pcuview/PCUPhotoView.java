/*
 * Draws one photo slot of a page as a FrameLayout that stacks, from bottom to top, a
 * touch-editable photo, an optional hidden overlay, an "add image" prompt, a low-resolution
 * warning and a loading layer created on first use. setup must run first: it stores the slot and
 * page data, clips the slot rectangle to the page into visibleRect, which sizes every prompt and
 * warning child, and then binds through applyViewParams. bindViewParams either shows the prompt
 * for an empty imagePath or loads the image, optionally with a mask taken from label. On load,
 * onPhotoLoaded applies the bitmap with a fresh MDPhotoEditHelper built from the cart item and
 * stored meta, notifies both callbacks and runs isImageTooSmall to toggle the warning. Later touch
 * edits reach refreshEditHelper, which repeats the resolution check.
 */
package com.zalrolix.views.pcuview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.imageloader.DisplayOptions;
import com.zalrolix.imageloader.FailReason;
import com.zalrolix.imageloader.ImageDisplayer;
import com.zalrolix.imageloader.ImageLoadListener;
import com.zalrolix.imageloader.ImageLoadRequest;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.core.ViewScaleType;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.DefaultPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.slazzer.SlazzerHelper;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.WDImageTouchView;

import java.util.Locale;

public class PCUPhotoView extends FrameLayout {

	private static final String TAG = "PCUPhotoView";
	protected Context context;
	protected ImageTouchView photoView, overlayView;
	protected LinearLayout addImageLayout, warningLayout;
	/**
	 * Replaced on every bindViewParams call, so all later reads see the slot data bound last.
	 */
	protected PCUView.SlotData viewParams;
	protected PCUView.SlotData pageParams;
	protected PCUView.ViewFlags viewOptions;

	protected PhotoLoadCallback loadCallback;
	protected FrameLayout loadingLayout;
	protected final DisplayOptions displayOptions = new DisplayOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
			.resetViewBeforeLoading(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new ImageDisplayer()).build();
	/**
	 * Passed to loadImage for the slot photo; EXIF orientation is honoured and the image is
	 * decoded at exactly the requested size.
	 */
	protected final DisplayOptions loadOptions = new DisplayOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
			.resetViewBeforeLoading(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new ImageDisplayer()).build();
	protected final DisplayOptions maskOptions = new DisplayOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(false)
			.resetViewBeforeLoading(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new ImageDisplayer()).build();
	/**
	 * When false, dispatchTouchEvent drops every touch before any child sees it.
	 */
	protected boolean clickable = true;
	protected boolean editable = true;
	/**
	 * Slot size clipped to canvasRect; setup computes it and updateLayoutParams recomputes it, and
	 * it drives the size of the prompt, its icon and the warning.
	 */
	private Rect visibleRect;
	/**
	 * Page bounds set once in setup; visibleRect is always clipped against it.
	 */
	private Rect canvasRect;
	private ImageView addImageView;
	private TextView addImageText;
	private ImageView warningImageView;

	/**
	 * onLoadStarted and onLoadFailed mirror the image loader; onLoadCompleted fires after the
	 * photo is applied, or at once when the slot has no imagePath.
	 */
	public interface PhotoLoadCallback {

		void onLoadStarted(PCUPhotoView pcuPhotoView);

		void onLoadFailed(PCUPhotoView pcuPhotoView);

		void onLoadCompleted(PCUPhotoView pcuPhotoView);
	}

	protected PhotoChangedListener photoChangedListener;
	// Size of the photo bitmap last applied to the slot.
	protected ImageSize imageSize;

	/**
	 * Receives the photo's edit helper after each completed load, and after a touch edit when the
	 * slot's cart item exists.
	 */
	public interface PhotoChangedListener {

		void imageChanged(PCUPhotoView pcuPhotoView, MDPhotoEditHelper photoEditHelper);
	}

	/**
	 * None of the constructors build children; setup must be called before any other method, since
	 * they read photoView, viewParams and viewOptions.
	 */
	public PCUPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PCUPhotoView(Context context) {
		super(context);
	}

	public PCUPhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinearLayout getWarningView() {
		return warningLayout;
	}

	public void setPhotoChangedListener(PhotoChangedListener listener) {
		photoChangedListener = listener;
	}

	public void setup(final Context context,
			final PCUView.SlotData params,
			final PCUView.SlotData pageParams,
			final PCUView.ViewFlags flags,
			final PhotoLoadCallback loadCallback) {
		this.context = context;
		this.viewParams = params;
		this.pageParams = pageParams;
		this.viewOptions = flags;
		this.loadCallback = loadCallback;
		this.canvasRect = new Rect(0, 0, pageParams.width, pageParams.height);
		this.visibleRect = new Rect(0, 0, viewParams.width, viewParams.height);
		// Both rectangles start at the origin, so the result is the smaller extent on each axis; a
		// 1200x600 slot on a 1000x800 page gives 1000x600.
		this.visibleRect.intersect(this.canvasRect);
		this.setLayoutParams(new FrameLayout.LayoutParams(viewParams.width, viewParams.height));

		photoView = new WDImageTouchView(this.context);
		FrameLayout.LayoutParams photoLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		photoView.setTouchEnabled(true);
		// With no explicit bounds the source rectangle covers the whole page.
		if (!params.bounds.isEmpty()) {
			photoView.setSrcRect(params.bounds);
		} else {
			photoView.setSrcRect(new RectF(0, 0, pageParams.width, pageParams.height));
		}

		photoView.setDstMargins(viewParams.cornerPoints);
		// Must follow photoView's creation, since the listener is set on it.
		bindImageChangeListener();

		// Inflated with no parent, so sizes come from the getLP helpers, which are applied again
		// by updateLayoutParams.
		addImageLayout = (LinearLayout) LayoutInflater.from(this.context).inflate(
				MyDealsResources.LayoutRes.pcu_add_image, null);
		FrameLayout.LayoutParams addImageLayoutParams = getLPForAddImageLayout();
		addImageView = (ImageView) addImageLayout.findViewById(MyDealsResources.IdRes.add_image_icon);
		addImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams addImageViewParams = getLPForAddImageView();
		addImageView.setLayoutParams(addImageViewParams);
		addImageText = (TextView) addImageLayout.findViewById(MyDealsResources.IdRes.add_image_text);
		// Integer.MIN_VALUE marks an unset value. addImageIconRes is applied as the icon resource and
		// addImageTextColor as the text color only when set.
		if (viewParams.addImageIconRes != Integer.MIN_VALUE) {
			addImageView.setImageResource(viewParams.addImageIconRes);
		}
		if (!TextUtils.isEmpty(viewParams.textValue)) {
			addImageText.setText(viewParams.textValue);
		}
		if (viewParams.addImageTextColor != Integer.MIN_VALUE) {
			addImageText.setTextColor(viewParams.addImageTextColor);
		}
		addImageText.setLayoutParams(getLPForAddImageText());

		warningLayout = (LinearLayout) LayoutInflater.from(this.context).inflate(
				MyDealsResources.LayoutRes.pcu_warning, null);
		warningLayout.setVisibility(View.GONE);
		FrameLayout.LayoutParams warningLayoutParams = getLpForWarningLayout();
		warningLayout.findViewById(MyDealsResources.IdRes.warning_icon)
				.setOnClickListener(this::onWarningClicked);
		warningImageView = (ImageView) warningLayout.findViewById(MyDealsResources.IdRes.warning_icon);
		warningImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams imageViewParams = getLPForWarningImageView();
		warningImageView.setLayoutParams(imageViewParams);

		// Children added later draw above earlier ones, so the warning ends on top of the photo
		// and the prompt.
		addView(photoView, photoLayoutParams);

		if (viewParams.snapshotEnabled) {
			showOverlay(photoLayoutParams);
		}

		addView(addImageLayout, addImageLayoutParams);
		addView(warningLayout, warningLayoutParams);

		warningLayout.setGravity(viewParams.gravity);

		// Binds with bindPhotoToo true, so a slot with an imagePath starts loading here.
		applyViewParams();
	}

	/**
	 * "Change photo" runs the photo view's own image click listener, the same action as tapping
	 * the photo; "keep photo" only closes the dialog.
	 */
	private void onWarningClicked(final View v) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(MyDealsResources.MyDealsStringIds.warning_dialog_title);
		builder.setMessage(MyDealsResources.MyDealsStringIds.low_resolution_warning)
				.setNegativeButton(MyDealsResources.MyDealsStringIds.change_photo, (dialog, which) -> {
					onNegativeClick(dialog, which);

				})
				.setPositiveButton(MyDealsResources.MyDealsStringIds.keep_photo,
						(dialog, which) -> onPositiveClick(dialog, which));

		final AlertDialog dialog = builder.create();
		dialog.show();
        // AlertDialog buttons exist only after show, so their colours are set afterwards.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(MyDealsResources.ColorRes.dialog_button_text));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(MyDealsResources.ColorRes.dialog_button_text));
	}

	private void onNegativeClick(DialogInterface dialog, int which) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (photoView != null && photoView.getImageOnClickListener() != null) {
			photoView.getImageOnClickListener().onClick(photoView);
		}
	}

	private static void onPositiveClick(DialogInterface dialog, int which) {
		try {
			dialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the overlay once and reuses it on later calls, so a second call never adds a second
	 * overlay.
	 */
	void showOverlay(ViewGroup.LayoutParams layoutParams) {
		if (overlayView == null) {
			overlayView = new ImageTouchView(context);
		}

		// A slot dragged on the page resizes the overlay already added.
		if (overlayView.getParent() == this) {
			overlayView.setLayoutParams(layoutParams);
		} else {
			addView(overlayView, layoutParams);
		}

		// The overlay stays hidden here whether it was just added or resized.
		overlayView.setVisibility(View.INVISIBLE);
	}

	protected LinearLayout.LayoutParams getLPForWarningImageView() {
		LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// A positive warningIconSize wins; otherwise the icon is a square of the short side over
		// 3.5, so a 700x350 visible area gives 100 px.
		if (viewParams.warningIconSize > 0) {
			imageViewLayoutParams.width = viewParams.warningIconSize;
			imageViewLayoutParams.height = viewParams.warningIconSize;
		} else {
			int shortSide = Math.min(visibleRect.width(), visibleRect.height());
			imageViewLayoutParams.width = imageViewLayoutParams.height = (int) (shortSide / 3.5);
		}
		return imageViewLayoutParams;
	}

	protected FrameLayout.LayoutParams getLpForWarningLayout() {
		FrameLayout.LayoutParams warningLayoutParams = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The layout fills the visible area, shifted by offsetX from the left and offsetY from the
		// bottom; an empty visible area leaves it wrapping its content.
		if (!visibleRect.isEmpty()) {
			warningLayoutParams.width = visibleRect.width();
			warningLayoutParams.height = visibleRect.height();
			warningLayoutParams.bottomMargin = viewParams.offsetY;
			warningLayoutParams.leftMargin = viewParams.offsetX;
		}
		warningLayoutParams.gravity = viewParams.gravity;
		return warningLayoutParams;
	}

	protected LinearLayout.LayoutParams getLPForAddImageView() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// For a 700x350 area the limit is 100, so a size of 80 applies and 120 falls back to 100.
		int shortSide = Math.min(visibleRect.width(), visibleRect.height());
		// addImageIconSize sets the icon size only when it is positive and below the 3.5 default.
		// Otherwise the default applies.
		if (viewParams.addImageIconSize > 0 && viewParams.addImageIconSize < shortSide / 3.5) {
			layoutParams.width = viewParams.addImageIconSize;
			layoutParams.height = viewParams.addImageIconSize;
		} else {
			layoutParams.width = layoutParams.height = (int) (shortSide / 3.5);
		}

		return layoutParams;
	}

	protected LinearLayout.LayoutParams getLPForAddImageText() {
		// The prompt wraps within the slot under the icon (sized as the icon, it was cut to "Tap t").
		return new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	}

	protected FrameLayout.LayoutParams getLPForAddImageLayout() {
		FrameLayout.LayoutParams addImageLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// An empty visible area leaves the prompt matching the parent instead.
		if (!visibleRect.isEmpty()) {
			addImageLayoutParams.width = visibleRect.width();
			addImageLayoutParams.height = visibleRect.height();
		}
		return addImageLayoutParams;
	}

	public ImageTouchView getImageTouchView() {
		return photoView;
	}

	private void applyViewParams() {
		// The default background is set first so the custom colour can override it; onPhotoLoaded
		// later replaces both through setPCUPhotoViewBg.
		setBackgroundResource(MyDealsResources.ColorRes.photo_view_background);

		// Apply custom background color
		if (viewParams.customBackgroundColor != Integer.MIN_VALUE) {
			this.setBackgroundColor(viewParams.customBackgroundColor);
		}

		this.bindViewParams(viewParams, true, loadCallback);
	}

	protected void updateOrAddView(final View v,
			final ViewGroup.LayoutParams params) {
		try {
			// ViewGroup.updateViewLayout throws when the view is not a child of this layout; the
			// fallback detaches it from any other parent and adds it here.
			updateViewLayout(v, params);
		} catch (Exception ex) {
			try {
				ViewParent parent = v.getParent();
				if (parent != null) {
					((ViewGroup) parent).removeView(v);
				}
				addView(v, params);
			} catch (Exception e) {
			}
		}
	}

	protected FrameLayout.LayoutParams getPhotoLayoutParams() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				viewParams.width, viewParams.height);
		params.leftMargin = viewParams.left;
		params.topMargin = viewParams.top;
		return params;
	}

	protected void applyBitmap(Bitmap bitmap) {
		// Only snapshot-enabled slots marked slazzerDone use the cutout; a null result or an
		// exception keeps the original bitmap.
		if (viewParams != null && viewParams.snapshotEnabled) {
			try {
				if (viewParams.slazzerDone) {
					Bitmap cutout = SlazzerHelper.getSlazzerBitmap(bitmap);
					if (cutout != null) {
						bitmap = cutout;
					}
				}
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}

		applyPhoto(photoView, bitmap, viewParams);
	}

	/**
	 * The helper gets the full slot size as both view and visible size, empty view bounds and a
	 * layout string such as "500x400" for a 500x400 slot. Stored meta is reused only when the cart
	 * item and imageMeta both exist; otherwise the helper starts from the default transform.
	 * finishSetup runs before the helper is handed to the view.
	 */
	public void applyPhoto(final ImageTouchView view, final Bitmap bitmap, final PCUView.SlotData viewData) {
		// Set the image
		view.setImageBitmap(bitmap);

		// Set the frame size
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewData.width, viewData.height);

		// Records the dimensions of the bitmap actually applied, which may be the cutout rather
		// than the loaded image.
		imageSize = new ImageSize(bitmap.getWidth(), bitmap.getHeight());
		// Create photo edit helper
		MDPhotoEditHelper editHelper = createPhotoEditHelper(viewData);

		// View size for the photo, full size
		editHelper.setViewSize(new SizeF(params.width, params.height));

		// Current View bounds
		editHelper.setViewBounds(new RectF(0, 0, 0, 0));

		// Visible bounds
		editHelper.setVisibleSize(new SizeF(params.width, params.height));

		// Layout size
		editHelper.setLayoutSize(String.format(Locale.getDefault(), "%dx%d", params.width, params.height));

		// Set source image width and height
		editHelper.setImageDimensions(new MDPhotoEditHelper.ImageDimensions(bitmap.getWidth(), bitmap.getHeight()));

		// Get MDCartItem
		final MDCart.MDCartItem item = MDCart.getInstance().findItemById(viewData.imageKey);
		editHelper.setCartItem(item);

		// If the item exists and previous values are stored, use them
		if (null != item && null != viewData.imageMeta) {
			editHelper.setImageMeta(viewData.imageMeta);
		} else {
			editHelper.resetImageMeta();
			editHelper.applyDefaultTransform();
		}

        // Finish setting up after initialising
		editHelper.finishSetup();

		view.setInitialMaskHelper_AlwaysApplyFilter(editHelper);
	}

	/**
	 * Slots whose note is "fit" scale to fit and centre vertically; all others keep
	 * DefaultPhotoEditHelper's modes.
	 */
	protected MDPhotoEditHelper createPhotoEditHelper(PCUView.SlotData viewData) {
		return new DefaultPhotoEditHelper() {
			@Override
			protected MDPhotoEditHelper.AlignMode getAlignMode() {
				if ("fit".equals(viewData.note)) {
					return MDPhotoEditHelper.AlignMode.VCenter;
				} else {
					return super.getAlignMode();
				}
			}

			@Override
			protected MDPhotoEditHelper.ScaleMode getScaleMode() {
				if ("fit".equals(viewData.note)) {
					return MDPhotoEditHelper.ScaleMode.Fit;
				} else {
					return super.getScaleMode();
				}
			}
		};
	}

	/**
	 * Used when rebinding without a reload: it reuses the helper already on the photo and
	 * refreshes its cart item and, when both exist, its stored meta. Unlike applyPhoto, missing
	 * meta leaves the current transform in place. It does nothing until a photo has been applied
	 * once.
	 */
	protected void resetEditHelper() {
		MDPhotoEditHelper editHelper = photoView.getMaskHelper();
		if (editHelper == null) {
			Logger.e(TAG, "resetImageTouchViewEditHelper--->photoEditHelper==null!");
			return;
		}
		MDCart.MDCartItem item = MDCart.getInstance().findItemById(viewParams.imageKey);
		editHelper.setCartItem(item);
		if (null != item && null != viewParams.imageMeta) {
			editHelper.setImageMeta(viewParams.imageMeta);
		}

		photoView.setInitialMaskHelper_AlwaysApplyFilter(editHelper);

		try {
			// The blank size is built as "xXy" from size, so a size of 4 by 6 gives "4x6".
			boolean isSmall = isImageTooSmall(viewParams.size.x + "x" + viewParams.size.y, item, editHelper.getImageMeta());
			setWarningVisible(isSmall);
		} catch (NumberFormatException nfe) {
			// on error, silently fail to do nothing (do not show the warning)
			setWarningVisible(false);
			nfe.printStackTrace();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		//Enable/Disable clicks at parent level, overwriting children's clickable property
		if (!clickable) {
			// Returning before super means no child, not even the photo, receives the touch.
			return false;
		}

		return super.dispatchTouchEvent(ev);
	}

	public void setWarningVisible(final boolean visible) {
		if (warningLayout == null) {
			return;
		}

		// The warning can appear only in masked mode and only for a visible slot; in every other
		// case it is hidden.
		if (viewOptions.isMasked) {
			warningLayout.setVisibility((visible && viewParams.visible) ? View.VISIBLE : View.GONE);
		} else {
			warningLayout.setVisibility(View.GONE);
		}
	}

	public void setEditable(final boolean editable) {
		this.editable = editable;
	}

	public void reapplyViewParams() {
		applyViewParams();
	}

	/**
	 * A null argument keeps the current layout params but still re-sizes the children. For
	 * example, a 400x300 slot on a 1000x800 page gives a visible area of 400x300 and an add-image
	 * icon of 85 px, since 300 / 3.5 is 85.7.
	 */
	public void updateLayoutParams(FrameLayout.LayoutParams layoutParams) {
		if (layoutParams != null) {
			this.setLayoutParams(layoutParams);
		}
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.getLayoutParams();
		if (params == null) {
			return;
		}
		visibleRect = new Rect(0, 0, params.width, params.height);
		visibleRect.intersect(canvasRect);

		if (addImageLayout != null) {
			addImageLayout.setLayoutParams(getLPForAddImageLayout());
		}
		if (addImageView != null) {
			addImageView.setLayoutParams(getLPForAddImageView());
		}
		if (addImageText != null) {
			addImageText.setLayoutParams(getLPForAddImageText());
		}
		if (warningLayout != null) {
			warningLayout.setLayoutParams(getLpForWarningLayout());
		}
		if (warningImageView != null) {
			warningImageView.setLayoutParams(getLPForWarningImageView());
		}
	}

	private void setViewParams(PCUView.SlotData viewParams) {
		this.viewParams = viewParams;
	}

	/**
	 * For an empty imagePath no load starts: the prompt shows only for a blank-mode, visible slot
	 * that is not a non-master group member, and onLoadCompleted is reported at once.
	 */
	public void bindViewParams(PCUView.SlotData viewParams,
			boolean bindPhotoToo,
			final PhotoLoadCallback loadCallback) {
		setViewParams(viewParams);
		photoView.setScaleType(ImageView.ScaleType.MATRIX);
		// If the group id is not empty and our group master flag is false
		// then hide this group slot
		if (TextUtils.isEmpty(this.viewParams.imagePath)) {
			if (!TextUtils.isEmpty(this.viewParams.groupId) && !this.viewParams.groupMaster) {
				this.addImageLayout.setVisibility(View.GONE);
			} else {
				this.addImageLayout.setVisibility(
						this.viewOptions.isBlank && this.viewParams.visible
								? View.VISIBLE : View.GONE);
			}
			// Clears any image left from a previous binding of this view.
			photoView.setImageDrawable(null);
			if (loadCallback != null) {
				loadCallback.onLoadCompleted(this);
			}
		} else {
			addImageLayout.setVisibility(View.GONE);
			photoView.setVisibility(View.VISIBLE);
			// The decode size in the call below follows the rule stated above it.
			if (bindPhotoToo) {
				// The decode size prefers decodeWidth and decodeHeight when positive and falls back to the
				// slot size. For example, decodeWidth 0 with width 500 requests 500 wide.
				loadImage(this.viewParams.imagePath,
						new ImageSize(this.viewParams.decodeWidth > 0 ? this.viewParams.decodeWidth
								: this.viewParams.width,
								this.viewParams.decodeHeight > 0 ? this.viewParams.decodeHeight
										: this.viewParams.height),
						loadOptions, new ImageLoadListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view, loadedImage);
								// A non-empty label is treated as a mask image: it is loaded at
								// the slot size and set on the photo before onPhotoLoaded, so the
								// applied photo uses it, and postInvalidate then forces a redraw.
								if (TextUtils.isEmpty(PCUPhotoView.this.viewParams.label)) {
									onPhotoLoaded(imageUri, loadedImage, loadCallback);
								} else {
									com.zalrolix.common.ImageLoader.getInstance()
											.loadImage(PCUPhotoView.this.viewParams.label, new ImageSize(PCUPhotoView.this.viewParams.width, PCUPhotoView.this.viewParams.height), (maskUri, maskView, loadedMask) -> onMaskLoaded(imageUri, loadedImage, loadCallback, maskUri, maskView, loadedMask));
								}
							}

							private void onMaskLoaded(String imageUri, Bitmap loadedImage, PhotoLoadCallback loadCallback, String maskUri, View maskView, Bitmap loadedMask) {
								photoView.setMaskBitmap(loadedMask);
								onPhotoLoaded(imageUri, loadedImage, loadCallback);
								photoView.postInvalidate();
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								super.onLoadingFailed(imageUri, view, failReason);
								// Hides the loading layer that onLoadingStarted showed.
								setLoading(false);
								if (null != loadCallback) {
									loadCallback.onLoadFailed(PCUPhotoView.this);
								}
							}

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								super.onLoadingStarted(imageUri, view);
								setLoading(true);
								if (null != loadCallback) {
									loadCallback.onLoadStarted(PCUPhotoView.this);
								}
							}
						});
			} else {
				resetEditHelper();
			}
		}
	}

	/**
	 * Order matters: the background and mode are set first, then applyBitmap installs a new
	 * helper, which the listener receives. The resolution check passes viewParams.imageMeta, and
	 * when that is null isImageTooSmall falls back to the cart item's meta. Any exception hides
	 * the warning.
	 */
	private void onPhotoLoaded(String imageUri, Bitmap loadedImage, PhotoLoadCallback loadCallback) {
		setPCUPhotoViewBg(imageUri);
		applyBitmap(loadedImage);
		setLoading(false);
		if (null != loadCallback) {
			loadCallback.onLoadCompleted(PCUPhotoView.this);
		}
		if (photoChangedListener != null) {
			photoChangedListener.imageChanged(this, photoView.getMaskHelper());
		}
		//checking resolution
		try {
			MDPhotoEditHelper.MDImageMeta meta = viewParams.imageMeta;
			boolean isSmall = isImageTooSmall(viewParams.size.x + "x" + viewParams.size.y, MDCart.getInstance().findItemById(viewParams.imageKey), meta);
			setWarningVisible(isSmall);
		} catch (Exception ex) {
			// on error, silently fail to do nothing (do not show the warning)
			setWarningVisible(false);
			ex.printStackTrace();
		}
	}

	protected void setPCUPhotoViewBg(String url) {
		// Without a mask, transparentBackground gives a transparent background, otherwise white. PNG files show
		// in normal mode and other files in frame mode. With a mask the background is transparent.
		if (TextUtils.isEmpty(viewParams.label)) {
			setBackgroundResource(viewParams.transparentBackground ? android.R.color.transparent
					: android.R.color.white);
			// Only PNG sources use NORMAL_MODE; every other URL uses FRAME_MODE.
			photoView.setCustomPhotoViewMode(DeviceUtils.isPNG(url) ? CustomPhotoView.PhotoViewMode.NORMAL_MODE : CustomPhotoView.PhotoViewMode.FRAME_MODE);
		} else {
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public boolean hasImage() {
		return !TextUtils.isEmpty(this.viewParams.imagePath);
	}

	protected void loadImage(String url, ImageSize size, DisplayOptions options,
			ImageLoadingListener listener) {
		// An empty URL fires no listener callback at all, so the loading layer is not shown.
		if (TextUtils.isEmpty(url)) {
			Logger.e(TAG, "doLoadImage--->uri==null!");
			return;
		}

		// The request asks the loader to crop to the given size.
		ImageLoadRequest request = new ImageLoadRequest(size, ViewScaleType.CROP);
		com.zalrolix.imageloader.ImageLoader.getInstance()
				.displayImage(url, request, options, listener);
	}

	/**
	 * The loading layer matches the slot size and is centred. It is inflated once; later calls
	 * resize it through updateOrAddView, and bringToFront keeps it above the photo and the warning
	 * while shown.
	 */
	public void setLoading(boolean loading) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				viewParams.width, viewParams.height);
		layoutParams.gravity = Gravity.CENTER;
		if (loadingLayout == null) {
			loadingLayout = (FrameLayout) LayoutInflater.from(context).inflate(
					MyDealsResources.LayoutRes.pcu_loading, null);
			addView(loadingLayout, layoutParams);
		} else {
			updateOrAddView(loadingLayout, layoutParams);
		}
		if (loadingLayout != null) {
			loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
			if (loading) {
				loadingLayout.bringToFront();
			}
		}
	}

	public boolean isImageTooSmall(String blankSize, MDCart.MDCartItem item,
            MDPhotoEditHelper.MDImageMeta editSettings) {
        try {

            // Dropbox sources are never flagged.
            if (item.getUploadInfo().source == Source.Dropbox || item.getUploadInfo().source == Source.DropboxListAll) {
                return false;
            }

            // Local HEIC and HEIF files, matched by the lowercased URI suffix, are never flagged.
            if (item.getUploadInfo().source == Source.Local && !TextUtils.isEmpty(item.getUri())) {
                final String path = item.getUri().toLowerCase();
                if (path.endsWith("heic") || path.endsWith("heif")) {
                    return false;

                }
            }

            boolean rotated;
            int angle;
            float scale;

            if (blankSize.isEmpty()) {
                return false;
            }

            // With no meta passed in, the cart item's stored meta for this blank size is used.
            if (editSettings == null) {
                editSettings = item.getImageMeta(blankSize);
            }
            if (editSettings != null) {
                // Rotation is in radians, and anything 0.01 or more from zero counts as rotated;
                // the angle is then taken in whole degrees modulo 360.
                rotated = !(Math.abs(editSettings.rotation - 0.0f) < 0.01f);
                angle = (int) Math.toDegrees(editSettings.rotation) % 360;
                scale = editSettings.scale;
            } else {
                rotated = false;
                angle = 0;
                scale = 1;
            }

            int width;
            int height;
            // At 90 or 270 degrees the image's width and height swap before being compared with
            // the blank.
            if (rotated && (angle == 90 || angle == 270)) {
                width = item.getImageHeight();
                height = item.getImageWidth();
            } else {
                width = item.getImageWidth();
                height = item.getImageHeight();
            }

            // Unknown or non-positive dimensions are never flagged.
            if ((width == 0) || (height == 0)) {
                return false;
            }

            if (width < 1 || height < 1) {
                return false;
            }

            // A name prefix such as "A_4x6" is dropped, leaving "4x6".
            if (blankSize.contains("_")) {
                blankSize = blankSize.substring(blankSize.indexOf("_") + 1);
            }
            double viewWidth = Double.parseDouble(blankSize.substring(0, blankSize.indexOf("x")));
            double viewHeight = Double
                    .parseDouble(blankSize.substring(blankSize.indexOf("x") + 1));

            // The minimum pixel count is blank size times dpi times scale. With "4x6", dpi 150 and
            // scale 1 the minimum is 600x900, so an 800x600 image is flagged because 600 is less
            // than 900.
            int minWidth = (int) (viewWidth * viewParams.dpi * scale);
            int minHeight = (int) (viewHeight * viewParams.dpi * scale);

            boolean columnCheck = width < minWidth;
            boolean rowCheck = height < minHeight;

            return columnCheck || rowCheck;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

	public void bindImageChangeListener() {
		// Each image change on the photo view runs refreshEditHelper.
		photoView.setImageChangeListener(this::refreshEditHelper);
	}

	/**
	 * Does nothing until a helper exists. The listener is notified only when the cart item is
	 * found, but the resolution check always runs.
	 */
	private void refreshEditHelper(View imageView) {
		MDPhotoEditHelper editHelper = photoView.getMaskHelper();
		if (null != editHelper) {
			final MDCart.MDCartItem item = MDCart.getInstance().findItemById(viewParams.imageKey);

			editHelper.setCartItem(item);

			if (item != null && photoChangedListener != null) {
				photoChangedListener.imageChanged(this, editHelper);
			}
			//checking resolution
			try {
				boolean isSmall = isImageTooSmall(viewParams.size.x + "x" + viewParams.size.y, item, editHelper.getImageMeta());
				setWarningVisible(isSmall);
			} catch (NumberFormatException nfe) {
				// on error, silently fail to do nothing (do not show the warning)
				setWarningVisible(false);
				nfe.printStackTrace();
			}
		}
	}

	public PCUView.SlotData getViewParams() {
		return viewParams;
	}

	public String getSlotName() {
		return viewParams.tagSuffix;
	}
}
