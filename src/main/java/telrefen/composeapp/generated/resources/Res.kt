/*
 * Declares an empty Res object holding an empty drawable object, with no members.
 */
package telrefen.composeapp.generated.resources

object Res {
    object drawable
}
