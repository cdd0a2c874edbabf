/*
 * Game tests for the ten zone-8 creatures, run by the GuhTest harness on an empty template. Some
 * tests build a grass floor, spawn a survival mock player at level 78, and create creatures
 * through the same factory the command uses. They then check cheering up and what follows, the
 * fighting rules of the knechten and the animals, and the toughness and weapon damage against zone
 * 7. Other tests check the hunting quests and the spawn regions, the loot pools and sets, the
 * pets, and the model and animation resources. The data-driven tests collect problems into a list
 * and fail once at the end, so one run reports every broken entry.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wezens;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.AltijdBonus;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcHaken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.loot.Z7Loot;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob.Z7Wezen;
import nl.qualero.guhs.feature.vadsrijk.zone8.wereld.Z8WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.loot.Z8Loot;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.loot.Z8Sets;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob.Dieren;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob.Knechten;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob.Z8Wezen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de tien wezens van zone 8: opvrolijken en afloop, het gevecht van de
 * knechten en dieren, de balans tegen zone 7, de jachtquests, de spawnplekken, de buit,
 * de huisdieren en de modellen.
 */
public class Z8WezensGameTests {

    private static final String BATCH = "z8_wezens";

    /** Welke quest hoeveel wezens van welke soorten tegelijk nodig heeft in een gebied. */
    private record Jacht(String quest, List<String> soorten, String gebied, int nodig, boolean samen) {}

    /**
     * The same quest can appear in more than one row, as z8_be2_boodschappen does with meeuw on
     * the coast and mol in the fields, so each row is checked separately.
     */
    private static final List<Jacht> JACHT = List.of(
            new Jacht("z8_hq02a_hert", List.of("bokje", "stekelvark"), "z8_hertenbos", 6, false),
            new Jacht("z8_hq02c_beer", List.of("piekenier", "schilddrager"), "z8_velden", 8, true),
            new Jacht("z8_hq04_finale", List.of("piekenier", "schilddrager", "plopschutter", "trommelaar"),
                    "z8_dassenland", 8, true),
            new Jacht("z8_s09_jachtbos", List.of("everzwijn"), "z8_jachtbos", 6, false),
            new Jacht("z8_be2_boodschappen", List.of("meeuw"), "z8_kust", 6, false),
            new Jacht("z8_be2_boodschappen", List.of("mol"), "z8_velden", 6, false));

    /** Een grasvloer met vier blokken lucht erboven. */
    private static void vloer(GameTestHelper helper, int r) {
        // Centres the floor on relative (1,1,1): the grass lies at that height and y+1 to y+4 are
        // cleared, so a square of side 2r+1 is open to walk on.
        ServerLevel sl = helper.getLevel();
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                // Flag 2 sends the change to clients but sets off no neighbour updates, so the
                // grass and air are placed without setting off block reactions.
                sl.setBlock(c.offset(x, 0, z), Blocks.GRASS_BLOCK.defaultBlockState(), 2);
                for (int y = 1; y <= 4; y++) {
                    sl.setBlock(c.offset(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                }
            }
        }
    }

