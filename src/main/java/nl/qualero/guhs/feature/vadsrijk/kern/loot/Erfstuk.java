/*
 * Holds an heirloom's xp, growth and pity counters in an immutable record, and each with-method
 * returns a copy with one field changed. The codec marks every field optional with default 0, so
 * an empty or partial entry decodes to values that match LEEG.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Voortgang van een erfstuk: xp, groei en pity-teller. */
public record Erfstuk(int xp, int groei, int pity) {

    public static final Erfstuk LEEG = new Erfstuk(0, 0, 0);

    public static final Codec<Erfstuk> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.optionalFieldOf("xp", 0).forGetter(Erfstuk::xp),
        Codec.INT.optionalFieldOf("groei", 0).forGetter(Erfstuk::groei),
        Codec.INT.optionalFieldOf( "pity", 0).forGetter(Erfstuk::pity)
    ).apply(i, Erfstuk::new));

    /**
     * The receiver is never modified, so callers must keep the returned record.
     */
    public Erfstuk metXp(int x) { return new Erfstuk(x, this.groei, this.pity); }
    public Erfstuk metGroei(int g) { return new Erfstuk(this.xp, g, this.pity); }
    public Erfstuk metPity(int p) { return new Erfstuk(this.xp, this.groei, p); }
}
