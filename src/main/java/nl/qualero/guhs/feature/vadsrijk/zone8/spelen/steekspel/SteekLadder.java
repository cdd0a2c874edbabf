package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.steekspel;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;

/**
 * Vaste volgorde van de tegenstanders in het steekspel. Welke ruiters een
 * speler al verslagen heeft, staat als kommalijst onder {@code ladder} in zijn
 * extra data.
 */
public final class SteekLadder {
    /**
     * Key of the player's extra-data slice; renaming it makes stored ladder progress unreachable.
     */
    public static final String SLICE = "z8rijden";

    /**
     * Translation keys are N + id, N + id + ".na" and N + id + ".zin", so each id needs matching
     * entries.
     */
    static final String N = "vadsrijk.z8spelen.steek.r.";

    public record Ruiter(String id, String orde, int niveau, GuhVariant variant,
                         java.util.List<GuhClothes> kleren, String vacht, @Nullable int[] schilden) {
        /** De rijstijl die bij het niveau van deze ruiter hoort. */
        public SteekRit.Stijl stijl() {
            // 0 gives MAKKELIJK, 1 gives MIDDEN, and any other value, including negative ones,
            // gives MOEILIJK.
            return niveau == 0 ? SteekRit.Stijl.MAKKELIJK
                    : niveau == 1 ? SteekRit.Stijl.MIDDEN : SteekRit.Stijl.MOEILIJK;
        }

        /** Naam van de ruiter; met {@code .na} erachter als de das voor deze kijker onthuld is. */
        public Component naam(@Nullable ServerPlayer kijker) {
            return Component.translatable(N + id + (das(kijker) ? ".na" : ""));
        }

        /** Zin van de ruiter, of de gedeelde daszin als de das voor deze kijker onthuld is. */
        public Component zin(@Nullable ServerPlayer kijker) {
            return Component.translatable(das(kijker) ? "vadsrijk.z8spelen.steek.das.na" : N + id + ".zin");
        }

        private boolean das(@Nullable ServerPlayer p) {
            // Only riders of orde "das" ever change name or line; a null viewer never sees the
            // reveal.
            return orde.equals("das") && p != null && nl.qualero.guhs.feature.vadsrijk.npc.Questlog.vlag(p, "z8_onthuld");
        }

        /** Een rit als deze ruiter; met vaste schilden kiest {@code rit} het eerste schild. */
        public SteekRit.Npc rit(int rit, Random r) {
            // The ride index cycles through the shields, so rit must not be negative. For veder
            // {2, 0, 1}, rides 0, 1, 2 and 3 start with 2, 0, 1 and 2 again.
            return schilden == null ? new SteekRit.Npc(stijl(), r)
                    : new SteekRit.Npc(stijl(), r, schilden[rit % schilden.length]);
        }
    }

