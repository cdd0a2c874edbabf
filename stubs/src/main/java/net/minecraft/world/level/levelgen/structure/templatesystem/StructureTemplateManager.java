// Stand-in for Minecraft's StructureTemplateManager: only the members that the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

/** The structure templates by id. The stand-in loads no template files: only templates put here exist. */
public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new ConcurrentHashMap<>();

    public Optional<StructureTemplate> get(Identifier id) {
        return Optional.ofNullable(templates.get(id));
    }

    public StructureTemplate getOrCreate(Identifier id) {
        return templates.computeIfAbsent(id, k -> new StructureTemplate());
    }

    /** The stand-in's own: puts a template under an id. */
    public void put(Identifier id, StructureTemplate template) {
        templates.put(id, template);
    }

    public void remove(Identifier id) {
        templates.remove(id);
    }
}
