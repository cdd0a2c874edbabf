// Stand-in for Minecraft's StructurePieceSerializationContext: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** What reading a saved structure piece may use. */
public record StructurePieceSerializationContext(net.minecraft.server.packs.resources.ResourceManager resourceManager,
                                                 net.minecraft.core.RegistryAccess registryAccess,
                                                 StructureTemplateManager structureTemplateManager) {
    /** The context of a server level: its server's resources, registries and templates. */
    public static StructurePieceSerializationContext fromLevel(net.minecraft.server.level.ServerLevel level) {
        return new StructurePieceSerializationContext(level.getServer().getResourceManager(), level.registryAccess(),
                level.getStructureManager());
    }
}
