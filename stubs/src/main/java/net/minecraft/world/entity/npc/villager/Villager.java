// Stand-in for Minecraft's Villager: only the members that the mod calls.
package net.minecraft.world.entity.npc.villager;

public class Villager extends net.minecraft.world.entity.npc.villager.AbstractVillager {
    public Villager(net.minecraft.world.entity.EntityType<? extends Villager> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
    private VillagerData villagerData = new VillagerData(net.minecraft.core.registries.BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.PLAINS),
            net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE), 1);

    public VillagerData getVillagerData() { return villagerData; }

    public void setVillagerData(VillagerData data) { this.villagerData = data; }

    private final net.minecraft.world.item.trading.MerchantOffers offers = new net.minecraft.world.item.trading.MerchantOffers();

    public net.minecraft.world.item.trading.MerchantOffers getOffers() { return offers; }

    /** Adds the trades of its job at its level; the stand-in holds no trade listings of the game's jobs, so none come. */
    protected void updateTrades(net.minecraft.server.level.ServerLevel level) {
    }

    private int villagerXp;

    public int getVillagerXp() { return villagerXp; }

    public void setVillagerXp(int xp) { this.villagerXp = xp; }

    /** Wants a golem: it slept within the last day and has seen no golem lately. */
    public boolean wantsToSpawnGolem(long gameTime) {
        var brain = getBrain();
        return brain.getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.LAST_SLEPT)
                .filter(t -> gameTime - t < 24000L).isPresent()
                && !brain.hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.GOLEM_DETECTED_RECENTLY);
    }

    /** With enough villagers around that want one, an iron golem comes; then they have all seen it. */
    public void spawnGolemIfNeeded(net.minecraft.server.level.ServerLevel level, long gameTime, int minVillagerAmount) {
        if (!wantsToSpawnGolem(gameTime)) return;
        java.util.List<Villager> near = level.getEntitiesOfClass(Villager.class, getBoundingBox().inflate(10.0, 10.0, 10.0));
        // No cap of five is applied here; the game counts at most five wanting villagers.
        java.util.List<Villager> wanting = near.stream().filter(v -> v.wantsToSpawnGolem(gameTime)).toList();
        if (wanting.size() < minVillagerAmount) return;
        // Only the wanting villagers are marked afterwards; the game marks every villager in the
        // box.
        net.minecraft.util.SpawnUtil.trySpawnMob(net.minecraft.world.entity.EntityType.IRON_GOLEM,
                net.minecraft.world.entity.EntitySpawnReason.MOB_SUMMONED, level, blockPosition(), 10, 8, 6,
                net.minecraft.util.SpawnUtil.Strategy.LEGACY_IRON_GOLEM, false)
                .ifPresent(g -> wanting.forEach(net.minecraft.world.entity.ai.sensing.GolemSensor::golemDetected));
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Offers, gossip and restock times are not saved, unlike the game's villager; only
        // experience and the village data are.
        output.putInt("Xp", villagerXp);
        // The kind of village and the job by their ids; one without an id (not registered) is left out.
        net.minecraft.world.level.storage.ValueOutput data = output.child("VillagerData");
        villagerData.type().unwrapKey().ifPresent(k -> data.putString("type", k.identifier().toString()));
        villagerData.profession().unwrapKey().ifPresent(k -> data.putString("profession", k.identifier().toString()));
        data.putInt("level", villagerData.level());
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        villagerXp = input.getIntOr("Xp", 0);
        input.child("VillagerData").ifPresent(data -> {
            VillagerData d = villagerData.withLevel(data.getIntOr("level", villagerData.level()));
            var type = data.getString("type").flatMap(id -> net.minecraft.core.registries.BuiltInRegistries.VILLAGER_TYPE
                    .get(net.minecraft.resources.Identifier.parse(id)));
            var profession = data.getString("profession").flatMap(id -> net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION
                    .get(net.minecraft.resources.Identifier.parse(id)));
            if (type.isPresent()) d = d.withType(type.get());
            if (profession.isPresent()) d = d.withProfession(profession.get());
            villagerData = d;
        });
    }

    /** Gives up the place it holds in this memory; the stand-in keeps no points of interest, so only the memory tells of it. */
    public void releasePoi(net.minecraft.world.entity.ai.memory.MemoryModuleType<net.minecraft.core.GlobalPos> type) {
    }
}
