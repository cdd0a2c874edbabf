package nl.qualero.guhs.feature.vadsrijk.npc.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;
import nl.qualero.guhs.feature.vadsrijk.kern.client.RijkHud;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcVolg;

import org.joml.Matrix4f;

/**
 * De Vadsrijk-volger aan de client: toont de [NpcPayloads.Volg]-snapshot van de server
 * als zwevende kaart rechtsboven en als staande lichtzuil op elk doel in de wereld,
 * plus een kamer-tip middenonder.
 *
 * Bediening: [TRACKER] en [STRAAL] sturen elk een keuze naar de server; beide zijn
 * standaard niet toegewezen en vallen onder de categorie uit [KernClient].
 */
public final class VolgHud {

    /**
     * Key code -1 is the unbound key.
     */
    public static final KeyMapping TRACKER = new KeyMapping("key.guhs.vr_volger",
            InputConstants.Type.KEYSYM, -1, KernClient.CATEGORIE);
    public static final KeyMapping STRAAL = new KeyMapping("key.guhs.vr_straal",
            InputConstants.Type.KEYSYM, -1, KernClient.CATEGORIE);

    private static final int BREED = 172;
    /** De lichtzuil-hoogte in blokken. */
    private static final float STRAAL_HOOG = 90f;
    /** Verder dan deze horizontale afstand wordt de zuil dichterbij en kleiner getekend. */
    private static final float STRAAL_VER = 480f;

    /** Een minimap-mod naast ons aanwezig: dan de kaart rechtsboven ontwijken. */
    private static final boolean MINIMAP = ModList.get().isLoaded("journeymap")
            || ModList.get().isLoaded("xaerominimap") || ModList.get().isLoaded("xaerominimapfair");

    /** De laatste server-snapshot; standaard aan, zonder regels. */
    private static volatile NpcPayloads.Volg volg = new NpcPayloads.Volg(true, true, List.of());
    /** De op te tonen kamer-naam-sleutel, leeg = niets. */
    private static volatile String kamer = "";

    private VolgHud() {
    }

