package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.reizen.E2Reizen;
import nl.qualero.guhs.feature.einde2.reizen.E2Team;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Duwtje;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verteller;

/**
 * De sequencer van het Ba Sing Se-hoofdstuk. Is de speler in de stad en vrij te bewegen,
 * dan spelen we de scène van de huidige stap af; is die klaar, dan schuift de lijn op.
 */
public final class H3Verloop {

    private H3Verloop() {
    }

    /** Rond de stad: binnen deze marge wordt er getikt, daarbuiten wordt alles opgeruimd. */
    public static final double BEREIK = 64.0;

    /** Extra voorwaarde voor de verloop-tik: ba_sing_guh moet open zijn. */
    static Predicate<ServerPlayer> open = p -> E2Verhaal.open(p, "ba_sing_guh");

    /** Spelers die nu in de stad zijn. */
    private static final Set<UUID> BINNEN = ConcurrentHashMap.newKeySet();
    /** Spelers die binnen het bereik rond de stad zijn getikt en bij vertrek opgeruimd moeten worden. */
    private static final Set<UUID> IN_BEREIK = ConcurrentHashMap.newKeySet();
    /** Spelers met een lopende scène, met de tick waarop die begon; zo start een scène niet
     * opnieuw zolang hij nog loopt. */
    private static final Map<UUID, Integer> BEZIG = new ConcurrentHashMap<>();

    static void opTick(PlayerTickEvent.Post event) {
        // Runs every 10 player ticks, when tickCount is 7, 17, 27 and so on.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || (p.tickCount + 3) % 10 != 0
                || p.level().dimension() != GuheindeFeature.GUHEINDE) {
            return;
        }
        E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(p.level());
        if (stad == null) return;

