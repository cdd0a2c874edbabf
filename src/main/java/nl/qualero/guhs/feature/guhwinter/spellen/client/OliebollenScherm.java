/*
 * Runs a timed, client-side frying minigame on a fixed 200 by 140 board that is scaled to fit the
 * screen. Each tick swings the spoon, counts down a falling scoop of dough that lands in one of
 * four spots, and cooks every filled spot at its own seeded heat rate until the ball is flipped,
 * taken out or burnt. Key and mouse input only start scoops or flip and remove balls, and klikBol
 * does all scoring. The score goes to the server once, when the 900 ticks run out or when the
 * screen is removed. The drawing helpers draw through a graphics reference that extractBackground
 * stores first.
 */
package nl.qualero.guhs.feature.guhwinter.spellen.client;

import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

import nl.qualero.guhs.feature.guhwinter.spellen.SpellenPayloads;

/**
 * Oliebollen-minispel. Schep deeg met de pendelende lepel in de pan (of de
 * airfryer), draai elke bol om en haal hem eruit zodra ook de tweede kant
 * goudbruin is. Te lang laten liggen laat de bol verbranden.
 */
public class OliebollenScherm extends Screen {

    /**
     * Board size in unscaled units; drawing and hit tests inside the board use these units before
     * schaal and the ox/oy offset apply.
     */
    static final int B = 200;
    static final int H = 140;
    static final int PLEKKEN = 4;
    /**
     * Points per ball at perfect quality on both sides; thirteen perfect balls are needed to reach
     * the cap of 100 in score().
     */
    static final int PER_BOL = 8;
    /**
     * Centre x of each spot, 30 apart, so the landing window of plus or minus 11 around one spot
     * never overlaps another.
     */
    static final int[] PLEK_X = {52, 82, 112, 142};
    static final int PLEK_Y = 88;
    static final int STRAAL = 9;

    private static final int TICKS = 900; // 45 s

    private final int spel;
    private final boolean airfryer;
    /**
     * Seeded from the payload, so the per-spot heat rates repeat for the same seed.
     */
    private final Random dobbel;

    private static final class Bol {
        int kant;        // 0 = eerste kant, 1 = omgedraaid
        /**
         * Cooking progress of the side facing down: 0 is raw, 0.58 to 0.80 is golden, above 1 it
         * smokes, at 1.3 it burns away.
         */
        float gaar;
        /**
         * Quality of the first side, stored at the flip so the second side can be averaged with
         * it.
         */
        float eerste;
        /**
         * Ticks spent above gaar 1 on the current side; drives the smoke animation and is reset at
         * the flip.
         */
        int rook;
    }

    private final Bol[] pan = new Bol[PLEKKEN];
    /**
     * Per-tick increase of gaar for each spot, fixed for the whole game.
     */
    private final float[] vuur = new float[PLEKKEN];

    private int tick;
    private int gebakken;
    private int verbrand;
    private int misser;
    private float punten;

    private int valX = -1;
    /**
     * Ticks left before the scoop lands; while above 0 a new scoop is refused and valX holds the
     * landing x.
     */
    private int valT;
    private int spetterX = -1;
    private int spetterT;

    /**
     * Set once by einde; stops ticking, input and the spoon, and switches the bottom text to the
     * result.
     */
    private boolean klaar;
    /**
     * Guards the single OlieKlaar packet, whether the timeout or removed() sends it.
     */
    private boolean verstuurd;

    private float schaal = 3.0F;
    private int ox;
    private int oy;
    private Button knop;
    private GuiGraphicsExtractor graphics;

    public OliebollenScherm(SpellenPayloads.OlieOpen p) {
        super(Component.translatable(p.airfryer()
                ? "gui.guhs.guhwinter_spellen.olie.titel_airfryer" : "gui.guhs.guhwinter_spellen.olie.titel"));
        this.spel = p.spel();
        this.airfryer = p.airfryer();
        this.dobbel = new Random(p.seed());
        for (int i = 0; i < PLEKKEN; i++) {
            // Example: a random value of 0.5 gives 1/(20*5.5), so a side reaches gaar 1 after 110
            // ticks (5.5 s at 20 ticks per second); across all seeds this takes 90 to 130 ticks.
            vuur[i] = 1F / (20F * (4.5F + dobbel.nextFloat() * 2F));
        }
    }

