/*
 * Contract with one no-argument callback for a changed position.
 */
package com.alnoro.jallator.workflow.pages.home.combine

interface ScrollListener {
    fun onPositionChanged()
}
