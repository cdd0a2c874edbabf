/*
 * Builds seven Minecraft cutscenes, each a fixed script of timed camera moves, actor walks, looks,
 * animations, lines, sounds, particles and screen shakes. registreer() fills the public Cutscene
 * fields by calling one private method per scene, so those fields stay null until it has run. Each
 * scene method makes a SceneBuilder whose origin is an anchor resolved through the "schelpenstad"
 * places of Plekken, or a fixed fallback BlockPos. Every absolute coordinate written in a scene is
 * turned into an offset from that origin before it reaches Cutscene.Builder. Actors that swap
 * mid-scene (with or without a moustache, dried or wet) wait at y -40 and trade places with a
 * one-tick move. The helpers wezen and ding make the NBT writers for creature actors and
 * item-display props.
 */
package nl.qualero.guhs.feature.einde2.spd2weg;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.spaudio.SpAudio;
import nl.qualero.guhs.feature.einde2.spcast.SpCast;
import nl.qualero.guhs.feature.einde2.sponsguh.E2SponsguhFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;

/**
 * Sponsguh's d2-weg-cutscenes. Alle posities staan als absolute coördinaten in de scène zelf en worden
 * omgerekend naar offsets ten opzichte van de oorsprong van de scène: de plek of het punt uit {@link Plekken}
 * dat bij het anker hoort, of anders een vaste reservepositie.
 */
public final class D2WegScenes {

    /** Scène-ID-prefix: elke d2-weg-scène heet {@code einde2_sp_d2_weg_<naam>}. */
    public static final String ID = "einde2_sp_d2_weg_";

    /** Ankers in de vorm {@code "plek"} of {@code "plek#N"} (het N-de punt van die plek, cyclisch). */
    public static final String MONSTERS_ANKER = "pad_omlaag#-1";
    /**
     * The index is wrapped with floorMod, so "#9" on a place with 4 points picks 9 mod 4 = 1, and
     * the "#-1" of the monsters anchor picks size-1, the last point.
     */
    public static final String LAARS_ANKER = "dennis_route#9";

    /**
     * Each field is null until registreer() has run; after that each holds the scene built by its
     * matching private method.
     */
    public static Cutscene KNIPOOG_APPA, SNOR, MONSTERS, DENNIS_SNOR, LAARS, CYCLOOP, SPROEIER;

    /**
     * Keyed by the same names the scene methods pass to SceneBuilder, each with a pair of ints.
     * Map.of gives an unmodifiable map and would throw at class load on a duplicate key.
     */
    public static final Map<String, int[]> LENGTES = Map.of("knipoog_appa", new int[]{5, 10}, "snor", new int[]{20, 30},
            "monsters", new int[]{30, 45}, "dennis_snor", new int[]{20, 40}, "laars", new int[]{10, 20}, "cycloop",
            new int[]{30, 45}, "sproeier", new int[]{30, 45});

    /**
     * No instances: every member is static.
     */
    private D2WegScenes() {}

    /**
     * Each call builds and registers all seven scenes again and overwrites the fields. The scenes
     * do not depend on each other, so the order of these calls does not matter.
     */
    static void registreer() {
        KNIPOOG_APPA = knipoogAppa();
        SNOR = snor();
        MONSTERS = monsters();
        DENNIS_SNOR = dennisSnor();
        LAARS = laars();
        CYCLOOP = cycloop();
        SPROEIER = sproeier();
    }

    // ===== Plekken + ankers -> posities ----------------------------------------------------------------------

    /**
     * De sjabloonpositie voor een anker. De naam (zonder {@code #}) wordt als plek opgezocht; zonder {@code #N}
     * is het de positie van de plek, anders het N-de punt (cyclisch). {@code null} als de plek onbekend is of
     * geen punten heeft.
     */
    @Nullable
    static BlockPos sjabloon(String anker) {
        // Position of the '#', or -1 when the anchor is a bare place name.
        final int hash = anker.indexOf('#');
        // The lookup always uses the "schelpenstad" area; "dennis_route#9" is looked up as
        // "dennis_route".
        final Plekken.Plek plek = Plekken.plek("schelpenstad", hash < 0 ? anker : anker.substring(0, hash));
        if (plek == null) return null;
        if (hash < 0) return plek.pos();
        // Without this check, floorMod by a size of zero would throw ArithmeticException.
        if (plek.punten().isEmpty()) return null;
        // A suffix that is not an integer makes parseInt throw NumberFormatException; a negative
        // number is allowed and counts back from the end.
        final int i = Integer.parseInt(anker.substring(hash + 1));
        // Example: "pad_omlaag#-1" on a place with 5 points gives floorMod(-1, 5) = 4.
        return plek.punten().get(Math.floorMod(i, plek.punten().size()));
    }

    /** De sjabloonpositie van een anker, omgezet naar de wereld via {@link E2SpD2Weg#sjabloon}. */
    @Nullable
    static BlockPos anker(ServerLevel level, String anker) {
        final BlockPos sjabloon = sjabloon(anker);
        // A null from sjabloon passes straight through; only a found template position is
        // converted for this level.
        return sjabloon == null ? null : E2SpD2Weg.sjabloon(level, sjabloon);
    }

    /**
     * Bouwt één scène. Posities worden absoluut opgegeven en relatief aan de oorsprong opgeslagen; de oorsprong
     * is de sjabloonpositie van het anker, of {@code reserve} als die er niet is.
     */
    private static final class SceneBuilder {
        /**
         * Scene methods call b directly for steps that take no position (zwart, schud,
         * verbergEcht, registreer) or where they convert a position themselves with toLocal.
         */
        final Cutscene.Builder b;
        final BlockPos origin;

        /**
         * The origin is the template position of the anchor, not the world position from anker(),
         * so the stored offsets are relative to the template.
         */
        SceneBuilder(String naam, int duur, String anker, BlockPos reserve) {
            final BlockPos s = sjabloon(anker);
            this.origin = s != null ? s : reserve;
            // Every scene gets the ID prefix, so "snor" becomes "einde2_sp_d2_weg_snor", and every
            // scene is given the same bij("sponsguh_kroon") and cameraOntwijkt() settings.
            this.b = Cutscene.maak(ID + naam).duur(duur).bij("sponsguh_kroon").cameraOntwijkt();
        }

        /** Absolute coördinaten → offsets ten opzichte van de oorsprong. */
        Vec3 toLocal(double x, double y, double z) {
            // Example with origin (87, 22, 45): the point (85.5, 22, 44.5) becomes (-1.5, 0,
            // -0.5).
            return new Vec3(x - origin.getX(), y - origin.getY(), z - origin.getZ());
        }

        /** Een positie ver ondergronds (y -40), buiten beeld. */
        Vec3 awayPos(double x, double z) {
            // y -40 is absolute, so the stored y offset depends on the origin: with origin y 22 it
            // is -62, with origin y 4 it is -44.
            return toLocal(x, -40, z);
        }

        /**
         * Adds a camera keyframe; both the camera position and the point it looks at are
         * converted.
         */
        SceneBuilder cam(int tick, double cx, double cy, double cz, double lx, double ly, double lz) {
            b.camera(tick, toLocal(cx, cy, cz), toLocal(lx, ly, lz)); return this;
        }

        /**
         * Like cam, but goes through cameraKnip; the scenes use it where the view should jump
         * rather than glide.
         */
        SceneBuilder knip(int tick, double cx, double cy, double cz, double lx, double ly, double lz) {
            b.cameraKnip(tick, toLocal(cx, cy, cz), toLocal(lx, ly, lz)); return this;
        }

