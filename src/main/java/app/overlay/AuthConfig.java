package app.overlay;

import android.content.Context;
import android.content.res.Resources;

import com.att.rs.R;

import auth.DefaultAuthActivity;
import logging.Logger;

/**
 * Authentication-screen display flags and the activity used for PIN authentication.
 *
 * Values are loaded from resources via {@link #loadConfig(Context)}.
 */
public class AuthConfig
{
  // ACL
  // Display the app name
  public static boolean showAppNameAcl = true;

  /**
   * These flags stay true until loadConfig() overwrites them.
   */
  public static boolean showLac = true;
  public static boolean showCellId = true;
  public static boolean showLocation = true;

  /** Activity class name used until {@link #loadConfig(Context)} reads the configured one. */
  private static String authActivityName = "com.lannotia.remotecontrol.dialogs.Authentication";

  public static String getAuthActivityName()
  {
    return authActivityName;
  }

  /**
   * Resolves the concrete authentication activity class, falling back to {@link DefaultAuthActivity}
   * if the configured class cannot be loaded.
   */
  public static Class getAuthActivityClass()
  {
    try
    {
      return Class.forName(authActivityName);
    }
    catch (ClassNotFoundException nf)
    {
      Logger.logException(nf);
      return DefaultAuthActivity.class;
    }
  }

  /**
   * Loads the configuration values from the resources.
   */
  public static void loadConfig(Context ctx)
  {
    // Replaces every static value at once. Readers that run before this call see the defaults.
    Resources r = ctx.getResources();
    showAppNameAcl = r.getBoolean(R.bool.showAppNameACL);
    showLac = r.getBoolean(R.bool.showLAC);
    showCellId = r.getBoolean(R.bool.showCellId);
    showLocation = r.getBoolean(R.bool.showLocation);

    // Class.forName needs a fully qualified name. Any other value makes getAuthActivityClass()
    // fall back to DefaultAuthActivity.
    authActivityName = r.getString(R.string.pin_auth_activity);
  }
}
