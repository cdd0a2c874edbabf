/*
 * Game tests for the Geestenwereld feature, all in one batch. They check the registered dimension,
 * biome and feature, and read the build's blocks straight from its structure tiles through the
 * cached Tegels reader, comparing them with the markers that Plekken returns. Behaviour tests
 * register a temporary Geestenwereld.TestGebied around the test room and drive the real handlers
 * with a survival mock player: event bus posts, block use, and Geestenwereld.onthoud, terug and
 * vangOp. Every test that registers an area or makes a mock player removes it in a finally block,
 * so a failed assertion leaves no state behind for later tests. Resident tests compare the
 * Bewoners tables with the markers and the entity registry.
 */
package nl.qualero.guhs.feature.einde2.geestenwereld;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De Geestenwereld: de dimensie, de bouw en zijn plekken, de bescherming, de terugreis, de leegte,
 * de lotuspuzzel en de bewoners.
 */
public class E2GeestenwereldGameTests {

    /**
     * Batch name shared by every test here.
     */
    private static final String BATCH = "einde2_geestenwereld";
    /**
     * Template of the test room. The tests expect a meditation stone at relative (2,2,2) and a
     * puzzle tile turned once at relative (4,1,6).
     */
    private static final String KAMER = "einde2_geestenwereld_test_kamer";
    /**
     * Template for tests that need no blocks of their own and read only registries, markers and
     * tiles.
     */
    private static final String EMPTY = "empty";

    /**
     * Survival mode matters because the protection test shows that a creative player may still
     * break blocks, so the rules for normal play are only exercised in survival.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    /**
     * Removes the mock player at once, so it does not stay in the shared test level after the
     * test.
     */
    private static void weg(GameTestHelper helper, ServerPlayer p) {
        helper.getLevel().removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
    }

    /**
     * Zet een testgebied rond de testruimte (8 blokken hoger en lager) dat als Geestenwereld geldt,
     * met de gegeven aankomst en leegtegrens.
     */
    private static Geestenwereld.TestGebied gebied(GameTestHelper helper, Vec3 aankomst, int leegteY) {
        AABB doos = helper.getBounds().inflate(0, 8, 0);
        Geestenwereld.TestGebied g = new Geestenwereld.TestGebied(helper.getLevel().dimension(), doos, aankomst, leegteY);
        // The area is in force from here on. Callers must undo it with
        // Geestenwereld.testGebiedWeg, which each test does in its finally block.
        Geestenwereld.testGebied(g);
        return g;
    }

    // --- de wereld ----------------------------------------------------------------------------

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2GeestenwereldDimensie(GameTestHelper helper) {
        RegistryAccess access = helper.getLevel().registryAccess();

        // Checks that the key exists first. The value is then fetched separately so its properties
        // can be inspected.
        helper.assertTrue(access.lookupOrThrow(Registries.DIMENSION_TYPE)
                        .get(ResourceKey.create(Registries.DIMENSION_TYPE, Guhs.id("geestenwereld"))).isPresent(),
                "the dimension type guhs:geestenwereld");
        DimensionType type = access.lookupOrThrow(Registries.DIMENSION_TYPE).getValue(Guhs.id("geestenwereld"));
        // The null check makes a missing type fail this assertion instead of throwing.
        helper.assertTrue(type != null && type.hasFixedTime() && !type.hasCeiling(), "no day and night, no ceiling");

        helper.assertTrue(access.lookupOrThrow(Registries.BIOME)
                        .get(ResourceKey.create(Registries.BIOME, Guhs.id("geestenwereld"))).isPresent(),
                "the biome guhs:geestenwereld");

        helper.assertTrue(access.lookupOrThrow(Registries.PLACED_FEATURE)
                        .get(ResourceKey.create(Registries.PLACED_FEATURE, Guhs.id("einde2_geestenwereld_stukken"))).isPresent(),
                "the placed feature that puts the build down");
        // The registry entry must be a GeestBouw instance, not merely present.
        helper.assertTrue(BuiltInRegistries.FEATURE.getValue(Guhs.id("einde2_geestenwereld_stukken")) instanceof GeestBouw,
                "the feature type");
        helper.assertTrue(GeestBouw.versie() > 1, "the build has a version: " + GeestBouw.versie());

        // De bouw staat op een vaste plek, en zijn tegels vallen samen met de chunks.
        Plekken.Blad blad = Plekken.blad("geestenwereld");
        // The sidecar read through Plekken.blad must say the build sits at a fixed spot ("vast")
        // with size 608 on X and 160 on Y.
        helper.assertTrue(blad.soort().equals("vast") && blad.grootte().getX() == 608 && blad.grootte().getY() == 160,
                "the sidecar of a build at a fixed spot: " + blad.soort() + " " + blad.grootte());
        // floorMod is used instead of % so negative coordinates work too. For example, -8 % 16
        // gives -8, but floorMod gives 8, so both correctly fail the check.
        helper.assertTrue(Math.floorMod(Geestenwereld.OORSPRONG.getX(), 16) == 0
                        && Math.floorMod(Geestenwereld.OORSPRONG.getZ(), 16) == 0,
                "the tiles line up with the chunks");
        // Probes both edges of the build. The origin's chunk and chunk (18,18) must be inside,
        // while chunk X 19 and chunk X -20 lie just beyond the edges.
        helper.assertTrue(GeestBouw.inBouw(ChunkPos.containing(Geestenwereld.OORSPRONG), Geestenwereld.OORSPRONG)
                        && GeestBouw.inBouw(new ChunkPos(18, 18), Geestenwereld.OORSPRONG)
                        && !GeestBouw.inBouw(new ChunkPos(19, 0), Geestenwereld.OORSPRONG)
                        && !GeestBouw.inBouw(new ChunkPos(-20, 0), Geestenwereld.OORSPRONG),
                "the build covers chunks -19..18");
        helper.succeed();
    }

