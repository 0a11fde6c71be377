package com.quatator.route.mode

/**
 * Body of delete_account: the SMS code sent for it.
 */
data class LogoutReqData(val code: String)
