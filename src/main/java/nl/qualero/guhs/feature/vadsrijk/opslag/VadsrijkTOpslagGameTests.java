/*
 * Game tests for the Vadsrijk storage: the knapzak menu, the bank and the material bag. Each test
 * makes a mock player, places items directly or through menu clicks, and then checks the result
 * with assertions. Most checks compare item totals from overal before and after an action, so a
 * menu step that copies or loses items fails the test. The tests also round-trip the storage
 * through NBT, and swap the static Opslag.KARAKTER to check per-character data. tabsPerKarakter
 * restores that static in a finally block so the swap cannot leak into other tests in the same
 * batch.
 */
package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoItems;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.kern.Inventaris;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.storage.Nbt;

/**
 * Proeven voor de opslag van Vadsrijk: knapzak, bank en materiaaltas.
 */
public class VadsrijkTOpslagGameTests {

    /**
     * Every test below uses this batch name, so the framework groups them together.
     */
    private static final String BATCH = "vadsrijk_t_opslag";

    /** Telt een item overal: materiaaltas, inventaris, muis, knapzakken en bank. */
    private static long overal(ServerPlayer p, Item item) {
        // Sums five places: the material bag, every inventory slot, the stack on the cursor, every
        // tab of every character's knapzak, and every bank tab. It returns a long because bag
        // counts can pass the int range, as bewarenEnLaden shows with 5,000,000,000.
        long n = Materiaaltas.tel(p, item);
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        }
        if (p.containerMenu.getCarried().is(item)) n += p.containerMenu.getCarried().getCount();
        OpslagData d = Opslag.data(p);
        for (OpslagData.Zak z : d.knapzakken.values()) {
            for (Vak v : z.tabs) n += telVak(v, item);
        }
        for (Vak v : d.bank) n += telVak(v, item);
        return n;
    }

    /**
     * Adds the counts of every slot holding the item, so an empty Vak gives 0.
     */
    private static long telVak(Vak v, Item item) {
        long n = 0;
        for (int i = 0; i < v.getContainerSize(); i++) {
            if (v.getItem(i).is(item)) n += v.getItem(i).getCount();
        }
        return n;
    }

    /** Opent de knapzak van de speler via openMenu. */
    private static OpslagMenu openZak(ServerPlayer p, int tabs) {
        // The menu gets a fixed tab count from the tabs argument instead of the player's unlocks,
        // so each test chooses how many tabs are open. The access check always passes.
        OpslagData.Zak z = Knapzak.zak(p);
        p.openMenu(new SimpleMenuProvider(
                (id, inv, pl) -> new OpslagMenu(id, inv, 0, 6, 7,
                        z::tab, () -> tabs, sp -> true, new CompoundTag(), null, 0),
                Component.literal("test")));
        // openMenu makes the new menu the player's containerMenu, so the cast returns the menu
        // just built.
        return (OpslagMenu) p.containerMenu;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void geenDupeInHetScherm(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        p.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 64));
        p.getInventory().setItem(1, new ItemStack(Items.DIAMOND, 10));
        OpslagMenu m = openZak(p, 2);
        // Storage slots come first in the menu, followed by the 27 main inventory slots. That
        // makes n + 27 the first hotbar slot, which is inventory slot 0 holding the 64 diamonds.
        int n = m.vakken();
        int hotbar0 = n + 27;

        // Eén stapel het scherm in, met shift-klikken.
        helper.assertTrue(overal(p, Items.DIAMOND) == 74, "start 74");
        // The starting total is 64 + 10 = 74, and every later check compares against that number
        // until sorting.
        m.quickMoveStack(p, hotbar0);
        helper.assertTrue(overal(p, Items.DIAMOND) == 74
                        && telVak(Knapzak.zak(p).tab(0), Items.DIAMOND) == 64,
                "shift-click in");

        // De stapel op de muis, naar de andere tab, daar neerleggen.
        m.clicked(0, 0, ContainerInput.PICKUP, p);
        // The picked-up stack now sits only on the cursor, and overal still counts it through
        // getCarried.
        helper.assertTrue(m.getCarried().getCount() == 64 && overal(p, Items.DIAMOND) == 74,
                "carrying 64");
        // Button id 1 selects the second tab (index 1), and the call returns true when the switch
        // happens.
        helper.assertTrue(m.clickMenuButton(p, 1) && m.huidigeTab() == 1, "switched to tab 2");
        // After the switch, menu slot 5 refers to slot 5 of tab 1, not of tab 0.
        m.clicked(5, 0, ContainerInput.PICKUP, p);
        helper.assertTrue(m.getCarried().isEmpty()
                        && telVak(Knapzak.zak(p).tab(1), Items.DIAMOND) == 64
                        && overal(p, Items.DIAMOND) == 74,
                "put down in tab 2");
        // Tab 4 is op slot; de knop doet niets.
        helper.assertTrue(!m.clickMenuButton(p, 3) && m.huidigeTab() == 1,
                "locked tab refused");

        // De helft loshalen laat de helft op de muis.
        m.clicked(5, 1, ContainerInput.PICKUP, p);
        // A right-click (button 1) on the stack of 64 lifts half: 32 on the cursor and 32 left in
        // the slot.
        helper.assertTrue(m.getCarried().getCount() == 32 && overal(p, Items.DIAMOND) == 74,
                "half on the cursor");
        // Shift-klikken terwijl je iets vasthoudt mag niets verwijderen.
        m.quickMoveStack(p, 5);
        // Moving the slot's remaining 32 with shift while 32 are held must keep all 74 counted
        // somewhere.
        helper.assertTrue(overal(p, Items.DIAMOND) == 74, "rest moved out while carrying");

        // PICKUP_ALL en swappen: niets verdwijnt.
        m.clicked(n, 0, ContainerInput.PICKUP_ALL, p);
        helper.assertTrue(overal(p, Items.DIAMOND) == 74, "pick-all keeps the total");
        // SWAP with button 2 swaps menu slot 7 with hotbar slot 2.
        m.clicked(7, 2, ContainerInput.SWAP, p);
        helper.assertTrue(overal(p, Items.DIAMOND) == 74, "hotbar swap keeps the total");

        // Sorteren houdt het totaal gelijk.
        Knapzak.zak(p).tab(1).setItem(10, new ItemStack(Items.DIAMOND, 3));
        // setItem replaces whatever these slots held, so the total is measured again instead of
        // being assumed from 74 plus 6.
        Knapzak.zak(p).tab(1).setItem(20, new ItemStack(Items.DIAMOND, 3));
        long voorSort = overal(p, Items.DIAMOND);
        // The test uses button id 40 as the sort action.
        m.clickMenuButton(p, 40);
        helper.assertTrue(overal(p, Items.DIAMOND) == voorSort, "sorting keeps the total");

        // Dichtdoen legt de muis weg; niets gaat verloren.
        m.clicked(0, 0, ContainerInput.PICKUP, p);
        // The cursor holds the stack picked up just before, so closing must return it without loss
        // and go back to the inventory menu.
        p.closeContainer();
        helper.assertTrue(p.containerMenu == p.inventoryMenu
                        && overal(p, Items.DIAMOND) == voorSort,
                "closing returns the cursor item");

        // Opslaan en weer inladen geeft dezelfde inhoud.
        OpslagData d = Opslag.data(p);
        // A fresh OpslagData loaded from the written tag shows what would survive a save and load.
        OpslagData terug = new OpslagData();
        terug.deserialize(Nbt.input(p.registryAccess(),
                Nbt.write(p.registryAccess(), d::serialize)));
        long opgeslagen = 0;
        // All loaded tabs of zak "1" are summed, but only live tabs 0 and 1 are compared, because
        // the 2-tab menu only reached those.
        for (Vak v : terug.zak("1").tabs) opgeslagen += telVak(v, Items.DIAMOND);
        helper.assertTrue(opgeslagen == telVak(d.zak("1").tab(0), Items.DIAMOND)
                        + telVak(d.zak("1").tab(1), Items.DIAMOND),
                "saved = live");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void wisselMetSchermOpen(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        SpelerData d = Spelers.data(p);
        // Switching to the Vadsrijk inventory first makes the later naarThuis the swap under test.
        Inventaris.naarRijk(p);
        p.getInventory().setItem(3, new ItemStack(Items.EMERALD, 20));
        OpslagMenu m = openZak(p, 1);
        // vakken() + 27 + 3 is hotbar slot 3, which holds the 20 emeralds moved into the knapzak.
        m.quickMoveStack(p, m.vakken() + 27 + 3);
        // Seven extra emeralds go straight into slot 1, then get picked up, so the swap below
        // happens with 7 on the cursor.
        Knapzak.zak(p).tab(0).setItem(1, new ItemStack(Items.EMERALD, 7));
        m.clicked(1, 0, ContainerInput.PICKUP, p);
        helper.assertTrue(m.getCarried().getCount() == 7, "carrying 7");

        // The swap runs while the storage screen is still open and the cursor is full.
        Inventaris.naarThuis(p);
        helper.assertTrue(p.containerMenu == p.inventoryMenu,
                "the storage screen was closed by the swap");
        int inStash = 0;
        // Each saved stash tag is parsed back into a stack, and the emeralds in it are counted.
        // Only the 7 from the cursor should be there, because the 20 stay in the knapzak.
        for (CompoundTag t : d.rijkInventaris) {
            ItemStack s = Nbt.parseStack(p.registryAccess(), t);
            if (s.is(Items.EMERALD)) inStash += s.getCount();
        }
        helper.assertTrue(inStash == 7, "the cursor's 7 went into the Vadsrijk stash with the "
                + "inventory (" + inStash + ")");
        helper.assertTrue(telVak(Knapzak.zak(p).tab(0), Items.EMERALD) == 20,
                "the knapzak keeps its 20");

        // Buiten Vadsrijk bestaat geen van deze opslag.
        helper.assertTrue(!Opslag.magOpenen(p) && !Knapzak.open(p) && !Bank.open(p)
                        && !MateriaalMenu.open(p),
                "outside: no storage opens");
        // From here on the player is outside Vadsrijk after naarThuis, so the bag must refuse to
        // store materials.
        ItemStack steen = new ItemStack(EcoSpul.VERBETERSTEENTJE.get(), 5);
        Materiaaltas.geef(p, steen);
        helper.assertTrue(Materiaaltas.tel(p, EcoSpul.VERBETERSTEENTJE.get()) == 0
                        && p.getInventory().countItem(EcoSpul.VERBETERSTEENTJE.get()) == 5,
                "outside: a material goes into the normal inventory");
        // allesOpbergen returns how many it stored, and 0 means the five stones stayed in the
        // inventory.
        helper.assertTrue(Materiaaltas.allesOpbergen(p) == 0
                        && p.getInventory().countItem(EcoSpul.VERBETERSTEENTJE.get()) == 5,
                "outside: 'store all' does nothing");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void bewarenEnLaden(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        OpslagData d = Opslag.data(p);

        // A custom name and a damage of 9 check that item components survive a save and load, not
        // just the item and count.
        ItemStack naam = new ItemStack(Items.IRON_SWORD);
        naam.set(DataComponents.CUSTOM_NAME, Component.literal("Knuffelzwaard"));
        naam.setDamageValue(9);
        d.zak("1").tab(0).setItem(4, naam.copy());
        // Tab 2, slot 26 tests a tab and slot beyond the first ones.
        d.zak("1").tab(2).setItem(26, new ItemStack(Items.COOKIE, 33));
        d.zak("1").bronnen.add("zone4");
        d.zak("1").gekocht = true;
        d.zak("2").tab(0).setItem(0, new ItemStack(Items.APPLE, 2));
        // Bank tab 1, slot 53 does the same for the bank.
        d.bankTab(1).setItem(53, new ItemStack(Items.GOLD_INGOT, 64));
        d.bankGekocht = 2;
        d.autoUit = true;
        // Two stacks of the same crystal kind, but with different second arguments (0 and 2),
        // which the test treats as qualities. They must stay as two material entries, which
        // together with the thread make the 3 counted below.
        Materiaaltas.stop(d, Kristallen.stack(Kristallen.SOORTEN.keySet().iterator().next(), 0, 50));
        Materiaaltas.stop(d, Kristallen.stack(Kristallen.SOORTEN.keySet().iterator().next(), 2, 3));
        // The entry is added to the list directly instead of through stop, to give it a count
        // beyond Integer.MAX_VALUE (2,147,483,647).
        OpslagData.Materiaal veel = new OpslagData.Materiaal(
                new ItemStack(EcoSpul.PLUISDRAAD.get()), 5_000_000_000L);
        d.materialen.add(veel);

        // Een spul dat nu niet inlaadbaar is moet blijven voor wanneer wel.
        CompoundTag weg = new CompoundTag();
        weg.putString("id", "verdwenenmod:ding");
        weg.putInt("count", 3);
        weg.putByte("Slot", (byte) 2);
        CompoundTag tag = Nbt.write(p.registryAccess(), d::serialize);
        // getCompoundOrEmpty and getListOrEmpty can hand back new empty tags, so both are put back
        // explicitly. That way the added entry ends up in tag even if the keys were missing.
        CompoundTag bank = tag.getCompoundOrEmpty("bank");
        ListTag tab0 = bank.getListOrEmpty("tab0");
        tab0.add(weg);
        bank.put("tab0", tab0);
        tag.put("bank", bank);

        OpslagData t = new OpslagData();
        t.deserialize(Nbt.input(p.registryAccess(), tag));
        ItemStack z = t.zak("1").tab(0).getItem(4);
        helper.assertTrue(ItemStack.matches(z, naam) && z.getDamageValue() == 9,
                "knapzak item with components");
        helper.assertTrue(t.zak("1").tab(2).getItem(26).getCount() == 33
                        && t.zak("2").tab(0).getItem(0).is(Items.APPLE),
                "both characters' knapzak");
        helper.assertTrue(t.zak("1").gekocht && t.zak("1").bronnen.contains("zone4"),
                "unlocks kept");
        helper.assertTrue(t.bankTab(1).getItem(53).getCount() == 64
                        && t.bankGekocht == 2 && t.autoUit,
                "bank + settings");
        helper.assertTrue(t.materialen.size() == 3,
                "3 material kinds (crystal qualities apart): " + t.materialen.size());
        helper.assertTrue(t.materialen.stream().anyMatch(m -> m.aantal == 5_000_000_000L),
                "a count beyond int");
        // The unresolvable entry is expected under the key "bank/0" rather than being dropped.
        helper.assertTrue(t.onleesbaar.getOrDefault("bank/0", List.of()).size() == 1,
                "the unreadable item is kept aside");

        // Serializing the loaded data again must write the kept entry back with its original id.
        CompoundTag weer = Nbt.write(p.registryAccess(), t::serialize);
        helper.assertTrue(weer.getCompoundOrEmpty("bank").getListOrEmpty("tab0").stream()
                        .anyMatch(x -> x instanceof CompoundTag c
                                && c.getStringOr("id", "").equals("verdwenenmod:ding")),
                "and written back unchanged");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void materiaaltas(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        OpslagData d = Opslag.data(p);
        EcoItems.Uitleg steen = EcoSpul.VERBETERSTEENTJE.get();
        helper.assertTrue(Materiaaltas.isMateriaal(new ItemStack(steen))
                        && !Materiaaltas.isMateriaal(new ItemStack(Items.BREAD)),
                "what is a material");

        // 64 + 64 + 2 = 130 in a single entry, because the bag merges same-kind stacks with no
        // stack size limit.
        Materiaaltas.stop(d, new ItemStack(steen, 64));
        Materiaaltas.stop(d, new ItemStack(steen, 64));
        Materiaaltas.stop(d, new ItemStack(steen, 2));
        helper.assertTrue(d.materialen.size() == 1
                        && Materiaaltas.tel(p, steen) == 130, "one kind, 130");
        p.getInventory().setItem(0, new ItemStack(steen, 10));
        // With 10 more in the inventory, EcoUtil.tel sees 130 + 10 = 140.
        helper.assertTrue(EcoUtil.tel(p.getInventory(), steen) == 140,
                "EcoUtil.tel = inventory + bag");

        // Taking 15 empties the 10 in the inventory first and then takes 5 from the bag, leaving
        // 125.
        EcoUtil.neem(p.getInventory(), steen, 15);
        helper.assertTrue(p.getInventory().getItem(0).isEmpty()
                        && Materiaaltas.tel(p, steen) == 125,
                "EcoUtil.neem: 10 from the inventory, 5 from the bag");
        // Asking for 126 when 125 exist returns false and leaves the count unchanged, so no
        // partial take happens.
        helper.assertTrue(!Opslag.neem(p, steen, 126) && Materiaaltas.tel(p, steen) == 125,
                "not enough: nothing taken");
        // Taking exactly 125 removes the kind's entry from materialen entirely.
        helper.assertTrue(Opslag.neem(p, steen, 125)
                        && Materiaaltas.tel(p, steen) == 0 && d.materialen.isEmpty(),
                "all taken, kind gone");

        // Alleen wat op de muis past gaat mee.
        Materiaaltas.stop(d, new ItemStack(steen, 200));
        // The menu is built directly and never opened, so its cursor belongs only to m.
        MateriaalMenu m = new MateriaalMenu(0, p.getInventory(), d, sp -> true);
        // Taking without shift moves at most one stack of default maximum size onto the cursor,
        // and the rest stays counted in the bag.
        m.actie(p, 0, new ItemStack(steen), 0, false);
        helper.assertTrue(m.getCarried().getCount() == steen.getDefaultMaxStackSize()
                        && Materiaaltas.tel(p, steen) == 200 - steen.getDefaultMaxStackSize(),
                "one stack on the cursor");
        // A click with an empty target while holding the stones puts them back, restoring 200.
        m.actie(p, 0, ItemStack.EMPTY, 0, false);
        helper.assertTrue(m.getCarried().isEmpty() && Materiaaltas.tel(p, steen) == 200,
                "cursor back in");

        // Een volle inventaris: niets verdwijnt bij een poging
        // weg te halen wat er niet in past.
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Items.DIRT, 64));
        // A shift-take with all 36 slots full of dirt has nowhere to put anything, so all 200 must
        // stay in the bag.
        m.actie(p, 0, new ItemStack(steen), 0, true);
        helper.assertTrue(Materiaaltas.tel(p, steen) == 200,
                "shift-take into a full inventory: nothing lost, all still in the bag");

        m.setCarried(new ItemStack(Items.BREAD, 3));
        // Bread is not a material, so the click neither stores it nor adds an entry.
        m.actie(p, 1, ItemStack.EMPTY, 0, false);
        helper.assertTrue(m.getCarried().getCount() == 3 && d.materialen.size() == 1,
                "bread stays on the cursor");
        // The cursor is cleared so the shift-click below starts from an empty cursor.
        m.setCarried(ItemStack.EMPTY);

        // Shift-klikken uit de inventaris wordt opgeslagen.
        p.getInventory().setItem(5, new ItemStack(EcoSpul.PLUISDRAAD.get(), 12));
        // The test expects menu slot 32 to be inventory slot 5, and the 12 threads there to move
        // entirely into the bag.
        m.quickMoveStack(p, 32);
        helper.assertTrue(p.getInventory().getItem(5).isEmpty()
                        && Materiaaltas.tel(p, EcoSpul.PLUISDRAAD.get()) == 12,
                "shift-click stores");

        // Kristallen: elke kwaliteit telt apart.
        String soort = Kristallen.SOORTEN.keySet().iterator().next();
        // Stacks of quality 0 and 1 of one kind are counted separately by tel, which matches on
        // the stack passed in.
        Materiaaltas.stop(d, Kristallen.stack(soort, 0, 4));
        Materiaaltas.stop(d, Kristallen.stack(soort, 1, 1));
        helper.assertTrue(Materiaaltas.tel(p, Kristallen.stack(soort, 0, 1)) == 4
                        && Materiaaltas.tel(p, Kristallen.stack(soort, 1, 1)) == 1,
                "qualities apart");
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void tabsPerKarakter(GameTestHelper helper) {
        ServerPlayer p = GuhMockPlayer.of(helper);
        // KARAKTER is static and shared, so the original is saved here and restored in finally,
        // even when an assertion fails.
        Function<ServerPlayer, String> oud = Opslag.KARAKTER;
        try {
            int basis = Knapzak.tabs(p);
            helper.assertTrue(basis == 3, "a new character has 3 tabs: " + basis);
            // The first unlock from a source returns true and adds a tab (3 to 4). A repeat
            // returns false and adds nothing.
            helper.assertTrue(Knapzak.ontgrendel(p, "test_a")
                            && !Knapzak.ontgrendel(p, "test_a")
                            && Knapzak.tabs(p) == basis + 1,
                    "a source counts once");
            // The base 3, the four test sources and the bought flag together would pass 7 if each
            // added one, and the assertion expects the count held at 7.
            Knapzak.zak(p).gekocht = true;
            Knapzak.ontgrendel(p, "test_b");
            Knapzak.ontgrendel(p, "test_c");
            Knapzak.ontgrendel(p, "test_d");
            helper.assertTrue(Knapzak.tabs(p) == 7, "capped at 7");

            Knapzak.zak(p).tab(0).setItem(0, new ItemStack(Items.CAKE));
            // Under character key "2" the knapzak is a new one, with the base 3 tabs and none of
            // the cake.
            Opslag.KARAKTER = sp -> "2";
            helper.assertTrue(Knapzak.tabs(p) == 3
                            && Knapzak.zak(p).tab(0).isEmpty(),
                    "character 2 has its own knapzak");
            // The bell is stored while character "2" is active and read back under the original
            // key, which shows the bank is not per character.
            Opslag.data(p).bankTab(0).setItem(0, new ItemStack(Items.BELL));
            Opslag.KARAKTER = oud;
            helper.assertTrue(Opslag.data(p).bankTab(0).getItem(0).is(Items.BELL),
                    "the bank is shared by the characters");

            helper.assertTrue(Bank.tabs(p) == 1, "bank: 1 tab");
            // Bought tabs of 99 must be limited to 5 bank tabs.
            Opslag.data(p).bankGekocht = 99;
            helper.assertTrue(Bank.tabs(p) == 5, "bank capped");
            helper.assertTrue(Bank.isBankier("bankier")
                            && Bank.isBankier("z2_veilingmeester"),
                    "the hub bankers are registered");
        } finally {
            // Restores the real character lookup for the tests that run after this one.
            Opslag.KARAKTER = oud;
        }
        helper.succeed();
    }
}
