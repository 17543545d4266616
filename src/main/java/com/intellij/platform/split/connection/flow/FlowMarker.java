package com.intellij.platform.split.connection.flow;

/**
 * Marks points in a control flow by id.
 */
public final class FlowMarker {
  private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(FlowMarker.class.getName());

  private FlowMarker() {
  }

  /**
   * Marks the point with the given id in the trace log.
   */
  public static void mark(String id) {
    LOG.finest(id);
  }
}
