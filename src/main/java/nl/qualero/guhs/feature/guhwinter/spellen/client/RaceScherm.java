/*
 * Runs a seeded arcade race on the client and shows it inside a drawn cabinet, with a top-10 list
 * beside it and a status line below. begin() builds a fresh RaceSim from the current seed and
 * sends RaceStart. Each rendered frame, loop() advances the sim toward 30 steps per elapsed
 * second, feeding it queued key or click inputs and recording each one in an Opname. When the sim
 * reports af(), the recording is sent once as RaceKlaar and the screen waits. uitslag() then
 * stores the server's score, ranking and next seed and moves from WACHT to UIT, after which a new
 * run can start.
 */
package nl.qualero.guhs.feature.guhwinter.spellen.client;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.lwjgl.glfw.GLFW;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.guhpixel.guhkade.GuhkadeSlice;
import nl.qualero.guhs.feature.guhpixel.guhkade.spel.Doek;
import nl.qualero.guhs.feature.guhpixel.guhkade.spel.Opname;
import nl.qualero.guhs.feature.guhpixel.guhkade.spel.Sprite;
import nl.qualero.guhs.feature.guhwinter.spellen.SpellenPayloads;
import nl.qualero.guhs.feature.guhwinter.spellen.race.RaceSim;

/**
 * Het race‑scherm van de arcadekast. De sim loopt op 30 stappen per seconde; na afloop gaat de
 * opname van de invoer in één payload naar de server.
 */
public class RaceScherm extends Screen {

    /**
     * Width in pixels of the top-10 list panel, used both for layout in init() and for drawing in
     * lijst().
     */
    private static final int LIJST_B = 150;

    private static final int ACHTER = 0xFF0E1428;
    private static final int RAND = 0xFFFFD27A;
    private static final int TEKST = 0xFFFFE6EE;
    private static final int DOF = 0xFF9AA6C8;
    private static final int GOUD = 0xFFFFD27A;

    private final BlockPos pos;
    private long seed;
    private List<SpellenPayloads.Regel> top;
    private int best;
    private boolean eersteGehad;

    private enum Fase { TITEL, SPEEL, WACHT, UIT }

    private Fase fase = Fase.TITEL;
    private RaceSim sim;
    @Nullable
    private Opname opname;
    /**
     * Holds at most 3 pending inputs (see druk); each sim step takes at most one of them.
     */
    private final ArrayDeque<Integer> wachtrij = new ArrayDeque<>();
    private long beginMs;
    /**
     * Time of the last phase change; drives the title blink, the 350 ms and 4000 ms delays while
     * waiting, and the 600 ms restart lock.
     */
    private long faseMs;
    private boolean verstuurd;

    private float schaal = 2.0F;
    private int telX, telY, telB, telH;
    private boolean geldig = true;
    private boolean record;
    /**
     * Stays -1 from begin() until a result arrives; drawing clamps it with Math.max(0, score).
     */
    private int score = -1;
    private int gekregen;
    private int plaats;

    public RaceScherm(SpellenPayloads.RaceOpen p) {
        super(Component.translatable("block.guhs.guhwinter_arcadekast"));
        this.pos = p.pos();
        this.seed = p.seed();
        this.top = SpellenPayloads.leesRegels(p.top());
        this.best = p.best();
        this.eersteGehad = p.eersteGehad();
        this.sim = new RaceSim(seed);
        this.faseMs = Util.getMillis();
    }

    public BlockPos pos() {
        return pos;
    }

    /**
     * Fields are updated even outside WACHT, so a late result still refreshes the list and the
     * seed for the next begin(). The phase only moves to UIT, with the record sound, when a
     * finished run is waiting.
     */
    public void uitslag(SpellenPayloads.RaceUitslag u) {
        this.seed = u.seed();
        this.top = SpellenPayloads.leesRegels(u.top());
        this.best = u.best();
        this.geldig = u.geldig();
        this.score = u.score();
        this.gekregen = u.gekregen();
        this.plaats = u.plaats();
        this.record = u.record();
        this.eersteGehad = true;
        if (fase == Fase.WACHT) {
            zet(Fase.UIT);
            if (record) {
                geluid(GuhkadeSlice.RECORD.get(), 1.0F);
            }
        }
    }

