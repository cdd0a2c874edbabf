package nl.qualero.guhs.feature.vadsrijk.voltooiing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtVerhaal;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.Categorie;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.Ding;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.Staat;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing.ZoneBoek;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.npc.Z2NpcPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;

/**
 * De voltooiingsboeken van zone 1 en zone 2, plus de bouwstenen (quests, uitkijken,
 * kampvuren, geheimen, bazen, dieren, gebieden) waarmee ook andere boeken hun
 * hoofdstukken ({@link Voltooiing.Categorie}) vullen.
 */
public final class ZoneBoeken {
   /** Taalsleutel-prefix voor de hele lijst. */
   public static final String T = "vadsrijk.voltooiing.";

   /** De gebieden van Z1. */
   public static final List<String> GEBIEDEN_Z1 = List.of("knuffelkamp", "zwamzoet", "haven", "klodderweide",
      "sporenwoud", "druipgrotten", "zwamtempel");

   /** De gebieden van Z2, voor de ontdekkingstocht. */
   public static final List<String> GEBIEDEN_Z2 = List.of("z2_kandijkom_dok", "z2_kandijkom",
      "z2_galmhellingen", "z2_knuffelmeer", "z2_splinterkloof", "z2_spiegelburcht");

   /** Drempels voor de titels van de zoneboeken. */
   private static final long M_TITEL_Z1 = 5_000L;
   private static final long M_TITEL_Z2 = 25_000L;

   /** Quest-ids die ondanks hun prefix bij zone 6 horen. */
   public static final Set<String> NL_ZONE6 = Set.of("z7_nl_kist", "z7_nl_tol", "z7_nl_geruchten", "z7_nl_uitkijk",
      "z7_nl_pluim1", "z7_nl_pluim2", "z7_nl_pluim3");

   private ZoneBoeken() {
   }

   static void registreer() {
      Voltooiing.registreer(ZONE1);
      Voltooiing.registreer(ZONE2);
      VoltooiingTitels.registreerContinent();
   }

   // ================= Zone 1 =================

   public static final ZoneBoek ZONE1 = new ZoneBoek("zone1",
      T + "zone.zone1", "vr_kenner_van_zwamzoet", M_TITEL_Z1, ZoneBoeken::zone1);

   static List<Categorie> zone1() {
      List<Categorie> l = new ArrayList<>();
      l.add(new Categorie("hoofd", T + "cat.hoofd", "minecraft:writable_book",
         quests(1, Quest.Soort.HOOFD)));
      l.add(new Categorie("zij", T + "cat.zij", "minecraft:paper",
         quests(1, Quest.Soort.ZIJ)));
      l.add(new Categorie("uitkijk", T + "cat.uitkijk", "minecraft:spyglass",
         uitkijken(WereldPlekken.UITKIJKEN, GEBIEDEN_Z1)));
      l.add(new Categorie("kampvuur", T + "cat.kampvuur", "minecraft:campfire",
         kampvuren(WereldPlekken.KAMPVUREN, GEBIEDEN_Z1)));
      // Schatten en aanwijzingen zijn samen één categorie geheime plekken.
      List<Ding> geheim = new ArrayList<>();
      // Clues and treasures come from separate maps, so both lists can share one category without
      // id clashes.
      geheim.addAll(geheimen("aanwijzingen", NpcPlekken.AANWIJZING, "vadsrijk.npc.aanwijzing.titel.", GEBIEDEN_Z1));
      geheim.addAll(geheimen("schatten", NpcPlekken.SCHAT, "vadsrijk.npc.schat.naam.", GEBIEDEN_Z1));
      l.add(new Categorie("geheim", T + "cat.geheim", "minecraft:chest", geheim));
      l.add(new Categorie("knuffel", T + "cat.knuffel", "minecraft:pink_wool",
         geheimen("knuffels", NpcPlekken.KNUFFEL, "vadsrijk.npc.knuffel.", GEBIEDEN_Z1)));
      l.add(new Categorie("baas", T + "cat.baas", "guhs:vr_kussenzwaard", List.of(
         baas("klodderreus", "entity.guhs.vr_klodderreus", "knuffelkamp", false, "hq05_klodderreus", "guhs:vr_klodderreus"),
         baas("koning_klodder", "entity.guhs.vr_baas_koning_klodder", "klodderweide", false, "z17_koning", "guhs:vr_baas_koning_klodder"),
         baas("opperzwam", "entity.guhs.vr_baas_opperzwam", "zwamtempel", false, "hq11_opperzwam", "guhs:vr_baas_opperzwam"),
         baas("mika_spion", "entity.guhs.vr_baas_mika_spion", "zwamzoet", true, "geheim_spion", "guhs:vr_baas_mika_spion"))));
      l.add(new Categorie("huisdier", T + "cat.huisdier", "minecraft:lead", huisdieren(1)));
      l.add(new Categorie("rijdier", T + "cat.rijdier", "minecraft:saddle",
         rijdieren(RijdierSoort.WOLKENSCHAAPJE, RijdierSoort.KNUFFELHERT, RijdierSoort.ZWAMZWIJNTJE, RijdierSoort.SLAKKIE), true));
      l.add(new Categorie("gebieden", T + "cat.gebieden", "minecraft:map", gebieden(GEBIEDEN_Z1)));
      return l;
   }

