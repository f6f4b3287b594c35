/*
 * Scans two local directories for versioned data and patch files, checks each against a stored
 * MD5, and reports which files must be downloaded, with their sizes, URLs and per-version
 * validity. fetch creates a ManifestRelay and hands it to a FileScanTask, whose doInBackground
 * builds a DownloadManifest from parallel lists filled by scanDirs and queues stale or bad files
 * for deletion. The task's onResult or onFailed feeds the relay. The relay keeps the outcome and
 * forwards it to the caller's listener if that listener is still reachable. A listener set later
 * through setListener is sent any stored outcome that was never delivered, and getResult reads the
 * stored manifest.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseBooleanArray;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ManifestFetcher
{
	private final Context context;
	/**
	 * Replaced on every fetch call. The task holds the relay only weakly, so this field keeps the
	 * relay alive until the scan reports.
	 */
	private ManifestRelay relay;


	public int version;

	public ManifestFetcher(Context context)
	{
		this.context = context;
		this.version = 1;
	}


	/**
	 * Receives a finished scan: either a manifest on success or the exception that stopped the
	 * scan.
	 */
	public interface ManifestListener
	{
		void onFilesToDownloadFound(DownloadManifest manifest);
		void onFilesToDownloadException(Exception e);
	}

	/**
	 * Sits between the task and the caller. It records the last outcome in result, exception and
	 * state, and uses notified to track whether a live listener has already received that outcome.
	 */
	static final class ManifestRelay implements ManifestListener
	{
		DownloadManifest result;
		Exception exception;
		int state;
		boolean notified;
		/**
		 * Weak, so a listener such as a screen can be collected while a scan runs; a cleared
		 * reference only means the outcome waits for the next setListener call.
		 */
		private WeakReference<ManifestListener> listenerRef;

		@Override
		public void onFilesToDownloadFound(DownloadManifest manifest)
		{
			state = State.FOUND;
			result = manifest;
			exception = null;

			// No live listener, so notified stays false and setListener can deliver this manifest
			// later.
			if (listenerRef == null || listenerRef.get() == null)
			{
				notified = false;
			}
			else
			{
				notified = true;
				listenerRef.get().onFilesToDownloadFound(manifest);
			}
		}

		@Override
		public void onFilesToDownloadException(Exception e)
		{
			state = State.FAILED;
			exception = e;
			result = null;

			if (listenerRef == null || listenerRef.get() == null)
			{
				notified = false;
			}
			else
			{
				notified = true;
				listenerRef.get().onFilesToDownloadException(e);
			}
		}

		/**
		 * setListener runs while state still holds its default 0, so its redelivery check fails
		 * and nothing is posted during construction; the IDLE assignment comes after.
		 */
		public ManifestRelay(ManifestListener listener)
		{
			setListener(listener);
			result = null;
			state = State.IDLE;
			notified = false;
		}

		public void setListener(final ManifestListener listener)
		{
			listenerRef = new WeakReference<ManifestListener>(listener);

			// Redelivery needs a finished scan, a non-null listener and an outcome not yet
			// delivered. Setting notified before posting stops a second setListener call from
			// posting the same outcome again.
			if ( (state == State.FOUND || state == State.FAILED) &&
				listener != null && !notified )
			{
				// We've got new listener which wasn't notified about fetch result yet.
				notified = true;
				// Handler() binds to the calling thread's Looper, so this must be called on a
				// thread that has one. The callback runs on a later loop turn, not inside this
				// call.
				new Handler().post(new Runnable()
				{
					// The captured listener is called directly. result and exception are read when
					// the runnable runs, so an outcome recorded after the post is the one sent; a
					// null result selects the exception path.
					@Override
					public void run()
					{
						// Dispatch result (without assigning ManifestRelay as listener!)
						if (result != null)
						{
							listener.onFilesToDownloadFound(result);
						}
						else
						{
							listener.onFilesToDownloadException(exception);
						}
					}
				});
			}
		}


		/**
		 * Integer codes for ManifestRelay.state: IDLE after construction, RUNNING once fetch
		 * starts, FOUND or FAILED after the task reports.
		 */
		public static final class State
		{
			public static final int IDLE = 1,
				RUNNING = 2,
				FOUND = 3,
				FAILED = 4;

			protected State() {}
		}

	}


	/**
	 * Result of one scan: every scanned file name with its version, filtered parallel lists of the
	 * files flagged for download, per-version validity, and status codes.
	 */
	public static final class DownloadManifest
	{
		public static final class ScanStatus
		{
			public static final int
				READY = 1,
				HAS_UPDATES = 2,
				NO_DIRS = 3;

			protected ScanStatus() {}
		}

		public static final class CheckStatus
		{
			public static final int
				OK = 1,
				NO_SPACE = 2,
				NO_DIRECTORY = 3;

			protected CheckStatus() {}
		}


		// scan and space-check status

		public final int status;
		private final int checkStatus;


		// files that need to be downloaded

		private List<String>  selectedNames;
		/**
		 * Index i of selectedNames, selectedUrls, selectedSizes and selectedVersions describes the
		 * same file, because the constructor appends to all four together.
		 */
		public  List<String>  selectedUrls;
		public  List<Integer> selectedSizes;

		private List<Integer> selectedVersions;
		private SparseBooleanArray validVersions;


		// all scanned files

		public List<String>  names;
		List<Integer> versions;


		/**
		 * Missing lists or out-of-range indexes give 0, null or -1 instead of throwing.
		 */
		public int getSelectedCount() {
			return (selectedNames == null) ? 0 : selectedNames.size();
		}

		public String getSelectedName(int i) {
			if (selectedNames == null || i < 0 || i >= selectedNames.size()) {
				return null;
			} else {
				return selectedNames.get(i);
			}
		}

		public int getSelectedVersion(int i) {
			if (selectedVersions == null || i < 0 || i >= selectedVersions.size()) {
				return -1;
			} else {
				return selectedVersions.get(i);
			}
		}


		/**
		 * Returns false as soon as any selected file has a version at or below the given one, and
		 * true when none does, including when nothing is selected. For example, selected versions
		 * [2, 3] give false for version 2 and true for version 1.
		 */
		public boolean isUpToDate(int version)
		{
			for (int v : selectedVersions)
			{
				if (v <= version)
				{
					return false;
				}
			}

			return true;
		}

		/**
		 * ANDs the validity flags of versions 2 through version. SparseBooleanArray.get returns
		 * false for absent keys, so a version the scan never visited counts as invalid; version 3
		 * needs both keys 2 and 3 set true. For version 0 or below the loop is empty, so the
		 * result is true whenever validVersions exists.
		 */
		public boolean isValidUpTo(int version)
		{
			if (version == 1)
			{
				// version 1 is always valid
				return true;
			}
			else if (validVersions == null)
			{
				return false;
			}
			else
			{
				boolean valid = true;
				for (int i = 2; i <= version; i++)
				{
					valid = (valid && validVersions.get(i));
				}
				return valid;
			}
		}


		/**
		 * selectedFlags decides which entries go into the selected lists, while every entry goes
		 * into names and versions. For example, names [a, b, c] with flags [true, false, true]
		 * select a and c, and names keeps all three. The input lists are copied element by
		 * element; validVersions is kept by reference.
		 */
		public DownloadManifest(List<String> names, List<Integer> versions, List<String> urls, List<Integer> sizes,
					List<Boolean> selectedFlags, SparseBooleanArray validVersions,
					int status, int checkStatus)
		{
			this.status = status;
			this.checkStatus = checkStatus;

			final int	all_size = names.size();
			if (urls.size() != all_size || sizes.size() != all_size || selectedFlags.size() != all_size)
			{
				throw new IllegalArgumentException("list sizes don't match");
			}

			this.selectedNames = new ArrayList<String>();
			this.selectedUrls = new ArrayList<String>();
			this.selectedSizes = new ArrayList<Integer>();
			this.selectedVersions = new ArrayList<Integer>();

			this.names = new ArrayList<String>();
			this.versions = new ArrayList<Integer>();

			for (int i = 0; i < all_size; i++)
			{
				if (selectedFlags.get(i).booleanValue())
				{
					selectedNames.add(names.get(i));
					selectedUrls.add(urls.get(i));
					selectedSizes.add(sizes.get(i));
					selectedVersions.add(versions.get(i));
				}

				this.names.add(names.get(i));
				this.versions.add(versions.get(i));
			}

			this.validVersions = validVersions;
		}
	}


	/** Get the last known scan result **/
	public DownloadManifest getResult()
	{
		// Null before the first fetch and while a fetched scan is still running, because each
		// fetch makes a new relay with no result.
		return (this.relay == null) ? null : relay.result;
	}

	/** Reset listener **/
	public void setListener(ManifestListener listener)
	{
		// Does nothing before the first fetch. After that, it may post an outcome that finished
		// but was never delivered to the new listener.
		if (this.relay != null)
		{
			this.relay.setListener(listener);
		}
	}


	/** Start the scan for files to download **/
	public void fetch(ManifestListener listener)
	{
		final FileScanTask task;

		// A new relay per call means a scan that is still running reports to the replaced relay,
		// so its result never reaches getResult.
		relay = new ManifestRelay(listener);
		task = new FileScanTask(context, relay);

		// The constructor left state IDLE; marking it RUNNING keeps setListener from redelivering
		// anything until the task reports.
		relay.notified = false;
		relay.state = ManifestRelay.State.RUNNING;
		// The single argument is the highest version to scan; scanDirs covers versions 2 up to it.
		task.execute(new Integer[]{3});
	}


	/**
	 * A data name is "data", digits, an optional underscore with digits, then .jpg or .mp3; a
	 * patch name requires the underscore part. filterByVersion compares the digits after the
	 * prefix, and parseVersion returns the digits after the last underscore.
	 */
	private final static String DATA_FILE_PATTERN = "data\\d+(_\\d+)?(\\.jpg|\\.mp3)",
		PATCH_FILE_PATTERN = "patch\\d+_\\d+(\\.jpg|\\.mp3)";


	/**
	 * Background scan. toDelete collects the full paths of files to remove, and doInBackground
	 * deletes them only after the manifest is built.
	 */
	final static class FileScanTask extends BackgroundTask
	{
		private final Context context;
		private final List<String> toDelete;
		/**
		 * Held weakly; in this file the listener is the relay that fetch creates.
		 */
		private final WeakReference<ManifestListener> listenerRef;


		public FileScanTask(Context context, ManifestListener listener)
		{
			super();

			this.context = context;
			this.listenerRef = new WeakReference<ManifestListener>(listener);
			this.toDelete = new ArrayList<String>();
		}


		/**
		 * Reads the digits after the last underscore and stops at the first non-digit, which for
		 * scanned names is the extension dot, so patch2_5.mp3 gives 5. A name without an
		 * underscore gives 0, and an underscore followed directly by a non-digit gives -1.
		 */
		private static int parseVersion(String filename)
		{
			int	version = 0;
			int	pos = filename.lastIndexOf('_');

			if (pos >= 0)
			{
				int	end = pos + 1;
				while (Character.isDigit(filename.charAt(end)))
				{
					end++;
				}

				if (end - pos == 1)
				{
					// no digits after last '_'
					version = -1;
				}
				else
				{
					version = Integer.parseInt(filename.substring(pos + 1, end));
				}
			}

			return version;
		}

		/**
		 * With no data name for this version, adds data<version>_1<ext>; otherwise takes the first
		 * data name's suffix. The loop then adds each missing patch<version>_<i><ext> for i from
		 * that suffix plus one up to 1. So it adds nothing when the suffix is 1 and adds the _1
		 * patch when the suffix is 0. Returns how many names were added.
		 */
		private static int addInitialNames(List<String> dataNames, List<String> patchNames, final int version, final String ext)
		{
			int	first_version;
			int count = 0;

			if (dataNames.size() == 0)
			{
				final String dataFile = "data" + Integer.toString(version);
				final String dataInitial = dataFile + "_" + Integer.toString(1);

				dataNames.add(dataInitial + ext);

				first_version = 1;
				count++;
			}
			else
			{
				first_version = parseVersion(dataNames.get(0));
			}

			for (int i = first_version + 1; i <= 1; i++)
			{
				final String patchFile = "patch" + Integer.toString(version) + "_" + Integer.toString(i) + ext;

				if (!patchNames.contains(patchFile))
				{
					patchNames.add(patchFile);
					count++;
				}
			}

			return count;
		}

		/**
		 * versionMax is 1 when removeIncomplete is set; otherwise it is the largest data-name
		 * suffix, starting from 1 or 0 according to checkDataVersions. Data names survive only
		 * with a suffix from versionMax to 1, and patch names only with a suffix above versionMax
		 * and at most 1. Each removed name is queued in toDelete with path prefixed. For example,
		 * with versionMax 1, data2_1.jpg stays and data2_2.jpg is removed.
		 */
		private int removeInvalid(List<String> dataNames, List<String> patchNames, final String path, boolean removeIncomplete, boolean checkDataVersions)
		{
			int versionMax = checkDataVersions ? 1 : 0,
				removed = 0;

			if (removeIncomplete)
			{
				versionMax = 1;
			}
			else
			{
				for (String name : dataNames)
				{
					int v = parseVersion(name);
					if (v > versionMax)
					{
						versionMax = v;
					}
				}
			}

			for (int i = 0; i < dataNames.size(); i++)
			{
				int	version = parseVersion(dataNames.get(i));
				if (version < versionMax || version > 1)
				{
					toDelete.add(path + dataNames.get(i));

					dataNames.remove(i);
					// Steps back so the element shifted into slot i is checked too.
					i--;
					removed++;
				}
			}

			for (int i = 0; i < patchNames.size(); i++)
			{
				int	version = parseVersion(patchNames.get(i));
				if (version <= versionMax || version > 1)
				{
					toDelete.add(path + patchNames.get(i));
					patchNames.remove(i);
					i--;
					removed++;
				}
			}

			return removed;
		}

		/**
		 * Lists the directory once and sorts names into data and patch by pattern. Every other
		 * name is queued for deletion except names starting with a dot. Only names of the
		 * requested version are kept, and a directory whose list returns null yields two empty
		 * lists.
		 */
		private Pair<List<String>, List<String>> loadVersion(File directory, int version)
		{
			Pair<List<String>, List<String>> files;
			final String[] rawList = directory.list();

			if (rawList == null)
			{
				files = new Pair<List<String>, List<String>>(new ArrayList<String>(), new ArrayList<String>());
			}
			else
			{
				List<String> dataNames = new ArrayList<String>();
				List<String> patchNames = new ArrayList<String>();

				for (String i : rawList)
				{
					if (i.matches(DATA_FILE_PATTERN))
					{
						dataNames.add(i);
					}
					else if (i.matches(PATCH_FILE_PATTERN))
					{
						patchNames.add(i);
					}
					else if (!i.startsWith("."))
					{
						toDelete.add(directory.getPath() + File.separator + i);
					}
				}

				files = new Pair<List<String>, List<String>>(dataNames, patchNames);
			}

			final List<String> data = filterByVersion(files.first, version),
				patch = filterByVersion(files.second, version);

			return new Pair<List<String>, List<String>>(data, patch);
		}

		/**
		 * Compares the digits right after the data or patch prefix with version: data2_1.jpg has
		 * version 2 and patch3_1.mp3 has version 3. Names matching neither pattern are dropped.
		 */
		private static List<String> filterByVersion(List<String> files, int version)
		{
			List<String> results = new ArrayList<String>();

			for (String file : files)
			{
				int start, end = 0;

				if (file.matches(DATA_FILE_PATTERN))
				{
					start = "data".length();
				}
				else if (file.matches(PATCH_FILE_PATTERN))
				{
					start = "patch".length();
				}
				else
				{
					continue;
				}

				while (Character.isDigit(file.charAt(start + end))) end++;
				if (end > 0)
				{
					int v = Integer.parseInt(file.substring(start, start + end));
					if (v == version)
					{
						results.add(file);
					}
				}
			}

			return results;
		}


		/**
		 * For each version from 2 to versionMax, appends that version's files to names, versions,
		 * sizes, needDownload and urls in one group order: patch-dir data, patch-dir patches,
		 * data-dir data, data-dir patches. DownloadManifest pairs entries by index, so every list
		 * must receive its groups in this order.
		 */
		private void scanDirs(File dataDir, File patchDir, int versionMax, List<String> names, List<Integer> versions, List<Integer> sizes,
				List<String> urls, List<Boolean> needDownload, SparseBooleanArray validVersions)
		{
			final String dataPath = dataDir.getPath() + File.separator,
				patchPath = patchDir.getPath() + File.separator;

			for (int version = 2; version <= versionMax; version++)
			{
				Pair<List<String>, List<String>> patchFiles, dataFiles;
				patchFiles = loadVersion(patchDir, version);
				dataFiles = loadVersion(dataDir, version);

				// Patch-dir files are pruned with removeIncomplete, so their data names keep only
				// suffix 1. Data-dir files keep data names from their highest suffix up to 1.
				removeInvalid(patchFiles.first, patchFiles.second, patchPath, true, false);
				removeInvalid(dataFiles.first, dataFiles.second, dataPath, false, true);

				// Validity is judged after pruning and before addInitialNames, so names inserted
				// only as download targets do not count.
				boolean has_data_files = (patchFiles.first.size() > 0);
				boolean has_media_files = (dataFiles.first.size() > 0);

				// set 'valid' to true if version has mp3 and jpg data files
				validVersions.put(version, (has_data_files && has_media_files));

				// Ensures each directory lists at least one data name, so an absent file still
				// appears and is then flagged for download by addNeeds.
				addInitialNames(patchFiles.first, patchFiles.second, version, ".mp3");
				addInitialNames(dataFiles.first, dataFiles.second, version, ".jpg");

				addPrefixed(names, patchFiles.first, patchPath);
				addPrefixed(names, patchFiles.second, patchPath);
				addPrefixed(names, dataFiles.first, dataPath);
				addPrefixed(names, dataFiles.second, dataPath);

				addVersions(versions, patchFiles.first, version);
				addVersions(versions, patchFiles.second, version);
				addVersions(versions, dataFiles.first, version);
				addVersions(versions, dataFiles.second, version);

				addSizes(sizes, patchFiles.first, version, AudioSizes.MP3_SIZE);
				addSizes(sizes, patchFiles.second, version, AudioSizes.MP3_PATCH_SIZE);
				addSizes(sizes, dataFiles.first, version, Game.JPG_SIZE);
				addSizes(sizes, dataFiles.second, version, Game.JPG_PATCH_SIZE);

				// Marks the start of this version's entries, so the check below looks only at
				// files of the current version.
				final int firstNeed = needDownload.size();
				addNeeds(needDownload, patchFiles.first, patchPath);
				addNeeds(needDownload, patchFiles.second, patchPath);
				addNeeds(needDownload, dataFiles.first, dataPath);
				addNeeds(needDownload, dataFiles.second, dataPath);

				// A file that fails the MD5 check is deleted below, so its version is not valid.
				if (needDownload.subList(firstNeed, needDownload.size()).contains(Boolean.TRUE))
				{
					validVersions.put(version, false);
				}

				addUrls(urls, patchFiles.first, "mp3", version, false);
				addUrls(urls, patchFiles.second, "mp3", version, true);
				addUrls(urls, dataFiles.first, "jpg", version, false);
				addUrls(urls, dataFiles.second, "jpg", version, true);
			}
		}

		private static void addVersions(List<Integer> out, List<String> names, int version)
		{
			for (int i = 0; i < names.size(); i++)
			{
				out.add(version);
			}
		}

		/**
		 * The row is the version minus 1, for versions 1 to 3, and the column is the file's
		 * underscore suffix. For example, version 2 with data2_1.jpg reads table[1][1].
		 */
		private static void addSizes(List<Integer> out, List<String> names, int version, int[][] table)
		{
			for (String file : names)
			{
				int l = -1;

				switch(version){
					case 1:
						l=0;
						break;

					case 2:
						l=1;
						break;

					case 3:
						l=2;
						break;

					default:
						break;
				}


				out.add(table[l][parseVersion(file)]);
			}
		}

		private static void addPrefixed(List<String> out, List<String> raw, String prefix)
		{
			for (String s : raw)
			{
				out.add(prefix + s);
			}
		}

		/**
		 * Builds one download URL per file from the media type, the version as diff, the file's
		 * suffix as version, a fixed en language, and a patch or data type. Locale.US keeps the
		 * numbers in ASCII digits whatever the device locale.
		 */
		private static void addUrls(List<String> out, List<String> raw, String type, int version, boolean isPatch)
		{
			for (String file : raw)
			{
				out.add(String.format(Locale.US, "http://www.downloads.example/download/download-4.php"
								+"?media=%s&diff=%d&version=%d&lang=%s&type=%s",
						type, version, parseVersion(file),
						"en", isPatch ? "patch" : "data"));
			}
		}

		/**
		 * Returns true only when the file exists and its MD5 equals the stored value. A missing
		 * file just needs download. A file with no stored MD5, a read error or a mismatch is also
		 * queued in toDelete, and a mismatch overwrites the stored MD5 with an empty string. The
		 * cache is tried first; preferences are consulted only when they hold a uDiff key.
		 */
		private boolean verifyFile(String file, String path)
		{
			final File f = new File(path, file);
			boolean valid;

			if (!f.exists())
			{
				// file doesn't exist
				valid = false;
			}
			else
			{
				final UserPrefs settings = AppGlobal.getInstance().preferences;
				final String key = UserPrefs.getFileName(file) + "MD5";

				String md5 = settings.md5Cache.get(key);
				if (md5 == null && settings.prefs.contains("uDiff"))
				{
					// fall back to the stored preferences
					md5 = settings.prefs.getString(key, null);
				}

				if (md5 == null)
				{
					// MD5 wasn't found
					toDelete.add(f.getPath());
					valid = false;
				}
				else
				{
					String r;
					try {
						r = BitOps.md5File(f.getPath());
					} catch (IOException e) {
						toDelete.add(f.getPath());
						return false;
					}

					if (r == null || !r.equals(md5))
					{
						// MD5 mismatch
						toDelete.add(f.getPath());
						AppGlobal.getInstance().preferences.saveMd5(file, "");
						valid = false;
					}
					else
					{
						// file was ok
						valid = true;
					}
				}
			}

			return valid;
		}

		/**
		 * Appends true for each file that needs downloading, the inverse of verifyFile, which may
		 * queue the file for deletion as a side effect.
		 */
		private void addNeeds(List<Boolean> out, List<String> raw, String path)
		{
			for (int i = 0; i < raw.size(); i++)
			{
				out.add(verifyFile(raw.get(i), path) ? false : true);
			}
		}


		/**
		 * Forwards a failure to the relay if it is still reachable; the relay records it as
		 * FAILED.
		 */
		@Override
		public final void onFailed(Exception ex)
		{
			super.onFailed(ex);

			if (listenerRef.get() != null)
			{
				listenerRef.get().onFilesToDownloadException(ex);
			}
		}

		@Override
		public final void onResult(Object result)
		{
			final DownloadManifest ml = (DownloadManifest) result;
			super.onResult(ml);

			if (listenerRef.get() != null)
			{
				listenerRef.get().onFilesToDownloadFound(ml);
			}
		}

		@Override
		public final void onProgressUpdate(Object[] values)
		{
			super.onProgressUpdate((Integer[]) values);
		}

		/**
		 * Falls back to internal storage when either external directory is unavailable, so both
		 * directories come from the same storage. If both exist as directories, it scans them and
		 * sums the sizes flagged for download. For example, needs [true, false, true] with sizes
		 * [100, 50, 200] give 300, which sets HAS_UPDATES and is checked against free space.
		 * Otherwise the manifest is empty with NO_DIRS and NO_DIRECTORY.
		 */
		@Override
		public final Object doInBackground(Object[] paramObjects)
		{
			final int versionMax = ((Integer[]) paramObjects)[0];

			final ArrayList<String>
				names = new ArrayList<String>();
			final ArrayList<Integer> versions = new ArrayList<Integer>();
			final ArrayList<String> urls = new ArrayList<String>();
			final List<Integer> sizes = new ArrayList<Integer>();
			final List<Boolean> needDownload = new ArrayList<Boolean>();

			final SparseBooleanArray validVersions = new SparseBooleanArray();

			int status = DownloadManifest.ScanStatus.READY,
				checkStatus = DownloadManifest.CheckStatus.OK;


			File dataDir, patchDir;
			dataDir = BitOps.getExternalDir(Game.SECONDARY, context);
			patchDir = BitOps.getExternalDir(Game.PRIMARY, context);

			if (dataDir == null || patchDir == null)
			{
				// use internal memory
				dataDir = BitOps.getFilesSubDir(Game.SECONDARY, context);
				patchDir = BitOps.getFilesSubDir(Game.PRIMARY, context);
			}

			// The mkdirs results are not checked; the isDirectory test below decides whether the
			// scan runs.
			dataDir.mkdirs();
			patchDir.mkdirs();

			if (dataDir.isDirectory() && patchDir.isDirectory())
			{
				status = DownloadManifest.ScanStatus.READY;

				scanDirs(dataDir, patchDir, versionMax, names, versions, sizes, urls, needDownload, validVersions);

				int requiredBytes = 0;
				for (int i = 0; i < needDownload.size(); i++)
				{
					if (needDownload.get(i).booleanValue())
					{
						requiredBytes += sizes.get(i);
					}
				}

				if (requiredBytes > 0)
				{
					status = DownloadManifest.ScanStatus.HAS_UPDATES;
					if (!BitOps.hasEnoughSpace(dataDir.getPath(), requiredBytes))
					{
						checkStatus = DownloadManifest.CheckStatus.NO_SPACE;
					}
				}
			}
			else
			{
				// data or patch directory is unavailable
				status = DownloadManifest.ScanStatus.NO_DIRS;
				checkStatus = DownloadManifest.CheckStatus.NO_DIRECTORY;
			}

			// Built before toDelete is processed, so the files flagged here for download include
			// the ones about to be deleted.
			final DownloadManifest manifest = new DownloadManifest(names, versions, urls, sizes, needDownload, validVersions, status, checkStatus);

			// delete invalid/old files
			for (String file : toDelete) (new File(file)).delete();

			return manifest;
		}
	}

}
