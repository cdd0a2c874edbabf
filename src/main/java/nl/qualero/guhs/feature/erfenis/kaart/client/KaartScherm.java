/*
 * Draws a pannable, zoomable map of all villages from the server's map payload, with a side panel
 * that shows either a ranking or a news list, and a selection panel with action buttons for the
 * chosen village. update takes each incoming payload, re-sorts the ranking, reads carts,
 * neighbours and help data from the payload's extra tag, and rebuilds the widgets. tick asks the
 * server for a fresh payload at a fixed interval. On each frame, extractBackground first eases the
 * camera and zoom, then draws ground, villages, carts and name labels, and records the hovered
 * village that extractRenderState and mouseReleased later read. The selection is kept as an id and
 * looked up again in the latest payload whenever it is used.
 */
package nl.qualero.guhs.feature.erfenis.kaart.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.erfenis.client.MinimapStil;
import nl.qualero.guhs.feature.erfenis.kaart.KaartDorp;
import nl.qualero.guhs.feature.erfenis.kaart.KaartNieuws;
import nl.qualero.guhs.feature.erfenis.kaart.KaartPayloads;

/**
 * de stadskaart: alle dorpen op het land, met ranglijst en nieuws in het zijpaneel. wat hij
 * toont komt uit de [Kaart][KaartPayloads.Kaart] van de server.
 */
public final class KaartScherm extends Screen {
  /// zoomniveaus in schermpixels per kaartvak, van ver naar dichtbij.
  private static final float[] ZOOMS = {7f, 14f, 26f};
  /**
   * Width in pixels of the right-hand side panel; the map area is everything to its left (see
   * kaartW).
   */
  private static final int SIDE = 172;
  /**
   * Size of the selection panel in the bottom-left corner; overPaneel and paneel both derive its
   * rectangle from these.
   */
  private static final int PANEL_W = 252;
  private static final int PANEL_H = 96;
  /**
   * Top y of the ranking and news lists, just below the two tab buttons at y 7..25.
   */
  private static final int LIJST_Y = 30;
  /**
   * Row height of the ranking list, also used to turn a click's y into a row index and a scroll
   * notch into pixels.
   */
  private static final int RIJ = 12;

  /**
   * Package-visible colours for own, player and NPC villages; soortKleur picks one, and tooltip
   * compares against them to choose a text colour.
   */
  static final int EIGEN = 0xFFFFD54A;
  static final int SPELER = 0xFF5FAEF0;
  static final int NPC = 0xFFF29BB8;

  private static final int INKT = 0xFF4A3A55;
  private static final int GRIJS = 0xFF8A7A90;
  private static final int PAPIER = 0xF2FFF6EC;
  private static final int ROZE = 0xFFF2A9C4;

  @Nullable private KaartPayloads.Kaart kaart;
  @Nullable private KaartLand land;
  /// verschil tussen server- en clienttijd in milliseconden.
  private long klokVerschil;
  private List<KaartDorp> ranglijst = List.of();

  /**
   * A cart as read from the extra tag: the village it belongs to, its phase, start and end in
   * server milliseconds, and whether it is a star cart.
   */
  private record Kar(UUID dorp, int fase, long start, long eind, boolean ster) {}

  /**
   * Replaced as a whole on every update, never modified in place.
   */
  private List<Kar> karren = List.of();
  /// de buurdorpen van het eigen dorp.
  private Set<UUID> buren = Set.of();
  /// dorpen die je al een handje hebt geholpen.
  private Set<UUID> geholpen = Set.of();
  /// hoeveel hulp je nog over hebt.
  private int hulpOver;
  /// het paneel toont de hulpknoppen in plaats van de gewone knoppen.
  private boolean hulpKeuze;

  /**
   * World position, in map cells, that sits at the centre of the map area; every screen x is mx +
   * (cx + 0.5 - camX) * zoom.
   */
  private float camX;
  private float camZ;
  /**
   * Current, animated zoom; beweeg eases it each frame towards ZOOMS[zoomIdx], so the two differ
   * during a zoom.
   */
  private float zoom = ZOOMS[1];
  private int zoomIdx = 1;
  /**
   * Makes only the first payload centre the camera; later updates leave the view where the player
   * put it.
   */
  private boolean eersteKeer = true;
  /**
   * When set, beweeg eases the camera towards doelX/doelZ; dragging or zooming clears it.
   */
  private boolean vliegen;
  private float doelX;
  private float doelZ;
  /// bij zoomen blijft het punt onder de muis op zijn plek.
  private boolean anker;
  /**
   * Screen point and world point captured by zoomRond; beweeg recomputes the camera from them
   * until the zoom has settled.
   */
  private float ankerSx;
  private float ankerSy;
  private float ankerWx;
  private float ankerWz;
  /**
   * Time of the previous frame in milliseconds; 0 means no frame yet, so the first step has dt 0.
   */
  private long laatsteFrame;

  /**
   * Stored as an id, not a village object, so it stays valid across payloads; update clears it
   * when the village is gone.
   */
  @Nullable private UUID gekozen;
  @Nullable private KaartDorp hover;
  /**
   * 0 shows the ranking, 1 the news; it also indexes scroll, so it must stay 0 or 1.
   */
  private int tab;
  /**
   * Scroll offset in pixels per tab, clamped each frame by the list that uses it.
   */
  private final float[] scroll = new float[2];
  /// muisknop ingedrukt op de kaart; sleepAfstand telt hoe ver er sindsdien gesleept is.
  private boolean drukOpKaart;
  /**
   * Sum of |dx| + |dy| dragged since the press; under 4 the release counts as a click.
   */
  private double sleepAfstand;
  /// tickteller voor het opnieuw opvragen van de kaart.
  private int ververs;

  /**
   * Action to run after the back button closes this screen; null hides that button and frees room
   * for the lists.
   */
  @Nullable private final Runnable terug;

  /**
   * The title component is also measured by titelBreedte to size the title box.
   */
  public KaartScherm(@Nullable final Runnable terug) {
    super(Component.translatable("erfenis.kaart.titel"));
    this.terug = terug;
  }

  /// binnengekomen kaart opnemen; de eerste keer op het eigen dorp centreren.
  void update(final KaartPayloads.Kaart k) {
    // The offset is added to local time wherever cart progress or news age is computed against
    // server timestamps.
    this.kaart = k;
    this.klokVerschil = k.serverNu() - System.currentTimeMillis();
    // Copies the payload's list so sorting never touches it; rang relies on this sorted copy via
    // indexOf.
    final List<KaartDorp> r = new ArrayList<>(k.dorpen());
    // hoogste punten eerst, bij gelijke stand op naam.
    r.sort(Comparator.comparingInt(KaartDorp::punten).reversed().thenComparing(KaartDorp::naam));
    this.ranglijst = r;
    this.leesExtra(k.extra());

    // The ground texture is rebuilt only when the key from seed and villages changes; the old one
    // is closed first so it is not left behind.
    final long sleutel = KaartLand.sleutel(k.seed(), k.dorpen());
    if (this.land == null || this.land.sleutel != sleutel) {
      if (this.land != null) {
        this.land.sluit();
      }
      this.land = KaartLand.maak(k.seed(), k.dorpen());
    }
    // Without a known own village the camera starts at the centre of cell 0,0.
    if (this.eersteKeer) {
      this.eersteKeer = false;
      final KaartDorp eigen = this.eigen();
      this.camX = eigen != null ? (float) eigen.cx() + 0.5F : 0.5F;
      this.camZ = eigen != null ? (float) eigen.cz() + 0.5F : 0.5F;
    }
    // A village that disappeared from the new payload must not stay selected, or the panel would
    // point at nothing.
    if (this.gekozen != null && this.dorp(this.gekozen) == null) {
      this.gekozen = null;
    }
    // Rebuilding the widgets re-runs init, so buttons reflect the new neighbours, help state and
    // own village.
    this.rebuildWidgets();
  }

