package nl.qualero.guhs.feature.einde2.spd1stad;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.einde2.verhaal.StapHint;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;

/**
 * Het vaarexamen: je vaart in de lesboot door de verlichte poorten van de route. Bij een
 * poort klinkt een bel; bij de brug volgt de knipoog-scene van Guhdalf en word je voorbij
 * de brug gezet. Raak je te vaak iets, dan begin je de route opnieuw.
 */
public final class Examen {

    private Examen() {}

    static final class Spel {
        @Nullable UUID boot;
        @Nullable UUID sponsguh;
        final Rit rit = new Rit();
        boolean aan;
        boolean klaar;
        int gil;
    }

    private static final Map<UUID, Spel> SPELLEN = new ConcurrentHashMap<>();
    /** Test-override voor de routepunten. */
    static volatile List<Vec3> PROEF_ROUTE;

    static Spel spel(ServerPlayer p) {
        return SPELLEN.computeIfAbsent(p.getUUID(), u -> new Spel());
    }

    static List<Vec3> route(@Nullable ServerLevel g) {
        // Read the volatile field once, so check and return use the same value.
        List<Vec3> t = PROEF_ROUTE;
        return t != null ? t : D1Stad.pad(g, "examen_route");
    }

    /** Per tick: het gesprek bij de pufguh, de boot, de poorten, het licht en de teller. */
    static void tick(ServerPlayer p, long nu) {
        var g = D1Stad.guheinde(p.level().getServer());
        if (g == null || p.level() != g) return;
        if (Cutscenes.bezig(p)) return;
        if (!D1Stad.tweedeHelft(p, 6)) {
            // dicht bij de pufguh begint het gesprek, totdat het examen begon
            Vec3 puf = D1Stad.midden(g, "pufguh");
            // 42.25 is BIJ_PUFGUH squared (6.5 × 6.5), checked every 10 ticks.
            if (nu % 10 == 0 && puf != null && puf.distanceToSqr(p.position()) < 42.25 && p.isAlive()) begin(p);
            return;
        }
        Spel s = spel(p);
        if (D1Stad.lijn().vlag(p, "sp_d1_stad_geslaagd")) {
            // klaar makes sure the closing scene is started only once per Spel.
            if (!s.klaar) {
                s.klaar = true;
                ruimOp(p, g);
                D1Stad.speel(p, D1StadScenes.EXAMEN_KLAAR, "examen_finish", Examen::afronden);
            }
            return;
        }
        Vec3 start = D1Stad.midden(g, "examen_start");
        if (start == null) return;
        LesbootEntity boot = D1Stad.levend(g, s.boot) instanceof LesbootEntity b ? b : null;
        if (boot == null) {
            // dicht bij de start wordt de boot klaargezet
            if (start.distanceToSqr(p.position()) < 48 * 48 && p.isAlive()) zetKlaar(p, g, s, start);
            return;
        }
        // If you go further than WEG (64) from the boat, or die, boat and sponsguh are removed.
        if (boot.position().distanceToSqr(p.position()) > 64 * 64 || !p.isAlive()) {
            ruimOp(p, g);
            return;
        }
        boolean aanBoord = p.getVehicle() == boot;
        // The exam only starts once the player is actually in the boat. Until then there are no
        // gates, lights or hits.
        if (aanBoord && !s.aan) start(p, boot, s);
        if (!s.aan) {
            return;
        }
        Entity spons = D1Stad.levend(g, s.sponsguh);
        // de sponsguh stapt weer in als hij niet meer in de boot zit
        if (aanBoord && spons != null && spons.getVehicle() != boot) boot.zetMee(spons);
        if (aanBoord) {
            switch (Examen.poort(s.rit, boot.position(), route(g))) {
                case POORT -> D1Stad.geluid(p, SoundEvents.NOTE_BLOCK_BELL.value(), 0.7F, 1.0F + 0.05F * s.rit.poort());
                case BRUG -> {
                    D1Stad.geluid(p, SoundEvents.NOTE_BLOCK_BELL.value(), 0.7F, 1.2F);
                    // The knipoog is played only once. After that the brug counts as an ordinary
                    // bell, and the rest of the tick continues.
                    if (!Cutscenes.gezien(p, D1StadScenes.KNIPOOG_GUHDALF.id())) {
                        knipoog(p, g, boot, s); // bij de brug volgt de knipoog van Guhdalf
                        return;
                    }
                }
                // After finish the boat is gone, so lights and counter are skipped.
                case FINISH -> { finish(p, g, s); return; }
                default -> { }
            }
        }
        if (nu % 10 == 0) licht(p, g, s.rit); // het licht valt op de volgende poorten
        if (nu % 20 == 0) {
            if (aanBoord) {
                // The counter shows the gates passed, poort - 1, capped at 12, so poort 13 after
                // the finish still reads 12.
                D1Stad.balk(p, "examen.teller", Math.min(Examen.FINISH, s.rit.poort() - 1), Examen.FINISH, s.rit.geraakt(), Examen.MAX_GERAAKT);
            } else {
                D1Stad.balk(p, "examen.instappen");
            }
        }
    }

