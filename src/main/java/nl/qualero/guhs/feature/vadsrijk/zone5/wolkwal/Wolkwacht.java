package nl.qualero.guhs.feature.vadsrijk.zone5.wolkwal;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Figurant;

/**
 * Ridder-guh van de Wolkwal: model, vacht-texturen en een figurant-pop.
 * Texture-conventie: {@code textures/vadsrijk/zone5/wolkwal/wolkwacht_ridder_<vacht>.png}.
 */
public final class Wolkwacht {

    public static final String MODEL = "vadsrijk/zone5/wolkwal/wolkwacht_ridder";
    public static final String ANIM = "vadsrijk/zone5/wolkwal/wolkwacht_ridder";

    /** De beschikbare vachten; de eerste is de standaard. */
    public static final List<String> VACHTEN = List.of(
            "guh", "guh_snow", "guh_golden", "guh_mint", "guh_choco", "guh_wolk");

    private Wolkwacht() {
    }

    /** Textuur van een vacht (onbekend → de standaard-guh). */
    public static String textuur(String vacht) {
        // An unknown vacht falls back to the first entry. Example: "guh_mint" gives
        // "textures/vadsrijk/zone5/wolkwal/wolkwacht_ridder_guh_mint.png".
        return "textures/" + MODEL + "_" + (VACHTEN.contains(vacht) ? vacht : VACHTEN.get(0)) + ".png";
    }

    /** {@code GuhVariant} → vacht-id (null/{@code NORMAL} of onbekend → de gewone guh). */
    public static String vacht(@Nullable GuhVariant variant) {
        String f = variant == null || variant == GuhVariant.NORMAL ? "guh"
                : "guh_" + variant.name().toLowerCase(Locale.ROOT);
        // A variant with no matching vacht in VACHTEN falls back to "guh".
        return VACHTEN.contains(f) ? f : "guh";
    }

    /** Vaste vacht-keuze uit een getal. */
    public static String vacht(int worp) {
        // floorMod keeps the index in range for negative input. Worp 0 gives index 3
        // ("guh_choco"); worp -1 gives floorMod(-4, 6) = 2 ("guh_golden").
        return VACHTEN.get(Math.floorMod(worp * 7 + 3, VACHTEN.size()));
    }

    /** Draagt de guh de ridderhelm en de wolkenkraag? */
    public static boolean isWolkwacht(@Nullable Object topUit, @Nullable Object mantelUit) {
        // Compares by identity, and both pieces must match.
        return topUit == GuhClothes.KNIGHT_HELMET && mantelUit == GuhClothes.WOLKENKRAAG;
    }

    /** Maakt de ridder-guh als figurant, zittend of stilstaand. */
    @Nullable
    public static Z3Figurant prop(ServerLevel sl, Vec3 waar, float yaw, String vacht, boolean zit, float schaal) {
        // Can return null when the figurant cannot be made.
        return Z3Figurant.maak(sl, waar, yaw, MODEL, textuur(vacht), ANIM,
                zit ? "animation.guh.sit" : "animation.guh.idle", schaal);
    }
}
