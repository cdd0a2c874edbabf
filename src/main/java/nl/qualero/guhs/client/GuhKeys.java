/*
 * Holds the single key-mapping category that groups the mod's keys; the class cannot be
 * instantiated.
 */
package nl.qualero.guhs.client;

import net.minecraft.client.KeyMapping;

import nl.qualero.guhs.Guhs;

/** De toetsen van de mod staan samen in één categorie in het toetsenmenu. */
public final class GuhKeys {
    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(Guhs.id("guhs"));

    private GuhKeys() {}
}
