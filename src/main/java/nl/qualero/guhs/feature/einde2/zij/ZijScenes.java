/*
 * Defines five side cutscenes as static Cutscene constants, each built with a fluent builder and
 * registered through registreer when the class initialises. Three of them are built in static
 * blocks because loops add timed particles, sounds or lines before registration. register() adds
 * gevechtBegint to the fight-start hook, which plays OPKOMST for nearby players. opDimensie waits
 * 60 ticks after a victorious player leaves the Guheinde, checks again, and then calls
 * speelGedicht. speelGedicht starts the credits audio and the poem, and stops that audio when the
 * poem ends or fails to start.
 */
package nl.qualero.guhs.feature.einde2.zij;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Einde2Haken;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.castschurk.E2CastSchurkFeature;
import nl.qualero.guhs.feature.guheinde.Enderguhs;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeGevecht;
import nl.qualero.guhs.feature.mewtwo.MewtwoFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;

/**
 * De zij-cutscenes van einde 2:
 * <ul>
 *   <li>{@link #ROKU} — Roku verschijnt bij de vuurtempel.</li>
 *   <li>{@link #ZEGEN} — de zegen van de leeuwschildpad.</li>
 *   <li>{@link #MEW} — de uil en Mew.</li>
 *   <li>{@link #OPKOMST} — Opper Mika stijgt op bij het begin van het Guheinde-gevecht.</li>
 *   <li>{@link #GEDICHT} — het gedicht en de aftiteling.</li>
 * </ul>
 */
public final class ZijScenes {

    /** Naam van de markering dat het gedicht bezig is. */
    public static final String GEDICHT_BEZIG = "guhs_einde2_zij_gedicht";

    /**
     * Private constructor so the class cannot be instantiated; it holds only static cutscenes and
     * hooks.
     */
    private ZijScenes() {}

    /**
     * Calling this static method initialises the class first, so all five cutscenes are registered
     * before the fight hook exists.
     */
    static void register() {
        Einde2Haken.GEVECHT_BEGINT.add(ZijScenes::gevechtBegint);
    }

    /** Roku verschijnt bij de vuurtempel en spreekt de speler aan. */
    public static final Cutscene ROKU = Cutscene.maak("einde2_zij_roku_zonnestraal")
            .duur(440).bij("vuurtempel_roku").verbergEcht(6).speler(new Vec3(0.5, 0, 7.5), 180)
            .npc("roku", GuhNpcEntity.Kind.ROKU_GUH, new Vec3(0.5, -3.2, 4.5), 0)
            .camera(0, new Vec3(0.5, 2.2, 10.5), new Vec3(0.5, 3.0, 0.5))
            .camera(70, new Vec3(0.5, 2.0, 8.9), new Vec3(0.5, 3.4, 0.5))
                .cameraKnip(80, new Vec3(8.5, 4.0, 3.5), new Vec3(2.0, 4.2, -0.5))
            .camera(170, new Vec3(6.5, 3.6, 4.5), new Vec3(0.5, 4.2, -0.5))
                .cameraKnip(180, new Vec3(0.5, 1.7, 10.0), new Vec3(0.5, 1.4, 4.5))
            .camera(260, new Vec3(1.2, 1.8, 7.6), new Vec3(0.5, 1.7, 4.5))
                .cameraKnipVolgt(300, new Vec3(-1.6, 2.3, 9.4), "roku")
            .camera(440, new Vec3(-1.0, 2.1, 8.6), new Vec3(0.5, 1.7, 4.5))
            .zeg(60, "", "zon", 60).zeg(160, "", "ogen", 60)
            .zeg(260, "roku", "hallo", 60).zeg(320, "roku", "wie", 60)
            .zeg(380, "roku", "praten", 60)
            .loop("roku", 190, 240, new Vec3(0.5, 0, 4.5))
            .animatie("roku", 190, "verschijn").animatie("roku", 330, "raad")
            .geluid(85, () -> SoundEvents.BEACON_ACTIVATE, 0.8f, 1.4f)
            .geluid(150, () -> SoundEvents.BLAZE_AMBIENT, 0.5f, 0.6f)
            .geluid(190, () -> SoundEvents.BEACON_POWER_SELECT, 0.9f, 0.7f)
            .geluid(200, () -> SoundEvents.FIRECHARGE_USE, 0.6f, 0.6f)
            .deeltjes(150, ParticleTypes.FLAME, new Vec3(-0.5, 4.5, -0.5), 6, 0.08)
            .deeltjes(150, ParticleTypes.FLAME, new Vec3(1.5, 4.5, -0.5), 6, 0.08)
            .deeltjes(200, ParticleTypes.SOUL_FIRE_FLAME, new Vec3(0.5, 0.3, 4.5), 30, 0.5)
            .deeltjes(220, ParticleTypes.END_ROD, new Vec3(0.5, 1.2, 4.5), 30, 0.6)
            .deeltjes(240, ParticleTypes.FLAME, new Vec3(0.5, 1.5, 4.5), 20, 0.4)
            .registreer();

