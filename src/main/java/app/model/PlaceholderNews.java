/*
 * Declares an empty public class that holds no fields or methods.
 */
package app.model;

public class PlaceholderNews {
}
