package com.bridador.tv

/** One timed WebVTT thumbnail cue with an optional crop rectangle. */
internal data class PreviewCue(
    val startMs: Long,
    val endMs: Long,
    val imageUrl: String,
    val crop: PreviewCrop?
)
