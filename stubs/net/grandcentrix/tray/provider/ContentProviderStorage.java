/* Stand-in for Tray's ContentProviderStorage, named only as a type parameter here. */
package net.grandcentrix.tray.provider;

public class ContentProviderStorage {}
