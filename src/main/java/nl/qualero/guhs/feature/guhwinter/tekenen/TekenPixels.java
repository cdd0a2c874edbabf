package nl.qualero.guhs.feature.guhwinter.tekenen;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.annotation.Nullable;

/**
 * De pixels van een tekening: een 64×64 ARGB-array, voor opslag en de draad gecomprimeerd met Deflate.
 */
public final class TekenPixels {

    private TekenPixels() {}

    /**
     * Changing W or H changes N and BYTES. Stored data of the old size will then fail the
     * exact-length check in pakUit(byte[]).
     */
    public static final int W = 64;
    public static final int H = 64;
    /**
     * 64 × 64 = 4096 pixels, so BYTES is 16384 raw bytes.
     */
    public static final int N = W * H;

    /** Onverpakt, ARGB per pixel. */
    public static final int BYTES = N * 4;

    /** Grootste gecomprimeerde invoer die {@link #pakUit(byte[], int)} accepteert. */
    public static final int MAX_PAK = 20_000;

    /** Papierkleur waarop doorzichtige pixels getoond worden. */
    public static final int PAPIER = 0xFFFFFAF0;

    /** Een bord vol lege pixels. */
    public static int[] leeg() {
        return new int[N];
    }

    /** Alfa onder 128 wordt doorzichtig, anders volledig dekkend. */
    public static int schoon(int argb) {
        // Only two alpha levels survive. For example, 0x80FF0000 becomes 0xFFFF0000, while
        // 0x7FFF0000 becomes 0, which is an empty pixel.
        return argb >>> 24 < 128 ? 0 : argb | 0xFF000000;
    }

    /** Een pixel tekenen op papier: doorzichtig krijgt het papier eronder. */
    public static int toon(int argb) {
        // After schoon, alpha is always 0 or 255, so only empty pixels show the paper.
        return argb >>> 24 == 0 ? PAPIER : argb;
    }

    /** Geen enkele pixel gezet. */
    public static boolean isLeeg(int[] px) {
        for (int p : px) if (p != 0) return false;
        return true;
    }

    /** Ruw ARGB → gecomprimeerde bytes. */
    public static byte[] pak(int[] px) {
        byte[] ruw = new byte[px.length * 4];
        for (int i = 0; i < px.length; i++) {
            // Cleaned before packing so stored bytes never hold partial alpha.
            int p = schoon(px[i]);
            ruw[i * 4] = (byte) (p >>> 24);
            ruw[i * 4 + 1] = (byte) (p >>> 16);
            ruw[i * 4 + 2] = (byte) (p >>> 8);
            ruw[i * 4 + 3] = (byte) p;
        }
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            d.setInput(ruw);
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            byte[] buf = new byte[4096];
            // Drain in 4096-byte chunks until the stream is complete. A single deflate call may
            // not return everything.
            while (!d.finished()) {
                int n = d.deflate(buf);
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Frees the native zlib memory. Without end() it is only released when the object is
            // collected.
            d.end();
        }
    }

    /** Gecomprimeerde bytes → ruw ARGB, of {@code null} als het verkeerd of te groot is. */
    @Nullable
    public static int[] pakUit(@Nullable byte[] data) {
        return pakUit(data, N);
    }

    /**
     * Als {@link #pakUit(byte[])}, maar voor een bord van {@code n} pixels.
     */
    @Nullable
    public static int[] pakUit(@Nullable byte[] data, int n) {
        final int bytes = n * 4;
        // Empty or oversized input is rejected before inflating. The cap is the same MAX_PAK that
        // the packet codec uses.
        if (data == null || data.length == 0 || data.length > MAX_PAK) return null;
        Inflater inf = new Inflater();
        try {
            inf.setInput(data);
            // The spare byte lets too-long output reach bytes + 1 and fail the length check,
            // instead of being cut off silently.
            byte[] ruw = new byte[bytes + 1]; // +1 om te lange invoer te herkennen
            int len = 0;
            while (!inf.finished() && len < ruw.length) {
                int k = inf.inflate(ruw, len, ruw.length - len);
                // No output and more input needed means the stream is truncated. Breaking here
                // stops the loop from spinning.
                if (k == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                len += k;
            }
            // The output must be exactly n × 4 bytes and the stream must have ended; 16384 for the
            // default board.
            if (len != bytes || !inf.finished()) return null;
            int[] px = new int[n];
            for (int i = 0; i < n; i++) {
                int p = ((ruw[i * 4] & 0xFF) << 24) | ((ruw[i * 4 + 1] & 0xFF) << 16)
                        | ((ruw[i * 4 + 2] & 0xFF) << 8) | (ruw[i * 4 + 3] & 0xFF);
                // Cleaned again, so unpacked pixels follow the same alpha rule as packed ones.
                px[i] = schoon(p);
            }
            return px;
        } catch (DataFormatException e) {
            return null;
        } finally {
            inf.end();
        }
    }
}
