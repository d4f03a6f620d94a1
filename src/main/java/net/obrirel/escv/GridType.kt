/*
 * Enumerates three grid kinds as plain constants with no fields or behavior.
 */
package net.obrirel.escv

enum class GridType {
    AUTOMATIC,
    CIRCLES,
    RECTANGLE
}
