/*
 * A RijkGuh with no AI goals, whose position, facing, emote and speech are all set from outside.
 * stap places it directly, houd fixes an emote that tick keeps reapplying, and zeg shows text in
 * the name tag until a set tick. Clicks go to StadsLeven.klik, and the entity is sent only to
 * players for whom StadsLeven.ziet holds.
 */
package nl.qualero.guhs.feature.vadsrijk.stadsleven;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;

public class LevenGuh extends RijkGuh {

  public static final float KIND = 0.55F;

  @Nullable
  private Emote houd;

  /** Tik waarop de tekstballon verdwijnt; 0 als er geen is. */
  private int bubbelTot;

  @Nullable
  Groep groep;

  public LevenGuh(EntityType<? extends net.minecraft.world.entity.TamableAnimal> type, Level level) {
    super(type, level);
  }

  @Override
  protected void registerGoals() {
  }

  public void maat(float m) {
    // The value is set only when the SCALE attribute lookup returns one, since the lookup can give
    // null.
    if (getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE) != null) {
      getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE).setBaseValue(m);
    }
  }

  public void zit(boolean zit) {
    setOrderedToSit(zit);
    setInSittingPose(zit);
  }

  /** Houdt een emote vast; 0 betekent geen, anders ordinal + 1 met vlag 0x100. */
  public void houd(@Nullable Emote e) {
    houd = e;
    // For example, an emote with ordinal 2 is stored as 3 | 0x100, which is 259.
    setEmoteData(e == null ? 0 : (e.ordinal() + 1) | 0x100);
  }

  /** Toont tekst als naamballon gedurende het gegeven aantal tikken. */
  public void zeg(Component tekst, int ticks) {
    setCustomName(tekst);
    setCustomNameVisible(true);
    // Called at tickCount 100 with 40 ticks, this sets bubbelTot to 140. praat is then true up to
    // tick 139, and tick clears the name at 140.
    bubbelTot = this.tickCount + ticks;
  }

  public boolean praat() {
    return bubbelTot > this.tickCount;
  }

  public void stap(Vec3 v) {
    Vec3 d = v.subtract(position());
    // Below 0.01 blocks of horizontal movement the heading is kept, because atan2 of a zero vector
    // would turn it to yaw 0.
    if (d.horizontalDistanceSqr() > 1.0E-4) {
      float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
      kijk(yaw);
    }
    setPos(v.x, v.y, v.z);
    setDeltaMovement(Vec3.ZERO);
  }

  public void kijk(float yaw) {
    setYRot(yaw);
    setYHeadRot(yaw);
    setYBodyRot(yaw);
  }

  @Override
  public void tick() {
    super.tick();
    if (level().isClientSide()) {
      return;
    }
    // vastgehouden emote blijft staan
    int wil = houd == null ? 0 : (houd.ordinal() + 1) | 0x100;
    if (getEmoteData() != wil) {
      setEmoteData(wil);
    }
    // tekstballon weghalen als de tijd om is
    if (bubbelTot != 0 && this.tickCount >= bubbelTot) {
      bubbelTot = 0;
      setCustomNameVisible(false);
      setCustomName(null);
    }
  }

  @Override
  public boolean shouldShowName() {
    return hasCustomName() && isCustomNameVisible();
  }

  @Override
  public net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player,
      net.minecraft.world.InteractionHand hand) {
    if (hand == net.minecraft.world.InteractionHand.MAIN_HAND && !level().isClientSide()
        && player instanceof ServerPlayer sp) {
      StadsLeven.klik(sp, this);
    }
    // Success is returned on both sides and for either hand, but only a server-side main-hand
    // click reaches StadsLeven.klik.
    return net.minecraft.world.InteractionResult.SUCCESS;
  }

  @Override
  public boolean broadcastToPlayer(ServerPlayer player) {
    return StadsLeven.ziet(player);
  }

  @Override
  public void checkDespawn() {
  }

  /**
   * Gravity is off, so the height set through stap is not pulled down between calls.
   */
  @Override
  public boolean isNoGravity() {
    return true;
  }

  @Override
  public boolean isPushable() {
    return false;
  }

}
