/*
 * Draws the party menu panel from an NBT snapshot the server sent. The left column holds party
 * members, leave and invitation controls; the right column holds invitable players and the dungeon
 * queue. Every button callback except the page and dungeon arrows sends an action name and one
 * string argument to the server through doe. Those arrows only change local selection. Missing
 * fields fall back to defaults through the getXOr readers, so a partial tag still draws.
 */
package nl.qualero.guhs.feature.vadsrijk.party.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.menu.client.MenuPaneel;
import nl.qualero.guhs.feature.vadsrijk.party.PartyPayloads;

/**
 * Party-venster: links de party-leden (+ verlaten, + uitnodiging accepteren/weigeren), rechts de
 * lijst om spelers uit te nodigen (+ dungeon-rij en raid starten). Acties gaan naar de server.
 */
public class PartyPaneel extends MenuPaneel {

  /**
   * Prefix of the translation keys for this tab.
   */
  private static final String K = "vadsrijk.party.tab.";
  private static final int PAARS = 0xFFB050C8;
  private static final int GRIJS = 0xFF9A8A98;

  /**
   * Current page of the player list, clamped against the page count on every draw.
   */
  private int pagina;
  /**
   * Index into the dungeon list; the arrows can push it negative or past the end, and it is
   * wrapped by floorMod when drawn.
   */
  private int dungeonKeus;

  public PartyPaneel(CompoundTag data) {
    super("party", Component.translatable("vadsrijk.menu.tab.party"), data);
  }

  static void doe(String actie, String arg) {
    ClientPacketDistributor.sendToServer(new PartyPayloads.Actie(actie, arg));
  }

  /**
   * Keeps only the compound entries of the list under k; other tag types are dropped, and a
   * missing key gives an empty list.
   */
  private static List<CompoundTag> lijst(CompoundTag t, String k) {
    List<CompoundTag> uit = new ArrayList<>();
    for (var x : t.getListOrEmpty(k)) {
      if (x instanceof CompoundTag c) uit.add(c);
    }
    return uit;
  }

  /**
   * Decodes a text component stored as NBT; a missing key and a failed parse both give an empty
   * component.
   */
  private static Component tekst(CompoundTag t, String k) {
    var x = t.get(k);
    return x == null
        ? Component.empty()
        : ComponentSerialization.CODEC
            .parse(NbtOps.INSTANCE, x)
            .result()
            .orElse(Component.empty());
  }

  @Override
  protected void inhoud(GuiGraphicsExtractor g, int mx, int my, float pt) {
    int links = left + 10;
    // The left column gets 11/20 of the width minus 30 px padding: w=250 gives kolom 121, a right
    // column starting 131 px after links, and rbreed 99.
    int kolom = (w - 30) * 11 / 20; // ~55%
    int rechts = links + kolom + 10;
    int rbreed = (left + w - 10) - rechts;

    tekenParty(g, mx, my, links, top + 24, kolom);
    tekenSpelers(g, mx, my, rechts, top + 24, rbreed);
  }

