/*
 * Records the input of each step as a fixed number of bits, packed low bit first into bytes;
 * schrijf appends one step and bytes returns a trimmed copy, while the static stappen and lees
 * read such arrays back without an instance.
 */
package nl.qualero.guhs.feature.guhpixel.guhkade.spel;

import java.util.Arrays;

/** De invoer van een gespeeld spel: per stap {@code bits} bits, achter elkaar in bytes. */
public final class Opname {

    private final int bits;
    private byte[] data = new byte[64];
    private int stappen;

    public Opname(int bits) {
        if (bits < 1 || bits > 8) throw new IllegalArgumentException("bits: " + bits);
        this.bits = bits;
    }

    /** Schrijft de invoer van de volgende stap. */
    public void schrijf(int invoer) {
        int bit = stappen * bits;
        // Bytes needed once this step is written, rounded up: with bits 3, step 5 covers bits 15
        // to 17, so (15 + 3 + 7) / 8 = 3; the array then grows to at least double its size.
        int nodig = (bit + bits + 7) / 8;
        if (nodig > data.length) data = Arrays.copyOf(data, Math.max(nodig, data.length * 2));
        for (int i = 0; i < bits; i++, bit++) {
            if ((invoer >> i & 1) != 0) data[bit >> 3] |= (byte) (1 << (bit & 7));
        }
        stappen++;
    }

    public int stappen() { return stappen; }

    /** De opname als bytes, precies zo lang als nodig. */
    public byte[] bytes() {
        return Arrays.copyOf(data, (stappen * bits + 7) / 8);
    }

    /** Hoeveel stappen er (hoogstens) in deze bytes passen. */
    public static int stappen(byte[] opname, int bits) {
        // Padding counts here: one 3-bit step fills 1 byte, which reads back as 2 steps, the
        // second being 0.
        return opname == null ? 0 : opname.length * 8 / bits;
    }

    /** De invoer van stap {@code i}; buiten de opname 0. */
    public static int lees(byte[] opname, int bits, int i) {
        int bit = i * bits;
        if (opname == null || i < 0 || bit + bits > opname.length * 8) return 0;
        int v = 0;
        for (int k = 0; k < bits; k++, bit++) {
            if ((opname[bit >> 3] >> (bit & 7) & 1) != 0) v |= 1 << k;
        }
        return v;
    }
}
