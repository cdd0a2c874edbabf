/*
 * Renders the Vadsrijk creatures on the client and adds set progress lines to item tooltips. init
 * registers one generic GeckoLib WezenRenderer per ground mob type, each set up with a model name,
 * texture base, scale and glow flag. It also registers dedicated renderers for Kampklodder and
 * Vahoegnir, hooks the tooltip listener and starts SfeerClient. Each frame, addRenderData copies
 * entity values into the render state through the DataTickets declared here. The later hooks read
 * those values back instead of the entity: texture choice, transparency, scale, the ceiling flip,
 * shadow and the elite layer.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens.client;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.client.UitrustingTips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.wezens.Kampklodder;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.wezens.draak.Vahoegnir;
import nl.qualero.guhs.feature.vadsrijk.wezens.loot.SetBonussen;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Klodders;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;

/** Alle rijk-wezens in beeld. Eén renderer voor de grondmobs (data-gedreven
 *  model + grauwe/blije/eliteversie + optionele gloeilaag), één voor de
 *  Kampklodder en één voor de draak. En de item-tooltip met je set-voortgang. */
public final class WezensClient {

    /**
     * These tickets carry per-frame values from the entity into the render state. PLAFOND holds
     * the hanging height, where 0 means not hanging, and PITCH holds the dragon's pitch in
     * degrees.
     */
    static final DataTicket<Boolean> GEPLOFD = DataTicket.create("guhs_vr_wezen_geplofd", Boolean.class);
    static final DataTicket<Boolean> ELITE = DataTicket.create("guhs_vr_wezen_elite", Boolean.class);
    static final DataTicket<Boolean> KLEIN = DataTicket.create("guhs_vr_wezen_klein", Boolean.class);
    static final DataTicket<Float> PLAFOND = DataTicket.create("guhs_vr_wezen_plafond", Float.class);
    static final DataTicket<Float> PITCH = DataTicket.create("guhs_vr_draak_pitch", Float.class);