    /** Leest de blokken van de bouw rechtstreeks uit de tegels (32 bij 32), per tegel gecachet. */
    static final class Tegels {

        /**
         * Server template manager; lees loads each tile from it by the name GeestBouw.tile(i, j).
         */
        private final StructureTemplateManager manager;
        /** "i_j" &#8594; plek in de tegel &#8594; blok met toestand; null als de tegel ontbreekt. */
        private final Map<String, Map<BlockPos, String>> cache = new HashMap<>();

        Tegels(ServerLevel level) {
            this.manager = level.getServer().getStructureManager();
        }

        /** Het blok op deze plek, met toestand, of leeg als er geen tegel ligt. */
        String blok(BlockPos p) {
            // Tiles are 32 blocks wide on X and Z. For example, x = -5 gives i = floorDiv(-5, 32)
            // = -1, where plain division would give 0.
            int i = Math.floorDiv(p.getX(), 32);
            int j = Math.floorDiv(p.getZ(), 32);
            // The key "i_j" lets each tile be parsed at most once. For the example above with z =
            // 40, the key is "-1_1".
            Map<BlockPos, String> tile = cache.computeIfAbsent(i + "_" + j, k -> lees(i, j));
            // An empty string means there is no tile here; bestaat and the overlay check rely on
            // this.
            if (tile == null) return "";
            // Converts to tile-local coordinates: x = -5 in tile -1 becomes 27, and z = 40 in tile
            // 1 becomes 8. Y is kept because tiles are split only on X and Z. Positions absent
            // from the tile's block list read as air.
            return tile.getOrDefault(new BlockPos(p.getX() - i * 32, p.getY(),
                            p.getZ() - j * 32), "minecraft:air");
        }

        /** E&#233;n eigenschap van dit blok, als tekst, of leeg als het blok haar niet heeft. */
        String staat(BlockPos p, String prop) {
            String b = blok(p);
            // Searches for "prop=" in the text form built by lees. A block without properties, or
            // with no tile, has no match and yields an empty string.
            int at = b.indexOf(prop + "=");
            if (at < 0) return "";
            int eind = b.indexOf(',', at);
            int haak = b.indexOf(']', at);
            // The value ends at the next comma, or at the closing bracket if this is the last
            // property. For "x:y[draai=2,z=3]" and prop "draai", this gives "2".
            int tot = eind < 0 ? haak : Math.min(eind, haak);
            // Skips the property name and the "=" sign.
            return b.substring(at + prop.length() + 1, tot);
        }

        /** Ligt er op deze plek een tegel? */
        boolean bestaat(BlockPos p) {
            // Any air or block inside a tile counts; only a missing tile gives false.
            return !blok(p).isEmpty();
        }

        private Map<BlockPos, String> lees(int i, int j) {
            Optional<StructureTemplate> t = manager.get(GeestBouw.tile(i, j));
            if (t.isEmpty()) return null;
            // Saving the template to NBT exposes its "palette" and "blocks" lists, which are read
            // below.
            CompoundTag nbt = t.get().save(new CompoundTag());
            ListTag palette = nbt.getListOrEmpty("palette");
            String[] namen = new String[palette.size()];
            for (int k = 0; k < palette.size(); k++) {
                CompoundTag e = palette.getCompoundOrEmpty(k);
                // Each palette entry becomes "name[key=value,...]", or just the name if it has no
                // properties.
                StringBuilder s = new StringBuilder(e.getStringOr("Name", ""));
                CompoundTag props = e.getCompoundOrEmpty("Properties");
                if (!props.isEmpty()) {
                    s.append('[');
                    // Keys are sorted so the text is stable, for example "[a=1,b=2]", which keeps
                    // is and staat comparisons predictable.
                    List<String> keys = props.keySet().stream().sorted().toList();
                    for (int n = 0; n < keys.size(); n++)
                        s.append(n > 0 ? "," : "").append(keys.get(n)).append('=')
                                .append(props.getStringOr(keys.get(n), ""));
                    s.append(']');
                }
                namen[k] = s.toString();
            }
            Map<BlockPos, String> uit = new HashMap<>();
            // Each block entry holds a tile-relative "pos" list of three ints and a "state" index
            // into the palette names built above.
            ListTag blokken = nbt.getListOrEmpty("blocks");
            for (int k = 0; k < blokken.size(); k++) {
                CompoundTag b = blokken.getCompoundOrEmpty(k);
                ListTag pos = b.getListOrEmpty("pos");
                uit.put(new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                        namen[b.getIntOr("state", 0)]);
            }
            return uit;
        }
    }

