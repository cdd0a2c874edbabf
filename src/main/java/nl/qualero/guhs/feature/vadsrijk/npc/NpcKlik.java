package nl.qualero.guhs.feature.vadsrijk.npc;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Een rechtsklik op een plant waar een RijkGuh achter staat, gaat naar de guh
 * in plaats van naar het blok.
 */
public final class NpcKlik {
  private NpcKlik() {}

  /** Extra ruimte rond de hitbox van een guh. */
  public static final double MARGE = 0.2;

  static void klik(PlayerInteractEvent.RightClickBlock e) {
    if (!Vadsrijk.in(e.getEntity())) return;
    RijkGuh g = achter(e.getEntity(), e.getPos());
    if (g == null) return;
    // Cancelled for both hands so the plant block is not used by either hand.
    e.setCanceled(true);
    e.setCancellationResult(InteractionResult.SUCCESS);
    // Alleen de hoofdhand, anders praat de guh per hand één keer.
    if (e.getHand() == InteractionHand.MAIN_HAND)
      e.getEntity().interactOn(g, e.getHand(),
          g.getBoundingBox().getCenter().subtract(g.position()));
  }

  /** Plant = begroeiing, vervangbaar niet-lucht-blok, bloem of blad. */
  static boolean plant(BlockState s) {
    // && binds tighter than ||, so "replaceable and not air" is one term.
    return s.getBlock() instanceof VegetationBlock || s.canBeReplaced() && !s.isAir()
        || s.is(BlockTags.FLOWERS) || s.is(BlockTags.LEAVES);
  }

  /** De dichtstbijzijnde guh in de kijkrichting achter dit plantblok, of null. */
  @Nullable
  public static RijkGuh achter(Player p, BlockPos pos) {
    Level level = p.level();
    if (!plant(level.getBlockState(pos))) return null;
    Vec3 oog = p.getEyePosition();
    double reik = p.entityInteractionRange();
    Vec3 eind = oog.add(p.getViewVector(1f).scale(reik));
    RijkGuh best = null;
    double bd = Double.MAX_VALUE;
    for (RijkGuh g : level.getEntitiesOfClass(RijkGuh.class,
        new AABB(oog, eind).inflate(1),
        LivingEntity::isAlive)) {
      AABB doos = g.getBoundingBox().inflate(MARGE);
      // With the eye inside the enlarged box the distance is 0, so that guh always wins.
      Vec3 raak = doos.contains(oog) ? oog : doos.clip(oog, eind).orElse(null);
      if (raak == null) continue;
      double d = raak.distanceToSqr(oog);
      if (d >= bd) continue;
      // Tussen oog en guh mag alleen het geklikte blok zelf zitten, en dan moet de guh het raken.
      BlockHitResult muur = level.clip(new ClipContext(oog, raak, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
      if (muur.getType() == HitResult.Type.MISS
          || (muur.getBlockPos().equals(pos) && doos.intersects(new AABB(pos)))) {
        best = g;
        bd = d;
      }
    }
    return best;
  }
}
