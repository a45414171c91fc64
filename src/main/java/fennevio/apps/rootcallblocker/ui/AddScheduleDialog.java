/*
 * Creates or edits a schedule, which pairs a daily time window with a set of weekdays and a list.
 * Times are minutes after midnight, and the window may run past midnight. Days form a 7-bit mask
 * with Sunday as bit 0 through Saturday as bit 6, shown Monday first. onCreate builds seven day
 * toggles, then either starts a new Schedule from the spinner defaults or loads the one named by
 * the schedule_id extra. The list is picked through SelectingListActivity. Done, or a confirmed
 * back press, calls readSpinnerTimes, checks the list and days, rejects overlaps with other stored
 * schedules through hasOverlap, then saveSchedule stores the result.
 */
package fennevio.apps.rootcallblocker.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.AppResources;
import fennevio.apps.rootcallblocker.comps.SchedulingService;
import fennevio.apps.rootcallblocker.db.DataFactory;
import fennevio.apps.rootcallblocker.db.objects.EntryList;
import fennevio.apps.rootcallblocker.db.objects.Schedule;
import fennevio.apps.rootcallblocker.ui.base.BaseThemedActivity;
import fennevio.apps.rootcallblocker.ui.widgets.RoundSpinner;
import fennevio.apps.rootcallblocker.utils.AppConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.ViewId;
import tiny.lib.misc.context.AppContext;
import tiny.lib.misc.utils.IntentUtils;

@LayoutId(value = "R.layout.add_schedule_dialog")
public class AddScheduleDialog extends BaseThemedActivity {
    /**
     * The schedule being created or edited. saveSchedule writes into it, hasOverlap skips the
     * stored row with its _id, and onBackPressed compares against its fields to detect unsaved
     * edits.
     */
    Schedule schedule;
    String[] dayNames;
    /**
     * Working values read from the screen: startTime and duration in minutes (readSpinnerTimes
     * gives a duration of 1 to 1440 for times within one day), daysMask as the day mask, and
     * listId, which is 0 while no list is chosen.
     */
    int startTime = 0;
    int duration = 0;
    int daysMask = 0;
    /**
     * Counter that onCreate uses to give each DayView its bit number. Monday gets 2, rising to 7
     * for Saturday, then wrapping to 1 for Sunday, which matches Calendar's day-of-week values.
     */
    int dayBit = 1;
    int listId = 0;
    @ViewId(value = "R.id.time_spinner")
    private RoundSpinner timeSpinner;
    @ViewId(value = "R.id.list_prof")
    private LinearLayout list_prof;
    @ViewId(value = "R.id.list_prof_name")
    private TextView listProfName;
    @ViewId(value = "R.id.list_prof_description")
    private TextView listProfDescription;
    /**
     * The seven day toggles in Monday-to-Sunday order, the same order as dayNames.
     */
    private ArrayList<DayView> dayViews;
    private int selectedColor;
    private int unselectedColor;

