package com.zalberex.bsymail.common.component;

import android.text.SpannableStringBuilder;

/**
 * Keeps the buffer to either the latest inserted text or one placeholder character, so the
 * keyboard always has something for backspace to delete.
 */
public class EditableAccomodatingLatinIMETypeNullIssues extends SpannableStringBuilder {

  // Sequence to return when we're down to one character and backspace is hit.
  public static CharSequence ONE_UNPROCESSED_CHARACTER = "/";

  EditableAccomodatingLatinIMETypeNullIssues(CharSequence source) {
    super(source);
  }

  @Override
  public SpannableStringBuilder replace(int spannableStringStart, int spannableStringEnd,
                                        CharSequence replacementSequence,
                                        int replacementStart, int replacementEnd) {
    SpannableStringBuilder builder;
    // Any insertion throws away the old contents first, so the buffer never grows past the text of
    // a single replace call.
    if (replacementEnd > replacementStart) {
      // Clear out and start over anytime we get input.
      super.replace(0, this.length(), "", 0, 0);
      builder = super.replace(0, 0, replacementSequence, replacementStart, replacementEnd);
    } else if (spannableStringEnd > spannableStringStart) {
      // On deletion, reset to the single placeholder character.
      super.replace(0, this.length(), "", 0, 0);
      builder = super.replace(0, 0, ONE_UNPROCESSED_CHARACTER, 0, 1);
    } else  {
      // Only reached when nothing is inserted and the range is empty, so the contents stay
      // unchanged.
      builder = super.replace(spannableStringStart, spannableStringEnd, replacementSequence, replacementStart, replacementEnd);
    }
    return builder;
  }
}
