package com.nordavia.app.data

/**
 * A minimal view of the signed-in NordaVia account: its email, plan tier and
 * whether it is paying.
 */
data class Account(
    val email: String,
    val tier: String,
    val paying: Boolean,
)
