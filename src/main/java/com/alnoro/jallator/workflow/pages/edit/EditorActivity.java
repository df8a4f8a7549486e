/*
 * Lets the user crop, flip, rotate and gray-filter one cart photo for a chosen print size, then
 * stores the edit metadata back on the cart item under that size. onCreate reads the item id,
 * index and size from the intent extras and wires the views. It defers the first refreshImage to
 * the first global layout. refreshImage reuses the held bitmap or loads one, with a cached or
 * downloaded full-size file for Google Drive items, and applyBitmap builds a PhotoEditHelper that
 * places the frame, grid overlay and warning frame. Edits set the unsaved flag through
 * setSaveEnabled, and leaving or switching size passes through confirmUnsavedChanges, while
 * saveEdits writes the helper's meta into the cart; the static listeners receive size and finish
 * changes until onPause clears them.
 */
package com.alnoro.jallator.workflow.pages.edit;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.Cart.CartItem;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.NavigationUtils;
import com.alnoro.jallator.ProductController;
import com.alnoro.jallator.ProductController.SizeController;
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tracking.AnalyticsEventBuilder;
import com.alnoro.jallator.tracking.NetworkRequests;
import com.alnoro.jallator.tracking.TrackerHelper;
import com.alnoro.jallator.tracking.UserAttributes;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper.ImageMeta;
import com.alnoro.jallator.workflow.pages.selectsize.QuantitySelectListener;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartQuantityListener;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.accessibility.AccessibilityKt;
import com.zalrolix.fpfr.R;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.imageloader.core.CacheStorage;
import com.zalrolix.imageloader.DisplayOptions;
import com.zalrolix.imageloader.FailReason;
import com.zalrolix.imageloader.ImageDisplayer;
import com.zalrolix.imageloader.ImageLoadListener;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageSize;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

public class EditorActivity extends FBYActivity implements ImageTouchView.ImageChangeListener {

	/**
	 * Fetches the full source into the cache's gdrive folder off the main thread, then loads it
	 * into the editor. The running instance is held in downloadTask so a newer load or onPause can
	 * cancel it, and a cancelled AsyncTask skips onPostExecute.
	 */
	private class GoogleDriveDownloadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return downloadToCache(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onDownloaded(result);
		}

		/**
		 * Returns a file path or null, reading only params[0]. A file already at the hashed cache
		 * path is returned with no network use. Otherwise each attempt pulls into a fresh temp
		 * file and renames it to the hashed name so later loads find it. If the rename fails, the
		 * temp path is still returned so the image can show.
		 */
		protected String downloadToCache(String... params) {
			final String source = params[0];
			if (source != null) {
				String dir = String.format("%s/%s", CacheStorage.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive");
				String name = getGdriveCachePath(source);
				File cache = new File(name);
				if (cache.exists()) {
					return name;
				}
				new File(dir).mkdirs();
				// Two attempts; a failed pull or an IOException moves on to the next, and after
				// both the method falls through to null.
				for (int retries = 0; retries < 2; retries++) {
					try {
						File file = File.createTempFile("source", ".jpg", new File(dir));
						if (NetworkRequests.pull(source, file.getAbsolutePath())) {
							if (file.renameTo(new File(name))) {
								return name;
							}
							else {
								return file.getAbsolutePath();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		/**
		 * Runs on the main thread; a null result leaves the preview already on screen. The path is
		 * wrapped as a file-scheme uri, so loadImage skips the disk cache for it and reapplies the
		 * live crop meta.
		 */
		protected void onDownloaded(String result) {
			if (result != null) {
				loadImage(ImageScheme.ImageSource.FILE.wrap(result), ImageLoader.getInstance());
			}
			super.onPostExecute(result);
		}
	}

	public class ChangeFinishDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.strChangeFinish)
					.setPositiveButton(R.string.strSet, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					})
					.setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Static, so it is shared by every instance; the caller must set it before each launch because
	 * onPause resets it to null.
	 */
	public static void setQuantityListener(QuantitySelectListener listener) {
		quantityListener = listener;
	}

	public static void setItemNewSizeListener(CartQuantityListener listener) {
		itemSizeListener = listener;
	}

	/**
	 * Built on first use and reused, so the radio choice persists while the activity lives.
	 * Position 0 maps to glossy and any other position to matte. Set reports size, that size's
	 * count, finish, customIndex and the use-quantity flag to the quantity listener, stores the
	 * finish on the item, then leaves through onBackPressed.
	 */
	public void showChangeFinishMenu(View v) {
		if (changeFinishDialog == null) {
			changeFinishDialog = new AlertDialog.Builder(this).setTitle(R.string.strChangeFinish)
					.setSingleChoiceItems(new CharSequence[] { "Glossy", "Matte" }, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton(R.string.strSet, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							int checked = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
							if (quantityListener != null) {
								quantityListener.onSizeSelected(size, cartItem.getCount(size), (checked == 0 ? Cart.FINISH_GLOSSY : Cart.FINISH_MATTE), customIndex,
										cartItem.getUseQuantity());
							}
							cartItem.setFinish(size, (checked == 0 ? Cart.FINISH_GLOSSY : Cart.FINISH_MATTE));
							onBackPressed();
						}
					})
					.setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onBackPressed();
						}
					}).create();
		}
		changeFinishDialog.show();
	}

