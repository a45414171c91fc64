/*
 * Dialog that asks the user to draw a lock pattern twice and reports it only when both drawings
 * match. onCreate makes the dialog the lock view's listener and shows startPrompt. Each finished
 * drawing then reaches onPatternDetected, which in the Confirm stage keeps a hash of the first
 * drawing and compares the second against it. A match turns the drawing green and, half a second
 * later, hands the pattern's text form to resultListener and closes; a mismatch shows the error
 * prompt for one second and then waits for another second drawing.
 */
package fennevio.apps.rootcallblocker.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import fennevio.apps.rootcallblocker.AppResources;
import tiny.lib.misc.Strings;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.app.BaseDialog;
import tiny.lib.ui.widget.LockPatternView;
import tiny.lib.ui.widget.PatternUtils;

@LayoutId(value = "R.layout.pattern_dialog")
public final class PatternDialog extends BaseDialog implements LockPatternView.OnPatternListener {

        @ViewId(value = "R.id.lockView")
        LockPatternView lockView;

        @ViewId(value = "R.id.promptText")
        TextView promptText;

        /**
         * Optional; when null, a confirmed pattern is dropped and the dialog still closes.
         */
        public PatternListener resultListener;

        public enum PatternStage {
                @Deprecated
                Create, Confirm, Verify
        };

        /**
         * Defaults to Create, in which onPatternDetected takes no action; callers set Confirm for
         * the two-step flow.
         */
        public PatternStage mode = PatternStage.Create;

        /**
         * Hash of the first drawing in Confirm mode; null until then, and kept after a mismatch so
         * only the second drawing is repeated.
         */
        private byte[] firstPattern;

        /**
         * Read once in onCreate, so it must be set before the dialog is created.
         */
        public CharSequence startPrompt;
        /**
         * Shown for one second after a second drawing differs from the first.
         */
        public CharSequence errorPrompt;
        /**
         * Shown once the first drawing is accepted, and again when a mismatch is reset.
         */
        public CharSequence defaultPrompt;

//----------------------------------------------------------------------------------------------

        public PatternDialog(Context context) {
                super(context);
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                lockView.setOnPatternListener(this);

                promptText.setText(startPrompt);
                Resources resources = getContext().getResources();
                // The third colour is the one replaced with green when the two drawings match; the
                // other three stay as set here.
                lockView.setColors(
                        resources.getColor(AppResources.color.gray),
                        resources.getColor(AppResources.color.gray),
                        resources.getColor(AppResources.color.gray),
                        resources.getColor(AppResources.color.holo_red_dark));

                lockView.setPatternPaintColor(resources.getColor(AppResources.color.gray));
        }

        @Override
        public final void onPatternDetected(final List<LockPatternView.Cell> pattern) {
                if (mode != PatternStage.Create) {

                        if (mode == PatternStage.Confirm) {

                                // First drawing: only its hash is kept, and the view is cleared
                                // for the repeat.
                                if (firstPattern == null) {
                                        promptText.setText(defaultPrompt);

                                        firstPattern = PatternUtils.toHash(pattern);
                                        lockView.clearPattern();
                                        return;
                                }

                                byte[] currentHash = PatternUtils.toHash(pattern);
                                // Input stays disabled until a delayed action runs, so no further
                                // drawing can arrive while the result is shown.
                                lockView.setEnabled(false);

                                // Arrays.equals compares the hash contents rather than array
                                // identity.
                                if (Arrays.equals(currentHash, firstPattern)) {
                                        Resources resources = getContext().getResources();
                                        lockView.setColors(
                                                resources.getColor(AppResources.color.gray),
                                                resources.getColor(AppResources.color.gray),
                                                resources.getColor(AppResources.color.holo_green_light),
                                                resources.getColor(AppResources.color.holo_red_dark));

                                        Strings.runDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                        if (resultListener != null) {
                                                                // The listener gets the text form of the pattern,
                                                                // not the stored hash.
                                                                resultListener.onPatternEntered(PatternUtils.toText(pattern));
                                                        }

                                                        dismiss();
                                                }

                                        }, 500L);

                                } else {
                                        lockView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                                        promptText.setText(errorPrompt);
                                        Strings.runDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                        // Re-enabled and cleared so the second drawing can
                                                        // be tried again against the same first pattern.
                                                        lockView.setEnabled(true);
                                                        lockView.clearPattern();
                                                        promptText.setText(defaultPrompt);
                                                }
                                        }, 1000L);
                                }
                        }
                }
        }

        public static interface PatternListener {

                public void onPatternEntered(String pattern);
        }
}
