/*
 * Gives a task a one-shot latch and a timeout in milliseconds, 1000 unless set, so a caller can
 * wait for another thread to signal completion.
 */
package kr.co.fenvalix.doorlock.service;

import android.os.Bundle;
import android.support.annotation.CallSuper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class TimedTask {
    private CountDownLatch latch;
    private long           timeout;
    private long           defaultTimeout;

    TimedTask() {
        this(1000);
    }

    TimedTask(long timeout) {
        defaultTimeout = timeout;
        this.timeout = defaultTimeout;
    }

    // 중간 변경시
    final void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    // 기본 동작
    abstract boolean execute(Bundle b);

    // 전처리 단계
    @CallSuper public boolean prepare(Bundle b) {
        // Restores the default timeout, so a setTimeout meant for the next wait has to come after
        // prepare; true means the latch has not been signalled yet.
        synchronized (this) {
            timeout = defaultTimeout;
            return latch.getCount() > 0;
        }
    }

    final void createLatch() {
        latch = new CountDownLatch(1);
    }

    final void awaitCompletion() throws InterruptedException {
        // Returns when the latch is signalled or after the timeout, whichever comes first.
        latch.await(timeout, TimeUnit.MILLISECONDS);
    }

    // 대기 해제
    final void signalComplete() {
        latch.countDown();
    }

}
