package com.pridelia.choblet;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Birthday picker that starts at the caller's date and forwards the chosen date to the listener.
 */
public class BirthdayDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	int m_year;
	int m_month;
	int m_day;
	BirthdayDatePickerListener m_listener;
	
	/**
	 * Used when the system recreates the dialog: the picker gets its date back from the saved
	 * dialog state and the listener is the activity.
	 */
	public BirthdayDatePicker(){
		
	}
	@SuppressLint("ValidFragment")
	public BirthdayDatePicker(BirthdayDatePickerListener listener,int year,int month,int day) {
		m_listener = listener;
		m_year = year;
		m_month = month;
		m_day = day;
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Latest selectable birthday is five years before today.
        final Calendar c = Calendar.getInstance();
        // The latest date the picker allows is today's date minus five years.
        c.set(Calendar.YEAR, c.get(Calendar.YEAR)-5);
        
        if (m_listener == null && getActivity() instanceof BirthdayDatePickerListener) {
            m_listener = (BirthdayDatePickerListener) getActivity();
        }
        DatePickerDialog retVal = new DatePickerDialog(getActivity(), this, m_year,m_month,m_day);
        retVal.getDatePicker().setMaxDate(c.getTimeInMillis());
        
        return retVal;
    }
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		if (m_listener != null) {
			m_listener.onDatePicked(year, month, day);
		}
	}
}
