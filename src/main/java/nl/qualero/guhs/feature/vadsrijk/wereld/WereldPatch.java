package nl.qualero.guhs.feature.vadsrijk.wereld;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Wereld-patches (blokdozen): een patch is data, `data/guhs/vadsrijk/patch/<naam>.json`,
 * en wordt cel voor cel geplaatst.
 *
 * Flow:
 *  1. Spec-JSON → `Patch` (min/max-cellen, per doos een doelstaat).
 *  2. Toepassen: per cel — al de doelstaat → overslaan; vrij of uitdrukkelijk
 *     vervangbaar → plaatsen; anders bezet en blijft staan.
 *  3. Backup-eerst: elk blok dat echt verandert gaat vóór de eerste plaatsing
 *     (palet + plek + staten) naar `data/vr_patch_backup_<naam>_<epoch>.nbt`.
 *     Hard cap 20k cellen per patch.
 *
 * Idempotent bij herhaling: cellen op hun doelstaat worden overgeslagen. Herstel uit
 * een backup-NBT zet alleen cellen terug die nog de geplaatste staat hebben.
 */
public final class WereldPatch {

  private static final Logger LOGGER = LogUtils.getLogger();

  /** Alle portaal-ankers. */
  public static final List<String> PORTALEN = List.of(
      "portaal_zwamzoet", "portaal_knuffelkamp", "portaal_kandijkom", "portaal_kandijkom_dok",
      "portaal_honingtak", "portaal_lampionhaven", "portaal_hoogvads", "portaal_luchthaven",
      "portaal_rozenkloof", "portaal_saffraanpoort", "portaal_vadswatt",
      "portaal_z8_driesprong", "portaal_z8_hertenburcht", "portaal_z8_zwanenburcht",
      "portaal_z8_berenburcht", "portaal_z8_dassenburcht", "portaal_z8_toernooiveld",
      "portaal_z9_boekenlegger");

  /** Ambachtseiland + de kamp_pad-stempel. */
  public static final List<String> AMBACHT = List.of("ambachtseiland", "kamp_pad");

  /** Stapjes: de stapjes-stempels. */
  public static final List<String> STAPJES = List.of(
      "stapjes_kamp", "stapjes_z1", "stapjes_z2", "stapjes_z3",
      "stapjes_z4", "stapjes_z5", "stapjes_z6");

  /** Stempels: ambacht + stapjes. Deze worden niet als patch-bestand geladen. */
  public static final List<String> STEMPELS = Stream.concat(AMBACHT.stream(), STAPJES.stream()).toList();

  /** Alle patch-namen: handmatige punten (spiegelzaal, sterrenwacht_telescoop),
   *  portalen en stempels. */
  public static final List<String> NAMEN = Stream.concat(
      Stream.concat(Stream.of("spiegelzaal", "sterrenwacht_telescoop"),
          PORTALEN.stream()), STEMPELS.stream()).toList();

  /** Aanroepbare groepen van patch-namen. */
  public static final Map<String, List<String>> GROEPEN = Map.of(
      "alle-portalen", PORTALEN,
      "ambacht", AMBACHT,
      "stapjes", STAPJES);

  /** Bestandsnaam van een patch-backup-NBT in `data/`. */
  static final Pattern BESTAND = Pattern.compile("vr_patch_backup_[a-z0-9_]+_\\d+\\.nbt");

  /** Harde grens op het aantal cellen per patch. Meer cellen = spec-bug. */
  static final int MAX_CELLEN = 20_000;

  /** Een cel-doos: de grenzen INCLUSIEF, met één doelstaat. */
  public record Doos(String naam, BlockPos min, BlockPos max, BlockState blok, Set<Block> vervang) {

    /** Zonder vervang-lijst: alleen vrije cellen worden overschreven. */
    public Doos(String naam, BlockPos min, BlockPos max, BlockState blok) {
      this(naam, min, max, blok, Set.of());
    }

    int cellen() {
      // Bounds are inclusive, hence +1 per axis: min (0,0,0) and max (2,1,3) give 3·2·4 = 24
      // cells. lees guarantees min ≤ max per axis.
      return (max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1);
    }
  }

  /**
   * Een patch: naam, dimensie, beschrijving en de dozen, met optioneel een
   * {@code gebied} en een POI ({@code poiId} + {@code poi}).
   */
  public record Patch(String naam, ResourceKey<Level> dim, String beschrijving,
                      List<Doos> dozen, @Nullable String gebied,
                      @Nullable String poiId, @Nullable BlockPos poi) {
    public int cellen() {
      return dozen.stream().mapToInt(Doos::cellen).sum();
    }
  }