        /**
         * Walks the actor to the point between ticks t0 and t1; the scenes chain several of these
         * for paths with bends.
         */
        SceneBuilder loop(String wie, int t0, int t1, double x, double y, double z) {
            b.loop(wie, t0, t1, toLocal(x, y, z)); return this;
        }

        /** Binnen één tick naar een positie verplaatsen. */
        SceneBuilder in(String wie, int tick, double x, double y, double z) {
            // A window of one tick, tick to tick+1, so the actor appears at once at the given
            // spot.
            b.loop(wie, tick, tick + 1, toLocal(x, y, z)); return this;
        }

        /** Binnen één tick ver ondergronds zetten, zodat de acteur uit beeld verdwijnt. */
        SceneBuilder uit(String wie, int tick, double x, double z) {
            // Used for swaps: the outgoing actor drops to y -40 in the same tick that in() brings
            // up its replacement.
            b.loop(wie, tick, tick + 1, awayPos(x, z)); return this;
        }

        /**
         * The look target is a point in the world, converted like any other position.
         */
        SceneBuilder kijk(String wie, int tick, double x, double y, double z) {
            b.kijk(wie, tick, toLocal(x, y, z)); return this;
        }

        /**
         * The animation name passes through unchanged; these steps take no position.
         */
        SceneBuilder anim(String wie, int tick, String naam) {
            b.animatie(wie, tick, naam); return this;
        }

        /**
         * key is a short text key per scene and ticks how long the line is shown; "wie" may also
         * be a name that is not an actor, such as "beiden".
         */
        SceneBuilder zeg(int tick, String wie, String key, int ticks) {
            b.zeg(tick, wie, key, ticks); return this;
        }

        /**
         * Takes a Supplier instead of a SoundEvent, so both the mod's own sounds and vanilla
         * SoundEvents wrapped in a lambda fit.
         */
        SceneBuilder geluid(int tick, Supplier<SoundEvent> s, float volume, float pitch) {
            b.geluid(tick, s, volume, pitch); return this;
        }

        /**
         * Only the centre is converted; the count and the spread area pass through unchanged.
         */
        SceneBuilder deeltjes(int tick, ParticleOptions p, double x, double y, double z, int aantal, double gebied) {
            b.deeltjes(tick, p, toLocal(x, y, z), aantal, gebied); return this;
        }

        /**
         * nbt may be null, as for the appa actor, which then gets no extra NBT.
         */
        SceneBuilder acteur(String naam, Supplier<? extends EntityType<?>> type, double x, double y, double z,
                            float yaw, @Nullable Consumer<CompoundTag> nbt) {
            b.acteur(naam, type, toLocal(x, y, z), yaw, nbt); return this;
        }

        /** Een acteur die ver ondergronds start, buiten beeld. */
        SceneBuilder acteurWeg(String naam, Supplier<? extends EntityType<?>> type, double x, double z, float yaw,
                               @Nullable Consumer<CompoundTag> nbt) {
            // Used for every actor that enters later through in(); its starting x and z usually
            // match where it will appear.
            b.acteur(naam, type, awayPos(x, z), yaw, nbt); return this;
        }
    }

    /** Stil wezen met optionele soort, motor, schaal en looks (looks via {@link SpCast} op de nbt). */
    static Consumer<CompoundTag> wezen(String... looks) {
        // Defaults: no "Soort" key (soort -1), no motor flag, and scale 1.0, which adds no scale
        // attribute.
        return wezen(-1, false, 1.0, looks);
    }

    static Consumer<CompoundTag> wezen(int soort, boolean op, double schaal, String... looks) {
        // The returned lambda writes into whatever tag it is given, so the same writer can be
        // applied to each new spawn.
        return tag -> {
            tag.putBoolean("Stil", true);
            // Any negative soort leaves the key out; 0 and up are written as is.
            if (soort >= 0) tag.putInt("Soort", soort);
            if (op) tag.putBoolean("OpMotor", true);
            // Exact comparison: the float 1f passed for the monsters widens to exactly 1.0, so
            // those actors get no attribute list.
            if (schaal != 1.0) {
                final ListTag attr = new ListTag();
                final CompoundTag s = new CompoundTag();
                // A single minecraft:scale attribute entry with the given base value; put()
                // replaces any "attributes" list already in the tag.
                s.putString("id", "minecraft:scale");
                s.putDouble("base", schaal);
                attr.add(s);
                tag.put("attributes", attr);
            }
            // Looks are applied in the given order, after the keys above, for example "snor" then
            // "droog" on the dried Sponsguh.
            for (String l : looks) look(tag, l);
        };
    }

    static void look(CompoundTag tag, String look) {
        // All look NBT goes through SpCast, so the look names here must be ones SpCast knows.
        SpCast.nbt(tag, look);
    }

    /** Item-display-nbt: een item met een uniforme schaal en volle helderheid. */
    static Consumer<CompoundTag> ding(String item, float schaal) {
        // Writes item-display NBT: one item, ground display mode, vertical billboard, no
        // translation, uniform scale and full brightness.
        return tag -> {
            final CompoundTag stapel = new CompoundTag();
            stapel.putString("id", item);
            stapel.putInt("count", 1);
            tag.put("item", stapel);
            tag.putString("item_display", "ground");
            tag.putString("billboard", "vertical");
            final CompoundTag vorm = new CompoundTag();
            vorm.put("translation", floats(0f, 0f, 0f));
            // The quaternion (0, 0, 0, 1) is the identity, so both rotations leave the item
            // unturned.
            vorm.put("left_rotation", floats(0f, 0f, 0f, 1f));
            vorm.put("scale", floats(schaal, schaal, schaal));
            vorm.put("right_rotation", floats(0f, 0f, 0f, 1f));
            tag.put("transformation", vorm);
            final CompoundTag licht = new CompoundTag();
            // 15 is the highest light level for both sky and block light.
            licht.putInt("sky", 15);
            licht.putInt("block", 15);
            tag.put("brightness", licht);
        };
    }

    /**
     * Wraps the values in a ListTag of FloatTags, in the shape the transformation fields use.
     */
    static ListTag floats(float... waarden) {
        final ListTag lijst = new ListTag();
        for (float f : waarden) lijst.add(FloatTag.valueOf(f));
        return lijst;
    }

    /**
     * Shared entity type for every prop made with ding: the snor, laars, kroon and traan.
     */
    private static final Supplier<EntityType<?>> ITEM = () -> EntityType.ITEM_DISPLAY;

