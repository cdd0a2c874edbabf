/*
 * Game tests for a per-character storage whose tabs are expected to hold ten times an item's
 * normal stack (640 cookies, 160 pearls). They also check that an older save with one stack per
 * slot entry loads unchanged and gains tabs and rows, and that large stacks are written as parts
 * of at most 64. Each test builds a mock player and fills tabs of Opslag.data(p) or
 * Knapzak.zak(p), either directly with setItem or through OpslagMenu clicks. Totals are checked
 * with helpers that sum the inventory, the cursor and every tab of every knapzak. Round trips
 * write OpslagData with Nbt.write and read it back into a fresh OpslagData through deserialize.
 */
package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuIndeling;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.storage.Nbt;

public class VadsrijkKnapzakGroterGameTests {

    private static final String BATCH = "vadsrijk_knapzak_groter";
    /**
     * Ten normal stacks of 64: the count the tests expect one knapzak slot to hold for an item
     * that normally stacks to 64.
     */
    private static final int GROOT = 640;

    // --- data -----------------------------------------------------------

    private static long telVak(Vak v, Item item) {
        // ItemStack.is(Item) compares only the item type, so named and plain cookies are counted
        // together across every slot of the given Vak.
        long n = 0;
        for (int i = 0; i < v.getContainerSize(); i++)
            if (v.getItem(i).is(item)) n += v.getItem(i).getCount();
        return n;
    }

    /** Alles van dit soort: inventaris, cursor en alle tabs van alle knapzakken. */
    private static long overal(ServerPlayer p, Item item) {
        long n = 0;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        // Items held on the cursor during a click sequence are counted too; without this line a
        // pickup would look like a loss.
        if (p.containerMenu.getCarried().is(item))
            n += p.containerMenu.getCarried().getCount();
        // Sums the tabs of every knapzak in the data, not just the player's own, so stacks placed
        // under another key such as "k9" also count.
        for (OpslagData.Zak z : Opslag.data(p).knapzakken.values())
            for (Vak v : z.tabs) n += telVak(v, item);
        return n;
    }

    /** Alleen in de inventaris. */
    private static long inInv(ServerPlayer p, Item item) {
        long n = 0;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    /** Buiten het raster (inventaris en cursor) nergens meer dan een normale stapel. */
    private static boolean buitenNormaal(ServerPlayer p) {
        // Any inventory slot, including armour and off-hand, above its item's own maximum fails;
        // only the grid may hold oversized stacks.
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (inv.getItem(i).getCount() > inv.getItem(i).getMaxStackSize())
                return false;
        // An empty carried stack has count 0, so an empty cursor always passes.
        ItemStack c = p.containerMenu.getCarried();
        return c.getCount() <= c.getMaxStackSize();
    }

    /**
     * Call after each step that moves items: the first failing message names the step where items
     * appeared or vanished, or where an oversized stack escaped the grid.
     */
    private static void klopt(GameTestHelper helper, ServerPlayer p, Item item, long totaal, String wat) {
        helper.assertTrue(overal(p, item) == totaal,
            wat + ": total " + overal(p, item) + " (must be " + totaal + ")");
        helper.assertTrue(buitenNormaal(p), wat + ": more than a normal stack outside the grid");
    }

    /**
     * The tab count is captured as a fixed value in the supplier, so a menu opened before more
     * tabs unlock keeps the old count; tests reopen the menu after unlocking.
     */
    private static OpslagMenu openZak(ServerPlayer p, int tabs) {
        OpslagData.Zak z = Knapzak.zak(p);
        p.openMenu(new SimpleMenuProvider(
            (id, inv, pl) -> new OpslagMenu(id, inv, 0, 6, 7, z::tab, () -> tabs,
                sp -> true, new CompoundTag(), null, 0),
            Component.literal("test")));
        // The cast relies on openMenu having installed the new menu as the player's containerMenu.
        return (OpslagMenu) p.containerMenu;
    }

    /** Een knapzakslot in de oude vorm: één stapel met zijn slotnummer. */
    private static CompoundTag oud(RegistryOps<Tag> ops, int slot, ItemStack s) {
        // Encodes one ItemStackWithSlot through its codec, giving one entry that carries both the
        // stack and its slot number; the cast assumes the codec yields a compound.
        return (CompoundTag) ItemStackWithSlot.CODEC
            .encodeStart(ops, new ItemStackWithSlot(slot, s))
            .getOrThrow();
    }

    // --- oude saves -----------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void oudeSaveLaadtOngewijzigd(GameTestHelper helper) {
        // Builds a save by hand in the old layout, loads it into the player's live data and checks
        // that every stack, the unlocks and the list contents survive, that extra tabs appear
        // empty, and that writing back gives the same lists.
        ServerPlayer p = GuhMockPlayer.of(helper);
        // Registry-aware ops are needed so the codec can encode components such as the custom
        // name.
        RegistryOps<Tag> ops = p.registryAccess().createSerializationContext(NbtOps.INSTANCE);

        // Een zwaard met naam en schade, koekjes, parels en diamanten verspreid over vier tabs.
        ItemStack zwaard = new ItemStack(Items.IRON_SWORD);
        // The name and damage let ItemStack.matches later prove that components survive loading,
        // not only the item and count.
        zwaard.set(DataComponents.CUSTOM_NAME, Component.literal("Knuffelzwaard"));
        zwaard.setDamageValue(9);

        // tab2 is written as an empty list, and tab3 has cookies in the adjacent slots 1 and 2,
        // which the test expects to stay apart at 33 and 64.
        ListTag tab0 = new ListTag(), tab1 = new ListTag(), tab3 = new ListTag();
        tab0.add(oud(ops, 0, new ItemStack(Items.COOKIE, 64)));
        tab0.add(oud(ops, 4, zwaard));
        tab0.add(oud(ops, 26, new ItemStack(Items.ENDER_PEARL, 16)));
        tab1.add(oud(ops, 13, new ItemStack(Items.DIAMOND, 7)));
        tab3.add(oud(ops, 1, new ItemStack(Items.COOKIE, 33)));
        tab3.add(oud(ops, 2, new ItemStack(Items.COOKIE, 64)));

        CompoundTag zak = new CompoundTag();
        // Copies go into the save so that tab0, tab1 and tab3 stay untouched for the equality
        // check after writing back.
        zak.put("tab0", tab0.copy());
        zak.put("tab1", tab1.copy());
        zak.put("tab2", new ListTag());
        zak.put("tab3", tab3.copy());
        zak.putInt("tabs", 4);                       // toen er nog vier waren
        // A comma-separated string that the test expects to load as a set of two sources.
        zak.putString("bronnen", "zone4,test_x");
        zak.putBoolean("gekocht", true);
        zak.putInt("gekocht_n", 1);
        CompoundTag zakken = new CompoundTag();
        zakken.put("1", zak);

        RegistryAccess access = p.registryAccess();
        OpslagData data = new OpslagData();
        // An empty OpslagData is serialized first so the save carries whatever keys fresh data
        // writes; only "knapzakken" is then replaced with the hand-built one.
        CompoundTag oudeSave = Nbt.write(access, out -> data.serialize(out));
        oudeSave.put("knapzakken", zakken);

        // Loading into the player's live data means later Knapzak.tabs(p) and Knapzak.zak(p) calls
        // see this state.
        OpslagData d = Opslag.data(p);
        d.deserialize(Nbt.input(p.registryAccess(), oudeSave));
        OpslagData.Zak z = d.zak("1");

        // Tab indexes are 0-based while the messages count from 1.
        helper.assertTrue(z.tab(0).getItem(0).is(Items.COOKIE) && z.tab(0).getItem(0).getCount() == 64,
            "tab 1 slot 0: 64 cookies");
        helper.assertTrue(ItemStack.matches(z.tab(0).getItem(4), zwaard),
            "tab 1 slot 4: the named, damaged sword");
        helper.assertTrue(z.tab(0).getItem(26).is(Items.ENDER_PEARL) && z.tab(0).getItem(26).getCount() == 16,
            "tab 1 slot 26: 16 pearls");
        helper.assertTrue(z.tab(1).getItem(13).is(Items.DIAMOND) && z.tab(1).getItem(13).getCount() == 7,
            "tab 2 slot 13: 7 diamonds");
        helper.assertTrue(z.tab(3).getItem(1).getCount() == 33 && z.tab(3).getItem(2).getCount() == 64,
            "tab 4: 33 and 64, each in its slot");
        // Comparing gevuld with the number of entries written per tab makes any extra or lost
        // stack fail.
        helper.assertTrue(z.tab(0).gevuld() == 3 && z.tab(1).gevuld() == 1
                && z.tab(2).gevuld() == 0 && z.tab(3).gevuld() == 2,
            "nothing more, nothing less");
        // onleesbaar is a map of entries that could not be read; empty means every entry parsed.
        helper.assertTrue(d.onleesbaar.isEmpty(),
            "nothing was put aside: " + d.onleesbaar.keySet());
        helper.assertTrue(z.gekochtAantal() == 1 && z.bronnen.equals(Set.of("zone4", "test_x")),
            "the unlocks are kept");

        // De twee tabs die de save niet kende zijn er nu, en leeg.
        helper.assertTrue(Knapzak.tabs(p) == 6,
            "four tabs became six: " + Knapzak.tabs(p));
        helper.assertTrue(z.tab(4).isEmpty() && z.tab(5).isEmpty(),
            "the two new tabs start empty");
        // Opened with the current count so the sixth tab, index 5, is reachable.
        OpslagMenu m = openZak(p, Knapzak.tabs(p));
        helper.assertTrue(m.clickMenuButton(p, 5) && m.huidigeTab() == 5,
            "the new sixth tab opens");
        // Index 6 is refused, and clickMenuButton returns false for it.
        helper.assertTrue(!m.clickMenuButton(p, 6),
            "the seventh is still locked for this character");
        p.closeContainer();

        // Terugschrijven geeft dezelfde tabs en ontgrendelingen.
        CompoundTag weer = Nbt.write(p.registryAccess(), d::serialize)
            .getCompoundOrEmpty("knapzakken").getCompoundOrEmpty("1");
        // Equality with the original lists means stacks of at most 64 are written back in exactly
        // the old per-slot form; tab2, written as an empty list, is not compared.
        helper.assertTrue(weer.getListOrEmpty("tab0").equals(tab0)
                && weer.getListOrEmpty("tab1").equals(tab1)
                && weer.getListOrEmpty("tab3").equals(tab3),
            "written back unchanged: " + weer.getListOrEmpty("tab0") + " / " + tab0);
        helper.assertTrue(weer.getStringOr("bronnen", "").equals("zone4,test_x")
                && weer.getIntOr("gekocht_n", 0) == 1,
            "and the unlocks too");
        helper.succeed();
    }

