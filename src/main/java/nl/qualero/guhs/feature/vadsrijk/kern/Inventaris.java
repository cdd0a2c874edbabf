package nl.qualero.guhs.feature.vadsrijk.kern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.compat.ExtraVakken;
import nl.qualero.guhs.feature.vadsrijk.scheiding.Vangnet;

/**
 * Twee spaarders tussen je gewone inventaris en die in het rijk. Bij het wisselen gaat alles uit
 * je inventaris (en uit de extra vakken) in de spaarder van de wereld die je verlaat, en komt de
 * inhoud van de andere spaarder terug. Wat nergens past wordt als vondst bewaard, gemerkt met de
 * wereld waar het hoort.
 */
public final class Inventaris {

    /**
     * Key of the tag that marks which world a find belongs to. Tags without it count as THUIS
     * everywhere they are read.
     */
    public static final String WERELD = "vr_wereld";
    public static final String RIJK = "rijk";
    public static final String THUIS = "thuis";
    public static final String EXTRA = "vr_extra", EXTRA_I = "vr_extra_i";
    /**
     * Slot numbers past the player inventory's size. Stacks stored under them never land in a
     * fixed inventory slot: extra-slot items go through their EXTRA marker, home-post items go
     * wherever there is room.
     */
    static final int EXTRA_SLOT = 250;
    static final int THUIS_POST_SLOT = 251;

    private Inventaris() {
    }

    public static boolean naarRijk(ServerPlayer p) {
        SpelerData d = Spelers.data(p);
        // Already inside: no swap, and the caller gets false.
        if (d.binnen) return false;
        wissel(p, d, d.opgeborgen, d.rijkInventaris, THUIS, RIJK, true);
        d.binnen = true;
        return true;
    }

    public static boolean naarThuis(ServerPlayer p) {
        SpelerData d = Spelers.data(p);
        if (!d.binnen) return false;
        wissel(p, d, d.rijkInventaris, d.opgeborgen, RIJK, THUIS, false);
        d.binnen = false;
        return true;
    }

    private static void wissel(ServerPlayer p, SpelerData d, List<CompoundTag> opslag,
                               List<CompoundTag> uitHaal, String huidigeWereld, String nieuweWereld,
                               boolean naarRijk) {
        // Must run before saving, or items on the cursor and in the crafting grid would stay
        // behind on this side.
        handenLeeg(p); // hangende craft-items & cursor eerst terug in je inventaris
        // wat nog in de spaarder van deze kant lag, wordt een vondst voor deze wereld
        if (!opslag.isEmpty()) {
            for (CompoundTag t : opslag) d.gevonden.add(merk(t, huidigeWereld));
            opslag.clear();
        }
        Inventory inv = p.getInventory();
        RegistryOps<Tag> ops = ops(p);
        // The selected hotbar slot is remembered per side and restored below.
        if (naarRijk) d.opgeborgenSlot = inv.getSelectedSlot();
        else d.rijkSlot = inv.getSelectedSlot();
        for (int slot = 0; slot < inv.getContainerSize(); slot++) {
            ItemStack s = inv.getItem(slot);
            if (s.isEmpty()) continue;
            Optional<Tag> t = ItemStackWithSlot.CODEC.encodeStart(ops, new ItemStackWithSlot(slot, s.copy())).result();
            // A slot is only cleared once its stack encoded to a compound. Otherwise the item
            // stays in the inventory.
            if (t.isPresent() && t.get() instanceof CompoundTag c) {
                opslag.add(c);
                inv.setItem(slot, ItemStack.EMPTY);
            }
        }
        // extra inventaris-vakken: dezelfde spaarder, met bron en index als merk (EXTRA), & ze
        // gaan pas leeg als ze veilig zijn opgeborgen
        for (ExtraVakken.Bron bron : ExtraVakken.ALLE) {
            List<ExtraVakken.Vak> vakken = bron.vakken(p);
            for (int i = 0; i < vakken.size(); i++) {
                ExtraVakken.Vak v = vakken.get(i);
                ItemStack s = v.get();
                if (s == null || s.isEmpty()) continue;
                // EXTRA and EXTRA_I record source and index so laad can put the item back in the
                // same extra slot.
                Optional<Tag> t = ItemStackWithSlot.CODEC.encodeStart(ops, new ItemStackWithSlot(EXTRA_SLOT, s.copy())).result();
                if (t.isPresent() && t.get() instanceof CompoundTag c) {
                    c.putString(EXTRA, bron.id());
                    c.putInt(EXTRA_I, i);
                    try {
                        // Empty the slot first and store only if that worked, so a refusing slot
                        // never leaves the item both in the slot and in the save.
                        v.set(ItemStack.EMPTY);
                        opslag.add(c);
                    } catch (RuntimeException mislukt) {
                        // kon niet legen: dan blijft het voorwerp in het vak zitten
                    }
                }
            }
        }
        // The other side's save is emptied here. Its contents now only live in the inventory or,
        // via laad, as finds.
        List<CompoundTag> terug = new ArrayList<>(uitHaal);
        uitHaal.clear();
        laad(p, d, terug, nieuweWereld);
        // Clamped to 0..8, the hotbar range.
        inv.setSelectedSlot(Math.max(0, Math.min(8, naarRijk ? d.rijkSlot : d.opgeborgenSlot)));
        inv.setChanged();
        p.inventoryMenu.broadcastFullState();
        // An open non-inventory menu is resent as well.
        if (p.containerMenu != p.inventoryMenu) p.containerMenu.broadcastFullState();
    }