    private WezensClient() {}

    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // modelnaam, grauwe/blije skin, schaal, gloeilaag?
            wezen(e, WezensRegistry.KLODDER.get(), "klodder", "klodder", 1f, false);
            // Kloddertje reuses the klodder model with its own texture at 0.55 scale.
            wezen(e, WezensRegistry.KLODDERTJE.get(), "klodder", "kloddertje", .55f, false);
            wezen(e, WezensRegistry.BUBBELKLODDER.get(), "bubbelklodder", "bubbelklodder", 1f, false);
            wezen(e, WezensRegistry.STUITERKLODDER.get(), "stuiterklodder", "stuiterklodder", 1f, false);
            wezen(e, WezensRegistry.MOEDERKLODDER.get(), "moederklodder", "moederklodder", 1.8f, false);
            wezen(e, WezensRegistry.DRUIPSLIJM.get(), "druipslijm", "druipslijm", 1f, false);
            // true adds a GloedLaag that reads the texture named after the base plus _gloed.
            wezen(e, WezensRegistry.KRISTALKLODDER.get(), "kristalklodder", "kristalklodder", 1.05f, true);
            wezen(e, WezensRegistry.HOEDJESBOL.get(), "hoedjesbol", "hoedjesbol", 1f, false);
            wezen(e, WezensRegistry.SPORENPUFFER.get(), "sporenpuffer", "sporenpuffer", 1f, false);
            wezen(e, WezensRegistry.ZWAMWACHTER.get(), "zwamwachter", "zwamwachter", 1.25f, false);
            wezen(e, WezensRegistry.GLIMZWAM.get(), "glimzwam", "glimzwam", 1f, true);
            wezen(e, WezensRegistry.TEMPELRIDDER.get(), "tempelridder", "tempelridder", 1.2f, false);
            wezen(e, WezensRegistry.SPORENPRIESTER.get(), "sporenpriester", "sporenpriester", 1.1f, true);
            wezen(e, WezensRegistry.MOSGEEST.get(), "mosgeest", "mosgeest", 1f, false);
            wezen(e, WezensRegistry.KNAAG.get(), "knaag", "knaag", 1f, false);
            // These two have their own renderer classes with fixed textures and scales.
            e.registerEntityRenderer(WezensRegistry.KAMPKLODDER.get(), KampklodderRenderer::new);
            e.registerEntityRenderer(WezensRegistry.DRAAK.get(), DraakRenderer::new);
        });
        // The tooltip listener goes on the game bus, while the renderers go on the mod bus.
        NeoForge.EVENT_BUS.addListener(WezensClient::setRegels);
        // SfeerClient registers its own tick listener here.
        SfeerClient.init();
    }

    private static <T extends RijkWezen> void wezen(EntityRenderersEvent.RegisterRenderers e,
                                                    EntityType<T> type, String model, String tex,
                                                    float schaal, boolean gloed) {
        // The game calls this factory with its context, so each renderer instance builds its own
        // model and texture set.
        e.registerEntityRenderer(type, c -> new WezenRenderer<>(c, model, tex, schaal, gloed));
    }

    /**
     * For example, tex("klodder_blij") resolves to textures/vadsrijk/wezens/klodder_blij.png in
     * the mod's namespace.
     */
    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/wezens/" + naam + ".png");
    }

    public static class WezenRenderer<T extends RijkWezen> extends GeoEntityRenderer<T, LivingEntityRenderState> {
        private final float schaal;
        private final Identifier grauw, blij, elite;

        public WezenRenderer(EntityRendererProvider.Context context, String model, String tex,
                             float schaal, boolean gloed) {
            // The model reads GEPLOFD from the render state, not from the entity. It picks the
            // _blij texture once the creature is geplofd and the base texture otherwise.
            super(context, new DefaultedEntityGeoModel<T>(Guhs.id("vadsrijk/wezens/" + model)) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return Boolean.TRUE.equals(state.getGeckolibData(GEPLOFD))
                            ? tex(tex + "_blij") : tex(tex);
                }
            });
            this.schaal = schaal;
            this.grauw = tex(tex);
            this.blij = tex(tex + "_blij");
            // The elite texture is handed to EliteLaag. The layer itself decides per frame whether
            // it draws.
            this.elite = tex(tex + "_elite");
            // The shadow grows with the base scale; moederklodder at 1.8 gets 0.72.
            this.shadowRadius = 0.4f * schaal;
            withRenderLayer(new EliteLaag<>(this, elite));
            if (gloed) withRenderLayer(new GloedLaag<>(this, tex(tex + "_gloed")));
        }

        @Override
        public void addRenderData(T w, @Nullable Void related, LivingEntityRenderState state, float pt) {
            // These values are captured once per frame. Every hook below sees only the render
            // state.
            state.addGeckolibData(GEPLOFD, w.geplofd());
            state.addGeckolibData(ELITE, w.eliteZichtbaar());
            state.addGeckolibData(KLEIN, w.klein());
            // Only a Druipslijm hanging from the ceiling stores its hitbox height. Every other
            // creature stores 0, so the flip and the shadow removal are skipped for them.
            state.addGeckolibData(PLAFOND, w instanceof Klodders.Druipslijm d && d.aanPlafond()
                    ? w.getBbHeight() : 0f);
        }

        @Override
        public int getRenderColor(T w, @Nullable Void related, float pt) {
            int k = super.getRenderColor(w, related, pt);
            // The RGB is kept and the alpha is replaced by 0x8C, which is 140 of 255, about 55%.
            return w.geplofd() ? (k & 0xFFFFFF) | 0x8C000000 : k; // 55% zichtbaar na een plof
        }

        /** Geplofd en niet onzichtbaar: doorschijnend renderen. */
        @Override
        @Nullable
        public RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
            // Without a translucent render type the lowered alpha would not show. Invisible
            // creatures keep the parent's choice.
            if (Boolean.TRUE.equals(state.getGeckolibData(GEPLOFD)) && !state.isInvisible) {
                return RenderTypes.entityTranslucent(texture);
            }
            return super.getRenderType(state, texture);
        }

        /**
         * The factors multiply. For example, a base of 1.2 that is both elite and klein gives 1.2
         * × 1.25 × 0.6 = 0.9.
         */
        float factor(RenderPassInfo<LivingEntityRenderState> info) {
            return schaal
                    * (info.getOrDefaultGeckolibData(ELITE, false) ? 1.25f : 1f)
                    * (info.getOrDefaultGeckolibData(KLEIN, false) ? 0.6f : 1f);
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> info,
                                        float widthScale, float heightScale) {
            // The same factor scales width and height, so proportions stay the same.
            float f = factor(info);
            super.scaleModelForRender(info, widthScale * f, heightScale * f);
        }

        @Override
        protected void applyRotations(RenderPassInfo<LivingEntityRenderState> info,
                                      PoseStack poseStack, float nativeScale) {
            super.applyRotations(info, poseStack, nativeScale);
            float h = info.getOrDefaultGeckolibData(PLAFOND, 0f);
            if (h > 0) { // de druipslijm hangt: omgekeerd aan het plafond
                // On the pose stack the rotation acts on the model first. Flipping about Z turns a
                // model spanning 0..h into 0..-h, and the translate then lifts it back to 0..h
                // upside down, with its feet at the top of the box.
                poseStack.translate(0, h, 0);
                poseStack.mulPose(Axis.ZP.rotationDegrees(180));
            }
        }

        /** Geen schaduw voor een wezen dat aan het plafond hangt. */
        @Override
        protected float getShadowRadius(LivingEntityRenderState state) {
            // The ticket can be missing, so null is checked before the comparison.
            Float h = state.getGeckolibData(PLAFOND);
            return h != null && h > 0 ? 0f : this.shadowRadius;
        }
    }

    /** Gloeilaag met de elite-textuur, alleen voor elite-wezens die niet geplofd zijn. */
    static class EliteLaag<T extends RijkWezen>
            extends GeoRenderLayer<T, Void, LivingEntityRenderState> {
        private final Identifier gloed;

        EliteLaag(GeoRenderer<T, Void, LivingEntityRenderState> r, Identifier gloed) {
            super(r);
            this.gloed = gloed;
        }

        @Override
        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> info, SubmitNodeCollector collector) {
            // The layer is skipped when the base pass will not render, when the creature is not
            // elite, or when it is geplofd.
            if (!info.willRender()
                    || !info.getOrDefaultGeckolibData(ELITE, false)
                    || info.getOrDefaultGeckolibData(GEPLOFD, false)) {
                return;
            }
            // The whole model is submitted a second time with the elite texture. It uses the
            // render type from GuhRenderTypes.eyes in collector order 1.
            getRenderer().submitRenderTasks(info,
                    collector.order(1), GuhRenderTypes.eyes(gloed));
        }
    }

    /** Emissieve laag met een losse gloeitextuur. */
    static class GloedLaag<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState>
            extends GeoRenderLayer<T, Void, R> {
        private final Identifier gloed;

        GloedLaag(GeoRenderer<T, Void, R> r, Identifier gloed) {
            super(r);
            this.gloed = gloed;
        }

        /**
         * Unlike EliteLaag this layer has no state check. It is generic so it serves both living
         * creatures and the dragon's plain entity state.
         */
        @Override
        public void submitRenderTask(RenderPassInfo<R> info, SubmitNodeCollector collector) {
            if (!info.willRender()) return;
            getRenderer().submitRenderTasks(info,
                    collector.order(1), GuhRenderTypes.eyes(gloed));
        }
    }

    public static class KampklodderRenderer extends GeoEntityRenderer<Kampklodder, LivingEntityRenderState> {
        public KampklodderRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<Kampklodder>(Guhs.id("vadsrijk/wezens/kampklodder")) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return tex("kampklodder_blij");
                }
            });
            // Kampklodder always uses its blij texture, with a fixed scale of 3.2.
            this.withScale(3.2f);
            this.shadowRadius = 1.3f;
        }
    }

    public static class DraakRenderer extends GeoEntityRenderer<Vahoegnir, EntityRenderState> {
        public DraakRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<Vahoegnir>(Guhs.id("vadsrijk/wezens/draak")) {
                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return tex("draak");
                }
            });
            // The dragon draws at 3.75 scale with no shadow, and it gets its own glow layer.
            this.withScale(3.75f);
            this.shadowRadius = 0f;
            withRenderLayer(new GloedLaag<>(this, tex("draak_gloed")));
        }

        @Override
        protected AABB getBoundingBoxForCulling(Vahoegnir draak) {
            // Culling uses the entity's own box instead of the default hitbox.
            return draak.getBoundingBoxForCulling();
        }

        @Override
        public void addRenderData(Vahoegnir d, @Nullable Void related, EntityRenderState state, float pt) {
            // rotLerp blends yaw along the short way around, so going from 350 to 10 steps through
            // 360 rather than back through 180.
            state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, Mth.rotLerp(pt, d.yRotO, d.getYRot()));
            // Pitch uses a plain linear blend between the previous and current tick.
            state.addGeckolibData(PITCH, Mth.lerp(pt, d.xRotO, d.getXRot()));
        }

        @Override
        protected void applyRotations(RenderPassInfo<EntityRenderState> info, PoseStack poseStack, float nativeScale) {
            // The pitch rotation comes after the parent's yaw, so it tilts the dragon relative to
            // its heading. It falls back to 0 when the ticket is missing.
            super.applyRotations(info, poseStack, nativeScale);
            // de pitch van de draak, met omgekeerd teken om de X-as
            poseStack.mulPose(Axis.XP.rotationDegrees(-info.getOrDefaultGeckolibData(PITCH, 0f)));
        }
    }

    // ─── set-voortgang in de item-tooltip ──────────────────

    private static void setRegels(ItemTooltipEvent e) {
        // Items that are not Uitrusting, or whose type belongs to no set, get no extra lines.
        Uitrusting u = Rollen.van(e.getItemStack());
        String set = u == null ? null : SetBonussen.setVan(u.type());
        if (set == null) return;
        // When the event carries no entity, the local player is used. With neither present the
        // piece count is 0.
        Player p = e.getEntity() != null ? e.getEntity() : Minecraft.getInstance().player;
        int n = p == null ? 0 : SetBonussen.stukken(p, set);
        List<Component> t = e.getToolTip();
        // The lines go in before the tooltip's last line. With 3 lines they land at indexes 2 to 5
        // and the old last line moves to 6. With 1 line the index stays 1, so they follow the
        // name.
        int waar = Math.max(1, t.size() - 1);
        t.add(waar++, Component.translatable("vadsrijk.wezens.set.stukken",
                Component.translatable("vadsrijk.wezens.set." + set), n)
                .withStyle(ChatFormatting.GOLD));
        // The set name "klodder" picks KLODDERSET, and any other set name uses ZWAMSET.
        t.add(waar++, UitrustingTips.stukken(
                "klodder".equals(set) ? SetBonussen.KLODDERSET : SetBonussen.ZWAMSET, p));
        // Each bonus line turns green once 2 or 4 pieces are worn and is dark gray before that.
        t.add(waar++, Component.translatable("vadsrijk.wezens.set." + set + ".2")
                .withStyle(n >= 2 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        t.add(waar, Component.translatable("vadsrijk.wezens.set." + set + ".4")
                .withStyle(n >= 4 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
    }
}
