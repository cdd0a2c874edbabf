/*
 * Gametests that check the underground buildings beneath Guh from several sides: registry contents
 * (structures, structure sets, template pools, processor lists), pure shape maths of the hall and
 * the cave-floor search, and real placement into the test level. Most world tests first fill a
 * region around the helper's origin with stone or sponge, run a piece, processor or template
 * against it, and then read single block states back. They share only the VELD template and BATCH
 * name, and each test ends with helper.succeed() once every assertion has held.
 */
package nl.qualero.guhs.feature.onderwol.bouw;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.eilanden.EilandenFeature;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.world.GegarandeerdPlacement;

/** Gametests voor de gebouwen onder Guh. */
public class OnderWolBouwGameTests {

    /**
     * Every test here runs in this one test structure and batch, so all of them share the same
     * empty field around helper.absolutePos(BlockPos.ZERO).
     */
    private static final String VELD = "onderwol_bouw_test";
    private static final String BATCH = "onderwol_bouw";

    /**
     * Builds the registry key for a guhs structure from its bare name, for example "x" becomes the
     * STRUCTURE key guhs:x; the structure need not exist, lookups on the key return empty.
     */
    private static ResourceKey<Structure> structuur(String naam) {
        return ResourceKey.create(Registries.STRUCTURE, Guhs.id(naam));
    }

    /** Ze zijn er, van het juiste soort, hoog genoeg boven de zee, en ze
     * eisen hun ruimte op ({@code keep_clear}). */
    @GuhTest(template = VELD, batch = BATCH)
    public static void onderwolBouwStructurenBestaan(GameTestHelper helper) {
        // The structure registry comes from the running level's registry access, so this checks
        // what data packs actually loaded, not what the code declares.
        Registry<Structure> structuren = helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE);
        for (String naam : OnderWolBouw.STRUCTUREN) {
            Optional<Structure> s = structuren.getOptional(structuur(naam));
            // GameTestHelper.assertTrue throws on false, so the cast on the next line is only
            // reached when the optional is present and holds a GrotBouwStructure.
            helper.assertTrue(s.isPresent() && s.get() instanceof GrotBouwStructure,
                    naam + ": a guhs:grot_bouw");
            // The band checks need both ends: the lower edge must clear the sea, and maxY may
            // equal bandOnder but not fall below it, so a band of a single layer still passes.
            GrotBouwStructure g = (GrotBouwStructure) s.get();
            // De band moet boven de sauszee (y 11) liggen.
            helper.assertTrue(g.bandOnder() > 11 && g.maxY() >= g.bandOnder(),
                    naam + ": its band lies above the saus sea");
            // Zero or negative keep_clear fails here; any positive amount passes.
            helper.assertTrue(g.keepClear() > 0, naam + ": it claims its room (keep_clear)");
            // More than five biomes is demanded, so a structure limited to five or fewer biomes
            // fails even if each of those biomes is valid.
            helper.assertTrue(g.biomes().size() > 5,
                    naam + ": it can stand under the Guhmension's biomes");
        }

