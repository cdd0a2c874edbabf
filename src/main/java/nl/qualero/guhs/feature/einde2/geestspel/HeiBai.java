/*
 * Runs a small spirit-world task around the REUS actor: the player talks to it, accepts, brings
 * one EIKEL item to eikel_plek and plants it, which plays a scene and finishes the task. Progress
 * is kept in the heiBai line: step 0 means not started, step 1 means accepted through option 1 of
 * the talk, and step 2 is set when the bloom scene calls back. tick keeps one actor per player,
 * klikWezen handles clicks on that actor and klik handles clicks on the planting spot. All of it
 * needs gefluisterwoud to be open for the player through GeestToegang.
 */
package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.geestwezens.GeestWezen;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

public final class HeiBai {

    private HeiBai() {}

    private static final String REUS = "hei_bai_reus";
    private static final String SLEUTEL = "einde2_geest_spel_hei_bai";

    private static Verhaallijn lijn() { return GeestLijnen.heiBai(); }

    static void register() {
        Bewoners.BIJ_MAKEN.add((e, naam) -> {
            if ("geestenwereld/hei_bai".equals(naam)) {
                Zicht.alleenBij(e, "geest_hei_bai", 2, 99);
            }
        });
        // Only option 1 chosen at step 0 moves the line to step 1, so repeated choices do nothing.
        Praat.luister(SLEUTEL, (p, spreker, optie) -> {
            if (optie != 1 || lijn().stap(p) != 0) return;
            lijn().zet(p, 1);
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.hei_bai.opdracht");
        });
    }

    static boolean mag(ServerPlayer p) {
        return GeestToegang.zoneOpen(p, "gefluisterwoud");
    }

    /**
     * The actor exists only while the zone is open, the line is unfinished and the player is
     * within 56 blocks of hei_bai, and it is removed as soon as any of these fails. With no
     * hei_bai location there is never an actor.
     */
    static void tick(ServerPlayer p) {
        Vec3 plek = GeestPlek.midden("hei_bai");
        boolean wil = plek != null && mag(p) && !lijn().klaar(p)
            && p.position().closerThan(plek, 56);
        if (!wil) {
            if (GeestActeurs.heeft(p, REUS)) GeestActeurs.weg(p, REUS, false);
            return;
        }
        Entity reus = GeestActeurs.zorg(p, REUS, "guhs:hei_bai_guh",
            plek, 180, t -> { t.putInt("Soort", 1); t.putBoolean("Stil", true); });
        // Within 14 blocks the roar plays while tickCount mod 60 is below 10, for example at ticks
        // 0 to 9 and 60 to 69.
        if (reus != null && p.position().closerThan(plek, 14) && p.tickCount % 60 < 10) {
            GeestSpel.geluid(p, SoundEvents.RAVAGER_ROAR, 0.25f, 1.6f);
        }
        if (lijn().stap(p) == 1) {
            Vec3 e = GeestPlek.midden("eikel_plek");
            if (e != null && p.position().closerThan(e, 24)) {
                // At step 1, particles within 24 blocks of eikel_plek show this player where to
                // plant, and the call sends them only to this player.
                p.level().sendParticles(p, ParticleTypes.HAPPY_VILLAGER, false, false,
                    e.x, e.y + 0.3, e.z, 2, 0.2, 0.1, 0.2, 0.0);
            }
        }
    }

    /**
     * Returns false for any actor that is not this player's own REUS, so the click is left for
     * other handlers.
     */
    static boolean klikWezen(ServerPlayer p, GeestWezen w) {
        if (!REUS.equals(GeestActeurs.naam(w)) || !p.getUUID().equals(GeestActeurs.eigenaar(w))) {
            return false;
        }
        w.zetAnimatie("groei");
        if (lijn().stap(p) == 0) {
            lijn().begin(p);
            GeestSpel.praat(p, SLEUTEL, List.of(
                    GeestSpel.verteller("gui.guhs.einde2_geest_spel.hei_bai.1"),
                    GeestSpel.verteller("gui.guhs.einde2_geest_spel.hei_bai.2"),
                    GeestSpel.verteller("gui.guhs.einde2_geest_spel.hei_bai.3")),
                new Praat.Optie(1, "gui.guhs.einde2_geest_spel.hei_bai.help"));
        } else {
            // After the start, the hint depends on whether the player carries at least one EIKEL.
            GeestSpel.verteller(p, GuhQuests.count(p, E2GeestSpelFeature.EIKEL.get()) > 0
                ? "gui.guhs.einde2_geest_spel.hei_bai.plant" : "gui.guhs.einde2_geest_spel.hei_bai.nog");
        }
        return true;
    }

    /**
     * For eikel_plek the click is always taken, and the checks run in order: finished or closed,
     * not started, no EIKEL, then one EIKEL is taken and planted.
     */
    static boolean klik(ServerPlayer p, String prop) {
        if (!"eikel_plek".equals(prop)) return false;
        if (!mag(p) || lijn().klaar(p)) {
            GeestSpel.verteller(p, lijn().klaar(p)
                ? "gui.guhs.einde2_geest_spel.hei_bai.groeit"
                : "gui.guhs.einde2_geest_spel.hei_bai.stronk");
            return true;
        }
        if (lijn().stap(p) == 0) {
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.hei_bai.stronk");
            return true;
        }
        if (GuhQuests.count(p, E2GeestSpelFeature.EIKEL.get()) <= 0) {
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.hei_bai.nog");
            return true;
        }
        GuhQuests.take(p, E2GeestSpelFeature.EIKEL.get(), 1);
        plant(p);
        return true;
    }

    /**
     * The actor is removed before the scene. The callback stops if the line is already finished,
     * so the advancement and step 2 are not granted twice.
     */
    static void plant(ServerPlayer p) {
        GeestActeurs.weg(p, REUS, false);
        GeestScenes.speel(p, "einde2_geest_spel_hei_bai_bloei", speler -> {
            if (lijn().klaar(speler)) return;
            lijn().zet(speler, 2);
            GuhAdvancements.grant(speler, "einde2_geest_spel_hei_bai");
            GeestSpel.verteller(speler, "gui.guhs.einde2_geest_spel.hei_bai.klaar");
            Zicht.kijkOpnieuw(speler);
            Schijn.straks(speler);
            Mysterie.bloeiCheck(speler);
        });
    }
}
