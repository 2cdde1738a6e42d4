package com.zalnoren.profiler.ui.dialogs;

/**
 * Abstraction for a task that returns a result.
 */
public abstract class ResultTask implements Runnable {
    
    /**
     * Executed task returns this result. 
     */
    public Object result;
    
    /**
     * Constructor. 
     */
    private ResultTask() {
        // The private constructor combined with the package constructor restricts subclassing to
        // this package.
        super();
    }

    /**
     * Constructor used by the task implementations of this package.
     */
    protected ResultTask(ResultTask unused) {
        this();
    }
}
