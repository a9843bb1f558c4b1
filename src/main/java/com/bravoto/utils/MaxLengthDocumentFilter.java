/*
 * Document filter that caps a Swing text document at max characters. Inserts and replacements are
 * always applied first. When the result would exceed the cap, the whole document is rewritten to
 * its first max characters.
 */
package com.bravoto.utils;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class MaxLengthDocumentFilter extends DocumentFilter {

    private int max;

    public MaxLengthDocumentFilter(int maxLength) {
        this.max = maxLength;
    }

    @Override
    public void insertString(DocumentFilter.FilterBypass fb, int offs,
            String str, AttributeSet a) throws BadLocationException {

        // Over the cap, the edit still lands and everything past position max is cut, wherever it
        // came from: with max 5, inserting "xy" at 0 into "abcd" gives "xyabcd", then "xyabc".
        if ((fb.getDocument().getLength() + str.length()) <= max) {
            fb.insertString(offs, str, a);
        } else {
            fb.insertString(offs, str, a);
            String currentContents = fb.getDocument().getText(0, fb.getDocument().getLength());
            String newContents = currentContents.substring(0, max);
            fb.getDocument().remove(0, currentContents.length());
            // This insert passes back through the filter, but exactly max characters going into an
            // empty document take the first branch.
            fb.getDocument().insertString(0, newContents, a);
        }
    }

    @Override
    public void replace(DocumentFilter.FilterBypass fb, int offs, int length,
            String str, AttributeSet a) throws BadLocationException {
        // A null replacement counts as zero characters, and length is the span being removed.
        if ((fb.getDocument().getLength() + (str == null ? 0 : str.length()) - length) <= max) {
            fb.replace(offs, length, str, a);
        }else {
            fb.replace(offs, length, str, a);
            String currentContents = fb.getDocument().getText(0, fb.getDocument().getLength());
            String newContents = currentContents.substring(0, max);
            fb.getDocument().remove(0, currentContents.length());
            fb.getDocument().insertString(0, newContents, a);
        }
    }
}
