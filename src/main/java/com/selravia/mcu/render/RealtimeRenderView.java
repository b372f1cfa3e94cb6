/*
 * A video view that opens a live device stream or a media source, decodes it and draws the frames,
 * and turns touches into camera PTZ commands. openSource builds a VideoDecodeShell, attaches a
 * fetcher and frame handlers chosen by source type, and starts it. It keeps the shell in decoder
 * only on success. stop tears all of this down and resets the timing fields, so the view can be
 * opened again. A non-null decoder is what isPlaying reports, and openSource and setStreamWriter
 * assert on it. Touches go to the PTZ handler while PTZ control is enabled, and otherwise to a
 * fling gesture detector.
 */
package com.selravia.mcu.render;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.device.CrClient;
import app.device.Device;
import app.device.MediaTarget;
import app.device.StreamFetcher;
import app.device.StreamQuality;
import app.device.VideoChannel;
import com.selravia.mcu.MCUApplication;
import com.selravia.mcu.settings.DeviceUtils;
import com.selravia.mcu.settings.PtzController;
import com.selravia.mcu.settings.ServerConfig;
import app.dispatch.ChannelBuffer;
import app.dispatch.EncodedFrame;
import recorder.RecordInfo;
import recorder.RecordType;
import recorder.StreamRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import junit.framework.Assert;

public class RealtimeRenderView extends BaseRenderView implements View.OnTouchListener {
    protected TalkStatusListener callback;
    /**
     * Set only after a successful start and cleared first in stop.
     */
    protected volatile VideoDecodeShell decoder;
    protected boolean hwDecodeDisabled;
    /**
     * Non-null only during media-source playback; ProgressFrameListener reads it to report
     * progress.
     */
    MediaTarget media;
    ActivityManager mActivityManager;
    /**
     * Created in each openSource with room for 10000 frames, and dropped in stop. enqueueFrame
     * discards a frame when the queue is null or full, because offer returns false when full.
     */
    BlockingQueue frameQueue = null;

    public RealtimeRenderView(Context context) {
        this(context, null);
    }

