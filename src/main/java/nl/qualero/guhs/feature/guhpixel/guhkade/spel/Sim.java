/*
 * Base for deterministic pixel games: a subclass supplies the step logic, bot input, drawing and
 * input width, and the final stap wraps doeStap with the shared bookkeeping of step count, end
 * flag and per-step sound. Randomness comes only from kans, which depends on the seed and a
 * number, so replaying the same inputs reproduces the same run.
 */
package nl.qualero.guhs.feature.guhpixel.guhkade.spel;

/**
 * Een pixelspel als simulatie in vaste stappen (30 per seconde). Alles hangt af van de seed en de
 * invoer per stap, zodat de server een opname ({@link Opname}) stap voor stap opnieuw kan afspelen
 * en dezelfde score vindt.
 */
public abstract class Sim {

    protected final long seed;
    /** Het aantal gedane stappen. */
    protected int stappen;
    protected int score;
    /** Het spel is voorbij. */
    protected boolean af;
    /** Geluidsbits van de laatste stap; elke stap begint weer bij 0. */
    protected int geluid;

    protected Sim(long seed) {
        this.seed = seed;
    }

    /** Hoeveel bits de invoer van één stap inneemt in de opname. */
    public abstract int bits();

    /** De invoer die een computerspeler kiest op weg naar {@code doel}. */
    public abstract int bot(int doel);

    /** Eén stap met deze invoer. */
    protected abstract void doeStap(int invoer);

    /** Tekent de huidige stand. */
    public abstract void teken(Doek d);

    /** Doet één stap; na het einde doet een stap niets meer. */
    public final void stap(int invoer) {
        // Once af is set, calls change nothing, not even the step count, so extra replayed steps
        // cannot alter the result.
        if (af) return;
        geluid = 0;
        // Only the bits a step can hold in the recording count, so play and replay agree.
        doeStap(invoer & ((1 << bits()) - 1));
        stappen++;
    }

    public int stappen() { return stappen; }

    public int score() { return score; }

    public boolean af() { return af; }

    public int geluid() { return geluid; }

    public long seed() { return seed; }

    /** Een vaste kans in [0, 1) voor getal {@code n} bij deze seed: dezelfde bij elke afspeelbeurt. */
    protected float kans(long n) {
        long z = seed + n * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        // The top 24 bits over 2^24: the largest result is 16777215 / 16777216, just under 1, and
        // a float holds every such value exactly.
        return (z >>> 40) / (float) (1 << 24);
    }
}
