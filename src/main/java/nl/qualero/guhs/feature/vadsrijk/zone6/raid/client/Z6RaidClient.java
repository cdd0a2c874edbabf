/*
 * Registers the client renderers for the zone 6 raid bosses and objects, and starts the raid HUD.
 * Each boss renderer writes one integer into the GeckoLib render state under GETAL before drawing.
 * The shared model then uses that integer to pick a texture from its own list. The result is that
 * one model can switch between a normal, clone or "blij" skin based on live entity state. Objects
 * that add no render data always use their first texture.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.raid.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Ringeling;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Spiegelvizier;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Sterrenbeeld;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Zandwachter;

/** Client-kant Z6-raid: renderers voor bazen en objecten, plus de HUD. */
public final class Z6RaidClient {

    /** GeckoLib-data om de variant/fase-textuur te kiezen. */
    private static final DataTicket<Integer> GETAL =
            DataTicket.create("guhs_vr_z6_getal", Integer.class);

    private Z6RaidClient() {
    }

    /**
     * Hooks renderer registration onto the mod event bus and sets up the HUD. The listener only
     * receives a RegisterRenderers event that is posted after this call.
     */
    public static void init(final IEventBus modBus) {
        modBus.addListener(Z6RaidClient::renderers);
        Z6RaidHud.init();
    }

    /**
     * Turns a bare texture name into a full resource path, for example "zandwachter" becomes
     * "textures/vadsrijk/z6raid/zandwachter.png".
     */
    static Identifier tex(final String naam) {
        return Guhs.id("textures/vadsrijk/z6raid/" + naam + ".png");
    }

    /** Gewone renderer met optionele gloed-laag en vaste schaal. */
    static class Gewoon<T extends LivingEntity & GeoEntity> extends GeoEntityRenderer<T, LivingEntityRenderState> {
        /**
         * The scale applies to every instance of the renderer. With gloed true, GeckoLib's
         * auto-glowing layer is added on top of the normal render.
         */
        Gewoon(final EntityRendererProvider.Context ctx, final GeoModel<T> m,
                final float schaal, final boolean gloed) {
            super(ctx, m);
            this.withScale(schaal);
            if (gloed) {
                this.withRenderLayer(new AutoGlowingGeoLayer<>(this));
            }
        }
    }

    /**
     * Builds a defaulted model for the given id whose texture is chosen per frame. At least one
     * texture name must be passed, because index 0 is the fallback.
     */
    private static <T extends LivingEntity & GeoEntity> DefaultedEntityGeoModel<T> model(
            final String id, final String... texturen) {
        return new DefaultedEntityGeoModel<T>(Guhs.id(id)) {
            @Override
            public Identifier getTextureResource(final GeoRenderState state) {
                // When no renderer added GETAL, the index is 0, so the first texture is used. The
                // index is then clamped to the list: with three textures, 5 becomes 2 and -1
                // becomes 0.
                final int i = state.getOrDefaultGeckolibData(GETAL, 0);
                return tex(texturen[Math.max(0, Math.min(texturen.length - 1, i))]);
            }
        };
    }

