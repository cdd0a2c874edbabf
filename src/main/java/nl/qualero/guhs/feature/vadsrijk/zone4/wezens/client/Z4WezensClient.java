package nl.qualero.guhs.feature.vadsrijk.zone4.wezens.client;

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
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.loot.Z4Sets;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.mob.Kust;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.mob.Z4Wezen;

/**
 * Client-kant van de zone-4-wezens: renderers met gloed-lagen, elite/klein-schaal en
 * geplofd/mist-doorzichtigheid, verborgen naamlabels voor mopjes in de mist, en de set-regels op
 * tooltips. {@link #init} koppelt alles aan.
 */
public final class Z4WezensClient {

    private Z4WezensClient() {}

    /** Of het wezen als elite getoond wordt — voor de elite-laag en de schaal. */
    static final DataTicket<Boolean> ELITE = DataTicket.create("guhs_vr_z4_elite", Boolean.class);
    /** Of dit wezen klein is — voor de schaal. */
    static final DataTicket<Boolean> KLEIN = DataTicket.create("guhs_vr_z4_klein", Boolean.class);
    /** Of dit wezen geplofd is. */
    static final DataTicket<Boolean> GEPLOFD = DataTicket.create("guhs_vr_z4_geplofd", Boolean.class);
    /** Of dit mopje in de mist zit. */
    static final DataTicket<Boolean> MIST = DataTicket.create("guhs_vr_z4_mist", Boolean.class);

