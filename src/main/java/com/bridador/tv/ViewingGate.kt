package com.bridador.tv

/**
 * The effective rating gate for what this panel shows: whether a profile must be chosen,
 * whether exit is locked, the active profile and its rating [ceiling] ("all" by default).
 */
data class ViewingGate(
    val chooseProfile: Boolean = false,
    val exitLocked: Boolean = false,
    val profileId: String = "",
    val profileName: String = "",
    val profileAvatar: String = "",
    val ceiling: String = "all"
)