    private static void renderers(final EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer(Z6RaidRegistry.ZANDWACHTER.get(), ctx ->
                new Gewoon<Zandwachter>(ctx,
                model("vr_z6raid_baas_zandwachter", "zandwachter", "zandwachter_blij"), 1.0F, true) {
            @Override
            public void addRenderData(final Zandwachter b, final @Nullable Void r,
                    final LivingEntityRenderState s, final float pt) {
                // When geplofd is true, the index is 1, which selects "zandwachter_blij";
                // otherwise it is 0, the base texture.
                s.addGeckolibData(GETAL, b.geplofd() ? 1 : 0);
            }
        });

        e.registerEntityRenderer(Z6RaidRegistry.SPIEGELVIZIER.get(), ctx ->
                new Gewoon<Spiegelvizier>(ctx,
                model("vr_z6raid_baas_spiegelvizier", "spiegelvizier", "spiegelkloon", "spiegelvizier_blij"),
                1.05F, true) {
            @Override
            public void addRenderData(final Spiegelvizier b, final @Nullable Void r,
                    final LivingEntityRenderState s, final float pt) {
                // Role 2 takes precedence over geplofd. Role 2 gives 1 ("spiegelkloon"); otherwise
                // geplofd gives 2 ("spiegelvizier_blij"); otherwise 0.
                s.addGeckolibData(GETAL, b.rol() == 2 ? 1 : (b.geplofd() ? 2 : 0));
            }
        });

        // The three star-sign types share one renderer shape and differ only in their model and
        // texture names.
        for (final DeferredHolder<EntityType<?>, EntityType<Sterrenbeeld>> t
                : List.of(Z6RaidRegistry.STER_KNUFFEL, Z6RaidRegistry.STER_BULTGUH,
                        Z6RaidRegistry.STER_PLUIS)) {
            // The name is chosen by comparing holder identity, and any holder other than the first
            // two falls through to "ster_pluis". For example, STER_BULTGUH gets model
            // "vr_z6raid_baas_ster_bultguh" with textures "ster_bultguh" and "ster_bultguh_blij".
            final String naam = t == Z6RaidRegistry.STER_KNUFFEL ? "ster_knuffel"
                    : t == Z6RaidRegistry.STER_BULTGUH ? "ster_bultguh" : "ster_pluis";
            e.registerEntityRenderer(t.get(), ctx -> new Gewoon<Sterrenbeeld>(ctx,
                    model("vr_z6raid_baas_" + naam, naam, naam + "_blij"), 1.0F, true) {
                @Override
                public void addRenderData(final Sterrenbeeld b, final @Nullable Void r,
                        final LivingEntityRenderState s, final float pt) {
                    // Either uit or geplofd switches the skin to the "_blij" texture.
                    s.addGeckolibData(GETAL, (b.uit() || b.geplofd()) ? 1 : 0);
                }
            });
        }

        e.registerEntityRenderer(Z6RaidRegistry.RINGELING.get(), ctx ->
                new Gewoon<Ringeling>(ctx, model("vr_z6raid_baas_ringeling", "ringeling", "ringeling_blij"),
                1.1F, true) {
            @Override
            public void addRenderData(final Ringeling b, final @Nullable Void r,
                    final LivingEntityRenderState s, final float pt) {
                s.addGeckolibData(GETAL, b.geplofd() ? 1 : 0);
            }
        });

        // Objecten: alleen de zandpilaar zonder gloed.
        e.registerEntityRenderer(Z6RaidRegistry.ZANDPILAAR.get(), ctx ->
                new Gewoon<>(ctx, model("vr_z6raid_zandpilaar", "zandpilaar"), 1.0F, false));
        // This renderer adds no render data, so the model always resolves texture index 0.
        e.registerEntityRenderer(Z6RaidRegistry.DRAAISPIEGEL.get(), ctx ->
                new Gewoon<>(ctx, model("vr_z6raid_draaispiegel", "draaispiegel"), 1.0F, true));
        e.registerEntityRenderer(Z6RaidRegistry.STERRENSCHERF.get(), ctx ->
                new Gewoon<>(ctx, model("vr_z6raid_sterrenscherf", "sterrenscherf"), 1.0F, true));
        e.registerEntityRenderer(Z6RaidRegistry.STERRENBAKEN.get(), ctx ->
                new Gewoon<Z3Doel>(ctx, model("vr_z6raid_sterrenbaken", "sterrenbaken", "sterrenbaken_aan"),
                1.0F, true) {
            @Override
            public void addRenderData(final Z3Doel d, final @Nullable Void r,
                    final LivingEntityRenderState s, final float pt) {
                // The stand value goes in unchanged and the model clamps it. Zero or less shows
                // "sterrenbaken", and 1 or more shows "sterrenbaken_aan".
                s.addGeckolibData(GETAL, d.stand());
            }
        });
    }
}
