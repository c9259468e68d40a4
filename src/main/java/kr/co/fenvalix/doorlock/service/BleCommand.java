/*
 * Pairs a command type with the TimedTask that carries it out and the Bundle of arguments it is
 * given. Each lifecycle method forwards to that task, so run must come before start, await and
 * complete, because only run creates the latch they use.
 */
package kr.co.fenvalix.doorlock.service;

import android.os.Bundle;

final class BleCommand {
    private Bundle   extras;
    private TimedTask task;
    private CommandType type;

    enum CommandType {
        SCAN_START, SCAN_STOP, CONNECT, DISCONNECT, READ_RSSI, WRITE_DATA,
    }

    private BleCommand(CommandType type, TimedTask task) {
        this.type = type;
        this.task = task;
    }

    BleCommand(CommandType type, TimedTask task, Bundle b) {
        this(type, task);
        this.extras = b;
    }

    // getter
    final CommandType getType() {
        return type;
    }

    final boolean run() {
        task.createLatch();
        return task.execute(extras);
    }

    final void start() {
        task.prepare(extras);
    }

    final void await() throws InterruptedException {
        task.awaitCompletion();
    }

    final void complete() {
        task.signalComplete();
    }

    @Override public final boolean equals(Object o) {
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        BleCommand cmd = (BleCommand) o;

        // Only the type is compared, so two commands of the same type count as equal whatever
        // their task or extras.
        return (type == cmd.type);
    }

    @Override public final String  toString() {
        return type.toString();
    }

}
