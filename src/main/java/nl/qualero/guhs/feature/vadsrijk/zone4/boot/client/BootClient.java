/*
 * Wires the sailboat's client side onto the mod event bus. It registers a GeckoLib renderer for
 * the boat entity, and a collection tab whose click asks the server to open the screen. It
 * installs a receiver that opens or refreshes BootScherm when the server's screen packet arrives,
 * and adds a wind HUD above the hotbar while the player rides a BootEntity. The renderer works in
 * two steps: addRenderData writes each axis's variant index and a growth scale into the render
 * state. The texture, scaling and bone hooks then read those values back, falling back to defaults
 * when they are absent. The sail changes through its texture, while the pennant and bow change by
 * hiding bones.
 */
package nl.qualero.guhs.feature.vadsrijk.zone4.boot.client;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.client.GuhRenderTypes;
import nl.qualero.guhs.feature.vadsrijk.client.CollectieTabs;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.BootEntity;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.BootFysica;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.BootPayloads;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.BootSpul;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.BootVariant;

/** Client: de renderer, de collectie-tab, het openen van het scherm en de wind-hud. */
public final class BootClient {

    /**
     * Shared id: init registers the collection tab under it, and BootScherm passes it to its
     * superclass and returns it from collectieTab.
     */
    public static final String TAB = "zeilbootje";

    // "Welk skin draagt dit bootje?" — per as meegestuurd, want zeil, wimpel en boeg hebben elk
    // hun eigen wisselbare skins.
    static final DataTicket<Integer> ZEIL = DataTicket.create("guhs_vr_boot_zeil", Integer.class);
    static final DataTicket<Integer> WIMPEL = DataTicket.create("guhs_vr_boot_wimpel", Integer.class);
    static final DataTicket<Integer> BOEG = DataTicket.create("guhs_vr_boot_boeg", Integer.class);
    /** De groeischaal van een net te water gelaten bootje. */
    static final DataTicket<Float> GROEI = DataTicket.create("guhs_vr_boot_groei", Float.class);
    /** Schaal van het voorbeeld-bootje in het menu. */
    public static final float VOORBEELD_SCHAAL = 0.45F;

    private BootClient() {}

    /**
     * Must be given the mod event bus; everything here is done through listeners and callbacks, so
     * nothing is drawn or registered until those events fire.
     */
    public static void init(IEventBus modBus) {
        modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> e.registerEntityRenderer(
                BootSpul.ZEILBOOTJE.get(), BootRenderer::new));

        CollectieTabs.registreer(
                TAB,
                15,
                () -> Component.translatable("vadsrijk.z4boot.tab"),
                () -> ClientPacketDistributor.sendToServer(new BootPayloads.Doe("open", ""))
        );