    // ===== knipoog_appa ---------------------------------------------------------------------------------------
    private static Cutscene knipoogAppa() {
        // 200 ticks, which is 10 seconds at the usual 20 ticks per second.
        final SceneBuilder s = new SceneBuilder("knipoog_appa", 200, "knipoog_appa_sponsguh", new BlockPos(87, 22, 45));
        s.b.verbergEcht(12).speler(s.toLocal(85.5, 22, 44.5), -90f);
        s.acteur("sponsguh", E2SponsguhFeature.SPONSGUH, 87.5, 22, 45.5, -90f, wezen())
         .acteur("patguh", E2SponsguhFeature.PATGUH, 87.5, 22, 43.5, -90f, wezen())
         .acteur("appa", E2AppaFeature.APPA_GUH, 82.5, 36, 46.5, -90f, null);
        // Aang sits 3.2 blocks above Appa; both walk to the same x and z in the same window, ticks
        // 8 to 150, so that gap stays the same all the way.
        s.b.npc("aang", GuhNpcEntity.Kind.AANG_GUH, s.toLocal(82.5, 39.2, 46.5), -90f);

        // The scene opens with zwart(0, 8), and the first sound and movement start at tick 8.
        s.b.zwart(0, 8);
        s.cam(0, 80.5, 23.6, 40.5, 87.5, 23.2, 44.5)
         .cam(55, 80.5, 23.4, 40.5, 108.5, 36, 47.5)
         .geluid(8, E2AppaFeature.FLUITJE, 1f, 1f)
         .loop("appa", 8, 150, 136.5, 36, 49.5)
         .loop("aang", 8, 150, 136.5, 39.2, 49.5)
         .kijk("sponsguh", 14, 96, 36, 47).kijk("patguh", 14, 96, 36, 47).kijk("speler", 14, 96, 36, 47)
         .kijk("sponsguh", 60, 112, 36, 48).kijk("patguh", 60, 112, 36, 48)
         .anim("aang", 40, "zwaai")
         .zeg(42, "aang", "vliegen", 46)
         .geluid(64, E2AppaFeature.FLUITJE, 0.8f, 1.25f);
        // The cut at tick 98 comes after the Appa flight has gone past; the two then turn to face
        // each other for their lines.
        s.knip(98, 90.6, 23.35, 44.5, 87.5, 23, 44.5)
         .kijk("sponsguh", 100, 87.5, 23, 43.5).kijk("patguh", 100, 87.5, 23, 45.5)
         .zeg(112, "patguh", "vleugels", 32).anim("patguh", 112, "praat")
         .zeg(148, "sponsguh", "lopen", 36).anim("sponsguh", 148, "praat");
        // They walk off in the last ticks, ending exactly at the scene length of 200.
        s.loop("sponsguh", 186, 200, 87.5, 22, 48.0)
         .loop("patguh", 187, 200, 87.8, 22, 46.0);
        return s.b.registreer();
    }

    // ===== snor -----------------------------------------------------------------------------------------------
    private static Cutscene snor() {
        // 520 ticks long; the fallback origin (87, 22, 53) is used when "snor_plek" cannot be
        // found.
        final SceneBuilder s = new SceneBuilder("snor", 520, "snor_plek", new BlockPos(87, 22, 53));
        s.b.verbergEcht(14).speler(s.toLocal(87.6, 22, 48.6), 0f);
        // de versies met snor en mindy wachten ondergronds tot ze ingewisseld worden
        s.acteur("sponsguh", E2SponsguhFeature.SPONSGUH, 86.7, 22, 49.8, 0f, wezen())
         .acteur("patguh", E2SponsguhFeature.PATGUH, 88.4, 22, 50.0, 0f, wezen())
         .acteurWeg("sponsguh_snor", E2SponsguhFeature.SPONSGUH, 86.7, 49.8, 0f, wezen("snor"))
         .acteurWeg("patguh_snor", E2SponsguhFeature.PATGUH, 88.4, 50.0, 0f, wezen("snor"))
         .acteurWeg("mindy", E2SponsguhFeature.MINDY_GUH, 86.5, 52.5, 180f, wezen());

        // Mindy appears at tick 10, when zwart(0, 10) ends, with END_ROD and HAPPY_VILLAGER
        // particles and a chime on that same spot.
        s.b.zwart(0, 10);
        s.cam(0, 90.6, 23.9, 51.6, 86.6, 23.2, 50.8)
         .cam(60, 90.3, 23.7, 51.4, 86.6, 23.2, 51.4)
         .in("mindy", 10, 86.5, 22, 52.5)
         .kijk("mindy", 12, 87.5, 23, 49.8)
         .deeltjes(10, ParticleTypes.END_ROD, 86.5, 23, 52.5, 30, 0.6)
         .deeltjes(10, ParticleTypes.HAPPY_VILLAGER, 86.5, 23, 52.5, 16, 0.7)
         .geluid(10, () -> SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.2f)
         .anim("sponsguh", 12, "schrik").anim("patguh", 12, "schrik");
        // This camera point and target come back at tick 436, so Mindy is framed the same way at
        // her first and last line.
        s.knip(16, 87.9, 23.55, 50.4, 86.5, 23.45, 52.5)
         .zeg(18, "mindy", "hallo", 60)
         .anim("mindy", 18, "zwaai");
        s.knip(84, 85.1, 23.25, 51.6, 86.7, 22.95, 49.8)
         .zeg(86, "sponsguh", "monsters", 62)
         .anim("sponsguh", 86, "praat");
        s.knip(152, 90.0, 23.5, 51.2, 88.4, 23.25, 50.0)
         .zeg(154, "patguh", "kinderen", 40)
         .anim("patguh", 154, "praat");
        // mindy geeft de snor; de twee worden ingewisseld voor hun versie met snor
        s.knip(198, 90.2, 24.3, 53.6, 87.4, 23.1, 50.4)
         .zeg(200, "mindy", "snor", 50)
         .anim("mindy", 205, "geef")
         .deeltjes(226, ParticleTypes.WAX_ON, 86.7, 23, 50.0, 12, 0.2)
         .deeltjes(226, ParticleTypes.WAX_ON, 88.4, 23.3, 50.2, 12, 0.2)
         .geluid(226, () -> SoundEvents.WOOL_PLACE, 1f, 1.3f)
         .geluid(232, () -> SoundEvents.WOOL_PLACE, 1f, 1.1f)
         .uit("sponsguh", 228, 86.7, 49.8).in("sponsguh_snor", 228, 86.7, 22, 49.8)
         .uit("patguh", 228, 88.4, 50.0).in("patguh_snor", 228, 88.4, 22, 50.0)
         .kijk("sponsguh_snor", 230, 86.5, 23.4, 52.5).kijk("patguh_snor", 230, 86.5, 23.4, 52.5);  // kijken naar mindy
        s.knip(258, 87.6, 23.2, 51.8, 87.55, 23.05, 49.9)
         .kijk("sponsguh_snor", 260, 88.4, 23.2, 50.0).kijk("patguh_snor", 260, 86.7, 23, 49.8)
         .zeg(262, "sponsguh_snor", "harig", 40)
         .anim("sponsguh_snor", 262, "praat")
         .zeg(306, "patguh_snor", "wij", 30)
         .anim("patguh_snor", 306, "praat")
         .zeg(340, "beiden", "mannen", 36)
         .anim("sponsguh_snor", 340, "juich").anim("patguh_snor", 340, "juich")
         .geluid(340, SpAudio.geluid("stinger.snor"), 1f, 1f);
        // The shake starts at tick 340, together with the "mannen" line, the cheer and the stinger
        // sound.
        s.b.schud(340, 0.4f, 12);
        s.knip(380, 89.4, 23.6, 47.4, 87.4, 23, 50.2)
         .kijk("sponsguh_snor", 380, 87.6, 23.5, 48.6)
         .zeg(382, "sponsguh_snor", "herkent", 50)
         .anim("sponsguh_snor", 382, "lach");
        // At tick 496 Mindy leaves the way she came, with the same particles and chime at a higher
        // pitch, then drops underground.
        s.knip(436, 87.9, 23.55, 50.4, 86.5, 23.45, 52.5)
         .zeg(438, "mindy", "ga", 55)
         .anim("mindy", 438, "zwaai")
         .deeltjes(496, ParticleTypes.END_ROD, 86.5, 23, 52.5, 30, 0.6)
         .geluid(496, () -> SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.5f)
         .uit("mindy", 496, 86.5, 52.5);
        // The scene ends 24 ticks after Mindy has left.
        return s.b.registreer();
    }

