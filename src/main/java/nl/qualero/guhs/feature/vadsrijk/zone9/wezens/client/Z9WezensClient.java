/*
 * Sets up the client side of the zone 9 creatures. Each creature type gets a GeckoLib renderer.
 * Every frame, addRenderData copies the creature's look, elite, small and exploded flags into the
 * render state, and the model paths, render type, scale and the elite glow layer read them from
 * there. A GUI layer draws splash overlays while VlekPayload.over is counted down once per client
 * tick. An empty-hand click on a nearby boekenwurmpje sends AaiPayload to the server. Gear whose
 * type appears in Z9Loot.SPEC gets an extra tooltip line.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.wezens.client;

import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.VlekPayload;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.Z9WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.mob.Z9Wezen;

/** Zone 9 wezens aan de clientkant: de renderers, de vlek-overlay, het aaien van het boekenwurmpje
 *  en de tooltip voor wezens-uitrusting. */
public final class Z9WezensClient {
    private Z9WezensClient() {}

    /** Naam van het model en de textuur die het wezen nu toont. */
    static final com.geckolib.constant.dataticket.DataTicket<String> LOOK =
            com.geckolib.constant.dataticket.DataTicket.create("guhs_vr_z9_look", String.class);
    /**
     * Whether the elite appearance is visible; it enlarges the model by 1.25 and turns on the Laag
     * glow layer.
     */
    static final com.geckolib.constant.dataticket.DataTicket<Boolean> ELITE =
            com.geckolib.constant.dataticket.DataTicket.create("guhs_vr_z9_elite", Boolean.class);
    /**
     * Marks a small creature; the model is scaled to 0.6.
     */
    static final com.geckolib.constant.dataticket.DataTicket<Boolean> KLEIN =
            com.geckolib.constant.dataticket.DataTicket.create("guhs_vr_z9_klein", Boolean.class);
    /** Of het wezen geplofd is (dan wordt het doorschijnend getekend). */
    static final com.geckolib.constant.dataticket.DataTicket<Boolean> GEPLOFD =
            com.geckolib.constant.dataticket.DataTicket.create("guhs_vr_z9_geplofd", Boolean.class);

    /** Model-maat per soort. */
    private static final java.util.Map<String, Float> MAAT = java.util.Map.of(
            "inktvlek", 0.95f, "ezelsoor", 0.9f, "zetfoutje", 0.9f, "vouwvogel", 0.95f);

    /**
     * Renderers and the GUI layer are registered on the mod bus passed in, while the tick, input
     * and tooltip listeners go on the NeoForge game bus.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener(Z9WezensClient::renderers);

        // De vlek op je gezichtsveld; elke tick loopt de resterende tijd af.
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerBelow(VanillaGuiLayers.CROSSHAIR, Guhs.id("vr_z9_vlek"),
                        (g, dt) -> vlek(g)));
        // Counts the overlay time down by one per client tick and stops at zero; vlek reads the
        // remaining value for both fading and dripping.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientTickEvent.Pre e) -> {
            if (VlekPayload.over > 0) VlekPayload.over--;
        });
        // Met een lege hand een boekenwurmpje aaien.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(Z9WezensClient::klik);
        // Tooltip met de specialiteit van wezens-uitrusting.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.ItemTooltipEvent e) -> {
            // Items that Rollen.van does not recognise give null, and so do gear types without a
            // specialty, so neither gets a tooltip line.
            var u = nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.van(e.getItemStack());
            String spec = u == null ? null : nl.qualero.guhs.feature.vadsrijk.zone9.wezens.loot.Z9Loot.SPEC.get(u.type());
            if (spec != null) {
                var t = e.getToolTip();
                // Inserts before the last tooltip line but never above index 1, so the line always
                // comes after the item name; with 4 lines it goes in at index 3, and with 1 line
                // it is appended at index 1.
                t.add(Math.max(1, t.size() - 1), Component.translatable("vadsrijk.z6wezens.spec",
                        Component.translatable("vadsrijk.z6wezens.spec." + spec)).withStyle(ChatFormatting.AQUA));
            }
        });
    }

    /**
     * Also used by Laag with an "_elite" suffix, so glow textures must sit next to the base
     * texture under the same look name.
     */
    static Identifier tex(String naam) {
        return Guhs.id("textures/vadsrijk/zone9/wezens/" + naam + ".png");
    }

