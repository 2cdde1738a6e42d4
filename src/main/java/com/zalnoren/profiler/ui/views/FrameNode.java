/*
 * Tree node for one method frame under a thread that delegates its title, owner, count, url, host
 * and file to the wrapped FrameInfo. A null frame is allowed: every text getter then returns the
 * unknownFrame message and the count is zero.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.model.Metadata;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.ThreadInfo;

/**
 * Represents method frame node.
 */
final class FrameNode extends ViewNode implements Metadata {

  FrameNode(ThreadInfo thread, FrameNode parent, FrameInfo frame, int depth) {
    super(thread, parent, depth);
    this.frame = frame;
  }

  public String getTitle() {
    return (frame == null) ? NLSMessages.unknownFrame : frame.getTitle();
  }

  public String getOwner() {
    return (frame == null) ? NLSMessages.unknownFrame : frame.getOwner();
  }

  public int getCount() {
    return (frame == null) ? 0 : frame.getCount();
  }

  public String getUrl() {
    return (frame == null) ? NLSMessages.unknownFrame : frame.getUrl();
  }

  public String getHost() {
    return (frame == null) ? NLSMessages.unknownFrame : frame.getHost();
  }

  public String getFile() {
    return (frame == null) ? NLSMessages.unknownFrame : frame.getFile();
  }

  /**
   * Two nodes are equal only when they hold the same inherited owner reference and the same
   * FrameInfo instance, both compared by identity; no other inherited state takes part.
   */
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    else if (o instanceof FrameNode) {
      FrameNode other = (FrameNode)o;
  
      return owner == other.owner && frame == other.frame;
    }
    else {
      return false;
    }
  }

  static FrameInfo getFrame(FrameNode node) {
    return node.frame;
  }

  private final FrameInfo frame;

}