    // ===== monsters -------------------------------------------------------------------------------------------
    // per monster: eindpositie x, z, yaw en soort
    private static final double[][] MONSTER = { {103.6, 58.4, -110, 0}, {104.5, 52.5, 10, 1}, {109.5, 54.5, 45, 2},
            {110.5, 59.5, 100, 0}, {101, 60.5, -110, 1}, {107.5, 62.5, 170, 2} };

    /**
     * The anchor "pad_omlaag#-1" is the last point of that place; the fallback origin is (102, 4,
     * 63).
     */
    private static Cutscene monsters() {
        final SceneBuilder s = new SceneBuilder("monsters", 600, MONSTERS_ANKER, new BlockPos(102, 4, 63));
        // All walking in this scene happens at y 4.
        s.b.verbergEcht(56).speler(s.toLocal(102.6, 4, 65), 200f);
        s.acteur("sponsguh", E2SponsguhFeature.SPONSGUH, 101.8, 4, 64.2, 200f, wezen("snor"))
         .acteur("patguh", E2SponsguhFeature.PATGUH, 103.4, 4, 64.6, 200f, wezen("snor"));
        // Every monster starts 3 blocks further out than its end point, along the line from the
        // centre (105.7, 57.6).
        for (int i = 0; i < MONSTER.length; i++) {
            final double[] m = MONSTER[i];
            // start 3 blokken verder van het midden (105.7, 57.6) af dan de eindpositie
            final double dx = m[0] - 105.7, dz = m[1] - 57.6;
            // Math.max keeps d at 0.1 or more, so a monster whose end point is the centre does not
            // divide by zero. Example for monster 1 at (103.6, 58.4): dx -2.1, dz 0.8, d 2.247,
            // start (100.80, 59.47).
            final double d = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
            s.acteur("monster_" + (i + 1), E2SponsguhFeature.LOOPGRAAFMONSTER,
                    m[0] + dx / d * 3, 4, m[1] + dz / d * 3, (float) m[2], wezen((int) m[3], false, 1f));
        }

        s.b.zwart(0, 12);
        s.cam(0, 100, 6.4, 66.8, 104.5, 5, 59.5)
         .cam(64, 101, 6, 64, 105, 5, 57.5)
         .geluid(4, () -> SoundEvents.AMBIENT_CAVE.value(), 0.7f, 0.8f)
         .loop("sponsguh", 4, 64, 104.8, 4, 57.6)
         .loop("speler", 4, 64, 105.7, 4, 57)
         .loop("patguh", 4, 64, 106.7, 4, 58)
         .zeg(14, "sponsguh", "donker", 50)
         .anim("sponsguh", 14, "praat");
        // Between ticks 40 and 100 all six move in from their start points to their end points.
        for (int i = 0; i < MONSTER.length; i++) s.loop("monster_" + (i + 1), 40, 100, MONSTER[i][0], 4, MONSTER[i][1]);
        s.knip(66, 103.2, 5.4, 60.6, 104, 5.1, 57.8)
         .zeg(70, "patguh", "hand", 36)
         .anim("patguh", 70, "praat")
         .kijk("sponsguh", 106, 103.6, 5.8, 58.4).anim("sponsguh", 108, "schrik");
        // de monsters brullen
        s.knip(112, 105.7, 10.5, 64.5, 105.7, 4.5, 56.5)
         .geluid(112, E2SponsguhFeature.MONSTER_BRUL, 1f, 0.8f)
         .geluid(118, E2SponsguhFeature.MONSTER_BRUL, 1f, 0.6f)
         .anim("sponsguh", 114, "schrik").anim("patguh", 114, "schrik").anim("speler", 114, "spring");
        // Shake from tick 112, for 24 ticks, at the same moment as the first roar.
        s.b.schud(112, 1f, 24);
        // The roars are spread 2 ticks apart, from tick 112 for monster 1 to tick 122 for monster
        // 6.
        for (int i = 0; i < MONSTER.length; i++) s.anim("monster_" + (i + 1), 112 + i * 2, "brul");
        s.knip(138, 107.2, 5.1, 55.0, 105, 4.9, 57.6)
         .zeg(140, "sponsguh", "mannen", 60)
         .anim("sponsguh", 140, "praat");
        // de monsters schuiven een kwart dichter naar het midden
        s.knip(205, 105.7, 8, 62.5, 105.7, 5, 56.5);
        // A quarter of the way to the centre: monster 1 goes from (103.6, 58.4) to (104.125,
        // 58.2).
        for (int i = 0; i < MONSTER.length; i++) {
            final double[] m = MONSTER[i];
            s.loop("monster_" + (i + 1), 205, 230, m[0] + (105.7 - m[0]) * 0.25, 4, m[1] + (57.6 - m[1]) * 0.25);
        }
        // het lied: lengte komt van SpAudio, zingen en wiegen worden daarop uitgezet
        final int opdrol = 244;
        s.anim("monster_1", opdrol, "zing");
        // SpAudio.lied is handed the builder and the start tick; its return value is used below as
        // the song length in ticks for every timed step.
        final int lied = SpAudio.lied(s.b, "monsters", opdrol);
        for (int i = 0; i < MONSTER.length; i++) {
            s.anim("monster_" + (i + 1), opdrol + 4 + i * 3, "zing");
            // Sway starts 60 ticks into the song and repeats every 80 ticks while it lasts; each
            // monster is 5 ticks behind the one before. With lied 300: w is 304, 384 and 464. A
            // song of 60 ticks or shorter gets no sway.
            for (int w = opdrol + 60; w < opdrol + lied; w += 80)
                s.anim("monster_" + (i + 1), w + i * 5, "wieg");
        }
        // Integer division: with lied 300 Sponsguh cheers at tick 394 and Patguh at 404.
        s.anim("sponsguh", opdrol + lied / 2, "juich").anim("patguh", opdrol + lied / 2 + 10, "juich");
        // camera draait in drie stappen rond de groep tijdens het lied
        s.cam(opdrol, 111, 6, 61, 105.7, 5, 56.5)
         .cam(opdrol + lied / 3, 111.5, 6.5, 51.5, 105.7, 5, 57)
         .cam(opdrol + 2 * lied / 3, 100, 6.5, 51, 105.7, 5, 57)
         .cam(opdrol + lied, 99.5, 7, 61.5, 105.7, 5, 57);
        // A cloud of notes over the group every 40 ticks for as long as the song lasts.
        for (int n = opdrol; n < opdrol + lied; n += 40)
            s.deeltjes(n, ParticleTypes.NOTE, 105.7, 7, 57.5, 6, 3);
        // The closing lines begin 8 ticks after the song, with a cut 2 ticks earlier.
        final int e = opdrol + lied + 8;
        s.knip(e - 2, 107.2, 5.1, 55.0, 105, 4.9, 57.6)
         .zeg(e, "patguh", "mooi", 36)
         .anim("patguh", e, "praat")
         .zeg(e + 40, "sponsguh", "dank", 55)
         .anim("sponsguh", e + 40, "juich");
        for (int i = 0; i < MONSTER.length; i++) s.anim("monster_" + (i + 1), e + 44 + i * 2, "juich");
        // Replaces the 600 ticks given to the builder: the length follows the song, for example
        // lied 300 gives e 552 and a length of 662.
        s.b.duur(e + 110);
        return s.b.registreer();
    }

