/*
 * Formatter that accepts text only when it fully matches the inherited pattern and is no longer
 * than maxLength characters. Each rejection is recorded for getLastPE.
 */
package com.bravoto.utils.swing.validation;

import java.text.MessageFormat;
import java.text.ParseException;

public class RegexAndMaxLengthFormatter extends RegexFormatter implements ParseExceptionKeeper {

    protected int maxLength;

    public RegexAndMaxLengthFormatter(String pattern, int maxLength) {
        super(pattern);
        this.maxLength = maxLength;
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        try {
            // The pattern check runs first, so text that does not match fails with that error
            // before its length is checked. Null text skips the length test.
            Object value = super.stringToValue(text);
            if(text!=null){
            	if (text.length() > maxLength) {
            		throw new TextTooLongParseException(maxLength);
            	}
            }
            return value;
        } catch (ParseException pe) {
            setLastPE(pe);
            throw pe;
        }

    }

    public static class TextTooLongParseException extends ParseException {

        protected static final String DETAILED_MESSAGE = "Text too long. (max length is {0})";

        public TextTooLongParseException(int maxLength) {
            // The error offset is maxLength; with 3, the message reads "Text too long. (max length
            // is 3)".
            super(MessageFormat.format(DETAILED_MESSAGE, new Object[]{maxLength}), maxLength);
        }

    }
}
