package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia UI tone player, which no package registry serves. It keeps the
 * tone data it is given; there is no phone speaker here, so play sounds nothing.
 */
public class Sound {

    private byte[] data;
    private int type;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
    }
}
