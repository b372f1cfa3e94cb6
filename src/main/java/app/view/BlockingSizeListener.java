/*
 * onSize runs on the reader's thread and blocks on this object's monitor until the posted
 * SignalRunnable has applied the size on the UI thread.
 */
package app.view;

/**
 * Size listener of a local playback: applies a new video size on the UI thread and blocks the
 * reader until it is applied.
 */
class BlockingSizeListener implements SizeListener {

  private final VideoSurfaceView view;

  /**
   * owner is accepted but not stored.
   */
  BlockingSizeListener(Player owner, VideoSurfaceView view) {
    this.view = view;
  }

  /**
   * Posts a SignalRunnable, which notifies this object once the size is set.
   */
  @Override
  public void onSize(Player player, int width, int height) {
    synchronized (this) {
      view.post(new SignalRunnable(this, view, width, height, this));
      try {
        // wait releases the monitor taken above, which lets the notify acquire it. Because the
        // post happens inside the lock, the notify cannot arrive before the wait starts.
        wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
        Thread.currentThread().interrupt();
      }
    }
  }
}
