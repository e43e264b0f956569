package com.nordavia.app.ui

import com.nordavia.app.data.Billing

/** Load the plans shown before opening the paywall. */
internal fun fetchPlusPlans(): List<Billing.Plan> = Billing.plans()
