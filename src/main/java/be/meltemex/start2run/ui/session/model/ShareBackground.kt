package be.meltemex.start2run.ui.session.model

import android.net.Uri
import java.io.File

/**
 * A background of the share image: a generic or coach image from the coach assets, or a photo
 * from the camera or the picker.
 */
sealed class ShareBackground {

    abstract val imageUrl: String?

    data class Generic(override val imageUrl: String?) : ShareBackground()

    data class Coach(override val imageUrl: String?) : ShareBackground()

    data class Camera(val file: File) : ShareBackground() {
        override val imageUrl: String? get() = Uri.fromFile(file).toString()
    }
}