    @Override
    protected void init() {
        schaal = 1F;
        // Takes the largest scale that leaves room for the border plus the text and button below,
        // else 1. Example at 640 by 360: 3 fails on height (490 > 360), 2.5 too (420 > 360), 2
        // fits, giving ox 120 and oy 30.
        for (float s : new float[]{4F, 3.5F, 3F, 2.5F, 2F, 1.5F}) {
            if (B * s + 20 <= width && H * s + 70 <= height) {
                schaal = s;
                break;
            }
        }
        ox = (width - Math.round(B * schaal)) / 2;
        oy = (height - Math.round(H * schaal)) / 2 - 10;
        knop = addRenderableWidget(Button.builder(
                Component.translatable("gui.guhs.guhwinter_spellen.olie.klaar_knop"),
                b -> onClose()).bounds(width / 2 - 50, oy + Math.round(H * schaal) + 28, 100, 20).build());
        // init runs again after a resize, so visibility comes from klaar instead of being reset to
        // hidden.
        knop.visible = klaar;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** De lepel pendelt heen en weer boven de pan. */
    private float lepelX() {
        // Swings between x 29 and 161 with a period of about 48 ticks, passing over all four spots
        // (52 to 142).
        return 95F + Mth.sin(tick * 0.13F) * 66F;
    }

    /** Kwaliteit van één kant: 0 voor rauw, 1 voor een keurige goudbruine (0.58-0.80). */
    static float kwaliteit(float g) {
        // Outside the golden band quality falls linearly to 0 at 0.30 and at 1.05. Example: g 0.44
        // gives 0.14/0.28 = 0.5; g 0.93 gives 0.12/0.25 = 0.48.
        if (g >= 0.58F && g <= 0.80F) {
            return 1F;
        }
        if (g < 0.58F) {
            return Mth.clamp((g - 0.30F) / 0.28F, 0F, 1F);
        }
        return Mth.clamp((1.05F - g) / 0.25F, 0F, 1F);
    }

    public int score() {
        return Math.min(100, Math.round(punten));
    }

    @Override
    public void tick() {
        if (klaar) {
            return;
        }
        tick++;
        // Counting down to exactly 0 lands the scoop once, in the tick its fall animation ends.
        if (valT > 0 && --valT == 0) {
            landen();
        }
        if (spetterT > 0) {
            spetterT--;
        }
        for (int i = 0; i < PLEKKEN; i++) {
            Bol b = pan[i];
            if (b == null) {
                continue;
            }
            // gaar keeps rising until 1.3, where the spot is emptied and counted as verbrand;
            // smoke only counts above 1.
            b.gaar += vuur[i];
            if (b.gaar > 1F) {
                b.rook++;
            }
            if (b.gaar >= 1.3F) {
                pan[i] = null;
                verbrand++;
                geluid(SoundEvents.FIRE_EXTINGUISH, 1.4F);
            }
        }
        if (tick % 15 == 0) {
            geluid(SoundEvents.FURNACE_FIRE_CRACKLE, 1.5F);
        }
        // The 900th tick ends the game as on time.
        if (tick >= TICKS) {
            einde(true);
        }
    }

    private void schep() {
        // Only one scoop can be in the air; presses during the 6-tick fall are ignored.
        if (klaar || valT > 0) {
            return;
        }
        // The landing x is fixed when scooping, though the spoon keeps moving during the fall.
        valX = Math.round(lepelX());
        valT = 6;
        geluid(SoundEvents.HONEY_BLOCK_STEP, 1.2F);
    }

    private void landen() {
        // At most one spot can match. Example: valX 66 is 14 from spot 0 and 16 from spot 1, so it
        // falls through to the miss below.
        for (int i = 0; i < PLEKKEN; i++) {
            if (Math.abs(valX - PLEK_X[i]) > STRAAL + 2) {
                continue;
            }
            if (pan[i] == null) {
                pan[i] = new Bol();
                geluid(SoundEvents.GENERIC_SPLASH, 1.8F);
            } else {
                misser++; // plek is al bezet
                spetterX = valX;
                spetterT = 12;
                geluid(SoundEvents.SLIME_SQUISH_SMALL, 1.3F);
            }
            return;
        }
        // Dough landing between or outside the spots is a miss and splashes at the landing x.
        misser++;
        spetterX = valX;
        spetterT = 12;
        geluid(SoundEvents.SLIME_SQUISH_SMALL, 1.3F);
    }

    private void klikBol(int i) {
        if (klaar) {
            return;
        }
        Bol b = pan[i];
        if (b == null) {
            return;
        }
        // The first click flips: the first side's quality is stored and cooking restarts from 0
        // for the second side.
        if (b.kant == 0) {
            b.eerste = kwaliteit(b.gaar);
            b.kant = 1;
            b.gaar = 0F;
            b.rook = 0;
            geluid(SoundEvents.ITEM_PICKUP, 0.7F);
        } else {
            // The second click removes the ball and scores the mean of both sides. Example: first
            // side 1.0, second at gaar 0.44 (0.5) gives q 0.75 and 6 points.
            float q = (b.eerste + kwaliteit(b.gaar)) / 2F;
            punten += q * PER_BOL;
            gebakken++;
            pan[i] = null;
            geluid(q > 0.9F ? SoundEvents.EXPERIENCE_ORB_PICKUP : SoundEvents.ITEM_PICKUP,
                    q > 0.9F ? 1.4F : 1F);
        }
    }

    private void einde(boolean opTijd) {
        if (klaar) {
            return;
        }
        klaar = true;
        if (knop != null) {
            knop.visible = true;
        }
        // verstuur sets verstuurd, so a later removed() sends nothing more.
        verstuur(opTijd);
        geluid(SoundEvents.NOTE_BLOCK_BELL.value(), 1.2F);
    }

    private void verstuur(boolean opTijd) {
        if (!verstuurd) {
            verstuurd = true;
            ClientPacketDistributor.sendToServer(
                    new SpellenPayloads.OlieKlaar(spel, score(), opTijd));
        }
    }

    @Override
    public void removed() {
        // Leaving before the timer ends reports the current score with opTijd false.
        verstuur(false);
        super.removed();
    }

    private void geluid(SoundEvent s, float pitch) {
        if (minecraft != null) {
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(s, pitch, 0.4F));
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (!klaar) {
            if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER) {
                schep();
                return true;
            }
            // GLFW key codes 1 to 4 are consecutive, so subtracting GLFW_KEY_1 yields spot indices
            // 0 to 3.
            if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_4) {
                klikBol(key - GLFW.GLFW_KEY_1);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so the finish button works before any board hit test.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (klaar) {
            return false;
        }
        // Screen to board units. Example at schaal 2 and ox 120: a click at x 224 gives gx 52, the
        // centre of spot 0.
        double gx = (event.x() - ox) / schaal;
        double gy = (event.y() - oy) / schaal;
        for (int i = 0; i < PLEKKEN; i++) {
            // The hit box is plus or minus 12 units around an occupied spot; empty spots do not
            // react.
            if (pan[i] != null
                    && Math.abs(gx - PLEK_X[i]) <= STRAAL + 3 && Math.abs(gy - PLEK_Y) <= STRAAL + 3) {
                klikBol(i);
                return true;
            }
        }
        // Any other click in the top 70 units of the board, above the pan, scoops.
        if (gx >= 0 && gx < B && gy >= 0 && gy < 70) {
            schep(); // klik boven de pan: scheppen
            return true;
        }
        return false;
    }

    private void fillRect(float x, float y, float w, float h, int argb) {
        graphics.fill(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h), argb);
    }

