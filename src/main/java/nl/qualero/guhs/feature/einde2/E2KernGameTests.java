/*
 * Game tests for the einde2 code. Most tests build a generation world with Einde2Test.wereld, from
 * the fixed SEED or a seed list, and often with Einde2Ids.GATENKAASHEUVELS as the biome. They then
 * ask for structure starts and check the boxes, pieces, markers and placement rules against
 * numbers that are known in advance. Other tests change static, shared state in Einde2Bescherming
 * and Einde2Haken, such as test areas, exceptions, locks and predicates, and put the old value
 * back in a finally block so that later tests see the defaults. Mock players come from speler and
 * are removed through weg, also in finally blocks, so none of them stays in the shared test level.
 */
package nl.qualero.guhs.feature.einde2;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.einde2.biomeguhs.Biomeguhs;
import nl.qualero.guhs.feature.einde2.biomes.E2BiomesFeature;
import nl.qualero.guhs.feature.einde2.mikas.E2MikasFeature;
import nl.qualero.guhs.feature.einde2.mikas.Kaasmijten;
import nl.qualero.guhs.feature.einde2.mikas.SchuilguhEntity;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;
import nl.qualero.guhs.feature.spelen.SpelGroepen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.item.SuperkompasItem;
import nl.qualero.guhs.quest.GuhDex;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.GegarandeerdPlacement;
import nl.qualero.guhs.world.GuhWorldData;
import nl.qualero.guhs.world.WildeDieren;

/**
 * Game tests of the einde2 kernel: what Plekken reads, how LeegteBouwStructure
 * places, saves and empties its tiles, the guaranteed rings and the search for an
 * empty box, what Einde2Bescherming protects, what Einde2Ontdekt and Einde2Haken
 * do, the Guhdex pages, compass tabs, blocks and biomes, and the creatures.
 */
public class E2KernGameTests {
    /**
     * Template name shared by every test in this class: the tests place their own blocks or read
     * generated worlds, so they need no template content.
     */
    private static final String EMPTY = "empty";
    /**
     * All tests here run in one batch, so they share the one test level and any static state the
     * tests change.
     */
    private static final String BATCH = "einde2_kern";
    /** The test build. */
    private static final String BOUW = "einde2_test_bouw";
    /** The seed of the test worlds. */
    private static final long SEED = 21400050L;

