/*
 * Kinds of playback failure passed from Player.handleEvent to ErrorListener.
 */
package app.view;

public enum PlayerError {
  END_OF_FILE,
  READ_FILE_ERROR,
  DECODE_VIDEO_ERROR,
  DECODE_AUDIO_ERROR
  ;

}
