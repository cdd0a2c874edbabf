package nl.qualero.guhs.feature.einde2.zij;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.castschurk.CastWezen;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.wereld.QuestRol;
import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.world.GuhTime;

/**
 * De Wan Shi Guh-bibliotheek: de uil (kennis inleveren, later ruilen), de vos, de professor
 * en het planetarium-wiel.
 *
 * <p>Stappen van de lijn:
 * <ol start="0">
 *   <li>regels van de uil gelezen, quest gestart</li>
 *   <li>kennis-voorwerpen bij de uil inleveren</li>
 *   <li>de vos zoeken</li>
 *   <li>het planetarium-wiel draaien</li>
 * </ol>
 * Daarna ruilt de uil eens per dag een kennis-voorwerp tegen een boekje.
 */
public final class Bibliotheek {

    /** Prefix van alle lang-keys van de bibliotheek. */
    static final String Q = "quest.guhs.einde2_zij.bieb.";

    /** Naam van de bibliotheek-plek. */
    static final String S = "bibliotheek_wan_shi_guh";

    /** Aantal kennis-voorwerpen dat de uil wil hebben. */
    public static final int KENNIS_NODIG = 3;

    /** Sleutel van de regels-dialoog. */
    static final String SLEUTEL_REGELS = "einde2_zij_bieb_regels";

    /** Opslag-sleutel van de laatste ruil-dag. */
    static final String DAG = "guhs_einde2_zij_bieb_dag";

    /** Voorwerpen die als kennis gelden. */
    public static final Set<Item> KENNIS = Set.of(
            Items.FILLED_MAP, Items.MAP, Items.COMPASS, Items.RECOVERY_COMPASS,
            Items.CLOCK, Items.SPYGLASS,
            Items.BOOK, Items.WRITABLE_BOOK, Items.WRITTEN_BOOK, Items.ENCHANTED_BOOK,
            Items.KNOWLEDGE_BOOK);

    private Bibliotheek() {

    }

    static Verhaallijn ln() {
        return ZijLijnen.BIEB;
    }

    /**
     * Registreert het klikpad van de cast-wezens, de professor-rol en de regels-dialoog.
     */
    static void register() {
        CastWezen.BIJ_KLIK.add(Bibliotheek::klik);
        NpcRollen.zet(GuhNpcEntity.Kind.PROFESSOR_ZEI_GUH,
                "bibliotheek_wan_shi_guh/professor", new ProfessorRol());
        Praat.luister(SLEUTEL_REGELS, (p, spreker, optie) -> regels(p, optie));
    }

    /** Aantal ingeleverde kennis-voorwerpen (teller "kennis" in deze lijn). */
    public static int gebracht(ServerPlayer p) {
        return ln().teller(p, "kennis");
    }

    /**
     * Klik op een cast-wezen in de bibliotheek: de uil of de vos.
     *
     * @return {@code true} als de klik hier afgehandeld is
     */
    static boolean klik(CastWezen w, ServerPlayer p) {
        // Only beings whose place lies under the library prefix are handled here; returning false
        // lets the other BIJ_KLIK handlers try the click.
        if (!Zij.plek(w).startsWith(S + "/")) return false;
        if (w.wie().equals("wan_shi_guh")) {
            uil(w, p);
            return true;
        }
        // The fox reacts only at step 2; at other steps a fox click falls through to false.
        if (w.wie().equals("vosguh") && ln().stap(p) == 2) {
            w.zetAnimatie("breng");
            w.level().playSound(null, w.blockPosition(),
                    SoundEvents.BOOK_PAGE_TURN, SoundSource.NEUTRAL, 1, 1.2f);
            // The book, line and hint come only when verder reports the step advanced, so repeat
            // clicks give no second reward.
            if (ln().verder(p, 2)) {
                Zij.geef(p, ZijBoeken.volgende(p));
                Zij.zeg(p, w, Q + "vos");
                Zij.hint(p, Q + "hint.planetarium");
            }
            return true;
        }
        return false;
    }

