package nl.qualero.guhs.feature.frituur;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.knus.KnusVoortgang;
import nl.qualero.guhs.registry.ModItems;

/**
 * Welke snackrecepten de speler geleerd heeft, bijgehouden via
 * {@link KnusVoortgang}, met de bijbehorende mijlpalen.
 *
 * <p>Welke recepten bestaan staat in {@link FrituurRecepten}.
 */
public final class SnackRecepten {

    public static final String VERZAMELING = "snackrecepten";

    /** Hoeveel snackrecepten je kent. */
    public static final String TELLER_KENNIS = "frituur.recepten";

    /** Hoe vaak je De Vetste Hap at. */
    public static final String TELLER_HAP = "frituur.vetste_hap";

    /** De leerbare recepten, als recept-id's. */
    public static final List<String> ALLE = FrituurRecepten.ALLE.stream()
            .filter(FrituurRecepten.Recept::leren)
            .map(FrituurRecepten.Recept::id)
            .toList();

    static void register() {
        // The collection is built from ALLE, so a new learnable recipe shows up in it without
        // changes here.
        KnusVoortgang.verzameling("bakkerij", VERZAMELING, ALLE, SnackRecepten::icoon);

        // The threshold is ALLE.size(), so this milestone needs every learnable recipe and moves
        // with the list.
        KnusVoortgang.mijlpaal("bakkerij", "frituur_recepten", TELLER_KENNIS,
                ALLE.size(), () -> new ItemStack(ModItems.MIKA_VET.get(), 4));
        KnusVoortgang.mijlpaal("bakkerij", "frituur_vetste_hap", TELLER_HAP,
                1, () -> new ItemStack(FrituurFeature.DRIEDUBBEL.get(), 16));
    }

    public static boolean kent(ServerPlayer player, String id) {
        return KnusVoortgang.heeft(player, VERZAMELING, id);
    }

    /** Leert een snackrecept; onbekende id's worden genegeerd. */
    public static void leer(ServerPlayer player, String id) {
        // Without this guard, unknown ids would be stored and raise the known-recipe count.
        if (!ALLE.contains(id)) {
            return;
        }
        // The counter is only updated when ontdek reports a new id, and it is set to the number
        // known, so learning the same id twice leaves it unchanged.
        if (KnusVoortgang.ontdek(player, VERZAMELING, id)) {
            KnusVoortgang.hoogste(player, TELLER_KENNIS, bekend(player).size());
        }
    }

    public static Set<String> bekend(ServerPlayer player) {
        return KnusVoortgang.ontdekt(player, VERZAMELING);
    }

    /** Het leerbare recept bij een id, of null als dat niet bestaat. */
    @Nullable
    public static FrituurRecepten.Recept recept(String id) {
        // Free recipes are skipped, so their ids give null here and a paper icon in icoon.
        return FrituurRecepten.ALLE.stream()
                .filter(r -> r.leren() && r.id().equals(id))
                .findFirst()
                .orElse(null);
    }

    /** Het icoontje van een recept: zijn uitkomst, of papier als het recept onbekend is. */
    private static ItemStack icoon(String id) {
        FrituurRecepten.Recept r = recept(id);
        return r == null ? new ItemStack(Items.PAPER) : new ItemStack(r.uit().get());
    }

    private SnackRecepten() {}
}
