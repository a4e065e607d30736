/*
 * Runnable whose run calls CobrandingManager.activate on the manager it was built with;
 * activateAsync hands it to TaskExecutor.
 */
package com.ralnerex.android.cobranding;

final class ActivateTask implements Runnable {

    final CobrandingManager manager;

    ActivateTask(CobrandingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        manager.activate();
    }

}
