package com.synerel.two_d_online

/** Loads the account data for the given week. */
private suspend fun fetchAccountForWeek(
    userId: Int,
    weekStart: String,
    weekEnd: String
): MyAccountResponse? = fetchMyAccount(userId, weekStart, weekEnd)