	/**
	 * Rebuilt on each call because the list depends on the current size: menu names, limited to
	 * square-friendly ones for near-square items, minus the current size's own name. Set with
	 * nothing picked does nothing. A size the item already has a count for is switched to in
	 * place; any other size goes to showAddSizeDialog.
	 */
	public void showOtherSizeMenu(View anchor) {

		final boolean filterSquare = this.cartItem.isNearSquare();
		List<String> list = ProductController.sharedController().getMenuNames(filterSquare);
		list.remove(ProductController.sharedController().getMenuName(size));
		String[] array = new String[list.size()];

		final String[] sizes = list.toArray(array);

		otherSizeDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.strOtherSize)
				.setSingleChoiceItems(sizes, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Holds the menu name, not the size key; Set converts it back with
						// getSizeForMenuName.
						selectedSize = sizes[which];
					}
				}).setPositiveButton(R.string.strSet, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (selectedSize == null) {
							return;
						}
						String sizeTmp = ProductController.sharedController().getSizeForMenuName(selectedSize);

						if (cartItem.hasCount(sizeTmp)) { // existing
							titleView.setText(titleFor(sizeTmp));
							size = sizeTmp;
							// With a bitmap already held, refreshImage passes null meta to
							// applyBitmap, so the new size gets its saved meta from the cart or a
							// fresh default.
							refreshImage();
							setSaveEnabled(false);
						}
						else {
							showAddSizeDialog(sizeTmp);
						}
					}
				})
				.setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				}).create();

		otherSizeDialog.show();
		AnalyticsEventBuilder.designOtherSizeClick();
	}

	/**
	 * The quoted price is the region-formatted single price, multiplied by four for wallet types,
	 * so a single price of 1.5 is quoted from 6.0. In the FR locale, easel sizes use the easel
	 * name and easel texts instead. Yes switches the editor to the new size and reports it to
	 * itemSizeListener.
	 */
	private void showAddSizeDialog(final String sizeTmp) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String title = String.format(getString(R.string.DLG_TITLE_ADD_SIZE), ProductController.sharedController().getDisplayName(sizeTmp));
		String texts = getString(R.string.DLG_TEXT_ADD_SIZE);
		String rPrice = LocaleUtils.getRegionPrice((ProductController.isWalletType(sizeTmp) ? (Price.getSinglePrice(sizeTmp) * 4.0F) : Price.getSinglePrice(sizeTmp)));
		String msg = String.format(texts, ProductController.sharedController().getDisplayName(sizeTmp), rPrice);

		if (LocaleUtils.isFR() && ProductController.isEaselType(sizeTmp)) {

			title = String.format(getString(R.string.DLG_TITLE_ADD_SIZE_EASEL), ProductController.sharedController().getEaselName(sizeTmp));
			texts = getString(R.string.DLG_TEXT_ADD_SIZE_EASEL);
			msg = String.format(texts, ProductController.sharedController().getEaselName(sizeTmp), rPrice);
		}
		builder.setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.TXT_YES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditorActivity.this.size = sizeTmp;
						EditorActivity.this.titleView.setText(titleFor(EditorActivity.this.size));

						EditorActivity.this.refreshImage();
						setSaveEnabled(false);

						if (itemSizeListener != null) {
							String finish = ProductController.sharedController().getGlossySizes().contains(sizeTmp) ? Cart.FINISH_GLOSSY : Cart.FINISH_MATTE;
							// size already equals sizeTmp here. The count is 4 for wallet types,
							// else 1, and the finish is glossy only when the size is in the glossy
							// list.
							itemSizeListener.onSizeAdded(size, ProductController.isWalletType(sizeTmp) ? 4 : 1, finish, customIndex, cartItem.getUseQuantity());
						}
						AnalyticsEventBuilder.designOtherSizeSelect(sizeTmp);
					}
				})
				.setNegativeButton(R.string.TXT_NO, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Every item is reported as handled, and only home acts, by going through the unsaved-changes
	 * check in onBackPressed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}

		return true;
	}

	/**
	 * Returns true when a prompt was shown; the action then runs later from a button click. False
	 * means nothing is pending and the caller must run the action itself. Both buttons post the
	 * action to the handler so it runs after the click returns, and Save first stores the edits
	 * and clears the flag. Dismissing the dialog without a button runs nothing.
	 */
	private boolean confirmUnsavedChanges(final Runnable action) {
		if (hasUnsavedChanges) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.strSaveEdit).setNegativeButton(R.string.strDonotSave, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (handler != null) {
						handler.post(action);
					}
				}
			}).setPositiveButton(R.string.TXT_SAVE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveEdits();
					setSaveEnabled(false);
					if (handler != null) {
						handler.post(action);
					}
				}
			});
			unsavedChangesDialog = builder.create();
			unsavedChangesDialog.show();
			return true;
		}

		return false;
	}

	/**
	 * The result carries the current size on both paths, so the caller learns about any size the
	 * user switched to.
	 */
	@Override
	public void onBackPressed() {
		if (!confirmUnsavedChanges(new Runnable() {
			@Override
			public void run() {
				setResult(RESULT_OK, new Intent().putExtra("size", size));
				finish();
			}
		})) {

			setResult(RESULT_OK, new Intent().putExtra("size", size));
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		this.photoFrames = null;
		progressDialog = new ProgressDialog(this);
		try {
			// getInt yields 0 for a missing key; an exception here means the extras bundle itself
			// is absent, and the index falls back to 0.
			customIndex = extras.getInt("item");
		} catch (Exception e1) {
			e1.printStackTrace();
			customIndex = 0;
		}
		try {
			// When the lookup throws, the activity ends only if the cart is empty. Otherwise
			// cartItem stays null, and refreshImage logs and returns early.
			cartItem = Cart.getInstance().findItemById(extras.getString("itemID"));
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("test", "EditorActivity::getItemByItemID--->failed!");
			if (cart.getItems().size() == 0) {
				finish();
				return;
			}

		}
		Logger.d("test", "EditorActivity::customIndex = " + customIndex);
		setContentView(R.layout.new_editor_activity);

		setSupportActionBar((Toolbar) findViewById(R.id.editor_actionbar));
		NavigationUtils.CommonSetActionbarIcon(this);
		// The size key drives every product lookup and the saved-meta slot; it changes when the
		// user switches size.
		size = extras.getString("size");
		handler = new Handler();


		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setIcon(R.drawable.action_bar_butterfly);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setElevation(0);
			actionBar.setDisplayShowCustomEnabled(false);

			actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

			this.saveButton = (Button) findViewById(R.id.editor_save_button);
			// Save starts disabled until imageChanged or a tool button marks an edit.
			setSaveEnabled(false);
			if (this.saveButton != null) {
				saveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (EditorActivity.this != null) {
							// Stores the edits, clears the flag and returns the current size
							// before closing, so no unsaved-changes prompt appears.
							EditorActivity.this.saveEdits();
							EditorActivity.this.setSaveEnabled(false);
							EditorActivity.this.setResult(RESULT_OK, new Intent().putExtra("size", size));
							EditorActivity.this.finish();
						}
					}
				});
			}

			titleView = (TextView) findViewById(R.id.editor_bar_title);
			titleView.setText(titleFor(size));
		}
		filterButton = (ImageButton) findViewById(R.id.menuGray);

		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Two density-independent pixels, used as the border when the product has no photo frame;
		// a density of 3 gives 6 px.
		borderWidth = displayMetrics.density * 2;
		// Images are decoded against the full screen size. The low-resolution check uses the cart
		// item's dimensions, not this bitmap.
		screenSize = new ImageSize(displayMetrics.widthPixels, displayMetrics.heightPixels);

		rootLayout = findViewById(R.id.root_layout);
		frameView = (FrameView) findViewById(R.id.image_frame);
		overlayGrid = (OverlayGridView) findViewById(R.id.overlay);
		warningFrame = (FrameLayout) findViewById(R.id.warning_frame);
		warningFrame.findViewById(R.id.warningButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
				String strTitle = getResources().getString(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
				String strMsg = getResources().getString(R.string.low_resolution_message);
				builder.setTitle(strTitle)
						.setMessage(strMsg)
						.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				builder.show();
			}
		});
		// Swaps in a different background for the warning button when that user attribute is true.
		if (UserAttributes.getInstance().getBoolean("SelectSizeAlerts")) {

			if (warningFrame.findViewById(R.id.warningButton) != null) {
				Drawable background = ContextCompat.getDrawable(EditorActivity.this, R.drawable.btn_low_resolution_warn_d);
				warningFrame.findViewById(R.id.warningButton).setBackground(background);
			}
		}
		imageTouchView = (ImageTouchView) findViewById(R.id.image);
		imageTouchView.setImageChangeListener(this);
		imageTouchView.setGestureListener(new ImageTouchView.GestureListener() {

			@Override
			public void onMaskRegionChanged(boolean isInMaskRegion) {
				// The grid appears at once while the touch is inside the mask region and fades out
				// over 500 ms once it leaves.
				if (isInMaskRegion) {
					overlayGrid.animate().alpha(1).setDuration(0).start();
				}
				else {
					overlayGrid.animate().alpha(0).setDuration(500).start();
				}
			}
		});

		imageTouchView.setScaleType(ImageView.ScaleType.MATRIX);
		imageTouchView.setBackgroundColor(Color.BLACK);
		imageTouchView.initialize();

		// applyBitmap hands rootLayout's size to PhotoEditHelper as the view size, which is only
		// known after the first layout. The listener removes itself so later layout passes don't
		// reload the image.
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = rootLayout.getViewTreeObserver();
				obs.removeOnGlobalLayoutListener(this);
				refreshImage();
			}
		};
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener);

		// Clear the permanent menu key flag; the saved value is restored in onPause.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField;
			menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				boolean hasMenuKey = menuKeyField.getBoolean(config);
				menuKeyField.setBoolean(config, false);
				// A one-element array, so null means the flag was never read and onPause restores
				// it only when a value was saved.
				savedPermanentMenuKey = new boolean[1];
				savedPermanentMenuKey[0] = hasMenuKey;
			}
		} catch (Exception ex) {
		}

		toolbar = (Toolbar) findViewById(R.id.editor_toolbar);
		toolbar.inflateMenu(R.menu.editor_menu);
		// Other-size first passes through the unsaved-changes prompt; when a prompt is shown, the
		// menu opens after Save or Don't Save. Every other item goes to the shared navigation
		// handler.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.menuOtherSize) {
					Runnable showMenu = new Runnable() {
						@Override
						public void run() {
							EditorActivity.this.showOtherSizeMenu(anchorView);
						}
					};
					if (!confirmUnsavedChanges(showMenu)) {
						EditorActivity.this.showOtherSizeMenu(anchorView);
					}
				}
				else {
					NavigationUtils.CommangMenuOperation(EditorActivity.this, EditorActivity.this, 0, item);
				}
				return true;
			}
		});

		// The first warning check runs 300 ms after creation and uses the cart's saved meta for
		// the size.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				updateLowResolutionWarning(size, cartItem, null);
			}
		}, 300);
	}

	/**
	 * Prefix string, a space, then the product's display name for the size key.
	 */
	private String titleFor(String size_) {
		return getString(R.string.crop_title_prefix) + " " + ProductController.sharedController().getDisplayName(size_);
	}

	private void updateLowResolutionWarning(String size_, CartItem cartItem_, ImageMeta meta) {
		final boolean low = isLowResolution(size_, cartItem_, meta);

		ViewGroup warninglayout = (ViewGroup) warningFrame.findViewById(R.id.lowresolution_warning_Layout);
		if (warninglayout != null) {
			// INVISIBLE rather than GONE keeps the warning's layout space reserved.
			warninglayout.setVisibility(low ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * False for Dropbox sources, an empty size, missing photo dimensions, a zero count, or any
	 * exception, which is reported. Required pixels are each side of the size key times the
	 * controller's dpi times the meta scale. A key like a_4x6 reduces to 4x6; with dpi 300 and
	 * scale 1 that needs 1200 by 1800, so a 1000x2000 photo is low because its short side is under
	 * 1200.
	 */
	private boolean isLowResolution(String size_, CartItem cartItem_, ImageMeta meta) {
		boolean low = false;
		try {
			if (cartItem_.getSyncInfo().source == Source.Dropbox || cartItem_.getSyncInfo().source == Source.DropboxListAll) {
				return false;
			}
			if (size_.isEmpty()) {
				return low;
			}
			float scale = 1;
			boolean rotate = false;
			if (meta == null) {
				meta = cartItem_.getEditMeta(size_);
			}

			if (meta != null) {
				// Any rotation more than 0.01 away from zero counts as rotated.
				rotate = !(Math.abs(meta.rotate - 0) < 0.01f);
				scale = meta.scale;
			}
			int photoWidth_ = cartItem_.getWidth();
			int photoLength_ = cartItem_.getHeight();
			if (photoWidth_ == 0 || photoLength_ == 0 || photoWidth_ < 1 || photoLength_ < 1) {
				return low;
			}
			if (cartItem_.getCount(size_) <= 0) {
				return low;
			}
			int photoW = Math.min(photoWidth_, photoLength_);
			int photoL = Math.max(photoWidth_, photoLength_);
			SizeController prodctSizeController = ProductController.sharedController().getSizeController(size_);
			if (ProductController.isRetroType(size_)) {
				// Retro keys are replaced by the controller's width and height so they parse as
				// WxH.
				size_ = prodctSizeController.width + "x" + prodctSizeController.height;
			}
			if (size_.contains("_")) {
				size_ = size_.substring(size_.indexOf("_") + 1);
			}
			// A key without an x makes substring or valueOf throw; the catch below reports it and
			// the result stays false.
			int widthPixel = Integer.valueOf(size_.substring(0, size_.indexOf("x")));
			int lengthPixel = Integer.valueOf(size_.substring(size_.indexOf("x") + 1, size_.length()));
			int minWidthRequire = (int) (widthPixel * prodctSizeController.dpi * scale);
			int minLengthRequire = (int) (lengthPixel * prodctSizeController.dpi * scale);
			// A square photo at about unit scale checks only its short side against the width
			// requirement. A rotated crop compares the short side with the length requirement, and
			// other cases must meet both.
			if (cartItem_.getWidth() == cartItem_.getHeight() && Math.abs(scale - 1) < 0.01) {
				if (photoW < minWidthRequire) {
					low = true;
				}
			}
			else if (rotate) {
				if (photoW < minLengthRequire) {
					low = true;
				}
			}
			else if (photoW < minWidthRequire || photoL < minLengthRequire) {
				low = true;
			}
		} catch (Exception e) {
			ErrorReporter.sendExceptionToGA(e);
		}

		return low;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmap != null && !bitmap.isRecycled()) {
			// The held bitmap is recycled only here, after the view that shows it is torn down.
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Invalidates the options menu and then shows the image for the current size. A held bitmap is
	 * reused without reloading; otherwise the image loads by its source. The warning is rechecked
	 * after 300 ms either way.
	 */
	private void refreshImage() {

		invalidateOptionsMenu();
		if (this.bitmap != null) {
			applyBitmap(this.bitmap, null);
		}
		else {
			ImageLoader imageLoader = ImageLoader.getInstance();
			if (cartItem == null) {
				Logger.e(EditorActivity.class.getSimpleName(), "refresh--->item is null!");
				return;
			}
			if (cartItem.getSource() == Source.GoogleDrive) {
				loadGoogleDriveImage();
			}
			else {
				String uri = cartItem.getPreview();
				loadImage(uri, imageLoader);
			}
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				updateLowResolutionWarning(size, cartItem, null);
			}
		}, 300);
	}

	private void loadImage(final String uri, final ImageLoader imageLoader) {
		// local files are not cached on disk
		DisplayOptions options = new DisplayOptions.Builder().cacheInMemory(true).considerExif(true)
				.cacheOnDisk(!uri.startsWith("file:")).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new ImageDisplayer()).build();
		Uri.parse(uri);
		// The image is decoded with in-memory caching, EXIF orientation, whole-number sample
		// scaling and ARGB_8888. A failed load leaves the previous image in place.
		imageLoader.loadImage(uri, screenSize, options, new ImageLoadListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Keeping the bitmap lets a size switch reuse it without another load.
				bitmap = loadedImage;
				ImageMeta meta = null;
				if (imageTouchView != null && imageTouchView.getMaskHelper() != null) {
					// Live meta from the touch view is passed on, so a reload such as the
					// full-size Drive file keeps the user's current crop.
					meta = imageTouchView.getMaskHelper().getImageMeta();
				}
				applyBitmap(bitmap, meta);
			}
		});
	}

	/**
	 * Turns the print cell to match the bitmap's orientation. A 4x6 cell with a landscape bitmap
	 * becomes 6x4, and a near-square bitmap on a non-wallet product is given a landscape cell.
	 */
	private void applyBitmap(Bitmap bitmap, ImageMeta meta) {
		imageTouchView.setImageBitmap(bitmap);
		SizeController prodctSizeController = ProductController.sharedController().getSizeController(size);
		float cellWidth = prodctSizeController.width;
		float cellHeight = prodctSizeController.height;
		String pType = prodctSizeController.type;

		if ((!ProductController.isWalletType(pType) && PhotoEditHelper.isAlmostSquareBitmap(bitmap) && cellWidth < cellHeight)
				|| (bitmap.getWidth() > bitmap.getHeight() && cellWidth < cellHeight)
				|| (bitmap.getWidth() < bitmap.getHeight() && cellWidth > cellHeight)) {
			// switch for portrait or landscape images
			float ex = cellWidth;
			cellWidth = cellHeight;
			cellHeight = ex;
		}
		// 32 px of padding on every side of the view, inside which the print area is laid out.
		RectF border = new RectF(32, 32, 32, 32);
		PhotoEditHelper maskHelper_ = new PhotoEditHelper();
		maskHelper_.setViewSize(new EditSize(rootLayout.getWidth(), rootLayout.getHeight()));
		maskHelper_.setPadding(border);
		maskHelper_.setPrintSize(new EditSize(cellWidth, cellHeight));
		maskHelper_.setProductType(pType);
		maskHelper_.setImageInfo(new PhotoEditHelper.ImageInfo(bitmap.getWidth(), bitmap.getHeight()));
		maskHelper_.setFaceItem(cartItem);

		// Meta priority is the caller's meta first, then the meta saved in the cart for this size,
		// then a fresh default. The saved one is copied: edits reach the cart only on save.
		if (meta == null) {
			ImageMeta tmpMeta = cartItem.getEditMeta(size);
			if (tmpMeta == null) {
				maskHelper_.initImageMeta();
			}
			else {
				maskHelper_.setImageMeta(new ImageMeta(tmpMeta));
			}
		}
		else {
			maskHelper_.setImageMeta(meta);
		}

		// Photo-frame products draw the frame at the helper's width in FRAME_COLOR. Others get a
		// white border of borderWidth, and the area outside uses a half-transparent black mask.
		frameView.setContentRect(maskHelper_.getContentRect());
		if (maskHelper_.hasPhotoFrame()) {
			maskHelper_.setPhotoFrameEnabled(true);
			frameView.setHasPhotoFrameFlag(true);
			frameView.setBorderWidth(maskHelper_.getPhotoFrameWidth());
			frameView.setBorderColor(PhotoEditHelper.FRAME_COLOR);
		}
		else {
			maskHelper_.setPhotoFrameEnabled(false);
			frameView.setHasPhotoFrameFlag(false);
			frameView.setBorderWidth(borderWidth);
			frameView.setBorderColor(Color.argb(255, 255, 255, 255));
		}
		frameView.setMaskColor(Color.argb(128, 0, 0, 0));
		// The easel bleed is the cell rect width times a regional factor, halved and divided by
		// the cell width. A 800 px cell rect with cellWidth 4 in the US gives 800 × 0.25 / 2 / 4 =
		// 25.
		if (ProductController.isEaselType(pType)) {
			if (LocaleUtils.isUS()) {
				float el = maskHelper_.getCellRect().width() * 0.25F / 2.0F / cellWidth;
				frameView.setNeedEaselBleeding(true);
				frameView.setEaselBleeding(el);
			}
			else if (LocaleUtils.isUK() || LocaleUtils.isIE()) {
				float el = maskHelper_.getCellRect().width() * 0.236F / 2.0F / cellWidth;
				frameView.setNeedEaselBleeding(true);
				frameView.setEaselBleeding(el);
			}
			else {
				frameView.setNeedEaselBleeding(false);
			}
		}
		else {
			frameView.setNeedEaselBleeding(false);
		}
		frameView.updateFrameRect();
		frameView.invalidate();

		// Places the grid and the warning frame exactly over the computed frame rect, anchored at
		// the top left, with the grid drawn on top.
		RectF cellRect = frameView.getFrameRect();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) cellRect.width(), (int) cellRect.height());
		layoutParams.leftMargin = (int) cellRect.left;
		layoutParams.topMargin = (int) cellRect.top;
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		overlayGrid.setLayoutParams(layoutParams);
		overlayGrid.bringToFront();
		overlayGrid.invalidate();
		warningFrame.setLayoutParams(layoutParams);

		// From here getMaskHelper returns this helper, whose live state saveEdits, imageChanged
		// and the tool buttons read.
		imageTouchView.setInitialMaskHelper(maskHelper_);

		// The filter button shows the mode it would switch to: the color icon while gray is
		// applied.
		if (maskHelper_.getImageMeta() != null && maskHelper_.getImageMeta().filterEffect == ImageMeta.FILTER_GRAY) {
			filterButton.setImageResource(R.drawable.ic_action_filter_color);
		}
		else {
			filterButton.setImageResource(R.drawable.ic_action_filter_bw);
		}
	}

	/**
	 * updateEditMeta pulls the touch view's state into the meta before it is stored under the
	 * current size only. Metas saved for other sizes stay as they were.
	 */
	private void saveEdits() {
		if (cartItem != null && imageTouchView != null && imageTouchView.getMaskHelper() != null) {
			imageTouchView.getMaskHelper().updateEditMeta();
			cartItem.putEditMeta(size, imageTouchView.getMaskHelper().getImageMeta());
		}
		if (this.photoFrames != null) {
			this.photoFrames = Cart.getInstance().getBorderDataJson();
			Cart.getInstance().savePhotoFrames(this.photoFrames);
			this.photoFrames = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// Any configuration change re-locks portrait; errors are reported rather than thrown.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception ex) {
			ErrorReporter.error(ex.toString());
		}

	}

	/**
	 * Restores the saved menu-key flag and cancels any download with interrupt. It also clears
	 * both static listeners, which are not set again on resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null && savedPermanentMenuKey != null && savedPermanentMenuKey.length > 0) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, savedPermanentMenuKey[0]);
			}

			if (this.photoFrames != null) {
				Cart.getInstance().restorePhotoFrames(this.photoFrames);
			}

		} catch (Exception ex) {
		}

		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
		quantityListener = null;
		itemSizeListener = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackerHelper.sendTaplyticsView(this, "Editor");
	}

	@Override
	public void imageChanged(View v) {
		// Any touch edit marks unsaved changes and rechecks the warning with the live meta, so
		// zooming past the limit shows it at once.
		setSaveEnabled(true);
		if (cartItem != null && imageTouchView != null && imageTouchView.getMaskHelper() != null) {
			updateLowResolutionWarning(size, cartItem, imageTouchView.getMaskHelper().getImageMeta());
		}
	}

	/**
	 * Keeps hasUnsavedChanges and the Save button's state in step.
	 */
	private void setSaveEnabled(boolean enabled) {

		try {
			hasUnsavedChanges = enabled;
			updateSaveButton(enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateSaveButton(boolean saveEnable) {
		if (saveEnable) {
			if (saveButton != null) {
				saveButton.setEnabled(true);
				saveButton.setTextColor(Color.WHITE);
			}
		}
		else {
			if (saveButton != null) {
				saveButton.setEnabled(false);
				saveButton.setTextColor(ContextCompat.getColor(this, R.color.radio_button_disable_color));
			}
		}
	}

	/**
	 * Builds cache/gdrive/<hash of uri>.jpg, the same directory the download task writes to, so
	 * the cache check and the download agree on the name.
	 */
	private String getGdriveCachePath(String uri) {
		StringBuilder builder = new StringBuilder(String.format("%s/%s", CacheStorage.getCacheDirectory(getApplicationContext()).getAbsolutePath(), "gdrive")).append(File.separator).append(HashUtils.getStringHash(uri))
				.append(".jpg");
		return builder.toString();
	}

	/**
	 * Loads a cached full-size file directly when one exists. Otherwise it first shows the preview
	 * scaled exactly, then starts a download of the item's uri. The previous task is cancelled so
	 * only the latest result is applied.
	 */
	private void loadGoogleDriveImage() {
		// try to load the cached file first;
		final String filename = getGdriveCachePath(cartItem.getUri());
		if (new File(filename).exists()) {
			String fileUri = ImageScheme.ImageSource.FILE.wrap(filename);
			loadImage(fileUri, ImageLoader.getInstance());
		}
		else {
			DisplayOptions options = new DisplayOptions.Builder().cacheInMemory(true).considerExif(true).imageScaleType(ImageScaleType.EXACTLY)
					.bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new ImageDisplayer()).build();
			ImageLoader.getInstance().loadImage(cartItem.getPreview(), screenSize, options, new ImageLoadListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					bitmap = loadedImage;
					applyBitmap(bitmap, null);

					// download the high res image and show;
					if (downloadTask != null) {
						downloadTask.cancel(true);
					}

					downloadTask = new GoogleDriveDownloadTask();
					TaskExecutor.execute(downloadTask, new String[] { cartItem.getUri() });
				}
			});
		}
	}

	/**
	 * Each tool acts only once a bitmap is loaded, announces the change for accessibility and
	 * enables Save. Gray reads the meta after toggling to pick the icon and message.
	 */
	public void editorOnClick(View v) {
		ImageTouchView editorView;
		switch (v.getId()) {
			case R.id.menuFlip:
				editorView = imageTouchView;
				if (editorView != null && this.bitmap != null) {
					editorView.flip();
					AccessibilityKt.sendCustomEvent(imageTouchView, MessageCatalog.getInstance().getMessage(R.id.menuFlip));
					setSaveEnabled(true);
				}
				break;
			case R.id.menuRotate:
				editorView = imageTouchView;
				if (editorView != null && this.bitmap != null) {
					editorView.rotate();
					AccessibilityKt.sendCustomEvent(imageTouchView, MessageCatalog.getInstance().getMessage(R.id.menuRotate));
					setSaveEnabled(true);
				}
				break;

			case R.id.menuGray:
				editorView = imageTouchView;
				if (editorView != null && this.bitmap != null) {
					editorView.toggleGrayscale();

					PhotoEditHelper maskHelper = editorView.getMaskHelper();

					if (maskHelper != null && maskHelper.getImageMeta() != null && maskHelper.getImageMeta().filterEffect == ImageMeta.FILTER_GRAY) {
						filterButton.setImageResource(R.drawable.ic_action_filter_color);
						AccessibilityKt.sendCustomEvent(imageTouchView, MessageCatalog.getInstance().getMessage(MessageCatalog.colorToGrayKey));
					}
					else {
						filterButton.setImageResource(R.drawable.ic_action_filter_bw);
						AccessibilityKt.sendCustomEvent(imageTouchView, MessageCatalog.getInstance().getMessage(MessageCatalog.grayToColorKey));
					}
					setSaveEnabled(true);
				}
				break;
		}
	}

	/**
	 * The current size key; it changes on a size switch and is returned to the caller.
	 */
	private String size;
	private AlertDialog otherSizeDialog;
	private AlertDialog changeFinishDialog;
	/**
	 * The menu name last picked in the other-size dialog.
	 */
	private String selectedSize;
	private FrameView frameView;
	private OverlayGridView overlayGrid;
	private ImageTouchView imageTouchView;
	private float borderWidth;
	private View rootLayout;
	private ImageSize screenSize;
	/**
	 * Both listeners are static and shared by every instance; onPause clears them.
	 */
	private static QuantitySelectListener quantityListener;
	private static CartQuantityListener itemSizeListener;
	/**
	 * Index from the extras, passed unchanged to both listeners.
	 */
	private int customIndex;
	private CartItem cartItem;
	private TextView titleView;
	/**
	 * Set by edits and cleared by save or a size switch; read by confirmUnsavedChanges.
	 */
	private boolean hasUnsavedChanges = false;
	private View anchorView;
	private AlertDialog unsavedChangesDialog;
	private Handler handler;
	private ImageButton filterButton;
	/**
	 * Null until onCreate reads the menu-key flag; index 0 holds its earlier value.
	 */
	private boolean[] savedPermanentMenuKey;
	private ActionBar actionBar;
	private Button saveButton = null;
	private Toolbar toolbar;
	/**
	 * The decoded image, reused on size switches and recycled in onDestroy.
	 */
	private Bitmap bitmap;
	private JSONObject photoFrames;
	private ProgressDialog progressDialog;

	/**
	 * Only the most recent download task; replaced and cancelled in loadGoogleDriveImage and
	 * onPause.
	 */
	private GoogleDriveDownloadTask downloadTask = null;
	private FrameLayout warningFrame;
	/**
	 * Captured when the instance is constructed; onCreate reads it only when the item lookup
	 * fails.
	 */
	private Cart cart = Cart.getInstance();

}