  /** Wat toepassen van één doos deed. */
  public record Telling(Doos doos, int cellen, int plaatsen, int alGoed, int bezet) {}

  /**
   * Het resultaat. {@code fout} is gevuld als toepassen niet doorging; de
   * tellingen kunnen dan leeg of gedeeltelijk zijn.
   */
  public record Uitslag(List<Telling> tellingen, @Nullable String backup, @Nullable String fout) {
    public int plaatsen() {
      return tellingen.stream().mapToInt(Telling::plaatsen).sum();
    }

    public int alGoed() {
      return tellingen.stream().mapToInt(Telling::alGoed).sum();
    }

    public int bezet() {
      return tellingen.stream().mapToInt(Telling::bezet).sum();
    }
  }

  private WereldPatch() {}

  // ---- laden + parsen ------------------------------------------------------

  /** De patch by name uit de resources. {@link Optional#empty()} als de naam onbekend
   *  of een stempel is, of als het bestand ontbreekt of onleesbaar is. */
  public static Optional<Patch> laad(String naam) {
    // Stempels appear in NAMEN but never have a patch file of their own here.
    if (!NAMEN.contains(naam) || STEMPELS.contains(naam)) return Optional.empty();
    String pad = "/data/guhs/vadsrijk/patch/" + naam + ".json";
    try (InputStream in = WereldPatch.class.getResourceAsStream(pad)) {
      if (in == null) {
        LOGGER.warn("[Vadsrijk] patch {}: {} ontbreekt", naam, pad);
        return Optional.empty();
      }
      // Any parse error, including a missing key or a too-large patch from lees, ends up in the
      // catch as empty.
      return Optional.of(lees(naam, JsonParser.parseReader(
          new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()));
    } catch (Exception e) {
      LOGGER.warn("[Vadsrijk] patch {} niet leesbaar: {}", naam, e.toString());
      return Optional.empty();
    }
  }

  public static Patch lees(String naam, JsonObject o) {
    ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
        Identifier.parse(o.get("dimensie").getAsString()));
    List<Doos> dozen = new ArrayList<>();
    for (JsonElement e : o.getAsJsonArray("dozen")) {
      JsonObject d = e.getAsJsonObject();
      BlockState b = staat(d.get("blok").getAsString());
      Set<Block> vervang = new HashSet<>();
      if (d.has("vervang")) {
        for (JsonElement v : d.getAsJsonArray("vervang")) {
          vervang.add(staat(v.getAsString()).getBlock());
        }
      }
      // min/max in willekeurige volgorde; normaliseer naar echte grenzen
      BlockPos a = pos(d.getAsJsonArray("min"));
      BlockPos z = pos(d.getAsJsonArray("max"));
      // Unnamed boxes are numbered from 1 in file order, e.g. "doos 2".
      dozen.add(new Doos(d.has("naam") ? d.get("naam").getAsString() : "doos " + (dozen.size() + 1),
          BlockPos.min(a, z), BlockPos.max(a, z), b, Set.copyOf(vervang)));
    }
    // A poi object must have both "id" and "pos"; a missing one makes lees throw.
    JsonObject poi = o.has("poi") ? o.getAsJsonObject("poi") : null;
    Patch p = new Patch(naam, dim, o.has("beschrijving") ? o.get("beschrijving").getAsString() : naam,
        List.copyOf(dozen),
        o.has("gebied") ? o.get("gebied").getAsString() : null,
        poi == null ? null : poi.get("id").getAsString(),
        poi == null ? null : pos(poi.getAsJsonArray("pos")));
    // The cap applies to the sum over all boxes, not to each box.
    if (p.cellen() > MAX_CELLEN) {
      throw new IllegalArgumentException("patch " + naam + " is te groot (" + p.cellen() + " cellen)");
    }
    return p;
  }

