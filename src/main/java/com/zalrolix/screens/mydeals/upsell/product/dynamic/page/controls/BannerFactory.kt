/*
 * Builds a page banner from an UpsellItem payload: a plain image for jpg, jpeg or png URLs,
 * otherwise a LiveBannerView filled from JSON fetched at the URL. createView returns the banner
 * view at once, but the image listener or the JSON callback adds it to the fragment's
 * banner_layout container later. Each path ends by dismissing the fragment's loading dialog,
 * including an empty URL and a failed request.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.controls

import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitHelper
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils
import com.zalrolix.common.ImageLoader
import com.zalrolix.mydeaslib.R
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager.UpsellItem
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.UpsellScreenConfig
import com.zalrolix.views.LiveBannerView
import org.json.JSONObject

class BannerFactory : CellViewFactory {

    override fun createView(
        fragment: DynamicFragment,
        uiCell: UpsellScreenConfig,
        payload: Any?
    ): View {
        // The payload must be a non-null UpsellItem; anything else throws here.
        val upsellItem = payload!! as UpsellItem
        val bannerContainer =
            fragment.requireView().findViewById<RelativeLayout>(R.id.banner_layout)!!
        // Applied before the URL check, so the banner margin is set even when no banner is shown.
        applyMargins(upsellItem, bannerContainer)
        val url = upsellItem.bannerUrl

        // With no URL, a blank View is returned that is never added to the container.
        if (TextUtils.isEmpty(url)) {
            fragment.dismissLoadingDialog()
            return View(fragment.upsellActivity)
        }

        // static images are loaded directly, anything else is fetched as a live banner JSON
        val banner: View
        // The suffix match is case-sensitive, so an upper-case extension such as ".PNG" goes down
        // the live banner path.
        if (url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("png")) {
            val image = ImageView(fragment.requireActivity())
            banner = image
            ImageLoader.getInstance()
                .displayImage(url, image, BannerImageListener(fragment, banner))
        } else {
            val liveBanner = LiveBannerView(fragment.requireActivity())
            banner = liveBanner
            RetrofitHelper.request(
                RetrofitHelper.getService(ApiStores::class.java).getJSONFromUrl(url),
                BannerJsonCallback(fragment, banner)
            )
        }
        return banner
    }

    /**
     * Replaces only the top margin with bannerMargin and keeps the other three; containers without
     * margin params are left unchanged.
     */
    private fun applyMargins(upsellItem: UpsellItem, bannerContainer: View) {
        if (!upsellItem.hasBannerMargin()) return
        val params = bannerContainer.layoutParams
        if (params is ViewGroup.MarginLayoutParams) {
            params.setMargins(params.leftMargin, upsellItem.bannerMargin, params.rightMargin, params.bottomMargin)
            bannerContainer.layoutParams = params
        }
    }

    private class BannerImageListener(
        private val fragment: DynamicFragment,
        private val banner: View
    ) : ImageLoader.ImageLoadListener {
        override fun onLoadingCompleted(imageUri: String?, view: View, loadedImage: Bitmap?) {
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (loadedImage != null) {
                // stretch to screen width, keeping the image's aspect ratio
                params.width = DeviceUtils.getScreenWidth(fragment.requireActivity())
                // The height scales by the width ratio, and multiplying before dividing keeps
                // integer precision. For example, a 600x300 bitmap on a 1080-pixel-wide screen
                // gives 300 * 1080 / 600 = 540.
                params.height =
                    loadedImage.height * DeviceUtils.getScreenWidth(fragment.requireActivity()) / loadedImage.width
            }
            // Without a bitmap, the view keeps match-parent width and wrap-content height.
            view.layoutParams = params
            (view as ImageView).scaleType = ImageView.ScaleType.FIT_XY
            fragment.requireView().findViewById<RelativeLayout>(R.id.banner_layout)!!
                .addView(banner)
            fragment.dismissLoadingDialog()
        }
    }

    class BannerJsonCallback(
        private val fragment: DynamicFragment,
        private val banner: View
    ) : ApiCallback<Any?>() {
        /**
         * The response data is cast to JSONObject; a null result reaches showBanner as null and
         * only dismisses the dialog.
         */
        override fun onSuccess(data: Any?) {
            showBanner(data as JSONObject?)
        }

        override fun onFailure(msg: String) {
            fragment.dismissLoadingDialog()
        }

        override fun onFinish() {}

        /**
         * The banner is attached only when the response has a "value" object; the loading dialog
         * is dismissed either way.
         */
        fun showBanner(json: JSONObject?) {
            if (json != null) {
                val value = json.optJSONObject("value")
                if (value != null) {
                    (banner as LiveBannerView).setBannerData(value)
                    fragment.requireView().findViewById<RelativeLayout>(R.id.banner_layout)!!
                        .addView(banner,
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }
            fragment.dismissLoadingDialog()
        }
    }
}