  /// karren, buren en hulpgegevens uit de extra-tag lezen.
  private void leesExtra(final CompoundTag t) {
    // Entries that are not compound tags or have no readable "Dorp" id are skipped; missing
    // numbers fall back to 0 and the star flag to false.
    final List<Kar> l = new ArrayList<>();
    for (final Tag e : t.getListOrEmpty("Karren")) {
      if (e instanceof final CompoundTag c) {
        // Only present ids produce a cart, so a broken entry drops silently rather than failing
        // the update.
        c.read("Dorp", UUIDUtil.CODEC).ifPresent(d -> l.add(new Kar(
            d, c.getIntOr("Fase", 0), c.getLongOr("Start", 0L), c.getLongOr("Eind", 0L), c.getBooleanOr("Ster", false))));
      }
    }
    this.karren = l;
    this.buren = ids(t, "Buren");
    this.geholpen = ids(t, "Geholpen");
    this.hulpOver = t.getIntOr("HulpOver", 0);
  }

  /**
   * Collects the "Id" of each compound entry in the named list; a missing list yields an empty
   * set, and duplicates collapse.
   */
  private static Set<UUID> ids(final CompoundTag t, final String sleutel) {
    final Set<UUID> s = new HashSet<>();
    for (final Tag e : t.getListOrEmpty(sleutel)) {
      if (e instanceof final CompoundTag c) {
        c.read("Id", UUIDUtil.CODEC).ifPresent(s::add);
      }
    }
    return s;
  }

  /// hoeveel karren van dit dorp bij mij geparkeerd staan (fase 1).
  private int open(final UUID dorp) {
    // Counts only phase-1 carts of this village; carts on the road are ignored.
    int n = 0;
    for (final Kar k : this.karren) {
      n += k.fase() == 1 && k.dorp().equals(dorp) ? 1 : 0;
    }
    return n;
  }

