package nl.qualero.guhs.feature.vadsrijk.zone7.kerker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <p><b>LIFTKOOI — de koperen liftkooi van de Zone 7-kerker.</b></p>
 *
 * <p>Koperen vloer, gaasdak en tralie-wanden, met een deuropening in één kant.
 * De kooi hangt aan een ketting en wordt per stap volledig op de nieuwe hoogte
 * opgebouwd; blokken van de oude stand die niet meer nodig zijn worden
 * teruggezet naar de basis.</p>
 */
public final class Liftkooi {

    private Liftkooi() {}

    /* ── Blokken (met vanilla-terugval als het blok ontbreekt) ─── */

    /** Koperen vloer. */
    static BlockState vloer() { return Blocks.WAXED_CUT_COPPER.defaultBlockState(); }

    /** Tralie — waxed koper of anders ijzeren staven. */
    static BlockState tralie() {
        return MijnBouw.blok("minecraft:waxed_copper_bars",
                Blocks.IRON_BARS.defaultBlockState());
    }

    /** Gaasdak — anders een koperen plaat. */
    static BlockState dak() {
        return MijnBouw.blok("minecraft:waxed_copper_grate",
                Blocks.WAXED_CUT_COPPER_SLAB.defaultBlockState());
    }

    /** Ketting — waxed koper of anders ijzer. */
    static BlockState ketting() {
        return MijnBouw.blok("minecraft:waxed_copper_chain",
                Blocks.IRON_CHAIN.defaultBlockState());
    }

    /**
     * Is deze randpositie open? {@code zijde} 0..3 = deurkant,
     * -1 = alles open behalve de hoeken, overige = dicht.
     */
    static boolean open(int dx, int dz, int zijde) {
        // Half-width of the 7×7 cage. A door side opens only the five middle rim blocks, |offset|
        // <= 2.
        int s = 3;
        return switch (zijde) {
            case 0 -> dz == s && Math.abs(dx) <= s - 1;
            case 1 -> dx == s && Math.abs(dz) <= s - 1;
            case 2 -> dx == -s && Math.abs(dz) <= s - 1;
            case 3 -> dz == -s && Math.abs(dx) <= s - 1;
            case -1 -> (Math.abs(dx) == s) != (Math.abs(dz) == s);
            default -> false;
        };
    }

    /* ── Constructie: de gehele kooi op verdieping {@code y} ───────── */

    /**
     * Alle blokken van de kooi op vloerhoogte {@code y}, met deur aan kant {@code open}.
     */
    public static Map<BlockPos, BlockState> blokken(int y, int open) {
        Map<BlockPos, BlockState> m = new HashMap<>();
        int s = 3;
        for (int dx = -s; dx <= s; dx++) {
            for (int dz = -s; dz <= s; dz++) {
                int x = 3690 + dx;
                int z = -2436 + dz;
                m.put(new BlockPos(x, y, z), vloer()); // vloer
                m.put(new BlockPos(x, y + 4, z), dak()); // gaasdak
                // Muren: tralies op de rand, behalve waar het open is.
                boolean rand = Math.abs(dx) == s || Math.abs(dz) == s;
                // Corners always stay closed. Side -1 opens all four walls, but no strip is built
                // for it because the strip needs open >= 0.
                if (!rand || open(dx, dz, open)) continue;
                for (int h = 1; h <= 3; h++) {
                    m.put(new BlockPos(x, y + h, z), tralie());
                }
            }
        }
        // Twee kettingschakels boven het dakmidden.
        for (int h = 1; h <= 2; h++) {
            m.put(new BlockPos(3690, y + 4 + h, -2436), ketting());
        }
        // Bij een open deur: een overstapstrook buiten de deurkant met tralies aan de uiteinden.
        if (open >= 0) {
            // The strip sits one block outside the wall (s = 3). Offsets -3..3 get seven floor
            // blocks, and offsets ±4 get three-high bars at both ends.
            int toon = 4;
            for (int sz = -toon; sz <= toon; sz++) {
                BlockPos p = switch (open) {
                    case 0 -> new BlockPos(3690 + sz, y, -2436 + toon);
                    case 1 -> new BlockPos(3690 + toon, y, -2436 + sz);
                    case 2 -> new BlockPos(3690 - toon, y, -2436 + sz);
                    // Covers side 3 and any other non-negative value.
                    default -> new BlockPos(3690 + sz, y, -2436 - toon);
                };
                if (Math.abs(sz) < toon) {
                    m.put(p, Blocks.WAXED_EXPOSED_CUT_COPPER.defaultBlockState());
                } else {
                    for (int h = 1; h <= 3; h++) {
                        m.put(p.atY(y + h), tralie());
                    }
                }
            }
        }
        return m;
    }

    /** Basisblok voor een voormalige kooipositie. */
    static BlockState basis(BlockPos p) {
        // Op de onderste verdieping binnen de straal komt de vloer terug, elders grotlucht.
        if (p.getY() == Z7KerkerPlekken.STOP_Y[4]
                && Math.hypot(p.getX() - 3690, p.getZ() - -2436) <= 13.5) {
            return MijnBouw.vloerBlok(p);
        }
        return Blocks.CAVE_AIR.defaultBlockState();
    }

