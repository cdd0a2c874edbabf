package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import nl.qualero.guhs.feature.vadsrijk.kern.Stat;

/**
 * Een bonus op een stat.
 *
 * @param stat    de stat
 * @param waarde  de waarde, al {@link Bonussen#rond afgerond}
 */
public record Bonus(Stat stat, double waarde) {

    /**
     * A stat is written as its lower-case enum name and read back through Stat.van, so renaming a
     * Stat changes the saved data.
     */
    public static final Codec<Bonus> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.xmap(Stat::van, s -> s.name().toLowerCase(Locale.ROOT)).fieldOf("stat").forGetter(Bonus::stat),
        Codec.DOUBLE.fieldOf("waarde").forGetter(Bonus::waarde)
    ).apply(i, Bonus::new));
}
