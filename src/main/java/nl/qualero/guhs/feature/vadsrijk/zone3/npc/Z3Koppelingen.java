/*
 * Wires zone 3's NPCs to the boss API, the NPC role registry and the world. registreer installs
 * predicates and role callbacks on Z3BazenApi and NpcRollen and clears Z3Reizen.EERSTE_AANKOMST.
 * moment turns boss and story events into NpcApi reports and seen-markers in the player's data. A
 * per-player deadline map keyed by UUID covers the wait for the throne room between
 * vahoegnir_opgevrolijkt and troonzaal_klaar, and wachtOpTroon drops an entry once game time
 * passes it. The remaining methods send particle effects to one player, scheduled through Later.na
 * around a fixed centre point.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.npc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.imker.ImkerVerhaal;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRollen;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.wereld.Later;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenApi;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.Z3Reizen;

/**
 * Koppelt de NPC's van zone 3 aan de bazen, de rollen en de rest van de wereld.
 */
public final class Z3Koppelingen {

    /**
     * Only static members; no instances are made.
     */
    private Z3Koppelingen() {}

    /**
     * The two boss keys match the seen-markers read by f1Gezien and f2Gezien.
     */
    static final String BAZEN_F1 = "z3:f1_arm";
    static final String BAZEN_F2 = "z3:f2_troonzaal";
    /**
     * The same flag name is checked by the clue test once five clues are found.
     */
    static final String IMKER_OPEN = "z3_imker_open";

    /** Uuid -> speltijd tot wanneer na het opvrolijken van de Vahoegnir op de troonzaal gewacht wordt. */
    private static final Map<UUID, Long> WACHT_OP_TROON = new ConcurrentHashMap<>();

    /**
     * Static, so it stays true across every later registreer call.
     */
    private static boolean momentGekoppeld;

    /** Mag vaker aangeroepen worden; het moment wordt maar een keer gekoppeld. */
    static void registreer() {
        // Cleared on every call, not only the first.
        Z3Reizen.EERSTE_AANKOMST = null;
        // Only the first call adds the listener, so calling registreer again never delivers each
        // moment twice.
        if (!momentGekoppeld) {
            momentGekoppeld = true;
            Z3BazenApi.MOMENT.add(Z3Koppelingen::moment);
        }

        // These are plain assignments, so each call replaces the earlier lambdas; creative-mode
        // players (instabuild) always pass, others need the quest active or finished.
        Z3BazenApi.HEEFT_SPLINTERS = p ->
                p.getAbilities().instabuild || Questlog.actief(p, "z3_hq14_vahoegnir")
                        || Questlog.klaar(p, "z3_hq14_vahoegnir");
        Z3BazenApi.HART_VERHAAL = p ->
                p.getAbilities().instabuild || Questlog.actief(p, "z3_hq13_hart")
                        || Questlog.klaar(p, "z3_hq13_hart");

        // koppel callbacks receive only the player; koppelMet callbacks also get a name, which
        // ringAan uses as the ring number and ketelUit ignores.
        NpcRollen.koppel("z3_vahoegnir", p -> Z3BazenApi.startVahoegnir(p, false));
        NpcRollen.koppel("z3_imker", Z3Koppelingen::imkerOpen);
        NpcRollen.koppelMet("z3_ring_aan", Z3Koppelingen::ringAan);
        NpcRollen.koppelMet("z3_ketel_uit", (p, naam) -> ketelUit(p));
        NpcRollen.koppel("z3_terugkleur", Z3Koppelingen::terugkleur);
    }

    /**
     * Verwerkt een moment dat de bazen melden: verslagen of opgevrolijkte bazen
     * en de momenten van het verhaal.
     */
    static void moment(ServerPlayer p, String naam) {
        if (naam.startsWith("baas:")) {
            // For example "baas:piepvel" becomes rol "piepvel" and is reported as meld(p,
            // "z3_piepvel", "verslagen").
            String rol = naam.substring("baas:".length());
            switch (rol) {
                // The Vahoegnir sends no report here; its cheering-up is reported by the
                // vahoegnir_opgevrolijkt moment below.
                case "vahoegnir" -> {}
                case "nestwachter" -> NpcApi.meld(p, "z3_nestwachter", "opgevrolijkt");
                default -> NpcApi.meld(p, "z3_" + rol, "verslagen");
            }
            // Returning here keeps boss events out of the story switch.
            return;
        }
        switch (naam) {
            case "piepvel_weg" -> {
                Spelers.data(p).gezien.add("npc:z3_flash_f1");
                NpcApi.meld(p, "z3", "flash_f1");
            }
            case "nestwachter_gered" -> NpcApi.meld(p, "z3_nestwachter", "opgevrolijkt");
            case "vahoegnir_opgevrolijkt" -> {
                Spelers.data(p).gezien.add("npc:z3_finale");
                // 1800 ticks wachten op de troonzaal
                WACHT_OP_TROON.put(p.getUUID(), p.level().getGameTime() + 1800L);
                NpcApi.meld(p, "z3_vahoegnir", "opgevrolijkt");
            }
            case "troonzaal_klaar" -> {
                // Finishing the throne room ends the wait; bloei only runs while quest
                // z3_hq14_vahoegnir is active.
                WACHT_OP_TROON.remove(p.getUUID());
                Spelers.data(p).gezien.add("npc:z3_flash_f2");
                if (Questlog.actief(p, "z3_hq14_vahoegnir")) Z3Verhaal.bloei(p);
            }
            // Unknown moment names are ignored.
            default -> {}
        }
    }

