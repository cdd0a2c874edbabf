/*
 * Builds placement plans for several decoration jobs: a carved pattern on a wooden wall, a
 * furnished room, a hanging garland, a facade with sills, vines and pots, light in a covered
 * hollow, and scattered decorations around a point. Each builder reads the world through the Klus
 * it gets, using its states, ground height, variant, size and random source, and returns an
 * insertion-ordered map from position to the block state for that spot; nothing here writes to the
 * world. The finders houtZoek, tweeToppen and lichtZoek scan around k.bord() for a target to hand
 * to the matching builder. Every failure is raised as the exception from Klus.nee with a short key
 * such as te_klein or geen_tunnel.
 */
package nl.qualero.guhs.feature.bouwhulp.helpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated
 * elsewhere.
 */
final class SierWerk {

    /**
     * The default air state, shared with the rest of the package.
     */
    static final BlockState LUCHT = Blocks.AIR.defaultBlockState();

    /** Breadth-first wandstuk langs een muur: oppervlakken die {@code mag} accepteert, begrensd in grootte en ruimte. */
    private static List<BlockPos> muur(Klus k, BlockPos p, Direction voor, int max, Predicate<BlockState> mag) {
        // Accepted cells collect in breadth-first order, so the nearest wall blocks come first and
        // the max cap trims the far edge.
        List<BlockPos> uit = new ArrayList<>();
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        // Keys are BlockPos.asLong values; a position is marked when it is queued, so each one is
        // tested at most once even when it is reached from several sides.
        Set<Long> gezien = new HashSet<>();
        rij.add(p);
        gezien.add(p.asLong());
        while (!rij.isEmpty() && uit.size() < max) {
            BlockPos c = rij.poll();
            // A failing cell is dropped without queuing its neighbours, so the fill cannot jump
            // across a gap in the wall.
            if (!mag.test(k.staat(c))) continue;
            // The block on the voor side must be air or replaceable, which keeps only faces that
            // are open to the front.
            if (!k.staat(c.relative(voor)).isAir() && !k.staat(c.relative(voor)).canBeReplaced()) continue;
            uit.add(c);
            for (Direction d : Direction.values()) {
                // Skipping voor's own axis keeps the fill in the wall plane; for voor = NORTH the
                // steps are east, west, up and down.
                if (d.getAxis() == voor.getAxis()) continue;
                BlockPos n = c.relative(d);
                // A neighbour whose Manhattan distance from p is over 10 is never queued, e.g. one
                // that is 6 across and 5 up (11).
                if (Math.abs(n.getX() - p.getX()) + Math.abs(n.getY() - p.getY())
                        + Math.abs(n.getZ() - p.getZ()) > 10) continue;
                if (gezien.add(n.asLong())) rij.add(n);
            }
        }
        return uit;
    }

    /** De kant van een muurvlak waar lucht voor is, bij voorkeur richting het bord. */
    private static Direction voorkant(Klus k, BlockPos p) {
        // Only the x and z differences are passed, so the preferred side is horizontal and faces
        // k.bord(). If that side is not air, the first horizontal side that is air is taken, and
        // with none the spot fails as geen_muur.
        Direction beste = Direction.getApproximateNearest(
                k.bord().getX() - p.getX(), 0, k.bord().getZ() - p.getZ());
        if (k.staat(p.relative(beste)).isAir()) return beste;
        for (Direction d : Direction.Plane.HORIZONTAL)
            if (k.staat(p.relative(d)).isAir()) return d;
        throw Klus.nee("geen_muur");
    }

    private static boolean hout(BlockState s) {
        return s.is(BlockTags.PLANKS) || s.is(BlockTags.LOGS);
    }

