package nl.qualero.guhs.feature.vadsrijk.opslag;

import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/** Opslag-helpers. Of je in het Rijk bent zit in Spelers.data(p).binnen.*/
public final class Opslag {

    private Opslag() {}

    /** Hook: welk karakter (welke zak) actief is voor deze speler. */
    public static Function<ServerPlayer, String> KARAKTER = p -> "1";

    public static OpslagData data(Player p) {return p.getData(OpslagRegistry.DATA);}

    /** Mag deze speler opslag openen/gebruiken? Alleen als hij in het Rijk en {@code binnen} is, leeft en niet
     *  in spectator zit. */
    public static boolean magOpenen(ServerPlayer p) {
        // All four conditions must hold at the moment of the call. MateriaalMenu rechecks them
        // through stillValid while open.
        return Vadsrijk.in(p) && Spelers.data(p).binnen
                && p.isAlive() && !p.isSpectator();
    }

    /** Sluit een geopend opslag-scherm (zakken/tas). {@code closeContainer} sluit óók het scherm op de client. */
    public static void sluit(ServerPlayer p) {
        // Closes only bag or zak screens. Other open menus are left alone.
        if (p.containerMenu instanceof OpslagMenu || p.containerMenu instanceof MateriaalMenu) p.closeContainer();
    }

    // ---------------------------------------------------------------------
    // TELLEN & AFBOEKEN — één ingang voor inventaris + materiaaltas samen.
    // ---------------------------------------------------------------------
    public static int tel(ServerPlayer p, Item item) {
        // Counts every inventory slot, not just the 36 main ones used by inInventaris.
        long n = Materiaaltas.tel(p, item);
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        // The long total is clamped so it cannot overflow int.
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /** Trekt {@code n} stuks van dit item af: eerst het inventaris, dan de materiaaltas. Geeft true als het
     *  volledig gelukt is (anders gaat er niets af). */
    public static boolean neem(ServerPlayer p, Item item, int n) {
        if (n <= 0) return true;
        // Checked up front, so on a shortfall nothing is taken at all.
        if (tel(p, item) < n) return false;
        var inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize() && n > 0; i++)
            if (inv.getItem(i).is(item)) {
                int k = Math.min(n, inv.getItem(i).getCount());
                inv.getItem(i).shrink(k);
                n -= k;
            }
        inv.setChanged();
        // The earlier tel check guarantees the bag holds at least this rest.
        if (n > 0) Materiaaltas.neem(p, item, n);
        return true;
    }

    // ---------------------------------------------------------------------
    // INVENTARIS-HELPERS
    // ---------------------------------------------------------------------

    /** Verdeelt {@code s} over de 36 hoofdvakken (eerst bestaande stapels aanvullen, dan lege vakken), geen drop;
     *  de rest blijft in {@code s}. **/
    public static void inInventaris(Inventory inv, ItemStack s) {
        // First pass only tops up matching stacks. For example, 20 added to a slot holding 60 of
        // 64 puts 4 there and keeps 16 for the next pass.
        for (int i = 0; i < 36 && !s.isEmpty(); i++) {
            ItemStack x = inv.getItem(i);
            if (!x.isEmpty() && ItemStack.isSameItemSameComponents(x, s) && x.getCount() < x.getMaxStackSize()) {
                int k = Math.min(s.getCount(), x.getMaxStackSize() - x.getCount());
                x.grow(k);
                s.shrink(k);
            }
        }
        // Second pass fills empty slots. 100 of a 64-stack item lands as 64, then 36.
        for (int i = 0; i < 36 && !s.isEmpty(); i++)
            if (inv.getItem(i).isEmpty()) {
                inv.setItem(i, s.split(Math.min(s.getCount(), s.getMaxStackSize())));
            }
        inv.setChanged();
    }

    /** Hoeveel van dit item zit in je materiaaltas? 0 als de eigenaar geen server-speler is.*/
    public static long tasVoor(Inventory inv, Item item) {
        // Client-side inventories always report 0.
        return inv.player instanceof ServerPlayer sp ? Materiaaltas.tel(sp, item) : 0;
    }

    /** Boekt de rest die niet uit het inventaris kwam af uit de materiaaltas. */
    public static void neemRestUitTas(Inventory inv, Item item, int rest) {
        // Nothing happens for a rest of 0 or less, or for a non-server player.
        if (rest > 0 && inv.player instanceof ServerPlayer sp) Materiaaltas.neem(sp, item, rest);
    }

}
