// Stand-in for Minecraft's AbstractMinecart: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.minecart;

public class AbstractMinecart extends net.minecraft.world.entity.vehicle.VehicleEntity {
    public AbstractMinecart(net.minecraft.world.entity.EntityType<? extends AbstractMinecart> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /**
     * Kept in plain fields here, where Minecraft keeps the display block and offset in synced
     * entity data.
     */
    private java.util.Optional<net.minecraft.world.level.block.state.BlockState> customDisplayBlockState = java.util.Optional.empty();
    private int displayOffset = 6;

    /** Puts a new cart at this point, facing nowhere yet. */
    public void setInitialPos(double x, double y, double z) {
        setPos(x, y, z);
        setOldPosAndRot();
    }

    /** The block shown in the cart, or empty for the cart's own look. */
    public void setCustomDisplayBlockState(java.util.Optional<net.minecraft.world.level.block.state.BlockState> state) { this.customDisplayBlockState = state; }

    public java.util.Optional<net.minecraft.world.level.block.state.BlockState> getCustomDisplayBlockState() { return customDisplayBlockState; }

    /** How high (in pixels) the shown block sits in the cart. */
    public void setDisplayOffset(int offset) { this.displayOffset = offset; }

    public int getDisplayOffset() { return displayOffset; }
}