    /** A mock player in survival mode. */
    private static ServerPlayer speler(GameTestHelper helper) {
        // GuhMockPlayer.of ties the player to the helper's level. Survival mode matters for the
        // protection test: Einde2Bescherming refuses a survival player and lets the same player
        // through once it is switched to creative.
        ServerPlayer player = GuhMockPlayer.of(helper);
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /** Removes the mock player from the level again. */
    private static void weg(GameTestHelper helper, ServerPlayer player) {
        // Each test that calls speler calls this in a finally block, so a failing assert still
        // takes its mock players out of the shared level.
        helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
    }

    /**
     * Asking for structure starts means running world generation, so this test gets 400 ticks
     * instead of the default timeout.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void einde2KernLeegteBouw(GameTestHelper helper) {
        // Builds the generation context that Einde2Test.start queries. SEED must match the seed
        // later passed to StructureStart.loadStaticStart, or the reloaded start would not be
        // comparable.
        Einde2Test.Wereld w = Einde2Test.wereld(helper, SEED);
        // The lookup goes through the live registry. The assert below fails the test at once when
        // it yields null, so later calls on bouw never see a null.
        LeegteBouwStructure bouw = Plekken.leegteBouw(helper.getLevel().registryAccess(), BOUW);
        helper.assertTrue(bouw!=null, "einde2_test_bouw is a guhs:leegte_bouw");
        // far away, never near 0,0
        helper.assertTrue(Einde2Test.start(w, BOUW, new ChunkPos(3,-2))==null,
                "never near the main island (min_distance)");
        // Chunk 100,-90 begins at block x 1600, z -1440. That is far from the main island, unlike
        // chunk 3,-2 (block x 48, z -32), which is refused above.
        ChunkPos chunk = new ChunkPos(100,-90);
        StructureStart start = Einde2Test.start(w, BOUW, chunk);
        helper.assertTrue(start!=null, "it starts far from 0,0, whatever the terrain");

        // the origin: the anchor on the middle of its own chunk, in the high band
        BlockPos o = bouw.oorsprong(chunk);
        // oorsprong puts the anchor on the chunk's middle block. Example: chunk x 100 has middle
        // block x 1608, so an anchor x of 40 would give an origin x of 1568. The next assert (1568
        // mod 16 = 0) only holds if the anchor's x and z are 8 more than a multiple of 16.
        helper.assertTrue(o.getX()==chunk.getMiddleBlockX()-bouw.anchor().getX()
                && o.getY()==bouw.y()
                && o.getZ()==chunk.getMiddleBlockZ()-bouw.anchor().getZ(), "the anchor lands on the middle of the start chunk: "+o);
        helper.assertTrue(Math.floorMod(o.getX(),16)==0 && Math.floorMod(o.getZ(),16)==0, "tiles line up with chunks: "+o);
        // doos must span exactly the sidecar size read in einde2KernPlekken (80 x 12 x 48), so the
        // box comes from the build's size and not from its pieces.
        BoundingBox doos = bouw.doos(chunk);
        helper.assertTrue(doos.getXSpan()==80 && doos.getYSpan()==12 && doos.getZSpan()==48, "the box is the build: "+doos);
        // The whole box, 12 blocks high, must fit between y 134 and y 253. This also checks that
        // bouw.y() is chosen inside that band.
        helper.assertTrue(doos.minY()>=134 && doos.maxY()<=253, "in the high band: "+doos);

        // 3 x 2 unturned tiles, and one rim over the whole box
        int tiles = 0, randen = 0;
        // Each piece is sorted by type. Tiles are checked on their own grid, and the rim against
        // the whole box. Any other piece type is neither counted nor checked.
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox b = piece.getBoundingBox();
            if (piece instanceof LeegteBouwStructure.Stuk) {
                tiles++;
                // Integer division maps a tile back to its grid cell. For the 80-block width, the
                // tiles begin at x offsets 0, 32 and 64, so i is 0, 1 and 2 and the last tile is
                // only 16 wide. The 48-block depth gives j of 0 and 1, and the j=1 tile is 16
                // deep. That makes 3 x 2 tiles of at most 32 x 32.
                int i = (b.minX()-o.getX())/32, j = (b.minZ()-o.getZ())/32;
                helper.assertTrue(b.minX()==o.getX()+i*32 && b.minZ()==o.getZ()+j*32
                        && b.minY()==o.getY()
                        && b.getXSpan()==(i==2 ? 16 : 32) && b.getZSpan()==(j==1 ? 16 : 32), "tile "+i+","+j+" never turned: "+b);
            } else if (piece instanceof LeegteBouwStructure.Rand) {
                randen++;
                // The rim grows only sideways: 48 added on each side makes the 80 x 48 box 176 x
                // 144, while its 12-block height stays the same.
                helper.assertTrue(b.equals(doos.inflatedBy(48, 0, 48)), "the rim: the box grown by rand in x and z only: "+b);
            }
        }
        // The first piece must be a tile and not the rim, so code that reads getPieces().get(0) as
        // the main tile keeps working.
        helper.assertTrue(tiles==6 && randen==1 && start.getPieces().get(0) instanceof LeegteBouwStructure.Stuk,
                "3 x 2 tiles and one rim: "+tiles+", "+randen);

        // keep_clear is computed, not named: the farthest reach plus rand
        helper.assertTrue(bouw.keepClear()
                == Math.max(Math.max(bouw.anchor().getX(),79-bouw.anchor().getX()),
                            Math.max(bouw.anchor().getZ(),47-bouw.anchor().getZ()))+1+bouw.rand(),
                "keep_clear = reach + 1 + rand: "+bouw.keepClear());

        // all pieces survive saving and loading
        StructurePieceSerializationContext context = StructurePieceSerializationContext.fromLevel(helper.getLevel());
        // Saves the start the way chunk storage does, then loads it back with the same seed. Both
        // Stuk and Rand must then be registered piece types whose tags keep their box.
        CompoundTag tag = start.createTag(context, chunk);
        StructureStart terug = StructureStart.loadStaticStart(context, tag, SEED);
        helper.assertTrue(terug!=null && terug.getPieces().size()==start.getPieces().size(), "the pieces load again");
        // Pieces are compared by index, so loading must also keep the order in which they were
        // saved, not only the same set of pieces.
        for (int k = 0; k<start.getPieces().size(); k++)
            helper.assertTrue(terug.getPieces().get(k).getClass()==start.getPieces().get(k).getClass()
                    && terug.getPieces().get(k).getBoundingBox().equals(start.getPieces().get(k).getBoundingBox()),
                    "piece "+k+" is the same after loading");

        // a marker is origin + its own pos
        Plekken.Plek guh = Plekken.plek(BOUW, "proefguh");
        // Plekken.wereld must add the marker's own offset, (40,3,20) for proefguh, to the build's
        // origin, with no rotation in between.
        helper.assertTrue(guh!=null && o.offset(guh.pos()).equals(Plekken.wereld(start, guh)), "a marker is origin + its pos");
        helper.succeed();
    }

    /**
     * Reads only the sidecar data and places one overlay in the test area; no generated world is
     * needed.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2KernPlekken(GameTestHelper helper) {
        // the sidecar of the test build
        Plekken.Blad blad = Plekken.blad(BOUW);
        // The sidecar states the kind of structure and its size; the size 80,12,48 is the same one
        // the box in einde2KernLeegteBouw must have.
        helper.assertTrue(blad.soort().equals("leegte_bouw") && blad.grootte().equals(new BlockPos(80, 12, 48)),
                "the sidecar of the test build: "+blad.grootte());

        // an npc spot: pos, yaw, kind
        Plekken.Plek guh = Plekken.plek(BOUW, "proefguh");
        // An npc marker carries a position, a yaw in degrees, a kind name in capitals and a
        // free-text description in wie.
        helper.assertTrue(guh!=null && guh.soort().equals("npc") && guh.pos().equals(new BlockPos(40,3,20))
                && guh.yaw()==90 && "PROEFGUH".equals(guh.kind()) && guh.wie().equals("een proefguh"), "an npc spot: "+guh);

        // a zone spot: pos and tot
        Plekken.Plek zone = Plekken.plek(BOUW, "aankomst");
        // A zone marker has two corners: pos (2,3,2) and tot (12,6,12). Other marker types are not
        // checked for tot here.
        helper.assertTrue(zone!=null && zone.soort().equals("zone") && zone.pos().equals(new BlockPos(2,3,2))
                && new BlockPos(12,6,12).equals(zone.tot()), "a zone: "+zone);

        // a path: pos is the first point
        Plekken.Plek pad = Plekken.plek(BOUW, "route");
        // A path keeps its points in order; pos is set to the first point, so code that reads pos
        // alone still gets a position for a path.
        helper.assertTrue(pad!=null && pad.soort().equals("pad") && pad.punten().size()==3
                && pad.punten().get(2).equals(new BlockPos(72,3,40)) && pad.pos().equals(pad.punten().get(0)), "a pad: "+pad);

        // a ring: its axis and radius
        Plekken.Plek ring = Plekken.plek(BOUW, "ring_01");
        // A ring marker stores an axis and a whole-number radius.
        helper.assertTrue(ring!=null && ring.soort().equals("ring") && ring.as()==Direction.Axis.X
                && ring.straal()==4, "a ring: "+ring);

        // a spot that isn't there reads nothing; so does a structure without a sidecar
        helper.assertTrue(Plekken.plek(BOUW,"uitzicht")!=null && Plekken.plek(BOUW,"bestaat_niet")==null
                && Plekken.van("bestaat_niet").isEmpty(), "unknown markers and structures are simply not there");

        // the overlay: template, position, size, and it pastes and comes off again
        Plekken.Laag laag = blad.lagen().get("proef");
        // The overlay's template id is made from the build name plus "/laag_proef". Its pos and
        // size are in build coordinates, not world coordinates.
        helper.assertTrue(laag!=null && laag.template().equals(Guhs.id(BOUW+"/laag_proef"))
                && laag.pos().equals(new BlockPos(50,3,10)) && laag.grootte().equals(new BlockPos(3,3,3)), "the overlay: "+laag);
        // The overlay is 3 x 3 x 3, so placed at relative 1,1,1 it fills relative 1..3 on each
        // axis, inside the test area.
        BlockPos at = helper.absolutePos(new BlockPos(1,1,1));
        ServerLevel level = helper.getLevel();
        // The last argument chooses between placing (false) and removing (true). Both calls must
        // return true for the test to go on.
        helper.assertTrue(Plekken.laag(level, laag, at, false), "the overlay is placed");
        // The middle cell, at offset 1,1,1, must hold the lamp block and the corner cell must not
        // be air. This shows that the template's blocks were copied to the given position.
        helper.assertTrue(level.getBlockState(at.offset(1,1,1)).getBlock()==BuiltInRegistries.BLOCK.getValue(Guhs.id("guh_kristal_lamp"))
                && !level.getBlockState(at).isAir(), "its blocks are there");
        // Removal must turn every template cell back to air, including the non-air corner checked
        // above, not only the cells that held the lamp.
        helper.assertTrue(Plekken.laag(level, laag, at, true), "the overlay is taken away");
        helper.assertTrue(level.getBlockState(at.offset(1,1,1)).isAir() && level.getBlockState(at).isAir(), "its blocks are air again");
        helper.succeed();
    }

    /**
     * The search below may run world generation in up to 108 regions, so this test gets a long
     * timeout.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 1200)
    public static void einde2KernJigsawPlek(GameTestHelper helper) {
        Einde2Test.Wereld w = Einde2Test.wereld(helper, SEED);
        // find a real Terugpoort start (rare; wander the spread grid)
        StructureSet set = helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE_SET)
                .getValue(Guhs.id("guheinde_terugpoort"));
        helper.assertTrue(set!=null && set.placement() instanceof RandomSpreadStructurePlacement,
                "the Terugpoort's set");
        // The cast relies on the instanceof check in the assert above: a failed assert throws
        // before this line runs.
        RandomSpreadStructurePlacement spread = (RandomSpreadStructurePlacement)set.placement();
        StructureStart start = null; ChunkPos chunk = null;
        // getPotentialStructureChunk divides its chunk arguments by the spacing, so rx*s and rz*s
        // pick the candidate chunk of region rx,rz. The grid covers regions x 3..11 and z -6..5,
        // which is 9 x 12 = 108 tries at most, and it stops at the first real start.
        int s = spread.spacing(), geprobeerd = 0;
        for (int rx = 3; rx<12 && start==null; rx++)
            for (int rz = -6; rz<6 && start==null; rz++) {
                chunk = spread.getPotentialStructureChunk(SEED, rx*s, rz*s);
                start = Einde2Test.start(w, "guheinde_terugpoort", chunk);
                geprobeerd++;
            }
        helper.assertTrue(start!=null, "a Terugpoort starts somewhere on the outer islands ("+geprobeerd+" spots tried)");

        // find the piece the anchor sits in, and check the position
        PoolElementStructurePiece stuk = (PoolElementStructurePiece)start.getPieces().get(0);
        // A marker built by hand with offset 5,4,5 and the piece name "guheinde_terugpoort".
        // Plekken.wereld must find the jigsaw piece of that name and add the offset in the piece's
        // own frame.
        Plekken.Plek anker = new Plekken.Plek("anker","prop",new BlockPos(5,4,5),0,null,List.of(),
                "guheinde_terugpoort",null,null,0,null,"");
        // Returns null when no piece of the start matches; the assert accepts only a position that
        // is not null and lies inside the first piece.
        BlockPos at = Plekken.wereld(start, anker);
        // The first piece is read as the start piece; the marker position must lie inside its
        // bounding box whatever rotation the piece got.
        helper.assertTrue(at!=null && stuk.getBoundingBox().isInside(at), "the marker lies in its piece: "+at+" in "+stuk.getBoundingBox());
        // and that's where the template does put it: its minimum corner is where the structure starts
        helper.assertTrue(at.getX()==chunk.getMinBlockX() && at.getZ()==chunk.getMinBlockZ(),
                "the anchor is where the structure starts (rotation "+stuk.getRotation()+"): "+at+" vs "+chunk);
        // alle gives one position for each matching piece. Only the start piece matches here, so
        // the list holds just the one position.
        helper.assertTrue(Plekken.alle(start, anker).equals(List.of(at)), "one such piece, one spot");

        // a piece that isn't there: no spot, never an error
        Plekken.Plek elders = new Plekken.Plek("elders","prop",BlockPos.ZERO,0,null,List.of(),
                "einde2_vesting/bestaat_niet",null,null,0,null,"");
        // An unknown piece name must give null from wereld and an empty list from alle, and must
        // not throw.
        helper.assertTrue(Plekken.wereld(start, elders)==null && Plekken.alle(start, elders).isEmpty(),
                "a piece this copy doesn't have: no spot");
        helper.succeed();
    }

    /**
     * Two structures are checked with full world-generation checks, so the timeout is long.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2KernGegarandeerd(GameTestHelper helper) {
        // a world of the stand-in biome Gatenkaasheuvels
        Einde2Test.Wereld w = Einde2Test.wereld(helper, SEED, Einde2Ids.GATENKAASHEUVELS);
        // The sample point 2000,2000 lies out on the outer islands; its biome must carry the
        // BUITENEILANDEN tag, or the guaranteed rings would have no biome to match.
        helper.assertTrue(Einde2Test.biome(w, 2000, 2000).is(Einde2Ids.BUITENEILANDEN),
                "the stand-in biomes are in guhs:einde2/buiteneilanden");
        for (String id : List.of("leegtehaven", "leeuwschildpad_eiland")) {
            // the checks pass, and Plekken names the same chunk as the search
            List<String> fouten = Einde2Test.controleer(w, id);
            helper.assertTrue(fouten.isEmpty(), id+": "+fouten);
            ChunkPos chunk = Einde2Test.gegarandeerd(w, id);
            LeegteBouwStructure bouw = Plekken.leegteBouw(helper.getLevel().registryAccess(), id);
            // The search in the test and Plekken.startChunk, fed the same chunk state and seed,
            // must name the same chunk. Code that points to a guaranteed structure then agrees
            // with where it is really placed.
            helper.assertTrue(chunk!=null && chunk.equals(Plekken.startChunk(helper.getLevel().registryAccess(),
                    w.state(), w.seed(), id)), id+": Plekken gives the ring position");
            // its own ring
            StructureSet set = helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE_SET)
                    .getValue(Guhs.id(id+"_gegarandeerd"));
            // The pattern match binds g only when the set uses GegarandeerdPlacement; the ring
            // must lie within 1200..2800 of the middle.
            helper.assertTrue(set.placement() instanceof GegarandeerdPlacement g
                    && g.minAfstand()>=1200 && g.maxAfstand()<=2800, id+": its ring");
            // The guaranteed structure's box, taken at the chunk found, must start at y 134 or
            // higher.
            helper.assertTrue(bouw.doos(chunk).minY()>=134, id+": in the high band");
        }
        // In a world built from one biome, Omashguh gets no guaranteed chunk, because it needs a
        // different biome.
        helper.assertTrue(Einde2Test.gegarandeerd(w, "omashguh")==null, "Omashguh only in the Kristalkaasklippen");
        helper.assertTrue(!Einde2Test.controleer(w, "omashguh").isEmpty(), "and the check reports it");
        helper.succeed();
    }

    /**
     * Places one small tile by hand to see how the ruim flag treats cells that the template leaves
     * unset.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2KernRuimeTegel(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The template einde2_test_tegel is 3 x 3 x 3, as the box assert below shows.
        Identifier tegel = Guhs.id("einde2_test_tegel");
        helper.assertTrue(level.getStructureManager().get(tegel).isPresent(), "the test tile exists");
        // stone in the box and in a row beside it
        for (int x = 0; x<=3; x++)
            for (int y = 1; y<=3; y++)
                for (int z = 1; z<=3; z++)
                    helper.setBlock(new BlockPos(x,y,z), Blocks.STONE);
        // The stone filled above covers relative x 0..3, y 1..3, z 1..3. That is the tile's box at
        // relative 1..3 plus one column of stone just west of it, at at.offset(-1, y, z).
        BlockPos at = helper.absolutePos(new BlockPos(1,1,1));
        // The last constructor argument is ruim: when it is true, the tile also empties the cells
        // of its box that the template does not set.
        LeegteBouwStructure.Stuk stuk = new LeegteBouwStructure.Stuk(level.getStructureManager(), tegel, at, true);
        BoundingBox box = stuk.getBoundingBox();
        // The piece's box is taken from the template size (3 x 3 x 3 from at), not from any given
        // size.
        helper.assertTrue(box.equals(BoundingBox.fromCorners(at, at.offset(2,2,2))), "the tile's box is its template: "+box);
        // ruim survives saving and loading
        CompoundTag tag = stuk.createTag(StructurePieceSerializationContext.fromLevel(level));
        // The tag only keeps ruim if Stuk writes it: loading the saved ruim piece must give true,
        // and a piece built with false must report false.
        helper.assertTrue(new LeegteBouwStructure.Stuk(level.getStructureManager(), tag).ruim()
                && !new LeegteBouwStructure.Stuk(level.getStructureManager(), tegel, at, false).ruim(), "ruim survives saving");
        // placed with ruim: the template's blocks, the ladder keeps hanging, the rest of the box is emptied
        stuk.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                level.getRandom(), box, ChunkPos.containing(at), at);
        // postProcess above runs the piece the way generation would, with its own box as the chunk
        // box, so every cell is handled in a single pass.
        Block lamp = BuiltInRegistries.BLOCK.getValue(Guhs.id("guh_kristal_lamp"));
        // 27 cells minus the lamp and the ladder leaves 25 cells that must become air.
        int lucht = 0;
        for (BlockPos p : BlockPos.betweenClosed(at, at.offset(2,2,2))) {
            BlockState state = level.getBlockState(p);
            if (p.equals(at))
                helper.assertTrue(state.is(lamp), "the lamp of the template");
            else if (p.equals(at.offset(1,1,1)))
                helper.assertTrue(state.is(Blocks.LADDER), "the ladder keeps hanging (the template's shape is kept): "+state);
            else { helper.assertTrue(state.isAir(), "everything else in the box is air: "+state+" at "+p); lucht++; }
        }
        // If even one cell kept its stone, lucht would be below 25; a cell that held something
        // other than air would already have failed the assert inside the loop.
        helper.assertTrue(lucht==25, "25 cells of rock emptied");
        // the stone outside the box is still standing
        for (int y = 0; y<=2; y++)
            helper.assertTrue(level.getBlockState(at.offset(-1,y,1)).is(Blocks.STONE), "rock outside the box stays");

        // without known shapes: the ladder is gone too — air
        for (BlockPos p : BlockPos.betweenClosed(at, at.offset(2,2,2))) level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        // The cells were cleared to air first. Placing the raw template with default
        // StructurePlaceSettings then sets the lamp, but the ladder cell ends up as air, unlike
        // the Stuk placement above, which keeps it.
        level.getStructureManager().get(tegel).orElseThrow().placeInWorld(level, at, at, new StructurePlaceSettings(),
                level.getRandom(), Block.UPDATE_CLIENTS);
        helper.assertTrue(level.getBlockState(at).is(lamp) && level.getBlockState(at.offset(1,1,1)).isAir(),
                "without known shapes the ladder is gone: "+level.getBlockState(at.offset(1,1,1)));

        // a tile without ruim empties nothing: unset cells stay rock
        for (BlockPos p : BlockPos.betweenClosed(at, at.offset(2,2,2))) level.setBlock(p, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        // The box is filled with stone again, and a tile without ruim is placed: only cells the
        // template sets may change.
        new LeegteBouwStructure.Stuk(level.getStructureManager(), tegel, at, false)
                .postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                        level.getRandom(), box, ChunkPos.containing(at), at);
        // The corner at offset 2,2,2 is a cell the template leaves unset, so it must still be
        // stone.
        helper.assertTrue(level.getBlockState(at).is(lamp) && level.getBlockState(at.offset(2,2,2)).is(Blocks.STONE), "no ruim: unset cells stay");
        helper.succeed();
    }

    /**
     * Several structures are checked with full world-generation checks, so the timeout is long.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2KernSponsPaar(GameTestHelper helper) {
        Einde2Test.Wereld w = Einde2Test.wereld(helper, SEED, Einde2Ids.GATENKAASHEUVELS);
        // Registry lookups below use this access; both structures must be leegte_bouw, or
        // leegteBouw would give null and the next assert would throw.
        RegistryAccess access = helper.getLevel().registryAccess();
        // the family passes the checks
        for (String id : Einde2Ids.SPONS_STRUCTUREN) {
            // Runs every check of Einde2Test on each sponge structure; the errors are shown in the
            // message.
            List<String> fouten = Einde2Test.controleer(w, id);
            helper.assertTrue(fouten.isEmpty(), id+": "+fouten);
        }
        // both empty their box; Schelpenstad is built next to Bikinibodem
        LeegteBouwStructure bikini = Plekken.leegteBouw(access, "bikinibodem"), schelp = Plekken.leegteBouw(access, "schelpenstad");
        // bij is the link to the neighbouring structure: Bikinibodem has none, and Schelpenstad's
        // link names guhs:bikinibodem.
        helper.assertTrue(bikini.ruim() && schelp.ruim() && bikini.bij().isEmpty() && schelp.bij().isPresent()
                && schelp.bij().get().structuur().equals(Guhs.id("bikinibodem")), "both empty their box; Schelpenstad stands next to Bikinibodem");
        // Bikinibodem has its ring, Schelpenstad one set with every chunk a candidate
        ChunkPos b = Einde2Test.gegarandeerd(w, "bikinibodem"), s = Einde2Test.gegarandeerd(w, "schelpenstad");
        // Bikinibodem's guaranteed set must use a ring of exactly 1600..3000.
        StructureSet ring = access.lookupOrThrow(Registries.STRUCTURE_SET).getValue(Guhs.id("bikinibodem_gegarandeerd"));
        helper.assertTrue(ring!=null && ring.placement() instanceof GegarandeerdPlacement g
                && g.minAfstand()==1600 && g.maxAfstand()==3000, "Bikinibodem's ring");
        // Schelpenstad has no guaranteed set. Its only set has spacing 1 and separation 0, which
        // makes every chunk a candidate; the structure itself then decides the one chunk, through
        // bijChunk.
        helper.assertTrue(access.lookupOrThrow(Registries.STRUCTURE_SET).getValue(Guhs.id("schelpenstad_gegarandeerd"))==null
                && access.lookupOrThrow(Registries.STRUCTURE_SET)
                        .getValue(Guhs.id("schelpenstad")).placement() instanceof RandomSpreadStructurePlacement r
                && r.spacing()==1 && r.separation()==0, "Schelpenstad's one set makes every chunk a candidate");
        // the offset: 224 east and 64 south of Bikinibodem's origin, same y
        helper.assertTrue(schelp.oorsprong(s).equals(bikini.oorsprong(b).offset(224,0,64)),
                "224 east and 64 south of Bikinibodem's origin: "+schelp.oorsprong(s)+" vs "+bikini.oorsprong(b));
        // bijChunk works in one direction only: from Bikinibodem's chunk it yields Schelpenstad's
        // chunk, and the reverse call yields null because Bikinibodem has no bij.
        helper.assertTrue(s.equals(schelp.bijChunk(bikini, b)) && bikini.bijChunk(schelp, s)==null,
                "bijChunk is the pure function behind it");
        // The offset from a ring of at least 1600 must still leave Schelpenstad's middle more than
        // 1216 blocks from 0,0.
        helper.assertTrue(Math.hypot(s.getMiddleBlockX(), s.getMiddleBlockZ())>1216, "still far outside the middle");
        // it starts there and only there: tiles that empty their box, no rim
        StructureStart start = Einde2Test.start(w, "schelpenstad", s);
        // allMatch is true only if every piece is a ruim Stuk, so any Rand in the start fails this
        // assert.
        helper.assertTrue(start!=null && start.getPieces().stream().allMatch(p -> p instanceof LeegteBouwStructure.Stuk t && t.ruim()),
                "it starts there, with tiles that empty their box and no rim");
        // A chunk 3 east and 2 north of s, and Bikinibodem's own chunk, must both give no start,
        // even though every chunk is a candidate.
        helper.assertTrue(Einde2Test.start(w, "schelpenstad", new ChunkPos(s.x()+3, s.z()-2))==null
                && Einde2Test.start(w, "schelpenstad", b)==null, "and in no other chunk");
        // the deep band starts at y=4
        BoundingBox doos = schelp.doos(s);
        // Schelpenstad's box begins exactly at y 4 and must end at y 117 or lower.
        helper.assertTrue(doos.minY()==4 && doos.maxY()<=117, "in the deep band: "+doos);
        helper.succeed();
    }

    /**
     * Searches several seeds for large empty boxes, so the timeout is the longest in this class.
     * Reading the JSON can throw IOException.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 6000)
    public static void einde2KernLeeg(GameTestHelper helper) throws java.io.IOException {
        ServerLevel level = helper.getLevel();
        Einde2Test.Wereld w = Einde2Test.wereld(helper, SEED, Einde2Ids.GATENKAASHEUVELS);
        // the real size: JSON from the resource path
        com.google.gson.JsonObject json;
        // The resource is read through the server's resource manager, so a datapack override would
        // be seen. Try-with-resources closes the reader even when parsing fails.
        try (java.io.BufferedReader reader = level.getServer().getResourceManager()
                .getResource(Guhs.id("worldgen/structure/bikinibodem.json")).orElseThrow().openAsReader()) {
            json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
        }
        // The leeg array is optional; when it is present, its first value must be 480.
        helper.assertTrue(json.get("ruim").getAsBoolean()
                && (!json.has("leeg") || json.getAsJsonArray("leeg").get(0).getAsInt()==480),
                "Bikinibodem empties its box; the real build asks for its box of 480 x 224 (the stand-in asked for none)");
        // a box asked for in the JSON survives the codec: columns every 32 blocks and on the far edges
        com.google.gson.JsonArray leeg = new com.google.gson.JsonArray();
        // The leeg value is replaced with [96, 64] before decoding. RegistryOps lets DIRECT_CODEC
        // resolve the registry references in the JSON.
        leeg.add(96); leeg.add(64); json.add("leeg", leeg);
        Structure structure = Structure.DIRECT_CODEC.parse(net.minecraft.resources.RegistryOps.create(
                com.mojang.serialization.JsonOps.INSTANCE, level.registryAccess()), json).getOrThrow();
        LeegteBouwStructure bouw = (LeegteBouwStructure)structure;
        // For 96 x 64 the columns lie every 32 blocks plus one on the far edge: x 0, 32, 64, 95
        // times z 0, 32, 63 gives 4 x 3 = 12. Round 1 allows 0 columns with terrain.
        helper.assertTrue(bouw.leegKolommen()==12 && bouw.leegMag(1)==0, "96 x 64: columns 0, 32, 64, 95 by 0, 32, 63; none may hold terrain");
        // 480 x 224 gives 16 x 8 = 128 columns. The allowances 128 x 5 % = 6.4 and 128 x 15 % =
        // 19.2 come out as 6 and 19, so the fraction is rounded down.
        helper.assertTrue(LeegteBouwStructure.kolommen(480, 224)==128
                && LeegteBouwStructure.leegMag(128,2)==6 && LeegteBouwStructure.leegMag(128,3)==19,
                "480 x 224: 16 x 8 columns; the relaxed rounds let terrain stand in 5 % and 15 % of them");
        // the structure starts exactly where terrein counts no terrain
        java.util.function.BiPredicate<ChunkPos, Boolean> klopt = (chunk, moet) ->
                structure.generate(Holder.direct(structure), level.dimension(), level.registryAccess(), w.generator(),
                        w.generator().getBiomeSource(), w.random(), level.getStructureManager(), w.seed(), chunk, 0,
                        w.hoogte(), structure.biomes()::contains).isValid()==moet;
        // The post-increments in the test below check only the first 3 free chunks and the first 6
        // chunks with terrain, but keep counting. For example, the first free chunk tests 0<3 and
        // leaves vrij at 1.
        int vrij = 0, vol = 0;
        search:
        for (int k = 0; k<400; k++) {
            // A 20 x 20 grid of chunks, 9 apart, from chunk 100,-150: k 0 is (100,-150), and k 21
            // is (109,-141).
            ChunkPos chunk = new ChunkPos(100+(k%20)*9, -150+(k/20)*9);
            // terrein counts how many columns of the build's box at its origin hold terrain; 0
            // means pure void.
            int staat = bouw.terrein(w.generator(), w.random(), w.hoogte(), bouw.oorsprong(chunk), Integer.MAX_VALUE);
            if (staat==0 ? vrij++<3 : vol++<6) {
                // klopt runs the real structure generation for the chunk and compares isValid()
                // with the expectation: a start only when terrein found no terrain.
                helper.assertTrue(klopt.test(chunk, staat==0),
                        "terrain in "+staat+" columns at "+chunk+": it starts only when there is none");
            }
            // The labelled break stops the loop as soon as both samples are full, so most of the
            // 400 chunks are never generated.
            if (vrij>=3 && vol>=6) break search;
        }
        // If the grid held only void or only islands, the test fails here instead of passing
        // without checking both cases.
        helper.assertTrue(vrij>=3 && vol>=6, "the sample holds both void and islands: "+vrij+" free, "+vol+" not");
        // a box of the real size, per seed: the round it takes
        java.util.List<Einde2Test.Wereld> werelden = new java.util.ArrayList<>();
        // One world per seed from Einde2Test.LEEG_SEEDS, all with the same single biome, so only
        // the seed changes.
        for (long seed : Einde2Test.LEEG_SEEDS) werelden.add(Einde2Test.wereld(helper, seed, Einde2Ids.GATENKAASHEUVELS));
        // The searches run in parallel, one per world. toList keeps the order of the list, so
        // index k still matches LEEG_SEEDS[k] in the log.
        java.util.List<Einde2Test.Leegte> gevonden = werelden.parallelStream()
                .map(wereld -> Einde2Test.zoekLeeg(wereld, 1600, 3000, 480, 224)).toList();
        StringBuilder log = new StringBuilder();
        for (int k = 0; k<gevonden.size(); k++) {
            Einde2Test.Leegte l = gevonden.get(k);
            // factor is the round in which the box was found, pogingen the number of spots tried,
            // and terrein out of kolommen the columns that held terrain.
            log.append(Einde2Test.LEEG_SEEDS[k]).append(": round x").append(l.factor())
                    .append(" after ").append(l.pogingen()).append(" spots, terrain in ")
                    .append(l.terrein()).append(" of ").append(l.kolommen()).append("; ");
        }
        // The per-seed results are logged even when every seed passes, so the spread over the
        // rounds can be read after a run.
        LogUtils.getLogger()
                .info("einde2: a box of 480 x 224 in the ring 1600-3000, per seed: {}", log);
        // factor 0 means no spot was found. Otherwise the terrain found must stay within the
        // allowance of that round, for example at most 6 of 128 in round 2.
        for (Einde2Test.Leegte l : gevonden)
            helper.assertTrue(l.factor()>0 && l.terrein()<=LeegteBouwStructure.leegMag(l.kolommen(), l.factor()),
                    "every seed has its spot: "+log);
        // a smaller box finds a place of pure void in the first round
        Einde2Test.Leegte klein = Einde2Test.zoekLeeg(w, 1600, 3000, 256, 160);
        // A box of 256 x 160 must succeed in round 1 (factor 1) with no terrain at all.
        helper.assertTrue(klein.factor()==1 && klein.terrein()==0, "a box of 256 x 160 finds a spot of pure void: "+klein);
        helper.succeed();
    }

    /**
     * Registers a temporary protected box and an exception, then sends real NeoForge events to see
     * what the protection handlers cancel.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2KernBescherming(GameTestHelper helper) {
        // a test area of 5 x 4 x 5 stands in for a build
        BlockPos pos = helper.absolutePos(new BlockPos(2,1,2));
        // The end stone at relative 2,1,2 is the single block the exception will allow; the box
        // spans relative 0..4, 0..3, 0..4, so 5 x 4 x 5.
        helper.setBlock(new BlockPos(2,1,2), Blocks.END_STONE);
        BoundingBox box = BoundingBox.fromCorners(helper.absolutePos(BlockPos.ZERO), helper.absolutePos(new BlockPos(4,3,4)));
        // TEST_AREAS is a static list that the protection reads; it is removed again in the
        // finally block, so the box does not protect later tests.
        Einde2Bescherming.TEST_AREAS.add(box);
        // An array so that the lambda below can see changes to the flag made later in this method.
        boolean[] mag = {false};
        // The exception allows a change only while mag[0] is true, and only at the end-stone
        // position; the player argument is not used.
        Einde2Bescherming.uitzondering("einde2_test", (p, at) -> mag[0] && at.equals(pos));
        ServerPlayer player = speler(helper);
        try {
            ServerLevel level = helper.getLevel();
            // The end stone's state is read once here and sent in every BreakBlockEvent below,
            // including the one for the block above.
            BlockState state = level.getBlockState(pos);
            // structuurBij names the structure that protects the position, here the name given to
            // the exception.
            helper.assertTrue(Einde2Bescherming.beschermd(level, pos)
                    && "einde2_test".equals(Einde2Bescherming.structuurBij(level, pos)), "the box is protected");
            // 20 blocks east lies outside the 5-wide box.
            helper.assertTrue(!Einde2Bescherming.beschermd(level, pos.offset(20,0,0)), "outside is free");

            // a bed inside the box stays whole
            helper.setBlock(new BlockPos(1,1,1), Blocks.PURPLE_BED);
            // A second bed outside the box, at relative 20,1,2, gives the negative case for a real
            // bed.
            helper.setBlock(new BlockPos(20,1,2), Blocks.PURPLE_BED);
            // Three cases: a bed inside the box, the end stone inside the box (not a bed), and a
            // bed outside it. Only the first may count.
            helper.assertTrue(Einde2Bescherming.bedBlijftHeel(level, helper.absolutePos(new BlockPos(1,1,1)))
                    && !Einde2Bescherming.bedBlijftHeel(level, pos)
                    && !Einde2Bescherming.bedBlijftHeel(level, helper.absolutePos(new BlockPos(20,1,2))),
                    "only a bed inside the box");
            // The beds are cleared so that the cake test below starts on empty cells.
            helper.setBlock(new BlockPos(1,1,1), Blocks.AIR);
            helper.setBlock(new BlockPos(20,1,2), Blocks.AIR);

            // so does a cake
            helper.setBlock(new BlockPos(1,1,1), Blocks.CAKE);
            // The same three cases as for the bed, now with cakes.
            helper.setBlock(new BlockPos(20,1,2), Blocks.CAKE);
            helper.assertTrue(Einde2Bescherming.taartBlijftHeel(level, helper.absolutePos(new BlockPos(1,1,1)))
                    && !Einde2Bescherming.taartBlijftHeel(level, pos)
                    && !Einde2Bescherming.taartBlijftHeel(level, helper.absolutePos(new BlockPos(20,1,2))),
                    "only a cake inside the box");
            helper.setBlock(new BlockPos(1,1,1), Blocks.AIR);
            helper.setBlock(new BlockPos(20,1,2), Blocks.AIR);

            // the decoration hurts nothing: a camp fire, a stalagmite, a hot floor
            net.minecraft.world.damagesource.DamageSources bronnen = level.damageSources();
            // Fall and generic damage stand for normal harm and must still count; only the three
            // decoration sources are exempt.
            helper.assertTrue(Einde2Bescherming.doetGeenPijn(bronnen.campfire())
                    && Einde2Bescherming.doetGeenPijn(bronnen.stalagmite())
                    && Einde2Bescherming.doetGeenPijn(bronnen.hotFloor())
                    && !Einde2Bescherming.doetGeenPijn(bronnen.fall())
                    && !Einde2Bescherming.doetGeenPijn(bronnen.generic()),
                    "a camp fire, a stalagmite and a hot floor are decoration");
            // Relative y 2 lies within the box's height of 0..3, so this pig stands inside the
            // protected box.
            net.minecraft.world.entity.animal.pig.Pig binnen =
                    helper.spawn(EntityType.PIG, new BlockPos(2,2,2));
            net.minecraft.world.entity.animal.pig.Pig buiten =
                    helper.spawn(EntityType.PIG, new BlockPos(20,2,2));
            // Both pigs are fresh, so the inside pig's health serves as the starting value for
            // both.
            float gezond = binnen.getHealth();
            // hurtServer must return false and leave health unchanged inside the box, so the
            // damage is refused and not just reduced.
            helper.assertTrue(!binnen.hurtServer(level, bronnen.campfire(), 2)
                    && binnen.getHealth()==gezond, "a camp fire in the box does not hurt");
            // Outside the box the same campfire damage must land and lower health below the
            // starting value.
            helper.assertTrue(buiten.hurtServer(level, bronnen.campfire(), 2)
                    && buiten.getHealth()<gezond, "outside the box it does");
            // The pigs are removed so they do not stay in the shared test level.
            binnen.discard(); buiten.discard();

            // against a normal player: neither break it nor build over it
            helper.assertTrue(NeoForge.EVENT_BUS.post(
                    new BreakBlockEvent(level, pos, state, player)).isCanceled(), "no breaking");
            // A place event one block above the end stone, still inside the box, with the survival
            // mock player as the one who places.
            BlockEvent.EntityPlaceEvent place = new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.dimension(), level, pos.above()),
                    Blocks.END_STONE.defaultBlockState(), player);
            // A cancelled event on the bus is what stops the block from being placed.
            helper.assertTrue(NeoForge.EVENT_BUS.post(place).isCanceled(), "no building");

            // an exception lets one player change one block, and nothing else
            mag[0] = true;
            // With the flag on, the exception lets the break at pos through for this player.
            helper.assertTrue(!NeoForge.EVENT_BUS.post(
                    new BreakBlockEvent(level, pos, state, player)).isCanceled(), "an exception lets this player change this block");
            // The block above is still refused, because the exception checks the exact position;
            // the end-stone state passed in makes no difference.
            helper.assertTrue(NeoForge.EVENT_BUS.post(
                    new BreakBlockEvent(level, pos.above(), state, player)).isCanceled(), "but no other block");
            // The flag is turned off again so the creative check below does not depend on the
            // exception.
            mag[0] = false;

            // a creative player may change it
            player.setGameMode(GameType.CREATIVE);
            // Creative mode alone must let the break through, with no exception.
            helper.assertTrue(!NeoForge.EVENT_BUS.post(
                    new BreakBlockEvent(level, pos, state, player)).isCanceled(), "creative players may change it");
        } finally {
            // The finally block runs even when an assert fails, so the test box never stays
            // protected.
            Einde2Bescherming.TEST_AREAS.remove(box);
            weg(helper, player);
        }
        helper.succeed();
    }

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2KernOntdektEnHaken(GameTestHelper helper) {
        // Two fresh players, so that discovery and advancements can be shown to be stored per
        // player.
        ServerPlayer a = speler(helper), b = speler(helper);
        // the real veil hides story structures from a fresh player, not outer islands
        java.util.function.BiPredicate<ServerPlayer, String> sluiers = Einde2Haken.VERBORGEN;
        // Checks the predicate that is installed by default, before this test replaces it.
        helper.assertTrue(sluiers.test(b, "ba_sing_guh") && !sluiers.test(b, "leegtehaven"),
                "the real veil hides a story structure from a fresh player, not an outer island");

        // no veil for the rest of the test
        Einde2Haken.VERBORGEN = (p, id) -> false;
        // VERBORGEN is a static field that the discovery code reads. It is set to always-false for
        // the rest of the test and restored from sluiers in the outer finally block.
        try {
        // A fresh player starts with an empty discovery list.
        helper.assertTrue(Einde2Ontdekt.ontdekt(a).isEmpty() && !Einde2Ontdekt.heeft(a, "leegtehaven"), "nothing found yet");
        // ontdek returns true only the first time a player finds a place; a second call for the
        // same place returns false.
        helper.assertTrue(Einde2Ontdekt.ontdek(a, "leegtehaven") && !Einde2Ontdekt.ontdek(a, "leegtehaven"), "new once");
        helper.assertTrue(Einde2Ontdekt.ontdek(a, "omashguh"), "a second place");
        // List.copyOf takes a snapshot; the comparison shows that discoveries keep the order in
        // which they were found, not an alphabetic order.
        helper.assertTrue(java.util.List.copyOf(Einde2Ontdekt.ontdekt(a)).equals(java.util.List.of("leegtehaven", "omashguh")), "in the order found");

        // per player, and a hidden advancement for the finder alone
        helper.assertTrue(Einde2Ontdekt.ontdekt(b).isEmpty(), "per player");
        // Each discovery is tied to an advancement named quest/einde2_gevonden_ plus the structure
        // id.
        net.minecraft.advancements.AdvancementHolder adv = helper.getLevel().getServer().getAdvancements()
                .get(Guhs.id("quest/einde2_gevonden_leegtehaven"));
        helper.assertTrue(adv!=null && a.getAdvancements().getOrStartProgress(adv).isDone()
                && !b.getAdvancements().getOrStartProgress(adv).isDone(), "the hidden advancement, only for the finder");
        // Every id in LEEGTE_STRUCTUREN must have such an advancement, so discovering any of them
        // has one to grant.
        for (String id : Einde2Ids.LEEGTE_STRUCTUREN)
            helper.assertTrue(helper.getLevel().getServer().getAdvancements()
                    .get(Guhs.id("quest/einde2_gevonden_"+id))!=null, "advancement of "+id);

        // the compass knows the visit, per player; a story structure is no compass place
        helper.assertTrue(Einde2Ontdekt.inKompas("leegtehaven") && SpelGroepen.structuurBezocht(a, "leegtehaven")
                && !SpelGroepen.structuurBezocht(b, "leegtehaven"), "the compass knows the visit, per player");
        // ontdek must still return true for a story structure, while it stays out of the compass
        // and out of SpelGroepen's visit record.
        helper.assertTrue(Einde2Ontdekt.ontdek(a, "ba_sing_guh") && !Einde2Ontdekt.inKompas("ba_sing_guh")
                && !SpelGroepen.structuurBezocht(a, "ba_sing_guh"), "a story structure is found, but it is no compass place");

        // a veil only hides until it's lifted
        java.util.function.BiPredicate<ServerPlayer, String> zichtbaar = Einde2Haken.VERBORGEN;
        // A second override, nested inside the first, hides one place from b only; the
        // always-false predicate is saved in zichtbaar and restored in the inner finally block.
        Einde2Haken.VERBORGEN = (p, id) -> p==b && id.equals("vuurnatie_hoofdstad");
        try {
            // A hidden place is neither recorded for b nor reported as new, while a finds it as
            // usual.
            helper.assertTrue(!Einde2Ontdekt.ontdek(b, "vuurnatie_hoofdstad") && !Einde2Ontdekt.heeft(b, "vuurnatie_hoofdstad")
                    && Einde2Ontdekt.ontdek(a, "vuurnatie_hoofdstad"), "hidden for b, not for a");
            // and no advancement for b either
            net.minecraft.advancements.AdvancementHolder verborgen = helper.getLevel().getServer().getAdvancements()
                    .get(Guhs.id("quest/einde2_gevonden_vuurnatie_hoofdstad"));
            // The hidden discovery must not grant b the advancement either.
            helper.assertTrue(verborgen!=null && !b.getAdvancements().getOrStartProgress(verborgen).isDone(),
                    "and no advancement for b");
        } finally { Einde2Haken.VERBORGEN = zichtbaar; }
        // Back on the always-false predicate, b's first discovery of the place returns true,
        // because the hidden attempt above left nothing behind.
        helper.assertTrue(Einde2Ontdekt.ontdek(b, "vuurnatie_hoofdstad"), "the veil is gone: now b finds it");

        // no start near these spots: nothing found
        helper.assertTrue(Einde2Ontdekt.bouwBij(helper.getLevel(), helper.absolutePos(new BlockPos(1, 180, 1)))==null
                && Einde2Ontdekt.bouwBij(helper.getLevel(), helper.absolutePos(new BlockPos(1, 20, 1)))==null, "no start, nothing found");

        // no portal lock by default; a lock refuses only who it names
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        // portaalGeweigerd returns a refusal message, or null when no lock refuses.
        helper.assertTrue(Einde2Haken.portaalGeweigerd(level, a)==null, "no portal lock");
        java.util.function.BiFunction<net.minecraft.server.level.ServerLevel, net.minecraft.world.entity.Entity, net.minecraft.network.chat.Component>
                slot = (l, e) -> e==a ? net.minecraft.network.chat.Component.literal("njeg") : null;
        // PORTAAL_SLOTEN is a static list of locks, each returning a message or null; this one is
        // removed in the finally block.
        Einde2Haken.PORTAAL_SLOTEN.add(slot);
        try {
            // The lock names only a, so b is still let through while it is in the list.
            helper.assertTrue(Einde2Haken.portaalGeweigerd(level, a)!=null
                    && Einde2Haken.portaalGeweigerd(level, b)==null, "a lock refuses who it names");
        } finally { Einde2Haken.PORTAAL_SLOTEN.remove(slot); }

        // the default hooks: nobody learnt an element, the workshop is shut, nothing is hidden
        helper.assertTrue(!Einde2Haken.ELEMENT_GELEERD.test(a, Einde2Ids.Element.LUCHT) && !Einde2Haken.WERKPLAATS_OPEN.test(a)
                && !Einde2Haken.VERBORGEN.test(a, "ba_sing_guh"), "nobody learnt an element, the workshop is shut, nothing is hidden");
        // With no lock, magNaarGuheinde is true and portaalRedenen gives an empty list.
        helper.assertTrue(Einde2Haken.magNaarGuheinde(level, a) && Einde2Haken.portaalRedenen(level, a).isEmpty(),
                "no lock: everybody may go");
        // with more locks: every reason, not just the first
        java.util.function.BiFunction<net.minecraft.server.level.ServerLevel, net.minecraft.world.entity.Entity, net.minecraft.network.chat.Component>
                een = (l, e) -> e==a ? net.minecraft.network.chat.Component.literal("een") : null,
                twee = (l, e) -> net.minecraft.network.chat.Component.literal("twee");
        // The order in which the locks are added is the order in which their reasons are expected
        // below.
        Einde2Haken.PORTAAL_SLOTEN.add(een);
        Einde2Haken.PORTAAL_SLOTEN.add(twee);
        try {
            // b is refused by twee alone, so a single non-null lock is enough.
            helper.assertTrue(!Einde2Haken.magNaarGuheinde(level, a) && !Einde2Haken.magNaarGuheinde(level, b),
                    "one lock is enough to refuse");
            // portaalRedenen collects every non-null message in list order. portaalGeweigerd gives
            // the first of them, "een" for a.
            helper.assertTrue(Einde2Haken.portaalRedenen(level, a).stream().map(net.minecraft.network.chat.Component::getString).toList()
                    .equals(java.util.List.of("een", "twee"))
                    && Einde2Haken.portaalRedenen(level, b).stream().map(net.minecraft.network.chat.Component::getString).toList()
                    .equals(java.util.List.of("twee"))
                    && Einde2Haken.portaalGeweigerd(level, a).getString().equals("een"),
                    "every reason, in the order the locks were added");
        } finally { Einde2Haken.PORTAAL_SLOTEN.remove(een); Einde2Haken.PORTAAL_SLOTEN.remove(twee); }
        // the lists of big and small stories
        helper.assertTrue("guheinde".equals("guheinde") && Einde2Haken.GROTE_VERHALEN.size()==6
                && Einde2Haken.KLEINE_VERHALEN.size()==14
                && Einde2Haken.GROTE_VERHALEN.stream().noneMatch(Einde2Haken.KLEINE_VERHALEN::contains),
                "six big stories, fourteen small ones");
        // With the default hooks, no big story is finished and no recipe is known; GEVECHT_BEGINT
        // must hold at least one entry.
        helper.assertTrue(Einde2Haken.groteVerhalenKlaar(a)==0 && !Einde2Haken.KNABBELBURGER_RECEPT.test(a)
                && !Einde2Haken.GEVECHT_BEGINT.isEmpty(),
                "no story finished, no recipe, the entrance scene is wired");

        // the counter of big stories, per player
        java.util.function.BiPredicate<ServerPlayer, String> oud = Einde2Haken.VERHAAL_KLAAR;
        // This override marks every id beginning with "guhvatar_", and "omashguh", as done for a
        // only. The count of 4 then means exactly four GROTE_VERHALEN entries match.
        Einde2Haken.VERHAAL_KLAAR = (p, id) -> p==a && (id.startsWith("guhvatar_") || id.equals("omashguh"));
        try {
            helper.assertTrue(Einde2Haken.groteVerhalenKlaar(a)==4 && Einde2Haken.groteVerhalenKlaar(b)==0,
                    "the counter of big stories, per player");
        } finally { Einde2Haken.VERHAAL_KLAAR = oud; }
    } finally { Einde2Haken.VERBORGEN = sluiers; weg(helper, a); weg(helper, b); }
        // Both players have been removed in the finally block before the test reports success.
        helper.succeed();
    }

    /**
     * Checks registry contents and the Guhdex lists for the new einde2 entries, with no world
     * generation.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2KernSkelet(GameTestHelper helper) {
        // The live registry access, used below for the structure and biome registries.
        RegistryAccess access = helper.getLevel().registryAccess();
        // the 29 new Guhdex pages
        helper.assertTrue(GuhDex.NIEUW_EINDE2.size()==29, "29 new pages");
        // Each entry of NIEUW_EINDE2 must name a GuhVariant constant; valueOf throws for a name
        // that is not a constant, which fails the test.
        for (String naam : GuhDex.NIEUW_EINDE2) {
            GuhVariant v = GuhVariant.valueOf(naam);
            helper.assertTrue(GuhDex.ENTRIES.contains(v), naam+" is in the Guhdex");
            // a biome guh counts; a creature page is a bonus page
            helper.assertTrue(GuhDex.TELLEND.contains(v)==v.isBuitenGuh()
                    && GuhDex.TELLEND.contains(v)==GuhDex.TELLEND_EINDE2.contains(v)
                    && GuhDex.EXTRA.contains(v)==v.isCharacter(),
                    naam+": a biome guh counts, a creature page is a bonus page");
            // Creature pages and tameable variants have different requirements, chosen by
            // isCharacter.
            if (v.isCharacter()) {
                // a creature page has its own entity
                helper.assertTrue(GuhDex.isCreaturePage(v)
                        && BuiltInRegistries.ENTITY_TYPE.containsKey(Guhs.id(v.id())),
                        naam+": a creature page with its entity");
            } else {
                // A variant that is not a character must be tameable and must have its own bones
                // entry, both in VARIANT_BONES and in its own bones.
                helper.assertTrue(GuhDex.TAMEABLE.contains(v)
                        && GuhVariant.VARIANT_BONES.contains(v.id())
                        && v.bones.contains(v.id()),
                        naam+": a tameable variant with its own bones");
            }
        }
        // the new guhs sit between PINGUH and REISGUH, the creature pages right before BLUBGUH
        helper.assertTrue(GuhVariant.KORSTGUH.ordinal()==GuhVariant.PINGUH.ordinal()+1
                && GuhVariant.KOORGUH.ordinal()==GuhVariant.REISGUH.ordinal()-1,
                "the six guhs sit between PINGUH and REISGUH");
        // The constant just before BLUBGUH in the enum order must be GERRIT, so the creature pages
        // end right there.
        helper.assertTrue(GuhVariant.values()[GuhVariant.BLUBGUH.ordinal()-1]==GuhVariant.GERRIT,
                "the creature pages come last (before the 1.8.0 pages)");

        // an old Guhkenner: full but for the six new guhs
        ServerPlayer oud = speler(helper), nieuw = speler(helper);
        // Both players are removed in the finally block, even if an assert fails.
        try {
            // Changes the seen set of the old player's world data directly, without going through
            // the usual discovery path.
            java.util.Set<GuhVariant> gezien = GuhWorldData.get(helper.getLevel().getServer()).player(oud.getUUID()).seen;
            // Adding every counting variant and then removing the six new ones makes a Guhdex that
            // is complete except for einde2.
            gezien.addAll(GuhDex.TELLEND);
            gezien.removeAll(GuhDex.TELLEND_EINDE2);
            // vol must be false and volZonderEinde2 true for this set; TELLEND_EINDE2 holds
            // exactly six variants.
            helper.assertTrue(!GuhDex.vol(gezien) && GuhDex.volZonderEinde2(gezien)
                    && GuhDex.TELLEND_EINDE2.size()==6, "full, but for the six new guhs");
            // the login has looked for both; the old Guhkenner is remembered, the new player is not
            helper.assertTrue(GuhQuests.saved(oud).getBooleanOr("guhs_einde2_kenner_gekeken", false)
                    && GuhQuests.saved(nieuw).getBooleanOr("guhs_einde2_kenner_gekeken", false), "the login looks, once");
            // Removing the flag makes onthoudKennerEinde2 look again, now at the prepared seen
            // set.
            GuhQuests.saved(oud).remove("guhs_einde2_kenner_gekeken");
            GuhDex.onthoudKennerEinde2(oud);
            // Only the player whose Guhdex was complete without einde2 gets the guhs_guhkenner_oud
            // flag.
            helper.assertTrue(GuhQuests.saved(oud).getBooleanOr("guhs_guhkenner_oud", false)
                    && !GuhQuests.saved(nieuw).getBooleanOr("guhs_guhkenner_oud", false),
                    "the old Guhkenner is remembered, a new player is not");
            // looking again after the login changes nothing
            GuhWorldData.get(helper.getLevel().getServer()).player(nieuw.getUUID()).seen.addAll(gezien);
            // nieuw still has its flag from the login, so this later call must not mark it, even
            // with a now complete seen set.
            GuhDex.onthoudKennerEinde2(nieuw);
            helper.assertTrue(!GuhQuests.saved(nieuw).getBooleanOr("guhs_guhkenner_oud", false),
                    "looked at once: later is too late");
        } finally { weg(helper, oud); weg(helper, nieuw); }

        // the einde tab of the Superkompas
        SuperkompasItem.Category einde = SuperkompasItem.CATEGORIES.stream()
                .filter(c -> c.id().equals("einde")).findFirst().orElseThrow();
        // The structure registry, used to check the type and tags of each compass entry.
        Registry<Structure> structures = access.lookupOrThrow(Registries.STRUCTURE);
        // The einde tab is found by its id; orElseThrow above fails the test if no such tab
        // exists.
        helper.assertTrue(einde.structures().contains("mika_vesting"), "the Mika-vesting is in the compass");
        for (String id : Einde2Ids.ZIJ_STRUCTUREN) {
            helper.assertTrue(einde.structures().contains(id), id+" is in the compass");
            // Each side structure must be a LeegteBouwStructure and carry the ZIJ tag.
            helper.assertTrue(structures.getValue(Guhs.id(id)) instanceof LeegteBouwStructure, id+" is a guhs:leegte_bouw");
            helper.assertTrue(structures.get(Guhs.id(id)).orElseThrow().is(Einde2Ids.ZIJ), id+" is in guhs:einde2/zij");
            // A side structure counts as having a sidecar when its "aankomst" marker can be read.
            helper.assertTrue(Plekken.plek(id, "aankomst")!=null, id+" has a sidecar");
        }
        // story structures are in no compass tab
        for (String id : Einde2Ids.VERHAAL_STRUCTUREN)
            helper.assertTrue(SuperkompasItem.CATEGORIES.stream().noneMatch(c -> c.structures().contains(id)),
                    id+" is in no compass tab");
        // of the pair only Bikinibodem is in the compass
        helper.assertTrue(einde.structures().contains("bikinibodem") && !Einde2Ontdekt.inKompas("schelpenstad"),
                "Bikinibodem is in the compass, Schelpenstad is not (the road leads there)");
        // the sponsguh structures: their tag and sidecar
        for (String id : Einde2Ids.SPONS_STRUCTUREN) {
            // The same checks for the sponge structures, now against the SPONSGUH tag.
            helper.assertTrue(structures.getValue(Guhs.id(id)) instanceof LeegteBouwStructure, id+" is a guhs:leegte_bouw");
            helper.assertTrue(structures.get(Guhs.id(id)).orElseThrow().is(Einde2Ids.SPONSGUH), id+" is in guhs:einde2/sponsguh");
            helper.assertTrue(Plekken.plek(id, "aankomst")!=null, id+" has a sidecar");
        }
        // LEEGTE_STRUCTUREN must hold 14 ids, and every sponge structure must be among them.
        helper.assertTrue(Einde2Ids.LEEGTE_STRUCTUREN.size()==14
                && Einde2Ids.LEEGTE_STRUCTUREN.containsAll(Einde2Ids.SPONS_STRUCTUREN), "fourteen big places");

        // the new blocks with their items, and the food
        for (String id : List.of("karen", "krokante_grill", "besteltafel", "vruchthuis_wand",
                "vruchthuis_dak", "vruchthuis_raam", "vruchthuis_deur",
                "bellenblaas", "spooklantaarn", "zeepbel", "bubbelstroom", "bloemwolk"))
            helper.assertTrue(BuiltInRegistries.BLOCK.containsKey(Guhs.id(id))
                    && BuiltInRegistries.ITEM.containsKey(Guhs.id(id)), "block and item "+id);
        // The two foods exist only as items, so they are checked apart from the blocks.
        helper.assertTrue(BuiltInRegistries.ITEM.containsKey(Guhs.id("knabbelburger"))
                && BuiltInRegistries.ITEM.containsKey(Guhs.id("kwallenjam")), "the food");

        // every element place is a side place
        helper.assertTrue(Einde2Ids.ELEMENT_VAN.keySet().stream().allMatch(Einde2Ids.ZIJ_STRUCTUREN::contains),
                "the element places are side places");

        // the outer biomes with their guh; the main island has none
        Registry<Biome> biomes = access.lookupOrThrow(Registries.BIOME);
        // Every outer biome must exist, carry the BUITENEILANDEN tag and be either common or rare:
        // the != makes both tags, or neither, fail.
        for (ResourceKey<Biome> key : Einde2Ids.BUITEN) {
            Holder.Reference<Biome> biome = biomes.get(key).orElse(null);
            helper.assertTrue(biome!=null && biome.is(Einde2Ids.BUITENEILANDEN)
                    && biome.is(Einde2Ids.GEWOON)!=biome.is(Einde2Ids.ZELDZAAM),
                    key.identifier()+": an outer biome, common or rare");
            // Biomeguhs.variantVoor must give each outer biome a variant whose id ends in "guh".
            helper.assertTrue(Biomeguhs.variantVoor(key)!=null
                    && Biomeguhs.variantVoor(key).id().endsWith("guh"), key.identifier()+" has its guh");
        }
        // GUHEINDE must lack the outer-island tag, and variantVoor must give it null.
        helper.assertTrue(!biomes.get(Einde2Ids.GUHEINDE).orElseThrow().is(Einde2Ids.BUITENEILANDEN)
                && Biomeguhs.variantVoor(Einde2Ids.GUHEINDE)==null, "the main island is no outer biome and has no guh of its own");
        // per element one biome tag
        for (Einde2Ids.Element e : Einde2Ids.Element.values())
            helper.assertTrue(biomes.get(e.biome()).orElseThrow().is(
                    net.minecraft.tags.TagKey.create(Registries.BIOME,
                            Guhs.id("einde2/"+e.name().toLowerCase(java.util.Locale.ROOT)))),
                    e+": its biome tag");

        // kaaskorst is island ground
        helper.assertTrue(BuiltInRegistries.BLOCK.getValue(Guhs.id("kaaskorst")).defaultBlockState()
                .is(Einde2Ids.EILANDGROND), "kaaskorst is island ground");
        // Every loop above fails at its first wrong entry, so reaching this line means each list
        // checked was complete.
        helper.succeed();
    }

    /**
     * Creates each einde2 creature and checks its special behaviour, and checks that the spawn
     * markers of the buildings name real entity types.
     */
    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2KernSamen(GameTestHelper helper) {
        // The level in which the creatures below are created and placed.
        ServerLevel level = helper.getLevel();

        // a knabbelkoorvrucht holds a real Kaasmijt
        var kaasmijt = Kaasmijten.zet(level, helper.absoluteVec(new Vec3(2.5, 2, 2.5)));
        // The position 2.5,2,2.5 is the centre of a block; zet returns the created entity or null.
        helper.assertTrue(kaasmijt!=null && kaasmijt.getType()==E2MikasFeature.KAASMIJT.get(),
                "a knabbelkoorvrucht can hold a real Kaasmijt");
        kaasmijt.discard();

        // kruimelzand carries only the Duinguh on top
        helper.setBlock(new BlockPos(2,2,2), E2BiomesFeature.KRUIMELZAND.get());
        // The collision shape of kruimelzand depends on which entity is asking, so it is read for
        // two guhs standing beside it.
        BlockPos zand = helper.absolutePos(new BlockPos(2,2,2));
        GuhEntity duin = helper.spawn(ModEntities.GUH.get(), new BlockPos(4,2,4));
        GuhEntity korst = helper.spawn(ModEntities.GUH.get(), new BlockPos(4,2,2));
        duin.setVariant(GuhVariant.DUINGUH);
        korst.setVariant(GuhVariant.KORSTGUH);
        BlockState staat = level.getBlockState(zand);
        // A full block height of 1 for the Duinguh and less than 1 for the Korstguh; the second
        // one sinks in.
        helper.assertTrue(staat.getCollisionShape(level, zand, CollisionContext.of(duin)).max(Direction.Axis.Y)==1
                && staat.getCollisionShape(level, zand, CollisionContext.of(korst)).max(Direction.Axis.Y)<1,
                "only the Duinguh stands on top of kruimelzand");
        // The guhs and the block are removed, so the later checks start on an empty test area.
        duin.discard(); korst.discard();
        helper.setBlock(new BlockPos(2,2,2), net.minecraft.world.level.block.Blocks.AIR);

        // the Schuilguh turns with the structure piece
        SchuilguhEntity schuil = E2MikasFeature.SCHUILGUH.get()
                .create(level, EntitySpawnReason.STRUCTURE);
        // EntityType.create may return null; the assert stops the test before any call on it.
        helper.assertTrue(schuil!=null, "a Schuilguh");
        schuil.setAttachFace(Direction.NORTH);
        schuil.rotate(net.minecraft.world.level.block.Rotation.CLOCKWISE_90);
        // A clockwise quarter turn takes NORTH to EAST.
        helper.assertTrue(schuil.attachFace()==Direction.EAST, "the wall it holds turns with the piece");
        schuil.setAttachFace(Direction.UP);
        schuil.rotate(net.minecraft.world.level.block.Rotation.CLOCKWISE_180);
        // A face of UP is not changed by a horizontal rotation, even a half turn.
        helper.assertTrue(schuil.attachFace()==Direction.UP, "a ceiling stays a ceiling");

        // the spawn points: every sidecar of the buildings (incl. the Mika-vesting and the deco builds)
        // names entity types that exist
        java.util.List<String> bouwsels = new java.util.ArrayList<>(Einde2Ids.LEEGTE_STRUCTUREN);
        // The Mika-vesting and the deco builds are added to the list so their sidecars are checked
        // too.
        bouwsels.add("mika_vesting");
        bouwsels.addAll(nl.qualero.guhs.feature.einde2.deco.E2DecoFeature.BOUWSELS);
        // Counts the markers that name an entity, for the lower limit checked after the loop.
        int wezens = 0;
        for (String id : bouwsels) {
            helper.assertTrue(!Plekken.van(id).isEmpty(), id+" has a sidecar");
            for (Plekken.Plek plek : Plekken.van(id).values()) {
                // Markers without an entity, such as zones, paths and rings, are skipped.
                if (plek.entity()==null) continue;
                // getOptional yields empty for an unknown id; the assert below then fails with the
                // building and marker named.
                EntityType<?> soort = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(plek.entity())).orElse(null);
                helper.assertTrue(soort!=null, id+"/"+plek.id()+": the entity type "+plek.entity()+" exists");
                // and the real creature does stand there, not the stand-in
                Entity wezen = soort.create(level, EntitySpawnReason.STRUCTURE);
                // The created entity must not be an Einde2Plaatshouder, so each marker names its
                // real creature.
                helper.assertTrue(wezen!=null && !(wezen instanceof Einde2Plaatshouder),
                        id+"/"+plek.id()+": "+plek.entity()+" is the real creature");
                wezens++;
            }
        }
        // At least 40 creature markers are required over all the buildings.
        helper.assertTrue(wezens>=40, "the buildings name their creatures ("+wezens+")");
        // the wild kinds of einde2
        helper.assertTrue(WildeDieren.soorten().containsAll(
                List.of(E2MikasFeature.ENDER_MIKA.get(), E2MikasFeature.KAASMIJT.get(),
                        E2ZweversFeature.KRUIMELKWAL.get(), E2ZweversFeature.LEEGTEWALVISGUH.get(),
                        E2ZweversFeature.DAS_MOLGUH.get())), "the wild kinds of einde2");
        // All checks passed; the Kaasmijt and both guhs were already removed above.
        helper.succeed();
    }
}
