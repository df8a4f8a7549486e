/*
 * Shows the third-party sign-in buttons on the sign-in screen and forwards their clicks to the
 * hosting SigninActivity. bindThirdPartInfo uses an A/B variation and the supplied login info to
 * decide whether the whole view and each of the Facebook and Google buttons is visible. It logs a
 * tracking event when the view is shown and reorders the buttons inside their container. Every
 * child lookup goes through findCachedView, so visibility, ordering and the identity checks in
 * onClick all use the same button instances.
 */
package com.alnoro.jallator.workflow.pages.account

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.alnoro.jallator.main.ResourceIds
import com.alnoro.jallator.utilities.networking.JallaTorApi
import com.zalrolix.fpfr.R
import com.zalrolix.repository.FPABTestRepository
import com.zalrolix.views.TextCapWordsButton

@Suppress("NAME_SHADOWING")
class ThirdPartSignView : FrameLayout, View.OnClickListener {
    private var activity: SigninActivity? = null
    /**
     * Maps resource ids to the views first found for them. The buttons stay reachable here after
     * removeAllViews detaches them from the hierarchy, where findViewById would no longer find
     * them.
     */
    private val viewCache = hashMapOf<Int, View>()

    // Inflated from XML; the hosting context must be the sign-in activity.
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.activity = context as SigninActivity
        this.initViews()
    }

    fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.third_part_login_layout, this, true)

        // Set listener.
        findCachedView<TextCapWordsButton>(ResourceIds.ViewIds.loginFacebook).setOnClickListener(this)
        findCachedView<TextCapWordsButton>(ResourceIds.ViewIds.loginGoogle).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val activity = this.activity
        // Clicks are ignored once the activity is finishing or destroyed, so no sign-in flow
        // starts from a screen that is going away.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            return
        }
        // Reference comparison works because the cache returns the same instances that received
        // this listener in initViews.
        if (v === findCachedView<TextCapWordsButton>(ResourceIds.ViewIds.loginFacebook)) {
            JallaTorApi.getsInstance().marketCollect("enter_screen", "facebook_click", null)
            activity.startFacebookSignIn()
        } else if (v === findCachedView<TextCapWordsButton>(ResourceIds.ViewIds.loginGoogle)) {
            JallaTorApi.getsInstance().marketCollect("enter_screen", "google_click", null)
            activity.startGoogleSignIn()
        }
    }

    fun bindThirdPartInfo(thirdPartInfo: ThirdPartLoginConfig.ThirdPartLoginInfo) {
        // The view is shown only in the baseline variation and only when at least one provider is
        // available; otherwise it is hidden and nothing is logged.
        if (FPABTestRepository.isVariationBaseline("sign_in_by_third_part")
            && (thirdPartInfo.hasFacebookLogin() || thirdPartInfo.hasGoogleLogin())
        ) {
            JallaTorApi.getsInstance().marketCollect("enter_screen", "btn", null)
            visibility = VISIBLE

            findCachedView<TextCapWordsButton>(ResourceIds.ViewIds.loginFacebook).visibility =
                    if (thirdPartInfo.hasFacebookLogin()) { VISIBLE } else { GONE }

            findCachedView<TextCapWordsButton>(ResourceIds.ViewIds.loginGoogle).visibility =
                    if (thirdPartInfo.hasGoogleLogin()) { VISIBLE } else { GONE }

            // Adjust order per configuration.
            if (thirdPartInfo.loginTypes().isNotEmpty()) {
                findCachedView<LinearLayout>(ResourceIds.ViewIds.thirdPartContainer).removeAllViews()
                // Only the first entry decides the order. For example, ["google", "facebook"] puts
                // Google first, while ["facebook"] or any other first value puts Facebook first;
                // an empty list keeps the inflated order.
                if (thirdPartInfo.loginTypes()[0] == "google") {
                    findCachedView<LinearLayout>(ResourceIds.ViewIds.thirdPartContainer).addView(
                        findCachedView<TextCapWordsButton>(ResourceIds.ViewIds.loginGoogle)
                    )
                    findCachedView<LinearLayout>(ResourceIds.ViewIds.thirdPartContainer).addView(
                        findCachedView<TextCapWordsButton>(ResourceIds.ViewIds.loginFacebook)
                    )
                } else {
                    findCachedView<LinearLayout>(ResourceIds.ViewIds.thirdPartContainer).addView(
                        findCachedView<TextCapWordsButton>(ResourceIds.ViewIds.loginFacebook)
                    )
                    findCachedView<LinearLayout>(ResourceIds.ViewIds.thirdPartContainer).addView(
                        findCachedView<TextCapWordsButton>(ResourceIds.ViewIds.loginGoogle)
                    )
                }
            }
        } else {
            this.visibility = GONE
        }
    }

    /**
     * Each id is looked up once and then served from the map. The unchecked cast means a wrong T
     * surfaces as a ClassCastException at the caller, not here.
     */
    private fun <T : View> findCachedView(resId: Int): T {
        @Suppress("UNCHECKED_CAST")
        return viewCache.getOrPut(resId) { findViewById<View>(resId)!! } as T
    }
}
