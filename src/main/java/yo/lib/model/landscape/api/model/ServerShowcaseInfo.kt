package yo.lib.model.landscape.api.model

/**
 * The landscape showcase as the server sends it.
 */
class ServerShowcaseInfo