    /** De zegen van de leeuwschildpad. */
    public static final Cutscene ZEGEN;
    static {
        // The builder is kept in a local variable because the loop below adds events to it before
        // registreer is called.
        Cutscene.Builder b = Cutscene.maak("einde2_zij_leeuwschildpad_zegen")
                .duur(340).bij("leeuwschildpad").speler(new Vec3(0.5, 0, 0.5), 180)
                .camera(0, new Vec3(16.5, 10.0, 14.5), new Vec3(1.5, 8.0, -8.5))
                .camera(100, new Vec3(11.5, 7.0, 9.5), new Vec3(1.5, 6.0, -6.5))
                .cameraKnip(110, new Vec3(0.5, 2.2, 5.5), new Vec3(0.5, 1.2, 0.5))
                .camera(190, new Vec3(1.5, 2.0, 4.0), new Vec3(0.5, 1.2, 0.5))
                .cameraKnip(200, new Vec3(0.5, 1.6, 3.5), new Vec3(1.5, 8.5, -7.5))
                .camera(300, new Vec3(0.5, 1.4, 2.8), new Vec3(1.5, 9.0, -7.5))
                .cameraKnip(310, new Vec3(-6.5, 5.5, 6.5), new Vec3(0.5, 1.5, 0.5))
                .zeg(40, "schildpad", "gegeven", 60).zeg(130, "schildpad", "zegen1", 60)
                .zeg(185, "schildpad", "zegen2", 60).zeg(250, "schildpad", "zegen3", 60)
                .geluid(10, () -> SoundEvents.TURTLE_AMBIENT_LAND, 1.0f, 0.4f)
                .geluid(200, () -> SoundEvents.BEACON_ACTIVATE, 0.8f, 0.8f)
                .geluid(270, () -> SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 0.6f)
                .schud(265, 1.0f, 30);
        // Runs 11 times, at ticks 200, 210, …, 300.
        for (int t = 200; t <= 300; t += 10) {
            // The particle column rises 1 block per 50 ticks: y is 1.0 at t=200, 2.0 at t=250 and
            // 3.0 at t=300.
            b.deeltjes(t, ParticleTypes.END_ROD, new Vec3(0.5, 1.0 + (t - 200) / 50.0, 0.5), 6, 0.5);
            b.deeltjes(t, ParticleTypes.GLOW, new Vec3(0.5, 0.6, 0.5), 4, 0.8);
        }
        // This burst and the hearts below share tick 270 with the amethyst sound.
        b.deeltjes(270, ParticleTypes.TOTEM_OF_UNDYING, new Vec3(0.5, 1.0, 0.5), 60, 0.8);
        b.deeltjes(270, ParticleTypes.HEART, new Vec3(0.5, 2.2, 0.5), 8, 0.6);
        // A final static field assigned in a static block needs exactly one assignment, which this
        // is.
        ZEGEN = b.registreer();
    }

