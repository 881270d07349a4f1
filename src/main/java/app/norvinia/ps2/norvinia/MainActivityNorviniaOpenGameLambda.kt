package app.norvinia.ps2.norvinia

import app.norvinia.ps2.norvinia.models.GameManager
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that launches the given game from the main activity.
 */
internal class MainActivityNorviniaOpenGameLambda(
    private val norvinia: MainActivityNorvinia,
    private val game: GameManager,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused; the launch runs in whichever coroutine started this block.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        GameLauncher.open(
            norvinia = norvinia,
            game = game
        )
    }
}
