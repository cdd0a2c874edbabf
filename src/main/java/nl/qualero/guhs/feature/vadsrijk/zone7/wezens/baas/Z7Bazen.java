/*
 * Registers the two zone-7 boss arenas once. Each spawn factory returns null outside that boss's
 * time of day unless a one-shot force flag is set, and a matching wait check gives the reason.
 * ARENAS keeps the arenas by id and doubles as the guard against registering twice. start is a
 * test jump: if the arena has no boss, it sets the force flag and resets the arena. When the
 * player is more than 60 blocks from the door, it then teleports them and nearby party members
 * there.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;

/**
 * Bazen van Zone 7: de Stoomwals verschijnt overdag, de Vonkenkoningin 's nachts.
 */
public final class Z7Bazen {

    public static final String STOOMWALS = "z7wezens:stoomwals";
    public static final String VONKENKONINGIN = "z7wezens:vonkenkoningin";

    public static final int LV_STOOMWALS = 66;
    public static final int LV_VONKENKONINGIN = 69;

    /** Forceert eenmalig de volgende spawn, ongeacht dag of nacht. */
    public static volatile boolean forceerStoomwals;
    /**
     * Both flags are cleared by the spawn factory once it passes its time check.
     */
    public static volatile boolean forceerVonkenkoningin;

    public static final Map<String, Arena> ARENAS = new LinkedHashMap<>();

    private Z7Bazen() {
    }

    /**
     * Wraps the factory so a created boss gets its level and element through stelIn; a null result
     * is passed on as is.
     */
    private static void arena(Arena a, int lv, Element e,
                              java.util.function.Function<ServerLevel, ? extends Z7Baas> maak) {
        ARENAS.put(a.id(), a);
        Arenas.registreer(a, sl -> {
            Z7Baas b = maak.apply(sl);
            if (b != null) b.stelIn(lv, e, false, java.util.Set.of());
            return b;
        });
    }

    public static boolean dag(ServerLevel sl) {
        return sl.isBrightOutside();
    }

    public static void registreer() {
        // ARENAS is filled by the first call, so later calls return here.
        if (!ARENAS.isEmpty()) return; // dubbele registratie voorkomen
        arena(new Arena(STOOMWALS, Z7WezensPlekken.STOOMWALS, 30,
                Z7WezensPlekken.STOOMWALS_DEUR, 1200,
                Z7WezensPlekken.STOOMWALS_BORD, "vadsrijk.z7wezens.baas.stoomwals")
                .met(30, 20, 30), LV_STOOMWALS, Element.VUUR, sl -> {
            // At night, without the force flag, no boss is made; passing the check uses up the
            // flag.
            if (!dag(sl) && !forceerStoomwals) return null;
            forceerStoomwals = false;
            return (Z7Baas) Z7WezensRegistry.STOOMWALS.get().create(sl, EntitySpawnReason.SPAWNER);
        });
        arena(new Arena(VONKENKONINGIN, Z7WezensPlekken.VONKENKONINGIN, 24,
                Z7WezensPlekken.VONKENKONINGIN_DEUR, 1200, // 60s
                Z7WezensPlekken.VONKENKONINGIN_BORD,
                "vadsrijk.z7wezens.baas.vonkenkoningin")
                .met(24, 20, 34), LV_VONKENKONINGIN, Element.ROZE, sl -> {
            // Mirror of the Stoomwals rule: no boss by day unless forced.
            if (dag(sl) && !forceerVonkenkoningin) return null;
            forceerVonkenkoningin = false;
            return (Z7Baas) Z7WezensRegistry.VONKENKONINGIN.get().create(sl, EntitySpawnReason.SPAWNER);
        });
        // Wait checks use the same conditions as the spawn factories, giving a message key while
        // the boss would not spawn and null otherwise.
        Arenas.wacht(STOOMWALS, sl -> (!dag(sl) && !forceerStoomwals)
                ? "vadsrijk.kern.arena.wacht.dag" : null);
        Arenas.wacht(VONKENKONINGIN,
                sl -> (dag(sl) && !forceerVonkenkoningin) ? "vadsrijk.kern.arena.wacht.nacht" : null);
    }

    /** Test-sprong: zet de arena klaar (en forceert zo nodig de baas) en haalt de
     *  speler met partijgenoten binnen 24 blokken naar de deur als die ver weg is. */
    public static boolean start(net.minecraft.server.level.ServerPlayer p, String fase) {
        // Only works for a player in a server level where Vadsrijk.in holds.
        if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) return false;
        String id;
        net.minecraft.core.BlockPos naar;
        switch (fase) {
            case "stoomwals" -> { id = STOOMWALS; naar = Z7WezensPlekken.STOOMWALS_DEUR;
                // The force flag is set only when the arena has no boss.
                if (Arenas.baas(sl, id) == null) forceerStoomwals = true; }
            case "vonkenkoningin" -> { id = VONKENKONINGIN; naar = Z7WezensPlekken.VONKENKONINGIN_DEUR;
                if (Arenas.baas(sl, id) == null) forceerVonkenkoningin = true; }
            default -> { return false; }
        }
        // The reset is likewise skipped while a boss is present.
        if (Arenas.baas(sl, id) == null) Arenas.reset(sl.getServer(), id);
        // Squared distance compared with 60 × 60, so the jump happens only beyond 60 blocks.
        if (p.position().distanceToSqr(naar.getX(), naar.getY(), naar.getZ()) > 60 * 60) {
            // Where the player stood before anyone moved, so party members after him still count.
            net.minecraft.world.phys.Vec3 van = p.position();
            for (net.minecraft.server.level.ServerPlayer q : sl.players())
                if (q == p || (q.position().distanceTo(van) < 24 && nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen.zelfdeParty(p, q))) {
                    // Loads the door chunk before the heightmap is read.
                    sl.getChunk(naar);
                    // niet onder het oppervlak landen
                    int y = Math.max(naar.getY(), sl.getHeight(
                            net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, naar.getX(), naar.getZ()));
                    // Lands at the block centre, 0.1 above the chosen height, keeping yaw with
                    // pitch 0.
                    q.teleportTo(sl, naar.getX() + 0.5, y + 0.1, naar.getZ() + 0.5,
                            java.util.Set.of(), q.getYRot(), 0, true);
                }
        }
        // Returns true for any known boss name, whether or not anyone was moved.
        return true;
    }
}
