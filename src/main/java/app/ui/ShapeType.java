/*
 * Three shape kinds, Line, Circle and Square, in that ordinal order.
 */
package app.ui;

public enum ShapeType {
    Line,
    Circle,
    Square;

    ShapeType() {
    }
}
