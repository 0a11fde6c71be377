// Stand-in for the Sobot customer-chat SDK (an outside service, not served by any registry).
package com.sobot.chat.api.model

/**
 * Plain holder: the two mutable fields carry no checks.
 */
class Information {
    var app_key: String = ""
    var partnerid: String = ""
}