  /// of dit dorp een sterkar heeft die nog niet in fase 2 is.
  private boolean ster(final UUID dorp) {
    for (final Kar k : this.karren) {
      // Any star cart of this village outside phase 2 is enough, whether it is parked or moving.
      if (k.ster() && k.fase() != 2 && k.dorp().equals(dorp)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Linear search of the current payload by id; returns null before the first payload, for a null
   * id, or when the id is absent.
   */
  @Nullable
  private KaartDorp dorp(@Nullable final UUID id) {
    if (this.kaart == null || id == null) {
      return null;
    }
    for (final KaartDorp d : this.kaart.dorpen()) {
      if (d.id().equals(id)) {
        return d;
      }
    }
    return null;
  }

  /**
   * The own village as named by the payload, or null when there is no payload or the id matches no
   * village.
   */
  @Nullable
  private KaartDorp eigen() {
    return this.kaart == null ? null : this.dorp(this.kaart.eigen());
  }

  /**
   * Own status comes from the payload's id, not from a flag on the village.
   */
  private boolean isEigen(final KaartDorp d) {
    return this.kaart != null && d.id().equals(this.kaart.eigen());
  }

  /**
   * Own wins over NPC, so the own village is coloured EIGEN even if it were marked as NPC.
   */
  private int soortKleur(final KaartDorp d) {
    return this.isEigen(d) ? EIGEN : d.npc() ? NPC : SPELER;
  }

  /// weergavenaam: het eigen dorp, een NPC-dorp bij naam, of het dorp van een speler.
  private Component naam(final KaartDorp d) {
    // Own village first, then NPC villages by their own name, otherwise a player village labelled
    // with its owner.
    if (this.isEigen(d)) {
      return Component.translatable("erfenis.kaart.jouw_erfenis");
    }
    // Player villages are named by owner here, so the ranking, labels and panel all show the owner
    // rather than the village name.
    return d.npc()
        ? Component.literal(d.naam())
        : Component.translatable("erfenis.kaart.erfenis_van", d.eigenaar());
  }

  /// level 1 tot 10 in vijf groottestappen.
  private static Component grootte(final int level) {
    // Clamps to 1..10 and halves rounding up: level 1 or 2 gives step 1, level 7 gives (7 + 1) / 2
    // = 4, level 10 gives 5, and level 0 is treated as 1.
    return Component.translatable("erfenis.kaart.grootte." + ((Math.max(1, Math.min(10, level)) + 1) / 2));
  }

  /**
   * indexOf uses equality on the village, so rank is 1-based and would be 0 for a village not in
   * the current ranking.
   */
  private int rang(final KaartDorp d) {
    return this.ranglijst.indexOf(d) + 1;
  }

  /**
   * The map area's width; everything at or right of it belongs to the side panel.
   */
  private int kaartW() {
    return this.width - SIDE;
  }

  /**
   * Runs on every rebuildWidgets, so each button's active state is recomputed from the fields at
   * that moment.
   */
  @Override
  protected void init() {
    // de echte minimap onderdrukken terwijl de stadskaart open staat.
    MinimapStil.uit();
    // All side-panel buttons are placed relative to the map width, so they follow window resizes.
    final int mw = this.kaartW();
    final Button rang =
        Button.builder(Component.translatable("erfenis.kaart.ranglijst"), b -> {
              this.tab = 0;
              this.rebuildWidgets();
            })
            .bounds(mw + 8, 7, 76, 18)
            .build();
    final Button nieuws =
        Button.builder(Component.translatable("erfenis.kaart.nieuws"), b -> {
              this.tab = 1;
              this.rebuildWidgets();
            })
            .bounds(mw + 88, 7, 76, 18)
            .build();
    // The tab for the list already shown is greyed out, so a click only ever switches tabs.
    rang.active = this.tab != 0;
    nieuws.active = this.tab != 1;
    this.addRenderableWidget(rang);
    this.addRenderableWidget(nieuws);

    // Flies to and selects the own village; it is disabled when the payload names no own village.
    this.addRenderableWidget(Button.builder(Component.translatable("erfenis.kaart.naar_mijn_dorp"), b -> {
          final KaartDorp e = this.eigen();
          if (e != null) {
            this.vlieg(e);
            this.kies(e);
          }
        })
        .bounds(mw + 8, this.height - 25, 156, 18)
        .build())
        .active = this.eigen() != null;

    // terug naar het scherm van waaruit de kaart geopend werd.
    if (this.terug != null) {
      // Closes first, then runs the back action, so the screen opened by it is not replaced by
      // this one's closing.
      this.addRenderableWidget(Button.builder(Component.translatable("erfenis.kaart.terug"), b -> {
            this.onClose();
            this.terug.run();
          })
          .bounds(mw + 8, this.height - 47, 156, 18)
          .build());
    }

    // The zoom buttons zoom around the centre of the map area, so the view centre stays put.
    this.addRenderableWidget(Button.builder(Component.literal("+"), b -> this.zoomRond(1, mw / 2f, this.height / 2f))
        .bounds(mw - 26, 8, 18, 18)
        .tooltip(Tooltip.create(Component.translatable("erfenis.kaart.zoom_in")))
        .build());
    this.addRenderableWidget(Button.builder(Component.literal("-"), b -> this.zoomRond(-1, mw / 2f, this.height / 2f))
        .bounds(mw - 26, 28, 18, 18)
        .tooltip(Tooltip.create(Component.translatable("erfenis.kaart.zoom_uit")))
        .build());

    // The selection panel's buttons exist only while the chosen id still resolves to a village in
    // the payload.
    final KaartDorp d = this.dorp(this.gekozen);
    if (d != null) {
      final int px = 8;
      final int py = this.height - PANEL_H - 8;
      final int by = py + PANEL_H - 24;
      final int bw = 78;
      final boolean eigen = this.isEigen(d);
      // de hulpkeuze bestaat alleen bij dorpen van andere spelers.
      if (this.hulpKeuze && !d.npc() && !eigen) {
        // Help actions stay on this screen: hulp sends kind 3 or 4 and returns to the normal
        // buttons instead of closing.
        this.addRenderableWidget(Button.builder(Component.translatable("erfenis.kaart.hulp.bouw"), b -> this.hulp(3, d))
            .bounds(px + 6, by, 104, 18)
            .tooltip(Tooltip.create(Component.translatable("erfenis.kaart.hulp.bouw.uitleg")))
            .build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("erfenis.kaart.hulp.bestelling"), b -> this.hulp(4, d))
            .bounds(px + 6 + 107, by, 90, 18)
            .tooltip(Tooltip.create(Component.translatable("erfenis.kaart.hulp.bestelling.uitleg")))
            .build());
        // Leaves help choice without sending anything.
        this.addRenderableWidget(Button.builder(Component.literal("<"), b -> {
              this.hulpKeuze = false;
              this.rebuildWidgets();
            })
            .bounds(px + 6 + 200, by, 40, 18)
            .build());
      } else {
        // Kind 0 for visiting (or going home for the own village) and kind 1 for top view; both
        // close the map through actie.
        this.addRenderableWidget(Button.builder(
                Component.translatable(eigen ? "erfenis.kaart.naar_huis" : "erfenis.kaart.bezoeken"),
                b -> this.actie(0, d))
            .bounds(px + 6, by, bw, 18)
            .tooltip(Tooltip.create(Component.translatable("erfenis.kaart.bezoeken.uitleg")))
            .build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("erfenis.kaart.bovenaanzicht"),
                b -> this.actie(1, d))
            .bounds(px + 6 + bw + 3, by, bw, 18)
            .tooltip(Tooltip.create(Component.translatable("erfenis.kaart.bovenaanzicht.uitleg")))
            .build());

        // Own and NPC villages get the orders button; other players' villages get the help button
        // instead.
        if (eigen || d.npc()) {
          // bestellingen kunnen alleen bij het eigen dorp of een buurdorp.
          final boolean buur = eigen || this.buren.contains(d.id());
          // The button is always shown for own or NPC villages, but is active only for the own
          // village or a neighbour, and the tooltip explains which case applies.
          final Button best =
              Button.builder(Component.translatable("erfenis.kaart.bestellingen"), b -> this.bestellingen())
                  .bounds(px + 6 + 2 * (bw + 3), by, bw, 18)
                  .tooltip(Tooltip.create(Component.translatable(buur
                      ? "erfenis.kaart.bestellingen.uitleg"
                      : "erfenis.kaart.bestellingen.geen_buur")))
                  .build();
          // A disabled button still shows its tooltip, so the player sees why it cannot be used.
          best.active = buur;
          this.addRenderableWidget(best);
        } else {
          // een ander spelerdorp: één keer een handje helpen.
          final boolean mag = !this.geholpen.contains(d.id());
          // Opening help choice only swaps the buttons; nothing is sent until a help kind is
          // picked.
          final Button hulp =
              Button.builder(Component.translatable("erfenis.kaart.handje"), b -> {
                    this.hulpKeuze = true;
                    this.rebuildWidgets();
                  })
                  .bounds(px + 6 + 2 * (bw + 3), by, bw, 18)
                  .tooltip(Tooltip.create(Component.translatable(
                      mag ? "erfenis.kaart.handje.uitleg" : "erfenis.kaart.handje.al", this.hulpOver)))
                  .build();
          // Disabled once this village is in the helped set; the tooltip shows the remaining help
          // count either way.
          hulp.active = mag;
          this.addRenderableWidget(hulp);
        }
      }
      // The close button sits in the panel's top-right corner and clears the selection through
      // kies.
      this.addRenderableWidget(Button.builder(Component.literal("x"), b -> this.kies(null))
          .bounds(px + PANEL_W - 15, py + 3, 12, 12)
          .build());
    }
  }

  /**
   * Sends the action for this village and closes the map, so these actions leave the screen.
   */
  private void actie(final int soort, final KaartDorp d) {
    ClientPacketDistributor.sendToServer(new KaartPayloads.Actie(soort, d.id()));
    this.onClose();
  }

  /// hulpactie versturen en terug naar de gewone knoppen.
  private void hulp(final int soort, final KaartDorp d) {
    // After sending, the panel returns to its normal buttons; the helped set only changes when a
    // new payload arrives.
    ClientPacketDistributor.sendToServer(new KaartPayloads.Actie(soort, d.id()));
    this.hulpKeuze = false;
    this.rebuildWidgets();
  }

  /// het bestelscherm openen; terug daaruit opent de stadskaart weer.
  private void bestellingen() {
    // Copies the back action into a local so the reopened map gets the same back action as this
    // one.
    final Runnable kaartTerug = this.terug;
    nl.qualero.guhs.feature.erfenis.kaart.client.BestelScherm.open(
        () -> nl.qualero.guhs.feature.erfenis.kaart.client.KaartClient.open(kaartTerug));
  }

  /**
   * A null village deselects; nothing is rebuilt when the selection does not actually change.
   */
  private void kies(@Nullable final KaartDorp d) {
    final UUID nieuw = d == null ? null : d.id();
    // Covers null on either side: null to null is no change, null to an id or an id to another id
    // is a change.
    if (nieuw == null ? this.gekozen != null : !nieuw.equals(this.gekozen)) {
      this.gekozen = nieuw;
      this.hulpKeuze = false;
      this.rebuildWidgets();
    }
  }

  /**
   * Starting a flight cancels any zoom anchor, since both would otherwise move the camera at once.
   */
  private void vlieg(final KaartDorp d) {
    this.vliegen = true;
    this.anker = false;
    // Targets the middle of the village's cell, the same point its icon is drawn at.
    this.doelX = (float) d.cx() + 0.5F;
    this.doelZ = (float) d.cz() + 0.5F;
  }

  /**
   * Only moves the target zoom index; the visible zoom eases towards it in beweeg, keeping the
   * world point under sx,sy fixed.
   */
  private void zoomRond(final int stap, final float sx, final float sy) {
    // Clamped to the array: zooming past either end is a no-op, so no anchor is set.
    final int idx = Math.max(0, Math.min(ZOOMS.length - 1, this.zoomIdx + stap));
    if (idx == this.zoomIdx) {
      return;
    }
    // het wereldpunt onder `sx,sy` vasthouden tijdens het zoomen.
    final float mx = this.kaartW() / 2f;
    // Example: camX 10, centre x 200, mouse x 270, zoom 14 gives an anchor world x of 10 + 70 / 14
    // = 15.
    final float my = this.height / 2f;
    this.ankerSx = sx;
    this.ankerSy = sy;
    this.ankerWx = this.camX + (sx - mx) / this.zoom;
    this.ankerWz = this.camZ + (sy - my) / this.zoom;
    // The anchor overrides any flight that was in progress.
    this.anker = true;
    this.vliegen = false;
    this.zoomIdx = idx;
  }

  @Override
  public void tick() {
    // elke 100 ticks de kaart opnieuw opvragen.
    if (++this.ververs % 100 == 0) {
      // At 20 client ticks per second this re-requests the map about every five seconds while the
      // screen is open.
      ClientPacketDistributor.sendToServer(new KaartPayloads.Vraag(false));
    }
  }

  /**
   * Called when the screen leaves, including when another screen such as the order screen replaces
   * it.
   */
  @Override
  public void removed() {
    // de echte minimap weer laten zien zodra je de stadskaart sluit.
    MinimapStil.terug();
    // Closing the ground texture and clearing land means a later update builds it anew.
    if (this.land != null) {
      this.land.sluit();
      this.land = null;
    }
  }

  /**
   * The game keeps running behind the map.
   */
  @Override
  public boolean isPauseScreen() {
    return false;
  }

  /**
   * Called once per frame from extractBackground; it moves zoom and camera with frame-rate
   * independent easing.
   */
  private void beweeg() {
    final long nu = System.currentTimeMillis();
    // tijdstap in seconden, begrensd op 0.1 s.
    final float dt = this.laatsteFrame == 0L ? 0F : Math.min(0.1F, (nu - this.laatsteFrame) / 1000F);
    // The 0.1 s cap keeps a long stall from jumping the camera all the way in one step.
    this.laatsteFrame = nu;
    // Fraction of the remaining distance covered this frame: at 60 fps dt is about 0.0167 and k
    // about 0.18; at the 0.1 s cap k is about 0.70.
    final float k = 1F - (float) Math.exp(-dt * 12f);

    // The target zoom is the stepped level, while zoom itself is the eased value.
    final float doel = ZOOMS[this.zoomIdx];
    this.zoom += (doel - this.zoom) * k;
    // Snaps to the exact level once close, so the anchor check below can end and labels reach
    // their thresholds.
    if (Math.abs(doel - this.zoom) < 0.02F) {
      this.zoom = doel;
    }

    final float mx = this.kaartW() / 2f;
    final float my = this.height / 2f;
    // Anchor, flight and free camera are exclusive, with the anchor taking precedence.
    if (this.anker) {
      // achter de muis aan zoomen: het ankerpunt blijft waar je keek.
      this.camX = this.ankerWx - (this.ankerSx - mx) / this.zoom;
      // Continuing the example: at zoom 26 camX becomes 15 - 70 / 26, about 12.31, so world x 15
      // stays under the mouse.
      this.camZ = this.ankerWz - (this.ankerSy - my) / this.zoom;
      // The anchor ends only once zoom equals the target, which the snap above guarantees.
      if (this.zoom == doel) {
        this.anker = false;
      }
    } else if (this.vliegen) {
      this.camX += (this.doelX - this.camX) * k;
      this.camZ += (this.doelZ - this.camZ) * k;
      // A flight ends when the summed distance to the target drops below 0.01 cells.
      if (Math.abs(this.doelX - this.camX) + Math.abs(this.doelZ - this.camZ) < 0.01F) {
        this.vliegen = false;
      }
    }

    // Keeps the camera centre inside the land's cell bounds, whatever panned, flew or zoomed it
    // there.
    if (this.land != null) {
      this.camX = Math.max(this.land.minCx, Math.min(this.land.minCx + this.land.breedte, this.camX));
      this.camZ = Math.max(this.land.minCz, Math.min(this.land.minCz + this.land.hoogte, this.camZ));
    }
  }

  /**
   * Draws the map area, and sets hover for the tooltip and for clicks.
   */
  @Override
  public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float a) {
    final int mw = this.kaartW();
    // Camera and zoom are updated before anything is positioned, so every element of a frame uses
    // the same view.
    this.beweeg();
    g.fill(0, 0, mw, this.height, 0xFF9DB3E8);
    // Until both a payload and its ground texture exist, only a loading message is shown.
    if (this.kaart == null || this.land == null) {
      g.centeredText(this.font, Component.translatable("erfenis.kaart.laden"), mw / 2, this.height / 2 - 4, 0xFFFFFFFF);
      return;
    }

    final float mx = mw / 2f;
    final float my = this.height / 2f;
    // vanaf hier knipt alles op de kaart bij, niet op het zijpaneel.
    g.enableScissor(0, 0, mw, this.height);

    // de grond als één textuur, geschaald naar de zoom.
    final float schaal = this.zoom / this.land.px;
    // The transform is pushed and popped so the scaling applies only to the ground texture.
    g.pose().pushMatrix();
    // Puts the land's top-left cell at its screen position, using the same formula as the village
    // icons.
    g.pose().translate(mx + (this.land.minCx - this.camX) * this.zoom, my + (this.land.minCz - this.camZ) * this.zoom);
    // Scaling by zoom / px means px texture pixels span one cell: with zoom 14 and px 4, each
    // texture pixel covers 3.5 screen pixels.
    g.pose().scale(schaal, schaal);
    g.blit(RenderPipelines.GUI_TEXTURED, KaartLand.ID, 0, 0, 0f, 0f, this.land.texW(), this.land.texH(),
        this.land.texW(), this.land.texH());
    g.pose().popMatrix();

    // de dichtstbijzijnde onder de muis: dat is wat je bedoelt aan te klikken.
    this.hover = null;
    // No hover over the selection panel, the side panel, or the title box (x below 8 plus title
    // width and y below 44).
    final boolean opKaart = mouseX < mw
        && !this.overPaneel(mouseX, mouseY)
        && (mouseX >= 8 + this.titelBreedte() || mouseY >= 44);
    // Tracks the squared distance of the best candidate so far, so the nearest village wins when
    // several overlap.
    float beste = Float.MAX_VALUE;
    final long tijd = System.currentTimeMillis();
    for (final KaartDorp d : this.kaart.dorpen()) {
      final float sx = mx + ((float) d.cx() + 0.5F - this.camX) * this.zoom;
      final float sy = my + ((float) d.cz() + 0.5F - this.camZ) * this.zoom;
      // Villages more than 40 pixels outside the map area are skipped for hit testing.
      if (sx < -40 || sy < -40 || sx > mw + 40 || sy > this.height + 40) {
        continue;
      }
      // Hit half-size follows the zoom but stays between 5 and 14 pixels: zoom 7 gives 5, 14 gives
      // 7, and 26 gives 13.
      final float r = Math.max(5f, Math.min(this.zoom * 0.5F, 14f));
      final float dx = mouseX - sx;
      final float dy = mouseY - sy;
      final float d2 = dx * dx + dy * dy;
      // The hit area is a square of half-size r; distance only ranks the candidates inside it.
      if (opKaart && Math.abs(dx) <= r && Math.abs(dy) <= r && d2 < beste) {
        beste = d2;
        this.hover = d;
      }
    }

    // op cz gesorteerd: zuidelijker dorpen worden over noordelijkere heen getekend.
    final List<KaartDorp> volgorde = new ArrayList<>(this.kaart.dorpen());
    // Ties on cz are broken by cx, so the drawing order is stable between frames.
    volgorde.sort(Comparator.comparingInt(KaartDorp::cz).thenComparingInt(KaartDorp::cx));

    // The same 40-pixel culling as in hit testing, so a hovered village is always drawn.
    for (final KaartDorp d : volgorde) {
      final float sx = mx + ((float) d.cx() + 0.5F - this.camX) * this.zoom;
      final float sy = my + ((float) d.cz() + 0.5F - this.camZ) * this.zoom;
      if (sx < -40 || sy < -40 || sx > mw + 40 || sy > this.height + 40) {
        continue;
      }
      // Selection and hover are passed per village so the icon can show them; the time drives any
      // animation.
      DorpIcoon.teken(
          g, d, Math.round(sx), Math.round(sy), this.zoom, this.soortKleur(d), this.isEigen(d),
          d.id().equals(this.gekozen), d == this.hover, tijd);
    }
    // de karren, de wegen naar de buren en hun badges.
    this.karren(g, mx, my, mw, tijd);

    // de namen: eigen, gekozen en hover eerst, dan spelers, dan NPC-dorpen, grotere dorpen
    // voor kleinere. een naam die een al geplaatste overlapt vervalt, tenzij hij moet.
    final List<KaartDorp> namen = new ArrayList<>(this.kaart.dorpen());
    // Rank 0 for own, chosen or hovered, 1 for players, 2 for NPC villages, and within a rank
    // higher levels first.
    namen.sort(Comparator.comparingInt(
            (final KaartDorp d) ->
                this.isEigen(d) || d.id().equals(this.gekozen) || d == this.hover
                    ? 0 : d.npc() ? 2 : 1)
        .thenComparing(Comparator.comparingInt(KaartDorp::hoeve).reversed()));
    // Rectangles of labels already drawn this frame, used to reject later overlapping labels.
    final List<int[]> geplaatst = new ArrayList<>();
    for (final KaartDorp d : namen) {
      final float sx = mx + ((float) d.cx() + 0.5F - this.camX) * this.zoom;
      final float sy = my + ((float) d.cz() + 0.5F - this.camZ) * this.zoom;
      // Labels use a wider horizontal margin than icons, since a label can be much wider than its
      // icon.
      if (sx < -60 || sy < -20 || sx > mw + 60 || sy > this.height + 20) {
        continue;
      }
      // Labels that must show are drawn even when they overlap; they sort first, so they also
      // claim space before others.
      final boolean moet = this.isEigen(d) || d.id().equals(this.gekozen) || d == this.hover;
      // ver ingezoomd alle namen; half ingezoomd spelers, grote dorpen en buren.
      final boolean toon = moet
          || this.zoom >= 20f
          || (this.zoom >= 10f && (!d.npc() || d.hoeve() >= 7 || this.buren.contains(d.id())));
      // Below zoom 10 only the must-show labels appear; from 10 players, villages of level 7 or
      // more and neighbours; from 20 all.
      if (!toon) {
        continue;
      }
      final int x = Math.round(sx);
      // The label sits 3 pixels below the icon's half height, so it clears icons of any size.
      final int y = Math.round(sy + DorpIcoon.halveHoogte(d, this.zoom) + 3);
      // w is half the label text width plus 4 pixels of padding.
      final int w = this.font.width(this.labelTekst(d)) / 2 + 4;
      // The rectangle covers the text plus a margin, from 2 above to 10 below the label's top.
      final int[] r = {x - w, y - 2, x + w, y + 10};
      boolean vrij = true;
      for (final int[] o : geplaatst) {
        // Two rectangles are apart when one lies fully left, right, above or below the other; one
        // overlap is enough to clear vrij.
        vrij &= r[2] <= o[0] || r[0] >= o[2] || r[3] <= o[1] || r[1] >= o[3];
      }
      // A label hidden for overlap is not added, so it blocks nothing else.
      if (!vrij && !moet) {
        continue;
      }
      // Overlapping must-show labels are also recorded, so lower-priority labels avoid them.
      geplaatst.add(r);
      this.naamLabel(g, d, x, y);
    }

    // The title and legend are drawn after the clip is lifted, on top of the map.
    g.disableScissor();
    this.titel(g);
    this.legenda(g, mw);
  }

