package nl.qualero.guhs.feature.bouwhulp.helpers;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Werkhulpjes die het <b>terrein</b> rond het bord opruimen of bewerken:
 * omgevallen bomen opruimen, grond vlak stampen, bomen kappen, paden
 * aanleggen, planten, slopen en sneeuw schuiven. Hoogtes en blokken komen
 * uit de {@link Klus}.
 */
final class TerreinWerk {

  static final BlockState LUCHT = Blocks.AIR.defaultBlockState();

  private TerreinWerk() {
  }

  /** Opruimen: liggende houtblokken rondom het bord, weg ermee. */
  static Map<BlockPos, BlockState> opruimen(Klus klus, BlockPos bord) {
    Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
    int straal = 6 + 2 * klus.grootte();
    int terreinY = klus.grond(bord.getX(), bord.getZ());
    for (BlockPos vangnet : BlockPos.betweenClosed(
        bord.offset(-straal, 0, -straal).atY(terreinY - 2),
        bord.offset(straal, 0, straal).atY(terreinY + 5))) {
      BlockState e = klus.staat(vangnet);
      // Only logs lying on their side count as fallen; upright trunks (axis Y) stay.
      if (e.is(BlockTags.LOGS) && e.hasProperty(BlockStateProperties.AXIS)
          && e.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y) {
        // betweenClosed reuses one mutable position, so it must be copied before being stored.
        plan.put(vangnet.immutable(), LUCHT);
      }
    }
    if (plan.isEmpty()) {
      throw Klus.nee("geen_omgevallen");
    }
    return plan;
  }

  /**
   * Stampen: de grond rond het bord vlak maken op terreinhoogte. Natuurlijke
   * blokken erboven verdwijnen, lagere plekken worden aangevuld.
   */
  static Map<BlockPos, BlockState> stampen(Klus klus, BlockPos bord) {
    Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
    int straal = 3 + klus.grootte();
    int terreinY = klus.grond(bord.getX(), bord.getZ());
    for (int dx = -straal; dx <= straal; dx++) {
      for (int dz = -straal; dz <= straal; dz++) {
        // Adding straal makes the disk slightly rounder: with straal 3, (3,1) at 10 and (2,2) at 8
        // are included, (3,2) at 13 is not.
        if (dx * dx + dz * dz > straal * straal + straal) {
          continue;
        }
        BlockPos paal = bord.offset(dx, 0, dz);
        int stronkTop = klus.grond(paal.getX(), paal.getZ());
        if (klus.isWater(paal.getX(), paal.getZ())) {
          continue;
        }
        // Weg boven terreinhoogte met wat hier niet hoort (bladeren blijven).
        for (int y = terreinY + 1; y <= Math.max(stronkTop, terreinY) + 2; y++) {
          BlockState e = klus.staat(paal.atY(y));
          if (!e.isAir() && Klus.natuur(e) && !e.is(BlockTags.LEAVES)) {
            plan.put(paal.atY(y), LUCHT);
          }
        }
        // Lagere plekken worden aangevuld tot precies terreinhoogte.
        for (int y = stronkTop + 1; y <= terreinY; y++) {
          plan.put(paal.atY(y),
              y == terreinY ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.DIRT.defaultBlockState());
        }
      }
    }
    if (plan.isEmpty()) {
      throw Klus.nee("al_vlak");
    }
    return plan;
  }

  /** De dichtstbijzijnde boomstam binnen straal, of null. */
  @Nullable
  static BlockPos boomBij(Klus klus, BlockPos bord, int straal) {
    BlockPos dichtstbij = null;
    int bestd = Integer.MAX_VALUE;
    for (int dx = -straal; dx <= straal; dx++) {
      for (int dz = -straal; dz <= straal; dz++) {
        int x = bord.getX() + dx;
        int z = bord.getZ() + dz;
        int voet = klus.grond(x, z);
        if (klus.staat(new BlockPos(x, voet + 1, z)).is(BlockTags.LOGS)
            && klus.staat(new BlockPos(x, voet + 2, z)).is(BlockTags.LOGS)
            && dx * dx + dz * dz < bestd) {
          bestd = dx * dx + dz * dz;
          dichtstbij = new BlockPos(x, voet + 1, z);
        }
      }
    }
    return dichtstbij;
  }

