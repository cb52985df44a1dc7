// Stand-in for the phone's Nokia UI API (not served by any registry): the phone's tone player.
// No audio is decoded or played; the state is kept and each call prints what the phone would do.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private boolean playing = false;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        playing = false;
        System.out.println("Sound: tone data of " + data.length + " bytes");
    }

    public void play(int loop) {
        playing = true;
        System.out.println("Sound: play " + loop + " times");
    }

    public void stop() {
        playing = false;
        System.out.println("Sound: stop");
    }

    /**
     * 0 while a sound plays, 1 once it is stopped.
     */
    public int getState() {
        return playing ? 0 : 1;
    }

    public void setGain(int gain) {
        System.out.println("Sound: gain " + gain);
    }
}
