package nl.qualero.guhs.feature.vadsrijk.scheiding;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Inventaris;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;

/** Wat Guhs-code een speler aan de Rijkskant in de inventaris stopt, gaat naar haar thuisspullen —
 *  tenzij die code zelf bij het Rijk hoort. */
public final class Thuispost {
    /** Pakketprefixen van code die wel aan de Rijkskant mag leveren. */
    public static final List<String> RIJK_CODE = new CopyOnWriteArrayList<>(List.of(
            "nl.qualero.guhs.feature.vadsrijk.",
            "nl.qualero.guhs.event.KeepOnDeathHandler",
            "nl.qualero.guhs.gametest."));

    /**
     * RIJK_CODE entries match as name prefixes, so an entry also covers nested classes and any
     * class whose name starts the same way.
     */
    private static final String GUHS = "nl.qualero.guhs.";

    /** Voorkomt dat het omleiden zichzelf opnieuw omleidt. */
    private static boolean bezig;

    private Thuispost() {}

    /** Leidt de stapel naar thuis als ze van Guhs-code buiten RIJK_CODE komt. Bij true is de
     *  stapel leeg gemaakt. */
    public static boolean omleiden(Inventory inv, ItemStack s) {
        // Only server players marked for the Rijk side are redirected; everything else passes
        // through unchanged.
        if (bezig || s.isEmpty() || !(inv.player instanceof ServerPlayer p)
                || !Spelers.data(p).binnen) return false;
        Optional<String> wie = eersteGuhs();
        // With no Guhs frame on the stack, for example a purely vanilla insert, nothing is
        // redirected.
        if (wie.isEmpty() || RIJK_CODE.stream().anyMatch(wie.get()::startsWith)) return false;

        bezig = true;
        try {
            // A copy is handed over, so the original can be emptied afterwards to tell the caller
            // it was taken.
            Inventaris.legThuis(p, s.copy());
        } finally {
            // Cleared in finally, so an exception in legThuis cannot leave redirection switched
            // off.
            bezig = false;
        }
        s.setCount(0);
        return true;
    }

    /** De eerste Guhs-klasse op de stack, buiten deze klasse en de mixins. */
    static Optional<String> eersteGuhs() {
        // Frames are walked from the innermost outward, so the nearest Guhs caller decides.
        return StackWalker.getInstance().walk(st -> st.map(StackWalker.StackFrame::getClassName)
                .filter(c -> c.startsWith(GUHS) && !c.startsWith(Thuispost.class.getName())
                        && !c.startsWith(GUHS + "mixin."))
                .findFirst());
    }

}
