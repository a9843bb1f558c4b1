/*
 * Converts field text to a value only when the whole text matches the regex, then applies
 * DefaultFormatter's conversion. Each ParseException is stored for getLastPE, which
 * InvalidEditNotifyingJFormattedTextField passes to its listeners.
 */
package com.bravoto.utils.swing.validation;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.text.DefaultFormatter;

/**
 * Esta clase es un filtro que filtra mediante una regexp las entrada a la
 * textbox.
 *
 */
public class RegexFormatter extends DefaultFormatter implements ParseExceptionKeeper {

    private Pattern pattern;

    private Matcher matcher;

    private ParseException lastPE;

    public RegexFormatter(String pattern) throws PatternSyntaxException {
        this(Pattern.compile(pattern));
    }

    public RegexFormatter(Pattern pattern) {
        setPattern(pattern);
        // With allowsInvalid false, DefaultFormatter parses each edit through stringToValue and
        // refuses any text that throws.
        setAllowsInvalid(false);
    }

    /**
     * Being final, the call from the constructor cannot dispatch to a subclass override.
     */
    public final void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public Pattern getPattern() {
        return pattern;
    }

    protected void setMatcher(Matcher matcher) {
        this.matcher = matcher;
    }

    protected Matcher getMatcher() {
        return matcher;
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        Pattern myPattern = getPattern();

        try {
            if (myPattern == null) {
                // With no pattern, any text passes unchanged and skips DefaultFormatter's
                // conversion.
                return text;
            }

            Matcher myMatcher = myPattern.matcher(text);

            // matches() needs the whole text to fit, not just a substring; the successful Matcher
            // is kept for subclasses.
            if (myMatcher.matches()) {
                setMatcher(myMatcher);
            } else {
                throw new ParseException("Pattern did not match", 0);
            }

            return super.stringToValue(text);
        } catch (ParseException pe) {
            // A later successful parse does not clear lastPE.
            setLastPE(pe);
            throw pe;
        }
    }

    @Override
    public ParseException getLastPE() {
        return lastPE;
    }

    protected final void setLastPE(ParseException pe) {
        lastPE = pe;
    }


}
