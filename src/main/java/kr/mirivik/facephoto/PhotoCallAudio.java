/*
 * Takes transient voice-call audio focus, switches the device into communication mode and can
 * route sound to the built-in speaker. It then lets the user pick an output from a dialog, and
 * restores the earlier mode, speaker state and communication device when closed. The constructor
 * records the earlier state before changing anything, so close() can undo it. choose() can be
 * called any number of times in between. A released flag, set once by close(), turns every later
 * focus callback and dialog action into a no-op.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

import java.util.List;

/** Owns transient audio policy for one call activity instance. */
final class PhotoCallAudio {
    private final Activity host;
    private final AudioManager audio;
    /**
     * These three are recorded before any change so close() can put them back; previousDevice
     * stays null below Android 12, which has no communication-device API.
     */
    private final int previousMode;
    private final boolean previousSpeaker;
    private final AudioDeviceInfo previousDevice;
    private final AudioFocusRequest focus;
    /**
     * Set only when this instance called startBluetoothSco, so stopSco never tears down a link
     * this instance did not open.
     */
    private boolean startedSco;
    /**
     * True once a route change took effect; close() restores routing only in that case and
     * otherwise leaves it as it is.
     */
    private boolean routeChosen;
    private boolean released;

    PhotoCallAudio(
            Activity host,
            boolean speakerDefault,
            Runnable focusLost) {
        this.host = host;
        audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        previousMode = audio.getMode();
        previousSpeaker = audio.isSpeakerphoneOn();
        previousDevice = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? audio.getCommunicationDevice() : null;
        focus = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(
                                AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setOnAudioFocusChangeListener(change -> {
                    // Only a permanent loss ends the call; transient losses and ducking are
                    // ignored. The handler is posted to the UI thread and skipped after close().
                    if (change == AudioManager.AUDIOFOCUS_LOSS
                            && !released) host.runOnUiThread(focusLost);
                })
                .build();
        // Focus is requested before the mode or route changes, so if it is refused the exception
        // leaves the device untouched and no cleanup is needed.
        if (audio.requestAudioFocus(focus)
                != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            throw new IllegalStateException("Audio focus unavailable");
        }
        try {
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // The speaker default gives way to any headset or hearing aid that is present.
            if (speakerDefault && !hasExternalRoute()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    List<AudioDeviceInfo> devices =
                            audio.getAvailableCommunicationDevices();
                    for (AudioDeviceInfo device : devices) {
                        if (device.getType()
                                == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            // Records whether the system accepted the speaker; if no built-in
                            // speaker is listed, nothing changes and routeChosen stays false.
                            routeChosen =
                                    audio.setCommunicationDevice(device);
                            break;
                        }
                    }
                } else {
                    audio.setSpeakerphoneOn(true);
                    routeChosen = true;
                }
            }
        } catch (RuntimeException e) {
            // If the mode or routing change fails after focus was granted, close() restores the
            // mode and abandons focus before the error propagates.
            close();
            throw e;
        }
        // Hardware volume keys adjust the voice call stream.
        host.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * True when any wired, Bluetooth SCO, BLE or USB headset or hearing aid output is present; an
     * A2DP-only device does not count.
     */
    private boolean hasExternalRoute() {
        for (AudioDeviceInfo device : audio.getDevices(
                AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET
                    || type == AudioDeviceInfo.TYPE_HEARING_AID) return true;
        }
        return false;
    }

    /**
     * The built-in speaker and earpiece get fixed Korean labels; every other device shows its
     * product name.
     */
    private String label(AudioDeviceInfo device) {
        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            return "스피커";
        }
        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
            return "휴대폰 수화기";
        }
        return device.getProductName().toString();
    }

    /** Presents the current route as a modal device selection. */
    void choose() {
        if (released) return;
        // A runtime error while querying devices or building the dialog leads to the same toast as
        // a failed switch.
        try { showOutputs(); } catch (RuntimeException e) { unavailable(); }
    }

    private void unavailable() {
        // Suppressed after close() so no toast appears for a call that has ended.
        if (!released) Toast.makeText(host,
                "출력 기기가 변경되었습니다. 다시 선택해 주세요.",
                Toast.LENGTH_SHORT).show();
    }

    private void showOutputs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<AudioDeviceInfo> outputs =
                    audio.getAvailableCommunicationDevices();
            if (outputs.isEmpty()) {
                unavailable();
                return;
            }
            String[] names = new String[outputs.size()];
            // The current device is matched by id; if none matches, checked stays -1 and the
            // dialog opens with nothing selected.
            AudioDeviceInfo current = audio.getCommunicationDevice();
            int checked = -1;
            for (int i = 0; i < outputs.size(); i++) {
                names[i] = label(outputs.get(i));
                if (current != null
                        && current.getId() == outputs.get(i).getId()) {
                    checked = i;
                }
            }
            new AlertDialog.Builder(host)
                    .setTitle("통화 소리 출력")
                    .setSingleChoiceItems(names, checked, (d, which) -> {
                        try {
                            // After close() the switch is skipped, set is false, and unavailable()
                            // stays silent because released is already true.
                            boolean set = !released
                                    && audio.setCommunicationDevice(
                                    outputs.get(which));
                            if (set) routeChosen = true;
                            else unavailable();
                        } catch (RuntimeException e) { unavailable(); }
                        d.dismiss();
                    })
                    .setNegativeButton("닫기", null)
                    .show();
            return;
        }

        // Below Android 12 the list is fixed: default, speaker, and a Bluetooth entry only when an
        // SCO or A2DP output exists and SCO is usable off call.
        boolean bluetooth = false;
        for (AudioDeviceInfo device : audio.getDevices(
                AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                bluetooth = true;
            }
        }
        String[] names = bluetooth && audio.isBluetoothScoAvailableOffCall()
                ? new String[] {
                "기본 출력", "스피커", "블루투스 헤드셋"
        } : new String[] { "기본 출력", "스피커" };
        // Speaker takes precedence; index 2 is preselected only when SCO is on and the Bluetooth
        // entry was shown, otherwise default (0).
        int checked = audio.isSpeakerphoneOn() ? 1
                : audio.isBluetoothScoOn() && names.length == 3 ? 2 : 0;
        new AlertDialog.Builder(host)
                .setTitle("통화 소리 출력")
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    try {
                        if (released) {
                            d.dismiss();
                            return;
                        }
                        // Speakerphone is on only for index 1. SCO starts only if it is not
                        // already on, and any other choice stops SCO only when this instance
                        // started it.
                        audio.setSpeakerphoneOn(which == 1);
                        if (which == 2 && !audio.isBluetoothScoOn()) {
                            audio.startBluetoothSco();
                            audio.setBluetoothScoOn(true);
                            startedSco = true;
                        } else if (which != 2) {
                            stopSco();
                        }
                        routeChosen = true;
                    } catch (RuntimeException e) { unavailable(); }
                    d.dismiss();
                })
                .setNegativeButton("닫기", null)
                .show();
    }

    /**
     * Undoes only what this instance started; clearing startedSco makes repeated calls harmless.
     */
    private void stopSco() {
        if (startedSco) {
            audio.stopBluetoothSco();
            audio.setBluetoothScoOn(false);
            startedSco = false;
        }
    }

    void close() {
        // Idempotent: released is set first so focus callbacks and open dialogs stop acting before
        // restoration begins.
        if (released) return;
        released = true;
        try {
            if (routeChosen) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The device is cleared, and the recorded one is reapplied only if the device
                    // was already in communication mode before this instance.
                    audio.clearCommunicationDevice();
                    if (previousMode == AudioManager.MODE_IN_COMMUNICATION
                            && previousDevice != null) {
                        audio.setCommunicationDevice(previousDevice);
                    }
                } else {
                    stopSco();
                    audio.setSpeakerphoneOn(previousSpeaker);
                }
            }
        } finally {
            // The nested finally blocks run the mode reset and focus abandonment even if route
            // restoration throws, and abandon focus even if the mode reset throws.
            try {
                audio.setMode(previousMode);
            } finally {
                audio.abandonAudioFocusRequest(focus);
            }
        }
    }
}
