/*
 * Gives empty start and stop touch handlers, so subclasses implement only onProgressChanged.
 */
package com.elvotia.app.activity.camera

import android.widget.SeekBar

abstract class OnProgressChanged : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
