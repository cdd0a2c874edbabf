/*
 * Keeps the last chat messages so they still show while the overview hides the HUD. `opChat` is
 * registered at LOWEST priority, so it stores only messages that no other listener cancelled.
 * `teken` drops expired entries, wraps and fades the rest, and draws them on the left. Both
 * methods touch the shared deque only while holding its lock.
 */
package nl.qualero.guhs.feature.erfenis.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;

/**
 * Toont recente chatberichten tijdens het overzicht: links, verticaal gecentreerd, en ze
 * vervagen na een tijd.
 */
final class OverzichtChat {
  /** Hoe lang een regel zichtbaar blijft. */
  private static final long BLIJFT = 20_000;

  /** Duur van het vervagen aan het eind. */
  private static final long VERVAAG = 3_000;

  /** Maximaal aantal bewaarde berichten. */
  private static final int MAX = 8;

  private record Regel(Component tekst, long tijd) {}

  private static final Deque<Regel> REGELS = new ArrayDeque<>();

  private OverzichtChat() {}

  /** Bewaart elk niet-geannuleerd chatbericht, behalve actiebalk-meldingen. */
  static void opChat(ClientChatReceivedEvent event) {
    if (event.isCanceled()) return;
    // System messages meant for the action bar are skipped, so notices shown outside the overview
    // don't also land here.
    if (event instanceof ClientChatReceivedEvent.System s && s.isOverlay()) return;
    synchronized (REGELS) {
      REGELS.addLast(new Regel(event.getMessage(), System.currentTimeMillis()));
      while (REGELS.size() > MAX) REGELS.removeFirst();
    }
  }

  /** Tekent de bewaarde regels met een halfdoorzichtige achtergrond. */
  static void teken(Ui ui, Font font, int breedte, int hoogte) {
    long nu = System.currentTimeMillis();
    List<FormattedCharSequence> zinnen = new ArrayList<>();
    List<Integer> alfa = new ArrayList<>();
    // A third of the screen width, clamped to 120..260 pixels. A 600-pixel width gives 200.
    int maxW = Math.max(120, Math.min(260, breedte / 3));
    synchronized (REGELS) {
      REGELS.removeIf(r -> nu - r.tijd() > BLIJFT);
      for (Regel r : REGELS) {
        long over = BLIJFT - (nu - r.tijd());
        // Full opacity until the last 3 s. With 1500 ms left the alpha is 127, and it never drops
        // below 16.
        int a = (int) (255 * Math.min(1, over / (double) VERVAAG));
        // Wrapped 8 pixels narrower than the box, leaving 4 pixels of padding on each side. One
        // message can fill several lines.
        for (FormattedCharSequence z : font.split(r.tekst(), maxW - 8)) {
          zinnen.add(z);
          alfa.add(Math.max(16, a));
        }
      }
    }
    if (zinnen.isEmpty()) return;
    // Alleen de laatste 12 regels.
    while (zinnen.size() > 12) {
      zinnen.remove(0);
      alfa.remove(0);
    }
    // Links, op halve schermhoogte gecentreerd.
    int x = 6;
    // Each line is 10 pixels high. Five lines start 25 pixels above the middle of the screen.
    int y = hoogte / 2 - zinnen.size() * 10 / 2;
    for (int i = 0; i < zinnen.size(); i++) {
      int a = alfa.get(i);
      // The background alpha is scaled to at most 96, so a line at full opacity gets a background
      // of about 38% opacity.
      ui.g.fill(x, y + i * 10 - 1, x + maxW, y + i * 10 + 9, (a * 96 / 255) << 24);
      ui.g.text(font, zinnen.get(i), x + 4, y + i * 10, (a << 24) | 0xFFFFFF, true);
    }
  }
}