  /// de karren die heen rijden, terug komen en geparkeerd staan, en de badges bij de buurdorpen.
  private void karren(final GuiGraphicsExtractor g, final float mx, final float my, final int mw, final long tijd) {
    // Roads, carts and badges all run from the own village, so nothing is drawn without one.
    final KaartDorp eigen = this.eigen();
    if (eigen == null) {
      return;
    }
    // Server-time estimate, so cart start and end times from the server compare correctly.
    final long nu = tijd + this.klokVerschil;
    final float ex = mx + ((float) eigen.cx() + 0.5F - this.camX) * this.zoom;
    final float ey = my + ((float) eigen.cz() + 0.5F - this.camZ) * this.zoom;
    // Carts and badges are drawn at scale 1 when zoomed out and at scale 2 from zoom 20.
    final int u = this.zoom < 20f ? 1 : 2;

    // wegen van het eigen dorp naar elke buur.
    for (final UUID b : this.buren) {
      // Neighbours missing from the payload get no road.
      final KaartDorp d = this.dorp(b);
      if (d != null) {
        KarIcoon.weg(
            g, ex, ey, mx + ((float) d.cx() + 0.5F - this.camX) * this.zoom,
            my + ((float) d.cz() + 0.5F - this.camZ) * this.zoom, 0xE0B07A50);
      }
    }

    // Running index of parked carts; it lays them out in a grid under the own village.
    int geparkeerd = 0;
    for (final Kar k : this.karren) {
      final KaartDorp d = this.dorp(k.dorp());
      if (d == null) {
        continue;
      }
      final float dx = mx + ((float) d.cx() + 0.5F - this.camX) * this.zoom;
      final float dy = my + ((float) d.cz() + 0.5F - this.camZ) * this.zoom;
      // Phase 1 carts are parked under the own village, whichever village they belong to.
      if (k.fase() == 1) {
        // geparkeerd onder het eigen dorp, vier per rij.
        final int px = Math.round(ex - 13 * u + geparkeerd % 4 * 9 * u);
        // Columns are 9u apart and rows 7u: at u 1 the fifth parked cart (index 4) starts row two
        // at ex - 13, 7 pixels lower; from zoom 10 everything moves down 10 more to clear the name
        // label.
        final int py = Math.round(ey + DorpIcoon.halveHoogte(eigen, this.zoom) + 6 * u + geparkeerd / 4 * 7 * u
            + (this.zoom >= 10f ? 10 : 0));
        KarIcoon.teken(g, px, py, u, k.ster(), false, false, tijd);
        geparkeerd++;
        continue;
      }
      // Progress is clamped to 0..1, and an end not after the start counts as arrived, which
      // avoids a division by zero. Example: start 1000, end 5000, now 2000 gives 0.25.
      final float t = k.eind() <= k.start()
          ? 1f
          : Math.max(0f, Math.min(1f, (float) (nu - k.start()) / (k.eind() - k.start())));
      // Phase 0 moves from the village towards the own village; any other phase besides 1 moves
      // from the own village to the village.
      final boolean heen = k.fase() == 0;
      final float x0 = heen ? dx : ex;
      final float y0 = heen ? dy : ey;
      final float x1 = heen ? ex : dx;
      final float y1 = heen ? ey : dy;
      // Straight-line interpolation between the two village centres, along the road drawn above.
      final float x = x0 + (x1 - x0) * t;
      final float y = y0 + (y1 - y0) * t;
      // Moving carts more than 20 pixels outside the map area are not drawn.
      if (x > -20 && y > -20 && x < mw + 20 && y < this.height + 20) {
        // The flag x1 < x0 tells the icon whether the cart is heading left.
        KarIcoon.teken(g, Math.round(x), Math.round(y), u, k.ster(), x1 < x0, true, tijd);
      }
    }

    // badges bij de buren: geparkeerde karren en sterren.
    for (final UUID b : this.buren) {
      // Badges are drawn only for neighbours that still resolve in the payload.
      final KaartDorp d = this.dorp(b);
      if (d == null) {
        continue;
      }
      final int sx = Math.round(mx + ((float) d.cx() + 0.5F - this.camX) * this.zoom);
      final int sy = Math.round(my + ((float) d.cz() + 0.5F - this.camZ) * this.zoom);
      // Badges are placed at the icon's corners using its half height at the current zoom.
      final int r = DorpIcoon.halveHoogte(d, this.zoom);
      // The count badge appears only when carts of this neighbour are parked at home.
      final int n = this.open(b);
      if (n > 0) {
        KarIcoon.getalBadge(g, this.font, sx + r + 3, sy - r - 2, n);
      }
      // The star badge doubles in size from zoom 20, like the carts.
      if (this.ster(b)) {
        KarIcoon.sterBadge(g, sx - r - 4, sy - r - 3, this.zoom >= 20f ? 2 : 1, tijd);
      }
    }
  }

