package nl.qualero.guhs.feature.vadsrijk.zone6.verhaal;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.economie.Cosmetica;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Aankleden;
import nl.qualero.guhs.feature.vadsrijk.rijdier.Uiterlijk;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.quest.GuhAdvancements;

import org.slf4j.Logger;

/**
 * Zone 6 — het verhaal: de scènes (wolkwaltocht, aankomst, kerker, zoutkolos,
 * ontmaskering, luchtspiegeling, bron, toren, ringeling, F4), de visioenen,
 * de grauwe brief en de beloningen met hun wachtvlaggen.
 */
public final class Z6Verhaal {

    private static final Logger LOG = LogUtils.getLogger();

    public static final String SLEUTEL = "vr_z6_verhaal";
    public static final String Z = "vadsrijk.z6verhaal.";

    /** De lijn E-deur staat open na de wolkwaltocht. */
    public static final String VLAG_LIJN_E = "z6_lijn_e_open";
    /** Zone 6 is voltooid. */
    public static final String VLAG_ZONE6 = "zone6_klaar";
    /** Ringeling is een vriend. */
    public static final String VLAG_RINGELING = "z6_ringeling_vriend";

    // Wachtvlaggen: beloning verdiend maar nog niet gegeven.
    static final String VLAG_BULTGUH = "z6_bultguh_verdiend";
    static final String VLAG_TAPIJT = "z6_tapijt_verdiend";

    /** Het pakketvoorvoegsel van adapter-namen. */
    static final String V = "nl.qualero.guhs.feature.vadsrijk.";

    public static final int MIN_LEVEL = 60;

    /**
     * Alles over een scène in één plek: duur, regels met hun tick, titelmoment,
     * kleuren, donkerte en deeltje.
     */
    record Def(String id, int ticks, String[] regels, int[] op, int titelOp,
               int titelKleur, ChatFormatting kleur, boolean donker, ParticleOptions deeltje) {}

    static final Map<String, Def> DEFS = new HashMap<>();
    static {
        def("wolkwaltocht", 520, 5, 400, 0xFFB8E0, ChatFormatting.LIGHT_PURPLE, false, ParticleTypes.CLOUD);
        def("aankomst", 360, 4, 250, 0xFFC8A0, ChatFormatting.GOLD, false, ParticleTypes.CHERRY_LEAVES);
        def("zoutkolos", 260, 4, 30, 0xC8C8D8, ChatFormatting.GRAY, false, ParticleTypes.WHITE_ASH);
        def("ontmasker", 320, 6, 160, 0xC0E0FF, ChatFormatting.AQUA, false, ParticleTypes.END_ROD);
        def("ontsnapt", 220, 3, 120, 0x9A90A8, ChatFormatting.GRAY, false, ParticleTypes.WHITE_ASH);
        def("luchtspiegeling", 220, 3, 20, 0xFFE0B0, ChatFormatting.YELLOW, false, ParticleTypes.END_ROD);
        def("bron", 260, 4, 170, 0x80D8FF, ChatFormatting.AQUA, false, ParticleTypes.SPLASH);
        def("toren", 360, 6, 40, 0x9A86B0, ChatFormatting.GRAY, false, ParticleTypes.WHITE_ASH);
        def("ringeling", 320, 5, 200, 0xFFB8E0, ChatFormatting.LIGHT_PURPLE, false, ParticleTypes.HEART);
        def("f4", 380, 6, 300, 0x8A8A9A, ChatFormatting.GRAY, true, ParticleTypes.WHITE_ASH);
        // De kerker heeft eigen regelsleutels.
        DEFS.put("kerker", new Def("kerker", 200, new String[]{"kerker.binnen", "kompas.fallback"},
                new int[]{15, 90}, 150, 0xFFE070, ChatFormatting.GOLD, false, ParticleTypes.END_ROD));
        // De zes visioenen, elk met drie regels.
        for (int n = 0; n <= 5; n++) {
            DEFS.put("visioen" + n, new Def("visioen" + n, 200,
                    new String[]{"visioen." + n + ".0", "visioen." + n + ".1", "visioen." + n + ".2"},
                    new int[]{10, 70, 130}, 20, 0x80D8FF, ChatFormatting.AQUA, false, ParticleTypes.SPLASH));
        }
    }

