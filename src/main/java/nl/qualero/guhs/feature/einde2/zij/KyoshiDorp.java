package nl.qualero.guhs.feature.einde2.zij;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.entity.GuhNpcEntity.Kind;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.kleding.KledingBronnen;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.wereld.QuestRol;
import nl.qualero.guhs.registry.ModItems;

/**
 * Het Kyoshi-dorp: de waaierdans bij de Krijgster-Leider, daarna schminken bij de schminktafel en
 * tot slot de fan. De stappen van {@link ZijLijnen#KYOSHI_LIJN}: 0 nog niet begonnen, 1 dansen,
 * 2 schminken, 3 naar de fan, daarna klaar.
 *
 * <h2>Ritme en zetten</h2>
 * <p>Een tel duurt {@code 1200 / BPM} ticks van {@code deuntje.waaierdans} (standaard 90 BPM). Na
 * {@link #VOORAF_TELLEN} tellen valt om de twee tellen een zet; de roep komt &eacute;&eacute;n tel eerder.
 * Van na de roep tot kort na de tel wordt de zet getoetst:
 * <ul>
 *   <li>{@code BUK}: Shift ingedrukt.</li>
 *   <li>{@code SPRING}: niet op de grond en meer dan 0,2 blok hoger dan bij de roep.</li>
 *   <li>{@code DRAAI}: minstens 70&deg; anders gedraaid dan bij de roep.</li>
 * </ul>
 * Wie minstens {@link #GOED} van de {@link #ZETTEN} zetten haalt, is geslaagd.
 */
public final class KyoshiDorp {
    private KyoshiDorp() {}

    /** Prefix van de vertaalsleutels van deze zijlijn. */
    static final String questKeyPrefix = "quest.guhs.einde2_zij.kyoshi.";

    /** Naam van de plek van het dorp. */
    static final String spotName = "kyoshi_dorp";

    /** Het aantal zetten in de dans. */
    public static final int ZETTEN = 16;
    /** Zoveel zetten moeten minstens goed zijn. */
    public static final int GOED = 10;
    /** Tellen v&oacute;&oacute;r de eerste zet. */
    public static final int VOORAF_TELLEN = 4;

    /** Welke zet wordt er verwacht. */
    public enum Zet { BUK, SPRING, DRAAI }

    /** De staat van de dans van &eacute;&eacute;n speler. */
    static final class Dans {
        final long start;
        final Zet[] zetten = new Zet[ZETTEN];
        final boolean[] gehaald = new boolean[ZETTEN];
        /**
         * volgende only grows, by one per closed window; once it reaches ZETTEN the dance is
         * scored.
         */
        int volgende;     // index van de zet die nu aan de beurt is
        int goed;
        float yawBijRoep; // kijkrichting bij de roep, voor DRAAI
        double yBijRoep;  // hoogte bij de roep, voor SPRING

        Dans(long start, RandomSource r) {
            this.start = start;
            // Willekeurige zetten, maar nooit drie keer dezelfde op een rij.
            for (int i = 0; i < ZETTEN; i++) {
                Zet z;
                // Rerolls until the pick would not make three equal zetten in a row. With three
                // choices at most one is ruled out, so the loop ends.
                do { z = Zet.values()[r.nextInt(3)]; }
                while (i >= 2 && zetten[i - 1] == z && zetten[i - 2] == z);
                zetten[i] = z;
            }
        }
    }

    /** Lopende dansen per speler. */
    private static final Map<UUID, Dans> DANS = new ConcurrentHashMap<>();

    // ---- de verhaallijn ------------------------------------------------------------------------------

    static Verhaallijn storyLine() { return ZijLijnen.KYOSHI_LIJN; }

    /** Vanaf stap 3 is de speler geschminkt. */
    public static boolean geschminkt(ServerPlayer p) { return storyLine().stap(p) >= 3; }

    // ---- registreren ---------------------------------------------------------------------------------

