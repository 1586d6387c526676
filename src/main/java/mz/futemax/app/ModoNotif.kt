package mz.futemax.app

/**
 * Chooses between all games and favourites only.
 */
enum class ModoNotif {
    TODOS,
    FAVORITOS
}
