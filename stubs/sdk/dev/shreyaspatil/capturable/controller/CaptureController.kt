// Replacement for the Capturable library (not served by any registry), on Compose's own graphics
// layers: Modifier.capturable records what the composable draws, captureAsync turns it into a bitmap.
package dev.shreyaspatil.capturable.controller

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Each draw re-records the content into the shared remembered layer; captureAsync converts the
 * latest recording to a bitmap on Main.
 */
class CaptureController internal constructor(internal val layer: GraphicsLayer) {
    fun captureAsync(): Deferred<ImageBitmap> =
        CoroutineScope(Dispatchers.Main.immediate).async { layer.toImageBitmap() }
}

@Composable
fun rememberCaptureController(): CaptureController {
    val layer = rememberGraphicsLayer()
    return remember(layer) { CaptureController(layer) }
}

fun Modifier.capturable(controller: CaptureController): Modifier = drawWithContent {
    controller.layer.record { this@drawWithContent.drawContent() }
    drawLayer(controller.layer)
}
