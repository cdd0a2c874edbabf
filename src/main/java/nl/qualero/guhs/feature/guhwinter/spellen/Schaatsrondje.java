package nl.qualero.guhs.feature.guhwinter.spellen;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Schaatsrondje: één rondje door de poorten van {@code vijver_route}, in volgorde en tegen de
 * klok, volledig op de server bijgehouden. Wie geen schaatsen heeft, krijgt een leenpaar dat bij
 * het stoppen weer wordt teruggenomen.
 *
 * <p>De rit stopt bij te lang duren, te ver van de vijver raken of het plein verlaten.
 */
public final class Schaatsrondje {
    /** Minigame-sleutel voor de één-spel-tegelijk-check. */
    public static final String MINIGAME = "guhwinter_schaats";
    /** Vlag voor de eerste gereden rit. */
    public static final String VLAG_EERSTE = "schaats_eerste";
    /** Noten voor de eerste rit. */
    public static final int EERSTE_LAP = 15;
    /** Noten voor een nieuw eigen record, na de eerste rit. */
    public static final int NIEUW_BESTE = 5;

    /** Aftelling in ticks vóór GO; daarna de klok, vanaf 0. */
    static final int AFTEL = 60;
    /** Maximale duur van een rondje in ticks. */
    static final int MAX_TICKS = 3600;
    /** Horizontale straal van een poort. */
    static final double POORT = 2.6;
    /** Maximale afstand tot het midden van de vijver. */
    static final double WEG = 34;

    /**
     * One ride: gate positions in route order, the centre for the distance limit, the next gate
     * index, the tick counter, and whether the skates were lent.
     */
    private static final class Rondje {
        final List<net.minecraft.world.phys.Vec3> poorten;
        final net.minecraft.world.phys.Vec3 midden;
        int volgende = 1; // poort 0 is start en finish; vanaf hier
        int ticks = -AFTEL; // oplopend: negatief aftellend, 0 = GO, dan de klok
        boolean geleend;

        Rondje(List<net.minecraft.world.phys.Vec3> poorten, net.minecraft.world.phys.Vec3 midden) {
            this.poorten = poorten;
            this.midden = midden;
        }
    }

    private static final java.util.Map<UUID, Rondje> RONDJES = new ConcurrentHashMap<>();

    private Schaatsrondje() {}

    /** Een speler speelt zolang hij een rondje heeft. */
    static void register() {
        // Unlike the race, presence in the map alone counts, so the countdown already blocks other
        // minigames.
        nl.qualero.guhs.feature.Minigames.registerGame(MINIGAME, p -> RONDJES.containsKey(p.getUUID()));
    }

    public static boolean bezig(ServerPlayer p) { return RONDJES.containsKey(p.getUUID()); }

    /** De posities van de poorten van de route. */
    public static java.util.List<net.minecraft.world.phys.Vec3> route(net.minecraft.server.MinecraftServer server) {
        return SpelBrug.ankers(server, "vijver_route").stream().map(SpelBrug.Anker::pos).toList();
    }

    /** De speler tikt het bord: eventueel leenschaatsen, en de rit van start. */
    public static void start(ServerPlayer p, net.minecraft.core.BlockPos bord) {
        net.minecraft.server.MinecraftServer server = p.level().getServer();
        if (!SpelBrug.open(server)) {
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.voorbij").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Tapping the board during a ride stops it, even when the game is otherwise busy
        // elsewhere.
        if (bezig(p)) { // nogmaals tikken = stoppen
            stop(p, "gui.guhs.guhwinter_spellen.schaats.gestopt");
            return;
        }
        if (nl.qualero.guhs.feature.Minigames.busyElsewhere(p, MINIGAME)) {
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.bezig").withStyle(ChatFormatting.GRAY));
            return;
        }
        java.util.List<net.minecraft.world.phys.Vec3> poorten = route(server);
        // With fewer than two gates there is no lap, and nothing happens.
        if (poorten.size() < 2) return;
        SpelBrug.Anker m = SpelBrug.anker(server, "vijver_midden");
        // Without a "vijver_midden" anchor the centre is the mean of the gates. Example: gates at
        // (0,0,0), (10,0,0), (10,0,10) and (0,0,10) give (5,0,5).
        net.minecraft.world.phys.Vec3 midden = m != null ? m.pos()
                : poorten.stream().reduce(net.minecraft.world.phys.Vec3.ZERO, net.minecraft.world.phys.Vec3::add).scale(1.0 / poorten.size());
        Rondje r = new Rondje(poorten, midden);
        // Lent skates must fit in the inventory. If they don't, no ride starts, so geleend is
        // never set without the item having been added.
        if (!WinterSchaatsenItem.heeft(p)) {
            net.minecraft.world.item.ItemStack leen = WinterSchaatsenItem.leen();
            if (!p.getInventory().add(leen)) {
                p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.schaats.vol").withStyle(ChatFormatting.GRAY));
                return;
            }
            r.geleend = true;
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.schaats.leen").withStyle(ChatFormatting.AQUA));
        }
        // The ride is registered only once the skates are settled.
        RONDJES.put(p.getUUID(), r);
        nl.qualero.guhs.feature.Minigames.startKeeping(p);
        p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.schaats.uitleg", poorten.size())
                .withStyle(ChatFormatting.AQUA));
    }

