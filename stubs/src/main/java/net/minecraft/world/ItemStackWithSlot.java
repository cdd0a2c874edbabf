// Stand-in for Minecraft's ItemStackWithSlot: only the members that the mod calls.
package net.minecraft.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.ItemStack;

/** A stack with the container slot it sits in; saved as the stack's tag plus "Slot". */
public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final com.mojang.serialization.Codec<ItemStackWithSlot> CODEC = CompoundTag.CODEC.xmap(
            t -> new ItemStackWithSlot(t.getIntOr("Slot", 0),
                    ItemStack.CODEC.parse(NbtOps.INSTANCE, t).result().orElse(ItemStack.EMPTY)),
            s -> {
                CompoundTag t = ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, s.stack()).result()
                        .filter(x -> x instanceof CompoundTag).map(x -> (CompoundTag) x).orElseGet(CompoundTag::new);
                // Slot is written as an int here; Minecraft writes it as a byte and reads it back
                // unsigned.
                t.putInt("Slot", s.slot());
                return t;
            });

    public boolean isValidInContainer(int size) {
        return slot >= 0 && slot < size;
    }
}