   // ================= Zone 2 =================

   public static final ZoneBoek ZONE2 = new ZoneBoek("zone2",
      T + "zone.zone2", "vr_kenner_van_de_splinterpieken", M_TITEL_Z2, ZoneBoeken::zone2);

   static List<Categorie> zone2() {
      List<Categorie> l = new ArrayList<>();
      l.add(new Categorie("hoofd", T + "cat.hoofd", "minecraft:writable_book",
         quests(2, Quest.Soort.HOOFD)));
      l.add(new Categorie("zij", T + "cat.zij", "minecraft:paper",
         quests(2, Quest.Soort.ZIJ)));
      l.add(new Categorie("uitkijk", T + "cat.uitkijk", "minecraft:spyglass",
         uitkijken(Z2WereldPlekken.UITKIJKEN, GEBIEDEN_Z2)));
      l.add(new Categorie("kampvuur", T + "cat.kampvuur", "minecraft:campfire",
         kampvuren(Z2WereldPlekken.KAMPVUREN, GEBIEDEN_Z2)));
      List<Ding> geheim = new ArrayList<>();
      // The "z2_" map names keep zone-2 flags and ids apart from those of the zone-1 maps.
      geheim.addAll(geheimen("z2_aanwijzingen", Z2NpcPlekken.AANWIJZING, "vadsrijk.z2npc.aanwijzing.titel.", GEBIEDEN_Z2));
      geheim.addAll(geheimen("z2_schatten", Z2NpcPlekken.SCHAT, "vadsrijk.z2npc.schat.naam.", GEBIEDEN_Z2));
      l.add(new Categorie("geheim", T + "cat.geheim", "minecraft:chest", geheim));
      l.add(new Categorie("knuffel", T + "cat.knuffel", "minecraft:pink_wool",
         geheimen("z2_knuffels", Z2NpcPlekken.KNUFFEL, "vadsrijk.z2npc.knuffel.", GEBIEDEN_Z2)));
      l.add(new Categorie("baas", T + "cat.baas", "guhs:vr_kussenzwaard", List.of(
         baas("galmwolf", "entity.guhs.vr_z2_baas_galmwolf", "z2_galmhellingen", false, "z2_hq05_galmwolf", "guhs:vr_z2_baas_galmwolf"),
         baas("spiegelzucht", "entity.guhs.vr_z2_baas_spiegelzucht", "z2_spiegelburcht", false, "z2_hq11_spiegelzucht", "guhs:vr_z2_baas_spiegelzucht", "guhs:vr_z2_baas_spiegelbeeld"),
         baas("boormeester", "entity.guhs.vr_z2_baas_boormeester", "z2_splinterkloof", true, "z2_geheim_boormeester", "guhs:vr_z2_baas_boormeester"))));
      l.add(new Categorie("huisdier", T + "cat.huisdier", "minecraft:lead", huisdieren(2)));
      l.add(new Categorie("rijdier", T + "cat.rijdier", "minecraft:saddle",
         rijdieren(RijdierSoort.GUHWOLF), true));
      l.add(new Categorie("gebieden", T + "cat.gebieden", "minecraft:map", gebieden(GEBIEDEN_Z2)));
      return l;
   }

