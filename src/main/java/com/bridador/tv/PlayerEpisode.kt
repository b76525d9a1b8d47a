/*
 * One episode's number and whether it can be played online.
 */
package com.bridador.tv

data class PlayerEpisode(val number: Int, val playable: Boolean)
