/*
 * Declares three constant kinds of dispatch media, with no fields or behaviour.
 */
package com.sydadex.fastfield.data.room

enum class DispatchMediaKind {
    SUBMISSION_MEDIA,
    PRELOAD_FIELD,
    DISPATCH_ATTACHMENT,
}
