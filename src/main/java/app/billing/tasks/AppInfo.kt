package app.billing.tasks

/** A value about the app, as BillingTask's create (kind 0) gives it. */
data class AppInfo(val packageName: String, val version: String)
