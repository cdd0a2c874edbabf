/*
 * Holds one rolled piece of equipment as an immutable record stored on an item stack. CODEC writes
 * it to saved data, with rarity and element as lowercase names and most fields optional, and
 * STREAM_CODEC reuses that codec for network sync. The compact constructor normalises the lists
 * and erfstuk, the shorter constructors fill in defaults, and each metX helper returns a copy with
 * one field changed, passing back through that normalisation. basisType resolves the type id on
 * every call.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;

/**
 * Een gerold Vadsrijk-item, als data-component op de stack. Onveranderlijk; wijzig via
 * de `metX`-helpers (die maken een nieuwe Uitrusting).
 */
public record Uitrusting(
        String           type,        // id uit {@link BasisTypes}
        Zeldzaamheid     zeldzaamheid,
        int              level,
        List<Bonus>      bonussen,    // {@link Bonussen}
        Element          element,
        int              flavour,
        int              sterren,
        boolean          verpluisd,
        boolean          gebonden,
        long             seed,
        List<String>     sokjes,
        Erfstuk          erf) {

    /**
     * Only type, zeldzaamheid, level and bonussen are required; sokjes and erf default as in the
     * shorter constructors. The rarity is written lowercase and read back by Zeldzaamheid.van,
     * which uppercases it and turns an unknown name into GEWOON rather than failing.
     */
    public static final Codec<Uitrusting> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("type").forGetter(Uitrusting::type),
            Codec.STRING.xmap(Zeldzaamheid::van, z -> z.name().toLowerCase(Locale.ROOT))
                    .fieldOf("zeldzaamheid").forGetter(Uitrusting::zeldzaamheid),
            Codec.INT.fieldOf("level").forGetter(Uitrusting::level),
            Bonus.CODEC.listOf().fieldOf("bonussen").forGetter(Uitrusting::bonussen),
            Codec.STRING.xmap(Element::van, e -> e.name().toLowerCase(Locale.ROOT))
                    .optionalFieldOf("element", Element.GEEN).forGetter(Uitrusting::element),
            Codec.INT.optionalFieldOf("flavour", 0).forGetter(Uitrusting::flavour),
            Codec.INT.optionalFieldOf("sterren", 0).forGetter(Uitrusting::sterren),
            Codec.BOOL.optionalFieldOf("verpluisd", false).forGetter(Uitrusting::verpluisd),
            Codec.BOOL.optionalFieldOf("gebonden", false).forGetter(Uitrusting::gebonden),
            Codec.LONG.optionalFieldOf("seed", 0L).forGetter(Uitrusting::seed),
            Codec.STRING.listOf().optionalFieldOf("sokjes", List.of()).forGetter(Uitrusting::sokjes),
            Erfstuk.CODEC.optionalFieldOf("erf", Erfstuk.LEEG).forGetter(Uitrusting::erf)
    ).apply(i, Uitrusting::new));

    /** Netwerkcodec, afgeleid van `CODEC`. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Uitrusting> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    /**
     * List.copyOf stores unmodifiable copies, so later changes to a caller's list do not leak in.
     * It throws on a null list or null element, so bonussen must be non-null, while a null sokjes
     * list becomes empty and a null erf becomes Erfstuk.LEEG.
     */
    public Uitrusting {
        bonussen = List.copyOf(bonussen);
        sokjes   = sokjes == null ? List.of() : List.copyOf(sokjes);
        erf      = erf == null ? Erfstuk.LEEG : erf;
    }

    /** Zonder erfstuk. */
    public Uitrusting(String type, Zeldzaamheid zeldzaamheid, int level, List<Bonus> bonussen,
                      Element element, int flavour, int sterren, boolean verpluisd, boolean gebonden,
                      long seed, List<String> sokjes) {
        // Delegation chain: the ten-argument form adds empty sokjes, the eleven-argument form adds
        // Erfstuk.LEEG, and both end in the canonical constructor.
        this(type, zeldzaamheid, level, bonussen, element, flavour, sterren, verpluisd, gebonden,
                seed, sokjes, Erfstuk.LEEG);
    }

    /** Zonder sokjes en erfstuk. */
    public Uitrusting(String type, Zeldzaamheid zeldzaamheid, int level, List<Bonus> bonussen,
                      Element element, int flavour, int sterren, boolean verpluisd, boolean gebonden,
                      long seed) {
        this(type, zeldzaamheid, level, bonussen, element, flavour, sterren, verpluisd, gebonden, seed, List.of());
    }

    public Uitrusting metErf(Erfstuk e) {
        return new Uitrusting(type, zeldzaamheid, level, bonussen, element, flavour,
                sterren, verpluisd, gebonden, seed, sokjes, e);
    }

    public Uitrusting metLevel(int l) {
        return new Uitrusting(type, zeldzaamheid, l, bonussen, element, flavour,
                sterren, verpluisd, gebonden, seed, sokjes, erf);
    }

    /**
     * Rollen.rol uses this with n copies of an empty string to add empty sockets; the list is
     * copied again in the compact constructor.
     */
    public Uitrusting metSokjes(List<String> s) {
        return new Uitrusting(type, zeldzaamheid, level, bonussen, element, flavour,
                sterren, verpluisd, gebonden, seed, s, erf);
    }

    /**
     * Stores the count as given; the tooltip header caps its display at five, while the name shows
     * the full +count.
     */
    public Uitrusting metSterren(int s) {
        return new Uitrusting(type, zeldzaamheid, level, bonussen, element, flavour,
                s, verpluisd, gebonden, seed, sokjes, erf);
    }

    public Uitrusting metVerpluisd(boolean v) {
        return new Uitrusting(type, zeldzaamheid, level, bonussen, element, flavour,
                sterren, v, gebonden, seed, sokjes, erf);
    }

    public Uitrusting metBonussen(List<Bonus> b) {
        return new Uitrusting(type, zeldzaamheid, level, b, element, flavour,
                sterren, verpluisd, gebonden, seed, sokjes, erf);
    }

    public Uitrusting metGebonden(boolean g) {
        return new Uitrusting(type, zeldzaamheid, level, bonussen, element, flavour,
                sterren, verpluisd, g, seed, sokjes, erf);
    }

    /** Het basistype, of null als het type onbekend is. */
    @Nullable public BasisType basisType() {
        // Looks the type up on every call. An unknown id gives null, which Rollen treats as no
        // stats, zero weapon damage and ItemStack.EMPTY, and RijkItem treats as no base-stat or
        // weapon lines.
        return BasisTypes.van(type);
    }
}
