package unnamed;

/**
 * Stand-in for the Play Games saved-game metadata change, which the code names by its obfuscated
 * name avz (builder avz.a: a(progress) sets the progress value, a() builds); the Play Games SDK
 * cannot be had here.
 */
public final class avz {
    /** The progress value to store, or null to keep the snapshot's own. */
    public final Long progressValue;

    avz(Long progressValue) {
        this.progressValue = progressValue;
    }

    public static final class a {
        private Long progressValue;

        public a() {
        }

        public a a(long progressValue) {
            this.progressValue = progressValue;
            return this;
        }

        public avz a() {
            return new avz(progressValue);
        }
    }
}
