/*
 * Shows a bottom sheet where the user picks a background from the list held by the
 * BackgroundManager singleton, in a horizontal RecyclerView that repeats that list many times.
 * Tapping a row makes it the pending selectedBackground, fires the callback and rebuilds the
 * adapter. Done promotes the pending choice to currentBackground, while Cancel gives the flag back
 * to the current one and clears the pending one. colorSelectedCallBack must be assigned before the
 * user taps anything, because both a row tap and Done call it.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.page

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.alnoro.wrenda.commonlibrary.model.SizeF
import com.zalrolix.imageloader.ImageLoader
import com.zalrolix.imageloader.ImageLoadingListener
import com.zalrolix.mydeaslib.MyDealsResources
import com.zalrolix.mydeaslib.binding.FragmentSelectBackgroundBinding
import com.zalrolix.mydeaslib.binding.ItemCustomBackgroundBinding
import com.zalrolix.screens.mydeals.MDPhotoEditHelper
import com.zalrolix.screens.mydeals.upsell.UpsellSession
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager
import com.zalrolix.screens.mydeals.upsell.product.photobundle.BackgroundManager
import com.zalrolix.ui.ActivityTracker
import com.zalrolix.views.ImageTouchView
import java.util.Locale

class SelectBackgroundSheetFragment : BottomSheetDialogFragment() {
    private lateinit var binding: FragmentSelectBackgroundBinding
    /**
     * Reading this lateinit property before it is assigned throws
     * UninitializedPropertyAccessException, so the host sets it right after newInstance.
     */
    lateinit var colorSelectedCallBack: ColorSelectedCallback

    override fun getTheme() = MyDealsResources.StyleRes.bottomSheetDialogTheme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // binding is only assigned here, so populateColors and the adapter may run only after
        // onCreateView.
        binding = FragmentSelectBackgroundBinding.inflate(inflater)

        setupViews()
        populateColors()
        return binding.root
    }

    private fun setupViews() {
        val colorLayoutManager = LinearLayoutManager(context)
        colorLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        binding.colorRecyclerView.layoutManager = colorLayoutManager
        binding.doneButton.setOnClickListener {
            BackgroundManager.getInstance().run {
                // Nothing happens without a pending choice, and then the callback is not fired
                // either. Otherwise the flag moves from the old current item to the pending one,
                // which becomes current; selectedBackground is left pointing at it.
                selectedBackground?.apply {
                    currentBackground.selected = false
                    selected = true
                    currentBackground = this
                    colorSelectedCallBack.colorSelected()
                }
            }
            dismiss()
        }

        binding.cancelButton.setOnClickListener {
            BackgroundManager.getInstance().run {
                // Undoes any taps: the pending item loses its flag, the current one gets it back,
                // and the pending reference is cleared.
                selectedBackground?.selected = false
                currentBackground.selected = true
                selectedBackground = null
            }
            dismiss()
        }
    }

    fun populateColors() {
        val recyclerView = binding.colorRecyclerView
        // Every call builds a new adapter over the shared list, so each row binds again from the
        // current selected flags.
        recyclerView.adapter = ColorAdapter(BackgroundManager.getInstance().backgroundInfoList)
        recyclerView.adapter?.notifyDataSetChanged()

    }

    override fun dismiss() {
        super.dismiss()
        // Runs on both Done and Cancel, because each button ends in dismiss().
        ActivityTracker.getInstance().onDialogDismissed()
    }

    inner class ColorAdapter(private val items: List<MyDealsUpsellManager.UpsellProduct.BackgroundInfo>) :
        RecyclerView.Adapter<ColorAdapter.ColorViewHolder>() {

        /**
         * Sets how many times the list repeats, so it seems endless. With 4 backgrounds there are
         * 2000 rows, and row 9 shows items[9 % 4], which is items[1]. An empty list gives 0 rows,
         * so the modulo in onBindViewHolder never runs.
         */
        private val max = 500

        override fun getItemCount(): Int {
            return items.size * max
        }

        inner class ColorViewHolder(val itemBinding: ItemCustomBackgroundBinding) :
            RecyclerView.ViewHolder(itemBinding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
            val binding = ItemCustomBackgroundBinding.inflate(
                LayoutInflater.from(this@SelectBackgroundSheetFragment.context),
                parent,
                false
            )
            return ColorViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
            val info = items[position % items.size]

            // Each row is only a preview: touch is off, and the parent intercepts events. reset()
            // clears state left over from a row bound earlier, since holders are reused.
            holder.itemBinding.viewColor.setTouchEnabled(false)
            holder.itemBinding.viewColor.setParentForceInterceptTouchEvent(true)
            holder.itemBinding.viewColor.reset()

            // There are three cases. A non-empty color draws a solid color, and Color.parseColor
            // throws if the string can't be parsed. An empty originalUrl loads imageUrl with a
            // listener and shows the "original" label. Otherwise imageUrl is loaded plainly and
            // the label is hidden.
            if (!TextUtils.isEmpty(info.color)) {
                holder.itemBinding.tvOriginal.visibility = View.INVISIBLE
                holder.itemBinding.viewColor.background =
                    ColorDrawable(Color.parseColor(info.color))
            } else if (TextUtils.isEmpty(info.originalUrl)) {
                ImageLoader.getInstance().displayImage(info.imageUrl, holder.itemBinding.viewColor,object : ImageLoadingListener {
                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                        // A missing or recycled bitmap marks the item to skip. Only the selected
                        // item forces a rebind, and only when it is first marked.
                        if (loadedImage == null || loadedImage.isRecycled) {
                            // This is true only when skip was null or false, so repeated failures
                            // don't keep rebinding the list.
                            val newlySkipped = info.skip != true
                            info.skip = true
                            if (newlySkipped && info === BackgroundManager.getInstance().selectedBackground) {
                                notifyDataSetChanged()
                            }
                        } else {
                            // Only the selected item gets the photo-edit transform. post defers it
                            // to the view's message queue, after pending layout, so
                            // configurePhotoView reads the view's laid-out width and height.
                            if (info.selected) {
                                holder.itemBinding.viewColor!!.post {
                                    if (holder.itemBinding.viewColor != null) {
                                        configurePhotoView(
                                            holder.itemBinding.viewColor,
                                            loadedImage
                                        )
                                    }
                                    holder.itemBinding.viewColor.invalidate()
                                }
                            }
                        }
                    }

                    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: com.zalrolix.imageloader.FailReason?) {
                        // Do Nothing.
                    }

                })
                holder.itemBinding.tvOriginal.visibility = View.VISIBLE
            } else {
                ImageLoader.getInstance().displayImage(info.imageUrl, holder.itemBinding.viewColor)
                holder.itemBinding.tvOriginal.visibility = View.INVISIBLE
            }
            // The highlight follows each item's selected flag, which is rebuilt on every bind.
            if (info.selected) {
                holder.itemBinding.viewSelectBg.visibility = View.VISIBLE
            } else {
                holder.itemBinding.viewSelectBg.visibility = View.INVISIBLE
            }
            holder.itemView.setOnClickListener {
                // With a single background, taps do nothing. The flags on both the old pending and
                // the current item are cleared, so only the tapped item stays flagged.
                // currentBackground itself changes only on Done.
                if (items.size > 1) {
                    BackgroundManager.getInstance().run {
                        selectedBackground?.selected = false
                        currentBackground.selected = false
                        info.selected = true
                        selectedBackground = info
                        colorSelectedCallBack.colorSelected()
                        // Rebuilding the adapter rebinds every row, so the highlight moves and the
                        // selected row's image gets the transform.
                        populateColors()
                    }
                }
            }
        }

        fun configurePhotoView(
            photoView: ImageTouchView,
            loadedImage: Bitmap
        ) {
            photoView.setImageBitmap(loadedImage)
            // An anonymous subclass of MDPhotoEditHelper is set up from the bitmap size, the
            // session's cart item and a zero margin. The view size is used for both view and
            // preview, and it is also turned into a "WxH" string; a 200 by 150 view gives
            // "200x150".
            val photoEditHelperParams = object : MDPhotoEditHelper() {}.apply {
                setImageDimensions(
                    MDPhotoEditHelper.ImageDimensions(
                        loadedImage.width,
                        loadedImage.height
                    )
                )
                setCartItem(UpsellSession.getInstance().cartItem)
                setMargin(
                    RectF(0f, 0f, 0f, 0f)
                )
                setViewSize(SizeF(photoView.width.toFloat(), photoView.height.toFloat()))
                setPreviewSize(SizeF(photoView.width.toFloat(), photoView.height.toFloat()))
                setLayoutSize(
                    String.format(
                        Locale.getDefault(),
                        "%dx%d",
                        photoView.width,
                        photoView.height
                    )
                )
            }
            // These run after all the setters, so they work on the dimensions, cart item and sizes
            // set above; the helper is then handed to the view.
            photoEditHelperParams.resetImageMeta()
            photoEditHelperParams.applyDefaultTransform()
            photoEditHelperParams.finishSetup()
            photoView.setInitialMaskHelper_AlwaysApplyFilter(photoEditHelperParams)
        }
    }

    interface ColorSelectedCallback {
        fun colorSelected()
    }

    companion object Factory {

        @JvmStatic
        fun newInstance(): SelectBackgroundSheetFragment {
            return SelectBackgroundSheetFragment().apply {
                // The sheet can't be closed by back or an outside tap, so it closes only through
                // Done or Cancel, and each of those updates the selection state.
                isCancelable = false
            }
        }
    }
}
