package unnamed;

/**
 * Byte sizes of the downloadable sound packs, by [level - 1][version] (the number after '_' in
 * "data2_1.mp3"); ManifestFetcher adds them up for the space check and the download dialog.
 */
public final class AudioSizes {
	public static final int[][] MP3_SIZE = {{0, 0}, {0, 29468}, {0, 29468}};
	public static final int[][] MP3_PATCH_SIZE = {{0, 0}, {0, 0}, {0, 0}};

	private AudioSizes() {
	}
}
