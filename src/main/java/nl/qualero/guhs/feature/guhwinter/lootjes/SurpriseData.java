package nl.qualero.guhs.feature.guhwinter.lootjes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * De gift van een surprise: de bouw als {@link CompoundTag}, met maker en ontvanger.
 * Op te slaan via {@link #CODEC} en te versturen via {@link #STREAM_CODEC}.
 *
 * @param inhoud de bouw als tag
 * @param maker  weergavenaam van de maker
 * @param voor   voor wie, leeg = niet nader bepaald
 */
public record SurpriseData(CompoundTag inhoud, String maker, String voor) {

    /**
     * Saved data may lack maker or voor; they decode as "?" and "" respectively.
     */
    public static final Codec<SurpriseData> CODEC = RecordCodecBuilder.create(i -> i.group(
            CompoundTag.CODEC.fieldOf("inhoud").forGetter(SurpriseData::inhoud),
            Codec.STRING.optionalFieldOf("maker", "?").forGetter(SurpriseData::maker),
            Codec.STRING.optionalFieldOf("voor", "").forGetter(SurpriseData::voor)
    ).apply(i, SurpriseData::new));

    /**
     * On the network there are no defaults, and each string is capped at 64 characters, so
     * encoding a longer maker or voor fails while the disk codec would accept it.
     */
    public static final StreamCodec<ByteBuf, SurpriseData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.COMPOUND_TAG, SurpriseData::inhoud,
            ByteBufCodecs.stringUtf8(64), SurpriseData::maker,
            ByteBufCodecs.stringUtf8(64), SurpriseData::voor,
            SurpriseData::new);

    /**
     * Stores the build as a tag straight away; lees() loads it back.
     */
    public static SurpriseData van(Inhoud in, String maker, String voor) {
        return new SurpriseData(in.opslaan(), maker, voor);
    }

    public int aantal() {
        return Inhoud.aantal(inhoud);
    }

    /** Er staat geen enkel blok in de bouw. */
    public boolean leeg() {
        return aantal() == 0;
    }

    /** Laadt de bouw uit de tag. */
    public Inhoud lees() {
        return Inhoud.laad(inhoud);
    }

}
