/*
 * Wires up the client side of the NPCs. It registers their renderer and a questlog key, and on
 * each client tick turns key presses into questlog requests to the server. It installs the packet
 * receivers that replace the marker table, open the travel map, or open or refresh the questlog. A
 * render hook draws a floating '!' or '?' above each RijkGuh whose entity id has a non-zero
 * marker. The marker receiver fills `MARKERS` and the render hook reads it.
 */
package nl.qualero.guhs.feature.vadsrijk.npc.client;

import java.util.HashMap;
import java.util.Map;

import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.zone5.wolkwal.client.WolkwachtGuhRenderer;

/**
 * Client-kant van de NPC's: de renderer, de questlog-toets, de ontvangers voor de pakketten
 * en de markeringen boven hun hoofd.
 */
public final class NpcClient {

    private NpcClient() {
    }

    public static void init(net.neoforged.bus.api.IEventBus modBus) {
        modBus.addListener((net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(NpcRegistry.GUH.get(), WolkwachtGuhRenderer::new));

        // De questlog-toets registreren.
        modBus.addListener((net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent e) ->
                e.register(QUESTLOG));

        VolgHud.init(modBus);

        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> {
                    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                    // Drains every queued press. Each press sends one request only while the
                    // player is in the Vadsrijk with no screen open; other presses are used up and
                    // dropped.
                    while (QUESTLOG.consumeClick()) {
                        if (mc.player != null && nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk
                                .in(mc.player) && mc.screen == null) {
                            net.neoforged.neoforge.client.network.ClientPacketDistributor
                                    .sendToServer(new nl.qualero.guhs.feature.vadsrijk.npc
                                            .NpcPayloads.LogVraag());
                        }
                    }
                });

        // Each receiver passes its work to the client thread through `execute`, so `MARKERS` and
        // the screens are only changed there.
        nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads.markerOntvanger =
                m -> net.minecraft.client.Minecraft.getInstance().execute(() -> {
                    // Each packet replaces the whole marker set, so an id left out of it loses its
                    // marker. With 3 ids and 2 kinds, only the first two pairs are stored.
                    MARKERS.clear();
                    for (int i = 0; i < m.ids().length && i < m.soort().length; i++) {
                        MARKERS.put(m.ids()[i], m.soort()[i]);
                    }
                });
        nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads.reiskaartOntvanger =
                m -> net.minecraft.client.Minecraft.getInstance().execute(() ->
                        net.minecraft.client.Minecraft.getInstance()
                                .setScreen(new ReiskaartScherm(m)));
        nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads.logOntvanger =
                m -> net.minecraft.client.Minecraft.getInstance().execute(() -> {
                    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                    // An open questlog is refreshed in place whatever `open` says. Otherwise a new
                    // screen appears only when `open` is set, and data for a closed log is
                    // dropped.
                    if (mc.screen instanceof QuestlogScherm s) s.update(m.data());
                    else if (m.open()) mc.setScreen(new QuestlogScherm(m.data()));
                });

        // Een '!' of '?' boven gemarkeerde RijkGuhs: naar de camera gedraaid, zacht deinend,
        // en ook door muren heen zichtbaar.
        GuhRenderer.hook((guh, partialTick, frame) -> {
            if (!(guh instanceof RijkGuh)) return;
            Byte m = MARKERS.get(guh.getId());
            // Unknown ids and kind 0 draw nothing.
            if (m == null || m == 0) return;
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            org.joml.Quaternionf rot = new org.joml.Quaternionf(
                    mc.gameRenderer.getMainCamera().rotation());
            boolean vraag = m == 3 || m == 4;   // 3 en 4 krijgen een '?', de rest een '!'
            // Kinds 3 and 4 get a '?', and every other non-zero kind gets a '!'. For example, kind
            // 1 gives a light-yellow '!' and kind 3 a yellow '?'.
            int kleur = switch (m) {
                case 2 -> 0xFFFF_B21A;        // oranje
                case 3 -> 0xFFFF_D84A;        // geel
                case 4 -> 0xFFE8_E0FF;        // lichtpaars
                default -> 0xFFFF_F27A;       // lichtgeel
            };
            // Built on first use and reused on every frame after.
            if (MARKER_TEKST[0] == null) {
                MARKER_TEKST[0] = net.minecraft.network.chat.Component.literal("!")
                        .withStyle(net.minecraft.ChatFormatting.BOLD).getVisualOrderText();
                MARKER_TEKST[1] = net.minecraft.network.chat.Component.literal("?")
                        .withStyle(net.minecraft.ChatFormatting.BOLD).getVisualOrderText();
            }
            net.minecraft.util.FormattedCharSequence t = MARKER_TEKST[vraag ? 1 : 0];
            float w = mc.font.width(t);
            // Sits 1.05 blocks above the hitbox and bobs 0.07 blocks up and down. One bob takes
            // 2π/0.12, about 52 ticks.
            float hoog = guh.getBbHeight() + 1.05f
                    + (float) Math.sin((guh.tickCount + partialTick) * 0.12f) * 0.07f;
            frame.extra((pose, collector, light) -> {
                pose.translate(0f, hoog, 0f);
                // The camera rotation turns the text to face the viewer. The negative y scale
                // flips font coordinates, which grow downward, and each font pixel becomes 0.07
                // blocks.
                pose.mulPose(rot);
                pose.scale(0.07f, -0.07f, 0.07f);
                // Shifting x by half the width centres the glyph. 0xF000F0 draws it at full
                // brightness over a translucent black background.
                collector.submitText(pose, -w / 2f, 0f, t, false,
                        net.minecraft.client.gui.Font.DisplayMode.SEE_THROUGH, 0xF000F0,
                        kleur, 0x4000_0000, 0);
            });
        });
    }

    // Soort markering per entity-id, zoals de server ze stuurt.
    private static final Map<Integer, Byte> MARKERS = new HashMap<>();
    /**
     * Holds null entries until the first marked guh is rendered.
     */
    private static final net.minecraft.util.FormattedCharSequence[] MARKER_TEKST =
            new net.minecraft.util.FormattedCharSequence[2];   // [0] = "!", [1] = "?"

    // Standaard op J.
    public static final net.minecraft.client.KeyMapping QUESTLOG = new net.minecraft.client.KeyMapping(
            "key.guhs.vr_questlog",
            com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
            com.mojang.blaze3d.platform.InputConstants.KEY_J,
            KernClient.CATEGORIE);

}
