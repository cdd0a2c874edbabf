/*
 * Game tests for the wardrobe and cosmetics feature. Each test starts from a fresh mock player
 * whose wardrobe data has been wiped. The tests cover five areas: unlocking only inside Vadsrijk,
 * wearing at home staying purely visual, the sync data carrying appearance but no unlocks,
 * survival armour never becoming a look, and the zone-gate visibility rules, along with checks on
 * the command registration. The helpers spullen and attributen take string and map snapshots of
 * inventory and attributes, which are compared before and after the actions.
 */
package nl.qualero.guhs.feature.vadsrijk.kleding;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Kledingkast & Cosmetica: ontgrendelen, uiterlijk-sync, zone-poort en het commando.
 */
public class VadsrijkYCosmeticaGameTests {

    /**
     * Every test in this class uses this batch name, so the framework runs them in the same batch.
     */
    private static final String BATCH = "vadsrijk_y_cosmetica";

    /**
     * Wipes the mock player's stored wardrobe data first, so checks such as "nothing unlocked"
     * start from a known empty state.
     */
    private static ServerPlayer speler(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        KledingData.wis(p);
        return p;
    }

    /** De Knuffelorde-cape hangt aan het zone-1-verhaal en ontgrendelt alleen in het Rijk. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void ontgrendelAlleenInRijk(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // The zone-1 story flag must be set before opening in the Rijk, or the story cape would
        // not be granted.
        Questlog.zetVlag(p, "zone1_klaar", true);
        // Inventory snapshot taken before any opening, compared at the end to prove unlocking
        // hands out no items.
        String spullen = spullen(p);
        try {
            // Third argument false stands for being at home; the same call with true below stands
            // for being in Vadsrijk, which is where unlocks are granted.
            Kledingkast.open(p, null, false);
            helper.assertTrue(Kledingkast.alleHeeft(p).isEmpty(),
                    "at home the wardrobe unlocks nothing, got " + Kledingkast.alleHeeft(p));
            Kledingkast.open(p, null, true);
            helper.assertTrue(Kledingkast.heeft(p, Cosmetica.KAAP_KNUFFELORDE.id()),
                    "the zone-1 story gives the Knuffelorde cape");
            helper.assertTrue(Kledingkast.heeft(p, Cosmetica.PLOF_CONFETTI.id()), "starters on the first Vadsrijk visit");
            // De ontgrendeling staat in de accountkast.
            helper.assertTrue(
                    KledingData.kast(p).getCompoundOrEmpty("heeft").getBooleanOr(Cosmetica.KAAP_KNUFFELORDE.id(), false),
                    "in the account store");
            // Ontgrendelen raakt de inventaris niet aan.
            helper.assertTrue(spullen(p).equals(spullen), "no item handed out");
        } finally {
            // Runs even when an assertion throws, so the flag never stays set for later tests on
            // this player.
            Questlog.zetVlag(p, "zone1_klaar", false); // geen lek naar latere tests
        }
        // Only reached when no assertion above has thrown, because assertTrue throws on failure.
        helper.succeed();
    }

    /** De spullen van de speler: inventaris en uitrustingsslots. */
    private static String spullen(ServerPlayer p) {
        // Records each non-empty inventory slot as index=stack and every equipment slot, empty
        // ones included, so two snapshots differ on any added item or changed slot.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack s = p.getInventory().getItem(i);
            if (!s.isEmpty()) b.append(i).append('=').append(s).append(';');
        }
        for (net.minecraft.world.entity.EquipmentSlot s : net.minecraft.world.entity.EquipmentSlot.values()) {
            b.append(s.getName()).append('=').append(p.getItemBySlot(s)).append(';');
        }
        return b.toString();
    }

    /** Alle geregistreerde attributen van de speler, niet een vaste lijst namen. */
    private static java.util.Map<String, Double> attributen(ServerPlayer p) {
        // A TreeMap keeps attribute ids sorted, so the before/after maps print in a stable order
        // in failure messages.
        java.util.Map<String, Double> m = new java.util.TreeMap<>();
        net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.listElements().forEach(h -> {
            // getAttribute gives null for attributes the player does not carry; those are skipped
            // rather than stored.
            net.minecraft.world.entity.ai.attributes.AttributeInstance a = p.getAttribute(h);
            if (a != null) m.put(h.key().identifier().toString(), a.getValue());
        });
        return m;
    }

    /**
     * Thuis is alles alleen uiterlijk: geen attribuut, geen armor, geen voorwerp,
     * geen zweven en geen geannuleerde val.
     */
    @GuhTest(template = "empty", batch = BATCH)
    public static void thuisAlleenUiterlijk(GameTestHelper helper) {
        // Snapshots of attributes, armour and items are taken before anything is unlocked or worn.
        ServerPlayer p = speler(helper);
        java.util.Map<String, Double> voor = attributen(p);
        int armor = p.getArmorValue();
        String spullen = spullen(p);
        // Alles ontgrendeld, alles aan.
        for (Cosmetica.Ding d : Cosmetica.alle()) {
            // Unlocks every registered cosmetic so the check covers all pieces, not a chosen few.
            Kledingkast.ontgrendel(p, d.id(), false);
        }
        // Only the wings and hat choices are asserted; the dye, name-colour and trail choices
        // below are made just so they are worn too.
        helper.assertTrue(Kledingkast.kies(p, Cosmetica.Soort.VLEUGEL, Cosmetica.PLUIS.id()),
                "soft-landing wings on");
        helper.assertTrue(Kledingkast.kies(p, Cosmetica.Soort.ACCESSOIRE, Cosmetica.FEESTMUTS.id()), "party hat on");
        Kledingkast.kies(p, Cosmetica.Soort.VERF, Cosmetica.VERF_MINT.id());
        Kledingkast.kies(p, Cosmetica.Soort.NAAMKLEUR, Cosmetica.NAAM_ROZE.id());
        Kledingkast.kies(p, Cosmetica.Soort.SPOOR, Cosmetica.SPOOR_BLAADJES.id());
        // Opening the wardrobe at home must not apply anything the worn pieces would grant.
        Kledingkast.open(p, null, false);
        // Niets verandert: geen attribuut, geen armor, geen voorwerp, geen uitrustingsslot.
        helper.assertTrue(attributen(p).equals(voor),
                "no attribute changed by wearing at home: " + voor + " -> " + attributen(p));
        helper.assertTrue(p.getArmorValue() == armor, "no armour value");
        helper.assertTrue(spullen(p).equals(spullen), "no item / equipment change: "
                + spullen + " -> " + spullen(p));
        // mag returns false straight away when the player is not in Vadsrijk, so kan, which needs
        // mag, is false too.
        helper.assertTrue(!Zweven.mag(p) && !Zweven.kan(p), "no glide at home");
        // Een zweef-pakket doet thuis niets.
        Zweven.ontvang(p, 1);
        // ontvang with 1 adds the player to the gliding set only when kan holds, which it does not
        // at home.
        helper.assertTrue(!Zweven.zweeft(p), "a glide claim at home is ignored");
        // De zachte landing annuleert thuis geen val.
        net.neoforged.neoforge.event.entity.living.LivingFallEvent val =
                new net.neoforged.neoforge.event.entity.living.LivingFallEvent(p, 12.0, 1.0f);
        // val returns before touching the event when the player is outside Vadsrijk, so even with
        // the soft-landing wings chosen the fall stays uncancelled.
        Zweven.val(val);
        helper.assertTrue(!val.isCanceled(), "the soft-landing wings do NOT cancel fall damage at home");
        helper.succeed();
    }

    /** De sync naar anderen bevat alleen het uiterlijk, nooit de ontgrendelingen. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void syncData(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Pieces must be unlocked before kies can put them on.
        Kledingkast.ontgrendel(p, Cosmetica.KAAP_KNUFFELORDE.id(), false);
        Kledingkast.ontgrendel(p, Cosmetica.STRIKJE.id(), false);
        Kledingkast.ontgrendel(p, Cosmetica.VERF_GEEL.id(), false);
        Kledingkast.kies(p, Cosmetica.Soort.KAAP, Cosmetica.KAAP_KNUFFELORDE.id());
        Kledingkast.kies(p, Cosmetica.Soort.ACCESSOIRE, Cosmetica.STRIKJE.id());
        Kledingkast.kies(p, Cosmetica.Soort.VERF, Cosmetica.VERF_GEEL.id());
        net.minecraft.nbt.CompoundTag u = Kledingkast.uiterlijk(p);
        // Cape id is read from "rug", hat id from "hoofd" and dye colour as an int from "verf";
        // the defaults "" and -1 make a missing key fail the check.
        helper.assertTrue(u.getStringOr("rug", "").equals(Cosmetica.KAAP_KNUFFELORDE.id()),
                "others see the tabard cape");
        helper.assertTrue(u.getStringOr("hoofd", "").equals(Cosmetica.STRIKJE.id()), "others see the bow");
        helper.assertTrue(u.getIntOr("verf", -1) == Cosmetica.VERF_GEEL.kleur(), "others see the dye");
        // Anderen krijgen niet te zien wat er in de kast zit.
        helper.assertTrue(!u.contains("heeft") && !u.contains("looks") && !u.contains("kills"),
                "no unlock list goes to other clients");
        // Choosing an empty id clears the slot, and kies reports true for it.
        helper.assertTrue(Kledingkast.kies(p, Cosmetica.Soort.KAAP, ""), "take the cape off");
        // Taking the cape off removes the "rug" key altogether rather than leaving a blank value.
        helper.assertTrue(!Kledingkast.uiterlijk(p).contains("rug"), "off for the others too");
        // Het sync-pakket zelf.
        KledingPayloads.Uiterlijk pl = new KledingPayloads.Uiterlijk(p.getUUID(), Kledingkast.uiterlijk(p));
        helper.assertTrue(pl.speler().equals(p.getUUID())
                && pl.data().getStringOr("hoofd", "").equals(Cosmetica.STRIKJE.id()),
                "the sync payload");
        // Het scherm weet dat het thuis is en krijgt de zone-poort.
        net.minecraft.nbt.CompoundTag scherm = Kledingkast.schermData(p);
        // Default true means a missing "binnen" key also fails, so the screen data must state home
        // explicitly.
        helper.assertTrue(!scherm.getBooleanOr("binnen", true),
                "the screen knows it is home (Garderobe, no armour tab)");
        // The -1 default fails the check if "poort" is missing from the screen data.
        helper.assertTrue(scherm.getIntOr("poort", -1) == Garderobe.poort(), "the screen gets the zone gate");
        helper.succeed();
    }

    /** Overlevingsharnas wordt nooit een garderobe-look. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void geenOverlevingsHarnas(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Een diamanten helm en een Vadsrijk-helm in de tas.
        p.getInventory().add(new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.DIAMOND_HELMET));
        // One vanilla helmet and one Vadsrijk helmet, so one check covers both the accepted and
        // the rejected case.
        p.getInventory().add(new net.minecraft.world.item.ItemStack(
                nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry.PLUISHELM.get()));
        // Opening at home must collect no looks from the inventory.
        Kledingkast.open(p, null, false); // thuis: geen verzameling
        helper.assertTrue(Kledingkast.looks(p, net.minecraft.world.entity.EquipmentSlot.HEAD).isEmpty(),
                "at home no look is collected");
        Kledingkast.open(p, null, true); // in Vadsrijk: de verzameling
        java.util.List<String> l = Kledingkast.looks(p, net.minecraft.world.entity.EquipmentSlot.HEAD);
        helper.assertTrue(l.contains("guhs:vr_pluishelm"), "Vadsrijk armour becomes a look, got " + l);
        helper.assertTrue(!l.contains("minecraft:diamond_helmet"),
                "survival armour never becomes a Vadsrijk look");
        // Picking the vanilla helmet by id must also be refused, not only left out of the list.
        helper.assertTrue(!Kledingkast.kiesLook(p, net.minecraft.world.entity.EquipmentSlot.HEAD,
                        "minecraft:diamond_helmet"), "and cannot be picked");
        // Clears the helmets so they do not stay in the mock player's inventory.
        p.getInventory().clearContent();
        helper.succeed();
    }

    /** De zone-poort: welke stukken bij welke poort zichtbaar zijn. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void zonepoort(GameTestHelper helper) {
        // Zone 1 and zone 2 story pieces; zone 0, checked below, marks general pieces shown at
        // every gate.
        helper.assertTrue(Garderobe.zone(Cosmetica.KAAP_KNUFFELORDE) == 1
                && Garderobe.zone(Cosmetica.KRISTAL) == 2, "story/book zones");
        // Raadselbeloningen dragen de zone van hun raadsel.
        helper.assertTrue(Garderobe.zone(Cosmetica.STERRENSTOF) == 1
                        && Garderobe.zone(Cosmetica.POOLLICHT) == 2
                        && Garderobe.zone(Cosmetica.KAAP_MOS) == 3,
                "puzzle rewards follow their puzzle's zone");
        helper.assertTrue(Garderobe.zone(Cosmetica.PLUIS) == 3
                        && Garderobe.zone(Cosmetica.KAAP_REIS) == 3,
                "secrets that need zone 3");
        helper.assertTrue(Garderobe.zone(Cosmetica.FEESTMUTS) == 0
                && Garderobe.zone(Cosmetica.VERF_ROZE) == 0, "general pieces");
        // Bij poort 1: zone 1 en algemene stukken zichtbaar.
        helper.assertTrue(Garderobe.zichtbaar(Cosmetica.KAAP_ROZE, false, 1)
                        && Garderobe.zichtbaar(Cosmetica.FEESTMUTS, false, 1),
                "zone 1 + general");
        // Stukken uit nog gesloten zones blijven verborgen.
        helper.assertTrue(!Garderobe.zichtbaar(Cosmetica.KRISTAL, false, 1)
                        && !Garderobe.zichtbaar(Cosmetica.HONINGBIJ, false, 1)
                        && !Garderobe.zichtbaar(Cosmetica.LAMPION, false, 1)
                        && !Garderobe.zichtbaar(Cosmetica.POOLLICHT, false, 1),
                "no closed-zone spoilers");
        // Bezit gaat altijd voor de poort.
        helper.assertTrue(Garderobe.zichtbaar(Cosmetica.KRISTAL, true, 1), "an owned piece always shows");
        // Poort 6 toont zones 1 t/m 6; latere zones pas met hun eigen poort; zone 90
        // (verborgen vindplaats) alleen bij poort 90.
        for (Cosmetica.Ding d : Cosmetica.alle()) {
            // For zone 90 pieces the check is hidden at gate 7 and shown at gate 90. For others it
            // is shown at gate max(6, zone): a zone 3 piece is checked at gate 6 and a zone 8
            // piece at gate 8. Any zone above 7 must also be hidden at gate 97.
            helper.assertTrue(
                    d.zone() == 90
                            ? !Garderobe.zichtbaar(d, false, 7) && Garderobe.zichtbaar(d, false, 90)
                            : Garderobe.zichtbaar(d, false, Math.max(6, d.zone()))
                                    && (d.zone() <= 7 || !Garderobe.zichtbaar(d, false, 97)),
                    "gate 6: everything of zones 1 to 6 listed, a later zone's with its own"
                            + " gate, a hidden place's pieces only once found (" + d.id() + ")");
            // Vleugels uit zone 6 blijven bij poort 1 verborgen.
            if (d.soort() == Cosmetica.Soort.VLEUGEL && d.zone() == 6) {
                // Zone 6 wings must not show at gate 1.
                helper.assertTrue(!Garderobe.zichtbaar(d, false, 1),
                        "the raid wings stay hidden at gate 1");
            }
        }
        helper.succeed();
    }

    /** /guhs garderobe bestaat en is bruikbaar. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void commando(GameTestHelper helper) {
        // Root node of the server's brigadier dispatcher, where top-level commands are registered.
        com.mojang.brigadier.tree.RootCommandNode<
                net.minecraft.commands.CommandSourceStack> root = helper.getLevel().getServer()
                .getCommands().getDispatcher().getRoot();
        com.mojang.brigadier.tree.CommandNode<net.minecraft.commands.CommandSourceStack> guhs = root.getChild("guhs");
        // getChild gives null when a node is absent; this assertion throws before the next line
        // could dereference a null node.
        helper.assertTrue(guhs != null && guhs.getChild("garderobe") != null, "/guhs garderobe exists");
        // The subcommand's requirement is tested against the server's own command source.
        helper.assertTrue(guhs.getChild("garderobe").getRequirement()
                .test(helper.getLevel().getServer().createCommandSourceStack()), "usable");
        helper.succeed();
    }
}
