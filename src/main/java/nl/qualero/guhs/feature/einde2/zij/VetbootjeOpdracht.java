package nl.qualero.guhs.feature.einde2.zij;

import java.util.List;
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
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.mikas.E2MikasFeature;
import nl.qualero.guhs.feature.einde2.vesting.E2VestingFeature;
import nl.qualero.guhs.feature.einde2.vetbootje.Vetbootje;
import nl.qualero.guhs.feature.gids.VerhaalStand;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.wereld.QuestRol;
import nl.qualero.guhs.registry.ModItems;

/** De opdracht voor het vetbootje — {@link Vetbootje} is de boot zelf, dit is hoe je eraan komt: het briefje in de
 *  vesting lezen, materiaal inleveren bij de scheepsbouwer, wachten tot de bouw klaar is en het bootje dopen. */
public final class VetbootjeOpdracht {

    /**
     * Translation key prefix for this quest's lines, titles and hints.
     */
    static final String Q = "quest.guhs.einde2_zij.bootje.";
    /** Hoe lang de bouw duurt, in ticks. */
    public static final int BOUW_TICKS = 200;

    /** Een benodigd materiaal: een tag of een los item, met het aantal. */
    record Materiaal(String tekst, String icoon, int n, TagKey<Item> tag, Item item) {
        /**
         * Counts matching items across the non-equipment inventory. When tag is set, it decides
         * and item is ignored.
         */
        int heb(ServerPlayer p) {
            int c = 0;
            for (ItemStack s : p.getInventory().getNonEquipmentItems()) {
                if (tag != null ? s.is(tag) : s.is(item)) {
                    c += s.getCount();
                }
            }
            return c;
        }

        /**
         * Takes n items spread over stacks in inventory order. If fewer are present, it takes what
         * there is, so callers check heb first.
         */
        void neem(ServerPlayer p) {
            int rest = n;
            for (ItemStack s : p.getInventory().getNonEquipmentItems()) {
                if (rest <= 0) {
                    return;
                }
                if (tag != null ? s.is(tag) : s.is(item)) {
                    int t = Math.min(rest, s.getCount());
                    s.shrink(t);
                    rest -= t;
                }
            }
        }
    }

    /**
     * Each entry sets exactly one of tag or item, and a new list is built on every call.
     */
    static List<Materiaal> materiaal() {
        return List.of(
            new Materiaal("gui.guhs.einde2_zij.nodig.planken", "minecraft:oak_planks", 24, ItemTags.PLANKS, null),
            new Materiaal("gui.guhs.einde2_zij.nodig.wol", "minecraft:white_wool", 8, ItemTags.WOOL, null),
            new Materiaal("gui.guhs.einde2_zij.nodig.vet", "guhs:mika_vet", 4, null, ModItems.MIKA_VET.get()),
            new Materiaal("gui.guhs.einde2_zij.nodig.flitskruimel", "guhs:flitskruimel", 2, null,
                E2MikasFeature.FLITSKRUIMEL.get()));
    }

    /** Per speler de speltijd waarop de bouw klaar is. */
    private static final Map<UUID, Long> BOUW = new ConcurrentHashMap<>();

    private VetbootjeOpdracht() {}

    static Verhaallijn ln() {
        return ZijLijnen.BOOTJE;
    }

    /** Koppelt de scheepsbouwer aan zijn rol. */
    static void register() {
        NpcRollen.zet(GuhNpcEntity.Kind.SCHEEPSBOUWERGUH, "leegtehaven/scheepsbouwer", new BouwerRol());
    }

    /** Het benodigde materiaal, met hoeveel je er al van hebt. */
    public static List<VerhaalStand.Nodig> nodig(ServerPlayer p) {
        return materiaal().stream()
            .map(m -> Verhaallijn.nodig(m.icoon(), m.tekst(), m.heb(p), m.n()))
            .toList();
    }

    /** Klik op een blok: bij het briefje in de vesting lees je de opdracht. */
    static boolean klikBlok(ServerPlayer p, BlockPos pos) {
        // The note only starts the quest at step 0. Later clicks fall through to normal block use.
        if (ln().stap(p) == 0 && bijBord(p.level(), pos)) {
            lees(p);
            return true;
        }
        return false;
    }

    /** Ligt {@code pos} vlak bij het opdrachtbord in een modulaire vesting? */
    static boolean bijBord(ServerLevel level, BlockPos pos) {
        // Only a modular fortress within 48 blocks counts.
        StructureStart vesting = Plekken.bij(level, "mika_vesting", pos, 48);
        Plekken.Plek bord = Plekken.plek("mika_vesting", "vetbootje_opdracht");
        if (vesting == null || bord == null || !E2VestingFeature.modulair(vesting)) {
            return false;
        }
        for (BlockPos b : Plekken.alle(vesting, bord)) {
            // The click must be within 2.6 blocks, squared 6.76, of any copy of the board spot.
            if (b.distSqr(pos) <= 2.6 * 2.6) {
                return true;
            }
        }
        return false;
    }

