/*
 * Stand-in for WebSphere, which cannot be had here: only what WebSphereJSPProcessor reaches.
 */
package com.ibm.ws.webcontainer.util;

/**
 * Finds files in the extended document roots
 */
public class ExtendedDocumentRootUtils
{
}
