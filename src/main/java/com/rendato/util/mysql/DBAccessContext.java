package com.rendato.util.mysql;

import java.io.Serializable;

/**
 * A database client must implement this interface to perform database
 * access(es) with the given Database.
 */
public interface DBAccessContext extends Serializable {

  public void execute(Database db) throws Throwable;

}
