/*
 * Wires the zone 8 tournament NPCs into the shared NPC, dialogue, title and completion-book
 * systems. init adds extra dialogue options to Uilke, the Minnestreel and Brie, each with a
 * visibility test and an action. It also registers two empty scene listeners, three titles and two
 * book categories. It adds a NpcApi.MELD listener that records a forged weapon in the player's
 * Lintjes tag. The actions build lists of Praat.Regel through regel and play them as a scene under
 * SLEUTEL. The weekbord turns the server-wide stand from Z8SpelData into text bars.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.spelen.beker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.titels.Titels;
import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Lintjes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Potje;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.SpelPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelData;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.pension.GastenBoek;
import nl.qualero.guhs.feature.verhaal.Praat;

public final class BekerNpcs {
  /**
   * These NPC ids key the option lists in QuestMotor.EXTRA and form the speaker name key
   * "vadsrijk.npc.naam." plus the id.
   */
  public static final String UILKE = "z8_uilke", BRIE = "z8_brie", MINNESTREEL = "z8_minnestreel";
  /** De sleutel van de beker-scènes. */
  static final String SLEUTEL = "vr_z8_beker";
  public static final String LINTRIDDER = "vr_z8_ridder_van_het_lintje";
  public static final String BLUFFER = "vr_z8_grootste_bluffer";
  /** Hoeveel varianten Uilke heeft van haar wakker- en stand-zinnen. */
  public static final int UILKE_ZINNEN = 4;
  /** Hoeveel tips Brie per onderwerp heeft. */
  public static final int TIPS = 2;
  /** De breedte van een balk op het weekbord, in blokjes. */
  public static final int BREED = 12;

  private BekerNpcs() {}

  /**
   * Each call appends the options again, because optie adds to the existing list instead of
   * replacing it.
   */
  public static void init() {
    // Uilke
    optie(UILKE, "vierkamp", p -> !Z8SpelKern.bezig(p) && !Vierkamp.bezig(p) && !Vierkamp.kanMeedoen(p), Vierkamp::begin);
    optie(UILKE, "vierkamp.meedoen", Vierkamp::kanMeedoen, Vierkamp::begin);
    optie(UILKE, "vierkamp.stop", Vierkamp::bezig, Vierkamp::stop);
    optie(UILKE, "stand", p -> true, BekerNpcs::stand);
    optie(UILKE, "weekbord", p -> true, BekerNpcs::weekbord);
    optie(UILKE, "borden", p -> true, p -> SpelBord.open(p, null));
    // Minnestreel: alleen een couplet als er een excuus is
    optie(MINNESTREEL, "couplet", p -> !excuus(p).isEmpty(), BekerNpcs::couplet);
    // Brie: de tip alleen met de vlag z8_brie_om
    optie(BRIE, "tip", p -> Questlog.vlag(p, "z8_brie_om"), BekerNpcs::tip);
    // lege luisteraars voor de scènes
    Praat.luister(SLEUTEL, (speler, gebeurtenis, opties) -> {});
    Praat.luister("vr_z8_bord", (speler, gebeurtenis, opties) -> {});
    titels();
    // de categorieën in het voltooiingsboek
    boek();
    // onthoud dat het wapen gemaakt is
    NpcApi.MELD.add((p, soort, waarde) -> {
      // Only the exact pair soort "z8spel" with waarde "wapen:gemaakt" sets the flag; the "wapen"
      // book entry reads it back with a default of false.
      if (soort.equals("z8spel") && waarde.equals("wapen:gemaakt")) Lintjes.tag(p).putBoolean("wapen", true);
    });
  }

  /** Hangt een extra optie aan de opties van een NPC. */
  private static void optie(String npc, String id, Predicate<ServerPlayer> zichtbaar, Consumer<ServerPlayer> doe) {
    // The list per NPC is created once on first use; the option's label key is
    // "vadsrijk.z8spelen.optie." plus the id.
    QuestMotor.EXTRA.computeIfAbsent(npc, k -> new CopyOnWriteArrayList<>()).add(
        new QuestMotor.ExtraOptie("vadsrijk.z8spelen.optie." + id, zichtbaar, doe));
  }

  /** De levende NPC met dit id binnen 16 blokken van de speler, anders null. */
  @Nullable
  public static Entity npc(ServerPlayer p, String id) {
    // On a non-server level there is no lookup and the result is null.
    Entity wezen = p.level() instanceof ServerLevel niveau ? Npcs.levend(niveau, id) : null;
    // The distance test is strict, so an NPC exactly 16 blocks away counts as absent.
    return wezen != null && wezen.distanceTo(p) < 16 ? wezen : null;
  }

  /** Een Praat-regel van een NPC, met de NPC als spreker als die in de buurt is. */
  public static Praat.Regel regel(ServerPlayer p, String npc, String sleutel, Object... args) {
    // When the NPC is not nearby the speaker is null, but the name key still names it.
    return new Praat.Regel(npc(p, npc), "vadsrijk.npc.naam." + npc, "vadsrijk.z8spelen." + sleutel, args);
  }

  /** Het huidige excuus, zie {@link Z8SpelData#excuus()}. */
  private static String excuus(ServerPlayer p) {
    // An empty string means there is no excuse; the visibility test for the couplet and stand both
    // check for it.
    return Z8SpelData.get(p.level().getServer()).excuus();
  }

  // ---- Uilke ----------------------------------------------------------------------

  /** Uilke vertelt de stand, na een belgeluid. */
  static void stand(ServerPlayer p) {
    Potje.geluid(p, Holder.direct(SoundEvents.BELL_BLOCK), 0.8F, 1.4F);
    // The same random number picks both lines, so the wake-up and stand lines always belong
    // together.
    int nummer = p.getRandom().nextInt(UILKE_ZINNEN);
    List<Praat.Regel> regels = new ArrayList<>();
    regels.add(regel(p, UILKE, "uilke.wakker." + nummer));
    regels.add(regel(p, UILKE, "uilke.stand." + nummer));
    String uitleg = excuus(p);
    // The excuse line is added only when there is one; the translated "orde." text for it is
    // passed as the argument.
    if (!uitleg.isEmpty()) regels.add(regel(p, UILKE, "uilke.excuus",
        Component.translatable("vadsrijk.z8spelen.orde." + uitleg)));
    // The z8_onthuld quest flag switches to the revealed variant of the closing line.
    regels.add(regel(p, UILKE, Questlog.vlag(p, "z8_onthuld") ? "onthuld.uilke.das" : "uilke.das"));
    regels.add(regel(p, UILKE, "uilke.eeuwig"));
    Praat.scene(p, SLEUTEL, regels);
  }

  /** Het weekbord: een balk per stand en, als er een is, de naam op het podium. */
  static void weekbord(ServerPlayer p) {
    Z8SpelData data = Z8SpelData.get(p.level().getServer());
    int[] stand = data.stand();
    // Slots 0 to 2 hold the three bars and slot 3 holds the closing text.
    Object[] args = new Object[4];
    // max is the largest of the first three standings but at least 1, so balk never divides by
    // zero; with stand {6, 3, 0}, max is 6 and the bars fill 12, 6 and 0 blocks.
    for (int i = 0; i < 3; i++) args[i] = balk(stand[i], Math.max(1, Math.max(stand[0], Math.max(stand[1], stand[2]))));
    args[3] = Component.translatable(
        "vadsrijk.z8spelen." + (Questlog.vlag(p, "z8_onthuld") ? "onthuld.bord.das" : "weekbord.das"));
    List<Praat.Regel> regels = new ArrayList<>();
    regels.add(new Praat.Regel(null, "vadsrijk.z8spelen.weekbord.titel", "vadsrijk.z8spelen.weekbord", args));
    String podium = data.podiumNaam();
    // The podium line appears only when a name is stored.
    if (!podium.isEmpty()) regels.add(new Praat.Regel(null, "vadsrijk.z8spelen.weekbord.titel",
        "vadsrijk.z8spelen.weekbord.podium", podium));
    Praat.scene(p, SLEUTEL, regels);
  }

  /** Een balk van {@link #BREED} blokjes, gevuld naar verhouding van n tot max. */
  static Component balk(int n, int max) {
    // The product n times BREED is taken in integers before the float division; any non-zero n
    // shows at least one block, since for n 1 and max 30 the value 0.4 rounds to 0 and is then
    // raised to 1, while n equal to max fills all 12.
    int vol = n == 0 ? 0 : Math.max(1, Math.round((float) (n * BREED) / max));
    return Component.literal("\u2588".repeat(vol)).withStyle(ChatFormatting.GOLD)
        .append(Component.literal("\u2591".repeat(BREED - vol)).withStyle(ChatFormatting.GRAY));
  }

  private static void couplet(ServerPlayer p) {
    // The key is "couplet." plus the current excuse; the option is only visible when that excuse
    // is non-empty.
    Praat.scene(p, SLEUTEL, List.of(regel(p, MINNESTREEL, "couplet." + excuus(p))));
  }

  /** Brie geeft een willekeurige tip over een willekeurig spel. */
  private static void tip(ServerPlayer p) {
    // One of five topics and one tip index from 0 to TIPS minus 1 are drawn, giving a key such as
    // "onthuld.brie.tip.valk.1".
    List<String> onderwerpen = List.of("steek", "taart", "boog", "valk", "zeepkist");
    Praat.scene(p, SLEUTEL, List.of(
        regel(p, BRIE, "onthuld.brie.begin"),
        regel(p, BRIE, "onthuld.brie.tip."
            + onderwerpen.get(p.getRandom().nextInt(onderwerpen.size())) + "." + p.getRandom().nextInt(TIPS))));
  }

  // ---- titels ---------------------------------------------------------------------

  private static void titels() {
    // Each title gives an id, a name key, a colour, an icon item id and a test that decides
    // whether the player has earned it.
    Titels.registreer(new Titels.Titel(LINTRIDDER,
        "gui.guhs.titels.naam.vr_z8_ridder_van_het_lintje", ChatFormatting.LIGHT_PURPLE,
        "guhs:vr_z8_taart", Lintjes::overalEenSter));
    // The bluffer title needs at least three stars in "steek".
    Titels.registreer(new Titels.Titel(BLUFFER,
        "gui.guhs.titels.naam.vr_z8_grootste_bluffer", ChatFormatting.GOLD,
        "guhs:vr_item_ridderhelmpje", p -> Lintjes.ster(p, "steek") >= 3));
    // This title's test only checks whether Cosmetica already records the same title id for the
    // player.
    Titels.registreer(new Titels.Titel("vr_z8_bakgewonde",
        "gui.guhs.titels.naam.vr_z8_bakgewonde", ChatFormatting.YELLOW,
        "guhs:vr_z8_bruidstaart", p -> Cosmetica.heeftTitel(p, "vr_z8_bakgewonde")));
  }

  // ---- het voltooiingsboek --------------------------------------------------------

  /** Een onderdeel in het voltooiingsboek, met de plek als die bekend is. */
  private static Voltooiing.Ding ding(String id, String plek, Predicate<ServerPlayer> klaar) {
    // When SpelPlekken finds no location the entry gets a null position.
    Vec3 vector = SpelPlekken.vind(plek);
    // The entry id gets the prefix "z8spel_", and its state is only KLAAR or NIETS, following the
    // given test.
    return new Voltooiing.Ding("z8spel_" + id, "vadsrijk.z8spelen.boek." + id, "",
        "vadsrijk.z8spelen.boek." + id + ".hint", "", false,
        p -> klaar.test(p) ? Voltooiing.Staat.KLAAR : Voltooiing.Staat.NIETS,
        vector == null ? null : BlockPos.containing(vector));
  }

  private static void boek() {
    // The first category needs one star per game, and the shooting entry accepts a star in either
    // "boog" or "valk".
    Voltooiing.extraCategorie("zone8", () -> new Voltooiing.Categorie("toernooi",
        "vadsrijk.z8spelen.boek.cat", "guhs:vr_z8_taart", List.of(
        ding("steek", "z8_lijst", p -> Lintjes.ster(p, "steek") > 0),
        ding("taart", "z8_taart_midden", p -> Lintjes.ster(p, "taart") > 0),
        ding("schieten", "z8_schietbaan", p -> Lintjes.ster(p, "boog") > 0 || Lintjes.ster(p, "valk") > 0),
        ding("zeepkist", "z8_zeepkist_start", p -> Lintjes.ster(p, "zeepkist") > 0),
        ding("pension", "z8_pension", GastenBoek::eersteGast),
        ding("wapen", "z8_atelier", p -> Lintjes.tag(p).getBooleanOr("wapen", false)))));
    // The later category needs three stars in each game, and the pension entry uses
    // GastenBoek.alleGasten instead of eersteGast.
    Voltooiing.extraCategorie("zone8", () -> new Voltooiing.Categorie("toernooi_later", "vadsrijk.z8spelen.boek.cat_later",
        "guhs:vr_z8_bruidstaart", List.of(
        ding("steek3", "z8_lijst", p -> Lintjes.ster(p, "steek") >= 3),
        ding("taart3", "z8_taart_midden", p -> Lintjes.ster(p, "taart") >= 3),
        ding("boog3", "z8_schietbaan", p -> Lintjes.ster(p, "boog") >= 3),
        ding("valk3", "z8_valkplatform", p -> Lintjes.ster(p, "valk") >= 3),
        ding("zeepkist3", "z8_zeepkist_start", p -> Lintjes.ster(p, "zeepkist") >= 3),
        ding("draken", "z8_pension", GastenBoek::alleGasten)), true));
  }
}
