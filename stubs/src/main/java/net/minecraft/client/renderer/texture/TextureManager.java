// Stand-in for Minecraft's TextureManager: only the members that the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The textures by id: registered ones, and for any other id a texture to be loaded from the resources. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> byId = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = byId.remove(id);
        if (old != null) old.close();
    }

    /** The texture with this id; one from the resources (which the console host does not read) when none is registered. */
    public AbstractTexture getTexture(Identifier id) {
        return byId.computeIfAbsent(id, i -> new AbstractTexture() {
        });
    }
}
