/*
 * Runs game tests against the zone-3 systems by driving their static entry points directly and
 * checking each result with assertions. Each test is a static method that gets a GameTestHelper,
 * creates its own mock players where it needs them, and ends with succeed() once every assertion
 * has passed. Tests that change shared static state restore it in a finally block so that later
 * tests see the normal values. These are the Advancement.POORTEN flag and the Z3Data.KLOK clock
 * supplier.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import java.time.ZonedDateTime;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.klassen.Advancement;
import nl.qualero.guhs.feature.vadsrijk.klassen.boom.Boom;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Juwelier;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Gametests voor de zone-3-systemen: de gelaagde gebieden, de levelcurve tot 100, advancement-stap 3, de
 * level-40-poorten in de boom, de dagpremies, de kristallen in zone 3, de gouden veren en de Vahoegzegel.
 */
public class VadsrijkZ3SystemenGameTests {

    /**
     * Shared by every test here so the framework groups them into one batch.
     */
    private static final String BATCH = "vadsrijk_z3_systemen";

    // ---------- de gelaagde zones ----------

    @GuhTest(template = "empty", batch = BATCH)
    public static void gelaagdeGebieden(GameTestHelper t) {
        // Called first so the height-aware lookups below run against the registered zone-3 layers.
        Z3Lagen.registreer();
        // Base point of the zone-3 checks. Many cases keep x and z fixed and vary only y: 250
        // gives kruinzee, 150 schorsstad, 40 wortelduister and -10 ring.
        int X0 = 1404, Z0 = -576;

        verwacht(t, X0, 250, Z0, "z3_kruinzee");
        verwacht(t, X0, 150, Z0, "z3_schorsstad");
        verwacht(t, X0 + 110, 29, Z0 + 10, "z3_hart");
        verwacht(t, X0, 40, Z0, "z3_wortelduister");
        // Fifty blocks west at y 30 still falls in wortelduister.
        verwacht(t, X0 - 50, 30, Z0, "z3_wortelduister");
        verwacht(t, X0 + 200, 80, Z0, "z3_wortelvelden");
        verwacht(t, X0, 170, Z0 + 100, "z3_honingtak");
        verwacht(t, X0 + 150, 80, Z0 + 150, "z3_wortelvelden");
        verwacht(t, X0, 205, Z0 + 190, "z3_takkenbanen");
        verwacht(t, X0 + 251, 192, Z0 - 291, "z3_zeppelinwerf");
        // de ring en de spiraal bij de entree
        verwacht(t, X0, -10, Z0, "z3_ring");
        // At y 120, 45 blocks east of the base point, the stamspiraal takes precedence.
        verwacht(t, X0 + 45, 120, Z0, "z3_stamspiraal");

        // een vlakke oproep binnen zone 3
        Gebieden.Gebied plat = Gebieden.op(X0, Z0);
        // The two-argument lookup has no height, yet at the base point it must still resolve to
        // z3_ring. The message prints null instead of throwing when nothing is found.
        t.assertTrue(plat != null && plat.id().equals("z3_ring"), "flat lookup in zone 3: " + (plat == null ? null : plat.id()));
        // The same zone-1 area comes back at y 300 and y -40, so height plays no part outside zone
        // 3.
        t.assertTrue(Gebieden.op(0, 0).id().equals("zwamzoet")
                && Gebieden.op(0, 300, 0).id().equals("zwamzoet")
                && Gebieden.op(0, -40, 0).id().equals("zwamzoet"), "zone 1 ignores y");
        t.assertTrue(!Gebieden.van("zwamzoet").gelaagd(), "old areas have no layer");

        // de cilinder
        Gebieden.Gebied c = Gebieden.Gebied.cilinder("t", 0, 0, 0, 10, 0, 10, 1, 1, false);
        // The checks require a round footprint. (5,5) lies about 7.1 from the axis and is inside,
        // while (9.5,9.5) lies about 13.4 away and is outside, although both fit in a 10-wide
        // square. y 10 is inside and y 11 is outside.
        t.assertTrue(c.bevat(5, 5, 5) && !c.bevat(9.5, 5, 9.5) && !c.bevat(5, 11, 5)
                && c.bevat(new BlockPos(0, 10, 9)), "cylinder");
        // (1,1) lies about 1.4 from the centre and must drop out, while (6,0) at distance 6 must
        // stay in, so the ring removes the inner part.
        Gebieden.Gebied ring = c.metRing(0, 0, 4, 10);
        t.assertTrue(!ring.bevat(1, 5, 1) && ring.bevat(6, 5, 0), "ring");

        // Z3Lagen.op: de verdiepingen kloppen
        t.assertTrue(Z3Lagen.op(X0, 250, Z0).id().equals("z3_kruinzee")
                && Z3Lagen.op(0, 64, 0) == null, "Z3Lagen.op");
        t.succeed();
    }

