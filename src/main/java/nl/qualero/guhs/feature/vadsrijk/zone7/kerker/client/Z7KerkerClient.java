/*
 * Client-side wiring for the zone-7 dungeon. `init` registers the renderer callback on the mod bus
 * and three game-bus listeners. One hides a buried Boorkop's name tag. The other two drop all
 * sounds and the boss bar, action-bar message and effects overlay while the local player has
 * GEDEMPT. Boss renderers hand a per-entity "hidden" flag from entity to model through the `WEG`
 * data ticket: `addRenderData` stores it and `adjustModelBonesForRender` reads it.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.kerker.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7KerkerRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.baas.Boorkop;

/**
 * Client-kant van de zone-7-kerker: renderers en het GEDEMPT-effect.
 */
public final class Z7KerkerClient {

    /** Of het model van een baas verborgen moet worden. */
    static final DataTicket<Boolean> WEG = DataTicket.create("guhs_vr_z7kerker_weg", Boolean.class);

    private Z7KerkerClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(Z7KerkerClient::renderers);
        // Geen naamplaatje voor een Boorkop die onder de grond zit.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RenderNameTagEvent.CanRender e) -> {
            Entity entity = e.getEntity();
            if (entity instanceof Boorkop b && b.onder()) e.setCanRender(TriState.FALSE);
        });
        // Gedempt: geen geluid.
        NeoForge.EVENT_BUS.addListener((PlaySoundEvent e) -> {
            // Checked for every sound the client plays, so sound returns as soon as the effect
            // ends.
            if (gedempt()) e.setSound(null);
        });
        // Gedempt: geen baasbalk, actiebalk-melding of effect-overzicht.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (RenderGuiLayerEvent.Pre e) -> {
            // Cancelling the Pre event skips only the three named layers; the rest of the HUD
            // still draws.
            if ((e.getName().equals(VanillaGuiLayers.BOSS_OVERLAY)
                    || e.getName().equals(VanillaGuiLayers.OVERLAY_MESSAGE)
                    || e.getName().equals(VanillaGuiLayers.EFFECTS)) && gedempt())
                e.setCanceled(true);
        });
    }

    /** Heeft de lokale speler het GEDEMPT-effect? */
    static boolean gedempt() {
        LocalPlayer p = Minecraft.getInstance().player;
        // False before a world is joined, when there is no local player.
        return p != null && p.hasEffect(Z7KerkerRegistry.GEDEMPT);
    }

    static Identifier tex(String naam) {
        // Texture path inside the mod namespace; for example, "klep" gives
        // textures/vadsrijk/zone7/kerker/klep.png.
        return Guhs.id("textures/vadsrijk/zone7/kerker/" + naam + ".png");
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Arguments are model id, texture name, scale and hide function; `b -> false` keeps the
        // model always drawn.
        e.registerEntityRenderer(Z7KerkerRegistry.KETELSMOOR.get(), c -> new Baas<>(c, "vr_z7_baas_ketelsmoor", "ketelsmoor", 1.0f, b -> false));
        e.registerEntityRenderer(Z7KerkerRegistry.OPPERDEMPER.get(), c -> new Baas<>(c, "vr_z7_baas_opperdemper", "opperdemper", 1.15f, b -> false));
        e.registerEntityRenderer(Z7KerkerRegistry.GROTE_DEMPER.get(), c -> new Baas<>(c, "vr_z7_baas_grote_demper", "grote_demper", 1.6f, b -> false));
        // De Boorkop is onzichtbaar zolang hij onder de grond zit.
        e.registerEntityRenderer(Z7KerkerRegistry.BOORKOP.get(), c -> new Baas<>(c, "vr_z7_baas_boorkop", "boorkop", 1.0f, Boorkop::onder));

        // Target entities use their own renderer, with no scale or hide flag.
        e.registerEntityRenderer(Z7KerkerRegistry.KLEP.get(), c -> new Doel(c, "vr_z7kerker_klep", "klep"));
        e.registerEntityRenderer(Z7KerkerRegistry.HAAK.get(), c -> new Doel(c, "vr_z7kerker_dekenhaak", "dekenhaak"));
    }

    /**
     * Geschaalde baas-renderer met gloeilaag. {@code weg} geeft per baas aan of het model
     * verborgen moet worden (false = altijd zichtbaar).
     */
    static class Baas<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T, LivingEntityRenderState> {
        /**
         * Evaluated once per frame for each entity in `addRenderData`.
         */
        private final Function<T, Boolean> weg;

        Baas(EntityRendererProvider.Context ctx, String model, String naam, float schaal,
             Function<T, Boolean> weg) {
            // The anonymous model overrides only the texture, so the texture name can differ from
            // the model id, as with "grote_demper" under "vr_z7_baas_grote_demper".
            super(ctx, new DefaultedEntityGeoModel<T>(Guhs.id(model)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return tex(naam);
                }
            });
            this.weg = weg;
            withScale(schaal);
            withRenderLayer(new AutoGlowingGeoLayer(this));
            // Fixed shadow size, independent of `schaal`.
            shadowRadius = 1.0f;
        }

        @Override
        public void addRenderData(T b, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
            // Bone adjustment sees only the render state, not the entity, so the flag must be
            // copied here first.
            state.addGeckolibData(WEG, weg.apply(b));
        }

        @Override
        public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            // Defaults to false when the ticket is missing. Skipping root and all children hides
            // the whole model.
            if (info.getOrDefaultGeckolibData(WEG, false)) {
                bones.ifPresent("root", s -> s.skipRender(true).skipChildrenRender(true));
            }
        }
    }

    /** Renderer voor de klep- en haakdoelen, met gloeilaag. */
    static class Doel extends GeoEntityRenderer<Z3Doel, LivingEntityRenderState> {
        Doel(EntityRendererProvider.Context ctx, String model, String naam) {
            // Same texture override as in `Baas`, with the model typed to `Z3Doel`.
            super(ctx, new DefaultedEntityGeoModel<Z3Doel>(Guhs.id(model)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return tex(naam);
                }
            });
            // Unlike `Baas`, no scale or shadow radius is set, so the defaults apply.
            withRenderLayer(new AutoGlowingGeoLayer(this));
        }
    }
}
