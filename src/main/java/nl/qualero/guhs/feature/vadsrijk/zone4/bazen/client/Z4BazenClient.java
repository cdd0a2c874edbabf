/*
 * Registers GeckoLib renderers for four zone-4 boss entities once init has hooked the registration
 * event on the mod bus. Each renderer is a Gewoon. On each frame, addRenderData copies one piece
 * of entity state (blij, vliegt or stand) into the render state through the VLAG or GETAL data
 * ticket. The texture lookup or the bone adjustment then reads it back from there. Entities
 * without an override render their fixed model and texture unchanged.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.bazen.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone4.bazen.Vliegervanger;
import nl.qualero.guhs.feature.vadsrijk.zone4.bazen.Z4BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone4.bazen.Zeeslurf;

/**
 * Baas-renderers (zone 4). Zeeslurf: gloeilaag en textuurwissel via VLAG. Vliegervanger: vlieger
 * alleen zichtbaar als hij vliegt. Poliep: gewoon model. Lier: alleen de touwen boven de huidige stand
 * worden verborgen.
 */
public final class Z4BazenClient {

    /**
     * Both the Zeeslurf and the Vliegervanger renderers write this ticket with different meanings,
     * so its value only makes sense together with the entity type of the render state.
     */
    private static final DataTicket<Boolean> VLAG = DataTicket.create("guhs_vr_z4_vlag", Boolean.class);
    /**
     * Carries the Lier's stand from the entity into the bone adjustment.
     */
    private static final DataTicket<Integer> GETAL = DataTicket.create("guhs_vr_z4_getal", Integer.class);

    private Z4BazenClient() {}

    /**
     * Must be given the mod event bus, since RegisterRenderers is posted there; without it none of
     * these bosses gets a renderer.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(Z4BazenClient::renderers);
    }

    /**
     * For example, tex("poliep") resolves to textures/vadsrijk/z4bazen/poliep.png in the mod's
     * namespace.
     */
    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/z4bazen/" + naam + ".png");
    }

    /** Gewone renderer met schaal en optionele gloeilaag. */
    static class Gewoon<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T, LivingEntityRenderState> {
        /**
         * schaal resizes the whole model; glow adds an auto-glowing layer, which only the Zeeslurf
         * asks for.
         */
        Gewoon(EntityRendererProvider.Context c, GeoModel<T> m, float schaal, boolean glow) {
            super(c, m);
            withScale(schaal);
            if (glow) withRenderLayer(new AutoGlowingGeoLayer<>(this));
        }
    }

    /** Standaardmodel met een vaste textuur. */
    private static <T extends LivingEntity & GeoEntity> DefaultedEntityGeoModel<T> model(String bron, String textuur) {
        // Only the texture is overridden, so the other model resources keep the defaults the base
        // class derives from the bron id.
        return new DefaultedEntityGeoModel<T>(Guhs.id(bron)) {
            @Override
            public Identifier getTextureResource(GeoRenderState s) {
                return tex(textuur);
            }
        };
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers ev) {
        // Zeeslurf: blije textuur zolang VLAG gezet is
        ev.registerEntityRenderer(Z4BazenRegistry.ZEESLURF.get(), c ->
                new Gewoon<Zeeslurf>(c, new DefaultedEntityGeoModel<Zeeslurf>(Guhs.id("vr_z4_baas_zeeslurf")) {
                    @Override public Identifier getTextureResource(GeoRenderState s) {
                        // Comparing with Boolean.TRUE means a missing ticket counts as false,
                        // falling back to the normal texture.
                        return Boolean.TRUE.equals(s.getGeckolibData(VLAG)) ? tex("zeeslurf_blij") : tex("zeeslurf");
                    }
                }, 1.0f, true) {
                    @Override public void addRenderData(Zeeslurf e, @Nullable Void r, LivingEntityRenderState s, float pt) {
                        // This runs before the texture lookup for the same frame, which is why the
                        // lookup can read the flag.
                        s.addGeckolibData(VLAG, e.blij());
                    }
                });
        ev.registerEntityRenderer(Z4BazenRegistry.VLIEGERVANGER.get(), c ->
                new Gewoon<Vliegervanger>(c, model("vr_z4_baas_vliegervanger", "vliegervanger"), 1.15f, false) {
                    @Override public void addRenderData(Vliegervanger e, @Nullable Void r, LivingEntityRenderState s, float pt) {
                        s.addGeckolibData(VLAG, e.vliegt());
                    }
                    @Override public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snaps) {
                        // de vlieger (met kinderen) alleen tonen als de baas vliegt
                        if (!Boolean.TRUE.equals(info.getOrDefaultGeckolibData(VLAG, false)))
                            snaps.ifPresent("vlieger", b -> b.skipRender(true).skipChildrenRender(true));
                    }
                });
        // The Poliep needs no render data, so it uses Gewoon directly.
        ev.registerEntityRenderer(Z4BazenRegistry.POLIEP.get(), c ->
                new Gewoon<>(c, model("vr_z4_baas_poliep", "poliep"), 1.0f, false));
        ev.registerEntityRenderer(Z4BazenRegistry.LIER.get(), c ->
                new Gewoon<Z3Doel>(c, model("vr_z4_baas_lier", "lier"), 1.0f, false) {
                    @Override public void addRenderData(Z3Doel e, @Nullable Void r, LivingEntityRenderState s, float pt) {
                        s.addGeckolibData(GETAL, e.stand());
                    }
                    @Override public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots snaps) {
                        // Worked example: stand 1 makes the loop run for i = 1 and 2, which hides
                        // touw_2 and touw_3. The default 0 hides all three ropes, and a stand of 3
                        // or more hides none.
                        int stand = info.getOrDefaultGeckolibData(GETAL, 0);
                        for (int i = stand; i < 3; i++) {           // verberg de touwen boven de huidige stand
                            int n = i + 1;
                            snaps.ifPresent("touw_" + n, b -> b.skipRender(true));
                        }
                    }
                });
    }
}
