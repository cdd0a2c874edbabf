/*
 * Registers zone 7's NPCs once. init first copies the zone's spot, POI and area maps from
 * Z7VerhaalPlekken into the shared NpcPlekken and QuestPlek registries. It then builds one NpcDef
 * per character and passes each to Npcs.voegToe. Every helper call looks up its position by id in
 * Z7VerhaalPlekken.NPC and fails hard on an unknown id. Two loops add numbered citizens and camp
 * guards from parallel arrays. A static flag, read and set under the class lock, makes every call
 * after the first do nothing.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.verhaal;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestPlek;

/**
 * Alle zone-7-NPC's van Vadsrijk. Elke NPC krijgt zijn plek uit {@link Z7VerhaalPlekken#NPC} en
 * wordt via {@link Npcs#voegToe} aangemeld.
 */
public final class Z7Npcs {

  /**
   * Holds only static members; the private constructor keeps the class from being instantiated.
   */
  private Z7Npcs() {}

  /**
   * Only read and written inside the synchronized init, so the class lock is what guards it.
   */
  private static boolean klaar;

  /**
   * Shorthand for characters of normal size: forwards everything to the full overload with scale
   * 1.0F. The varargs clothes become the outfit list in that same order.
   */
  private static void npc(
      final String id,
      final float yaw,
      final GuhVariant v,
      final NpcDef.Gedrag g,
      @Nullable final String rol,
      final GuhClothes... kleren) {
    npc(id, yaw, v, g, rol, 1.0F, kleren);
  }

  /**
   * Builds and registers one NPC. Here, rol is null for plain characters and a label such as
   * "smid" for characters with a role. maat is the scale factor, for example 0.85f for a small
   * figure or 1.15f for a large one.
   */
  private static void npc(
      final String id,
      final float yaw,
      final GuhVariant v,
      final NpcDef.Gedrag g,
      @Nullable final String rol,
      final float maat,
      final GuhClothes... kleren) {
    // The position comes only from the zone's own spot map, not from the shared NpcPlekken
    // registry. So the lookup does not depend on the putAll calls in init.
    final BlockPos plek = Z7VerhaalPlekken.NPC.get(id);
    // A missing spot stops init with an exception rather than placing the NPC at some default
    // position. Every id used below, including the generated ones, needs an entry in
    // Z7VerhaalPlekken.NPC.
    if (plek == null) {
      throw new IllegalStateException("no spot for zone-7 npc " + id);
    }
    // List.of copies the varargs array into an unmodifiable list and throws if any clothing entry
    // is null.
    Npcs.voegToe(new NpcDef(id, plek, yaw, v, List.of(kleren), g, rol, maat));
  }

