/*
 * Checks, as game tests on a running server, that a player's home state and Vadsrijk state stay
 * apart: inventory, extra slots, ender chest, containers, experience, effects and health, death
 * and respawn, save and load, entities at the border, teleports, storage menus, coins, home-side
 * rewards and ops. Most tests build a survival player through speler, cross with naarRijk and
 * naarThuis, and assert on what is live on each side. Checks that need the Vadsrijk dimension run
 * only when Vadsrijk.level returns non-null. The one test that registers into the global
 * ExtraVakken.ALLE list removes its entry again in a finally block.
 */
package nl.qualero.guhs.feature.vadsrijk.scheiding;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;

import nl.qualero.guhs.feature.scheidingproef.ThuisGeverProef;
import nl.qualero.guhs.feature.vadsrijk.kern.Inventaris;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.compat.ExtraVakken;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * De y-scheiding tussen thuis en de Vadsrijk, gemeten op een echte server:
 * inventaris, lijf, ervaring, opslag en het reizen over de grens.
 */
public class VadsrijkScheidingGameTests {
    /**
     * Every test below passes this name as its batch, so they are grouped into one GuhTest batch.
     */
    private static final String BATCH = "vadsrijk_scheiding";

    /** Een echte overlever, uit alle uitzonderingen. */
    static ServerPlayer speler(GameTestHelper helper) {
        // GuhMockPlayer.of builds a fresh player for each call, so two calls in one test (as in
        // kanaal07Dood and kanaal08UitloggenCrash) give two separate players.
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Survival mode is set explicitly because several checks are about survival behaviour,
        // such as the ender chest menu that must not stay open inside.
        p.setGameMode(GameType.SURVIVAL);
        // kanaal14Ops takes the UUID out of NOOIT_VRIJ before it checks Scheiding.vrijgesteld.
        // Here it stays listed, so the border rules are meant to apply to this player whatever its
        // permission level.
        Scheiding.NOOIT_VRIJ.add(p.getUUID());
        return p;
    }

    /** Binnengaan: inventaris wisselen en het lichaam verzoenen. */
    static void naarRijk(ServerPlayer p) {
        // Swaps the inventory first and then reconciles the body, the same pair of calls in the
        // same order as naarThuis, so both directions run the same steps.
        Inventaris.naarRijk(p);
        Lichaam.verzoen(p);
    }

    /**
     * Reverse of naarRijk: Inventaris.naarThuis followed by the same Lichaam.verzoen call.
     */
    static void naarThuis(ServerPlayer p) {
        Inventaris.naarThuis(p);
        Lichaam.verzoen(p);
    }

