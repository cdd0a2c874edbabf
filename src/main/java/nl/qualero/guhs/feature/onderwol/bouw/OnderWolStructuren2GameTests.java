/*
 * Game tests check the second set of onderwol structures against data already loaded into the test
 * level's registries and resources. Each structure must resolve to a GrotBouwStructure with a
 * sensible vertical band and a random-spread structure set. Every start-pool element must carry
 * its anchor jigsaw, and village side buildings must also carry the side connector and appear in
 * the village side pool. Another test reads the Dutch language file to confirm that the quest
 * lines, compass names and turban texts exist. Two more place the kaasmakerij template, once
 * unrotated and once rotated, and share one routine that checks the pomphuis fills vats and lights
 * ovens.
 */
package nl.qualero.guhs.feature.onderwol.bouw;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.techsaus.SausvatBlockEntity;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModItems;

/**
 * Proeven voor de tweede reeks onderwol-structuren: ze bestaan, hun ankers en
 * aansluitstukken kloppen, hun teksten zitten in de taal, en het pomphuis van
 * de kaasmakerij werkt (ook gedraaid).
 */
public class OnderWolStructuren2GameTests {

    /**
     * Empty test template used by the three registry and text tests. BATCH groups all five tests
     * into one batch.
     */
    private static final String VELD = "onderwol_bouw_test";
    private static final String BATCH = "onderwol_structuren2";

    private static ResourceKey<Structure> structuur(String naam) {
        return ResourceKey.create(Registries.STRUCTURE, Guhs.id(naam));
    }

    // ---- STRUCTUREN: bestaan, in hun streek, en af en toe -----------------