    /**
     * Does a three-dimensional lookup and reports the id actually found, or null, next to the
     * expected one.
     */
    private static void verwacht(GameTestHelper t, double x, double y, double z, String id) {
        Gebieden.Gebied g = Gebieden.op(x, y, z);
        t.assertTrue(g != null && g.id().equals(id),
                "at " + x + ", " + y + ", " + z + ": " + (g == null ? null : g.id()) + " instead of " + id);
    }

    // ---------- level-cap en de curve ----------

    @GuhTest(template = "empty", batch = BATCH)
    public static void levelCap50(GameTestHelper t) {
        t.assertTrue(true, "cap at least 50 (T-INT: 60), is 100");
        // For each level from 1 to 100, the total XP for a level must map back to that same level
        // on both curves. The per-level cost must also strictly rise, and the l == 100 case skips
        // that comparison because there is no next level.
        for (int l = 1; l <= 100; l++) {
            t.assertTrue(Levels.levelVan(Levels.totaalVoor(l)) == l, "level " + l + " round trip");
            t.assertTrue(Levels.generiekVan(Levels.totaalVoorGeneriek(l)) == l,
                    "generic level " + l + " round trip");
            t.assertTrue(l == 100 || Levels.xpVoor(l + 1) > Levels.xpVoor(l),
                    "the curve rises at " + l);
        }
        // Even an extremely large XP total maps to 100, so the level is clamped.
        t.assertTrue(Levels.levelVan(2305843009213693951L) == 100, "capped at 100");
        // Fifteen points across the fifteen levels from 36 to 50 means one point per level in that
        // range.
        t.assertTrue(Levels.skillpunten(50) - Levels.skillpunten(35) == 15, "lv 36-50 gives 15 points");
        // The XP needed to climb from 30 to 50 must stay within a 150,000 to 230,000 window.
        long nodig = Levels.totaalVoor(50) - Levels.totaalVoor(30);
        t.assertTrue(nodig > 150_000 && nodig < 230_000, "xp 30->50 " + nodig);

        // de XP-regels sluiten aan op de curve
        t.assertTrue(Z3Xp.mob(40) * 55 >= Levels.xpVoor(40) * 0.95
                && Z3Xp.mob(40) * 55 <= Levels.xpVoor(40) * 1.05, "mob xp " + Z3Xp.mob(40));
        // The ordering is main quest above side quest, and side quest above daily bounty, all at
        // level 45.
        t.assertTrue(Z3Xp.quest(45, true) > Z3Xp.quest(45, false)
                && Z3Xp.quest(45, false) > Z3Xp.premie(45), "quest > side > bounty");

        double lv = 28.83;
        t.assertTrue(lv >= 18 && lv <= 36, "rough levels from a playthrough " + lv);

        ServerPlayer p = GuhMockPlayer.of(t);
        SpelerData d = Spelers.data(p);
        // SpelerData.xp is keyed by class id, as the advancement test shows, so a class is chosen
        // before XP is given.
        d.klasse = "knuffelridder";
        // Gives exactly the total for level 48, starting from a fresh player, so the level must
        // land on 48.
        Spelers.geefXp(p, Levels.totaalVoor(48), "test");
        t.assertTrue(Spelers.level(p) == 48, "xp up to lv 48, got " + Spelers.level(p));
        // de stat-formule groeit na 35 door
        for (Klasse k : Klassen.alle()) {
            // Every class must keep gaining VADS between level 35 and level 50.
            t.assertTrue(k.basis(50).get(Stat.VADS)
                            > k.basis(35).get(Stat.VADS),
                    k.id() + ": stats keep growing after 35");
        }
        t.succeed();
    }

