// Stand-in for Minecraft's LecternBlockEntity: only the members that the mod calls.
package net.minecraft.world.level.block.entity;

public class LecternBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
    public LecternBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(type, pos, state);
    }
    private net.minecraft.world.item.ItemStack book = net.minecraft.world.item.ItemStack.EMPTY;
    public net.minecraft.world.item.ItemStack getBook() { return book; }
    /**
     * Any non-empty stack counts here; Minecraft's lectern counts only writable or written books.
     */
    public boolean hasBook() { return !book.isEmpty(); }
    public void setBook(net.minecraft.world.item.ItemStack stack) {
        book = stack;
        setChanged();
    }
    /** Takes the book out. */
    public void clearContent() {
        book = net.minecraft.world.item.ItemStack.EMPTY;
        setChanged();
    }
}
