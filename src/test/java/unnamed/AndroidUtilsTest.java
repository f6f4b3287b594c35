package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {

	private static List<Integer> range(int n) {
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			list.add(i);
		}
		return list;
	}

	@Test
	public void weightedShuffle_putsHeavierItemsFirstAndKeepsWeights() {
		// Weights as BaseGameController.pickWeight gives them: new 1000, wrong 1..100, known 1.
		List<String> items = new ArrayList<>(Arrays.asList("known", "new", "wrong", "new2"));
		List<Integer> weights = new ArrayList<>(Arrays.asList(1, 1000, 50, 1000));

		AndroidUtils.weightedShuffle(items, weights, new Random(7));

		assertEquals(new HashSet<>(Arrays.asList("new", "new2")), new HashSet<>(items.subList(0, 2)));
		assertEquals("wrong", items.get(2));
		assertEquals("known", items.get(3));
		assertEquals(Arrays.asList(1, 1000, 50, 1000), weights);
	}

	@Test
	public void weightedShuffle_ordersEqualWeightsRandomly() {
		List<Integer> weights = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			weights.add(5);
		}
		HashSet<List<Integer>> orders = new HashSet<>();
		for (int seed = 0; seed < 5; seed++) {
			List<Integer> items = range(10);
			AndroidUtils.weightedShuffle(items, weights, new Random(seed));
			assertEquals(new HashSet<>(range(10)), new HashSet<>(items));
			orders.add(items);
		}
		assertTrue(orders.size() > 1);
	}

	@Test
	public void shuffleChunks_keepsEachElementInItsRunAndLeavesTheRest() {
		List<Integer> list = range(20);

		AndroidUtils.shuffleChunks(list, 6, 2, new Random(3));

		assertEquals(new HashSet<>(range(6)), new HashSet<>(list.subList(0, 6)));
		assertEquals(new HashSet<>(range(12).subList(6, 12)), new HashSet<>(list.subList(6, 12)));
		assertEquals(range(20).subList(12, 20), list.subList(12, 20));
	}

	@Test
	public void removeClearedRefs_dropsClearedAndNullEntries() {
		Object kept = new Object();
		WeakReference<Object> cleared = new WeakReference<>(new Object());
		cleared.clear();
		List<WeakReference<Object>> refs = new ArrayList<>();
		refs.add(cleared);
		refs.add(new WeakReference<>(kept));
		refs.add(null);

		AndroidUtils.removeClearedRefs(refs);

		assertEquals(1, refs.size());
		assertTrue(refs.get(0).get() == kept);
	}

	@Test
	public void readBytes_readsTheWholeStream() throws Exception {
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31);
		}

		assertArrayEquals(data, AndroidUtils.readBytes(new ByteArrayInputStream(data)));
	}

	@Test
	public void normalizeText_stripsAccentsAndLowerCases() {
		assertEquals("cafe creme", AndroidUtils.normalizeText("Café CRÈME"));
		// A letter written with a combining mark loses the mark, so the text gets shorter;
		// SearchResultsAdapter.highlightText checks the length for this reason.
		assertEquals("e", AndroidUtils.stripAccents("e\u0301"));
	}

	@Test
	public void normalizeLocale_mapsCodesToLanguageListKeys() {
		assertEquals("iw", AndroidUtils.normalizeLocale("he"));
		assertEquals("in", AndroidUtils.normalizeLocale("id"));
		assertEquals("yi", AndroidUtils.normalizeLocale("ji"));
		assertEquals("no", AndroidUtils.normalizeLocale("nb"));
		assertEquals("de", AndroidUtils.normalizeLocale("de"));
		assertNull(AndroidUtils.normalizeLocale(null));
	}

	@Test
	public void bitFields_replaceAndExtractOneLevelSlot() {
		// PlayerStats keeps one 10-bit count per level: level 2 lives at offset 10.
		int packed = 5 + (3 << 10) + (1 << 20);
		int shift = AndroidUtils.levelToIndex(2) * 10;

		int updated = AndroidUtils.replaceBits(packed, shift, 0x3FF, 700);

		assertEquals(700, AndroidUtils.extractBits(updated, shift, 0x3FF));
		assertEquals(5, AndroidUtils.extractBits(updated, 0, 0x3FF));
		assertEquals(1, AndroidUtils.extractBits(updated, 20, 0x3FF));
		assertEquals(-1, AndroidUtils.levelToIndex(0));
	}

	@Test
	public void setViewEnabled_reachesEveryViewInsideAGroup() {
		FrameLayout board = new FrameLayout(RuntimeEnvironment.getApplication());
		LinearLayout column = new LinearLayout(RuntimeEnvironment.getApplication());
		Button button = new Button(RuntimeEnvironment.getApplication());
		column.addView(button);
		board.addView(column);

		AndroidUtils.setViewEnabled(board, false);

		assertFalse(board.isEnabled());
		assertFalse(column.isEnabled());
		assertFalse(button.isEnabled());
	}

	@Test
	public void isPointInView_acceptsPointsWithinTheSlop() {
		View view = new View(RuntimeEnvironment.getApplication());
		view.layout(0, 0, 100, 40);

		assertTrue(AndroidUtils.isPointInView(view, -5f, 45f, 8f));
		assertFalse(AndroidUtils.isPointInView(view, 109f, 10f, 8f));
	}
}
