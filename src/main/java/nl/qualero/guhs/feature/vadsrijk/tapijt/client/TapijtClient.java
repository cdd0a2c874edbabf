package nl.qualero.guhs.feature.vadsrijk.tapijt.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;
import java.util.Map;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.rijdier.client.UiterlijkLaag;
import nl.qualero.guhs.feature.vadsrijk.tapijt.TapijtBalans;
import nl.qualero.guhs.feature.vadsrijk.tapijt.TapijtEntity;
import nl.qualero.guhs.feature.vadsrijk.tapijt.TapijtFysica;

/** Clientkant van het tapijt: kantelt een berijder mee met het tapijt en toont de stats-regels. */
public final class TapijtClient {
    /** Zit de gerenderde avatar op een tapijt? */
    public static final ContextKey<Boolean> ZIT = new ContextKey<>(Guhs.id("vr_tapijt_zit"));
    /** Kantel-data van het tapijt voor de berijder: {roll, pitch, yaw, bob, zit-y, zit-z}. */
    static final ContextKey<float[]> KANTEL = new ContextKey<>(Guhs.id("vr_tapijt_kantel"));
    /**
     * Set only when renderPre has pushed a pose, so that renderPost pops exactly once for each
     * push.
     */
    private static final ContextKey<Boolean> GEKANTELD = new ContextKey<>(Guhs.id("vr_tapijt_gekanteld"));

    private TapijtClient() {}

    public static void init(IEventBus modBus) {
        // KOP, NEK en RUG delen hetzelfde anker midden op het tapijt.
        UiterlijkLaag.ANKERS.put(RijdierSoort.TAPIJT, Map.of(
                UiterlijkLaag.Plek.KOP, new UiterlijkLaag.Anker("midden", 0f, 1.2f, 1.6f, 1.0f),
                UiterlijkLaag.Plek.NEK, new UiterlijkLaag.Anker("midden", 0f, 1.2f, 1.6f, 1.0f),
                UiterlijkLaag.Plek.RUG, new UiterlijkLaag.Anker("midden", 0f, 1.2f, 1.6f, 1.0f)));
        // Runs on every avatar render state. It fills ZIT and KANTEL only while the avatar rides a
        // TapijtEntity; any other avatar gets no KANTEL, and renderPre then leaves it alone.
        modBus.addListener((RegisterRenderStateModifiersEvent e) -> e.registerAvatarEntityModifier(
                new AvatarRenderStateModifier() {
                    @Override
                    public <T extends Avatar & ClientAvatarEntity> void accept(T avatar, AvatarRenderState state) {
                        if (avatar.getVehicle() instanceof TapijtEntity t) {
                            // The partial tick interpolates between ticks, so the rider tilts as
                            // smoothly as the carpet does.
                            float pt = state.partialTick;
                            state.setRenderData(ZIT, true);
                            // The order must match the indices read in renderPre: 0 roll, 1 pitch,
                            // 2 yaw, 3 bob, 4 seat y, 5 seat z. Yaw is lerped the short way round,
                            // so a jump from 359 to 1 degrees stays small.
                            state.setRenderData(KANTEL, new float[]{t.roll(pt), t.pitch(pt),
                                    Mth.rotLerp(pt, t.yRotO, t.getYRot()),
                                    TapijtRenderer.bob(t, pt),
                                    (float) t.zitPlek()[0], (float) t.zitPlek()[1]});
                        }
                    }
                }));
        NeoForge.EVENT_BUS.register(TapijtClient.class);
    }

    /** Kantelt de berijder om de zit-plek van het tapijt, in de richting van het tapijt. */
    @SubscribeEvent
    public static void renderPre(RenderLivingEvent.Pre<?, ?, ?> event) {
        float[] k = event.getRenderState().getRenderData(KANTEL);
        if (k == null) return;
        PoseStack ps = event.getPoseStack();
        // Must be balanced by the popPose in renderPost. GEKANTELD records that this push
        // happened.
        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(180f - k[2]));        // naar de richting van het tapijt
        // Bob sits outside the roll and pitch, so the rider rises and falls straight with the
        // carpet instead of along the tilted axis.
        ps.translate(0f, k[3] - k[4], k[5]);                     // bob, en naar de zit-plek
        ps.mulPose(Axis.ZP.rotationDegrees(-k[0]));              // roll om de zit-plek
        ps.mulPose(Axis.XP.rotationDegrees(-k[1]));              // pitch om de zit-plek
        // Together with the translate above, this makes the seat point the pivot. With bob 0, a
        // point at the seat is left where it is.
        ps.translate(0f, k[4], -k[5]);                           // terug van de zit-plek
        ps.mulPose(Axis.YP.rotationDegrees(-(180f - k[2])));     // richting ongedaan maken
        event.getRenderState().setRenderData(GEKANTELD, true);
    }

    @SubscribeEvent
    public static void renderPost(RenderLivingEvent.Post<?, ?, ?> event) {
        // Pop only if renderPre pushed for this state. Clearing the flag stops a later Post
        // without a matching Pre from popping someone else's pose.
        if (event.getRenderState().getRenderData(GEKANTELD) == null) return;
        event.getRenderState().setRenderData(GEKANTELD, null);
        event.getPoseStack().popPose();
    }

    /** Stats-regels voor een glijdend rijdier: zweefhoogte en uitglij-afstand bij topvaart. Geeft de nieuwe y terug. */
    public static int statRegels(GuiGraphicsExtractor g, Font font, RijdierSoort s, int x, int y, int w) {
        // Non-gliding mounts draw nothing and leave y unchanged.
        if (!s.glijdt()) return y;
        TapijtBalans.Knoppen k = TapijtBalans.nu();
        // Top speed is the level-1 speed scaled by the current topfactor, and the slide distance
        // is shown for that speed.
        double vaart = s.snelheid(1) * k.topfactor();
        // Locale.ROOT keeps a decimal point whatever the JVM locale. The slide distance is rounded
        // to a whole number.
        Component regel = Component.translatable("vadsrijk.tapijt.scherm.zweeft",
                String.format(Locale.ROOT, "%.1f", k.zweefhoogte()),
                Math.round(TapijtFysica.uitglijAfstand(vaart, k)));
        // Wraps to width w, and each wrapped line moves down 9 pixels.
        for (FormattedCharSequence li : font.split(regel, w)) {
            g.text(font, li, x, y, 0xFF7A4A9A, false);
            y += 9;
        }
        // Adds a 3-pixel gap below the block for whatever the caller draws next.
        return y + 3;
    }
}
