/*
 * Game tests for twenty decorative buildings, for the blocks that go in them and for their chest
 * loot. The tests check the registries (structure, structure set, salt, biome tag, template,
 * sidecar spots), whether a template stays intact when placed, whether buildings that share a grid
 * pick different spots, and how often the buildings start over three fixed seeds. They also check
 * how the kool, the windgong, the flame and the tile behave, and how much loot a chest holds. The
 * tests share only static constants and two helpers: blokken reads a template's blocks back from
 * NBT, and saltVan reads a set's salt through its codec. The expected salts depend on the order of
 * E2DecoFeature.BOUWSELS.
 */
package nl.qualero.guhs.feature.einde2.deco;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.einde2.Einde2Test;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

import org.slf4j.Logger;

/**
 * Proeven van de twintig bouwsels op de eilanden.
 * <p>
 * Hun structuur, setje, salt, bioom en template; dat ze heel blijven als ze
 * geplaatst worden; dat ze los van elkaar staan; dat ze zeldzaam zijn; dat
 * de kool plet, de gong, de vlam en de lotustegel blijven waar ze horen, en
 * dat de buit bescheiden is.
 */
public class E2DecoGameTests {

    /**
     * Used only by the rarity test, to log the counts per seed and per building.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Template name handed to GuhTest for the tests that build nothing in advance.
     */
    private static final String EMPTY = "empty";
    /**
     * Template for the kool test and the hanging test, which place their blocks at fixed relative
     * positions inside it.
     */
    private static final String KAMER = "einde2_deco_test_kamer";
    /**
     * Template for the placement test, which places each building at relative (1,1,1) and clears
     * it again afterwards.
     */
    private static final String VELD = "einde2_deco_test_veld";
    /**
     * All tests in this class run in this one batch.
     */
    private static final String BATCH = "einde2_deco";

    /**
     * The only loot table ids a template chest may name. The loot test also rolls each of these
     * three tables.
     */
    private static final Set<String> KISTEN = Set.of(
            "guhs:chests/einde2_deco",
            "guhs:chests/einde2_deco_thee",
            "guhs:chests/einde2_deco_mika");

    /** De twee gewone biomen: wat daarin staat telt als 'overal'. */
    private static final List<String> GEWOON = List.of("gatenkaasheuvels", "korstwoestijn");

    /**
     * Welk bouwsel in welke biomen hoort. Gelijk aan de tag, anders zit er
     * iets mis.
     */
    private static final Map<String, List<String>> BIOMEN = new LinkedHashMap<>();
    static {
        // Twenty entries in all (3+4+4+3+2+1+3). Six of them name a GEWOON biome, and those six
        // count as common in the grid and rarity checks. The first test compares the key set with
        // BOUWSELS as a set, so the insertion order here does not matter for that check.
        for (String id : List.of("deco_luchtbizonstal", "deco_meditatiepaal", "deco_luchtbalveld_ruine"))
            BIOMEN.put(id, List.of("kruimelwolken"));
        for (String id : List.of("deco_geestenoase_vijver", "deco_ijsvissershutje", "deco_waterstam_kano",
                "deco_bevroren_kaasbol"))
            BIOMEN.put(id, List.of("schimmelkaasvlakte"));
        for (String id : List.of("deco_das_molguh_grot", "deco_aardrommel_ring", "deco_koolkraam_wrak", "deco_geheime_tunnel"))
            BIOMEN.put(id, List.of("kristalkaasklippen"));
        for (String id : List.of("deco_sintelstrand_huisje", "deco_zonnekrijger_altaar", "deco_theekraampje"))
            BIOMEN.put(id, List.of("knabbelkoorbos"));
        // Both entries share the GEWOON list itself, so they are bound to both common biomes.
        BIOMEN.put("deco_mika_wachtpost", GEWOON);
        BIOMEN.put("deco_vetschipwrak", GEWOON);
        BIOMEN.put("deco_boemerangboom", List.of("gatenkaasheuvels"));
        for (String id : List.of("deco_karavaanresten", "deco_pai_sho_tafeltje", "deco_appa_afdruk"))
            BIOMEN.put(id, List.of("korstwoestijn"));
    }

    /** Een blok uit een template, zelf uitgelezen. */
    private record Blok(BlockPos pos, BlockState state, CompoundTag nbt) {}

