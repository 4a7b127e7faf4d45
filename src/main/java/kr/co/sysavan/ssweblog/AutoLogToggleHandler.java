/*
 * Single-argument callback that AutoLogManager registers in SSCore.appStateListeners. It casts its
 * argument to Boolean and passes it as accumulateTtsTime's flush flag: true sends at once, false
 * defers to the worker.
 */
package kr.co.sysavan.ssweblog;

import functions.Function1;

import lambdas.Lambda;

import stdlib.Unit;

public final class AutoLogToggleHandler extends Lambda implements Function1 {
    public static final AutoLogToggleHandler INSTANCE = new AutoLogToggleHandler();

    public AutoLogToggleHandler() {
        super(1);
    }

    @Override
    public final Object invoke(Object o) {
        boolean play = (Boolean) o;
        AutoLogManager.accumulateTtsTime(play);
        return Unit.INSTANCE;
    }

}