    @Override
    protected void init() {
        // Picks the largest scale from 3, 2.5, 2 and 1.5 at which the 120x200 game area plus
        // margins fits, falling back to 1. Example: at 854x480, scale 3 needs height 660 and 2.5
        // needs 560, so 2 is taken (460 <= 480, 280 <= 854), giving telB 240 and telH 400.
        schaal = 1.0F;
        for (float s : new float[] {3.0F, 2.5F, 2.0F, 1.5F}) {
            if (200.0F * s + 60.0F <= height && 120.0F * s + 40.0F <= width) {
                schaal = s;
                break;
            }
        }
        telB = Math.round(120.0F * schaal);
        telH = Math.round(200.0F * schaal);
        // With room for a centred cabinet plus the list, the cabinet is centred. With only room
        // for cabinet and list side by side, it moves to x=30 so the list still fits on its right.
        // In the 854-wide example, 854 >= 620, so telX = (854 - 240) / 2 = 307.
        boolean lijst = width >= telB + 380;
        telX = (width - telB) / 2;
        if (!lijst && width >= telB + LIJST_B + 60) {
            telX = 30;
        }
        telY = (height - telH) / 2;
    }

    private void zet(Fase f) {
        fase = f;
        faseMs = Util.getMillis();
    }

    private void begin() {
        // Only a fresh title screen or a finished run may start; otherwise a running or waiting
        // race would be thrown away.
        if (fase != Fase.TITEL && fase != Fase.UIT) {
            return;
        }
        sim = new RaceSim(seed);
        // The recording is sized from the new sim's bits() and restarted together with the queue
        // and the sent flag, so one run's inputs never mix with another's.
        opname = new Opname(sim.bits());
        wachtrij.clear();
        beginMs = Util.getMillis();
        verstuurd = false;
        score = -1;
        ClientPacketDistributor.sendToServer(new SpellenPayloads.RaceStart(pos, seed));
        geluid(GuhkadeSlice.MUNTJE.get(), 1.2F);
        zet(Fase.SPEEL);
    }

    private void loop() {
        if (fase != Fase.SPEEL || opname == null) {
            return;
        }
        long nu = Util.getMillis();
        // Target step count since the start at 30 steps per second; after 500 ms this is 15.
        int doel = (int) ((nu - beginMs) * 30L / 1000L);
        // Te ver achter: zet de klok bij, zodat de sim niet in één keer een grote achterstand inhaalt.
        if (doel - sim.stappen() > 6) {
            // Example: after 500 ms with the sim at step 5, the target 15 lies 10 ahead, so
            // beginMs becomes nu - 200 and the target becomes 6. Only one step runs in this frame,
            // and later targets count from the moved start.
            beginMs = nu - (long) (sim.stappen() + 1) * 1000L / 30L;
            doel = sim.stappen() + 1;
        }
        while (sim.stappen() < doel && !sim.af()) {
            // An empty queue feeds input 0. Every fed input is written to the recording before the
            // step, so the server receives exactly the sequence the sim consumed.
            int invoer = wachtrij.isEmpty() ? 0 : wachtrij.poll();
            opname.schrijf(invoer);
            sim.stap(invoer);
            // Per stap hooguit één geluid, het belangrijkste eerst.
            int g = sim.geluid();
            if ((g & 4) != 0) {
                geluid(GuhkadeSlice.AF.get(), 1.0F);
            } else if ((g & 2) != 0) {
                geluid(GuhkadeSlice.PUNT.get(), 1.3F);
            } else if ((g & 8) != 0) {
                geluid(GuhkadeSlice.PIEP.get(), 0.8F);
            } else if ((g & 1) != 0) {
                geluid(GuhkadeSlice.PIEP.get(), 1.6F);
            }
        }
        // verstuur() ignores repeat calls, so reaching this every frame until the phase changes
        // sends only one payload.
        if (sim.af()) {
            verstuur();
            zet(Fase.WACHT);
        }
    }

    private void verstuur() {
        // The flag makes sure at most one RaceKlaar goes out per run, whether the race finishes in
        // loop() or is cut short in removed().
        if (!verstuurd && opname != null) {
            verstuurd = true;
            ClientPacketDistributor.sendToServer(
                    new SpellenPayloads.RaceKlaar(pos, seed, opname.stappen(), opname.bytes()));
        }
    }