  static BlockState staat(String s) {
    try {
      // The false argument forbids block-entity data in the block string; only block and
      // properties are parsed.
      return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, s, false).blockState();
    } catch (CommandSyntaxException e) {
      throw new IllegalArgumentException("onbekend blok " + s + ": " + e.getMessage());
    }
  }

  private static BlockPos pos(JsonArray a) {
    return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
  }

  /** Een cel die je VRIJ MAG overschrijven: lucht, of vervangbaar zonder vloeistof
   *  en zonder block-entity. */
  public static boolean vrij(BlockState s) {
    // && binds tighter than ||, so air always counts as free. Any other state must meet all three
    // conditions.
    return s.isAir() || s.canBeReplaced() && s.getFluidState().isEmpty() && !s.hasBlockEntity();
  }

  // ---- toepassen -----------------------------------------------------------

  /**
   * Past {@code patch} toe op {@code level}: bouwt ontbrekende/verkeerde cellen en
   * telt PER DOOS wat geplaatst, al goed of bezet is. {@code echt=false} doet alleen
   * de meting (0 blokken). Echt bouwen gaat altijd vergezeld van een backup-NBT.
   */
  public static Uitslag toepassen(ServerLevel level, Patch p, boolean echt) {
    // Alle dozen moeten op al gegenereerd terrein liggen; ontbreekt er een, dan niets doen.
    for (Doos d : p.dozen) {
      // Every box is checked before anything is counted or built. One box on missing terrain stops
      // the whole patch.
      if (!VasteTempel.geladen(level, d.min.getX(), d.min.getZ(), d.max.getX(), d.max.getZ(), true)) {
        return new Uitslag(List.of(), null,
            "het terrein bij " + d.naam + " (" + d.min.toShortString() + ") is nog niet gegenereerd");
      }
    }
    List<Telling> tellingen = new ArrayList<>();
    /* Verzamel-pas: tellen en de te plaatsen cellen verzamelen voor de backup,
     * vóór de EERSTE plaatsing. */
    List<BlockPos> plekken = new ArrayList<>();
    List<BlockState> oud = new ArrayList<>();
    List<BlockState> nieuw = new ArrayList<>();
    for (Doos d : p.dozen) {
      int plaats = 0, goed = 0, bezet = 0;
      for (BlockPos b : BlockPos.betweenClosed(d.min, d.max)) {
        BlockState s = level.getBlockState(b);
        // Block states are shared instances per block and property combination, so == compares the
        // exact state, properties included.
        if (s == d.blok) { goed++; continue; }
        // bezet = geen vrij terrein en niet uitdrukkelijk vervangbaar, of een block-entity
        if (!vrij(s) && !(d.vervang.contains(s.getBlock()) && !s.hasBlockEntity())) { bezet++; continue; }
        plaats++;
        // betweenClosed yields a reused mutable position, so each stored position must be copied.
        plekken.add(b.immutable());
        oud.add(s);
        nieuw.add(d.blok);
      }
      tellingen.add(new Telling(d, d.cellen(), plaats, goed, bezet));
    }
    // A dry run, or a patch with nothing to place, writes no backup and returns backup = null.
    if (!echt || plekken.isEmpty()) return new Uitslag(tellingen, null, null);

    // The name only matches BESTAND, and can only be found by herstel and backups, if the patch
    // name uses [a-z0-9_]. All entries in NAMEN do.
    String naam = "vr_patch_backup_" + p.naam + "_" + System.currentTimeMillis() + ".nbt";
    try {
      Path map = map(level.getServer());
      Files.createDirectories(map);
      // The backup is written before the first setBlock. If writing fails, the method returns with
      // the counts and no block is changed.
      NbtIo.writeCompressed(backupTag(p, level, plekken, oud, nieuw), map.resolve(naam));
    } catch (IOException e) {
      LOGGER.error("[Vadsrijk] patch {}: backup schrijven mislukt", p.naam, e);
      return new Uitslag(tellingen, null, "backup schrijven mislukt: " + e.getMessage());
    }
    for (int i = 0; i < plekken.size(); i++) {
      // Only UPDATE_CLIENTS: clients see the change, but neighbours get no block update.
      level.setBlock(plekken.get(i), nieuw.get(i), Block.UPDATE_CLIENTS); // 2
    }
    LOGGER.info("[Vadsrijk] patch {} toegepast in {}: {} blokken geplaatst, backup data/{}",
        p.naam, level.dimension().identifier(), plekken.size(), naam);
    return new Uitslag(tellingen, naam, null);
  }

  // ---- backup --------------------------------------------------------------

  static Path map(MinecraftServer server) {
    return server.getWorldPath(LevelResource.ROOT).resolve("data");
  }

  /** Palet-gedreven: per plek een index voor de oude en de nieuwe staat. */
  private static CompoundTag backupTag(Patch p, ServerLevel level, List<BlockPos> plekken,
                                       List<BlockState> oud, List<BlockState> nieuw) {
    CompoundTag t = new CompoundTag();
    t.putString("patch", p.naam);
    t.putString("dim", level.dimension().identifier().toString());
    t.putLong("tijd", System.currentTimeMillis());
    Map<BlockState, Integer> index = new LinkedHashMap<>();
    long[] pos = new long[plekken.size()];
    int[] st = new int[plekken.size() * 2];
    for (int i = 0; i < plekken.size(); i++) {
      pos[i] = plekken.get(i).asLong();
      // computeIfAbsent reads index.size() before inserting, so new states get indices 0, 1, 2, …
      // in first-seen order. Two cells going stone → glass give palet [stone, glass] and staten
      // [0, 1, 0, 1].
      st[2 * i] = index.computeIfAbsent(oud.get(i), s -> index.size());
      st[2 * i + 1] = index.computeIfAbsent(nieuw.get(i), s -> index.size());
    }
    ListTag palet = new ListTag();
    index.keySet().forEach(s -> palet.add(NbtUtils.writeBlockState(s)));
    t.put("palet", palet);
    t.put("plekken", new LongArrayTag(pos));
    t.put("staten", new IntArrayTag(st));
    return t;
  }

  /** Resultaat van {@link #herstel}. */
  public record Herstel(int teruggezet, int overgeslagen, @Nullable String fout) {}

  /**
   * Draait een patch-backup in {@link #BESTAND}-formaat terug: per geplaatste cel
   * terug naar de voorgaande staat — mits nog exact de geplaatste staat. Anders
   * wordt die cel overgeslagen.
   */
  public static Herstel herstel(MinecraftServer server, String bestand) {
    // Only names matching BESTAND are accepted, so the resolved path is always a file directly in
    // data/.
    if (!BESTAND.matcher(bestand).matches()) {
      return new Herstel(0, 0, "geen patch-backup: " + bestand + " (verwacht vr_patch_backup_<naam>_<tijd>.nbt)");
    }
    Path f = map(server).resolve(bestand);
    if (!Files.isRegularFile(f)) return new Herstel(0, 0, "bestand " + f + " bestaat niet");
    CompoundTag t;
    try {
      // Reads without a size limit on the NBT.
      t = NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap());
    } catch (IOException e) {
      return new Herstel(0, 0, "lezen mislukt: " + e.getMessage());
    }
    ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
        Identifier.parse(t.getStringOr("dim", "minecraft:overworld"))));
    if (level == null) return new Herstel(0, 0, "dimensie " + t.getStringOr("dim", "?") + " bestaat niet");
    ListTag palet = t.getListOrEmpty("palet");
    List<BlockState> staten = new ArrayList<>();
    for (int i = 0; i < palet.size(); i++)
      staten.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, palet.getCompoundOrEmpty(i)));
    long[] pos = t.getLongArray("plekken").orElse(new long[0]);
    int[] st = t.getIntArray("staten").orElse(new int[0]);
    int terug = 0, over = 0;
    // Walks the entries backwards, so cells are restored in reverse order of placement. With
    // overlapping boxes one position can appear twice with the same old state. The last write is
    // restored first; the earlier entry then no longer matches and is counted as skipped. Math.min
    // keeps a short or odd-length staten array from indexing past its end.
    for (int i = Math.min(pos.length, st.length / 2) - 1; i >= 0; i--) {
      BlockPos b = BlockPos.of(pos[i]);
      // Loads the chunk first, so the state check reads the real block.
      level.getChunk(b); // laad het terrein voordat je erop schrijft
      BlockState oud = staten.get(st[2 * i]), nieuw = staten.get(st[2 * i + 1]);
      // Only a cell still holding exactly the placed state is reset. Anything changed since is
      // left as it is.
      if (level.getBlockState(b) == nieuw) {
        // UPDATE_KNOWN_SHAPE also skips shape updates of neighbours, so restoring does not reshape
        // the surroundings.
        level.setBlock(b, oud, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE); // 2|16
        terug++;
      } else over++; // later verbouwd
    }
    LOGGER.info("[Vadsrijk] patch-backup {} hersteld: {} teruggezet, {} overgeslagen", bestand, terug, over);
    return new Herstel(terug, over, null);
  }

  /** Patch-backups in `data/`, nieuwste eerst. */
  static List<String> backups(MinecraftServer server) {
    // If data/ does not exist or cannot be listed, the result is an empty list.
    try (Stream<Path> s = Files.list(map(server))) {
      return s.map(x -> x.getFileName().toString())
          .filter(n -> BESTAND.matcher(n).matches())
          .sorted((a, b) -> b.compareTo(a))
          .toList();
    } catch (IOException e) {
      return List.of();
    }
  }
}