  /** De eerste boomstam rond het bord binnen de zoekstraal. */
  static BlockPos boomZoek(Klus klus) {
    for (BlockPos grid : klus.rondBord(klus.zoekStraal())) {
      // Only checks columns where x + z is even, including negative coordinates, because a
      // remainder of -1 is also skipped. A trunk standing only on an odd column is not found.
      if (((grid.getX() ^ grid.getZ()) % 2) != 0 || !klus.level().isLoaded(grid)) {
        continue;
      }
      int voet = klus.grond(grid.getX(), grid.getZ());
      // Two stacked logs count as a tree; a single stray log does not.
      if (klus.staat(grid.atY(voet + 1)).is(BlockTags.LOGS)
          && klus.staat(grid.atY(voet + 2)).is(BlockTags.LOGS)) {
        return grid.atY(voet + 1);
      }
    }
    throw Klus.nee("geen_bomen");
  }

  /** Kappen: álle stammen en blaadjes van alle bomen in de buurt. */
  static Map<BlockPos, BlockState> kappen(Klus klus, BlockPos bord) {
    Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
    int straal = 4 + 2 * klus.grootte();
    int voet = klus.grond(bord.getX(), bord.getZ());

    // Eerst alle stammen op grondhoogte in de buurt vinden.
    Set<Long> stamvoeten = new HashSet<>();
    for (int dx = -straal; dx <= straal; dx++) {
      for (int dz = -straal; dz <= straal; dz++) {
        if (dx * dx + dz * dz > straal * straal) {
          continue;
        }
        int x = bord.getX() + dx;
        int z = bord.getZ() + dz;
        int grondZ = klus.grond(x, z);
        // Only the lowest log of each column is recorded as a stump.
        if (klus.staat(new BlockPos(x, grondZ + 1, z)).is(BlockTags.LOGS)) {
          stamvoeten.add(BlockPos.asLong(x, grondZ + 1, z));
        }
      }
    }
    if (stamvoeten.isEmpty()) {
      throw Klus.nee("geen_bomen");
    }

    // Dan het hout in de zone en losse blaadjes iets daarbuiten weghalen.
    for (BlockPos pos : BlockPos.betweenClosed(
        bord.offset(-straal - 3, 0, -straal - 3).atY(voet - 1),
        bord.offset(straal + 3, 0, straal + 3).atY(voet + 30))) {
      BlockState e = klus.staat(pos);
      // A stump outside the height range from voet - 1 to voet + 30, measured at the sign's
      // ground, is never visited and stays a plain log.
      if (stamvoeten.contains(pos.asLong())) {
        // De stronk blijft staan als gestript hout.
        plan.put(pos.immutable(), Blocks.STRIPPED_OAK_LOG.defaultBlockState());
      } else {
        int dx = pos.getX() - bord.getX();
        int dz = pos.getZ() - bord.getZ();
        boolean inZone = dx * dx + dz * dz <= straal * straal;
        if (e.is(BlockTags.LOGS) && inZone && pos.getY() > voet - 1) {
          plan.put(pos.immutable(), LUCHT);
        } else if (e.is(BlockTags.LEAVES) && !e.getValueOrElse(BlockStateProperties.PERSISTENT, false)
            && dx * dx + dz * dz <= (straal + 3) * (straal + 3)) {
          plan.put(pos.immutable(), LUCHT);
        }
      }
    }
    return plan;
  }

