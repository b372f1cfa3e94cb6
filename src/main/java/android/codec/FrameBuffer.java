/*
 * Holds the decode thread's output pixels at two bytes per pixel, reallocated when a frame no
 * longer fits.
 */
package android.codec;

public class FrameBuffer{
    public byte[] pixels;
    public int width;
    public int height;

    final VideoDecodeThread owner;

    public FrameBuffer(VideoDecodeThread owner) {
        this.owner = owner;
    }

    public boolean fits(int width, int height) {
        return this.width >= width && this.height >= height;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        // A zero area frees the array; 320x240 otherwise allocates 153600 bytes.
        if (width * height == 0) {
            this.pixels = null;
        } else {
            this.pixels = new byte[((this.width * this.height) * 2)];
        }
    }
}
