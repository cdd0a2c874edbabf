/*
 * Game tests for the Glinsteraltaar enchanting feature and its spells. Most tests build a small
 * scene, such as the altar with a ring of shelves, an anvil, a bank or spawned mobs, and then
 * either open a menu directly against the level or post a NeoForge event by hand. They then assert
 * on the menu slots or on the changed event. The only shared state is the constants and the two
 * setup helpers. Each test ends with `helper.succeed()` or a failed assertion, and the tests that
 * need no blocks run in the "empty" template.
 */
package nl.qualero.guhs.feature.toveren;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

import nl.qualero.guhs.block.entity.BankGuhBlockEntity;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.bank.BankFeature;
import nl.qualero.guhs.feature.bank.BankSleutelItem;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModBlocks;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;

public class ToverenGameTests {

    /**
     * Template for the tests that place blocks or spawn entities. The three tests that only
     * inspect registries, tags and recipes use "empty" instead.
     */
    private static final String KAMER = "bank_test_kamer";
    /**
     * One batch name for every test here, so the whole feature can be run as a group.
     */
    private static final String BATCH = "toveren";

    // Het altaar-blok, in elke test op dezelfde plek.
    private static final BlockPos ALTAAR = new BlockPos(3, 2, 3);

    /**
     * Resolves a key to a registry holder through the level's registry access. `getOrThrow` throws
     * for an unregistered key, so a missing data-driven enchantment fails the test with an
     * exception rather than passing a null on.
     */
    private static net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> lookupEnchantment(
            net.minecraft.server.level.ServerLevel level,
            net.minecraft.resources.ResourceKey<net.minecraft.world.item.enchantment.Enchantment> key) {
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
    }

    /**
     * Places the altar at the relative `ALTAAR` spot and returns the absolute position. `kracht`
     * and `ContainerLevelAccess` need absolute coordinates, while `helper.setBlock` takes relative
     * ones.
     */
    private static BlockPos altaar(GameTestHelper helper) {
        helper.setBlock(ALTAAR, ToverenFeature.GLINSTERALTAAR.get());
        return helper.absolutePos(ALTAAR);
    }

    // Zet hoogstens 'hoeveel' blokken op de kastplekken op altaarhoogte.
    private static void ring(GameTestHelper helper, BlockState state, int hoeveel) {
        // Walks `KAST_PLEKKEN` in its own order and fills only the offsets with y == 0, stopping
        // after `hoeveel` of them. Offsets are added to `ALTAAR` in relative coordinates, so they
        // land around the altar.
        int n = 0;
        for (BlockPos o : GlinsteraltaarBlock.KAST_PLEKKEN) {
            // The loop keeps running once `n` reaches `hoeveel` but places nothing more. A second
            // call overwrites only the first `hoeveel` spots and leaves any later blocks from an
            // earlier call in place.
            if (o.getY() == 0 && n < hoeveel) {
                helper.setBlock(ALTAAR.offset(o), state);
                n++;
            }
        }
    }

    // --- De Knuffelboekenkast ----------------------------------------------

