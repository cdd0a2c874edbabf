/*
 * Draws the client HUD inside the realm from server-pushed state and hides the vanilla bars it
 * replaces. init wires static receivers on KernPayloads that store the latest status, boss bar,
 * party list and tip, each stamped with the local tick counter klok. It also registers two GUI
 * layers: teken for the HUD above the hotbar, and tekenTitel for scene bars, black-out and titles
 * above everything. A client tick listener advances klok and starts delayed or queued titles, and
 * a pre-render listener cancels the covered layers. An optional Plaatser can move the built-in
 * parts and the panels added through voegToe, which are drawn after them in volgorde order.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.geluid.client.GeluidSpeler;
import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * De HUD binnen VADSrijk. Vanilla's levens-, pantser-, honger-, lucht- en ervaringsbalken
 * verdwijnen daar; vads, energie en de skills nemen hun plek in.
 */
public final class RijkHud {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private RijkHud() {
    }

    /**
     * Vanillalagen die binnen het rijk plaatsmaken
     * voor de eigen HUD.
     */
    private static final Set<Identifier> VERBORGEN = Set.of(VanillaGuiLayers.PLAYER_HEALTH,
            VanillaGuiLayers.ARMOR_LEVEL, VanillaGuiLayers.FOOD_LEVEL, VanillaGuiLayers.AIR_LEVEL,
            VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.CONTEXTUAL_INFO_BAR,
            VanillaGuiLayers.CONTEXTUAL_INFO_BAR_BACKGROUND, VanillaGuiLayers.VEHICLE_HEALTH);
    /**
     * Laatste HUD-status van de server.
     */
    @Nullable
    private static KernPayloads.Hud hud;
    /** Wanneer {@link #hud} voor het laatst bijkwam. */
    private static long hudTijd;
    /** Het generieke niveau, of 0 zonder status. */
    static int level() { return hud == null ? 0 : hud.generiek(); }

    /**
     * Null when no boss is shown: the receiver stores null for a negative entity id, and the tick
     * handler clears it outside the realm.
     */
    @Nullable
    private static KernPayloads.BaasBalk baas;
    /** De balk zakt glad naar de werkelijke HP, zodat een klap voelt. */
    private static float baasGetoond = -1f;

    /**
     * Replaced as a whole by each party packet; logging out resets it to an empty list.
     */
    private static List<KernPayloads.Lid> party = List.of();
    /**
     * klok value of the last party packet; party() stops drawing the list once it is more than 60
     * ticks old.
     */
    private static long partyTijd;

    /**
     * The current title; tekenTitel sets it back to null when its duration has passed, which also
     * lets a queued title take its place.
     */
    @Nullable
    private static Component titel;
    /**
     * Optional line under the title; when null only the title is drawn.
     */
    @Nullable
    private static Component onder;
    /**
     * Hoe lang de titel zichtbaar blijft, en de kleur van zijn streep.
     */
    private static int titelDuur;
    /**
     * Only the low 24 bits are used; tekenTitel supplies the alpha from the fade.
     */
    private static int titelKleur;
    /**
     * Een terugtelling voor een titel die later moet verschijnen.
     */
    private static int titelWacht;
    /**
     * klok tick at which the title started; -1 means a delayed title is still waiting and is
     * neither drawn nor counted as finished.
     */
    private static long titelStart = -1;
    /**
     * At most one pending title as {title, subtitle, ticks, colour}; a newer queued call
     * overwrites an older one.
     */
    @Nullable
    private static Object[] titelWachtrij;
    /**
     * Translation key of the current tip; ".titel" is appended to find its heading.
     */
    @Nullable
    private static String tip;
    /**
     * klok value when the tip arrived; all tip fading and its lifetime are measured from here.
     */
    private static long tipStart;
    /**
     * Client tick counter, incremented once per client tick; it is the only clock for titles, tips
     * and party staleness, and it is not reset on logout.
     */
    private static long klok;

    /**
     * Must be called once with the mod bus before payloads arrive. Otherwise the receivers stay
     * unset and the layers are never registered.
     */
    static void init(IEventBus modBus) {
        // The whole status is replaced, not merged, and hudTijd records when.
        KernPayloads.hudOntvanger = h -> {
            hud = h;
            hudTijd = klok;
        };
        // A negative entity id means the fight ended: the bar is cleared and the music calls get
        // -1 and an empty track. BaasMuziek is only used when GeluidSpeler.zet reports it did not
        // take the music.
        KernPayloads.baasOntvanger = b -> {
            baas = b.entityId() < 0 ? null : b;
            // Speelt de boss zelf geen muziek af, dan neemt BaasMuziek het over.
            if (!GeluidSpeler.zet(baas == null ? -1 : b.entityId(), baas == null ? "" : b.muziek()))
                BaasMuziek.zet(baas == null ? "" : b.muziek());
        };
        // Stamped with klok so party() can drop a list the server stopped refreshing.
        KernPayloads.partyOntvanger = p -> {
            party = p.leden();
            partyTijd = klok;
        };
        // A new tip restarts its timer even if a tip is already showing, so the newest tip
        // replaces the old one.
        KernPayloads.tipOntvanger = t -> {
            tip = t.key();
            tipStart = klok;
            // Een korte pingel bij elke nieuwe tip
            var mc = Minecraft.getInstance();
            // A tip can arrive before the player exists, so the chime is skipped then rather than
            // failing.
            if (mc.player != null)
                mc.player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.5f);
        };