  private void tekenParty(GuiGraphicsExtractor g, int mx, int my, int x, int y, int breed) {
    List<CompoundTag> leden = lijst(data, "leden");
    // An absent leider counts as leader and an absent inParty as not in a party, so with both
    // absent the member buttons stay hidden.
    boolean ikLeider = data.getBooleanOr("leider", true);
    boolean inParty = data.getBooleanOr("inParty", false);

    kop(g,
        Component.translatable(K + "party", leden.size(), data.getIntOr("max", 5)),
        x, y);
    y += 13;

    if (leden.isEmpty()) {
      for (var regel : font.split(Component.translatable(K + "geen_party"), breed)) {
        g.text(font, regel, x, y, 0xFF8A5A84, false);
        y += 10;
      }
    }

    int rij = 0;
    for (CompoundTag l : leden) {
      // Rows are 23 px apart and 22 px high, and their colours alternate by row parity.
      int ry = y + rij * 23;
      g.fill(x, ry, x + breed, ry + 22, rij % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);

      boolean npc = l.getBooleanOr("npc", false);
      boolean online = l.getBooleanOr("online", false);
      boolean leider = l.getBooleanOr("leider", false);
      // NPCs get a purple dot, online players green, and offline players grey.
      int stip = npc ? PAARS : (online ? 0xFF2E9E5A : GRIJS);
      g.fill(x + 3, ry + 4, x + 7, ry + 8, stip);

      String naam = l.getStringOr("naam", "?");
      var regel1 =
          Component.literal(leider ? "♛ " : "")
              .withStyle(ChatFormatting.GOLD)
              .append(
                  Component.literal(naam)
                      .withStyle(
                          l.getBooleanOr("ik", false) ? ChatFormatting.BOLD : ChatFormatting.RESET))
              .append(
                  npc
                      ? Component.literal(" [NPC]").withStyle(ChatFormatting.DARK_PURPLE)
                      : Component.empty());
      g.text(font, regel1, x + 10, ry + 2,
          (online || npc) ? 0xFF4A1E46 : GRIJS, false);

      // Offline real players show only the offline text; level, class and spec are shown for
      // everyone else, with class and spec passed as translation keys.
      var regel2 =
          (online || npc)
              ? Component.translatable(
                      K + "lid",
                      l.getIntOr("lv", 1),
                      Component.translatable(l.getStringOr("klasse", "")),
                      Component.translatable(l.getStringOr("spec", "")))
              : Component.translatable(K + "offline");
      // bij nep-spelers de minuten erbij, of dat ze de dungeon vullen; anders de zone
      if (npc && l.contains("min")) {
        int mnt = l.getIntOr("min", 0);
        regel2 = regel2.copy().append(Component.translatable(K + "minuten", mnt));
      } else if (npc
          && l.getBooleanOr("dungeon", false)) {
        regel2 = regel2.copy().append(Component.translatable(K + "vuller"));
      } else if ((online || npc) && !l.getStringOr("zone", "").isEmpty()) {
        regel2 =
            regel2.copy()
                .append(" · ")
                .append(Component.translatable(l.getStringOr("zone", "")));
      }
      // de tweede regel mag niet onder de knoppen door lopen
      int knopRuimte = 0;
      String id = l.getStringOr("id", "");
      boolean ik = l.getBooleanOr("ik", false);
      // Leader controls appear only for other members not in a dungeon. NPCs get just the remove
      // button, reserving 34 px; real players also get the leader button, reserving 76 px. The
      // leader button is enabled only when that member is online.
      if (inParty && ikLeider && !ik && !l.getBooleanOr("dungeon", false)) {
        knopRuimte = npc ? 34 : 76;
        knop(g, mx, my, x + breed - 32, ry + 5, 30, 12,
            Component.translatable(K + "knop.weg"), true, () -> doe("verwijder", id));
        if (!npc) {
          knop(g, mx, my, x + breed - 74, ry + 5, 40, 12,
              Component.translatable(K + "knop.leider"), online, () -> doe("leider", id));
        }
      } else if (npc && l.getBooleanOr("eigen", false)
          && !l.getBooleanOr("dungeon", false)) {
        // een eigen vraag-mee: in de party houden of afdanken mag de vrager
        knopRuimte = 34;
        // A non-leader can still drop an NPC of their own (eigen) through the separate nepweg
        // action.
        knop(g, mx, my, x + breed - 32, ry + 5, 30, 12,
            Component.translatable(K + "knop.weg"), true, () -> doe("nepweg", id));
      }
      // The text starts 10 px in and is cut 14 px short plus the reserved button space, so it
      // stops before the buttons.
      g.text(font, font.plainSubstrByWidth(regel2.getString(), breed - 14 - knopRuimte),
          x + 10, ry + 12, 0xFF8A5A84, false);

      rij++;
    }

    // verlaat + uitnodiging (onder, vaste plek)
    int by = top + h - 22;
    // The bottom controls sit at a fixed height, 22 px above the panel bottom, whatever the member
    // count.
    if (inParty) {
      knop(g, mx, my, x, by, 96, 16,
          Component.translatable(K + "knop.verlaat"), true, () -> doe("verlaat", ""));
    }
    String van = data.getStringOr("uitnodiging", "");
    if (!van.isEmpty()) {
      // The invitation box sits 34 px above the leave row and is drawn whether or not the player
      // is in a party.
      int iy = by - 34;
      g.fill(x, iy - 2, x + breed, iy + 30, 0xFFFFF4C8);
      g.text(font, Component.translatable("vadsrijk.party.uitnodiging.kort", van), x + 4, iy + 1,
          0xFFB07800, false);
      knop(g, mx, my, x + 4, iy + 12, 70, 14,
          Component.translatable("vadsrijk.party.knop.accepteer"), true,
          () -> doe("accepteer", ""));
      knop(g, mx, my, x + 78, iy + 12, 70, 14,
          Component.translatable("vadsrijk.party.knop.weiger"), true,
          () -> doe("weiger", ""));
    }
    // waarom nep-spelers eventueel uit staan
    Component nep =
        !data.getBooleanOr("nepServer", true)
            ? Component.translatable(K + "nep.server_uit")
            : (!data.getBooleanOr("nepZelf", true)
                ? Component.translatable(K + "nep.zelf_uit")
                : null);
    // Server-side off takes precedence over the player's own setting; the hint starts 100 px in,
    // beside the leave button, and is cut to the rest of the column.
    if (nep != null) {
      g.text(font, font.plainSubstrByWidth(nep.getString(), breed - 100), x + 100, by + 4,
          GRIJS, false);
    }
  }

