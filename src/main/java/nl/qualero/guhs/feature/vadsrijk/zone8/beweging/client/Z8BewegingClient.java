package nl.qualero.guhs.feature.vadsrijk.zone8.beweging.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.contra.client.Z8Decor;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.DecorAnker;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.Z8BewegingPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.Z8BewegingRegistry;

/**
 * De clientkant van de zone-8-bewegingen: renderers, de balletstand uit de
 * payload, de filmspeler en een decoranker dat met de camera meeloopt.
 */
public final class Z8BewegingClient {

    /** Vanaf deze x is het decoranker nodig. */
    private static final double X0 = 4350;

    @Nullable
    private static DecorAnker anker;

    private Z8BewegingClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerEntityRenderer(Z8BewegingRegistry.ZITJE.get(), Z8Decor.Zitje::new);
            e.registerEntityRenderer(Z8BewegingRegistry.TOESTEL.get(), Z8Decor.Toestel::new);
            e.registerEntityRenderer(Z8BewegingRegistry.DECOR.get(), Z8Decor::new);
        });
        // Bit 1 van de vlaggen zet de balletstand.
        Z8BewegingPayloads.ontvanger = s -> Z8Decor.ballet = (s.vlaggen() & 1) != 0;
        FilmSpeler.init();
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tik());
    }

    /**
     * Elke niet-gepauzeerde client-tik: de film bijwerken en, in het Vadsrijk
     * tijdens een film of voorbij {@link #X0}, een decoranker op de
     * ooghoogte van de camera houden; daarbuiten wordt het weer verwijderd.
     */
    private static void tik() {
        var mc = Minecraft.getInstance();
        if (mc.isPaused()) {
            return;
        }
        // Runs before nodig is computed, so actief reflects this tick's scene.
        FilmSpeler.tik();
        var l = mc.level;
        boolean nodig = l != null && mc.player != null && Vadsrijk.in(l)
                && (FilmSpeler.actief() || mc.player.getX() > X0);
        // The anchor goes when it is no longer needed, already removed or in another level. It is
        // removed from its own level, not the current one.
        if (anker != null && (!nodig || anker.isRemoved() || anker.level() != l)) {
            if (!anker.isRemoved() && anker.level() instanceof ClientLevel oud) {
                oud.removeEntity(anker.getId(), Entity.RemovalReason.DISCARDED);
            }
            anker = null;
        }
        if (!nodig) {
            return;
        }
        // With no camera entity the player's eyes are used.
        var oog = mc.getCameraEntity() == null ? mc.player : mc.getCameraEntity();
        var p = oog.getEyePosition();
        if (anker == null) {
            anker = Z8BewegingRegistry.DECOR.get().create(l, EntitySpawnReason.LOAD);
            if (anker == null) {
                return;
            }
            // A fixed id apart from the actor ids counting down from -4_600_000. Only one anchor
            // exists at a time, because a new one is made only after the old one is dropped.
            anker.setId(-4_700_000);
            anker.snapTo(p.x, p.y, p.z, 0, 0);
            l.addEntity(anker);
        }
        anker.setPos(p.x, p.y, p.z);
        // Old position equals the new one, so the anchor follows the camera without interpolation.
        anker.setOldPosAndRot();
    }
}
