/*
 * Game tests that check the sky temple from several sides: its registry entries and placement
 * size, the marker sheet read through Plekken, the workshop door block, the five-stage
 * peace-balloon overlay and the feature's own blocks. Every test reads its data directly from the
 * registries, from Plekken or from block states, so no test depends on another having run. The
 * door test is the only one that changes global state. It swaps the static hook
 * Einde2Haken.WERKPLAATS_OPEN and restores it in a finally block. The balloon test must place the
 * stages in order 1 to 5 on the same spot before removing stage 5.
 */
package nl.qualero.guhs.feature.einde2.bouwlucht;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Einde2Haken;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Einde2Test;
import nl.qualero.guhs.feature.einde2.LeegteBouwStructure;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de leegte-bouw ("De Zuidelijke Luchttempel").
 */
public class E2BouwLuchtGameTests {

    /**
     * Name of the blank template used by tests that only read registries or the marker sheet and
     * build nothing.
     */
    private static final String EMPTY = "empty";
    /**
     * Batch shared by every test here, so the framework groups them together.
     */
    private static final String BATCH = "einde2_bouw_lucht";
    /**
     * Id of the temple. It serves as the structure key, the structure-set key, the marker-sheet
     * name and the prefix of the overlay template paths.
     */
    private static final String TEMPEL = "zuidelijke_luchttempel";

    /**
     * Creates a mock player and forces survival, so the collision and breaking checks don't depend
     * on the mock's starting game mode.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer player = GuhMockPlayer.of(helper);
        player.setGameMode(GameType.SURVIVAL);
        return player;
    }

    /**
     * Removes a mock player from the level at once. Callers run this in a finally block so players
     * don't outlive a failing test.
     */
    private static void weg(GameTestHelper helper, ServerPlayer player) {
        helper.getLevel().removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
    }

    /**
     * Resolves a block of this mod from its path through Guhs.id, for blocks that have no static
     * handle here.
     */
    private static Block blok(String id) {
        return BuiltInRegistries.BLOCK.getValue(Guhs.id(id));
    }

    // ===============================================================
    // 1. De leegte-bouw in de wereld.
    // ===============================================================

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2BouwLuchtPlaatsing(GameTestHelper helper) {
        // Runs the shared check for a void structure first; the assertions below pin the numbers
        // specific to this temple.
        Einde2Test.controleerLeegteBouw(helper, TEMPEL);

        // Looks up the placement record. If it is null the assertion fails, and because a failed
        // assertion ends the test, the dereferences below are only reached with a record.
        LeegteBouwStructure bouw = Plekken.leegteBouw(helper.getLevel().registryAccess(), TEMPEL);
        helper.assertTrue(bouw != null && bouw.rand() == 48,
                "a story structure keeps 48 blocks around it free (the veil of a later phase)");
        // The numbers fit together: 192 / 6 tiles gives 32-block tiles on each horizontal axis,
        // and the building spans y 138 up to 138 + 116 - 1 = 253.
        helper.assertTrue(bouw.size().equals(new Vec3i(192, 116, 192)) && bouw.y() == 138
                        && bouw.tilesX() == 6 && bouw.tilesZ() == 6,
                "192 x 116 x 192 from y 138, in 6 x 6 tiles: " + bouw.size() + " y " + bouw.y());

        RegistryAccess access = helper.getLevel().registryAccess();
        // Fetches the structure through the live registry access, so the test sees the datapack
        // entry and its tags as loaded in this world.
        Registry<Structure> structuren = access.lookupOrThrow(Registries.STRUCTURE);
        Holder.Reference<Structure> tempel =
                structuren.getOrThrow(ResourceKey.create(Registries.STRUCTURE, Guhs.id(TEMPEL)));
        helper.assertTrue(tempel.is(TagKey.create(Registries.STRUCTURE, Guhs.id("einde2/verhaal"))),
                "it is a story structure (guhs:einde2/verhaal)");
        // A structure set is what world generation uses to scatter a structure. Having none under
        // this id means the temple is only placed by this feature.
        helper.assertTrue(access.lookupOrThrow(Registries.STRUCTURE_SET)
                        .getValue(Guhs.id(TEMPEL)) == null,
                "no random copies: the temple exists exactly once per world");
        helper.assertTrue(Einde2Ids.VERHAAL_STRUCTUREN.contains(TEMPEL),
                "Einde2 registers its protection with the other story structures");

        Structure s = tempel.value();
        // Only the number of spawn override entries is checked, and it must be two.
        helper.assertTrue(s.spawnOverrides().size() == 2,
                "nothing spawns by itself inside (empty monster and creature lists)");
        helper.succeed();
    }