    static void register() {
        NpcRollen.zet(Kind.KYOSHI_KRIJGSTERGUH, "kyoshi_dorp/krijgster_leider", new LeiderRol());
        NpcRollen.zet(Kind.FANGUH, "kyoshi_dorp/fan_guh", new FanRol());
        KledingBronnen.bron(GuhClothes.EINDE2_ZIJ_KYOSHI_SCHMINK, "einde2_zij");
    }

    /** Hoeveel ticks &eacute;&eacute;n tel duurt ({@code deuntje.waaierdans}, standaard 90 BPM). */
    static double ticksPerBeat() {
        // Minecraft runs 20 ticks a second, so 1200 ticks make a minute. At the default 90 BPM a
        // beat lasts 13.33 ticks.
        return 1200.0 / E2Audio.BPM.getOrDefault("deuntje.waaierdans", 90);
    }

    // ---- de Krijgster-Leider -------------------------------------------------------------------------

    static final class LeiderRol extends QuestRol {
        LeiderRol() { super(storyLine()); }

        @Override protected void praat(GuhNpcEntity npc, ServerPlayer speler, int stap) {
            npc.speel("waaier");
            switch (stap) {
                case 0 -> { // Nog niet begonnen: welkom, met de keuze tussen dansen en uitleg.
                    // If this check fails, the leader says nothing and the line does not begin.
                    if (!Zij.element(speler, spotName, npc)) {
                        return;
                    }
                    storyLine().begin(speler);
                    scherm(speler, npc, questKeyPrefix + "welkom",
                            new Praat.Optie(1, questKeyPrefix + "optie.dans"),
                            new Praat.Optie(2, questKeyPrefix + "optie.wie"));
                }
                case 1 -> { // Dans nog niet gehaald: herhaal de opdracht.
                    zeg(speler, npc, questKeyPrefix + "dans_nog");
                    hint(speler, questKeyPrefix + "hint.dans");
                }
                case 2 -> { // Gedanst, nog niet geschminkt.
                    zeg(speler, npc, questKeyPrefix + "schmink");
                    hint(speler, questKeyPrefix + "hint.schmink");
                }
                case 3 -> { // Geschminkt: nu naar de fan.
                    zeg(speler, npc, questKeyPrefix + "fan");
                    hint(speler, questKeyPrefix + "hint.fan");
                }
                default -> // Klaar: een willekeurig dankje.
                        zeg(speler, npc, questKeyPrefix + "dank." + speler.getRandom().nextInt(3));
            }
        }

        @Override protected void antwoord(GuhNpcEntity npc, ServerPlayer speler, int stap, int optie) {
            // Answers count only at stap 0; later steps are handled in praat.
            if (stap != 0) {
                return;
            }
            // The explanation offers only the dance option, so it leads back into option 1.
            if (optie == 2) {
                scherm(speler, npc, questKeyPrefix + "uitleg", new Praat.Optie(1, questKeyPrefix + "optie.dans"));
            } else if (optie == 1 && verder(speler, 0)) {
                zeg(speler, npc, questKeyPrefix + "dans");
                hint(speler, questKeyPrefix + "hint.dans");
            }
        }
    }

    // ---- de fan --------------------------------------------------------------------------------------

    static final class FanRol extends QuestRol {
        FanRol() { super(storyLine()); }

