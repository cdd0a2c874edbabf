/*
 * Draws and drives an overview of one city seen from above, with a shop bar, a status bar, a
 * context panel and optional windows, without pausing the game. Each frame `extractRenderState`
 * clears and refills the `klikken` click zones while it draws; the mouse handlers then hit-test
 * those zones from last to first, so input only works on what was drawn the frame before. Outside
 * those zones a press is recorded, and `mouseReleased` picks the action from the current `Modus`:
 * select, place, move, place deco, or lay a stroke of tiles. `dozen()` hands the world renderer
 * its highlight and ghost boxes, built from the same hover state that `kijkOnderMuis` fills. The
 * static `huidig` points at the open instance, and server changes go out as
 * `ErfenisPayloads.Actie` through `ErfenisClient.stuur`.
 */
package nl.qualero.guhs.feature.erfenis.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.erfenis.Base;
import nl.qualero.guhs.feature.erfenis.DecoWinkel;
import nl.qualero.guhs.feature.erfenis.ErfenisDeco;
import nl.qualero.guhs.feature.erfenis.ErfenisPayloads;
import nl.qualero.guhs.feature.erfenis.Gebouw;
import nl.qualero.guhs.feature.erfenis.GebouwType;
import nl.qualero.guhs.feature.erfenis.Knusheid;
import nl.qualero.guhs.feature.erfenis.Paden;
import nl.qualero.guhs.feature.erfenis.Plot;
import nl.qualero.guhs.feature.erfenis.Prijzen;
import nl.qualero.guhs.feature.erfenis.Productie;
import nl.qualero.guhs.feature.erfenis.Recept;
import nl.qualero.guhs.feature.erfenis.kaart.client.KaartClient;
import nl.qualero.guhs.feature.erfenis.sherlock.SherlockFeature;

/**
 * Overzichtsscherm van de erfenis: de stad van schuin-boven, met winkel, statusbalk,
 * contextpaneel en vensters. Pauzeert het spel niet.
 */
public final class OverzichtScherm extends Screen {

    /**
     * KIJKEN is the idle select-and-inspect mode. Every other mode shows the grid (`toontRaster`),
     * and ESC or a right click returns to KIJKEN through `stopModus`.
     */
    private enum Modus { KIJKEN, PLAATSEN, VERPLAATSEN, DECO, TREK }

    /**
     * Size of one building card in the shop. `winkel` lays out the cards with it, and `hulp` uses
     * it with `TAB_H` to keep the hint line above the shop.
     */
    private static final int SHOP_W = 62;
    private static final int SHOP_H = 48;
    /**
     * Height of the family tabs that sit on top of the shop panel.
     */
    private static final int TAB_H  = 14;

    /** Het scherm dat nu open is, of null. */
    @Nullable private static OverzichtScherm huidig;

    /**
     * Static, so the chosen shop family stays the same when the screen is closed and opened again.
     */
    private static GebouwType.Familie tab = GebouwType.Familie.KERN;

    /**
     * Drives which hover boxes `dozen` builds, what a mouse release does, and which hint `hulp`
     * shows.
     */
    private Modus modus = Modus.KIJKEN;
    /**
     * Building type being placed in PLAATSEN mode. It is not cleared when the mode ends.
     */
    @Nullable private GebouwType plaatsType;
    /**
     * Quarter turns from 0 to 3. R increments it with `& 3`, so 3 wraps to 0.
     */
    private int plaatsRot;
    /**
     * Id of the building being moved in VERPLAATSEN. `vernieuwd` drops back to KIJKEN if that
     * building no longer exists.
     */
    private int verplaatsId = -1;

    /** Welk gebouw-id is geselecteerd, of -1 ({@code selPlukje}/{@code selKavel} idem). */
    private int geselecteerd = -1;
    /**
     * `kies` sets all three selections at once, so a call from there leaves at most one of them at
     * or above zero. The right panel checks them in the order building, plukje, kavel, then deco.
     */
    private int selPlukje = -1;
    private int selKavel = -1;
    /**
     * True between a left press on the city and its release. It is never set by a press that lands
     * on a click zone or inside a window.
     */
    private boolean ingedrukt;
    /**
     * Set once the mouse has moved more than 4 pixels from the press point. After that the release
     * is no longer treated as a click.
     */
    private boolean gesleept;
    private boolean sleepKandidaat; // geselecteerd gebouw onder de muis, mag gesleept worden
    /**
     * While true, releasing the mouse drops the dragged building or deco instead of ending a
     * camera pan.
     */
    private boolean sleepVerplaats; // het slepen is om dit gebouw te verplaatsen
    /**
     * `startX`/`startY` hold the press point for the drag threshold; `vorigX`/`vorigY` hold the
     * previous drag point for camera panning.
     */
    private double startX, startY, vorigX, vorigY;
    /**
     * Mouse position from the last rendered frame. Only read back through `muisX()` and by the
     * `hover` dev command.
     */
    private int muisX, muisY;

    /** Tegel onder de muis, of -1000 als de muis niet op de vloer staat. */
    private int hoverX = -1000;
    /**
     * Checks elsewhere test `hoverX > -100` to recognise the -1000 "not on the floor" sentinel.
     */
    private int hoverZ = -1000;
    /**
     * True when the hover tile lies on the plot according to `Plot.opPlot`. Most click actions
     * require it.
     */
    private boolean hoverOpPlot;
    /**
     * Building under the mouse. It is only filled in KIJKEN mode, first by the ray test and then
     * by a tile lookup.
     */
    @Nullable private Gebouw hoverGebouw;

    /**
     * Rebuilt on every frame. Later entries were drawn on top, so hit tests walk the list
     * backwards.
     */
    private final List<Ui.Klik> klikken = new ArrayList<>();
    /**
     * Trimmed to the four newest by `toast`, and expired entries are dropped while drawing.
     */
    private final List<Toast> toasts = new ArrayList<>();
    /**
     * The right-hand context panel. `kies` resets it, and `mouseScrolled` scrolls it.
     */
    private final GebouwPaneel paneel = new GebouwPaneel();
    /** Het open venster, of null. */
    @Nullable private Vensters.Venster venster;
    /**
     * `paneelX0` is -1 when no panel was drawn this frame. Together with `paneelY1` it tells
     * `mouseScrolled` whether the wheel is over the panel.
     */
    private int paneelX0 = -1, paneelY1 = -1;
    /**
     * Wall-clock time of the last local `bijwerken`. Used to throttle it to about twice a second.
     */
    private long laatsteSim;

    /** Winkel-tab: gebouwen of de tuinwinkel. */
    static boolean decoTab;
    /**
     * Static, like `tab`, so the chosen deco category survives reopening.
     */
    static DecoWinkel.Categorie decoCat = DecoWinkel.Categorie.PADEN;
    /** Betalen met decobonnen. */
    static boolean bonModus;
    /** Deco: kopen in plaats van uit de opslag plaatsen; {@code decoVan} is het stuk dat verplaatst wordt. */
    private boolean decoKoop;
    /**
     * When non-null, DECO mode is moving this placed piece instead of placing a new one, and
     * `decoFout` validates against it.
     */
    @Nullable private Base.Deco decoVan;
    /** Welke tuinspul je hebt aangeklikt (info-paneel). */
    @Nullable private Base.Deco selDeco, hoverDeco;
    /** Trekken: een streek over tegels (paden/hekken), of gummen. */
    @Nullable private String trekSoort;
    /**
     * In TREK mode, true for the eraser (no `trekSoort`) and false when laying tiles.
     */
    private boolean gum;
    /**
     * True while the left button is held for a stroke. The stroke is sent on release by `trekLos`.
     */
    private boolean trekt;
    /**
     * Set when the press lands on the already selected deco, so dragging past the threshold starts
     * moving it.
     */
    private boolean sleepDeco;
    /**
     * Tiles of the current stroke as `{x, z}` pairs. They may repeat and are capped at 600 during
     * dragging.
     */
    private final List<int[]> streek = new ArrayList<>();
    /**
     * Last tile added to the stroke. -1000 means none yet, so the next tile is added alone instead
     * of being joined by `Paden.stap`.
     */
    private int laatstX = -1000, laatstZ = -1000;

    /** Dev: vaste hover-tegel (zie {@link #devUi}); vervalt zodra de muis wegbeweegt. */
    @Nullable private int[] devHover;
    /**
     * Mouse position at the moment `devHover` was set. Moving more than 3 pixels away from it
     * cancels the fixed hover tile.
     */
    private int devMuisX, devMuisY;

    /** Plaatsen: welk deco-id je aan het plaatsen bent, en de draaiing. */
    @Nullable private String decoId;
    /**
     * Quarter turns from 0 to 3 for the deco being placed. It is copied from the piece when moving
     * one.
     */
    private int decoRot;

    /**
     * Registers itself as `huidig` right away, so static callers reach the instance before it is
     * shown.
     */
    OverzichtScherm() {
        super(Component.translatable("erfenis.ui.titel"));
        huidig = this;
    }

    /**
     * Null once `removed` or `sluitAlles` has run.
     */
    @Nullable
    static OverzichtScherm huidig() { return huidig; }