        // execute moves the work onto the client thread, where screens may be changed. An already
        // open BootScherm is updated in place instead of replaced, so its local selection and
        // preview entity survive a server reply.
        BootPayloads.schermOntvanger = pakket -> Minecraft.getInstance().execute(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.screen instanceof BootScherm b) b.update(pakket.data(), List.of());
            else mc.setScreen(new BootScherm(pakket.data()));
        });

        // Registered above the vanilla hotbar layer, so the wind panel draws over it each frame.
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAbove(VanillaGuiLayers.HOTBAR, Guhs.id("vr_z4boot_wind"), BootClient::wind));
    }

    /** De windmeter rechts in beeld: een kompasroos + hoe de wind op je boot werkt. */
    private static void wind(GuiGraphicsExtractor gfx, net.minecraft.client.DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // The panel is drawn only while a player exists, the GUI is not hidden and the player's
        // vehicle is a BootEntity.
        if (mc.player == null || mc.options.hideGui) return;
        if (!(mc.player.getVehicle() instanceof BootEntity boot)) return;

        Font lettertype = mc.font;
        long tijd = mc.level == null ? 0 : mc.level.getGameTime();
        // rel is the wind direction relative to the boat's heading, wrapped into -180..180. For
        // example, wind 90 and yaw 45 give rel 45 and mee = cos 45° ≈ 0.71; rel 180 gives mee -1.
        float rel = Mth.wrapDegrees(BootFysica.windRichting(tijd) - boot.getYRot());
        double mee = Math.cos(Math.toRadians(rel)); // +1 precies mee, -1 precies tegen

        int w = 74, h = 44;
        // A 74×44 panel, 6 px from the right edge, with its top 40 px above the vertical centre of
        // the screen.
        int x = gfx.guiWidth() - w - 6;
        int y = gfx.guiHeight() / 2 - 40;
        // The first fill is a 1 px opaque border, and the second draws the translucent body over
        // it.
        gfx.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF7CC4F4);
        gfx.fill(x, y, x + w, y + h, 0xC0182838);

        // De kompasroos: de windrichting, gezien vanaf je boot.
        int cx = x + 15, cy = y + 22;
        gfx.fill(cx - 1, cy - 9, cx + 1, cy + 9, 0x40FFFFFF);
        gfx.fill(cx - 9, cy - 1, cx + 9, cy + 1, 0x40FFFFFF);
        double hoek = Math.toRadians(rel);
        // Draws 15 dots of 2×2 px on a line through the centre in direction rel. Screen y grows
        // downward, hence the minus. The yellow dots (i from 4 to 7) mark the end pointing along
        // rel: straight up at rel 0, to the right at rel 90.
        for (int i = -7; i <= 7; i += 1) {
            int px = cx + (int) Math.round(Math.sin(hoek) * i);
            int py = cy - (int) Math.round(Math.cos(hoek) * i);
            gfx.fill(px, py, px + 2, py + 2, i > 3 ? 0xFFFFE070 : 0xFFB8E4FF);
        }

        // Wat de wind met je doet.
        String woord = mee > 0.5 ? "vadsrijk.z4boot.wind.mee"
                : mee < -0.5 ? "vadsrijk.z4boot.wind.tegen" : "vadsrijk.z4boot.wind.zij";
        // Same bands as the label: mee above 0.5 means |rel| below 60°, mee below -0.5 means |rel|
        // above 120°, and everything between counts as side wind.
        int kleur = mee > 0.5 ? 0xFF7CF0A0 : mee < -0.5 ? 0xFFFF9A9A : 0xFFFFE070;
        gfx.text(lettertype, Component.translatable("vadsrijk.z4boot.wind").withStyle(ChatFormatting.BOLD),
                x + 30, y + 4, 0xFFFFFFFF, true);
        gfx.text(lettertype, Component.translatable(woord), x + 30, y + 15, kleur, true);
        // vaart is taken per tick; times 20 ticks per second gives blocks per second, shown
        // without decimals. Abs keeps reverse travel positive, so 0.3 shows "6 bl/s".
        double bps = Math.abs(boot.vaart()) * 20.0;
        gfx.text(lettertype, String.format(java.util.Locale.ROOT, "%.0f bl/s", bps), x + 30, y + 27,
                0xFFB8E4FF, true);

        // Melding zolang de boot in een stroming ligt.
        if (boot.stroomDiepte() > 0.0) {
            gfx.text(lettertype, Component.translatable("vadsrijk.z4boot.wind.stroom"),
                    x + 3, y + h + 4, 0xFF7CE0FF, true);
        }
    }

    /** Het bootje zelf, met zeil, wimpel en boeg die elk hun eigen skin dragen. */
    public static class BootRenderer extends GeoEntityRenderer<RijdierEntity, LivingEntityRenderState> {

        public BootRenderer(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<RijdierEntity>(
                    Guhs.id("vr_eco_zeilbootje")) {
                @Override
                public Identifier getTextureResource(GeoRenderState renderState) {
                    // The sail skin is chosen only through the texture: its index comes from the
                    // render state (0 when unset), and the variant's kort suffix picks the file.
                    BootVariant v = BootVariant.van(BootVariant.As.ZEIL,
                            renderState.getOrDefaultGeckolibData(ZEIL, 0));
                    return Guhs.id("textures/entity/vr_eco_zeilbootje_" + v.kort + ".png");
                }
            });
            // A shadow radius of zero means no ground shadow is drawn under the boat.
            this.shadowRadius = 0.0F;
            // Zelflichtende delen via het glowmask.
            withRenderLayer(new AutoGlowingGeoLayer<RijdierEntity, Void, LivingEntityRenderState>(this) {
                @Nullable
                @Override
                protected RenderType getRenderType(LivingEntityRenderState renderState) {
                    // The glowmask is drawn with the mod's eyes render type, so its lit parts show
                    // regardless of light level.
                    return GuhRenderTypes.eyes(Guhs.id("textures/entity/vr_eco_zeilbootje_glowmask.png"));
                }
            });
        }

        @Override
        public void addRenderData(RijdierEntity rijdier, @Nullable Void related,
                LivingEntityRenderState renderState, float partialTick) {
            // Only a BootEntity writes the variant tickets; for other RijdierEntity types they
            // stay unset, and the readers fall back to index 0.
            if (rijdier instanceof BootEntity boot) {
                renderState.addGeckolibData(ZEIL, boot.variant(BootVariant.As.ZEIL).index());
                renderState.addGeckolibData(WIMPEL, boot.variant(BootVariant.As.WIMPEL).index());
                renderState.addGeckolibData(BOEG, boot.variant(BootVariant.As.BOEG).index());
            }
            // Een net te water gelaten bootje groeit: in 6 ticks van 0.2× naar 1.12×,
            // daarna in 3 ticks terug naar 1×.
            float t = rijdier.voorbeeld ? 99f : rijdier.tickCount + partialTick;
            float groei;
            if (t >= 9f) groei = 1f;
            else if (t < 6f) groei = 0.2f + 0.92f * (t / 6f);
            else groei = 1.12f - 0.12f * ((t - 6f) / 3f);
            groei *= (rijdier.voorbeeld ? 0.45f : 1f); // het voorbeeld in het menu kleiner
            renderState.addGeckolibData(GROEI, groei);
        }

        /** Schaalt het model met de groei. */
        @Override
        public void scaleModelForRender(
                com.geckolib.renderer.base.RenderPassInfo<LivingEntityRenderState> info,
                float widthScale, float heightScale) {
            // The default of 1 leaves the scale unchanged when no growth value was stored.
            float s = info.getOrDefaultGeckolibData(GROEI, 1f);
            super.scaleModelForRender(info, widthScale * s, heightScale * s);
        }

        @Override
        public void adjustModelBonesForRender(
                com.geckolib.renderer.base.RenderPassInfo<LivingEntityRenderState> info,
                BoneSnapshots bones) {
            BootVariant wimpel = BootVariant.van(BootVariant.As.WIMPEL,
                    info.getOrDefaultGeckolibData(WIMPEL, 0));
            BootVariant boeg = BootVariant.van(BootVariant.As.BOEG,
                    info.getOrDefaultGeckolibData(BOEG, 0));

            // Alleen de gekozen wimpel en boeg worden getoond; het zeil wisselt via de texture.
            for (BootVariant v : BootVariant.values()) {
                // For each pennant or bow variant, its bone and children are hidden unless it is
                // the chosen pennant or chosen bow. ifPresent skips ids that have no bone in the
                // model.
                if (v.as == BootVariant.As.ZEIL) continue;
                boolean weg = v != wimpel && v != boeg;
                bones.ifPresent(v.id(), bot -> bot.skipRender(weg).skipChildrenRender(weg));
            }
        }

        @Override
        public int getRenderColor(RijdierEntity rijdier, @Nullable Void related, float partialTick) {
            // Non-owned previews (silhouet set by BootScherm) are tinted one flat opaque dark
            // colour; otherwise the normal colour is used.
            return rijdier.silhouet ? 0xFF3A2C48 : super.getRenderColor(rijdier, related, partialTick);
        }
    }
}
