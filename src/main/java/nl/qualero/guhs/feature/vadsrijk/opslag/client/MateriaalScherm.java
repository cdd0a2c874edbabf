/*
 * Shows the materiaaltas contents as a searchable, scrollable 9 by 5 grid of entries taken from
 * the menu's BankContents, with the player inventory below and three buttons to the right. Grid
 * clicks, the buttons and the knapzak key do not move items on the client; each one sends a
 * TasActie packet to the server carrying an action code. Every frame, ververs rebuilds the
 * filtered list zicht, sorted by name, but only when the contents object or the search text has
 * changed. Drawing, tooltips, click lookup through index and scrolling all read zicht and scroll.
 */
package nl.qualero.guhs.feature.vadsrijk.opslag.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.client.screen.BankGuhScreen;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuIndeling;
import nl.qualero.guhs.feature.vadsrijk.menu.client.Geschaald;
import nl.qualero.guhs.feature.vadsrijk.menu.client.MenuClient;
import nl.qualero.guhs.feature.vadsrijk.menu.client.VadsrijkMenu;
import nl.qualero.guhs.feature.vadsrijk.opslag.MateriaalMenu;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagPayloads;
import nl.qualero.guhs.storage.BankContents;

/**
 * Het scherm van de materiaaltas: een doorzoekbaar rooster met de inhoud van de tas, daaronder de
 * inventaris en rechts de knoppen.
 */
public class MateriaalScherm extends AbstractContainerScreen<MateriaalMenu> implements Geschaald {

  private static final int RAND = -12968148;
  private static final int PANEEL = -535328;
  private static final int DONKER = -2516302;
  /** De rand van een vakje. */
  private static final int VAK = -7644562;
  private static final int VAK_IN = -4619368;
  private static final int TEKST = -10869184;
  private static final int TEKST_DIM = -7648664;

  /**
   * The grid is 9 columns of 18 pixels, so 162 pixels wide. The scrollbar x position, maxScroll
   * and index all rely on this width.
   */
  private static final int COLS = 9;
  private static final int ROWS = 5;

  private EditBox zoek;
  private Button auto;

  /**
   * Counted in rows, not pixels, and kept within 0..maxScroll by ververs and mouseScrolled.
   */
  private int scroll;
  private java.util.List<BankContents.Entry> zicht = java.util.List.of();
  /**
   * Compared by identity in ververs: a rebuild happens when the menu returns a different
   * BankContents object.
   */
  private BankContents laatst;
  private String laatsteZoek = "";

  /** Het Vadsrijk-kader rond het scherm. */
  private MenuIndeling.Kader kader;

  public MateriaalScherm(MateriaalMenu menu, Inventory inv, Component title) {
    // The image is 176 by 214. The grid spans y 28 to 118, the inventory starts at 130 and the
    // hotbar at 188.
    super(menu, inv, title, 176, 214);
    this.inventoryLabelY = -10000; // we tekenen zelf
    this.titleLabelY = 6;
  }

  @Override
  protected void init() {
    super.init();
    // Eerst de plaats in het kader: alles hieronder hangt aan leftPos/topPos.
    menuPlaats();
    zoek = new EditBox(font, leftPos + 8, topPos + 16, 98, 11, Component.translatable("vadsrijk.opslag.tas.zoek"));
    zoek.setHint(Component.translatable("vadsrijk.opslag.tas.zoek").withStyle(ChatFormatting.GRAY));
    zoek.setMaxLength(40);
    addRenderableWidget(zoek);

    // De knoppen rechts naast de container.
    int x = leftPos + imageWidth + 3;
    int y = topPos + 4;
    // De breedte volgt de langste tekst, tussen 70 en 78.
    int kb = Math.max(70, Math.min(78,
        8 + Math.max(font.width(Component.translatable("vadsrijk.opslag.knop.alles")), font.width(autoTekst()))));
    addRenderableWidget(Button.builder(
            Component.translatable("vadsrijk.opslag.knop.alles"), b -> stuur(2, ItemStack.EMPTY, 0, false))
        .bounds(x, y, kb, 16).tooltip(Tooltip.create(Component.translatable("vadsrijk.opslag.knop.alles.uitleg"))).build());
    // Kept as a field so ververs can change its label when menu.auto() flips.
    auto = addRenderableWidget(Button.builder(autoTekst(), b -> stuur(3, ItemStack.EMPTY, 0, false))
        .bounds(x, y + 19, kb, 16).tooltip(Tooltip.create(Component.translatable("vadsrijk.opslag.knop.auto.uitleg"))).build());
    addRenderableWidget(Button.builder(Component.translatable("vadsrijk.opslag.knop.knapzak"), b -> stuur(4, ItemStack.EMPTY, 0, false)).bounds(x, y + 38, kb, 16).build());
    // Forced, because the cached laatst and laatsteZoek may still match from before this init, and
    // the new auto button needs its label.
    ververs(true);
  }

