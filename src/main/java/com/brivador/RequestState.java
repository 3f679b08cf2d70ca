/*
 * Whether HTTP requests are running: RequestQueue sets state to 1 when a task is queued, and
 * PayInf.httpRunEnd sets it back to 0 once the queue is empty.
 */
package com.brivador;

public class RequestState {
    private static final RequestState INSTANCE = new RequestState();

    public volatile int state = 0;

    public static RequestState getInstance() {
        return INSTANCE;
    }
}
