/*
 * A cat with no AI and no sound that takes no damage, cannot be pushed or leashed, ignores gravity
 * and never despawns. kleed dresses it, and clicks go to StadsLeven.klikKat.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class LevenKat extends Cat {

  public LevenKat(EntityType<? extends Cat> type, Level level) {
    super(type, level);
    setNoAi(true);
    setSilent(true);
  }

  /** Willekeurige variant, tam met roze halsband, zittend. */
  void kleed(ServerLevel sl) {
    // Picks a random registered cat variant; if the registry gives none, the current variant
    // stays.
    sl.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.CAT_VARIANT)
        .getRandom(getRandom()).ifPresent(v -> applyImplicitComponent(DataComponents.CAT_VARIANT, v));
    setTame(true, false);
    applyImplicitComponent(DataComponents.CAT_COLLAR, DyeColor.PINK);
    setOrderedToSit(true);
    setInSittingPose(true);
  }

  @Override
  public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
    // Damage is refused here and isInvulnerableTo reports every source as blocked, so no hit gets
    // through either path.
    return false;
  }

  @Override
  public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
    return true;
  }

  @Override
  public InteractionResult mobInteract(Player player, InteractionHand hand) {
    // Only a server-side main-hand click is forwarded, but every click still returns success.
    if (hand == InteractionHand.MAIN_HAND && !level().isClientSide() && player instanceof ServerPlayer sp) {
      StadsLeven.klikKat(sp, this);
    }
    return InteractionResult.SUCCESS;
  }

  @Override
  public boolean broadcastToPlayer(ServerPlayer player) {
    return StadsLeven.ziet(player);
  }

  @Override
  public boolean isPushable() {
    return false;
  }

  /**
   * This method is empty, so the cat does not push entities it touches, which matches isPushable
   * returning false.
   */
  @Override
  protected void doPush(Entity entity) {
  }

  @Override
  public boolean canBeLeashed() {
    return false;
  }

  @Override
  public boolean isNoGravity() {
    return true;
  }

  /**
   * The cat is kept from despawning in two ways: it is never removed when far away, and
   * checkDespawn does nothing.
   */
  @Override
  public boolean removeWhenFarAway(double distance) {
    return false;
  }

  @Override
  public void checkDespawn() {
  }

}
