/*
 * Kotlin extensions that wrap switch, click and seek bar listeners around plain lambdas.
 */
package com.elvotia.app.activity.camera

import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import androidx.appcompat.widget.SwitchCompat

fun SwitchCompat.onCheckedChanged(function: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) = setOnCheckedChangeListener { buttonView, isChecked -> function(buttonView, isChecked) }

fun View.onClick(function: () -> Unit) = setOnClickListener { function() }

/**
 * Calls the lambda on every progress change, whether from the user or from code.
 */
fun SeekBar.onProgressChanged(zoomUpdated: () -> Unit) = setOnSeekBarChangeListener(object : OnProgressChanged(){
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        zoomUpdated()
    }
})
