package nl.qualero.guhs.feature.vadsrijk.ritme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.registry.ModBlocks;

/**
 * De nachtmarkt. 's Nachts, als er een speler in de buurt is, komt op het
 * marktpunt van een stad een ring van hangende lampionnen met een bord en twee
 * verkopers: een voor snoep en een voor koek, tegen munten.
 *
 * <p>Snoep geeft snelheid, koek geeft wat Vads terug. Verdwijnt bij dag of als je
 * weggaat; wordt opgeruimd bij stoppen.
 */
public final class Nachtmarkt {
    private Nachtmarkt() {}

    /** Straal waarbinnen een speler moet zijn om de markt te laten staan. */
    static final int STRAAL = 64;
    /** Prijs voor snoep. */
    static final int SNOEP_PRIJS = 10;
    /** Prijs voor een koekje. */
    static final int KOEK_PRIJS = 5;
    /** Het aantal `…koek.spreuk.N`-spreuken. */
    static final int KOEK_SPREUKEN = 8;
    static final String SLEUTEL = "vr_uritme_markt";
    static final int KOOP = 1;
    static final int NEE = 2;

    private static final String[] KLEUR = { "roze", "geel", "mint" };

    private record Markt(List<UUID> deco, UUID lotje, UUID opa) {}
    private static final Map<String, Markt> MARKTEN = new HashMap<>();
    private static final Map<UUID, String> VERKOPERS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> GESPREK = new ConcurrentHashMap<>();

    static void init() {
        Praat.luister(SLEUTEL, Nachtmarkt::antwoord);
    }

    /** Per beurt: nacht en een speler in de buurt → markt op (als hij nog niet
     *  staat); anders → markt weg. */
    static void tick(MinecraftServer server) {
        if (server.getTickCount() % 20 != 17) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        boolean nacht = Rooster.nacht(sl);
        for (Steden.Stad s : Steden.ALLE) {
            if (s.markt() == null) continue;
            BlockPos a = s.markt().get();
            Markt m = MARKTEN.get(s.id());
            // The market should stand only at night, with a player within STRAAL of the market
            // point and that chunk loaded. Otherwise an existing market is taken down.
            boolean moet = nacht && Ritme.spelerBij(sl, a, STRAAL)
                    && sl.hasChunk(a.getX() >> 4, a.getZ() >> 4);
            if (!moet) {
                if (m != null) weg(sl, s.id());
                continue;
            }
            // Staat alles nog? Dan alleen wat vonkjes. Is er iets weg, dan opnieuw opbouwen.
            if (m != null && Ritme.leeft(sl, m.deco()) && sl.getEntity(m.lotje()) != null && sl.getEntity(m.opa()) != null) {
                vonkjes(sl, a);
                continue;
            }
            // Old remnants are removed first so they don't linger next to the new build.
            if (m != null) weg(sl, s.id()); // halve troep eerst opruimen
            bouw(sl, s.id(), a);
        }
    }

    /** Af en toe een `End Rod`-vonkje bij de lampionnenring. */
    private static void vonkjes(ServerLevel sl, BlockPos a) {
        // Sparks appear in about one pass in three.
        if (sl.getRandom().nextInt(3) != 0) return;
        // Same 5.5 radius as the ring in bouw, just above the large lanterns.
        double h = sl.getRandom().nextDouble() * Math.PI * 2;
        sl.sendParticles(ParticleTypes.END_ROD,
                a.getX() + 0.5 + Math.cos(h) * 5.5, a.getY() + 3.8,
                a.getZ() + 0.5 + Math.sin(h) * 5.5, 1, 0.1, 0.1, 0.1, 0.005);
    }

    private static void weg(ServerLevel sl, String id) {
        Markt m = MARKTEN.remove(id);
        if (m == null) return;
        // Passes a copy of the decoration list, not the stored list itself.
        Ritme.weg(sl, new ArrayList<>(m.deco()));
        for (UUID u : List.of(m.lotje(), m.opa())) {
            Entity e = sl.getEntity(u);
            if (e != null) e.discard();
            // Removing sellers from VERKOPERS stops clicks on stale ids from opening a dialogue.
            VERKOPERS.remove(u);
        }
    }