  /**
   * Legt een pad aan van {@code van} naar {@code naar}, hoogstens 56 stappen.
   * {@code variant} 1 geeft een zebrapad van wit en zwart beton, anders wordt
   * het een aarden pad.
   */
  static Map<BlockPos, BlockState> zebrapad(Klus klus, BlockPos van, BlockPos naar) {
    // The plan keeps insertion order; a later put on the same position replaces the state but
    // keeps its place in that order.
    Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
    int dx = naar.getX() - van.getX();
    int dz = naar.getZ() - van.getZ();
    int stappen = Math.max(Math.abs(dx), Math.abs(dz));
    if (stappen < 3) {
      throw Klus.nee("te_kort");
    }
    // Longer distances are still reached, with sparser steps: for dx = 100, each step moves about
    // 1.8 blocks (0, 2, 4, 5, ...), leaving gaps.
    stappen = Math.min(stappen, 56);
    boolean hpvb = klus.variant() == 1;
    boolean horizontaal = Math.abs(dx) >= Math.abs(dz);
    // A half width of 1 gives a three-wide path, 0 a single strip; the width runs across the main
    // direction.
    int half = hpvb ? 1 : (klus.grootte() >= 1 ? 1 : 0);
    for (int i = 0; i <= stappen; i++) {
      int x = van.getX() + Math.round((float) (dx * i) / stappen);
      int z = van.getZ() + Math.round((float) (dz * i) / stappen);
      for (int zij = -half; zij <= half; zij++) {
        int aX = horizontaal ? x : x + zij;
        int aZ = horizontaal ? z + zij : z;
        if (klus.isWater(aX, aZ)) {
          continue;
        }
        int zijY = klus.grond(aX, aZ);
        BlockPos streep = new BlockPos(aX, zijY, aZ);
        BlockState e = klus.staat(streep);
        if (!Klus.natuur(e)) {
          continue;
        }
        // Zebra stripes switch every two steps: i = 0 and 1 white, 2 and 3 black. On dirt paths a
        // negative i + zij gives a negative remainder, which never counts as a coarse spot.
        BlockState voetstuk = hpvb
            ? ((i / 2) % 2 == 0 ? Blocks.WHITE_CONCRETE.defaultBlockState()
                : Blocks.BLACK_CONCRETE.defaultBlockState())
            : ((i + zij) % 5 == 0 ? Blocks.COARSE_DIRT.defaultBlockState()
                : Blocks.DIRT_PATH.defaultBlockState());
        plan.put(streep, voetstuk);
        BlockPos boven = streep.above();
        BlockState bovenE = klus.staat(boven);
        if (!bovenE.isAir() && bovenE.canBeReplaced()) {
          plan.put(boven, LUCHT);
        }
      }
    }
    return plan;
  }

