/*
 * Shows decoded video on a SurfaceView in one of two modes. In hardware mode, start configures an
 * H.264 MediaCodec on the view's surface, and decodeFrame feeds it frames and paces their release.
 * In software mode, a decoder thread borrows frameBitmap through obtainBitmap and hands it back to
 * onBitmapReady to be drawn. The rendering flag and this object's monitor pass frameBitmap between
 * that thread and the main-thread readers: getLatestBitmap, snapshots and surfaceChanged. Surface
 * callbacks keep destroyed up to date and draw the placeholder, onMeasure fits the view to the
 * video aspect ratio, and stop releases the codec or repaints the placeholder.
 */
package app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.dispatch.EncodedFrame;
import junit.framework.Assert;
import util.FileUtils;

public abstract class VideoSurfaceView
    extends SurfaceView
    implements android.codec.FrameRenderer, android.view.SurfaceHolder.Callback {

  /**
   * Prefix of generated snapshot file names; saveSnapshot uses String.valueOf, so null becomes the
   * text "null".
   */
  protected String pictureName;
  protected String pictureConfigPath;
  protected String picturePath;
  protected Drawable placeholder;
  public int videoWidth;
  protected int videoHeight;
  /**
   * A value of 1 turns off aspect fitting in onMeasure.
   */
  private byte scaleMode;
  private ByteBuffer inputBuffers[];
  private ByteBuffer outputBuffers[];
  /**
   * Counts decodeFrame calls; every tenth call re-bases the timing reference.
   */
  private long frameCount;
  private MediaCodec.BufferInfo bufferInfo;
  /**
   * Wall-clock milliseconds paired with lastPresentationUs as the reference point for pacing
   * hardware output.
   */
  private long lastSystemTime = 0L;
  private long lastPresentationUs = 0L;
  /**
   * Holds the latest dequeueOutputBuffer result, which may be negative status codes.
   */
  private volatile int outputIndex;
  private volatile MediaCodec codec;
  /**
   * Defaults to hardware decoding on API 16 and later.
   */
  private boolean hwDecodeEnabled = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  private Bitmap frameBitmap;
  /**
   * Set by surfaceDestroyed and cleared by surfaceCreated. The draw paths and the decodeFrame loop
   * read it to stop touching the surface.
   */
  private volatile boolean destroyed;
  /**
   * True while the decoder thread owns frameBitmap, from obtainBitmap until onBitmapReady.
   * Readers wait on this object's monitor until it clears.
   */
  protected volatile boolean rendering = false;
  /**
   * Set by saveSnapshot and cleared by writeBitmap after a single call.
   */
  public SnapshotCallback pictureCallback;

  public VideoSurfaceView(Context context) {
    super(context);
    getHolder().addCallback(this);
  }

  /**
   * Scans data from frameOffset to end-4 for a 00 00 01 start code whose next byte has naluType in
   * its low four bits. It then searches from four bytes past it for the next three zero bytes. The
   * unit is copied into outData behind one extra zero byte, forming a four-byte start code.
   * Returns 0 with outLen[0] set, -1 when no start is found, -2 when no end is found, and -3 when
   * the copy exceeds outLen[0]. Example: a start at 10 and an end at 30 copy 20 bytes into
   * outData[1..20] and set outLen[0] to 21.
   */
  private static int findNalUnit(
      byte data[], int frameOffset, int end, byte outData[], int outLen[], int naluType) {
    boolean matchFound = false;
    for (; frameOffset < end - 4; frameOffset++) {
      if (data[frameOffset] != 0
          || data[frameOffset + 1] != 0
          || 1 != data[frameOffset + 2]
          || naluType != (data[frameOffset + 3] & 0xf)) {
        continue;
      }

      matchFound = true;
      break;
    }
    if (!matchFound) {
      frameOffset = -1;
    }

    int pos = -1;
    if (-1 != frameOffset) {
      boolean endFound = false;
      int nextFrameOffset;
      for (nextFrameOffset = frameOffset + 4; nextFrameOffset < end - 4; nextFrameOffset++) {
        if (data[nextFrameOffset] != 0
            || data[nextFrameOffset + 1] != 0
            || data[nextFrameOffset + 2] != 0) {
          continue;
        }

        endFound = true;
        break;
      }
      pos = endFound ? nextFrameOffset : -1;

      if (-1 == pos) {
        return -2;
      }
      if (pos - frameOffset + 1 > outLen[0]) {
        return -3;
      }
      outData[0] = 0;
      System.arraycopy(data, frameOffset, outData, 1, pos - frameOffset);
      outLen[0] = (1 + pos) - frameOffset;
      return 0;
    }
    return pos;
  }

  public VideoSurfaceView(Context context, AttributeSet attributeset) {
    this(context, attributeset, 0);
  }

  public VideoSurfaceView(Context context, AttributeSet attributeset, int defStyle) {
    super(context, attributeset, defStyle);
    getHolder().addCallback(this);
  }

  private void markTiming(long presentationTimeUS) {
    lastSystemTime = System.currentTimeMillis();
    lastPresentationUs = presentationTimeUS;
  }

  /**
   * Builds a video/avc format from the frame size, with max-input-size as width times height
   * (1280x720 gives 921600) and a fixed durationUs. H.264 NAL types 7 and 8, the SPS and PPS, are
   * attached as csd-0 and csd-1 when found. Each is left out if it is absent or longer than the
   * 128-byte scratch array.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static void configureCodec(EncodedFrame frame, MediaCodec codec, Surface surface) {
    MediaFormat format;
    format = new MediaFormat();
    format.setInteger("max-input-size", frame.width * frame.height);
    format.setInteger("width", frame.width);
    format.setInteger("height", frame.height);
    format.setInteger("durationUs", 137137000);

    byte initData[] = new byte[128];
    int initDataLength[] = new int[1];

    // findNalUnit treats outLen[0] as capacity and overwrites it with the found length, so it is
    // reset before each search.
    initDataLength[0] = initData.length;
    if (findNalUnit(frame.data, frame.offset, frame.offset + frame.length, initData, initDataLength, 7) == 0) {
      ByteBuffer byteBuffer = ByteBuffer.allocate(initDataLength[0]);
      byteBuffer.put(initData, 0, initDataLength[0]);
      // Resets position to 0 so the codec reads the parameter set from its first byte.
      byteBuffer.clear();
      format.setByteBuffer("csd-0", byteBuffer);
    }

    initDataLength[0] = initData.length;
    if (findNalUnit(frame.data, frame.offset, frame.offset + frame.length, initData, initDataLength, 8) == 0) {
      ByteBuffer byteBuffer = ByteBuffer.allocate(initDataLength[0]);
      byteBuffer.put(initData, 0, initDataLength[0]);
      byteBuffer.clear();
      format.setByteBuffer("csd-1", byteBuffer);
    }

    format.setString("mime", "video/avc");
    codec.configure(format, surface, null, 0);
    //配置解码器：format为解码器信息，第二个参数为渲染用的surface，最后一个参数0表示解码
  }

  /**
   * Blocks until the previous frame has been posted, then claims frameBitmap. The bitmap is reused
   * when the size matches and reallocated otherwise. The caller must follow up with onBitmapReady,
   * or every waiter blocks. Interrupts are swallowed and the wait goes on.
   */
  @Override
  public Bitmap obtainBitmap(android.codec.VideoDecodeThread videoDecodeThread, int width, int height) {
    Bitmap bitmap;

    // The flag is claimed under the monitor, so only one thread at a time gets past here until
    // onBitmapReady clears it.
    synchronized (this) {
      while (rendering) {
        try {
          wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
          Thread.currentThread();
        }
      }
      rendering = true;
    }

    if (frameBitmap == null) {
      frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
      bitmap = frameBitmap;
    } else {

      // The same RGB_565 bitmap is kept across frames of equal size; a size change recycles it and
      // allocates a new one.
      if ((frameBitmap.getWidth() == width) && (frameBitmap.getHeight() == height)) {
        bitmap = frameBitmap;
      } else {
        frameBitmap.recycle();
        frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap = frameBitmap;
      }
    }
    return bitmap;
  }

  /**
   * Runs only in software mode. Takes a main-thread copy of the latest frame, writes it as
   * quality-100 JPEG to outputFile and recycles the copy. Returns the file, or null when there is
   * no frame, no target, or compress or I/O fails. The pending pictureCallback, if any, then
   * receives the path or null and is cleared.
   */
  protected File writeBitmap(File outputFile) {
    Assert.assertTrue(!canUseHwDecode());
    File savedFile = outputFile;
    Bitmap bitmap = getLatestBitmap();
    if (bitmap != null && outputFile == null) {
      // no target file: drop the copy instead of writing it
      bitmap.recycle();
      bitmap = null;
    }
    if (bitmap != null) {
      try {
        FileOutputStream fos = new FileOutputStream(outputFile);
        boolean mResult = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        bitmap.recycle();
        fos.close();
        if (!mResult) {
          savedFile = null;
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        savedFile = null;
      } catch (IOException e) {
        e.printStackTrace();
        savedFile = null;
      }
    } else {
      savedFile = null;
    }

    // CAPTURE_CALLBACK
    SnapshotCallback cbk = pictureCallback;
    if (null != cbk) {
      String path;
      if (savedFile != null) {
        path = savedFile.getPath();
      } else {
        path = null;
      }
      cbk.onSaved(path);
      pictureCallback = null;
    }

    return savedFile;
  }

  /**
   * Stores a new frame size and asks for layout so onMeasure can refit the view. Calls are ignored
   * when the surface is gone or the size is unchanged. A zero dimension is still stored, which
   * makes onMeasure fall back to default sizing, but no layout is requested. Layout is also
   * skipped while the view itself has no size yet.
   */
  public void setVideoSize(int width, int height) {
    if (destroyed) {
      Log.e("RenderSurfaceView", String.format("setFixedSize,render is destoryed!"));
    } else {
      boolean flag =
          (videoHeight == height && videoWidth == width
              ? true
              : false);
      if (flag) {
        Log.e("RenderSurfaceView", String.format("setFixedSize,render is isSame!"));
      } else {
        videoWidth = width;
        videoHeight = height;
        if (width == 0 || height == 0) {
          Log.e("RenderSurfaceView", String.format("setFixedSize,render is 0!"));
        } else {
          int viewWidth = getWidth();
          int viewHeight = getHeight();
          Log.e(
              "RenderSurfaceView",
              String.format(
                  "Render size : w=%d,h=%d,videoW=%d,videoH=%d",
                  viewWidth, viewHeight, videoWidth, videoHeight));
          if (viewWidth != 0 && viewHeight != 0) {
            requestLayout();
          }
        }
      }
    }
  }

  /**
   * Hardware mode only, and only while no codec exists. Creates the decoder, configures it with
   * this frame's parameter sets and the holder's surface, and caches its buffer arrays. It then
   * sets the timing reference to this frame's timestamp times 1000, in microseconds, and resets
   * frameCount.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void start(EncodedFrame encodedframe) {
    try {
      Assert.assertTrue(canUseHwDecode());
      MediaCodec mediacodec;
      mediacodec = codec;
      Assert.assertNull(codec);
      mediacodec = MediaCodec.createDecoderByType("video/avc");
      if (null != mediacodec) {
        configureCodec(encodedframe, mediacodec, getHolder().getSurface());
        mediacodec.start();
        inputBuffers = mediacodec.getInputBuffers();
        outputBuffers = mediacodec.getOutputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();
        codec = mediacodec;
        markTiming(encodedframe.timestamp * 1000L);
        frameCount = 0L;
      }
    } catch (Throwable thrown) {
      // rethrow unchanged, including the checked IOException of createDecoderByType
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Hardware mode. Retries until an input buffer is obtained or the surface is destroyed, waiting
   * up to 10 ms per attempt. Each attempt then polls once, for up to 10 ms, for an output buffer,
   * so one call renders at most one frame per attempt. Does nothing before start or after stop,
   * since codec is null then.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void decodeFrame(EncodedFrame encodedframe, long timeSpan, long targetDelay)
      throws InterruptedException {
    MediaCodec codec = this.codec;
    frameCount++;
    if (codec != null) {
      ByteBuffer inputBuffers[] = this.inputBuffers;
      if (inputBuffers != null) {
        int inputBufferIndex = -1;
        while (inputBufferIndex == -1 && !destroyed) {
          int start = encodedframe.offset;
          int length = encodedframe.length;
          // an empty frame marks the end of the stream
          boolean endOfStream = length == 0;
          inputBufferIndex = codec.dequeueInputBuffer(10000L);
          if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            // A frame too big for the buffer is dropped: an empty buffer with its timestamp is
            // queued and the call returns.
            if (length > inputBuffer.remaining()) {
              Log.e(
                  "RenderSurfaceView",
                  String.format(
                      "frame is larger than buffer! %d>%d", length, inputBuffer.remaining()));

              codec.queueInputBuffer(inputBufferIndex, 0, 0, encodedframe.timestamp * 1000L, 0);
              return;
            }

            inputBuffer.put(encodedframe.data, start, length);
            inputBuffer.clear();
            // The end-of-stream flag is sent only for an empty frame.
            codec.queueInputBuffer(
                inputBufferIndex, 0, length, encodedframe.timestamp * 1000L, endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
          } else {
            Log.d(
                "RenderSurfaceView",
                String.format("dequeueInputBuffer return %d", inputBufferIndex));
          }

          MediaCodec.BufferInfo bufferinfo = this.bufferInfo;
          int outputBufferIndex = codec.dequeueOutputBuffer(bufferinfo, 10000L);
          outputIndex = outputBufferIndex;
          if (outputBufferIndex >= 0) {
            // delta is the presentation gap since the reference, in ms, minus the wall time
            // elapsed since it. Example: reference at 0 us, output at 100000 us, 40 ms later,
            // gives 100 - 40 = 60.
            long delta = System.currentTimeMillis() - lastSystemTime;
            delta =
                ((bufferinfo.presentationTimeUs - lastPresentationUs) / 1000L - delta) - 0L;

            // Negative means the output is behind schedule: the reference moves to this frame and
            // it is rendered without sleeping.
            if (delta < 0L) {
              markTiming(bufferinfo.presentationTimeUs);
            } else {
              // Otherwise computeDelay turns the lead into a sleep in ms from timeSpan and
              // targetDelay, and the reference is re-based on every tenth call.
              delta =
                  android.codec.VideoDecodeThread.computeDelay((int) delta, (int) timeSpan, (int) targetDelay);
              if (frameCount % 10L == 0L) {
                markTiming(bufferinfo.presentationTimeUs);
              }

              if (delta > 0L) {
                Thread.sleep(delta);
              }
            }
            // True renders the buffer to the configured surface; a surface destroyed during the
            // sleep returns without rendering.
            if (!destroyed) {
              codec.releaseOutputBuffer(outputBufferIndex, true);
            } else {
              return;
            }
          } else {
            // Negative results are status codes and are only logged; the loop then ends if input
            // was queued, or retries.
            switch (outputBufferIndex) {
              case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                Log.d(
                    "RenderSurfaceView",
                    String.format(
                        "%s:%d", new Object[] {"INFO_OUTPUT_BUFFERS_CHANGED", encodedframe.type}));
                break;
              case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                MediaFormat format = codec.getOutputFormat();
                Log.d(
                    "RenderSurfaceView",
                    String.format(
                        "%s:%d:%s",
                        new Object[] {"INFO_OUTPUT_FORMAT_CHANGED", encodedframe.type, format}));
                break;
              case MediaCodec.INFO_TRY_AGAIN_LATER:
                Log.d(
                    "RenderSurfaceView",
                    String.format(
                        "%s:%d", new Object[] {"INFO_TRY_AGAIN_LATER", encodedframe.type}));
                break;
            }
          }
        }
      }
    }
  }

  /**
   * Clears rendering and wakes one waiter before drawing, so the next obtainBitmap or
   * getLatestBitmap can proceed while this frame is posted. The bitmap is scaled to the whole
   * surface frame. Drawing is skipped when the surface is destroyed or lockCanvas returns null.
   */
  @Override
  public void onBitmapReady(android.codec.VideoDecodeThread videoDecodeThread, Bitmap bitmap) {
    rendering = false;
    synchronized (this) {
      notify();
    }
    if (destroyed) {
      Log.e("RenderSurfaceView", "surface not create or has been destoryed.");
    } else {
      Canvas canvas;
      Assert.assertNotNull(getHolder());
      canvas = getHolder().lockCanvas();
      if (canvas != null) {
        canvas.drawBitmap(bitmap, null, getHolder().getSurfaceFrame(), null);
        getHolder().unlockCanvasAndPost(canvas);
      }
    }
  }

  public void snapshot(SnapshotCallback callback) {
    saveSnapshot(null, callback);
  }

  /**
   * A null path builds the name pictureName-yy-MM-dd HH.mm.ss.jpg inside picturePath. If makeDirs
   * returns nonzero, file stays null and the callback gets null.
   */
  protected void saveSnapshot(String path, SnapshotCallback callback) {
    File file = null;

    if (path != null) {
      file = new File(path);
    } else {
      // get the snapshot file
      String dateStr =
          new SimpleDateFormat(
                  "yy-MM-dd HH.mm.ss",
                  Locale.US)
              .format(
                  new Date());
      //  snapshot dir
      String pictureDirPath = this.picturePath;
      // If the directory cannot be made, file stays null and the callback receives null.
      if (FileUtils.makeDirs(pictureDirPath) == 0) {
        String pictureFileName =
            new StringBuilder(String.valueOf(pictureName)).append("-").append(dateStr).append(".jpg").toString();
        file = new File(pictureDirPath, pictureFileName);
      }
    }
    // Must be stored before writeBitmap, which delivers the result to this field and then clears
    // it.
    pictureCallback = callback;
    // 将最后一帧bitmap写到文件
    writeBitmap(file);
  }

  /**
   * In hardware mode, the codec fields are nulled before stopping it, so later decodeFrame calls
   * find no codec, and the placeholder becomes the background. In software mode, the surface is
   * painted black with the placeholder scaled over it. Both modes recycle frameBitmap.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void stop() {

    if (canUseHwDecode()) {
      MediaCodec mediaCodec = codec;
      if (null != mediaCodec) {
        codec = null;
        inputBuffers = null;
        outputBuffers = null;
        mediaCodec.stop();
        mediaCodec.release();
      }
      Drawable drawable = placeholder;
      if (!destroyed && null != drawable) {
        setBackgroundDrawable(drawable);
      }
    } else if (!destroyed) {
      SurfaceHolder holder = getHolder();
      Canvas canvas = holder.lockCanvas();
      Drawable drawable = placeholder;
      if (canvas != null) {
        if (drawable != null) {
          canvas.drawARGB(255, 0, 0, 0);
          drawable.setBounds(0, 0, getWidth(), getHeight());
          drawable.draw(canvas);
        } else {
          canvas.drawARGB(255, 0, 0, 0);
        }
        holder.unlockCanvasAndPost(canvas);
      }
    }

    if (frameBitmap != null) {
      frameBitmap.recycle();
      frameBitmap = null;
    }
  }

  /**
   * The flag can be switched on through setHWDecodeEnable, so the API level is checked again here.
   */
  public boolean canUseHwDecode() {
    return hwDecodeEnabled && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  }

  /**
   * Main thread only. Waits until the decoder thread has handed frameBitmap back, then returns an
   * immutable RGB_565 copy that the caller owns and must recycle. Returns null when no frame
   * exists yet, or on interrupt after restoring the interrupt flag.
   */
  public  Bitmap getLatestBitmap() {
   Bitmap bitmap;
    if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
      Assert.assertTrue(false);
    }
    bitmap = null;
    if (frameBitmap != null) {
      synchronized (this) {
        while (rendering) {
          try {
            wait();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return bitmap;
          }
        }
        bitmap = frameBitmap.copy(android.graphics.Bitmap.Config.RGB_565, false);
      }
    }
    return bitmap;
  }

  /**
   * Fits the video inside the measured size, keeping its aspect ratio along the more constraining
   * side. Example: video 1280x720 in 1080x1920 gives ratios 1.185 and 0.375, so height becomes
   * 720*1080/1280 = 607. An unknown size or scaleMode 1 falls back to default measuring.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int mViewWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int mViewHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    if (videoWidth != 0 && videoHeight != 0 && scaleMode != 1) {
      int iw = videoWidth;
      float w1 = (float) videoWidth / (float) mViewWidth;
      int ih = videoHeight;
      float h1 = (float) videoHeight / (float) mViewHeight;
      if (w1 > h1) {
        mViewHeight = (ih * mViewWidth) / iw;
      } else {
        mViewWidth = (iw * mViewHeight) / ih;
      }

      setMeasuredDimension(mViewWidth, mViewHeight);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * Chooses the decode path for start, stop, writeBitmap and the surface callbacks, so it must be
   * set before playback starts.
   */
  public void setHWDecodeEnable(boolean enabled) {
    hwDecodeEnabled = enabled;
  }

  public void setPicturePath(String path) {
    picturePath = path;
  }

  public void setPictureConfigPath(String path) {
    pictureConfigPath = path;
  }

  public void setScaleMode(byte scaleMode) {
    this.scaleMode = scaleMode;
  }

  /**
   * Software mode only. Skipped during creation and while the decoder thread holds the bitmap.
   * Redraws the last frame scaled to the new surface, or the placeholder when there is none.
   */
  @Override
  public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
    if (!surfaceholder.isCreating() && !canUseHwDecode() && !rendering) {
      Canvas canvas = surfaceholder.lockCanvas();
      if (canvas != null) {
        Bitmap bitmap = getLatestBitmap();
        if (bitmap != null) {
          canvas.drawBitmap(bitmap, null, surfaceholder.getSurfaceFrame(), null);
          bitmap.recycle();
        } else {
          Drawable drawable = placeholder;
          if (drawable != null) {
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(canvas);
          }
        }
        surfaceholder.unlockCanvasAndPost(canvas);
      }
    }
  }

  /**
   * Re-arms drawing. The placeholder's intrinsic size is stored as the video size, so onMeasure
   * follows its aspect ratio until setVideoSize is called. Hardware mode shows it as the
   * background; software mode draws it straight onto the surface.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public void surfaceCreated(SurfaceHolder surfaceholder) {
    destroyed = false;
    if (canUseHwDecode()) {
      Drawable drawable = placeholder;
      if (drawable != null) {
        setBackground(drawable);
        videoWidth = drawable.getIntrinsicWidth();
        videoHeight = drawable.getIntrinsicHeight();
      }
    } else {
      Drawable drawable = placeholder;
      if (null != drawable) {
        videoWidth = drawable.getIntrinsicWidth();
        videoHeight = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, getWidth(), getHeight());
        Canvas canvas = surfaceholder.lockCanvas();
        if (canvas != null) {
          drawable.draw(canvas);
          surfaceholder.unlockCanvasAndPost(canvas);
        }

      }
    }
  }

  /**
   * Only marks the surface gone; the codec and bitmap are released by stop.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    destroyed = true;
  }

  /**
   * The cast to T is erased, so any Throwable, checked or not, is rethrown without a throws
   * clause. The RuntimeException return type lets callers write throw sneakyThrow(t).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
