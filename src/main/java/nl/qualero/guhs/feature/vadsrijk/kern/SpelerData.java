/*
 * Holds one player's core state as public fields and saves it through ValueOutput and loads it
 * through ValueInput under fixed string keys. serialize writes each stored field, and deserialize
 * reads each back with a default for a missing key, clearing every collection first so a load
 * replaces earlier contents rather than adding to them. Fields marked transient are never written;
 * sieradenCache is cleared on load so parsed stacks cannot outlive the reloaded tags. After all
 * fields are set, deserialize hands the object and the stored curve version to XpCurve.migreer.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.util.ValueIOSerializable;

/**

  Alle kern-spelersdata in één {@link ValueIOSerializable} (opgeslagen via ValueOutput/ValueInput). */
public final class SpelerData implements ValueIOSerializable {

  public boolean binnen;
  public final List<CompoundTag> opgeborgen = new ArrayList<>();
  public final List<CompoundTag> rijkInventaris = new ArrayList<>();
  public final List<CompoundTag> gevonden = new ArrayList<>();
  public int opgeborgenSlot, rijkSlot;
  @Nullable public CompoundTag terug;
  public String klasse = "knuffelridder";
  /** XP *per klasse*. */
  public final Map<String, Long> xp = new HashMap<>();
  /** De XP van het persoonlijke level. */
  public long generiekXp;
  /** true als generiekXp bij het laden uit de klasse-XP is afgeleid (niet opgeslagen). */
  public transient boolean gemigreerd;
  /**
   * deserialize uses the same -1 default for vads and energie, so a save without the key stays
   * unset.
   */
  public double vads = -1;                           // -1 = nog niet gezet
  public double energie = -1;
  public double ultLading;
  public long munten;
  @Nullable public BlockPos checkpoint;
  public long duizeligTot;
  public int opgevrolijkt;
  public boolean introGezien;
  public final java.util.Set<String> tips = new java.util.LinkedHashSet<>();
  public final java.util.Set<String> gezien = new java.util.LinkedHashSet<>();
  /** Talent-boom: per klasse welke skills je vrijspeelde. */
  public final Map<String, java.util.Set<String>> boom = new HashMap<>();
  public long respecKlaar;
  /** De sieraden in hun plek (slot naam → item). */
  public final Map<String, CompoundTag> sieraden = new HashMap<>();
  /** Extra data per slice; {@link #extra(String)} maakt een ontbrekende aan. */
  public final Map<String, CompoundTag> extra = new HashMap<>();
  /** Eindtijden per key (niet opgeslagen). */
  public final transient java.util.Map<String, Long> klaarOp = new java.util.HashMap<>();

  /** Ingelezen sieraden per slot naam (niet opgeslagen). */
  public final transient Map<String, ItemStack> sieradenCache = new HashMap<>();
  /** Het gebied waar de speler nu is (niet opgeslagen). */
  @Nullable public transient String gebied;

  /**
   * Stores the new empty tag in the map, so writes to the returned tag are saved with the rest of
   * extra.
   */
  public CompoundTag extra(String slice) { return extra.computeIfAbsent(slice, k -> new CompoundTag()); }

  /**
   * A class with no entry counts as 0 XP.
   */
  public long xp(String klasse) { return xp.getOrDefault(klasse, 0L); }
  /** Het level van een klasse. */
  public int level(String klasse) { return Levels.levelVan(xp(klasse)); }
  /** Het persoonlijke level. */
  public int level() { return Levels.generiekVan(generiekXp); }
  /** Het level van je huidige klasse. */
  public int klasseLevel() { return level(klasse); }

  /**
   * Migratie naar het ene level: de *hoogste* klasse-XP telt, begrensd op de XP voor level 100.
   */
  public static long migreerGeneriek(Map<String, Long> perKlasse) {
    // Example: values 500 and 1200 give m = 1200, which is then capped at the total for level 100;
    // an empty map gives 0.
    long m = 0;
    for (long v : perKlasse.values()) m = Math.max(m, v);
    return Math.min(m, Levels.totaalVoorGeneriek(100));
  }