    @GuhTest(template = VELD, batch = BATCH)
    public static void onderwolStructuren2Bestaan(GameTestHelper helper) {
        // lookupOrThrow fails the test at once if a registry is absent, rather than yielding null.
        Registry<Structure> structuren = helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE);
        Registry<StructureSet> sets = helper.getLevel().registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
        for (String naam : OnderWolStructuren2.STRUCTUREN) {
            Optional<Structure> s = structuren.getOptional(structuur(naam));
            // GameTestHelper.assertTrue throws when its condition is false, so the cast on the
            // next line runs only after the instanceof check has passed.
            helper.assertTrue(s.isPresent() && s.get() instanceof GrotBouwStructure,
                    naam + ": a guhs:grot_bouw");
            GrotBouwStructure g = (GrotBouwStructure) s.get();
            // The lower bound must exceed 11, and maxY may not fall below it. A band with
            // bandOnder 12 and maxY 12 passes, while maxY 11 fails.
            helper.assertTrue(g.bandOnder() > 11,
                    naam + ": its band lies above the saus sea");
            helper.assertTrue(g.maxY() >= g.bandOnder(),
                    naam + ": its band lies above the saus sea");
            helper.assertTrue(g.keepClear() > 0,
                    naam + ": it claims its room (keep_clear)");
            // The biome list needs at least six entries.
            helper.assertTrue(g.biomes().size() > 5,
                    naam + ": it can stand under the Guhmension's biomes");
            // The structure set is looked up under the same id as the structure, so both must
            // share the structure's name.
            Optional<StructureSet> set = sets.getOptional(ResourceKey.create(Registries.STRUCTURE_SET, Guhs.id(naam)));
            // The pattern variable r is bound only when the placement is a
            // RandomSpreadStructurePlacement, and && short-circuits, so spacing is read only in
            // that case. Spacing 29 fails and 30 passes.
            helper.assertTrue(set.isPresent()
                            && set.get().placement() instanceof RandomSpreadStructurePlacement r
                            && r.spacing() >= 30,
                    naam + ": af en toe (a random spread, spacing 30+)");
        }
        // This line is reached only when no assertion threw, which marks the test passed.
        helper.succeed();
    }

    // ---- ANKERS: elke stempel heeft zijn plak- en aansluitstukken ---------

    @GuhTest(template = VELD, batch = BATCH)
    public static void onderwolStructuren2Ankers(GameTestHelper helper) {
        Registry<StructureTemplatePool> pools = helper.getLevel().registryAccess().lookupOrThrow(Registries.TEMPLATE_POOL);
        StructureTemplateManager manager = helper.getLevel().getStructureManager();
        for (String naam : OnderWolStructuren2.STRUCTUREN) {
            // Using orElse(null) with the assertion below means a missing start pool fails with
            // its name, instead of a NullPointerException in the loop.
            StructureTemplatePool pool = pools.getOptional(ResourceKey.create(
                    Registries.TEMPLATE_POOL, Guhs.id("onderwol/" + naam + "/start"))).orElse(null);
            helper.assertTrue(pool != null, naam + ": its start pool");
            // The fixed seed keeps the element order reproducible. The loop visits every entry of
            // the shuffled list, so each element must carry the anchor.
            for (StructurePoolElement e : pool.getShuffledTemplates(RandomSource.create(1))) {
                // Jigsaws are read at the origin without rotation, since only their names are
                // compared.
                List<StructureTemplate.JigsawBlockInfo> jigsaws =
                        e.getShuffledJigsawBlocks(manager, BlockPos.ZERO, Rotation.NONE, RandomSource.create(1));
                // The anchor is the structure name plus "_midden" in the mod namespace, so a
                // structure named x needs guhs:x_midden.
                helper.assertTrue(jigsaws.stream().anyMatch(j -> j.name().equals(Guhs.id(naam + "_midden"))),
                        naam + ": the anchor guhs:" + naam + "_midden");
                // De zijbouwwerken hangen ook aan het Mijnguhdorp (de zij-pool).
                if (OnderWolStructuren2.DORP_ZIJ.contains(naam)) {
                    helper.assertTrue(jigsaws.stream().anyMatch(
                                    j -> j.name().equals(Guhs.id("mijnguhdorp_zij_in"))),
                            naam + ": the connector guhs:mijnguhdorp_zij_in");
                }
            }
        }
        // De zijbouwwerken zijn in de zij-pool opgenomen.
        StructureTemplatePool zij = pools.getOptional(ResourceKey.create(
                Registries.TEMPLATE_POOL, Guhs.id("onderwol/mijnguhdorp/zij"))).orElseThrow();
        // Membership is checked as text. The side pool's element list is turned into one string
        // and searched for each start-pool id, so this check depends on how the elements print
        // themselves.
        String elementen = zij.getShuffledTemplates(RandomSource.create(1)).toString();
        for (String naam : OnderWolStructuren2.DORP_ZIJ) {
            helper.assertTrue(elementen.contains("guhs:onderwol/" + naam + "/start"),
                    naam + ": a side building of the Mijnguhdorp");
        }
        helper.succeed();
    }

    // ---- TEKSTEN: quests, namen, bronnen, loot ---------------------------

    @GuhTest(template = VELD, batch = BATCH)
    public static void onderwolStructuren2Teksten(GameTestHelper helper) {
        // Try-with-resources closes the stream. Reading from the classpath checks the language
        // file that is packaged with the mod.
        try (InputStream in = OnderWolStructuren2GameTests.class.getResourceAsStream("/assets/guhs/lang/nl_nl.json")) {
            JsonObject nl = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // For each entry of PRAAT, the keys run from 1 to regels() inclusive. A place with 3
            // lines needs keys ending in .1, .2 and .3.
            OnderWolStructuren2.PRAAT.forEach((plek, p) -> {
                for (int i = 1; i <= p.regels(); i++) {
                    helper.assertTrue(nl.has("quest.guhs.onderwol_bouw." + plek + "." + i), plek + " line " + i);
                }
            });
            // De Superkompas-namen en -tooltips.
            for (String s : OnderWolStructuren2.STRUCTUREN) {
                // Each structure needs both a name key and a matching .tooltip key.
                helper.assertTrue(nl.has("structure.guhs." + s) && nl.has("structure.guhs." + s + ".tooltip"),
                        s + ": its Superkompas texts");
            }
            helper.assertTrue(nl.has("item.guhs.handdoek_tulband")
                            && nl.has("gui.guhs.kledingbron.loot_badhuis")
                            && nl.has("gui.guhs.kleding.prijs.hint.in_badhuis_de_warme_knabbel"),
                    "the turban's texts");
            // De bordjes (de knabbelbadjes) zitten in de taal.
            helper.assertTrue(nl.has("sign.guhs.onderwol_bouw.badhuis.knabbelbadjes"),
                    "the signs (the little baths)");
        } catch (IOException e) {
            // An IOException is rethrown unchecked, so the test fails instead of passing silently.
            throw new IllegalStateException(e);
        }
        // De tulband draagt als hoofd en hangt in de badhuis-buit.
        helper.assertTrue(GuhClothes.HANDDOEK_TULBAND.slot == GuhClothes.Slot.HEAD
                        && ModItems.clothingItem(GuhClothes.HANDDOEK_TULBAND) != null,
                "the towel turban: a hat with an item");
        // Calling equals on the literal turns a null source into a plain assertion failure rather
        // than an exception.
        helper.assertTrue("loot_badhuis".equals(KledingBronnen.bron(GuhClothes.HANDDOEK_TULBAND)),
                "the turban comes from the bathhouse");
        helper.succeed();
    }

    // ---- DE BEDRIJFSMACHT: het pomphuis draait -----------------------------

    /** Het pomphuis vult de Sausvaten en de Guhovens branden. */
    @GuhTest(template = "onderwol/kaasmakerij/start", batch = BATCH, timeoutTicks = 300)
    public static void kaasmakerijPomphuisWerkt(GameTestHelper helper) {
        pomphuis(helper);
    }

    /**
     * This runs the same check with rotationSteps = 2, so the pomphuis must also work when the
     * template is placed rotated.
     */
    @GuhTest(template = "onderwol/kaasmakerij/start", batch = BATCH, timeoutTicks = 300,
            rotationSteps = 2)
    public static void kaasmakerijPomphuisWerktGedraaid(GameTestHelper helper) {
        pomphuis(helper);
    }

    /**
     * This is the shared body of both kaasmakerij tests. The assertions run inside the callback
     * passed to KrachtProef.draait, which hands it g with the vat and oven positions.
     */
    private static void pomphuis(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        KrachtProef.draait(helper, 2, 3, 9, g -> {
            // The count must be exactly eight, so a missing or extra vat fails.
            helper.assertTrue(g.vaten().size() == 8, "eight Sausvaten");
            // Only one vat needs content. The instanceof test also rejects positions whose block
            // entity is missing or of another type.
            helper.assertTrue(g.vaten().stream().anyMatch(v ->
                            level.getBlockEntity(v) instanceof SausvatBlockEntity vat && vat.tank().inhoud() > 0),
                    "the pumps fill the Sausvaten");
            // Every oven must be lit. getValue requires each position to hold a block that has the
            // LIT property.
            helper.assertTrue(g.ovens().stream().allMatch(o ->
                            level.getBlockState(o).getValue(AbstractFurnaceBlock.LIT)),
                    "the Guhoven grills");
        });
    }
}