  /** Dit scherm staat altijd in het Vadsrijk-menu. */
  private boolean inMenu() {
    return true;
  }

  // -- de schaal rond het scherm ---------------------------------------------------------------

  @Override
  public float menuSchaal() {
    // Falls back to scale 1 until menuPlaats has fetched a frame.
    return inMenu() && kader != null ? kader.schaal() : 1F;
  }

  private void menuPlaats() {
    if (!inMenu()) {
      return;
    }
    kader = MenuClient.kader();
    // Het scherm rekent in de coördinaten van het kader.
    this.width = kader.lw();
    this.height = kader.lh();
    // De container in het kader zelf — zie MenuIndeling.containerPlek.
    int[] plek = MenuIndeling.containerPlek(kader, imageWidth, imageHeight);
    leftPos = plek[0];
    topPos = plek[1];
  }

  @Override
  public int[] echtVlak() {
    // Null when there is no frame.
    return kader != null ? MenuIndeling.echtVlak(kader) : null;
  }

  private boolean inKader(double mx, double my) {
    // Het kader telt ook de strook van 20 pixels erboven mee.
    return kader != null
        && mx >= kader.left() && mx < kader.left() + kader.w()
        && my >= kader.top() - 20 && my < kader.top() + kader.h();
  }

  private Component autoTekst() {
    return Component.translatable(
        menu.auto() ? "vadsrijk.opslag.knop.auto.aan" : "vadsrijk.opslag.knop.auto.uit");
  }

  /**
   * The container id lets the server match the packet to the menu that is open.
   */
  private void stuur(int actie, ItemStack soort, int knop, boolean shift) {
    ClientPacketDistributor.sendToServer(
        new OpslagPayloads.TasActie(menu.containerId, actie, soort, knop, shift));
  }

  // -- het raster ------------------------------------------------------------------------------

  /** Bouw het zichtbare raster opnieuw — alleen als er iets veranderd is, tenzij {@code altijd}. */
  private void ververs(boolean altijd) {
    BankContents b = menu.inhoud();
    // The query is trimmed and lowercased in the ROOT locale, so "  Steen " and "steen" filter the
    // same way.
    String q = zoek == null ? "" : zoek.getValue().trim().toLowerCase(java.util.Locale.ROOT);
    if (!altijd && b == laatst && q.equals(laatsteZoek)) {
      return;
    }
    laatst = b;
    laatsteZoek = q;

    // Gefilterd op de zoekterm en gesorteerd op naam.
    java.util.List<BankContents.Entry> l = new java.util.ArrayList<>();
    for (BankContents.Entry e : b.entries()) {
      // A case-insensitive substring test on the display name. An empty query keeps every entry.
      if (q.isEmpty() || e.item().getHoverName().getString().toLowerCase(java.util.Locale.ROOT).contains(q)) {
        l.add(e);
      }
    }
    // A case-sensitive String comparison. List.sort is stable, so entries with equal names keep
    // their order from entries().
    l.sort(java.util.Comparator.comparing(e -> e.item().getHoverName().getString()));
    zicht = l;
    // Filtering can shrink the list, so scroll is clamped again to stay within the new maximum.
    scroll = net.minecraft.util.Mth.clamp(scroll, 0, maxScroll());
    if (auto != null) {
      auto.setMessage(autoTekst());
    }
  }

  private int maxScroll() {
    // The number of rows beyond the five visible ones. With 50 entries there are (50+8)/9 = 6
    // rows, so the maximum is 1; with 45 entries it is 0.
    return Math.max(0, (zicht.size() + COLS - 1) / COLS - ROWS);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
    ververs(false);
    super.extractRenderState(g, mx, my, a);
    // De tooltip als laatste, bovenop alles.
    int i = index(mx, my);
    // The tooltip is shown only over a real entry (not -1 or -2) and only while the cursor carries
    // nothing.
    if (i >= 0 && menu.getCarried().isEmpty()) {
      BankContents.Entry e = zicht.get(i);
      java.util.List<Component> regels = new java.util.ArrayList<>(getTooltipFromContainerItem(e.item()));
      // The count is grouped in the ROOT locale, so 12345 shows as "12,345".
      regels.add(Component.translatable("vadsrijk.opslag.tas.aantal", String.format(java.util.Locale.ROOT, "%,d", e.count()))
          .withStyle(ChatFormatting.LIGHT_PURPLE));
      regels.add(Component.translatable("vadsrijk.opslag.tas.klik").withStyle(ChatFormatting.GRAY));
      g.setTooltipForNextFrame(font, regels, e.item().getTooltipImage(), e.item(), mx, my);
    }

  }