        @Override protected void praat(GuhNpcEntity npc, ServerPlayer speler, int stap) {
            if (stap == 3) {
                npc.speel("schuim");
                zeg(speler, npc, questKeyPrefix + "fan_schuim");
                ServerLevel level = speler.level();
                level.sendParticles(ParticleTypes.BUBBLE_POP,
                        npc.getX(), npc.getY() + 1.3, npc.getZ(), 30, 0.3, 0.2, 0.3, 0.05);
                level.playSound(null, npc.blockPosition(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                        SoundSource.NEUTRAL, 1f, 1.5f);
                // Na het schuimen valt ze flauw, later weer de gewone animatie.
                ZijEvents.later(40, () -> npc.speel("flauw"));
                // 260 ticks after the talk the animation is cleared back to the default.
                ZijEvents.later(260, () -> npc.speel(""));
                // The foam, sounds and fainting play on every talk in stap 3; only the reward
                // depends on verder.
                if (verder(speler, 3)) {
                    Zij.stem(speler, "quest.guhs.einde2_zij.kyoshi.naam.leider",
                            questKeyPrefix + "klaar");
                    Zij.eenmalig(storyLine(), speler, "beloning", new ItemStack(ModItems.KAAS_KNABBELS.get(), 16));
                    Zij.geluid(speler, SoundEvents.PLAYER_LEVELUP, 0.8f, 1.2f);
                }
            } else if (stap > 3) {
                zeg(speler, npc, questKeyPrefix + "fan_later." + speler.getRandom().nextInt(3));
            } else {
                // Voor stap 3 alleen een gewoon praatje.
                zeg(speler, npc, "quest.guhs.einde2_cast_volk.praatje.fanguh."
                        + speler.getRandom().nextInt(2));
            }
        }
    }

    // ==================================================================================================
    // DE DANS
    // ==================================================================================================

    /**
     * Per speler-tick: in stap 2 schminken bij de tafel, in stap 1 de dans starten op de dansplek, en een
     * lopende dans bijhouden. Wie buiten het dorp komt of de dansvloer verlaat, verliest de dans.
     */
    static void tick(ServerPlayer p) {
        UUID id = p.getUUID();
        Dans d = DANS.get(id);
        int stap = storyLine().stap(p);
        // Alleen de plek opzoeken als er iets te doen is.
        ZijPlek.Kopie kopie = (stap == 1 || stap == 2 || d != null)
                ? ZijPlek.bij(p, spotName, 4) : null;
        // kopie is null when there is nothing to do or when the player is away from the village.
        // In both cases a running dance is dropped without a message.
        if (kopie == null) {
            if (d != null) {
                DANS.remove(id); // buiten het dorp: de dans vervalt
            }
            return;
        }
        if (stap == 2) {
            schminkBijTafel(p, kopie);
            return;
        }
        // A dance starts only in stap 1, within 1.1 blocks of the start spot, and outside a
        // cutscene.
        if (d == null) {
            if (stap == 1 && kopie.bij("dans_speler", p.position(), 1.1)
                    && !Cutscenes.bezig(p)) {
                begin(p); // op de dansplek: de dans begint
            }
            return;
        }
        // Leaving the floor, unlike leaving the village, ends the dance with a message.
        if (!kopie.in("dansvloer", p.position(), 1.0)) {
            DANS.remove(id);
            Zij.melding(p, questKeyPrefix + "dans_weg");
            return;
        }
        dansTick(p, d, kopie);
    }

    /** Start de dans tien ticks na nu, met het deuntje en een titel. */
    static void begin(ServerPlayer p) {
        // The dance starts ten ticks from now; dansTick returns while t is still negative.
        Dans d = new Dans(p.level().getGameTime() + 10, p.getRandom());
        DANS.put(p.getUUID(), d);
        p.level().playSound(null, p.blockPosition(), E2Audio.geluid("deuntje.waaierdans").get(),
                SoundSource.RECORDS, 1f, 1f);
        Zij.titel(p, Component.translatable(questKeyPrefix + "dans_titel").withStyle(ChatFormatting.AQUA),
                Component.translatable(questKeyPrefix + "dans_sub"), 4, 40, 8);
    }

    /** De tick (vanaf de start van de dans) waarop zet {@code i} valt. */
    static int tijdVan(int i) {
        // Zetten fall on the odd beats after the lead-in. At 90 BPM zet 0 lands on beat 5, which
        // is tick 67, and zet 15 on beat 35, tick 467. Because of rounding, the gaps between
        // zetten alternate between 26 and 27 ticks.
        return (int) Math.round((VOORAF_TELLEN + 2 * i + 1) * ticksPerBeat());
    }

