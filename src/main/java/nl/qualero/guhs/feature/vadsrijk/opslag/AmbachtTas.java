package nl.qualero.guhs.feature.vadsrijk.opslag;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.ambacht.MateriaalTas;
import nl.qualero.guhs.feature.vadsrijk.ambacht.Materialen;

/** Koppelt de materialen-opslag als voorraadbron aan het ambacht. Alleen
 *  ambacht-materialen gaan erin. */
public final class AmbachtTas implements MateriaalTas.Bron {

    private AmbachtTas() {}

    /** Aanmelden bij het ambacht. */
    public static void koppel() {
        // Only stacks for which Materialen.van returns a value count as material for this bag.
        Materiaaltas.regel(s -> Materialen.van(s) != null);
        MateriaalTas.BRON = new AmbachtTas();
    }

    /** Bewaart een materiaal in de tas, als de speler die mag openen en auto-opslag aan staat. */
    @Override
    public void stop(ServerPlayer speler, ItemStack stop) {
        OpslagData d = Opslag.data(speler);
        // Empty stacks, non-materials, players who may not open storage, and players with
        // auto-storage off all leave the stack untouched.
        if (stop.isEmpty() || !Materiaaltas.isMateriaal(stop)
                || !Opslag.magOpenen(speler) || d.autoUit) return;
        Materiaaltas.stop(d, stop);
    }

    /** Telt de materialen in de tas die aan `wat` voldoen. */
    @Override
    public int tel(ServerPlayer speler, java.util.function.Predicate<ItemStack> wat) {
        long n = 0;
        for (OpslagData.Materiaal m : Opslag.data(speler).materialen)
            if (wat.test(m.soort)) n += m.aantal;
        // The sum is kept in a long so many large stacks cannot overflow, then capped at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /** Haalt tot `wil` passende materialen uit de tas. */
    @Override
    public java.util.List<ItemStack> neem(ServerPlayer speler, java.util.function.Predicate<ItemStack> wat, int wil) {
        OpslagData d = Opslag.data(speler);
        java.util.List<ItemStack> uit = new java.util.ArrayList<>();
        for (OpslagData.Materiaal m : new java.util.ArrayList<>(d.materialen)) {   // kopie: haalUit kan de lijst wijzigen
            while (wil > 0 && wat.test(m.soort)) {
                ItemStack s = Materiaaltas.haalUit(d, m.soort, wil);
                // An empty result means nothing more of this kind can be taken, so stop rather
                // than loop forever.
                if (s.isEmpty()) break;
                wil -= s.getCount();
                uit.add(s);
            }
            if (wil <= 0) return uit;
        }
        return uit;
    }
}
