package com.bridador.tv

import org.json.JSONObject

// بازامتحان صفحهٔ هنرمند با همان شخص، مبدأ و حالت.
internal class ArtistRetry(
    private val activity: MainActivity,
    private val person: JSONObject,
    private val origin: () -> Unit,
    private val artistState: ArtistState,
) : Function0<Unit>
{
    /**
     * Reuses the captured person, origin and state, so a retry reopens the same artist page.
     */
    override fun invoke() { activity.artist(person, origin, artistState) }
}
