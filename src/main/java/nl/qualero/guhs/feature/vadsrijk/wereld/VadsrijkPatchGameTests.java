/*
 * Game tests that drive WereldPatch (box patches) and WereldStempel (per-cell stamps) through
 * loading, a dry run, real placement, backup and herstel, and that check the shipped patch and
 * stamp files. The round-trip tests clear a distant spot with setBlock and build a patch or stamp
 * there, either from JSON, by shifting a loaded one, or from parallel lists through the stempel
 * helper. They apply it once with false and once with true, then compare the returned counts with
 * a hand-traced expectation. A real apply writes a backup file under WereldPatch.map, which
 * herstel reads back by name, and each of these tests deletes that file in a finally block. The
 * load-only tests assert the sizes, dimensions, policies and geometric bounds of the registered
 * patches, stamps, portals and areas.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Tests voor {@link WereldPatch} en {@link WereldStempel}: losse patches en
 * stempels op lege plekken, en de echte patch- en stempelbestanden.
 */
public class VadsrijkPatchGameTests {
    /**
     * Passed as the batch of every test below, so they all run in the same gametest batch.
     */
    private static final String BATCH_NAME = "vadsrijk_patch";

    /** Een losse patch: een kalkstenen muur en een voet van tufsteen. */
    private static WereldPatch.Patch testPatch(ServerLevel l, BlockPos m) {
        // The test level's own dimension id goes into the JSON, so the parsed patch targets the
        // level the test runs in.
        String dim = l.dimension().identifier().toString();
        // The muur box spans x..x+2 and y..y+2 at a single z, giving 3×3×1 = 9 cells. The voet box
        // spans x..x+2 at y-1 and z+2, giving 3 cells. That makes the 12 cells the test asserts.
        String json = "{\"dimensie\":\"" + dim + "\",\"beschrijving\":\"test\",\"dozen\":["
                + "{\"naam\":\"muur\",\"min\":[" + m.getX() + "," + m.getY() + "," + m.getZ()
                + "],\"max\":[" + (m.getX() + 2) + "," + (m.getY() + 2) + "," + m.getZ()
                + "],\"blok\":\"minecraft:calcite\"},"
                + "{\"naam\":\"voet\",\"min\":[" + m.getX() + "," + (m.getY() - 1) + "," + (m.getZ() + 2)
                + "],\"max\":[" + (m.getX() + 2) + "," + (m.getY() - 1) + "," + (m.getZ() + 2)
                + "],\"blok\":\"minecraft:tuff_bricks\"}]}";
        return WereldPatch.lees("test", JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * De hele tocht: droogloop raakt niets, echt plaatst en legt een back-up,
     * herhalen telt niets nieuws, en het herstel zet precies het geraakte terug
     * zonder een latere wijziging te raken.
     */
    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 200)
    public static void proefEchtHerstel(GameTestHelper helper) throws Exception {
        ServerLevel l = helper.getLevel();
        // Each test works at its own far coordinate (56016, 57016, 58016, 60016) to keep their
        // cleared areas apart. getChunk loads the chunk before any setBlock touches it.
        BlockPos m = new BlockPos(56016, 120, 56016);
        l.getChunk(m);
        for (BlockPos b : BlockPos.betweenClosed(m.offset(-1, -2, -1), m.offset(3, 3, 3))) {
            // Flag 18 is the vanilla client-update bit (2) plus the known-shape bit (16), so
            // neighbours are not reshaped while the scene is built. The cleared area is one block
            // wider than the two boxes on every side.
            l.setBlock(b, Blocks.AIR.defaultBlockState(), 18);
        }
        // Grasblok onder de muur; in de dozen staan een plank, gras, kalksteen en steen.
        BlockPos plank = m.offset(1, 1, 0); // in de muur, blijft staan
        BlockPos gras = m.offset(0, 0, 0); // in de muur, wordt vervangen
        BlockPos alGoed = m.offset(2, 2, 0); // al kalksteen
        BlockPos steen = m.offset(1, -1, 2); // in de voet, blijft staan
        // The grass block sits under gras, outside both boxes, so the short grass has ground to
        // stand on. It is never part of any count.
        l.setBlock(m.offset(0, -1, 0), Blocks.GRASS_BLOCK.defaultBlockState(), 18);
        l.setBlock(plank, Blocks.OAK_PLANKS.defaultBlockState(), 18);
        l.setBlock(gras, Blocks.SHORT_GRASS.defaultBlockState(), 18);
        l.setBlock(alGoed, Blocks.CALCITE.defaultBlockState(), 18);
        l.setBlock(steen, Blocks.STONE.defaultBlockState(), 18);

        WereldPatch.Patch p = testPatch(l, m);
        // p.cellen() counts cells over all boxes: 9 + 3 = 12.
        helper.assertTrue(p.dozen().size() == 2 && p.cellen() == 12, "12 cells in 2 boxes: " + p.cellen());

        // 1. Droogloop: meldt wat er zou gebeuren, raakt niets.
        WereldPatch.Uitslag proef = WereldPatch.toepassen(l, p, false);
        helper.assertTrue(proef.fout() == null && proef.backup() == null,
                "dry run without backup: " + proef.fout());
        // Traced per box: the muur's 9 cells hold 6 air, the short grass, the plank and the
        // calcite, so 7 are placeable, 1 is already calcite and 1 is occupied. The voet's 3 cells
        // hold 2 air and the stone. Together that is 9 placeable, 1 already good and 2 occupied,
        // which shows short grass counts as replaceable while planks and stone do not.
        helper.assertTrue(proef.plaatsen() == 9 && proef.alGoed() == 1 && proef.bezet() == 2,
                "dry run counts place/already/occupied = " + proef.plaatsen() + "/" + proef.alGoed()
                        + "/" + proef.bezet() + " (want 9/1/2)");
        // tellingen() holds one count per box in dozen() order: index 0 is muur and index 1 is
        // voet.
        helper.assertTrue(proef.tellingen().get(0).plaatsen() == 7
                        && proef.tellingen().get(1).plaatsen() == 2,
                "per box 7 + 2");
        // m.offset(1,0,0) is an air cell the patch would fill. Air there plus the untouched short
        // grass show that the false run wrote nothing.
        helper.assertTrue(l.getBlockState(m.offset(1, 0, 0)).isAir()
                        && l.getBlockState(gras).is(Blocks.SHORT_GRASS),
                "the dry run changed nothing");

        // 2. Echt toepassen: legt een back-up.
        WereldPatch.Uitslag echt = WereldPatch.toepassen(l, p, true);
        try {
            helper.assertTrue(echt.fout() == null && echt.backup() != null
                            && echt.plaatsen() == 9,
                    "echt: " + echt.fout() + " " + echt.plaatsen());
            // The backup name resolves inside WereldPatch.map. backups() must list the same name,
            // because herstel looks backups up by that name.
            helper.assertTrue(Files.isRegularFile(WereldPatch.map(l.getServer()).resolve(echt.backup())),
                    "backup file " + echt.backup());
            helper.assertTrue(WereldPatch.backups(l.getServer()).contains(echt.backup()),
                    "listed for herstel");
            helper.assertTrue(l.getBlockState(m.offset(1, 0, 0)).is(Blocks.CALCITE)
                            && l.getBlockState(gras).is(Blocks.CALCITE)
                            && l.getBlockState(m.offset(0, -1, 2)).is(Blocks.TUFF_BRICKS),
                    "placed into air and over the grass");
            // Occupied cells are left exactly as they were.
            helper.assertTrue(l.getBlockState(plank).is(Blocks.OAK_PLANKS)
                            && l.getBlockState(steen).is(Blocks.STONE),
                    "the plank and the stone stay");

            // 3. Herhalen telt niets nieuws.
            WereldPatch.Uitslag nog = WereldPatch.toepassen(l, p, false);
            // A second dry run sees the 9 placed cells plus the old calcite as already good (10)
            // and still the same 2 occupied cells. Applying twice therefore adds nothing.
            helper.assertTrue(nog.plaatsen() == 0 && nog.alGoed() == 10 && nog.bezet() == 2,
                    "after: " + nog.plaatsen() + "/" + nog.alGoed() + "/" + nog.bezet());

            // 4. Iets erna veranderen; het herstel mag dat niet aanraken.
            BlockPos later = m.offset(2, 0, 0);
            // later is one of the 9 cells the real run placed. Turning it to glass makes the world
            // differ from what the patch wrote there.
            l.setBlock(later, Blocks.GLASS.defaultBlockState(), 18);
            WereldPatch.Herstel h = WereldPatch.herstel(l.getServer(), echt.backup());
            // Of the 9 placed cells, herstel restores 8 and skips the glass one, because it leaves
            // a cell alone once it no longer holds the placed block. The calcite that was already
            // there was never placed, so herstel does not touch it.
            helper.assertTrue(h.fout() == null && h.teruggezet() == 8 && h.overgeslagen() == 1,
                    "herstel " + h.fout() + " " + h.teruggezet() + "/" + h.overgeslagen());
            helper.assertTrue(l.getBlockState(m.offset(1, 0, 0)).isAir()
                            && l.getBlockState(gras).is(Blocks.SHORT_GRASS)
                            && l.getBlockState(m.offset(0, -1, 2)).isAir(),
                    "the old blocks are back");
            helper.assertTrue(l.getBlockState(later).is(Blocks.GLASS),
                    "the later change stays");
            helper.assertTrue(l.getBlockState(plank).is(Blocks.OAK_PLANKS)
                            && l.getBlockState(steen).is(Blocks.STONE)
                            && l.getBlockState(alGoed).is(Blocks.CALCITE),
                    "untouched cells stay");
            // En een pad uit de map wordt geweigerd.
            helper.assertTrue(WereldPatch.herstel(l.getServer(), "../level.dat").fout() != null,
                    "path refused");
        } finally {
            // Deleting in finally removes the backup even when an assertion throws. The null check
            // covers an apply that produced no backup.
            if (echt.backup() != null) Files.deleteIfExists(WereldPatch.map(l.getServer()).resolve(echt.backup()));
        }
        helper.succeed();
    }

    /**
     * De spiegelzaal-patch zet 22 dozen (98 cellen) in de wandring van de zaal,
     * met tufsteen onderin en kalksteen erboven.
     */
    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 100)
    public static void spiegelzaalPatchInDeMuur(GameTestHelper helper) {
        // orElse(null) lets the next assertion report a missing file, rather than the Optional
        // throwing.
        WereldPatch.Patch p = WereldPatch.laad("spiegelzaal").orElse(null);
        helper.assertTrue(p != null, "the spiegelzaal patch loads");
        helper.assertTrue(p.dim().equals(Vadsrijk.DIM), "in the Vadsrijk: " + p.dim());
        helper.assertTrue(p.dozen().size() == 22 && p.cellen() == 98,
                "22 boxes / 98 cells: " + p.dozen().size() + " / " + p.cellen());
        BlockPos hal = Z2WereldPlekken.plek("arena_spiegelzucht");
        // With radius 22, each cell must lie more than 23.5 and at most 25 blocks from the hall
        // point, measured only in X and Z.
        int hr = 22; // straal van de zaal
        for (WereldPatch.Doos d : p.dozen()) {
            helper.assertTrue(d.blok().is(Blocks.CALCITE) || d.blok().is(Blocks.TUFF_BRICKS),
                    "the hall's own wall blocks: " + d.naam());
            // betweenClosed includes both corners, so every cell of every box is checked, not just
            // the box bounds.
            for (BlockPos b : BlockPos.betweenClosed(d.min(), d.max())) {
                double r = Math.hypot(b.getX() - hal.getX(), b.getZ() - hal.getZ());
                helper.assertTrue(r > hr + 1.5 && r <= hr + 3,
                        d.naam() + " " + b.toShortString() + " is not in the wall ring (r " + r + ")");
                // Heights run from hal.y to hal.y+6. The three lowest layers (hal.y to hal.y+2)
                // must be tuff bricks and the rest calcite, so a single-block box has to stay on
                // one side of that split.
                helper.assertTrue(b.getY() >= hal.getY() && b.getY() <= hal.getY() + 6,
                        "niche height: " + b.toShortString());
                // onderin tufsteen, daarboven kalksteen
                helper.assertTrue(b.getY() <= hal.getY() + 2 ? d.blok().is(Blocks.TUFF_BRICKS)
                                : d.blok().is(Blocks.CALCITE),
                        "wall course at " + b.toShortString());
            }
        }
        helper.succeed();
    }

