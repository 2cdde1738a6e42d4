/*
 * Callback that receives a ProfilerTarget through onTargetChanged.
 */
package com.zalnoren.profiler.ui;

public interface TargetListener {
	void onTargetChanged(ProfilerTarget target);
}
