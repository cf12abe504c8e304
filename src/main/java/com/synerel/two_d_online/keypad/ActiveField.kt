package com.synerel.two_d_online.keypad

/** The keypad input that digits go to. */
enum class ActiveField { Number, Amount, Keyword }
