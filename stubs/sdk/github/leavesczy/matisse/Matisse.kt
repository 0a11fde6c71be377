// Replacement for the Matisse image picker (not served by any registry), on the platform's own
// document picker: the same contract and result shape the app uses.
package github.leavesczy.matisse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.contract.ActivityResultContract

/**
 * MatisseContract wraps the platform get-content intent; createIntent keeps the context
 * parseResult later needs to resolve names and types.
 */
sealed class MediaType(val mimeType: String) {
    data object ImageOnly : MediaType("image/*")
}

interface ImageEngine

class CoilImageEngine : ImageEngine

class Matisse(
    val maxSelectable: Int,
    val imageEngine: ImageEngine,
    val mediaType: MediaType,
)

data class MediaResource(val uri: Uri, val path: String, val name: String, val mimeType: String)

class MatisseContract : ActivityResultContract<Matisse, List<MediaResource>?>() {
    private var context: Context? = null

    override fun createIntent(context: Context, input: Matisse): Intent {
        this.context = context
        // maxSelectable only turns multiple selection on above 1; no upper count is enforced.
        return Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.mediaType.mimeType)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.maxSelectable > 1)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<MediaResource>? {
        if (resultCode != Activity.RESULT_OK || intent == null) return null
        val uris = intent.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
            ?: listOfNotNull(intent.data)
        return uris.map { uri ->
            val resolver = context?.contentResolver
            val name = resolver?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment.orEmpty()
            MediaResource(uri, uri.path.orEmpty(), name, resolver?.getType(uri) ?: "image/*")
        }
    }
}
