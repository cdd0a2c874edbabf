/*
 * Defines the twenty-four cutscenes of the water chapter, stores them in public static fields that
 * registreer fills and alle lists. Each private factory method creates a SceneBuilder with a name,
 * a length in ticks and an anchor point, spawns its actors, appends timed camera keys, walks,
 * looks, animations, lines, sounds, particles, shakes and black screens, and ends by calling
 * klaar. SceneBuilder subtracts its anchor from every position before forwarding it to
 * Cutscene.Builder, so factories write world coordinates, except those built with rel, whose
 * anchor is zero. The static helpers blok, ding, tekst, soort, houding and koi return NBT-writing
 * consumers that factories pass as the nbt argument of acteur. registreer must run before alle,
 * because the fields start out null.
 */
package nl.qualero.guhs.feature.einde2.h2water;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.balto.BaltoFeature;
import nl.qualero.guhs.feature.einde2.appa.E2AppaFeature;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.castschurk.E2CastSchurkFeature;
import nl.qualero.guhs.feature.einde2.geestwezens.E2GeestWezensFeature;
import nl.qualero.guhs.feature.landdiertjes.LanddiertjesFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.registry.ModEntities;

/** De cutscenes van hoofdstuk 2 (water) van einde 2. */
public final class E2H2WaterScenes {

    /**
     * Each field stays null until registreer assigns the Cutscene returned by the matching
     * factory's klaar call; alle returns them in this same declaration order.
     */
    public static Cutscene AANKOMST,
            PAKGUH,
            BLAUWE_GEEST,
            MAANVIS,
            GEEST_REIS,
            KOH,
            LA_WOEDE,
            YUE_MAAN,
            GOLF,
            STORM,
            TEAM,
            KNIPOOG_BALTO,
            KNIPOOG_SJOKKEL,
            WELKOM,
            LES_ZWEEP,
            LES_GOLF,
            LES_IJSBRUG,
            OTTERS,
            MAANFEEST,
            PALEIS,
            KADE,
            VIS_AAN_BOORD,
            GEEST_AANKOMST,
            KOH_RAAD;

    /** Roze nevel-deeltjes. */
    static final ParticleOptions ROZE_NEVEL = new DustParticleOptions(0xFF8AD2, 3.0F);
    private static final double FY = 100.0;

    /**
     * Private so the class is never instantiated; every member is static or a nested helper type.
     */
    private E2H2WaterScenes() {}

    public static List<Cutscene> alle() {
        // List.of throws NullPointerException on a null element, so calling this before registreer
        // fails outright instead of returning a partial list.
        return List.of(AANKOMST, PAKGUH, BLAUWE_GEEST, MAANVIS, GEEST_REIS, KOH, LA_WOEDE, YUE_MAAN,
                GOLF, STORM, TEAM, KNIPOOG_BALTO, KNIPOOG_SJOKKEL, WELKOM, LES_ZWEEP, LES_GOLF,
                LES_IJSBRUG, OTTERS, MAANFEEST, PALEIS, KADE, VIS_AAN_BOORD, GEEST_AANKOMST, KOH_RAAD);
    }

    /**
     * Builds and registers each scene exactly once by calling its factory, and stores the results
     * in the public fields in the order alle lists them.
     */
    static void registreer() {
        AANKOMST = aankomst();
        PAKGUH = pakguh();
        BLAUWE_GEEST = blauweGeest();
        MAANVIS = maanvis();
        GEEST_REIS = geestReis();
        KOH = koh();
        LA_WOEDE = laWoede();
        YUE_MAAN = yueMaan();
        GOLF = golf();
        STORM = storm();
        TEAM = team();
        KNIPOOG_BALTO = knipoogBalto();
        KNIPOOG_SJOKKEL = knipoogSjokkel();
        WELKOM = welkom();
        LES_ZWEEP = lesZweep();
        LES_GOLF = lesGolf();
        LES_IJSBRUG = lesIjsbrug();
        OTTERS = otters();
        MAANFEEST = maanfeest();
        PALEIS = paleis();
        KADE = kade();
        VIS_AAN_BOORD = visAanBoord();
        GEEST_AANKOMST = geestAankomst();
        KOH_RAAD = kohRaad();
    }

    /**
     * Bouwt een cutscene; alle opgegeven wereldcoördinaten worden omgerekend naar
     * coördinaten relatief aan het ankerpunt (ax, ay, az).
     */
    static final class SceneBuilder {
        /**
         * The Cutscene.Builder that every method below forwards to; each forwarding method returns
         * this so scene code can chain calls.
         */
        final Cutscene.Builder builder;
        /**
         * Anchor point subtracted from every position by relative; it is fixed at construction and
         * is never changed afterwards.
         */
        final double ax, ay, az;

        SceneBuilder(String naam, int duur, double ax, double ay, double az) {
            // The scene name is the fixed prefix plus naam, so new SceneBuilder("golf", ...)
            // registers "einde2_h2_water_golf"; the storyline id and map name are the same for
            // every scene in this class.
            this.builder =
                    Cutscene.maak("einde2_h2_water_" + naam).duur(duur).bij(E2Verhaalijn.ID).kaart("einde2_h2_water");
            this.ax = ax;
            this.ay = ay;
            this.az = az;
        }

        /** Een scène waarvan de coördinaten al relatief zijn. */
        static SceneBuilder rel(String naam, int duur) {
            // With a zero anchor, relative returns its input unchanged, so koh's speler(0.5, 0,
            // 9.5) reaches the builder as (0.5, 0, 9.5).
            return new SceneBuilder(naam, duur, 0, 0, 0);
        }

        Vec3 relative(double x, double y, double z) {
            // Plain subtraction on all three axes with no rounding; in aankomst the anchor is
            // (126, 31, 159), so speler(126.5, 51.2, 196.8) becomes (0.5, 20.2, 37.8).
            return new Vec3(x - ax, y - ay, z - az);
        }

        SceneBuilder cam(int t, double x, double y, double z, double kx, double ky, double kz) {
            // Both the camera position and its look-at point are converted; the scene time t
            // passes through unchanged. The factories use cam for further keys within one shot,
            // such as aankomst's cam at 104 following its knip at 72.
            builder.camera(t, relative(x, y, z), relative(kx, ky, kz));
            return this;
        }

        SceneBuilder knip(int t, double x, double y, double z, double kx, double ky, double kz) {
            // Takes the same arguments as cam but calls cameraKnip; the factories use it to open
            // each new shot.
            builder.cameraKnip(t, relative(x, y, z), relative(kx, ky, kz));
            return this;
        }

        SceneBuilder volg(int t, double x, double y, double z, String acteur) {
            // Only the camera position is converted; the actor name is passed as is, so it must
            // match a name given to npc, guh, acteur or "speler".
            builder.cameraVolgt(t, relative(x, y, z), acteur);
            return this;
        }

        SceneBuilder npc(String naam, GuhNpcEntity.Kind kind, double x, double y, double z, float yaw) {
            // npc, guh, acteur and speler all convert only the spawn position; yaw and the type or
            // variant go to the builder unchanged.
            builder.npc(naam, kind, relative(x, y, z), yaw);
            return this;
        }

        SceneBuilder guh(String naam, GuhVariant variant, double x, double y, double z, float yaw) {
            builder.guh(naam, variant, relative(x, y, z), yaw);
            return this;
        }

        SceneBuilder acteur(String naam, Supplier<? extends EntityType<?>> type, double x, double y, double z, float yaw, Consumer<CompoundTag> nbt) {
            // The nbt consumer may be null, as for appa, momo, the mika guests and the shuckle,
            // and it is forwarded without a check.
            builder.acteur(naam, type, relative(x, y, z), yaw, nbt);
            return this;
        }

        SceneBuilder speler(double x, double y, double z, float yaw) {
            // The player takes no name argument; the other calls address the player by the name
            // "speler".
            builder.speler(relative(x, y, z), yaw);
            return this;
        }

        SceneBuilder loop(String acteur, int t0, int t1, double x, double y, double z) {
            // The target is an absolute position converted like a spawn point, not an offset, and
            // the move is placed in the window from t0 to t1.
            builder.loop(acteur, t0, t1, relative(x, y, z));
            return this;
        }

        /** Zet een acteur binnen één tick op een nieuwe plek. */
        SceneBuilder zet(String acteur, int t, double x, double y, double z) {
            // Uses a window of a single tick, from t to t + 1; zet("taart", 676, ...) becomes
            // loop("taart", 676, 677, ...).
            builder.loop(acteur, t, t + 1, relative(x, y, z));
            return this;
        }

        SceneBuilder kijk(String acteur, int t, double x, double y, double z) {
            // The point to look at is converted to anchor-relative coordinates just like a
            // position.
            builder.kijk(acteur, t, relative(x, y, z));
            return this;
        }

        SceneBuilder anim(String acteur, int t, String naam) {
            builder.animatie(acteur, t, naam);
            return this;
        }

        SceneBuilder zeg(int t, String spreker, String key, int ticks) {
            // No coordinates are involved. The speaker is passed as a plain string: the factories
            // use "" and names that are never spawned, such as "iedereen", as well as actor names.
            // The key is a short suffix such as "halt".
            builder.zeg(t, spreker, key, ticks);
            return this;
        }

        SceneBuilder geluid(int t, Supplier<SoundEvent> s, float volume, float pitch) {
            // Takes a sound supplier with no position, so it only fixes when the sound plays, its
            // volume and its pitch.
            builder.geluid(t, s, volume, pitch);
            return this;
        }

        SceneBuilder deeltjes(int t, ParticleOptions p, double x, double y, double z, int n, double spreiding) {
            // Only the emission point is converted; the count n and the spread go through
            // unchanged, so moving the anchor never alters the size of a burst.
            builder.deeltjes(t, p, relative(x, y, z), n, spreiding);
            return this;
        }

        SceneBuilder schud(int t, float kracht, int ticks) {
            // Takes times and strength only; no positions are involved.
            builder.schud(t, kracht, ticks);
            return this;
        }

        SceneBuilder zwart(int t0, int t1) {
            // The start time may be negative: every factory opens with zwart(-8, ...), which puts
            // black frames before tick 0.
            builder.zwart(t0, t1);
            return this;
        }

        SceneBuilder verberg(double straal) {
            // The radius is forwarded unchanged to verbergEcht.
            builder.verbergEcht(straal);
            return this;
        }

        Cutscene klaar() {
            // Each factory calls this once, as its last step, and returns the Cutscene produced by
            // builder.registreer().
            return builder.registreer();
        }
    }

    static final class E2Verhaalijn {
        /**
         * The storyline id that the SceneBuilder constructor passes to bij for every scene.
         */
        static final String ID = "guhvatar_water";
    }

    static net.minecraft.nbt.ListTag floats(float... v) {
        // Adds one FloatTag per argument in argument order; with no arguments the result is an
        // empty ListTag.
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        for (float f : v) l.add(net.minecraft.nbt.FloatTag.valueOf(f));
        return l;
    }

    private static CompoundTag vorm(float sx, float sy, float sz) {
        CompoundTag v = new CompoundTag();
        // Zero translation, (0, 0, 0, 1) for both rotations (the identity quaternion), and a
        // per-axis scale make up the vanilla display transformation compound.
        // blok("minecraft:pink_concrete", 16, 0.3f, 16) therefore gives a slab 16 wide, 16 deep
        // and 0.3 tall.
        v.put("translation", floats(0, 0, 0));
        v.put("left_rotation", floats(0, 0, 0, 1));
        v.put("scale", floats(sx, sy, sz));
        v.put("right_rotation", floats(0, 0, 0, 1));
        return v;
    }