    private void geluid(SoundEvent s, float pitch) {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(s, pitch, 0.45F));
        }
    }

    private void druk(int invoer) {
        // Presses beyond 3 pending inputs are dropped rather than queued.
        if (wachtrij.size() < 3) {
            wachtrij.add(invoer);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // During play, arrow keys and WASD map to inputs 1 to 4, with space also giving 3. Any
        // other key falls through to the default Screen handling.
        if (fase == Fase.SPEEL) {
            switch (key) {
                case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_A -> druk(1);
                case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_D -> druk(2);
                case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_W -> druk(3);
                case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_S -> druk(4);
                default -> {
                    return super.keyPressed(event);
                }
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER
                || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_W) {
            // A press within 600 ms of the result appearing is swallowed without restarting. Start
            // keys are consumed in every phase except play.
            if (fase == Fase.TITEL || (fase == Fase.UIT && Util.getMillis() - faseMs > 600L)) {
                begin();
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only clicks inside the game area count: they start a run like the start keys, or give
        // input 3 during play.
        if (event.x() >= telX && event.x() < telX + telB
                && event.y() >= telY && event.y() < telY + telH) {
            if (fase == Fase.TITEL || (fase == Fase.UIT && Util.getMillis() - faseMs > 600L)) {
                begin();
            } else if (fase == Fase.SPEEL) {
                druk(3);
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void tick() {
        // Closes the screen when the player is gone or more than 8 blocks from the centre of the
        // cabinet block; squared distance is compared with 64.
        if (minecraft == null || minecraft.player == null
                || minecraft.player.distanceToSqr(Vec3.atCenterOf(pos)) > 8.0 * 8.0) {
            onClose();
        }
    }

    @Override
    public void removed() {
        // Een lopend spel wordt bij het sluiten nog ingestuurd.
        if (fase == Fase.SPEEL) {
            verstuur();
        }
        ClientPacketDistributor.sendToServer(new SpellenPayloads.RaceStop(pos));
        super.removed();
    }

    /** De wereld loopt door terwijl het scherm open is. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Doek dat rechthoeken op de GUI tekent; sprites worden niet getekend. */
    private static final class GuiDoek implements Doek {

        private final GuiGraphicsExtractor g;

        GuiDoek(GuiGraphicsExtractor g) {
            this.g = g;
        }

        @Override
        public void rect(int x, int y, int b, int h, int argb) {
            // Converts the Doek's x, y, width and height into the corner coordinates that fill
            // expects.
            g.fill(x, y, x + b, y + h, argb);
        }

        @Override
        public void sprite(Sprite s, int x, int y) {
        }
    }

    static String woord(String key) {
        // Upper-casing with Locale.ROOT keeps the result independent of the player's default
        // locale.
        return I18n.get("gui.guhs.guhwinter_spellen.race.scherm." + key).toUpperCase(Locale.ROOT);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The sim is advanced from rendering, so its pace follows the frames drawn, held to 30
        // steps per second by loop().
        loop();
        g.fill(0, 0, width, height, ACHTER);
        // Sneeuwvlokjes over de lucht.
        for (int i = 0; i < 40; i++) {
            // Flake positions come from i times fixed multipliers modulo the screen size, so they
            // stay in place from frame to frame. Math.max(1, ...) avoids a modulo by zero on an
            // empty size.
            int sx = (int) ((i * 7919L) % Math.max(1, width));
            int sy = (int) ((i * 104729L) % Math.max(1, height));
            g.fill(sx, sy, sx + 1, sy + 1, i % 3 == 0 ? 0xFF8090C0 : 0xFF404C78);
        }

        // Het kader van de arcadekast.
        int r = Math.max(6, Math.round(5 * schaal));
        g.fill(telX - r - 2, telY - r * 3, telX + telB + r + 2, telY + telH + r * 3, 0xFF2A1430);
        g.fill(telX - r, telY - r * 3 + 2, telX + telB + r, telY + telH + r * 3 - 2, 0xFFFF9EC4);
        g.fill(telX - 2, telY - 2, telX + telB + 2, telY + telH + 2, 0xFF2A1430);
        g.fill(telX + telB / 2 - 12, telY - r * 2, telX + telB / 2 + 12, telY - r * 2 + 3, 0xFF2A1430);
        g.fill(telX + telB / 2 - 16, telY + telH + r + 2, telX + telB / 2 + 16, telY + telH + r + 6, 0xFFFFD6E8);

        // Opgesloten in het scherm.
        g.enableScissor(telX, telY, telX + telB, telY + telH);
        g.pose().pushMatrix();
        g.pose().translate(telX, telY);
        g.pose().scale(schaal, schaal);
        GuiDoek d = new GuiDoek(g);
        long nu = Util.getMillis();
        switch (fase) {
            case TITEL -> sim.tekenTitel(d, woord("naam"), woord("start"), woord("uitleg"),
                    ((nu - faseMs) / 500L) % 2 == 0);
            case SPEEL -> sim.teken(d);
            case WACHT -> {
                sim.teken(d);
                // The sim's own score is shown 350 ms after finishing, while the server's answer
                // is still outstanding.
                if (nu - faseMs > 350L) {
                    RaceSim.tekenAf(d, woord("af"), sim.score(), "", false);
                }
            }
            case UIT -> {
                sim.teken(d);
                // An invalid run shows the invalid word. Otherwise pepernoten earned are shown as
                // "+n" plus the word, or nothing when none were earned.
                String extra = !geldig ? woord("ongeldig")
                        : gekregen > 0 ? "+" + gekregen + " " + woord("noten") : "";
                RaceSim.tekenAf(d, woord(record ? "record" : "af"),
                        Math.max(0, score), extra, record);
            }
        }
        g.pose().popMatrix();
        g.disableScissor();

        int lx = telX + telB + r + 24;
        // The list is drawn only when it fits at least 8 pixels from the right edge.
        if (lx + LIJST_B <= width - 8) {
            lijst(g, lx, telY);
        }

        Component onder = switch (fase) {
            case TITEL, SPEEL -> Component.translatable("gui.guhs.guhwinter_spellen.race.toetsen");
            // After 4 seconds without a result, the counting message is replaced by a no-answer
            // message.
            case WACHT -> Component.translatable(nu - faseMs > 4000L
                    ? "gui.guhs.guhwinter_spellen.race.geen_antwoord"
                    : "gui.guhs.guhwinter_spellen.race.tellen");
            case UIT -> !geldig ? Component.translatable("gui.guhs.guhwinter_spellen.race.uit.ongeldig")
                    : plaats > 0 ? Component.translatable("gui.guhs.guhwinter_spellen.race.uit.plaats", plaats)
                            : Component.translatable("gui.guhs.guhwinter_spellen.race.uit.gewoon");
        };
        // Lines wrap to at least 120 pixels, or 60 more than the game area, and are drawn centred.
        // Drawing stops at the first line that would run past the screen bottom.
        List<FormattedCharSequence> regels = font.split(onder, Math.max(120, telB + 60));
        int ty = telY + telH + r * 3 + 4;
        for (FormattedCharSequence regel : regels) {
            if (ty + 9 > height) {
                break;
            }
            g.text(font, regel, (width - font.width(regel)) / 2, ty,
                    fase == Fase.UIT && plaats > 0 ? GOUD : DOF, false);
            ty += 10;
        }
    }

    private void lijst(GuiGraphicsExtractor g, int x, int y) {
        // The backdrop height covers the header, ten 13-pixel rows and the best-score and tip
        // block below them.
        g.fill(x - 6, y - 6, x + LIJST_B + 6, y + 12 + 10 * 13 + 64, 0xC0202848);
        g.text(font, Component.translatable("gui.guhs.guhwinter_spellen.race.top10")
                .withStyle(ChatFormatting.BOLD), x, y, GOUD, false);
        g.fill(x, y + 11, x + LIJST_B, y + 12, GOUD);
        for (int i = 0; i < 10; i++) {
            int ry = y + 17 + i * 13;
            g.text(font, (i + 1) + ".", x, ry, DOF, false);
            // Rows past the end of the received list show "---", so ten rows are always drawn.
            if (i >= top.size()) {
                g.text(font, "---", x + 18, ry, DOF, false);
                continue;
            }
            SpellenPayloads.Regel rg = top.get(i);
            String punten = Integer.toString(rg.score());
            // Space left for the name: panel width minus the 18-pixel rank column, the score's
            // width and a 4-pixel gap. Longer names are cut to fit.
            int ruimte = LIJST_B - 18 - font.width(punten) - 4;
            g.text(font, font.plainSubstrByWidth(rg.naam(), ruimte), x + 18, ry,
                    i == 0 ? GOUD : TEKST, false);
            g.text(font, punten, x + LIJST_B - font.width(punten), ry,
                    i == 0 ? GOUD : TEKST, false);
        }
        int by = y + 17 + 10 * 13 + 4;
        g.fill(x, by - 3, x + LIJST_B, by - 2, 0xFF5A6488);
        g.text(font, Component.translatable("gui.guhs.guhwinter_spellen.race.jouw_best", best), x, by,
                TEKST, false);
        Component tip = eersteGehad
                ? Component.translatable("gui.guhs.guhwinter_spellen.race.tip", 10)
                : Component.translatable("gui.guhs.guhwinter_spellen.race.tip_eerste", 25);
        int ty = by + 13;
        for (FormattedCharSequence regel : font.split(tip, LIJST_B)) {
            g.text(font, regel, x, ty, DOF, false);
            ty += 10;
        }
    }
}