        // vr_hud goes above the hotbar so the skills and bars cover the vanilla hotbar area drawn
        // before it.
        modBus.addListener((RegisterGuiLayersEvent e) -> {
            e.registerAbove(VanillaGuiLayers.HOTBAR, Guhs.id("vr_hud"), RijkHud::teken);
            // De titel en de zwarte balken horen bóven alle lagen
            e.registerAboveAll(Guhs.id("vr_titel"), RijkHud::tekenTitel);
        });

        // Binnen het rijk vallen de vanillalagen en die van Appleskin weg; tijdens een scene
        // blijft alleen de titellaag over.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, (RenderGuiLayerEvent.Pre e) -> {
            // Nothing is cancelled outside the realm. Inside it, the listed vanilla layers and
            // every layer from the checked foreign namespace are cancelled. While a scene plays,
            // every layer except vr_titel is cancelled, including this class's own vr_hud.
            if (binnen() && (VERBORGEN.contains(e.getName())
                    || "appleskin".equals(e.getName().getNamespace())
                    || (SceneSpeler.actief()
                            && !e.getName().equals(Guhs.id("vr_titel")))))
                e.setCanceled(true);
        });

        // Telt de klok, start uitgestelde titels en speelt de wachtrij af.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            // Incremented first so a title started in this tick gets the new klok value as its
            // start.
            klok++;
            // Only a positive wait is counted down. When it reaches zero the delayed title gets
            // its start time and becomes visible.
            if (titelWacht > 0 && --titelWacht == 0)
                titelStart = klok;
            // The queue plays when no title is shown or the running one has outlived its duration.
            // Example: start 100 and duration 60 release the queue at klok 161. A delayed title
            // (start -1) blocks the queue until it has run.
            if (titelWachtrij != null && (titel == null || (titelStart >= 0
                    && klok - titelStart > titelDuur))) {
                // The queue is taken and cleared before zetTitel, so the same entry cannot be
                // played twice.
                var q = titelWachtrij;
                titelWachtrij = null;
                zetTitel((Component) q[0], (Component) q[1], (Integer) q[2], (Integer) q[3]);
            }
            // Buiten het rijk verdwijnt de baasbalk en stopt de muziek.
            if (!binnen() && baas != null) {
                // Leaving the realm drops the bar and stops BaasMuziek even if no end packet came.
                baas = null;
                BaasMuziek.zet("");
            }
        });
        // Logging out clears all server state so nothing from the last session is drawn on the
        // next one.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            hud = null;
            baas = null;
            party = List.of();
            titel = null;
            titelWachtrij = null;
            tip = null;
        });
    }

    /**
     * Welke skill-iconen er bestaan.
     */
    private static final Map<String, Boolean> HEEFT_ICOON = new HashMap<>();

    /**
     * Is hier een boss actief?
     */
    public static boolean baasActief() {
        return baas != null;
    }

    /**
     * Alleen binnen het rijk, met een status en een zichtbare GUI.
     */
    public static boolean skillsZichtbaar() {
        // Used outside this class; it is false while the GUI is hidden with F1 even inside the
        // realm.
        return binnen() && hud != null && !Minecraft.getInstance().options.hideGui;
    }

    /**
     * De plek van skill-vak {@code i}, met hetzelfde rekenwerk als {@link #slot} en
     * {@link #sprong}; de plaatser mag het verschuiven.
     */
    public static int[] skillVak(int i, int w, int h) {
        // Mirrors the layout in teken: four 20px boxes 23px apart from the centre plus 98, and
        // index 4 and up is the 16px jump box 93px right and 4px lower. Example w=400, h=240: i=2
        // gives {344, 218, 20} and i=4 gives {391, 222, 16}.
        int sx = (w / 2 + 98);
        int sy = h - 22;
        var r = i < 4
                ? new int[]{sx + i * 23, sy, 20}
                : new int[]{sx + 92 + 1, sy + 4, 16};
        // The result is {x, y, size}; a placer gets the default and may return a moved box under
        // the id "skills".
        return PLAATSER == null ? r : PLAATSER.vak("skills", r, w, h);
    }

    /**
     * Het skill-id in vak {@code i}: het laatste deel van de vertaalsleutel.
     */
    @Nullable
    public static String skillId(int i) {
        // The field is read once, so the checks and the lookups below use the same status.
        var h = hud;
        // Returns null for no status, an index past the skill list, or an empty slot entry.
        if (h == null || i >= h.skills().size() || h.skills().get(i).isEmpty())
            return null;
        String k = h.skills().get(i);
        // Keeps the text after the last dot. Example: "a.b.dash" gives "dash", and a key without a
        // dot is returned whole because lastIndexOf gives -1.
        return k.substring(k.lastIndexOf('.') + 1);
    }

    /**
     * De skill-tekening, als er één bestaat.
     */
    @Nullable
    public static Identifier skillIcoon(@Nullable String skillId) {
        // Without a skill id there is nothing to look up, so null sends callers to their fallback
        // drawing.
        if (skillId == null || skillId.isEmpty())
            return null;
        var id = Guhs.id("textures/gui/vadsrijk/skill/" + skillId + ".png");
        // Whether the texture exists is asked of the resource manager once per skill id. The
        // answer, including a negative one, is kept in HEEFT_ICOON and not asked again.
        var er = HEEFT_ICOON.computeIfAbsent(skillId,
                x -> Minecraft.getInstance().getResourceManager().getResource(id).isPresent());
        return er ? id : null;
    }

    /**
     * Een skill-tekening, geschaald naar {@code z}×{@code z} pixels op GUI-schaal.
     */
    public static void tekenIcoon(GuiGraphicsExtractor g, Identifier tex, int x, int y, int z) {
        // The full 32×32 texture is sampled and stretched into a z×z square, so icons must be
        // authored at 32×32.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0f, 0f, z, z, 32, 32, 32, 32);
    }

    /**
     * Hoe veel bovenin vrij blijft voor de baasbalk.
     */
    public static int bovenVrij() {
        // 46 pixels for the boss name and bar, plus whatever BOVEN_EXTRA adds, and only while a
        // boss is active. The tip and the target frame use this to move down.
        return baas != null ? 46 + BOVEN_EXTRA.getAsInt() : 0;
    }

    /** Hoe een verplaatsbaar paneeltje zich tekent. */
    public interface Element {
        /**
         * Called every HUD frame with the GUI size and the partial tick, already wrapped by the
         * placer if one is set.
         */
        void teken(GuiGraphicsExtractor g, Font f, int w, int h, float pt);
    }

    /**
     * Een verplaatsbaar paneeltje in de HUD-stapel.
     */
    private record Extra(String id, int volgorde, Element tekenaar) {
    }

    /**
     * Verplaatst HUD-delen en hun vakken.
     */
    public interface Plaatser {
        /**
         * Gets the default rectangle from standaardPlek and returns the one to use.
         */
        int[] plek(String id, int[] standaard, int w, int h);

        /**
         * Called before a built-in part is drawn; every call is matched by eind after it.
         */
        void begin(GuiGraphicsExtractor g, String id, int w, int h);

        void eind(GuiGraphicsExtractor g);

        /**
         * Wraps the drawing of an EXTRA panel; extraEind is called in a finally block, so it runs
         * even when the panel throws.
         */
        void extraBegin(GuiGraphicsExtractor g, String id, int w, int h);

        void extraEind(GuiGraphicsExtractor g);

        /**
         * Gets the default {x, y, size} of a skill box and may return a moved one.
         */
        int[] vak(String id, int[] standaard, int w, int h);
    }

    /**
     * Kept sorted by volgorde by voegToe. It is copy-on-write, so the HUD loop can iterate while
     * panels are added from elsewhere.
     */
    private static final List<Extra> EXTRA = new CopyOnWriteArrayList<>();
    /** Extra ruimte bovenin naast de baasbalk. */
    public static IntSupplier BOVEN_EXTRA = () -> 0;
    /**
     * Testen die een paneeltje op zijn id verbergen.
     */
    public static final List<Predicate<String>> STIL_VERBORGEN = new CopyOnWriteArrayList<>();

    /**
     * Is dit paneeltje verborgen?
     */
    static boolean verborgen(String id) {
        // One matching predicate is enough to hide the panel; an empty list hides nothing.
        for (var v : STIL_VERBORGEN)
            if (v.test(id))
                return true;
        return false;
    }

    /**
     * De plaatser die paneeltjes verplaatsbaar maakt, of null.
     */
    public static volatile Plaatser PLAATSER = null;
    /**
     * Tekent iets anders de party al, dan slaan we de eigen lijst over.
     */
    public static BooleanSupplier EIGEN_PARTY = () -> false;

    /**
     * Een HUD-deel om zich heen, als de plaatser er is.
     */
    private static void deel(GuiGraphicsExtractor g, String id, int w, int h) {
        // Without a placer the part is drawn at its default position with no wrapping.
        if (PLAATSER != null)
            PLAATSER.begin(g, id, w, h);
    }

    /**
     * Must follow each deel, so a placer's begin and eind stay balanced.
     */
    private static void deelUit(GuiGraphicsExtractor g) {
        if (PLAATSER != null)
            PLAATSER.eind(g);
    }

    /**
     * Voegt een verplaatsbaar paneeltje toe, met {@code volgorde}:
     * kleiner wordt eerder getekend.
     */
    public static synchronized void voegToe(String id, int volgorde, Element e) {
        // A copy is built so the new order is worked out off the live list. Removing by id first
        // makes a second call with the same id a replacement, not a duplicate.
        List<Extra> l = new ArrayList<>(EXTRA);
        l.removeIf(x -> x.id().equals(id));
        l.add(new Extra(id, volgorde, e));
        // List.sort is stable, so panels with equal volgorde keep their insertion order, and a
        // replaced panel moves to the end of its group.
        l.sort(Comparator.comparingInt(Extra::volgorde));
        EXTRA.clear();
        EXTRA.addAll(l);
    }

    /**
     * De plek van een onderdeel: de standaard, of wat de plaatser ervan maakt.
     */
    public static int[] plek(String id, int w, int h) {
        // Without a placer the default is returned as is.
        var d = standaardPlek(id, w, h);
        return PLAATSER == null ? d : PLAATSER.plek(id, d, w, h);
    }

    /**
     * De standaardplekken per onderdeel; een onbekend onderdeel krijgt nullen.
     */
    public static int[] standaardPlek(String id, int w, int h) {
        // Positions are relative to the GUI size, with c as the horizontal centre. Example w=400,
        // h=240: "party" gives {4, 58, 114, 124} and "gietbalk" gives {140, 168, 120, 9}.
        int c = w / 2;
        return switch (id) {
            // De drankjesriem: boven de skills.
            case "drankjesriem" -> new int[]{c + 98, h - 42, 16, 19};
            case "buffs" -> new int[]{c - 91, h - 56, c + 91, 12};
            // Onder de baasbalk, als die er is
            case "doelframe" -> new int[]{c - 75, 4 + bovenVrij(), 150, 28};
            case "gietbalk" -> new int[]{c - 60, h - 72, 120, 9};
            case "baasgiet" -> new int[]{c - 80, 45, 160, 9};
            case "party" -> new int[]{4, h / 2 - 62, 114, 124};
            // De raidpanelen delen één kolom rechts (58..208).
            case "z7raid" -> new int[]{w - 118 - 4, 58, 118, 150};
            case "z6raid" -> new int[]{w - 118 - 4, 58, 118, 150};
            case "z8raid" -> new int[]{w - 118 - 4, 58, 118, 150};
            // Unknown ids get zeros instead of an exception, so callers always receive four
            // values.
            default -> new int[]{0, 0, 0, 0};
        };
    }

    /**
     * Staat de speler in het rijk, volgens de laatste status?
     */
    static boolean binnen() {
        // All three must hold: a player exists, Vadsrijk.in accepts them, and the last server
        // status says binnen. Without any status the answer is false.
        var mc = Minecraft.getInstance();
        return mc.player != null && Vadsrijk.in(mc.player) && hud != null && hud.binnen();
    }

    /**
     * Toont een grote titel, zoals een hoofdstuk begint.
     * Met {@code onder} komt een regel mee daaronder.
     */
    static void titel(Component t, Component o, int ticks, int kleur) {
        // Wisselt de titel net, dan laten we de vorige eerst uitademen
        if (titel != null && titelStart >= 0 && klok - titelStart < 20 && titelWacht == 0) {
            // A title started less than 20 ticks ago is not cut off: the new one is queued and the
            // tick handler plays it once the current one has run its full duration. Example: the
            // running title started at 100 with duration 80; a call at 110 is queued and appears
            // at 181. A call at 130 replaces it at once, as does a call while a delayed title is
            // still waiting.
            titelWachtrij = new Object[]{t, o, ticks, kleur};
            return;
        }
        // Outside that window the new title replaces the current one immediately.
        zetTitel(t, o, ticks, kleur);
    }

    /**
     * Sets all title fields together and starts the title at the current tick, cancelling any
     * pending delay.
     */
    private static void zetTitel(Component t, Component o, int ticks, int kleur) {
        titel = t;
        onder = o;
        titelDuur = ticks;
        titelKleur = kleur;
        titelWacht = 0;
        titelStart = klok;
    }

    /**
     * Een titel die pas over {@code wacht} ticks verschijnt.
     */
    static void titelLater(Component t, Component o, int ticks, int kleur, int wacht) {
        // The text and duration are set now; only the start is postponed.
        zetTitel(t, o, ticks, kleur);
        if (wacht > 0) {
            titelWacht = wacht;
            // With start -1, tekenTitel draws nothing and the tick handler sets the start when
            // titelWacht reaches zero. A wait of zero or less behaves like titel without the queue
            // check.
            titelStart = -1; // start pas als het wachten afloopt
        }
    }

    /**
     * Draws the parts in a fixed order: bars, xp, skills, info, stun lines, boss bar, party, tip,
     * then the extra panels. Each placeable part is wrapped by deel and deelUit.
     */
    private static void teken(GuiGraphicsExtractor g, DeltaTracker dt) {
        var mc = Minecraft.getInstance();
        var h = hud;
        // Nothing is drawn outside the realm, without status, or with the GUI hidden.
        if (!binnen() || h == null || mc.options.hideGui)
            return;
        var f = mc.font;
        int w = g.guiWidth();
        int hh = g.guiHeight();
        int c = w / 2;

        // Vads en energie boven de hotbar, elk op een helft
        deel(g, "balken", w, hh);
        // Math.max(1, …) keeps a zero maximum from dividing by zero, and balk clamps the fraction.
        // Current vads are rounded up, so 0.2 left shows 1 rather than 0. The maximum and both
        // energy values are truncated.
        balk(g, f, c - 91, hh - 41, 88, 8, h.vads() / Math.max(1, h.maxVads()),
                0xFFE0457A, 0xFFFF8FB8,
                Component.literal((int) Math.ceil(h.vads()) + " / " + (int) h.maxVads()));
        balk(g, f, c + 3, hh - 41, 88, 8, h.energie() / Math.max(1, h.maxEnergie()),
                0xFF3C7DE0, 0xFF8CC4FF,
                Component.literal((int) h.energie() + " / " + (int) h.maxEnergie()));
        deelUit(g);
        // Generieke ervaring langs de hotbarrand.
        deel(g, "xp", w, hh);
        // The 3px strip has two layers: general xp fills rows 0 and 1, class xp row 2.
        int xpY = hh - 29;
        g.fill(c - 91, xpY, c + 91, xpY + 3, 0xC0202020);
        // A non-positive requirement counts as full, which also avoids dividing by zero.
        float xp = h.gXpNodig() <= 0
                ? 1f : (float) h.gXpIn() / h.gXpNodig();
        // 182px spans c-91 to c+91. Example: 30 of 120 gives 0.25 and 45px.
        g.fill(c - 91, xpY, c - 91 + (int) (182 * Mth.clamp(xp, 0f, 1f)), xpY + 2, 0xFFFFD24A);
        // Klasse-XP eronder, in dezelfde breedte
        float kxp = h.xpNodig() <= 0 ? 1f : (float) h.xpIn() / h.xpNodig();
        g.fill(c - 91, xpY + 2, c - 91 + (int) (182 * Mth.clamp(kxp, 0f, 1f)),
                xpY + 3, h.grijs() ? 0xFF8A7A84 : 0xFFFF7AC8);
        deelUit(g);

        deel(g, "skills", w, hh);
        int sx = c + 98;
        int sy = hh - 22;
        // Slots 0 to 3 always exist, so cd and cdMax must have at least four entries.
        for (int i = 0; i < 4; i++)
            slot(g, f, sx + i * 23, sy, i, h);
        // De sprong apart, als de status er een vijfde vak voor heeft
        if (h.cd().length > 4)
            sprong(g, f, sx + 92 + 1, sy + 4, h);
        deelUit(g);

        deel(g, "info", w, hh);
        // Generieke ervaring, klasse en munten links als statuskaart.
        int ly = hh - 22;
        String gen = Component.translatable("vadsrijk.kern.hud.generiek", h.generiek()).getString();
        // Every info line is right-aligned to end 98px left of the centre, so it never touches the
        // bars.
        g.text(f, gen, c - 98 - f.width(gen), ly - 22, 0xFFFFE27A, true);
        // De klasse met haar niveau.
        String titel = Component.translatable("vadsrijk.kern.hud.klasse",
                Component.translatable(h.klasse()), h.level()).getString();
        // This local titel shadows the static title field for the rest of the method.
        g.text(f, titel, c - 98 - f.width(titel), ly - 11,
                h.grijs() ? 0xFF8A7A84 : 0xFFFFC2E8, true);
        String munten = Spelers.munten(h.munten());
        g.text(f, munten, c - 98 - f.width(munten), ly + 2, 0xFFFFD86B, true);
        String opg = Component.translatable("vadsrijk.kern.hud.opgevrolijkt", h.opgevrolijkt()).getString();
        g.text(f, opg, c - 98 - f.width(opg), ly + 12, 0xFFFF9AD5, true);
        deelUit(g);

        // Staan beide verdovingen er, dan schuift bevroren een regel omhoog.
        if (h.duizelig() > 0) {
            // Ticks become whole seconds rounded up: (t+19)/20, so 21 ticks show 2.
            String d = Component.translatable("vadsrijk.kern.hud.duizelig",
                    (h.duizelig() + 19) / 20).getString();
            g.text(f, d, c - f.width(d) / 2, hh - 52, 0xFFB98CFF, true);
        }
        if (h.bevroren() > 0) {
            String b = Component.translatable("vadsrijk.kern.hud.bevroren",
                    (h.bevroren() + 19) / 20).getString();
            // Frozen moves 10px up when dizzy is also shown, so the two lines don't overlap.
            g.text(f, b, c - f.width(b) / 2, hh - (h.duizelig() > 0 ? 62 : 52),
                    0xFF9EE3FF, true);
        }

        // De baasbalk bovenin.
        deel(g, "baasbalk", w, hh);
        bossBalk(g, f, w, dt.getGameTimeDeltaPartialTick(false));
        deelUit(g);
        // The built-in party list is skipped when EIGEN_PARTY reports that something else draws
        // it.
        if (!EIGEN_PARTY.getAsBoolean()) party(g, f, hh);
        // Only the tip and the extra panels can be hidden through STIL_VERBORGEN.
        if (!verborgen("tip")) {
            deel(g, "tip", w, hh);
            tip(g, f, w);
            deelUit(g);
        }

        // De extra paneeltjes, elk binnen de plaatser
        for (var x : EXTRA) {
            if (verborgen(x.id()))
                continue;
            // The placer is read once, so extraBegin and extraEind go to the same instance even if
            // PLAATSER changes meanwhile.
            var pl = PLAATSER;
            if (pl != null)
                pl.extraBegin(g, x.id(), w, hh);
            try {
                // The finally block closes the placer's wrapping when a panel throws, so the next
                // panel isn't drawn inside a stale one.
                x.tekenaar().teken(g, f, w, hh, dt.getGameTimeDeltaPartialTick(false));
            } finally {
                if (pl != null)
                    pl.extraEind(g);
            }
        }
    }

    /**
     * Een levensbalk met woord en getal, voluit en leesbaar.
     */
    private static void balk(GuiGraphicsExtractor g, Font f, int x, int y, int bw, int bh,
            float frac, int kleur, int licht, Component tekst) {
        // Drawn back to front: a 1px dark frame, a dark track, the fill, then a 2px highlight over
        // the top of the fill.
        g.fill(x - 1, y - 1, x + bw + 1, y + bh + 1, 0xFF1A1018);
        g.fill(x, y, x + bw, y + bh, 0xFF3A2A33);
        // The fraction is clamped, so overfull or negative values still fit the track.
        int v = (int) (bw * Mth.clamp(frac, 0f, 1f));
        g.fill(x, y, x + v, y + bh, kleur);
        g.fill(x, y, x + v, y + 2, licht); // een glanslijn erboven
        // De tekst klein zodat ze binnen de balk past — voluit getallen vraagt ruimte.
        var s = tekst.getString();
        g.pose().pushMatrix();
        // Translating before scaling makes -width/2 centre the text at 75% size on the bar's
        // midpoint.
        g.pose().translate(x + bw / 2f, y + 1);
        g.pose().scale(0.75f, 0.75f);
        g.text(f, s, -f.width(s) / 2, 0, 0xFFFFFFFF, true);
        g.pose().popMatrix();
    }

    /**
     * Eén snelkoppelings-vak met zijn cooldown.
     */
    private static void slot(GuiGraphicsExtractor g, Font f, int x, int y,
            int i, KernPayloads.Hud h) {
        // Slot 3 is the ultimate. Its border turns gold only when the ult is at 100 or more and
        // its cooldown is over.
        boolean ult = i == 3;
        int rand = ult ? (h.ult() >= 100 && h.cd()[i] <= 0 ? 0xFFFFD24A : 0xFF8A5A2A) : 0xFF6A3A5A;
        g.fill(x - 1, y - 1, x + 21, y + 21, rand);
        g.fill(x, y, x + 20, y + 20, 0xE0281A24);
        // De skill-tekening, anders de eerste letters van de naam.
        var icoon = skillIcoon(skillId(i));
        if (icoon != null) {
            tekenIcoon(g, icoon, x + 1, y + 1, 18);
        } else {
            String naam = i < h.skills().size()
                    ? Component.translatable(h.skills().get(i)).getString() : "";
            String letters = naam.isEmpty() ? "?" : naam.substring(0, Math.min(2, naam.length()));
            g.text(f, letters, x + 10 - f.width(letters) / 2, y + 6, 0xFFFFC2E8, true);
        }

        // De cooldown schuift van boven naar beneden leeg.
        int cd = h.cd()[i];
        // A zero maximum becomes 1 to keep the division safe.
        int max = Math.max(1, h.cdMax()[i]);
        if (ult && h.ult() < 100) {
            // De ult vult zich van onder.
            int vol = (int) (20 * h.ult() / 100f);
            g.fill(x, y + 20 - vol, x + 20, y + 20, 0x60FFD24A);
            String p = (int) h.ult() + "%";
            g.pose().pushMatrix();
            g.pose().translate(x + 10, y + 14);
            g.pose().scale(0.6f, 0.6f);
            g.text(f, p, -f.width(p) / 2, 0, 0xFFFFE27A, true);
            g.pose().popMatrix();
        }
        if (cd > 0) {
            // Rounded up, so any cooldown left still shows at least 1px. Example: 30 of 100 ticks
            // covers 6px.
            int hoog = (int) Math.ceil(20f * cd / max);
            g.fill(x, y + 20 - hoog, x + 20, y + 20, 0xB0000000);
            String s = String.valueOf((cd + 19) / 20);
            g.text(f, s, x + 10 - f.width(s) / 2, y + 6, 0xFFFFFFFF, true);
        }
        // De ingestelde toets klein in de hoek.
        KeyMapping k = KernClient.SKILLS[i];
        String toets = k.getTranslatedKeyMessage().getString();
        // Key names are cut to three characters so they fit in the corner at 60% scale.
        if (toets.length() > 3)
            toets = toets.substring(0, 3);
        g.pose().pushMatrix();
        g.pose().translate(x + 1, y + 1);
        g.pose().scale(0.6f, 0.6f);
        g.text(f, toets, 0, 0, 0xFFFFFFFF, true);
        g.pose().popMatrix();
    }

    /**
     * De sprong: een eigen vak, kleiner dan de rest, met laadstippen eronder.
     */
    private static void sprong(GuiGraphicsExtractor g, Font f, int x, int y,
            KernPayloads.Hud h) {
        int z = 16; // kleiner vak dan de skills
        int cd = h.cd()[4];
        int max = Math.max(1, h.cdMax()[4]);
        // Ladingen staan in het zesde cd-veld; zonder dat telt een lopende cd als leeg.
        int lad = h.cd().length > 5 ? h.cd()[5] : (cd > 0 ? 0 : 1);
        // Without a sixth maximum there is one charge and no dots are drawn.
        int ladMax = h.cdMax().length > 5 ? Math.max(1, h.cdMax()[5]) : 1;
        boolean leeg = lad <= 0;
        // The light blue border marks a usable jump; a grey border means no charges are left.
        g.fill(x - 1, y - 1, x + z + 1, y + z + 1, leeg ? 0xFF4A3A4A : 0xFF8FD4FF);
        g.fill(x, y, x + z, y + z, 0xE0281A24);
        // De tekening: de gebonden skill, met het handmerk als terugval.
        var icoon = skillIcoon(skillId(4));
        if (icoon != null) {
            tekenIcoon(g, icoon, x, y, z);
        } else {
            sprongTekening(g, x, y);
        }
        // De cooldown vult zich van onder.
        if (cd > 0) {
            int hoog = (int) Math.ceil((float) z * cd / max);
            // With charges left, the cooldown overlay is faint and has no number, because the jump
            // can still be used.
            g.fill(x, y + z - hoog, x + z, y + z, leeg ? 0xB0000000 : 0x60000000);
            if (leeg) { // leeg → niet beschikbaar
                String s = String.valueOf((cd + 19) / 20);
                g.text(f, s, x + z / 2 - f.width(s) / 2, y + 4, 0xFFFFFFFF, true);
            }
        }
        // De ladingen: stippen onder de knop, vol → licht / op → donker.
        if (ladMax > 1) {
            for (int i = 0; i < ladMax; i++) {
                // The dots are centred under the box, 6px apart. Example: z=16 and three charges
                // put them at x, x+6 and x+12, each 4px wide.
                int px = x + z / 2 - ladMax * 3 + i * 6 + 1;
                g.fill(px, y + z + 2, px + 4, y + z + 5, 0xFF1A1018);
                // Dots before lad are lit, so the filled charges read from left to right.
                g.fill(px + 1, y + z + 3, px + 3, y + z + 4, i < lad ? 0xFF8FD4FF : 0xFF5A4A5A);
            }
        }
        // De knopletter klein in de hoek.
        String toets = KernClient.SKILLS[4].getTranslatedKeyMessage().getString();
        if (toets.length() > 3)
            toets = toets.substring(0, 3);
        g.pose().pushMatrix();
        g.pose().translate(x + 1, y + 1);
        g.pose().scale(0.6f, 0.6f);
        g.text(f, toets, 0, 0, 0xFFFFFFFF, true);
        g.pose().popMatrix();
    }

    /**
     * De handtekening van de sprong, als er geen icoon is.
     */
    private static void sprongTekening(GuiGraphicsExtractor g, int x, int y) {
        // Een boog van linksonder via boven naar rechtsonder, met een kleine pijlpunt.
        int[][] boog = {
                {2, 12}, {3, 10}, {4, 8}, {5, 7}, {6, 6}, {7, 5},
                {8, 5}, {9, 5}, {10, 6}, {11, 7}, {12, 8}, {13, 10}
        };
        // Each point is a 1×1 pixel in the 16px box.
        for (int[] b : boog)
            g.fill(x + b[0], y + b[1], x + b[0] + 1, y + b[1] + 1, 0xFFFFC2E8);
        // De pijlpunt bovenin.
        g.fill(x + 7, y + 2, x + 8, y + 3, 0xFFFF6AA8);
        g.fill(x + 9, y + 2, x + 10, y + 3, 0xFFFF6AA8);
        g.fill(x + 7, y + 3, x + 10, y + 4, 0xFFFF6AA8);
        g.fill(x + 8, y + 4, x + 9, y + 5, 0xFFFF6AA8);
    }

    /**
     * De grote baasbalk, bovengecentreerd met naam.
     * Witte streepjes markeren de helft en een vijfde.
     */
    private static void bossBalk(GuiGraphicsExtractor g, Font f, int w, float pt) {
        var b = baas;
        if (b == null) {
            // Resetting to -1 makes the next boss start at its real value instead of sliding from
            // the last one.
            baasGetoond = -1;
            return;
        }
        float frac = b.vads() / Math.max(1f, b.max());
        // Each frame the shown value moves 8% of the gap toward the real one, so the speed depends
        // on frame rate. Example: 1.0 toward 0.6 becomes 0.968.
        baasGetoond = baasGetoond < 0 ? frac : Mth.lerp(0.08f, baasGetoond, frac);
        // At most 300px wide, keeping at least 20px free on each side on narrow screens.
        int bw = Math.min(300, w - 40);
        int x = w / 2 - bw / 2;
        int y = 22;
        g.pose().pushMatrix();
        g.pose().translate(w / 2f, 6);
        g.pose().scale(1.25f, 1.25f);
        var naam = b.naam();
        g.text(f, naam, -f.width(naam) / 2, 0, 0xFFFF6A6A, true);
        g.pose().popMatrix();
        // Donkere omlijsting.
        g.fill(x - 2, y - 2, x + bw + 2, y + 9, 0xFF120A0E);
        g.fill(x, y, x + bw, y + 7, 0xFF3A1A22);
        // De nagloeiende balk laat de afgelopen schade even zien.
        g.fill(x, y, x + (int) (bw * baasGetoond), y + 7, 0xFFFFE0A0);
        g.fill(x, y, x + (int) (bw * frac), y + 7, 0xFFC23A3A);
        g.fill(x, y, x + (int) (bw * frac), y + 2, 0xFFFF7A7A); // glanslijn
        // De merkstrepen.
        for (float t : new float[]{0.5f, 0.2f})
            g.fill(x + (int) (bw * t), y - 1, x + (int) (bw * t) + 1, y + 8, 0xFFFFFFFF);
        String fase = Component
                .translatable("vadsrijk.kern.hud.fase", b.fase()).getString();
        g.text(f, fase, x + bw - f.width(fase), y + 11, 0xFFFFC2C2, true);
        String getal = (int) b.vads() + " / " + (int) b.max();
        g.text(f, getal, x, y + 11, 0xFFDDDDDD, true);
    }

    private static void party(GuiGraphicsExtractor g, Font f, int hh) {
        // The list is hidden when empty or when no update came for over 60 ticks.
        if (party.isEmpty() || klok - partyTijd > 60)
            return;
        // The block starts so it is roughly centred vertically around the middle of the screen.
        int y = hh / 2 - party.size() * 14 / 2;
        for (var l : party) {
            String n = (l.leider() ? "★ " : "") + l.naam() + " Nv" + l.level();
            g.text(f, n, 6, y, 0xFFFFFFFF, true);
            g.fill(6, y + 9, 86, y + 12, 0xFF3A2A33);
            // The 80px health bar uses a maximum of at least 1 and a clamped fraction.
            g.fill(6, y + 9, 6 + (int) (80
                            * Mth.clamp(l.vads() / Math.max(1f, l.max()), 0f, 1f)),
                    y + 12, 0xFFE0457A);
            y += 16;
        }
    }

    /**
     * Een tip-kaartje linksboven; titel en tekst komen uit de taal.
     */
    private static void tip(GuiGraphicsExtractor g, Font f, int w) {
        // No tip means nothing to draw.
        if (tip == null)
            return;
        int bw = 190;
        int x = 8;
        int y = 8 + bovenVrij();
        var titelKey = tip + ".titel";
        // The text wraps at 178px, leaving padding inside the 190px card.
        List<FormattedCharSequence> regels = f.split(Component.translatable(tip), bw - 12);
        // The base lifetime is 200 ticks, plus 30 for each line beyond three. Example: 5 lines
        // stay 260 ticks.
        int duur = 200 + 30 * Math.max(0, regels.size() - 3); // langere tips blijven langer
        if (klok - tipStart > duur)
            return;
        int hoog = 20 + regels.size() * 10;
        // Zacht in- en uitfaden.
        float in = Mth.clamp((klok - tipStart) / 6f, 0f, 1f)
                * Mth.clamp((duur - (klok - tipStart)) / 10f, 0f, 1f);
        // Alpha reaches at most 235 and sits in the top byte; each colour is ORed into it as plain
        // RGB.
        int a = ((int) (in * 235)) << 24;
        g.fill(x, y, x + bw, y + hoog, a | 0x2A1424);
        g.fill(x, y, x + 2, y + hoog, a | 0xFF7AC8);
        // The text waits until the card is slightly visible, so it doesn't appear on an almost
        // transparent card.
        if (in > 0.1f) {
            // Uses the ".titel" key when the language has it, and the word "Tip" otherwise.
            g.text(f, I18n.exists(titelKey)
                            ? Component.translatable(titelKey)
                            : Component.literal("Tip"), x + 7, y + 5,
                    0xFFFF9AD5, true);
            int ry = y + 17;
            for (var r : regels) {
                g.text(f, r, x + 7, ry, 0xFFEFE6EC, true);
                ry += 10;
            }
            // Een aflopende balk onderaan.
            int rest = (int) ((bw - 4) * Mth.clamp(1f - (float) (klok - tipStart) / duur, 0f, 1f));
            g.fill(x + 2, y + hoog - 2, x + 2 + rest, y + hoog - 1, a | 0xFF9AD5);
        }
    }

    /**
     * De zwarte balken, de zwartbeeldfade, de titel en de ondertitel — de laag boven ál het
     * andere.
     */
    private static void tekenTitel(GuiGraphicsExtractor g, DeltaTracker dt) {
        // The layer runs outside the realm too, so scene effects and titles show wherever
        // SceneSpeler or a title is active.
        float pt = dt.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth();
        int hh = g.guiHeight();

        // De filmische balken van de scene.
        float b = SceneSpeler.balk(pt);
        if (b > 0) {
            // Each bar is up to 12% of the height, scaled by the scene's factor.
            int bar = (int) (hh * 0.12f * b);
            g.fill(0, 0, w, bar, 0xFF000000);
            g.fill(0, hh - bar, w, hh, 0xFF000000);
        }
        // Het zwartbeeld.
        float zw = SceneSpeler.zwart(pt);
        if (zw > 0) {
            // Full-screen black whose alpha follows SceneSpeler.zwart.
            g.fill(0, 0, w, hh, ((int) (zw * 255)) << 24);
            // Tijdens het laden staat er een melding in beeld.
            if (SceneSpeler.ladenTekst()) {
                var fl = Minecraft.getInstance().font;
                g.centeredText(fl, Component.translatable("vadsrijk.kern.scene.laden"), w / 2, hh / 2 - 4, 0xFFE8D6DF);
            }
        }

        // De titel.
        var t = titel;
        // A delayed title (start -1) is held back until the tick handler starts it.
        if (t == null || titelStart < 0)
            return;
        float tijd = (klok - titelStart) + pt;
        // The title ends here: clearing the field frees the way for a queued title on the next
        // tick.
        if (tijd > titelDuur) {
            titel = null;
            return;
        }

        // Een korte inzoom, zachte invoeg én uitval.
        float in = Mth.clamp(tijd / 8f, 0f, 1f);
        float uit = Mth.clamp((titelDuur - tijd) / 10f, 0f, 1f);
        float alpha = in * uit;
        if (alpha <= 0.02f)
            return;
        var f = Minecraft.getInstance().font;
        int y = (int) (hh * 0.38f);
        int a = ((int) (alpha * 255)) << 24;
        // Een donkere band achter de titel.
        g.fillGradient(0, y - 22, w, y + 34, 0, 0);
        // The band behind the title reaches at most 140 alpha.
        g.fill(0, y - 18, w, y + 30, ((int) (alpha * 140)) << 24);
        // De streep groeit vanuit het midden uit.
        int lijn = (int) (Math.min(1f, tijd / 12f) * w * 0.35f);
        // The stored colour keeps its RGB and takes the fade's alpha.
        g.fill(w / 2 - lijn, y + 17, w / 2 + lijn, y + 18, a | (titelKleur & 0xFFFFFF));
        // De titel zelf, gecentreerd: eerst iets groter, dan krimpend naar zijn vaste formaat.
        g.pose().pushMatrix();
        g.pose().translate(w / 2f, y - 10);
        // The scale shrinks from 2.55 to 2.4 over the first 15 ticks, then stays at 2.4.
        float s = 2.4f + 0.15f * (1f - Math.min(1f, tijd / 15f));
        g.pose().scale(s, s);
        g.text(f, t, -f.width(t) / 2, 0, a | 0xFFFFFF, true);
        g.pose().popMatrix();
        // The subtitle fades with the title but is drawn at normal size.
        if (onder != null)
            g.centeredText(f, onder, w / 2, y + 21, a | 0xE8D6DF);
    }
}
