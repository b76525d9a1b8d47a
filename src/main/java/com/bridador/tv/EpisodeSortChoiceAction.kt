/*
 * One popup choice of episode order. It writes the order into the shared Ref box, then calls
 * buildEpisodesRenderEpisodes with that box and the other shared views and state. The Ref objects
 * are shared with whoever else holds the same boxes, so the new order and the selected season stay
 * visible to them after this call.
 */
package com.bridador.tv

import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Applies the sort choice picked in the popup.
 */
internal class EpisodeSortChoiceAction(
    private val newestFirst: Ref.BooleanRef,
    private val index: Int,
    private val popup: PopupWindow,
    private val seasons: List<JSONObject>,
    private val selectedSeason: Ref.IntRef,
    private val episodeHeading: TextView,
    private val page: DetailPage,
    private val episodeList: LinearLayout,
    private val seasonButtons: List<LinearLayout>,
    private val sortButton: Button,
) : Function0<Unit> {
    override fun invoke() {
        // Choice 0 means newest first; every other choice means oldest first.
        newestFirst.element = index == 0
        buildEpisodesRenderEpisodes(
            seasons, selectedSeason, newestFirst, episodeHeading, page,
            episodeList, seasonButtons, sortButton
        )
        // The list is rebuilt with the new order before the popup closes.
        popup.dismiss()
    }
}
