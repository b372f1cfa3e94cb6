/*
 * Track kinds; Player maps IA to stream 1, OA to 2, others to 0.
 */
package app.view;

public enum TrackType {
  IV,
  IA,
  OA
  ;

}
