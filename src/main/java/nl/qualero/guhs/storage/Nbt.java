/*
 * Converts between entities, item stacks and CompoundTags, using the value input and output API
 * with registry access. Entity helpers take their registries from the entity itself, while stack
 * helpers need them passed in. merge chains them: it saves the entity, layers extra data on top,
 * and loads the result back.
 */
package nl.qualero.guhs.storage;

import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Korte wegen tussen entiteiten, stacks en {@link CompoundTag}s. */
public final class Nbt {

    private Nbt() {}

    /** Schrijft wat {@code schrijver} wegschrijft naar een nieuwe tag. */
    public static CompoundTag write(HolderLookup.Provider registries, Consumer<ValueOutput> schrijver) {
        // DISCARDING drops any problems reported while writing, so failures on individual fields
        // leave no trace.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        schrijver.accept(out);
        return out.buildResult();
    }

    /** Een tag om uit te lezen. */
    public static ValueInput input(HolderLookup.Provider registries, CompoundTag tag) {
        // Reading reports problems to the same discarding reporter, so a malformed value is
        // ignored rather than logged.
        return TagValueInput.create(ProblemReporter.DISCARDING, registries, tag);
    }

    /** De opgeslagen gegevens van een entiteit, zonder zijn type. */
    public static CompoundTag saveWithoutId(Entity e) {
        // saveWithoutId writes the entity's fields without its type id, so the tag alone cannot
        // recreate the entity.
        return write(e.registryAccess(), e::saveWithoutId);
    }

    /** Schrijft de gegevens van een entiteit (zonder type) bij in {@code tag}. */
    public static CompoundTag saveWithoutId(Entity e, CompoundTag tag) {
        // Values from the entity overwrite same-named keys already in tag, and other keys are
        // kept. The passed tag is modified and returned.
        tag.merge(saveWithoutId(e));
        return tag;
    }

    /** Laadt opgeslagen gegevens in een entiteit. */
    public static void load(Entity e, CompoundTag tag) {
        e.load(input(e.registryAccess(), tag));
    }

    /** Voegt {@code extra} samen met de gegevens van de entiteit en laadt het resultaat. */
    public static void merge(Entity e, CompoundTag extra) {
        // The order matters. The entity's own data is taken first, then extra overwrites matching
        // keys. For example, an extra Health of 5 replaces the saved health before the tag is
        // loaded back.
        CompoundTag tag = saveWithoutId(e);
        tag.merge(extra);
        load(e, tag);
    }

    /** Een stack als tag. */
    public static CompoundTag saveStack(HolderLookup.Provider registries, ItemStack stack) {
        // getOrThrow throws if encoding fails, which includes an empty stack because
        // ItemStack.CODEC does not accept it. The cast assumes a stack always encodes to a
        // compound.
        Tag t = ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow();
        return (CompoundTag) t;
    }

    /** Een stack uit een tag; een kapotte tag wordt een lege stack. */
    public static ItemStack parseStack(HolderLookup.Provider registries, Tag tag) {
        // Any parse error is turned into ItemStack.EMPTY, so callers must treat an empty result as
        // missing or broken.
        return ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
                .result().orElse(ItemStack.EMPTY);
    }
}
