/*
 * Game tests, all in one batch on the empty template, check the Z9 figures and loose models
 * against their registries and packaged assets. Each test gathers problems as strings in a list
 * and hands it to af, so one run reports every fault at once instead of stopping at the first. The
 * shared model helper reads geckolib JSON and PNG files from the classpath and checks bone order,
 * animation targets and texture size. Other tests spawn every figure to compare its bounding box
 * with its Maat, switch visibility through Z9Figuren.ZICHT, and place every loose block.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.figuren;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Ids;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** De figuren in de testhal: ids, modellen, namen, wissels, spawnen, zicht en de losse modellen. */
public class Z9FigurenGameTests {
    /**
     * Batch name shared by every test here.
     */
    private static final String B = "z9_figuren";

    /** Alle figuren die als npc bestaan. */
    private static final List<String> IDS = List.of("kantlijn", "voetnoot", "zetfout",
            "garen", "leeslamp", "kolom", "hoofdletter", "vlechtje", "optijd", "huurder",
            "geeuw", "wekker", "doornguhsje", "wafel", "peperkoek", "kaas", "wolf",
            "guhbin", "kleinejan", "tukje", "guhcinderella", "schoenlepel", "poef",
            "truffel", "roodguhpje", "wolfbed", "stamppot", "kiek", "sneeuwguhtje",
            "nat", "natter", "natst", "plons", "spetter", "drup", "handdoek",
            "spiegel", "kijkmij", "kikkerblub", "stuiter", "hein", "lelijk", "kwaak",
            "koor", "reiger", "guheizer", "sleep", "niks", "noppes", "zegthet",
            "alice", "haas", "hoedenguh", "grijnsguh", "hartenguhgin", "remise",
            "pietje", "gelaarsd", "markies", "grootspraak", "links", "repelguhtje",
            "vlasje", "nogmeer");

    /** Figuren die hoger mogen zijn dan een deur; al wie hier niet onder valt hoort door de deur te passen. */
    private static final Set<String> HOOG = Set.of("wolf", "kleinejan", "wolfbed",
            "kijkmij", "kikkerblub", "stuiter", "reiger", "guheizer", "hoedenguh",
            "hartenguhgin", "grootspraak");

    /**
     * assertTrue throws when the list is not empty, with the count and all messages as text, so
     * succeed is reached only when no problem was found.
     */
    private static void af(GameTestHelper helper, List<String> fout) {
        helper.assertTrue(fout.isEmpty(), fout.size() + ": " + fout);
        helper.succeed();
    }