    /**
     * Closes the screen only if this screen type is what Minecraft is showing, then stops
     * `Overzicht` and clears `huidig` even if no instance was open.
     */
    static void sluitAlles() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof OverzichtScherm) mc.setScreen(null);
        Overzicht.stop();
        huidig = null;
    }

    /**
     * Keys are meant for the city only while no window is open. `keyPressed` follows the same
     * rule.
     */
    boolean toetsenVrij() { return venster == null; }

    boolean toontRaster() { return modus != Modus.KIJKEN; }

    int muisX() { return muisX; }

    void open(Vensters.Venster v) { venster = v; }

    void sluitVenster() { venster = null; }

    @Nullable
    Vensters.Venster venster() { return venster; }

    /**
     * Starts placing a deco piece from storage (`decoKoop` false). It clears any open window and
     * every selection, and resets the rotation.
     */
    void decoStart(String id) {
        venster = null;
        modus = Modus.DECO;
        decoId = id;
        decoRot = 0;
        decoKoop = false;
        decoVan = null;
        kies(-1, -1, -1);
    }

    /**
     * Same as `decoStart`, then switches to buying, so `decoFout` and `decoKlik` treat an empty
     * storage as a purchase.
     */
    void decoKoopStart(String id) {
        decoStart(id);
        decoKoop = true;
    }

    /**
     * Unlike `decoStart`, it keeps the piece's own rotation and does not call `kies`, so `selDeco`
     * stays set while the piece is being moved.
     */
    void decoVerplaatsStart(Base.Deco d) {
        venster = null;
        modus = Modus.DECO;
        decoId = d.id();
        decoRot = d.rot();
        decoKoop = false;
        decoVan = d;
    }

    /** Start trekken met {@code soort}, of gummen bij null; nogmaals dezelfde soort stopt het. */
    void trekStart(@Nullable String soort) {
        // A second call with the same soort, including null for the eraser, toggles back to KIJKEN
        // and leaves the stroke and selections alone.
        if (modus == Modus.TREK && Objects.equals(trekSoort, soort)) {
            modus = Modus.KIJKEN;
            return;
        }
        venster = null;
        modus = Modus.TREK;
        trekSoort = soort;
        gum = soort == null;
        // A new tool starts with an empty stroke and no button held.
        streek.clear();
        trekt = false;
        kies(-1, -1, -1);
    }

    boolean gumAan() { return modus == Modus.TREK && gum; }

    /**
     * `&&` binds tighter than `||`, so this is true for the tile kind being drawn in TREK, or for
     * the piece being bought in DECO; the shop uses it to highlight the chosen card.
     */
    boolean gekozenDeco(String id) {
        return modus == Modus.TREK && id.equals(trekSoort) || modus == Modus.DECO && decoKoop && id.equals(decoId);
    }

    /**
     * The checks run in order: level lock, tile-drawn pieces (which start TREK), shift-buy
     * straight to storage, toggling off the piece already being bought, and finally starting a
     * purchase. Nothing happens without a `Base` or a known piece.
     */
    void kiesDeco(String id) {
        Base b = base();
        DecoWinkel.Stuk st = DecoWinkel.stuk(id);
        if (b == null || st == null) return;
        // Locked pieces only produce a toast naming the required `hoeveLevel`.
        if (b.hoeveLevel() < st.vanaf()) {
            toast(Component.translatable("erfenis.fout.slot", st.vanaf()), false);
            return;
        }
        if (st.getrokken()) {
            trekStart(id);
            return;
        }
        // Met shift direct kopen naar de opslag.
        if (DecoBalk.shift()) {
            // A null `Fout` means the purchase is allowed. Otherwise the error text goes to a
            // toast and nothing is sent.
            Base.Fout f = DecoWinkel.kanKopen(b, id, bonModus, b.decobonnen);
            if (f != null) toast(ErfenisClient.tekst(f.key(), List.of(f.args())), false);
            else ErfenisClient.stuur(new ErfenisPayloads.Actie(21, bonModus ? 2 : 0, 0, 0, 2, 0, 0, id));
            return;
        }
        // Clicking the card of the piece already being bought cancels buying instead of restarting
        // it.
        if (modus == Modus.DECO && decoKoop && id.equals(decoId)) {
            modus = Modus.KIJKEN;
            return;
        }
        decoKoopStart(id);
    }

    /**
     * Clears only the deco selection, leaving any building, plukje or kavel selection as it is.
     */
    void decoLos() { selDeco = null; }

    /**
     * Does not change the selection. `mouseDragged` calls it with the selected building when a
     * drag begins on it.
     */
    void verplaatsStart(int id) {
        modus = Modus.VERPLAATSEN;
        verplaatsId = id;
    }

    /** Dev-commando's om het scherm van buitenaf te bedienen. */
    void devUi(String wat, String arg) {
        // Each command takes a string argument. Number parsing uses
        // `Integer.parseInt`/`Double.parseDouble`, so malformed input throws instead of being
        // ignored.
        Base b = base();
        if (b == null) return;
        BlockPos o = ErfenisClient.oorsprong();
        switch (wat) {
            case "kies":
                // Selects the first building whose type id matches and aims the camera at its
                // centre plus 8 on x, the same x offset the plukje case adds. No match leaves
                // everything unchanged.
                for (Gebouw g : b.gebouwen) {
                    if (g.type.id.equals(arg)) {
                        kies(g.id, -1, -1);
                        Overzicht.richt(o.getX() + g.x + g.b() / 2.0 + 8.0, o.getZ() + g.z + g.d() / 2.0, 46.0);
                        return;
                    }
                }
                break;
            case "plukje": {
                int n = Integer.parseInt(arg);
                kies(-1, n, -1);
                // The plukje corner is its low x/z tile. Adding 4 reaches the middle of the 8 by 8
                // area that `dozen` outlines.
                int[] h = Plot.plukjeHoek(n);
                Overzicht.richt(o.getX() + h[0] + 4 + 8, o.getZ() + h[1] + 4, 46.0);
                break;
            }
            case "kavel":
                kies(-1, -1, Integer.parseInt(arg));
                break;
            case "tab":
                // `valueOf` accepts only exact constant names after upper-casing, for example
                // "kern" becomes KERN, and throws on anything else.
                tab = GebouwType.Familie.valueOf(arg.toUpperCase(Locale.ROOT));
                break;
            case "verven":
                paneel.verven = true;
                break;
            case "deco":
                decoStart(arg);
                break;
            case "dicht":
                venster = null;
                break;
            case "decowinkel":
                decoTab = true;
                // An empty argument switches to the deco tab but keeps the current category.
                if (!arg.isEmpty()) decoCat = DecoWinkel.Categorie.valueOf(arg.toUpperCase(Locale.ROOT));
                break;
            case "gebouwwinkel":
                decoTab = false;
                stopModus();
                break;
            case "koop":
                decoKoopStart(arg);
                break;
            case "trek":
                // Both "" and "gum" start the eraser. Any other value is used as the soort to
                // draw.
                trekStart(!arg.isEmpty() && !"gum".equals(arg) ? arg : null);
                break;
            case "streek":
                streek.clear();
                // Replaces the stroke with the tiles decoded by `Paden.decodeer`, without changing
                // the mode or sending anything.
                streek.addAll(Paden.decodeer(arg));
                break;
            case "hover": {
                String[] d = arg.split(",");
                // Pins the hover tile to the given x,z, for example "3,-2". `kijkOnderMuis` keeps
                // using it until the mouse moves more than 3 pixels from the current position.
                devHover = new int[]{Integer.parseInt(d[0].trim()), Integer.parseInt(d[1].trim())};
                devMuisX = muisX;
                devMuisY = muisY;
                break;
            }
            case "decokies": {
                String[] d = arg.split(",");
                // The decoded piece is stored after `kies`, because `kies` itself clears
                // `selDeco`.
                Base.Deco dk = b.decoOp(Integer.parseInt(d[0].trim()), Integer.parseInt(d[1].trim()));
                kies(-1, -1, -1);
                selDeco = dk;
                break;
            }
            case "camera": {
                String[] d = arg.split(",");
                // Values are offsets from the origin. The optional third value is passed through,
                // and -1.0 is used when it is absent.
                Overzicht.richt(o.getX() + Double.parseDouble(d[0]), o.getZ() + Double.parseDouble(d[1]),
                        d.length > 2 ? Double.parseDouble(d[2]) : -1.0);
                break;
            }
            case "venster":
                switch (arg) {
                    case "opslag":
                        open(new Vensters.Opslag());
                        break;
                    case "naarhuis":
                        open(new Vensters.NaarHuis());
                        break;
                    case "loket":
                        open(new Vensters.Loket());
                        break;
                    case "deco":
                        open(new Vensters.Deco());
                        break;
                    case "bouwkeet":
                        // Opens a window for every matching workshop in turn. `open` replaces the
                        // previous one, so the last match in `gebouwen` is the one left open.
                        for (Gebouw g : b.gebouwen) {
                            if (g.type == GebouwType.BOUWBLOKKENWERKPLAATS) open(new Vensters.Bouwkeet(g.id));
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Taken from `ErfenisClient.eigen`. It gates the shop, the left buttons, and every action that
     * changes the city.
     */
    private static boolean eigen() { return ErfenisClient.eigen; }
    @Nullable private static Base base() { return ErfenisClient.base; }

    /** Selectie en modus bijwerken na nieuwe gegevens (iets verdwenen, andere stad). */
    void vernieuwd() {
        Base b = base();
        if (b == null) return;
        if (geselecteerd >= 0 && b.gebouw(geselecteerd) == null) geselecteerd = -1;
        // A plukje stays selected while it is not yet cleared, or while a job of soort 1 for it is
        // still running, matching what `hoverPlukje` accepts.
        if (selPlukje >= 0 && b.opgeruimd[selPlukje] && b.bouwVan(1, selPlukje) == null) selPlukje = -1;
        if (selKavel >= 0 && b.kavelGekocht(selKavel)) selKavel = -1;
        if (modus == Modus.VERPLAATSEN && b.gebouw(verplaatsId) == null) modus = Modus.KIJKEN;
        if (selDeco != null) {
            // Looks the piece up again by tile and keeps it only if the same id is still there.
            // Moving or removing it clears the selection.
            Base.Deco d = b.decoOp(selDeco.x(), selDeco.z());
            selDeco = d != null && d.id().equals(selDeco.id()) ? d : null;
        }
        // `contains` compares with the record's `equals`, so a piece moved or removed by newer
        // data ends the move.
        if (modus == Modus.DECO && decoVan != null && !b.deco.contains(decoVan)) {
            modus = Modus.KIJKEN;
            decoVan = null;
        }
        if (!eigen()) modus = Modus.KIJKEN;
    }

    void toast(Component tekst, boolean goed) {
        // Each toast lives 3200 ms from now. When a fifth arrives the oldest is removed first.
        toasts.add(new Toast(tekst, goed, System.currentTimeMillis() + 3200));
        while (toasts.size() > 4) toasts.remove(0);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void removed() {
        // Only unregisters itself. A newer instance may already have replaced `huidig`, and that
        // must stay.
        Overzicht.stop();
        if (huidig == this) huidig = null;
    }

    /** Geen achtergrond: de wereld erachter blijft zichtbaar. */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}

    /**
     * Sets the selection and resets the panel with a single key: the building id, 1000 plus the
     * plukje, 2000 plus the kavel, or -1. For example plukje 3 gives 1003.
     */
    private void kies(int gebouw, int plukje, int kavel) {
        selDeco = null;
        geselecteerd = gebouw;
        selPlukje = plukje;
        selKavel = kavel;
        paneel.reset(gebouw >= 0 ? gebouw : plukje >= 0 ? 1000 + plukje : kavel >= 0 ? 2000 + kavel : -1);
    }

    /** Wat zit onder de muis? Gebouwen via een straal tegen hun dozen, daarna de vloertegel. */
    private void kijkOnderMuis(double mx, double my) {
        // Hover state is cleared first, so a missing `Base` leaves nothing hovered.
        Base b = base();
        hoverGebouw = null;
        hoverOpPlot = false;
        if (b == null) return;
        BlockPos o = ErfenisClient.oorsprong();

        // `straal` returns a ray start and a direction. The end point lies 400 direction lengths
        // away, and each building box is clipped against that segment.
        Vec3[] s = Overzicht.straal(mx, my, width, height);
        Vec3 eind = s[0].add(s[1].scale(400));
        double beste = Double.MAX_VALUE;
        if (modus == Modus.KIJKEN) {
            for (Gebouw g : b.gebouwen) {
                // A building at level 0 gets a box reaching 0.2 below ground, and every box is at
                // least 1 high, so flat or unbuilt buildings still catch the ray.
                double y0 = Overzicht.grondY() - (g.level == 0 ? 0.2 : 0);
                AABB doos = new AABB(
                        o.getX() + g.x, y0, o.getZ() + g.z,
                        o.getX() + g.x + g.b(), Overzicht.grondY() + Math.max(1, g.type.hoogte(g.level)),
                        o.getZ() + g.z + g.d());
                Optional<Vec3> raak = doos.clip(s[0], eind);
                // Compares squared distances from the ray start, so the nearest box hit wins when
                // buildings overlap on screen.
                if (raak.isPresent() && raak.get().distanceToSqr(s[0]) < beste) {
                    beste = raak.get().distanceToSqr(s[0]);
                    hoverGebouw = g;
                }
            }
        }

        // De vloer zelf -> tegel.
        Vec3 grond = Overzicht.grond(mx, my, width, height);
        // The fixed dev tile is dropped as soon as the mouse is more than 3 pixels from where it
        // was set, and normal floor picking takes over.
        if (devHover != null && (Math.abs(mx - devMuisX) > 3 || Math.abs(my - devMuisY) > 3)) devHover = null;
        hoverDeco = null;
        if (devHover != null) {
            hoverX = devHover[0];
            hoverZ = devHover[1];
            hoverOpPlot = Plot.opPlot(hoverX, hoverZ);
        } else if (grond != null) {
            // `Math.floor` keeps negative offsets on the correct tile. For example -0.3 becomes
            // -1, where a plain cast would give 0.
            hoverX = (int) Math.floor(grond.x - o.getX());
            hoverZ = (int) Math.floor(grond.z - o.getZ());
            hoverOpPlot = Plot.opPlot(hoverX, hoverZ);
        } else {
            hoverX = hoverZ = -1000;
        }
        // If the ray missed, the building or deco is taken from the tile itself. A deco is only
        // looked up when there is no building on that tile.
        if (hoverX > -100 && hoverOpPlot && modus == Modus.KIJKEN) {
            if (hoverGebouw == null) hoverGebouw = b.op(hoverX, hoverZ);
            if (hoverGebouw == null) hoverDeco = b.decoOp(hoverX, hoverZ);
        }
    }

    /**
     * Returns the plukje under the mouse, or -1. A cleared plukje only counts while a soort 1 job
     * for it runs, and any hovered building blocks it.
     */
    private int hoverPlukje(Base b) {
        if (!hoverOpPlot || hoverGebouw != null) return -1;
        int p = Plot.plukjeOp(hoverX, hoverZ);
        return p >= 0 && (!b.opgeruimd[p] || b.bouwVan(1, p) != null) ? p : -1;
    }

    /**
     * Returns the kavel under the mouse only while it is not yet bought, so bought land falls
     * through to bare-tile hover.
     */
    private int hoverKavel(Base b) {
        if (!hoverOpPlot || hoverGebouw != null) return -1;
        int k = Plot.kavelOp(hoverX, hoverZ);
        return k >= 0 && !b.kavelGekocht(k) ? k : -1;
    }

    /** De voet van iets met {@code w} tegels breed, gecentreerd op {@link #hoverX}. */
    private int voetX(int w) { return hoverX - (w - 1) / 2; }
    private int voetZ(int h) { return hoverZ - (h - 1) / 2; }

    /** De dozen-laag: selectie, hover en spoken voor plaatsen, verplaatsen en trekken. */
    List<OverzichtWereld.Doos> dozen() {
        List<OverzichtWereld.Doos> l = new ArrayList<>();
        Base b = base();
        if (b == null) return l;
        BlockPos o = ErfenisClient.oorsprong();
        double gy = Overzicht.grondY();

        // Selectie.
        Gebouw sel = geselecteerd >= 0 ? b.gebouw(geselecteerd) : null;
        // The selected building is outlined 0.05 above its own height with the selection colours,
        // and only in KIJKEN mode.
        if (sel != null && modus == Modus.KIJKEN)
            l.add(new OverzichtWereld.Doos(o.getX() + sel.x, gy, o.getZ() + sel.z,
                    o.getX() + sel.x + sel.b(), gy + sel.type.hoogte(sel.level) + 0.05, o.getZ() + sel.z + sel.d(),
                    0x30F7B6CB, 0xF0F07CB4, 0.12f));
        // Selected plukje or kavel areas are drawn as flat slabs, in the same colours as the
        // selected building.
        if (selPlukje >= 0) {
            int[] h = Plot.plukjeHoek(selPlukje);
            l.add(vlak(o, h[0], h[1], 8, 8, 0x30F7B6CB, 0xF0F07CB4));
        }
        if (selKavel >= 0) {
            int[] v = Plot.kavelVak(selKavel);
            l.add(vlak(o, v[0], v[1], v[2], v[3], 0x30F7B6CB, 0xF0F07CB4));
        }
        // Hover: een gebouw, plukje, kavel of anders de losse tegel.
        if (modus == Modus.KIJKEN && hoverGebouw != null && hoverGebouw != sel) {
            Gebouw g = hoverGebouw;
            l.add(new OverzichtWereld.Doos(o.getX() + g.x, gy, o.getZ() + g.z,
                    o.getX() + g.x + g.b(), gy + g.type.hoogte(g.level) + 0.05, o.getZ() + g.z + g.d(),
                    0x00000000, 0xC0FFFFFF, 0.08f));
        } else if (modus == Modus.KIJKEN && hoverOpPlot && hoverGebouw == null) {
            // Plukje hover wins over kavel hover, and neither repeats a box for an area that is
            // already selected. A bare tile box is drawn only when the tile belongs to neither.
            int p = hoverPlukje(b), k = hoverKavel(b);
            if (p >= 0 && p != selPlukje) {
                int[] h = Plot.plukjeHoek(p);
                l.add(vlak(o, h[0], h[1], 8, 8, 0x20FFFFFF, 0xB0FFFFFF));
            } else if (k >= 0 && k != selKavel) {
                int[] v = Plot.kavelVak(k);
                l.add(vlak(o, v[0], v[1], v[2], v[3], 0x20FFFFFF, 0xB0FFE08A));
            } else if (p < 0 && k < 0)
                l.add(new OverzichtWereld.Doos(o.getX() + hoverX, gy, o.getZ() + hoverZ,
                        o.getX() + hoverX + 1, gy + 0.04, o.getZ() + hoverZ + 1, 0x40FFFFFF, 0x00000000, 0));
        }

        // Plaatsen: het spook, in de kleur van "kan ik hier"
        if (modus == Modus.PLAATSEN && plaatsType != null && hoverX > -100) {
            // Footprint size depends on the rotation. The ghost is as tall as the type at level 1,
            // and it is coloured by whether `kanPlaatsen` returns null.
            int w = plaatsType.b(plaatsRot), h = plaatsType.d(plaatsRot);
            int x = voetX(w), z = voetZ(h);
            l.add(spook(o, x, z, w, h, plaatsType.hoogte(1), b.kanPlaatsen(plaatsType, x, z, plaatsRot) == null));
        }
        // Deco kopen/verplaatsen: de oude plek + het spook
        if (modus == Modus.DECO && decoVan != null) {
            // While a piece is being moved, its old spot stays outlined next to the ghost at the
            // mouse.
            int[] m = Base.decoMaat(decoVan.id(), decoVan.rot());
            l.add(vlak(o, decoVan.x(), decoVan.z(), m[0], m[1], 0x30FFFFFF, 0x80FFFFFF));
        }
        if (modus == Modus.DECO && decoId != null && hoverX > -100) {
            int[] m = Base.decoMaat(decoId, decoRot);
            int x = voetX(m[0]), z = voetZ(m[1]);
            // Deco ghosts are 2 high, and `decoFout` decides whether they get the allowed or the
            // refused colours.
            l.add(spook(o, x, z, m[0], m[1], 2, decoFout(b, x, z) == null));
        }
        // Geselecteerde deco.
        if (modus == Modus.KIJKEN && selDeco != null) {
            // The selected and hovered deco boxes reach 2.05 high, just above the ghost height.
            int[] m = Base.decoMaat(selDeco.id(), selDeco.rot());
            l.add(new OverzichtWereld.Doos(o.getX() + selDeco.x(), gy, o.getZ() + selDeco.z(),
                    o.getX() + selDeco.x() + m[0], gy + 2.05, o.getZ() + selDeco.z() + m[1],
                    0x30F7B6CB, 0xF0F07CB4, 0.1f));
        }
        // Deco onder de muis.
        if (modus == Modus.KIJKEN && hoverDeco != null && !hoverDeco.equals(selDeco)) {
            int[] m = Base.decoMaat(hoverDeco.id(), hoverDeco.rot());
            l.add(new OverzichtWereld.Doos(o.getX() + hoverDeco.x(), gy, o.getZ() + hoverDeco.z(),
                    o.getX() + hoverDeco.x() + m[0], gy + 2.05, o.getZ() + hoverDeco.z() + m[1],
                    0x00000000, 0xC0FFFFFF, 0.07f));
        }
        // Stroke ghosts are added after the deco boxes but before the move ghosts.
        if (modus == Modus.TREK) trekSpoken(l, b, o);
        // Verplaatsen: beide kanten van de verhuizing.
        if (modus == Modus.VERPLAATSEN) {
            Gebouw g = b.gebouw(verplaatsId);
            if (g != null) {
                l.add(vlak(o, g.x, g.z, g.b(), g.d(), 0x30FFFFFF, 0x80FFFFFF));
                int x = voetX(g.b()), z = voetZ(g.d());
                // `Math.max(1, level)` gives a building still at level 0 the height it would have
                // at level 1.
                l.add(spook(o, x, z, g.b(), g.d(), g.type.hoogte(Math.max(1, g.level)), b.kanVerplaatsen(g.id, x, z) == null));
            }
        }
        return l;
    }

    @Nullable
    private Base.Fout decoFout(Base b, int x, int z) {
        if (decoVan != null) return b.decoPlekFout(decoId, x, z, decoRot, decoVan);
        if (decoKoop && b.decoOpslag.getOrDefault(decoId, 0) <= 0) {
            Base.Fout f = DecoWinkel.kanKopen(b, decoId, bonModus, b.decobonnen);
            return f != null ? f : b.decoPlekFout(decoId, x, z, decoRot, null);
        }
        return b.kanDeco(decoId, x, z, decoRot);
    }

    /** Spoken voor de streek (of de tegel onder de muis), gekleurd naar voorraad, geld of fout. */
    private void trekSpoken(List<OverzichtWereld.Doos> l, Base b, BlockPos o) {
        // Uses the stroke if there is one. Otherwise it uses the single hover tile when it is on
        // the plot, or nothing at all.
        List<int[]> tegels = streek.isEmpty() ? hoverOpPlot ? List.of(new int[]{hoverX, hoverZ}) : List.of() : streek;
        double gy = Overzicht.grondY();
        // Eraser ghosts are tall and red where `Paden.gumbaar` allows erasing, and flat and pale
        // elsewhere.
        if (gum) {
            for (int[] t : tegels) {
                boolean kan = Paden.gumbaar(b, t[0], t[1]);
                l.add(new OverzichtWereld.Doos(o.getX() + t[0] + 0.04, gy, o.getZ() + t[1] + 0.04,
                        o.getX() + t[0] + 0.96, gy + (kan ? 0.5 : 0.08), o.getZ() + t[1] + 0.96,
                        kan ? 0x60E8505E : 0x20FFFFFF, kan ? 0xE0E0404E : 0x80FFFFFF, 0.06f));
            }
            return;
        }
        DecoWinkel.Stuk st = DecoWinkel.stuk(trekSoort);
        if (st == null) return;
        // Simulates paying tile by tile: storage first, then money. For example, with storage 2,
        // price 10 and 25 money, five new tiles show two from storage, two paid (25 to 15 to 5)
        // and one refused.
        int voorraad = Paden.voorraad(b, trekSoort);
        int geld = b.guhlden;
        // Fence ghosts stand 1 high and path ghosts 0.14, so the two can be told apart.
        double hoog = st.soort() == DecoWinkel.Soort.HEK ? 1.0 : 0.14;
        Set<Long> gezien = new HashSet<>();
        for (int[] t : tegels) {
            // Packs x into the high 32 bits and z into the low 32, masked so a negative z does not
            // sign-extend. Tiles the stroke crossed twice are coloured only once.
            if (!gezien.add(((long) t[0] << 32) ^ (t[1] & 0xffffffffL))) continue;
            Base.Fout f = Paden.tegelFout(b, trekSoort, t[0], t[1]);
            int vul;
            int rand;
            // A tile that already holds this piece gets a neutral ghost and uses up no storage or
            // money, unlike the other errors, which show as refused.
            if (f != null && "erfenis.decowinkel.fout.al".equals(f.key())) {
                vul = 0x18FFFFFF;
                rand = 0x90FFFFFF;
            } else if (f != null) {
                vul = 0x60E8505E;
                rand = 0xE0E0404E;
            } else if (voorraad > 0) {
                voorraad--;
                vul = 0x60F2C14E;
                rand = 0xE0D4A030;
            } else if (geld >= st.prijs()) {
                geld -= st.prijs();
                vul = 0x5066D98A;
                rand = 0xE046C070;
            } else {
                vul = 0x60E8505E;
                rand = 0xE0E0404E;
            }
            l.add(new OverzichtWereld.Doos(o.getX() + t[0] + 0.04, gy, o.getZ() + t[1] + 0.04, o.getX() + t[0] + 0.96,
                    gy + hoog, o.getZ() + t[1] + 0.96, vul, rand, 0.06f));
        }
    }

    /**
     * A thin 0.06-high slab over a w by h area, used for selected, hovered and old-position areas.
     */
    private static OverzichtWereld.Doos vlak(BlockPos o, int x, int z, int w, int h, int vul, int rand) {
        double gy = Overzicht.grondY();
        return new OverzichtWereld.Doos(o.getX() + x, gy, o.getZ() + z, o.getX() + x + w, gy + 0.06, o.getZ() + z + h, vul, rand, 0.1f);
    }

    /**
     * Inset 0.02 on every side so that neighbouring ghosts do not merge. `mag` chooses between the
     * allowed and the refused colour pair.
     */
    private static OverzichtWereld.Doos spook(BlockPos o, int x, int z, int w, int d, int h, boolean mag) {
        double gy = Overzicht.grondY();
        return new OverzichtWereld.Doos(o.getX() + x + 0.02, gy + 0.01, o.getZ() + z + 0.02,
                o.getX() + x + w - 0.02, gy + h, o.getZ() + z + d - 0.02,
                mag ? 0x5066D98A : 0x60E8505E, mag ? 0xE046C070 : 0xE0E0404E, 0.1f);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // Zones from the last frame are discarded first. Everything registered below becomes what
        // the next click is tested against.
        klikken.clear();
        muisX = mx;
        muisY = my;
        Base b = base();
        if (b == null) return;
        long nu = ErfenisClient.nu();
        // Eigen stad lokaal bijwerken, hooguit elke halve seconde.
        if (System.currentTimeMillis() - laatsteSim > 500 && !b.npc) {
            laatsteSim = System.currentTimeMillis();
            b.bijwerken(nu);
            b.momenten.clear();
            b.klaar.clear();
            b.meldingen.clear();
        }

        // Met een open venster reageert de rest van het scherm niet op de muis.
        Ui ui = new Ui(g, font, mx, venster != null ? -1000 : my, klikken);
        if (venster == null) kijkOnderMuis(mx, my);

        zwevers(ui, b, nu);
        bovenbalk(ui, b, nu);

        // Het contextpaneel rechts.
        paneelX0 = -1;
        // Lowest y the panel may use: above the shop and hint (96 pixels) in the player's own
        // city, or 24 pixels from the bottom otherwise.
        int onder = height - (eigen() ? 48 + 48 : 24);
        // A 168-pixel-wide panel 6 pixels from the right edge, starting below the stat chips at y
        // 34.
        int px = width - 168 - 6, py = 34;
        // The panel shows only in KIJKEN mode, for the first selection set in the order building,
        // plukje, kavel, deco. Its returned bottom edge is kept for scroll hit tests.
        if (modus == Modus.KIJKEN) {
            Gebouw sel = geselecteerd >= 0 ? b.gebouw(geselecteerd) : null;
            if (sel != null) { paneelY1 = paneel.gebouw(ui, this, b, sel, nu, px, py, onder - py, eigen()); paneelX0 = px; }
            else if (selPlukje >= 0) { paneelY1 = paneel.plukje(ui, b, selPlukje, nu, px, py, eigen()); paneelX0 = px; }
            else if (selKavel >= 0)  { paneelY1 = paneel.kavel(ui, b, selKavel, px, py, eigen()); paneelX0 = px; }
            else if (selDeco != null) { paneelY1 = DecoBalk.paneel(ui, this, b, selDeco, px, py, eigen()); paneelX0 = px; }
        }

        if (eigen()) winkel(ui, b);
        hulp(ui);

        toasts(ui);
        OverzichtChat.teken(ui, font, width, height);

        // The window is drawn last, so its zones end up at the end of `klikken` and win every hit
        // test.
        if (venster != null) {
            Ui vui = new Ui(g, font, mx, my, klikken);
            venster.teken(vui, this, b, width, height, nu);
        }

        // Tooltip van de bovenste klikzone onder de muis
        for (int i = klikken.size() - 1; i >= 0; i--) {
            Ui.Klik k = klikken.get(i);
            if (!k.op(mx, my)) continue;
            if (k.tip() != null && !k.tip().isEmpty())
                g.setComponentTooltipForNextFrame(font, k.tip(), mx, my);
            return;
        }

        // Wereld-tooltip
        if (venster != null) {
            // met een open venster geen wereld-tooltip
        } else if (modus == Modus.TREK && !gum && trekSoort != null
                && (!streek.isEmpty() || hoverOpPlot)) {
            // From the indices used: k[0] is the tile count, k[1] the money cost and k[2] the
            // amount taken from storage. Without a stroke, the single hover tile is costed.
            int[] k = Paden.kosten(b, trekSoort, streek.isEmpty() ? List.of(new int[]{hoverX, hoverZ}) : streek);
            // Zonder streek geldt de tegel onder de muis.
            Base.Fout eerste = streek.isEmpty() ? Paden.tegelFout(b, trekSoort, hoverX, hoverZ) : null;
            // Zero placeable tiles shows the "already there" text only when the hover tile itself
            // reports that error; otherwise it shows the generic nothing-to-place text.
            Component t = k[0] == 0
                    ? Component.translatable(eerste != null
                            && "erfenis.decowinkel.fout.al".equals(eerste.key()) ? "erfenis.decowinkel.fout.al"
                                                     : "erfenis.decowinkel.streek_niks")
                    : Component.translatable("erfenis.decowinkel.streek", k[0], Ui.getal(k[1]))
                            .append(k[2] > 0 ? Component.translatable(
                                    "erfenis.decowinkel.streek_voorraad", k[2]) : Component.empty());
            // Placed 12 pixels right of and 18 above the cursor, clamped to stay 4 pixels inside
            // the right and top edges.
            int w = font.width(t) + 10, x = Math.min(width - w - 4, mx + 12), y = Math.max(4, my - 18);
            // The label turns red when the money cost is more than the current `guhlden`.
            boolean teDuur = k[1] > b.guhlden;
            Teken.rond(g, x, y, x + w, y + 13, teDuur ? 0xFFE06C7E : 0xFFD27A9C, 3);
            Teken.rond(g, x + 1, y + 1, x + w - 1, y + 12, 0xFFFFF6FA, 3);
            g.text(font, t, x + 5, y + 3, teDuur ? 0xFFE06C7E : 0xFF7A2848, false);
        } else if (modus == Modus.KIJKEN && hoverDeco != null && !hoverDeco.equals(selDeco)) {
            // A score above 0 shows as a number. Otherwise the fence text is used.
            int knus = ErfenisDeco.knusheid(hoverDeco.id());
            g.setComponentTooltipForNextFrame(font, List.of(
                    Component.translatable("erfenis.deco." + hoverDeco.id())
                            .withStyle(ChatFormatting.BOLD),
                    knus > 0 ? Component.translatable("erfenis.decowinkel.knus", knus)
                          : Component.translatable("erfenis.decowinkel.knus_hek"),
                    Component.translatable(eigen() ? "erfenis.decowinkel.klik_deco" : "erfenis.ui.kijken")
                            .withColor(0xFFB0708A)), mx, my);
        } else if (modus == Modus.KIJKEN && hoverGebouw != null && hoverGebouw.id != geselecteerd) {
            Gebouw h = hoverGebouw;
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable(h.type.naamKey()).withStyle(ChatFormatting.BOLD));
            tip.add(h.level == 0 ? Component.translatable("erfenis.ui.in_aanbouw") : Component.translatable("erfenis.ui.level", h.level));
            if (h.type.maakt() && h.level > 0)
                tip.add(Component.translatable("erfenis.ui.maakt_kort",
                        Ui.getal(Math.round(Productie.nuPerUur(b, h))),
                        Component.translatable(Productie.recept(h).uit().naamKey())).withColor(0xFFB0708A));
            g.setComponentTooltipForNextFrame(font, tip, mx, my);
        } else if (modus == Modus.KIJKEN && hoverPlukje(b) >= 0) {
            int p = hoverPlukje(b);
            g.setComponentTooltipForNextFrame(font, List.of(
                    Component.translatable("erfenis.plukje.soort." + b.plukjeSoort(p)).withStyle(ChatFormatting.BOLD),
                    Component.translatable("erfenis.ui.ring", Plot.ring(p)),
                    Component.translatable("erfenis.ui.klik_opruimen").withColor(0xFFB0708A)), mx, my);
        } else if (modus == Modus.KIJKEN && hoverKavel(b) >= 0) {
            g.setComponentTooltipForNextFrame(font, List.of(
                    Component.translatable("erfenis.ui.kavel").withStyle(ChatFormatting.BOLD),
                    Component.translatable("erfenis.ui.klik_kavel").withColor(0xFFB0708A)), mx, my);
        }
    }

    /** Zwevende labels boven de stad: bouwtijden, een afgeronde zaak en ophaalbare productie. */
    private void zwevers(Ui ui, Base b, long nu) {
        BlockPos o = ErfenisClient.oorsprong();
        for (Base.Bouw bouw : b.bouwen) {
            double cx, cz, top;
            // A job of soort 1 refers to a plukje index and floats 3 above the middle of its area.
            // Any other soort refers to a building id, and a missing building is skipped.
            if (bouw.soort() == 1) {
                int[] h = Plot.plukjeHoek(bouw.ref());
                cx = o.getX() + h[0] + 4;
                cz = o.getZ() + h[1] + 4;
                top = Overzicht.grondY() + 3.0;
            } else {
                Gebouw g = b.gebouw(bouw.ref());
                if (g == null) continue;
                cx = o.getX() + g.x + g.b() / 2.0;
                cz = o.getZ() + g.z + g.d() / 2.0;
                top = Overzicht.grondY() + g.type.hoogte(g.level) + 1.8;
            }
            double[] p = Overzicht.projecteer(new Vec3(cx, top, cz), width, height);
            if (p != null && p[1] > 66.0) {
                // Shows the remaining time until `eind` and a progress bar from `voortgang(nu)`.
                String t = Teken.tijd(bouw.eind() - nu);
                int w = Math.max(44, font.width(t) + 24), x = (int) p[0] - w / 2, y = (int) p[1] - 9;
                Teken.chip(ui.g, x, y, x + w, y + 17);
                ui.item(Ui.BOUWER, x + 1, y);
                ui.tekst(t, x + 18, y + 3, 0xFF7A2848);
                Teken.balk(ui.g, x + 18, y + 12, x + w - 3, y + 15, bouw.voortgang(nu), 0xFFF2C14E);
            }
        }

        for (Gebouw geb : b.gebouwen) {
            // Een afgeronde zaak bij het detectivebureau: een klikbaar vergrootglas.
            if (b.zaakKlaar && geb.type == GebouwType.DETECTIVEBUREAU && geb.level > 0) {
                double[] p = Overzicht.projecteer(new Vec3(o.getX() + geb.x + geb.b() / 2.0, Overzicht.grondY() + geb.type.hoogte(geb.level) + 0.8, o.getZ() + geb.z + geb.d() / 2.0), width, height);
                if (p != null && p[1] > 66.0) {
                    int x = (int) p[0] - 11, y = (int) p[1] - 10;
                    boolean op = ui.op(x, y, x + 22, y + 20);
                    Teken.rond(ui.g, x, y + 1, x + 22, y + 19, 0x50501830, 4);
                    Teken.rond(ui.g, x, y, x + 22, y + 18, 0xFFF2C14E, 4);
                    Teken.rond(ui.g, x + 1, y + 1, x + 21, y + 17, op && eigen() ? 0xFFFFFFFF : 0xFFFFF6FA, 3);
                    ui.g.fill(x + 9, y + 18, x + 13, y + 20, 0xFFF2C14E);
                    ui.item(vergrootglas(), x + 3, y + 1);
                    final int id = geb.id;
                    // Visitors get the zone with a null action, so the tooltip still shows but
                    // clicking does nothing.
                    ui.klik(x, y, x + 22, y + 20, eigen() ? () -> ErfenisClient.stuur(ErfenisPayloads.Actie.op(17, id)) : null,
                            List.of(Component.translatable("erfenis.ui.zaak_klaar").withStyle(ChatFormatting.BOLD),
                                    Component.translatable("erfenis.ui.zaak_klaar_uitleg").withColor(0xFFB0708A)));
                }
            }

            // Only producing, built buildings with at least one finished item get a pickup bubble.
            if (!geb.type.maakt() || geb.level <= 0 || geb.klaar() < 1) continue;
            Recept r = Productie.recept(geb);
            double cx = o.getX() + geb.x + geb.b() / 2.0;
            double cz = o.getZ() + geb.z + geb.d() / 2.0;
            double top = Overzicht.grondY() + geb.type.hoogte(geb.level) + 0.8;
            double[] p = Overzicht.projecteer(new Vec3(cx, top, cz), width, height);
            if (p == null || p[1] <= 66.0) continue;
            // A full building gets the accent border and the stem colour. The tooltip adds a
            // warning line for it.
            boolean vol = geb.vol();
            // The number is the rounded-down buffer amount of the recipe's output.
            String t = Ui.getal((long) Math.floor(geb.inBuffer(r.uit())));
            int w = font.width(t) + 24, x = (int) p[0] - w / 2, y = (int) p[1] - 10;
            boolean op = ui.op(x, y, x + w, y + 20);
            Teken.rond(ui.g, x, y + 1, x + w, y + 19, 0x50501830, 4);
            Teken.rond(ui.g, x, y, x + w, y + 18, vol ? 0xFFF2C14E : 0xFFD27A9C, 4);
            Teken.rond(ui.g, x + 1, y + 1, x + w - 1, y + 17, op && eigen() ? 0xFFFFFFFF : 0xFFFFF6FA, 3);
            ui.g.fill(x + w / 2 - 2, y + 18, x + w / 2 + 2, y + 20, vol ? 0xFFF2C14E : 0xFFD27A9C);
            ui.item(Ui.icoon(r.uit()), x + 2, y + 1);
            ui.tekst(t, x + 19, y + 5, 0xFF7A2848);
            final int id = geb.id;
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable("erfenis.ui.ophalen").withStyle(ChatFormatting.BOLD));
            tip.add(Component.translatable("erfenis.ui.mandje", Ui.getal(geb.klaar()),
                    Ui.getal(Math.round(Productie.bufferCap(geb))), Productie.bufferUren(geb.level)));
            if (vol) tip.add(Component.translatable("erfenis.ui.mandje_vol").withColor(0xFFE06C7E));
            // Clicking sends the pickup action for this one building. "Collect all" in
            // `linkerKnoppen` covers every building at once.
            ui.klik(x, y, x + w, y + 20, eigen() ? () -> ErfenisClient.stuur(ErfenisPayloads.Actie.op(6, id)) : null, tip);
        }
    }

    private static ItemStack vergrootglas;

    /**
     * Created on first use and then reused for every later frame.
     */
    private static ItemStack vergrootglas() {
        if (vergrootglas == null)
            vergrootglas = new ItemStack(SherlockFeature.VERGROOTGLAS.get());
        return vergrootglas;
    }

    private void bovenbalk(Ui ui, Base b, long nu) {
        // Linksboven: van wie is deze stad.
        Component titel = b.npc ? Component.translatable("erfenis.ui.dorp", b.naam)
                : Component.translatable("erfenis.ui.van", b.naam);
        // A visitor sees the viewing-only subtitle; the owner sees a subtitle only while
        // `ErfenisClient.snel` is on. With no subtitle the block is 20 pixels tall instead of 30.
        Component sub = eigen() ? (ErfenisClient.snel ? Component.translatable("erfenis.ui.snel") : null)
                : Component.translatable("erfenis.ui.kijken");
        int w = Math.max(ui.font.width(titel) + 16, sub == null ? 0 : ui.font.width(sub) + 16);
        int h = sub == null ? 20 : 30;
        Teken.paneel(ui.g, 6, 6, 6 + w, 6 + h);
        ui.tekst(titel.copy().withStyle(ChatFormatting.BOLD), 14, 12, 0xFF7A2848);
        if (sub != null) ui.tekst(sub, 14, 23, eigen() ? 0xFFE06C7E : 0xFFB0708A);

        // Registers the title block as a zone with no tooltip, in the same `klikken` list the
        // clicks are tested against.
        ui.vlak(6, 6, 6 + w, 6 + h, null);

        // Onder dat blok, links: navigatie (en bij eigen stad de grote acties).
        int by = 6 + h + 4;
        Component sluit = Component.translatable("erfenis.ui.sluiten");
        Component terug = Component.translatable("erfenis.ui.terug");
        int w1 = ui.font.width(sluit) + 12, w2 = ui.font.width(terug) + 12;
        ui.knop(sluit, 6, by, 6 + w1, by + 14, true, 0xFFD27A9C, this::onClose, null);
        // Closes everything before sending the request, so the screen is gone before any reply
        // arrives.
        ui.knop(terug, 10 + w1, by, 10 + w1 + w2, by + 14, true, 0xFFB98AA6, () -> {
            sluitAlles();
            ErfenisClient.stuur(ErfenisPayloads.Actie.simpel(8));
        }, null);
        Component kaartKnop = Component.translatable("erfenis.ui.wereldkaart");
        int kx = 14 + w1 + w2, w3 = ui.font.width(kaartKnop) + 12;
        ui.knop(kaartKnop, kx, by, kx + w3, by + 14, true, 0xFF7FA8D8, () -> {
            sluitAlles();
            KaartClient.open(() ->
                    ErfenisClient.stuur(ErfenisPayloads.Actie.simpel(0)));
        }, null);

        // A visitor gets a button to go to their own city. The owner gets the column of action
        // buttons 20 pixels below the row instead.
        if (!eigen()) {
            Component naarEigen = Component.translatable("erfenis.ui.naar_eigen");
            int ex = kx + w3 + 4, w4 = ui.font.width(naarEigen) + 12;
            ui.knop(naarEigen, ex, by, ex + w4, by + 14, true, 0xFF3F9A62, () -> {
                sluitAlles();
                ErfenisClient.stuur(ErfenisPayloads.Actie.op(7, 1));
            }, null);
        } else {
            linkerKnoppen(ui, b, by + 20);
        }

        // Rechtsboven: stat-chips, van rechts naar links.
        int x = width - 6;
        List<Component> bouwerTip = new ArrayList<>();
        bouwerTip.add(Component.translatable("erfenis.ui.bouwers", b.bouwen.size(), b.bouwers()).withStyle(ChatFormatting.BOLD));
        // Finds the job that ends first. Its remaining time is shown in the chip text and its
        // progress in the chip bar.
        long eerste = Long.MAX_VALUE; Base.Bouw eersteBouw = null;
        for (Base.Bouw bouw : b.bouwen) {
            Component wat;
            if (bouw.soort() == 1) {
                wat = Component.translatable("erfenis.ui.job_plukje");
            } else {
                Gebouw bg = b.gebouw(bouw.ref());
                wat = bg == null ? Component.literal("?")
                        : Component.translatable(bg.type.naamKey())
                        .append(" → ").append(Component.translatable("erfenis.ui.level", bouw.naar()));
            }
            bouwerTip.add(Component.literal("• ").append(wat).append(" · " + Teken.tijd(bouw.eind() - nu)));
            if (bouw.eind() < eerste) { eerste = bouw.eind(); eersteBouw = bouw; }
        }
        if (b.vrijeBouwers() > 0) bouwerTip.add(Component.translatable("erfenis.ui.bouwers_vrij", b.vrijeBouwers()).withColor(0xFF3F9A62));
        // With no jobs, the chip shows the all-free text and no bar, because `eersteBouw` stays
        // null and -1 is passed.
        Component bouwer = b.bouwen.isEmpty() ? Component.translatable("erfenis.ui.bouwer_vrij")
                : Component.literal(b.bouwen.size() + "/" + b.bouwers() + " · " + Teken.tijd(eerste - nu));
        x = chip(ui, x, Ui.BOUWER, bouwer, b.vrijeBouwers() > 0 ? 0xFF3F9A62 : 0xFF7A2848,
                eersteBouw != null ? eersteBouw.voortgang(nu) : -1, 0xFFF2C14E, bouwerTip, null);

        Gebouw hoeve = b.hoeve();
        x = chip(ui, x, GebouwType.HOEVE.icoon(), Component.translatable("erfenis.ui.level", b.hoeveLevel()),
                0xFF7A2848, -1, 0, List.of(
                        Component.translatable("erfenis.gebouw.hoeve").withStyle(ChatFormatting.BOLD),
                        Component.translatable("erfenis.ui.klik_hoeve").withColor(0xFFB0708A)),
                hoeve == null ? null : () -> kies(hoeve.id, -1, -1));

        x = chip(ui, x, Ui.KNUS, Component.literal(Ui.getal(b.knusheid())),
                0xFF7A2848, -1, 0, knusTip(b), eigen() ? () -> { decoTab = true; kies(-1, -1, -1); } : null);

        List<Component> bewTip = new ArrayList<>();
        bewTip.add(Component.translatable("erfenis.ui.bewoners").withStyle(ChatFormatting.BOLD));
        bewTip.add(Component.translatable("erfenis.ui.werkplekken", b.werkplekken()));
        if (b.volgendeIntrek > 0) bewTip.add(Component.translatable("erfenis.ui.intrek_over", Teken.tijd(b.volgendeIntrek - nu)).withColor(0xFFB0708A));
        else if (b.bewoners >= b.maxBewoners()) bewTip.add(Component.translatable("erfenis.ui.bouw_hutjes").withColor(0xFFB0708A));
        x = chip(ui, x, Ui.BEWONER, Component.literal(b.bewoners + "/" + b.maxBewoners()), 0xFF7A2848, -1, 0, bewTip, null);

        int cap = b.opslag(), vol = b.opslagGebruikt();
        // Text turns red when storage is full. `cap <= 0` gives an empty bar, which avoids
        // dividing by zero.
        x = chip(ui, x, Ui.OPSLAG, Component.literal(Ui.getal(vol) + "/" + Ui.getal(cap)),
                vol >= cap ? 0xFFE06C7E : 0xFF7A2848, cap <= 0 ? 0 : (float) vol / cap, 0xFFD27A9C,
                List.of(Component.translatable("erfenis.ui.opslag").withStyle(ChatFormatting.BOLD),
                        Component.translatable("erfenis.ui.klik_opslag").withColor(0xFFB0708A)),
                () -> open(new Vensters.Opslag()));

        int gcap = b.guhldenCap();
        // Same layout as the storage chip, but there is no click action, and the result is not
        // needed because this is the leftmost chip.
        chip(ui, x, Ui.GUHLDEN, Component.literal("\u0191 " + Ui.getal(b.guhlden) + "/" + Ui.getal(gcap)), b.guhlden >= gcap ? 0xFFE06C7E : 0xFF7A2848,
                gcap <= 0 ? 0 : (float) b.guhlden / gcap, 0xFFF2C14E,
                List.of(Component.translatable("erfenis.ui.guhlden").withStyle(ChatFormatting.BOLD),
                        Component.translatable("erfenis.ui.guhlden_uitleg", Ui.getal(gcap)).withColor(0xFFB0708A)), null);
    }

    /** Wat je eraan hebt, en wat er nog bij kan. */
    private static List<Component> knusTip(Base b) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.translatable("erfenis.ui.knusheid").withStyle(ChatFormatting.BOLD));
        tip.add(Component.translatable("erfenis.ui.knus_uitleg").withColor(0xFFB0708A));
        tip.add(Component.translatable("erfenis.decowinkel.knus_delen",
                Knusheid.gebouwen(b), Knusheid.paden(b), Knusheid.deco(b)));
        int v = Knusheid.volgende(Math.max(b.knusRecord, b.knusheid()));
        if (v > 0) tip.add(Component.translatable("erfenis.decowinkel.knus_volgende", Ui.getal(v))
                .withColor(0xFF3F9A62));
        if (eigen()) tip.add(Component.translatable("erfenis.decowinkel.knus_klik").withColor(0xFFB0708A));
        return tip;
    }

    /**
     * One button every 17 pixels (14 high plus a gap). The deco, loket and loges buttons appear
     * only when their condition holds, so the ones after them move up.
     */
    private void linkerKnoppen(Ui ui, Base b, int y) {
        int x0 = 6, x1 = 86;
        ui.knop(Component.translatable("erfenis.ui.opslag"), x0, y, x1, y + 14, true, 0xFFC8A060, () -> open(new Vensters.Opslag()), null);
        y += 17;
        ui.knop(Component.translatable("erfenis.ui.naar_huis"), x0, y, x1, y + 14, true, 0xFF7FA8D8, () -> open(new Vensters.NaarHuis()),
                List.of(Component.translatable("erfenis.ui.naar_huis_tip")));
        y += 17;
        int klaar = 0;
        // Sums the finished items of every producing building. The collect-all button is disabled
        // at 0, and the tooltip shows the total.
        for (Gebouw g : b.gebouwen) klaar += g.type.maakt() ? g.klaar() : 0;
        ui.knop(Component.translatable("erfenis.ui.alles_ophalen"), x0, y, x1, y + 14, klaar > 0, 0xFFF2C14E,
                () -> ErfenisClient.stuur(ErfenisPayloads.Actie.simpel(20)), List.of(Component.translatable("erfenis.ui.alles_ophalen_tip", klaar)));
        y += 17;
        // The deco button appears once there is anything in deco storage or placed. Its label
        // counts only the stored pieces.
        if (!b.decoOpslag.isEmpty() || !b.deco.isEmpty()) {
            int n = 0;
            for (int v : b.decoOpslag.values()) n += v;
            ui.knop(Component.translatable("erfenis.ui.deco_knop", n), x0, y, x1, y + 14, true, 0xFF9FC98A, () -> open(new Vensters.Deco()),
                    List.of(Component.translatable("erfenis.ui.deco_tip")));
            y += 17;
        }
        if (b.besteLevel(GebouwType.LOKET) > 0) {
            ui.knop(Component.translatable("erfenis.ui.loket"), x0, y, x1, y + 14, true, 0xFFC8A060, () -> open(new Vensters.Loket()), null);
            y += 17;
        }
        if (b.besteLevel(GebouwType.GUHPENSION) > 0) {
            ui.knop(Component.translatable("erfenis.ui.loges"), x0, y, x1, y + 14, true, 0xFFE07FA8,
                    () -> ErfenisClient.stuur(new ErfenisPayloads.Actie(19, 0, 0, 0, 0, 0, 0, "")), null);
        }
    }

    /** Een stat-chip in de rechterbovenbalk; geeft de x links ervan terug. */
    private int chip(Ui ui, int rechts, ItemStack icoon, Component tekst, int kleur,
                     float deel, int balkKleur, List<Component> tip, @Nullable Runnable klik) {
        int w = font.width(tekst) + 26, x = rechts - w, y = 6;
        Teken.chip(ui.g, x, y, rechts, y + 20);
        if (klik != null && ui.op(x, y, rechts, y + 20)) Teken.rond(ui.g, x + 1, y + 1, rechts - 1, y + 19, 0xFFFFFFFF, 3);
        ui.item(icoon, x + 3, y + 2);
        // Without a bar (`deel` below 0) the text is moved down to sit in the middle.
        ui.tekst(tekst, x + 21, y + (deel >= 0 ? 4 : 6), kleur);
        if (deel >= 0) Teken.balk(ui.g, x + 21, y + 14, rechts - 4, y + 17, deel, balkKleur);
        ui.klik(x, y, rechts, y + 20, klik, tip);
        return x - 4;
    }

    private void winkel(Ui ui, Base b) {
        // Hoeve level decides which types are unlocked and their `maxAantal`.
        int h = b.hoeveLevel();
        List<GebouwType> types = new ArrayList<>();
        for (GebouwType t : GebouwType.values())
            if (t.familie == tab && t != GebouwType.HOEVE) types.add(t);

        // Room for at least 5 cards. The panel is the widest of the card row, the tab row (each
        // family plus the deco tab at 64 pixels) and, on the deco tab, the deco bar. For example 6
        // types give 6*62 + 5*4 + 12 = 404.
        int gap = 4, n = Math.max(types.size(), 5);
        int totaal = Math.max(Math.max(n * SHOP_W + (n - 1) * gap + 12,
                (GebouwType.Familie.values().length + 1) * 64 + 12),
                decoTab ? DecoBalk.breedte() : 0);
        int x0 = (width - totaal) / 2;
        int y0 = height - SHOP_H - 12;

        // Familie-tabs; de open tab staat iets hoger.
        int tx = x0 + 6;
        for (GebouwType.Familie f : GebouwType.Familie.values()) {
            Component naam = Component.translatable(f.naamKey());
            int tw = SHOP_W;
            // A family tab counts as open only when it is the current `tab` and the deco tab is
            // not showing. Closed tabs sit 2 pixels lower.
            boolean open = f == tab && !decoTab;
            int ty = y0 - TAB_H + (open ? 0 : 2);
            Teken.rond(ui.g, tx, ty, tx + tw, y0 + 4, open ? 0xFFD27A9C : 0xFFF7B6CB, 3);
            Teken.rond(ui.g, tx + 1, ty + 1, tx + tw - 1, y0 + 4, open ? 0xFFFFF6FA : (ui.op(tx, ty, tx + tw, y0) ? 0xFFFFF6FA : 0xFFF3E4EB), 3);
            // Stipje als er in deze familie nog iets bij gebouwd kan worden.
            boolean nieuw = false;
            // The dot shows when any non-hoeve type of this family is below its maximum for the
            // current hoeve level.
            for (GebouwType t : GebouwType.values())
                nieuw |= t.familie == f && t != GebouwType.HOEVE && b.aantal(t) < t.maxAantal(h);
            ui.passend(naam, tx + 5, ty + 3, tw - (nieuw ? 14 : 8), open ? 0xFF7A2848 : 0xFFB0708A);
            if (nieuw) ui.g.fill(tx + tw - 8, ty + 4, tx + tw - 4, ty + 8, 0xFF6CC08A);
            // Switching to a family tab cancels tile drawing and deco buying. Placing from
            // storage, moving, and building placement carry on.
            ui.klik(tx, ty, tx + tw, y0, () -> { tab = f; decoTab = false; if (modus == Modus.TREK || (modus == Modus.DECO && decoKoop)) modus = Modus.KIJKEN; },
                    nieuw ? List.of(Component.translatable("erfenis.ui.tab_nieuw")) : null);
            tx += tw + 2;
        }

        // De deco-tab.
        Component naam = Component.translatable("erfenis.decowinkel.tab");
        int tw = SHOP_W, ty = y0 - TAB_H + (decoTab ? 0 : 2);
        Teken.rond(ui.g, tx, ty, tx + tw, y0 + 4, decoTab ? 0xFF3F9A62 : 0xFF9FC98A, 3);
        Teken.rond(ui.g, tx + 1, ty + 1, tx + tw - 1, y0 + 4, decoTab ? 0xFFFFF6FA : (ui.op(tx, ty, tx + tw, y0) ? 0xFFF6FFF2 : 0xFFE9F3E4), 3);
        ui.item(Ui.KNUS, tx + 3, ty + 2, 0.625f);
        ui.passend(naam, tx + 15, ty + 3, tw - 19, decoTab ? 0xFF7A2848 : 0xFFB0708A);
        ui.klik(tx, ty, tx + tw, y0, () -> decoTab = true,
                List.of(Component.translatable("erfenis.decowinkel.tab_tip").withColor(0xFFB0708A)));

        // The panel itself is registered as a zone after the tabs and before the cards.
        Teken.paneel(ui.g, x0, y0, x0 + totaal, y0 + SHOP_H + 8);
        ui.vlak(x0, y0, x0 + totaal, y0 + SHOP_H + 8, null);

        // The deco tab hands the panel to `DecoBalk` and skips the building cards.
        if (decoTab) {
            DecoBalk.kaarten(ui, this, b, x0, y0, totaal);
            return;
        }

        int x = x0 + 6;
        for (GebouwType t : types) {
            Base.Fout f = b.kanKopen(t);
            // Locked types get a lock icon over their own icon and show "H" plus the level they
            // need.
            boolean slot = h < t.opent;
            boolean gekozen = modus == Modus.PLAATSEN && plaatsType == t;
            boolean op = ui.op(x, y0 + 4, x + SHOP_W, y0 + 4 + SHOP_H);

            int y = y0 + 4;
            Teken.rond(ui.g, x, y, x + SHOP_W, y + SHOP_H, gekozen ? 0xFFF2C14E : (op ? 0xFFD27A9C : 0xFFF7B6CB), 3);
            Teken.rond(ui.g, x + 1, y + 1, x + SHOP_W - 1, y + SHOP_H - 1, f == null ? (op ? 0xFFFFFFFF : 0xFFFFF0F5) : 0xFFEDE3E8, 3);

            ui.item(t.icoon(), x + 4, y + 3);
            if (slot) {
                ui.g.fill(x + 4, y + 3, x + 20, y + 19, 0xA0EDE3E8);
                ui.item(Ui.SLOT, x + 8, y + 7, 0.5f);
            }
            // Hoeveel er al staan, rechtsboven.
            String telling = b.aantal(t) + "/" + t.maxAantal(h);
            ui.tekst(telling, x + SHOP_W - 4 - font.width(telling), y + 7, 0xFFB0708A);
            ui.passend(Component.translatable(t.naamKey()), x + 3, y + 22, SHOP_W - 6, f == null ? 0xFF7A2848 : 0xFFB0708A);

            // Prijs of reden waarom het niet kan
            Prijzen.Prijs p = b.prijsNieuw(t);
            String regel;
            int kleur;
            if (slot) {
                regel = "H" + t.opent;
                kleur = 0xFFE06C7E;
            } else if (f != null && ("erfenis.fout.slot".equals(f.key()) || "erfenis.fout.limiet".equals(f.key()))) {
                regel = "erfenis.fout.slot".equals(f.key()) ? "H" + f.args()[0] : "max";
                kleur = 0xFFB0708A;
            } else {
                regel = p.guhlden() == 0 ? "gratis!" : "\u0191" + Ui.getal(p.guhlden());
                // A price of 0 reads "gratis!". The price turns red when `guhlden` cannot cover
                // it.
                kleur = b.guhlden >= p.guhlden() ? 0xFF7A2848 : 0xFFE06C7E;
            }
            ui.tekst(regel, x + (SHOP_W - font.width(regel)) / 2, y + 34, kleur);

            // De tip: wat het doet, hoe groot, en wat het kost.
            List<Component> tip = new ArrayList<>();
            tip.add(Component.translatable(t.naamKey()).withStyle(ChatFormatting.BOLD));
            // The explanation is wrapped at 190 pixels, and each line is flattened to plain text
            // by `stuk` before it gets the muted colour.
            for (FormattedCharSequence r : font.split(Component.translatable(t.uitlegKey()), 190))
                tip.add(Component.literal(stuk(r)).withColor(0xFFB0708A));
            tip.add(Component.translatable("erfenis.ui.maat", t.breedte, t.diepte));
            if (slot) tip.add(Component.translatable("erfenis.fout.slot", t.opent).withColor(0xFFE06C7E));
            else {
                tip.add(prijsTekst(p));
                // Build time shows as 0 while `ErfenisClient.snel` is on.
                tip.add(Component.translatable("erfenis.ui.tijd", Ui.duur(ErfenisClient.snel ? 0L : p.tijdMs())));
                if (f != null) tip.add(ErfenisClient.tekst(f.key(), List.of(f.args())).copy().withColor(0xFFE06C7E));
            }
            GebouwType type = t;
            ui.klik(x, y, x + SHOP_W, y + SHOP_H, () -> kiesType(type), tip);
            x += SHOP_W + gap;
        }
    }

    /**
     * Builds "kost" followed by the money, then each good as "amount name" separated by commas,
     * then the extra item with " + ". For example 50 money and 3 of one good gives "kost Ƒ50, 3
     * …". With nothing at all it returns the free text.
     */
    static Component prijsTekst(Prijzen.Prijs p) {
        MutableComponent t = Component.translatable("erfenis.ui.kost").append(" ");
        boolean iets = false;
        if (p.guhlden() > 0) { t.append("\u0191" + Ui.getal(p.guhlden())); iets = true; }
        for (var e : p.goederen().entrySet()) {
            t.append(iets ? ", " : "").append(e.getValue() + " ").append(Component.translatable(e.getKey().naamKey()));
            iets = true;
        }
        if (!p.hoofdwereld().isEmpty()) {
            t.append(iets ? " + " : "").append(Component.translatable("erfenis.ui.hoofdwereld_spul"));
            iets = true;
        }
        return iets ? t : Component.translatable("erfenis.ui.gratis");
    }

    /** De platte tekst van een regel, zonder opmaak. */
    private static String stuk(FormattedCharSequence seq) {
        // Collects only the code points and drops all style, so the line can be recoloured.
        StringBuilder sb = new StringBuilder();
        seq.accept((i, s, cp) -> { sb.appendCodePoint(cp); return true; });
        return sb.toString();
    }

    /**
     * Clicking the type already being placed cancels placement. A type that cannot be bought gives
     * a toast and leaves the mode unchanged.
     */
    private void kiesType(GebouwType t) {
        Base b = base();
        if (b == null) return;
        if (modus == Modus.PLAATSEN && plaatsType == t) {
            modus = Modus.KIJKEN;
            return;
        }
        Base.Fout f = b.kanKopen(t);
        if (f != null) {
            toast(ErfenisClient.tekst(f.key(), List.of(f.args())), false);
            return;
        }
        modus = Modus.PLAATSEN;
        plaatsType = t;
        plaatsRot = 0;
        // Starting placement resets the rotation and clears all selections.
        kies(-1, -1, -1);
    }

    private void hulp(Ui ui) {
        // Deco mode has three hints: moving, buying and placing from storage. Trek has two: eraser
        // and drawing.
        String key = switch (modus) {
            case PLAATSEN -> "erfenis.ui.hulp_plaats";
            case VERPLAATSEN -> "erfenis.ui.hulp_verplaats";
            case DECO -> decoVan != null ? "erfenis.decowinkel.hulp_verplaats"
                    : decoKoop ? "erfenis.decowinkel.hulp_koop" : "erfenis.ui.hulp_deco";
            case TREK -> gum ? "erfenis.decowinkel.hulp_gum" : "erfenis.decowinkel.hulp_trek";
            default -> "erfenis.ui.hulp";
        };
        Component t = Component.translatable(key);
        // For the owner the hint sits above the shop tabs; for visitors it sits 18 pixels from the
        // bottom.
        int w = font.width(t) + 12, y = eigen() ? height - SHOP_H - TAB_H - 30 : height - 18, x = (width - w) / 2;
        Teken.rond(ui.g, x, y, x + w, y + 13, modus == Modus.KIJKEN ? 0x90402030 : 0xC0D27A9C, 3);
        ui.tekst(t, x + 6, y + 3, 0xFFFFFFFF);
    }

    private void toasts(Ui ui) {
        // Uses wall-clock millis, the same clock `toast` used when it set `tot`.
        long nu = System.currentTimeMillis();
        toasts.removeIf(t -> t.tot() < nu);
        int y = 34;
        for (Toast t : toasts) {
            // Toasts stack from y 34 down in steps of 19, centred, and never wider than the screen
            // minus 200.
            int w = Math.min(width - 200, font.width(t.tekst()) + 16), x = (width - w) / 2;
            Teken.rond(ui.g, x, y + 1, x + w, y + 17, 0x50501830, 3);
            Teken.rond(ui.g, x, y, x + w, y + 16, t.goed() ? 0xFF3F9A62 : 0xFFE06C7E, 3);
            Teken.rond(ui.g, x + 1, y + 1, x + w - 1, y + 15, 0xFFFFF6FA, 3);
            ui.passend(t.tekst(), x + 8, y + 4, w - 16, t.goed() ? 0xFF3F9A62 : 0xFFE06C7E);
            y += 19;
        }
    }

    // --- Invoer ---

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Raw key codes: 256 is ESC, and 81, 69 and 82 are Q, E and R.
        int k = event.key();
        // ESC undoes one layer at a time: the window, then the mode, then the selection, and only
        // then closes the screen.
        if (k == 256) { // ESC
            if (venster != null) venster = null;
            else if (modus != Modus.KIJKEN) stopModus();
            else if (geselecteerd >= 0 || selPlukje >= 0 || selKavel >= 0 || selDeco != null) kies(-1, -1, -1);
            else onClose();
            return true;
        }
        // Met een open venster doet de stad niets met toetsen.
        if (venster != null) return true;
        // Q and E rotate the camera in opposite directions through `Overzicht.draai`.
        if (k == 81) { Overzicht.draai(-1); return true; } // Q
        if (k == 69) { Overzicht.draai(1); return true; }  // E
        // R turns the building ghost or the deco ghost, depending on the mode. In other modes it
        // falls through to the later checks.
        if (k == 82 && modus == Modus.PLAATSEN) { plaatsRot = (plaatsRot + 1) & 3; return true; } // R
        if (k == 82 && modus == Modus.DECO) { decoRot = (decoRot + 1) & 3; return true; }
        // The same key binding that opens the screen also closes it.
        if (ErfenisClient.TOETS.matches(event)) { onClose(); return true; }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        // A right click undoes one step (window, then mode, then selection) but never closes the
        // screen.
        if (event.button() == 1) { // rechts: een stap terug
            if (venster != null) { venster = null; return true; }
            if (modus != Modus.KIJKEN) stopModus();
            else kies(-1, -1, -1);
            return true;
        }
        // Other buttons are consumed without doing anything.
        if (event.button() != 0) return true;

        // Knoppen gaan altijd voor, de bovenste eerst
        for (int i = klikken.size() - 1; i >= 0; i--) {
            Ui.Klik k = klikken.get(i);
            if (k.op(mx, my)) {
                if (k.actie() != null) {
                    k.actie().run();
                    Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f, 0.5f));
                }
                return true;
            }
        }
        // While a window is open, a click that hits no zone is ignored.
        if (venster != null) return true;
        // Een klik op de stad; wat ermee gebeurt beslist mouseReleased.
        ingedrukt = true;
        gesleept = false;
        startX = vorigX = mx;
        startY = vorigY = my;
        kijkOnderMuis(mx, my);
        // A building can be dragged only when the press lands on the building that is already
        // selected, in KIJKEN mode, in the player's own city.
        sleepKandidaat = modus == Modus.KIJKEN && eigen() && hoverGebouw != null && hoverGebouw.id == geselecteerd;
        sleepDeco = modus == Modus.KIJKEN && eigen() && hoverDeco != null && hoverDeco.equals(selDeco);

        // Trekken begint direct op de tegel waar je op drukt.
        if (modus == Modus.TREK && eigen()) {
            trekt = true;
            streek.clear();
            laatstX = laatstZ = -1000;
            if (hoverOpPlot) { streek.add(new int[]{hoverX, hoverZ}); laatstX = hoverX; laatstZ = hoverZ; }
        }
        return true;
    }

    /**
     * Leaves `plaatsType`, `decoId` and `trekSoort` in place. Each start method sets the fields it
     * needs again.
     */
    private void stopModus() {
        modus = Modus.KIJKEN;
        streek.clear();
        trekt = false;
        decoVan = null;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drags without a recorded left press are consumed and ignored.
        if (!ingedrukt || event.button() != 0) return true;
        double mx = event.x();
        double my = event.y();

        if (modus == Modus.TREK && trekt) {
            kijkOnderMuis(mx, my);
            // A tile is added only when the mouse has entered a new on-plot tile and the stroke is
            // below 600. `Paden.stap` fills the tiles between the last and current tile, skipping
            // any off the plot.
            if (hoverOpPlot && (hoverX != laatstX || hoverZ != laatstZ) && streek.size() < 600) {
                if (laatstX < -100) streek.add(new int[]{hoverX, hoverZ});
                else for (int[] t : Paden.stap(laatstX, laatstZ, hoverX, hoverZ))
                    if (Plot.opPlot(t[0], t[1]) && streek.size() < 600) streek.add(t);
                laatstX = hoverX;
                laatstZ = hoverZ;
            }
            vorigX = mx; vorigY = my;
            return true;
        }

        // Past 4 pixels the press becomes a drag. A press on the selected building or deco turns
        // into moving it; any other press pans the camera.
        if (!gesleept && (Math.abs(mx - startX) > 4 || Math.abs(my - startY) > 4)) {
            gesleept = true;
            if (sleepKandidaat) {
                verplaatsStart(geselecteerd);
                sleepVerplaats = true;
            } else if (sleepDeco && selDeco != null) {
                decoVerplaatsStart(selDeco);
                sleepVerplaats = true;
            }
        }
        if (gesleept && !sleepVerplaats) {
            // Slepen schuift de camera met de vloer mee.
            Vec3 a = Overzicht.grond(vorigX, vorigY, width, height);
            Vec3 b = Overzicht.grond(mx, my, width, height);
            if (a != null && b != null) Overzicht.schuif(a.x - b.x, a.z - b.z);
        }
        vorigX = mx;
        vorigY = my;
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ignored unless it ends a left press that `mouseClicked` recorded on the city.
        if (event.button() != 0 || !ingedrukt) return true;
        ingedrukt = false;
        Base b = base();
        if (b == null) return true;
        // Hover is recomputed at the release point, because drops and clicks act on the tile under
        // the mouse now.
        kijkOnderMuis(event.x(), event.y());

        if (modus == Modus.TREK && trekt) {
            trekt = false;
            trekLos(b);
            return true;
        }
        // Ending a drag-move tries to drop the item. If the drop fails, deco mode is fully stopped
        // and a building move falls back to KIJKEN, so a failed drag does not leave a ghost
        // behind.
        if (sleepVerplaats) { // het slepen was het verplaatsen; nu loslaten
            sleepVerplaats = false;
            if (modus == Modus.DECO) { if (!decoKlik(b)) stopModus(); }
            else if (!verplaats(b)) modus = Modus.KIJKEN;
            return true;
        }
        // A camera pan ends here without counting as a click.
        if (gesleept) return true;
        switch (modus) {
            // In the click modes other than KIJKEN, the release acts on the hover tile; a failed
            // move or deco click only shows a toast and keeps the mode.
            case VERPLAATSEN -> { verplaats(b); return true; }
            case DECO -> { decoKlik(b); return true; }
            case PLAATSEN -> {
                // The footprint is centred on the mouse with `voetX`/`voetZ`, checked locally
                // first, and sent only when `kanPlaatsen` returns null.
                if (plaatsType == null || !hoverOpPlot) return true;
                int w = plaatsType.b(plaatsRot), h = plaatsType.d(plaatsRot);
                int x = voetX(w), z = voetZ(h);
                Base.Fout f = b.kanPlaatsen(plaatsType, x, z, plaatsRot);
                if (f != null) { toast(ErfenisClient.tekst(f.key(), List.of(f.args())), false); return true; }
                ErfenisClient.stuur(new ErfenisPayloads.Actie(1, 0, x, z, 0, 0, plaatsRot, plaatsType.id));
                // Placement ends after one successful send, while deco placement from storage can
                // go on.
                modus = Modus.KIJKEN;
                return true;
            }
            case KIJKEN -> {
                // Priority when clicking the city: building, deco, plukje, kavel. A click on
                // anything else clears the selection.
                if (hoverGebouw != null) kies(hoverGebouw.id, -1, -1);
                else if (hoverDeco != null) { var d = hoverDeco; kies(-1, -1, -1); selDeco = d; }
                else if (hoverPlukje(b) >= 0) kies(-1, hoverPlukje(b), -1);
                else if (hoverKavel(b) >= 0) kies(-1, -1, hoverKavel(b));
                else kies(-1, -1, -1);
                return true;
            }
        }
        return true;
    }

    private boolean decoKlik(Base b) {
        // Returns false without a piece or off the plot, and also after a local error toast.
        // `mouseReleased` only uses the result for drag drops.
        if (decoId == null || !hoverOpPlot) return false;
        int[] m = Base.decoMaat(decoId, decoRot);
        int x = voetX(m[0]), z = voetZ(m[1]);
        Base.Fout f = decoFout(b, x, z);
        if (f != null) { toast(ErfenisClient.tekst(f.key(), List.of(f.args())), false); return false; }
        if (decoVan != null) {
            // Verplaatsen: alleen sturen als plek of draaiing echt verandert.
            var van = decoVan;
            // A move is sent only if the position or rotation changed. The selection is set to the
            // new spot right away, rotation masked to 0 to 3, before the server answers.
            if (x != van.x() || z != van.z() || decoRot != van.rot())
                ErfenisClient.stuur(new ErfenisPayloads.Actie(21,
                        x, van.x(), van.z(), 5, z, decoRot, ""));
            stopModus();
            selDeco = new Base.Deco(van.id(), x, z, decoRot & 3);
            return true;
        }
        if (decoKoop) {
            // Vlag 1: kopen; vlag 2: met een decobon, alleen als er niets meer in de opslag ligt.
            int vlag = 1 | ((bonModus && b.decoOpslag.getOrDefault(decoId, 0) <= 0) ? 2 : 0);
            ErfenisClient.stuur(new ErfenisPayloads.Actie(21,
                    vlag, x, z, 2, 0, decoRot, decoId));
            // Laatste bon gebruikt: bonmodus en kopen stoppen.
            if ((vlag & 2) != 0 && b.decobonnen <= 1) {
                bonModus = false;
                modus = Modus.KIJKEN;
            }
            return true;
        }
        ErfenisClient.stuur(new ErfenisPayloads.Actie(21, 0, x, z, 0, 0, decoRot, decoId));
        // Stoppen zodra de opslag van dit stuk op is.
        if (b.decoOpslag.getOrDefault(decoId, 0) <= 1) modus = Modus.KIJKEN;
        return true;
    }

    /** De streek is losgelaten: gummen of leggen, na controle op kosten en fouten. */
    private void trekLos(Base b) {
        // The stroke is copied and cleared first, so it is gone whether or not anything is sent.
        List<int[]> l = new ArrayList<>(streek);
        streek.clear();
        if (l.isEmpty()) return;
        if (gum) {
            boolean iets = false;
            // The eraser sends the whole stroke, but only when at least one tile in it can be
            // erased.
            for (int[] t : l) iets |= Paden.gumbaar(b, t[0], t[1]);
            if (iets) ErfenisClient.stuur(new ErfenisPayloads.Actie(21, 0, 0, 0, 4, 0, 0, Paden.codeer(l)));
            return;
        }
        if (trekSoort == null) return;
        int[] k = Paden.kosten(b, trekSoort, l);
        // Nothing to place. The error toast is skipped when every tile already held this piece, so
        // redrawing an existing path gives no message.
        if (k[0] == 0) {
            // Alleen klagen als niet alles er al lag.
            boolean al = true;
            for (int[] t : l) {
                Base.Fout f = Paden.tegelFout(b, trekSoort, t[0], t[1]);
                al &= f != null && "erfenis.decowinkel.fout.al".equals(f.key());
            }
            if (!al) toast(Component.translatable("erfenis.decowinkel.fout.hier_niet"), false);
            return;
        }
        // With nothing from storage and not enough money for even one piece, the request is
        // refused locally with the unit price in the toast.
        if (k[2] == 0 && b.guhlden < DecoWinkel.stuk(trekSoort).prijs()) {
            toast(Component.translatable("erfenis.fout.guhlden", DecoWinkel.stuk(trekSoort).prijs()), false);
            return;
        }
        // The payload carries the soort and the encoded stroke joined by a colon.
        ErfenisClient.stuur(new ErfenisPayloads.Actie(21, 0, 0, 0, 3, 0, 0,
                trekSoort + ":" + Paden.codeer(l)));
    }

    /**
     * Returns false (keeping the mode) for a missing building, a mouse off the plot, or an invalid
     * target. Dropping a building on its own spot just ends the move without sending anything.
     */
    private boolean verplaats(Base b) {
        Gebouw g = b.gebouw(verplaatsId);
        if (g == null || !hoverOpPlot) return false;
        int x = voetX(g.b()), z = voetZ(g.d());
        if (x == g.x && z == g.z) {
            modus = Modus.KIJKEN;
            return true;
        }
        Base.Fout f = b.kanVerplaatsen(g.id, x, z);
        if (f != null) {
            toast(ErfenisClient.tekst(f.key(), List.of(f.args())), false);
            return false;
        }
        // After sending, the building is selected again so its panel stays open.
        ErfenisClient.stuur(new ErfenisPayloads.Actie(3, g.id, x, z, 0, 0, 0, ""));
        modus = Modus.KIJKEN;
        kies(g.id, -1, -1);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (venster != null) { venster.scrol(scrollY); return true; }
        if (paneelX0 >= 0 && mx >= paneelX0 && my >= 34 && my < paneelY1) { paneel.scrol(scrollY); return true; }
        // Boven een knop niet zoomen.
        for (Ui.Klik k : klikken) if (k.op(mx, my)) return true;
        Overzicht.zoom(scrollY);
        return true;
    }

    /**
     * `tot` is the wall-clock millisecond at which the toast expires. `goed` chooses the positive
     * or negative colour.
     */
    private record Toast(Component tekst, boolean goed, long tot) {}
}
