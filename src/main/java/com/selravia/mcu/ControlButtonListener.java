/*
 * Sends toggles from the player's buttons to VARender: play, record, PTZ, preset, ODL, call,
 * listen and talk. Play either stops the video view and resets the layout and child buttons, or
 * builds a stream config from render.streamMode and starts the stream. The PTZ, preset and ODL
 * buttons share one control-bar area. Turning one of them on or off toggles whichever other bar is
 * visible before calling showControlBar. Call, listen and talk are kept apart: starting one
 * unchecks another that is active, and the hold-to-talk button is shown or hidden along with them.
 */
package com.selravia.mcu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.DeviceUtils;
import com.selravia.mcu.settings.ServerConfig;
import com.selravia.mcu.settings.StreamType;
import com.selravia.mcu.render.CallSession;
import com.selravia.mcu.render.StreamController;

import app.device.CrClient;
import app.device.IaDevice;
import app.device.Resolution;
import app.device.TargetInfo;
import recorder.StreamRecorder;

import java.util.Objects;

class ControlButtonListener implements ViewToggleListener {
    final VARender render;

    ControlButtonListener(VARender render) {
        this.render = render;
    }

    @Override
    public void onToggle(ImageView view, boolean isOn) {
        // Whether to stop or start is decided by the video view's playing state, not by isOn, so
        // the button acts as stop whenever a stream is running.
        if (view == render.playButton) {
            if (render.videoView.isPlaying()) {
                render.prepareStop();

                render.videoView.stop();
                // Once the surface is gone, the status text and layout are left alone and only the
                // restore flag below is reset.
                if (!render.surfaceDestroyed) {
                    ViewGroup v = (ViewGroup) render.statusText.getParent();
                    if (v != null) {
                        v.removeView(render.statusText);
                    }

                    // The layout is restored only when the view is visible and an earlier change
                    // set needsRestore.
                    if (render.videoView.isShown() && render.needsRestore) {
                        render.restoreLayout();
                    }
                }

                render.needsRestore = false;
                // While the activity is finishing, the orientation listener and the PTZ, preset
                // and ODL buttons are left as they are.
                if (!render.isFinishing()) {
                    render.setOrientationListener(false);
                    render.ptzButton.uncheck();
                    render.presetButton.uncheck();
                    render.odlButton.uncheck();
                }
            } else {
                // The status text is detached before it is re-added because a view can have only
                // one parent. In full screen it stays detached.
                ViewGroup viewGroup = (ViewGroup) render.statusText.getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(render.statusText);
                }

                if (!render.fullScreen) {
                    ((ViewGroup) render.videoView.getParent()).addView(render.statusText);
                    render.statusText.setText(render.getString(R.string._rending));
                }

                // A streamMode of 0 uses the channel's prepared config. Any other value is
                // compared against string resource ids that name the stream type.
                if (render.streamMode == 0) {
                    DeviceUtils.prepareConfig(render, render.currentChannel);
                } else {
                    TargetInfo streamConfig = new TargetInfo(Objects.requireNonNull(render.currentChannel));
                    ServerConfig serverConfig = null;
                    switch (render.streamMode) {
                        case R.string._hd_stream:
                            streamConfig.mode = StreamType.HD.toString();
                            break;
                        case R.string._mobile_stream:
                            streamConfig.mode = StreamType.MOBILE3G.toString();
                            break;
                        case R.string._realtime:
                            streamConfig.mode = StreamType.REALTIME.toString();
                            break;
                        case R.string._transcode:
                            CrClient.getInstance();
                            // Transcode settings come from the saved server config at the current
                            // server's index: its resolution name, codec, frame rate and bit rate
                            // are copied into the TargetInfo.
                            serverConfig = ServerConfig.getServer(render, MCUApplication.currentServer.serverIndex);
                            streamConfig.mode = StreamType.TRANSCODE.toString();
                            streamConfig.resolution = Resolution.fromLabel(ServerConfig.toResolutionName(serverConfig.resolution));
                            streamConfig.codec = serverConfig.algorithm;
                            streamConfig.frameRate = serverConfig.frameRate;
                            streamConfig.bitrate = serverConfig.bitRate;
                            break;
                        // For an unrecognised mode, the TargetInfo is applied with its fields as
                        // the constructor left them.
                        default:
                            break;
                    }
                    render.currentChannel.setConfig(streamConfig);
                }
                // The render is set as the view's listener before the stream starts, so it is in
                // place for the first callbacks.
                render.videoView.setRenderViewListener(render);
                render.videoView.startStream(render.currentChannel, render.statusListener);
            }
        } else if (view == render.recordButton) {
            CallSession callSession = render.callSession;
            // Stopping detaches the writer from each source that may feed it, in order video view,
            // stream controller, call session, and only then closes the recorder.
            if (render.localRecorder.isOpen()) {
                render.videoView.setStreamWriter(null);
                if (render.streamController != null) {
                    render.streamController.setStreamWriter((StreamRecorder) null);
                }
                if (callSession != null) {
                    callSession.setStreamWriter(null);
                }
                render.localRecorder.stop();
            } else {
                // Starting hands the current stream controller and call session to openLocalFiles;
                // the stop path above shows that either may be null.
                render.openLocalFiles(render.streamController, callSession);
            }
        } else if (view == render.ptzButton) {
            // In touch PTZ mode, the button only switches PTZ gestures on the video view and shows
            // no bar.
            if (render.isTouchPtz()) {
                render.videoView.setPtzControlEnable(isOn);
            } else {
                // Any visible preset or ODL bar is turned off through its own button, so at most
                // one bar button stays on.
                if (render.findViewById(R.id.ptz_preset_pos_bar).getVisibility() == View.VISIBLE) {
                    render.presetButton.toggle();
                }
                if (render.findViewById(R.id.odl_bar).getVisibility() == View.VISIBLE) {
                    render.odlButton.toggle();
                }

                // When the button is off, 0 is passed. When it is on, 2 is passed, next to 1 for
                // the preset bar and 3 for the ODL bar.
                render.showControlBar(isOn ? 2 : 0);
            }
        } else if (view == render.presetButton) {
            // The PTZ bar is only turned off here outside touch mode, since in touch mode the PTZ
            // button never shows it.
            if (!render.isTouchPtz()) {
                if (render.ptzBar.getVisibility() == View.VISIBLE) {
                    render.ptzButton.toggle();
                }
            }
            if (render.findViewById(R.id.odl_bar).getVisibility() == View.VISIBLE) {
                render.odlButton.toggle();
            }
            render.showControlBar(isOn ? 1 : 0);
        } else if (view == render.odlButton) {
            if (!render.isTouchPtz()) {
                if (render.ptzBar.getVisibility() == View.VISIBLE) {
                    render.ptzButton.toggle();
                }
            }

            if (render.findViewById(R.id.ptz_preset_pos_bar).getVisibility() == View.VISIBLE) {
                render.presetButton.toggle();
            }

            render.showControlBar(isOn ? 3 : 0);
        } else if (view == render.callButton) {
            if (render.callSession.isCalling()) {
                render.callSession.stop();
                render.findViewById(R.id.btn_hold_to_talk).setVisibility(View.GONE);
            } else {
                if (render.callSession.isTalking()) {
                    render.talkButton.uncheck();
                }

                render.callSession.startCall(render.talkTarget, render.talkListener);
                if (render.isHoldToTalk()) {
                    render.findViewById(R.id.btn_hold_to_talk).setVisibility(View.VISIBLE);
                }
            }
        } else if (view == render.listenButton) {
            if (render.streamController.isRunning()) {
                render.streamController.stop();
                render.findViewById(R.id.btn_hold_to_talk).setVisibility(View.GONE);
            } else {
                CallSession callSession = render.callSession;
                if (callSession != null && callSession.isTalking()) {
                    render.talkButton.uncheck();
                }

                // Listening needs an IA device found through the channel. Without one, nothing
                // starts and the hold-to-talk button stays hidden.
                IaDevice iaDevice = (IaDevice) render.currentChannel.findSameDevice("IA");
                if (iaDevice != null) {
                    // The device config is prepared and the event listener set before start, so
                    // the controller has both when it begins.
                    DeviceUtils.prepareConfig(render, iaDevice);
                    render.streamController.setEventListener(render.listenEventListener);
                    render.streamController.start(iaDevice);
                    if (render.isHoldToTalk()) {
                        render.findViewById(R.id.btn_hold_to_talk).setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (view == render.talkButton) {
            if (render.callSession.isTalking()) {
                render.callSession.stop();
                render.findViewById(R.id.btn_hold_to_talk).setVisibility(View.GONE);
            } else {
                // The stream controller may be null, so listen is unchecked only when the
                // controller exists and is running.
                StreamController sc = render.streamController;
                if (sc != null && sc.isRunning()) {
                    render.listenButton.uncheck();
                }

                if (render.callSession.isCalling()) {
                    render.callButton.uncheck();
                }

                render.callSession.startTalk(render.talkTarget, render.talkListener);
                if (render.isHoldToTalk()) {
                    render.findViewById(R.id.btn_hold_to_talk).setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