    /**
     * Gesprek met de uil, afhankelijk van de stap in de lijn.
     */
    private static void uil(CastWezen uil, ServerPlayer p) {
        int stap = ln().stap(p);
        uil.zetAnimatie("praat");
        switch (stap) {
            case 0 -> {
                // The Mew cutscene plays only with an anchor nearby, when not yet seen and no
                // other cutscene is running; in every other case the rules dialog opens directly.
                BlockPos anker = ankerMew(p);
                if (anker != null && !Cutscenes.gezien(p, ZijScenes.MEW.id())
                        && !Cutscenes.bezig(p)) {
                    Cutscenes.speel(p, ZijScenes.MEW, anker, Rotation.NONE,
                            door -> regelsScherm(door, uil));
                } else regelsScherm(p, uil);
            }
            case 1 -> {
                // Only the main hand counts; a knowledge item in the off hand is ignored.
                ItemStack hand = p.getItemInHand(InteractionHand.MAIN_HAND);
                if (!KENNIS.contains(hand.getItem())) {
                    Zij.zeg(p, uil, Q + "kennis_wat", KENNIS_NODIG - gebracht(p));
                    Zij.hint(p, Q + "hint.kennis");
                    return;
                }
                // One item is taken before the counter rises, so every count matches an item
                // handed in.
                hand.shrink(1);
                int n = gebracht(p) + 1;
                ln().teller(p, "kennis", n);
                uil.zetAnimatie("buig");
                Zij.geluid(p, SoundEvents.BOOK_PUT, 1, 1);
                // The step advances only once the count reaches KENNIS_NODIG and verder succeeds;
                // otherwise the owl reports progress instead.
                if (n >= KENNIS_NODIG && ln().verder(p, 1)) {
                    uil.zetAnimatie("spreid");
                    Zij.zeg(p, uil, Q + "kennis_klaar");
                    Zij.hint(p, Q + "hint.vos");
                    ZijEvents.later(60, () -> uil.zetAnimatie("idle"));
                } else Zij.zeg(p, uil, Q + "kennis_een." + Math.min(2, n - 1),
                        KENNIS_NODIG - n);
            }
            case 2 -> {
                Zij.zeg(p, uil, Q + "vos_zoek");
                Zij.hint(p, Q + "hint.vos");
            }
            case 3 -> {
                Zij.zeg(p, uil, Q + "planetarium");
                Zij.hint(p, Q + "hint.planetarium");
            }
            // Every step past 3 means the line is done and the owl trades.
            default -> ruil(uil, p);
        }
    }

    /** Toont de regels-dialoog van de uil. */
    private static void regelsScherm(ServerPlayer p, Entity uil) {
        Praat.scene(p, SLEUTEL_REGELS, List.of(
                new Praat.Regel(uil, "", Q + "regels.1"),
                new Praat.Regel(uil, "", Q + "regels.2"),
                new Praat.Regel(uil, "", Q + "regels.3")),
                new Praat.Optie(1, Q + "optie.kennis"));
    }

    /** Keuze in de regels-dialoog: start de lijn als die nog niet begonnen is. */
    private static void regels(ServerPlayer p, int optie) {
        // Any chosen option starts the line, but only at step 0; reopening the dialog later
        // changes nothing.
        if (optie >= 0 && ln().stap(p) == 0) {
            ln().begin(p);
            if (ln().verder(p, 0)) Zij.hint(p, Q + "hint.kennis");
        }
    }

