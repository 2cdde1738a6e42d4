package com.zalnoren.profiler.ui.actions;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;

/**
 * Contains information about all actions and works as their registry.
 * 
 *
 */
public final class ActionRegistry {

  /**
   * Contains the registered actions.
   */
  private static final Map actions = new HashMap();

  /**
   * Registers an action.
   * 
   * @param id the action's identifier
   * @param action action to be registered
   */
  public static void register(String id, IAction action) {
    // Passing a null action unregisters the id.
    if (action == null) {
      actions.remove(id);

      return;
    }

    // The first registration wins. Later actions under the same id are ignored until the id is
    // removed.
    if (actions.get(id) == null) {
      actions.put(id, action);
    }
  }

  /**
   * Gets the registered action by identifier.
   * 
   * @param id the action's identifier
   * @return the identified action or null
   */
  public static IAction get(String id) {
    return (IAction)actions.get(id);
  }

}
