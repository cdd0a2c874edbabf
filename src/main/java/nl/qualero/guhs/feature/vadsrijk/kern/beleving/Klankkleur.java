package nl.qualero.guhs.feature.vadsrijk.kern.beleving;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;

/**
 * Klankkleur per wapen en element: de geluid-lagen die bij een wapen-soort
 * horen, en de klank van een element bovenop het wapengeluid.
 */
public final class Klankkleur {

    /**
     * This class holds only static helpers.
     */
    private Klankkleur() {
    }

    /** Eén geluid-laag: event + relatieve volume + relatieve toon. */
    public record Laag(SoundEvent geluid, float volume, float toon) {
    }

    /**
     * De klank-lagen voor een wapen-soort-code.
     * Onbekend ⇒ een zwakke aanval-tik, zodat er altijd iets klinkt.
     */
    public static Laag[] wapen(String soort) {
        // A null code is treated as the empty string, so it gets the default layer like any
        // unknown code. Each call builds a new array.
        return switch (soort == null ? "" : soort) {
            case "zwaard" -> new Laag[]{
                    new Laag(SoundEvents.PLAYER_ATTACK_SWEEP, 0.35f, 1.5f),
                    new Laag(SoundEvents.TRIDENT_HIT, 0.45f, 1.6f)};
            case "knots" -> new Laag[]{
                    new Laag(SoundEvents.MACE_SMASH_AIR, 0.6f, 1.25f),
                    new Laag(SoundEvents.WOOL_HIT, 0.9f, 0.7f)};
            case "hamer" -> new Laag[]{
                    new Laag(SoundEvents.MACE_SMASH_GROUND, 0.7f, 1.1f),
                    new Laag(SoundEvents.ANVIL_LAND, 0.12f, 1.9f)};
            case "boog" -> new Laag[]{
                    new Laag(SoundEvents.ARROW_HIT, 0.7f, 1.3f),
                    new Laag(SoundEvents.WOOL_HIT, 0.5f, 1.4f)};
            case "kruisboog" -> new Laag[]{
                    new Laag(SoundEvents.CROSSBOW_HIT, 0.8f, 0.85f),
                    new Laag(SoundEvents.TRIDENT_HIT, 0.4f, 0.8f)};
            case "katapult" -> new Laag[]{
                    new Laag(SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.7f, 1.5f),
                    new Laag(SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.8f, 0.9f)};
            case "staf" -> new Laag[]{
                    new Laag(SoundEvents.EVOKER_CAST_SPELL, 0.35f, 1.7f),
                    new Laag(SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f, 0.8f)};
            case "toverstok" -> new Laag[]{
                    new Laag(SoundEvents.NOTE_BLOCK_CHIME.value(), 0.5f, 1.8f),
                    new Laag(SoundEvents.ILLUSIONER_CAST_SPELL, 0.25f, 2.0f)};
            case "boek" -> new Laag[]{
                    new Laag(SoundEvents.BOOK_PAGE_TURN, 0.9f, 1.3f),
                    new Laag(SoundEvents.ENCHANTMENT_TABLE_USE, 0.35f, 1.7f)};
            default -> new Laag[]{
                    new Laag(SoundEvents.PLAYER_ATTACK_WEAK, 0.6f, 1.2f)};
        };
    }

    /** Element-laag bovenop het wapengeluid. */
    public static Laag[] element(Element e) {
        // Elements without a case, and a null element, get an empty array, so only the weapon
        // sound plays.
        if (e == null) return new Laag[0];
        return switch (e) {
            case VUUR -> new Laag[]{                                 // kraken
                    new Laag(SoundEvents.CAMPFIRE_CRACKLE, 1.0f, 1.5f),
                    new Laag(SoundEvents.FIRECHARGE_USE, 0.2f, 1.7f)};
            case WATER -> new Laag[]{
                    new Laag(SoundEvents.SLIME_SQUISH, 0.6f, 1.3f),
                    new Laag(SoundEvents.HONEY_BLOCK_SLIDE, 0.5f, 1.4f)};
            case NATUUR -> new Laag[]{                               // puf/blad
                    new Laag(SoundEvents.PUFFER_FISH_BLOW_OUT, 0.5f, 1.6f),
                    new Laag(SoundEvents.MOSS_BREAK, 0.6f, 1.2f)};
            case ROZE -> new Laag[]{
                    new Laag(SoundEvents.AMETHYST_BLOCK_CHIME, 0.4f, 1.5f)};
            default -> new Laag[0];
        };
    }

    // ---------------------------------------------------------------- basis-
    // klanken

    /** Extra lagen bij een kritieke treffer. */
    public static final Laag[] KRITIEK = {
            new Laag(SoundEvents.NOTE_BLOCK_BELL.value(), 0.6f, 1.9f),
            new Laag(SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 2.0f),
            new Laag(SoundEvents.FIREWORK_ROCKET_TWINKLE, 0.25f, 1.8f)};

    /** Speelt lagen af bij de entity, met een klein beetje variatie in
     *  toonhoogte. */
    static void speel(ServerLevel sl, LivingEntity bij, Laag[] lagen, float volume) {
        // Each layer plays at half the entity's height. Volume is the layer's value times the
        // given factor. Pitch is scaled by a random factor in [0.95, 1.05), so a layer at 1.5
        // plays between 1.425 and 1.575.
        for (Laag l : lagen) {
            sl.playSound(null, bij.getX(), bij.getY() + bij.getBbHeight() * 0.5,
                    bij.getZ(),
                    l.geluid(), SoundSource.PLAYERS,
                    l.volume() * volume,
                    l.toon() * (0.95f + sl.getRandom().nextFloat() * 0.1f));
        }
    }

    /** Speelt één geluid op een punt. */
    static void speel(ServerLevel sl, double x, double y, double z, Holder<SoundEvent> geluid,
            float volume, float toon) {
        // This plays on the PLAYERS channel, like the layered variant.
        sl.playSound(null, x, y, z, geluid.value(), SoundSource.PLAYERS, volume, toon);
    }
}
