/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.bravoto.finger.wizards;

public class UsersPortChildFactory
{
}