    /**
     * Each line key becomes "scene.<id>.<i>" and each line's tick is 15 + i * max(30, (ticks - 60)
     * / regels). For wolkwaltocht (520 ticks, 5 lines) the step is 460 / 5 = 92, so the ticks are
     * 15, 107, 199, 291 and 383. For ontsnapt (220, 3) the step is 53, giving 15, 68 and 121.
     */
    private static void def(String id, int ticks, int regels, int titelOp,
                            int titelKleur, ChatFormatting kleur, boolean donker, ParticleOptions d) {
        // Regels gelijk verdeeld over de scène vanaf tick 15, minstens 30 ticks uit elkaar.
        String[] r = new String[regels];
        int[] op = new int[regels];
        for (int i = 0; i < regels; i++) {
            r[i] = "scene." + id + "." + i;
            op[i] = 15 + i * Math.max(30, (ticks - 60) / Math.max(1, regels));
        }
        DEFS.put(id, new Def(id, ticks, r, op, titelOp, titelKleur, kleur, donker, d));
    }

    private Z6Verhaal() {}

    /** Mag de speler het zone 6-verhaal zien: lijn E open of de karavaanquest begonnen. */
    public static boolean magZien(ServerPlayer p) {
        // Any non-zero status of the karavaan quest counts, even without the lijn E flag.
        return Questlog.vlag(p, VLAG_LIJN_E)
                || Questlog.status(p, "z6_hq02_karavaan") != 0;
    }

    /** Zelfde voorwaarde als {@link #magZien}. */
    public static boolean magNaarZijdeland(ServerPlayer p) {
        return magZien(p);
    }

    /** Vertaalsleutel waarom de reis naar Zijdeland dicht is, of null als die open is. */
    public static String slot(ServerPlayer p) {
        return magNaarZijdeland(p) ? null : "vadsrijk.npc.reis.slot.zijdeland";
    }

    // ── De grote scènes ──────────────────────────────────────────────────

    /** De wolkwaltocht-scène; de lijn gaat aan het einde open. */
    public static void wolkwaltocht(ServerPlayer p) {
        // The bezig guard makes a second call during the scene do nothing, so lijnOpen fires only
        // once per run.
        if (bezig(p)) return;
        speel(p, "wolkwaltocht", null);
        geluid(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6F, 0.4F);
        // lijnOpen() vuurt aan het einde van de scène.
    }

    /** Scène-einde: vlag, gezien-markering, haken en melding. */
    static void lijnOpen(ServerPlayer p) {
        Questlog.zetVlag(p, VLAG_LIJN_E, true);
        Spelers.data(p).gezien.add("npc:z6_wolkwaltocht");
        Z6Haken.start(p);
        NpcApi.meld(p, "z6", "wolkwaltocht");
    }

    /** Vlucht naar Zijdeland; wie de aankomst nog niet zag, krijgt die scène. */
    public static void vlieg(ServerPlayer p) {
        // Started before the branch, so both the first arrival and the short flight run the hooks.
        Z6Haken.start(p);
        if (!aankomstGezien(p)) {
            aankomst(p);
            return;
        }
        zet(p, Z6VerhaalPlekken.AANKOMST, 180F);
        Vec3[] k = Z6VerhaalPlekken.CAMERA.get("aankomst");
        // A short flight of 120 ticks from 20 blocks up and 30 back down to the arrival camera. It
        // is not put in LOOPT, so tick and einde never see it.
        RijkScenes.speel(p, RijkScene.maak("npc:z6_vlucht", 120)
                .camera(0, k[2].add(0, 20, 30), k[3])
                .camera(120, k[2], k[3])
                .titel("vadsrijk.z6verhaal.scene.aankomst.titel",
                        "vadsrijk.z6verhaal.scene.aankomst.onder", 20, 70, 0xFFC8A0)
                .bouw());
        geluid(p, SoundEvents.ELYTRA_FLYING, 0.5F, 0.8F);
        NpcApi.meld(p, "z6", "aangekomen");
    }

