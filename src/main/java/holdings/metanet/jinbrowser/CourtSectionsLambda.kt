package holdings.metanet.jinbrowser

import holdings.metanet.jincore.Api

/**
 * The work board (only when the second reply carries one) and the seats list
 * from the first reply.
 */
class CourtSectionsLambda(
    private val activity: MainActivity,
) : (List<Api.Reply>) -> Unit {
    override fun invoke(replies: List<Api.Reply>) {
        // Expects at least two replies: index 0 holds the seats and index 1 the board.
        val seats = replies[0]
        val board = replies[1].json?.optJSONObject("board")
        // The board section is skipped when the second reply has no JSON or no board object.
        if (board != null) {
            activity.section("Work board")
            activity.card { CourtWorkBoardLambda(activity, board)(it) }
        }
        activity.section("Seats")
        activity.card { CourtSeatsLambda(activity, seats)(it) }
    }
}
