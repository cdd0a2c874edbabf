/*
 * Immutable record of one saved drawing: who made it, its purpose, version, timestamps and pixels.
 * CODEC maps it to named fields and sends the pixels through PIXELS_CODEC, which stores the
 * TekenPixels.pak bytes and fails decoding when pakUit rejects them. bewerkt builds the next
 * version. zelfde compares contents, because the record's own equals compares the pixels array by
 * reference.
 */
package nl.qualero.guhs.feature.guhwinter.tekenen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * Een opgeslagen tekening.
 */
public record Tekening(
    UUID id,
    UUID maker,
    String makerNaam,
    Doel doel,
    int versie,
    long gemaakt,
    long bijgewerkt,
    int[] pixels
) {
    /// De pixels worden gepakt opgeslagen
    public static final Codec<int[]> PIXELS_CODEC = Codec.BYTE_BUFFER.comapFlatMap(
        buf -> {
            // duplicate lets the read move only the copy's position, not the position of the
            // buffer passed in.
            ByteBuffer b = buf.duplicate();
            byte[] data = new byte[b.remaining()];
            b.get(data);
            // A null from pakUit becomes a DataResult error, so the whole Tekening fails to decode
            // instead of loading without pixels.
            int[] px = TekenPixels.pakUit(data);
            return px == null
                ? DataResult.error(() -> "guhwinter tekening: broken pixels")
                : DataResult.success(px);
        },
        px -> ByteBuffer.wrap(TekenPixels.pak(px))
    );

    /**
     * Only id, maker and pixels are required. A missing maker_naam reads as "?", doel as LOOTJE,
     * versie as 1, and both timestamps as 0. Doel is stored as a string through Doel::id and read
     * back with Doel::van.
     */
    public static final Codec<Tekening> CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.STRING_CODEC.fieldOf("id").forGetter(Tekening::id),
        UUIDUtil.STRING_CODEC.fieldOf("maker").forGetter(Tekening::maker),
        Codec.STRING.optionalFieldOf("maker_naam", "?").forGetter(Tekening::makerNaam),
        Codec.STRING.xmap(Doel::van, Doel::id)
            .optionalFieldOf("doel", Doel.LOOTJE).forGetter(Tekening::doel),
        Codec.INT.optionalFieldOf("versie", 1).forGetter(Tekening::versie),
        Codec.LONG.optionalFieldOf("gemaakt", 0L).forGetter(Tekening::gemaakt),
        Codec.LONG.optionalFieldOf("bijgewerkt", 0L).forGetter(Tekening::bijgewerkt),
        PIXELS_CODEC.fieldOf("pixels").forGetter(Tekening::pixels)
    ).apply(i, Tekening::new));

    /// Een nieuwe versie van deze tekening (zelfde id, maker en doel: die staan vast)
    public Tekening bewerkt(String naam, int[] nieuw, long nu) {
        // Example: version 3 edited with nu 5000 becomes version 4 with the same gemaakt and
        // bijgewerkt 5000. The clone keeps later writes to the caller's array out of the stored
        // drawing.
        return new Tekening(id, maker, naam, doel, versie + 1, gemaakt, nu, nieuw.clone());
    }

    /// Zijn deze twee echt dezelfde tekening (pixel voor pixel)?
    public boolean zelfde(Tekening o) {
        // Arrays.equals compares the pixel contents. makerNaam must be non-null here, or this
        // throws.
        return id.equals(o.id) && maker.equals(o.maker) && makerNaam.equals(o.makerNaam)
            && doel == o.doel && versie == o.versie && gemaakt == o.gemaakt
            && bijgewerkt == o.bijgewerkt && Arrays.equals(pixels, o.pixels);
    }
}
