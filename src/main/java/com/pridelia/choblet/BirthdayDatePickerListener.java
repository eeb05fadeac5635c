/*
 * Callback that receives the date chosen in the birthday picker.
 */
package com.pridelia.choblet;

public interface BirthdayDatePickerListener {

	public void onDatePicked(int year, int month, int day);
}
