/*
 * Stores the given product as the view model's selected product each time it is invoked with no
 * arguments.
 */
package com.quatator.route.ui

import com.quatator.route.UserViewModel
import com.quatator.route.mode.Product

internal class SelectProductAction(private val viewModel: UserViewModel,
    private val item: Product) : Function0<Unit> {

    override fun invoke() {
        viewModel.selectedProduct.value = item
    }
}
