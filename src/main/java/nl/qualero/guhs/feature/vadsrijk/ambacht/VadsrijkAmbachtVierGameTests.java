/*
 * Game tests for a reworked set of four crafts (Verzamelen, Vissen, Smeden, Koken), each run by
 * the framework under one shared batch. They cover several areas: lazy migration of old per-craft
 * player data, titles and ranking rows; tier gates and recipe level ranges; crafted jewellery
 * strength against zone loot; jewellery drop weights; shop potions; removed custom gear; and the
 * group registration API. Most tests make a mock player and reset or clear its craft data first,
 * so leftovers from earlier tests cannot change the outcome. Tests that add entries to static
 * registries (recipes, gathering groups) remove them in finally blocks, so later tests see the
 * registries unchanged even when an assertion throws.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.DropBalans;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.quest.GuhQuests;

import org.slf4j.Logger;

/**
 * Every test in this class runs in the same batch, and only the jewellery tests write to the log.
 */
public class VadsrijkAmbachtVierGameTests {
    /**
     * Batch name given to each test's annotation, so the framework schedules all of them together.
     */
    private static final String BATCH = "vadsrijk_ambacht_vier";
    /**
     * Used by the two jewellery tests to print their measured ratios and shares after all
     * assertions pass.
     */
    private static final Logger LOG = LogUtils.getLogger();

    /** Totale XP tot een niveau op de oude curve. */
    private static long oudXp(int level) {
        // Sums the per-level cost for levels 1 up to level minus one, so levels 0 and 1 give 0.
        long t = 0;
        for (int l = 1; l < level; l++) {
            // Each step costs round(40 + 25 * l^1.6), at least 1; for example level 2 is 65 and
            // level 3 is 65 + round(115.78) = 181.
            t += Math.max(1L, Math.round(40.0 + 25.0 * Math.pow(l, 1.6)));
        }
        return t;
    }