    /**
     * Eerst de makkelijke, dan de moeilijkere; het niveau loopt op met de plek in de ladder.
     */
    public static final java.util.List<Ruiter> ALLE = java.util.List.of(
            // Niveau 0.
            r("pannenkoek", "beer", 0, GuhVariant.CHOCO, "dikke_pony", new int[]{1},
                    GuhClothes.KNIGHT_HELMET),
            r("dommel", "beer", 0, GuhVariant.NORMAL, "dikke_pony", null,
                    GuhClothes.KNIGHT_HELMET, GuhClothes.WINTER_SCARF),
            r("dons", "zwaan", 0, GuhVariant.SNOW, "", null, GuhClothes.KNIGHT_HELMET),
            r("mos", "hert", 0, GuhVariant.MINT, "goudvos", null,
                    GuhClothes.BOSWACHTERSHOED),
            // Niveau 1.
            r("plons", "zwaan", 1, GuhVariant.PLUISGUH, "", null,
                    GuhClothes.KNIGHT_HELMET, GuhClothes.KOORSTRIKJE),
            r("berend", "beer", 1, GuhVariant.CHOCO, "dikke_pony", null,
                    GuhClothes.KNIGHT_HELMET, GuhClothes.KNIGHT_ARMOUR),
            r("eikel", "hert", 1, GuhVariant.BLOESEMGUH, "goudvos", null,
                    GuhClothes.BOSWACHTERSHOED, GuhClothes.BLOESEMKRANSJE),
            r("veertig", "das", 1, GuhVariant.SNOW, "moorkop", null,
                    GuhClothes.KNIGHT_HELMET, GuhClothes.KNIGHT_ARMOUR),
            // Niveau 2.
            r("takje", "hert", 2, GuhVariant.MINT, "goudvos", null,
                    GuhClothes.BOSWACHTERSHOED, GuhClothes.KNIGHT_ARMOUR),
            r("zevenenzestig", "das", 2, GuhVariant.SNOW, "moorkop", null,
                    GuhClothes.KNIGHT_HELMET, GuhClothes.KNIGHT_ARMOUR),
            r("veder", "zwaan", 2, GuhVariant.STARRY, "",
                    new int[]{2, 0, 1}, GuhClothes.KNIGHT_HELMET),
            r("een", "das", 2, GuhVariant.SNOW, "moorkop", null,
                    GuhClothes.KNIGHT_HELMET, GuhClothes.KNIGHT_ARMOUR));

    private SteekLadder() {}

    private static Ruiter r(String id, String orde, int niveau, GuhVariant v, String vacht, @Nullable int[] schilden,
            GuhClothes... kleren) {
        // Clothing is wrapped in an immutable list; a null element throws here.
        return new Ruiter(id, orde, niveau, v, List.of(kleren), vacht, schilden);
    }

    private static CompoundTag tag(ServerPlayer p) {
        return Spelers.data(p).extra(SLICE);
    }

    private static List<String> verslagen(ServerPlayer p) {
        String s = tag(p).getStringOr("ladder", "");
        // An empty string gives an empty list, not [""]. Entries are split on commas only.
        return s.isEmpty() ? List.of() : List.of(s.split(","));
    }

    public static boolean verslagen(ServerPlayer p, Ruiter r) {
        // Matching is by id. Stored ids that are no longer in ALLE match nobody but still count in
        // aantal.
        return verslagen(p).contains(r.id());
    }

    public static int aantal(ServerPlayer p) {
        return verslagen(p).size();
    }

    /** De eerste nog niet verslagen ruiter; als iedereen verslagen is, een willekeurige. */
    public static Ruiter volgende(ServerPlayer p) {
        for (Ruiter r : ALLE) {
            if (!verslagen(p, r)) {
                return r;
            }
        }
        // The player's own random source is used, so after a full ladder the pick is not
        // reproducible.
        return ALLE.get(p.getRandom().nextInt(ALLE.size()));
    }

    /** Eén willekeurige al verslagen tegenstander, of {@code null} als er nog geen verslagen is. */
    @Nullable
    public static Ruiter oude(ServerPlayer p) {
        java.util.List<Ruiter> l = ALLE.stream().filter(r -> verslagen(p, r)).toList();
        return l.isEmpty() ? null : l.get(p.getRandom().nextInt(l.size()));
    }

    /** Noteer een overwinning; {@code false} als hij al op de lijst stond. */
    public static boolean versla(ServerPlayer p, Ruiter r) {
        // The duplicate check keeps the stored list free of repeats, so aantal counts distinct
        // wins.
        if (verslagen(p, r)) {
            return false;
        }
        String s = tag(p).getStringOr("ladder", "");
        // Gives "a" for the first win and "a,b" after that.
        tag(p).putString("ladder", s.isEmpty() ? r.id() : s + "," + r.id());
        return true;
    }

    /** Laat de volgorde opnieuw beginnen. */
    public static void vergeet(ServerPlayer p) {
        // Without the key, getStringOr yields "", which reads as no wins.
        tag(p).remove("ladder");
    }
}