    static void init(IEventBus modBus) {
        // Modbus: keymappings op de registratie-event.
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            e.register(TRACKER);
            e.register(STRAAL);
        });
        // Modbus: zwevende kaart en kamer-tip als overlay-lagen bovenop alles.
        modBus.addListener((RegisterGuiLayersEvent e) -> {
            e.registerAboveAll(Guhs.id("vr_npc_volg"), VolgHud::teken);
            e.registerAboveAll(Guhs.id("vr_npc_kamertip"), VolgHud::tekenKamer);
        });
        // De ontvangers: de payloads landen op de netwerk-thread, dus eerst naar de client-thread.
        NpcPayloads.volgOntvanger = v -> Minecraft.getInstance().execute(() -> volg = v);
        NpcPayloads.kamerOntvanger = k -> Minecraft.getInstance().execute(() -> kamer = k.tekstKey());

        // De toetsen: elke klik gaat als keuze naar de server.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            // Drains all clicks queued since the last tick; each click sends its own choice.
            while (TRACKER.consumeClick()) {
                kies(1);
            }
            while (STRAAL.consumeClick()) {
                kies(2);
            }
        });

        // De lichtzuil in de wereld, na de doorschijnende blokken.
        NeoForge.EVENT_BUS.addListener(VolgHud::straal);
        // Uitloggen wist de toestand; terug naar de standaard-snapshot.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            // The same default as the initial value, so after reconnecting the old snapshot no
            // longer shows.
            volg = new NpcPayloads.Volg(true, true, List.of());
            kamer = "";
        });
    }

    private static void kies(int soort) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player or outside Vadsrijk, nothing is sent.
        if (mc.player == null || !Vadsrijk.in(mc.player)) {
            return;
        }
        ClientPacketDistributor.sendToServer(new NpcPayloads.VolgKeuze(soort, ""));
    }

    private static boolean tonen() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && Vadsrijk.in(mc.player) && !mc.options.hideGui;
    }

    /** De kamer-tip middenonder, zolang de server er een heeft. */
    private static void tekenKamer(GuiGraphicsExtractor g, DeltaTracker dt) {
        // Read once, for the same reason as in teken.
        String k = kamer;
        if (k.isEmpty() || !tonen()) {
            return;
        }
        Font f = Minecraft.getInstance().font;
        // At most 340 px wide, with 16 px margin on each side on narrow screens.
        int breed = Math.min(340, g.guiWidth() - 32);
        List<FormattedCharSequence> l = f.split(Component.translatable(k), breed);
        if (l.size() > 3) {
            l = l.subList(0, 3);
        }
        int w = 0;
        for (FormattedCharSequence r : l) {
            w = Math.max(w, f.width(r));
        }
        int c = g.guiWidth() / 2;
        int onder = g.guiHeight() - 80;
        // Lines are stacked upward from onder, 10 px each, at most 3.
        int y = onder - l.size() * 10;
        g.fill(c - w / 2 - 5, y - 3, c + w / 2 + 5, onder + 1, 0xA0200E1A);
        g.fill(c - w / 2 - 5, y - 3, c - w / 2 - 3, onder + 1, 0xFF7AD8FF);
        for (FormattedCharSequence r : l) {
            g.text(f, r, c - f.width(r) / 2, y, 0xFFE6F7FF, true);
            y += 10;
        }
    }

    /** De kaart rechtsboven, links naast een eventuele minimap. */
    private static void teken(GuiGraphicsExtractor g, DeltaTracker dt) {
        // Read volatile once, so the check and the drawing see the same snapshot.
        NpcPayloads.Volg v = volg;
        if (!v.aan() || v.regels().isEmpty() || !tonen()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Font f = mc.font;
        // With a minimap, shift left by 31% of the GUI height plus 4 px, the room kept free for
        // the minimap.
        int x = g.guiWidth() - BREED - 6 - (MINIMAP ? (int) (g.guiHeight() * 0.31f) + 4 : 0);
        // Starts below the space that RijkHud claims at the top.
        int y = 6 + RijkHud.bovenVrij();

        for (NpcPayloads.VolgRegel r : v.regels()) {
            // Each block starts 4 px below the previous one.
            y = blok(g, f, mc, r, x, y) + 4;
        }
    }

    /** Een volgdoel-blok: kop, wat, waar, een eventuele extra nota en bij een doel de kompas-regel. */
    private static int blok(GuiGraphicsExtractor g, Font f, Minecraft mc, NpcPayloads.VolgRegel r, int x, int y) {
        // Text width: 7 px inset on the left, 5 on the right.
        final int tw = BREED - 12;
        List<FormattedCharSequence> wat = f.split(Component.literal("▸ ").append(r.wat()), tw);
        // De waar-regel krijgt hoogstens 3 regels, zodat de kaart niet uitdijt.
        List<FormattedCharSequence> waar = f.split(r.waar(), tw);
        if (waar.size() > 3) {
            waar = waar.subList(0, 3);
        }
        List<FormattedCharSequence> extra = r.extra().map(c -> f.split(c, tw)).orElse(List.of());
        boolean pijl = r.doel().isPresent();
        // This height must match the steps below: title 4+11, wat 10 per line, waar and extra 9,
        // compass row 12, plus 3 margin. Change them together.
        int hoog = 7 + 9 + wat.size() * 10 + waar.size() * 9 + extra.size() * 9 + (pijl ? 12 : 0) + 3;

        boolean klasse = NpcVolg.isKlasse(r.quest());
        int accent = r.hoofd() ? 0xFFFFB21A : klasse ? 0xFF7AD8FF : 0xFFFFF27A;
        g.fill(x, y, x + BREED, y + hoog, 0xA0200E1A);
        g.fill(x, y, x + 2, y + hoog, accent);

        int ty = y + 4;
        // The title is cut to one line, so it takes no extra height.
        String titel = (r.hoofd() ? "★ " : klasse ? "✦ " : "◆ ") + r.titel().getString();
        g.text(f, f.plainSubstrByWidth(titel, tw), x + 7, ty,
                r.hoofd() ? 0xFFFFC94A : klasse ? 0xFF9AE4FF : 0xFFFFF27A, true);
        ty += 11;
        for (FormattedCharSequence l : wat) {
            g.text(f, l, x + 7, ty, 0xFFFFFFFF, true);
            ty += 10;
        }
        for (FormattedCharSequence l : waar) {
            g.text(f, l, x + 7, ty, 0xFFFFD9A8, true);
            ty += 9;
        }
        // De extra nota, alleen waar er een is.
        for (FormattedCharSequence l : extra) {
            g.text(f, l, x + 7, ty, 0xFFFF9AD5, true);
            ty += 9;
        }
        if (pijl && mc.player != null) {
            BlockPos d = r.doel().get();
            double dx = d.getX() + 0.5 - mc.player.getX();
            double dz = d.getZ() + 0.5 - mc.player.getZ();
            double dy = d.getY() - mc.player.getY();
            int afstand = (int) Math.sqrt(dx * dx + dz * dz);
            // Kompas naar het doel, gecorrigeerd voor waar de speler kijkt.
            float doelYaw = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90f;
            // rel lies in -180..180; 0 means straight ahead and the arrow points up.
            float rel = Mth.wrapDegrees(doelYaw - mc.player.getYRot());
            int ax = x + 12;
            int ay = ty + 5;
            // Within 3 blocks the direction jumps back and forth, so a block is drawn instead of
            // an arrow.
            if (afstand > 3) {
                pijl(g, ax, ay, rel, accent);
            } else {
                // Dichtbij: een blokje in plaats van een pijl.
                g.fill(ax - 2, ay - 2, ax + 3, ay + 3, accent);
            }
            Component a = Component.translatable("vadsrijk.npc.volg.afstand", afstand);
            // Height is only mentioned from a difference of more than 6 blocks.
            if (dy > 6) {
                a = Component.translatable("vadsrijk.npc.volg.hoger", afstand, (int) dy);
            } else if (dy < -6) {
                a = Component.translatable("vadsrijk.npc.volg.lager", afstand, (int) -dy);
            }
            g.text(f, a, x + 22, ty + 1, 0xFFE8D6DF, true);
        }
        return y + hoog;
    }

    /** Een pijl gedraaid `rel` graden, vooruit omhoog: een staafje plus een punt ervoor. */
    private static void pijl(GuiGraphicsExtractor g, int x, int y, float rel, int kleur) {
        g.pose().pushMatrix();
        g.pose().translate(x + 0.5f, y + 0.5f);
        g.pose().rotate(rel * Mth.DEG_TO_RAD);
        // At rel 0 the arrow points up: the shaft runs downward from the origin.
        g.fill(-1, -1, 1, 5, kleur);                                  // het staafje
        for (int i = 0; i < 4; i++) {
            // Rows i=0..3 widen from 1 to 7 px toward the base.
            g.fill(-i, -5 + i, i + 1, -4 + i, kleur);                 // het punt-driehoekje
        }
        g.pose().popMatrix();
    }

    /**
     * De lichtzuil op elk doel: twee vierkante prisma's (een felle kern en een bredere,
     * zachte mantel) die naar boven toe vervagen. Verder dan `STRAAL_VER` horizontaal
     * wordt de zuil dichterbij en kleiner getekend; dichtbij vervaagt hij en onder 5
     * blokken valt hij weg.
     */
    static void straal(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        NpcPayloads.Volg v = volg;
        Minecraft mc = Minecraft.getInstance();
        if (!v.straal() || v.regels().isEmpty() || mc.level == null || mc.player == null || !Vadsrijk.in(mc.player)) {
            return;
        }
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        float tijd = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack pose = event.getPoseStack();
        boolean iets = false;

        for (NpcPayloads.VolgRegel r : v.regels()) {
            if (r.doel().isEmpty()) {
                continue;
            }
            BlockPos d = r.doel().get();
            Vec3 voet = new Vec3(d.getX() + 0.5, d.getY(), d.getZ() + 0.5);
            // Alleen de horizontale afstand tot de camera telt.
            double hx = voet.x - cam.x;
            double hz = voet.z - cam.z;
            double afstand = Math.sqrt(hx * hx + hz * hz);
            if (afstand < 5) {
                continue;   // je staat erop (of erin)
            }
            // Ver weg: de zuil naar de camera toe schuiven en evenredig verkleinen.
            float schaal = 1f;
            if (afstand > STRAAL_VER) {
                // For example, at distance 960 schaal is 0.5. The foot moves to 480 blocks from
                // the camera on the same line of sight, so it keeps its direction on screen.
                schaal = (float) (STRAAL_VER / afstand);
                voet = new Vec3(cam.x + hx * schaal, cam.y + (voet.y - cam.y) * schaal, cam.z + hz * schaal);
            }
            // Vervagen bij nabijheid.
            float zicht = (float) Mth.clamp((afstand - 5.0) / 12.0, 0, 1);
            // Breder met de afstand, met een minimum.
            float breed = (float) Math.max(0.3, Math.min(afstand, STRAAL_VER) * 0.004);
            // Only RGB here; zuil adds the alpha.
            int kleur = r.hoofd() ? 0xFF8AD0 : NpcVolg.isKlasse(r.quest()) ? 0x7AD8FF : 0xFFF27A;
            pose.pushPose();
            // The foot sits 2.2 blocks above the target block, relative to the camera.
            pose.translate(voet.x - cam.x, voet.y - cam.y + 2.2, voet.z - cam.z);
            Matrix4f m = pose.last().pose();
            VertexConsumer vc = buffers.getBuffer(RenderTypes.debugQuads());
            // Pulses between 0.7 and 1.0, one cycle every ~78.5 ticks. The partial tick in tijd
            // keeps the pulse smooth between ticks.
            float puls = 0.85f + 0.15f * Mth.sin(tijd * 0.08f);

            // Een felle kern en een bredere, lagere, zachte mantel.
            float hoog = STRAAL_HOOG * Math.max(schaal, 0.5f);
            zuil(vc, m, breed, hoog, kleur, (int) (120f * zicht * puls));
            zuil(vc, m, breed * 2.4f, 63f * Math.max(schaal, 0.5f), kleur, (int) (40f * zicht * puls));
            pose.popPose();
            iets = true;
        }
        if (iets) {
            // Flushes the batch here only when at least one column was added, so it is drawn in
            // this stage.
            buffers.endBatch(RenderTypes.debugQuads());
        }
    }

    /** Een vierkante lichtzuil van r (halve breedte) en h hoog, voet op y=0, vervaagd naar de kruin. */
    private static void zuil(VertexConsumer vc, Matrix4f m, float r, float h, int rgb, int a) {
        // Alpha 2 or less is practically invisible, so the column is skipped.
        if (a <= 2) return;
        // rgb must stay within 24 bits, because the alpha is ORed into the top byte. Only the foot
        // vertices carry alpha a.
        int onder = (Mth.clamp(a, 0, 255) << 24) | rgb;   // vol aan de voet
        // With alpha 0 at the top, the faces fade from the foot to the crown.
        int boven = rgb;                                  // alfa 0 aan de kruin
        // Corners in order around the square, so hoeken[i] and hoeken[i+1] always form one side.
        float[][] hoeken = {{-r, -r}, {r, -r}, {r, r}, {-r, r}};
        for (int i = 0; i < 4; i++) {
            float[] p = hoeken[i];
            float[] q = hoeken[(i + 1) % 4];
            vc.addVertex(m, p[0], 0, p[1]).setColor(onder);
            vc.addVertex(m, q[0], 0, q[1]).setColor(onder);
            vc.addVertex(m, q[0], h, q[1]).setColor(boven);
            vc.addVertex(m, p[0], h, p[1]).setColor(boven);
            // The same quad again with its vertices in reverse order, so each side face shows from
            // both inside and outside whatever the culling does.
            vc.addVertex(m, p[0], h, p[1]).setColor(boven);
            vc.addVertex(m, q[0], h, q[1]).setColor(boven);
            vc.addVertex(m, q[0], 0, q[1]).setColor(onder);
            vc.addVertex(m, p[0], 0, p[1]).setColor(onder);
        }
    }
}
