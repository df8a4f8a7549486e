package com.zalrolix.screens.mydeals.upsell.product.dynamic.page

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DynamicPageViewModel : ViewModel() {
    private val isLoading = MutableLiveData(false)
    /**
     * Exposed as MutableLiveData, so callers can still set it. Pages count from 1 and both nav
     * flags start false.
     */
    val loading: MutableLiveData<Boolean> get() = isLoading

    val currentPage = MutableLiveData(1)
    val canGoBack = MutableLiveData(false)
    val canGoForward = MutableLiveData(false)

    /**
     * The count ordered of the current design (0 until one is chosen), whether the count can be
     * changed (only once the design has a photo), whether the design has a photo, and whether a
     * photo pick may include the bundle.
     */
    val quantity = MutableLiveData(0)
    val qtyEnabled = MutableLiveData(false)
    val hasPhoto = MutableLiveData(false)
    val includeBundle = MutableLiveData(false)
}
