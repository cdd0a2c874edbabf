package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;

/**
 * Een klein verzamelpunt voor gegeven materiaal: eerst de luisteraars, dan een eventuele
 * extra opslag ({@link Bron}), en wat overblijft gaat via {@link EcoUtil#geefOfBewaar}.
 * Tellen en nemen kijkt eerst in de inventaris en daarna in de extra opslag.
 */
public final class MateriaalTas {

    private MateriaalTas() {}

    /** Een extra opslag naast de inventaris van de speler. */
    public interface Bron {
        void stop(ServerPlayer speler, ItemStack inhoud);
        int tel(ServerPlayer speler, Predicate<ItemStack> wat);
        List<ItemStack> neem(ServerPlayer speler, Predicate<ItemStack> wat, int aantal);
    }

    /** Luisteraars die van elk gegeven stapeltje een kopie krijgen. */
    public static final List<BiConsumer<ServerPlayer, ItemStack>> GEGEVEN = new CopyOnWriteArrayList<>();

    @Nullable
    public static volatile Bron BRON = null;

    /** Stop een gegeven stapeltje op zijn plek: luisteraars, dan de extra opslag, dan opbergen. */
    public static void geef(ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return;
        // Each listener gets its own copy, so nothing a listener does changes what is stored or
        // given.
        for (BiConsumer<ServerPlayer, ItemStack> l : GEGEVEN) l.accept(p, s.copy());
        // BRON is read once into b, so a swap between the null check and the call cannot slip in a
        // null.
        Bron b = BRON;
        // Only material items reach the extra storage, and it gets the stack itself rather than a
        // copy. Whatever it takes out of s by shrinking it is not handed out again below.
        if (b != null && Materialen.van(s) != null) { b.stop(p, s); }
        // wat de extra opslag niet heeft opgenomen, wordt alsnog gegeven of bewaard
        if (!s.isEmpty()) EcoUtil.geefOfBewaar(p, s);
    }

    /** Tel iets in de inventaris én de extra opslag bij elkaar. */
    public static int tel(ServerPlayer p, Predicate<ItemStack> wat) {
        int n = 0;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && wat.test(s)) n += s.getCount();
        }
        Bron b = BRON;
        return b == null ? n : n + b.tel(p, wat);
    }

    /** Neem iets mee; eerst uit de inventaris, dan uit de extra opslag. */
    public static List<ItemStack> neem(ServerPlayer p, Predicate<ItemStack> wat, int n) {
        List<ItemStack> uit = new ArrayList<>();
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize() && n > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !wat.test(s)) continue;
            int k = Math.min(n, s.getCount());
            // split takes the items out of the inventory slot itself. Example: n = 10 with slots
            // of 6 and 64 takes 6, then 4, leaving 60 behind.
            uit.add(s.split(k));
            n -= k;
        }
        Bron b = BRON;
        // The extra storage is only asked for the remainder; with n at zero or below the list
        // stays empty.
        if (n > 0 && b != null) uit.addAll(b.neem(p, wat, n));
        return uit;
    }
}