    /** Is dit blok het gegeven blok, met welke toestand ook? */
    private static boolean is(String blok, String id) {
        // Matches the bare id or the id followed by a state list. So "guhs:meditatiesteen[x=1]"
        // matches, but "guhs:meditatiesteen_klein" does not.
        return blok.equals(id) || blok.startsWith(id + "[");
    }

    // --- het eiland ---------------------------------------------------------------------------

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void einde2GeestenwereldZones(GameTestHelper helper) {
        // Markers keyed by id. The lookups below use get without a null check where an earlier
        // assertion has already required the key.
        Map<String, Plekken.Plek> plekken = Plekken.van("geestenwereld");
        Tegels t = new Tegels(helper.getLevel());

        // Elke zone heeft een zonemerk, een plek en een meditatiesteen.
        for (String zone : Geestenwereld.ZONES) {
            // Every zone needs all three markers, so the get calls on the next lines find an
            // entry.
            for (String m : List.of("zone_" + zone, "plek_" + zone, "meditatiesteen_" + zone))
                helper.assertTrue(plekken.containsKey(m), "marker " + m);
            BlockPos steen = plekken.get("meditatiesteen_" + zone).pos();
            helper.assertTrue(is(t.blok(steen), "guhs:meditatiesteen"),
                    "a meditation stone in " + zone + ": " + t.blok(steen));
            // Op "plek_*" moet je kunnen staan: lucht, met een vloer eronder.
            BlockPos plek = plekken.get("plek_" + zone).pos();
            // A standing spot must be air with a non-air block under it, as read from the tiles.
            helper.assertTrue(t.blok(plek).equals("minecraft:air")
                            && !t.blok(plek.below()).equals("minecraft:air"),
                    "you can stand at plek_" + zone + ": " + t.blok(plek.below()));
        }
        helper.assertTrue(plekken.containsKey("aankomst") && plekken.containsKey("aankomst_speler")
                && plekken.containsKey("uitzicht"), "the standard markers");

        // Counters for marker kinds, checked together after the loop.
        int lore = 0, lantaarns = 0, haken = 0, tegels = 0;
        for (Plekken.Plek p : plekken.values()) {
            // Path and zone markers, "uitzicht" and every "geestreus_" marker are exempt from the
            // rule that a marker must lie on an existing tile.
            if (!p.soort().equals("pad") && !p.soort().equals("zone") && !p.id().equals("uitzicht")
                    && !p.id().startsWith("geestreus_")) {
                helper.assertTrue(t.bestaat(p.pos()), "the tile of " + p.id() + " exists");
            }
            // The else-if chain counts each marker at most once. "tegel_voetstuk_" markers are
            // excluded from the tile count because they share the "tegel_" prefix. Npc markers for
            // geest_koi and kijkmasker skip the check for two air blocks above a floor.
            if (p.id().startsWith("lore_")) {
                lore++;
                helper.assertTrue(is(t.blok(p.pos()), "guhs:gedenksteen"),
                        "a memorial stone at " + p.id() + ": " + t.blok(p.pos()));
            } else if (p.id().startsWith("verdwaalde_lantaarn_")) {
                lantaarns++;
            } else if (p.id().startsWith("lantaarnboom_haak_")) {
                // The replace lets both "minecraft:chain" and "minecraft:iron_chain", with any
                // state, pass the prefix test.
                haken++;
                // Een lege haak: een ketting boven de plek, onder welke naam ook.
                helper.assertTrue(t.blok(p.pos().above()).replace("iron_chain", "chain").startsWith("minecraft:chain"),
                        "an empty hook (a chain) over " + p.id() + ": " + t.blok(p.pos().above()));
            } else if (p.id().startsWith("tegel_") && !p.id().startsWith("tegel_voetstuk_")) {
                tegels++;
                helper.assertTrue(is(t.blok(p.pos()), "guhs:lotuspuzzeltegel"),
                        "a puzzle tile at " + p.id());
            } else if (p.soort().equals("npc")
                    && !"guhs:geest_koi".equals(p.entity()) && !"guhs:kijkmasker".equals(p.entity())) {
                // Wie hier staat, heeft twee blokken lucht en een vloer eronder.
                helper.assertTrue(t.blok(p.pos()).equals("minecraft:air")
                                && t.blok(p.pos().above()).equals("minecraft:air")
                                && !t.blok(p.pos().below()).equals("minecraft:air"),
                        "the spot of " + p.id() + " is free, on a floor: " + t.blok(p.pos().below()));
            }
        }
        // Lore markers have only a minimum, while lanterns, hooks and puzzle tiles must match
        // exactly.
        helper.assertTrue(lore >= 19 && lantaarns == 8 && haken == 8 && tegels == 9,
                "lore " + lore + ", lost lanterns " + lantaarns + ", hooks " + haken + ", tiles " + tegels);

        // De draaistanden zoals ze in de tegels liggen, maken de puzzel nog niet af.
        BlockState basis = E2GeestenwereldFeature.LOTUSPUZZELTEGEL.get().defaultBlockState();
        // For each tile n, staat reads its "draai" value as text from the tile. The value is
        // parsed and set on the default state, so opgelost judges the turns the build starts with.
        helper.assertTrue(!Lotuspuzzel.opgelost(n -> basis.setValue(GeestBlokken.Lotuspuzzeltegel.DRAAI,
                Integer.parseInt(t.staat(plekken.get("tegel_" + n).pos(), "draai")))),
                "the puzzle is not solved when you arrive");

        // Wie er waar staat.
        for (String[] r : new String[][]{
                {"koh", "guhs:koh"}, {"hei_bai", "guhs:hei_bai_guh"}, {"fang", "guhs:fang"},
                {"koi_tui", "guhs:geest_koi"}, {"koi_la", "guhs:geest_koi"},
                {"lantaarngeest_1", "guhs:lantaarngeest"}, {"schaduwgeest_1", "guhs:schaduwgeest"},
                {"libelkonijnguh_1", "guhs:libelkonijnguh"}})
            helper.assertTrue(r[1].equals(plekken.get(r[0]).entity()), r[0] + " is " + r[1]);
        // These three markers are checked by kind instead of by entity id.
        helper.assertTrue("THEEGEEST_GUH".equals(plekken.get("theegeest").kind())
                        && "ROKU_GUH".equals(plekken.get("roku").kind())
                        && "KYOSHI_GUH".equals(plekken.get("kyoshi").kind()),
                "the Theegeest, Roku-guh and Kyoshi-guh");
        helper.succeed();
    }

