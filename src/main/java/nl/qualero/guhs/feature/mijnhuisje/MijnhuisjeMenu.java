/*
 * Drives the control panel of a mining-hut block, with one instance on the server around the block
 * entity and one on the client built from extra network data. `schrijf` writes that data and
 * `client` reads it back in the same order: position, x and z radius, floor, then the names. Two
 * real slots come from the block, and four display-only resident slots hold icons that `ververs`
 * rebuilds from the block entity's resident UUIDs, on the server only. Clicks on resident slots go
 * to `bewonerKlik`, button ids to `clickMenuButton`, and shift-clicks to `quickMoveStack`. Twelve
 * synced ints back the read-only accessors.
 */
package nl.qualero.guhs.feature.mijnhuisje;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.registry.ModItems;

/**
 * Het mijnhuisje-paneel.
 *
 * <p>Slot-volgorde: 0-1 vak boven/onder, 2-5 bewoners, 6-32 je eigen inventaris, 33-41
 * sneltoetsen.
 */
public class MijnhuisjeMenu extends AbstractContainerMenu {

    /** `KNOP_RX + i` zet de straal in x op `i`; `KNOP_RZ + i` idem voor z. */
    public static final int KNOP_RX = 0;
    /**
     * Ids 100 to 120 set the z radius to id minus 100, so id 105 gives rz 5 and keeps rx and the
     * floor.
     */
    public static final int KNOP_RZ = 100;
    public static final int KNOP_TOON = 50;
    public static final int KNOP_AAN = 51;
    public static final int KNOP_RUGZAK = 52;

    /** `KNOP_UIT + i`: trek guh `i` uit het huisje. */
    public static final int KNOP_UIT = 60;

    /** `KNOP_BODEM + BODEM_VERSCHUIF + b`: zet de bodem op `b`. */
    public static final int KNOP_BODEM = 1000;
    /**
     * The offset lets a negative floor travel as a positive id, decoded as id minus 1100: floor
     * -20 is sent as 1080, and 1080 - 1000 - 100 gives -20 again.
     */
    public static final int BODEM_VERSCHUIF = 100;

    public static final int BREED = 176;
    public static final int HOOG = 258;

    public static final int VAK_X = 8;
    public static final int VAK_Y = 102;
    public static final int INV_X = 8;
    public static final int INV_Y = 176;

    /**
     * Resident slot i sits at column i % 2 and row i / 2 of a 2x2 grid, so slot 3 lands at (134 +
     * 19, 102 + 19) = (153, 121).
     */
    public static final int BEWONER_X = 134;
    public static final int BEWONER_Y = 102;
    public static final int BEWONER_STAP = 19;

    /**
     * This is the first player-inventory slot, after the two block slots (0-1) and the four
     * resident slots (2-5); `quickMoveStack` uses it as the lower bound.
     */
    public static final int INV_START = 6;
    /**
     * This is the number of synced ints; the accessors read indices 0 through 11, so the block
     * entity's data must hold at least this many.
     */
    public static final int DATA = 12;

    /** De twee vakken: op de server die van het blok, op de client een losse weergave. */
    private final Container vakken;

    /** Vier weergave-vakken (guh-iconen) voor de bewoners. */
    private final SimpleContainer bewonerVakken = new SimpleContainer(4);

    /**
     * Counts calls to `broadcastChanges` so the icons are rebuilt only every 20th call.
     */
    private int verversTik;

    private final ContainerData data;

    /**
     * Null on the client, and every server-only path returns early on it.
     */
    @Nullable
    private final MijnhuisjeBlockEntity be;

    public final BlockPos pos;
    /**
     * These start values are fixed when the panel opens, while `rx()`, `rz()` and `bodem()` follow
     * the live synced data.
     */
    public final int startRx;
    public final int startRz;
    public final int startBodem;
    public final List<String> namen;

