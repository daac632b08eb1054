/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package ru.tormeto.callmer2.ui

public class `MainActivity$$ExternalSyntheticApiModelOutline0` {
}