    /** Het aanvangsgesprek bij de pufguh; daarna staat het examen aan en volgt de hint naar de boot. */
    static void begin(ServerPlayer p) {
        if (!D1Stad.aanZet(p, 6) || D1Stad.tweedeHelft(p, 6) || Cutscenes.bezig(p)) return;
        D1Stad.speel(p, D1StadScenes.PUFGUH, "pufguh", q -> {
            // The scene ends later; the step may have changed by then.
            if (!D1Stad.aanZet(q, 6)) return;
            D1Stad.lijn().vlag(q, "sp_d1_stad_examen", true);
            VerhaalSync.sync(q);
            D1Stad.hint(q, 6, D1StadScenes.KIJK_BOOT, "examen_start", "hint.boot", 20);
        });
    }

    /** De lesboot en de sponsguh, klaargezet bij de start. */
    static void zetKlaar(ServerPlayer p, ServerLevel g, Spel s, Vec3 start) {
        // create can return null; in that case no boat is set up this tick.
        LesbootEntity boot = (LesbootEntity) ((EntityType) E2SpD1StadFeature.LESBOOT.get()).create(g, EntitySpawnReason.TRIGGERED);
        if (boot == null) return;
        boot.snapTo(start.x, start.y, start.z, 180.0F, 0.0F);
        boot.zetVoor(p.getUUID());
        D1Stad.eigen(boot, p);
        g.addFreshEntity(boot);
        s.boot = boot.getUUID();
        // A new boat always starts with a fresh rit that is not yet active.
        s.aan = false;
        s.rit.opnieuw();
        // The old sponsguh is removed first, so there is one per player.
        D1Stad.weg(g, s.sponsguh);
        var spons = D1Stad.wezen(g, E2SponsguhFeature.SPONSGUH.get(), start.add(2.4, 0.0, 0.5), 90.0F, p);
        s.sponsguh = spons == null ? null : spons.getUUID();
        g.sendParticles(p, ParticleTypes.BUBBLE_POP, true, false, start.x, start.y + 0.6, start.z, 20, 0.7, 0.4, 0.7, 0.02);
    }

    /** Eenmaal aan boord: de sponsguh stapt mee, en het examen begint. */
    static void start(ServerPlayer p, LesbootEntity boot, Spel s) {
        s.aan = true;
        // A new start clears an earlier finish.
        s.klaar = false;
        s.rit.opnieuw();
        Entity spons = D1Stad.levend(D1Stad.guheinde(p.level().getServer()), s.sponsguh);
        if (spons != null) {
            boot.zetMee(spons); // de sponsguh vaart mee
            D1Stad.zeg(p, spons, "examen.start_sponsguh");
        }
        D1Stad.titel(p, "examen.titel", "examen.regel", 8);
        SpAudio.stinger(p, "deuntje.examen");
        D1Stad.geluid(p, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8F, 1.2F);
    }

