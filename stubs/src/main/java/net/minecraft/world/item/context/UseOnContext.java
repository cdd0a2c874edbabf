// Stand-in for Minecraft's UseOnContext: only the members that the mod calls.
package net.minecraft.world.item.context;

public class UseOnContext {
    private final net.minecraft.world.entity.player.Player player;
    private final net.minecraft.world.InteractionHand hand;
    private final net.minecraft.world.phys.BlockHitResult hitResult;
    private final net.minecraft.world.level.Level level;
    private final net.minecraft.world.item.ItemStack itemStack;

    public UseOnContext(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hitResult) {
        this(player.level(), player, hand, player.getItemInHand(hand), hitResult);
    }

    public UseOnContext(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack itemStack,
            net.minecraft.world.phys.BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
        this.itemStack = itemStack;
        this.level = level;
    }

    protected final net.minecraft.world.phys.BlockHitResult getHitResult() { return hitResult; }

    public net.minecraft.core.BlockPos getClickedPos() { return hitResult.getBlockPos(); }

    public net.minecraft.core.Direction getClickedFace() { return hitResult.getDirection(); }

    public net.minecraft.world.phys.Vec3 getClickLocation() { return hitResult.getLocation(); }

    public boolean isInside() { return hitResult.isInside(); }

    public net.minecraft.world.item.ItemStack getItemInHand() { return itemStack; }

    public net.minecraft.world.entity.player.Player getPlayer() { return player; }

    public net.minecraft.world.InteractionHand getHand() { return hand; }

    public net.minecraft.world.level.Level getLevel() { return level; }

    public net.minecraft.core.Direction getHorizontalDirection() {
        return player == null ? net.minecraft.core.Direction.NORTH : player.getDirection();
    }

    /** Up when the player looks up (or there is none), else down. */
    public net.minecraft.core.Direction getNearestLookingVerticalDirection() {
        return player == null || player.getXRot() < 0 ? net.minecraft.core.Direction.UP : net.minecraft.core.Direction.DOWN;
    }

    public boolean isSecondaryUseActive() { return player != null && player.isSecondaryUseActive(); }

    public float getRotation() { return player == null ? 0.0F : player.getYRot(); }
}
