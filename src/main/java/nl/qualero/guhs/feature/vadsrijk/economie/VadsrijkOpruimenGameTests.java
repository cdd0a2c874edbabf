/*
 * Gametests that drive the gear clean-up code in Opruimen, Winkels, Waarde and GearVergelijk
 * against a mock player and check both the returned message keys and the resulting inventory,
 * coins and quest state. Most actions return a String array whose first element is a translation
 * key and whose second element, where used, is a message argument; the tests branch on that first
 * element. The helpers kaal, stack and leeg build bare gear, turn it into an item stack and give a
 * player an emptied inventory with the class knuffelridder. Several tests run a fixed sequence on
 * one player, so later assertions depend on the item counts left by earlier steps.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.GearVergelijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobot;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.taal.Tekst;

/**
 * Gametests voor het opruimen van uitrusting: ontmantelen, omsmelten, verkopen, vergrendelen,
 * de slechtere-selectie, de vergelijking in de tooltip en de tutorialquest.
 */
public class VadsrijkOpruimenGameTests {

    /**
     * Batch name shared by the clean-up tests; the translation test further down uses its own
     * batch instead.
     */
    private static final String BATCH = "vadsrijk_opruimen";

    /** Kale uitrusting van een basistype: geen affixen, geen sterren. */
    private static Uitrusting kaal(String type, int level, Zeldzaamheid z) {
        // The base type supplies both the id and the element, so the gear always matches a real
        // registered type; the remaining constructor arguments are held constant.
        BasisType t = BasisTypes.van(type);
        return new Uitrusting(t.id(), z, level, List.of(), t.element(), 0, 0, false, false, 1L);
    }

    private static ItemStack stack(Uitrusting u) {
        return Rollen.stack(u);
    }