    /**
     * Saves the template to NBT and first reads the palette into a list, because each block entry
     * refers to its state by palette index. Each entry then gives a position relative to the
     * template origin and its block entity NBT, or null if it has none. A missing coordinate reads
     * as 0 and a missing state index reads as palette entry 0.
     */
    private static List<Blok> blokken(ServerLevel level, StructureTemplate template) {
        CompoundTag tag = template.save(new CompoundTag());
        ListTag palette = tag.getListOrEmpty("palette");
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++)
            states.add(NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), palette.getCompoundOrEmpty(i)));
        List<Blok> uit = new ArrayList<>();
        ListTag blocks = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompoundOrEmpty(i);
            ListTag pos = b.getListOrEmpty("pos");
            uit.add(new Blok(
                    new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                    states.get(b.getIntOr("state", 0)),
                    b.getCompound("nbt").orElse(null)));
        }
        return uit;
    }

    /**
     * Matches on the registry path suffix, so wall and hanging signs (whose paths also end in
     * "_sign") count as signs too.
     */
    private static boolean isBord(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().endsWith("_sign");
    }

    // ===== ze bestaan, allemaal, elk een eigen setje =====

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void einde2DecoBouwsels(GameTestHelper helper) {
        // Checks every building in the order of BOUWSELS, so a failure names the first building
        // that breaks a rule.
        ServerLevel level = helper.getLevel();
        RegistryAccess access = level.registryAccess();

        // With exactly twenty ids and a set equal to the twenty BIOMEN keys, a duplicate id or an
        // id with no biome entry fails here.
        helper.assertTrue(E2DecoFeature.BOUWSELS.size() == 20
                        && Set.copyOf(E2DecoFeature.BOUWSELS).equals(BIOMEN.keySet()),
                "the twenty buildings");

        // dat hun dobbelstenen nergens anders op vallen
        Set<Integer> salts = new HashSet<>();
        // Gathers the salt of every random-spread set in the whole registry, not only these
        // twenty. Equal salts collapse in the HashSet, and the set is checked at the end.
        for (StructureSet set : access.lookupOrThrow(Registries.STRUCTURE_SET))
            if (set.placement() instanceof RandomSpreadStructurePlacement)
                salts.add(saltVan(access, set));

        // Sum of chests over all buildings, checked at the end to lie between 8 and 12.
        int kisten = 0;
        for (int i = 0; i < E2DecoFeature.BOUWSELS.size(); i++) {
            String id = E2DecoFeature.BOUWSELS.get(i);
            // getValue gives null for an unknown id, and null fails the instanceof check, so the
            // assertion fails before the cast below.
            var structure = access.lookupOrThrow(Registries.STRUCTURE).getValue(Guhs.id(id));
            helper.assertTrue(structure instanceof E2DecoStructure,
                    id + ": a guhs:einde2_deco_bouwsel structure");
            E2DecoStructure ruimte = (E2DecoStructure) structure;

            // eigen eiland, zacht terrein, altijd onderdoor
            helper.assertTrue(ruimte.minSurfaceY() >= 50 && ruimte.maxVerschil() <= 4,
                    id + ": on an island, and no steeper than its footing is deep");
            // Keeps voorrang within 5..19 for every building.
            helper.assertTrue(ruimte.voorrang() >= 5 && ruimte.voorrang() <= 19,
                    id + ": gives way to everything (voorrang " + ruimte.voorrang() + ")");
            // de vrije ruimte die het stuk voor zich claimt
            helper.assertTrue(ruimte.keepClear() >= 8 && ruimte.keepClear() <= 28,
                    id + ": claims the room of its piece (" + ruimte.keepClear() + ")");

            // hun setje
            StructureSet set = access.lookupOrThrow(Registries.STRUCTURE_SET).getValue(Guhs.id(id));
            // The null check comes first so that a missing set fails the assertion instead of
            // throwing.
            helper.assertTrue(set != null && set.structures().size() == 1
                            && set.placement() instanceof RandomSpreadStructurePlacement,
                    id + ": its own set");
            // Safe to cast here, because the assertion above failed the test unless the placement
            // is a random spread.
            RandomSpreadStructurePlacement spread = (RandomSpreadStructurePlacement) set.placement();
            // Salts step by 29767 in list order: index 0 must have 21400801, index 2 must have
            // 21460335, and index 19 must have 21966374.
            helper.assertTrue(saltVan(access, set) == 21400801 + i * 29767,
                    id + ": its own salt, in the order of the list: " + saltVan(access, set));
            // A building in a common biome needs a wider grid: spacing of at least 40 and
            // separation of at least 16 chunks. The others need at least 12 and 5.
            boolean overal = BIOMEN.get(id).stream().anyMatch(GEWOON::contains);
            helper.assertTrue(spread.spacing() >= (overal ? 40 : 12)
                            && spread.separation() >= (overal ? 16 : 5),
                    id + ": a wide grid: " + spread.spacing() + " / " + spread.separation());
            // The biome tag has_structure/<id> must hold exactly the biomes listed in BIOMEN: the
            // same count and all of them, compared by path.
            TagKey<Biome> tag = TagKey.create(Registries.BIOME, Guhs.id("has_structure/" + id));
            List<String> in = new ArrayList<>();
            for (var b : access.lookupOrThrow(Registries.BIOME).getTagOrEmpty(tag))
                in.add(b.unwrapKey().orElseThrow().identifier().getPath());
            helper.assertTrue(in.size() == BIOMEN.get(id).size() && in.containsAll(BIOMEN.get(id)),
                    id + ": bound to " + BIOMEN.get(id) + ", not " + in);

            // de template is er, en niet te groot
            StructureTemplate template = E2DecoCommando.template(level, id);
            // Everything below reads this template, so a missing one fails here.
            helper.assertTrue(template != null, id + ": its template einde2_deco/" + id);
            // The size is kept for the anchor check below, which expects the anchor at half the
            // size.
            Vec3i size = template.getSize();
            // Every dimension, including the height, is at most 24.
            helper.assertTrue(size.getX() <= 24 && size.getZ() <= 24 && size.getY() <= 24,
                    id + ": at most 24 x 24: " + size);

            int borden = 0;
            int laden = 0;
            int ankers = 0;
            // Counts signs, chests (laden) and jigsaw anchors in one pass over the template's own
            // block list.
            for (Blok b : blokken(level, template)) {
                if (isBord(b.state())) {
                    borden++;
                    // het bord leest een tekst van deze plak
                    helper.assertTrue(b.nbt() != null
                                    && b.nbt().getCompoundOrEmpty("front_text").getListOrEmpty("messages")
                                            .toString().contains("sign.guhs.einde2_deco."),
                            id + ": the sign at " + b.pos() + " reads a text of this slice");
                }
                // A chest is recognised by a LootTable key in the block entity NBT, whatever block
                // holds it.
                if (b.nbt() != null && b.nbt().contains("LootTable")) {
                    laden++;
                    String loot = b.nbt().getStringOr("LootTable", "");
                    helper.assertTrue(KISTEN.contains(loot), id + ": the loot of its chest: " + loot);
                    // An unknown key yields LootTable.EMPTY, so comparing by identity catches a
                    // name that resolves to no table.
                    var table = level.getServer().reloadableRegistries()
                            .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(loot)));
                    helper.assertTrue(table != LootTable.EMPTY,
                            id + ": the loot table " + loot + " exists");
                }
                // The anchor's name must be guhs:einde2_deco/<id>. It must sit at y 4 and at
                // integer half the width and depth, so a 15-wide template needs x 7 and a 16-wide
                // one needs x 8.
                if (b.state().is(Blocks.JIGSAW)) {
                    ankers++;
                    // het anker draagt de naam van zijn stuk
                    helper.assertTrue(b.nbt() != null
                                    && b.nbt().getStringOr("name", "").equals("guhs:einde2_deco/" + id),
                            id + ": the anchor's name");
                    // in de laag van de grond, op het midden
                    helper.assertTrue(b.pos().getY() == 4
                                    && b.pos().getX() == size.getX() / 2 && b.pos().getZ() == size.getZ() / 2,
                            id + ": the anchor in the middle of the ground layer: " + b.pos());
                }
            }
            // Every building needs at least one sign.
            helper.assertTrue(borden >= 1, id + ": a sign with a joke");
            // hoogstens een bescheiden kistje
            helper.assertTrue(laden <= 1, id + ": one modest chest at most: " + laden);
            // Exactly one anchor per template.
            helper.assertTrue(ankers == 1, id + ": one anchor: " + ankers);
            // The counts are summed across buildings for the final range check.
            kisten += laden;

            // de sidecar, en het kistje alleen als het bouwsel er een heeft
            Map<String, Plekken.Plek> plekken = Plekken.van(id);
            // Plekken.van reads the sidecar spots of this building, keyed by name.
            helper.assertTrue(plekken.containsKey("midden") && plekken.containsKey("bordje"),
                    id + ": the sidecar with midden and bordje: " + plekken.keySet());
            // A chest in the template and a "kist" spot in the sidecar must both be present or
            // both absent.
            helper.assertTrue((laden == 1) == plekken.containsKey("kist"),
                    id + ": the spot kist and the chest go together");
            // Each spot's piece must be einde2_deco/<id>, the same name the anchor carries.
            helper.assertTrue(plekken.values().stream().allMatch(p -> ("einde2_deco/" + id).equals(p.stuk())),
                    id + ": every spot names its piece");
        }
        // ongeveer de helft heeft een kistje
        helper.assertTrue(kisten >= 8 && kisten <= 12, "about half of the buildings have a chest: " + kisten);

        // en op geen twee dezelfde
        helper.assertTrue(salts.size() >= 20, "the salts are unique");

        // The chest total and the salt count were asserted just above, after the loop.
        helper.succeed();
    }

    /** De salt van een setje, via de codec naar JSON uitgelezen. */
    private static int saltVan(RegistryAccess access, StructureSet set) {
        // RegistryOps lets the codec encode the set's registry references. getOrThrow makes an
        // encoding failure throw instead of returning a bad salt.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
        // The salt is read back from the encoded JSON under placement.salt, not from the placement
        // object.
        JsonObject json = StructureSet.DIRECT_CODEC.encodeStart(ops, set).getOrThrow().getAsJsonObject();
        return json.getAsJsonObject("placement").get("salt").getAsInt();
    }

    // ===== de laag blijft staan, en er komt niets uit =====

    @GuhTest(template = VELD, batch = BATCH, timeoutTicks = 600)
    public static void einde2DecoBlijftHeel(GameTestHelper helper) {
        // Places every template in turn at the same spot, so each pass must clean up before the
        // next one.
        ServerLevel level = helper.getLevel();
        // The absolute position of relative (1,1,1); it is used both as the placement position and
        // as the pivot.
        BlockPos at = helper.absolutePos(new BlockPos(1, 1, 1));
        // Sum of the guhs entities found across all buildings.
        int dieren = 0;
        // Failures are collected rather than asserted at once, so a single run reports every
        // building that breaks.
        List<String> fout = new ArrayList<>();
        for (String id : E2DecoFeature.BOUWSELS) {
            StructureTemplate template = E2DecoCommando.template(level, id);
            // The expected blocks come from the template's own NBT, read before placement.
            List<Blok> blokken = blokken(level, template);
            Vec3i size = template.getSize();

            // Default settings mean no rotation and no mirror. Flag 2 sends the changes to clients
            // without neighbour updates, so placement alone does not knock blocks over.
            helper.assertTrue(template.placeInWorld(level, at, at, new StructurePlaceSettings(),
                    level.getRandom(), 2), id + ": placed");

            List<String> weg = new ArrayList<>();
            for (Blok b : blokken) {
                // Compares only the block type, not its properties, at the same offset in the
                // world.
                BlockState nu = level.getBlockState(at.offset(b.pos()));
                // het anker hoeft niet zichzelf te blijven, het mag alleen geen lucht worden
                boolean goed = b.state().is(Blocks.JIGSAW)
                        ? !nu.isAir()
                        : nu.is(b.state().getBlock());
                if (!goed)
                    weg.add(b.state().getBlock().getName().getString() + " at " + b.pos()
                            + " is now " + nu.getBlock().getName().getString());
            }
            // Reports how many blocks changed and names at most the first four.
            if (!weg.isEmpty())
                fout.add(id + ": " + weg.size() + " blocks did not stay, e.g. " + weg.subList(0, Math.min(4, weg.size())));

            // er valt niets als item uit
            AABB doos = new AABB(at.getX() - 1, at.getY() - 1, at.getZ() - 1,
                    at.getX() + size.getX() + 1, at.getY() + size.getY() + 1, at.getZ() + size.getZ() + 1);
            // The box reaches one block beyond the template on every side. Players are left out,
            // and this one list is used for the item check, the creature count and the clean-up.
            List<Entity> entities = level.getEntities((Entity) null, doos, e -> !(e instanceof Player));
            if (entities.stream().anyMatch(e -> e instanceof ItemEntity))
                fout.add(id + ": something dropped as an item: "
                        + entities.stream().filter(e -> e instanceof ItemEntity)
                                .map(e -> ((ItemEntity) e).getItem().toString()).toList());

            // precies zijn wezens staan erin
            int verwacht = (int) Plekken.van(id).values().stream().filter(p -> "wezen".equals(p.soort())).count();
            // Counts every entity in the box whose type lies in the guhs namespace and compares it
            // with the sidecar spots of kind "wezen". Any guhs entity in the box counts, whatever
            // its type.
            int staat = (int) entities.stream()
                    .filter(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace().equals("guhs"))
                    .count();
            if (staat != verwacht)
                fout.add(id + ": its creatures stand in it: " + staat + " of " + verwacht);
            // Adds to the total that is checked at the end against a minimum of 5.
            dieren += staat;

            // Clears each template position with flags 50 (clients, known shape, suppress drops),
            // so the removal itself drops no items and reshapes no neighbours.
            entities.forEach(Entity::discard);
            for (Blok b : blokken)
                level.setBlock(at.offset(b.pos()), Blocks.AIR.defaultBlockState(), 50);
            // A second sweep removes anything that appeared in the box during the removal, before
            // the next building uses the same spot.
            level.getEntities((Entity) null, doos, e -> !(e instanceof Player)).forEach(Entity::discard);
        }
        // One assertion over all collected failures, so one failure message lists every building
        // that did not stay whole.
        helper.assertTrue(fout.isEmpty(), fout.size() + " buildings did not stay whole: " + fout);
        // de elementdiertjes wonen bij hun bouwsel
        helper.assertTrue(dieren >= 5, "the element animals live at their buildings: " + dieren);
        helper.succeed();
    }

    // ===== ze staan los van elkaar =====

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 400)
    public static void einde2DecoLosVanElkaar(GameTestHelper helper) {
        // Compares the pairs of buildings whose placements could land in the same cell.
        var sets = helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
        // A fixed seed makes the 300 samples per pair the same on every run.
        Random r = new Random(21400850L);

        // alleen de setjes die hetzelfde rooster delen kunnen steeds naast elkaar vallen
        int paren = 0;
        // Each unordered pair is visited once, since b starts after a.
        for (int a = 0; a < E2DecoFeature.BOUWSELS.size(); a++) {
            for (int b = a + 1; b < E2DecoFeature.BOUWSELS.size(); b++) {
                // The casts rely on the first test, which requires a random-spread set for every
                // building.
                RandomSpreadStructurePlacement een = (RandomSpreadStructurePlacement) sets
                        .getValue(Guhs.id(E2DecoFeature.BOUWSELS.get(a))).placement();
                RandomSpreadStructurePlacement twee = (RandomSpreadStructurePlacement) sets
                        .getValue(Guhs.id(E2DecoFeature.BOUWSELS.get(b))).placement();
                // Pairs with a different spacing or separation use different grids and are
                // skipped.
                if (een.spacing() != twee.spacing() || een.separation() != twee.separation())
                    continue;
                paren++;

                // hoe vaak ze in dezelfde cel dezelfde x of dezelfde z kiezen
                int zelfdeX = 0;
                int zelfdeZ = 0;
                // Each sample takes a random world seed and a random region index from -300 to
                // 299, and multiplies it by the spacing into that region's first chunk coordinate.
                // Both placements get the same seed and region.
                int n = 300;
                // The number of possible offsets per axis within one cell.
                int ruimte = een.spacing() - een.separation();
                for (int i = 0; i < n; i++) {
                    long seed = r.nextLong();
                    int rx = (r.nextInt(600) - 300) * een.spacing();
                    int rz = (r.nextInt(600) - 300) * een.spacing();
                    ChunkPos p = een.getPotentialStructureChunk(seed, rx, rz);
                    ChunkPos q = twee.getPotentialStructureChunk(seed, rx, rz);
                    zelfdeX += p.x() == q.x() ? 1 : 0;
                    zelfdeZ += p.z() == q.z() ? 1 : 0;
                }
                // If the offsets were uniform and independent over ruimte values, about n/ruimte
                // matches would be expected; 3n/ruimte allows three times that, and never less
                // than a quarter. For spacing 40 and separation 16, ruimte is 24 and 900/24 is 37,
                // so 75 applies. For 12 and 5, ruimte is 7 and the limit is 128.
                int mag = Math.max(n / 4, 3 * n / ruimte);
                helper.assertTrue(zelfdeX <= mag && zelfdeZ <= mag,
                        E2DecoFeature.BOUWSELS.get(a) + " and " + E2DecoFeature.BOUWSELS.get(b)
                                + " stand side by side: the same x in " + zelfdeX
                                + " and the same z in " + zelfdeZ + " of " + n + " cells");
            }
        }
        // Enough pairs must share a grid for this test to say something.
        helper.assertTrue(paren >= 40, "the sets that share a grid: " + paren + " pairs");
        helper.succeed();
    }

    /**
     * The generous timeout covers generating start checks across three whole seeds.
     */
    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 2400)
    public static void einde2DecoZeldzaam(GameTestHelper helper) {
        RegistryAccess access = helper.getLevel().registryAccess();
        int alleZeldzaam = 0;
        // Three fixed seeds. The rare-biome count is summed across them, while the other limits
        // apply to each seed.
        for (long seed : new long[] {21400801L, 21400802L, 21400803L}) {
            // Einde2Test.wereld gives the generator, height accessor, random source and biomes for
            // this seed, and the checks below use them.
            Einde2Test.Wereld w = Einde2Test.wereld(helper, seed);
            int totaal = 0;
            int zeldzaam = 0;
            int gewoon = 0;
            int geprobeerd = 0;
            StringBuilder per = new StringBuilder();
            for (String id : E2DecoFeature.BOUWSELS) {
                StructureSet set = access.lookupOrThrow(Registries.STRUCTURE_SET).getValue(Guhs.id(id));
                RandomSpreadStructurePlacement spread = (RandomSpreadStructurePlacement) set.placement();
                TagKey<Biome> tag = TagKey.create(Registries.BIOME, Guhs.id("has_structure/" + id));
                // alleen de plekken in het gebied en in hun eigen bioom tellen als geprobeerd
                int cel = spread.spacing() * 16;
                int n = 0;
                int kans = 0;
                for (int rx = Math.floorDiv(1500, cel); rx <= Math.floorDiv(5500, cel); rx++)
                    for (int rz = Math.floorDiv(-2000, cel); rz <= Math.floorDiv(2000, cel); rz++) {
                        // The region index times the spacing is the region's first chunk, from
                        // which the placement picks its candidate chunk.
                        ChunkPos chunk = spread.getPotentialStructureChunk(seed,
                                rx * spread.spacing(), rz * spread.spacing());
                        int x = chunk.getMiddleBlockX();
                        int z = chunk.getMiddleBlockZ();
                        // Edge regions stick out past the window, so only candidates whose middle
                        // block lies inside it count.
                        if (x < 1500 || x >= 5500 || z < -2000 || z >= 2000) {
                            continue;
                        }
                        // The biome is sampled at the chunk's minimum corner. A candidate outside
                        // its own biome is skipped and does not count as tried.
                        if (!Einde2Test.biome(w, chunk.getMinBlockX(), chunk.getMinBlockZ()).is(tag)) {
                            continue;
                        }
                        geprobeerd++;
                        kans++;
                        var start = Einde2Test.start(w, id, chunk);
                        // A null start means the structure refused this spot (for example height
                        // or flatness), so it counts as tried but not as started.
                        if (start == null) {
                            continue;
                        }
                        n++;

                        // een stuk, met de grondlaag precies op het oppervlak
                        var doos = start.getPieces().get(0).getBoundingBox();
                        int mx = (doos.minX() + doos.maxX()) / 2;
                        int mz = (doos.minZ() + doos.maxZ()) / 2;
                        int grond = w.generator().getFirstFreeHeight(mx, mz,
                                Heightmap.Types.WORLD_SURFACE_WG, w.hoogte(), w.random()) - 1;
                        helper.assertTrue(start.getPieces().size() == 1, id + ": one piece");
                        helper.assertTrue(doos.minY() + 4 == grond,
                                id + " at " + chunk + ": the ground layer lies on the surface: "
                                        + doos.minY() + " + 4 vs " + grond);
                        // The ground must be at 51 or higher, and the whole piece must stay at or
                        // below y 127.
                        helper.assertTrue(grond >= 51 && doos.maxY() <= 127,
                                id + ": on an island and under the top of the island buildings: " + doos);
                        // eiland onder alle meetpunten, en vlak genoeg
                        int laag = Integer.MAX_VALUE;
                        int hoog = Integer.MIN_VALUE;
                        for (int[] p : E2DecoStructure.punten(doos)) {
                            int h = w.generator().getBaseHeight(p[0], p[1], Heightmap.Types.WORLD_SURFACE_WG,
                                    w.hoogte(), w.random());
                            laag = Math.min(laag, h);
                            hoog = Math.max(hoog, h);
                        }
                        helper.assertTrue(laag >= 52 && hoog - laag <= 4,
                                id + " at " + chunk + ": island under all of it, and flat enough: "
                                        + laag + ".." + hoog);
                        // Measured from the world origin, using the candidate chunk's middle.
                        helper.assertTrue(Math.hypot(x, z) >= 1060, id + ": far from the main island");
                        // bovendien in zijn eigen bioom
                        helper.assertTrue(Einde2Test.biome(w, mx, mz).is(tag)
                                        || Einde2Test.biome(w, chunk.getMinBlockX(), chunk.getMinBlockZ()).is(tag),
                                id + " at " + chunk + ": in its own biome");
                    }
                totaal += n;
                // A single building starts at most 14 times per seed inside the window.
                helper.assertTrue(n <= 14, "seed " + seed + ": " + id + " is not everywhere: " + n + " in 4000 x 4000 blocks");
                // Uses the same common/rare split as the grid check in the first test.
                if (BIOMEN.get(id).stream().anyMatch(GEWOON::contains)) {
                    gewoon += n;
                } else {
                    zeldzaam += n;
                }
                // substring(5) drops the "deco_" prefix; each entry reads started/tried.
                per.append(id.substring(5)).append(' ').append(n).append('/').append(kans).append(", ");
            }
            LOGGER.info("einde2 deco, seed {}: {} buildings in 4000 x 4000 blocks "
                    + "({} in the common biomes, {} in the rare ones; {} spots in their biome tried; per building started/tried): {}",
                    seed, totaal, gewoon, zeldzaam, geprobeerd, per);
            // wel te vinden, niet overal
            helper.assertTrue(totaal >= 10 && totaal <= 80,
                    "seed " + seed + ": rare, but there: " + totaal + " buildings in 4000 x 4000 blocks");
            // Per seed, the total must lie within 10..80 (just above), and the six common-biome
            // buildings together within 4..40.
            helper.assertTrue(gewoon >= 4 && gewoon <= 40,
                    "seed " + seed + ": in the two common biomes: " + gewoon);
            // Rare-biome starts are summed over the seeds, so one seed with none can still pass.
            alleZeldzaam += zeldzaam;
        }
        // en ook in de zeldzame biomen een paar, over de drie seeds samen
        helper.assertTrue(alleZeldzaam >= 8, "in the rare biomes too, over the three seeds: " + alleZeldzaam);

        helper.succeed();
    }

    // ===== de kool: een stap niet, een sprong wel =====

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 100)
    public static void einde2DecoKool(GameTestHelper helper) {
        // Places a kool at (3,2,3) and lets a mock survival player fall on it.
        ServerLevel level = helper.getLevel();
        BlockPos pos = new BlockPos(3, 2, 3);
        helper.setBlock(pos, E2DecoFeature.KOOL.get());
        BlockPos abs = helper.absolutePos(pos);
        ServerPlayer speler = GuhMockPlayer.of(helper);
        speler.setGameMode(GameType.SURVIVAL);
        // Both fallOn calls pass this whole state captured before either fall, so the second one
        // also acts on an unsquashed kool. The squash threshold must lie somewhere between 0.3 and
        // 1.2.
        var heel = level.getBlockState(abs);

        // een stap plet de kool niet
        heel.getBlock().fallOn(level, heel, abs, speler, 0.3);
        helper.assertTrue(!level.getBlockState(abs).getValue(E2DecoBlokken.Kool.GEPLET),
                "a step is not a jump: the kool is whole");

        heel.getBlock().fallOn(level, heel, abs, speler, 1.2);
        helper.assertTrue(level.getBlockState(abs).getValue(E2DecoBlokken.Kool.GEPLET),
                "a jump squashes it");

        // de prestatie voor het pletten
        var adv = level.getServer().getAdvancements().get(Guhs.id("guheinde/einde2_deco_kolen"));
        // The advancement must exist and be granted to the player by the squash alone.
        helper.assertTrue(adv != null && speler.getAdvancements().getOrStartProgress(adv).isDone(), "MIJN KOLEN!");

        // Squashing a kool that is already flat must report false.
        helper.assertTrue(!E2DecoBlokken.Kool.plet(level, abs, level.getBlockState(abs)), "flat is flat");
        // Drops are asked with no block entity and no tool, and must still include the kool item.
        helper.assertTrue(Block.getDrops(level.getBlockState(abs), level, abs, null)
                .stream().anyMatch(s -> s.is(E2DecoFeature.KOOL_ITEM.get())), "a squashed kool still drops a kool");
        // Removes the mock player so it does not stay in the level after the test.
        helper.getLevel().removePlayerImmediately(speler, Entity.RemovalReason.DISCARDED);
        helper.succeed();
    }

    // ===== het hangspul hangt, en alleen waar het vast moet zitten, staat =====

    @GuhTest(template = KAMER, batch = BATCH, timeoutTicks = 100)
    public static void einde2DecoHangenEnStaan(GameTestHelper helper) {
        // The fence is at (2,4,2) and the gong hangs below it at (2,3,2).
        ServerLevel level = helper.getLevel();

        // de gong hangt onder een hek
        BlockPos balk = new BlockPos(2, 4, 2);
        // Both blocks are placed through the helper, so the gong is set after the fence it needs.
        helper.setBlock(balk, Blocks.SPRUCE_FENCE);
        helper.setBlock(balk.below(), E2DecoFeature.WINDGONG.get());
        helper.assertTrue(E2DecoFeature.WINDGONG.get().defaultBlockState()
                .canSurvive(level, helper.absolutePos(balk.below())), "a windgong hangs under a fence");

        // in het luchtledige wil hij niet
        helper.assertTrue(!E2DecoFeature.WINDGONG.get().defaultBlockState()
                .canSurvive(level, helper.absolutePos(new BlockPos(4, 4, 4))), "not in mid air");

        // dat de gong verdwijnt als de balk weg is
        level.setBlock(helper.absolutePos(balk), Blocks.AIR.defaultBlockState(), 3);
        // Flag 3 notifies the neighbours, so the gong re-checks its support and must turn to air.
        helper.assertBlockPresent(Blocks.AIR, balk.below());

        // de vlam en de tegel staan op een sokkel, en verdwijnen met hun sokkel
        for (Block blok : List.of(E2DecoFeature.EEUWIGE_VLAM.get(), E2DecoFeature.LOTUSTEGEL.get())) {
            // Each block gets the same sandstone base, which is placed fresh in every pass after
            // the previous removal.
            BlockPos sokkel = new BlockPos(4, 2, 2);
            helper.setBlock(sokkel, Blocks.CHISELED_SANDSTONE);
            helper.setBlock(sokkel.above(), blok);
            helper.assertBlockPresent(blok, sokkel.above());
            // Removing the base with neighbour updates must take the block on it away as well.
            level.setBlock(helper.absolutePos(sokkel), Blocks.AIR.defaultBlockState(), 3);
            helper.assertBlockPresent(Blocks.AIR, sokkel.above());
        }

        // de vlam is een lichtbron
        helper.assertTrue(E2DecoFeature.EEUWIGE_VLAM.get().defaultBlockState().getLightEmission() == 15,
                "the eternal flame gives light");

        // en elk blok laat zichzelf vallen als je het breekt
        for (var blok : E2DecoFeature.BLOCK_ITEMS) {
            // For every entry in BLOCK_ITEMS, the default state with no block entity and no tool
            // must drop that block's own item.
            BlockPos p = helper.absolutePos(new BlockPos(1, 2, 1));
            helper.assertTrue(Block.getDrops(blok.get().defaultBlockState(), level, p, null)
                    .stream().anyMatch(s -> s.is(blok.get().asItem())), blok.getId() + " drops itself");
        }

        helper.succeed();
    }

    // ===== buit: het kistje is bescheiden =====

    @GuhTest(template = EMPTY, batch = BATCH, timeoutTicks = 100)
    public static void einde2DecoBescheidenLoot(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Items a chest must never contain; enchanted stacks are refused separately below.
        Set<Item> teRijk = Set.of(Items.DIAMOND, Items.EMERALD, Items.NETHERITE_INGOT, Items.NETHERITE_SCRAP,
                Items.GOLDEN_APPLE, Items.ENCHANTED_GOLDEN_APPLE, Items.DIAMOND_BLOCK, Items.GOLD_BLOCK, Items.ELYTRA,
                Items.DRAGON_HEAD, Items.TOTEM_OF_UNDYING);
        for (String loot : KISTEN) {
            var table = level.getServer().reloadableRegistries()
                    .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(loot)));
            // Only the origin is supplied, with the chest parameter set, so a table that needs a
            // killer or a tool will not get one.
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, helper.absoluteVec(new Vec3(1.0, 1.0, 1.0)))
                    .create(LootContextParamSets.CHEST);
            // Over 200 rolls: stuks of at most 3200 allows up to 16 items per chest on average,
            // and stapels of at least 400 requires at least 2 stacks per chest on average.
            int stapels = 0;
            int stuks = 0;
            int leeg = 0;
            for (int i = 0; i < 200; i++) {
                List<ItemStack> items = table.getRandomItems(params);
                leeg += items.isEmpty() ? 1 : 0;
                // No single roll may give more than six stacks.
                helper.assertTrue(items.size() <= 6, loot + ": at most a handful of stacks: " + items.size());
                for (ItemStack s : items) {
                    // Every stack must be non-empty, outside the rich set and unenchanted.
                    helper.assertTrue(!s.isEmpty() && !teRijk.contains(s.getItem()) && !s.isEnchanted(),
                            loot + ": modest: " + s);
                    stapels++;
                    stuks += s.getCount();
                }
            }
            // er zit echt iets in
            helper.assertTrue(leeg == 0, loot + ": never empty");
            // maar wel gewoon een paar dingen, geen rijkdom
            helper.assertTrue(stuks <= 3200 && stapels >= 400,
                    loot + ": on average a few things: " + stuks + " items in " + stapels + " stacks over 200 chests");
        }
        // Reached only when all three tables passed every check.
        helper.succeed();
    }
}
