package nl.qualero.guhs.feature.einde2.spzij;

import java.util.function.BiFunction;
import java.util.function.IntPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * De hulpwijzers van de zij-verhalen: per stap een kijkje, een stukje tekst en een plek
 * waar de pijl naartoe wijst.
 *
 * @see nl.qualero.guhs.feature.einde2.verhaal.StapHint
 */
final class SpZijHints {

    /** Voorvoegsel van de vertaalsleutels voor de hint-teksten. */
    static final String T = "gui.guhs.einde2_sp_zij.hint.";

    /** Voorvoegsel van de namen van de kijk-scenes. */
    static final String K = "einde2_sp_zij_kijk_";

    private SpZijHints() {
    }

    /** Wijs naar de plek van een marker. */
    static StapHint.Doel bij(final String marker) {
        // The player argument is ignored. The marker is looked up again on each call, in the level
        // that is passed in.
        return bij((speler, niveau) -> SpZij.plek(niveau, marker));
    }

    /** Wijs naar een plek die per speler en niveau wordt bepaald. */
    static StapHint.Doel bij(final BiFunction<ServerPlayer, ServerLevel, BlockPos> waar) {
        // Every target built here points into the GUHEINDE dimension, whatever the marker or
        // function gives.
        return StapHint.plek(GuheindeFeature.GUHEINDE, waar);
    }

    /**
     * De dichtstbijzijnde van de plekken {@code voor + 1} t/m {@code voor + n}.
     * Staat de speler in een ander niveau, dan telt het nummer als afstand.
     *
     * @param tellen welke nummers meedoen
     */
    @Nullable
    static BlockPos dichtste(final ServerPlayer speler, final ServerLevel niveau,
                              final String voor, final int n, final IntPredicate tellen) {
        // Stays null when no number passes tellen or none of the passing markers has a position.
        // Callers must handle a null target.
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int i = 1; i <= n; i++) {
            // Numbers rejected by tellen are skipped without looking up their marker at all.
            final BlockPos b = tellen.test(i) ? SpZij.plek(niveau, voor + i) : null;
            if (b == null) {
                continue;
            }
            // The level check gives the same answer for every number in one call, so squared
            // distances and indices are never compared with each other. Example: the player is
            // elsewhere and numbers 2 and 3 are open, so 2 wins.
            final double d = speler.level() == niveau
                    ? Vec3.atCenterOf(b).distanceToSqr(speler.position()) : i;
            // Strict less-than means a tie keeps the lower number.
            if (d < bestD) {
                bestD = d;
                best = b;
            }
        }
        return best;
    }

    /**
     * Scenes are built first so that several steps can share one, as the trap scene does for
     * guhlander steps 0 and 3.
     */
    static void registreer() {
        final Cutscene koepel = kijk("koepel");
        final Cutscene mat = kijk("mat");
        final Cutscene onderdeel = kijk("onderdeel");
        final Cutscene raket = kijk("raket");
        final Cutscene trap = kijk("trap");
        final Cutscene stroom = kijk("stroom");
        final Cutscene lantaarn = kijk("lantaarn");
        final Cutscene rusthuis = kijk("rusthuis");
        final Cutscene parkeer = kijk("parkeer");
        final Cutscene knabbel = kijk("knabbel");

        // --- Sandy's Boomkoepel ---
        final String s = SpZijLijnen.SANDY;
        StapHint.naar(bij("sandy")).tekst(T + "sandy.0").kijk(koepel)
                .terug(bij("koepel_sluis")).zet(s, 0);

        // Gives no position when the karate_mat zone has no centre.
        StapHint.naar(bij((p, n) -> {
            final Vec3 m = Boomkoepel.zoneMidden(n, "karate_mat");
            return m == null ? null : BlockPos.containing(m);
        })).tekst(T + "sandy.1").kijk(mat).bijStart(40).baken()
                .terug(bij("koepel_sluis")).zet(s, 1);

        // Wijs naar het dichtstbijzijnde raketonderdeel dat nog niet gevonden is.
        StapHint.naar(bij((p, n) -> dichtste(
                p, n, "raket_onderdeel_", Boomkoepel.ONDERDELEN.size(),
                i -> !Boomkoepel.ln().vlag(p, "onderdeel_" + i))))
                .tekst(T + "sandy.2").kijk(onderdeel).bijStart(60).baken()
                .zet(s, 2);

        StapHint.naar(bij("raket")).tekst(T + "sandy.3").kijk(raket)
                .bijStart(40).baken().terug(bij("koepel_sluis")).zet(s, 3);

        // --- Vliegende Guhlander ---

        final String g = SpZijLijnen.GUHLANDER;

        StapHint.naar(bij("guhlander_trap")).tekst(T + "guhlander.0").kijk(trap)
                .zet(g, 0);

        StapHint.naar(bij("guhlander_trap")).tekst(T + "guhlander.1").kijk(stroom)
                .bijStart(40).baken().zet(g, 1);

        // The count 3 must match the number of zij_lantaarn_ markers and lantaarn_ flags.
        StapHint.naar(bij((p, n) -> dichtste(
                p, n, "zij_lantaarn_", 3,
                i -> !Guhlander.ln().vlag(p, "lantaarn_" + i))))
                .tekst(T + "guhlander.2").kijk(lantaarn)
                .bijStart(60).baken().zet(g, 2);

        StapHint.naar(bij("guhlander_trap")).tekst(T + "guhlander.3").kijk(trap)
                .bijStart(40).baken().zet(g, 3);

        // --- Zeemeerman ---

        final String z = SpZijLijnen.ZEEMEERMAN;

        // Here the line id itself forms the key, e.g. "gui.guhs.einde2_sp_zij.hint.zeemeerman.0".
        StapHint.naar(bij("zeemeerman")).tekst(T + z + ".0").kijk(rusthuis)
                .zet(z, 0);

        StapHint.naar(bij("riem")).tekst(T + z + ".1").kijk(parkeer)
                .bijStart(40).baken().zet(z, 1);

        // This is the only step without a kijk scene.
        StapHint.naar(bij("zeemeerman")).tekst(T + z + ".2").zonderKijk()
                .bijStart(40).baken().zet(z, 2);

        // With the LUNCH flag the arrow returns to the zeemeerman marker; without it, it points at
        // mobiel_start.
        StapHint.naar(bij((speler, n) -> SpZij.plek(
                n, Helden.zeemeermanLijn().vlag(speler, SpZijLijnen.LUNCH) ? "zeemeerman" : "mobiel_start")))
                .tekst(T + z + ".3").kijk(knabbel).bijStart(60).baken()
                .zet(z, 3);
    }

    /** Een kijk-scene met naam {@code K + naam}. */
    private static Cutscene kijk(final String naam) {
        return StapHint.kijkScene(K + naam, true);
    }
}
