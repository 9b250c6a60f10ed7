package com.bratenex.ui

// Rethrows the given throwable without declaring it.
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // Cast to erased T is unchecked at runtime, so the original throwable propagates.
    throw thrown as T
}
