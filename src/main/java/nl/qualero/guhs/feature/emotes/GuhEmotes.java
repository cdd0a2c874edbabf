/*
 * Each guh has one of these emote state machines. start sets the emote, its loop flag, its source
 * and a countdown from the emote's tick length. tick, called once per game tick, counts down and
 * then restarts a looping emote or clears it through stop. Music dancing adds a second countdown,
 * muziek, that ends the dance no matter where the loop is. Every start and stop clears the look
 * target, so setLookTarget must be called after start. playingJukebox is a separate static search
 * for a nearby playing jukebox.
 */
package nl.qualero.guhs.feature.emotes;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;

import nl.qualero.guhs.entity.GuhEntity;

/**
 * De emote die een guh nu doet: welke, van wie hij komt, of hij herhaalt, en hoe lang nog.
 * Elke guh heeft er één; {@link #tick} laat hem aflopen.
 */
public final class GuhEmotes {

    /** Wie de emote begon. Een emote van de guh zelf mag door een andere vervangen worden. */
    public enum Source { SELF, OWNER }

    private final GuhEntity guh;
    @Nullable private Emote current;
    private Source source = Source.SELF;
    private boolean loop;
    /**
     * Ticks left in the current play; each loop refills it from current.ticks.
     */
    private int over;
    /** Tikken dat er nog op muziek gedanst wordt; 0 = niet. */
    private int muziek;
    @Nullable private UUID kijk;

    public GuhEmotes(GuhEntity guh) {
        this.guh = guh;
    }

    /** Mag deze guh nu een emote beginnen? */
    public static boolean canStart(GuhEntity guh) {
        // Dead guhs and guhs riding something cannot start an emote. An emote already running is
        // not stopped when this turns false.
        return guh.isAlive() && !guh.isPassenger();
    }

    /**
     * Begint een emote; met {@code loop} herhaalt hij tot {@link #stop}. Een emote van een andere
     * bron dan de guh zelf wordt niet overschreven door er een van de guh zelf.
     */
    public boolean start(Emote emote, boolean loop, Source source) {
        if (!canStart(guh)) return false;
        // Only one case is refused: SELF trying to replace a running emote from another source. An
        // OWNER emote replaces anything, and a SELF emote replaces another SELF emote or nothing.
        if (current != null && this.source != Source.SELF && source == Source.SELF) return false;
        this.current = emote;
        this.loop = loop;
        this.source = source;
        // The countdown starts at the emote's length, for example 80 for DANSEN.
        this.over = emote.ticks;
        this.kijk = null;
        return true;
    }

    public void stop() {
        current = null;
        loop = false;
        over = 0;
        kijk = null;
        source = Source.SELF;
    }

    @Nullable
    public Emote current() {
        return current;
    }

    public Source source() {
        return source;
    }

    /** Naam van de animatie die nu speelt, of null. */
    @Nullable
    public String animation() {
        return current == null ? null : current.id;
    }

    /** Tijdens de emote kijkt de guh naar deze speler. */
    public void setLookTarget(UUID speler) {
        this.kijk = speler;
    }

    /** Danst {@code ticks} lang op muziek; geeft false als de guh nu niet kan. */
    public boolean startMuziek(Emote dans, int ticks) {
        // Starts through start as SELF, so it fails while an OWNER emote runs. muziek is only set
        // when start succeeded.
        if (!start(dans, true, Source.SELF)) return false;
        muziek = ticks;
        return true;
    }

    /** Danst de guh nu op muziek? */
    public boolean dansOpMuziek() {
        // Also requires a current emote, because stop from elsewhere clears current but leaves
        // muziek unchanged.
        return muziek > 0 && current != null;
    }

    public void stopMuziek() {
        // Does nothing unless the music counter is running. If it is, it clears the counter and
        // stops whatever emote is current.
        if (muziek > 0) {
            muziek = 0;
            stop();
        }
    }

    /** Eén tik: kijkt naar het doel, en laat de emote of het dansje aflopen. */
    public void tick() {
        // With no emote there is nothing to do, and the music counter is frozen as well.
        if (current == null) return;
        if (kijk != null) {
            // The target may have left the level; in that case the guh does not turn this tick.
            Player p = guh.level().getPlayerByUUID(kijk);
            if (p != null) guh.getLookControl().setLookAt(p, 30.0F, 30.0F);
        }
        // The music countdown overrides the emote's own cycle. With muziek at 1, the dance stops
        // on this tick even in the middle of a loop.
        if (muziek > 0 && --muziek == 0) {
            stop();
            return;
        }
        // Example: ZWAAIEN without looping counts over down from 30 and stops when it reaches 0.
        // With looping, over is refilled to 30 and the wave plays on.
        if (--over <= 0) {
            if (loop) over = current.ticks;
            else stop();
        }
    }

    /** Een spelende jukebox binnen {@code bereik} blokken, of null. */
    @Nullable
    public static BlockPos playingJukebox(Level level, BlockPos pos, int bereik) {
        // Scans a cube of (2 * bereik + 1)^3 positions, for example 729 for bereik 4, and returns
        // the first match in iteration order.
        for (BlockPos q : BlockPos.betweenClosed(pos.offset(-bereik, -bereik, -bereik), pos.offset(bereik, bereik, bereik))) {
            BlockEntity be = level.getBlockEntity(q);
            // betweenClosed reuses one mutable position, so the match is copied with immutable
            // before it is returned.
            if (be instanceof JukeboxBlockEntity j && j.getSongPlayer().isPlaying()) return q.immutable();
        }
        return null;
    }
}