   // ================= Zone-indeling =================

   /** Bij welke zone hoort een quest- of stap-id? {@link #NL_ZONE6}, paradijs-ids en
    * {@code z6raid*} horen bij zone 6; {@code zN_} bij zone N, {@code zoneNN_} (vanaf 10)
    * bij zone NN; de rest bij zone 1. */
   public static int zoneVan(String id) {
      // This check must stay before the zN_ test. Ids such as "z7_nl_kist" carry a zone-7 prefix
      // but belong to zone 6, and "pp_" ids have no zone prefix at all.
      if (NL_ZONE6.contains(id) || paradijs(id)) {
         return 6;
      }
      // This matches only a single digit from 2 to 9, followed by '_' and at least one more
      // character. "z1_x", a bare "z2_" and "z6raid..." (whose third character is 'r') all fall
      // through.
      if (id.length() > 3 && id.charAt(0) == 'z' && id.charAt(1) >= '2' && id.charAt(1) <= '9'
         && id.charAt(2) == '_') {
         // For "z5_brug" this gives '5' - '0' = 5.
         return id.charAt(1) - '0';
      }
      // zone{N}_ met N van twee of meer cijfers
      if (id.startsWith("zone")) {
         int n = 0;
         int i = 4;
         while (i < id.length() && Character.isDigit(id.charAt(i))) n = n * 10 + (id.charAt(i++) - '0');
         // Only numbers of two or more digits count here. "zone12_x" gives 12, while "zone5_x" and
         // "zone_x" fall through and end at zone 1.
         if (n >= 10 && i < id.length() && id.charAt(i) == '_') return n;
      }
      // This is checked last. It cannot clash with the zN_ test, because the character after "z6"
      // is 'r', not '_'.
      if (id.startsWith("z6raid")) {
         return 6;
      }
      return 1;
   }

   /** Is dit een <b>paradijs</b>-id? */
   public static boolean paradijs(String id) {
      return id.startsWith("pp_");
   }

   /** De quests van één zone en soort, zonder Niemandsland-, paradijs- en ambacht-quests. */
   public static List<Ding> quests(int zone, Quest.Soort soort) {
      List<Ding> l = new ArrayList<>();
      for (Quest q : Quests.alle().values()) {
         // Niemandsland, paradise and craft-story quests are left out even when their id maps to
         // this zone.
         if (q.soort() == soort && zoneVan(q.id()) == zone
            && !NiemandslandBoek.isQuest(q.id()) && !paradijs(q.id())
            && !AmbachtVerhaal.isStap(q.id())) {
            l.add(quest(q));
         }
      }
      return l;
   }

   static Ding quest(Quest q) {
      // Een zij-quest krijgt de naam van zijn gever als hint-argument.
      boolean hoofd = q.soort() == Quest.Soort.HOOFD;
      String hint = hoofd ? T + "hint.verhaal" : T + "hint.quest";
      // Main quests and side quests without a giver get an empty hint argument.
      String hintArg = (!hoofd && !q.gever().isEmpty()) ? "vadsrijk.npc.naam." + q.gever() : "";
      return new Ding(q.id(), q.titelKey(), "", hint, hintArg, true,
         p -> questStaat(p, q), null);
   }

   static Staat questStaat(ServerPlayer p, Quest q) {
      int s = Questlog.status(p, q.id());
      // Any status other than 1 or 2 counts as NIETS.
      return s == 2 ? Staat.KLAAR : s == 1 ? Staat.BEZIG : Staat.NIETS;
   }

   /** Uitkijkpunten met een eigen hint-sleutel. */
   public static final Set<String> EIGEN_UITKIJK_HINT = Set.of("z7_uitkijk_weerheuvel", "z7_uitkijk_vuurtoren");

