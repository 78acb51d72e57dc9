/*
 * Declares an empty abstract class with no members or behaviour of its own.
 */
package org.cocos2dx.javascript.webview.view;

public abstract class a_2 {}