    /** Beëindigt het rondje: leenschaatsen terug en, als er een reden is, een melding. */
    public static void stop(ServerPlayer p, String reden) {
        // Removing first makes stop a no-op on a second call. Only lent skates are taken back.
        Rondje r = RONDJES.remove(p.getUUID());
        if (r == null) return;
        nl.qualero.guhs.feature.Minigames.forget(p);
        if (r.geleend) WinterSchaatsenItem.neemLeenTerug(p);
        if (reden != null) p.sendSystemMessage(Component.translatable(reden).withStyle(ChatFormatting.GRAY));
    }

    /** Of de inventaris een geleend paar schaatsen bevat. */
    static boolean heeftLeen(net.minecraft.world.entity.player.Inventory inv) {
        for (int i = 0; i < inv.getContainerSize(); i++) if (WinterSchaatsenItem.isLeen(inv.getItem(i))) return true;
        return false;
    }

    /** Vergeet alle rondjes. */
    static void vergeetAlles() { RONDJES.clear(); }

    /** Een korte titel: direct in, 20 ticks zichtbaar, 6 ticks uitfaden. */
    private static void titel(ServerPlayer p, Component kop, Component onder) {
        // The timing goes before the texts. The subtitle goes before the title, because the title
        // packet is what shows both.
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(0, 20, 6));
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(onder));
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(kop));
    }

    /** Per tick: aftellen, grenzen bewaken, poorten tonen en doorgang controleren. */
    static void tick(net.minecraft.server.MinecraftServer server) {
        // ConcurrentHashMap lets stop and remove run during this loop without a
        // ConcurrentModificationException.
        for (java.util.Map.Entry<UUID, Rondje> e : RONDJES.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // A player no longer online is dropped directly, without stop.
            if (p == null) { RONDJES.remove(e.getKey()); continue; }
            Rondje r = e.getValue();
            nl.qualero.guhs.feature.Minigames.keep(p);
            // ticks starts at -60 and is raised before this check, so -60 itself is never shown.
            // The titles fall at -40 and -20 (showing "2" and "1"), then GO at 0.
            r.ticks++;
            if (r.ticks < 0) {
                if (r.ticks % 20 == 0) {
                    int tel = (-r.ticks) / 20;
                    titel(p,
                        Component.literal(Integer.toString(tel)).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                        Component.empty());
                    p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(), net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.0f);
                }
                continue;
            }
            if (r.ticks == 0) {
                titel(p, Component.translatable("gui.guhs.guhwinter_spellen.schaats.go").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), Component.empty());
                p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(), net.minecraft.sounds.SoundSource.PLAYERS, 1f, 2.0f);
            }
            // The distance to the centre is 3D, up to 34 blocks. Being in another level ends the
            // ride only while anchors exist.
            if (p.position().distanceTo(r.midden) > WEG
                || (p.level() != SpelBrug.plein(server) && SpelBrug.heeftAnkers(server))) {
                stop(p, "gui.guhs.guhwinter_spellen.schaats.te_ver");
                continue;
            }
            // 3600 ticks is 180 seconds at 20 ticks per second, counted from GO.
            if (r.ticks > MAX_TICKS) {
                stop(p, "gui.guhs.guhwinter_spellen.schaats.te_lang");
                continue;
            }
            // volgende runs from 1 to the gate count. At the count, doel wraps to 0, the
            // start/finish gate. Example with 4 gates: 1, 2, 3, then 0.
            int doel = r.volgende % r.poorten.size();
            net.minecraft.world.phys.Vec3 poort = r.poorten.get(doel);
            // Particles every 4 ticks, for this player only.
            if (r.ticks % 4 == 0) { // de volgende poort helder, die daarna gedimd
                vonk(p, poort, true);
                vonk(p, r.poorten.get((doel + 1) % r.poorten.size()), false);
            }
            double dx = p.getX() - poort.x, dz = p.getZ() - poort.z;
            // A pass is a vertical cylinder: horizontal radius 2.6, and less than 4 blocks above
            // or below the gate.
            if (dx * dx + dz * dz <= POORT * POORT && Math.abs(p.getY() - poort.y) < 4) {
                // Reaching gate 0 after all the others ends the lap; earlier gates only move
                // volgende on.
                if (r.volgende >= r.poorten.size()) {
                    finish(p, r);
                    continue;
                }
                r.volgende++;
                // The pitch rises 0.05 per gate passed.
                p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.2f + 0.05f * r.volgende);
            }
            // The shown count is capped at the gate count.
            p.sendOverlayMessage(Component.translatable("gui.guhs.guhwinter_spellen.schaats.stand",
                    Math.min(r.volgende, r.poorten.size()), r.poorten.size(), HighscorebordBlock.tijd(r.ticks))
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    /** Een boog deeltjes boven een poort, alleen voor deze speler: helder of lichtblauw. */
    private static void vonk(ServerPlayer p, net.minecraft.world.phys.Vec3 poort, boolean helder) {
        ServerLevel level = p.level();
        // Loodrecht op de richting naar de speler, zodat de boog naar hem toe staat.
        net.minecraft.world.phys.Vec3 naar = p.position().subtract(poort).multiply(1, 0, 1);
        // Standing right at the gate leaves no direction, so the arc falls back to the x-axis.
        // (-z, 0, x) is the horizontal perpendicular.
        net.minecraft.world.phys.Vec3 dwars = naar.lengthSqr() < 1e-4 ? new net.minecraft.world.phys.Vec3(1, 0, 0)
                : new net.minecraft.world.phys.Vec3(-naar.z, 0, naar.x).normalize();
        int n = helder ? 9 : 5;
        // n + 1 points over a half circle: 1.6 blocks to each side, rising from 0.2 to 2.4 above
        // the gate.
        for (int i = 0; i <= n; i++) {
            double t = Math.PI * i / n;
            net.minecraft.world.phys.Vec3 at = poort.add(dwars.scale(Math.cos(t) * 1.6)).add(0, 0.2 + Math.sin(t) * 2.2, 0);
            if (helder) level.sendParticles(p, net.minecraft.core.particles.ParticleTypes.END_ROD, true, false, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            else level.sendParticles(p, new net.minecraft.core.particles.DustParticleOptions(0xA0D8FF, 0.8f), true, false, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
    }

    /** De finish: rondje afsluiten, titel met de tijd, en verwerken. */
    private static void finish(ServerPlayer p, Rondje r) {
        // The time is taken before stop, which returns the lent skates silently (reden null).
        int ticks = r.ticks;
        stop(p, null);
        p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.3f);
        titel(p,
            Component.translatable("gui.guhs.guhwinter_spellen.schaats.finish").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
            Component.literal(HighscorebordBlock.tijd(ticks)).withStyle(ChatFormatting.AQUA));
        verwerk(p, ticks);
    }

    /**
     * Schrijft de tijd op het bord en keert noten uit: {@value #EERSTE_LAP} voor de eerste rit,
     * daarna {@value #NIEUW_BESTE} voor een nieuw eigen record.
     *
     * @return de uitgekeerde noten
     */
    public static int verwerk(ServerPlayer p, int ticks) {
        SpellenData data = SpellenData.get(p.level().getServer());
        // The time goes on the board first, since nieuwBeste decides the message and the payout.
        SpellenData.Inzending in = data.zet(p, "schaats", ticks);
        int noten = 0;
        // The first ride pays 15 noten, even when it is also a new best. The 5-noten personal-best
        // payout applies only from the second ride on.
        if (!data.vlag(p.getUUID(), VLAG_EERSTE)) {
            data.zetVlag(p.getUUID(), VLAG_EERSTE, true);
            noten += EERSTE_LAP;
        } else if (in.nieuwBeste()) {
            noten += NIEUW_BESTE;
        }
        p.sendSystemMessage(Component.translatable(in.nieuwBeste() ? "gui.guhs.guhwinter_spellen.schaats.nieuw_beste" : "gui.guhs.guhwinter_spellen.schaats.tijd",
                HighscorebordBlock.tijd(ticks)).withStyle(ChatFormatting.AQUA));
        if (noten > 0 && SpelBrug.geef(p, noten)) {
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.schaats.noten", noten).withStyle(ChatFormatting.YELLOW));
        }
        if (in.plaats() > 0) {
            p.sendSystemMessage(Component.translatable("gui.guhs.guhwinter_spellen.race.plaats", in.plaats())
                .withStyle(ChatFormatting.GOLD));
        }
        HighscorebordBlock.verversAlles(p.level().getServer());
        return noten;
    }

}