    /**
     * Houtsnijwerk: een repeterend patroon op een houten muur; alleen planken
     * en stammen worden aangeraakt.
     */
    static Map<BlockPos, BlockState> houtsnijwerk(Klus k, BlockPos p) {
        // The chosen block itself must be a plank or a log.
        if (!hout(k.staat(p))) throw Klus.nee("geen_hout");
        Direction voor = voorkant(k, p);
        // Het houten muurvlak rond het aangewezen blok.
        List<BlockPos> wand = muur(k, p, voor, 240, SierWerk::hout);
        // Fewer than 9 wall cells are too few to show a pattern.
        if (wand.size() < 9) throw Klus.nee("te_klein");
        // Vlaklokaal assenstelsel: u loopt over de muur, v is de hoogte.
        Direction rechts = voor.getCounterClockWise();
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        BlockState donker = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        BlockState roze = Blocks.CHERRY_PLANKS.defaultBlockState();
        BlockState licht = Blocks.STRIPPED_BIRCH_WOOD.defaultBlockState();
        // floorMod keeps the variant in 0..2 even for negative values; 0 has no case of its own
        // and takes the default branch.
        int variant = Math.floorMod(k.variant(), 3);
        for (BlockPos c : wand) {
            int u = (c.getX() - p.getX()) * rechts.getStepX()
                    + (c.getZ() - p.getZ()) * rechts.getStepZ();
            int v = c.getY() - p.getY();
            // Variant 0 tiles a 6 by 5 grid, with tu and tv as the place inside the tile; u = 7
            // and v = 3 give tu = 1 and tv = 3, a dark oak cell.
            int tu = Math.floorMod(u, 6);
            int tv = Math.floorMod(v, 5);
            BlockState zet = null;
            switch (variant) {
                default -> {
                    // Verspreide accenten in donker eiken en kers.
                    if (tv == 3 && (tu == 1 || tu == 4)) zet = donker;
                    else if (tv == 2 && (tu == 0 || tu == 5)) zet = roze;
                    else if (tv == 1 && (tu == 2 || tu == 3)) zet = donker;
                }
                case 1 -> {
                    // Hartmotief in kersenhout, herhaald elke 8 breed en 6 hoog.
                    int[] rij = {0b0110110, 0b1111111, 0b0111110, 0b0011100, 0b0001000};
                    int hu = Math.floorMod(u, 8);
                    // v mod 6 = 4 maps to the top row 0 and v = 0 to the tip row 4. v mod 6 = 5
                    // gives hv = -1, and hu = 7 fails the hu < 7 test, which leaves a blank row
                    // and column between hearts. For example, u = 3 and v = 0 read bit 3 of
                    // 0b0001000, which is the tip.
                    int hv = 4 - Math.floorMod(v, 6);
                    if (hv >= 0 && hv < rij.length && hu < 7
                            && ((rij[hv] >> (6 - hu)) & 1) == 1) zet = roze;
                }
                case 2 -> {
                    // Diagonaal ruitpatroon in berkenhout.
                    if (Math.floorMod(u + v, 4) == 0 || Math.floorMod(u - v, 4) == 0) zet = licht;
                }
            }
            // Cells that already hold that exact state are left out, so the map lists only real
            // changes, and an empty result fails as te_klein.
            if (zet != null && k.staat(c) != zet) m.put(c, zet);
        }
        if (m.isEmpty()) throw Klus.nee("te_klein");
        return m;
    }