  private void tekenSpelers(GuiGraphicsExtractor g, int mx, int my, int x, int y, int breed) {
    List<CompoundTag> spelers = lijst(data, "spelers");
    kop(g, Component.translatable(K + "spelers"), x, y);
    y += 13;

    // Rows are 15 px. The height minus the header (24+13) and 92 px for the queue section gives
    // the row count, at least 3; h=220 gives 91/15 = 6 rows.
    int perPagina = Math.max(3, (h - 24 - 13 - 92) / 15);
    // This is ceiling division with at least one page: 13 players at 6 per page give 3 pages.
    int paginas = Math.max(1, (spelers.size() + perPagina - 1) / perPagina);
    // Pulls the page back when the list has shrunk since the last draw.
    pagina = Math.min(pagina, paginas - 1);

    if (spelers.isEmpty()) {
      g.text(font, Component.translatable(K + "niemand"), x, y, 0xFF8A5A84, false);
    }

    // Inviting is allowed for the leader or for anyone not in a party.
    boolean mag =
        data.getBooleanOr("leider", true) || !data.getBooleanOr("inParty", false);
    for (int i = pagina * perPagina;
        i < Math.min(spelers.size(), (pagina + 1) * perPagina); i++) {
      CompoundTag s = spelers.get(i);
      int ry = y + (i - pagina * perPagina) * 15;
      g.fill(x, ry, x + breed, ry + 14, i % 2 == 0 ? 0xFFFFD6EB : 0xFFFFEEF7);

      // -1 means the distance is unknown, and then no metres are shown.
      int af = s.getIntOr("afstand", -1);
      String naam = s.getStringOr("naam", "?") + " · Lv " + s.getIntOr("lv", 1);
      String waar = af >= 0 ? af + "m" : "";
      String zone = s.getStringOr("zone", "");

      java.util.List<Component> tipRegels = new java.util.ArrayList<>();
      tipRegels.add(Component.literal(s.getStringOr("naam", "?"))
          .withStyle(ChatFormatting.LIGHT_PURPLE));
      if (!zone.isEmpty()) {
        tipRegels.add(Component.translatable(zone).withStyle(ChatFormatting.GRAY));
      }

      // The name leaves 78 px plus the distance width free for the distance and the right-hand
      // button.
      g.text(font, font.plainSubstrByWidth(naam, breed - 78 - font.width(waar)), x + 3,
          ry + 3, 0xFF4A1E46, false);
      g.text(font, waar, x + breed - 72 - font.width(waar), ry + 3, 0xFF8A5A84, false);
      // The tooltip covers the row except the 70 px button area.
      tip(mx, my, x, ry, breed - 70, 14, tipRegels);

      String id = s.getStringOr("id", "");
      // Players already together or already invited get a label instead of the button; the button
      // is disabled when inviting is not allowed or the player's party flag is set.
      if (s.getBooleanOr("samen", false)) {
        g.text(font, Component.translatable(K + "samen"), x + breed - 66, ry + 3, 0xFF2E9E5A, false);
      } else if (s.getBooleanOr("uitgenodigd", false)) {
        g.text(font, Component.translatable(K + "uitgenodigd"), x + breed - 66, ry + 3, 0xFFB07800, false);
      } else {
        knop(g, mx, my, x + breed - 68, ry + 1, 66, 12,
            Component.translatable(K + "knop.uitnodigen"),
            mag && !s.getBooleanOr("party", false), () -> doe("uitnodigen", id));
      }
    }
    // The pager sits below a full page of rows, so it does not move when the last page is short.
    int py = y + perPagina * 15 + 2;
    if (paginas > 1) {
      knop(g, mx, my, x, py, 14, 12, Component.literal("<"), pagina > 0, () -> pagina--);
      g.centeredText(font, (pagina + 1) + "/" + paginas, x + 34, py + 2, 0xFF8A5A84);
      knop(g, mx, my, x + 54, py, 14, 12, Component.literal(">"), pagina < paginas - 1,
          () -> pagina++);
    }

    // The queue section is anchored 76 px above the panel bottom, regardless of list length.
    tekenRij(g, mx, my, x, top + h - 76, breed);
  }

