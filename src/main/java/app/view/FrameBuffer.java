/*
 * Holds a scratch pixel buffer for software video decoding, which MediaRenderer reallocates
 * whenever a frame exceeds its stored width or height.
 */
package app.view;

public class FrameBuffer
{
    final MediaRenderer owner;
    public int width;
    public int height;
    public byte[] pixels;

    public FrameBuffer(MediaRenderer owner)
    {
        this.owner = owner;
    }

    public boolean fits(int width, int height)
    {
        return this.width >= width && this.height >= height;
    }

    public void allocate(int width, int height)
    {
        this.width = width;
        this.height = height;

        // A zero dimension leaves pixels null; otherwise two bytes per pixel, so 640x480 gives
        // 614400 bytes.
        if (width * height == 0)
            this.pixels = null;
        else
            this.pixels = new byte[width * height * 2];
    }
}