    /** Plaatst de kooiblokken voor {@code stop}. */
    public static void bouwOp(ServerLevel level, int stop, boolean deuropen) {
        // -2 matches no door side, so the cage is built closed.
        zet(level, null, blokken(Z7KerkerPlekken.STOP_Y[stop], deuropen ? Z7KerkerPlekken.STOP_KANT[stop] : -2));
    }

    /** Wist alle mogelijke kooiposities (alle hoogtes × alle deurstanden). */
    public static void wisAlles(ServerLevel level) {
        // Every height between the lowest stop (STOP_Y[4]) and the highest (STOP_Y[0]) is cleared,
        // because the cage can stand between stops.
        for (int y = Z7KerkerPlekken.STOP_Y[4]; y <= Z7KerkerPlekken.STOP_Y[0]; y++) {
            for (BlockPos p : blokken(y, -2).keySet()) {
                level.getChunk(p); // chunk laden vóór het lezen
                // Alleen kooiblokken weghalen, geen vreemde blokken.
                BlockState s = level.getBlockState(p);
                if (!s.is(vloer().getBlock()) && !s.is(tralie().getBlock())
                        && !s.is(dak().getBlock()) && !s.is(ketting().getBlock())
                        && !s.is(Blocks.WAXED_EXPOSED_CUT_COPPER)) continue;
                // Flag 2 sends the change to clients without notifying neighbours.
                level.setBlock(p, basis(p), 2);
            }
            // The overstep strip and its end bars lie outside the closed layout, so each door side
            // is cleared separately. Only bars and exposed copper are touched, because floor, roof
            // and walls were already handled above.
            for (int open = 0; open < 4; open++) {
                for (BlockPos p : blokken(y, open).keySet()) {
                    BlockState s = level.getBlockState(p);
                    if (!s.is(Blocks.WAXED_EXPOSED_CUT_COPPER) && !s.is(tralie().getBlock())) continue;
                    level.setBlock(p, basis(p), 2);
                }
            }
        }
    }

    /* ── Overgang van oude naar nieuwe blokken ─────────────── */

    static void zet(ServerLevel level, Map<BlockPos, BlockState> van, Map<BlockPos, BlockState> naar) {
        for (var e : naar.entrySet()) {
            level.getChunk(e.getKey()); // chunk laden vóór het plaatsen
            // Unchanged blocks are not set again, which avoids redundant block updates.
            if (van != null && e.getValue().equals(van.get(e.getKey()))) continue; // ongewijzigd blijft staan
            level.setBlock(e.getKey(), e.getValue(), 3);
        }
        if (van != null) {
            for (BlockPos p : van.keySet()) {
                if (!naar.containsKey(p)) {
                    level.setBlock(p, basis(p), 3);
                }
            }
        }
        // Tralies hun verbindingen met de buren laten bijwerken.
        for (var e : naar.entrySet()) {
            if (e.getValue().is(tralie().getBlock())) {
                BlockState up = Block.updateFromNeighbourShapes(
                        e.getValue(), level, e.getKey());
                if (up != e.getValue()) {
                    // Only the shape changes, so flag 2 suffices.
                    level.setBlock(e.getKey(), up, 2);
                }
            }
        }
    }

    /* ── Samenspel ──────────────────────────────────────────────────── */
    /**
     * Deur open/dicht. {@code kantNaar=-2} sluit de deur.
     */
    public static void deur(ServerLevel level, int y, int kantVan, int kantNaar) {
        zet(level, blokken(y, kantVan), blokken(y, kantNaar));
        level.playSound(null, 3690 + 0.5, y + 2,
                -2436 + 0.5,
                kantNaar == -2 ? SoundEvents.IRON_DOOR_CLOSE : SoundEvents.IRON_DOOR_OPEN,
                SoundSource.BLOCKS, 1.2f, 0.8f);
    }

    /**
     * Verplaatst de kooi {@code dy} blokken. Bij omhoog gaan worden de meerijders
     * eerst een blok opgetild.
     */
    public static void stap(ServerLevel level, int y, int dy, List<ServerPlayer> opBoord) {
        if (dy > 0) {
            for (ServerPlayer p : opBoord) {
                // Riders are lifted before the rebuild so that the new floor is not placed inside
                // their feet. The lift is always one block, whatever dy is; position is absolute
                // and yaw and pitch are kept.
                p.teleportTo(level, p.getX(), p.getY() + 1, p.getZ(), Set.of(), p.getYRot(), p.getXRot(), false);
            }
        }
        zet(level, blokken(y, -2), blokken(y + dy, -2));
        // The chain sound plays on every other block only. floorMod keeps this right for negative
        // y.
        if (Math.floorMod(y, 2) == 0) {
            level.playSound(null, 3690 + 0.5, y + 2,
                    -2436 + 0.5,
                    SoundEvents.CHAIN_STEP, SoundSource.BLOCKS, 1.4f, 0.7f);
        }
    }

    /** Staat {@code p} in de kooi op verdieping {@code y}? */
    public static boolean aanBoord(ServerPlayer p, int y) {
        double r = 3.5;
        // 3690.5 / -2435.5 is the centre of the middle block. ±3.5 spans exactly the 7×7 floor.
        return Math.abs(p.getX() - 3690.5) <= r
                && Math.abs(p.getZ() - -2435.5) <= r
                && p.getY() >= y + 0.5 && p.getY() < y + 4;
    }

    /** Aantal ticks per blok verplaatsing. */
    public static final int TICKS_PER_BLOK = 4;
}
