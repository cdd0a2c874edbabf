/*
 * Runs a client-side pixel editor for a square W by W field of aRGB ints held in px. Mouse and key
 * input change px through the tools (brush dabs and connected strokes, flood fill, colour pick,
 * straight-line preview), and each change first pushes a snapshot of the whole field onto an undo
 * stack. Rendering copies px into a dynamic texture only when texVuil is set, then draws the
 * panel, frame, canvas, tool tiles, HSV colour picker and footer from layout fields that init
 * computes and the click handlers reuse for hit tests. Saving packs px with TekenPixels.pak and
 * sends it with the session token, then locks input in bezig until antwoord arrives or 200 ticks
 * pass; leaving without a confirmed save sends a cancel from removed(). Subclasses can widen the
 * panel and draw, give tooltips and handle clicks in that extra area through the protected hooks.
 */
package nl.qualero.guhs.feature.guhwinter.tekenen.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhwinter.tekenen.Doel;
import nl.qualero.guhs.feature.guhwinter.tekenen.TekenPayloads;
import nl.qualero.guhs.feature.guhwinter.tekenen.TekenPixels;

/** Editor voor een vierkant pixelveld. Subklassen kunnen ruimte aan de zijkant vullen. */
public class TekenScherm extends Screen {

    /**
     * Texture ids for the texture manager: the canvas belongs to one screen and is released in
     * removed(), while the wheel is shared by every editor and released only through vergeetWiel.
     */
    private static final Identifier CANVAS = Guhs.id("dynamic/guhwinter_teken_canvas");
    private static final Identifier WIEL = Guhs.id("dynamic/guhwinter_kleurwiel");
    /**
     * WIEL_D is the wheel diameter on screen in GUI pixels; the bitmap is built at WIEL_TEX, so
     * blit shrinks it two to one.
     */
    private static final int WIEL_D = 80;
    private static final int WIEL_TEX = 160; // tweemaal WIEL_D.

    /**
     * Undo keeps at most this many full-field snapshots; bewaarStap drops the oldest from the tail
     * beyond it.
     */
    private static final int UNDO_MAX = 40;
    /**
     * Caps the recent-colour list, and kleuren always draws this many slots, filled or empty.
     */
    private static final int RECENT_MAX = 8;
    /**
     * Width of the tool column; the canvas starts TOOLS_W plus 18 pixels to the right of toolX.
     */
    private static final int TOOLS_W = 52;
    private static final int KOL_W = 94;
    /**
     * Heights of the title bar and of the footer that holds the buttons and the help or error
     * text.
     */
    private static final int KOP = 22;
    private static final int VOET = 26;

    private static final int PAPIER_UI = 0xFFFFF6EC;
    private static final int ROZE = 0xFFF29BC1;
    private static final int ROZE_DONKER = 0xFFD9679A;
    private static final int ROZE_LICHT = 0xFFFFD1E3;
    private static final int INKT = 0xFF5A3A4E;
    private static final int GRIJS = 0xFF9A8290;
    private static final int ROOD = 0xFFD8435A;

    /**
     * Fixed swatches, drawn and hit-tested in three rows of eight at an 11-pixel pitch from kolY +
     * 112; entry i sits in column i % 8 and row i / 8.
     */
    private static final int[] KLEURTJES = {
            0xFFFFD1E3, 0xFFF7A8C8, 0xFFFF7EB6, 0xFFE0569B, 0xFFB03A75, 0xFFE53935, 0xFFFF9800, 0xFFFFD54F,
            0xFF8BC34A, 0xFF2E7D32, 0xFF9BE3C8, 0xFF4FC3F7, 0xFF1E5AA8, 0xFFB39DDB, 0xFF7B4FA0, 0xFFFFE0C2,
            0xFFFFFFFF, 0xFFD6D6DE, 0xFF9A9AA8, 0xFF5A5A66, 0xFF16161C, 0xFF8D5A3B, 0xFFC9A26B, 0xFFE8B84A};

    /**
     * Static, so the wheel bitmap is built once and reused by later editors; init creates it again
     * only after vergeetWiel set it to null.
     */
    @Nullable
    private static DynamicTexture wiel;

    /**
     * Sent with every save and cancel payload; antwoord ignores any reply whose token differs.
     */
    protected final int token;
    /**
     * Side length taken from doel.maat(); px holds W * W entries with cell (x, y) at index y * W +
     * x.
     */
    protected final int W;

    /** De pixels, rij voor rij. Bron van waarheid; de GPU-kopie is alleen maar een beeld ervan. */
    protected final int[] px;

    /** Wat de speler binnenkreeg. Vergelijken tegen {@link #px} beantwoordt meteen
     *  of er nog iets te redden valt. */
    private final int[] begin;

    @Nullable
    private DynamicTexture canvas;

    /**
     * Declaration order matters: the ordinal sets the tile position in the two-column grid and the
     * icon in ICONEN, and toets is the GLFW key that selects the tool in keyPressed.
     */
    enum Gereedschap {
        POTLOOD("potlood", GLFW.GLFW_KEY_P),
        GUM("gum", GLFW.GLFW_KEY_G),
        EMMER("emmer", GLFW.GLFW_KEY_E),
        PIPET("pipet", GLFW.GLFW_KEY_I),
        LIJN("lijn", GLFW.GLFW_KEY_L);

        final String id;
        final int toets;

        Gereedschap(String id, int toets) {
            this.id = id;
            this.toets = toets;
        }
    }

    /** De texture moet opnieuw uit {@link #px} gevuld worden. */
    private boolean texVuil = true;

    /**
     * The left-button tool; the right button always acts as GUM whatever this holds.
     */
    private Gereedschap tool = Gereedschap.POTLOOD;
    /** Gereedschap om na de pipet naar terug te gaan. */
    private Gereedschap vorige = Gereedschap.POTLOOD;
    /**
     * stip paints a maat by maat square; the panel and keys 1, 2 and 4 set it to 1, 2 or 4.
     */
    private int maat = 1; // vierkant in beeldpunten.
    private boolean raster;

    // Gekozen kleur als HSV in plaats van aRGB, zodat wiel en helderheidsbalk er direct op werken.

    private float hue = 0.93F;
    /**
     * Together with hue and val, the starting colour; kleur() turns the three into opaque aRGB on
     * every call.
     */
    private float sat = 0.34F;
    private float val = 1.0F;

    // Stapels met kopieen van het hele veld.

    private final Deque<int[]> undo = new ArrayDeque<>();
    /**
     * Both stacks keep the newest snapshot at the head; undo and redo move the current field
     * between them, and any new step clears redo.
     */
    private final Deque<int[]> redo = new ArrayDeque<>();