    /** Aan de client (uit de netwerk-extra-data). */
    public static MijnhuisjeMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The read order and types must match `schrijf` exactly, or every later field is read from
        // the wrong bytes.
        BlockPos pos = buf.readBlockPos();
        int rx = buf.readVarInt();
        int rz = buf.readVarInt();
        int bodem = buf.readInt();
        int n = buf.readVarInt();
        List<String> namen = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            namen.add(buf.readUtf(64));
        }
        // The client gets an empty container and a blank data array, which slot sync and the data
        // slots fill from the server.
        return new MijnhuisjeMenu(id, inventory, pos, null, new MijnhuisjeBlockEntity.Vakken(),
                new SimpleContainerData(DATA), rx, rz, bodem, namen);
    }

    /** Aan de server. */
    public MijnhuisjeMenu(int id, Inventory inventory, MijnhuisjeBlockEntity be) {
        this(id, inventory, be.getBlockPos(), be, be.vakken, be.data,
                be.gebied().rx(), be.gebied().rz(), be.gebied().bodem(), be.namen());
    }

    /** Wat de client nodig heeft (zie hierboven). */
    public static void schrijf(RegistryFriendlyByteBuf buf, MijnhuisjeBlockEntity be) {
        buf.writeBlockPos(be.getBlockPos());
        MijnGebied g = be.gebied();
        buf.writeVarInt(g.rx());
        buf.writeVarInt(g.rz());
        buf.writeInt(g.bodem());
        List<String> namen = be.namen();
        buf.writeVarInt(namen.size());
        for (String n : namen) {
            // Longer names are cut to 64 characters because `writeUtf` with a 64 limit throws on
            // longer strings, and `readUtf(64)` expects the same bound.
            buf.writeUtf(n.length() > 64
                    ? n.substring(0, 64) : n, 64);
        }
    }

    private MijnhuisjeMenu(int id, Inventory inventory, BlockPos pos,
                           @Nullable MijnhuisjeBlockEntity be, Container vakken, ContainerData data,
                           int rx, int rz, int bodem, List<String> namen) {
        super(MijnhuisjeFeature.MENU.get(), id);
        this.pos = pos;
        this.be = be;
        this.vakken = vakken;
        this.data = data;
        this.startRx = rx;
        this.startRz = rz;
        this.startBodem = bodem;
        this.namen = List.copyOf(namen);

        // Vakken 0 en 1 van het blok.
        for (int i = 0; i < 2; i++) {
            final int vak = i;
            // Slot 0 is placed at y 102 and slot 1 at y 122.
            addSlot(new Slot(vakken, i, VAK_X, VAK_Y + i * 20) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return MijnhuisjeBlockEntity.magInVak(vak, stack);
                }

                /** Vak 1 houdt één voorwerp, vak 0 tot 9999. */
                @Override
                public int getMaxStackSize() {
                    // Slot 0 can hold up to 9999 items, well beyond a normal stack.
                    return vak == 1 ? 1 : 9999;
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    return vak == 1 ? 1 : 9999;
                }

                /** Pak hoogstens één gewone stapel tegelijk. */
                @Override
                public java.util.Optional<ItemStack> tryRemove(int amount, int maxAmount, Player player) {
                    // Taking from a slot that holds up to 9999 is capped at the item's normal
                    // stack size. With 500 cobblestone and an amount of 500, 64 are taken.
                    int normaal = getItem().isEmpty() ? amount : getItem().getMaxStackSize();
                    return super.tryRemove(Math.min(amount, normaal), Math.min(maxAmount, normaal), player);
                }
            });
        }

        // Bewoners: alleen tonen, klikken gaat via clicked.
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(bewonerVakken, i,
                    BEWONER_X + (i % 2) * BEWONER_STAP, BEWONER_Y + (i / 2) * BEWONER_STAP) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }

                @Override
                public boolean mayPickup(Player player) {
                    return false;
                }
            });
        }

        // Adds the 36 player slots at indices 6 to 41, with the hotbar last.
        addStandardInventorySlots(inventory, INV_X, INV_Y);
        addDataSlots(data);
        // Fills the icons once at open, so the panel does not wait 20 ticks to show them.
        ververs();
    }

    /** Zet de bewoner-iconen opnieuw op de huidige guhs (alleen op de server). */
    private void ververs() {
        // On the client, or outside a server level, the icons stay as synced from the server.
        if (be == null || !(be.getLevel() instanceof ServerLevel sl)) {
            return;
        }
        List<UUID> b = be.bewoners();
        for (int i = 0; i < 4; i++) {
            ItemStack v = ItemStack.EMPTY;
            if (i < b.size()) {
                // A loaded living guh gives an icon built from the entity; otherwise, for example
                // when the guh is unloaded, the stored name is used.
                v = (sl.getEntity(b.get(i)) instanceof GuhEntity g && g.isAlive())
                        ? PickedUpGuhItem.voorbeeld(g)
                        : PickedUpGuhItem.voorbeeld(be.naamVan(b.get(i)));
            }
            // Positions past the resident count are set to empty, which clears icons of guhs that
            // have left.
            bewonerVakken.setItem(i, v);
        }
    }

    @Override
    public void broadcastChanges() {
        // Iconen maar eens per 20 tikken verversen.
        if (++verversTik >= 20) {
            verversTik = 0;
            ververs();
        }
        // Runs after the refresh so new icons go out in the same broadcast.
        super.broadcastChanges();
    }

    /**
     * Klikken op de bewoner-vakken handelt de server zelf af; de rest gaat via de standaard-afhandeling.
     */
    @Override
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        // Maps slots 2 to 5 onto residents 0 to 3; negative indices, such as clicks outside the
        // window, go to the default handling.
        int i = slotIndex - 2;
        if (slotIndex < 0 || i < 0 || i >= 4) {
            super.clicked(slotIndex, button, input, player);
            return;
        }
        // Client-side clicks on residents change nothing locally; the server's result arrives
        // through slot sync.
        if (be == null || !(player instanceof ServerPlayer sp) || !be.mag(sp)) {
            return;
        }
        bewonerKlik(sp, i, button, input);
        ververs();
    }

    private void bewonerKlik(ServerPlayer sp, int i, int button, ContainerInput input) {
        List<UUID> b = be.bewoners();
        ItemStack carried = getCarried();

        // Guh in je muis + klik op een lege slot = zet 'm in het huisje.
        if (input == ContainerInput.PICKUP && !carried.isEmpty()) {
            // A carried guh is placed only on an empty position (i at or past the resident count);
            // any other click while carrying does nothing.
            if (i >= b.size() && carried.is(ModItems.PICKED_UP_GUH.get()) && sp.level() instanceof ServerLevel sl) {
                MijnhuisjeBlock.zetIn(sl, sp, be, carried);
            }
            return;
        }
        // Clicking an empty position with nothing carried does nothing.
        if (i >= b.size() || !carried.isEmpty()) {
            return;
        }
        UUID id = b.get(i);
        switch (input) {
            case PICKUP -> {
                // Right-click sends the guh out of the hut without handing over an item, while
                // left-click puts it on the cursor.
                if (button == 1) {
                    sp.sendOverlayMessage(Component.translatable("gui.guhs.mijnhuisje.uit_huis",
                            be.naamVan(id)).withStyle(ChatFormatting.LIGHT_PURPLE));
                    be.trekUit(id);
                } else {
                    ItemStack guh = be.pakOp(sp, id);
                    if (!guh.isEmpty()) {
                        setCarried(guh);
                    }
                }
            }
            case QUICK_MOVE -> {
                // Shift = rechtstreeks je inventaris in.
                ItemStack guh = be.pakOp(sp, id);
                if (!guh.isEmpty()) {
                    sp.getInventory().placeItemBackInInventory(guh);
                }
            }
            case SWAP -> {
                // Only hotbar keys 0 to 8 and 40, the offhand slot, are accepted.
                if (button < 0 || (button >= 9 && button != 40)) {
                    return;
                }
                ItemStack guh = be.pakOp(sp, id);
                if (guh.isEmpty()) {
                    return;
                }
                // An occupied target is not swapped; the guh goes anywhere free in the inventory
                // instead.
                if (sp.getInventory().getItem(button).isEmpty()) {
                    sp.getInventory().setItem(button, guh);
                } else {
                    sp.getInventory().placeItemBackInInventory(guh);
                }
            }
            case THROW -> {
                // Q: op de grond gooien.
                ItemStack guh = be.pakOp(sp, id);
                if (!guh.isEmpty()) {
                    sp.drop(guh, true);
                }
            }
            default -> { }
        }
    }

    /** Dubbelklik-verzamelen slaat de bewoner-vakken over. */
    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot target) {
        // Without this, double-click gathering could pull the icon stacks out of the display
        // slots.
        return target.container != bewonerVakken && super.canTakeItemForPickAll(carried, target);
    }

    /** Slepen over de bewoner-vakken mag ook niet. */
    @Override
    public boolean canDragTo(Slot slot) {
        return slot.container != bewonerVakken && super.canDragTo(slot);
    }

    /**
     * Each accessor reads one fixed index of the synced data, 0 to 11, and the block entity must
     * fill the same indices.
     */
    public int rx() {
        return data.get(0);
    }

    public int rz() {
        return data.get(1);
    }

    public int bodem() {
        return data.get(2);
    }

    public int status() {
        return data.get(3);
    }

    public int aantal() {
        return data.get(4);
    }

    public int werkers() {
        return data.get(5);
    }

    public int gemijnd() {
        return data.get(6);
    }

    public int rugzak() {
        return data.get(7);
    }

    public int boven() {
        return data.get(8);
    }

    public boolean vlag(int bit) {
        // Index 9 is a bit mask, so with a mask of 6, `vlag(4)` gives true and `vlag(1)` gives
        // false.
        return (data.get(9) & bit) != 0;
    }

    public int minY() {
        return data.get(10);
    }

    public int laag() {
        return data.get(11);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Returning false on the client or for a player without permission leaves everything
        // unchanged.
        if (be == null || !(player instanceof ServerPlayer sp) || !be.mag(player)) {
            return false;
        }
        MijnGebied g = be.gebied();
        // The order of the checks matters: every id from 1000 up is a floor, and the rz range
        // (100-120) and rx range (0-20) must not overlap the single-value ids 50-52 and 60-63.
        if (id >= KNOP_BODEM) {
            be.stel(g.rx(), g.rz(), id - KNOP_BODEM - BODEM_VERSCHUIF);
        } else if (id >= KNOP_RZ && id <= KNOP_RZ + 20) {
            be.stel(g.rx(), id - KNOP_RZ, g.bodem());
        } else if (id >= KNOP_RX && id <= KNOP_RX + 20) {
            be.stel(id - KNOP_RX, g.rz(), g.bodem());
        } else if (id == KNOP_TOON) {
            be.laatZien();
        } else if (id == KNOP_AAN) {
            be.zetAan(!be.aan());
        } else if (id == KNOP_RUGZAK) {
            be.rugzakNaarKist();
        } else if (id >= KNOP_UIT && id < KNOP_UIT + 4) {
            List<UUID> b = be.bewoners();
            int i = id - KNOP_UIT;
            // The index may be stale if residents changed since the panel was drawn, so ids past
            // the list are ignored.
            if (i < b.size()) {
                be.trekUit(b.get(i));
                // Het paneel na deze tik opnieuw openen.
                sp.level().getServer().execute(() -> MijnhuisjeBlock.open(sp, be));
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Shift-klik: uit de vakken naar je inventaris; uit je inventaris naar het passende vak, of een
     * opgepakte guh het huisje in.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack kopie = stack.copy();
        // The block slots sit at indices 0 and 1.
        int vakken = 2;
        if (index < vakken) {
            // Moves from the end of the range, so the hotbar fills before the main inventory.
            if (!moveItemStackTo(stack, INV_START, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (index >= INV_START) {
            // Een opgepakte guh met shift = het huisje in.
            if (stack.is(ModItems.PICKED_UP_GUH.get())) {
                // Works only on the server with permission; `setChanged` syncs whatever `zetIn`
                // did to the stack, and the icons refresh right away.
                if (be != null && player instanceof ServerPlayer sp && be.mag(sp)
                        && sp.level() instanceof ServerLevel sl && MijnhuisjeBlock.zetIn(sl, sp, be, stack)) {
                    slot.setChanged();
                    ververs();
                }
                // Returning empty ends the shift-click loop even when the guh was not placed.
                return ItemStack.EMPTY;
            }
            // Anders naar het eerste vak dat het voorwerp toelaat.
            int doel = MijnhuisjeBlockEntity.magInVak(0, stack) ? 0
                    : MijnhuisjeBlockEntity.magInVak(1, stack) ? 1 : -1;
            // Slot 0 is tried before slot 1, and `moveItemStackTo` still applies each slot's
            // `mayPlace` and size limit.
            if (doel < 0 || !moveItemStackTo(stack, doel, doel + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else {
            // The resident slots (2-5) have no shift-click move.
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning the copy tells the caller something moved, while empty means nothing did.
        return kopie;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client always reports valid and leaves the decision to the server, which requires
        // the block to still exist and the player to be within 8 blocks of its centre (squared
        // distance 64).
        return be == null
                || (!be.isRemoved()
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64);
    }
}