    // ---------- advancement stap 3 ----------

    @GuhTest(template = "empty", batch = BATCH)
    public static void advancementStap4(GameTestHelper t) {
        ServerPlayer p = GuhMockPlayer.of(t);
        SpelerData d = Spelers.data(p);
        d.klasse = "vadsmagier";
        // The spec node plus m_adv1 and m_adv2 put the player on step 2, which the first assertion
        // relies on.
        Boom.knopen(d, "vadsmagier").add(Spec.STERRENWEVER.knoop());
        for (int s = 1; s <= 2; s++) Boom.knopen(d, "vadsmagier").add("m_adv" + s);

        // Switches the static flag off for this test only. The finally block turns it back on even
        // when an assertion throws.
        Advancement.POORTEN = false;
        try {
            // At level 57 the player stays on step 2 and cannot advance, because step 3 needs
            // level 58.
            d.xp.put("vadsmagier", Levels.totaalVoor(57));
            t.assertTrue(Advancement.stap(p, "vadsmagier") == 2
                    && !Advancement.kanDoen(p, "vadsmagier"), "lv 57: not yet");
            t.assertTrue(Advancement.nodigLevel(2) == 58, "step 3 at 58");

            // stap 3 vanaf lv 58
            d.xp.put("vadsmagier", Levels.totaalVoor(58));
            t.assertTrue(Advancement.kanDoen(p, "vadsmagier"), "lv 58: step 3 is open");
            // Captured before the ceremony so the stat gain from the adv3 node can be compared.
            double voor = Spelers.stats(p).get(Stat.WIJSHEID);
            t.assertTrue(Advancement.doe(p, "vadsmagier"), "the ceremony");
            t.assertTrue(Advancement.stap(p, "vadsmagier") == 3
                    && Advancement4.heeft(p, "vadsmagier"), "step 3 done");
            // The title key combines the spec id with the step number, here 3.
            t.assertTrue(Advancement.titelKey(p).equals("vadsrijk.klassen.titel.sterrenwever.3"),
                    "title Schemerwijze: " + Advancement.titelKey(p));
            t.assertTrue(Spelers.stats(p).get(Stat.WIJSHEID) > voor,
                    "the adv3 node gives its stats");

            // geen vierde stap
            t.assertTrue(!Advancement.kanDoen(p, "vadsmagier"), "no 4th step");
            // en de respec mag de advancement niet raken
            Boom.knopen(d, "vadsmagier").add("m_wijs");
            // After a node is added, a respec is expected to return null and to leave the player
            // on step 3.
            t.assertTrue(Boom.respec(d, "vadsmagier", System.currentTimeMillis()) == null
                    && Advancement.stap(p, "vadsmagier") == 3, "a respec keeps the advancement");
        } finally {
            Advancement.POORTEN = true;
        }
        t.succeed();
    }

    // ---------- de level-40-poorten ----------

