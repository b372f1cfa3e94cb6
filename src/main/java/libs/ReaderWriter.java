/*
 * JNI bindings to a native storage library. The writer side creates a file and accepts video,
 * local-audio and remote-audio packets through the pump methods. The reader side opens a file,
 * fills a StreamInfo, seeks, and reads frames into caller buffers. Every call takes the handle
 * returned by the matching create method.
 */
package libs;

public class ReaderWriter {
  /**
   * StreamRecorder passes flag 0, its buffer size, 2000, 2000 and 2 for the last four arguments.
   */
  public native int writer_create(String fileName, int flag, int bufLen, int fileTimeLen, int fileDataLen, int fileCount);

  public native void writer_close(int handle);

  public native int reader_create(String filePath, int flag);

  public native void reader_close(int handle);

  public native int pumpVideo(int handle, byte[] buf, int offset, int len);

  public native int pumpLocalAudio(int handle, byte[] buf, int offset, int len);

  public native int pumpRemoteAudio(int handle, byte[] buf, int offset, int len);

  public native int queryStreamInfo(int handle, StreamInfo streamInfo);

  public native int setCurrentPos(int handle, int pos);

  /**
   * The one-element arrays let native code return time, size and key-frame values alongside the
   * int result.
   */
  public native int readNextVideo(int handle, int[] timeInfo, byte[] data, int offset, int[] sizeInfo, int[] keyFrameInfo);

  public native int readPrevVideoKeyFrm(int handle, int[] timeInfo, byte[] data, int offset, int[] sizeInfo);

  public native int readNextVideoKeyFrm(int handle, int[] timeInfo, byte[] data, int offset, int[] sizeInfo);

  public native int readNextLocalAudio(int handle, int[] timeInfo, byte[] data, int offset, int[] sizeInfo, int[] keyFrameInfo);

  public native int readNextRemoteAudio(int handle, int[] timeInfo, byte[] data, int offset, int[] sizeInfo, int[] keyFrameInfo);

  /**
   * This is an inner, non-static class, so constructing it needs a ReaderWriter instance.
   */
  public class StreamInfo
  {
    public boolean videoExist;
    public boolean localAudioExist;
    public boolean remoteAudioExist;
    public byte[] privateData;
    public int fileTimeInterval;

    public StreamInfo()
    {
      // privateData is preallocated at 100 bytes for queryStreamInfo to fill.
      this.privateData = new byte[100];
    }
  }

  static {
    System.loadLibrary("Storager");
  }
}
