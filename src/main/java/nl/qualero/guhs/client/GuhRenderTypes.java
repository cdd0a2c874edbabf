/*
 * Caches one eyes render type per texture, so each texture's type is built once and then reused.
 */
package nl.qualero.guhs.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** De rendertypes van de mod, één per textuur gemaakt en daarna hergebruikt. */
public final class GuhRenderTypes {
    private static final Map<Identifier, RenderType> EYES = new ConcurrentHashMap<>();

    private GuhRenderTypes() {}

    /** Een gloeiende laag (op vol licht) met deze textuur, zoals ogen en glowmasks. */
    public static RenderType eyes(Identifier texture) {
        // ConcurrentHashMap.computeIfAbsent builds the type at most once per texture, even when
        // called from several threads.
        return EYES.computeIfAbsent(texture, RenderTypes::eyes);
    }
}
