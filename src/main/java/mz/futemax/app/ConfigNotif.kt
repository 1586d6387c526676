package mz.futemax.app

/** Notification preferences. */
data class ConfigNotif(
    val activo: Boolean = false,
    val modo: ModoNotif = ModoNotif.TODOS,
)