    private static BlockState lampion(int i) {
        // Cycles through the three colours: i = 3 gives "roze" again.
        return ModBlocks.LAMPIONNEN.get(KLEUR[i % KLEUR.length]).get().defaultBlockState()
                .setValue(LanternBlock.HANGING, true);
    }

    /** Zet de lampionnenring + het bord + de twee verkopers neer. */
    static void bouw(ServerLevel sl, String id, BlockPos a) {
        List<UUID> deco = Ritme.lijst();
        double cx = a.getX() + 0.5;
        double cz = a.getZ() + 0.5;
        double y0 = a.getY() + 4.2;
        double r = 5.5;
        int groot = 8;
        int tussen = 2;
        // Een ring van grote lampionnen met telkens kleinere, doorhangende ertussen.
        for (int i = 0; i < groot; i++) {
            // 8 large lanterns spaced 45° apart on radius 5.5, hanging at y0 - 0.5.
            double h0 = Math.PI * 2 * i / groot;
            double h1 = Math.PI * 2 * (i + 1) / groot;
            Entity e = Ritme.blok(sl, cx + Math.cos(h0) * r, y0 - 0.5, cz + Math.sin(h0) * r, lampion(i), 0.7f, 0.0f, true);
            if (e != null) deco.add(e.getUUID());
            for (int k = 1; k <= tussen; k++) {
                // Two small lanterns per gap at f = 1/3 and 2/3. Their sag is sin(π·f)·0.7 ≈ 0.61
                // below y0, so they hang lower than the large ones. That gives 24 ring blocks in
                // total.
                double f = (double) k / (tussen + 1);
                double h = h0 + (h1 - h0) * f;
                double zak = Math.sin(Math.PI * f) * 0.7;
                // Offsetting the colour index by k keeps neighbours from sharing a colour.
                Entity t = Ritme.blok(sl, cx + Math.cos(h) * r, y0 - zak, cz + Math.sin(h) * r, lampion(i + k), 0.35f, 0.0f, true);
                if (t != null) deco.add(t.getUUID());
            }
        }
        Entity bord = Ritme.tekst(sl, cx, y0 + 0.9, cz,
                Component.translatable("vadsrijk.uritme.markt.bord").withStyle(ChatFormatting.GOLD), 1.3f, 1345329186);
        if (bord != null) deco.add(bord.getUUID());

        RijkGuh lotje = verkoper(sl, a, 0, "snoep", GuhVariant.MINT, GuhClothes.KERMIS_HOED, GuhClothes.KERMIS_STRIK);
        RijkGuh opa = verkoper(sl, a, 1, "koek", GuhVariant.SNOW, GuhClothes.BAKKERSMUTSJE, GuhClothes.KNUS_SJAALTJE);
        // If either seller can't be placed, everything spawned so far is removed and no Markt is
        // stored, so the next tick tries again.
        if (lotje == null || opa == null) {
            Ritme.weg(sl, deco);
            for (RijkGuh g : new RijkGuh[] { lotje, opa }) if (g != null) g.discard();
            return;
        }
        // Boven elke verkoper een eigen lampion.
        for (RijkGuh g : new RijkGuh[] { lotje, opa }) {
            Entity l = Ritme.blok(sl, g.getX(), g.getY() + 2.15, g.getZ(), lampion(g == lotje ? 0 : 1), 0.45f, 0.0f, true);
            if (l != null) deco.add(l.getUUID());
        }
        // Stored only once complete; nu relies on this through containsKey.
        MARKTEN.put(id, new Markt(deco, lotje.getUUID(), opa.getUUID()));
    }