    /**
     * Returns false at the first non-empty slot of the player's Inventory container and true only
     * if all of them are empty. The assertion in kanaal01 treats these slots as the 36 main slots
     * plus armour and offhand.
     */
    static boolean leeg(ServerPlayer p) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (!p.getInventory().getItem(i).isEmpty()) return false;
        }
        return true;
    }

    // ── De ene inventar ──────────────────────────────────────────────────────

    /** Buiten een volle inventaris, binnen is er niets, terug precies hetzelfde. */
    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal01InventarisWissel(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Enchantments are looked up through the level's registry access; getOrThrow turns the
        // SHARPNESS key into the holder that enchant needs.
        var ench = helper.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);

        // Sharpness 5 and a custom name are components, and ItemStack.matches compares components,
        // so the round trip has to bring both back.
        ItemStack zwaard = new ItemStack(Items.DIAMOND_SWORD);
        zwaard.enchant(ench.getOrThrow(Enchantments.SHARPNESS), 5);
        zwaard.set(DataComponents.CUSTOM_NAME, Component.literal("Knuffelkling"));

        // A shulker box whose container component holds 64 diamonds and 7 emeralds tests that
        // nested contents survive the stash.
        ItemStack shulker = new ItemStack(Items.SHULKER_BOX);
        shulker.set(DataComponents.CONTAINER, net.minecraft.world.item.component.ItemContainerContents.fromItems(List.of(
                new ItemStack(Items.DIAMOND, 64), new ItemStack(Items.EMERALD, 7))));

        // Fills slots 0 to 35 with cobblestone, each with a different count (1 in slot 0 up to 36
        // in slot 35); slots 0 and 1 are then overwritten with the sword and the shulker box.
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 1 + i));
        p.getInventory().setItem(0, zwaard.copy());
        p.getInventory().setItem(1, shulker.copy());
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.DIAMOND_BOOTS));
        p.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
        p.inventoryMenu.setCarried(new ItemStack(Items.GOLD_INGOT, 3));
        p.inventoryMenu.getCraftSlots().setItem(0, new ItemStack(Items.OAK_PLANKS, 2));
        // Een bron met één extra vak (zoals een accessoire-slot): ook dat wisselt mee.
        ItemStack[] vak = { new ItemStack(Items.TOTEM_OF_UNDYING) };
        // The source exposes one slot backed by vak[0], so the test can read afterwards exactly
        // what the swap wrote into it. A one-element array is used because the anonymous classes
        // may only capture effectively final locals.
        ExtraVakken.Bron bron = new ExtraVakken.Bron() {
            public String id() { return "y_scheiding_test"; }
            public List<ExtraVakken.Vak> vakken(ServerPlayer x) {
                // Only the test player gets the slot (identity comparison); any other player gets
                // an empty list, so this source touches no other player on the server.
                return x == p ? List.of(new ExtraVakken.Vak() {
                    public ItemStack get() { return vak[0]; }
                    public void set(ItemStack s) { vak[0] = s; }
                }) : List.of();
            }
        };
        // ALLE is shared global state; the matching remove in the finally block keeps this source
        // from leaking into later tests, even when an assertion fails.
        ExtraVakken.ALLE.add(bron);

        try {
            naarRijk(p);
            // Right after entry nothing of the home inventory may be live: all Inventory slots,
            // the cursor, the crafting grid and the extra slot are checked in turn.
            helper.assertTrue(leeg(p), "inside: nothing of the home inventory is live (36 + armour + offhand)");
            helper.assertTrue(p.inventoryMenu.getCarried().isEmpty(), "the cursor item went into the stash too");
            helper.assertTrue(p.inventoryMenu.getCraftSlots().isEmpty(), "the 2x2 grid went into the stash too");
            helper.assertTrue(vak[0].isEmpty(), "the accessory slot is empty inside");

            // Binnen iets vinden: dat hoort binnen te blijven.
            p.getInventory().setItem(4, new ItemStack(Items.STICK, 5));

            naarThuis(p);
            // ItemStack.matches compares item, count and components, so enchantment, name and the
            // shulker box's contents must all be equal to the prepared copies.
            helper.assertTrue(ItemStack.matches(p.getInventory().getItem(0), zwaard), "the enchanted, named sword is back exactly");
            helper.assertTrue(ItemStack.matches(p.getInventory().getItem(1), shulker), "the shulker box is back with the same contents");
            helper.assertTrue(p.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET)
                    && p.getItemBySlot(EquipmentSlot.FEET).is(Items.DIAMOND_BOOTS), "the armour is back");
            helper.assertTrue(p.getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD), "the offhand is back");
            helper.assertTrue(vak[0].is(Items.TOTEM_OF_UNDYING), "the accessory is back in its slot");
            // The stick was placed in slot 4 while inside, so finding it at home would mean the
            // Vadsrijk inventory leaked out.
            helper.assertTrue(!p.getInventory().contains(new ItemStack(Items.STICK)), "the Vadsrijk stick stayed in the Vadsrijk");

            // De grens bewaart niets stil: wat buiten cursor/rooster zat, staat
            // óf terug in de inventar, óf zichtbaar in gevonden.
            SpelerData d = Spelers.data(p);
            // The 3 gold ingots from the cursor and the 2 planks from the grid may land either in
            // the inventory or in d.gevonden; only the sum is checked. Example: 1 ingot back in
            // the inventory plus 2 in gevonden gives 1 + 2 == 3 and passes, while a lost ingot
            // gives 2 and fails.
            int goud = tel(p, Items.GOLD_INGOT);
            int plank = tel(p, Items.OAK_PLANKS);
            helper.assertTrue(goud + gevonden(p, d, Items.GOLD_INGOT) == 3
                            && plank + gevonden(p, d, Items.OAK_PLANKS) == 2,
                    "cursor/grid items are kept on the home side (inventory or gevonden)");
            // Niets viel er op de grond: dat zou de grond van een andere wereld zijn.
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(8)).isEmpty(),
                    "nothing was dropped on the ground (it would be the other world's ground)");

            // En nog eens naar binnen: binnen hetzelfde beeld.
            naarRijk(p);
            // On a second entry the inside view must be the same as before: the stick in slot 4,
            // and no gold, since the cursor gold belongs to the home side.
            helper.assertTrue(p.getInventory().getItem(4).is(Items.STICK) && tel(p, Items.GOLD_INGOT) == 0,
                    "inside again: the stick, no gold");
            naarThuis(p);
        } finally {
            // Runs whether or not an assertion threw, so the test's source is always unregistered.
            ExtraVakken.ALLE.remove(bron);
        }
        helper.succeed();
    }

    /**
     * Adds up the counts of every slot holding the given item, across the whole Inventory
     * container. Example: stacks of 64 and 10 diamonds give 74.
     */
    static int tel(ServerPlayer p, net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        }
        return n;
    }

    /**
     * Counts an item in d.gevonden by decoding each tag with the ItemStackWithSlot codec. The ops
     * come from the player's registry access because item components can refer to registry
     * entries.
     */
    static int gevonden(ServerPlayer p, SpelerData d, net.minecraft.world.item.Item item) {
        net.minecraft.resources.RegistryOps<net.minecraft.nbt.Tag> ops =
                p.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
        int n = 0;
        for (CompoundTag t : d.gevonden) {
            // Only home-side entries count. A tag without "vr_wereld" falls back to "thuis" and is
            // counted as home; any other value is skipped.
            if (!"thuis".equals(t.getStringOr("vr_wereld", "thuis"))) continue;
            // result() is empty when a tag doesn't decode, so such entries add nothing to the
            // count instead of throwing.
            var s = net.minecraft.world.ItemStackWithSlot.CODEC.parse(ops, t).result();
            if (s.isPresent() && s.get().stack().is(item)) n += s.get().stack().getCount();
        }
        return n;
    }

    // ── De enderkist ─────────────────────────────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal02Enderkist(GameTestHelper helper) {
        // Slot 0 of the ender chest holds one netherite ingot, checked for at the end to show the
        // refused opening inside left the contents unchanged.
        ServerPlayer p = speler(helper);
        p.getEnderChestInventory().setItem(0, new ItemStack(Items.NETHERITE_INGOT));
        naarRijk(p);

        // Opens a normal three-row chest menu over the ender chest contents while inside; the test
        // expects it to be closed straight away, which leaves containerMenu back on inventoryMenu.
        p.openMenu(new SimpleMenuProvider((id, inv, x) -> ChestMenu.threeRows(id, inv, x.getEnderChestInventory()),
                Component.literal("ender")));
        helper.assertTrue(p.containerMenu == p.inventoryMenu, "inside, the (survival) ender chest menu does not stay open");
        // Both the short command and the path through the ftbessentials root are expected to give
        // a root that is in GEWEIGERD, so neither way to the ender chest works inside.
        helper.assertTrue(Grens.GEWEIGERD.contains(Grens.wortel(List.of("enderchest")))
                && Grens.GEWEIGERD.contains(Grens.wortel(List.of("ftbessentials", "ec"))),
                "/enderchest (FTB Essentials) is refused inside");

        naarThuis(p);
        p.openMenu(new SimpleMenuProvider((id, inv, x) -> ChestMenu.threeRows(id, inv, x.getEnderChestInventory()),
                Component.literal("ender")));
        // The same menu opened at home must stay open, so containerMenu differs from
        // inventoryMenu; closeContainer then ends it before the contents are checked.
        helper.assertTrue(p.containerMenu != p.inventoryMenu, "at home the ender chest works as always");
        p.closeContainer();
        helper.assertTrue(p.getEnderChestInventory().getItem(0).is(Items.NETHERITE_INGOT), "its contents are untouched");
        helper.succeed();
    }

    // ── Containers ───────────────────────────────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal03Containers(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // A pink shulker box of diamond blocks in slot 3 and a bundle of 16 emeralds in slot 4 are
        // the home containers whose contents must survive the round trip.
        ItemStack shulker = new ItemStack(Items.PINK_SHULKER_BOX);
        shulker.set(DataComponents.CONTAINER, net.minecraft.world.item.component.ItemContainerContents.fromItems(List.of(
                new ItemStack(Items.DIAMOND_BLOCK, 64))));
        ItemStack bundel = new ItemStack(Items.BUNDLE);
        bundel.set(DataComponents.BUNDLE_CONTENTS, bundel(new ItemStack(Items.EMERALD, 16)));
        p.getInventory().setItem(3, shulker.copy());
        p.getInventory().setItem(4, bundel.copy());

        naarRijk(p);
        // Counting by item shows neither container is present inside at all, not even empty.
        helper.assertTrue(tel(p, Items.PINK_SHULKER_BOX) == 0 && tel(p, Items.BUNDLE) == 0,
                "the containers don't come along (the whole inventory swaps)");

        // A bundle filled inside (3 sticks, slot 8) must stay with the Vadsrijk inventory and be
        // back in slot 8 on the next entry.
        ItemStack rijkBundel = new ItemStack(Items.BUNDLE);
        rijkBundel.set(DataComponents.BUNDLE_CONTENTS, bundel(new ItemStack(Items.STICK, 3)));
        p.getInventory().setItem(8, rijkBundel.copy());

        naarThuis(p);
        helper.assertTrue(ItemStack.matches(p.getInventory().getItem(3), shulker)
                && ItemStack.matches(p.getInventory().getItem(4), bundel), "back home: same containers, same contents");
        // Slot 8 at home must be empty, because the home inventory had nothing there before entry.
        helper.assertTrue(p.getInventory().getItem(8).isEmpty(), "the Vadsrijk bundle did not come out");
        naarRijk(p);
        helper.assertTrue(ItemStack.matches(p.getInventory().getItem(8), rijkBundel), "and is still inside next time");
        naarThuis(p);
        helper.succeed();
    }

    /**
     * Builds an immutable BundleContents holding a single stack, starting from EMPTY. tryInsert's
     * return value is ignored, so a stack that doesn't fit would give a bundle holding less than
     * asked; 16 emeralds and 3 sticks stay within a bundle's 64-item weight for stackable items.
     */
    static net.minecraft.world.item.component.BundleContents bundel(ItemStack s) {
        net.minecraft.world.item.component.BundleContents.Mutable m =
                new net.minecraft.world.item.component.BundleContents.Mutable(net.minecraft.world.item.component.BundleContents.EMPTY);
        m.tryInsert(s);
        return m.toImmutable();
    }

    // ── De grens voor entiteiten ─────────────────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal04GrensEntiteiten(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Bouw probeersels zonder ze te spawnen: het reisverdict is een beleidsvraag.
        ResourceKeyLevels k = new ResourceKeyLevels();
        // These five entities are made but never added to the level, since magReizen is called
        // with them directly and the verdict does not need them in the world.
        ItemEntity item = new ItemEntity(helper.getLevel(), p.getX(), p.getY(), p.getZ(), new ItemStack(Items.DIAMOND));
        Entity kar = EntityType.CHEST_MINECART.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Entity trechter = EntityType.HOPPER_MINECART.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Entity lijst = EntityType.ITEM_FRAME.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Entity orb = EntityType.EXPERIENCE_ORB.create(helper.getLevel(), EntitySpawnReason.TRIGGERED);

        // For each entity three verdicts: into Vadsrijk.DIM refused even with the last argument
        // true, out of it refused, and between the overworld and the nether allowed even with
        // false. kanaal10 shows that true stands for the Vadsrijk's own entry and false for any
        // other teleport.
        for (Entity e : new Entity[]{ item, kar, trechter, lijst, orb }) {
            helper.assertTrue(!Grens.magReizen(e, k.thuis, Vadsrijk.DIM, true),
                    e.getType() + " may not go in, not even through Vadsrijk code");
            helper.assertTrue(!Grens.magReizen(e, Vadsrijk.DIM, k.thuis, true),
                    e.getType() + " may not come out");
            helper.assertTrue(Grens.magReizen(e, k.thuis, k.nether, false),
                    e.getType() + " between two home worlds: untouched");
        }

        // En echt: een item dat naar binnen wordt geteleporteerd, blijft thuis.
        ServerLevel vr = Vadsrijk.level(helper.getLevel().getServer());
        // The real teleport runs only when the dimension exists on this test server; otherwise
        // only the verdicts above are checked.
        if (vr != null) {
            net.minecraft.core.BlockPos plek = new net.minecraft.core.BlockPos(8, 65, 8);
            // Loads the target chunk first so the teleport below has a loaded destination.
            vr.getChunk(plek);
            ItemEntity echt = new ItemEntity(helper.getLevel(), p.getX(), p.getY() + 1, p.getZ(), new ItemStack(Items.DIAMOND));
            // The item is added to the home level so that the teleport acts on a live entity in
            // the world.
            helper.getLevel().addFreshEntity(echt);
            // A TeleportTransition into the Vadsrijk with zero velocity, no relative flags and no
            // post-action; the test expects teleport to return null and the item to stay alive in
            // the home level.
            Entity na = echt.teleport(new net.minecraft.world.level.portal.TeleportTransition(vr,
                    net.minecraft.world.phys.Vec3.atBottomCenterOf(plek), net.minecraft.world.phys.Vec3.ZERO,
                    0, 0, java.util.Set.of(), net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
            helper.assertTrue(na == null && echt.isAlive() && echt.level() == helper.getLevel(),
                    "a dropped item thrown at the border stays home");
            // Removes the test item so it doesn't stay in the test area.
            echt.discard();
        }
        helper.succeed();
    }

    /**
     * Holds the two home-side level keys used in the verdict checks: the overworld as home and the
     * nether as a second home world.
     */
    static final class ResourceKeyLevels {
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> thuis = net.minecraft.world.level.Level.OVERWORLD;
        final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> nether = net.minecraft.world.level.Level.NETHER;
    }

    // ── Ervaring ─────────────────────────────────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal05VanillaXp(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // 30 levels plus 0.5 progress: the test expects all of it hidden inside and exactly 30.5
        // back at home.
        p.setExperienceLevels(30);
        p.experienceProgress = 0.5F;

        naarRijk(p);
        helper.assertTrue(p.experienceLevel == 0 && p.experienceProgress == 0,
                "inside: no survival levels to spend (anvil), got " + p.experienceLevel);
        // Levels earned inside belong to the Vadsrijk side; the second entry must show exactly
        // these 4.
        p.giveExperienceLevels(4);

        naarThuis(p);
        // Progress is a float, so it is compared within 0.0001 instead of with ==.
        helper.assertTrue(p.experienceLevel == 30 && Math.abs(p.experienceProgress - 0.5F) < 0.0001,
                "home: exactly the 30.5 levels again, got " + p.experienceLevel);
        naarRijk(p);
        helper.assertTrue(p.experienceLevel == 4,
                "inside again: the 4 levels from inside, got " + p.experienceLevel);
        naarThuis(p);
        // verzoen returns a boolean; false is expected here because the body is already
        // reconciled. It is called before the level check, so that check also shows the extra call
        // left the 30 levels alone.
        helper.assertTrue(!Lichaam.verzoen(p) && p.experienceLevel == 30, "a second reconcile does nothing");
        helper.succeed();
    }

    // ── Het lijf: effecten, krachten, honger ─────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal06Lijf(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Strength II and Absorption II, both 2400 ticks, plus an absorption amount of 4, 6
        // health, food level 8 and 100 fire ticks make up the home body that must come back
        // unchanged.
        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 2400, 1));
        p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 1));
        // The absorption amount is set after the effects are added, so 4 is the value expected
        // back at home.
        p.setAbsorptionAmount(4);
        p.setHealth(6);
        p.getFoodData().setFoodLevel(8);
        p.setRemainingFireTicks(100);

        naarRijk(p);
        // Inside, the body is expected to start from scratch: no effects, no absorption, not
        // burning, full health and a food level of 20.
        helper.assertTrue(p.getActiveEffects().isEmpty(), "inside: no survival effects");
        helper.assertTrue(p.getAbsorptionAmount() == 0 && p.getRemainingFireTicks() <= 0,
                "inside: no absorption, not burning");
        helper.assertTrue(p.getHealth() == p.getMaxHealth() && p.getFoodData().getFoodLevel() == 20,
                "inside: kern's full health and food");

        // Effects gained inside belong to the Vadsrijk side and must not show up at home.
        p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 2400, 0));
        p.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 400, 0));

        naarThuis(p);
        helper.assertTrue(!p.hasEffect(MobEffects.NIGHT_VISION) && !p.hasEffect(MobEffects.WATER_BREATHING),
                "home: the Vadsrijk effects are gone");
        var kracht = p.getEffect(MobEffects.STRENGTH);
        // The amplifier must still be 1 and the duration above 2000 of the original 2400 ticks,
        // leaving room for ticks that passed before entry.
        helper.assertTrue(kracht != null && kracht.getAmplifier() == 1 && kracht.getDuration() > 2000,
                "home: Strength II is back with its time");
        // Health 6 is three hearts; it is compared within 0.001 because health is a float.
        helper.assertTrue(Math.abs(p.getHealth() - 6) < 0.001, "home: the same 3 hearts (no free heal), got " + p.getHealth());
        helper.assertTrue(p.getFoodData().getFoodLevel() == 8, "home: the same hunger (no free meal)");
        helper.assertTrue(Math.abs(p.getAbsorptionAmount() - 4) < 0.001, "home: the absorption hearts are back, got " + p.getAbsorptionAmount());
        helper.assertTrue(p.getRemainingFireTicks() > 0, "home: still burning (no free extinguish)");
        // Puts the fire out so the mock player doesn't keep burning after the test.
        p.clearFire();
        helper.succeed();
    }

    // ── De dood ──────────────────────────────────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal07Dood(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // A diamond pickaxe at home and a stick inside in slot 0 leave one item in the Vadsrijk
        // stash after returning home.
        p.getInventory().setItem(0, new ItemStack(Items.DIAMOND_PICKAXE));
        naarRijk(p);
        p.getInventory().setItem(0, new ItemStack(Items.STICK)); // binnen gevonden: blijft binnen
        naarThuis(p);

        // De dood: de respawn-kopie houdt de Vadsrijk-gegevens, en een
        // respawnpunt in de Vadsrijk wordt geweigerd.
        ServerPlayer na = GuhMockPlayer.of(helper);
        na.restoreFrom(p, false);
        SpelerData d = Spelers.data(na);
        // After the copy the player is not inside and the stash still has one entry, matching the
        // single stick left inside.
        helper.assertTrue(!d.binnen && d.rijkInventaris.size() == 1, "after death (respawn copy) the Vadsrijk stash is still there");

        // A separate player is used here, its respawn config read first so the refused call can be
        // checked by identity.
        ServerPlayer q = speler(helper);
        ServerPlayer.RespawnConfig voor = q.getRespawnConfig();
        q.setRespawnPosition(new ServerPlayer.RespawnConfig(new net.minecraft.world.level.storage.LevelData.RespawnData(
                net.minecraft.core.GlobalPos.of(Vadsrijk.DIM, new net.minecraft.core.BlockPos(8, 70, 8)), 0, 0), false), false);
        // Reference comparison: a refused Vadsrijk respawn point must leave the very same config
        // object in place.
        helper.assertTrue(q.getRespawnConfig() == voor, "no respawn point in the Vadsrijk");
        // The same call with an overworld position must be taken, which shows the refusal is tied
        // to the dimension.
        q.setRespawnPosition(new ServerPlayer.RespawnConfig(new net.minecraft.world.level.storage.LevelData.RespawnData(
                net.minecraft.core.GlobalPos.of(net.minecraft.world.level.Level.OVERWORLD, new net.minecraft.core.BlockPos(8, 70, 8)), 0, 0), false), false);
        helper.assertTrue(q.getRespawnConfig() != null
                && q.getRespawnConfig().respawnData().dimension() == net.minecraft.world.level.Level.OVERWORLD,
                "at home it works");
        helper.succeed();
    }

    // ── Uitloggen en crashen midden in ───────────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal08UitloggenCrash(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // 10 diamonds and 12 levels at home; after entry both must be hidden and the stick in slot
        // 2 must be live.
        p.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 10));
        p.setExperienceLevels(12);

        naarRijk(p);
        p.getInventory().setItem(2, new ItemStack(Items.STICK, 2));

        // Uitloggen binnen: de speler wordt weggeschreven en terug geladen.
        var reg = helper.getLevel().registryAccess();
        // Saves the player with registry context, since item components need registry access to be
        // written; the DISCARDING reporter ignores problems reported while writing.
        net.minecraft.world.level.storage.TagValueOutput out =
                net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                        net.minecraft.util.ProblemReporter.DISCARDING, reg);
        p.saveWithoutId(out);
        CompoundTag tag = out.buildResult();

        // Loading the saved tag into a fresh mock player stands for logging out inside and logging
        // back in.
        ServerPlayer terug = GuhMockPlayer.of(helper);
        terug.load(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, reg, tag));
        SpelerData d = Spelers.data(terug);
        // The loaded player must still be marked as inside, with the Vadsrijk inventory live and
        // no home diamonds.
        helper.assertTrue(d.binnen && terug.getInventory().getItem(2).is(Items.STICK)
                        && tel(terug, Items.DIAMOND) == 0,
                "loaded inside: the Vadsrijk inventory is live, no diamonds");
        // thuisWacht is expected true, meaning the home body is stored and waiting, while the live
        // xp is the Vadsrijk's zero.
        helper.assertTrue(terug.experienceLevel == 0 && Lichaam.thuisWacht(terug),
                "loaded inside: Vadsrijk xp live, the home body waits");

        // The loaded copy returns home with its diamonds and 12 levels, and without the stick.
        naarThuis(terug);
        helper.assertTrue(tel(terug, Items.DIAMOND) == 10 && terug.experienceLevel == 12
                        && tel(terug, Items.STICK) == 0, "back home: all of it");
        // En nog eens wisselen doet precies niets meer.
        helper.assertTrue(!Inventaris.naarThuis(terug) && !Lichaam.verzoen(terug), "no double swap");
        helper.succeed();
    }

    // ── Dieren ───────────────────────────────────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal09Dieren(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ResourceKeyLevels k = new ResourceKeyLevels();

        // Three real animals spawned in the test structure; each must be refused in both
        // directions regardless of the last argument to magReizen.
        Pig varken = helper.spawn(net.minecraft.world.entity.EntityType.PIG, new net.minecraft.core.BlockPos(1, 2, 1));
        Entity wolf = helper.spawn(net.minecraft.world.entity.EntityType.WOLF, new net.minecraft.core.BlockPos(2, 2, 1));
        Entity paard = helper.spawn(net.minecraft.world.entity.EntityType.HORSE, new net.minecraft.core.BlockPos(3, 2, 1));
        for (Entity e : new Entity[]{ varken, wolf, paard }) {
            helper.assertTrue(!Grens.magReizen(e, k.thuis, Vadsrijk.DIM, true)
                            && !Grens.magReizen(e, Vadsrijk.DIM, k.thuis, true),
                    e.getType() + " never crosses (pets, mounts, leashed animals)");
        }
        // Een huisdier van de Vadsrijk zelf blijft binnen.
        Entity huisdier = helper.spawn(nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierenRegistry.HUISDIER.get(),
                new net.minecraft.core.BlockPos(1, 2, 2));
        // The Vadsrijk's own pet is refused on the way out, so it stays inside.
        helper.assertTrue(!Grens.magReizen(huisdier, Vadsrijk.DIM, k.thuis, true),
                "a Vadsrijk pet stays inside");

        // De ketting breekt op de grens; het paard geef je gewoon vrij.
        varken.setLeashedTo(p, true);
        // The pig is leashed and the player rides the horse; losLaten is then expected to end
        // both.
        p.startRiding(paard, true, false);
        Grens.losLaten(p);
        helper.assertTrue(!p.isPassenger() && !varken.isLeashed(), "crossing: off the horse, the leash stays behind");

        // En het ongelukje: mee naar binnen gereden → het paard blijft thuis.
        net.minecraft.server.level.ServerLevel vr = Vadsrijk.level(helper.getLevel().getServer());
        // Needs the real dimension; the entry happens while riding, and the horse is expected to
        // remain alive in the home level.
        if (vr != null) {
            p.startRiding(paard, true, false);
            VadsrijkCommando.naarBinnen(p, false);
            helper.assertTrue(Vadsrijk.in(p) && paard.level() == helper.getLevel() && paard.isAlive(),
                    "the horse stayed home");
            // Brings the player back out so the test ends with the player at home.
            VadsrijkCommando.terug(p);
        }
        helper.succeed();
    }

    // ── Teleporteren naar binnen ─────────────────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal10Teleports(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        ResourceKeyLevels k = new ResourceKeyLevels();

        // Het verdict zelf: niet-op + vreemde teleport = nee; + de eigen ingang = ja.
        helper.assertTrue(!Grens.magReizen(p, k.thuis, Vadsrijk.DIM, false), "a non-op can't be teleported in by another mod (/home, /back, /tpa)");
        helper.assertTrue(Grens.magReizen(p, k.thuis, Vadsrijk.DIM, true), "...but the Vadsrijk's own entry works");
        helper.assertTrue(Grens.magReizen(p, Vadsrijk.DIM, k.thuis, false), "leaving is always allowed (the swap follows the dimension change)");
        // vanOns is expected false when called from this test method.
        helper.assertTrue(!Grens.vanOns(), "a gametest is not Guhs entry code (the stack check is not fooled)");

        // Teleport-commando's worden binnen geweigerd; /guhs vadsrijk niet.
        for (String c : new String[]{ "home", "back", "tpa", "tpahere", "tpaccept", "warp", "rtp", "sethome" }) {
            helper.assertTrue(Grens.GEWEIGERD.contains(Grens.wortel(List.of(c))), "/" + c + " is refused inside");
        }
        helper.assertTrue(!Grens.GEWEIGERD.contains(Grens.wortel(List.of("guhs", "vadsrijk"))), "/guhs vadsrijk still works inside");

        // De echte teleports alleen als de dimensie op deze server bestaat.
        net.minecraft.server.level.ServerLevel vr = Vadsrijk.level(helper.getLevel().getServer());
        // Logs whether the dimension exists so a run that skipped the real-teleport checks can be
        // told apart from one that ran them.
        org.slf4j.LoggerFactory.getLogger("guhs").info(
                "Y-SCHEIDING: the Vadsrijk dimension is {} on this test server (real-teleport checks {})",
                vr != null ? "present" : "absent", vr != null ? "ran" : "skipped");
        if (vr != null) {
            // The destination chunk is loaded first so the refused teleport below fails because of
            // the border and not because of an unloaded target.
            net.minecraft.core.BlockPos plek = new net.minecraft.core.BlockPos(8, 65, 8);
            vr.getChunk(plek);
            // Een gewone teleport naar binnen, zoals FTB Essentials /home, wordt geweigerd.
            ServerPlayer na = p.teleport(new net.minecraft.world.level.portal.TeleportTransition(vr,
                    net.minecraft.world.phys.Vec3.atBottomCenterOf(plek), net.minecraft.world.phys.Vec3.ZERO,
                    0, 0, java.util.Set.of(), net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
            // A refused teleport returns null and leaves the player outside the Vadsrijk.
            helper.assertTrue(na == null && !Vadsrijk.in(p),
                    "a plain teleport (like FTB Essentials /home) into the Vadsrijk is refused");

            // En de échte ingang: inventaris en lichaam wisselen mee.
            VadsrijkCommando.naarBinnen(p, false);
            // After the real entry the player is inside, the record says binnen and the home body
            // waits in storage.
            helper.assertTrue(Vadsrijk.in(p) && Spelers.data(p).binnen && Lichaam.thuisWacht(p), "the real entry: inside, swapped");

            // A plain teleport back also swaps back (home is home).
            p.teleport(new net.minecraft.world.level.portal.TeleportTransition(helper.getLevel(),
                    p.position(), net.minecraft.world.phys.Vec3.ZERO, 0, 0, java.util.Set.of(),
                    net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
            // A plain teleport back to the home level is expected to undo everything: outside, not
            // binnen, no waiting home body.
            helper.assertTrue(!Vadsrijk.in(p) && !Spelers.data(p).binnen && !Lichaam.thuisWacht(p), "leaving by any teleport swaps back");
        }
        helper.succeed();
    }

    // ── Opslag ───────────────────────────────────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal11Opslag(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Menus built directly, not opened, so Menus.mag can be asked about each for both sides;
        // the Leverkist gets a 54-slot container and the materiaaltas null arguments.
        nl.qualero.guhs.feature.erfenis.koppeling.LeverkistMenu lever =
                new nl.qualero.guhs.feature.erfenis.koppeling.LeverkistMenu(
                        1, p.getInventory(), new net.minecraft.world.SimpleContainer(54));
        nl.qualero.guhs.feature.vadsrijk.opslag.MateriaalMenu tas =
                new nl.qualero.guhs.feature.vadsrijk.opslag.MateriaalMenu(2, p.getInventory(), null, null);

        // The second argument to Menus.mag is the side: the Leverkist is allowed only with false
        // and the materiaaltas only with true, which the messages read as inside (true) and home
        // (false).
        helper.assertTrue(!Menus.mag(lever, true) && Menus.mag(lever, false),
                "the survival Leverkist never opens inside, always at home");
        helper.assertTrue(!Menus.mag(tas, false) && Menus.mag(tas, true),
                "the Vadsrijk materiaaltas never opens outside, always inside");
        // Outside, this player has not entered, so the Opslag gate is expected to refuse.
        helper.assertTrue(!nl.qualero.guhs.feature.vadsrijk.opslag.Opslag.magOpenen(p),
                "the Vadsrijk knapzak/bank gate says no outside");

        // En de echte handeling: een menu aan de verkeerde kant gaat direct weer dicht.
        naarRijk(p);
        // Opening the Leverkist inside must close it straight away, leaving containerMenu equal to
        // inventoryMenu.
        p.openMenu(new SimpleMenuProvider((id, inv, x) -> new nl.qualero.guhs.feature.erfenis.koppeling.LeverkistMenu(id, inv, new net.minecraft.world.SimpleContainer(54)),
                Component.literal("lever")));
        helper.assertTrue(p.containerMenu == p.inventoryMenu, "inside: a Leverkist menu is closed at once");

        naarThuis(p);
        // The materiaaltas opened at home must also close at once.
        p.openMenu(new SimpleMenuProvider((id, inv, x) -> new nl.qualero.guhs.feature.vadsrijk.opslag.MateriaalMenu(id, inv, null, null),
                Component.literal("tas")));
        helper.assertTrue(p.containerMenu == p.inventoryMenu, "outside: a Vadsrijk menu is closed at once");
        helper.succeed();
    }

    // ── Geld is een getal ────────────────────────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal12Munten(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        SpelerData d = Spelers.data(p);
        // Coins are set directly in the player record; the swaps and the inside gold coin item
        // must leave this number at 12345.
        d.munten = 12345;
        naarRijk(p);
        // Munten leven als getal in de kern-record; de swaps raken ze nooit.
        p.getInventory().setItem(0, new ItemStack(nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul.MUNT_GOUD.get(), 3));
        // The coin item placed inside must stay in the Vadsrijk inventory, so none are counted at
        // home.
        naarThuis(p);
        helper.assertTrue(d.munten == 12345, "Vadsmunten are a number in the Vadsrijk record: the swaps never touch them");
        helper.assertTrue(tel(p, nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul.MUNT_GOUD.get()) == 0,
                "Vadsmunt coins stay in the Vadsrijk inventory");

        // Buiten wordt er niet ingewisseld.
        ItemStack munt = new ItemStack(nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul.MUNT_GOUD.get(), 1);
        // The coin is put in the main hand because use reads the stack from that hand; a result
        // that does not consume the action and an unchanged munten mean no cashing outside.
        p.setItemInHand(InteractionHand.MAIN_HAND, munt);
        InteractionResult r = munt.use(helper.getLevel(), p, InteractionHand.MAIN_HAND);
        helper.assertTrue(!r.consumesAction() && d.munten == 12345, "a coin can't be cashed outside");
        // Clears the hand so the test coin doesn't stay with the player.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.succeed();
    }


    // ── Beloningen op thuis-zijde ────────────────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal13ThuisBeloning(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // The player is inside when the rewards are given, so they must not appear in the live
        // Vadsrijk inventory.
        naarRijk(p); // binnen: een thuisbeloning komt toch thuis aan

        // Three ways to give on the home side: geef, whose boolean should report success, legTerug
        // and Scheiding.geefThuis.
        boolean ok = ThuisGeverProef.geef(p, new ItemStack(Items.DIAMOND, 5));
        ThuisGeverProef.legTerug(p, new ItemStack(Items.EMERALD, 2));
        Scheiding.geefThuis(p, new ItemStack(Items.GOLD_INGOT, 1));
        helper.assertTrue(ok, "for the giver it looks like it worked (no drop on Vadsrijk ground)");
        // Live inventory and ground are both checked; the rewards are expected in neither until
        // the player is back home.
        helper.assertTrue(tel(p, Items.DIAMOND) == 0 && tel(p, Items.EMERALD) == 0 && tel(p, Items.GOLD_INGOT) == 0,
                "nothing landed in the Vadsrijk inventory");
        helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(8)).isEmpty(),
                "nothing was dropped");

        // Ter contrast: gewone Vadsrijk-code geeft wél gewoon in de inventar.
        p.getInventory().add(new ItemStack(Items.STICK, 1));
        // A plain inventory add while inside goes into the live Vadsrijk inventory, unlike the
        // home-side rewards.
        helper.assertTrue(tel(p, Items.STICK) == 1, "Vadsrijk code gives into the Vadsrijk inventory as before");

        naarThuis(p);
        // At home the 5 diamonds, 2 emeralds and 1 gold ingot are there, and the inside stick is
        // not.
        helper.assertTrue(tel(p, Items.DIAMOND) == 5 && tel(p, Items.EMERALD) == 2 && tel(p, Items.GOLD_INGOT) == 1,
                "home: the rewards are there");
        helper.assertTrue(tel(p, Items.STICK) == 0, "the stick stayed inside");

        // En buiten gaat het gewoon alsof het nooit anders is geweest.
        ThuisGeverProef.geef(p, new ItemStack(Items.DIAMOND, 1));
        // Giving 1 more diamond at home goes straight in: 5 + 1 = 6.
        helper.assertTrue(tel(p, Items.DIAMOND) == 6, "at home: straight into the inventory");
        helper.succeed();
    }

    // ── Ops ──────────────────────────────────────────────────────────────────

    @GuhTest(template = "empty", batch = BATCH)
    public static void kanaal14Ops(GameTestHelper helper) {
        ServerPlayer p = speler(helper);
        // Taking the UUID out of NOOIT_VRIJ lets Scheiding.vrijgesteld decide by permission level
        // alone.
        Scheiding.NOOIT_VRIJ.remove(p.getUUID());
        // De op-status hangt van de testomgeving af; de assertie geldt in beide gevallen.
        boolean op = p.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER);
        // The op status depends on the test environment, so the exemption is compared with it
        // instead of with a fixed value.
        helper.assertTrue(Scheiding.vrijgesteld(p) == op, "ops (and only ops) skip the border rules");

        // Een op mag direct naar binnen teleporteren.
        if (op) {
            // Only for an op: a foreign teleport into the Vadsrijk (last argument false) is
            // allowed.
            helper.assertTrue(Grens.magReizen(p, net.minecraft.world.level.Level.OVERWORLD, Vadsrijk.DIM, false),
                    "an op may teleport in directly (testing)");
        }
        // Het inventaris-wisselen geldt ook voor ops.
        p.setExperienceLevels(7);
        // Experience is swapped for ops too: 7 levels go to 0 inside and come back as 7.
        naarRijk(p);
        helper.assertTrue(p.experienceLevel == 0, "an op's xp swaps too");
        naarThuis(p);
        helper.assertTrue(p.experienceLevel == 7, "and comes back");
        // Voorwerpen reizen nooit tussen de werelden: de uitzondering hoort
        // spelers te raken, niet grond.
        helper.assertTrue(!Grens.magReizen(new ItemEntity(helper.getLevel(), 0, 0, 0, new ItemStack(Items.DIAMOND)),
                net.minecraft.world.level.Level.OVERWORLD, Vadsrijk.DIM, true),
                "items never cross");
        helper.succeed();
    }

    // ── Hulp ─────────────────────────────────────────────────────────────────

    static List<ItemStack> alles(net.minecraft.world.Container c) {
        // Collects the items of every slot of the container in slot order, empty stacks included.
        List<ItemStack> l = new ArrayList<>();
        for (int i = 0; i < c.getContainerSize(); i++) l.add(c.getItem(i));
        return l;
    }
}
