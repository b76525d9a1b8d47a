package com.bridador.tv

import org.json.JSONObject

// انتخاب عنوانی از مجموعه جزئیات آن را باز می‌کند و بازگشت
// دوباره همان مجموعه را با همان حالت نشان می‌دهد.
internal class CollectionChoiceHandler(
    private val activity: MainActivity,
    private val item: JSONObject,
    private val state: CollectionDetailState,
    private val returnTo: () -> Unit,
) : Function1<JSONObject, Unit>
{
    override fun invoke(chosen: JSONObject) {
        // Back from detail reopens this collection with its state and returnTo, unwinding one
        // level.
        activity.detail(chosen) { activity.collection(item, state, returnTo) }
    }
}
