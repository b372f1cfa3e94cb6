/*
 * Receives Player errors; the boolean it returns becomes the result of Player.handleEvent.
 */
package app.view;

public interface ErrorListener {

  boolean onError(Player player, PlayerError playerError);
}
