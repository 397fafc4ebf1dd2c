/*
 * Content-type function that returns null for every item, whatever is passed.
 */
package de.lanveria.photocompanion

object ProjectListNoContentType : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}
