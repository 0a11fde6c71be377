package com.quatator.route.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

// Draws text centred vertically at the start of a box of fixed height, with an optional
// colour; bold text is larger and uses a heavier weight.
@Composable
fun FixedText(text: String, color: Color = Color.Unspecified, isBold: Boolean = false, height: Dp) {
    // Only the height is fixed, so the box takes the width of its text.
    Box(modifier = Modifier.height(height), contentAlignment = Alignment.CenterStart) {
        // Leaving color as Unspecified lets Text take its colour from the surrounding theme
        // instead of overriding it.
        Text(text = text, color = color, fontSize = if(isBold) 16.sp else 14.sp, fontWeight = if(isBold) FontWeight.W500 else FontWeight.Normal)
    }
}