    /** De uil spreekt terwijl Mew achter hem langs vliegt en weer verdwijnt. */
    public static final Cutscene MEW;
    static {
        // Unlike ROKU and ZEGEN, no place name or player position is set; only actors and the
        // camera are placed.
        Cutscene.Builder b = Cutscene.maak("einde2_zij_knipoog_mew")
                .duur(190).verbergEcht(3)
                .acteur("uil", E2CastSchurkFeature.WAN_SHI_GUH, new Vec3(0.5, 0, 0.5), 0)
                .acteur("mew", MewtwoFeature.MEW, new Vec3(-2.5, 3.0, -1.5), 90)
                .camera(0, new Vec3(0.5, 2.5, 9.5), new Vec3(0.5, 1.6, 0.5))
                .camera(120, new Vec3(0.5, 2.4, 8.4), new Vec3(0.5, 1.8, 0.5))
                .camera(190, new Vec3(0.5, 2.3, 7.8), new Vec3(0.5, 1.8, 0.5))
                .zeg(10, "uil", "regels", 60)
                .loop("mew", 20, 118, new Vec3(3.5, 3.0, -1.5))
                .kijk("uil", 122, new Vec3(0.5, 2.0, -8.0))
                .loop("mew", 120, 130, new Vec3(3.5, 7.5, -1.5))
                .kijk("uil", 150, new Vec3(0.5, 2.0, 9.0))
                .zeg(160, "uil", "niks", 40)
                .geluid(40, () -> SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 0.8f, 1.6f)
                .geluid(100, () -> SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 0.8f, 1.8f)
                .geluid(124, () -> SoundEvents.BOOK_PUT, 0.6f, 0.8f);
        // Runs at ticks 50, 70, 90 and 110, all inside Mew's first loop from tick 20 to 118.
        for (int t = 50; t <= 110; t += 20) {
            // Linear interpolation over that loop's 98 ticks from x=-2.5 to 3.5; t=50 gives about
            // -0.66 and t=110 gives about 3.01.
            double x = -2.5 + 6.0 * (t - 20) / 98.0;                // Mews positie langs zijn eerste loop
            // The puffs sit 0.4 blocks below Mew's flight height of 3.0, so they trail just under
            // him.
            b.deeltjes(t, ParticleTypes.POOF, new Vec3(x, 2.6, -1.5), 6, 0.25);
            b.deeltjes(t, ParticleTypes.ENCHANT, new Vec3(x, 2.2, -1.0), 12, 0.4);
            // A page-turn sound goes with each of the four bursts.
            b.geluid(t, () -> SoundEvents.BOOK_PAGE_TURN, 1.0f, 1.3f);
        }
        // Registered only after the loop, so the bursts and sounds are part of the cutscene.
        MEW = b.registreer();
    }

    /** Opper Mika stijgt op met de hongerige Enderguh, bij het begin van het Guheinde-gevecht. */
    public static final Cutscene OPKOMST = Cutscene.maak("einde2_zij_opper_mika_opkomst")
            .duur(360)
            .acteur("enderguh", GuheindeFeature.HONGERIGE_ENDERGUH, new Vec3(0.5, -40, -90.5), 0)
            .acteur("opper", GuheindeFeature.OPPER_MIKA, new Vec3(0.5, -37.4, -90.5), 0)
            .camera(0, new Vec3(0.5, 6.0, 18.5), new Vec3(0.5, 4.0, -70.5))
            .camera(130, new Vec3(0.5, 9.0, 12.5), new Vec3(0.5, 22.0, -72.5))
            .cameraKnipVolgt(150, new Vec3(9.5, 34.0, -50.5), "opper")
            .camera(220, new Vec3(4.5, 34, -58.5), new Vec3(0.5, 32.6, -70.5))
            .cameraKnipVolgt(260, new Vec3(-3.5, 33.5, -61.5), "opper")
            .cameraKnip(300, new Vec3(0.5, 12, 22.5), new Vec3(0.5, 28.0, -70.5))
            .camera(360, new Vec3(0.5, 14, 26.5), new Vec3(0.5, 30.0, -70.5))
            .loop("enderguh", 30, 150, new Vec3(0.5, 30, -70.5))
            .loop("opper", 30, 150, new Vec3(0.5, 32.6, -70.5))
            .kijk("opper", 160, new Vec3(0.5, 6.0, 18.5))
            .zeg(170, "opper", "wie", 60).zeg(220, "opper", "alles", 60)
            .zeg(265, "opper", "duw", 60).zeg(315, "", "titel", 45)
            .geluid(30, () -> SoundEvents.ENDER_DRAGON_GROWL, 0.8f, 1.5f)
            .geluid(150, () -> SoundEvents.ENDER_DRAGON_FLAP, 1.0f, 0.8f)
            .geluid(300, () -> SoundEvents.ENDER_DRAGON_GROWL, 1.0f, 1.2f)
            .schud(150, 2.0f, 40)
            .deeltjes(150, ParticleTypes.REVERSE_PORTAL, new Vec3(0.5, 30, -70.5), 80, 2.5)
            .deeltjes(300, ParticleTypes.PORTAL, new Vec3(0.5, 32, -70.5), 40, 2.0)
            .registreer();

