/*
 * Wires up the client side of the storage feature through a single init call. The key mapping and
 * both menu screens are registered on the mod bus, so they only take effect if init runs before
 * those registration events fire. Static receiver hooks in OpslagPayloads are set so that incoming
 * bag contents reach the open MateriaalMenu, and HUD and cast messages reach OpslagHud. Game-bus
 * listeners drive OpslagHud's clock, reset it on logout, turn key presses into Open requests and
 * add two buttons to the inventory screen inside the Vadsrijk.
 */
package nl.qualero.guhs.feature.vadsrijk.opslag.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.opslag.MateriaalMenu;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagMenu;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagPayloads;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagRegistry;
import nl.qualero.guhs.feature.vadsrijk.vfx.client.CastBalk;

/** Client-bootstrap van het opslag-pad: scherm-bindingen, de tas-gegevens uit een geopend
 * {@code MateriaalMenu}, het knapzak-toetsje en de HUD. */
public final class OpslagClient {
    private OpslagClient() {}

    public static final KeyMapping KNAPZAK = new KeyMapping("key.guhs.vr_knapzak", InputConstants.Type.KEYSYM,
            InputConstants.KEY_I, KernClient.CATEGORIE);

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(KNAPZAK));
        modBus.addListener((RegisterMenuScreensEvent e) -> {
            e.register(OpslagRegistry.OPSLAG_MENU.get(),
                    (MenuScreens.ScreenConstructor<OpslagMenu, OpslagScherm>) (menu, inv, titel)
                            -> new OpslagScherm(menu, inv, titel));
            e.register(OpslagRegistry.TAS_MENU.get(),
                    (MenuScreens.ScreenConstructor<MateriaalMenu, MateriaalScherm>) (menu, inv, titel)
                            -> new MateriaalScherm(menu, inv, titel));
        });
        // De ene zending is voor welke tas ook nu openstaat; alleen die van de open tas vullen.
        OpslagPayloads.tasOntvanger = t -> {
            Minecraft mc = Minecraft.getInstance();
            // The containerId check drops contents meant for a menu that has since closed or been
            // replaced; for example, a payload for id 5 that arrives after the player opened id 6
            // fills nothing.
            if (mc.player != null && mc.player.containerMenu instanceof MateriaalMenu m
                    && m.containerId == t.containerId()) {
                m.zetInhoud(t.inhoud(), t.auto());
            }
        };

        // HUD-toestand (buffs / doel / giet-balk).
        OpslagPayloads.hudOntvanger = OpslagHud::ontvang;
        // The boss-cast receiver shares state with the HUD layers below, so all three read the
        // same Giet records.
        OpslagPayloads.gietOntvanger = OpslagHud::giet;
        RijkHud.voegToe("t_opslag_buffs", 100, OpslagHud::tekenBuffs);
        RijkHud.voegToe("t_opslag_doel", 110, OpslagHud::tekenDoel);
        RijkHud.voegToe("t_opslag_giet", 120, OpslagHud::tekenGiet);
        // Reserves extra top space for the core HUD: 12 pixels while the boss cast bar is active,
        // plus whatever CastBalk needs.
        RijkHud.BOVEN_EXTRA = () -> OpslagHud.bovenExtra() + CastBalk.hoogte();
        // OpslagHud counts time only through this tick, so its staleness windows and fades are
        // measured in client ticks.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> OpslagHud.tick());
        // Clears statuses, targets and cast bars so the next session does not start with leftover
        // HUD state.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> OpslagHud.wis());

        // Knapzak openen met het (rebindbare) toetsje.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            // Evaluated once per tick, outside the loop, and reused for every queued press.
            boolean binnen = mc.player != null && Vadsrijk.in(mc.player);
            // Every queued click is drained even when nothing is sent, so presses made with a
            // screen open or outside the Vadsrijk do not fire later.
            while (KNAPZAK.consumeClick()) {
                if (binnen && mc.screen == null) {
                    // Open(0) is the same request as the first inventory button (knapsack tab);
                    // the second button sends Open(1) for the bag tab.
                    ClientPacketDistributor.sendToServer(new OpslagPayloads.Open(0));
                }
            }
        });

        // Twee kleine knoppen op je speler-inventaris — knapzak- en tas-tabblad apart bereikbaar.
        // Buiten de Vadsrijk geen knoppen.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            Screen huidig = e.getScreen();
            // Skips vanilla inventories outside the Vadsrijk and in creative mode, so those
            // screens get no buttons.
            if (!(huidig instanceof InventoryScreen s) || mc.player == null
                    || !Vadsrijk.in(mc.player) || mc.player.isCreative()) {
                return; // Vadsrijk-only
            }
            // The 20-pixel buttons start 24 pixels left of the panel, leaving a 4-pixel gap; the
            // second sits 22 pixels lower, 2 pixels below the first.
            int x = s.getGuiLeft() - 24; // links naast het paneel
            int y = s.getGuiTop() + 4;
            e.addListener(Button.builder(Component.literal("▤"),
                    b -> ClientPacketDistributor.sendToServer(new OpslagPayloads.Open(0)))
                    .bounds(x, y, 20, 20)
                    .tooltip(Tooltip.create(Component.translatable("vadsrijk.opslag.knop.knapzak.uitleg"))).build());
            e.addListener(Button.builder(Component.literal("✿"),
                    b -> ClientPacketDistributor.sendToServer(new OpslagPayloads.Open(1)))
                    .bounds(x, y + 22, 20, 20)
                    .tooltip(Tooltip.create(Component.translatable("vadsrijk.opslag.knop.tas.uitleg"))).build());
        });
    }
}