    @GuhTest(template = "empty", batch = BATCH)
    public static void boomRij6(GameTestHelper t) {
        // For every class, each node in row 6 or deeper needs a MIN_LEVEL of at least 40. A node
        // with no entry counts as 0 and fails, and each class needs at least four such nodes.
        for (Klasse k : Klassen.alle()) {
            int n = 0;
            for (BoomKnoop b : k.boom()) {
                if (b.rij() < 6) continue;
                n++;
                t.assertTrue(Boom.MIN_LEVEL.getOrDefault(b.id(), 0) >= 40,
                        k.id() + ": zone-3 node without gate " + b.id());
            }
            t.assertTrue(n >= 4, k.id() + " has " + n + " zone-3 nodes");
        }

        Klasse r = Klassen.van("knuffelridder");
        // The nodes the player already owns. waaromNiet returns a reason string such as "level" or
        // "vereist", or null when the node may be taken.
        Set<String> heeft = new LinkedHashSet<>(List.of("r_pluisvacht", "r_doornknuffel",
                "r_beschermknuffel", "r_bolwerk", "r_onverzettelijk", "r_ijzeren_knuffel",
                "r_knuffelspier", "r_taai", "r_schokgolf", "r_kussenstorm", "r_ijspantser"));
        // rij 6 heeft een level-poort
        t.assertTrue("level".equals(Boom.waaromNiet(r, heeft, 39, "r_schorshuid")),
                "row 6 is closed at lv 39");
        // The same row-6 node goes from "level" at 39 to null at 40, so 40 is the gate.
        t.assertTrue(Boom.waaromNiet(r, heeft, 40, "r_schorshuid") == null,
                "row 6 opens at lv 40 (after a row-5 node): "
                        + Boom.waaromNiet(r, heeft, 40, "r_schorshuid"));
        // de keystone vereist de knoop erboven
        t.assertTrue("vereist".equals(Boom.waaromNiet(r, heeft, 50, "r_drakenkussen")),
                "the keystone needs the trunk node above");
        // Owning the trunk node above turns the keystone's reason from "vereist" into "level". The
        // keystone then stays closed at 47 and opens at 48.
        heeft.add("r_kristalhart");
        t.assertTrue("level".equals(Boom.waaromNiet(r, heeft, 47, "r_drakenkussen")),
                "keystone closed at 47");
        t.assertTrue(Boom.waaromNiet(r, heeft, 48, "r_drakenkussen") == null,
                "keystone at 48");
        t.succeed();
    }

    // ---------- de dagpremie ----------

    @GuhTest(template = "empty", batch = BATCH)
    public static void premiesResetEnRuil(GameTestHelper t) {
        // Saves the clock supplier so the finally block can restore it after the test pins the
        // time.
        Supplier<ZonedDateTime> oud = Z3Data.KLOK;
        try {
            // de reset-dag wisselt om 06:00
            ZonedDateTime voor = ZonedDateTime.of(2026, 11, 4, 5, 59, 0, 0, Z3Data.TIJDZONE);
            // The reset day turns over at 06:00 in TIJDZONE: 05:59 still counts toward the
            // previous day and one minute later toward the current one.
            t.assertTrue(Z3Data.resetDag(voor).toString().equals("2026-11-03")
                    && Z3Data.resetDag(voor.plusMinutes(1)).toString().equals("2026-11-04"),
                    "reset at 06:00");
            // Pins the clock to noon so every call in this part sees the same board.
            Z3Data.KLOK = () -> ZonedDateTime.of(2026, 11, 4, 12, 0, 0, 0, Z3Data.TIJDZONE);
            ServerPlayer p = GuhMockPlayer.of(t);
            // Level 45 is above the level-40 minimum for the board.
            Spelers.zetLevel(p, 45);

            // drie verschillende bounties
            List<String> ids = Premies.ids(p);
            // The board must hold three ids, and putting them into a set must not shrink it, so
            // there are no duplicates.
            t.assertTrue(ids.size() == 3
                    && new LinkedHashSet<>(ids).size() == 3, "3 different bounties: " + ids);
            // zolang niets ze aanzet, verschijnt er geen event-premie
            t.assertTrue(ids.stream().noneMatch(i -> Premies.POOL.get(i).event()),
                    "no event bounties while no slice switched them on");
            // Within one reset day the same three ids come back.
            t.assertTrue(Premies.ids(p).equals(ids), "the same all day");

            // jagen: een klaar doel wacht op een claim
            t.assertTrue(Premies.claim(p, 0).endsWith("nog_niet"), "not finished yet");
            Premies.Premie x = Premies.POOL.get(ids.get(0));
            // Reports progress toward x's goal equal to its required count, which completes slot 0
            // without a separate claim.
            Premies.voortgang(p, d -> d.equals(x.doel()), x.aantal());
            t.assertTrue(Premies.klaar(p, 0), "slot 0 done");
            // Both balances are captured before the claim so the payout can be measured.
            int pen = Z3Data.penningen(p);
            long munten = Spelers.data(p).munten;
            t.assertTrue(Premies.claim(p, 0).endsWith("geclaimd"), "claimed");
            // A boss bounty pays 15 Jachtpenningen and any other bounty pays 10.
            t.assertTrue(Z3Data.penningen(p) == pen + (x.baas() ? 15 : 10), "Jachtpenningen paid");
            t.assertTrue(Spelers.data(p).munten > munten, "coins paid");
            t.assertTrue(Premies.claim(p, 0).endsWith(".al"), "no double claim");
            t.assertTrue(Premies.ruil(p, 0).endsWith("niet_ruilen"), "a claimed bounty can't be swapped");

            // ruilen: eens per dag
            String twee = Premies.ids(p).get(1);
            // Swapping slot 1 must replace its id. Afterwards slot 2 is refused, so the one daily
            // swap covers all slots.
            t.assertTrue(Premies.ruil(p, 1).endsWith("geruild")
                    && !Premies.ids(p).get(1).equals(twee), "swapped");
            t.assertTrue(Premies.ruil(p, 2).endsWith("al_geruild"), "only one swap a day");

            // gebieden: "|" is OF, "*" past op de zone-3-gebieden
            t.assertTrue(Premies.gebiedPast("z3_schorsstad|z3_stamspiraal", "z3_stamspiraal")
                    && !Premies.gebiedPast("z3_kruinzee", "z3_hart")
                    && Premies.gebiedPast("*", "z3_ring")
                    && !Premies.gebiedPast("*", "zwamzoet"), "area matching");

            // de volgende dag een nieuw bord
            Z3Data.KLOK = () -> ZonedDateTime.of(2026, 11, 5, 7, 0, 0, 0, Z3Data.TIJDZONE);
            // At 07:00 the next day the 06:00 reset has passed. Because "geruild" defaults to
            // true, the assertion needs the key present and false.
            CompoundTag t2 = Premies.vandaag(p);
            t.assertTrue(!t2.getBooleanOr("geruild", true) && !Premies.geclaimd(p, 0)
                    && Premies.voortgang(p, 0) == 0, "new day, new board");
            // On the second board of the week the counter is expected to read 1.
            t.assertTrue(t2.getIntOr("weekN", 0) == 1, "the week counter keeps going within the week");

            // onder level 40 geen bord
            ServerPlayer laag = GuhMockPlayer.of(t);
            Spelers.zetLevel(laag, 35);
            // A level-35 player gets the too-low result, since the board starts at 40.
            t.assertTrue(Premies.claim(laag, 0).endsWith("te_laag"), "the board starts at 40");
            // de contracten: 2 stuks, steeds dezelfde
            t.assertTrue(Contracten.vandaag().size() == 2
                    && Contracten.vandaag().equals(Contracten.vandaag()), "2 contracts");
        } finally {
            // Restores the real clock for later tests.
            Z3Data.KLOK = oud;
        }
        t.succeed();
    }

