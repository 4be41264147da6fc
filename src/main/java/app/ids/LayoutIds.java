/*
 * Holds three public integer ids; the static block gives each one a fixed value on class
 * initialization.
 */
package app.ids;

public abstract class LayoutIds {

  public static int amu_info_window;
  public static int amu_text_bubble;
  public static int amu_webview;

  static {
    amu_info_window = 2131427357;
    amu_text_bubble = 2131427358;
    amu_webview = 2131427359;
  }
}
