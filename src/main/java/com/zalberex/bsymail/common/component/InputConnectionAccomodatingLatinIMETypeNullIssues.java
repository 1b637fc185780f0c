/*
 * From API 14 up, gives the keyboard one reused editable that is refilled with
 * ONE_UNPROCESSED_CHARACTER whenever it is found empty, with the cursor after that character, so a
 * backspace still has a character to delete; older versions get the default editable.
 */
package com.zalberex.bsymail.common.component;

import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class InputConnectionAccomodatingLatinIMETypeNullIssues extends BaseInputConnection {

  Editable myEditable = null;

  public InputConnectionAccomodatingLatinIMETypeNullIssues(View targetView, boolean fullEditor) {
    super(targetView, fullEditor);
  }

  @Override
  public Editable getEditable() {
    if (Build.VERSION.SDK_INT >= 14) {
      if (myEditable == null) {
        myEditable = new EditableAccomodatingLatinIMETypeNullIssues(EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
        Selection.setSelection(myEditable, 1); // Put cursor just after the character.
      } else {
        // For example, after a deletion leaves length 0, the character is appended and the cursor
        // set to 1.
        int myEditableLength = myEditable.length();
        if (myEditableLength == 0) {
          myEditable.append(EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
          Selection.setSelection(myEditable, 1); // Put cursor just after the character.
        }
      }
      return myEditable;
    } else {
      return super.getEditable();
    }
  }
}
