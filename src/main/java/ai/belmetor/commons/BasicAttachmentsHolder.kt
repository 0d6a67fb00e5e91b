/*
 * Stores attachments in a private mutable list. Assigning attachments copies the given list, and
 * addAttachment builds an Attachment from a Uri and appends it.
 */
package ai.belmetor.commons

import ai.belmetor.commons.logging.logWarning
import ai.belmetor.library.model.Attachment
import android.net.Uri

/**
 * [AttachmentsHolder] that keeps its attachments in an in-memory list.
 */
class BasicAttachmentsHolder : AttachmentsHolder {

    private var internalAttachments: MutableList<Attachment> = ArrayList()

    override var attachments: List<Attachment>
        get() = internalAttachments
        set(value) {
            // Copying keeps later changes to the caller's list out of this holder.
            internalAttachments = ArrayList(value)
        }

    override fun addAttachment(
        uri: Uri?,
        type: Attachment.Type,
        isEncrypted: Boolean
    ) {
        // A null uri logs a warning and returns without adding anything. A null last segment or
        // path leaves that field unset.
        val attachment = uri?.let { fileUri ->
            Attachment().apply {
                fileUri.lastPathSegment?.let { name = it }
                fileUri.path?.let { localPath = it }
                this.type = type
                this.isEncrypted = isEncrypted
            }
        } ?: run {
            logWarning("Adding attachment with a null Uri, ignored.")
            return
        }

        internalAttachments.add(attachment)
    }
}
