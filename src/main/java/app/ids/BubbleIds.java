/*
 * Holds two public integer ids that the static block sets when the class initializes.
 */
package app.ids;

public abstract class BubbleIds {

  public static int amu_bubble_mask;
  public static int amu_bubble_shadow;

  static {
    amu_bubble_mask = 2131165263;
    amu_bubble_shadow = 2131165264;
  }
}
