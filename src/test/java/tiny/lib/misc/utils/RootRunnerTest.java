/*
 * Tests the root check's events. Before each test a listener is added for the no-root-allowed and
 * no-root-exists events. heardAfter sets the system property RootHost reads to decide how su
 * answers, runs hasRoot, idles the main looper and returns a copy of what was heard so far. The
 * same listener keeps its list across calls, so each assert sees the events so far.
 */
package tiny.lib.misc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import tiny.lib.misc.root.RootChecker;
import tiny.lib.misc.root.host.RootHost;

@RunWith(RobolectricTestRunner.class)
public class RootRunnerTest {

	/**
	 * The events seen so far; each heardAfter call returns a copy, so later asserts also see
	 * earlier ones.
	 */
	private final List<String> heard = new ArrayList<String>();
	/** Held here: the bus keeps listeners only weakly. */
	private final RootRunner.Listener listener = (event, params) -> heard.add(event);

	@Before
	public void setUp() {
		RootRunner.addListener(listener, RootRunner.EVENT_NO_ROOT_ALLOWED, RootRunner.EVENT_NO_ROOT_EXISTS);
	}

	private List<String> heardAfter(String root) {
		// The property value decides how the root host answers: "grant", "refuse" or "absent".
		System.setProperty(RootHost.PROPERTY_ROOT, root);
		boolean granted = RootChecker.getInstance().hasRoot();
		assertEquals("grant".equals(root), granted);
		ShadowLooper.idleMainLooper();
		return new ArrayList<String>(heard);
	}

	/** su refusing posts the no-root-allowed event, no su at all the no-root-exists one, granted root neither. */
	@Test
	public void refusedAndAbsentSuPostTheirNoRootEvents() {
		assertEquals(Arrays.asList(RootRunner.EVENT_NO_ROOT_ALLOWED), heardAfter("refuse"));
		assertEquals(Arrays.asList(RootRunner.EVENT_NO_ROOT_ALLOWED, RootRunner.EVENT_NO_ROOT_EXISTS), heardAfter("absent"));
		// Still two entries: granted root posts neither event.
		assertEquals(2, heardAfter("grant").size());
		RootRunner.Result id = RootChecker.getInstance().execute("id");
		// With root granted, "id" reports uid 0 and succeeds, and an unknown command fails.
		assertTrue(id.isSuccess() && id.output.contains("uid=0"));
		assertFalse(RootChecker.getInstance().execute("nosuchcommand").isSuccess());
	}
}
