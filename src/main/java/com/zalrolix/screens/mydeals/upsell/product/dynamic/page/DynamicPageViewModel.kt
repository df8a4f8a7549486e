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
}