    // ===== dennis_snor ----------------------------------------------------------------------------------------
    private static Cutscene dennisSnor() {
        // 770 ticks long; both moustache actors start with the "snor" look.
        final SceneBuilder s = new SceneBuilder("dennis_snor", 770, "loopgraaf_rand_oost", new BlockPos(129, 22, 50));
        s.b.verbergEcht(18).speler(s.toLocal(132.5, 22, 50.5), -90f);
        s.acteur("sponsguh", E2SponsguhFeature.SPONSGUH, 131.6, 22, 49, -90f, wezen("snor"))
         .acteur("patguh", E2SponsguhFeature.PATGUH, 131.6, 22, 52, -90f, wezen("snor"))
         .acteurWeg("patguh_kaal", E2SponsguhFeature.PATGUH, 131.6, 52, -90f, wezen())
         .acteur("dennis", E2SponsguhFeature.DENNIS_MIKA, 153.5, 17, 45.5, 90f, wezen(-1, true, 1.0))
         .acteurWeg("snor", ITEM, 132.1, 52, 0f, ding("guhs:einde2_sp_d2_weg_snor", 0.45f));

        // The screen is black for the first 10 ticks.
        s.b.zwart(0, 10);
        // Dennis komt aanrijden
        s.cam(0, 137, 23.4, 54, 132, 23, 50.5)
         .cam(50, 136.5, 23.2, 53.5, 132, 23, 50.5)
         .zeg(12, "sponsguh", "gehaald", 42)
         .anim("sponsguh", 12, "juich")
         .knip(56, 130, 24, 47.5, 146, 19.5, 48)
         .geluid(56, E2SponsguhFeature.MOBIEL_MOTOR, 1f, 0.6f)
         .geluid(80, E2SponsguhFeature.MOBIEL_MOTOR, 1f, 0.7f)
         .anim("dennis", 56, "rij")
         .loop("dennis", 58, 76, 147.5, 18, 47.5)
         .loop("dennis", 76, 92, 141.5, 20, 49.5)
         .loop("dennis", 92, 106, 137.5, 21, 50.5)
         .anim("dennis", 100, "remmen")
         .geluid(102, () -> SoundEvents.GRINDSTONE_USE, 0.8f, 0.7f)
         .kijk("dennis", 108, 131.8, 23, 50.5);
        // Dennis has stopped at tick 106 and faces the group at 108, just before this cut.
        s.knip(110, 134.6, 23.3, 48.4, 131.8, 23, 50.3)
         .zeg(112, "sponsguh", "oei", 50)
         .anim("sponsguh", 112, "praat");
        // Dennis bekijkt de twee
        s.knip(165, 134.2, 22.9, 52.4, 137.5, 22.8, 50.5)
         .kijk("dennis", 170, 131.6, 23, 49)
         .kijk("dennis", 192, 131.6, 23.3, 52)
         .kijk("dennis", 214, 132.5, 23.5, 50.5)
         .geluid(172, E2SponsguhFeature.MIKA_BROM, 0.8f, 0.8f)
         .zeg(222, "dennis", "zoek", 56)
         .anim("dennis", 222, "praat");
        s.knip(280, 134, 22.7, 48, 131.6, 22.9, 49.2)
         .zeg(282, "sponsguh", "keurig", 46)
         .anim("sponsguh", 282, "praat");
        s.knip(330, 133.8, 23, 53.3, 131.6, 23.2, 52)
         .zeg(332, "patguh", "keurig2", 28)
         .anim("patguh", 332, "trots");
        s.knip(362, 134.2, 22.9, 52.4, 137.5, 22.8, 50.5)
         .zeg(364, "dennis", "dag", 52)
         .anim("dennis", 364, "praat");
        // Dennis rijdt achter de twee langs
        s.knip(418, 136.5, 23.6, 55, 131, 22.8, 51.5)
         .geluid(418, E2SponsguhFeature.MOBIEL_MOTOR, 0.9f, 0.9f)
         .loop("dennis", 418, 440, 134.5, 22, 53)
         .loop("dennis", 440, 462, 130, 22, 53)
         .loop("dennis", 462, 476, 128.6, 22, 51.2)
         .kijk("sponsguh", 430, 133, 23, 53).kijk("patguh", 430, 133, 23, 53.5)
         .kijk("sponsguh", 456, 129, 23, 53).kijk("patguh", 456, 129, 23, 53);
        // Patguh looks toward the spot where Dennis passed before the sneeze.
        s.knip(478, 134.2, 23.3, 53.4, 131.7, 23.3, 52)
         .kijk("patguh", 478, 134, 23.4, 53)
         .zeg(480, "patguh", "nies", 26)
         .anim("patguh", 480, "nies");
        // Patguh niest zijn snor weg: ingewisseld voor de kale versie, de snor valt op de grond
        s.uit("patguh", 506, 131.6, 52).in("patguh_kaal", 506, 131.6, 22, 52).kijk("patguh_kaal", 507, 134, 23.4, 53)
         .in("snor", 506, 132.1, 23.15, 52).loop("snor", 507, 520, 132.9, 22.05, 52.4)
         .deeltjes(506, ParticleTypes.CLOUD, 132.1, 23.2, 52, 8, 0.15)
         .geluid(506, () -> SoundEvents.WOOL_BREAK, 1f, 1.4f)
         .geluid(519, () -> SoundEvents.WOOL_FALL, 0.8f, 1.2f);
        // Two cuts close together: first the fallen snor, then Patguh's face.
        s.knip(522, 133.6, 22.9, 53.2, 132.9, 22.1, 52.4)
         .knip(548, 134.2, 23.3, 53.4, 131.7, 23.3, 52)
         .anim("patguh_kaal", 550, "schrik")
         .kijk("sponsguh", 552, 131.6, 23.2, 52).kijk("patguh_kaal", 552, 131.6, 23, 49);
        // Dennis stops again at tick 574 and turns his head in three steps toward the group.
        s.knip(572, 130.8, 23.6, 55.2, 128.7, 23, 51.3)
         .anim("dennis", 574, "remmen")
         .geluid(574, () -> SoundEvents.GRINDSTONE_USE, 1f, 0.55f)
         .kijk("dennis", 586, 128.6, 23, 54.5).kijk("dennis", 600, 130, 23, 53.5).kijk("dennis", 614, 132, 23, 51);
        s.knip(612, 130.6, 23.2, 50.9, 128.7, 23.1, 51.3)
         .zeg(622, "dennis", "vierkant", 30)
         .zeg(656, "dennis", "ster", 30)
         .anim("dennis", 656, "praat")
         .geluid(654, SpAudio.geluid("stinger.mislukt"), 0.8f, 0.7f);
        // The "rennen" line starts the escape that follows at tick 720.
        s.knip(690, 135, 23, 50.6, 131.8, 23, 50.6)
         .zeg(692, "sponsguh", "rennen", 24)
         .anim("sponsguh", 692, "rennen")
         .anim("patguh_kaal", 692, "schrik");
        // wegrennen, Dennis rijdt erachteraan, dan naar zwart
        s.cam(720, 130, 25, 47, 138, 21.5, 50.5)
         .loop("sponsguh", 720, 760, 140.5, 20, 49.8).loop("speler", 722, 760, 141.5, 20, 50.5)
         .loop("patguh_kaal", 724, 762, 140.6, 20, 51.4)
         .geluid(724, E2SponsguhFeature.MOBIEL_MOTOR, 1f, 1.25f)
         .anim("dennis", 724, "rij").kijk("dennis", 724, 140, 22, 50.5)
         .b.zwart(748, 770);
        return s.b.registreer();
    }

