/*
 * Registers a listener on the mod event bus that, during screen registration, maps the feature's
 * MENU type to a factory building a MijnhuisjeScherm from the menu, inventory and title. Only the
 * menu registry entry and the screen class tie this to the feature.
 */
package nl.qualero.guhs.feature.mijnhuisje.client;

import net.minecraft.client.gui.screens.MenuScreens;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import nl.qualero.guhs.feature.mijnhuisje.MijnhuisjeFeature;
import nl.qualero.guhs.feature.mijnhuisje.MijnhuisjeMenu;

/** Alleen op de client: koppel het huisje-scherm aan zijn menu-type. */
public final class MijnhuisjeClient {

    public static void init(final IEventBus modBus) {
        modBus.addListener(RegisterMenuScreensEvent.class, event ->
                event.register(MijnhuisjeFeature.MENU.get(),
                        (MenuScreens.ScreenConstructor<MijnhuisjeMenu, MijnhuisjeScherm>)
                                (menu, inventory, title) -> new MijnhuisjeScherm(menu, inventory, title)));
    }

    private MijnhuisjeClient() {}
}
