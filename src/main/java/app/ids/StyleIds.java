/*
 * Holds three public static integer ids that the static block sets once, when the class is first
 * initialized. The class is abstract, so callers read the fields directly.
 */
package app.ids;

public abstract class StyleIds {

  public static int amu_Bubble_TextAppearance_Dark;
  public static int amu_Bubble_TextAppearance_Light;
  public static int amu_ClusterIcon_TextAppearance;

  static {
    amu_Bubble_TextAppearance_Dark = 2131755404;
    amu_Bubble_TextAppearance_Light = 2131755405;
    amu_ClusterIcon_TextAppearance = 2131755406;
  }
}