  /**
   * From zoom 20 the level is added in yellow; the label layout measures this same text, so the
   * overlap rectangles match what is drawn.
   */
  private Component labelTekst(final KaartDorp d) {
    final MutableComponent t = this.naam(d).copy();
    // Copies the name first so the appended level does not change the component that naam
    // returned.
    if (this.zoom >= 20f) {
      t.append(Component.literal(" " + d.hoeve()).withStyle(ChatFormatting.YELLOW));
    }
    return t;
  }

  /// naam op een donkere achtergrond met een streep in de soortkleur.
  private void naamLabel(final GuiGraphicsExtractor g, final KaartDorp d, final int x, final int y) {
    // Width is measured on the full label, level included, so background and text stay centred
    // together.
    final Component t = this.labelTekst(d);
    final int w = this.font.width(t);
    // Dark background, with a one-pixel stripe in the kind colour along its bottom edge.
    g.fill(x - w / 2 - 3, y - 2, x + w / 2 + 3, y + 9, 0xA0403050);
    g.fill(x - w / 2 - 3, y + 9, x + w / 2 + 3, y + 10, this.soortKleur(d));
    // The text colour follows the same own, NPC and player split as soortKleur, in lighter shades.
    g.text(this.font, t, x - w / 2, y, this.isEigen(d) ? 0xFFFFE27A : d.npc() ? 0xFFFFFFFF : 0xFFCDE9FF, true);
  }