        helper.succeed();
    }

    /** Het Mijnguhdorp heeft een garantie-set, alleen in nieuw terrein en
     * hooguit zo'n 1000 blokken van de spawn. */
    @GuhTest(template = VELD, batch = BATCH)
    public static void onderwolBouwDorpGegarandeerdAlleenNieuw(GameTestHelper helper) {
        // Looks up the set by its fixed id guhs:mijnguhdorp_gegarandeerd; the placement must be
        // the mod's GegarandeerdPlacement, not a vanilla one.
        Registry<StructureSet> sets = helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
        Optional<StructureSet> set = sets.getOptional(ResourceKey.create(Registries.STRUCTURE_SET,
                Guhs.id("mijnguhdorp_gegarandeerd")));
        helper.assertTrue(set.isPresent() && set.get().placement() instanceof GegarandeerdPlacement,
                "the Mijnguhdorp has a guaranteed set");

        // Safe to cast here because the assertion above throws unless the set exists and has this
        // placement type.
        GegarandeerdPlacement p = (GegarandeerdPlacement) set.get().placement();
        helper.assertTrue(p.alleenNieuw(), "only in new terrain (alleen_nieuw)");
        // The limit is inclusive: a maxAfstand of exactly 1000 passes, 1001 fails, and the actual
        // value is printed in the message.
        helper.assertTrue(p.maxAfstand() <= 1000, "at most ~1000 blocks from spawn: " + p.maxAfstand());

        helper.succeed();
    }

    /** Elk deel van een start-pool draagt het middenanker, en waar de ingang
     * verplicht is ook de schachtmarkering; het ingangshutje heeft zijn
     * omlaag gerichte aansluiting. */
    @GuhTest(template = VELD, batch = BATCH)
    public static void onderwolBouwTemplatesHebbenAnkers(GameTestHelper helper) {
        // Pools, templates and structures are all read from the live level, so the jigsaw blocks
        // checked below are those of the template files actually loaded.
        Registry<StructureTemplatePool> pools = helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.TEMPLATE_POOL);
        StructureTemplateManager manager = helper.getLevel().getStructureManager();
        Registry<Structure> structuren = helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE);

        for (String naam : OnderWolBouw.STRUCTUREN) {
            // orElseThrow is used without an assertion because the structure test above already
            // covers missing structures; here it only needs the ingang setting.
            GrotBouwStructure g = (GrotBouwStructure) structuren.getOptional(structuur(naam)).orElseThrow();
            StructureTemplatePool pool = pools.getOptional(ResourceKey.create(Registries.TEMPLATE_POOL,
                    Guhs.id("onderwol/" + naam + "/start"))).orElse(null);
            helper.assertTrue(pool != null, naam + ": its start pool");

            // A fixed seed of 1 makes the shuffled order repeatable between runs; the assertion is
            // per element, so the order does not change the outcome, only which failing element is
            // reported first.
            for (StructurePoolElement e : pool.getShuffledTemplates(RandomSource.create(1L))) {
                // Jigsaw blocks are read at BlockPos.ZERO with no rotation, so names and facings
                // are compared as stored in the template.
                List<StructureTemplate.JigsawBlockInfo> jigsaws =
                        e.getShuffledJigsawBlocks(manager, BlockPos.ZERO, Rotation.NONE, RandomSource.create(1L));
                helper.assertTrue(jigsaws.stream()
                                .anyMatch(j -> j.name().equals(Guhs.id(naam + "_midden"))),
                        naam + ": the anchor guhs:" + naam + "_midden in " + e);
                // The shaft marker is required only when the structure has an ingang and that
                // ingang is marked verplicht; an optional or absent entrance skips this check.
                if (g.ingang().isPresent() && g.ingang().get().verplicht()) {
                    helper.assertTrue(jigsaws.stream()
                                    .anyMatch(j -> j.name().equals(GrotBouwStructure.INGANG)),
                            naam + ": the shaft's marker (ingang verplicht)");
                }
            }
        }

        // Het hutje sluit met een omlaag gerichte aansluiting aan op de schacht.
        StructureTemplatePool hut = pools.getOptional(ResourceKey.create(Registries.TEMPLATE_POOL,
                Guhs.id("onderwol/ingang_hutje/start"))).orElseThrow();
        // Every element of the hut pool must carry its own INGANG_BOVEN jigsaw; findFirst takes
        // the first match, so extra ones are not checked.
        for (StructurePoolElement e : hut.getShuffledTemplates(RandomSource.create(1L))) {
            Optional<StructureTemplate.JigsawBlockInfo> boven = e
                    .getShuffledJigsawBlocks(manager, BlockPos.ZERO, Rotation.NONE, RandomSource.create(1L)).stream()
                    .filter(j -> j.name().equals(GrotBouwStructure.INGANG_BOVEN))
                    .findFirst();
            helper.assertTrue(boven.isPresent(), "the entrance hut has guhs:grot_ingang_boven");
            // Both conditions must hold: the jigsaw's front faces straight down and its top lies
            // on a horizontal axis, so a downward jigsaw with a vertical top fails.
            helper.assertTrue(JigsawBlock.getFrontFacing(boven.get().info().state()) == Direction.DOWN
                            && JigsawBlock.getTopFacing(boven.get().info().state()).getAxis().isHorizontal(),
                    "facing down, its top horizontal");
        }

        helper.succeed();
    }

    /** De zaalvorm: een afgeronde rechthoek, een koepelplafond dat naar de
     * wand zakt en een vlakke vloer die aan de wand oploopt. */
    @GuhTest(template = VELD, batch = BATCH)
    public static void onderwolBouwZaalVorm(GameTestHelper helper) {
        // Arguments are read as x and z offsets followed by the two radii; the centre must come
        // out exactly 0.0.
        helper.assertTrue(GrotZaalPiece.afstand(0, 0, 8, 6) == 0.0, "the middle is inside");
        // One block past each radius (9 against 8, 7 against 6) must give a distance above 1.0,
        // the outside of the shape.
        helper.assertTrue(GrotZaalPiece.afstand(9, 0, 8, 6) > 1.0
                        && GrotZaalPiece.afstand(0, 7, 8, 6) > 1.0,
                "past the radii is outside");
        // For a plain ellipse this point would lie outside: (6/8)² + (4/6)² = 0.5625 + 0.444 ≈
        // 1.007. Requiring a value below 1.0 therefore tells a rounded rectangle apart from an
        // ellipse.
        helper.assertTrue(GrotZaalPiece.afstand(6, 4, 8, 6) < 1.0,
                "a rounded rectangle: a corner of the build fits");

        // The third argument, 40, is the floor height the later vloerOp assertions expect; seed 1
        // fixes any randomness in the shape.
        GrotZaalPiece z = new GrotZaalPiece(0, 0, 40, 8, 8, 10, 1.0F, 6, 1L);
        // plafond is sampled at relative distance 0 (centre) and 0.95 (near the wall); the centre
        // must be strictly higher, which is what makes it a dome.
        helper.assertTrue(z.plafond(0, 0) > z.plafond(0.95, 0),
                "a dome: lower towards the wall");
        helper.assertTrue(z.plafond(0, 0) <= 52, "not higher than asked (plus the wobble)");
        // The floor is exactly 40 halfway out (0.5) and must be above 40 at the wall (1.0), so a
        // floor that is flat all the way out fails.
        helper.assertTrue(z.vloerOp(0.5) == 40 && z.vloerOp(1.0) > 40,
                "a flat floor that rises at the wall");
        helper.succeed();
    }

    /** De echte zaal, in een veld van steen: het midden wordt uitgehakt, het
     * gat onder de vloer gevuld, het water afgedamd, en de hoekrots blijft. */
    @GuhTest(template = VELD, batch = BATCH, timeoutTicks = 200)
    public static void onderwolBouwZaalHaktUit(GameTestHelper helper) {
        // All positions below are absolute, built from this origin, because postProcess and the
        // later getBlockState calls work in level coordinates.
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        // 24x24x14 van steen; het midden hakt hij uit, de rand blijft.
        for (int x = 0; x < 24; x++) {
            for (int z = 0; z < 24; z++) {
                for (int y = 0; y < 14; y++) {
                    // Flag 2 sends the change to clients without neighbour block updates, so the
                    // stone field does not disturb itself while it is built.
                    helper.getLevel().setBlock(o.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                }
            }
        }
        // The floor sits three layers above the field's bottom; the hole at vloer - 1 and the
        // water at vloer + 1 are placed relative to it.
        int vloer = o.getY() + 3;
        // Een gat onder de vloer: dat moet dichtgaan.
        BlockPos gat = new BlockPos(o.getX() + 12, vloer - 1, o.getZ() + 12);
        helper.getLevel().setBlock(gat, Blocks.AIR.defaultBlockState(), 2);
        // Water achterin: dat moet worden afgedamd.
        BlockPos meer = new BlockPos(o.getX() + 12, vloer + 1, o.getZ() + 18);
        helper.getLevel().setBlock(meer, Blocks.WATER.defaultBlockState(), 2);

        // Zonder wobble, voor een vaste vorm.
        GrotZaalPiece zaal = new GrotZaalPiece(o.getX() + 12, o.getZ() + 12, vloer,
                6, 6, 7, 0.0F, 0, 7L);
        // Het hele veld als box, niet de zaalbox.
        BoundingBox heel = new BoundingBox(o.getX(), o.getY(), o.getZ(),
                o.getX() + 23, o.getY() + 15, o.getZ() + 23);
        // postProcess is called once, directly, with the whole field's box as the region it may
        // write, so the entire hall is built in one step instead of chunk by chunk.
        zaal.postProcess(helper.getLevel(), helper.getLevel().structureManager(),
                helper.getLevel().getChunkSource().getGenerator(), RandomSource.create(1L),
                heel, ChunkPos.containing(o), o);

        // One block above the floor at the centre column (12, 12) must be air after carving.
        helper.assertTrue(helper.getLevel().getBlockState(new BlockPos(o.getX() + 12, vloer + 1, o.getZ() + 12)).isAir(),
                "the middle is carved");
        // The air block placed at vloer - 1 under the centre must now hold something solid or
        // liquid, that is, anything other than air.
        helper.assertTrue(!helper.getLevel().getBlockState(gat).isAir(),
                "the hole under the floor is filled");
        // Column (1, 1) lies far outside a hall of radius 6 around (12, 12), so the field's stone
        // there must be left alone.
        helper.assertTrue(!helper.getLevel().getBlockState(new BlockPos(o.getX() + 1, vloer + 1, o.getZ() + 1)).isAir(),
                "the corner rock stays");
        // The water was placed at z + 18; the block at z + 17, between it and the hall, must not
        // be air, so the lake stays cut off.
        helper.assertTrue(!helper.getLevel().getBlockState(new BlockPos(o.getX() + 12, vloer + 1, o.getZ() + 17)).isAir(),
                "the lake is dammed");
        helper.succeed();
    }

    /** De schil-processor: vaste grond blijft van de wereld, een open plek
     * wordt steen, en buiten de box blijft de markering ongemoeid. */
    @GuhTest(template = VELD, batch = BATCH)
    public static void onderwolBouwSchilProcessor(GameTestHelper helper) {
        // Works at (2, 1, 2) inside the field; the dirt there stands for solid ground and the air
        // east of it for an open spot.
        BlockPos o = helper.absolutePos(new BlockPos(2, 1, 2));
        helper.getLevel().setBlock(o, Blocks.DIRT.defaultBlockState(), 2);
        BlockPos open = o.east();
        helper.getLevel().setBlock(open, Blocks.AIR.defaultBlockState(), 2);

        // The box spans x from o - 1 to o + 3 and one block up and down in y and z, so both o and
        // its east neighbour lie inside, while o + 10 later lies outside.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setBoundingBox(new BoundingBox(o.getX() - 1, o.getY() - 1, o.getZ() - 1,
                        o.getX() + 3, o.getY() + 1, o.getZ() + 1));

        BlockState marker = GrotSchilProcessor.MARKER.defaultBlockState();
        // Only the current-block info matters for this check; the same info is passed as both raw
        // and current, with zero offsets and no block entity data.
        StructureTemplate.StructureBlockInfo vast = GrotSchilProcessor.INSTANCE.processBlock(
                helper.getLevel(), BlockPos.ZERO, BlockPos.ZERO,
                new StructureTemplate.StructureBlockInfo(o, marker, null),
                new StructureTemplate.StructureBlockInfo(o, marker, null), settings);
        // A null result means the processor drops the marker, so the world's own dirt is kept.
        helper.assertTrue(vast == null, "solid ground stays the world's own");

        StructureTemplate.StructureBlockInfo gevuld = GrotSchilProcessor.INSTANCE.processBlock(
                helper.getLevel(), BlockPos.ZERO, BlockPos.ZERO,
                new StructureTemplate.StructureBlockInfo(open, marker, null),
                new StructureTemplate.StructureBlockInfo(open, marker, null), settings);
        // An open spot must be filled with a real block: not air and not the marker itself.
        helper.assertTrue(gevuld != null && !gevuld.state().isAir()
                        && !gevuld.state().is(GrotSchilProcessor.MARKER),
                "an open spot becomes stone");

        // Buiten de box: ongemoeid.
        BlockPos ver = o.offset(10, 0, 0);
        StructureTemplate.StructureBlockInfo buiten = GrotSchilProcessor.INSTANCE.processBlock(
                helper.getLevel(), BlockPos.ZERO, BlockPos.ZERO,
                new StructureTemplate.StructureBlockInfo(ver, marker, null),
                new StructureTemplate.StructureBlockInfo(ver, marker, null), settings);
        // Outside the settings' box the marker is returned unchanged rather than dropped.
        helper.assertTrue(buiten != null && buiten.state().is(GrotSchilProcessor.MARKER),
                "outside the box: untouched (placed by another chunk)");

        // De laag op hoogte: diep steen, hoog wol.
        helper.assertTrue(GrotSchilProcessor.laagsteen(10).getBlock() != Blocks.AIR
                        && GrotSchilProcessor.laagsteen(90).is(Blocks.PINK_WOOL),
                "the layer by height: stone deep down, wool on top");
        helper.succeed();
    }

    /** De oude-bouw-laag: zichtbare wanden blijven, verborgen delen en de
     * vloer worden laagsteen, decoratie en lucht blijven, en er komt een
     * mantel tegen de open wereld; daarnaast de processorlijst, de spacings
     * en de pools die de processor dragen. */
    @GuhTest(template = VELD, batch = BATCH)
    public static void onderwolBouwOudeBouwLagen(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();

        // Builds a 3×3×3 template block by block at (5..7, 2..4, 5..7): one air room in the
        // centre, dirt under it, one glass block against it on the east, and pink wool everywhere
        // else.
        List<StructureTemplate.StructureBlockInfo> mal = new ArrayList<>();
        for (int x = 5; x <= 7; x++) {
            for (int y = 2; y <= 4; y++) {
                for (int z = 5; z <= 7; z++) {
                    // The order of the conditions matters only in that each names one exact
                    // position; all other positions fall through to wool.
                    BlockState st =
                            x == 6 && y == 3 && z == 6 ? Blocks.AIR.defaultBlockState()                     // kamer
                            : x == 6 && y == 2 && z == 6 ? Blocks.DIRT.defaultBlockState()                  // vloer
                            : x == 7 && y == 3 && z == 6 ? Blocks.YELLOW_STAINED_GLASS.defaultBlockState()  // decoratie
                            : Blocks.PINK_WOOL.defaultBlockState();                                         // gebouw
                    mal.add(new StructureTemplate.StructureBlockInfo(
                            helper.absolutePos(new BlockPos(x, y, z)), st, null));
                }
            }
        }
        // Een wol buiten de box.
        BlockPos ver = helper.absolutePos(new BlockPos(14, 3, 6));
        // This wool at x 14 lies outside the box built below (x 4 to 8), so it tests the
        // out-of-box path.
        mal.add(new StructureTemplate.StructureBlockInfo(ver, Blocks.PINK_WOOL.defaultBlockState(), null));

        // Een verborgen hoek in de wereld met de eigen laagsteen van de wereld.
        BlockPos hoek = helper.absolutePos(new BlockPos(5, 2, 5));
        // (5, 2, 5) is a corner of the cube that only touches the room diagonally, so it is hidden
        // from inside; the world block there is what the processor should copy.
        level.setBlock(hoek, BuiltInRegistries.BLOCK.getValue(Guhs.id("viltsteen")).defaultBlockState(), 2);
        level.setBlock(helper.absolutePos(new BlockPos(6, 14, 5)), Blocks.STONE.defaultBlockState(), 2);

        BlockPos a = helper.absolutePos(new BlockPos(4, 1, 4));
        BlockPos b = helper.absolutePos(new BlockPos(8, 5, 8));
        // The box runs from (4, 1, 4) to (8, 5, 8), one block wider than the cube on every side,
        // which leaves room for a mantle layer.
        BoundingBox box = BoundingBox.fromCorners(a, b);
        // verwerk takes the whole template list at once and returns a new list; positions may be
        // added (the mantle) as well as changed.
        List<StructureTemplate.StructureBlockInfo> uit = OudeBouwLaagProcessor.verwerk(level, box, mal);

        // The output is indexed by position, so a later entry for the same position would replace
        // an earlier one in the map.
        Map<BlockPos, BlockState> m = new HashMap<>();
        for (StructureTemplate.StructureBlockInfo i : uit) {
            m.put(i.pos(), i.state());
        }

        // Een wand die van binnen te zien is blijft wol.
        BlockState muur = m.get(helper.absolutePos(new BlockPos(5, 3, 6)));
        // (5, 3, 6) is the west wall directly beside the air room at (6, 3, 6), so it can be seen
        // from inside and keeps its wool.
        helper.assertTrue(muur != null && muur.is(Blocks.PINK_WOOL), "a wall seen from inside stays pink: " + muur);

        // Verborgen hoek: de laagsteen van de wereld.
        BlockState h = m.get(hoek);
        // The hidden corner must become exactly the block found in the world there, viltsteen, not
        // some other layer stone.
        helper.assertTrue(h != null && h.getBlock() == BuiltInRegistries.BLOCK.getValue(Guhs.id("viltsteen")),
                "a hidden corner takes the world's own layer stone: " + h);

        // De vloer: altijd laagsteen.
        BlockState vloer = m.get(helper.absolutePos(new BlockPos(6, 2, 6)));
        // The dirt floor under the room must end up in the LAAGSTEEN tag and no longer be dirt,
        // even though it borders the room.
        helper.assertTrue(vloer != null && vloer.is(GrotSchilProcessor.LAAGSTEEN) && !vloer.is(Blocks.DIRT),
                "imitation rock always: " + vloer);

        // Decoratie blijft; de kamer blijft lucht; buiten de box ongemoeid.
        helper.assertTrue(m.get(helper.absolutePos(new BlockPos(7, 3, 6))).is(Blocks.YELLOW_STAINED_GLASS),
                "decorative blocks stay");
        helper.assertTrue(m.get(helper.absolutePos(new BlockPos(6, 3, 6))).isAir(), "the room stays air");
        helper.assertTrue(m.get(ver).is(Blocks.PINK_WOOL), "outside the box: untouched (placed by another chunk)");

        // Een mantel tegen de open wereld, maar niet buiten de box.
        BlockState mantel = m.get(helper.absolutePos(new BlockPos(6, 3, 4)));
        // (6, 3, 4) is one step north of the cube but still inside the box (z 4), so a mantle
        // block must be added there.
        helper.assertTrue(mantel != null && mantel.is(GrotSchilProcessor.LAAGSTEEN),
                "a mantle against the open world: " + mantel);
        // (6, 3, 9) would be the matching mantle block on the south side, but z 9 is past the
        // box's edge at 8, so no entry may exist.
        helper.assertTrue(!m.containsKey(helper.absolutePos(new BlockPos(6, 3, 9))),
                "no mantle outside the box");

        // De processorlijst met precies deze ene processor.
        Optional<Holder.Reference<StructureProcessorList>> lijst = level.registryAccess()
                .lookupOrThrow(Registries.PROCESSOR_LIST)
                .get(ResourceKey.create(Registries.PROCESSOR_LIST, Guhs.id("onderwol_oude_bouw")));
        // The list must hold exactly one processor and it must be an OudeBouwLaagProcessor, so an
        // extra processor in the list fails.
        helper.assertTrue(lijst.isPresent()
                        && lijst.get().value().list().size() == 1
                        && lijst.get().value().list().get(0) instanceof OudeBouwLaagProcessor,
                "the processor list");

        // De spacings van de sets.
        Registry<StructureSet> sets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
        // Each set id is paired with the spacing it must have, and the set's placement must be a
        // RandomSpreadStructurePlacement whose spacing equals that number.
        for (Map.Entry<String, Integer> e : Map.of(
                "guh_caves", 13, "challenging_guh_caves", 30,
                "gatenkaas_mijnschacht", 18, "stille_voorraadkelder", 40).entrySet()) {
            Optional<StructureSet> set = sets.getOptional(ResourceKey.create(Registries.STRUCTURE_SET, Guhs.id(e.getKey())));
            // The pattern variable r is only bound when the instanceof holds, so the spacing
            // comparison is never reached for another placement type.
            helper.assertTrue(set.isPresent()
                            && set.get().placement() instanceof RandomSpreadStructurePlacement r
                            && r.spacing() == e.getValue(),
                    e.getKey() + ": spacing " + e.getValue());
        }

        // Elk element van deze pools draagt de laagprocessor.
        for (String pool : List.of("guh_caves/start", "guh_caves/tubes", "challenging_guh_caves/start",
                "kaasmijn/start", "gatenkaas_mijnschacht/start", "stille_voorraadkelder/start")) {
            // The pool files are read straight from the classpath as JSON, so this checks the data
            // files themselves and not the parsed registry entries.
            try (InputStream in = OnderWolBouwGameTests.class.getResourceAsStream(
                    "/data/guhs/worldgen/template_pool/" + pool + ".json")) {
                JsonObject js = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                for (JsonElement el : js.getAsJsonArray("elements")) {
                    // Every entry in "elements" must name the processor list by exactly this
                    // string; a processor list written inline or under another id fails.
                    helper.assertTrue("guhs:onderwol_oude_bouw".equals(el.getAsJsonObject()
                                    .getAsJsonObject("element").get("processors").getAsString()),
                            pool + ": the layer processor");
                }
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }

        helper.succeed();
    }

    /** De schacht: een wolkenlift onderin met een kolom erboven, een ladder
     * langs de wand en een bekleding in plaats van de rots. */
    @GuhTest(template = VELD, batch = BATCH, timeoutTicks = 200)
    public static void onderwolBouwSchacht(GameTestHelper helper) {
        // The stone block spans x and z 6 to 17 and y 0 to 13, around the shaft column at (12,
        // 12).
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        // Een blok steen rond de plek van de schacht.
        for (int x = 6; x < 18; x++) {
            for (int z = 6; z < 18; z++) {
                for (int y = 0; y < 14; y++) {
                    helper.getLevel().setBlock(o.offset(x, y, z), Blocks.STONE.defaultBlockState(), 2);
                }
            }
        }
        int x = o.getX() + 12;
        int z = o.getZ() + 12;
        int onder = o.getY() + 1;
        int boven = o.getY() + 12;
        // The shaft runs from one block above the field's bottom up to y + 12, with the top value
        // passed twice and the piece facing SOUTH.
        GrotSchachtPiece schacht = new GrotSchachtPiece(x, z, onder, boven, boven, Direction.SOUTH);
        // The piece is placed within its own bounding box, unlike the hall test, which passed the
        // whole field.
        schacht.postProcess(helper.getLevel(), helper.getLevel().structureManager(),
                helper.getLevel().getChunkSource().getGenerator(), RandomSource.create(1L),
                schacht.getBoundingBox(), ChunkPos.containing(o), o);

        // Het plateau onderin en een kolom erboven:
        helper.assertTrue(helper.getLevel().getBlockState(new BlockPos(x, onder, z))
                        .is(EilandenFeature.WOLKENLIFT.get()), "a pad at the bottom");
        // Five blocks above the pad, the column must be the WOLKENSTROOM block, not the pad block.
        helper.assertTrue(helper.getLevel().getBlockState(new BlockPos(x, onder + 5, z))
                        .is(EilandenFeature.WOLKENSTROOM.get()), "a column above it");
        // Een ladder naast de kolom:
        Direction dwars = Direction.SOUTH.getClockWise();
        // Clockwise of SOUTH is WEST, with step x -1 and z 0, so the ladder is looked for at x +
        // 1, z, on the east side of the column.
        helper.assertTrue(helper.getLevel().getBlockState(
                        new BlockPos(x - dwars.getStepX(), onder + 5, z - dwars.getStepZ()))
                .is(Blocks.LADDER), "a ladder");
        // De bekleding heeft de rots vervangen:
        helper.assertTrue(!helper.getLevel().getBlockState(new BlockPos(x, onder + 5, z - 1))
                .is(Blocks.STONE), "the lining replaced the rock");
        helper.succeed();
    }

    /** De grotvloer in een kolom: de vloer van de grot in de band, niet de
     * lage holte, en niets in een band zonder grot. */
    @GuhTest(template = VELD, batch = BATCH)
    public static void onderwolBouwGrotVloerZoeken(GameTestHelper helper) {
        // An array of 64 states stands for y 0 to 63; stone everywhere except air at y 20–27
        // (eight high) and y 40–42 (three high).
        BlockState[] kolom = new BlockState[64];
        Arrays.fill(kolom, Blocks.STONE.defaultBlockState());
        for (int y = 20; y < 28; y++) kolom[y] = Blocks.AIR.defaultBlockState();
        for (int y = 40; y < 43; y++) kolom[y] = Blocks.AIR.defaultBlockState();
        // With a minimum y of 0 the array index equals the world y, so the numbers in the
        // assertions are the same as the indices above.
        NoiseColumn column = new NoiseColumn(0, kolom);

        // Searching 10 to 50 must find y 20, the bottom of the eight-high hollow, and skip the
        // three-high gap at 40–42.
        helper.assertTrue(GrotBouwStructure.zoekGrotVloer(column, 10, 50) == 20,
                "the cave floor at y 20, not the low gap");
        // Between 30 and 50 the only air is the three-high gap, which must not count; no floor is
        // reported as Integer.MIN_VALUE.
        helper.assertTrue(GrotBouwStructure.zoekGrotVloer(column, 30, 50) == Integer.MIN_VALUE,
                "none in a band without a cave");
        helper.succeed();
    }

    /** Is dit blok een hek, muur, tralie of poort, dat zich met zijn buren verbindt? */
    private static boolean verbindt(BlockState s) {
        return s.getBlock() instanceof FenceBlock
                || s.getBlock() instanceof WallBlock
                || s.getBlock() instanceof IronBarsBlock
                || s.getBlock() instanceof FenceGateBlock;
    }

    /** Het hekwerk in de sjablonen heeft de vorm die Minecraft het zelf zou
     * geven, en genoeg hekken zijn ook echt verbonden. Alleen hekken waarvan
     * alle buren binnen het sjabloon liggen worden getoetst. */
    @GuhTest(template = VELD, batch = BATCH, timeoutTicks = 200)
    public static void onderwolBouwHekjesVerbonden(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        // getoetst counts connecting blocks whose neighbours all lie inside the template;
        // verbonden counts only fences among them with at least one side connected.
        int getoetst = 0;
        int verbonden = 0;
        for (String id : List.of("onderwol/ingang_hutje/start", "onderwol/verlaten_guhmijn/start",
                "onderwol/verlaten_guhmijn/gang_lang", "onderwol/verlaten_guhmijn/gang_slee",
                "onderwol/verlaten_guhmijn/kruising", "onderwol/verlaten_guhmijn/kantine")) {
            // Each template is placed in turn at the same origin; plaats refills the field with
            // sponge first, so blocks left by the previous template do not stay behind.
            Vec3i maat = plaats(helper, id);
            for (int x = 0; x < maat.getX(); x++) {
                for (int y = 0; y < maat.getY(); y++) {
                    for (int z = 0; z < maat.getZ(); z++) {
                        BlockPos p = o.offset(x, y, z);
                        BlockState s = level.getBlockState(p);
                        // Only fences, walls, bars and gates are checked; every other block is
                        // skipped.
                        if (!verbindt(s)) continue;
                        boolean binnen = true;
                        for (Direction d : new Direction[]{Direction.NORTH, Direction.EAST,
                                Direction.SOUTH, Direction.WEST, Direction.UP}) {
                            // Walls also depend on the block above, so UP is only checked for
                            // walls; fences, bars and gates only check the four sides.
                            if (d == Direction.UP && !(s.getBlock() instanceof WallBlock)) continue;
                            BlockPos q = p.relative(d);
                            // A neighbour is outside when it lies past the template's size on x, z
                            // or y, below the origin on x or z, or is sponge; only UP moves in y,
                            // so there is no check below the origin.
                            if (q.getX() - o.getX() >= maat.getX() || q.getX() < o.getX()
                                    || q.getZ() - o.getZ() >= maat.getZ() || q.getZ() < o.getZ()
                                    || q.getY() - o.getY() >= maat.getY()
                                    || level.getBlockState(q).is(Blocks.SPONGE)) {
                                binnen = false;
                            }
                        }
                        if (!binnen) continue;
                        getoetst++;
                        // Re-shaping the stored block from its real neighbours must give back the
                        // same state; any difference means the template stores a shape the game
                        // would change.
                        BlockState vorm = Block.updateFromNeighbourShapes(s, level, p);
                        helper.assertTrue(vorm.equals(s),
                                id + " " + String.valueOf(new BlockPos(x, y, z)) + ": stored " + s + ", but Minecraft shapes it " + vorm);
                        // A fence counts as connected when any of its four side properties is
                        // true; walls, bars and gates count toward getoetst but never toward
                        // verbonden.
                        if (s.getBlock() instanceof FenceBlock
                                && (s.getValue(CrossCollisionBlock.NORTH) || s.getValue(CrossCollisionBlock.EAST)
                                    || s.getValue(CrossCollisionBlock.SOUTH) || s.getValue(CrossCollisionBlock.WEST))) {
                            verbonden++;
                        }
                    }
                }
            }
        }
        // Both floors are totals over all six templates, so one template with many fences can make
        // up for others with none.
        helper.assertTrue(getoetst >= 40 && verbonden >= 30,
                "enough fences checked (" + getoetst + ") and connected (" + verbonden + ")");
        helper.succeed();
    }

    /** Zet een sjabloon neer in een veld van spons en geeft zijn maat. */
    private static Vec3i plaats(GameTestHelper helper, String id) {
        ServerLevel level = helper.getLevel();
        // The template is looked up under the guhs namespace; a missing template throws at once
        // with its id instead of failing a later assertion.
        StructureTemplate t = level.getStructureManager().get(Guhs.id(id)).orElseThrow(() -> new IllegalStateException("no template " + id));
        // Spons rondom markeert wat buiten het sjabloon valt.
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        // Fills a 24×16×24 field with sponge, which the fence test reads as outside the template.
        for (int x = 0; x < 24; x++)
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 24; z++)
                    level.setBlock(o.offset(x, y, z), Blocks.SPONGE.defaultBlockState(), 2);
        // The template must fit the sponge field; a larger one would reach past the sponge into
        // blocks the test did not set.
        helper.assertTrue(t.getSize().getX() <= 24 && t.getSize().getY() <= 16 && t.getSize().getZ() <= 24, id + " fits the field: " + String.valueOf(t.getSize()));
        // The template goes at the field's origin with a fixed random seed and without entities;
        // the returned size is the bounds the callers scan.
        t.placeInWorld(level, o, o, new StructurePlaceSettings().setKnownShape(true).setIgnoreEntities(true), RandomSource.create(1), 2);
        return t.getSize();
    }

    /** Het hutje heeft precies één deur, en aan beide kanten is die vrij. */
    @GuhTest(template = VELD, batch = BATCH, timeoutTicks = 200)
    public static void onderwolBouwHutDeurVrij(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        Vec3i maat = plaats(helper, "onderwol/ingang_hutje/start");
        int deuren = 0;
        for (int x = 0; x < maat.getX(); x++) {
            for (int y = 0; y < maat.getY(); y++) {
                for (int z = 0; z < maat.getZ(); z++) {
                    BlockPos p = o.offset(x, y, z);
                    BlockState s = level.getBlockState(p);
                    // A door has two blocks, so only the lower half is counted; otherwise every
                    // door would be counted twice.
                    if (!(s.getBlock() instanceof DoorBlock) || s.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER) continue;
                    deuren++;
                    Direction f = s.getValue(DoorBlock.FACING);
                    // Both the side the door faces and the opposite side are checked, at door
                    // height and one above, so a person can pass through both ways.
                    for (Direction d : new Direction[]{f, f.getOpposite()}) {
                        for (int dy = 0; dy < 2; dy++) {
                            BlockPos q = p.relative(d).above(dy);
                            // Free means an empty collision shape, so blocks without collision
                            // such as air or a ladder pass, while a slab or stair fails.
                            helper.assertTrue(level.getBlockState(q).getCollisionShape(level, q).isEmpty(),
                                    "the door at " + String.valueOf(new BlockPos(x, y, z)) + ": free at " + d + " ("
                                    + String.valueOf(level.getBlockState(q)) + ")");
                        }
                    }
                }
            }
        }
        // Exactly one door: a hut with none or with two fails, and the count is printed.
        helper.assertTrue(deuren == 1, "the hut has its door: " + deuren);
        helper.succeed();
    }

    /** Het dak van het hutje is heel: trappen op de muren, de dakrijen dicht
     * en een halve plaat als nok. */
    @GuhTest(template = VELD, batch = BATCH, timeoutTicks = 200)
    public static void onderwolBouwHutDakHeel(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        plaats(helper, "onderwol/ingang_hutje/start");
        // Wall tops are checked on the two long walls at z 2 and z 10 for x 4 to 12, with a full
        // block at y 6 and a stair directly above at y 7.
        for (int x = 4; x <= 12; x++) {
            for (int z : new int[]{2, 10}) {
                BlockState muur = level.getBlockState(o.offset(x, 6, z));
                BlockState trap = level.getBlockState(o.offset(x, 7, z));
                // Uses the collision shape at the real position, so a slab or stair at y 6 fails
                // even though it is solid.
                helper.assertTrue(muur.isCollisionShapeFullBlock(level, o.offset(x, 6, z)),
                        "the wall top at x " + x + " z " + z + ": " + muur);
                helper.assertTrue(trap.getBlock() instanceof StairBlock,
                        "a stair right on the wall at x " + x + " z " + z + ": " + trap);
            }
        }
        // The roof runs one block past each wall end, x 3 to 13; row i climbs one layer and steps
        // one block inward, so row 0 is at y 6, z 1 and 11, and row 4 at y 10, z 5 and 7.
        for (int x = 3; x <= 13; x++) {
            for (int i = 0; i < 5; i++) {
                // Row 1 lands on y 7, z 2 and 10, the same stairs already checked on the wall
                // tops, so the two loops agree there.
                helper.assertTrue(level.getBlockState(o.offset(x, 6 + i, 1 + i)).getBlock() instanceof StairBlock
                                && level.getBlockState(o.offset(x, 6 + i, 11 - i)).getBlock() instanceof StairBlock,
                        "roof row " + i + " at x " + x);
            }
            // The ridge is at y 11, z 6, right between the two top rows, and must be a slab.
            BlockState nok = level.getBlockState(o.offset(x, 11, 6));
            helper.assertTrue(nok.getBlock() instanceof SlabBlock, "the ridge cap at x " + x + ": " + nok);
            // The block under the ridge slab, between the two top rows, must not be air, so there
            // is no hole in the roof there.
            helper.assertTrue(!level.getBlockState(o.offset(x, 10, 6)).isAir(), "under the ridge cap at x " + x);
        }
        helper.succeed();
    }

    /** Elke praatregel en elke Superkompas-tekst staat in de Nederlandse taalfile. */
    @GuhTest(template = VELD, batch = BATCH)
    public static void onderwolBouwTeksten(GameTestHelper helper) {
        // The language file is read from the classpath as raw JSON; only whether keys exist is
        // checked, not what they say.
        try (InputStream in = OnderWolBouwGameTests.class.getResourceAsStream("/assets/guhs/lang/nl_nl.json")) {
            JsonObject nl = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // For each place in PRAAT, keys are numbered from 1 up to and including regels(), so
            // three lines need .1, .2 and .3.
            OnderWolBouw.PRAAT.forEach((plek, p) -> {
                for (int i = 1; i <= p.regels(); i++) {
                    helper.assertTrue(nl.has("quest.guhs.onderwol_bouw." + plek + "." + i), plek + " line " + i);
                }
            });
            // Each structure needs both a name key and a .tooltip key; either one missing fails.
            for (String s : OnderWolBouw.STRUCTUREN) {
                helper.assertTrue(nl.has("structure.guhs." + s) && nl.has("structure.guhs." + s + ".tooltip"),
                        s + ": its Superkompas texts");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        helper.succeed();
    }
}
