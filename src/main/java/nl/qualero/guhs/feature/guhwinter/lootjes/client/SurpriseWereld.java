/*
 * Presents a 7×7×7 block content as a read-only block view anchored at a world origin. Rendering
 * can then read its blocks as if they were a level. Positions are taken relative to the origin,
 * and anything outside the cube reads as air. Light, tint and height limits are taken from the
 * real client level, so the preview matches its surroundings.
 */
package nl.qualero.guhs.feature.guhwinter.lootjes.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

import nl.qualero.guhs.feature.guhwinter.lootjes.Inhoud;

import org.jspecify.annotations.Nullable;

final class SurpriseWereld implements BlockAndTintGetter {
  private static final BlockState LUCHT = Blocks.AIR.defaultBlockState();

  private final ClientLevel level;
  private final BlockPos oorsprong;
  private final Inhoud inhoud;

  SurpriseWereld(ClientLevel level, BlockPos oorsprong, Inhoud inhoud) {
    this.level = level;
    this.oorsprong = oorsprong;
    this.inhoud = inhoud;
  }

  @Override
  public CardinalLighting cardinalLighting() {
    return level.cardinalLighting();
  }

  @Override
  public LevelLightEngine getLightEngine() {
    return level.getLightEngine();
  }

  @Override
  public int getBlockTint(BlockPos pos, ColorResolver resolver) {
    return level.getBlockTint(pos, resolver); // kleur uit de echte omgeving
  }

  @Override
  public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
    return null; // geen block entities in het voorbeeld
  }

  @Override
  public BlockState getBlockState(BlockPos pos) {
    // Relative coordinates: with origin (10, 64, 10), world position (13, 66, 9) gives (3, 2, -1),
    // which fails z < 0 and reads as air.
    int x = pos.getX() - oorsprong.getX();
    int y = pos.getY() - oorsprong.getY();
    int z = pos.getZ() - oorsprong.getZ();
    if (x < 0 || y < 0 || z < 0 || x >= 7 || y >= 7 || z >= 7)
      return LUCHT;
    return inhoud.get(x, y, z);
  }

  @Override
  public FluidState getFluidState(BlockPos pos) {
    // Fluids come from the content's block state, so the real world's fluids at that spot are
    // ignored.
    return getBlockState(pos).getFluidState();
  }

  @Override
  public int getHeight() {
    return level.getHeight();
  }

  @Override
  public int getMinY() {
    return level.getMinY();
  }
}