    // --- de beschutting -----------------------------------------------------------------------

    @GuhTest(template = KAMER, batch = BATCH)
    public static void einde2GeestenwereldBescherming(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The arrival point is relative (4,2,4), and the void line is 4 blocks below the room's
        // origin.
        Geestenwereld.TestGebied g = gebied(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 2, 4))),
                helper.absolutePos(BlockPos.ZERO).getY() - 4);
        ServerPlayer p = speler(helper);
        try {
            // Relative (1,1,1) lies inside the room and therefore inside the area.
            BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
            BlockState state = level.getBlockState(pos);
            // The box grows only vertically, so a point 40 blocks east is expected to fall outside
            // it.
            helper.assertTrue(Geestenwereld.in(level, pos) && !Geestenwereld.in(level, pos.offset(40, 0, 0)),
                    "the box is Geestenwereld");

            // post returns the event; canceled means a handler refused the break.
            helper.assertTrue(NeoForge.EVENT_BUS.post(
                            new BreakBlockEvent(level, pos, state, p)).isCanceled(), "no breaking");

            // The place event targets the block above, with stone as the placed state.
            BlockEvent.EntityPlaceEvent place = new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.dimension(), level, pos.above()), Blocks.STONE.defaultBlockState(), p);
            helper.assertTrue(NeoForge.EVENT_BUS.post(place).isCanceled(), "no building");

            // The same state at the outside point must not be canceled, which shows that the
            // refusal depends on the area.
            helper.assertTrue(!NeoForge.EVENT_BUS.post(
                            new BreakBlockEvent(level, pos.offset(40, 0, 0), state, p)).isCanceled(),
                    "outside: as usual");

            // Binnen het gebied doet schade niets, erbuiten wel.
            Pig binnen = helper.spawn(EntityType.PIG, new BlockPos(3, 2, 3));
            // Both pigs spawn at the same spot, and the second is then moved 40 blocks east,
            // outside the area.
            Pig buiten = helper.spawn(EntityType.PIG, new BlockPos(3, 2, 3));
            buiten.snapTo(buiten.getX() + 40, buiten.getY(), buiten.getZ());
            float gezond = binnen.getHealth();
            // Both parts are needed: hurtServer must report no damage, and the health must stay
            // unchanged.
            helper.assertTrue(!binnen.hurtServer(level, level.damageSources().generic(), 2.0F)
                    && binnen.getHealth() == gezond, "nothing hurts in there");
            helper.assertTrue(buiten.hurtServer(level, level.damageSources().generic(), 2.0F), "outside it does");
            binnen.discard();
            buiten.discard();

            // The mode switch comes last so every check above runs in survival.
            p.setGameMode(GameType.CREATIVE);
            helper.assertTrue(!NeoForge.EVENT_BUS.post(
                            new BreakBlockEvent(level, pos, state, p)).isCanceled(),
                    "creative may (to fix something)");
        } finally {
            // Removing the area twice is possible here, since the same call may already have run
            // inside the body in the other tests; this test only removes it here.
            Geestenwereld.testGebiedWeg(g);
            weg(helper, p);
        }
        helper.succeed();
    }

    // --- terug --------------------------------------------------------------------------------

    @GuhTest(template = KAMER, batch = BATCH)
    public static void einde2GeestenwereldTerug(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Geestenwereld.TestGebied g = gebied(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 2, 4))),
                helper.absolutePos(BlockPos.ZERO).getY() - 4);
        ServerPlayer p = speler(helper);
        try {
            // De plek van het lichaam wordt onthouden, en de meditatiesteen brengt je ernaar terug.
            Vec3 lijf = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(7, 2, 7)));
            // A yaw of 45 is set so the later check can confirm that rotation is restored as well
            // as position.
            p.snapTo(lijf.x, lijf.y, lijf.z, 45.0F, 0.0F);
            // Remembering the spot is observable as the quest flag
            // "guhs_einde2_geestenwereld_terug".
            Geestenwereld.onthoud(p);
            helper.assertTrue(GuhQuests.saved(p).contains("guhs_einde2_geestenwereld_terug"),
                    "the body's spot is remembered");

            // Moves the player 5 blocks back on X and Z, so a return to the body is measurable.
            p.snapTo(lijf.x - 5, lijf.y, lijf.z - 5, 0.0F, 0.0F);
            BlockPos steen = helper.absolutePos(new BlockPos(2, 2, 2));
            BlockState s = level.getBlockState(steen);
            helper.assertTrue(s.is(E2GeestenwereldFeature.MEDITATIESTEEN.get()),
                    "the meditation stone of the test room");
            // Uses the stone as a player's click on its top face would.
            s.useWithoutItem(level, p, new BlockHitResult(Vec3.atCenterOf(steen), Direction.UP, steen, false));

            // Position must match within 0.01 and yaw must be back at 45.
            helper.assertTrue(p.position().distanceTo(lijf) < 0.01 && Math.abs(p.getYRot() - 45.0F) < 0.01,
                    "back at the body: " + p.position());
            helper.assertTrue(!GuhQuests.saved(p).contains("guhs_einde2_geestenwereld_terug"), "and forgotten");

            // Buiten het gebied doet de steen niets.
            Geestenwereld.testGebiedWeg(g);
            // With the area removed, the spot is remembered again so the flag is set before the
            // stone is tried.
            Geestenwereld.onthoud(p);
            p.snapTo(lijf.x - 5, lijf.y, lijf.z - 5, 0.0F, 0.0F);
            s.useWithoutItem(level, p, new BlockHitResult(Vec3.atCenterOf(steen), Direction.UP, steen, false));
            // The player stays about 7.07 blocks from the body (sqrt(5*5 + 5*5)), which is more
            // than 3, and the flag is kept.
            helper.assertTrue(p.position().distanceTo(lijf) > 3.0
                    && GuhQuests.saved(p).contains("guhs_einde2_geestenwereld_terug"), "outside: nothing happens");
            // The flag is cleared by hand so the last step starts with no remembered spot.
            GuhQuests.saved(p).remove("guhs_einde2_geestenwereld_terug");

            // Zonder onthouden plek kom je er toch uit.
            Geestenwereld.testGebied(g);
            // terug must still return true inside the area even though nothing is remembered.
            helper.assertTrue(Geestenwereld.terug(p), "no remembered spot: still out");
        } finally {
            Geestenwereld.testGebiedWeg(g);
            weg(helper, p);
        }
        helper.succeed();
    }

    // --- de leegte -------------------------------------------------------------------------------

    @GuhTest(template = KAMER, batch = BATCH)
    public static void einde2GeestenwereldLeegte(GameTestHelper helper) {
        BlockPos nul = helper.absolutePos(BlockPos.ZERO);
        Vec3 aankomst = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 2, 4)));
        // The void line is 4 blocks below the room's origin.
        Geestenwereld.TestGebied g = gebied(helper, aankomst, nul.getY() - 4);
        ServerPlayer p = speler(helper);
        try {
            // Two blocks east and one south of the arrival, at arrival height, which is above the
            // line.
            p.snapTo(aankomst.x + 2, aankomst.y, aankomst.z + 1, 0.0F, 0.0F);
            helper.assertTrue(!Geestenwereld.vangOp(p), "standing on the island: nothing");

            // Onder de leegtegrens: terug naar de aankomst, zonder valschade.
            p.snapTo(aankomst.x + 2, nul.getY() - 7, aankomst.z + 1, 0.0F, 0.0F);
            // The player is placed 3 blocks below the void line with a fall distance of 30, so
            // both the rescue and the reset of fall distance can be checked.
            p.fallDistance = 30.0;
            helper.assertTrue(Geestenwereld.vangOp(p), "below the void line: caught");
            helper.assertTrue(p.position().distanceTo(aankomst) < 0.01 && p.fallDistance == 0.0,
                    "back at the arrival, without a fall: " + p.position());

            // Buiten het gebied is de leegte gewoon de leegte.
            Geestenwereld.testGebiedWeg(g);
            // The same spot after the area is gone must not be caught.
            p.snapTo(aankomst.x + 2, nul.getY() - 7, aankomst.z + 1, 0.0F, 0.0F);
            helper.assertTrue(!Geestenwereld.vangOp(p), "outside the Geestenwereld the void is the void");
        } finally {
            Geestenwereld.testGebiedWeg(g);
            weg(helper, p);
        }
        helper.succeed();
    }

    // --- de rest van het eiland ------------------------------------------------------------------

    /** Merktekens: 0 betekent precies die naam, anders het minimale aantal van "naam_&lt;getal&gt;". */
    private static final Map<String, Integer> REVAMP = new LinkedHashMap<>();
    static {
        // Markers that must exist under exactly these names (value 0).
        for (String id : List.of(
                "lotus_hof", "heiligdom", "stenen_lotus", "reiger", "lotusarchief",
                "archief_ingang", "lid_stichter", "trap_der_meesters", "poort_doorgang", "lotuspuzzel",
                "ijs_stroom", "verlovingsketting",
                "ritme_plek", "smidse", "meteoriet", "theetuin_tafel",
                "roku", "kyoshi", "top_landing", "top_speler", "top_camera",
                "koh_gang", "tui_la_eilandje", "tui_la_speler", "theetuin", "eiland_8", "pad_8_anker",
                "wan_onthulling", "wan_camera",
                "moeras", "moeras_visioen", "geestenklok", "klok", "guru_pathik"))
            REVAMP.put(id, 0);

        // Per meester een vleugel, een echo en het begin en einde van zijn proef.
        for (String m : List.of("bumi", "pakguh", "piandao", "jeong_jeong", "miroh"))
            for (String id : List.of("vleugel_" + m, "echo_" + m, "proef_" + m + "_start", "proef_" + m + "_einde"))
                REVAMP.put(id, 0);

        // Pairs of a name prefix and a minimum count. For example, {"lid", 3} needs at least three
        // keys such as lid_1, lid_2 and lid_7; "lid_stichter" does not count because its suffix is
        // not digits.
        Object[][] rijen = {{"lid", 3}, {"meesterbeeld", 5}, {"bumi_kamer", 3}, {"bumi_draai", 3},
                {"ijs_spiegel", 6}, {"ijs_platform", 4}, {"kaars", 8}, {"lotusblad", 8},
                {"geest_gast", 3}, {"theepot", 3}, {"tegel_voetstuk", 6}, {"bezienswaardigheid", 8},
                {"roddel", 4}, {"wan", 5}, {"spiegelvijver", 4}, {"voetstappen", 3},
                {"geheim", 3}, {"kijkmasker", 12}, {"chakra", 7}, {"kennisvos", 4}, {"mistreiger", 6},
                {"geestreus", 4},};
        // The casts unpack the Object pairs; the insertion order of the LinkedHashMap sets which
        // missing marker is reported first.
        for (Object[] r : rijen) REVAMP.put((String) r[0], (int) r[1]);

        // Padlantaarns, minstens drie per zone.
        for (String z : List.of("gefluisterwoud", "koh_grot", "lotus_ruines",
                "top_voorgangers", "hemelvijver", "theepaviljoen", "fang_pad"))
            REVAMP.put("padlantaarn_" + z, 3);
    }

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void einde2GeestenwereldRevamp(GameTestHelper helper) {
        Map<String, Plekken.Plek> plekken = Plekken.van("geestenwereld");

        for (Map.Entry<String, Integer> e : REVAMP.entrySet()) {
            // 0 means an exact marker; any other value is a minimum count of numbered markers.
            if (e.getValue() == 0) {
                helper.assertTrue(plekken.containsKey(e.getKey()), "marker " + e.getKey());
            } else {
                // Pattern.quote makes the prefix literal, and String.matches must match the whole
                // key. So for "kaars", "kaars_3" counts but "kaars_3_b" does not.
                long n = plekken.keySet().stream().filter(k -> k.matches(Pattern.quote(e.getKey()) + "_\\d+")).count();
                helper.assertTrue(n >= e.getValue(), e.getKey() + "_*: " + n + " of at least " + e.getValue());
            }
        }

        Map<String, String> kinds = Map.of(
                "echo_bumi", "BUMI_GUH_ECHO", "echo_pakguh", "PAKGUH_ECHO",
                "echo_piandao", "PIANDAO_GUH_ECHO", "echo_jeong_jeong", "JEONG_JEONG_GUH_ECHO",
                "echo_miroh", "OOM_MIROH_ECHO",
                "lid_stichter", "LOTUS_STICHTER_ECHO", "lid_1", "LOTUS_LID_ECHO",
                "guru_pathik", "GURU_PATHIK_GUH");
        // Each of these markers must carry exactly this kind.
        kinds.forEach((id, kind) -> helper.assertTrue(kind.equals(plekken.get(id).kind()), id + " is " + kind));

        helper.assertTrue("guhs:oude_reigerguh".equals(plekken.get("reiger").entity())
                && "guhs:kijkmasker".equals(plekken.get("kijkmasker_1").entity()), "the heron and the masks");

        Tegels t = new Tegels(helper.getLevel());
        // The stone lotus marker must sit on a quartz pillar, with any state.
        helper.assertTrue(is(t.blok(plekken.get("stenen_lotus").pos()), "minecraft:quartz_pillar"),
                "the stone lotus: " + t.blok(plekken.get("stenen_lotus").pos()));

        // De zes voetstukken en de padlantaarns.
        for (int i = 1; i <= 6; i++) {
            // Pedestal markers 1 to 6 each need a chiseled quartz block.
            BlockPos v = plekken.get("tegel_voetstuk_" + i).pos();
            helper.assertTrue(is(t.blok(v), "minecraft:chiseled_quartz_block"),
                    "pedestal " + i + ": " + t.blok(v));
        }
        int lampen = 0;
        for (Plekken.Plek p : plekken.values()) {
            if (p.id().startsWith("padlantaarn_")) {
                lampen++;
                helper.assertTrue(is(t.blok(p.pos()), "guhs:geestlantaarn"),
                        "a lantern at " + p.id() + ": " + t.blok(p.pos()));
            }
        }
        // Seven zones with at least three path lanterns each make the minimum of 21.
        helper.assertTrue(lampen >= 21, "path lanterns: " + lampen);

        // De geestenklok hangt aan een ketting.
        helper.assertTrue(t.blok(plekken.get("geestenklok").pos()).replace("iron_chain", "chain")
                .startsWith("minecraft:chain"), "the bell's rope");

        // De lagen over de bouw vullen alleen lucht.
        ServerLevel level = helper.getLevel();
        // Each named overlay must exist and hold more than 20 blocks in world positions.
        for (String naam : Geestenwereld.LAGEN) {
            Plekken.Laag l = Geestenwereld.laag(naam);
            helper.assertTrue(l != null, "overlay " + naam);
            Map<BlockPos, BlockState> blokken = Geestenwereld.laagBlokken(level, naam);
            helper.assertTrue(blokken.size() > 20, "overlay " + naam + " holds blocks: " + blokken.size());
            // Een steekproef: elk zevende blok.
            int n = 0;
            // Only a sample is checked: the first entry and every seventh after it, in the map's
            // iteration order.
            for (BlockPos w : blokken.keySet())
                if (n++ % 7 == 0) {
                    // Subtracting the origin turns a world position into build-local coordinates,
                    // which is what Tegels expects.
                    BlockPos lokaal = w.subtract(Geestenwereld.OORSPRONG);
                    // An overlay block may only replace air, or lie where there is no tile at all.
                    helper.assertTrue(t.blok(lokaal).equals("minecraft:air") || t.blok(lokaal).isEmpty(),
                            naam + " only fills air: " + lokaal + " " + t.blok(lokaal));
                }
        }

        // De twaalf kijkmaskers, elk met een eigen gezicht.
        List<Bewoners.Bewoner> rij = Bewoners.vasteTabel().getOrDefault("geestenwereld", List.of());
        for (int i = 1; i <= 12; i++) {
            String id = "kijkmasker_" + i;
            // kijkmasker_i must be a still resident with face i - 1, so kijkmasker_1 has face 0
            // and kijkmasker_12 has face 11.
            int soort = i - 1;
            helper.assertTrue(rij.stream().anyMatch(b -> b.plek().equals(id)
                            && b.soort() == soort && b.stil()), id + ": a resident with face " + soort);
        }
        helper.succeed();
    }

    // --- de puzzel en de stenen ----------------------------------------------------------------

    @GuhTest(template = KAMER, batch = BATCH)
    public static void einde2GeestenwereldPuzzel(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = speler(helper);
        try {
            // The room's puzzle tile starts with DRAAI 1.
            BlockPos tegel = helper.absolutePos(new BlockPos(4, 1, 6));
            BlockState s = level.getBlockState(tegel);
            helper.assertTrue(s.is(E2GeestenwereldFeature.LOTUSPUZZELTEGEL.get())
                            && s.getValue(GeestBlokken.Lotuspuzzeltegel.DRAAI) == 1,
                    "the tile, turned once");
            // One click turns the tile one step, from 1 to 2.
            s.useWithoutItem(level, p, new BlockHitResult(Vec3.atCenterOf(tegel), Direction.UP, tegel, false));
            helper.assertTrue(level.getBlockState(tegel).getValue(GeestBlokken.Lotuspuzzeltegel.DRAAI) == 2,
                    "a click: a quarter more");

            // De oplossing, los van de wereld getoetst.
            BlockState basis = E2GeestenwereldFeature.LOTUSPUZZELTEGEL.get().defaultBlockState();
            // Negative entries in GOED are clamped to 0 so setValue gets a non-negative turn.
            helper.assertTrue(Lotuspuzzel.opgelost(n -> basis.setValue(GeestBlokken.Lotuspuzzeltegel.DRAAI,
                            Math.max(0, Lotuspuzzel.GOED[n - 1]))), "the right turns make the lotus whole");
            // Tile 5 is set to 3 regardless of GOED, which checks that its turn is ignored.
            helper.assertTrue(Lotuspuzzel.opgelost(n -> basis.setValue(GeestBlokken.Lotuspuzzeltegel.DRAAI,
                            n == 5 ? 3 : Lotuspuzzel.GOED[n - 1])), "the middle may lie any way");
            // Changing only tile 3 to 0 must break the solution.
            helper.assertTrue(!Lotuspuzzel.opgelost(n -> basis.setValue(GeestBlokken.Lotuspuzzeltegel.DRAAI,
                            n == 3 ? 0 : Math.max(0, Lotuspuzzel.GOED[n - 1]))), "one corner wrong: not whole");

            // De gedenkstenen kennen hun eigen tekst.
            for (String id : List.of("koh", "aang", "leeg", "meditatiecirkel", "hemelvijver")) {
                // wereld maps a marker id to a world position, or null. The stone there must
                // report its own id as lore text.
                BlockPos at = Geestenwereld.wereld("lore_" + id);
                helper.assertTrue(at != null && id.equals(GeestBlokken.Gedenksteen.lore(at)), "the stone of " + id);
            }
            // A position with no memorial stone gives null.
            helper.assertTrue(GeestBlokken.Gedenksteen.lore(Geestenwereld.OORSPRONG.offset(1, 1, 1)) == null,
                    "no stone there");
        } finally {
            weg(helper, p);
        }
        helper.succeed();
    }

    // --- de bewoners -----------------------------------------------------------------------------

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2GeestenwereldBewoners(GameTestHelper helper) {
        List<Bewoners.Bewoner> rij = Bewoners.vasteTabel().getOrDefault("geestenwereld", List.of());

        // Both top figures must be in the fixed table at their own markers.
        helper.assertTrue(rij.stream().anyMatch(b -> b.kind() == GuhNpcEntity.Kind.ROKU_GUH && b.plek().equals("roku"))
                        && rij.stream().anyMatch(b -> b.kind() == GuhNpcEntity.Kind.KYOSHI_GUH && b.plek().equals("kyoshi")),
                "Roku-guh and Kyoshi-guh at the top");

        // Een npc-plek heeft een bewoner precies als zijn entiteitstype bestaat.
        for (Plekken.Plek p : Plekken.van("geestenwereld").values()) {
            if (p.entity() != null && p.soort().equals("npc")) {
                // Identifier.parse turns the marker's entity text into a registry key.
                boolean bestaat = BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse(p.entity()));
                boolean bewoner = rij.stream().anyMatch(b -> b.plek().equals(p.id()));
                // The check runs both ways: a registered type without a resident fails, and so
                // does a resident whose type is not registered.
                helper.assertTrue(bestaat == bewoner, p.id() + ": a resident exactly when "
                        + p.entity() + " exists (" + bestaat + ")");
            }
        }

        for (Bewoners.Bewoner b : rij) {
            // The colour index is the marker's number minus one, so lantaarngeest_3 needs soort 2.
            if (b.plek().startsWith("lantaarngeest_"))
                helper.assertTrue(b.soort() == Integer.parseInt(b.plek().substring("lantaarngeest_".length())) - 1,
                        "every lantern its own colour");
            // koi_la must have soort 1 and not be still.
            if (b.plek().equals("koi_la"))
                helper.assertTrue(b.soort() == 1 && !b.stil(), "La: the black koi, swimming");
        }

        // The fixed table has a "geestenwereld" row, but Bewoners.tabel must not have one.
        helper.assertTrue(Bewoners.tabel().get("geestenwereld") == null, "not one of the structures (their count stays as it was)");
        helper.succeed();
    }

}