    // ===============================================================
    // 2. Het bladafschrift: iedere markering op zijn plek en van het juiste soort.
    // ===============================================================

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BouwLuchtPlekken(GameTestHelper helper) {
        // Reads the marker sheet for the temple. Its map is keyed by marker name, and every later
        // lookup in this test goes through it.
        Plekken.Blad blad = Plekken.blad(TEMPEL);
        Map<String, Plekken.Plek> p = blad.plekken();
        helper.assertTrue(blad.soort().equals("leegte_bouw")
                        && blad.grootte().equals(new Vec3i(192, 116, 192))
                        && blad.anker().equals(new BlockPos(88, 0, 88)),
                "the sidecar: " + blad.grootte() + " anchor " + blad.anker());

        // De vaste plekken, met het soort dat bij de naam hoort.
        Map<String, String> soorten = Map.ofEntries(
                Map.entry("aankomst", "zone"), Map.entry("aankomst_speler", "prop"),
                Map.entry("uitzicht", "prop"), Map.entry("kamp", "zone"), Map.entry("appa_kamp", "prop"),
                Map.entry("team_aang", "npc"), Map.entry("team_momo", "npc"), Map.entry("team_katara", "npc"),
                Map.entry("team_sokka", "npc"), Map.entry("team_toph", "npc"), Map.entry("team_zuka", "npc"),
                Map.entry("aang", "npc"),
                Map.entry("poort", "prop"), Map.entry("hal", "zone"),
                Map.entry("kyoshi_beeld", "npc"), Map.entry("roku_beeld", "npc"),
                Map.entry("voetstuk_leeg", "prop"), Map.entry("guhatso", "npc"), Map.entry("taartenbank", "prop"),
                Map.entry("luchtbal_veld", "zone"), Map.entry("luchtbal_doel_speler", "prop"),
                Map.entry("luchtbal_doel_aang", "prop"), Map.entry("luchtbal_start_speler", "prop"),
                Map.entry("luchtbal_start_aang", "prop"),
                Map.entry("scooter_start", "prop"), Map.entry("scooter_finish", "prop"),
                Map.entry("scooter_baan", "pad"), Map.entry("zweef_start", "prop"),
                Map.entry("appa_stal", "zone"), Map.entry("appa", "prop"), Map.entry("zadel", "prop"),
                Map.entry("appels", "prop"), Map.entry("momo", "npc"), Map.entry("momo_route", "pad"),
                Map.entry("momo_eind", "prop"),
                Map.entry("monnikenverblijf", "zone"), Map.entry("bed_speler", "prop"),
                Map.entry("werkplaatsdeur", "prop"), Map.entry("werkplaats", "zone"),
                Map.entry("werktuigguh", "npc"), Map.entry("werkbank", "prop"),
                Map.entry("vredesballon_bouwplaats", "zone"), Map.entry("vredesballon_anker", "prop"),
                Map.entry("vredesballon_teller", "prop"),
                Map.entry("knipoog_sjokkel", "pad"), Map.entry("knipoog_sjokkel_camera", "pad")
        );
        // Each fixed marker must exist and have the expected kind. Later lookups by these names
        // rely on this loop having passed.
        for (Map.Entry<String, String> e : soorten.entrySet()) {
            Plekken.Plek plek = p.get(e.getKey());
            helper.assertTrue(plek != null && plek.soort().equals(e.getValue()),
                    "marker " + e.getKey() + " (" + e.getValue() + "): " + plek);
        }

        // De series tellen.
        for (Map.Entry<String, Integer> e : Map.of(
                "beeld_", 8, "luchtbal_paal_", 12, "zweefring_", 6,
                "oefen_", 6, "rustpunt_", 3).entrySet()) {
            // Counts markers by name prefix. The series only need at least so many entries, which
            // leaves room to add more.
            long n = p.keySet().stream().filter(k -> k.startsWith(e.getKey())).count();
            helper.assertTrue(n >= e.getValue(),
                    "at least " + e.getValue() + " of " + e.getKey() + "*: " + n);
        }
        // The practice bays are pinned to exactly six by requiring oefen_6 to exist and oefen_7 to
        // be missing.
        helper.assertTrue(p.get("oefen_6") != null && p.get("oefen_7") == null,
                "exactly six practice bays");

        // Elke zweefring is een ring met straal 4 en een as.
        Predicate<String> ring = k -> p.get(k).soort().equals("ring")
                && p.get(k).straal() == 4 && p.get(k).as() != null;
        // The predicate only sees keys taken from the map itself, so p.get never returns null
        // inside it.
        helper.assertTrue(p.keySet().stream().filter(k -> k.startsWith("zweefring_")).allMatch(ring),
                "every zweefring is a ring of radius 4 with an axis");

        // Deze npc-plekken zijn voor hun eigen guh gereserveerd.
        for (Map.Entry<String, String> e : Map.of(
                "aang", "AANG_GUH", "kyoshi_beeld", "KYOSHI_GUH", "roku_beeld", "ROKU_GUH",
                "guhatso", "GUHATSO", "werktuigguh", "WERKTUIGGUH").entrySet()) {
            // The kind field is compared as a plain string against the name of the guh the spot is
            // reserved for. For example, the marker aang must carry AANG_GUH.
            helper.assertTrue(e.getValue().equals(p.get(e.getKey()).kind()),
                    e.getKey() + " is reserved for " + e.getValue() + ": " + p.get(e.getKey()).kind());
        }
        // This is compared with a namespaced entity id, not a kind: the momo marker must name
        // guhs:momo_guh.
        helper.assertTrue("guhs:momo_guh".equals(p.get("momo").entity()),
                "Momo-guh's hiding spot names the creature: " + p.get("momo").entity());
        // The momo_route path needs at least twelve points.
        helper.assertTrue(p.get("momo_route").punten().size() >= 12,
                "the chase has at least twelve points: " + p.get("momo_route").punten().size());
        // The two points must be at least 6 apart in Manhattan distance. For example, (0,0,0) and
        // (3,0,3) just pass, while (0,0,0) and (2,0,3) do not.
        helper.assertTrue(p.get("knipoog_sjokkel").punten().size() == 2
                        && p.get("knipoog_sjokkel").punten().get(0)
                        .distManhattan(p.get("knipoog_sjokkel").punten().get(1)) >= 6,
                "Sjokkel creeps between two points at least six apart");

        // Vleermuis Lemurguhs: minstens vier wezens.
        long lemurs = p.values().stream()
                .filter(x -> x.soort().equals("wezen") && "guhs:vleermuis_lemurguh".equals(x.entity()))
                .count();
        // Only markers of kind wezen whose entity is the lemurguh count toward the four.
        helper.assertTrue(lemurs >= 4, "the vleermuis-lemurguhs live here: " + lemurs);

        // De werkplaats: deur in de westwand, rest erin.
        Plekken.Plek deur = p.get("werkplaatsdeur");
        // The workshop zone runs from pos to tot with both corners included, so a marker on the
        // boundary still counts as inside.
        Plekken.Plek werk = p.get("werkplaats");
        for (String id : List.of("werktuigguh", "werkbank", "oefen_1", "oefen_2",
                "oefen_3", "oefen_4", "oefen_5", "oefen_6")) {
            BlockPos at = p.get(id).pos();
            // All three axes are checked, so a marker above the roof or below the floor also
            // fails.
            helper.assertTrue(at.getX() >= werk.pos().getX() && at.getX() <= werk.tot().getX()
                            && at.getZ() >= werk.pos().getZ() && at.getZ() <= werk.tot().getZ()
                            && at.getY() >= werk.pos().getY() && at.getY() <= werk.tot().getY(),
                    id + " lies in the workshop: " + at);
        }
        // The door sits one block toward negative X, which is west, of the zone's lowest X and at
        // the zone's floor height.
        helper.assertTrue(deur.pos().getX() == werk.pos().getX() - 1
                        && deur.pos().getY() == werk.pos().getY(),
                "the door stands in the workshop's west wall: " + deur.pos());

        // Vijf overlays en het schip; het schip ligt op zijn anker.
        helper.assertTrue(blad.lagen().size() == 6 && blad.lagen().containsKey("zuka_schip"),
                "five overlays and the ship: " + blad.lagen().keySet());
        // The ship layer is placed at the exact position of the zuka_schip_anker marker, so moving
        // the anchor without the layer would break the ship's placement.
        helper.assertTrue(blad.lagen().get("zuka_schip").pos()
                        .equals(p.get("zuka_schip_anker").pos()),
                "the ship lies on its anchor");

        // De vredesballon: vijf stappen, elk met zijn eigen template op dezelfde plek,
        // en die plek ligt op de bouwplaats.
        Plekken.Plek anker = p.get("vredesballon_anker");
        // The yard zone bounds the balloon horizontally. Only its top is checked vertically.
        Plekken.Plek tuin = p.get("vredesballon_bouwplaats");
        // Stages are looked up as vredesballon_1 to vredesballon_5, and each must point to the
        // template TEMPEL/laag_vredesballon_n.
        for (int n = 1; n <= 5; n++) {
            Plekken.Laag laag = blad.lagen().get("vredesballon_" + n);
            helper.assertTrue(laag != null && laag.pos().equals(anker.pos())
                            && laag.grootte().equals(new Vec3i(25, 42, 25))
                            && laag.template().equals(
                            Guhs.id(TEMPEL + "/laag_vredesballon_" + n)),
                    "stage " + n + ": " + laag);
            // The far corner is start + size - 1. With a 25 x 42 x 25 layer at (x, y, z), that
            // corner is (x+24, y+41, z+24).
            BlockPos tot = laag.pos().offset(laag.grootte()).offset(-1, -1, -1);
            helper.assertTrue(laag.pos().getX() >= tuin.pos().getX() && tot.getX() <= tuin.tot().getX()
                            && laag.pos().getZ() >= tuin.pos().getZ() && tot.getZ() <= tuin.tot().getZ()
                            && tot.getY() <= tuin.tot().getY(),
                    "stage " + n + " stays inside the yard");
            // A missing template file would only show up at placement time, so its presence in the
            // structure manager is checked here already.
            helper.assertTrue(helper.getLevel().getStructureManager().get(laag.template()).isPresent(),
                    "the template of stage " + n);
        }
        helper.succeed();
    }

