/*
 * Edits a date typed as year, month and day fields, plus a from/to time range chosen through
 * TimePickerDialogs, and hands the result to OnDateTimeSaveListener. onCreate fills the fields by
 * slicing the constructor strings, wires focus to advance from year to month to day, and opens a
 * picker for each time row. onClick on OK zero-pads the date fields, validates the date, then each
 * time, then that the range is increasing. It stops at the first failure with a toast. Delete
 * reports three empty strings. All shown digits go through FormatUtils.localizeDigits with
 * MainActivity.digitType.
 */
package com.dalverex.simnote.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalverex.simnote.MainActivity;
import com.dalverex.simnote.R;
import com.dalverex.simnote.SettingsActivity;
import com.dalverex.simnote.utils.FormatUtils;

import java.util.Locale;

public class DateTimeRangeDialog extends Dialog implements View.OnClickListener {
    private final Context context;
    private final String title;
    private final String date;
    private final String fromTime;
    private final String toTime;
    private final OnDateTimeSaveListener listener;
    private EditText yearInput;
    EditText monthInput;
    EditText dayInput;
    private TextView fromHourView;
    private TextView fromMinuteView;
    private TextView toHourView;
    private TextView toMinuteView;

    public DateTimeRangeDialog(Context context, String title, String date, String fromTime, String toTime, OnDateTimeSaveListener listener) {
        super(context);
        this.context = context;
        this.title = title;
        this.date = date;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dp_Ok:
                // With a null listener, OK skips every check and falls through to dismiss.
                if (listener != null) {
                    try {
                        // Re-pads each field in place, so year "7" becomes "0007" and month "3"
                        // becomes "03", then localizes the digits again. Empty or non-numeric text
                        // throws here and lands in the catch.
                        yearInput.setText(FormatUtils.localizeDigits(String.format(Locale.ENGLISH, "%04d", Integer.parseInt(yearInput.getText().toString())), MainActivity.digitType));
                        monthInput.setText(FormatUtils.localizeDigits(String.format(Locale.ENGLISH, "%02d", Integer.parseInt(monthInput.getText().toString())), MainActivity.digitType));
                        dayInput.setText(FormatUtils.localizeDigits(String.format(Locale.ENGLISH, "%02d", Integer.parseInt(dayInput.getText().toString())), MainActivity.digitType));
                        // Joins the padded fields with the sep_date string. This same string is
                        // what validateDate checks and what onSave receives.
                        String dateValue = yearInput.getText().toString() + getContext().getString(R.string.sep_date) + monthInput.getText().toString() + getContext().getString(R.string.sep_date) + dayInput.getText().toString();
                        // The result is read one character per part: index 0 is the year, 1 the
                        // month, 2 the day. Only '1' passes, and the first failing part gets the
                        // toast and the focus.
                        String res = FormatUtils.validateDate(dateValue, MainActivity.calType);
                        if (res.charAt(0) != '1') {
                            Toast.makeText(getContext(), getContext().getString(R.string.msg_date_invalid_year), Toast.LENGTH_LONG).show();
                            yearInput.requestFocus();
                            yearInput.selectAll();
                            return;
                        } else if (res.charAt(1) != '1') {
                            Toast.makeText(getContext(), getContext().getString(R.string.msg_date_invalid_month), Toast.LENGTH_LONG).show();
                            monthInput.requestFocus();
                            monthInput.selectAll();
                            return;
                        } else if (res.charAt(2) != '1') {
                            Toast.makeText(getContext(), getContext().getString(R.string.msg_date_invalid_day), Toast.LENGTH_LONG).show();
                            dayInput.requestFocus();
                            dayInput.selectAll();
                            return;
                        }

                        // Built from the displayed text, which reflects either the constructor
                        // value or the last picker choice.
                        String minFrom = fromHourView.getText().toString() + getContext().getString(R.string.sep_time) + fromMinuteView.getText().toString();
                        String resMin = FormatUtils.validateTime(minFrom);
                        if (resMin.charAt(0) != '1') {
                            Toast.makeText(getContext(), getContext().getString(R.string.msg_time_invalid_hour), Toast.LENGTH_LONG).show();
                            return;
                        } else if (resMin.charAt(1) != '1') {
                            Toast.makeText(getContext(), getContext().getString(R.string.msg_time_invalid_min), Toast.LENGTH_LONG).show();
                            return;
                        }

                        String minTo = toHourView.getText().toString() + getContext().getString(R.string.sep_time) + toMinuteView.getText().toString();
                        String resMinTo = FormatUtils.validateTime(minTo);
                        if (resMinTo.charAt(0) != '1') {
                            Toast.makeText(getContext(), getContext().getString(R.string.msg_time_invalid_hour), Toast.LENGTH_LONG).show();
                            return;
                        } else if (resMinTo.charAt(1) != '1') {
                            Toast.makeText(getContext(), getContext().getString(R.string.msg_time_invalid_min), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Uses >=, so an empty range such as 09:00 to 09:00 is rejected as well as
                        // a reversed one.
                        if (SettingsActivity.timeToMinutes(minFrom) >= SettingsActivity.timeToMinutes(minTo)) {
                            Toast.makeText(getContext(), getContext().getString(R.string.msg_time_invalid_interval), Toast.LENGTH_LONG).show();
                            return;
                        }

                        listener.onSave(dateValue, minFrom, minTo);
                    } catch (Exception ex) {
                        Toast.makeText(getContext(), getContext().getString(R.string.msg_import_error), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            // A successful OK falls through here to reach dismiss. Cancel only dismisses.
            case R.id.btn_dp_Cancel:
                break;
            case R.id.btn_dp_Delete:
                // Clears all three values. Unlike OK, there is no null check on listener here.
                listener.onSave("", "", "");
                break;
            // Any other view returns without dismissing.
            default:
                return;
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_picker);
        setTitle(title);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        yearInput = findViewById(R.id.et_dp_Year);
        monthInput = findViewById(R.id.et_dp_Month);
        dayInput = findViewById(R.id.et_dp_Day);
        // Expects at least 10 characters, with year at 0–4, month at 5–7 and day at 8–10. For
        // example, "1402-03-05" gives 1402, 03, 05. Focus lands on the day field.
        if (date != null && !date.isEmpty()) {
            yearInput.setText(FormatUtils.localizeDigits(date.substring(0, 4), MainActivity.digitType));
            monthInput.setText(FormatUtils.localizeDigits(date.substring(5, 7), MainActivity.digitType));
            dayInput.setText(FormatUtils.localizeDigits(date.substring(8, 10), MainActivity.digitType));

            dayInput.requestFocus();
            dayInput.selectAll();
        }

        // Added after the initial setText calls, so prefilling does not move the focus. Four or
        // more year characters move focus to the month field.
        yearInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    if (s.toString().length() >= 4) {
                        monthInput.requestFocus();
                        monthInput.selectAll();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        monthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    // Two month characters move focus to the day field, with its text selected so
                    // typing replaces it.
                    if (s.toString().length() >= 2) {
                        dayInput.requestFocus();
                        dayInput.selectAll();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        fromHourView = findViewById(R.id.tv_dp_hour_From);
        fromMinuteView = findViewById(R.id.tv_dp_min_From);
        toHourView = findViewById(R.id.tv_dp_hour_To);
        toMinuteView = findViewById(R.id.tv_dp_min_To);
        // Times are sliced as hour at 0–2 and minute at 3–5, as in "08:30".
        if (fromTime != null && !fromTime.isEmpty()) {
            fromHourView.setText(FormatUtils.localizeDigits(fromTime.substring(0, 2), MainActivity.digitType));
            fromMinuteView.setText(FormatUtils.localizeDigits(fromTime.substring(3, 5), MainActivity.digitType));
        }
        if (toTime != null && !toTime.isEmpty()) {
            toHourView.setText(FormatUtils.localizeDigits(toTime.substring(0, 2), MainActivity.digitType));
            toMinuteView.setText(FormatUtils.localizeDigits(toTime.substring(3, 5), MainActivity.digitType));
        }
        final LinearLayout fromTimeRow = findViewById(R.id.ll_dp_time_From);
        fromTimeRow.setOnClickListener(view -> {
            // The picker starts from the constructor's fromTime, not the value currently shown.
            // Without a fromTime (null or empty) it uses the alarmStart preference, or 420 when that
            // is unset.
            final String time = fromTime != null && !fromTime.isEmpty() ? fromTime : SettingsActivity.minutesToTime(PreferenceManager
                    .getDefaultSharedPreferences(context).getInt("alarmStart", 420));
            int hour = Integer.parseInt(time.substring(0, 2));
            int minute = Integer.parseInt(time.substring(3, 5));
            TimePickerDialog timePickerDialog = new TimePickerDialog(context, (picker, hourOfDay, pickedMinute) -> {
                // Formats with English digits first so the fixed slicing works. For example, 9 and
                // 5 become "09:05", split into "09" and "05" after localizing.
                String timeOut = FormatUtils.localizeDigits(String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, pickedMinute), MainActivity.digitType);
                fromHourView.setText(timeOut.substring(0, 2));
                fromMinuteView.setText(timeOut.substring(3, 5));
            }, hour, minute, true);
            timePickerDialog.setTitle(R.string.sett_alarm_time_pick);
            // The picker itself is passed as the button listener, so its own positive handling
            // still delivers the chosen time to the callback.
            timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.msg_btn_ok), timePickerDialog);
            timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.msg_btn_cancel), timePickerDialog);
            timePickerDialog.show();
        });
        final LinearLayout toTimeRow = findViewById(R.id.ll_dp_time_To);
        toTimeRow.setOnClickListener(view -> {
            // Mirrors the from-row. It seeds from the constructor's toTime, or from the alarmEnd
            // preference with default 1080 when toTime is null or empty.
            final String time = toTime != null && !toTime.isEmpty() ? toTime : SettingsActivity.minutesToTime(PreferenceManager
                    .getDefaultSharedPreferences(context).getInt("alarmEnd", 1080));
            int hour = Integer.parseInt(time.substring(0, 2));
            int minute = Integer.parseInt(time.substring(3, 5));
            TimePickerDialog timePickerDialog = new TimePickerDialog(context, (picker, hourOfDay, pickedMinute) -> {
                String timeOut = FormatUtils.localizeDigits(String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, pickedMinute), MainActivity.digitType);
                toHourView.setText(timeOut.substring(0, 2));
                toMinuteView.setText(timeOut.substring(3, 5));
            }, hour, minute, true);
            timePickerDialog.setTitle(R.string.sett_alarm_time_pick);
            timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.msg_btn_ok), timePickerDialog);
            timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.msg_btn_cancel), timePickerDialog);
            timePickerDialog.show();
        });

        // OK, Cancel and Delete all route through onClick.
        findViewById(R.id.btn_dp_Ok).setOnClickListener(this);
        findViewById(R.id.btn_dp_Cancel).setOnClickListener(this);
        findViewById(R.id.btn_dp_Delete).setOnClickListener(this);
    }

    public interface OnDateTimeSaveListener {
        void onSave(String date, String fromTime, String toTime);
    }
}
