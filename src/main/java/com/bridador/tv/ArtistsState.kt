package com.bridador.tv

import org.json.JSONObject

/** The artists directory as left: search, role, the people loaded, the next page and where focus was. */
class ArtistsState(
    var search: String = "",
    var role: String = "all",
    var people: List<JSONObject> = emptyList(),
    var nextPage: Int? = null,
    var ready: Boolean = false,
    var firstVisible: Int = 0,
    var focusId: String? = null,
)

/** One artist's page as left: the profile loaded, scroll, sort of the works and the work opened last. */
class ArtistState(
    var profile: ArtistProfile? = null,
    var scrollY: Int = 0,
    var sort: String = "latest",
    var focusedWork: String? = null,
)

/** An artist ("person": name, name_en, image, description, is_actor, is_director) and a page of works. */
data class ArtistProfile(val person: JSONObject, val works: List<JSONObject>, val nextPage: Int?)

/** A page of the artists listing. */
data class ArtistDirectory(val people: List<JSONObject>, val nextPage: Int?)