    /**
     * Registers one renderer per SOORTEN entry, and the map key becomes the model name; the raw
     * EntityType cast bridges the registry's generic value type.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        for (var ent : Z9WezensRegistry.SOORTEN.entrySet())
            e.registerEntityRenderer((EntityType) ent.getValue().get(), ctx -> new WezenRenderer<>(ctx, ent.getKey()));
    }

    public static class WezenRenderer<T extends Z9Wezen> extends GeoEntityRenderer<T, LivingEntityRenderState> {
        private final float maat;

        public WezenRenderer(EntityRendererProvider.Context ctx, String naam) {
            super(ctx, new DefaultedEntityGeoModel<T>(Guhs.id("vadsrijk/zone9/wezens/" + naam)) {
                // Before any LOOK data is present, zetfoutje falls back to its "zetfoutje_g"
                // variant and every other type uses its own name, so model and texture stay in
                // step.
                private String look(GeoRenderState s) {
                    var l = s.getGeckolibData(LOOK);
                    return l == null ? (naam.equals("zetfoutje") ? "zetfoutje_g" : naam) : l;
                }
                @Override public Identifier getModelResource(GeoRenderState s) {
                    return Guhs.id("entity/vadsrijk/zone9/wezens/" + look(s));
                }
                @Override public Identifier getTextureResource(GeoRenderState s) {
                    return tex(look(s));
                }
            });
            // Types missing from MAAT render at size 1.
            this.maat = MAAT.getOrDefault(naam, 1f);
            this.shadowRadius = 0.5f;
            withRenderLayer(new Laag<>(this));
        }

        @Override
        public void addRenderData(T d, @Nullable Void r, LivingEntityRenderState s, float cle) {
            // The look is asked for with the exploded flag, so an exploded creature can switch to
            // a different model and texture.
            s.addGeckolibData(LOOK, d.look(d.geplofd()));
            s.addGeckolibData(ELITE, d.eliteZichtbaar());
            s.addGeckolibData(KLEIN, d.klein());
            s.addGeckolibData(GEPLOFD, d.geplofd());
        }

        @Override
        public int getRenderColor(T d, @Nullable Void r, float cle) {
            // Replaces only the alpha byte with 0x8C and keeps the colour; for example 0xFFFFFFFF
            // becomes 0x8CFFFFFF, about 55% opaque.
            int kleur = super.getRenderColor(d, r, cle);
            // Een geplofd wezen wordt half doorzichtig.
            return d.geplofd() ? (kleur & 0x00FFFFFF) | 0x8C000000 : kleur;
        }

        @Override
        public @Nullable net.minecraft.client.renderer.rendertype.RenderType getRenderType(
                LivingEntityRenderState s, Identifier textuur) {
            // Geplofd wezen: doorschijnend renderen.
            if (Boolean.TRUE.equals(s.getGeckolibData(GEPLOFD)) && !s.isInvisible)
                return net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucent(textuur);
            return super.getRenderType(s, textuur);
        }

        @Override
        public void scaleModelForRender(RenderPassInfo<LivingEntityRenderState> p, float bw, float bh) {
            // The factors multiply: an elite, small ezelsoor gets 0.9 × 1.25 × 0.6 = 0.675 of the
            // base bounds.
            float schaal = maat * (p.getOrDefaultGeckolibData(ELITE, false) ? 1.25f : 1f)
                    * (p.getOrDefaultGeckolibData(KLEIN, false) ? 0.6f : 1f);
            super.scaleModelForRender(p, bw * schaal, bh * schaal);
        }
    }

    /** Tekent de gloeiende elite-textuur over elites die niet geplofd zijn. */
    static class Laag<T extends Z9Wezen> extends GeoRenderLayer<T, Void, LivingEntityRenderState> {
        Laag(com.geckolib.renderer.base.GeoRenderer<T, Void, LivingEntityRenderState> r) { super(r); }

