/*
 * Serves a guild's shared bank as a 9x6 chest menu. open checks where the player is, then builds a
 * Menu whose reach test measures distance from the block centre. Menu slots 0–44 read and write
 * through Zicht, which points at whichever Vak the tab field selects, so changing tab changes what
 * those slots show. Slots 45–53 are a separate icon container that iconen redraws after each
 * button click and after each tab fallback. Withdrawal rights come from magOpnemen, deposits pass
 * toegestaan, and stillValid re-checks membership, location and reach, while sluitAlles
 * force-closes every menu of one bond.
 */
package nl.qualero.guhs.feature.vadsrijk.gilden;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.opslag.Vak;

/**
 * Bondsbank: een 6-rijen kist met 1-5 tabbladen naar bondsniveau; alleen te openen
 * in Vadsrijk (of in creative). De onderste rij schakelt tabs en sorteert.
 */
public final class BondBank {
    /** Hoe dichtbij je moet blijven, anders valt de kist dicht. */
    public static final double BEREIK = 8;
    /** Ops + tests: de bank blijft ook buiten Vadsrijk geldig. */
    static volatile boolean OVERAL = false;

    /** Onderste rij: icoontjes/knoppen i.p.v. items. */
    static final int RIJ = 45;
    /**
     * Menu slot indices: sort is slot 52 and info slot 51, which are positions 7 and 6 of the icon
     * container, the indices iconen uses.
     */
    static final int KNOP_SORTEER = RIJ + 7;
    static final int KNOP_INFO = RIJ + 6;

    private BondBank() {
    }

    /**
     * Returns false without opening unless the player is in Vadsrijk or in creative; OVERAL is not
     * consulted here, only in stillValid.
     */
    public static boolean open(ServerPlayer p, Bond b, BlockPos waar) {
        if (!Vadsrijk.in(p) && !p.isCreative()) return false;
        // Reach is taken from the block centre, fixed once per opening: a chest at (10,64,10) is
        // measured from (10.5,64.5,10.5), and exactly 8.0 away still counts as near.
        var plek = Vec3.atCenterOf(waar);
        p.openMenu(new SimpleMenuProvider(
            (id, inv, pl) -> new Menu(id, inv, b, sp -> sp.position().distanceTo(plek) <= BEREIK),
            Component.translatable("vadsrijk.gilden.bank.titel", b.naam)
        ));
        p.level().playSound(null, waar, SoundEvents.CHEST_OPEN, SoundSource.PLAYERS, 0.5F, 1.1F);
        Tips.toon(p, "vadsrijk.gilden.tip.bank");
        return true;
    }