  private void tekenRij(GuiGraphicsExtractor g, int mx, int my, int x, int y, int breed) {
    g.fill(x, y - 3, x + breed, y - 2, 0xFFFFB0D8);
    kop(g, Component.translatable(K + "rij"), x, y);
    y += 12;

    boolean leider = data.getBooleanOr("leider", true);
    List<CompoundTag> dungeons = lijst(data, "dungeons");
    // This key is present only while queued, and its value is a serialized component naming the
    // queue.
    Component status = data.contains("rij")
        ? Component.translatable(K + "rij.in", tekst(data, "rij"))
        : null;
    if (status != null) {
      g.text(font, font.plainSubstrByWidth(status.getString(), breed), x, y, 0xFF2E9E5A, false);
    }
    y += 11;

    if (!dungeons.isEmpty()) {
      // Wraps the choice: one step left from 0 with 4 dungeons gives 3.
      dungeonKeus = Math.floorMod(dungeonKeus, dungeons.size());
      CompoundTag d = dungeons.get(dungeonKeus);
      knop(g, mx, my, x, y, 14, 14, Component.literal("<"), dungeons.size() > 1,
          () -> dungeonKeus--);
      Component naam = tekst(d, "naam");
      g.centeredText(font, font.plainSubstrByWidth(naam.getString(), breed - 120),
          x + 18 + (breed - 120) / 2, y + 3, 0xFF4A1E46);
      knop(g, mx, my, x + breed - 100, y, 14, 14, Component.literal(">"), dungeons.size() > 1,
          () -> dungeonKeus++);
      String id = d.getStringOr("id", "");
      // Only the leader can queue, and the id of the shown dungeon is sent.
      knop(g, mx, my, x + breed - 82, y, 82, 14,
          Component.translatable(K + "knop.rij"), leider,
          () -> doe("rij", id));
    } else {
      g.text(font, font.plainSubstrByWidth(Component.translatable(K + "rij.geen").getString(), breed),
          x, y + 3, GRIJS, false);
    }
    y += 18;
    knop(g, mx, my, x, y, breed, 14,
        Component.translatable(K + "knop.raid"), leider, () -> doe("raid", ""));
    // Non-leaders get a tooltip over both the queue row and the raid button, which are disabled
    // for them.
    if (!leider) {
      tip(mx, my, x, y - 18, breed, 32,
          List.of(Component.translatable(K + "rij.leider").withStyle(ChatFormatting.GRAY)));
    }
  }
}
