/*
 * Tests small custom views and helpers on a resumed Activity, with no server. MListView switches
 * between the list, its empty view and an offline view depending on connectivity.
 * MDatePickerDialog passes its own id along with the chosen date. An input connection keeps a
 * placeholder character so backspace always has something to delete. AutoCompleteTV turns typed
 * addresses into chips and checks their format.
 */
package com.zalberex.bsymail.common.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.zalberex.kit.AutoCompleteTV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiPartsTest {

    /**
     * setup() takes the activity to the resumed state, so views can be created and attached to it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void listSwitchesToTheOfflineView() {
        MListView list = new MListView(activity);
        View offline = new View(activity);
        View empty = new View(activity);
        // With a null adapter and a network, setView shows the list together with its empty view
        // and hides the offline view.
        list.setAdapter(null, activity);
        list.setView(offline, empty);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, offline.getVisibility());

        // Visibility is only worked out inside setView, so it is called again after the network is
        // removed.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.setView(offline, empty);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, offline.getVisibility());
    }

    @Test
    public void datePickerForwardsWithItsId() {
        final int[] got = new int[4];
        // The id 7 given at construction comes back with every date. Year, month and day are
        // passed on unchanged, so month 11 stays 11.
        MDatePickerDialog picker = new MDatePickerDialog(7, (view, year, month, day, id) -> {
            got[0] = year;
            got[1] = month;
            got[2] = day;
            got[3] = id;
        });
        picker.onDateSet(new DatePicker(activity), 2026, 11, 17);
        assertEquals("2026 11 17 7", got[0] + " " + got[1] + " " + got[2] + " " + got[3]);
    }

    @Test
    public void inputConnectionKeepsOneCharacterForBackspace() {
        InputConnectionAccomodatingLatinIMETypeNullIssues connection =
                new InputConnectionAccomodatingLatinIMETypeNullIssues(new View(activity), false);
        Editable editable = connection.getEditable();
        // The editable starts as a single "/" with the cursor after it, so a backspace always has
        // a character to delete.
        assertEquals("/", editable.toString());
        assertEquals(1, Selection.getSelectionEnd(editable));
        // Deleting the placeholder brings it back. Text inserted after it replaces it, so "ab"
        // shows without the slash, and clear restores the slash again.
        editable.replace(0, 1, "");
        assertEquals("/", editable.toString());
        editable.replace(1, 1, "ab");
        assertEquals("ab", editable.toString());
        editable.clear();
        assertEquals("/", connection.getEditable().toString());
    }

    @Test
    public void typedAddressesBecomeChips() {
        LinearLayout parent = new LinearLayout(activity);
        AutoCompleteTV field = new AutoCompleteTV(activity, null);
        parent.addView(field);
        field.setText("amy.chen@mail.example");
        field.setSelection(field.length());
        // The comma is taken by the field and turns the text before it into a chip.
        field.getText().insert(field.getSelectionEnd(), ",");
        // After the comma, the address no longer appears in the visible text, yet getEmails below
        // still returns it.
        assertEquals(",, ", field.getText().toString());
        // Text typed after the last chip counts as one more address, and getEmails joins all of
        // them with commas.
        field.getText().append("ben.lin@corp-one.example");
        assertEquals("amy.chen@mail.example,ben.lin@corp-one.example", field.getEmails());
        // Trailing "zz" makes the pending address invalid, so getEmails returns null and sets the
        // field error to the format message.
        field.getText().append("zz");
        assertNull(field.getEmails());
        assertEquals("Email格式有誤，請確認", field.getError().toString());
    }
}
