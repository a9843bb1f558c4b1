/*
 * Empty final class: it declares no members, so there is nothing to call.
 */
package com.bravoto.fingerprint.actions;

public final class EnviarTodo {
}