    private void bol(float cx, float cy, int straal, int boven, int onder) {
        for (int dy = -straal; dy <= straal; dy++) {
            // Each row's half-width follows the circle equation. Example: straal 9, dy 0 gives
            // sqrt(81.5) = 9.03, so the row is 18 wide.
            int w = (int) Math.round(Math.sqrt(straal * straal - dy * dy + 0.5));
            // Rows with dy below 1 (upper half and centre row) use boven; the rest use onder.
            fillRect(cx - w, cy + dy, w * 2, 1F, dy < 1 ? boven : onder);
        }
    }

    private static int mix(int from, int to, float t) {
        // Interpolates each channel linearly and forces full alpha. Example: mix(0xFFF4E2B8,
        // 0xFFE0A030, 0.5) gives red 234, green 193, blue 116.
        t = Mth.clamp(t, 0F, 1F);
        int ar = (from >> 16) & 0xFF;
        int ag = (from >> 8) & 0xFF;
        int ab = from & 0xFF;
        int br = (to >> 16) & 0xFF;
        int bg = (to >> 8) & 0xFF;
        int bb = to & 0xFF;
        return 0xFF000000 | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    static int kleur(float g) {
        // Three linear segments: dough to golden at 0.68, dark brown at 1.0, near black at 1.3,
        // where the ball burns; mix clamps anything beyond.
        if (g < 0.68F) {
            return mix(0xFFF4E2B8, 0xFFE0A030, g / 0.68F); // deeg -> goudbruin
        }
        if (g < 1.0F) {
            return mix(0xFFE0A030, 0xFF8A5020, (g - 0.68F) / 0.32F); // -> donkerbruin
        }
        return mix(0xFF8A5020, 0xFF2A1A10, (g - 1F) / 0.30F); // -> zwart
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        this.graphics = graphics;
        // Sub-tick interpolation smooths animation and stops once the game is over so the picture
        // holds still.
        float t = tick + (klaar ? 0F : partialTick);

        // Rand rond het bord.
        int gb = Math.round(B * schaal);
        int gh = Math.round(H * schaal);
        graphics.fill(ox - 3, oy - 3, ox + gb + 3, oy + gh + 3, 0xFF3A1E12);

        // Up to popMatrix everything is clipped to the scaled board and drawn in board units.
        graphics.enableScissor(ox, oy, ox + gb, oy + gh);
        graphics.pose().pushMatrix();
        graphics.pose().translate(ox, oy);
        graphics.pose().scale(schaal, schaal);

        fillRect(0, 0, B, H, 0xFFFFE9D0); // achtergrond
        for (int x = 0; x < B; x += 20) {
            fillRect(x, 0, 10, 14, 0xFFE0384C);
            fillRect(x + 10, 0, 10, 14, 0xFFFFFFFF);
        }
        for (int x = 0; x < B; x += 10) {
            fillRect(x, 14, 10, 3, (x / 10) % 2 == 0 ? 0xFFE0384C : 0xFFFFFFFF);
        }
        fillRect(0, 112, B, 28, 0xFFB07A44);
        fillRect(0, 112, B, 2, 0xFF7A5232); // toog
        for (int x = 6; x < B; x += 24) {
            fillRect(x, 120, 12, 1, 0xFF9A6838);
        }

        if (airfryer) {
            tekenAirfryer(t);
        } else {
            tekenPan(t);
        }

        for (int i = 0; i < PLEKKEN; i++) {
            Bol b = pan[i];
            if (b == null) {
                continue;
            }
            // The top half shows the finished side: raw before the flip, then tinted by its
            // quality; the bottom shows the current side's gaar.
            int boven = b.kant == 0 ? 0xFFF4E2B8 : mix(0xFFF4E2B8, 0xFFE0A030, b.eerste);
            bol(PLEK_X[i], PLEK_Y, STRAAL, boven, kleur(b.gaar));
            // glans
            fillRect(PLEK_X[i] - 4, PLEK_Y - 6, 2, 2, 0x60FFFFFF);
            if (b.rook > 0) {
                // Smoke height wraps every 20 counted ticks, ranging 0 to 15.2.
                float h = (b.rook % 20) * 0.8F;
                fillRect(PLEK_X[i] - 2 + Mth.sin(t * 0.3F) * 2, PLEK_Y - 14 - h, 4, 3, 0xFF707070);
                fillRect(PLEK_X[i] + 1, PLEK_Y - 20 - h, 3, 3, 0xFF909090);
            }
            // Spot numbers match keys 1 to 4 and hide after the game.
            if (!klaar) {
                String n = Integer.toString(i + 1);
                graphics.pose().pushMatrix();
                graphics.pose().translate(PLEK_X[i] - 2, PLEK_Y + STRAAL + 4);
                graphics.pose().scale(0.5F, 0.5F);
                graphics.text(font, n, 0, 0, 0xFF5A3420, false);
                graphics.pose().popMatrix();
            }
        }

        // Deeg in de lucht.
        if (valT > 0) {
            // From the spoon at y 40 the dough falls 7.5 units per tick, reaching 77.5 in its last
            // tick, just above the spots at y 88.
            float y = 40F + (6 - valT) * 7.5F;
            bol(valX, y, 6, 0xFFFFF0D0, 0xFFF4E2B8);
        }
        // Spetters na een misser.
        if (spetterT > 0) {
            // s grows from 0 to 11 over the 12-tick splash, spreading the drops sideways and
            // upward.
            int s = 12 - spetterT;
            fillRect(spetterX - s, PLEK_Y - 2 - s / 2F, 2, 2, 0xFFF4E2B8);
            fillRect(spetterX + s, PLEK_Y - 2 - s / 2F, 2, 2, 0xFFF4E2B8);
            fillRect(spetterX - 1, PLEK_Y - 6 - s, 2, 2, 0xFFF4E2B8);
        }
        // Lepel.
        if (!klaar) {
            float lx = lepelX();
            fillRect(lx - 1, 18, 2, 18, 0xFF8C95A3);
            bol(lx, 40, 7, 0xFFFFF0D0, 0xFFB8BCC8);
            if (valT == 0) {
                fillRect(lx - 5, 36, 10, 3, 0xFFFFF0D0); // deeg in de lepel
            }
        }
        // Bord met de gebakken bollen.
        fillRect(162, 104, 34, 6, 0xFFFFFFFF);
        fillRect(164, 110, 30, 2, 0xFFD0D8E8);
        // The plate shows at most nine balls in a 3 by 3 stack built upward; the header count goes
        // beyond that.
        for (int i = 0; i < Math.min(gebakken, 9); i++) {
            float bx = 170 + (i % 3) * 9;
            float by = 99 - (i / 3) * 7;
            bol(bx, by, 4, 0xFFE0A030, 0xFFC08030);
            fillRect(bx - 2, by - 3, 1, 1, 0xFFFFFFFF); // suiker
            fillRect(bx + 1, by - 2, 1, 1, 0xFFFFFFFF);
        }

        // Voortgang.
        fillRect(6, 20, B - 12, 4, 0xFF5A3420);
        // Width shrinks with remaining time, e.g. 94 of 188 units at tick 450; red in the last 200
        // ticks (10 s).
        fillRect(6, 20, (B - 12) * Math.max(0, TICKS - tick) / (float) TICKS, 4,
                tick > TICKS - 200 ? 0xFFE0384C : 0xFFFFD34E);

        graphics.pose().popMatrix();
        graphics.disableScissor();

        // Kopregel + uitslag, buiten het bord.
        graphics.text(font, title.copy().withStyle(ChatFormatting.BOLD), ox, oy - 12, 0xFFFFD27A, true);
        String stand = Component.translatable("gui.guhs.guhwinter_spellen.olie.stand",
                score(), gebakken).getString();
        graphics.text(font, stand, ox + gb - font.width(stand), oy - 12, 0xFFFFFFFF, true);

        Component onder = klaar
                ? Component.translatable(regel(), score())
                : Component.translatable(airfryer
                ? "gui.guhs.guhwinter_spellen.olie.uitleg_airfryer" : "gui.guhs.guhwinter_spellen.olie.uitleg");
        // Wraps to at least 160 pixels, or the board width if wider, and centres each line.
        List<FormattedCharSequence> regels = font.split(onder, Math.max(160, gb));
        int ty = oy + gh + 6;
        for (FormattedCharSequence rg : regels) {
            graphics.text(font, rg, (width - font.width(rg)) / 2, ty,
                    klaar ? 0xFFFFD27A : 0xFFE0E0E0, true);
            ty += 10;
        }
    }

    private String regel() {
        int s = score();
        // Example: score 79 picks tier 50, score 80 picks tier 80.
        String trap = s >= 100 ? "100" : s >= 80 ? "80" : s >= 50 ? "50" : s >= 20 ? "20" : "0";
        return "gui.guhs.guhwinter_spellen.olie.einde." + (airfryer ? "airfryer." : "pan.") + trap;
    }

    private void tekenPan(float t) {
        // Fornuis met vuur.
        fillRect(30, 104, B - 60, 8, 0xFF404652);
        fillRect(60, 108, 40, 4, 0xFFE07020); // vuur
        // Pan met steel.
        fillRect(26, 70, B - 52, 34, 0xFF2E2E34);
        fillRect(22, 74, B - 44, 26, 0xFF2E2E34);
        fillRect(174, 82, 22, 5, 0xFF3A2416);
        // Olie met bubbels.
        fillRect(30, 74, B - 60, 26, 0xFFC08A2A);
        fillRect(26, 78, B - 52, 18, 0xFFC08A2A);
        for (int i = 0; i < 9; i++) {
            // Bubble x wraps modulo 132, staying between 34 and 165, and moves 3 units whenever
            // t*0.7 passes a whole number.
            float bx = 34 + ((i * 37 + (int) (t * 0.7F) * 3) % (B - 68));
            float by = 78 + (float) ((i * 13) % 18);
            // Each bubble shows for 8 of every 12 ticks, staggered per bubble.
            if (((int) t + i * 5) % 12 < 8) {
                fillRect(bx, by, 2, 2, 0xFFE8B860);
            }
        }
    }

    private void tekenAirfryer(float t) {
        // Behuizing van de airfryer.
        fillRect(32, 30, B - 64, H - 58, 0xFFF0F0F2);
        fillRect(32, 30, B - 64, 3, 0xFFFFFFFF);
        fillRect(32, H - 31, B - 64, 3, 0xFFC8C8D0);
        // Bedieningspaneel met het dopje.
        fillRect(40, 36, 30, 10, 0xFF20242C);
        graphics.pose().pushMatrix();
        graphics.pose().translate(43, 38);
        graphics.pose().scale(0.6F, 0.6F);
        graphics.text(font, "200°", 0, 0,
                ((int) t / 10) % 2 == 0 ? 0xFF60FF90 : 0xFF40D070, false); // knippert
        graphics.pose().popMatrix();
        fillRect(140, 36, 20, 10, 0xFFFF9EC4);

        // Lade met mand.
        fillRect(36, 70, B - 72, 34, 0xFF30343C);
        fillRect(40, 74, B - 80, 26, 0xFF50565F);
        for (int x = 44; x < B - 42; x += 6) {
            fillRect(x, 74, 1, 26, 0xFF3A3F48); // roosterspijlen
        }
        fillRect(80, 104, 40, 5, 0xFF20242C);
        // Hete lucht.
        for (int i = 0; i < 5; i++) {
            // Hot-air streaks drift right and wrap modulo 112, staying between x 44 and 155.
            float ax = 44 + ((i * 29 + t * 1.5F) % (B - 88));
            fillRect(ax, 72 + Mth.sin(t * 0.2F + i) * 1.5F, 3, 1, 0x80FFD0A0);
        }
    }
}
