/*
 * Stand-in for WebLogic, which cannot be had here: only what WebLogicJSPProcessor reaches.
 */
package weblogic.utils.classloaders;

/**
 * Finds classes and resources for a class loader
 */
public interface ClassFinder
{
}
