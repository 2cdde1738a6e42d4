/*
 * Labels one thread related to a monitor with fixed blocked, owned and waited flags. Entries are
 * compared by the ThreadInfo they wrap.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.classinfo.ThreadInfo;

/**
 * This class used for threads associated with a given monitor
 */
final class ThreadEntry {

  ThreadEntry(ThreadInfo thread, boolean blocked, boolean owned, boolean waited) {
    this.thread = thread;
    this.blocked = blocked;
    this.owned = owned;
    this.waited = waited;
  }

  public String toString() {
    // owned wins over waited. monitorsDumpViewBlockedThread is chosen when waited is set,
    // monitorsDumpViewWaitedThread when neither flag is set, and blocked does not affect the
    // label.
    String prefix = (owned) ? NLSMessages.monitorsDumpViewOwnedThread : ((waited) ? NLSMessages.monitorsDumpViewBlockedThread : NLSMessages.monitorsDumpViewWaitedThread);

    return new StringBuffer(String.valueOf(prefix)).append(ThreadInfo.nameOf(thread)).toString();
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    else if (o instanceof ThreadEntry) {
      ThreadEntry other = (ThreadEntry)o;

      // Only the thread reference counts, so two entries for one thread with different flags are
      // equal.
      return thread == other.thread;
    }
    else {
      return false;
    }
  }

  static ThreadInfo getThread(ThreadEntry entry) {
    return entry.thread;
  }

  static boolean isBlocked(ThreadEntry entry) {
    return entry.blocked;
  }

  static boolean isOwned(ThreadEntry entry) {
    return entry.owned;
  }

  /**
   * The associated thread.
   */
  private final ThreadInfo thread;

  private final boolean blocked;

  private final boolean owned;

  private final boolean waited;

}
