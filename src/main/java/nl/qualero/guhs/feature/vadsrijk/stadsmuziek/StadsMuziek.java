package nl.qualero.guhs.feature.vadsrijk.stadsmuziek;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.zone8.leven.Z8Steden;
import nl.qualero.guhs.feature.vadsrijk.zone9.leven.Z9Steden;

/**
 * De stadsmuziek: per stad (of stand van een stad) twee deuntjes, een thematisch bedje en een
 * sfeergeluid, gekoppeld aan de geluidsgebieden.
 */
public final class StadsMuziek {

    private StadsMuziek() {}

    /**
     * Must stay declared above NACHT and the static block. Static fields initialise in text order,
     * and every `geluid` call registers on SOUNDS.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** De standen van Vadswatt. */
    public static final String VADSWATT = "vadswatt";
    public static final String VADSWATT_HALF = "vadswatt_half";
    public static final String VADSWATT_LUID = "vadswatt_luid";

    /**
     * Order: own towns, then the Z8 music keys, then the Z9 music keys. A name must appear only
     * once across the three, since each one registers its own sound ids.
     */
    public static final List<String> STEDEN = met(
            "zwamzoet", "knuffelkamp", "haven", "kandijkom", "honingtak", "rozenkloof", "saffraanpoort",
            VADSWATT, VADSWATT_HALF, VADSWATT_LUID);

    /** De eigen steden, gevolgd door de muziekkaarten van z8 en z9. */
    private static List<String> met(String... eigen) {
        return java.util.stream.Stream.of(java.util.Arrays.asList(eigen), Z8Steden.MUZIEK.keySet(), Z9Steden.MUZIEK.keySet())
                .flatMap(java.util.Collection::stream).toList();
    }

    /** Stad -> zijn twee liedjes. */
    public static final Map<String, List<DeferredHolder<SoundEvent, SoundEvent>>> MUZIEK = new LinkedHashMap<>();
    /** Stad -> het thematisch bedje. */
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> BED = new LinkedHashMap<>();

    /** Stad -> het sfeergeluid. */
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> SFEER = new LinkedHashMap<>();
    /** Het sfeergeluid van de nacht. */
    public static final DeferredHolder<SoundEvent, SoundEvent> NACHT = geluid("vr.stad.sfeer.nacht");

    static {
        // de bedjes waar meerdere steden hetzelfde delen
        var briesje = geluid("vr.stad.bed.briesje");
        var golfjes = geluid("vr.stad.bed.golfjes");
        var haardvuur = geluid("vr.stad.bed.haardvuur");
        var bazaar = geluid("vr.stad.bed.bazaar");
        var stoomstil = geluid("vr.stad.bed.stoomstil");
        var stoomstad = geluid("vr.stad.bed.stoomstad");

        for (var stad : STEDEN) {
            MUZIEK.put(stad, List.of(
                    geluid("vr.stad.muziek." + stad + "_1"),
                    geluid("vr.stad.muziek." + stad + "_2")));
            SFEER.put(stad, geluid("vr.stad.sfeer." + stad));
            // Shared beds are single holders reused by several towns, so each bed sound is
            // registered once.
            BED.put(stad, switch (stad) {
                case "kandijkom" -> haardvuur;
                case "saffraanpoort" -> bazaar;
                case "haven" -> golfjes;
                case VADSWATT -> stoomstil;
                case VADSWATT_HALF, VADSWATT_LUID -> stoomstad;
                // The remaining own towns and all Z8/Z9 towns get the breeze, except Z8 towns
                // listed in GOLFJES, which get the waves.
                default -> Z8Steden.GOLFJES.contains(stad) ? golfjes : briesje;
            });
        }
    }

    private static DeferredHolder<SoundEvent, SoundEvent> geluid(String pad) {
        // The registry path doubles as the sound id, for example "vr.stad.bed.briesje".
        return SOUNDS.register(pad, () -> SoundEvent.createVariableRangeEvent(Guhs.id(pad)));
    }

    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }

    /** De stad van een geluidsgebied-id, of null. */
    @Nullable
    public static String stadVan(@Nullable String gebied) {
        if (gebied == null) return null;
        return switch (gebied) {
            // These area ids are already town names.
            case "zwamzoet", "knuffelkamp", "haven" -> gebied;
            case "z2_kandijkom", "z2_kandijkom_dok" -> "kandijkom";
            case "z3_honingtak" -> "honingtak";
            case "z6_rozenkloof" -> "rozenkloof";
            case "z6_saffraanpoort" -> "saffraanpoort";
            case "z7_vadswatt" -> VADSWATT;
            // Any other id goes to Z9Steden if it starts with "z9", else to Z8Steden. The test
            // expects an unknown id like "zwamtempel" to give null.
            default -> gebied.startsWith("z9") ? Z9Steden.muziekStad(gebied) : Z8Steden.muziekStad(gebied);
        };
    }

    /** De stad onder een xz-plek (geen hoogte). */
    @Nullable
    public static String stadOp(double x, double z) {
        var gebied = Gebieden.op(x, z);
        return stadVan(gebied == null ? null : gebied.id());
    }

    /** De stad onder een plek, met hoogte. */
    @Nullable
    public static String stadOp(double x, double y, double z) {
        var gebied = Gebieden.op(x, y, z);
        return stadVan(gebied == null ? null : gebied.id());
    }

    /** De stand van Vadswatt bij een lichtniveau. */
    public static String vadswattStemming(int toren) {
        // For example, 3 or 2 gives "vadswatt_luid", 1 gives "vadswatt_half", and 0 or negative
        // gives "vadswatt".
        return toren >= 2 ? VADSWATT_LUID : (toren == 1 ? VADSWATT_HALF : VADSWATT);
    }

    /** De deuntjes van een stad; leeg zonder stad. */
    public static List<DeferredHolder<SoundEvent, SoundEvent>> muziekVan(@Nullable String stad) {
        // An unknown town also yields an empty list, never null.
        return stad == null ? List.of() : MUZIEK.getOrDefault(stad, List.of());
    }
}