    /**
     * Most recent first, with no duplicates; filled by gebruikt.
     */
    private final List<Integer> recent = new ArrayList<>();

    // De muisknop van de lopende streek. -1 is geen.
    private int knop = -1;
    /**
     * lx and ly hold the last cell a stroke reached, so each drag event draws a line from there
     * instead of a lone dab.
     */
    private int lx;
    private int ly; // vorige cel, zodat een streep geen gaten laat.
    /**
     * Anchor cell of the straight line that the LIJN tool is currently previewing.
     */
    private int lijnX;
    private int lijnY; // begin van een rechte.
    @Nullable
    private int[] lijnBasis; // het veld van voor de rechte, zodat de voorvertoning geen sporen laat.


    // Welk beugeltje vastgehouden wordt: een sleep die buiten het vierkant wegloopt moet het
    // ding volgen in plaats van loslaten.
    private boolean sleepWiel;
    /**
     * Set on a press inside the brightness bar and cleared on any release.
     */
    private boolean sleepWaarde;

    /**
     * A confirmation drawn over the canvas: WISSEN asks to clear the field, WEG asks to leave with
     * changes. While it is not GEEN, canvas clicks, the Save and Cancel buttons, tool keys and
     * tooltips are all off.
     */
    private enum Vraag {
        GEEN, WISSEN, WEG
    }

    private Vraag vraag = Vraag.GEEN;

    private boolean bezig; // een opslaanverzoek wacht op antwoord.
    private boolean opgeslagen; // dan hoeft removed() geen annulering meer te sturen.
    /**
     * Ticks since the save request was sent; tick() gives up at 200.
     */
    private int bezigTicks;
    /**
     * Error text shown in red in the footer, set by a failed reply or by the timeout and cleared
     * by the next save attempt.
     */
    @Nullable
    private Component fout;

    // De indeling is in deze velden uitgerekend zodat render en klikken er dezelfde formule voor
    // gebruiken.

    private int schaal;
    private int cw;
    private int pw;
    private int ph;
    private int px0;
    private int py0;
    private int toolX;
    private int toolY;
    private int cx;
    private int cy;
    private int kolX;
    private int kolY;

    /**
     * The title is the translation key built from doel.id().
     */
    public TekenScherm(int token, Doel doel, @Nullable int[] bestaand) {
        this(token, doel, bestaand, Component.translatable("guhwinter.tekenen.editor.titel." + doel.id()));
    }

    /** Met een eigen titel, voor subklassen. */
    protected TekenScherm(int token, Doel doel, @Nullable int[] bestaand, Component titel) {
        super(titel);
        this.token = token;
        this.W = doel.maat();
        // Cloning means edits never touch the caller's array; without one the field starts all 0,
        // the value GUM writes and PIPET skips.
        this.px = bestaand == null ? new int[W * W] : bestaand.clone();
        // A second copy of the starting field, compared in gewijzigd() to decide whether leaving
        // needs confirmation.
        this.begin = this.px.clone();
    }

    /** Overschrijven voor wie aan de zijkant dingen tekent. 0 bij geen. */
    protected int extraBreedte() {
        return 0;
    }

    /** Teken op de ruimte die {@link #extraBreedte()} kreeg. Geeft een eventuele tooltip terug. */
    @Nullable
    protected Component extra(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int mx, int my) {
        return null;
    }

    /** true als de klik afgehandeld is. */
    protected boolean klikExtra(double mx, double my, int x, int y) {
        return false;
    }

    /** Na het veld getekend, dus bovenop, maar onder de cursor. */
    protected void overCanvas(net.minecraft.client.gui.GuiGraphicsExtractor g, int cx, int cy, int s) {
    }

    /** Wel iets over op te ruimen als je weggaat? */
    protected boolean gewijzigd() {
        // Compares the whole field, so drawing and then undoing back to the start counts as
        // unchanged.
        return !Arrays.equals(px, begin);
    }

    /** Het canvas is net opnieuw opgebouwd. Voor wie daaruit een volgend beeld bakt. */
    protected void pixelsVeranderd() {
    }

    protected void verstuur(byte[] pak) {
        // Sends the packed pixels under this session's token; subclasses may override where the
        // save goes.
        ClientPacketDistributor.sendToServer(new TekenPayloads.Opslaan(token, pak));
    }

    protected void verstuurAnnuleer() {
        ClientPacketDistributor.sendToServer(new TekenPayloads.Annuleer(token));
    }

    private int extraX() {
        // The extra area is extraBreedte() wide and ends 4 pixels inside the panel's right edge.
        return px0 + pw - extraBreedte() - 4;
    }

    /** Geeft de wieltexture vrij. */
    static void vergeetWiel() {
        // With the reference cleared, the next init builds and registers a new bitmap.
        if (wiel != null) {
            Minecraft.getInstance().getTextureManager().release(WIEL);
            wiel = null;
        }
    }

    // =============================================================
    // indeling
    // =============================================================