  /// breed genoeg voor zowel de titel als de ondertitel.
  private int titelBreedte() {
    // Without a payload only the title is measured, since the subtitle needs the village list.
    return Math.max(this.font.width(this.title) + 4, this.kaart == null ? 0 : this.font.width(this.ondertitel())) + 16;
  }

  /// het aantal dorpen en het aantal spelerdorpen.
  private Component ondertitel() {
    // Requires a payload; both callers check for one first.
    int spelers = 0;
    for (final KaartDorp d : this.kaart.dorpen()) {
      spelers += d.npc() ? 0 : 1;
    }
    return Component.translatable("erfenis.kaart.ondertitel", this.kaart.dorpen().size(), spelers);
  }

  /**
   * A paper box with a pink bottom edge; its width matches the area that the hover test in
   * extractBackground excludes.
   */
  private void titel(final GuiGraphicsExtractor g) {
    final int w = this.titelBreedte();
    g.fill(8, 8, 8 + w, 40, PAPIER);
    g.fill(8, 38, 8 + w, 40, ROZE);
    // The title is copied before styling, so the screen's own title stays plain.
    g.text(this.font, this.title.copy().withStyle(ChatFormatting.BOLD), 16, 13, INKT, false);
    if (this.kaart != null) {
      g.text(this.font, this.ondertitel(), 16, 26, GRIJS, false);
    }
  }

  /**
   * A key in the bottom-right corner of the map area, showing the three kind colours.
   */
  private void legenda(final GuiGraphicsExtractor g, final int mw) {
    final Component[] t = {
      Component.translatable("erfenis.kaart.legenda.jij"),
      Component.translatable("erfenis.kaart.legenda.speler"),
      Component.translatable("erfenis.kaart.legenda.npc")
    };
    final int[] k = {EIGEN, SPELER, NPC};
    // The box width follows the widest of the three labels, so translations of any length fit.
    int w = 0;
    for (final Component c : t) {
      w = Math.max(w, this.font.width(c));
    }
    // The box ends 6 pixels from the map's right edge; 26 pixels leave room for the swatch and
    // margins.
    final int x0 = mw - w - 26;
    final int y0 = this.height - 44;
    g.fill(x0, y0, mw - 6, this.height - 6, 0xC8FFF6EC);
    // Three rows 11 pixels apart, each a colour square followed by its label.
    for (int i = 0; i < 3; i++) {
      g.fill(x0 + 5, y0 + 5 + i * 11, x0 + 12, y0 + 12 + i * 11, k[i]);
      g.text(this.font, t[i], x0 + 16, y0 + 5 + i * 11, INKT, false);
    }
  }

