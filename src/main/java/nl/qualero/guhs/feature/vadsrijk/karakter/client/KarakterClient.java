package nl.qualero.guhs.feature.vadsrijk.karakter.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.client.CollectieTabs;
import nl.qualero.guhs.feature.vadsrijk.karakter.KarakterPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Client-kant van de karakter-GUI: één scherm waar je al je karakters ziet,
 * nieuwe karakters maakt (normaal · eenvads · knuffelridder) en tussen karakters
 * wisselt. Opent via een knop (⚔) links naast het inventaris-scherm en via
 * een tab in het collectie-paneel (zie [CollectieTabs]).
 */
public final class KarakterClient { private KarakterClient() {}

    /** Vraag de karakter-lijst op bij de server en open het scherm. */
    public static void open() {
        // Only asks the server for the list. The screen opens once the answer arrives through
        // schermOntvanger, so nothing appears if the server never replies.
        net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                new nl.qualero.guhs.feature.vadsrijk.karakter.KarakterPayloads.Doe(
                        "open", new net.minecraft.nbt.CompoundTag()));
    }

    public static void init(IEventBus modBus) {
        // Minecraft.execute runs the handler on the client thread. If the karakter screen is
        // already open it is updated in place instead of being replaced by a new one.
        KarakterPayloads.schermOntvanger = s -> net.minecraft.client.Minecraft.getInstance().execute(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.client.gui.screens.Screen huidig = mc.screen;
            if (huidig instanceof KarakterSchermClient k) k.update(s.data(), java.util.List.of());
            else mc.setScreen(new KarakterSchermClient(s.data()));
        });
        // Herbereken alle speler-namen (ook die al getekend staan) zodat nieuwe badges meteen zichtbaar zijn.
        KarakterPayloads.badgesOntvangen = () -> net.minecraft.client.Minecraft.getInstance().execute(() -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // Outside a world there are no players to refresh.
            if (mc.level != null) for (net.minecraft.world.entity.player.Player p : mc.level.players()) {
                p.refreshDisplayName();
            }
        });
        // Tab in het collectie-paneel.
        CollectieTabs.registreer(KarakterSchermClient.TAB, 5,
                () -> net.minecraft.network.chat.Component.translatable("vadsrijk.karakter.tab"), KarakterClient::open);
        // Init.Post fires after the inventory screen has placed its widgets, so
        // getGuiLeft/getGuiTop are set. It fires again on every resize, which rebuilds the button.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post e) -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            net.minecraft.client.gui.screens.Screen huidig = e.getScreen();
            if (!(huidig instanceof net.minecraft.client.gui.screens.inventory.InventoryScreen s)) return;
            // No button outside Vadsrijk or in creative mode.
            if (mc.player == null || !Vadsrijk.in(mc.player) || mc.player.isCreative()) return;
            // The 20-wide button sits 4 pixels left of the panel edge and 48 pixels below its top.
            int x = s.getGuiLeft() - 24;
            int y = s.getGuiTop() + 4 + 44;
            e.addListener(Button.builder(net.minecraft.network.chat.Component.literal("⚔"),
                            b -> open())
                    .bounds(x, y, 20, 20)
                    .tooltip(Tooltip.create(net.minecraft.network.chat.Component.translatable("vadsrijk.karakter.knop.uitleg")))
                    .build());
        });
    }
}