    private static CompoundTag licht() {
        CompoundTag l = new CompoundTag();
        // 15 is Minecraft's highest light level, so a display with this brightness override is
        // drawn fully lit at any hour and in any spot.
        l.putInt("block", 15);
        l.putInt("sky", 15);
        return l;
    }

    /** Een blok-display met eigen schaal. */
    static Consumer<CompoundTag> blok(String naam, float sx, float sy, float sz) {
        // Delegates with null properties, so no Properties tag is written.
        return blok(naam, null, sx, sy, sz);
    }

    static Consumer<CompoundTag> blok(String naam, String[] eigenschappen, float sx, float sy, float sz) {
        // The lambda writes into whatever tag it receives each time it runs; naam is written as
        // given without checking that the block exists.
        return tag -> {
            CompoundTag b = new CompoundTag();
            b.putString("Name", naam);
            if (eigenschappen != null) {
                CompoundTag p = new CompoundTag();
                // Reads the array as key/value pairs: {"bites", "6"} yields Properties {bites:
                // "6"}. Because of the i + 1 < length test, a trailing unpaired entry is skipped,
                // and an empty array writes an empty Properties tag.
                for (int i = 0; i + 1 < eigenschappen.length; i += 2) p.putString(eigenschappen[i], eigenschappen[i + 1]);
                b.put("Properties", p);
            }
            // block_state, transformation and brightness all go into the top-level tag,
            // overwriting any value already stored under those keys.
            tag.put("block_state", b);
            tag.put("transformation", vorm(sx, sy, sz));
            tag.put("brightness", licht());
        };
    }

    /** Een item-display (de veer, de ton, het kistje van Balto). */
    static Consumer<CompoundTag> ding(String item, float schaal) {
        return tag -> {
            CompoundTag stapel = new CompoundTag();
            // A single item with count 1 in the "ground" display context. The vertical billboard
            // turns the item about the vertical axis to face the viewer, and one schaal scales all
            // three axes.
            stapel.putString("id", item);
            stapel.putInt("count", 1);
            tag.put("item", stapel);
            tag.putString("item_display", "ground");
            tag.putString("billboard", "vertical");
            tag.put("transformation", vorm(schaal, schaal, schaal));
            tag.put("brightness", licht());
        };
    }

    /** Een zwevende, vetgedrukte roze titel. */
    static Consumer<CompoundTag> tekst(String key, float schaal, int achtergrond) {
        return tag -> {
            CompoundTag t = new CompoundTag();
            // The text is a translatable component: the key is written as given, drawn bold in a
            // fixed colour.
            t.putString("translate", key);
            t.putString("color", "#FF4FA8");
            t.putBoolean("bold", true);
            tag.put("text", t);
            tag.putString("billboard", "center");
            // line_width 400 limits how wide the text runs before it wraps. The background colour
            // is written exactly as passed; geestReis passes 0x60FFFFFF.
            tag.putInt("line_width", 400);
            tag.putInt("background", achtergrond);
            tag.put("transformation", vorm(schaal, schaal, schaal));
            tag.put("brightness", licht());
        };
    }

    /** Een stil wezen van de gegeven soort. */
    static Consumer<CompoundTag> soort(int soort) {
        return tag -> {
            // Soort and Stil are the mod's own keys rather than vanilla ones; houding and koi
            // write the same Stil flag.
            tag.putInt("Soort", soort);
            tag.putBoolean("Stil", true);
        };
    }

    /** Een stil wezen in de gegeven houding. */
    static Consumer<CompoundTag> houding(String houding) {
        return tag -> {
            tag.putString("Houding", houding);
            tag.putBoolean("Stil", true);
        };
    }

    /** Een stille koi van de gegeven soort, geschaald via het scale-attribuut. */
    static Consumer<CompoundTag> koi(int soort, double schaal) {
        return tag -> {
            tag.putInt("Soort", soort);
            tag.putBoolean("Stil", true);
            // Builds an attributes list with one minecraft:scale entry whose base is schaal, so
            // koi(1, 9) in laWoede gives a scale of 9. put replaces any attributes list already
            // present in the tag.
            net.minecraft.nbt.ListTag attr = new net.minecraft.nbt.ListTag();
            CompoundTag s = new CompoundTag();
            s.putString("id", "minecraft:scale");
            s.putDouble("base", schaal);
            attr.add(s);
            tag.put("attributes", attr);
        };
    }

    private static java.util.function.Supplier<SoundEvent> vanilla(Holder<SoundEvent> h) {
        // The method reference defers Holder.value() until the supplier is called, instead of
        // resolving it when the scene is built.
        return h::value;
    }

    private static Cutscene aankomst() {
        // Anchored at (126, 31, 159), which is also the anchor of welkom, so both scenes convert
        // the same world spots, such as the guard's post at 117.5, 31, 155.5, to the same offsets.
        SceneBuilder s = new SceneBuilder("aankomst", 300, 126, 31, 159);
        // The riders start 3.2 to 3.6 above Appa's y of 48, and the loops from 0 to 92 keep those
        // offsets (Appa to 31, riders to 34.2 and 34.6), so the whole group descends together.
        s.acteur("appa", E2AppaFeature.APPA_GUH, 126.5, 48, 196.5, 180, null)
                .speler(126.5, 51.2, 196.8, 180)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 127.6, 51.2, 196.2, 180)
                .acteur("momo", E2AppaFeature.MOMO_GUH, 125.6, 51.6, 197.2, 180, null)
                .npc("wachter", GuhNpcEntity.Kind.WATERSTAM_WACHTER, 117.5, 31, 155.5, -66)
                .verberg(12)
                .zwart(-8, 4);
        // The first camera key at tick 0 falls inside the opening black from -8 to 4, so the shot
        // is already placed when the picture appears.
        s.cam(0, 112.5, 58, 222.5, 114.5, 40, 156.5)
                .cam(70, 113.5, 54, 210.5, 116.5, 38, 156.5)
                .zeg(10, "", "intro", 56);

        // Appa daalt met iedereen op zijn rug.
        s.loop("appa", 0, 92, 127.5, 31, 162.5)
                .loop("speler", 0, 92, 127, 34.2, 162.6)
                .loop("aang", 0, 92, 128.1, 34.2, 162.1)
                .loop("momo", 0, 92, 126.1, 34.6, 163.2)
                .knip(72, 136.5, 37, 170.5, 127.5, 33, 163.5)
                .cam(104, 135.5, 35.5, 168.5, 126.5, 32.5, 160.5)
                .geluid(74, E2AppaFeature.BRUL, 1f, 1f)
                .deeltjes(92, ParticleTypes.SNOWFLAKE, 127.5, 31.6, 162.5, 50, 2);

        // The dismount starts at 98, 102 and 104, after the descent ends at 92, with each walk
        // lasting 12 ticks, so the three step off one after another.
        s.loop("speler", 98, 110, 125.5, 31, 158.5)
                .loop("aang", 102, 114, 127.5, 31, 158)
                .loop("momo", 104, 116, 126.5, 31, 157.4);
        // The guard turns toward the arrivals at 118, starts the halt animation at 120 and speaks
        // at 122.
        s.knip(118, 121.5, 33.4, 165.5, 122.5, 32.6, 157.5)
                .kijk("wachter", 118, 125.5, 32, 158.5)
                .anim("wachter", 120, "halt")
                .zeg(122, "wachter", "halt", 48);
        // The player and Aang look at the guard's position at head height (y 32.5) and keep that
        // direction until the scene ends.
        s.kijk("speler", 124, 117.5, 32.5, 155.5).kijk("aang", 124, 117.5, 32.5, 155.5)
                .anim("aang", 172, "lach")
                .zeg(172, "aang", "aang", 48);

