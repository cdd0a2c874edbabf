package nl.qualero.guhs.feature.vadsrijk.geluid.client;

import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Lus waarvan het volume continu een supplier volgt, met een inzwelling bij
 * het begin en een uitzwelling voor het stoppen.
 */
final class Lus extends AbstractTickableSoundInstance {
    private final DoubleSupplier doel;
    private final int inFade;
    private int leeftijd, uitFade = -1, uitLeeftijd;
    private float uitVan;
    /** Extra demping, 0..1. */
    float duikDoel = 1f;

    private float duik = 1f;
    /** Extra vermenigvuldiger die geleidelijk naar {@link #mengDoel} schuift. */
    float meng = 1f;
    /** Doelwaarde voor {@link #meng}. */
    float mengDoel = 1f;

    /** Naam van de lus. */
    final String naam;

    Lus(
            String naam,
            SoundEvent event,
            SoundSource bron,
            DoubleSupplier doel,
            int inFade,
            boolean lus) {
        super(event, bron, RandomSource.create());
        this.naam = naam;
        this.doel = doel;
        // At least 1, so the fade-in division never divides by zero.
        this.inFade = Math.max(1, inFade);
        looping = lus;
        delay = 0;
        // Plays at the listener with no distance falloff, so it is not positional.
        relative = true;
        attenuation = SoundInstance.Attenuation.NONE;
        // Starts nearly silent and fades in; canStartSilent lets the sound manager start it
        // anyway.
        volume = 0.0001F;
    }

    @Override
    public boolean canStartSilent() {
        return true;
    }

    /** Klaar om opgeruimd te worden. */
    boolean klaar() {
        // isActive is only trusted once the loop is more than 20 ticks old.
        return isStopped() || (leeftijd > 20 && !Minecraft.getInstance().getSoundManager().isActive(this));
    }

    /** Uitzwellen loopt, of is klaar. */
    boolean gaatUit() {
        return uitFade >= 0;
    }

    /** Zwel uit in `ticks` en stop dan zelf. */
    void uit(int ticks) {
        // Repeated calls do not restart a running fade-out.
        if (uitFade >= 0) return;
        uitVan = volume;
        uitFade = Math.max(1, ticks);
        uitLeeftijd = 0;
    }

    @Override
    public void tick() {
        leeftijd++;
        duik += (duikDoel - duik) * 0.08F;
        // meng schuift met hooguit 0,025 per tick naar mengDoel
        meng = mengDoel > meng ? Math.min(mengDoel, meng + 0.025F) : Math.max(mengDoel, meng - 0.025F);
        if (gaatUit()) {
            uitLeeftijd++;
            // Linear fade from uitVan: over 40 ticks from 0.2, the volume is 0.1 after 20 ticks.
            volume = Math.max(0.0001F, uitVan * (1F - (float) uitLeeftijd / uitFade));
            if (uitLeeftijd >= uitFade) stop();
            return;
        }
        volume = (float) Math.max(
                0.0001, doel.getAsDouble() * duik * meng * Math.min(1F, (float) leeftijd / inFade));
    }
}
