package com.synerel.two_d_online

import org.json.JSONObject

/** Today's front numbers (closed leading digits) of the selected session. */
class ViewFrontNumbersActivity : ViewClosedNumbersActivity() {

    override val address = "https://backend-host.example/backend/get_front_numbers.php"
    override val screenTitle = "ထိပ်ပိတ် ဂဏန်းများ"

    /**
     * A missing "id" or "number" key throws JSONException here instead of giving a default.
     */
    override fun numberOf(item: JSONObject): String =
        FrontNumber(item.getInt("id"), item.getString("number")).number
}
