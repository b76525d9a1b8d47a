/*
 * Click handler that forwards the captured page, sort button, order box, seasons, selected-season
 * box, heading, list and season buttons, along with the clicked view, to
 * buildEpisodesShowSortChoices. The Ref boxes are passed as objects rather than values, so changes
 * made through them after this listener was built are what it passes on.
 */
package com.bridador.tv

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Click listener that passes its state and the clicked view on to the sort choices.
 */
class EpisodeSortClickListener(
    val page: DetailPage,
    val sortButton: Button,
    val newestFirst: Ref.BooleanRef,
    val seasons: List<JSONObject>,
    val selectedSeason: Ref.IntRef,
    val episodeHeading: TextView,
    val episodeList: LinearLayout,
    val seasonButtons: List<LinearLayout>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        buildEpisodesShowSortChoices(
            page, sortButton, newestFirst, seasons, selectedSeason,
            episodeHeading, episodeList, seasonButtons, view
        )
    }
}