    /** Het gedicht in twee stemmen, gevolgd door de aftiteling. */
    public static final Cutscene GEDICHT;
    static {
        // The scene lasts 1520 ticks, and the black overlay runs from tick 0 to 1400.
        Cutscene.Builder b = Cutscene.maak("einde2_zij_einde_gedicht")
                .duur(1520).cameraOntwijkt()
                .camera(0,    new Vec3(0.5, 2.5, 0.5), new Vec3(0.5, 60.0, 8.5))
                .camera(1380, new Vec3(0.5, 6.0, 0.5), new Vec3(0.5, 70.0, 10.5))
                .camera(1520, new Vec3(0.5, 7.0, 0.5), new Vec3(0.5, 40.0, 20.5))
                .zwart(0, 1400);
        // Index (i + 1) % 2 alternates the voices: i=1 gives "roze", i=2 gives "goud", i=3 gives
        // "roze" again.
        String[] stem = {"roze", "goud"};
        // Running tick counter shared by both loops, so the credits follow straight after the last
        // poem line.
        int t = 60;
        // Sixteen lines of 60 ticks each start at 60, 120, …, 960, which leaves t at 1020.
        for (int i = 1; i <= 16; i++) {
            b.zeg(t, stem[(i + 1) % 2], "regel." + i, 60); t += 60;
        }
        // Six credit parts of 70 ticks each start at 1020, 1090, …, 1370, which leaves t at 1440.
        for (int i = 1; i <= 6; i++) {
            b.lied(t, "credits." + i, 70); t += 70;
        }
        // Sounds at tick 40, before the first poem line at 60.
        b.geluid(40, () -> SoundEvents.AMETHYST_BLOCK_RESONATE, 0.6f, 0.5f);
        // Uses the final counter value, so this sound plays at tick 1440, after the last credit
        // part and within the 1520-tick length.
        b.geluid(t, () -> SoundEvents.PLAYER_LEVELUP, 0.5f, 0.6f);
        // Registered only once the loops have added every line, credit part and sound.
        GEDICHT = b.registreer();
    }

    /** Speelt {@link #OPKOMST} voor spelers binnen 160 blokken van het gevecht die hem nog niet zagen. */
    static void gevechtBegint(ServerLevel level) {
        // The fight centre anchors the scene, so OPKOMST's coordinates are relative to it.
        BlockPos midden = GuheindeGevecht.of(level).center();
        // Compares squared distances, 160 × 160 = 25600, to avoid a square root; spectators are
        // left out.
        for (ServerPlayer p : level.getPlayers(p -> !p.isSpectator()
                && p.distanceToSqr(Vec3.atCenterOf(midden)) < 160.0 * 160.0)) {
            // Skips players who already saw the scene and players who are in another cutscene, so
            // nothing is replayed or interrupted.
            if (!Cutscenes.gezien(p, OPKOMST.id()) && !Cutscenes.bezig(p)) {
                // Passes no end callback and no rotation.
                Cutscenes.speel(p, OPKOMST, midden, Rotation.NONE, null);
            }
        }
    }

    /**
     * Wie het Guheinde verlaat nadat hij het heeft verslagen, krijgt 60 ticks later het gedicht, als hij
     * dan nog in die dimensie is.
     */
    static void opDimensie(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only server-side players continue.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Reacts only to leaving the Guheinde dimension.
        if (event.getFrom() != GuheindeFeature.GUHEINDE) return;
        // Moving within the Guheinde, or leaving without having defeated it, does not start the
        // poem.
        if (event.getTo() == GuheindeFeature.GUHEINDE || !Enderguhs.heeftVerslagen(p)) return;
        // Returning early here saves scheduling a task that the delayed check would reject anyway.
        if (Cutscenes.gezien(p, GEDICHT.id())) return;
        // Kept so the delayed task can tell whether the player has changed dimension again.
        ResourceKey<Level> naar = event.getTo();
        // ZijEvents.later runs this task after 60 ticks; by then the player's state may have
        // changed.
        ZijEvents.later(60, () -> {
            // The player may have logged out, been removed, or moved on to another dimension
            // during the wait.
            if (p.isRemoved() || p.level().dimension() != naar) return;
            // Checked again because another cutscene may have started, or the poem may have been
            // seen another way, during the 60 ticks.
            if (Cutscenes.bezig(p) || Cutscenes.gezien(p, GEDICHT.id())) return;
            // Plays the poem anchored at the player's current block position.
            speelGedicht(p);
        });
    }

    /** Start de aftitelingsmuziek en het gedicht; de muziek stopt als het gedicht afloopt of niet start. */
    static boolean speelGedicht(ServerPlayer p) {
        // Music starts before the cutscene, so it is already playing when the first events run.
        E2Audio.moment(p, "aftiteling");
        // The callback stops the music with 60 when the poem ends.
        boolean ok = Cutscenes.speel(p, GEDICHT, p.blockPosition(), Rotation.NONE,
                speler -> E2Audio.stopMoment(speler, 60));
        // If the cutscene does not start, the music is stopped with 20.
        if (!ok) E2Audio.stopMoment(p, 20);
        // Callers learn whether the poem actually started.
        return ok;
    }
}