        public void submitRenderTask(RenderPassInfo<LivingEntityRenderState> p,
                                     net.minecraft.client.renderer.SubmitNodeCollector sub) {
            // An empty look means no render data has been set yet, so there is no texture name to
            // build from.
            String look = p.getOrDefaultGeckolibData(LOOK, "");
            if (look.isEmpty() || !p.getOrDefaultGeckolibData(ELITE, false)
                    || p.getOrDefaultGeckolibData(GEPLOFD, false) || !p.willRender()) return;
            // order(1) queues the glow after the base model, and the eyes render type draws the
            // look's "_elite" texture over it.
            getRenderer().submitRenderTasks(p, sub.order(1), GuhRenderTypes.eyes(tex(look + "_elite")));
        }
    }

    // --- De vlek op je gezichtsveld -------------------------------------------------------------

    private static void vlek(GuiGraphicsExtractor gui) {
        int over = nl.qualero.guhs.feature.vadsrijk.zone9.wezens.VlekPayload.over;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Nothing is drawn once the countdown ends, while the HUD is hidden, or with no player.
        if (over <= 0 || mc.options.hideGui || mc.player == null) return;
        // The overlay appears only at the full VFX level.
        if (nl.qualero.guhs.feature.vadsrijk.vfx.client.VfxConfig.niveau()
                != nl.qualero.guhs.feature.vadsrijk.vfx.client.VfxConfig.Niveau.VOL) return;
        // At 10 ticks left alpha is 0.5 × 0.8 = 0.4; from 20 ticks upward it stays at 0.8.
        float alpha = Math.min(1f, over / 20f) * 0.8f; // vervaagt in de laatste 20 ticks
        int w = gui.guiWidth(), h = gui.guiHeight();
        // The large splash is two thirds of the screen height on each side, and the second splash
        // is two thirds of that again.
        int z = (h * 2) / 3;
        int kleur = ARGB.white(alpha);
        // Twee vlekken op je blikveld die langzaam omlaag zakken.
        int druip = (nl.qualero.guhs.feature.vadsrijk.zone9.wezens.VlekPayload.vol - over) / 3;
        // The full 128×128 texture is scaled into a z-by-z square left of centre, raised by two
        // thirds of z before dripping.
        gui.blit(RenderPipelines.GUI_TEXTURED, VLEK, w / 2 - z, h / 2 - (z * 2) / 3 + druip, 0, 0, z, z, 128, 128, 128, 128, kleur);
        gui.blit(RenderPipelines.GUI_TEXTURED, VLEK, w / 2 + z / 4, h / 2 - z / 5 + druip, 0, 0, (z * 2) / 3, (z * 2) / 3, 128, 128, 128, 128, kleur);
    }

    private static final Identifier VLEK = Guhs.id("textures/gui/vr_z9_vlek.png");

    // --- Aaien ----------------------------------------------------------------------------------
    /** Met een lege hand een boekenwurmpje aanklikken stuurt een aai naar de server. */
    private static void klik(net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered e) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Only a use-item press with the main hand and an empty main hand counts.
        if (!e.isUseItem() || mc.player == null || mc.level == null) return;
        if (!mc.player.getMainHandItem().isEmpty() || e.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
        // Mik je op een entiteit, dan gaat de gewone interactie voor.
        if (mc.hitResult != null && mc.hitResult.getType() == net.minecraft.world.phys.HitResult.Type.ENTITY) return;
        net.minecraft.world.phys.Vec3 oog = mc.player.getEyePosition();
        // End point of a 4-block ray along the view direction.
        net.minecraft.world.phys.Vec3 ver = oog.add(mc.player.getLookAngle().scale(4.0));
        // Het eerste boekenwurmpje dat binnen 4 blokken in je blikrichting ligt.
        for (HuisdierEntity p : mc.level.getEntitiesOfClass(HuisdierEntity.class,
                mc.player.getBoundingBox().inflate(5.0), x -> "boekenwurmpje".equals(x.soortId()))) {
            // The 0.35 margin makes the small pet easier to hit, and contains(oog) covers an eye
            // already inside the box, where clip would find no crossing.
            net.minecraft.world.phys.AABB doos = p.getBoundingBox().inflate(0.35);
            if (doos.contains(oog) || doos.clip(oog, ver).isPresent()) {
                // The payload holds no entity, so the click itself is all that is sent.
                net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
                        new nl.qualero.guhs.feature.vadsrijk.zone9.wezens.AaiPayload());
                // Cancelling stops the normal use action for this click.
                e.setCanceled(true);
                e.setSwingHand(true); // de hand zwaait wel
                return;
            }
        }
    }

}