  /**
   * Must run before the zone's NPCs are needed. Safe to call more than once; only the first call
   * registers anything.
   */
  public static synchronized void init() {
    if (klaar) return;
    // The flag is set before any registration. If a later step throws, for example on a missing
    // spot, further calls still return straight away and do not retry.
    klaar = true;

    // Spots publiceren in het gezamenlijke register.
    NpcPlekken.NPC.putAll(Z7VerhaalPlekken.NPC);
    // Geef deze plekken ook de quest-radar.
    QuestPlek.POI.putAll(Z7VerhaalPlekken.POI);
    // GEBIED_DOEL is published twice: here into QuestPlek.GEBIED, and on the next line into
    // NpcPlekken's GEBIED_DOEL field, if that field exists.
    QuestPlek.GEBIED.putAll(Z7VerhaalPlekken.GEBIED_DOEL);
    // Velden die op naam in NpcPlekken worden opgezocht; ontbreken ze, dan wordt er niets gevuld.
    vulTracker("GEBIED_DOEL", Z7VerhaalPlekken.GEBIED_DOEL);
    // If NpcPlekken has no public field with this name, or its value is not a Map, the entries are
    // silently dropped and init carries on.
    vulTracker("KAMPVUUR", Z7VerhaalPlekken.KAMPVUUR);

    // Uses the overload with an explicit scale: after the role (null here) comes 1.1f, then the
    // clothing pieces.
    npc(
        "z7_klinkhamer",
        180f,
        GuhVariant.BOUWVAKKERGUH,
        NpcDef.Gedrag.STAAN,
        null,
        1.1f,
        GuhClothes.BUILDER_HELMET,
        GuhClothes.KAASMIJN_OVERALL,
        GuhClothes.TIMMER_GEREEDSCHAPSRIEM);
    npc(
        "z7_tandje",
        90f,
        GuhVariant.TIMMERGUH,
        NpcDef.Gedrag.STAAN,
        null,
        1.1f,
        GuhClothes.BALLONBRIL,
        GuhClothes.KAASMIJN_OVERALL,
        GuhClothes.TIMMER_GEREEDSCHAPSRIEM);
    npc(
        "z7_hoogehoed",
        0f,
        GuhVariant.BURGEMEESTERGUH,
        NpcDef.Gedrag.STAAN,
        null,
        1.15f,
        GuhClothes.KERMIS_HOED,
        GuhClothes.BURGEMEESTERSSJERP,
        GuhClothes.MONOCLE);
    npc(
        "z7_rap",
        0f,
        GuhVariant.RACEGUH,
        NpcDef.Gedrag.STAAN,
        null,
        0.9f,
        GuhClothes.RACEBRIL,
        GuhClothes.SPELEN_ZWEETBANDJE,
        GuhClothes.SPELEN_SPORTSHIRTJE);
    npc(
        "z7_ren",
        0f,
        GuhVariant.RACEGUH,
        NpcDef.Gedrag.STAAN,
        null,
        0.9f,
        GuhClothes.RACEBRIL,
        GuhClothes.KEGELGROT_ZWEETBANDJE,
        GuhClothes.CIRCUIT_RACEPAK);
    npc(
        "z7_fluisterpoot",
        270f,
        GuhVariant.KRUIMEL_MIKA,
        NpcDef.Gedrag.ZITTEN,
        null,
        1.05f,
        GuhClothes.ELFTOCHT_OORWARMERS,
        GuhClothes.KERMIS_HOED,
        GuhClothes.BLACK_BOWTIE);
    // Uses the shorter overload because no scale is given, so this NPC gets size 1.0F.
    npc(
        "z7_mo",
        270f,
        GuhVariant.DJGUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.KERMIS_HOED,
        GuhClothes.VADSPARADE_JASJE,
        GuhClothes.VADSPARADE_TROMMELTJE);
    npc(
        "z7_gietmeester",
        90f,
        GuhVariant.OPA_GUH,
        NpcDef.Gedrag.STAAN,
        null,
        1.05f,
        GuhClothes.TIMMER_HELMPJE,
        GuhClothes.GRILL_SCHORT,
        GuhClothes.KNUS_SJAALTJE);
    npc(
        "z7_peddel",
        270f,
        GuhVariant.VISGUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.PIRATE_HAT,
        GuhClothes.VISVEST);
    npc(
        "z7_piepklep",
        180f,
        GuhVariant.STERRENKIJKERGUH,
        NpcDef.Gedrag.STAAN,
        null,
        1.05f,
        GuhClothes.BALLONBRIL,
        GuhClothes.DOCTOR_COAT,
        GuhClothes.KAPSEL_PLUISBOL);
    npc(
        "z7_buisje",
        180f,
        GuhVariant.STEMPELGUH,
        NpcDef.Gedrag.STAAN,
        null,
        0.95f,
        GuhClothes.KARRETJES_CONDUCTEURSPETJE,
        GuhClothes.BIEB_VEST);
    npc(
        "z7_bougie",
        270f,
        GuhVariant.BOERINNEGUH,
        NpcDef.Gedrag.STAAN,
        null,
        1.1f,
        GuhClothes.BOERDERIJ_HOEDJE,
        GuhClothes.BZG_OVERALL,
        GuhClothes.BOERDERIJ_ZAKDOEK);
    npc(
        "z7_sluiswachter",
        0f,
        GuhVariant.CHOCO,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.VISSERSHOEDJE,
        GuhClothes.RAINCOAT);
    npc(
        "z7_kraanmeester",
        270f,
        GuhVariant.BOUWVAKKERGUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.BUILDER_HELMET,
        GuhClothes.SAFETY_VEST);
    npc(
        "z7_spoeltje",
        270f,
        GuhVariant.NORMAL,
        NpcDef.Gedrag.STAAN,
        null,
        0.9f,
        GuhClothes.DUIKBRIL,
        GuhClothes.DOCTOR_COAT);
    npc(
        "z7_veertje",
        270f,
        GuhVariant.BOERINNEGUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.STRAW_HAT,
        GuhClothes.OVERALLS);
    npc(
        "z7_wiekje",
        180f,
        GuhVariant.OPA_GUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.BALLONPET,
        GuhClothes.BALLONBRIL,
        GuhClothes.WINTER_SCARF);
    npc(
        "z7_moer",
        270f,
        GuhVariant.MIJNGUH,
        NpcDef.Gedrag.STAAN,
        null,
        1.05f,
        GuhClothes.MIJNLAMPJE,
        GuhClothes.KAASMIJN_OVERALL,
        GuhClothes.TIMMER_GEREEDSCHAPSRIEM);
    npc(
        "z7_bout",
        90f,
        GuhVariant.MIJNGUH,
        NpcDef.Gedrag.STAAN,
        null,
        1.1f,
        GuhClothes.KAASMIJN_HELM,
        GuhClothes.KAASMIJN_OVERALL,
        GuhClothes.KAASMIJN_ZAKDOEK);
    npc(
        "z7_bankier",
        0f,
        GuhVariant.GOLDEN,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.KERMIS_HOED,
        GuhClothes.MONOCLE,
        GuhClothes.BLACK_BOWTIE);
    // Buurtjes met een rol: winkel, markt, juwelier en smid.
    npc(
        "z7_schroefje",
        270f,
        GuhVariant.THEEGUH,
        NpcDef.Gedrag.STAAN,
        "winkel",
        GuhClothes.GOLF_PET,
        GuhClothes.SMUL_SCHORT);
    npc(
        "z7_veerkracht",
        90f,
        GuhVariant.MINT,
        NpcDef.Gedrag.STAAN,
        "markt",
        GuhClothes.KERMIS_HOED,
        GuhClothes.KERMIS_JASJE);
    npc(
        "z7_tandsteen",
        180f,
        GuhVariant.SNOW,
        NpcDef.Gedrag.STAAN,
        "juwelier",
        GuhClothes.MONOCLE,
        GuhClothes.DETECTIVE_VERGROOTGLAS,
        GuhClothes.SHOWSTER_STRIK);
    npc(
        "z7_klinknagel",
        270f,
        GuhVariant.CHOCO,
        NpcDef.Gedrag.STAAN,
        "smid",
        1.15f,
        GuhClothes.BUILDER_HELMET,
        GuhClothes.GRILL_SCHORT);
    // Like the neighbors above, this one also has a role label, "stal", and an explicit scale of
    // 1.1f.
    npc(
        "z7_zuiger",
        270f,
        GuhVariant.CHOCO,
        NpcDef.Gedrag.STAAN,
        "stal",
        1.1f,
        GuhClothes.JOCKEY_PET,
        GuhClothes.JOCKEY_JASJE,
        GuhClothes.RACEBRIL);
    npc(
        "z7_kruimelwiel",
        180f,
        GuhVariant.BAKKERGUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.BAKKERSMUTSJE,
        GuhClothes.BAKKERSSCHORTJE);
    npc(
        "z7_hoge_pet",
        90f,
        GuhVariant.KAPPERGUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.KERMIS_HOED,
        GuhClothes.KAPPERSCAPE,
        GuhClothes.MONOCLE);
    // One of the few named characters that wanders instead of standing or sitting. It is also the
    // smallest of them, at 0.85f.
    npc(
        "z7_roetje",
        180f,
        GuhVariant.ROOKGUH,
        NpcDef.Gedrag.SLENTER,
        null,
        0.85f,
        GuhClothes.PIET_BERET,
        GuhClothes.OVERALLS);
    npc(
        "z7_kopergraaf",
        0f,
        GuhVariant.MIJNGUH,
        NpcDef.Gedrag.STAAN,
        null,
        1.15f,
        GuhClothes.MIJNLAMPJE,
        GuhClothes.KAASMIJN_OVERALL,
        GuhClothes.MIJNWERKERSLAARSJES);
    npc(
        "z7_bliksem",
        270f,
        GuhVariant.STERRENKIJKERGUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.KAPSEL_HANENKAM,
        GuhClothes.BALLONBRIL,
        GuhClothes.RAINCOAT);
    npc(
        "z7_propeller",
        0f,
        GuhVariant.BALLONGUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.BALLONPET,
        GuhClothes.BALLONBRIL,
        GuhClothes.VADSPARADE_JASJE);
    npc(
        "z7_boegbeeld",
        180f,
        GuhVariant.VISGUH,
        NpcDef.Gedrag.STAAN,
        null,
        1.1f,
        GuhClothes.PIRATE_HAT,
        GuhClothes.RAINCOAT,
        GuhClothes.WINTER_SCARF);
    npc(
        "z7_mastwachter",
        90f,
        GuhVariant.BALLONGUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.BALLONPET,
        GuhClothes.SAFETY_VEST);
    npc(
        "z7_leermeester_smeden",
        90f,
        GuhVariant.CHOCO,
        NpcDef.Gedrag.STAAN,
        null,
        1.1f,
        GuhClothes.TIMMER_HELMPJE,
        GuhClothes.GRILL_SCHORT,
        GuhClothes.BALLONBRIL);
    npc(
        "z7_leermeester_naaien",
        180f,
        GuhVariant.KAPPERGUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.KAPSEL_KNOTJES,
        GuhClothes.KAPPERSCAPE,
        GuhClothes.MONOCLE);
    npc(
        "z7_leermeester_koken",
        0f,
        GuhVariant.GRILLGUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.GRILL_KOKSMUTS,
        GuhClothes.GRILL_SCHORT);
    npc(
        "z7_leermeester_brouwen",
        0f,
        GuhVariant.THEEGUH,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.DUIKBRIL,
        GuhClothes.WIZARD_ROBE);
    npc(
        "z7_leermeester_imkeren",
        270f,
        GuhVariant.GOLDEN,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.BZG_STROHOED,
        GuhClothes.BZG_OVERALL);
    // These two ids lack the z7_ prefix but go through the same lookup, so they also need spots in
    // Z7VerhaalPlekken.NPC.
    npc(
        "kk_poort_vadswatt",
        270f,
        GuhVariant.SNOW,
        NpcDef.Gedrag.STAAN,
        null,
        1.05f,
        GuhClothes.KNIGHT_HELMET,
        GuhClothes.ROYAL_CAPE,
        GuhClothes.MONOCLE);
    npc(
        "bond_bord_vadswatt",
        90f,
        GuhVariant.MINT,
        NpcDef.Gedrag.STAAN,
        null,
        GuhClothes.BIEB_HOED,
        GuhClothes.BIEB_VEST);
    // Tien slenterende burgers, elk met een eigen variant en kledingset.
    final GuhVariant[] bk = {
      GuhVariant.NORMAL,
      GuhVariant.BLOESEMGUH,
      GuhVariant.BOUWVAKKERGUH,
      GuhVariant.CHOCO,
      GuhVariant.STERRENKIJKERGUH,
      GuhVariant.MINT,
      GuhVariant.GOLDEN,
      GuhVariant.BLOESEMGUH,
      GuhVariant.VISGUH,
      GuhVariant.SNOW
    };
    // Row i-1 is the outfit of citizen i and lines up with bk by index. Rows hold two or three
    // pieces each, and every row is passed whole as the varargs clothes.
    final GuhClothes[][] bc = {
      {GuhClothes.BALLONBRIL, GuhClothes.DOCTOR_COAT, GuhClothes.KAPSEL_PLUISBOL},
      {GuhClothes.KERMIS_HOED, GuhClothes.SHOWSTER_STRIK, GuhClothes.MONOCLE},
      {GuhClothes.BUILDER_HELMET, GuhClothes.KAASMIJN_OVERALL},
      {GuhClothes.GOLF_PET, GuhClothes.OVERALLS},
      {GuhClothes.DUIKBRIL, GuhClothes.KAPSEL_HANENKAM, GuhClothes.DOCTOR_COAT},
      {GuhClothes.KARRETJES_CONDUCTEURSPETJE, GuhClothes.BIEB_VEST},
      {GuhClothes.KERMIS_HOED, GuhClothes.BLACK_BOWTIE, GuhClothes.MONOCLE},
      {GuhClothes.TUINHOEDJE, GuhClothes.TUINSCHORTJE},
      {GuhClothes.VISSERSHOEDJE, GuhClothes.VISVEST},
      {GuhClothes.RACEBRIL, GuhClothes.SAFETY_VEST}
    };
    // The loop bound must match the length of both bk and bc. Raising it without adding entries to
    // both would throw ArrayIndexOutOfBoundsException.
    for (int i = 1; i <= 10; i++) {
      // The ids run from z7_burger_1 to z7_burger_10. The yaw is i*36, widened to float, so the
      // values run 36, 72, … 360. Citizen 10 ends up at 360, which is the same heading as 0. All
      // citizens use the default scale.
      npc("z7_burger_" + i, i * 36, bk[i - 1], NpcDef.Gedrag.SLENTER, null, bc[i - 1]);
    }
    // Vijf kampwachten; de kijkrichting draait per wacht een kwartslag.
    final GuhVariant[] wk = {
      GuhVariant.CHOCO, GuhVariant.GOLDEN, GuhVariant.NORMAL, GuhVariant.SNOW, GuhVariant.MINT
    };
    // Ids run from z7_wacht_1 to z7_wacht_5, each with a variant from wk and the same outfit, role
    // "kampwacht" and scale 1.05f.
    for (int i = 1; i <= 5; i++) {
      npc(
          "z7_wacht_" + i,
          90 * (i % 4),
          wk[i - 1],
          NpcDef.Gedrag.STAAN,
          "kampwacht",
          1.05f,
          GuhClothes.VADSPARADE_SJAKO,
          GuhClothes.KNIGHT_ARMOUR,
          GuhClothes.ELFTOCHT_OORWARMERS);
    }
  }

  /** Vult de map in het op naam opgezochte veld van {@link NpcPlekken} met de gegeven plekken. */
  @SuppressWarnings("unchecked")
  private static void vulTracker(final String veld, final Map<String, BlockPos> m) {
    try {
      // getField finds public fields only, including inherited ones. f.get(null) reads the field
      // as a static field.
      final Field f = NpcPlekken.class.getField(veld);
      ((Map<String, BlockPos>) f.get(null)).putAll(m);
    } catch (final ReflectiveOperationException | ClassCastException ignored) {
      // Het veld bestaat niet of is geen map — overslaan.
    }
  }
}
