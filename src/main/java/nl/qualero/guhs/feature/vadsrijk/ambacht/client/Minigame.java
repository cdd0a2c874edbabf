/*
 * Runs the client side of the harvest minigame for one spot at a time, all in static state. start
 * chooses a mode from the NodeSoort and draws a random target, speed and phase. tik handles each
 * click, tick handles release, holding too long, the bite sound and the time limit, and teken
 * draws the bar or the result text. Every finished path goes through klaar, which clears spot
 * first so a second call sends nothing, sends an "oogst" action with a score from 0 to 2 and shows
 * the result for 1.2 seconds. stop ends the game without sending.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht.client;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtPayloads;
import nl.qualero.guhs.feature.vadsrijk.ambacht.NodeSoort;

/**
 * De oogst-minigame. De eind-score (0..2) gaat met de oogst naar de server.
 *
 * Drie vormen:
 *  - TIKKEN  (erts, hout): een marker zwaait heen en weer; tik in de zone. N rondes.
 *  - LOSLATEN  (overige soorten): houd klik in om op te bouwen, laat los in de zone. Eén keer.
 *  - BEET  (vis): wacht op de beet en sla dan binnen het venster. Eén keer.
 */
public final class Minigame {

    private static final RandomSource R = RandomSource.create();

    /**
     * Non-null exactly while a game runs; bezig, tik, tick and teken all branch on it.
     */
    @Nullable
    private static String spot;
    private static NodeSoort ambacht = NodeSoort.ERTS;
    private static Soort soort = Soort.TIKKEN;
    /**
     * Wall-clock milliseconds at start, used for both the sine marker and the time limit.
     */
    private static long start;
    private static long beet; // wanneer de beet komt (vis)
    private static int nodig, gedaan, punten;
    /**
     * doel is the zone centre and breed its width on a 0..1 bar; fase is a random phase so the
     * swinging marker starts at a random point.
     */
    private static double doel, breed, snelheid, fase;
    /**
     * True once the first click of a hold-and-release round has started the hold.
     */
    private static boolean vast;
    private static long holdStart;
    private static String uitslag = "";
    private static long uitslagTot;
    private static boolean duik; // een duiknode speelt het kruid-spel

    private Minigame() {}

    public static boolean bezig() { return spot != null; }

    static void start(String id, NodeSoort a) {
        duik = a == NodeSoort.DUIK;
        spot = id;
        ambacht = a;
        start = System.currentTimeMillis();
        gedaan = 0;
        punten = 0;
        vast = false;
        fase = R.nextDouble() * Math.PI * 2;
        // Duik nodes are routed through the KRUID case, which lands in default and plays
        // hold-and-release at speed 0.6.
        switch (duik ? NodeSoort.KRUID : a) {
            case ERTS -> {
                soort = Soort.TIKKEN;
                nodig = 3;
                // The marker does a full swing in 2/snelheid seconds, so ore takes about 0.95 to
                // 1.25 seconds and wood is faster.
                snelheid = 1.6 + R.nextDouble() * 0.5;
            }
            case HOUT -> {
                soort = Soort.TIKKEN;
                nodig = 2;
                snelheid = 2.3 + R.nextDouble() * 0.5;
            }
            case VIS -> {
                soort = Soort.BEET;
                nodig = 1;
                // The bite comes 0.9 to 2.5 seconds after the start.
                beet = start + 900 + R.nextInt(1600);
            }
            default -> { // overige soorten: loslaten, korf trager
                soort = Soort.LOSLATEN;
                nodig = 1;
                // The bar fills at snelheid per second, so a korf is full after about 2.2 seconds
                // and other kinds after about 1.7.
                snelheid = a == NodeSoort.KORF ? 0.45 : 0.6;
            }
        }
        // Has to run after soort is set, because the zone width depends on it.
        nieuwDoel();
        geluid(a == NodeSoort.VIS ? SoundEvents.FISHING_BOBBER_THROW : SoundEvents.UI_BUTTON_CLICK.value(), 1.4f);
    }

