/*
 * Singleton that caps how many request tasks run at once. enqueue adds a task to the pending list
 * and starts one on a new thread while fewer than five are running; onComplete removes a finished
 * task and starts the next pending one. Tasks start in the order they were added, and
 * PayInf.httpRunEnd is called when both lists become empty.
 */
package com.brivador;

import com.brivador.inf.PayInf;

import java.util.ArrayList;
import java.util.List;

public class RequestQueue {
    private static final String LOG_TAG = RequestQueue.class.getSimpleName();

    private List<Runnable> runningTasks;

    private List<Runnable> pendingTasks;

    public static RequestQueue getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The instance is created when getInstance first loads this holder class, and class
     * initialization makes that happen only once.
     */
    private static class InstanceHolder {
        static final RequestQueue INSTANCE = new RequestQueue();
    }

    private RequestQueue() {
        runningTasks = new ArrayList<Runnable>();
        pendingTasks = new ArrayList<Runnable>();
    }

    /**
     * Starts at most one task per call, always the oldest pending one.
     */
    private void startNext() {
        Logger.d(LOG_TAG, "startNext");

        if (pendingTasks.isEmpty()) {
            return;
        }

        if (0 < pendingTasks.size()) {
            try {
                Runnable runnable = pendingTasks.get(0);
                pendingTasks.remove(0);

                runningTasks.add(runnable);

                new Thread(runnable).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void enqueue(Runnable httpRequestTask) {
        Logger.d(LOG_TAG, "push");

        try {

            RequestState.getInstance().state = 1;

            pendingTasks.add(httpRequestTask);

            // At most five requests run at once
            if (runningTasks.size() < 5) {
                startNext();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void onComplete(Runnable httpRequestTask) {
        Logger.d(LOG_TAG, "didComplete");

        try {
            // Removal matches by equals, which here is the same object that run passes in.
            runningTasks.remove(httpRequestTask);

            startNext();

            if (pendingTasks.size() == 0
                    && runningTasks.size() == 0) {
                PayInf.httpRunEnd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