    // ===============================================================
    // 3. De werkplaatsdeur: alleen de speler die de haak noemt komt erdoor.
    // ===============================================================

    @GuhTest(template = "einde2_bouw_lucht_test_deur", batch = BATCH)
    public static void einde2BouwLuchtDeur(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Template-relative (2, 2, 2) becomes a world position. The door template is expected to
        // hold a door block there.
        BlockPos pos = helper.absolutePos(new BlockPos(2, 2, 2));
        BlockState state = level.getBlockState(pos);
        helper.assertTrue(state.is(E2BouwLuchtFeature.WERKPLAATSDEUR.get()),
                "the test wall is made of door blocks: " + state);

        ServerPlayer a = speler(helper);
        ServerPlayer b = speler(helper);
        // The pig is created but never added to the level. It only serves as a non-player entity
        // for CollisionContext.of.
        Entity mika = EntityType.PIG.create(level, EntitySpawnReason.COMMAND);
        // Keeps the current hook so the finally block can put it back. Other tests in the batch
        // share this static field.
        Predicate<Player> oud = Einde2Haken.WERKPLAATS_OPEN;
        try {
            // Standaard is de deur dicht voor iedereen.
            helper.assertTrue(state.getCollisionShape(level, pos, CollisionContext.of(a)) == Shapes.block()
                            && state.getCollisionShape(level, pos, CollisionContext.empty()) == Shapes.block(),
                    "closed for everybody by default");
            // Called directly with null as well, so the door's own check must handle a missing
            // player.
            helper.assertTrue(!E2BouwLuchtBlokken.Werkplaatsdeur.laatDoor(a)
                            && !E2BouwLuchtBlokken.Werkplaatsdeur.laatDoor(null),
                    "nobody is let through");

            // De haak laat alleen speler a door.
            Einde2Haken.WERKPLAATS_OPEN = p -> p == a;
            // With the hook naming only player a, a's collision shape turns empty while every
            // other entity keeps a full cube.
            helper.assertTrue(state.getCollisionShape(level, pos, CollisionContext.of(a)).isEmpty(),
                    "the player the hook names walks through");
            helper.assertTrue(state.getCollisionShape(level, pos, CollisionContext.of(b)) == Shapes.block(),
                    "another player does not");
            helper.assertTrue(mika != null && state.getCollisionShape(level, pos, CollisionContext.of(mika)) == Shapes.block(),
                    "and no creature does");

            // Het blijft een echt blok: het ziet eruit als muur, kan niet worden gesloopt en stikt niet.
            helper.assertTrue(state.getShape(level, pos).equals(Shapes.block()),
                    "it still looks like a whole block");
            // A negative destroy speed marks the block as unbreakable, and zero destroy progress
            // means a player makes no headway even by trying.
            helper.assertTrue(state.getDestroySpeed(level, pos) < 0.0F
                            && state.getDestroyProgress(a, level, pos) == 0.0F,
                    "nobody breaks it");
            // Without this, a player standing inside the see-through collision would take
            // suffocation damage.
            helper.assertTrue(!state.isSuffocating(level, pos),
                    "whoever walks through is not smothered");
        } finally {
            // Restores the hook before removing the players, so the hook is reset even if the
            // removal fails.
            Einde2Haken.WERKPLAATS_OPEN = oud;
            weg(helper, a);
            weg(helper, b);
        }
        helper.succeed();
    }

