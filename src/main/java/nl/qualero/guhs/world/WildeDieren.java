/*
 * Marks wild animals with an entity tag and recognises them. An animal counts as coming and going
 * while it carries TAG and Owners.uuid reports no owner. soorten lists the entity types that take
 * part.
 */
package nl.qualero.guhs.world;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.entity.Owners;
import nl.qualero.guhs.feature.einde2.mikas.E2MikasFeature;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;

/**
 * Wilde dieren die komen en gaan: ze worden niet opgeslagen en verdwijnen als er niemand in de
 * buurt is, tot iemand ze temt. Zo'n dier draagt de tag {@link #TAG}.
 */
public final class WildeDieren {

    /** De tag van een dier dat komt en gaat. */
    public static final String TAG = "guhs_kom_en_ga";

    private WildeDieren() {}

    /** Maakt van dit dier een dier dat komt en gaat. */
    public static void markeer(Entity dier) {
        dier.addTag(TAG);
    }

    /** Komt en gaat dit dier: gemarkeerd en (nog) van niemand? */
    public static boolean isKomEnGa(Entity dier) {
        // Taming ends this state without removing the tag: once Owners.uuid returns an owner, the
        // check fails.
        return dier.entityTags().contains(TAG) && Owners.uuid(dier) == null;
    }

    /** De soorten wilde dieren die komen en gaan. */
    public static List<EntityType<?>> soorten() {
        // The registry suppliers are resolved on each call, so this only works once those entity
        // types are registered.
        return List.of(E2MikasFeature.ENDER_MIKA.get(), E2MikasFeature.KAASMIJT.get(),
                E2ZweversFeature.KRUIMELKWAL.get(), E2ZweversFeature.LEEGTEWALVISGUH.get(),
                E2ZweversFeature.VLEERMUIS_LEMURGUH.get(), E2ZweversFeature.OTTER_PINGUINGUH.get(),
                E2ZweversFeature.DAS_MOLGUH.get(), E2ZweversFeature.SCHILDPAD_EENDGUH.get());
    }
}
