/*
 * Declares an empty interface with no methods or constants.
 */
package jp.gartador.yuzen.fragment;

public interface ContentMarker {}
