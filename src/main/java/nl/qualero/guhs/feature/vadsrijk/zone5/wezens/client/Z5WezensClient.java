/*
 * Client side of the zone-5 creatures: it registers one GeckoLib renderer per creature type and
 * scale, hides name tags for some creatures, and adds set lines to Wolkwacht tooltips. On every
 * frame, Renderer.addRenderData copies the entity's state into the ELITE, VERMOMD and STAND
 * tickets. The texture choice, bone hiding, scaling and both Laag layers then read those tickets
 * back, with defaults of false, false and 0. Those steps depend on addRenderData having filled the
 * tickets for the frame. init is the only entry point: renderers go on the given mod bus, while
 * name tags and tooltips go on the game-wide NeoForge bus.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.client;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Donderbuik;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.baas.Zilverstaart;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.loot.Z5Loot;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.loot.Z5Sets;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob.Z5Wezen;

/** Client-only: GeckoLib-renderers, lagen en tooltips voor de zone-5-wezens. */
public final class Z5WezensClient {

    /** Geckolib-datatickets: elite, vermomd en stand (kiest de texture). */
    static final DataTicket<Boolean> ELITE = DataTicket.create("guhs_vr_z5_elite", Boolean.class);
    /**
     * VERMOMD covers two cases: a Z5Wezen that is verborgen, and a Zilverstaart that is vermomd.
     */
    static final DataTicket<Boolean> VERMOMD = DataTicket.create("guhs_vr_z5_vermomd", Boolean.class);
    static final DataTicket<Integer> STAND = DataTicket.create("guhs_vr_z5_stand", Integer.class);

    private Z5WezensClient() {}

