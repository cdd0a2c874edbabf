// Stand-in for Minecraft's Display: only the members that the mod calls.
package net.minecraft.world.entity;

/**
 * Display entities that save a shared transformation, interpolation and teleport timings and a
 * view range, with block, item and text kinds adding what they show; the values sit in plain
 * fields, where Minecraft keeps them in synched entity data.
 */
public class Display extends net.minecraft.world.entity.Entity {
    public Display(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** How the display is turned, moved and scaled, as it was saved; empty until one is loaded. */
    private net.minecraft.nbt.CompoundTag transformation = new net.minecraft.nbt.CompoundTag();
    private int interpolationDuration, startInterpolation, teleportDuration;
    private float viewRange = 1.0F;

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        input.read("transformation", net.minecraft.nbt.CompoundTag.CODEC).ifPresent(t -> transformation = t.copy());
        input.getInt("interpolation_duration").ifPresent(v -> interpolationDuration = v);
        input.getInt("start_interpolation").ifPresent(v -> startInterpolation = v);
        input.getInt("teleport_duration").ifPresent(v -> teleportDuration = v);
        viewRange = input.getFloatOr("view_range", viewRange);
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        output.store("transformation", net.minecraft.nbt.CompoundTag.CODEC, transformation);
        output.putInt("interpolation_duration", interpolationDuration);
        output.putInt("start_interpolation", startInterpolation);
        output.putInt("teleport_duration", teleportDuration);
        output.putFloat("view_range", viewRange);
    }

    public static class BlockDisplay extends Display {
        public BlockDisplay(EntityType<?> type, net.minecraft.world.level.Level level) {
            super(type, level);
        }

        /** The block it shows; air until one is set or loaded. */
        private net.minecraft.world.level.block.state.BlockState blockState = net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();

        @Override
        protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
            super.readAdditionalSaveData(input);
            blockState = input.read("block_state", net.minecraft.world.level.block.state.BlockState.CODEC)
                    .orElse(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        }

        @Override
        protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
            super.addAdditionalSaveData(output);
            output.store("block_state", net.minecraft.world.level.block.state.BlockState.CODEC, blockState);
        }
    }
    /**
     * This stub saves and loads none of the item display's own data, unlike Minecraft, which also
     * stores the shown item and its display transform.
     */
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

        @Override
        protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
            super.readAdditionalSaveData(input);
            text = input.read("text", net.minecraft.network.chat.ComponentSerialization.CODEC).orElse(net.minecraft.network.chat.Component.empty());
        }

        @Override
        protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
            super.addAdditionalSaveData(output);
            output.store("text", net.minecraft.network.chat.ComponentSerialization.CODEC, text);
        }
    }
}
