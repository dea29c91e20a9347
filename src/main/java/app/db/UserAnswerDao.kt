/*
 * Declares storage of one signup answer per user id: upsert picks insert or update from a count,
 * and get returns a Flow that emits the stored row or null.
 */
package app.db

import entity.SignupRequest
import kotlinx.coroutines.flow.Flow

interface UserAnswerDao {
    fun deleteAll()

    fun countByUserId(userId: Int): Int

    /** Inserts the user's row, or updates it when one is stored already. */
    fun upsert(signupRequest: SignupRequest) {
        // A count of 0 inserts; any other count, even above 1, updates.
        if (countByUserId(signupRequest.userId) == 0) insert(signupRequest) else update(signupRequest)
    }

    fun update(signupRequest: SignupRequest)

    fun insert(signupRequest: SignupRequest)

    fun get(userId: Int): Flow<SignupRequest?>
}