    @TargetApi(11)
    public RealtimeRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Skipped in the layout editor.
        if (!isInEditMode()) {
            mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            setLongClickable(true);
            setOnTouchListener(this);
        }
    }

    boolean audioEnabled;
    ErrorListener recordCallback;
    /**
     * 待抓拍的目标文件
     */
    File pendingFile;
    private RenderViewListener secondaryCallback;

    private VideoChannel selectedChannel;
    android.codec.AudioPlayer audioPlayer;
    /**
     * -1 means no frame has arrived since the last stop.
     */
    protected long latestTimestamp = -1;
    /** The last decoded timestamp that markTiming saw; latestTimestamp is the last received one. */
    private long decodedTimestamp;
    private boolean ptzControlEnabled = true;
    private final PtzController touchController = new DrawingRectHandler(this);
    private final GestureDetector gestureDetector = new GestureDetector(
            getContext(), new FlingListener(this));

    /**
     * Stores newValue and reports whether it moved forward. The first call after a reset
     * (decodedTimestamp 0) returns true. After that, 100, 200, 150 returns true, true, false; the
     * 150 still replaces 200, so a following 180 returns true.
     */
    boolean markTiming(long newValue) {
        if (decodedTimestamp == 0) {
            decodedTimestamp = newValue;
            return true;
        }
        long old = decodedTimestamp;
        decodedTimestamp = newValue;
        return newValue > old;
    }

    void enqueueFrame(EncodedFrame f) {
        BlockingQueue queue = frameQueue;
        if (queue != null) {
            queue.offer(f);
        }
    }

    /**
     * Writes a metadata record for a snapshot file. The XML path is pictureConfigPath plus the
     * file name without its extension: "a/b.jpg" with config path "cfg/" gives "cfg/b.xml". It
     * reads selectedChannel, which only a VideoChannel source sets.
     */
    void exportSnapshot(File file) {
        RecordInfo record = new RecordInfo();
        record.recordPath = file.getPath();
        String name = file.getName();
        // lastIndexOf keeps any earlier dots, so "x.y.jpg" becomes "x.y".
        int idx = name.lastIndexOf('.');
        if (idx != -1) {
            name = name.substring(0, idx);
        }
        name = String.valueOf(pictureConfigPath) + name + ".xml";
        record.filePath = name;
        record.reasons.add("MCU抓拍");
        record.puid = selectedChannel.getOwnerName();
        record.type = RecordType.MCU_SNAPSHOT;
        record.startTime = System.currentTimeMillis();
        record.endTime = record.startTime;
        record.resIdx = selectedChannel.getNumber();
        record.resType = "IV";
        record.save();
    }

    /**
     * The decode delay comes from the settings of the server currently selected in the
     * application.
     */
    private void setDecoderFixedValue(VideoDecodeShell decoder) {

        CrClient.getInstance();
        decoder.setDelayMs(ServerConfig.getServer(getContext(),
                MCUApplication.currentServer.serverIndex).maxDelay);

    }

    /**
     * Clears hwDecodeDisabled before opening; startStream leaves it as it is.
     */
    public int startMediaSource(MediaTarget media, TalkStatusListener callback) {
        this.callback = callback;
        this.hwDecodeDisabled = false;// 允许硬解码
        return openSource(media);// 打开源
    }

    public int startStream(VideoChannel stream,
            TalkStatusListener callback) {
        this.callback = callback;
        return openSource(stream);
    }

    /**
     * 打开视频源
     * 
     * @param source 视频通道或媒体源
     * @return 错误码，0表示成功
     */
    public int openSource(Object source) {
        // The view must be stopped; calling openSource twice without stop fails this assertion.
        Assert.assertNull(decoder);

        // The soft-decoder preference defaults to false, so hardware decoding stays enabled unless
        // the user turns that setting on.
        setHWDecodeEnable(!PreferenceManager
                .getDefaultSharedPreferences(getContext()).getBoolean(
                        "key_use_soft_decoder", false));// 从用户配置取得是否启用硬解码

        boolean canUseFFmpegSoftDecoder = DeviceUtils.isFfmpegDecodable(getContext());// 判断是否启用FFmpeg软解码
        // Cleared first so that a source without PTZ never keeps a previous channel's target.
        touchController.setTarget(null);// 设置云台设备

        if (source instanceof VideoChannel) {
            VideoChannel vchannel = (VideoChannel) source;// 视频通道流
            // High quality only when the software decoder can handle it; baseline otherwise.
            vchannel.setQuality(canUseFFmpegSoftDecoder ? StreamQuality.high
                    : StreamQuality.baseline);
            selectedChannel = vchannel;
            touchController.setTarget(vchannel.getPtz());// 视频通道设置云台设备
            pictureName = vchannel.getName();
        }
        int decodeMode = canUseFFmpegSoftDecoder ? 1 : 0;
        VideoDecodeShell d = new VideoDecodeShell(this, decodeMode, 0);
        setDecoderFixedValue(d);
        frameQueue = new ArrayBlockingQueue<EncodedFrame>(10000);
        StreamFetcher streamFetcher = null;
        // Device sources use RenderStreamFetcher plus frame callbacks. MediaTarget sources use
        // WorkerThread, a backlog throttle and progress reporting. Any other type leaves
        // streamFetcher null, and requireNonNull below throws.
        if (source instanceof Device) {
            streamFetcher = new RenderStreamFetcher(this, (Device) source);
            d.setDecodeListener(new FrameAvailableListener(this));
            d.setFrameCallback(new FrameCallback(this));
        } else if (source instanceof MediaTarget) {
            media = (MediaTarget) source;// 赋值给MediaTarget
            streamFetcher = new WorkerThread(this, (MediaTarget) source);
            d.setBacklogPolicy(new ThrottleCallback(this));
            d.setDecodeListener(new ProgressFrameListener(this));
        }
        streamFetcher.setDataHandler(new FramePool(this, Objects
                .requireNonNull(streamFetcher)));
        streamFetcher.setStatusHandler(callback);
        d.setFetcher(streamFetcher);
        // On failure decoder stays null, so the view still counts as stopped and openSource may be
        // called again.
        int err = d.start();// 启动解码
        if (err == 0) {// 成功
            d.setRenderer(this);// 把这里设为输出
            decoder = d;
        }

        return err;
    }

    public EncodedFrame parseFrame(ChannelBuffer f) {
        ByteBuffer bb = f.buffer;
        int pos = bb.position();
        // The timestamp is the 4-byte int at offset 12 from the buffer position, read without
        // moving the position.
        long tms = bb.getInt(pos + 8 + 4);
        // 时间戳按无符号整数处理
        if (tms < 0) {
            // Adding 2^32 turns the signed read into its unsigned value; for example, -1 becomes
            // 4294967295.
            tms += 0x100000000L;
        }

        return android.codec.VideoDecodeThread.parseEncodedFrame(1, tms, bb.array(),
                pos, bb.remaining());// 从bytebuffer数据头寻找视频帧
    }

    /**
     * With hardware decoding the target is only stored in pendingFile and null is returned.
     * Otherwise the bitmap is written at once, and metadata is exported only if writing succeeded.
     */
    @Override
    protected File writeBitmap(File target) {
        File f = null;
        if (canUseHwDecode()) {
            pendingFile = target;
        } else {
            f = super.writeBitmap(target);
            if (f != null) {
                exportSnapshot(f);
            }
        }

        return f;
    }

    /**
     * Maps command numbers 0 to 13 to PTZ command names; any other number sends nothing.
     */
    public void sendPtzCommand(int command) {
        String key = null;
        switch (command) {
        case 0:
            key = "CTL_PTZ_StartTurnUp";

            break;
        case 1:
            key = "CTL_PTZ_StartTurnDown";
            break;
        case 2:
            key = "CTL_PTZ_StartTurnLeft";
            break;
        case 3:
            key = "CTL_PTZ_StartTurnRight";
            break;
        case 4:
            key = "CTL_PTZ_ZoomInPicture";
            break;
        case 5:
            key = "CTL_PTZ_ZoomOutPicture";
            break;
        case 6:
            key = "CTL_PTZ_StopTurn";
            break;
        case 7:
            key = "CTL_PTZ_StopPictureZoom";
            break;
        case 8:
            key = "CTL_PTZ_MakeFocusNear";
            break;
        case 9:
            key = "CTL_PTZ_MakeFocusFar";
            break;
        case 10:
            key = "CTL_PTZ_AugmentAperture";
            break;
        case 11:
            key = "CTL_PTZ_MinishAperture";
            break;
        case 12:
            key = "CTL_PTZ_StopFocusMove";
            break;
        case 13:
            key = "CTL_PTZ_StopApertureZoom";
            break;
        default:
            break;
        }
        if (key != null) {
            touchController.sendCommand(key);// 发送控制命令
        }

    }

    public boolean isPtzControlEnabled() {
        return ptzControlEnabled;
    }

    /**
     * 把ChannelBuffer转换为编码帧，与parseFrame()方法类似
     * 
     * @param f
     * @return
     */
    public EncodedFrame parseFrameRaw(ChannelBuffer f) {
        ByteBuffer bb = f.buffer;
        int pos = bb.position();
        // Unlike parseFrame, the timestamp stays a signed int, so values above 2^31 - 1 arrive
        // negative.
        int tms = bb.getInt(pos + 8 + 4);

        return android.codec.VideoDecodeThread.parseRawFrame(1, tms, bb.array(),
                pos, bb.remaining());
    }

    /**
     * Callbacks are cleared first so late events do not reach old listeners. setStreamWriter(null)
     * runs while decoder is still set, because it asserts decoder is non-null. The field is then
     * cleared before the shell stops, so isPlaying reports false during shutdown.
     */
    @Override
    public void stop() {

        callback = null;
        selectedChannel = null;
        media = null;
        pictureCallback = null;
        VideoDecodeShell d = decoder;
        if (d != null) {
            setStreamWriter(null);
            decoder = null;// 停止后置空
            d.stop();
        }
        BlockingQueue queue = frameQueue;
        if (queue != null) {
            frameQueue = null;
            queue.clear();
        }
        android.codec.AudioPlayer r = audioPlayer;
        if (r != null) {
            audioPlayer = null;
            r.stopPlayback();
        }
        audioEnabled = false;
        latestTimestamp = -1;
        // Resetting to 0 makes the next markTiming call accept the first frame.
        decodedTimestamp = 0;
        hwDecodeDisabled = false;
        super.stop();
        System.gc();
    }


    public boolean isPlaying() {
        return decoder != null;
    }

    public void notifyPrevChannel() {
        // Read once, so a concurrent setRenderViewListener(null) between the check and the call does no
        // harm.
        RenderViewListener secondary = secondaryCallback;
        if (secondary != null) {
            secondary.onPrevChannel(this);
        }
    }

    public void notifyNextChannel() {
        RenderViewListener secondary = secondaryCallback;
        if (secondary != null) {
            secondary.onNextChannel(this);
        }
    }

    /**
     * Replaces any previous audio player reference; stop() clears the current one.
     */
    public int startAudioPlayback() {
        android.codec.AudioPlayer d = android.codec.AudioPlayer.getInstance();
        audioPlayer = d;
        return d.startPlayback();
    }

    public TalkStatusListener getCallback() {
        return callback;
    }

    public long getLatestTimestamp() {
        return latestTimestamp;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns whichever handler's result says whether the event was consumed.
        return isPtzControlEnabled() ? touchController.handleTouch(v, event)
                : gestureDetector.onTouchEvent(event);
    }

    public void setAudioEnable(boolean enable) {
        audioEnabled = enable;
    }

    public void setCallback(TalkStatusListener callback) {
        this.callback = callback;
    }

    public void setRenderViewListener(RenderViewListener callback) {
        secondaryCallback = callback;
    }

    public void setPtzControlEnable(boolean enableIt) {

        ptzControlEnabled = enableIt;

    }

    public void setRecordCallback(ErrorListener callback) {
        recordCallback = callback;
    }

    public void setStreamWriter(StreamRecorder w) {
        // Valid only while playing. It also clears recordCallback.
        Assert.assertNotNull(decoder);
        decoder.setStreamWriter(w);
        recordCallback = null;
    }

}
