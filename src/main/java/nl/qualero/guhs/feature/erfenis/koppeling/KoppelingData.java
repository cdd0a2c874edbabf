/*
 * Stores this feature's persistent state in one SavedData object on the overworld, loaded through
 * GuhSavedData with TYPE and CODEC. It keeps four maps: Speler records per player UUID, item-stack
 * lists per owner (post), position lists per owner (kisten), and Zender records keyed by their
 * position. Fields missing from saved data decode as empty or default, so a world with no data
 * gets an empty object. The mutating methods call setDirty only when something actually changed,
 * while the lookup helpers create entries silently.
 */
package nl.qualero.guhs.feature.erfenis.koppeling;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import nl.qualero.guhs.storage.GuhSavedData;

public final class KoppelingData extends SavedData {

  /**
   * Three distinct int values; the default BriefStaat of a Speler is 0, the same value as WACHT.
   */
  public static final int WACHT = 0;
  public static final int BEZORGD = 1;
  public static final int GEKOCHT = 2;

  /**
   * Mutable per-player record whose fields are changed in place rather than by making a new
   * object; only tegoed is final, and its map stays changeable.
   */
  public static final class Speler {
    int briefTicks;
    int briefStaat;
    @Nullable GlobalPos hekje;
    float hekjeYaw;
    int decobonnen;
    final Map<String, Double> tegoed;
    long tegoedTijd;

    /**
     * Produces the same values the codec uses as defaults, so a fresh Speler and a decoded empty
     * entry are equal in content.
     */
    Speler() {
      this(0, 0, Optional.empty(), 0f, 0, Map.of(), 0L);
    }

    Speler(
        int briefTicks,
        int briefStaat,
        Optional<GlobalPos> hekje,
        float hekjeYaw,
        int decobonnen,
        Map<String, Double> tegoed,
        long tegoedTijd) {
      this.briefTicks = briefTicks;
      this.briefStaat = briefStaat;
      // The codec hands an Optional, but the field holds null when absent; the codec getter wraps
      // it back with Optional.ofNullable.
      this.hekje = hekje.orElse(null);
      this.hekjeYaw = hekjeYaw;
      this.decobonnen = decobonnen;
      // Copied into a HashMap so the final field can still be changed in place; the Map.of()
      // passed by the no-arg constructor is immutable.
      this.tegoed = new HashMap<>(tegoed);
      this.tegoedTijd = tegoedTijd;
    }

    /**
     * Every field is optional with a default, so an entry missing any key still decodes instead of
     * failing.
     */
    static final Codec<Speler> CODEC =
        RecordCodecBuilder.create(
            i ->
                i.group(
                        Codec.INT.optionalFieldOf("BriefTicks", 0).forGetter(s -> s.briefTicks),
                        Codec.INT.optionalFieldOf("BriefStaat", 0).forGetter(s -> s.briefStaat),
                        GlobalPos.CODEC.optionalFieldOf("Hekje").forGetter(s -> Optional.ofNullable(s.hekje)),
                        Codec.FLOAT.optionalFieldOf("HekjeYaw", 0f).forGetter(s -> s.hekjeYaw),
                        Codec.INT.optionalFieldOf("Decobonnen", 0).forGetter(s -> s.decobonnen),
                        Codec.unboundedMap(Codec.STRING, Codec.DOUBLE)
                            .optionalFieldOf("Tegoed", Map.of())
                            .forGetter(s -> s.tegoed),
                        Codec.LONG.optionalFieldOf("TegoedTijd", 0L).forGetter(s -> s.tegoedTijd))
                    .apply(i, Speler::new));
  }

  /**
   * Immutable record, so changes go through zetZender with a new instance; Pos and Eigenaar are
   * required, and an entry lacking either fails to decode, while Vermogen and Aan default to 0 and
   * false.
   */
  public record Zender(GlobalPos pos, UUID eigenaar, int vermogen, boolean aan) {
    static final Codec<Zender> CODEC =
        RecordCodecBuilder.create(
            i ->
                i.group(
                        GlobalPos.CODEC.fieldOf("Pos").forGetter(Zender::pos),
                        UUIDUtil.CODEC.fieldOf("Eigenaar").forGetter(Zender::eigenaar),
                        Codec.INT.optionalFieldOf("Vermogen", 0).forGetter(Zender::vermogen),
                        Codec.BOOL.optionalFieldOf("Aan", false).forGetter(Zender::aan))
                    .apply(i, Zender::new));
  }

