// Stand-in for Minecraft's AdvancementProgress: only the members that the mod calls.
package net.minecraft.advancements;

/** Which criteria of one advancement a player has done. */
public class AdvancementProgress {
    private final java.util.List<String> criteria;
    private final java.util.Set<String> done = new java.util.LinkedHashSet<>();

    public AdvancementProgress(java.util.List<String> criteria) {
        this.criteria = criteria;
    }

    /**
     * Every criterion must be done here. Minecraft tests its requirements instead, where one
     * criterion of a group can be enough.
     */
    public boolean isDone() { return done.containsAll(criteria); }

    public Iterable<String> getRemainingCriteria() {
        java.util.List<String> left = new java.util.ArrayList<>(criteria);
        left.removeAll(done);
        return left;
    }

    public Iterable<String> getCompletedCriteria() { return java.util.List.copyOf(done); }

    public boolean grantProgress(String criterion) { return criteria.contains(criterion) && done.add(criterion); }

    /** Takes one criterion back; true when it was done. */
    public boolean revokeProgress(String criterion) { return done.remove(criterion); }
}
