/*
 * Shows one tab of a backpack or bank at a time. The slots point at an inner Container, which
 * passes each call on to the current tab's Vak on the server or to a private Vak on the client.
 * Two data slots keep the client in step: one holds the selected tab and one holds the number of
 * unlocked tabs. The server constructor takes suppliers for tabs, unlock count, validity and
 * buying. The client constructor reads the opening buffer in the order that schrijf writes it.
 * Button clicks switch tabs, sort, buy and store materials, and click overrides deal with stacks
 * above an item's normal maximum.
 */
package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * De knapzak en de bank: één container met tabs en knoppen.
 *
 * • De inhoud zit niet in de menuvakken maar in de {@link Vak} zelf: bij een
 *   tabwissel wordt alleen gewisseld waar de vakken naar wijzen.
 * • Grote stapels gaan via {@link GrootSlot}.
 */
public final class OpslagMenu extends AbstractContainerMenu {

    public static final int KNAPZAK = 0;
    public static final int BANK = 1;

    // Knop-ids voor clickMenuButton.
    public static final int KNOP_TAB = 0;             // 0..maxTabs
    public static final int KNOP_KOOP = 20;
    public static final int KNOP_SORTEER = 40;
    public static final int KNOP_MATERIALEN = 41;
    public static final int KNOP_TAS = 42;
    public static final int KNOP_VIP_GEZIEN = 43;

    public final int soort;
    public final int rijen;
    public final int maxTabs;
    public final int stapelFactor;
    /** Extra gegevens voor de weergave. */
    public final CompoundTag info;

    private final Zicht zicht;
    private final DataSlot huidig = DataSlot.standalone();
    private final DataSlot open = DataSlot.standalone();

    /** Server: de vakken per tab. Client: null (alles loopt via het zicht). */
    @Nullable
    private final IntFunction<Vak> tabVan;
    @Nullable
    private final IntSupplier ontgrendeld;
    @Nullable
    private final Predicate<ServerPlayer> geldig;
    @Nullable
    private final Runnable koop;

    public static final int BEELD_B = 176;

    /** Server-menu: de echte vakken en knoppen. */
    public OpslagMenu(int id, Inventory inv, int soort, int rijen, int maxTabs,
                      IntFunction<Vak> tabVan, IntSupplier ontgrendeld, Predicate<ServerPlayer> geldig,
                      CompoundTag info, @Nullable Runnable koop, int startTab) {
        super(OpslagRegistry.OPSLAG_MENU.get(), id);
        this.soort = soort;
        this.rijen = rijen;
        this.maxTabs = maxTabs;
        this.tabVan = tabVan;
        this.ontgrendeld = ontgrendeld;
        this.geldig = geldig;
        this.info = info;
        this.koop = koop;
        // Only the backpack gets a factor above 1, so only it uses GrootSlot and the
        // oversized-stack click handling.
        this.stapelFactor = soort == KNAPZAK ? 10 : 1;
        // The server view has no container of its own, so every slot access goes to tabVan for the
        // current tab.
        this.zicht = new Zicht(rijen * 9, null);

        // Keeps the start tab among the unlocked tabs: startTab 5 with 3 unlocked gives 2, and a
        // negative start gives 0; with 0 unlocked, min gives -1 and max raises it to 0.
        huidig.set(Math.max(0, Math.min(startTab, ontgrendeld.getAsInt() - 1)));
        open.set(ontgrendeld.getAsInt());
        bouw(inv);
    }

