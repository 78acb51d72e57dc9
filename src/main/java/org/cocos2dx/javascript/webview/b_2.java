/*
 * Declares an empty abstract class in the webview package; it has no members.
 */
package org.cocos2dx.javascript.webview;

public abstract class b_2 {}
