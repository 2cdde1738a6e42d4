/*
 * IOException subtype signalling a canceled operation; its only constructor sets a fixed message.
 */
package com.zalnoren.profiler.model;

import java.io.IOException;

public final class OperationCanceledException extends IOException {
	public OperationCanceledException() {
		super("Operation canceled");
	}
}
