package holdings.metanet.jinbrowser

class SocialTabSelect(private val owner: MainActivity) : (String) -> Unit {
    /**
     * The stack must be non-empty, or replacing its top throws.
     */
    override fun invoke(tab: String) {
                // Replace the top of the stack in place rather than pushing a new entry.
                owner.stack[owner.stack.size - 1] = "social?$tab"
                owner.show("social?$tab", false)
            }
    }
