package nl.qualero.guhs.feature.einde2.trap5.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.client.SittingGuhRenderers;
import nl.qualero.guhs.client.screen.BankGuhScreen;
import nl.qualero.guhs.feature.einde2.trap5.E2Trap5;
import nl.qualero.guhs.feature.einde2.trap5.E2Trap5Feature;
import nl.qualero.guhs.feature.einde2.trap5.T5Payloads;

public final class E2Trap5Client {

    /** De terminal die de server laatst doorgaf, zolang de bank open staat. */
    @Nullable private static volatile BlockPos terminal;

    private E2Trap5Client() {}

    public static void init(IEventBus modBus) {
        // Bestelguh: de standaard NPC-guh-renderer.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            event.registerEntityRenderer(E2Trap5Feature.BESTELGUH.get(), SittingGuhRenderers.NpcRenderer::new);
            // Enderguhrad: eigen blok-renderer.
            event.registerBlockEntityRenderer(E2Trap5Feature.ENDERGUHRAD_BE.get(), EnderguhradRenderer::new);
        });
        // Ring- en standaardmodel registreren (apart event).
        modBus.addListener(EnderguhradRenderer::modellen);

        // Server -> client-koppelingen: terminal onthouden, bestelpagina en thuispoortscherm tonen.
        T5Payloads.KLANT = new T5Payloads.Klant() {
            @Override public void terminal(BlockPos pos) { E2Trap5Client.terminal = pos; }
            @Override public void lijst(T5Payloads.BestelLijst lijst) {
                Minecraft mc = Minecraft.getInstance();
                // Al op de bestelpagina? Werk de lijst bij i.p.v. opnieuw te openen.
                if (mc.screen instanceof BestelScreen nu && nu.bron().equals(lijst.bron())) {
                    nu.update(lijst);
                } else {
                    mc.setScreen(new BestelScreen(lijst));
                }
            }
            @Override public void poort(T5Payloads.PoortOpen open) {
                Minecraft mc = Minecraft.getInstance();
                // Same rule as lijst: only the screen for the same poort is updated.
                if (mc.screen instanceof ThuispoortScreen nu && nu.poort().equals(open.poort())) {
                    nu.update(open); // al open voor deze poort: bijwerken
                } else {
                    mc.setScreen(new ThuispoortScreen(open));
                }
            }
        };

        // Voeg een "Bestellen"-knop rechtsboven de bank toe, alleen als de server een terminal doorgaf.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Init.Post event) -> {
            // A single read, so the null check and the button action use the same position even if
            // the field changes later.
            BlockPos t = terminal;
            if (t == null || !(event.getScreen() instanceof BankGuhScreen bank)) return;
            // The button appears only on a bank screen and only while a terminal is known. It sits
            // 22 pixels above the bank's top-right corner.
            event.addListener(Button.builder(Component.translatable("gui.guhs.einde2_trap5_machines.bestellen"),
                            btn -> ClientPacketDistributor.sendToServer(new T5Payloads.BestelVraag(t)))
                    .bounds(bank.getGuiLeft() + bank.getXSize() - 82, bank.getGuiTop() - 22, 82, 20)
                    .tooltip(Tooltip.create(Component.translatable("gui.guhs.einde2_trap5_machines.bestellen.tooltip")))
                    .build());
        });

        // Vergeet de terminal zodra de bank sluit.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Closing event) -> {
            // After the bank closes, the button stays away until the server sends a terminal
            // again.
            if (event.getScreen() instanceof BankGuhScreen) terminal = null;
        });

        // Uitloggen: vergeet client-state, zodat een nieuwe wereld niet met een oude terminal
        // of klantstand begint.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            terminal = null;
            E2Trap5.klantOpen = false;
        });
    }
}
