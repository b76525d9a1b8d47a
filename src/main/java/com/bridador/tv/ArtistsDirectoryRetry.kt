package com.bridador.tv


// بازامتحان فهرست هنرمندان با همان حالت و مبدأ.
internal class ArtistsDirectoryRetry(
    private val activity: MainActivity,
    private val state: ArtistsState,
    private val origin: () -> Unit,
) : Function0<Unit>
{
    /**
     * Retry reopens the directory with the captured state and origin unchanged.
     */
    override fun invoke() { activity.artistsDirectory(state, origin) }
}
