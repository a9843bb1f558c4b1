/*
 * Caps a text document's length: insertString passes an insertion on only when the whole text
 * would stay within limit, so an over-long paste is dropped whole rather than cut.
 */
package com.bravoto.utils.swing.validation;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that refuses any insertion taking its text beyond the given number of characters.
 */
public class JTextFieldLimit extends PlainDocument {

    private final int limit;

    public JTextFieldLimit(int limit) {
        super();
        this.limit = limit;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        if (str == null) {
            return;
        }
        // With limit 5 and 3 characters present, inserting "ab" gives 5 and is kept, while "abc"
        // gives 6 and is dropped.
        if ((getLength() + str.length()) <= limit) {
            super.insertString(offset, str, attr);
        }
    }
}
