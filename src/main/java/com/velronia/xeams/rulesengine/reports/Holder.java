package com.velronia.xeams.rulesengine.reports;

import com.velronia.xeams.users.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of users.
 */
public class Holder implements Serializable {
	protected List users = new ArrayList();

	/**
	 * Changing this value stops stored instances from deserializing.
	 */
	static final long serialVersionUID = -7701317753109483512L;
	
	public User getUser(String email) {
		int i = indexOfUser(email);
		if (i == -1)
			return null;
		return (User)this.users.get(i);
	}

	/**
	 * Returns Index of User in the list users which matches the given argument
	 * @param email
	 * @return -1 if no user exists with the given email address;
	 * 				i, if the user exists at that position
	 */
	private int indexOfUser(String email){
		int idx = -1;
		for (int i = 0; i < this.users.size(); i++) {
			User user = (User) this.users.get(i);
			// The first user whose address matches ignoring case wins.
			if (user.getEmail().equalsIgnoreCase(email)) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Deletes the User at indicated position from the list of users
	 * @param i
	 */
	public void deleteUser(int i) {
		users.remove(i);
	}

	/**
	 * Returns the user's email address at the indicated position in the list of 
	 * users
	 * @param i
	 */
	public String getUserId(int i) {
		User user = (User)this.users.get(i);
		return user.getEmail();
	}

	/**
	 * Checks whether the user with given email address already exists
	 * @param emailAddress
	 * @return true, if it exists; false otherwise.
	 */
	public boolean isUserExist(String emailAddress) {
		int i = indexOfUser(emailAddress);
		if (i >= 0)
			return true;
		else
			return false;

	}
	
	public synchronized void addUser(User user) {
		this.users.add(user);
	}
	
	/**
	 * The address must exist. Otherwise the index is -1 and remove throws
	 * IndexOutOfBoundsException.
	 */
	public synchronized void deleteUser(String email) {
		int idx = indexOfUser(email);
		this.users.remove(idx);
	}
	
	public int usersCount() {
		return this.users.size();
	}

	/**
	 * Returns the user list
	 */
	public List getUsers() {
		// This is the live list, so changes made through it change this holder.
		return this.users;
	}

}