    /**
     * Het licht wijst de weg: de volgende poort krijgt een hoge lichtzuil en groene deeltjes,
     * de poort daarna een korte zuil.
     */
    static void licht(ServerPlayer p, ServerLevel g, Rit r) {
        List<Vec3> route = route(g);
        for (int i = 0; i < 2; i++) {
            int n = r.poort + i;
            // Stop at the finish or at the end of the route; at most two gates are lit.
            if (n > Examen.FINISH || n >= route.size()) return;
            Vec3 d = route.get(n);
            if (i == 0) {
                g.sendParticles(p, ParticleTypes.END_ROD, true, true, d.x, d.y + 4.0, d.z, 8, 0.05, 2.4, 0.05, 0.0);
                g.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, true, true, d.x, d.y + 0.6, d.z, 10, 1.4, 0.2, 1.4, 0.0);
            } else {
                g.sendParticles(p, ParticleTypes.END_ROD, true, true, d.x, d.y + 1.5, d.z, 3, 0.05, 0.8, 0.05, 0.0);
            }
        }
    }

    /** Een aanvaring: de sponsguh gilt en schrikt; bij te veel aanvaringen begint de rit opnieuw. */
    static void bots(LesbootEntity boot) {
        // The player is found through the UUID the boat was given in zetKlaar.
        if (boot.voor() == null || !(boot.level() instanceof ServerLevel level)) return;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(boot.voor());
        if (p == null || !D1Stad.aanZet(p, 6)) return;
        Spel s = spel(p);
        // Hits before the start or after the finish are not counted.
        if (!s.aan || s.klaar) return;
        Entity spons = D1Stad.levend(level, s.sponsguh);
        if (Examen.botsing(s.rit) == Uitslag.OPNIEUW) {
            opnieuw(p, level, boot, s);
            return;
        }
        // Cycles through the six screams 1..6: 0 becomes 1, 6 becomes 1 again.
        s.gil = s.gil % 6 + 1;
        if (spons != null) {
            D1Stad.zeg(p, spons, "examen.gil." + s.gil);
            if (spons instanceof SponsguhWezen w) w.zetAnimatie("schrik");
        }
        SpAudio.stinger(p, "stinger.mislukt");
        D1Stad.balk(p, "examen.geraakt", s.rit.geraakt(), Examen.MAX_GERAAKT);
    }

    /** Te vaak geraakt: je begint de route opnieuw bij de start. */
    static void opnieuw(ServerPlayer p, ServerLevel g, LesbootEntity boot, Spel s) {
        Vec3 start = D1Stad.midden(g, "examen_start");
        D1Stad.titel(p, "examen.mislukt", "examen.opnieuw");
        D1Stad.zegAls(p, "entity.guhs.juf_pufguh", "examen.zucht");
        SpAudio.stinger(p, "stinger.mislukt");
        s.rit.opnieuw();
        if (start != null) {
            boot.stop();
            // At the start the boat points at yaw 180; after the bridge, at 0.
            boot.setYRot(180.0F);
            boot.teleportTo(start.x, start.y, start.z);
        }
    }

    /**
     * Bij de brug: iedereen stapt uit voor de knipoog-scene van Guhdalf; daarna liggen boot,
     * speler en sponsguh voorbij de brug en telt de rit minstens tot de poort na de brug.
     */
    static void knipoog(ServerPlayer p, ServerLevel g, LesbootEntity boot, Spel s) {
        boot.stop(); // de boot stilzetten
        Entity spons = D1Stad.levend(g, s.sponsguh);
        p.stopRiding();
        if (spons != null) spons.stopRiding();
        D1Stad.speel(p, D1StadScenes.KNIPOOG_GUHDALF, "knipoog_guhdalf_brug", q -> {
            ServerLevel lv = D1Stad.guheinde(q.level().getServer());
            LesbootEntity b = D1Stad.levend(lv, s.boot) instanceof LesbootEntity l ? l : null;
            List<Vec3> omweg = D1Stad.pad(lv, "knipoog_guhdalf_omweg");
            // This runs after the scene, so boot, level and step are looked up again. The omweg
            // needs at least 4 points because index 3 is used.
            if (b == null || omweg.size() < 4 || !D1Stad.aanZet(q, 6)) return;
            Vec3 na = omweg.get(3);
            b.stop();
            b.setYRot(0.0F);
            b.teleportTo(na.x, na.y, na.z); // je vaart langs de brug
            // 6 is NA_BRUG; max keeps a further rit from being set back.
            s.rit.poort = Math.max(s.rit.poort, 6);
            // Place the player 0.6 above the point before riding again.
            q.teleportTo(lv, na.x, na.y + 0.6, na.z, Set.of(), 0.0F, 10.0F, true); // je stapt weer in
            q.startRiding(b);
            Entity sp = D1Stad.levend(lv, s.sponsguh);
            if (sp != null) b.zetMee(sp);
        });
    }

    /** De finish: het examen is gehaald en de slotscene volgt. */
    static void finish(ServerPlayer p, ServerLevel g, Spel s) {
        // finish runs only once, even if the tick hits it again.
        if (s.klaar) return;
        s.klaar = true;
        s.aan = false;
        D1Stad.lijn().vlag(p, "sp_d1_stad_geslaagd", true);
        D1Stad.titel(p, "examen.geslaagd", "examen.geslaagd_onder", s.rit.geraakt());
        SpAudio.stinger(p, "stinger.opgelost");
        D1Stad.geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.7F, 1.0F);
        p.stopRiding();
        ruimOp(p, g);
        // In the test mode afronden follows directly, without the closing scene.
        if (D1Stad.PROEF) afronden(p);
        else
            StapHint.later(p, 30, q -> D1Stad.speel(q, D1StadScenes.EXAMEN_KLAAR, "examen_finish", Examen::afronden));
    }

    /** De slotscene gespeeld: de examenvlaggen gaan uit en de verhaallijn gaat verder. */
    static void afronden(ServerPlayer p) {
        // Runs after the scene, so the step is checked again.
        if (!D1Stad.aanZet(p, 6)) return;
        D1Stad.lijn().vlag(p, "sp_d1_stad_examen", false);
        D1Stad.lijn().vlag(p, "sp_d1_stad_geslaagd", false);
        D1Stad.lijn().verder(p, 6);
    }

    /** Boot en sponsguh weghalen; een niet-afgerond examen wordt ook vergeten. */
    static void ruimOp(ServerPlayer p, @Nullable ServerLevel g) {
        Spel s = SPELLEN.get(p.getUUID());
        if (s == null) return;
        D1Stad.weg(g, s.sponsguh);
        D1Stad.weg(g, s.boot);
        s.sponsguh = null;
        s.boot = null;
        s.aan = false;
        // A finished Spel is kept so that klaar stays true. Otherwise spel() would create a fresh
        // Spel and tick would replay the closing scene while the passed flag is set.
        if (!s.klaar) SPELLEN.remove(p.getUUID()); // een afgerond examen blijft bewaard
    }

    /** Vergeet het examen van deze speler. */
    static void vergeet(UUID u) {
        SPELLEN.remove(u);
    }

    // ===================== Pure regels =====================

    public static final double BIJ_PUFGUH = 6.5;
    public static final double STRAAL = 3.6;
    public static final int EERSTE = 1;
    public static final int FINISH = 12;
    public static final int BRUG = 5;
    public static final int NA_BRUG = 6;
    /** Meer dan zoveel keer geraakt, dan begin je opnieuw. */
    public static final int MAX_GERAAKT = 8;
    public static final double WEG = 64.0;
    public static final double WACHT = 48.0;

    /** Het examen van één speler: welke poort hij voorbij is en hoe vaak hij raakt. */
    public static final class Rit {
        /**
         * poort is the route index of the next gate to pass. Index 0 is never a target, so the
         * first gate is index 1.
         */
        int poort = Examen.EERSTE;
        int geraakt;

        public int poort() {
            return poort;
        }

        public int geraakt() {
            return geraakt;
        }

        void opnieuw() {
            poort = Examen.EERSTE;
            geraakt = 0;
        }
    }

    public enum Uitslag { NIETS, POORT, BRUG, FINISH, OPNIEUW }

    /** Vaar je binnen de straal van de volgende poort, dan is hij voorbij; na de laatste volgt de finish. */
    public static Uitslag poort(Rit r, Vec3 boot, List<Vec3> route) {
        // When the route has 13 points or fewer, the finish point is never reached and the rit
        // stays at NIETS. An empty route always gives NIETS.
        if (r.poort > Examen.FINISH || r.poort >= route.size()) return Uitslag.NIETS;
        Vec3 doel = route.get(r.poort);
        double dx = boot.x - doel.x;
        double dz = boot.z - doel.z;
        // 12.96 is STRAAL in het kwadraat
        if (dx * dx + dz * dz > 12.96 || Math.abs(boot.y - doel.y) > 4.0) {
            return Uitslag.NIETS;
        }
        r.poort++;
        // Passing the gate at route index 4 raises poort to 5 and gives BRUG; passing index 12
        // raises it to 13, beyond FINISH, and gives FINISH. Every other pass gives POORT.
        return r.poort > Examen.FINISH ? Uitslag.FINISH : r.poort == Examen.BRUG ? Uitslag.BRUG : Uitslag.POORT;
    }

    /** Telt een aanvaring; boven het maximum begint de rit opnieuw. */
    public static Uitslag botsing(Rit r) {
        r.geraakt++;
        // The ninth hit, not the eighth, resets the rit. opnieuw clears both the gate and the hit
        // count.
        if (r.geraakt > Examen.MAX_GERAAKT) {
            r.opnieuw();
            return Uitslag.OPNIEUW;
        }
        // Any result other than OPNIEUW means "keep going"; bots only checks for OPNIEUW.
        return Uitslag.POORT;
    }
}