  /** Doel voor een pad: de eerste deur rond het bord, anders een punt vóór het bord. */
  static BlockPos padZoek(Klus klus) {
    for (BlockPos grid : klus.rondBord(Math.min(40, klus.zoekStraal()))) {
      if (!klus.level().isLoaded(grid)) {
        continue;
      }
      int grondZ = klus.grond(grid.getX(), grid.getZ());
      for (int y = grondZ + 1; y <= grondZ + 2; y++) {
        if (klus.staat(grid.atY(y)).is(BlockTags.DOORS)) {
          // Returns the ground block under the door, not the door itself.
          return grid.atY(grondZ);
        }
      }
    }
    Direction voor = klus.level().getBlockState(klus.bord())
        .getValueOrElse(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
    BlockPos wit = klus.bord().relative(voor, Math.min(16, klus.zoekStraal()));
    return klus.grondPos(wit.getX(), wit.getZ());
  }

  /**
   * Planten op begroeibare grond binnen de zone. De variant kiest tussen een
   * jong bos, struiken, een bloemenveld of een bloemenweide met boompjes.
   */
  static Map<BlockPos, BlockState> planten(Klus klus, BlockPos bord) {
    Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
    int straal = 4 + 2 * klus.grootte();
    BlockState[] bomen = {
        Blocks.OAK_SAPLING.defaultBlockState(), Blocks.BIRCH_SAPLING.defaultBlockState(),
        Blocks.SPRUCE_SAPLING.defaultBlockState(), Blocks.CHERRY_SAPLING.defaultBlockState()
    };
    BlockState[] bloemen = {
        Blocks.POPPY.defaultBlockState(), Blocks.DANDELION.defaultBlockState(),
        Blocks.CORNFLOWER.defaultBlockState(), Blocks.OXEYE_DAISY.defaultBlockState(),
        Blocks.ALLIUM.defaultBlockState(), Blocks.PINK_TULIP.defaultBlockState(),
        Blocks.AZURE_BLUET.defaultBlockState(), Blocks.LILY_OF_THE_VALLEY.defaultBlockState()
    };
    // floorMod keeps negative variants in the range 0 to 3.
    int variant = Math.floorMod(klus.variant(), 4);
    for (int dx = -straal; dx <= straal; dx++) {
      for (int dz = -straal; dz <= straal; dz++) {
        if (dx * dx + dz * dz > straal * straal) {
          continue;
        }
        int x = bord.getX() + dx;
        int z = bord.getZ() + dz;
        if (klus.isWater(x, z)) {
          continue;
        }
        int voet = klus.grond(x, z);
        BlockPos op = new BlockPos(x, voet + 1, z);
        // Needs earth below and an empty or replaceable spot on top.
        if (!Klus.aarde(klus.staat(op.below())) || !(klus.staat(op).isAir() || klus.staat(op).canBeReplaced())) {
          continue;
        }
        BlockState zet = switch (variant) {
          // Bos: jonge boompjes op een verspreid raster, hier en daar een varen.
          case 0 -> Math.floorMod(x * 7 + z * 13, 11) == 0
              ? bomen[klus.r().nextInt(3)]
              : (klus.r().nextInt(9) == 0 ? Blocks.FERN.defaultBlockState() : null);
          // Struiken: azalea, bessen en bladblokken.
          case 1 -> {
            if (klus.r().nextInt(5) != 0) {
              yield null;
            }
            yield switch (klus.r().nextInt(4)) {
              case 0 -> Blocks.AZALEA.defaultBlockState();
              case 1 -> Blocks.FLOWERING_AZALEA.defaultBlockState();
              case 2 -> Blocks.SWEET_BERRY_BUSH.defaultBlockState().setValue(BlockStateProperties.AGE_3, 2);
              default -> Blok.blad("minecraft:oak_leaves");
            };
          }
          // Bloemenveld.
          case 2 -> {
            if (klus.r().nextInt(3) == 0) {
              yield null;
            }
            yield bloemen[klus.r().nextInt(bloemen.length)];
          }
          // Bloemenweide met om de vier blokken een boompje.
          default -> {
            // This grid is measured from the sign, with a tree every four blocks along both axes.
            if (Math.floorMod(dx, 4) == 0 && Math.floorMod(dz, 4) == 0) {
              yield klus.r().nextBoolean() ? bomen[0] : bomen[3];
            }
            if (klus.r().nextInt(6) == 0) {
              yield bloemen[klus.r().nextInt(bloemen.length)];
            }
            yield null;
          }
        };
        if (zet != null) {
          plan.put(op, zet);
        }
      }
    }
    if (plan.isEmpty()) {
      throw Klus.nee("geen_gras");
    }
    return plan;
  }

  /**
   * Slopen: haalt het aangewezen blok weg plus alles wat eraan vastzit, tot
   * hoogstens 24 blokken opzij. Bij een natuurlijk blok wordt alleen steen en
   * aarde boven de omliggende grond weggegraven, anders alles wat geen natuur is.
   */
  static Map<BlockPos, BlockState> slopen(Klus klus, BlockPos bord) {
    Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
    BlockState aangewezen = klus.staat(bord);
    if (aangewezen.isAir() || !aangewezen.getFluidState().isEmpty()) {
      throw Klus.nee("wijs_aan");
    }
    // Een natuurlijk blok betekent graven in plaats van slopen.
    boolean gravend = Klus.natuur(aangewezen);
    // Laagste grondhoogte zes blokken rondom; daaronder wordt niet gegraven.
    int platOnder = Integer.MAX_VALUE;
    // platOnder stays at Integer.MAX_VALUE when not digging, and is only read when gravend is
    // true.
    if (gravend) {
      for (Direction aanloop : Direction.Plane.HORIZONTAL) {
        BlockPos op = bord.relative(aanloop, 6);
        platOnder = Math.min(platOnder, klus.grond(op.getX(), op.getZ()));
      }
    }
    ArrayDeque<BlockPos> uitgaven = new ArrayDeque<>();
    Set<Long> gezien = new HashSet<>();
    uitgaven.add(bord);
    gezien.add(bord.asLong());
    // Graven is sterker beperkt dan slopen.
    int maxBlokken = gravend ? 600 : 3000;
    // The search stops once the cap is reached, so a large structure can be only partly planned.
    while (!uitgaven.isEmpty() && plan.size() < maxBlokken) {
      BlockPos pos = uitgaven.poll();
      BlockState e = klus.staat(pos);
      // When digging, only stone, cobblestone and dirt are followed; otherwise every solid,
      // non-fluid block that is not natural.
      boolean meeNaarBeneden = gravend
          ? (e.is(BlockTags.BASE_STONE_OVERWORLD) || e.is(Blocks.COBBLESTONE)
              || e.is(Blocks.MOSSY_COBBLESTONE)
              || e.is(BlockTags.DIRT) && pos.getY() > platOnder)
          : (!e.isAir() && e.getFluidState().isEmpty() && !Klus.natuur(e));
      // Bij graven niets op of onder de omliggende grond, en nooit verder
      // dan 24 blokken opzij van het startpunt.
      if (!meeNaarBeneden || gravend && pos.getY() <= platOnder
          || Math.abs(pos.getX() - bord.getX()) > 24 || Math.abs(pos.getZ() - bord.getZ()) > 24) {
        // Rejected positions are already in gezien, so they are never revisited and their
        // neighbours are not queued through them.
        continue;
      }
      plan.put(pos, LUCHT);
      // All 26 neighbours, diagonals included, so blocks touching only at an edge or corner are
      // removed too.
      for (BlockPos naburig : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
        if (gezien.add(naburig.asLong())) {
          // The neighbour from betweenClosed is a reused mutable cursor, so only an immutable copy
          // may go into the queue.
          uitgaven.add(naburig.immutable());
        }
      }
    }
    if (plan.isEmpty()) {
      throw Klus.nee("niets_te_slopen");
    }
    return plan;
  }

  /** Sneeuwschuiven: sneeuw rond het bord weg, hoopjes in een kring eromheen. */
  static Map<BlockPos, BlockState> sneeuwschuiven(Klus klus, BlockPos bord) {
    Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
    int straal = 6 + 2 * klus.grootte();
    for (int dx = -straal; dx <= straal; dx++) {
      for (int dz = -straal; dz <= straal; dz++) {
        if (dx * dx + dz * dz > straal * straal) {
          continue;
        }
        int x = bord.getX() + dx;
        int z = bord.getZ() + dz;
        int top = klus.top(x, z) + 1;
        // Checks four cells, from top + 1 down to top - 3; snow blocks are only taken from the top
        // three of these.
        for (int y = top; y >= top - 3; y--) {
          BlockPos pos = new BlockPos(x, y, z);
          BlockState e = klus.staat(pos);
          if (e.is(Blocks.SNOW) || e.is(Blocks.POWDER_SNOW)
              || (e.is(Blocks.SNOW_BLOCK) && y >= top - 2)) {
            plan.put(pos, LUCHT);
          }
        }
      }
    }
    // Checked before the piles are added, so the piles alone never count as work.
    if (plan.isEmpty()) {
      throw Klus.nee("geen_sneeuw");
    }
    // De weggeschoven sneeuw komt in een kring hoopjes terecht van 4 tot 7
    // lagen hoog.
    for (int i = 0; i < 6 + 2 * klus.grootte(); i++) {
      double hoek = 2 * Math.PI * i / (6 + 2 * klus.grootte());
      int x = bord.getX() + (int) Math.round(Math.cos(hoek) * (straal + 2));
      int z = bord.getZ() + (int) Math.round(Math.sin(hoek) * (straal + 2));
      int grondZ = klus.grond(x, z);
      plan.put(new BlockPos(x, grondZ + 1, z),
          Blocks.SNOW.defaultBlockState().setValue(BlockStateProperties.LAYERS, 4 + klus.r().nextInt(4)));
    }
    return plan;
  }

  /** Sneeuwlaag: een dun laagje sneeuw (1-2 lagen) binnen de zone, niet op ijs. */
  static Map<BlockPos, BlockState> sneeuwlaag(Klus klus, BlockPos bord) {
    Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
    int straal = 5 + 2 * klus.grootte();
    for (int dx = -straal; dx <= straal; dx++) {
      for (int dz = -straal; dz <= straal; dz++) {
        if (dx * dx + dz * dz > straal * straal) {
          continue;
        }
        int x = bord.getX() + dx;
        int z = bord.getZ() + dz;
        if (klus.isWater(x, z)) {
          continue;
        }
        int top = klus.top(x, z) + 1;
        BlockPos pos = new BlockPos(x, top, z);
        BlockState onder = klus.staat(pos.below());
        // Snow only lands on an empty spot over a sturdy top face that is not ice.
        if (!klus.staat(pos).isAir() || !onder.isFaceSturdy(klus.level(), pos.below(), Direction.UP)
            || onder.is(Blocks.ICE)) {
          continue;
        }
        plan.put(pos, Blocks.SNOW.defaultBlockState().setValue(BlockStateProperties.LAYERS, 1 + klus.r().nextInt(2)));
      }
    }
    if (plan.isEmpty()) {
      throw Klus.nee("niets_te_doen");
    }
    return plan;
  }
}
