package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.baas;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Bouw;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensRegistry;

/**
 * De vijf baas-arena's van zone 6 en het startpunt om ze op te wekken.
 *
 * <p>De Wormelien verschijnt alleen overdag, de Zoutkolos alleen 's nachts, tenzij
 * het venster geforceerd wordt. De drie sterrenwacht-bazen (Astrolabiumwachter,
 * Glimmertje en Sterrenguh) hebben geen tijdvenster.
 */
public final class Z6Bazen {

    public static final String WORMELIEN = "z6wezens:wormelien";
    public static final String ZOUTKOLOS = "z6wezens:zoutkolos";
    public static final String ASTROLABIUM = "z6wezens:astrolabiumwachter";
    public static final String GLIMMERTJE = "z6wezens:glimmertje";
    public static final String STERRENGUH = "z6wezens:sterrenguh";

    /** Levels van de bazen. */
    public static final int LV_WORMELIEN = 63;
    public static final int LV_ZOUTKOLOS = 66;
    public static final int LV_ASTROLABIUM = 66;
    public static final int LV_GLIMMERTJE = 67;
    public static final int LV_STERRENGUH = 68;

    /**
     * Keeps insertion order, so arenas list in registration order. A non-empty map also marks
     * registreer() as already done.
     */
    public static final Map<String, Arena> ARENAS = new LinkedHashMap<>();

    /** Laat de volgende spawn eenmalig het dag/nacht-venster negeren. */
    public static volatile boolean forceerWormelien;
    /**
     * Same one-shot override as forceerWormelien, but for the night window of the Zoutkolos.
     */
    public static volatile boolean forceerZoutkolos;

    private Z6Bazen() {}

    /**
     * Every arena goes both into ARENAS and to Arenas. When maak returns null, nothing spawns and
     * stelIn is skipped.
     */
    private static void arena(Arena a, int lv, Element e,
            Function<ServerLevel, ? extends Z6Baas> maak) {
        ARENAS.put(a.id(), a);
        Arenas.registreer(a, sl -> {
            Z6Baas b = maak.apply(sl);
            if (b != null) b.stelIn(lv, e, false, Set.of());
            return b;
        });
    }

    /** true = de wereld is nu dag. */
    public static boolean dag(ServerLevel sl) {
        return sl.isBrightOutside();
    }

    public static void registreer() {
        // A second call does nothing, so arenas and factories are never registered twice.
        if (!ARENAS.isEmpty()) return;

        BlockPos w = Z6WezensPlekken.WORMELIEN;
        BlockPos z = Z6WezensPlekken.ZOUTKOLOS;

        // Wormelien: alleen bij dag, of geforceerd.
        arena(new Arena(WORMELIEN, w, 26, Z6WezensPlekken.WORMELIEN_DEUR, 1200,
                        Z6WezensPlekken.WORMELIEN_BORD, "vadsrijk.z6wezens.baas.wormelien")
                        .met(26, 20, 30),
                LV_WORMELIEN, Element.NATUUR,
                sl -> {
                    // The flag is cleared on every spawn that gets through, even in daytime, so
                    // one force covers exactly one spawn.
                    if (!dag(sl) && !forceerWormelien) return null;
                    forceerWormelien = false;
                    return Z6WezensRegistry.WORMELIEN.get().create(sl, EntitySpawnReason.SPAWNER);
                });

        // Zoutkolos: alleen bij nacht, of geforceerd.
        arena(new Arena(ZOUTKOLOS, z, 22, Z6WezensPlekken.ZOUTKOLOS_DEUR, 1200,
                        Z6WezensPlekken.ZOUTKOLOS_BORD, "vadsrijk.z6wezens.baas.zoutkolos")
                        .met(22, 20, 30),
                LV_ZOUTKOLOS, Element.WATER,
                sl -> {
                    // Mirror of the Wormelien check. By day only the force flag lets the spawn
                    // through, and that spawn uses it up.
                    if (dag(sl) && !forceerZoutkolos) return null;
                    forceerZoutkolos = false;
                    return Z6WezensRegistry.ZOUTKOLOS.get().create(sl, EntitySpawnReason.SPAWNER);
                });

        // Wachtmelding zolang het venster dicht is.
        Arenas.wacht(WORMELIEN, sl -> dag(sl) || forceerWormelien
                ? null : "vadsrijk.kern.arena.wacht.dag");
        Arenas.wacht(ZOUTKOLOS, sl -> !dag(sl) || forceerZoutkolos
                ? null : "vadsrijk.kern.arena.wacht.nacht");

        // De drie sterrenwacht-bazen: ringenzaal, vuurschalenzaal en koepel.
        BlockPos r = Z6WezensPlekken.RINGENZAAL;
        BlockPos v = Z6WezensPlekken.VUURSCHALENZAAL;
        BlockPos k = Z6WezensPlekken.KOEPEL;
        // Door and sign are placed relative to the room point: door 8 blocks towards -X, sign 8
        // towards -X and 3 towards -Z.
        arena(new Arena(ASTROLABIUM, r, 9, r.offset(-8, 0, 0), 300, r.offset(-8, 0, -3),
                        "vadsrijk.z6wezens.baas.astrolabiumwachter").met(9, 2, 10),
                LV_ASTROLABIUM, Element.ROZE,
                sl -> Z6WezensRegistry.ASTROLABIUMWACHTER.get().create(sl, EntitySpawnReason.SPAWNER));
        arena(new Arena(GLIMMERTJE, v, 12, v.offset(-8, 0, 0), 300, v.offset(-8, 0, -4),
                        "vadsrijk.z6wezens.baas.glimmertje").met(12, 2, 10),
                LV_GLIMMERTJE, Element.VUUR,
                sl -> Z6WezensRegistry.GLIMMERTJE.get().create(sl, EntitySpawnReason.SPAWNER));
        arena(new Arena(STERRENGUH, k, 11, k.offset(-10, 0, 0), 300, k.offset(-9, 0, -4),
                        "vadsrijk.z6wezens.baas.sterrenguh").met(11, 2, 14),
                LV_STERRENGUH, Element.ROZE,
                sl -> Z6WezensRegistry.STERRENGUH.get().create(sl, EntitySpawnReason.SPAWNER));
    }