    private static void nieuwDoel() {
        breed = soort == Soort.LOSLATEN ? 0.16 : 0.18;
        // The centre lies between 0.2 and 0.8, so a zone at most 0.18 wide always stays inside the
        // bar.
        doel = 0.2 + R.nextDouble() * 0.6;
    }

    /** De positie van de marker, 0..1. */
    private static double marker() {
        double t = (System.currentTimeMillis() - start) / 1000.0;
        if (soort == Soort.LOSLATEN)
            return vast ? Math.min(1.0, (System.currentTimeMillis() - holdStart) / 1000.0 * snelheid) : 0.0;
        return 0.5 + 0.5 * Math.sin(t * snelheid * Math.PI + fase);
    }

    private static int score(double m) {
        double d = Math.abs(m - doel);
        // With breed 0.18, a distance up to 0.045 scores 2 and up to 0.09, the drawn zone edge,
        // scores 1; anything further scores 0.
        return d <= breed * 0.25 ? 2 : d <= breed * 0.5 ? 1 : 0;
    }

    /** Verwerkt een klik. Geeft true als er een minigame loopt — de klik is dan opgevangen. */
    static boolean tik() {
        if (spot == null) return false;
        switch (soort) {
            case TIKKEN -> {
                int s = score(marker());
                punten += s;
                gedaan++;
                geluid(s == 2 ? SoundEvents.AMETHYST_BLOCK_CHIME :
                        s == 1 ? SoundEvents.NOTE_BLOCK_PLING.value() : SoundEvents.WOOL_HIT, 1.0f + 0.2f * s);
                // Each tap moves the zone to a new random spot.
                nieuwDoel();
                if (gedaan >= nodig) klaar(eind());
            }
            case LOSLATEN -> {
                if (!vast) {
                    // Only the first click starts the hold, so further clicks while holding do not
                    // reset the fill.
                    vast = true;
                    holdStart = System.currentTimeMillis();
                }
                // loslaten gebeurt bij tick, op basis van of de klik nog ingehouden wordt
            }
            case BEET -> {
                long nu = System.currentTimeMillis();
                // Clicking before the bite scores 0; for example a click 500 ms after the bite
                // scores 1, and 700 ms or more scores 0.
                int s = nu < beet ? 0 : nu - beet < 350 ? 2 : nu - beet < 700 ? 1 : 0;
                klaar(s);
            }
        }
        return true;
    }

    private static int eind() {
        // Averages over all required taps; ore taps scoring 2, 2 and 1 average 1.67 and give 2,
        // while 2, 1 and 0 average 1.0 and give 1.
        double gem = (double) punten / Math.max(1, nodig);
        return gem >= 1.6 ? 2 : gem >= 0.9 ? 1 : 0;
    }

    /** Per client-tick: loslaten, te lang vasthouden, het beet-geluid en de tijdslimiet. */
    static void tick() {
        if (spot == null) return;
        Minecraft mc = Minecraft.getInstance();
        long nu = System.currentTimeMillis();
        // Release is detected by polling the use key each tick, not by a mouse-up event.
        if (soort == Soort.LOSLATEN && vast && !mc.options.keyUse.isDown()) {
            klaar(score(marker()));
            return;
        }
        // te lang vasthouden = over de rand
        if (soort == Soort.LOSLATEN && vast && marker() >= 1.0) {
            klaar(0);
            return;
        }
        // The 60 ms window plays the splash only on the ticks just after the bite, not on every
        // later tick.
        if (soort == Soort.BEET && nu > beet && nu - beet < 60) {
            geluid(SoundEvents.FISHING_BOBBER_SPLASH, 1.2f);
        }
        // tijd op: tikken telt wat er gehaald is, de rest scoort 0
        if (nu - start > (soort == Soort.BEET ? 4500 : 4000)) {
            klaar(soort == Soort.TIKKEN ? eind() : 0);
        }
    }

