/*
 * Client-side setup for the zone-3 creatures. init registers GeckoLib renderers, hides name tags
 * and adds set-bonus lines to item tooltips, and it also gives Z3Wezen a supplier for the local
 * player's UUID. In addRenderData, WezenRenderer copies the creature's flags into the render state
 * through the data tickets. Its texture, layer, render-type, scale and shadow hooks then read
 * those tickets from the state rather than from the entity. Tooltip lines come from Z3Sets and
 * count the pieces worn by the tooltip's player, or else by the client player.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.client.UitrustingTips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.loot.Z3Sets;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Duister;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Z3Critter;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob.Z3Wezen;

/**
 * Client-kant van de zone-3-wezens: renderers, verborgen naamplaatjes
 * en de set-regels in de tooltip.
 */
public final class Z3WezensClient {

    /** Render-gegevens die de renderer in addRenderData van het wezen overneemt. */
    static final DataTicket<Boolean> ELITE = DataTicket.create("guhs_vr_z3_elite", Boolean.class);

    /**
     * Read by scaleModelForRender, which multiplies the model's size by 0.6 when this is true.
     */
    static final DataTicket<Boolean> KLEIN = DataTicket.create("guhs_vr_z3_klein", Boolean.class);

    /**
     * Read by getShadowRadius, which drops the shadow to zero when this is true.
     */
    static final DataTicket<Boolean> VERBORGEN = DataTicket.create("guhs_vr_z3_verborgen", Boolean.class);

    /**
     * When true, getRenderType switches to a translucent type, so the reduced alpha from
     * getRenderColor shows.
     */
    static final DataTicket<Boolean> GEPLOFD = DataTicket.create("guhs_vr_z3_geplofd", Boolean.class);

    /**
     * getRenderType only makes a dark creature translucent when SCHIM is also true.
     */
    static final DataTicket<Boolean> DONKER = DataTicket.create("guhs_vr_z3_donker", Boolean.class);

    /** Alleen de Wortelschim is transparant als hij donker is. */
    static final DataTicket<Boolean> SCHIM = DataTicket.create("guhs_vr_z3_schim", Boolean.class);

    /** Contractnaam van het wezen: bepaalt textuur en schaal. */
    static final DataTicket<String> CONTRACT = DataTicket.create("guhs_vr_z3_contract", String.class);

    private Z3WezensClient() {}