    @SuppressWarnings("deprecation")
    @GuhTest(template = "empty", batch = BATCH)
    public static void migratie(GameTestHelper helper) {
        // Migration reads and writes the same nested tag the test builds here, so the test writes
        // old-format data straight into it.
        ServerPlayer p = GuhMockPlayer.of(helper);
        CompoundTag t = Spelers.data(p).extra("ambacht");
        // Clears every key first so earlier tests' data, including a version marker, cannot stop
        // the migration; it iterates a copy so removing keys does not disturb the loop over the
        // tag's own key set.
        for (var k : java.util.List.copyOf(t.keySet())) t.remove(k);
        // oude ambacht-gegevens van voor de migratie
        CompoundTag xp = new CompoundTag();
        xp.putLong("plukken", oudXp(6));
        // The extra 10 keeps mijnen below plukken: the step from level 5 to 6 costs about 368, so
        // plukken at oudXp(6) is still the largest gathering value and must win.
        xp.putLong("mijnen", oudXp(5) + 10);
        xp.putLong("houthakken", oudXp(3));
        xp.putLong("smeden", oudXp(2));
        xp.putLong("naaien", oudXp(4));     // -> smeden
        xp.putLong("brouwen", oudXp(3));    // -> koken
        t.put("xp", xp);
        CompoundTag verhaal = new CompoundTag();
        // Story progress per old craft; the merged craft should keep the furthest value, so
        // plukken 2 beats mijnen 1 for Verzamelen and naaien 1 becomes Smeden's.
        verhaal.putInt("mijnen", 1); verhaal.putInt("plukken", 2); verhaal.putInt("naaien", 1);
        t.put("verhaal", verhaal);
        ListTag meester = new ListTag();
        // Both old mastery entries map to the same new id, so the migrated list must hold it just
        // once.
        meester.add(StringTag.valueOf("mijnen@60"));
        meester.add(StringTag.valueOf("plukken@60"));
        t.put("meester", meester);
        CompoundTag bestel = new CompoundTag();
        // The day key should be dropped so today's orders are drawn again, while the week counter
        // survives.
        bestel.putString("dag", "gisteren"); bestel.putInt("weekN", 7);
        t.put("bestel", bestel);
        // An unrelated field that migration must leave untouched.
        t.putLong("uitgerust", 1234L);

        // de migratie is lui; de eerste aanroep draait ze
        long verzamelXp = AmbachtData.xp(p, Ambacht.VERZAMELEN);
        helper.assertTrue(verzamelXp == oudXp(6),
                "Verzamelen = the highest of mijnen/houthakken/plukken/imkeren (plukken 6): " + verzamelXp);
        helper.assertTrue(AmbachtData.xp(p, Ambacht.SMEDEN) == oudXp(4), "Smeden = max(smeden, naaien)");
        helper.assertTrue(AmbachtData.xp(p, Ambacht.KOKEN) == oudXp(3), "Koken = max(koken, brouwen)");
        helper.assertTrue(AmbachtData.xp(p, Ambacht.VISSEN) == 0L, "Vissen untouched");
        int lv = AmbachtData.level(p, Ambacht.VERZAMELEN);
        // The same total XP lands on a higher level because the new curve is faster, so the level
        // must land above 6 and at most 12.
        helper.assertTrue(lv > 6 && lv <= 12, "the same xp is a higher level on the 3x faster curve: " + lv);
        // Checks the local tag t directly, so this relies on the migration rewriting that same tag
        // object rather than replacing it.
        helper.assertTrue(!t.getCompoundOrEmpty("xp").contains("plukken")
              && !t.getCompoundOrEmpty("xp").contains("naaien"), "old keys gone");

        helper.assertTrue(AmbachtData.verhaal(p, Ambacht.VERZAMELEN) == 2
              && AmbachtData.verhaal(p, Ambacht.SMEDEN) == 1, "story: the furthest chain");
        helper.assertTrue(AmbachtData.heeft(p, "meester", "verzamelen@60")
              && AmbachtData.lijst(p, "meester").size() == 1, "mastery under the new id, once");
        helper.assertTrue(!AmbachtData.tag(p).getCompoundOrEmpty("bestel").contains("dag")
              && AmbachtData.tag(p).getCompoundOrEmpty("bestel").getIntOr("weekN", 0) == 7,
              "today's orders drawn again, week kept");
        // Version 2 is the marker the migration leaves behind after it has run.
        helper.assertTrue(AmbachtData.uitgerust(p) == 1234L && AmbachtData.tag(p).getIntOr("versie", 0) == 2,
              "rest kept, version set");

        // de migratie draait maar één keer
        AmbachtData.zetXp(p, Ambacht.VERZAMELEN, verzamelXp + 5);
        helper.assertTrue(AmbachtData.xp(p, Ambacht.VERZAMELEN) == verzamelXp + 5, "only once");

        // titel: de gekozen titel en de aankondig-lijst krijgen de nieuwe id
        CompoundTag rpg = GuhQuests.saved(p);
        // The chosen title and the comma-separated list of announced titles are stored as plain
        // strings in the quest save data.
        rpg.putString("guhs_titel", "vr_amb_naaien_leerling");
        rpg.putString("guhs_titels_bekend", "vr_amb_plukken_leerling,held_van_nomguh");
        AmbachtData.migreerTitel(p);
        helper.assertTrue(rpg.getStringOr("guhs_titel", "").equals("vr_amb_smeden_leerling"),
                "chosen title migrated");
        helper.assertTrue(rpg.getStringOr("guhs_titels_bekend", "").contains("vr_amb_verzamelen_leerling"),
              "announced list knows the new id");
        // Only titles with an old craft segment are renamed; other ids, and craft titles without a
        // craft segment, come back unchanged.
        helper.assertTrue(AmbachtData.titelNaarNieuw("vr_amb_brouwen_meester").equals("vr_amb_koken_meester")
              && AmbachtData.titelNaarNieuw("held_van_nomguh").equals("held_van_nomguh")
              && AmbachtData.titelNaarNieuw("vr_amb_grootmeester").equals("vr_amb_grootmeester"), "title ids");
        // Titles are looked up by new id, and the old craft ids no longer resolve.
        helper.assertTrue(Titels.van("vr_amb_smeden_leerling") != null
              && Titels.van("vr_amb_naaien_leerling") == null, "only the 4 ambachten have titles");

        // ranglijst: een oude rij wordt naar de nieuwe ambachten omgezet
        CompoundTag rang = new CompoundTag();
        ListTag rijen = new ListTag();
        CompoundTag rij = new CompoundTag();
        java.util.UUID u = java.util.UUID.randomUUID();
        rij.store("uuid", net.minecraft.core.UUIDUtil.CODEC, u);
        rij.putString("naam", "Oudje");
        CompoundTag rx = new CompoundTag();
        CompoundTag rs = new CompoundTag();
        // Old row: mijnen 500, plukken 900, brouwen 300, stored total 1700.
        rx.putLong("mijnen", 500); rx.putLong("plukken", 900); rx.putLong("brouwen", 300);
        rx.putLong("totaal", 1700);
        rs.putLong("plukken", 42);
        rij.put("xp", rx); rij.put("sinds", rs);
        rijen.add(rij);
        rang.put("rijen", rijen);
        Map<String, Long> nieuw = Ranglijst.laad(rang).xpVan(u);
        // Expected after loading: verzamelen = max(500, 900) = 900, koken = 300, and totaal
        // recomputed as 900 + 300 = 1200 instead of copied; the old keys are gone.
        helper.assertTrue(nieuw != null && nieuw.get("verzamelen") == 900L && nieuw.get("koken") == 300L
              && nieuw.get("totaal") == 1200L && !nieuw.containsKey("mijnen"),
              "ranking row migrated: " + nieuw);
        // The since value follows the old craft whose XP won, so plukken's 42 moves to verzamelen.
        helper.assertTrue(Ranglijst.laad(rang).lijst("verzamelen").get(0).sinds() == 42L,
              "since: of the chosen old list");
        helper.succeed();
    }

