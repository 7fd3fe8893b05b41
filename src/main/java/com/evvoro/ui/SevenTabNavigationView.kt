package com.evvoro.ui

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.bottomnavigation.BottomNavigationView

/** The bottom bar of activity_main: material allows six items, the app has seven screens. */
class SevenTabNavigationView(context: Context, attrs: AttributeSet?) : BottomNavigationView(context, attrs) {
    override fun getMaxItemCount(): Int = 7
}
