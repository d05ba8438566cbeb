package de.milaro.core.tuplespace;

import de.milaro.core.base.event.Observable;
import de.milaro.core.sexpression.SExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a shared store of SExpression tuples. Read and take match by template, where '?' atoms
 * act as wildcards. Observers receive TuplespaceEvents, such as notifications.
 */
public interface Tuplespace extends Observable<TuplespaceEvent>
{
	/**
	 * writes an SExpression into the space, which can be found using an equal
	 * SExpression (template) during read or take operations.
	 * if the tuple space is already in a transaction (created using
	 * {@link #newTransaction()}}, the written tuple must be commited (using
	 * {@link #commitTransaction()}} to become visible for other participants.
	 * 
	 * @param tuple
	 *            must be a Struct (list) expression
	 * @throws TuplespaceException
	 */
	public void write(SExpression tuple) throws TuplespaceException;
	
	/**
	 * writes an SExpression into the space, which can be found using an equal
	 * SExpression (template) during read or take operations.
	 * if the tuple space is already in a transaction (created using
	 * {@link #newTransaction()}}, the written tuple must be commited (using
	 * {@link #commitTransaction()}} to become visible for other participants.
	 * 
	 * @param tuple
	 *            must be a Struct (list) expression
	 * @param leaseTime after this time the tuple will be deleted implicitly
	 * @throws TuplespaceException
	 */
	public void write(SExpression tuple, long leaseTime) throws TuplespaceException;
	
	/**
	 * searches for an SExpression that takes the same form as the template.
	 * the only differences are the Atoms with value '?' in the template . During this
	 * read operation the typeof the atoms in the template and the iterated tuple
	 * must match. 
	 * After the tuple has been read, it won't be removed from the space.
	 * If no tuple matches, this function blocks until a tuple appears in the
	 * space or the timeout occurs.
	 *  
	 * @param template
	 * @return found SExpression that matches the template or null (if timeout occured)
	 * @throws TuplespaceException
	 */
	public SExpression read(SExpression template) throws TuplespaceException;

	/**
	 * searches for an SExpression that takes the same form as the template.
	 * the only differences are the Atoms with value '?' in the template . During this
	 * read operation the typeof the atoms in the template and the iterated tuple
	 * must match. 
	 * After the tuple has been read, it won't be removed from the space.
	 * If no tuple matches, this function blocks until a tuple appears in the
	 * space or the timeout occurs.
	 *  
	 * @param template
	 * @param timeout if no tuple could be found within this timeout, null is returned
	 * @return found SExpression that matches the template or null (if timeout occured)
	 * @throws TuplespaceException
	 */
	public SExpression read(SExpression template, long timeout) throws TuplespaceException;
	
	/**
	 * searches for an SExpression that takes the same form as the template.
	 * the only differences are the Atoms with value '?' in the template . During this
	 * read operation the typeof the atoms in the template and the iterated tuple
	 * must match. 
	 * After the tuple has been read, it won't be removed from the space.
	 * If no tuple matches, this function doesn't block and returns null.
	 *  
	 * @param template
	 * @return found SExpression that matches the template or null (if no tuple doesn't exists)
	 * @throws TuplespaceException
	 */
	public SExpression readIfExists(SExpression template) throws TuplespaceException;

	/**
	 * searches for an SExpression that takes the same form as the template.
	 * the only difference are the Atoms with value '?' in the template . During this
	 * take operation the typeof the atoms in the template and the iterated tuple
	 * must match. 
	 * After the tuple has been taken, it will be removed from the space.
	 * If no tuple matches, this function blocks until a tuple appears in the
	 * space or the timeout occurs.
	 *  
	 * @param template
	 * @return found SExpression that matches the template or null (if timeout occured)
	 * @throws TuplespaceException
	 */	
	public SExpression take(SExpression template) throws TuplespaceException;
	
