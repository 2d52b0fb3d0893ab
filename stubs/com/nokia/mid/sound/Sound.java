/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no package registry
 * here serves. It hands each clip to MIDP's javax.microedition.media to play; on a machine with
 * no audio device that fails and nothing is heard.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Sound {

    private byte[] data;
    private int gain = 255;
    private Player player;

    public Sound(int frequency, long duration) {
    }

    /** Takes a clip; the game hands WAV data. */
    public void init(byte[] data, int type) {
        this.data = data;
    }

    /** Gain 0-255. */
    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) throws Exception {
        if (player != null) {
            player.close();
        }
        player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
        player.realize();
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(gain * 100 / 255);
        }
        player.setLoopCount(loops);
        player.start();
    }
}