    // ===============================================================
    // 4. De vredesballon bouwt zich in vijf stappen... en zakt daarna weg.
    // ===============================================================

    @GuhTest(template = "einde2_bouw_lucht_test_veld", batch = BATCH, timeoutTicks = 400)
    public static void einde2BouwLuchtVredesballon(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Plekken.Blad blad = Plekken.blad(TEMPEL);
        // Origin of the balloon in the field template. Every probe below is an offset from it,
        // inside the 25 x 42 x 25 box.
        BlockPos at = helper.absolutePos(new BlockPos(1, 2, 1));
        // Offset 12 is the middle of a 25-wide footprint (0 to 24), so the basket and the burner
        // sit on the balloon's central column.
        BlockPos mand = at.offset(12, 2, 12);
        BlockPos brander = at.offset(12, 4, 12);
        BlockPos stapel = at.offset(5, 0, 5);
        BlockPos doek = at.offset(12, 26, 21);
        BlockPos mast = at.offset(1, 5, 1);

        // De mand komt in stap 2, de brander in stap 3, de knabbels
        // in stap 4 en de kleuren in stap 5.
        int vorige = 0;
        // Each stage is placed on the same spot without removing the one before, so the stages
        // build up in the level.
        for (int n = 1; n <= 5; n++) {
            // The false flag places the layer. The test later passes true to take a layer away.
            helper.assertTrue(Plekken.laag(level, blad.lagen().get("vredesballon_" + n), at, false),
                    "stage " + n + " goes down");
            // Elke stap voegt blokken toe.
            int blokken = 0;
            // Scans all 25 × 42 × 25 = 26250 positions of the layer box and counts everything that
            // isn't air.
            for (BlockPos q : BlockPos.betweenClosed(at, at.offset(24, 41, 24))) {
                if (!level.getBlockState(q).isAir()) {
                    blokken++;
                }
            }
            // Counts must rise strictly: stage n must leave more non-air blocks than stage n-1, or
            // the stages don't add up.
            helper.assertTrue(blokken > vorige,
                    "stage " + n + " adds to the one before: " + blokken + " after " + vorige);
            vorige = blokken;
            helper.assertTrue(level.getBlockState(mast).is(Blocks.STRIPPED_SPRUCE_LOG)
                            && !level.getBlockState(doek).isAir(),
                    "stage " + n + ": masts and cloth");
            // Comparing with (n >= 2) checks both directions: there is no basket at stage 1, and
            // there is one from stage 2 on.
            helper.assertTrue(level.getBlockState(mand).is(Blocks.SPRUCE_PLANKS) == (n >= 2),
                    "the basket from stage 2 on (stage " + n + ")");
            helper.assertTrue(level.getBlockState(brander).is(Blocks.WAXED_COPPER_BLOCK) == (n >= 3),
                    "the burner from stage 3 on (stage " + n + ")");
            helper.assertTrue(level.getBlockState(stapel).is(blok("block_of_kaasknabbels")) == (n >= 4),
                    "the knabbels from stage 4 on (stage " + n + ")");
            // Here the check is inverted. For n = 1 to 4 the cloth probe must be white wool, and
            // at n = 5 it must be something else.
            helper.assertTrue(level.getBlockState(doek).is(Blocks.WHITE_WOOL) != (n >= 5),
                    "the cloth gets its colours in stage 5 (stage " + n + "): "
                            + level.getBlockState(doek));
        }

        // Het einde: stap 5 zakt weg en de bouwplaats is weer leeg.
        helper.assertTrue(Plekken.laag(level, blad.lagen().get("vredesballon_5"), at, true),
                "the last stage goes away");
        // Only stage 5 was removed, yet the whole box must be air. Removing the last stage is
        // therefore expected to clear what the earlier stages left too.
        for (BlockPos q : BlockPos.betweenClosed(at, at.offset(24, 41, 24))) {
            helper.assertTrue(level.getBlockState(q).isAir(),
                    "nothing of the balloon is left at " + q + ": " + level.getBlockState(q));
        }
        helper.succeed();
    }