    @Override
    protected void init() {
        // Zo groot als het scherm toelaat, tussen 2 en 384 / W schermpunten per beeldpunt.
        int veld = Mth.clamp(Math.min((this.height - KOP - VOET - 22) / W, (this.width - 204 - extraBreedte()) / W), 2, 384 / W);
        // schaal is the largest whole number of screen pixels per cell that fits both height and
        // width. Example: W=32 on a 427 by 240 screen with no extra gives min(170/32, 223/32) =
        // min(5, 6) = 5, clamped to 2..12, so cw = 160.
        this.schaal = veld;
        this.cw = W * veld;
        this.pw = cw + 204 + extraBreedte();
        // The body is at least 176 tall so the colour column, which reaches kolY + 168 with the
        // recent row, fits even beside a small canvas. With cw 160 this gives 22 + 182 + 26 = 230.
        this.ph = KOP + Math.max(cw + 22, 176) + VOET;
        this.px0 = (this.width - pw) / 2;
        // Clamped to 4 so the title bar stays on screen; a panel taller than the screen runs off
        // the bottom instead.
        this.py0 = Math.max(4, (this.height - ph) / 2);

        this.toolX = px0 + 10;
        this.toolY = py0 + KOP + 6;
        // The canvas follows the tool column with an 18-pixel gap, and kolX follows the canvas by
        // 18, leaving room for the 6-pixel frame that lijst draws.
        this.cx = toolX + TOOLS_W + 12 + 6;
        this.cy = py0 + KOP + 8;
        this.kolX = cx + cw + 6 + 12;
        this.kolY = py0 + KOP + 6;

        // init runs again on every rebuildWidgets and resize, so textures are only made when
        // missing; a new canvas is marked dirty so its first frame is filled from px.
        if (canvas == null) {
            canvas = new DynamicTexture(() -> "guhs guhwinter teken canvas", new NativeImage(W, W, false));
            minecraft.getTextureManager().register(CANVAS, canvas);
            texVuil = true;
        }
        if (wiel == null) {
            wiel = new DynamicTexture(() -> "guhs guhwinter kleurwiel", maakWiel());
            minecraft.getTextureManager().register(WIEL, wiel);
        }

        // Buttons sit right-aligned in the footer. Their active state is read only here, which is
        // why every change of bezig or vraag is followed by rebuildWidgets.
        int by = py0 + ph - VOET + 3;
        Button opslaan = Button.builder(Component.translatable("guhwinter.tekenen.editor.opslaan"), b -> opslaan())
                .bounds(px0 + pw - 10 - 74, by, 74, 20).build();
        opslaan.active = !bezig && vraag == Vraag.GEEN;
        addRenderableWidget(opslaan);
        Button annuleer = Button.builder(Component.translatable("guhwinter.tekenen.editor.annuleren"), b -> onClose())
                .bounds(px0 + pw - 10 - 74 - 4 - 74, by, 74, 20).build();
        annuleer.active = !bezig && vraag == Vraag.GEEN;
        addRenderableWidget(annuleer);

        // Yes and No sit in the lower half of the question box drawn in extractRenderState.
        if (vraag != Vraag.GEEN) {
            int mx = cx + cw / 2;
            int my = cy + cw / 2;
            addRenderableWidget(Button.builder(Component.translatable("guhwinter.tekenen.editor.ja"), b -> {
                if (vraag == Vraag.WISSEN) {
                    // A snapshot first, so the wipe can be undone like any stroke.
                    bewaarStap();
                    Arrays.fill(px, 0);
                    texVuil = true;
                    vraag = Vraag.GEEN;
                    rebuildWidgets();
                } else {
                    // Leaving without saving; removed() then sends the cancel.
                    sluit();
                }
            }).bounds(mx - 52, my + 6, 50, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("guhwinter.tekenen.editor.nee"), b -> {
                vraag = Vraag.GEEN;
                rebuildWidgets();
            }).bounds(mx + 2, my + 6, 50, 20).build());
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the editor.
        return false;
    }

    @Override
    public void onClose() {
        // While a save is in flight, Escape and Cancel do nothing, so the screen stays until the
        // reply or the timeout.
        if (bezig) return; // nog wachten op eigen antwoord.
        // The first close with changes only opens the WEG question; with a question already open,
        // onClose closes straight away.
        if (vraag == Vraag.GEEN && gewijzigd()) {
            vraag = Vraag.WEG;
            rebuildWidgets();
            return;
        }
        sluit();
    }

    private void sluit() {
        minecraft.setScreen(null);
    }

    @Override
    public void removed() {
        // Niet opgeslagen: de server laten weten dat er geannuleerd is.
        if (!opgeslagen && minecraft.getConnection() != null) verstuurAnnuleer();
        // The cancel is skipped after a confirmed save and when there is no connection. The canvas
        // texture belongs to this screen and is released here, unlike the shared wheel.
        if (canvas != null) {
            minecraft.getTextureManager().release(CANVAS);
            canvas = null;
        }
    }

    // =============================================================
    // opslaan
    // =============================================================

    private void opslaan() {
        // Blocks a second submit; after the rebuild, bezig also disables both buttons and all
        // canvas and panel clicks.
        if (bezig) return;
        bezig = true;
        bezigTicks = 0;
        fout = null;
        verstuur(TekenPixels.pak(px));
        rebuildWidgets();
    }

    /** Antwoord van de server op een opslaanverzoek. */
    public void antwoord(int t, boolean ok, String sleutel) {
        // A reply for another token belongs to another session and changes nothing here.
        if (t != token) return;
        bezig = false;
        if (ok) {
            opgeslagen = true;
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.0F));
            sluit();
            return;
        }
        // An empty key falls back to a general error key; any other key is shown as a translatable
        // message.
        fout = Component.translatable(sleutel.isEmpty() ? "guhwinter.tekenen.fout.kapot" : sleutel);
        rebuildWidgets();
    }

    @Override
    public void tick() {
        // Counts only while waiting: after 10 * 20 = 200 ticks, ten seconds at Minecraft's 20
        // ticks per second, the screen unlocks and shows a timeout message so the player can try
        // again or leave.
        if (bezig && ++bezigTicks > 10 * 20) {
            bezig = false;
            fout = Component.translatable("guhwinter.tekenen.fout.geen_antwoord");
            rebuildWidgets();
        }
    }

    // =============================================================
    // kleur en tekenen
    // =============================================================

    private int kleur() {
        // The alpha byte is forced to 0xFF, so a drawn colour is never 0 and never acts as
        // erasing.
        return 0xFF000000 | Mth.hsvToRgb(hue, sat, val);
    }

    private void zetKleur(int argb) {
        // Standard RGB to HSV that ignores the alpha byte. Example: 0xFF00FF00 gives r=0, g=1,
        // b=0, so max=1, d=1, val=1, sat=1, and the max==g branch yields (0-0)/1+2 = 2, then 2/6 ≈
        // 0.333.
        float r = ((argb >> 16) & 0xFF) / 255.0F;
        float g = ((argb >> 8) & 0xFF) / 255.0F;
        float b = (argb & 0xFF) / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;

        this.val = max;
        this.sat = max == 0 ? 0 : d / max;
        // For greys d is 0 and hue keeps its old value, so picking a grey does not move the wheel
        // marker's angle.
        if (d > 0) {
            float h = max == r ? ((g - b) / d) % 6
                    : max == g ? (b - r) / d + 2
                    : (r - g) / d + 4;
            h /= 6.0F;
            // The red branch is negative when g < b; for example -1, divided by 6 to -1/6, wraps
            // to 5/6.
            this.hue = h < 0 ? h + 1 : h;
        }
    }

    /**
     * The cast makes this remove(Object), deleting the colour wherever it is rather than the entry
     * at that index; it is then reinserted at the front and the tail is cut to RECENT_MAX.
     */
    private void gebruikt(int argb) {
        recent.remove((Integer) argb);
        recent.add(0, argb);
        while (recent.size() > RECENT_MAX) recent.remove(recent.size() - 1);
    }

    // Het kleurwiel eenmalig als bitmap: tint langs de hoek, verzadiging naar buiten, zachte rand.
    private static NativeImage maakWiel() {
        // r is the distance from the bitmap centre divided by the radius m = 80, so 1 is the rim.
        NativeImage img = new NativeImage(WIEL_TEX, WIEL_TEX, false);
        float m = WIEL_TEX / 2.0F;
        for (int y = 0; y < WIEL_TEX; y++) {
            for (int x = 0; x < WIEL_TEX; x++) {
                float dx = x + 0.5F - m, dy = y + 0.5F - m;
                float r = (float) Math.sqrt(dx * dx + dy * dy) / m;
                // Pixels past 1.02 stay fully transparent, which keeps the square bitmap round.
                if (r > 1.02F) {
                    img.setPixel(x, y, 0);
                    continue;
                }
                float h = (float) (Math.atan2(dy, dx) / (Math.PI * 2));
                // The angle gives the hue, wrapped into 0..1, and the radius gives the saturation;
                // brightness stays 1 because kleuren darkens the whole wheel with a tint.
                int rgb = Mth.hsvToRgb(h < 0 ? h + 1 : h, Math.min(1.0F, r), 1.0F);
                // Alpha ramps only at the rim: (1.02 - r) * 80 / 1.5 reaches 1 at r ≈ 1.0013, so
                // just the outer 1.5 texels fade out.
                int a = (int) (Mth.clamp((1.02F - r) * m / 1.5F, 0.0F, 1.0F) * 255);
                img.setPixel(x, y, a << 24 | rgb);
            }
        }
        return img;
    }

    private void bewaarStap() {
        // Called before each change; it saves the field as it was, drops the oldest beyond
        // UNDO_MAX and clears redo, because a new step ends the old redo path.
        undo.push(px.clone());
        while (undo.size() > UNDO_MAX) undo.removeLast();
        redo.clear();
    }

    private void ongedaan() {
        if (undo.isEmpty()) return;
        // The current field goes onto redo, then the top undo snapshot is copied into px in place,
        // so the px array object itself never changes.
        redo.push(px.clone());
        System.arraycopy(undo.pop(), 0, px, 0, px.length);
        texVuil = true;
    }

    private void opnieuw() {
        if (redo.isEmpty()) return;
        // Mirror of ongedaan: the current field goes back onto undo before the redo snapshot is
        // copied in.
        undo.push(px.clone());
        System.arraycopy(redo.pop(), 0, px, 0, px.length);
        texVuil = true;
    }

    private void stip(int x, int y, int argb) {
        // The square starts (maat-1)/2 cells up and left: maat 4 covers x-1..x+2, maat 2 covers
        // x..x+1, maat 1 only x. Cells outside 0..W-1 are skipped, so brushes clip at the edges.
        int s = x - (maat - 1) / 2;
        int t = y - (maat - 1) / 2;
        for (int j = t; j < t + maat; j++) {
            for (int i = s; i < s + maat; i++) {
                if (i >= 0 && j >= 0 && i < W && j < W) px[j * W + i] = argb;
            }
        }
        texVuil = true;
    }

    private void lijn(int x0, int y0, int x1, int y1, int argb) {
        // Bresenham, met een stip op elke cel.
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        // err tracks the error with dy negative; each step moves x, y or both, and the endpoint is
        // always stamped. Example 0,0 to 3,1: dx=3, dy=-1, err=2, visiting (0,0), (1,0), (2,1),
        // (3,1).
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, err = dx + dy;
        while (true) {
            stip(x0, y0, argb);
            if (x0 == x1 && y0 == y1) return;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    private void vul(int x, int y, int argb) {
        // Expliciete stapel i.p.v. recursie.
        int doel = px[y * W + x];
        // Filling with the colour already there returns at once; otherwise recoloured cells would
        // still equal doel and be pushed again without end.
        if (doel == argb) return;
        // Each cell is recoloured before it is pushed, so no cell is pushed twice and W * W slots
        // always suffice.
        int[] stapel = new int[W * W];
        int n = 0;
        stapel[n++] = y * W + x;
        px[y * W + x] = argb;
        // Four-way fill: only left, right, up and down neighbours that hold exactly the start
        // colour are taken, and the ix and iy checks stop the left and right steps from wrapping
        // onto the next row.
        while (n > 0) {
            int i = stapel[--n];
            int ix = i % W;
            int iy = i / W;
            if (ix > 0 && px[i - 1] == doel) {
                px[i - 1] = argb;
                stapel[n++] = i - 1;
            }
            if (ix < W - 1 && px[i + 1] == doel) {
                px[i + 1] = argb;
                stapel[n++] = i + 1;
            }
            if (iy > 0 && px[i - W] == doel) {
                px[i - W] = argb;
                stapel[n++] = i - W;
            }
            if (iy < W - 1 && px[i + W] == doel) {
                px[i + W] = argb;
                stapel[n++] = i + W;
            }
        }
        texVuil = true;
    }

    // =============================================================
    // muis
    // =============================================================

    private boolean opCanvas(double mx, double my) {
        // Half-open, so the cell at cx + cw already lies outside the canvas.
        return mx >= cx && my >= cy && mx < cx + cw && my < cy + cw;
    }

    private int pixX(double mx) {
        // Clamped, so a drag that leaves the canvas keeps drawing on the nearest edge cell. With
        // schaal 5 and cx 89, mx 100 gives floor(11 / 5) = 2.
        return Mth.clamp((int) Math.floor((mx - cx) / schaal), 0, W - 1);
    }

    private int pixY(double my) {
        return Mth.clamp((int) Math.floor((my - cy) / schaal), 0, W - 1);
    }

    protected static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Half-open rectangle test used by every hit test here and available to subclasses.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so the question's Yes and No buttons still work while
        // everything below is blocked by vraag or bezig.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (vraag != Vraag.GEEN || bezig) return true;
        double mx = event.x(), my = event.y();
        int b = event.button();

        // Only the left (0) and right (1) buttons draw, and the right button always erases.
        if (opCanvas(mx, my) && (b == 0 || b == 1)) {
            int x = pixX(mx), y = pixY(my);
            Gereedschap t = b == 1 ? Gereedschap.GUM : tool;
            if (t == Gereedschap.PIPET) {
                int p = px[y * W + x];
                // Clicking an empty cell leaves the colour unchanged, yet the tool still returns
                // to vorige.
                if (p != 0) {
                    zetKleur(p);
                    gebruikt(p);
                }
                tool = vorige;
                klik();
                return true;
            }
            // Snapshot before the first dab; eindeStreek removes it again if the stroke changed
            // nothing.
            bewaarStap();
            knop = b;
            lx = x;
            ly = y;
            switch (t) {
                case GUM -> stip(x, y, 0);
                // A fill is a single action: knop is reset so no drag follows, and eindeStreek
                // drops the snapshot when the area already had this colour.
                case EMMER -> {
                    vul(x, y, kleur());
                    gebruikt(kleur());
                    knop = -1;
                    eindeStreek();
                }
                case LIJN -> {
                    lijnX = x;
                    lijnY = y;
                    // The field from before the line is kept so each drag can restore it and draw
                    // only the current line.
                    lijnBasis = px.clone();
                    stip(x, y, kleur());
                }
                default -> stip(x, y, kleur());
            }
            return true;
        }

        // Kleurtegels.
        if (in(mx, my, kolX, kolY, WIEL_D, WIEL_D)) {
            // A press inside the wheel square starts a drag that keeps following the pointer even
            // outside it.
            sleepWiel = true;
            kiesWiel(mx, my);
            return true;
        }
        if (in(mx, my, kolX + WIEL_D + 4, kolY, 10, WIEL_D)) {
            sleepWaarde = true;
            kiesWaarde(my);
            return true;
        }
        // Same position formula as in kleuren, so the hit areas line up with the drawn swatches.
        for (int i = 0; i < KLEURTJES.length; i++) {
            if (in(mx, my, kolX + (i % 8) * 11, kolY + 112 + (i / 8) * 11, 10, 10)) {
                zetKleur(KLEURTJES[i]);
                klik();
                return true;
            }
        }
        for (int i = 0; i < recent.size(); i++) {
            if (in(mx, my, kolX + i * 11, kolY + 158, 10, 10)) {
                zetKleur(recent.get(i));
                klik();
                return true;
            }
        }

        // De extra ruimte van een subklasse.
        if (extraBreedte() > 0 && klikExtra(mx, my, extraX(), kolY)) {
            // Extra-area clicks reach the subclass only when it reserved width, and a handled
            // click plays the UI sound.
            klik();
            return true;
        }

        // Het gereedschapspaneel.
        return klikTool(mx, my);
    }

    /**
     * Hit areas match the drawing in gereedschap: tools in two columns at a 28-pixel pitch, the
     * grid toggle in the right column of the third row, sizes at toolY + 86, undo and redo at +
     * 108, clear at + 130.
     */
    private boolean klikTool(double mx, double my) {
        Gereedschap[] ts = Gereedschap.values();
        for (int i = 0; i < ts.length; i++) {
            if (in(mx, my, toolX + (i % 2) * 28, toolY + (i / 2) * 28, 24, 24)) {
                kies(ts[i]);
                return true;
            }
        }
        if (in(mx, my, toolX + 28, toolY + 56, 24, 24)) {
            raster = !raster;
            klik();
            return true;
        }
        int[] maten = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            if (in(mx, my, toolX + i * 18, toolY + 58 + 28, 16, 16)) {
                maat = maten[i];
                klik();
                return true;
            }
        }
        if (in(mx, my, toolX, toolY + 108, 24, 18)) {
            ongedaan();
            klik();
            return true;
        }
        if (in(mx, my, toolX + 28, toolY + 108, 24, 18)) {
            opnieuw();
            klik();
            return true;
        }
        if (in(mx, my, toolX, toolY + 130, 52, 16)) {
            // Nothing is cleared here; this only opens the WISSEN question, whose Yes button does
            // the work.
            vraag = Vraag.WISSEN;
            klik();
            rebuildWidgets();
            return true;
        }
        return false;
    }

    private void kies(Gereedschap t) {
        // Remembers the tool to return to after one pick; choosing PIPET again while it is active
        // keeps the tool already remembered.
        if (t == Gereedschap.PIPET && tool != Gereedschap.PIPET) vorige = tool;
        tool = t;
        klik();
    }

    private void klik() {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F, 0.4F));
    }

    private void kiesWiel(double mx, double my) {
        // Polar coordinates around the wheel centre: the angle becomes hue and the distance over
        // the radius becomes saturation, capped at 1 so drags outside pick the rim. Example: 20
        // pixels right of centre gives hue 0, sat 0.5.
        double dx = mx - (kolX + WIEL_D / 2.0);
        double dy = my - (kolY + WIEL_D / 2.0);
        double r = Math.sqrt(dx * dx + dy * dy) / (WIEL_D / 2.0);
        float h = (float) (Math.atan2(dy, dx) / (Math.PI * 2));
        hue = h < 0 ? h + 1 : h;
        sat = (float) Math.min(1.0, r);
        // With brightness this low the hue choice would not show, so it is reset to full.
        if (val < 0.08F) val = 1.0F;
    }

    private void kiesWaarde(double my) {
        // Top of the bar is 1 and bottom 0: my = kolY + 20 gives 1 - 20/80 = 0.75. Clamped because
        // drags may leave the bar.
        val = Mth.clamp(1.0F - (float) ((my - kolY) / WIEL_D), 0.0F, 1.0F);
    }

    // =============================================================
    // lijnen
    // =============================================================

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mx = event.x(), my = event.y();
        // Picker drags come first and take the event even when the pointer is over the canvas.
        if (sleepWiel) {
            kiesWiel(mx, my);
            return true;
        }
        if (sleepWaarde) {
            kiesWaarde(my);
            return true;
        }
        if (knop >= 0) {
            int x = pixX(mx), y = pixY(my);
            Gereedschap t = knop == 1 ? Gereedschap.GUM : tool;
            // Straight line: restore the field saved at the press and draw from the anchor to the
            // current cell, so earlier previews vanish. Freehand: connect from the last cell so
            // fast moves leave no gaps, and staying in one cell draws nothing.
            if (t == Gereedschap.LIJN && lijnBasis != null) {
                System.arraycopy(lijnBasis, 0, px, 0, px.length);
                lijn(lijnX, lijnY, x, y, kleur());
            } else if (x != lx || y != ly) {
                lijn(lx, ly, x, y, t == Gereedschap.GUM ? 0 : kleur());
            }
            lx = x;
            ly = y;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Picker drags end on any button release.
        sleepWiel = false;
        sleepWaarde = false;
        if (knop >= 0 && event.button() == knop) {
            // Only left-button strokes with a colour add to the recent row; erasing adds nothing.
            if (knop == 0 && tool != Gereedschap.GUM) gebruikt(kleur());
            knop = -1;
            lijnBasis = null;
            eindeStreek();
            return true;
        }
        return super.mouseReleased(event);
    }

    /** Een streep zonder verschil is geen stap die verdient op de stapel te komen. */
    private void eindeStreek() {
        // Only the top snapshot is checked, which is the one pushed when this stroke started.
        if (!undo.isEmpty() && Arrays.equals(undo.peek(), px)) undo.pop();
    }

    // =============================================================
    // toetsen
    // =============================================================

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While a question is open, Escape closes the question rather than the screen, and other
        // keys go to the widgets.
        if (vraag != Vraag.GEEN) {
            if (event.isEscape()) {
                vraag = Vraag.GEEN;
                rebuildWidgets();
                return true;
            }
            return super.keyPressed(event);
        }
        int k = event.key();
        // Ctrl+Z undoes; Ctrl+Y or Ctrl+Shift+Z redoes.
        if (event.hasControlDown()) {
            if (k == GLFW.GLFW_KEY_Z && !event.hasShiftDown()) {
                ongedaan();
                return true;
            }
            if (k == GLFW.GLFW_KEY_Y || (k == GLFW.GLFW_KEY_Z && event.hasShiftDown())) {
                opnieuw();
                return true;
            }
        } else if (knop < 0) {
            // Tool keys are only read with no stroke in progress, since mouseDragged reads tool on
            // every event.
            for (Gereedschap t : Gereedschap.values()) {
                if (k == t.toets) {
                    kies(t);
                    return true;
                }
            }
            if (k == GLFW.GLFW_KEY_1 || k == GLFW.GLFW_KEY_2 || k == GLFW.GLFW_KEY_4) {
                // Size keys set maat silently, without the click sound the panel plays.
                maat = k == GLFW.GLFW_KEY_1 ? 1 : k == GLFW.GLFW_KEY_2 ? 2 : 4;
                return true;
            }
        }
        return super.keyPressed(event);
    }

    // =============================================================
    // tekenen
    // =============================================================

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Het veld naar de texture kopieren als er iets veranderd is.
        if (texVuil && canvas != null) {
            // Every value goes through TekenPixels.toon before reaching the texture; the whole
            // image is rewritten and uploaded, then pixelsVeranderd lets subclasses react.
            NativeImage img = canvas.getPixels();
            for (int i = 0; i < px.length; i++)
                img.setPixel(i % W, i / W, TekenPixels.toon(px[i]));
            canvas.upload();
            texVuil = false;
            pixelsVeranderd();
        }

        // Order sets layering: panel, frame, canvas, grid, subclass overlay, cursor, side panels,
        // footer, question, widgets, tooltip.
        paneel(g);
        lijst(g);

        // Het canvas, uitgerekt tot cw bij cw.
        g.blit(RenderPipelines.GUI_TEXTURED, CANVAS, cx, cy, 0, 0, cw, cw, W, W, W, W);

        // Grid lines only from 3 screen pixels per cell up; W - 1 inner lines each way at a faint
        // alpha.
        if (raster && schaal >= 3) {
            for (int i = 1; i < W; i++) {
                g.fill(cx + i * schaal, cy, cx + i * schaal + 1, cy + cw, 0x18000000);
                g.fill(cx, cy + i * schaal, cx + cw, cy + i * schaal + 1, 0x18000000);
            }
        }
        overCanvas(g, cx, cy, schaal);

        // De punaise onder de muis, zodat je weet waar je bent.
        if (vraag == Vraag.GEEN && opCanvas(mouseX, mouseY)) {
            // Fill and pick act on one cell, so their cursor is one cell; other tools show the
            // brush square with the same offset stip uses.
            int m = tool == Gereedschap.EMMER || tool == Gereedschap.PIPET ? 1 : maat;
            int x = pixX(mouseX) - (m - 1) / 2, y = pixY(mouseY) - (m - 1) / 2;
            g.outline(cx + x * schaal - 1, cy + y * schaal - 1, m * schaal + 2, m * schaal + 2, 0xCCFFFFFF);
            g.outline(cx + x * schaal, cy + y * schaal, m * schaal, m * schaal, 0xCC000000);
        }

        Component hover = gereedschap(g, mouseX, mouseY);
        kleuren(g, mouseX, mouseY);
        Component hoverExtra = extraBreedte() > 0 ? extra(g, extraX(), kolY, mouseX, mouseY) : null;
        if (hoverExtra != null) hover = hoverExtra;
        voet(g);

        // Vraag over het canvas.
        if (vraag != Vraag.GEEN) {
            // A new stratum puts the overlay above everything drawn so far;
            // super.extractRenderState afterwards draws the Yes and No buttons on top of it.
            g.nextStratum();
            int mx = cx + cw / 2;
            int my = cy + cw / 2;
            g.fill(cx, cy, cx + cw, cy + cw, 0x99402030);
            g.fill(mx - 60, my - 24, mx + 60, my + 32, PAPIER_UI);
            g.outline(mx - 60, my - 24, 120, 56, ROZE_DONKER);
            g.centeredText(font, Component.translatable(vraag == Vraag.WISSEN
                            ? "guhwinter.tekenen.editor.wissen_zeker"
                            : "guhwinter.tekenen.editor.weg_zeker"),
                    mx, my - 14, INKT);
        }

        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // Tooltips stay hidden while a question is open.
        if (hover != null && vraag == Vraag.GEEN) g.setTooltipForNextFrame(font, hover, mouseX, mouseY);
    }

    private void paneel(net.minecraft.client.gui.GuiGraphicsExtractor g) {
        // Papier met een roze kop en sterretjes naast de titel.
        g.fill(px0 - 2, py0 - 2, px0 + pw + 2, py0 + ph + 2, ROZE_DONKER);
        g.fill(px0, py0, px0 + pw, py0 + ph, PAPIER_UI);
        g.fill(px0, py0, px0 + pw, py0 + KOP, ROZE);
        g.fill(px0, py0 + KOP - 2, px0 + pw, py0 + KOP, ROZE_DONKER);

        // About one star per 26 pixels; the (i*7)%5 and (i*5)%11 terms jitter their places, and
        // stars within half the title width plus 10 of the centre are skipped.
        for (int i = 0; i < pw / 26; i++) {
            int sx = px0 + 9 + i * 26 + (i * 7) % 5;
            int sy = py0 + 4 + (i * 5) % 11;
            if (Math.abs(sx - (px0 + pw / 2)) < font.width(title) / 2 + 10) continue;
            g.fill(sx, sy - 1, sx + 1, sy + 2, 0xCCFFFFFF);
            g.fill(sx - 1, sy, sx + 2, sy + 1, 0xCCFFFFFF);
        }
        g.centeredText(font, title, px0 + pw / 2, py0 + 7, 0xFFFFFFFF);
    }

    /**
     * Inner colour of the two ears that lijst draws.
     */
    private static final int OOR_BINNEN = 0xFFFFB8D2;

    private void lijst(net.minecraft.client.gui.GuiGraphicsExtractor g) {
        int x0 = cx - 6, y0 = cy - 6, x1 = cx + cw + 6, y1 = cy + cw + 6;

        // Twee oortjes op de bovenrand.
        for (int oor = 0; oor < 2; oor++) {
            // Each ear is 22 wide and 8 rows high above the frame, every row one pixel narrower on
            // each side, with the inner colour 3 pixels further in on the lower six rows.
            int ox = oor == 0 ? x0 + 6 : x1 - 6 - 22;
            for (int r = 0; r < 8; r++) {
                int ry = y0 - 1 - r;
                int inset = r + 1;
                g.fill(ox + inset, ry, ox + 22 - inset, ry + 1, ROZE_DONKER);
                if (r < 6) g.fill(ox + inset + 3, ry, ox + 22 - inset - 3, ry + 1, OOR_BINNEN);
            }
        }
        // The frame extends 6 pixels around the canvas: dark edge, lighter fill, then a 1-pixel
        // dark border against the canvas.
        g.fill(x0, y0, x1, y1, ROZE_DONKER);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, ROZE);
        g.fill(cx - 1, cy - 1, cx + cw + 1, cy + cw + 1, ROZE_DONKER);

        // Een snuitje onder de lijst: ogen, wangen en mond.
        int fx = cx + cw / 2;
        // The face hangs from the bottom edge of the frame, centred under the canvas.
        g.fill(fx - 16, y1 - 1, fx + 16, y1 + 7, ROZE);
        g.fill(fx - 16, y1 + 7, fx + 16, y1 + 8, ROZE_DONKER);
        g.fill(fx - 7, y1 + 1, fx - 5, y1 + 4, INKT);
        g.fill(fx + 5, y1 + 1, fx + 7, y1 + 4, INKT);
        g.fill(fx - 12, y1 + 3, fx - 9, y1 + 5, 0xFFFF8FB8);
        g.fill(fx + 9, y1 + 3, fx + 12, y1 + 5, 0xFFFF8FB8);
        g.fill(fx - 2, y1 + 4, fx + 2, y1 + 5, INKT);
    }

    // Iconen zijn 8x8 tekens, elk teken een blokje van 2x2; '.' is doorzichtig.

    // =============================================================
    // paneel
    // =============================================================

    @Nullable
    private Component gereedschap(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my) {
        // Draws the tool column and returns the tooltip of what the mouse is over; a later hit
        // overwrites an earlier one.
        Component tip = null;

        Gereedschap[] ts = Gereedschap.values();
        for (int i = 0; i < ts.length; i++) {
            int x = toolX + (i % 2) * 28, y = toolY + (i / 2) * 28;
            boolean over = in(mx, my, x, y, 24, 24);
            tegel(g, x, y, 24, 24, tool == ts[i], over);
            icoon(g, ICONEN[i], x + 4, y + 4);
            if (over) tip = Component.translatable("guhwinter.tekenen.editor.tool." + ts[i].id);
        }

        int rx = toolX + 28, ry = toolY + 56;
        boolean overRaster = in(mx, my, rx, ry, 24, 24);
        tegel(g, rx, ry, 24, 24, raster, overRaster);
        icoon(g, RASTER, rx + 4, ry + 4);
        if (overRaster) tip = Component.translatable("guhwinter.tekenen.editor.tool.raster");

        int[] maten = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            int x = toolX + i * 18, y = toolY + 86;
            boolean over = in(mx, my, x, y, 16, 16);
            tegel(g, x, y, 16, 16, maat == maten[i], over);
            // Size previews are 2, 4 or 8 pixels square, centred in the 16-pixel tile.
            int s = maten[i] == 1 ? 2 : maten[i] == 2 ? 4 : 8;
            g.fill(x + 8 - s / 2, y + 8 - s / 2, x + 8 - s / 2 + s, y + 8 - s / 2 + s, INKT);
            if (over)
                tip = Component.translatable("guhwinter.tekenen.editor.tool.maat", maten[i]);
        }

        boolean overU = in(mx, my, toolX, toolY + 108, 24, 18);
        boolean overR = in(mx, my, toolX + 28, toolY + 108, 24, 18);
        // Undo and redo only light up on hover when their stack has entries and switch to the grey
        // icon when empty; the tooltip shows the stack size.
        tegel(g, toolX, toolY + 108, 24, 18, false, overU && !undo.isEmpty());
        icoon(g, undo.isEmpty() ? UNDO_UIT : UNDO, toolX + 4, toolY + 109);
        tegel(g, toolX + 28, toolY + 108, 24, 18, false, overR && !redo.isEmpty());
        icoon(g, redo.isEmpty() ? REDO_UIT : REDO, toolX + 32, toolY + 109);
        if (overU) tip = Component.translatable("guhwinter.tekenen.editor.tool.ongedaan", undo.size());
        else if (overR) tip = Component.translatable("guhwinter.tekenen.editor.tool.opnieuw", redo.size());

        boolean overW = in(mx, my, toolX, toolY + 130, 52, 16);
        tegel(g, toolX, toolY + 130, 52, 16, false, overW);
        g.centeredText(font, Component.translatable("guhwinter.tekenen.editor.wissen"), toolX + 26, toolY + 134, ROOD);

        return tip;
    }

    protected void tegel(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int w, int h, boolean aan, boolean over) {
        // Three looks: selected, hovered and idle; the outer fill shows as a 1-pixel border around
        // the inner fill.
        g.fill(x, y, x + w, y + h, aan ? ROZE_DONKER : over ? ROZE : 0xFFE9C9D6);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, aan ? ROZE_LICHT : over ? 0xFFFFF0F6 : 0xFFFFFFFF);
    }

    // =============================================================
    // kleur
    // =============================================================

    private void kleuren(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my) {
        // Het wiel, getint met de gekozen helderheid.
        int v = (int) (val * 255);
        // The wheel is tinted grey by val in every channel, so val 0.5 scales it by 127/255 to
        // preview the brightness.
        if (wiel != null)
            g.blit(RenderPipelines.GUI_TEXTURED, WIEL, kolX, kolY, 0, 0, WIEL_D, WIEL_D, WIEL_TEX, WIEL_TEX, WIEL_TEX, WIEL_TEX,
                    0xFF000000 | v << 16 | v << 8 | v);
        // The marker turns hue and sat back into a point: angle hue * 2π, radius sat * 40 pixels
        // from the centre.
        int wx = kolX + WIEL_D / 2 + Math.round(Mth.cos(hue * Mth.TWO_PI) * sat * WIEL_D / 2f);
        int wy = kolY + WIEL_D / 2 + Math.round(Mth.sin(hue * Mth.TWO_PI) * sat * WIEL_D / 2f);
        g.outline(wx - 3, wy - 3, 7, 7, 0xFFFFFFFF);
        g.outline(wx - 2, wy - 2, 5, 5, 0xFF000000);

        int sx = kolX + WIEL_D + 4;
        // The bar runs from the current hue and saturation at full brightness at the top to black
        // at the bottom, matching kiesWaarde.
        g.fillGradient(sx, kolY, sx + 10, kolY + WIEL_D, 0xFF000000 | Mth.hsvToRgb(hue, sat, 1), 0xFF000000);
        g.outline(sx - 1, kolY - 1, 12, WIEL_D + 2, ROZE_DONKER);
        // val 1 puts the indicator at kolY, val 0 at kolY + 79.
        int vy = kolY + Math.round((1 - val) * (WIEL_D - 1));
        g.fill(sx - 2, vy - 1, sx + 12, vy + 2, 0xFFFFFFFF);
        g.fill(sx - 1, vy, sx + 11, vy + 1, 0xFF000000);

        // Voorbeeld van de gekozen kleur met hexcode.
        g.fill(kolX - 1, kolY + WIEL_D + 5, kolX + 31, kolY + WIEL_D + 19, ROZE_DONKER);
        g.fill(kolX, kolY + WIEL_D + 6, kolX + 30, kolY + WIEL_D + 18, kleur());
        // Only the RGB part is shown in the hex code.
        g.text(font, String.format("#%06X", kleur() & 0xFFFFFF), kolX + 35, kolY + WIEL_D + 8, INKT, false);

        g.text(font, Component.translatable("guhwinter.tekenen.editor.kleurtjes"), kolX, kolY + WIEL_D + 22, GRIJS, false);
        for (int i = 0; i < KLEURTJES.length; i++)
            staal(g, kolX + (i % 8) * 11, kolY + 112 + (i / 8) * 11, KLEURTJES[i], mx, my);

        g.text(font, Component.translatable("guhwinter.tekenen.editor.recent"), kolX, kolY + WIEL_D + 68, GRIJS, false);
        for (int i = 0; i < RECENT_MAX; i++) {
            // Recent slots not yet filled are drawn as outlines.
            if (i < recent.size()) staal(g, kolX + i * 11, kolY + 158, recent.get(i), mx, my);
            else g.outline(kolX + i * 11, kolY + 158, 10, 10, 0xFFE9C9D6);
        }
    }

    /**
     * Hover darkens the border; the swatch equal to the current colour gets a centre dot, dark
     * when the channel sum is above 380 and white otherwise, so it stays visible.
     */
    private void staal(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int argb, int mx, int my) {
        boolean over = in(mx, my, x, y, 10, 10);
        g.fill(x, y, x + 10, y + 10, over ? INKT : 0xFFCFAFBE);
        g.fill(x + 1, y + 1, x + 9, y + 9, argb);
        if (argb == kleur())
            g.fill(x + 4, y + 4, x + 6, y + 6, ((argb & 0xFF) + ((argb >> 8) & 0xFF) + ((argb >> 16) & 0xFF)) > 380 ? INKT : 0xFFFFFFFF);
    }

    private void voet(net.minecraft.client.gui.GuiGraphicsExtractor g) {
        int y = py0 + ph - VOET + 9;
        // Priority: the busy message, then any error, then the help text.
        Component c = bezig ? Component.translatable("guhwinter.tekenen.editor.bezig")
                : fout != null ? fout : Component.translatable("guhwinter.tekenen.editor.uitleg");
        // Links van de knoppen, want die staan op dezelfde hoogte rechts.
        int max = pw - 20 - 74 * 2 - 10;
        // Width left of the two 74-wide buttons; the text wraps, at most two lines are drawn, and
        // wrapped text is lifted 5 pixels.
        List<FormattedCharSequence> regels = font.split(c, max);
        int ry = regels.size() > 1 ? y - 5 : y;
        for (int i = 0; i < Math.min(2, regels.size()); i++)
            g.text(font, regels.get(i), px0 + 10, ry + i * 10, fout != null && !bezig ? ROOD : GRIJS, false);
    }

    /**
     * Icon rows: each character maps through icoonKleur, and any character it does not list, such
     * as '.', draws nothing.
     */
    private static final String[] POTLOOD = {
            "......pp", ".....ypp", "....yyy.", "...yyy..", "..yyy...", ".hyy....", ".kh.....", "k......."};
    private static final String[] GUM = {
            "........", "...pppp.", "..pppppp", ".ppppppw", ".wwwwww.", ".wwwww..", "........", "........"};
    private static final String[] EMMER = {
            "...g....", "..g.g...", ".ggggg.b", ".gbbbg.b", ".ggggg..", "..ggg...", "..ggg...", "........"};
    private static final String[] PIPET = {
            "......kk", ".....kkk", "....gkk.", "...gg...", "..gg....", ".gb.....", ".b......", "b......."};
    private static final String[] LIJN = {
            ".......k", "......k.", ".....k..", "....k...", "...k....", "..k.....", ".k......", "k......."};
    private static final String[] RASTER = {
            "g.g.g.g.", "........", "g.g.g.g.", "........", "g.g.g.g.", "........", "g.g.g.g.", "........"};
    private static final String[] UNDO = {
            "..k.....", ".kk.....", "kkkkkk..", ".kk...k.", "..k...k.", "......k.", "....kk..", "........"};
    /**
     * Derived icons: spiegel flips every row left to right, and kleur swaps the 'k' colour for 'g'
     * to give the disabled look.
     */
    private static final String[] REDO = spiegel(UNDO);
    private static final String[] UNDO_UIT = kleur(UNDO, 'g');
    private static final String[] REDO_UIT = kleur(REDO, 'g');
    /**
     * Order must match Gereedschap, because gereedschap reads ICONEN[i] by ordinal.
     */
    private static final String[][] ICONEN = {POTLOOD, GUM, EMMER, PIPET, LIJN};

    private static String[] spiegel(String[] in) {
        String[] uit = new String[in.length];
        for (int i = 0; i < in.length; i++) uit[i] = new StringBuilder(in[i]).reverse().toString();
        return uit;
    }

    private static String[] kleur(String[] in, char c) {
        String[] uit = new String[in.length];
        for (int i = 0; i < in.length; i++) uit[i] = in[i].replace('k', c);
        return uit;
    }

    /**
     * 0 stands for no pixel, and icoon skips it.
     */
    private static int icoonKleur(char c) {
        return switch (c) {
            case 'p' -> 0xFFF7A8C8;
            case 'y' -> 0xFFFFD45A;
            case 'h' -> 0xFFE8C9A0;
            case 'b' -> 0xFF5FAEF0;
            case 'k' -> INKT;
            case 'w' -> 0xFFF4F0F2;
            case 'g' -> 0xFFB4A6B0;
            default -> 0;
        };
    }

    /**
     * Each character becomes a 2 by 2 block, so an 8 by 8 icon fills 16 by 16, centred in a
     * 24-pixel tile by the +4 offsets.
     */
    private static void icoon(net.minecraft.client.gui.GuiGraphicsExtractor g, String[] rijen, int x, int y) {
        for (int r = 0; r < rijen.length; r++)
            for (int c = 0; c < rijen[r].length(); c++) {
                int k = icoonKleur(rijen[r].charAt(c));
                if (k != 0) g.fill(x + c * 2, y + r * 2, x + c * 2 + 2, y + r * 2 + 2, k);
            }
    }

}
