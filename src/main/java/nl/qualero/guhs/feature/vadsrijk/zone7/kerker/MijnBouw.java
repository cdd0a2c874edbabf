/*
 * Carves an underground mine into the level and furnishes it. ruimte packs every position that
 * should be hollow into a set of longs, using boxes and one cylinder placed on the Z7KerkerPlekken
 * stop heights. bouw derives a floor layer and a two-block shell around that set and writes wall
 * or floor blocks there. It then clears the interior to cave air, calls inrichting (which ends
 * with geheim) for the fittings and calls Liftkooi. The marker is placed last, and gebouwd checks
 * it so a repeat call can skip the work. The tunnel box is left alone by both passes, and hash
 * gives per-position noise so the block choices come out the same on every rebuild.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.Guhs;

/**
 * De Mijn, gebouwd als vormen: de ruimte wordt uitgehold, met een schil van wand en vloer
 * eromheen, en daarna ingericht.
 */
public final class MijnBouw {

    /**
     * Only static members; no instances are made.
     */
    private MijnBouw() {}

    /** Merkerblok: staat het er, dan is de Mijn gebouwd. */
    public static final BlockPos MARKER = new BlockPos(3682, Z7KerkerPlekken.STOP_Y[0] - 1, -2430);

    /** Gebouwd als de merker staat en de hoofdschacht bij stop 2 open is. */
    public static boolean gebouwd(net.minecraft.server.level.ServerLevel sl) {
        // Loads the marker's chunk first, so the state read below comes from the real chunk.
        sl.getChunk(MARKER);
        // The second position is in the main tube's column at stop 2's height, so a marker
        // standing over a still-solid shaft does not count as built.
        return sl.getBlockState(MARKER).is(net.minecraft.world.level.block.Blocks.WAXED_CHISELED_COPPER)
                && sl.getBlockState(new BlockPos(3690, Z7KerkerPlekken.STOP_Y[2] + 2, -2436)).isAir();
    }

    /** Blok op id; zonder namespace uit de mod. Onbekend of lucht geeft de reserve. */
    static net.minecraft.world.level.block.state.BlockState blok(String id, net.minecraft.world.level.block.state.BlockState reserve) {
        // An id with a colon is parsed as a full identifier; a bare id like "vw_smalspoor" goes
        // through Guhs.id.
        java.util.Optional<net.minecraft.world.level.block.Block> b =
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(
                        id.contains(":") ? net.minecraft.resources.Identifier.parse(id) : Guhs.id(id));
        // An absent block and a block whose default state is air both end at the reserve, so
        // callers never place air through this method.
        return b.map(net.minecraft.world.level.block.Block::defaultBlockState)
                .filter(s -> !s.isAir()).orElse(reserve);
    }

    /** Beschermde tunnelzone die de bouw niet aanraakt. */
    static boolean tunnel(int x, int y, int z) {
        // All bounds are inclusive. Where the station hall ends at z -2416, its shell at z -2415
        // and -2414 falls inside this box for x 3687–3693 and y 51–62, and is left as it is.
        return x >= 3687 && x <= 3693 && z >= -2415 && z <= -2405 && y >= 51 && y <= 62;
    }

