/*
 * Registers the renderer for the winter NPC entity on the mod bus and adds a render hook that
 * draws one extra clothing texture over WinterGuh entities. The skin is picked by the look key in
 * the entity's definition. Each key's texture path is built from the key itself, and the pass
 * shows only on bones whose names start with one of that key's prefixes. A table built once at
 * class load serves these per-frame lookups.
 */
package nl.qualero.guhs.feature.guhwinter.npc.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderFrame;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.guhwinter.npc.GuhwinterNpcFeature;
import nl.qualero.guhs.feature.guhwinter.npc.NpcDefs;
import nl.qualero.guhs.feature.guhwinter.npc.WinterGuh;

/** De npc-kant aan de clientzijde: de renderer en de per-outfit skin-pass. */
public final class GuhwinterNpcClient {

    /** Skin-naam -> de bot-prefixen waarop die skin getoond wordt. */
    private static final Map<String, List<String>> BOTTEN = Map.of(
            "sint", List.of("outfit_ring_baard", "outfit_long_cape", "outfit_guhwinter_staf"),
            "anthony", List.of("outfit_guhwinter_camera"),
            "liek", List.of("outfit_guhwinter_neusring"),
            // De vier pakjes dragen dezelfde outfit.
            "pakje_0", List.of("outfit_suit", "outfit_beret", "outfit_scarf", "outfit_guhwinter_roet"),
            "pakje_1", List.of("outfit_suit", "outfit_beret", "outfit_scarf", "outfit_guhwinter_roet"),
            "pakje_2", List.of("outfit_suit", "outfit_beret", "outfit_scarf", "outfit_guhwinter_roet"),
            "pakje_3", List.of("outfit_suit", "outfit_beret", "outfit_scarf", "outfit_guhwinter_roet"));

    /**
     * texture is the overlay skin; toont decides per bone name whether that bone gets the overlay.
     */
    private record Look(Identifier texture, Predicate<String> toont) {
    }

    /**
     * Filled once in the static block below and only read afterwards.
     */
    private static final Map<String, Look> LOOKS = new HashMap<>();

    static {
        for (Map.Entry<String, List<String>> e : BOTTEN.entrySet()) {
            List<String> prefixes = e.getValue();
            // Example: key "liek" gives textures/entity/guh_clothes/guhwinter_liek.png, shown on
            // any bone whose name starts with "outfit_guhwinter_neusring".
            LOOKS.put(e.getKey(), new Look(
                    Guhs.id("textures/entity/guh_clothes/guhwinter_" + e.getKey() + ".png"),
                    bone -> prefixes.stream().anyMatch(bone::startsWith)));
        }
    }

    private GuhwinterNpcClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) ->
                e.registerEntityRenderer(GuhwinterNpcFeature.GUH.get(), GuhRenderer::new));
        GuhRenderer.hook((GuhEntity guh, float partialTick, GuhRenderFrame frame) -> {
            // Entities other than WinterGuh get no extra pass.
            if (!(guh instanceof WinterGuh w)) return;
            NpcDefs.Def d = w.def();
            // A missing def, a null look key or a key absent from BOTTEN all leave look null, so
            // only the base skin is drawn.
            Look look = d != null && d.look() != null ? LOOKS.get(d.look()) : null;
            if (look != null) frame.pass(look.texture(), -1, look.toont());
        });
    }
}
