/*
 * Block entity shared by all ding blocks: it reads kind and facing from the block state it sits in
 * and, for kinds marked as moving in Z9Dingen.SOORTEN, runs a looping idle animation through
 * GeckoLib.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.figuren;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Eén blokentiteit voor alle soorten: de soort komt uit het blok. Alleen soorten die bewegen krijgen de
 * idle-animatie.
 */
public class Z9DingBlockEntity extends BlockEntity implements GeoBlockEntity {
  private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

  private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

  public Z9DingBlockEntity(BlockPos pos, BlockState state) {
    super(Z9Dingen.TYPE.get(), pos, state);
  }

  /** De soort, uit het blok dat hier staat. */
  public String soort() {
    // Falls back to gouden_bal when the block here is not a Z9Ding.
    return getBlockState().getBlock() instanceof Z9Ding d ? d.soort() : "gouden_bal";
  }

  /** De richting in graden. */
  public float draai() {
    BlockState s = getBlockState();
    // Each sixteenth step is 22.5 degrees, so step 4 gives 90; a state without the property yields
    // 0.
    return s.hasProperty(Z9Ding.DRAAI) ? s.getValue(Z9Ding.DRAAI) * 22.5f : 0;
  }

  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    Z9Dingen.Maat m = Z9Dingen.SOORTEN.get(soort());
    // Kinds with no entry in SOORTEN, or not marked as moving, get no animation controller at all.
    if (m != null && m.beweegt())
      controllers.add(new AnimationController<>("main", 0, state -> state.setAndContinue(IDLE)));
  }

  @Override
  public AnimatableInstanceCache getAnimatableInstanceCache() { return geoCache; }
}