    /** Voegt alle posities in de doos tussen twee hoeken toe. */
    private static void doos(java.util.Set<Long> s,
            int x0, int y0, int z0, int x1, int y1, int z1) {
        // Min and max let the corners come in any order, and both ends are inclusive. The station
        // hall, for example, spans 17 × 6 × 15 = 1530 positions.
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    // Positions are packed into longs, so boxes that overlap add each shared
                    // position once.
                    s.add(net.minecraft.core.BlockPos.asLong(x, y, z));
                }
            }
        }
    }

    /** Voegt een staande cilinder met straal r toe, van y0 tot en met y1. */
    private static void rond(java.util.Set<Long> s, int cx, int cz, double r, int y0, int y1) {
        // ri bounds the square scanned around the centre; the test below keeps only positions
        // within the circle.
        int ri = (int) Math.ceil(r);
        for (int x = -ri; x <= ri; x++) {
            for (int z = -ri; z <= ri; z++) {
                // For r = 13 the limit is 169.5. Offsets (13,0) and (12,5) reach 169 and are kept,
                // while (9,10) reaches 181 and is dropped.
                if (x * x + z * z <= r * r + 0.5)
                    for (int y = y0; y <= y1; y++)
                        s.add(net.minecraft.core.BlockPos.asLong(cx + x, y, cz + z));
            }
        }
    }

    /** Alle posities die binnen de Mijn leeg horen te zijn. */
    public static java.util.Set<Long> ruimte() {
        // A new set on each call; bouw only uses it for contains lookups and iteration.
        java.util.Set<Long> b = new java.util.HashSet<>();
        // With h = 4 the tube is nine blocks square, spanning x 3686–3694 and z -2440 to -2432.
        int h = 4; // halve breedte hoofdbuis

        // STATION: hal en de doorgang naar de hoofdbuis.
        doos(b, 3682, Z7KerkerPlekken.STOP_Y[0] + 1, -2430, 3698, Z7KerkerPlekken.STOP_Y[0] + 6, -2416);
        // Doorway at z -2431, one block wide, joining the hall (which ends at -2430) to the tube
        // (which starts at -2432).
        doos(b, 3688, Z7KerkerPlekken.STOP_Y[0] + 1, -2431, 3692, Z7KerkerPlekken.STOP_Y[0] + 4, -2431);
        // Hoofdbuis, van de put tot het station.
        doos(b, 3690 - h, Z7KerkerPlekken.STOP_Y[4] + 1, -2436 - h, 3690 + h, Z7KerkerPlekken.STOP_Y[0] + 6, -2436 + h);
        // 1 ERTSEN: doorgang en zaal.
        doos(b, 3690 + h + 1, Z7KerkerPlekken.STOP_Y[1] + 1, -2438, 3690 + h + 1, Z7KerkerPlekken.STOP_Y[1] + 4, -2434);
        // The doorway column at x 3695 sits between the tube's east edge at 3694 and this hall,
        // which starts at 3696.
        doos(b, 3696, Z7KerkerPlekken.STOP_Y[1] + 1, -2443, 3712, Z7KerkerPlekken.STOP_Y[1] + 5, -2429);
        // 2 IJZER: doorgang en zaal.
        doos(b, 3690 - h - 1, Z7KerkerPlekken.STOP_Y[2] + 1, -2438, 3690 - h - 1, Z7KerkerPlekken.STOP_Y[2] + 4, -2434);
        // Mirror of stop 1: the doorway at x 3685 joins the tube's west edge at 3686 to this hall,
        // which ends at 3684.
        doos(b, 3668, Z7KerkerPlekken.STOP_Y[2] + 1, -2445, 3684, Z7KerkerPlekken.STOP_Y[2] + 5, -2427);
        // 3 WASTAFELS: doorgang en zaal.
        doos(b, 3688, Z7KerkerPlekken.STOP_Y[3] + 1, -2436 - h - 1, 3692, Z7KerkerPlekken.STOP_Y[3] + 4, -2436 - h - 1);
        // The doorway at z -2441 joins the tube's south edge at -2440 to this hall, which starts
        // at -2442.
        doos(b, 3682, Z7KerkerPlekken.STOP_Y[3] + 1, -2458, 3698, Z7KerkerPlekken.STOP_Y[3] + 5, -2442);
        // 4 SPIEGELING: ronde hal onderin de put.
        rond(b, 3690, -2436, 13.0, Z7KerkerPlekken.STOP_Y[4] + 1, Z7KerkerPlekken.STOP_Y[4] + 11);
        // De Scheur, de gang erachter, de ladderschacht omlaag en de kamer.
        doos(b, Z7KerkerPlekken.SCHEUR.getX(), Z7KerkerPlekken.SCHEUR.getY(), Z7KerkerPlekken.SCHEUR.getZ(),
                Z7KerkerPlekken.SCHEUR.getX(), Z7KerkerPlekken.SCHEUR.getY() + 1, Z7KerkerPlekken.SCHEUR.getZ());
        // A two-high corridor along the Scheur's z, from x 3661 to 3666.
        doos(b, 3661, Z7KerkerPlekken.SCHEUR.getY(), Z7KerkerPlekken.SCHEUR.getZ(), 3666,
                Z7KerkerPlekken.SCHEUR.getY() + 1, Z7KerkerPlekken.SCHEUR.getZ());
        // One-column shaft at x 3660, from just above the room ceiling (ky + 7) up to the
        // corridor's upper row, so the room and the corridor connect.
        doos(b, 3660, Z7KerkerPlekken.GUHRAD_KAMER.getY() + 8, Z7KerkerPlekken.SCHEUR.getZ(), 3660,
                Z7KerkerPlekken.SCHEUR.getY() + 1, Z7KerkerPlekken.SCHEUR.getZ());
        // Room from ky to ky + 7; the wheel, supports and cobwebs in geheim are placed inside
        // these bounds.
        doos(b, 3648, Z7KerkerPlekken.GUHRAD_KAMER.getY(), -2447, 3662, Z7KerkerPlekken.GUHRAD_KAMER.getY() + 7, -2435);
        return b;
    }

    /**
     * Kept as a field because values() returns a new array on each call. All six directions are
     * used, so ceilings and undersides get a shell too.
     */
    private static final net.minecraft.core.Direction[] RICHTINGEN = net.minecraft.core.Direction.values();

    /**
     * Bouwt de Mijn: schil en vloer rond de ruimte, de ruimte zelf leeg, dan de inrichting,
     * de liftkooi en de merker. Slaat over als hij al gebouwd is, tenzij {@code opnieuw}.
     *
     * @return het aantal geplaatste blokken
     */
    public static int bouw(net.minecraft.server.level.ServerLevel sl, boolean opnieuw) {
        if (!opnieuw && gebouwd(sl)) return 0;
        java.util.Set<Long> binnen = ruimte();
        java.util.Set<Long> vloer = new java.util.HashSet<>();
        java.util.Set<Long> schil = new java.util.HashSet<>();
        for (long pos : binnen) {
            // The block below an interior block that is itself not interior becomes floor. These
            // positions also reach the shell through DOWN.
            long onder = net.minecraft.core.BlockPos.offset(pos, net.minecraft.core.Direction.DOWN);
            if (!binnen.contains(onder)) vloer.add(onder);
            // Only face neighbours, and the next step along the same direction, are added.
            // Diagonal edge positions of a box are therefore not part of the shell.
            for (net.minecraft.core.Direction d : RICHTINGEN) {
                long q = net.minecraft.core.BlockPos.offset(pos, d);
                if (binnen.contains(q)) continue;
                schil.add(q);
                // Schil van twee blokken dik.
                long q2 = net.minecraft.core.BlockPos.offset(q, d);
                // The second layer is skipped when it lands inside another space. For a one-block
                // doorway column, that keeps the shell from filling the room beyond it.
                if (!binnen.contains(q2)) schil.add(q2);
            }
        }
        int n = 0;
        net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (long pos : schil) {
            m.set(pos);
            if (tunnel(m.getX(), m.getY(), m.getZ())) continue; // bewaakte zone
            // Loads the chunk before reading or writing each shell block.
            sl.getChunk(m);
            boolean isVloer = vloer.contains(pos);
            // Vaste wandblokken blijven staan; alleen lucht en vloeistof worden wand.
            if (!isVloer && !sl.getBlockState(m).isAir() && sl.getFluidState(m).isEmpty()) continue;
            // Flag 2 sends the change to clients without neighbour updates; wall and floor choices
            // come from position noise.
            sl.setBlock(m, isVloer ? vloerBlok(m) : wand(m), 2);
            n++;
        }
        // Binnenruimte leegmaken.
        for (long pos : binnen) {
            m.set(pos);
            if (tunnel(m.getX(), m.getY(), m.getZ())) continue;
            // Anything not air, or holding a fluid, is replaced. Existing air, including cave air
            // from an earlier build, is left alone and not counted.
            if (!sl.getBlockState(m).isAir() || !sl.getFluidState(m).isEmpty()) {
                sl.setBlock(m, net.minecraft.world.level.block.Blocks.CAVE_AIR.defaultBlockState(), 2);
                n++;
            }
        }
        // Order matters here: the marker goes in after everything else, so gebouwd stays false
        // until the earlier steps have returned.
        n += inrichting(sl);
        Liftkooi.bouwOp(sl, 0, true);
        sl.setBlock(MARKER, net.minecraft.world.level.block.Blocks.WAXED_CHISELED_COPPER.defaultBlockState(), 2);
        // The count covers shell, clearing and inrichting, but not the lift cage or the marker.
        return n;
    }

    /** Vaste ruis per plek, van 0 tot 999. */
    static int hash(int x, int y, int z) {
        // The int products may overflow; they wrap the same way every time, so each position
        // always gets the same value.
        int h = x * 73856093 ^ y * 19349663 ^ z * 83492791;
        // Folds the high bits down. floorMod keeps the result in 0–999 even when h is negative.
        return Math.floorMod(h ^ (h >>> 13), 1000);
    }

    /** De vloer: per laag een eigen steen, met wat afwisseling. */
    static net.minecraft.world.level.block.state.BlockState vloerBlok(net.minecraft.core.BlockPos p) {
        int h = hash(p.getX(), p.getY(), p.getZ());
        // Station floor: h % 7 == 0 holds for 143 of the 1000 values, so roughly one block in
        // seven is chiseled.
        if (p.getY() == Z7KerkerPlekken.STOP_Y[0])
            return h % 7 == 0 ? net.minecraft.world.level.block.Blocks.CHISELED_TUFF_BRICKS.defaultBlockState()
                              : net.minecraft.world.level.block.Blocks.TUFF_BRICKS.defaultBlockState();
        // Bottom floor of the round hall, centred on the tube axis (3690, -2436).
        if (p.getY() == Z7KerkerPlekken.STOP_Y[4]) {
            // Een ring van koper op straal 9 om het midden.
            double d = Math.hypot(p.getX() - 3690, p.getZ() - -2436);
            // Copper where the distance is within 0.5 of 9. Offset (9,0) gives 9.0 and offset
            // (6,7) gives 9.22, so both are copper; offset (6,6) gives 8.49, so it is not.
            return Math.abs(d - 9.0) < 0.5 ? net.minecraft.world.level.block.Blocks.WAXED_CUT_COPPER.defaultBlockState()
                    : h % 3 == 0 ? net.minecraft.world.level.block.Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState()
                    : net.minecraft.world.level.block.Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        }
        // Every other floor is chosen by depth alone, with 30 as the boundary.
        if (p.getY() < 30)
            return h % 4 == 0 ? net.minecraft.world.level.block.Blocks.COBBLED_DEEPSLATE.defaultBlockState()
                              : net.minecraft.world.level.block.Blocks.POLISHED_TUFF.defaultBlockState();
        // Of the 1000 values, 200 are multiples of 5 and give gravel; 400 even non-multiples of 10
        // give packed mud; the remaining 400 give polished tuff.
        return h % 5 == 0 ? net.minecraft.world.level.block.Blocks.GRAVEL.defaultBlockState()
                         : h % 2 == 0 ? net.minecraft.world.level.block.Blocks.PACKED_MUD.defaultBlockState()
                         : net.minecraft.world.level.block.Blocks.POLISHED_TUFF.defaultBlockState();
    }

    /** De wand: steen naar diepte, met koperaders en wat erts. */
    static net.minecraft.world.level.block.state.BlockState wand(net.minecraft.core.BlockPos p) {
        int h = hash(p.getX(), p.getY(), p.getZ());
        // The wall switches to deepslate-family stone below y 28.
        boolean diep = p.getY() < 28;
        // Koperaders in de westelijke wanden rond hoogte 33.
        boolean venen = p.getX() < 3686 && p.getX() > 3664 && Math.abs(p.getY() - 33) < 6;
        if (venen) {
            // Diagonal bands from 0 to 8; z / 3 truncates toward zero. For (3670, 33, -2430): 3670
            // + 66 − 810 = 2926, and 2926 mod 9 = 1, so this is ore when h % 3 == 0.
            int ader = Math.floorMod(p.getX() + p.getY() * 2 + p.getZ() / 3, 9);
            if (ader == 0) return h % 2 == 0 ? net.minecraft.world.level.block.Blocks.WAXED_OXIDIZED_COPPER.defaultBlockState() : net.minecraft.world.level.block.Blocks.WAXED_WEATHERED_COPPER.defaultBlockState();
            if (ader == 1 && h % 3 == 0) return net.minecraft.world.level.block.Blocks.COPPER_ORE.defaultBlockState();
        }
        // About 6% ore (h < 60), 14% tuff or andesite (60–199), and the rest plain stone or
        // deepslate.
        if (h < 60) return diep ? net.minecraft.world.level.block.Blocks.DEEPSLATE_COPPER_ORE.defaultBlockState() : net.minecraft.world.level.block.Blocks.COPPER_ORE.defaultBlockState();
        if (h < 200) return diep ? net.minecraft.world.level.block.Blocks.TUFF.defaultBlockState() : net.minecraft.world.level.block.Blocks.ANDESITE.defaultBlockState();
        return diep ? net.minecraft.world.level.block.Blocks.DEEPSLATE.defaultBlockState() : net.minecraft.world.level.block.Blocks.STONE.defaultBlockState();
    }

    /**
     * Every fitting in inrichting and geheim goes through here: the chunk is loaded, then the
     * block is set with flag 2.
     */
    private static void zet(net.minecraft.server.level.ServerLevel sl, int x, int y, int z,
                            net.minecraft.world.level.block.state.BlockState s) {
        net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, y, z);
        sl.getChunk(p); // chunk eerst laden
        sl.setBlock(p, s, 2);
    }

    /** Een hangende koperen lantaarn, anders een gewone. */
    private static net.minecraft.world.level.block.state.BlockState lamp() {
        // trySetValue leaves the state unchanged if the block has no HANGING property.
        return blok("minecraft:copper_lantern", net.minecraft.world.level.block.Blocks.LANTERN.defaultBlockState())
                .trySetValue(net.minecraft.world.level.block.LanternBlock.HANGING, true);
    }

    /** De inrichting van station en stops: licht, balken, sporen, karren en toestellen. */
    static int inrichting(net.minecraft.server.level.ServerLevel sl) {
        int n = 0;
        net.minecraft.world.level.block.state.BlockState spoor =
                blok("vw_smalspoor", net.minecraft.world.level.block.Blocks.RAIL.defaultBlockState());
        net.minecraft.world.level.block.state.BlockState kar =
                blok("vw_ertskar", net.minecraft.world.level.block.Blocks.CAULDRON.defaultBlockState());
        net.minecraft.world.level.block.state.BlockState balk =
                net.minecraft.world.level.block.Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState();

        // STATION — lampen onder het dak, een balkenpoort voor de doorgang, toestellen.
        for (int x = 3684; x <= 3696; x += 5)
            for (int z = -2428; z <= -2417; z += 6) {
                // x takes 3684, 3689 and 3694, and z takes -2428 and -2422, giving six lamps on
                // the hall's top interior row.
                zet(sl, x, Z7KerkerPlekken.STOP_Y[0] + 6, z, lamp());
                n++;
            }
        // The posts at x 3687 and 3693 flank the doorway (3688–3692) and replace shell blocks at z
        // -2431.
        for (int y = Z7KerkerPlekken.STOP_Y[0] + 1; y <= Z7KerkerPlekken.STOP_Y[0] + 5; y++) {
            zet(sl, 3687, y, -2431, balk);
            zet(sl, 3693, y, -2431, balk);
            n += 2;
        }
        // The lintel sits one row above the doorway's top. Its two end blocks overwrite the post
        // tops, so those spots are counted twice.
        for (int x = 3687; x <= 3693; x++) {
            zet(sl, x, Z7KerkerPlekken.STOP_Y[0] + 5, -2431, balk);
            n++;
        }
        // Placed on the hall's west edge row, x 3682.
        zet(sl, 3682, Z7KerkerPlekken.STOP_Y[0] + 2, -2423,
                blok("vw_drukmeter", net.minecraft.world.level.block.Blocks.TARGET.defaultBlockState()));
        zet(sl, 3698, Z7KerkerPlekken.STOP_Y[0] + 1, -2421,
                blok("vw_klephuisje", net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState()));
        zet(sl, 3698, Z7KerkerPlekken.STOP_Y[0] + 1, -2425, kar);

        // PUT — brandende koperlampen langs de hoofdbuis, om de zes blokken.
        for (int y = Z7KerkerPlekken.STOP_Y[4] + 12; y <= Z7KerkerPlekken.STOP_Y[0] + 4; y += 6)
            for (int[] c : new int[][]{{-5, -4}, {5, 4}}) {
                zet(sl, 3690 + c[0], y, -2436 + c[1],
                        blok("minecraft:waxed_copper_bulb",
                                net.minecraft.world.level.block.Blocks.GLOWSTONE.defaultBlockState())
                                .trySetValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT, true));
                n++;
            }

        // 1 ERTSEN — twee spoorlijnen oost-west, karren en lampen.
        for (int x = 3697; x <= 3711; x++)
            for (int z : new int[]{-2439, -2433}) {
                // Both lines lie inside the hall (z -2443 to -2429). The shape is set only if the
                // block has RailBlock.SHAPE.
                zet(sl, x, Z7KerkerPlekken.STOP_Y[1] + 1, z, spoor.trySetValue(
                        net.minecraft.world.level.block.RailBlock.SHAPE,
                        net.minecraft.world.level.block.state.properties.RailShape.EAST_WEST));
                n++;
            }
        // The two carts overwrite rail pieces at these exact spots.
        zet(sl, 3711, Z7KerkerPlekken.STOP_Y[1] + 1, -2439, kar);
        zet(sl, 3706, Z7KerkerPlekken.STOP_Y[1] + 1, -2433, kar);
        // x takes 3698, 3705 and 3712, giving three lamps on the hall's top row.
        for (int x = 3698; x <= 3712; x += 7) {
            zet(sl, x, Z7KerkerPlekken.STOP_Y[1] + 5, -2436, lamp());
            n++;
        }

        // 2 IJZER — lampen.
        for (int x = 3670; x <= 3682; x += 6) {
            // x takes 3670, 3676 and 3682.
            zet(sl, x, Z7KerkerPlekken.STOP_Y[2] + 5, -2430, lamp());
            n++;
        }
        // Tonnen voor de Scheur.
        for (int y = Z7KerkerPlekken.STOP_Y[2] + 1; y <= Z7KerkerPlekken.STOP_Y[2] + 3; y++) {
            zet(sl, 3668, y, Z7KerkerPlekken.SCHEUR.getZ() - 1,
                net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState());
            zet(sl, 3668, y, Z7KerkerPlekken.SCHEUR.getZ() + 1,
                net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState());
            n += 2;
        }
        zet(sl, 3668, Z7KerkerPlekken.STOP_Y[2] + 3, Z7KerkerPlekken.SCHEUR.getZ(),
            net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState());
        zet(sl, 3669, Z7KerkerPlekken.STOP_Y[2] + 1, Z7KerkerPlekken.SCHEUR.getZ() + 2,
            net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState());
        zet(sl, 3672, Z7KerkerPlekken.STOP_Y[2] + 1, -2444, kar);

        // 3 WASTAFELS — werkplekken met aambeeld en slijpsteen, een ketel en lampen.
        int[][] wrak = {{3684, -2456}, {3696, -2456}, {3684, -2446}, {3696, -2446}};
        // The four corners of hall 3. Each gets a copper base with an anvil on top and a
        // grindstone one step toward the centre line x 3690.
        for (int[] w : wrak) {
            zet(sl, w[0], Z7KerkerPlekken.STOP_Y[3] + 1, w[1],
                net.minecraft.world.level.block.Blocks.WAXED_EXPOSED_COPPER.defaultBlockState());
            zet(sl, w[0], Z7KerkerPlekken.STOP_Y[3] + 2, w[1],
                net.minecraft.world.level.block.Blocks.CHIPPED_ANVIL.defaultBlockState());
            zet(sl, w[0] + (w[0] < 3690 ? 1 : -1), Z7KerkerPlekken.STOP_Y[3] + 1, w[1],
                net.minecraft.world.level.block.Blocks.GRINDSTONE.defaultBlockState());
            n += 3;
        }
        zet(sl, 3690, Z7KerkerPlekken.STOP_Y[3] + 1, -2457,
            blok("vw_locketel", net.minecraft.world.level.block.Blocks.BLAST_FURNACE.defaultBlockState()));
        for (int x = 3684; x <= 3696; x += 6) {
            zet(sl, x, Z7KerkerPlekken.STOP_Y[3] + 5, -2450, lamp());
            n++;
        }

        // 4 SPIEGELING — acht lampen in een kring.
        for (int k = 0; k < 8; k++) {
            // Steps of 45°.
            double a = k * Math.PI / 4;
            // Radius 12, rounded. For k = 1, 12·cos 45° = 8.49 rounds to 8, giving (3698, -2428),
            // inside the hall's radius 13.
            int x = (int) Math.round(3690.0 + Math.cos(a) * 12), z = (int) Math.round(-2436.0 + Math.sin(a) * 12);
            // STOP_Y[4] + 11 is the round hall's top interior row.
            zet(sl, x, Z7KerkerPlekken.STOP_Y[4] + 11, z, lamp());
            n++;
        }
        n += geheim(sl);
        return n;
    }

    /** De verborgen kamer achter de Scheur: ladder omlaag, houten wiel en inrichting. */
    static int geheim(net.minecraft.server.level.ServerLevel sl) {
        int n = 0;
        int x = 3660, z = Z7KerkerPlekken.SCHEUR.getZ(), ky = Z7KerkerPlekken.GUHRAD_KAMER.getY();
        // Ladder van de kamer tot de gang, met balken ernaast.
        for (int y = ky; y <= Z7KerkerPlekken.SCHEUR.getY() + 1; y++) {
            // The ladder faces east, so it rests on the log at x − 1, which runs the full length
            // of the shaft.
            zet(sl, x - 1, y, z, net.minecraft.world.level.block.Blocks.STRIPPED_DARK_OAK_LOG.defaultBlockState());
            zet(sl, x, y, z, net.minecraft.world.level.block.Blocks.LADDER.defaultBlockState().setValue(
                    net.minecraft.world.level.block.LadderBlock.FACING, net.minecraft.core.Direction.EAST));
            n += 2;
        }
        // Plank onder de gang.
        zet(sl, 3661, Z7KerkerPlekken.SCHEUR.getY() - 1, z, net.minecraft.world.level.block.Blocks.OAK_PLANKS.defaultBlockState());
        // Houten wiel: een ring met spaken.
        int cx = Z7KerkerPlekken.GUHRAD_KAMER.getX(), cy = ky + 4;
        // The wheel stands upright in the z–y plane at the room's x, centred four blocks above the
        // room floor.
        for (int dz = -4; dz <= 4; dz++)
            for (int dy = -4; dy <= 4; dy++) {
                double d = Math.hypot(dz, dy);
                net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(cx, cy + dy, z + dz);
                // Ring where d falls between 3.05 and 4.15, e.g. (0,4) at 4.0 and (3,2) at 3.61.
                // Java's % gives ±1 for odd negative sums, so the two woods alternate on both
                // sides.
                if (Math.abs(d - 3.6) < 0.55) {
                    zet(sl, p.getX(), p.getY(), p.getZ(), ((dz + dy) % 2 == 0
                            ? net.minecraft.world.level.block.Blocks.STRIPPED_OAK_LOG.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.DARK_OAK_PLANKS.defaultBlockState()));
                    n++;
                } else if (d < 3.0 && (dz == 0 || dy == 0)) {
                    // Spokes at distances 1 and 2 along each axis, plus the centre, where d = 0.
                    zet(sl, p.getX(), p.getY(), p.getZ(), net.minecraft.world.level.block.Blocks.DARK_OAK_FENCE.defaultBlockState());
                    n++;
                }
            }
        // Naaf, met koper aan weerszijden.
        zet(sl, cx, cy, z, net.minecraft.world.level.block.Blocks.PEARLESCENT_FROGLIGHT.defaultBlockState());
        // The froglight hub placed just before this overwrites the fence the spoke loop left at
        // the centre.
        zet(sl, cx - 1, cy, z, net.minecraft.world.level.block.Blocks.WAXED_COPPER_BLOCK.defaultBlockState());
        zet(sl, cx + 1, cy, z, net.minecraft.world.level.block.Blocks.WAXED_COPPER_BLOCK.defaultBlockState());
        // Steunen van koper, afgedekt met een plaat.
        for (int dx : new int[]{-2, 2}) {
            // Supports at two blocks either side of the wheel plane, each two blocks high, with a
            // bottom slab on top.
            zet(sl, cx + dx, ky, z, net.minecraft.world.level.block.Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState());
            zet(sl, cx + dx, ky + 1, z, net.minecraft.world.level.block.Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState());
            zet(sl, cx + dx, ky + 2, z, net.minecraft.world.level.block.Blocks.WAXED_OXIDIZED_CUT_COPPER_SLAB
                    .defaultBlockState().setValue(net.minecraft.world.level.block.SlabBlock.TYPE,
                    net.minecraft.world.level.block.state.properties.SlabType.BOTTOM));
            n += 3;
        }
        // Spinnenwebben in de hoeken en lampen onder het plafond.
        for (int[] c : new int[][]{{3648, -2447}, {3662, -2447}, {3648, -2435}}) { zet(sl, c[0], ky + 7, c[1], net.minecraft.world.level.block.Blocks.COBWEB.defaultBlockState()); n++; }
        zet(sl, 3651, ky + 7, -2438, lamp()); zet(sl, 3651, ky + 7, -2444, lamp());
        zet(sl, 3661, ky, -2446, net.minecraft.world.level.block.Blocks.CRAFTING_TABLE.defaultBlockState());
        zet(sl, 3661, ky, -2445, net.minecraft.world.level.block.Blocks.BARREL.defaultBlockState());
        return n + 3;
    }

    /**
     * Vrije plekken in een stop, om de twee blokken: twee blokken lucht boven een vaste vloer.
     * Buiten stops 1 tot 3 alleen de galerijplek, of niets.
     */
    public static List<BlockPos> plekken(net.minecraft.server.level.ServerLevel sl, int stop) {
        // stop must be a valid index of STOP_Y, because it is read before the switch.
        List<BlockPos> l = new ArrayList<>();
        // galerij may return null; for stops other than 1–3 that yields an empty list.
        BlockPos g = Z7KerkerPlekken.galerij(stop);
        int y = Z7KerkerPlekken.STOP_Y[stop] + 1, x0, x1, z0, z1;
        switch (stop) {
            // Each range is the hall shrunk by one block on every side. With step 2, stop 1 checks
            // 8 × 7 = 56 spots.
            case 1 -> { x0 = 3697; x1 = 3711; z0 = -2442; z1 = -2430; }
            case 2 -> { x0 = 3669; x1 = 3683; z0 = -2444; z1 = -2428; }
            case 3 -> { x0 = 3683; x1 = 3697; z0 = -2457; z1 = -2443; }
            default -> { if (g == null) return l; x0 = x1 = g.getX(); z0 = z1 = g.getZ(); }
        }
        for (int x = x0; x <= x1; x += 2)
            for (int z = z0; z <= z1; z += 2) {
                BlockPos p = new BlockPos(x, y, z);
                // Keeps spots with two free blocks above a solid floor.
                if (sl.getBlockState(p).isAir() && sl.getBlockState(p.above()).isAir()
                        && !sl.getBlockState(p.below()).isAir()) l.add(p);
            }
        return l;
    }
}
