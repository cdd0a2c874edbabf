/*
 * Shared economy helpers for a player's inventory and materials bag. tel() and neem() treat the
 * whole inventory plus the bag as one pool: counting adds both, and taking drains inventory slots
 * first and hands what is left to Opslag. The free-slot helpers look only at the first 36 slots.
 * tag() and stack() convert item stacks to and from NBT using the registry context.
 */
package nl.qualero.guhs.feature.vadsrijk.economie;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.opslag.Materiaaltas;
import nl.qualero.guhs.feature.vadsrijk.opslag.Opslag;

/** Kleine helpers van de economie: meldingen, geluid, tellen en afboeken, items als tag. */
public final class EcoUtil {

    /** De 36 hoofdvakken van de inventaris. */
    static final int HOOFDVAKKEN = 36;

    private EcoUtil() {}

    /** Een korte paars-gekleurde melding op de actiebalk. */
    public static void zeg(ServerPlayer p, String key, Object... args) {
        // The overlay message replaces the action bar text instead of adding a chat line.
        p.sendOverlayMessage(Component.translatable(key, args).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Een paars-gekleurde melding in de chat. */
    public static void chat(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable(key, args).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Een geluid voor deze speler alleen. */
    public static void geluid(ServerPlayer p, SoundEvent s, float volume, float toon) {
        p.playNotifySound(s, SoundSource.PLAYERS, volume, toon);
    }

    /** Geeft {@code s}: materiaal de tas in, de rest de rugzak in, en wat niet past als vondst bewaard. */
    public static void geefOfBewaar(ServerPlayer p, ItemStack s) {
        Materiaaltas.geef(p, s);
    }

    /** Hoeveel hoofdvakken leeg zijn. */
    public static int vrij(Inventory inv) {
        int n = 0;
        // Armour and offhand slots lie beyond index 35 and are not counted.
        for (int i = 0; i < HOOFDVAKKEN; i++) if (inv.getItem(i).isEmpty()) n++;
        return n;
    }

    /** Legt {@code s} in het eerste lege hoofdvak; false als er geen leeg vak is. */
    public static boolean inLegeSlot(Inventory inv, ItemStack s) {
        for (int i = 0; i < HOOFDVAKKEN; i++)
            if (inv.getItem(i).isEmpty()) {
                // The stack object itself is stored in the slot, so the caller should not keep
                // changing it afterwards.
                inv.setItem(i, s);
                inv.setChanged();
                return true;
            }
        return false;
    }

    /** Hoeveel van dit item je hebt: de hele inventaris plus je materiaaltas. */
    public static int tel(Inventory inv, Item item) {
        // Counting in a long keeps bag plus inventory from overflowing before the final clamp. For
        // example, a bag near Integer.MAX_VALUE plus 64 in one slot still returns
        // Integer.MAX_VALUE.
        long n = Opslag.tasVoor(inv, item);
        // Unlike vrij, this walks every slot, including armour and offhand.
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /** Neemt {@code n} van dit item: eerst uit de inventaris, de rest uit de materiaaltas. */
    public static void neem(Inventory inv, Item item, int n) {
        // Stops as soon as n reaches 0, so later slots are left untouched. Shrinking a stack to
        // zero leaves an empty stack in its slot.
        for (int i = 0; i < inv.getContainerSize() && n > 0; i++)
            if (inv.getItem(i).is(item)) {
                int k = Math.min(n, inv.getItem(i).getCount());
                inv.getItem(i).shrink(k);
                n -= k;
            }
        inv.setChanged();
        // Whatever n is left goes to the bag, including 0 when the inventory covered everything.
        // neem itself does no count check before taking, so callers compare with tel() first.
        Opslag.neemRestUitTas(inv, item, n);
    }

    /** Mag dit stuk de markt op of geruild worden? Niet als het gebonden of vergrendeld is. */
    public static boolean verhandelbaar(ItemStack s) {
        Uitrusting u = s.get(KernRegistry.UITRUSTING.get());
        // Tradeable only when both conditions fail. Stacks without an Uitrusting component count
        // as unbound.
        return !(u != null && u.gebonden()) && !Opruimen.vergrendeld(s);
    }

    /** Een stack als tag (leeg bij een lege stack). */
    public static CompoundTag tag(HolderLookup.Provider ra, ItemStack s) {
        // An empty stack becomes an empty tag instead of going through the codec, which does not
        // accept empty stacks.
        if (s.isEmpty()) return new CompoundTag();
        // An encoding failure or a non-compound result also falls back to an empty tag, which
        // stack() reads back as ItemStack.EMPTY.
        return ItemStack.CODEC.encodeStart(ra.createSerializationContext(NbtOps.INSTANCE), s).result()
                .filter(t -> t instanceof CompoundTag).map(t -> (CompoundTag) t).orElseGet(CompoundTag::new);
    }

    /** De stack uit een tag van {@link #tag}; leeg als die niet te lezen is. */
    public static ItemStack stack(HolderLookup.Provider ra, CompoundTag t) {
        // Null and empty tags short-circuit to EMPTY, matching what tag() writes for an empty
        // stack.
        if (t == null || t.isEmpty()) return ItemStack.EMPTY;
        return ItemStack.CODEC.parse(ra.createSerializationContext(NbtOps.INSTANCE), t).result().orElse(ItemStack.EMPTY);
    }
}
