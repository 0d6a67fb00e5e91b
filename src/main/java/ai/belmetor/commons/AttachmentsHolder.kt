/*
 * Contract for an object that exposes a list of attachments and adds one from a Uri.
 */
package ai.belmetor.commons

import ai.belmetor.library.model.Attachment
import android.net.Uri

/**
 * Interface for holding attachments.
 */
interface AttachmentsHolder {

    var attachments: List<Attachment>

    fun addAttachment(
        uri: Uri?,
        type: Attachment.Type,
        isEncrypted: Boolean = false
    )
}
