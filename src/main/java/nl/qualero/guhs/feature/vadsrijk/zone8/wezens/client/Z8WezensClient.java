/*
 * Client side of the zone-8 creatures. It registers a renderer for each type in
 * Z8WezensRegistry.SOORTEN, puts Z8NpcRenderer in place for the NPC entity, hides the name tag of
 * a mole that is under ground, and adds specialty or set lines to equipment tooltips.
 * WezenRenderer copies the elite, small and popped flags onto the render state in addRenderData.
 * Model, texture, render type, scale and the Laag layers then read those flags back from the
 * state. init must receive the mod event bus; the name-tag and tooltip listeners go on the game
 * bus.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.wezens.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.Z8WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.loot.Z8Loot;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.loot.Z8Sets;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob.Dieren;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.mob.Z8Wezen;

/**
 * Client-kant van de zone-8-wezens: renderers, het verbergen van de ondergedoken mol en de
 * tooltips van hun uitrusting.
 */
public final class Z8WezensClient {

    /** Of het wezen als elite getoond wordt. */
    static final DataTicket<Boolean> ELITE = DataTicket.create("guhs_vr_z8_elite", Boolean.class);
    /** Of het wezen klein getekend wordt. */
    static final DataTicket<Boolean> KLEIN =
            DataTicket.create("guhs_vr_z8_klein", Boolean.class);

    /** Of het wezen geplofd is: dan krijgt het zijn "_blij"-model en -textuur. */
    static final DataTicket<Boolean> GEPLOFD =
            DataTicket.create("guhs_vr_z8_geplofd", Boolean.class);

    /** Soorten met een extra gloed-laag. */
    private static final Set<String> GLOED =
            Set.of("piekenier", "schilddrager", "plopschutter", "trommelaar", "harnasje");

    private Z8WezensClient() {
    }

