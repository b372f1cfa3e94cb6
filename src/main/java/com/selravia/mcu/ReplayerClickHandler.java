/*
 * Handles toggles of the replayer's buttons, telling them apart by identity with the start,
 * channel and record buttons. Start stops a running playback; otherwise a media target source is
 * tied to its storage unit and streamed through the render view with the seek bar enabled, while a
 * file source is prepared in a Player. Channel buttons switch file tracks or stream audio, and the
 * record button starts or stops the shared StreamRecorder.
 */
package com.selravia.mcu;

import android.widget.ImageView;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.DeviceUtils;
import app.device.Device;
import app.device.Domain;
import app.device.MediaTarget;
import app.device.SgTarget;
import app.view.Player;
import app.view.TrackType;
import recorder.RecordInfo;
import recorder.RecordType;
import recorder.StreamRecorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class ReplayerClickHandler implements ViewToggleListener {
    final Replayer replayer;

    ReplayerClickHandler(Replayer replayer) {
        this.replayer = replayer;
    }
    @Override
    public void onToggle(ImageView v, boolean checked) {
        if (v == replayer.startButton) {
            if (replayer.isPlaying()) {
                replayer.stop();
            } else {
                replayer.renderView.startAudioPlayback();

                if (!replayer.isFileSource()) {
                    MediaTarget media = (MediaTarget) replayer.source;

                    SgTarget cell = media.owner;
                    // With no owner set, the storage unit is looked up in the domain tree by the key
                    // built from storagePuid, storageType and storageIndex. If the lookup fails,
                    // playback is not started.
                    if (cell == null) {
                        Domain root = Domain.getInstance();
                        cell = (SgTarget) root.findByPath(Device.formatKey(
                                media.storagePuid, media.storageType,
                                String.valueOf(media.storageIndex)));
                    }
                    if (cell != null) {
                        // The unit's config is prepared before streaming; when neither the owner
                        // nor the lookup gives a unit, nothing in this block runs and the seek bar
                        // stays as it was.
                        DeviceUtils.prepareConfig(replayer, cell);
                        // startOffset is the start position, which SeekListener sets to the seek
                        // progress; zero here starts from the beginning.
                        media.startOffset = 0;

                        // Keeping the found unit as owner lets a later start skip the domain
                        // lookup.
                        media.owner = cell;
                        replayer.renderView.startMediaSource(media,
                                replayer.frameSizeListener);
                        // The seek bar range is the media duration, in the same units that
                        // SeekListener passes back as startOffset.
                        replayer.seekBar.setMax(media.duration());
                        replayer.seekBar.setEnabled(true);
                    }
                } else {
                    boolean hasIAChannel, hasOAChannel;
                    // The Player is fetched by the file's path, here and again in the channel
                    // branch below.
                    Player player = Player.getInstance(((File) replayer.source)
                            .getPath());
                    player.prepare(replayer, replayer.errorListener,
                            replayer.renderView, replayer.seekBar);

                    // Each channel button is enabled only when the file has that track; both
                    // tracks are then switched off, so audio stays silent until a channel button
                    // turns one on.
                    hasIAChannel = player.isTrackEnabled(TrackType.IA);
                    hasOAChannel = player.isTrackEnabled(TrackType.OA);

                    replayer.findViewById(R.id.bt_channel1).setEnabled(
                            hasIAChannel);
                    replayer.findViewById(R.id.bt_channel2).setEnabled(
                            hasOAChannel);

                    player.setTrackEnabled(TrackType.IA, false);
                    player.setTrackEnabled(TrackType.OA, false);
                }
            }
        } else if (v == replayer.channel1Button || v == replayer.channel2Button) {
            // For a file, channel1 maps to track IA and channel2 to OA; a stream has one audio
            // switch that both buttons drive.
            if (replayer.isFileSource()) {
                Player.getInstance(((File) replayer.source).getPath())
                        .setTrackEnabled(
                                v == replayer.channel1Button ? TrackType.IA
                                        : TrackType.OA, checked);
            } else {
                replayer.renderView.setAudioEnable(checked);
            }
        } else if (v == replayer.recordButton) {
            int retcode = 0;
            StreamRecorder recorder = StreamRecorder
                    .getInstance();
            // An open recorder means this toggle ends recording: the render view's writer is
            // detached before the recorder stops.
            if (recorder.isOpen()) {
                replayer.renderView.setStreamWriter(null);
                recorder.stop();
            } else {
                String timestamp = new SimpleDateFormat("yy-MM-dd HH.mm.ss",
                        Locale.CHINA).format(new Date());
                // The config directory is checked only after the storage directory succeeded; any
                // nonzero code skips recording and shows the SD card toast.
                if ((retcode = DeviceUtils
                        .ensureDir("/sdcard/MobileMonitor/Storage")) == 0) {
                    retcode = DeviceUtils
                            .ensureDir("/sdcard/MobileMonitor/StorageConfig");
                }
                if (retcode == 0) {
                    // The source is cast to MediaTarget here, so recording expects a stream
                    // source. Both files share the target name and timestamp and differ only in
                    // directory and .xml or .avi extension.
                    MediaTarget target = (MediaTarget) replayer.source;
                    String filePath = "/sdcard/MobileMonitor/StorageConfig/"
                            + target.name + "-" + timestamp + ".xml";
                    String recordPath = "/sdcard/MobileMonitor/Storage/"
                            + target.name + "-" + timestamp + ".avi";
                    RecordInfo info = new RecordInfo();
                    info.filePath = filePath;
                    info.recordPath = recordPath;
                    info.reasons.add("MCU录像");
                    info.puid = target.puid;
                    info.type = RecordType.MCU_RECORD;
                    info.startTime = System.currentTimeMillis();
                    info.resIdx = target.resIdx;

                    info.resType = "IV";

                    // On success the writer is first cleared, then set to the recorder so the
                    // render view feeds it; a nonzero code shows the failure toast.
                    retcode = recorder.start(info, 900000);

                    if (retcode != 0) {
                        Toast.makeText(replayer, R.string._record_unsuccessed,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        replayer.renderView.setStreamWriter(null);
                        replayer.renderView.setStreamWriter(recorder);
                    }
                } else {
                    Toast.makeText(replayer, R.string._check_sd_card,
                            Toast.LENGTH_SHORT).show();
                }
                // Any failure, from the directories or from start, unchecks the record button so
                // it matches the recorder.
                if (retcode != 0) {
                    replayer.recordButton.setChecked(false);
                }
            }
        }
    }
}
