package app.viewability;

/**
 * Restartable wrapper around {@link android.os.CountDownTimer} that remembers the remaining time.
 */
public abstract class CountdownTimer {

    /**
     * Holds the initial duration until the first tick, then the last remaining time reported.
     */
    private long millisUntilFinished = 0;
    private long countDownInterval = 0;
    private android.os.CountDownTimer countDownTimer = null;
    private boolean finished = false;

    CountdownTimer(long millisInFuture, long countDownInterval) {
        this.millisUntilFinished = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    /**
     * Built once, on the first start, from the values held at that moment.
     */
    private void createTimer() {
        countDownTimer = new android.os.CountDownTimer(millisUntilFinished,
                countDownInterval) {

            @Override
            public void onFinish() {
                // The subclass callback runs before the flag is set, so isFinished() is still
                // false inside onTimerFinish.
                onTimerFinish();
                finished = true;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                CountdownTimer.this.millisUntilFinished = millisUntilFinished;
                onTimerTick(millisUntilFinished);
            }
        };
    }

    /**
     * Cancelling clears the finished flag.
     */
    final void cancel() {
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        this.finished = false;
    }

    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    abstract void onTimerTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    abstract void onTimerFinish();

    /**
     * Later starts reuse the same platform timer.
     */
    void start() {
        if (this.countDownTimer == null) {
            this.createTimer();
        }
        this.countDownTimer.start();
        this.finished = false;
    }

    void markFinished() {
        this.finished = true;
    }

    boolean isFinished() {
        return this.finished;
    }
}