    /** Leest het briefje voor en begint de opdracht. */
    static void lees(ServerPlayer p) {
        ln().begin(p);
        for (int i = 1; i <= 4; i++) {
            p.sendSystemMessage(Component.translatable(Q + "briefje." + i)
                .withStyle(i == 1 ? ChatFormatting.GOLD : ChatFormatting.WHITE));
        }
        Zij.geluid(p, SoundEvents.BOOK_PAGE_TURN, 1.0F, 1.0F);
        // The werf hint only appears when step 0 actually advances.
        if (ln().verder(p, 0)) {
            Zij.hint(p, Q + "hint.werf");
        }
    }

    /** De scheepsbouwer-guh: materiaal in, bootje eruit. */
    static final class BouwerRol extends QuestRol {
        BouwerRol() {
            super(ZijLijnen.BOOTJE);
        }

        @Override
        protected void praat(GuhNpcEntity npc, ServerPlayer p, int stap) {
            npc.speel("timmer");
            switch (stap) {
                case 0 -> {
                    if (Vetbootje.heeft(p)) {
                        zeg(p, npc, Q + "werf");
                        Vetbootje.openWerf(p);
                    } else {
                        zeg(p, npc, Q + "geen_opdracht");
                        hint(p, Q + "hint.briefje");
                    }
                }
                case 1 -> {
                    // An entry means a build is already running. Refusing here stops the materials
                    // being taken twice.
                    Long klaar = BOUW.get(p.getUUID());
                    if (klaar != null) {
                        // Er loopt al een bouw — geen dubbele bouw.
                        zeg(p, npc, Q + "bezig");
                        return;
                    }
                    List<Materiaal> m = materiaal();
                    // Every material is checked before any is taken, so a short inventory loses
                    // nothing.
                    if (m.stream().anyMatch(x -> x.heb(p) < x.n())) {
                        scherm(p, npc, Q + "materiaal", new Praat.Optie(9, Q + "optie.ok"));
                        hint(p, Q + "hint.materiaal");
                        return;
                    }
                    m.forEach(x -> x.neem(p));
                    // The build finishes 200 ticks, about 10 seconds, from now.
                    BOUW.put(p.getUUID(), p.level().getGameTime() + BOUW_TICKS);
                    zeg(p, npc, Q + "begint");
                }
                case 2 -> {
                    // The boat is only handed over when step 2 actually advances, so talking again
                    // gives no second boat.
                    if (verder(p, 2)) {
                        Vetbootje.geef(p);
                        scherm(p, npc, Q + "doop", new Praat.Optie(1, Q + "optie.doop"));
                        Zij.geluid(p, SoundEvents.PLAYER_LEVELUP, 0.8F, 1.0F);
                    }
                }
                default -> {
                    // Al gedoopt — gewoon weer naar de werf.
                    zeg(p, npc, Q + "werf");
                    if (!Vetbootje.heeft(p)) {
                        // Ergens kwijtgeraakt: je krijgt een nieuw bootje.
                        Vetbootje.geef(p);
                    }
                    Vetbootje.openWerf(p);
                }
            }
        }

        @Override
        protected void antwoord(GuhNpcEntity npc, ServerPlayer p, int stap, int optie) {
            // Option 1 is the baptism button from step 2's screen.
            if (optie == 1 && ln().klaar(p)) {
                // Doop voltooid — mag nu naar de werf.
                Vetbootje.openWerf(p);
            }
        }
    }

    /** Elke spelertick tijdens de bouw: bouwgeluid bij de helling, en de volgende stap zodra de tijd om is. */
    static void tick(ServerPlayer p) {
        Long klaar = BOUW.get(p.getUUID());
        if (klaar == null) {
            return;
        }
        // When the quest left step 1 another way, the pending build is dropped.
        if (ln().stap(p) != 1) {
            BOUW.remove(p.getUUID());
            return;
        }
        ServerLevel level = p.level();
        // Effects only play near a harbour within 64 blocks. Completion below does not depend on
        // where the player is.
        ZijPlek.Kopie k = ZijPlek.bij(p, "leegtehaven", 64);
        Vec3 helling = k == null ? null : k.midden("helling");

        // Elke seconde bouwgeluid en vonken bij de helling.
        long nu = level.getGameTime();
        // Once per second, on game-time multiples of 20.
        if (helling != null && nu % 20 == 0) {
            level.sendParticles(p, ParticleTypes.CRIT, true, false, helling.x, helling.y + 2, helling.z,
                10, 3.0, 1.0, 2.0, 0.1);
            hamer(p, helling);
        }

        // Completion happens in this player's own tick, so it waits until the player is ticked
        // again.
        if (nu >= klaar) {
            BOUW.remove(p.getUUID());
            if (ln().verder(p, 1)) {
                Zij.titel(p, Component.translatable(Q + "af").withStyle(ChatFormatting.GOLD),
                    Component.translatable(Q + "af_sub"), 6, 50, 10);
                Zij.stem(p, Q + "naam", Q + "af_zeg");
                Zij.hint(p, Q + "hint.doop");
            }
        }
    }

    private static void hamer(ServerPlayer p, Vec3 helling) {
        // With no source player, the sound plays for everyone near the slipway, including p.
        p.level().playSound(null, helling.x, helling.y, helling.z, SoundEvents.ANVIL_USE, SoundSource.BLOCKS,
            0.3F, 1.6F);
    }

    /** Gooit een lopende bouw weg. */
    static void vergeet(UUID id) {
        BOUW.remove(id);
    }
}