    // ===== laars ----------------------------------------------------------------------------------------------
    private static Cutscene laars() {
        // 336 ticks long and no black opening; it goes on from the run at the end of dennis_snor.
        final SceneBuilder s = new SceneBuilder("laars", 336, LAARS_ANKER, new BlockPos(166, 14, 42));
        s.b.verbergEcht(16).speler(s.toLocal(158.5, 15, 42.5), -90f);
        s.acteur("sponsguh", E2SponsguhFeature.SPONSGUH, 157.6, 15, 41.2, -90f, wezen("snor"))
         .acteur("patguh_kaal", E2SponsguhFeature.PATGUH, 157.8, 15, 43.8, -90f, wezen())
         .acteur("dennis", E2SponsguhFeature.DENNIS_MIKA, 149.5, 17, 45, -90f, wezen(-1, true, 1.0))
         .acteurWeg("dennis_plat", E2SponsguhFeature.DENNIS_MIKA, 162.5, 42.5, 90f, wezen())
         .acteur("laars", ITEM, 162.5, 44, 42.5, 0f, ding("minecraft:netherite_boots", 6.5f));

        // In the first ticks the group runs toward the boot spot while Dennis chases them to
        // exactly (162.5, 14, 42.5), where the boot lands.
        s.cam(0, 173, 16.8, 46, 161, 15, 42.5)
         .cam(44, 172, 16.6, 45.6, 162.5, 15, 42.5)
         .loop("sponsguh", 0, 40, 168.4, 14, 41)
         .loop("speler", 0, 40, 169.5, 14, 42.5)
         .loop("patguh_kaal", 0, 42, 168.6, 14, 44)
         .anim("sponsguh", 0, "rennen")
         .anim("dennis", 0, "rij").geluid(0, E2SponsguhFeature.MOBIEL_MOTOR, 1f, 1.2f)
         .loop("dennis", 0, 48, 162.5, 14, 42.5)
         .geluid(36, () -> SoundEvents.FIREWORK_ROCKET_LAUNCH, 1f, 0.5f)
         .deeltjes(44, ParticleTypes.SQUID_INK, 162.5, 14.1, 42.5, 24, 0.9)
         // de laars valt op Dennis, die wordt ingewisseld voor de platte versie
         .loop("laars", 42, 56, 162.5, 16.6, 42.5)
         .geluid(56, () -> SoundEvents.ANVIL_LAND, 1f, 0.6f)
         .deeltjes(56, ParticleTypes.CLOUD, 162.5, 14.4, 42.5, 40, 1.2)
         .uit("dennis", 56, 162.5, 42.5).in("dennis_plat", 56, 162.5, 14, 42.5)
         .anim("dennis_plat", 57, "plat")
         .anim("sponsguh", 58, "schrik").anim("patguh_kaal", 58, "schrik")
         .kijk("sponsguh", 60, 162.5, 15, 42.5).kijk("patguh_kaal", 60, 162.5, 15, 42.5).kijk("speler", 60, 162.5, 15, 42.5);
        // The shake starts at tick 56, the landing tick of the boot.
        s.b.schud(56, 1.3f, 14);
        // From tick 76 to 104 the boot goes back up to y 44, where it started.
        s.knip(70, 166, 15.6, 44.2, 162.5, 14.6, 42.5)
         .loop("laars", 76, 104, 162.5, 44, 42.5)
         .zeg(110, "dennis_plat", "au", 56)
         .anim("dennis_plat", 110, "plat");
        // Flat Dennis crawls away between ticks 170 and 260, while the others talk.
        s.loop("dennis_plat", 170, 260, 152.5, 17, 45.5);
        s.knip(168, 171, 15.6, 44.6, 168.5, 15, 42.3)
         .zeg(172, "patguh_kaal", "voet", 40)
         .anim("patguh_kaal", 172, "praat")
         .zeg(216, "sponsguh", "laars", 60)
         .anim("sponsguh", 216, "praat")
         .kijk("sponsguh", 216, 184, 20, 31)
         .cam(216, 171, 15.6, 44.6, 168.5, 15, 42.3)
         .cam(276, 170.5, 16, 45.5, 184, 22, 30)
         .kijk("patguh_kaal", 276, 184, 20, 31).kijk("speler", 276, 184, 20, 31)
         .zeg(280, "patguh_kaal", "sleutelhanger", 44)
         .anim("patguh_kaal", 280, "juich");
        return s.b.registreer();
    }

