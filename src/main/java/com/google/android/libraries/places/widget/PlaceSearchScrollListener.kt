/*
 * Shows or hides the bottom border of a place search fragment's view as its list scrolls.
 */
package com.google.android.libraries.places.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.libraries.places.R
import com.google.android.libraries.places.widget.model.AttributionPosition
import com.google.android.libraries.places.widget.model.Orientation

class PlaceSearchScrollListener(private val fragment: PlaceSearchFragment) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // At the list's end, or when it is too short to scroll down, the border is hidden.
        if (!recyclerView.canScrollVertically(1)) {
            fragment.requireView().findViewById<View>(R.id.place_search_border_bottom)?.visibility = View.GONE
        } else if (fragment.getOrientation() == Orientation.VERTICAL && fragment.attributionPosition() == AttributionPosition.BOTTOM) {
            fragment.requireView().findViewById<View>(R.id.place_search_border_bottom)?.visibility = View.VISIBLE
        }
    }
}
