package nl.qualero.guhs.feature.vadsrijk.kern.beleving.client;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.beleving.BelevingPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.beleving.Reeks;
import nl.qualero.guhs.feature.vadsrijk.kern.client.SceneSpeler;

/**
 * De client-kant van de Beleving: "klok" telt de tijd client-side; de momenten van de server
 * ({@link BelevingPayloads}) sturen de hit-pauze (via {@code tickCount}-terugdraaiing), de camera-kick,
 * de schudding, de focus, de flitsen, de fase-tekst en de reeks-HUD.
 */
public final class BelevingClient {
    private BelevingClient() {
    }

    // ============================================================================================
    // De staat — wat er nu loopt, en hoe lang nog
    // ============================================================================================

    private static final Map<Integer, Integer> BEVROREN = new HashMap<>();

    /**
     * All moment timings are measured against this client tick counter, not against level time.
     */
    private static long klok;

    private static float kickSterkte;
    /**
     * Start times begin far in the past so nothing plays at startup. For example, kickStart -100
     * gives kt = 100, outside the 5-tick kick window.
     */
    private static long kickStart = -100;
    private static float schudSterkte;
    private static int schudDuur;
    private static long schudStart = -100;

    private static int focusId = -1;
    private static int focusDuur;
    private static long focusStart = -100;
    /** Het richtpunt van de focus; volgt de entiteit zolang die bestaat. */
    private static @Nullable Vec3 focusPlek;
    private static int traagTot;

    private static int flitsKleur;
    private static int flitsDuur;
    private static long flitsStart = -100;

    private static @Nullable Component faseTekst;
    private static long faseStart = -100;

    private static int reeksN;
    private static int reeksXp;
    private static int weg;
    /**
     * -1000 keeps the streak HUD and the broken-streak text hidden until the first moment arrives.
     */
    private static long reeksTijd = -1000;
    private static long mijlpaalTijd = -1000;
    private static long wegTijd = -1000;

    private static final SoundEvent PIEP =
            SoundEvent.createVariableRangeEvent(Guhs.id("klusjes.piep"));

    // ============================================================================================
    // Aanlooppunten
    // ============================================================================================

