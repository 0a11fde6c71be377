// Stand-in for the JPush SDK's collection settings (not served by any registry).
package cn.jpush.android.data

/**
 * The Builder's cell flag defaults to true and build copies it.
 */
class JPushCollectControl private constructor(val cell: Boolean) {
    class Builder {
        private var cell = true
        fun cell(enable: Boolean) = apply { cell = enable }
        fun build() = JPushCollectControl(cell)
    }
}