	/**
	 * searches for an SExpression that takes the same form as the template.
	 * the only difference are the Atoms with value '?' in the template . During this
	 * take operation the typeof the atoms in the template and the iterated tuple
	 * must match. 
	 * After the tuple has been taken, it will be removed from the space.
	 * If no tuple matches, this function blocks until a tuple appears in the
	 * space or the timeout occurs.
	 *  
	 * @param template
	 * @param timeout if no tuple could be found within this timeout, null is returned
	 * @return found SExpression that matches the template or null (if timeout occured)
	 * @throws TuplespaceException
	 */	
	public SExpression take(SExpression template, long timeout) throws TuplespaceException;
	
	/**
	 * searches for an SExpression that takes the same form as the template.
	 * the only difference are the Atoms with value '?' in the template . During this
	 * take operation the typeof the atoms in the template and the iterated tuple
	 * must match. 
	 * After the tuple has been taken, it will be removed from the space.
	 * If no tuple matches, this function doesn't block and returns null.
	 *  
	 * @param template
	 * @return found SExpression that matches the template or null (if no tuple doesn't exists)
	 * @throws TuplespaceException
	 */	
	public SExpression takeIfExists(SExpression template) throws TuplespaceException;
	
	/**
	 * equal to {@link #scan(int) scan(Integer.MAX_VALUE)}
	 */
	public ArrayList<SExpression> scan() throws TuplespaceException;
	
	
	/**
	 * similar to read
	 * 
	 * @param max
	 * @return
	 * @throws TuplespaceException
	 */
	public ArrayList<SExpression> scan(int max) throws TuplespaceException;
	
	/**
	 * equal to {@link #scan(SExpression, int) scan(template, Integer.MAX_VALUE)}
	 */
	public ArrayList<SExpression> scan(SExpression template) throws TuplespaceException;
	
	
	/**
	 * similar to read
	 * 
	 * @param max
	 * @return
	 * @throws TuplespaceException
	 */
	public ArrayList<SExpression> scan(SExpression template, int max) throws TuplespaceException;
	
	/**
	 * attaches a notification to this tuple space.
	 * @param notification
	 */
	public void notify(Notification notification) throws TuplespaceException;
	
	/**
	 * removes a notification from this tuple space
	 * @param notification
	 * @throws TuplespaceException
	 */
	public void unnotify(Notification notification) throws TuplespaceException;
	
	
	/**
	 * removes all notifications from this space
	 */
	public void unnotifyAll() throws TuplespaceException;
	
	
	/**
	 * This lists the notifications currently attached through notify, which unnotify and
	 * unnotifyAll remove again.
	 */
	public List<Notification> getNotifications() throws TuplespaceException;
	
	/**
	 * returns a globally unique id. can be done more optimistically using addUID
	 * and releaseUID.
	 */
	public long getUID() throws TuplespaceException;
	
	/**
	 * adds a uid to the system. (only needed/possible by some tuplespace implementations)
	 * this just stores a tuple (:uid?, uid) that can be looked up...amongst other things
	 * to get a globally unique id
	 * @param uid
	 * @return previously used uid that has been released (only if tuplespace doesn't support this one null)
	 * @throws TuplespaceException
	 */
	public long addUID(long uid) throws TuplespaceException;
	
	
	/**
	 * removes a uid from the system. (only needed/possible by some tuplespace implementations)
	 * if the requested uid isn't in the space, it will search for another in in the space
	 * @param uid
	 * @return the uid to be used. (only if tuplespace doesn't support this method null)
	 */
	public long releaseUID(long uid) throws TuplespaceException;
	
	/**
	 * starts a new transaction
	 */
	public void newTransaction() throws TuplespaceException;
	
	/**
	 * commits the current transaction
	 */
	public void commitTransaction() throws TuplespaceException;
	
	/**
	 * aborts the current transaction
	 */
	public void abortTransaction() throws TuplespaceException;
	
	/**
	 * clears the space and all notifications and resets the uid
	 */
	public void resetSpace() throws TuplespaceException;
}
