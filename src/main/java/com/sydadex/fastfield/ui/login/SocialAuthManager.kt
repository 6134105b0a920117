package com.sydadex.fastfield.ui.login

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled task cancels the waiting coroutine, so the caller gets a CancellationException
    // instead of a result.
    addOnCanceledListener { cont.cancel() }
}