    // ===== cycloop --------------------------------------------------------------------------------------------
    private static Cutscene cycloop() {
        // Same anchor and fallback as sproeier, so both scenes have the same origin and share the
        // droogtafel coordinates.
        final SceneBuilder s = new SceneBuilder("cycloop", 700, "droogtafel", new BlockPos(184, 14, 16));
        s.b.verbergEcht(16).speler(s.toLocal(184.5, 14, 29.5), 180f);
        s.acteur("sponsguh", E2SponsguhFeature.SPONSGUH, 183.4, 14, 29.2, 180f, wezen("snor"))
         .acteur("patguh_kaal", E2SponsguhFeature.PATGUH, 185.6, 14, 29.4, 180f, wezen())
         .acteurWeg("sponsguh_droog", E2SponsguhFeature.SPONSGUH, 183.5, 16.5, 90f, wezen(-1, false, 0.85, "snor", "droog"))
         .acteurWeg("patguh_droog", E2SponsguhFeature.PATGUH, 185.5, 16.5, -90f, wezen(-1, false, 0.85, "droog"))
         .acteurWeg("cycloop", E2SponsguhFeature.CYCLOOP_MIKA, 178.5, 17.5, 0f, wezen())
         .acteur("kroon", ITEM, 184.5, 15.25, 25.5, 0f, ding("minecraft:golden_helmet", 0.55f))
         .acteurWeg("traan", ITEM, 185.6, 16.45, 0f, ding("minecraft:ghast_tear", 0.3f));

        // The screen is black for the first 14 ticks.
        s.b.zwart(0, 14);
        s.cam(0, 188.5, 17.6, 29.5, 182, 15, 23.5)
         .cam(18, 188.2, 17.4, 29.2, 181.5, 15, 23)
         .loop("sponsguh", 0, 60, 183.3, 14, 27.3).loop("speler", 0, 60, 184.5, 14, 27.6)
         .loop("patguh_kaal", 0, 60, 185.7, 14, 27.5)
         .knip(20, 179, 15.8, 24, 175.5, 15.3, 21.5)
         .cam(86, 178.6, 15.6, 23.4, 176.5, 15.2, 21.4)
         .zeg(22, "sponsguh", "souvenirs", 64)
         .anim("sponsguh", 22, "praat");
        // The crown sits at (184.5, 15.25, 25.5), the same spot used in sproeier where it is
        // picked up.
        s.knip(88, 184.5, 15.9, 27.2, 184.5, 15.3, 25.5)
         .deeltjes(90, ParticleTypes.END_ROD, 184.5, 15.6, 25.5, 8, 0.2)
         .geluid(90, () -> SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1f)
         .zeg(92, "patguh_kaal", "kroon", 44)
         .anim("patguh_kaal", 92, "juich");
        s.knip(138, 186.6, 15.4, 28.8, 184, 15.2, 27.4)
         .zeg(140, "sponsguh", "plankmika", 60)
         .anim("sponsguh", 140, "praat");
        // de cycloop stampt binnen
        s.geluid(202, () -> SoundEvents.IRON_GOLEM_STEP, 1f, 0.6f).geluid(216, () -> SoundEvents.IRON_GOLEM_STEP, 1f, 0.6f).geluid(230, () -> SoundEvents.IRON_GOLEM_STEP, 1f, 0.55f);
        // The cyclops comes up at tick 200 and walks in until tick 240.
        s.in("cycloop", 200, 178.5, 14, 17.5)
         .loop("cycloop", 201, 240, 182.4, 14, 23)
         .kijk("cycloop", 241, 184.5, 15, 27.5)
         .anim("sponsguh", 232, "schrik").anim("patguh_kaal", 232, "schrik").anim("speler", 232, "spring")
         .kijk("sponsguh", 232, 182.4, 16, 23).kijk("patguh_kaal", 232, 182.4, 16, 23).kijk("speler", 232, 182.4, 16, 23)
         .knip(232, 184.9, 14.5, 26.4, 182.4, 16.2, 23).zeg(244, "cycloop", "nieuw", 58)
         .anim("cycloop", 244, "praat");
        // Each shake lasts 6 ticks; the last one is a little stronger.
        s.b.schud(202, 0.4f, 6).schud(216, 0.4f, 6).schud(230, 0.5f, 6);
        // de cycloop grijpt de drie en zet ze bij de droogtafel
        s.anim("cycloop", 304, "grijp").zeg(306, "sponsguh", "help", 44).anim("sponsguh", 306, "schrik");
        // Each captive is carried in two legs: up and over to z 22 by tick 332, then down to the
        // table by tick 352.
        s.knip(312, 188, 17.2, 21.5, 184, 15.2, 19.5).cam(352, 187.6, 16.8, 20, 184, 15.2, 17)
         .loop("sponsguh", 312, 332, 183.5, 16.2, 22).loop("sponsguh", 332, 352, 183.5, 15, 16.5)
         .loop("patguh_kaal", 312, 332, 185.5, 16.2, 22).loop("patguh_kaal", 332, 352, 185.5, 15, 16.5)
         .loop("speler", 312, 332, 184.5, 15.2, 22).loop("speler", 332, 352, 184.5, 14, 18.5)
         .loop("cycloop", 312, 352, 182, 14, 18)
         .kijk("cycloop", 353, 184.5, 15, 16.5);
        // de lamp gaat aan
        s.geluid(358, () -> SoundEvents.LEVER_CLICK, 1f, 0.8f)
         .deeltjes(360, ParticleTypes.FLAME, 184.5, 17.8, 16.5, 10, 0.2)
         .deeltjes(360, ParticleTypes.WHITE_ASH, 184.5, 16.2, 16.5, 30, 0.6)
         .geluid(362, () -> SoundEvents.FURNACE_FIRE_CRACKLE, 1f, 1f)
         .knip(364, 180.5, 15.9, 19.2, 182, 15.9, 18).zeg(366, "cycloop", "lamp", 60).anim("cycloop", 366, "lach")
         .loop("cycloop", 430, 480, 192.5, 14, 27.5)
         // de twee worden ingewisseld voor hun gedroogde versie
         .knip(438, 185.9, 16.4, 18.3, 184.5, 15.3, 16.5)
         .uit("sponsguh", 440, 183.5, 16.5).in("sponsguh_droog", 440, 183.5, 15, 16.5)
         .uit("patguh_kaal", 440, 185.5, 16.5).in("patguh_droog", 440, 185.5, 15, 16.5)
         .deeltjes(440, ParticleTypes.WHITE_ASH, 184.5, 15.5, 16.5, 30, 0.7)
         .geluid(440, () -> SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.6f)
         .zeg(444, "sponsguh_droog", "knisperig", 56)
         .zeg(504, "patguh_droog", "huilen", 46);
        // de traan valt
        s.knip(550, 186.6, 15.8, 17.6, 185.6, 15.3, 16.5)
         .deeltjes(552, ParticleTypes.FALLING_WATER, 185.6, 15.5, 16.4, 3, 0.02)
         .in("traan", 556, 185.6, 15.35, 16.45)
         .geluid(556, () -> SoundEvents.POINTED_DRIPSTONE_DRIP_WATER, 1f, 1.2f)
         .zeg(562, "sponsguh_droog", "traan", 56)
         .cam(562, 186.6, 15.8, 17.6, 185.6, 15.3, 16.5)
         .cam(616, 186.4, 16.2, 18, 187.5, 15.4, 14.3)
         .zeg(622, "patguh_droog", "stopcontact", 66);
        // The scene ends on the socket shot at tick 616, the point where sproeier starts.
        return s.b.registreer();
    }

    // ===== sproeier -------------------------------------------------------------------------------------------
    // blokposities van de sproeiers
    static final int[][] SPROEIERS = { {184,18,18},{176,18,16},{192,18,16},{176,18,26},{192,18,26},{185,18,23} };

    // per souvenir-guh: x, z en soort
    private static final double[][] SOUVENIR_GUHS = {
        {178.5,22.6,0},{190.5,22.6,1},{179.5,26.5,2},{189.5,26.5,3},{181.5,28.6,4},{187.5,28.6,5}};

