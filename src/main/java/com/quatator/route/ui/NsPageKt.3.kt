package com.quatator.route.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// A row that spreads three speed test items across the available width.
@Composable
fun ShowAccDelayView(modifier: Modifier = Modifier) {
    // Without fillMaxWidth the row would only wrap its items, leaving SpaceAround no spare width
    // to share between them; the caller's modifier applies first.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SpeedTestItemView(1)
        SpeedTestItemView(2)
        SpeedTestItemView(3)
    }
}
