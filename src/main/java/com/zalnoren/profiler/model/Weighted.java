/*
 * Single-method contract that gives any object an integer weight; KindCodes implements it.
 */
package com.zalnoren.profiler.model;

public interface Weighted {

    public int weight(Object object);

}