   /**
    * Uitkijkpunten: klaar zodra de speler de bijbehorende sleutel heeft gezien.
    */
   public static List<Ding> uitkijken(List<WereldPlekken.Uitkijk> lijst, List<String> gebieden) {
      List<Ding> l = new ArrayList<>();
      for (WereldPlekken.Uitkijk u : lijst) {
         // The seen key is fixed per lookout: "vr_w_uitkijk_" followed by its id.
         String sleutel = "vr_w_uitkijk_" + u.id();
         String hint = EIGEN_UITKIJK_HINT.contains(u.id())
            ? T + "hint.uitkijk." + u.id() : T + "hint.uitkijk";
         l.add(new Ding(u.id(), "vadsrijk.wereld.uitkijk." + u.id(), "",
            hint, gebiedNaam(u.top(), gebieden), true,
            p -> Spelers.data(p).gezien.contains(sleutel) ? Staat.KLAAR : Staat.NIETS, u.top()));
      }
      return l;
   }

   /**
    * Kampvuren, genummerd per gebied; klaar zodra het vuur voor de speler aan is.
    */
   public static List<Ding> kampvuren(List<BlockPos> lijst, List<String> gebieden) {
      List<Ding> l = new ArrayList<>();
      Map<String, Integer> per = new HashMap<>();
      // Gesorteerd op gebiedsvolgorde (onbekend achteraan), dan op z, dan op x.
      List<BlockPos> gesorteerd = new ArrayList<>(lijst);
      // Areas sort in list order. A fire outside every listed area gets 99, which puts it after
      // all areas as long as the list stays below 99 entries. Sorting a copy leaves the caller's
      // list untouched.
      gesorteerd.sort(Comparator.comparingInt((BlockPos b) -> {
            String g = gebiedId(b, gebieden);
            int i = g == null ? -1 : gebieden.indexOf(g);
            return i < 0 ? 99 : i;
         })
         .thenComparingInt(Vec3i::getZ)
         .thenComparingInt(Vec3i::getX));
      // Height plays no part in the order. Fires with equal area, z and x keep their input order
      // because List.sort is stable.
      for (BlockPos b : gesorteerd) {
         String g = gebiedId(b, gebieden);
         // The counter runs per area, and fires outside any area share the "" key. Two fires in
         // "haven" and one loose fire give haven#1, haven#2 and los#1.
         int n = per.merge(g == null ? "" : g, 1, Integer::sum);
         String naam = g == null ? T + "kampvuur.los" : "vadsrijk.kern.gebied." + g;
         l.add(new Ding("vuur_" + Voltooiing.sleutel(b), T + "kampvuur.naam",
            naam + "#" + n, "", "", false,
            p -> Voltooiing.vuurAan(p, b) ? Staat.KLAAR : Staat.NIETS, b));
      }
      return l;
   }

   /** Eén kampvuur, onder een eigen naam. */
   public static Ding kampvuur(BlockPos b, String naamKey) {
      return new Ding("vuur_" + Voltooiing.sleutel(b), naamKey, "", "", "", false,
         p -> Voltooiing.vuurAan(p, b) ? Staat.KLAAR : Staat.NIETS, b);
   }

   /** Geheime plekken van één map, klaar volgens de vlag in {@link Questlog#map}. */
   public static List<Ding> geheimen(String map, Map<String, BlockPos> plekken, String naamPrefix, List<String> gebieden) {
      List<Ding> l = new ArrayList<>();
      for (Map.Entry<String, BlockPos> e : plekken.entrySet()) {
         String id = e.getKey();
         BlockPos b = e.getValue();
         // The id is prefixed with the map name, so the same key in two maps stays distinct. A
         // missing flag reads as false.
         l.add(new Ding(map + "_" + id, naamPrefix + id, "", "vadsrijk.voltooiing.hint.ergens",
            gebiedNaam(b, gebieden), true,
            p -> Questlog.map(p, map).getBooleanOr(id, false) ? Staat.KLAAR : Staat.NIETS, b));
      }
      return l;
   }

