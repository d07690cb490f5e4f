/*
 * Stand-in for WebLogic, which cannot be had here: only what WebLogicJSPProcessor reaches.
 */
package weblogic.servlet.internal;

/**
 * Its presence tells JSPProcessorFactory that it runs on WebLogic
 */
public class ServletRequestImpl
{
}
