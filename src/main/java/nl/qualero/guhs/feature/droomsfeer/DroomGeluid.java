package nl.qualero.guhs.feature.droomsfeer;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.registries.DeferredHolder;

import nl.qualero.guhs.Guhs;

/**
 * De droom-geluiden: de muziekblokken per eiland en de losse geluidjes. Elk geluid registreert
 * zichzelf als {@code dromen.<id>} en krijgt bij het afspelen een licht wisselende toonhoogte.
 */
public enum DroomGeluid {
    MUZIEK_PLEIN("muziek.plein", 1.00F, 0.00F),
    MUZIEK_LIEDJES("muziek.liedjes", 1.00F, 0.00F),
    MUZIEK_STERREN("muziek.sterren", 1.00F, 0.00F),
    MUZIEK_HERINNERING("muziek.herinnering", 1.00F, 0.00F),
    MUZIEK_BADJE("muziek.badje", 1.00F, 0.00F),
    MUZIEK_MOLENTJE("muziek.molentje", 1.00F, 0.00F),
    MUZIEK_VLIEG("muziek.vlieg", 1.00F, 0.00F),

    SNOES_PRAAT("snoes_praat", 0.70F, 0.08F),
    SNOES_GEEUW("snoes_geeuw", 0.70F, 0.05F),
    SNOES_BLIJ("snoes_blij", 0.80F, 0.08F),
    ZANDGUH("zandguh", 0.80F, 0.08F),
    WEKKERGUH("wekkerguh", 0.80F, 0.08F),
    ROMMELGUH("rommelguh", 0.80F, 0.08F),
    OMA("oma", 0.80F, 0.06F),
    KUSSENGEVECHT("kussengevecht", 0.80F, 0.10F),
    BADMEESTER("badmeester", 0.80F, 0.08F),
    STERRENVISJE("sterrenvisje", 0.35F, 0.15F);

    public final String id;
    public final float volume;
    /** Hoeveel de toonhoogte per keer mag lopen. */
    public final float variatie;

    final DeferredHolder<SoundEvent, SoundEvent> event;

    DroomGeluid(String id, float volume, float variatie) {
        this.id = id;
        this.volume = volume;
        this.variatie = variatie;
        // Runs while the enum class initialises, so each constant adds its entry to SOUNDS at that
        // moment.
        this.event = DroomsfeerFeature.SOUNDS.register("dromen." + id,
            () -> SoundEvent.createVariableRangeEvent(Guhs.id("dromen." + id)));
    }

    public SoundEvent get() {
        return event.get();
    }

    public DeferredHolder<SoundEvent, SoundEvent> holder() {
        return event;
    }

    /** Het muziekblok bij een eiland; onbekende eilanden krijgen {@code MUZIEK_PLEIN}. */
    public static DroomGeluid muziek(String eiland) {
        try {
            // Locale.ROOT keeps the upper-casing independent of the system language. "sterren"
            // gives MUZIEK_STERREN, while an empty or unknown name falls back. A null eiland is
            // not caught.
            return DroomGeluid.valueOf("MUZIEK_" + eiland.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return MUZIEK_PLEIN;
        }
    }

    /** Speelt het geluid bij de entiteit af, met een willekeurig licht andere toonhoogte. */
    public void speel(Entity e) {
        if (!(e.level() instanceof ServerLevel level)) return;
        // The difference of two random floats lies between -1 and 1 and clusters near 0. With
        // variatie 0.08 the pitch falls between 0.92 and 1.08, mostly near 1. Music has variatie 0
        // and always plays at pitch 1.
        float pitch = 1.0F + (e.getRandom().nextFloat() - e.getRandom().nextFloat()) * variatie;
        level.playSound(null, e, get(), SoundSource.NEUTRAL, volume, pitch);
    }
}