        // The outer box (margin 64) decides cleanup. verlaat runs only if the player was still
        // marked as within range.
        if (!stad.doos(BEREIK).contains(p.position())) {
            BINNEN.remove(p.getUUID());
            if (IN_BEREIK.remove(p.getUUID())) verlaat(p);
            return;
        }
        tik(p, stad);
    }

    /** De speler is de stad uit: team, acteurs, blinddoek en monorail weg. */
    private static void verlaat(ServerPlayer p) {
        E2Team.weg(p, "ba_sing_guh");
        H3Acteurs.wegAlle(p, "");
        H3Blinddoek.stop(p);
        H3Monorail.uit(p);
    }

    /** Is de speler vrij voor een scène: levend, geen toeschouwer, niet rijdend, slapend of
     * vliegend, en niet al bezig met een cutscene, gesprek of scène. */
    static boolean vrij(ServerPlayer p) {
        Integer sinds = BEZIG.get(p.getUUID());
        // While a cutscene is running, the entry never expires, however old it is.
        if (sinds != null && !Cutscenes.bezig(p) && p.level().getServer() != null
                && p.level().getServer().getTickCount() - sinds > 100) {
            BEZIG.remove(p.getUUID()); // na 5 seconden zonder cutscene geldt hij als vastgelopen
        }
        return p.isAlive() && !p.isSpectator() && p.getVehicle() == null && !p.isSleeping()
                && !Cutscenes.bezig(p) && !Praat.bezig(p) && !BEZIG.containsKey(p.getUUID())
                && !p.getAbilities().flying && Duwtje.mag(p);
    }

    static void tik(ServerPlayer p, E2H3Aarde.Stad stad) {
        // While the chapter is not open, nothing happens here, including the team entering or
        // leaving.
        if (!open.test(p)) return;
        IN_BEREIK.add(p.getUUID());
        // Het team komt de structuur in zodra je binnen bent, en gaat weg als je eruit loopt.
        boolean inDoos = stad.doos(2.0).contains(p.position());
        if (inDoos && BINNEN.add(p.getUUID())) {
            E2Team.zetInStructuur(p, "ba_sing_guh");
        } else if (!inDoos && BINNEN.remove(p.getUUID())) {
            E2Team.weg(p, "ba_sing_guh");
        }
        // These per-step ticks run even while the player is busy; only starting a new scene waits
        // for vrij.
        H3Schijn.traliesWeg(stad);
        int stap = E2H3Aarde.stap(p);
        H3Kool.tik(p, stad, stap);
        H3Knipogen.tik(p, stad, stap);
        H3Personen.tik(p, stad, stap);
        // The blindfold is stopped on every check outside step 3, and sneaking on every check
        // outside step 11.
        if (stap == 3) H3Blinddoek.tik(p, stad); else H3Blinddoek.stop(p);
        if (stap == 4 || stap >= 15) {
            H3Monorail.tik(p, stad, stap);
        }
        if (stap == 11) H3Sluipen.tik(p, stad); else H3Sluipen.stop(p);
        if (!vrij(p)) return;

        switch (stap) {
            case 0:
                // Arrival waits until the player stands on the ground inside the box and the
                // travel landing has finished.
                if (inDoos && p.onGround() && !E2Reizen.landtNog(p)) {
                    aankomst(p, stad);
                }
                break;
            case 2:
                if (stad.in(p, "aardrommel", 0.0)) scene(p, stad, H3Scenes.AARDROMMEL, stap, null);
                break;
            case 5:
                if (stad.in(p, "theehuis", 0.0)) scene(p, stad, H3Scenes.JASMIJN_DRAAK, stap, null);
                break;
            case 9:
                if (stad.in(p, "kamp", 1.0) && p.onGround()) appaWeg(p, stad);
                break;
            case 12:
                if (stad.in(p, "lu_ten_heuvel", 0.0) && p.onGround()) luTen(p, stad);
                break;
            case 13:
                if (stad.in(p, "kristalkamer", 0.0) || stad.bij(p, "kristalcel", 7.0)) {
                    val(p, stad);
                }
                break;
            case 14:
                // Step 14 has no location condition; the finale starts as soon as the player is
                // free.
                finale(p, stad);
                break;
            default:
                break;
        }
    }

    /** Speel een scène af; is hij klaar, dan gaat de lijn verder vanaf {@code stap} en
     * draait {@code daarna} (zie {@link #BEZIG}). */
    static void scene(ServerPlayer p, E2H3Aarde.Stad stad, H3Scenes.Scene s, int stap, Runnable daarna) {
        // BEZIG is set before starting so a scene cannot be started twice. If it fails to start,
        // BEZIG is cleared so the next check retries.
        BEZIG.put(p.getUUID(), nu(p));
        if (!H3Scenes.speel(p, stad, s, speler -> klaar(speler, stap, daarna))) {
            BEZIG.remove(p.getUUID());
        }
    }

    /** Een scène is uitgespeeld: zet de lijn verder en draai daarna wat er nog moet. */
    private static void klaar(ServerPlayer p, int stap, Runnable daarna) {
        BEZIG.remove(p.getUUID());
        // The follow-up runs only if the line actually moved on from this step.
        if (E2H3Aarde.LIJN.verder(p, stap) && daarna != null) daarna.run();
    }

    /** Aankomst in de stad: eerst de verteller, daarna de aankomstscène. */
    static void aankomst(ServerPlayer p, E2H3Aarde.Stad stad) {
        BEZIG.put(p.getUUID(), nu(p));
        // The line is started before the narrator, so the step is set even if the narrator does
        // not show.
        E2H3Aarde.LIJN.begin(p);
        if (!Verteller.toon(p, "einde2_h3_aarde", speler -> {
            // The narrator's entry is cleared first, because scene puts a fresh one in with a new
            // start tick.
            BEZIG.remove(speler.getUUID());
            scene(speler, stad, H3Scenes.AANKOMST, 0, null);
        })) BEZIG.remove(p.getUUID());
    }

    /** Appa wordt ontvoerd: Appa en de volger weg, dan de scène met muziek. */
    static void appaWeg(ServerPlayer p, E2H3Aarde.Stad stad) {
        Appa.houdWeg(p, true);
        H3Acteurs.wegAlle(p, "volger");
        BEZIG.put(p.getUUID(), nu(p));
        if (!H3Scenes.speelMetMuziek(p, stad, H3Scenes.APPA_ONTVOERD, "appa_verloren", speler -> klaar(speler, 9, null))) {
            BEZIG.remove(p.getUUID());
        }
    }

    /** Long Feng, daarna het weerzien met Appa. */
    static void tralies(ServerPlayer p, E2H3Aarde.Stad stad) {
        BEZIG.put(p.getUUID(), nu(p));
        H3Sluipen.stop(p);
        // The flag is set and the appearance refreshed between the two scenes. Appa is released
        // only after WEERZIEN, which finishes step 11.
        if (!H3Scenes.speel(p, stad, H3Scenes.LONG_FENG, speler -> {
            E2H3Aarde.LIJN.vlag(speler, "tralies", true);
            H3Schijn.ververs(speler);
            if (!H3Scenes.speel(speler, stad, H3Scenes.WEERZIEN, s2 -> {
                Appa.houdWeg(s2, false);
                klaar(s2, 11, null);
            })) BEZIG.remove(speler.getUUID());
        })) BEZIG.remove(p.getUUID());
    }

    static void luTen(ServerPlayer p, E2H3Aarde.Stad stad) {
        BEZIG.put(p.getUUID(), nu(p));
        if (!H3Scenes.speelMetMuziek(p, stad, H3Scenes.LU_TEN, "lu_ten", speler -> klaar(speler, 12, null))) {
            BEZIG.remove(p.getUUID());
        }
    }

    /** De kristalcel (als die nog niet gezien is), daarna de val. */
    static void val(ServerPlayer p, E2H3Aarde.Stad stad) {
        BEZIG.put(p.getUUID(), nu(p));
        // An already seen crystal cell scene is skipped and the fall starts directly.
        if (Cutscenes.gezien(p, H3Scenes.KRISTALCEL.id())) {
            valZelf(p, stad);
        } else if (!H3Scenes.speel(p, stad, H3Scenes.KRISTALCEL, speler -> valZelf(speler, stad))) {
            BEZIG.remove(p.getUUID());
        }
    }

    private static void valZelf(ServerPlayer p, E2H3Aarde.Stad stad) {
        BEZIG.put(p.getUUID(), nu(p));
        if (!H3Scenes.speelMetMuziek(p, stad, H3Scenes.VAL, "val", speler -> {
            klaar(speler, 13, null);
            // finale checks the step itself, so if klaar did not reach 14 it only clears BEZIG.
            finale(speler, stad);
        })) BEZIG.remove(p.getUUID());
    }

    /** De finale: eventueel eerst de gevangen Miroh, dan de ontsnapping. */
    static void finale(ServerPlayer p, E2H3Aarde.Stad stad) {
        if (E2H3Aarde.stap(p) != 14) {
            BEZIG.remove(p.getUUID());
            return;
        }
        BEZIG.put(p.getUUID(), nu(p));
        // The conditions are checked in order, so the Miroh scene is only started when unseen and
        // within 80. If it fails to start, the escape runs directly.
        if (!Cutscenes.gezien(p, H3Scenes.MIROH_GEVANGEN.id()) && stad.bij(p, "miroh_gevangen", 80.0)
                && H3Scenes.speel(p, stad, H3Scenes.MIROH_GEVANGEN, speler -> ontsnap(speler, stad))) {
            return;
        }
        ontsnap(p, stad);
    }

    /** Terug naar het kamp als je ver weg bent, dan ontsnapping en koers; daarna is het hoofdstuk klaar. */
    private static void ontsnap(ServerPlayer p, E2H3Aarde.Stad stad) {
        BEZIG.put(p.getUUID(), nu(p));
        Vec3 kamp = stad.voet("aankomst_speler");
        // The player is pushed back only if the camp position exists and they are 40 or more away.
        if (kamp != null && !stad.bij(p, "aankomst_speler", 40.0)) {
            Duwtje.terug(p, stad.level().dimension(), kamp, -90.0F);
        }
        // This chain does not move the line on itself; the chapter ends through H3Rollen.klaar
        // after KOERS.
        if (!H3Scenes.speel(p, stad, H3Scenes.ONTSNAPPING, speler -> {
            BEZIG.put(speler.getUUID(), nu(speler));
            if (!H3Scenes.speel(speler, stad, H3Scenes.KOERS, s2 -> {
                BEZIG.remove(s2.getUUID());
                H3Rollen.klaar(s2);
            })) BEZIG.remove(speler.getUUID());
        })) BEZIG.remove(p.getUUID());
    }

    /** Speel een overgangsscène; {@code daarna} draait alleen als de speler nog op {@code stap} staat. */
    static boolean brug(ServerPlayer p, E2H3Aarde.Stad stad, H3Scenes.Scene s, int stap, Consumer<ServerPlayer> daarna) {
        // Returns whether the scene started. The follow-up is skipped if the step changed while it
        // played.
        BEZIG.put(p.getUUID(), nu(p));
        if (H3Scenes.speel(p, stad, s, speler -> {
            BEZIG.remove(speler.getUUID());
            if (E2H3Aarde.stap(speler) == stap) daarna.accept(speler);
        })) {
            return true;
        }
        BEZIG.remove(p.getUUID());
        return false;
    }

    /** De huidige servertick, of 0 zonder server. */
    private static int nu(ServerPlayer p) {
        // A start tick of 0 does not expire early, because vrij only times out when a server is
        // present.
        return p.level().getServer() == null ? 0 : p.level().getServer().getTickCount();
    }

    static void vergeet(ServerPlayer p) {
        // Only forgets state; team and actors are not removed here.
        BEZIG.remove(p.getUUID());
        BINNEN.remove(p.getUUID());
        IN_BEREIK.remove(p.getUUID());
    }

    static BlockPos pos(ServerPlayer p, String plek) {
        E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(p.level());
        return stad == null ? null : stad.pos(plek);
    }

    /** Staat deze NPC op de gegeven plek in de stad. */
    static boolean op(GuhNpcEntity npc, String plek) {
        // An NPC without a guhs_plek value reads as "" and never matches.
        return ("ba_sing_guh/" + plek).equals(npc.roleData.getStringOr("guhs_plek", ""));
    }
}
