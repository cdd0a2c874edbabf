// Stand-in for Minecraft's ContainerHelper: only the members that the mod calls.
package net.minecraft.world;

public class ContainerHelper {
    private ContainerHelper() {
    }

    /** Saves the filled slots as a list "Items" of {Slot, item...}. */
    public static void saveAllItems(net.minecraft.world.level.storage.ValueOutput out,
            net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items) {
        net.minecraft.world.level.storage.ValueOutput.TypedOutputList<net.minecraft.nbt.CompoundTag> list =
                out.list("Items", net.minecraft.nbt.CompoundTag.CODEC);
        for (int i = 0; i < items.size(); i++) {
            net.minecraft.world.item.ItemStack s = items.get(i);
            if (s.isEmpty()) continue;
            net.minecraft.nbt.CompoundTag t = (net.minecraft.nbt.CompoundTag) net.minecraft.world.item.ItemStack.CODEC
                    .encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, s).getOrThrow();
            t.putByte("Slot", (byte) i);
            list.add(t);
        }
    }

    /** Fills the slots from what {@link #saveAllItems} wrote; other slots stay as they are. */
    public static void loadAllItems(net.minecraft.world.level.storage.ValueInput in,
            net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items) {
        for (net.minecraft.nbt.CompoundTag t : in.listOrEmpty("Items", net.minecraft.nbt.CompoundTag.CODEC)) {
            int slot = t.getByteOr("Slot", (byte) 0) & 255;
            if (slot < items.size()) {
                items.set(slot, net.minecraft.world.item.ItemStack.CODEC.parse(net.minecraft.nbt.NbtOps.INSTANCE, t)
                        .result().orElse(net.minecraft.world.item.ItemStack.EMPTY));
            }
        }
    }

    public static net.minecraft.world.item.ItemStack removeItem(java.util.List<net.minecraft.world.item.ItemStack> items, int slot, int count) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && count > 0
                ? items.get(slot).split(count) : net.minecraft.world.item.ItemStack.EMPTY;
    }

    public static net.minecraft.world.item.ItemStack takeItem(java.util.List<net.minecraft.world.item.ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, net.minecraft.world.item.ItemStack.EMPTY)
                : net.minecraft.world.item.ItemStack.EMPTY;
    }
}