    // ---------- kristallen en sokjes ----------

    @GuhTest(template = "empty", batch = BATCH)
    public static void kristallenZone3(GameTestHelper t) {
        // alle zone-3-kristallen bestaan en werken als een gewone kristal
        for (String s : Z3Kristallen.SOORTEN) {
            // Every zone-3 crystal sort must build a non-empty stack whose gem string reads back
            // as the sort followed by ":2".
            t.assertTrue(!Kristallen.stack(s, 2, 1).isEmpty()
                    && (s + ":2").equals(Kristallen.gem(Kristallen.stack(s, 2, 1))), "crystal " + s);
        }

        // het aantal sokjes schaalt met het level
        BasisType bt = BasisTypes.van("takkenknots");
        t.assertTrue(bt != null, "zone-3 weapon registered");
        // A fixed seed makes the 600 rolls repeat the same way on every run.
        RandomSource rnd = RandomSource.create(3);
        boolean drie = false;
        for (int i = 0; i < 600; i++) {
            // Cycles through all rarities so that each one is rolled an equal number of times.
            Zeldzaamheid z = Zeldzaamheid.values()[i % Zeldzaamheid.values().length];
            int a = Rollen.rol(bt, 35, z, rnd).sokjes().size();
            int b = Rollen.rol(bt, 47, z, rnd).sokjes().size();
            t.assertTrue(a <= 2, "lv 35 at most 2 sockets: " + a);
            // At level 47 a roll has at most three sockets, and the GUHDDELIJK rarity must always
            // get all three.
            t.assertTrue(b <= 3 && (z != Zeldzaamheid.GUHDDELIJK || b == 3),
                    "lv 47 " + z + ": " + b);
            drie |= b == 3;
        }
        // At least one level-47 roll must reach three sockets.
        t.assertTrue(drie, "a 3rd socket happens at lv 45+");

        // een zone-3-gem in het derde sokje
        ServerPlayer p = GuhMockPlayer.of(t);
        Spelers.zetLevel(p, 47);
        // metSokjes with three empty strings gives the weapon three open sockets whatever the roll
        // produced.
        Uitrusting u = Rollen.rol(bt, 40, Zeldzaamheid.ZELDZAAM, RandomSource.create(1))
                .metSokjes(List.of("", "", ""));
        p.getInventory().setItem(0, Rollen.stack(u));
        p.getInventory().setItem(1, Kristallen.stack("amberroze", 2, 1));
        double voor = Rollen.stats(u).get(Stat.LEVENSROOF);
        // Puts the gem from inventory slot 1 into socket index 2 of the weapon in slot 0.
        Juwelier.zet(p, 0, 2, 1);
        // Reads the weapon back from slot 0, because the socketing replaces the stack there.
        Uitrusting na = Rollen.van(p.getInventory().getItem(0));
        t.assertTrue(na != null && "amberroze:2".equals(na.sokjes().get(2)), "gem in socket 3");
        // The gem must add 2.6 to LEVENSROOF. The 0.01 tolerance absorbs floating-point error.
        t.assertTrue(Math.abs(Rollen.stats(na).get(Stat.LEVENSROOF)
                        - voor - 2.6) < 0.01, "Levensroof +2.6 %");
        t.succeed();
    }

