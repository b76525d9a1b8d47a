package com.bridador.tv

import org.json.JSONObject

// انتخاب یک مورد در صفحهٔ کشف جزئیات آن را باز می‌کند و بازگشت
// به همان حالت کشف است.
internal class DiscoveryItemSelected(
    private val activity: MainActivity,
    private val state: DiscoveryState,
) : Function1<JSONObject, Unit>
{
    override fun invoke(item: JSONObject) {
        // Back returns to discovery with the captured state rather than a fresh one.
        activity.detail(item) { activity.discovery(state) }
    }
}