    static void klaar(int score) {
        String id = spot;
        // spot is cleared before sending, so a second klaar call finds null and returns.
        spot = null;
        if (id == null) return;
        stuur(id, score, false);
        uitslag = score == 2 ? "vadsrijk.ambacht.mini.perfect" :
                score == 1 ? "vadsrijk.ambacht.mini.goed" : "vadsrijk.ambacht.mini.gewoon";
        // The result text stays up for 1200 ms after the game ends.
        uitslagTot = System.currentTimeMillis() + 1200;
    }

    /** Breekt de minigame af zonder iets te sturen. */
    static void stop() {
        spot = null;
    }

    static void stuur(String id, int score, boolean over) {
        CompoundTag a = new CompoundTag();
        a.putString("spot", id);
        a.putInt("score", score);
        a.putBoolean("over", over);
        ClientPacketDistributor.sendToServer(new AmbachtPayloads.Doe("oogst", a));
    }

    private static void geluid(SoundEvent s, float pitch) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(s, pitch));
    }

    // ---- teken ----

    static void teken(GuiGraphicsExtractor g, Font font) {
        int cx = g.guiWidth() / 2;
        int y = g.guiHeight() / 2 + 18;
        if (spot == null) {
            if (System.currentTimeMillis() < uitslagTot)
                g.centeredText(font, Component.translatable(uitslag), cx, y, 0xFFFFC8E8);
            return;
        }
        int w = 120;
        int x0 = cx - w / 2;
        // The title key is built from the kind's oud field.
        g.centeredText(font, Component.translatable("vadsrijk.ambacht.mini." + ambacht.oud).withStyle(ChatFormatting.BOLD), cx, y - 11, 0xFFFFFFFF);
        g.fill(x0 - 2, y - 2, x0 + w + 2, y + 10, 0xC0402040);
        g.fill(x0, y, x0 + w, y + 8, 0xFF5A3A5A);

        if (soort == Soort.BEET) {
            boolean nu = System.currentTimeMillis() >= beet;
            g.fill(x0, y, x0 + w, y + 8, nu ? 0xFF4AC87A : 0xFF3A5A8A);
            g.centeredText(font, Component.translatable(nu ? "vadsrijk.ambacht.mini.beet" : "vadsrijk.ambacht.mini.wacht"),
                    cx, y + 12, 0xFFFFFFFF);
            return;
        }
        // The zone is drawn centred on doel; with doel 0.5 and breed 0.18 on a 120-pixel bar it
        // starts at pixel 49 and is 21 pixels wide.
        int dx = (int) ((doel - breed / 2) * w);
        int dw = (int) (breed * w);
        g.fill(x0 + dx, y, x0 + dx + dw, y + 8, soort == Soort.LOSLATEN ? 0xFF4AC87A : 0xFFFF6FB5);
        // A white band marks the middle quarter of the zone.
        g.fill(x0 + dx + dw * 3 / 8, y, x0 + dx + dw * 5 / 8, y + 8, 0xFFFFFFFF);
        int m = x0 + (int) (marker() * w);
        if (soort == Soort.LOSLATEN) {
            // opbouwbalk tot de marker
            g.fill(x0, y + 2, m, y + 6, 0xC0FFE070);
        }
        // The marker line is 2 pixels wide and stands 3 pixels above and below the bar.
        g.fill(m - 1, y - 3, m + 1, y + 11, 0xFFFFFFFF);
        String hint = soort == Soort.LOSLATEN
                ? (vast ? "vadsrijk.ambacht.mini.los" : "vadsrijk.ambacht.mini.houd")
                : "vadsrijk.ambacht.mini.tik";
        g.centeredText(font, Component.translatable(hint, gedaan, nodig), cx, y + 12, 0xFFFFE8F4);
    }

    enum Soort { TIKKEN, LOSLATEN, BEET }
}