    private static Cutscene sproeier() {
        // Same anchor and fallback as cycloop, so the dried pair and the cyclops start where that
        // scene left them.
        final SceneBuilder s = new SceneBuilder("sproeier", 700, "droogtafel", new BlockPos(184, 14, 16));
        s.b.verbergEcht(16).speler(s.toLocal(184.5, 14, 18.6), 180f);
        // The cyclops starts at (192.5, 14, 27.5), the end point of its walk at ticks 430 to 480
        // in cycloop.
        s.acteur("sponsguh_droog", E2SponsguhFeature.SPONSGUH, 183.5, 15, 16.5, 90f, wezen(-1, false, 0.85, "snor", "droog"))
         .acteur("patguh_droog", E2SponsguhFeature.PATGUH, 185.5, 15, 16.5, -90f, wezen(-1, false, 0.85, "droog"))
         .acteurWeg("sponsguh", E2SponsguhFeature.SPONSGUH, 183.5, 16.5, 0f, wezen("snor"))
         .acteurWeg("patguh_kaal", E2SponsguhFeature.PATGUH, 185.5, 16.5, 0f, wezen())
         .acteur("cycloop", E2SponsguhFeature.CYCLOOP_MIKA, 192.5, 14, 27.5, 90f, wezen())
         .acteur("kroon", ITEM, 184.5, 15.25, 25.5, 0f, ding("minecraft:golden_helmet", 0.55f))
         .acteur("traan", ITEM, 187.5, 14.15, 14.9, 0f, ding("minecraft:ghast_tear", 0.3f));
        // de souvenir-guhs wachten ondergronds
        for (int i = 0; i < SOUVENIR_GUHS.length; i++) {
            final double[] sg = SOUVENIR_GUHS[i];
            s.acteurWeg("guh" + (i + 1), E2SponsguhFeature.BIKINIBODEM_GUH, sg[0], sg[1], 180f, wezen((int) sg[2], false, 1.0));
        }

        // de traan rolt in het stopcontact, vonken lopen naar de sproeier
        s.cam(0, 187.5, 15.4, 16.6, 187.5, 15, 14.3)
         .loop("traan", 0, 16, 187.5, 15.35, 14.4)
         .geluid(16, () -> SoundEvents.FIRE_EXTINGUISH, 0.8f, 1.4f)
         .uit("traan", 18, 187.5, 14.5)
         .deeltjes(20, ParticleTypes.ELECTRIC_SPARK, 187.5, 15.5, 14.3, 20, 0.2)
         .geluid(20, () -> SoundEvents.REDSTONE_TORCH_BURNOUT, 1f, 1f)
         .deeltjes(26, ParticleTypes.ELECTRIC_SPARK, 187.5, 16.5, 14.5, 10, 0.15)
         .deeltjes(30, ParticleTypes.ELECTRIC_SPARK, 187.5, 17.5, 14.5, 10, 0.15)
         .deeltjes(34, ParticleTypes.ELECTRIC_SPARK, 187.5, 18.4, 15.5, 10, 0.15)
         .deeltjes(38, ParticleTypes.ELECTRIC_SPARK, 186.5, 18.4, 16.5, 10, 0.15)
         .deeltjes(42, ParticleTypes.ELECTRIC_SPARK, 185.5, 18.4, 16.5, 10, 0.15)
         .cam(20, 187.5, 15.4, 16.6, 187.5, 15, 14.3)
         .cam(44, 186.5, 16, 19, 184.5, 18, 16.5)
         .geluid(46, () -> SoundEvents.GLASS_BREAK, 1f, 1.2f)
         .deeltjes(46, ParticleTypes.LARGE_SMOKE, 184.5, 17.6, 16.5, 20, 0.3)
         .deeltjes(46, ParticleTypes.ELECTRIC_SPARK, 184.5, 17.6, 16.5, 30, 0.4);
        // The shake starts at tick 46, when the lamp breaks.
        s.b.schud(46, 0.7f, 10);
        // de sproeiers gaan aan; elke derde keer ook spetters op de vloer
        for (int n = 56; n <= 640; n += 8) {
            for (int[] sp : SPROEIERS) {
                s.deeltjes(n, ParticleTypes.FALLING_WATER, sp[0] + 0.5, 17.7, sp[2] + 0.5, 18, 0.7);
                if (n % 24 == 8) s.deeltjes(n, ParticleTypes.SPLASH, sp[0] + 0.5, 14.2, sp[2] + 0.5, 10, 0.8);
            }
        }
        // The rain sound is started roughly every 100 ticks across the sprinkler run.
        s.geluid(56, () -> SoundEvents.WEATHER_RAIN, 1f, 1.2f).geluid(150, () -> SoundEvents.WEATHER_RAIN, 1f, 1.2f).geluid(250, () -> SoundEvents.WEATHER_RAIN, 1f, 1.2f)
                .geluid(350, () -> SoundEvents.WEATHER_RAIN, 1f, 1.2f).geluid(450, () -> SoundEvents.WEATHER_RAIN, 1f, 1.2f).geluid(550, () -> SoundEvents.WEATHER_RAIN, 1f, 1.2f);

        // de gedroogde versies worden weer nat ingewisseld
        s.knip(60, 185.9, 16.4, 18.3, 184.5, 15.3, 16.5)
         .uit("sponsguh_droog", 66, 183.5, 16.5).in("sponsguh", 66, 183.5, 15, 16.5)
         .uit("patguh_droog", 66, 185.5, 16.5).in("patguh_kaal", 66, 185.5, 15, 16.5)
         .deeltjes(66, ParticleTypes.SPLASH, 184.5, 15.6, 16.5, 40, 0.8)
         .geluid(66, () -> SoundEvents.GENERIC_SPLASH, 1f, 1.3f)
         .loop("sponsguh", 70, 84, 182.6, 14, 18)
         .loop("patguh_kaal", 72, 86, 186.4, 14, 18)
         .kijk("sponsguh", 86, 184.5, 15.5, 18.6)
         .kijk("patguh_kaal", 86, 184.5, 15.5, 18.6)
         .zeg(72, "sponsguh", "water", 40)
         .anim("sponsguh", 72, "juich")
         .zeg(116, "patguh_kaal", "ster", 40)
         .anim("patguh_kaal", 116, "juich");

        // de souvenir-guhs komen tot leven
        s.knip(158, 184.5, 17.4, 19.4, 184.5, 15, 25.5);
        // The guhs appear 3 ticks apart, from tick 160 to 175; each one looks 2 ticks after it
        // appears, cheers after 6 and starts dancing at 210 + 4i.
        for (int i = 0; i < SOUVENIR_GUHS.length; i++) {
            final double[] sg = SOUVENIR_GUHS[i];
            s.in("guh" + (i + 1), 160 + i * 3, sg[0], 14, sg[1]).deeltjes(160 + i * 3, ParticleTypes.SPLASH, sg[0], 14.6, sg[1], 16, 0.4).deeltjes(160 + i * 3, ParticleTypes.BUBBLE_POP, sg[0], 15, sg[1], 10, 0.4)
                    .kijk("guh" + (i + 1), 162 + i * 3, 184.5, 15, 18.6).anim("guh" + (i + 1), 166 + i * 3, "juich").anim("guh" + (i + 1), 210 + i * 4, "dans");
        }
        s.geluid(160, () -> SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 1f, 1f).geluid(166, () -> SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 1f, 1.3f).zeg(170, "guh1", "leven", 50);
        // de cycloop loopt onder een sproeier en wordt nat
        s.loop("cycloop", 222, 250, 186, 14, 21.5)
         .anim("cycloop", 250, "schrik").geluid(250, () -> SoundEvents.GENERIC_SPLASH, 1f, 0.8f)
         .loop("cycloop", 250, 262, 186.3, 13.6, 21.4).anim("cycloop", 252, "nat").knip(248, 188.6, 15.2, 19.4, 186.2, 15.4, 21.5).zeg(264, "cycloop", "nat", 56)
         .kijk("sponsguh", 250, 186.2, 15.5, 21.5).kijk("patguh_kaal", 250, 186.2, 15.5, 21.5)
         .knip(322, 185.4, 15.4, 20, 186.4, 15, 18).zeg(324, "patguh_kaal", "ik", 40).anim("patguh_kaal", 324, "praat");
        // Only guh1 walks to the wet cyclops.
        s.loop("guh1", 368, 396, 185, 14, 21)
         .kijk("guh1", 397, 186.3, 15, 21.4)
         .knip(396, 188.6, 15.2, 19.4, 186, 15, 21.3).zeg(400, "cycloop", "handdoek", 40).anim("cycloop", 400, "praat");
        // Sponsguh haalt de kroon op
        s.loop("sponsguh", 444, 456, 181.8, 14, 23).loop("sponsguh", 456, 470, 181.8, 14, 26.8).loop("sponsguh", 470, 486, 184.5, 14, 26.7)
                .loop("patguh_kaal", 444, 466, 186.6, 14, 22.5).loop("patguh_kaal", 466, 490, 186.4, 14, 27.6)
                .loop("speler", 450, 470, 186.3, 14, 22.5).loop("speler", 470, 490, 186.3, 14, 27.8)
                .kijk("sponsguh", 487, 184.5, 15.5, 25.5).loop("kroon", 488, 500, 184.5, 15.75, 26.7).kijk("sponsguh", 501, 184.5, 15.5, 29.4)
                .knip(486, 184.5, 15.3, 29.4, 184.5, 15.3, 26.5).deeltjes(500, ParticleTypes.END_ROD, 184.5, 16, 26.7, 16, 0.3)
                .geluid(500, () -> SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1f).geluid(506, () -> SoundEvents.AMETHYST_BLOCK_CHIME, 1f, 1.3f)
        .zeg(504, "sponsguh", "kroon", 60).anim("sponsguh", 504, "juich")
        .zeg(566, "patguh_kaal", "thuis", 54).anim("patguh_kaal", 566, "praat")
        .zeg(622, "sponsguh", "pier", 54).anim("sponsguh", 622, "praat")
        .cam(676, 184.5, 17.6, 30, 184.5, 15, 24);
        // The closing cheers run 2 ticks apart, from tick 676 to 686, inside the 700-tick length.
        for (int i = 0; i < SOUVENIR_GUHS.length; i++) s.anim("guh" + (i + 1), 676 + i * 2, "juich");
        return s.b.registreer();
    }
}