    /** Plaats een verkoper op een vrije plek naast het marktpunt, gedraaid naar het
     *  midden. Lotje staat aan de ene kant, opa aan de andere. */
    @Nullable
    private static RijkGuh verkoper(ServerLevel sl, BlockPos a, int nr, String wat, GuhVariant v, GuhClothes... kleren) {
        // Lotje starts at (+3, +2) and opa at (-3, -2), on opposite sides. If neither spot is
        // free, there is a wider search around the market point itself.
        BlockPos rond = a.offset(nr == 0 ? 3 : -3, 0, nr == 0 ? 2 : -2);
        BlockPos p = Ritme.vrijeplek(sl, rond, 0, 3);
        if (p == null) p = Ritme.vrijeplek(sl, a, 2, 6);
        if (p == null) return null;
        RijkGuh g = NpcRegistry.GUH.get().create(sl, EntitySpawnReason.EVENT);
        if (g == null) return null;
        g.setVariant(v);
        for (GuhClothes c : kleren) g.wear(c);
        g.setCustomName(Component.translatable("vadsrijk.uritme.markt.naam." + wat).withStyle(ChatFormatting.GOLD));
        // Yaw 0 faces +Z, so atan2(-dx, dz) turns the seller towards the market point. Example: a
        // seller at offset (3, 2) gives dx = -3, dz = -2 and yaw ≈ 123.7°.
        float yaw = (float) Math.toDegrees(Math.atan2(-(a.getX() - p.getX()), a.getZ() - p.getZ()));
        g.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, yaw, 0.0f);
        g.setYHeadRot(yaw);
        g.setYBodyRot(yaw);
        g.addTag("guhs_vr_uritme");
        sl.addFreshEntity(g);
        VERKOPERS.put(g.getUUID(), wat);
        return g;
    }

    /** Een klik op een verkoper → het praat-scherm. */
    static boolean klik(ServerPlayer p, Entity e) {
        String wat = VERKOPERS.get(e.getUUID());
        if (wat == null) return false;
        GESPREK.put(p.getUUID(), wat);
        // Anything other than "snoep" is priced as koek.
        int prijs = wat.equals("snoep") ? SNOEP_PRIJS : KOEK_PRIJS;
        Praat.scene(p, SLEUTEL,
                List.of(new Praat.Regel(e, "", "vadsrijk.uritme.markt." + wat + ".hallo", prijs)),
                new Praat.Optie(KOOP, "vadsrijk.uritme.markt." + wat + ".koop"),
                new Praat.Optie(NEE, "vadsrijk.uritme.markt.nee"));
        return true;
    }

    private static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // Removed on every answer, so one dialogue allows at most one purchase. Any option other
        // than KOOP just ends it.
        String wat = GESPREK.remove(p.getUUID());
        if (wat == null || optie != KOOP) return;
        koop(p, wat);
    }

    /** Betaal + krijg het effect. */
    static boolean koop(ServerPlayer p, String wat) {
        int prijs = wat.equals("snoep") ? SNOEP_PRIJS : KOEK_PRIJS;
        // Payment comes first. If neemMunten fails, there is no sound, effect or particles.
        if (!Spelers.neemMunten(p, prijs)) {
            p.sendSystemMessage(Component.translatable("vadsrijk.uritme.markt.te_weinig"));
            return false;
        }
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.GENERIC_EAT.value(), SoundSource.PLAYERS, 0.7f, 1.3f);
        if (wat.equals("snoep")) {
            // 1200 ticks is 60 seconds.
            Statussen.geef(p, Status.SNELPOOTJES, 1200, 0.25, null);
            p.sendSystemMessage(Component.translatable("vadsrijk.uritme.markt.snoep.op")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            // Heals 30% of max Vads, e.g. 12 when the maximum is 40.
            Schade.heal(p, p, Spelers.maxVads(p) * 0.3);
            p.sendSystemMessage(Component.translatable("vadsrijk.uritme.markt.koek.op",
                    Component.translatable("vadsrijk.uritme.markt.koek.spreuk."
                            + (1 + p.getRandom().nextInt(KOEK_SPREUKEN))))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        if (p.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 2.0, p.getZ(), 3, 0.3, 0.2, 0.3, 0.01);
        }
        return true;
    }

    static int aantal() { return MARKTEN.size(); }

    /** Bouw de markt van deze stad meteen opnieuw; ruimt de oude eerst op.
     *  Geeft terug of de markt nu staat. */
    static boolean nu(ServerLevel sl, Steden.Stad s) {
        if (s.markt() == null) return false;
        weg(sl, s.id());
        bouw(sl, s.id(), s.markt().get());
        // False when bouw gave up, for example because no seller spot was free.
        return MARKTEN.containsKey(s.id());
    }

    /**
     * Clears bookkeeping only; no entities are discarded here.
     */
    static void wis() { MARKTEN.clear(); VERKOPERS.clear(); GESPREK.clear(); }
}
