/*
 * Pairs a string-to-string router map with a list of tag strings.
 */
package com.quatator.route.mode

data class SupportRouterListData(
    val routers: Map<String, String>,
    val tags: List<String>
)