    /** zet ze terug in hun oorspronkelijke vak (EXTRA -> extra-vakken), de rest waar plek is; wat niet past wordt een vondst. */
    static void laad(ServerPlayer p, SpelerData d, List<CompoundTag> tags, String wereld) {
        Inventory inv = p.getInventory();
        RegistryOps<Tag> ops = ops(p);
        List<ItemStack> later = new ArrayList<>();
        // per bron één keer de vakken opvragen
        Map<String, List<ExtraVakken.Vak>> extra = new HashMap<>();
        for (CompoundTag t : tags) {
            Optional<ItemStackWithSlot> s = ItemStackWithSlot.CODEC.parse(ops, t).result();
            // Unreadable or empty entries are kept as raw finds rather than dropped.
            if (s.isEmpty() || s.get().stack().isEmpty()) {
                d.gevonden.add(merk(t, wereld));
                continue;
            }
            String bronId = t.getStringOr(EXTRA, "");
            if (!bronId.isEmpty()) {
                ExtraVakken.Bron bron = ExtraVakken.van(bronId);
                // An unknown source gives no slots, so its item falls through to the general
                // placement.
                List<ExtraVakken.Vak> vakken = bron == null ? List.of()
                        : extra.computeIfAbsent(bronId, k -> bron.vakken(p));
                int i = t.getIntOr(EXTRA_I, -1);
                boolean gezet = false;
                if (i >= 0 && i < vakken.size()) {
                    try {
                        ItemStack nu = vakken.get(i).get();
                        // Only an empty slot is filled. An occupied slot, a missing index (-1) or
                        // a throwing slot sends the item to later.
                        if (nu == null || nu.isEmpty()) { vakken.get(i).set(s.get().stack()); gezet = true; }
                    } catch (RuntimeException mislukt) {
                        // vak weigert: dan gaat het voorwerp naar de inventaris
                    }
                }
                if (!gezet) later.add(s.get().stack());
                continue;
            }
            int slot = s.get().slot();
            // Back into its original slot only if that slot exists and is free. Fixed-slot items
            // are all placed before later is handled.
            if (slot >= 0 && slot < inv.getContainerSize() && inv.getItem(slot).isEmpty()) {
                inv.setItem(slot, s.get().stack());
            } else {
                later.add(s.get().stack());
            }
        }
        for (ItemStack s : later) {
            // add shrinks the stack by what fit; the remainder becomes a find for this world.
            inv.add(s);
            if (!s.isEmpty()) bewaar(p, d, s, wereld);
        }
    }

