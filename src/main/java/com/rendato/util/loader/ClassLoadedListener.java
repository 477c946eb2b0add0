/*
 * Callbacks that bracket a round of class changes and report each class loaded, reloaded or
 * unloaded.
 */
package com.rendato.util.loader;

public interface ClassLoadedListener
{
  void beginClassChange();
  void endClassChange();

  void classLoaded(Class newClass);
  void classReloaded(Class oldClass, Class newClass);
  void classUnloaded(Class oldClass);
};
