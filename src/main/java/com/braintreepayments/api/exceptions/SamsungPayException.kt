/*
 * An exception that carries an integer code and an optional Bundle of extras.
 */
package com.braintreepayments.api.exceptions

import android.os.Bundle

data class SamsungPayException(
    val code: Int,
    val extras: Bundle?
) : Exception()
