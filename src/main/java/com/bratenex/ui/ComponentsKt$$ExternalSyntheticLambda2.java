package com.bratenex.ui;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Holds every argument of one composable call, so the same call can be repeated with identical
 * values when recomposition is requested.
 */
public final class ComponentsKt$$ExternalSyntheticLambda2 implements Function2 {
    public final String firstText;
    public final String secondText;
    public final boolean flag;
    public final int number;
    public final Function0 firstAction;
    public final Function0 secondAction;
    public final int changed;
    public final int defaults;

    public ComponentsKt$$ExternalSyntheticLambda2(String firstText, String secondText, boolean flag, int number,
            Function0 firstAction, Function0 secondAction, int changed, int defaults) {
        this.firstText = firstText;
        this.secondText = secondText;
        this.flag = flag;
        this.number = number;
        this.firstAction = firstAction;
        this.secondAction = secondAction;
        this.changed = changed;
        this.defaults = defaults;
    }

    // Recomposition callback: forwards the captured arguments together with the composer.
    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        // The two arguments are cast without checks, so a non-Composer or non-Integer value throws
        // ClassCastException here.
        return ComponentsKt.$r8$lambda$_BxwNO6708_wiP5unnUraWx_ADg(firstText, secondText, flag, number, firstAction,
                secondAction, changed, defaults, (Composer) composer, (Integer) changedFlags);
    }
}