    /**
     * Haalt bewaarde vondsten van je huidige wereld terug in je inventaris, tot die vol is.
     * Geeft het aantal gehaalde stukken terug.
     */
    public static int haalGevonden(ServerPlayer p) {
        SpelerData d = Spelers.data(p);
        String wereld = d.binnen ? RIJK : THUIS;
        RegistryOps<Tag> ops = ops(p);
        int n = 0;
        List<ItemStack> rest = new ArrayList<>();
        Iterator<CompoundTag> it = d.gevonden.iterator();
        while (it.hasNext()) {
            CompoundTag t = it.next();
            // Finds for the other world are skipped and left in place.
            if (!wereld.equals(t.getStringOr(WERELD, THUIS))) continue;
            Optional<ItemStackWithSlot> s = ItemStackWithSlot.CODEC.parse(ops, t).result();
            if (s.isEmpty()) continue;
            ItemStack stack = s.get().stack().copy();
            int voor = stack.getCount();
            p.getInventory().add(stack); // wat niet past blijft in stack staan
            // Nothing fit: this find and all after it stay untouched.
            if (stack.getCount() == voor) break; // inventaris vol: laat dit & de rest voor later
            // The tag is removed even if only part fit. n counts finds taken, not item count.
            it.remove();
            n++;
            if (!stack.isEmpty()) { // gedeeltelijke plek: het restje is weer een vondst
                rest.add(stack);
                break;
            }
        }
        // Remainders are stored after the loop, so the list is not changed while it is being
        // iterated. They end up at the back of the list.
        for (ItemStack s : rest) bewaar(p, d, s, wereld);
        return n;
    }

    /** hoeveel vondsten er nog klaar liggen voor de ene of de andere wereld. */
    public static int gevondenAantal(ServerPlayer p, boolean rijk) {
        String w = rijk ? RIJK : THUIS;
        return (int) Spelers.data(p).gevonden.stream().filter(t -> w.equals(t.getStringOr(WERELD, THUIS))).count();
    }

    /** bewaar een vondst voor jouw huidige wereld (binnen in het rijk, anders thuis). */
    public static void bewaar(ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return;
        SpelerData d = Spelers.data(p);
        bewaar(p, d, s.copy(), d.binnen ? RIJK : THUIS);
    }

    /** geeft een voorwerp voor thuis: thuis direct in de inventaris, binnen in het rijk in de THUIS-spaarder. */
    public static void legThuis(ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return;
        SpelerData d = Spelers.data(p);
        if (!d.binnen) { // thuis: in de inventaris, en wat niet past valt op de grond
            // What add could not place stays in s and is dropped at the player's feet.
            if (!p.getInventory().add(s) && !s.isEmpty()) p.drop(s, false);
            return;
        }
        // binnen: opbergen in de thuis-spaarder, het komt terug bij de overstap naar huis
        ItemStackWithSlot.CODEC.encodeStart(ops(p), new ItemStackWithSlot(THUIS_POST_SLOT, s.copy()))
                .result().ifPresent(t -> {
                    if (t instanceof CompoundTag c) d.opgeborgen.add(c);
                });
    }

    private static void bewaar(ServerPlayer p, SpelerData d, ItemStack s, String wereld) {
        // The slot is not used when finds are taken back, since haalGevonden adds the stack
        // wherever it fits.
        ItemStackWithSlot.CODEC.encodeStart(ops(p), new ItemStackWithSlot(0, s)).result().ifPresent(t -> {
            if (t instanceof CompoundTag c) d.gevonden.add(merk(c, wereld));
        });
    }

    private static CompoundTag merk(CompoundTag t, String wereld) {
        CompoundTag c = t.copy();
        // An existing mark wins, so a find keeps the world it was first stored for.
        if (!c.contains(WERELD)) c.putString(WERELD, wereld);
        return c;
    }

    /** cursor en craft-raster leeg maken vóór de overstap, zodat die voorwerpen meegaan. */
    private static void handenLeeg(ServerPlayer p) {
        Vangnet.tijdens(p, () -> handenLeeg0(p));
    }

    private static void handenLeeg0(ServerPlayer p) {
        // Closes any other menu first, so only the inventory menu's cursor and grid remain to
        // empty.
        if (p.containerMenu != p.inventoryMenu) p.closeContainer();
        ItemStack cursor = p.inventoryMenu.getCarried();
        if (!cursor.isEmpty()) {
            p.inventoryMenu.setCarried(ItemStack.EMPTY);
            p.getInventory().placeItemBackInInventory(cursor);
        }
        CraftingContainer grid = p.inventoryMenu.getCraftSlots();
        for (int i = 0; i < grid.getContainerSize(); i++) {
            ItemStack s = grid.removeItemNoUpdate(i);
            if (!s.isEmpty()) p.getInventory().placeItemBackInInventory(s);
        }
    }

    private static RegistryOps<Tag> ops(ServerPlayer p) {
        // Registry-aware ops are needed because item stacks encode registry references.
        return p.registryAccess().createSerializationContext(NbtOps.INSTANCE);
    }
}
