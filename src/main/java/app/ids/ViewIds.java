/*
 * An abstract holder of three public integer ids that its static block sets to fixed values.
 */
package app.ids;

public abstract class ViewIds {

  public static int amu_text;
  public static int webview;
  public static int window;

  static {
    amu_text = 2131230788;
    webview = 2131230984;
    window = 2131230986;
  }
}
