package nl.qualero.guhs.feature.guhwinter.hoentjes;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.world.ModDimensions;
import nl.qualero.guhs.world.WildeDieren;

/**
 * Zet af en toe een waterhoen of alpinehoen neer rond spelers in de Guhmension.
 */
public final class HoentjesSpawner {

  /**
   * One in KANS calls of misschien goes on to a spawn attempt; with 3 that is one call in three.
   */
  public static final int TIJD = 600;
  public static final int KANS = 3;
  /**
   * Each attempt picks a point MIN_AFSTAND to MAX_AFSTAND blocks from the player, both ends
   * included: 20 to 48.
   */
  public static final int POGINGEN = 8;
  public static final int MIN_AFSTAND = 20;
  public static final int MAX_AFSTAND = 48;
  // geen nieuw hoentje als er binnen deze afstand al een van die soort is
  public static final double NIET_BINNEN = 96;
  /**
   * The cap per type is MAX_BASIS plus MAX_PER_SPELER for each non-spectator player, so 2 + 2 * 3
   * = 8 with three players.
   */
  public static final int MAX_BASIS = 2;
  public static final int MAX_PER_SPELER = 2;
  /**
   * Cooldown per type and per player, in server ticks; at 20 ticks a second 7200 is six minutes.
   */
  public static final int AFKOEL = 7_200;
  // pieken tellen pas vanaf deze hoogte
  public static final int BERG_Y = 110;
  // vanaf deze hoogte is het altijd berg
  public static final int HOOG_Y = 150;
  public static final int PLEIN_MARGE = 6;
  // het Plein: daar worden geen hoentjes neergezet
  public static final AABB PLEIN = new AABB(-356.0, -64.0, -741.0, -269.0, 320.0, -654.0);

  private static final ResourceKey<Biome> SNEEUWGUHTOENDRA =
      ResourceKey.create(Registries.BIOME, Guhs.id("sneeuwguhtoendra"));
  private static final ResourceKey<Biome> GUH_PEAKS =
      ResourceKey.create(Registries.BIOME, Guhs.id("guh_peaks"));
  private static final ResourceKey<Biome> VADS_CLIFFS =
      ResourceKey.create(Registries.BIOME, Guhs.id("vads_cliffs"));
  private static final Set<Block> SNEEUW = Set.of(
      Blocks.SNOW, Blocks.SNOW_BLOCK, Blocks.POWDER_SNOW,
      Blocks.ICE, Blocks.PACKED_ICE, Blocks.BLUE_ICE);

  // UUID -> laatste spawntick per soort: {waterhoen, alpinehoen}. Alleen in het geheugen,
  // dus na een herstart begint de afkoeling opnieuw
  private static final Map<UUID, long[]> LAATST = new ConcurrentHashMap<>();

  public static void misschien(ServerPlayer speler) {
    ServerLevel level = speler.level();
    if (speler.isSpectator() || level.dimension() != ModDimensions.GUHMENSION
        || !level.getGameRules().get(GameRules.SPAWN_MOBS) || speler.getRandom().nextInt(KANS) != 0) {
      return;
    }
    probeer(speler, speler.getRandom(), false);
  }

