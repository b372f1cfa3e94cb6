/*
 * A peak level and the wall-clock milliseconds it was recorded.
 */
package android.codec;

class LevelState {
    volatile short level;
    volatile long timestamp;

    LevelState() {
    }
}
