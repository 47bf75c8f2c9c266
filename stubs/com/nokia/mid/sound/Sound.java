// Stand-in for the Nokia UI API's Sound (the phone's ringtone player, a device that is not
// rebuilt here): it takes the tune and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