    /**
     * Start een baasfase: zet de arena('s) terug als er geen baas leeft en haalt de
     * speler met nabije partygenoten erheen.
     *
     * @param fase wormelien | zoutkolos | sterrenwacht
     */
    public static boolean start(ServerPlayer p, String fase) {
        // Returns false without doing anything outside a ServerLevel or outside Vadsrijk.
        if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) return false;
        BlockPos naar;
        switch (fase) {
            case "wormelien" -> {
                // A living boss is left alone. The flag is set before the reset so the next spawn
                // ignores the day window.
                if (Arenas.baas(sl, Z6Bazen.WORMELIEN) == null) {
                    forceerWormelien = true;
                    Arenas.reset(sl.getServer(), Z6Bazen.WORMELIEN);
                }
                naar = Z6WezensPlekken.WORMELIEN_DEUR;
            }
            case "zoutkolos" -> {
                if (Arenas.baas(sl, Z6Bazen.ZOUTKOLOS) == null) {
                    forceerZoutkolos = true;
                    Arenas.reset(sl.getServer(), Z6Bazen.ZOUTKOLOS);
                }
                naar = Z6WezensPlekken.ZOUTKOLOS_DEUR;
            }
            case "sterrenwacht" -> {
                // The sterrenwacht is built before its three arenas are reset.
                Z6Bouw.sterrenwacht(sl);
                for (String a : new String[]{ASTROLABIUM, GLIMMERTJE, STERRENGUH}) {
                    if (Arenas.baas(sl, a) == null) Arenas.reset(sl.getServer(), a);
                }
                naar = Z6WezensPlekken.KERKER_AANKOMST;
            }
            // An unknown phase changes nothing and teleports no one.
            default -> { return false; }
        }
        // De speler zelf en partygenoten binnen 24 blokken gaan mee; bij de sterrenwacht altijd,
        // anders alleen als de speler verder dan 60 blokken van het doel staat. De afstand telt
        // vanaf waar de speler stond voordat iemand verplaatst werd.
        net.minecraft.world.phys.Vec3 van = p.position();
        if (p.position().distanceToSqr(naar.getX(), naar.getY(), naar.getZ()) > 3600.0 || fase.equals("sterrenwacht"))
            for (ServerPlayer q : sl.players()) {
                if (q != p && !(q.position().distanceTo(van) < 24.0f && Partijen.zelfdeParty(p, q))) continue;
                // Loads the target chunk before anyone is moved there.
                sl.getChunk(naar);
                // +0.5 centres on the block and +0.1 keeps the feet just above the floor. Yaw 270
                // faces +X.
                q.teleportTo(sl, naar.getX() + 0.5, naar.getY() + 0.1, naar.getZ() + 0.5,
                        java.util.Set.of(), 270.0f, 0.0f, true);
            }
        // Also true when nobody was moved because the player was already within 60 blocks.
        return true;
    }
}
