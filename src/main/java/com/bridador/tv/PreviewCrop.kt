package com.bridador.tv

/** The part of a thumbnail sprite that one cue shows (its #xywh fragment), in pixels. */
internal data class PreviewCrop(val x: Int, val y: Int, val width: Int, val height: Int)
