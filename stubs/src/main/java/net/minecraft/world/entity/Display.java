// Stand-in for Minecraft's Display: only the members that the mod calls.
package net.minecraft.world.entity;

public class Display extends net.minecraft.world.entity.Entity {
    public Display(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, net.minecraft.world.level.Level level) {
            super(type, level);
        }
    }
    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, net.minecraft.world.level.Level level) {
            super(type, level);
        }

        private net.minecraft.world.item.ItemStack itemStack = net.minecraft.world.item.ItemStack.EMPTY;

        public net.minecraft.world.item.ItemStack getItemStack() { return itemStack; }

        public void setItemStack(net.minecraft.world.item.ItemStack stack) { this.itemStack = stack.copy(); }

        /** Slot 0 is the shown item; there are no others. */
        public SlotAccess getSlot(int slot) {
            if (slot != 0) return null;
            return new SlotAccess() {
                @Override public net.minecraft.world.item.ItemStack get() { return getItemStack(); }
                @Override public boolean set(net.minecraft.world.item.ItemStack stack) { setItemStack(stack); return true; }
            };
        }
    }
    public static class TextDisplay extends Display {
        public TextDisplay(EntityType<?> type, net.minecraft.world.level.Level level) {
            super(type, level);
        }
        private net.minecraft.network.chat.Component text = net.minecraft.network.chat.Component.empty();

        public void setText(net.minecraft.network.chat.Component text) { this.text = text; }

        public net.minecraft.network.chat.Component getText() { return text; }
    }
}
