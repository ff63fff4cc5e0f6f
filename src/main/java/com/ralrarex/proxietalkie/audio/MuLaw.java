/*
 * Encodes each 16-bit sample to one mu-law byte by bit arithmetic and decodes through a 256-entry
 * table filled from decodeSlow once at class load.
 */
package com.ralrarex.proxietalkie.audio;

/**
 * G.711 mu-law codec: 16-bit linear PCM &lt;-&gt; 8-bit mu-law. 2:1 compression
 * at 16 kHz mono costs 128 kbit/s per stream and telephone-grade quality, which
 * is plenty for speech over a proximity voice chat.
 */
public final class MuLaw {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;
    private static final short[] DECODE_TABLE = new short[256];

    static {
        for (int i = 0; i < 256; i++) DECODE_TABLE[i] = decodeSlow((byte) i);
    }

    private MuLaw() {
    }

    public static byte encode(short pcm) {
        int sample = pcm;
        // Bit 15 shifted into bit 7, so any negative short yields 0x80.
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) sample = -sample;
        if (sample > CLIP) sample = CLIP;
        sample += BIAS;

        int exponent = 7;
        // Finds the highest set bit from bit 14 down to bit 7; e.g. 0 becomes 132 after the bias,
        // giving exponent 0, mantissa 0 and byte 0xFF, which decodes back to 0.
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    public static short decode(byte encoded) {
        // Masking turns the signed byte into a 0..255 index.
        return DECODE_TABLE[encoded & 0xFF];
    }

    private static short decodeSlow(byte encoded) {
        int u = ~encoded & 0xFF;
        int sign = u & 0x80;
        int exponent = (u >> 4) & 0x07;
        int mantissa = u & 0x0F;
        int sample = ((mantissa << 3) + BIAS) << exponent;
        sample -= BIAS;
        return (short) (sign != 0 ? -sample : sample);
    }
}
