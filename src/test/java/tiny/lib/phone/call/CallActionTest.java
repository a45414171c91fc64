package tiny.lib.phone.call;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallActionTest {

	/** Stored callHandling codes come back as the action they were saved from; others as None. */
	@Test
	public void everyCodeRoundTripsAndUnknownCodesGiveNone() {
		for (CallAction action : CallAction.values()) {
			assertSame(action, CallAction.fromCode(action.code));
		}
		assertSame(CallAction.None, CallAction.fromCode(9));
		assertSame(CallAction.None, CallAction.fromCode(-2));
	}
}