    public static boolean aankomstGezien(ServerPlayer p) {
        return Spelers.data(p).gezien.contains("npc:z6_aankomst");
    }

    public static void aankomst(ServerPlayer p) {
        // Marked as seen before playing, so an interrupted arrival is not replayed on the next
        // flight.
        Spelers.data(p).gezien.add("npc:z6_aankomst");
        zet(p, Z6VerhaalPlekken.AANKOMST, 180F);
        speel(p, "aankomst", null);
        geluid(p, SoundEvents.ELYTRA_FLYING, 0.7F, 0.6F);
    }

    /** Speelt visioen n (0 t/m 5); een lopende scène wordt vergeten. */
    public static void visioen(ServerPlayer p, int n, BlockPos waar) {
        // DEFS only holds visioen0 to visioen5, and speel silently ignores unknown ids. For k = 5
        // the sound has volume 1.8 and pitch 1.1.
        int k = Math.max(0, Math.min(5, n));
        // The previous scene is dropped without its einde running.
        if (bezig(p)) vergeet(p);
        speel(p, "visioen" + k, waar);
        geluid(p, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8F + 0.2F * k, 0.6F + 0.1F * k);
    }

    /** Ringeling is een vriend: vlag zetten en, als de speler vrij is, de scène spelen. */
    static void ringeling(ServerPlayer p) {
        // The flag is set even when the scene cannot play now.
        Questlog.zetVlag(p, VLAG_RINGELING, true);
        if (!bezig(p) && !RijkScenes.bezig(p) && Vadsrijk.in(p)) ringelingScene(p);
    }

    /** Doorgegeven aan {@link Z6VerhaalApi#ringelingOpgevrolijkt}. */
    public static void ringelingOpgevrolijkt(ServerPlayer p) {
        Z6VerhaalApi.ringelingOpgevrolijkt(p);
    }

    /** Markeert de ringeling-scène als gezien en speelt hem. */
    static void ringelingScene(ServerPlayer p) {
        Spelers.data(p).gezien.add("npc:z6_ringeling");
        speel(p, "ringeling", null);
    }

    public static void f4(ServerPlayer p) {
        Spelers.data(p).gezien.add("npc:z6_f4");
        // The darkness lasts exactly as long as the f4 scene.
        p.addEffect(new MobEffectInstance(MobEffects.DARKNESS,
                DEFS.get("f4").ticks(), 0, false, false));
        speel(p, "f4", null);
    }

    // ── Zone-breed ───────────────────────────────────────────────────────

