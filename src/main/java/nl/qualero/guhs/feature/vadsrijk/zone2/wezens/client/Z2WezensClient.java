/*
 * Client-side setup for zone-2 creatures: it registers GeckoLib renderers for every creature and
 * critter type, hides name tags and adds set-bonus lines to equipment tooltips. The mod-bus
 * listener calls the wezen and critter helpers, which hand a renderer factory to the game. Each
 * frame, WezenRenderer.addRenderData copies four entity flags into the render state through the
 * DataTickets. Scaling, render type, shadow and layer methods then read those flags back. Those
 * readers use null checks or defaults, so a missing flag counts as false.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Critter;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob.Z2Wezen;

public final class Z2WezensClient {

    /**
     * Keys that carry per-entity flags from the entity into the GeckoLib render state. They are
     * package-visible so Laag can read ELITE as well.
     */
    static final DataTicket<Boolean> ELITE = DataTicket.create("guhs_vr_z2_elite", Boolean.class);
    static final DataTicket<Boolean> KLEIN = DataTicket.create("guhs_vr_z2_klein", Boolean.class);
    static final DataTicket<Boolean> VERBORGEN = DataTicket.create("guhs_vr_z2_verborgen", Boolean.class);
    static final DataTicket<Boolean> GEPLOFD = DataTicket.create("guhs_vr_z2_geplofd", Boolean.class);

    private Z2WezensClient() {}

    /** Registreert renderers in de mod-bus, plus naamlabel- en tooltip-listeners in de game-bus. */
    public static void init(IEventBus modBus) {
        // Runs when the game asks for renderers. Every creature passes a scale of 1.00, and only
        // kristalmot gets a critter glow layer.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            wezen(e, Z2WezensRegistry.SPLINTERLING.get(), "splinterling", 1.00f);
            wezen(e, Z2WezensRegistry.GALMVLEERMUIS.get(), "galmvleermuis", 1.00f);
            wezen(e, Z2WezensRegistry.SNEEUWKNABBELAAR.get(), "sneeuwknabbelaar", 1.00f);
            wezen(e, Z2WezensRegistry.KRISTALNAALDKRUIPER.get(), "kristalnaaldkruiper", 1.00f);
            wezen(e, Z2WezensRegistry.IJZELGEEST.get(), "ijzelgeest", 1.00f);
            wezen(e, Z2WezensRegistry.SCHOTSBIJTER.get(), "schotsbijter", 1.00f);
            wezen(e, Z2WezensRegistry.VERSTEENDE_WACHT.get(), "versteende_wacht", 1.00f);
            wezen(e, Z2WezensRegistry.IJSPUFFER.get(), "ijspuffer", 1.00f);
            wezen(e, Z2WezensRegistry.MIKA_MIJNWERKER.get(), "mika_mijnwerker", 1.00f);
            wezen(e, Z2WezensRegistry.MIKA_BOORDER.get(), "mika_boorder", 1.00f);
            wezen(e, Z2WezensRegistry.KLOOFGIER.get(), "kloofgier", 1.00f);
            wezen(e, Z2WezensRegistry.KRISTALSPIN.get(), "kristalspin", 1.00f);
            wezen(e, Z2WezensRegistry.SPIEGELWACHT.get(), "spiegelwacht", 1.00f);
            wezen(e, Z2WezensRegistry.SCHERFGEEST.get(), "scherfgeest", 1.00f);
            critter(e, Z2WezensRegistry.SNEEUWHAAS.get(), "sneeuwhaas", false);
            critter(e, Z2WezensRegistry.IJSVOGEL.get(), "ijsvogel", false);
            critter(e, Z2WezensRegistry.KRISTALMOT.get(), "kristalmot", true);
        });

        // Geen naamlabel voor verborgen, geplofte of onzichtbare wezens, en nooit voor critters.
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST, (net.neoforged.neoforge.client.event.RenderNameTagEvent e) -> {
            // Registered at LOWEST priority, so it runs after other listeners and its FALSE is the
            // last word. A Z2Wezen with none of the three flags and any other entity are left
            // untouched.
            if (e.getEntity() instanceof Z2Wezen w && (w.verborgen() || w.geplofd() || w.isInvisible())) {
                e.setCanRender(net.minecraft.util.TriState.FALSE);
            } else if (e.getEntity() instanceof Critter) e.setCanRender(net.minecraft.util.TriState.FALSE);
        });

        // Set-regels in de tooltip: aantal stukken, stukjesoverzicht, bonussen en (mika) stempel.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.ItemTooltipEvent e) -> {
            // Only items for which Rollen.van returns equipment whose type Z2Sets maps to a set
            // get extra lines. Any other item returns early with the tooltip unchanged.
            nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting u =
                    nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.van(e.getItemStack());
            String set = u == null ? null : nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets.setVan(u.type());
            if (set == null) return;
            // Falls back to the client player when the event carries no entity. With no player at
            // all, n stays 0, so both bonus lines show grey.
            net.minecraft.world.entity.player.Player p = e.getEntity() != null ? e.getEntity()
                    : net.minecraft.client.Minecraft.getInstance().player;
            int n = p == null ? 0 : nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets.stukken(p, set);
            var t = e.getToolTip();
            // Inserts just above the last existing line but never above the first. With 3 lines,
            // waar is 2, the new lines fill indices 2, 3, 4… and the old last line moves to the
            // end. With 1 line, waar is max(1, 0) = 1.
            int waar = Math.max(1, t.size() - 1);
            t.add(waar++, net.minecraft.network.chat.Component
                    .translatable("vadsrijk.z2wezens.set.stukken",
                            net.minecraft.network.chat.Component.translatable("vadsrijk.z2wezens.set." + set), n)
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            // stukjesoverzicht via de gedeelde UitrustingTips-helper
            t.add(waar++, nl.qualero.guhs.feature.vadsrijk.client.UitrustingTips.stukken(
                    "kristal".equals(set) ? nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets.KRISTALSET
                                          : nl.qualero.guhs.feature.vadsrijk.zone2.wezens.loot.Z2Sets.MIKASET, p));
            // A bonus line turns green once the worn piece count reaches its threshold. For
            // example, n = 3 gives green for the 2-piece line and dark grey for the 4-piece line.
            t.add(waar++, net.minecraft.network.chat.Component.translatable("vadsrijk.z2wezens.set." + set + ".2")
                    .withStyle(n >= 2 ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.DARK_GRAY));
            t.add(waar++, net.minecraft.network.chat.Component.translatable("vadsrijk.z2wezens.set." + set + ".4")
                    .withStyle(n >= 4 ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.DARK_GRAY));
            // This is the last insert, so waar is not advanced. The stamp line appears only for
            // the mika set.
            if ("mika".equals(set))
                t.add(waar, net.minecraft.network.chat.Component.translatable("vadsrijk.z2wezens.set.mika.stempel")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.ITALIC));
        });
    }

    /**
     * Maps a base name to a PNG under the zone-2 creature texture folder in the mod namespace. The
     * elite and glow variants reuse it with a suffix.
     */
    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/zone2/wezens/" + naam + ".png");
    }

    /**
     * Hands the game a factory rather than a renderer, so a WezenRenderer is built from the
     * context the game supplies.
     */
    private static <T extends Z2Wezen> void wezen(EntityRenderersEvent.RegisterRenderers e,
                                                   net.minecraft.world.entity.EntityType<T> type, String naam, float schaal) {
        e.registerEntityRenderer(type, c -> new WezenRenderer<>(c, naam, schaal));
    }

    private static void critter(EntityRenderersEvent.RegisterRenderers e,
                                 net.minecraft.world.entity.EntityType<Critter> type, String naam, boolean gloed) {
        e.registerEntityRenderer(type, c -> new CritterRenderer(c, naam, gloed));
    }

    /** Eén renderer voor alle wezens: elite- en gloedlaag, schaal voor elite/klein, doorschijnend bij geplofd, geen schaduw bij verborgen. */
    public static class WezenRenderer<T extends Z2Wezen> extends GeoEntityRenderer<T, LivingEntityRenderState> {

        /**
         * Base scale that is multiplied by the elite and klein factors in scaleModelForRender.
         */
        private final float schaal;

        public WezenRenderer(EntityRendererProvider.Context context, String naam, float schaal) {
            // Overrides the texture lookup so every creature uses tex(naam) instead of the model's
            // default texture path. The model id still comes from naam.
            super(context, new DefaultedEntityGeoModel<T>(Guhs.id("vadsrijk/zone2/wezens/" + naam)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return tex(naam);
                }
            });
            this.schaal = schaal;
            // The shadow follows the base scale, so a scale of 1.00 gives 0.5. It is not changed
            // by the elite or klein factors.
            this.shadowRadius = 0.5f * schaal;
            // Both layers reuse this renderer. The elite layer draws only for elite-flagged
            // entities, while the glow layer draws whenever the pass renders.
            withRenderLayer(new Laag<>(this, tex(naam + "_elite"), true));
            withRenderLayer(new Laag<>(this, tex(naam + "_gloed"), false));
        }

        @Override
        public void addRenderData(T w, @Nullable Void related, LivingEntityRenderState state, float partialTick) {
            // Refreshed every frame, so a flag change on the entity shows up on the next frame.
            state.addGeckolibData(ELITE, w.eliteZichtbaar());
            state.addGeckolibData(KLEIN, w.klein());
            state.addGeckolibData(VERBORGEN, w.verborgen());
            state.addGeckolibData(GEPLOFD, w.geplofd());
        }

        @Override
        public int getRenderColor(T w, @Nullable Void related, float partialTick) {
            int c = super.getRenderColor(w, related, partialTick); // behoud de kleur van super
            // Keeps the RGB from super and replaces only the alpha with 0x8C (140 of 255, about
            // 55%). For example, 0xFFFFFFFF becomes 0x8CFFFFFF.
            return w.geplofd() ? (c & 0x00FFFFFF) | 0x8C000000 : c; // ~55% alpha
        }

        @Override
        @Nullable
        public net.minecraft.client.renderer.rendertype.RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
            // Boolean.TRUE.equals treats a missing ticket as false. The translucent type lets the
            // lowered alpha from getRenderColor blend, and invisible entities fall through to
            // super.
            if (Boolean.TRUE.equals(state.getGeckolibData(GEPLOFD)) && !state.isInvisible) {
                return net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(texture);
            }
            return super.getRenderType(state, texture);
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info, float widthScale, float heightScale) {
            // The factors multiply together. An elite klein creature at scale 1.0 gives 1.0 × 1.25
            // × 0.6 = 0.75, elite alone gives 1.25, and klein alone gives 0.6.
            float f = this.schaal
                    * (info.getOrDefaultGeckolibData(ELITE, false) ? 1.25f : 1.0f)
                    * (info.getOrDefaultGeckolibData(KLEIN, false) ? 0.6f : 1.0f);
            super.scaleModelForRender(info, widthScale * f, heightScale * f);
        }

        @Override
        protected float getShadowRadius(LivingEntityRenderState state) {
            // The ticket may be absent, so null is treated as not hidden and the normal radius is
            // used.
            Boolean v = state.getGeckolibData(VERBORGEN);
            return (v != null && v) ? 0.0f : this.shadowRadius; // verborgen: geen schaduw
        }
    }

    /**
     * Overlay layer that redraws the model's bones with one extra texture through
     * GuhRenderTypes.eyes. alleenElite limits it to entities whose ELITE flag is set.
     */
    static class Laag<T extends Z2Wezen> extends GeoRenderLayer<T, Void, LivingEntityRenderState> {
        private final Identifier tex;
        private final boolean alleenElite;

        Laag(GeoRenderer<T, Void, LivingEntityRenderState> r, Identifier tex, boolean alleenElite) {
            super(r);
            this.tex = tex;
            this.alleenElite = alleenElite;
        }

        @Override
        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info, SubmitNodeCollector collector) {
            // Skips the layer when the main pass reports it will not render.
            if (!info.willRender()) return;
            if (alleenElite && !info.getOrDefaultGeckolibData(ELITE, false)) return;
            // Submits the same model again at collector order 1 with this layer's texture in place
            // of the base texture.
            getRenderer().submitRenderTasks(info, collector.order(1),
                    nl.qualero.guhs.client.GuhRenderTypes.eyes(tex));
        }
    }

    /** De kleintjes: vaste kleine schaduw, optioneel een gloedlaag. */
    public static class CritterRenderer extends GeoEntityRenderer<Critter, LivingEntityRenderState> {
        /**
         * Critters get no DataTicket flags and no scaling, so their size comes from the model
         * alone.
         */
        public CritterRenderer(EntityRendererProvider.Context context, String naam, boolean gloed) {
            super(context, new DefaultedEntityGeoModel<Critter>(Guhs.id("vadsrijk/zone2/wezens/" + naam)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return tex(naam);
                }
            });
            // Fixed shadow radius that does not depend on any scale.
            this.shadowRadius = 0.25f;
            // The glow layer is added only when gloed is true. Unlike Laag, it has no elite check,
            // so it draws on every pass that renders.
            if (gloed) {
                Identifier g = tex(naam + "_gloed");
                withRenderLayer(new GeoRenderLayer<Critter, Void, LivingEntityRenderState>(this) {
                    @Override
                    public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info, SubmitNodeCollector collector) {
                        if (info.willRender())
                            getRenderer().submitRenderTasks(info, collector.order(1),
                                    nl.qualero.guhs.client.GuhRenderTypes.eyes(g));
                    }
                });
            }
        }
    }
}
