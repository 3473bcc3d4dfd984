/*
 * Supplies a new, empty UserEmailHolder whenever a FileRecordFactory caller asks for a record
 * object.
 */
package com.velronia.xeams.users;

import com.velronia.commons.fileutils.FileRecord;
import com.velronia.commons.fileutils.FileRecordFactory;

public class UserEmailHolderFactory implements FileRecordFactory {

	public FileRecord createRecordObject() {
		return new UserEmailHolder();
	}
}
