/*
 * Key function that returns null for every item it is given.
 */
package com.synerel.two_d_online

object RangeSummaryTableNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
