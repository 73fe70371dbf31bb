package com.velbevik.image;

/**
 * Implemented by items that can report whether they are complete.
 */
public interface Completable {

	/**
	 * Récupérer si l'item est complet
	 */
	boolean isComplete();

}
