package app.model;

/**
 * One shop app of the shop-app container (a row of the shop lists).
 */
public class ShopInfo {
}
