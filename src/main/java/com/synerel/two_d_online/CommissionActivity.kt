package com.synerel.two_d_online

/** Holds the sub-users as commission records (id and name) for the ledger; it has no screen. */
class CommissionActivity {

    data class Commission(val commissionId: String, val name: String)

    companion object {
        @Volatile
        var staticCommissionList: List<Commission> = emptyList()
            private set

        fun initializeFromSubUsers(subUsers: List<SubUser>) {
            // Replaced in one assignment, so with @Volatile other threads see the whole old list
            // or the whole new one.
            staticCommissionList = subUsers.map { Commission(it.id.toString(), it.username) }
        }
    }
}