    /** Upper-case short weekday names of the current locale, starting with Monday. */
    public static String[] getDayNames() {
        String[] names = new String[7];
        String[] namesByDayOfWeek = new String[7];
        Locale locale = AppContext.context.getResources().getConfiguration().locale;
        // Field 7 and style 1 are Calendar.DAY_OF_WEEK and Calendar.SHORT. The map goes from short
        // name to day value, Sunday 1 through Saturday 7, and that value minus 1 indexes
        // namesByDayOfWeek.
        Map<String, Integer> map = Calendar.getInstance().getDisplayNames(7, 1, locale);
        Iterator<String> key = map.keySet().iterator();
        while (key.hasNext()) {
            String str = key.next();
            namesByDayOfWeek[(map.get(str).intValue() - 1)] = str.toUpperCase();
        }
        // Rotates from Sunday-first to Monday-first: i runs 2..7 then wraps to 1, so names[0] is
        // Monday and names[6] is Sunday.
        int i = 2;
        for (int j = 0; j < 7; j++) {
            names[j] = namesByDayOfWeek[(i - 1)];
            if (i == 7) {
                i = 1;
            } else {
                i++;
            }
        }
        return names;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The action bar icon serves as Done: it reads the screen, refuses to save without a list
        // or at least one day, and saves only when no other schedule overlaps.
        if (this.actionBar != null) {
            this.actionBar.setIcon(AppResources.DrawableRes.btn_ab_select_done);
            this.actionBar.setIconClickable(true);
            this.actionBar.setTitleVisible(false);
            this.actionBar.setIconText(AppResources.StringIds.doneUpper);
            this.actionBar.setOnIconClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // This must come first, since the checks and hasOverlap read the fields it
                    // fills.
                    readSpinnerTimes();
                    if (listId == 0) {
                        showMessage(getResources().getString(AppResources.StringIds.dialog_schedule_list_unchecked));
                        return;
                    }
                    if (daysMask == 0) {
                        showMessage(getResources().getString(AppResources.StringIds.dialog_schedule_days_not_select));
                        return;
                    }
                    if (!hasOverlap()) {
                        saveSchedule();
                    }
                }
            });
        }

        this.selectedColor = getResources().getColor(AppResources.ColorResources.schedule_day_sel);
        this.unselectedColor = getResources().getColor(AppResources.ColorResources.schedule_day_unsel);

        Intent intent = getIntent();
        int scheduleId = intent.getIntExtra("schedule_id", 0);

        // prepare View
        dayNames = getDayNames();
        listProfName.setText(getString(AppResources.StringIds.list_prof_text));
        listProfDescription.setText(getString(AppResources.StringIds.list_prof_discr));

        dayViews = new ArrayList<>();
        final LinearLayout checkersContainer = (LinearLayout) findViewById(AppResources.IdRes.checkers);
        dayBit = 2;
        int i = 0;
        while (i < 7) {
            DayView dayView = new DayView(this); // Monday - Sunday
            dayView.dayName = dayNames[i];
            // A DayView's mask bit is 1 << (dayBit - 1): Sunday 1, Monday 2, and so on up to
            // Saturday 64.
            dayView.dayBit = dayBit;
            dayView.label.setText(dayView.dayName);
            dayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    DayView clickedDay = (DayView) view;
                    if (clickedDay.checked) {
                        clickedDay.setChecked(false);
                        return;
                    }
                    clickedDay.setChecked(true);
                }
            });
            if (dayBit == 7) {
                dayBit = 1;
            } else {
                dayBit++;
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0F;
            dayView.setLayoutParams(params);
            dayViews.add(dayView);
            // Inserting at index i keeps the row in Monday-to-Sunday order.
            checkersContainer.addView(dayView, i);
            i += 1;
        }

        // A schedule_id of 0, or a missing extra, means a new schedule.
        if (scheduleId == 0) {
            // With daysMask still 0 this clears every toggle, so a new schedule starts with no
            // days and list 0.
            applyDaysMask(this.daysMask);
            schedule = new Schedule();
            schedule.startTime = (this.timeSpinner.startHour * 60 + this.timeSpinner.startMinute);
            int stopTime = this.timeSpinner.stopHour * 60 + this.timeSpinner.stopMinute;
            schedule.duration = 0;
            // A stop at or before the start means the window crosses midnight. Start 22:00 (1320)
            // and stop 06:00 (360) give 1440 - 1320 + 360 = 480 minutes; equal times give a full
            // 1440.
            if (schedule.startTime >= stopTime) {
                schedule.duration = (1440 - schedule.startTime + stopTime);
            } else {
                schedule.duration = (stopTime - schedule.startTime);
            }
            schedule.daysMask = getDaysMask();
        } else {
            // Editing copies the stored values into the working fields, so an untouched screen
            // compares equal in onBackPressed.
            schedule = DataFactory.Holder.instance.schedules.get(scheduleId);
            this.listId = schedule.listId;
            this.daysMask = schedule.daysMask;
            this.startTime = schedule.startTime;
            this.duration = schedule.duration;
            applyDaysMask(schedule.daysMask);
            // The stored start is minutes after midnight: 570 gives 9:30. The stop is start plus
            // duration, split the same way.
            int hour = schedule.startTime / 60;
            int minute = schedule.startTime % 60;
            timeSpinner.setStartTime(hour, minute);
            hour = (schedule.startTime + schedule.duration) / 60;
            minute = (schedule.startTime + schedule.duration) % 60;
            timeSpinner.setStopTime(hour, minute);
            if (schedule.listId == 0) {
                listProfName.setText(AppContext.context.getResources().getString(AppResources.StringIds.list_disable_title));
            } else {
                EntryList entryList = DataFactory.Holder.instance.entryLists.get(schedule.listId);
                listProfName.setText(entryList.listName);
            }
        }

        // Opens SelectingListActivity with request code 1; the chosen id comes back in
        // onActivityResult.
        this.list_prof.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent selectIntent = IntentUtils.create(SelectingListActivity.class).putExtra("password", AppConfig.getPasswordHash());
                startActivityForResult(selectIntent, 1);
            }
        });
    }

    final void readSpinnerTimes() {
        startTime = timeSpinner.startHour * 60 + timeSpinner.startMinute;
        int stopTime = timeSpinner.stopHour * 60 + timeSpinner.stopMinute;
        this.duration = 0;
        if (startTime >= stopTime) {
            duration = (1440 - startTime + stopTime);
        } else {
            duration = (stopTime - startTime);
        }
        daysMask = getDaysMask();
    }

    /**
     * Sets bit dayBit - 1 for each checked toggle; checking Monday and Sunday gives 2 + 1 = 3.
     */
    private int getDaysMask() {
        int mask = 0;
        int i = 0;
        while (i < 7) {
            if (this.dayViews.get(i).checked) {
                // Shift binds more loosely than minus, so this is 1 << (dayBit - 1).
                mask += (1 << this.dayViews.get(i).dayBit - 1);
            }
            i += 1;
        }
        return mask;
    }

    /**
     * Checks the days in the mask and clears the others, so the result matches the mask exactly.
     */
    private void applyDaysMask(int mask) {
        int i = 0;
        while (i < 7) {
            this.dayViews.get(i).setChecked((mask & 1 << this.dayViews.get(i).dayBit - 1) != 0);
            i += 1;
        }
    }

    public final void showMessage(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text).setCancelable(false).setPositiveButton(AppResources.StringIds.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Copies the working fields without checking them, so readSpinnerTimes and the list, days and
     * overlap checks must have run before this.
     */
    final void saveSchedule() {
        schedule.daysMask = daysMask;
        schedule.startTime = startTime;
        // A zero duration is stored as 1440, a whole day.
        schedule.duration = (duration == 0 ? 1440 : duration);
        schedule.listId = listId;
        schedule.save();
        // Only after the save is SchedulingService started with action CHANGING_ACTION_ALARM; then
        // the screen closes.
        Intent intent = new Intent(this, SchedulingService.class);
        intent.setAction("CHANGING_ACTION_ALARM");
        startService(intent);
        finish();
    }

    /**
     * At the first other stored schedule that shares time with the working values on some day,
     * this shows a dialog naming it and returns true; it returns false if none does. It reads the
     * fields filled by readSpinnerTimes.
     */
    final boolean hasOverlap() {
        Iterator<Schedule> iterator = DataFactory.Holder.instance.schedules.getAll().iterator();
        while (true) {

            if (!iterator.hasNext()) {
                return false;
            }

            Schedule other = iterator.next();

            // Skips the stored row of the schedule being edited, so it never conflicts with
            // itself.
            if (this.schedule._id == other._id) {
                continue;
            }

            int otherStart = other.startTime;
            int start = this.startTime;
            int otherEnd = otherStart + other.duration;
            int end = start + this.duration;
            int otherDays = other.daysMask;
            int days = this.daysMask;
            int commonDays = otherDays & days;

            // On a shared day, the four tests catch containment either way, this starting before
            // the other and running into it, and this starting inside the other. Times are not
            // reduced modulo 1440, so a window past midnight compares by its raw end.
            if (commonDays != 0) {
                if ((otherStart <= start) && (otherEnd >= end)) {
                    showOverlapDialog(other);
                    return true;
                }
                if ((start <= otherStart) && (end >= otherEnd) && (commonDays != 0)) {
                    showOverlapDialog(other);
                    return true;
                }
                if ((start < otherStart) && (end > otherStart) && (commonDays != 0)) {
                    showOverlapDialog(other);
                    return true;
                }
                if ((start > otherStart) && (start < otherEnd) && (commonDays != 0)) {
                    showOverlapDialog(other);
                    return true;
                }
            }

            int j;
            int m;
            int n;

            // the other schedule runs past midnight into the next day
            if (otherEnd > 1440) {
                // j is how far the other spills into the next day: 22:00 for 480 minutes ends at
                // 1800, which spills 360 minutes (until 06:00).
                j = otherEnd - 1440;
                if (j > start) {
                    m = 0;

                    // Checks whether a day of the other is followed by a day of this one, pairing
                    // bit m (Sunday 0 to Friday 5) with bit m + 1. Example: the other on Monday
                    // (2) running to 06:00 and this on Tuesday (4) starting at 05:00 conflict,
                    // since 360 > 300.
                    while (m < 6) {
                        n = 1 << m;
                        if (((n & otherDays) != 0) && (((n <<= 1) & days) != 0)) {
                            showOverlapDialog(other);
                            return true;
                        }
                        // Saturday (64) followed by Sunday (1) is the one pair the shift cannot
                        // reach.
                        if (((otherDays & 64) != 0) && ((1 & days) != 0)) {
                            showOverlapDialog(other);
                            return true;
                        }
                        m += 1;
                    }
                }
            }
            // this schedule runs past midnight into the next day
            if (end > 1440) {
                // Mirrors the block above with the roles swapped: this schedule's spill past
                // midnight is checked against the other's start on the next day.
                j = end - 1440;
                if (j > otherStart) {
                    m = 0;
                    while (m < 6) {
                        n = 1 << m;
                        if (((n & days) != 0) && (((n <<= 1) & otherDays) != 0)) {
                            showOverlapDialog(other);
                            return true;
                        }
                        if (((days & 64) != 0) && ((1 & otherDays) != 0)) {
                            showOverlapDialog(other);
                            return true;
                        }
                        m += 1;
                    }
                }
            }
		}

    }

    /**
     * Formats the conflicting schedule as its list name, an h:mm range and its days in
     * Monday-first order.
     */
    private void showOverlapDialog(Schedule schedule) {
        String message = getResources().getString(AppResources.StringIds.schedule_overlap_message);
        String name;

        int startH = schedule.startTime / 60;
        int startM = schedule.startTime % 60;
        int stopH = (schedule.startTime + schedule.duration) / 60;
        int stopM = (schedule.startTime + schedule.duration) % 60;

        // When the end passes midnight, 24 is subtracted from the hour: 23:00 for 120 minutes
        // gives 25, shown as 1:00.
        if (stopH >= 24) {
            stopH -= 24;
        }

        // List id 0 is shown with the list_disable_title text instead of a list name.
        if (schedule.listId == 0) {
            name = AppContext.context.getResources().getString(AppResources.StringIds.list_disable_title);
        } else {
            EntryList profile = DataFactory.Holder.instance.entryLists.get(schedule.listId);
            name = profile.listName;
        }

        message += ("\n" + name + "\n" + String.valueOf(startH) + ":" + RoundSpinner.padTwoDigits(startM) + " - " + String.valueOf(stopH) + ":" + RoundSpinner.padTwoDigits(stopM));

        // Bits 1..6 are Monday..Saturday and map to dayNames[0..5]; Sunday, bit 0, is added last
        // as dayNames[6]. Mask 67 (64 + 2 + 1) lists Monday, Saturday, Sunday.
        int i = 1;
        for (; i < 7; i++) {
            if ((schedule.daysMask & 1 << i) != 0) {
                message += (", " + dayNames[(i - 1)]);
            }
        }

        if ((schedule.daysMask & 0x1) != 0) {
            message += (", " + dayNames[6]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton(AppResources.StringIds.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create();
        builder.show();
    }

    private void showListName(int listId) {
        EntryList entryList = DataFactory.Holder.instance.entryLists.get(listId);
        listProfName.setText(entryList.listName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // -1 is Activity.RESULT_OK, and request code 1 is the list picker started from list_prof.
        if ((requestCode == 1) && (resultCode == -1)) {
            // A missing extra yields 0.
            int i = data.getIntExtra("list_id", 0);
            this.listId = i;
            showListName(this.listId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only screen state is saved: the spinner times, the day mask read from the toggles, and
        // the chosen list. On recreation, onCreate rebuilds schedule from the intent first.
        outState.putInt("StartH", this.timeSpinner.startHour);
        outState.putInt("StartM", this.timeSpinner.startMinute);
        outState.putInt("StopH", this.timeSpinner.stopHour);
        outState.putInt("StopM", this.timeSpinner.stopMinute);
        outState.putInt("Days", getDaysMask());
        outState.putInt("ListId", this.listId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.timeSpinner.setStartTime(savedInstanceState.getInt("StartH"), savedInstanceState.getInt("StartM"));
        this.timeSpinner.setStopTime(savedInstanceState.getInt("StopH"), savedInstanceState.getInt("StopM"));
        int days = savedInstanceState.getInt("Days");
        this.listId = savedInstanceState.getInt("ListId");
        // Restored days replace whatever onCreate already checked, since applyDaysMask also
        // unchecks.
        applyDaysMask(days);
        // With no chosen list, the name text set by onCreate stays.
        if (this.listId != 0) {
            showListName(this.listId);
        }
    }

    @Override
    public void onBackPressed() {
        // Reads the screen into the working fields and compares them with the schedule as loaded
        // or created; any difference brings up a question about saving.
        this.readSpinnerTimes();
        if (startTime != schedule.startTime || duration != schedule.duration || daysMask != schedule.daysMask || listId != schedule.listId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(AppResources.StringIds.dialog_schedule_data_changed)).setCancelable(false).setPositiveButton(AppResources.StringIds.dialog_yes, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    readSpinnerTimes();
                    // Rejects only when both the stored and the current list id are 0; the days
                    // check below looks only at the current days.
                    if (schedule.listId == 0 && listId == 0) {
                        showMessage(getResources().getString(AppResources.StringIds.dialog_schedule_list_unchecked));
                        return;
                    } else {
                        if (daysMask == 0) {
                            showMessage(getResources().getString(AppResources.StringIds.dialog_schedule_days_not_select));
                        } else {
                            if (!hasOverlap()) {
                                saveSchedule();
                                return;
                            }
                        }
                    }
                    // Reached after the days-missing message or a found overlap: the question
                    // dialog closes and the screen stays open for more edits.
                    dialog.cancel();
                }
            }).setNegativeButton(AppResources.StringIds.dialog_no, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // No discards the edits and closes the screen.
                    finish();
                }
            }).setNeutralButton(AppResources.StringIds.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Cancel closes only this question and keeps the screen and its edits.
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            finish();
        }
    }

    /**
     * One day toggle: a color bar and a label inflated from check_layout. checked is the state
     * getDaysMask reads, and onCreate sets dayBit and dayName.
     */
    final class DayView
            extends LinearLayout {
        View colorView;
        public String dayName;
        public boolean checked = false;
        public int dayBit;
        public TextView label;

        public DayView(Context context) {
            super(context);
            setWillNotDraw(false);
            ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(AppResources.LayoutRes.check_layout, this);
            this.label = ((TextView) findViewById(AppResources.IdRes.tv));
            this.colorView = findViewById(AppResources.IdRes.chV);
        }

        /**
         * Keeps checked, the bar color and the label style in step: unchecked uses the unselected
         * color and normal type (style 0), checked uses the selected color and bold (style 1).
         */
        public final void setChecked(boolean status) {
            if (!status) {
                this.colorView.setBackgroundColor(unselectedColor);
                this.label.setTypeface(null, 0);
                this.checked = false;
                return;
            }
            this.colorView.setBackgroundColor(selectedColor);
            this.label.setTypeface(null, 1);
            this.checked = true;
        }
    }
}
