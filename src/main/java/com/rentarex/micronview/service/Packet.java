package com.rentarex.micronview.service;

public class Packet {
    /** Each thread's own command, so threads sharing a Packet don't send each other's. */
    private final ThreadLocal<byte[]> data = ThreadLocal.withInitial(() -> new byte[0]);

    /** Holds a command such as "G0 X10;" as the bytes to send. */
    public void pack(String command) {
        data.set(command.getBytes());
    }

    public byte[] getPacket() {
        return data.get();
    }
}
