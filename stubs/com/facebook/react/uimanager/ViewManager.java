/* Stand-in for React Native's ViewManager; this project's packages supply none. */
package com.facebook.react.uimanager;

public abstract class ViewManager {}
