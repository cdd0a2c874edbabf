package nl.qualero.guhs.feature.vadsrijk.huisdieren;

import javax.annotation.Nullable;

import net.minecraft.resources.Identifier;

import nl.qualero.guhs.Guhs;

/** Eén huisdier: de baas die het oplevert, zijn model, textuur, animatie en optioneel effect. */
public record Huisdier(String id, String baas, String model, String textuur, String animatie, float schaal, @Nullable String gloed, @Nullable HuisdierEffect effect) {

    /**
     * For pets without a special effect; effect stays null.
     */
    public Huisdier(String id, String baas, String model, String textuur, String animatie, float schaal, @Nullable String gloed) {
        this(id, baas, model, textuur, animatie, schaal, gloed, null);
    }

    public String naamKey() { return "vadsrijk.huisdier." + id + ".naam"; }
    public String tekstKey() { return "vadsrijk.huisdier." + id + ".tekst"; }
    public String bronKey() { return "vadsrijk.huisdier." + id + ".bron"; }

    /** De sleutel voor de kill van de baas van dit diertje. */
    public String killSleutel() { return "baaskill:" + baas; }

    /**
     * Model and animation are looked up under "entity/"; the texture path is used as given.
     */
    public Identifier modelId() { return Guhs.id("entity/" + model); }
    public Identifier textuurId() { return Guhs.id(textuur); }
    public Identifier animatieId() { return Guhs.id("entity/" + animatie); }
}
