/*
 * Holds a showcase info object together with a JSON string.
 */
package yo.lib.model.landscape.api

import yo.lib.model.landscape.api.model.ServerShowcaseInfo

data class ShowcaseResponseWrapper(
    val json: String,
    val showcase: ServerShowcaseInfo
)
