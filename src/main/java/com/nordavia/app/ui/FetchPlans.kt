package com.nordavia.app.ui

import com.nordavia.app.data.Billing

/** Load the plan list from billing. */
internal fun fetchPlans(): List<Billing.Plan> = Billing.plans()
