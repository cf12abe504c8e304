/*
 * Content-type function that returns null for every item.
 */
package com.synerel.two_d_online

object MyAccountTableDefaultLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