    /** Zone 6 voltooid: eenmalig titel, beloningen en de ZONE6_KLAAR-haken. */
    static void zone6Klaar(ServerPlayer p) {
        // The flag is set before any rewards or hooks, so a hook that calls back here returns at
        // once.
        if (Questlog.vlag(p, VLAG_ZONE6)) return;
        Questlog.zetVlag(p, VLAG_ZONE6, true);
        RijkScenes.titel(p,
                Component.translatable("vadsrijk.z6verhaal.zone6.klaar.titel")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.translatable("vadsrijk.z6verhaal.zone6.klaar.onder"),
                80, 0xFFC8A0);
        zeg(p, "zone6.klaar", ChatFormatting.GOLD);
        Cosmetica.geefTitel(p, "vr_ridder_van_het_zijdeland");
        huisdier(p, "bobbeltje");
        p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 1.0F, 1.2F);
        // Andere features haken hier aan.
        Z6VerhaalApi.ZONE6_KLAAR.forEach(h -> h.accept(p));
    }

    // ── Beloningen ───────────────────────────────────────────────────────

    /** Geeft de bultguh via de adapter of als rijdier, of zet de wachtvlag. */
    static void bultguh(ServerPlayer p) {
        // The bultguh adapter receives "naturel" as its String argument. On success the pending
        // flag is cleared.
        if (reflectie(p, "naturel", "zone6.bultguh.Bultguh#geef")) {
            Questlog.zetVlag(p, VLAG_BULTGUH, false);
        } else if (RijdierSoort.van("bultguh") != null) {
            Rijdieren.geef(p, "bultguh");
            Questlog.zetVlag(p, VLAG_BULTGUH, false);
        } else {
            // Nog niet beschikbaar: wachtvlag zetten en het de speler zeggen.
            Questlog.zetVlag(p, VLAG_BULTGUH, true);
            zeg(p, "beloning.wacht.bultguh", ChatFormatting.GRAY);
        }
        NpcApi.meld(p, "z6", "bultguh");
    }

    /** Geeft het tapijt, of zet de wachtvlag. */
    static void tapijt(ServerPlayer p) {
        // This short-circuits: first the adapter, then Rijdieren.geef, and finally the player
        // already owning a tapijt. Any of them clears the pending flag.
        if (reflectie(p, "", "tapijt.Tapijt#geef") || Rijdieren.geef(p, "tapijt")
                || (RijdierSoort.van("tapijt") != null && Rijdieren.heeft(p, RijdierSoort.van("tapijt")))) {
            Questlog.zetVlag(p, VLAG_TAPIJT, false);
        } else {
            Questlog.zetVlag(p, VLAG_TAPIJT, true);
            zeg(p, "beloning.wacht.tapijt", ChatFormatting.GRAY);
        }
    }

    /** Geeft een api-uiterlijk, of zet de wachtvlag van dat uiterlijk. */
    static void uiterlijk(ServerPlayer p, String id) {
        boolean gegeven = false;
        for (Uiterlijk.Variant v : Uiterlijk.alle()) {
            // Every api variant with this key is given, not only the first.
            if (v.bron().soort().equals("api") && v.bron().sleutel().equals(id)) {
                Aankleden.geef(p, v, true);
                gegeven = true;
            }
        }
        Questlog.zetVlag(p, "z6_uiterlijk_" + id, !gegeven);
        if (!gegeven) zeg(p, "beloning.wacht.uiterlijk", ChatFormatting.GRAY);
    }

    /** Geeft een huisdier; de wachtvlag blijft staan als de speler het niet heeft. */
    static void huisdier(ServerPlayer p, String id) {
        boolean ok = Huisdieren.geef(p, id);
        // The flag stays set only if giving failed and the player does not already own the pet.
        Questlog.zetVlag(p, "z6_huisdier_" + id, !ok && !Huisdieren.heeft(p, id));
    }

    /** Geeft alsnog de beloningen waarvan de wachtvlag nog staat. */
    static void beloningen(ServerPlayer p) {
        // This retries only once the adapter class or the rijdier type exists, so no wait message
        // is repeated before then.
        if (Questlog.vlag(p, VLAG_BULTGUH)
                && (bestaat("zone6.bultguh.Bultguh") || RijdierSoort.van("bultguh") != null)) {
            if (!reflectie(p, "naturel", "zone6.bultguh.Bultguh#geef")) {
                Rijdieren.geef(p, "bultguh");
            }
            Questlog.zetVlag(p, VLAG_BULTGUH, false);
        }
        for (String dier : List.of("springpiepje", "dadelaapje", "bobbeltje")) {
            if (Questlog.vlag(p, "z6_huisdier_" + dier)) huisdier(p, dier);
        }
        // tapijt() is retried only once the rijdier type exists, because otherwise it would set
        // the flag again and repeat the wait message.
        if (Questlog.vlag(p, VLAG_TAPIJT) && RijdierSoort.van("tapijt") != null) tapijt(p);
        for (String id : List.of("z6_kwastjes", "z6_eerste_karavaan")) {
            // uiterlijk() is called only when a matching variant exists, for the same reason: it
            // would otherwise just repeat the wait message.
            if (Questlog.vlag(p, "z6_uiterlijk_" + id)) {
                for (Uiterlijk.Variant v : Uiterlijk.alle()) {
                    if (v.bron().soort().equals("api") && v.bron().sleutel().equals(id)) {
                        uiterlijk(p, id);
                        break;
                    }
                }
            }
        }
    }

    /** De grauwe brief, eenmalig: advancement, briefvlag, geluid en gesprek. */
    static void brief(ServerPlayer p) {
        // eenmalig guards all the steps below, so the advancement, the flag, the sound and the
        // dialogue happen once per player.
        if (!Z6Haken.eenmalig(p, "grauwe_brief")) return;
        GuhAdvancements.grant(p, "vr_z6_grauwe_brief");
        Questlog.map(p, "z6_brieven").putBoolean("ringvinger", true);
        p.level().playSound(null, p.blockPosition(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.PLAYERS, 1.0F, 0.7F);
        Praat.scene(p, "vr_z6_verhaal", List.of(
                new Praat.Regel(null, "vadsrijk.npc.verteller", "vadsrijk.z6verhaal.brief.0"),
                new Praat.Regel(null, "vadsrijk.z6verhaal.brief.naam", "vadsrijk.z6verhaal.brief.1"),
                new Praat.Regel(null, "vadsrijk.z6verhaal.brief.naam", "vadsrijk.z6verhaal.brief.2")));
    }

    // ── De scène-gereedschapskist ────────────────────────────────────────

    /** Speelt een scène en houdt bij dat hij loopt. */
    static void speel(ServerPlayer p, String soort, BlockPos waar) {
        Def d = DEFS.get(soort);
        if (d == null) return;

        // k holds the start position and look target, then the end position and look target. k[1]
        // is also the particle source. Visions use waar, or the player's block if waar is null.
        // Other scenes without a camera entry fall back to vision placement at the player.
        Vec3[] k = soort.startsWith("visioen")
                ? Z6VerhaalPlekken.visioen(waar == null ? p.blockPosition() : waar)
                : Z6VerhaalPlekken.CAMERA.getOrDefault(soort, Z6VerhaalPlekken.visioen(p.blockPosition()));

        // For example, "visioen3" becomes "visioen.3" and "bron" becomes "scene.bron".
        String titel = soort.startsWith("visioen") ? "visioen." + soort.substring(7) : "scene." + soort;
        RijkScenes.speel(p, RijkScene.maak("npc:z6_" + soort, d.ticks())
                .camera(0, k[0], k[1])
                .camera(d.ticks(), k[2], k[3])
                .titel("vadsrijk.z6verhaal." + titel + ".titel",
                        "vadsrijk.z6verhaal." + titel + ".onder", d.titelOp(), 80, d.titelKleur())
                .bouw());
        if (d.donker()) p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, d.ticks(), 0, false, false));

        // Replaces any earlier entry for this player. The start is the player's level game time,
        // which tick compares against the Vadsrijk level's time.
        LOOPT.put(p.getUUID(), new Loopt(soort, p.level().getGameTime(), k[1]));
    }

    private static final Map<UUID, Loopt> LOOPT = new HashMap<>();

    /** Een lopende scène: soort, begintick en het punt waar de deeltjes verschijnen. */
    private record Loopt(String soort, long begin, Vec3 bron) {}

    /** Per tick: regels, deeltjes en geluid van lopende scènes; afgelopen scènes eindigen. */
    static void tick(MinecraftServer server) {
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null || LOOPT.isEmpty()) return;
        long nu = sl.getGameTime();
        // Einde-acties pas na de lus: ze kunnen een nieuwe scène in LOOPT zetten.
        List<Runnable> daarna = new ArrayList<>();
        var it = LOOPT.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            Loopt l = e.getValue();
            // A player who logged out or left the Vadsrijk level loses the scene without its einde
            // running.
            if (p == null || p.level() != sl) {
                it.remove();
                continue;
            }
            Def d = DEFS.get(l.soort());
            // Lines fire only on the exact tick in op, so a line whose tick is passed is never
            // said. A line at tick == ticks is still said, because removal happens below.
            int t = (int) (nu - l.begin());
            for (int i = 0; i < d.regels().length; i++) {
                if (t == d.op()[i]) zeg(p, d.regels()[i], d.kleur());
            }
            if (t % 4 == 0) {
                // Visioenen stralen feller en groeien met de reeks.
                int sterk = l.soort().startsWith("visioen") ? 4 + 6 * (l.soort().charAt(7) - '0') : 16;
                // Sent every 4 ticks, 2 blocks above the source. spreid is used for x and z, and
                // hoog for y.
                deeltjes(p, sl, d.deeltje(), l.bron().add(0, 2, 0), sterk, 4, 2, 0.02);
                if (l.soort().startsWith("visioen") || l.soort().equals("bron")) {
                    deeltjes(p, sl, new DustParticleOptions(0x80D8FF, 1.6F),
                            l.bron().add(0, 1, 0), sterk, 2, 2, 0);
                }
            }
            if (l.soort().equals("wolkwaltocht") && t % 30 == 0) {
                geluid(p, SoundEvents.ELYTRA_FLYING, 0.4F, 0.5F);
            }
            if (t >= d.ticks()) {
                it.remove();
                // The player and soort are captured now, because the entry is already removed when
                // the action runs.
                daarna.add(() -> einde(p, l.soort()));
            }
        }
        daarna.forEach(Runnable::run);
    }

    /** Wat er na elke scène gebeurt. */
    static void einde(ServerPlayer p, String soort) {
        switch (soort) {
            case "wolkwaltocht" -> lijnOpen(p);
            case "aankomst" -> NpcApi.meld(p, "z6", "aangekomen");
            case "zoutkolos" -> {
                NpcApi.meld(p, "z6", "zoutkolos");
                reflectie(p, "zoutkolos", "zone6.wezens.baas.Z6Bazen#start");
            }
            case "kerker" -> kompas(p);
            case "ontmasker" -> NpcApi.meld(p, "z6", "ontmaskerd");
            case "ontsnapt" -> NpcApi.meld(p, "z6", "ontsnapt");
            case "bron" -> NpcApi.meld(p, "z6_bron", "opgevrolijkt");
            case "toren" -> { NpcApi.meld(p, "z6", "toren"); zeg(p, "toren.dicht", ChatFormatting.GRAY); }
            case "ringeling" -> {
                if (Z6Haken.eenmalig(p, "ring")) {
                    Questlog.geef(p, new ItemStack(Z6VerhaalRegistry.item("ring")));
                    Cosmetica.geefTitel(p, "vr_vriend_van_ringeling");
                    GuhAdvancements.grant(p, "vr_z6_ringeling");
                }
                // f4 plays after every ringeling scene, but the ring, title and advancement are
                // given once.
                f4(p);
            }
            case "f4" -> {
                zeg(p, "epiloog.0", ChatFormatting.LIGHT_PURPLE);
                zeg(p, "epiloog.1", ChatFormatting.LIGHT_PURPLE);
            }
            default -> { }
        }
    }

    /** Geeft eenmalig het sterrenkompas en meldt het aan de sterrenwacht. */
    static void kompas(ServerPlayer p) {
        // The item comes once, but the observatory is notified every time.
        if (Z6Haken.eenmalig(p, "kompas")) {
            Questlog.geef(p, new ItemStack(Z6VerhaalRegistry.item("sterrenkompas")));
        }
        NpcApi.meld(p, "z6_sterrenwacht", "kompas");
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /** Een cursieve chatregel uit de z6verhaal-vertalingen. */
    static void zeg(ServerPlayer p, String key, ChatFormatting kleur) {
        p.sendSystemMessage(Component.translatable(Z6Verhaal.Z + key)
                .withStyle(kleur, ChatFormatting.ITALIC));
    }

    /** Zet de speler op de vloer bij b, alleen binnen het Vadsrijk. */
    static void zet(ServerPlayer p, BlockPos b, float yaw) {
        // Does nothing outside a ServerLevel or outside the Vadsrijk, so the scene still plays
        // where the player stands.
        if (!(p.level() instanceof ServerLevel sl) || !Vadsrijk.in(sl)) return;
        double y = Npcs.vloer(sl, b);
        // The player is centred on the block at floor height with zero velocity.
        p.teleport(new TeleportTransition(sl,
                new Vec3(b.getX() + 0.5, y, b.getZ() + 0.5), Vec3.ZERO, yaw, 0F,
                TeleportTransition.DO_NOTHING));
        // Without this, any fall distance built up before the teleport would count on the next
        // landing.
        p.resetFallDistance();
    }

    /** Deeltjes die alleen deze speler ziet. */
    static void deeltjes(ServerPlayer p, ServerLevel sl, ParticleOptions soort,
                         Vec3 v, int n, double spreid, double hoog, double snel) {
        // Only this player receives the particles. Both true flags let them show at long range.
        sl.sendParticles(p, soort, true, true,
                v.x, v.y, v.z, n, spreid, hoog, spreid, snel);
    }

    /** Een geluid alleen voor deze speler, met eigen volume en toonhoogte. */
    static void geluid(ServerPlayer p, SoundEvent s, float volume, float toon) {
        Holder<SoundEvent> h = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(s);
        // A packet to this player alone, not a level sound, so others nearby hear nothing. It uses
        // the AMBIENT source and a fresh random seed.
        p.connection.send(new ClientboundSoundPacket(h,
                SoundSource.AMBIENT, p.getX(), p.getY(), p.getZ(), volume, toon, p.getRandom().nextLong()));
    }

    /**
     * Roept optionele adapters ("klasse#methode") via reflectie aan, zodat er
     * geen harde compile-referentie nodig is. True zodra er één lukte.
     */
    static boolean reflectie(ServerPlayer p, String arg, String... namen) {
        for (String naam : namen) {
            int h = naam.indexOf('#');
            Class<?> c;
            try {
                // Names are relative to V. For example, "tapijt.Tapijt#geef" becomes V +
                // "tapijt.Tapijt" with method "geef". A class that is missing or fails to link is
                // skipped.
                c = Class.forName(V + naam.substring(0, h));
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            for (Method m : c.getMethods()) {
                // Only static public methods are matched. The parameter may be ServerPlayer or any
                // supertype of it.
                if (!m.getName().equals(naam.substring(h + 1)) || !Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] t = m.getParameterTypes();
                try {
                    if (t.length == 1 && t[0].isAssignableFrom(ServerPlayer.class)) { m.invoke(null, p); return true; }
                    if (t.length == 2 && t[0].isAssignableFrom(ServerPlayer.class) && t[1] == String.class) { m.invoke(null, p, arg); return true; }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // A throwing overload is logged, and the search goes on with the next overload
                    // or name.
                    LOG.warn("Vadsrijk z6 verhaal: adapter {} failed", naam, e);
                }
            }
        }
        return false;
    }

    static boolean bestaat(String klasse) {
        try {
            // The same lookup as reflectie, without calling anything.
            Class.forName(V + klasse);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    // ── Lopende scènes ───────────────────────────────────────────────────

    static void vergeet(ServerPlayer p) { LOOPT.remove(p.getUUID()); }

    static boolean bezig(ServerPlayer p) { return LOOPT.containsKey(p.getUUID()); }

    static boolean speelt(ServerPlayer p, String soort) {
        Loopt l = LOOPT.get(p.getUUID());
        return l != null && l.soort().equals(soort);
    }

    /** Rondt lopende scènes direct af, hooguit vier na elkaar. */
    static void spoel(ServerPlayer p) {
        // einde can start a follow-up scene, as ringeling starts f4. The cap of four bounds that
        // chain.
        for (int i = 0; i < 4; i++) { // einde kan een volgende scène starten
            Loopt l = LOOPT.remove(p.getUUID());
            if (l == null) return;
            einde(p, l.soort());
        }
    }

    /** Neemt de karavaanquest aan als die beschikbaar is. */
    static void startHq01(ServerPlayer p) {
        Quest q = Quests.van("z6_hq02_karavaan");
        if (q != null && Questlog.beschikbaar(p, q)) Questlog.neemAan(p, q);
    }
}