    /** Alleen Knuffelboekenkasten geven het altaar kracht. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void altaarKrachtAlleenKnuffelboekenkasten(GameTestHelper helper) {
        BlockPos abs = altaar(helper);
        var level = helper.getLevel();
        // Vanillaboekenkasten tellen voor het altaar NIET.
        ring(helper, Blocks.BOOKSHELF.defaultBlockState(), 16);
        // With only vanilla bookshelves in the ring, power must be exactly zero.
        helper.assertTrue(GlinsteraltaarBlock.kracht(level, abs) == 0,
                "vanilla bookshelves give the altar no power");

        // This overwrites the first six of the bookshelves just placed. The other bookshelves
        // stay, so an exact 6 also proves that the leftover vanilla shelves still count for
        // nothing.
        ring(helper, ToverenFeature.KNUFFELBOEKENKAST.get().defaultBlockState(), 6);
        helper.assertTrue(GlinsteraltaarBlock.kracht(level, abs) == 6,
                "six Knuffelboekenkasten: power 6, got " + GlinsteraltaarBlock.kracht(level, abs));

        // Een massief blok ertussen dempt
        BlockPos eerste = GlinsteraltaarBlock.KAST_PLEKKEN.stream()
                .filter(p -> p.getY() == 0).findFirst().orElseThrow();
        // Halving each coordinate of the first shelf offset puts the stone between altar and
        // shelf. For an offset of (2, 0, 2) the stone lands at (1, 0, 1). Integer division
        // truncates toward zero, so an odd or negative coordinate rounds toward the altar.
        helper.setBlock(ALTAAR.offset(eerste.getX() / 2, 0, eerste.getZ() / 2), Blocks.STONE);
        // Only a drop below 6 is asserted, not an exact count, so one or more shelves may be
        // blocked.
        helper.assertTrue(GlinsteraltaarBlock.kracht(level, abs) < 6, "a stone in between blocks a shelf");

        // En de gewone Tovertafel kijkt er helemaal niet naar
        helper.assertTrue(ToverenFeature.KNUFFELBOEKENKAST.get().defaultBlockState()
                .getEnchantPowerBonus(level, abs) == 0.0F,
                "a Knuffelboekenkast is no power for the vanilla enchanting table");
        helper.succeed();
    }

    // --- Op het altaar ------------------------------------------------------

    /** Het altaar betovert zoals vanilla: lapis en levels, maar de aanbiedingen
     *  komen alleen uit de eigen pool van het altaar. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void altaarBetovertMetLapisEnLevels(GameTestHelper helper) {
        BlockPos abs = altaar(helper);
        var level = helper.getLevel();
        // Fills every same-height shelf spot so the altar runs at its highest available power.
        ring(helper, ToverenFeature.KNUFFELBOEKENKAST.get().defaultBlockState(), 16);

        var player = GuhMockPlayer.of(helper);
        // Survival mode makes the menu actually charge levels and lapis. The cost checks further
        // down depend on that.
        player.setGameMode(GameType.SURVIVAL);
        // Forty levels covers the most expensive top offer the range check allows (30).
        player.experienceLevel = 40;

        // The access is bound to the altar's absolute position, so the menu reads the shelf power
        // of this particular altar.
        var menu = new GlinsteraltaarMenu(1, player.getInventory(),
                net.minecraft.world.inventory.ContainerLevelAccess.create(level, abs));
        menu.getSlot(1).set(new ItemStack(Items.LAPIS_LAZULI, 10));
        // `costs` and `enchantClue` are read right after the pickaxe is placed, without a tick.
        // The menu is therefore expected to fill its offers on the slot change itself.
        menu.getSlot(0).set(new ItemStack(Items.DIAMOND_PICKAXE));

        // Index 2 is the third and most expensive offer. With the full ring its level cost must
        // fall in 15..30.
        helper.assertTrue(menu.costs[2] >= 15 && menu.costs[2] <= 30,
                "15 shelves: a top offer like vanilla's (15..30), got " + menu.costs[2]);
        // iedere aanbieding komt uit de pool van het altaar
        net.minecraft.core.IdMap<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>> reg =
                level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).asHolderIdMap();
        // Each clue is a registry id. A negative value means no clue is shown, and `byId` turns
        // the id back into a holder for the tag check.
        for (int i = 0; i < 3; i++) {
            int clue = menu.enchantClue[i];
            helper.assertTrue(clue >= 0, "offer " + i + " shows a clue");
            net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> e = reg.byId(clue);
            helper.assertTrue(e != null && e.is(Spreuken.ALTAAR),
                    "offer " + i + " comes from the altar's pool, got " + e);
        }

        // Button 2 buys the third offer, and `clickMenuButton` returns whether the purchase went
        // through.
        helper.assertTrue(menu.clickMenuButton(player, 2), "the third offer can be bought");
        ItemStack uit = menu.getSlot(0).getItem();
        helper.assertTrue(uit.isEnchanted(), "the pickaxe is enchanted");
        // alleen spreuken uit de eigen pool van het altaar, geen boekspreuken
        for (var e : net.minecraft.world.item.enchantment.EnchantmentHelper
                .getEnchantmentsForCrafting(uit).keySet()) {
            // Every enchantment on the result must be in the altar pool and none may be book-only,
            // including any extra ones rolled beside the clue.
            helper.assertTrue(e.is(Spreuken.ALTAAR) && !e.is(Spreuken.BOEKJE),
                    "only pool enchantments, got " + e);
        }
        // 10 lapis minus the 3 that the third offer costs leaves 7.
        helper.assertTrue(menu.getSlot(1).getItem().getCount() == 7,
                "three lapis paid");
        // 40 − 3 = 37. Only three levels are taken even though the offer's cost level is at least
        // 15, which matches vanilla charging button index + 1.
        helper.assertTrue(player.experienceLevel == 37,
                "three levels paid, like vanilla, got " + player.experienceLevel);
        helper.succeed();
    }

    /** Een boek wordt een Spreukjesboekje zodra er een guh-spreuk op ligt —
     *  een gewoon betoverd boek blijft gewoon. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void altaarBoekWordtSpreukjesboekje(GameTestHelper helper) {
        BlockPos abs = altaar(helper);
        var level = helper.getLevel();
        ring(helper, ToverenFeature.KNUFFELBOEKENKAST.get().defaultBlockState(), 16);
        var player = GuhMockPlayer.of(helper);
        // The thousand levels keep cost out of the picture across all sixty attempts.
        player.experienceLevel = 1000; // het gaat hier niet om de kosten

        // Het aanbod is willekeurig: probeer tot er een guh-spreuk op het boek komt.
        for (int poging = 0; poging < 60; poging++) {
            // Each attempt uses a new menu with fresh lapis and a plain book, so every round gets
            // its own set of offers.
            var menu = new GlinsteraltaarMenu(1, player.getInventory(),
                    net.minecraft.world.inventory.ContainerLevelAccess.create(level, abs));
            // Exactly three lapis, enough for the third offer.
            menu.getSlot(1).set(new ItemStack(Items.LAPIS_LAZULI, 3));
            menu.getSlot(0).set(new ItemStack(Items.BOOK));
            // The return value is ignored. The following `is(Items.ENCHANTED_BOOK)` assertion is
            // what catches a failed purchase.
            menu.clickMenuButton(player, 2);
            ItemStack boek = menu.getSlot(0).getItem();
            helper.assertTrue(boek.is(Items.ENCHANTED_BOOK), "a book becomes an enchanted book");
            // The first book carrying a guh spell ends the test. The `return` keeps the loop and
            // the final `fail` from running after `succeed`.
            if (Spreukjesboekje.heeftGuhSpreuk(boek)) {
                helper.assertTrue(Spreukjesboekje.isSpreukjesboekje(boek),
                        "a book with a guh spell is dressed as a Spreukjesboekje");
                helper.succeed();
                return;
            }
            // een gewoon betoverd boek hoort GEEN spreukjesboekje te zijn
            helper.assertFalse(Spreukjesboekje.isSpreukjesboekje(boek),
                    "a book with only vanilla enchantments stays a plain enchanted book");
        }
        // Reached only if all sixty books came out vanilla-only. Because offers are random, this
        // is a probability bound rather than a certainty.
        helper.fail("60 books and never a guh spell");
    }

    /** Onbreekbare Vads-spullen nemen geen duurzaamheidsspreuk aan, en het
     *  altaar biedt die er ook niet voor aan. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void geenDuurzaamheidOpOnbreekbaar(GameTestHelper helper) {
        var level = helper.getLevel();
        var onbreekbaarheid = lookupEnchantment(level, Enchantments.UNBREAKING);
        var herstel = lookupEnchantment(level, Enchantments.MENDING);

        // These four items are checked for refusing both durability enchantments.
        java.util.List<ItemStack> vads = java.util.List.of(
                new ItemStack(ModItems.VADS_PICKAXE.get()),
                new ItemStack(ModItems.VADS_CHESTPLATE.get()),
                new ItemStack(ModItems.VADS_SWORD.get()),
                new ItemStack(ModItems.MIKA_MEPPER.get()));
        // For each item, two conditions must hold: neither Unbreaking nor Mending fits, and `pool`
        // offers nothing tagged `DUURZAAMHEID`.
        for (ItemStack s : vads) {
            helper.assertFalse(s.supportsEnchantment(onbreekbaarheid)
                            || s.supportsEnchantment(herstel),
                    "no durability enchantment fits " + s);
            // `pool` is static and takes the registry access plus the stack, so the altar's
            // candidate set can be checked per item without opening a menu.
            helper.assertFalse(GlinsteraltaarMenu.pool(level.registryAccess(), s)
                            .anyMatch(e -> e.is(Spreuken.DUURZAAMHEID)),
                    "the altar never offers durability for " + s);
        }
        // een gewone diamanten pikhouweel krijgt ze WEL
        ItemStack diamant = new ItemStack(Items.DIAMOND_PICKAXE);
        // Control case. An ordinary pickaxe still accepts both, so the refusal above belongs to
        // those items and is not a blanket rule.
        helper.assertTrue(diamant.supportsEnchantment(onbreekbaarheid)
                && diamant.supportsEnchantment(herstel),
                "a diamond pickaxe still takes both");
        // Mending zit wel in de pool van het altaar.
        helper.assertTrue(GlinsteraltaarMenu.pool(level.registryAccess(), diamant)
                        .anyMatch(e -> e.is(Enchantments.MENDING)),
                "mending is in the altar's pool (rare, as in vanilla's weight)");
        helper.succeed();
    }

    /** Alle nieuwe spreuken, en ze liggen allemaal op hun plek. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void spreukenPoolEnRegels(GameTestHelper helper) {
        var level = helper.getLevel();

        var mepper = lookupEnchantment(level, Spreuken.MIKA_MEPPER);
        // Mika-mepper gaat op een zwaard, niet op de Mika-mepper zelf
        helper.assertFalse(new ItemStack(ModItems.MIKA_MEPPER.get()).supportsEnchantment(mepper),
                "Mika-mepper does not go on the Mika-mepper");
        // The same enchantment fits a diamond sword, so the refusal on the Mika-mepper item is
        // specific to that item.
        helper.assertTrue(new ItemStack(Items.DIAMOND_SWORD).supportsEnchantment(mepper),
                "Mika-mepper goes on a sword");

        // Spaarguhtje, Aaizacht en Kaasknabbelgeur liggen op het BOEK: niet op de
        // Tovertafel en niet op het altaar
        for (var boek : java.util.List.of(Spreuken.SPAARGUHTJE, Spreuken.AAIZACHT, Spreuken.KAASKNABBELGEUR)) {
            // Each book spell must carry both `BOEKJE` and `ALLE`, and neither the altar tag nor
            // vanilla's enchanting-table tag.
            var e = lookupEnchantment(level, boek);
            helper.assertTrue(e.is(Spreuken.BOEKJE) && e.is(Spreuken.ALLE),
                    boek + " is a book-only spell");
            helper.assertFalse(e.is(Spreuken.ALTAAR) || e.is(EnchantmentTags.IN_ENCHANTING_TABLE),
                    boek + " never comes from a table");
        }

        // Deze spreuken komen van het altaar, niet van de vanilla Tovertafel.
        for (var tafel : java.util.List.of(Spreuken.MIKA_MEPPER, Spreuken.PLUISVAL,
                Spreuken.GLITTERZICHT, Spreuken.VADSVLIJT, Spreuken.BAKVADS)) {
            // Each altar spell must carry the altar tag and must not be in the vanilla
            // enchanting-table tag.
            var e = lookupEnchantment(level, tafel);
            helper.assertTrue(e.is(Spreuken.ALTAAR) && !e.is(EnchantmentTags.IN_ENCHANTING_TABLE),
                    tafel + ": the altar, not the vanilla table");
        }

        // Bakvads gaat niet samen met Zijdezachte aanraking
        helper.assertFalse(Enchantment.areCompatible(
                lookupEnchantment(level, Spreuken.BAKVADS),
                lookupEnchantment(level, Enchantments.SILK_TOUCH)),
                "Bakvads and silk touch clash");

        // Kaasknabbelgeur gaat op elk harnasstuk
        ItemStack kist = new ItemStack(Items.DIAMOND_CHESTPLATE);
        // Only a diamond chestplate is checked here, one armour piece standing in for the armour
        // rule.
        helper.assertTrue(kist.supportsEnchantment(lookupEnchantment(level, Spreuken.KAASKNABBELGEUR)),
                "Kaasknabbelgeur goes on any armour piece");
        helper.succeed();
    }

    // --- Op het aambeeld ----------------------------------------------------

    /** Spreukjesboekje op een aambeeld zet de spreuk op het voorwerp. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void spreukjesboekjeOpAambeeld(GameTestHelper helper) {
        var level = helper.getLevel();
        var player = GuhMockPlayer.of(helper);
        player.experienceLevel = 30;
        // `ALTAAR` is reused only as a position here, and the block placed there is an anvil.
        helper.setBlock(ALTAAR, Blocks.ANVIL);

        // Builds a dressed enchanted book carrying Vadsvlijt at level 3.
        ItemStack boek = Spreukjesboekje.maak(lookupEnchantment(level, Spreuken.VADSVLIJT), 3);
        helper.assertTrue(Spreukjesboekje.isSpreukjesboekje(boek) && boek.is(Items.ENCHANTED_BOOK),
                "a Spreukjesboekje is a dressed enchanted book");

        // The anvil menu's access points at the anvil just placed.
        var menu = new AnvilMenu(1, player.getInventory(),
                net.minecraft.world.inventory.ContainerLevelAccess.create(level, helper.absolutePos(ALTAAR)));
        // Slot 0 is the item, slot 1 the addition, and slot 2 the result that `createResult` fills
        // immediately without a tick.
        menu.getSlot(0).set(new ItemStack(Items.IRON_PICKAXE));
        menu.getSlot(1).set(boek);
        menu.createResult();
        ItemStack uit = menu.getSlot(2).getItem();

        // `getItemEnchantmentLevel` gives 0 when the enchantment is absent, so a missing or
        // partial transfer fails the equality with 3.
        helper.assertTrue(net.minecraft.world.item.enchantment.EnchantmentHelper.getItemEnchantmentLevel(
                lookupEnchantment(level, Spreuken.VADSVLIJT), uit) == 3,
                "the anvil puts Vadsvlijt III from the Spreukjesboekje on the pickaxe, got " + uit);
        helper.succeed();
    }

    // --- De lastige spreuken ------------------------------------------------

    /** Pluisval landt zacht — maar ALLEEN op wol. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void pluisvalLandtZacht(GameTestHelper helper) {
        var level = helper.getLevel();
        // Wool one block below the player's feet, which stand at y 2.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.PINK_WOOL);
        ServerPlayer player = GuhMockPlayer.of(helper);
        BlockPos op = helper.absolutePos(new BlockPos(2, 2, 2));
        player.snapTo(op.getX() + 0.5, op.getY(), op.getZ() + 0.5);

        ItemStack laarzen = new ItemStack(Items.IRON_BOOTS);
        // The boots are enchanted later through this same `laarzen` reference. The assertions
        // after that expect the worn boots to carry Pluisval.
        player.setItemSlot(EquipmentSlot.FEET, laarzen);

        // `post` returns the event after all handlers have run. It starts with a fall distance of
        // 8 and a damage multiplier of 1, so an unchanged 1 means no handler touched it.
        LivingFallEvent zonder = NeoForge.EVENT_BUS.post(
                new LivingFallEvent(player, 8.0, 1.0f));
        helper.assertTrue(zonder.getDamageMultiplier() == 1.0f, "without Pluisval a fall hurts");

        laarzen.enchant(lookupEnchantment(level, Spreuken.PLUISVAL), 1);
        var wol = NeoForge.EVENT_BUS.post(new LivingFallEvent(player, 8.0, 1.0f));
        // A multiplier of 0 removes the fall damage entirely.
        helper.assertTrue(wol.getDamageMultiplier() == 0.0f, "with Pluisval on wool: no fall damage");

        // op steen helpt het niet
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        // The player and the boots are unchanged; only the block underneath is now stone, so the
        // handler must be checking the landing block.
        var steen = NeoForge.EVENT_BUS.post(new LivingFallEvent(player, 8.0, 1.0f));
        helper.assertTrue(steen.getDamageMultiplier() == 1.0f, "on stone Pluisval does nothing");
        helper.succeed();
    }

    /** Vadsvlijt hakt sneller in wol en viltsteen, niet in steen. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void vadsvlijtHaktSnellerInWol(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer player = GuhMockPlayer.of(helper);
        ItemStack pikhouweel = new ItemStack(Items.IRON_PICKAXE);
        pikhouweel.enchant(lookupEnchantment(level, Spreuken.VADSVLIJT), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, pikhouweel);

        // Base speed 1.0 and a null position. The exact 7.0 pins down what the handler does at
        // level 3 for this base speed.
        var wol = NeoForge.EVENT_BUS.post(
                new PlayerEvent.BreakSpeed(player, Blocks.PINK_WOOL.defaultBlockState(), 1.0f, null));
        helper.assertTrue(wol.getNewSpeed() == 7.0f, "Vadsvlijt III: wool much faster, got " + wol.getNewSpeed());

        // Viltsteen is looked up by id in the block registry. Only "faster than 1" is asserted for
        // it, not an exact figure.
        var vilt = NeoForge.EVENT_BUS.post(new PlayerEvent.BreakSpeed(player,
                net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .getValue(nl.qualero.guhs.Guhs.id("viltsteen")).defaultBlockState(), 1.0f, null));
        helper.assertTrue(vilt.getNewSpeed() > 1.0f, "and viltsteen");

        // op steen helpt Vadsvlijt niet
        var steen = NeoForge.EVENT_BUS.post(
                new PlayerEvent.BreakSpeed(player, Blocks.STONE.defaultBlockState(), 1.0f, null));
        // Stone must leave the speed at exactly the base value.
        helper.assertTrue(steen.getNewSpeed() == 1.0f, "stone is not faster");
        helper.succeed();
    }

    /** Bakvads: wie erts kapt, komt met ingots thuis. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void bakvadsBakt(GameTestHelper helper) {
        var level = helper.getLevel();

        // `bak` returns the smelted stack and its xp, or null when nothing smelts. The count of 3
        // goes in and must come out as 3 ingots.
        Spreuken.Gebakken ijzer = Spreuken.bak(level, new ItemStack(Items.RAW_IRON, 3));
        helper.assertTrue(ijzer != null && ijzer.stack().is(Items.IRON_INGOT)
                        && ijzer.stack().getCount() == 3 && ijzer.xp() > 0f,
                "three raw iron (fortune) become three ingots, with smelting xp");

        // Sand checks a non-ore smelting recipe with a single item.
        Spreuken.Gebakken zand = Spreuken.bak(level, new ItemStack(Items.SAND));
        helper.assertTrue(zand != null && zand.stack().is(Items.GLASS), "sand becomes glass");

        // Dirt smelt nergens naartoe: dan blijft het dirt.
        helper.assertTrue(Spreuken.bak(level, new ItemStack(Items.DIRT)) == null,
                "dirt does not smelt: stays dirt");
        helper.succeed();
    }

    // --- Spaarguhtje --------------------------------------------------------

    /** Met Spaarguhtje en een Banksleutel gaan de (gebakken) drops recht de bank in. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void spaarguhtjeNaarDeBank(GameTestHelper helper) {
        var level = helper.getLevel();
        helper.setBlock(new BlockPos(1, 2, 1), ModBlocks.BANK_GUH.get());
        // `setBlock` must have created the block entity, or this cast has nothing to work on.
        var bank = (BankGuhBlockEntity) level.getBlockEntity(helper.absolutePos(new BlockPos(1, 2, 1)));

        var player = GuhMockPlayer.of(helper);
        ItemStack pikhouweel = new ItemStack(Items.IRON_PICKAXE);
        pikhouweel.enchant(lookupEnchantment(level, Spreuken.SPAARGUHTJE), 1);
        // Both spells are on the pickaxe, so the drops are expected to be smelted first and then
        // banked.
        pikhouweel.enchant(lookupEnchantment(level, Spreuken.BAKVADS), 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, pikhouweel);
        // No ore is placed here. The gold ore state reaches the handler only through the posted
        // event.
        BlockPos erts = helper.absolutePos(new BlockPos(4, 2, 4));

        // Zonder sleutel: gewoon op de grond.
        List<ItemEntity> drops = new ArrayList<>(List.of(
                new ItemEntity(level, erts.getX(), erts.getY(), erts.getZ(), new ItemStack(Items.RAW_GOLD, 2))));
        // Null block entity, a mutable drop list, and the player and tool as breaker. The list is
        // an `ArrayList` because handlers change it in place.
        NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, erts, Blocks.GOLD_ORE.defaultBlockState(), null, drops,
                player, pikhouweel));
        // Without a key the drops stay but are still baked, so two raw gold come out as two gold
        // ingots on the ground.
        helper.assertTrue(drops.size() == 1 && drops.get(0).getItem().is(Items.GOLD_INGOT)
                        && drops.get(0).getItem().getCount() == 2,
                "without a Banksleutel the (baked) drops stay");

        // Mét sleutel: recht in de bank.
        ItemStack sleutel = new ItemStack(BankFeature.BANK_SLEUTEL.get());
        // Binds the key to this bank. The key only sits in the inventory, not in the hand.
        BankSleutelItem.onthoud(sleutel, bank);
        player.getInventory().add(sleutel);
        // A fresh list and entity, because the first run already changed the earlier ones.
        drops = new ArrayList<>(List.of(
                new ItemEntity(level, erts.getX(), erts.getY(), erts.getZ(), new ItemStack(Items.RAW_GOLD, 2))));
        NeoForge.EVENT_BUS.post(new BlockDropsEvent(level, erts, Blocks.GOLD_ORE.defaultBlockState(), null, drops,
                player, pikhouweel));
        helper.assertTrue(drops.isEmpty(), "with the key the drops are gone from the ground");
        // Two ingots rather than raw gold, showing that Bakvads ran before Spaarguhtje deposited
        // the items.
        helper.assertTrue(bank.getStorage().count(new ItemStack(Items.GOLD_INGOT)) == 2L,
                "two gold ingots in the bank");
        helper.succeed();
    }

    // --- Aaizacht -----------------------------------------------------------

    /** Aaizacht spaart dorpelingen en je eigen getemde guh; een zombie wordt
     *  gewoon geraakt. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void aaizachtSpaartVillagersEnHuisdieren(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer player = GuhMockPlayer.of(helper);
        player.setGameMode(GameType.SURVIVAL);
        ItemStack zwaard = new ItemStack(Items.IRON_SWORD);
        // The sword is the only weapon, held in the main hand.
        zwaard.enchant(lookupEnchantment(level, Spreuken.AAIZACHT), 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, zwaard);

        Villager villager = helper.spawn(EntityType.VILLAGER, new BlockPos(2, 2, 2));
        Zombie zombie = helper.spawn(EntityType.ZOMBIE, new BlockPos(4, 2, 4));
        GuhEntity guh = helper.spawn(ModEntities.GUH.get(), new BlockPos(2, 2, 4));
        // The guh is tamed by this same player, which makes it this player's own pet.
        guh.tame(player);

        float v = villager.getHealth();
        float z = zombie.getHealth();
        float g = guh.getHealth();

        // Damage is applied directly with a player-attack source, skipping the attack swing.
        // Aaizacht is therefore expected to act on this damage path using the attacking player.
        villager.hurtServer(level, level.damageSources().playerAttack(player), 4.0f);
        guh.hurtServer(level, level.damageSources().playerAttack(player), 4.0f);
        zombie.hurtServer(level, level.damageSources().playerAttack(player), 4.0f);

        // Exact equality, so even partial damage to the villager fails.
        helper.assertTrue(villager.getHealth() == v, "the villager gets a pat, not a hit");
        helper.assertTrue(guh.getHealth() == g, "my own tamed guh is not hurt");
        // The zombie gets the same 4 damage from the same source, proving the sword still hurts
        // other mobs.
        helper.assertTrue(zombie.getHealth() < z, "a zombie is hit as usual");
        helper.succeed();
    }

    /** Kaasknabbelgeur op de borst lokt WILDE guhs naar je toe; getemde guhs
     *  volgen gewoon hun baas. */
    @GuhTest(template = KAMER, batch = BATCH)
    public static void kaasknabbelgeurLoktWildeGuhs(GameTestHelper helper) {
        var level = helper.getLevel();
        ServerPlayer player = GuhMockPlayer.of(helper);
        player.setGameMode(GameType.SURVIVAL);
        GuhEntity wild = helper.spawn(ModEntities.GUH.get(), new BlockPos(5, 2, 5));
        // A separate goal instance built by hand, so `canUse` can be asked directly without
        // ticking the guh's AI.
        var goal = new KaasknabbelGeurGoal(wild);

        // The player is not wearing the scented chestplate yet.
        helper.assertFalse(goal.canUse(), "no scent, no interest");

        ItemStack kist = new ItemStack(Items.LEATHER_CHESTPLATE);
        kist.enchant(lookupEnchantment(level, Spreuken.KAASKNABBELGEUR), 1);
        player.setItemSlot(EquipmentSlot.CHEST, kist);
        // The chestplate with Kaasknabbelgeur is now worn, and the same wild guh must want to
        // come.
        helper.assertTrue(goal.canUse(), "a wild guh smells the kaasknabbels and comes");
        // iedere guh krijgt het doel zodra hij in het level komt
        helper.assertTrue(wild.goalSelector.getAvailableGoals().stream()
                        .anyMatch(w -> w.getGoal() instanceof KaasknabbelGeurGoal),
                "every guh gets the goal when it joins the level");

        // een getemde guh volgt gewoon zijn baas
        wild.tame(player);
        // The same goal instance, after taming, must refuse, leaving the guh to its usual
        // follow-owner behaviour.
        helper.assertFalse(goal.canUse(), "a tamed guh just follows its owner the normal way");
        helper.succeed();
    }
}