  /**
   * Draws the side panel and selection panel, then the widgets, then the hover tooltip.
   */
  @Override
  public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY, final float a) {
    final int mw = this.kaartW();
    // Side panel background and a pink divider along the map edge, drawn before the widgets so the
    // buttons sit on top.
    g.fill(mw, 0, this.width, this.height, 0xFFFFF6EC);
    g.fill(mw, 0, mw + 2, this.height, ROZE);

    // Both lists need a payload; before one arrives the side panel shows only its buttons.
    if (this.kaart != null) {
      if (this.tab == 0) {
        this.ranglijst(g, mouseX, mouseY);
      } else {
        this.nieuwsLijst(g);
      }
    }

    // The panel is drawn only while the chosen id still resolves, matching when init adds its
    // buttons.
    final KaartDorp d = this.dorp(this.gekozen);
    if (d != null) {
      this.paneel(g, d);
    }

    // Widgets are drawn after the panels, so the panel buttons appear over the paper.
    super.extractRenderState(g, mouseX, mouseY, a);
    // hover comes from the latest background pass; the tooltip is only queued here, for drawing
    // after the rest.
    if (this.hover != null) {
      g.setTooltipForNextFrame(this.font, this.tooltip(this.hover), Optional.empty(), mouseX, mouseY);
    }
  }

  /// onderrand van de lijsten in het zijpaneel, boven de knoppen.
  private int lijstOnder() {
    // Leaves 42 pixels for the own-village button, or 64 when the back button is stacked above it.
    return this.height - (this.terug != null ? 64 : 42);
  }

  /**
   * Rows scroll by scroll[0] and are clipped to the list area; the hovered or chosen row gets a
   * darker band.
   */
  private void ranglijst(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
    final int mw = this.kaartW();
    final int hoog = this.lijstOnder() - LIJST_Y;
    // The upper bound is content height minus visible height: 30 villages give 360 pixels, so a
    // 200-pixel list scrolls at most 160, and a short list not at all.
    this.scroll[0] = Math.max(0, Math.min(this.scroll[0], Math.max(0, this.ranglijst.size() * RIJ - hoog)));

    // The clip keeps scrolled rows out of the tab buttons and the bottom buttons.
    g.enableScissor(mw + 2, LIJST_Y, this.width, this.lijstOnder());
    for (int i = 0; i < this.ranglijst.size(); i++) {
      // Row i starts i * 12 pixels below the list top, shifted up by the scroll offset.
      final int y = LIJST_Y + i * RIJ - Math.round(this.scroll[0]);
      // Rows wholly outside the visible list are skipped.
      if (y + RIJ < LIJST_Y || y > this.lijstOnder()) {
        continue;
      }
      final KaartDorp d = this.ranglijst.get(i);
      // The own village gets a yellow tint, player villages a blue one, and NPC villages none.
      if (this.isEigen(d)) {
        g.fill(mw + 2, y, this.width, y + RIJ, 0x66FFD54A);
      } else if (!d.npc()) {
        g.fill(mw + 2, y, this.width, y + RIJ, 0x335FAEF0);
      }
      // The hover band needs the mouse inside the list area as well as on the row, so rows
      // scrolled under the clip edge do not highlight.
      if (d.id().equals(this.gekozen) || (mouseX >= mw + 2 && mouseY >= y && mouseY < y + RIJ && mouseY >= LIJST_Y && mouseY < this.lijstOnder())) {
        g.fill(mw + 2, y, this.width, y + RIJ, 0x22403050);
      }

      g.text(this.font, "#" + (i + 1), mw + 6, y + 2, GRIJS, false);
      g.fill(mw + 30, y + 3, mw + 36, y + 9, d.kleur());
      final String p = Integer.toString(d.punten());
      final int pw = this.font.width(p);
      // The name is cut to fit between its start at mw + 40 and the right-aligned points, plus a
      // 4-pixel gap.
      final String n = this.font.plainSubstrByWidth(this.naam(d).getString(), this.width - 8 - pw - 4 - (mw + 40));
      g.text(this.font, n, mw + 40, y + 2, d.npc() ? INKT : 0xFF2F6FAF, false);
      g.text(this.font, p, this.width - 8 - pw, y + 2, 0xFF7A5A20, false);
    }
    g.disableScissor();

    // An explanation of points is written just below the list.
    g.text(this.font, Component.translatable("erfenis.kaart.punten_uitleg"), mw + 8, this.lijstOnder() + 1, GRIJS, false);
  }

  /**
   * Draws the news newest-first as given by the payload; each item is a wrapped text with a pink
   * bar and an age line.
   */
  private void nieuwsLijst(final GuiGraphicsExtractor g) {
    final int mw = this.kaartW();
    // Text wraps at the side panel width minus 16 pixels of margin.
    final int breed = SIDE - 16;
    // Server-time estimate, so each age is computed against the server's own timestamps.
    final long nu = System.currentTimeMillis() + this.klokVerschil;

    // eerst alle berichten afbreken, zodat de totale hoogte bekend is voor het scrollen.
    final List<Object[]> regels = new ArrayList<>();
    // Total content height, needed to clamp scroll[1] before anything is drawn.
    int totaal = 0;
    for (final KaartNieuws n : this.kaart.nieuws()) {
      final List<FormattedCharSequence> l = this.font.split(nieuwsTekst(n), breed);
      regels.add(new Object[] {l, leeftijd(nu - n.tijd())});
      // Each item takes 10 pixels per wrapped line plus 14 for its age line and gap; a two-line
      // item takes 34.
      totaal += l.size() * 10 + 14;
    }
    final int hoog = this.lijstOnder() - LIJST_Y;
    // Clamped the same way as the ranking: never below 0, never past the end of the content.
    this.scroll[1] = Math.max(0, Math.min(this.scroll[1], Math.max(0, totaal - hoog)));

    g.enableScissor(mw + 2, LIJST_Y, this.width, this.lijstOnder());
    // With scroll[1] at 0 the first item starts at the top of the list.
    int y = LIJST_Y - Math.round(this.scroll[1]);
    // An empty news list shows a placeholder instead.
    if (regels.isEmpty()) {
      g.text(this.font, Component.translatable("erfenis.kaart.nieuws.leeg"), mw + 8, y + 2, GRIJS, false);
    }
    for (final Object[] r : regels) {
      @SuppressWarnings("unchecked")
      final List<FormattedCharSequence> l = (List<FormattedCharSequence>) r[0];
      // The pink bar runs alongside the wrapped lines only, not beside the age line.
      g.fill(mw + 6, y + 1, mw + 8, y + l.size() * 10 - 1, ROZE);
      for (final FormattedCharSequence s : l) {
        g.text(this.font, s, mw + 11, y, INKT, false);
        y += 10;
      }
      // The age sits directly under the item's last line, followed by 4 pixels of space.
      g.text(this.font, (Component) r[1], mw + 11, y, GRIJS, false);
      y += 14;
    }
    g.disableScissor();
  }

  /// een nieuwsbericht vertalen; argumenten die met # beginnen zijn zelf vertaalsleutels.
  static Component nieuwsTekst(final KaartNieuws n) {
    // Arguments stay plain strings unless marked; each is handled on its own.
    final Object[] args = new Object[n.args().size()];
    for (int i = 0; i < args.length; i++) {
      final String s = n.args().get(i);
      // A leading # is dropped and the rest used as a translation key, so "#a.b" becomes the
      // translated text of "a.b".
      args[i] = s.startsWith("#") ? Component.translatable(s.substring(1)) : s;
    }
    return Component.translatable(n.key(), args);
  }

  /**
   * Turns an age in milliseconds into the coarsest whole unit, rounding down.
   */
  private static Component leeftijd(long ms) {
    // Negative ages, such as from clock drift, count as 0 and so read as just now.
    final long s = Math.max(0L, ms / 1000L);
    // Under a minute is just now; 5400 seconds gives 5400 / 3600 = 1 hour; 86400 seconds or more
    // is counted in days.
    if (s < 60L) {
      return Component.translatable("erfenis.kaart.tijd.zojuist");
    } else if (s < 3600L) {
      return Component.translatable("erfenis.kaart.tijd.min", s / 60L);
    } else if (s < 86400L) {
      return Component.translatable("erfenis.kaart.tijd.uur", s / 3600L);
    }
    return Component.translatable("erfenis.kaart.tijd.dag", s / 86400L);
  }

  /**
   * Covers the same rectangle that paneel draws, and only while an id is chosen.
   */
  private boolean overPaneel(final double x, final double y) {
    return this.gekozen != null && x >= 8 && x < 8 + PANEL_W && y >= this.height - PANEL_H - 8 && y < this.height - 8;
  }

  /**
   * Shows the chosen village's name, kind, level, points, rank and coordinates, plus one status
   * line.
   */
  private void paneel(final GuiGraphicsExtractor g, final KaartDorp d) {
    final int x = 8;
    final int y = this.height - PANEL_H - 8;
    g.fill(x, y, x + PANEL_W, y + PANEL_H, PAPIER);
    g.fill(x, y, x + PANEL_W, y + 3, d.kleur());
    g.fill(x, y + PANEL_H - 2, x + PANEL_W, y + PANEL_H, this.soortKleur(d));

    g.fill(x + 7, y + 9, x + 15, y + 17, 0xFF5A4660);
    g.fill(x + 8, y + 10, x + 14, y + 16, d.kleur());

    final String n = this.font.plainSubstrByWidth(this.naam(d).getString(), PANEL_W - 40);
    g.text(this.font, Component.literal(n).withStyle(ChatFormatting.BOLD), x + 19, y + 9, INKT, false);

    final Component wie = this.isEigen(d)
        ? Component.translatable("erfenis.kaart.soort.eigen")
        : d.npc()
            ? Component.translatable("erfenis.kaart.soort.npc", d.eigenaar())
            : Component.translatable("erfenis.kaart.soort.speler", d.eigenaar());
    g.text(this.font, wie, x + 8, y + 22, d.npc() ? GRIJS : 0xFF2F6FAF, false);

    g.text(this.font, Component.translatable("erfenis.kaart.paneel.level", d.hoeve(), grootte(d.hoeve()), d.punten()),
        x + 8, y + 34, INKT, false);
    g.text(this.font, Component.translatable("erfenis.kaart.paneel.rang", this.rang(d), this.ranglijst.size(), d.cx(), d.cz()),
        x + 8, y + 46, GRIJS, false);
    // Only one status line is shown: neighbour carts first, then help for other players, then a
    // new-village note.
    if (this.buren.contains(d.id())) {
      g.text(this.font, Component.translatable(this.ster(d.id()) ? "erfenis.kaart.paneel.buur_ster" : "erfenis.kaart.paneel.buur", this.open(d.id())),
          x + 8, y + 58, 0xFFB0507A, false);
    } else if (!d.npc() && !this.isEigen(d)) {
      g.text(this.font, Component.translatable(this.hulpKeuze ? "erfenis.kaart.paneel.hulp_kies" : "erfenis.kaart.paneel.hulp", this.hulpOver),
          x + 8, y + 58, 0xFF2F8F5F, false);
    } else if (d.nieuw()) {
      g.text(this.font, Component.translatable("erfenis.kaart.paneel.nieuw"), x + 8, y + 58, 0xFFC07A10, false);
    }
  }

  /**
   * The hover tooltip: name in a kind colour, owner, level, points and rank, kind, neighbour
   * carts, a new-village note and a click hint.
   */
  private List<Component> tooltip(final KaartDorp d) {
    final List<Component> l = new ArrayList<>();
    // The colour is chosen by comparing soortKleur with the kind constants, so it follows the same
    // own, player and NPC split.
    l.add(this.naam(d).copy().withColor(
        this.soortKleur(d) == SPELER ? 0x8FCBFF : this.soortKleur(d) == EIGEN ? 0xFFE27A : 0xFFC4D6));
    // Both branches pass the owner, so NPC and player villages show it the same way.
    l.add(Component.translatable("erfenis.kaart.tip.eigenaar", d.npc() ? d.eigenaar() : d.eigenaar())
        .withStyle(ChatFormatting.GRAY));
    l.add(Component.translatable("erfenis.kaart.tip.level", d.hoeve(), grootte(d.hoeve())));
    l.add(Component.translatable("erfenis.kaart.tip.punten", d.punten(), this.rang(d)));
    l.add(Component.translatable(this.isEigen(d) ? "erfenis.kaart.tip.eigen" : d.npc() ? "erfenis.kaart.tip.npc" : "erfenis.kaart.tip.speler")
        .withStyle(d.npc() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.AQUA));
    if (this.buren.contains(d.id())) {
      l.add(Component.translatable("erfenis.kaart.tip.buur", this.open(d.id())).withStyle(ChatFormatting.GOLD));
    }
    if (d.nieuw()) {
      l.add(Component.translatable("erfenis.kaart.paneel.nieuw").withStyle(ChatFormatting.GOLD));
    }
    l.add(Component.translatable("erfenis.kaart.tip.klik").withStyle(ChatFormatting.DARK_GRAY));
    return l;
  }

  /**
   * Widgets get the click first; what remains selects a row in the side panel or starts a press on
   * the map.
   */
  @Override
  public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
    // A click handled by a button does not also select or start a drag.
    if (super.mouseClicked(event, doubleClick)) {
      return true;
    }
    final double x = event.x();
    final double y = event.y();
    final int mw = this.kaartW();
    // Clicks anywhere in the side panel are consumed, even outside the list.
    if (x >= mw) {
      if (this.tab == 0 && this.kaart != null && y >= LIJST_Y && y < this.lijstOnder()) {
        // Maps y back to a row through the scroll offset: y 54 with scroll 24 gives (54 - 30 + 24)
        // / 12 = 4, the fifth entry.
        final int i = (int) ((y - LIJST_Y + this.scroll[0]) / RIJ);
        if (i >= 0 && i < this.ranglijst.size()) {
          final KaartDorp d = this.ranglijst.get(i);
          this.kies(d);
          this.vlieg(d);
        }
      }
      // Returned even when no row was hit, so side-panel clicks never reach the map.
      return true;
    }
    // Clicks on the panel outside its buttons must not start a drag or deselect.
    if (this.overPaneel(x, y)) {
      return true;
    }
    // Only the left button starts a press; the village is chosen on release, once it is clear
    // there was no drag.
    if (event.button() == 0) {
      this.drukOpKaart = true;
      this.sleepAfstand = 0;
      return true;
    }
    return false;
  }

  /**
   * Pans the map while a press that started on it is held.
   */
  @Override
  public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
    // drukOpKaart is set only by a left press on the map, so drags that begin elsewhere are passed
    // on.
    if (this.drukOpKaart) {
      // Pixels are divided by zoom to get cells, and subtracted so the ground follows the mouse.
      this.camX -= (float) (dragX / this.zoom);
      this.camZ -= (float) (dragY / this.zoom);
      // Manhattan distance is enough to tell a drag from a click.
      this.sleepAfstand += Math.abs(dragX) + Math.abs(dragY);
      this.vliegen = false;
      this.anker = false;
      return true;
    }
    return super.mouseDragged(event, dragX, dragY);
  }

  /**
   * Ends a map press; a short one picks the hovered village.
   */
  @Override
  public boolean mouseReleased(final MouseButtonEvent event) {
    if (this.drukOpKaart) {
      // Cleared before the click check, so a later drag without a new press does not pan.
      this.drukOpKaart = false;
      // niet gesleept betekent: aangetikt.
      if (this.sleepAfstand < 4) {
        // hover may be null, so clicking empty map clears the selection.
        this.kies(this.hover);
      }
      return true;
    }
    return super.mouseReleased(event);
  }

  /**
   * Over the side panel the wheel scrolls the current list; over the map it zooms around the
   * mouse.
   */
  @Override
  public boolean mouseScrolled(
      final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
    // The side panel takes the wheel whatever the vertical position.
    if (mouseX >= this.kaartW()) {
      // One notch moves the list by two rows, 24 pixels; the list clamps the value when it is next
      // drawn.
      this.scroll[this.tab] -= (float) (scrollY * (RIJ * 2));
      return true;
    }
    // Only the sign of scrollY matters, so each event is one zoom step.
    if (scrollY != 0) {
      this.zoomRond(scrollY > 0 ? 1 : -1, (float) mouseX, (float) mouseY);
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
  }

  /**
   * The key bound to the map also closes it again.
   */
  @Override
  public boolean keyPressed(final KeyEvent event) {
    // Checked before the default handling, so this key closes the screen and is not passed on.
    if (KaartClient.TOETS.matches(event)) {
      this.onClose();
      return true;
    }
    return super.keyPressed(event);
  }
}