    private static void dansTick(ServerPlayer p, Dans d, ZijPlek.Kopie kopie) {
        long t = p.level().getGameTime() - d.start;
        if (t < 0) {
            return; // de dans is nog niet begonnen
        }
        // Om de twee tellen zwaaien de krijgsters met hun waaier.
        int b = (int) Math.round(ticksPerBeat());
        // This uses the rounded beat, so at 90 BPM the waving comes every 26 ticks from the start
        // and slowly drifts against the unrounded zet times.
        if (t % (2L * b) == 0) {
            BlockPos leider = kopie.pos("krijgster_leider");
            if (leider != null) {
                for (GuhNpcEntity n : p.level().getEntitiesOfClass(GuhNpcEntity.class,
                        new AABB(leider).inflate(16),
                        guh -> guh.getKind() == Kind.KYOSHI_KRIJGSTERGUH)) {
                    n.speel("waaier");
                }
            }
        }
        // The result is handled one tick after the last window closes. The dance is removed first,
        // so a failed player still standing at the start spot in stap 1 begins a new dance on the
        // next tick.
        if (d.volgende >= ZETTEN) {
            DANS.remove(p.getUUID());
            boolean geslaagd = d.goed >= GOED;
            Zij.titel(p,
                    Component.translatable(geslaagd ? questKeyPrefix + "dans_goed" : questKeyPrefix + "dans_bijna")
                            .withStyle(geslaagd ? ChatFormatting.GOLD : ChatFormatting.YELLOW),
                    Component.translatable(questKeyPrefix + "dans_score", d.goed, ZETTEN), 4, 50, 10);
            if (geslaagd && storyLine().verder(p, 1)) {
                Zij.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.8f, 1.3f);
                Zij.stem(p, "quest.guhs.einde2_zij.kyoshi.naam.leider",
                        questKeyPrefix + "dans_klaar");
                Zij.hint(p, questKeyPrefix + "hint.schmink");
            } else if (!geslaagd) {
                Zij.stem(p, "quest.guhs.einde2_zij.kyoshi.naam.leider",
                        questKeyPrefix + "dans_opnieuw", GOED);
            }
            return;
        }
        int i = d.volgende;
        // b is the rounded beat, so at 90 BPM the roep for zet 0 comes at tick 54 and its window
        // runs from tick 55 to 75. The roep is matched with ==, so it fires only if dansTick runs
        // on that exact tick.
        int roep = tijdVan(i) - b; // de roep komt een tel voor de zet
        if (t == roep) {
            // DRAAI and SPRING are measured against this snapshot, which is taken only on the roep
            // tick.
            d.yawBijRoep = p.getYRot();
            d.yBijRoep = p.getY();
            // The title stays for b + 4 ticks, so it lasts until about the tel of the zet.
            Zij.titel(p,
                    Component.translatable(questKeyPrefix + "zet." + d.zetten[i].name().toLowerCase(Locale.ROOT))
                            .withStyle(ChatFormatting.GOLD),
                    Component.translatable(questKeyPrefix + "zet_teller", i + 1, ZETTEN), 0, b + 4, 4);
            Zij.geluid(p, SoundEvents.NOTE_BLOCK_HAT.value(), 0.8f, 1.4f);
        }
        // Scoring is checked before the miss branch, so a zet done on the last tick of the window,
        // tijdVan + GOEDMARGE, still counts. gehaald keeps one zet from scoring twice while the
        // player holds the move.
        if (t >= roep + 1 && t <= tijdVan(i) + GOEDMARGE && !d.gehaald[i] && gedaan(p, d, d.zetten[i])) {
            d.gehaald[i] = true;
            d.goed++;
            // The pitch climbs 0.04 with each hit and drops back every eight hits: the 7th hit
            // plays at 1.28, the 8th at 1.0.
            Zij.geluid(p, SoundEvents.NOTE_BLOCK_BELL.value(), 0.7f, 1f + 0.04f * (d.goed % 8));
            ServerLevel level = p.level();
            level.sendParticles(p, ParticleTypes.SPLASH, true, false,
                    p.getX(), p.getY() + 1, p.getZ(), 12, 0.6, 0.4, 0.6, 0.1);
            p.sendOverlayMessage(Component.translatable(questKeyPrefix + "zet_goed", d.goed)
                    .withStyle(ChatFormatting.AQUA));
        }
        // The next roep lies about one beat after this tel. It only fires if volgende has already
        // moved on, which holds while a beat lasts clearly longer than GOEDMARGE ticks. At 90 BPM
        // the index moves at tick 76 and the next roep comes at tick 80.
        if (t > tijdVan(i) + GOEDMARGE) {
            if (!d.gehaald[i]) {
                Zij.geluid(p, SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
                p.sendOverlayMessage(Component.translatable(questKeyPrefix + "zet_mis")
                        .withStyle(ChatFormatting.GRAY));
            }
            d.volgende++;
        }
    }

