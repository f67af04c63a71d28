/* Stand-in for Tray's AppPreferences: the application's one preference module. */
package net.grandcentrix.tray;

import android.content.Context;

import net.grandcentrix.tray.core.AbstractTrayPreference;
import net.grandcentrix.tray.provider.ContentProviderStorage;

public class AppPreferences extends AbstractTrayPreference<ContentProviderStorage> {
  public AppPreferences(Context context) {
    super(context, "tray");
  }
}
