/*
 * Keeps one Player per path in a static map and drives playback of that path through a
 * PlaybackController. prepare opens the path, routes stream 0 to a video MediaRenderer and streams
 * 1 and 2 to an audio one, starts the renderers and then the controller, and stores the controller
 * in session. isPrepared and the track methods read that field. Renderer events come back through
 * handleEvent, which maps codes to PlayerError for the ErrorListener, and release tears everything
 * down.
 */
package app.view;

import android.content.Context;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.Map;

public class Player implements EventHandler {

  /**
   * Cache keyed by path. Entries are never removed, so getInstance returns the same Player even
   * after release.
   */
  private static final Map instances = new HashMap();
  private String path;
  private MediaRenderer videoHandler;
  private MediaRenderer audioHandler;
  private AudioTrack audioTrack;
  private ErrorListener listener;
  /**
   * Non-null only once prepare has wired and started a video stream; release sets it back to null.
   */
  private PlaybackController session;

  private Player(String path) {
    this.path = path;
  }

  public static Player getInstance(String path) {
    Player player;
    if (instances.containsKey(path)) {
      player = (Player) instances.get(path);
    } else {
      player = new Player(path);
      instances.put(path, player);
    }

    return player;
  }

  /**
   * Closes the controller before releasing the renderers it feeds. The Player stays in the cache
   * and keeps its listener, so it can be prepared again.
   */
  public void release() {
    if (session != null) {
      session.close();
      session = null;
    }
    if (audioHandler != null) {
      audioHandler.release();
      audioHandler = null;
    }
    if (audioTrack != null) {
      audioTrack.stop();
      audioTrack.release();
      audioTrack = null;
    }
    if (videoHandler != null) {
      videoHandler.release();
      videoHandler = null;
    }
  }

  /**
   * Stream 0 goes to the video renderer; streams 1 and 2 share one audio renderer. The session is
   * kept only when open returns 0 and a video stream exists. Otherwise it is closed with its audio
   * renderer and isPrepared stays false.
   */
  public void prepare(
      Context context, ErrorListener listener, VideoSurfaceView videoSurfaceView, SeekBar seekBar) {
    PlaybackController session = new PlaybackController();
    session.setSeekBar(seekBar);

    this.listener = listener;
    // Only a zero result counts as success; any other value skips setup, and the new controller is
    // closed further down.
    int retCode = session.open(path);
    if (retCode == 0) {
      if (session.hasStream(0)) {
        // 创建渲染引擎
        videoSurfaceView.setHWDecodeEnable(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_use_soft_decoder", false));
        // Decode mode was set on the view just above: hardware unless the key_use_soft_decoder
        // preference is true. It is fixed before the renderer is built.
        videoHandler = MediaRenderer.createVideo(context, videoSurfaceView, this);
        session.setSink(0, videoHandler);
        session.setListener(new BlockingSizeListener(this, videoSurfaceView));
      }

      if (session.hasStream(1) || session.hasStream(2)) {
        audioHandler = MediaRenderer.createAudio(context, this);
        if (session.hasStream(1)) {
          session.setSink(1, audioHandler);
        }

        if (session.hasStream(2)) {
          session.setSink(2, audioHandler);
        }
      }

      if (videoHandler != null) {
        // 设置事件回调处理类
        videoHandler.setEventHandler(this);
        // 设置要播放的视频的进度条对象
        videoHandler.setSeekBar(seekBar);
        videoHandler.start("VideoHandler", session.getStreamShare());
        if (audioHandler != null) {
          // 设置事件回调处理类
          audioHandler.setEventHandler(this);
          audioHandler.start("AudioHandler", session.getStreamShare());
        }

        // The controller starts only after both renderers have been started on its stream share.
        session.start();
        // 令线程让步
        Thread.yield();
        // 设置需要播放的会话session为当前的session对象
        this.session = session;
      }
    }
    // The field is assigned only at the end of the video branch, so a mismatch means setup stopped
    // early and this controller is discarded.
    if (this.session != session) {
      session.close();
      if (audioHandler != null) {
        audioHandler.release();
        audioHandler = null;
      }
    }
  }

  public void setTrackEnabled(TrackType type, boolean enabled) {
    PlaybackController current = session;
    if (current != null) {
      // IV, or any type not listed, maps to stream 0.
      int id = 0;
      switch (type) {
        case IA:
          id = 1;
          break;
        case OA:
          id = 2;
          break;
      }
      current.setStreamEnabled(id, enabled);
    }
  }

  @Override
  public boolean handleEvent(int code) {
    PlayerError e = null;
    // 0xfffffff8 is -8 as a signed int. Any other code leaves e null, so the listener receives
    // null; with no listener the event is reported as unhandled.
    switch (code) {
        // end of file
      case 0xfffffff8:
        e = PlayerError.END_OF_FILE;
        break;
        // decode video error
      case 3000:
        e = PlayerError.DECODE_VIDEO_ERROR;
        break;
        // decode audio error
      case 3001:
        e = PlayerError.DECODE_AUDIO_ERROR;
        break;
    }
    return listener != null ? listener.onError(this, e) : false;
  }

  public boolean isTrackEnabled(TrackType type) {
    boolean enabled = false;
    PlaybackController current = session;
    if (current != null) {
      int id = 0;
      switch (type) {
        default:
          break;
        case IA:
          id = 1;
          break;
        case OA:
          id = 2;
          break;
      }
      enabled = current.isStreamEnabled(id);
    }

    return enabled;
  }

  /** @return 播放器底层是否已经准备好 */
  public boolean isPrepared() {
    return session != null;
  }
}
