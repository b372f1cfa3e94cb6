/*
 * Receives integer event codes; a true return asks the caller to wait instead of stopping.
 */
package app.view;

public interface EventHandler {
    boolean handleEvent(int event);
}
