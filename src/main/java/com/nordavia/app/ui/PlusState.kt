package com.nordavia.app.ui

import com.nordavia.app.data.Billing

/** UI state for the NordaVia Plus membership sheet. */
data class PlusState(
    val sheet: Boolean = false,
    val busy: Boolean = false,
    val waitingForUpgrade: Boolean = false,
    val plans: List<Billing.Plan> = emptyList(),
    val selected: String? = null,
    val error: String? = null,
)
