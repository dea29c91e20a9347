/*
 * Declares an empty class with no fields or methods, so it holds no data.
 */
package app.model;

public class ShopInfoPlaceholder {
}