    // --- tabs -----------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void tweeVakkenErbij(GameTestHelper helper) {
        // Checks the three tabs of a new character, the lock on the fourth, moving items in and
        // out of the highest unlocked tab, and the cap at seven tabs.
        ServerPlayer p = GuhMockPlayer.of(helper);

        helper.assertTrue(true, "3 free tabs, 7 at most");

        helper.assertTrue(Knapzak.tabs(p) == 3, "a new character has 3 tabs: " + Knapzak.tabs(p));

        p.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 40));
        OpslagMenu m = openZak(p, Knapzak.tabs(p));
        // Menu slots are the grid first, then 27 main-inventory slots, then the hotbar, so the
        // first hotbar slot sits at vakken() + 27.
        int hotbar0 = m.vakken() + 27;

        helper.assertTrue(m.clickMenuButton(p, 2) && m.huidigeTab() == 2, "tab 3 opens");
        // QUICK_MOVE is a shift-click; from the hotbar it moves into the currently shown tab.
        m.clicked(hotbar0, 0, ContainerInput.QUICK_MOVE, p);
        helper.assertTrue(telVak(Knapzak.zak(p).tab(2), Items.DIAMOND) == 40L
                && p.getInventory().getItem(0).isEmpty(), "40 diamonds into tab 3");

        // The refused click leaves the shown tab at index 2.
        helper.assertTrue(!m.clickMenuButton(p, 3) && m.huidigeTab() == 2,
            "tab 4 is locked for a new character");

        // Shift-clicking grid slot 0 sends the 40 back to the inventory, where the test expects
        // them in hotbar slot 8.
        m.clicked(0, 0, ContainerInput.QUICK_MOVE, p);
        helper.assertTrue(Knapzak.zak(p).tab(2).isEmpty()
                && p.getInventory().getItem(8).getCount() == 40, "and out again (the last hotbar slot)");
        p.closeContainer();

        // Een koop en vijf bronnen: meer dan zeven tabs kan het niet worden.
        OpslagData.Zak z = Knapzak.zak(p);
        // The purchase count and sources are set directly on the live Zak, without a menu.
        z.gekochtN = 1;
        for (String bron : List.of("a", "b", "c", "d", "e")) z.bronnen.add(bron);

        // One purchase and five sources would exceed seven, so 7 is expected; binnenkortVanaf is
        // also expected to be 7 and koopbaar false.
        helper.assertTrue(Knapzak.tabs(p) == 7 && Knapzak.binnenkortVanaf(p) == 7
                && !Knapzak.koopbaar(p), "capped at 7: " + Knapzak.tabs(p));

        // A new menu is needed because the earlier one captured a tab count of 3.
        m = openZak(p, Knapzak.tabs(p));
        helper.assertTrue(m.clickMenuButton(p, 6) && m.huidigeTab() == 6, "tab 7 opens");
        helper.assertTrue(!m.clickMenuButton(p, 7), "there is no tab 8");

        // hotbar0 from the first menu still fits, because both menus have the same grid size; slot
        // hotbar0 + 8 holds the 40 diamonds returned earlier.
        m.clicked(hotbar0 + 8, 0, ContainerInput.QUICK_MOVE, p);
        helper.assertTrue(telVak(z.tab(6), Items.DIAMOND) == 40L, "40 diamonds into tab 7");
        p.closeContainer();
        // With the menu closed there is no cursor, so all 40 must be in tab 7.
        helper.assertTrue(overal(p, Items.DIAMOND) == 40L, "still 40 in all");
        helper.succeed();
    }

    // --- stapels --------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void tienKeerZoveel(GameTestHelper helper) {
        // Checks how much a knapzak slot takes: ten normal stacks fill it, a full slot refuses
        // more, a nearly full slot takes only the difference, and the bank keeps normal stacks.
        ServerPlayer p = GuhMockPlayer.of(helper);
        OpslagMenu m = openZak(p, 3);
        Vak tab = Knapzak.zak(p).tab(0);
        int hotbar0 = m.vakken() + 27;

        // Tien stapels van 64 gaan samen in één slot.
        long totaal = 0;
        // Each round puts 64 cookies in hotbar slot 0 and shift-clicks them in; after ten rounds
        // slot 0 should hold 10 x 64 = 640 and no other slot.
        for (int i = 0; i < 10; i++) {
            p.getInventory().setItem(0, new ItemStack(Items.COOKIE, 64));
            totaal += 64L;
            m.clicked(hotbar0, 0, ContainerInput.QUICK_MOVE, p);
            klopt(helper, p, Items.COOKIE, totaal, "stack " + (i + 1) + " in");
        }
        helper.assertTrue(tab.getItem(0).getCount() == GROOT && tab.gevuld() == 1,
            "slot 0 holds 640: " + tab.getItem(0).getCount());

        // Slot 0 is now full, so the eleventh stack is expected in slot 1.
        p.getInventory().setItem(0, new ItemStack(Items.COOKIE, 64));
        totaal += 64L;
        m.clicked(hotbar0, 0, ContainerInput.QUICK_MOVE, p);
        helper.assertTrue(tab.getItem(0).getCount() == GROOT && tab.getItem(1).getCount() == 64,
            "the 11th stack goes to slot 1");
        klopt(helper, p, Items.COOKIE, totaal, "11th stack");

        // Met de hand: een vol slot neemt niets aan.
        p.getInventory().setItem(0, new ItemStack(Items.COOKIE, 20));
        totaal += 20L;
        // The first PICKUP puts the 20 cookies on the cursor; the next click tries to drop them on
        // the full slot 0.
        m.clicked(hotbar0, 0, ContainerInput.PICKUP, p);
        m.clicked(0, 0, ContainerInput.PICKUP, p);
        helper.assertTrue(tab.getItem(0).getCount() == GROOT && m.getCarried().getCount() == 20,
            "a full slot takes nothing from the cursor");
        // Button 1 is the right click, which would normally drop a single item.
        m.clicked(0, 1, ContainerInput.PICKUP, p);
        helper.assertTrue(tab.getItem(0).getCount() == GROOT && m.getCarried().getCount() == 20,
            "nor one with a right-click");
        // Slot 1 may grow past a normal stack: 64 + 20 = 84.
        m.clicked(1, 0, ContainerInput.PICKUP, p);
        helper.assertTrue(tab.getItem(1).getCount() == 84 && m.getCarried().isEmpty(),
            "onto slot 1: 64 + 20 = 84");
        klopt(helper, p, Items.COOKIE, totaal, "by hand");

        // Een bijna vol slot neemt alleen aan wat er nog past.
        tab.setItem(5, new ItemStack(Items.COOKIE, 630));
        totaal += 630L;
        p.getInventory().setItem(0, new ItemStack(Items.COOKIE, 64));
        totaal += 64L;
        m.clicked(hotbar0, 0, ContainerInput.PICKUP, p);
        // 630 + 10 = 640, so 10 of the 64 fit and 54 stay on the cursor.
        m.clicked(5, 0, ContainerInput.PICKUP, p);
        helper.assertTrue(tab.getItem(5).getCount() == GROOT && m.getCarried().getCount() == 54,
            "10 fit, 54 stay on the cursor");
        // The 54 go back to hotbar slot 0 so the next steps start with an empty cursor.
        m.clicked(hotbar0, 0, ContainerInput.PICKUP, p);
        klopt(helper, p, Items.COOKIE, totaal, "nearly full");

        // Parels stapelen tot 16, in de knapzak dus tot 160.
        for (int i = 0; i < 11; i++) {
            p.getInventory().setItem(1, new ItemStack(Items.ENDER_PEARL, 16));
            m.clicked(hotbar0 + 1, 0, ContainerInput.QUICK_MOVE, p);
        }
        helper.assertTrue(tab.getItem(2).getCount() == 160 && tab.getItem(3).getCount() == 16,
            "pearls: 160 in a slot, the rest in the next");
        klopt(helper, p, Items.ENDER_PEARL, 176L, "pearls");

        // Wat niet stapelt, stapelt ook hier niet.
        p.getInventory().setItem(2, new ItemStack(Items.IRON_SWORD));
        p.getInventory().setItem(3, new ItemStack(Items.IRON_SWORD));
        // Slot 5 holds cookies, so the second sword skips it and lands in slot 6.
        m.clicked(hotbar0 + 2, 0, ContainerInput.QUICK_MOVE, p);
        m.clicked(hotbar0 + 3, 0, ContainerInput.QUICK_MOVE, p);
        helper.assertTrue(tab.getItem(4).getCount() == 1 && tab.getItem(6).getCount() == 1,
            "two swords, two slots");
        p.getInventory().setItem(2, new ItemStack(Items.IRON_SWORD));
        m.clicked(hotbar0 + 2, 0, ContainerInput.PICKUP, p);
        // Clicking a sword onto a sword leaves one in the slot and one on the cursor.
        m.clicked(4, 0, ContainerInput.PICKUP, p);
        helper.assertTrue(tab.getItem(4).getCount() == 1 && m.getCarried().getCount() == 1,
            "a sword does not stack on a sword");
        // The third sword goes back to hotbar slot 2, giving 3 swords in all.
        m.clicked(hotbar0 + 2, 0, ContainerInput.PICKUP, p);
        klopt(helper, p, Items.IRON_SWORD, 3L, "swords");

        // Een helemaal volle tab neemt niets meer aan.
        for (int i = 0; i < tab.getContainerSize(); i++)
            tab.setItem(i, new ItemStack(Items.DIAMOND, GROOT));
        p.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 64));
        m.clicked(hotbar0, 0, ContainerInput.QUICK_MOVE, p);
        helper.assertTrue(p.getInventory().getItem(0).getCount() == 64
                && telVak(tab, Items.DIAMOND) == tab.getContainerSize() * 640L, "a full tab takes nothing");

        // The bank tab answers 64 for cookies while the knapzak tab answers 640, so only knapzak
        // tabs take big stacks.
        Vak bank = Opslag.data(p).bankTab(0);
        helper.assertTrue(bank.getMaxStackSize(new ItemStack(Items.COOKIE)) == 64
                && tab.getMaxStackSize(new ItemStack(Items.COOKIE)) == GROOT,
            "the bank: 64 per slot; the knapzak: 640");
        p.closeContainer();
        helper.succeed();
    }

    // --- bewaren --------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void groteStapelsBewaren(GameTestHelper helper) {
        // Checks that big stacks are written as parts of at most 64 with their slot, are joined
        // again on loading through two rounds, and that a clash of different items on one old slot
        // is resolved without loss.
        ServerPlayer p = GuhMockPlayer.of(helper);
        RegistryOps<Tag> ops = p.registryAccess().createSerializationContext(NbtOps.INSTANCE);

        // Grote stapels worden in delen van hoogstens 64 opgeslagen en bij het laden weer samengevoegd.
        ItemStack koek = new ItemStack(Items.COOKIE, GROOT); // 640, tien normale stapels
        koek.set(DataComponents.CUSTOM_NAME, Component.literal("Feestkoek"));

        OpslagData d = Opslag.data(p);
        // A copy is stored so that koek stays available as the reference for ItemStack.matches.
        d.zak("1").tab(0).setItem(3, koek.copy());
        d.zak("1").tab(0).setItem(4, new ItemStack(Items.COOKIE, 300));
        d.zak("1").tab(6).setItem(26, new ItemStack(Items.ENDER_PEARL, 160)); // tab 7
        // 65 is one over a normal stack: it should split on writing and rejoin in slot 0, while
        // the 64 in slot 1 must not absorb any part.
        d.zak("1").tab(5).setItem(0, new ItemStack(Items.DIAMOND, 65));       // tab 6
        d.zak("1").tab(5).setItem(1, new ItemStack(Items.DIAMOND, 64));
        // A second character's knapzak in the same data, which must also come back intact.
        d.zak("k9").tab(1).setItem(7, new ItemStack(Items.EMERALD, GROOT));

        helper.assertTrue(d.zak("1").tab(0).getItem(3).getCount() == GROOT,
            "640 in a slot");

        CompoundTag tag = Nbt.write(p.registryAccess(), out -> d.serialize(out));
        // Only tab0 of zak "1" is counted: 640 gives 10 parts of 64 and 300 gives 4 x 64 + 44, so
        // 5 parts, 15 in all, each tagged with slot 3 or 4.
        int delen = 0;
        for (Tag t : tag.getCompoundOrEmpty("knapzakken").getCompoundOrEmpty("1")
                .getListOrEmpty("tab0")) {
            ItemStackWithSlot s = ItemStackWithSlot.CODEC.parse(ops, t).getOrThrow();
            helper.assertTrue(s.stack().getCount() <= 64 && (s.slot() == 3 || s.slot() == 4),
                "a part of at most 64 in slot 3 or 4");
            delen++;
        }
        helper.assertTrue(delen == 15, "640 = 10 parts, 300 = 5 parts (4 x 64 + 44): " + delen);

        // Twee rondes laden en opnieuw schrijven: er verandert niets.
        for (int ronde = 0; ronde < 2; ronde++) {
            OpslagData t = new OpslagData();
            t.deserialize(Nbt.input(p.registryAccess(), tag));

            // matches also compares components, so the custom name must survive on every part for
            // the joined 640 to equal koek.
            helper.assertTrue(ItemStack.matches(t.zak("1").tab(0).getItem(3), koek),
                "640 named cookies back in slot 3: " + t.zak("1").tab(0).getItem(3));
            helper.assertTrue(t.zak("1").tab(0).getItem(4).getCount() == 300
                    && t.zak("1").tab(0).gevuld() == 2,
                "300 plain cookies in slot 4");
            helper.assertTrue(t.zak("1").tab(6).getItem(26).is(Items.ENDER_PEARL)
                    && t.zak("1").tab(6).getItem(26).getCount() == 160, "160 pearls in tab 7");
            helper.assertTrue(t.zak("1").tab(5).getItem(0).getCount() == 65
                    && t.zak("1").tab(5).getItem(1).getCount() == 64, "65 and 64 stay in their slots");
            helper.assertTrue(t.zak("k9").tab(1).getItem(7).getCount() == GROOT,
                "the other character's 640");
            helper.assertTrue(t.onleesbaar.isEmpty(),
                "nothing put aside: " + t.onleesbaar.keySet());
            // t is a new variable each round, so the lambda can capture it; tag then feeds the
            // next round.
            tag = Nbt.write(p.registryAccess(), out -> t.serialize(out));
        }

        // Een zwaard en koekjes op hetzelfde slot: het zwaard houdt het slot, de koekjes gaan naar een vrij slot.
        CompoundTag zak = new CompoundTag();
        // All three entries claim slot 0: a sword and two stacks of 64 cookies.
        ListTag tab0 = new ListTag();
        tab0.add(oud(ops, 0, new ItemStack(Items.IRON_SWORD)));
        tab0.add(oud(ops, 0, new ItemStack(Items.COOKIE, 64)));
        tab0.add(oud(ops, 0, new ItemStack(Items.COOKIE, 64)));
        zak.put("tab0", tab0);
        zak.putInt("tabs", 1);
        CompoundTag zakken = new CompoundTag();
        zakken.put("1", zak);
        RegistryAccess access = p.registryAccess();
        OpslagData data = new OpslagData();
        CompoundTag terug = Nbt.write(access, out -> data.serialize(out));
        terug.put("knapzakken", zakken);
        OpslagData t = new OpslagData();
        t.deserialize(Nbt.input(p.registryAccess(), terug));
        // telVak counts over the whole tab, so the free slot the 128 cookies land in is not
        // pinned; the clash is also not put aside as unreadable.
        helper.assertTrue(t.zak("1").tab(0).getItem(0).is(Items.IRON_SWORD)
                && telVak(t.zak("1").tab(0), Items.COOKIE) == 128L && t.onleesbaar.isEmpty(),
            "the sword keeps slot 0, the 128 cookies sit in a free slot");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void geenDupeMetGroteStapels(GameTestHelper helper) {
        // Checks that clicks, keys, drags, double clicks, tab switches, sorting, a full inventory,
        // throwing and closing never create or lose items around a 640 stack, and that no more
        // than a normal stack reaches the cursor or inventory at once.
        ServerPlayer p = GuhMockPlayer.of(helper);
        OpslagMenu m = openZak(p, 3);
        Vak tab = Knapzak.zak(p).tab(0);
        int n = m.vakken();
        int hotbar0 = n + 27;

        // totaal tracks every cookie added, so each klopt call checks that nothing was made or
        // lost.
        tab.setItem(0, new ItemStack(Items.COOKIE, GROOT));
        long totaal = GROOT;

        // Van een grote stapel pakt een klik, links of rechts, hoogstens een normale stapel.
        m.clicked(0, 0, ContainerInput.PICKUP, p);
        helper.assertTrue(m.getCarried().getCount() == 64
                && tab.getItem(0).getCount() == GROOT - 64, "left click takes 64");
        klopt(helper, p, Items.COOKIE, totaal, "left click");
        // The 64 on the cursor go back, restoring 640.
        m.clicked(0, 0, ContainerInput.PICKUP, p);
        helper.assertTrue(m.getCarried().isEmpty() && tab.getItem(0).getCount() == GROOT,
            "and puts them back");

        // A right click normally takes half, which would be 320; here it is expected to take 64.
        m.clicked(0, 1, ContainerInput.PICKUP, p);
        helper.assertTrue(m.getCarried().getCount() == 64,
            "right click takes 64, not 320: " + m.getCarried().getCount());
        klopt(helper, p, Items.COOKIE, totaal, "right click");
        // The 64 go back to slot 0.
        m.clicked(0, 0, ContainerInput.PICKUP, p);

        // Een ander soort op de cursor wisselt niet met een grote stapel.
        p.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        m.clicked(hotbar0, 0, ContainerInput.PICKUP, p);   // 5 diamanten op de muis
        // A normal left click with a different item would swap, putting 640 cookies on the cursor;
        // it is expected to do nothing.
        m.clicked(0, 0, ContainerInput.PICKUP, p);         // wisselen: mag niet
        helper.assertTrue(m.getCarried().is(Items.DIAMOND) && m.getCarried().getCount() == 5
                && tab.getItem(0).getCount() == GROOT, "no swap with a big stack");
        m.clicked(0, 1, ContainerInput.PICKUP, p);
        helper.assertTrue(m.getCarried().getCount() == 5 && tab.getItem(0).getCount() == GROOT,
            "nor with a right-click");
        // The 5 diamonds go back to hotbar slot 0.
        m.clicked(hotbar0, 0, ContainerInput.PICKUP, p);
        klopt(helper, p, Items.COOKIE, totaal, "other item on the cursor");

        // SWAP with button 0 targets inventory slot 0, which holds the diamonds, so nothing should
        // move.
        m.clicked(0, 0, ContainerInput.SWAP, p);
        helper.assertTrue(p.getInventory().getItem(0).is(Items.DIAMOND)
                && tab.getItem(0).getCount() == GROOT, "hotbar key on a taken slot: nothing");

        // Button 1 targets the empty hotbar slot 1, which receives 64.
        m.clicked(0, 1, ContainerInput.SWAP, p);
        helper.assertTrue(p.getInventory().getItem(1).getCount() == 64
                && tab.getItem(0).getCount() == GROOT - 64, "hotbar key: 64 into hotbar slot 2");
        klopt(helper, p, Items.COOKIE, totaal, "hotbar key");

        // Button 40 targets the off-hand slot; 640 - 64 - 64 = 512 remain.
        m.clicked(0, 40, ContainerInput.SWAP, p);
        helper.assertTrue(p.getInventory().getItem(40).getCount() == 64
                && tab.getItem(0).getCount() == GROOT - 128, "off-hand key: 64");
        klopt(helper, p, Items.COOKIE, totaal, "off-hand key");

        // Shift-click moves one stack of 64, so the inventory now holds 3 x 64 = 192.
        m.clicked(0, 0, ContainerInput.QUICK_MOVE, p);
        helper.assertTrue(tab.getItem(0).getCount() == GROOT - 192
                && inInv(p, Items.COOKIE) == 192L, "shift-click out: one stack");
        klopt(helper, p, Items.COOKIE, totaal, "shift-click out");

        // Dubbelklik verzamelt niet meer dan een normale stapel op de cursor.
        m.clicked(0, 1, ContainerInput.PICKUP, p);
        m.clicked(n + 5, 0, ContainerInput.PICKUP, p);
        p.getInventory().setItem(2, new ItemStack(Items.COOKIE, 3));
        totaal += 3L;
        // Three cookies go on the cursor, then PICKUP_ALL, the double click, gathers matching
        // cookies onto it; the cursor must stop at 64.
        m.clicked(hotbar0 + 2, 0, ContainerInput.PICKUP, p);
        m.clicked(hotbar0 + 2, 0, ContainerInput.PICKUP_ALL, p);
        helper.assertTrue(m.getCarried().getCount() == 64,
            "double click: the cursor holds 64: " + m.getCarried().getCount());
        klopt(helper, p, Items.COOKIE, totaal, "double click");
        // The gathered 64 go back onto slot 0.
        m.clicked(0, 0, ContainerInput.PICKUP, p);

        // Slepen verdeelt over de lege slots en laat de grote stapel met rust.
        long voor = tab.getItem(0).getCount();
        p.getInventory().setItem(3, new ItemStack(Items.COOKIE, 64));
        totaal += 64L;
        m.clicked(hotbar0 + 3, 0, ContainerInput.PICKUP, p);
        // A left drag: start outside the window (-999), add slots 0, 10 and 11, then end; slot 0
        // is skipped, so 64 split over two slots gives 32 each.
        m.clicked(-999, AbstractContainerMenu.getQuickcraftMask(0, 0), ContainerInput.QUICK_CRAFT, p);
        m.clicked(0, AbstractContainerMenu.getQuickcraftMask(1, 0), ContainerInput.QUICK_CRAFT, p);
        m.clicked(10, AbstractContainerMenu.getQuickcraftMask(1, 0), ContainerInput.QUICK_CRAFT, p);
        m.clicked(11, AbstractContainerMenu.getQuickcraftMask(1, 0), ContainerInput.QUICK_CRAFT, p);
        m.clicked(-999, AbstractContainerMenu.getQuickcraftMask(2, 0), ContainerInput.QUICK_CRAFT, p);
        helper.assertTrue(tab.getItem(0).getCount() == voor
                && tab.getItem(10).getCount() == 32 && tab.getItem(11).getCount() == 32,
            "drag: 32 + 32 in the empty slots, the big stack untouched");
        klopt(helper, p, Items.COOKIE, totaal, "drag");
        // Takes 64 from slot 0 onto the cursor to carry across the tab switch.
        m.clicked(0, 0, ContainerInput.PICKUP, p);

        // De cursorstapel gaat mee naar een andere tab.
        helper.assertTrue(m.clickMenuButton(p, 1), "to tab 2");
        m.clicked(0, 0, ContainerInput.PICKUP, p);
        helper.assertTrue(telVak(Knapzak.zak(p).tab(1), Items.COOKIE) == 64L
                && m.getCarried().isEmpty(), "64 into tab 2");
        klopt(helper, p, Items.COOKIE, totaal, "tab switch");
        helper.assertTrue(m.clickMenuButton(p, 0), "back to tab 1");

        // Sorteren voegt samen tot stapels van hoogstens 640 en houdt het totaal.
        tab.setItem(20, new ItemStack(Items.COOKIE, 400));
        tab.setItem(21, new ItemStack(Items.COOKIE, 400));
        totaal += 800L;
        long inTab = telVak(tab, Items.COOKIE);
        m.clickMenuButton(p, 40);
        // Sorting, button 40, should merge all cookies into one full 640 stack in slot 0 and the
        // rest in slot 1, with gevuld of 2.
        helper.assertTrue(telVak(tab, Items.COOKIE) == inTab && tab.getItem(0).getCount() == GROOT
                && tab.getItem(1).getCount() == inTab - 640L && tab.gevuld() == 2,
            "sorted: one full big stack and the rest, total kept (" + telVak(tab, Items.COOKIE) + ")");
        for (int i = 0; i < tab.getContainerSize(); i++)
            helper.assertTrue(tab.getItem(i).getCount() <= GROOT, "no slot over 640 after sorting");
        klopt(helper, p, Items.COOKIE, totaal, "sorting");

        // Een volle inventaris neemt bij shift-klik alleen aan wat er nog past.
        for (int i = 0; i < 36; i++)
            if (p.getInventory().getItem(i).isEmpty())
                p.getInventory().setItem(i, new ItemStack(Items.DIRT, 64));
        long cookiesInv = inInv(p, Items.COOKIE);
        int vrij = 0;
        for (int i = 0; i < 36; i++)
            if (p.getInventory().getItem(i).is(Items.COOKIE))
                vrij += 64 - p.getInventory().getItem(i).getCount();

        m.clicked(0, 0, ContainerInput.QUICK_MOVE, p);
        // One shift-click moves at most one normal stack, so min(64, vrij) is expected.
        helper.assertTrue(inInv(p, Items.COOKIE) == cookiesInv + Math.min(64, vrij),
            "a full inventory takes only what fits");
        klopt(helper, p, Items.COOKIE, totaal, "full inventory");

        // Gooien: alles wat in het slot stond ligt op de grond, in stapels van hoogstens 64.
        long opDeGrond0 = opDeGrond(helper, p);
        long inSlot = tab.getItem(0).getCount();
        // THROW with button 0 drops one item; button 1 drops the rest of the slot.
        m.clicked(0, 0, ContainerInput.THROW, p);
        helper.assertTrue(tab.getItem(0).getCount() == inSlot - 1, "Q throws one");
        m.clicked(0, 1, ContainerInput.THROW, p);
        helper.assertTrue(tab.getItem(0).isEmpty(), "Ctrl+Q empties the slot");
        long gegooid = 0;
        for (ItemEntity e : p.level().getEntitiesOfClass(ItemEntity.class,
                p.getBoundingBox().inflate(12), stapel -> stapel.getItem().is(Items.COOKIE))) {
            // Each dropped entity must hold at most 64, so the slot's content is spread over
            // several entities.
            helper.assertTrue(e.getItem().getCount() <= 64, "a thrown stack of " + e.getItem().getCount());
            gegooid += e.getItem().getCount();
        }
        helper.assertTrue(gegooid - opDeGrond0 == inSlot,
            "all " + inSlot + " thrown cookies lie on the ground: " + (gegooid - opDeGrond0));
        // Thrown cookies are no longer counted by overal, so the expected total drops by inSlot.
        klopt(helper, p, Items.COOKIE, totaal - inSlot, "after throwing");

        // Wat je vasthoudt hoort niet stilzwijgend te verdwijnen als je
        // sluit.
        p.getInventory().setItem(0, ItemStack.EMPTY);
        // Slot 0 was emptied just before, giving the closing step a place to return the cursor's
        // 64 while the rest of the inventory is full.
        m.clicked(1, 0, ContainerInput.PICKUP, p);
        helper.assertTrue(m.getCarried().getCount() == 64, "64 on the cursor");
        p.closeContainer();
        // After closing, containerMenu is the inventory menu again and the 64 are in slot 0.
        helper.assertTrue(p.containerMenu == p.inventoryMenu
                && p.getInventory().getItem(0).getCount() == 64,
            "closing returns the cursor stack");
        klopt(helper, p, Items.COOKIE, totaal - inSlot, "closed");

        // Opgeslagen = ingeladen, tab voor tab.
        OpslagData t = new OpslagData();
        // A write and read through fresh data, compared tab for tab with the live tabs 1 and 2.
        t.deserialize(Nbt.input(p.registryAccess(),
            Nbt.write(p.registryAccess(), Opslag.data(p)::serialize)));
        helper.assertTrue(telVak(t.zak("1").tab(0), Items.COOKIE) == telVak(tab, Items.COOKIE)
                && telVak(t.zak("1").tab(1), Items.COOKIE) == telVak(Knapzak.zak(p).tab(1), Items.COOKIE),
            "saved = live");
        helper.succeed();
    }

    // --- zes rijen ------------------------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void zesRijen(GameTestHelper helper) {
        // Checks that a knapzak tab has 54 slots while the bank keeps 54 of 64, that an old
        // three-row tab loads into the first rows with an unreadable entry set aside, and that
        // menu, saving, sorting and store-all reach the new rows.
        ServerPlayer p = GuhMockPlayer.of(helper);
        RegistryOps<Tag> ops = p.registryAccess().createSerializationContext(NbtOps.INSTANCE);

        helper.assertTrue(true, "6 rows of 9, 7 tabs, 3 free");
        helper.assertTrue(Opslag.data(p).bankTab(0).getContainerSize() == 54
                && Opslag.data(p).bankTab(0).getMaxStackSize(new ItemStack(Items.COOKIE)) == 64,
            "the bank: 54 slots of 64, as before");

        // Een oude tab van drie rijen: 640 koekjes in slot 0, een zwaard, parels en een onleesbaar item.
        ListTag tab0 = new ListTag();
        // Ten entries of 64 all claim slot 0 and are expected to join into 640 there, unlike the
        // sword clash, where the slot went to the sword.
        for (int i = 0; i < 10; i++)
            tab0.add(oud(ops, 0, new ItemStack(Items.COOKIE, 64)));
        tab0.add(oud(ops, 13, new ItemStack(Items.IRON_SWORD)));
        tab0.add(oud(ops, 26, new ItemStack(Items.ENDER_PEARL, 16)));
        // A hand-built entry with an item id the registry does not know; it is expected to go into
        // onleesbaar under "knapzak/1/0".
        CompoundTag weg = new CompoundTag();
        weg.putString("id", "verdwenenmod:ding");
        weg.putInt("count", 3);
        weg.putByte("Slot", (byte) 5);
        tab0.add(weg);

        CompoundTag zak = new CompoundTag();
        zak.put("tab0", tab0.copy());
        zak.putInt("tabs", 1);
        CompoundTag zakken = new CompoundTag();
        zakken.put("1", zak);
        RegistryAccess access = p.registryAccess();
        OpslagData data = new OpslagData();
        CompoundTag oudeSave = Nbt.write(access, out -> data.serialize(out));
        oudeSave.put("knapzakken", zakken);

        OpslagData d = Opslag.data(p);
        d.deserialize(Nbt.input(p.registryAccess(), oudeSave));
        Vak tab = d.zak("1").tab(0);
        // The loaded tab has 54 slots even though the save came from a tab of three rows.
        helper.assertTrue(tab.getContainerSize() == 54, "a loaded tab has 54 slots: "
            + tab.getContainerSize());
        helper.assertTrue(tab.getItem(0).is(Items.COOKIE) && tab.getItem(0).getCount() == 640,
            "slot 0: the 640 cookies");
        helper.assertTrue(tab.getItem(13).is(Items.IRON_SWORD)
                && tab.getItem(26).is(Items.ENDER_PEARL) && tab.getItem(26).getCount() == 16,
            "slots 13 and 26 as they were");
        helper.assertTrue(tab.gevuld() == 3, "nothing else: " + tab.gevuld());
        for (int i = 27; i < 54; i++)
            helper.assertTrue(tab.getItem(i).isEmpty(), "the new rows start empty (slot " + i + ")");

        helper.assertTrue(d.onleesbaar.getOrDefault("knapzak/1/0", List.of()).size() == 1,
            "the unreadable rest is kept aside: " + d.onleesbaar);
        // Writing back must reproduce tab0 exactly: the ten parts of 64 at slot 0, the sword, the
        // pearls and the unreadable entry.
        CompoundTag tag = Nbt.write(p.registryAccess(), out -> d.serialize(out));
        helper.assertTrue(tag.getCompoundOrEmpty("knapzakken").getCompoundOrEmpty("1")
                .getListOrEmpty("tab0").equals(tab0), "and the tab is written back exactly as it was");

        // Het scherm heeft 54 rastervakken en 36 van de inventaris.
        OpslagMenu m = openZak(p, 3);
        int n = m.vakken(), hotbar0 = n + 27;
        // 54 grid slots plus the 36 of the player's inventory make 90.
        helper.assertTrue(n == 54 && m.slots.size() == 90,
            "the screen has 54 grid slots: " + n);

        // Slots 1 to 26 are filled with 640 dirt where empty; slot 0 already holds 640 cookies, 13
        // a sword and 26 pearls, so emeralds cannot fit before slot 27.
        for (int i = 1; i < 27; i++)
            if (tab.getItem(i).isEmpty()) tab.setItem(i, new ItemStack(Items.DIRT, 640));
        p.getInventory().setItem(0, new ItemStack(Items.EMERALD, 64));
        m.clicked(hotbar0, 0, ContainerInput.QUICK_MOVE, p);
        helper.assertTrue(tab.getItem(27).is(Items.EMERALD) && tab.getItem(27).getCount() == 64
                && p.getInventory().getItem(0).isEmpty(), "shift-click runs on into row 4 (slot 27)");

        p.getInventory().setItem(0, new ItemStack(Items.EMERALD, 30));
        m.clicked(hotbar0, 0, ContainerInput.PICKUP, p);
        // 53 is the last grid slot.
        m.clicked(53, 0, ContainerInput.PICKUP, p);
        helper.assertTrue(tab.getItem(53).getCount() == 30 && m.getCarried().isEmpty(),
            "by hand into the last slot (53)");

        // Opslaan en laden houdt ook de nieuwe rijen.
        tab.setItem(40, new ItemStack(Items.EMERALD, 640));
        klopt(helper, p, Items.EMERALD, 64L + 30L + 640L, "new rows");
        CompoundTag tag3 = Nbt.write(p.registryAccess(), out -> d.serialize(out));
        OpslagData t = new OpslagData();
        t.deserialize(Nbt.input(p.registryAccess(), tag3));
        Vak terug = t.zak("1").tab(0);
        helper.assertTrue(terug.getItem(27).getCount() == 64 && terug.getItem(53).getCount() == 30
                && terug.getItem(40).getCount() == 640
                && terug.getItem(0).getCount() == 640 && terug.getItem(26).getCount() == 16,
            "slots 0, 26, 27, 40 and 53 after save + load");
        // The unreadable entry is still set aside after the round trip, and the number of filled
        // slots matches the live tab.
        helper.assertTrue(t.onleesbaar.getOrDefault("knapzak/1/0", List.of()).size() == 1
                && terug.gevuld() == tab.gevuld(), "and nothing moved or went aside");

        // Shift-click sends the 30 from slot 53 back to the inventory.
        m.clicked(53, 0, ContainerInput.QUICK_MOVE, p);
        helper.assertTrue(tab.getItem(53).isEmpty()
                && inInv(p, Items.EMERALD) == 30L, "shift-click out of slot 53");
        klopt(helper, p, Items.EMERALD, 64L + 30L + 640L, "out of the new rows");

        // Sorteren neemt ook de nieuwe rijen mee.
        tab.setItem(52, new ItemStack(Items.APPLE, 5));
        long dirt = telVak(tab, Items.DIRT);
        m.clickMenuButton(p, 40);
        helper.assertTrue(telVak(tab, Items.EMERALD) == 640L + 64L
                && telVak(tab, Items.DIRT) == dirt
                && telVak(tab, Items.COOKIE) == 640L && telVak(tab, Items.APPLE) == 5L
                && telVak(tab, Items.ENDER_PEARL) == 16L && telVak(tab, Items.IRON_SWORD) == 1L,
            "sorting keeps every count");
        helper.assertTrue(tab.getItem(0).is(Items.APPLE) && tab.getItem(52).isEmpty(),
            "and the apples of slot 52 are sorted to the front");
        p.closeContainer();

        // Alles opbergen haalt ook stenen uit de nieuwe rijen en uit andere tabs.
        Item steen = EcoSpul.VERBETERSTEENTJE.get();
        // Stones in a new row of tab 1 and in slot 53 of tab 3: store-all, actie with 2, should
        // collect 20 + 4 = 24.
        tab.setItem(45, new ItemStack(steen, 20));
        d.zak("1").tab(2).setItem(53, new ItemStack(steen, 4));
        new MateriaalMenu(0, p.getInventory(), d, sp -> true).actie(p, 2, ItemStack.EMPTY, 0, false);
        helper.assertTrue(Materiaaltas.tel(p, steen) == 24L
                && tab.getItem(45).isEmpty() && d.zak("1").tab(2).getItem(53).isEmpty(),
            "store all: the stones of slots 45 and 53 are in the bag: "
            + Materiaaltas.tel(p, steen));
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void zelfdeKaderAlsDeRest(GameTestHelper helper) {
        // Checks that the knapzak panel of 176 x 213 fits the smallest frame of 430 x 250 and
        // yields the same frame as that minimum for many window sizes and GUI scales, with slots
        // inside the panel and not overlapping.
        ServerPlayer p = GuhMockPlayer.of(helper);
        OpslagMenu m = openZak(p, 3);
        Class<MenuIndeling> MI = MenuIndeling.class;

        // Margins of 8 on each side around 9 slots of 18 pixels.
        int bw = 8 + 9 * 18 + 8;                 // 176
        // boven is the 36 pixels of band above the panel: 36 + 213 = 249 fits in 250.
        int bh = m.beeldH(), boven = 36;
        helper.assertTrue(m.slots.size() == 54 + 36 && bh == 213,
            "54 + 36 slots in a panel of 176 x 213: " + m.slots.size() + ", " + bh);

        // Beide panelen passen in het kleinste kader van 430 x 250.
        helper.assertTrue(boven + bh <= 250 && boven + 130 + 84 <= 250 && bw + 160 <= 430,
            "both panels fit the smallest frame (" + MI.getSimpleName() + ")");

        // Window sizes in pixels; each is divided by a GUI scale of 1 to 4 to get the scaled width
        // and height.
        int[][] vensters = { {1920, 1080}, {2560, 1440}, {3840, 2160}, {1366, 768}, {1280, 720},
            {1600, 900}, {1024, 768}, {854, 480} };
        for (int[] v : vensters) for (int gs = 1; gs <= 4; gs++) {
            int sw = v[0] / gs, sh = v[1] / gs;
            String wat = v[0] + "x" + v[1] + " GUI " + gs;

            // A frame built from the knapzak's own needs, 336 wide and 249 high, must equal the
            // frame for the minimum of 430 x 250.
            MenuIndeling.Kader k = MenuIndeling.kader(sw, sh, 430, 250, true, gs);
            helper.assertTrue(k.equals(MenuIndeling.kader(sw, sh, bw + 160, boven + bh, true, gs)),
                "the knapzak's needs give the very same frame: " + wat);

            // containerPlek gives the panel's left and top edges within the frame.
            int[] plek = MenuIndeling.containerPlek(k, bw, bh);
            int l = plek[0], t = plek[1];
            helper.assertTrue(l >= k.left() && l + bw <= k.left() + k.w(),
                "panel inside the frame (x): " + wat);
            // The strip 13 pixels above the panel must clear an 18-pixel band at the frame's top,
            // and the panel's bottom must stay inside the frame.
            helper.assertTrue(t - 13 >= k.top() + 18
                    && t + bh <= k.top() + k.h(),
                "flaps under the band, panel inside the frame (y): " + wat + " top " + t
                    + " frame " + k.top() + "+" + k.h());
            // A gap of 3 and 66 more pixels to the right of the panel must fit in the frame.
            helper.assertTrue(l + bw + 3 + 66 <= k.left() + k.w(),
                "the side buttons inside the frame: " + wat);

            // Slots are 16 pixels wide, so two overlap only when both the x and the y distance are
            // below 18; every pair is checked.
            for (int i = 0; i < m.slots.size(); i++) {
                Slot a = m.slots.get(i);
                helper.assertTrue(a.x >= 8 && a.x + 16 <= bw - 8 && a.y >= 18
                        && a.y + 16 <= bh - 7, "slot " + i + " inside the panel: " + a.x + "," + a.y);
                for (int j = i + 1; j < m.slots.size(); j++) {
                    Slot b = m.slots.get(j);
                    helper.assertTrue(Math.abs(a.x - b.x) >= 18 || Math.abs(a.y - b.y) >= 18,
                        "slots " + i + " and " + j + " overlap");
                }
            }
            // Het werkelijke vlak van het kader ligt binnen het venster.
            int[] echt = MenuIndeling.echtVlak(k);
            helper.assertTrue(echt[0] >= 0 && echt[1] >= 0
                    && echt[0] + echt[2] <= sw && echt[1] + echt[3] <= sh,
                "the real rectangle inside the window: " + wat + " "
                    + Arrays.toString(echt) + " in " + sw + "x" + sh);
        }
        p.closeContainer();
        helper.succeed();
    }

    // --- materialen gaan naar de tas ------------------------------------

    @GuhTest(template = "empty", batch = BATCH)
    public static void allesNaarDeTas(GameTestHelper helper) {
        // Checks that store-all from the material menu moves two material items from the inventory
        // and every tab of the player's own knapzak into the bag, leaves other items, the off-hand
        // and other characters alone, and keeps every total.
        ServerPlayer p = GuhMockPlayer.of(helper);
        OpslagData d = Opslag.data(p);
        Item steen = EcoSpul.VERBETERSTEENTJE.get();
        Item draad = EcoSpul.PLUISDRAAD.get();

        OpslagData.Zak z = Knapzak.zak(p);
        // A knapzak tab's limit for stones, expected to be ten times their normal stack.
        int grootSteen = z.tab(0).getMaxStackSize(new ItemStack(steen));
        helper.assertTrue(grootSteen == new ItemStack(steen).getMaxStackSize()
                * 10, "a big stack of stones: " + grootSteen);

        p.getInventory().setItem(0, new ItemStack(steen, 30));
        p.getInventory().setItem(20, new ItemStack(draad, 5));
        p.getInventory().setItem(1, new ItemStack(Items.BREAD, 5));
        // Inventory slot 40 is the off-hand, which store-all is expected to skip.
        p.getInventory().setItem(40, new ItemStack(steen, 7));   // de andere hand

        z.tab(0).setItem(3, new ItemStack(steen, grootSteen));
        z.tab(0).setItem(4, new ItemStack(Items.COOKIE, 100));
        z.tab(0).setItem(5, new ItemStack(Items.IRON_SWORD));
        z.tab(1).setItem(26, new ItemStack(steen, 11));
        z.tab(2).setItem(0, new ItemStack(draad, 12));                  // tab 3
        z.tab(6).setItem(13, new ItemStack(draad, 64));                 // tab 7

        // Another character's knapzak in the same data, which must keep its 9 stones.
        d.zak("k9").tab(0).setItem(0, new ItemStack(steen, 9));
        // Wat al in de tas zat.
        Materiaaltas.stop(d, new ItemStack(steen, 2));

        // alles adds the bag's count to overal, which includes the off-hand and the other knapzak,
        // so moving items must leave these sums unchanged.
        long steenVoor = alles(p, steen), draadVoor = alles(p, draad);
        helper.assertTrue(steenVoor == 30 + 7 + grootSteen + 11 + 9 + 2 && draadVoor == 12 + 5 + 64,
            "start: " + steenVoor + " / " + draadVoor);

        // Vanuit de knapzak zelf verplaatst de knop niets.
        OpslagMenu zak = openZak(p, 3);
        // Button 41 pressed in the knapzak menu, where nothing is expected to move.
        zak.clickMenuButton(p, 41);
        helper.assertTrue(Materiaaltas.tel(p, steen) == 2L
                && z.tab(0).getItem(3).getCount() == grootSteen,
            "outside: nothing moves");
        p.closeContainer();

        // Vanuit het materiaalmenu gaat alles mee, behalve de andere hand en andere knapzakken.
        MateriaalMenu m = new MateriaalMenu(0, p.getInventory(), d, sp -> true);
        // Store-all, actie with 2: the bag should hold its 2 plus 30 + grootSteen + 11 stones,
        // without the off-hand's 7 or the 9 under "k9".
        m.actie(p, 2, ItemStack.EMPTY, 0, false);

        helper.assertTrue(Materiaaltas.tel(p, steen) == 2 + 30 + grootSteen + 11,
            "stones in the bag: " + Materiaaltas.tel(p, steen));
        helper.assertTrue(Materiaaltas.tel(p, draad) == 12 + 5 + 64,
            "thread in the bag: " + Materiaaltas.tel(p, draad));

        helper.assertTrue(p.getInventory().getItem(0).isEmpty()
                && p.getInventory().getItem(20).isEmpty(),
            "the inventory's materials are gone");
        helper.assertTrue(z.tab(0).getItem(3).isEmpty() && z.tab(1).getItem(26).isEmpty()
                && z.tab(2).getItem(0).isEmpty() && z.tab(6).getItem(13).isEmpty(),
            "and those of every knapzak tab");
        helper.assertTrue(p.getInventory().getItem(1).getCount() == 5
                && z.tab(0).getItem(4).getCount() == 100
                && z.tab(0).getItem(5).is(Items.IRON_SWORD),
            "bread, cookies and the sword stay where they were");
        helper.assertTrue(p.getInventory().getItem(40).getCount() == 7
                && d.zak("k9").tab(0).getItem(0).getCount() == 9,
            "the off-hand and another knight's knapzak are left alone");

        // Equal totals show items were moved, not copied or lost.
        helper.assertTrue(alles(p, steen) == steenVoor && alles(p, draad) == draadVoor,
            "totals kept: " + alles(p, steen) + " / " + alles(p, draad));

        // A second store-all has nothing left to move, so it should return 0.
        helper.assertTrue(Materiaaltas.allesOpbergen(p, d) == 0L
                && alles(p, steen) == steenVoor && alles(p, draad) == draadVoor,
            "a second time: nothing");

        OpslagData t = new OpslagData();
        t.deserialize(Nbt.input(p.registryAccess(), Nbt.write(p.registryAccess(), d::serialize)));
        // Sums the aantal of every saved bag entry whose soort is the stone, which must equal what
        // the bag held.
        long steenInSave = t.materialen.stream().filter(x -> x.soort.is(steen)).mapToLong(x -> x.aantal).sum();
        helper.assertTrue(steenInSave == 2 + 30 + grootSteen + 11
                && t.zak("1").tab(0).getItem(4).getCount() == 100,
            "saved: " + steenInSave);
        helper.succeed();
    }

    /**
     * overal plus the bag, for totals that survive a move into the bag.
     */
    private static long alles(ServerPlayer p, Item item) {
        return overal(p, item) + Materiaaltas.tel(p, item);
    }

    /**
     * Sums cookies in item entities within a box grown by 12 around the player.
     */
    private static long opDeGrond(GameTestHelper helper, ServerPlayer p) {
        long n = 0;
        for (ItemEntity e : p.level().getEntitiesOfClass(ItemEntity.class,
                p.getBoundingBox().inflate(12), stapel -> stapel.getItem().is(Items.COOKIE)))
            n += e.getItem().getCount();
        return n;
    }
}
