/*
 * Exposes the compose_multiplatform drawable on Res.drawable and defines how it is built from one
 * XML resource path.
 */
package telrefen.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ResourceItem

/**
 * Each read returns the single lazily built instance held by CommonMainDrawable0.
 */
public val Res.drawable.compose_multiplatform: DrawableResource
  get() = CommonMainDrawable0.compose_multiplatform

/**
 * The one ResourceItem carries an empty qualifier set.
 */
internal fun init_compose_multiplatform(): DrawableResource =
    DrawableResource("drawable:compose_multiplatform", setOf(
      ResourceItem(setOf(), "composeResources/telrefen.composeapp.generated.resources/drawable/compose-multiplatform.xml", -1, -1),
    ))
