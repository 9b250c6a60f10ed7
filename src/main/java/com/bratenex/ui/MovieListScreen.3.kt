package com.bratenex.ui

import androidx.compose.runtime.MutableState
import com.bratenex.data.Movie

// Small read and write helpers for the screen's state holders: the current action, the movie list,
// loading flags, the error message, the countdown, the current page and the last-page flag.

// ---------------------------------------------------------------------------
// Helper to read/write via `by` delegation from state holders
// ---------------------------------------------------------------------------

private var MutableState<String>.currentActionWriter: String get() = value; set(v) { value = v }
/**
 * Readable across the module, but the private setter allows writes only from this file.
 */
internal var MutableState<List<Movie>>.moviesReader: List<Movie> get() = value; private set(v) { value = v }
private var MutableState<Boolean>.isLoadingWriter: Boolean get() = value; set(v) { value = v }
private var MutableState<Boolean>.isLoadingMoreWriter: Boolean get() = value; set(v) { value = v }
private var MutableState<String>.errorWriter: String get() = value; set(v) { value = v }
private var MutableState<Int>.countdownWriter: Int get() = value; set(v) { value = v }
/**
 * Extensions bind by type, not by holder, so any MutableState<Int>, the countdown included, also
 * has this reader. The private setter allows writes only from this file.
 */
internal var MutableState<Int>.currentPageReader: Int get() = value; private set(v) { value = v }
private var MutableState<Boolean>.isLastPageWriter: Boolean get() = value; set(v) { value = v }