    /**
     * Elke veilige zone heeft een terugportaal: per portaal in
     * terugportalen.txt is er één patch, de POI ligt in het gebied, en de patch
     * bouwt 36 wakkere portaalblokken.
     */
    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 100)
    public static void elkeVeiligeZoneHeeftEenPortaal(GameTestHelper helper) {
        // De terugportaal-plekken: terugportalen.txt plus de terugportaal_-plekken
        // uit WereldPlekken.
        java.util.List<BlockPos> portalen = new java.util.ArrayList<>(TerugportaalPlekken.ALLE.values());
        // Portal positions come from two sources: all values of TerugportaalPlekken.ALLE, and each
        // WereldPlekken entry whose id starts with terugportaal_.
        WereldPlekken.ALLE.forEach((id, pos) -> { if (id.startsWith("terugportaal_")) portalen.add(pos); });
        // The number of portals listed in TerugportaalPlekken.PORTALEN must equal the number of
        // portal patches in WereldPatch.PORTALEN.
        helper.assertTrue(TerugportaalPlekken.PORTALEN.size() == WereldPatch.PORTALEN.size(),
                "one patch per portal in terugportalen.txt: " + TerugportaalPlekken.PORTALEN.size()
                        + " / " + WereldPatch.PORTALEN.size());
        // Elke stad die niet binnen een andere ligt, behalve de Bondenvallei en
        // het Ambachtseiland, heeft een portaal.
        java.util.List<Gebieden.Gebied> steden = Gebieden.alle().stream()
                .filter(Gebieden.Gebied::stad).toList();
        // At least ten stad areas must be registered, so an empty registry cannot pass the loop
        // below without checking anything.
        helper.assertTrue(steden.size() >= 10, "the safe areas are registered: " + steden.size());
        java.util.List<String> zonder = new java.util.ArrayList<>();
        for (Gebieden.Gebied g : steden) {
            if (g.id().equals("bondenvallei") || g.id().equals("ambachtseiland")) continue;
            // An area is skipped when some other stad area's X/Z rectangle contains its own, with
            // inclusive bounds.
            boolean deel = steden.stream().anyMatch(o -> o != g
                    && o.minX() <= g.minX() && o.maxX() >= g.maxX()
                    && o.minZ() <= g.minZ() && o.maxZ() >= g.maxZ());
            if (deel) continue; // ligt binnen een andere stad
            // A portal counts for an area when its X and Z lie inside the area's bounds; Y is
            // ignored. Areas without a portal are collected so the failure message names all of
            // them at once.
            boolean heeft = portalen.stream().anyMatch(p -> p.getX() >= g.minX() && p.getX() <= g.maxX()
                    && p.getZ() >= g.minZ() && p.getZ() <= g.maxZ());
            if (!heeft) zonder.add(g.id());
        }
        helper.assertTrue(zonder.isEmpty(), "safe areas without a return portal: " + zonder);
        // Elke patch: de POI is die uit terugportalen.txt, ligt in het gebied,
        // en de patch bouwt 36 wakkere portaalblokken.
        for (String naam : WereldPatch.PORTALEN) {
            WereldPatch.Patch p = WereldPatch.laad(naam).orElse(null);
            helper.assertTrue(p != null && p.poi() != null && p.gebied() != null,
                    naam + " loads with a POI and an area");
            // The patch's POI must be exactly the position listed under its poiId.
            helper.assertTrue(p.poi().equals(TerugportaalPlekken.plek(p.poiId())),
                    naam + ": POI " + p.poiId() + " matches terugportalen.txt");
            Gebieden.Gebied g = Gebieden.van(p.gebied());
            helper.assertTrue(g != null && p.poi().getX() >= g.minX() && p.poi().getX() <= g.maxX()
                            && p.poi().getZ() >= g.minZ() && p.poi().getZ() <= g.maxZ(),
                    naam + ": POI " + p.poi().toShortString() + " inside " + p.gebied());
            // Sums the cell counts of the boxes whose block is a PortaalBlok with WAKKER set. For
            // example, one 6 by 6 box gives 36, and so do two boxes of 18.
            int poort = p.dozen().stream().filter(d -> d.blok().getBlock() instanceof PortaalBlok
                    && d.blok().getValue(PortaalBlok.WAKKER)).mapToInt(WereldPatch.Doos::cellen).sum();
            helper.assertTrue(poort == 36, naam + ": 36 awake portal blocks, not " + poort);
        }
        helper.succeed();
    }

    /**
     * De echte portaal-patch bouwt een werkend terugportaal: 36 wakkere
     * portaalblokken op één as in een gesloten poortsteen-omlijsting. De patch
     * wordt naar een lege plek verschoven, toegepast, gecontroleerd en
     * teruggedraaid.
     */
    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 200)
    public static void portaalPatchBouwtEenWerkendPortaal(GameTestHelper helper) throws Exception {
        ServerLevel l = helper.getLevel();
        // orElseThrow fails the test at once if portaal_kandijkom does not load.
        WereldPatch.Patch echtP = WereldPatch.laad("portaal_kandijkom").orElseThrow();
        // Verschuif de patch zodat de laagste hoek op doel komt.
        BlockPos lo = echtP.dozen().stream().map(WereldPatch.Doos::min).reduce(BlockPos::min).orElseThrow();
        BlockPos doel = new BlockPos(60016, 120, 60016);
        BlockPos d = doel.subtract(lo);
        java.util.List<WereldPatch.Doos> dozen = new java.util.ArrayList<>();
        for (WereldPatch.Doos x : echtP.dozen()) {
            dozen.add(new WereldPatch.Doos(x.naam(), x.min().offset(d), x.max().offset(d), x.blok(), x.vervang()));
        }
        // The shifted copy targets the test level's dimension and passes null for the last three
        // components, since only the boxes are needed for placing.
        WereldPatch.Patch p = new WereldPatch.Patch("test_portaal", l.dimension(), "test",
                java.util.List.copyOf(dozen), null, null, null);
        // hi is the component-wise maximum of the shifted box maxima. Only the chunks at doel and
        // hi are loaded explicitly.
        BlockPos hi = dozen.stream().map(WereldPatch.Doos::max).reduce(BlockPos::max).orElseThrow();
        l.getChunk(doel);
        l.getChunk(hi);
        // Een vloer op doel-hoogte, lucht erboven en eromheen.
        BlockState vloer = WereldPatch.staat("guhs:parelmoer_tegels");
        // The cleared region reaches two blocks past the patch in X and Z and one block above it.
        // The layer at doel's height is paved with guhs:parelmoer_tegels and everything else
        // becomes air. Because lo has the lowest Y of any box, some patch cells start out as these
        // tiles, so bezet() == 0 with plaatsen() == cellen() requires the patch to replace them.
        for (BlockPos b : BlockPos.betweenClosed(doel.offset(-2, 0, -2), new BlockPos(hi.getX() + 2, hi.getY() + 1, hi.getZ() + 2))) {
            l.setBlock(b, b.getY() == doel.getY() ? vloer : Blocks.AIR.defaultBlockState(), 18);
        }

        // Echt toepassen.
        WereldPatch.Uitslag u = WereldPatch.toepassen(l, p, true);
        helper.assertTrue(u.fout() == null && u.bezet() == 0 && u.plaatsen() == p.cellen(),
                "every cell placed: " + u.fout() + " " + u.plaatsen() + "/" + p.cellen());
        // The checks run five ticks after the apply, once the world has ticked with the new blocks
        // in place. The inner finally removes the backup whether or not an assertion throws.
        helper.runAfterDelay(5, () -> {
            try {
                // De portaalcellen uit de portaal-dozen.
                java.util.List<BlockPos> poort = new java.util.ArrayList<>();
                for (WereldPatch.Doos x : dozen) {
                    if (x.blok().getBlock() instanceof PortaalBlok) {
                        // immutable() is needed because betweenClosed reuses one mutable position
                        // while iterating.
                        BlockPos.betweenClosed(x.min(), x.max()).forEach(b -> poort.add(b.immutable()));
                    }
                }
                helper.assertTrue(poort.size() == 36, "36 portal cells");
                // De poort staat op één as, volledig omlijst en wakker.
                Direction.Axis as = l.getBlockState(poort.get(0)).getValue(PortaalBlok.AXIS);
                for (BlockPos b : poort) {
                    BlockState s = l.getBlockState(b);
                    helper.assertTrue(s.getBlock() instanceof PortaalBlok && s.getValue(PortaalBlok.WAKKER)
                            && s.getValue(PortaalBlok.AXIS) == as, "awake portal at " + b.toShortString() + ": " + s);
                    // Gesloten omlijsting: buren boven, onder en langs de as zijn
                    // portaal of poortsteen.
                    for (Direction r : Direction.values()) {
                        // Only the neighbours above, below and along the portal's own axis are
                        // checked, so each portal cell must be bounded in its plane by portal or
                        // POORTSTEEN. The two faces across the axis stay open.
                        if (r.getAxis() == Direction.Axis.Y || r.getAxis() == as) {
                            BlockState n = l.getBlockState(b.relative(r));
                            helper.assertTrue(n.getBlock() instanceof PortaalBlok
                                            || n.is(WereldRegistry.POORTSTEEN.get()),
                                    "closed frame next to " + b.toShortString() + " (" + r + "): " + n);
                        }
                    }
                }

                // Herstel: draait de patch terug.
                WereldPatch.Herstel h = WereldPatch.herstel(l.getServer(), u.backup());
                // Nothing changed after the apply, so herstel restores every cell and skips none.
                helper.assertTrue(h.fout() == null && h.teruggezet() == p.cellen() && h.overgeslagen() == 0,
                        "herstel " + h.fout() + " " + h.teruggezet() + "/" + h.overgeslagen());
                helper.assertTrue(poort.stream().allMatch(b -> l.getBlockState(b).isAir()),
                        "the portal is gone");
                // After herstel the tile at doel is back, showing that the floor was restored
                // along with the portal.
                helper.assertTrue(l.getBlockState(doel).is(vloer.getBlock()),
                        "the plaza floor is back");
                helper.succeed();
            } finally {
                // Errors during deletion are swallowed so they cannot hide the outcome of the
                // checks.
                try { Files.deleteIfExists(WereldPatch.map(l.getServer()).resolve(u.backup())); } catch (Exception ignored) { }
            }
        });
    }

    // ----- stempels -----

    private static WereldStempel.Stempel stempel(ServerLevel l, List<BlockPos> plekken,
            List<BlockState> oud, List<BlockState> nieuw, Map<Long, CompoundTag> nbt,
            WereldStempel.Beleid b) {
        // Builds a stamp from parallel lists. palet gets each distinct state once, in first-seen
        // order, and o and n hold each cell's palette index for its old and new state. In the
        // stamp test the palette becomes air, stone, water, calcite, cherry sign, so o is
        // 0,2,0,0,0,0,0 and n is 1,3,1,4,1,1,1.
        List<BlockState> palet = new ArrayList<>();
        // Three ints per cell: cell i's x sits at 3i, y at 3i+1 and z at 3i+2.
        int[] pos = new int[plekken.size() * 3];
        int[] o = new int[plekken.size()];
        int[] n = new int[plekken.size()];
        for (int i = 0; i < plekken.size(); i++) {
            pos[3 * i] = plekken.get(i).getX();
            pos[3 * i + 1] = plekken.get(i).getY();
            pos[3 * i + 2] = plekken.get(i).getZ();
            if (!palet.contains(oud.get(i))) palet.add(oud.get(i));
            if (!palet.contains(nieuw.get(i))) palet.add(nieuw.get(i));
            o[i] = palet.indexOf(oud.get(i));
            n[i] = palet.indexOf(nieuw.get(i));
        }
        // The nbt map is keyed by BlockPos.asLong of a cell position, which is how the sign tag is
        // passed in by the caller. The fifth argument is null.
        return new WereldStempel.Stempel("test", l.dimension(), "test", b, null,
                List.copyOf(palet), pos, o, n, nbt);
    }

    /**
     * De stempel-tocht: droogloop raakt niets, echt plaatst in stappen (over
     * lucht en water), legt een back-up, zet de bordtekst, genereert geen
     * chunk, en het herstel zet precies het geraakte terug zonder de kist of
     * de planken te raken.
     */
    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 200)
    public static void stempelProefEchtHerstel(GameTestHelper helper) throws Exception {
        ServerLevel l = helper.getLevel();
        // Een lege ruimte hoog en ver weg.
        BlockPos m = new BlockPos(57016, 120, 57016);
        l.getChunk(m);
        // Clears from m-(1,1,1) to m+(7,2,1), which covers the six cells on the row. The far cell
        // is not touched.
        for (BlockPos b : BlockPos.betweenClosed(m.offset(-1, -1, -1), m.offset(7, 2, 1))) {
            l.setBlock(b, Blocks.AIR.defaultBlockState(), 18);
        }

        // De bord-NBT komt uit de echte kamp_pad-stempel.
        WereldStempel.Stempel echtPad = WereldStempel.laad("kamp_pad").orElseThrow();
        // The first tag in kamp_pad's nbt map becomes the sign contents, so this test needs that
        // stamp to carry at least one tag.
        CompoundTag bordNbt = echtPad.nbt().values().iterator().next();

        BlockState bord = Blocks.CHERRY_SIGN.defaultBlockState();
        BlockState lucht = Blocks.AIR.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState steen = Blocks.STONE.defaultBlockState();
        // Zes cellen op een rij en één in een niet-gegenereerde chunk.
        BlockPos a = m; // steen over lucht
        BlockPos w = m.offset(1, 0, 0); // kalksteen over water
        BlockPos speler = m.offset(2, 0, 0); // plank blijft
        BlockPos sign = m.offset(3, 0, 0); // bord + bordtekst in de lucht
        BlockPos kist = m.offset(4, 0, 0); // kist blijft
        BlockPos goed = m.offset(5, 0, 0); // al goed
        // ver lies in a chunk that is not loaded. 9000016 >> 4 gives chunk 562501 on both axes.
        BlockPos ver = new BlockPos(9000016, 120, 9000016); // niet-gegenereerde chunk

        l.setBlock(w, water, 18);
        l.setBlock(speler, Blocks.OAK_PLANKS.defaultBlockState(), 18);
        l.setBlock(kist, Blocks.CHEST.defaultBlockState(), 18);
        l.setBlock(goed, steen, 18);

        // Every cell expects air except w, which expects water. Traced against the world: a, w and
        // sign are placeable, speler and kist are occupied (planks and a chest where air was
        // expected), goed is already stone, and ver is not generated. That gives 3/1/2/1.
        WereldStempel.Stempel s = stempel(l,
                List.of(a, w, speler, sign, kist, goed, ver),
                List.of(lucht, water, lucht, lucht, lucht, lucht, lucht),
                List.of(steen, Blocks.CALCITE.defaultBlockState(), steen, bord, steen, steen, steen),
                Map.of(sign.asLong(), bordNbt), WereldStempel.Beleid.ZEE);
        // Shifting right by 4 turns block coordinates into chunk coordinates (16 blocks per
        // chunk). The same check after the real run shows that counting a not-generated cell does
        // not load or generate its chunk.
        helper.assertTrue(!l.hasChunk(ver.getX() >> 4, ver.getZ() >> 4),
                "the far chunk is not loaded");

        // 1. Droogloop: raakt niets.
        WereldStempel.Uitslag proef = WereldStempel.toepassen(l, s, false);
        helper.assertTrue(proef.fout() == null && proef.backup() == null, "dry run: " + proef.fout());
        // nietGegenereerd counts cells and chunksNietGegenereerd counts chunks; the one far cell
        // gives one of each.
        helper.assertTrue(proef.plaatsen() == 3 && proef.alGoed() == 1 && proef.bezet() == 2
                        && proef.nietGegenereerd() == 1 && proef.chunksNietGegenereerd() == 1,
                "dry run place/ok/occupied/not generated = " + proef.plaatsen() + "/" + proef.alGoed()
                        + "/" + proef.bezet() + "/" + proef.nietGegenereerd()
                        + " (want 3/1/2/1)");
        helper.assertTrue(l.getBlockState(a).isAir() && l.getBlockState(w).is(Blocks.WATER),
                "the dry run changed nothing");

        // 2. Echt plaatsen in stappen.
        WereldStempel.Klus k = new WereldStempel.Klus(l, s, true, null, 2);
        int stappen = 0;
        while (!k.stap()) stappen++;
        // uitslag() is read only after stap() has returned true.
        WereldStempel.Uitslag echt = k.uitslag();
        try {
            helper.assertTrue(stappen >= 2, "it ran in steps: " + stappen);
            helper.assertTrue(echt.fout() == null && echt.backup() != null && echt.plaatsen() == 3,
                    "echt: " + echt.fout() + " " + echt.plaatsen());
            helper.assertTrue(Files.isRegularFile(WereldPatch.map(l.getServer()).resolve(echt.backup())),
                    "backup file " + echt.backup());
            helper.assertTrue(l.getBlockState(a).is(Blocks.STONE)
                            && l.getBlockState(w).is(Blocks.CALCITE)
                            && l.getBlockState(sign).is(Blocks.CHERRY_SIGN),
                    "placed over air, water and air");
            helper.assertTrue(l.getBlockState(speler).is(Blocks.OAK_PLANKS),
                    "the player planks stay");
            helper.assertTrue(l.getBlockState(kist).is(Blocks.CHEST)
                            && l.getBlockEntity(kist) != null,
                    "the chest (a block entity) stays");

            // Het bord is gewaxt en heeft tekst op de voorkant.
            helper.assertTrue(l.getBlockEntity(sign) instanceof SignBlockEntity be
                            && be.isWaxed()
                            && !be.getFrontText().getMessage(1, false).getString().isEmpty(),
                    "the sign got its text");
            helper.assertTrue(!l.hasChunk(ver.getX() >> 4, ver.getZ() >> 4),
                    "no chunk was generated");

            // 3. Herstel: zet precies de drie geraakte cellen terug.
            WereldPatch.Herstel h = WereldPatch.herstel(l.getServer(), echt.backup());
            // Three cells were placed (a, w and sign) and none changed afterwards, so 3 are
            // restored and 0 skipped. sign goes back to air and w back to water.
            helper.assertTrue(h.fout() == null && h.teruggezet() == 3 && h.overgeslagen() == 0,
                    "herstel " + h.fout() + " " + h.teruggezet() + "/" + h.overgeslagen());
            helper.assertTrue(l.getBlockState(a).isAir() && l.getBlockState(w).is(Blocks.WATER)
                            && l.getBlockState(sign).isAir(),
                    "the old blocks are back");
            helper.assertTrue(l.getBlockState(goed).is(Blocks.STONE)
                            && l.getBlockState(kist).is(Blocks.CHEST),
                    "untouched cells stay");
        } finally {
            if (echt.backup() != null) Files.deleteIfExists(WereldPatch.map(l.getServer()).resolve(echt.backup()));
        }
        helper.succeed();
    }

    /**
     * Checks that the ambachtseiland and kamp_pad stamps load with their policies and stay inside
     * their own regions, without planning over block entities.
     */
    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 100)
    public static void ambachtStempelsLaden(GameTestHelper helper) {
        WereldStempel.Stempel eiland = WereldStempel.laad("ambachtseiland").orElse(null);
        WereldStempel.Stempel pad = WereldStempel.laad("kamp_pad").orElse(null);
        helper.assertTrue(eiland != null && pad != null, "both stamps load");
        // ambachtseiland is a stamp, so WereldPatch.laad finds no box patch under that name, while
        // each stamp name is still listed in WereldPatch.NAMEN.
        helper.assertTrue(WereldPatch.laad("ambachtseiland").isEmpty()
                        && WereldPatch.NAMEN.containsAll(WereldPatch.STEMPELS),
                "stamps are registered, not boxes");
        helper.assertTrue(eiland.dim().equals(Vadsrijk.DIM) && pad.dim().equals(Vadsrijk.DIM),
                "in the Vadsrijk");
        helper.assertTrue(eiland.cellen() > 50000 && eiland.cellen() > 20000,
                "the islet is a big stamp: " + eiland.cellen());
        helper.assertTrue(eiland.beleid() == WereldStempel.Beleid.ZEE
                        && pad.beleid() == WereldStempel.Beleid.KAMP_PAD,
                "policies");
        // Het eiland blijft in zijn doos en vervangt geen block entity.
        for (int i = 0; i < eiland.cellen(); i++) {
            BlockPos b = eiland.plek(i);
            // The islet covers x -704..-476 and z 940..1110. The path starts at x > -476, so the
            // two never share a column.
            helper.assertTrue(b.getX() >= -704 && b.getX() <= -476 && b.getZ() >= 940 && b.getZ() <= 1110,
                    "islet cell outside its box: " + b.toShortString());
            // Neither stamp may expect a block entity in its old state, so no cell is planned over
            // one.
            helper.assertTrue(!eiland.oud(i).hasBlockEntity(),
                    "the islet replaces no block entity: " + eiland.oud(i));
        }
        // Het pad raakt geen block entity en heeft de bordjes met tekst.
        int borden = 0;
        for (int i = 0; i < pad.cellen(); i++) {
            BlockPos b = pad.plek(i);
            // Path cells lie in x (-476, -380] and within 12 blocks of z = 1024.
            helper.assertTrue(b.getX() > -476 && b.getX() <= -380 && Math.abs(b.getZ() - 1024) <= 12,
                    "path cell outside its corridor: " + b.toShortString());
            helper.assertTrue(!pad.oud(i).hasBlockEntity(),
                    "the path replaces no block entity: " + pad.oud(i));
            // Each standing sign the path places needs an NBT entry at its asLong key, and there
            // must be exactly two such signs.
            if (pad.nieuw(i).is(BlockTags.STANDING_SIGNS)) {
                borden++;
                helper.assertTrue(pad.nbt().containsKey(b.asLong()), "a sign with text at " + b.toShortString());
            }
        }
        helper.assertTrue(borden == 2, "two direction signs: " + borden);
        helper.succeed();
    }

    // ----- stapjes-stempels -----

    /**
     * Alle stapjes-stempels laden: in de Vadsrijk, onder stapjes-beleid, en elke
     * cel legt alleen trappen of halve treden neer, zonder een block entity te
     * vervangen.
     */
    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 100)
    public static void stapjesStempelsLaden(GameTestHelper helper) {
        int totaal = 0;
        for (String naam : WereldPatch.STAPJES) {
            WereldStempel.Stempel st = WereldStempel.laad(naam).orElse(null);
            helper.assertTrue(st != null, "stamp " + naam + " loads");
            helper.assertTrue(st.dim().equals(Vadsrijk.DIM) && st.beleid() == WereldStempel.Beleid.STAPJES,
                    naam + ": Vadsrijk + policy stapjes");
            for (int i = 0; i < st.cellen(); i++) {
                BlockState n = st.nieuw(i);
                // Each stapjes stamp places only blocks tagged as stairs or slabs.
                helper.assertTrue(n.is(BlockTags.STAIRS) || n.is(BlockTags.SLABS),
                        naam + ": only stairs/slabs, not " + n);
                helper.assertTrue(!st.oud(i).hasBlockEntity(), naam + ": no block entity replaced");
            }
            totaal += st.cellen();
        }
        // Besides the total over all stamps, the stapjes group in GROEPEN must be exactly the
        // STAPJES list, and the ambacht group must not include stapjes_z1.
        helper.assertTrue(totaal > 1000
                        && WereldPatch.GROEPEN.get("stapjes").equals(WereldPatch.STAPJES)
                        && !WereldPatch.GROEPEN.get("ambacht").contains("stapjes_z1"),
                "group stapjes: " + totaal);

        // Het stapjes-beleid plaatst alleen waar de wereld nog het oude blok heeft.
        BlockState steen = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState trap = Blocks.STONE_BRICK_STAIRS.defaultBlockState();
        BlockState lucht = Blocks.AIR.defaultBlockState();
        WereldStempel.Beleid b = WereldStempel.Beleid.STAPJES;
        // The arguments read as current world state, the stamp's old state, then its new state.
        // STAPJES places only when the world still equals the old state (stone over stone, air
        // over air). It reports already good when the stair is already there, and occupied
        // otherwise, whether the world holds air, planks, cobblestone or a chest.
        helper.assertTrue(WereldStempel.oordeel(b, steen, steen, trap) == WereldStempel.Oordeel.PLAATS
                        && WereldStempel.oordeel(b, lucht, steen, trap) == WereldStempel.Oordeel.BEZET
                        && WereldStempel.oordeel(b, Blocks.OAK_PLANKS.defaultBlockState(), steen, trap) == WereldStempel.Oordeel.BEZET
                        && WereldStempel.oordeel(b, lucht, lucht, trap) == WereldStempel.Oordeel.PLAATS
                        && WereldStempel.oordeel(b, Blocks.COBBLESTONE.defaultBlockState(), lucht, trap) == WereldStempel.Oordeel.BEZET
                        && WereldStempel.oordeel(b, Blocks.CHEST.defaultBlockState(), lucht, trap) == WereldStempel.Oordeel.BEZET
                        && WereldStempel.oordeel(b, trap, steen, trap) == WereldStempel.Oordeel.AL_GOED,
                "policy stapjes");
        helper.succeed();
    }

    /**
     * De kamp_pad-stempel, verschoven naar een lege plek, laat een kist, een ton
     * en planken (waar een stam hoorde) staan en telt ze als bezet; de rest wordt
     * het pad, en het herstel laat de kist staan.
     */
    @GuhTest(template = "empty", batch = BATCH_NAME, timeoutTicks = 300)
    public static void kampPadRaaktGeenBlokEntiteiten(GameTestHelper helper) throws Exception {
        ServerLevel l = helper.getLevel();
        WereldStempel.Stempel echtPad = WereldStempel.laad("kamp_pad").orElseThrow();
        BlockPos lo = new BlockPos(-476, 80, 1010); // ankerpunt van het pad
        // d = (58016,40,58016) - (-476,80,1010) = (58492,-40,57006), which moves the anchor to
        // (58016,40,58016) in the test level's dimension.
        BlockPos d = new BlockPos(58016, 40, 58016).subtract(lo);
        WereldStempel.Stempel s = echtPad.verschoven(d, l.dimension());

        // Zet de oude blokken van de stempel neer.
        for (int i = 0; i < s.cellen(); i++) {
            // Each cell's chunk is loaded before its old block is written, so the shifted stamp
            // finds the world it expects.
            l.getChunk(s.plek(i));
            l.setBlock(s.plek(i), s.oud(i), 18);
        }

        // De eerste pad-, rand- en stamcel.
        int kistI = -1, tonI = -1, plankI = -1;
        // Picks the first cell whose new block is dirt path, the first whose new block is stone
        // bricks, and the first whose old block is a log. The else-if chain stops one cell from
        // filling two roles.
        for (int i = 0; i < s.cellen(); i++) {
            if (kistI < 0 && s.nieuw(i).is(Blocks.DIRT_PATH)) { kistI = i; }
            else if (tonI < 0 && s.nieuw(i).is(Blocks.STONE_BRICKS)) { tonI = i; }
            else if (plankI < 0 && s.oud(i).is(BlockTags.LOGS)) { plankI = i; }
        }
        helper.assertTrue(kistI >= 0 && tonI >= 0 && plankI >= 0,
                "path, edge and trunk cells exist");

        // A chest, a barrel and planks where the stamp expects its old block make those three
        // cells differ from the old state, so KAMP_PAD must count them as occupied.
        l.setBlock(s.plek(kistI), Blocks.CHEST.defaultBlockState(), 18);
        l.setBlock(s.plek(tonI), Blocks.BARREL.defaultBlockState(), 18);
        l.setBlock(s.plek(plankI), Blocks.OAK_PLANKS.defaultBlockState(), 18);

        WereldStempel.Uitslag u = WereldStempel.toepassen(l, s, true);
        try {
            // Alles behalve de drie veranderde cellen is geplaatst; die tellen als bezet.
            helper.assertTrue(u.fout() == null && u.bezet() == 3 && u.plaatsen() == s.cellen() - 3
                            && u.nietGegenereerd() == 0,
                    "all but 3 placed: " + u.fout() + " " + u.plaatsen() + "/" + s.cellen()
                            + ", bezet " + u.bezet());
            // De kist, de ton en de planken staan er nog.
            helper.assertTrue(l.getBlockState(s.plek(kistI)).is(Blocks.CHEST)
                            && l.getBlockEntity(s.plek(kistI)) != null, "the chest stays");
            helper.assertTrue(l.getBlockState(s.plek(tonI)).is(Blocks.BARREL)
                            && l.getBlockEntity(s.plek(tonI)) != null, "the barrel stays");
            helper.assertTrue(l.getBlockState(s.plek(plankI)).is(Blocks.OAK_PLANKS),
                    "the planks stay");
            // De rest is precies het nieuwe blok van de stempel.
            int fout = 0;
            for (int i = 0; i < s.cellen(); i++) {
                if (i == kistI || i == tonI || i == plankI) continue;
                // Comparing with != works because block states are shared canonical instances, so
                // equal states are the same object.
                if (l.getBlockState(s.plek(i)) != s.nieuw(i)) fout++;
            }
            helper.assertTrue(fout == 0, fout + " cells are not the path");

            // Het herstel zet de geplaatste cellen terug en laat de kist staan.
            WereldPatch.Herstel h = WereldPatch.herstel(l.getServer(), u.backup());
            // herstel restores exactly the placed cells, cellen() - 3, and leaves the chest cell
            // alone.
            helper.assertTrue(h.fout() == null && h.teruggezet() == s.cellen() - 3,
                    "herstel " + h.fout() + " " + h.teruggezet());
            helper.assertTrue(l.getBlockState(s.plek(kistI)).is(Blocks.CHEST),
                    "the chest is still there after herstel");
        } finally {
            // The backup is removed even when a check fails.
            if (u.backup() != null) Files.deleteIfExists(WereldPatch.map(l.getServer()).resolve(u.backup()));
        }
        helper.succeed();
    }
}