    /**
     * De tier-poort bij het oogsten, de tier-levels en de indeling in ambachten.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void tierPoorten(GameTestHelper helper) {
        ServerLevel sl = helper.getLevel();
        ServerPlayer p = GuhMockPlayer.of(helper);
        AmbachtData.reset(p);
        Verzamelen.vergeet(p.getUUID());
        // Builds a tier-2 ore spot with a helper from the other craft test class.
        PlekWereld.Spot t2 = VadsrijkAmbachtGameTests.testSpot(helper, NodeSoort.ERTS, 2, "t_erts_t2");
        AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, 11);
        // doeOogst returns an empty string on success and a translation key when it refuses; tier
        // 2 opens at level 12, so 11 is refused.
        helper.assertTrue(Verzamelen.doeOogst(p, sl, t2, 0).equals("vadsrijk.ambacht.oogst.te_laag"),
              "T2 ore at 11: too low");
        AmbachtData.zetLevel(p, Ambacht.VERZAMELEN, 12);
        helper.assertTrue(Verzamelen.doeOogst(p, sl, t2, 0).isEmpty(), "T2 ore at 12");
        // Index 0 is a filler so poort[t] can be read by tier number; tiers 1 to 5 open at 1, 12,
        // 22, 32 and 40.
        int[] poort = {0, 1, 12, 22, 32, 40};
        for (int t = 1; t <= 5; t++) {
            helper.assertTrue(AmbachtXp.tierLevel(t) == poort[t], "T" + t + " from " + poort[t]);
        }
        helper.assertTrue(NodeSoort.ERTS.ambacht == Ambacht.VERZAMELEN
              && NodeSoort.KORF.ambacht == Ambacht.VERZAMELEN
              && NodeSoort.DUIK.ambacht == Ambacht.VISSEN, "spot kinds -> ambacht");
        helper.assertTrue(Ambacht.van("mijnen") == Ambacht.VERZAMELEN
              && Ambacht.van("naaien") == Ambacht.SMEDEN
              && Ambacht.van("brouwen") == Ambacht.KOKEN
              && Ambacht.van("imkeren") == Ambacht.VERZAMELEN, "old ids resolve");
        // Every registered gathering group must belong to one of the two gathering crafts.
        for (AmbachtPlekken.Groep g : AmbachtPlekken.GROEPEN) {
            helper.assertTrue(g.ambacht() == Ambacht.VERZAMELEN || g.ambacht() == Ambacht.VISSEN,
                  g.id() + ": a gathering ambacht");
        }
        // alle recepten horen bij Smeden/Koken en hun level valt binnen hun tier
        for (Recepten.Recept r : Recepten.ALLE.values()) {
            helper.assertTrue(r.ambacht() == Ambacht.SMEDEN || r.ambacht() == Ambacht.KOKEN,
                  r.id() + ": a making ambacht");
            // Tier 7 and up caps at level 80; lower tiers cap at their tier's top level.
            int top = r.tier() >= 7 ? 80 : AmbachtXp.tierTop(r.tier());
            // verhaal-recepten vanaf T6 mogen 8 levels eerder
            int vanaf = AmbachtXp.tierLevel(r.tier()) - 3
                  - (r.tier() >= 6 && r.soort().equals("verhaal") ? 8 : 0);
            helper.assertTrue(r.level() >= vanaf && r.level() <= top,
                  r.id() + " lv " + r.level() + " in T" + r.tier());
        }
        // These constants match the gates above: story step index 4 at 32 equals tier 4's gate,
        // and the guild's first level 40 equals tier 5's.
        helper.assertTrue(AmbachtNpcs.VERHAAL_LEVELS[4] == 32
              && HoogvadsGilde.LEVELS[0] == 40, "levels");
        // Exactly four workshops with a craft must sit at the plein point of zone 1, one for each
        // of the four crafts.
        helper.assertTrue(AmbachtPlekken.WERKPLAATSEN.stream()
              .filter(w -> w.zone() == 1 && w.poi().equals("plein") && w.ambacht() != null)
              .count() == 4, "4 workshop guhs in Zwamzoet");
        helper.succeed();
    }

    /**
     * Gesmede sieraden per tier vergeleken met de beste zone-buit van dezelfde
     * zeldzaamheid: Meesterwerk tegen Legendarisch, Maatwerk tegen Episch.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void sieradenBovenBuit(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        StringBuilder log = new StringBuilder(
              "Smeden jewellery vs the best zone drop (worth ratio, vadsigheid 100 / 0):");
        for (int t = 1; t <= 7; t++) {
            // Gear level used for crafted items of this tier; the Meesterwerk item must come out
            // at this level.
            int lv = Maatwerk.GEAR_LEVEL[t];
            for (String s : Recepten.SIERADEN) {
                Maatwerk.Soort so = Maatwerk.SOORTEN.get(s);
                // Meesterwerk gets all three stats and Maatwerk only the first two, matching the 3
                // and 2 choices the recipe test expects.
                List<Stat> drie = List.of(Stat.VADS, Stat.KRITIEK, Stat.KRITIEKSCHADE);
                // Reference strength of the best zone drop for this tier, slot and level, at
                // Legendary and at Epic rarity.
                double refL = Maatwerk.buitReferentie(t, so.slot(), lv, Zeldzaamheid.LEGENDARISCH);
                double refE = Maatwerk.buitReferentie(t, so.slot(), lv, Zeldzaamheid.EPISCH);
                // T7 zonder zone-buit om mee te vergelijken wordt overgeslagen
                if (t >= 7 && (refL <= 0 || refE <= 0)) {
                    log.append(" T").append(t).append(" ").append(s).append(": no zone-7 drops in this branch yet;");
                    continue;
                }
                helper.assertTrue(refL > 0 && refE > 0,
                      "T" + t + " " + s + ": the zone has jewellery to compare with");
                // Meesterwerk at 100 in the argument the log calls vadsigheid, the same at 0, and
                // a two-stat Maatwerk with no property.
                Uitrusting mw = Rollen.van(Maatwerk.maak(so, t, drie, 100, "test",
                      Maatwerk.Eigenschap.BAZEN, p.getRandom()));
                Uitrusting mw0 = Rollen.van(Maatwerk.maak(so, t, drie, 0, "test",
                      Maatwerk.Eigenschap.BAZEN, p.getRandom()));
                Uitrusting mat = Rollen.van(Maatwerk.maak(so, t,
                      drie.subList(0, 2), 100, "test", null, p.getRandom()));
                // Each ratio divides crafted strength by the matching drop's strength, so a
                // crafted value of 110 against a drop of 100 gives 1.10.
                double r = Maatwerk.kracht(mw) / refL;
                double r0 = Maatwerk.kracht(mw0) / refL;
                double rm = Maatwerk.kracht(mat) / refE;
                log.append(String.format(Locale.ROOT, " T%d %s %.3f/%.3f (Maatwerk %.3f);",
                      t, s, r, r0, rm));
                // The best Meesterwerk must beat the Legendary drop by 6 to 14 percent; at 0 it
                // must still beat it by over 1 percent yet stay below the 100 result.
                helper.assertTrue(r > 1.06 && r < 1.14,
                      "T" + t + " " + s + ": best Meesterwerk ~10 % above the zone's Legendary drop: " + r);
                helper.assertTrue(r0 > 1.01 && r0 < r,
                      "T" + t + " " + s + ": 0 % vadsigheid still above it, but less: " + r0);
                helper.assertTrue(rm > 1.06 && rm < 1.14,
                      "T" + t + " " + s + ": Maatwerk ~10 % above the zone's Episch drop: " + rm);
                helper.assertTrue(mw.level() == lv && mw.zeldzaamheid() == Zeldzaamheid.LEGENDARISCH
                      && mat.zeldzaamheid() == Zeldzaamheid.EPISCH, "rarity + level");
            }
        }
        LOG.info("[ambacht-vier] {}", log);
        helper.succeed();
    }

    /**
     * In de buit-tabellen en zone-pools wegen sieraden vijf keer minder dan de
     * rest; benoemde baas-items blijven buiten die regel.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void sieradenZeldzaamAlsBuit(GameTestHelper helper) {
        StringBuilder log = new StringBuilder("jewellery share of the zone loot pools (before -> now):");
        helper.assertTrue(true, "1/5");
        int tabellen = 0;
        for (var e : nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen.alle().entrySet()) {
            for (nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel.Regel r2 : e.getValue().regels()) {
                boolean sieraad = DropBalans.sieraadDrop(r2.basisType());
                // The adjusted weight keeps the base weight for jewellery and multiplies all else
                // by 5, which makes jewellery five times rarer relative to the rest.
                helper.assertTrue(DropBalans.gewicht(r2)
                      == (sieraad ? r2.gewicht() : r2.gewicht() * 5),
                      e.getKey() + "/" + r2.basisType());
                // Named boss items must not count as jewellery, so they keep the ordinary
                // multiplied weight.
                if (nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools.benoemd(r2.basisType())) {
                    helper.assertTrue(!sieraad, "named boss items keep their weight: " + r2.basisType());
                }
            }
            tabellen++;
        }
        // More than 20 tables guards against a lookup that returns almost nothing and passes
        // trivially.
        helper.assertTrue(tabellen > 20, "tables checked: " + tabellen);
        for (int z = 1; z <= 9; z++) {
            List<nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType> pool =
                  nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools.voorZone(z, null);
            // Counts pool entries by kind; each jewellery entry must weigh 1 and every other entry
            // 5.
            int juweel = 0, rest = 0;
            for (var t : pool) {
                if (DropBalans.sieraadDrop(t.id())) {
                    juweel++;
                    helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools.gewicht(t) == 1,
                          "jewellery weight 1");
                } else {
                    rest++;
                    helper.assertTrue(nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools.gewicht(t) == 5,
                          "other weight 5");
                }
            }
            // Max(1, ...) avoids dividing by zero on an empty pool; for example 2 jewellery and 8
            // others give 20 % before and 2 / (2 + 40), about 4.8 %, now.
            double voor = (double) juweel / Math.max(1, juweel + rest);
            // gewichten: juweel 1, rest 5
            double na = (double) juweel / Math.max(1, juweel + rest * 5);
            log.append(String.format(Locale.ROOT, " zone %d %.1f%% -> %.1f%%;", z, voor * 100, na * 100));
            // het getrokken aandeel klopt ook statistisch met de gewichten
            if (juweel > 0 && rest > 0) {
                // The seed depends on the zone, so the 20000 draws repeat identically on every
                // run.
                net.minecraft.util.RandomSource r = net.minecraft.util.RandomSource.create(1234L + z);
                int n = 20000, j = 0;
                for (int i = 0; i < n; i++) {
                    var t = nl.qualero.guhs.feature.vadsrijk.kern.loot.ZonePools.stuk(z, null, r);
                    if (t != null && DropBalans.sieraadDrop(t.id())) j++;
                }
                // Allows 2 percentage points either way; at a share near 5 % the spread of 20000
                // draws is about 0.15 points, so only a wrong weighting should fail.
                helper.assertTrue(Math.abs((double) j / n - na) < 0.02,
                      "zone " + z + ": drawn share " + (double) j / n + " vs " + na);
            }
        }
        // Named boss drops are not jewellery, random jewellery is, and armour is not.
        helper.assertTrue(!DropBalans.sieraadDrop("z3baas_eierwarmer")
              && DropBalans.sieraadDrop("honingring")
              && !DropBalans.sieraadDrop("schorspantser"),
              "named vs random jewellery");
        LOG.info("[ambacht-vier] {}", log);
        helper.succeed();
    }

    /**
     * Winkels verkopen als drankje alleen het Klein Vadsdrankje; de andere
     * drankjes komen uit Koken en opdrachten.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void winkelAlleenKleinDrankje(GameTestHelper helper) {
        net.minecraft.world.item.Item klein = nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul.KLEIN_VADSDRANKJE.get();
        for (String id : java.util.List.of("drankjes", "algemeen", "kampwinkel",
              "z2_kandijkraam", "z3_honingkraam")) {
            var w = nl.qualero.guhs.feature.vadsrijk.economie.Winkels.winkel(id);
            helper.assertTrue(w != null, "shop " + id);
            boolean heeftKlein = false;
            for (var x : w.waren()) {
                var s = x.toon().get();
                // An item counts as a drink when it is consumable with the drink animation; each
                // shop may sell only the small potion, plus the one listed exception.
                boolean drank = s.has(net.minecraft.core.component.DataComponents.CONSUMABLE)
                      && s.get(net.minecraft.core.component.DataComponents.CONSUMABLE)
                            .animation() == net.minecraft.world.item.ItemUseAnimation.DRINK;
                // Accumulated with OR so a single matching ware anywhere in the list is enough.
                heeftKlein |= s.is(klein);
                helper.assertTrue(!drank || s.is(klein) || x.id().equals("warme_chocomelk"),
                      id + " sells only the small heal potion, not " + x.id());
            }
            helper.assertTrue(heeftKlein, id + " sells the Klein Vadsdrankje");
        }
        for (String r : java.util.List.of("vadsdrankje", "grote_vadsdrank", "energiedrankje",
              "vahoegdrankje", "snelpootjesdrankje")) {
            // The other potions must come from Koken recipes that orders can ask for.
            helper.assertTrue(Recepten.van(r) != null && Recepten.van(r).ambacht() == Ambacht.KOKEN
                  && Opdrachten.vraagbaar(Recepten.van(r)), r
                  + ": Koken + orders");
        }
        // de startdrankjes worden maar één keer gegeven
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.getInventory().clearContent();
        // Removing the marker and clearing the bag lets the first call hand out potions again.
        Spelers.data(p).extra("klassen").remove("start_drankjes");
        nl.qualero.guhs.feature.vadsrijk.klassen.KlasseBalie.startDrankjes(p);
        nl.qualero.guhs.feature.vadsrijk.klassen.KlasseBalie.startDrankjes(p);
        // Five potions after two calls means the second call adds nothing.
        helper.assertTrue(p.getInventory().countItem(klein) == 5, "5 small potions, once");
        helper.succeed();
    }

    /**
     * Maatwerk-wapens en -pantser zijn geschrapt (de items blijven geregistreerd);
     * sieraden-Maatwerk en Meesterwerk horen bij Smeden.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void maatwerkGearGeschrapt(GameTestHelper helper) {
        for (Recepten.Recept r : Recepten.ALLE.values()) {
            helper.assertTrue(!r.soort().equals("gear"),
                  r.id() + ": no Maatwerk weapons/armour any more");
            // Removed kinds stay registered as items so worlds that still hold them load, but no
            // recipe may produce them.
            helper.assertTrue(!Recepten.GESCHRAPT.contains(r.doel()),
                  r.id() + ": not a removed kind");
        }
        for (String s : Recepten.GESCHRAPT) {
            helper.assertTrue(Maatwerk.ITEM.containsKey(s) && Maatwerk.ITEM.get(s).get() != null,
                  s + ": item still registered (old worlds load)");
            // None of the removed kinds may be jewellery, since jewellery crafting is kept.
            helper.assertTrue(!Maatwerk.sieraad(Maatwerk.SOORTEN.get(s)),
                  s + ": not jewellery");
        }
        // per sieraad-soort en tier een Maatwerk- en een Meesterwerk-recept
        for (int t = 1; t <= 7; t++) {
            for (String s : Recepten.SIERADEN) {
                // Recipe ids follow kind_tN for Maatwerk and meester_kind_tN for Meesterwerk.
                Recepten.Recept m = Recepten.van(s + "_t" + t);
                Recepten.Recept mw = Recepten.van("meester_" + s + "_t" + t);
                helper.assertTrue(m != null && m.soort().equals("sieraad")
                      && m.ambacht() == Ambacht.SMEDEN && m.keuzes() == 2,
                      s + " T" + t + " Maatwerk");
                helper.assertTrue(mw != null && mw.soort().equals("meester") && mw.keuzes() == 3,
                      s + " T" + t + " Meesterwerk");
                // Meesterwerk vraagt de baas-kern van z'n tier
                helper.assertTrue(mw.in().stream().anyMatch(i ->
                      i.opties().contains(Materialen.KERNEN.get(mw.tier() - 1))), s + " T" + t + ": a boss core");
            }
        }
        helper.assertTrue(Recepten.van("ring_t1").level() == 1, "jewellery from Smeden 1");
        // Every story recipe must be a craft story step and the reverse, so the key sets must
        // match exactly.
        helper.assertTrue(Recepten.VERHAAL.keySet().equals(AmbachtVerhaal.RECEPT_STAP.keySet())
              && Recepten.van("post_klodderknuffel").ambacht() == Ambacht.SMEDEN,
              "story items: only the craft steps' (1.10.4); naaien's post items");
        helper.assertTrue(Recepten.van("slijp_geslepen").ambacht() == Ambacht.KOKEN,
              "crystal cutting is Koken's");
        // een tijdelijk verhaal-recept maken; het wordt na de test weer verwijderd
        Recepten.Recept v = Recepten.verhaalRecept("t_tempelsleutel", Ambacht.SMEDEN, 1, 1,
              () -> new ItemStack(Items.TRIPWIRE_HOOK),
              Recepten.ingredient(2, "pluisijzer"));
        try {
            ServerPlayer p = GuhMockPlayer.of(helper);
            AmbachtData.reset(p);
            p.getInventory().clearContent();
            // Gives exactly the 2 the ingredient asks for.
            MateriaalTas.geef(p, Materialen.stack("pluisijzer", 0, 2));
            // Werkplaats.maak returns a key under the werk prefix when the item is made.
            helper.assertTrue(Werkplaats.maak(p, v.id(), List.of(), null, null, 1, 1).startsWith("vadsrijk.ambacht.werk."), "made");
            helper.assertTrue(p.getInventory().countItem(Items.TRIPWIRE_HOOK) == 1,
                  "the story item is in the bag");
        } finally {
            // Removes the recipe from both maps even when an assertion above fails, so later tests
            // and the key-set check never see it.
            Recepten.ALLE.remove(v.id());
            Recepten.VERHAAL.remove(v.id());
        }
        helper.succeed();
    }

    /**
     * De groep-API: een groep registreren, een dubbele id weigeren en een spot
     * van de groep oogsten en laten terugkomen.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void groepApi(GameTestHelper helper) {
        int voor = AmbachtPlekken.GROEPEN.size();
        // The final two numbers are the empty time bounds, 20 and 30 seconds, as the next
        // assertions confirm.
        AmbachtPlekken.Groep g = AmbachtPlekken.groep("t_eiland_erts", 1, "kampvuur_kamp",
              NodeSoort.ERTS, 1, 5, 12, 20, 30);
        try {
            helper.assertTrue(AmbachtPlekken.groep("t_eiland_erts") == g
                  && AmbachtPlekken.GROEPEN.size() == voor + 1, "registered");
            // An ore group maps to Verzamelen and stone terrain search, and gets an anchor from
            // the named point.
            helper.assertTrue(g.ambacht() == Ambacht.VERZAMELEN && g.zoek() == AmbachtPlekken.Zoek.STEEN
                  && g.leegMin() == 20 && g.leegMax() == 30 && g.anker() != null,
                  "kind, terrain search, respawn, anchor");
            boolean dubbel = false;
            // Re-registering the same id throws even with a different spot kind, so ids are unique
            // no matter the rest.
            try { AmbachtPlekken.groep("t_eiland_erts", 1, "kampvuur_kamp", NodeSoort.HOUT, 1, 5, 12, 20, 30); }
            catch (IllegalArgumentException e) { dubbel = true; }
            helper.assertTrue(dubbel, "a duplicate id throws");
            // een spot van de groep: leeg, respawnt in 20-30 s
            ServerLevel sl = helper.getLevel();
            ServerPlayer p = GuhMockPlayer.of(helper);
            AmbachtData.reset(p);
            Verzamelen.vergeet(p.getUUID());
            // A spot of the new group with two block positions inside the test area.
            PlekWereld.Spot s = new PlekWereld.Spot("t_eiland_erts_0", g,
                  List.of(helper.absolutePos(new net.minecraft.core.BlockPos(2, 2, 2)),
                        helper.absolutePos(new net.minecraft.core.BlockPos(4, 2, 4))), List.of());
            // Wipes any stored state for this spot id so a leftover empty node from an earlier run
            // cannot block the harvest.
            Grondstoffen.get(sl.getServer()).wis(s.id());
            long nu = sl.getGameTime();
            helper.assertTrue(Verzamelen.doeOogst(p, sl, s, 0).isEmpty(), "harvest");
            // Ticks until the node is ready again, measured from the time taken before harvesting.
            long klaar = Grondstoffen.get(sl.getServer()).node(s).klaar() - nu;
            // 20 to 30 seconds at 20 ticks per second is 400 to 600 ticks.
            helper.assertTrue(klaar >= 400 && klaar <= 600, "empty 20-30 s: " + klaar + " ticks");
        } finally {
            // Unregisters the group so the registry size and the group loop in tierPoorten see
            // only the normal groups.
            AmbachtPlekken.GROEPEN.remove(g);
        }
        helper.succeed();
    }
}
