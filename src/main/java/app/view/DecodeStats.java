/*
 * Two counters for software video decoding, shared by every MediaRenderer and zeroed by each
 * start.
 */
package app.view;

class DecodeStats
{
    int decodedFrames;
    long totalDecodeMillis;
}
