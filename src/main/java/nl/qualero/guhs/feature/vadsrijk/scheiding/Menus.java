package nl.qualero.guhs.feature.vadsrijk.scheiding;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;

/** Het deksel op de grens. Welke menu's horen alleen thuis, welke alleen in het Rijk — en wat er
 *  gebeurt als er een aan de verkeerde kant opengaat. */
public final class Menus {
    /**
     * A matching predicate forbids that menu on that side. The lists stay open for additions, and
     * copy-on-write lets them be read while something is being added.
     */
    public static final List<Predicate<AbstractContainerMenu>> ALLEEN_THUIS = new CopyOnWriteArrayList<>();
    public static final List<Predicate<AbstractContainerMenu>> ALLEEN_RIJK = new CopyOnWriteArrayList<>();

    static {
        // Matches only chest menus backed by the ender chest container, not ordinary chests.
        ALLEEN_THUIS.add(m -> m instanceof ChestMenu c && c.getContainer() instanceof PlayerEnderChestContainer);
        // Matched by class name string, so a renamed or moved class silently stops matching.
        ALLEEN_THUIS.add(klasse("nl.qualero.guhs.menu.BankGuhMenu"));
        ALLEEN_THUIS.add(klasse("nl.qualero.guhs.feature.erfenis.koppeling.LeverkistMenu"));

        ALLEEN_RIJK.add(klasse("nl.qualero.guhs.feature.vadsrijk.opslag.OpslagMenu"));
        ALLEEN_RIJK.add(klasse("nl.qualero.guhs.feature.vadsrijk.opslag.MateriaalMenu"));
        ALLEEN_RIJK.add(klasse("nl.qualero.guhs.feature.vadsrijk.gilden.BondBank$Menu"));
    }

    private Menus() {}

    /** Mag dit menu open staan aan deze kant van de grens? */
    public static boolean mag(AbstractContainerMenu m, boolean binnen) {
        // Inside, home-only menus are refused; outside, inside-only menus are refused. A menu on
        // neither list is allowed on both sides.
        for (Predicate<AbstractContainerMenu> t : binnen ? ALLEEN_THUIS : ALLEEN_RIJK)
            if (t.test(m)) return false;
        return true;
    }

    /** Vergelijkt op klassenaam, ook die van de superklassen. */
    static Predicate<AbstractContainerMenu> klasse(String naam) {
        return m -> {
            for (Class<?> c = m.getClass(); c != null; c = c.getSuperclass())
                if (c.getName().equals(naam)) return true;
            return false;
        };
    }

    /** Een menu dat aan deze kant niet mag, gaat meteen weer dicht, met uitleg in de action-bar. */
    static void open(ServerPlayer p, AbstractContainerMenu m) {
        boolean binnen = Scheiding.binnen(p);
        // Het eigen inventarismenu is altijd toegestaan; buiten het Rijk mag creative alles.
        if (m != p.inventoryMenu && !mag(m, binnen) && (binnen || !p.isCreative())) {
            p.closeContainer();
            p.sendOverlayMessage(Component.translatable(
                    Scheiding.binnen(p) ? "vadsrijk.scheiding.menu.thuis" : "vadsrijk.scheiding.menu.rijk")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
