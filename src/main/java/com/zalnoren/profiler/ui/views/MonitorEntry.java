/*
 * Describes one monitor as seen from a thread in the monitors dump. It holds fixed owner, waiting,
 * blocking and detailed flags, plus a lock count that starts at one and grows through addLock.
 * toString builds the label from a state prefix and the monitor description, and adds a repeat
 * suffix once the lock count passes one.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.dump.monitor.MonitorRecord;

import java.text.MessageFormat;

/**
 * Monitor thread properties
 */
final class MonitorEntry {

  MonitorEntry(MonitorRecord monitor, boolean owner, boolean waiting, boolean blocked, boolean detailed) {
    this.monitor = monitor;
    this.owner = owner;
    this.waiting = waiting;
    this.blocking = blocked;
    this.detailed = detailed;
    lockCount = 1;
  }

  private void incrementLockCount() {
    ++lockCount;
  }

  public String toString() {
    String name = MonitorsDumpView.toDescription(monitor, detailed);

    // The suffix appears only from the second lock on. With lockCount 3,
    // monitorsDumpViewLockedTimes formatted with 3 is appended to the description.
    if (lockCount > 1) {
      name = new StringBuffer(String.valueOf(name)).append(MessageFormat.format(NLSMessages.monitorsDumpViewLockedTimes, new Integer(lockCount))).toString();
    }
    // waiting is checked first and blocking second; the third message is used when neither is set.
    // The owner flag plays no part in the prefix.
    String prefix = (waiting) ? NLSMessages.monitorsDumpViewOwnsMonitor : ((blocking) ? NLSMessages.monitorsDumpViewBlocksMonitor : NLSMessages.monitorsDumpViewWaitsMonitor);

    return new StringBuffer(String.valueOf(prefix)).append(name).toString();
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    else if (o instanceof MonitorEntry) {
      MonitorEntry other = (MonitorEntry)o;

      // Equality is by monitor identity only, so entries for the same MonitorRecord are equal even
      // when their flags or lock counts differ.
      return monitor == other.monitor;
    }
    return false;
  }

  static MonitorRecord getMonitor(MonitorEntry entry) {
    return entry.monitor;
  }

  static boolean isWaiting(MonitorEntry entry) {
    return entry.waiting;
  }

  static boolean isOwner(MonitorEntry entry) {
    return entry.owner;
  }

  static boolean isDetailed(MonitorEntry entry) {
    return entry.detailed;
  }

  static void addLock(MonitorEntry entry) {
    entry.incrementLockCount();
  }

  static boolean isBlocking(MonitorEntry entry) {
    return entry.blocking;
  }

  private final MonitorRecord monitor;
  private final boolean owner;
  private final boolean waiting;
  private final boolean blocking;
  private final boolean detailed;
  private int lockCount;

}
