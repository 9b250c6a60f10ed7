/*
 * Captures the arguments and flag words of one update-dialog call in public final fields. When
 * invoked with a composer and a change mask, it passes all of them to
 * ComponentsKt.repeatUpdateDialog and returns that call's result.
 */
package com.bratenex.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Holds every argument of one composable call, so the same call can be repeated with identical
 * values when recomposition is requested.
 */
public final class UpdateDialogRestartLambda implements Function2 {
    /**
     * These fields are final and set only in the constructor, so every invoke forwards exactly the
     * values captured there.
     */
    public final String updateMessage;
    public final String versionName;
    public final boolean isForce;
    public final int downloadProgress;
    public final Function0 onDownloadClick;
    public final Function0 onDismissRequest;
    /**
     * changed and defaults are the flag words stored from the first call; they are passed
     * alongside the flags each invoke receives, not replaced by them.
     */
    public final int changed;
    public final int defaults;

    public UpdateDialogRestartLambda(String updateMessage, String versionName, boolean isForce, int downloadProgress,
            Function0 onDownloadClick, Function0 onDismissRequest, int changed, int defaults) {
        this.updateMessage = updateMessage;
        this.versionName = versionName;
        this.isForce = isForce;
        this.downloadProgress = downloadProgress;
        this.onDownloadClick = onDownloadClick;
        this.onDismissRequest = onDismissRequest;
        this.changed = changed;
        this.defaults = defaults;
    }

    // Recomposition callback: forwards the captured arguments together with the composer.
    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        // The two arguments are cast without checks, so a non-Composer or non-Integer value throws
        // ClassCastException here.
        return ComponentsKt.repeatUpdateDialog(updateMessage, versionName, isForce, downloadProgress, onDownloadClick,
                onDismissRequest, changed, defaults, (Composer) composer, (Integer) changedFlags);
    }
}
