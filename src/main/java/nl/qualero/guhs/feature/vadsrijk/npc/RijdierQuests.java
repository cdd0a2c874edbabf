package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.verhaal.Praat;

public final class RijdierQuests {
    public static final String POORT = "@rijdier";

    public static final String HERT = "rijdier_knuffelhert";

    public static final String WOLF = "z2_rijdier_guhwolf";
    public static final String SCHAAP = "rijdier_hoedhupper";
    /** Lantaarn-POI's van de hertquest, in doelvolgorde (doel 0 t/m 2). */
    static final String[] LANTAARNS = {"hert_lantaarn_1", "hert_lantaarn_2", "hert_lantaarn_3"};
    static final String OPEN_PLEK = "hert_open_plek";
    static final String T = "vadsrijk.npc.rijdierquest.";
    // speler → quest → doelen die we al gemeld/gevierd hebben (bitmask), alleen in het geheugen.
    private static final Map<UUID, Map<String, Integer>> GEZIEN = new HashMap<>();

    private RijdierQuests() {}

    static void init() {
        QuestMotor.ACTIES.put("rijdier_geef", (p, soort) -> Rijdieren.geef(p, soort));
    }

    /** De poort voor {@code @rijdier}-quests: staat altijd open. */
    static boolean poortOpen(ServerPlayer p) {
        return true;
    }

    /**
     * Een nog niet gestarte rijdierquest van deze NPC voor de teaser, of {@code null} als de poort
     * open is of er geen is.
     */
    @Nullable
    public static Quest teaser(ServerPlayer p, String npc) {
        if (poortOpen(p)) return null;
        for (Quest q : Quests.alle().values()) {
            if (isRijdierQuest(q) && q.gever().equals(npc) && Questlog.status(p, q.id()) == 0)
                return q;
        }
        return null;
    }

    static boolean isRijdierQuest(Quest q) {
        return q.na().contains(POORT);
    }

    /**
     * De eerste rijdierquest die actief of beschikbaar is, voor de tracker; anders {@code null}.
     */
    @Nullable
    public static Quest trackerQuest(ServerPlayer p) {
        for (Quest q : Quests.alle().values()) {
            if (isRijdierQuest(q) && (Questlog.actief(p, q.id()) || Questlog.beschikbaar(p, q))) return q;
        }
        return null;
    }

