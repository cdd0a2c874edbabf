// Stand-in for Minecraft's ClientAsset: only the members that the mod calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** An asset of the client, named by id. */
public interface ClientAsset {
    Identifier id();

    /** A texture asset: its id and the path of its image. */
    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    /** A texture from the resources: "entity/x" is the image textures/entity/x.png. */
    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
        public ResourceTexture(Identifier id) {
            this(id, id.withPath(p -> "textures/" + p + ".png"));
        }
    }
}
