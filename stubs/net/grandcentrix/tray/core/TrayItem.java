/* Stand-in for Tray's TrayItem, named only as a type parameter here. */
package net.grandcentrix.tray.core;

public class TrayItem {}
