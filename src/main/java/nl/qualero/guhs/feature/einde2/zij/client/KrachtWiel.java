/*
 * Draws the unlocked powers as a ring of slots around the screen centre, starting at twelve
 * o'clock and going clockwise, and records each frame which slot the mouse points at. Releasing
 * the power key, or any mouse click, stores that slot's id as the active power through
 * E2ZijClient.kies and closes the screen. Cooldown shading compares E2ZijClient.rest with the
 * power's afkoel value, as the HUD box does. The game keeps running and stays visible behind it.
 */
package nl.qualero.guhs.feature.einde2.zij.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import nl.qualero.guhs.feature.einde2.zij.KrachtPayloads;

/**
 * Het krachtwiel van {@code einde2_zij}: de ontgrendelde element-krachten in
 * een cirkel, de actieve met een eigen achtergrond. Loslaten van de toets of
 * klikken kiest het element onder de muis.
 */
public class KrachtWiel extends Screen {

  /**
   * Distance in pixels from the centre to each slot's centre; the backing plate reaches 26 pixels
   * beyond it.
   */
  private static final int STRAAL = 58;
  private static final int VAK = 26;

  /** Het element waar de muis het laatst over hing: telt bij loslaten. */
  private int gewezen = -1;

  public KrachtWiel() {
    super(Component.translatable("gui.guhs.einde2_zij.kracht.wiel"));
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  private List<KrachtPayloads.Regel> lijst() {
    return E2ZijClient.krachten();
  }

  /** De plek van krachtje {@code i} van {@code n}, vanaf twaalf uur rechtsom. */
  private int plekX(final int i, final int n) {
    return width / 2 + (int) Math.round(Math.sin(2 * Math.PI * i / n) * STRAAL);
  }

  private int plekY(final int i, final int n) {
    return height / 2 - (int) Math.round(Math.cos(2 * Math.PI * i / n) * STRAAL);
  }

  private int wijst(final double mx, final double my) {
    final int n = lijst().size();
    final double dx = mx - width / 2.0;
    final double dy = my - height / 2.0;
    // Within 14 pixels of the centre nothing is pointed at, so a release there keeps the current
    // choice.
    if (n == 0 || dx * dx + dy * dy < 14.0 * 14.0) return -1;
    if (n == 1) return 0;
    // Screen y grows downward, so negating dy makes the angle start straight up and run clockwise,
    // matching plekX and plekY.
    double hoek = Math.atan2(dx, -dy); // 0 = boven, rechtsom
    if (hoek < 0) hoek += 2 * Math.PI;
    // Rounds to the nearest slot, e.g. n = 4 with the mouse right of centre: π/2 / 2π · 4 = 1,
    // slot 1; an angle just under a full turn rounds to n and wraps to 0.
    return (int) Math.round(hoek / (2 * Math.PI) * n) % n;
  }

  @Override
  public void extractBackground(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
      final float partialTick) {
    // het spel blijft in beeld (dit is geen pauze): geen vertroebeling
  }

  @Override
  public void extractRenderState(final GuiGraphicsExtractor g, final int mouseX, final int mouseY,
      final float partialTick) {
    final List<KrachtPayloads.Regel> l = lijst();
    final int n = l.size();
    // Refreshed every frame, so a key release uses the last hovered slot.
    gewezen = wijst(mouseX, mouseY);
    final int cx = width / 2;
    final int cy = height / 2;
    // de plaat achter het wiel
    g.fill(cx - STRAAL - 26, cy - STRAAL - 26, cx + STRAAL + 26, cy + STRAAL + 26, 0x70100810);
    final KrachtPayloads.Regel gekozen = E2ZijClient.keuze();
    for (int i = 0; i < n; i++) {
      final KrachtPayloads.Regel r = l.get(i);
      final int x = plekX(i, n) - VAK / 2;
      final int y = plekY(i, n) - VAK / 2;
      final int kleur = E2ZijClient.KLEUR[Math.floorMod(r.element(), E2ZijClient.KLEUR.length)];
      final boolean hier = i == gewezen;
      final int rand = hier ? 3 : 1;
      g.fill(x - rand, y - rand, x + VAK + rand, y + VAK + rand, hier ? 0xFFFFFFFF : kleur);
      // The lighter fill marks the currently active power, matched by id.
      g.fill(x, y, x + VAK, y + VAK, gekozen != null && gekozen.id().equals(r.id())
          ? 0xF0402A30 : 0xE0201418);
      g.item(E2ZijClient.icoon(r), x + 5, y + 5);
      final int rest = E2ZijClient.rest(r);
      if (rest > 0 && r.afkoel() > 0) {
        // Shading height scales with remaining cooldown, e.g. rest 50 of afkoel 100 gives 13 of 26
        // pixels, never less than 1 while any remains.
        final int h = Math.max(1, Math.round(VAK * (float) rest / r.afkoel()));
        g.fill(x, y + VAK - h, x + VAK, y + VAK, 0xA0000000);
      }
    }
    // het midden: de prompt, of de naam van wat je wijst
    final Component midden = gewezen >= 0 && gewezen < n
        ? E2ZijClient.naam(l.get(gewezen))
        : Component.translatable("gui.guhs.einde2_zij.kracht.kies");
    g.centeredText(font, midden, cx, cy - 4, 0xFFFFF0E0);
    final Component uitleg = gewezen >= 0 && gewezen < n
        ? E2ZijClient.uitleg(l.get(gewezen))
        : gekozen != null ? E2ZijClient.uitleg(gekozen) : null;
    if (uitleg != null) {
      // Explanation text starts below the ring and wraps at 260 pixels or the screen width minus
      // 32, whichever is smaller.
      int y = cy + STRAAL + VAK + 6;
      for (final FormattedCharSequence regel : font.split(uitleg, Math.min(260, width - 32))) {
        g.centeredText(font, regel, cx, y, 0xFFE8DCC8);
        y += font.lineHeight + 1;
      }
    }
    super.extractRenderState(g, mouseX, mouseY, partialTick);
  }

  private void kies() {
    final List<KrachtPayloads.Regel> l = lijst();
    // An index outside the current list chooses nothing, but the wheel still closes.
    if (gewezen >= 0 && gewezen < l.size()) E2ZijClient.kies(l.get(gewezen).id());
    onClose();
  }

  @Override
  public boolean keyReleased(final KeyEvent event) {
    if (E2ZijClient.KRACHT.matches(event)) {
      kies();
      return true;
    }
    return super.keyReleased(event);
  }

  @Override
  public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
    // The click position is used directly rather than the last rendered hover, for any button.
    gewezen = wijst(event.x(), event.y());
    kies();
    return true;
  }
}
