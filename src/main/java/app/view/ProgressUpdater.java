/*
 * Runnable that carries a progress value for a renderer's seek bar.
 */
package app.view;

abstract class ProgressUpdater implements Runnable {
    public int progress;

    final MediaRenderer owner;

    ProgressUpdater(MediaRenderer owner) {
        this.owner = owner;
    }
}