  @Override
  public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float a) {
    super.extractBackground(g, mx, my, a);
    if (kader != null) {
      VadsrijkMenu.tekenKader(g, font, kader.left(), kader.top(), kader.w(), kader.h(),
          Component.translatable("vadsrijk.menu.tab.knapzak"), "materiaaltas", mx, my);
    }

    int x = leftPos;
    int y = topPos;
    // Rand en paneel van de container.
    g.fill(x - 1, y - 1, x + imageWidth + 1, y + imageHeight + 1, RAND);
    g.fill(x, y, x + imageWidth, y + imageHeight, PANEEL);

    // Het rooster.
    for (int r = 0; r < ROWS; r++) {
      for (int c = 0; c < COLS; c++) {
        // Each frame sits one pixel up and left, so the 16-pixel item drawn at 8+c*18, 28+r*18
        // lands inside its 18-pixel border.
        int sx = x + 8 + c * 18 - 1;
        int sy = y + 28 - 1 + r * 18;
        vak(g, sx, sy);
      }
    }
    // De scrollbalk en de duim.
    int bx = x + 8 + 162;
    int by = y + 28 - 1;
    int bh = ROWS * 18;
    g.fill(bx, by, bx + 4, by + bh, DONKER);
    int rijen = (zicht.size() + COLS - 1) / COLS;
    // The thumb's share of the 90-pixel track equals 5 divided by the total rows, with a minimum
    // of 8 pixels. With 20 rows that is 90*5/20 = 22 pixels.
    int duim = maxScroll() == 0 ? bh : Math.max(8, bh * ROWS / Math.max(1, rijen));
    // Example: 20 rows gives a maxScroll of 15; at scroll 5 the thumb moves (90-22)*5/15 = 22
    // pixels down.
    int dy = maxScroll() == 0 ? by : by + (bh - duim) * scroll / maxScroll();
    g.fill(bx, dy, bx + 4, dy + duim, VAK);

    // De inventaris, en daaronder de hotbar.
    for (int r = 0; r < 3; r++) {
      for (int c = 0; c < 9; c++) {
        vak(g, x + 7 + c * 18, y + 130 - 1 + r * 18);
      }
    }
    for (int c = 0; c < 9; c++) {
      // The hotbar starts 58 pixels below the inventory: three 18-pixel rows plus a 4-pixel gap.
      vak(g, x + 7 + c * 18, y + 130 + 58 - 1);
    }
  }

  private static void vak(GuiGraphicsExtractor g, int x, int y) {
    g.fill(x, y, x + 18, y + 18, VAK);
    g.fill(x + 1, y + 1, x + 17, y + 17, VAK_IN);
  }

  @Override
  protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
    // De titel, en hoeveel er in de tas zit.
    long totaal = menu.inhoud().totalItems();
    // The shortened total item count, followed by the number of distinct entries.
    String s = Component
        .translatable("vadsrijk.opslag.tas.samen",
            BankGuhScreen.shortCount(totaal), menu.inhoud().entries().size())
        .getString();
    // Alleen de titel én het getal als ze naast elkaar passen; anders alleen het getal.
    if (titleLabelX + font.width(title) + 6 <= imageWidth - 8 - font.width(s)) {
      g.text(font, title, titleLabelX, titleLabelY, TEKST, false);
      g.text(font, s, imageWidth - 8 - font.width(s), titleLabelY, TEKST_DIM, false);
    } else {
      g.text(font, s, titleLabelX, titleLabelY, TEKST, false);
    }

    // Het rooster.
    int start = scroll * COLS;
    for (int i = 0; i < ROWS * COLS && start + i < zicht.size(); i++) {
      BankContents.Entry e = zicht.get(start + i);
      int sx = 8 + (i % COLS) * 18;
      int sy = 28 + (i / COLS) * 18;
      BankGuhScreen.vakje(g, font, e, sx, sy, isHovering(sx - 1, sy - 1, 18, 18, mx, my));
    }
    if (zicht.isEmpty()) {
      Component leeg = Component.translatable(laatsteZoek.isEmpty()
          ? "vadsrijk.opslag.tas.leeg" : "vadsrijk.opslag.tas.niets_gevonden");
      // The message is wrapped to the 154-pixel width, but the break draws only its first line.
      for (FormattedCharSequence r : font.split(leeg, 154)) {
        g.text(font, r, 12, 58, TEKST_DIM, false);
        break;
      }
    }

    // Wat auto doet
    String hint = Component.translatable(
        menu.auto() ? "vadsrijk.opslag.tas.auto_aan" : "vadsrijk.opslag.tas.auto_uit")
        .getString();
    g.pose().pushMatrix();
    // At 0.75 scale, 10 and 161 land at about 7.5 and 121 on screen: between the grid's bottom
    // (118) and the inventory (129).
    g.pose().scale(.75F, .75F);
    g.text(font, hint, 10, 218 - 57, TEKST_DIM, false);
    g.pose().popMatrix();
  }

  /** Index in {@code zicht} onder de muis; -1 buiten het rooster, -2 op een leeg vakje. */
  private int index(double mx, double my) {
    // Example: gx 40, gy 20 and scroll 2 give row 2+1 = 3 and column 2, so index 3*9+2 = 29.
    double gx = mx - leftPos - 8;
    double gy = my - topPos - 28;
    if (gx < 0 || gy < 0 || gx >= COLS * 18 || gy >= ROWS * 18) {
      return -1;
    }
    int i = (scroll + (int) gy / 18) * COLS + (int) gx / 18;
    if (i >= zicht.size()) {
      // An empty cell inside the grid is not -1, so mouseClicked still consumes the click and can
      // drop a carried stack there.
      return -2;
    }
    return i;
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    // Het Vadsrijk-kader eerst.
    if (kader != null && event.button() == 0
        && VadsrijkMenu.klik(font, event.x(), event.y(), kader.left(), kader.top(), kader.w(),
            font.width(Component.translatable("vadsrijk.menu.tab.knapzak").withStyle(ChatFormatting.BOLD)),
            "materiaaltas")) {
      return true;
    }
    int i = index(event.x(), event.y());
    // Only the left and right buttons are handled here; the button number is sent along to the
    // server.
    if (i != -1 && (event.button() == 0 || event.button() == 1)) {
      // A carried stack is sent for depositing whichever cell was hit, including an empty one.
      if (!menu.getCarried().isEmpty()) {
        // Iets in de hand: in de tas leggen.
        stuur(1, ItemStack.EMPTY, event.button(), false);
      } else if (i >= 0) {
        stuur(0, zicht.get(i).item(), event.button(),
            net.minecraft.client.Minecraft.getInstance().hasShiftDown());
      }
      return true;
    }
    return super.mouseClicked(event, doubleClick);
  }

  @Override
  protected boolean hasClickedOutside(double mx, double my, int xo, int yo) {
    // De knoppen rechts naast de container tellen niet als "naast het scherm".
    if (mx >= leftPos + imageWidth && mx < leftPos + imageWidth + 76
        && my >= topPos && my < topPos + 60) {
      return false;
    }
    // Clicks on the Vadsrijk frame, including its top strip, also do not count as outside.
    if (inKader(mx, my)) {
      return false;
    }
    return super.hasClickedOutside(mx, my, xo, yo);
  }

  @Override
  public boolean mouseScrolled(double mx, double my, double sx, double sy) {
    // Scrolling works anywhere above the grid's bottom edge, at any x, and moves one row per event
    // by the sign of sy.
    if (maxScroll() > 0 && my < topPos + 28 + ROWS * 18) {
      scroll = net.minecraft.util.Mth.clamp(scroll - (int) Math.signum(sy), 0, maxScroll());
      return true;
    }
    return super.mouseScrolled(mx, my, sx, sy);
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    // Typen in het zoekveld gaat naar het veld; alleen Escape gaat door.
    if (zoek.isFocused() && event.key() != 256) {
      zoek.keyPressed(event);
      return true;
    }
    // De knapzak-toets wisselt naar de knapzak.
    if (OpslagClient.KNAPZAK.matches(event)) {
      stuur(4, ItemStack.EMPTY, 0, false);
      return true;
    }
    // De overige menutoetsen.
    if (VadsrijkMenu.toetsInMenu(this, event, "materiaaltas")) {
      return true;
    }
    return super.keyPressed(event);
  }
}
