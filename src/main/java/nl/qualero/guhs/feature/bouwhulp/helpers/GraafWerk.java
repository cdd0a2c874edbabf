/*
 * Builds block plans for digging and water jobs: each method reads terrain through the Klus and
 * returns an insertion-ordered map from position to block state. The map is the shared state
 * within one job, and a later put overwrites an earlier one, so the order of steps inside a method
 * decides which block wins at a shared position. graaf only clears natural non-air blocks, while
 * wand fills only empty or loose positions that are not yet planned. The water works first call
 * vlakGenoeg, which aborts with "te_scheef" before any map is built.
 */
package nl.qualero.guhs.feature.bouwhulp.helpers;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Graafwerk: kelder, tunnel, vijvers, badje, hottub, holletjesnet en beekje. */
final class GraafWerk {
    private GraafWerk() {}

    /**
     * Shared air state used as the dig marker in every plan; methods that put it directly skip
     * graaf's natural-block check.
     */
    static final BlockState LUCHT = Blocks.AIR.defaultBlockState();

    /** Een blok graven: alleen natuurlijke blokken worden lucht, de rest blijft staan. */
    private static void graaf(Klus k, Map<BlockPos, BlockState> p, BlockPos pos) {
        BlockState oud = k.staat(pos);
        // Air is skipped so no needless entry is added; only blocks for which Klus.natuur returns
        // true are cleared.
        if (!oud.isAir() && Klus.natuur(oud)) p.put(pos, LUCHT);
    }

    /** Een wandblok plaatsen als er geen gebouw in zit. */
    private static void wand(Klus k, Map<BlockPos, BlockState> p, BlockPos pos, BlockState state) {
        // A planned position is never overwritten, so a wall cannot undo an earlier dig or block
        // of the same job.
        if (p.containsKey(pos)) return;
        BlockState oud = k.staat(pos);
        // Only air, fluids, sand, gravel and replaceable blocks get the wall; solid terrain stays
        // and takes the wall's place.
        if (oud.isAir() || !oud.getFluidState().isEmpty() || oud.is(BlockTags.SAND)
                || oud.is(Blocks.GRAVEL) || oud.canBeReplaced()) {
            p.put(pos, state);
        }
    }

    /** Vlak-genoeg-check voor waterwerken; geeft het grondniveau, of "te_scheef". */
    private static int vlakGenoeg(Klus k, BlockPos noord, int straal) {
        // Every column within the circle dx²+dz² ≤ straal² must lie within 2 of the centre height;
        // with straal 2 that is 13 columns, and one column 3 higher throws.
        int basis = k.grond(noord.getX(), noord.getZ());
        for (int dx = -straal; dx <= straal; dx++) {
            for (int dz = -straal; dz <= straal; dz++) {
                if (dx * dx + dz * dz <= straal * straal
                        && Math.abs(k.grond(noord.getX() + dx, noord.getZ() + dz) - basis) > 2) {
                    throw Klus.nee("te_scheef");
                }
            }
        }
        return basis;
    }

    // ================= KELDER =================

