/*
 * Returns " WHERE " when the clause built so far is null or empty, else " AND ".
 */
package com.bravoto.utils;

public class SQLUtils {


    public static String DevuelveCondicionWhere(String strWhere){
      if (strWhere==null)
        return " WHERE ";
      else if (strWhere.isEmpty())
        return " WHERE ";
      return " AND ";
    }
}
