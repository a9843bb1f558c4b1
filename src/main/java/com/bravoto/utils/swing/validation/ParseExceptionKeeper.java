package com.bravoto.utils.swing.validation;

import java.text.ParseException;

/**
 * Esta interfaz la utilizan "formatters" (AbstractFormatter) en conjunto con
 * las textbox (@JFormattedTextField) que validan las entradas de texto.
 */
public interface ParseExceptionKeeper {
    /**
     * Lets the text field report why the last parse failed.
     */
    public ParseException getLastPE();

}