    /**
     * Na de lijn: de uil ruilt eens per dag een kennis-voorwerp tegen een boekje.
     */
    private static void ruil(CastWezen uil, ServerPlayer p) {
        ItemStack hand = p.getItemInHand(InteractionHand.MAIN_HAND);
        long dag = GuhTime.day(p.level());
        // Without a knowledge item in hand the owl says one of three random later lines.
        if (!KENNIS.contains(hand.getItem())) {
            Zij.zeg(p, uil, Q + "later."
                    + p.getRandom().nextInt(3));
            return;
        }
        // Default -1 means no trade yet; the stored day is written only after a completed trade,
        // so a refused trade does not use up the day.
        if (GuhQuests.saved(p).getLongOr(DAG, -1) == dag) {
            Zij.zeg(p, uil, Q + "ruil_morgen");
            return;
        }
        hand.shrink(1);
        GuhQuests.saved(p).putLong(DAG, dag);
        uil.zetAnimatie("buig");
        Zij.geef(p, ZijBoeken.volgende(p));
        Zij.zeg(p, uil, Q + "ruil");
        Zij.geluid(p, SoundEvents.BOOK_PAGE_TURN, 1, 0.9f);
    }

    /**
     * Anker van de Mew-cutscene: de plek van de uil in de nabije bibliotheek.
     *
     * @return {@code null} als er geen bibliotheek in de buurt is
     */
    static BlockPos ankerMew(ServerPlayer p) {
        // Search radius 8 around the player; null when no library copy is found.
        ZijPlek.Kopie k = ZijPlek.bij(p, S, 8);
        return k == null ? null : k.pos("wan_shi_guh");
    }

    /**
     * De rol van de professor in de bibliotheek.
     */
    static final class ProfessorRol extends QuestRol {

        ProfessorRol() {
            super(ZijLijnen.BIEB);
        }

        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            npc.speel("meet");
            // Step 3 points to the wheel, later steps give one of three closing lines, earlier
            // steps plain small talk.
            if (stap == 3) {
                zeg(p, npc, Q + "prof_wiel");
                hint(p, Q + "hint.planetarium");
            } else if (stap > 3) {
                zeg(p, npc, Q + "prof_later."
                        + p.getRandom().nextInt(3));
            } else {
                // Voor de planetarium-stap: een gewoon praatje.
                zeg(p, npc, "quest.guhs.einde2_cast_volk.praatje.professor_zei_guh."
                        + p.getRandom().nextInt(2));
            }
        }
    }

    // ——— het planetarium ——————————————————

    /**
     * Klik op een blok: in stap 3 draait een klik bij het planetarium-wiel de stap af.
     *
     * @return {@code true} als hier het planetarium-wiel geklikt is
     */
    static boolean klikBlok(ServerPlayer p, BlockPos pos) {
        // Only step 3 reacts, so once the step advances further clicks return false here.
        if (ln().stap(p) != 3) return false;
        ZijPlek.Kopie k = ZijPlek.bij(p, S, 4);
        // The clicked block's bottom center must lie within 2.6 of the wheel in a library within
        // 4.
        if (k == null || !k.bij("planetarium_wiel", Vec3.atBottomCenterOf(pos), 2.6)) return false;
        ServerLevel level = p.level();
        Zij.geluid(p, SoundEvents.GRINDSTONE_USE, 1, 0.7f);
        Zij.geluid(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 1, 0.6f);
        // 60 end rod particles sent only to this player, centered 4 above the block and spread 4,
        // 3, 4 with speed 0.01.
        level.sendParticles(p, ParticleTypes.END_ROD,
                true, false, pos.getX() + 0.5, pos.getY() + 4, pos.getZ() + 0.5, 60,
                4, 3, 4, 0.01);
        // Sounds and particles play on every matching click; the lines and reward only when the
        // step actually advances, and eenmalig keeps the reward to one time.
        if (ln().verder(p, 3)) {
            Zij.stem(p, Q + "naam.professor", Q + "planetarium_klaar.1");
            Zij.stem(p, Q + "naam.professor", Q + "planetarium_klaar.2");
            Zij.stem(p, Q + "naam.uil", Q + "klaar");
            Zij.eenmalig(ln(), p, "beloning",
                    ZijBoeken.volgende(p), new ItemStack(ModItems.KAAS_KNABBELS.get(), 12));
            Zij.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.8f, 1.1f);
        }
        return true;
    }
}
