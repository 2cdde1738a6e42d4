/*
 * Listener for start, stop, marker events, errors, progress steps and ranges. Its only method with
 * a return value is isCancelled, which gives a boolean for an event code.
 */
package com.zalnoren.profiler.io;

public interface ProgressListener {

    public void onStart();

    public void onStop();

    public void onEvent(Marker marker);

    public void onError(Throwable throwable);

    public void onProgress(int type);

    public void onStep(int type);

    public void onRange(int start, int end);

    public void onRangeEnd(int min, int max);

    public boolean isCancelled(int event);

}
