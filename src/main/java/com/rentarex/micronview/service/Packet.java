package com.rentarex.micronview.service;

public class Packet {
    private volatile byte[] data = new byte[0];

    /** Holds a command such as "G0 X10;" as the bytes to send. */
    public void pack(String command) {
        data = command.getBytes();
    }

    public byte[] getPacket() {
        return data;
    }
}
