/*
 * Receives the saved snapshot's path, or null when saving failed.
 */
package app.view;

public interface SnapshotCallback {
  void onSaved(String absolutePath);
}