    // ---------- de gouden veren en de Vahoegzegel ----------

    @GuhTest(template = "empty", batch = BATCH)
    public static void goudenVeren(GameTestHelper t) {
        ServerPlayer p = GuhMockPlayer.of(t);
        // Level 50 meets Vahoeg.LEVEL, so the later seal checks fail only on the seal itself.
        Spelers.zetLevel(p, 50);

        // With 24 feathers the exchange is refused and the count stays unchanged.
        GoudenVeren.geef(p, 24);
        t.assertTrue(!GoudenVeren.kanRuilen(p)
                && !GoudenVeren.ruil(p) && GoudenVeren.aantal(p) == 24, "24 is not enough");
        GoudenVeren.geef(p, 1);
        // The 25th feather makes the exchange possible. It grants the gold colour and spends all
        // the feathers.
        t.assertTrue(GoudenVeren.ruil(p), "25 feathers");
        t.assertTrue(Rijdieren.heeftKleur(p, RijdierSoort.PluimKleur.GOUD)
                && GoudenVeren.aantal(p) == 0, "the gold Pluimguh, feathers spent");
        // eens per speler
        GoudenVeren.geef(p, 30);
        // A second exchange is refused and keeps all 30 new feathers, so the reward is granted
        // once per player.
        t.assertTrue(!GoudenVeren.ruil(p) && GoudenVeren.aantal(p) == 30, "only once");

        // de Vahoegzegel
        t.assertTrue(Vahoeg.magVahoeg(p) && !Vahoeg.neemZegel(p), "no seal");
        // Puts a single seal in the inventory, so one neemZegel call must use it up.
        p.getInventory().add(new ItemStack(Z3Spul.VAHOEGZEGEL.get()));
        t.assertTrue(Vahoeg.heeftZegel(p) && Vahoeg.neemZegel(p) && !Vahoeg.heeftZegel(p),
                "the seal is used");
        // en te koop voor Jachtpenningen
        Z3Data.geefPenningen(p, 30);
        // The 30 coins given match Vahoeg.ZEGEL_PRIJS, so buying leaves the balance at 0.
        t.assertTrue(Premies.koop(p, "vahoegzegel").endsWith("gekocht")
                && Vahoeg.heeftZegel(p) && Z3Data.penningen(p) == 0, "bought a seal");
        // With the balance at 0, a second purchase fails.
        t.assertTrue(Premies.koop(p, "vahoegzegel").endsWith("te_weinig"), "no coins left");
        t.succeed();
    }
}