    /**
     * Takes the mod bus for renderer registration; the name-tag and tooltip listeners go on the
     * NeoForge game bus instead.
     */
    public static void init(IEventBus modBus) {
        // The supplier yields null while no client player exists, for example before a world is
        // joined.
        Z3Wezen.LOKALE_SPELER = () -> Minecraft.getInstance().player == null
                ? null : Minecraft.getInstance().player.getUUID();

        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // Each map key serves as both the model name and the base texture name.
            for (var s : Z3WezensRegistry.SOORTEN.entrySet()) {
                wezen(e, s.getValue().get(), s.getKey());
            }
            for (var s : Z3WezensRegistry.ADDS.entrySet()) {
                wezen(e, s.getValue().get(), s.getKey());
            }
            // The bee gets its own renderer with a fixed model instead of a name-based one.
            e.registerEntityRenderer(Z3WezensRegistry.HONINGBIJ.get(), BijRenderer::new);
            // The boolean picks whether a "_gloed" glow layer is added.
            critter(e, Z3WezensRegistry.SPORENMOT.get(), "sporenmot", true);
            critter(e, Z3WezensRegistry.LANTAARNKEVER.get(), "lantaarnkever", true);
            critter(e, Z3WezensRegistry.WORTELMUIS.get(), "wortelmuis", false);
        });

        // naamplaatjes verbergen van naamloze of voor mij onzichtbare wezens,
        // en van alle critters
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RenderNameTagEvent e) -> {
            // Registered at LOWEST priority so it runs after other listeners and its FALSE
            // overrides their choice.
            if (e.getEntity() instanceof Z3Wezen w && (w.zonderNaam() || !w.zichtbaarVoorMij())) {
                e.setCanRender(TriState.FALSE);
            } else if (e.getEntity() instanceof Z3Critter) {
                e.setCanRender(TriState.FALSE);
            }
        });

        // Adds the set-bonus lines whenever an item tooltip is built.
        NeoForge.EVENT_BUS.addListener(Z3WezensClient::setRegels);
    }

    /**
     * Builds a texture id under the mod namespace, e.g. "wortelmuis" gives
     * textures/vadsrijk/zone3/wezens/wortelmuis.png.
     */
    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/zone3/wezens/" + naam + ".png");
    }

    private static void wezen(EntityRenderersEvent.RegisterRenderers e, EntityType<?> type,
                              String naam) {
        // The cast is unchecked; naam selects the model and base texture for that type.
        e.registerEntityRenderer((EntityType<Z3Wezen>) type, c -> new WezenRenderer<>(c, naam));
    }

    private static void critter(EntityRenderersEvent.RegisterRenderers e,
                                EntityType<Z3Critter> type, String naam, boolean gloed) {
        e.registerEntityRenderer(type, c -> new CritterRenderer(c, naam, gloed));
    }

    /**
     * Zone-3-wezen-renderer: model met eigen of contracttextuur, elite- en
     * gloedlaag, schaal, kleur en schaduw uit de render-gegevens.
     */
    public static class WezenRenderer<T extends Z3Wezen>
            extends GeoEntityRenderer<T, LivingEntityRenderState> {

        /**
         * Kept only for the public naam() accessor.
         */
        private final String naam;

        public WezenRenderer(EntityRendererProvider.Context context, String naam) {
            // The model resource is derived from naam, while the texture is chosen per frame from
            // the render state.
            super(context, new DefaultedEntityGeoModel<T>(Guhs.id("vadsrijk/zone3/wezens/" + naam)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    // contractwezens (behalve "hulp") krijgen een eigen textuur
                    String c = state.getGeckolibData(CONTRACT);
                    // Null, empty or "hulp" gives the base texture; a contract "x" gives
                    // contract_x.png.
                    return c == null || c.isEmpty() || "hulp".equals(c)
                            ? tex(naam) : tex("contract_" + c);
                }
            });
            this.naam = naam;
            // Default shadow; getShadowRadius replaces it with zero for hidden creatures.
            this.shadowRadius = 0.5F;
            // The elite layer is skipped for non-elites, while the glow layer is drawn for every
            // creature.
            withRenderLayer(new Laag<>(this, tex(naam + "_elite"), true));
            withRenderLayer(new Laag<>(this, tex(naam + "_gloed"), false));
        }

        @Override
        public boolean shouldRender(T w, Frustum frustum, double x, double y, double z) {
            // A creature this client may not see is skipped before the frustum check runs.
            return w.zichtbaarVoorMij() && super.shouldRender(w, frustum, x, y, z);
        }

        @Override
        public void addRenderData(T w, @Nullable Void related, LivingEntityRenderState state,
                                  float partialTick) {
            // These values are captured per frame, because the later hooks only receive the state
            // and not the entity.
            state.addGeckolibData(ELITE, w.eliteZichtbaar());
            state.addGeckolibData(KLEIN, w.klein());
            state.addGeckolibData(VERBORGEN, w.verborgen());
            state.addGeckolibData(GEPLOFD, w.geplofd());
            state.addGeckolibData(DONKER, w.donker());
            // SCHIM is true only for the Wortelschim.
            state.addGeckolibData(SCHIM, w instanceof Duister.Wortelschim);
            state.addGeckolibData(CONTRACT, w.contract());
        }

        @Override
        public int getRenderColor(T w, @Nullable Void related, float partialTick) {
            int k = super.getRenderColor(w, related, partialTick);
            if (w.geplofd()) {
                // Keeps the RGB of the default colour and sets alpha to 0x8C (140 of 255).
                return (k & 0x00FFFFFF) | 0x8C000000;
            }
            // A dark creature gets a fixed ARGB colour, an almost transparent one for the
            // Wortelschim and an opaque one for all others; otherwise the default colour stays.
            return w.donker()
                    ? (w instanceof Duister.Wortelschim ? 0x26101018 : 0xFF1C1A26)
                    : k;
        }

        @Nullable
        @Override
        public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
            // geplofde wezens en een donkere Wortelschim doorzichtig tekenen,
            // tenzij het wezen onzichtbaar is
            boolean doorzichtig = Boolean.TRUE.equals(state.getGeckolibData(GEPLOFD))
                    || (Boolean.TRUE.equals(state.getGeckolibData(DONKER))
                    && Boolean.TRUE.equals(state.getGeckolibData(SCHIM)));
            // Invisible creatures fall back to the default render type.
            if (doorzichtig && !state.isInvisible) {
                return RenderTypes.entityTranslucent(texture);
            }
            return super.getRenderType(state, texture);
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info,
                                        float widthScale, float heightScale) {
            // A missing ticket defaults to "", which counts as no contract.
            String c = info.getOrDefaultGeckolibData(CONTRACT, "");
            boolean contract = !c.isEmpty() && !"hulp".equals(c);
            // Examples: a contract creature gives 1.5, an elite 1.25 and any other 1.0; a small
            // elite gives 1.25 × 0.6 = 0.75, and a small contract creature gives 0.9.
            float f = (contract ? 1.5F : info.getOrDefaultGeckolibData(ELITE, false) ? 1.25F : 1.0F)
                    * (info.getOrDefaultGeckolibData(KLEIN, false) ? 0.6F : 1.0F);
            super.scaleModelForRender(info, widthScale * f, heightScale * f);
        }

        @Override
        protected float getShadowRadius(LivingEntityRenderState state) {
            Boolean v = state.getGeckolibData(VERBORGEN);
            // A missing ticket keeps the normal radius.
            return v != null && v ? 0.0F : this.shadowRadius;
        }

        public String naam() {
            return naam;
        }
    }

    /** Gloeiende extra laag, desgewenst alleen voor elites. */
    static class Laag<T extends Z3Wezen>
            extends GeoRenderLayer<T, Void, LivingEntityRenderState> {
        /**
         * Glow texture drawn over the model.
         */
        private final Identifier tex;
        /**
         * When true, the layer is drawn only if the ELITE ticket is true.
         */
        private final boolean alleenElite;

        Laag(GeoRenderer<T, Void, LivingEntityRenderState> r, Identifier tex, boolean alleenElite) {
            super(r);
            this.tex = tex;
            this.alleenElite = alleenElite;
        }

        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info,
                                     SubmitNodeCollector collector) {
            // Nothing is submitted when the base model itself will not render.
            if (!info.willRender()) {
                return;
            }
            // A missing ELITE ticket counts as false, so the layer is skipped.
            if (alleenElite && !info.getOrDefaultGeckolibData(ELITE, false)) {
                return;
            }
            // Draws the same model again at order 1 with the glow texture in GuhRenderTypes.eyes,
            // so it lands on top of the base model.
            this.getRenderer().submitRenderTasks(info, collector.order(1),
                    GuhRenderTypes.eyes(tex));
        }
    }

    /** Kleine beesten, met een optionele gloedlaag. */
    public static class CritterRenderer
            extends GeoEntityRenderer<Z3Critter, LivingEntityRenderState> {

        public CritterRenderer(EntityRendererProvider.Context context, String naam, boolean gloed) {
            super(context, new DefaultedEntityGeoModel<Z3Critter>(
                    Guhs.id("vadsrijk/zone3/wezens/" + naam)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return tex(naam);
                }
            });
            // Smaller shadow than the 0.5 used for full creatures.
            this.shadowRadius = 0.2F;
            if (gloed) {
                // The glow texture id is built once, in the constructor.
                Identifier g = tex(naam + "_gloed");
                withRenderLayer(new GeoRenderLayer<Z3Critter, Void, LivingEntityRenderState>(this) {
                    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info,
                                                 SubmitNodeCollector collector) {
                        // Unlike Laag, this layer has no elite condition.
                        if (info.willRender()) {
                            getRenderer().submitRenderTasks(info, collector.order(1),
                                    GuhRenderTypes.eyes(g));
                        }
                    }
                });
            }
        }
    }

    /** De honingbij: het guh_bee-model, kleiner geschaald. */
    public static class BijRenderer
            extends GeoEntityRenderer<Z3Critter, LivingEntityRenderState> {

        public BijRenderer(EntityRendererProvider.Context context) {
            // Uses the shared guh_bee model with the default texture lookup of
            // DefaultedEntityGeoModel.
            super(context, new DefaultedEntityGeoModel<Z3Critter>(Guhs.id("guh_bee")));
            this.shadowRadius = 0.2F;
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info,
                                        float widthScale, float heightScale) {
            // Shrinks the bee to 70% in both width and height.
            super.scaleModelForRender(info, widthScale * 0.7F, heightScale * 0.7F);
        }
    }

    // set-naam, aantal gedragen stukken en de 2/4-bonussen, ingevoegd
    // vlak boven de laatste tooltipregel
    private static void setRegels(ItemTooltipEvent e) {
        // Items that are not equipment yield null here, and so get no extra lines.
        Uitrusting u = Rollen.van(e.getItemStack());
        // Equipment whose type belongs to no zone-3 set also yields null.
        String set = u == null ? null : Z3Sets.setVan(u.type());
        if (set == null) {
            return;
        }
        // The event may carry no player, so the client player is used instead.
        Player p = e.getEntity() != null ? e.getEntity() : Minecraft.getInstance().player;
        // With no player at all the count is 0, and both bonuses are shown in gray.
        int n = p == null ? 0 : Z3Sets.stukken(p, set);
        List<Component> t = e.getToolTip();
        // Inserts before the last line but never above the item name: with 4 lines the insert
        // starts at index 3, and with 1 line it starts at index 1.
        int waar = Math.max(1, t.size() - 1);
        // waar++ moves the insert point forward each time, so the lines keep this order.
        t.add(waar++, Component.translatable("vadsrijk.z3wezens.set.stukken",
                Component.translatable("vadsrijk.z3wezens.set." + set), n)
                .withStyle(ChatFormatting.GOLD));
        // Lists the set's pieces, using p to see which are worn.
        t.add(waar++, UitrustingTips.stukken(Z3Sets.stukkenVan(set), p));
        // The 2-piece bonus turns green from 2 worn pieces.
        t.add(waar++, Component.translatable("vadsrijk.z3wezens.set." + set + ".2")
                .withStyle(n >= 2 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        // Last inserted line, so waar needs no further increment.
        t.add(waar, Component.translatable("vadsrijk.z3wezens.set." + set + ".4")
                .withStyle(n >= 4 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
    }
}
