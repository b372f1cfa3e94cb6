/*
 * Two stream quality levels; VideoChannel defaults to baseline.
 */
package app.device;

public enum StreamQuality {
    baseline, high
}