    /**
     * Expects the mod event bus, since EntityRenderersEvent.RegisterRenderers is only posted
     * there.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // Gewone mobs.
            for (var s : Z5WezensRegistry.SOORTEN.entrySet()) {
                // The map key is used as the model and texture name, so each key needs matching
                // assets, including its _elite and _gloed textures.
                reg(e, s.getValue().get(), s.getKey(), 1.0f);
            }
            // Bazen en doelen.
            reg(e, Z5WezensRegistry.ZILVERSTAART.get(), "zilverstaart", 1.15f);
            // A scale of 1.4 gives a shadow radius of 0.7 and a model scale of 1.75 for an elite
            // (1.4 × 1.25).
            reg(e, Z5WezensRegistry.GORGONZOLA.get(), "gorgonzola", 1.4f);
            reg(e, Z5WezensRegistry.DONDERBUIK.get(), "donderbuik", 1.0f);
            reg(e, Z5WezensRegistry.KLEP.get(), "klep", 1.0f);
            reg(e, Z5WezensRegistry.LOKPOP.get(), "lokpop", 1.0f);
        });
        // Geen naambordje voor verborgen, geplofte, onzichtbare of vermomde wezens en voor de lokpop.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RenderNameTagEvent.CanRender e) -> {
            // With LOWEST priority this listener runs after the others, so its FALSE is the final
            // word. When no branch matches, whatever earlier listeners decided is left unchanged.
            if (e.getEntity() instanceof Z5Wezen w && (w.verborgen() || w.geplofd() || w.isInvisible())) {
                e.setCanRender(TriState.FALSE);
            } else if (e.getEntity() instanceof Zilverstaart s && s.vermomd()) {
                // A Zilverstaart loses its name tag while disguised.
                e.setCanRender(TriState.FALSE);
            } else if (e.getEntity() instanceof Z3Doel d
                    && d.getType() == Z5WezensRegistry.LOKPOP.get()) {
                // Only Z3Doel entities of the LOKPOP type are matched here; other Z3Doel types
                // keep their name tag.
                e.setCanRender(TriState.FALSE);
            }
        });
        // Tooltip van set-stukken: aantal gedragen stukken en setbonussen.
        NeoForge.EVENT_BUS.addListener(Z5WezensClient::setRegels);
    }

    /**
     * For example, tex("klep_gas") gives textures/vadsrijk/zone5/wezens/klep_gas.png in the Guhs
     * namespace.
     */
    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/zone5/wezens/" + naam + ".png");
    }

    private static void reg(EntityRenderersEvent.RegisterRenderers e, EntityType<?> type,
            String naam, float schaal) {
        // The raw cast lets one generic Renderer be registered for an EntityType<?> whose entity
        // class is not known here.
        e.registerEntityRenderer(type, c -> (GeoEntityRenderer) new Renderer<>(c, naam, schaal));
    }

    /** Tekent het model met een elite- en een gloed-laag. */
    public static class Renderer<T extends LivingEntity & GeoEntity>
            extends GeoEntityRenderer<T, LivingEntityRenderState> {

        /**
         * naam picks the model, the textures and the special cases in getTextureResource and
         * adjustModelBonesForRender.
         */
        private final String naam;
        private final float schaal;

        public Renderer(EntityRendererProvider.Context context, String naam, float schaal) {
            super(context, new DefaultedEntityGeoModel<T>(
                    Guhs.id("vadsrijk/zone5/wezens/" + naam)) {
                // The STAND value chooses the texture. For example, klep with stand 2 gives
                // klep_gas, and donderbuik with stand 2 falls back to plain donderbuik. Any other
                // name ignores the stand.
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    // Texture hangt af van de stand.
                    int stand = state.getOrDefaultGeckolibData(STAND, 0);
                    if ("donderbuik".equals(naam) && stand == 1) return tex("donderbuik_roze");
                    if ("klep".equals(naam) && stand == 1) return tex("klep_dicht");
                    if ("klep".equals(naam) && stand == 2) return tex("klep_gas");
                    return tex(naam);
                }
            });
            this.naam = naam;
            this.schaal = schaal;
            // The shadow follows the base scale only; the elite boost applied in
            // scaleModelForRender does not enlarge it.
            this.shadowRadius = 0.5f * schaal;
            // The elite layer draws only for elites, while the gloed layer draws for every
            // creature of this type.
            withRenderLayer(new Laag<>(this, tex(naam + "_elite"), true));
            withRenderLayer(new Laag<>(this, tex(naam + "_gloed"), false));
        }

        /**
         * Runs for each entity before rendering and fills all three tickets, so values from one
         * entity never carry over to the next.
         */
        @Override
        public void addRenderData(T w, @Nullable Void relatedState,
                LivingEntityRenderState state, float partialTick) {
            // Anything that is not a VadsrijkMob counts as non-elite.
            state.addGeckolibData(ELITE, w instanceof VadsrijkMob m && m.elite());
            // Wezens: verborgen; Zilverstaart: vermomd.
            boolean vermomd = w instanceof Z5Wezen z
                    ? z.verborgen()
                    : w instanceof Zilverstaart s && s.vermomd();
            state.addGeckolibData(VERMOMD, vermomd);
            // Donderbuik: 1 bij roze weer; doelen geven hun eigen stand.
            int stand = w instanceof Donderbuik d
                    ? (d.rozeWeer() ? 1 : 0)
                    : (w instanceof Z3Doel doel ? doel.stand() : 0);
            // Besides Donderbuik, only Z3Doel entities give a non-zero stand. The klep textures
            // read stands 1 and 2.
            state.addGeckolibData(STAND, stand);
        }

        /**
         * The super call runs first, and the skip flags are set afterwards. ifPresent leaves
         * models without the named bone untouched.
         */
        @Override
        public void adjustModelBonesForRender(
                RenderPassInfo<LivingEntityRenderState> info, BoneSnapshots bones) {
            super.adjustModelBonesForRender(info, bones);
            boolean vermomd = info.getOrDefaultGeckolibData(VERMOMD, false);
            // Niet vermomd: vermomming verbergen; vermomd: bij vermomde_mika en zilverstaart de kop verbergen.
            if (!vermomd) {
                // When not disguised, the disguise bone and its children are hidden. When
                // disguised, only vermomde_mika and zilverstaart hide their kop bone; other models
                // then show both bones.
                bones.ifPresent("vermomming", b -> b.skipRender(true).skipChildrenRender(true));
            } else if ("vermomde_mika".equals(naam) || "zilverstaart".equals(naam)) {
                bones.ifPresent("kop", b -> b.skipRender(true).skipChildrenRender(true));
            }
        }

        /**
         * The factor multiplies both axes. For example, an elite zilverstaart gives 1.15 × 1.25 =
         * 1.4375.
         */
        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info,
                float widthScale, float heightScale) {
            // Elites krijgen een lichte schaalboost.
            float f = schaal * (info.getOrDefaultGeckolibData(ELITE, false) ? 1.25f : 1.0f);
            super.scaleModelForRender(info, widthScale * f, heightScale * f);
        }
    }

    /** Extra gloeiende laag op order 1; optioneel alleen voor elites. */
    static class Laag<T extends LivingEntity & GeoEntity>
            extends GeoRenderLayer<T, Void, LivingEntityRenderState> {

        /**
         * This layer's own texture, which replaces the model's texture for this pass.
         */
        private final Identifier tex;
        /**
         * If true, the layer only draws when the ELITE ticket is set.
         */
        private final boolean alleenElite;

        Laag(GeoRenderer<T, Void, LivingEntityRenderState> r, Identifier tex, boolean alleenElite) {
            super(r);
            this.tex = tex;
            this.alleenElite = alleenElite;
        }

        /**
         * Submits the same model again with the GuhRenderTypes.eyes type for this texture. Nothing
         * is drawn when the base model itself is not rendered, or for a non-elite on an elite-only
         * layer.
         */
        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info,
                SubmitNodeCollector collector) {
            if (!info.willRender()) return;
            if (alleenElite && !info.getOrDefaultGeckolibData(ELITE, false)) return;
            getRenderer().submitRenderTasks(info, collector.order(1),
                    GuhRenderTypes.eyes(tex));
        }
    }

    /**
     * Only items whose rolled type is a Wolkwacht piece get these lines. The lines go just before
     * the last tooltip line, and never before index 1. For example, with 5 lines the new lines go
     * in at indexes 4, 5, 6 and 7, pushing the old last line to the end.
     */
    private static void setRegels(ItemTooltipEvent e) {
        var u = Rollen.van(e.getItemStack());
        if (u == null || !Z5Loot.WOLKWACHT.contains(u.type())) return;
        // Uses the event's player, or the local player when the event has none.
        var p = e.getEntity() != null ? e.getEntity() : Minecraft.getInstance().player;
        // With no player the count is 0, so every bonus line is shown in dark gray.
        int n = p == null ? 0 : Z5Sets.stukken(p);
        var t = e.getToolTip();
        // Starting at index 1 keeps the item name as the first line.
        int waar = Math.max(1, t.size() - 1);
        t.add(waar++, Component.translatable("vadsrijk.z5wezens.set.stukken", n, Z5Loot.WOLKWACHT.size())
                .withStyle(ChatFormatting.GOLD));
        t.add(waar++, Component.translatable("vadsrijk.z5wezens.set.2").withStyle(
                n >= 2 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        t.add(waar++, Component.translatable("vadsrijk.z5wezens.set.4").withStyle(
                n >= 4 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        // The 6-piece line only appears when all six set pieces exist. Pieces whose slot is
        // missing are left out of WOLKWACHT, so the list can be shorter.
        if (Z5Loot.WOLKWACHT.size() >= 6)
            t.add(waar, Component.translatable("vadsrijk.z5wezens.set.6").withStyle(
                    n >= 6 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
    }
}