    static boolean f1Gezien(ServerPlayer p) { return Spelers.data(p).gezien.contains("z3:f1_arm"); }
    static boolean f2Gezien(ServerPlayer p) { return Spelers.data(p).gezien.contains("z3:f2_troonzaal"); }

    /**
     * Deadlines expire lazily on read rather than through a timer.
     */
    static boolean wachtOpTroon(ServerPlayer p) {
        Long tijd = WACHT_OP_TROON.get(p.getUUID());
        if (tijd == null) return false;
        // The deadline tick itself still counts as waiting: with deadline 11800, tick 11800
        // returns true and tick 11801 removes the entry and returns false.
        if (p.level().getGameTime() > tijd) { WACHT_OP_TROON.remove(p.getUUID()); return false; }
        return true;
    }

    /** Zet het luik van de imker open en meldt dat aan de speler. */
    static void imkerOpen(ServerPlayer p) {
        // The flag is set before the message, so the hatch is open even if sending fails.
        Questlog.zetVlag(p, IMKER_OPEN, true);
        p.sendSystemMessage(Component.translatable("vadsrijk.z3npc.imker.open")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    /** Geeft de tik door aan het verhaal van de imker. */
    static void imkerTik(ServerPlayer p) {
        ImkerVerhaal.tik(p);
    }

    /** Laat de ring om het midden in drie golven van vlammen en stof oplichten. */
    static void ringAan(ServerPlayer p, String arg) {
        // The argument becomes the point-of-interest name, for example "3" gives "z3_ring_3"; an
        // unknown ring or a non-server level does nothing.
        BlockPos ring = Z3NpcPlekken.poi("z3_ring_" + arg);
        if (ring == null || !(p.level() instanceof ServerLevel level)) return;
        // The circle's centre sits at block centres, hence the 0.5 offsets.
        double cx = 0.5 + 1404, cz = 0.5 + -576;
        // The circle's radius is the ring's horizontal distance from the centre, at least 8, so a
        // ring at the centre still draws a circle 8 blocks wide.
        double straal = Math.max(8, Math.hypot(ring.getX() + 0.5 - cx, ring.getZ() + 0.5 - cz));
        // Three waves are scheduled with delays 0, 15 and 30.
        for (int k = 0; k < 3; k++) {
            Later.na(k * 15, () -> {
                for (int i = 0; i < 64; i++) {
                    // 64 points spaced evenly, each 2π/64 radians apart; each point gets a flame
                    // at ring height plus 1.2 and gold dust at plus 1.6.
                    double hoek = i * Math.PI * 2 / 64;
                    // This overload sends the particle to player p only, not to everyone nearby.
                    level.sendParticles(p, ParticleTypes.FLAME, true, false,
                            cx + Math.cos(hoek) * straal, ring.getY() + 1.2, cz + Math.sin(hoek) * straal,
                            1, 0.1, 0.1, 0.1, 0.0);
                    level.sendParticles(p, new DustParticleOptions(0xFFD24A, 1.4f), true, false,
                            cx + Math.cos(hoek) * straal, ring.getY() + 1.6, cz + Math.sin(hoek) * straal,
                            1, 0.1, 0.1, 0.1, 0.0);
                }
            });
        }
    }

    /** Na een seconde dwarrelen kersenbladeren rond de speler. */
    static void ketelUit(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) return;
        // One burst of 60 leaves three blocks above the player's position at the time the delayed
        // task runs.
        Later.na(20, () -> level.sendParticles(p, ParticleTypes.CHERRY_LEAVES, true, false,
                p.getX(), p.getY() + 3, p.getZ(), 60, 6, 2, 6, 0.02));
    }

    /**
     * Een golf van kersenbladeren vanuit het midden naar buiten, in 12 stappen
     * van straal 10 tot 164 blokken.
     */
    static void terugkleur(ServerPlayer p) {
        if (!(p.level() instanceof ServerLevel level)) return;
        double cx = 0.5 + 1404, cz = 0.5 + -576, y = p.getY();
        for (int teller = 0; teller < 12; teller++) {
            // The loop counter is copied into an effectively final local so the lambda can capture
            // it.
            int stap = teller;
            Later.na(stap * 10, () -> {
                // Step 0 draws 24 points at radius 10; step 11 draws 112 points at radius 164, 66
                // blocks below the player's starting y.
                double straal = 10 + stap * 14;
                int aantal = 24 + stap * 8;
                for (int i = 0; i < aantal; i++) {
                    double hoek = i * Math.PI * 2 / aantal;
                    level.sendParticles(p, ParticleTypes.CHERRY_LEAVES, true, false,
                            cx + Math.cos(hoek) * straal, y - stap * 6, cz + Math.sin(hoek) * straal,
                            2, 1.5, 1.0, 1.5, 0.0);
                    // A pink dust particle one block above each leaf point.
                    level.sendParticles(p, new DustParticleOptions(0xFF8AD0, 2.4f), true, false,
                            cx + Math.cos(hoek) * straal, y - stap * 6 + 1, cz + Math.sin(hoek) * straal,
                            1, 1.0, 0.5, 1.0, 0.0);
                }
            });
        }
    }
}
