/*
 * Suspends until a Play services Task finishes, then resumes with its result, rethrows its
 * failure, or cancels the coroutine if the Task was canceled.
 */
@file:JvmName("RecaptchaTokenProviderKt")

package com.sydadex.fastfield.data

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    addOnCanceledListener { cont.cancel() }
}