    static Map<BlockPos, BlockState> kelder(Klus k, BlockPos noord) {
        Map<BlockPos, BlockState> p = new LinkedHashMap<>();
        int g = k.grond(noord.getX(), noord.getZ());
        // With grootte 1, r is 3: a 7x7 room with walls at |dx| = 4 (a 9x9 shell), floor at g-5,
        // ceiling at g-1 and three layers of air between.
        int r = 2 + k.grootte();
        int vloer = g - 5;
        int plafond = g - 1;
        BlockState plank = Blocks.SPRUCE_PLANKS.defaultBlockState();

        for (int dx = -r - 1; dx <= r + 1; dx++) {
            for (int dz = -r - 1; dz <= r + 1; dz++) {
                boolean rand = Math.abs(dx) == r + 1 || Math.abs(dz) == r + 1;
                for (int y = vloer; y <= plafond; y++) {
                    BlockPos pos = noord.offset(dx, 0, dz).atY(y);
                    // The ring, floor and ceiling go through wand so solid terrain stays, but the
                    // interior is cleared without any check.
                    if (rand || y == vloer || y == plafond) {
                        wand(k, p, pos, plank);
                    } else {
                        p.put(pos, LUCHT);
                    }
                }
            }
        }
        // houten vloer met schaakbordpatroon
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // These puts overwrite the wand entries on the floor layer, so the inner floor is
                // always complete, alternating by the parity of dx+dz.
                p.put(noord.offset(dx, 0, dz).atY(vloer),
                        ((dx + dz) & 1) == 0 ? plank : Blocks.STRIPPED_SPRUCE_WOOD.defaultBlockState());
            }
        }
        // ladder tegen de noordwand, open valluik bovenaan de schacht
        BlockPos lx = noord.offset(-r, 0, -r);
        // The ladder runs from just above the floor up to ground level, so it replaces the ceiling
        // block at plafond and the top ground block of the shaft.
        for (int y = vloer + 1; y <= g; y++) {
            BlockPos lpos = lx.atY(y);
            p.put(lpos, Blocks.LADDER.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
            // This keeps a plank behind each ladder block even where wand left solid terrain
            // unplanned; at y == g, above the ceiling, a plank is forced.
            p.put(lpos.north(), y > plafond ? plank
                    : p.getOrDefault(lpos.north(), plank)); // muur erachter blijft
        }
        p.put(lx.atY(g + 1), Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                .setValue(BlockStateProperties.OPEN, true)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
        // lantaarn aan het plafond, een vat in de hoek
        p.put(noord.atY(plafond - 1), Blok.met(Blocks.LANTERN.defaultBlockState(), "hanging", "true"));
        // The barrel stands on the floor in the corner opposite the ladder at (-r, -r).
        p.put(noord.offset(r, 0, r).atY(vloer + 1), Blocks.BARREL.defaultBlockState());
        return p;
    }

    // ================= TUNNEL =================

    static Map<BlockPos, BlockState> tunnel(Klus k, BlockPos noord) {
        Direction neer = k.helling(noord, 6, 3);
        // A null result from helling aborts the job; otherwise the returned direction is the axis
        // along which the tunnel runs.
        if (neer == null) throw Klus.nee("geen_heuvel");
        Map<BlockPos, BlockState> p = new LinkedHashMap<>();
        int g = k.grond(noord.getX(), noord.getZ());
        // grootte 1 gives 12 slices; each slice is 5 wide and 5 high (g to g+4) around a 3x3
        // hollow.
        int len = 8 + 4 * k.grootte();
        Direction opzij = neer.getClockWise();

        for (int i = 0; i < len; i++) {
            BlockPos as = noord.relative(neer, i).atY(g);
            // Slices 2, 6, 10 and so on get a frame: posts at s = ±2, a beam across at g+4 and a
            // hanging lantern at the top centre.
            boolean spant = i % 4 == 2;
            for (int s = -2; s <= 2; s++) {
                for (int y = g; y <= g + 4; y++) {
                    BlockPos pos = as.relative(opzij, s).atY(y);
                    boolean binne = Math.abs(s) <= 1 && y >= g + 1 && y <= g + 3;
                    if (binne) {
                        graaf(k, p, pos);
                        if (y == g + 3 && s == 0 && spant) {
                            // Put after graaf, so the lantern is placed even where graaf left a
                            // non-natural block standing.
                            p.put(pos, Blok.met(Blocks.LANTERN.defaultBlockState(), "hanging", "true"));
                        }
                    } else if (spant && Math.abs(s) == 2 && y >= g + 1 && y <= g + 3) {
                        // houten steunbalken aan beide kanten
                        p.put(pos, Blocks.SPRUCE_LOG.defaultBlockState());
                    } else if (spant && y == g + 4 && Math.abs(s) <= 2) {
                        p.put(pos, Blok.as(Blocks.SPRUCE_LOG.defaultBlockState(), opzij.getAxis()));
                    } else if (y == g) {
                        // The bottom row becomes cobblestone and the rest of the shell planks,
                        // both through wand, so existing solid rock stays.
                        wand(k, p, pos, Blocks.COBBLESTONE.defaultBlockState());
                    } else {
                        wand(k, p, pos, Blocks.SPRUCE_PLANKS.defaultBlockState());
                    }
                }
            }
        }
        return p;
    }

    /** Zoek een heuvel in de buurt waar een tunnel in past. */
    static BlockPos tunnelZoek(Klus k) {
        for (BlockPos rol : k.rondBord(k.zoekStraal())) {
            // Only every third diagonal is tried; Java's % keeps the sign, but a negative sum that
            // is a multiple of 3 still gives 0.
            if ((rol.getX() + rol.getZ()) % 3 != 0) continue;
            if (!k.level().isLoaded(rol) || k.isWater(rol.getX(), rol.getZ())) continue;
            // Candidates need a steeper slope (4) than tunnel checks (3); the first match in
            // rondBord order wins.
            if (k.helling(rol, 6, 4) != null) return k.grondPos(rol.getX(), rol.getZ());
        }
        throw Klus.nee("geen_heuvel");
    }

    // ================= VIJVERS =================

    static Map<BlockPos, BlockState> vijver(Klus k, BlockPos noord, String soort) {
        int rBasis = switch (soort) {
            // Integer division: grootte 2 gives radius 3 for vijvertje, 4 for modderpoel and 5 for
            // any other kind.
            case "vijvertje" -> 2 + k.grootte() / 2;
            case "modderpoel" -> 2 + k.grootte();
            default -> 3 + k.grootte();
        };
        int rx = rBasis;
        // Only "vijver" is squashed by one in z; all other kinds are circles.
        int rz = soort.equals("vijver") ? rx - 1 : rx; // een vijver is een beetje elliptisch
        int g = vlakGenoeg(k, noord, rBasis);
        Map<BlockPos, BlockState> p = new LinkedHashMap<>();
        boolean modder = soort.equals("modderpoel");

        for (int dx = -rx - 1; dx <= rx + 1; dx++) {
            for (int dz = -rz - 1; dz <= rz + 1; dz++) {
                // Normalised elliptical distance, ≤ 1 inside; for rx 3, rz 2 the column (2,1)
                // gives sqrt(4/9+1/4) ≈ 0.83, inside with depth 1.
                double d = Math.sqrt((double) (dx * dx) / (rx * rx) + (double) (dz * dz) / (rz * rz));
                BlockPos kol = noord.offset(dx, 0, dz);
                if (d > 1.0) {
                    // oever-rand: een zacht glooiing naar het grondniveau, geen forse terrein-graaf
                    if (d < 1.0 + 1.5 / rx && k.grond(kol.getX(), kol.getZ()) < g) {
                        for (int y = k.grond(kol.getX(), kol.getZ()) + 1; y <= g; y++) {
                            p.put(kol.atY(y), y == g ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState());
                        }
                    }
                } else {
                    int diepte = d < 0.55 ? 2 : 1;
                    // Water fills from g-diepte through g, so a depth of 2 means three water
                    // blocks and the top ground block is replaced.
                    for (int y = g - diepte; y <= g; y++) {
                        BlockPos pos = kol.atY(y);
                        if (modder) {
                            // A mud pool gets open water only on the top layer of its centre (d <
                            // 0.4); the rest is mud.
                            p.put(pos, d < 0.4 && y == g ? WaterWerk.WATER : Blocks.MUD.defaultBlockState());
                        } else {
                            p.put(pos, WaterWerk.WATER);
                        }
                    }
                    p.put(kol.atY(g - diepte - 1), modder ? Blocks.MUD.defaultBlockState()
                            : ((dx + dz) & 1) == 0 ? Blocks.SAND.defaultBlockState() : Blocks.CLAY.defaultBlockState());
                    // alles boven het water schoon
                    for (int y = g + 1; y <= g + 2; y++) graaf(k, p, kol.atY(y));
                    // Lily pads appear at random, one in seven on average, only outside the centre
                    // and never on mud.
                    if (!modder && d > 0.5 && k.r().nextInt(7) == 0) {
                        p.put(kol.atY(g + 1), Blocks.LILY_PAD.defaultBlockState());
                    }
                }
            }
        }
        return p;
    }

    // ================= BADJE =================

    static Map<BlockPos, BlockState> badje(Klus k, BlockPos noord) {
        // r is 1 + grootte/2; the inner (2r+1)² basin holds two layers of water at g and g+1 above
        // smooth stone, and the ring at r+1 gets stone with a slab on top.
        int r = 1 + k.grootte() / 2;
        // Checked at r+1 so that the rim columns count as well.
        int g = vlakGenoeg(k, noord, r + 1);
        Map<BlockPos, BlockState> p = new LinkedHashMap<>();
        for (int dx = -r - 1; dx <= r + 1; dx++) {
            for (int dz = -r - 1; dz <= r + 1; dz++) {
                BlockPos kol = noord.offset(dx, 0, dz);
                boolean rand = Math.abs(dx) == r + 1 || Math.abs(dz) == r + 1;
                if (rand) {
                    p.put(kol.atY(g), Blocks.POLISHED_ANDESITE.defaultBlockState());
                    p.put(kol.atY(g + 1), Blocks.ANDESITE_SLAB.defaultBlockState());
                } else {
                    p.put(kol.atY(g - 1), Blocks.SMOOTH_STONE.defaultBlockState());
                    p.put(kol.atY(g), WaterWerk.WATER);
                    p.put(kol.atY(g + 1), WaterWerk.WATER);
                }
            }
        }
        // een lekker kampvuur aan de kant
        BlockPos met = noord.offset(r + 3, 0, 0);
        // The campfire stands on its own column's ground, two blocks beyond the rim on the +x
        // side, not at level g.
        p.put(met.atY(k.grond(met.getX(), met.getZ()) + 1),
                Blocks.CAMPFIRE.defaultBlockState().setValue(BlockStateProperties.LIT, true));
        return p;
    }

    // ================= HOTTUB =================

    static Map<BlockPos, BlockState> hottub(Klus k, BlockPos noord) {
        int r = 2 + k.grootte();
        int g = vlakGenoeg(k, noord, r + 1);
        Map<BlockPos, BlockState> p = new LinkedHashMap<>();
        for (int dx = -r - 1; dx <= r + 1; dx++) {
            for (int dz = -r - 1; dz <= r + 1; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                BlockPos kol = noord.offset(dx, 0, dz);
                // Columns farther than r+0.7 are skipped; the band above r-0.3 is the rim. For r
                // 3, (2,2) at 2.83 is rim, while (2,1) at 2.24 is tub with a step, being above
                // 1.7.
                if (d > r + 0.7) continue;
                if (d > r - 0.3) {
                    // stenen rand rond de hottub
                    p.put(kol.atY(g), Blocks.SMOOTH_STONE.defaultBlockState());
                    p.put(kol.atY(g + 1), Blocks.SMOOTH_STONE_SLAB.defaultBlockState());
                    // This matches only (±r,0) and (0,±r), since |dx| = r+1 on an axis lies beyond
                    // r+0.7; that gives four standing lanterns.
                    if ((dx == 0 || dz == 0) && Math.abs(dx) + Math.abs(dz) >= r) {
                        p.put(kol.atY(g + 2), Blok.met(Blocks.LANTERN.defaultBlockState(), "hanging", "false"));
                    }
                } else {
                    // het bubbelbad zelf, met een halve-blok-rand
                    p.put(kol.atY(g - 1), d > r - 1.3
                            ? Blocks.SMOOTH_STONE_SLAB.defaultBlockState()
                            .setValue(BlockStateProperties.SLAB_TYPE, SlabType.TOP)
                            .setValue(BlockStateProperties.WATERLOGGED, true)
                            : WaterWerk.WATER);
                    p.put(kol.atY(g - 2), Blocks.SMOOTH_STONE.defaultBlockState());
                    p.put(kol.atY(g), WaterWerk.WATER);
                    p.put(kol.atY(g + 1), WaterWerk.WATER);
                }
            }
        }
        return p;
    }

    // ================= HOLLETJESNET =================

    static Map<BlockPos, BlockState> holletjesnet(Klus k, BlockPos noord) {
        Map<BlockPos, BlockState> p = new LinkedHashMap<>();
        int g0 = k.grond(noord.getX(), noord.getZ());
        // All rooms share one floor level, four below the centre column's ground, whatever the
        // ground above each room.
        int y = g0 - 4;

        // kamers, daarna verbonden door gangen
        int[][] kamers = k.grootte() >= 1
                ? new int[][]{{0, 0}, {6, 2}, {-5, 4}, {2, -6}}
                : new int[][]{{0, 0}, {6, 2}, {-5, 4}};
        for (int[] r : kamers) {
            BlockPos kamer = noord.offset(r[0], 0, r[1]).atY(y);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int hoog = 0; hoog <= 1; hoog++) {
                        BlockPos pos = kamer.offset(dx, hoog, dz);
                        // Each room is 3x3 and two high, with moss carpet on cells of even parity;
                        // wand adds packed mud below and above.
                        p.put(pos, hoog == 0 && ((dx + dz) & 1) == 0 ? Blocks.MOSS_CARPET.defaultBlockState() : LUCHT);
                    }
                    wand(k, p, kamer.offset(dx, -1, dz), Blocks.PACKED_MUD.defaultBlockState());
                    wand(k, p, kamer.offset(dx, 2, dz), Blocks.PACKED_MUD.defaultBlockState());
                }
            }
        }
        for (int i = 1; i < kamers.length; i++) {
            // een rechte gang van de middelste kamer naar deze kamer
            int x0 = noord.getX(), z0 = noord.getZ();
            int x1 = noord.getX() + kamers[i][0], z1 = noord.getZ() + kamers[i][1];
            // Steps along the longer axis with rounding; to (6,2) there are 6 steps and z goes
            // 0,0,1,1,1,2,2.
            int stappen = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
            for (int s = 0; s <= stappen; s++) {
                int gx = x0 + Math.round((float) ((x1 - x0) * s) / stappen);
                int gz = z0 + Math.round((float) ((z1 - z0) * s) / stappen);
                for (int hoog = 0; hoog <= 1; hoog++) {
                    BlockPos pos = new BlockPos(gx, y + hoog, gz);
                    // Corridor air keeps moss carpet already placed in a room.
                    if (!p.containsKey(pos) || p.get(pos) != Blocks.MOSS_CARPET.defaultBlockState()) {
                        p.put(pos, LUCHT);
                    }
                }
                // Only a ceiling is added; the corridor sides rely on the terrain around them.
                wand(k, p, new BlockPos(gx, y + 2, gz), Blocks.PACKED_MUD.defaultBlockState());
            }
        }
        // twee uitgangen: kleine gaten naar buiten, omringd door hoopjes grove aarde
        for (int i = 1; i <= 2; i++) {
            // Exits go to rooms 1 and 2, which both room layouts have; the shaft, cleared up to
            // ground+1, also removes that room's centre carpet.
            BlockPos gat = noord.offset(kamers[i][0], 0, kamers[i][1]);
            int bg = k.grond(gat.getX(), gat.getZ());
            for (int hoog = y; hoog <= bg + 1; hoog++) p.put(gat.atY(hoog), LUCHT);
            for (Direction o : Direction.Plane.HORIZONTAL) {
                BlockPos heuvel = gat.relative(o);
                p.put(heuvel.atY(k.grond(heuvel.getX(), heuvel.getZ()) + 1), Blocks.COARSE_DIRT.defaultBlockState());
            }
        }
        return p;
    }

    // ================= BEEKJE =================

    static Map<BlockPos, BlockState> beekje(Klus k, BlockPos noord) {
        // stroom naar de kant waar het verder het meest omlaag gaat
        Direction omlaag = null;
        int laagst = Integer.MAX_VALUE;
        // Any height below Integer.MAX_VALUE replaces the start value, so omlaag is set at the
        // first direction; on a tie the earlier direction wins.
        for (Direction o : Direction.Plane.HORIZONTAL) {
            int x = k.grond(noord.getX() + o.getStepX() * 10, noord.getZ() + o.getStepZ() * 10);
            if (x < laagst) {
                laagst = x;
                omlaag = o;
            }
        }
        Map<BlockPos, BlockState> p = new LinkedHashMap<>();
        int len = 10 + 5 * k.grootte();
        // grootte 1 gives 15 slices two columns wide.
        int breed = k.grootte() >= 1 ? 2 : 1;
        Direction opzij = omlaag.getClockWise();
        int bron = k.grond(noord.getX(), noord.getZ());

        for (int i = 0; i < len; i++) {
            BlockPos as = noord.relative(omlaag, i);
            // bron is the running minimum along the axis, so the water level only steps down:
            // ground 70,71,68,69 gives 70,70,68,68.
            bron = Math.min(bron, k.grond(as.getX(), as.getZ()));
            for (int s = 0; s < breed; s++) {
                BlockPos kol = as.relative(opzij, s);
                int g = k.grond(kol.getX(), kol.getZ());
                // The channel is cut down to bron, with water at bron and air above; a side column
                // lower than bron gets nothing here.
                for (int y = bron; y <= g; y++) {
                    p.put(kol.atY(y), y == bron ? WaterWerk.WATER : LUCHT);
                }
                for (int y = g + 1; y <= g + 2; y++) graaf(k, p, kol.atY(y));
                // The bed below the water is sand where (i+s) is a multiple of 3, otherwise
                // gravel.
                p.put(kol.atY(bron - 1), (i + s) % 3 == 0 ? Blocks.SAND.defaultBlockState() : Blocks.GRAVEL.defaultBlockState());
            }
            // bij de oevers: een grasheuveltje erbij
            for (int s : new int[]{-1, breed}) {
                BlockPos kol = as.relative(opzij, s);
                int g = k.grond(kol.getX(), kol.getZ());
                // Bank columns lower than the water are raised with dirt up to grass at bron,
                // which holds the water in; higher banks stay as they are.
                for (int y = g + 1; y <= bron; y++) {
                    p.put(kol.atY(y), y == bron ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState());
                }
            }
        }
        return p;
    }
}
