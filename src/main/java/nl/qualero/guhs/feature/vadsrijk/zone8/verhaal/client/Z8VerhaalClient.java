/*
 * Registers the entity renderers for the story figures on the mod bus. The shared GUH type gets
 * the renderer that uiterlijk builds by reflection, and each entry of Z8Figuren.TYPES gets a
 * Z8FiguurRenderer for its kind. init must be given the mod bus so that the RegisterRenderers
 * listener is reached.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.client;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8Figuren;

/** Registreert de renderers van de verhaal-figuren. */
public final class Z8VerhaalClient {

    private Z8VerhaalClient() {
    }

    /** Wie het uiterlijk van een ander deelt. */
    private static final java.util.Map<String, String> ZELFDE = java.util.Map.of(
            "z8_streng_na", "z8_streng",
            "z8_elf_na", "z8_elf",
            "z8_graafgraaf_na", "z8_graafgraaf");

    /** De renderer uit Z8NpcRenderer, via reflectie opgezocht; is die er
     *  niet of lukt het niet, dan een gewone Guh. */
    @SuppressWarnings("unchecked")
    private static net.minecraft.client.renderer.entity.EntityRendererProvider<GuhEntity> uiterlijk() {
        // If any reflective step fails, or LOOKS is not a map, the result is a provider that makes
        // a plain GuhRenderer.
        try {
            Class<?> klasse = Class.forName(
                    "nl.qualero.guhs.feature.vadsrijk.zone8.wezens.client.Z8NpcRenderer");
            // LOOKS is a static field, read with a null receiver and changed in place. For
            // example, if it holds z8_elf but not z8_elf_na, then z8_elf_na gets z8_elf's look,
            // and an existing entry for z8_elf_na is kept.
            java.util.Map<String, Object> looks =
                    (java.util.Map<String, Object>) klasse.getField("LOOKS").get(null);
            // Na-vormen krijgen het uiterlijk van hun bron, als ze er zelf
            // nog geen hebben.
            ZELFDE.forEach((onze, bron) -> {
                // A source without a look adds nothing, so null is never stored.
                if (looks.get(bron) != null) {
                    looks.putIfAbsent(onze, looks.get(bron));
                }
            });
            // The constructor is looked up once; the provider below reuses it for every context.
            java.lang.reflect.Constructor<?> constructor =
                    klasse.getConstructor(net.minecraft.client.renderer.entity.EntityRendererProvider.Context.class);
            // Each call builds a new renderer. If that call fails, only that call falls back to a
            // plain GuhRenderer.
            return ctx -> {
                try {
                    return (net.minecraft.client.renderer.entity.EntityRenderer<GuhEntity, ?>) constructor.newInstance(ctx);
                } catch (ReflectiveOperationException e) {
                    return new GuhRenderer(ctx);
                }
            };
        } catch (ReflectiveOperationException | ClassCastException e) {
            return ctx -> new GuhRenderer(ctx);
        }
    }

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // uiterlijk runs when the event fires, so the reflection and the LOOKS additions
            // happen at registration time.
            e.registerEntityRenderer(Z8Figuren.GUH.get(), uiterlijk());
            // Each lambda captures its own kind, so every figure type renders with its own model
            // and size.
            Z8Figuren.TYPES.forEach((soort, type) -> e.registerEntityRenderer(
                    type.get(), ctx -> new Z8FiguurRenderer(ctx, soort)));
        });
    }
}
