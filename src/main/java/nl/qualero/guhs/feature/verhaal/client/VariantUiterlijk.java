/*
 * Gives chosen guh variants their own look while rendering: a glow texture and bone changes. When
 * the class loads, one hook is registered with GuhRenderer; for each drawn guh it looks up the
 * variant's Uiterlijk and applies it to the render frame. The hook exists only once this class has
 * been loaded, for example by the first call to zet.
 */
package nl.qualero.guhs.feature.verhaal.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;

import nl.qualero.guhs.client.GuhRenderFrame;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhVariant;

/**
 * Het eigen uiterlijk per guh-variant: botten die bewegen en een gloedtextuur. Elke getekende guh
 * van een variant met een uiterlijk krijgt het in zijn beeld ({@link GuhRenderer#hook}).
 */
public final class VariantUiterlijk {

    /** Het uiterlijk van een variant; elk deel mag weggelaten worden. */
    public interface Uiterlijk {
        /** Past de botten en de houding van de guh in dit beeld aan. */
        default void botten(GuhEntity guh, GuhRenderFrame frame, float pt) {
        }

        /** De gloedtextuur van de guh, of null voor die van de variant. */
        @Nullable
        default Identifier glow(GuhEntity guh) {
            return null;
        }
    }

    private static final Map<GuhVariant, Uiterlijk> UITERLIJK = new ConcurrentHashMap<>();

    static {
        // Variants without an entry are skipped. The glow is set before botten runs, and a null
        // glow leaves the frame's glow as it was.
        GuhRenderer.hook((guh, pt, frame) -> {
            Uiterlijk u = UITERLIJK.get(guh.getVariant());
            if (u == null) return;
            Identifier gloed = u.glow(guh);
            if (gloed != null) frame.glow(gloed);
            u.botten(guh, frame, pt);
        });
    }

    private VariantUiterlijk() {
    }

    /** Geeft deze variant dit uiterlijk (een later uiterlijk vervangt het vorige). */
    public static void zet(GuhVariant variant, Uiterlijk uiterlijk) {
        UITERLIJK.put(variant, uiterlijk);
    }
}
