package com.quatator.route

internal fun isRouterHaveAccingGameHandler(
    have: (Boolean) -> Unit,
    error: String
) {
    // Always reports false, whatever the error is.
    have(false)
}