    /** Zoveel ticks na de tel van een zet telt die zet nog. */
    private static final int GOEDMARGE = 8;

    private static boolean gedaan(ServerPlayer p, Dans d, Zet z) {
        return switch (z) {
            case BUK -> p.isShiftKeyDown();
            // The height is compared with the height at the roep, so a jump started before the
            // roep still has to rise above that height.
            case SPRING -> !p.onGround() && p.getY() > d.yBijRoep + 0.2;
            // wrapDegrees takes the shortest way round: turning from a yaw of 350 at the roep to
            // 10 counts as 20 degrees, not 340.
            case DRAAI -> Math.abs(Mth.wrapDegrees(p.getYRot() - d.yawBijRoep)) >= 70f;
        };
    }

    /** Shift bij de schminktafel schminkt de speler. */
    private static void schminkBijTafel(ServerPlayer p, ZijPlek.Kopie kopie) {
        if (kopie.bij("schminktafel", p.position(), 2.6) && p.isShiftKeyDown()) {
            schmink(p);
        }
    }

    /**
     * Een klik op de schminktafel in stap 2 schminkt de speler ook.
     *
     * @return true als de klik hier gebruikt is
     */
    static boolean klikBlok(ServerPlayer p, BlockPos pos) {
        if (storyLine().stap(p) != 2) {
            return false;
        }
        ZijPlek.Kopie kopie = ZijPlek.bij(p, spotName, 4);
        // The distance is measured from the clicked block's bottom centre, not from the player.
        if (kopie != null && kopie.bij("schminktafel", Vec3.atBottomCenterOf(pos), 2.6)) {
            schmink(p);
            return true;
        }
        // Returning false means the click was not used here.
        return false;
    }

    private static void schmink(ServerPlayer p) {
        // Holding Shift near the table reaches this on every tick of stap 2. The effects below run
        // only when verder moves the step on, and from stap 3 tick no longer calls the table.
        if (!storyLine().verder(p, 2)) {
            return;
        }
        // 30 ticks is one and a half seconds.
        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false, false)); // kort even blind
        Zij.geluid(p, SoundEvents.BRUSH_GENERIC, 1f, 1.2f);
        Zij.geluid(p, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.4f);
        Zij.titel(p, Component.translatable(questKeyPrefix + "geschminkt").withStyle(ChatFormatting.RED),
                Component.translatable(questKeyPrefix + "geschminkt_sub"), 20, 50, 10);
        Zij.eenmalig(storyLine(), p, "schmink", new ItemStack(ModItems.clothingItem(GuhClothes.EINDE2_ZIJ_KYOSHI_SCHMINK)));
        Zij.stem(p, "quest.guhs.einde2_zij.kyoshi.naam.leider", questKeyPrefix + "schmink_klaar");
        Zij.hint(p, questKeyPrefix + "hint.fan");
    }

    /** Vergeet de dans van deze speler. */
    static void vergeet(UUID id) {
        DANS.remove(id);
    }

    /** De lopende dans van deze speler, of null. */
    static Dans dans(UUID id) {
        return DANS.get(id);
    }
}
