/*
 * Consumer of frames: it lends reusable frames and accepts filled ones to play.
 */
package app.view;

public interface FrameSink extends EventHandler
{
    VideoFrame obtainFrame(PlaybackController player);
    void submitFrame(VideoFrame frame);
}