  /**
   * UUID map keys are written as strings. Zenders are saved as a plain list of values and rebuilt
   * into the position-keyed map by the private constructor.
   */
  static final Codec<KoppelingData> CODEC =
      RecordCodecBuilder.create(
          i ->
              i.group(
                      Codec.unboundedMap(UUIDUtil.STRING_CODEC, Speler.CODEC)
                          .optionalFieldOf("Spelers", Map.of())
                          .forGetter(d -> d.spelers),
                      Codec.unboundedMap(
                              UUIDUtil.STRING_CODEC, ItemStack.CODEC.listOf())
                          .optionalFieldOf("Post", Map.of())
                          .forGetter(d -> d.post),
                      Codec.unboundedMap(UUIDUtil.STRING_CODEC, GlobalPos.CODEC.listOf())
                          .optionalFieldOf("Kisten", Map.of())
                          .forGetter(d -> d.kisten),
                      Zender.CODEC.listOf()
                          .optionalFieldOf("Zenders", List.of())
                          .forGetter(d -> List.copyOf(d.zenders.values())))
                  .apply(i, KoppelingData::new));

  static final SavedDataType<KoppelingData> TYPE =
      GuhSavedData.type("erfenis_koppeling", KoppelingData::new, CODEC);

  final Map<UUID, Speler> spelers = new HashMap<>();
  /**
   * LinkedHashMap keeps insertion order, so post entries and saved Zender lists keep the order
   * they were added in.
   */
  final Map<UUID, List<ItemStack>> post = new LinkedHashMap<>();
  final Map<UUID, List<GlobalPos>> kisten = new HashMap<>();
  final Map<GlobalPos, Zender> zenders = new LinkedHashMap<>();

  /**
   * Used by TYPE to create an empty store when nothing is saved yet.
   */
  KoppelingData() {}

  private KoppelingData(
      Map<UUID, Speler> spelers,
      Map<UUID, List<ItemStack>> post,
      Map<UUID, List<GlobalPos>> kisten,
      List<Zender> zenders) {
    this.spelers.putAll(spelers);
    // Empty stacks are dropped on load; the stream's toList result is unmodifiable, so it is
    // wrapped in an ArrayList to allow later changes.
    post.forEach((k, v) -> this.post.put(k, new ArrayList<>(v.stream().filter(s -> !s.isEmpty()).toList())));
    // Copied so voegKistToe and haalKistWeg can add and remove positions.
    kisten.forEach((k, v) -> this.kisten.put(k, new ArrayList<>(v)));
    // If two saved Zenders share a position, the later one in the list replaces the earlier.
    for (Zender z : zenders) this.zenders.put(z.pos(), z);
  }

  /**
   * Always stored on the overworld, whatever dimension the caller is in.
   */
  public static KoppelingData get(MinecraftServer server) {
    return GuhSavedData.get(server.overworld(), TYPE, "guhs_erfenis_koppeling");
  }

  Speler speler(UUID id) {
    // Creates a default Speler on first access without calling setDirty, so the new entry is only
    // saved once something else marks the data dirty.
    return spelers.computeIfAbsent(id, k -> new Speler());
  }

  @Nullable
  Speler spelerAls(UUID id) {
    // Unlike speler, returns null for an unknown UUID and adds nothing.
    return spelers.get(id);
  }

  List<ItemStack> post(UUID eigenaar) {
    // Returns the live list; changes made through it do not call setDirty.
    return post.computeIfAbsent(eigenaar, k -> new ArrayList<>());
  }

  List<GlobalPos> kisten(UUID eigenaar) {
    return kisten.computeIfAbsent(eigenaar, k -> new ArrayList<>());
  }

  /** Registreer deze kist bij de eigenaar — en bij niemand anders. */
  void voegKistToe(UUID eigenaar, GlobalPos pos) {
    // Keeps each position under at most one owner: if owner A holds p and voegKistToe(B, p) runs,
    // p is first removed from A's list and then added to B's.
    for (Map.Entry<UUID, List<GlobalPos>> e : kisten.entrySet()) {
      if (!e.getKey().equals(eigenaar)) e.getValue().remove(pos);
    }
    List<GlobalPos> l = kisten(eigenaar);
    // Adding a position already listed changes nothing and does not mark the data dirty.
    if (!l.contains(pos)) {
      l.add(pos);
      setDirty();
    }
  }

  /** Haal de kist op deze positie bij iedere eigenaar weg. */
  void haalKistWeg(GlobalPos pos) {
    for (List<GlobalPos> l : kisten.values()) {
      // List.remove drops one occurrence per list; emptied lists stay in the map.
      if (l.remove(pos)) setDirty();
    }
  }

  void zetZender(Zender z) {
    // put returns the previous Zender at that position, or null; data turns dirty when there was
    // none or when record equality shows any component differs.
    if (!z.equals(zenders.put(z.pos(), z))) setDirty();
  }

  void haalZenderWeg(GlobalPos pos) {
    // Removing a position with no Zender changes nothing and leaves the data clean.
    if (zenders.remove(pos) != null) setDirty();
  }
}