        // The last camera key at 298 lands two ticks before the 300-tick end; the door sound at
        // 250 comes between the guard's line at 224 and Aang's at 266.
        s.knip(222, 128.5, 33.8, 163.5, 112.5, 34, 152.5)
                .cam(298, 127.5, 34.6, 161.5, 112.5, 34.5, 151.5)
                .zeg(224, "wachter", "open", 40)
                .geluid(250, () -> SoundEvents.IRON_DOOR_OPEN, 1f, 0.6f)
                .zeg(266, "aang", "pakguh", 30);
        return s.klaar();
    }

    private static Cutscene pakguh() {
        // The anchor (112, 37, 79) lies just beside Pakguh, who spawns at relative (0.5, 0, 0.5);
        // the lesZweep and lesGolf scenes reuse this anchor.
        SceneBuilder s = new SceneBuilder("pakguh", 560, 112, 37, 79);
        s.npc("pakguh", GuhNpcEntity.Kind.PAKGUH, 112.5, 37, 79.5, 0)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 109.5, 37, 85.5, 180)
                .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, 118.5, 37, 90.5, 150)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 114.5, 37, 86, 165)
                .speler(112.5, 37, 85.5, 180)
                .verberg(16)
                .zwart(-8, 4);

        // The first shot slowly moves from 91.5 to 89.5 over 120 ticks and looks at Pakguh at
        // about head height.
        s.cam(0, 116.5, 39.4, 91.5, 112.5, 38.2, 80.5)
                .cam(120, 115.5, 39.2, 89.5, 112.5, 38.3, 80)
                .zeg(12, "pakguh", "dus", 66);

        s.anim("aang", 80, "lach").zeg(82, "aang", "graag", 40);

        // The "snor" animation at 130 comes two ticks before the line it goes with, the same lead
        // the "neus_op", "armen" and "waterzweep" cuts use.
        s.knip(126, 112.5, 38.9, 83, 112.5, 38.5, 79.5)
                .anim("pakguh", 130, "snor")
                .zeg(132, "pakguh", "snor", 76);

        // Katara walks from 109.5, 85.5 to 110.5, 83 between 212 and 236, then turns to face
        // Pakguh at the moment she arrives.
        s.knip(210, 106, 39, 88.5, 109.5, 38.2, 85.5)
                .loop("katara", 212, 236, 110.5, 37, 83)
                .kijk("katara", 236, 112.5, 38, 79.5)
                .zeg(214, "katara", "domste", 58);

        s.knip(274, 114.8, 39, 82.5, 112, 38.3, 80.5)
                .anim("pakguh", 276, "neus_op")
                .zeg(276, "pakguh", "oud", 48);

        s.knip(326, 108, 39.2, 86, 110.5, 38.2, 83)
                .anim("katara", 326, "armen")
                .zeg(328, "katara", "uitdaging", 60);

        // Katara en Pakguh duelleren met waterzwepen.
        s.knip(390, 121.5, 41, 87.5, 111.5, 38, 81)
                .anim("katara", 392, "waterzweep")
                .anim("pakguh", 404, "waterzweep")
                .loop("katara", 396, 414, 109.5, 37, 84)
                .loop("katara", 416, 432, 110.5, 37, 83);
        // Seven splash bursts at 394, 400, ..., 430. t / 6 % 2 alternates with t / 6 = 65, 66,
        // ..., 71, so z switches between 82.3 on odd quotients and 81.5 on even ones, making the
        // spray jump back and forth.
        for (int t = 394; t <= 432; t += 6)
            s.deeltjes(t, ParticleTypes.SPLASH, 111.5, 38.6, 81.5 + (t / 6 % 2) * 0.8, 30, 0.6);
        // The shake at 410 for 12 ticks follows the second splash sound at 408, and the snowflakes
        // at 424 land inside Katara's second step from 416 to 432.
        s.geluid(394, () -> SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1f, 1.2f)
                .geluid(408, () -> SoundEvents.GENERIC_SPLASH, 1f, 0.9f)
                .schud(410, 0.5f, 12)
                .deeltjes(424, ParticleTypes.SNOWFLAKE, 111.5, 38.2, 81.5, 40, 1.2);

        s.knip(436, 113, 38.9, 83.5, 112.5, 38.4, 79.5)
                .anim("pakguh", 438, "snor")
                .zeg(440, "pakguh", "zweep", 44);

        s.zeg(486, "pakguh", "goed", 30);

        // The last cut at 518 leaves the 36-tick line at 520 ending four ticks past the 560-tick
        // length.
        s.knip(518, 115.5, 39.2, 88.5, 111.5, 38.2, 84)
                .kijk("katara", 518, 112.5, 38, 85.5)
                .zeg(520, "katara", "kom_op", 36);
        return s.klaar();
    }

    private static Cutscene blauweGeest() {
        // Anchored at (181, 29, 201) with the player crouched ("buk" at 2) until the "sta"
        // animation at 226.
        SceneBuilder s = new SceneBuilder("blauwe_geest", 580, 181, 29, 201);
        s.speler(179.5, 29, 197.5, -90)
                .npc("wacht", GuhNpcEntity.Kind.VUURNATIE_MIKA, 183.5, 29, 196.5, 90)
                .npc("geest", GuhNpcEntity.Kind.ZUKA_BLAUWE_GEEST, 185.5, 29, 194.5, 135)
                .acteur("veer", () -> EntityType.ITEM_DISPLAY, 185.5, 30.4, 194.5, 0, ding("minecraft:feather", 0.4f))
                .verberg(12)
                .zwart(-8, 6);

        s.anim("speler", 2, "buk")
                .cam(0, 182.5, 30.8, 194.6, 179.5, 29.8, 197.5)
                .cam(70, 182.2, 30.9, 194.8, 179.8, 29.9, 197.3)
                .zeg(10, "", "cel", 56);

        // The feather moves in the same window as the spirit (72 to 120) to the same x and z, 1.4
        // higher, so it travels with him.
        s.loop("geest", 72, 120, 184.6, 29, 195.6)
                .loop("veer", 72, 120, 184.6, 30.4, 195.6)
                .knip(70, 180.5, 30.6, 195, 184, 30, 196.5)
                .loop("veer", 124, 132, 183.9, 30.6, 196.3)
                .geluid(134, () -> SoundEvents.FOX_SLEEP, 1f, 0.7f)
                .zeg(138, "", "wacht", 52);

        // Between 192 and 196 the feather drops to y 27, two below the floor level 29, while the
        // spirit walks toward the player between 194 and 222.
        s.loop("veer", 192, 196, 184.6, 27, 195.6)
                .loop("geest", 194, 222, 180.6, 29, 196.9)
                .knip(194, 182, 30.4, 198.2, 180.5, 30.5, 197)
                .geluid(224, () -> SoundEvents.WOOL_BREAK, 1f, 0.9f)
                .anim("speler", 226, "sta")
                .zeg(230, "speler", "wie", 40);
        // The spirit's bow at 272 leads the narration at 274; at 332 he looks toward 185.5, 31,
        // 194, near his spawn point, before the next line.
        s.anim("geest", 272, "buig")
                .zeg(274, "", "stil", 56)
                .kijk("geest", 332, 185.5, 31, 194)
                .zeg(336, "", "weg", 58);

        // The spirit returns to 185.5, 29, 194.4, almost his spawn spot, between 398 and 440,
        // while the camera watches from the cell side.
        s.loop("geest", 398, 440, 185.5, 29, 194.4)
                .knip(398, 180, 30.8, 195.2, 185.5, 30.5, 194.5)
                .zeg(448, "speler", "dank", 40);

        // The final narration at 496 runs 64 ticks, to 560, inside the 580-tick length.
        s.zeg(496, "", "uitleg", 64);
        return s.klaar();
    }

    private static Cutscene maanvis() {
        // Uses the oasis anchor (112, 43, 20), which geestReis and yueMaan share.
        SceneBuilder s = new SceneBuilder("maanvis", 520, 112, 43, 20);
        s.speler(108.5, 43, 26.5, 180)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 106.5, 43, 25.5, 160)
                .npc("zhao", GuhNpcEntity.Kind.ZHAO_MIKA, 112.5, 43, 31.5, 180)
                .npc("soldaat1", GuhNpcEntity.Kind.VUURNATIE_MIKA, 111, 43, 32, 180)
                .npc("soldaat2", GuhNpcEntity.Kind.VUURNATIE_MIKA, 114, 43, 32, 180)
                .acteur("tui", E2CastSchurkFeature.MAANVIS, 109.5, 42.2, 20.5, 90, houding("zwem"))
                .acteur("la", E2CastSchurkFeature.OCEAANVIS, 115.5, 42.2, 20.5, 270, houding("zwem"))
                .verberg(12)
                .zwart(-8, 4);

        // Over the opening 80 ticks the two fish swim from their spawn points to new spots on
        // their y of 42.2, while the camera drifts in.
        s.cam(0, 112.5, 47.5, 13.5, 112.5, 43.5, 24.5)
                .cam(84, 112, 47, 14.5, 112, 43, 22.5)
                .loop("tui", 0, 80, 110.5, 42.2, 18.8)
                .loop("la", 0, 80, 114.5, 42.2, 22.2)
                .zeg(10, "", "oase", 64);

        // Zhao and both soldiers walk in within the same 84 to 132 window, keeping their formation
        // of one center and two flanks 2 apart.
        s.loop("zhao", 84, 132, 112.5, 43, 25)
                .loop("soldaat1", 84, 132, 110.5, 43, 26.8)
                .loop("soldaat2", 84, 132, 114.5, 43, 26.8)
                .knip(86, 116.5, 45, 22.5, 112.5, 44, 28.5)
                .cam(134, 116, 45, 22, 112.5, 44.2, 25.5)
                .anim("zhao", 140, "opschep")
                .zeg(140, "zhao", "geschiedenis", 66);
        // The player and Aang both look at Zhao's arrival point (112.5, 44, 25) at 140, when he
        // starts to speak.
        s.kijk("speler", 140, 112.5, 44, 25).kijk("aang", 140, 112.5, 44, 25)
                .knip(208, 107.5, 44.6, 23.2, 107.5, 44.2, 26)
                .zeg(210, "aang", "nee", 40);

        // Een soldaat vangt de maanvis.
        s.knip(250, 107.5, 45.2, 22, 110.5, 43.2, 21.5)
                .loop("soldaat1", 252, 270, 110.5, 43, 22.6)
                .loop("tui", 276, 292, 110.5, 44.2, 22.4)
                .loop("tui", 300, 322, 112.4, 44.4, 24.4)
                .loop("soldaat1", 300, 322, 111.3, 43, 25.2)
                .deeltjes(278, ParticleTypes.SPLASH, 110.5, 42.6, 21.5, 40, 0.5)
                .geluid(278, () -> SoundEvents.GENERIC_SPLASH, 1f, 1.1f)
                .anim("tui", 292, "gevangen");
        // Zhao's "opschep" animation is reused here at 330, with the line on the same tick.
        s.knip(326, 115.5, 45, 22, 112.5, 44.5, 25)
                .anim("zhao", 330, "opschep")
                .zeg(330, "zhao", "lach", 60);

        // All exits share the 410 to 470 window; the captured fish ends at 112.4, 44.4, 32.4,
        // beside the first soldier's 111, 43, 33, so it leaves with the group, while La swims away
        // from 396.
        s.knip(396, 117.5, 44.5, 23.5, 115, 42.5, 20.5)
                .loop("la", 396, 470, 113.8, 42.2, 18.4)
                .loop("zhao", 410, 470, 112.5, 43, 33)
                .loop("soldaat1", 410, 470, 111, 43, 33)
                .loop("soldaat2", 410, 470, 114, 43, 33)
                .loop("tui", 410, 470, 112.4, 44.4, 32.4);
        // Seven ash bursts at 400, 410, ..., 460, with a wide spread of 5 above the pond.
        for (int t = 400; t <= 460; t += 10)
            s.deeltjes(t, ParticleTypes.WHITE_ASH, 112.5, 46, 20.5, 60, 5);
        s.zeg(402, "", "grijs", 64);

        s.knip(470, 107, 44.6, 23, 107, 44.2, 25.5)
                .kijk("aang", 470, 108.5, 44, 26.5)
                .zeg(472, "aang", "koh", 36);
        // The closing black ends at 519, the last tick of the 520-tick scene.
        s.zwart(508, 519);
        return s.klaar();
    }

    private static Cutscene geestReis() {
        // The longest scene (1080 ticks). It moves the player and Aang between the oasis at y 43
        // and a room built from displays near y 100, and both moves happen inside black screens.
        SceneBuilder s = new SceneBuilder("geest_reis", 1080, 112, 43, 20);
        s.speler(110.5, 43, 23.5, 180)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 113.5, 43, 23.5, 180)
                .verberg(10)
                .zwart(-8, 4);

        // Een feestkamer van displays, hoog boven de oase.
        s.acteur("vloer", () -> EntityType.BLOCK_DISPLAY, 104, 99.7, 12, 0, blok("minecraft:pink_concrete", 16, 0.3f, 16))
                .acteur("muur_n", () -> EntityType.BLOCK_DISPLAY, 104, 100, 12, 0, blok("minecraft:white_concrete", 16, 6, 0.3f))
                .acteur("muur_z", () -> EntityType.BLOCK_DISPLAY, 104, 100, 27.7, 0, blok("minecraft:white_concrete", 16, 6, 0.3f))
                .acteur("muur_w", () -> EntityType.BLOCK_DISPLAY, 104, 100, 12, 0, blok("minecraft:white_concrete", 0.3f, 6, 16))
                .acteur("muur_o", () -> EntityType.BLOCK_DISPLAY, 119.7, 100, 12, 0, blok("minecraft:white_concrete", 0.3f, 6, 16))
                .acteur("plafond", () -> EntityType.BLOCK_DISPLAY, 104, 106, 12, 0, blok("minecraft:white_concrete", 16, 0.3f, 16))
                .acteur("slinger_1", () -> EntityType.BLOCK_DISPLAY, 104.3, 105, 12.4, 0, blok("minecraft:pink_wool", 15.4f, 0.25f, 0.1f))
                .acteur("slinger_2", () -> EntityType.BLOCK_DISPLAY, 104.3, 104.6, 12.4, 0, blok("minecraft:yellow_wool", 15.4f, 0.2f, 0.1f))
                .acteur("slinger_3", () -> EntityType.BLOCK_DISPLAY, 104.3, 105, 27.5, 0, blok("minecraft:light_blue_wool", 15.4f, 0.25f, 0.1f))
                .acteur("slinger_4", () -> EntityType.BLOCK_DISPLAY, 104.3, 104.6, 27.5, 0, blok("minecraft:lime_wool", 15.4f, 0.2f, 0.1f))
                .acteur("tafel", () -> EntityType.BLOCK_DISPLAY, 110.5, 100, 19, 0, blok("minecraft:oak_planks", 3, 0.9f, 1.6f))
                .acteur("taart", () -> EntityType.BLOCK_DISPLAY, 111.5, 100.9, 19.3, 0, blok("minecraft:cake", 1, 1, 1))
                .acteur("taart_in", () -> EntityType.BLOCK_DISPLAY, 111.5, 97, 19.3, 0, blok("minecraft:cake", new String[] {"bites", "6"}, 1, 0.6f, 1))
                .acteur("ballon_1", () -> EntityType.BLOCK_DISPLAY, 106, 104.3, 22, 0, blok("minecraft:red_wool", 0.7f, 0.8f, 0.7f))
                .acteur("ballon_2", () -> EntityType.BLOCK_DISPLAY, 117.2, 104.1, 21, 0, blok("minecraft:yellow_wool", 0.7f, 0.8f, 0.7f))
                .acteur("ballon_3", () -> EntityType.BLOCK_DISPLAY, 108.2, 104.4, 16.5, 0, blok("minecraft:light_blue_wool", 0.7f, 0.8f, 0.7f))
                .acteur("ballon_4", () -> EntityType.BLOCK_DISPLAY, 115.6, 104.2, 25.5, 0, blok("minecraft:pink_wool", 0.7f, 0.8f, 0.7f))
                .acteur("spandoek", () -> EntityType.TEXT_DISPLAY, 112, 103.6, 26.9, 0, tekst("scene.guhs.einde2_h2_water_geest_reis.spandoek", 1.6f, 0x60FFFFFF))
                .guh("guh1", GuhVariant.NORMAL, 108.5, 100, 23.5, 180)
                .guh("guh2", GuhVariant.MINT, 111, 100, 24.6, 180)
                .acteur("mika1", ModEntities.MIKA, 113.6, 100, 23.8, 180, null)
                .guh("guh3", GuhVariant.CHOCO, 116, 100, 23, 180)
                .acteur("mika2", ModEntities.MIKA, 109.6, 100, 26, 180, null)
                .guh("guh4", GuhVariant.RAINBOW, 114.5, 100, 26.2, 180)
                .acteur("mika3", ModEntities.MIKA, 117, 100, 25.6, 160, null);
        // These names must match the guh and acteur names given above, because the loops below
        // refer to the guests only through this array.
        String[] gasten = {"guh1", "guh2", "mika1", "guh3", "mika2", "guh4", "mika3"};

        // Both sitters crouch at tick 4 and stay crouched until "sta" at 226.
        s.cam(0, 112, 45.5, 28, 112, 43.9, 22.5)
                .cam(200, 112, 44.6, 26.2, 112, 43.9, 22.8)
                .anim("speler", 4, "buk").anim("aang", 4, "buk")
                .zeg(20, "aang", "zitten", 50)
                .zeg(90, "", "gloed", 60);
        // De gloed rond beide zittenden zwelt aan.
        for (int t = 96; t <= 212; t += 8) {
            // k ramps linearly from 0 at t = 90 and is capped at 1: at t = 96 k = 0.06, giving
            // (int)(7.2) = 7 particles; from t = 190 on k = 1, giving 26. The loop runs from 96 to
            // 208.
            float k = Math.min(1, (t - 90) / 100f);
            s.deeltjes(t, ParticleTypes.GLOW, 110.5, 44, 23.5, (int) (6 + 20 * k), 0.5);
            s.deeltjes(t, ParticleTypes.GLOW, 113.5, 44, 23.5, (int) (6 + 20 * k), 0.5);
            // The extra END_ROD bursts appear only after t 150, so the first one is at 152.
            if (t > 150) s.deeltjes(t, ParticleTypes.END_ROD, 112, 44.2, 23.5, 12, 1.2);
        }
        // The shake at 200 and the black from 212 to 238 cover the jump to the room; the move at
        // 226 falls inside that black.
        s.anim("aang", 168, "lach").zeg(170, "aang", "jaaa", 40)
                .schud(200, 0.8f, 16)
                .zwart(212, 238);

        // In het zwart naar de feestkamer verplaatst.
        s.anim("speler", 226, "sta").anim("aang", 226, "sta")
                .zet("speler", 226, 110.8, 100, 15.4)
                .zet("aang", 226, 113.4, 100, 15.4)
                .kijk("speler", 228, 111.5, 101, 24)
                .kijk("aang", 228, 112.5, 101, 24)
                .knip(226, 112.5, 102.6, 26.6, 112, 101.2, 15)
                .deeltjes(238, ParticleTypes.REVERSE_PORTAL, 112, 101.5, 13.2, 80, 1)
                .geluid(238, () -> SoundEvents.PORTAL_TRAVEL, 0.3f, 1.6f);

        // Three sounds mark the moment the black lifts at 238: the feestje stinger and a rocket
        // blast at 242, and a twinkle at 246.
        s.geluid(242, E2Audio.geluid("stinger.feestje"), 1f, 1f)
                .geluid(242, () -> SoundEvents.FIREWORK_ROCKET_BLAST, 1f, 1f)
                .geluid(246, () -> SoundEvents.FIREWORK_ROCKET_TWINKLE, 1f, 1.2f);
        // Ten totem bursts at 242, 248, ..., 296 fill the room around 112, 103.5, 21.
        for (int t = 242; t <= 300; t += 6)
            s.deeltjes(t, ParticleTypes.TOTEM_OF_UNDYING, 112, 103.5, 21, 40, 3);
        // Every guest jumps at 244 and again at 262; the line spoken by "iedereen" starts at 244.
        for (String g : gasten)
            s.anim(g, 244, "spring").anim(g, 262, "spring");
        s.zeg(244, "iedereen", "gefeli", 80);

        // All guests turn to the point midway between the player at x 110.8 and Aang at 113.4, at
        // z 15.4, ahead of the silent lines that follow.
        for (String g : gasten) s.kijk(g, 326, 112, 101, 15.4);
        s.knip(326, 112.2, 101.7, 19.6, 112.1, 101.5, 15.4)
                .zeg(330, "speler", "stil1", 40);

        s.knip(372, 112, 101.9, 17.4, 112.5, 101.2, 24.5)
                .zeg(376, "iedereen", "stil2", 40);

        s.knip(420, 112.6, 101.6, 18.8, 113.4, 101.5, 15.4)
                .anim("aang", 428, "praat")
                .zeg(430, "aang", "sorry", 50);

        s.knip(484, 113.8, 102, 18, 112.5, 101.2, 24.5)
                .zeg(488, "iedereen", "stil3", 40);

        s.knip(532, 111.4, 101.6, 18.6, 110.8, 101.5, 15.4)
                .zeg(536, "speler", "dimensie", 62);

        // De hele taart wordt weggezet en de aangesneden taart komt ervoor in de plaats.
        s.knip(602, 112.2, 101.9, 18, 113, 101.2, 24)
                .zeg(606, "iedereen", "vadsjes", 62);
        // zet swaps the cakes in one tick: the whole cake drops to y 97, below the floor at 99.7,
        // and the cut cake, spawned down at 97, rises to 100.9 on the table.
        s.knip(670, 113.6, 101.8, 17.2, 112, 101.1, 19.8)
                .zet("taart", 676, 111.5, 97, 19.3)
                .zet("taart_in", 676, 111.5, 100.9, 19.3)
                .geluid(676, () -> SoundEvents.HONEY_BLOCK_SLIDE, 1f, 0.7f)
                .zeg(680, "", "taart", 40);

        s.knip(722, 112, 101.7, 19, 111.4, 101.5, 15.4)
                .zeg(724, "speler", "njeg", 50);

        // Terug naar de oase.
        s.knip(776, 113, 101.6, 18, 113.4, 101.5, 15.4)
                .anim("aang", 778, "lach")
                .zeg(780, "aang", "fout", 66);
        // The return mirrors the trip out: portal particles and sound at 850, then black from 856
        // to 884.
        s.deeltjes(850, ParticleTypes.REVERSE_PORTAL, 112, 101.5, 15, 120, 1.4)
                .geluid(850, () -> SoundEvents.PORTAL_TRAVEL, 0.3f, 1.9f)
                .zwart(856, 884);
        // At 870, inside the black, both move back to their exact spawn points and crouch again.
        s.zet("speler", 870, 110.5, 43, 23.5).zet("aang", 870, 113.5, 43, 23.5)
                .anim("speler", 872, "buk").anim("aang", 872, "buk")
                .kijk("speler", 872, 110.5, 44, 20).kijk("aang", 872, 113.5, 44, 20)
                .knip(870, 112, 44.6, 26, 112, 43.9, 22.8)
                .cam(1070, 112, 52, 26.5, 112, 44, 21.5);
        // Fifteen smaller glow bursts, from 884 to 1052 every 12 ticks, keep the sitters lit while
        // the camera rises to y 52 by 1070.
        for (int t = 884; t <= 1060; t += 12)
            s.deeltjes(t, ParticleTypes.GLOW, 110.5, 44, 23.5, 8, 0.4)
                    .deeltjes(t, ParticleTypes.GLOW, 113.5, 44, 23.5, 8, 0.4);
        // The closing black from 1050 to 1079 ends on the last tick of the 1080.
        s.zeg(900, "", "lijf", 64)
                .zeg(990, "aang", "echt", 44)
                .zwart(1050, 1079);
        return s.klaar();
    }

    private static Cutscene koh() {
        // Built with rel, so every position is an offset from the scene's own origin. Koh spawns
        // at z -7 and walks to 0.5 between 70 and 124.
        SceneBuilder s = SceneBuilder.rel("koh", 420);
        s.speler(0.5, 0, 9.5, 180)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 2.5, 0, 10, 170)
                .acteur("koh", E2GeestWezensFeature.KOH, 0.5, 0, -7, 0, soort(0))
                .verberg(16)
                .zwart(-8, 4);
        // The opening camera sits at (4.5, 3, 13.5) behind the player and Aang, looking past them
        // toward the spot Koh walks to.
        s.cam(0, 4.5, 3, 13.5, 0.5, 2, 1)
                .zeg(10, "", "grot", 58);

        // The creak sound at 72 starts just after the walk begins, and the cut at 118 frames Koh
        // six ticks before the walk ends.
        s.loop("koh", 70, 124, 0.5, 0, 0.5)
                .geluid(72, E2Audio.geluid("geest.koh_kraak"), 1f, 0.8f)
                .knip(118, 1.5, 1.4, 6.5, 0.5, 3, 0.5)
                .zeg(130, "aang", "waarschuw", 70);

        // Koh's lines at 210 and 280 share this single close shot with no cut between them.
        s.knip(204, 0, 2, 7.5, 0.5, 3.4, 0.5)
                .zeg(210, "koh", "welkom", 60);

        s.zeg(280, "koh", "vraag", 70);

        s.knip(354, 3.5, 1.8, 11.5, 1.5, 1.4, 9.5)
                .anim("aang", 356, "lach")
                .zeg(360, "aang", "succes", 44);
        return s.klaar();
    }

    private static Cutscene laWoede() {
        // La spawns at (30, -10, 0.5), ten below the player's level, and the koi helper gives her
        // a scale of 9.
        SceneBuilder s = SceneBuilder.rel("la_woede", 280);
        s.speler(0.5, 0, 0.5, -90)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, -0.5, 0, 2.2, -100)
                .acteur("la", E2GeestWezensFeature.GEEST_KOI, 30, -10, 0.5, 90, koi(1, 9))
                .zwart(-8, 4);
        s.cam(0, -2.5, 2.8, 4.5, 24, 6, 0.5)
                .zeg(10, "", "vijver", 50);

        // La rijst op uit de diepte.
        s.loop("la", 60, 112, 26, 2, 0.5)
                .geluid(64, () -> SoundEvents.ELDER_GUARDIAN_CURSE, 0.8f, 0.6f)
                .schud(96, 1.2f, 20);
        // Seven splash bursts at 64, 72, ..., 112 at water level (y 0) over her rising path, while
        // she climbs to (26, 2, 0.5) between 60 and 112.
        for (int t = 64; t <= 112; t += 8) s.deeltjes(t, ParticleTypes.SPLASH, 26, 0, 0.5, 80, 4);

        // From 230 to 262 La sinks back to her spawn point; the black from 255 to 279 starts
        // before she arrives and runs to the last tick.
        s.knip(110, 2.5, 1, 1.5, 24, 8, 0.5)
                .zeg(120, "", "visioen", 60)
                .zeg(190, "aang", "maan", 56)
                .loop("la", 230, 262, 30, -10, 0.5)
                .zwart(255, 279);
        return s.klaar();
    }

    private static Cutscene yueMaan() {
        // Uses the oasis anchor again. The moon spirit spawns at y 38.5, 4.5 below the ground at
        // 43, out of view until she rises.
        SceneBuilder s = new SceneBuilder("yue_maan", 1070, 112, 43, 20);
        s.speler(110.5, 43, 25, 180)
                .npc("yue", GuhNpcEntity.Kind.YUE_GUH, 113.5, 43, 25.5, 180)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 108.5, 43, 26, 160)
                .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, 114.8, 43, 26.5, 200)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 107, 43, 25, 170)
                .acteur("tui", E2CastSchurkFeature.MAANVIS, 110.6, 43.6, 24.4, 0, houding("gevangen"))
                .acteur("la", E2CastSchurkFeature.OCEAANVIS, 115.5, 42.2, 20.5, 270, houding("zwem"))
                .npc("yue_geest", GuhNpcEntity.Kind.YUE_GUH_MAAN, 112.5, 38.5, 20.5, 180)
                .verberg(12)
                .zwart(-8, 4);

        // The fish in its caught pose moves from 43.6 to the water at 42.3 between 20 and 50, and
        // the splash at 50 marks its arrival.
        s.cam(0, 112.5, 47.5, 27.5, 112.5, 43.5, 21.5)
                .cam(110, 112, 46.5, 27, 111.5, 43, 21.5)
                .loop("tui", 20, 50, 110.5, 42.3, 21.2)
                .deeltjes(50, ParticleTypes.SPLASH, 110.5, 42.6, 21.2, 20, 0.3)
                .loop("la", 0, 110, 113.8, 42.2, 18.6)
                .zeg(10, "", "terug", 60)
                .zeg(80, "katara", "nee", 40);

        s.knip(120, 115, 44.5, 27.5, 113.5, 44.2, 25.5)
                .kijk("yue", 122, 110.5, 43, 21)
                .zeg(130, "yue", "ik", 70);

        // One shot holds four lines in turn (210, 270, 360, 420), with Sokka and Yue facing each
        // other.
        s.knip(206, 117.5, 44.5, 26, 114, 44, 26)
                .kijk("sokka", 206, 113.5, 44, 25.5)
                .kijk("yue", 212, 114.8, 44, 26.5)
                .zeg(210, "sokka", "niet", 50)
                .zeg(270, "yue", "geven", 80)
                .zeg(360, "sokka", "beloof", 50)
                .zeg(420, "yue", "belofte", 44);

        // Yue verdwijnt en keert terug als maangeest.
        s.loop("yue", 470, 520, 112.5, 43, 23)
                .knip(470, 112.5, 44.5, 27.5, 112.5, 44, 21.5)
                .cam(600, 112.5, 47.5, 27, 112.5, 44.5, 20.5)
                .anim("yue", 522, "maan");
        // Twenty-one END_ROD bursts from 480 to 640 climb with (t - 480) / 40: y 44 at 480, 46 at
        // 560 and 48 at 640.
        for (int t = 480; t <= 640; t += 8)
            s.deeltjes(t, ParticleTypes.END_ROD, 112.5, 44 + (t - 480) / 40.0, 21.5, 14, 0.6);
        // At 600 a large burst covers a swap: Yue drops to y 38 at 602, under the ground, and the
        // spirit rises from 38.5 to 43.2 between 604 and 640.
        s.deeltjes(600, ParticleTypes.END_ROD, 112.5, 44.5, 22, 120, 1.6)
                .zet("yue", 602, 112.5, 38, 23)
                .loop("yue_geest", 604, 640, 112.5, 43.2, 20.5)
                .geluid(604, () -> SoundEvents.AMETHYST_BLOCK_RESONATE, 1f, 0.8f)
                .geluid(620, () -> SoundEvents.BEACON_ACTIVATE, 0.8f, 1.2f);

        // The fish makes three 40-tick legs and La two 60-tick legs, both from 640 to 760, so they
        // circle the pond together.
        s.loop("tui", 640, 680, 109.4, 42.3, 19.4)
                .loop("tui", 680, 720, 110.6, 42.3, 18.2)
                .loop("tui", 720, 760, 111.6, 42.3, 19.4)
                .loop("la", 640, 700, 115.2, 42.3, 21.4)
                .loop("la", 700, 760, 114.4, 42.3, 22.4)
                .zeg(650, "", "licht", 70);

        // Four cuts follow each other (726, 788, 836); Sokka first looks up to 112.5, 60, 18 and
        // then waves at 842.
        s.knip(726, 112.5, 44.6, 24.5, 112.5, 44.6, 20.5)
                .zeg(730, "yue_geest", "dank", 60)
                .knip(788, 106.8, 44.6, 24, 108.5, 44.2, 26)
                .zeg(790, "katara", "dankje", 40)
                .kijk("sokka", 836, 112.5, 60, 18)
                .knip(836, 116.5, 44.8, 28, 114.8, 44.2, 26.5)
                .zeg(840, "sokka", "zwaai", 60)
                .anim("sokka", 842, "zwaai");

        // The last shot looks steeply up, from y 70 to y 76, and ends in black from 1052 to 1069,
        // the final tick.
        s.knip(902, 112.5, 43.9, 22.4, 112.5, 70, 17.5)
                .cam(1060, 112.5, 44.4, 23, 112.5, 76, 16)
                .zeg(910, "", "maan", 70)
                .zeg(990, "aang", "nu", 56)
                .zwart(1052, 1069);
        return s.klaar();
    }

    /** De schepen van de vloot. */
    private static final int[][] SCHEPEN = {
            // xMidden, zBegin, halfbreedte, lengte
            {60, 184, 3, 26},
            {95, 174, 4, 34},
            {130, 186, 3, 26},
    };

    private static Cutscene golf() {
        // Anchored on the group's ledge (112, 52, 148). Zhao and the barrel stand far off at x
        // 182.5, and La waits at y 18 below the fleet.
        SceneBuilder s = new SceneBuilder("golf", 1010, 112, 52, 148);
        s.speler(112.5, 52, 148.5, 0)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 110.5, 52, 148, 10)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 114.5, 52, 148, -10)
                .npc("zhao", GuhNpcEntity.Kind.ZHAO_MIKA, 182.5, 43, 184.5, 180)
                .acteur("ton", () -> EntityType.ITEM_DISPLAY, 182.5, 40, 184.5, 0, ding("minecraft:barrel", 1.4f))
                .acteur("la", E2GeestWezensFeature.GEEST_KOI, 112.5, 18, 175.5, 180, koi(1, 10))
                .npc("zuka", GuhNpcEntity.Kind.ZUKA_BALLING, 108.5, 52, 145.6, 135)
                .verberg(10)
                .zwart(-8, 4);

        // Elk schip bestaat uit vijf block-displays.
        for (int i = 0; i < SCHEPEN.length; i++) {
            // Ship 1, for example: xm 95, z0 174, hb 4, len 34.
            int xm = SCHEPEN[i][0], z0 = SCHEPEN[i][1], hb = SCHEPEN[i][2], len = SCHEPEN[i][3];
            // Middle of the ship along z, with integer division: 174 + 34 / 2 = 191 for ship 1.
            int mid = z0 + len / 2;
            // The hull spans 2 * hb + 1 blocks from xm - hb, so ship 1 covers x 91 to 99. The
            // rail, tower, roof and pipe are placed relative to it, and their names take the ship
            // index, as in "romp1".
            s.acteur("romp" + i, () -> EntityType.BLOCK_DISPLAY, xm - hb, 31, z0, 0,
                            blok("guhs:roosterijzer", 2 * hb + 1, 4, len))
                    .acteur("reling" + i, () -> EntityType.BLOCK_DISPLAY, xm - hb, 35, z0 + 1, 0,
                            blok("minecraft:red_nether_bricks", 2 * hb + 1, 1, len - 2))
                    .acteur("toren" + i, () -> EntityType.BLOCK_DISPLAY, xm - 2, 35, mid - 1, 0,
                            blok("guhs:gepolijst_roosterijzer", 5, 8, 6))
                    .acteur("dak" + i, () -> EntityType.BLOCK_DISPLAY, xm - 2, 43, mid - 1, 0,
                            blok("minecraft:red_nether_bricks", 5, 1, 6))
                    .acteur("pijp" + i, () -> EntityType.BLOCK_DISPLAY, xm, 35, mid + 7, 0,
                            blok("guhs:roosterijzer_pilaar", 1, 6, 1));
            // Elk deel wordt eerst door de golf opgetild en meegevoerd, en zinkt daarna weg.
            for (String deel : new String[]{"romp", "reling", "toren", "dak", "pijp"}) {
                // These x, y and z values must equal the spawn positions in the acteur calls
                // above, because loop takes absolute targets. A mismatch would shift a part
                // sideways instead of lifting it with the rest.
                double x = deel.equals("romp") || deel.equals("reling") ? xm - hb
                        : deel.equals("pijp") ? xm : xm - 2;
                double y = deel.equals("romp") ? 31 : deel.equals("dak") ? 43 : 35;
                double z = deel.equals("romp") ? z0 : deel.equals("reling") ? z0 + 1
                        : deel.equals("pijp") ? mid + 7 : mid - 1;
                // Ship i is lifted 3.5 and carried 18 along z from 470 + 8i to 560 + 8i, then
                // lowered to 1 below its start and 46 along z by 700. Ship 2 thus starts at 486
                // and sinks from 576.
                s.loop(deel + i, 470 + i * 8, 560 + i * 8, x, y + 3.5, z + 18)
                        .loop(deel + i, 560 + i * 8, 700, x, y - 1, z + 46);
            }
        }

        // The opening shot looks from the ledge down over the fleet at y 38, while the narration
        // starts at 10.
        s.cam(0, 112.5, 58.5, 143.5, 100, 38, 195)
                .cam(140, 112.5, 59, 144.5, 104, 38, 192)
                .zeg(10, "", "vloot", 70);

        s.kijk("katara", 90, 112.5, 53, 148.5)
                .zeg(90, "katara", "kun", 50)
                .kijk("aang", 148, 112.5, 53, 148.5)
                .zeg(150, "aang", "samen", 60);

        // The player's jump at 220 starts the glow, and a light shake of 0.4 runs for 60 ticks
        // from 240.
        s.knip(218, 112.5, 53.5, 154.5, 112.5, 53.4, 148.5)
                .anim("speler", 220, "spring")
                .schud(240, 0.4f, 60)
                .zeg(240, "", "gloed", 58);
        // Twenty-six glow and END_ROD bursts from 220 to 420 every 8 ticks, centered on the
        // player.
        for (int t = 220; t <= 420; t += 8)
            s.deeltjes(t, ParticleTypes.GLOW, 112.5, 53.6, 148.5, 10, 0.5)
                    .deeltjes(t, ParticleTypes.END_ROD, 112.5, 54.2, 148.5, 4, 0.8);

        // La rises from y 18 to 34 between 300 and 380; the song sound at 300 matches the start of
        // the rise.
        s.loop("la", 300, 380, 112.5, 34, 174)
                .knip(298, 150.5, 45, 152.5, 112.5, 38, 175.5)
                .geluid(300, E2Audio.geluid("geest.koi_zang"), 1f, 0.7f)
                .zeg(330, "", "la", 60);

        s.knip(396, 112.5, 53.4, 153.2, 112.5, 53.4, 148.5)
                .zeg(400, "speler", "zachtjes", 40);

        // De golf rolt over de vloot.
        s.knip(440, 112.5, 58, 143.5, 100, 33, 200)
                .cam(520, 112.5, 59, 144.5, 100, 33, 206)
                .schud(450, 1.5f, 60)
                .geluid(444, () -> SoundEvents.GENERIC_SPLASH, 1f, 0.5f)
                .geluid(470, () -> SoundEvents.AMBIENT_UNDERWATER_ENTER, 1f, 0.7f)
                .loop("la", 440, 560, 112.5, 34, 205);
        // The wave front advances 0.36 per tick along z: 166 at 440, 194.8 at 520, 223.6 at 600,
        // over 21 steps.
        for (int t = 440; t <= 600; t += 8) {
            double z = 166 + (t - 440) * 0.36;
            // Twelve columns, x 52, 60, ..., 140, each with a splash and a cloud burst, so every
            // step draws 24 bursts across the fleet's width.
            for (int x = 52; x <= 140; x += 8)
                s.deeltjes(t, ParticleTypes.SPLASH, x, 36.5, z, 22, 1.6)
                        .deeltjes(t, ParticleTypes.CLOUD, x, 39, z, 3, 1.8);
        }
        s.zeg(470, "", "golf", 80);

        // Zhao and the barrel follow the same path to the same x and z, first to 176.5, 196.5 and
        // then to 168.5, 236.5 by 700, with the barrel one block lower.
        s.knip(522, 165.5, 40, 175.5, 178, 36, 195)
                .loop("zhao", 524, 560, 176.5, 31.6, 196.5)
                .loop("ton", 524, 560, 176.5, 30.6, 196.5)
                .loop("zhao", 560, 700, 168.5, 31.6, 236.5)
                .loop("ton", 560, 700, 168.5, 30.6, 236.5)
                .anim("zhao", 560, "woede")
                .zeg(562, "zhao", "nee", 54);

        // After the wave, La sinks back to y 18 between 700 and 780, further along z at 190.
        s.knip(636, 112.5, 66, 215, 112.5, 53.5, 148.5)
                .loop("la", 700, 780, 112.5, 18, 190)
                .zeg(640, "", "niemand", 60);

        s.knip(716, 115.5, 53.6, 152, 113, 53.2, 148.3)
                .kijk("katara", 716, 112.5, 53, 148.5)
                .zeg(720, "katara", "jij", 50)
                .kijk("aang", 778, 112.5, 53, 148.5)
                .zeg(780, "aang", "trots", 50);
        s.knip(840, 112.5, 54.5, 153, 112.5, 53.3, 148.3)
                .zeg(850, "", "rust", 60);

        // Zuka walks toward the player from 962 to 978, and the black from 974 to 1009 covers the
        // end of his walk and the last tick.
        s.knip(916, 115.5, 54, 150.5, 109, 53, 146)
                .zeg(920, "", "maar", 50)
                .loop("zuka", 962, 978, 111.6, 52, 147.8)
                .zwart(974, 1009);
        return s.klaar();
    }

    private static Cutscene storm() {
        // The full name becomes "einde2_h2_water_sneeuwstorm", which differs from the method name.
        // The opening black runs to 30, longer than the usual 4.
        SceneBuilder s = SceneBuilder.rel("sneeuwstorm", 520);
        s.speler(0.5, 0, 0.5, -90)
                .npc("zuka", GuhNpcEntity.Kind.ZUKA_BALLING, 2.5, 0, 1.5, 120)
                .verberg(8)
                .zwart(-8, 30);

        // The player crouches at 0 and stands at 60, during the slow camera drift that ends at
        // 240.
        s.cam(0, -2, 1.8, -3, 1.5, 1.2, 0.5)
                .cam(240, -1.5, 2, -2.5, 1.5, 1.4, 0.8)
                .anim("speler", 0, "buk").anim("speler", 60, "sta");
        // Fifty-two paired bursts of snowflakes and ash, every 10 ticks from 0 to 510, cover the
        // whole 520-tick scene.
        for (int t = 0; t <= 510; t += 10)
            s.deeltjes(t, ParticleTypes.SNOWFLAKE, 0.5, 2, 0.5, 60, 4)
                    .deeltjes(t, ParticleTypes.WHITE_ASH, 0.5, 2, 0.5, 30, 5);
        s.geluid(0, () -> SoundEvents.WEATHER_RAIN, 0.6f, 0.5f)
                .zeg(30, "", "wit", 60);

        // Zuka's first line at 100 and the player's reply at 180 share one shot; the shot changes
        // again only at 356.
        s.knip(96, 0, 1.6, 4, 2.5, 1.6, 1.5)
                .zeg(100, "zuka", "eindelijk", 70)
                .zeg(180, "speler", "waar", 40);

        s.zeg(230, "zuka", "wachten", 70);

        s.anim("zuka", 308, "mijn_eer")
                .zeg(310, "zuka", "eer", 40);

        // The last shot turns away to look at (12, 1.8, -8), and the closing narration lines at
        // 360 and 440 run to 500.
        s.knip(356, -1.5, 2.2, -3, 12, 1.8, -8)
                .zeg(360, "", "koud", 70)
                .zeg(440, "", "ga", 60);
        return s.klaar();
    }

    private static Cutscene team() {
        SceneBuilder s = SceneBuilder.rel("team", 400);
        // The snow bursts every 12 ticks shrink as max(4, 50 - t / 8): 50 at t 0, 35 at 120, and
        // the floor of 4 from 372 to the last burst at 384.
        s.speler(-3.5, 0, 0.5, -90)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 1, 0, 0.5, 90)
                .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, 1.5, 0, 2.5, 100)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 0.5, 0, -1.5, 80)
                .acteur("appa", E2AppaFeature.APPA_GUH, 5.5, 0, -1.5, 90, null)
                .acteur("momo", E2AppaFeature.MOMO_GUH, 2, 0, -0.5, 90, null)
                .zwart(-8, 4);

        // De sneeuwval neemt langzaam af.
        for (int t = 0; t <= 390; t += 12)
            s.deeltjes(t, ParticleTypes.SNOWFLAKE, 0.5, 2, 0.5, Math.max(4, 50 - t / 8), 4);
        // Appa's roar at 14 falls a few ticks after Katara's line begins at 10.
        s.cam(0, -6.5, 2.2, 4, 0.5, 1.5, 0)
                .cam(130, -6, 2, 3.5, 0, 1.4, 0.5)
                .geluid(14, E2AppaFeature.BRUL, 1f, 1f)
                .zeg(10, "katara", "daar", 50);

        // Katara walks toward the player between 60 and 90, ending 2 from the player's x of -3.5.
        s.loop("katara", 60, 90, -1.5, 0, 0.5)
                .zeg(70, "sokka", "gevonden", 60);

        s.knip(136, -1, 1.7, 3.5, -3.5, 1.6, 0.5)
                .zeg(140, "speler", "zuka", 50);

        s.knip(196, -4.5, 1.8, 3, -1.5, 1.6, 0.5)
                .zeg(200, "katara", "niemand_achter", 70);

        // Four lines and Sokka's "plan" animation share the last shot; his 30-tick line at 360
        // ends ten ticks before the 400-tick length.
        s.knip(266, -6, 2.4, 3.5, 1, 1.6, 0)
                .zeg(270, "aang", "team", 50)
                .zeg(320, "katara", "ja", 40)
                .anim("sokka", 358, "plan")
                .zeg(360, "sokka", "plan", 30);
        return s.klaar();
    }

    private static Cutscene knipoogBalto() {
        // Anchored at (100, 38, 87) between Balto's path and Pakguh, who stands in the same spot
        // as in the pakguh scene.
        SceneBuilder s = new SceneBuilder("knipoog_balto", 196, 100, 38, 87);
        // The chest spawns 1.2 west of Balto (79.3 against 80.5). The first walk keeps that gap
        // (96.3 against 97.5); on the way back it is 1.2 east (85.7 against 84.5), so the chest
        // stays on his leading side.
        s.guh("balto", GuhVariant.BALTOGUH, 80.5, 37, 89.5, -90)
                .acteur("kistje", () -> EntityType.ITEM_DISPLAY, 79.3, 37.3, 89.5, 0, ding("minecraft:chest", 0.5f))
                .npc("pakguh", GuhNpcEntity.Kind.PAKGUH, 112.5, 37, 79.5, 0)
                .speler(112.5, 37, 85.5, 180)
                .verberg(14)
                .zwart(-8, 4);
        // Balto loopt met het kistje voorbij en weer weg.
        s.cam(0, 104.5, 40, 96.5, 99, 38, 88.5)
                .cam(120, 104, 39.8, 96, 97.5, 38.2, 89)
                .loop("balto", 4, 70, 97.5, 37, 89.5)
                .loop("kistje", 4, 70, 96.3, 37.3, 89.5)
                .geluid(40, BaltoFeature.SNUIF, 1f, 1f)
                .kijk("balto", 72, 112.5, 45, 60)
                .zeg(74, "balto", "sneeuw", 48)
                .kijk("balto", 124, 112.5, 38, 79.5)
                .zeg(126, "balto", "verkeerd", 38)
                .loop("balto", 164, 196, 84.5, 37, 91.5)
                .loop("kistje", 164, 196, 85.7, 37.3, 91.5)
                .knip(164, 108.5, 39.4, 86.5, 112.5, 38.4, 79.5)
                .kijk("pakguh", 164, 98, 38, 89)
                .anim("pakguh", 166, "snor")
                .zeg(166, "pakguh", "snor", 28);
        return s.klaar();
    }

    private static Cutscene knipoogSjokkel() {
        // The shuckle spawns with a null nbt consumer and walks 6 blocks east over almost the
        // whole 170-tick scene (4 to 166).
        SceneBuilder s = new SceneBuilder("knipoog_sjokkel", 170, 90, 44, 75);
        s.acteur("sjokkel", LanddiertjesFeature.SHUCKLE, 85.5, 44, 75.5, -90, null)
                .zwart(-8, 4);
        // The two camera keys at 0 and 168 frame the whole walk with no cut.
        s.cam(0, 99, 39, 86, 89, 44.3, 75.5)
                .cam(168, 98.5, 39.4, 85.5, 91, 44.3, 75.5)
                .loop("sjokkel", 4, 166, 91.5, 44, 75.5)
                .geluid(10, LanddiertjesFeature.SHUCKLE_GELUID, 1f, 1f)
                .zeg(16, "", "sjokkel", 60)
                .zeg(96, "", "bijna", 60);
        return s.klaar();
    }

    private static Cutscene welkom() {
        // Shares the anchor of aankomst and starts where that scene's dismount ended, with the
        // guard at the same post.
        SceneBuilder s = new SceneBuilder("welkom", 690, 126, 31, 159);
        s.speler(126.5, 31, 159.5, 180)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 128, 31, 160, 160)
                .acteur("momo", E2AppaFeature.MOMO_GUH, 124.8, 31, 160.5, 180, null)
                .npc("wachter", GuhNpcEntity.Kind.WATERSTAM_WACHTER, 117.5, 31, 155.5, -66)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 119.5, 31, 154.5, -60)
                .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, 118.5, 31, 156.5, -70)
                .verberg(12)
                .zwart(-8, 4);
        // Katara and Sokka walk up with staggered starts (4 and 8) and ends (60 and 70), so Sokka
        // arrives last.
        s.cam(0, 133.5, 34.5, 165.5, 122.5, 32.2, 156.5)
                .cam(110, 132, 34, 164, 123, 32.2, 157.5)
                .loop("katara", 4, 60, 123.5, 31, 157)
                .loop("sokka", 8, 70, 123, 31, 160)
                .zeg(10, "", "intro", 60);

        // Both sides face each other at 76: the newcomers look at the player's spot, and the
        // player and Aang look at Katara's arrival point.
        s.kijk("katara", 76, 126.5, 32.5, 159.5).kijk("sokka", 76, 126.5, 32.5, 159.5)
                .kijk("speler", 76, 123.5, 32.5, 157).kijk("aang", 76, 123.5, 32.5, 157)
                .knip(76, 128.8, 32.8, 161.5, 123.5, 32.6, 157)
                .anim("katara", 78, "praat")
                .zeg(78, "katara", "wie", 66);

        s.knip(150, 125.5, 32.7, 162, 123, 32.5, 159.8)
                .anim("sokka", 150, "boemerang")
                .zeg(152, "sokka", "krijger", 60);
        s.knip(218, 124.5, 32.8, 157.5, 128, 32.5, 160)
                .anim("aang", 218, "praat")
                .zeg(220, "aang", "leren", 60);

        s.knip(286, 127.5, 32.8, 156, 123.5, 32.6, 157)
                .kijk("katara", 286, 112.5, 45, 60)
                .zeg(288, "katara", "maan", 70);

        // One distant shot looks from y 64 toward 112.5, 62, 66 for Sokka's line; the next cut at
        // 420 returns to the group.
        s.knip(364, 124, 64, 166, 112.5, 62, 66)
                .zeg(366, "sokka", "druk", 50);
        // The basalt-deltas ambience is resolved with value() inside the lambda, so the holder is
        // read only when the sound plays.
        s.knip(420, 129.5, 33, 157, 123.5, 32.6, 157)
                .kijk("katara", 420, 126.5, 32.5, 159.5)
                .anim("katara", 420, "armen")
                .zeg(422, "katara", "rook", 76)
                .geluid(424, () -> SoundEvents.AMBIENT_BASALT_DELTAS_MOOD.value(), 0.6f, 1.2f);

        s.knip(504, 128.8, 32.8, 161.5, 123.5, 32.6, 157)
                .zeg(506, "katara", "pakguh", 64);
        s.knip(576, 125.5, 32.7, 162, 123, 32.5, 159.8)
                .anim("sokka", 576, "praat")
                .zeg(578, "sokka", "snor", 56);
        // The closing black covers 672 to 689, the last tick of the 690-tick scene.
        s.zwart(672, 689);
        return s.klaar();
    }

    private static Cutscene lesZweep() {
        // Reuses Pakguh's anchor (112, 37, 79), so its relative offsets line up with those of the
        // pakguh scene.
        SceneBuilder s = new SceneBuilder("les_zweep", 330, 112, 37, 79);
        s.speler(122.5, 37, 84.5, -90)
                .npc("pakguh", GuhNpcEntity.Kind.PAKGUH, 126, 37, 82.5, 110)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 121.5, 37, 87.5, -120)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 121, 37, 82, -70)
                .verberg(18)
                .zwart(-8, 4);
        // At tick 0 the three students all look at Pakguh's head (126, 38.5, 82.5) before his line
        // at 10.
        s.cam(0, 118, 39.6, 90, 127.5, 38, 83.5)
                .cam(80, 118.5, 39.4, 89, 127.5, 38.2, 83.5)
                .kijk("speler", 0, 126, 38.5, 82.5).kijk("katara", 0, 126, 38.5, 82.5)
                .kijk("aang", 0, 126, 38.5, 82.5)
                .anim("pakguh", 10, "praat")
                .zeg(10, "pakguh", "geduld", 64);

        // Pakguh doet de waterzweep voor.
        s.knip(80, 127.5, 39, 88.5, 131.5, 38.6, 84.5)
                .kijk("pakguh", 80, 132.5, 38.5, 84.5)
                .anim("pakguh", 84, "waterzweep")
                .deeltjes(92, ParticleTypes.SPLASH, 132.5, 38.6, 84.5, 30, 0.5)
                .deeltjes(98, ParticleTypes.SPLASH, 132.5, 38.8, 84.5, 20, 0.4)
                .geluid(92, () -> SoundEvents.GENERIC_SPLASH, 1f, 1.3f)
                .zeg(104, "pakguh", "doelen", 60);
        // Pakguh turns to the player at 170 while Katara asks her question at 172.
        s.knip(170, 124.5, 38.7, 90, 121.5, 38.4, 87.5)
                .kijk("pakguh", 170, 122.5, 38.5, 84.5)
                .kijk("katara", 170, 122.5, 38.5, 84.5)
                .anim("katara", 172, "praat")
                .zeg(172, "katara", "waarom", 66);
        s.knip(244, 123, 38.9, 80.5, 126, 38.4, 82.5)
                .anim("pakguh", 246, "snor")
                .zeg(246, "pakguh", "vuurnatie", 64);
        return s.klaar();
    }

    private static Cutscene lesGolf() {
        // Same anchor as lesZweep; here the group stands further east, around x 134 to 139.
        SceneBuilder s = new SceneBuilder("les_golf", 280, 112, 37, 79);
        s.speler(136.5, 37, 86.5, -90)
                .npc("pakguh", GuhNpcEntity.Kind.PAKGUH, 138.5, 37, 84, 120)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 139, 37, 89, 60)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 134.5, 37, 84.5, -60)
                .verberg(20)
                .zwart(-8, 4);
        s.cam(0, 131.5, 39.5, 91.5, 139.5, 37.6, 86)
                .cam(70, 132, 39.4, 91, 139.5, 37.8, 86)
                .kijk("speler", 0, 138.5, 38.5, 84).kijk("aang", 0, 138.5, 38.5, 84)
                .kijk("katara", 0, 136.5, 38.5, 86.5)
                .anim("pakguh", 10, "snor")
                .zeg(10, "pakguh", "slecht", 50);
        s.knip(70, 134.5, 38.8, 82, 138.5, 38.4, 84)
                .anim("pakguh", 72, "praat")
                .zeg(72, "pakguh", "zee", 70);

        // The splash and its sound at 156 fall four ticks after Katara's line starts at 152, at
        // the basin she looks at.
        s.knip(150, 140, 40.5, 93.5, 153.5, 37.2, 87)
                .kijk("katara", 150, 152.5, 36, 87)
                .deeltjes(156, ParticleTypes.SPLASH, 152.5, 36.2, 87.5, 40, 2)
                .geluid(156, () -> SoundEvents.GENERIC_SPLASH, 0.7f, 1f)
                .zeg(152, "katara", "bassin", 56);
        s.knip(216, 135, 38.8, 89.5, 138.5, 38.4, 84)
                .kijk("katara", 216, 138.5, 38.5, 84)
                .anim("pakguh", 218, "neus_op")
                .zeg(218, "pakguh", "dweilt", 44);
        return s.klaar();
    }

    private static Cutscene lesIjsbrug() {
        // The anchor (150, 36, 87) sits one below the actors' y of 37, so each spawn lands at
        // relative y 1: the player at (-0.5, 1, 0.5).
        SceneBuilder s = new SceneBuilder("les_ijsbrug", 290, 150, 36, 87);
        s.speler(149.5, 37, 87.5, -90)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 146.5, 37, 86.5, -90)
                .npc("pakguh", GuhNpcEntity.Kind.PAKGUH, 144.5, 37, 88, -90)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 147.5, 37, 88.4, -90)
                .verberg(16)
                .zwart(-8, 4);
        s.cam(0, 145, 39.8, 93, 152, 37.5, 87)
                .cam(70, 145.5, 39.6, 92.5, 152, 37.6, 87)
                .kijk("katara", 0, 149.5, 38.5, 87.5).kijk("aang", 0, 149.5, 38.5, 87.5)
                .anim("katara", 10, "praat")
                .zeg(10, "katara", "mooier", 54);

        s.knip(70, 147.5, 38.6, 90.5, 144.5, 38.4, 88)
                .kijk("katara", 70, 144.5, 38.5, 88)
                .anim("pakguh", 72, "neus_op")
                .zeg(72, "pakguh", "hoorde", 50);
        // Pakguh and the player look at the bridge spot (158.5, 37.5, 87.5), and the snowflakes at
        // 134 appear between them and it.
        s.knip(130, 152.5, 39, 91.5, 158.5, 37.5, 87.5)
                .kijk("pakguh", 130, 158.5, 37.5, 87.5).kijk("speler", 130, 158.5, 37.5, 87.5)
                .deeltjes(134, ParticleTypes.SNOWFLAKE, 154, 37, 87.5, 30, 1.6)
                .zeg(132, "pakguh", "brug", 76);
        s.knip(216, 151.5, 38.6, 85, 147.5, 38.4, 88.4)
                .anim("aang", 218, "lach")
                .zeg(218, "aang", "glad", 50);
        return s.klaar();
    }

    private static Cutscene otters() {
        // Anchored like lesIjsbrug one block below the actors; the player faces the others from
        // the east (yaw 90).
        SceneBuilder s = new SceneBuilder("otters", 370, 157, 36, 87);
        s.speler(157.5, 37, 87.5, 90)
                .npc("pakguh", GuhNpcEntity.Kind.PAKGUH, 150, 37, 87.5, -90)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 148.5, 37, 86.4, -90)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 148, 37, 88.5, -90)
                .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, 141.5, 37, 87.5, -90)
                .verberg(18)
                .zwart(-8, 4);
        s.cam(0, 153.5, 39.2, 92.5, 151.5, 37.8, 87.5).cam(80, 153.8, 39, 92, 151.5, 37.9, 87.5)
                .anim("pakguh", 10, "praat")
                .zeg(10, "pakguh", "voorbij", 64);

        s.knip(80, 154.5, 38.6, 89, 150, 38.4, 87.5)
                .anim("pakguh", 82, "snor")
                .zeg(82, "pakguh", "pinguin", 54);
        // Sokka walks up from 141.5 to 146 between 100 and 132, and Katara and Aang turn to his
        // end point at 132 before his line at 142.
        s.loop("sokka", 100, 132, 146, 37, 87.5)
                .kijk("katara", 132, 146, 38.5, 87.5).kijk("aang", 132, 146, 38.5, 87.5)
                .knip(140, 149, 38.8, 91.5, 146, 38.3, 87.5)
                .anim("sokka", 142, "plan")
                .zeg(142, "sokka", "surfen", 70);
        s.knip(216, 151, 38.6, 84, 148.5, 38.3, 86.4)
                .anim("katara", 218, "armen")
                .zeg(218, "katara", "waar", 70);

        s.knip(292, 149, 38.8, 91.5, 146, 38.3, 87.5)
                .anim("sokka", 294, "praat")
                .zeg(294, "sokka", "muur", 56);
        return s.klaar();
    }

    private static Cutscene maanfeest() {
        // Anchored at (90, 31, 163); the four stand on the anchor's y level, 6 to 9 east of its x.
        SceneBuilder s = new SceneBuilder("maanfeest", 430, 90, 31, 163);
        s.speler(96.5, 31, 163, 180)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 98.5, 31, 161.5, 120)
                .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, 94.8, 31, 160, -150)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 99, 31, 164.5, 120)
                .verberg(14)
                .zwart(-8, 4);
        // The player turns to Sokka at tick 0; Sokka's "plan" animation and his line share tick
        // 10.
        s.cam(0, 101.5, 33.2, 167.5, 96.5, 32.4, 162)
                .cam(70, 101, 33, 167, 96.5, 32.4, 162)
                .kijk("speler", 0, 94.8, 32.5, 160).anim("sokka", 10, "plan")
                .zeg(10, "sokka", "nog", 56);

        s.knip(76, 96, 32.6, 165.5, 98.5, 32.4, 161.5)
                .kijk("speler", 76, 98.5, 32.5, 161.5).kijk("katara", 76, 96.5, 32.5, 163)
                .anim("katara", 78, "praat")
                .zeg(78, "katara", "feest", 60);

        // De camera kijkt omhoog naar de maan.
        s.knip(146, 97, 32.6, 165, 96, 80, 160).zeg(148, "", "maan", 56);
        // After the shot of the moon at 146, the camera returns to the same framing as the 76
        // shot.
        s.knip(212, 96, 32.6, 165.5, 98.5, 32.4, 161.5)
                .zeg(214, "katara", "lantaarns", 76);

        s.knip(298, 97.5, 32.6, 158.5, 94.8, 32.4, 160)
                .kijk("sokka", 298, 96.5, 32.5, 163).anim("sokka", 300, "praat")
                .zeg(300, "sokka", "yue", 60);

        s.knip(368, 96, 32.6, 166.5, 99, 32.4, 164.5)
                .anim("aang", 370, "lach")
                .zeg(370, "aang", "gondel", 44);
        return s.klaar();
    }

    private static Cutscene paleis() {
        // Yue and the chief stand on a level at y 47, two above the visitors at 45, so looks
        // toward the visitors aim at y 46.5.
        SceneBuilder s = new SceneBuilder("paleis", 580, 115, 47, 42);
        s.npc("yue", GuhNpcEntity.Kind.YUE_GUH, 115.5, 47, 42.5, 0)
                .npc("hoofdman", GuhNpcEntity.Kind.ARNOOK_GUH, 112.5, 47, 42.5, 0)
                .speler(112.5, 45, 50.5, 180)
                .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, 114.8, 45, 49.5, 160)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 110.2, 45, 50, 200)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 108.5, 45, 51.2, 200)
                .verberg(14)
                .zwart(-8, 4);
        s.cam(0, 112.5, 49.5, 58.5, 113.5, 47.5, 43)
                .cam(70, 112.5, 49, 57, 113.5, 47.5, 43)
                .kijk("yue", 0, 112.5, 46.5, 50.5)
                .anim("yue", 10, "buig").zeg(10, "yue", "welkom", 60);

        s.knip(76, 116.5, 47, 47.5, 114.8, 46.5, 49.5)
                .kijk("sokka", 76, 115.5, 48.5, 42.5).anim("sokka", 78, "praat")
                .zeg(78, "sokka", "nauwelijks", 60);

        s.knip(142, 114, 48.4, 46, 115.5, 48.3, 42.5)
                .anim("yue", 144, "praat")
                .zeg(144, "yue", "licht", 80);

        // Yue's second line at 230 plays in the same shot as her line at 144, with no cut.
        s.zeg(230, "yue", "onrustig", 56);
        s.knip(290, 116.5, 47, 47.5, 114.8, 46.5, 49.5)
                .zeg(292, "sokka", "kampvuur", 56);

        s.knip(352, 114, 48.4, 46, 115.5, 48.3, 42.5)
                .zeg(354, "yue", "vloot", 60);

        s.knip(418, 111, 48.4, 46, 112.5, 48.3, 42.5)
                .kijk("hoofdman", 418, 112.5, 46.5, 50.5)
                .anim("hoofdman", 420, "knik")
                .zeg(420, "hoofdman", "post", 80);

        s.knip(504, 108, 46.8, 47, 110.2, 46.4, 50)
                .kijk("katara", 504, 112.5, 46.5, 50.5)
                .anim("katara", 506, "praat")
                .zeg(506, "katara", "voorzichtig", 60);
        return s.klaar();
    }

    private static Cutscene kade() {
        // Anchored on the quay (170, 31, 157). At tick 0 the player turns to Aang, and Katara and
        // Sokka turn to the player.
        SceneBuilder s = new SceneBuilder("kade", 350, 170, 31, 157);
        s.speler(174.5, 31, 156.5, 90)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 176.8, 31, 157.5, 100)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 176.5, 31, 155, 70)
                .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, 173, 31, 154.2, 20)
                .verberg(14)
                .zwart(-8, 4);
        s.cam(0, 180.5, 33.4, 160.5, 175, 32.3, 156)
                .cam(60, 180, 33.2, 160, 175, 32.3, 156)
                .kijk("speler", 0, 176.8, 32.5, 157.5)
                .kijk("katara", 0, 174.5, 32.5, 156.5)
                .kijk("sokka", 0, 174.5, 32.5, 156.5)
                .anim("aang", 10, "lach")
                .zeg(10, "aang", "daar", 54);

        s.knip(70, 177.5, 32.6, 160, 174.5, 32.4, 156.5)
                .zeg(72, "speler", "masker", 56);
        s.knip(132, 172.5, 32.6, 159.5, 173, 32.4, 154.2)
                .anim("sokka", 134, "praat")
                .zeg(134, "sokka", "typisch", 50);

        s.knip(188, 179.5, 32.8, 154.5, 176.5, 32.4, 155)
                .anim("katara", 190, "armen")
                .zeg(190, "katara", "zhao", 76);

        // Aang looks toward 112.5, 50, 20, near the oasis anchor of the pond scenes, as he speaks
        // his last line.
        s.knip(270, 179, 32.6, 159.5, 176.8, 32.4, 157.5)
                .kijk("aang", 270, 112.5, 50, 20)
                .zeg(272, "aang", "oase", 70);
        return s.klaar();
    }

    private static Cutscene visAanBoord() {
        // The opening camera stands behind the group and looks out toward 181.5, 38.5, 166, away
        // from the actors.
        SceneBuilder s = new SceneBuilder("vis_aan_boord", 380, 170, 31, 154);
        s.speler(170.5, 31, 154.5, 0)
                .npc("sokka", GuhNpcEntity.Kind.SOKKA_GUH, 168.5, 31, 155.2, -30)
                .npc("katara", GuhNpcEntity.Kind.KATARA_GUH, 172.6, 31, 155, 30)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 171.5, 31, 152.6, 0)
                .verberg(12)
                .zwart(-8, 4);
        s.cam(0, 169.5, 34.2, 152.2, 181.5, 38.5, 166)
                .cam(70, 169.8, 34, 152.6, 181.5, 39, 166)
                .kijk("sokka", 0, 170.5, 32.5, 154.5).anim("sokka", 10, "praat")
                .zeg(10, "sokka", "zak", 60);

        s.knip(76, 166.5, 32.8, 152.5, 172.6, 32.4, 155)
                .kijk("katara", 76, 170.5, 32.5, 154.5)
                .zeg(78, "katara", "kooi", 76);
        s.knip(158, 168, 32.6, 152.4, 171.5, 32.4, 152.6)
                .kijk("aang", 158, 170.5, 32.5, 154.5)
                .zeg(160, "aang", "la", 64);

        s.knip(228, 166.5, 32.8, 152.5, 172.6, 32.4, 155)
                .anim("katara", 230, "armen")
                .zeg(230, "katara", "plan", 76);

        // The last cut at 310 leaves 60 ticks for Sokka's line at 312, ending at 372 within the
        // 380-tick length.
        s.knip(310, 166.5, 32.8, 157.5, 168.5, 32.4, 155.2)
                .anim("sokka", 312, "boemerang")
                .zeg(312, "sokka", "opnieuw", 60);
        return s.klaar();
    }

    private static Cutscene geestAankomst() {
        // Built with rel; the player and Aang stand near the origin, and the mist points lie up to
        // about 58 away.
        SceneBuilder s = SceneBuilder.rel("geest_aankomst", 310);
        s.speler(0.5, 0, 0.5, 180)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 2.5, 0, 0.8, 170)
                .zwart(-8, 4);

        // Aang's "lach" and his line share tick 10 in the only camera key before the overview cut
        // at 70.
        s.cam(0, 4, 3, 5.5, 0.5, 1.5, -6)
                .anim("aang", 10, "lach")
                .zeg(10, "aang", "echt", 54);

        // Overzicht met roze nevel op drie plekken.
        s.knip(70, 0.5, 14, 8, 20, 2, -15);
        // Nine rounds at 70, 80, ..., 150 during the overview shot, each putting mist in three
        // places.
        for (int t = 70; t <= 150; t += 10) {
            s.deeltjes(t, ROZE_NEVEL, 1, 2.5, -57.5, 30, 2.5);
            s.deeltjes(t, ROZE_NEVEL, 35, 2.5, -23, 30, 2.5);
            s.deeltjes(t, ROZE_NEVEL, 26, 2.5, 6.5, 30, 2.5);
        }
        s.zeg(72, "", "nevel", 70);

        s.knip(150, 1, 1.9, -2.5, 2.5, 1.6, 0.8)
                .kijk("aang", 150, 0.5, 1.6, -2.5)
                .anim("aang", 152, "praat")
                .zeg(152, "aang", "bazig", 60);

        // Aang, the player and the camera all aim at (-30, 1.5, -22) for the last line at 218.
        s.knip(216, 2.5, 2.2, 3, -30, 1.5, -22)
                .kijk("aang", 216, -30, 1.5, -22)
                .kijk("speler", 216, -30, 1.5, -22)
                .zeg(218, "aang", "koh", 70);
        return s.klaar();
    }

    private static Cutscene kohRaad() {
        // Koh already stands at (0.5, 0, 0.5), where the koh scene's walk ended, facing the player
        // and Aang at their koh-scene spots.
        SceneBuilder s = SceneBuilder.rel("koh_raad", 340);
        s.speler(0.5, 0, 9.5, 180)
                .npc("aang", GuhNpcEntity.Kind.AANG_GUH, 2.5, 0, 10, 170)
                .acteur("koh", E2GeestWezensFeature.KOH, 0.5, 0, 0.5, 0, soort(0))
                .verberg(16)
                .zwart(-8, 4);
        // This framing matches the koh scene's 204 cut; the cuts at 144, 208 and 262 match its 118
        // and 354 cuts and its opening camera.
        s.cam(0, 0, 2, 7.5, 0.5, 3.4, 0.5)
                .anim("koh", 8, "praat")
                .zeg(10, "koh", "rimpel", 56);

        s.zeg(70, "koh", "evenwicht", 70);

        s.knip(144, 1.5, 1.4, 6.5, 0.5, 3, 0.5)
                .geluid(146, E2Audio.geluid("geest.koh_kraak"), 0.8f, 1f)
                .zeg(146, "koh", "vijver", 60);

        s.knip(208, 3.5, 1.8, 11.5, 1.5, 1.4, 9.5)
                .anim("aang", 210, "lach")
                .zeg(210, "aang", "gedaan", 50);

        // The last shot returns to the wide opening framing of the koh scene, with a resonance
        // sound and narration at 264.
        s.knip(262, 4.5, 3, 13.5, 0.5, 2, 1)
                .geluid(264, () -> SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 1.2f)
                .zeg(264, "", "nevel", 64);
        return s.klaar();
    }
}