  /** Probeert één hoentje rond deze speler neer te zetten; geeft het hoentje terug, of null. */
  public static @Nullable Hoentje probeer(ServerPlayer speler, RandomSource random, boolean forceer) {
    ServerLevel level = speler.level();
    int nu = level.getServer().getTickCount();
    // Starting at -AFKOEL lets the first attempt pass the cooldown even at tick 0, since 0 -
    // (-7200) >= 7200.
    long[] laatst = LAATST.computeIfAbsent(speler.getUUID(), k -> new long[] { -AFKOEL, -AFKOEL });
    for (int poging = 0; poging < POGINGEN; poging++) {
      double richting = random.nextDouble() * Math.PI * 2;
      // nextInt excludes its bound, hence the +1, so 48 itself can be drawn.
      double afstand = MIN_AFSTAND + random.nextInt(MAX_AFSTAND - MIN_AFSTAND + 1);
      int x = (int) Math.floor(speler.getX() + Math.cos(richting) * afstand);
      int z = (int) Math.floor(speler.getZ() + Math.sin(richting) * afstand);
      // Points in unloaded chunks are skipped rather than loaded; the y of 0 plays no part in this
      // check.
      if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
        continue;
      }
      // The heightmap ignores leaves but counts water, so over a lake pos is the first block above
      // the surface.
      BlockPos pos = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
      // niet op het Plein
      if (PLEIN.contains(x + 0.5, pos.getY(), z + 0.5)) {
        continue;
      }
      // The water edge is tried first, so a spot that fits both gives a waterhoen.
      String soort = waterRand(level, pos) ? "waterhoen"
          : bergSneeuw(level, pos) ? "alpinehoen" : null;
      if (soort == null) {
        continue;
      }
      // index in laatst: 0 waterhoen, 1 alpinehoen
      int s = "waterhoen".equals(soort) ? 0 : 1;
      EntityType<? extends Hoentje> type = GuhwinterHoentjes.type(soort);
      // forceer skips the cooldown and the room check, but not the Plein, the null type or the
      // collision check.
      if (type != null && (forceer || (nu - laatst[s] >= AFKOEL && ruimte(level, speler, type)))) {
        Hoentje hoentje = type.create(level, EntitySpawnReason.NATURAL);
        if (hoentje != null) {
          // Op het water zakt hij iets in
          double y = level.getFluidState(pos.below()).is(FluidTags.WATER) ? pos.getY() - 0.2 : pos.getY();
          hoentje.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360, 0);
          // The cooldown only starts on a real spawn; a blocked spot leaves the next attempt free
          // to try.
          if (level.noCollision(hoentje)) {
            hoentje.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, null);
            WildeDieren.markeer(hoentje);
            level.addFreshEntity(hoentje);
            // de afkoeling voor deze soort begint nu
            laatst[s] = nu;
            return hoentje;
          }
        }
      }
    }
    return null;
  }

  /**
   * Of er nog een hoentje van deze soort bij kan: geen soortgenoot in de buurt van de speler,
   * en in totaal minder dan de basis plus een aantal per speler.
   */
  static boolean ruimte(ServerLevel level, ServerPlayer speler, EntityType<? extends Hoentje> type) {
    // Any hoentje of this type within 96 blocks of the player's box blocks a new one, whether it
    // counts toward the cap or not.
    if (!level.getEntitiesOfClass(Hoentje.class, speler.getBoundingBox().inflate(NIET_BINNEN),
        h -> h.getType() == type).isEmpty()) {
      return false;
    }
    // Spectators neither raise the cap nor get hoentjes from misschien.
    int spelers = (int) level.players().stream().filter(p -> !p.isSpectator()).count();
    // Only living hoentjes for which WildeDieren.isKomEnGa holds count toward the cap.
    return level.getEntities(type, (Predicate<Hoentje>) h -> h.isAlive() && WildeDieren.isKomEnGa(h))
        .size() < MAX_BASIS + MAX_PER_SPELER * spelers;
  }

  /** Een plek aan de waterkant: open lucht, water en vaste grond in de buurt, en geen lava. */
  public static boolean waterRand(ServerLevel level, BlockPos pos) {
    if (!level.canSeeSky(pos) || !level.getFluidState(pos).isEmpty()
        || !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
      return false;
    }
    BlockState onder = level.getBlockState(pos.below());
    boolean opWater = level.getFluidState(pos.below()).is(FluidTags.WATER);
    // Standing on water is allowed; otherwise the block below needs a sturdy top face and must not
    // be leaves.
    if (!opWater && (onder.is(BlockTags.LEAVES) || !onder.isFaceSturdy(level, pos.below(), Direction.UP))) {
      return false;
    }
    int water = 0;
    int land = 0;
    // Scans 3 blocks to each side and from 2 below to 1 above pos: 7 by 4 by 7 = 196 positions.
    for (BlockPos q : BlockPos.betweenClosed(pos.offset(-3, -2, -3), pos.offset(3, 1, 3))) {
      // Any lava in the box rules the spot out at once.
      if (level.getFluidState(q).is(FluidTags.LAVA)) {
        return false;
      }
      // Only positions with free space above count, so buried water or ground adds nothing.
      boolean luchtBoven = level.getBlockState(q.above()).getCollisionShape(level, q.above()).isEmpty()
          && level.getFluidState(q.above()).isEmpty();
      if (!luchtBoven) {
        continue;
      }
      if (level.getFluidState(q).is(FluidTags.WATER)) {
        water++;
      } else if (level.getBlockState(q).isFaceSturdy(level, q, Direction.UP)
          && !level.getBlockState(q).is(BlockTags.LEAVES)) {
        land++;
      }
    }
    return water >= 2 && land >= 2;
  }

  /**
   * Een koude plek in de bergen: open lucht, droog, op vaste grond of sneeuw.
   *
   * <p>Sneeuw of ijs hier of eronder is altijd goed, net als alles vanaf {@link #HOOG_Y}.
   * Anders moet het een toendra zijn, of een piek vanaf {@link #BERG_Y}.
   */
  public static boolean bergSneeuw(ServerLevel level, BlockPos pos) {
    // Both pos and the block below must be free of fluid, so hoentjes on water never come out as
    // alpinehoen.
    if (!level.canSeeSky(pos) || !level.getFluidState(pos).isEmpty()
        || !level.getFluidState(pos.below()).isEmpty()) {
      return false;
    }
    BlockState hier = level.getBlockState(pos);
    BlockState onder = level.getBlockState(pos.below());
    // A snow layer at pos is allowed; any other block with a collision shape is not.
    if (!hier.getCollisionShape(level, pos).isEmpty() && !hier.is(Blocks.SNOW)) {
      return false;
    }
    // A block from SNEEUW below is accepted even without a sturdy top face; leaves never are.
    if (onder.is(BlockTags.LEAVES)
        || (!onder.isFaceSturdy(level, pos.below(), Direction.UP)
            && !SNEEUW.contains(onder.getBlock()))) {
      return false;
    }
    if (SNEEUW.contains(hier.getBlock()) || SNEEUW.contains(onder.getBlock())) {
      return true;
    }
    if (pos.getY() >= HOOG_Y) {
      return true; // zo hoog is het altijd berg
    }
    Holder<Biome> biome = level.getBiome(pos);
    return biome.is(SNEEUWGUHTOENDRA)
        || (pos.getY() >= BERG_Y && (biome.is(GUH_PEAKS) || biome.is(VADS_CLIFFS)));
  }

  /** Vergeet de afkoeltijden van deze speler. */
  public static void vergeet(UUID speler) {
    // After this the next probeer starts with both cooldowns already passed.
    LAATST.remove(speler);
  }

  private HoentjesSpawner() {}
}
