/*
 * Stand-in for WebLogic, which cannot be had here: only what WebLogicJSPProcessor reaches.
 */
package weblogic.utils.classloaders;

/**
 * A finder over class path entries
 */
public class ClasspathClassFinder extends MultiClassFinder
{
}
