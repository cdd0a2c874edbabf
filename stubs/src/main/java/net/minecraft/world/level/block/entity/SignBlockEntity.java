// Stand-in for Minecraft's SignBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public SignBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean waxed;
    public SignText getFrontText() { return frontText; }
    public SignText getBackText() { return backText; }
    public SignText getText(boolean front) { return front ? frontText : backText; }
    /**
     * Always true here, even for unchanged text; Minecraft's returns false when that side already
     * holds it.
     */
    public boolean setText(SignText text, boolean front) {
        if (front) frontText = text; else backText = text;
        setChanged();
        return true;
    }
    public boolean isWaxed() { return waxed; }
    public boolean setWaxed(boolean waxed) {
        if (this.waxed == waxed) return false;
        this.waxed = waxed;
        setChanged();
        return true;
    }
}
