/*
 * Models a goal as progress towards a target, clamped so progress never exceeds the target, with
 * reached latching once they meet; subclasses add a set of game types, a value pair or a category
 * id.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public class Goal {
  public static final class GoalType {
    public static final int SET = 1;
    public static final int VALUE = 2;
    public static final int SIMPLE = 3;
    private static final int[] VALUES = { SET, VALUE, SIMPLE };

    protected GoalType() {}
  }

  public static final class SetGoal extends Goal {
    /**
     * One fewer than the number of game types, so a set goal is complete once that many distinct
     * types are recorded.
     */
    private static final int gameTypeCount = Game.GameType.values().length - 1;
    private Set<Integer> types;
    public int count;
    public SetGoal(String name) {
      super(name, GoalType.SET);
      types = new HashSet<>(gameTypeCount);
    }
    public final void add(Game.GameType gameType) {
      types.add(gameType.ordinal());
      // Progress is the count of distinct ordinals, so adding a repeated type leaves it unchanged;
      // with 4 countable types, three distinct additions give 3 of 4.
      super.start(types.size(), gameTypeCount);
    }
    @Override
    public final boolean isReached() { return super.isReached() || types.size()==gameTypeCount; }
    @Override
    public final boolean isStarted() { return false; }
    public final boolean contains(Game.GameType gameType) { return types.contains(gameType.ordinal()); }
  }

  public static final class ValueGoal extends Goal {
    public int value;
    public int maxValue;
    public ValueGoal(String name) { super(name, GoalType.VALUE); }
  }

  public static final class SimpleGoal extends Goal {
    public int categoryId;
    public SimpleGoal(String name) { super(name, GoalType.SIMPLE); }
  }

  public final String name;
  public int progress;
  public int bonus;
  public int target;
  public int weight;
  public boolean started;
  public boolean reached;
  public int level;
  public boolean incremental;
  public int currentSteps;
  public int totalSteps;
  private int typeId;

  public Goal(String name, int typeId) {
    this.name = name;
    this.typeId = typeId;
    this.started = false;
  }

  public final int addProgress(int progress) {
    // Adds and clamps: at target 10 and progress 8, adding 5 gives 10 and sets reached. Nothing
    // here clears reached.
    this.progress = Math.min(this.target, this.progress + progress);
    if (this.progress == this.target)
      this.reached = true;
    return this.progress;
  }

  public final void start(int progress, int target) {
    this.started = true;
    // Progress is clamped before the target is stored, so start(7, 5) stores 5 and marks reached.
    this.progress = Math.min(progress, target);
    this.target = target;
    if (this.progress == this.target)
      this.reached = true;
  }

  public boolean isReached() {
    return this.reached;
  }

  public boolean isStarted() {
    return this.started;
  }
}