    static void tick(MinecraftServer server) {
        // Runs once every 20 ticks (once a second at normal tick rate), on tick 13 of each cycle.
        if (server.getTickCount() % 20 != 13) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator() || RijkScenes.bezig(p) || Praat.bezig(p)) continue;
            Quest hert = Quests.van(HERT);
            if (hert != null && Questlog.actief(p, HERT)) hert(p, sl, hert);
            Quest wolf = Quests.van(WOLF);
            if (wolf != null && Questlog.actief(p, WOLF)) {
                int nieuw = nieuw(p, wolf);
                // Bit 0 is the wolf quest's first goal; it fires once, on the pass where that goal
                // turns from open to done.
                if ((nieuw & 1) != 0) {
                    verteller(p, "wolf.gevonden", 3);
                    sl.sendParticles(p, ParticleTypes.SNOWFLAKE, false, false,
                            p.getX(), p.getY() + 1.0, p.getZ(), 30, 1.5, 0.8, 1.5, 0.02);
                    sl.playSound(null, p.blockPosition(), SoundEvents.FOX_SNIFF, SoundSource.NEUTRAL, 1.0f, 1.6f);
                }
            }
        }
    }

    /**
     * Het hert: elke nieuwe lantaarn geeft licht en een steeds hogere toon; branden ze alle drie,
     * dan wijst een spoor van deeltjes naar de open plek.
     */
    private static void hert(ServerPlayer p, ServerLevel sl, Quest q) {
        // Called on every pass, even when nothing gets shown, because it also stores the current
        // goals as the baseline for the next pass.
        int nieuw = nieuw(p, q);
        int aan = 0;
        // Counts every lit lantern, not just the new ones, so the chime rises with progress: 1 lit
        // gives pitch 1.0, 2 gives 1.2, 3 gives 1.4.
        for (int i = 0; i < LANTAARNS.length; i++) if (Questlog.doelKlaar(p, q, i)) aan++;
        for (int i = 0; i < LANTAARNS.length; i++) {
            if ((nieuw & (1 << i)) == 0) continue;
            BlockPos b = NpcPlekken.poi(LANTAARNS[i]);
            if (b != null) {
                sl.sendParticles(ParticleTypes.END_ROD, b.getX() + 0.5, b.getY() + 1.5, b.getZ() + 0.5,
                        40, 0.3, 1.5, 0.3, 0.04);
                sl.sendParticles(ParticleTypes.FLAME, b.getX() + 0.5, b.getY() + 1.2, b.getZ() + 0.5,
                        12, 0.15, 0.2, 0.15, 0.01);
            }
            sl.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                    1.2f, 0.8f + 0.2f * aan);
            p.sendOverlayMessage(Component.translatable("vadsrijk.npc.rijdierquest.lantaarn",
                    aan, LANTAARNS.length).withStyle(ChatFormatting.GOLD));
            // Once the third lantern is lit, this pass ends here; the open-plek check and the
            // trail only run from the next pass on.
            if (aan == LANTAARNS.length) {
                verteller(p, "hert.sporen", 2);
                return;
            }
        }
        // Bit 3 is goal 3, the open plek, which comes after the three lantern goals 0 to 2.
        if ((nieuw & (1 << 3)) != 0) {
            verteller(p, "hert.open_plek", 3);
            sl.sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 1.2, p.getZ(),
                    12, 1.5, 0.6, 1.5, 0.05);
            sl.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS,
                    1.0f, 1.4f);
            return;
        }
        // Alle lantaarns branden maar de open plek is nog niet gevonden: toon een spoor ernaartoe,
        // of meld de plek als de speler er al bij staat.
        BlockPos plek = NpcPlekken.poi(OPEN_PLEK);
        // The trail only shows while all lanterns are lit, the plek has a POI, and goal 3 is still
        // open.
        if (aan < LANTAARNS.length || plek == null || Questlog.doelKlaar(p, q, 3)) return;
        // Standing near the plek reports it rather than drawing a trail.
        if (NpcHaken.bij(p, plek, 6.0, 10.0)) {
            NpcApi.meld(p, "hert", "open_plek");
            return;
        }
        // Y is zeroed so the trail only points horizontally and is drawn at the player's own
        // height.
        Vec3 naar = new Vec3(plek.getX() + 0.5 - p.getX(), 0, plek.getZ() + 0.5 - p.getZ());
        double afstand = naar.length();
        Vec3 r = naar.normalize();
        // Marks at k = 2, 5, 8, 11, 14, capped at 14 blocks and at the distance, so never more
        // than five.
        for (int k = 2; k <= Math.min(14.0, afstand); k += 3) {
            // The perpendicular offset flips with k's parity (2 even, 5 odd, 8 even...), so the
            // marks zigzag 0.35 blocks to either side of the line.
            double x = p.getX() + r.x * k + (k % 2 == 0 ? r.z : -r.z) * 0.35;
            double z = p.getZ() + r.z * k - (k % 2 == 0 ? r.x : -r.x) * 0.35;
            // The overload with a player sends these particles to that player only.
            sl.sendParticles(p, ParticleTypes.END_ROD, false, false, x, p.getY() + 0.15, z, 2, 0.05, 0.02, 0.05, 0.0);
            sl.sendParticles(p, ParticleTypes.CHERRY_LEAVES, false, false, x, p.getY() + 0.4, z, 1, 0.1, 0.1, 0.1, 0.0);
        }
    }

    /** Bitmask van alle doelen die nú klaar zijn, minus de doelen die we al meldden/vierden. */
    private static int nieuw(ServerPlayer p, Quest q) {
        int bits = 0;
        // Only goals 0 to 30 are tracked, so each flag fits in a positive int bit.
        for (int i = 0; i < q.doelen().size() && i < 31; i++) {
            if (Questlog.doelKlaar(p, q, i)) bits |= 1 << i;
        }
        Map<String, Integer> m = GEZIEN.computeIfAbsent(p.getUUID(), u -> new HashMap<>());
        Integer oud = m.put(q.id(), bits);
        // The first call for a player and quest returns 0, so goals already done at that point are
        // recorded without being celebrated. A goal that goes back to open drops out of the stored
        // mask and counts as new again once it is done.
        return oud == null ? 0 : bits & ~oud;
    }

    /** Opent een gesprek van {@code n} regels van de verteller. */
    static void verteller(ServerPlayer p, String id, int n) {
        List<Praat.Regel> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(new Praat.Regel(null, "vadsrijk.npc.verteller",
                T + id + "." + i));
        QuestMotor.open(p, null, l, new QuestMotor.Gesprek("", -1, "", "", ""));
    }

    /**
     * After this, the player's next nieuw call per quest starts from scratch and returns 0.
     */
    static void vergeet(UUID u) {
        GEZIEN.remove(u);
    }
}
