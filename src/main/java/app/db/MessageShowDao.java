/*
 * Declares lookup by message id, batch insert and delete for MessageShow records.
 */
package app.db;

import entity.MessageShow;

public interface MessageShowDao {
    MessageShow getByMessageId(int id);

    void insert(MessageShow... messageShows);

    void delete(MessageShow messageShow);
}
