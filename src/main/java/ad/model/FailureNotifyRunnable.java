/*
 * Runs on the main thread after a failed fetch and calls the handler's handleUrl with its
 * FailureRunnable's section URL.
 */
package ad.model;

class FailureNotifyRunnable implements Runnable {
    final FailureRunnable failureRunnable;

    FailureNotifyRunnable(FailureRunnable failureRunnable) {
        this.failureRunnable = failureRunnable;
    }

    @Override
    public void run() {

        this.failureRunnable.handler.handleUrl(this.failureRunnable.section.getSectionUrl());
    }
}
