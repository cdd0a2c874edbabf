package nl.qualero.guhs.feature.vadsrijk.zone8.wapen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

import nl.qualero.guhs.feature.guhwinter.tekenen.TekenPixels;

/** Een wapen van een maker: naam, versie, vorm en 32×32 pixels. */
public record Wapen(
        /** Wie het gemaakt heeft. */
        UUID maker,
        String naam,
        int versie,
        /** Wanneer het gemaakt en voor het laatst bijgewerkt is. */
        long gemaakt,
        long bijgewerkt,
        /** De contour. */
        WapenVorm vorm,
        /** 32×32, één int per pixel. */
        int[] pixels,
        /** Ook als armschild tonen? */
        boolean armschild,
        /** Sinds wanneer ridder. */
        long ridder) {

    /** De zijde van een wapen in pixels. */
    public static final int N = 32;

    private static final Codec<int[]> PIXELS = Codec.BYTE_BUFFER.comapFlatMap(
            buf -> {
                byte[] bytes = new byte[buf.remaining()];
                // duplicate() reads the bytes without moving the position of the given buffer.
                buf.duplicate().get(bytes);
                // This always asks for 32 × 32 = 1024 pixels. A null from pakUit becomes a decode
                // error.
                int[] px = pakUit(bytes);
                return px == null
                        ? com.mojang.serialization.DataResult.error(() -> "z8 wapen: broken pixels")
                        : com.mojang.serialization.DataResult.success(px);
            },
            px -> java.nio.ByteBuffer.wrap(TekenPixels.pak(px)));

    /**
     * Only maker and pixels are required. Missing fields get their defaults, and an unknown vorm
     * name decodes as SCHILD instead of failing.
     */
    public static final Codec<Wapen> CODEC = RecordCodecBuilder.create(instantie -> instantie.group(
            UUIDUtil.STRING_CODEC.fieldOf("maker").forGetter(Wapen::maker),
            Codec.STRING.optionalFieldOf("naam", "?").forGetter(Wapen::naam),
            Codec.INT.optionalFieldOf("versie", 1).forGetter(Wapen::versie),
            Codec.LONG.optionalFieldOf("gemaakt", 0L).forGetter(Wapen::gemaakt),
            Codec.LONG.optionalFieldOf("bijgewerkt", 0L).forGetter(Wapen::bijgewerkt),
            Codec.STRING.xmap(WapenVorm::van, WapenVorm::id)
                    .optionalFieldOf("vorm", WapenVorm.SCHILD).forGetter(Wapen::vorm),
            PIXELS.fieldOf("pixels").forGetter(Wapen::pixels),
            Codec.BOOL.optionalFieldOf("armschild", true).forGetter(Wapen::armschild),
            Codec.LONG.optionalFieldOf("ridder", 0L).forGetter(Wapen::ridder)
    ).apply(instantie, Wapen::new));

    /** Pakt de pixels van een wapen uit. */
    public static int[] pakUit(byte[] data) {
        return TekenPixels.pakUit(data, N * N);
    }

    /** Een nieuwe versie met andere naam, vorm en pixels. */
    Wapen opnieuw(String nieuweNaam, WapenVorm nieuweVorm, int[] px, long nu) {
        // Raises versie, sets bijgewerkt and keeps gemaakt. px is copied, so later changes to the
        // caller's array do not reach the record.
        return new Wapen(maker, nieuweNaam, versie + 1, gemaakt, nu, nieuweVorm, px.clone(), armschild, ridder);
    }

    Wapen metArmschild(boolean aan) {
        // versie stays the same, and the same pixels array is shared.
        return new Wapen(maker, naam, versie, gemaakt, bijgewerkt, vorm, pixels, aan, ridder);
    }

    Wapen metRidder(long sinds) {
        return new Wapen(maker, naam, versie, gemaakt, bijgewerkt, vorm, pixels, armschild, sinds);
    }

    /** De gegevens voor een rij, zonder vorm en pixels. */
    Z8WapenPayloads.Rij rij() {
        return new Z8WapenPayloads.Rij(maker, naam, versie, armschild, ridder);
    }

    /** Zelfde wapen in alles? Ook armschild en ridder tellen mee, die de
     *  versie niet ophogen. */
    public boolean zelfde(Wapen ander) {
        // The generated record equals compares the pixels array by reference, hence this method
        // with Arrays.equals.
        return rij().equals(ander.rij())
                && gemaakt == ander.gemaakt && bijgewerkt == ander.bijgewerkt
                && vorm == ander.vorm && java.util.Arrays.equals(pixels, ander.pixels);
    }
}