    // ===============================================================
    // 5. De blokken van de bouw.
    // ===============================================================

    @GuhTest(template = EMPTY, batch = BATCH)
    public static void einde2BouwLuchtBlokken(GameTestHelper helper) {
        // asItem returns air when a block has no item, so this catches any block in BLOKKEN that
        // was registered without one.
        for (DeferredBlock<? extends Block> block : E2BouwLuchtFeature.BLOKKEN) {
            helper.assertTrue(block.get().asItem() != Items.AIR,
                    "an item for " + block.getId());
        }
        // De taart is laag.
        helper.assertTrue(blok("einde2_bouw_lucht_taart").defaultBlockState()
                .getShape(helper.getLevel(), BlockPos.ZERO).max(Direction.Axis.Y) < 0.5,
                "the taart is low");
        // De pijltegels en de blauwdruk draaien allebei.
        helper.assertTrue(blok("einde2_bouw_lucht_pijltegel").defaultBlockState()
                        .hasProperty(HorizontalDirectionalBlock.FACING)
                        && blok("einde2_bouw_lucht_blauwdruk").defaultBlockState()
                        .hasProperty(HorizontalDirectionalBlock.FACING),
                "the arrow tile and the blueprint turn");
        // Reached only if the shape and facing checks above all passed, since a failed assertion
        // ends the test.
        helper.succeed();
    }
}
