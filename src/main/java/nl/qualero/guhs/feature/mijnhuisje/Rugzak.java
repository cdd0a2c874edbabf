package nl.qualero.guhs.feature.mijnhuisje;

import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;

/**
 * De rugzakzadel van een guh: een voorraad grondstoffen, per item geteld in de persistent data
 * van de guh.
 */
public final class Rugzak {

    /** Persistent-data-sleutel van de voorraad. */
    public static final String KEY = "guhs_rugzakzadel";

    /** Items die in de rugzak mogen. */
    public static final net.minecraft.tags.TagKey<net.minecraft.world.item.Item> GROND =
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM, Guhs.id("rugzakzadel_grond"));

    private Rugzak() {
    }

    public static boolean draagt(GuhEntity g) {
        return g.isAlive() && g.getClothes(GuhClothes.Slot.BACK) == GuhClothes.RUGZAKZADEL;
    }

    /** Grondstof: in de tag en zonder extra componenten. */
    public static boolean isGrond(ItemStack stack) {
        // Only the item id and a count are stored, so a stack carrying extra components is
        // refused, since that data would be lost.
        return !stack.isEmpty() && stack.is(GROND) && stack.isComponentsPatchEmpty();
    }

    /** De voorraad per item; alleen aantallen boven nul. */
    public static java.util.Map<net.minecraft.world.item.Item, Long> inhoud(GuhEntity g) {
        java.util.Map<net.minecraft.world.item.Item, Long> uit = new java.util.LinkedHashMap<>();
        // Each key is an item registry id and each value a long count. Unparseable ids, unknown
        // items and counts of zero or below are skipped.
        net.minecraft.nbt.CompoundTag t = g.getPersistentData()
                .getCompoundOrEmpty(KEY);
        for (String k : t.keySet()) {
            net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(k);
            long n = t.getLongOr(k, 0L);
            if (id != null && n > 0) {
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(id)
                        .ifPresent(item -> uit.put(item, n));
            }
        }
        return uit;
    }

    /** Het totale aantal items in de rugzak. */
    public static long totaal(GuhEntity g) {
        long n = 0;
        for (long l : inhoud(g).values()) {
            n += l;
        }
        return n;
    }

    /** Telt een grondstof-stapel bij de rugzak op; false als het geen grondstof is. */
    public static boolean stop(GuhEntity g, ItemStack stack) {
        if (!isGrond(stack)) {
            return false;
        }
        voegToe(g, stack.getItem(), stack.getCount());
        return true;
    }

    private static void voegToe(GuhEntity g, net.minecraft.world.item.Item item, long n) {
        net.minecraft.nbt.CompoundTag data = g.getPersistentData();
        // The change is made on a copy and then written back under KEY, which also stores the
        // compound if none existed yet.
        net.minecraft.nbt.CompoundTag t = data.getCompoundOrEmpty(KEY).copy();
        String k = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString();
        long nieuw = t.getLongOr(k, 0L) + n;
        // Reaching zero or below drops the key, so the stored data never keeps empty or negative
        // entries.
        if (nieuw <= 0) {
            t.remove(k);
        } else {
            t.putLong(k, nieuw);
        }
        data.put(KEY, t);
    }

    /**
     * Zet de voorraad in de bank. Geeft het aantal items terug dat de bank aannam.
     */
    public static long naarBank(GuhEntity g, nl.qualero.guhs.storage.BankStorage bank) {
        long totaal = 0;
        for (java.util.Map.Entry<net.minecraft.world.item.Item, Long> e : inhoud(g).entrySet()) {
            long in = bank.insert(new ItemStack(e.getKey()), e.getValue());
            if (in > 0) {
                // Only what the bank accepted is removed, so anything it refused stays in the
                // rugzak.
                voegToe(g, e.getKey(), -in);
                totaal += in;
            }
        }
        return totaal;
    }

    /**
     * Zet de voorraad in stapels in de kist, hoogstens {@code max} stapels. Geeft het aantal verplaatste
     * items terug.
     */
    public static long naarKist(GuhEntity g, net.neoforged.neoforge.items.IItemHandler kist,
                                int max) {
        long totaal = 0;
        int stapels = 0;
        for (java.util.Map.Entry<net.minecraft.world.item.Item, Long> e : inhoud(g).entrySet()) {
            long over = e.getValue();
            while (over > 0 && stapels < max) {
                // Items go out in stacks of at most the default stack size. For example, 150
                // cobblestone goes as 64, 64 and 22, which is three of max.
                int n = (int) Math.min(over, e.getKey().getDefaultMaxStackSize());
                ItemStack rest = net.neoforged.neoforge.items.ItemHandlerHelper
                        .insertItemStacked(kist, new ItemStack(e.getKey(), n), false);
                int in = n - rest.getCount();
                // An attempt counts as a stack even if the chest takes nothing.
                stapels++;
                if (in <= 0) {
                    // This break only leaves the loop for this item; the next item is still tried
                    // while stapels < max.
                    break;
                }
                voegToe(g, e.getKey(), -in);
                over -= in;
                totaal += in;
                if (!rest.isEmpty()) {
                    break; // de kist nam niet alles aan
                }
            }
        }
        return totaal;
    }
}
