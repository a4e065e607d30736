package com.ralnerex.android.xms;

final class KillProcessTask implements Runnable {

    final ExitAfterMessageTask exitTask;

    KillProcessTask(ExitAfterMessageTask task) {
        this.exitTask = task;
    }

    @Override
    public final void run() {
        // This ends the whole app process, not just one activity. exitTask is not read here.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