    /** Sluit de bank voor alle spelers die die van deze bond open hebben. */
    static void sluitAlles(net.minecraft.server.MinecraftServer s, Bond b) {
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            // Matches by identity, so only menus built for this exact Bond instance are closed.
            if (p.containerMenu instanceof Menu m && m.bond == b) p.closeContainer();
        }
    }

    /** Geen bundels of containers, en alleen verhandelbare items. */
    public static boolean toegestaan(ItemStack s) {
        return !s.has(DataComponents.BUNDLE_CONTENTS) && !s.has(DataComponents.CONTAINER) && EcoUtil.verhandelbaar(s);
    }

    /** BANK_ALLES mag uit elke tab opnemen, BANK_OPNEMEN alleen uit de eerste. */
    public static boolean magOpnemen(Bond b, String sleutel, int tab) {
        Bond.Lid l = b.lid(sleutel);
        if (l == null) return false;
        // && binds before ||, so BANK_ALLES allows any tab, while BANK_OPNEMEN alone allows only
        // tab 0; a non-member gets false above.
        return l.rang.mag(Rang.Recht.BANK_ALLES) || tab == 0 && l.rang.mag(Rang.Recht.BANK_OPNEMEN);
    }

    public static final class Menu extends AbstractContainerMenu {
        final Bond bond;
        private final String sleutel;
        private final Predicate<ServerPlayer> dichtbij;
        /** Icoontjes-rij: apart van de banktabs, zodat ze nooit als spullen in beeld glippen. */
        private final SimpleContainer iconen = new SimpleContainer(9);
        private final Container zicht;
        /**
         * Zero-based active tab, read by Zicht, by BankSlot.mayPickup and by the icon row; it
         * starts at 0.
         */
        private int tab;

        public Menu(int id, Inventory inv, Bond bond, Predicate<ServerPlayer> dichtbij) {
            super(MenuType.GENERIC_9x6, id);
            this.bond = bond;
            // Key fixed at construction; used for the rights shown and checked in opnemen and on
            // the info icon.
            this.sleutel = Bonden.sleutel(inv.player);
            this.dichtbij = dichtbij;

            // bankvakken: 5 rijen van 9, via het zicht op de actieve tab
            List<Vak> tabs = bond.bank(inv.player.level().registryAccess());
            // Must exist before the bank slots are added, since every BankSlot reads through it.
            this.zicht = new Zicht(tabs);
            for (int r = 0; r < 5; r++) {
                // Slot index c + r*9 runs 0..44, so menu slots 0–44 are bank, 45–53 icons and 54
                // onward the player's inventory.
                for (int c = 0; c < 9; c++) addSlot(new BankSlot(zicht, c + r * 9, 8 + c * 18, 18 + r * 18));
            }
            // onderste rij: icoontjes/knoppen, geen items
            for (int c = 0; c < 9; c++) addSlot(new IcoonSlot(iconen, c, 8 + c * 18, 108));
            addStandardInventorySlots(inv, 8, 139);
            iconen();
        }

        public int tab() {
            return tab;
        }

        int open() {
            // Capped at 5 because only icon positions 0–4 act as tab buttons.
            return Math.min(5, BondXp.bankTabs(bond.level()));
        }

        private boolean opnemen() {
            return BondBank.magOpnemen(bond, sleutel, tab);
        }

        /**
         * Positions 0–4 are tabs (lime for active, pink for unlocked, grey for locked showing the
         * unlocking level), 6 is the info paper with the rank, or REKRUUT for a non-member, 7 the
         * sort hopper only for those allowed to withdraw; 5 and 8 stay empty.
         */
        private void iconen() {
            int open = open();
            for (int i = 0; i < 9; i++) {
                ItemStack s = ItemStack.EMPTY;
                if (i < 5) {
                    boolean los = i < open;
                    Item icoon = i == tab ? Items.LIME_STAINED_GLASS_PANE
                        : los ? Items.PINK_STAINED_GLASS_PANE : Items.GRAY_STAINED_GLASS_PANE;
                    s = new ItemStack(icoon);
                    s.set(DataComponents.CUSTOM_NAME, los
                        ? Component.translatable("vadsrijk.gilden.bank.tab", i + 1)
                            .withStyle(i == tab ? ChatFormatting.GREEN : ChatFormatting.LIGHT_PURPLE)
                        : Component.translatable("vadsrijk.gilden.bank.tab_dicht", i + 1, levelVoorTab(i))
                            .withStyle(ChatFormatting.GRAY));
                } else if (i == 6) {
                    s = new ItemStack(Items.PAPER);
                    Bond.Lid l = bond.lid(sleutel);
                    s.set(DataComponents.CUSTOM_NAME, Component.translatable(
                        opnemen() ? "vadsrijk.gilden.bank.info_ja" : "vadsrijk.gilden.bank.info_nee",
                        Component.translatable(l == null ? Rang.REKRUUT.naamKey() : l.rang.naamKey())
                    ).withStyle(ChatFormatting.YELLOW));
                } else if (i == 7 && opnemen()) {
                    s = new ItemStack(Items.HOPPER);
                    s.set(DataComponents.CUSTOM_NAME,
                        Component.translatable("vadsrijk.gilden.bank.sorteer").withStyle(ChatFormatting.AQUA));
                }
                iconen.setItem(i, s);
            }
        }

        static int levelVoorTab(int i) {
            // de eerste level die deze tab opent
            for (int lv = 1; lv <= BondXp.MAX; lv++) if (BondXp.bankTabs(lv) > i) return lv;
            return BondXp.MAX;
        }

        @Override
        public void clicked(int slot, int knop, ContainerInput soort, Player speler) {
            // The whole icon row is handled here and never reaches super, so no item can move into
            // or out of it.
            if (slot >= RIJ && slot < 54) {
                // de onderste rij werkt op klikken; slepers en sneltoetsen slaan icoontjes over
                if (soort == ContainerInput.PICKUP && speler instanceof ServerPlayer sp && stillValid(sp)) {
                    int i = slot - RIJ;
                    // A tab is selected only if it is unlocked; locked tab icons just redraw.
                    if (i < 5 && i < open()) {
                        tab = i;
                        resetQuickCraft(); // een halve sleep mag niet over tab-grenzen
                    } else if (slot == KNOP_SORTEER && opnemen()) {
                        // Sorts the underlying Vak of the active tab directly, not through the
                        // Zicht view.
                        bond.bank(sp.level().registryAccess()).get(tab).sorteer();
                    }
                    iconen();
                    broadcastChanges();
                }
                return;
            }
            super.clicked(slot, knop, soort, speler);
        }

        @Override
        public boolean canTakeItemForPickAll(ItemStack carried, Slot target) {
            // dubbelklik-verzamelen haalt nooit iets uit de knoppenrij
            return target.container != iconen && super.canTakeItemForPickAll(carried, target);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            Slot slot = this.slots.get(index);
            // Shift-clicking an empty slot or an icon moves nothing.
            if (!slot.hasItem() || slot.container == iconen) return ItemStack.EMPTY;
            ItemStack s = slot.getItem();
            ItemStack terug = s.copy();
            if (index < RIJ) {
                // Bank to player: checks the rank via mayPickup, then fills slots 54 onward from
                // the end.
                if (!slot.mayPickup(player) || !moveItemStackTo(s, 54, this.slots.size(), true)) {
                    return ItemStack.EMPTY;
                }
            } else if (!BondBank.toegestaan(s) || !moveItemStackTo(s, 0, RIJ, false)) {
                return ItemStack.EMPTY;
            }
            // A fully moved stack leaves the source slot empty; a partial move only marks it
            // changed.
            if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
            return terug;
        }

        @Override
        public boolean stillValid(Player player) {
            // alleen leden van deze bond, in Vadsrijk (of creative/OVERAL) en binnen bereik
            if (player instanceof ServerPlayer sp) {
                // Requires both a membership entry and that Bonden.van resolves to this very bond
                // object.
                return bond.leden.containsKey(Bonden.sleutel(sp))
                    && Bonden.van(sp) == bond
                    && (Vadsrijk.in(sp) || sp.isCreative() || OVERAL)
                    && dichtbij.test(sp);
            }
            // Non-server players are not checked here.
            return true;
        }

        @Override
        public void broadcastChanges() {
            // een tab die niet meer open is, valt terug naar de eerste
            if (tab >= open()) {
                tab = 0;
                iconen();
            }
            super.broadcastChanges();
        }

        /** Bankvak: opnemen volgens rangrecht, plaatsen alleen wat toegestaan is. */
        final class BankSlot extends Slot {
            BankSlot(Container c, int i, int x, int y) {
                super(c, i, x, y);
            }

            @Override
            public boolean mayPickup(Player player) {
                return !(player instanceof ServerPlayer sp) || BondBank.magOpnemen(bond, Bonden.sleutel(sp), tab);
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return BondBank.toegestaan(stack);
            }
        }

        /** De knoppenrij: kijken mag, vastpakken nooit. */
        static final class IcoonSlot extends Slot {
            IcoonSlot(Container c, int i, int x, int y) {
                super(c, i, x, y);
            }

            @Override
            public boolean mayPickup(Player player) {
                return false;
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        }

        /** Toont de actieve tab als één container van 45 vakken. */
        private final class Zicht implements Container {
            private final List<Vak> tabs;

            Zicht(List<Vak> tabs) {
                this.tabs = tabs;
            }

            private Vak activeTab() {
                // Clamps the tab into the list's range: tab 4 with three Vak entries shows index
                // 2.
                return tabs.get(Math.max(0, Math.min(tab, tabs.size() - 1)));
            }

            @Override
            public int getContainerSize() {
                // Always 45 slots, matching the 5×9 bank grid.
                return RIJ;
            }

            @Override
            public boolean isEmpty() {
                return activeTab().isEmpty();
            }

            @Override
            public ItemStack getItem(int slot) {
                return activeTab().getItem(slot);
            }

            @Override
            public ItemStack removeItem(int slot, int count) {
                return activeTab().removeItem(slot, count);
            }

            @Override
            public ItemStack removeItemNoUpdate(int slot) {
                return activeTab().removeItemNoUpdate(slot);
            }

            @Override
            public void setItem(int slot, ItemStack stack) {
                activeTab().setItem(slot, stack);
            }

            @Override
            public void setChanged() {
                activeTab().setChanged(); // en de bondsopslag moet bewaard worden
                // Besides the tab, the guild save data is flagged dirty so the change is stored;
                // skipped while Bonden.server is null.
                MinecraftServer s = Bonden.server;
                if (s != null) Bonden.get(s).setDirty();
            }

            @Override
            public boolean stillValid(Player player) {
                return Menu.this.stillValid(player);
            }

            @Override
            public void clearContent() {
                activeTab().clearContent();
            }
        }
    }

    // ---- tests --------------------------------------------------------------

    /** Opent de bank zonder bereikcheck, voor tests. */
    static Menu menuVoorTest(ServerPlayer p, Bond b) {
        // Reach test always passes and the Vadsrijk check of open is skipped.
        p.openMenu(new SimpleMenuProvider((id, inv, pl) -> new Menu(id, inv, b, sp -> true),
            Component.literal("test")));
        // Assumes openMenu installed the Menu just built.
        return (Menu) p.containerMenu;
    }

    @Nullable
    static Menu open(ServerPlayer p) {
        // The bank menu the player has open, or null if another container is open.
        return p.containerMenu instanceof Menu m ? m : null;
    }
}
