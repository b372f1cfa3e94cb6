/*
 * Callback that receives a Player's video width and height.
 */
package app.view;

public interface SizeListener {

  void onSize(Player player, int width, int height);
}
