package com.quatator.route.util

 /**
  * A callback that does nothing, so the message it receives is discarded.
  */
 object CheckResultCallback : ((String?) -> Unit) {
    override fun invoke(message: String?) {
    }

}
