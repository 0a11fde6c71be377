package com.quatator.route

internal fun isRouterHaveAccingGameHandler(
    have: (Boolean) -> Unit,
    gameId: String
) {
    // Always reports false, whatever gameId is.
    have(false)
}
