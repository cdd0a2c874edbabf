// Stand-in for Minecraft's RenderType: only the members that the mod calls.
package net.minecraft.client.renderer.rendertype;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;


/** How something is drawn: a name and, where it has one, a texture. */
public class RenderType {
    private final String name;
    @Nullable
    private final Identifier texture;

    public RenderType(String name, @Nullable Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    /** A render type of its own name, drawn as the setup says. */
    public static RenderType create(String name, RenderSetup setup) {
        // The setup is ignored here, unlike Minecraft, which draws with its pipeline, so types
        // created under one name compare equal.
        return new RenderType(name, null);
    }

    @Nullable
    public Identifier texture() {
        return texture;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType r && r.name.equals(name) && Objects.equals(r.texture, texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