    /** Een lege inventory en een klasse. */
    private static ServerPlayer leeg(GameTestHelper helper) {
        // The mock player starts with whatever the helper gives it, so every container slot is
        // cleared to make slot numbers in the tests predictable.
        ServerPlayer p = GuhMockPlayer.of(helper);
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            p.getInventory().setItem(i, ItemStack.EMPTY);
        }
        // Slot 0 becomes the main hand, which is why tests place the weapon to compare against or
        // to protect in slot 0.
        p.getInventory().setSelectedSlot(0);
        // A class is set because the judgement and comparison code is asked about this class, and
        // a player without one would not have a weapon class to compare with.
        Spelers.data(p).klasse = "knuffelridder";
        return p;
    }

    /** Wat elke zeldzaamheid oplevert. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void opbrengstPerZeldzaamheid(GameTestHelper helper) {
        // het materiaal hangt af van de zeldzaamheid
        helper.assertTrue(Opruimen.materiaal(Zeldzaamheid.GEWOON) == EcoSpul.SMEEDSTOFJE.get(),
                "grey -> stofjes");
        helper.assertTrue(Opruimen.materiaal(Zeldzaamheid.ONGEWOON) == EcoSpul.SMEEDSPLINTER.get(),
                "green -> splinters");
        // These four rarities are expected to share the crystal material, while grey and green
        // each have their own.
        for (Zeldzaamheid z : new Zeldzaamheid[]{Zeldzaamheid.ZELDZAAM, Zeldzaamheid.EPISCH,
                Zeldzaamheid.LEGENDARISCH, Zeldzaamheid.GUHDDELIJK}) {
            helper.assertTrue(Opruimen.materiaal(z) == EcoSpul.SMEEDKRISTAL.get(), z + " -> kristallen");
        }
        // aantallen op level 1 per zeldzaamheid
        int[] lv1 = {2, 1, 1, 2, 4, 8};
        for (Zeldzaamheid z : Zeldzaamheid.values()) {
            Uitrusting u = kaal("kussenzwaard", 1, z);
            helper.assertTrue(Opruimen.aantal(u) == lv1[z.ordinal()],
                    z + " lv1: " + Opruimen.aantal(u));
            // Checks that opbrengst builds its stack from the same count as aantal, not only the
            // right material.
            helper.assertTrue(Opruimen.opbrengst(u).getCount() == lv1[z.ordinal()], z + " stack count");
        }
        // een hoger level levert meer op
        helper.assertTrue(Opruimen.aantal(kaal("kussenzwaard", 40, Zeldzaamheid.GEWOON)) == 4,
                "grey lv40: 2 + 2");
        helper.assertTrue(Opruimen.aantal(kaal("kussenzwaard", 40, Zeldzaamheid.ONGEWOON)) == 3,
                "green lv40: 1 + 2");
        helper.assertTrue(Opruimen.aantal(kaal("kussenzwaard", 50, Zeldzaamheid.EPISCH)) == 4,
                "purple lv50: 2 + 2");
        // sterren doen het ook
        helper.assertTrue(Opruimen.aantal(kaal("kussenzwaard", 10, Zeldzaamheid.ZELDZAAM)
                .metSterren(5)) == 3, "stars: + 1 per 2");
        // pas vanaf episch, of met sterren, moet je bevestigen
        helper.assertFalse(Opruimen.kostbaar(kaal("kussenzwaard", 5, Zeldzaamheid.ONGEWOON)),
                "green: no confirm");
        helper.assertFalse(Opruimen.kostbaar(kaal("kussenzwaard", 5, Zeldzaamheid.ZELDZAAM)),
                "blue: no confirm");
        // Purple and up, or any stars even on grey, make a piece count as valuable, which is what
        // triggers the confirmation step below.
        helper.assertTrue(Opruimen.kostbaar(kaal("kussenzwaard", 5, Zeldzaamheid.EPISCH)), "purple: confirm");
        helper.assertTrue(Opruimen.kostbaar(kaal("kussenzwaard", 5, Zeldzaamheid.GEWOON).metSterren(1)),
                "stars: confirm");
        // ontmantelen vanuit de inventory
        ServerPlayer p = leeg(helper);
        // Slot 3 is away from the main hand, so the piece is not treated as worn.
        p.getInventory().setItem(3, stack(kaal("kussenzwaard", 1, Zeldzaamheid.GEWOON)));
        String[] r = Opruimen.ontmantel(p, 3, false);
        helper.assertTrue(r[0].equals("vadsrijk.economie.opruim.ontmanteld")
                && p.getInventory().getItem(3).isEmpty(), "grey salvaged: " + r[0]);
        // A grey level-1 piece yields 2 dust, matching the first lv1 entry; the player now holds
        // exactly 2 dust, which the melt step later relies on.
        helper.assertTrue(p.getInventory().countItem(EcoSpul.SMEEDSTOFJE.get()) == 2,
                "2 stofjes");
        // de blauwe zonder vragen
        p.getInventory().setItem(4, stack(kaal("kussenzwaard", 1, Zeldzaamheid.ZELDZAAM)));
        // Blue is not valuable, so salvaging without confirmation succeeds and adds 1 crystal.
        helper.assertTrue(Opruimen.ontmantel(p, 4, false)[0].equals("vadsrijk.economie.opruim.ontmanteld")
                && p.getInventory().countItem(EcoSpul.SMEEDKRISTAL.get()) == 1, "blue salvaged without a confirm");
        // de epische vraagt eerst om bevestiging
        p.getInventory().setItem(4, stack(kaal("kussenzwaard", 1, Zeldzaamheid.EPISCH)));
        // Without confirmation the valuable purple piece stays in slot 4 and only the confirm key
        // comes back.
        helper.assertTrue(Opruimen.ontmantel(p, 4, false)[0].equals("vadsrijk.economie.opruim.bevestig")
                && !p.getInventory().getItem(4).isEmpty(), "purple waits for the confirm");
        // With confirmation the level-1 purple piece yields 2 crystals, bringing the total from 1
        // to 3.
        helper.assertTrue(Opruimen.ontmantel(p, 4, true)[0].equals("vadsrijk.economie.opruim.ontmanteld")
                && p.getInventory().countItem(EcoSpul.SMEEDKRISTAL.get()) == 3,
                "purple salvaged after the confirm");
        // en omsmelten: drie stofjes tot een steentje
        helper.assertTrue(Opruimen.omsmelt(p, "stofje_steentje")[0].equals("vadsrijk.economie.opruim.te_weinig")
                && p.getInventory().countItem(EcoSpul.SMEEDSTOFJE.get()) == 2,
                "not enough: nothing taken");
        // One more dust makes 3, so the next melt uses up all dust and produces one steentje.
        p.getInventory().add(new ItemStack(EcoSpul.SMEEDSTOFJE.get(), 1));
        Opruimen.omsmelt(p, "stofje_steentje");
        helper.assertTrue(p.getInventory().countItem(EcoSpul.SMEEDSTOFJE.get()) == 0
                && p.getInventory().countItem(EcoSpul.VERBETERSTEENTJE.get()) == 1, "3 stofjes became a Verbetersteentje");
        helper.succeed();
    }

    /** Geweigerd: wat je draagt, wat op slot zit en spullen die geen uitrusting zijn. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void weigertGedragenVergrendeldSurvival(GameTestHelper helper) {
        ServerPlayer p = leeg(helper);
        // Slot 0 is the selected slot, so this piece counts as held in the main hand and both
        // salvage and sale must refuse it even when confirmed.
        p.getInventory().setItem(0, stack(kaal("kussenzwaard", 1, Zeldzaamheid.GEWOON)));
        helper.assertTrue(Opruimen.ontmantel(p, 0, true)[0].equals("vadsrijk.economie.opruim.gedragen")
                && !p.getInventory().getItem(0).isEmpty(), "main hand: refused");
        helper.assertTrue(Opruimen.verkoop(p, 0)[0].equals("vadsrijk.economie.opruim.gedragen")
                && !p.getInventory().getItem(0).isEmpty(), "main hand: not sold");
        // ook wat je aanhebt, ook al ligt het niet op slot
        p.getInventory().setItem(39, stack(kaal("pluishelm", 1, Zeldzaamheid.GEWOON)));
        helper.assertTrue(Opruimen.ontmantel(p, 39, true)[0].equals("vadsrijk.economie.opruim.gedragen")
                && !p.getInventory().getItem(39).isEmpty(), "worn helm: refused");
        // en survival-gereedschap dat niet van een rol is
        p.getInventory().setItem(5, new ItemStack(Items.DIAMOND_SWORD));
        helper.assertTrue(Opruimen.ontmantel(p, 5, true)[0].equals("vadsrijk.economie.opruim.geen_uitrusting")
                && p.getInventory().getItem(5).is(Items.DIAMOND_SWORD), "survival item: refused");
        // op slot houdt alles tegen
        p.getInventory().setItem(6, stack(kaal("kussenzwaard", 1, Zeldzaamheid.GEWOON)));
        // vergrendel toggles the lock: this first call locks slot 6, the second call further down
        // unlocks it again.
        Opruimen.vergrendel(p, 6);
        helper.assertTrue(Opruimen.vergrendeld(p.getInventory().getItem(6)), "locked");
        helper.assertTrue(Opruimen.ontmantel(p, 6, true)[0].equals("vadsrijk.economie.opruim.vergrendeld")
                && !p.getInventory().getItem(6).isEmpty(), "locked: no salvage");
        helper.assertTrue(Opruimen.verkoop(p, 6)[0].equals("vadsrijk.economie.opruim.vergrendeld")
                && !p.getInventory().getItem(6).isEmpty(), "locked: no sale");
        // The lock also blocks trading and the market through EcoUtil, not just the clean-up
        // actions.
        helper.assertFalse(EcoUtil.verhandelbaar(p.getInventory().getItem(6)),
                "locked: no market / trade");
        // de grijze uitverkoop slaat ze over
        long voor = Spelers.data(p).munten;
        Winkels.verkoopGrijs(p, Winkels.winkel("kampwinkel"));
        helper.assertTrue(!p.getInventory().getItem(6).isEmpty()
                && !p.getInventory().getItem(0).isEmpty(),
                "Verkoop alle grijze skips locked + worn");
        helper.assertTrue(Spelers.data(p).munten == voor, "nothing else grey to sell");
        // en weer van het slot af
        Opruimen.vergrendel(p, 6);
        helper.assertFalse(Opruimen.vergrendeld(p.getInventory().getItem(6)), "unlocked again");
        // After unlocking, a grey piece needs no confirmation, so salvage succeeds with confirm
        // false.
        helper.assertTrue(Opruimen.ontmantel(p, 6, false)[0].equals("vadsrijk.economie.opruim.ontmanteld"),
                "unlocked: salvage works");
        helper.succeed();
    }

    /** De selectie van slechtere uitrusting. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void slechtereSelectie(GameTestHelper helper) {
        ServerPlayer p = leeg(helper);
        // het wapen in de hand (lv 10 episch) is de maatstaf voor wapens
        p.getInventory().setItem(0, stack(kaal("kussenzwaard", 10, Zeldzaamheid.EPISCH)));
        // de gedragen helm is de maatstaf voor helmen
        p.setItemSlot(EquipmentSlot.HEAD, stack(kaal("pluishelm", 20, Zeldzaamheid.EPISCH)));
        // een slechtere in slot 1
        p.getInventory().setItem(1, stack(kaal("kussenzwaard", 1, Zeldzaamheid.GEWOON)));
        // een slechtere helm in slot 2
        p.getInventory().setItem(2, stack(kaal("pluishelm", 1, Zeldzaamheid.GEWOON)));
        // een slechtere die vergrendeld is
        ItemStack slot = stack(kaal("kussenzwaard", 1, Zeldzaamheid.GEWOON));
        // Locks the stack directly through the data component, the same flag vergrendel sets,
        // without going through the toggle.
        slot.set(KernRegistry.VERGRENDELD.get(), true);
        p.getInventory().setItem(3, slot);
        // een slechtere met sterren
        p.getInventory().setItem(4, stack(kaal("kussenzwaard", 1, Zeldzaamheid.GEWOON).metSterren(2)));
        // en een die beter is in slot 5
        p.getInventory().setItem(5, stack(kaal("kussenzwaard", 30, Zeldzaamheid.LEGENDARISCH)));
        // iets voor een slot waar niets gedragen wordt
        p.getInventory().setItem(6, stack(kaal("plakpantoffels", 1, Zeldzaamheid.GEWOON)));

        // Expected result is [1, 2]: slot 3 is locked, slot 4 has stars, slot 5 is better than the
        // held weapon and slot 6 has nothing worn to compare with, so only the two plain grey
        // pieces qualify, in slot order.
        List<Integer> l = Opruimen.slechtere(p);
        helper.assertTrue(l.equals(List.of(1, 2)),
                "only the worse, unlocked, starless pieces: " + l);
        // de oordelen los
        helper.assertTrue(Opruimen.oordeel(p, Rollen.van(p.getInventory().getItem(5))) == 1,
                "better weapon");
        helper.assertTrue(Opruimen.oordeel(p, Rollen.van(p.getInventory().getItem(6))) == 9,
                "empty slot");
        // de samenvatting voor het bevestigingsvenster
        CompoundTag sam = Opruimen.samenvatting(p, l);
        helper.assertTrue(sam.getIntOr("aantal", 0) == 2 && sam.getIntOr("stofjes", 0) == 4,
                "summary for the confirm window");
        // en in de verkoop
        long voor = Spelers.data(p).munten;
        // The sale must remove exactly the summarised pieces and pay exactly the summary value, so
        // the window and the action agree.
        Opruimen.verkoopSlechtere(p);
        helper.assertTrue(p.getInventory().getItem(1).isEmpty()
                && p.getInventory().getItem(2).isEmpty(), "the two worse ones are sold");
        helper.assertTrue(!p.getInventory().getItem(0).isEmpty()
                && !p.getInventory().getItem(3).isEmpty() && !p.getInventory().getItem(4).isEmpty() && !p.getInventory().getItem(5).isEmpty()
                && !p.getInventory().getItem(6).isEmpty(), "the rest stays");
        helper.assertTrue(Spelers.data(p).munten - voor == sam.getLongOr("waarde", -1L),
                "paid the summary's value");
        // en als helemaal niets meer slechter is
        helper.assertTrue(Opruimen.ontmantelSlechtere(p)[0].equals("vadsrijk.economie.opruim.geen_slechtere"),
                "nothing worse left");
        helper.succeed();
    }

    /** De vergelijking in de tooltip. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void tooltipVergelijk(GameTestHelper helper) {
        Uitrusting sterk = kaal("kussenzwaard", 20, Zeldzaamheid.EPISCH);
        Uitrusting zwak = kaal("kussenzwaard", 1, Zeldzaamheid.GEWOON);
        // Accessory slots are looked up through this map, which stays empty until the ring check
        // fills it.
        Map<Slot, Uitrusting> sier = new EnumMap<>(Slot.class);
        // Armor is looked up through this map, which stays empty, so armor lookups yield empty
        // stacks.
        Map<EquipmentSlot, ItemStack> harnas = new EnumMap<>(EquipmentSlot.class);
        // One-element array used as an out flag: gedragen sets it when the matching slot is empty,
        // so it is reset before each call that reads it.
        boolean[] leeg = {false};
        // het wapen in de hand is waarmee vergeleken wordt
        Uitrusting oud = GearVergelijk.gedragen(zwak, stack(sterk), s -> harnas.getOrDefault(s, ItemStack.EMPTY),
                sier::get, "knuffelridder", leeg);
        helper.assertTrue(sterk.equals(oud) && !leeg[0], "the weapon in the hand is what it compares with");
        helper.assertTrue(GearVergelijk.vergelijk(zwak, oud, "knuffelridder").oordeel() == -1,
                "worse than what you wear");
        helper.assertTrue(GearVergelijk.vergelijk(sterk, zwak, "knuffelridder").oordeel() == 1,
                "better than what you wear");
        // het grootste verschil (de eerste regel) is negatief
        GearVergelijk.Uitslag u = GearVergelijk.vergelijk(zwak, sterk, "knuffelridder");
        helper.assertTrue(!u.regels().isEmpty()
                && u.regels().get(0).verschil() < 0, "the main difference (first line) is negative");
        // een wapen van een andere wapenklasse is niet te vergelijken
        BasisType boog = null;
        // Picks the first weapon type whose weapon class differs from the sword's; if none exists
        // the check below is skipped.
        for (BasisType t : BasisTypes.alle()) {
            if (t.slot() == Slot.WAPEN
                    && !Objects.equals(Spelers.wapenKlasse(t), Spelers.wapenKlasse(BasisTypes.van("kussenzwaard")))) {
                boog = t;
                break;
            }
        }
        if (boog != null) {
            Uitrusting b = new Uitrusting(boog.id(), Zeldzaamheid.GEWOON, 5, List.of(), boog.element(), 0, 0, false, false, 2L);
            leeg[0] = false;
            // A weapon of another class yields null without setting the empty flag, which keeps it
            // apart from the empty-slot case.
            helper.assertTrue(GearVergelijk.gedragen(zwak, stack(b), s -> ItemStack.EMPTY, sier::get, null, leeg) == null
                    && leeg[0] == false, "another class's weapon: not comparable");
        }
        // een leeg hoofdslot: niets om mee te vergelijken
        leeg[0] = false;
        // A helm with nothing worn on the head returns null and sets the flag, so the tooltip can
        // show that the slot is empty.
        helper.assertTrue(GearVergelijk.gedragen(kaal("pluishelm", 1, Zeldzaamheid.GEWOON),
                ItemStack.EMPTY, s -> ItemStack.EMPTY, sier::get, null, leeg) == null
                && leeg[0], "empty head slot");
        // bij twee ringen wordt de zwakste genomen
        BasisType ring = null;
        // Uses the first ring type found; if no type fits the ring slot, the two-ring check is
        // skipped.
        for (BasisType t : BasisTypes.alle()) {
            if (t.slot() == Slot.RING) {
                ring = t;
                break;
            }
        }
        if (ring != null) {
            Uitrusting r1 = new Uitrusting(ring.id(), Zeldzaamheid.EPISCH, 30, List.of(), ring.element(), 0, 0, false, false, 3L);
            Uitrusting r2 = new Uitrusting(ring.id(), Zeldzaamheid.GEWOON, 2, List.of(), ring.element(), 0, 0, false, false, 4L);
            // With a level 30 purple ring and a level 2 grey ring worn, a new ring must be
            // compared with the weaker one, r2.
            sier.put(Slot.RING, r1);
            sier.put(Slot.RING2, r2);
            Uitrusting nieuw = new Uitrusting(ring.id(), Zeldzaamheid.ONGEWOON, 10, List.of(), ring.element(), 0, 0, false, false, 5L);
            leeg[0] = false;
            helper.assertTrue(r2.equals(GearVergelijk.gedragen(nieuw, ItemStack.EMPTY, s -> ItemStack.EMPTY,
                    sier::get, "knuffelridder", leeg)), "a ring compares with the weaker worn ring");
        }
        // de tooltipwaarde is de winkelwaarde
        helper.assertTrue(Waarde.gear(zwak) == Waarde.verkoop(stack(zwak)),
                "tooltip value = shop value");
        helper.succeed();
    }

    /** De tutorialquest hq03c. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void tutorialOpruimen(GameTestHelper helper) {
        ServerPlayer p = leeg(helper);
        // Clears the quest log first so the prerequisite and status checks start from a known
        // state.
        Questlog.wisAlles(p);

        // de plek van hq03c in de hoofdlijn
        var q = Quests.van("hq03c_opruimen");
        helper.assertTrue(q != null && q.hoofd()
                && q.na().contains("hq03b_elementen"), "hq03c follows hq03b");
        // hq03d volgt op hq03c, hq04 volgt op de les hq03f
        var kampvuur = Quests.van("hq04_kampvuur");
        helper.assertTrue(kampvuur.na().contains("hq03f_maken")
                && Quests.van("hq03d_knutsel").na().contains("hq03c_opruimen"),
                "1.10.4: hq03d (Meester Knutsel) follows hq03c, hq04 follows the lesson hq03f");
        // wie al verder is, krijgt hem niet
        Questlog.neemAan(p, kampvuur);
        helper.assertTrue(Questlog.klaar(p, q.id()) && !Questlog.beschikbaar(p, q),
                "past the tutorial: not affected");
        Questlog.wisAlles(p);
        // Status 0 after the reset is what the test reads as the quest being open to a new player.
        helper.assertTrue(Questlog.status(p, q.id()) == 0, "a new player has it open");

        // een wapen in de hand, en de quest geeft twee oude wapens
        p.getInventory().setItem(0, stack(kaal("kussenzwaard", 1, Zeldzaamheid.ONGEWOON)));
        Questlog.neemAan(p, q);
        // Hands out the two old weapons that the quest asks the player to get rid of.
        Opruimen.geefOudeSpullen(p);

        List<Integer> oud = new ArrayList<>();
        // Scans slots 1 to 35, skipping the main hand in slot 0 and the armor and offhand slots
        // after it, so only the handed-out weapons are found.
        for (int i = 1; i < 36; i++) {
            Uitrusting u = Rollen.van(p.getInventory().getItem(i));
            if (u != null) {
                oud.add(i);
                helper.assertTrue(Opruimen.oordeel(p, u) == -1,
                        "the old weapon is worse than the starter gear");
            }
        }
        helper.assertTrue(oud.size() == 2, "two old weapons: " + oud);
        // de eerste verkopen, de tweede ontmantelen
        helper.assertTrue(Opruimen.verkoop(p, oud.get(0)) [0].equals("vadsrijk.economie.winkel.verkocht"), "sold one");
        helper.assertTrue(Questlog.doelKlaar(p, q, 0) && !Questlog.doelKlaar(p, q, 1),
                "step 1 done");
        // Salvage without confirmation works because the old weapons are not valuable; after it
        // both goals must be done.
        Opruimen.ontmantel(p, oud.get(1), false);
        helper.assertTrue(Questlog.allesKlaar(p, q), "both steps done");

        // Leaves the quest log empty after the test.
        Questlog.wisAlles(p);
        helper.succeed();
    }

    /**
     * The longer timeout allows the quest robot to play through the whole of zone 1 within one
     * test.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 1200)
    public static void questrobotZone1(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        QuestRobot.Rapport r = QuestRobot.speel(p, 1);
        QuestRobot.Uitslag u = r.quests.get("hq03c_opruimen");
        // The failure message carries the robot's status, step and reason so a stuck quest can be
        // traced from the log.
        helper.assertTrue(u != null && u.status.equals("gehaald"),
                "hq03c: " + (u == null ? "missing" : u.status + " " + u.stap + " " + u.waarom));
        QuestRobot.Uitslag k = r.quests.get("hq04_kampvuur");
        helper.assertTrue(k != null && k.status.equals("gehaald"),
                "hq04 after it: " + (k == null ? "missing" : k.status + " " + k.waarom));
        Questlog.wisAlles(p);
        helper.succeed();
    }

    /** Of de component, of een van zijn kinderen, een vertaalsleutel draagt. */
    public static boolean vertaalbaar(Component c) {
        // Returns true as soon as this component or any sibling, searched depth first, has
        // translatable contents; a component with no siblings and plain contents gives false.
        if (c.getContents() instanceof TranslatableContents) return true;
        for (Component s : c.getSiblings()) if (vertaalbaar(s)) return true;
        return false;
    }

    /** Namen in de meldingen van vergrendelen en omsmelten blijven vertaalbaar. */
    @GuhTest(template = "empty", batch = "vadsrijk_taallek")
    public static void meldingNamenBlijvenVertaalbaar(GameTestHelper helper) {
        ServerPlayer p = leeg(helper);
        p.getInventory().setItem(3, stack(kaal("kussenzwaard", 5, Zeldzaamheid.GEWOON)));

        // Locking returns the gear name as r[1]; it is turned back into a component to check that
        // the name still carries a translation key.
        String[] r = Opruimen.vergrendel(p, 3);
        Component naam = Tekst.uitString(r[1]);
        helper.assertTrue(r[0].equals("vadsrijk.economie.opruim.op_slot") && vertaalbaar(naam),
                "lock: the gear name stays translatable, not '" + r[1] + "'");

        // Exactly 3 dust, the amount one melt consumes, so the melt succeeds and returns the item
        // name as its argument.
        p.getInventory().setItem(4, new ItemStack(EcoSpul.SMEEDSTOFJE.get(), 3));
        String[] o = Opruimen.omsmelt(p, "stofje_steentje");
        helper.assertTrue(o[0].equals("vadsrijk.economie.opruim.omgesmolten")
                && vertaalbaar(Tekst.uitString(o[1])), "melt: the item name stays translatable, not '" + o[1] + "'");

        // en gewone argumenten blijven zichzelf
        helper.assertTrue(Tekst.uitString("1z 5b").getString().equals("1z 5b"), "a plain argument stays itself");
        helper.assertTrue(Tekst.alsString(Component.literal("Pluizig")).equals("Pluizig"), "a literal is not packed");
        helper.succeed();
    }
}
