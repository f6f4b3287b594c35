package unnamed;

/**
 * Animator helpers for the floating button implementations.
 */
final class Animators {
    private Animators() {
    }

    /**
     * Source of the animators a floating button implementation runs. The implementations only keep
     * the creator they are given.
     */
    interface Creator {
    }
}