   /**
    * Een baas op de lijst: klaar als een van zijn entity-types verslagen is, anders
    * volgens de status van zijn quest.
    *
    * @param quest de quest bij deze baas, of {@code null}
    */
   public static Ding baas(String id, String naamKey, String gebied, boolean geheim, @Nullable String quest, String... types) {
      return new Ding("baas_" + id, naamKey, "", "vadsrijk.voltooiing.hint.baas",
         "vadsrijk.kern.gebied." + gebied, geheim,
         p -> {
            for (String t : types) {
               // A kill of any listed type wins over the quest status. Spiegelzucht counts as done
               // after a kill of either of its two types.
               if (Spelers.data(p).gezien.contains("baaskill:" + t)) return Staat.KLAAR;
            }
            // Without a quest, only a kill can mark the boss as done. A quest status of 1 gives
            // BEZIG and 2 gives KLAAR.
            if (quest != null) {
               int s = Questlog.status(p, quest);
               return s == 2 ? Staat.KLAAR
                  : s == 1 ? Staat.BEZIG : Staat.NIETS;
            }
            return Staat.NIETS;
         }, null);
   }

   /** De huisdieren van een zone, zonder die van het paradijs. */
   public static List<Ding> huisdieren(int zone) {
      List<Ding> l = new ArrayList<>();
      for (Huisdier h : Huisdieren.alle()) {
         // Paradise pets are left out here whatever their boss path; paradijsHuisdieren lists them
         // instead.
         if (paradijs(h.id())) continue;
         // De zone volgt uit het pad van de baas ("vr_..." via zoneVan, "grotpet_..." via grotZone).
         String pad = h.baas().contains(":") ? h.baas().substring(h.baas().indexOf(':') + 1) : h.baas();
         int z = pad.startsWith("vr_") ? zoneVan(pad.substring(3))
            : pad.startsWith("grotpet_") ? grotZone(pad.substring(8)) : 1;
         if (z == zone) {
            l.add(new Ding("huisdier_" + h.id(), h.naamKey(), "", h.bronKey(), "", false,
               p -> Huisdieren.heeft(p, h.id()) ? Staat.KLAAR : Staat.NIETS, null));
         }
      }
      return l;
   }

   /** De huisdieren van het paradijs. */
   public static List<Ding> paradijsHuisdieren() {
      List<Ding> l = new ArrayList<>();
      for (Huisdier h : Huisdieren.alle()) {
         if (paradijs(h.id())) {
            l.add(new Ding("huisdier_" + h.id(), h.naamKey(), "", h.bronKey(), "", false,
               p -> Huisdieren.heeft(p, h.id()) ? Staat.KLAAR : Staat.NIETS, null));
         }
      }
      return l;
   }

   /** De zone waar een grot bij hoort; onbekend = zone 1. */
   static int grotZone(String soort) {
      // Unknown cave kinds map to zone 1.
      return switch (soort) {
         case "zoutgrot" -> 6;
         case "wolkengrot" -> 5;
         case "koraalgrot" -> 4;
         case "wortelgrot" -> 3;
         case "kristalgrot" -> 2;
         default -> 1;
      };
   }

   /** Voegt de categorie huisdieren (als de zone er heeft) en de categorie rijdieren
    * (als er soorten gegeven zijn) toe. */
   public static void dieren(List<Categorie> l, int zone, RijdierSoort... soorten) {
      List<Ding> huisdieren = huisdieren(zone);
      // A zone without pets gets no pet category at all, unlike zone1() and zone2(), which always
      // add one.
      if (!huisdieren.isEmpty()) {
         l.add(new Categorie("huisdier", T + "cat.huisdier", "minecraft:lead", huisdieren, true));
      }
      if (soorten.length > 0) {
         l.add(new Categorie("rijdier", T + "cat.rijdier", "minecraft:saddle",
            rijdieren(soorten), true));
      }
   }

   /** Rijdieren als losse dingen, met de extra vlag aan. */
   public static List<Ding> losseRijdieren(RijdierSoort... soorten) {
      // Each entry is rebuilt with every field unchanged except the extra trailing flag, which is
      // set to true.
      return rijdieren(soorten).stream()
         .map(d -> new Ding(d.id(), d.naamKey(), d.naamArg(), d.hintKey(), d.hintArg(),
            d.geheim(), d.staat(), d.plek(), true))
         .toList();
   }