  @Override
  public void serialize(ValueOutput out) {
    out.putBoolean("binnen", binnen);
    // List.copyOf hands the codec an unmodifiable snapshot of each list.
    out.store("opgeborgen", TAGS, List.copyOf(opgeborgen));
    out.store("rijk_inventaris", TAGS, List.copyOf(rijkInventaris));
    out.store("gevonden", TAGS, List.copyOf(gevonden));
    out.putInt("opgeborgen_slot", opgeborgenSlot); out.putInt("rijk_slot", rijkSlot);
    // terug and checkpoint are written only when set; deserialize turns an absent key back into
    // null.
    if (terug != null) out.store("terug", CompoundTag.CODEC, terug);
    out.putString("klasse", klasse);
    // Class XP is flattened into one tag keyed by class name.
    CompoundTag x = new CompoundTag(); xp.forEach(x::putLong);
    out.store("xp", CompoundTag.CODEC, x);
    out.putLong("gxp", generiekXp);
    // The curve version is always written as 1; saves lacking it load as version 0 and are passed
    // to XpCurve.migreer.
    out.putInt("xpcurve", 1);
    out.putDouble("vads", vads);
    out.putDouble("energie", energie);
    out.putDouble("ult", ultLading);
    out.putLong("munten", munten);
    if (checkpoint != null) out.putLong("checkpoint", checkpoint.asLong());
    out.putLong("duizelig_tot", duizeligTot);
    out.putInt("opgevrolijkt", opgevrolijkt);
    out.putBoolean("intro", introGezien);
    out.store("tips", com.mojang.serialization.Codec.STRING.listOf(), List.copyOf(tips));
    out.store("gezien", com.mojang.serialization.Codec.STRING.listOf(), List.copyOf(gezien));
    CompoundTag b = new CompoundTag();
    // Each set is joined with commas and split again on load, so skill names must not contain a
    // comma to survive a round trip.
    boom.forEach((k, v) -> b.putString(k, String.join(",", v)));
    out.store("boom", CompoundTag.CODEC, b);
    out.putLong("respec", respecKlaar);
    // Only the stored tags are written; sieradenCache is rebuilt from them after a load.
    CompoundTag sr = new CompoundTag(); sieraden.forEach(sr::put);
    out.store("sieraden", CompoundTag.CODEC, sr);
    CompoundTag e = new CompoundTag(); extra.forEach(e::put);
    out.store("extra", CompoundTag.CODEC, e);
  }

  @Override
  public void deserialize(ValueInput in) {
    binnen = in.getBooleanOr("binnen", false);
    opgeborgen.clear(); opgeborgen.addAll(in.read("opgeborgen", TAGS).orElse(List.of()));
    rijkInventaris.clear(); rijkInventaris.addAll(in.read("rijk_inventaris", TAGS).orElse(List.of()));
    gevonden.clear(); gevonden.addAll(in.read("gevonden", TAGS).orElse(List.of()));
    opgeborgenSlot = in.getIntOr("opgeborgen_slot", 0); rijkSlot = in.getIntOr("rijk_slot", 0);
    terug = in.read("terug", CompoundTag.CODEC).orElse(null);
    klasse = in.getStringOr("klasse", "knuffelridder");
    xp.clear();
    CompoundTag x = in.read("xp", CompoundTag.CODEC).orElse(new CompoundTag());
    for (String k : x.keySet()) xp.put(k, x.getLongOr(k, 0));
    // Persoonlijk level: opgeslagen, of (migratie) afgeleid van de klassen — zie migreerGeneriek.
    java.util.Optional<Long> g = in.getLong("gxp");
    // gemigreerd is true only when gxp is absent, meaning generiekXp below is derived rather than
    // loaded.
    gemigreerd = g.isEmpty();
    // This must follow filling xp above, since migreerGeneriek reads that map; orElseGet runs it
    // only when gxp is missing.
    generiekXp = g.orElseGet(() -> migreerGeneriek(xp));
    vads = in.getDoubleOr("vads", -1);
    energie = in.getDoubleOr("energie", -1);
    ultLading = in.getDoubleOr("ult", 0);
    munten = in.getLongOr("munten", 0);
    checkpoint = in.getLong("checkpoint").map(BlockPos::of).orElse(null);
    duizeligTot = in.getLongOr("duizelig_tot", 0);
    opgevrolijkt = in.getIntOr("opgevrolijkt", 0);
    introGezien = in.getBooleanOr("intro", false);
    tips.clear();
    tips.addAll(in.read("tips", com.mojang.serialization.Codec.STRING.listOf()).orElse(List.of()));
    gezien.clear();
    gezien.addAll(in.read("gezien", com.mojang.serialization.Codec.STRING.listOf()).orElse(List.of()));
    boom.clear();
    CompoundTag b = in.read("boom", CompoundTag.CODEC).orElse(new CompoundTag());
    for (String k : b.keySet()) {
      // An empty string maps to an empty set here because splitting "" on commas would yield one
      // empty skill name.
      String s = b.getStringOr(k, "");
      boom.put(k, s.isEmpty() ? new java.util.LinkedHashSet<>()
          : new java.util.LinkedHashSet<>(java.util.List.of(s.split(","))));
    }
    respecKlaar = in.getLongOr("respec", 0);
    sieraden.clear(); sieradenCache.clear();
    CompoundTag sr = in.read("sieraden", CompoundTag.CODEC).orElse(new CompoundTag());
    // Entries that are not compound tags are skipped by ifPresent.
    for (String k : sr.keySet()) sr.getCompound(k).ifPresent(t -> sieraden.put(k, t));
    extra.clear();
    CompoundTag e = in.read("extra", CompoundTag.CODEC).orElse(new CompoundTag());
    for (String k : e.keySet()) e.getCompound(k).ifPresent(t -> extra.put(k, t));
    // Oudere opslag zonder "xpcurve" geeft versie 0.
    XpCurve.migreer(this, in.getIntOr("xpcurve", 0));
  }

  /**
   * Codec for lists of compound tags, shared by the three tag lists written and read above.
   */
  private static final Codec<List<CompoundTag>> TAGS = CompoundTag.CODEC.listOf();
}