    /**
     * Renderer registration is attached to the mod bus; the name-tag and tooltip listeners are
     * attached to the NeoForge game bus.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(Z8WezensClient::renderers);
        // Lage prioriteit: deze NPC-renderer komt na de gewone registratie en vervangt die.
        modBus.addListener(EventPriority.LOW,
                (EntityRenderersEvent.RegisterRenderers e) ->
                        e.registerEntityRenderer((EntityType) NpcRegistry.GUH.get(), Z8NpcRenderer::new));

        // Een ondergedoken mol toont geen naamplaatje.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (RenderNameTagEvent e) -> {
            // At LOWEST priority this listener runs after the others, so its FALSE is the final
            // value for the mole.
            Entity entity = e.getEntity();
            if (entity instanceof Dieren.Mol m && m.onder()) {
                e.setCanRender(TriState.FALSE);
            }
        });
        // Adds lines only to items that Rollen recognises as equipment.
        NeoForge.EVENT_BUS.addListener(Z8WezensClient::tooltip);
    }

    /**
     * For example "mol" gives textures/vadsrijk/zone8/wezens/mol.png; suffixes such as "_blij",
     * "_elite" and "_gloed" are added to the name before this call.
     */
    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/zone8/wezens/" + naam + ".png");
    }

    /**
     * Each renderer receives its registry key, and that key names all of its model and texture
     * resources.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        for (Map.Entry<String, DeferredHolder<EntityType<?>, ? extends EntityType<? extends VadsrijkMob>>> s
                : Z8WezensRegistry.SOORTEN.entrySet()) {
            // A raw EntityType cast, because the wildcard holder type does not match the
            // renderer's generic bound.
            e.registerEntityRenderer((EntityType) s.getValue().get(), c -> new WezenRenderer<>(c, s.getKey()));
        }
    }

    /** Renderer voor één soort zone-8-wezen. */
    public static class WezenRenderer<T extends Z8Wezen> extends GeoEntityRenderer<T, LivingEntityRenderState> {

        public WezenRenderer(EntityRendererProvider.Context context, String naam) {
            // When popped, both the model and the texture switch to the "_blij" variant; otherwise
            // the default model is used with tex(naam).
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("vadsrijk/zone8/wezens/" + naam)) {
                private final Identifier blij = Guhs.id("entity/vadsrijk/zone8/wezens/" + naam + "_blij");

                @Override
                public Identifier getModelResource(GeoRenderState state) {
                    return Boolean.TRUE.equals(state.getGeckolibData(GEPLOFD)) ? blij : super.getModelResource(state);
                }

                @Override
                public Identifier getTextureResource(GeoRenderState state) {
                    return Boolean.TRUE.equals(state.getGeckolibData(GEPLOFD)) ? tex(naam + "_blij") : tex(naam);
                }
            });
            // The same shadow radius for every type; the scale factor below does not change it.
            this.shadowRadius = 0.5F;

            // Each type gets the elite layer, drawn only when ELITE is set; the glow layer exists
            // only for types in GLOED and is drawn whether or not the creature is elite.
            withRenderLayer(new Laag<>(this, tex(naam + "_elite"), true));
            if (GLOED.contains(naam)) withRenderLayer(new Laag<>(this, tex(naam + "_gloed"), false));
        }

        @Override
        public void addRenderData(T entity, @Nullable Void relatedObject, LivingEntityRenderState state,
                                  float partialTick) {
            // These three flags are the only state the model, the layers and scaleModelForRender
            // read from the entity.
            state.addGeckolibData(ELITE, entity.eliteZichtbaar());
            state.addGeckolibData(KLEIN, entity.klein());
            state.addGeckolibData(GEPLOFD, entity.geplofd());
        }

        @Override
        public int getRenderColor(T animatable, @Nullable Void relatedObject, float partialTick) {
            // The colour is ARGB. For example 0xFFFFFFFF becomes 0x8CFFFFFF: the RGB is kept and
            // alpha becomes 0x8C, which is 140 of 255.
            int kleur = super.getRenderColor(animatable, relatedObject, partialTick);
            // Een geplofd wezen dat geen knecht is, wordt half doorzichtig.
            return animatable.geplofd() && !animatable.knecht()
                    ? (kleur & 0xFFFFFF) | 0x8C000000 : kleur;
        }

        @Override
        @Nullable
        public RenderType getRenderType(LivingEntityRenderState renderState, Identifier texture) {
            // The half-alpha colour from getRenderColor is only seen through a translucent render
            // type; an invisible creature keeps the default type.
            if (Boolean.TRUE.equals(renderState.getGeckolibData(GEPLOFD))
                    && !renderState.isInvisible) {
                return RenderTypes.entityTranslucent(texture);
            }
            return super.getRenderType(renderState, texture);
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale,
                                        float heightScale) {
            // Worked values: plain 0.95, elite 0.95 × 1.25 = 1.1875, small 0.95 × 0.6 = 0.57,
            // elite and small 0.7125.
            float f = 0.95F
                    * (renderPassInfo.getOrDefaultGeckolibData(ELITE, false) ? 1.25F : 1F)
                    * (renderPassInfo.getOrDefaultGeckolibData(KLEIN, false) ? 0.6F : 1F);
            super.scaleModelForRender(renderPassInfo, widthScale * f, heightScale * f);
        }
    }

    /** Oplichtende extra laag: alleen bij elites, of altijd als gloed. */
    static class Laag<T extends Z8Wezen> extends GeoRenderLayer<T, Void, LivingEntityRenderState> {
        private final Identifier tex;
        /**
         * True for the elite layer and false for the glow layer, which is drawn on every pass that
         * is not skipped earlier.
         */
        private final boolean alleenElite;

        Laag(GeoRenderer<T, Void, LivingEntityRenderState> renderer, Identifier tex, boolean alleenElite) {
            super(renderer);
            this.tex = tex;
            this.alleenElite = alleenElite;
        }

        @Override
        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> renderPassInfo,
                                     SubmitNodeCollector nodeCollector) {
            // Een geplofd wezen krijgt geen extra laag.
            if (renderPassInfo.getOrDefaultGeckolibData(GEPLOFD, false)) return;
            // A pass that will not render gets no layer either.
            if (!renderPassInfo.willRender()) return;
            if (alleenElite && !renderPassInfo.getOrDefaultGeckolibData(ELITE, false)) return;
            // The layer texture is drawn with the eyes render type from GuhRenderTypes, submitted
            // at node order 1.
            getRenderer().submitRenderTasks(renderPassInfo, nodeCollector.order(1), GuhRenderTypes.eyes(tex));
        }
    }

    private static void tooltip(ItemTooltipEvent e) {
        Uitrusting u = Rollen.van(e.getItemStack());
        if (u == null) return;
        List<Component> t = e.getToolTip();
        // New lines go before the last existing line, but never above index 1; with 3 lines they
        // start at index 2.
        int waar = Math.max(1, t.size() - 1);

        // De specialiteit (één regel).
        String spec = Z8Loot.SPEC.get(u.type());
        // An item with a specialty shows only that line and skips the set lines.
        if (spec != null) {
            t.add(waar, Component.translatable("vadsrijk.z6wezens.spec",
                            Component.translatable("vadsrijk.z6wezens.spec." + spec))
                    .withStyle(ChatFormatting.AQUA));
            return;
        }

        // De set: hoeveel stukken je draagt en welke drempels je haalt.
        String set = Z8Sets.setVan(u.type());
        if (set == null) return;
        // The event may carry no player; the local player is used instead, and with neither the
        // count is 0.
        Player p = e.getEntity() != null ? e.getEntity()
                : Minecraft.getInstance().player;
        int n = p == null ? 0 : Z8Sets.stukken(p, set);
        int max = Z8Sets.stukkenVan(set).size();
        // waar++ keeps the header and the threshold lines in order, one after another at the
        // insertion point.
        t.add(waar++, Component.translatable("vadsrijk.z8wezens.set.stukken",
                        Component.translatable("vadsrijk.z8wezens.set." + set), n, max)
                .withStyle(ChatFormatting.GOLD));
        // A set with at least 6 pieces shows thresholds 2, 4 and 6, and smaller sets show 2 and 4.
        // For example, wearing 3 of 6 turns the 2 line green and leaves 4 and 6 grey.
        for (int zp : max >= 6 ? new int[]{2, 4, 6} : new int[]{2, 4})
            t.add(waar++, Component.translatable("vadsrijk.z8wezens.set." + set + "." + zp)
                    .withStyle(n >= zp ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
    }
}