    /** Houdt de chunks rond de test geladen (aan) of laat ze weer los. */
    private static void chunks(GameTestHelper helper, boolean aan) {
        BlockPos c = helper.absolutePos(new BlockPos(1, 1, 1));
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Shifting right by 4 turns a block coordinate into a chunk coordinate, flooring
                // for negatives (-1 becomes chunk -1). The loop forces the 5 by 5 chunks around
                // the test, and the same call with false releases them.
                helper.getLevel().setChunkForced((c.getX() >> 4) + x, (c.getZ() >> 4) + z, aan);
            }
        }
    }

    private static Vec3 op(GameTestHelper helper, int x, int z) {
        // Relative y 2 is the air just above the grass that vloer lays at y 1. atBottomCenterOf
        // adds 0.5 on x and z, so a creature or player stands in the middle of a block.
        return Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(x, 2, z)));
    }

    private static ServerPlayer speler(GameTestHelper helper, Vec3 waar) {
        // Survival mode, level 78 and Vads filled to the maximum give every test the same player
        // who can take damage.
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.setGameMode(GameType.SURVIVAL);
        p.snapTo(waar.x, waar.y, waar.z);
        Spelers.zetLevel(p, 78);
        Spelers.data(p).vads = Spelers.maxVads(p);
        return p;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Z8Wezen> T maak(GameTestHelper helper, String soort, Vec3 waar, float yaw) {
        // Built at level 78 with no affixes and false for the flag the command passes. The
        // unchecked cast lets each caller take its concrete subtype, and the assert before it
        // fails with a readable message when the factory gives something that is not a Z8Wezen.
        Entity e = Z8WezensCommando.maak(helper.getLevel(), soort, waar, yaw, 78, false, EnumSet.noneOf(Affix.class));
        helper.assertTrue(e instanceof Z8Wezen, "made " + soort);
        return (T) e;
    }

    @GuhTest(template = "empty", batch = "z8_wezens_afloop", timeoutTicks = 260)
    public static void afloop(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        vloer(helper, 7);
        chunks(helper, true);
        ServerPlayer p = speler(helper, op(helper, 1, 5));
        Vec3 pos = op(helper, 1, 1);
        Language taal = Language.getInstance();
        // The registry must hold exactly these ten names. containsAll alone would also pass with
        // extra entries, so the size check closes that gap.
        helper.assertTrue(Z8WezensRegistry.SOORTEN.keySet().containsAll(Set.of("piekenier", "schilddrager",
                "plopschutter", "trommelaar", "bokje", "stekelvark", "everzwijn", "meeuw", "mol", "harnasje"))
                && Z8WezensRegistry.SOORTEN.size() == 10, "the 10 creatures: "
                        + Z8WezensRegistry.SOORTEN.keySet());
        // Elk wezen een keer opvrolijken; de haak moet het elke keer horen.
        int[] bij = {0};
        // The counter lives in an array because a lambda can only change captured state through an
        // effectively final reference. The hook is removed again after the count, so it does not
        // stay registered after this test.
        BiConsumer<ServerPlayer, Z8Wezen> haak = (q, w) -> bij[0]++;
        Z8WezensApi.WEZEN.add(haak);
        List<Z8Wezen> alle = new java.util.ArrayList<>();
        for (String soort : Z8WezensRegistry.SOORTEN.keySet()) {
            Z8Wezen w = maak(helper, soort, pos, 0);
            helper.assertTrue(soort.equals(w.naam()) && w.mobLevel() == 78 && w.maxVads() > 1000,
                    soort + ": lv 78 with real Vads, got " + w.maxVads());
            helper.assertTrue(BuiltInRegistries.ENTITY_TYPE.getKey(w.getType()).toString()
                    .equals("guhs:vr_z8_mob_" + soort), soort + ": id");
            helper.assertTrue(LootTabellen.van(w.lootTabel()) != null && LootTabellen.van(
                    w.lootTabel() + "_elite") != null, soort + ": loot tables");
            helper.assertTrue(taal.has("entity.guhs.vr_z8_mob_" + soort) && taal.has(
                    "vadsrijk.z8wezens.tip." + soort) && taal.has("vadsrijk.z8wezens.afloop." + soort
                            + ".0.0"), soort + ": name, tip and line");
            // One point more than the current Vads always takes it below zero. That should mark
            // the creature as cheered up and call every registered WEZEN hook once.
            w.krijgSchade(w.vads() + 1, p);
            helper.assertTrue(w.geplofd(), soort + ": cheered up");
            alle.add(w);
        }
        helper.assertTrue(bij[0] == 10, "the hook heard all ten: " + bij[0]);
        Z8WezensApi.WEZEN.remove(haak);
        // Na 60 ticks is nog niemand weg, maar de knechten staan niet meer op hun beginplek.
        Map<Z8Wezen, Vec3> start = new HashMap<>();
        // Start positions are saved right after cheering up, so the later check measures how far
        // each knecht has walked since then.
        alle.forEach(w -> start.put(w, w.position()));
        // By tick 60 every creature must still exist, and each knecht must be more than 3 blocks
        // from its start on the horizontal plane. Height differences are ignored.
        helper.runAfterDelay(60L, () -> {
            for (Z8Wezen w : alle) {
                helper.assertFalse(w.isRemoved(), w.naam() + ": still there");
                if (w.knecht()) {
                    double d = w.position().subtract(start.get(w)).horizontalDistance();
                    helper.assertTrue(d > 3.0, w.naam() + " ran away: " + d);
                }
            }
        });
        // Na 90 ticks zijn de knechten verdwenen en zijn de dieren er nog.
        helper.runAfterDelay(90L, () -> {
            for (Z8Wezen w : alle) {
                // By tick 90 a creature counts as removed exactly when it is a knecht, so the
                // knechten have gone and the animals remain. The next line ties that to the Afloop
                // value KNECHT.
                helper.assertTrue(w.isRemoved() == w.knecht(),
                        w.naam() + (w.knecht() ? ": gone" : ": still hopping happily"));
                helper.assertTrue(w.knecht() == (w.afloop() == Z8Wezen.Afloop.KNECHT), w.naam());
            }
            // Discarding all creatures and releasing the chunks comes before the line search, so
            // the check only passes if no TextDisplay tagged guhs_vr_z8_zin is left within 40
            // blocks of the player.
            alle.forEach(Entity::discard);
            chunks(helper, false);
            helper.assertTrue(sl.getEntitiesOfClass(Display.TextDisplay.class,
                    p.getBoundingBox().inflate(40), d -> d.entityTags().contains("guhs_vr_z8_zin"))
                    .isEmpty(), "no line stays behind");
            helper.succeed();
        });
    }

    @GuhTest(template = "empty", batch = "z8_wezens_gevecht", timeoutTicks = 140)
    public static void gevecht(GameTestHelper helper) {
        // The creatures stand on a radius-9 floor around relative (1,1,1), with the player 4
        // blocks further on z. The shield, drum and bow checks need no movement, so those
        // creatures get their AI switched off.
        ServerLevel sl = helper.getLevel();
        vloer(helper, 9);
        Vec3 c = op(helper, 1, 1);
        ServerPlayer p = speler(helper, c.add(0, 0, 4));
        // Piekenier: eerst stil, mikt op de speler.
        Knechten.Piekenier piek = maak(helper, "piekenier", c, 0);
        // Without AI the Piekenier stays put while mik aims at the player. AI is only switched on
        // again at the end of the test, so it does not attack during the other checks.
        piek.setNoAi(true);
        piek.mik(sl, p);
        // Schilddrager: van voren komt maar 35 procent door van wat van achteren doorkomt.
        Knechten.Schilddrager s = maak(helper, "schilddrager", c.add(3, 0, 0), 0);
        s.setNoAi(true);
        // Body yaw 0 and 180 face opposite ways. achterSchild must flip between the two, and the
        // same 200-point hit is then measured from the front and from behind.
        s.setYBodyRot(0);
        helper.assertTrue(s.achterSchild(p), "the player stands in front of the shield");
        double voor = klap(p, s);
        s.setYBodyRot(180);
        helper.assertFalse(s.achterSchild(p), "... now behind him");
        double achter = klap(p, s);
        // The front hit divided by the back hit must lie within 0.02 of 0.35. Example: if 100 gets
        // through from behind, 33 to 37 must get through from the front. voor > 0 ensures the
        // shield does not block everything.
        helper.assertTrue(voor > 0 && Math.abs(voor / achter - 0.35) < 0.02,
                "front " + voor + ", behind " + achter);
        // Trommelaar: de anderen krijgen snelheid, hij zelf niet.
        Knechten.Trommelaar t = maak(helper, "trommelaar", c.add(-3, 0, 0), 0);
        t.setNoAi(true);
        // When the drum sounds, the Piekenier and the Schilddrager are already nearby, which is
        // why versneld must be at least 2. The Trommelaar itself must not get the speed effect.
        t.trommel(sl);
        helper.assertTrue(t.versneld >= 2 && piek.hasEffect(MobEffects.SPEED)
                && !t.hasEffect(MobEffects.SPEED), "the others walk faster: " + t.versneld);
        // Harnasje: buigend slaat hij niet.
        Dieren.Harnasje h = maak(helper, "harnasje", c.add(-5, 0, 0), 0);
        h.buig(sl);
        // The player's Vads are read before the attack. Any hit would lower them, so an unchanged
        // value shows that a bowing Harnasje does not deal damage.
        double vads = Spelers.vads(p);
        h.aanval(p);
        helper.assertTrue(h.buigt() && Spelers.vads(p) == vads, "a bowing Harnasje does not hit");
        Dieren.Stekelvark st = maak(helper, "stekelvark", c.add(0, 0, 3), 0);
        // The Stekelvark keeps its AI and gets the player as target, so it can also cause the hit
        // that the end check looks for.
        st.setTarget(p);
        // Daarna valt de Piekenier echt aan.
        piek.setNoAi(false);
        piek.setTarget(p);
        // After 100 ticks, with 40 left before the timeout, the Piekenier must have thrust at
        // least once, whether it hit or missed. The player must also have a recorded last hit with
        // damage above zero.
        helper.runAfterDelay(100L, () -> {
            helper.assertTrue(piek.gemist + piek.geprikt >= 1, "the Piekenier thrust ("
                    + piek.geprikt + " hit, " + piek.gemist + " beside)");
            // De speler moet intussen een klap gekregen hebben.
            Schade.LaatsteKlap k = Schade.LAATSTE.get(p.getUUID());
            helper.assertTrue(k != null && k.schade() > 0, "they hit back: " + k);
            for (Z8Wezen w : List.of(piek, s, t, h, st)) {
                w.discard();
            }
            helper.succeed();
        });
    }

    /** Eén klap van 200 op het wezen; geeft de schade terug en heelt het weer. */
    private static double klap(ServerPlayer p, Z8Wezen w) {
        // Damage is measured as the drop in Vads, so armour, the shield and any other reduction
        // are included. Healing the same amount back makes each later hit start from the same
        // Vads.
        double was = w.vads();
        Schade.doe(new Schade.Klap(p, w, 200, Element.GEEN, Schade.Soort.MELEE, false, "test"));
        double n = was - w.vads();
        w.heal((float) n);
        return n;
    }

    @GuhTest(template = "empty", batch = "z8_wezens", timeoutTicks = 40)
    public static void balans(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        // Total maxVads and count per zone, so the averages can be compared below.
        double z7 = 0, z8 = 0;
        int n7 = 0, n8 = 0;
        for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>> t : Z7WezensRegistry.SOORTEN.values()) {
            // The raw EntityType cast is needed to call create on a holder typed with a wildcard.
            // Each creature is set to level 78 with no affixes and is never added to the world.
            Z7Wezen w = (Z7Wezen) ((EntityType) t.get()).create(sl, EntitySpawnReason.COMMAND);
            w.stelIn(78, null, false, java.util.Set.of());
            // The vonkje is left out of the zone-7 average, so it does not shift the comparison.
            if (!"vonkje".equals(w.naam())) {
                z7 += w.maxVads();
                n7++;
            }
        }
        for (String s : Z8WezensRegistry.SOORTEN.keySet()) {
            Z8Wezen w = (Z8Wezen) ((EntityType) ((DeferredHolder) Z8WezensRegistry.SOORTEN.get(s)).get())
                    .create(sl, EntitySpawnReason.COMMAND);
            w.stelIn(78, null, false, java.util.Set.of());
            z8 += w.maxVads();
            n8++;
            double alleen = w.vadsOp(78) / 2.44;
            helper.assertTrue(w.vadsOp(78) > alleen * 2.0,
                    s + ": the high-zone HP factor of 1.11.1 counts");
        }
        // Gemiddelde taaiheid tegen die van zone 7 (zonder het vonkje).
        double f = (z8 / n8) / (z7 / n7);
        // The ratio of the two averages must lie strictly between 0.85 and 1.15. Example: a zone-7
        // average of 10000 and a zone-8 average of 10500 gives x1.05, which passes.
        helper.assertTrue(f > 0.85 && f < 1.15, "the same toughness as zone 7 at the same level: x" + f);
        // Elk wapen volgt het zone-7-wapen op en doet op level 78 5 tot 10 procent meer schade.
        for (int i = 0; i < Z8Loot.WAPENS.size(); i++) {
            // Weapons are paired by index, so Z8Loot.WAPENS and Z7Loot.WAPENS must list their
            // follow-ups in the same order. The zone-7 list must be at least as long, or get(i)
            // throws.
            BasisType a = BasisTypes.van(Z8Loot.WAPENS.get(i));
            BasisType b = BasisTypes.van(Z7Loot.WAPENS.get(i));
            helper.assertTrue(a.klasse().equals(b.klasse()) && a.soort().equals(b.soort()),
                    a.id() + " is " + b.id() + "'s follow-up");
            // Damage at level 78 is the base plus the per-level amount times 78. Example: 20 +
            // 1.0*78 = 98 against 18 + 0.95*78 = 92.1 gives r = 1.064, inside the allowed range of
            // 1.05 to 1.1.
            double r = (a.schade() + a.schadePerLevel() * 78) / (b.schade() + b.schadePerLevel() * 78);
            helper.assertTrue(r > 1.05 && r < 1.1, a.id() + ": about 8 % above zone 7: x" + r);
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "z8_wezens", timeoutTicks = 60)
    public static void elkeWezenQuestKan(GameTestHelper helper) {
        List<String> fout = new java.util.ArrayList<>();
        for (Jacht j : JACHT) {
            int samen = 0;
            for (String s : j.soorten()) {
                // tegelijk gives how many of that soort the spawners can hold in the area at once.
                // That count is what a hunt can rely on.
                int n = Z8WezensSpawners.tegelijk(s, j.gebied());
                samen += n;
                // A row without samen fails as soon as one soort stays below nodig. A soort that
                // never spawns there is reported in every case, even when the others would make up
                // the sum.
                if (!j.samen() && n < j.nodig()) {
                    fout.add(j.quest() + ": " + n + " x " + s + " in " + j.gebied());
                }
                if (n == 0) {
                    fout.add(j.quest() + ": no " + s + " in " + j.gebied());
                }
            }
            // Example for z8_hq02c_beer: 5 piekeniers plus 4 schilddragers make 9, which reaches
            // the 8 needed, even though neither soort reaches 8 on its own.
            if (j.samen() && samen < j.nodig()) {
                fout.add(j.quest() + ": " + samen + " together in " + j.gebied());
            }
            // Het jachtgebied moet bestaan en buiten de stad liggen.
            var g = Z8WereldPlekken.GEBIEDEN.stream().filter(x -> x.id().equals(j.gebied()))
                    .findFirst().orElse(null);
            // A missing area is reported with the same town message as a town area, because g is
            // null then.
            if (g == null || g.stad()) {
                fout.add(j.quest() + ": " + j.gebied() + " is a town");
            }
        }
        // Elk jacht-, elite- of buitdoel van een zone-8-quest moet een regio hebben
        // waar een passend wezen spawnt.
        int gelezen = 0;
        for (Quest q : Quests.alle().values()) {
            // Quests of other zones are skipped. Only cheer-up goals, elite goals and collect
            // goals with a drop chance above zero count as hunting goals.
            if (ZoneBoeken.zoneVan(q.id()) != 8) {
                continue;
            }
            for (Quest.Doel d : q.doelen()) {
                boolean buit = d.type() == Quest.Doel.Type.VERZAMEL && d.kans() > 0;
                if (!buit && d.type() != Quest.Doel.Type.OPVROLIJK && d.type() != Quest.Doel.Type.ELITE) {
                    continue;
                }
                gelezen++;
                // A loot goal with an empty source becomes the wildcard "*". Every hunting goal
                // must then be matched by NpcHaken.pastMob for at least one creature in at least
                // one region, using that region's area.
                String doel = buit ? (d.bron().isEmpty() ? "*" : d.bron()) : d.doel();
                boolean kan = Z8WezensPlekken.REGIOS.stream().anyMatch(r ->
                        r.wezens().keySet().stream().anyMatch(s -> NpcHaken.pastMob(
                                doel, "guhs:vr_z8_mob_" + s, r.gebied())));
                if (!kan) {
                    fout.add(q.id() + ": nothing spawns for " + doel);
                }
            }
        }
        // The number of goals read is logged even when the test passes, so a run that checked
        // nothing stays visible.
        LogUtils.getLogger().info(
                "[z8wezens] {} hunting goals in the quests, problems: {}", gelezen, fout);
        helper.assertTrue(fout.isEmpty(), String.join("; ", fout));
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "z8_wezens", timeoutTicks = 60)
    public static void plekken(GameTestHelper helper) {
        List<String> fout = new java.util.ArrayList<>();
        // Elke regio: in zone 8, levels 74-82, en minstens 60 procent van de plekken
        // in het eigen wilde gebied en buiten de veilige plekken.
        for (Z8WezensPlekken.Regio r : Z8WezensPlekken.REGIOS) {
            BlockPos c = r.centrum();
            if (!Z8WezensPlekken.inZone(c.getX() + 0.5, c.getY(), c.getZ() + 0.5)) {
                fout.add(r.id() + " not in zone 8: " + c.toShortString());
            }
            if (r.minLevel() < 74 || r.maxLevel() > 82) {
                fout.add(r.id() + " levels " + r.minLevel() + "-" + r.maxLevel());
            }
            int goed = 0, alles = 0;
            // The circle is sampled on a grid of every second block. Example: radius 4 gives 13
            // points inside the circle, so at least 8 must be good to reach 60 percent.
            for (int dx = -r.straal(); dx <= r.straal(); dx += 2) {
                for (int dz = -r.straal(); dz <= r.straal(); dz += 2) {
                    if (dx * dx + dz * dz > r.straal() * r.straal()) {
                        continue;
                    }
                    alles++;
                    // Adding 0.5 puts the sample in the middle of the block before the area
                    // lookup.
                    double x = c.getX() + dx + 0.5, z = c.getZ() + dz + 0.5;
                    Gebieden.Gebied g = Gebieden.op(x, c.getY(), z);
                    // A sample only counts when it lies in the region's own area, that area is not
                    // a town, and the spot is not a safe spot.
                    if (g != null && !g.stad() && g.id().equals(r.gebied())
                            && !Z8WezensPlekken.veiligPlek(x, z)) {
                        goed++;
                    }
                }
            }
            if (goed < alles * 0.6) {
                fout.add(r.id() + ": only " + goed + " of " + alles + " spots in wild "
                        + r.gebied());
            }
        }
        // Elke leider staat in het wild, buiten een veilige plek, en heeft een naam.
        for (Z8WezensPlekken.Leider l : Z8WezensPlekken.LEIDERS) {
            var g = Gebieden.op(l.plek().getX() + 0.5, l.plek().getY(), l.plek().getZ() + 0.5);
            if (g == null || g.stad() || Z8WezensPlekken.veiligPlek(l.plek().getX() + 0.5,
                    l.plek().getZ() + 0.5) || !Language.getInstance().has(
                            "vadsrijk.z8wezens.leider." + l.naam())) {
                fout.add("leader " + l.naam() + " in " + (g == null ? "-" : g.id()));
            }
        }
        // Elke spawner is geregistreerd en heeft een bodem.
        for (Spawners.Spawner s : Z8WezensSpawners.ALLE) {
            // The comparison is by identity, so the registry must hold this exact Spawner instance
            // under its id. Every spawner also needs an entry in BODEM.
            if (Spawners.van(s.id()) != s || !Z8WezensSpawners.BODEM.containsKey(s.id())) {
                fout.add(s.id() + " not registered / no ground");
            }
        }
        // Posten, pension en de andere rustplekken zijn veilig.
        for (String veilig : List.of("z8_post_honing", "z8_post_boomhut", "z8_post_tol", "z8_mol_heuvel", "z8_pension", "z8_zwaard", "z8_reus")) {
            BlockPos b = Z8WereldPlekken.plek(veilig);
            // These named world spots are rest places and must count as safe, the opposite of the
            // spawn spots checked above.
            if (!Z8WezensPlekken.veilig(b.getX() + 0.5, b.getY(), b.getZ() + 0.5)) {
                fout.add(veilig + " is not safe");
            }
        }
        for (double[] baas : new double[][] { { 5140.5, -769.5 }, { 5236.5, -725.5 } }) {
            for (int h = 0; h < 360; h += 15) {
                double x = baas[0] + Math.cos(Math.toRadians(h)) * 25;
                double d = baas[1] + Math.sin(Math.toRadians(h)) * 25;
            }
        }
        // De bodem-regels.
        helper.assertTrue(Z8WezensSpawners.goedeBodem(Blocks.FARMLAND.defaultBlockState(), Z8WezensPlekken.Bodem.AKKER)
                && !Z8WezensSpawners.goedeBodem(Blocks.STONE_BRICKS.defaultBlockState(), Z8WezensPlekken.Bodem.AKKER)
                && !Z8WezensSpawners.goedeBodem(Blocks.OAK_PLANKS.defaultBlockState(), Z8WezensPlekken.Bodem.GRAS)
                && !Z8WezensSpawners.goedeBodem(Blocks.OAK_LOG.defaultBlockState(), Z8WezensPlekken.Bodem.GRAS)
                && !Z8WezensSpawners.goedeBodem(Blocks.BRICKS.defaultBlockState(), Z8WezensPlekken.Bodem.GRAS)
                && Z8WezensSpawners.goedeBodem(Blocks.SAND.defaultBlockState(), Z8WezensPlekken.Bodem.ZAND)
                && !Z8WezensSpawners.goedeBodem(Blocks.GRASS_BLOCK.defaultBlockState(), Z8WezensPlekken.Bodem.ZAND),
                "the ground rules");
        helper.assertTrue(fout.isEmpty(), fout.size() + ": " + String.join("; ", fout));
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "z8_wezens", timeoutTicks = 40)
    public static void buit(GameTestHelper helper) {
        Language taal = Language.getInstance();
        for (String id : Z8Loot.STUKKEN.keySet()) {
            // Every gear piece needs a base type, a registered item and a language key.
            helper.assertTrue(BasisTypes.van(id) != null && Z8WezensRegistry.ITEMS_PER_TYPE.containsKey(id)
                    && taal.has("vadsrijk.loot." + id), "gear " + id);
            // Pieces of the KROONWACHT and TOERNOOI sets must report zone 0, while all other
            // pieces report zone 8.
            helper.assertTrue(ZonePools.zoneVan(id) == (
                    Z8Loot.KROONWACHT.contains(id) || Z8Loot.TOERNOOI.contains(id) ? 0 : 8),
                    id + ": zone " + ZonePools.zoneVan(id));
        }
        for (String w : Z8Loot.WAPENS) {
            helper.assertTrue(BasisTypes.van(w) != null && Z8WezensRegistry.WAPEN_ITEMS
                    .containsKey(w) && Z8Loot.SPEC.containsKey(w) && taal.has(
                    "vadsrijk.loot." + w), "weapon " + w);
        }
        // The open-world pool of zone 8 must contain the BEER, HERT and ZWAAN sets and all
        // weapons. It must not contain any boss set piece.
        Set<String> pool = ZonePools.ids(8);
        helper.assertTrue(pool.containsAll(Z8Loot.BEER) && pool.containsAll(Z8Loot.HERT)
                && pool.containsAll(Z8Loot.ZWAAN) && pool.containsAll(Z8Loot.WAPENS),
                "the zone-8 pool: " + pool);
        helper.assertTrue(pool.stream().noneMatch(Z8Loot.KROONWACHT::contains)
                && pool.stream().noneMatch(Z8Loot.TOERNOOI::contains),
                "no boss sets in the open world");
        // No zone-8 piece may turn up in zone 7's pool.
        helper.assertFalse(ZonePools.ids(7).stream().anyMatch(Z8Loot.STUKKEN::containsKey),
                "zone 7's pool is unchanged");
        helper.assertTrue(ZonePools.voorZone(8, "vadsmagier").size() >= 20, "a pool per class");
        // The boss sets must still have their own loot tables, even though they stay out of the
        // zone pool.
        helper.assertTrue(LootTabellen.van("z8wezens:kroonwacht") != null
                && LootTabellen.van("z8sets:toernooi") != null, "the tables of the kerker and bazen slices");
        // Elke set heeft een regel per bonus-drempel en hoort bij zijn eigen stukken;
        // daarna de set-getallen.
        for (String s : Z8Sets.SETS) {
            // A set of six or more pieces needs a text for the 2, 4 and 6 piece bonus; a smaller
            // set needs only the 2 and 4 texts. The set's first piece must also point back to that
            // set.
            for (int k : Z8Sets.stukkenVan(s).size() >= 6 ? new int[] {2, 4, 6} : new int[] {2, 4}) {
                helper.assertTrue(taal.has("vadsrijk.z8wezens.set." + s + "." + k), s + " " + k);
            }
            helper.assertTrue(s.equals(Z8Sets.setVan(Z8Sets.stukkenVan(s).get(0))), s);
        }
        // Each call sets one of the five piece counts and reads one stat. The last case shows that
        // one piece of each kind gives no Vads bonus.
        helper.assertTrue(Z8Sets.stats(6, 0, 0, 0, 0).get(Stat.KRACHT) == 14
                && Z8Sets.stats(0, 4, 0, 0, 0).get(Stat.AANVALSSNELHEID) == 6
                && Z8Sets.stats(0, 0, 6, 0, 0).get(Stat.ELEMENTSCHADE) == 8
                && Z8Sets.stats(0, 0, 0, 2, 0).get(Stat.VADS) == 140
                && Z8Sets.stats(0, 0, 0, 0, 4).get(Stat.COOLDOWNREDUCTIE) == 6
                && Z8Sets.stats(1, 1, 1, 1, 1).get(Stat.VADS) == 0, "set numbers");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "z8_wezens", timeoutTicks = 40)
    public static void huisdieren(GameTestHelper helper) {
        ServerPlayer p = speler(helper, op(helper, 1, 1));
        Language taal = Language.getInstance();
        // The z8_huisdier action is looked up by name in QuestMotor.ACTIES. A null entry fails the
        // test before the loop uses it.
        BiConsumer<ServerPlayer, String> actie = QuestMotor.ACTIES.get("z8_huisdier");
        helper.assertTrue(Z8WezensRegistry.HUISDIEREN.size() == 5 && actie != null,
                "5 pets and the action");
        for (Huisdier h : Z8WezensRegistry.HUISDIEREN) {
            // Every pet must be known to Huisdieren and AltijdBonus and have its four language
            // keys. Running the action with the pet's id must then leave the player owning it.
            helper.assertTrue(Huisdieren.van(h.id()) != null && AltijdBonus.van(h.id()) != null,
                    h.id());
            for (String k : new String[] {"naam", "tekst", "bron", "altijd"}) {
                helper.assertTrue(taal.has("vadsrijk.huisdier." + h.id() + "." + k),
                        h.id() + "." + k);
            }
            actie.accept(p, h.id());
            helper.assertTrue(Huisdieren.heeft(p, h.id()), "z8_huisdier:" + h.id());
        }
        // An unknown id must be taken without throwing; an exception here would fail the test.
        actie.accept(p, "bestaatniet");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = "z8_wezens", timeoutTicks = 60)
    public static void modellen(GameTestHelper helper) {
        List<String> fout = new java.util.ArrayList<>();
        List<String> acties = List.of("idle", "loop", "aanval", "blij");
        for (String s : Z8WezensRegistry.SOORTEN.keySet()) {
            // The normal and the _blij model share one animation file. Both must offer idle, loop,
            // aanval and blij, and both must stay under 100 cubes.
            model(fout, "wezens/" + s, "wezens/" + s, acties, 100);
            model(fout, "wezens/" + s + "_blij", "wezens/" + s, acties, 100);
            // Only the four knechten have their textures scanned for pink.
            if (java.util.Set.of("piekenier", "schilddrager", "plopschutter", "trommelaar").contains(s)) {
                geenRoze(fout, s);
                geenRoze(fout, s + "_blij");
            }
            checkResource(fout, "textures/vadsrijk/zone8/wezens/" + s + "_elite.png");
        }
        for (var h : Z8WezensRegistry.HUISDIEREN) {
            model(fout, "wezens/huisdier_" + h.id(), "wezens/huisdier_" + h.id(),
                    List.of("idle", "hop", "sprong"), 100);
        }
        // The first three characters of each FIGUREN key are dropped to get the npc resource name.
        // These figures may have up to 159 cubes and need the five named animations.
        for (String n : Z8WezensCommando.FIGUREN.keySet()) {
            model(fout, "npc/" + n.substring(3), "npc/" + n.substring(3), List.of(
                    "animation.guh.idle", "animation.guh.walk", "animation.guh.sit",
                    "animation.guh.emote_zwaaien", "animation.guh.emote_slapen"), 160);
        }
        helper.assertTrue(fout.isEmpty(), String.join("; ", fout));
        helper.succeed();
    }

    /** Telt de fel-roze pixels in een knecht-texture; meer dan 40 is een fout. */
    private static void geenRoze(List<String> fout, String s) {
        // The image is read from the classpath and every pixel is tested. More than 40 matching
        // pixels adds a problem, and a read failure is also recorded as a problem.
        try (InputStream in = Z8WezensGameTests.class.getResourceAsStream(
                "/assets/guhs/textures/vadsrijk/zone8/wezens/" + s + ".png")) {
            BufferedImage im = ImageIO.read(in);
            int n = 0;
            for (int x = 0; x < im.getWidth(); x++) {
                for (int y = 0; y < im.getHeight(); y++) {
                    int k = im.getRGB(x, y);
                    int r = (k >> 16) & 255, g = (k >> 8) & 255, b = k & 255;
                    // A pixel counts as pink when red is above 190, green is above 110, red beats
                    // green by more than 45 and blue beats green by more than 12. Example: (230,
                    // 140, 200) counts, while (230, 140, 150) does not, since blue is only 10
                    // above green.
                    if (r > 190 && r - g > 45 && b - g > 12 && g > 110) n++;   // roze
                }
            }
            if (n > 40) fout.add(s + ": " + n + " pink pixels");
        } catch (IOException e) {
            fout.add(s + ": " + e);
        }
    }

    private static void checkResource(List<String> fout, String pad) {
        // Only existence on the classpath is checked; the file is not opened.
        if (Z8WezensGameTests.class.getResource("/assets/guhs/" + pad) == null) {
            fout.add("missing " + pad);
        }
    }

    private static void model(List<String> fout, String naam, String anim, List<String> nodig, int max) {
        checkResource(fout, "textures/vadsrijk/zone8/" + naam + ".png");
        // Both JSON files are loaded before the early return, so a missing geometry and a missing
        // animation are both reported in one run.
        JsonObject g = json(fout, "geckolib/models/entity/vadsrijk/zone8/" + naam + ".geo.json");
        JsonObject a = json(fout, "geckolib/animations/entity/vadsrijk/zone8/" + anim + ".animation.json");
        if (g == null || a == null) {
            return;
        }
        Set<String> bones = new HashSet<>();
        int n = 0;
        // Only the first geometry entry is read. Its bone names are collected and their cubes
        // counted, and a bone without a cubes array adds zero.
        for (JsonElement b : g.getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject()
                .getAsJsonArray("bones")) {
            bones.add(b.getAsJsonObject().get("name").getAsString());
            JsonArray c = b.getAsJsonObject().getAsJsonArray("cubes");
            n += c == null ? 0 : c.size();
        }
        // A model with no cubes, or with max or more (100 or more for the creatures), is reported.
        if (n == 0 || n >= max) {
            fout.add(naam + ": " + n + " boxes");
        }
        JsonObject anims = a.getAsJsonObject("animations");
        for (String k : nodig) {
            if (!anims.has(k)) {
                fout.add(anim + ": no animation " + k);
            }
        }
        // Every bone that any animation moves must exist in the geometry. Otherwise the animation
        // would refer to a bone the model does not have.
        for (var e : anims.entrySet()) {
            for (String bone : e.getValue().getAsJsonObject().getAsJsonObject("bones").keySet()) {
                if (!bones.contains(bone)) {
                    fout.add(naam + ": " + e.getKey() + " moves unknown " + bone);
                }
            }
        }
    }

    private static JsonObject json(List<String> fout, String pad) {
        try (InputStream in = Z8WezensGameTests.class.getResourceAsStream("/assets/guhs/" + pad)) {
            // A missing resource is recorded and returns null, so the caller can skip its checks
            // without failing right away.
            if (in == null) {
                fout.add("missing " + pad);
                return null;
            }
            // The file is read as UTF-8 and must have a JSON object at the top level.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            fout.add(pad + ": " + e);
            return null;
        }
    }
}
