/*
 * Pops the back stack only when the top destination is InstallPluginPage.
 */
package com.quatator.route

fun popInstallPluginPage() {
    if (MainActivity.appNavController?.currentBackStackEntry?.destination?.route == "InstallPluginPage") {
        MainActivity.appNavController?.popBackStack()
    }
}
