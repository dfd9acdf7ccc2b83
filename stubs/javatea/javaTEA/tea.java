// Stand-in for the javaTEA library (class javaTEA.tea): TEA block cipher over 8-byte blocks, PKCS#7-style padding, lower-case hex text.
package javaTEA;

import java.nio.charset.StandardCharsets;

public final class tea {
    private static final int DELTA = 0x9E3779B9;

    private tea() {
    }

    /** Encrypts data (padded to whole 8-byte blocks) and returns lower-case hex. */
    public static String hex_en(byte[] data, byte[] key, int rounds) {
        int[] k = key(key);
        int pad = 8 - data.length % 8;
        byte[] buf = new byte[data.length + pad];
        System.arraycopy(data, 0, buf, 0, data.length);
        for (int i = data.length; i < buf.length; i++) {
            buf[i] = (byte) pad;
        }
        StringBuilder out = new StringBuilder(buf.length * 2);
        for (int off = 0; off < buf.length; off += 8) {
            int v0 = word(buf, off), v1 = word(buf, off + 4), sum = 0;
            for (int r = 0; r < rounds; r++) {
                sum += DELTA;
                v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            }
            out.append(String.format("%08x%08x", v0, v1));
        }
        return out.toString();
    }

    /** Inverts hex_en and decodes the result as UTF-8; null when hex is not a valid cipher text. */
    public static String hex_de(String hex, byte[] key, int rounds) {
        if (hex == null) {
            return null;
        }
        hex = hex.trim();
        if (hex.isEmpty() || hex.length() % 16 != 0) {
            return null;
        }
        int[] k = key(key);
        byte[] buf = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < buf.length; i++) {
                buf[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        for (int off = 0; off < buf.length; off += 8) {
            int v0 = word(buf, off), v1 = word(buf, off + 4), sum = DELTA * rounds;
            for (int r = 0; r < rounds; r++) {
                v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
                v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                sum -= DELTA;
            }
            put(buf, off, v0);
            put(buf, off + 4, v1);
        }
        int pad = buf[buf.length - 1];
        if (pad < 1 || pad > 8) {
            return null;
        }
        for (int i = buf.length - pad; i < buf.length; i++) {
            if (buf[i] != pad) {
                return null;
            }
        }
        return new String(buf, 0, buf.length - pad, StandardCharsets.UTF_8);
    }

    /** The key zero-padded or truncated to 16 bytes, as four big-endian words. */
    private static int[] key(byte[] key) {
        byte[] k16 = new byte[16];
        System.arraycopy(key, 0, k16, 0, Math.min(16, key.length));
        return new int[] {word(k16, 0), word(k16, 4), word(k16, 8), word(k16, 12)};
    }

    private static int word(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static void put(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
