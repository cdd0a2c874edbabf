/*
 * GameTests for the Vadsrijk wardrobe. They check that the cosmetics catalogue is consistent, that
 * unlocks are kept in the per-account store, how the shared back slot and armour looks are picked,
 * where items are unlocked, the Vahoegnir glide reward, secrets, and the appearance data sent to
 * clients. Each test gets its player through speler, which wipes the wardrobe data first, so a
 * test starts with nothing unlocked. All tests share one batch.
 */
package nl.qualero.guhs.feature.vadsrijk.kleding;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenApi;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** GameTests for the Vadsrijk clothing wardrobe. */
public class VadsrijkTKledingGameTests {
    /**
     * Batch name that groups every wardrobe test into one GameTest batch.
     */
    private static final String BATCH = "vadsrijk_t_kleding";

    /**
     * Creates a mock player and clears its wardrobe data before returning it, so unlocks from an
     * earlier test cannot satisfy a "fresh" assertion here.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        KledingData.wis(p);
        return p;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void catalogus(GameTestHelper helper) {
        Set<String> ids = new HashSet<>();
        for (Cosmetica.Ding d : Cosmetica.alle()) {
            // Set.add returns false for an id already seen, so any duplicated id fails here.
            helper.assertTrue(ids.add(d.id()), "unique id " + d.id());
            helper.assertTrue(d.id().startsWith(d.soort().id + ":"), "id prefix = kind: " + d.id());
            // Compares two booleans, so a wing without a trick and a non-wing with a trick both
            // fail.
            helper.assertTrue((d.soort() == Cosmetica.Soort.VLEUGEL) == (d.kracht() != null),
                    "only wings (all wings) have a trick: " + d.id());
            // Only name colours and dyes need a colour, and it must be above zero.
            if (d.soort() == Cosmetica.Soort.NAAMKLEUR || d.soort() == Cosmetica.Soort.VERF) {
                helper.assertTrue(d.kleur() > 0, "colour set: " + d.id());
            }
        }
        helper.assertTrue(Cosmetica.VAHOEGVEERTJES.kracht() == Cosmetica.Kracht.ZWEVEN, "Vahoegveertjes = plain glide");
        Set<Cosmetica.Kracht> krachten = new HashSet<>();
        // Every wing has a non-null trick by the check above, so the set holds only real tricks.
        // Matching its size to the enum's length proves that each trick sits on at least one wing.
        for (Cosmetica.Ding d : Cosmetica.van(Cosmetica.Soort.VLEUGEL)) krachten.add(d.kracht());
        helper.assertTrue(krachten.size() == Cosmetica.Kracht.values().length, "every movement trick is on some wing");
        // Both kinds report "rug" as their choice key, so they compete for one back slot, which
        // kiezen relies on.
        helper.assertTrue(Cosmetica.Soort.VLEUGEL.keuze().equals("rug") && Cosmetica.Soort.KAAP.keuze().equals("rug"),
                "wings and capes share the back");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void accountOpslag(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        helper.assertTrue(!Kledingkast.heeft(p, Cosmetica.KRISTAL.id()), "fresh: nothing");
        // ontgrendel returns true only the first time a known id is unlocked. A repeat returns
        // false, and so does an id missing from the catalogue.
        helper.assertTrue(Kledingkast.ontgrendel(p, Cosmetica.KRISTAL.id(), false), "unlock");
        helper.assertTrue(!Kledingkast.ontgrendel(p, Cosmetica.KRISTAL.id(), false), "unlock twice = false");
        helper.assertTrue(!Kledingkast.ontgrendel(p, "vleugel:bestaatniet", false), "unknown id = false");
        helper.assertTrue(Kledingkast.heeft(p, Cosmetica.KRISTAL.id()), "kept");
        // Unlocking wings into an empty back slot equips them at once.
        helper.assertTrue(Kledingkast.keuze(p, "rug").equals(Cosmetica.KRISTAL.id()), "first wings go on at once");
        // Unlocks live outside SpelerData's extra map, in KledingData's "heeft" compound, keyed by
        // cosmetic id with a boolean.
        helper.assertTrue(!Spelers.data(p).extra.containsKey("kleding") && !Spelers.data(p).extra.containsKey("t_kleding"), "not in SpelerData");
        helper.assertTrue(KledingData.kast(p).getCompoundOrEmpty("heeft").getBooleanOr(Cosmetica.KRISTAL.id(), false), "in the account store");
        KledingData.wis(p);
        helper.assertTrue(!Kledingkast.heeft(p, Cosmetica.KRISTAL.id()), "wiped");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void kiezen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // kies refuses an item that has not been unlocked.
        helper.assertTrue(!Kledingkast.kies(p, Cosmetica.Soort.KAAP, Cosmetica.KAAP_ROZE.id()), "locked cape cannot be picked");
        Kledingkast.ontgrendel(p, Cosmetica.KAAP_ROZE.id(), false);
        // The cape is unlocked first but not worn. Only the wings go on by themselves, as the next
        // assertion shows.
        Kledingkast.ontgrendel(p, Cosmetica.HONINGBIJ.id(), false);
        helper.assertTrue(Kledingkast.keuze(p, "rug").equals(Cosmetica.HONINGBIJ.id()), "wings on");
        helper.assertTrue(Kledingkast.kies(p, Cosmetica.Soort.KAAP, Cosmetica.KAAP_ROZE.id()), "pick the cape");
        // The cape overwrites the wings because both write the "rug" choice.
        helper.assertTrue(Kledingkast.keuze(p, "rug").equals(Cosmetica.KAAP_ROZE.id()), "the cape replaced the wings (one back slot)");
        helper.assertTrue(!Kledingkast.kies(p, Cosmetica.Soort.VLEUGEL, Cosmetica.KAAP_ROZE.id()), "a cape is not a wing");
        // An empty id takes an item off only when the slot holds that kind. The back holds a cape,
        // so clearing wings returns false.
        helper.assertTrue(!Kledingkast.kies(p, Cosmetica.Soort.VLEUGEL, ""), "taking off wings while wearing a cape: nothing");
        helper.assertTrue(Kledingkast.kies(p, Cosmetica.Soort.KAAP, ""), "take the cape off");
        helper.assertTrue(Kledingkast.keuze(p, "rug").isEmpty(), "back empty");
        helper.assertTrue(!Kledingkast.kiesLook(p, EquipmentSlot.HEAD, "guhs:vr_pluishelm"), "a look you never had: no");
        // "verborgen" needs no unlock, while any other look must have been collected first.
        helper.assertTrue(Kledingkast.kiesLook(p, EquipmentSlot.HEAD, "verborgen"), "hiding the helmet is always allowed");
        helper.assertTrue(!Kledingkast.kiesLook(p, EquipmentSlot.MAINHAND, ""), "not an armour slot");
        // The hidden helmet is published to clients under the key "tm.head".
        helper.assertTrue(Kledingkast.uiterlijk(p).getStringOr("tm.head", "").equals("verborgen"), "hidden helmet goes to the clients");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void looks(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ItemStack helm = new ItemStack((ItemLike) KernRegistry.PLUISHELM.get());
        // lookSleutel builds a key beginning with the armour slot, such as "head|…", and returns
        // null for items that are not armour.
        String k = Kledingkast.lookSleutel(helm);
        helper.assertTrue(k != null && k.startsWith("head|"), "the kern helmet has a head look, got " + k);
        helper.assertTrue(Kledingkast.lookSleutel(new ItemStack(Items.STICK)) == null, "a stick has no look");
        p.getInventory().add(helm);
        // verzamel scans the inventory and returns how many new looks it recorded. The second call
        // finds the helmet already known and returns 0.
        helper.assertTrue(Kledingkast.verzamel(p) >= 1, "a new look from the bag");
        helper.assertTrue(Kledingkast.verzamel(p) == 0, "not twice");
        String item = Kledingkast.looks(p, EquipmentSlot.HEAD).get(0);
        helper.assertTrue(Kledingkast.kiesLook(p, EquipmentSlot.HEAD, item), "pick the collected look");
        // alleLooks grants every Vadsrijk look. After it, the chest list is no longer empty even
        // though no chest item was collected.
        helper.assertTrue(Kledingkast.alleLooks(p) >= 0 && !Kledingkast.looks(p, EquipmentSlot.CHEST).isEmpty(), "dev: every Vadsrijk look");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void bronnen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // check grants the starter cosmetics but not later rewards or secrets.
        Bronnen.check(p);
        helper.assertTrue(Kledingkast.heeft(p, Cosmetica.PLOF_CONFETTI.id()) && Kledingkast.heeft(p, Cosmetica.VERF_ROZE.id()), "starters");
        helper.assertTrue(!Kledingkast.heeft(p, Cosmetica.LAMPION.id()) && !Kledingkast.heeft(p, Cosmetica.PLUIS.id()), "later + secrets never by check");
        helper.assertTrue(!Bronnen.gehaald(p, "boek:zone9:25", new HashMap<>()), "unknown zone: no");
        helper.assertTrue(!Kledingkast.heeft(p, Cosmetica.PLOF_GIECHEL.id()), "no kills yet");
        // Sets the cheer-up counter directly. At 100 the giggle is granted but the purple name is
        // not, so the purple name needs more than 100.
        KledingData.kast(p).putInt("kills", 100);
        Bronnen.check(p);
        helper.assertTrue(Kledingkast.heeft(p, Cosmetica.PLOF_GIECHEL.id()) && !Kledingkast.heeft(p, Cosmetica.NAAM_PAARS.id()), "100 cheer-ups: giggle, not yet purple");
        // Finishing the zone-1 story unlocks both the Knuffelorde cape and the pink name on the
        // next check.
        Questlog.zetVlag(p, "zone1_klaar", true);
        Bronnen.check(p);
        helper.assertTrue(Kledingkast.heeft(p, Cosmetica.KAAP_KNUFFELORDE.id()) && Kledingkast.heeft(p, Cosmetica.NAAM_ROZE.id()), "zone-1 story rewards");
        // Clears the quest flag again after the zone-1 rewards have been checked.
        Questlog.zetVlag(p, "zone1_klaar", false);
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void vahoegnir(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        helper.assertTrue(!Kledingkast.zweven(p), "no gliding yet");
        // The boss moment unlocks the feathers and gliding. The back is empty, so the feathers are
        // equipped as well.
        Z3BazenApi.moment(p, "vahoegnir_opgevrolijkt");
        helper.assertTrue(Kledingkast.zweven(p), "Vahoegnir pink: gliding");
        helper.assertTrue(Kledingkast.keuze(p, "rug").equals(Cosmetica.VAHOEGVEERTJES.id()), "and the feathers are on");
        helper.assertTrue(Zweven.kracht(p) == Cosmetica.Kracht.ZWEVEN, "plain glide");
        // The mock player is outside the Vadsrijk, so gliding is neither allowed nor possible
        // there.
        helper.assertTrue(!Zweven.mag(p) && !Zweven.kan(p), "no gliding outside the Vadsrijk");
        Zweven.ontvang(p, 1); // a glide claim outside never counts
        helper.assertTrue(!Zweven.zweeft(p), "a glide claim outside the Vadsrijk is ignored");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void geheimen(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // geheim returns true and grants PLUIS only the first time a secret key is reported.
        helper.assertTrue(Kledingkast.geheim(p, "zweefvlucht") && Kledingkast.heeft(p, Cosmetica.PLUIS.id()), "the long glide secret");
        helper.assertTrue(!Kledingkast.geheim(p, "zweefvlucht"), "only once");
        Kledingkast.open(p, "kleermaker");
        Kledingkast.open(p, "z2_breister");
        helper.assertTrue(!Kledingkast.heeft(p, Cosmetica.KAAP_REIS.id()), "two tailors: not yet");
        // The travel cape needs all three tailor shops to have been opened. After two it is still
        // locked.
        Kledingkast.open(p, "z3_kleermaker");
        helper.assertTrue(Kledingkast.heeft(p, Cosmetica.KAAP_REIS.id()), "all three tailors: the travel cape");
        // Passes if the puzzle source is not reached or if KledingRegistry.puzzels() is true, so
        // it holds in both cases.
        helper.assertTrue(!Bronnen.gehaald(p, "puzzel:pz_cape_mos", new HashMap<>()) || KledingRegistry.puzzels(), "no puzzles here");
        // geefBron unlocks whatever cosmetic belongs to a source key, here the northern-light
        // wings.
        helper.assertTrue(Kledingkast.geefBron(p, "puzzel:pz_vleugels_poollicht") && Kledingkast.heeft(p, Cosmetica.POOLLICHT.id()), "puzzle wings");
        helper.assertTrue(Cosmetica.POOLLICHT.kracht() == Cosmetica.Kracht.LANGER_ZWEVEN && Cosmetica.KAAP_MOS.geheim(), "movement trick; hidden name");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void uiterlijk(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Writes a choice straight into the "keuze" data, skipping the unlock check. uiterlijk
        // must still leave it out because the hat is locked.
        KledingData.deel(p, "keuze").putString("hoofd", Cosmetica.FEESTMUTS.id());
        helper.assertTrue(!Kledingkast.uiterlijk(p).contains("hoofd"), "locked choices are never shown");
        Kledingkast.ontgrendel(p, Cosmetica.NAAM_GOUD.id(), false);
        Kledingkast.ontgrendel(p, Cosmetica.VERF_LILA.id(), false);
        Kledingkast.kies(p, Cosmetica.Soort.NAAMKLEUR, Cosmetica.NAAM_GOUD.id());
        Kledingkast.kies(p, Cosmetica.Soort.VERF, Cosmetica.VERF_LILA.id());
        CompoundTag u = Kledingkast.uiterlijk(p);
        // The gold name colour is read both from the appearance tag and through naamkleur as
        // 0xFFD700.
        helper.assertTrue(u.getIntOr("naamkleur", -1) == Cosmetica.NAAM_GOUD.kleur() && Kledingkast.naamkleur(p) == 0xFFD700, "name colour");
        helper.assertTrue(u.getIntOr("verf", -1) == Cosmetica.VERF_LILA.kleur(), "dye");
        CompoundTag scherm = Kledingkast.schermData(p);
        // Screen data lists at least the two cosmetics unlocked here, plus the looks and titles
        // sections.
        helper.assertTrue(scherm.getListOrEmpty("heeft").size() >= 2 && scherm.contains("looks") && scherm.contains("titels"), "screen data");
        helper.succeed();
    }
}
