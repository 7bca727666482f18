/*
 * Runs callbacks after a delay, counted in the same units as the dt passed to update. schedule
 * appends a task, update ticks every task and then removes those whose time has run out, and
 * cancel removes pending tasks by owner. At most 30 tasks are held; adding beyond that drops the
 * oldest.
 */
package game.engine;

import game.mythdefdf.Game;
import java.util.LinkedList;
import java.util.List;

public class TaskScheduler {
    private List<Task> tasks = null;

    /**
     * timeLeft starts at a tiny positive value, so a task that was never configured still fires,
     * doing nothing, on the next tick and is then removed.
     */
    private abstract class Task {
        public float timeLeft;

        public abstract void fire();

        private Task() {
            this.timeLeft = 1.0E-4f;
        }

        public boolean tick(float dt) {
            // Zero marks a task that has already fired, so a task never fires twice.
            if (this.timeLeft == 0.0f) {
                return false;
            }
            this.timeLeft -= dt;
            if (this.timeLeft <= 0.0f) {
                // Clamped to exactly 0 so that update can find and remove the task.
                this.timeLeft = 0.0f;
                fire();
                return true;
            }
            return false;
        }
    }

    private class CallbackTask extends Task {
        public Runnable action = null;
        public Object owner = null;

        public CallbackTask(Object owner, Runnable action, float timeLeft) {
            super();
            // With a null owner or action the task keeps the default delay and no action, so it
            // expires without effect; schedule still reports success for a null owner.
            if (action == null || owner == null) {
                return;
            }
            this.owner = owner;
            this.timeLeft = timeLeft;
            this.action = action;
        }

        @Override
        public void fire() {
            if (this.action != null) {
                this.action.run();
                // Cleared after running so the action runs at most once.
                this.action = null;
            }
        }
    }

    public TaskScheduler() {
        this.tasks = new LinkedList<>();
    }

    public boolean schedule(Object owner, Runnable action, float timeLeft) {
        // Zero would mark the task as already fired, so the delay is nudged up and the task fires
        // on the next update.
        if (timeLeft == 0.0f) {
            timeLeft = 1.0E-4f;
        }
        if (action == null) {
            return false;
        }
        if (this.tasks.size() >= 30) {
            // Drops the oldest task, whether it has fired or not.
            this.tasks.remove(0);
        }
        this.tasks.add(new CallbackTask(owner, action, timeLeft));
        return true;
    }

    public void cancel(Object owner) {
        // A Byte owner must resolve to a world object before anything is cancelled. Matching uses
        // the resolved object.
        owner = owner instanceof Byte ? Game.world.getLevel(((Byte) owner).byteValue()) : owner;
        if (owner == null) {
            return;
        }
        boolean finished = false;
        // Each match restarts the scan after removal, and the loop ends when a full pass finds
        // none. Owners are compared by identity.
        while (!finished) {
            int j = 0;
            while (true) {
                if (j >= this.tasks.size()) {
                    finished = true;
                    break;
                } else if ((this.tasks.get(j) instanceof CallbackTask) && ((CallbackTask) this.tasks.get(j)).owner == owner) {
                    this.tasks.remove(this.tasks.get(j));
                    break;
                } else {
                    j++;
                }
            }
        }
    }

    public void clear() {
        this.tasks.clear();
    }

    public void update(float dt) {
        if (this.tasks.size() == 0) {
            return;
        }
        // size is re-read on each pass, so tasks scheduled by a callback during this loop are
        // ticked in the same update.
        for (int i = 0; i < this.tasks.size(); i++) {
            this.tasks.get(i).tick(dt);
        }
        boolean finished = false;
        // Removes fired tasks one at a time, rescanning from the start after each removal.
        while (!finished) {
            boolean removed = false;
            int j = 0;
            while (true) {
                if (j >= this.tasks.size()) {
                    break;
                }
                if (this.tasks.get(j).timeLeft == 0.0f) {
                    this.tasks.remove(this.tasks.get(j));
                    removed = true;
                    break;
                }
                j++;
            }
            if (!removed) {
                finished = true;
            }
        }
    }
}