    public static void init(IEventBus modBus) {
        // elke geregistreerde soort krijgt een renderer met z'n eigen model en textuur
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            // The registry key doubles as model and texture name, so it must match the asset file
            // names.
            for (var soort : Z4WezensRegistry.SOORTEN.entrySet())
                wezen(e, soort.getValue().get(), soort.getKey());
        });

        // het naamlabel van een mopje in de mist blijft verborgen
        NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                (RenderNameTagEvent.CanRender e) -> {
                    if (e.getEntity() instanceof Kust.Mistmopje m
                            && m.inMist())
                        e.setCanRender(TriState.FALSE);
                });

        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent e) -> setRegels(e));
    }

    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/zone4/wezens/" + naam + ".png");
    }

    private static void wezen(EntityRenderersEvent.RegisterRenderers e, EntityType<?> type, String naam) {
        e.registerEntityRenderer(type, c -> (GeoEntityRenderer) new WezenRenderer<>(c, naam));
    }

    /** Renderer voor een Z4-wezen met het geo-model van z'n soort. */
    public static class WezenRenderer<T extends Z4Wezen> extends GeoEntityRenderer<T, LivingEntityRenderState> {

        public WezenRenderer(EntityRendererProvider.Context context, String naam) {
            super(context, new DefaultedEntityGeoModel<>(Guhs.id("vadsrijk/zone4/wezens/" + naam)) {
                @Override public Identifier getTextureResource(GeoRenderState renderState) {
                    // geplofd: blije skin, behalve voor de vliegerknecht
                    if (Boolean.TRUE.equals(renderState.getGeckolibData(GEPLOFD)) && !naam.equals("vliegerknecht"))
                        return tex(naam + "_blij");
                    return tex(naam);
                }
            });
            shadowRadius = 0.45F;
            // eerst de elite-laag (alleen bij elites), dan de gloed-laag
            withRenderLayer(new Laag<>(this, tex(naam + "_elite"), true));
            withRenderLayer(new Laag<>(this, tex(naam + "_gloed"), false));
        }

        /**
         * Copies entity state into the render state once per frame; the texture choice, render
         * type, scale and layers read these tickets instead of the entity.
         */
        @Override
        public void addRenderData(T w, @Nullable Void relatedObject, LivingEntityRenderState renderState, float partialTick) {
            renderState.addGeckolibData(ELITE, w.eliteZichtbaar());
            renderState.addGeckolibData(KLEIN, w.klein());
            renderState.addGeckolibData(GEPLOFD, w.geplofd());
            renderState.addGeckolibData(MIST, w instanceof Kust.Mistmopje m && m.inMist());
        }

        // vaste tints: geplofd half-doorzichtig, een mopje in de mist slechts een vage zweem
        @Override
        public int getRenderColor(T w, @Nullable Void related, float partialTick) {
            int basis = super.getRenderColor(w, related, partialTick);
            // Keeps the base RGB and replaces only the alpha with 0x8C (140 of 255, about 55%
            // opaque), so a tinted base colour stays tinted.
            if (w.geplofd()) return (basis & 0x00FFFFFF) | 0x8C000000;
            if (w instanceof Kust.Mistmopje m && m.inMist())
                return 0x30FFFFFF;
            return basis;
        }

        // geplofd of in de mist: doorzichtig renderen, tenzij het wezen al onzichtbaar is
        @Override
        public @Nullable RenderType getRenderType(LivingEntityRenderState state, Identifier texture) {
            boolean doorzichtig = Boolean.TRUE.equals(state.getGeckolibData(GEPLOFD))
                    || Boolean.TRUE.equals(state.getGeckolibData(MIST));
            // An invisible entity keeps the default render type, so the translucent path never
            // overrides invisibility handling.
            if (doorzichtig && !state.isInvisible)
                return RenderTypes.entityTranslucent(texture);
            return super.getRenderType(state, texture);
        }

        // elites worden iets groter, kleine wezens een stuk kleiner
        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, float widthScale, float heightScale) {
            // Missing data counts as false, giving a scale of 1.0.
            boolean elite = renderPassInfo.getOrDefaultGeckolibData(ELITE, false);
            boolean klein = renderPassInfo.getOrDefaultGeckolibData(KLEIN, false);
            // Factors multiply: an elite that is also klein renders at 1.25 × 0.6 = 0.75.
            float mod = (elite ? 1.25F : 1.0F) * (klein ? 0.6F : 1.0F);
            super.scaleModelForRender(renderPassInfo, widthScale * mod, heightScale * mod);
        }
    }

    /** Gloedlaag over het wezen; bij {@code alleenElite} alleen voor elites. */
    static class Laag<T extends Z4Wezen> extends GeoRenderLayer<T, Void, LivingEntityRenderState> {

        private final Identifier tex;
        private final boolean alleenElite;

        Laag(GeoRenderer<T, Void, LivingEntityRenderState> r, Identifier tex, boolean alleenElite) {
            super(r);
            this.tex = tex;
            this.alleenElite = alleenElite;
        }

        @Override
        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> renderPassInfo, SubmitNodeCollector nodeCollector) {
            // mist-mopjes: geen gloed
            if (renderPassInfo.getOrDefaultGeckolibData(MIST, false)) return;
            // geplofd: geen gloed
            if (renderPassInfo.getOrDefaultGeckolibData(GEPLOFD, false)) return;
            // Skips the glow when the body pass itself is not drawn.
            if (!renderPassInfo.willRender()) return;
            if (alleenElite && !renderPassInfo.getOrDefaultGeckolibData(ELITE, false)) return;
            // order(1): na het lijf tekenen
            getRenderer().submitRenderTasks(renderPassInfo, nodeCollector.order(1), GuhRenderTypes.eyes(tex));
        }
    }

    /** Zet set-naam, stukkenteller en de 2- en 4-stuks-regels op de tooltip van set-uitrusting. */
    private static void setRegels(ItemTooltipEvent e) {
        ItemStack st = e.getItemStack();
        Uitrusting u = Rollen.van(st);
        // Items without a role, or whose type belongs to no set, get no set lines.
        String set = u == null ? null : Z4Sets.setVan(u.type());
        if (set == null) return;
        // The event can carry no entity, so fall back to the client player; if both are null, n
        // stays 0 and both bonus lines show grey.
        Player p = e.getEntity() != null
                ? e.getEntity() : Minecraft.getInstance().player;
        int n = p == null ? 0 : Z4Sets.stukken(p, set);
        List<Component> t = e.getToolTip();
        // Inserts above the last tooltip line; with 5 lines the set lines start at index 4, and
        // with only the name line they start at 1, just below it.
        int waar = Math.max(1, t.size() - 1); // vóór de laatste regel
        // Each add moves the insertion point up one, so the four lines stay in this order above
        // the former last line.
        t.add(waar++, Component.translatable("vadsrijk.z4wezens.set.stukken",
                Component.translatable("vadsrijk.z4wezens.set." + set), n).withStyle(ChatFormatting.GOLD));
        t.add(waar++, UitrustingTips.stukken(
                Z4Sets.stukkenVan(set), p));
        t.add(waar++, Component.translatable("vadsrijk.z4wezens.set." + set + ".2")
                .withStyle(n >= 2 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        t.add(waar, Component.translatable("vadsrijk.z4wezens.set." + set + ".4")
                .withStyle(n >= 4 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
    }
}