    /**
     * Reads /assets/guhs/<pad> from the classpath and parses it as a JSON object. A missing
     * resource or an IOException gives null, but malformed JSON or a non-object top level throws
     * out of the calling test.
     */
    private static JsonObject json(String pad) {
        try (var in = Z9FigurenGameTests.class.getResourceAsStream("/assets/guhs/" + pad)) {
            return in == null ? null : com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Een model dat klopt: bones na hun ouder, animaties op bones die er zijn, en een textuur die bij het model past. */
    private static void model(List<String> fout, String map, String model, String textuur,
                              boolean breed, List<String> anim) {
        // Both files live under the same map subfolder and model name; if either is missing the
        // model is reported once and the remaining checks, including the texture, are skipped.
        var geo = json("geckolib/models/" + map + "/" + model + ".geo.json");
        var an = json("geckolib/animations/" + map + "/" + model + ".animation.json");
        if (geo == null || an == null) {
            fout.add(model + ": no model or no animations");
            return;
        }
        // Only the first geometry entry is checked.
        var g = geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        Set<String> bones = new HashSet<>();
        for (var b : g.getAsJsonArray("bones")) {
            var o = b.getAsJsonObject();
            // A parent must already be in the set, so bones must be listed after their parent; a
            // root bone has no parent key and passes.
            if (o.has("parent") && !bones.contains(o.get("parent").getAsString()))
                fout.add(model + ": bone " + o.get("name") + " before its parent");
            // Set.add returns false on a name seen before, which flags duplicates.
            if (!bones.add(o.get("name").getAsString()))
                fout.add(model + ": bone twice " + o.get("name"));
        }
        var anims = an.getAsJsonObject("animations");
        for (String a : anim) if (!anims.has(a)) fout.add(model + ": no animation " + a);
        // Every bone named under any animation, not just the required ones, must exist in the
        // geometry.
        for (var e : anims.entrySet()) for (String b
                : e.getValue().getAsJsonObject().getAsJsonObject("bones").keySet())
            if (!bones.contains(b)) fout.add(model + ": animation " + e.getKey() + " moves " + b);
        // De textuur moet in beide richtingen hetzelfde hele veelvoud van texture_width/texture_height zijn,
        // en met breed mag ze niet breder dan 512 zijn.
        try (var in = Z9FigurenGameTests.class.getResourceAsStream(
                "/assets/guhs/textures/entity/" + textuur + ".png")) {
            // ImageIO.read gives null for data it cannot decode, which is reported the same way as
            // a missing file.
            var img = in == null ? null : javax.imageio.ImageIO.read(in);
            if (img == null) {
                fout.add(textuur + ": no texture");
                return;
            }
            var d = g.getAsJsonObject("description");
            double w = d.get("texture_width").getAsDouble(), h = d.get("texture_height").getAsDouble();
            // Example: a 64x64 model with a 128x128 texture gives 2 and 2 and passes; 128x64 gives
            // 2 against 1 and fails; 96x96 gives 1.5 twice, equal but not whole, and fails.
            if (Math.abs(img.getWidth() / w - img.getHeight() / h) > 1e-6
                    || img.getWidth() / w != Math.floor(img.getWidth() / w))
                fout.add(textuur + ": " + img.getWidth() + "x" + img.getHeight()
                        + " for a model of " + w + "x" + h);
            // Every caller here passes true, so the 512 limit applies to all textures checked.
            if (breed && img.getWidth() > 512) fout.add(textuur + ": wider than 512");
        } catch (java.io.IOException e) {
            fout.add(textuur + ": " + e);
        }
    }

    /**
     * Cross-checks IDS, Z9Figuren.SOORTEN and the npc registry in both directions.
     */
    @GuhTest(template = "empty", batch = B)
    public static void alleIds(GameTestHelper helper) {
        List<String> fout = new ArrayList<>();
        // The list must hold 64 entries with no repeats.
        if (IDS.size() != 64 || new HashSet<>(IDS).size() != 64) fout.add("the list itself: " + IDS.size());
        for (String id : IDS) {
            if (!Z9Figuren.SOORTEN.containsKey(id)) {
                fout.add("no figure " + id);
                continue;
            }
            // Compares by identity: register hands each TYPES holder to Npcs.soort, so both must
            // give the same type object. TYPES is safe to read here because soort fills it
            // together with SOORTEN.
            if (Npcs.type("z9_" + id) != Z9Figuren.TYPES.get(id).get())
                fout.add("npc z9_" + id + " has another type");
        }
        for (String id : Z9Figuren.SOORTEN.keySet())
            if (!IDS.contains(id)) fout.add("figure without npc: " + id);
        // Slip is een alias van Sleep.
        if (Npcs.type("z9_slip") != Z9Figuren.type("sleep"))
            fout.add("Slip is not the second page");
        // figuur strips a leading z9_, so an unknown name must give null and the prefixed and bare
        // forms of one id must give the same type.
        if (Z9Figuren.type("z9_bestaat_niet") != null
                || Z9Figuren.type("z9_vlechtje") != Z9Figuren.type("vlechtje"))
            fout.add("type()");
        af(helper, fout);
    }

    /**
     * Blubbertjes share the blub geometry and animations but each keeps its own texture, so every
     * blubbertje texture must fit the blub model's texture size.
     */
    @GuhTest(template = "empty", batch = B)
    public static void modellen(GameTestHelper helper) {
        List<String> fout = new ArrayList<>();
        var taal = net.minecraft.locale.Language.getInstance();
        for (String id : Z9Figuren.SOORTEN.keySet()) {
            model(fout, "entity", "vr_z9_npc_" + (Z9Figuren.BLUBS.contains(id) ? "blub" : id),
                    "vr_z9_npc_" + id, true, List.of("idle", "walk", "blij", "praat"));
            if (!taal.has("entity.guhs.vr_z9_npc_" + id)) fout.add("no name " + id);
        }
        // Every particle name Z9Figuur uses must be registered under the id Guhs.id gives for it.
        for (String d : Z9Figuur.deeltjes())
            if (!BuiltInRegistries.PARTICLE_TYPE.containsKey(Guhs.id(d)))
                fout.add("no particle " + d);
        af(helper, fout);
    }

    /**
     * Each key of Z9Wissels.ALLE is a figure id; its tale must be known and every bone in its voor
     * and na lists must exist in that figure's model.
     */
    @GuhTest(template = "empty", batch = B)
    public static void wissels(GameTestHelper helper) {
        List<String> fout = new ArrayList<>();
        for (var e : Z9Wissels.ALLE.entrySet()) {
            if (!Z9Ids.SPROOKJES.contains(e.getValue().sprookje()))
                fout.add(e.getKey() + ": no tale " + e.getValue().sprookje());
            // De bones van een wissel moeten in het model bestaan.
            var geo = json("geckolib/models/entity/vr_z9_npc_" + e.getKey() + ".geo.json");
            Set<String> bones = new HashSet<>();
            // With no model file the set stays empty, so a missing model shows up as every listed
            // bone missing.
            if (geo != null) geo.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject()
                    .getAsJsonArray("bones").forEach(b -> bones.add(b.getAsJsonObject().get("name").getAsString()));
            for (var l : List.of(e.getValue().voor(), e.getValue().na()))
                for (String b : l) if (!bones.contains(b)) fout.add(e.getKey() + ": no bone " + b);
        }
        // Het model van Blub heeft een bone v_<naam> voor elk blubbertje.
        var blub = json("geckolib/models/entity/vr_z9_npc_blub.geo.json");
        // Searches the whole serialized JSON text for the quoted name v_<blub>, so any string with
        // that exact value counts, not only a bone name. A missing blub model leaves an empty
        // string and reports every blubbertje.
        String s = blub == null ? "" : blub.toString();
        for (String b : Z9Figuren.BLUBS)
            if (!s.contains("\"v_" + b + "\"")) fout.add("no bone for Blub " + b);
        af(helper, fout);
    }

    /**
     * Spawns every figure in IDS once and removes it again, with a 200-tick timeout for the whole
     * pass.
     */
    @GuhTest(template = "empty", batch = B, timeoutTicks = 200)
    public static void spawnt(GameTestHelper helper) {
        List<String> fout = new ArrayList<>();
        BlockPos p = helper.absolutePos(new BlockPos(1, 2, 1));
        for (String id : IDS) {
            // Looked up by bare id, which figuur accepts as well as the z9_ form.
            Z9Figuur f = Z9Figuren.type(id).create(helper.getLevel(), EntitySpawnReason.EVENT);
            if (f == null) {
                fout.add(id + ": not made");
                continue;
            }
            var m = Z9Figuren.maat("z9_" + id);
            f.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
            f.stelIn(new NpcDef("z9_" + id, p, 0f, GuhVariant.NORMAL, List.of(),
                    NpcDef.Gedrag.STAAN, null, 1f));
            // De omtrek moet met de maat kloppen.
            if (Math.abs(f.getBbHeight() - m.hoog()) > 0.01 || Math.abs(f.getBbWidth() - m.breed()) > 0.01)
                fout.add(id + ": " + f.getBbWidth() + " x " + f.getBbHeight() + " instead of " + m);
            // Figures outside HOOG must stay at or below 1.96 blocks tall.
            if (!HOOG.contains(id) && f.getBbHeight() > 1.96f)
                fout.add(id + ": " + f.getBbHeight() + " high, does not fit a door");
            // Bounds checked for every figure: top from 0.8 to 5.5 and schaal from 0.5 to 1.8.
            if (m.top() < 0.8f || m.top() > 5.5f || m.schaal() < 0.5f || m.schaal() > 1.8f)
                fout.add(id + ": odd size " + m);
            // noSave in the type builder should make shouldBeSaved false, and the figure must
            // carry its own kind and npc id after stelIn.
            if (f.shouldBeSaved() || !f.soort().equals(id) || !f.npcId().equals("z9_" + id))
                fout.add(id + ": saved, or somebody else");
            f.discard();
        }
        // Een vergrote Alice moet ook een grotere omtrek krijgen.
        Z9Figuur alice = Z9Figuren.type("alice").create(helper.getLevel(), EntitySpawnReason.EVENT);
        alice.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
        alice.stelIn(new NpcDef("z9_alice", p, 0f, GuhVariant.NORMAL, List.of(),
                NpcDef.Gedrag.STAAN, null, 1.5f));
        // Recomputes the bounding box from the current dimensions before its height is read.
        alice.refreshDimensions();
        // The NpcDef above passes 1.5 as its last argument where the loop passes 1, and the height
        // must then reach at least 2.4.
        if (alice.getBbHeight() < 2.4f) fout.add("a big Alice is not big: " + alice.getBbHeight());
        alice.discard();
        af(helper, fout);
    }

    /**
     * With a mock player, Alice must first be sent to the player, then hidden once a check in
     * ZICHT rejects her npc id.
     */
    @GuhTest(template = "empty", batch = B)
    public static void zicht(GameTestHelper helper) {
        List<String> fout = new ArrayList<>();
        ServerPlayer p = GuhMockPlayer.of(helper);
        Z9Figuur f = Z9Figuren.type("alice").create(helper.getLevel(), EntitySpawnReason.EVENT);
        Vec3 w = net.minecraft.world.phys.Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 2, 1)));
        f.snapTo(w.x, w.y, w.z);
        f.stelIn(new NpcDef("z9_alice", BlockPos.containing(w),
                0f, GuhVariant.NORMAL, List.of(), NpcDef.Gedrag.STAAN, null, 1f));
        // Result with whatever checks are already registered in ZICHT.
        boolean eerst = f.broadcastToPlayer(p);
        // Een check die Alice voor iedereen verbergt.
        var nee = (java.util.function.BiPredicate<ServerPlayer, String>) (q, id) ->
                !id.equals("z9_alice");
        Z9Figuren.ZICHT.add(nee);
        boolean dan = f.broadcastToPlayer(p);
        // The check is removed before af runs, so a failed assertion never leaves it in the shared
        // static list for later tests.
        Z9Figuren.ZICHT.remove(nee);
        if (!eerst || dan) fout.add("seen " + eerst + ", then " + dan);
        f.discard();
        af(helper, fout);
    }

    /**
     * For every loose kind, checks the assets, places the block at the same relative spot, each
     * one replacing the last, and inspects its block entity and shapes.
     */
    @GuhTest(template = "empty", batch = B)
    public static void losseModellen(GameTestHelper helper) {
        List<String> fout = new ArrayList<>();
        var taal = net.minecraft.locale.Language.getInstance();
        BlockPos p = new BlockPos(1, 2, 1);
        for (String id : Z9Dingen.SOORTEN.keySet()) {
            model(fout, "block", "vr_z9_ding_" + id, "vr_z9_ding_" + id, true, List.of("idle"));
            if (!taal.has("block.guhs.vr_z9_ding_" + id)) fout.add("no name " + id);
            if (json("blockstates/vr_z9_ding_" + id + ".json") == null) fout.add("no block state " + id);
            // With DRAAI at 5 the block entity must report a draai of 112.5, which is 5 × 22.5.
            var s = Z9Dingen.BLOKKEN.get(id).get().defaultBlockState().setValue(Z9Ding.DRAAI, 5);
            helper.setBlock(p, s);
            if (!(helper.getLevel().getBlockEntity(helper.absolutePos(p)) instanceof Z9DingBlockEntity be)
                    || !be.soort().equals(id) || be.draai() != 112.5f)
                fout.add(id + ": no block entity of its own");
            // Een los model mag niets in de weg staan.
            if (!s.getCollisionShape(helper.getLevel(), helper.absolutePos(p)).isEmpty()
                    || !s.getShape(helper.getLevel(), helper.absolutePos(p)).isEmpty())
                fout.add(id + ": in the way");
        }
        // Z9DingenMaten.vul makes 51 calls, so this limit holds only while at least 50 distinct
        // kinds remain.
        if (Z9Dingen.SOORTEN.size() < 50) fout.add("only " + Z9Dingen.SOORTEN.size() + " loose models");
        af(helper, fout);
    }
}
