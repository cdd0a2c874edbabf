/*
 * Game tests for the Sponsguh cast, run on entities that are created but never added to the level.
 * The first test gives each Cast every name in SpCast.LOOKS and checks the result against
 * Cast.looks() and the model's look_ bones. It then sends each entity through two NBT save and
 * load trips. The second test gathers every missing animation, model or texture into one list
 * before a single assertion, and then steps the scene animation gate through the static Cutscenes
 * state, which is reset before and after. The helpers bron and botten read JSON files from the
 * classpath for both tests.
 */
package nl.qualero.guhs.feature.einde2.spcast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.sponsguh.Cast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.einde2.sponsguh.SponsguhWezen;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.storage.Nbt;

import org.slf4j.LoggerFactory;

/** 
 * The "SP cast" tests: the cast looks, the animation names the Sponsguh scenes call for (against the models and animation tables), and the scene animation gate. Without a player: every check runs on an unplaced entity or against a number.

 */
public class E2SpCastGameTests {
    /**
     * The shared batch name puts both tests in one game-test batch.
     */
    private static final String BATCH = "einde2_sp_cast";

    /** The animation names the Sponsguh scenes use, per cast member.*/
    static final Map<Cast, List<String>> STORY = Map.ofEntries(
            Map.entry(Cast.SPONSGUH, List.of("zing", "rennen", "huil_blij", "salueer", "slurp", "knipper")),
            Map.entry(Cast.PATGUH, List.of("zing", "nies", "trots")),
            Map.entry(Cast.MENEER_KRABGUH, List.of("knuffel", "paniek")),
            Map.entry(Cast.OCTO_MIKA, List.of("trommel_tel", "buig")),
            Map.entry(Cast.PLANKMIKA, List.of("lach_kwaad", "vlucht")),
            Map.entry(Cast.NEPTUGUH, List.of("bevries", "blaas", "lach")),
            Map.entry(Cast.DENNIS_MIKA, List.of("remmen", "plat")),
            Map.entry(Cast.CYCLOOP_MIKA, List.of("grijp", "nat")),
            Map.entry(Cast.JUF_PUFGUH, List.of("blaas_op", "zucht")),
            Map.entry(Cast.MINDY_GUH, List.of("geef")),
            Map.entry(Cast.DAVID_HASSELGUH, List.of("zwaai")),
            Map.entry(Cast.LOOPGRAAFMONSTER, List.of("zing", "wieg")),
            Map.entry(Cast.BIKINIBODEM_GUH, List.of("juich", "dans")));

    /** Engine-moves that every table can play.*/
    private static final Set<String> ENGINE = Set.of("zwaai", "buk", "sta", "spring");

    /** The resource at the path, parsed; null when it is not in the jar.*/
    static JsonObject bron(String pad) {
        // The leading slash resolves the path from the classpath root, and try-with-resources
        // closes the stream on every path.
        try (InputStream in = E2SpCastGameTests.class.getResourceAsStream(pad)) {
            // Only IOException is caught below, so a file that parses to something other than a
            // JSON object throws out of the test instead of giving null.
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            // An IOException, for example while reading or closing, gives null, just as a missing
            // file does.
            return null;
        }
    }