   /** De gegeven rijdieren, klaar zodra de speler ze heeft ({@link Rijdieren#heeft}). */
   public static List<Ding> rijdieren(RijdierSoort... soorten) {
      List<Ding> l = new ArrayList<>();
      for (RijdierSoort s : soorten) {
         // Locale.ROOT keeps the lower-casing independent of the server language. WOLKENSCHAAPJE
         // gives the keys "rijdier_wolkenschaapje" and "vadsrijk.economie.rijdier.wolkenschaapje".
         String id = s.name().toLowerCase(java.util.Locale.ROOT);
         l.add(new Ding("rijdier_" + id, "vadsrijk.economie.rijdier." + id, "",
            T + "hint.rijdier." + id, "", false,
            p -> Rijdieren.heeft(p, s) ? Staat.KLAAR : Staat.NIETS, null));
      }
      return l;
   }

   /** De ontdekkingstocht: elk gebied, klaar zodra het bezocht is ({@link #bezochtAfgeleid}). */
   public static List<Ding> gebieden(List<String> ids) {
      List<Ding> l = new ArrayList<>();
      for (String id : ids) {
         Gebieden.Gebied g = Gebieden.van(id);
         l.add(new Ding(id, "vadsrijk.kern.gebied." + id, "", "", "", false,
            p -> bezochtAfgeleid(p, id, ids) ? Staat.KLAAR : Staat.NIETS,
            g == null ? BlockPos.ZERO : g.midden(64)));
      }
      return l;
   }

   /** Is dit gebied bezocht? Eerst de expliciete markering; anders telt een gebied
    * als bezocht zodra een ding met een plek erin klaar is, en wordt het gemarkeerd. */
   static boolean bezochtAfgeleid(ServerPlayer p, String gebied, List<String> lijst) {
      if (Voltooiing.bezocht(p, gebied)) return true;
      for (ZoneBoek z : Voltooiing.zones()) for (Categorie c : Voltooiing.categorieen(z)) {
         // Skipping this category also keeps the check from re-entering itself, since the area
         // entries' own state is computed by this method.
         if (c.id().equals("gebieden")) continue; // de gebieden-categorie zelf telt niet mee
         for (Ding d : c.dingen()) {
            // Only things with a position inside an area of this list count. Quests, bosses, pets
            // and mounts have no position, so they never mark an area.
            if (d.plek() != null && gebied.equals(gebiedId(d.plek(), lijst))
               && Voltooiing.staat(p, d) == Staat.KLAAR) {
               // The mark is stored, so the next call returns at the first check instead of
               // walking every book again.
               Voltooiing.markeerGebied(p, gebied);
               return true;
            }
         }
      }
      return false;
   }

   // ================= gebiedszoeker =================

   /** Het gebied uit {@code gebieden} waarin {@code b} ligt: eerst via {@link
    * Gebieden#op}, anders het eerste gebied uit de lijst dat {@code b} bevat. */
   @Nullable
   static String gebiedId(BlockPos b, List<String> gebieden) {
      Gebieden.Gebied op = Gebieden.op(b.getX(), b.getY(), b.getZ());
      // A hit from Gebieden.op only counts when that area is in the given list. Otherwise the list
      // is scanned in order, and the first area containing the block wins.
      if (op != null && gebieden.contains(op.id())) return op.id();
      for (String id : gebieden) {
         Gebieden.Gebied g = Gebieden.van(id);
         if (g != null && g.bevat(b.getX(), b.getY(), b.getZ())) return id;
      }
      // Null means the block lies in none of the listed areas.
      return null;
   }

   static String gebiedNaam(BlockPos b, List<String> gebieden) {
      String g = gebiedId(b, gebieden);
      // The zone-2 branch compares by reference, so only the GEBIEDEN_Z2 constant itself selects
      // the zone-2 ring. The empty-list branch before it keeps get(0) from failing.
      return g != null ? "vadsrijk.kern.gebied." + g
         : gebieden.isEmpty() ? T + "niemandsland.het"
            : gebieden == GEBIEDEN_Z2 ? "vadsrijk.kern.gebied.z2_ring"
            : gebieden.get(0).startsWith("z3_") ? "vadsrijk.kern.gebied.z3_ring"
            : "vadsrijk.kern.gebied.ring";
   }
}