    public static void init(IEventBus modBus) {
        // De client-config met de sterkte-instelling
        ModList.get().getModContainerById("guhs")
                .ifPresent(c -> c.registerConfig(ModConfig.Type.CLIENT, BelevingConfig.SPEC,
                        "guhs-vadsrijk-client.toml"));
        // The payload handler delivers server moments to ontvang through this hook.
        BelevingPayloads.ontvanger = BelevingClient::ontvang;
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAboveAll(
                Guhs.id("vr_beleving"), BelevingClient::teken));
        NeoForge.EVENT_BUS.addListener(BelevingClient::tick);
        NeoForge.EVENT_BUS.addListener(BelevingClient::hoeken);
        // Zacht inzoomen tijdens de focus
        NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFov e) -> {
            float w = focusGewicht((float) e.getPartialTick());
            // At full weight the FOV shrinks to 84 %, so 70 becomes 58.8.
            if (w > 0) e.setFOV(e.getFOV() * (1 - 0.16f * w));
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            // Bij uitloggen de staat wissen
            BEVROREN.clear();
            reeksN = 0;
            faseTekst = null;
            focusId = -1;
            traagTot = 0;
        });
    }

    // ============================================================================================
    // Het draaiboek — de momenten van de server, uitgevoerd
    // ============================================================================================

    private static void ontvang(BelevingPayloads.Moment m) {
        var mc = Minecraft.getInstance();
        var d = m.d();
        float s = BelevingConfig.sterkte();
        switch (m.soort()) {
            case "klap" -> {
                if (s > 0) { // bij sterkte 0 geen bevriezing en geen kick
                    // max keeps a running freeze from being shortened by a shorter one. An unknown
                    // id (-1 by default) falls out on the next tick.
                    BEVROREN.merge(d.getIntOr("id", -1), d.getIntOr("ticks", 2), Math::max);
                    float kick = d.getFloatOr("kick", 0f);
                    if (kick > 0) {
                        // Opbouwend: de uitdovende kick en de nieuwe, de sterkste wint
                        kickSterkte = Math.max(
                                kickSterkte * Math.max(0f, 1f - (klok - kickStart) / 4f), kick);
                        kickStart = klok;
                    }
                }
            }
            // De schudding zelf valt in hoeken() onder de sterkte-instelling
            case "schud" -> schud(d.getFloatOr("sterkte", .5f), d.getIntOr("ticks", 10));
            case "reeks" -> {
                int n = d.getIntOr("n", 1);
                reeksN = n;
                reeksXp = d.getIntOr("xp", 0);
                reeksTijd = klok;
                if (d.getBooleanOr("mijlpaal", false)) mijlpaalTijd = klok;
                // De plof: de toon klimt mee met de reeks
                if (mc.player != null && mc.level != null) {
                    float toon = Reeks.toon(n);
                    // Twee lagen: de zachte "plof", en het belletje er bovenop met dezelfde toon
                    mc.level.playLocalSound(mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                            PIEP, SoundSource.PLAYERS, .6f, toon, false);
                    mc.level.playLocalSound(mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                            SoundEvents.NOTE_BLOCK_BELL.value(),
                            SoundSource.PLAYERS, .35f, toon, false);
                }
            }
            case "reeks_weg" -> {
                weg = d.getIntOr("n", 0);
                wegTijd = klok;
                // Setting reeksN to 0 switches the HUD from the streak to the broken-streak text.
                reeksN = 0;
            }
            case "fase" -> {
                int id = d.getIntOr("id", -1);
                faseTekst = Component.translatableWithFallback(
                        d.getStringOr("key", ""), d.getStringOr("terugval", "Nieuwe fase!"));
                faseStart = klok;
                // Alle ogen naar de nieuwe fase: focus, even bevriezen en de wereld vertragen
                focus(id, 22);
                // Unlike "klap", this freeze and the slowdown below do not check the strength
                // setting.
                BEVROREN.merge(id, 12, Math::max);
                traagTot = Math.max(traagTot, 20);
            }
            case "overwinning" -> {
                int id = d.getIntOr("id", -1);
                // De grote ceremonie: inzoomen, bevriezen, vertragen en een witte flits
                focus(id, 34);
                BEVROREN.merge(id, 14, Math::max);
                traagTot = Math.max(traagTot, 30);
                flits(0xFFFFFF, 8);
            }
            case "flits" -> flits(d.getIntOr("kleur", 0xFF7AC8), d.getIntOr("ticks", 12));
            default -> {
            }
        }
    }

    private static void schud(float sterkte, int ticks) {
        // The shake in progress, decayed to now, is kept if it is stronger than the new one.
        float nu = huidigeSchud(0f); // de sterkste schudding wint
        schudSterkte = Math.max(nu, sterkte);
        // A minimum of 4 ticks also keeps huidigeSchud from dividing by zero once a shake has
        // started.
        schudDuur = Math.max(4, ticks);
        schudStart = klok;
    }

    private static void focus(int id, int duur) {
        focusId = id;
        focusDuur = duur;
        focusStart = klok;
        // Het richtpunt: iets boven het midden van de entiteit
        var mc = Minecraft.getInstance();
        var e = mc.level == null ? null : mc.level.getEntity(id);
        // If the entity is not loaded, focusPlek stays null. The camera then does not turn, but
        // zoom and film bars still run.
        focusPlek = e == null ? null : e.position().add(0, e.getBbHeight() * .6, 0);
    }

    private static void flits(int kleur, int ticks) {
        flitsKleur = kleur;
        flitsDuur = ticks;
        flitsStart = klok;
    }

    // ============================================================================================
    // Per tick
    // ============================================================================================

    private static void tick(ClientTickEvent.Post e) {
        // klok advances even while paused, so HUD and camera timers keep running. Freezes and
        // slowdown only count down when unpaused.
        klok++;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        // De hit-pauze: een bevroren entiteit krijgt zijn tickCount terug, zodat zijn animatie stilstaat.
        // Verdwenen entiteiten en afgelopen pauzes vallen uit de lijst.
        for (var b = BEVROREN.entrySet().iterator(); b.hasNext();) {
            var ge = b.next();
            var ent = mc.level.getEntity(ge.getKey());
            // Undoes one tick of tickCount per client tick, which holds the entity's animation
            // still.
            if (ent != null) ent.tickCount--;
            // A freeze of n ticks holds for n client ticks. For example, value 2 is decremented to
            // 1 and then removed. A vanished entity is dropped at once.
            if (ge.getValue() > 1 && ent != null) ge.setValue(ge.getValue() - 1);
            else b.remove();
        }
        // Vertraging: levende entiteiten in de buurt lopen op halve snelheid
        if (traagTot > 0) {
            traagTot--;
            // Undoing tickCount every second tick halves the animation speed within 48 blocks.
            // Frozen entities are skipped so they are not decremented twice.
            if (klok % 2 == 0 && mc.player != null) {
                for (var ent : mc.level.entitiesForRendering()) {
                    if (ent instanceof LivingEntity
                            && ent != mc.player && !BEVROREN.containsKey(ent.getId())
                            && ent.distanceToSqr(mc.player) < 48.0 * 48) {
                        ent.tickCount--;
                    }
                }
            }
        }
        // De focus volgt de entiteit, en stopt na zijn duur
        if (focusId > -1) {
            var f = mc.level.getEntity(focusId);
            if (f != null && !f.isRemoved()) {
                focusPlek = f.position().add(0, f.getBbHeight() * .6, 0);
            }
            // After the entity disappears, focusPlek keeps its last position until the duration
            // ends.
            if (klok - focusStart > focusDuur) focusId = -1;
        }
    }

    private static float huidigeSchud(float pt) {
        float t = klok - schudStart + pt;
        if (t < 0 || t > schudDuur) return 0;
        // Linear decay to zero over the duration. For example, strength 0.5 over 10 ticks gives
        // 0.25 at tick 5.
        return schudSterkte * (1 - t / schudDuur);
    }

    /** 0 als er niet gefocust wordt. Vloeit in en uit over de duur. */
    private static float focusGewicht(float pt) {
        if (focusId < 0 && klok - focusStart > focusDuur) return 0;
        float s = BelevingConfig.sterkte();
        if (s <= 0 || SceneSpeler.actief()) return 0;
        float u = (klok - focusStart + pt) / Math.max(1, focusDuur);
        if (u < 0 || u > 1) return 0;
        // Ramps in over the first 20 % and out over the last 30 %. With duration 22 it is full
        // from 4.4 ticks and fades from 15.4.
        float w = u < .2f ? u / .2f : u > .7f ? (1 - u) / .3f : 1;
        w = w * w * (3 - 2 * w); // smoothstep
        // Any strength of 2/3 or more gives full weight.
        return w * Math.min(1, s * 1.5f); // geschaald met de sterkte-instelling
    }

    private static void hoeken(ViewportEvent.ComputeCameraAngles e) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (!Vadsrijk.in(mc.player)) return;
        if (SceneSpeler.actief()) return;
        float pt = (float) e.getPartialTick();
        float s = BelevingConfig.sterkte();
        float yaw = e.getYaw();
        float pitch = e.getPitch();
        float roll = e.getRoll();
        // De focus: draait de camera geleidelijk naar het richtpunt
        float w = focusGewicht(pt);
        if (w > 0 && focusPlek != null) {
            var camPos = e.getCamera().position();
            var doel = focusPlek.subtract(camPos);
            double hor = Math.sqrt(doel.x * doel.x + doel.z * doel.z);
            // atan2 measures from +X, while yaw 0 faces +Z, hence the -90. Pitch is negated
            // because positive pitch looks down.
            float doelYaw = (float) (Mth.atan2(doel.z, doel.x) * Mth.RAD_TO_DEG) - 90f;
            float doelPitch = (float) -(Mth.atan2(doel.y, hor) * Mth.RAD_TO_DEG);
            // wrapDegrees takes the shortest turn, so crossing ±180 never swings the long way
            // round.
            yaw += Mth.wrapDegrees(doelYaw - yaw) * w;
            pitch += (doelPitch - pitch) * w;
        }
        if (s > 0) {
            // De kick: kort omhoog, met een beetje rol
            float kt = klok - kickStart + pt;
            if (kt >= 0 && kt < 5) {
                // Rises and falls within 5 ticks. At kt=2, strength 1 gives about 0.95 × 0.6 × 2.4
                // ≈ 1.37 degrees.
                float k = kickSterkte * s * (float) Math.sin(Math.PI * Math.min(1, kt / 5))
                        * (1 - kt / 5f) * 2.4f;
                pitch -= k;
                roll += k * .35f;
            }
            // De schudding: gemengde sinussen (geen RNG)
            float a = huidigeSchud(pt) * s * 2.6f;
            if (a > 0.01f) {
                float t = klok + pt;
                // Frequencies that are not multiples of one another keep the motion from visibly
                // repeating without needing a random source.
                yaw += a * (float) (Math.sin(t * 2.7) * .6 + Math.sin(t * 5.3 + 1.3) * .4);
                pitch += a * (float) (Math.sin(t * 3.1 + 0.7) * .6 + Math.sin(t * 6.1 + 2.1) * .4);
                roll += a * .6f * (float) Math.sin(t * 4.3 + 0.4);
            }
        }
        e.setYaw(yaw);
        e.setPitch(pitch);
        e.setRoll(roll);
    }

    private static void teken(GuiGraphicsExtractor g, DeltaTracker dt) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (!Vadsrijk.in(mc.player)) return;
        float pt = dt.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth();
        int h = g.guiHeight();
        var f = mc.font;

        // Filmbalken tijdens de focus
        float fw = focusGewicht(pt);
        if (fw > 0) {
            // Each bar covers at most 7 % of the screen height.
            int band = (int) (h * .07f * fw);
            g.fill(0, 0, w, band, 0xE0000000);
            g.fill(0, h - band, w, h, 0xE0000000);
        }

        // Fase-tekst en reeks alleen met zichtbare HUD
        if (!mc.options.hideGui) {
            fase(g, f, w, pt);
            reeks(g, f, w, h, pt);
        }

        // De flits ligt over alles heen
        float ft = klok - flitsStart + pt;
        if (ft >= 0 && ft < flitsDuur) {
            // Alpha starts at 150 and fades linearly. An 8-tick flash is at 75 after 4 ticks.
            int a = (int) (150f * (1 - ft / flitsDuur));
            g.fill(0, 0, w, h, (a << 24) | (flitsKleur & 0xFFFFFF));
        }
    }

    /** De fase-aankondiging: eerst een pulserende balk, dan de tekst die groot binnenkomt en wegvaagt. */
    private static void fase(GuiGraphicsExtractor g, Font f, int w, float pt) {
        var t = faseTekst;
        float tijd = klok - faseStart + pt;
        // The text lives 70 ticks, and the pulsing bar only the first 30.
        if (t == null || tijd < 0 || tijd > 70) return;
        if (tijd < 30) {
            int bw = Math.min(300, w - 40);
            int x = w / 2 - bw / 2;
            float puls = (float) (Math.sin(tijd * 1.3) * .5 + .5) * (1 - tijd / 30f);
            g.fill(x - 3, 17, x + bw + 3, 33, ((int) (puls * 200) << 24) | 0xFFFFFF);
        }
        // Fades in over 5 ticks and out over the last 12. Nearly invisible text is skipped.
        float in = Mth.clamp(tijd / 5f, 0, 1) * Mth.clamp((70 - tijd) / 12f, 0, 1);
        if (in <= .05f) return;
        int a = (int) (in * 255) << 24;
        g.pose().pushMatrix();
        g.pose().translate(w / 2f, 44);
        // Bij binnenkomst krimpt hij van 1.9 naar 1.5
        float s = 1.5f + .4f * (1 - Math.min(1, tijd / 8f));
        g.pose().scale(s, s);
        g.text(f, t, -f.width(t) / 2, 0, a | 0xFF6A6A, true);
        g.pose().popMatrix();
    }

    private static void reeks(GuiGraphicsExtractor g, Font f, int w, int h, float pt) {
        float tijd = klok - reeksTijd + pt;
        int rx = w - 10;
        int ry = h / 2 - 34;
        // The HUD shows from a count of 2 and for up to 104 ticks after the last step, while the
        // bar below empties over 100.
        if (reeksN >= 2 && tijd <= 104) {
            // De kop, met het getal eronder
            String kop = Component
                    .translatableWithFallback("vadsrijk.kern.beleving.reeks", "Vrolijke reeks").getString();
            g.text(f, kop, rx - f.width(kop), ry, 0xFFFF9AD5, true);
            String getal = "×" + reeksN + (reeksN >= 10 ? "!" : "");
            // Een nieuwe stap poft op, een mijlpaal poft er nog eens bovenop
            float pop = 1 + .15f * Math.max(0, 1 - tijd / 5f)
                    + (klok - mijlpaalTijd < 20 ? .25f * (1 - (klok - mijlpaalTijd + pt) / 20f) : 0);
            // pop can reach 1 + 0.15 + 0.25 = 1.4, and the cap of 1.25 limits it to 2.5×.
            float s = 2f * Math.min(1.25f, pop); // maximaal 2.5×
            g.pose().pushMatrix();
            // Shifting up by 4.5·s (half a 9-pixel line) keeps the number's vertical centre at
            // ry+20 as it scales.
            g.pose().translate(rx, ry + 20 - 4.5f * s); // onder de kop
            g.pose().scale(s, s);
            int kleur = reeksN >= 50 ? 0xFFFF5FC8 : reeksN >= 10 ? 0xFFFFD24A : 0xFFFFFFFF;
            g.text(f, getal, -f.width(getal), 0, kleur, true);
            g.pose().popMatrix();
            // De vervalbalk: van vol naar nul over de timeout
            int by = ry + 11 + 18 + 3; // onder het getal
            int bw = 70;
            float rest = Mth.clamp(1 - tijd / 100f, 0, 1);
            g.fill(rx - bw, by, rx, by + 3, 0xA0301828);
            g.fill(rx - (int) (bw * rest), by, rx, by + 3, rest < .3f ? 0xFFFF7A7A : 0xFFFF9AD5);
            if (reeksXp > 0) {
                String xp = "+" + reeksXp + "% xp";
                g.text(f, xp, rx - f.width(xp), by + 6, 0xFFFFE27A, true);
            }
        } else {
            float wt = klok - wegTijd + pt;
            // Only a broken streak of 5 or more is announced, for 36 ticks. The fade is over 40
            // ticks, so the text is not yet fully transparent when it disappears.
            if (weg >= 5 && wt >= 0 && wt < 36) {
                int a = (int) (255f * (1 - wt / 40f)) << 24;
                // Vervaagt; bijna onzichtbare tekst wordt overgeslagen
                String s = Component.translatableWithFallback(
                        "vadsrijk.kern.beleving.reeks_weg", "Reeks voorbij: ×%s", weg).getString();
                if ((a >>> 24) > 12) g.text(f, s, rx - f.width(s), ry + 11, a | 0xBBBBBB, true);
            }
        }
    }
}