    /** The bone names of the model.*/
    static Set<String> botten(String model) {
        Set<String> uit = new HashSet<>();
        JsonObject geo = bron("/assets/guhs/geckolib/models/entity/" + model + ".geo.json");
        // A missing model gives an empty set, so callers cannot tell a missing file from a model
        // without bones.
        if (geo != null) {
            // Only the first entry of the minecraft:geometry array is read.
            for (var b : geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject().getAsJsonArray("bones")) {
                uit.add(b.getAsJsonObject().get("name").getAsString());
            }
        }
        return uit;
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void einde2SpCastLooks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // List equality compares position by position, so both lists must hold the same names in
        // the same order, not just the same names.
        helper.assertTrue(SpCast.LOOKS.equals(Cast.LOOKS), "SpCast.LOOKS and Cast.LOOKS: the same order (the bits)");

        // Counts, over all casts, the looks that are still on after the first reload, and is
        // checked against 19 below.
        int aan = 0;
        for (Cast cast : Cast.values()) {
            // The COMMAND reason and an unplaced entity are enough here, because no check needs
            // the world.
            SponsguhWezen w = (SponsguhWezen) E2SponsguhFeature.type(cast).create(level, EntitySpawnReason.COMMAND);
            Set<String> botten = botten(cast.model());
            for (String look : SpCast.LOOKS) {
                boolean kan = cast.looks().contains(look);
                helper.assertTrue(SpCast.kan(w, look) == kan, cast + ": kan " + look + " = " + kan);
                // DROOG is exempt from the bone check, so a model may or may not have a look_droog
                // bone; for every other look, having the bone must match whether the cast may wear
                // it.
                helper.assertTrue(look.equals(SpCast.DROOG) || botten.contains("look_" + look) == kan,
                        cast + ": the model has look_" + look + " = " + kan);
                // Switching on only takes where the cast can wear the look.
                SpCast.zetLook(w, look, true);
                // Looks are never switched off in this loop, so by the save below every look the
                // cast may wear is on.
                helper.assertTrue(SpCast.heeftLook(w, look) == kan, cast + ": " + look + " switched on only when it can");
            }
            // Unknown names do nothing.
            SpCast.zetLook(w, "geen_look", true);
            // The looks survive a save.
            CompoundTag tag = Nbt.saveWithoutId(w);
            // Created with the LOAD reason and then filled from the saved tag, the way a world
            // load would do it.
            SponsguhWezen terug = (SponsguhWezen) E2SponsguhFeature.type(cast).create(level, EntitySpawnReason.LOAD);
            Nbt.load(terug, tag);
            for (String look : SpCast.LOOKS) {
                // After the reload, the looks that are on must equal exactly the looks the cast
                // may wear.
                helper.assertTrue(SpCast.heeftLook(terug, look) == cast.looks().contains(look), cast + ": " + look + " survives a save");
                aan += SpCast.heeftLook(terug, look) ? 1 : 0;
            }
            // Every look off survives a save too.
            for (String look : cast.looks()) {
                // Switches every allowed look off, to check that an all-off state also survives a
                // save.
                SpCast.zetLook(terug, look, false);
            }
            SponsguhWezen uit = (SponsguhWezen) E2SponsguhFeature.type(cast).create(level, EntitySpawnReason.LOAD);
            Nbt.load(uit, Nbt.saveWithoutId(terug));
            // looks() is compared to 0, so it is a number, and an all-off entity must write no
            // Looks key at all.
            helper.assertTrue(uit.looks() == 0 && !Nbt.saveWithoutId(uit).contains("Looks"),
                    cast + ": every look off survives a save too");
        }
        // 19 = 8 + 5 + 6: Sponsguh takes all eight names in LOOKS, Patguh five, and six other
        // casts one each.
        helper.assertTrue(aan == 19, "8 looks on Sponsguh, 5 on Patguh, the bucket on six others: " + aan);

        // A guh NPC has no looks.
        helper.assertTrue(!SpCast.kan(((EntityType<?>) ModEntities.GUH_NPC.get()).create(level, EntitySpawnReason.COMMAND), SpCast.SNOR),
                "a guh NPC has no looks");

        // An actor wears the looks its NBT carries, also those in its NeoForge data.
        SponsguhWezen acteur = (SponsguhWezen) E2SponsguhFeature.type(Cast.SPONSGUH).create(level, EntitySpawnReason.LOAD);
        CompoundTag nbt = new CompoundTag();
        // Starting from an empty Looks string, snor is appended without a comma and kroon_vast
        // with one, giving "snor,kroon_vast".
        SpCast.nbt(SpCast.SNOR, SpCast.KROON_VAST).accept(nbt);
        CompoundTag neo = new CompoundTag();
        // The key is the prefix plus the look name; it goes into a NeoForgeData compound, so
        // loading has to merge both sources.
        neo.putBoolean("guhs_einde2_sp_cast_look_" + SpCast.PETJE, true);
        nbt.put("NeoForgeData", neo);
        Nbt.load(acteur, nbt);
        helper.assertTrue(acteur.heeftLook(SpCast.SNOR) && acteur.heeftLook(SpCast.KROON_VAST)
                && acteur.heeftLook(SpCast.PETJE) && !acteur.heeftLook(SpCast.EMMER),
                "an actor wears the looks of its NBT (and of the stand-in form): " + acteur.lookNamen());
        // A look the model has not is dropped.
        SponsguhWezen octo = (SponsguhWezen) E2SponsguhFeature.type(Cast.OCTO_MIKA).create(level, EntitySpawnReason.LOAD);
        // The tag gets Looks = "snor,emmer"; the Octo model has no snor, so loading keeps only
        // emmer.
        Nbt.load(octo, SpCast.nbt(new CompoundTag(), SpCast.SNOR, SpCast.EMMER));
        helper.assertTrue(octo.lookNamen().equals(List.of(SpCast.EMMER)), "a look the model has not is dropped: " + octo.lookNamen());
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void einde2SpCastAnimaties(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Failures are collected instead of asserted one by one, so a single run reports every
        // missing animation.
        List<String> fout = new ArrayList<>();

        // Every animation the Sponsguh scenes call for is in the model's table and in its file.
        for (var e : STORY.entrySet()) {
            Cast cast = e.getKey();
            // When the animation file is missing, every story name for that cast adds an "in its
            // file" failure.
            JsonObject anims = bron("/assets/guhs/geckolib/animations/entity/" + cast.model() + ".animation.json");
            for (String naam : e.getValue()) {
                if (!cast.heeft(naam)) {
                    fout.add(cast + " has no " + naam + " in its table");
                }
                if (anims == null || !anims.getAsJsonObject("animations").has(naam)) {
                    fout.add(cast + " has no " + naam + " in its file");
                }
            }
        }
        // Octoliam bows too; the looping acts are in DOORLOPEND.
        helper.assertTrue(Cast.OCTOLIAM.heeft("buig")
                        && Cast.DOORLOPEND.containsAll(List.of("rennen", "knuffel", "paniek", "vlucht", "plat", "nat", "wieg", "dans")),
                "Octoliam bows too; the loops last");

        // Each Kroeg resident has its sitting clips, its animation table, and its model and texture.
        for (KroegMikas r : KroegMikas.values()) {
            String id = r.kind.id();
            // The NPC is given the row's kind so that its duur lookups below read that kind's
            // table.
            GuhNpcEntity npc = (GuhNpcEntity) ((EntityType<?>) ModEntities.GUH_NPC.get()).create(level, EntitySpawnReason.COMMAND);
            npc.setKind(r.kind);
            JsonObject anims = bron("/assets/guhs/geckolib/animations/entity/guh_npc_" + id + ".animation.json");
            // These four sitting clips are looked up under the "animation.guh_sitting." prefix;
            // idle is needed in the file even though the KroegMikas table does not list it.
            for (String naam : List.of("idle", "praat", "kijk_op", "slaap")) {
                if (anims == null || !anims.getAsJsonObject("animations").has("animation.guh_sitting." + naam)) {
                    fout.add(id + ": no animation.guh_sitting." + naam);
                }
            }
            // The expected values are praat 24 and kijk_op and slaap 0; a name outside the table,
            // here dans, must give -1.
            if (npc.duur("praat") != 24 || npc.duur("kijk_op") != 0 || npc.duur("slaap") != 0 || npc.duur("dans") != -1) {
                fout.add(id + ": its table (praat 24, kijk_op and slaap poses) is not registered");
            }
            // An empty bone set covers both a missing model file and one without bones; the
            // texture is only checked for existence.
            if (botten("guh_npc_" + id).isEmpty() || bron("/assets/guhs/geckolib/models/entity/guh_npc_" + id + ".geo.json") == null
                    || E2SpCastGameTests.class.getResourceAsStream("/assets/guhs/textures/entity/npc_" + id + ".png") == null) {
                fout.add(id + ": its model or texture is missing");
            }
        }
        // PLEKKEN holds 2 + 6 + 1 = 9 places: barman, uitsmijter, six stoere_mika places and the
        // sleeper.
        helper.assertTrue(KroegBewoners.PLEKKEN.size() == 9 && KroegBewoners.PLEKKEN.get("slapende_mika") == GuhNpcEntity.Kind.SLAPENDE_MIKA,
                "nine Kroeg residents, the sleeper on his spot");

        // Every animation the Sponsguh scenes name for a cast actor or a Kroeg NPC is one it carries.
        int genoemd = 0;
        for (Cutscene s : Cutscene.alle()) {
            // Scenes are selected only by their id prefix.
            if (!s.id().startsWith("einde2_sp")) {
                continue; // only the Sponsguh scenes
            }
            for (Cutscene.Animatie an : s.animaties()) {
                Cutscene.Acteur a = s.acteur(an.acteur());
                // Moves in ENGINE are skipped because every table can play them, and so are actors
                // that are unknown or have no type.
                if (a == null || a.type() == null || ENGINE.contains(an.naam())) {
                    continue;
                }
                EntityType<?> type = a.type().get();
                // For an entity type that is not a cast, Cast.van gives null, and the code goes on
                // to the NPC branch.
                Cast cast = Cast.van(type);
                if (cast != null) {
                    // Only cast-actor animations are counted; the Kroeg NPC checks below add
                    // nothing to genoemd.
                    genoemd++;
                    if (!cast.heeft(an.naam())) {
                        fout.add(s.id() + " t" + an.t() + ": " + cast.id() + " has no animation " + an.naam()
                                + " (it has " + cast.animaties() + ")");
                    }
                } else if (type == ModEntities.GUH_NPC.get() && a.nbt() != null) {
                    CompoundTag tag = new CompoundTag();
                    // The acteur's NBT consumer is run on an empty tag, only so that its Kind
                    // string can be read.
                    a.nbt().accept(tag);
                    for (KroegMikas r : KroegMikas.values()) {
                        // A missing Kind reads as "" and matches no row; duur below 0 means the
                        // row's table does not have the name.
                        if (r.kind.id().equals(tag.getStringOr("Kind", "")) && r.duur(an.naam()) < 0) {
                            fout.add(s.id() + ": " + r.kind.id() + " has no animation " + an.naam());
                        }
                    }
                }
            }
        }
        LoggerFactory.getLogger("guhs").info("[einde2 sp_cast] {} cast animations named by Sponsguh scenes checked", genoemd);
        // Every failure is logged as a warning before the assertion, so the whole list is visible,
        // not just the first entry.
        fout.forEach(f -> LoggerFactory.getLogger("guhs").warn("[einde2 sp_cast] {}", f));
        helper.assertTrue(fout.isEmpty(), fout.size() + " animations cannot play, first: " + (fout.isEmpty() ? "" : fout.get(0)));

        // The scene animation gate, on an unplaced entity.
        SponsguhWezen sponsguh = (SponsguhWezen) E2SponsguhFeature.type(Cast.SPONSGUH).create(level, EntitySpawnReason.COMMAND);
        // Turns a position relative to the test structure into world coordinates.
        var at = helper.absoluteVec(new Vec3(1.5, 2.0, 1.5));
        sponsguh.snapTo(at.x, at.y, at.z, 0f, 0f);
        try {
            // The animation state lives in Cutscenes itself, so it is cleared and unpaused first,
            // to keep leftovers from other tests out of these checks.
            Cutscenes.wisAnimaties();
            Cutscenes.zetGepauzeerd(false, level.getGameTime());
            helper.assertTrue(sponsguh.sceneAnimatie().isEmpty() && !sponsguh.sceneBegonnen(), "no scene: nothing");
            Cutscenes.zetAnimatie(sponsguh, "zing");
            // The first read after a new name reports a start.
            helper.assertTrue(sponsguh.sceneAnimatie().equals("zing") && sponsguh.sceneBegonnen(), "a scene's zing starts");
            // The same read again gives false, so sceneBegonnen reports each start only once and
            // the order of these checks matters.
            helper.assertTrue(sponsguh.sceneAnimatie().equals("zing") && !sponsguh.sceneBegonnen(), "and keeps going");
            // Pausing for a click holds the animation; resuming does not start it again.
            Cutscenes.zetGepauzeerd(true, level.getGameTime());
            helper.assertTrue(sponsguh.sceneAnimatie().equals("zing") && !sponsguh.sceneBegonnen(), "the click wait holds it");
            // Resuming 30 ticks later keeps the same name and does not report a new start.
            Cutscenes.zetGepauzeerd(false, level.getGameTime() + 30);
            helper.assertTrue(sponsguh.sceneAnimatie().equals("zing") && !sponsguh.sceneBegonnen(), "the click does not start it again");
            Cutscenes.zetAnimatie(sponsguh, "salueer");
            // A different name counts as a new start again.
            helper.assertTrue(sponsguh.sceneAnimatie().equals("salueer") && sponsguh.sceneBegonnen(), "another name starts");
        } finally {
            // In finally, so the shared state is cleared even when an assertion above throws.
            Cutscenes.wisAnimaties();
            Cutscenes.zetGepauzeerd(false, level.getGameTime());
        }
        // Once the animations are cleared, the entity reports no scene animation.
        helper.assertTrue(sponsguh.sceneAnimatie().isEmpty(), "the scene is over: nothing");
        helper.succeed();
    }
}
