package com.synerel.two_d_online.ledger

/** A broker that numbers can be passed on to. */
data class Broker(val name: String)
