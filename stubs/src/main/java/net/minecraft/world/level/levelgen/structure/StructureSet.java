// Stand-in for Minecraft's StructureSet: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure;

/** A set of structures placed together by one placement rule. */
public class StructureSet {
    /** Writes a set as data: its structures (id and weight) and its placement (with its salt). Reading is not done here. */
    public static final com.mojang.serialization.Codec<StructureSet> DIRECT_CODEC = new com.mojang.serialization.Codec<>() {
        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(StructureSet set, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            java.util.List<T> entries = new java.util.ArrayList<>();
            for (StructureSelectionEntry e : set.structures) {
                java.util.Map<String, T> entry = new java.util.LinkedHashMap<>();
                entry.put("structure", ops.createString(e.structure().getRegisteredName()));
                entry.put("weight", ops.createInt(e.weight()));
                entries.add(ops.createMap(entry));
            }
            java.util.Map<String, T> placement = new java.util.LinkedHashMap<>();
            // Only the placement's salt is written. The game's codec writes the placement's type
            // and all of its fields.
            placement.put("salt", ops.createInt(set.placement.salt()));
            java.util.Map<String, T> map = new java.util.LinkedHashMap<>();
            map.put("structures", ops.createList(entries.stream()));
            map.put("placement", ops.createMap(placement));
            return ops.mergeToMap(prefix, map);
        }

        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<StructureSet, T>> decode(
                com.mojang.serialization.DynamicOps<T> ops, T input) {
            return com.mojang.serialization.DataResult.error(() -> "A structure set is not read from data in the stand-in");
        }
    };

    /** One structure of a set, with how often it is picked. */
    public record StructureSelectionEntry(net.minecraft.core.Holder<Structure> structure, int weight) {
    }

    private final java.util.List<StructureSelectionEntry> structures;
    private final net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement;

    public StructureSet(net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement) {
        this(java.util.List.of(), placement);
    }

    public StructureSet(java.util.List<StructureSelectionEntry> structures,
                        net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement) {
        this.structures = java.util.List.copyOf(structures);
        this.placement = placement;
    }

    public java.util.List<StructureSelectionEntry> structures() { return structures; }

    public net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement() { return placement; }
}