    /** Zoekt rond het bord een plank met lucht ernaast en een plank erboven. */
    static BlockPos houtZoek(Klus k) {
        // Candidates come in rondBord order within a radius of at most 24, and the first match
        // wins; unloaded columns are skipped.
        for (BlockPos c : k.rondBord(Math.min(24, k.zoekStraal()))) {
            if (!k.level().isLoaded(c)) continue;
            int g = k.grond(c.getX(), c.getZ());
            // Only the three blocks just above the ground height g are examined.
            for (int y = g + 1; y <= g + 3; y++) {
                BlockPos q = c.atY(y);
                if (!k.staat(q).is(BlockTags.PLANKS)) continue;
                // q needs a plank on top and air on at least one horizontal side; the plank test
                // does not depend on d, so the loop only adds the air check.
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    if (k.staat(q.relative(d)).isAir()
                            && k.staat(q.above()).is(BlockTags.PLANKS)) return q;
                }
            }
        }
        throw Klus.nee("wijs_aan");
    }

    // ------------------------------------------------------------------
    // INRICHTEN
    // ------------------------------------------------------------------

    private static List<BlockPos> kamer(Klus k, BlockPos vloer) {
        // Flood-fills the air cells of an enclosed room at floor level, starting one above vloer
        // and stepping only horizontally, so all returned cells share one y.
        List<BlockPos> uit = new ArrayList<>();
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        Set<Long> gezien = new HashSet<>();
        BlockPos start = vloer.above();
        rij.add(start);
        gezien.add(start.asLong());
        while (!rij.isEmpty()) {
            BlockPos c = rij.poll();
            // Cells that fail are still marked seen, so they are not tested again from another
            // side.
            if (!k.staat(c).isAir() || !k.staat(c.above()).isAir()
                    || k.staat(c.below()).isAir()) {
                continue; // geen ruimte of onderliggend vrij: grens van de kamer
            }
            // A new cell more than 8 from the start on x or z, or one found once 201 cells are
            // collected, marks the space as too open. The whole result then becomes an empty list,
            // not a partial one.
            if (Math.abs(c.getX() - start.getX()) > 8
                    || Math.abs(c.getZ() - start.getZ()) > 8 || uit.size() > 200) {
                return List.of();
            }
            boolean dak = false;
            // The roof is looked for 2 to 6 blocks above each cell, and a single open cell empties
            // the result.
            for (int y = 2; y <= 6 && !dak; y++) dak = !k.staat(c.above(y)).isAir();
            if (!dak) return List.of(); // geen dak binnen bereik: geen kamer
            uit.add(c);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = c.relative(d);
                if (gezien.add(n.asLong())) rij.add(n);
            }
        }
        return uit;
    }

    /**
     * Inrichten: de kamer krijgt tapijt op het binnenvlak, meubels langs de
     * randen en een lantaarn aan het plafond.
     */
    static Map<BlockPos, BlockState> inrichten(Klus k, BlockPos p) {
        List<BlockPos> vloer = kamer(k, p);
        // Fewer than 6 cells, including the empty list kamer returns for open or roofless spaces,
        // fail as geen_kamer.
        if (vloer.size() < 6) throw Klus.nee("geen_kamer");
        // stijl in 0..3 picks both the carpet colour and the furniture set.
        int stijl = Math.floorMod(k.variant(), 4);
        DyeColor kleur = switch (stijl) {
            case 0 -> DyeColor.PINK;
            case 1 -> DyeColor.ORANGE;
            case 2 -> DyeColor.WHITE;
            default -> DyeColor.LIGHT_BLUE;
        };
        // vrij holds the floor cells as longs for quick neighbour checks below.
        Set<Long> vrij = new HashSet<>();
        vloer.forEach(c -> vrij.add(c.asLong()));
        int sx = 0;
        int sz = 0;
        for (BlockPos c : vloer) {
            sx += c.getX();
            sz += c.getZ();
        }
        // midden is the integer mean of the floor x and z, truncated toward zero by Java division
        // (a sum of -7 over 2 cells gives -3), at the shared floor height.
        BlockPos midden = new BlockPos(sx / vloer.size(), vloer.get(0).getY(), sz / vloer.size());
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        // The carpet is looked up by name; PINK gives pink_carpet in the default namespace.
        Block tapijt = BuiltInRegistries.BLOCK.getValue(
                Identifier.withDefaultNamespace(kleur.getName() + "_carpet"));
        List<BlockPos> randen = new ArrayList<>();
        for (BlockPos c : vloer) {
            boolean rand = false;
            // A cell is a rand when any horizontal neighbour is not floor. The other cells get
            // carpet, so when the loop below starts, m holds only carpet on inner cells.
            for (Direction d : Direction.Plane.HORIZONTAL) rand |= !vrij.contains(c.relative(d).asLong());
            if (rand) randen.add(c);
            else m.put(c, tapijt.defaultBlockState()); // binnenvlak: tapijt
        }
        // Elke stijl heeft zijn eigen set meubels.
        List<BlockState> meubels = switch (stijl) {
            case 0 -> List.of(Blok.zitzak(DyeColor.PINK), Blok.kussen(DyeColor.MAGENTA),
                    Blok.van("guhs:guh_kast", Blocks.BARREL),
                    Blok.lampion(DyeColor.PINK), Blok.zitzak(DyeColor.LIGHT_BLUE),
                    Blocks.POTTED_AZALEA.defaultBlockState());
            case 1 -> List.of(Blok.van("guhs:guh_bank", Blocks.OAK_STAIRS),
                    Blocks.POTTED_BAMBOO.defaultBlockState(), Blok.lampion(DyeColor.YELLOW),
                    Blok.van("guhs:knuffelblok_zebra", Blocks.WHITE_WOOL),
                    Blok.kussen(DyeColor.ORANGE), Blocks.POTTED_FERN.defaultBlockState());
            case 2 -> List.of(Blocks.SMOKER.defaultBlockState(), Blocks.CRAFTING_TABLE.defaultBlockState(),
                    Blocks.BARREL.defaultBlockState(), Blok.van("guhs:guh_stoel", Blocks.OAK_STAIRS),
                    Blok.lampion(DyeColor.YELLOW), Blocks.FURNACE.defaultBlockState());
            default -> List.of(Blok.van("guhs:guh_kast", Blocks.BARREL), Blok.kussen(DyeColor.LIGHT_BLUE),
                    Blok.lampion(DyeColor.PINK), Blok.zitzak(DyeColor.WHITE),
                    Blocks.POTTED_LILY_OF_THE_VALLEY.defaultBlockState());
        };
        int i = 0;
        boolean bed = stijl == 3; // alleen stijl 3 krijgt een bed
        for (BlockPos c : randen) {
            Direction naarMidden = Direction.getApproximateNearest(
                    midden.getX() - c.getX(), 0, midden.getZ() - c.getZ());
            if (bed) {
                // Een roze bed, met het hoofdeinde van het midden af.
                BlockPos kop = c.relative(naarMidden.getOpposite());
                // kop must be floor and not yet carpeted, so the head can only land on another
                // border cell. The bed is placed once, after which bed turns false and this cell
                // skips the furniture step.
                if (vrij.contains(kop.asLong()) && !m.containsKey(kop)) {
                    Direction f = naarMidden.getOpposite();
                    m.put(c, Blocks.PINK_BED.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, f)
                            .setValue(BlockStateProperties.BED_PART, BedPart.FOOT));
                    m.put(kop, Blocks.PINK_BED.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, f)
                            .setValue(BlockStateProperties.BED_PART, BedPart.HEAD));
                    bed = false;
                    continue;
                }
            }
            // Om de andere randplek een willekeurig meubel, gedraaid naar het midden.
            if (!m.containsKey(c) && i++ % 2 == 0) {
                m.put(c, Blok.kant(meubels.get(k.r().nextInt(meubels.size())), naarMidden));
            }
        }
        // Stijl 0 en 2 krijgen een tafel in het midden.
        if (stijl == 0 || stijl == 2) {
            // The table replaces whatever the map held at midden, such as carpet.
            m.put(midden, Blok.van("guhs:guh_tafel", Blocks.OAK_PLANKS));
        }
        // Verlichting op het plafond van het kamermidden.
        BlockPos plafond = midden;
        // plafond climbs while the block above is air, stopping under the first ceiling or at 6
        // above midden. A ceiling 4 above stops it at 3 above and a hanging lantern is placed
        // there; a ceiling 2 above stops it at 1 above and no lantern is placed.
        while (k.staat(plafond.above()).isAir() && plafond.getY() < midden.getY() + 6) {
            plafond = plafond.above();
        }
        if (plafond.getY() > midden.getY() + 1) {
            m.put(plafond, Blok.met(Blocks.LANTERN.defaultBlockState(), "hanging", "true"));
        }
        return m;
    }

    // ------------------------------------------------------------------
    // SLINGEREN
    // ------------------------------------------------------------------

    /** Een vlaggetjes- of lichtjesslinger getrokken tussen twee punten. */
    static Map<BlockPos, BlockState> slingers(Klus k, BlockPos a, BlockPos b) {
        int dx = b.getX() - a.getX();
        int dz = b.getZ() - a.getZ();
        // stappen is the larger horizontal span, so a garland from (0, 0) to (10, 4) has 10 steps;
        // the height difference does not count.
        int stappen = Math.max(Math.abs(dx), Math.abs(dz));
        if (stappen < 3) throw Klus.nee("te_kort");
        if (stappen > 32) throw Klus.nee("te_ver");
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        // De richting van de slinger bepaalt de as van ketting en vlaggetjes.
        Direction.Axis as = Math.abs(dx) >= Math.abs(dz) ? Direction.Axis.X : Direction.Axis.Z;
        // The sag grows with length but is at least 1: 16 steps give 2, and 8 or fewer give 1.
        double zak = Math.max(1, stappen / 8.0); // doorhang van de slinger
        // s runs from 1 to stappen - 1, so the two end points are never in the map.
        for (int s = 1; s < stappen; s++) {
            double t = (double) s / stappen;
            int x = a.getX() + (int) Math.round(dx * t);
            int z = a.getZ() + (int) Math.round(dz * t);
            double lijn = a.getY() + (b.getY() - a.getY()) * t;
            // The term zak * 4t(1 - t) is 0 at both ends and exactly zak at t = 0.5, bending the
            // line down into a parabola; with 16 steps and equal end heights, step 8 lies two
            // blocks below the line.
            int y = (int) Math.round(lijn - zak * 4 * t * (1 - t));
            BlockPos q = new BlockPos(x, y, z);
            // Only air or leaves are used, and any other block leaves a gap in the garland.
            if (!k.staat(q).isAir() && !k.staat(q).is(BlockTags.LEAVES)) continue;
            BlockState zet;
            // Only a variant of exactly 1 gives lights: every third step is a froglight,
            // pearlescent on multiples of 6, and the steps between are chain on the garland's
            // axis.
            if (k.variant() == 1) {
                zet = (s % 3 == 0) // lichtjes
                        ? (s % 6 == 0 ? Blocks.PEARLESCENT_FROGLIGHT : Blocks.VERDANT_FROGLIGHT)
                                .defaultBlockState()
                        : Blok.as(Blocks.IRON_CHAIN.defaultBlockState(), as); // het snoer daartussen
            } else {
                // Every other variant, negative ones included, gives flags on the same axis.
                zet = Blok.as(Blok.van("guhs:vlaggetjes", Blocks.WHITE_CARPET), as);
            }
            m.put(q, zet);
        }
        return m;
    }

    // ------------------------------------------------------------------
    // TOPPEN
    // ------------------------------------------------------------------

    /** Zoekt twee palen (stam, hek of muur) op 4 tot 20 blokken van elkaar. */
    static List<BlockPos> tweeToppen(Klus k) {
        List<BlockPos> toppen = new ArrayList<>();
        for (BlockPos c : k.rondBord(Math.min(24, k.zoekStraal()))) {
            // Only columns with an even x + z are checked; with Java's remainder, an odd negative
            // sum gives -1 and is skipped as well.
            if (!k.level().isLoaded(c) || (c.getX() + c.getZ()) % 2 != 0) continue;
            int g = k.grond(c.getX(), c.getZ());
            BlockState s1 = k.staat(c.atY(g + 1));
            BlockState s3 = k.staat(c.atY(g + 3));
            // A post needs a log, fence or wall one above the ground and a log or fence three
            // above; the block in between is not checked.
            if (!(s1.is(BlockTags.LOGS) || s1.is(BlockTags.FENCES) || s1.is(BlockTags.WALLS))
                    || !(s3.is(BlockTags.LOGS) || s3.is(BlockTags.FENCES))) continue;
            // Each post is added before the pair test, so it meets itself at distance 0, which
            // fails the lower bound.
            toppen.add(c.atY(g + 3));
            for (BlockPos t : toppen) {
                int d2 = (int) t.distSqr(c.atY(g + 3));
                // distSqr from 16 to 400 means 4 to 20 blocks apart in 3D; the first pair found is
                // returned, with the older post first.
                if (d2 >= 16 && d2 <= 400) return List.of(t, c.atY(g + 3));
            }
        }
        throw Klus.nee("wijs_aan_twee");
    }

    // ------------------------------------------------------------------
    // GEVEL
    // ------------------------------------------------------------------

    /**
     * Gevel: vensterbanken met bloempotten onder de ramen en ranken tegen de
     * muur.
     */
    static Map<BlockPos, BlockState> gevel(Klus k, BlockPos p) {
        Direction voor = voorkant(k, p);
        // De gevelwand: dichte blokken, glas en tralies.
        List<BlockPos> wand = muur(k, p, voor, 220,
                s -> s.isSolid() || s.is(BlockTags.IMPERMEABLE)
                        || s.getBlock() instanceof IronBarsBlock);
        // Fewer than 6 wall cells fail as geen_muur.
        if (wand.size() < 6) throw Klus.nee("geen_muur");
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        BlockState[] bloemen = {
                Blocks.POTTED_POPPY.defaultBlockState(), Blocks.POTTED_DANDELION.defaultBlockState(),
                Blocks.POTTED_PINK_TULIP.defaultBlockState(), Blocks.POTTED_CORNFLOWER.defaultBlockState()
        };
        // The vine face points back at the wall: for voor = NORTH the vine sits north of the block
        // and gets south = true.
        String zijde = voor.getOpposite().getSerializedName();
        for (BlockPos c : wand) {
            BlockPos ervoor = c.relative(voor);
            BlockState s = k.staat(c);
            // Every block in the IMPERMEABLE tag takes this branch, solid or not; iron bars and
            // other solid blocks go on to the vine step.
            if (s.is(BlockTags.IMPERMEABLE) && !s.isSolid() || s.is(BlockTags.IMPERMEABLE)) {
                // Glas: een vensterbank van een valluik onder het venster.
                BlockPos onder = c.below().relative(voor);
                // The sill goes in front of the block below the pane, only where that spot is air
                // and still free in the map and the block below is not glass as well, so only a
                // window's bottom row gets one.
                if (k.staat(onder).isAir() && !m.containsKey(onder)
                        && !k.staat(c.below()).is(BlockTags.IMPERMEABLE)) {
                    m.put(onder, Blocks.SPRUCE_TRAPDOOR.defaultBlockState()
                            .setValue(BlockStateProperties.HALF, Half.TOP)
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, voor));
                }
                continue;
            }
            // Overige muurblokken: soms een rank ervoor.
            if (k.r().nextInt(100) < 30 && !m.containsKey(ervoor)) {
                m.put(ervoor, Blok.met(Blocks.VINE.defaultBlockState(), zijde, "true"));
            }
        }
        // Een bloempot op elke vensterbank.
        List<BlockPos> richels = new ArrayList<>();
        m.forEach((q, s) -> {
            if (s.is(Blocks.SPRUCE_TRAPDOOR)) richels.add(q);
        });
        // Each pot sits on top of its trapdoor, in front of the lowest pane, replacing any entry
        // already there.
        for (BlockPos r : richels) m.put(r.above(), bloemen[k.r().nextInt(bloemen.length)]);
        return m;
    }

    // ------------------------------------------------------------------
    // LICHT
    // ------------------------------------------------------------------

    /** Zoekt rond het bord de vloer van een overdekte holte onder de grond. */
    static BlockPos lichtZoek(Klus k) {
        for (BlockPos c : k.rondBord(Math.min(32, k.zoekStraal()))) {
            // With Java's remainder, only sums that are a multiple of 3 pass, since negative sums
            // leave 0, -1 or -2.
            if ((c.getX() + c.getZ()) % 3 != 0 || !k.level().isLoaded(c)) continue; // alleen elke derde kolom
            int g = k.grond(c.getX(), c.getZ());
            // Scans downward from 2 to 12 below the ground height for two stacked air blocks
            // without sky view above a non-air block, and returns that floor block.
            for (int y = g - 2; y >= g - 12; y--) {
                BlockPos q = c.atY(y);
                if (k.staat(q).isAir() && k.staat(q.above()).isAir()
                        && !k.level().canSeeSky(q) && !k.staat(q.below()).isAir()) {
                    return q.below();
                }
            }
        }
        throw Klus.nee("geen_tunnel");
    }

    /**
     * Licht: een overdekte holte krijgt gloeikorstmos aan het plafond en
     * glimpaddenstoelen op de vloer.
     */
    static Map<BlockPos, BlockState> licht(Klus k, BlockPos p) {
        ArrayDeque<BlockPos> rij = new ArrayDeque<>();
        Set<Long> gezien = new HashSet<>();
        // A solid block, such as the floor lichtZoek returns, is lifted by one, so the fill starts
        // in the air above it.
        BlockPos start = k.staat(p).isAir() ? p : p.above();
        rij.add(start);
        gezien.add(start.asLong());
        // The radius grows with size: grootte 0 gives 10 and grootte 2 gives 18, compared as a
        // squared distance from start.
        int r = 10 + 4 * k.grootte();
        // Vul de holte met lucht die geen hemel ziet; lucht met hemelzicht telt als buiten.
        List<BlockPos> lucht = new ArrayList<>();
        int buiten = 0;
        // The fill runs over air in all six directions and stops at 2500 cells. Cells that are out
        // of range or not air are dropped, and cells with sky view are counted once each but not
        // expanded.
        while (!rij.isEmpty() && lucht.size() < 2500) {
            BlockPos c = rij.poll();
            if (!k.staat(c).isAir() || c.distSqr(start) > r * r) continue;
            if (k.level().canSeeSky(c)) { buiten++; continue; }
            lucht.add(c);
            for (Direction d : Direction.values()) {
                BlockPos n = c.relative(d);
                if (gezien.add(n.asLong())) rij.add(n);
            }
        }
        // Fewer than 8 covered cells, or more sky cells than covered ones, reject the hollow.
        if (lucht.size() < 8 || buiten > lucht.size()) {
            throw Klus.nee("geen_tunnel"); // te klein of te open
        }
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        BlockState paddenstoel = Blok.van("guhs:glimpaddenstoel", Blocks.GLOW_LICHEN);
        List<BlockPos> gezet = new ArrayList<>();
        // Cells are tried in fill order, so spots near start come first; a spot less than 3 blocks
        // from an earlier light (distSqr below 9) is skipped.
        for (BlockPos c : lucht) {
            boolean ver = true;
            for (BlockPos g : gezet) {
                if (g.distSqr(c) < 9) { ver = false; break; } // ~3 blokken uit elkaar
            }
            if (!ver) continue;
            // A sturdy ceiling face wins and gets lichen attached upward; otherwise a sturdy floor
            // gives a mushroom one time in three, if it can survive there.
            if (k.staat(c.above()).isFaceSturdy(k.level(), c.above(), Direction.DOWN)) {
                m.put(c, Blok.met(Blocks.GLOW_LICHEN.defaultBlockState(), "up", "true"));
                gezet.add(c);
            } else if (k.staat(c.below()).isFaceSturdy(k.level(), c.below(), Direction.UP)
                    && k.r().nextInt(3) == 0 && paddenstoel.canSurvive(k.level(), c)) {
                m.put(c, paddenstoel);
                gezet.add(c);
            }
        }
        if (m.isEmpty()) throw Klus.nee("geen_tunnel"); // geen plek voor licht
        return m;
    }

    // ------------------------------------------------------------------
    // DECOREREN
    // ------------------------------------------------------------------

    /**
     * Decoreren: kussens, zitzakken, lampionnen en potplanten verspreid rond
     * het aangewezen blok, in de kleuren van een thema.
     */
    static Map<BlockPos, BlockState> decoreren(Klus k, BlockPos p) {
        // Vijf thema's: roze/magenta, blauw, geel/oranje, paars/magenta en alle kleuren.
        DyeColor[][] themas = {
                {DyeColor.PINK, DyeColor.MAGENTA},
                {DyeColor.LIGHT_BLUE, DyeColor.BLUE},
                {DyeColor.YELLOW, DyeColor.ORANGE},
                {DyeColor.PURPLE, DyeColor.MAGENTA},
                DyeColor.values()
        };
        // floorMod picks one of the five themes, even for negative variants.
        DyeColor[] thema = themas[Math.floorMod(k.variant(), themas.length)];
        // A pot is chosen by the colour's ordinal mod 5, so one colour always gets the same plant;
        // ordinal 6 gives index 1.
        BlockState[] potten = {
                Blocks.POTTED_ALLIUM.defaultBlockState(), Blocks.POTTED_PINK_TULIP.defaultBlockState(),
                Blocks.POTTED_BLUE_ORCHID.defaultBlockState(), Blocks.POTTED_DANDELION.defaultBlockState(),
                Blocks.POTTED_CORNFLOWER.defaultBlockState()
        };
        Map<BlockPos, BlockState> m = new LinkedHashMap<>();
        // The search reaches r = 4 + grootte in each horizontal direction.
        int r = 4 + k.grootte();
        List<BlockPos> gezet = new ArrayList<>();
        // Vrije plekken op een stevige vloer rond het aangewezen blok.
        BlockPos basis = k.staat(p).isAir() ? p.below() : p;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) for (int dy = -2; dy <= 2; dy++) {
            // dy + 1 puts q from one below to three above the base, so with a solid p the middle
            // layer is the air just above it.
            BlockPos q = basis.offset(dx, dy + 1, dz);
            if (!k.staat(q).isAir() || !k.staat(q.above()).isAir()
                    || !k.staat(q.below()).isFaceSturdy(k.level(), q.below(), Direction.UP)) continue;
            boolean ver = true;
            // A spot needs a squared distance of at least 5 from every earlier one: a neighbour 2
            // across and 1 along (5) is allowed, but one 2 straight across (4) is not.
            for (BlockPos g : gezet) ver &= g.distSqr(q) >= 5; // niet te dicht op elkaar
            // The 1-in-4 draw is only made for spots that pass the spacing test, so the run of
            // random draws depends on what is already placed.
            if (!ver || k.r().nextInt(4) != 0) continue;
            DyeColor c = thema[k.r().nextInt(thema.length)];
            BlockState state = switch (k.r().nextInt(4)) {
                case 0 -> Blok.kussen(c);
                case 1 -> Blok.zitzak(c);
                case 2 -> Blok.lampion(c);              // lichtje voor de gezelligheid
                default -> potten[Math.floorMod(c.ordinal(), potten.length)]; // plantje
            };
            // Every piece gets a random horizontal facing.
            m.put(q, Blok.kant(state, Direction.Plane.HORIZONTAL.getRandomDirection(k.r())));
            gezet.add(q);
        }
        // No free spot on a sturdy floor, or no lucky draw, fails as geen_plek.
        if (m.isEmpty()) throw Klus.nee("geen_plek");
        return m;
    }

    private SierWerk() {}
}