    /** Client-menu: bouwt zichzelf uit wat in de openingsbuf zit. */
    public OpslagMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        super(OpslagRegistry.OPSLAG_MENU.get(), id);
        // These reads must stay in the same order as the writes in schrijf, or every later field
        // is decoded wrongly.
        this.soort = buf.readVarInt();
        this.rijen = buf.readVarInt();
        this.maxTabs = buf.readVarInt();
        this.info = ByteBufCodecs.COMPOUND_TAG.decode(buf);
        this.tabVan = null;
        this.ontgrendeld = null;
        this.geldig = null;
        this.koop = null;
        this.stapelFactor = soort == KNAPZAK ? 10 : 1;
        // The client view gets its own Vak of rijen*9 slots, which the menu sync fills from the
        // server.
        this.zicht = new Zicht(rijen * 9, new Vak(rijen * 9, stapelFactor));
        bouw(inv);
    }

    /**
     * Wat {@link #OpslagMenu(int, Inventory, RegistryFriendlyByteBuf)}
     * verwacht, in precies die volgorde.
     */
    public static void schrijf(RegistryFriendlyByteBuf buf, int soort, int rijen, int maxTabs, CompoundTag info) {
        buf.writeVarInt(soort);
        buf.writeVarInt(rijen);
        buf.writeVarInt(maxTabs);
        ByteBufCodecs.COMPOUND_TAG.encode(buf, info);
    }

    private void bouw(Inventory inv) {
        for (int r = 0; r < rijen; r++) {
            for (int c = 0; c < 9; c++) {
                // Slot index c + r*9 on an 18-pixel grid: row 1, column 2 is index 11 at x 44, y
                // 36.
                addSlot(stapelFactor > 1
                        ? new GrootSlot(zicht, c + r * 9, 8 + c * 18, 18 + r * 18)
                        : new Slot(zicht, c + r * 9, 8 + c * 18, 18 + r * 18));
            }
        }
        // The player slots come after the storage slots, so any index of vakken() or higher is a
        // player slot; quickMoveStack and clicked depend on this.
        addStandardInventorySlots(inv, 8, invY());
        addDataSlot(huidig);
        addDataSlot(open);
    }

    /** Y waar de spelersinventaris begint. */
    public int invY() {
        // The gap below the grid differs by kind: 6 backpack rows give 18+108+4 = 130, while a
        // bank gives 139.
        return 18 + rijen * 18 + (soort == KNAPZAK ? 4 : 13);
    }

    /** Totale hoogte van het scherm. */
    public int beeldH() {
        return invY() + 83;
    }

    public int huidigeTab() {
        return huidig.get();
    }

    public int openTabs() {
        return open.get();
    }

    public int vakken() {
        return rijen * 9;
    }

    @Override
    public boolean clickMenuButton(Player player, int knop) {
        // The client menu has no tabVan, so buttons are only acted on by the server.
        if (!(player instanceof ServerPlayer sp) || tabVan == null || ontgrendeld == null || !stillValid(player)) return false;
        // Button ids from KNOP_TAB up to maxTabs-1 choose tab knop - KNOP_TAB, and the unlock
        // count is checked again here at click time.
        if (knop >= KNOP_TAB && knop < KNOP_TAB + maxTabs) {
            if (knop - KNOP_TAB >= ontgrendeld.getAsInt()) return false; // tab nog niet ontgrendeld
            resetQuickCraft(); // een lopende sleepactie mag niet over de tabwissel heen
            huidig.set(knop - KNOP_TAB);
            // Sends the new tab index and the contents of the newly shown tab.
            broadcastChanges();
            return true;
        }
        // If koop is null, no later branch matches 20 and the method returns false.
        if (knop == KNOP_KOOP && koop != null) {
            koop.run();
            return true;
        }
        if (knop == KNOP_SORTEER) {
            // Sorts only the tab that is shown now.
            tabVan.apply(huidig.get()).sorteer();
            broadcastChanges();
            return true;
        }
        if (knop == KNOP_MATERIALEN) {
            Materiaaltas.meldOpgeborgen(sp, Materiaaltas.allesOpbergen(sp));
            broadcastChanges();
            return true;
        }
        if (knop == KNOP_VIP_GEZIEN) {
            VipGrap.markeer(sp);
            return true;
        }
        if (knop == KNOP_TAS) {
            // Pas na deze klik het andere menu openen.
            sp.level().getServer().execute(() -> MateriaalMenu.open(sp));
            return true;
        }
        return false;
    }

    // Houdt het aantal open tabs bij de client actueel.
    @Override
    public void broadcastChanges() {
        // Read again on every broadcast, so a tab bought while the menu is open appears at once.
        if (ontgrendeld != null) open.set(ontgrendeld.getAsInt());
        super.broadcastChanges();
    }

    // Voor stapels boven het vanilla-plafond:
    @Override
    public void clicked(int slotIndex, int buttonNum, ContainerInput input, Player player) {
        if (stapelFactor > 1 && slotIndex >= 0 && slotIndex < vakken()) {
            Slot slot = slots.get(slotIndex);
            ItemStack in = slot.getItem();
            // Only stacks above the item's own maximum need special handling; everything else goes
            // to vanilla.
            if (in.getCount() > in.getMaxStackSize()) {
                // Wisselen met de hotbar of tweede hand: alleen één gewone
                // stapel naar een leeg vak.
                if (input == ContainerInput.SWAP) {
                    Inventory inv = player.getInventory();
                    // Buttons 0–8 are the hotbar and 40 is the offhand. The move only happens if
                    // that slot is empty: 640 cobblestone put 64 into it and leave 576 in the
                    // slot. Returning skips the vanilla swap, which would move the whole stack.
                    if (((buttonNum >= 0 && buttonNum < 9) || buttonNum == 40) && inv.getItem(buttonNum).isEmpty()) {
                        inv.setItem(buttonNum, in.split(in.getMaxStackSize()));
                        slot.setChanged();
                    }
                    return;
                }
                // Met een ander item in de hand niet omwisselen met een overvol vak.
                if (input == ContainerInput.PICKUP && !getCarried().isEmpty() && !ItemStack.isSameItemSameComponents(in, getCarried())) return;
            }
        }
        super.clicked(slotIndex, buttonNum, input, player);
    }

    // Shift-klikken: beide richtingen.
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack terug = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return terug;
        ItemStack s = slot.getItem();
        terug = s.copy();
        int n = vakken();
        // One normal stack is split off and moved, and whatever is not moved is put back. With 200
        // stone, 64 is split off; if 40 fit, 24 return and 160 stay. Returning EMPTY stops vanilla
        // from calling this again.
        if (index < n && s.getCount() > s.getMaxStackSize()) {
            // Eén gewone stapel verplaatsen; wat niet past gaat terug in het vak.
            ItemStack deel = s.split(s.getMaxStackSize());
            moveItemStackTo(deel, n, this.slots.size(), true);
            s.grow(deel.getCount());
            slot.setChanged();
            return ItemStack.EMPTY;
        }
        // Storage slots go to the player slots from the end, and player slots go to storage from
        // the start.
        if (index < n) {
            if (!moveItemStackTo(s, n, this.slots.size(), true)) return ItemStack.EMPTY;
        } else {
            if (!moveItemStackTo(s, 0, n, false)) return ItemStack.EMPTY;
        }
        // setByPlayer for an emptied slot, setChanged for a partial move.
        if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return terug;
    }

    @Override
    public boolean stillValid(Player player) {
        // A client menu has no check and is always valid.
        if (geldig == null) return true;
        return player instanceof ServerPlayer sp && geldig.test(sp);
    }

    /** Zicht op de huidige tab (server) of op een eigen kopie (client). */
    private final class Zicht implements Container {
        private final int grootte;
        @Nullable
        private final SimpleContainer client;

        Zicht(int grootte, @Nullable SimpleContainer client) {
            this.grootte = grootte;
            this.client = client;
        }

        private Container activeContainer() {
            // The tab is looked up on every call, so changing huidig changes what every slot shows
            // without copying items.
            return client != null ? client : tabVan.apply(huidig.get());
        }

        @Override
        public int getContainerSize() { return grootte; }

        /**
         * The vanilla container limit multiplied by the factor, so 10 times larger for the
         * backpack.
         */
        @Override
        public int getMaxStackSize() { return Container.super.getMaxStackSize() * stapelFactor; }

        /**
         * The per-item limit comes from Vak.plafond with the same factor that GrootSlot uses, so
         * the container and its slots agree.
         */
        @Override
        public int getMaxStackSize(ItemStack stack) { return Vak.plafond(stack, stapelFactor); }

        @Override
        public boolean isEmpty() { return activeContainer().isEmpty(); }

        @Override
        public ItemStack getItem(int slot) { return activeContainer().getItem(slot); }

        @Override
        public ItemStack removeItem(int slot, int count) { return activeContainer().removeItem(slot, count); }

        @Override
        public ItemStack removeItemNoUpdate(int slot) { return activeContainer().removeItemNoUpdate(slot); }

        @Override
        public void setItem(int slot, ItemStack itemStack) { activeContainer().setItem(slot, itemStack); }

        @Override
        public void setChanged() { activeContainer().setChanged(); }

        @Override
        public boolean stillValid(Player player) { return OpslagMenu.this.stillValid(player); }

        @Override
        public void clearContent() { activeContainer().clearContent(); }
    }

    /** Slot dat grotere stapels toelaat; eruit halen gaat per gewone stapel. */
    private final class GrootSlot extends Slot {

        GrootSlot(Container c, int slot, int x, int y) {
            super(c, slot, x, y);
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return Vak.plafond(stack, stapelFactor);
        }

        @Override
        public Optional<ItemStack> tryRemove(int amount, int maxAmount, Player player) {
            // Hoogstens één gewone stapel tegelijk.
            return super.tryRemove(getItem().isEmpty() ? amount : Math.min(amount, getItem().getMaxStackSize()), maxAmount, player);
        }
    }
}
