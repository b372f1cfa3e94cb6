/*
 * Applies a decoded frame size to the video view and then wakes one thread waiting on the lock
 * object. A caller can therefore block until the resize has actually been carried out.
 */
package app.view;

class SignalRunnable implements Runnable {

  private final VideoSurfaceView view;
  private final int frameWidth;
  private final int frameHeight;
  private final SizeListener lock;
  final BlockingSizeListener owner;

  SignalRunnable(
      BlockingSizeListener owner, VideoSurfaceView view, int frameWidth, int frameHeight, SizeListener lock) {

    this.owner = owner;
    this.view = view;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.lock = lock;
  }

  @Override
  public void run() {
    view.setVideoSize(frameWidth, frameHeight);
    synchronized (lock) {
      lock.notify();
    }
  }
}
